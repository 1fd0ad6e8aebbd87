/*
 * Runs on the IntentService worker thread and handles one queued delete per intent: it loads the
 * queued item by id from the local delete-queue database and asks the server to delete the
 * matching expense. It removes the queue row only when that request reports success. Every failure
 * is logged, and the row is left in place.
 */
package com.syvivo.expense;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.model.DeleteQueueItem;
import com.syvivo.expense.util.DeleteQueueNetHelper;
import com.syvivo.expense.util.db.DeleteQueueDBHelper;

public class OnDeleteExpenseServerNotificationService extends IntentService
{
	private static final String TAG = "SyviVo Expense: OnDeleteExpenseServerNotificationService";

	public OnDeleteExpenseServerNotificationService()
	{
		super(TAG);
		log("constructor: passed");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		logInfo("onHandleIntent: entered");
		// A missing extra defaults to 0, and id 0 is treated as "no item", so such an intent does
		// nothing.
		final long itemId = intent.getLongExtra("item_id", 0);
		if (itemId != 0)
		{
			final DeleteQueueDBHelper dbHelper = new DeleteQueueDBHelper(
				this);
			try
			{
				// Any failure while opening the database lands in the EstablishDBException catch,
				// and cleanup still runs.
				dbHelper.establishDb(true);

				DeleteQueueItem item = null;

				try
				{
					// A lookup failure is logged and leaves item null, so the code falls through
					// to sending no request and deleting nothing.
					item = dbHelper.getDeleteQueueItem(itemId);
				}
				catch (Exception e)
				{
					log("onHandleIntent, failed to get DeleteQueueItem", e);
				}

				boolean serverRequestSucceeded = false;

				// no delete request without an item or its server id
				if (item != null
					&& !TextUtils.isEmpty(item.getExpenseServerId()))
				{
					if (DeleteQueueNetHelper.sendRequest(item, this))
					{
						serverRequestSucceeded = true;
					}
				}

				// remove item only when the server request was OK
				if (serverRequestSucceeded)
				{
					// Runs only after a successful request, so a network failure keeps the item
					// queued in the database.
					dbHelper.deleteDeleteQueueItem(itemId);
				}
			}
			catch (DeleteQueueDBHelper.EstablishDBException e)
			{
				log("onHandleIntent", e);
			}
			catch (Exception e)
			{
				log("onHandleIntent", e);
			}
			finally
			{
				// Runs on every path, including after open, lookup or request failures.
				dbHelper.cleanup();
			}

			logInfo("onHandleIntent: passed");
		}
	}

	private static void log(final String message)
	{
		Log.d(TAG, message);
	}

	private static void logInfo(final String message)
	{
		Log.i(TAG, message);
	}

	private static void log(final String message, final Throwable t)
	{
		Log.e(TAG, message, t);
	}
}
