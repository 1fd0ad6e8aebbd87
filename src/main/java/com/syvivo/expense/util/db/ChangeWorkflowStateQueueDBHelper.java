package com.syvivo.expense.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.bulkedit.ChangeWorkflowStateQueueItem;
import com.syvivo.expense.util.DateHelper;

import java.util.List;

/** Helps to manage ChangeWorkflowStateQueue database, that holds records of change_workflow_state_queue_items table */
public class ChangeWorkflowStateQueueDBHelper {

	private static final String TAG = "SyviVo Expense: ChangeWorkflowStateQueueDBHelper";
	
	/** 
	 * Monitor that guards operations with the change workflow state queue database.
	 * It is exposed through <code>getLock()</code>, so that other objects are able to guard
	 * the same database files.
	 */
	private static final Object LOCK = new Object();

	/**
	 * LOCK is static, so every instance of this helper in the process shares one monitor.
	 */
	public static Object getLock() { return LOCK; }
	
	/** Version number of the current database structure */
	private static final int DATABASE_VERSION = 1;
	
	/** Name of the database that is being managed by this DB helper */
	private static final String DB_NAME = "syvivo_change_workflow_state_queue.db";
	
	private static final String ITEMS_TABLE_NAME = "change_workflow_state_queue_items";

	/** SQL statement for getting all queue items from the DB */
	private static final String GET_ALL_ITEMS_SQL = "SELECT * FROM " + ITEMS_TABLE_NAME;
	
	private final ChangeWorkflowStateQueueDBOpenHelper dbOpenHelper;
	
	/** Underlying database for the helper */
	private SQLiteDatabase db;
	
	/** Class represents data for an item to be inserted into the queue  */
	public static class InsertData {
		public final long expenseDeviceId;
		public final int targetState;
		
		public InsertData(long expenseDeviceId, int targetState) {
			this.expenseDeviceId = expenseDeviceId;
			this.targetState = targetState;
		}
	}
	
		
	/** Helper object that knows how to open a the database to be used by this DB helper */
	private static class ChangeWorkflowStateQueueDBOpenHelper extends SQLiteOpenHelper {
		
		/** SQL used to create items table in the database */
		private static final String CREATE_ITEMS_TABLE_SQL =
			"CREATE TABLE " + ITEMS_TABLE_NAME + " (_id"      + " INTEGER PRIMARY KEY AUTOINCREMENT"
                                                              + ", " + "expense_device_id" + " INTEGER"
                                                              + ", " + "target_state"      + " INTEGER"
                                                              + ", " + "created"           + " INTEGER"
                                                              + ", " + "modified"          + " INTEGER"
                                                              + ");";

		
		/** SQL used to drop all tables of the database (if they exist) */
		private static final String DROP_ITEMS_TABLE_SQL = "DROP TABLE IF EXISTS " + ITEMS_TABLE_NAME + ";";
		
		public ChangeWorkflowStateQueueDBOpenHelper(Context context) {
            // SQLiteOpenHelper compares DATABASE_VERSION with the stored version to decide whether
            // onCreate or onUpgrade runs.
            super(context, DB_NAME, null, DATABASE_VERSION);
            
	   		log("DBOpenHelper constructor: name = '" + DB_NAME + "', version = " + DATABASE_VERSION);
        }
		
		/** Called by SQLiteOpenHelper when the database is created for the first time. */
		@Override
		public void onCreate(SQLiteDatabase db) {
			log("DBOpenHelper.onCreate entered");
			try {
				/*
				 * Create items table
				 */
				log("DBOpenHelper.onCreate: going to execute SQL:\n" + CREATE_ITEMS_TABLE_SQL);
				db.execSQL(CREATE_ITEMS_TABLE_SQL);
				
				log("DBOpenHelper.onCreate: all SQLs excuted");
			} catch (SQLException e) {
				log("DBOpenHelper.onCreate: failed to execute SQL", e);
				// Rethrown after logging so the failed creation reaches the caller of
				// getWritableDatabase or getReadableDatabase.
				throw e;
			}
		}		

		/** Executes onUpgrade SQL-statament */
		private static void execOnUpgradeSQL(SQLiteDatabase db, String sql) {
			log("DBOpenHelper.onUpgrade: going to execute SQL:\n" + sql);
			db.execSQL(sql);
		}
		
		/** Called by SQLiteOpenHelper when the database needs to be upgraded. */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldDBVersion, int newDBVersion) {
			log("DBOpenHelper.onUpgrade entered: oldVersion = " + oldDBVersion + ", newVersion = " + newDBVersion);
			if (newDBVersion > oldDBVersion) {
				logInfo("DBOpenHelper.onUpgrade: this is an upgrade");
				// Any stored version below 4 is upgraded by dropping the items table and
				// recreating it, so every queued item is lost.
				if (oldDBVersion >= 4) {
					/* No incremental upgrade steps are defined */
					for (int v = oldDBVersion + 1; v <= newDBVersion; v++) {
					}
				} else {
					execOnUpgradeSQL(db, DROP_ITEMS_TABLE_SQL);
					onCreate(db);
				}
				
			} else {
				logInfo("DBOpenHelper.onUpgrade: this is a downgrade");
				/* No downgrade steps are defined */
				for (int v = oldDBVersion; v > newDBVersion; v--) {
				}
			}
			log("DBOpenHelper.onUpgrade: passed");
		}
		
	}
	
	/** Constructor that creates <code>ChangeWorkflowStateQueueDBHelper</code> instance for the given context */
	public ChangeWorkflowStateQueueDBHelper(Context context) {
		log("constructor: entered, going to create dbOpenHelper instance");
		dbOpenHelper = new ChangeWorkflowStateQueueDBOpenHelper(context);
		log("constructor: dbOpenHelper instance has been created OK, constructor passed");
	}
	
	/** 
	 * Opens the database (writable or readable) if it is not opened yet.
	 * The database will be physically created here if it does not exist.
	 */ 
	public void establishDb(boolean isWritableDbNeeded) throws EstablishDBException {
		log("establishDb: entered, needWritableDB = " + isWritableDbNeeded);
		
		if (db == null) {
			log("establishDb: going to get writable DB..");
			try {
				log("establishDb: needWritableDB " + isWritableDbNeeded);
				synchronized (LOCK) {
					// The flag only matters on the first call. Once db is set, later calls reuse
					// it, so a readable open is not turned into a writable one until cleanup runs.
					db = (isWritableDbNeeded ? dbOpenHelper.getWritableDatabase() : dbOpenHelper.getReadableDatabase());
				}
				
				log("establishDb: got the DB");
			} catch (SQLiteException e) {
				log("establishDb: failed to get DB", e);
				// The SQLiteException is logged here but not chained, so callers only see
				// EstablishDBException.
				throw new EstablishDBException();
			}
		} else {
			log("establishDb: no need to reistablish DB, since it is already created");
		}
	}
	
	/** Closes the database if it is open. */
	public void cleanup() {
		log("cleanup: entered");
		if (db != null) {
			log("cleanup: going to close DB");
			synchronized (LOCK) {
				db.close();
			}
			log("cleanup: DB is closed");
			// Setting db to null lets a later establishDb reopen the database.
			db = null;
		} else {
			log("cleanup: DB has been already closed, so no need to reclose it");
		}
	}
	
	public static int currentDataBaseVersion() { return DATABASE_VERSION ; }
	
	private static final String ORDER_BY = " ORDER BY ";
	private static final String DESC = " DESC";
	/**
	 * Newest first: AUTOINCREMENT ids never decrease, so a higher _id means a later insert.
	 */
	private static final String ORDER_BY_ID_DESC = ORDER_BY + "_id" + DESC;
	private static final String DEFAULT_SORT_ORDER = ORDER_BY_ID_DESC;
		
	/**
	 * These are non-static inner classes, so an instance can only be created through an enclosing
	 * ChangeWorkflowStateQueueDBHelper.
	 */
	public class GetQueueItemSQLException extends Exception { }
	
	public class RecordNotFoundException extends Exception { }
	
	public class EstablishDBException extends Exception { }
	
	/** Class represents data to be inserted into the queue */
	private static class InsertParams {
		final long expenseDeviceId;
		final int  targetState;
		final long createdAt;
		final long updatedAt;
		
		private static final String TO_STR_01 = "{ expenseDeviceId: ";
		private static final String TO_STR_02 = ", targetState: ";
		private static final String TO_STR_03 = ", createdAt: ";
		private static final String TO_STR_04 = ", updatedAt: ";
		
		
		/**
		 * Dates are not taken from InsertData; insertQueueItem supplies them.
		 */
		public InsertParams(InsertData pureInsertData, long createdAt, long updatedAt) {
			this.expenseDeviceId = pureInsertData.expenseDeviceId;
			this.targetState = pureInsertData.targetState;
			this.createdAt = createdAt;
			this.updatedAt = updatedAt;
		}
		
		@Override
		public String toString() {
			return new StringBuilder(128)
				.append(TO_STR_01).append(expenseDeviceId)
				.append(TO_STR_02).append(Expense.getBusinessWorkflowStateForToString(targetState))
				.append(TO_STR_03).append(DateHelper.format(createdAt))
				.append(TO_STR_04).append(DateHelper.format(updatedAt))
				.append(' ').append('}')
				.toString();
		}
	}
		
	/**
	 * @param pureInsertData pure data to be inserted into th queue
	 * @return id of the new queue item
	 */
	public long insertQueueItem(InsertData pureInsertData) {
		long currentTimeMillis = System.currentTimeMillis();
		// modified is stored as 0 on insert; only created carries the current time.
		InsertParams insertParams = new InsertParams(
						  pureInsertData
						, currentTimeMillis // created
						, 0L                // updated
		);
		log("insertQueueItem: entered for " + insertParams);
		ContentValues initialValues = getContentValues(insertParams);
		long resulId;
		synchronized (LOCK) {
			// Requires establishDb to have opened a writable database first, since db is null
			// until then. db.insert returns -1 if the row could not be inserted.
			resulId = db.insert(ITEMS_TABLE_NAME, null, initialValues);
		}
		log("insertQueueItem: passed, id of the new item = " + resulId);
		return resulId;
	}

	/** 
	 * Delete all items from change status queue by its ids, that were passed in <code>idsOfItemsToBeDeleted</code> argument.  
	 * @param idsOfItemsToBeDeleted ids of items that should be deleted from the queue
	 * @return the number of deleted items 
	 */
	public int deleteQueueItems(List<Long> idsOfItemsToBeDeleted) {
		
		int idsNumber = idsOfItemsToBeDeleted.size();
		
		logInfo("deleteQueueItems: entered, number of ids = " + idsNumber);
		
		final int numberOfRowsAffected;
		
		// An empty list returns 0 without touching the database.
		if (idsNumber == 0) {
			log("deleteQueueItems: got zero number of ids, so just do nothing, returning 0 as numberOfRowsAffected..");
			numberOfRowsAffected = 0;
		} else {
			// Ids are longs, so they are joined unquoted; for example [3, 7, 12] gives "_id IN
			// (3,7,12)".
			String whereClause = "_id" + " IN (" + TextUtils.join(",", idsOfItemsToBeDeleted) + ")";
	        log("deleteQueueItems: whereClause = '" + whereClause + "'"); 
	
	    	synchronized (LOCK) {
		        numberOfRowsAffected = db.delete(ITEMS_TABLE_NAME, whereClause, null);
			}
	    	
	    	log("deleteQueueItems: passed, numberOfRowsAffected = " + numberOfRowsAffected); 
		}		

		return numberOfRowsAffected;
	}
	
	/** 
	 * Provides a cursor over all items, that are enqueued for change workflow state synchronization
	 * @param caller object of the caller. Used for logging purposes only
	 * @return cursor over the queue items* (default sorted)  
	 */
	public Cursor getAllQueueItems(Object caller) {
		logInfo(">>>>>>> getAllQueueItems() called by " + caller.getClass().getSimpleName());
        synchronized (LOCK) {
			// The caller owns the returned cursor and must close it, for example with
			// safelyCloseCursor. caller must be non-null because its class name is logged.
			return db.rawQuery(GET_ALL_ITEMS_SQL + getSortOrder(), null);
		}
	}
	
	/**
	 * Builds <code>ChangeWorkflowStateQueueItem</code> instance basing on the data of the rows in where given cursor points to.
	 * Cursor should have been built using "SELECT * FROM ".
	 *  
	 * @param cursor over the queue
	 * @return built <code>ChangeWorkflowStateQueueItem</code> object 
	 */
	public static ChangeWorkflowStateQueueItem buildItemFromCursor(Cursor cursor) {
		log("buildItemFromCursor: entered");
		// Column indices follow the CREATE TABLE order (_id, expense_device_id, target_state,
		// created, modified), so reordering or inserting columns there breaks this mapping.
		long id               = cursor.getLong(0);
		long expenseDeviceId  = cursor.getLong(1);
		int targetState       = cursor.getInt(2);
		long createdAt        = cursor.getLong(3);
		long updatedAt        = cursor.getLong(4);
		
		ChangeWorkflowStateQueueItem item = new ChangeWorkflowStateQueueItem(
							        		      id
							                    , expenseDeviceId
							                    , targetState
							                    , createdAt 
												, updatedAt 
		);
		
		log("buildItemFromCursor: returning " + item);
		return item;
	}
	
	/** Safely close the provided cursor */
	public static void safelyCloseCursor(Cursor cursor) {
		// Null and already closed cursors are ignored, so this can run in a finally block whether
		// or not the query succeeded.
		if ((cursor != null) && ! cursor.isClosed()) cursor.close();
	}	
	
	/**
	 * Create and fill ContentValues with the provided queue item params except of ID.
	 * It's used in <code>insert</code> operations.  
	 */
	private ContentValues getContentValues(InsertParams params) {
		ContentValues values = new ContentValues();

		// Keys must match the column names in CREATE_ITEMS_TABLE_SQL; _id is left out so SQLite
		// assigns it.
		values.put("expense_device_id" , params.expenseDeviceId);
		values.put("target_state"      , params.targetState);
		values.put("created"           , params.createdAt);
		values.put("modified"          , params.updatedAt);
		
		return values;
	}
	
	/**
  	 * Helper method that returns a part of SQL statement, that should be used while making a query to the change_workflow_state_queue_items table.
  	 */
  	private String getSortOrder() {
  		return DEFAULT_SORT_ORDER ; // default sort order for all cases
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
