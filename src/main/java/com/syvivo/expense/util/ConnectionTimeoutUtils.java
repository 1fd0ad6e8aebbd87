package com.syvivo.expense.util;

import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionTimeoutUtils {
	
	/**
	 * Set timeouts for all available after http connection stages(connection, socket, 
	 * getting connection from connection manager).
	 */
	public static void setTimeouts(final HttpParams httpParams, 
			final int connectionTimeoutMillis) {
		/*
		 * Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
		 */
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
		/*
		 * Sets the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. A timeout value of zero is interpreted as an infinite timeout.
		 */
		HttpConnectionParams.setSoTimeout(httpParams, connectionTimeoutMillis);
		/*
		 * timeout for getting connection from connection manager is set directly as a parameter
		 */
		httpParams.setLongParameter(ConnManagerPNames.TIMEOUT, connectionTimeoutMillis);
	}
}
