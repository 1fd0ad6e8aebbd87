/*
 * Reports a single custom-field change to the server with a Basic-authenticated HTTP GET on a new
 * background thread. The URL is built by URLProvider from the field number, the UTF-8 URL-encoded
 * value and the action. The HTTP client is closed in a finally block whatever happens.
 */
package com.syvivo.expense.util.asynctask;

import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.IOUtils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CategoryUploader {

    /**
     * Sends the GET on a new thread and returns at once. The caller gets no result, and every
     * exception, including the one for a 401, ends in the catch below, which prints it.
     */
    public static void uploadChange(final int fieldNumber, final String value, final String action, final String login, final String password) {
        Thread delayedStarter = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = null;
                try {
                    // URLEncoder turns spaces into '+' and escapes reserved characters, so the
                    // value cannot break the query string.
                    String url = URLProvider.getCategoryUploadUrl(fieldNumber, URLEncoder.encode(value, "UTF-8"), action);
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(login, password));
                    httpClient = new DefaultHttpClient();
                    HttpResponse httpRespone = httpClient.execute(httpGet);
                    int responseCode = httpRespone.getStatusLine().getStatusCode();
                    // Status codes other than 401 and 200 fall through without any action.
                    if (responseCode == 401) {
                        throw new InvalidCredentialsException();
                    } else if (responseCode == 200) {
                        // the response body is read but not used
                        EntityUtils.toString(httpRespone.getEntity(), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // An exception from closing is swallowed, so nothing escapes run after the
                    // request has already been handled.
                    try {
                        IOUtils.safelyCloseHttpClient(httpClient);
                    } catch (Exception e) {
                    }
                }
            }
        });
        delayedStarter.start();
    }
}
