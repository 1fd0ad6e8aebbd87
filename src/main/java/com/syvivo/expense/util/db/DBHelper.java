/*
 * Stores expense records in one SQLite table and converts them to and from Expense objects. A
 * DBHelper wraps a private SQLiteOpenHelper subclass, which creates the table at schema version 25
 * or migrates an older file one version at a time. Callers must call establishDb before any query
 * and cleanup to release the handle. Writes turn an Expense into ContentValues, and reads turn a
 * cursor row back into an Expense by fixed column positions. List and count queries build their
 * WHERE and ORDER BY text from the filter and sort choices held in Settings. Every database call
 * made by DBHelper runs while holding one static lock shared by all instances, and cursors handed
 * back stay open until the caller closes them.
 */
package com.syvivo.expense.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.filtering.BusinessWorkflowStatesStruct;
import com.syvivo.expense.filtering.FilterUtils;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

/**
 * Each instance keeps at most one open handle in db, opened by establishDb and released by
 * cleanup, while the static LOCK orders database access across all instances. The three exception
 * types it throws are inner classes, so constructing one needs an enclosing DBHelper instance.
 */
public class DBHelper {

    private static final String TAG = "SyviVo Expense: DBHelper";

    private static final String EXPENSES_TABLE_NAME = "expenses";
    /**
     * The shown code uses expenses_tmp only as a scratch name in the migration statements that
     * rebuild the table: they create it, copy rows in, drop expenses and rename expenses_tmp to
     * expenses.
     */
    private static final String EXPENSES_TMP_TABLE_NAME = "expenses_tmp";

    /**
     * Every count query appends its WHERE text to this, and each one reads the single result from
     * column 0 of the first row; COUNT(*) yields exactly one row even when nothing matches, so
     * that read has a value.
     */
    private static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM " + EXPENSES_TABLE_NAME;
    /**
     * SELECT * returns columns in their physical table order, so its rows can be read by
     * buildExpenseFromCursor only while that order matches EXPENSES_TABLE_COLS.
     * CREATE_EXPENSES_TABLE_SQL uses the same order, and the ALTER TABLE ADD COLUMN steps append
     * at the end in the same sequence.
     */
    private static final String GET_ALL_EXPENSES_SQL = "SELECT * FROM " + EXPENSES_TABLE_NAME;

    /**
     * Projection for queries whose rows go to buildExpenseFromCursor, which reads by position: _id
     * is index 0, amount_in_cents 1, expense_type 21, business_workflow_state 34, filed_by 47 and
     * custom_field7_value 51, for 52 columns in all. Reordering, inserting or removing an entry
     * shifts every later index and makes that method read the wrong columns, so any change here
     * must be mirrored there, in getContentValues and in CREATE_EXPENSES_TABLE_SQL.
     */
    private static final String[] EXPENSES_TABLE_COLS =
        new String[] {
            "_id",
            "amount_in_cents", "merchant", "date", "description", "created",
            "modified", "image_path", "is_image_uploaded_to_server",
            "expense_id_on_server", "is_synced_with_server",
            "synced_with_server_at", "receipt_reader_Status",
            "custom_field1_value", "custom_field2_value",
            "custom_field3_value", "custom_field4_value",
            "remote_currency_amount_in_cents", "home_currency",
            "remote_currency", "exchange_rate", "expense_type",
            "description_set_manually", "travel_info", "mileage_rate",
            "distance", "distance_measure", "mileage_from", "mileage_to",
            "started", "finished", "time_rate", "time_total", "time_measure",
            "business_workflow_state", "read_but_not_confirmed",
            "is_unreviewed_cc_transaction", "is_cc_transaction",
            "tax1_percent", "tax2_percent", "tax1_amount", "tax2_amount",
            "should_enable_tax_feature_manually",
            "start_odometer", "end_odometer",
            "parent_id", "parent_id_on_server",
            "filed_by", "ms_since_day_start",
            "custom_field5_value", "custom_field6_value", "custom_field7_value"
        };

    /**
     * Serves both as the LIMIT for single-row lookups and as the WHERE text in deleteAllItems,
     * where the constant expression 1 is true for every row.
     */
    private static final String ONE = "1";

    /**
     * expense_type codes as compared in SQL: 0 normal, 1 mileage, 2 time tracking, 4 income. The
     * mileage test is also reused by the currency conversion for mileage rows and by the version
     * 15 migration that copies distance into merchant.
     */
    private static final String EXPENSE_TYPE_EQUALS_NORMAL = "expense_type = 0";
    private static final String EXPENSE_TYPE_EQUALS_MILEAGE = "expense_type = 1";
    private static final String EXPENSE_TYPE_EQUALS_TIME_TRACKING = "expense_type = 2";
    private static final String EXPENSE_TYPE_EQUALS_INCOME = "expense_type = 4";

    /**
     * Two positional placeholders, so callers must add the lower and then the upper bound to the
     * argument list in that order; both bounds are inclusive. date is a TEXT column, so the test
     * compares characters, which matches calendar order for 'YYYY-MM-DD' values.
     */
    private static final String WHERE_DATE_BETWEEN_CLAUSE =
        "date >= ? AND date <= ?";
    /**
     * business_workflow_state codes as compared in SQL: 0 new, 1 deleted, 2 approved, 3
     * reimbursed, 4 denied, 5 archived, 6 submitted. getListCursorQueryParams joins with OR the
     * clauses for the states enabled in Settings.
     */
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_NEW_CLAUSE =
        "business_workflow_state = 0";
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_APPROVED_CLAUSE =
            "business_workflow_state = 2";
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_DENIED_CLAUSE =
            "business_workflow_state = 4";
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_REIMBURSED_CLAUSE =
            "business_workflow_state = 3";
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_ARCHIVED_CLAUSE =
            "business_workflow_state = 5";
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_SUBMITTED_CLAUSE =
            "business_workflow_state = 6";
    private static final String WHERE_BUSINESS_WORKFLOW_STATE_IS_DELETED_CLAUSE =
            "business_workflow_state = 1";
    /**
     * A row is top-level only when both parent columns are empty: parent_id is 0 or NULL and
     * parent_id_on_server is '' or NULL. A row with parent_id 0 but parent_id_on_server 'TEMP'
     * counts as a child, so lists and counts that use this clause leave it out.
     */
    private static final String WHERE_NOT_CHILD_EXPENSE_CLAUSE =
            "(parent_id = 0 OR parent_id IS NULL) AND (parent_id_on_server = '' OR parent_id_on_server IS NULL)";
    /**
     * Single placeholder bound to a server id; the update, lookup and existence check keyed on
     * expense_id_on_server all use it. SQL equality never matches NULL, so rows that have no
     * server id are never selected through it.
     */
    private static final String WHERE_EXPENSE_ID_ON_SERVER_CLAUSE =
            "expense_id_on_server = ?";

    // 'getLitsCursor'/'getFilteredExpenseCount' related constants - BEGIN

    private static final String ORDER_BY_MERCHANT_CASE_SQL = " CASE WHEN expense_type = 1 THEN travel_info ELSE merchant END ";
    /**
     * Appended to a custom field column name from FilterUtils to form an equality test such as
     * custom_field3_value = ?, with the filter value added as the matching argument.
     */
    private static final String BASE_WHERE_EQUALS_CLAUSE =
            " = ?";

    // 'getLitsCursor'/'getFilteredExpenseCount' related constants - END

    private static final String OR = " OR ";

    // 'convertAmountToNewHomeCurrency' related constants - BEGIN
    private static final String CONVERT_AMOUNT_TO_NEW_HOME_CURRENCY_FOR_NORMAL_EXPENSES_SQL =
            "UPDATE " + EXPENSES_TABLE_NAME + " " +
                    "SET amount_in_cents = CASE WHEN ((amount_in_cents <> 0) AND (ROUND(amount_in_cents * 1.0 / ?1) = 0)) THEN 1 ELSE (ROUND(amount_in_cents * 1.0 / ?1)) END, " +
                    "modified = ?2, " +
                    "home_currency = ?3, " +
                    "exchange_rate = CASE WHEN ((remote_currency IS NOT NULL) AND (exchange_rate <> 0.0)) THEN CASE WHEN amount_in_cents = 0 THEN exchange_rate ELSE (remote_currency_amount_in_cents * 1.0 / CASE WHEN (ROUND(amount_in_cents * 1.0 / ?1) = 0) THEN 1 ELSE (ROUND(amount_in_cents * 1.0 / ?1)) END ) END ELSE exchange_rate END " +
                    "WHERE " + EXPENSE_TYPE_EQUALS_NORMAL + " " +
                    "AND ((home_currency IS NULL) OR (home_currency <> ?3))";
    /**
     * For mileage rows, divides mileage_rate by ?1 and recomputes the amount in cents as rate
     * times distance times 100. SQLite evaluates every SET expression against the row's old
     * values, so the amount expression divides the old rate itself instead of reading the new one.
     * Example: rate 0.5, ?1 = 2 and distance 100 give rate 0.25 and amount ROUND(0.5 / 2 * 100 *
     * 100) = 2500. A nonzero amount that rounds to 0 becomes 1. Rows whose home_currency is NULL
     * do not satisfy <> ?3 and keep their values.
     */
    private static final String CONVERT_AMOUNT_TO_NEW_HOME_CURRENCY_FOR_MILEAGES_SQL =
            "UPDATE " + EXPENSES_TABLE_NAME + " " +
                    "SET modified = ?2, " +
                    "home_currency = ?3, " +
                    "mileage_rate = mileage_rate / ?1, " +
                    "amount_in_cents = CASE WHEN ((amount_in_cents <> 0) AND (ROUND(mileage_rate / ?1 * distance * 100) = 0)) THEN 1 ELSE (ROUND(mileage_rate / ?1 * distance * 100)) END " +
                    "WHERE ((" + EXPENSE_TYPE_EQUALS_MILEAGE + ") AND (home_currency <> ?3))";

    // 'convertAmountToNewHomeCurrency' related constants - END

    // 'getSortOrder' related constants - BEGIN
    private static final String ORDER_BY = " ORDER BY ";
    private static final String ASC = " ASC";
    private static final String DESC = " DESC";
    /**
     * Each constant is a complete ORDER BY clause with a leading space, so getSortOrder callers
     * can append it directly after the WHERE text of a query.
     */
    private static final String ORDER_BY_AMOUNT_ASC = ORDER_BY + "amount_in_cents" + ASC;
    private static final String ORDER_BY_AMOUNT_DESC = ORDER_BY + "amount_in_cents" + DESC;
    /**
     * Date sorting breaks ties within one day by ms_since_day_start, so expenses on the same date
     * keep their time-of-day order in either direction.
     */
    private static final String ORDER_BY_DATE_ASC = ORDER_BY + "date" + ASC + ", ms_since_day_start" + ASC;
    private static final String ORDER_BY_DATE_DESC = ORDER_BY + "date" + DESC + ", ms_since_day_start" + DESC;
    /**
     * Merchant sorting orders mileage rows by travel_info and all other rows by merchant, through
     * the CASE expression in ORDER_BY_MERCHANT_CASE_SQL.
     */
    private static final String ORDER_BY_MERCHANT_ASC = ORDER_BY + ORDER_BY_MERCHANT_CASE_SQL + ASC;
    private static final String ORDER_BY_MERCHANT_DESC = ORDER_BY + ORDER_BY_MERCHANT_CASE_SQL + DESC;
    /**
     * Custom field sorts exist for fields 1 to 6; getSortOrder has no label that selects
     * custom_field7_value.
     */
    private static final String ORDER_BY_FIELD1_ASC = ORDER_BY + "custom_field1_value" + ASC;
    private static final String ORDER_BY_FIELD1_DESC = ORDER_BY + "custom_field1_value" + DESC;
    private static final String ORDER_BY_FIELD2_ASC = ORDER_BY + "custom_field2_value" + ASC;
    private static final String ORDER_BY_FIELD2_DESC = ORDER_BY + "custom_field2_value" + DESC;
    private static final String ORDER_BY_FIELD3_ASC = ORDER_BY + "custom_field3_value" + ASC;
    private static final String ORDER_BY_FIELD3_DESC = ORDER_BY + "custom_field3_value" + DESC;
    private static final String ORDER_BY_FIELD4_ASC = ORDER_BY + "custom_field4_value" + ASC;
    private static final String ORDER_BY_FIELD4_DESC = ORDER_BY + "custom_field4_value" + DESC;
    private static final String ORDER_BY_FIELD5_ASC = ORDER_BY + "custom_field5_value" + ASC;
    private static final String ORDER_BY_FIELD5_DESC = ORDER_BY + "custom_field5_value" + DESC;
    private static final String ORDER_BY_FIELD6_ASC = ORDER_BY + "custom_field6_value" + ASC;
    private static final String ORDER_BY_FIELD6_DESC = ORDER_BY + "custom_field6_value" + DESC;
    private static final String ORDER_BY_DESCRIPTION_ASC = ORDER_BY + "description" + ASC;
    private static final String ORDER_BY_DESCRIPTION_DESC = ORDER_BY + "description" + DESC;
    // 'getSortOrder' related constants - END

    private static final Object LOCK = new Object();

    /**
     * Returns the same static monitor that every query and update in this class synchronizes on,
     * so a caller can hold it across several calls to keep other threads from running database
     * work in between. Java monitors are reentrant, so DBHelper methods called while holding it do
     * not block on it.
     */
    public static Object getLock() {
        return LOCK;
    }

    /**
     * Created once in the constructor. It decides whether the file is created, upgraded or
     * downgraded the first time a database is requested from it.
     */
    private final DBOpenHelper dbOpenHelper;
    /**
     * Null until establishDb runs and again after cleanup. The other instance methods use it
     * without a null check, so calling them outside that window throws a NullPointerException.
     */
    private SQLiteDatabase db;
    /**
     * Supplies the login, the list filters and the sort label on each list or count query, so a
     * change in Settings takes effect on the next query without reopening the database.
     */
    private Settings settings;

    /**
     * Reports the schema version the open helper targets, 25 here, without opening the database.
     */
    public static int currentDataBaseVersion() {
        return DBOpenHelper.DATABASE_VERSION;
    }

    /**
     * Builds the open helper but opens no connection; the file is created or migrated only on the
     * first establishDb call.
     */
    public DBHelper(Context context) {
        log("constructor: entered, going to create dbOpenHelper instance");

        this.settings = Settings.getInstance(context);
        this.dbOpenHelper = new DBOpenHelper(context, settings);

        log("constructor: dbOpenHelper instance has been created OK, constructor passed");
    }

    /**
     * Opens the handle once and caches it in db; later calls change nothing, so needWritableDB
     * only matters on the first call after construction or after cleanup, and a handle opened for
     * reading stays that way until cleanup. The first open runs onCreate or onUpgrade while LOCK
     * is held. An SQLiteException from opening is logged and replaced by EstablishDBException,
     * which carries no cause.
     */
    public void establishDb(boolean needWritableDB) throws EstablishDBException {
        log("establishDb: entered, needWritableDB = " + needWritableDB);
        if (db == null) {
            log("establishDb: going to get writable DB..");
            try {
                log("establishDb: needWritableDB " + needWritableDB);
                synchronized (LOCK) {
                    db = needWritableDB ? dbOpenHelper.getWritableDatabase() :
                            dbOpenHelper.getReadableDatabase();
                }
                log("establishDb: got the DB");
            } catch (SQLiteException e) {
                log("establishDb: failed to get DB", e);
                throw new EstablishDBException();
            }
        }
        else {
            log("establishDb: no need to reistablish DB, since it is already created");
        }
    }

    /**
     * Closes the handle under LOCK and sets db to null, so a later establishDb opens a fresh one.
     * A second call finds db null and only logs, so repeated calls do no harm.
     */
    public void cleanup() {
        log("cleanup: entered");
        if (db != null) {
            log("cleanup: going to close DB");
            synchronized (LOCK) {
                db.close();
            }
            log("cleanup: DB is closed");
            db = null;
        }
        else {
            log("cleanup: DB has been already closed, so no need to reclose it");
        }
    }

    /**
     * Stamps created and modified with the same time, from forcedTimestamp when one is given and
     * from the clock otherwise, then inserts all columns from getContentValues. _id is not among
     * them, so SQLite assigns it. The new row id is written back into the expense and returned;
     * SQLiteDatabase.insert returns -1 when the insert fails, and that value is then stored as the
     * id.
     */
    public long insertExpense(Expense expense, Date forcedTimestamp) {
        long timestamp = System.currentTimeMillis();
        if (forcedTimestamp != null) {
            timestamp = forcedTimestamp.getTime();
        }

        expense.setUpdatedAt(timestamp);
        expense.setCreatedAt(timestamp);

        log("insertExpense: entered for " + expense);
        ContentValues values = getContentValues(expense);
        long resulId;
        synchronized (LOCK) {
            resulId = db.insert(EXPENSES_TABLE_NAME, null, values);
        }
        expense.setId(resulId);

        log("insertExpense: passed, id of the new expense = " + resulId);
        return resulId;
    }

    /**
     * Overwrites every stored column of the row whose _id equals expense.getId(), created
     * included, after setting modified from forcedUpdatedAt or from the clock. Up to ten attempts
     * are made. Each failure is logged, and the thread then sleeps 100 ms while still holding
     * LOCK, so other database users wait too. After the tenth failure the last exception is
     * rethrown inside a RuntimeException. Returns the number of rows changed, 0 when no row has
     * that id.
     */
    public int updateExpense(Expense expense, Date forcedUpdatedAt) {
        if (forcedUpdatedAt != null) {
            expense.setUpdatedAt(forcedUpdatedAt.getTime());
        }
        else {
            expense.setUpdatedAt(System.currentTimeMillis());
        }
        log("updateExpense: entered for " + expense);
        ContentValues values = getContentValues(expense);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            int triesCount = 0;
            // The loop ends only through break on success or the throw on attempt 10. With nine
            // sleeps between attempts, the added delay is at most about 900 ms plus the time of
            // the attempts.
            while (true) {
                triesCount++;
                try {
                    // Because amount_in_cents is among the written columns, the BEFORE UPDATE
                    // trigger fires on every call. An amount above 999999999900 or below
                    // -99999999900 fails here with 'Amount is out of supported range', fails the
                    // same way on each retry and ends in the RuntimeException.
                    numberOfRowsAffected = db.update(EXPENSES_TABLE_NAME, values, "_id=" + expense.getId(), null);
                    break;
                } catch (Exception e) {
                    log("updateExpense: failed for item with ID " + expense.getId() + " on try #" + triesCount, e);
                    if (triesCount == 10) {
                        log("updateExpense: reached max attepts number (10), so failing..");
                        throw new RuntimeException(e);
                    }
                    else {
                        log("updateExpense: going to sleep for 100 ms and retry..");
                        SystemClock.sleep(100);
                    }
                }
            }
        }
        log("updateExpense: passed, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Sets modified to updatedAt on every row, since the where clause is null, with the same
     * ten-attempt, 100 ms retry under LOCK as updateExpense. On success the returned count equals
     * the number of rows in the table.
     */
    public int resetUpdatedAt(long updatedAt) {
        logInfo("resetUpdatedAt: entered");
        ContentValues values = new ContentValues();
        values.put("modified", updatedAt);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            int triesCount = 0;
            while (true) {
                triesCount++;
                try {
                    numberOfRowsAffected = db.update(EXPENSES_TABLE_NAME, values, null, null);
                    break;
                } catch (Exception e) {
                    log("resetUpdatedAt: failed on try #" + triesCount, e);
                    if (triesCount == 10) {
                        log("resetUpdatedAt: reached max attepts number (10), so failing..");
                        throw new RuntimeException(e);
                    }
                    else {
                        log("resetUpdatedAt: going to sleep for 100 ms and retry..");
                        SystemClock.sleep(100);
                    }
                }
            }
        }
        log("resetUpdatedAt: passed OK, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Changes only business_workflow_state, leaving modified as it was, on every row whose
     * expense_id_on_server equals serverId; several rows sharing one server id are all changed.
     * Returns the count, 0 when none match. There is no retry here, so a failure goes straight to
     * the caller.
     */
    public int updateBusinessWorkflowState(String serverId, int state) {
        logInfo("updateExpense: updateBusinessWorkflow, rrID = " + serverId  + ", state = " + state);
        ContentValues values = new ContentValues();
        values.put("business_workflow_state", state);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.update(
                    EXPENSES_TABLE_NAME,
                    values,
                    WHERE_EXPENSE_ID_ON_SERVER_CLAUSE,
                    new String[] { serverId });
        }
        log("updateExpense: updateBusinessWorkflow, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Moves all rows from one filer name to another. SQL equality never matches NULL, so rows with
     * a NULL filer are not touched, and rows holding '' change only when oldFiledBy is the empty
     * string. Returns the number of rows changed.
     */
    public int updateFiledBy(String oldFiledBy, String newFiledBy) {
        logInfo("updateFiledBy: oldFiledBy = " + oldFiledBy + ", newFiledBy = " + newFiledBy);
        ContentValues values = new ContentValues();
        values.put("filed_by", newFiledBy);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.update(
                    EXPENSES_TABLE_NAME,
                    values,
                    "filed_by = ?",
                    new String[] { oldFiledBy });
        }
        log("updateFiledBy: numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Sets one workflow state on all rows whose _id is in ids with a single UPDATE, and also
     * stamps modified with the current time when updateUpdatedAt is true. The ids are longs, so
     * they are joined straight into the SQL: ids [3, 7, 9] give the clause _id IN (3,7,9). A
     * duplicate id updates its row once and is counted once.
     */
    public int batchUpdateBusinessWorkflowState(List<Long> ids, int state, boolean updateUpdatedAt) {
        int idsNumber = ids.size();
        logInfo("batchUpdateBusinessWorkflowState: entered, number of ids = " +
                idsNumber + ", state = " +
                Expense.getBusinessWorkflowStateForToString(state) + ", updateUpdatedAt = " + updateUpdatedAt);
        int numberOfRowsAffected;
        // Returning early keeps an empty IN () list out of the SQL and makes no database call at
        // all.
        if (idsNumber == 0) {
            log("batchUpdateBusinessWorkflowState: got zero number of ids, so just do nothing, returning 0 as numberOfRowsAffected..");
            numberOfRowsAffected = 0;
        }
        else {
            String whereClause = "_id IN (" + TextUtils.join(",", ids) + ")";
            log("batchUpdateBusinessWorkflowState: whereClause = '" + whereClause + "'");
            ContentValues values = new ContentValues();
            values.put("business_workflow_state", state);
            if (updateUpdatedAt) {
                values.put("modified", System.currentTimeMillis());
            }
            synchronized (LOCK) {
                numberOfRowsAffected = db.update(
                        EXPENSES_TABLE_NAME,
                        values,
                        whereClause,
                        null);
            }
            log("batchUpdateBusinessWorkflowState: passed, numberOfRowsAffected = " + numberOfRowsAffected);
        }
        return numberOfRowsAffected;
    }

    /**
     * Clears is_unreviewed_cc_transaction for one row by _id and leaves modified and every other
     * column unchanged. _id is the primary key, so the result is 1 when the row exists and 0
     * otherwise.
     */
    public int markCCTReviewed(long id) {
        logInfo("updateExpense: markCCTReviewed, DB id = " + id);
        ContentValues values = new ContentValues();
        values.put("is_unreviewed_cc_transaction", 0);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.update(EXPENSES_TABLE_NAME, values, "_id=" + id, null);
        }
        log("updateExpense: markCCTReviewed, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Same pattern as markCCTReviewed but clears read_but_not_confirmed; modified is not stamped,
     * so the row's modified time stays as it was.
     */
    public int markReadAndConfirmed(long id) {
        logInfo("updateExpense: markReadAndConfirmed, DB id = " + id);
        ContentValues values = new ContentValues();
        values.put("read_but_not_confirmed", 0);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.update(EXPENSES_TABLE_NAME, values, "_id=" + id, null);
        }
        log("updateExpense: markReadAndConfirmed, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Removes the row with this _id; the result is 1 or 0 because _id is the primary key. Child
     * rows whose parent_id or parent_id_on_server points at it stay in the table.
     */
    public int deleteExpense(long id) {
        log("deleteExpense: entered for id " + id);
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.delete(EXPENSES_TABLE_NAME, "_id=" + id, null);
        }
        log("deleteExpense: passed, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Deletes rows whose date text is below the cut-off produced by
     * DateStorageHelper.datetimeToLocalStr from expenseAgeLimit. The test compares TEXT, so it
     * orders by characters; 'YYYY-MM-DD' values, like those written by the version 20 migration,
     * compare in calendar order. The comparison is strictly less than, so a row whose date equals
     * the cut-off text is kept. Returns the number of rows removed.
     */
    public int deleteStaleItems(long expenseAgeLimit) {
        logInfo(">>>>>>> deleteStaleItems: entered for expenseAgeLimit " + expenseAgeLimit);
        String limitingDateInStorageFormat = DateStorageHelper.datetimeToLocalStr(expenseAgeLimit);
        log("deleteStaleItems: limitingDateInStorageFormat = " + limitingDateInStorageFormat);
        String[] whereArgs = new String[] { limitingDateInStorageFormat };
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.delete(EXPENSES_TABLE_NAME, "date < ?", whereArgs);
        }
        log("deleteStaleItems: passed, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Collects one File per row that has a non-empty image_path. It reads paths only: it does not
     * check that the files exist and does not remove duplicates, so two rows sharing a path give
     * two entries. caller is used only for the log line but must be non-null, since getClass is
     * called on it. The cursor is closed in finally even when reading throws.
     */
    public List<File> getImages(Object caller) {

        logInfo(">>>>>>> getImages() called by " + caller.getClass().getSimpleName());
        List<File> files = new ArrayList<File>();
        Cursor c = null;

        try {
            synchronized (LOCK) {
                c = db.query(false, EXPENSES_TABLE_NAME, new String[] { "image_path" },
                        "image_path IS NOT NULL AND image_path != ''", null, null, null, null, null);
            }

            // moveToFirst returns false for an empty result, which leaves the list empty.
            // getColumnIndex would return -1 for a column absent from the result, and then no
            // paths would be read.
            if (c.moveToFirst()) {
                int imgColumnIndex = c.getColumnIndex("image_path");

                if (imgColumnIndex != -1) {
                    do {
                        files.add(new File(c.getString(imgColumnIndex)));
                    } while (c.moveToNext());
                }
            }

        } finally {
            safelyCloseCursor(c);
        }

        return files;
    }

    /**
     * Passes the WHERE text '1', true for every row, instead of null; by the SQLiteDatabase.delete
     * contract this makes the call return the number of rows removed. The AUTOINCREMENT counter is
     * kept, so later inserts receive ids above the highest one used before.
     */
    public int deleteAllItems() {
        log("deleteAllExpense: deleting all expenses");
        int numberOfRowsAffected;
        synchronized (LOCK) {
            numberOfRowsAffected = db.delete(EXPENSES_TABLE_NAME, ONE, null);
        }
        log("deleteAllExpense: passed, numberOfRowsAffected = " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    /**
     * Loads one row by _id with the full EXPENSES_TABLE_COLS projection and LIMIT 1, then converts
     * it with buildExpenseFromCursor. An empty result raises RecordNotFoundException, which passes
     * straight out because only SQLException is caught. An SQLException from the query or from
     * reading the row is logged and replaced by GetExpenseSQLException. The cursor is closed in
     * finally on every path.
     */
    public Expense getExpense(long id) throws RecordNotFoundException, GetExpenseSQLException {
        log("getExpense: entered for id " + id);

        Cursor c = null;
        Expense expense;
        try {
            synchronized (LOCK) {
                c = db.query(false, EXPENSES_TABLE_NAME, EXPENSES_TABLE_COLS,
                        "_id=" + id, null, null, null, null, ONE);
            }
            if (c.getCount() <= 0) {
                throw new RecordNotFoundException();
            }
            // A new cursor sits before its first row, so moveToFirst is needed before reading; the
            // count check above guarantees there is a row to move to.
            c.moveToFirst();
            expense = buildExpenseFromCursor(c);
            log("getExpense: expense creation passed OK");
        } catch (SQLException e) {
            log("failed to execute getExpense() for id = " + id, e);
            throw new GetExpenseSQLException();
        } finally {
            safelyCloseCursor(c);
        }

        log("getExpense: passed Ok, expense = " + expense);
        return expense;
    }

    /**
     * Counts rows with this expense_id_on_server and answers true for a count of one or more.
     * caller is used only for the log line.
     */
    public boolean isItemByServerIdPresent(Object caller, String serverId) {
        logInfo(">>>>>>> isItemByServerIdPresent() called by " + caller.getClass().getSimpleName() + ", serverId: " + serverId);
        Cursor c = null;
        try {
            synchronized (LOCK) {
                c = db.rawQuery(
                        SELECT_COUNT_SQL + " WHERE " +
                                WHERE_EXPENSE_ID_ON_SERVER_CLAUSE,
                        new String[]{ serverId }
                );
            }
            c.moveToFirst();
            return c.getInt(0) <= 0 ? false : true;
        } finally {
            safelyCloseCursor(c);
        }
    }

    /**
     * Works like getExpense but matches on expense_id_on_server. With LIMIT 1 and no ORDER BY,
     * when several rows share the server id, which one comes back is up to SQLite.
     */
    public Expense getExpenseByServerId(String serverId) throws RecordNotFoundException, GetExpenseSQLException {

        log("getExpenseByServerId: entered for serverId " + serverId);

        Cursor c = null;
        Expense expense;
        try {
            synchronized (LOCK) {
                c = db.query(false, EXPENSES_TABLE_NAME, EXPENSES_TABLE_COLS,
                        WHERE_EXPENSE_ID_ON_SERVER_CLAUSE, new String[]{ serverId }, null, null, null, ONE);
            }
            if (c.getCount() <= 0) {
                throw new RecordNotFoundException();
            }
            c.moveToFirst();
            expense = buildExpenseFromCursor(c);
            log("getExpenseByServerId: expense creation passed OK");
        } catch (SQLException e) {
            log("failed to execute getExpenseByServerId() for serverId = " + serverId, e);
            throw new GetExpenseSQLException();
        } finally {
            safelyCloseCursor(c);
        }

        log("getExpenseByServerId: passed Ok, expense = " + expense);
        return expense;
    }

    /**
     * Reads the current row by fixed positions, so the cursor must come from a query using
     * EXPENSES_TABLE_COLS, or SELECT * on a table whose columns are in that order, and must
     * already sit on a row; it neither moves nor closes the cursor. A null cursor gives a null
     * Expense instead of an exception. Being static, it needs no DBHelper instance, so rows from
     * the returned list cursors can be converted anywhere.
     */
    public static Expense buildExpenseFromCursor(Cursor c) {
        log("buildExpenseFromCursor: entered");

        Expense expense = null;

        if (c == null) {
            log("buildExpenseFromCursor: cursor is null. returning null expense");
        } else {
            expense = new Expense();

            // Each index equals the column's position in EXPENSES_TABLE_COLS, starting from _id at
            // 0; for example 17 to 20 are the currency columns and 21 is expense_type.
            expense.setId(c.getLong(0));

            expense.setExpenseType(c.getInt(21));

            expense.setAmountInCents(c.getLong(1));
            expense.setRemoteCurrencyAmountInCents(c.getLong(17));
            expense.setHomeCurrency(c.getString(18));
            expense.setRemoteCurrency(c.getString(19));
            expense.setExchangeRate(c.getDouble(20));

            expense.setMerchant(c.getString(2));
            expense.setDescription(c.getString(4));
            expense.setDate(c.getString(3));

            expense.setCreatedAt(c.getLong(5));

            expense.setUpdatedAt(c.getLong(6));

            expense.setImagePath(c.getString(7));
            // Flags are stored as integers and turned back by intToBoolean, so only a stored 1
            // reads as true; a stored 2 or -1 reads as false.
            expense.setImageUploadedToServer(intToBoolean(c.getInt(8)));

            expense.setExpenseIdOnServer(c.getString(9));
            expense.setSyncedWithServer(intToBoolean(c.getInt(10)));
            expense.setSyncedWithServerAt(c.getLong(11));

            expense.setReceiptReaderStatus(c.getInt(12));

            expense.setCustomField1Value(c.getString(13));
            expense.setCustomField2Value(c.getString(14));
            expense.setCustomField3Value(c.getString(15));
            expense.setCustomField4Value(c.getString(16));
            // Custom fields 5 to 7 sit at 49 to 51 because their columns were appended last, after
            // ms_since_day_start at 48.
            expense.setCustomField5Value(c.getString(49));
            expense.setCustomField6Value(c.getString(50));
            expense.setCustomField7Value(c.getString(51));

            /* mileage-related fields */
            expense.setDescriptionSetManually(intToBoolean(c.getInt(22)));
            expense.setTravelInfo(c.getString(23));
            expense.setMileageRate(c.getDouble(24));
            expense.setDistance(c.getDouble(25));
            expense.setDistanceMeasure(c.getInt(26));
            expense.setFromAddress(c.getString(27));
            expense.setToAddress(c.getString(28));
            expense.setStartOdometer(c.getDouble(43));
            expense.setEndOdometer(c.getDouble(44));

            /* fields for time-tracking */
            expense.setStartedAt(c.getLong(29));
            expense.setFinishedAt(c.getLong(30));
            expense.setTimeRate(c.getDouble(31));
            expense.setTimeTotal(c.getDouble(32));
            expense.setTimeMeasure(c.getInt(33));

            expense.setBusinessWorkflowState(c.getInt(34));
            expense.setReadButNotConfirmed(
                    intToBoolean(c.getInt(35)));
            // Index 37 is is_cc_transaction and 36 is is_unreviewed_cc_transaction; the table
            // lists the unreviewed flag first, so these two calls read them in reverse order.
            expense.setCreditCardTransaction(
                    intToBoolean(c.getInt(37)));
            expense.setUnreviewedCreditCardTransaction(
                    intToBoolean(c.getInt(36)));

            expense.setTax1Percent(c.getDouble(38));
            expense.setTax2Percent(c.getDouble(39));
            expense.setTax1Amount(c.getDouble(40));
            expense.setTax2Amount(c.getDouble(41));
            expense.setShouldEnableTaxFeatureManually(
                    intToBoolean(c.getInt(42)));

            expense.setParentId(c.getLong(45));
            expense.setParentIdOnServer(c.getString(46));
            expense.setFiledby(c.getString(47));

            // Read with getInt, which is enough because a day has 86,400,000 ms, well inside the
            // int range.
            expense.setMillisSinceDayStart(c.getInt(48));

            log("buildExpenseFromCursor: completed. return built expense (id: " + expense.getId() + ")");
        }

        return expense;
    }

    /**
     * Accepts null and already-closed cursors, so a finally block can call it even when the query
     * threw before the cursor variable was assigned.
     */
    public static void safelyCloseCursor(Cursor c) {
        if ((c != null) && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Returns every row, child and deleted rows included, as SELECT * ordered by the current sort
     * label in Settings. The cursor stays open and belongs to the caller, who must close it; only
     * the query call runs under LOCK, not the caller's later row reads.
     */
    public Cursor getAllExpenses(Object caller) {
        logInfo(">>>>>>> getAllExpenses() called by " + caller.getClass().getSimpleName());

        synchronized (LOCK) {
            return db.rawQuery(
                    GET_ALL_EXPENSES_SQL +
                            getSortOrder(),
                    null);
        }
    }

    /**
     * Returns all rows in one workflow state, child rows included and in no set order, with the
     * EXPENSES_TABLE_COLS projection that buildExpenseFromCursor expects. The state is bound as
     * text, and the column's INTEGER affinity turns it back into a number for the comparison, so
     * '2' matches a stored 2.
     */
    public Cursor getAllExpensesByWorkflowState(Object caller, int state) {
        logInfo(">>>>>>> getAllExpensesByWorkflowState() called by " + caller.getClass().getSimpleName() + ", state = " +
                Expense.getBusinessWorkflowStateForToString(state));

        synchronized (LOCK) {
            return db.query(
                    false,
                    EXPENSES_TABLE_NAME,
                    EXPENSES_TABLE_COLS,
                    "business_workflow_state = ?",
                    new String[] { String.valueOf(state) },
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Returns all rows whose state is not 1, the deleted code, child rows included and unsorted.
     * Rows whose business_workflow_state is NULL are not returned either, because NULL != 1 is not
     * true in SQL.
     */
    public Cursor getAllNonDeletedExpenses(Object caller) {
        logInfo(">>>>>>> getAllNonDeletedExpenses() called by " + caller.getClass().getSimpleName());

        synchronized (LOCK) {
            return db.query(
                    false,
                    EXPENSES_TABLE_NAME,
                    EXPENSES_TABLE_COLS,
                    "business_workflow_state != ?",
                    new String[] { String.valueOf(1) },
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Returns non-deleted rows that match either parent key. Example: parentId 12 and
     * parentIdOnServer null bind 'TEMP' and '12', returning rows with parent_id 12 or with
     * parent_id_on_server 'TEMP'; the text '12' matches an integer 12 through the column's INTEGER
     * affinity. With a null server id, every row carrying 'TEMP' matches, whichever parent it
     * belongs to.
     */
    public Cursor getAllExpensesByParentIdOrParentIdOnServer(Object caller, long parentId, String parentIdOnServer) {
        logInfo(">>>>>>> getAllExpensesByParentIdOrParentIdOnServer() called by " + caller.getClass().getSimpleName() + ", " +
                "ParentId = " + parentId + ", " +
                "ParentIdOnServer = " + parentIdOnServer);

        // ID on server could be null, so look for the TEMP ID in this case

        String parentIdOnServerStr = parentIdOnServer == null ? "TEMP" : parentIdOnServer;

        synchronized (LOCK) {
            return db.query(
                    false,
                    EXPENSES_TABLE_NAME,
                    EXPENSES_TABLE_COLS,
                    "business_workflow_state != ? AND (parent_id_on_server = ? OR parent_id = ?)",
                    new String[] { String.valueOf(1),
                                    parentIdOnServerStr,
                                    String.valueOf(parentId) },
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Stricter form of the method above: a row must match both parent keys. With parentIdOnServer
     * null, only rows whose parent_id_on_server is the text 'TEMP' and whose parent_id equals
     * parentId come back. Rows in state 1 and rows with a NULL state are excluded.
     */
    public Cursor getAllExpensesByParentIdAndParentIdOnServer(Object caller, long parentId, String parentIdOnServer) {
        logInfo(">>>>>>> getAllExpensesByParentIdOrParentIdOnServer() called by " + caller.getClass().getSimpleName() + ", " +
                "ParentId = " + parentId + ", " +
                "ParentIdOnServer = " + parentIdOnServer);

        // ID on server could be null, so look for the TEMP ID in this case

        String parentIdOnServerStr = parentIdOnServer == null ? "TEMP" : parentIdOnServer;

        synchronized (LOCK) {
            return db.query(
                    false,
                    EXPENSES_TABLE_NAME,
                    EXPENSES_TABLE_COLS,
                    "business_workflow_state != ? AND parent_id_on_server = ? AND parent_id = ?",
                    new String[] { String.valueOf(1),
                            parentIdOnServerStr,
                            String.valueOf(parentId) },
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * Counts top-level rows across every workflow state and every filer and ignores the list
     * filters in Settings, whereas getFilteredExpenseCount applies them.
     */
    public int getExpenseCount(Object caller) {
        logInfo(">>>>>>> getExpenseCount() called by " + caller.getClass().getSimpleName());
        Cursor c = null;
        try {
            synchronized (LOCK) {
                c = db.rawQuery(
                        SELECT_COUNT_SQL + " WHERE " +
                                WHERE_NOT_CHILD_EXPENSE_CLAUSE,
                        null);
            }
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            safelyCloseCursor(c);
        }
    }

    /**
     * Counts every row with no condition, child and deleted rows included, so its result is never
     * below getExpenseCount's for the same table contents.
     */
    public int getRealExpenseCount(Object caller) {
        logInfo(">>>>>>> getExpenseCount() called by " + caller.getClass().getSimpleName());
        Cursor c = null;
        try {
            synchronized (LOCK) {
                c = db.rawQuery(SELECT_COUNT_SQL, null);
            }
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            safelyCloseCursor(c);
        }
    }

    /**
     * Counts top-level rows filed by userName that are in state 6, the submitted code.
     * String.valueOf turns a null userName into the text 'null', which matches only a filer stored
     * under that exact text.
     */
    public int getPendingApprovalExpenseCount(Object caller, String userName) {
        logInfo(">>>>>>> getPendingApprovalExpenseCount() called by " + caller.getClass().getSimpleName());
        String sql = SELECT_COUNT_SQL +
                " WHERE " +
                WHERE_NOT_CHILD_EXPENSE_CLAUSE +
                " AND filed_by = ?" +
                " AND business_workflow_state = 6";
        Cursor c = null;
        try {
            synchronized (LOCK) {
                c = db.rawQuery(sql, new String[] { String.valueOf(userName) });
            }
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            safelyCloseCursor(c);
        }
    }

    /**
     * Rewrites amounts into a new home currency for normal and mileage rows inside one
     * transaction: either both UPDATEs take effect, or, when either throws, endTransaction rolls
     * both back and the exception reaches the caller. Every converted row gets the same modified
     * time. Both statements skip rows already in newCurrency, so a repeated call with the same
     * currency does not divide again. Time-tracking and income rows are not touched.
     */
    public void convertAmountToNewHomeCurrency(String newCurrency, double conversionRate) {

        logInfo(">>>>>>> convertAmountToNewHomeCurrency() called!");

        // Bound by position to ?1, ?2 and ?3 in both statements: ?1 the rate divisor, ?2 the
        // modified timestamp and ?3 the new currency code. A numbered placeholder may appear
        // several times in a statement and takes the same value each time.
        Object[] bindArgs = new Object[]{ conversionRate, System.currentTimeMillis(), newCurrency };

        synchronized (LOCK) {
            db.beginTransaction();

            try {
                // For normal rows the amount becomes ROUND(amount / rate), and a nonzero amount
                // that would round to 0 becomes 1 cent. Example: 1001 at rate 2 gives 501, since
                // SQLite's ROUND takes 500.5 away from zero; 1 at rate 3 gives 1 instead of 0.
                // With a remote currency and a nonzero exchange_rate, the rate becomes remote
                // amount over new amount: remote 2000 and amount 1000 at rate 2 give amount 500
                // and exchange_rate 4.0. A zero amount keeps its exchange_rate.
                db.execSQL(CONVERT_AMOUNT_TO_NEW_HOME_CURRENCY_FOR_NORMAL_EXPENSES_SQL, bindArgs);
                // Runs second with the same arguments. The amount trigger applies to both
                // statements, so a converted amount outside its range aborts the statement and the
                // whole transaction is rolled back.
                db.execSQL(CONVERT_AMOUNT_TO_NEW_HOME_CURRENCY_FOR_MILEAGES_SQL, bindArgs);

                // Without this call, endTransaction would roll back both updates even when both
                // succeeded.
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds SELECT * FROM expenses with the selection and arguments from
     * getListCursorQueryParams, then appends the ORDER BY from getSortOrder after the built
     * statement. The argument array lines up, in order, with the ? placeholders in the selection.
     * The returned cursor is open and owned by the caller, and because SELECT * keeps the table's
     * column order its rows can go to buildExpenseFromCursor.
     */
    public Cursor getListCursor(Object caller) {

        logInfo(">>>>>>> getLitsCursor() called called by "  + caller.getClass().getSimpleName());

        ListCursorQueryParams queryParams = getListCursorQueryParams();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(EXPENSES_TABLE_NAME);
        // A null column list makes the builder select *; the remaining arguments are null, so no
        // GROUP BY, HAVING, ORDER BY or LIMIT is put into the built text.
        String sql = queryBuilder.buildQuery(
                null,
                queryParams.selection,
                null,
                null,
                null,
                null,
                null) + getSortOrder();

        log("getListCursor: sql = " + StringHelper.getForToString(sql));

        synchronized (LOCK) {
            return db.rawQuery(sql, queryParams.selectionArgs);
        }
    }

    /**
     * Counts the rows getListCursor would return, using the same selection and arguments. The
     * parentheses keep any OR inside the selection from combining with text outside it, and an
     * empty selection leaves out WHERE so every row is counted.
     */
    public int getFilteredExpenseCount(Object caller) {
        logInfo(">>>>>>> getFilteredExpenseCount() called by " + caller.getClass().getSimpleName());

        Cursor c = null;
        try {
            ListCursorQueryParams queryParams = getListCursorQueryParams();

            String selection = queryParams.selection;
            String[] selectionArgs = queryParams.selectionArgs;

            String sql = SELECT_COUNT_SQL;
            if (!TextUtils.isEmpty(selection)) {
                sql += " WHERE (" + selection + ')';
            }

            synchronized (LOCK) {
                c = db.rawQuery(sql, selectionArgs);
            }
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            safelyCloseCursor(c);
        }
    }

    /**
     * Assembles the list filter from Settings in a fixed order: filer, top-level only, date range,
     * type or custom field, then workflow states. Each condition goes to WhereClauseBuilder at the
     * same moment its arguments go into queryArgs, which keeps arguments in the order of the ?
     * placeholders; a new condition must add both together, or every later argument shifts by one.
     * A choice that cannot be resolved is logged and left out instead of failing the query.
     */
    private ListCursorQueryParams getListCursorQueryParams() {

        WhereClauseBuilder whereBuilder = new WhereClauseBuilder();
        ArrayList<String> queryArgs = new ArrayList<String>();

        String timeRangeFilterType = settings.getTimeRangeFilterType();
        String secondaryFilterType = settings.getSecondaryFilterType();
        String expenseListUser = settings.getExpenseListUser();

        // Filer choice: the user's own login shows their rows plus rows with no filer, NULL or '';
        // 'Employees' shows rows filed by anyone else; 'All' adds no condition; any other value is
        // taken as one filer name. The own-login test runs first, so it applies even when the
        // login text is 'Employees' or 'All'.
        if (expenseListUser.equals(settings.getLogin())) {
            whereBuilder.append("filed_by = ? OR filed_by IS NULL OR filed_by = ''");
            queryArgs.add(expenseListUser);
        }
        else if ("Employees".equals(expenseListUser)) {
            whereBuilder.append("filed_by IS NOT NULL AND filed_by != '' AND filed_by != ?");
            queryArgs.add(settings.getLogin());
        }
        else if (!"All".equals(expenseListUser)) {
            whereBuilder.append("filed_by = ?");
            queryArgs.add(expenseListUser);
        }

        // Appended on every call, so every list query and filtered count carries the top-level
        // test.
        whereBuilder.append(WHERE_NOT_CHILD_EXPENSE_CLAUSE);

        if (FilterUtils.isTimeRangeFilterEnabled(timeRangeFilterType)) {
            if (FilterUtils.isCustomDateFilterTypeSelected(timeRangeFilterType)) {
                whereBuilder.append(WHERE_DATE_BETWEEN_CLAUSE);

                // Custom bounds come from Settings through
                // DateStorageHelper.utcDatetimeToLocalStr, while preset ranges below arrive
                // already formatted from FilterUtils.getDateRangedValues.
                queryArgs.add(DateStorageHelper.utcDatetimeToLocalStr(settings.getCustomDateFrom()));
                queryArgs.add(DateStorageHelper.utcDatetimeToLocalStr(settings.getCustomDateTo()));
            } else if (FilterUtils.isDateRangedFilterTypeSelected(timeRangeFilterType)) {

                // dateParams[0] is the lower bound and dateParams[1] the upper, matching the two
                // placeholders of WHERE_DATE_BETWEEN_CLAUSE in that order.
                String[] dateParams = FilterUtils.getDateRangedValues(timeRangeFilterType);

                whereBuilder.append(WHERE_DATE_BETWEEN_CLAUSE);

                queryArgs.add(dateParams[0]);
                queryArgs.add(dateParams[1]);
            } else {
                logInfo("getListCursorQueryParams: failed to find out the filter type for Time Range filtering");
            }
        }

        // Only one secondary condition applies: the four type choices are tested first, and any
        // other choice is handled as a custom field filter, which needs both a column name and a
        // value.
        if (FilterUtils.isSecondaryFilterEnabled(secondaryFilterType)) {
            if (FilterUtils.isMileageExpenseFilterTypeSelected(secondaryFilterType)) {
                whereBuilder.append(EXPENSE_TYPE_EQUALS_MILEAGE);
            } else if (FilterUtils.isTimeTrackingExpenseFilterTypeSelected(secondaryFilterType)) {
                whereBuilder.append(EXPENSE_TYPE_EQUALS_TIME_TRACKING);
            } else if (FilterUtils.isIncomeFilterTypeSelected(secondaryFilterType)) {
                whereBuilder.append(EXPENSE_TYPE_EQUALS_INCOME);
            } else if (FilterUtils.isRegularExpenseFilterTypeSelected(secondaryFilterType)) {
                whereBuilder.append(EXPENSE_TYPE_EQUALS_NORMAL);
            } else {
                // The custom field branch needs two lookups: the column name from the filter
                // index, and that field's filter value from Settings. The value is bound as an
                // argument, while the column name is concatenated into the SQL.
                int filterTypeIndex = FilterUtils.getSecondaryFilterTypeIndex(settings);

                String cfName = FilterUtils.getCustomFieldName(filterTypeIndex);

                if (cfName != null) {
                    String cfValue = null;

                    if (FilterUtils.isCustomField1FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField1FilterType();
                    } else if (FilterUtils.isCustomField2FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField2FilterType();
                    } else if (FilterUtils.isCustomField3FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField3FilterType();
                    } else if (FilterUtils.isCustomField4FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField4FilterType();
                    } else if (FilterUtils.isCustomField5FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField5FilterType();
                    } else if (FilterUtils.isCustomField6FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField6FilterType();
                    } else if (FilterUtils.isCustomField7FilterTypeSelected(filterTypeIndex)) {
                        cfValue = settings.getCustomField7FilterType();
                    }

                    // A null value adds no condition at all, while an empty string still adds the
                    // test and matches rows whose field holds ''.
                    if (cfValue != null) {
                        whereBuilder.append(cfName + BASE_WHERE_EQUALS_CLAUSE);

                        queryArgs.add(cfValue);
                    }
                    else {
                        logInfo("getListCursorQueryParams: failed to find out the cfValue for CustomField filtering");
                    }
                }
                else {
                    logInfo("getListCursorQueryParams: failed to find out the cfName for CustomField filtering");
                }
            }
        }

        // Enabled states are joined with OR into one clause, so a row passes when its state is any
        // enabled one. Example: new and approved enabled give 'business_workflow_state = 0 OR
        // business_workflow_state = 2'. When isAnyEnabled is false no state condition is added, so
        // rows in every state, deleted ones included, are listed.
        BusinessWorkflowStatesStruct bwStates = settings.getBusinessWorkflowStates();
        if (bwStates.isAnyEnabled()) {
            StringBuilder bwStatesWhereClause = new StringBuilder(32);

            if (bwStates.newStateEnabled) {
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_NEW_CLAUSE);
            }
            if (bwStates.approvedStatedEnabled) {
                // The separator is added only after something already written, so the clause never
                // starts with OR, whichever state is the first one enabled.
                if (bwStatesWhereClause.length() > 0) {
                    bwStatesWhereClause.append(OR);
                }
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_APPROVED_CLAUSE);
            }
            if (bwStates.submittedStateEnabled) {
                if (bwStatesWhereClause.length() > 0) {
                    bwStatesWhereClause.append(OR);
                }
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_SUBMITTED_CLAUSE);
            }
            if (bwStates.reimbursedStateEnabled) {
                if (bwStatesWhereClause.length() > 0) {
                    bwStatesWhereClause.append(OR);
                }
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_REIMBURSED_CLAUSE);
            }
            if (bwStates.archivedStateEnabled) {
                if (bwStatesWhereClause.length() > 0) {
                    bwStatesWhereClause.append(OR);
                }
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_ARCHIVED_CLAUSE);
            }
            if (bwStates.deletedStateEnabled) {
                if (bwStatesWhereClause.length() > 0) {
                    bwStatesWhereClause.append(OR);
                }
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_DELETED_CLAUSE);
            }
            if (bwStates.deniedStateEnabled) {
                if (bwStatesWhereClause.length() > 0) {
                    bwStatesWhereClause.append(OR);
                }
                bwStatesWhereClause.append(WHERE_BUSINESS_WORKFLOW_STATE_IS_DENIED_CLAUSE);
            }

            whereBuilder.append(bwStatesWhereClause.toString());
        }

        // Stays null when no placeholder was added; rawQuery accepts null as no arguments.
        String[] selectionArgs = null;
        int selectionArgsSize = queryArgs.size();
        if (selectionArgsSize > 0) {
            selectionArgs = queryArgs.toArray(new String[selectionArgsSize]);
        }

        return new ListCursorQueryParams(
                whereBuilder.toString(),
                selectionArgs);
    }

    /**
     * Maps every column except _id to its value, so one map serves insert, where SQLite assigns
     * _id, and update, where the row is chosen by _id in the WHERE. Booleans become 1 or 0 through
     * booleanToInt. created is included, so updateExpense rewrites it from whatever the object
     * holds. A column added to the schema must be added here too, or inserts leave it at its
     * default and updates leave it as it was.
     */
    private ContentValues getContentValues(Expense expense) {
        ContentValues values = new ContentValues();

        values.put("amount_in_cents", expense.getAmountInCents());
        values.put("merchant", expense.getMerchant());
        values.put("description", expense.getDescription());
        values.put("date", expense.getDate());
        values.put("created", expense.getCreatedAt());
        values.put("modified", expense.getUpdatedAt());
        values.put("image_path", expense.getImagePath());
        values.put("is_image_uploaded_to_server", booleanToInt(expense.isImageUploadedToServer()));

        values.put("expense_id_on_server", expense.getExpenseIdOnServer());
        values.put("is_synced_with_server", booleanToInt(expense.isSyncedWithServer()));
        values.put("synced_with_server_at", expense.getSyncedWithServerAt());

        values.put("receipt_reader_Status", expense.getReceiptReaderStatus());

        values.put("custom_field1_value", StringHelper.safe(expense.getCustomField1Value()));
        values.put("custom_field2_value", StringHelper.safe(expense.getCustomField2Value()));
        values.put("custom_field3_value", StringHelper.safe(expense.getCustomField3Value()));
        values.put("custom_field4_value", StringHelper.safe(expense.getCustomField4Value()));

        values.put("remote_currency_amount_in_cents", expense.getRemoteCurrencyAmountInCents());
        values.put("home_currency", expense.getHomeCurrency());
        values.put("remote_currency", expense.getRemoteCurrency());
        values.put("exchange_rate", expense.getExchangeRate());

        values.put("expense_type", expense.getExpenseType());

        values.put("description_set_manually", booleanToInt(expense.isDescriptionSetManually()));
        values.put("travel_info", StringHelper.safe(expense.getTravelInfo()));
        values.put("mileage_rate", expense.getMileageRate());
        values.put("distance", expense.getDistance());
        values.put("distance_measure", expense.getDistanceMeasure());
        values.put("mileage_from", StringHelper.safe(expense.getFromAddress()));
        values.put("mileage_to", StringHelper.safe(expense.getToAddress()));

        values.put("started", expense.getStartedAt());
        values.put("finished", expense.getFinishedAt());
        values.put("time_rate", expense.getTimeRate());
        values.put("time_total", expense.getTimeTotal());
        values.put("time_measure", expense.getTimeMeasure());

        values.put("business_workflow_state", expense.getBusinessWorkflowState());
        values.put("read_but_not_confirmed",
                booleanToInt(expense.isReadButNotConfirmed()));
        values.put("is_cc_transaction",
                booleanToInt(expense.isCreditCardTransaction()));
        values.put("is_unreviewed_cc_transaction",
                booleanToInt(expense.isUnreviewedCreditCardTransaction()));

        values.put("tax1_percent", expense.getTax1Percent());
        values.put("tax2_percent", expense.getTax2Percent());
        values.put("tax1_amount", expense.getTax1Amount());
        values.put("tax2_amount", expense.getTax2Amount());
        values.put("should_enable_tax_feature_manually",
                booleanToInt(expense.isShouldEnableTaxFeatureManually()));

        values.put("start_odometer", expense.getStartOdometer());
        values.put("end_odometer", expense.getEndOdometer());

        values.put("parent_id", expense.getParentId());
        values.put("parent_id_on_server", expense.getParentIdOnServer());

        values.put("filed_by", expense.getFiledBy());

        values.put("ms_since_day_start", expense.getMillisSinceDayStart());

        values.put("custom_field5_value", StringHelper.safe(expense.getCustomField5Value()));
        values.put("custom_field6_value", StringHelper.safe(expense.getCustomField6Value()));
        values.put("custom_field7_value", StringHelper.safe(expense.getCustomField7Value()));

        return values;
    }

    /**
     * Maps the sort label from Settings to a complete ORDER BY clause by exact, case-sensitive
     * match. Any other text falls back to newest date first, the same clause as 'By Date (9-0)'.
     * Settings must return a non-null label, since the first equals call is made on it.
     */
    private String getSortOrder() {
        String sortingType = settings.getSortingType();
        return
            sortingType.equals("By Amount (0-9)") ?
                ORDER_BY_AMOUNT_ASC :
                sortingType.equals("By Amount (9-0)") ?
                    ORDER_BY_AMOUNT_DESC :
                    sortingType.equals("By Date (0-9)") ?
                        ORDER_BY_DATE_ASC :
                        sortingType.equals("By Date (9-0)") ?
                            ORDER_BY_DATE_DESC :
                            sortingType.equals("By Merchant (A-Z)") ?
                                ORDER_BY_MERCHANT_ASC :
                                sortingType.equals("By Merchant (Z-A)") ?
                                    ORDER_BY_MERCHANT_DESC :
                                    sortingType.equals("By Field1 (A-Z)") ?
                                        ORDER_BY_FIELD1_ASC :
                                        sortingType.equals("By Field1 (Z-A)") ?
                                            ORDER_BY_FIELD1_DESC :
                                            sortingType.equals("By Field2 (A-Z)") ?
                                                ORDER_BY_FIELD2_ASC :
                                                sortingType.equals("By Field2 (Z-A)") ?
                                                    ORDER_BY_FIELD2_DESC :
                                                    sortingType.equals("By Field3 (A-Z)") ?
                                                        ORDER_BY_FIELD3_ASC :
                                                        sortingType.equals("By Field3 (Z-A)") ?
                                                            ORDER_BY_FIELD3_DESC :
                                                            sortingType.equals("By Field4 (A-Z)") ?
                                                                ORDER_BY_FIELD4_ASC :
                                                                sortingType.equals("By Field4 (Z-A)") ?
                                                                    ORDER_BY_FIELD4_DESC :
                                                                    sortingType.equals("By Field5 (A-Z)") ?
                                                                        ORDER_BY_FIELD5_ASC :
                                                                        sortingType.equals("By Field5 (Z-A)") ?
                                                                            ORDER_BY_FIELD5_DESC :
                                                                            sortingType.equals("By Field6 (A-Z)") ?
                                                                                ORDER_BY_FIELD6_ASC :
                                                                                sortingType.equals("By Field6 (Z-A)") ?
                                                                                        ORDER_BY_FIELD6_DESC :
                                                                                            sortingType.equals("By Description (A-Z)") ?
                                                                                                ORDER_BY_DESCRIPTION_ASC :
                                                                                                sortingType.equals("By Description (Z-A)") ?
                                                                                                    ORDER_BY_DESCRIPTION_DESC :
                                                                                                    ORDER_BY_DATE_DESC;
    }

    private static int booleanToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * Only 1 maps to true; every other stored integer reads as false, the reverse of booleanToInt,
     * which writes only 1 or 0.
     */
    private static boolean intToBoolean(int integer) {
        return integer == 1 ? true : false;
    }

    /**
     * Debug-level logging; logInfo uses info level, and log(msg, e) uses error level and attaches
     * the stack trace of e.
     */
    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Thrown by establishDb when the platform cannot open the file; the original SQLiteException
     * is logged but not attached.
     */
    public class EstablishDBException extends Exception {}
    /**
     * Thrown by the two single-row lookups in place of an SQLException, which is logged first and
     * not attached.
     */
    public class GetExpenseSQLException extends Exception {}
    /**
     * Thrown by getExpense and getExpenseByServerId when no row matches.
     */
    public class RecordNotFoundException extends Exception {}

    /**
     * Creates and migrates syvivo.db. Each DATABASE_VERSION_* constant names the step that brings
     * the schema to that version, and onUpgrade applies or undoes the steps one version at a time.
     * A new version needs a new constant, an ADD_ and a REMOVE_ statement set, a branch in both
     * loops of onUpgrade, and matching changes to CREATE_EXPENSES_TABLE_SQL, EXPENSES_TABLE_COLS,
     * buildExpenseFromCursor and getContentValues.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        /**
         * File name passed to SQLiteOpenHelper; the platform stores the schema version inside this
         * file and compares it with DATABASE_VERSION on each open.
         */
        private static final String DB_NAME = "syvivo.db";
        /**
         * Target version. onUpgrade walks from the file's version to this one, so raising it needs
         * a branch for every version in between.
         */
        private static final int DATABASE_VERSION = 25;

        /**
         * Versions 1 to 4 have no step; onUpgrade drops and recreates the table of a file older
         * than version 4, so its rows are lost.
         */
        private static final int DATABASE_VERSION_ADD_IMAGE_PATH = 5;
        private static final int DATABASE_VERSION_ADD_SERVER_SYNC_VALUES = 6;
        private static final int DATABASE_VERSION_ADD_RECEIPT_READER_STATUS = 7;
        private static final int DATABASE_VERSION_ADD_CUSTOM_FIELD_VALUES = 8;
        private static final int DATABASE_VERSION_ADD_CURRENCY_SUPPORT = 9;
        private static final int DATABASE_VERSION_ADD_AMOUNT_UPDATE_TRIGGER = 10;
        private static final int DATABASE_VERSION_UPDATE_HOME_CURRENCY = 11;
        private static final int DATABASE_VERSION_ADD_EXPENSE_TYPE = 12;
        private static final int DATABASE_VERSION_ADD_MILEAGE_FIELDS = 13;
        private static final int DATABASE_VERSION_ADD_TIME_TRACKING_FIELDS = 14;
        private static final int DATABASE_VERSION_COPY_MILEAGE_DISTANCE_TO_MERCAHNT = 15;
        private static final int DATABASE_VERSION_ADD_BUSINESS_WORKFLOW_STATE = 16;
        private static final int DATABASE_VERSION_ADD_UNREVIEWED_STATES = 17;
        private static final int DATABASE_VERSION_ADD_TAX_FEATURE = 18;
        private static final int DATABASE_VERSION_ADD_ODOMETER_FIELDS = 19;
        private static final int DATABASE_VERSION_NEW_DATE_FORMAT = 20;
        private static final int DATABASE_VERSION_ADD_PARENT_ID = 21;
        private static final int DATABASE_VERSION_ADD_FILED_BY = 22;
        private static final int DATABASE_VERSION_ADD_MS_SINCE_DAY_START = 23;
        private static final int DATABASE_VERSION_ADD_FIELDS_5_AND_6 = 24;
        private static final int DATABASE_VERSION_ADD_FIELD_7 = 25;

        /**
         * Full current layout used for new files; its column order must match EXPENSES_TABLE_COLS
         * and the positions read in buildExpenseFromCursor, which also depend on upgraded files
         * ending up in the same order.
         */
        private static final String CREATE_EXPENSES_TABLE_SQL =
                "CREATE TABLE expenses (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL, parent_id INTEGER, parent_id_on_server TEXT, filed_by TEXT, ms_since_day_start INTEGER, custom_field5_value TEXT DEFAULT '', custom_field6_value TEXT DEFAULT '', custom_field7_value TEXT DEFAULT '');";

        /**
         * Used only for files older than version 4, just before onCreate builds the table again.
         */
        private static final String DROP_EXPENSES_TABLE_SQL =
                "DROP TABLE IF EXISTS expenses;";

        /**
         * BEFORE UPDATE OF amount_in_cents fires when an UPDATE sets that column, as updateExpense
         * and both conversion statements do; INSERT does not fire it. RAISE(FAIL) stops the
         * statement with an error. The range is asymmetric: up to 999999999900 cents upward but
         * only down to -99999999900.
         */
        private static final String ADD_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL =
                "CREATE TRIGGER IF NOT EXISTS amount_in_cents_update_trg " +
                    "BEFORE UPDATE OF amount_in_cents " +
                        "ON expenses " +
                        "FOR EACH ROW " +
                "BEGIN " +
                    "SELECT CASE " +
                            "WHEN ((NEW.amount_in_cents > 999999999900) OR (NEW.amount_in_cents < -99999999900))" +
                            "THEN " +
                                "RAISE(FAIL, 'Amount is out of supported range') " +
                            "END; " +
                        "END";

        /**
         * Holds the same text as the RAISE message in the trigger above.
         */
        private static final String AMOUNT_OUT_OF_RANGE_TRIGGER_MSG =
                "Amount is out of supported range";

        private static final String REMOVE_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL =
                "DROP TRIGGER IF EXISTS amount_in_cents_update_trg";

        /**
         * Sets every row's home currency to USD; it runs as the last statement of the version 9
         * step and again on its own as the version 11 step.
         */
        private static final String UPDATE_CURRENT_EXPENSES_WITH_DEFAULT_HOME_CURRENCY_SQL =
                "UPDATE expenses SET home_currency = 'USD'";

        /**
         * Version 6 step. No UPDATE follows, so the four columns start NULL on existing rows.
         */
        private static final String[] ADD_SERVER_SYNC_VALUES_SQL =
                new String[] {
                    "ALTER TABLE expenses ADD COLUMN is_image_uploaded_to_server INTEGER;",
                    "ALTER TABLE expenses ADD COLUMN expense_id_on_server TEXT;",
                    "ALTER TABLE expenses ADD COLUMN is_synced_with_server INTEGER;",
                    "ALTER TABLE expenses ADD COLUMN synced_with_server_at INTEGER;"
                };

        /**
         * Version 8 step; DEFAULT '' gives existing rows empty text in the four new columns.
         */
        private static final String[] ADD_CUSTOM_FIELD_VALUES_SQL =
                new String[] {
                    "ALTER TABLE expenses ADD COLUMN custom_field1_value TEXT DEFAULT '';",
                    "ALTER TABLE expenses ADD COLUMN custom_field2_value TEXT DEFAULT '';",
                    "ALTER TABLE expenses ADD COLUMN custom_field3_value TEXT DEFAULT '';",
                    "ALTER TABLE expenses ADD COLUMN custom_field4_value TEXT DEFAULT '';"
                };

        /**
         * Version 9 step: four currency columns, then every existing row gets USD as its home
         * currency; the remote columns and exchange_rate start NULL.
         */
        private static final String[] ADD_CURRENCY_SUPPORT_SQL =
                new String[] {
                    "ALTER TABLE expenses ADD COLUMN remote_currency_amount_in_cents INTEGER;",
                    "ALTER TABLE expenses ADD COLUMN home_currency TEXT;",
                    "ALTER TABLE expenses ADD COLUMN remote_currency TEXT;",
                    "ALTER TABLE expenses ADD COLUMN exchange_rate REAL;",
                    UPDATE_CURRENT_EXPENSES_WITH_DEFAULT_HOME_CURRENCY_SQL
                };

        /**
         * Version 12 step; existing rows become type 0, the normal type, so the type filters and
         * the normal-row conversion treat them as normal expenses.
         */
        private static final String[] ADD_EXPENSE_TYPE_SQL =
                new String[] {
                    "ALTER TABLE expenses ADD COLUMN expense_type INTEGER;",
                    "UPDATE expenses SET expense_type = 0"
                };

        /**
         * Version 13 step; the final UPDATE gives existing rows zero mileage numbers instead of
         * NULL, while the text columns get '' from their defaults.
         */
        private static final String[] ADD_MILEAGE_FIELDS_SQL =
                new String[] {
                    "ALTER TABLE expenses ADD COLUMN description_set_manually INTEGER;",
                    "ALTER TABLE expenses ADD COLUMN travel_info TEXT DEFAULT '';",
                    "ALTER TABLE expenses ADD COLUMN mileage_rate REAL;",
                    "ALTER TABLE expenses ADD COLUMN distance REAL;",
                    "ALTER TABLE expenses ADD COLUMN distance_measure INTEGER;",
                    "ALTER TABLE expenses ADD COLUMN mileage_from TEXT DEFAULT '';",
                    "ALTER TABLE expenses ADD COLUMN mileage_to TEXT DEFAULT '';",
                    "UPDATE expenses SET description_set_manually = 0, mileage_rate = 0, distance = 0, distance_measure = 0"
                };

        /**
         * Version 14 step; zeroes rate, total and measure on existing rows, while started and
         * finished stay NULL.
         */
        private static final String[] ADD_TIME_TRACKING_FIELDS_SQL =
                new String[] {
                        "ALTER TABLE expenses ADD COLUMN started INTEGER;",
                        "ALTER TABLE expenses ADD COLUMN finished INTEGER;",
                        "ALTER TABLE expenses ADD COLUMN time_rate REAL;",
                        "ALTER TABLE expenses ADD COLUMN time_total REAL;",
                        "ALTER TABLE expenses ADD COLUMN time_measure INTEGER;",
                        "UPDATE expenses SET time_rate = 0, time_total = 0, time_measure = 0"
                };

        /**
         * Version 15 step: writes the numeric distance into merchant on mileage rows, where the
         * column's TEXT affinity stores it as text. onUpgrade then stamps modified on the same
         * rows.
         */
        private static final String COPY_MILEAGE_DISTANCE_TO_MERCAHNT_SQL =
            "UPDATE " + EXPENSES_TABLE_NAME +
                " SET merchant = distance" +
                " WHERE (" + EXPENSE_TYPE_EQUALS_MILEAGE + ");";

        /**
         * Version 16 step; existing rows start in state 0, the new state.
         */
        private static final String[] ADD_BUSINESS_WORKFLOW_STATE_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN business_workflow_state INTEGER;",
                "UPDATE expenses SET business_workflow_state = 0"
            };

        /**
         * Version 17 step; all three flags start at 0, which intToBoolean reads as false.
         */
        private static final String[] ADD_UNREVIEWED_STATES_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN read_but_not_confirmed INTEGER;",
                "ALTER TABLE expenses ADD COLUMN is_unreviewed_cc_transaction INTEGER;",
                "ALTER TABLE expenses ADD COLUMN is_cc_transaction INTEGER;",
                "UPDATE expenses SET read_but_not_confirmed = 0, is_unreviewed_cc_transaction = 0, is_cc_transaction = 0"
            };

        /**
         * Version 18 step; existing rows get zero tax values but
         * should_enable_tax_feature_manually = 1, which reads as true.
         */
        private static final String[] ADD_TAX_FEATURE_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN tax1_percent REAL;",
                "ALTER TABLE expenses ADD COLUMN tax2_percent REAL;",
                "ALTER TABLE expenses ADD COLUMN tax1_amount REAL;",
                "ALTER TABLE expenses ADD COLUMN tax2_amount REAL;",
                "ALTER TABLE expenses ADD COLUMN should_enable_tax_feature_manually INTEGER;",
                "UPDATE expenses SET tax1_percent = 0, tax2_percent = 0, tax1_amount = 0, tax2_amount = 0, should_enable_tax_feature_manually = 1"
            };

        /**
         * Version 19 step; existing rows get zero for both odometer readings.
         */
        private static final String[] ADD_ODOMETER_FIELDS_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN start_odometer REAL;",
                "ALTER TABLE expenses ADD COLUMN end_odometer REAL;",
                "UPDATE expenses SET start_odometer = 0, end_odometer = 0"
            };

        /**
         * Undoes version 20 without rebuilding: each 'YYYY-MM-DD' text is read as local midnight,
         * turned into UTC epoch seconds by strftime('%s', date, 'utc') and multiplied by 1000,
         * giving milliseconds again. The upgrade kept only the day, so every value lands on local
         * midnight.
         */
        private static final String REVERT_DATE_FORMAT_SQL =
            "UPDATE expenses SET date = strftime('%s', date, 'utc') * 1000";

        /**
         * Version 20 step: rebuilds the table to turn the millisecond date into 'YYYY-MM-DD' text
         * with date(date / 1000, 'unixepoch', 'localtime'), the device's local calendar day. The
         * copy lists every column except _id, so rows receive newly assigned ids. Dropping
         * expenses also drops its trigger, which onUpgrade creates again right after.
         */
        private static final String[] CHANGE_DATE_FORMAT_SQL =
                new String[] {
                        "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                        "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME +
                                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL);",
                        "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer) " +
                          "SELECT amount_in_cents, merchant, date(date / 1000, 'unixepoch', 'localtime'), description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer FROM " + EXPENSES_TABLE_NAME + ";",
                        "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                        "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
                };

        /**
         * Version 21 step; both parent columns are set to NULL, so every existing row passes the
         * top-level test in WHERE_NOT_CHILD_EXPENSE_CLAUSE.
         */
        private static final String[] ADD_PARENT_ID_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN parent_id INTEGER;",
                "ALTER TABLE expenses ADD COLUMN parent_id_on_server TEXT;",
                "UPDATE expenses SET parent_id = NULL;",
                "UPDATE expenses SET parent_id_on_server = NULL; "
            };

        /**
         * Version 22 templates with a %s slot that onUpgrade fills with the current login, single
         * quotes doubled. The DEFAULT gives that login to later inserts that omit filed_by, and
         * the UPDATE assigns it to every existing row.
         */
        private static final String[] ADD_FILED_BY_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN filed_by TEXT DEFAULT '%s';",
                "UPDATE expenses SET filed_by = '%s';"
            };

        /**
         * Version 23 step: sets ms_since_day_start from created as milliseconds since UTC
         * midnight, since neither datetime call uses 'localtime'. Example: created 1000000000000
         * gives 1000000000 seconds, which is 6400 seconds after its UTC midnight, stored as
         * 6400000. Only whole seconds survive, because created/1000 is integer division.
         */
        private static final String[] ADD_MS_SINCE_DAY_START_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN ms_since_day_start INTEGER;",
                "UPDATE expenses SET ms_since_day_start = 1000 * (strftime('%s', datetime(created/1000, 'unixepoch')) - strftime('%s', datetime(created/1000, 'unixepoch', 'start of day')));"
            };

        /**
         * Version 24 step; DEFAULT '' gives existing rows empty text in both new fields.
         */
        private static final String[] ADD_FIELDS_5_AND_6_SQL =
            new String[] {
                "ALTER TABLE expenses ADD COLUMN custom_field5_value TEXT DEFAULT '';",
                "ALTER TABLE expenses ADD COLUMN custom_field6_value TEXT DEFAULT '';"
            };

        /**
         * Version 5 step, kept as one string and run through the single-statement overload of
         * execOnUpgradeSQL.
         */
        private static final String ADD_IMAGE_PATH_EXPENSE_SQL =
            "ALTER TABLE expenses ADD COLUMN image_path TEXT;";

        /**
         * Version 7 step; the column starts NULL on existing rows.
         */
        private static final String ADD_RECEIPT_READER_STATUS_SQL =
            "ALTER TABLE expenses ADD COLUMN receipt_reader_Status INTEGER;";

        /**
         * Version 25 step; DEFAULT '' gives existing rows empty text.
         */
        private static final String ADD_FIELD_7_SQL =
                "ALTER TABLE expenses ADD COLUMN custom_field7_value TEXT DEFAULT '';";

        /**
         * Undoes version 5. Each REMOVE set rebuilds the table instead of altering it: create
         * expenses_tmp with the columns that existed before the version, copy those columns, drop
         * expenses and rename. _id is not in the copied list, so rows receive new ids, and the
         * values of the removed columns are lost.
         */
        private static final String REMOVE_IMAGE_PATH_EXPENSE_SQL[] =
                new String[] {
                        "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                        "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER);",
                        "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified)  SELECT amount_in_cents, merchant, date, description, created, modified FROM " + EXPENSES_TABLE_NAME + ";",
                        "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                        "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
                };

        /**
         * Undoes version 6; keeps the columns up to image_path.
         */
        private static final String[] REMOVE_SERVER_SYNC_VALUES_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path)  SELECT amount_in_cents, merchant, date, description, created, modified, image_path FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 7; keeps the columns up to synced_with_server_at.
         */
        private static final String[] REMOVE_RECEIPT_READER_STATUS_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at)  SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 8; keeps the columns up to receipt_reader_Status.
         */
        private static final String[] REMOVE_CUSTOM_FIELD_VALUES_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status)  SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 9; keeps the columns up to custom_field4_value.
         */
        private static final String[] REMOVE_CURRENCY_SUPPORT_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '');",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 12; keeps the columns up to exchange_rate.
         */
        private static final String[] REMOVE_EXPENSE_TYPE_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 13; keeps the columns up to expense_type.
         */
        private static final String[] REMOVE_MILEAGE_FIELDS_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 14; keeps the columns up to mileage_to.
         */
        private static final String[] REMOVE_TIME_TRACKING_FIELDS_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '');",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 16; keeps the columns up to time_measure.
         */
        private static final String[] REMOVE_BUSINESS_WORKFLOW_STATE_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 17; keeps the columns up to business_workflow_state.
         */
        private static final String[] REMOVE_UNREVIEWED_STATES_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 18; keeps the columns up to is_cc_transaction.
         */
        private static final String[] REMOVE_TAX_FEATURE_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 19; keeps the columns up to should_enable_tax_feature_manually.
         */
        private static final String[] REMOVE_ODOMETER_FIELDS_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 21; keeps the columns up to end_odometer.
         */
        private static final String[] REMOVE_PARENT_ID_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 22; keeps the columns up to parent_id_on_server.
         */
        private static final String[] REMOVE_FILED_BY_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL, parent_id INTEGER, parent_id_on_server TEXT);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 23; keeps the columns up to filed_by, which is recreated without its
         * DEFAULT.
         */
        private static final String[] REMOVE_MS_SINCE_DAY_START_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL, parent_id INTEGER, parent_id_on_server TEXT, filed_by TEXT);",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server, filed_by) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server, filed_by FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 24; keeps the columns up to ms_since_day_start.
         */
        private static final String[] REMOVE_FIELDS_5_AND_6_SQL =
            new String[] {
                    "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                    "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL, parent_id INTEGER, parent_id_on_server TEXT, filed_by TEXT, ms_since_day_start INTEGER );",
                    "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server, filed_by, ms_since_day_start) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server, filed_by, ms_since_day_start FROM " + EXPENSES_TABLE_NAME + ";",
                    "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                    "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
            };

        /**
         * Undoes version 25; keeps the columns up to custom_field6_value.
         */
        private static final String[] REMOVE_FIELD_7_SQL =
                new String[] {
                        "DROP TABLE IF EXISTS " + EXPENSES_TMP_TABLE_NAME + ";",
                        "CREATE TABLE " + EXPENSES_TMP_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount_in_cents INTEGER, merchant TEXT, date TEXT, description TEXT, created INTEGER, modified INTEGER, image_path TEXT, is_image_uploaded_to_server INTEGER, expense_id_on_server TEXT, is_synced_with_server INTEGER, synced_with_server_at INTEGER, receipt_reader_Status INTEGER, custom_field1_value TEXT DEFAULT '', custom_field2_value TEXT DEFAULT '', custom_field3_value TEXT DEFAULT '', custom_field4_value TEXT DEFAULT '', remote_currency_amount_in_cents INTEGER, home_currency TEXT, remote_currency TEXT, exchange_rate REAL, expense_type INTEGER, description_set_manually INTEGER, travel_info TEXT DEFAULT '', mileage_rate REAL, distance REAL, distance_measure INTEGER, mileage_from TEXT DEFAULT '', mileage_to TEXT DEFAULT '', started INTEGER, finished INTEGER, time_rate REAL, time_total REAL, time_measure INTEGER, business_workflow_state INTEGER, read_but_not_confirmed INTEGER, is_unreviewed_cc_transaction INTEGER, is_cc_transaction INTEGER, tax1_percent REAL, tax2_percent REAL, tax1_amount REAL, tax2_amount REAL, should_enable_tax_feature_manually INTEGER, start_odometer REAL, end_odometer REAL, parent_id INTEGER, parent_id_on_server TEXT, filed_by TEXT, ms_since_day_start INTEGER, custom_field5_value TEXT DEFAULT '', custom_field6_value TEXT DEFAULT '' );",
                        "INSERT INTO " + EXPENSES_TMP_TABLE_NAME + " (amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server, filed_by, ms_since_day_start, custom_field5_value, custom_field6_value) SELECT amount_in_cents, merchant, date, description, created, modified, image_path, is_image_uploaded_to_server, expense_id_on_server, is_synced_with_server, synced_with_server_at, receipt_reader_Status, custom_field1_value, custom_field2_value, custom_field3_value, custom_field4_value, remote_currency_amount_in_cents, home_currency, remote_currency, exchange_rate, expense_type, description_set_manually, travel_info, mileage_rate, distance, distance_measure, mileage_from, mileage_to, started, finished, time_rate, time_total, time_measure, business_workflow_state, read_but_not_confirmed, is_unreviewed_cc_transaction, is_cc_transaction, tax1_percent, tax2_percent, tax1_amount, tax2_amount, should_enable_tax_feature_manually, start_odometer, end_odometer, parent_id, parent_id_on_server, filed_by, ms_since_day_start, custom_field5_value, custom_field6_value FROM " + EXPENSES_TABLE_NAME + ";",
                        "DROP TABLE " + EXPENSES_TABLE_NAME + ";",
                        "ALTER TABLE " + EXPENSES_TMP_TABLE_NAME + " RENAME TO " + EXPENSES_TABLE_NAME + ";"
                };

        /**
         * Read only by the version 22 step, to get the login written into filed_by.
         */
        private Settings settings;

        /**
         * Concatenates the timestamp into the statement; a long prints as plain digits, so no
         * quoting or binding is needed.
         */
        private static String getUpdatedAtMileageRefreshingSQL(long datetime) {
            return "UPDATE expenses SET modified = " + datetime + " WHERE (expense_type = 1);";
        }

        /**
         * Passes no cursor factory; SQLiteOpenHelper waits until a database is first requested
         * before it creates or migrates the file.
         */
        public DBOpenHelper(Context context, Settings settings) {
            super(context, DB_NAME, null, DATABASE_VERSION);

            log("DBOpenHelper constructor: name = '" + DB_NAME + "', version = " + DATABASE_VERSION);

            this.settings = settings;
        }

        /**
         * Runs for a file with no schema yet, and from onUpgrade after dropping a table older than
         * version 4: it creates the version 25 table and then the amount trigger, which needs the
         * table to exist first. A failure is logged and rethrown unchanged, so the open fails.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            log("DBOpenHelper.onCreate entered");
            try {
                log("DBOpenHelper.onCreate: going to execute SQL:\n" + CREATE_EXPENSES_TABLE_SQL);
                db.execSQL(CREATE_EXPENSES_TABLE_SQL);
                log("DBOpenHelper.onCreate: going to execute SQL:\n" + ADD_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL);
                db.execSQL(ADD_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL);
                log("DBOpenHelper.onCreate: all SQLs excuted");
            } catch (SQLException e) {
                log("DBOpenHelper.onCreate: failed to execute SQL", e);
                throw e;
            }
        }

        /**
         * Upgrades replay every step after oldVersion through newVersion in ascending order, each
         * branch matching one version number; downgrades undo the steps from oldVersion down to
         * newVersion + 1. Example: 22 to 25 runs the steps for 23, 24 and 25, and 25 to 23 runs
         * REMOVE_FIELD_7_SQL then REMOVE_FIELDS_5_AND_6_SQL. Each step assumes the schema left by
         * the one before it. SQLiteOpenHelper runs this inside a transaction, so a failing
         * statement leaves the file at oldVersion.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            log("DBOpenHelper.onUpgrade entered: oldVersion = " + oldVersion + ", newVersion = " + newVersion);

            if (newVersion > oldVersion) {

                logInfo("DBOpenHelper.onUpgrade: this is an upgrade");

                // Files older than version 4 get no step-by-step migration: the table is dropped
                // and created fresh, and all rows are discarded.
                if (oldVersion >= 4) {

                    for (int i = oldVersion + 1; i <= newVersion; i++) {

                        if (i == DATABASE_VERSION_ADD_IMAGE_PATH) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_IMAGE_PATH);
                            execOnUpgradeSQL(db, ADD_IMAGE_PATH_EXPENSE_SQL);
                        } else if (i == DATABASE_VERSION_ADD_SERVER_SYNC_VALUES) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_SERVER_SYNC_VALUES);
                            execOnUpgradeSQL(db, ADD_SERVER_SYNC_VALUES_SQL);
                        } else if (i == DATABASE_VERSION_ADD_RECEIPT_READER_STATUS) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_RECEIPT_READER_STATUS);
                            execOnUpgradeSQL(db, ADD_RECEIPT_READER_STATUS_SQL);
                        } else if (i == DATABASE_VERSION_ADD_CUSTOM_FIELD_VALUES) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_CUSTOM_FIELD_VALUES);
                            execOnUpgradeSQL(db, ADD_CUSTOM_FIELD_VALUES_SQL);
                        } else if (i == DATABASE_VERSION_ADD_CURRENCY_SUPPORT) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_CURRENCY_SUPPORT);
                            execOnUpgradeSQL(db, ADD_CURRENCY_SUPPORT_SQL);
                        } else if (i == DATABASE_VERSION_ADD_AMOUNT_UPDATE_TRIGGER) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_AMOUNT_UPDATE_TRIGGER);
                            execOnUpgradeSQL(db,
                                    ADD_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL);
                        } else if (i == DATABASE_VERSION_UPDATE_HOME_CURRENCY) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_UPDATE_HOME_CURRENCY);
                            execOnUpgradeSQL(db, UPDATE_CURRENT_EXPENSES_WITH_DEFAULT_HOME_CURRENCY_SQL);
                        } else if (i == DATABASE_VERSION_ADD_EXPENSE_TYPE) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_EXPENSE_TYPE);
                            execOnUpgradeSQL(db, ADD_EXPENSE_TYPE_SQL);
                        } else if (i == DATABASE_VERSION_ADD_MILEAGE_FIELDS) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_MILEAGE_FIELDS);
                            execOnUpgradeSQL(db, ADD_MILEAGE_FIELDS_SQL);
                        } else if (i == DATABASE_VERSION_ADD_TIME_TRACKING_FIELDS) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_TIME_TRACKING_FIELDS);
                            execOnUpgradeSQL(db, ADD_TIME_TRACKING_FIELDS_SQL);
                        } else if (i == DATABASE_VERSION_COPY_MILEAGE_DISTANCE_TO_MERCAHNT) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_COPY_MILEAGE_DISTANCE_TO_MERCAHNT);
                            execOnUpgradeSQL(db, COPY_MILEAGE_DISTANCE_TO_MERCAHNT_SQL);
                            // Stamps the upgrade time as modified on every mileage row whose
                            // merchant was just rewritten.
                            execOnUpgradeSQL(db, getUpdatedAtMileageRefreshingSQL(System.currentTimeMillis()));
                        } else if (i == DATABASE_VERSION_ADD_BUSINESS_WORKFLOW_STATE) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_BUSINESS_WORKFLOW_STATE);
                            execOnUpgradeSQL(db, ADD_BUSINESS_WORKFLOW_STATE_SQL);
                        } else if (i == DATABASE_VERSION_ADD_UNREVIEWED_STATES) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_UNREVIEWED_STATES);
                            execOnUpgradeSQL(db, ADD_UNREVIEWED_STATES_SQL);
                        } else if (i == DATABASE_VERSION_ADD_TAX_FEATURE) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_TAX_FEATURE);
                            execOnUpgradeSQL(db, ADD_TAX_FEATURE_SQL);
                        } else if (i == DATABASE_VERSION_ADD_ODOMETER_FIELDS) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_ODOMETER_FIELDS);
                            execOnUpgradeSQL(db, ADD_ODOMETER_FIELDS_SQL);
                        } else if (i == DATABASE_VERSION_NEW_DATE_FORMAT) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_NEW_DATE_FORMAT);

                            execOnUpgradeSQL(db, CHANGE_DATE_FORMAT_SQL);
                            // dropping the old table dropped its trigger, so create it again
                            execOnUpgradeSQL(db, ADD_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL);
                        } else if (i == DATABASE_VERSION_ADD_PARENT_ID) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_PARENT_ID);
                            execOnUpgradeSQL(db, ADD_PARENT_ID_SQL);
                        } else if (i == DATABASE_VERSION_ADD_FILED_BY) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_FILED_BY);

                            String userName = settings.getLogin();
                            // the login is put into SQL literals, so escape single quotes
                            if (userName != null) {
                                userName = userName.replace("'", "''");
                            }
                            // Each template gets its own Formatter, and %s prints a null login as
                            // the text 'null'. Example: the login ab'c becomes ab''c, so the
                            // statements read DEFAULT 'ab''c' and SET filed_by = 'ab''c'.
                            String[] sqlCommands = new String[ADD_FILED_BY_SQL.length];
                            for (int x = 0; x < ADD_FILED_BY_SQL.length; x++) {
                                sqlCommands[x] = new Formatter().format(ADD_FILED_BY_SQL[x], userName).toString();
                            }

                            execOnUpgradeSQL(db, sqlCommands);
                        } else if (i == DATABASE_VERSION_ADD_MS_SINCE_DAY_START) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_MS_SINCE_DAY_START);
                            execOnUpgradeSQL(db, ADD_MS_SINCE_DAY_START_SQL);
                        } else if (i == DATABASE_VERSION_ADD_FIELDS_5_AND_6) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_FIELDS_5_AND_6);
                            execOnUpgradeSQL(db, ADD_FIELDS_5_AND_6_SQL);
                        } else if (i == DATABASE_VERSION_ADD_FIELD_7) {
                            log("DBOpenHelper.onUpgrade: upgrade changes for " + DATABASE_VERSION_ADD_FIELD_7);
                            execOnUpgradeSQL(db, ADD_FIELD_7_SQL);
                        }
                    }
                } else {
                    execOnUpgradeSQL(db, DROP_EXPENSES_TABLE_SQL);
                    // Called directly to build the current schema; SQLiteOpenHelper then records
                    // newVersion in the file as usual.
                    onCreate(db);
                }
            } else {
                logInfo("DBOpenHelper.onUpgrade: this is a downgrade");
                // i starts at oldVersion because the step numbered i is the one that produced
                // version i, and undoing it yields version i - 1.
                for (int i = oldVersion; i > newVersion; i--) {
                    if (i == DATABASE_VERSION_ADD_IMAGE_PATH) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_IMAGE_PATH);
                        execOnUpgradeSQL(db, REMOVE_IMAGE_PATH_EXPENSE_SQL);
                    } else if (i == DATABASE_VERSION_ADD_SERVER_SYNC_VALUES) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_SERVER_SYNC_VALUES);
                        execOnUpgradeSQL(db, REMOVE_SERVER_SYNC_VALUES_SQL);
                    } else if (i == DATABASE_VERSION_ADD_RECEIPT_READER_STATUS) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_RECEIPT_READER_STATUS);
                        execOnUpgradeSQL(db, REMOVE_RECEIPT_READER_STATUS_SQL);
                    } else if (i == DATABASE_VERSION_ADD_CUSTOM_FIELD_VALUES) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_CUSTOM_FIELD_VALUES);
                        execOnUpgradeSQL(db, REMOVE_CUSTOM_FIELD_VALUES_SQL);
                    } else if (i == DATABASE_VERSION_ADD_CURRENCY_SUPPORT) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_CURRENCY_SUPPORT);
                        execOnUpgradeSQL(db, REMOVE_CURRENCY_SUPPORT_SQL);
                    } else if (i == DATABASE_VERSION_ADD_AMOUNT_UPDATE_TRIGGER) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_AMOUNT_UPDATE_TRIGGER);
                        execOnUpgradeSQL(db,
                                REMOVE_AMOUNT_IN_CENTS_UPDATE_TRIGGER_SQL);
                    } else if (i == DATABASE_VERSION_UPDATE_HOME_CURRENCY) {
                        // nothing to do in this case - the USD home currency is left as is
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_UPDATE_HOME_CURRENCY);
                        log("no SQL action needed..");
                    } else if (i == DATABASE_VERSION_ADD_EXPENSE_TYPE) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_EXPENSE_TYPE);
                        execOnUpgradeSQL(db, REMOVE_EXPENSE_TYPE_SQL);
                    } else if (i == DATABASE_VERSION_ADD_MILEAGE_FIELDS) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_MILEAGE_FIELDS);
                        execOnUpgradeSQL(db, REMOVE_MILEAGE_FIELDS_SQL);
                    } else if (i == DATABASE_VERSION_ADD_TIME_TRACKING_FIELDS) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_TIME_TRACKING_FIELDS);
                        execOnUpgradeSQL(db, REMOVE_TIME_TRACKING_FIELDS_SQL);
                    } else if (i == DATABASE_VERSION_COPY_MILEAGE_DISTANCE_TO_MERCAHNT) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_COPY_MILEAGE_DISTANCE_TO_MERCAHNT + " - do nothing");
                    } else if (i == DATABASE_VERSION_ADD_BUSINESS_WORKFLOW_STATE) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_BUSINESS_WORKFLOW_STATE);
                        execOnUpgradeSQL(db, REMOVE_BUSINESS_WORKFLOW_STATE_SQL);
                    } else if (i == DATABASE_VERSION_ADD_UNREVIEWED_STATES) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_UNREVIEWED_STATES);
                        execOnUpgradeSQL(db, REMOVE_UNREVIEWED_STATES_SQL);
                    } else if (i == DATABASE_VERSION_ADD_TAX_FEATURE) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_TAX_FEATURE);
                        execOnUpgradeSQL(db, REMOVE_TAX_FEATURE_SQL);
                    } else if (i == DATABASE_VERSION_ADD_ODOMETER_FIELDS) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_ODOMETER_FIELDS);
                        execOnUpgradeSQL(db, REMOVE_ODOMETER_FIELDS_SQL);
                    } else if (i == DATABASE_VERSION_NEW_DATE_FORMAT) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_NEW_DATE_FORMAT);
                        // Only the date values change here; the table is not rebuilt, so columns
                        // and ids stay as they are.
                        execOnUpgradeSQL(db, REVERT_DATE_FORMAT_SQL);
                    } else if (i == DATABASE_VERSION_ADD_PARENT_ID) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_PARENT_ID);
                        execOnUpgradeSQL(db, REMOVE_PARENT_ID_SQL);
                    } else if (i == DATABASE_VERSION_ADD_FILED_BY) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_FILED_BY);
                        execOnUpgradeSQL(db, REMOVE_FILED_BY_SQL);
                    } else if (i == DATABASE_VERSION_ADD_MS_SINCE_DAY_START) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_MS_SINCE_DAY_START);
                        execOnUpgradeSQL(db, REMOVE_MS_SINCE_DAY_START_SQL);
                    } else if (i == DATABASE_VERSION_ADD_FIELDS_5_AND_6) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_FIELDS_5_AND_6);
                        execOnUpgradeSQL(db, REMOVE_FIELDS_5_AND_6_SQL);
                    } else if (i == DATABASE_VERSION_ADD_FIELD_7) {
                        log("DBOpenHelper.onUpgrade: downgrade changes for " + DATABASE_VERSION_ADD_FIELD_7);
                        execOnUpgradeSQL(db, REMOVE_FIELD_7_SQL);
                    }
                }
            }

            log("DBOpenHelper.onUpgrade: passed");
        }

        /**
         * Runs the statements in array order, one execSQL call each, since execSQL takes a single
         * statement; multi-statement steps are therefore kept as arrays.
         */
        private static void execOnUpgradeSQL(SQLiteDatabase db, String[] sqlCommands) {
            for (int i = 0; i < sqlCommands.length; i++) {
                execOnUpgradeSQL(db, sqlCommands[i]);
            }
        }

        /**
         * Logs the full SQL before running it, so a failed migration leaves the statement that
         * failed in the log just ahead of the exception.
         */
        private static void execOnUpgradeSQL(SQLiteDatabase db, String sql) {
            log("DBOpenHelper.onUpgrade: going to execute SQL:\n" + sql);
            db.execSQL(sql);
        }
    }
}
