/*
 * Runs the credit card sync settings screen: the activity fills the form from the card that
 * `CreditCardManager` returns for a fixed type name, and on back it writes the form into that card
 * and the `Settings`. Saving flows through `saveData`. A failure to persist card data, or
 * auto-sync enabled without all save options, shows a dialog whose handler continues the same
 * sequence of saving settings and starting `CreditCardSyncRequestTask`. The task runs the request
 * off the UI thread and reports the outcome in a dialog whose dismissal finishes the activity. The
 * volatile `stopped` flag, set by the lifecycle methods, tells the task whether it can call
 * `setPersistent(false)` at once or must wait for the activity to be started again.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.creditcardsync.CreditCard;
import com.syvivo.expense.creditcardsync.CreditCardExpensesRequester;
import com.syvivo.expense.creditcardsync.CreditCardExpensesRequesterException;
import com.syvivo.expense.creditcardsync.CreditCardManager;
import com.syvivo.expense.creditcardsync.CreditCardSyncRequestResult;
import com.syvivo.expense.creditcardsync.CreditCardSyncRequestTaskResult;
import com.syvivo.expense.creditcardsync.PersistCardsDataException;
import com.syvivo.expense.exception.BlankCredentialsException;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.exception.UnexpectedHTTPResponseCodeException;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.ui.ShowPasswordCheckboxListener;

public class CreditCardSyncSettingsActivity extends BaseSettingsToolbarActivity {

    private static final String STATE_PERSIST_CARD_DATA_ERR = "persistCardsDataErr";

    /**
     * Dialog ids passed to `showDialog`; `onCreateDialog` builds one dialog per id, and
     * `onPrepareDialog` fills in the messages that change between showings.
     */
    private static final int DIALOG_SOME_DATA_NOT_SAVED_FOR_AUTOSYNC_WARN_ID = 0;

    private static final int DIALOG_PERSIST_CARD_DATA_ERR_ID = 1;

    private static final int DIALOG_CC_SYNC_REQUEST_SUCCESS_ID = 2;

    private static final int DIALOG_CC_SYNC_REQUEST_FAILURE_ID = 3;

    private static final int DIALOG_CC_SYNC_NON_AMEX_ID = 4;

    private EditText cardType;

    private EditText cardNumber;

    private EditText cardNumberVisible;

    private EditText username;

    private EditText password;

    private EditText passwordVisible;

    private CheckBox saveCardNumberCheckBox;

    private CheckBox saveUsernameCheckBox;

    private CheckBox savePasswordCheckBox;

    private CheckBox autoSyncCheckBox;

    private DatePicker datePicker;

    /**
     * Edited in place by `saveData` and read by the dialog handlers; it is dereferenced without a
     * null check, so the manager must return a card for the type name used in `onCreate`.
     */
    private CreditCard amexCard;

    private CreditCardManager cardManager;

    /**
     * Volatile because the polling thread started in onPostExecute reads this flag while the UI
     * thread writes it in onResume, onStop and onDestroy.
     */
    private volatile boolean stopped;

    /**
     * Message for the persist-error dialog, set in `saveData` just before that dialog is shown and
     * kept in the saved instance state so a recreated dialog still has its text.
     */
    private String persistCardsDataErr;

    private static final String STATE_CC_SYNC_REQUEST_RESULT_MSG = "creditCardSyncRequestResultMsg;";

    /**
     * Message for the success or failure dialog, built in `onPostExecute` and saved with the
     * instance state like `persistCardsDataErr`.
     */
    private String creditCardSyncRequestResultMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.credit_card_sync_settings_activity);

        this.cardType = (EditText) findViewById(R.id.card_type);
        this.cardNumber = (EditText) findViewById(R.id.card_number);
        this.cardNumberVisible = (EditText) findViewById(R.id.card_number_visible);
        this.username = (EditText) findViewById(R.id.username);
        this.password = (EditText) findViewById(R.id.password);
        this.passwordVisible = (EditText) findViewById(R.id.password_visible);

        final CheckBox showCardNumberCheckbox = (CheckBox) findViewById(R.id.show_card_number_checkbox);
        showCardNumberCheckbox.setOnCheckedChangeListener(new ShowPasswordCheckboxListener(this.cardNumber, this.cardNumberVisible));

        final CheckBox showPasswordCheckbox = (CheckBox) findViewById(R.id.show_password_checkbox);
        showPasswordCheckbox.setOnCheckedChangeListener(new ShowPasswordCheckboxListener(this.password, this.passwordVisible));

        this.saveCardNumberCheckBox = (CheckBox) findViewById(R.id.save_card_number_checkbox);
        this.saveUsernameCheckBox = (CheckBox) findViewById(R.id.save_username_checkbox);
        this.savePasswordCheckBox = (CheckBox) findViewById(R.id.save_password_checkbox);
        this.autoSyncCheckBox = (CheckBox) findViewById(R.id.auto_sync_checkbox);
        this.datePicker = (DatePicker) findViewById(R.id.date);

        // Tapping the card type field only opens an information dialog, and its OK button finishes
        // the activity.
        this.cardType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_CC_SYNC_NON_AMEX_ID);
            }
        });

        // Gives the card number and password fields the username field's typeface so all three
        // inputs render alike.
        final Typeface normalTypeface = this.username.getTypeface();
        this.cardNumber.setTypeface(normalTypeface);
        this.password.setTypeface(normalTypeface);

        cardManager = CreditCardManager.getInstance(this.settings);
        this.amexCard = cardManager.getCardByTypeName("American Express");

        // Fields are filled from storage only on a clean start; otherwise nothing is set here, so
        // the values the user already typed are not overwritten.
        if (isCleanStart) {
            this.cardType.setText(this.amexCard.getType());
            // Stored values go into both twins, since getCardNumber and getPassword read
            // whichever twin is currently VISIBLE.
            this.cardNumber.setText(this.amexCard.getNumber());
            this.cardNumberVisible.setText(this.amexCard.getNumber());
            this.username.setText(this.amexCard.getUsername());
            this.password.setText(this.amexCard.getPassword());
            this.passwordVisible.setText(this.amexCard.getPassword());

            this.saveCardNumberCheckBox.setChecked(this.amexCard.isSaveNumber());
            this.saveUsernameCheckBox.setChecked(this.amexCard.isSaveUsername());
            this.savePasswordCheckBox.setChecked(this.amexCard.isSavePassword());
            this.autoSyncCheckBox.setChecked(this.settings.isAutoSyncCreditCardExpenses());
            DateHelper.initDatePicker(this.datePicker, this.settings.getCC_SyncSinceDate());
        }

        this.initToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag here is what releases a polling thread that `onPostExecute` started
        // while the activity was stopped.
        if (this.stopped) {
            this.stopped = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // While this flag is true, a finishing sync task defers `setPersistent(false)` to a
        // polling thread.
        this.stopped = true;
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag lets a waiting polling thread end instead of outliving the activity.
        this.stopped = false;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the dialog texts so that `onPrepareDialog` can show them again after the
        // activity is recreated.
        this.persistCardsDataErr = savedInstanceState.getString(STATE_PERSIST_CARD_DATA_ERR);
        this.creditCardSyncRequestResultMsg = savedInstanceState.getString(STATE_CC_SYNC_REQUEST_RESULT_MSG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_PERSIST_CARD_DATA_ERR, this.persistCardsDataErr);
        outState.putString(STATE_CC_SYNC_REQUEST_RESULT_MSG, this.creditCardSyncRequestResultMsg);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        // OK and cancel both run the same handler, so dismissing the warning in either way still
        // saves settings and starts the sync request.
        if (id == DIALOG_SOME_DATA_NOT_SAVED_FOR_AUTOSYNC_WARN_ID) {
            final Runnable handler = new Runnable() {
                @Override
                public void run() {
                    saveSettings();
                    requestCreditCardTransactions();
                }
            };

            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.some_data_not_saved_for_autosync_warn))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            handler.run();
                        }
                    })
                    .create();
        } else if (id == DIALOG_PERSIST_CARD_DATA_ERR_ID) {
            // Repeats the auto-sync check from `saveData`, because that check is skipped when
            // flushing card data fails; a failed flush therefore still leads to the warning dialog
            // or to saving settings and requesting the sync.
            final Runnable handler = new Runnable() {
                @Override
                public void run() {
                    if (settings.isAutoSyncCreditCardExpenses() && !amexCard.areAllSaveOptionsEnabled()) {
                        showDialog(DIALOG_SOME_DATA_NOT_SAVED_FOR_AUTOSYNC_WARN_ID);
                    } else {
                        saveSettings();
                        requestCreditCardTransactions();
                    }
                }
            };

            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(R.string.empty)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            handler.run();
                        }
                    })
                    .create();

            // the actual message is set in onPrepareDialog()
        } else if ((id == DIALOG_CC_SYNC_REQUEST_FAILURE_ID) || (id == DIALOG_CC_SYNC_REQUEST_SUCCESS_ID)) {
            // Success and failure share one builder and differ only in icon and title; both
            // buttons and cancel finish the activity, so the result dialog ends the screen.
            final boolean success = (id == DIALOG_CC_SYNC_REQUEST_SUCCESS_ID);

            dialog = new AlertDialog.Builder(this)
                    .setIcon((success? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert))
                    .setTitle(getString((success? R.string.empty : R.string.error)))
                    .setMessage(R.string.empty)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
        } else if (id == DIALOG_CC_SYNC_NON_AMEX_ID) {
            // This dialog has no cancel listener, so cancelling it with back only closes it, while
            // OK finishes the activity.
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.empty))
                    .setMessage(R.string.credit_card_sync_non_amex_err_msg)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .create();
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // NOTE: messages of dialogs that can be shown multiple times MUST be set in onPrepareDialog()!

        if (id == DIALOG_PERSIST_CARD_DATA_ERR_ID) {
            ((AlertDialog) dialog).setMessage(this.persistCardsDataErr);
        } else if ((id == DIALOG_CC_SYNC_REQUEST_FAILURE_ID) || (id == DIALOG_CC_SYNC_REQUEST_SUCCESS_ID)) {
            ((AlertDialog) dialog).setMessage(this.creditCardSyncRequestResultMsg);
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onBackPressed() {
        // `super` is not called, so back never closes the screen directly; the screen closes
        // through the result dialog after the sync request, or through no path at all if saving
        // stops at a dialog.
        log("onBackPressed: entered");

        if (this.saveData()) {
            this.requestCreditCardTransactions();
        } else {
            log("failed to save data, keeping the screen opened");
            // just do nothing
        }
    }

    @Override
    protected boolean onToolbarBtnClick(View v) {
        super.onToolbarBtnClick(v);

        // Passes the `saveData` outcome back to the base class: false whenever a dialog has taken
        // over the flow.
        return this.saveData();
    }

    /**
     * Returns true only when card data was flushed and settings were saved with no dialog needed;
     * on false, the dialog that was shown carries the flow on.
     */
    private boolean saveData() {
        log("saveData: entered");

        final boolean result;

        // The `Settings` object is only changed in memory here; nothing is written until
        // `saveSettings` runs, either below or from a dialog handler.
        final boolean autoSync = this.autoSyncCheckBox.isChecked();
        this.settings.setAutoSyncCreditCardExpenses(autoSync);
        // The picker's date is cut back to the start of that day, so any time of day on the chosen
        // date gives the same stored value.
        this.settings.setCC_SyncSinceDate(DateHelper.getStartOfTheDay(DateHelper.getDate(this.datePicker))); // seconds set to zero too

        // Holds the card's monitor while all its credentials and save flags are written, so code
        // that synchronizes on the same card sees them together.
        synchronized (this.amexCard) {
            this.amexCard.setNumber(this.getCardNumber());
            this.amexCard.setUsername(this.username.getText().toString().trim());
            this.amexCard.setPassword(this.getPassword());

            this.amexCard.setSaveNumber(this.saveCardNumberCheckBox.isChecked());
            this.amexCard.setSaveUsername(this.saveUsernameCheckBox.isChecked());
            this.amexCard.setSavePassword(this.savePasswordCheckBox.isChecked());

            this.amexCard.processSaveAttributeStates();
        }

        try {
            this.cardManager.flushToSettings();
        } catch (final PersistCardsDataException e) {
            log("saveData: failed to persist cards data", e);

            // The error text includes the cause's `toString`, for example "Failed to persist cards
            // data.\n\nDetails: " followed by the cause, or "null" if the exception has no cause.
            this.persistCardsDataErr = "Failed to persist cards data.\n\n" + "Details: " + e.getCause();
            this.showDialog(DIALOG_PERSIST_CARD_DATA_ERR_ID);

            return false;
        }
        {
            // In this branch settings are not saved here. The warning dialog's handler saves them.
            if (autoSync && !this.amexCard.areAllSaveOptionsEnabled()) {
                this.showDialog(DIALOG_SOME_DATA_NOT_SAVED_FOR_AUTOSYNC_WARN_ID);

                result = false;
            } else {
                this.saveSettings();

                result = true;
            }
        }

        return result;
    }

    /**
     * A failed save is only logged, so callers go on to request the sync with whatever is stored.
     */
    private void saveSettings() {
        try {
            this.settings.save();
        } catch (final Settings.SettingsNotSavedException e) {
            log("saveData: failed to save settings", e);
        }
    }

    private void requestCreditCardTransactions() {
        // Each request builds a new task, because an `AsyncTask` instance can be executed only
        // once.
        new CreditCardSyncRequestTask().execute();
    }

    private String getCardNumber() {
        // Reads whichever twin of the pair is currently shown, so the value matches what the user
        // sees whether or not the number is unmasked.
        final EditText editText = (this.cardNumber.getVisibility() == View.VISIBLE? this.cardNumber : this.cardNumberVisible);
        return editText.getText().toString().trim();
    }

    private String getPassword() {
        final EditText editText = (this.password.getVisibility() == View.VISIBLE? this.password : this.passwordVisible);
        return editText.getText().toString().trim();
    }

    /**
     * Runs the sync request in the background, with a non-cancellable progress dialog on screen,
     * and turns the outcome into the message for the result dialog.
     */
    private class CreditCardSyncRequestTask extends AsyncTask<Void, Void, CreditCardSyncRequestTaskResult> {

        private static final String TAG = "SyviVo Expense: CreditCardSyncRequestTask";

        private ProgressDialog progress;

        /**
         * Set when the task is built, before `execute`; `onPostExecute` undoes this either at once
         * or from its polling thread.
         */
        CreditCardSyncRequestTask() {
            CreditCardSyncSettingsActivity.this.setPersistent(true);
        }

        @Override
        protected void onCancelled() {
            this.log("onCancelled: entered");
        }

        @Override
        protected void onPreExecute() {
            this.log("onPreExecute: entered");

            this.progress = new ProgressDialog(CreditCardSyncSettingsActivity.this);
            this.progress.setMessage(CreditCardSyncSettingsActivity.this.getString(R.string.credit_card_sync_progress_popup_msg));
            this.progress.setIndeterminate(true);
            this.progress.setCancelable(false);
            this.progress.show();
        }

        @Override
        protected CreditCardSyncRequestTaskResult doInBackground(Void... params) {
            this.log("doInBackground: entered");

            CreditCardSyncRequestTaskResult result;
            try {
                // Runs on a background thread with the activity passed in as a `Context`.
                final CreditCardSyncRequestResult requestResult = CreditCardExpensesRequester.perform(CreditCardSyncSettingsActivity.this.settings,
                        CreditCardSyncSettingsActivity.this);
                result = new CreditCardSyncRequestTaskResult(requestResult);
            } catch (final CreditCardExpensesRequesterException e) {
                this.log("doInBackground: failed", e);
                // The requester's wrapper exception is unwrapped, so `onPostExecute` matches on
                // the underlying cause.
                result = new CreditCardSyncRequestTaskResult(e.getCause());
            } catch (final Throwable e) {
                this.log("doInBackground: failed", e);
                result = new CreditCardSyncRequestTaskResult(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final CreditCardSyncRequestTaskResult result) {
            this.log("onPostExecute: entered with " + result);

            // The progress dialog is dismissed before any result dialog is shown.
            this.progress.dismiss();

            // There are two levels of success: the task finished without an exception, and then
            // the request result itself may report success or failure.
            if (result.isSuccess()) {
                final CreditCardSyncRequestResult requestResult = result.getResult();

                CreditCardSyncSettingsActivity.this.creditCardSyncRequestResultMsg = requestResult.getUserMessage(CreditCardSyncSettingsActivity.this);

                if (requestResult.isSuccess()) {
                    // Only a request that the request result marks as successful flags the app for
                    // a two-way sync.
                    CreditCardSyncSettingsActivity.this.getApp().setOutOfOrderTwoWaySyncRequested(true);
                    CreditCardSyncSettingsActivity.this.showDialog(DIALOG_CC_SYNC_REQUEST_SUCCESS_ID);
                } else {
                    CreditCardSyncSettingsActivity.this.showDialog(DIALOG_CC_SYNC_REQUEST_FAILURE_ID);
                }
            } else {
                final String details;

                final Throwable cause = result.getError();
                // For a `NoInternetException` with message "M", `details` becomes "M" followed by
                // a space and the try-again text; the final message is the failure base text, a
                // space, then `details`.
                if (cause instanceof NoInternetException) {
                    details = cause.getMessage() + ' ' + CreditCardSyncSettingsActivity.this.getString(R.string.please_try_again_later);
                } else if (cause instanceof UnexpectedHTTPResponseCodeException) {
                    details = cause.getMessage();
                } else if (cause instanceof BlankCredentialsException) {
                    details = CreditCardSyncSettingsActivity.this.getString(R.string.blank_credentials_exception_msg);
                } else if (cause instanceof InvalidCredentialsException) {
                    details = CreditCardSyncSettingsActivity.this.getString(R.string.credit_card_sync_invalid_credentials_err_msg);
                } else {
                    details = cause.toString();
                }

                CreditCardSyncSettingsActivity.this.creditCardSyncRequestResultMsg = CreditCardSyncSettingsActivity.this.getString(R.string.credit_card_sync_failure_base_msg) +
                          ' ' + details;

                CreditCardSyncSettingsActivity.this.showDialog(DIALOG_CC_SYNC_REQUEST_FAILURE_ID);
            }


            // If the activity is running, persistence is dropped right away; otherwise a polling
            // thread waits for it to come back.
            if (!CreditCardSyncSettingsActivity.this.stopped) {
                CreditCardSyncSettingsActivity.this.setPersistent(false);
            } else {
                this.log("onPostExecute: Activity is stopped, so wait till Activity is on again");

                // Polls the volatile flag every 100 ms; an interrupt is ignored, so the loop only
                // ends when `onResume` or `onDestroy` clears the flag.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (CreditCardSyncSettingsActivity.this.stopped) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // just ignore
                            }
                        }

                        CreditCardSyncRequestTask.this.log("Activity is on now, so making it not persistent");
                        // Runs on the polling thread, not the UI thread.
                        CreditCardSyncSettingsActivity.this.setPersistent(false);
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
}
