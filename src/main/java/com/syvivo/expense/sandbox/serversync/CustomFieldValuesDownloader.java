/*
 * Downloads a custom-field feed over HTTP GET with Basic authentication and hands the XML to
 * CustomFieldValuesParser, whose static state then answers the label and value lookups.
 * initializeCategoryArraysAndLabels must run before getLabel or getValues, because the parser
 * reference is null until then.
 */
package com.syvivo.expense.sandbox.serversync;

import android.util.Log;

import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.util.IOUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CustomFieldValuesDownloader {

	private static final String TAG = "SyviVo Expense: CustomFieldValuesDownloader";

	CustomFieldValuesParser parser = null;

	public void initializeCategoryArraysAndLabels(String url, String username, String password) throws Exception {

		HttpClient httpClient = null;
		try {
			// This is the body used when the status is neither 200 nor 401: only an XML
			// declaration with no root element, which is passed to the parser unchanged.
			String rawCategoriesStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";


			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));

			httpClient = new DefaultHttpClient();
			HttpResponse res = httpClient.execute(httpget);
			int statusCodeFromResponse = res.getStatusLine().getStatusCode();
			if(statusCodeFromResponse==HttpStatus.SC_UNAUTHORIZED)
			{
				// A 401 ends the method with InvalidCredentialsException before any parsing; the
				// finally block still closes the client.
				throw new InvalidCredentialsException();
			}
			else if(statusCodeFromResponse==HttpStatus.SC_OK)
			{
				rawCategoriesStr = EntityUtils.toString(res.getEntity(),HTTP.UTF_8);
			}
			Log.d(TAG, "rawResponse for '" + url + "': " + rawCategoriesStr);

			parser = new CustomFieldValuesParser();
			//read this response
			CustomFieldValuesParser.getFieldValueArray(rawCategoriesStr);
		}finally{
			IOUtils.safelyCloseHttpClient(httpClient);
		}

	}

	/**
	 * Delegates the 0-based feed index to the parser, which reads the static fields filled by the
	 * last parse.
	 */
	public String getLabel(int indexInFeed) {
		return parser.getLabel(indexInFeed);
	}

	public ArrayList<String> getValues(int indexInFeed) {
		return parser.getValues(indexInFeed);
	}


}
