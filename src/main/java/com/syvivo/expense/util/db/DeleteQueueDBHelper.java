package com.syvivo.expense.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvivo.expense.model.DeleteQueueItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Method cleanup() is expected to be called when the user of this helper no longer needs the DB.
 * In general building of other objects (including Activities) may overlap such as following:
 * 1) create A, create B, delete A, create C, delete B, delete C
 * It is not always easy to know the exact lifetime of such an object. For this reason it may
 * call establishDb() each time, since establishDb() does nothing when the DB is already open.
 */
public class DeleteQueueDBHelper {

	// manage db creation/upgrade etc
	private static class DeleteQueueDBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Ids use AUTOINCREMENT, so they are never reused and ascending _id is insertion order;
		 * the oldest-first queries depend on this. expense_server_id may be NULL until
		 * updateExpenseServerId sets it.
		 */
		private static final String CREATE_ITEMS_TABLE_SQL =
			"CREATE TABLE delete_queue_items (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"expense_device_id INTEGER, " +
				"expense_server_id TEXT" +
			");";

		private static final String DROP_ITEMS_TABLE_SQL = "DROP TABLE IF EXISTS delete_queue_items;";

		/**
		 * All helpers share this DB file; raising DATABASE_VERSION makes existing installs go
		 * through onUpgrade.
		 */
		public DeleteQueueDBOpenHelper(Context context) {
			// context, name, cursorFactory, version
			super(context, DB_NAME, null, DATABASE_VERSION);
			log("DeleteQueueDBOpenHelper constructor: name = '" + DB_NAME + "', version = " +DATABASE_VERSION);
		}

		/**
		 * The following SQL will be executed only if db does not exist (i.e. one does not hit onUpgrade)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			log("DeleteQueueDBOpenHelper.onCreate entered");

			try {

				// onCreate is called within a transaction, so a failure rolls everything back

				String execSQL = CREATE_ITEMS_TABLE_SQL;
				log("DeleteQueueDBOpenHelper.onCreate: going to execute SQL:\n" + execSQL);
				db.execSQL(execSQL);

				log("DeleteQueueDBOpenHelper.onCreate: all SQLs excuted");

			} catch (SQLException e) {
				log("DeleteQueueDBOpenHelper.onCreate: failed to execute SQL", e);
				// Rethrown so the open fails and its transaction rolls back, rather than leaving a
				// DB marked as created without the table.
				throw e;
			}
		}

		/**
		 * The following SQL will be executed only if db is created by a previous instance of SQLiteOpenHelper
		 * On the other hand if this execution fails, all the statements will be rolled back
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

			log("DeleteQueueDBOpenHelper.onUpgrade entered: oldVersion = " + oldVersion + ", newVersion = " + newVersion);

			if (newVersion > oldVersion) {

				logInfo("DeleteQueueDBOpenHelper.onUpgrade: this is an upgrade");

				// this is an upgrade
				// check changes one by one as per each version increment
				if (oldVersion < 4) {
					// if update from version below 4, then just drop the table and create a new one
					execOnUpgradeSQL(db, DROP_ITEMS_TABLE_SQL);
					// Recreates the table in the same upgrade transaction right after the drop.
					onCreate(db);
				} else {
					for (int i = oldVersion + 1; i <= newVersion; i++) {
						switch (i) {
							default:
								break;
						}
					}
				}
			}
			else {

				logInfo("DeleteQueueDBOpenHelper.onUpgrade: this is a downgrade");

				// this is a downgrade, nothing is changed in the DB
				for (int i = oldVersion; i > newVersion; i--) {
					switch (i) {
						default: {
							break;
						}
					}
				}

			}

			log("DeleteQueueDBOpenHelper.onUpgrade: passed");
		}

		private static void execOnUpgradeSQL(final SQLiteDatabase db, final String sql) {
			log("DeleteQueueDBOpenHelper.onUpgrade: going to execute SQL:\n" + sql);
			db.execSQL(sql);
		}

	}

    public class EstablishDBException extends Exception {}
    public class GetDeleteQueueItemSQLException extends Exception {}
    public class RecordNotFoundException extends Exception {}

	// ******************************************* Instance fields **********************************

	private final DeleteQueueDBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;

	// *************************************** Class fields, getters and setters **********************

	private static final String ITEMS_TABLE_NAME = "delete_queue_items";
	private static final String TAG = "SyviVo Expense: DeleteQueueDBHelper";

	private static final String DB_NAME = "syvivo_delete_queue.db";
	private static final int DATABASE_VERSION = 1;
    /**
     * Static, so every helper instance takes the same lock around each DB call.
     */
    private static final Object LOCK = new Object();

	private static final String ORDER_BY = " ORDER BY ";
	private static final String ASC = " ASC";
	private static final String DESC = " DESC";

	/**
	 * Newest first; getAllDeleteQueueItems builds "SELECT * FROM delete_queue_items ORDER BY _id
	 * DESC".
	 */
	private static final String DEFAULT_SORT_ORDER = " ORDER BY _id DESC";

	private static final String GET_ALL_ITEMS_SQL = "SELECT * FROM " + ITEMS_TABLE_NAME;
	private static final String ORDER_BY_ID_DESC = " ORDER BY _id DESC";
    /**
     * Order must match the indexes read in buildItemFromCursor (0 id, 1 device id, 2 server id).
     */
    private static final String[] TABLE_COLS = {"_id", "expense_device_id", "expense_server_id"};
    private static final String WHERE_EXPENSE_SERVER_ID_IS_NOT_NULL_CLAUSE
        = "expense_server_id" + " IS NOT NULL";
    private static final String WHERE_EXPENSE_DEVICE_ID_CLAUSE
            = "expense_device_id" + " = ?";
    /**
     * Used as a LIMIT for single-row queries and as an always-true condition in
     * deleteAllDeleteQueueItems.
     */
    private static final String ONE = "1";

	private static final String SELECT_COUNT_SQL
        = "SELECT COUNT(*) FROM " + ITEMS_TABLE_NAME;

	/**
	 * Lets callers hold the same lock across several helper calls.
	 */
	public static Object getLock() {
		return LOCK;
	}

    public static int currentDataBaseVersion() {
        return DATABASE_VERSION;
    }

	// *************************************** Constructor *******************************************

	public DeleteQueueDBHelper(Context context) {
		log("constructor: entered, going to create dbOpenHelper instance");
		dbOpenHelper = new DeleteQueueDBOpenHelper(context);
		log("constructor: dbOpenHelper instance has been created OK, constructor passed");
	}

	// *************************************** Public methods ****************************************

	/**
	 * Any method of DB helper class must be called after this method is called
	 */
	public void establishDb(boolean needWritableDB) throws EstablishDBException {
		log("establishDb: entered, needWritableDB = " + needWritableDB);
		// Only the first call opens the DB, so its needWritableDB decides readable or writable;
		// later flags are ignored until cleanup().
		if (db == null) {
			log("establishDb: going to get writable DB..");
			try {
				log("establishDb: needWritableDB " + needWritableDB);
                synchronized (LOCK) {
                    db = needWritableDB ? dbOpenHelper.getWritableDatabase() : dbOpenHelper.getReadableDatabase();
                }
				log("establishDb: got the DB");
			} catch (SQLiteException e) {
				log("establishDb: failed to get DB", e);
				// db stays null after a failure, so the next call tries to open again.
				throw new EstablishDBException();
			}
		} else {
			log("establishDb: no need to reistablish DB, since it is already created");
		}
	}

	/**
	 * Closes the DB if it is open
	 */
	public void cleanup() {
		log("cleanup: entered");
		if (db != null) {
			log("cleanup: going to close DB");
            synchronized (LOCK) {
                db.close();
            }
			log("cleanup: DB is closed");
			// Reset so a later establishDb() reopens; calling cleanup() twice only logs.
			db = null;
		} else {
			log("cleanup: DB has been already closed, so no need to reclose it");
		}
	}

	/**
	 *
	 * @param item - delete queue item with all fields except id
	 * @return - id of inserted item
	 *
	 * Assumes that the db is created
	 */
	public long insertDeleteQueueItem(DeleteQueueItem item) {

		log("insertDeleteQueueItem: entered for " + item);

		long resulId;

		ContentValues values = getContentValues(item);

        synchronized (LOCK) {
            // insert returns -1 on failure, and that -1 is also stored in the item.
            resulId = db.insert(ITEMS_TABLE_NAME, null, values);
        }
        item.setId(resulId);

		log("insertDeleteQueueItem: passed, id of the new item = " + resulId);

		return resulId;
	}

	/**
	 *
	 * @param item - delete queue item including its id
	 * @return numberOfRowsAffected
	 *
	 * Assumes that the db is created
	 */
	public int updateDeleteQueueItem(DeleteQueueItem item) {

		log("updateDeleteQueueItem: entered for " + item);

		int numberOfRowsAffected;

		ContentValues values = getContentValues(item);

        synchronized (LOCK) {
            // Matches on the item's _id and writes both columns, so a null server id in the item
            // clears the stored one. Returns 0 when no row has that id.
            numberOfRowsAffected = db.update(ITEMS_TABLE_NAME, values, "_id=" + item.getId(), null);
        }

		log("updateDeleteQueueItem: passed, numberOfRowsAffected = " + numberOfRowsAffected);

		return numberOfRowsAffected;
	}

    public int deleteDeleteQueueItem(long id) {

        log("deleteDeleteQueueItem: entered for id " + id);

        int numberOfRowsAffected;

        synchronized (LOCK) {
            numberOfRowsAffected = db.delete(ITEMS_TABLE_NAME, "_id=" + id, null);
        }

        log("deleteDeleteQueueItem: passed, numberOfRowsAffected = " + numberOfRowsAffected);

        return numberOfRowsAffected;
    }

    public List<DeleteQueueItem> getAllDeleteQueueItemsWithServerId()
        throws GetDeleteQueueItemSQLException {

        log("getAllDeleteQueueItemsWithServerId: entered");

        Cursor c = null;

        List<DeleteQueueItem> items = new ArrayList<DeleteQueueItem>();

        try {

            synchronized (LOCK) {
                // Only rows that already have a server id, oldest first; returns an empty list
                // when there are none.
                c = db.query(false, ITEMS_TABLE_NAME, TABLE_COLS, WHERE_EXPENSE_SERVER_ID_IS_NOT_NULL_CLAUSE, null, null, null, "_id ASC", null);
            }

            if (c.moveToFirst()) {
                do {
                    DeleteQueueItem item = buildItemFromCursor(c);
                    items.add(item);
                } while (c.moveToNext());
            }

        }
        catch (SQLException e) {
            log("failed to execute getAllDeleteQueueItemsWithServerId()", e);
            throw new GetDeleteQueueItemSQLException();
        }
        finally {
            // make sure cursor gets closed even if excuption occurs
            DeleteQueueDBHelper.safelyCloseCursor(c);
        }

        log("getAllDeleteQueueItemsWithServerId: passed Ok");

        return items;
    }

    public DeleteQueueItem getOldestDeleteQueueItem() throws GetDeleteQueueItemSQLException {

        log("getOldestDeleteQueueItem: entered");

        Cursor c = null;
        DeleteQueueItem item = null;

        try {

            synchronized (LOCK) {
                // Returns null when no row has a server id yet.
                c = db.query(false, ITEMS_TABLE_NAME, TABLE_COLS, WHERE_EXPENSE_SERVER_ID_IS_NOT_NULL_CLAUSE, null, null, null, "_id ASC", ONE);
            }

            if (c.getCount() > 0) {
                c.moveToFirst();
                item = buildItemFromCursor(c);
            }

        } catch (SQLException e) {
            log("failed to execute getOldestDeleteQueueItem()", e);
            throw new GetDeleteQueueItemSQLException();
        } finally {
            // make sure cursor gets closed even if excuption occurs
            safelyCloseCursor(c);
        }

        log("getOldestDeleteQueueItem: passed Ok, item = " + item);

        return item;
    }

	/**
	 *
	 * @return numberOfRowsAffected
	 *
	 */
	public int deleteAllDeleteQueueItems() {

		log("deleteAllDeleteQueueItems: deleting all items");

		int numberOfRowsAffected;

        synchronized (LOCK) {
            // "1" matches every row and makes the call report how many rows were removed.
            numberOfRowsAffected = db.delete(ITEMS_TABLE_NAME, ONE, null);
        }

		log("deleteAllDeleteQueueItem: passed, numberOfRowsAffected = " + numberOfRowsAffected);

		return numberOfRowsAffected;
	}

    public DeleteQueueItem getDeleteQueueItem(long id)
            throws RecordNotFoundException, GetDeleteQueueItemSQLException {

        log("getDeleteQueueItem: entered for id " + id);

        Cursor c = null;
        DeleteQueueItem item;

        try {

            synchronized (LOCK) {
                c = db.query(
                        false,
                        ITEMS_TABLE_NAME,
                        TABLE_COLS,
                        "_id=" + id,
                        null,
                        null,
                        null,
                        null,
                        ONE
                );
            }

            if (c.getCount() <= 0) {
                // Not an SQLException, so it passes the catch to the caller; finally still closes
                // the cursor.
                throw new RecordNotFoundException();
            }
            c.moveToFirst();
            item = buildItemFromCursor(c);
            log("getDeleteQueueItem: item creation passed OK");
        } catch (SQLException e) {
            log("failed to execute getDeleteQueueItem() for id = " + id, e);
            throw new GetDeleteQueueItemSQLException();
        } finally {
            // make sure cursor gets closed even if excuption occurs
            safelyCloseCursor(c);
        }

        log("getDeleteQueueItem: passed Ok, item = " + item);

        return item;
    }

    public int updateExpenseServerId(long expenseDeviceId, String expenseServerId) {
        logInfo("updateExpenseServerId: expenseDeviceId = " + expenseDeviceId + ", expenseServerId = " + expenseServerId);
        ContentValues values = new ContentValues();
        values.put("expense_server_id", expenseServerId);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            // Updates every row with this device id, not just one; returns how many changed.
            numberOfRowsAffected = db.update(
                    ITEMS_TABLE_NAME,
                    values,
                    WHERE_EXPENSE_DEVICE_ID_CLAUSE,
                    new String[] { String.valueOf(expenseDeviceId) }
            );
        }
        log("updateExpenseServerId: numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    public DeleteQueueItem getDeleteQueueItemByExpenseDeviceId(long expenseDeviceId)
            throws RecordNotFoundException, GetDeleteQueueItemSQLException {

        log("getDeleteQueueItemByServerId: entered for expenseDeviceId " + expenseDeviceId);

        Cursor c = null;
        DeleteQueueItem item;

        try {

            synchronized (LOCK) {
                // Without ORDER BY, if several rows share the device id, which one comes back is
                // not fixed.
                c = db.query(
                        false,
                        ITEMS_TABLE_NAME,
                        TABLE_COLS,
                        WHERE_EXPENSE_DEVICE_ID_CLAUSE,
                        new String[] { String.valueOf(expenseDeviceId) },
                        null,
                        null,
                        null,
                        ONE
                );
            }

            if (c.getCount() <= 0) {
                throw new RecordNotFoundException();
            }
            c.moveToFirst();
            item = buildItemFromCursor(c);
            log("getDeleteQueueItemByServerId: item creation passed OK");
        } catch (SQLException e) {
            log("failed to execute getDeleteQueueItemByServerId() for expenseDeviceId = " + expenseDeviceId, e);
            throw new GetDeleteQueueItemSQLException();
        } finally {
            // make sure cursor gets closed even if excuption occurs
            safelyCloseCursor(c);
        }

        log("getDeleteQueueItemByServerId: passed Ok, item = " + item);

        return item;
    }

    /**
     * The cursor must already be on a row whose columns follow TABLE_COLS order; SELECT * works
     * too since the table lists them in that order.
     */
    public static DeleteQueueItem buildItemFromCursor(Cursor c) {
        log("buildItemFromCursor: entered");
        long id = c.getLong(0);
        long expenseDeviceId = c.getLong(1);
        String expenseServerId = c.getString(2);
        DeleteQueueItem item = new DeleteQueueItem(id, expenseDeviceId, expenseServerId);
        log("buildItemFromCursor: returning " + item);
        return item;
    }

	/**
	 * Accepts null so finally blocks work when the query threw before c was assigned.
	 */
	public static void safelyCloseCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

	/**
	 * Returns a cursor over all items, newest first. The caller is responsible for closing it.
	 *
	 * @param caller - whoever wants to use the cursor, just for logging.
	 * @return cursor over all delete queue items
	 */
    public Cursor getAllDeleteQueueItems(Object caller) {
        // caller must be non-null. The lock covers only starting the query; the caller closes the
        // returned cursor.
        logInfo(">>>>>>> getAllDeleteQueueItems() called by " + caller.getClass().getSimpleName());
        synchronized (LOCK) {
            return db.rawQuery(GET_ALL_ITEMS_SQL + getSortOrder(), null);
        }
	}

    /**
     * @param caller - whoever wants the count, just for logging.
     * @return number of items in the delete queue
     */
    public int getDeleteQueueItemCount(Object caller) {
        logInfo(">>>>>>> getDeleteQueueItemCount() called by " + caller.getClass().getSimpleName());
        Cursor c = null;
        try {
            synchronized (LOCK) {
                c = db.rawQuery(SELECT_COUNT_SQL, null);
            }
            // COUNT(*) always yields exactly one row, so no check is needed; an empty table gives
            // 0.
            c.moveToFirst();
            return c.getInt(0); // first column will have count
        } finally {
            safelyCloseCursor(c);
        }
    }

	private ContentValues getContentValues(DeleteQueueItem item) {
		ContentValues values = new ContentValues();
		values.put("expense_device_id", item.getExpenseDeviceId());
		values.put("expense_server_id", item.getExpenseServerId());
		return values;
	}

	private String getSortOrder() {
		return DEFAULT_SORT_ORDER;
	}

	// *************************************** Debugging methods *************************************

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
