/*
 * Detects a Wi-Fi network that intercepts web traffic. It fetches a check page and looks for an
 * expected element in the body; if the element is missing, some other page answered the request.
 * isWalled answers false whenever the result is unclear: when there is no Wi-Fi, when the status
 * is not 200, and when any exception occurs. openExternalBrowser lets the user get through the
 * login page in a browser.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WalledGardenInternetAccessHelper {
	private static final String TAG = "Expense App: WalledGardenInternetAccessHelper";

	public static boolean isWalled(final Context context) {
		boolean isWalled;

		// Only Wi-Fi is checked; on mobile data the method goes straight to false.
		if (ConnectivityHelper.isWiFiNetworkConnected(context)) {
			HttpClient client = null;
			try {
				client = new DefaultHttpClient();
				HttpGet get = new HttpGet("http://www.expense-app.example/beta/mobile/check_connection.php");
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String got = EntityUtils.toString(response.getEntity());
					log("isWalled: got response:\n" + got);

					String expected = "<SharedSecret>SHARED_SECRET_PLACEHOLDER</SharedSecret>";
					// A hotel login page returned with status 200 lacks the element, so the result
					// is true; the real check page contains it, so the result is false.
					isWalled = !got.contains(expected);
					log("isWalled: going to return " + isWalled);
				} else {
					log("isWalled: invalid statusCode (" + statusCode + ") detected, so just assume we are not walled");
					isWalled = false;
				}
			} catch (Exception ex) {
				log("isWalled: got error, so just assume we are not walled", ex);
				isWalled = false;
			} finally {
				IOUtils.safelyCloseHttpClient(client);
			}
		} else {
			log("isWalled: no WiFi network coverage, so just assume we are not walled");
			isWalled = false;
		}

		return isWalled;
	}

	public static void openExternalBrowser(final Context context) {
		// open default browser so the user can pass the walled garden login page
		Uri uri = Uri.parse("http://www.google.com");
		// If no app can handle an http VIEW intent, startActivity throws ActivityNotFoundException
		// to the caller.
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		context.startActivity(intent);
	}

	private static void log(final String message) {
		Log.d(TAG, message);
	}

	private static void log(final String message, final Throwable t) {
		Log.e(TAG, message, t);
	}
}
