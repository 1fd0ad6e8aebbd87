/*
 * Holds one expense record in memory and names the database columns it maps to: Columns gives each
 * column name and Columns.Indexes gives the cursor position of each. Money is kept as whole cents
 * in long fields and converted to and from doubles at the accessors. A receipt-reader status field
 * moves through integer codes 0 to 9. makeExpenseStatusReading and makeExpenseStatusErrorReading
 * switch it between reading states and their matching error states, and isAwaitingOCRResults and
 * getIconId read it. Static helpers turn type, workflow-state and reader-status codes into labels,
 * as fixed English text for toString or as localized strings from a Context.
 */
package com.syvivo.expense.model;

import android.content.Context;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.syvivo.expense.R;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.StringHelper;

public class Expense {

    // Receipt reader states
    public static final int STATUS_ERROR_IN_SUBMIT = 4;
    /**
     * Together with STATUS_ERROR_IN_SUBMIT above, these codes fill 0 through 9 with no gaps.
     * getReceiptReaderStatusString(int, Context) switches on the bare numbers 0 to 9 rather than
     * on these names, so renumbering a code means changing that switch as well.
     */
    public static final int STATUS_NOT_APPLICABLE = 0;
    public static final int STATUS_SUBMITTED_TO_READER = 1;
    public static final int STATUS_SUBMIT_INPROGRESS = 2;
    public static final int STATUS_WAITING_UPLOAD = 3;
    public static final int STATUS_IMAGE_MISSING = 5;
    /**
     * Codes 6 and 7 are the two in-progress reading states that isInReadingState checks. Each has
     * an error twin, 8 for 6 and 9 for 7, which makeExpenseStatusErrorReading moves into and
     * makeExpenseStatusReading moves back out of.
     */
    public static final int STATUS_MARKED_FOR_UPLOAD = 6;
    public static final int STATUS_WAITING_READER_RESULT = 7;
    public static final int STATUS_ERROR_SUBMIT_INPROGRESS = 8;
    public static final int STATUS_ERROR_READING = 9;

    /**
     * Labels for the plain toString form of the status. Each is appended after the numeric code
     * and a space by getReceiptReaderStatusString(int).
     */
    private static final String STATUS_SUBMITTED_TO_READER_STR = "(Submitted)";
    private static final String STATUS_SUBMIT_INPROGRESS_STR = "(Upload started)";
    /**
     * Empty, so status 3 renders as just "3 " with a trailing space and no bracketed label.
     */
    private static final String STATUS_WAITING_UPLOAD_STR = "";
    private static final String STATUS_IMAGE_MISSING_STR = "(Receipt image missing)";
    /**
     * Shared label: the toString form of statuses 8 and 9 also uses this text, so all three error
     * codes print as "(Error Reading)".
     */
    private static final String STATUS_ERROR_IN_SUBMIT_STR = "(Error Reading)";
    /**
     * Same text as the in-progress label, so statuses 2 and 6 print alike in toString output.
     */
    private static final String STATUS_MARKED_FOR_UPLOAD_STR = "(Upload started)";
    private static final String STATUS_WAITING_READER_RESULT_STR = "(Reading...)";
    private static final String STATUS_NOT_APPLICABLE_STR = "(Not Applicable)";

    public static final String SERVER_TYPE_NORMAL_ALT = "1";

    // Business/Corporate workflow states, aka as states of 'draft', 'submitted', 'approved', 'denied'
    public static final int BUSINESS_WORKFLOW_STATE_NEW = 0; //aka 'NEW'
    /**
     * Workflow codes run from 0 to 6. Both label methods below map each code to a name and return
     * an empty string for any other value.
     */
    public static final int BUSINESS_WORKFLOW_STATE_DELETED = 1; //'Deleted'
    public static final int BUSINESS_WORKFLOW_STATE_APPROVED = 2; //'Approved'
    public static final int BUSINESS_WORKFLOW_STATE_REIMBURSED = 3; //'Reimbursed'
    public static final int BUSINESS_WORKFLOW_STATE_DENIED = 4; //'Denied'
    public static final int BUSINESS_WORKFLOW_STATE_ARCHIVED = 5; //'Archived'
    public static final int BUSINESS_WORKFLOW_STATE_SUBMITTED = 6; //'Submitted'

    /**
     * English workflow labels used only by the private getBusinessWorkflowStateStr for toString.
     * State 0 prints as "Draft", not "New".
     */
    private static final String DELETED = "Deleted";
    private static final String DRAFT = "Draft";
    private static final String APPROVED = "Approved";
    private static final String REIMBURSED = "Reimbursed";
    private static final String DENIED = "Denied";
    private static final String ARCHIVED = "Archived";
    private static final String SUBMITTED = "Submitted";

    /**
     * Implementing BaseColumns brings in the _ID name, which is the row key read at Indexes._ID,
     * position 0.
     */
    public static final class Columns implements BaseColumns {

        /**
         * Some column names differ from field names: MERCHANT fills the vendor field, CREATED_AT
         * is stored as "created" and UPDATED_AT as "modified".
         */
        public static final String MERCHANT = "merchant";
        /**
         * Holds the home-currency amount as an integer count of cents, matching the long
         * amountInCents field.
         */
        public static final String AMOUNT_IN_CENTS = "amount_in_cents";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String CREATED_AT = "created";
        public static final String UPDATED_AT = "modified";

        /**
         * A path string. isImagePresent treats null and empty alike as no image.
         */
        public static final String IMAGE_PATH = "image_path";
        public static final String IMAGE_UPLOADED_TO_SERVER = "is_image_uploaded_to_server";
        public static final String RECEIPT_READER_STATUS = "receipt_reader_Status";

        /**
         * Holds the server-side id as text. setExpenseIdOnServer turns an empty id into null
         * before it reaches this column.
         */
        public static final String EXPENSE_ID_ON_SERVER = "expense_id_on_server";
        public static final String SYNCED_WITH_SERVER = "is_synced_with_server";
        public static final String SYNCED_WITH_SERVER_AT = "synced_with_server_at";

        /**
         * Holds the foreign amount in cents. It is read together with REMOTE_CURRENCY and
         * EXCHANGE_RATE by isCurrencyConversionEnabled's fields.
         */
        public static final String REMOTE_CURRENCY_AMOUNT_IN_CENTS = "remote_currency_amount_in_cents";
        public static final String REMOTE_CURRENCY = "remote_currency";

        public static final String HOME_CURRENCY = "home_currency";
        public static final String EXCHANGE_RATE = "exchange_rate";

        /**
         * Holds the local type code (0, 1, 2 or 4), not the server string that
         * getServerExpenseType produces.
         */
        public static final String EXPENSE_TYPE = "expense_type";
        public static final String DESCRIPTION_SET_MANUALLY = "description_set_manually";
        public static final String TRAVEL_INFO = "travel_info";

        public static final String PARENT_ID = "parent_id";
        public static final String PARENT_ID_ON_SERVER = "parent_id_on_server";

        public static final String MILEAGE_RATE = "mileage_rate";
        public static final String DISTANCE = "distance";
        public static final String DISTANCE_MEASURE = "distance_measure";

        public static final String FROM_ADDRESS = "mileage_from";
        public static final String TO_ADDRESS = "mileage_to";
        public static final String START_ODOMETER = "start_odometer";
        public static final String END_ODOMETER = "end_odometer";

        public static final String STARTED_AT = "started";
        public static final String FINISHED_AT = "finished";
        public static final String TIME_RATE = "time_rate";
        public static final String TIME_TOTAL = "time_total";
        public static final String TIME_MEASURE = "time_measure";

        /**
         * Holds an integer 0 to 6 from the BUSINESS_WORKFLOW_STATE constants.
         */
        public static final String BUSINESS_WORKFLOW_STATE = "business_workflow_state";
        public static final String READ_BUT_NOT_CONFIRMED = "read_but_not_confirmed";
        public static final String UNREVIEWED_CC_TRANSACTION = "is_unreviewed_cc_transaction";
        public static final String CC_TRANSACTION = "is_cc_transaction";

        public static final String TAX1_PERCENT = "tax1_percent";
        public static final String TAX2_PERCENT = "tax2_percent";
        public static final String TAX1_AMOUNT = "tax1_amount";
        public static final String TAX2_AMOUNT = "tax2_amount";
        public static final String SHOULD_ENABLE_TAX_FEATURE_MANUALLY = "should_enable_tax_feature_manually";

        public static final String FILED_BY = "filed_by";
        /**
         * Holds the time of day as milliseconds since midnight, kept apart from the DATE string
         * column.
         */
        public static final String MS_SINCE_DAY_START = "ms_since_day_start";

        /**
         * Holds seven free-text custom values. Their cursor positions are split: 1 to 4 sit at 13
         * to 16, and 5 to 7 at 49 to 51.
         */
        public static final String CUSTOM_FIELD1_VALUE = "custom_field1_value";
        public static final String CUSTOM_FIELD2_VALUE = "custom_field2_value";
        public static final String CUSTOM_FIELD3_VALUE = "custom_field3_value";
        public static final String CUSTOM_FIELD4_VALUE = "custom_field4_value";
        public static final String CUSTOM_FIELD5_VALUE = "custom_field5_value";
        public static final String CUSTOM_FIELD6_VALUE = "custom_field6_value";
        public static final String CUSTOM_FIELD7_VALUE = "custom_field7_value";

        // Cursor positions of the columns above
        public static final class Indexes {

            /**
             * Positions run 0 to 51 with no gaps, one per column including _ID, 52 in all. They
             * follow a different order from the declarations in Columns; for example
             * AMOUNT_IN_CENTS is 1 and MERCHANT is 2. Any projection read through these indexes
             * must list its columns in exactly this index order, or reads by position will pick up
             * the wrong values.
             */
            public static final int _ID = 0;
            public static final int AMOUNT_IN_CENTS = 1;
            public static final int MERCHANT = 2;
            public static final int DATE = 3;
            public static final int DESCRIPTION = 4;
            public static final int CREATED_AT = 5;
            public static final int UPDATED_AT = 6;
            public static final int IMAGE_PATH = 7;
            public static final int IMAGE_UPLOADED_TO_SERVER = 8;
            public static final int EXPENSE_ID_ON_SERVER = 9;
            public static final int SYNCED_WITH_SERVER = 10;
            public static final int SYNCED_WITH_SERVER_AT = 11;
            public static final int RECEIPT_READER_STATUS = 12;
            /**
             * The first four custom fields sit here, between the reader status and the currency
             * columns.
             */
            public static final int CUSTOM_FIELD1_VALUE = 13;
            public static final int CUSTOM_FIELD2_VALUE = 14;
            public static final int CUSTOM_FIELD3_VALUE = 15;
            public static final int CUSTOM_FIELD4_VALUE = 16;
            public static final int REMOTE_CURRENCY_AMOUNT_IN_CENTS = 17;
            public static final int HOME_CURRENCY = 18;
            public static final int REMOTE_CURRENCY = 19;
            public static final int EXCHANGE_RATE = 20;
            public static final int EXPENSE_TYPE = 21;
            public static final int DESCRIPTION_SET_MANUALLY = 22;
            public static final int TRAVEL_INFO = 23;
            public static final int MILEAGE_RATE = 24;
            public static final int DISTANCE = 25;
            public static final int DISTANCE_MEASURE = 26;
            public static final int FROM_ADDRESS = 27;
            public static final int TO_ADDRESS = 28;
            public static final int STARTED_AT = 29;
            public static final int FINISHED_AT = 30;
            public static final int TIME_RATE = 31;
            public static final int TIME_TOTAL = 32;
            public static final int TIME_MEASURE = 33;
            /**
             * Positions 34 to 42 cover the workflow, credit-card and tax columns, in the same
             * order as their declarations in Columns.
             */
            public static final int BUSINESS_WORKFLOW_STATE = 34;
            public static final int READ_BUT_NOT_CONFIRMED = 35;
            public static final int UNREVIEWED_CC_TRANSACTION = 36;
            public static final int CC_TRANSACTION = 37;
            public static final int TAX1_PERCENT = 38;
            public static final int TAX2_PERCENT = 39;
            public static final int TAX1_AMOUNT = 40;
            public static final int TAX2_AMOUNT = 41;
            public static final int SHOULD_ENABLE_TAX_FEATURE_MANUALLY = 42;

            /**
             * Positions 43 onward continue after the tax block. Odometer, parent, filer and
             * time-of-day columns come before the last three custom fields.
             */
            public static final int START_ODOMETER = 43;
            public static final int END_ODOMETER = 44;
            public static final int PARENT_ID = 45;
            public static final int PARENT_ID_ON_SERVER = 46;
            public static final int FILED_BY = 47;
            public static final int MS_SINCE_DAY_START = 48;

            /**
             * The last three custom fields come at the very end, at 49 to 51, away from fields 1
             * to 4 at 13 to 16.
             */
            public static final int CUSTOM_FIELD5_VALUE = 49;
            public static final int CUSTOM_FIELD6_VALUE = 50;
            public static final int CUSTOM_FIELD7_VALUE = 51;
        }
    }

    /**
     * Default for date and for all seven custom-field values. A new Expense therefore returns ""
     * rather than null from those getters, unless a setter is later given null.
     */
    private static final String EMPTY = "";

    //aka @tax1_percent
    private double tax1Percent;
    //aka @tax2_percent
    private double tax2Percent;
    //aka @tax1_amount
    private double tax1Amount;
    //aka @tax2_amount
    private double tax2Amount;

    //aka @id
    private long id;
    //aka @parent_id
    private long parentId;
    //aka @parent_id_on_server
    private String parentIdOnServer;

    //aka @description
    private String description;
    //aka @amount_in_cents
    private long amountInCents;
    //aka @merchant
    private String vendor;
    //aka @date
    private String date = EMPTY;
    //aka @image_path
    private String imagePath;
    //aka @is_image_uploaded_to_server
    private boolean imageUploadedToServer;
    //aka @expense_id_on_server
    private String expenseIdOnServer;
    //aka @is_synced_with_server
    private boolean syncedWithServer;
    //aka @synced_with_server_at
    private long syncedWithServerAt;
    //aka @receipt_reader_Status
    private int receiptReaderStatus;

    //aka @custom_field1_value
    private String customField1Value = EMPTY;
    //aka @custom_field2_value
    private String customField2Value = EMPTY;
    //aka @custom_field3_value
    private String customField3Value = EMPTY;
    //aka @custom_field4_value
    private String customField4Value = EMPTY;
    //aka @custom_field5_value
    private String customField5Value = EMPTY;
    //aka @custom_field6_value
    private String customField6Value = EMPTY;
    //aka @custom_field7_value
    private String customField7Value = EMPTY;

    //aka @remote_currency_amount_in_cents
    private long remoteCurrencyAmountInCents;
    //aka @home_currency
    private String homeCurrency;
    //aka @remote_currency
    private String remoteCurrency;
    //aka @exchange_rate
    private double exchangeRate;

    //aka @expense_type
    private int expenseType;
    // aka @description_set_manually
    private boolean descriptionSetManually;
    // aka @travel_info
    private String travelInfo;

    // aka @mileage_rate
    private double mileageRate;
    // aka @distance
    private double distance;
    // aka @distance_measure
    private int distanceMeasure;
    // aka @start_odometer
    private double startOdometer;
    // aka @end_odometer
    private double endOdometer;

    // aka @mileage_from
    private String fromAddress;
    // aka @mileage_to
    private String toAddress;

    // aka @started
    private long startedAt;
    // aka @finished
    private long finishedAt;
    // aka @time_rate
    private double timeRate;
    // aka @time_total
    private double timeTotal;
    // aka @time_measure
    private int timeMeasure;

    // aka business_workflow_state
    private int businessWorkflowState;
    // aka read_but_not_confirmed
    private boolean readButNotConfirmed;
    // aka is_unreviewed_cc_transaction
    private boolean unreviewedCreditCardTransaction;
    // aka is_cc_transaction
    private boolean creditCardTransaction;

    // aka should_enable_tax_feature_manually
    private boolean shouldEnableTaxFeatureManually;
    // aka @filed_by
    private String filedBy;

    // aka @ms_since_day_start
    private int millisSinceDayStart;

    //aka @created
    private long createdAt;
    //aka @modified
    private long updatedAt;

    /**
     * Starts every expense in workflow state 0 (shown as Draft) with the manual tax flag off. All
     * other numeric fields start at zero, so id is 0 and isNewRecord is true until setId is
     * called.
     */
    public Expense() {
        businessWorkflowState = BUSINESS_WORKFLOW_STATE_NEW;
        shouldEnableTaxFeatureManually = false;
    }

    /**
     * Storing a nonzero id makes isNewRecord return false.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * A long local link to a parent record, kept separately from its server id string. toString
     * leaves out both parent fields.
     */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getParentIdOnServer() {
        return parentIdOnServer;
    }

    public void setParentIdOnServer(String parentIdOnServer) {
        this.parentIdOnServer = parentIdOnServer;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Sets the stored value directly in cents, with no conversion.
     */
    public void setAmountInCents(long amountInCents) {
        this.amountInCents = amountInCents;
    }

    public long getAmountInCents() {
        return amountInCents;
    }

    /**
     * Converts a decimal amount to whole cents through NumberHelper, so only the cent value is
     * kept, not the double.
     */
    public void setAmount(double amount) {
        this.amountInCents = NumberHelper.getAsLongRoundedUpToCents(amount);
    }

    /**
     * Derives the decimal amount from the stored cents. For example, 1234 cents reads back as
     * 12.34, and -500 cents as -5.0.
     */
    public double getAmount() {
        return amountInCents / 100.0;
    }

    /**
     * Stores into the vendor field, which maps to the merchant column and prints as "vendor" in
     * toString.
     */
    public void setMerchant(String merchant) {
        this.vendor = merchant;
    }

    public String getMerchant() {
        return vendor;
    }

    /**
     * No format check is done. The value is appended raw in toString, and null replaces the empty
     * default.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a blank path counts as no image.
     */
    public boolean isImagePresent() {
        return !TextUtils.isEmpty(imagePath);
    }

    public boolean isImageUploadedToServer() {
        return imageUploadedToServer;
    }

    public void setImageUploadedToServer(boolean imageUploadedToServer) {
        this.imageUploadedToServer = imageUploadedToServer;
    }

    public String getExpenseIdOnServer() {
        return expenseIdOnServer;
    }

    /**
     * Only this setter writes the field, so getExpenseIdOnServer returns either null or a
     * non-empty id, never an empty string.
     */
    public void setExpenseIdOnServer(String expenseIdOnServer) {
        // An empty server id is stored as null
        if (expenseIdOnServer != null && expenseIdOnServer.length() == 0) {
            this.expenseIdOnServer = null;
        } else {
            this.expenseIdOnServer = expenseIdOnServer;
        }
    }

    public boolean isSyncedWithServer() {
        return syncedWithServer;
    }

    public void setSyncedWithServer(boolean syncedWithServer) {
        this.syncedWithServer = syncedWithServer;
    }

    public long getSyncedWithServerAt() {
        return syncedWithServerAt;
    }

    public void setSyncedWithServerAt(long syncedWithServerAt) {
        this.syncedWithServerAt = syncedWithServerAt;
    }

    public int getReceiptReaderStatus() {
        return receiptReaderStatus;
    }

    /**
     * No range check is done. A value outside 0 to 9 is stored as given, but it later makes
     * getReceiptReaderStatusString(int), and so toString, throw IllegalStateException.
     */
    public void setReceiptReaderStatus(int receiptReaderStatus) {
        this.receiptReaderStatus = receiptReaderStatus;
    }

    /**
     * Starts as "" from EMPTY, not null.
     */
    public String getCustomField1Value() {
        return customField1Value;
    }

    public void setCustomField1Value(String customField1Value) {
        this.customField1Value = customField1Value;
    }

    public String getCustomField2Value() {
        return customField2Value;
    }

    public void setCustomField2Value(String customField2Value) {
        this.customField2Value = customField2Value;
    }

    public String getCustomField3Value() {
        return customField3Value;
    }

    public void setCustomField3Value(String customField3Value) {
        this.customField3Value = customField3Value;
    }

    public String getCustomField4Value() {
        return customField4Value;
    }

    public String getCustomField5Value() {
        return customField5Value;
    }

    public String getCustomField6Value() {
        return customField6Value;
    }

    public void setCustomField4Value(String customField4Value) {
        this.customField4Value = customField4Value;
    }

    /**
     * Same storage rule as fields 1 to 4. The setter writes the value through unchanged, null
     * included.
     */
    public void setCustomField5Value(String customFieldValue) {
        this.customField5Value = customFieldValue;
    }

    public void setCustomField6Value(String customFieldValue) {
        this.customField6Value = customFieldValue;
    }

    public String getCustomField7Value() {
        return customField7Value;
    }

    public void setCustomField7Value(String customField7Value) {
        this.customField7Value = customField7Value;
    }

    public void setRemoteCurrencyAmountInCents(long remoteCurrencyAmountInCents) {
        this.remoteCurrencyAmountInCents = remoteCurrencyAmountInCents;
    }

    public long getRemoteCurrencyAmountInCents() {
        return remoteCurrencyAmountInCents;
    }

    /**
     * Same cent conversion as setAmount, applied to the foreign-currency amount.
     */
    public void setRemoteCurrencyAmount(double amount) {
        this.remoteCurrencyAmountInCents = NumberHelper.getAsLongRoundedUpToCents(amount);
    }

    /**
     * Divides the stored cents by 100.0, so 2599 reads back as 25.99.
     */
    public double getRemoteCurrencyAmount() {
        return remoteCurrencyAmountInCents / 100.0;
    }

    public void setHomeCurrency(String currencyName) {
        this.homeCurrency = currencyName;
    }

    public String getHomeCurrency() {
        return homeCurrency;
    }

    public void setRemoteCurrency(String currencyName) {
        this.remoteCurrency = currencyName;
    }

    public String getRemoteCurrency() {
        return remoteCurrency;
    }

    public void setExchangeRate(double rate) {
        this.exchangeRate = rate;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Needs both a non-null remote currency and a nonzero rate. An empty currency string still
     * counts, and a rate of 0, the field default, turns conversion off.
     */
    public boolean isCurrencyConversionEnabled() {
        return remoteCurrency != null && exchangeRate != 0;
    }

    public void setExpenseType(int type) {
        this.expenseType = type;
    }

    public int getExpenseType() {
        return expenseType;
    }

    /**
     * The type predicates compare against the TYPE constants declared near the end of the class. A
     * code such as 3 matches none of the four.
     */
    public boolean isNormalExpense() {
        return expenseType == TYPE_NORMAL;
    }

    public boolean isMileageExpense() {
        return expenseType == TYPE_MILEAGE;
    }

    public boolean isTimeTrackingExpense() {
        return expenseType == TYPE_TIME_TRACKING;
    }

    public boolean isIncome() {
        return expenseType == TYPE_INCOME;
    }

    /**
     * Translates the local type code into the server's code: normal 0 becomes "0", mileage 1
     * becomes "2", time tracking 2 becomes "3", and income 4 becomes "4". Any other code, such as
     * 3, throws IllegalArgumentException with the bad value in its message, so the null initial
     * value is never returned.
     */
    public String getServerExpenseType() {
        String serverType = null;
        if (isNormalExpense()) {
            serverType = SERVER_TYPE_NORMAL;
        } else if (isMileageExpense()) { serverType = SERVER_TYPE_MILEAGE; }
        else if (isTimeTrackingExpense()) { serverType = SERVER_TYPE_TIME_TRACKING; }
        else if (isIncome()) { serverType = SERVER_TYPE_INCOME; }
        else { throw new IllegalArgumentException("invalid expenseType(" + expenseType + ")");
        }
        return serverType;
    }

    public void setDescriptionSetManually(boolean flag) {
        this.descriptionSetManually = flag;
    }

    public boolean isDescriptionSetManually() {
        return descriptionSetManually;
    }

    public void setTravelInfo(String travelInfo) {
        this.travelInfo = travelInfo;
    }

    public String getTravelInfo() {
        return travelInfo;
    }

    public void setMileageRate(double mileageRate) {
        this.mileageRate = mileageRate;
    }

    /**
     * A plain double with no unit conversion. The unit is given by the distanceMeasure code.
     */
    public double getMileageRate() {
        return mileageRate;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Holds an int code that toString turns into a name through
     * MileageMeasure.getInternalNameById.
     */
    public void setDistanceMeasure(int distanceMeasure) {
        this.distanceMeasure = distanceMeasure;
    }

    public int getDistanceMeasure() {
        return distanceMeasure;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setStartOdometer(double startOdometer) {
        this.startOdometer = startOdometer;
    }

    public double getStartOdometer() {
        return startOdometer;
    }

    public void setEndOdometer(double endOdometer) {
        this.endOdometer = endOdometer;
    }

    public double getEndOdometer() {
        return endOdometer;
    }

    /**
     * Holds a long timestamp that toString formats through DateHelper.format, as it does
     * createdAt, updatedAt and syncedWithServerAt.
     */
    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public void setTimeRate(double timeRate) {
        this.timeRate = timeRate;
    }

    public double getTimeRate() {
        return timeRate;
    }

    public void setTimeTotal(double timeTotal) {
        this.timeTotal = timeTotal;
    }

    public double getTimeTotal() {
        return timeTotal;
    }

    /**
     * Holds an int code that toString turns into a name through TimeMeasure.getInternalNameById.
     */
    public void setTimeMeasure(int timeMeasure) {
        this.timeMeasure = timeMeasure;
    }

    public int getTimeMeasure() {
        return timeMeasure;
    }

    /**
     * No range check. A code outside 0 to 6 prints with an empty label, for example "9 ()".
     */
    public void setBusinessWorkflowState(int businessWorkflowState) {
        this.businessWorkflowState = businessWorkflowState;
    }

    public int getBusinessWorkflowState() {
        return businessWorkflowState;
    }

    /**
     * Compares the stored code with one BUSINESS_WORKFLOW_STATE constant by plain equality.
     */
    public boolean isBusinessWorkflowState(int state) {
        return businessWorkflowState == state;
    }

    public void setReadButNotConfirmed(boolean readButNotConfirmed) {
        this.readButNotConfirmed = readButNotConfirmed;
    }

    public boolean isReadButNotConfirmed() {
        return readButNotConfirmed;
    }

    public void setCreditCardTransaction(boolean ccTransaction) {
        this.creditCardTransaction = ccTransaction;
    }

    public boolean isCreditCardTransaction() {
        return creditCardTransaction;
    }

    public void setUnreviewedCreditCardTransaction(boolean unreviewedCreditCardTransaction) {
        this.unreviewedCreditCardTransaction = unreviewedCreditCardTransaction;
    }

    public boolean isUnreviewedCreditCardTransaction() {
        return unreviewedCreditCardTransaction;
    }

    public void setTax1Percent(double tax1Percent) {
        this.tax1Percent = tax1Percent;
    }

    public double getTax1Percent() {
        return tax1Percent;
    }

    public void setTax2Percent(double tax2Percent) {
        this.tax2Percent = tax2Percent;
    }

    public double getTax2Percent() {
        return tax2Percent;
    }

    public void setTax1Amount(double tax1Amount) {
        this.tax1Amount = tax1Amount;
    }

    public double getTax1Amount() {
        return tax1Amount;
    }

    public void setTax2Amount(double tax2Amount) {
        this.tax2Amount = tax2Amount;
    }

    public double getTax2Amount() {
        return tax2Amount;
    }

    /**
     * Plain flag, set false by the constructor and printed as "shouldEnableTaxesManually" in
     * toString.
     */
    public void setShouldEnableTaxFeatureManually(boolean value) {
        this.shouldEnableTaxFeatureManually = value;
    }

    public boolean isShouldEnableTaxFeatureManually() {
        return shouldEnableTaxFeatureManually;
    }

    /**
     * Stores the filer text. toString does not print this field.
     */
    public void setFiledby(String filedby) {
        this.filedBy = filedby;
    }

    public String getFiledBy() {
        return filedBy;
    }

    /**
     * True only for normal expenses (type 0) whose status is 6 or 7 (reading) or 4, 8 or 9
     * (error). Mileage, time-tracking and income expenses never count, whatever their status, and
     * statuses 0, 1, 2, 3 and 5 are excluded. For example, a normal expense at status 8 returns
     * true.
     */
    public boolean isAwaitingOCRResults() {
        return isNormalExpense() && (isInReadingState() || isInReadingErrorState());
    }

    /**
     * An int count of milliseconds since midnight. toString prints both the raw number and the
     * DateHelper.formatMillisSinceDayStart form.
     */
    public int getMillisSinceDayStart() {
        return millisSinceDayStart;
    }

    public void setMillisSinceDayStart(int millisSinceDayStart) {
        this.millisSinceDayStart = millisSinceDayStart;
    }

  /**
   * Builds a one-line dump of the fields in the form "Expense [id: ...; ...]". It covers every
   * field except parentId, parentIdOnServer and filedBy. Amounts are printed as decimals derived
   * from cents, timestamps go through DateHelper.format, and the code fields are printed with a
   * bracketed label.
   */
  @Override
  public String toString() {
    // Particles are appended in a fixed order that does not follow their numbers: 21 comes right
    // after 00, and 35, 37 and 36 come before 02. Each particle carries the separator and label
    // for the value after it. The capacity of 1300 only presizes the buffer; longer output still
    // grows it. The reader-status step throws IllegalStateException for a code outside 0 to 9, so
    // toString throws too.
    StringBuilder result =
      new StringBuilder(1300)
        .append(TO_STR_PARTICLE_00)
        .append(id)
        .append(TO_STR_PARTICLE_21)
        .append(getExpenseTypeAsString(expenseType))
        .append(TO_STR_PARTICLE_01)
        .append(StringHelper.getForToString(expenseIdOnServer))
        .append(TO_STR_PARTICLE_35)
        .append(readButNotConfirmed)
        .append(TO_STR_PARTICLE_37)
        .append(creditCardTransaction)
        .append(TO_STR_PARTICLE_36)
        .append(unreviewedCreditCardTransaction)
        .append(TO_STR_PARTICLE_02)
        .append(NumberHelper.format(getAmount()))
        .append(TO_STR_PARTICLE_03)
        .append(StringHelper.getForToString(homeCurrency))
        .append(TO_STR_PARTICLE_04)
        .append(NumberHelper.format(exchangeRate))
        .append(TO_STR_PARTICLE_05)
        .append(NumberHelper.format(getRemoteCurrencyAmount()))
        .append(TO_STR_PARTICLE_06)
        .append(StringHelper.getForToString(remoteCurrency))
        .append(TO_STR_PARTICLE_07)
        .append(StringHelper.getForToString(vendor))
        .append(TO_STR_PARTICLE_08)
        .append(StringHelper.getForToString(imagePath))
        .append(TO_STR_PARTICLE_09)
        .append(getReceiptReaderStatusString(receiptReaderStatus))
        .append(TO_STR_PARTICLE_10)
        .append(StringHelper.getForToString(description))
        .append(TO_STR_PARTICLE_11)
        .append(date)
        .append(TO_STR_PARTICLE_45)
        .append(millisSinceDayStart)
        .append(" ms (")
        .append(DateHelper.formatMillisSinceDayStart(millisSinceDayStart))
        .append(')')
        .append(TO_STR_PARTICLE_12)
        .append(imageUploadedToServer)
        .append(TO_STR_PARTICLE_13)
        .append(syncedWithServer)
        .append(TO_STR_PARTICLE_14)
        .append(DateHelper.format(createdAt))
        .append(TO_STR_PARTICLE_15)
        .append(DateHelper.format(updatedAt))
        .append(TO_STR_PARTICLE_16)
        .append(DateHelper.format(syncedWithServerAt))
        .append(TO_STR_PARTICLE_17)
        .append(StringHelper.getForToString(customField1Value))
        .append(TO_STR_PARTICLE_18)
        .append(StringHelper.getForToString(customField2Value))
        .append(TO_STR_PARTICLE_19)
        .append(StringHelper.getForToString(customField3Value))
        .append(TO_STR_PARTICLE_20)
        .append(StringHelper.getForToString(customField4Value))
        .append(TO_STR_PARTICLE_46)
        .append(StringHelper.getForToString(customField5Value))
        .append(TO_STR_PARTICLE_47)
        .append(StringHelper.getForToString(customField6Value))
        .append(TO_STR_PARTICLE_48)
        .append(StringHelper.getForToString(customField7Value))
        .append(TO_STR_PARTICLE_22)
        .append(descriptionSetManually)
        .append(TO_STR_PARTICLE_23)
        .append(StringHelper.getForToString(travelInfo))
        .append(TO_STR_PARTICLE_24)
        .append(NumberHelper.format(mileageRate))
        .append(TO_STR_PARTICLE_25)
        .append(NumberHelper.format(distance))
        .append(TO_STR_PARTICLE_26)
        .append(MileageMeasure.getInternalNameById(distanceMeasure))
        .append(TO_STR_PARTICLE_27)
        .append(StringHelper.getForToString(fromAddress))
        .append(TO_STR_PARTICLE_28)
        .append(StringHelper.getForToString(toAddress))
        .append(TO_STR_PARTICLE_43)
        .append(StringHelper.getForToString(Double.valueOf(startOdometer)))
        .append(TO_STR_PARTICLE_44)
        .append(StringHelper.getForToString(Double.valueOf(endOdometer)))
        .append(TO_STR_PARTICLE_29)
        .append(DateHelper.format(startedAt))
        .append(TO_STR_PARTICLE_30)
        .append(DateHelper.format(finishedAt))
        .append(TO_STR_PARTICLE_31)
        .append(NumberHelper.format(timeRate))
        .append(TO_STR_PARTICLE_32)
        .append(NumberHelper.format(timeTotal))
        .append(TO_STR_PARTICLE_33)
        .append(TimeMeasure.getInternalNameById(timeMeasure))
        .append(TO_STR_PARTICLE_34)
        .append(getBusinessWorkflowStateForToString(businessWorkflowState))
        .append(TO_STR_PARTICLE_38)
        .append(NumberHelper.format(tax1Percent))
        .append(TO_STR_PARTICLE_39)
        .append(NumberHelper.format(tax2Percent))
        .append(TO_STR_PARTICLE_40)
        .append(NumberHelper.format(tax1Amount))
        .append(TO_STR_PARTICLE_41)
        .append(NumberHelper.format(tax2Amount))
        .append(TO_STR_PARTICLE_42)
        .append(shouldEnableTaxFeatureManually)
        .append(']');

    // The closing bracket appended last pairs with the "[" at the start of TO_STR_PARTICLE_00.
    return result.toString();
  }

    /**
     * Relies on id 0 as the marker for a record that has no id yet, which is the field's default
     * value.
     */
    public boolean isNewRecord() {
        return id == 0;
    }

    /**
     * Covers only the two in-progress codes, 6 and 7, that the status transition methods move to
     * and from.
     */
    public boolean isInReadingState() {
        return (receiptReaderStatus == STATUS_MARKED_FOR_UPLOAD) || (receiptReaderStatus == STATUS_WAITING_READER_RESULT);
    }

    /**
     * Covers codes 4, 8 and 9. Code 4 is not produced by makeExpenseStatusErrorReading, but
     * makeExpenseStatusReading still moves it on.
     */
    public boolean isInReadingErrorState() {
        return (receiptReaderStatus == STATUS_ERROR_IN_SUBMIT) || (receiptReaderStatus == STATUS_ERROR_SUBMIT_INPROGRESS) || (receiptReaderStatus == STATUS_ERROR_READING);
    }

    /**
     * Maps 4 and 8 to 6 and maps 9 to 7. It returns true only when the status changed. For
     * example, status 9 becomes 7 and returns true, while status 6 stays 6 and returns false. Only
     * the in-memory field changes; nothing is saved here.
     */
    public boolean makeExpenseStatusReading() {
        // Only error states are moved back to a reading state
        boolean modified = true;
        if (receiptReaderStatus == STATUS_ERROR_IN_SUBMIT) {
            // Both submit-error codes, 4 and 8, go back to the marked-for-upload state rather than
            // to waiting-for-result.
            receiptReaderStatus = STATUS_MARKED_FOR_UPLOAD;
        } else if (receiptReaderStatus == STATUS_ERROR_SUBMIT_INPROGRESS) {
            receiptReaderStatus = STATUS_MARKED_FOR_UPLOAD;
        } else if (receiptReaderStatus == STATUS_ERROR_READING) {
            receiptReaderStatus = STATUS_WAITING_READER_RESULT;
        } else {
            modified = false;
        }
        return modified;
    }

    /**
     * Reverse of makeExpenseStatusReading for the in-progress codes: 6 becomes 8 and 7 becomes 9,
     * returning true. Every other code is left as it is and returns false. A round trip from 4
     * goes 4 to 6 and then to 8, not back to 4.
     */
    public boolean makeExpenseStatusErrorReading() {
        boolean modified = true;
        if (receiptReaderStatus == STATUS_MARKED_FOR_UPLOAD) {
            receiptReaderStatus = STATUS_ERROR_SUBMIT_INPROGRESS;
        } else if (receiptReaderStatus == STATUS_WAITING_READER_RESULT) {
            receiptReaderStatus = STATUS_ERROR_READING;
        } else {
            modified = false;
        }
        return modified;
    }

    /**
     * Picks the list icon for a status. The five reading and error codes 4, 6, 7, 8 and 9 show
     * receipt_sync, and 5 (image missing) shows add_picture. Codes 0, 2 and 3, and any unknown
     * code through the default branch, show the plain receipt. Status 1 has no case of its own and
     * also gets receipt through the default.
     */
    public static int getIconId(int receipt_Reader_Status) {
        int iconId;
        switch (receipt_Reader_Status) {
            case Expense.STATUS_WAITING_UPLOAD:
                iconId = R.drawable.receipt;
                break;
            case Expense.STATUS_IMAGE_MISSING:
                iconId = R.drawable.add_picture;
                break;
            case Expense.STATUS_SUBMIT_INPROGRESS:
                iconId = R.drawable.receipt;
                break;
            case Expense.STATUS_ERROR_IN_SUBMIT:
                iconId = R.drawable.receipt_sync;
                break;
            case Expense.STATUS_MARKED_FOR_UPLOAD:
                iconId = R.drawable.receipt_sync;
                break;
            case Expense.STATUS_WAITING_READER_RESULT:
                iconId = R.drawable.receipt_sync;
                break;
            case Expense.STATUS_ERROR_SUBMIT_INPROGRESS:
                iconId = R.drawable.receipt_sync;
                break;
            case Expense.STATUS_ERROR_READING:
                iconId = R.drawable.receipt_sync;
                break;
            case Expense.STATUS_NOT_APPLICABLE:
                iconId = R.drawable.receipt;
                break;
            default:
                iconId = R.drawable.receipt;
                break;
        }
        return iconId;
    }

    /**
     * Localized counterpart of getReceiptReaderStatusString(int). It returns only the resource
     * text, without the numeric prefix, and throws IllegalStateException for any code outside 0 to
     * 9. The context is used only for getString.
     */
    public static String getReceiptReaderStatusString(int Receipt_Reader_Status, Context context) {
        switch (Receipt_Reader_Status) {
            case 0:
                return context.getString(R.string.expense_rr_status_not_applicable);
            case 1:
                return context.getString(R.string.expense_rr_status_submitted_to_reader);
            case 2:
                return context.getString(R.string.expense_rr_status_submit_inprogress_str);
            case 3:
                return context.getString(R.string.expense_rr_status_waiting_upload_str);
            case 4:
                return context.getString(R.string.expense_rr_status_error_in_submit_str);
            case 5:
                return context.getString(R.string.expense_rr_status_image_missing_str);
            case 6:
                return context.getString(R.string.expense_rr_status_marked_for_upload_str);
            case 7:
                return context.getString(R.string.expense_rr_status_waiting_reader_result_str);
            case 8:
                // Codes 8 and 9 reuse the same error resource as code 4, so all three error states
                // read the same to the user.
                return context.getString(R.string.expense_rr_status_error_in_submit_str);
            case 9:
                return context.getString(R.string.expense_rr_status_error_in_submit_str);
            default:
                throw new IllegalStateException();
        }
    }

    // Expense types
    public static final int TYPE_NORMAL = 0;
    /**
     * Type code 3 is not defined. getExpenseTypeAsString labels it normal, and
     * getServerExpenseType rejects it.
     */
    public static final int TYPE_MILEAGE = 1;
    public static final int TYPE_TIME_TRACKING = 2;
    public static final int TYPE_INCOME = 4;

    //aka servertype
    public static final String SERVER_TYPE_NORMAL = "0";
    /**
     * Server codes differ from the local ones for mileage (1 to "2") and time tracking (2 to "3").
     * getServerExpenseType is the translation between them in this class.
     */
    public static final String SERVER_TYPE_MILEAGE = "2";
    public static final String SERVER_TYPE_TIME_TRACKING = "3";
    public static final String SERVER_TYPE_INCOME = "4";

    /**
     * Pieces of toString output, each holding the separator and label that precede one value.
     */
    private static final String TO_STR_PARTICLE_00 = "Expense [id: ";
    private static final String TO_STR_PARTICLE_01 = "; expenseIdOnServer: ";
    private static final String TO_STR_PARTICLE_02 = "; amount: ";
    private static final String TO_STR_PARTICLE_03 = "; homeCurrency: ";
    private static final String TO_STR_PARTICLE_04 = "; exchangeRate: ";
    private static final String TO_STR_PARTICLE_05 = "; remoteCurrencyAmount: ";
    private static final String TO_STR_PARTICLE_06 = "; remoteCurrency: ";
    private static final String TO_STR_PARTICLE_07 = "; vendor: ";
    private static final String TO_STR_PARTICLE_08 = "; imagePath: ";
    private static final String TO_STR_PARTICLE_09 = "; receiptReaderStatus: ";
    private static final String TO_STR_PARTICLE_10 = "; description: ";
    private static final String TO_STR_PARTICLE_11 = "; date: ";
    private static final String TO_STR_PARTICLE_12 = "; imageUploadedToServer: ";
    private static final String TO_STR_PARTICLE_13 = "; syncedWithServer: ";
    private static final String TO_STR_PARTICLE_14 = "; createdAt: ";
    private static final String TO_STR_PARTICLE_15 = "; updatedAt: ";
    private static final String TO_STR_PARTICLE_16 = "; syncedWithServerAt: ";
    private static final String TO_STR_PARTICLE_17 = "; custom_field_value1: ";
    private static final String TO_STR_PARTICLE_18 = "; custom_field_value2: ";
    private static final String TO_STR_PARTICLE_19 = "; custom_field_value3: ";
    private static final String TO_STR_PARTICLE_20 = "; custom_field_value4: ";
    private static final String TO_STR_PARTICLE_21 = "; expenseType: ";
    private static final String TO_STR_PARTICLE_22 = "; descriptionSetManually: ";
    private static final String TO_STR_PARTICLE_23 = "; travelInfo: ";
    private static final String TO_STR_PARTICLE_24 = "; mileageRate: ";
    private static final String TO_STR_PARTICLE_25 = "; distance: ";
    /**
     * Ends with a double quote that TO_STR_PARTICLE_27 closes, so the distance measure name prints
     * quoted. The two must stay adjacent around that value.
     */
    private static final String TO_STR_PARTICLE_26 = "; distanceMeasure: \"";
    private static final String TO_STR_PARTICLE_27 = "\"; fromAddress: ";
    private static final String TO_STR_PARTICLE_28 = "; toAddress: ";
    private static final String TO_STR_PARTICLE_29 = "; startedAt: ";
    private static final String TO_STR_PARTICLE_30 = "; finishedAt: ";
    private static final String TO_STR_PARTICLE_31 = "; timeRate: ";
    private static final String TO_STR_PARTICLE_32 = "; timeTotal: ";
    /**
     * Opens a quote that TO_STR_PARTICLE_34 closes around the time measure name, the same pairing
     * as 26 and 27.
     */
    private static final String TO_STR_PARTICLE_33 = "; timeMeasure: \"";
    private static final String TO_STR_PARTICLE_34 = "\"; businessWorkflowState: ";
    private static final String TO_STR_PARTICLE_35 = "; readButNotConfirmed: ";
    private static final String TO_STR_PARTICLE_36 = "; unreviewedCCTransaction: ";
    private static final String TO_STR_PARTICLE_37 = "; CCTransaction: ";
    private static final String TO_STR_PARTICLE_38 = "; tax1%: ";
    private static final String TO_STR_PARTICLE_39 = "; tax2%: ";
    private static final String TO_STR_PARTICLE_40 = "; tax1Amount: ";
    private static final String TO_STR_PARTICLE_41 = "; tax2Amount: ";
    private static final String TO_STR_PARTICLE_42 = "; shouldEnableTaxesManually: ";
    private static final String TO_STR_PARTICLE_43 = "; startOdometer: ";
    private static final String TO_STR_PARTICLE_44 = "; endOdometer: ";
    private static final String TO_STR_PARTICLE_45 = "; time: ";
    private static final String TO_STR_PARTICLE_46 = "; custom_field_value5: ";
    private static final String TO_STR_PARTICLE_47 = "; custom_field_value6: ";
    private static final String TO_STR_PARTICLE_48 = "; custom_field_value7: ";

    /**
     * Each label starts with a space so it reads cleanly after the numeric code, for example "1
     * (mileage)".
     */
    private static final String TYPE_NORMAL_STR = " (normal)";
    private static final String TYPE_MILEAGE_STR = " (mileage)";
    private static final String TYPE_TIME_TRACKING_STR = " (time-tracking)";
    private static final String TYPE_INCOME_STR = " (income)";

    /**
     * Returns a StringBuilder holding the code followed by its label, for example 2 gives "2
     * (time-tracking)". Any code outside 1, 2 and 4 falls to the default branch and is labelled
     * normal, so 3 gives "3 (normal)". toString appends the builder directly.
     */
    public static StringBuilder getExpenseTypeAsString (int expenseType) {
        StringBuilder result = new StringBuilder();
        result.append(expenseType);
        switch (expenseType) {
            case TYPE_MILEAGE: result.append(TYPE_MILEAGE_STR); break;
            case TYPE_TIME_TRACKING: result.append(TYPE_TIME_TRACKING_STR); break;
            case TYPE_INCOME: result.append(TYPE_INCOME_STR); break;
            default: result.append(TYPE_NORMAL_STR); break;
        }
        return result;
    }

    /**
     * Combines the code with its English label, so 3 gives "3 (Reimbursed)" and 0 gives "0
     * (Draft)". An unknown code such as 7 gives "7 ()".
     */
    public static String getBusinessWorkflowStateForToString(int businessWorkflowState) {
        return businessWorkflowState + " (" + getBusinessWorkflowStateStr(businessWorkflowState) + ")";
    }

    /**
     * Localized label lookup through the given Context. It returns "" rather than throwing for a
     * code outside 0 to 6.
     */
    public static String getBusinessWorkflowStateStr(int businessWorkflowState, Context resources) {
        switch (businessWorkflowState) {
            case BUSINESS_WORKFLOW_STATE_NEW:
                return resources.getString(R.string.expense_biz_workflow_state_new);
            case BUSINESS_WORKFLOW_STATE_DELETED:
                return resources.getString(R.string.expense_biz_workflow_state_deleted);
            case BUSINESS_WORKFLOW_STATE_APPROVED:
                return resources.getString(R.string.expense_biz_workflow_state_approved);
            case BUSINESS_WORKFLOW_STATE_REIMBURSED:
                // State 3 reads its text from the expense_biz_workflow_state_sent_to_payroll
                // resource, not from a resource named after reimbursement.
                return resources.getString(R.string.expense_biz_workflow_state_sent_to_payroll);
            case BUSINESS_WORKFLOW_STATE_DENIED:
                return resources.getString(R.string.expense_biz_workflow_state_denied);
            case BUSINESS_WORKFLOW_STATE_ARCHIVED:
                return resources.getString(R.string.expense_biz_workflow_state_archived);
            case BUSINESS_WORKFLOW_STATE_SUBMITTED:
                return resources.getString(R.string.expense_biz_workflow_state_submitted);
            default:
                return "";
        }
    }

    /**
     * Private overload picked by parameter list. It returns the fixed English labels used in
     * toString output, with "" for unknown codes.
     */
    private static String getBusinessWorkflowStateStr(int businessWorkflowState) {
        switch (businessWorkflowState) {
            case BUSINESS_WORKFLOW_STATE_NEW:
                return DRAFT;
            case BUSINESS_WORKFLOW_STATE_DELETED:
                return DELETED;
            case BUSINESS_WORKFLOW_STATE_APPROVED:
                return APPROVED;
            case BUSINESS_WORKFLOW_STATE_REIMBURSED:
                return REIMBURSED;
            case BUSINESS_WORKFLOW_STATE_DENIED:
                return DENIED;
            case BUSINESS_WORKFLOW_STATE_ARCHIVED:
                return ARCHIVED;
            case BUSINESS_WORKFLOW_STATE_SUBMITTED:
                return SUBMITTED;
            default: return "";
        }
    }

    /**
     * Formats a status for toString as the code, a space and a bracketed label, for example 7
     * gives "7 (Reading...)" and 5 gives "5 (Receipt image missing)". Any code outside 0 to 9
     * throws IllegalStateException before anything is returned.
     */
    public static String getReceiptReaderStatusString(int receiptReaderStatus) {
        StringBuilder result = new StringBuilder();
        result.append(receiptReaderStatus).append(' ');

        switch (receiptReaderStatus) {
            case Expense.STATUS_NOT_APPLICABLE:
                result.append(STATUS_NOT_APPLICABLE_STR);
                break;
            case Expense.STATUS_SUBMITTED_TO_READER:
                result.append(STATUS_SUBMITTED_TO_READER_STR);
                break;
            case Expense.STATUS_SUBMIT_INPROGRESS:
                result.append(STATUS_SUBMIT_INPROGRESS_STR);
                break;
            case Expense.STATUS_WAITING_UPLOAD:
                result.append(STATUS_WAITING_UPLOAD_STR);
                break;
            case Expense.STATUS_IMAGE_MISSING:
                result.append(STATUS_IMAGE_MISSING_STR);
                break;
            case Expense.STATUS_ERROR_IN_SUBMIT:
                result.append(STATUS_ERROR_IN_SUBMIT_STR);
                break;
            case Expense.STATUS_MARKED_FOR_UPLOAD:
                result.append(STATUS_MARKED_FOR_UPLOAD_STR);
                break;
            case Expense.STATUS_WAITING_READER_RESULT:
                result.append(STATUS_WAITING_READER_RESULT_STR);
                break;
            case Expense.STATUS_ERROR_SUBMIT_INPROGRESS:
                // Codes 8 and 9 print the same "(Error Reading)" text as code 4. Only the leading
                // number tells them apart.
                result.append(STATUS_ERROR_IN_SUBMIT_STR);
                break;
            case Expense.STATUS_ERROR_READING:
                result.append(STATUS_ERROR_IN_SUBMIT_STR);
                break;
            default:
                throw new IllegalStateException();
        }
        return result.toString();
    }
}
