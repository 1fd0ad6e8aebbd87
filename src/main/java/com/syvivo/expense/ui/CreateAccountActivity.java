/*
 * Lets a user enter a login and password, checks them, stores them in settings and posts them to a
 * registration server, then moves on to the expense list or exits the app. Three background tasks
 * can be started from this screen: account creation, password reset, and preparing a support
 * e-mail with the device log attached. When instance state is saved, each running task is
 * cancelled and flagged in the bundle, then started again in onRestoreInstanceState or, if the
 * same instance comes back, in onResume. If the typed login differs from the one the screen opened
 * with, the user is first asked about merging accounts, and either answer leads back to account
 * creation with that question skipped once. Finishing always goes through customFinish, which,
 * when the stored login has changed, first rewrites filed-by records in the local database through
 * UpdateFiledByTask and only then finishes.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.CreateAccountTaskException;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.CreateAccountTaskParams;
import com.syvivo.expense.model.CreateAccountTaskResult;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DeviceType;
import com.syvivo.expense.util.EmailExtractor;
import com.syvivo.expense.util.EmailIntentHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.SycnLoopServiceStarter;
import com.syvivo.expense.util.ToastHelper;
import com.syvivo.expense.util.asynctask.resetpass.PasswordReseterActivity;
import com.syvivo.expense.util.asynctask.resetpass.ResetPasswordTask;
import com.syvivo.expense.util.asynctask.resetpass.ResetPasswordTaskParams;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;
import com.syvivo.expense.util.ui.WelcomWizardUiUtils;
import com.syvivo.expense.util.validator.CredentialsValidator;
import com.syvivo.expense.util.validator.LoginValidator;
import com.syvivo.expense.util.validator.PasswordValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CreateAccountActivity extends BaseActivity implements View.OnClickListener, PasswordReseterActivity {
	
	
	/**
	 * Keys under which onSaveInstanceState stores task flags, dialog texts and start-up values;
	 * they are read back in onCreate, onRestoreInstanceState and the task restore helpers.
	 */
	private static final String STATE_CREATE_ACCOUNT_ERROR_MSG = "CreateAccountTask.errMsg";
	
	private static final String STATE_RESET_PASSWORD_MSG = "ResetPasswordTask.msg";
	
	private static final String STATE_CREATE_ACCOUNT_IN_PROGRESS = "CreateAccountTask.inprogress";
	
	private static final String STATE_RESET_PASSWORD_IN_PROGRESS = "ResetPasswordTask.inprogress";
	
	/**
	 * Serves both as the intent extra read in onCreate and as the key for the same flag in saved
	 * state.
	 */
	private static final String DISPLAY_CREDENTIAL_CHECK_ERROR = "displayCredentialCheckError";
	
	private static final String STATE_WAS_LOGIN_ERROR = "wasLoginError";
	
	private static final String STATE_ASK_FOR_ACCOUNT_MERGE = "askForAccountMerge";
	
	private static final String STATE_MERGE_ACCOUNTS_SUPPORT_MSG = "mergeAccountsSupportMsg";
	
	private static final String STATE_MERGE_ACCOUNTS_DIALOG_MSG = "mergeAccountsDialogMsg";
	
	private static final String STATE_OLD_LOGIN_FOR_ACCOUNT_MERGE = "oldLoginForAccountMerge";
	
	private static final String STATE_MERGE_ACCOUNTS_EMAIL_IN_PROGRESS = "MergeAccountsSupportEmailTask.inprogress";
	
	private static final String STATE_USE_ASTERISKS_IN_PASSWORD = "useAsterisksInPassword";
	
	private static final String STATE_OLD_LOGIN_FOR_FILED_BY_UPDATE = "oldLoginForFiledByUpdate";

	private static final String STATE_CHECK_FOR_FILED_BY_UPDATE_NEED = "checkForFiledByUpdateNeed";
	
	/**
	 * Options menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_RESET_PASSWORD = 1;
	
	private static final int MENU_ITEM_CREATE_ACCOUNT = 2;
	
	/**
	 * Request codes that let onActivityResult tell the EULA screen apart from the support e-mail
	 * chooser.
	 */
	private static final int EULA_LINK_REQUEST_CODE = 0;
	
	private static final int MERGE_ACCOUNTS_SUPPORT_EMAIL_REQUEST_CODE = 1;
	
	/**
	 * Boolean extra that startApplication puts on the expense list intent when this screen was
	 * opened during start-up.
	 */
	public static final String CHECK_EXPENSE_COUNT = "check_expense_count";
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog; the create-failure, reset-password and
	 * merge dialogs get fresh text in onPrepareDialog each time they are shown.
	 */
	private static final int DIALOG_INVALID_LOGIN_ID = 0;
	
	private static final int DIALOG_INVALID_PASSWORD_ID = 1;
	
	private static final int DIALOG_CREATE_ACCOUNT_SUCCESS_ID = 2;
	
	private static final int DIALOG_CREATE_ACCOUNT_FAILURE_ID = 3;
	
	private static final int DIALOG_CREDENTIAL_CHECK_ERROR_ID = 4;
	
	private static final int DIALOG_RESET_PASSWORD_SUCCESS_ID = 5;
	
	private static final int DIALOG_RESET_PASSWORD_FAILURE_ID = 6;
	
	private static final int DIALOG_MERGE_ACCOUNTS_ID = 7;
	
	public static final int MIN_USERNAME_LENGTH = 1;

	public static final int MIN_PASSWORD_LENGTH = 6;
	
	private EditText login;
	
	private EditText password;

	/**
	 * true until the first back press, which retries account creation instead of finishing
	 */
	private boolean _firstError = true;

	/**
	 * helper variable to see if this Activity was created for result
	 */
	private boolean startedForResult;
	
	/**
	 * Bundle from the last onSaveInstanceState. onRestoreInstanceState clears it; if it is still
	 * set in onResume, this instance was not recreated, so the tasks cancelled at save time are
	 * restarted from it.
	 */
	private Bundle savedState;
	
	/**
	 * Current account creation task; set to null when it is saved into a bundle or cancelled.
	 */
	private CreateAccountTask createAccountTask;
	
	private ProgressDialog createAcccountProgressDialog;
	
	/**
	 * Error text of the last failed creation, set in CreateAccountTask.onPostExecute and placed
	 * into the failure dialog by onPrepareDialog.
	 */
	private String createAccountTaskErrMsg;
	
	private ResetPasswordTask resetPasswordTask;
	
	private ProgressDialog resetPasswordProgressDialog;
	
	/**
	 * Set through setResetPasswordResultMsg and used as the message of both reset-password
	 * dialogs.
	 */
	private String resetPasswordTaskResultMsg;
	
	/**
	 * Starts from the intent extra; onResume shows the credential check dialog once while it is
	 * true and then clears it.
	 */
	private boolean displayCredentialCheckError;
	
	/**
	 * Message of the credential check error dialog, taken from the intent or passed to
	 * showCredentialCheckErrorDialog.
	 */
	private String credentialCheckError;
	
	/**
	 * True after a failed validation or a failed server attempt, false after a successful one;
	 * when true, the finisher in customFinish does not exit the app even if the stored credentials
	 * are insufficient.
	 */
	private boolean wasLoginError;
	
	private Button createAccountBtn;
	
	private Button eulaLinkBtn;

	/**
	 * Set when onStop() is called and reset in onResume() and onDestroy().
	 */
	private volatile boolean stopped;
	
	/**
	 * From the "inStartup" intent extra; when true, saveDataAndFinish does not start the sync loop
	 * and the finisher opens the expense list instead.
	 */
	private boolean inStartup;
	
	/**
	 * True when the screen opened with a non-empty login; a different login typed later then
	 * raises the merge dialog before any request is sent.
	 */
	private boolean askForAccountMerge;
	
	private String oldLoginForAccountMerge;
	
	/**
	 * Body text placed at the top of the support e-mail; it is read by
	 * MergeAccountsSupportEmailTask on its background thread.
	 */
	private String mergeAccountsSupportMsg;
	
	/**
	 * Text shown in the merge dialog, built together with the support text in
	 * startCreateAccountTask.
	 */
	private String mergeAccountsDialogMsg;
	
	private MergeAccountsSupportEmailTask mergeAccountsSupportEmailTask;
	
	private ProgressDialog mergeAccountsSupportEmailProgressDialog;
	
	/**
	 * One-shot bypass of the merge question, set after the user answers it and cleared as soon as
	 * startCreateAccountTask passes that check.
	 */
	private boolean skipAccountMergeCheck;
	
	/**
	 * True when a password was already present at a clean start; the password field is then
	 * masked, otherwise its text stays visible.
	 */
	private boolean useAsterisksInPassword = false;
	
	/*
	 * login the activity started with; filed-by records of this login are moved
	 * to the new login when it changes
	 */
	private String oldLoginForFiledByUpdate;

	/**
	 * True when the screen opened with a non-empty login; together with oldLoginForFiledByUpdate
	 * it decides in customFinish whether UpdateFiledByTask runs.
	 */
	private boolean checkForFiledByUpdateNeed;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_activity);
		LinearLayout container = (LinearLayout) findViewById(R.id.caa_container);
		// Padding is twice the wizard border width on every side, e.g. a border of 3 px gives 6 px
		// of padding.
		int padding = 2 * WelcomWizardUiUtils.getBgBorderWidth(this);
		container.setPadding(padding, padding, padding, padding);
		Intent intent = getIntent();
		inStartup = intent.getBooleanExtra("inStartup", false);
		log("onCreate: inStartup = " + inStartup);
		displayCredentialCheckError = intent.getBooleanExtra(DISPLAY_CREDENTIAL_CHECK_ERROR, false);
		credentialCheckError = intent.getStringExtra("credentialCheckError");
		login = (EditText) findViewById(R.id.create_account_login);
		password = (EditText) findViewById(R.id.create_account_password_visible);
		String _login;
		String _password;
		// Credentials passed in by the caller mean the screen was started for a result: they are
		// trimmed, and the finisher later sets RESULT_OK. Otherwise the stored settings fill the
		// fields.
		if(intent.getBooleanExtra("credentialsProvided", false)) {
			startedForResult = true;
			_login = intent.getStringExtra("login");
			_password = intent.getStringExtra("password");
			if(_login != null) {
				_login = _login.trim();
			}
			if(_password != null) {
				_password = _password.trim();
			}
		}
		else{
			_login = settings.getLogin();
			_password = settings.getPassword();
		}
		// On a clean start the merge and filed-by checks are armed only when a login already
		// exists. E.g. a stored login "alpha" with an empty password gives askForAccountMerge
		// true, both old logins "alpha", and an unmasked password field. On recreation the same
		// values come from the bundle, so they still describe the login the screen first opened
		// with, not what was typed since.
		if(isCleanStart) {
			askForAccountMerge = !TextUtils.isEmpty(_login);
			if(askForAccountMerge) {
				oldLoginForAccountMerge = _login;
			}
			checkForFiledByUpdateNeed = !TextUtils.isEmpty(_login);
			if(checkForFiledByUpdateNeed) {
				oldLoginForFiledByUpdate = _login;
			}
			useAsterisksInPassword = !TextUtils.isEmpty(_password);
		}
		else { // restoring from previous state
			askForAccountMerge = savedInstanceState.getBoolean(STATE_ASK_FOR_ACCOUNT_MERGE);
			oldLoginForAccountMerge = savedInstanceState.getString(STATE_OLD_LOGIN_FOR_ACCOUNT_MERGE);
			useAsterisksInPassword = savedInstanceState.getBoolean(STATE_USE_ASTERISKS_IN_PASSWORD);
			checkForFiledByUpdateNeed = savedInstanceState.getBoolean(STATE_CHECK_FOR_FILED_BY_UPDATE_NEED);
			oldLoginForFiledByUpdate = savedInstanceState.getString(STATE_OLD_LOGIN_FOR_FILED_BY_UPDATE);
		}
		if(useAsterisksInPassword) {
			password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		//auto populating login with the device e-mail if login is empty
		if(TextUtils.isEmpty(_login)) {
			// The device e-mail is filled in after the merge and filed-by values are set, so on a
			// clean start a login found this way arms neither the merge question nor a filed-by
			// update.
			String email = EmailExtractor.getEmail(this);
			if(email != null) {
				_login = email.trim();
			}
		}
		log("onCreate: _login = '" + _login + "'");
		log("onCreate: _password is " + (TextUtils.isEmpty(_password) ? "empty" : "set"));
		login.setText(_login);
		password.setText(_password);
		// Both fields get the space filter from InputFilterHelper.
		InputFilterHelper.addSpaceFilter(login);
		InputFilterHelper.addSpaceFilter(password);
		createAccountBtn = (Button) findViewById(R.id.create_account_btn);
		eulaLinkBtn = (Button) findViewById(R.id.eula_link);
		createAccountBtn.setOnClickListener(this);
		eulaLinkBtn.setOnClickListener(this);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving a task cancels it if it is still pending or running and records it in the bundle;
		// the same bundle is kept in savedState so onResume can restart the tasks if this instance
		// resumes without being recreated.
		saveCreateAccountTaskState(outState);
		saveResetPasswrodTaskState(outState);
		savedState = outState;
		outState.putString(STATE_CREATE_ACCOUNT_ERROR_MSG, createAccountTaskErrMsg);
		outState.putString(STATE_RESET_PASSWORD_MSG, resetPasswordTaskResultMsg);
		outState.putBoolean(DISPLAY_CREDENTIAL_CHECK_ERROR, displayCredentialCheckError);
		outState.putBoolean(STATE_WAS_LOGIN_ERROR, wasLoginError);
		outState.putBoolean(STATE_ASK_FOR_ACCOUNT_MERGE, askForAccountMerge);
		outState.putString(STATE_OLD_LOGIN_FOR_ACCOUNT_MERGE, oldLoginForAccountMerge);
		outState.putString(STATE_MERGE_ACCOUNTS_DIALOG_MSG, mergeAccountsDialogMsg);
		outState.putString(STATE_MERGE_ACCOUNTS_SUPPORT_MSG, mergeAccountsSupportMsg);
		outState.putBoolean(STATE_USE_ASTERISKS_IN_PASSWORD, useAsterisksInPassword);
		outState.putBoolean(STATE_CHECK_FOR_FILED_BY_UPDATE_NEED, checkForFiledByUpdateNeed);
		outState.putString(STATE_OLD_LOGIN_FOR_FILED_BY_UPDATE, oldLoginForFiledByUpdate);
		// Only a flag is stored for the e-mail task; the support text it needs is already saved
		// under its own key above.
		saveMergeAccountsSupportEmailTask(outState);
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreCreateAccountTaskState(savedInstanceState);
		restoreResetPasswordTaskState(savedInstanceState);
		// Clearing savedState keeps onResume from starting the same tasks a second time.
		savedState = null;
		createAccountTaskErrMsg = savedInstanceState.getString(STATE_CREATE_ACCOUNT_ERROR_MSG);
		resetPasswordTaskResultMsg = savedInstanceState.getString(STATE_RESET_PASSWORD_MSG);
		displayCredentialCheckError = savedInstanceState.getBoolean(DISPLAY_CREDENTIAL_CHECK_ERROR);
		wasLoginError = savedInstanceState.getBoolean(STATE_WAS_LOGIN_ERROR);
		mergeAccountsDialogMsg = savedInstanceState.getString(STATE_MERGE_ACCOUNTS_DIALOG_MSG);
		mergeAccountsSupportMsg = savedInstanceState.getString(STATE_MERGE_ACCOUNTS_SUPPORT_MSG);
		// The e-mail task is restarted after mergeAccountsSupportMsg is restored, since its
		// background work builds the e-mail body from that field.
		restoreMergeAccountsSupportEmailTask(savedInstanceState);
	}
	
	protected void onResume() {
		super.onResume();
		// A non-null savedState means state was saved without a following onRestoreInstanceState,
		// so the tasks cancelled at save time are started again from that bundle.
		if(savedState != null) { // previous state not processed yet
			restoreCreateAccountTaskState(savedState);
			restoreResetPasswordTaskState(savedState);
			restoreMergeAccountsSupportEmailTask(savedState);
			savedState = null;
		}
		// The credential check dialog appears at most once per request, because the flag is
		// cleared right after showing it.
		if(displayCredentialCheckError) {
			showDialog(DIALOG_CREDENTIAL_CHECK_ERROR_ID);
			displayCredentialCheckError = false;
		}
		// Clearing stopped releases a thread in UpdateFiledByTask that is waiting to post the
		// finisher.
		if(stopped) {
			stopped = false;
		}
	}
	
	protected void onStop() {
		super.onStop();
		stopped = true;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Clearing stopped also releases that waiting thread; each cancel helper then dismisses
		// its popup and cancels its task only if it is running.
		stopped = false;
		cancelCreateAccountTask();
		cancelResetPasswordTask();
		cancelMergeAccountsSupportEmailTask();
	}
	
	public void onClick(View v) {
		log("onClick: entered");
		if(v == createAccountBtn) {
			log("onClick: createAccountBtn clicked");
			startCreateAccountTask();
		}
		else if (v == eulaLinkBtn){
			log("onClick: eulaLinkBtn clicked");
			// The EULA screen's result comes back to onActivityResult, where a cancelled result
			// closes this screen and exits.
			Intent intent = new Intent(this, EulaActivity.class);
			startActivityForResult(intent, EULA_LINK_REQUEST_CODE);
		}
		else {
			log("onClick: smth uninterested for us was clicked");
		}
		log("onClick: passed");
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED from the EULA screen ends the flow; any other EULA result is
		// ignored.
		if(requestCode == EULA_LINK_REQUEST_CODE && resultCode == RESULT_CANCELED) { //user refused to accept Eula
			log("onActivityResult: user did not accept Eula, so going to finish..");
			finish();
			exitApp();
		}
		else if(requestCode == MERGE_ACCOUNTS_SUPPORT_EMAIL_REQUEST_CODE) {
			// Any result from the e-mail chooser, whether or not a message was sent, continues
			// with account creation and skips the merge question once.
			log("onActivityResult: we came from MERGE_ACCOUNTS_SUPPORT_EMAIL sending");
			skipAccountMergeCheck = true;
			startCreateAccountTask();
		}
	}
	
	/**
	 * The first back press retries account creation; later ones save
	 * the entered credentials and finish the activity.
	 */
	public void onBackPressed() {
	    log("onBackPressed");
	    // _firstError is never set back to true, so from the second press on, back always saves
	    // the fields and finishes. E.g. a first press with an invalid login only shows the
	    // invalid-login dialog; a second press stores whatever was typed.
	    if(_firstError) {
	    	_firstError = false;
	    	startCreateAccountTask();
	    }
	    else {
	    	saveDataAndFinish();
	    }
	}
	
	public void showCredentialCheckErrorDialog(String msg) {
		// Clearing the flag keeps onResume from showing the same dialog again.
		this.credentialCheckError = msg;
		showDialog(DIALOG_CREDENTIAL_CHECK_ERROR_ID);
		displayCredentialCheckError = false;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Both validation dialogs share one title and differ only in the message, which is chosen
		// by id.
		if(id == DIALOG_INVALID_LOGIN_ID || id == DIALOG_INVALID_PASSWORD_ID) {
			AlertDialog alertDialog = AlertDialogHelper.getDialog((byte) 0, 
					this, id, getString(R.string.create_account_sign_in_failed), null); 
			dialog = alertDialog;
			if(id == DIALOG_INVALID_LOGIN_ID) {
				alertDialog.setMessage(getString(R.string.login_validator_err_msg));
			}
			else if(id == DIALOG_INVALID_PASSWORD_ID) {
				alertDialog.setMessage(getString(R.string.password_validator_err_msg));
			}
		}
		else if(id == DIALOG_CREATE_ACCOUNT_FAILURE_ID) {
			dialog = AlertDialogHelper.getDialog((byte) 0, this, id, 
					getString(R.string.create_account_failure_title), null);
		}
		else if(id == DIALOG_CREATE_ACCOUNT_SUCCESS_ID) {
			// Pressing OK and cancelling both dismiss the success dialog and continue into
			// customFinish.
			AlertDialog alertDialog = AlertDialogHelper.getDialog((byte) 1, this, id, 
					getString(R.string.create_account_success_title),
					getString(R.string.create_account_success_msg));
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dismissDialog(DIALOG_CREATE_ACCOUNT_SUCCESS_ID);
					customFinish();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_CREATE_ACCOUNT_SUCCESS_ID);
					customFinish();
				}
			});
			dialog = alertDialog;
		}
		else if(id == DIALOG_CREDENTIAL_CHECK_ERROR_ID) {
			dialog = AlertDialogHelper.getDialog((byte) 0, 
					this, 
					id, 
					getString(R.string.create_account_sign_in_failed),
					credentialCheckError);
		}
		else if(id == DIALOG_RESET_PASSWORD_FAILURE_ID) {
			dialog = AlertDialogHelper.getDialog((byte) 0, this, id,
					getString(R.string.reset_password_failure_title), null);
		}
		else if(id == DIALOG_RESET_PASSWORD_SUCCESS_ID) {
			dialog = AlertDialogHelper.getDialog((byte) 1, this, id,
					"", null);
		}
		else if(id == DIALOG_MERGE_ACCOUNTS_ID) {
			// Pressing No and cancelling both clear the merge texts and retry creation with the
			// merge check skipped, so the new login is used without a support e-mail.
			final Runnable canceller = new Runnable() {
				@Override
				public void run() {
					mergeAccountsSupportMsg = null;
					mergeAccountsDialogMsg = null;
					skipAccountMergeCheck = true;
					startCreateAccountTask();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(R.string.empty)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Yes prepares the support e-mail; the chooser's result then resumes account
					// creation through onActivityResult.
					mergeAccountsSupportEmailTask = (MergeAccountsSupportEmailTask) new MergeAccountsSupportEmailTask().execute();
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					canceller.run();
				}
				
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					canceller.run();
				}
			});
			dialog = builder.create();
		}
		else {
			// Ids not handled here are passed to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are created once per id and then reused, so texts that can change
		// between showings are set here before every show.
		if(id == DIALOG_CREATE_ACCOUNT_FAILURE_ID) {
			((AlertDialog)dialog).setMessage(createAccountTaskErrMsg);
		}
		else if(id == DIALOG_RESET_PASSWORD_FAILURE_ID || id == DIALOG_RESET_PASSWORD_SUCCESS_ID) {
			((AlertDialog)dialog).setMessage(resetPasswordTaskResultMsg);
		}
		else if(id == DIALOG_MERGE_ACCOUNTS_ID) {
			((AlertDialog)dialog).setMessage(mergeAccountsDialogMsg);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		log("onCreateOptionsMenu");
		menu.add(Menu.NONE, MENU_ITEM_CREATE_ACCOUNT, Menu.NONE, R.string.menu_create_account);
		menu.add(Menu.NONE, MENU_ITEM_RESET_PASSWORD, Menu.NONE, R.string.menu_reset_password);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		log("onOptionsItemSelected");
		int menuItemId = item.getItemId();
		switch(menuItemId) {
			case MENU_ITEM_RESET_PASSWORD: {
				// Reset password uses the trimmed login field and passes this activity to the task
				// as its PasswordReseterActivity; the reference is kept so the task can be saved
				// or cancelled.
				String userName = login.getText().toString().trim();
				ResetPasswordTaskParams params = new ResetPasswordTaskParams(userName, URLProvider.getResetPasswordURL(settings));
				resetPasswordTask = (ResetPasswordTask) new ResetPasswordTask(params, this).execute();
			}
			break;
			case MENU_ITEM_CREATE_ACCOUNT: {
				startCreateAccountTask();
			}
			break;
		}
		// The superclass is called for every item, including the two handled here.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Passes null to the superclass instead of the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    log("onConfigurationChanged");
	    // newConfig is forwarded to the superclass as received; nothing else in this screen reacts
	    // to the change.
	    super.onConfigurationChanged(newConfig);
	}
	
	public void showResetPasswordProgressPopup() {
		log("showResetPasswordProgressPopup: entered");
		// A popup that is already showing is reused, so a restarted task does not stack a second
		// one; the popup cannot be dismissed by the user.
		if(resetPasswordProgressDialog != null && resetPasswordProgressDialog.isShowing()) {
			log("showResetPasswordProgressPopup: popup was showing, so no need to 'reshow' it");
		}
		else {
			log("showResetPasswordProgressPopup: going to show popup..");
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.reset_password_progress_popup_msg));
			d.setIndeterminate(true);
			d.setCancelable(false);
			d.show();
			resetPasswordProgressDialog = d;
		}
		log("showResetPasswordProgressPopup: passed");
	}
	
	public void dismissResetPasswordProgressPopup() {
		log("dismissResetPasswordProgressPopup: entered");
		// The reference is dropped after dismissing, so the next show builds a new dialog.
		if(resetPasswordProgressDialog != null && resetPasswordProgressDialog.isShowing()) {
			resetPasswordProgressDialog.dismiss();
			resetPasswordProgressDialog = null;
			log("dismissResetPasswordProgressPopup: popup dissmissed");
		}
		else {
			log("dismissResetPasswordProgressPopup: nothing to dissmiss");
		}
	}
	
	public void setResetPasswordResultMsg(String msg) {
		resetPasswordTaskResultMsg = msg;
	}
	
	public void showResetPasswordFailureDialog() {
		showDialog(DIALOG_RESET_PASSWORD_FAILURE_ID);
	}

	public void showResetPasswordSuccessDialog() {
		showDialog(DIALOG_RESET_PASSWORD_SUCCESS_ID);
	}
	
	private void exitApp() { 
		// The exit flag is saved first; if saving fails, the failure is only logged and the
		// expense list is still brought forward.
		try {
			settings.setExitApp(true).save();
		} catch (Settings.SettingsNotSavedException e) {
			log("exitApp: failed to persist 'settings.setExitApp(true)' state", e);
		}
	    Intent intent = new Intent(this, ExpenseListActivity.class);
	    // CLEAR_TOP removes the activities above an existing ExpenseListActivity in the task
	    // instead of stacking a new copy on top.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}
	
	private void saveResetPasswrodTaskState(Bundle bundle) {
		log("saveResetPasswrodTaskState: entered");
		ResetPasswordTask task = resetPasswordTask;
		// A finished or absent task is not recorded. A pending or running one has its params read
		// before it is cancelled, so they can be written to the bundle; the reference is then
		// dropped.
		if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			log("saveResetPasswrodTaskState: passed, no need to save task");
		}
		else {
			ResetPasswordTaskParams params = task.getParams();
			task.cancel(true);
			bundle.putBoolean(STATE_RESET_PASSWORD_IN_PROGRESS, true);
			params.saveToBundle(bundle);
			resetPasswordTask = null;
			log("saveResetPasswrodTaskState: task saved");
		}
	}
	
	private void restoreResetPasswordTaskState(Bundle bundle) {
		log("restoreResetPasswordTaskState: entered");
		if(bundle.getBoolean(STATE_RESET_PASSWORD_IN_PROGRESS)) {
			log("restoreResetPasswordTaskState: going to restore task..");
			// A fresh task is built from the bundled params, because an AsyncTask instance can be
			// executed only once.
			ResetPasswordTaskParams params = new ResetPasswordTaskParams(bundle);
			resetPasswordTask = (ResetPasswordTask) new ResetPasswordTask(params, 
					this).execute();
		}
		else {
			log("restoreResetPasswordTaskState: passed, no need to restore task");
		}
	}
	
	/**
	 * this method is used to stop the task in case if user exits the Activity
	 */
	private void cancelResetPasswordTask() {
		dismissResetPasswordProgressPopup();
		// Only a task in RUNNING state is cancelled; the popup is dismissed in every case.
		if(resetPasswordTask != null && resetPasswordTask.getStatus() == AsyncTask.Status.RUNNING) {
			resetPasswordTask.cancel(true);
			resetPasswordTask = null;
		}
	}
	
	private void saveDataAndFinish() {
		log("saveDataAndFinish: entered");
		// Stored values are compared with the trimmed fields, and settings are written only if the
		// login or the password differs. E.g. stored "alpha"/"secret1" and fields "beta"/"secret1"
		// are saved, and outside start-up SycnLoopServiceStarter.start is called.
		String oldLogin = settings.getLogin();
		String oldPassword = settings.getPassword();
		log("saveDataAndFinish: oldLogin = '" + oldLogin + "'");
		log("saveDataAndFinish: oldPassword is " + (TextUtils.isEmpty(oldPassword) ? "empty" : "set"));
		String newLogin = login.getText().toString().trim();
		String newPassword = password.getText().toString().trim();
		log("saveDataAndFinish: newLogin = '" + newLogin + "'");
		log("saveDataAndFinish: newPassword is " + (TextUtils.isEmpty(newPassword) ? "empty" : "set"));
		if(!oldLogin.equals(newLogin) || !oldPassword.equals(newPassword)) {
			try {
				settings.setLogin(newLogin).setPassword(newPassword).save();
			} catch (Settings.SettingsNotSavedException e) {
				log("saveDataAndFinish: failed to save settings for user account", e);
			}
			if(!inStartup) {
				if(!oldLogin.equals(newLogin) || !oldPassword.equals(newPassword)) {
					SycnLoopServiceStarter.start(this);
				}
			}
		}
		// customFinish runs whether or not anything changed or the save succeeded.
		customFinish();		
		log("saveDataAndFinish: passed");
	}
	
	/**
	 * Finishes the activity; when the login has changed, filed-by records
	 * are updated first and the activity is finished afterwards.
	 */
	private void customFinish() {
		log("customFinish: entered, going to call finish()..");

		// The finisher sets the result before finish(). If the stored credentials do not allow app
		// start and the last attempt was not a login error, it exits the app; otherwise it opens
		// the expense list only during start-up.
		final Runnable finisher = new Runnable() {
			public void run() {
				if(startedForResult) {
					setResult(RESULT_OK);
				}
				finish();
				if(!CredentialsValidator.isAppStartAllowed(settings.getLogin(), settings.getPassword())
						&& !wasLoginError) {
					log("customFinish: insufficient credentials, going to exit the app..");
					exitApp();
				}
				else {
					if(inStartup) {
						startApplication();
					}
				}
			}
		};
		
		// Compares the login now in settings with the one the screen opened with. E.g. "alpha"
		// then "beta" runs UpdateFiledByTask, which calls the finisher after the database rewrite;
		// the same login, or no starting login, runs the finisher at once.
		String newLogin = settings.getLogin();
		if(checkForFiledByUpdateNeed && !oldLoginForFiledByUpdate.equals(newLogin)) {
			new UpdateFiledByTask(oldLoginForFiledByUpdate, newLogin, finisher).execute();
		}
		else {
			finisher.run();
		}
		
		log("customFinish: passed");
	}

	private void startApplication() {
		log("startApplication");
		Intent intent = new Intent(this, ExpenseListActivity.class);
		if(inStartup) {
			intent.putExtra(CHECK_EXPENSE_COUNT, true);
		}
		startActivity(intent);
	}
	
	private void startCreateAccountTask() {
		log("startCreateAccountTask: entered");
		// The login is checked before the password. Either failure moves focus to that field,
		// marks wasLoginError and shows its dialog, and no request is sent.
		String newLogin = login.getText().toString().trim();
		String newPassword = password.getText().toString().trim();
		log("startCreateAccountTask: newLogin = '" + newLogin + "'");
		log("startCreateAccountTask: newPassword is " + (TextUtils.isEmpty(newPassword) ? "empty" : "set"));
		boolean isLoginValid = LoginValidator.isValid(newLogin);
		log("startCreateAccountTask: isLoginValid = " + isLoginValid);
		if(!isLoginValid) {
			login.requestFocus();
			wasLoginError = true;
			showDialog(DIALOG_INVALID_LOGIN_ID);
		}
		else {
			boolean isPasswordValid = PasswordValidator.isValid(newPassword);
			log("startCreateAccountTask: isPasswordValid = " + isPasswordValid);
			if(!isPasswordValid) {
				password.requestFocus();
				wasLoginError = true;
				showDialog(DIALOG_INVALID_PASSWORD_ID);
			}
			else if(skipAccountMergeCheck || !askForAccountMerge || oldLoginForAccountMerge.equals(newLogin)) {
				skipAccountMergeCheck = false;
				String oldLogin = settings.getLogin();
				String oldPassword = settings.getPassword();
				log("startCreateAccountTask: oldLogin = '" + oldLogin + "'");
				log("startCreateAccountTask: oldPassword is " + (TextUtils.isEmpty(oldPassword) ? "empty" : "set"));
				// The typed credentials are stored before the request, so they stay in settings
				// even if the server rejects them.
				if(!oldLogin.equals(newLogin) || !oldPassword.equals(newPassword)) {
					try {
						settings.setLogin(newLogin).setPassword(newPassword).save();
					} catch (Settings.SettingsNotSavedException e) {
						log("startCreateAccountTask: failed to save settings for user account", e);
					}
				}
				//signing in is always requested, even if there were no changes in user settings
				CreateAccountTaskParams params = new CreateAccountTaskParams(newLogin, newPassword, 
						settings.getDeviceId(), settings.getPhoneNumber(), "", DeviceType.TYPE);
				// The reference is kept so saving or destroying the activity can cancel the task.
				createAccountTask = (CreateAccountTask) new CreateAccountTask(params).execute();
				log("startCreateAccountTask: passed");
			}
			else {
				mergeAccountsDialogMsg = getString(R.string.merge_accounts_dialog_msg, oldLoginForAccountMerge, newLogin);
				mergeAccountsSupportMsg = "I am changing my username from " + oldLoginForAccountMerge + " to " + newLogin;
				showDialog(DIALOG_MERGE_ACCOUNTS_ID);
			}
		}
	}
	
	private void saveCreateAccountTaskState(Bundle bundle) {
		log("saveCreateAccountTaskState: entered");
		CreateAccountTask task = createAccountTask;
		// Same rule as the reset task: only a pending or running task is recorded, with its params
		// read before the cancel.
		if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			log("saveCreateAccountTaskState: passed, no need to save task");
		}
		else {
			CreateAccountTaskParams params = task.getParams();
			task.cancel(true);
			bundle.putBoolean(STATE_CREATE_ACCOUNT_IN_PROGRESS, true);
			params.saveToBundle(bundle);
			createAccountTask = null;
			log("saveCreateAccountTaskState: task saved");
		}
	}
	
	private void cancelCreateAccountTask() {
		dismissCreateAccountProgressPopup();
		// Only a RUNNING task is cancelled; the popup is dismissed either way.
		if(createAccountTask != null && createAccountTask.getStatus() == AsyncTask.Status.RUNNING) {
			createAccountTask.cancel(true);
			createAccountTask = null;
		}
	}
	
	private void restoreCreateAccountTaskState(Bundle bundle) {
		log("restoreCreateAccountTaskState: entered");
		if(bundle.getBoolean(STATE_CREATE_ACCOUNT_IN_PROGRESS)) {
			log("restoreCreateAccountTaskState: going to restore task..");
			// Params come from the bundle, and a new task instance is started with them.
			CreateAccountTaskParams params = new CreateAccountTaskParams(bundle);
			createAccountTask = (CreateAccountTask) new CreateAccountTask(params).execute();
		}
		else {
			log("restoreCreateAccountTaskState: passed, no need to restore task");
		}
	}
	
	private void showCreateAccountProgressPopup() {
		log("showCreateAccountProgressPopup: entered");
		// An existing, showing popup is reused; the new popup cannot be dismissed by the user
		// while the request runs.
		if(createAcccountProgressDialog != null && createAcccountProgressDialog.isShowing()) {
			log("showCreateAccountProgressPopup: popup was showing, so no need to 'reshow' it");
		}
		else {
			log("showCreateAccountProgressPopup: going to show popup..");
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.create_account_progress_popup_msg));
			d.setIndeterminate(true);
			d.setCancelable(false);
			d.show();
			createAcccountProgressDialog = d;
		}
		log("showCreateAccountProgressPopup: passed");
	}
	
	private void dismissCreateAccountProgressPopup() {
		log("dismissCreateAccountProgressPopup: entered");
		if(createAcccountProgressDialog != null && createAcccountProgressDialog.isShowing()) {
			createAcccountProgressDialog.dismiss();
			createAcccountProgressDialog = null;
			log("dismissCreateAccountProgressPopup: popup dissmissed");
		}
		else {
			log("dismissCreateAccountProgressPopup: nothing to dissmiss");
		}
	}
	
	private void saveMergeAccountsSupportEmailTask(Bundle bundle) {
		log("saveMergeAccountsSupportEmailTask: entered");
		MergeAccountsSupportEmailTask task = mergeAccountsSupportEmailTask;
		// Nothing but a flag is saved, because this task takes no params and reads its text from
		// mergeAccountsSupportMsg.
		if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			log("saveMergeAccountsSupportEmailTask: passed, no need to save task");
		}
		else {
			task.cancel(true);
			bundle.putBoolean(STATE_MERGE_ACCOUNTS_EMAIL_IN_PROGRESS, true);
			mergeAccountsSupportEmailTask = null;
			log("saveMergeAccountsSupportEmailTask: task saved");
		}
	}
	
	private void cancelMergeAccountsSupportEmailTask() {
		dismissMergeAccountsSupportEmailProgressPopup();
		MergeAccountsSupportEmailTask task = mergeAccountsSupportEmailTask;
		// A task that is pending or already finished is left alone.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
			mergeAccountsSupportEmailTask = null;
		}
	}
	
	private void restoreMergeAccountsSupportEmailTask(Bundle savedInstanceState) {
		log("restoreMergeAccountsSupportEmailTask: entered");
		// The flag alone is enough to start a new e-mail task.
		if(savedInstanceState.getBoolean(STATE_MERGE_ACCOUNTS_EMAIL_IN_PROGRESS)) {
			log("restoreMergeAccountsSupportEmailTask: going to restore task..");
			mergeAccountsSupportEmailTask = (MergeAccountsSupportEmailTask) new MergeAccountsSupportEmailTask().execute();
		}
		else {
			log("restoreMergeAccountsSupportEmailTask: passed, no need to restore task");
		}
	}
	
	private void showMergeAccountsSupportEmailProgressPopup() {
		log("showMergeAccountsSupportEmailProgressPopup: entered");
		// An already showing popup is reused, so a restarted e-mail task shows just one.
		if(mergeAccountsSupportEmailProgressDialog != null && mergeAccountsSupportEmailProgressDialog.isShowing()) {
			log("showMergeAccountsSupportEmailProgressPopup: popup was showing, so no need to 'reshow' it");
		}
		else {
			log("showMergeAccountsSupportEmailProgressPopup: going to show popup..");
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.help_and_support_email_progress_popup_msg));
			d.setIndeterminate(true);
			d.setCancelable(false);
			d.show();
			mergeAccountsSupportEmailProgressDialog = d;
		}
		log("showMergeAccountsSupportEmailProgressPopup: passed");
	}
	
	private void dismissMergeAccountsSupportEmailProgressPopup() {
		log("dismissMergeAccountsSupportEmailProgressPopup: entered");
		if(mergeAccountsSupportEmailProgressDialog != null && mergeAccountsSupportEmailProgressDialog.isShowing()) {
			mergeAccountsSupportEmailProgressDialog.dismiss();
			mergeAccountsSupportEmailProgressDialog = null;
			log("dismissMergeAccountsSupportEmailProgressPopup: popup dissmissed");
		}
		else {
			log("dismissMergeAccountsSupportEmailProgressPopup: nothing to dissmiss");
		}
	}
	
	/**
	 * A utility class that checkes/registers a user onto a remote server.
	 *
	 */
	private class CreateAccountTask extends AsyncTask<Void, Void, CreateAccountTaskResult> {
		
		private static final String TAG = "ExampleCo Expense: CreateAccountTask";
		
		/**
		 * Endpoint that receives the form-encoded registration POST.
		 */
		private static final String URL = "https://api.example/a/bb_registerxml.php";
		
		/**
		 * Both messages are resolved in the constructor, so the background method only uses these
		 * stored strings.
		 */
		private final String responseEntityErrMsg;
		
		private final String unableToConnectToInetErrMsg;
		
		/**
		 * Kept so saveCreateAccountTaskState can write them into a bundle for a later restart.
		 */
		private CreateAccountTaskParams params;
		
		CreateAccountTask(CreateAccountTaskParams params) {
			this.params = params;
			Log.d(TAG, "in constructor: got params:\n" + params);
			responseEntityErrMsg = getString(R.string.response_entity_err_msg);
			unableToConnectToInetErrMsg = getString(R.string.internet_err_msg_unable_connect);
		}
		
		protected CreateAccountTaskResult doInBackground(Void... voids) {
			Log.d(TAG, "doInBackground: entered");
			HttpClient httpclient = null;
			CreateAccountTaskResult result;
			// Each expected failure (encoding, no network, protocol or I/O error, missing entity,
			// unreadable body) becomes a CreateAccountTaskException and then an error result, so
			// onPostExecute always gets a result object; success or failure of a reply is decided
			// by CreateAccountTaskResult from the response text.
			try {
				HttpPost post = new HttpPost(URL);
				post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				HttpEntity entity;
				try {
					entity = new UrlEncodedFormEntity(params.toPostList());
				} catch (UnsupportedEncodingException ex) {
					Log.e(TAG, "got error trying to get bytes from content string", ex);
					throw new CreateAccountTaskException(ex.toString());
				}
				post.setEntity(entity);
				Log.d(TAG, "Entity was set");
				httpclient = new DefaultHttpClient();
				// Connectivity is checked before the request, so with no network the user sees the
				// unable-to-connect message instead of a raw exception text.
				if(!ConnectivityHelper.isAnyNetworkConnected(CreateAccountActivity.this)) {
					Log.d(TAG, "no internet detected, so break the task..");
					throw new CreateAccountTaskException(unableToConnectToInetErrMsg);
				}
				Log.d(TAG, "going to execute request");
				HttpResponse httpResponse;
				try {
					httpResponse = httpclient.execute(post);
				} catch (ClientProtocolException ex) {
					Log.e(TAG, "got error trying to execute post", ex);
					throw new CreateAccountTaskException(ex.toString());
				} catch (IOException ex) {
					Log.e(TAG, "got error trying to execute post", ex);
					throw new CreateAccountTaskException(ex.toString());
				}
				Log.d(TAG, "going to get response HttpEntity..");
				HttpEntity responseEntity = httpResponse.getEntity();
				if(responseEntity == null) {
					Log.d(TAG, "responseEntity is null, going to throw CreateAccountTaskException..");
					throw new CreateAccountTaskException(responseEntityErrMsg) ;
				}
				Log.d(TAG, "going to get response String..");
				String response;
				try {
					// The response body is decoded as UTF-8.
					response = EntityUtils.toString(responseEntity, "UTF-8");
				} catch (ParseException ex) {
					Log.e(TAG, "got error trying to get response String from responseEntity", ex);
					throw new CreateAccountTaskException(ex.toString());
				} catch (IOException ex) {
					Log.e(TAG, "got error trying to get response String from responseEntity", ex);
					throw new CreateAccountTaskException(ex.toString());
				}
				Log.d(TAG, "got response:\n" + response);
				result = new CreateAccountTaskResult(response);
			}
			catch(CreateAccountTaskException ex) {
				Log.e(TAG, "got error in CreateAccountTask", ex);
				result = new CreateAccountTaskResult(ex);
			}
			finally {
				// The client is passed to safelyCloseHttpClient on every path, including when it
				// is still null because an earlier step failed.
				IOUtils.safelyCloseHttpClient(httpclient);
				Log.d(TAG, "doInBackground: passed finally block");
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute: entered, going to show popup..");
			// The progress popup is shown on the UI thread before the request starts.
			showCreateAccountProgressPopup();
		}
		
		@Override
		protected void onPostExecute(CreateAccountTaskResult result) {
			Log.d(TAG, "onPostExecute: entered, result = " + result + ", going to dismiss popup..");
			// On success, wasLoginError is cleared, a toast is shown, SycnLoopServiceStarter.start
			// is called and customFinish runs; on failure, the error text is stored for
			// onPrepareDialog before the failure dialog is shown.
			dismissCreateAccountProgressPopup();
			if(result.isSuccess()) {
				wasLoginError = false;
				String message = getString(R.string.create_account_success_msg);
				ToastHelper.showToast(getApplicationContext(), message);
				SycnLoopServiceStarter.start(CreateAccountActivity.this);
				customFinish();
			}
			else {
				createAccountTaskErrMsg = result.getErrorMessage();
				wasLoginError = true;
				showDialog(DIALOG_CREATE_ACCOUNT_FAILURE_ID);
			}
		}
		
		CreateAccountTaskParams getParams() {
			return params;
		}
		
	}
	
	/**
	 * Collects the app log and prepares a support e-mail intent
	 * about merging accounts, with the log attached.
	 *
	 */
	@SuppressWarnings("deprecation")
	private class MergeAccountsSupportEmailTask extends AsyncTask<Void, Void, Intent> {
		
		private static final String TAG = "ExampleCo Expense: MergeAccountsSupportEmailTask";
		
		/**
		 * Maximum number of log characters kept; only the tail of the log is attached.
		 */
		private static final int MAX_LOG_MESSAGE_LENGTH = 262144;
		
		protected Intent doInBackground(Void... voids) {
			// The help-and-support intent's body is kept below the support text, separated by a
			// blank line. E.g. a body "Device info" becomes the support text, a blank line, then
			// "Device info"; a missing body leaves the support text alone.
			Intent emailIntent = EmailIntentHelper.getHelpAndSupportEmailIntent(CreateAccountActivity.this);
        	String message = emailIntent.getStringExtra(Intent.EXTRA_TEXT);
    		if(message == null) {
    			message = "";
    		}
    		message = mergeAccountsSupportMsg + (message.length() > 0 ? "\n\n" : "") + message;
    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    		emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    "Expense Migration for ExampleCo Support");
    		
    		// A non-null errMsg means the SD card is not writable; it is raised as an IOException
    		// so it takes the same path as a failed log read.
    		String errMsg; // header for error message if any
    		Process proc = null;
    		BufferedReader reader = null;
			StringBuilder log = new StringBuilder();
    		try {
    			ArrayList<String> commandLine = new ArrayList<String>();
    			// logcat with -d dumps the current log and exits, so the read loop reaches end of
    			// stream; -v time adds a timestamp to every line.
    			commandLine.add("logcat");
    			commandLine.add("-d");
    			commandLine.add("-v");
    			commandLine.add("time");
  
    			proc = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
    			reader = new BufferedReader( new InputStreamReader(proc.getInputStream()));
    			String line;
    			while((line = reader.readLine()) != null) {
    				log.append(line);
    				log.append(IOUtils.LINE_SEPARATOR);
    			}
    			// Only the tail of the log is kept. E.g. 300000 characters give start 37856, which
    			// is deleted, leaving the last 262144; 1000 characters give start 0, and nothing
    			// is removed.
    			int start = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
    			if(start > 0) {
    				log.delete(0, start);
    			}
    		
	    		errMsg = null;
	        	if(IOUtils.isSDCardWritable()) {
	        		Log.d(TAG, "doInBackground: SDCard is OK");
	        		
	        		if(!IOUtils.isAppImagesDirPresent()) {
	        			Log.d(TAG, "doInBackground: AppImagesDir does not exist, going to create it..");
	        			IOUtils.createAppImagesDir();
	        			Log.d(TAG, "doInBackground: AppImagesDir created!");
	        		}
	        		else {
	        			Log.d(TAG, "doInBackground: AppImagesDir is already present");
	        		}
	        	}
	        	else {
	        		Log.d(TAG, "doInBackground: no writable SDCard, so show alert and return");
	        		errMsg = "SDCard either is not present or is not in a writable state.";
	        	}
	        	
	        	if(errMsg != null) {
	        		throw new IOException(errMsg);
	        	}
	        	
	        	// Any earlier log file is deleted, the trimmed log is written as UTF-8, and the
	        	// file's URI is attached as EXTRA_STREAM.
	        	if(IOUtils.FILE_LOG.exists()) {
	        		IOUtils.FILE_LOG.delete();
	        	}
	        	
	        	InputStream is = new ByteArrayInputStream(log.toString().getBytes("UTF-8"));
	        	IOUtils.saveFile(IOUtils.FILE_LOG, is);
	        	
	        	Uri uri = Uri.fromFile(IOUtils.FILE_LOG);
	        	emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
    		}
    		catch(IOException ex) {
    			// After any IOException, including the SD card case, the intent has no attachment;
    			// a note with the error is added to the body instead, so the e-mail can still be
    			// sent.
    			Log.e(TAG, "doInBackground: failed to collect log", ex);
    			message = emailIntent.getStringExtra(Intent.EXTRA_TEXT);
        		if(message == null) {
					message = "";
				}
				message += "\n\nFailed to collect the log: " + ex;
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    		}
    		finally {
    			// The reader is closed and the logcat process destroyed whether or not collecting
    			// the log succeeded.
    			IOUtils.safelyCloseCloseable(reader);
    			if(proc != null) {
    				proc.destroy();
    			}
    		}
    		return emailIntent;
		}
		
		@Override
		protected void onPreExecute() {
			showMergeAccountsSupportEmailProgressPopup();
		}
		
		@Override
		protected void onPostExecute(Intent intent) {
			dismissMergeAccountsSupportEmailProgressPopup();
			if(intent != null) {
				// The chooser is started with the merge request code, so its result resumes
				// account creation in onActivityResult.
				startActivityForResult(
			        	Intent.createChooser(intent, getString(R.string.help_and_support_email_task_chooser_title)),
			        	MERGE_ACCOUNTS_SUPPORT_EMAIL_REQUEST_CODE);
			}
		}
	}
	
	/**
	 * This task is executed when a user changes account (username)
	 * so that filedby records can be replaced
	 *
	 */
	private class UpdateFiledByTask extends AsyncTask<Void, Void, Void> {
		
		private static final String TAG = "ExampleCo Expense: UpdateFiledByTask";
		
		private final String oldLogin;
		
		private final String newLogin;
		
		/**
		 * Runnable to call once the update is done; customFinish passes its finisher here.
		 */
		private final Runnable postExecuter;
		
		private ProgressDialog progress;

		/**
		 * The activity is made persistent when the task is built and made non-persistent again
		 * right before postExecuter runs.
		 */
		UpdateFiledByTask(String oldLogin, String newLogin, Runnable postExecuter) {
			/*
			 * Setting activity to persistent mode
			 */
			setPersistent(true);
			this.oldLogin = oldLogin;
			this.newLogin = newLogin;
			this.postExecuter = postExecuter;
		}
		
		protected void onPreExecute() {
			log("onPreExecute: entered");
			// A non-cancellable progress dialog is kept in progress and dismissed in
			// onPostExecute.
			progress = new ProgressDialog(CreateAccountActivity.this);
			progress.setMessage(getString(R.string.update_filed_by_task_progress_msg));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			log("doInBackground: entered");
			/*
			 * IMPORTANT!
			 * Setting ExpenseListUser to All
			 */
			try {
				log("doInBackground: going to reset ExpenseListUser to All");
				// The expense list user is reset to "All" before records are rewritten; if saving
				// fails, it is only logged and the update still runs.
				settings.setExpenseListUser("All").save();
			} catch (Settings.SettingsNotSavedException e) {
				log("doInBackground: failed to persist settings after changing ExpenseListUser", e);
			}
			
			DBHelper dbHelper = new DBHelper(CreateAccountActivity.this);
			try {
				// Any exception is only logged and cleanup always runs, so onPostExecute calls the
				// finisher whether or not the rewrite succeeded.
				dbHelper.establishDb(true);
				dbHelper.updateFiledBy(this.oldLogin, this.newLogin);
			}
			catch(DBHelper.EstablishDBException ex) {
				log("doInBackground: failed to get DBHelper", ex);
			}
			catch(Exception ex) {
				log("doInBackground: got unexpected error", ex);
			}
			finally{
				dbHelper.cleanup();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing) {
			log("onPostExecute: entered");
			// The progress dialog is dismissed before deciding whether the finisher can run now.
			progress.dismiss();
			// If the activity is stopped, postExecuter is not run here. A background thread polls
			// `stopped` every 100 ms until onResume or onDestroy clears it, then posts postExecuter to the UI
			// thread. This is why `stopped` is volatile.
			if(!stopped) {
				/*
				 * Non-persisting activity
				 */
				setPersistent(false);
				postExecuter.run();
			}
			else {
				log("onPostExecute: Activity is stopped, so wait till Activity is on again");
				new Thread(new Runnable() {
					@Override
					public void run() {
						while(stopped) {
							// An interrupt is ignored, so the loop keeps waiting until stopped is
							// cleared.
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) { }
						}
						log("Activity is on now, so making it not persistent");
						setPersistent(false);
						// The finisher calls finish() and may start activities, so it is posted to
						// the UI thread just as the direct path runs it there.
						runOnUiThread(postExecuter);
					}
				}).start();
			}
		}
		
		/**
		 * Inside this task, log calls resolve to these two methods and use the task's own TAG.
		 */
		private void log(String msg) {
			Log.d(TAG, msg);
		}
		
		private void log(String msg, Throwable ex) {
			Log.e(TAG, msg, ex);
		}
	}
}
