package com.syvivo.expense.internet.http.util;

public class UrlHelper {

	private static final String HTTP_SYVIVO_COM = "http://appvendor.example/";

	private static final String HTTPS_SYVIVO_COM = "https://appvendor.example/";

	private static final String HTTP_WWW_SYVIVO_COM = "http://www.appvendor.example/";

	private static final String HTTPS_WWW_SYVIVO_COM = "https://www.appvendor.example/";

	public static boolean isSyvivoUrl(String url) {
		// Lowercasing first makes an upper-case scheme or host still match. A null url throws
		// NullPointerException here.
		url = url.toLowerCase();
		return url.startsWith(HTTP_SYVIVO_COM) || url.startsWith(HTTPS_SYVIVO_COM)
				|| url.startsWith(HTTP_WWW_SYVIVO_COM) || url.startsWith(HTTPS_WWW_SYVIVO_COM);
	}

}
