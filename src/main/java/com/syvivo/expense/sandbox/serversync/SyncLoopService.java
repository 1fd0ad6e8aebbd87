package com.syvivo.expense.sandbox.serversync;

import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.syvivo.expense.BulkEditBusinessWorkflowStateService;
import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.ISyncLoopService;
import com.syvivo.expense.ISyncLoopServiceCallback;
import com.syvivo.expense.Settings;
import com.syvivo.expense.creditcardsync.CreditCardExpensesSyncLoopRequester;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.twowaysync.TwoWaySyncer;
import com.syvivo.expense.ui.ExpenseListActivity;
import com.syvivo.expense.util.BaseService;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.validator.CredentialsValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The background sync loop, started by SycnLoopServiceStarter and bound by ExpenseListActivity
 * through ISyncLoopService. A worker thread runs a pass at once and then one every SLEEP_INTERVAL,
 * or sooner when an out-of-order two-way sync is requested. Passes are skipped while a restore
 * from server runs. Once a call from the loop was refused with 401 the loop stops and tells its
 * listeners with SYNC_LOOP_STOPPED_CREDENTIAL_ERROR_MSG.
 */
public class SyncLoopService extends BaseService {

	/** Time between two passes. */
	private static final long SLEEP_INTERVAL = 5 * 60 * 1000L;
	/** How often the sleep looks for a stop or an out-of-order two-way sync request. */
	private static final long WAKE_CHECK_INTERVAL = 500L;
	/** The automatic credit card sync runs at most this often. */
	private static final long CREDIT_CARD_SYNC_INTERVAL = 60 * 60 * 1000L;

	/** Set by the server calls made from the loop when they get HTTP 401. */
	public static volatile boolean unauthorized401Caught = false;
	/** DB id of the expense open in an editor, -1 when none; the loop leaves that row alone. */
	public static final AtomicLong EDITOR_ITEM_ID = new AtomicLong(-1L);

	private final RemoteCallbackList<ISyncLoopServiceCallback> callbacks = new RemoteCallbackList<ISyncLoopServiceCallback>();
	private final ISyncLoopService.Stub binder = new ISyncLoopService.Stub() {
		public void registerCallback(ISyncLoopServiceCallback cb) {
			callbacks.register(cb);
		}

		public void unregisterCallback(ISyncLoopServiceCallback cb) {
			callbacks.unregister(cb);
		}
	};
	/** The running worker; a worker that is no longer this one ends after its pass or sleep. */
	private volatile Thread worker;
	private long lastCreditCardSync;

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (worker == null) {
			// a new start after a 401 comes once the user has fixed the credentials
			unauthorized401Caught = false;
			worker = new Thread(getTag()) {
				@Override
				public void run() {
					runLoop();
				}
			};
			worker.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		worker = null;
		callbacks.kill();
		super.onDestroy();
	}

	private void runLoop() {
		ExpenseApplication app = getApp();
		synchronized (app) {
			app.setSyncLoopRunning(true);
			app.setSyncLoopSleeping(false);
		}
		try {
			while (worker == Thread.currentThread()) {
				boolean restoring;
				synchronized (app) {
					restoring = app.isRestoringFromServer();
					app.setSyncLoopSleeping(restoring);
				}
				if (!restoring) {
					try {
						performPass();
					} catch (Throwable t) {
						log("runLoop: pass failed", t);
					}
					app.setSyncLoopSleeping(true);
					if (unauthorized401Caught) {
						logInfo("runLoop: got 401, so stopping");
						worker = null;
						sendMessage(ExpenseListActivity.SYNC_LOOP_STOPPED_CREDENTIAL_ERROR_MSG);
						stopSelf();
						break;
					}
				}
				long wakeAt = System.currentTimeMillis() + SLEEP_INTERVAL;
				while (worker == Thread.currentThread() && !app.isOutOfOrderTwoWaySyncRequested()
						&& System.currentTimeMillis() < wakeAt) {
					try {
						Thread.sleep(WAKE_CHECK_INTERVAL);
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			app.setSyncLoopRunning(false);
		}
	}

	/**
	 * Each step finds what the one before produced: the profile may ask for the full upload, the
	 * two-way sync takes the server copies that are newer than the phone's before the push sends
	 * the phone's changes (TwoWaySyncer itself pushes the phone copies that are newer), and the
	 * push gives new expenses the server ids that the delete and bulk-state queues wait for.
	 */
	private void performPass() throws Exception {
		if (!CredentialsValidator.isCredentialsValidForSyncLoop(this) || !ConnectivityHelper.isAnyNetworkConnected(this)) {
			log("performPass: no credentials or no network, so skipping");
			return;
		}
		Settings settings = Settings.getInstance(this);
		if (CustomFieldsSynchronizer.perform(this, true)) {
			sendMessage(ExpenseListActivity.CUSTOM_FIELD_VALUES_CHANGED_MSG);
		}
		DBHelper dbHelper = new DBHelper(this);
		try {
			dbHelper.establishDb(true);
			if (settings.isBulkPhoneServerSyncRequested()) {
				// every row now counts as changed since its last sync, so the push sends them all
				dbHelper.resetUpdatedAt(System.currentTimeMillis());
				settings.setBulkPhoneServerSyncRequested(false);
			}
			try {
				settings.save();
			} catch (Settings.SettingsNotSavedException e) {
				log("performPass: failed to save settings", e);
			}

			getApp().setOutOfOrderTwoWaySyncRequested(false);
			List<Long> awaitingReader = getExpensesAwaitingReader(dbHelper);
			if (TwoWaySyncer.perform(this, true)) {
				sendMessage(ExpenseListActivity.REFRESH_LIST_MSG);
				for (long id : awaitingReader) {
					try {
						if (dbHelper.getExpense(id).isReadButNotConfirmed()) {
							sendMessage(ExpenseListActivity.RECEIPT_READER_RESULT_RECEIVED_MSG);
							break;
						}
					} catch (Exception e) {
						log("performPass: failed to read expense " + id, e);
					}
				}
			}

			if (pushChangedExpenses(dbHelper)) {
				sendMessage(ExpenseListActivity.REFRESH_LIST_MSG);
			}
			DeleteQueueHelper.forceFallbackProcessing(this);
			startService(new Intent(this, BulkEditBusinessWorkflowStateService.class));
		} finally {
			dbHelper.cleanup();
		}

		long now = System.currentTimeMillis();
		if (now - lastCreditCardSync >= CREDIT_CARD_SYNC_INTERVAL) {
			lastCreditCardSync = now;
			CreditCardExpensesSyncLoopRequester.perform(this);
		}
	}

	/** Ids of the expenses whose receipts wait for a reader result. */
	private List<Long> getExpensesAwaitingReader(DBHelper dbHelper) {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = dbHelper.getAllExpenses(this);
		try {
			while (cursor.moveToNext()) {
				Expense expense = DBHelper.buildExpenseFromCursor(cursor);
				if (expense.isAwaitingOCRResults()) {
					ids.add(expense.getId());
				}
			}
		} finally {
			DBHelper.safelyCloseCursor(cursor);
		}
		return ids;
	}

	/**
	 * One-way push of every changed expense but the one open in an editor: the top-level ones
	 * first, then split children, which so go out with the server id their parent just got.
	 * Returns true when a row was stored.
	 */
	private boolean pushChangedExpenses(DBHelper dbHelper) {
		boolean changed = false;
		for (int round = 0; round < 2; round++) {
			Cursor cursor = dbHelper.getAllExpenses(this);
			try {
				while (cursor.moveToNext()) {
					Expense expense = DBHelper.buildExpenseFromCursor(cursor);
					if (expense.getId() == EDITOR_ITEM_ID.get() || (expense.getParentId() > 0) != (round == 1)) {
						continue;
					}
					String oldServerId = expense.getExpenseIdOnServer();
					// as TwoWaySyncer.updateOnServer: a failed expense does not hold up the others, and
					// the sync time is stored only once the expense is synced
					try {
						if (OneWayServerSync.syncExpenseWithServer(this, expense, true)) {
							long syncedAt = expense.getSyncedWithServerAt();
							dbHelper.updateExpense(expense, expense.isSyncedWithServer() && syncedAt != 0 ? new Date(syncedAt) : null);
							changed = true;
							if (TextUtils.isEmpty(oldServerId) && !TextUtils.isEmpty(expense.getExpenseIdOnServer())) {
								linkChildren(dbHelper, expense);
							}
						}
					} catch (Exception e) {
						log("pushChangedExpenses: failed for expense " + expense.getId(), e);
					}
				}
			} finally {
				DBHelper.safelyCloseCursor(cursor);
			}
		}
		return changed;
	}

	/** As TwoWaySyncer.updateOnServer: the split children take their parent's new server id. */
	private void linkChildren(DBHelper dbHelper, Expense parent) {
		Cursor cursor = dbHelper.getAllExpensesByParentIdOrParentIdOnServer(this, parent.getId(), parent.getExpenseIdOnServer());
		try {
			while (cursor.moveToNext()) {
				Expense child = DBHelper.buildExpenseFromCursor(cursor);
				child.setParentIdOnServer(parent.getExpenseIdOnServer());
				dbHelper.updateExpense(child, null);
			}
		} finally {
			DBHelper.safelyCloseCursor(cursor);
		}
	}

	private void sendMessage(int what) {
		int n = callbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				callbacks.getBroadcastItem(i).sendMessage(what);
			} catch (RemoteException e) {
				// RemoteCallbackList drops the dead callback itself
			}
		}
		callbacks.finishBroadcast();
	}
}
