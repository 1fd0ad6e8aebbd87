/*
 * Requests a new empty expense from the server with an HTTP GET that carries Basic authentication,
 * then exposes the identifier the server assigned to it. The constructor reads the credentials and
 * the endpoint from Settings. start() performs the request and keeps the body in a field.
 * getExpenseGUID() reads the ID element from that stored body, so it must be called after start()
 * has received a 200 reply.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.validator.IdValidator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AddBlankExpenseToServer{

	private static final String TAG ="SyviVo Expense: AddBlankExpenseToServerAction";

	private String username;
	private String password;
	private String addBlankExpense;
	/**
	 * When true, a 401 reply raises the static SyncLoopService.unauthorized401Caught flag; outside
	 * the sync loop a non-200 reply sets no flag.
	 */
	private boolean startedFromSyncLoop;
	/**
	 * Written only by start() on a 200 reply and read afterwards by getExpenseGUID(), so this
	 * field is the state the two calls share.
	 */
	private String addBlankExpenseResponse;

	public AddBlankExpenseToServer(Context ctx, boolean startedFromSyncLoop) {
		this.startedFromSyncLoop = startedFromSyncLoop;
		Settings settings = Settings.getInstance(ctx);
		username = settings.getLogin();
		password = settings.getPassword();
		addBlankExpense = URLProvider.getAddBlankExpenseURL(settings);
	}

	public String start() throws Exception {

		String result = null;
		HttpClient httpclient = null;
		try{
			HttpGet httpget = new HttpGet(addBlankExpense);
			httpget.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));

			httpclient = new DefaultHttpClient();
			HttpResponse res = httpclient.execute(httpget);
			int statusCodeFromResponse = res.getStatusLine().getStatusCode();
			if(statusCodeFromResponse==HttpStatus.SC_OK)
			{
				addBlankExpenseResponse = EntityUtils.toString(res.getEntity(),HTTP.UTF_8);
			}
			else if (startedFromSyncLoop)	
			{
	    		// unauthorized response while in sync loop
				if(statusCodeFromResponse==HttpStatus.SC_UNAUTHORIZED)
		    	{
		    		SyncLoopService.unauthorized401Caught = true;
		    	}
			}
			Log.i(TAG, addBlankExpenseResponse);

			// -1 is the default that remains when ReturnCode cannot be parsed, so -1 and 0 both
			// fall through to success. For example, ReturnCode 3 throws with the server's
			// ErrorMessage text and -2 throws the generic error.
			int returnCode = -1;
			try{
				returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(addBlankExpenseResponse, "ServerResponse", "ReturnCode"));
			}
			catch(NumberFormatException nfe)
			{
				Log.d(TAG, "Could not parse return code");
			}

			if(returnCode > 0)
			{
				String errorMessage = ResponseParser.getSubElementValueFromResponse(addBlankExpenseResponse, "ServerResponse", "ErrorMessage");
				throw new Exception(errorMessage);
			}
			else if(returnCode < -1)
			{
				throw new Exception("Unexpected error. Unable to read server response. ");
			}
			
			result = addBlankExpenseResponse;
		}finally{
			IOUtils.safelyCloseHttpClient(httpclient);
		}
		return result;
	}

	public String getExpenseGUID() throws Exception{
		String result;
		if(this.addBlankExpenseResponse!=null){
			String expenseGUID = ResponseParser.getElementValueFromResponse(addBlankExpenseResponse, "ID");
			// The ID text is accepted only if IdValidator judges it a valid server id; otherwise
			// the same error as for a missing response is thrown.
			if (IdValidator.isValidServerId(expenseGUID)) {
				result = expenseGUID;
			} else { //invalid expenseId detected
				Log.d(TAG, "getExpenseGUID: invalid expenseId detected, going to throw exception..");
				throw new Exception("ID is not available. Advanced Info: Unexpected error. Unable to read server response. ");
			}
		}else{
			throw new Exception("ID is not available. Advanced Info: Unexpected error. Unable to read server response. ");
		}
		return result;

	}

	private static final String RESULT_GUID="ID";

}
