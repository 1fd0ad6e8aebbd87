/*
 * Tells whether the device has a connected Wi-Fi or mobile network, or a WiMAX network on API 8
 * and later. Each type is checked through ConnectivityManager.getNetworkInfo.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class ConnectivityHelper {
	// WiMax is available since API level 8
	public static boolean IS_WIMAX_SUPPORTED_BY_API = Build.VERSION.SDK_INT >= 8;
	
	/**
	 * Wi-Fi is checked first, then mobile, stopping at the first connected one. WiMAX is asked
	 * only when both are down and the API level allows it. A null NetworkInfo counts as not
	 * connected.
	 */
	public static boolean isAnyNetworkConnected(Context context) {
		boolean result = isWiFiNetworkConnected(context) || isMobileNetworkConnected(context);
		if (IS_WIMAX_SUPPORTED_BY_API) {
			if (!result) {
				final NetworkInfo wimaxInfo = getWimaxNetworkInfo(context);
				result = wimaxInfo != null ? wimaxInfo.isConnected() : false;
			}
		}
		return result;
	}
	
	public static boolean isWiFiNetworkConnected(Context context) {
		final NetworkInfo wiFiNetworkInfo = getWiFiNetworkInfo(context);
		return wiFiNetworkInfo != null && wiFiNetworkInfo.isConnected();
	}
	
	public static boolean isMobileNetworkConnected(Context context) {
		final NetworkInfo mobileNetworkInfo = getMobileNetworkInfo(context);
		return mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
	}
	
	public static NetworkInfo getWiFiNetworkInfo(Context context) {
		return getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}
	
	public static NetworkInfo getMobileNetworkInfo(Context context) {
		return getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}
	
	public static NetworkInfo getWimaxNetworkInfo(Context context) {
		return getConnectivityManager(context).getNetworkInfo(getTypeWIMAX());
	}

	public static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Android WiMax integration was implemented in API 8
	 */
	private static int getTypeWIMAX() {
		try {
			// The field is looked up by reflection rather than referenced directly. On a platform
			// without it, the error is logged and rethrown unchecked.
			Integer value = (Integer)ConnectivityManager.class.getField("TYPE_WIMAX").get(null);
			return value;
		} catch (Throwable e) {
			Log.e("ConnectivityHelper", "failed to extract ConnectivityManager.TYPE_WIMAX constant", e);
			throw new RuntimeException(e);
		}
	}
}
