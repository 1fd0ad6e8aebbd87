/*
 * Fetches raw nearby-venue text for the application's current GPS position, returning null when it
 * cannot. It checks connectivity, takes coordinates from ExpenseApplication, builds the URL
 * through URLProvider and runs a single HTTP GET.
 */
package com.syvivo.expense.model;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FoursquareVendorDownloader {

	private static final String TAG = "Receipts Tracker: FoursquareVendorDownloader";

	/**
	 * Returns null when there is no network, no coordinates, or any exception. That includes the
	 * InvalidCredentialsException thrown on HTTP 401, which the catch below swallows. Any status
	 * other than 200 or 401 returns the bare XML declaration preset in rawResponse, which holds no
	 * name entries.
	 */
	public static String getRawVendors(Context context) {
		HttpClient client = null;
		try {
			if (!ConnectivityHelper.isAnyNetworkConnected(context)) {
				Log.d(TAG, "error: no internet");
			} else {
				String rawResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				// The application context must be an ExpenseApplication; otherwise the cast
				// throws, and the catch turns that into a null result.
				ExpenseApplication application = ((ExpenseApplication) context.getApplicationContext());
				GPSCoordinates gpsCoordinates = application.getMainCoordinates();
				if (gpsCoordinates == null) {
					Log.d(TAG, "gps coordinates null");
				} else {
					String foursquareUrl = URLProvider.getFoursquareUrl(gpsCoordinates.getLatitudeStr(),
							gpsCoordinates.getLongitudeStr());

					HttpGet httpGet = new HttpGet(foursquareUrl);

					client = new DefaultHttpClient();

					HttpResponse httpResponse = client.execute(httpGet);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						Log.d(TAG, "error: unauthorized");
						throw new InvalidCredentialsException();
					} else if (statusCode == HttpURLConnection.HTTP_OK) {
						final HttpEntity entity = httpResponse.getEntity();
						rawResponse = EntityUtils.toString(entity, HTTP.UTF_8);
					}
					Log.d(TAG, "rawResponse for '" + foursquareUrl + "': " + rawResponse);

					return rawResponse;
				}
			}
		} catch (Exception e) {
			// ignore, no vendors will be presented
		} finally {
			// The client is handed to safelyCloseHttpClient on every path, including the early
			// return and the swallowed exceptions.
			IOUtils.safelyCloseHttpClient(client);
		}
		return null;
	}
}
