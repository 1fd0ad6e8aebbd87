/*
 * Uploads one receipt image for an expense that already exists on the server, then checks the
 * server's answer. The constructor reads the login, password and edit-image URL from Settings.
 * start posts the file as a multipart part named userfile with basic authentication and reads the
 * body only on HTTP 200. It then looks in the ServerResponse element for an ID or a ReturnCode. A
 * null path, a non-200 status or a positive return code each end in an exception.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.multipart.FilePart;
import com.syvivo.expense.internet.http.multipart.MultipartEntity;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.IOUtils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EditExpenseReceiptImageOnServer {
	private static final String TAG = "SyviVo Expense: EditExpenseReceiptImageAction";
	
	
	private static final String RESULT_GUID = "ID";

	public EditExpenseReceiptImageOnServer(Context ctx) {
		Settings settings = Settings.getInstance(ctx);
		username = settings.getLogin();
		password = settings.getPassword();
		
		this.editImageUrl = URLProvider.getEditExpenseImageURL(settings);
	}

	private String serverResponse;
	private String username;
	private String password;
	private String editImageUrl;

	
	public String start(String expenseImagePath, String expenseGUID) throws Exception{
		if (expenseImagePath==null) {
			throw new Exception("Image path is empty. Please assign new image");
		}
		
		// The expense GUID is appended to the stored URL as the ID query parameter.
		this.editImageUrl = this.editImageUrl.concat("?ID=").concat(expenseGUID);
        HttpPost httpPost = new HttpPost(this.editImageUrl);
        httpPost.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));
        MultipartEntity ent = new MultipartEntity();
        // The local file is always sent as receipt.jpg with type image/jpeg, whatever its real
        // name.
        FilePart fpart = new FilePart("userfile", new File(expenseImagePath), "receipt.jpg", "image/jpeg");
        ent.addPart(fpart);
        httpPost.setEntity(ent);
        

		HttpClient client = new DefaultHttpClient();
		try {
		HttpResponse resp = client.execute(httpPost);

		// Only status 200 leads to reading the body as UTF-8. Any other status throws with the
		// code in the message, for example "Server status: 500".
		if (resp.getStatusLine().getStatusCode() == 200)
        {
			this.serverResponse = EntityUtils.toString(resp.getEntity(), "UTF-8");
        }
        else
        {
        	throw new Exception("Unable to upload image. Server status: " + resp.getStatusLine().getStatusCode());
        }
		} finally {
			IOUtils.safelyCloseHttpClient(client);
		}
        
        Log.d(TAG, this.serverResponse);
        
        String result = ResponseParser.getSubElementValueFromResponse(this.serverResponse, 
				"ServerResponse", RESULT_GUID);
        
        // An empty ID lets ReturnCode decide. It starts at -1 and stays there if the text does not
        // parse. A code above 0 throws the server's ErrorMessage, and a code below -1 throws a
        // generic error. 0 or -1 falls through, so ReturnCode 3 throws, while "abc" returns the
        // raw response.
        if (result.length() == 0) {
        	int iReturnCode = -1;
        	String sReturnCode;
        	sReturnCode = ResponseParser.getSubElementValueFromResponse(this.serverResponse, 
        			"ServerResponse", "ReturnCode");
        	
        	try {
        		iReturnCode = Integer.parseInt(sReturnCode);
        	} catch (NumberFormatException e) {
        		Log.d(TAG, "Could not parse return code");
        	}
        	
        	if (iReturnCode > 0) {
        		String sErrorMessage = ResponseParser.getSubElementValueFromResponse(this.serverResponse, 
        				"ServerResponse", "ErrorMessage");
    			throw new Exception(sErrorMessage);
        	} else if (iReturnCode<-1) {
        		throw new Exception("Unexpected error. Unable to read server response. "); 
        	} else {
        		result = this.serverResponse;
        	}
        	
        } else {
        	// When an ID is found, the whole response text is returned, not just the ID.
        	result = this.serverResponse;
        }
        return result;
        
	}
}
