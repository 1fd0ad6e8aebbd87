/*
 * Edits one plain expense on a single form: onCreate reads it from the database by the "_id"
 * extra, or starts a new one from the settings, and fills the views either from it or from the
 * saved state. While the screen is resumed, text watchers and spinner listeners keep the tax
 * amounts, the converted home amount and the amount left to split in step with what is typed.
 * Receipt, server and workflow values that the form cannot show live in the item field and travel
 * through the saved state. Split children are rows of their own, stored when created and read
 * again whenever the split editor returns. The background tasks and the save path first copy the
 * form into the item with applyForm; saving then inserts a new row, or rewrites a stored one when
 * a compared value differs.
 */
package com.syvivo.expense.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.BlankCredentialsException;
import com.syvivo.expense.exception.EmptyResponseException;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.exception.StopReadingTaskException;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.FoursquareVendorParser;
import com.syvivo.expense.model.StopReadingTaskResult;
import com.syvivo.expense.sandbox.serversync.EditExpenseOnServer;
import com.syvivo.expense.sandbox.serversync.EditParamsHelper;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.OriginalReceiptImageKiller;
import com.syvivo.expense.util.ProgressDialogHelper;
import com.syvivo.expense.util.ResubmitExpensePreparer;
import com.syvivo.expense.util.SkippableDialogHelper;
import com.syvivo.expense.util.ToastHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ComboBoxHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;
import com.syvivo.expense.util.ui.SpinnerUtils;
import com.syvivo.expense.util.ui.SplitExpenseItemListAdapter;
import com.syvivo.expense.workflowstates.AccelerateHelper;
import com.syvivo.expense.workflowstates.Action;
import com.syvivo.expense.workflowstates.ChangeWorkflowStateResult;
import com.syvivo.expense.workflowstates.IItemWorkflowStateChanger;
import com.syvivo.expense.workflowstates.Transition;
import com.syvivo.expense.workflowstates.WorkflowStateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Editor for a plain expense (expense type 0): the receipt picture (take it, attach one from
 * storage, view or delete it, send it to the receipt reader or stop the reading), merchant, amount,
 * date, home and remote currency, taxes, split items, seven custom fields, description and the
 * workflow actions. Leaving through back or the save-draft link saves the item and returns
 * RESULT_OK with the receipt reader status in the "ExpenseStatus" extra, unless edits are blocked
 * for an approved item.
 */
public class ExpenseEditorActivity extends BaseExpenseEditorActicvity implements View.OnClickListener, IItemWorkflowStateChanger {

    /*
     * dialogs; the base class owns 10012341 to 10012350
     */
    private static final int
            DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID = 0,
            DIALOG_RECEIPT_OPTIONS_NO_IMAGE_ID = 1,
            DIALOG_RECEIPT_OPTIONS_WITH_IMAGE_ID = 2,
            DIALOG_LAUNCH_CAMERA_INFO_ID = 3,
            DIALOG_SUBMITTED_TO_RR_INFO_ID = 4,
            DIALOG_NO_SDCARD_ID = 5,
            DIALOG_ADD_IMAGE_FROM_STORAGE_ERROR_ID = 6,
            DIALOG_STOP_READING_NO_ID_ID = 7,
            DIALOG_EQUAL_HOME_CURRENCY_ID = 8,
            DIALOG_EQUAL_REMOTE_CURRENCY_ID = 9;

    /*
     * requests
     */
    private static final int
            TAKE_PICTURE_REQUEST = 1,
            BROWSE_IMAGE_REQUEST = 2,
            SPLIT_EXPENSE_EDITOR_REQUEST = 3;

    /*
     * options menu: the receipt reader actions
     */
    private static final int
            MENU_ITEM_SUBMIT_TO_RR = Menu.FIRST,
            MENU_ITEM_CANCEL_SUBMIT_TO_RR = Menu.FIRST + 1,
            MENU_ITEM_STOP_READING = Menu.FIRST + 2;

    /**
     * Split children of a parent that is not stored yet carry this server parent id. The expense
     * list deletes such rows on its next start, so they vanish when the parent is never saved.
     */
    private static final String TEMP_PARENT_ID_ON_SERVER = "temp_pid";

    /**
     * Stands in for zero in the amount and tax fields, so a zero value shows as an empty field
     * rather than as "0".
     */
    private static final String EMPTY = "";

    /*
     * saving state; the other texts, the check boxes and the spinners keep their own state
     */
    private static final String
            STATE_DB_ID = "ExpenseEditorActivity.dbId",
            STATE_INITIAL_MERCHANT_VALUE = "ExpenseEditorActivity.initialMerchantValue",
            STATE_PENDING_IMAGE_PATH = "ExpenseEditorActivity.pendingImagePath",
            STATE_IMAGE_PATH = "ExpenseEditorActivity.imagePath",
            STATE_RECEIPT_READER_STATUS = "ExpenseEditorActivity.receiptReaderStatus",
            STATE_IMAGE_UPLOADED = "ExpenseEditorActivity.imageUploaded",
            STATE_ID_ON_SERVER = "ExpenseEditorActivity.idOnServer",
            STATE_SYNCED = "ExpenseEditorActivity.synced",
            STATE_SYNCED_AT = "ExpenseEditorActivity.syncedAt",
            STATE_WORKFLOW_STATE = "ExpenseEditorActivity.workflowState",
            STATE_CUSTOM_FIELD_VALUES = "ExpenseEditorActivity.cfValues";

    /**
     * These four arrays and the cfLabels, cfTextViews and cfButtons arrays are indexed alike:
     * index i, from 0 to 6, is custom field i + 1 in every one of them, and every loop over them
     * runs seven times.
     */
    private static final int[] CF_COMBO_BOX_IDS = {R.id.cf1_combo_box, R.id.cf2_combo_box, R.id.cf3_combo_box,
            R.id.cf4_combo_box, R.id.cf5_combo_box, R.id.cf6_combo_box, R.id.cf7_combo_box};
    /**
     * The icon set into the icon view of each custom field combo box in onCreate, in the same
     * order as the combo box ids.
     */
    private static final int[] CF_ICONS = {R.drawable.folder1, R.drawable.folder2, R.drawable.folder3,
            R.drawable.folder4, R.drawable.folder5, R.drawable.folder6, R.drawable.folder7};
    /**
     * The dialog id handed to the combo box helper for each field's picker; the ids are the
     * inherited constants, so the popups come from the base class.
     */
    private static final int[] CF_DIALOG_IDS = {DIALOG_SHOW_CF1_POPUP_ID, DIALOG_SHOW_CF2_POPUP_ID, DIALOG_SHOW_CF3_POPUP_ID,
            DIALOG_SHOW_CF4_POPUP_ID, DIALOG_SHOW_CF5_POPUP_ID, DIALOG_SHOW_CF6_POPUP_ID, DIALOG_SHOW_CF7_POPUP_ID};
    /**
     * Saved state keys for the start value given to each field's combo box; onCreate reads them
     * back after a recreation.
     */
    private static final String[] STATE_INITIAL_CF_VALUES = {STATE_INITIAL_CF1_VALUE, STATE_INITIAL_CF2_VALUE,
            STATE_INITIAL_CF3_VALUE, STATE_INITIAL_CF4_VALUE, STATE_INITIAL_CF5_VALUE, STATE_INITIAL_CF6_VALUE,
            STATE_INITIAL_CF7_VALUE};

    /**
     * 0 or less while the item is not stored yet.
     */
    private long expenseDbId;
    /**
     * True until the first insert succeeds; it chooses between insert and update in
     * createOrUpdateExpense, between the two split child queries in loadSplitItems, and how a new
     * child is linked to its parent.
     */
    private boolean isNewExpense;

    /**
     * The item as stored, plus what this screen changed outside the form fields: receipt picture
     * and reader status, server id and sync flags, workflow state. The form fields are copied in by
     * applyForm before the item is written or sent.
     */
    private Expense item;

    /**
     * The file the camera was asked to write, until its result arrives.
     */
    private String pendingImagePath;

    /**
     * The merchant the combo box started with: null for a new item, the stored merchant otherwise.
     * It is kept across a recreation so that the combo box and the merchant picker get the same
     * start value each time.
     */
    private String initialMerchantValue;
    /**
     * Replaced as a whole on the UI thread when the background fetch ends, so the merchant picker,
     * which also runs on the UI thread, sees either the empty list or the complete fetched one.
     */
    private List<String> nearbyVendors = new ArrayList<String>();

    private Button attachReceiptPictureBtn;
    private Button viewReceiptPictureBtn;
    private CheckBox autoReadCheckbox;

    private TextView merchantLabel;
    private AutoCompleteTextView merchantEditText;
    private Button merchantButton;
    private Button datePicker;
    private TextView amountLabel;
    private EditText amountEditText;
    private Spinner homeCurrencySpinner;
    private View remoteCurrencyContainer;
    private EditText remoteCurrencyAmountEditText;
    private Spinner remoteCurrencySpinner;
    /**
     * The last accepted selection of the home spinner; a refused equal currency sets it back to
     * this, and every onResume records it afresh.
     */
    private int lastHomeCurrencyPosition;
    /**
     * The same for the remote spinner; without conversion that spinner has no adapter here, so
     * this is whatever position an empty spinner reports.
     */
    private int lastRemoteCurrencyPosition;

    private CheckBox computeTaxCheckbox;
    private View taxControls;
    private EditText tax1Percent;
    private EditText tax1Amount;
    private EditText tax2Percent;
    private EditText tax2Amount;

    private View splitExpenseListLayout;
    private LinearLayout splitExpenseList;
    private TextView remainingAmountText;
    /**
     * Changed only by loadSplitItems, which clears it first; the remaining amount, the check in
     * onBackPressed and the parent link update after an insert all read it.
     */
    private final List<Expense> splitItems = new ArrayList<Expense>();

    /**
     * Seven slots, one per custom field, filled from the included combo boxes in onCreate.
     */
    private final TextView[] cfLabels = new TextView[7];
    private final AutoCompleteTextView[] cfTextViews = new AutoCompleteTextView[7];
    private final Button[] cfButtons = new Button[7];
    private EditText descriptionEditText;

    private TextView workflow;
    private LinearLayout workflowButtonsLayout;

    /**
     * One watcher is shared by the amount field and both tax percent fields, so a change to any of
     * them recomputes the taxes and the remaining amount.
     */
    private final TextWatcher amountWatcher = new AmountWatcher();
    private final TextWatcher remoteCurrencyAmountWatcher = new RemoteCurrencyAmountWatcher();
    /**
     * The listeners are built once and attached only between onResume and onPause.
     */
    private final AdapterView.OnItemSelectedListener homeCurrencyListener = new CurrencySpinnerListener(true);
    private final AdapterView.OnItemSelectedListener remoteCurrencyListener = new CurrencySpinnerListener(false);

    /**
     * The order matters: the views are found first, then the item is loaded or created, then the
     * views are filled on a clean start, then the helpers and listeners are set up, and last a new
     * item gets the receipt options dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.expense_editor_activity);

        attachReceiptPictureBtn = (Button) findViewById(R.id.attach_receipt_picture_btn);
        viewReceiptPictureBtn = (Button) findViewById(R.id.view_receipt_picture_btn);
        autoReadCheckbox = (CheckBox) findViewById(R.id.auto_read_checkbox);
        merchantLabel = (TextView) findViewById(R.id.merchant_label);
        merchantEditText = (AutoCompleteTextView) findViewById(R.id.merchant);
        merchantButton = (Button) findViewById(R.id.merchant_combo_box_btn);
        datePicker = (Button) findViewById(R.id.date_button);
        amountLabel = (TextView) findViewById(R.id.amount_label);
        amountEditText = (EditText) findViewById(R.id.amount);
        homeCurrencySpinner = (Spinner) findViewById(R.id.home_currency_spinner);
        remoteCurrencyContainer = findViewById(R.id.remote_currency_container);
        remoteCurrencyAmountEditText = (EditText) findViewById(R.id.remote_currency_amount);
        remoteCurrencySpinner = (Spinner) findViewById(R.id.remote_currency_spinner);
        computeTaxCheckbox = (CheckBox) findViewById(R.id.compute_tax_checkbox);
        taxControls = findViewById(R.id.tax_control_container);
        tax1Percent = (EditText) findViewById(R.id.tax_1_percent);
        tax1Amount = (EditText) findViewById(R.id.tax_1_amount);
        tax2Percent = (EditText) findViewById(R.id.tax_2_percent);
        tax2Amount = (EditText) findViewById(R.id.tax_2_amount);
        splitExpenseListLayout = findViewById(R.id.split_expense_list_layout);
        splitExpenseList = (LinearLayout) findViewById(R.id.split_expense_list);
        remainingAmountText = (TextView) findViewById(R.id.remaining_amt_textView);
        descriptionEditText = (EditText) findViewById(R.id.description);
        workflow = (TextView) findViewById(R.id.workflow);
        workflowButtonsLayout = (LinearLayout) findViewById(R.id.workflow_buttons_layout);

        // Each custom field is an included combo box with the same child ids.
        for (int i = 0; i < 7; i++) {
            // Each combo box is found by its own id first and its children are looked up inside
            // it; a search from the activity would match the first field's children every time,
            // since all seven share the child ids.
            View comboBox = findViewById(CF_COMBO_BOX_IDS[i]);
            cfLabels[i] = (TextView) comboBox.findViewById(R.id.label);
            cfTextViews[i] = (AutoCompleteTextView) comboBox.findViewById(R.id.text);
            cfButtons[i] = (Button) comboBox.findViewById(R.id.btn);
            ((ImageView) comboBox.findViewById(R.id.icon)).setImageResource(CF_ICONS[i]);
        }
        // the base class reaches the custom fields through its own fields
        cf1TextView = cfTextViews[0];
        cf2TextView = cfTextViews[1];
        cf3TextView = cfTextViews[2];
        cf4TextView = cfTextViews[3];
        cf5TextView = cfTextViews[4];
        cf6TextView = cfTextViews[5];
        cf7TextView = cfTextViews[6];
        cf1Button = cfButtons[0];
        cf2Button = cfButtons[1];
        cf3Button = cfButtons[2];
        cf4Button = cfButtons[3];
        cf5Button = cfButtons[4];
        cf6Button = cfButtons[5];
        cf7Button = cfButtons[6];

        InputFilterHelper.addNewLineFilter(merchantEditText);
        InputFilterHelper.addNewLineFilter(descriptionEditText);

        Intent intent = getIntent();
        // On a clean start the id comes from the launching intent; after a recreation it comes
        // from the saved state, which onSaveInstanceState fills from this same field.
        expenseDbId = isCleanStart ? intent.getLongExtra("_id", -1) : savedInstanceState.getLong(STATE_DB_ID);
        // A missing "_id" extra gives -1; any id of 0 or less opens an empty editor for a new item.
        isNewExpense = expenseDbId <= 0;
        logInfo("onCreate: isNewExpense = " + isNewExpense);

        // A new item gets the image missing status, the home currency, the filer login and, with
        // conversion on in the settings, the remote currency and exchange rate; every other value
        // keeps what Expense starts with.
        if (isNewExpense) {
            item = new Expense();
            item.setReceiptReaderStatus(Expense.STATUS_IMAGE_MISSING);
            item.setHomeCurrency(settings.getHomeCurrency());
            if (settings.isCurrencyConversionEnabled()) {
                item.setRemoteCurrency(settings.getRemoteCurrency());
                item.setExchangeRate(settings.getExchangeRate());
            }
            item.setFiledby(settings.getLogin());
        } else {
            DBHelper dbHelper = new DBHelper(this);
            try {
                dbHelper.establishDb(false);
                // The stored row becomes the item; its form values are shown below, and its other
                // values are what getSavedValues later compares against.
                item = dbHelper.getExpense(expenseDbId);
                // The item is marked reviewed, and read and confirmed, only on a clean start, so
                // recreating the activity does not repeat the database calls.
                if (isCleanStart) {
                    if (intent.getBooleanExtra(getString(R.string.cct_unreviewed_extra_key), false)) {
                        dbHelper.markCCTReviewed(expenseDbId);
                        item.setUnreviewedCreditCardTransaction(false);
                    }
                    if (intent.getBooleanExtra(getString(R.string.read_but_not_confirmed_extra_key), false)) {
                        dbHelper.markReadAndConfirmed(expenseDbId);
                        item.setReadButNotConfirmed(false);
                    }
                    // Workflow state 2 (approved) blocks edits: back closes without saving.
                    blockEdits = item.isBusinessWorkflowState(2);
                }
            } catch (Exception e) {
                // A failed read closes the editor at once: nothing is saved, and the caller gets
                // the default cancelled result since setResult is never called on this path.
                log("onCreate: failed to get expense from Db", e);
                finish();
                return;
            } finally {
                // Runs on every path, including the early return after a failed read.
                dbHelper.cleanup();
            }
        }

        // The start values of the seven custom field combo boxes, filled from the defaults, the
        // stored item or the saved state.
        String[] initialCFValues = new String[7];
        if (isCleanStart) {
            initialMerchantValue = isNewExpense ? null : item.getMerchant();
            // A new item's amount is zero, so formatAmount leaves the field empty.
            amountEditText.setText(formatAmount(item.getAmount()));
            // A new item is dated now, turned into the local storage string and then into the list
            // format chosen in the settings; a stored item's date goes straight into that format.
            datePicker.setText(DateStorageHelper.toListFormat(settings.getDateFormatId(), isNewExpense
                    ? DateStorageHelper.utcDatetimeToLocalStr(System.currentTimeMillis())
                    : item.getDate()));
            remoteCurrencyAmountEditText.setText(formatAmount(item.getRemoteCurrencyAmount()));
            descriptionEditText.setText(item.getDescription());
            autoReadCheckbox.setChecked(settings.isAutoReadCheckBoxEnabled());

            // In manual tax mode the box starts unchecked regardless of the global setting.
            computeTaxCheckbox.setChecked(!item.isShouldEnableTaxFeatureManually() && settings.isComputeTax());
            // A new item takes the default tax percents from the settings, while a stored item
            // keeps its own; tax amounts always come from the item, so a new item shows them
            // empty.
            tax1Percent.setText(formatTax(isNewExpense ? settings.getTax1Percent() : item.getTax1Percent()));
            tax2Percent.setText(formatTax(isNewExpense ? settings.getTax2Percent() : item.getTax2Percent()));
            tax1Amount.setText(formatTax(item.getTax1Amount()));
            tax2Amount.setText(formatTax(item.getTax2Amount()));

            // Read in field order 1 to 7, so index i lines up with the other custom field arrays.
            String[] storedValues = {item.getCustomField1Value(), item.getCustomField2Value(), item.getCustomField3Value(),
                    item.getCustomField4Value(), item.getCustomField5Value(), item.getCustomField6Value(),
                    item.getCustomField7Value()};
            // New items start every field from the inherited getDefaultCustomFieldValue for its
            // index; stored items show their own values.
            for (int i = 0; i < 7; i++) {
                initialCFValues[i] = isNewExpense ? getDefaultCustomFieldValue(i) : storedValues[i];
            }

            // nearby places are offered in the merchant picker once they have been fetched
            if (getApp().isFetchFoursquareVendors()) {
                // The fetch runs on a new thread; only the hand-over of the finished list runs on
                // the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        final List<String> vendors = new ArrayList<String>();
                        // The vendors are written into a local list first, so nearbyVendors never
                        // points at a list that is still being filled.
                        FoursquareVendorParser.fillArray(getApplicationContext(), vendors);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                nearbyVendors = vendors;
                            }
                        });
                    }
                }).start();
            }
        } else {
            // After a recreation the item was rebuilt above, from the database or as a new one, so
            // the values this screen changed outside the form are put back on top of it from the
            // saved state.
            initialMerchantValue = savedInstanceState.getString(STATE_INITIAL_MERCHANT_VALUE);
            for (int i = 0; i < 7; i++) {
                initialCFValues[i] = savedInstanceState.getString(STATE_INITIAL_CF_VALUES[i]);
            }
            pendingImagePath = savedInstanceState.getString(STATE_PENDING_IMAGE_PATH);
            item.setImagePath(savedInstanceState.getString(STATE_IMAGE_PATH));
            item.setReceiptReaderStatus(savedInstanceState.getInt(STATE_RECEIPT_READER_STATUS));
            item.setImageUploadedToServer(savedInstanceState.getBoolean(STATE_IMAGE_UPLOADED));
            item.setExpenseIdOnServer(savedInstanceState.getString(STATE_ID_ON_SERVER));
            item.setSyncedWithServer(savedInstanceState.getBoolean(STATE_SYNCED));
            item.setSyncedWithServerAt(savedInstanceState.getLong(STATE_SYNCED_AT));
            item.setBusinessWorkflowState(savedInstanceState.getInt(STATE_WORKFLOW_STATE));
        }
        // The inherited fields get the same values as the local array, so the base class and this
        // class start from the same texts.
        initialCF1Value = initialCFValues[0];
        initialCF2Value = initialCFValues[1];
        initialCF3Value = initialCFValues[2];
        initialCF4Value = initialCFValues[3];
        initialCF5Value = initialCFValues[4];
        initialCF6Value = initialCFValues[5];
        initialCF7Value = initialCFValues[6];

        // After a recreation the views put back the texts the user had typed right after this.
        ComboBoxHelper.initMerchantComboBox(this, merchantEditText, merchantButton, initialMerchantValue,
                settings.getVendors(), DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID);
        // Field i of the custom fields in the settings configures combo box i, with its picker
        // dialog id at the same index.
        CustomFields customFields = settings.getCustomFields();
        for (int i = 0; i < 7; i++) {
            ComboBoxHelper.initCustomFieldComboBox(this, cfLabels[i], cfTextViews[i], cfButtons[i], initialCFValues[i],
                    customFields.getField(i), CF_DIALOG_IDS[i]);
        }

        // On a clean start this selects the item's home currency; after a recreation the spinner
        // keeps the selection it restores itself.
        initCurrencySpinner(homeCurrencySpinner, item.getHomeCurrency());
        // The home amount follows the remote amount and the item's exchange rate, so it is not
        // typed in while conversion is on.
        if (item.isCurrencyConversionEnabled()) {
            initCurrencySpinner(remoteCurrencySpinner, item.getRemoteCurrency());
            amountEditText.setFocusable(false);
        } else {
            remoteCurrencyContainer.setVisibility(View.GONE);
        }

        // The tax controls and the amount label follow the check box here, since the listener
        // below is set only afterwards and does not run for the start state.
        taxControls.setVisibility(computeTaxCheckbox.isChecked() ? View.VISIBLE : View.GONE);
        amountLabel.setText(computeTaxCheckbox.isChecked() ? R.string.amount_with_tax_label : R.string.amount_label);
        computeTaxCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                taxControls.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                amountLabel.setText(isChecked ? R.string.amount_with_tax_label : R.string.amount_label);
                // Checking the box recomputes the tax amounts at once from the current percents
                // and amount.
                if (isChecked) {
                    recomputeTaxes();
                } else {
                    // the percents stay, so checking the box again recomputes from them
                    tax1Amount.setText(null);
                    tax2Amount.setText(null);
                }
            }
        });

        CheckBox splitExpenseCheckbox = (CheckBox) findViewById(R.id.split_expense_checkbox);
        splitExpenseCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                splitExpenseListLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Loaded before the check box is set, so that a clean start checks it exactly when stored
        // children exist.
        loadSplitItems();
        if (isCleanStart) {
            // After a recreation the box keeps the state the activity restores for it.
            splitExpenseCheckbox.setChecked(!splitItems.isEmpty());
        }
        // setChecked calls the listener only when the state changes, so the visibility is set here
        // directly for the case where it stays the same.
        splitExpenseListLayout.setVisibility(splitExpenseCheckbox.isChecked() ? View.VISIBLE : View.GONE);

        // These clicks, like those of the receipt option dialogs, all end up in onClick.
        attachReceiptPictureBtn.setOnClickListener(this);
        viewReceiptPictureBtn.setOnClickListener(this);
        findViewById(R.id.rr_explanation_btn).setOnClickListener(this);
        findViewById(R.id.split_expense_add_btn).setOnClickListener(this);
        // Shows the attach button or the view button, depending on whether the item has a picture.
        refreshReceiptViews();

        datePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text on the date button is parsed back into a time, which gives the picker
                // its starting year, month and day.
                long date = DateStorageHelper.localStrToUtcDatetime(DateStorageHelper.fromListToStorageFormat(
                        settings.getDateFormatId(), datePicker.getText().toString()));
                new DatePickerDialog(ExpenseEditorActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked day is kept as the start of that day and shown in the list
                        // format of the settings.
                        long newDate = DateHelper.getStartOfTheDay(DateHelper.getDate(year, monthOfYear, dayOfMonth));
                        datePicker.setText(DateStorageHelper.toListFormat(settings.getDateFormatId(),
                                DateStorageHelper.utcDatetimeToLocalStr(newDate)));
                    }
                }, DateHelper.getYear(date), DateHelper.getMonthOfYear(date), DateHelper.getDayOfMonth(date)).show();
            }
        });

        // Both depend on the workflow state of the item, loaded or restored above.
        refreshWorkflowActionButtons();
        updateWorkflowView();

        WebView saveDraftLink = (WebView) findViewById(R.id.save_draft_link);
        // Any link clicked in the save draft view is taken as the save action, and no page is
        // loaded.
        saveDraftLink.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("saveDraftLink clicked");
                onBackPressed();
                // Returning true tells the WebView that the url was handled, so it does not load
                // it.
                return true;
            }
        });
        // The inherited initSaveDraftLink fills the view that this client now listens to.
        initSaveDraftLink(saveDraftLink);

        // A new expense starts with the receipt: take a picture, pick one, or go on without it.
        if (isCleanStart && isNewExpense) {
            // Only a clean start opens it; after a recreation a dialog that was showing is brought
            // back by the activity's managed dialogs.
            showDialog(DIALOG_RECEIPT_OPTIONS_NO_IMAGE_ID);
        }
    }

    /**
     * Runs after onCreate and after any onRestoreInstanceState, so the texts set by both are in
     * place before anything listens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Attached only now, after the texts set in onCreate and by the state restore, so loading
        // the item recomputes nothing.
        amountEditText.addTextChangedListener(amountWatcher);
        tax1Percent.addTextChangedListener(amountWatcher);
        tax2Percent.addTextChangedListener(amountWatcher);
        remoteCurrencyAmountEditText.addTextChangedListener(remoteCurrencyAmountWatcher);
        // The current positions are recorded first, so the first selection callback for the
        // position already shown returns early instead of running the equal currency check.
        lastHomeCurrencyPosition = homeCurrencySpinner.getSelectedItemPosition();
        lastRemoteCurrencyPosition = remoteCurrencySpinner.getSelectedItemPosition();
        homeCurrencySpinner.setOnItemSelectedListener(homeCurrencyListener);
        remoteCurrencySpinner.setOnItemSelectedListener(remoteCurrencyListener);
    }

    /**
     * Every listener attached in onResume is taken off here, so the next onResume does not add the
     * watchers a second time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // With the watchers off, texts set before the next onResume, such as the merchant and
        // amount cleared when onActivityResult resubmits a picture, recompute nothing.
        amountEditText.removeTextChangedListener(amountWatcher);
        tax1Percent.removeTextChangedListener(amountWatcher);
        tax2Percent.removeTextChangedListener(amountWatcher);
        remoteCurrencyAmountEditText.removeTextChangedListener(remoteCurrencyAmountWatcher);
        homeCurrencySpinner.setOnItemSelectedListener(null);
        remoteCurrencySpinner.setOnItemSelectedListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The row id, 0 or less for an item not stored yet, lets the next onCreate load the same
        // item again.
        outState.putLong(STATE_DB_ID, expenseDbId);
        outState.putString(STATE_INITIAL_MERCHANT_VALUE, initialMerchantValue);
        outState.putString(STATE_PENDING_IMAGE_PATH, pendingImagePath);
        // The item values that the form does not show; onCreate sets them back on the item after a
        // recreation.
        outState.putString(STATE_IMAGE_PATH, item.getImagePath());
        outState.putInt(STATE_RECEIPT_READER_STATUS, item.getReceiptReaderStatus());
        outState.putBoolean(STATE_IMAGE_UPLOADED, item.isImageUploadedToServer());
        outState.putString(STATE_ID_ON_SERVER, item.getExpenseIdOnServer());
        outState.putBoolean(STATE_SYNCED, item.isSyncedWithServer());
        outState.putLong(STATE_SYNCED_AT, item.getSyncedWithServerAt());
        outState.putInt(STATE_WORKFLOW_STATE, item.getBusinessWorkflowState());
        // The custom field texts go as one array of seven, read back in onRestoreInstanceState.
        outState.putStringArray(STATE_CUSTOM_FIELD_VALUES, getCustomFieldValues());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The seven combo boxes share their child ids, so the views cannot restore their texts.
        String[] cfValues = savedInstanceState.getStringArray(STATE_CUSTOM_FIELD_VALUES);
        // Index i of the saved array is custom field i + 1, as in getCustomFieldValues.
        for (int i = 0; i < 7; i++) {
            cfTextViews[i].setText(cfValues[i]);
        }
        // the restored spinner selections and check boxes decide what is shown
        refreshReceiptViews();
        // The amount text comes back while the watchers are still detached, so the remaining
        // amount is recomputed here by hand.
        refreshRemainingAmount();
    }

    /**
     * Called once per id by the activity's managed dialogs; whatever must change between shows is
     * set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID:
                // The title and items are placeholders; onPrepareDialog fills them each time.
                return new AlertDialog.Builder(this).setTitle("stub").setNegativeButton(R.string.cancel, null)
                        .setItems(new String[0], null).create();

            // Options for an item without a picture: take one, pick one from storage, or go on
            // without.
            case DIALOG_RECEIPT_OPTIONS_NO_IMAGE_ID:
                return getReceiptOptionsDialog(R.layout.receipt_option_screen_no_image,
                        R.id.take_receipt_pic_btn, R.id.browse_memory_for_receipt_btn, R.id.no_receipt_for_now_btn);

            // Options for an item with a picture: view it or delete it.
            case DIALOG_RECEIPT_OPTIONS_WITH_IMAGE_ID:
                return getReceiptOptionsDialog(R.layout.receipt_option_screen_with_image,
                        R.id.view_receipt_btn, R.id.delete_receipt_btn);

            case DIALOG_LAUNCH_CAMERA_INFO_ID:
                // The skippable helper lets the user turn this note off; takeReceiptPicture then
                // starts the camera without it.
                AlertDialog cameraInfo = SkippableDialogHelper.getSkippableAlertDialog(this,
                        SkippableDialogHelper.DIALOG_LAUNCH_CAMERA_INFO, id, R.string.launch_camera_info_dialog_msg);
                // the camera starts once the user has read the note
                cameraInfo.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        launchCamera();
                    }
                });
                return cameraInfo;

            case DIALOG_SUBMITTED_TO_RR_INFO_ID:
                return SkippableDialogHelper.getSkippableAlertDialog(this,
                        SkippableDialogHelper.DIALOG_SUBMITTED_TO_RR_INFO, id, R.string.submitted_to_rr_info_dialog_msg);

            case DIALOG_NO_SDCARD_ID:
                // All five error dialogs are built by the same helper from a title and a message
                // resource.
                return AlertDialogHelper.getDialog((byte) 0, this, id, R.string.no_sdcard_dialog_title, R.string.no_sdcard_dialog_msg);

            case DIALOG_ADD_IMAGE_FROM_STORAGE_ERROR_ID:
                return AlertDialogHelper.getDialog((byte) 0, this, id, R.string.error, R.string.dialog_add_img_from_storage_err_msg);

            case DIALOG_STOP_READING_NO_ID_ID:
                return AlertDialogHelper.getDialog((byte) 0, this, id, R.string.error, R.string.dialog_stop_reading_no_id_failure);

            case DIALOG_EQUAL_HOME_CURRENCY_ID:
                return AlertDialogHelper.getDialog((byte) 0, this, id, R.string.dialog_equal_currencies_err_title,
                        R.string.dialog_hc_spinner_listener_msg);

            case DIALOG_EQUAL_REMOTE_CURRENCY_ID:
                return AlertDialogHelper.getDialog((byte) 0, this, id, R.string.dialog_equal_currencies_err_title,
                        R.string.dialog_rc_spinner_listener_msg);

            default:
                // Ids not handled here, such as the custom field pickers and the workflow alert,
                // go to the base class.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Prepared each time the dialog shows, so the label follows the auto read box as it is at
        // that moment.
        if (id == DIALOG_RECEIPT_OPTIONS_NO_IMAGE_ID) {
            // the take button tells whether the picture goes to the receipt reader
            ((Button) dialog.findViewById(R.id.take_receipt_pic_btn)).setText(autoReadCheckbox.isChecked()
                    ? R.string.take_pic_and_auto_read_btn_label : R.string.take_pic_and_attach_btn_label);
        } else if (id == DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID) {
            // The vendors from the settings together with the start value, or the empty string
            // resource when there is none; the nearby vendors are appended at the end.
            final ArrayList<String> vendors = ComboBoxHelper.getValues(
                    initialMerchantValue == null ? getString(R.string.empty) : initialMerchantValue, settings.getVendors());
            vendors.addAll(nearbyVendors);

            // The exact merchant, or else the first vendor starting with the typed text, is
            // scrolled to.
            String currentMerchant = merchantEditText.getText().toString().trim();
            int selectedItemIndex = vendors.indexOf(currentMerchant);
            // Example: with "Caf" typed and vendors "Bar", "Cafe", "Cafeteria", no exact match
            // exists, so "Cafe" at index 1 is chosen; an empty text matches the first vendor, as
            // every string starts with "".
            for (int i = 0; selectedItemIndex == -1 && i < vendors.size(); i++) {
                if (vendors.get(i).startsWith(currentMerchant)) {
                    selectedItemIndex = i;
                }
            }

            // The cast holds because onCreateDialog builds this id with AlertDialog.Builder.
            final AlertDialog alertDialog = (AlertDialog) dialog;
            String title = merchantLabel.getText().toString();
            // A label such as "Merchant:" becomes "Merchant" before it goes into the title
            // pattern.
            if (title.endsWith(":")) {
                title = title.substring(0, title.length() - 1);
            }
            alertDialog.setTitle(getString(R.string.select_item, title));

            // A new adapter is set at each show, so the rows always match the vendor list built
            // just above.
            ListView listView = alertDialog.getListView();
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vendors));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // The picked vendor replaces the merchant text, and the dialog is closed here
                    // because this listener sits on the list view itself.
                    merchantEditText.setText(vendors.get(position));
                    alertDialog.dismiss();
                }
            });
            // With no match at all the list opens at the top.
            if (selectedItemIndex != -1) {
                listView.setSelection(selectedItemIndex);
            }
        }
    }

    /**
     * A dialog showing a receipt option screen; its buttons are handled in onClick.
     */
    private Dialog getReceiptOptionsDialog(int layoutId, int... buttonIds) {
        // A fresh view is inflated for each dialog, and every button given is routed to this
        // activity's onClick.
        View screen = getLayoutInflater().inflate(layoutId, null);
        for (int buttonId : buttonIds) {
            screen.findViewById(buttonId).setOnClickListener(this);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setView(screen).create();
        // created now, so onPrepareDialog finds the buttons before the first show
        dialog.create();
        return dialog;
    }

    /**
     * Buttons on an option screen first close their dialog, then every id runs its own action
     * below; the attach and view buttons of the form open those dialogs.
     */
    public void onClick(View v) {
        int id = v.getId();
        log("onClick: view id = " + id);

        if (id == R.id.take_receipt_pic_btn || id == R.id.browse_memory_for_receipt_btn || id == R.id.no_receipt_for_now_btn) {
            dismissDialog(DIALOG_RECEIPT_OPTIONS_NO_IMAGE_ID);
        } else if (id == R.id.view_receipt_btn || id == R.id.delete_receipt_btn) {
            dismissDialog(DIALOG_RECEIPT_OPTIONS_WITH_IMAGE_ID);
        }

        if (id == R.id.attach_receipt_picture_btn) {
            showDialog(DIALOG_RECEIPT_OPTIONS_NO_IMAGE_ID);
        } else if (id == R.id.view_receipt_picture_btn) {
            showDialog(DIALOG_RECEIPT_OPTIONS_WITH_IMAGE_ID);
        } else if (id == R.id.rr_explanation_btn) {
            startActivity(new Intent(this, RRExplanationActivity.class));
        } else if (id == R.id.take_receipt_pic_btn) {
            takeReceiptPicture();
        } else if (id == R.id.browse_memory_for_receipt_btn) {
            // A blocked item gets the alert and no picker; otherwise the chosen image arrives in
            // onActivityResult.
            if (!areEditsBlocked()) {
                startActivityForResult(new Intent(this, ImageBrowserActivity.class), BROWSE_IMAGE_REQUEST);
            }
        } else if (id == R.id.view_receipt_btn) {
            viewReceiptPicture();
        } else if (id == R.id.delete_receipt_btn) {
            deleteReceiptPicture();
        } else if (id == R.id.split_expense_add_btn) {
            addSplitItem();
        }
        // R.id.no_receipt_for_now_btn: the item stays without a picture (image missing)
    }

    /**
     * Results arrive before onResume, so the text watchers are detached while this runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        if (requestCode == TAKE_PICTURE_REQUEST) {
            // The field is cleared at once, so a second result for the same request cannot attach
            // the same file again.
            String path = pendingImagePath;
            pendingImagePath = null;
            if (path != null) {
                // The picture counts only if the camera reported success and the file exists;
                // otherwise the reserved file is deleted.
                if (resultCode == RESULT_OK && IOUtils.isFilePresent(path)) {
                    attachReceiptPicture(path);
                    // Some cameras keep another copy of the picture in the gallery; it goes.
                    OriginalReceiptImageKiller.perform(path, this);
                } else {
                    // Covers a cancelled camera and one that reported success but wrote nothing.
                    IOUtils.deleteFile(path);
                }
            }
        } else if (requestCode == BROWSE_IMAGE_REQUEST) {
            // The picker's result carries a uri whose path names the chosen file.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // The picked file is copied, so deleting this receipt never touches the original.
                File src = new File(data.getData().getPath());
                IOUtils.createAppImagesDir();
                // The copy goes into a new file in the app's images folder, made sure to exist
                // just above.
                File dst = IOUtils.generateNewImageFile();
                try {
                    IOUtils.copyFile(src, dst);
                } catch (Exception e) {
                    log("onActivityResult: failed to copy " + src, e);
                }
                // The copy is accepted only when it is not empty and has the source's size; for
                // example a 200000 byte source that copied to 120000 bytes, or a copy that threw,
                // shows the error dialog.
                if (dst.length() > 0 && dst.length() == src.length()) {
                    attachReceiptPicture(dst.getPath());
                } else {
                    showDialog(DIALOG_ADD_IMAGE_FROM_STORAGE_ERROR_ID);
                }
            }
        } else if (requestCode == SPLIT_EXPENSE_EDITOR_REQUEST) {
            // The split editor may have changed or stored children, so the list is read again
            // whatever the result code.
            loadSplitItems();
        }
    }

    /*
     * receipt picture and reader
     */

    private void takeReceiptPicture() {
        // A blocked item gets the alert and no camera.
        if (areEditsBlocked()) {
            return;
        }
        // Without writable external storage the camera has nowhere to write the file, so the no
        // card dialog shows instead.
        if (!IOUtils.isSDCardWritable()) {
            showDialog(DIALOG_NO_SDCARD_ID);
        } else if (SkippableDialogHelper.isDialogMarkedToSkip(this, SkippableDialogHelper.DIALOG_LAUNCH_CAMERA_INFO)) {
            // The user turned the camera note off, so the camera starts straight away.
            launchCamera();
        } else {
            showDialog(DIALOG_LAUNCH_CAMERA_INFO_ID);
        }
    }

    private void launchCamera() {
        // The folder is made sure to exist before a file name is generated in it.
        IOUtils.createAppImagesDir();
        File file = IOUtils.generateNewImageFile();
        // Kept in the field and in the saved state, so the result can be matched with its file
        // even if the editor is recreated while the camera runs.
        pendingImagePath = file.getPath();
        // The camera is asked to write the full picture into this file instead of returning a
        // small one in the result.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        try {
            startActivityForResult(intent, TAKE_PICTURE_REQUEST);
        } catch (ActivityNotFoundException e) {
            log("launchCamera: no camera application", e);
            // With no camera app nothing will answer, so the reserved path is dropped.
            pendingImagePath = null;
        }
    }

    /**
     * The picture is uploaded by the sync loop; with auto read checked it goes to the receipt
     * reader as well.
     */
    private void attachReceiptPicture(String path) {
        // The new picture is marked as not uploaded before submitToReceiptReader runs, so that
        // method does not take the resubmit path meant for a picture the server already has.
        item.setImagePath(path);
        item.setImageUploadedToServer(false);
        if (autoReadCheckbox.isChecked()) {
            submitToReceiptReader();
        } else {
            // Without auto read the picture just waits to be uploaded.
            item.setReceiptReaderStatus(Expense.STATUS_WAITING_UPLOAD);
        }
        // The view button replaces the attach button now that a picture is present.
        refreshReceiptViews();
    }

    private void viewReceiptPicture() {
        // The viewer gets a file uri with a generic image type; with no viewer installed a short
        // toast says so.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(item.getImagePath())), "image/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.img_viewer_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteReceiptPicture() {
        if (areEditsBlocked()) {
            return;
        }
        // The file goes first; then the item loses its path and upload flag.
        IOUtils.deleteFile(item.getImagePath());
        item.setImagePath(null);
        item.setImageUploadedToServer(false);
        // The status goes back to image missing, as for a new item without a picture.
        item.setReceiptReaderStatus(Expense.STATUS_IMAGE_MISSING);
        refreshReceiptViews();
    }

    /**
     * Marks the picture for the receipt reader. A picture the server already has is sent again
     * as a new server item, and the reader fills merchant and amount anew.
     */
    private void submitToReceiptReader() {
        // This path runs from the options menu; after attachReceiptPicture the flag is already
        // false.
        if (item.isImageUploadedToServer()) {
            ResubmitExpensePreparer.prepare(item);
            // Merchant and amount are cleared for the reader to fill again; the cleared amount
            // reaches the watchers only if they are attached at the time.
            merchantEditText.setText(null);
            amountEditText.setText(null);
        }
        // The picture is only marked here; the upload and the reading happen outside this screen.
        item.setReceiptReaderStatus(Expense.STATUS_MARKED_FOR_UPLOAD);
        // The note about the submission shows unless the user turned it off.
        if (!SkippableDialogHelper.isDialogMarkedToSkip(this, SkippableDialogHelper.DIALOG_SUBMITTED_TO_RR_INFO)) {
            showDialog(DIALOG_SUBMITTED_TO_RR_INFO_ID);
        }
    }

    private void refreshReceiptViews() {
        // Whether the item has a picture decides which of the two buttons shows.
        boolean imagePresent = item.isImagePresent();
        attachReceiptPictureBtn.setVisibility(imagePresent ? View.GONE : View.VISIBLE);
        viewReceiptPictureBtn.setVisibility(imagePresent ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items are added once; onPrepareOptionsMenu shows those that fit the status
        // each time the menu opens.
        menu.add(0, MENU_ITEM_SUBMIT_TO_RR, 0, R.string.submit_to_rr);
        menu.add(0, MENU_ITEM_CANCEL_SUBMIT_TO_RR, 0, R.string.cancel_submit_to_rr);
        menu.add(0, MENU_ITEM_STOP_READING, 0, R.string.stop_reading_btn_label).setIcon(R.drawable.stop_reading);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A picture not in the reader can be submitted; one marked but not uploaded yet (6, or 2 after
     * a failed upload) can be taken back locally; one the server is reading (7) needs the server.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: while the server reads the receipt, only stop reading is visible; with no
        // picture and no reading, none of the three is.
        int status = item.getReceiptReaderStatus();
        boolean notUploadedForReading = status == Expense.STATUS_MARKED_FOR_UPLOAD || status == Expense.STATUS_SUBMIT_INPROGRESS;
        boolean waitingReaderResult = status == Expense.STATUS_WAITING_READER_RESULT;
        // Submit shows for a picture that is neither marked, in upload, nor being read.
        menu.findItem(MENU_ITEM_SUBMIT_TO_RR).setVisible(item.isImagePresent() && !notUploadedForReading && !waitingReaderResult);
        menu.findItem(MENU_ITEM_CANCEL_SUBMIT_TO_RR).setVisible(item.isImagePresent() && notUploadedForReading);
        menu.findItem(MENU_ITEM_STOP_READING).setVisible(waitingReaderResult);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // For a blocked item every menu item is consumed after the alert, and nothing changes.
        if (areEditsBlocked()) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case MENU_ITEM_SUBMIT_TO_RR:
                submitToReceiptReader();
                return true;
            case MENU_ITEM_CANCEL_SUBMIT_TO_RR:
                // Only the local status changes, as nothing has been sent yet; the item is written
                // when the editor is left.
                item.setReceiptReaderStatus(Expense.STATUS_WAITING_UPLOAD);
                return true;
            case MENU_ITEM_STOP_READING:
                // Without a server id the server cannot be asked to stop, so an error dialog shows
                // instead.
                if (TextUtils.isEmpty(item.getExpenseIdOnServer())) {
                    showDialog(DIALOG_STOP_READING_NO_ID_ID);
                } else {
                    // A new task is made for each click, as an AsyncTask can run only once.
                    new StopReadingTask().execute();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Stops the reading of a receipt the server already has: the server gets the item with the
     * values typed here, and the item leaves the reading state.
     */
    private class StopReadingTask extends AsyncTask<Void, Void, StopReadingTaskResult> {

        /**
         * Created and shown in onPreExecute, dismissed in onPostExecute on every path.
         */
        private ProgressDialog progress;
        /**
         * Built on the UI thread from the item, so doInBackground reads no views.
         */
        private String editParams;

        @Override
        protected void onPreExecute() {
            // The typed values go into the item first, so the server gets what the form shows.
            applyForm(item, getCustomFieldValues());
            editParams = EditParamsHelper.getParams(item, settings);
            progress = ProgressDialogHelper.create(ExpenseEditorActivity.this, R.string.stop_reading_task_progress_msg);
            progress.show();
        }

        @Override
        protected StopReadingTaskResult doInBackground(Void... params) {
            try {
                // A blank login or password fails at once, before any network check.
                if (TextUtils.isEmpty(settings.getLogin()) || TextUtils.isEmpty(settings.getPassword())) {
                    throw new BlankCredentialsException();
                }
                if (!ConnectivityHelper.isAnyNetworkConnected(ExpenseEditorActivity.this)) {
                    throw new NoInternetException(getString(R.string.stop_reading_task_internet_is_not_available_err));
                }
                // The edit request is sent with the parameters built in onPreExecute.
                String response = new EditExpenseOnServer(ExpenseEditorActivity.this, editParams, false).start();
                // An empty or null response counts as a failure.
                if (TextUtils.isEmpty(response)) {
                    throw new EmptyResponseException();
                }
                return new StopReadingTaskResult();
            } catch (Exception e) {
                log("StopReadingTask: failed", e);
                // Every failure is wrapped into one result, so onPostExecute always gets a result
                // to show.
                return new StopReadingTaskResult(new StopReadingTaskException(e));
            }
        }

        @Override
        protected void onPostExecute(StopReadingTaskResult result) {
            progress.dismiss();
            // On success the item leaves the reading state locally; it reaches the database when
            // the editor is left.
            if (result.isSuccess()) {
                item.setReceiptReaderStatus(Expense.STATUS_WAITING_UPLOAD);
            } else {
                // The message is chosen by the class of the wrapped cause; any other cause keeps
                // the general message.
                Throwable cause = result.getError().getCause();
                int msgId = R.string.stop_reading_task_err_msg;
                if (cause instanceof NoInternetException) {
                    msgId = R.string.stop_reading_task_internet_is_not_available_err;
                } else if (cause instanceof BlankCredentialsException) {
                    msgId = R.string.stop_reading_task_absent_credentials_err;
                } else if (cause instanceof EmptyResponseException) {
                    msgId = R.string.stop_reading_task_empty_response_err;
                }
                ToastHelper.showLongToast(ExpenseEditorActivity.this, msgId);
            }
        }
    }

    /*
     * currencies, taxes and split items
     */

    /**
     * Lists the currencies of the settings, plus the item's own one if the list lacks it.
     */
    private void initCurrencySpinner(Spinner spinner, String currency) {
        // A copy of the list from the settings, so adding the item's own currency leaves the
        // settings unchanged.
        ArrayList<String> currencies = new ArrayList<String>(settings.getCurrencies().getAll());
        // A null currency adds nothing; a currency the settings no longer list is shown as the
        // last entry, so an old item still displays it.
        if (currency != null && !currencies.contains(currency)) {
            currencies.add(currency);
        }
        spinner.setAdapter(SpinnerUtils.getAdapter(this, currencies));
        if (isCleanStart) {
            // indexOf gives -1 for a null or absent currency, and Math.max turns that into the
            // first entry.
            spinner.setSelection(Math.max(0, currencies.indexOf(currency)));
        }
    }

    /**
     * Home and remote currency of an item with conversion must differ: a choice equal to the
     * other spinner's is refused with a dialog and the previous choice comes back.
     */
    private class CurrencySpinnerListener implements AdapterView.OnItemSelectedListener {

        /**
         * True for the listener on the home spinner, false for the one on the remote spinner.
         */
        private final boolean home;

        CurrencySpinnerListener(boolean home) {
            this.home = home;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int lastPosition = home ? lastHomeCurrencyPosition : lastRemoteCurrencyPosition;
            // A repeat of the last accepted position, such as the one set back by the refusal
            // below or the first callback after onResume, does nothing.
            if (position == lastPosition) {
                return;
            }
            Spinner other = home ? remoteCurrencySpinner : homeCurrencySpinner;
            // Example: with home USD and remote EUR, choosing EUR at home shows the dialog and the
            // home spinner goes back to USD; without conversion every choice is accepted.
            if (item.isCurrencyConversionEnabled() && parent.getItemAtPosition(position).equals(other.getSelectedItem())) {
                showDialog(home ? DIALOG_EQUAL_HOME_CURRENCY_ID : DIALOG_EQUAL_REMOTE_CURRENCY_ID);
                // This selection comes back through onItemSelected with the last position, which
                // returns early.
                parent.setSelection(lastPosition);
            } else if (home) {
                lastHomeCurrencyPosition = position;
                // The remaining amount text names the home currency, so it is refreshed with the
                // new one.
                refreshRemainingAmount();
            } else {
                lastRemoteCurrencyPosition = position;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * The home amount is the remote amount divided by the item's exchange rate, rounded up to
     * cents.
     */
    private class RemoteCurrencyAmountWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
            // Only items with conversion take the home amount from the remote amount.
            if (item.isCurrencyConversionEnabled()) {
                // Example: a remote amount of 100 at rate 1.3 gives 76.923..., rounded up to
                // 76.93.
                double amount = NumberHelper.roundUpToCents(NumberHelper.parseAmount(s.toString().trim()) / item.getExchangeRate());
                // Setting the amount text also fires AmountWatcher, so taxes and the remaining
                // amount follow the conversion.
                amountEditText.setText(formatAmount(amount));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * The amount or a tax percent changed: tax amounts and the amount left to split follow.
     */
    private class AmountWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
            // Taxes come first, then the remaining amount, which reads the amount field as it is.
            recomputeTaxes();
            refreshRemainingAmount();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * The amount includes the taxes, so the part of tax t percent in it is t / (100 + t) of it.
     */
    private void recomputeTaxes() {
        // With the box unchecked the tax amounts are left as they are, which is empty after
        // unchecking.
        if (computeTaxCheckbox.isChecked()) {
            double amountWithTax = NumberHelper.parseAmount(amountEditText);
            double tax1 = NumberHelper.getDouble(tax1Percent);
            double tax2 = NumberHelper.getDouble(tax2Percent);
            // Example: 115 with a tax of 15 percent gives 15 / 115 * 115 = 15; both taxes are
            // taken from the same total, each on its own.
            tax1Amount.setText(formatAmount(tax1 / (100.0 + tax1) * amountWithTax));
            tax2Amount.setText(formatAmount(tax2 / (100.0 + tax2) * amountWithTax));
        }
    }

    /**
     * In manual tax mode tax data is written only once the box is checked, which ends manual
     * mode; otherwise it is always written. The settings keep the choice for the next items.
     */
    private void applyTaxData(Expense expense) {
        boolean manual = expense.isShouldEnableTaxFeatureManually();
        // Example: a manual item saved with the box unchecked keeps its stored tax values
        // untouched, and the settings are not changed.
        if (!manual || computeTaxCheckbox.isChecked()) {
            // Once its tax data is written, the item leaves manual mode.
            expense.setShouldEnableTaxFeatureManually(false);
            expense.setTax1Percent(NumberHelper.getDouble(tax1Percent));
            expense.setTax2Percent(NumberHelper.getDouble(tax2Percent));
            expense.setTax1Amount(NumberHelper.getDouble(tax1Amount));
            expense.setTax2Amount(NumberHelper.getDouble(tax2Amount));
            // The settings change here as well when the tasks call applyForm; they are saved to
            // storage only in createOrUpdateExpense.
            settings.setComputeTax(computeTaxCheckbox.isChecked())
                    .setTax1Percent(expense.getTax1Percent())
                    .setTax2Percent(expense.getTax2Percent());
        }
    }

    /**
     * Children of a stored item point at its id; those of a new item carry the temporary server
     * parent id until the item is inserted.
     */
    private void loadSplitItems() {
        // Cleared first, so a failed read leaves an empty list instead of old rows.
        splitItems.clear();
        DBHelper dbHelper = new DBHelper(this);
        Cursor c = null;
        try {
            dbHelper.establishDb(false);
            // A new item has no row id, so its children are found by parent id 0 together with the
            // temporary server parent id; a stored item's children by either its row id or its
            // server id.
            c = isNewExpense
                    ? dbHelper.getAllExpensesByParentIdAndParentIdOnServer(this, 0, TEMP_PARENT_ID_ON_SERVER)
                    : dbHelper.getAllExpensesByParentIdOrParentIdOnServer(this, expenseDbId, item.getExpenseIdOnServer());
            while (c.moveToNext()) {
                splitItems.add(DBHelper.buildExpenseFromCursor(c));
            }
        } catch (Exception e) {
            // A read failure is only logged; the rows below are built from whatever was read
            // before it.
            log("loadSplitItems: failed", e);
        } finally {
            // The cursor may still be null if opening the database failed.
            DBHelper.safelyCloseCursor(c);
            dbHelper.cleanup();
        }

        // All rows are removed and built again on each load.
        splitExpenseList.removeAllViews();
        SplitExpenseItemListAdapter adapter = new SplitExpenseItemListAdapter(this, splitItems);
        for (int i = 0; i < adapter.getCount(); i++) {
            final Expense child = adapter.getItem(i);
            // The adapter's views go straight into the LinearLayout, one per child, each with its
            // own click listener for edit and delete.
            View row = adapter.getView(i, null, splitExpenseList);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSplitItemActions(child);
                }
            });
            splitExpenseList.addView(row);
        }
        // The remaining amount changes with every load, since it depends on the children's
        // amounts.
        refreshRemainingAmount();
    }

    private long getRemainingAmountInCents() {
        // Example: an amount of 50.00 gives 5000 cents; children of 2000 and 1500 cents leave
        // 1500. The sum is done in whole cents.
        long remaining = Math.round(NumberHelper.parseAmount(amountEditText) * 100);
        for (Expense child : splitItems) {
            remaining -= child.getAmountInCents();
        }
        return remaining;
    }

    private void refreshRemainingAmount() {
        long remaining = getRemainingAmountInCents();
        // Example: 1500 cents shows as 15 with the home currency; zero gets its own label, and a
        // negative value is shown as it is.
        remainingAmountText.setText(remaining == 0 ? getString(R.string.zero_remaining_amt_label)
                : getString(R.string.remaining_amt_label, NumberHelper.formatForEditor(remaining / 100.0),
                        homeCurrencySpinner.getSelectedItem()));
    }

    /**
     * A new child gets the parent's date, merchant, currencies and custom field values and is
     * stored before the split editor opens it.
     */
    private void addSplitItem() {
        if (areEditsBlocked()) {
            return;
        }
        // Example: a total of 50.00 with children already adding up to 50.00 leaves 0, and a toast
        // shows instead of a new child.
        long remaining = getRemainingAmountInCents();
        if (remaining <= 0) {
            ToastHelper.showLongToast(this, R.string.add_split_expense_message);
            return;
        }
        Expense child = new Expense();
        // A child is a plain expense with the parent's date, merchant, custom field values and
        // filer.
        child.setExpenseType(Expense.TYPE_NORMAL);
        child.setDate(DateStorageHelper.fromListToStorageFormat(settings.getDateFormatId(), datePicker.getText().toString()));
        child.setMerchant(merchantEditText.getText().toString().trim());
        setCustomFieldValues(child, getCustomFieldValues());
        child.setHomeCurrency((String) homeCurrencySpinner.getSelectedItem());
        if (item.isCurrencyConversionEnabled()) {
            child.setRemoteCurrency((String) remoteCurrencySpinner.getSelectedItem());
            child.setExchangeRate(item.getExchangeRate());
        }
        child.setFiledby(item.getFiledBy());
        child.setReceiptReaderStatus(Expense.STATUS_IMAGE_MISSING);
        // The child records the time of day it was made.
        child.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(System.currentTimeMillis()));
        // A new parent has no row id yet, so its child carries the temporary server parent id that
        // loadSplitItems looks for.
        if (isNewExpense) {
            child.setParentIdOnServer(TEMP_PARENT_ID_ON_SERVER);
        } else {
            child.setParentId(expenseDbId);
            child.setParentIdOnServer(item.getExpenseIdOnServer());
        }

        DBHelper dbHelper = new DBHelper(this);
        try {
            dbHelper.establishDb(true);
            // Inserted under the database lock, as createOrUpdateExpense does for the parent.
            synchronized (DBHelper.getLock()) {
                dbHelper.insertExpense(child, null);
            }
            // The split editor opens on the stored child with the whole remaining amount in units,
            // for example 1500 cents as 15.0.
            startSplitEditor(child, remaining / 100.0);
        } catch (DBHelper.EstablishDBException e) {
            log("addSplitItem: failed to establish Db", e);
        } finally {
            dbHelper.cleanup();
        }
    }

    private void showSplitItemActions(final Expense child) {
        if (areEditsBlocked()) {
            return;
        }
        // Item 0 edits the child, item 1 deletes it.
        new AlertDialog.Builder(this).setItems(new CharSequence[] {getString(R.string.edit_split_expense_label),
                getString(R.string.delete_split_expense_label)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Example: with 500 cents left and a child of 2000 cents, the editor gets 25.0.
                if (which == 0) {
                    // the child may keep its own amount plus what is left
                    startSplitEditor(child, (getRemainingAmountInCents() + child.getAmountInCents()) / 100.0);
                } else {
                    deleteSplitItem(child);
                }
            }
        }).show();
    }

    private void startSplitEditor(Expense child, double remainingAmount) {
        // The split editor gets the child's row id, the amount it may use in units and its
        // currencies; the casts pick the CharSequence overload of putExtra.
        Intent intent = new Intent(this, SplitExpenseEditorActivity.class)
                .putExtra("_id", child.getId())
                .putExtra("RemainingAmountStatus", remainingAmount)
                .putExtra("HomeCurrencyStatus", (CharSequence) child.getHomeCurrency())
                .putExtra("RemoteCurrencyStatus", (CharSequence) child.getRemoteCurrency());
        startActivityForResult(intent, SPLIT_EXPENSE_EDITOR_REQUEST);
    }

    /**
     * Deleted as the expense list deletes: state 1 (deleted), and the server is told once the
     * child has a server id.
     */
    private void deleteSplitItem(Expense child) {
        DBHelper dbHelper = new DBHelper(this);
        try {
            dbHelper.establishDb(true);
            child.setBusinessWorkflowState(1);
            // The server notification is requested only if exactly one row was updated.
            if (dbHelper.updateExpense(child, null) == 1) {
                DeleteQueueHelper.requestServerNotification(child, this);
            }
        } catch (DBHelper.EstablishDBException e) {
            log("deleteSplitItem: failed to establish Db", e);
        } finally {
            dbHelper.cleanup();
        }
        // The list is read again even after a failure, so it shows what the database holds.
        loadSplitItems();
    }

    /*
     * saving
     */

    @Override
    public void onBackPressed() {
        log("onBackPressed: entered");

        // This check comes first, so a blocked item is never written, whatever the split amounts.
        if (blockEdits) {
            // Blocked items are never written. The user is alerted and the editor closes.
            alertEditsAreBlocked();
            super.onBackPressed();
        } else if (!splitItems.isEmpty() && getRemainingAmountInCents() < 0) {
            // the split items add up to more than the amount
            ToastHelper.showLongToast(this, R.string.update_total_amount_message);
        } else {
            // The inherited informItemIsBeingSaved runs before the write.
            informItemIsBeingSaved();
            // The editor closes only if saving succeeded; otherwise it stays open with the data.
            if (createOrUpdateExpense()) {
                // The caller gets the reader status of the item as just saved.
                setResult(RESULT_OK, new Intent().putExtra("ExpenseStatus", item.getReceiptReaderStatus()));
                super.onBackPressed();
            }
        }
    }

    /**
     * Reached when the inherited confirmation dialog closes.
     */
    @Override
    protected void onReimbursementConfirmationDialogDismissed() {
        super.onReimbursementConfirmationDialogDismissed();
        // the workflow change is done, so the editor closes (and saves)
        onBackPressed();
    }

    /**
     * Returns true once the row is inserted or updated, or when nothing differed; false only when
     * the database step throws.
     */
    private boolean createOrUpdateExpense() {
        log("createOrUpdateExpense: entered");

        // The custom field values and the merchant are added to the lists in the settings before
        // the item takes them.
        String[] cfValues = getCustomFieldValues();
        for (int i = 0; i < 7; i++) {
            ComboBoxHelper.updateCustomFieldsSettings(settings, i, cfValues[i]);
        }
        ComboBoxHelper.updateVendorSettings(settings, merchantEditText.getText().toString().trim());
        applyForm(item, cfValues);
        // The auto read choice is remembered for the next items.
        settings.setAutoReadCheckBoxEnabled(autoReadCheckbox.isChecked());
        // A failure to save settings is only logged. The item is still written.
        try {
            settings.save();
        } catch (Settings.SettingsNotSavedException e) {
            log("got error saving Settings", e);
        }

        DBHelper dbHelper = new DBHelper(this);
        try {
            // Opened for writing, unlike the reads in onCreate and loadSplitItems.
            dbHelper.establishDb(true);
            if (isNewExpense) {
                // A new item records the time of day it was first saved.
                item.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(System.currentTimeMillis()));
                // The new row id is handed to the sync loop while the insert's lock is held.
                synchronized (DBHelper.getLock()) {
                    expenseDbId = dbHelper.insertExpense(item, null);
                    // The new row id is set for the sync loop in the same locked block as the
                    // insert.
                    SyncLoopService.EDITOR_ITEM_ID.set(expenseDbId);
                }
                // A second save of the same editor now updates the row instead of inserting again.
                isNewExpense = false;
                // the split children made meanwhile now belong to the stored item
                for (Expense child : splitItems) {
                    // The children made while the parent was new get its row id and server id, so
                    // they no longer carry the temporary parent id that the expense list removes.
                    child.setParentId(expenseDbId);
                    child.setParentIdOnServer(item.getExpenseIdOnServer());
                    dbHelper.updateExpense(child, null);
                }
            } else {
                // The row is written only if something differs from what is stored.
                synchronized (DBHelper.getLock()) {
                    // Example: opening a stored item and leaving without a change gives equal
                    // arrays and no write; the stored row is read under the same lock as the
                    // write.
                    if (!Arrays.equals(getSavedValues(dbHelper.getExpense(expenseDbId)), getSavedValues(item))) {
                        dbHelper.updateExpense(item, null);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, including one in the child updates, is logged; the caller then keeps
            // the editor open.
            log("createOrUpdateExpense: failed", e);
        } finally {
            dbHelper.cleanup();
        }
        return false;
    }

    /**
     * Copies the form into the expense.
     */
    private void applyForm(Expense expense, String[] cfValues) {
        // The type is always set to a plain expense.
        expense.setExpenseType(Expense.TYPE_NORMAL);
        expense.setMerchant(merchantEditText.getText().toString().trim());
        expense.setAmount(NumberHelper.parseAmount(amountEditText));
        expense.setDate(DateStorageHelper.fromListToStorageFormat(settings.getDateFormatId(), datePicker.getText().toString()));
        expense.setDescription(descriptionEditText.getText().toString().trim());
        setCustomFieldValues(expense, cfValues);
        // The home currency is always written; the remote fields only when the expense has
        // conversion on.
        expense.setHomeCurrency((String) homeCurrencySpinner.getSelectedItem());
        if (expense.isCurrencyConversionEnabled()) {
            expense.setRemoteCurrency((String) remoteCurrencySpinner.getSelectedItem());
            expense.setRemoteCurrencyAmount(NumberHelper.parseAmount(remoteCurrencyAmountEditText));
        }
        // The taxes go last, following the rules of applyTaxData.
        applyTaxData(expense);
    }

    /**
     * What this editor can change in a stored row.
     */
    private static Object[] getSavedValues(Expense e) {
        // Arrays.equals compares these element by element with equals; amounts go in as cents.
        // Values that this screen sets outside the form, such as the receipt status and the sync
        // flags, are included, so a change to those alone also writes the row.
        return new Object[] {e.getMerchant(), e.getAmountInCents(), e.getDate(), e.getDescription(),
                e.getCustomField1Value(), e.getCustomField2Value(), e.getCustomField3Value(), e.getCustomField4Value(),
                e.getCustomField5Value(), e.getCustomField6Value(), e.getCustomField7Value(),
                e.getHomeCurrency(), e.getRemoteCurrency(), e.getRemoteCurrencyAmountInCents(), e.getExchangeRate(),
                e.getTax1Percent(), e.getTax2Percent(), e.getTax1Amount(), e.getTax2Amount(), e.isShouldEnableTaxFeatureManually(),
                e.getImagePath(), e.isImageUploadedToServer(), e.getReceiptReaderStatus(), e.getExpenseIdOnServer(),
                e.isSyncedWithServer(), e.getSyncedWithServerAt(), e.getBusinessWorkflowState(),
                e.isReadButNotConfirmed(), e.isUnreviewedCreditCardTransaction()};
    }

    private String[] getCustomFieldValues() {
        String[] values = new String[7];
        for (int i = 0; i < 7; i++) {
            // Each text is trimmed, and index i is custom field i + 1.
            values[i] = cfTextViews[i].getText().toString().trim();
        }
        return values;
    }

    private static void setCustomFieldValues(Expense e, String[] values) {
        e.setCustomField1Value(values[0]);
        e.setCustomField2Value(values[1]);
        e.setCustomField3Value(values[2]);
        e.setCustomField4Value(values[3]);
        e.setCustomField5Value(values[4]);
        e.setCustomField6Value(values[5]);
        e.setCustomField7Value(values[6]);
    }

    /**
     * Zero is shown as an empty field.
     */
    private static String formatAmount(double amount) {
        // Example: 0 gives the empty string, while any other amount goes through the editor
        // format.
        return amount == 0 ? EMPTY : NumberHelper.formatForEditor(amount);
    }

    private static String formatTax(double value) {
        // Tax values use the general format, unlike amounts, which use the editor format.
        return value == 0 ? EMPTY : NumberHelper.format(value);
    }

    /**
     * Every edit path checks this first, and a blocked item gets the alert on each try.
     */
    private boolean areEditsBlocked() {
        if (blockEdits) {
            alertEditsAreBlocked();
        }
        return blockEdits;
    }

    /*
     * workflow
     */

    public void changeItemWorkflowState(int targetState) {
        // A blocked item gets the alert and no state change.
        if (areEditsBlocked()) {
            return;
        }
        // Users who are not workflow users get the alert dialog, and nothing is sent.
        if (!settings.isWorkflowUser()) {
            showDialog(DIALOG_WORKFLOW_USERS_ONLY_ALERT_ID);
        } else {
            // A new task is made for each request, as an AsyncTask can run only once.
            new ChangeWorkflowStateTask(targetState).execute();
        }
    }

    /**
     * The state shown is the item's current one, as set in onCreate or after a state change.
     */
    private void updateWorkflowView() {
        workflow.setText(getString(R.string.workflow_value_pattern,
                Expense.getBusinessWorkflowStateStr(item.getBusinessWorkflowState(), this)));
    }

    /**
     * SUBMIT transitions become buttons; all others are links in one WebView.
     */
    private void refreshWorkflowActionButtons() {
        // Rebuilt from scratch on each call, including after a state change.
        workflowButtonsLayout.removeAllViews();
        List<Transition> webLinkTransitions = new ArrayList<Transition>();
        // Which transitions are valid depends on the settings, the item's state and who filed it.
        for (Transition transition : WorkflowStateHelper.getValidTransitions(settings, item.getBusinessWorkflowState(), item.getFiledBy())) {
            if (transition.action == Action.SUBMIT) {
                workflowButtonsLayout.addView(WorkflowStateHelper.getButton(this, transition, this));
            } else {
                webLinkTransitions.add(transition);
            }
        }
        // All non submit transitions share one WebView, which is added only when there is at least
        // one.
        if (!webLinkTransitions.isEmpty()) {
            WebView linksView = new WebView(this);
            workflowButtonsLayout.addView(linksView);
            WorkflowStateHelper.initLinksView(this, linksView, webLinkTransitions, this);
        }
    }

    /**
     * Sends the state change for the item as the form shows it. An item the server does not know
     * yet is first added and edited there; the server id, sync flags and receipt upload that this
     * brings stay in the item even when a later step fails.
     */
    private class ChangeWorkflowStateTask extends AsyncTask<Void, Void, ChangeWorkflowStateResult> {

        /**
         * The activity is held for the dialogs, toasts and helper calls of the task.
         */
        private final Activity context = ExpenseEditorActivity.this;
        /**
         * The state asked for; it is also used when the server reply names no new state.
         */
        private final int targetState;
        private ProgressDialog progress;

        ChangeWorkflowStateTask(int targetState) {
            this.targetState = targetState;
        }

        @Override
        protected void onPreExecute() {
            // The form goes into the item first, so the server gets the values as shown.
            applyForm(item, getCustomFieldValues());
            progress = ProgressDialogHelper.create(context, R.string.workflow_state_change_progress_popup_msg);
            progress.show();
        }

        @Override
        protected ChangeWorkflowStateResult doInBackground(Void... params) {
            ChangeWorkflowStateResult result = new ChangeWorkflowStateResult();
            // Without a network the task returns at once with the no internet flag and sends
            // nothing.
            if (!ConnectivityHelper.isAnyNetworkConnected(context)) {
                result.setNoInernet();
                return result;
            }
            try {
                // The add and edit steps run only when needAdd says so; otherwise the state change
                // is sent right away.
                if (AccelerateHelper.needAdd(item, context)) {
                    try {
                        AccelerateHelper.addBlank(item, settings, context);
                    } catch (AccelerateHelper.AddBlankException e) {
                        // Each step stops the task on its own failure and records the cause in the
                        // result.
                        result.onAddBlankError(e.getCause());
                        return result;
                    }
                    try {
                        AccelerateHelper.edit(item, settings, context);
                    } catch (AccelerateHelper.EditItemException e) {
                        result.onEditItemError(e.getCause());
                        return result;
                    }
                }
                // The state change uses the server id, which an add step above may have just set.
                return WorkflowStateHelper.changeState(targetState, item.getExpenseIdOnServer(), settings);
            } catch (AccelerateHelper.FatalAccelerateException e) {
                // A fatal error from the helper ends the task with its cause recorded.
                result.onFatalAccelerateError(e.getCause());
                return result;
            }
        }

        @Override
        protected void onPostExecute(ChangeWorkflowStateResult result) {
            // The progress dialog closes first on every path.
            progress.dismiss();
            // The add step may have changed the receipt data of the item, so the buttons are
            // refreshed.
            refreshReceiptViews();

            if (result.isSuccess()) {
                String response = result.getResponse();
                log("ChangeWorkflowStateTask: got server response:\n" + response);
                // The return code comes from the ServerResponse element; parseInt gives -1 when it
                // is missing.
                int returnCode = parseInt(response, "ReturnCode");
                if (returnCode == 0) {
                    // a missing NewState means the requested one
                    int newState = parseInt(response, "NewState");
                    // Example: a reply with NewState 3 sets state 3, and a reply without it sets
                    // the requested state.
                    item.setBusinessWorkflowState(newState == -1 ? targetState : newState);
                    updateWorkflowView();
                    refreshWorkflowActionButtons();
                    // When processLaunchURL returns false the editor closes through onBackPressed,
                    // which also saves the item with its new state.
                    if (!processLaunchURL(response)) {
                        onBackPressed();
                    }
                } else if (returnCode > 0) {
                    // A positive code shows the server's own user message.
                    ToastHelper.showToast(context, ResponseParser.getSubElementValueFromResponse(response, "ServerResponse", "UserMessage"));
                } else {
                    // Negative codes, including -1 for a missing or unreadable code, get the
                    // general error message.
                    ToastHelper.showToast(context, getString(R.string.workflow_state_change_error_msg));
                }
            } else {
                // The no internet message shows for the pre-check, or for an add or edit step
                // whose cause was NoInternetException; a fatal error gets the general message.
                Throwable error = result.isAddBlankError() ? result.getAddBlankError()
                        : result.isEditItemError() ? result.getEditItemError() : null;
                boolean noInternet = result.isNoInternet() || error instanceof NoInternetException;
                ToastHelper.showToast(context, getString(noInternet
                        ? R.string.workflow_state_change_no_internet_msg : R.string.workflow_state_change_error_msg));
            }
        }

        /**
         * -1 when the element is missing or not a number.
         */
        private int parseInt(String response, String element) {
            try {
                // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a
                // missing or malformed element gives -1; for example "12" gives 12 and "abc" gives
                // -1.
                return Integer.parseInt(ResponseParser.getSubElementValueFromResponse(response, "ServerResponse", element));
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
