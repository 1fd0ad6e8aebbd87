/*
 * Edits one split portion of an expense and saves it when the user leaves. onCreate loads the
 * expense named by the "_id" extra and fills the amount, merchant, description, tax and six
 * custom-field combo boxes; other extras give the remaining-amount cap and the currency labels.
 * While the activity is resumed, text watchers keep the fields in step: a remote-currency amount
 * is divided by the exchange rate to give the home-currency amount, and each tax amount is
 * recomputed from its percent and the tax-inclusive total. Back (or the save-draft link) checks
 * the amount against the cap, then updateExpense stores the tax and combo-box choices in Settings
 * and writes the expense only if a value changed. Instance state carries the exchange rate, the
 * tax flags and the combo-box texts across recreation.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ComboBoxHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;
import com.syvivo.expense.util.validator.AmountValidator;
import com.syvivo.expense.util.validator.ValidationResult;

/**
 * Fields such as settings, isCleanStart, the cfNTextView and cfNButton widgets and the
 * initialCFNValue strings are used here but declared in the superclass chain, so their lifecycle
 * is shared with BaseExpenseEditorActicvity.
 */
public class SplitExpenseEditorActivity extends BaseExpenseEditorActicvity {

    /**
     * Starting value for the editor strings in onCreate; a formatted number is appended only when
     * the stored value is non-zero, so zero amounts show as an empty field rather than 0.
     */
    private static final String EMPTY = "";
    
    /**
     * Bundle keys written in onSaveInstanceState; onCreate and onRestoreInstanceState read them
     * back with the same constants, so a key changed on only one side silently yields null or a
     * default.
     */
    private static final String STATE_INITIAL_MERCHANT_VALUE = "SpiltExpenseEditorActivity.initialMerchantValue";
    private static final String STATE_MERCHANT_VALUE = "SpiltExpenseEditorActivity.merchantValue";
    
    /**
     * The six custom-field keys hold the trimmed combo-box texts; onRestoreInstanceState passes
     * them to initCustomFieldComboBox so the user's selections survive recreation.
     */
    private static final String STATE_CUSTOM_FIELD_1_VALUE = "SpiltExpenseEditorActivity.cf1Value";
    private static final String STATE_CUSTOM_FIELD_2_VALUE = "SpiltExpenseEditorActivity.cf2Value";
    private static final String STATE_CUSTOM_FIELD_3_VALUE = "SpiltExpenseEditorActivity.cf3Value";
    private static final String STATE_CUSTOM_FIELD_4_VALUE = "SpiltExpenseEditorActivity.cf4Value";
    private static final String STATE_CUSTOM_FIELD_5_VALUE = "SpiltExpenseEditorActivity.cf5Value";
    private static final String STATE_CUSTOM_FIELD_6_VALUE = "SpiltExpenseEditorActivity.cf6Value";
    
    /**
     * Put into the bundle only when non-null, so after a restore the field is null unless a
     * conversion had failed validation.
     */
    private static final String STATE_HC_AMOUNT_VALIDATION_ERR = "SpiltExpenseEditorActivity.invalidHCAmMsg";
    private static final String STATE_EXCHANGE_RATE = "SplitExpenseEditorActivity.exchangeRate";
    
    /**
     * Both tax keys are read in onCreate when isCleanStart is false: the first restores the
     * manual-tax flag, the second decides whether the tax controls stay hidden.
     */
    private static final String STATE_SHOULD_ENABLE_TAX_FEATURE_MANUALLY = "SpiltExpenseEditorActivity.shouldEnableTaxFeatureManually";
    private static final String STATE_IS_COMPUTE_TAX_CBX_ENABLED = "SplitExpenseEditorActivity.isComputeTaxCheckboxEnabled";
    
    /**
     * Id shared by showDialog in AmountInRCWatcher, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_INVALID_HC_AMOUNT_ID = 0;

    private TableRow remoteCurrencyContainer;
    private TextView remoteCurrencyText;
    private EditText amountInRCEditText;
    
    /**
     * Created in onCreate but attached only by setListeners(true) from onResume, so the setText
     * calls in onCreate do not trigger it.
     */
    private TextWatcher amountInRCEditTextWatcher;

    private AutoCompleteTextView merchantEditText;
    private EditText descriptionEditText;
    
    private TextView homeCurrencyText;
    private EditText amountWithTaxEditText;

    /**
     * Text the remote-currency field held before its latest edit, recorded only when that text
     * converted to a valid home amount; afterTextChanged rolls back to it after a failed
     * validation.
     */
    private String lastValidAmountInRCStr;
    /**
     * Message of the most recent failed home-amount validation; the invalid-amount dialog displays
     * it.
     */
    private String amountInHCValidationErrMsg;
    
    /**
     * Stays null when the database lookup in onCreate fails; onResume and updateExpense check for
     * this.
     */
    private Expense expense;
    
    /**
     * Divisor from remote to home currency: home = remote / exchangeRate, so with a rate of 1.25 a
     * remote 10.00 becomes 8.00. When conversion is enabled onCreate never leaves it at 0.0.
     */
    private double exchangeRate;
    /**
     * Cap taken from the "RemainingAmountStatus" extra (0.0 if absent); onBackPressed refuses to
     * save an amount above it.
     */
    private double remainingAmount;
    
    /**
     * When true the tax controls start unchecked and hidden, and tax settings and expense tax
     * fields are written only if the user checks the box.
     */
    private boolean shouldEnableTaxFeatureManually = false;
    
    /**
     * Set only when the loaded expense has currency conversion enabled; gates the remote-currency
     * row, AmountInRCWatcher and the remote amount saved by updateExpense.
     */
    private boolean isCurrencyConversionEnabled;
    protected String initialMerchantValue;

    private TextView cf1Label;
    private TextView cf2Label;
    private TextView cf3Label;
    private TextView cf4Label;
    private TextView cf5Label;
    private TextView cf6Label;
    
    /**
     * Container shown or hidden with computeTaxCheckbox; the percent fields drive the two amount
     * fields through the tax watchers.
     */
    private TableLayout taxControls;
    private CheckBox computeTaxCheckbox;
    private EditText tax1Percent;
    private EditText tax2Percent;
    private TextWatcher tax1PercentWatcher;
    private TextWatcher tax2PercentWatcher;
    private EditText tax1Amount;
    private EditText tax2Amount;
    /**
     * The three watchers below form a chain: a change to the total re-sets both percent fields,
     * whose watchers then recompute the tax amounts.
     */
    private AmountWithTaxWatcher amountWithTaxWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_expense_editor_activity);
        
        // Opened with false in onCreate and true in updateExpense; cleanup in the finally block
        // runs even when opening fails.
        DBHelper dbHelper = new DBHelper(this);
        try {
            dbHelper.establishDb(false);
            Intent i = getIntent();
            String _amount = EMPTY;
            String _amountInRC = EMPTY;
            String _description = EMPTY;
            String _merchant = EMPTY;
            
            // -1 when the extra is missing; the lookup then reaches one of the catch blocks below
            // and expense stays null.
            long expenseDbId = i.getLongExtra("_id", -1);
            
            remainingAmount = i.getDoubleExtra("RemainingAmountStatus", 0.0);
            
            // Lookup failures are only logged, so the form still opens with empty values and a
            // null expense.
            try {
                expense = dbHelper.getExpense(expenseDbId);
                
                if (expense.isCurrencyConversionEnabled()) {
                    isCurrencyConversionEnabled = true;
                    
                    // On a clean start an expense with a parent takes the parent's exchange rate,
                    // otherwise its own; after recreation the saved rate is used so the session
                    // value is kept.
                    if (isCleanStart) {

                        if (expense.getParentId() != 0) {
                            long parentExpenseDbId = expense.getParentId();
                            Expense parentExpense = dbHelper.getExpense(parentExpenseDbId);
                            exchangeRate = parentExpense.getExchangeRate();
                        } else {
                            exchangeRate = expense.getExchangeRate();
                        }
                    } else {
                        exchangeRate = savedInstanceState.getDouble(STATE_EXCHANGE_RATE);
                    }

                    // A zero rate is replaced by 1.0 so the divisions in AmountInRCWatcher never
                    // divide by zero and a remote amount passes through unchanged.
                    if (exchangeRate == 0.0) {
                        exchangeRate = 1.0;
                    }
                }
                if (expense.getAmount() != 0.0) {
                    _amount += NumberHelper.formatForEditor(expense.getAmount());
                }

                if (expense.getRemoteCurrencyAmount() != 0.0) {
                    _amountInRC += NumberHelper.formatForEditor(expense.getRemoteCurrencyAmount());
                }
                
                if (expense.getMerchant() != null) {
                    _merchant = expense.getMerchant();
                }
                
                if (expense.getDescription() != null) {
                    _description = expense.getDescription();
                }
            } catch (DBHelper.RecordNotFoundException e) {
                log("onCreate: failed to get expense from Db", e);
            } catch (DBHelper.GetExpenseSQLException e) {
                log("onCreate: failed to get expense from Db", e);
            }

            // Views are looked up after the expense is read but before any text is set, because
            // the tax and amount fields are filled below.
            amountWithTaxEditText = (EditText)findViewById(R.id.amount);
            homeCurrencyText = (TextView)findViewById(R.id.home_currency_label);
        
            taxControls = (TableLayout)findViewById(R.id.tax_control_container);
            computeTaxCheckbox = (CheckBox) findViewById(R.id.compute_tax_checkbox);
            tax1Percent = (EditText)findViewById(R.id.tax_1_percent);
            tax2Percent = (EditText)findViewById(R.id.tax_2_percent);
            tax1Amount = (EditText)findViewById(R.id.tax_1_amount);
            tax2Amount = (EditText)findViewById(R.id.tax_2_amount);

            boolean computeTaxSetting = settings.isComputeTax();
            
            // On a clean start the manual-tax flag comes from the expense (false when it is null);
            // after recreation it comes from the bundle.
            if (isCleanStart) {
                shouldEnableTaxFeatureManually = expense != null && expense.isShouldEnableTaxFeatureManually();
            } else {
                shouldEnableTaxFeatureManually = savedInstanceState.getBoolean(STATE_SHOULD_ENABLE_TAX_FEATURE_MANUALLY);
            }
            
            log("computeTaxSetting = " + computeTaxSetting);
            log("shouldEnableTaxFeatureManually = " + shouldEnableTaxFeatureManually);
            
            // These setChecked calls run before the checkbox listener is attached, so they only
            // set the state without refilling or clearing the tax amounts.
            if (isCleanStart) {
                if (shouldEnableTaxFeatureManually) {
                    computeTaxCheckbox.setChecked(false);
                    taxControls.setVisibility(View.GONE);
                } else {
                    computeTaxCheckbox.setChecked(computeTaxSetting);
                    taxControls.setVisibility(computeTaxSetting ? View.VISIBLE : View.GONE);
                }


                // A null expense counts as zero tax; zero values are shown as empty fields rather
                // than 0.
                double _tax1Percent = (expense == null) ? 0.0 : expense.getTax1Percent();
                double _tax2Percent = (expense == null) ? 0.0 : expense.getTax2Percent();
                double _tax1Amount = (expense == null) ? 0.0 : expense.getTax1Amount();
                double _tax2Amount = (expense == null) ? 0.0 : expense.getTax2Amount();

                tax1Percent.setText((_tax1Percent == 0.0) ? null : NumberHelper.format(_tax1Percent));
                tax2Percent.setText((_tax2Percent == 0.0) ? null : NumberHelper.format(_tax2Percent));
                tax1Amount.setText((_tax1Amount == 0.0) ? null : NumberHelper.format(_tax1Amount));
                tax2Amount.setText((_tax2Amount == 0.0) ? null : NumberHelper.format(_tax2Amount));
            } else {
                // After recreation only the visibility is set here, from the checked state saved
                // in onSaveInstanceState; the tax texts are not touched.
                boolean isComputeTaxCBXEnabled = savedInstanceState.getBoolean(STATE_IS_COMPUTE_TAX_CBX_ENABLED);
                
                if (!isComputeTaxCBXEnabled) {
                    taxControls.setVisibility(View.GONE);
                }
            }
            
            computeTaxCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    log("computeTaxCheckbox.onCheckedChanged: isChecked = " + isChecked);
                    
                    taxControls.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    
                    if (isChecked) {
                        // re-setting the text fires the watchers so the tax amounts get recomputed
                        amountWithTaxEditText.setText(amountWithTaxEditText.getText());
                    } else {
                        // Unchecking clears only the computed amounts; the percents are kept so
                        // checking again recomputes from them.
                        tax1Amount.setText(null);
                        tax2Amount.setText(null);
                    }
                }
            });
            
            // Watchers are created here but attached in onResume, so filling the fields below does
            // not fire them.
            amountWithTaxWatcher = new AmountWithTaxWatcher();
            tax1PercentWatcher = new Tax1PercentWatcher();
            tax2PercentWatcher = new Tax2PercentWatcher();
            
            remoteCurrencyContainer = (TableRow)findViewById(R.id.remote_currency_container);
            remoteCurrencyText = (TextView)findViewById(R.id.remote_currency_label);
            amountInRCEditText = (EditText)findViewById(R.id.remote_currency_amount);
            

            // With conversion the home amount cannot take focus, because AmountInRCWatcher derives
            // it from the remote-currency field.
            if (isCurrencyConversionEnabled) {
                remoteCurrencyContainer.setVisibility(View.VISIBLE);
                amountWithTaxEditText.setFocusable(false);
            } else {
                remoteCurrencyContainer.setVisibility(View.GONE);
            }
            amountInRCEditTextWatcher = new AmountInRCWatcher();

            merchantEditText = (AutoCompleteTextView)findViewById(R.id.merchant);
            descriptionEditText = (EditText)findViewById(R.id.description);
            
            // These texts are set before any watcher is attached, so the stored amounts appear as
            // saved without recomputation.
            amountWithTaxEditText.setText(_amount);
            amountInRCEditText.setText(_amountInRC);
            // Currency labels come from the starting intent, not from the expense.
            homeCurrencyText.setText(i.getCharSequenceExtra("HomeCurrencyStatus"));
            remoteCurrencyText.setText(i.getCharSequenceExtra("RemoteCurrencyStatus"));
            
            merchantEditText.setText(_merchant);
            descriptionEditText.setText(_description);
            
            // Keeps merchant and description single-line.
            InputFilterHelper.addNewLineFilter(merchantEditText);
            InputFilterHelper.addNewLineFilter(descriptionEditText);
            
            CustomFields cf = settings.getCustomFields();
            
            // Each combo-box layout reuses the same child ids (label, text, btn, icon), so lookups
            // are scoped to that layout's view.
            LinearLayout combobox = findViewById(R.id.cf1_combo_box);
            cf1Label = combobox.findViewById(R.id.label);
            cf1TextView = combobox.findViewById(R.id.text);
            cf1Button = combobox.findViewById(R.id.btn);
            ImageView cf1Icon = combobox.findViewById(R.id.icon);
            
            LinearLayout combobox1 = findViewById(R.id.cf2_combo_box);
            cf2Label = combobox1.findViewById(R.id.label);
            cf2TextView = combobox1.findViewById(R.id.text);
            cf2Button = combobox1.findViewById(R.id.btn);
            ImageView cf2Icon = combobox1.findViewById(R.id.icon);
            
            LinearLayout combobox2 = findViewById(R.id.cf3_combo_box);
            cf3Label = combobox2.findViewById(R.id.label);
            cf3TextView = combobox2.findViewById(R.id.text);
            cf3Button = combobox2.findViewById(R.id.btn);
            ImageView cf3Icon = combobox2.findViewById(R.id.icon);
            
            LinearLayout combobox3 = findViewById(R.id.cf4_combo_box);
            cf4Label = combobox3.findViewById(R.id.label);
            cf4TextView = combobox3.findViewById(R.id.text);
            cf4Button = combobox3.findViewById(R.id.btn);
            ImageView cf4Icon = combobox3.findViewById(R.id.icon);
            
            LinearLayout combobox4 = findViewById(R.id.cf5_combo_box);
            cf5Label = combobox4.findViewById(R.id.label);
            cf5TextView = combobox4.findViewById(R.id.text);
            cf5Button = combobox4.findViewById(R.id.btn);
            ImageView cf5Icon = combobox4.findViewById(R.id.icon);
            
            LinearLayout combobox5 = findViewById(R.id.cf6_combo_box);
            cf6Label = combobox5.findViewById(R.id.label);
            cf6TextView = combobox5.findViewById(R.id.text);
            cf6Button = combobox5.findViewById(R.id.btn);
            ImageView cf6Icon = combobox5.findViewById(R.id.icon);

            cf1Icon.setImageResource(R.drawable.folder1);
            cf2Icon.setImageResource(R.drawable.folder2);
            cf3Icon.setImageResource(R.drawable.folder3);
            cf4Icon.setImageResource(R.drawable.folder4);
            cf5Icon.setImageResource(R.drawable.folder5);
            cf6Icon.setImageResource(R.drawable.folder6);
            
            // On a clean start the initial values come from the expense and the combo boxes are
            // set up here; after recreation only the initial values are read, and
            // onRestoreInstanceState sets up the combo boxes with the saved texts. Each combo box
            // call receives its own distinct number.
            if (isCleanStart) {
                if (expense != null) {
                    initialMerchantValue = expense.getMerchant();
                    initialCF1Value = expense.getCustomField1Value();
                    initialCF2Value = expense.getCustomField2Value();
                    initialCF3Value = expense.getCustomField3Value();
                    initialCF4Value = expense.getCustomField4Value();
                    initialCF5Value = expense.getCustomField5Value();
                    initialCF6Value = expense.getCustomField6Value();
                }
                
                ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, initialCF1Value, cf.getField(0), 10012341);
                ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, initialCF2Value, cf.getField(1), 10012342);
                ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, initialCF3Value, cf.getField(2), 10012343);
                ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, initialCF4Value, cf.getField(3), 10012344);
                ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, initialCF5Value, cf.getField(4), 10012345);
                ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, initialCF6Value, cf.getField(5), 10012346);
                
            } else {
                initialMerchantValue = savedInstanceState.getString(STATE_INITIAL_MERCHANT_VALUE);
                initialCF1Value = savedInstanceState.getString("stateInitialCf1Value");
                initialCF2Value = savedInstanceState.getString("stateInitialCf2Value");
                initialCF3Value = savedInstanceState.getString("stateInitialCf3Value");
                initialCF4Value = savedInstanceState.getString("stateInitialCf4Value");
                initialCF5Value = savedInstanceState.getString("stateInitialCf5Value");
                initialCF6Value = savedInstanceState.getString("stateInitialCf6Value");
            }
        } catch (DBHelper.EstablishDBException e) {
            log("onCreate: failed to establish Db", e);
            // finish() does not end onCreate, so after a failed open the save-draft link below is
            // still set up.
            finish();
        } finally {
            dbHelper.cleanup();
        }
        
        // Any URL load the link starts is intercepted and handled as a back press, so it runs the
        // same cap check and save path; returning true stops the WebView from loading the URL.
        WebView saveDraftLink = (WebView) findViewById(R.id.save_draft_link);
        
        saveDraftLink.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("saveDraftLink clicked");
                onBackPressed();
                return true;
            }
        });
        
        initSaveDraftLink(saveDraftLink);
    } // end of onCreate(Bundle)

    /**
     * Returns true on every path, and onBackPressed closes the activity only on true. Settings are
     * written before the change check, so vendor, custom-field and tax choices are stored even
     * when the expense itself is unchanged.
     */
    private boolean updateExpense() {
        log("updateExpense: entered");
        // Nothing to save; returning true lets the activity close.
        if (expense == null) {
            log("updateExpense: expense is null, returning..");
            return true;
        }
        String oldMerchant = expense.getMerchant();
        String newMerchant = merchantEditText.getText().toString().trim();

        String oldDescription = expense.getDescription();
        String newDescription = descriptionEditText.getText().toString().trim();
        
        log("isCurrencyConversionEnabled = " + isCurrencyConversionEnabled);
        
        double oldAmountInRC = expense.getRemoteCurrencyAmount();
        log("updateExpense: oldAmount in Remote Currency = " + NumberHelper.formatForEditor(oldAmountInRC));
        
        // Stays 0.0 without conversion, so a write then stores a remote amount of zero.
        double newAmountInRC = 0.0;
        
        if (isCurrencyConversionEnabled) {
            String newStringAmountInRC = amountInRCEditText.getText().toString().trim();
            log("updateExpense: newStringAmount in Remote Currency = " + 
                    StringHelper.getForToString(newStringAmountInRC));
            newAmountInRC = NumberHelper.parseAmount(newStringAmountInRC);
        }
        
        log("updateExpense: newAmount in Remote Currency = " + NumberHelper.formatForEditor(newAmountInRC));
        
        double oldAmount = expense.getAmount();
        log("updateExpense: oldAmount = " + NumberHelper.formatForEditor(oldAmount));
        String newStringAmount = amountWithTaxEditText.getText().toString().trim();
        log("updateExpense: newStringAmount = " + StringHelper.getForToString(newStringAmount));
        double newAmount = NumberHelper.parseAmount(newStringAmount);
        log("updateExpense: newAmount = " + NumberHelper.formatForEditor(newAmount));
        
        double oldExchRate = expense.getExchangeRate();
        // The field may differ from the stored rate, for example when onCreate took the parent's
        // rate or replaced 0.0 with 1.0; that difference alone forces a write.
        double newExchRate = exchangeRate;
        
        log("updateExpense: oldExchRate = " + NumberHelper.format(oldExchRate));
        log("updateExpense: newExchRate = " + NumberHelper.format(newExchRate));

        String newCustomField1Value = cf1TextView.getText().toString().trim();
        String newCustomField2Value = cf2TextView.getText().toString().trim();
        String newCustomField3Value = cf3TextView.getText().toString().trim();
        String newCustomField4Value = cf4TextView.getText().toString().trim();
        String newCustomField5Value = cf5TextView.getText().toString().trim();
        String newCustomField6Value = cf6TextView.getText().toString().trim();

        // Indexes 0 to 5 match the cf.getField indexes used when the combo boxes were set up.
        ComboBoxHelper.updateVendorSettings(settings, newMerchant);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 0, newCustomField1Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 1, newCustomField2Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 2, newCustomField3Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 3, newCustomField4Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 4, newCustomField5Value);
        ComboBoxHelper.updateCustomFieldsSettings(settings, 5, newCustomField6Value);
        
        // In manual mode settings change only when the box is checked, and then compute-tax is
        // turned on; otherwise settings mirror the checkbox and both percents.
        if (shouldEnableTaxFeatureManually) {
            if (computeTaxCheckbox.isChecked()) {
                settings
                   .setComputeTax(true)
                   .setTax1Percent(getTax1Percent())
                   .setTax2Percent(getTax2Percent());
            }
        } else {
            settings
               .setComputeTax(computeTaxCheckbox.isChecked())
               .setTax1Percent(getTax1Percent())
               .setTax2Percent(getTax2Percent());
        }
        
        try {
            // A save failure is only logged; the change check and database write still go ahead.
            settings.save();
        } catch (Settings.SettingsNotSavedException e) {
            log("got error saving Settings", e);
        }
        
        // Amounts and rates are compared with ==, so the parsed doubles must match exactly. A null
        // stored merchant, description or custom field never equals the trimmed text, so it always
        // forces a write. In manual mode with the box checked neither tax alternative holds, so
        // the record is always written; with the box unchecked the tax fields are ignored.
        if (oldAmount == newAmount &&
                newMerchant.equals(oldMerchant) &&
                newDescription.equals(oldDescription) &&
                newCustomField1Value.equals(expense.getCustomField1Value()) &&
                newCustomField2Value.equals(expense.getCustomField2Value()) &&
                newCustomField3Value.equals(expense.getCustomField3Value()) &&
                newCustomField4Value.equals(expense.getCustomField4Value()) &&
                newCustomField5Value.equals(expense.getCustomField5Value()) &&
                newCustomField6Value.equals(expense.getCustomField6Value()) &&
                oldAmountInRC == newAmountInRC &&
                oldExchRate == newExchRate &&
                ((shouldEnableTaxFeatureManually && !computeTaxCheckbox.isChecked()) ||
                 (!shouldEnableTaxFeatureManually && getTax1Percent() == expense.getTax1Percent() &&
                  getTax2Percent() == expense.getTax2Percent() &&
                  getTax1Amount() == expense.getTax1Amount() && 
                  getTax2Amount() == expense.getTax2Amount()))) {
            
            log("updateExpense: no need to update the record since values did not change, just returning..");
            return true;
        } else {
            log("updateExpense: values did change, going to create (or update) the expense..");

            DBHelper dbHelper = new DBHelper(this);
            try {
                dbHelper.establishDb(true);
                // Every write stores expense type 0 together with the edited values.
                expense.setExpenseType(0);
                expense.setAmount(newAmount);
                expense.setRemoteCurrencyAmount(newAmountInRC);
                expense.setExchangeRate(newExchRate);
                expense.setMerchant(newMerchant);
                expense.setDescription(newDescription);
                expense.setCustomField1Value(newCustomField1Value);
                expense.setCustomField2Value(newCustomField2Value);
                expense.setCustomField3Value(newCustomField3Value);
                expense.setCustomField4Value(newCustomField4Value);
                expense.setCustomField5Value(newCustomField5Value);
                expense.setCustomField6Value(newCustomField6Value);
                
                // Decides from the manual flag and the checkbox whether tax fields are copied onto
                // the expense.
                setTaxDataToExpenseIfNeeded();
                
                logInfo("updateExpense: expense.getImagePath = " + 
                        StringHelper.getForToString(expense.getImagePath()));
                
                // Receipt reader status 5 is set only for expenses without an image path.
                if (expense.getImagePath() == null) {
                    expense.setReceiptReaderStatus(5);
                }
                
                // The update runs under the lock DBHelper shares, so it cannot interleave with
                // other code holding that lock.
                synchronized (DBHelper.getLock()) {
                    dbHelper.updateExpense(expense, null);
                }
            } catch (DBHelper.EstablishDBException e) {
                // An open failure is only logged; the method still returns true, so the activity
                // closes without writing.
                log("createOrUpdateExpense: failed to establish Db", e);
            } finally {
                dbHelper.cleanup();
            }
            return true;
        }

    } // end of updateExpense()
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Custom-field texts are saved trimmed; onRestoreInstanceState feeds them back into the
        // combo boxes.
        super.onSaveInstanceState(outState);
        
        outState.putString(STATE_INITIAL_MERCHANT_VALUE, initialMerchantValue);
        outState.putString(STATE_MERCHANT_VALUE, merchantEditText.getText().toString().trim());
        
        outState.putString(STATE_CUSTOM_FIELD_1_VALUE, cf1TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_2_VALUE, cf2TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_3_VALUE, cf3TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_4_VALUE, cf4TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_5_VALUE, cf5TextView.getText().toString().trim());
        outState.putString(STATE_CUSTOM_FIELD_6_VALUE, cf6TextView.getText().toString().trim());
        
        if (amountInHCValidationErrMsg != null) {
            outState.putString(STATE_HC_AMOUNT_VALIDATION_ERR, amountInHCValidationErrMsg);
        }
        
        outState.putDouble(STATE_EXCHANGE_RATE, exchangeRate);
        
        outState.putBoolean(STATE_SHOULD_ENABLE_TAX_FEATURE_MANUALLY, shouldEnableTaxFeatureManually);
        // The checked state is stored under the compute-tax key, which onCreate uses after
        // recreation to decide whether the tax controls stay hidden.
        outState.putBoolean(STATE_IS_COMPUTE_TAX_CBX_ENABLED, computeTaxCheckbox.isChecked());
    } // end of onSaveInstanceState(Bundle)
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so these calls fill the combo boxes with the saved texts instead of
        // the initial values onCreate read for this case.
        super.onRestoreInstanceState(savedInstanceState);


        CustomFields cf = settings.getCustomFields();
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, 
                savedInstanceState.getString(STATE_CUSTOM_FIELD_1_VALUE), 
                cf.getField(0), 
                10012341);
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_2_VALUE),
                cf.getField(1),
                10012342);
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_3_VALUE),
                cf.getField(2),
                10012343);
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_4_VALUE),
                cf.getField(3),
                10012344);
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_5_VALUE),
                cf.getField(4),
                10012345);
        
        ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button,
                savedInstanceState.getString(STATE_CUSTOM_FIELD_6_VALUE),
                cf.getField(5),
                10012346);
        
        
        // Restored so a re-shown invalid-amount dialog keeps its message.
        amountInHCValidationErrMsg = savedInstanceState.getString(STATE_HC_AMOUNT_VALIDATION_ERR);
    } // end of onRestoreInstanceState(Bundle)

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the invalid-amount dialog from the current message; other ids go to the
        // superclass.
        return id == DIALOG_INVALID_HC_AMOUNT_ID
                ? AlertDialogHelper.getDialog(AlertDialogHelper.ALERT_ICON, this, id,
                        R.string.invalid_hc_amount_dialog_msg, amountInHCValidationErrMsg)
                : super.onCreateDialog(id);
    } // end of onCreateDialog(int)

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INVALID_HC_AMOUNT_ID) {
            // the dialog is reused, so it takes the message of the latest failed validation
            ((AlertDialog) dialog).setMessage(amountInHCValidationErrMsg);
        }
    } // end of onPrepareDialog(int, Dialog)

    @Override
    public void onBackPressed() {
        String newStringAmount = amountWithTaxEditText.getText().toString().trim();
        // Example: with 50.00 remaining and 60 entered, a toast shows the cap with the
        // home-currency label, both amount fields are reset to "0.00" and the activity stays open.
        // If the tax box is checked, the reset total fires the tax watchers, which compute 0 and
        // clear both tax amounts.
        double newAmount = NumberHelper.parseAmount(newStringAmount);
        
        
        if (newAmount > remainingAmount) {
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.split_amount_exceeds_remaining_amount_label, remainingAmount, homeCurrencyText.getText());
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();

            amountWithTaxEditText.setText("0.00");
            amountInRCEditText.setText("0.00");
        } else {
            // informItemIsBeingSaved runs before the write; on success the result intent returns
            // the expense id to the caller with RESULT_OK.
            informItemIsBeingSaved();
            
            if (updateExpense()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("_id", expense.getId());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    } // end of onBackPressed()
    
    @Override
    protected void onResume() {
        super.onResume();
        // Watchers are attached only when an expense was loaded; onPause removes them, so repeated
        // resumes do not stack duplicate watchers.
        if (expense != null) {
            log("onResume: going to set listeners");
            setListeners(true);
            log("onResume: passed");
        }
        
        
    } // end of onResume()
    
    @Override
    protected void onPause() {
        super.onPause();
        setListeners(false);
    } // end of onPause()
    
    /**
     * Adds or removes all four watchers as a group, so edits made while the activity is paused or
     * before it first resumes do not trigger recomputation.
     */
    private void setListeners(boolean enabled) {
        log("setListeners: entered, enabled = " + enabled);

        if (enabled) {
            amountInRCEditText.addTextChangedListener(amountInRCEditTextWatcher);
            amountWithTaxEditText.addTextChangedListener(amountWithTaxWatcher);
            tax1Percent.addTextChangedListener(tax1PercentWatcher);
            tax2Percent.addTextChangedListener(tax2PercentWatcher);
            
        } else {
            amountInRCEditText.removeTextChangedListener(amountInRCEditTextWatcher);
            amountWithTaxEditText.removeTextChangedListener(amountWithTaxWatcher);
            tax1Percent.removeTextChangedListener(tax1PercentWatcher);
            tax2Percent.removeTextChangedListener(tax2PercentWatcher);
        }
        log("setListeners: passed");
    } // end of setListeners(boolean)
    
    /**
     * Keeps the home amount in step with the remote-currency amount. beforeTextChanged records the
     * old text if it converts to a valid amount; afterTextChanged converts the new text and either
     * writes the home amount or shows the dialog and rolls back.
     */
    private class AmountInRCWatcher implements TextWatcher {
        
        private static final String TAG = "Acme Ledger: AmountInRCWatcher";
        
        @Override
        public void afterTextChanged(Editable s) {
            if (isCurrencyConversionEnabled) {
                Log.d(TAG, "afterTextChanged: processing the event..");
                
                String newStringAmountInRC = s.toString().trim();
                Log.d(TAG, "afterTextChanged: newStringAmountInRC = " + StringHelper.getForToString(newStringAmountInRC));
                
                double newAmountInRC = NumberHelper.parseAmount(newStringAmountInRC);
                Log.d(TAG, "afterTextChanged: newAmountInRC = " + NumberHelper.formatForEditor(newAmountInRC));
                
                // Example: with a rate of 2.0 a remote "30" gives 15.0, which
                // NumberHelper.roundUpToCents turns into the home amount that is then validated.
                double newAmount = NumberHelper.roundUpToCents(newAmountInRC / exchangeRate);
                
                ValidationResult validationResult = AmountValidator.validate(
                        SplitExpenseEditorActivity.this, newAmount);
                
                Log.d(TAG, "afterTextChanged: newAmount is valid = " + validationResult.isValid());
                
                if (!validationResult.isValid()) {
                    amountInHCValidationErrMsg = validationResult.getErrMessage();
                    
                    showDialog(DIALOG_INVALID_HC_AMOUNT_ID);

                    // roll back to the last value that converted to a valid home currency amount
                    if (AmountValidator.isValid(NumberHelper.roundUpToCents(
                            NumberHelper.parseAmount(lastValidAmountInRCStr) / exchangeRate))) {
                        
                        // Re-setting the text fires this watcher again; the rolled-back value
                        // converts to a valid amount, so that pass updates the home field. The
                        // rollback happens only if the recorded text is still valid after
                        // conversion.
                        amountInRCEditText.setText(lastValidAmountInRCStr);
                    }

                } else {
                    // A zero result empties the home field instead of showing 0; setting it fires
                    // AmountWithTaxWatcher, which updates the tax amounts.
                    amountWithTaxEditText.setText((newAmount == 0) ? 
                        getString(R.string.empty) : 
                        NumberHelper.formatForEditor(newAmount));
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (isCurrencyConversionEnabled) {
                // s still holds the text before the edit, which is why it is the value remembered
                // for rollback.
                String candidate = s.toString();
                
                if (AmountValidator.isValid(NumberHelper.roundUpToCents(
                        NumberHelper.parseAmount(candidate) / exchangeRate))) {
                    
                    lastValidAmountInRCStr = candidate;
                }
                
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
    }
    
    /**
     * Re-sets each percent field to its own text so its watcher runs and recomputes that tax
     * amount from the new total; this is how changes to the total, including those from
     * AmountInRCWatcher, reach the tax amounts.
     */
    private class AmountWithTaxWatcher implements TextWatcher {

        private static final String TAG = "Acme Ledger: AmountWithTaxWatcher";
        
        @Override
        public void afterTextChanged(Editable s) {
            if (computeTaxCheckbox.isChecked()) {

                Log.d(TAG, "afterTextChanged: s = \"" + s + "\"");

                tax1Percent.setText(tax1Percent.getText());
                tax2Percent.setText(tax2Percent.getText());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
    } // end of AmountWithTaxWatcher
    
    /**
     * Recomputes the first tax amount whenever its percent changes or AmountWithTaxWatcher re-sets
     * it, but only while the compute-tax box is checked.
     */
    private class Tax1PercentWatcher implements TextWatcher {
        
        private static final String TAG = "Acme Ledger: Tax1Watcher";
        
        @Override
        public void afterTextChanged(Editable s) {
            if (computeTaxCheckbox.isChecked()) {
                Log.d(TAG, "afterTextChanged: s = \"" + s + "\"");

                double tax = NumberHelper.getDouble(s.toString());

                Log.d(TAG, "afterTextChanged: parsed tax1Percent = " + NumberHelper.format(tax));

                String amountWithTaxStr = amountWithTaxEditText.getText().toString().trim();
                Log.d(TAG, "afterTextChanged: amountWithTaxStr = " + StringHelper.getForToString(amountWithTaxStr));

                double amountWithTax = NumberHelper.parseAmount(amountWithTaxStr);

                // tax part contained in an amount that already includes the tax
                double result = tax / (100.0 + tax) * amountWithTax;

                // Example: 20 percent of a total of 120 gives 20 / 120 * 120 = 20. A result of 0,
                // such as from an empty total, clears the field instead of showing 0.
                tax1Amount.setText((result == 0.0) ? null : NumberHelper.formatForEditor(result));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    } // end of Tax1PercentWatcher
    
    
    /**
     * Same tax-inclusive formula as Tax1PercentWatcher, applied to the second percent and writing
     * tax2Amount; for example 5 percent of 105 gives 5.
     */
    private class Tax2PercentWatcher implements TextWatcher {

        private static final String TAG = "Acme Ledger: Tax2Watcher";
        
        @Override
        public void afterTextChanged(Editable s) {
            if (computeTaxCheckbox.isChecked()) {
                Log.d(TAG, "afterTextChanged: s = \"" + s + "\"");

                double tax = NumberHelper.getDouble(s.toString());

                Log.d(TAG, "afterTextChanged: parsed tax2Percent = " + NumberHelper.format(tax));

                String amountWithTaxStr = amountWithTaxEditText.getText().toString().trim();
                Log.d(TAG, "afterTextChanged: amountWithTaxStr = " + StringHelper.getForToString(amountWithTaxStr));

                double amountWithTax = NumberHelper.parseAmount(amountWithTaxStr);

                double result = tax / (100.0 + tax) * amountWithTax;

                tax2Amount.setText((result == 0.0) ? null : NumberHelper.formatForEditor(result));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    } // end of Tax2PercentWatcher
    
    /**
     * These getters read the current field texts, so Settings, the change check and the expense
     * all see the same values.
     */
    private double getTax1Percent() {
        return NumberHelper.getDouble(tax1Percent);
    }
    
    private double getTax2Percent() {
        return NumberHelper.getDouble(tax2Percent);
    }
    
    private double getTax1Amount() {
        return NumberHelper.getDouble(tax1Amount);
    }
    
    private double getTax2Amount() {
        return NumberHelper.getDouble(tax2Amount);
    }
    
    
    /**
     * In manual mode with the box checked the expense drops its manual flag and takes all four tax
     * values, so the next clean start follows the global setting; with the box unchecked its tax
     * fields are left as stored. Outside manual mode the values are always copied.
     */
    private void setTaxDataToExpenseIfNeeded() {
        if (shouldEnableTaxFeatureManually) {
            if (computeTaxCheckbox.isChecked()) {
                expense.setShouldEnableTaxFeatureManually(false);

                expense.setTax1Percent(getTax1Percent());
                expense.setTax2Percent(getTax2Percent());
                expense.setTax1Amount(getTax1Amount());
                expense.setTax2Amount(getTax2Amount());
            }
            
        } else {
            expense.setTax1Percent(getTax1Percent());
            expense.setTax2Percent(getTax2Percent());
            expense.setTax1Amount(getTax1Amount());
            expense.setTax2Amount(getTax2Amount());
        }
    }
} // end of SplitExpenseEditorActivity class
