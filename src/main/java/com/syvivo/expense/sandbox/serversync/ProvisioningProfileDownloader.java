/*
 * Fetches one user's provisioning profile with an authenticated POST and pulls several things out
 * of the XML reply: startup flags, an employee list saved to the app-private file Employees.xml
 * with a manager flag stored in Settings, the workflow user, custom field values, and the time and
 * mileage rates. initializeCategoryArraysAndLabels must run first, because the getters only read
 * the fields it fills and getLabel and getValues use the parser it creates. Failures are logged
 * and swallowed, so each field keeps whatever value it held when the error struck.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.StartupDataChecker;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.util.GMTOffsetHelper;
import com.syvivo.expense.util.IOUtils;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ProvisioningProfileDownloader {
	private static final String TAG = "SyviVo Expense: ProvisioningProfileDownloader";
	private static final String FILENAME = "Employees.xml";
	private static final String EMPTY = "";
	
	private String workflowUser;
	
	private CustomFieldValuesParser parser;
	private String timeRateStr;
	private String mileageRateStr;
	private boolean loadCustomCategoryLists;
	private boolean requestDeviceToServerEdits;
	
	public void initializeCategoryArraysAndLabels(Context context, String provisioningProfileURL, String login, String pass, String uniqueID, boolean calledFromSyncLoop) {
		HttpClient httpClient = null;
		// Starts as a bare XML prolog, so a reply other than 200 or 401 still leaves the parsers
		// below a string with no elements in it.
		String rawResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        try {
        	String URLEncodedGMTOffset = URLEncoder.encode(GMTOffsetHelper.getGMTOffsetParam(), "UTF-8");
        	String URLEncodedUniqueID = URLEncoder.encode(uniqueID, "UTF-8");
        	
    	    // Both query values are URL-encoded as UTF-8, so a unique ID containing & or = cannot
    	    // split into extra parameters.
    	    HttpPost httppost = new HttpPost(provisioningProfileURL + "?" + ("GMTOffset=" + URLEncodedGMTOffset + "&UniqueID=" + URLEncodedUniqueID));
    	    String httpCredentials = HttpAuthenticator.getBasicAuthenticationProperty(login, pass);
    	    httppost.setHeader("Authorization", httpCredentials);
    	    
    		httpClient = new DefaultHttpClient();
    	    HttpResponse resp = httpClient.execute(httppost);
    	    int statusCode = resp.getStatusLine().getStatusCode();
    	    // A 401 becomes InvalidCredentialsException so that the catch block can tell it apart
    	    // from every other failure.
    	    if (statusCode == 401) {
    	    	throw new InvalidCredentialsException();
    	    }
    	    
    	    if (statusCode == 200) {
    	    	rawResponse = EntityUtils.toString(resp.getEntity(), "UTF-8");
    	    }
    	    
    	    Log.d(TAG, "rawResponse for '" + provisioningProfileURL + "': " + rawResponse);
    	    
    	    StartupDataChecker.Result sdcr = StartupDataChecker.parse(rawResponse);
    	    if (sdcr != null) {
    	    	// These flags are only ever set to true here and never reset, so a true value from
    	    	// an earlier call survives a later reply that lacks it.
    	    	if (sdcr.loadCustomCategoryLists) {
    	    		Log.d(TAG, "loadCustomCategoryLists is true");
    	    		this.loadCustomCategoryLists = true;
    	    	}
    	    	if (sdcr.requestDeviceToServerEdits) {
    	    		Log.d(TAG, "requestDeviceToServerEdits is true");
    	    		this.requestDeviceToServerEdits = true;
    	    	}
    	    }
    	    
    		// Mode 0 is MODE_PRIVATE, which replaces any earlier contents, so Employees.xml is
    		// rewritten on every call that gets this far.
    		FileOutputStream fos = context.openFileOutput(FILENAME, 0);
    		Settings settings = Settings.getInstance(context);
    		boolean isManager = false;
    		int xmlStartIndex = rawResponse.indexOf("<Employees>");
    		if (xmlStartIndex>0) {
    			int xmlEndIndex = rawResponse.indexOf("</Employees>");
    			if (xmlEndIndex>0) {
    				// Adding 12, the length of "</Employees>", makes the written fragment include
    				// both the opening and the closing tag.
    				fos.write(rawResponse.substring(xmlStartIndex, xmlEndIndex+12).getBytes());
    				// if string between "<Employees>" and "</Employees>" is too short,
    				// then the employee is not a manager
    				if ( (xmlStartIndex + 12) < xmlEndIndex) {
    					isManager = true;
    				}
    			}
    			fos.write(EMPTY.getBytes()); // So that the Employees.xml file exists in all cases
    		} else { // <Employees> is not found, so a new file must be created and written
    			fos.write(EMPTY.getBytes());
    		}
    		fos.close();
    		// Saved even when no employee block was found, so a reply without one clears an
    		// earlier manager flag.
    		settings.setIsManager(isManager);
    		settings.save();
    		
    		xmlStartIndex = rawResponse.indexOf("<WorkflowUser>");
    		if (xmlStartIndex>0) {
    			int xmlEndIndex = rawResponse.indexOf("</WorkflowUser>");
    			if (xmlEndIndex>0) {
    				workflowUser = rawResponse.substring(xmlStartIndex+14, xmlEndIndex); // 14 is the length of <WorkflowUser>
    			}
    		}
    		
    		// Initialize the parser from the response so we can get the category arrays and labels
    		parser = new CustomFieldValuesParser();
    		CustomFieldValuesParser.getFieldValueArray(rawResponse);
    		
    		// Both rates are kept as the raw strings found in the reply; no number parsing happens
    		// here.
    		this.timeRateStr = ResponseParser.getElementValueFromResponse(rawResponse, "TimeRate");
    		this.mileageRateStr = ResponseParser.getElementValueFromResponse(rawResponse, "MileageRate");
    	} catch (Exception e) {
    		Log.e(TAG, "exception getting workflow user", e);
    		// Only a 401 met while running inside the sync loop raises the shared static flag in
    		// SyncLoopService; any other error, or a call from elsewhere, is just logged.
    		if (calledFromSyncLoop && e instanceof InvalidCredentialsException) {
    			SyncLoopService.unauthorized401Caught = true;
    		}
    	} finally {
    		// Runs on every path, including when the request itself throws, so the client is
    		// always closed.
    		IOUtils.safelyCloseHttpClient(httpClient);
    	} 
	}
	
	/**
	 * Requires an earlier initializeCategoryArraysAndLabels call that got as far as creating the
	 * parser; before that, parser is still null.
	 */
	public String getLabel(int labelNumber) {
		return parser.getLabel(labelNumber);
	}

	public ArrayList<String> getValues(int fieldNumber) {
		return parser.getValues(fieldNumber);
	}

	public String getWorkflowUser() {
		return workflowUser;
	}

	public String getTimeRateStr() {
		return timeRateStr;
	}

	public String getMileageRateStr() {
		return mileageRateStr;
	}
	
	public boolean isLoadCustomCategoryLists() {
		return loadCustomCategoryLists;
	}

	public boolean isRequestDeviceToServerEdits() {
		return requestDeviceToServerEdits;
	}
}
