/*
 * Shows the app's settings menu as a list of rows with an icon, a label and a description, and
 * sends each chosen row to another activity, to an information dialog, or to a background task
 * that builds a support email with the device log attached. A shared toolbar leaves for other
 * screens. Each toolbar handler starts its target, then releases Options and marks the tapped
 * button as pressed and disabled. The support task is tracked in a field. Saving state cancels a
 * live task and stores a flag, and restoring or resuming with that flag starts a new task. A
 * progress dialog is shown before the task runs and dismissed when it finishes or when the task is
 * cancelled on destroy.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syvivo.expense.R;
import com.syvivo.expense.model.MainSettingsListChoice;
import com.syvivo.expense.util.EmailIntentHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.ui.IconLabelDescriptionArrayAdapter;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Fields that are used here but not declared here, such as settings, savedState and
 * emailExpenseReportTask, are inherited from the base class.
 */
public class MainSettingsActivity extends BaseReportsInitiatorListActivity {

  /**
   * Each list row stores one of these constants, and processSelectedChoice dispatches on it. The
   * values only need to be distinct; their order does not have to match the list order.
   */
  private static final int CHOICE_TYPE_ABOUT = 0;
  private static final int CHOICE_TYPE_MY_PROFILE = 1;
  private static final int CHOICE_TYPE_MILEAGE_SETTINGS = 2;
  private static final int CHOICE_TYPE_TIME_TRACKING_SETTINGS = 3;
  private static final int CHOICE_TYPE_CURRENCY = 4;
  private static final int CHOICE_TYPE_CUSTOM_FIELD = 5;
  private static final int CHOICE_TYPE_CC_SYNC_SETTINGS = 6;
  private static final int CHOICE_TYPE_QUICKBOOKS = 7;
  private static final int CHOICE_TYPE_EXPENSE_RECORD_STORAGE = 8;
  private static final int CHOICE_TYPE_GENERAL_SETTINGS = 9;
  private static final int CHOICE_TYPE_SUPPORT = 10;

  /**
   * Bundle key whose true value means a support-email task was interrupted by a state save and
   * should be started again.
   */
  private static final String STATE_HELP_SUPPORT_EMAIL_IN_PROGRESS = "HelpAndSupportEmailTask.inprogress";
  
  private HighlightButton toolbarBtnHome, toolbarBtnNew, toolbarBtnReports, 
                          toolbarBtnGraphs, toolbarBtnSortFilter, toolbarBtnOptions;
  
  /**
   * Kept so a repeated show can reuse a visible dialog and dismiss can find it. It is reset to
   * null only after a real dismissal.
   */
  private ProgressDialog helpAndSupportEmailProgressDialog;
  
  /**
   * Holds the most recently started support task. It becomes null only when the task is cancelled
   * during save or destroy; a task that completes normally stays referenced with status FINISHED.
   */
  private HelpAndSupportEmailTask helpAndSupportEmailTask;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    
    // When the app is exiting, the activity finishes without building its UI, so the toolbar
    // fields below stay null.
    if (settings.isExitApp()) {
      finish();
    }
    else {

      setContentView(R.layout.main_settings_activity);

      Resources res = getResources();

      // Array order is the on-screen order. Each row carries its type constant, so clicks are
      // dispatched by type and not by position.
      MainSettingsListChoice [] choices = 
          {
            new MainSettingsListChoice(res.getDrawable(R.drawable.aboutpog),
                getString(R.string.main_settings_list_about),
                getString(R.string.main_settings_list_about_description),
                CHOICE_TYPE_ABOUT),
                
            new MainSettingsListChoice(res.getDrawable(R.drawable.myprofile),
                getString(R.string.main_settings_list_my_profile),
                getString(R.string.main_settings_list_my_profile_description),
                CHOICE_TYPE_MY_PROFILE),
                
            new MainSettingsListChoice(res.getDrawable(R.drawable.mileage),
                getString(R.string.main_settings_list_mileage_tracking),
                getString(R.string.main_settings_list_mileage_tracking_description),
                CHOICE_TYPE_MILEAGE_SETTINGS),

            new MainSettingsListChoice(res.getDrawable(R.drawable.time_tracking_expense_icon),
                getString(R.string.main_settings_list_billable_time_tracking),
                getString(R.string.main_settings_list_billable_time_tracking_description),
                CHOICE_TYPE_TIME_TRACKING_SETTINGS),
                
            new MainSettingsListChoice(res.getDrawable(R.drawable.currency),
                getString(R.string.main_settings_list_currency_exchange_rates),
                getString(R.string.main_settings_list_currency_exchange_rates_description),
                CHOICE_TYPE_CURRENCY),

            new MainSettingsListChoice(res.getDrawable(R.drawable.customfields),
                getString(R.string.main_settings_list_custom_fields),
                getString(R.string.main_settings_list_custom_fields_description),
                CHOICE_TYPE_CUSTOM_FIELD),
                
                new MainSettingsListChoice(res.getDrawable(R.drawable.creditcardsync),
                    getString(R.string.main_settings_list_credit_card_sync),
                    getString(R.string.main_settings_list_credit_card_sync_description),
                    CHOICE_TYPE_CC_SYNC_SETTINGS),
                    
                new MainSettingsListChoice(res.getDrawable(R.drawable.qb),
                    getString(R.string.main_settings_list_quickbooks),
                    getString(R.string.main_settings_list_quickbooks_description),
                    CHOICE_TYPE_QUICKBOOKS),    

            new MainSettingsListChoice(res.getDrawable(R.drawable.expensedata),
                getString(R.string.main_settings_list_expense_data),
                getString(R.string.main_settings_list_expense_data_description),
                CHOICE_TYPE_EXPENSE_RECORD_STORAGE),

            new MainSettingsListChoice(res.getDrawable(R.drawable.general),
                getString(R.string.main_settings_list_general),
                getString(R.string.main_settings_list_general_description),
                CHOICE_TYPE_GENERAL_SETTINGS),

            new MainSettingsListChoice(res.getDrawable(R.drawable.yellatsupport),
                getString(R.string.main_settings_list_yell_at_support),
                getString(R.string.main_settings_list_yell_at_support_description),
                CHOICE_TYPE_SUPPORT),
          };

      // The adapter is told which views in the row layout receive the label, the icon and the
      // description of each choice.
      setListAdapter(new IconLabelDescriptionArrayAdapter(this,
                                                          R.layout.main_settings_activity_list_item,
                                                          R.id.choice_label,
                                                          R.id.choice_icon,
                                                          R.id.choice_description,
                                                          choices));
      
      // 'options' toolbar button will always be "in ON state" on this screen, so we can do following
      ToolbarToggleBtn optionsToolbarBtn = new ToolbarToggleBtn((ImageButton)findViewById(R.id.options));
      optionsToolbarBtn.toggleOn();
      
      // These casts need the layout to declare these ids as HighlightButton views; any other view
      // type throws ClassCastException here.
      toolbarBtnHome = (HighlightButton) findViewById(R.id.home);
      toolbarBtnNew = (HighlightButton) findViewById(R.id._new);
      toolbarBtnReports = (HighlightButton) findViewById(R.id.reports);
      toolbarBtnGraphs = (HighlightButton) findViewById(R.id.graphs);
      toolbarBtnSortFilter = (HighlightButton) findViewById(R.id.sort_filter);
      toolbarBtnOptions = (HighlightButton) findViewById(R.id.options);
      
      // this activity always shows the Options button in its 'On' state
      toolbarBtnOptions.isButtonPressed = true;
      
      toolbarBtnHome.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          
          log("toolbarBtnHome clicked, going to clear the activity stack to the very bottom (ExpenseListActivity)..");
          
          Intent i = new Intent(MainSettingsActivity.this, ExpenseListActivity.class);
          
          // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing ExpenseListActivity in
          // the task, this one included, instead of stacking another copy on top.
          startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          
          // Disabling the tapped button after starting its target stops a second tap from
          // launching it again while the next screen opens.
          toolbarBtnOptions.isButtonPressed = false;
          toolbarBtnOptions.setEnabled(true);
          
          toolbarBtnHome.isButtonPressed = true;
          toolbarBtnHome.setEnabled(false);
        }
      });

      toolbarBtnNew.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          
          log("toolbarBtnNew clicked");

          startActivity(new Intent(MainSettingsActivity.this, AddExpenseActivity.class));
          
          toolbarBtnOptions.isButtonPressed = false;  
          toolbarBtnOptions.setEnabled(true);
          
          toolbarBtnNew.isButtonPressed = true;
          toolbarBtnNew.setEnabled(false);
        }
      });
      
      toolbarBtnReports.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          
          log("toolbarBtnReports clicked");
          
          // The task handle goes into the inherited field. If the report fails,
          // showEmailExpenseReportFailureDialog undoes the button swap made below.
          emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(MainSettingsActivity.this).execute();
          
          toolbarBtnOptions.isButtonPressed = false;
          toolbarBtnOptions.setEnabled(true);
          
          toolbarBtnReports.isButtonPressed = true;
          toolbarBtnReports.setEnabled(false);
        }
      });
      
      toolbarBtnGraphs.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          
          log("toolbarBtnHelp clicked");
          
          startActivity(new Intent(MainSettingsActivity.this, GraphActivity.class));
          
          toolbarBtnOptions.isButtonPressed = false;  
          toolbarBtnOptions.setEnabled(true);
          
          toolbarBtnGraphs.isButtonPressed = true;
          toolbarBtnGraphs.setEnabled(false);
        }
      });

      toolbarBtnSortFilter.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          
          log("toolbarBtnSortFilter clicked");
                    
          // The helper decides what sort/filter screen or action to open for this activity.
          SortFilterToolbarBtnHelper.handleClick(MainSettingsActivity.this);
          
          toolbarBtnOptions.isButtonPressed = false;  
          toolbarBtnOptions.setEnabled(true);
          
          toolbarBtnSortFilter.isButtonPressed = true;
          toolbarBtnSortFilter.setEnabled(false);
        }
      });
      
      log("onCreate: passed");
    }
  }
  
  @Override
  protected void onStart() {
    
    super.onStart();

    // Checked again on every start, so coming back to this screen after an exit request also
    // closes it.
    if (settings.isExitApp()) {
      finish();
    } 
  }
  
  /**
   * A failed report leaves this screen open, so Reports is released and Options is on again.
   */
  @Override
  public void showEmailExpenseReportFailureDialog(String msg) {
    super.showEmailExpenseReportFailureDialog(msg);
    HighlightButton.release(toolbarBtnReports);
    toolbarBtnOptions.isButtonPressed = true;
    // Assigning the field alone does not request a redraw, so invalidate is called to repaint
    // Options with the new flag.
    toolbarBtnOptions.invalidate();
  }

  @Override
  protected void onResume() {

    super.onResume();

    if (settings.isExitApp()) {
      finish();
    }

    if (savedState != null) {
      restoreHelpAndSupportEmailTask(savedState);
      // restored once; a later resume without a new save must not start the task again
      savedState = null;
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    // A running support task is not carried across the save. It is cancelled, and only a flag is
    // stored so the next instance can restart it.
    saveHelpAndSupportEmailTask(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);

    // Restarts the support task when the restored bundle carries the in-progress flag.
    restoreHelpAndSupportEmailTask(savedInstanceState);
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    if (!settings.isExitApp()) {

      // don't cancel the help and support email task if activity is destroyed because the app is exiting
      cancelHelpAndSupportEmailTask();
    }
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    
    log("onListItemClick: entered, position = " + position);

    // The cast relies on the adapter being backed by the MainSettingsListChoice array set in
    // onCreate.
    MainSettingsListChoice choice = (MainSettingsListChoice) getListAdapter().getItem(position);

    log("onListItemClick: user selected " + choice);

    processSelectedChoice(choice.getChoiceType());
  }
  
  private void processSelectedChoice(int choiceType) {
    
    log("processSelectedChoice");
    
    Intent i = null;

    // Support is handled first because it starts a task, not an activity. Every other known type
    // either builds an intent or shows a dialog and returns.
    if (choiceType == CHOICE_TYPE_SUPPORT) {
      
      helpAndSupportEmailTask = (HelpAndSupportEmailTask) new HelpAndSupportEmailTask().execute();
    }
    else {

      switch(choiceType)
      {
        case CHOICE_TYPE_ABOUT:
          
          String version = "failed to get the version";
          
          // Any exception from the package lookup is swallowed, so the About dialog still opens
          // with the fallback text.
          try {
           
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            
            version = pi.versionName;
          }
          catch (Exception e) {
          }
          
          AlertDialog alertDialog; 
          alertDialog = new AlertDialog.Builder(this).create();
          alertDialog.setTitle(R.string.main_settings_list_about);
          // The message is the about text, a space, then the version name or the fallback text.
          alertDialog.setMessage(getString(R.string.about_popup_message) + " " + version);
          alertDialog.show();
          // Returning here skips startActivity, since no intent is built for a dialog choice.
          return;

        case CHOICE_TYPE_MY_PROFILE:
          i = new Intent(this, CreateAccountActivity.class);
          break;
          
        case CHOICE_TYPE_MILEAGE_SETTINGS:
          i = new Intent(this, MileageSettingsActivity.class);
          break;

        case CHOICE_TYPE_TIME_TRACKING_SETTINGS:
          i = new Intent(this, TimeExpenseSettingsActivity.class);
          break;

        case CHOICE_TYPE_CURRENCY:
          i = new Intent(this, CurrencySettingsActivity.class);
          break;

        case CHOICE_TYPE_CUSTOM_FIELD:
          i = new Intent(this, CustomFieldsSettingsActivity.class);
          break;
          
        case CHOICE_TYPE_CC_SYNC_SETTINGS:
          i = new Intent(this, CreditCardSyncSettingsActivity.class);
          break;
          
        case CHOICE_TYPE_QUICKBOOKS:
          
          AlertDialog alertDialog2; 
          alertDialog2 = new AlertDialog.Builder(this).create();
          alertDialog2.setTitle(R.string.main_settings_list_quickbooks);
          alertDialog2.setMessage(getString(R.string.quickbooks_popup));
          alertDialog2.show();
          // Like About, this choice only shows a dialog and returns before startActivity.
          return;  

        case CHOICE_TYPE_EXPENSE_RECORD_STORAGE:
          i = new Intent(this, ExpenseStorageSettingsActivity.class);
          break;

        case CHOICE_TYPE_GENERAL_SETTINGS:
          i = new Intent(this, GeneralSettingsActivity.class);
          break;

        default:
          break;
      }

      // Reached for the types that set i in the switch above.
      startActivity(i);
    }
  }
  
  /**
   * Called from onSaveInstanceState. A PENDING or RUNNING task is cancelled with interruption, the
   * flag is written as true and the reference is dropped. An absent or finished task writes
   * nothing, so a later getBoolean reads false. The progress dialog is not dismissed here.
   */
  private void saveHelpAndSupportEmailTask(Bundle outState) {

    log("saveHelpAndSupportEmailTask: entered");

    HelpAndSupportEmailTask task = helpAndSupportEmailTask;

    if ((task == null) || 
        (task.getStatus() == AsyncTask.Status.FINISHED)) {

      log("saveHelpAndSupportEmailTask: passed, no need to save task");
    }
    else {

      task.cancel(true);

      outState.putBoolean(STATE_HELP_SUPPORT_EMAIL_IN_PROGRESS, true);

      helpAndSupportEmailTask = null;

      log("saveHelpAndSupportEmailTask: task saved");
    }
  }
  
  /**
   * Dismisses the progress dialog first, then cancels the task only if it is RUNNING. A PENDING
   * task is left alone and keeps its reference.
   */
  private void cancelHelpAndSupportEmailTask() {

    dismissHelpAndSupportEmailProgressPopup();
    
    HelpAndSupportEmailTask task = helpAndSupportEmailTask;

    if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {

      task.cancel(true);

      helpAndSupportEmailTask = null;
    }
  }
  
  /**
   * getBoolean returns false when the key is missing, so only bundles saved while a task was live
   * start one here. A new task is created, so the log is collected again from the start.
   */
  private void restoreHelpAndSupportEmailTask(Bundle savedInstanceState) {

    log("restoreHelpAndSupportEmailTask: entered");

    boolean restore = savedInstanceState.getBoolean(STATE_HELP_SUPPORT_EMAIL_IN_PROGRESS);

    if (restore) {

      log("restoreHelpAndSupportEmailTask: going to restore task..");
      
      helpAndSupportEmailTask = (HelpAndSupportEmailTask) new HelpAndSupportEmailTask().execute();
    }
    else {

      log("restoreHelpAndSupportEmailTask: passed, no need to restore task");
    }
  }
  
  /**
   * A cancelled AsyncTask does not run onPostExecute, so its dialog can still be showing when a
   * restarted task calls this. That dialog is then reused instead of being stacked a second time.
   */
  private void showHelpAndSupportEmailProgressPopup() {

    log("showHelpAndSupportEmailProgressPopup: entered");

    // if progress popup is already showing
    if ((helpAndSupportEmailProgressDialog != null) && helpAndSupportEmailProgressDialog.isShowing()) {

      // then simply reuse it
      log("showHelpAndSupportEmailProgressPopup: popup was showing, so no need to 'reshow' it");
    }
    else {

      log("showHelpAndSupportEmailProgressPopup: going to show popup..");
      
      ProgressDialog d = new ProgressDialog(this);
      
      d.setMessage(getString(R.string.help_and_support_email_progress_popup_msg));
      d.setIndeterminate(true);
      // Not cancelable, so the back key cannot close it; only
      // dismissHelpAndSupportEmailProgressPopup removes it.
      d.setCancelable(false);

      d.show();

      helpAndSupportEmailProgressDialog = d;
    }

    log("showHelpAndSupportEmailProgressPopup: passed");
  }
  
  private void dismissHelpAndSupportEmailProgressPopup() {

    log("dismissHelpAndSupportEmailProgressPopup: entered");

    // The field is cleared only when the dialog was showing; a dialog that is already hidden keeps
    // its reference.
    if ((helpAndSupportEmailProgressDialog != null) && helpAndSupportEmailProgressDialog.isShowing()) {

      helpAndSupportEmailProgressDialog.dismiss();

      helpAndSupportEmailProgressDialog = null;

      log("dismissHelpAndSupportEmailProgressPopup: popup dissmissed");
    }
    else {

      log("dismissHelpAndSupportEmailProgressPopup: nothing to dissmiss");
    }
  }
  
  /**
   * The AsyncTask phases split the work. onPreExecute shows the popup on the UI thread,
   * doInBackground reads the log and adds it to the email intent, and onPostExecute dismisses the
   * popup and opens a chooser. As an inner class it uses the enclosing activity for context and
   * dialogs.
   */
  private class HelpAndSupportEmailTask extends AsyncTask<Void, Void, Intent> {

    private static final String TAG = "SyviVo Expense: HelpAndSupportEmailTask";

    /**
     * Caps the attached log at 1024 * 256 = 262144 characters.
     */
    private static final int MAX_LOG_MESSAGE_LENGTH = 1024 * 256;    

    @Override
    protected void onPreExecute() {

      showHelpAndSupportEmailProgressPopup();
    }
    
    @Override
    protected Intent doInBackground(Void... params) {
      
      // Built before the try block so both the success path and the failure path add to the same
      // intent.
      Intent emailIntent = EmailIntentHelper.getHelpAndSupportEmailIntent(MainSettingsActivity.this);

      StringBuilder log = new StringBuilder();

      try {

        ArrayList<String> commandLine = new ArrayList<String>();

        // logcat -d dumps the current buffer and exits, which lets the read loop below reach end
        // of stream; -v time prefixes each line with a timestamp.
        commandLine.add("logcat");
        commandLine.add("-d");
        commandLine.add("-v");
        commandLine.add("time");

        Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[] {}));
        BufferedReader bufferedReader = 
            new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line = null;

        // The finally block closes the reader and destroys the process even if reading throws.
        try {
          while ((line = bufferedReader.readLine()) != null) {

            log.append(line);
            log.append(IOUtils.LINE_SEPARATOR);
          }
        }
        finally {
          bufferedReader.close();
          process.destroy();
        }

        // keep only the most recent part of the log
        int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);

        // keepOffset is 0 when the log fits. For example, a 300000-character log gives 300000 -
        // 262144 = 37856, so the oldest 37856 characters are deleted and the newest 262144 are
        // kept.
        if (keepOffset > 0) {
          
          log.delete(0, keepOffset);
        }

        // A non-null message marks unusable storage. It is thrown as an IOException so the same
        // catch handles it as a logcat failure.
        String cardErrorMsg = null;
        if (IOUtils.isSDCardWritable()) {
          
          Log.d(TAG, "doInBackground: SDCard is OK");

          if (!IOUtils.isAppImagesDirPresent()) {
            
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
          
          cardErrorMsg = "SDCard either is not present or is not in a writable state.";
        }

        if (cardErrorMsg != null) {
          
          throw new IOException(cardErrorMsg);
        }
        else {
          
          // An earlier log file is deleted before this one is saved in its place; the result of
          // delete is ignored.
          if (IOUtils.FILE_LOG.exists()) {
            
            IOUtils.FILE_LOG.delete();
          }
          
          // The text is encoded as UTF-8. An UnsupportedEncodingException from getBytes is an
          // IOException, so the catch below handles it too.
          IOUtils.saveFile(IOUtils.FILE_LOG, new ByteArrayInputStream(log.toString().getBytes("UTF-8")));
          
          // The saved file is attached to the email as a file Uri in EXTRA_STREAM.
          emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(IOUtils.FILE_LOG));
        }
      }
      catch (IOException e) {
        
        Log.e(TAG, "doInBackground: failed to collect log", e);
        
        // On failure the email still goes out, without an attachment. The exception text is added
        // to any existing body, which starts as an empty string when the intent has none.
        String emailBody = emailIntent.getStringExtra(Intent.EXTRA_TEXT);
        
        if (emailBody == null) {
          
          emailBody = "";
        }
        
        emailBody += "\n\n" + "Failed to collect the log: " + e;
        
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
      }
      
      return emailIntent;
    }
    
    @Override
    protected void onPostExecute(Intent emailIntent) {
      
      // The popup is dismissed before the chooser opens, so it does not stay over the result.
      dismissHelpAndSupportEmailProgressPopup();
      
      if (emailIntent != null) {
        
        // Wrapping the intent in a chooser lets the user pick which app sends the email, under the
        // given title.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.help_and_support_email_task_chooser_title)));
      }
    }
  }
}
