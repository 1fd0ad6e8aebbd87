/*
 * Edits one income entry, new or existing, and writes it to the database when the user leaves the
 * screen. onCreate binds the merchant, amount, date, six custom-field combo boxes and description.
 * It then fills them from the stored row, from defaults for a new entry, or, after recreation,
 * from saved instance state together with onRestoreInstanceState. Amounts are shown positive but
 * stored negated, so an entry of 50 is saved as -50.0. onBackPressed, also reached through the
 * save-draft link, calls createOrUpdateExpense, which records custom-field values in settings,
 * inserts or updates the row, and lets the activity finish only when that succeeds.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ComboBoxHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;

import java.util.ArrayList;

/**
 * Income editor built on the shared expense-editor base, which supplies settings, isCleanStart,
 * the cfN text views and buttons, the initialCFN values and the logging helpers used throughout
 * this class.
 */
public class IncomeEditorActivity extends BaseExpenseEditorActicvity {

    /*
     * dialogs
     */
    private static final int DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID = 0;


    /*
     * saving state
     */
    private static final String EMPTY = "";
    /**
     * Bundle keys for instance state. The initial merchant is saved apart from the current
     * merchant text, so after recreation the picker list and the field text are each restored from
     * their own value.
     */
    private static final String STATE_INITIAL_MERCHANT_VALUE =
            "IncomeEditorActivity.initialMerchantValue";
    private static final String STATE_MERCHANT_VALUE =
            "IncomeEditorActivity.merchantValue";

    private static final String STATE_DATE_PICKER =
            "IncomeEditorActivity.datePicker";
    /**
     * One key per custom field holds the trimmed text the user typed; onRestoreInstanceState feeds
     * it back as the combo box value for the field with the same index.
     */
    private static final String STATE_CUSTOM_FIELD_1_VALUE =
            "IncomeEditorActivity.cf1Value";
    private static final String STATE_CUSTOM_FIELD_2_VALUE =
            "IncomeEditorActivity.cf2Value";
    private static final String STATE_CUSTOM_FIELD_3_VALUE =
            "IncomeEditorActivity.cf3Value";
    private static final String STATE_CUSTOM_FIELD_4_VALUE =
            "IncomeEditorActivity.cf4Value";
    private static final String STATE_CUSTOM_FIELD_5_VALUE =
            "IncomeEditorActivity.cf5Value";
    private static final String STATE_CUSTOM_FIELD_6_VALUE =
            "IncomeEditorActivity.cf6Value";

    /**
     * Row id from the "_id" intent extra, -1 when the extra is absent; any value of zero or below
     * is treated as a new entry.
     */
    private long expenseDbId;
    private boolean isNewExpense;

    private TextView merchantLabel;
    private AutoCompleteTextView merchantEditText;
    private Button merchantButton;
    /**
     * Merchant the record started with, null for a new entry; it seeds the merchant combo box and
     * the picker list built in onPrepareDialog.
     */
    private String initialMerchantValue;
    private EditText amountEditText;
    private Button datePicker;

    private TextView cf1Label;
    private TextView cf2Label;
    private TextView cf3Label;
    private TextView cf4Label;
    private TextView cf5Label;
    private TextView cf6Label;

    private EditText descriptionEditText;

    /**
     * Binds views, then picks one of four fill paths from isNewExpense and isCleanStart. When
     * isCleanStart is false, savedInstanceState is read without a null check, so it must be
     * present on that path. The date button and save-draft link are wired last, so the early
     * return on a database failure leaves both without handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.income_editor_activity);

        merchantLabel = (TextView) findViewById(R.id.merchant_label);
        merchantEditText = (AutoCompleteTextView) findViewById(R.id.merchant);
        merchantButton = (Button) findViewById(R.id.merchant_combo_box_btn);
        amountEditText = (EditText) findViewById(R.id.amount);
        datePicker = (Button) findViewById(R.id.date_button);
        // Each custom field is an included layout reusing the same child ids, so children are
        // looked up inside that layout; a lookup on the activity would return the first field's
        // views every time.
        LinearLayout includeLayout =
                (LinearLayout) findViewById(R.id.cf1_combo_box);
        cf1Label = (TextView) includeLayout.findViewById(R.id.label);
        cf1TextView =
                (AutoCompleteTextView) includeLayout.findViewById(R.id.text);
        cf1Button = (Button) includeLayout.findViewById(R.id.btn);
        ImageView cf1Icon = (ImageView) includeLayout.findViewById(R.id.icon);
        includeLayout = (LinearLayout) findViewById(R.id.cf2_combo_box);
        cf2Label = (TextView) includeLayout.findViewById(R.id.label);
        cf2TextView =
                (AutoCompleteTextView) includeLayout.findViewById(R.id.text);
        cf2Button = (Button) includeLayout.findViewById(R.id.btn);
        ImageView cf2Icon = (ImageView) includeLayout.findViewById(R.id.icon);
        includeLayout = (LinearLayout) findViewById(R.id.cf3_combo_box);
        cf3Label = (TextView) includeLayout.findViewById(R.id.label);
        cf3TextView =
                (AutoCompleteTextView) includeLayout.findViewById(R.id.text);
        cf3Button = (Button) includeLayout.findViewById(R.id.btn);
        ImageView cf3Icon = (ImageView) includeLayout.findViewById(R.id.icon);
        includeLayout = (LinearLayout) findViewById(R.id.cf4_combo_box);
        cf4Label = (TextView) includeLayout.findViewById(R.id.label);
        cf4TextView =
                (AutoCompleteTextView) includeLayout.findViewById(R.id.text);
        cf4Button = (Button) includeLayout.findViewById(R.id.btn);
        ImageView cf4Icon = (ImageView) includeLayout.findViewById(R.id.icon);
        includeLayout = (LinearLayout) findViewById(R.id.cf5_combo_box);
        cf5Label = (TextView) includeLayout.findViewById(R.id.label);
        cf5TextView =
                (AutoCompleteTextView) includeLayout.findViewById(R.id.text);
        cf5Button = (Button) includeLayout.findViewById(R.id.btn);
        ImageView cf5Icon = (ImageView) includeLayout.findViewById(R.id.icon);
        includeLayout = (LinearLayout) findViewById(R.id.cf6_combo_box);
        cf6Label = (TextView) includeLayout.findViewById(R.id.label);
        cf6TextView =
                (AutoCompleteTextView) includeLayout.findViewById(R.id.text);
        cf6Button = (Button) includeLayout.findViewById(R.id.btn);
        ImageView cf6Icon = (ImageView) includeLayout.findViewById(R.id.icon);
        cf1Icon.setImageResource(R.drawable.folder1);
        cf2Icon.setImageResource(R.drawable.folder2);
        cf3Icon.setImageResource(R.drawable.folder3);
        cf4Icon.setImageResource(R.drawable.folder4);
        cf5Icon.setImageResource(R.drawable.folder5);
        cf6Icon.setImageResource(R.drawable.folder6);
        descriptionEditText = (EditText) findViewById(R.id.description);

        InputFilterHelper.addNewLineFilter(merchantEditText);
        InputFilterHelper.addNewLineFilter(descriptionEditText);

        Intent intent = getIntent();
        // A missing extra yields -1, so an intent without "_id" opens an empty editor for a new
        // entry.
        expenseDbId = intent.getLongExtra("_id", -1);
        this.isNewExpense = expenseDbId <= 0;

        logInfo("onCreate: isNewExpense = " + this.isNewExpense);

        if (!this.isNewExpense) { // existing expense
            DBHelper dbh = new DBHelper(this);

            try {
                // Opened with false here and with true when saving; the finally block below
                // releases the helper on every path, including the early return.
                dbh.establishDb(false);
                try {
                    Expense expense = dbh.getExpense(expenseDbId);

                    // Fresh start: fill every field from the stored row. On recreation only the
                    // initial merchant is reloaded here, because the current field texts come back
                    // later in onRestoreInstanceState.
                    if (isCleanStart) {
                        // An entry opened with the unreviewed extra set to true is marked reviewed
                        // as soon as it is opened, before any edit or save.
                        if (intent.getBooleanExtra(
                                getString(R.string.cct_unreviewed_extra_key),
                                false)) {
                            dbh.markCCTReviewed(expenseDbId);
                        }
                        initialMerchantValue = expense.getMerchant();
                        ComboBoxHelper.initMerchantComboBox(this, merchantEditText,
                                merchantButton,
                                initialMerchantValue, settings.getVendors(),
                                DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID);
                        double initialAmount = expense.getAmount();
                        // Zero shows as an empty field; any other stored value is negated for
                        // display, so -120.5 in the row appears as the editor format of 120.5.
                        amountEditText.setText(initialAmount == 0.0
                                ? EMPTY
                                : NumberHelper.formatForEditor(-initialAmount));
                        datePicker.setText(DateStorageHelper.toListFormat(
                                settings.getDateFormatId(),
                                expense.getDate()));
                        descriptionEditText.setText(expense.getDescription());

                        CustomFields cf = settings.getCustomFields();

                        initialCF1Value = expense.getCustomField1Value();
                        initialCF2Value = expense.getCustomField2Value();
                        initialCF3Value = expense.getCustomField3Value();
                        initialCF4Value = expense.getCustomField4Value();
                        initialCF5Value = expense.getCustomField5Value();
                        initialCF6Value = expense.getCustomField6Value();

                        // The last argument differs per field and equals the number used for the
                        // same field in initCustomFieldsAndVendorForNewItem and
                        // onRestoreInstanceState; keep the three sets matched.
                        ComboBoxHelper.initCustomFieldComboBox(
                                this, cf1Label, cf1TextView,
                                cf1Button, initialCF1Value,
                                cf.getField(0), 10012341);
                        ComboBoxHelper.initCustomFieldComboBox(
                                this, cf2Label, cf2TextView,
                                cf2Button, initialCF2Value,
                                cf.getField(1), 10012342);
                        ComboBoxHelper.initCustomFieldComboBox(
                                this, cf3Label, cf3TextView,
                                cf3Button, initialCF3Value,
                                cf.getField(2), 10012343);
                        ComboBoxHelper.initCustomFieldComboBox(
                                this, cf4Label, cf4TextView,
                                cf4Button, initialCF4Value,
                                cf.getField(3), 10012344);
                        ComboBoxHelper.initCustomFieldComboBox(
                                this, cf5Label, cf5TextView,
                                cf5Button, initialCF5Value,
                                cf.getField(4), 10012345);
                        ComboBoxHelper.initCustomFieldComboBox(
                                this, cf6Label, cf6TextView,
                                cf6Button, initialCF6Value,
                                cf.getField(5), 10012346);

                    } else { // restore state
                        initialMerchantValue =
                                savedInstanceState.getString(
                                        STATE_INITIAL_MERCHANT_VALUE);
                    }

                } catch (Exception e) {
                    // A failure reading the row is only logged; the fields stay empty and the
                    // activity remains open.
                    log("onCreate: failed to get expense from Db",
                            e);
                }

            } catch (DBHelper.EstablishDBException e) {
                // Without a database the method returns here, after the finally block has released
                // the helper.
                log("onCreate: failed to establish Db", e);
                return;
            } finally {
                dbh.cleanup();
            }

        } else {  // new expense
            // A new entry starts with today's local date in the user's list format and with the
            // default custom-field values.
            if (isCleanStart) {
                datePicker.setText(DateStorageHelper.toListFormat(
                        settings.getDateFormatId(),
                        DateStorageHelper.utcDatetimeToLocalStr(
                                System.currentTimeMillis())));
                initCustomFieldsAndVendorForNewItem();

            } else {
                initialMerchantValue =
                        savedInstanceState.getString(
                                STATE_INITIAL_MERCHANT_VALUE);
            }
        }

        if (!isCleanStart) { // restore state
            // After recreation the initial custom-field values are reread for both new and
            // existing entries, from these literal keys rather than the STATE_CUSTOM_FIELD_n keys,
            // which hold current text.
            initialCF1Value =
                    savedInstanceState.getString("stateInitialCf1Value");
            initialCF2Value =
                    savedInstanceState.getString("stateInitialCf2Value");
            initialCF3Value =
                    savedInstanceState.getString("stateInitialCf3Value");
            initialCF4Value =
                    savedInstanceState.getString("stateInitialCf4Value");
            initialCF5Value =
                    savedInstanceState.getString("stateInitialCf5Value");
            initialCF6Value =
                    savedInstanceState.getString("stateInitialCf6Value");
        }

        // The button label is the only store of the chosen date: its text is converted to storage
        // format and then to a timestamp to seed the dialog, so the list format must round-trip
        // through fromListToStorageFormat.
        datePicker.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String dateStr = DateStorageHelper.fromListToStorageFormat(
                        IncomeEditorActivity.this.settings.getDateFormatId(),
                        IncomeEditorActivity.this.datePicker.getText().toString());
                long date = DateStorageHelper.localStrToUtcDatetime(dateStr);
                new DatePickerDialog(IncomeEditorActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear,
                                                  int dayOfMonth){
                                // The picked day is normalised to the start of that day before
                                // formatting, then converted to a local string and to the list
                                // format for the label.
                                long newDate = DateHelper.getStartOfTheDay(
                                        DateHelper.getDate( year, monthOfYear,
                                                dayOfMonth));
                                IncomeEditorActivity.this.datePicker.setText(
                                        DateStorageHelper.toListFormat(
                                        IncomeEditorActivity.this.settings.
                                                getDateFormatId(),
                                        DateStorageHelper.utcDatetimeToLocalStr(
                                                newDate)));
                            }
                        }, DateHelper.getYear(date),
                        DateHelper.getMonthOfYear(date),
                        DateHelper.getDayOfMonth(date)).show();
            }
        });

        // The link is content in a WebView; any navigation it starts is cancelled by returning
        // true and treated as a back press, which saves the entry.
        WebView saveDraftLink = (WebView) findViewById(R.id.save_draft_link);
        saveDraftLink.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("saveDraftLink clicked");
                IncomeEditorActivity.this.onBackPressed();
                return true;
            }
        });
        initSaveDraftLink(saveDraftLink);
    }

    /**
     * Clears the initial merchant to null and loads each custom field with its configured default,
     * using field indices 0 to 5 and the same per-field numbers as the other init paths.
     */
    private void initCustomFieldsAndVendorForNewItem() {
        initialMerchantValue = null;

        ComboBoxHelper.initMerchantComboBox(this, merchantEditText,
                merchantButton, initialMerchantValue,
                settings.getVendors(), DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID);

        CustomFields cf = settings.getCustomFields();

        initialCF1Value = getDefaultCustomFieldValue(0);
        initialCF2Value = getDefaultCustomFieldValue(1);
        initialCF3Value = getDefaultCustomFieldValue(2);
        initialCF4Value = getDefaultCustomFieldValue(3);
        initialCF5Value = getDefaultCustomFieldValue(4);
        initialCF6Value = getDefaultCustomFieldValue(5);

        ComboBoxHelper.initCustomFieldComboBox(
                this, cf1Label, cf1TextView,
                cf1Button, initialCF1Value, cf.getField(0), 10012341);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf2Label, cf2TextView,
                cf2Button, initialCF2Value, cf.getField(1), 10012342);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf3Label, cf3TextView,
                cf3Button, initialCF3Value, cf.getField(2), 10012343);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf4Label, cf4TextView,
                cf4Button, initialCF4Value, cf.getField(3), 10012344);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf5Label, cf5TextView,
                cf5Button, initialCF5Value, cf.getField(4), 10012345);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf6Label, cf6TextView,
                cf6Button, initialCF6Value, cf.getField(5), 10012346);
    }

    /**
     * When the custom category set arrives, all combo boxes are rebuilt from defaults, replacing
     * the text they held and clearing the initial merchant, for new and existing entries alike.
     */
    @Override
    protected void onCustomCategorySetDownloaded() {
        super.onCustomCategorySetDownloaded();
        initCustomFieldsAndVendorForNewItem();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        outState.putString(STATE_INITIAL_MERCHANT_VALUE,
                initialMerchantValue);
        outState.putString(STATE_MERCHANT_VALUE,
                merchantEditText.getText().toString().trim());

        outState.putString(STATE_DATE_PICKER,
                datePicker.getText().toString());

        outState.putString(STATE_CUSTOM_FIELD_1_VALUE,
                cf1TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_2_VALUE,
                cf2TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_3_VALUE,
                cf3TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_4_VALUE,
                cf4TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_5_VALUE,
                cf5TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_6_VALUE,
                cf6TextView.getText().toString().trim());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        ComboBoxHelper.initMerchantComboBox(this, merchantEditText,
                merchantButton,
                savedInstanceState.getString(STATE_MERCHANT_VALUE),
                settings.getVendors(), DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID);

        datePicker.setText(
                savedInstanceState.getString(STATE_DATE_PICKER));

        CustomFields cf = settings.getCustomFields();

        ComboBoxHelper.initCustomFieldComboBox(
                this, cf1Label, cf1TextView,
                cf1Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_1_VALUE),
                cf.getField(0), 10012341);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf2Label, cf2TextView,
                cf2Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_2_VALUE),
                cf.getField(1), 10012342);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf3Label, cf3TextView,
                cf3Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_3_VALUE),
                cf.getField(2), 10012343);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf4Label, cf4TextView,
                cf4Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_4_VALUE),
                cf.getField(3), 10012344);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf5Label, cf5TextView,
                cf5Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_5_VALUE),
                cf.getField(4), 10012345);
        ComboBoxHelper.initCustomFieldComboBox(
                this, cf6Label, cf6TextView,
                cf6Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_6_VALUE),
                cf.getField(5), 10012346);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID:

                return
                        new AlertDialog.Builder(this)
                                .setTitle("stub")
                                .setNegativeButton(R.string.cancel, null)
                                .setItems(new String[0], null)
                                .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_MERCHANT_COMBOBOX_POPUP_ID:

                // A null initial merchant is replaced by the empty-string resource so getValues
                // always receives a value.
                String initMerch = initialMerchantValue;

                if(initMerch == null) {
                    initMerch = getString(R.string.empty);
                }

                // The list from getValues backs both the adapter and the click handler, so a
                // clicked position maps straight to a vendor.
                final ArrayList<String>
                        vendors =
                        ComboBoxHelper.getValues(initMerch,
                                settings.getVendors());

                // Selection prefers an exact match, then the first vendor starting with the typed
                // text. With vendors Acme and Bank and text "Ba", indexOf gives -1 and the loop
                // picks 1; with empty text and no equal entry, every vendor starts with "", so
                // item 0 is chosen.
                String currMerch = merchantEditText.getText().toString().trim();
                int selectedItemIndex = vendors.indexOf(currMerch);

                if (selectedItemIndex == -1) {
                    for (String vendor : vendors) {
                        if (vendor.startsWith(currMerch)) {
                            selectedItemIndex = vendors.indexOf(vendor);
                            break;
                        }
                    }
                }

                ArrayAdapter<String> vendorsAdapter =
                        new ArrayAdapter<String>(
                                this,
                                android.R.layout.simple_list_item_1,
                                vendors);

                final AlertDialog alertDialog = (AlertDialog) dialog;
                String title = merchantLabel.getText().toString();
                // A trailing colon on the label is dropped before it is formatted into the title,
                // so "Merchant:" becomes "Merchant".
                if (title.endsWith(":")) {
                    title = title.substring(0, title.length() - 1);
                }
                alertDialog.setTitle(getString(R.string.select_item, title));

                ListView listView = alertDialog.getListView();

                listView.setAdapter(vendorsAdapter);

                // Picking a row copies that vendor into the merchant field and closes the dialog;
                // this listener replaces the stub's own item handling.
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {

                                String selectedVendor =
                                        vendors.get(position);
                                log("selected vendor = " + selectedVendor);

                                merchantEditText.setText(selectedVendor);
                                alertDialog.dismiss();
                            }
                        });

                // Scrolls to the matched vendor only when the search above found one.
                if (selectedItemIndex != -1) {
                    listView.setSelection(selectedItemIndex);
                }
        }
    }

    @Override
    public void onBackPressed () {
        informItemIsBeingSaved();

        if (createOrUpdateExpense()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only after the row was inserted or updated and RESULT_OK was set; every failure
     * is logged and leads to false.
     */
    private boolean createOrUpdateExpense() {
        log("createOrUpdateExpense: entered");

        String newCustomField1Value = cf1TextView.getText().toString().trim();
        String newCustomField2Value = cf2TextView.getText().toString().trim();
        String newCustomField3Value = cf3TextView.getText().toString().trim();
        String newCustomField4Value = cf4TextView.getText().toString().trim();
        String newCustomField5Value = cf5TextView.getText().toString().trim();
        String newCustomField6Value = cf6TextView.getText().toString().trim();

        // Custom-field values are pushed into settings and saved before the database is touched,
        // so they persist even if the database step fails; a settings save error is only logged.
        ComboBoxHelper.updateCustomFieldsSettings(
                settings, 0, newCustomField1Value);
        ComboBoxHelper.updateCustomFieldsSettings(
                settings, 1, newCustomField2Value);
        ComboBoxHelper.updateCustomFieldsSettings(
                settings, 2, newCustomField3Value);
        ComboBoxHelper.updateCustomFieldsSettings(
                settings, 3, newCustomField4Value);
        ComboBoxHelper.updateCustomFieldsSettings(
                settings, 4, newCustomField5Value);
        ComboBoxHelper.updateCustomFieldsSettings(
              settings, 5, newCustomField6Value);

        try {
            settings.save();
        } catch (Settings.SettingsNotSavedException e) {
            log("got error saving Settings", e);
        }

        DBHelper dbh = new DBHelper(this);

        try {
            // Opened with true for the write; cleanup in the finally block runs on success and on
            // failure.
            dbh.establishDb(true);
            try {
                if (!this.isNewExpense) { // existing expense
                    log("createOrUpdateExpense: this is NOT a new expense");
                    String newDate =
                            DateStorageHelper.fromListToStorageFormat(
                                    settings.getDateFormatId(),
                                    this.datePicker.getText().toString());

                    String newStringAmount =
                            this.amountEditText.getText().toString().trim();

                    log("createOrUpdateExpense: newStringAmount = "
                                + StringHelper.getForToString(newStringAmount));

                    double newAmount =
                            NumberHelper.parseAmount(newStringAmount);

                    // Negated unless zero, so an input of 0 is stored as 0.0 rather than -0.0;
                    // "12.30" becomes -12.3.
                    newAmount = newAmount != 0 ? -newAmount : newAmount;
                    log("createOrUpdateExpense: newAmount = " +
                            NumberHelper.formatForEditor(newAmount));

                    String newMerchant =
                            merchantEditText.getText().toString().trim();

                    String newDescription =
                            descriptionEditText.getText().toString().trim();

                    // Reading, comparing and writing happen under DBHelper's shared lock, so other
                    // code holding that lock cannot change the row in between.
                    synchronized (DBHelper.getLock()) {
                        Expense expense = dbh.getExpense(this.expenseDbId);

                        double oldAmount = expense.getAmount();

                        log("createOrUpdateExpense: oldAmount = " +
                                        NumberHelper.formatForEditor(
                                                oldAmount));

                        // The row is written only when some field differs. The new strings come
                        // from trimmed text and are never null, so equals on them accepts a null
                        // stored value; the date uses TextUtils.equals, which accepts null on
                        // either side.
                        if (!newMerchant.equals(expense.getMerchant()) ||
                                (oldAmount != newAmount) ||
                                !TextUtils.equals(expense.getDate(), newDate) ||
                                !newCustomField1Value.equals(
                                        expense.getCustomField1Value()) ||
                                !newCustomField2Value.equals(
                                        expense.getCustomField2Value()) ||
                                !newCustomField3Value.equals(
                                        expense.getCustomField3Value()) ||
                                !newCustomField4Value.equals(
                                        expense.getCustomField4Value()) ||
                                !newCustomField5Value.equals(
                                        expense.getCustomField5Value()) ||
                                !newCustomField6Value.equals(
                                        expense.getCustomField6Value()) ||
                                !newDescription.equals(
                                        expense.getDescription())) {
                            expense.setMerchant(newMerchant);
                            expense.setAmount(newAmount);
                            expense.setDate(newDate);
                            expense.setCustomField1Value(newCustomField1Value);
                            expense.setCustomField2Value(newCustomField2Value);
                            expense.setCustomField3Value(newCustomField3Value);
                            expense.setCustomField4Value(newCustomField4Value);
                            expense.setCustomField5Value(newCustomField5Value);
                            expense.setCustomField6Value(newCustomField6Value);
                            expense.setDescription(newDescription);

                            dbh.updateExpense(expense, null);
                        }
                    }

                } else { // new expense
                    log("createOrUpdateExpense: this is a new expense");
                    // A new row gets the income type, the home currency, receipt status 0 and the
                    // current time as milliseconds since day start, alongside the chosen date.
                    Expense expense = new Expense();

                    // 4 is the income expense type
                    expense.setExpenseType(4);
                    expense.setMerchant(merchantEditText.getText().toString()
                            .trim());
                    // Parsed from the EditText; zero stays 0 and any other value is negated, so 50
                    // becomes -50.0.
                    double amount = NumberHelper.parseAmount(amountEditText);
                    expense.setAmount(amount == 0 ? 0 : -amount);
                    expense.setHomeCurrency(this.settings.getHomeCurrency());
                    expense.setDate(DateStorageHelper.fromListToStorageFormat(
                            settings.getDateFormatId(),
                            datePicker.getText().toString()));
                    expense.setCustomField1Value(newCustomField1Value);
                    expense.setCustomField2Value(newCustomField2Value);
                    expense.setCustomField3Value(newCustomField3Value);
                    expense.setCustomField4Value(newCustomField4Value);
                    expense.setCustomField5Value(newCustomField5Value);
                    expense.setCustomField6Value(newCustomField6Value);
                    expense.setDescription(descriptionEditText.getText().toString()
                            .trim());
                    expense.setReceiptReaderStatus(0);
                    expense.setMillisSinceDayStart(
                        DateHelper.getMillisSinceDayStart(
                                System.currentTimeMillis()));

                    synchronized (DBHelper.getLock()) {
                        // The new row id is published to SyncLoopService.EDITOR_ITEM_ID inside the
                        // same lock as the insert.
                        long newExpensedDbId = dbh.insertExpense(expense, null);
                        SyncLoopService.EDITOR_ITEM_ID.set(newExpensedDbId);
                    }
                }
                setResult(RESULT_OK);
                return true;

            } catch (Exception e) {
                // Any failure while reading, comparing or writing is logged with this message and
                // makes the method return false below.
                log("createOrUpdateExpense: failed to get expense from Db",
                        e);
            }

        } catch (DBHelper.EstablishDBException e) {
            log("createOrUpdateExpense: failed to establish Db", e);
        } finally {
            dbh.cleanup();
        }

        return false;
    }
}
