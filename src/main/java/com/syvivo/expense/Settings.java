/*
 * Keeps the app's user preferences in one shared object backed by a private Android
 * SharedPreferences file, and writes them back only when something has changed. getInstance builds
 * that single instance. Its constructor opens the file, reads the line phone number, loads each
 * stored value with a default and seeds the application's main GPS coordinates. Most setters
 * update a field under the object's lock and fold any change into one shared saved flag. save
 * checks that flag together with the saved state of the custom fields, currencies, mileage
 * locations, vendors and quotation objects, then writes everything in one commit and marks it all
 * saved.
 */
package com.syvivo.expense;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.currencyrates.QuotationsList;
import com.syvivo.expense.filtering.BusinessWorkflowStatesStruct;
import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.gps.addressdecoding.AutoDecodedAddress;
import com.syvivo.expense.model.Currencies;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.MileageLocations;
import com.syvivo.expense.model.MileageMeasure;
import com.syvivo.expense.model.Vendors;
import com.syvivo.expense.util.CustomFieldsListItemVisibilityHelper;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.StringHelper;

import java.util.UUID;

/**
 * All access goes through getInstance because the constructor is private. Most public methods
 * synchronize on the instance, so a setter and a concurrent save cannot interleave. The setters
 * return this, so several changes can be chained and then persisted by a single save call.
 */
public class Settings {

    /**
     * Each KEY_ constant is the SharedPreferences key for one setting. load reads and save writes
     * under the same string, so renaming a key leaves the old stored value behind, and load then
     * falls back to that setting's default.
     */
    private static final String KEY_WELCOME_WIZARD_SHOWN = "welcomeWizardShown";
    private static final String KEY_EULA_ACCEPTED = "eulaAccepted";
    private static final String KEY_EXIT_APP = "exitApp";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER_FULL_NAME = "userFullName";
    private static final String KEY_CUSTOM_FIELDS = "customFields";
    private static final String KEY_SKIP_LAUNCH_CAMERA_INFO = "skipLaunchCameraInfo";
    private static final String KEY_SKIP_SUBMITTED_TO_RR_INFO = "skipSubmittedToRRInfo";
    private static final String KEY_SKIP_CLEAR_EXPENSES_SUGGESTION = "skipclearExpensesSuggestion";
    private static final String KEY_SKIP_LAUNCHING_CUR_SETTINGS_INFO = "skipLaunchingCurSettingsInfo";
    private static final String KEY_SORTING_TYPE = "sortingType";
    private static final String KEY_TIME_RANGE_FILTER_TYPE = "timeRangeFilterType";
    private static final String KEY_SECONDARY_FILTER_TYPE = "secondaryFilterType";
    private static final String KEY_CUSTOM_FIELD1_FILTER_TYPE = "customField1Filter";
    private static final String KEY_CUSTOM_FIELD2_FILTER_TYPE = "customField2Filter";
    private static final String KEY_CUSTOM_FIELD3_FILTER_TYPE = "customField3Filter";
    private static final String KEY_CUSTOM_FIELD4_FILTER_TYPE = "customField4Filter";
    private static final String KEY_CUSTOM_FIELD5_FILTER_TYPE = "customField5Filter";
    private static final String KEY_CUSTOM_FIELD6_FILTER_TYPE = "customField6Filter";
    private static final String KEY_CUSTOM_FIELD7_FILTER_TYPE = "customField7Filter";
    private static final String KEY_CUSTOM_FIELD1_DEFAULT_VALUE = "cf1DefaultValue";
    private static final String KEY_CUSTOM_FIELD2_DEFAULT_VALUE = "cf2DefaultValue";
    private static final String KEY_CUSTOM_FIELD3_DEFAULT_VALUE = "cf3DefaultValue";
    private static final String KEY_CUSTOM_FIELD4_DEFAULT_VALUE = "cf4DefaultValue";
    private static final String KEY_CUSTOM_FIELD5_DEFAULT_VALUE = "cf5DefaultValue";
    private static final String KEY_CUSTOM_FIELD6_DEFAULT_VALUE = "cf6DefaultValue";
    private static final String KEY_CUSTOM_FIELD7_DEFAULT_VALUE = "cf7DefaultValue";
    private static final String KEY_CUSTOM_DATE_FROM = "customDateFrom";
    private static final String KEY_CUSTOM_DATE_TO = "customDateTo";
    private static final String KEY_CURRENCIES = "currencies";
    private static final String KEY_HOME_CURRENCY = "homeCurrency";
    private static final String KEY_REMOTE_CURRENCY = "remoteCurrency";
    private static final String KEY_CURRENCY_CONVERISION_ENABLED = "currencyConversionEnabled";
    private static final String KEY_EXCHANGE_RATE = "exchangeRate";
    private static final String KEY_USE_HTTPS = "useHttps";
    private static final String KEY_DATE_FORMAT_ID = "dateFormatId";
    private static final String KEY_MILEAGE_DISTANCE_MEASURE = "mileageMeasure";
    private static final String KEY_MILEAGE_DEFAULT_FROM = "mileageDefFrom";
    private static final String KEY_MILEAGE_DEFAULT_TO = "mileageDefTo";
    private static final String KEY_MILEAGE_RATE = "mileageRate";
    private static final String KEY_MILEAGE_DEFAULT_DISTANCE = "mileageDefDistance";
    private static final String KEY_MILEAGE_LAST_END_ODOMETER = "mileageLastEndOdometer";
    private static final String KEY_ASK_TO_EMAIL_EXPENSE_REPORT = "askToEmailExpenseReport";
    private static final String KEY_USE_GPS = "useGPS";
    private static final String KEY_LAST_GPS_COORDS = "lastGPSCoords";
    private static final String KEY_AUTO_SYNC_CARD_EXPENSES = "autoSyncCreditCardExpenses";
    /**
     * The key string differs from the field name cardsData, but load and save both go through this
     * constant, so the key is named in only one place.
     */
    private static final String KEY_CARDS_DATA = "icdata";
    private static final String KEY_TIME_MEASURE = "timeMeasure";
    private static final String KEY_TIME_RATE = "timeRate";
    private static final String KEY_CLOCK_DISPLAY_TYPE = "clockDisplayType";
    private static final String KEY_WORKFLOW_USER = "isWorkflowUser";
    
    /**
     * The seven bwFilter keys hold one enabled flag per business workflow state. load defaults all
     * of them to true except the deleted state, which defaults to false.
     */
    private static final String KEY_BUSINESS_WORKFLOW_NEW = "bwFilterNewStateEnabled";
    private static final String KEY_BUSINESS_WORKFLOW_DELETED = "bwFilterDeletedStateEnabled";
    private static final String KEY_BUSINESS_WORKFLOW_APPROVED = "bwFilterApprovedStateEnabled";
    private static final String KEY_BUSINESS_WORKFLOW_DENIED = "bwFilterDeniedStateEnabled";
    private static final String KEY_BUSINESS_WORKFLOW_ARCHIVED = "bwFilterArchivedStateEnabled";
    private static final String KEY_BUSINESS_WORKFLOW_SUBMITTED = "bwFilterSubmittedStateEnabled";
    private static final String KEY_BUSINESS_WORKFLOW_REIMBURSED = "bwFilterReimbursedStateEnabled";

    /**
     * Holds a millisecond timestamp written only through setCategoriesLastUpdated; load defaults
     * it to 0 when nothing is stored.
     */
    private static final String KEY_CATEGORIES_LAST_UPDATED = "categoriesLastUpdated";
	private static final String KEY_MILEAGE_LOCATIONS = "mileageLocations";
    private static final String KEY_VENDORS = "vendors";
	
	private static final String KEY_COMPUTE_TAX = "computeTax";
	private static final String KEY_TAX_1_PERCENT = "tax1Percent";
	private static final String KEY_TAX_2_PERCENT = "tax2Percent";
	
	/**
	 * Holds the generated device identifier; load creates and persists one the first time it finds
	 * this key missing.
	 */
	private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * Holds a long millisecond timestamp; when it is absent, load uses the start of the day 60
     * days back.
     */
    private static final String KEY_CC_SYNC_SINCE_DATE_TIME = "cc_SyncSinceDateTime";

    private static final String KEY_QUOTATIONS_LIST = "quotationsList";
    private static final String KEY_IS_MANAGER = "isManager";
    private static final String KEY_EXPENSE_LIST_USER = "expenseListUser";

    private static final String KEY_IS_BULK_EDIT_ENABLED = "isBulkEditEnabled";

    private static final String KEY_CUSTOM_FIELDS_LIST_ITEM_VISIBILITY = "cfListItemVisibilityData";
    private static final String KEY_AUTO_READ_CHECKBOX_ENABLED = "autoReadCheckBoxEnabled";
    private static final String KEY_LOAD_CUSTOM_CATEGORY_LISTS = "loadCustomCategoryLists";
    private static final String KEY_BULK_PHONE_SERVER_SYNC = "bulkPhoneServerSync";
    private static final String KEY_LAST_AUTO_DECODED_ADDRESS = "lastAutoDecodedAddress";

    /**
     * Name of the private preferences file opened by the constructor; every key above lives in
     * this one file.
     */
    private static final String PREFERENCES_KEY = "SyviVoSettings";

    /**
     * Default for most string settings, and the value save writes when quotationsList or
     * lastAutoDecodedAddress is null.
     */
    private static final String EMPTY_STR = "";
	
	private static final String TAG = "SyviVo Expense: Settings";
	/**
	 * The single shared instance, created lazily by getInstance and never replaced afterwards.
	 */
	private static Settings instance = null;

    /**
     * Dirty flag: true means no plain field has changed since the last successful save. Setters
     * AND their comparison into it, so once false it stays false until save commits. For example,
     * from a saved state, setExitApp(true) followed by setExitApp(false) still leaves it false.
     * The collaborator objects track their own saved state separately.
     */
    private boolean saved = true;
    private boolean welcomeWizardShown;
    private boolean exitApp;
    private boolean eulaAccepted;
    private String login;
    private String userFullName;
    private String password;
    /**
     * Parsed from its stored string in load and written back with toSettingsString. save consults
     * its own isSaved rather than the saved flag.
     */
    private CustomFields customFields;
    private boolean skipLaunchCameraInfo;
    private boolean skipSubmittedToRRInfo;
    private boolean skipClearExpensesSuggestion;
    private boolean skipLaunchingCurrencySettingsInfo;
    private String sortingType;
    private String timeRangeFilterType;
    private String secondaryFilterType;
    private String customField1FilterType;
    private String customField2FilterType;
    private String customField3FilterType;
    private String customField4FilterType;
    private String customField5FilterType;
    private String customField6FilterType;
    private String customField7FilterType;
    /**
     * Milliseconds; load defaults both bounds to the start of the current day.
     */
    private long customDateFrom;
    private long customDateTo;
    private String cf7DefaultValue;
    private String cf6DefaultValue;
    private String cf5DefaultValue;
    private String cf4DefaultValue;
    private String cf3DefaultValue;
    private String cf2DefaultValue;
    private String cf1DefaultValue;
    /**
     * Built in load from its stored string plus the home and remote currency codes, so those two
     * fields must already be read at that point.
     */
    private Currencies currencies;
    private String homeCurrency;
    private String remoteCurrency;
    private boolean currencyConversionEnabled;
    /**
     * A double in memory but a formatted string in storage; load falls back to 1.0 when the stored
     * text does not parse.
     */
    private double exchangeRate;
    private boolean useHttps;
    private int dateFormatId;
    /**
     * An id checked by autoFixDistanceMeasure against MileageMeasure; an id that lookup rejects is
     * reset to 0.
     */
    private int distanceMeasure;
    private double mileageRate;
    private String mileageDefaultFrom;
    private String mileageDefaultTo;
    private double mileageDefaultDistance;
    private double lastEndOdometer;
    private boolean askToEmailExpenseReport;
    private boolean useGPS;
    /**
     * Stays null when nothing was stored or the stored text failed to parse; save writes it only
     * when it is non-null.
     */
    private GPSCoordinates lastGPSCoordinates;
    private boolean autoSyncCreditCardExpenses;
    /**
     * Opaque string stored and returned as given; it is null until a value has been stored.
     */
    private String cardsData;
    private int timeMeasure;
    private double timeRate;
    private int clockDisplayType;
    private boolean isWorkflowUser;
    private boolean businessWorkflowFilterNewStateEnabled;
    private boolean businessWorkflowFilterDeletedStateEnabled;
    private boolean businessWorkflowFilterApprovedStateEnabled;
    private boolean businessWorkflowFilterDeniedStateEnabled;
    private boolean businessWorkflowFilterArchivedStateEnabled;
    private boolean businessWorkflowFilterSubmittedStateEnabled;
    private boolean businessWorkflowFilterReimbursedStateEnabled;
    /**
     * Milliseconds since the epoch, set from System.currentTimeMillis by setCategoriesLastUpdated.
     */
    private long categoriesLastUpdated;
	private MileageLocations mileageLocations;
    private Vendors vendors;


	private boolean computeTax;
	private double tax1Percent;
	private double tax2Percent;

	/**
	 * Set only in load, either from storage or freshly generated; no setter exists for it.
	 */
	private String deviceId;
    /**
     * Read from TelephonyManager on each construction and never persisted, so it takes no part in
     * save or the saved flag.
     */
    private String phoneNumber;

    /**
     * Millisecond timestamp exposed through getCC_SyncSinceDate and setCC_SyncSinceDate.
     */
    private long CC_SyncSinceDateTime;

    /**
     * May be null. save treats a null list as already saved and stores EMPTY_STR for it.
     */
    private QuotationsList quotationsList;
    private boolean isManager;
    private String expenseListUser;
    private boolean bulkEditEnabled;
    /**
     * Stored as given; load defaults it to
     * CustomFieldsListItemVisibilityHelper.getDefaultSettingsData().
     */
    private String cfListItemVisibilityData;
    private boolean autoReadCheckBoxEnabled;
    private boolean loadCustomCategoryLists;
    private boolean bulkPhoneServerSyncRequested;
    /**
     * Persisted as Base64 of its JSON text; null when nothing usable was stored.
     */
    private AutoDecodedAddress lastAutoDecodedAddress;

	/**
	 * Opened once in the constructor; load and save use it for every read and write.
	 */
	private SharedPreferences prefs;

	/**
	 * Creates the singleton on the first call, and the class-level lock keeps two threads from
	 * building two instances. Only the first caller's context is used to open preferences and read
	 * the phone number; later contexts are ignored because the instance already exists.
	 */
	public static synchronized Settings getInstance( Context ctx) {
		Log.d(TAG, "getInstance: entered");
		if( instance == null) {
			instance = new Settings( ctx);
        }
		return instance;
	}

    /**
     * Order matters here. prefs must be opened before load reads from it, and load must run before
     * the coordinate seeding, which needs lastGPSCoordinates restored.
     */
    private Settings( Context ctx) {
		Log.d(TAG, "constructor: enteted");
		prefs = ctx.getSharedPreferences( PREFERENCES_KEY, Context.MODE_PRIVATE);
        Log.d(TAG, "constructor: prefs = " + prefs);
        TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The value comes from the platform on every start and is held only in memory.
        phoneNumber = tMgr.getLine1Number();
        load( ctx);

        //  seed the application's main coordinates with the last stored ones
        if( lastGPSCoordinates != null) {
            ExpenseApplication app = (ExpenseApplication) ctx.getApplicationContext();
            // The write happens while holding the lock object the application hands out for its
            // main coordinates.
            synchronized( app.getMainCoordinatesLock()) {
                // Cloning gives the application its own object rather than the same reference held
                // in lastGPSCoordinates.
                app.setMainCoordinates( (GPSCoordinates) lastGPSCoordinates.clone());
            }
        }

        Log.d(TAG, "constructor: passed");
	}

	/**
	 * Writes every setting in one editor batch and commits synchronously. It returns at once when
	 * the saved flag, the four collection objects and the quotations list (when present) all
	 * report no change. If the commit fails, it throws SettingsNotSavedException before any flag
	 * is reset, so everything stays dirty and the next call writes again.
	 */
	public synchronized void save() throws SettingsNotSavedException {
        Log.d(TAG, "save: entered");

        // A null quotationsList counts as unchanged; otherwise its own isSaved decides.
        if( saved && customFields.isSaved() && currencies.isSaved() && mileageLocations.isSaved() && vendors.isSaved() &&
                ((quotationsList == null) || (quotationsList != null && quotationsList.isSaved()))) {
            Log.d(TAG, "save: has not been changed since last save, skipping..");
            return;
        }

		SharedPreferences.Editor e = prefs.edit();
        e.putBoolean( KEY_WELCOME_WIZARD_SHOWN, welcomeWizardShown);
        e.putBoolean( KEY_EULA_ACCEPTED, eulaAccepted);

        e.putBoolean( KEY_EXIT_APP, exitApp);
        e.putString( KEY_LOGIN, login);
        e.putString( KEY_PASSWORD, password);
        e.putString( KEY_USER_FULL_NAME, userFullName);
        // The collaborators serialize themselves; load rebuilds each one with the matching
        // fromSettingsString or constructor.
        e.putString( KEY_CUSTOM_FIELDS, customFields.toSettingsString());
        e.putBoolean( KEY_SKIP_LAUNCH_CAMERA_INFO, skipLaunchCameraInfo);
        e.putBoolean( KEY_SKIP_SUBMITTED_TO_RR_INFO, skipSubmittedToRRInfo);
        e.putBoolean( KEY_SKIP_CLEAR_EXPENSES_SUGGESTION, skipClearExpensesSuggestion);
        e.putBoolean( KEY_SKIP_LAUNCHING_CUR_SETTINGS_INFO, skipLaunchingCurrencySettingsInfo);
        e.putString( KEY_SORTING_TYPE, sortingType);
        e.putString( KEY_TIME_RANGE_FILTER_TYPE, timeRangeFilterType);
        e.putString( KEY_SECONDARY_FILTER_TYPE, secondaryFilterType);
        e.putString( KEY_CUSTOM_FIELD1_FILTER_TYPE, customField1FilterType);
        e.putString( KEY_CUSTOM_FIELD2_FILTER_TYPE, customField2FilterType);
        e.putString( KEY_CUSTOM_FIELD3_FILTER_TYPE, customField3FilterType);
        e.putString( KEY_CUSTOM_FIELD4_FILTER_TYPE, customField4FilterType);
        e.putString( KEY_CUSTOM_FIELD5_FILTER_TYPE, customField5FilterType);
        e.putString( KEY_CUSTOM_FIELD6_FILTER_TYPE, customField6FilterType);
        e.putString( KEY_CUSTOM_FIELD7_FILTER_TYPE, customField7FilterType);
        e.putString(KEY_CUSTOM_FIELD1_DEFAULT_VALUE, cf1DefaultValue);
        e.putString(KEY_CUSTOM_FIELD2_DEFAULT_VALUE, cf2DefaultValue);
        e.putString(KEY_CUSTOM_FIELD3_DEFAULT_VALUE, cf3DefaultValue);
        e.putString(KEY_CUSTOM_FIELD4_DEFAULT_VALUE, cf4DefaultValue);
        e.putString(KEY_CUSTOM_FIELD5_DEFAULT_VALUE, cf5DefaultValue);
        e.putString(KEY_CUSTOM_FIELD6_DEFAULT_VALUE, cf6DefaultValue);
        e.putString(KEY_CUSTOM_FIELD7_DEFAULT_VALUE, cf7DefaultValue);
        e.putLong( KEY_CUSTOM_DATE_FROM, customDateFrom);
        e.putLong( KEY_CUSTOM_DATE_TO, customDateTo);
        e.putString( KEY_CURRENCIES, currencies.toSettingsString());
        e.putString( KEY_REMOTE_CURRENCY, remoteCurrency);
        e.putString( KEY_HOME_CURRENCY, homeCurrency);
        e.putBoolean( KEY_CURRENCY_CONVERISION_ENABLED, currencyConversionEnabled);
        // Doubles are stored as strings from NumberHelper.format, and load parses them with
        // Double.parseDouble. If the formatted text ever stops parsing, load quietly uses that
        // field's default instead.
        e.putString( KEY_EXCHANGE_RATE, NumberHelper.format( exchangeRate));
        e.putBoolean( KEY_USE_HTTPS, useHttps);
        e.putInt( KEY_DATE_FORMAT_ID, dateFormatId);
        e.putInt( KEY_MILEAGE_DISTANCE_MEASURE, distanceMeasure);
        e.putString( KEY_MILEAGE_DEFAULT_FROM, mileageDefaultFrom);
        e.putString( KEY_MILEAGE_DEFAULT_TO, mileageDefaultTo);
        e.putString( KEY_MILEAGE_RATE, NumberHelper.format( mileageRate));
        e.putString( KEY_MILEAGE_DEFAULT_DISTANCE, NumberHelper.format(mileageDefaultDistance));
        e.putString( KEY_MILEAGE_LAST_END_ODOMETER, NumberHelper.format( lastEndOdometer));
        e.putBoolean( KEY_ASK_TO_EMAIL_EXPENSE_REPORT, askToEmailExpenseReport);
        e.putBoolean( KEY_USE_GPS, useGPS);
        // When the coordinates are null this key is left untouched, so coordinates stored earlier
        // remain in the file.
        if( lastGPSCoordinates != null) e.putString( KEY_LAST_GPS_COORDS, lastGPSCoordinates.toOptionsStr());
        e.putBoolean( KEY_AUTO_SYNC_CARD_EXPENSES, autoSyncCreditCardExpenses);
        e.putBoolean( KEY_WORKFLOW_USER, isWorkflowUser);
        e.putString( KEY_CARDS_DATA, cardsData);
        e.putInt( KEY_TIME_MEASURE, timeMeasure);
        e.putString( KEY_TIME_RATE, NumberHelper.format( timeRate));
        e.putInt( KEY_CLOCK_DISPLAY_TYPE, clockDisplayType);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_NEW, businessWorkflowFilterNewStateEnabled);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_DELETED, businessWorkflowFilterDeletedStateEnabled);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_APPROVED, businessWorkflowFilterApprovedStateEnabled);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_DENIED, businessWorkflowFilterDeniedStateEnabled);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_ARCHIVED, businessWorkflowFilterArchivedStateEnabled);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_SUBMITTED, businessWorkflowFilterSubmittedStateEnabled);
        e.putBoolean( KEY_BUSINESS_WORKFLOW_REIMBURSED, businessWorkflowFilterReimbursedStateEnabled);
	    e.putLong( KEY_CATEGORIES_LAST_UPDATED, categoriesLastUpdated);
		e.putString( KEY_MILEAGE_LOCATIONS, mileageLocations.toSettingsString());
        e.putString( KEY_VENDORS, vendors.toSettingsString());
		e.putBoolean( KEY_COMPUTE_TAX, computeTax);
		e.putString( KEY_TAX_1_PERCENT, NumberHelper.format( tax1Percent));
		e.putString( KEY_TAX_2_PERCENT, NumberHelper.format(tax2Percent));
		e.putString( KEY_DEVICE_ID, deviceId);
		e.putLong( KEY_CC_SYNC_SINCE_DATE_TIME, CC_SyncSinceDateTime);
		// toStorageStr pairs with QuotationsList.fromStorageStr in load.
		e.putString( KEY_QUOTATIONS_LIST, quotationsList != null ? quotationsList.toStorageStr() : EMPTY_STR);
		e.putBoolean( KEY_IS_MANAGER, isManager);
		e.putString( KEY_EXPENSE_LIST_USER, expenseListUser);
		e.putBoolean( KEY_IS_BULK_EDIT_ENABLED, bulkEditEnabled);
		e.putString( KEY_CUSTOM_FIELDS_LIST_ITEM_VISIBILITY, cfListItemVisibilityData);
        e.putBoolean( KEY_AUTO_READ_CHECKBOX_ENABLED, autoReadCheckBoxEnabled);
        e.putBoolean( KEY_LOAD_CUSTOM_CATEGORY_LISTS, loadCustomCategoryLists);
        e.putBoolean( KEY_BULK_PHONE_SERVER_SYNC, bulkPhoneServerSyncRequested);
        e.putString( KEY_LAST_AUTO_DECODED_ADDRESS,
                lastAutoDecodedAddress!= null ? StringHelper.encodeBase64( lastAutoDecodedAddress.toJSON().toString()) : EMPTY_STR);
        Log.d(TAG, "save: committing..");
		// commit blocks until the write finishes and reports success, which lets a failed write
		// become an exception here.
		if( !e.commit()) {
            Log.d(TAG, "save: failed to commit, going to throw exception..");
			throw new SettingsNotSavedException();
		}

        // Flags are reset only after a successful commit, so the next save with no new changes
        // returns early.
        saved = true;

        customFields.markSaved();
        currencies.markSaved();
        mileageLocations.markSaved();
        vendors.markSaved();
        if( quotationsList != null) {
            quotationsList.markSaved();
        }

        Log.d(TAG, "save: passed Ok");
	}

    /**
     * Read-only here: no setter for eulaAccepted exists, although load and save both handle its
     * key.
     */
    public synchronized boolean isEulaAccepted() {
        return eulaAccepted;
    }

    /**
     * Most setters below follow this shape: fold whether the value changed into saved, assign, log
     * and return this. Nothing is persisted until save is called.
     */
    public synchronized Settings setWelcomeWizardShown( boolean val) {
        saved = saved && welcomeWizardShown == val;
        welcomeWizardShown = val;
        Log.d(TAG, "welcomeWizardShown has been set to " + val);
        return this;
    }

    public synchronized boolean isWelcomeWizardShown() {
        return welcomeWizardShown;
    }

    public synchronized Settings setExitApp( boolean val) {
        saved = saved && exitApp == val;
        exitApp = val;
        Log.d(TAG, "exitApp has been set to " + val);
        return this;
    }

    public synchronized boolean isExitApp() {
        return exitApp;
    }

	/**
	 * Trims before comparing and storing, so "  abc " and "abc" count as the same value. A null
	 * argument throws NullPointerException from trim.
	 */
	public synchronized Settings setLogin(String val) {
        String v = val.trim();
        saved = saved && TextUtils.equals( login, v);
		login = v;
        Log.d(TAG, "login has been set to " + StringHelper.getForToString( v));
        return this;
	}

    public synchronized String getLogin() {
        // Trims again on the way out.
        return login.trim();
    }

    public synchronized Settings setPassword(String val) {
        // Uses the same trimming as setLogin; the log line leaves the value out.
        String v = val.trim();
        saved = saved && TextUtils.equals( password, v);
        password = v;
        Log.d(TAG, "password has been set");
        return this;
    }

    public synchronized String getPassword() {
        return password.trim();
    }

    public synchronized Settings setUserFullName(String val) {
        saved = saved && TextUtils.equals( userFullName, val);
        userFullName = val;
        Log.d(TAG, "userFullName has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getUserFullName() {
        return userFullName;
    }

	/**
	 * Reads the field without taking the object lock; the value is fixed once load finishes.
	 */
	public String getDeviceId() {
		return deviceId;
	}

    /**
     * Also unsynchronized; the value is fixed in the constructor.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

	/**
	 * Returns the field itself, not a copy. Edits that clear its saved state are written by the
	 * next save.
	 */
	public synchronized CustomFields getCustomFields() {
		return customFields;
	}

	/**
	 * Same sharing as getCustomFields: save checks mileageLocations.isSaved() for changes made
	 * through this reference.
	 */
	public synchronized MileageLocations getMileageLocations() {
		return mileageLocations;
	}

    /**
     * Same sharing: save checks vendors.isSaved().
     */
    public synchronized Vendors getVendors() {
        return vendors;
    }

    public synchronized boolean isSkipLaunchCameraInfo() {
        return skipLaunchCameraInfo;
    }

    /**
     * Uses the same change tracking as the other boolean setters, but without a log line.
     */
    public synchronized Settings setSkipLaunchCameraInfo( boolean val) {
        saved = saved && skipLaunchCameraInfo == val;
        this.skipLaunchCameraInfo = val;
        return this;
    }

    public synchronized boolean isSkipSubmittedToRRInfo() {
        return skipSubmittedToRRInfo;
    }

    public synchronized Settings setSkipSubmittedToRRInfo( boolean val) {
        saved = saved && skipSubmittedToRRInfo == val;
        skipSubmittedToRRInfo = val;
        return this;
    }

    public synchronized boolean isSkipClearExpensesSuggestion() {
        return skipClearExpensesSuggestion;
    }

    public synchronized Settings setSkipClearExpensesSuggestion( boolean val) {
        saved = saved && skipClearExpensesSuggestion == val;
        skipClearExpensesSuggestion = val;
        return this;
    }

    public synchronized boolean isSkipLaunchingCurrencySettingsInfo() {
        return skipLaunchingCurrencySettingsInfo;
    }

    public synchronized Settings setSkipLaunchingCurrencySettingsInfo( boolean val) {
        saved = saved && skipLaunchingCurrencySettingsInfo == val;
        skipLaunchingCurrencySettingsInfo = val;
        Log.d(TAG, "skipLaunchingCurrencySettingsInfo has been set to " + val);
        return this;
    }

    public synchronized Settings setSortingType( String val) {
        // TextUtils.equals accepts null on either side and treats two nulls as equal, so null
        // strings can be set and compared here.
        saved = saved && TextUtils.equals( sortingType, val);
        sortingType = val;
        Log.d(TAG, "sortingType has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getSortingType() {
        return sortingType;
    }

    public synchronized String getTimeRangeFilterType() {
        return timeRangeFilterType;
    }

    public synchronized Settings setTimeRangeFilterType( String val) {
        saved = saved && timeRangeFilterType == val;
        timeRangeFilterType = val;
        Log.d(TAG, "timeRangeFilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized String getSecondaryFilterType() {
        return secondaryFilterType;
    }

    public synchronized Settings setSecondaryFilterType( String val) {
        saved = saved && secondaryFilterType == val;
        secondaryFilterType = val;
        Log.d(TAG, "secondaryFilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized String getCustomField1FilterType() {
        return customField1FilterType;
    }

    public synchronized String getCustomField2FilterType() {
        return customField2FilterType;
    }

    public synchronized String getCustomField3FilterType() {
        return customField3FilterType;
    }

    public synchronized String getCustomField4FilterType() {
        return customField4FilterType;
    }

    public synchronized String getCustomField5FilterType() {
        return customField5FilterType;
    }

    public synchronized String getCustomField6FilterType() {
        return customField6FilterType;
    }

    public synchronized String getCustomField7FilterType() {
        return customField7FilterType;
    }


    /**
     * Millisecond lower bound of the custom date range; load defaults it to the start of today.
     */
    public synchronized long getCustomDateFrom() {
        return customDateFrom;
    }

    public synchronized long getCustomDateTo() {
        return customDateTo;
    }

    /**
     * The seven custom-field filter setters share this shape and differ only in the field and key
     * they touch.
     */
    public synchronized Settings setCustomField1FilterType( String val) {		
        saved = saved && TextUtils.equals( customField1FilterType, val);
        customField1FilterType = val;
        Log.d(TAG, "customField1FilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized Settings setCustomField2FilterType( String val) {		
        saved = saved && TextUtils.equals( customField2FilterType, val);
        customField2FilterType = val;
        Log.d(TAG, "customField2FilterType has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized Settings setCustomField3FilterType( String val) {		
        saved = saved && TextUtils.equals( customField3FilterType, val);
        customField3FilterType = val;
        Log.d(TAG, "customField3FilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized Settings setCustomField4FilterType( String val) {		
        saved = saved && TextUtils.equals( customField4FilterType, val);
        customField4FilterType = val;
        Log.d(TAG, "customField4FilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized Settings setCustomField5FilterType( String val) {		
        saved = saved && TextUtils.equals( customField5FilterType, val);
        customField5FilterType = val;
        Log.d(TAG, "customField5FilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized Settings setCustomField6FilterType( String val) {		
        saved = saved && TextUtils.equals( customField6FilterType, val);
        customField6FilterType = val;
        Log.d(TAG, "customField6FilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    public synchronized Settings setCustomField7FilterType( String val) {		
        saved = saved && TextUtils.equals( customField7FilterType, val);
        customField7FilterType = val;
        Log.d(TAG, "customField7FilterType has been set to " + StringHelper.getForToString( val));	
        return this;
    }

    /**
     * Takes milliseconds, compared with == as a long.
     */
    public synchronized Settings setCustomDateFrom( long val) {		
        saved = saved && customDateFrom == val;
        customDateFrom = val;
        Log.d(TAG, "customDateFrom has been set to " + val);	
        return this;
    }

    public synchronized Settings setCustomDateTo( long val) {		
        saved = saved && customDateTo == val;
        customDateTo = val;
        Log.d(TAG, "customDateTo has been set to " + val);	
        return this;
    }

    /**
     * Returns the shared Currencies object; save checks its isSaved for changes made through it.
     */
    public synchronized Currencies getCurrencies() {
        return currencies;
    }

    /**
     * The code is saved under KEY_HOME_CURRENCY and passed into the Currencies constructor on the
     * next load.
     */
    public synchronized Settings setHomeCurrency( String val) {
        saved = saved && TextUtils.equals( homeCurrency, val);
        homeCurrency = val;
        Log.d(TAG, "homeCurrency has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getHomeCurrency() {
        return homeCurrency;
    }

    /**
     * Like setHomeCurrency, this feeds the Currencies constructor on the next load.
     */
    public synchronized Settings setRemoteCurrency( String val) {
        saved = saved && TextUtils.equals( remoteCurrency, val);
        remoteCurrency = val;
        Log.d(TAG, "remoteCurrency has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getRemoteCurrency() {
        return remoteCurrency;
    }

    public synchronized Settings setCurrencyConversionEnabled( boolean val) {
        saved = saved && currencyConversionEnabled == val;
        currencyConversionEnabled = val;
        Log.d(TAG, "currencyConversionEnabled has been set to " + val);	
        return this;
    }

    public synchronized boolean isCurrencyConversionEnabled() {
        return currencyConversionEnabled;
    }

    /**
     * Doubles are compared with ==, so any difference in the last bit counts as a change and marks
     * the settings unsaved.
     */
    public synchronized Settings setExchangeRate( double val) {
        saved = saved && exchangeRate == val;
        exchangeRate = val;
        Log.d(TAG, "exchangeRate has been set to " + NumberHelper.format( val));	
        return this;
    }

    public synchronized double getExchangeRate() {
        return exchangeRate;
    }

    public synchronized Settings setUseHttps( boolean val) {
        saved = saved && useHttps == val;
        useHttps = val;
        Log.d(TAG, "useHttps has been set to " + val);	
        return this;
    }

    public synchronized boolean isUseHttps() {
        return useHttps;
    }

    /**
     * Accepts any int. An id that MileageMeasure rejects is reset to 0 on the next
     * getDistanceMeasure call or load.
     */
    public synchronized Settings setDistanceMeasure( int val) {
        saved = saved && distanceMeasure == val;
        distanceMeasure = val;
        Log.d(TAG, "distanceMeasure has been set to " + NumberHelper.format( val));
        return this;
    }

    public synchronized int getDistanceMeasure() {
        // The correction rewrites the field in place without touching saved.
        autoFixDistanceMeasure();
        return distanceMeasure;
    }

    /**
     * Persisted as a formatted string; load defaults to 0.55 when the key is missing or
     * unparsable.
     */
    public synchronized Settings setMileageRate( double val) {
        saved = saved && mileageRate == val;
        mileageRate = val;
        Log.d(TAG, "mileageRate has been set to " + NumberHelper.format( val));	
        return this;
    }

    public synchronized double getMileageRate() {
        return mileageRate;
    }

    public synchronized Settings setMileageDefaultFrom( String val) {
        saved = saved && TextUtils.equals( mileageDefaultFrom, val);
        mileageDefaultFrom = val;
        Log.d(TAG, "mileageDefaultFrom has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getMileageDefaultFrom() {
        return mileageDefaultFrom;
    }

    public synchronized Settings setMileageDefaultTo( String val) {
        saved = saved && TextUtils.equals( mileageDefaultTo, val);
        mileageDefaultTo = val;
        Log.d(TAG, "mileageDefaultTo has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getMileageDefaultTo() {
        return mileageDefaultTo;
    }

    /**
     * Persisted as text; load catches any exception while parsing it and uses 0.
     */
    public synchronized Settings setMileageDefaultDistance( double val) {
        saved = saved && mileageDefaultDistance == val;
        mileageDefaultDistance = val;
        Log.d(TAG, "mileageDefaultDistance has been set to " + NumberHelper.format( val));	
        return this;
    }

    public synchronized double getMileageDefaultDistance() {
        return mileageDefaultDistance;
    }

    /**
     * Stored and parsed like mileageDefaultDistance, with 0 as the fallback.
     */
    public synchronized Settings setLastEndOdometer( double val) {
        saved = saved && lastEndOdometer == val;
        lastEndOdometer = val;
        Log.d(TAG, "lastEndOdometer has been set to " + NumberHelper.format( val));	
        return this;
    }

    public synchronized double getLastEndOdometer() {
        return lastEndOdometer;
    }

    public synchronized int getDateFormatId() {
        return dateFormatId;
    }

    /**
     * Any int is accepted; load defaults to 1 when nothing is stored.
     */
    public synchronized Settings setDateFormatId( int val) {
        saved = saved && dateFormatId == val;
        dateFormatId = val;
        Log.d(TAG, "dateFormatId has been set to " + val);	
        return this;
    }

    public synchronized Settings setAskToEmailExpenseReport( boolean val) {
        saved = saved && askToEmailExpenseReport == val;
        askToEmailExpenseReport = val;
        Log.d(TAG, "askToEmailExpenseReport has been set to " + val);	
        return this;
    }

    /**
     * Getter named after the setting itself rather than with an is prefix; it returns the stored
     * flag.
     */
    public synchronized boolean askToEmailExpenseReport() {
        return askToEmailExpenseReport;
    }

    /**
     * load defaults this flag to true, unlike most booleans here.
     */
    public synchronized Settings setUseGPS( boolean val) {
        saved = saved && useGPS == val;
        useGPS = val;
        Log.d(TAG, "useGPS has been set to " + val);	
        return this;
    }

    public synchronized boolean isUseGPS() {
        return useGPS;
    }

    /**
     * Rejects null. Otherwise it keeps a reference to the given object rather than a copy.
     */
    public synchronized Settings setLastGPSCoordinates( GPSCoordinates coordinates) {
        if( coordinates == null) throw new IllegalArgumentException( "coordinates should not be null");

        // equals is called on the non-null argument, so a still-null lastGPSCoordinates can safely
        // be the value compared.
        saved = saved && coordinates.equals( lastGPSCoordinates);
        lastGPSCoordinates = coordinates;
        Log.d(TAG, "lastGPSCoordinates has been set to " + coordinates);
        return this;        
    }

    public synchronized GPSCoordinates getLastGPSCoordinates() {
        return lastGPSCoordinates;
    }

    public synchronized Settings setAutoSyncCreditCardExpenses( boolean val) {
        saved = saved && autoSyncCreditCardExpenses == val;
        autoSyncCreditCardExpenses = val;
        Log.d(TAG, "autoSyncCreditCardExpenses has been set to " + val);	
        return this;
    }

    public synchronized boolean isAutoSyncCreditCardExpenses() {
        return autoSyncCreditCardExpenses;
    }

    /**
     * Null is allowed and compared through TextUtils.equals.
     */
    public synchronized Settings setCardsData( String val) {
        saved = saved && TextUtils.equals( cardsData, val);
        cardsData = val;
        Log.d(TAG, "cardsData has been set to " + StringHelper.getForToString( val));		
        return this;
    }

    public synchronized String getCardsData() {
        return cardsData;
    }

    public synchronized Settings setTimeMeasure( int val) {
        saved = saved && timeMeasure == val;
        timeMeasure = val;
        Log.d(TAG, "timeMeasure has been set to " + NumberHelper.format( val));
        return this;
    }

    public synchronized int getTimeMeasure() {
        return timeMeasure;
    }

    /**
     * Persisted as a formatted string; load falls back to 0.0 on a parse error.
     */
    public synchronized Settings setTimeRate( double val) {
        saved = saved && timeRate == val;
        timeRate = val;
        Log.d(TAG, "timeRate has been set to " + NumberHelper.format( val));
        return this;
    }

    public synchronized double getTimeRate() {
        return timeRate;
    }

    /**
     * Any int is accepted; load defaults it to 0.
     */
    public synchronized Settings setClockDisplayType( int val) {
        saved = saved && clockDisplayType == val;
        clockDisplayType = val;
        Log.d(TAG, "clockDisplayType has been set to " + NumberHelper.format( val));
        return this;
    }

    public synchronized int getClockDisplayType() {
        return clockDisplayType;
    }

    /**
     * The seven setBusinessForkflow setters each cover one workflow state flag.
     * getBusinessWorkflowStates reads all seven together.
     */
    public synchronized Settings setBusinessForkflowFilterNewStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterNewStateEnabled == val;
        businessWorkflowFilterNewStateEnabled = val;
        Log.d(TAG, "businessForkflowFilterNewStateEnabled has been set to " + val);	
        return this;
    }

    public synchronized Settings setBusinessForkflowFilterDeletedStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterDeletedStateEnabled == val;
        businessWorkflowFilterDeletedStateEnabled = val;
        Log.d(TAG, "businessForkflowFilterDeletedStateEnabled has been set to " + val);	
        return this;
    }

    public synchronized Settings setBusinessForkflowFilterApprovedStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterApprovedStateEnabled == val;
        businessWorkflowFilterApprovedStateEnabled = val;
        Log.d(TAG, "businessForkflowFilterApprovedStateEnabled has been set to " + val);	
        return this;
    }

    public synchronized Settings setBusinessForkflowFilterDeniedStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterDeniedStateEnabled == val;
        businessWorkflowFilterDeniedStateEnabled = val;
        Log.d(TAG, "businessForkflowFilterDeniedStateEnabled has been set to " + val);	
        return this;
    }

    public synchronized Settings setBusinessForkflowFilterArchivedStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterArchivedStateEnabled == val;
        businessWorkflowFilterArchivedStateEnabled = val;
        Log.d(TAG, "businessWorkflowFilterArchivedStateEnabled has been set to " + val);	
        return this;
    }

    public synchronized Settings setBusinessForkflowFilterSubmittedStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterSubmittedStateEnabled == val;
        businessWorkflowFilterSubmittedStateEnabled = val;
        Log.d(TAG, "businessForkflowFilterSubmittedStateEnabled has been set to " + val);	
        return this;
    }

    public synchronized Settings setBusinessForkflowFilterReimbursedStateEnabled( boolean val) {
        saved = saved && businessWorkflowFilterReimbursedStateEnabled == val;
        businessWorkflowFilterReimbursedStateEnabled = val;
        Log.d(TAG, "businessForkflowFilterReimbursedStateEnabled has been set to " + val);	
        return this;
    }

    /**
     * Builds a fresh snapshot of the seven workflow flags on each call. Changing the returned
     * struct does not update these settings.
     */
    public synchronized BusinessWorkflowStatesStruct getBusinessWorkflowStates() {
        BusinessWorkflowStatesStruct val = new BusinessWorkflowStatesStruct();
        val.approvedStatedEnabled = businessWorkflowFilterApprovedStateEnabled; 
        val.newStateEnabled = businessWorkflowFilterNewStateEnabled;
        val.deniedStateEnabled = businessWorkflowFilterDeniedStateEnabled;
        val.deletedStateEnabled = businessWorkflowFilterDeletedStateEnabled;
        val.archivedStateEnabled = businessWorkflowFilterArchivedStateEnabled;
        val.submittedStateEnabled = businessWorkflowFilterSubmittedStateEnabled;
        val.reimbursedStateEnabled = businessWorkflowFilterReimbursedStateEnabled;
        return val;
    }

    /**
     * Stamps the current time in milliseconds. The change check counts as unchanged only when the
     * stored stamp equals that exact millisecond.
     */
    public synchronized Settings setCategoriesLastUpdated() {
		long now = System.currentTimeMillis();
        saved = saved && categoriesLastUpdated == now;
        categoriesLastUpdated = now;
        return this;
    }

	public synchronized long getCategoriesLastUpdated() {
		return categoriesLastUpdated;
	}

    public synchronized boolean isWorkflowUser() {
        return isWorkflowUser;
    }


    /**
     * Persisted under KEY_WORKFLOW_USER; load defaults it to false.
     */
    public synchronized Settings setWorkflowUser( boolean val) {
        saved = saved && isWorkflowUser == val;
        isWorkflowUser = val;
        Log.d(TAG, "isWorkflowUser has been set to " + val);	
        return this;
    }

	public synchronized Settings setComputeTax( boolean val) {
		saved = saved && computeTax == val;
		computeTax = val;
        Log.d(TAG, "computeTax has been set to " + val);	
		return this;
	}
	
	public synchronized boolean isComputeTax() {
		return computeTax;
	}
	
	/**
	 * Persisted as text; load defaults to 12 when the value is missing or unparsable.
	 */
	public synchronized Settings setTax1Percent( double val) {
		saved = saved && tax1Percent == val;
		tax1Percent = val;
        Log.d(TAG, "tax1Percent has been set to " + NumberHelper.format( val));	
		return this;
	}

	public synchronized double getTax1Percent() {
		return tax1Percent;
	}

	/**
	 * Same storage as tax1Percent, with a default of 0.
	 */
	public synchronized Settings setTax2Percent( double val) {
		saved = saved && tax2Percent == val;
		tax2Percent = val;
        Log.d(TAG, "tax2Percent has been set to " + NumberHelper.format( val));	
		return this;
	}

	public synchronized double getTax2Percent() {
		return tax2Percent;
	}

    /**
     * Takes milliseconds; load's default is the start of the day 60 days before the current time.
     */
    public synchronized Settings setCC_SyncSinceDate( long val) {
        saved = saved && CC_SyncSinceDateTime == val;
        CC_SyncSinceDateTime = val;
        Log.d(TAG, "cc_SyncSinceDateTime has been set to " + val);
        return this;
    }

    public synchronized long getCC_SyncSinceDate() {
        return CC_SyncSinceDateTime;
    }

    /**
     * May return null; callers must allow for a missing list.
     */
    public synchronized QuotationsList getQuotationsList() {
        return quotationsList;
    }

    /**
     * If both lists are non-null, they are compared by toString; when still saved, the new list is
     * marked saved too, so save's isSaved check on it does not report a change. If exactly one is
     * null, the list is replaced and saved is cleared. If both are null, nothing changes.
     */
    public synchronized Settings setQuotationsList( QuotationsList val) {
        if( quotationsList != null && val != null) {
            saved = saved && quotationsList.toString().equals( val.toString());
            quotationsList = val;
            if( saved) quotationsList.markSaved();
        } else
        if( quotationsList != null || val != null) {
            if( quotationsList != null && val == null) {
                quotationsList = val;
                saved = false;
            } else {
                quotationsList = val;
                saved = false;
            }
        }
        Log.d(TAG, "quotationsList has been set to " + quotationsList);
        return this;
    }

    public synchronized boolean isManager() {
        return isManager;
    }

    public synchronized Settings setIsManager( boolean val) {
        saved = saved && isManager == val;
        isManager = val;
        Log.d(TAG, "isManager has been set to " + val);
        return this;
    }

    public synchronized String getExpenseListUser() {
        return expenseListUser;
    }

    /**
     * load defaults this to "All" when nothing is stored.
     */
    public synchronized Settings setExpenseListUser( String val) {
        saved = saved && TextUtils.equals( expenseListUser, val);
        expenseListUser = val;
        Log.d(TAG, "expenseListUser has been set to " + StringHelper.getForToString( val));
        return this;
    }


    public synchronized boolean isBulkEditEnabled() {
        return bulkEditEnabled;
    }

    public synchronized Settings setBulkEditEnabled( boolean val) {
        saved = saved && bulkEditEnabled == val;
        bulkEditEnabled = val;
        Log.d(TAG, "bulkEditEnabled has been set to " + val);
        return this;
    }


    /**
     * The default comes from CustomFieldsListItemVisibilityHelper in load; any string, including
     * null, is stored as given.
     */
    public synchronized Settings setCustomFieldsListItemVisibilityData( String val) {
        saved = saved && TextUtils.equals( cfListItemVisibilityData, val);
        cfListItemVisibilityData = val;
        Log.d(TAG, "cfListItemVisibilityData has been set to " + StringHelper.getForToString( val));
        return this;
    }

    public synchronized String getCustomFieldsListItemVisibilityData() {
        return cfListItemVisibilityData;
    }

    public synchronized boolean isAutoReadCheckBoxEnabled() {
        return autoReadCheckBoxEnabled;
    }

    /**
     * load defaults this flag to true.
     */
    public synchronized Settings setAutoReadCheckBoxEnabled( boolean val) {
        saved = saved && autoReadCheckBoxEnabled == val;
        autoReadCheckBoxEnabled = val;
        Log.d(TAG, "autoReadCheckBoxEnabled has been set to " + val);
        return this;
    }

    public synchronized boolean isLoadCustomCategoryLists() {
        return loadCustomCategoryLists;
    }

    public synchronized Settings setLoadCustomCategoryLists( boolean val) {
        saved = saved && loadCustomCategoryLists == val;
        loadCustomCategoryLists = val;
        Log.d(TAG, "loadCustomCategoryLists has been set to " + val);
        return this;
    }

    public synchronized boolean isBulkPhoneServerSyncRequested() {
        return bulkPhoneServerSyncRequested;
    }

    /**
     * Persisted like the other flags; load defaults it to false.
     */
    public synchronized Settings setBulkPhoneServerSyncRequested( boolean val) {
        saved = saved && bulkPhoneServerSyncRequested == val;
        bulkPhoneServerSyncRequested = val;
        Log.d(TAG, "bulkPhoneServerSyncRequested has been set to " + val);
        return this;
    }

    public synchronized AutoDecodedAddress getLastAutoDecodedAddress() {
        return lastAutoDecodedAddress;
    }

    /**
     * AutoDecodedAddress.areEqual decides equality, including when either side is null.
     */
    public synchronized Settings setLastAutoDecodedAddress( AutoDecodedAddress val) {
        saved = saved && AutoDecodedAddress.areEqual( lastAutoDecodedAddress, val);
        lastAutoDecodedAddress = val;
        Log.d(TAG, "lastAutoDecodedAddress has been set to " + val);
        return this;
    }

    /**
     * Reads each stored setting with a default and builds the collaborator objects from their
     * stored strings. It generates a device id when none exists, then calls save so that values
     * produced here are persisted. It runs only from the constructor, before getInstance publishes
     * the instance.
     */
    private void load( Context ctx) {
        Log.d(TAG, "load: entered");

        welcomeWizardShown = prefs.getBoolean( KEY_WELCOME_WIZARD_SHOWN, false);
        exitApp = prefs.getBoolean( KEY_EXIT_APP, false);
        eulaAccepted = prefs.getBoolean(KEY_EULA_ACCEPTED, false);
        login = prefs.getString( KEY_LOGIN, EMPTY_STR);
        password = prefs.getString( KEY_PASSWORD, EMPTY_STR);
        userFullName = prefs.getString( KEY_USER_FULL_NAME, EMPTY_STR);
        // A missing key passes null to fromSettingsString, which builds the object from that
        // together with the context.
        customFields = CustomFields.fromSettingsString( prefs.getString( KEY_CUSTOM_FIELDS, null), ctx);
        skipLaunchCameraInfo = prefs.getBoolean( KEY_SKIP_LAUNCH_CAMERA_INFO, false);
        skipSubmittedToRRInfo = prefs.getBoolean( KEY_SKIP_SUBMITTED_TO_RR_INFO, false);  
        skipClearExpensesSuggestion = prefs.getBoolean( KEY_SKIP_CLEAR_EXPENSES_SUGGESTION, false);  
        skipLaunchingCurrencySettingsInfo = prefs.getBoolean( KEY_SKIP_LAUNCHING_CUR_SETTINGS_INFO, false);

        sortingType = prefs.getString( KEY_SORTING_TYPE, "By Date (9-0)");
        timeRangeFilterType = prefs.getString( KEY_TIME_RANGE_FILTER_TYPE, EMPTY_STR);
        secondaryFilterType = prefs.getString( KEY_SECONDARY_FILTER_TYPE, EMPTY_STR);
        customField1FilterType = prefs.getString( KEY_CUSTOM_FIELD1_FILTER_TYPE, EMPTY_STR);
        customField2FilterType = prefs.getString( KEY_CUSTOM_FIELD2_FILTER_TYPE, EMPTY_STR);
        customField3FilterType = prefs.getString( KEY_CUSTOM_FIELD3_FILTER_TYPE, EMPTY_STR);
        customField4FilterType = prefs.getString( KEY_CUSTOM_FIELD4_FILTER_TYPE, EMPTY_STR);
        customField5FilterType = prefs.getString( KEY_CUSTOM_FIELD5_FILTER_TYPE, EMPTY_STR);
        customField6FilterType = prefs.getString( KEY_CUSTOM_FIELD6_FILTER_TYPE, EMPTY_STR);
        customField7FilterType = prefs.getString( KEY_CUSTOM_FIELD7_FILTER_TYPE, EMPTY_STR);
        cf1DefaultValue = prefs.getString(KEY_CUSTOM_FIELD1_DEFAULT_VALUE, EMPTY_STR);
        cf2DefaultValue = prefs.getString(KEY_CUSTOM_FIELD2_DEFAULT_VALUE, EMPTY_STR);
        cf3DefaultValue = prefs.getString(KEY_CUSTOM_FIELD3_DEFAULT_VALUE, EMPTY_STR);
        cf4DefaultValue = prefs.getString(KEY_CUSTOM_FIELD4_DEFAULT_VALUE, EMPTY_STR);
        cf5DefaultValue = prefs.getString(KEY_CUSTOM_FIELD5_DEFAULT_VALUE, EMPTY_STR);
        cf6DefaultValue = prefs.getString(KEY_CUSTOM_FIELD6_DEFAULT_VALUE, EMPTY_STR);
        cf7DefaultValue = prefs.getString(KEY_CUSTOM_FIELD7_DEFAULT_VALUE, EMPTY_STR);
        // Both custom date bounds default to the start of today, making start and end equal on a
        // fresh install.
        long now = DateHelper.getStartOfTheDay( System.currentTimeMillis());
        customDateFrom = prefs.getLong( KEY_CUSTOM_DATE_FROM, now);
        customDateTo = prefs.getLong( KEY_CUSTOM_DATE_TO, now);
        categoriesLastUpdated = prefs.getLong( KEY_CATEGORIES_LAST_UPDATED, 0);
        homeCurrency = prefs.getString( KEY_HOME_CURRENCY, "USD");
        remoteCurrency = prefs.getString( KEY_REMOTE_CURRENCY, "USD");
        // Must follow the two currency reads above, since their values are passed into Currencies.
        currencies = new Currencies( prefs.getString( KEY_CURRENCIES, null), homeCurrency, remoteCurrency);
        currencyConversionEnabled = prefs.getBoolean( KEY_CURRENCY_CONVERISION_ENABLED, false);
        // Stored as text; a value that does not parse falls back to 1.0 instead of failing the
        // load.
        try { exchangeRate = Double.parseDouble( prefs.getString( KEY_EXCHANGE_RATE, "1"));} catch( NumberFormatException e) { exchangeRate = 1.0;}
        useHttps = prefs.getBoolean( KEY_USE_HTTPS, false);
        dateFormatId = prefs.getInt( KEY_DATE_FORMAT_ID, 1);
        distanceMeasure = prefs.getInt( KEY_MILEAGE_DISTANCE_MEASURE, 0);
        // Corrects an out-of-range stored id right after reading it, before any getter is used.
        autoFixDistanceMeasure();
        try { mileageRate = Double.parseDouble( prefs.getString( KEY_MILEAGE_RATE, "0.55"));} catch( NumberFormatException e) { mileageRate = 0.55;}
        mileageDefaultFrom = prefs.getString( KEY_MILEAGE_DEFAULT_FROM, EMPTY_STR);
        mileageDefaultTo = prefs.getString( KEY_MILEAGE_DEFAULT_TO, EMPTY_STR);
        // These two reads catch any Exception, not only NumberFormatException, and fall back to 0.
        try { mileageDefaultDistance = Double.parseDouble( prefs.getString( KEY_MILEAGE_DEFAULT_DISTANCE, "0"));} catch( Exception e) { mileageDefaultDistance = 0;}
        try { lastEndOdometer = Double.parseDouble( prefs.getString( KEY_MILEAGE_LAST_END_ODOMETER, "0"));} catch( Exception e) { lastEndOdometer = 0;}
        askToEmailExpenseReport = prefs.getBoolean( KEY_ASK_TO_EMAIL_EXPENSE_REPORT, false);
        useGPS = prefs.getBoolean( KEY_USE_GPS, true);
        String str = prefs.getString( KEY_LAST_GPS_COORDS, null);
        if( str != null) {
            // A stored coordinate string that the GPSCoordinates constructor rejects leaves
            // lastGPSCoordinates null.
            try {
                lastGPSCoordinates = new GPSCoordinates( str);
            } catch( Exception e) {
                //  malformed stored coordinates are ignored
            }
        }
        autoSyncCreditCardExpenses = prefs.getBoolean( KEY_AUTO_SYNC_CARD_EXPENSES, false);
        cardsData = prefs.getString( KEY_CARDS_DATA, null);
        timeMeasure = prefs.getInt( KEY_TIME_MEASURE, 0);
        try { timeRate = Double.parseDouble( prefs.getString(KEY_TIME_RATE, "0"));} catch( NumberFormatException e) { timeRate = 0.0; }
        clockDisplayType = prefs.getInt( KEY_CLOCK_DISPLAY_TYPE, 0);
        isWorkflowUser = prefs.getBoolean( KEY_WORKFLOW_USER, false);
        businessWorkflowFilterNewStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_NEW, true);
        businessWorkflowFilterDeletedStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_DELETED, false);
        businessWorkflowFilterApprovedStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_APPROVED, true);
        businessWorkflowFilterDeniedStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_DENIED, true);
        businessWorkflowFilterArchivedStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_ARCHIVED, true);
        businessWorkflowFilterSubmittedStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_SUBMITTED, true);
        businessWorkflowFilterReimbursedStateEnabled = prefs.getBoolean( KEY_BUSINESS_WORKFLOW_REIMBURSED, true);
		// Like customFields, these collections are rebuilt from strings written by their
		// toSettingsString, with null when the key is missing.
		mileageLocations = MileageLocations.fromSettingsString( prefs.getString( KEY_MILEAGE_LOCATIONS, null));
        vendors = Vendors.fromSettingsString( prefs.getString(KEY_VENDORS, null));
		computeTax = prefs.getBoolean( KEY_COMPUTE_TAX, false);
		try { tax1Percent = Double.parseDouble( prefs.getString( KEY_TAX_1_PERCENT, "12"));} catch( NumberFormatException e) { tax1Percent = 12.0;}
		try { tax2Percent = Double.parseDouble( prefs.getString( KEY_TAX_2_PERCENT, "0"));} catch( NumberFormatException e) { tax2Percent = 0.0;}
		deviceId = prefs.getString( KEY_DEVICE_ID, null);
		// A missing id gets a fixed prefix plus a random UUID, and saved is cleared so the save at
		// the end of load stores it. From then on the same id is read back for as long as the
		// stored value remains.
		if( deviceId == null) {
			deviceId = "android-" + UUID.randomUUID().toString();
            saved = false;
		}
        // Worked example: 60 * 24 * 60 * 60 is 5,184,000 in int arithmetic, and the final * 1000L
        // makes it the long 5,184,000,000 ms, or 60 days. Without the L, that product would
        // overflow int. The result is moved back to the start of that day.
        CC_SyncSinceDateTime = prefs.getLong( KEY_CC_SYNC_SINCE_DATE_TIME, DateHelper.getStartOfTheDay( System.currentTimeMillis() - 60 * 24 * 60 * 60 * 1000L));

        // fromStorageStr receives null when nothing is stored, and its result may be null, which
        // the rest of the class allows.
        quotationsList = QuotationsList.fromStorageStr( prefs.getString( KEY_QUOTATIONS_LIST, null));

        isManager = prefs.getBoolean( KEY_IS_MANAGER, false);
        expenseListUser = prefs.getString( KEY_EXPENSE_LIST_USER, "All");

        bulkEditEnabled = prefs.getBoolean( KEY_IS_BULK_EDIT_ENABLED, false);
        cfListItemVisibilityData = prefs.getString( KEY_CUSTOM_FIELDS_LIST_ITEM_VISIBILITY, CustomFieldsListItemVisibilityHelper.getDefaultSettingsData());

        autoReadCheckBoxEnabled = prefs.getBoolean( KEY_AUTO_READ_CHECKBOX_ENABLED, true);

        loadCustomCategoryLists = prefs.getBoolean( KEY_LOAD_CUSTOM_CATEGORY_LISTS, false);

        bulkPhoneServerSyncRequested = prefs.getBoolean( KEY_BULK_PHONE_SERVER_SYNC, false);

        String lastAutoDecodedAddressStr = prefs.getString( KEY_LAST_AUTO_DECODED_ADDRESS, null);
        // A missing or empty stored string leaves the address null without reaching decodeBase64.
        if( TextUtils.isEmpty( lastAutoDecodedAddressStr)) {
            lastAutoDecodedAddress = null;
        } else {
            String decodedStr = StringHelper.decodeBase64( lastAutoDecodedAddressStr);
            // Reverses the Base64-of-JSON encoding that save applies.
            lastAutoDecodedAddress = AutoDecodedAddress.parse( decodedStr);
        }


        //  store to update non-saved data
        try {
            // Persists defaults and generated values right away. A failure is ignored because the
            // values are already in memory, and while they are still marked unsaved a later save
            // will try again.
            save();
        } catch( Exception e) {
            //  no reason to interrupt
        }

        Log.d(TAG, "load: passed");
	}

    //  resets an unknown distance measure id to the default one
    private void autoFixDistanceMeasure() {
        // Relies on getInternalNameById throwing ArrayIndexOutOfBoundsException for an id outside
        // its table; the returned name itself is not used. For example, a negative stored id makes
        // the lookup throw, and the field becomes 0.
        try {
            MileageMeasure.getInternalNameById( distanceMeasure);
        } catch( ArrayIndexOutOfBoundsException e) {
            distanceMeasure = 0;
        }
    }

    /**
     * The seven cfN default value setters share this shape and are persisted under the
     * cfNDefaultValue keys; load defaults each to EMPTY_STR.
     */
    public synchronized Settings setCf1DefaultValue(String cf1DefaultValue) {
        saved = saved && TextUtils.equals(this.cf1DefaultValue, cf1DefaultValue);
        this.cf1DefaultValue = cf1DefaultValue;
        Log.d(TAG, "cf1DefaultValue has been set to " + StringHelper.getForToString(cf1DefaultValue));
        return this;
    }

    public synchronized String getCf1DefaultValue() {
        return cf1DefaultValue;
    }

    public synchronized Settings setCf2DefaultValue(String cf2DefaultValue) {
        saved = saved && TextUtils.equals(this.cf2DefaultValue, cf2DefaultValue);
        this.cf2DefaultValue = cf2DefaultValue;
        Log.d(TAG, "cf2DefaultValue has been set to " + StringHelper.getForToString(cf2DefaultValue));
        return this;
    }

    public synchronized String getCf2DefaultValue() {
        return cf2DefaultValue;
    }

    public synchronized Settings setCf3DefaultValue(String cf3DefaultValue) {
        saved = saved && TextUtils.equals(this.cf3DefaultValue, cf3DefaultValue);
        this.cf3DefaultValue = cf3DefaultValue;
        Log.d(TAG, "cf3DefaultValue has been set to " + StringHelper.getForToString(cf3DefaultValue));
        return this;
    }

    public synchronized String getCf3DefaultValue() {
        return cf3DefaultValue;
    }

    public synchronized Settings setCf4DefaultValue(String cf4DefaultValue) {
        saved = saved && TextUtils.equals(this.cf4DefaultValue, cf4DefaultValue);
        this.cf4DefaultValue = cf4DefaultValue;
        Log.d(TAG, "cf4DefaultValue has been set to " + StringHelper.getForToString(cf4DefaultValue));
        return this;
    }

    public synchronized String getCf4DefaultValue() {
        return cf4DefaultValue;
    }

    public synchronized Settings setCf5DefaultValue(String cf5DefaultValue) {
        saved = saved && TextUtils.equals(this.cf5DefaultValue, cf5DefaultValue);
        this.cf5DefaultValue = cf5DefaultValue;
        Log.d(TAG, "cf5DefaultValue has been set to " + StringHelper.getForToString(cf5DefaultValue));
        return this;
    }

    public synchronized String getCf5DefaultValue() {
        return cf5DefaultValue;
    }

    public synchronized Settings setCf6DefaultValue(String cf6DefaultValue) {
        saved = saved && TextUtils.equals(this.cf6DefaultValue, cf6DefaultValue);
        this.cf6DefaultValue = cf6DefaultValue;
        Log.d(TAG, "cf6DefaultValue has been set to " + StringHelper.getForToString(cf6DefaultValue));
        return this;
    }

    public synchronized String getCf6DefaultValue() {
        return cf6DefaultValue;
    }

    public synchronized Settings setCf7DefaultValue(String cf7DefaultValue) {
        saved = saved && TextUtils.equals(this.cf7DefaultValue, cf7DefaultValue);
        this.cf7DefaultValue = cf7DefaultValue;
        Log.d(TAG, "cf7DefaultValue has been set to " + StringHelper.getForToString(cf7DefaultValue));
        return this;
    }

    public synchronized String getCf7DefaultValue() {
        return cf7DefaultValue;
    }

    /**
     * A non-static inner class, so each instance is tied to the Settings object that created it.
     * save throws it when the preferences commit reports failure.
     */
    public class SettingsNotSavedException extends Exception { }

}
