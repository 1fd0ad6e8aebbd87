/*
 * Walks a cursor of expense rows, syncs each one through OneWayServerSync and writes back any
 * expense the sync reports as changed. A DBHelper is opened for the loop and cleaned up in
 * finally. The cursor itself is not closed here. When the constructor asks for it, the non-empty
 * server IDs met during the pass are gathered and later read with getExpenseIDList.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.db.DBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnDemandOneWaySync {
	private static final String TAG = "SyviVo Expense: ReconcileExpensesOnServer";

	private boolean needExpenseIDList;
	private boolean startedFromSyncLoop;
	private String[] expenseIDList;
	
	public OnDemandOneWaySync(boolean needExpenseIDList, boolean startedFromSyncLoop) {
		this.needExpenseIDList = needExpenseIDList;
		this.startedFromSyncLoop = startedFromSyncLoop;
	}
	
	// Syncs every expense row of the cursor with the server.
	public boolean start(Cursor cursor, Context ctx) throws DBHelper.EstablishDBException, Exception {
		Log.i(TAG, "start: entered");

		DBHelper db = new DBHelper(ctx);
		try {
			db.establishDb(true);
			
			if (cursor.moveToFirst()) {
				List<String> expenseIDs = null;
				if (needExpenseIDList) {
					// the server IDs are collected only when requested
					expenseIDs = new ArrayList<String>();
				}
				do {
					Expense expense = DBHelper.buildExpenseFromCursor(cursor);
					
					// the following call may update the expense
					boolean expenseUpdated = OneWayServerSync.syncExpenseWithServer(ctx, expense, startedFromSyncLoop);
					
					if (expenseUpdated) {
						// store the expense together with its sync timestamp
						Log.d(TAG, "start: expense has changed. update in db");
						// The stored time is syncedWithServerAt. If the sync failed after a new
						// server ID was added, this is still the earlier value.
						db.updateExpense(expense, new Date(expense.getSyncedWithServerAt()));
					}
					if (needExpenseIDList) {
						String expenseIDOnServer = expense.getExpenseIdOnServer();
						if (!TextUtils.isEmpty(expenseIDOnServer)) {
							expenseIDs.add(expenseIDOnServer);
						}
					}
				} while (cursor.moveToNext());
				// With an empty cursor or no list requested, expenseIDList keeps its previous
				// value, null on a new instance.
				if (needExpenseIDList) {
					expenseIDList = new String[expenseIDs.size()];
					expenseIDs.toArray(expenseIDList);
				}
			}
		} finally {
			db.cleanup();
		}
		
		Log.i(TAG, "start: passed");
		// Returns true whenever no exception escapes, since per-expense failures are caught inside
		// syncExpenseWithServer.
		return true;
	}
	
	public String[] getExpenseIDList() {
		return this.expenseIDList;
	}
}
