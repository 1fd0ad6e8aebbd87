/*
 * Asks the server whether the stored account is a subscriber. The check first throws if no network
 * is connected. Only when both a login and a password are stored does it send an authenticated GET
 * to the URL from URLProvider and read the Subscriber element of the reply. The result defaults to
 * false, and the finally block closes the HTTP client on every path out of the request.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * SubscriptionCheckTask checks the subscription status on the web server
 */

public class SubscriptionCheckTask {
	private static final String NO = "No";
	private static final String SUBSCRIBER = "Subscriber";
	private static final String LOG_TAG = "Expense App: SubscriptionCheckTask";
	private static final String INTERNET_NOT_AVAILABLE = "Internet not available";

	/**
	 * Throws when no network is connected; exceptions raised by the request or by reading the
	 * reply also propagate to the caller.
	 */
	public static boolean isSubscriber(final Context context) throws Exception {
		checkInternetAvailability(context);

		Settings settings = Settings.getInstance(context);
		String login = settings.getLogin();
		String password = settings.getPassword();
		String response = null;
		boolean isSubscriber = false;

		if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
			String url = URLProvider.getSubscriberCheckURL(settings);
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(login, password));
			// The same 3000 value is applied to both the request parameters and the client
			// parameters.
			ConnectionTimeoutUtils.setTimeouts(httpget.getParams(), 3000);

			HttpClient httpclient = null;
			try {
				httpclient = new DefaultHttpClient();
				ConnectionTimeoutUtils.setTimeouts(httpclient.getParams(), 3000);
				HttpResponse res = httpclient.execute(httpget);
				int statusCode = res.getStatusLine().getStatusCode();
				// Any status other than 200 or 401 leaves response null and still goes on to the
				// parser below.
				switch (statusCode) {
					case 200: {
						response = EntityUtils.toString(res.getEntity(), "UTF-8");
						break;
					}

					// A 401 means the server rejected the credentials, so this returns false
					// straight away; the finally block still closes the client.
					case 401: {
						return isSubscriber;
					}
				}

				Log.i(LOG_TAG, "response: " + response);
				String subScriberStatus = ResponseParser.getElementValueFromResponse(response, SUBSCRIBER);
				// Any value except "No" (ignoring case), including an empty or missing element,
				// counts as subscribed: "no" gives false, while "Yes" or "" gives true.
				if (TextUtils.isEmpty(subScriberStatus) || !subScriberStatus.equalsIgnoreCase(NO)) {
					isSubscriber = true;
				}
			} finally {
				IOUtils.safelyCloseHttpClient(httpclient);
			}
		}

		return isSubscriber;
	}

	private static void checkInternetAvailability(final Context context) throws Exception {
		boolean anyNetworkConnected = ConnectivityHelper.isAnyNetworkConnected(context);

		if (!anyNetworkConnected) {
			throw new Exception(INTERNET_NOT_AVAILABLE);
		}
	}
}
