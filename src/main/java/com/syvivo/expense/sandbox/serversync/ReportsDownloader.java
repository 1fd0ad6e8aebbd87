/*
 * Downloads the current user's reports list with an authenticated GET, taking the URL, login and
 * password from Settings, and hands the reply to ReportsParser.getReportsArray. Every exception, a
 * 401 included, ends in null, and so does a list with no reports, so callers get the same result
 * for an error and for an empty list.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.ui.Report;
import com.syvivo.expense.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ReportsDownloader {
    private static final String TAG = "SyviVo Expense: ReportsDownloader";
    
    /**
     * Download the reports list from the server and parse it.
     * 
     * @param context used to read the settings holding the login and the reports URL
     * @return the parsed reports, or null on any error or when none are found
     */
    public static Report[] DownloadReports(Context context) {
    	HttpClient httpClient = null;
    	// A reply other than 200 or 401 leaves only this prolog for the parser to read.
    	String rawResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        try {
        	Settings settings = Settings.getInstance(context);
        	final String url = URLProvider.getReportsURL(settings);
        	HttpGet httpGet = new HttpGet(url);
    	    
    	    String httpCredentials = HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword());
    	    httpGet.setHeader("Authorization", httpCredentials);
    	    
    		httpClient = new DefaultHttpClient();
    	    HttpResponse resp = httpClient.execute(httpGet);
    	    int statusCode = resp.getStatusLine().getStatusCode();
    	    if (statusCode == 401) {
    	    	// Thrown only to reach the catch below, which returns null just as it does for any
    	    	// other error.
    	    	throw new InvalidCredentialsException();
    	    }
    	    
    	    if (statusCode == 200) {
    	    	rawResponse = EntityUtils.toString(resp.getEntity(), "UTF-8");
    	    }
    	    
    	    Log.d(TAG, "rawResponse for '" + url + "': " + rawResponse);
    	    return ReportsParser.getReportsArray(rawResponse);
		} catch (Exception e) {
			return null;
		} finally {
			// The finally block runs after the return value has been computed, so the client is
			// closed on success as well as on failure.
			IOUtils.safelyCloseHttpClient(httpClient);
		}
    }
}
