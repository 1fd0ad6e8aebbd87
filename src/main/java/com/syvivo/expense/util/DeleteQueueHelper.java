/*
 * Records deleted expenses as rows in a delete-queue database and starts background services that
 * tell the server about them. Each entry point opens a DeleteQueueDBHelper, inserts or updates
 * rows, and releases the helper in finally. A single expense with a known server id starts
 * OnDeleteExpenseServerNotificationService for its new row, while bulk deletion starts
 * FallbackDeleteExpenseServerNotificationService once. onServerIdObtained fills in the server id
 * later for a row that was queued without one.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.FallbackDeleteExpenseServerNotificationService;
import com.syvivo.expense.OnDeleteExpenseServerNotificationService;
import com.syvivo.expense.model.DeleteQueueItem;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.db.DeleteQueueDBHelper;

import java.util.List;

/**
 * Inserts deleted expenses to the delete queue and requests the server
 * notification about them.
 */
public class DeleteQueueHelper {
    
    /**
     * Intent extra key for the id of the delete queue item to be sent to the server.
     */
    public static final String ITEM_ID = "item_id";

    private static final String TAG = "Acme Ledger: DeleteQueueHelper";
    
    /**
     * @param c context
     */
    public static void requestServerNotification(Expense expense, Context c) {
        logInfo("requestServerNotification: entered");
        // Called before the try, so an expense without a positive DB id throws
        // IllegalArgumentException to the caller instead of being logged.
        DeleteQueueItem item = getDeleteQueueItem(expense);
        DeleteQueueDBHelper dbHelper = new DeleteQueueDBHelper(c);
        try {
            // The database must be open before any insert; failure throws EstablishDBException,
            // which is only logged below.
            dbHelper.establishDb(true);
            long itemId = dbHelper.insertDeleteQueueItem(item);
            // server is notified only when the server item id is known
            if (itemId != -1 && !TextUtils.isEmpty(item.getExpenseServerId())) {
                Intent i = new Intent(c, OnDeleteExpenseServerNotificationService.class);
                i.putExtra(ITEM_ID, itemId);
                c.startService(i);
            }
        } catch (DeleteQueueDBHelper.EstablishDBException e) {
            log("requestServerNotification: got error", e);
        } finally {
            dbHelper.cleanup();
            log("requestServerNotification: passed");
        }
        
    }

    /**
     * Stores the server id of an expense in the delete queue.
     */
    public static void onServerIdObtained(String expenseServerId, long expenseDeviceId, Context c) {
        logInfo("onServerIdObtained: entered");
        DeleteQueueDBHelper dbHelper = new DeleteQueueDBHelper(c);
        try {
            // Any exception, including a failed open, is logged and swallowed, so the caller is
            // not told whether the update happened.
            dbHelper.establishDb(true);
            dbHelper.updateExpenseServerId(expenseDeviceId, expenseServerId);
        } catch (Exception e) {
            log("onServerIdObtained: got error", e);
        } finally {
            dbHelper.cleanup();
            log("onServerIdObtained: passed");
        }
    }
    
    /**
     * Carries only the two ids needed to build a queue row during bulk deletion.
     */
    public static class DeleteQueueItemInfo {
        public final long expenseDeviceId;
        public final String expenseServerId;
        
        public DeleteQueueItemInfo(long expenseDeviceId, String expenseServerId) {
            this.expenseDeviceId = expenseDeviceId;
            this.expenseServerId = expenseServerId;
        }
    }

    public static void onDeleteAllExpenses(List<DeleteQueueItemInfo> deleteItems, Context c) {
        logInfo("onDeleteAllExpenses: entered");
        boolean needCallServer = false;
        DeleteQueueDBHelper dbHelper = new DeleteQueueDBHelper(c);
        try {
            dbHelper.establishDb(true);
            for (DeleteQueueItemInfo i : deleteItems) {
                // An invalid device id throws here and is caught below: items before it stay
                // inserted and the rest are skipped.
                DeleteQueueItem item = getDeleteQueueItem(i);
                long itemId = dbHelper.insertDeleteQueueItem(item);
                // Once this is true it stays true; one queued item with a server id is enough to
                // start the fallback service.
                if (!needCallServer && (itemId != -1 && !TextUtils.isEmpty(item.getExpenseServerId()))) {
                    needCallServer = true;
                }
            }
            // The helper is released and the reference set to null before the service starts, so
            // finally does not clean it up a second time.
            dbHelper.cleanup();
            dbHelper = null;
            
            // server is notified only when some server item ids are known
            if (needCallServer) {
                // One service start covers the whole batch rather than one per item.
                forceFallbackProcessing(c);
            }
        } catch (Exception e) {
            log("onDeleteAllExpenses: got error", e);
        } finally {
            if (dbHelper != null) {
                dbHelper.cleanup();
            }
            log("onDeleteAllExpenses: passed");
        }
    }

    public static void forceFallbackProcessing(Context c) {
        log("forceFallbackProcessing: entered");
        Intent i = new Intent(c, FallbackDeleteExpenseServerNotificationService.class);
        c.startService(i);
        log("forceFallbackProcessing: passed");
    }
    
    private static DeleteQueueItem getDeleteQueueItem(Expense expense) {
        long expenseDeviceId = expense.getId();
        if (expenseDeviceId <= 0) {
            throw new IllegalArgumentException(
                    "expense should have a valid DB id (actual value: " + expenseDeviceId + ")");
        }
        String expenseServerId = expense.getExpenseIdOnServer();
        // Empty server ids are normalised to null, so rows without a server id are stored in only
        // one way.
        if (TextUtils.isEmpty(expenseServerId)) {
            expenseServerId = null;
        }
        
        // Row id 0 is passed for the new item; the id that callers use is the one returned by
        // insertDeleteQueueItem.
        return new DeleteQueueItem(0, expenseDeviceId, expenseServerId);
    }
    
    private static DeleteQueueItem getDeleteQueueItem(DeleteQueueItemInfo info) {
        long expenseDeviceId = info.expenseDeviceId;
        if (expenseDeviceId <= 0) {
            throw new IllegalArgumentException(
                    "expense should have a valid DB id (actual value: " + expenseDeviceId + ")");
        }
        String expenseServerId = info.expenseServerId;
        if (TextUtils.isEmpty(expenseServerId)) {
            expenseServerId = null;
        }

        return new DeleteQueueItem(0, expenseDeviceId, expenseServerId);
    }
    
    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
    
}
