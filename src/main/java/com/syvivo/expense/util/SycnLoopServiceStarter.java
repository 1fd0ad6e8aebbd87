/*
 * Logs and then starts SyncLoopService with an explicit Intent from any Context. Calling
 * startService on a service that is already running sends it another start request; it does not
 * create a second instance.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvivo.expense.sandbox.serversync.SyncLoopService;

public class SycnLoopServiceStarter {
	private static final String LOG_TAG = "Expense App: SycnLoopServiceStarter";

	public static void start(Context context) {
		Log.i(LOG_TAG, "going to start SyncLoopService..");
		context.startService(new Intent(context, SyncLoopService.class));
	}
}
