/*
 * Lets the user choose a home currency, switch conversion to a remote currency on or off with an
 * exchange rate, and add or remove entries in the currency list. Each spinner choice that is
 * accepted is written straight into the shared settings object. Two spinner listeners compare each
 * selection with the last accepted position, so that programmatic restores and repeated positions
 * are ignored. When expenses exist, the home listener sends a change through a conversion-rate
 * dialog, whose worker thread converts stored amounts and posts the outcome back through a
 * main-thread handler. An AsyncTask fetches and parses a quotations feed whenever no valid cached
 * list exists, then fills the rate field and merges the list into settings. Back press leaves the
 * screen only after validation passes and settings are saved.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.currencyrates.QuotationsList;
import com.syvivo.expense.currencyrates.QuotationsListParser;
import com.syvivo.expense.currencyrates.QuotationsListParserException;
import com.syvivo.expense.currencyrates.UnsupportedCurrencyException;
import com.syvivo.expense.model.ChangeHomeCurrencyParams;
import com.syvivo.expense.model.Currencies;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.ProgressDialogHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.ToastHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;
import com.syvivo.expense.util.ui.SpinnerUtils;
import com.syvivo.expense.util.validator.CurrencyValidator;
import com.syvivo.expense.util.validator.ExchangeRateValidator;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handles the add and remove buttons itself through onClick; the checkbox, auto-populate buttons,
 * spinners and dialog buttons use anonymous or inner-class listeners instead.
 */
public class CurrencySettingsActivity extends BaseSettingsToolbarActivity implements View.OnClickListener {
    /**
     * Every dialog id must be distinct, because onCreateDialog builds a managed dialog once per id
     * and that dialog is reused on later showDialog calls.
     */
    private static final int DIALOG_ADD_CURRENCY_ID = 2;

    // constants for onCreateDialog
    private static final int DIALOG_CHANGE_HOME_CURRENCY_FAILURE_ID = 8;
    private static final int DIALOG_CHANGE_HOME_CURRENCY_ID = 6;
    private static final int DIALOG_CHANGE_HOME_CURRENCY_SUCCESS_ID = 9;
    private static final int DIALOG_DISABLE_CURRENCY_CONVERSION_ID = 5;
    private static final int DIALOG_HOME_REMOTE_CURRENCY_SAME_WARNING_ID = 3;
    private static final int DIALOG_INVALID_CONVERSION_RATE_ID = 7;
    private static final int DIALOG_INVALID_EXCHANGE_RATE_ID = 4;
    private static final int DIALOG_REMOVE_CURRENCY_CONFIRMATION_ID = 1;
    private static final int DIALOG_UNABLE_REMOVE_CURRENCY_IN_USE_ID = 0;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String STATE_CHANGE_HOME_CURRENCY_ERR = "CurrencySettingsActivity.changeHCErrMsg";
    private static final String STATE_SPINNER_HOME_CURRENCY = "CurrencySettingsActivity.homeCurSp";
    private static final String STATE_SPINNER_REMOTE_CURRENCY = "CurrencySettingsActivity.remoteCurSp";
    private static final String STATE_SPINNER_REMOVE_CURRENCY = "CurrencySettingsActivity.removeCurSp";
    private Button addCurrencyBtn;
    /**
     * Pending home-currency change. It is set by the home spinner listener when expenses exist and
     * cleared on every exit from the change dialog: cancel, invalid rate, conversion failure or
     * success. While it is set, onPrepareDialog and the dialog's auto-populate helper read its
     * currency.
     */
    private ChangeHomeCurrencyParams changeHCParams;
    /**
     * Written by the conversion thread before it posts the failure dialog. onPrepareDialog copies
     * it into that dialog each time the dialog is shown, and it is kept across recreation through
     * the instance state.
     */
    private String changeHomeCurrencyErrMsg;

    private Currencies currencies;

    private CheckBox enableConversion;

    private EditText exchangeRate;

    private TextView exchangeRateLabel;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread, so runnables posted from the conversion thread can touch views and dialogs.
     */
    private Handler handler = new Handler();
    private Spinner homeCurrencySpinner;
    private CurrencySpinnerListener homeCurrencySpinnerListener;
    /**
     * Position of the currency currently held in settings for each spinner. The listeners skip any
     * selection event at this position, so every code path that moves a spinner on purpose updates
     * this value first.
     */
    private int lastSelectedHomeCurrencySpinnerPosition;
    private int lastSelectedRemoteCurrencySpinnerPosition;
    private LinearLayout remoteCurrencyArea;

    private Spinner remoteCurrencySpinner;
    private CurrencySpinnerListener remoteCurrencySpinnerListener;

    private Button removeCurrencyBtn;
    private Spinner removeCurrencySpinner;
    /**
     * Set in onStop and cleared in onResume. onPostExecute reads it to decide whether
     * setPersistent(false) can run at once or must wait on a polling thread, which is why it is
     * volatile.
     */
    private volatile boolean stopped;
    /**
     * Set in onDestroy so the polling thread started in AutoPopulateExchRateTask.onPostExecute
     * ends when the activity will never resume.
     */
    private volatile boolean destroyed;

    /**
     * On a clean start the three spinners are set to the saved currencies here. Otherwise
     * selection is left to onRestoreInstanceState, and a pending home-currency change is rebuilt
     * from the bundle. Spinner listeners are only created here; onResume attaches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.currency_settings_activity);

        this.currencies = this.settings.getCurrencies();
        // One list is fetched and handed to all three spinner setups, so they show the same
        // entries in the same order.
        final ArrayList<String> currenciesList = this.currencies.getAll();

        this.homeCurrencySpinner = (Spinner) findViewById(R.id.currency_home_spinner);
        setupHomeCurrencySpinner(currenciesList, this.isCleanStart);
        // The listener constructor chooses its behaviour by comparing this spinner with the
        // homeCurrencySpinner field, so that field has to be assigned before this line.
        this.homeCurrencySpinnerListener = new CurrencySpinnerListener(this.homeCurrencySpinner);

        this.enableConversion = (CheckBox) findViewById(R.id.currency_enable_conversion);
        final boolean currencyConversionEnabled = this.settings.isCurrencyConversionEnabled();
        // The checked state is set before the change listener is registered, so no callback fires
        // here; the visibility is applied explicitly by enableRemoteArea further down.
        this.enableConversion.setChecked(currencyConversionEnabled);
        // Only shows or hides the remote area. The enabled flag reaches settings only in
        // saveSettings.
        this.enableConversion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                log("enableConversion.onCheckedChanged: isChecked = " + isChecked);
                enableRemoteArea(isChecked);
            }
        });

        this.remoteCurrencyArea = (LinearLayout) findViewById(R.id.currency_remote_area);

        this.remoteCurrencySpinner = (Spinner) findViewById(R.id.currency_remote_spinner);
        setupRemoteCurrencySpinner(currenciesList, this.isCleanStart);
        // Same ordering rule as for the home listener: remoteCurrencySpinner must already be
        // assigned for the constructor to recognise it.
        this.remoteCurrencySpinnerListener = new CurrencySpinnerListener(this.remoteCurrencySpinner);

        this.exchangeRateLabel = (TextView) findViewById(R.id.exchange_rate_label);
        this.exchangeRate = (EditText) findViewById(R.id.exchange_rate);
        this.exchangeRate.setText(NumberHelper.format(this.settings.getExchangeRate()));
        final Button autoPopulateBtn = (Button) findViewById(R.id.auto_populate_exch_rate_btn);
        autoPopulateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                log(autoPopulateBtn.getText().toString() + " clicked");

                // A present and valid cached list gives the rate without any network access. On
                // UnsupportedCurrencyException a toast is shown and the rate field is left
                // unchanged.
                final QuotationsList qList = CurrencySettingsActivity.this.settings.getQuotationsList();
                if (qList != null && qList.isValid()) {
                    try {
                        // The rate is requested for home then remote, the same order the download
                        // path uses through getCurrencyA and getCurrencyB.
                        final float rate = qList.getRate(CurrencySettingsActivity.this.settings.getHomeCurrency(),
                                CurrencySettingsActivity.this.settings.getRemoteCurrency());
                        CurrencySettingsActivity.this.exchangeRate.setText(NumberHelper.format(rate));
                    } catch (final UnsupportedCurrencyException e) {
                        ToastHelper.showLongToast(CurrencySettingsActivity.this,
                                getString(R.string.auto_populate_exch_rate_unsupported_currency_msg));
                    }
                } else {
                    // Current Quotations list is absent or something wrong is set. Try to reload
                    // it.

                    final AutoPopulateExchRateHelper helper = new AutoPopulateExchRateHelper() {

                        // These getters are called only in onPostExecute, so the currencies held
                        // in settings when the download finishes are used, not those at the moment
                        // of the click.
                        @Override
                        public String getCurrencyA() {
                            return CurrencySettingsActivity.this.settings.getHomeCurrency();
                        }

                        @Override
                        public String getCurrencyB() {
                            return CurrencySettingsActivity.this.settings.getRemoteCurrency();
                        }

                        @Override
                        public void setRate(String rate) {
                            CurrencySettingsActivity.this.exchangeRate.setText(rate);
                        }

                    };

                    // Paired with setPersistent(false) at the end of onPostExecute, called either
                    // directly or from the polling thread.
                    setPersistent(true);
                    // A new task is created per click, since an AsyncTask instance can be executed
                    // only once.
                    new AutoPopulateExchRateTask(helper).execute();
                }
            }

        });

        this.addCurrencyBtn = (Button) findViewById(R.id.currency_add_btn);
        this.addCurrencyBtn.setOnClickListener(this);
        this.removeCurrencySpinner = (Spinner) findViewById(R.id.currency_remove_spinner);
        setupRemoveCurrencySpinner(currenciesList, this.isCleanStart);
        this.removeCurrencyBtn = (Button) findViewById(R.id.currency_remove_btn);
        this.removeCurrencyBtn.setOnClickListener(this);

        // Applies the initial visibility and label, because the setChecked call above ran before
        // the listener existed.
        enableRemoteArea(currencyConversionEnabled);

        // A restored change dialog reads changeHCParams in onPrepareDialog, so the pending change
        // has to be rebuilt before any managed dialog is re-shown.
        if (!this.isCleanStart) {
            log("onCreate: restoring ChangeHomeCurrencyParams..");
            this.changeHCParams = ChangeHomeCurrencyParams.create(savedInstanceState);
        }

        final Intent startIntent = getIntent();
        // Without the "startWithToolbar" extra the toolbar is shown; passing false hides the app
        // toolbar view instead of initialising it.
        final boolean startWithToolbar = startIntent.getBooleanExtra("startWithToolbar", true);
        log("startWithToolbar = " + startWithToolbar);
        if (startWithToolbar) {
            initToolbar();
        } else {
            findViewById(R.id.app_toolbar).setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onCreate and before onResume, so these setSelection calls happen while the
     * spinners have no listeners attached and produce no processEvent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.homeCurrencySpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_HOME_CURRENCY));
        this.remoteCurrencySpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_REMOTE_CURRENCY));
        this.removeCurrencySpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_REMOVE_CURRENCY));
        this.changeHomeCurrencyErrMsg = savedInstanceState.getString(STATE_CHANGE_HOME_CURRENCY_ERR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The restored or initial positions are taken as already accepted. The selection callback
        // delivered for the current item is therefore skipped by the position check.
        this.lastSelectedHomeCurrencySpinnerPosition = this.homeCurrencySpinner.getSelectedItemPosition();
        this.lastSelectedRemoteCurrencySpinnerPosition = this.remoteCurrencySpinner.getSelectedItemPosition();

        log("onResume: going to set listeners");
        setSpinnerListeners(true);

        // Clearing the flag also ends the wait loop of any polling thread started by onPostExecute
        // while the activity was stopped.
        if (this.stopped) {
            this.stopped = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the listeners means no selection change is processed until onResume recaptures
        // the positions and attaches them again.
        setSpinnerListeners(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.stopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the polling thread stop waiting when the activity will not come back.
        this.destroyed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SPINNER_HOME_CURRENCY, this.homeCurrencySpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_REMOTE_CURRENCY, this.remoteCurrencySpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_REMOVE_CURRENCY, this.removeCurrencySpinner.getSelectedItemPosition());
        outState.putString(STATE_CHANGE_HOME_CURRENCY_ERR, this.changeHomeCurrencyErrMsg);
        // Written only while a home-currency change is pending; onCreate rebuilds it on a
        // non-clean start.
        if (this.changeHCParams != null) {
            this.changeHCParams.saveState(outState);
        }
    }

    /**
     * When validation fails, isDataValid has already shown a dialog and the activity stays open;
     * settings are saved only for valid data.
     */
    @Override
    public void onBackPressed() {
        if (isDataValid()) {
            saveSettings();
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when the data passed validation and was saved; otherwise the validation
     * dialog is shown and false is returned.
     */
    @Override
    protected boolean onToolbarBtnClick(View v) {
        super.onToolbarBtnClick(v);
        boolean result = false;
        if (isDataValid()) {
            saveSettings();
            result = true;
        }
        return result;
    }

    /**
     * Only the add and remove buttons are registered with this listener; any other view falls
     * through both branches.
     */
    @Override
    public void onClick(View v) {

        if (v == this.addCurrencyBtn) {

            showDialog(DIALOG_ADD_CURRENCY_ID);

        } else if (v == this.removeCurrencyBtn) {

            // check: whether the removeCurrency is home currency or remote currency; if that currency is
            // used, show a message "this currency cannot be removed, because it is used in current
            // configuration"; otherwise, show confirmation dialog and allow user removing this currency

            final String currency = this.removeCurrencySpinner.getSelectedItem().toString();
            // Compares against settings rather than spinner positions; the spinner listeners write
            // accepted choices into settings immediately, so settings reflect the current screen.
            if (currency.equals(this.settings.getHomeCurrency())
                    || currency.equals(this.settings.getRemoteCurrency())) {
                showDialog(DIALOG_UNABLE_REMOVE_CURRENCY_IN_USE_ID);
            } else {
                showDialog(DIALOG_REMOVE_CURRENCY_CONFIRMATION_ID);
            }
        }
    }

    /**
     * Called once per dialog id. Contents that depend on the current state (the currency to
     * remove, the pending change, the error text) are filled in by onPrepareDialog each time the
     * dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == DIALOG_UNABLE_REMOVE_CURRENCY_IN_USE_ID) {

            dialog = AlertDialogHelper.getDialog((byte) 0, this, id,
                    getString(R.string.failed_to_remove_currency),
                    getString(R.string.currency_settings_currency_in_use_err_msg));

        } else if (id == DIALOG_REMOVE_CURRENCY_CONFIRMATION_ID) {

            // The positive button is created without a listener and the message is a placeholder.
            // onPrepareDialog replaces both on each showing with the currency selected at that
            // moment.
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.confirm_removal)).setMessage(getString(R.string.empty))
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing
                        }
                    }).create();

        } else if (id == DIALOG_ADD_CURRENCY_ID) {

            // Builds the add dialog; a space filter is installed on its text field before the
            // dialog is created.
            final View textEntryView = LayoutInflater.from(this)
                    .inflate(R.layout.add_currency_text_edit, null);
            final EditText editText = (EditText) textEntryView.findViewById(R.id.add_currency_text_edit);
            InputFilterHelper.addSpaceFilter(editText);

            dialog = new AlertDialog.Builder(this).setMessage(R.string.currency_settings_add_currency_dialog_msg)
                    .setView(textEntryView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The text passes through StringHelper.squish and is upper-cased, so a
                            // code typed in lower case is stored in upper case before validation.
                            final String value = StringHelper.squish(editText.getText().toString()).toUpperCase();
                            // check that value is valid; if yes, add it to currencies List and recreate
                            // spinners
                            if (CurrencyValidator.isValid(value)) {
                                final ArrayList<String> currenciesList = CurrencySettingsActivity.this.currencies
                                        .getAll();
                                // A duplicate or invalid code is dropped without feedback. A new
                                // code goes to index 0, which shifts every other entry by one, so
                                // all three spinners are rebuilt with selection re-pointed at the
                                // settings' currencies. For example, a home currency at index 2
                                // moves to index 3.
                                if (!currenciesList.contains(value)) {
                                    currenciesList.add(0, value);
                                    setupHomeCurrencySpinner(currenciesList, true);
                                    setupRemoteCurrencySpinner(currenciesList, true);
                                    setupRemoveCurrencySpinner(currenciesList, true);
                                }
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked cancel, so we close dialog itself
                        }
                    }).create();

        } else if (id == DIALOG_HOME_REMOTE_CURRENCY_SAME_WARNING_ID) {

            dialog = AlertDialogHelper.getDialog((byte) 0, this, id,
                    getString(R.string.validation_failure),
                    getString(R.string.currency_settings_home_remote_currency_same_warning));

        } else if (id == DIALOG_INVALID_EXCHANGE_RATE_ID) {

            dialog = AlertDialogHelper.getDialog((byte) 0, this, id,
                    getString(R.string.validation_failure),
                    getString(R.string.currency_settings_invalid_exchange_rate_msg));

        } else if (id == DIALOG_DISABLE_CURRENCY_CONVERSION_ID) {

            // Shown when the remote spinner picks the home currency. Every way out restores the
            // remote spinner to the settings' remote currency, which the listener did not change
            // for this choice.
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.currency_settings_disable_currency_conversion_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unchecking fires onCheckedChanged, which hides the remote area; the
                            // disabled flag is written to settings only by saveSettings.
                            CurrencySettingsActivity.this.enableConversion.setChecked(false);
                            restoreRemoteCurrencySpinner();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            restoreRemoteCurrencySpinner();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            restoreRemoteCurrencySpinner();
                        }
                    }).create();

        } else if (id == DIALOG_CHANGE_HOME_CURRENCY_ID) {

            // Builds the change dialog; its inflated layout carries its own auto-populate button,
            // looked up in textEntryView rather than in the activity layout.
            final View textEntryView = LayoutInflater.from(this)
                    .inflate(R.layout.change_home_currency_text_edit, null);
            final EditText editText = (EditText) textEntryView
                    .findViewById(R.id.change_home_currency_text_edit);

            final Button autoPopulateBtn = (Button) textEntryView.findViewById(R.id.auto_populate_exch_rate_btn);
            autoPopulateBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    log(autoPopulateBtn.getText().toString() + " clicked");

                    final QuotationsList qList = CurrencySettingsActivity.this.settings.getQuotationsList();
                    if (qList != null && qList.isValid()) {
                        try {
                            // Here the rate is requested for the new currency then the current
                            // home currency, so the dialog asks for the rate between those two.
                            final float rate = qList.getRate(CurrencySettingsActivity.this.changeHCParams.getCurrency(),
                                    CurrencySettingsActivity.this.settings.getHomeCurrency());
                            editText.setText(NumberHelper.format(rate));
                        } catch (final UnsupportedCurrencyException e) {
                            ToastHelper.showLongToast(CurrencySettingsActivity.this,
                                    getString(R.string.auto_populate_exch_rate_unsupported_currency_msg));
                        }
                    } else {
                        // Current Quotations list is absent or something wrong is set. Try to reload
                        // it.

                        final AutoPopulateExchRateHelper helper = new AutoPopulateExchRateHelper() {

                            // As on the main screen, the pending currency is read only when the
                            // download finishes.
                            @Override
                            public String getCurrencyA() {
                                return CurrencySettingsActivity.this.changeHCParams.getCurrency();
                            }

                            @Override
                            public String getCurrencyB() {
                                return CurrencySettingsActivity.this.settings.getHomeCurrency();
                            }

                            @Override
                            public void setRate(String rate) {
                                editText.setText(rate);
                            }

                        };

                        setPersistent(true);
                        new AutoPopulateExchRateTask(helper).execute();
                    }
                }

            });

            // The placeholder message is replaced in onPrepareDialog with the current home and
            // pending currencies.
            dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.empty)).setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty or malformed entry makes parseDouble throw
                            // NumberFormatException, which the broad catch turns into the
                            // invalid-rate dialog.
                            final String conversionRateStr = editText.getText().toString().trim();
                            double conversionRate;
                            try {
                                conversionRate = Double.parseDouble(conversionRateStr);
                            } catch (final Exception e) {
                                log("onClick: failed to parse conversionRateStr to double", e);
                                showDialog(DIALOG_INVALID_CONVERSION_RATE_ID);
                                // restoreHomeCurrencySpinner records the old position before
                                // selecting it, so the listener skips that selection; clearing
                                // changeHCParams then ends the pending change.
                                restoreHomeCurrencySpinner();
                                CurrencySettingsActivity.this.changeHCParams = null;
                                return;
                            }
                            if (!ExchangeRateValidator.isValid(conversionRate)) {
                                showDialog(DIALOG_INVALID_CONVERSION_RATE_ID);
                                restoreHomeCurrencySpinner();
                                CurrencySettingsActivity.this.changeHCParams = null;
                                return;
                            }

                            // The entry dialog is closed before the progress dialog appears, so
                            // only one of the two is on screen during the conversion.
                            dismissDialog(DIALOG_CHANGE_HOME_CURRENCY_ID);

                            final ProgressDialog progress = ProgressDialogHelper.create(CurrencySettingsActivity.this,
                                    R.string.currency_settings_currency_conversion_progress_popup_msg);
                            progress.show();

                            // A final copy is needed because the runnable below may capture only
                            // effectively final locals, and conversionRate is assigned inside a
                            // try block.
                            final double convRate = conversionRate;

                            // The amount conversion runs off the main thread. Only the posted
                            // runnables touch views; the settings and field updates happen on this
                            // worker thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    final DBHelper dbHelper = new DBHelper(CurrencySettingsActivity.this);
                                    try {
                                        dbHelper.establishDb(true);
                                        dbHelper.convertAmountToNewHomeCurrency(
                                                CurrencySettingsActivity.this.changeHCParams.getCurrency(),
                                                convRate);
                                    } catch (final Exception e) {
                                        log("got error on amount conversion", e);
                                        // On failure the pending change is dropped, the home
                                        // setting stays as it was, and the spinner is moved back
                                        // on the main thread.
                                        CurrencySettingsActivity.this.changeHCParams = null;
                                        String errorMsg;
                                        // A constraint violation is reported with the
                                        // amount-out-of-range text; any other error shows its
                                        // toString().
                                        if (e instanceof SQLiteConstraintException) {
                                            errorMsg = getString(R.string.amount_out_of_range_dialog_msg);
                                        } else {
                                            errorMsg = e.toString();
                                        }
                                        CurrencySettingsActivity.this.changeHomeCurrencyErrMsg = errorMsg;
                                        // Posted to the main thread through handler because it
                                        // changes the spinner and shows a dialog.
                                        CurrencySettingsActivity.this.handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                restoreHomeCurrencySpinner();
                                                showDialog(DIALOG_CHANGE_HOME_CURRENCY_FAILURE_ID);
                                            }
                                        });
                                        return;
                                    } finally {
                                        // The finally block runs on both paths, including the
                                        // return in the catch, so the database helper is cleaned
                                        // up and the progress dialog dismissed before the settings
                                        // update below.
                                        dbHelper.cleanup();
                                        progress.dismiss();
                                    }
                                    // Reached only after the conversion succeeded, so the home
                                    // setting changes only once amounts are converted. The spinner
                                    // already sits on the stored position, so no further selection
                                    // event is processed.
                                    CurrencySettingsActivity.this.settings
                                            .setHomeCurrency(CurrencySettingsActivity.this.changeHCParams.getCurrency());
                                    CurrencySettingsActivity.this.lastSelectedHomeCurrencySpinnerPosition = CurrencySettingsActivity.this.changeHCParams
                                            .getPosition();
                                    CurrencySettingsActivity.this.changeHCParams = null;

                                    // The label is rebuilt on the main thread because
                                    // getExchRateLabel reads the home currency that was just
                                    // changed.
                                    CurrencySettingsActivity.this.handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // show the new home currency in the exchange rate label
                                            CurrencySettingsActivity.this.exchangeRateLabel
                                                    .setText(getExchRateLabel());

                                            showDialog(DIALOG_CHANGE_HOME_CURRENCY_SUCCESS_ID);
                                        }
                                    });
                                }

                            }).start();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            restoreHomeCurrencySpinner();
                            CurrencySettingsActivity.this.changeHCParams = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            restoreHomeCurrencySpinner();
                            CurrencySettingsActivity.this.changeHCParams = null;
                        }
                    }).create();

        } else if (id == DIALOG_INVALID_CONVERSION_RATE_ID) {

            dialog = AlertDialogHelper.getDialog((byte) 0, this, id,
                    getString(R.string.validation_failure),
                    getString(R.string.currency_settings_invalid_conversion_rate_msg));

        } else if (id == DIALOG_CHANGE_HOME_CURRENCY_FAILURE_ID) {

            // The message is null here; onPrepareDialog sets it from changeHomeCurrencyErrMsg each
            // time the dialog is shown.
            dialog = AlertDialogHelper.getDialog((byte) 0, this, id,
                    "Failed to change Home Currency", null);

        } else if (id == DIALOG_CHANGE_HOME_CURRENCY_SUCCESS_ID) {

            // The only helper dialog built with (byte) 1; all the others pass (byte) 0.
            dialog = AlertDialogHelper.getDialog((byte) 1, this, id,
                    getString(R.string.success),
                    getString(R.string.currency_settings_home_currency_conversion_success_msg));

        } else {
            // Ids not handled here fall through to the superclass.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, after the one-time onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_REMOVE_CURRENCY_CONFIRMATION_ID) {

            final String currency = this.removeCurrencySpinner.getSelectedItem().toString();
            final AlertDialog d = (AlertDialog) dialog;

            // The listener is bound again on each showing with the currency captured now, so an
            // earlier showing cannot remove a stale choice.
            d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ArrayList<String> currenciesList = CurrencySettingsActivity.this.currencies.getAll();
                    // remove returns false when the currency is no longer in the list; the
                    // spinners are then left untouched.
                    if (currenciesList.remove(currency)) {
                        // recreate all currency spinners
                        setupHomeCurrencySpinner(currenciesList, true);
                        setupRemoteCurrencySpinner(currenciesList, true);
                        setupRemoveCurrencySpinner(currenciesList, true);
                    }
                }
            });

            // The confirmation names the currency that the OK button above will remove.
            d.setMessage(getString(R.string.currency_settings_remove_currency_confirmation, currency));
        } else if (id == DIALOG_CHANGE_HOME_CURRENCY_ID) {

            ((AlertDialog) dialog).setMessage(getString(R.string.currency_settings_conversion_rate_label,
                    CurrencySettingsActivity.this.settings.getHomeCurrency(),
                    CurrencySettingsActivity.this.changeHCParams.getCurrency()));

        } else if (id == DIALOG_CHANGE_HOME_CURRENCY_FAILURE_ID) {
            
            ((AlertDialog) dialog).setMessage(this.changeHomeCurrencyErrMsg);
        }
    }

    /**
     * With more than two entries, selects the first currency that is neither home nor remote. For
     * example, with [USD, EUR, GBP], home EUR and remote USD, it loops past index 0 and 1 and
     * selects index 2, GBP.
     */
    private void setupRemoveCurrencySpinner(ArrayList<String> currenciesList, boolean selectRemoteOrHomeSpec) {
        this.removeCurrencySpinner.setAdapter(SpinnerUtils.getAdapter(this, currenciesList));
        if (selectRemoteOrHomeSpec) {
            final int currenciesSize = currenciesList.size();
            // With two or fewer entries the spinner keeps the selection its new adapter gives it.
            // Removing an in-use currency is still refused in onClick.
            if (currenciesSize > 2) {

                // select the first currency that is neither home nor remote currency
                final String homeCurrency = this.settings.getHomeCurrency();
                final String remoteCurrency = this.settings.getRemoteCurrency();
                for (int i = 0; i < currenciesSize; i++) {
                    final String currency = currenciesList.get(i);
                    if (!currency.equals(homeCurrency) && !currency.equals(remoteCurrency)) {
                        this.removeCurrencySpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The last-selected position is recorded before setSelection, so the listener treats the
     * selection as already accepted and skips it.
     */
    private void setupHomeCurrencySpinner(ArrayList<String> currenciesList, boolean selectHomeSpec) {
        this.homeCurrencySpinner.setAdapter(SpinnerUtils.getAdapter(this, currenciesList));
        if (selectHomeSpec) {
            this.lastSelectedHomeCurrencySpinnerPosition = currenciesList.indexOf(this.settings.getHomeCurrency());
            this.homeCurrencySpinner.setSelection(this.lastSelectedHomeCurrencySpinnerPosition);
        }
    }

    /**
     * Same recording order as the home spinner, so rebuilding the remote spinner triggers no
     * processEvent.
     */
    private void setupRemoteCurrencySpinner(ArrayList<String> currenciesList, boolean selectRemoteSpec) {
        this.remoteCurrencySpinner.setAdapter(SpinnerUtils.getAdapter(this, currenciesList));
        if (selectRemoteSpec) {
            this.lastSelectedRemoteCurrencySpinnerPosition = currenciesList.indexOf(this.settings.getRemoteCurrency());
            this.remoteCurrencySpinner.setSelection(this.lastSelectedRemoteCurrencySpinnerPosition);
        }
    }

    /**
     * The label is refreshed only when the area is shown; hiding leaves the old text in place.
     */
    private void enableRemoteArea(boolean visible) {
        if (visible) {
            this.exchangeRateLabel.setText(getExchRateLabel());
        }
        this.remoteCurrencyArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The label is formatted with the remote currency first and the home currency second.
     */
    private String getExchRateLabel() {
        return getString(R.string.currency_settings_exch_rate_label, this.settings.getRemoteCurrency(),
                this.settings.getHomeCurrency());
    }

    /**
     * Passing null detaches the listeners, so selection changes made while the activity is paused
     * run no listener code.
     */
    private void setSpinnerListeners(boolean enabled) {
        this.homeCurrencySpinner.setOnItemSelectedListener(enabled ? this.homeCurrencySpinnerListener : null);
        this.remoteCurrencySpinner.setOnItemSelectedListener(enabled ? this.remoteCurrencySpinnerListener : null);
    }

    /**
     * Checks only when conversion is enabled, stopping at the first failure and showing its
     * dialog. Home and remote must differ, and the rate must parse and pass ExchangeRateValidator.
     */
    private boolean isDataValid() {
        boolean isValid = true;
        if (this.enableConversion.isChecked()) {
            // check: home and remote currency must not match; if they match, show a warning message
            // and return false
            if (this.settings.getHomeCurrency().equals(this.settings.getRemoteCurrency())) {
                showDialog(DIALOG_HOME_REMOTE_CURRENCY_SAME_WARNING_ID);
                return false;
            }

            final String exchangeRateStr = this.exchangeRate.getText().toString().trim();
            double exchRate;
            try {
                // An empty or non-numeric field throws here and shows the invalid-rate dialog.
                exchRate = Double.parseDouble(exchangeRateStr);
            } catch (final Exception e) {
                log("isDataValid: failed to parse exchangeRateStr to double", e);
                showDialog(DIALOG_INVALID_EXCHANGE_RATE_ID);
                return false;
            }
            if (!ExchangeRateValidator.isValid(exchRate)) {
                showDialog(DIALOG_INVALID_EXCHANGE_RATE_ID);
                return false;
            }
        }

        return isValid;
    }

    /**
     * Both callers run isDataValid first, so the parse below sees a value that already parsed and
     * validated. With conversion disabled, the stored exchange rate keeps its previous value.
     */
    private void saveSettings() {
        if (this.enableConversion.isChecked()) {
            this.settings.setCurrencyConversionEnabled(true);

            final String exchangeRateStr = this.exchangeRate.getText().toString().trim();
            this.settings.setExchangeRate(Double.parseDouble(exchangeRateStr));
        } else {
            this.settings.setCurrencyConversionEnabled(false);
        }

        try {
            // A save failure is only logged; the caller continues as if the save had worked.
            this.settings.save();
        } catch (final Settings.SettingsNotSavedException e) {
            log("got error saving Settings", e);
        }
    }

    /**
     * Searches the current adapter for the settings' remote currency and selects it. Its position
     * normally equals lastSelectedRemoteCurrencySpinnerPosition, since that field and the remote
     * setting are updated together, so the listener skips it. If the currency is absent, the
     * selection stays where it is.
     */
    private void restoreRemoteCurrencySpinner() {
        final String remoteCurrency = this.settings.getRemoteCurrency();

        final SpinnerAdapter adapter = this.remoteCurrencySpinner.getAdapter();
        final int size = adapter.getCount();

        for (int i = 0; i < size; ++i) {
            final String item = (String) adapter.getItem(i);
            if (remoteCurrency.equals(item)) {
                this.remoteCurrencySpinner.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Searches the current adapter for the settings' home currency; if the currency is absent,
     * neither the position nor the selection changes.
     */
    private void restoreHomeCurrencySpinner() {
        final String homeCurrency = this.settings.getHomeCurrency();

        final SpinnerAdapter adapter = this.homeCurrencySpinner.getAdapter();
        final int size = adapter.getCount();

        for (int i = 0; i < size; ++i) {
            final String item = (String) adapter.getItem(i);
            if (homeCurrency.equals(item)) {
                // remember the position first, so the spinner listener skips this selection
                this.lastSelectedHomeCurrencySpinnerPosition = i;
                this.homeCurrencySpinner.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Checked at the start of doInBackground, before any request is made.
     */
    private boolean isInternetAvailable() {
        return ConnectivityHelper.isAnyNetworkConnected(this);
    }

    /**
     * Hides which pair of currencies is asked for and where the rate is written, so one task
     * serves both the main screen and the change-home dialog.
     */
    private interface AutoPopulateExchRateHelper {
        String getCurrencyA();

        String getCurrencyB();

        void setRate(String rate);
    }

    /**
     * Downloads and parses the quotations feed in the background. It fills the rate through its
     * helper and stores or merges the list into settings.
     */
    private class AutoPopulateExchRateTask extends AsyncTask<Void, Void, GetQuotationsTaskResult> {
        private final static String TAG = "SyviVo Expense: AutoPopulateExchRateTask";
        /**
         * Fetched with a plain GET; any status other than 200 is treated as a networking error.
         */
        private final static String URL = "https://www.ecb.int/stats/eurofxref/eurofxref-daily.xml";

        private AutoPopulateExchRateHelper helper;

        /**
         * Created and shown in onPreExecute as indeterminate and not cancelable, and dismissed at
         * the start of onPostExecute.
         */
        private ProgressDialog progress;

        AutoPopulateExchRateTask(AutoPopulateExchRateHelper helper) {
            this.helper = helper;
        }

        /**
         * Only logs.
         */
        @Override
        protected void onCancelled() {
            log("onCancelled: entered");
        }

        @Override
        protected void onPreExecute() {
            log("onPreExecute: entered");
            this.progress = new ProgressDialog(CurrencySettingsActivity.this);
            this.progress.setMessage(getString(R.string.auto_populate_exch_rate_task_progress_msg));
            this.progress.setIndeterminate(true);
            this.progress.setCancelable(false);
            this.progress.show();
        }

        /**
         * Produces exactly one outcome per run, in this order: no connectivity, networking failure
         * (request error, non-200 status or body read error), parser error, or a parsed list.
         */
        @Override
        protected GetQuotationsTaskResult doInBackground(Void... params) {
            log("doInBackground: entered");

            final GetQuotationsTaskResult result = new GetQuotationsTaskResult();

            // Without any connected network, the task returns before creating an HTTP client.
            if (!isInternetAvailable()) {
                result.setNoInernet();
                return result;
            }

            HttpClient httpclient = null;
            String respStr;
            try {
                final HttpGet get = new HttpGet(URL);
                httpclient = new DefaultHttpClient();

                HttpResponse response;
                try {
                    response = httpclient.execute(get);
                } catch (final Exception e) {
                    log("doInBackground: got error trying to execute request");
                    // Rethrown after logging, so the outer catch records the failure as a
                    // networking error.
                    throw e;
                }
                final int resCode = response.getStatusLine().getStatusCode();
                if (resCode != 200) {
                    log("doInBackground: got unexpected status code: " + resCode);
                    throw new IOException("got unexpected HTTP response code: " + resCode);
                }
                // The body is read as UTF-8 before the client is closed in the finally block.
                respStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                log("doInBackground: response received:\n" + respStr);
            } catch (final Exception e) {
                log("doInBackground: got error", e);
                result.onNetworkingError(e);
                return result;
            } finally {
                // Runs on every path out of the try, including the early return, so the client is
                // always closed.
                IOUtils.safelyCloseHttpClient(httpclient);
            }

            // respStr is definitely assigned here, because every failure in the block above
            // returns.
            try {
                final QuotationsList qList = QuotationsListParser.parse(respStr);
                log("doInBackground: got QuotationsList:\n" + qList);
                result.onParsingSuccess(qList);
            } catch (final QuotationsListParserException parserException) {
                // Logs and stores the exception's cause rather than the parser wrapper itself.
                log("doInBackground: failed to parse response", parserException.getCause());
                result.onParsingError(parserException.getCause());
            }

            return result;
        }

        /**
         * Runs on the main thread, so it can update the rate field, show toasts and change
         * settings directly.
         */
        @Override
        protected void onPostExecute(GetQuotationsTaskResult result) {

            log("onPostExecute: entered with " + result);

            this.progress.dismiss();

            final CurrencySettingsActivity context = CurrencySettingsActivity.this;

            // The outcomes are checked in priority order; a parsed list wins, and the remaining
            // cases each show their own toast.
            if (result.qList != null) {

                final QuotationsList qList = result.qList;

                try {
                    // The helper decides the currency order: home/remote on the main screen,
                    // new/home in the change dialog.
                    final float rate = qList.getRate(this.helper.getCurrencyA(), this.helper.getCurrencyB());
                    this.helper.setRate(NumberHelper.format(rate));
                } catch (final UnsupportedCurrencyException e) {
                    ToastHelper.showLongToast(context,
                            getString(R.string.auto_populate_exch_rate_unsupported_currency_msg));
                }

                // Save obtained data - update existing Quotations list data or save currently fetched
                // list.
                final QuotationsList currentQuotationsList = CurrencySettingsActivity.this.settings
                        .getQuotationsList();
                // The first fetch stores the list as is; later fetches update the stored list in
                // place through updateFrom.
                if (currentQuotationsList == null) {
                    CurrencySettingsActivity.this.settings.setQuotationsList(qList);
                } else {
                    currentQuotationsList.updateFrom(qList);
                }

            } else if (result.noInternet) {
                ToastHelper.showLongToast(context, getString(R.string.auto_populate_exch_rate_no_internet_msg));
            } else if (result.networkingError != null) {
                ToastHelper.showLongToast(context,
                        getString(R.string.auto_populate_exch_rate_networking_error_msg));
            } else if (result.parsingError != null) {
                ToastHelper.showLongToast(context, getString(R.string.auto_populate_exch_rate_parsing_error_msg));
            }

            // setPersistent(false) is only called directly while the activity is not stopped.
            // Otherwise a thread polls every 100 ms until onResume clears stopped or onDestroy
            // runs, then makes that call.
            if (!CurrencySettingsActivity.this.stopped) {
                CurrencySettingsActivity.this.setPersistent(false);
            } else {
                // Current Activity is stopped and we cannot set persistent to false.
                // Run thread which waits until Activity is on again and sets persistent to false.

                log("onPostExecute: Activity is stopped, so wait till Activity is on again");

                // Waits on a plain thread so that onPostExecute returns without blocking the main
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Checks every 100 ms until onResume clears stopped or onDestroy sets
                        // destroyed; an interrupt only shortens one sleep.
                        while (CurrencySettingsActivity.this.stopped && !CurrencySettingsActivity.this.destroyed) {
                            try {
                                Thread.sleep(100);
                            } catch (final InterruptedException e) {
                               // just ignore
                            }
                        }

                        log("Activity is ON now, so making it not persistent");
                        setPersistent(false);
                    }

                }).start();
            }
        }

        private void log(String msg) {
            Log.d(TAG, msg);
        }

        private void log(String msg, Throwable e) {
            Log.e(TAG, msg, e);
        }
    }

    /**
     * Filters selection events by position and hands real changes to a helper chosen by spinner
     * identity in the constructor.
     */
    private class CurrencySpinnerListener implements AdapterView.OnItemSelectedListener {
        private static final String HOME_CURRENCY_SPINNER_TAG = "CurrencySpinnerListener.Home";
        private static final String REMOTE_CURRENCY_SPINNER_TAG = "CurrencySpinnerListener.Remote";

        private Spinner spinner;
        private CurrencySpinnerListenerHelper helper;
        private String tag;

        public CurrencySpinnerListener(Spinner spinner) {
            this.spinner = spinner;
            // Identity decides the behaviour; a spinner that is neither field gets no helper and
            // no tag.
            if (spinner == CurrencySettingsActivity.this.homeCurrencySpinner) {
                this.helper = new CurrencySpinnerListenerHelper() {

                    @Override
                    public int getLastSelected() {
                        return CurrencySettingsActivity.this.lastSelectedHomeCurrencySpinnerPosition;
                    }

                    // Opens the database to count expenses. If any exist, the change waits for a
                    // conversion rate from the change dialog; otherwise the home currency, its
                    // position and the label are updated at once.
                    @Override
                    public void processEvent(String currency, int position) {
                        // if expenses exist, their amounts have to be converted before the home
                        // currency can be changed; otherwise it is changed right away

                        final DBHelper dbHelper = new DBHelper(CurrencySettingsActivity.this);
                        try {
                            dbHelper.establishDb(false);
                            final int quantity = dbHelper.getExpenseCount(CurrencySettingsActivity.this);
                            Log.d(CurrencySpinnerListener.this.tag, "processEvent: expenses quantity = " + quantity);
                            // The home setting is left unchanged here; it changes only after the
                            // conversion thread succeeds.
                            if (quantity > 0) {
                                // do not change yet, ask for the conversion rate
                                CurrencySettingsActivity.this.changeHCParams = new ChangeHomeCurrencyParams(currency,
                                        position);
                                showDialog(DIALOG_CHANGE_HOME_CURRENCY_ID);
                            } else {
                                CurrencySettingsActivity.this.settings.setHomeCurrency(currency);
                                CurrencySettingsActivity.this.lastSelectedHomeCurrencySpinnerPosition = position;
                                CurrencySettingsActivity.this.exchangeRateLabel.setText(getExchRateLabel());
                            }
                        } catch (final DBHelper.EstablishDBException e) {
                            Log.e(CurrencySpinnerListener.this.tag, "processEvent: failed to establish Db", e);
                            restoreHomeCurrencySpinner();
                        } catch (final Exception e) {
                            Log.e(CurrencySpinnerListener.this.tag, "processEvent: got error", e);
                            restoreHomeCurrencySpinner();
                        } finally {
                            dbHelper.cleanup();
                        }
                    }

                };
                this.tag = HOME_CURRENCY_SPINNER_TAG;
            } else if (spinner == CurrencySettingsActivity.this.remoteCurrencySpinner) {
                this.helper = new CurrencySpinnerListenerHelper() {

                    @Override
                    public int getLastSelected() {
                        return CurrencySettingsActivity.this.lastSelectedRemoteCurrencySpinnerPosition;
                    }

                    // Choosing the home currency as remote offers to disable conversion and leaves
                    // the setting unchanged; any other choice is stored and the label refreshed.
                    @Override
                    public void processEvent(String currency, int position) {
                        if (currency.equals(CurrencySettingsActivity.this.settings.getHomeCurrency())) {
                            // remote currency equals home currency: offer to disable conversion
                            showDialog(DIALOG_DISABLE_CURRENCY_CONVERSION_ID);
                        } else {
                            CurrencySettingsActivity.this.settings.setRemoteCurrency(currency);
                            CurrencySettingsActivity.this.lastSelectedRemoteCurrencySpinnerPosition = position;
                            CurrencySettingsActivity.this.exchangeRateLabel.setText(getExchRateLabel());
                        }
                    }

                };
                this.tag = REMOTE_CURRENCY_SPINNER_TAG;
            }
        }

        /**
         * Called both for user choices and for programmatic setSelection calls, so the position
         * check below is what separates the two.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final String selectedValue = (String) this.spinner.getSelectedItem();
            Log.i(this.tag, "onItemSelected: position changed to " + position + ", selectedValue = "
                    + StringHelper.getForToString(selectedValue));

            // For example, after restoreHomeCurrencySpinner stores 2 and selects 2, the event is
            // skipped; a user pick of 4 then differs from 2 and is processed.
            if (position != this.helper.getLastSelected()) {
                Log.i(this.tag, "onItemSelected: processing the event..");
                this.helper.processEvent(selectedValue, position);
            } else {
                Log.i(this.tag, "onItemSelected: skipping the event..");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // we do not care about this event
        }

    }

    /**
     * Supplies the per-spinner last accepted position and the action to run on a real change.
     */
    private interface CurrencySpinnerListenerHelper {

        int getLastSelected();

        void processEvent(String currency, int position);

    }

    /**
     * Outcome of one download: doInBackground sets exactly one of these fields per run, and
     * onPostExecute checks them in priority order.
     */
    private class GetQuotationsTaskResult {

        Throwable networkingError;

        boolean noInternet;

        Throwable parsingError;

        QuotationsList qList;

        GetQuotationsTaskResult() {

        }

        void onNetworkingError(Throwable e) {
            this.networkingError = e;
        }

        void onParsingError(Throwable e) {
            this.parsingError = e;
        }

        void onParsingSuccess(QuotationsList qList) {
            this.qList = qList;
        }

        void setNoInernet() {
            this.noInternet = true;
        }
    }
}
