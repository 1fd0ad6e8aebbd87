/*
 * Lets the user create or edit a time-based expense. It holds start and finish times, a rate, and
 * a total time that together give a computed amount, plus a name, a description, seven custom
 * fields and a business workflow state. onCreate fills the widgets from one of three sources: the
 * database row named by the "_id" extra, defaults from settings (optionally seeded by a calendar
 * event), or a saved Bundle. The picker dialogs and RateWatcher keep total time and amount in step
 * as inputs change. Leaving through back, the draft link or a completed workflow change runs
 * through onBackPressed, which saves with createOrUpdateExpense and closes only if that succeeds.
 * ChangeWorkflowStateTask changes the state on the server in the background and copies the server
 * ID and sync fields back into this activity's fields, so the next save stores them.
 */
package com.syvivo.expense.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.model.CalendarEvent;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.TimeMeasure;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.ui.view.DateTimePickerDialog;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.CalendarEventParser;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.ToastHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ComboBoxHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;
import com.syvivo.expense.util.ui.ViewVisibilityHelper;
import com.syvivo.expense.util.validator.TimeExpenseEditorValidationResult;
import com.syvivo.expense.util.validator.TimeExpenseEditorValidator;
import com.syvivo.expense.workflowstates.AccelerateHelper;
import com.syvivo.expense.workflowstates.Action;
import com.syvivo.expense.workflowstates.ChangeWorkflowStateResult;
import com.syvivo.expense.workflowstates.IItemWorkflowStateChanger;
import com.syvivo.expense.workflowstates.Transition;
import com.syvivo.expense.workflowstates.WorkflowStateHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as its own click listener for the two picker buttons, and as the
 * IItemWorkflowStateChanger that the workflow buttons and links call back with a target state.
 */
public class TimeExpenseEditorActivity extends BaseExpenseEditorActicvity implements View.OnClickListener, IItemWorkflowStateChanger {
    
    
    /**
     * Bundle keys for values the widgets do not hold themselves: the time fields, the labels,
     * pending dialog messages and the snapshots used for change detection. The seven custom-field
     * keys are written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String 
            STATE_DIALOG_MSG_INVALID_TOTAL_TIME = "TTEditorActivity.totalTimeValidationErrMsg",
            STATE_TIME_MEASURE = "TTEditorActivity.timeMeasure",
            STATE_DATE_STARTED = "TTEditorActivity.dateStarted",
            STATE_DATE_FINISHED = "TTEditorActivity.dateFinished",
            STATE_RATE_LABEL = "TTEditorActivity.rateLabel",
            STATE_TOTAL_TIME_LABEL = "TTEditorActivity.totalTimeLabel",
            STATE_DIALOG_MSG_INVALID_RATE = "TTEditorActivity.rateValidationErrMsg",
            STATE_INITIAL_RATE = "TTEditorActivity.initialTimeRate",
            STATE_CURRENT_WORKFLOW_STATE = "TTEditorActivity.workflowState",
            STATE_HOME_CURRENCY = "TTEditorActivity.homeCurrency",
            
            STATE_CUSTOM_FIELD_1_VALUE = "TTEditorActivity.cf1Value",
            STATE_CUSTOM_FIELD_2_VALUE = "TTEditorActivity.cf2Value",
            STATE_CUSTOM_FIELD_3_VALUE = "TTEditorActivity.cf3Value",
            STATE_CUSTOM_FIELD_4_VALUE = "TTEditorActivity.cf4Value",
            STATE_CUSTOM_FIELD_5_VALUE = "TTEditorActivity.cf5Value",
            STATE_CUSTOM_FIELD_6_VALUE = "TTEditorActivity.cf6Value",
            STATE_CUSTOM_FIELD_7_VALUE = "TTEditorActivity.cf7Value";
    
    /**
     * Shown in place of a zero rate, a zero amount or a zero stored total, so the field stays
     * blank instead of showing a formatted zero.
     */
    private static final String EMPTY = "";
    
    /**
     * IDs of the managed dialogs built in onCreateDialog. showDialog caches each dialog by its ID,
     * so any text that changes between showings has to be set again in onPrepareDialog.
     */
    private static final int
            DIALOG_PICK_START_DATE_ID = 4,
            DIALOG_PICK_FINISH_DATE_ID = 5,
            DIALOG_INVALID_RATE_ID = 6,
            DIALOG_INVALID_START_DATE_ID = 7,
            DIALOG_INVALID_FINISH_DATE_ID = 8,
            DIALOG_INVALID_TOTAL_TIME_ID = 9,
            DIALOG_INVALID_DATES_ID = 10;
    
    
    /**
     * Compared by identity in onClick to decide which picker to open.
     */
    private Button pickStartDateBtn;
    private Button pickFinishDateBtn;
    
    /**
     * The rate and total-time labels include the time measure's name. They are saved to the Bundle
     * as finished text rather than rebuilt from timeMeasure.
     */
    private TextView 
            dateStartedTxt, 
            dateFinishedTxt,
            rateLabel,
            totalTimeLabel,
            workflow,
            workflowActionsFieldLabel,
            cf1Label,
            cf2Label,
            cf3Label,
            cf4Label,
            cf5Label,
            cf6Label,
            cf7Label;
    
    /**
     * Rate, total time and amount are linked: whenever the rate or a date changes, the amount is
     * recomputed from the rate and from the total derived from startedAt and finishedAt.
     */
    private EditText 
            rateEditText, 
            totalTimeEditText, 
            amountEditText,
            descriptionEditText,
            nameEditText;
    
    /**
     * Rate as it was when the editor opened. createOrUpdateExpense writes the rate to settings
     * only when it differs from this value, so later new items start from the last rate the user
     * chose.
     */
    private double initialTimeRate;
    /**
     * Snapshots of the workflow and server-sync fields as loaded. On save, hasChanges compares the
     * working copies below against these, and collectItemData uses them as fallbacks when the
     * working copies are empty or false.
     */
    private int initialWorkflowState;
    /**
     * The home currency written to new rows and to the server payload. For new items it comes from
     * settings and survives recreation through STATE_HOME_CURRENCY.
     */
    private String initialItemIdOnServer, initialHomeCurrency;
    private boolean initialIsSyncedWithServer;
    private long initialSyncedWithServerAt;
    
    /**
     * Attached only while the activity is resumed, so text set during onCreate or state
     * restoration is not treated as a user edit.
     */
    private TextWatcher rateEditTextWatcher;
    
    /**
     * Set by onClick and consumed once by onPrepareDialog. This makes a cached picker reopen on
     * the current startedAt or finishedAt instead of the value it last showed.
     */
    private boolean resetDateTimeDialog;
    
    /**
     * The Bundle from this instance's most recent onSaveInstanceState. A non-null value in
     * onRestoreInstanceState means the fields are still live, so the restore is skipped.
     */
    private Bundle lastState;
    
    /**
     * Time measure id, taken from the row or from settings. It selects the label names and how the
     * start-to-finish span converts into a total.
     */
    private int timeMeasure;
    
    /**
     * Epoch milliseconds, truncated to whole minutes on load. After a rejected pick, startedAt may
     * sit after finishedAt; saving and the workflow task both refuse that state. expenseDbId is -1
     * when no "_id" extra was passed.
     */
    private long startedAt, finishedAt, expenseDbId;
    
    /**
     * Working copies of the workflow and sync fields. ChangeWorkflowStateTask updates them and
     * createOrUpdateExpense persists them.
     */
    private int workflowState;
    private String filedBy, itemIdOnServer;
    private boolean isSyncedWithServer;
    private long syncedWithServerAt;
    
    /**
     * True when no positive row id was passed. It chooses between insert and compare-and-update on
     * save, and picks the title of the invalid-dates dialog.
     */
    private boolean isNewExpense;
    
    /**
     * Text of the last failed validation. It is set just before showDialog and applied in
     * onPrepareDialog, because the cached AlertDialog would otherwise keep the message it showed
     * first.
     */
    private String rateValidationErrMsg, totalTimeValidationErrMsg;
    
    /**
     * Cleared and refilled by refreshWorkflowActionButtons every time the workflow state changes.
     */
    private LinearLayout workflowButtonsLayout;
    
    
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setPersistent(true);
        setContentView(R.layout.time_tracking_expense_editor_activity);
        
        dateStartedTxt = (TextView)findViewById(R.id.date_started);
        dateFinishedTxt = (TextView)findViewById(R.id.date_finished);
        
        pickStartDateBtn = (Button)findViewById(R.id.pick_start_date_button);
        pickFinishDateBtn = (Button)findViewById(R.id.pick_finish_date_button);
        
        pickStartDateBtn.setOnClickListener(this);
        pickFinishDateBtn.setOnClickListener(this);
        
        rateLabel = (TextView)findViewById(R.id.rate_label);
        rateEditText = (EditText)findViewById(R.id.rate);
        
        totalTimeLabel = (TextView)findViewById(R.id.total_time_label);
        totalTimeEditText = (EditText)findViewById(R.id.total_time);
        
        amountEditText = (EditText)findViewById(R.id.amount);
        
        workflow = (TextView)findViewById(R.id.workflow);
        
        // All seven combo box layouts reuse the same child IDs, so the label, text, button and
        // icon are looked up inside each layout rather than across the whole content view.
        LinearLayout cf1ComboBox = (LinearLayout)findViewById(R.id.cf1_combo_box);
        cf1Label = (TextView)cf1ComboBox.findViewById(R.id.label);
        cf1TextView = (AutoCompleteTextView)cf1ComboBox.findViewById(R.id.text);
        cf1Button = (Button)cf1ComboBox.findViewById(R.id.btn);
        ImageView icon1 = (ImageView)cf1ComboBox.findViewById(R.id.icon);
        
        LinearLayout cf2ComboBox = (LinearLayout)findViewById(R.id.cf2_combo_box);
        cf2Label = (TextView)cf2ComboBox.findViewById(R.id.label);
        cf2TextView = (AutoCompleteTextView)cf2ComboBox.findViewById(R.id.text);
        cf2Button = (Button)cf2ComboBox.findViewById(R.id.btn);
        ImageView icon2 = (ImageView)cf2ComboBox.findViewById(R.id.icon);
        
        LinearLayout cf3ComboBox = (LinearLayout)findViewById(R.id.cf3_combo_box);
        cf3Label = (TextView)cf3ComboBox.findViewById(R.id.label);
        cf3TextView = (AutoCompleteTextView)cf3ComboBox.findViewById(R.id.text);
        cf3Button = (Button)cf3ComboBox.findViewById(R.id.btn);
        ImageView icon3 = (ImageView)cf3ComboBox.findViewById(R.id.icon);
        
        LinearLayout cf4ComboBox = (LinearLayout)findViewById(R.id.cf4_combo_box);
        cf4Label = (TextView)cf4ComboBox.findViewById(R.id.label);
        cf4TextView = (AutoCompleteTextView)cf4ComboBox.findViewById(R.id.text);
        cf4Button = (Button)cf4ComboBox.findViewById(R.id.btn);
        ImageView icon4 = (ImageView)cf4ComboBox.findViewById(R.id.icon);
        
        LinearLayout cf5ComboBox = (LinearLayout)findViewById(R.id.cf5_combo_box);
        cf5Label = (TextView)cf5ComboBox.findViewById(R.id.label);
        cf5TextView = (AutoCompleteTextView)cf5ComboBox.findViewById(R.id.text);
        cf5Button = (Button)cf5ComboBox.findViewById(R.id.btn);
        ImageView icon5 = (ImageView)cf5ComboBox.findViewById(R.id.icon);
        
        LinearLayout cf6ComboBox = (LinearLayout)findViewById(R.id.cf6_combo_box);
        cf6Label = (TextView)cf6ComboBox.findViewById(R.id.label);
        cf6TextView = (AutoCompleteTextView)cf6ComboBox.findViewById(R.id.text);
        cf6Button = (Button)cf6ComboBox.findViewById(R.id.btn);
        ImageView icon6 = (ImageView)cf6ComboBox.findViewById(R.id.icon);
        
        LinearLayout cf7ComboBox = (LinearLayout)findViewById(R.id.cf7_combo_box);
        cf7Label = (TextView)cf7ComboBox.findViewById(R.id.label);
        cf7TextView = (AutoCompleteTextView)cf7ComboBox.findViewById(R.id.text);
        cf7Button = (Button)cf7ComboBox.findViewById(R.id.btn);
        ImageView icon7 = (ImageView)cf7ComboBox.findViewById(R.id.icon);
        
        icon1.setImageResource(R.drawable.folder1);
        icon2.setImageResource(R.drawable.folder2);
        icon3.setImageResource(R.drawable.folder3);
        icon4.setImageResource(R.drawable.folder4);
        icon5.setImageResource(R.drawable.folder5);
        icon6.setImageResource(R.drawable.folder6);
        icon7.setImageResource(R.drawable.folder7);
        
        nameEditText = (EditText)findViewById(R.id.name);
        descriptionEditText = (EditText)findViewById(R.id.description);
        
        // These filters are added before the fields are filled below. Because TextView.setText
        // runs input filters, loaded or calendar-supplied text passes through them as well.
        InputFilterHelper.addNewLineFilter(descriptionEditText);
        InputFilterHelper.addNewLineFilter(nameEditText);
        
        Intent intent = getIntent();
        
        // A missing extra yields -1, and any id of zero or less means a new expense. Example:
        // launching without "_id" gives -1, isNewExpense becomes true, and saving takes the insert
        // path.
        expenseDbId = intent.getLongExtra("_id", -1);
        
        isNewExpense = expenseDbId <= 0;
        logInfo("onCreate: isNewExpense = " + isNewExpense);
        
        // For an existing item the row is read on every start, clean or not, because its server
        // ID, home currency, filer and sync fields are not kept in the Bundle.
        if(!isNewExpense) {
            DBHelper dbHelper = new DBHelper(this);
            
            try {
                dbHelper.establishDb(false);
                
                try {
                    Expense expense = dbHelper.getExpense(expenseDbId);
                    
                    initialItemIdOnServer = expense.getExpenseIdOnServer();
                    initialHomeCurrency = expense.getHomeCurrency();
                    
                    // On a fresh start every widget and snapshot is filled from the row. On a
                    // recreate only the time fields and labels are set here, from the Bundle.
                    if(isCleanStart) {
                        // The row is marked reviewed when the intent carries the extra named by
                        // cct_unreviewed_extra_key set to true. This happens only on a fresh
                        // start, so recreating the activity does not repeat it.
                        if(intent.getBooleanExtra(getString(R.string.cct_unreviewed_extra_key), false)) {
                            dbHelper.markCCTReviewed(expenseDbId);
                        }
                        
                        timeMeasure = expense.getTimeMeasure();
                        rateLabel.setText(getRateLabel(timeMeasure));
                        
                        double originalRate = expense.getTimeRate();
                        // A zero rate shows as blank. The loaded rate also becomes
                        // initialTimeRate, the value compared on save.
                        rateEditText.setText(originalRate != 0 ? NumberHelper.format(originalRate) : EMPTY);
                        
                        initialTimeRate = originalRate;
    
                        // fixForServerFormat followed by stripSeconds truncates to the minute.
                        // Example: 1234567 ms becomes 1234000, then 1200000, since 1234000 / 60000
                        // is 20 in integer division.
                        startedAt = stripSeconds(fixForServerFormat(expense.getStartedAt()));
                        finishedAt = stripSeconds(fixForServerFormat(expense.getFinishedAt()));
    
                        dateStartedTxt.setText(formatDate(startedAt));
                        dateFinishedTxt.setText(formatDate(finishedAt));
                        
                        totalTimeLabel.setText(getTotalTimeLabel(timeMeasure));
    
                        double tt = expense.getTimeTotal();
                        totalTimeEditText.setText(tt != 0 ? NumberHelper.format(tt) : EMPTY);
                        
                        double ttAmount = expense.getAmount();
                        amountEditText.setText(ttAmount != 0 ? NumberHelper.formatForEditor(ttAmount) : EMPTY);
                        
                        descriptionEditText.setText(expense.getDescription());
                        nameEditText.setText(expense.getMerchant());
                        
                        // Field definitions come from settings by zero-based index, and each combo
                        // box starts with the row's stored value for that field.
                        CustomFields customFields = settings.getCustomFields();
                        
                        initialCF1Value = expense.getCustomField1Value();
                        initialCF2Value = expense.getCustomField2Value();
                        initialCF3Value = expense.getCustomField3Value();
                        initialCF4Value = expense.getCustomField4Value();
                        initialCF5Value = expense.getCustomField5Value();
                        initialCF6Value = expense.getCustomField6Value();
                        initialCF7Value = expense.getCustomField7Value();
                        
                        ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, initialCF1Value, customFields.getField(0), 10012341);
                        ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, initialCF2Value, customFields.getField(1), 10012342);
                        ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, initialCF3Value, customFields.getField(2), 10012343);
                        ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, initialCF4Value, customFields.getField(3), 10012344);
                        ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, initialCF5Value, customFields.getField(4), 10012345);
                        ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, initialCF6Value, customFields.getField(5), 10012346);
                        ComboBoxHelper.initCustomFieldComboBox(this, cf7Label, cf7TextView, cf7Button, initialCF7Value, customFields.getField(6), 10012350);
                        
                        initialWorkflowState = expense.getBusinessWorkflowState();
                        workflowState = initialWorkflowState;
                        
                        // Edits are blocked when the row is in business workflow state 2.
                        // onBackPressed then closes without saving, and changeItemWorkflowState
                        // refuses to start the task.
                        blockEdits = expense.isBusinessWorkflowState(2);
                    }
                    else {
                        // Recreated activity: restores what onSaveInstanceState stored for time
                        // measure, dates and labels. Other widget contents are not set here.
                        timeMeasure = state.getInt(STATE_TIME_MEASURE);
                        
                        startedAt = state.getLong(STATE_DATE_STARTED);
                        finishedAt = state.getLong(STATE_DATE_FINISHED);
    
                        dateStartedTxt.setText(formatDate(startedAt));
                        dateFinishedTxt.setText(formatDate(finishedAt));
                        
                        rateLabel.setText(state.getString(STATE_RATE_LABEL));
                        totalTimeLabel.setText(state.getString(STATE_TOTAL_TIME_LABEL));
                    }
                    
                    // Read from the row on both paths, so the working copies start equal to their
                    // snapshots. hasChanges therefore sees only changes made later, for example by
                    // the workflow task.
                    filedBy = expense.getFiledBy();
                    itemIdOnServer = initialItemIdOnServer;
                    isSyncedWithServer = initialIsSyncedWithServer = expense.isSyncedWithServer();
                    syncedWithServerAt = initialSyncedWithServerAt = expense.getSyncedWithServerAt();
                }
                catch(Exception e) {
                    log("onCreate: failed to get expense from Db", e);
                    finish();
                    return;
                }
            }
            catch(DBHelper.EstablishDBException e) {
                log("onCreate: failed to establish Db", e);
                finish();
                return;
            }
            finally {
                dbHelper.cleanup();
            }
        }
        else {
            // New item on a fresh start: defaults come from settings. Times, name and description
            // come from a calendar event when the intent's MIME type is text/calendar.
            if(isCleanStart) {
                boolean useCalEvent = false;
                CalendarEvent calEvent = null;
                
                String intentMimeType = intent.getType();
                
                log("onCreate: intent mimeType = " + intentMimeType);
                
                if("text/calendar".equals(intentMimeType)) {
                    log("onCreate: we are started from Calendar");
                
                    try {
                        Bundle extras = intent.getExtras();
                        calEvent = CalendarEventParser.parse(extras);
                        log("onCreate: got CalendarEvent: " + calEvent);
                        useCalEvent = true;
                    }
                    catch(CalendarEventParser.ParseCalendarEventException e) {
                        log("onCreate: got error parsing CalendarEvent", e);
                        
                        ToastHelper.showLongToast(
                            this, getString(R.string.import_calendar_event_failure_msg, e.getMessage()));
                        finish();
                        return;
                    }
                }
                
                // Time measure and rate come from settings. Keeping the default rate in
                // initialTimeRate lets the save tell whether the user changed it.
                timeMeasure = settings.getTimeMeasure();
                rateLabel.setText(getRateLabel(timeMeasure));

                double defaultRate = settings.getTimeRate();
                
                rateEditText.setText(defaultRate != 0 ? NumberHelper.format(defaultRate) : EMPTY);
                
                initialTimeRate = defaultRate;
                
                if(useCalEvent) {
                    startedAt = stripSeconds(fixForServerFormat(calEvent.dtstart));
                    finishedAt = stripSeconds(fixForServerFormat(calEvent.dtend));
                }
                else {
                    // Without an event the item spans one hour from now, truncated to the minute.
                    // Example: 10:07:42.500 becomes 10:07:00.000, and the finish is 3,600,000 ms
                    // later, at 11:07.
                    startedAt = stripSeconds(fixForServerFormat(System.currentTimeMillis()));
                    finishedAt = startedAt + 1000 * 60 * 60;
                }

                dateStartedTxt.setText(formatDate(startedAt));
                dateFinishedTxt.setText(formatDate(finishedAt));
                
                totalTimeLabel.setText(getTotalTimeLabel(timeMeasure));
    
                // The total is always shown, even when it is zero. The amount is rate times total,
                // rounded up to cents by NumberHelper.roundUpToCents, and a zero amount shows as
                // blank.
                double totalTime = getTotalTime();
                totalTimeEditText.setText(NumberHelper.format(totalTime));

                double amount = NumberHelper.roundUpToCents(totalTime * defaultRate);
                
                amountEditText.setText(amount != 0 ? NumberHelper.formatForEditor(amount) : EMPTY);
                
                descriptionEditText.setText(useCalEvent ? calEvent.description : EMPTY);
                nameEditText.setText(useCalEvent ? calEvent.summary : EMPTY);
                
                initCustomFieldsForNewExpense();
                
                // A newly constructed Expense supplies the default workflow state, so new items
                // start where the model's default puts them.
                initialWorkflowState = new Expense().getBusinessWorkflowState();
                workflowState = initialWorkflowState;
                
                initialHomeCurrency = settings.getHomeCurrency();
            }
            else {
                // Recreated new item: time measure, dates, labels and home currency come back from
                // the Bundle. The rate and amount fields are not set here.
                timeMeasure = state.getInt(STATE_TIME_MEASURE);
                
                startedAt = state.getLong(STATE_DATE_STARTED);
                finishedAt = state.getLong(STATE_DATE_FINISHED);

                dateStartedTxt.setText(formatDate(startedAt));
                dateFinishedTxt.setText(formatDate(finishedAt));
                
                rateLabel.setText(state.getString(STATE_RATE_LABEL));
                totalTimeLabel.setText(state.getString(STATE_TOTAL_TIME_LABEL));
                
                initialHomeCurrency = state.getString(STATE_HOME_CURRENCY);
            }
            
            // A new item is filed by the current login from settings. Existing items keep the
            // filer stored in their row.
            filedBy = settings.getLogin();
        }
        
        // Created here but attached only in onResume.
        rateEditTextWatcher = new RateWatcher();
        
        // On recreation the custom-field snapshots are read from the Bundle under these keys. A
        // key that is absent gives null.
        if(!isCleanStart) {
            initialCF1Value = state.getString("stateInitialCf1Value");
            initialCF2Value = state.getString("stateInitialCf2Value");
            initialCF3Value = state.getString("stateInitialCf3Value");
            initialCF4Value = state.getString("stateInitialCf4Value");
            initialCF5Value = state.getString("stateInitialCf5Value");
            initialCF6Value = state.getString("stateInitialCf6Value");
            initialCF7Value = state.getString("stateInitialCf7Value");
        }
        
        workflowButtonsLayout = (LinearLayout)findViewById(R.id.workflow_buttons_layout);
        workflowActionsFieldLabel = (TextView)findViewById(R.id.workflow_actions_field_label);
        
        // Must come after the two lookups above, because refreshWorkflowActionButtons uses both
        // views. It builds the actions for the current workflowState and filer.
        refreshWorkflowActionButtons();
        
        updateWorkflowView();
        
        // Clicking any link in this view saves and closes through onBackPressed. Returning true
        // stops the WebView from loading the URL itself.
        WebView saveDraftLink = (WebView)findViewById(R.id.save_draft_link);
        saveDraftLink.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String saveDraftUrl) {
                log("saveDraftLink clicked");
                onBackPressed();
                return true;
            }
        });
        initSaveDraftLink(saveDraftLink);
    }
    
    /**
     * Sets all seven combo boxes to the per-field values from getDefaultCustomFieldValue and
     * records those values as the initial ones. It uses the field definitions currently in
     * settings, and runs for new items on a fresh start and after each custom category set
     * download.
     */
    private void initCustomFieldsForNewExpense() {
        CustomFields customFields = settings.getCustomFields();
        
        initialCF1Value = getDefaultCustomFieldValue(0);
        initialCF2Value = getDefaultCustomFieldValue(1);
        initialCF3Value = getDefaultCustomFieldValue(2);
        initialCF4Value = getDefaultCustomFieldValue(3);
        initialCF5Value = getDefaultCustomFieldValue(4);
        initialCF6Value = getDefaultCustomFieldValue(5);
        initialCF7Value = getDefaultCustomFieldValue(6);
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, initialCF1Value, customFields.getField(0), 10012341);
        ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, initialCF2Value, customFields.getField(1), 10012342);
        ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, initialCF3Value, customFields.getField(2), 10012343);
        ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, initialCF4Value, customFields.getField(3), 10012344);
        ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, initialCF5Value, customFields.getField(4), 10012345);
        ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, initialCF6Value, customFields.getField(5), 10012346);
        ComboBoxHelper.initCustomFieldComboBox(this, cf7Label, cf7TextView, cf7Button, initialCF7Value, customFields.getField(6), 10012350);
    }
    
    /**
     * Rebuilds the combo boxes from settings once the base class reports a downloaded category
     * set, whether or not the item is new.
     */
    @Override
    protected void onCustomCategorySetDownloaded() {
        super.onCustomCategorySetDownloaded();
        initCustomFieldsForNewExpense();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and detached in onPause, so programmatic setText calls made before the
        // first resume never reach RateWatcher.
        rateEditText.addTextChangedListener(rateEditTextWatcher);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        rateEditText.removeTextChangedListener(rateEditTextWatcher);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        
        // Custom-field text is trimmed before saving, the same way createOrUpdateExpense trims it
        // before storing.
        state.putString(STATE_CUSTOM_FIELD_1_VALUE, cf1TextView.getText().toString().trim());
        state.putString(STATE_CUSTOM_FIELD_2_VALUE, cf2TextView.getText().toString().trim());
        state.putString(STATE_CUSTOM_FIELD_3_VALUE, cf3TextView.getText().toString().trim());
        state.putString(STATE_CUSTOM_FIELD_4_VALUE, cf4TextView.getText().toString().trim());
        state.putString(STATE_CUSTOM_FIELD_5_VALUE, cf5TextView.getText().toString().trim());
        state.putString(STATE_CUSTOM_FIELD_6_VALUE, cf6TextView.getText().toString().trim());
        state.putString(STATE_CUSTOM_FIELD_7_VALUE, cf7TextView.getText().toString().trim());
        
        state.putInt(STATE_TIME_MEASURE, timeMeasure);
        
        state.putLong(STATE_DATE_STARTED, startedAt);
        state.putLong(STATE_DATE_FINISHED, finishedAt);
        
        state.putString(STATE_RATE_LABEL, rateLabel.getText().toString());
        state.putString(STATE_TOTAL_TIME_LABEL, totalTimeLabel.getText().toString());
        
        state.putString(STATE_DIALOG_MSG_INVALID_RATE, rateValidationErrMsg);
        state.putString(STATE_DIALOG_MSG_INVALID_TOTAL_TIME, totalTimeValidationErrMsg);
        
        state.putDouble(STATE_INITIAL_RATE, initialTimeRate);
        
        state.putInt(STATE_CURRENT_WORKFLOW_STATE, workflowState);
        
        state.putString(STATE_HOME_CURRENCY, initialHomeCurrency);
        
        // Remembered so that an onRestoreInstanceState on this same instance can tell it has
        // nothing to restore.
        lastState = state;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        
        // Only this instance's own save sets lastState, so a non-null value means the fields still
        // hold current values. A new instance has null: it restores the combo boxes, pending
        // dialog messages, rate snapshot and workflow state, then rebuilds the workflow actions
        // for that state.
        if(lastState != null) {
            log("onRestoreInstanceState: this not a real restore, so just do nothing");
        }
        else {
            CustomFields customFields = settings.getCustomFields();
            
            ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, state.getString(STATE_CUSTOM_FIELD_1_VALUE), customFields.getField(0), 10012341);
            ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, state.getString(STATE_CUSTOM_FIELD_2_VALUE), customFields.getField(1), 10012342);
            ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, state.getString(STATE_CUSTOM_FIELD_3_VALUE), customFields.getField(2), 10012343);
            ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, state.getString(STATE_CUSTOM_FIELD_4_VALUE), customFields.getField(3), 10012344);
            ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, state.getString(STATE_CUSTOM_FIELD_5_VALUE), customFields.getField(4), 10012345);
            ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, state.getString(STATE_CUSTOM_FIELD_6_VALUE), customFields.getField(5), 10012346);
            ComboBoxHelper.initCustomFieldComboBox(this, cf7Label, cf7TextView, cf7Button, state.getString(STATE_CUSTOM_FIELD_7_VALUE), customFields.getField(6), 10012350);
            
            rateValidationErrMsg = state.getString(STATE_DIALOG_MSG_INVALID_RATE);
            totalTimeValidationErrMsg = state.getString(STATE_DIALOG_MSG_INVALID_TOTAL_TIME);
            
            initialTimeRate = state.getDouble(STATE_INITIAL_RATE);
            
            workflowState = state.getInt(STATE_CURRENT_WORKFLOW_STATE);
            
            refreshWorkflowActionButtons();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if(dialogId == DIALOG_PICK_START_DATE_ID) {
            return new DateTimePickerDialog(this, startedAt, new DateTimePickerDialog.DateAcceptor() {
                public void acceptDate(long dateTime) {
                    // The picked time is truncated to whole seconds only. Unlike the values set on
                    // load, its seconds are not cleared.
                    dateTime = fixForServerFormat(dateTime);
                    String formattedDate = formatDate(dateTime);
                    
                    log("acceptDate: " + formattedDate);
                    
                    // A start after the finish is still stored and displayed, followed by the
                    // invalid-start dialog. Total and amount keep their old values, and the item
                    // cannot be saved or change workflow state until the dates are put in order.
                    if(dateTime > finishedAt) {
                        startedAt = dateTime;
                        dateStartedTxt.setText(formattedDate);
                        showDialog(DIALOG_INVALID_START_DATE_ID);
                    }
                    else {
                        // The new start is assigned before getTotalTime, because that method reads
                        // the fields. If validation fails the old start is put back, so startedAt
                        // changes only when the resulting total and amount are accepted. This call
                        // passes false as the last argument, while RateWatcher passes true.
                        long oldStartedAt = startedAt;
                        startedAt = dateTime;
                        
                        double computedTotalTime = getTotalTime();
                        double timeRate = NumberHelper.getDouble(rateEditText.getText().toString());
                        TimeExpenseEditorValidationResult validationResult = TimeExpenseEditorValidator.validate(TimeExpenseEditorActivity.this, timeRate, computedTotalTime, false);

                        if(validationResult.isValid()) {
                            dateStartedTxt.setText(formattedDate);
                            totalTimeEditText.setText(NumberHelper.format(computedTotalTime));
                            double newAmount = validationResult.getAmount();
                            amountEditText.setText(newAmount != 0 ? NumberHelper.formatForEditor(newAmount) : EMPTY);
                        }
                        else {
                            totalTimeValidationErrMsg = validationResult.getErrMessage();
                            showDialog(DIALOG_INVALID_TOTAL_TIME_ID);
                            startedAt = oldStartedAt;
                        }
                    }
                }
            }, getString(R.string.pick_started_at));
        }
        
        if(dialogId == DIALOG_PICK_FINISH_DATE_ID) {
            return new DateTimePickerDialog(this, finishedAt, new DateTimePickerDialog.DateAcceptor() {
                public void acceptDate(long dateTime) {
                    dateTime = fixForServerFormat(dateTime);
                    String formattedDate = formatDate(dateTime);
                    
                    logInfo("acceptDate: " + formattedDate);
                    
                    // Mirrors the start picker. A finish before the start is stored and shown with
                    // the invalid-finish dialog; otherwise the new finish is kept only if
                    // validating the resulting total and amount succeeds.
                    if(dateTime < startedAt) {
                        finishedAt = dateTime;
                        dateFinishedTxt.setText(formattedDate);
                        showDialog(DIALOG_INVALID_FINISH_DATE_ID);
                    }
                    else {
                        long oldFinishedAt = finishedAt;
                        finishedAt = dateTime;
                        
                        double computedTotalTime = getTotalTime();
                        double timeRate = NumberHelper.getDouble(rateEditText.getText().toString());
                        TimeExpenseEditorValidationResult validationResult = TimeExpenseEditorValidator.validate(TimeExpenseEditorActivity.this, timeRate, computedTotalTime, false);

                        if(validationResult.isValid()) {
                            dateFinishedTxt.setText(formattedDate);
                            totalTimeEditText.setText(NumberHelper.format(computedTotalTime));
                            double newAmount = validationResult.getAmount();
                            amountEditText.setText(newAmount != 0 ? NumberHelper.formatForEditor(newAmount) : EMPTY);
                        }
                        else {
                            totalTimeValidationErrMsg = validationResult.getErrMessage();
                            showDialog(DIALOG_INVALID_TOTAL_TIME_ID);
                            finishedAt = oldFinishedAt;
                        }
                    }
                }
            }, getString(R.string.pick_finished_at));
        }
        
        // The rate and total-time alerts are built with no fixed message. onPrepareDialog sets
        // their text from the last validation error each time they are shown.
        if (dialogId == DIALOG_INVALID_RATE_ID) {
            return AlertDialogHelper.getDialog((byte) 0, this, dialogId, R.string.failed_to_set_rate, null);
        }
        else if(dialogId == DIALOG_INVALID_START_DATE_ID) {
            return AlertDialogHelper.getDialog((byte) 0, this, dialogId, R.string.invalid_start_time, R.string.invalid_start_time_msg);
        }
        else if(dialogId == DIALOG_INVALID_FINISH_DATE_ID) {
            return AlertDialogHelper.getDialog((byte) 0, this, dialogId, R.string.invalid_finish_time, R.string.invalid_finish_time_msg);
        }
        else if (dialogId == DIALOG_INVALID_TOTAL_TIME_ID) {
            return AlertDialogHelper.getDialog((byte) 0, this, dialogId, R.string.failed_to_set_total_time, null);
        }
        else if(dialogId == DIALOG_INVALID_DATES_ID) {
            // Shown when a save or a workflow change finds the start strictly after the finish.
            // The title depends on whether the item is new.
            return AlertDialogHelper.getDialog(
                (byte) 0,
                this,
                dialogId, 
                isNewExpense ? R.string.invalid_dates_on_create_dialog_title : R.string.invalid_dates_on_update_dialog_title,
                R.string.invalid_dates_dialog_msg);
        }
        
        return super.onCreateDialog(dialogId);
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        
        // Runs on every showDialog. The picker is reset to the current value only after a button
        // click; other showings keep whatever the dialog held.
        if (dialogId == DIALOG_PICK_START_DATE_ID || dialogId == DIALOG_PICK_FINISH_DATE_ID) {
            if(resetDateTimeDialog) {
                resetDateTimeDialog = false;
                ((DateTimePickerDialog)dialog).resetDate(dialogId == DIALOG_PICK_START_DATE_ID ? startedAt : finishedAt);
            }
        }
        else if(dialogId == DIALOG_INVALID_RATE_ID) {
            AlertDialog alertDialog = (AlertDialog)dialog;
            alertDialog.setMessage(rateValidationErrMsg);
        }
        else if(dialogId == DIALOG_INVALID_TOTAL_TIME_ID) {
            AlertDialog alertDialog = (AlertDialog)dialog;
            alertDialog.setMessage(totalTimeValidationErrMsg);
        }
    }
    
    @Override
    public void onBackPressed() {
        log("onBackPressed: they hit the back arrow button");
        
        // With edits blocked, the item is closed without saving after an alert. Otherwise the
        // activity finishes only if createOrUpdateExpense returns true; on false the editor stays
        // open, for example behind the invalid-dates dialog.
        if(blockEdits) {
            log("onBackPressed: edits are blocked for approved items");            
            alertEditsAreBlocked();
            log("onBackPressed: going to call super (it finishes the Activity)..");
            super.onBackPressed();
        }
        else {
            informItemIsBeingSaved();
            
            if(createOrUpdateExpense()) {
                log("onBackPressed: going to call super (it finishes the Activity)..");
                super.onBackPressed();
            }
        }
    }
    
    public void onClick(View v) {
        log("onClick: entered");
        
        if(v == pickStartDateBtn) {
            log("onClick: pickStartDateBtn clicked");
            // Tells onPrepareDialog to reload the cached picker with the current field value
            // before it appears.
            resetDateTimeDialog = true;
            showDialog(DIALOG_PICK_START_DATE_ID);
        }
        else if(v == pickFinishDateBtn) {
            log("onClick: pickFinishDateBtn clicked");
            resetDateTimeDialog = true;
            showDialog(DIALOG_PICK_FINISH_DATE_ID);
        }
        else {
            log("onClick: smth uninterested for us was clicked");
        }
        
        log("onClick: passed");
    }
    
    /**
     * Writes the editor's contents to the database and returns true on success; any false keeps
     * the editor open. Steps in order: reject reversed dates, push custom-field values into
     * settings, insert or conditionally update the row, set RESULT_OK, then store a changed rate
     * in settings.
     */
    private boolean createOrUpdateExpense() {
        log("createOrUpdateExpense: entered");
        
        // Equal start and finish pass. Only a start strictly after the finish is rejected, before
        // anything is written.
        if(startedAt > finishedAt) {
            showDialog(DIALOG_INVALID_DATES_ID);
            return false;
        }
        
        String newCustomField1Value = cf1TextView.getText().toString().trim();
        String newCustomField2Value = cf2TextView.getText().toString().trim();
        String newCustomField3Value = cf3TextView.getText().toString().trim();
        String newCustomField4Value = cf4TextView.getText().toString().trim();
        String newCustomField5Value = cf5TextView.getText().toString().trim();
        String newCustomField6Value = cf6TextView.getText().toString().trim();
        String newCustomField7Value = cf7TextView.getText().toString().trim();
        
        // Each trimmed custom-field value goes to settings before the database write. If saving
        // settings fails, the failure is only logged and the item is still saved.
        ComboBoxHelper.updateCustomFieldsSettings(settings, 0, newCustomField1Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 1, newCustomField2Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 2, newCustomField3Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 3, newCustomField4Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 4, newCustomField5Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 5, newCustomField6Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 6, newCustomField7Value);
        
        try {
            settings.save();
        } catch(Settings.SettingsNotSavedException e) {
            log("got error saving Settings", e);
        }
        
        // The DBHelper is cleaned up in the finally block, whichever of the three return paths is
        // taken.
        DBHelper dbHelper = new DBHelper(this);
        
        try {
            dbHelper.establishDb(true);
            
            try {
                // Any parse or database exception in this block is logged and turns into a false
                // return.
                double newTimeRate = NumberHelper.getDouble(rateEditText);

                if(isNewExpense) {
                    log("createOrUpdateExpense: this is a new expense");
                    
                    Expense expense = new Expense();
                    
                    expense.setExpenseType(2);
                    
                    // The item's date string is derived from startedAt, so moving the start can
                    // also move the item to a different date.
                    expense.setDate(DateStorageHelper.utcDatetimeToLocalStr(startedAt));
                    
                    expense.setStartedAt(startedAt);
                    expense.setFinishedAt(finishedAt);
                    
                    expense.setTimeRate(newTimeRate);
                    expense.setTimeTotal(NumberHelper.getDouble(totalTimeEditText));
                    expense.setTimeMeasure(timeMeasure);
                    expense.setAmount(NumberHelper.parseAmount(amountEditText));
                    expense.setHomeCurrency(initialHomeCurrency);
                    expense.setCustomField1Value(newCustomField1Value);
                    expense.setCustomField2Value(newCustomField2Value);
                    expense.setCustomField3Value(newCustomField3Value);
                    expense.setCustomField4Value(newCustomField4Value);
                    expense.setCustomField5Value(newCustomField5Value);
                    expense.setCustomField6Value(newCustomField6Value);
                    expense.setCustomField7Value(newCustomField7Value);
                    expense.setMerchant(nameEditText.getText().toString().trim());
                    expense.setDescription(descriptionEditText.getText().toString().trim());
                    expense.setReceiptReaderStatus(0);
                    expense.setFiledby(filedBy);
                    
                    expense.setBusinessWorkflowState(workflowState);
                    
                    expense.setExpenseIdOnServer(itemIdOnServer);
                    
                    expense.setSyncedWithServer(isSyncedWithServer);
                    expense.setSyncedWithServerAt(syncedWithServerAt);

                    // Millis since day start comes from the current clock, not from startedAt.
                    expense.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(System.currentTimeMillis()));
                    
                    // The insert and the publication of the new row id happen together under
                    // DBHelper.getLock(), so any code that synchronizes on the same lock sees both
                    // or neither.
                    synchronized (DBHelper.getLock()) { 
                        long newItemId = dbHelper.insertExpense(expense, null);
                        
                        SyncLoopService.EDITOR_ITEM_ID.set(newItemId);
                    }
                }
                else {
                    log("createOrUpdateExpense: this is NOT a new expense");
                    
                    // All new values are computed before the lock is taken, which limits the
                    // locked section to reading, comparing and writing the row.
                    String newDate = DateStorageHelper.utcDatetimeToLocalStr(startedAt);
                    
                    double newTotalTime = NumberHelper.getDouble(totalTimeEditText);
                    
                    String newStringAmount = amountEditText.getText().toString().trim();
                    
                    log("createOrUpdateExpense: newStringAmount = " + StringHelper.getForToString(newStringAmount));
                    
                    double newAmount = NumberHelper.parseAmount(newStringAmount);
                    
                    log("createOrUpdateExpense: newAmount = " + NumberHelper.formatForEditor(newAmount));  
                    
                    String newMerchant = nameEditText.getText().toString().trim();
                    String newDescription = descriptionEditText.getText().toString().trim();
                    
                    synchronized (DBHelper.getLock()) {
                        // The row is read again inside the lock, so the comparison and the update
                        // use its current stored values.
                        Expense expense = dbHelper.getExpense(expenseDbId);
                        
                        double oldAmount = expense.getAmount();
                        
                        log("createOrUpdateExpense: oldAmount = " + NumberHelper.formatForEditor(oldAmount));
                        
                        // True if any field differs from the stored row, or any workflow or sync
                        // field differs from its snapshot taken at open. Doubles are compared
                        // exactly. Custom fields, merchant and description call equals on the new
                        // value, so a null stored value counts as a change. Date and server ID use
                        // TextUtils.equals, which treats two nulls as equal.
                        boolean hasChanges = !(
                              startedAt == expense.getStartedAt()
                              && finishedAt == expense.getFinishedAt()
                              
                              && newTimeRate == expense.getTimeRate()
                              && newTotalTime == expense.getTimeTotal()
                              && timeMeasure == expense.getTimeMeasure()
                              
                              && oldAmount == newAmount
                              
                              && newCustomField1Value.equals(expense.getCustomField1Value())
                              && newCustomField2Value.equals(expense.getCustomField2Value())
                              && newCustomField3Value.equals(expense.getCustomField3Value())
                              && newCustomField4Value.equals(expense.getCustomField4Value())
                              && newCustomField5Value.equals(expense.getCustomField5Value())
                              && newCustomField6Value.equals(expense.getCustomField6Value())
                              && newCustomField7Value.equals(expense.getCustomField7Value())
                              
                              && newMerchant.equals(expense.getMerchant())
                              && newDescription.equals(expense.getDescription())
                             
                              && TextUtils.equals(expense.getDate(), newDate)
                              
                              && workflowState == initialWorkflowState
                              
                              && TextUtils.equals(itemIdOnServer, initialItemIdOnServer)
                              && isSyncedWithServer == initialIsSyncedWithServer
                              && syncedWithServerAt == initialSyncedWithServerAt
                        );

                        // When nothing changed, the row is not written, but the method still
                        // reports success.
                        if(hasChanges) {
                            expense.setDate(newDate);
                            
                            expense.setStartedAt(startedAt);
                            expense.setFinishedAt(finishedAt);
                            
                            expense.setTimeRate(newTimeRate);
                            expense.setTimeTotal(newTotalTime);
                            expense.setTimeMeasure(timeMeasure);
                            
                            expense.setAmount(newAmount);
                            
                            expense.setCustomField1Value(newCustomField1Value);
                            expense.setCustomField2Value(newCustomField2Value);
                            expense.setCustomField3Value(newCustomField3Value);
                            expense.setCustomField4Value(newCustomField4Value);
                            expense.setCustomField5Value(newCustomField5Value);
                            expense.setCustomField6Value(newCustomField6Value);
                            expense.setCustomField7Value(newCustomField7Value);
                            
                            expense.setMerchant(newMerchant);
                            expense.setDescription(newDescription);
                            
                            expense.setBusinessWorkflowState(workflowState);
                            
                            expense.setExpenseIdOnServer(itemIdOnServer);
                            
                            expense.setSyncedWithServer(isSyncedWithServer);
                            expense.setSyncedWithServerAt(syncedWithServerAt);
                            
                            dbHelper.updateExpense(expense, null);
                        }
                        else {
                            log("createOrUpdateExpense: no need to update DB, since nothing changed");
                        }
                    }
                }
                
                // RESULT_OK is set whether or not the row was written.
                setResult(RESULT_OK);
                
                // Example: opening with a rate of 50 and saving with 55 stores 55 as the settings
                // default, which new items read through settings.getTimeRate. If saving settings
                // fails, it is logged and the method still returns true.
                if(initialTimeRate != newTimeRate) {
                    try {
                        settings
                            .setTimeRate(newTimeRate)
                            .save();
                    } catch(Settings.SettingsNotSavedException e) {
                        log("createOrUpdateExpense: failed to save newTimeRate to settings", e);
                    }
                }
            }
            catch(Exception e) {
                log("createOrUpdateExpense: failed to get expense from Db", e);
                return false;
            }
        }
        catch(DBHelper.EstablishDBException e) {
            log("createOrUpdateExpense: failed to establish Db", e);
            return false;
        }
        finally {
            dbHelper.cleanup();
        }
        
        return true;
    }
    
    /**
     * Called by the workflow buttons and links. Each call starts a new background task, unless
     * edits are blocked, in which case only the alert is shown.
     */
    public void changeItemWorkflowState(int targetState) {
        if(blockEdits) {
            log("changeItemWorkflowState: edits are blocked for approved items");
            alertEditsAreBlocked();
        } else {
            new ChangeWorkflowStateTask(targetState).execute();
        }
    }
    
    private void updateWorkflowView() {
        // Shows workflowState as a localized name inside the workflow_value_pattern string.
        String workflowStateStr = Expense.getBusinessWorkflowStateStr(workflowState, this);
        String workflowPrefixedValue = getString(R.string.workflow_value_pattern, workflowStateStr);
        workflow.setText(workflowPrefixedValue);
    }
    
    /**
     * Rebuilds the workflow controls for the current state and filer. SUBMIT transitions become
     * buttons; every other transition goes, in order, into a single WebView of links. The label is
     * visible only when at least one transition exists, and with none the layout stays empty.
     */
    private void refreshWorkflowActionButtons() {
        workflowButtonsLayout.removeAllViews();
        
        Transition[] validTransitions = WorkflowStateHelper.getValidTransitions(settings, workflowState, filedBy);
        
        if(validTransitions.length != 0) {
            List<Transition> webLinkTransitions = new ArrayList<Transition>(validTransitions.length);
            
            for(Transition transition : validTransitions) {
                Action action = transition.action;
                
                if(action == Action.SUBMIT) {
                    workflowButtonsLayout.addView(WorkflowStateHelper.getButton(this, transition, this));
                } else {
                    webLinkTransitions.add(transition);
                }
            }
            
            if(!webLinkTransitions.isEmpty()) {
                WebView linksView = new WebView(this);
                workflowButtonsLayout.addView(linksView);
                WorkflowStateHelper.initLinksView(this, linksView, webLinkTransitions, this);
            }
            
            ViewVisibilityHelper.ensureVisible(workflowActionsFieldLabel);
        }
        else {
            ViewVisibilityHelper.ensureGone(workflowActionsFieldLabel);
        }
    }
    
    private String getRateLabel(int timeMeasure) {
        // Fills the label pattern with the time measure's name. The total-time label below uses
        // the separate name meant for totals.
        return getString(R.string.time_rate_expense_editor_label, TimeMeasure.getNameById(timeMeasure, this));
    }
    
    private String getTotalTimeLabel(int timeMeasure) {
        return getString(R.string.total_time_expense_editor_label, TimeMeasure.getNameByIdForTotal(timeMeasure, this));
    }
    
    /**
     * Recomputes the amount after each rate edit, or rejects the edit. beforeTextChanged keeps the
     * text as it was before the change; afterTextChanged validates the new rate against the
     * current total, and on failure shows the error dialog and puts the old text back.
     */
    private class RateWatcher implements TextWatcher {
    
        private String lastValue;
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captured before every change, so a rejected edit can be undone.
            lastValue = s.toString();
        }
    
        public void afterTextChanged(Editable s) {
            double userRate = NumberHelper.getDouble(s.toString());
            TimeExpenseEditorValidationResult validationResult = TimeExpenseEditorValidator.validate(TimeExpenseEditorActivity.this, userRate, getTotalTime(), true);
    
            if (validationResult.isValid()) {
                double newAmount = validationResult.getAmount();
                amountEditText.setText(newAmount != 0 ? NumberHelper.formatForEditor(newAmount) : EMPTY);
            }
            else {
                rateValidationErrMsg = validationResult.getErrMessage();
                showDialog(DIALOG_INVALID_RATE_ID);
                // This setText runs the watcher again. beforeTextChanged records the rejected
                // text, and afterTextChanged then validates the restored value and recomputes the
                // amount if it passes.
                rateEditText.setText(lastValue);
            }
        }
    }
    
    private String formatDate(long dateTime) {
        return getDateFormatter().format(dateTime);
    }
    
    /**
     * Picks the formatter from settings.getDateFormatId: id 2 uses
     * getFull_DD_MMM_YYYY_DateFormatter, and 1 or any other id uses
     * getFull_MMM_DD_YYYY_DateFormatter, both with the configured clock display type.
     */
    private SimpleDateFormat getDateFormatter() {
        int clockDisplayType = settings.getClockDisplayType();
        SimpleDateFormat res;
        
        switch (settings.getDateFormatId()) {
            case 1: 
                res = DateHelper.getFull_MMM_DD_YYYY_DateFormatter(clockDisplayType);
                break;
            case 2: 
                res = DateHelper.getFull_DD_MMM_YYYY_DateFormatter(clockDisplayType);
                break;
            default: 
                res = DateHelper.getFull_MMM_DD_YYYY_DateFormatter(clockDisplayType);
        }
        
        // With the device's default zone set, stored epoch times are shown in local time.
        res.setTimeZone(TimeZone.getDefault());
        return res;
    }
    
    // drops the milliseconds part
    private static long fixForServerFormat(long dateTime) {
        // Example: 1234567 becomes 1234000. Integer division truncates toward zero, so a negative
        // value moves up toward zero rather than down.
        return dateTime / 1000 * 1000;
    }
    
    // drops the seconds and milliseconds part
    private static long stripSeconds(long dateTime) {
        // Example: 1234567 becomes 1200000, because 1234567 / 60000 is 20 in integer division.
        return dateTime / (1000 * 60) * (1000 * 60);
    }
    
    /**
     * Reads startedAt, finishedAt and timeMeasure at the moment of the call, which is why the
     * pickers assign the new date before calling it.
     */
    private double getTotalTime() {
        return TimeMeasure.millisecondsToTimeMeasure(startedAt, finishedAt, timeMeasure);
    }
    
    /**
     * Closing goes through onBackPressed, so the item is saved first, or left unsaved when edits
     * are blocked, before the activity finishes.
     */
    @Override
    protected void onReimbursementConfirmationDialogDismissed() {
        super.onReimbursementConfirmationDialogDismissed();
        onBackPressed();//we just want to close the editor
    }
    
    /**
     * Checks only that some network is connected. Server-side failures show up later as errors
     * carried in the task's result.
     */
    private boolean isInternetAvailable() {
        return ConnectivityHelper.isAnyNetworkConnected(this);
    }
    
    /**
     * Changes the item's workflow state on the server, off the UI thread. onPreExecute shows a
     * blocking progress dialog. doInBackground gathers the editor's values into tmpItem, creates
     * and uploads the item first when AccelerateHelper.needAdd says so, then requests the change.
     * onPostExecute copies server-side fields back to the activity and handles the response.
     */
    private class ChangeWorkflowStateTask extends AsyncTask<Void, Void, ChangeWorkflowStateResult> {
        
        private static final String TAG = "SyviVo Expense: ChangeWorkflowStateTask";
        
        /**
         * Each flag is set only after its step has returned without throwing. onPostExecute uses
         * them to decide which tmpItem fields to copy back, including when the overall result is a
         * failure.
         */
        private boolean addedBlank;
        private boolean passedEdit;
        private boolean serverIdPresent;
        
        private ProgressDialog progress;
        
        final Activity context = TimeExpenseEditorActivity.this;
        
        private final int targetState;
        
        /**
         * Filled by collectItemData and updated by the AccelerateHelper calls. onPostExecute reads
         * the server ID and sync fields from it.
         */
        private Expense tmpItem = new Expense();
        
        ChangeWorkflowStateTask(int targetState) {
            this.targetState = targetState;
        }
        
        /**
         * Reached instead of onPostExecute when doInBackground cancels because of reversed dates.
         * It only dismisses the progress dialog.
         */
        @Override
        protected void onCancelled() {
            log("onCancelled: entered");
            progress.dismiss();
        }
        
        @Override
        protected void onPreExecute() {
            log("onPreExecute: entered");
            
            progress = new ProgressDialog(context);
            progress.setMessage(getString(R.string.workflow_state_change_progress_popup_msg));
            progress.setIndeterminate(true);
            // Not cancelable by the user, so it stays up until onPostExecute or onCancelled
            // dismisses it.
            progress.setCancelable(false);
            progress.show();
        }
    
        @Override
        protected ChangeWorkflowStateResult doInBackground(Void... params) {
            
            log("doInBackground: entered");
            
            ChangeWorkflowStateResult result;
            
            // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so the null
            // result is never handled there. The dialog is posted through runOnUiThread because
            // this code runs on a background thread.
            if(startedAt > finishedAt) {
                cancel(false);
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(DIALOG_INVALID_DATES_ID);
                    }
                });
                
                result = null;
            }
            else if(isInternetAvailable()) {
                // Takes a snapshot of the current editor values, including unsaved edits, for the
                // server calls below.
                collectItemData(tmpItem);
                
                try {
                    // needAdd decides whether the item must first be created and uploaded. A
                    // failure in either step is wrapped into the result together with its cause
                    // and returned at once, so the later steps do not run.
                    if(AccelerateHelper.needAdd(tmpItem, context)) {
                        log("doInBackground: need to accelerate addBlank.php + edit.php");
                        
                        try {
                            AccelerateHelper.addBlank(tmpItem, settings, context);
                            addedBlank = true;
                        } catch(AccelerateHelper.AddBlankException e) {
                            result = new ChangeWorkflowStateResult();
                            result.onAddBlankError(e.getCause());
                            return result;
                        }
                        
                        try {
                            AccelerateHelper.edit(tmpItem, settings, context);
                            passedEdit = true;
                        }
                        catch(AccelerateHelper.EditItemException e) {
                            result = new ChangeWorkflowStateResult();
                            result.onEditItemError(e.getCause());
                            return result;
                        }
                    }
                    else {
                        log("doInBackground: NO need to accelerate addBlank.php + edit.php");
                    }
                    
                    // Set on both paths just before the change request, so onPostExecute copies
                    // tmpItem's server ID back even if the request then fails.
                    serverIdPresent = true;
                    
                    result = WorkflowStateHelper.changeState(targetState, tmpItem.getExpenseIdOnServer(), settings);
                }
                catch(AccelerateHelper.FatalAccelerateException e) {
                    result = new ChangeWorkflowStateResult();
                    result.onFatalAccelerateError(e.getCause());
                }
            }
            else {
                result = new ChangeWorkflowStateResult();
                result.setNoInernet();
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(ChangeWorkflowStateResult result) {
            
            log("onPostExecute: entered");
            
            // Sync fields are copied back before the response is checked, so a server item that
            // was created is remembered even when the state change fails. The next save stores
            // these fields, because hasChanges compares them with their snapshots.
            progress.dismiss();
            
            if(addedBlank || serverIdPresent) {
                log("onPostExecute: updating expense with server ID");
                
                itemIdOnServer = tmpItem.getExpenseIdOnServer();
            }
            
            if(passedEdit) {
                log("onPostExecute: tracking new values for isSyncedWithServer/SyncedWithServerAt");
                
                isSyncedWithServer = tmpItem.isSyncedWithServer();
                syncedWithServerAt = tmpItem.getSyncedWithServerAt();
            }
            
            if(result.isSuccess()) {
                String response = result.getResponse();
                
                log("onPostExecute: got server response:\n" + response);
                
                int returnCode;
                
                try {
                    // A non-numeric ReturnCode becomes -1. Example: 0 takes the success path, 3
                    // shows the server's UserMessage, and an unparsable value shows
                    // workflow_state_change_error_msg.
                    returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(response, "ServerResponse", "ReturnCode"));
                }
                catch(NumberFormatException e) {
                    log("onPostExecute: \u2014\u00c5ould not parse return code", e);
                    returnCode = -1;
                }
                
                if(returnCode == 0) {
                    int newState;
                    
                    try {
                        newState = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(response, "ServerResponse", "NewState"));
                    }
                    catch(NumberFormatException e) {
                        log("onPostExecute: \u2014\u00c5ould not parse NewState: " + e);
                        newState = -1;
                    }
                    
                    // If NewState cannot be parsed, or is exactly -1, the requested target is
                    // assumed. Example: target 5 with NewState 7 gives 7; target 5 with a
                    // non-numeric NewState gives 5.
                    workflowState = newState == -1 ? targetState : newState;
                    
                    updateWorkflowView();
                    refreshWorkflowActionButtons();
                    
                    // After the view and actions are updated, processLaunchURL handles the
                    // response. When it returns false, the editor saves and closes through
                    // onBackPressed.
                    if(!processLaunchURL(response)) {
                        onBackPressed();
                    }
                }
                else if(returnCode > 0) {
                    // Any failure reading UserMessage falls back to the generic error message.
                    try {
                        String userMsg = ResponseParser.getSubElementValueFromResponse(response, "ServerResponse", "UserMessage");
                        ToastHelper.showToast(context, userMsg);
                    }
                    catch(Exception e) {
                        ToastHelper.showToast(context, getString(R.string.workflow_state_change_error_msg));
                    }
                }
                else {
                    ToastHelper.showToast(context, getString(R.string.workflow_state_change_error_msg));
                }
            }
            else {
                // Failures are sorted only to choose the toast text. No internet, reported
                // directly or as the cause of an add or edit error, gives the no-internet message;
                // every other kind is logged and gets the generic message.
                boolean noInternet = false;
                
                if(result.isNoInternet()) {
                    log("onPostExecute: there was no internet");
                    noInternet = true;
                }
                else if(result.isFatalAccelerateError()) {
                    log("onPostExecute: there was a FatalAccelerateError: " + result.getFatalAccelerateError());
                }
                else if(result.isNetworkingError()) {
                    Throwable e = result.getNetworkingError();
                    log("onPostExecute: there was networking error", e);
                }
                else if(result.isAddBlankError()) {
                    Throwable e = result.getAddBlankError();
                    log("onPostExecute: there was AddBlankError: " + e);
                    
                    if(e instanceof NoInternetException) {
                        log("onPostExecute: actually there was no internet");
                        noInternet = true;
                    }
                }
                else if(result.isEditItemError()) {
                    Throwable e = result.getEditItemError();
                    log("onPostExecute: there was EditItemError: " + e);
                    
                    if(e instanceof NoInternetException) {
                        log("onPostExecute: actually there was no internet");
                        noInternet = true;
                    }
                }
                
                int errorMessageStrId = R.string.workflow_state_change_error_msg;
                
                if(noInternet) {
                    errorMessageStrId = R.string.workflow_state_change_no_internet_msg;
                }
                
                ToastHelper.showToast(context, getString(errorMessageStrId));
            }
        }
        
        /**
         * Copies the editor's current widget and field values into item for the server calls.
         * Custom fields, name and description are trimmed the same way createOrUpdateExpense trims
         * them.
         */
        private void collectItemData(Expense item) {
            log("collectItemData: entered");
            
            item.setExpenseType(2);
            
            item.setBusinessWorkflowState(workflowState);
            
            // A new, unsaved item has no positive row id, so its id is left unset.
            if(expenseDbId > 0) {
                item.setId(expenseDbId);
            }
            
            // The current server ID overrides the initial one whenever it is non-empty, so an ID
            // gained by an earlier workflow change in this session is the one sent.
            if(!TextUtils.isEmpty(initialItemIdOnServer)) {
                item.setExpenseIdOnServer(initialItemIdOnServer);
            }
            
            if(!TextUtils.isEmpty(itemIdOnServer)) {
                item.setExpenseIdOnServer(itemIdOnServer);
            }
            
            if(initialIsSyncedWithServer || isSyncedWithServer) {
                item.setSyncedWithServer(true);/** Idea is that as soon as one of these is true we set to true */
            }
            
            // The later of the two sync times is used. Example: initial 1000 and current 0 gives
            // 1000; when both are 0, the field is left unset.
            if(initialSyncedWithServerAt > 0 || syncedWithServerAt > 0) {
                item.setSyncedWithServerAt(Math.max(initialSyncedWithServerAt, syncedWithServerAt));
            }
            
            // The date string comes from startedAt, as it does when the row is saved.
            item.setDate(DateStorageHelper.utcDatetimeToLocalStr(startedAt));
            item.setStartedAt(startedAt);
            item.setFinishedAt(finishedAt);
            
            item.setTimeRate(NumberHelper.getDouble(rateEditText));
            item.setTimeTotal(NumberHelper.getDouble(totalTimeEditText));
            item.setTimeMeasure(timeMeasure);
            item.setAmount(NumberHelper.parseAmount(amountEditText));
            
            item.setHomeCurrency(initialHomeCurrency);
            
            item.setMerchant(nameEditText.getText().toString().trim());
            item.setDescription(descriptionEditText.getText().toString().trim());

            item.setReceiptReaderStatus(0);
            item.setFiledby(filedBy);
            
            item.setCustomField1Value(cf1TextView.getText().toString().trim());
            item.setCustomField2Value(cf2TextView.getText().toString().trim());
            item.setCustomField3Value(cf3TextView.getText().toString().trim());
            item.setCustomField4Value(cf4TextView.getText().toString().trim());
            item.setCustomField5Value(cf5TextView.getText().toString().trim());
            item.setCustomField6Value(cf6TextView.getText().toString().trim());
            item.setCustomField7Value(cf7TextView.getText().toString().trim());
        }
        
        /**
         * Task messages are tagged with TAG. The two-argument form logs at error level together
         * with the exception.
         */
        private void log(String msg) {
            Log.d(TAG, msg);
        }
        
        private void log(String msg, Throwable e) {
            Log.e(TAG, msg, e);
        }
    }
}
