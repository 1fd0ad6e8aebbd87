/*
 * Sends an expense edit to the server as an HTTP GET whose query is the caller's parameter string
 * appended to the edit URL, with Basic authentication. start() returns the response body on
 * success. A positive ReturnCode is turned into a UserMessageException that carries the server's
 * UserMessage text.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.UserMessageException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class EditExpenseOnServer{

	private String username;
	private String password;
	private String editExpense;
	private static final String TAG = "SyviVo Expense: EditExpenseOnServerAction";
	private boolean startedFromSyncLoop;

	public EditExpenseOnServer(Context ctx, String paramList, boolean startedFromSyncLoop) {
		Settings settings = Settings.getInstance(ctx);
		this.startedFromSyncLoop = startedFromSyncLoop;
		this.username = settings.getLogin();
		password = settings.getPassword();
		// paramList is appended here without any encoding, so it must already be a correctly
		// formed query fragment for the edit endpoint.
		editExpense = URLProvider.getEditExpenseURL(settings) + paramList;
	}

	public String start() throws UserMessageException, Exception {
		String result = null;
		String editExpenseResponse = null;
		HttpClient httpClient = null;
		try{
			HttpGet httpget = new HttpGet(editExpense);
			httpget.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));

			httpClient = new DefaultHttpClient();
			HttpResponse res = httpClient.execute(httpget);
			int statusCodeFromResponse = res.getStatusLine().getStatusCode();
			// Only a 200 reply sets editExpenseResponse; any other status leaves it null. A 401
			// also sets the static SyncLoopService flag when the call comes from the sync loop.
			if(statusCodeFromResponse==HttpStatus.SC_OK)
			{
				editExpenseResponse = EntityUtils.toString(res.getEntity(),HTTP.UTF_8);
			}
			else if (startedFromSyncLoop) {
				// unauthorized response while in sync loop
				if (statusCodeFromResponse == HttpStatus.SC_UNAUTHORIZED) {
					SyncLoopService.unauthorized401Caught = true;
				}
			}
			
			Log.i(TAG, "start: editExpenseResponse = " + editExpenseResponse);

			// -1 remains when ReturnCode is not a number, so -1 and 0 are both treated as success
			// and the body is returned. For example, 2 throws a UserMessageException and -5 throws
			// the generic error.
			int returnCode = -1;
			try{
				returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(editExpenseResponse, "ServerResponse", "ReturnCode"));
			}
			catch(NumberFormatException nfe)
			{
				Log.d(TAG, "Could not parse return code");
			}
			
			if(returnCode > 0)
			{
				throw new UserMessageException(ResponseParser.getSubElementValueFromResponse(editExpenseResponse, "ServerResponse", "UserMessage"));
			}
			else if(returnCode < -1)
			{
				throw new Exception("Unexpected error. Unable to read server response. ");
			}
			
			result = editExpenseResponse;

		}finally{
			IOUtils.safelyCloseHttpClient(httpClient);
		}
		return result;
	}


}
