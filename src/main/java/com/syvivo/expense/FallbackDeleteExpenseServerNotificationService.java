/*
 * Resends server deletion requests for locally deleted expenses. It reads every delete-queue row
 * that has a server id and sends each through DeleteQueueNetHelper. A row is removed only when the
 * send reports success, so failed rows stay for the next run. Database errors are logged, and the
 * helper is always cleaned up.
 */
package com.syvivo.expense;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.model.DeleteQueueItem;
import com.syvivo.expense.util.DeleteQueueNetHelper;
import com.syvivo.expense.util.db.DeleteQueueDBHelper;

import java.util.List;

public class FallbackDeleteExpenseServerNotificationService extends
        IntentService {
    private static final String TAG = "SyviVo Expense: FallbackDeleteExpenseServerNotificationService";

    public FallbackDeleteExpenseServerNotificationService() {
        super(TAG);
        log("constructor: passed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logInfo("onHandleIntent: entered");
        DeleteQueueDBHelper deleteQueueDBHelper = new DeleteQueueDBHelper(
                FallbackDeleteExpenseServerNotificationService.this);
        try {
            // get all delete queue items with server ids
            deleteQueueDBHelper.establishDb(true);
            List<DeleteQueueItem> allDeleteQueueItemsWithServerId = deleteQueueDBHelper
                    .getAllDeleteQueueItemsWithServerId();
            // send request and if successful, delete them
            for (DeleteQueueItem deleteQueueItem : allDeleteQueueItemsWithServerId) {
                // Skips rows whose server id is empty, since there is nothing to address on the
                // server.
                if (!TextUtils.isEmpty(deleteQueueItem.getExpenseServerId())) {
                    // One request per row; the row is deleted only when sendRequest returns true.
                    if (DeleteQueueNetHelper.sendRequest(deleteQueueItem,
                            FallbackDeleteExpenseServerNotificationService.this))
                        deleteQueueDBHelper
                                .deleteDeleteQueueItem(deleteQueueItem.getId());
                }
            }
        } catch (DeleteQueueDBHelper.EstablishDBException e) {
            log("onHandleIntent", e);
        } catch (DeleteQueueDBHelper.GetDeleteQueueItemSQLException e) {
            log("onHandleIntent", e);
        } finally {
            // Runs after success or a caught database error, releasing the delete-queue database.
            deleteQueueDBHelper.cleanup();
        }
        logInfo("onHandleIntent: passed");

    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void log(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
