/*
 * Shows a list of kinds of new entry (expense, mileage, time, time from calendar, income), and
 * picking one stores its type on the app object and returns to ExpenseListActivity. A toolbar
 * shows New as pressed, and its other buttons leave the screen, mark themselves pressed, and are
 * released again in onResume. On a clean start with the check_expense_count extra and a network,
 * CheckExpenseCountTask asks the server how many expenses the user has, and if any exist it offers
 * to restore from the server with RestoreFromServerTask. The restore outcome comes back through
 * showSuccessDialog or showFailureDialog, which store the text that onPrepareDialog then puts into
 * the dialog.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syvivo.expense.R;
import com.syvivo.expense.model.AddExpenseListChoice;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.ExpenseCountChecker;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.SubscriptionCheckTask;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.asynctask.restorefromserver.IRestoreFromServerHostActivity;
import com.syvivo.expense.util.asynctask.restorefromserver.RestoreFromServerTask;
import com.syvivo.expense.util.ui.IconLabelDescriptionArrayAdapter;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

/**
 * Hosts the restore task through IRestoreFromServerHostActivity and gets report hooks such as
 * emailExpenseReportTask from its superclass.
 */
public class AddExpenseActivity extends BaseReportsInitiatorListActivity implements IRestoreFromServerHostActivity {

    /**
     * Expense type of the "from calendar" choice
     */ 
    public final static int CALENDAR_TYPE = 100;

    /**
     * Dialog ids handled locally in onCreateDialog and onPrepareDialog; any other id is passed to
     * the superclass.
     */
    private static final int DIALOG_ASK_TO_RESTORE_FROM_SERVER_ID = 0;
    private static final int DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID = 1;
    private static final int DIALOG_RESTORE_FROM_SERVER_FAILURE_ID = 2;

    /**
     * Bundle keys under which the count and both restore messages outlive recreation, so a dialog
     * rebuilt after recreation still has its text.
     */
    private static final String STATE_EXPENSE_COUNT = "expense_count";

    private static final String STATE_RESTORE_FROM_SERVER_MSG = "RestoreFromServerTask.msg";
    private static final String STATE_RESTORE_FROM_SERVER_ERR_MSG = "RestoreFromServerTask.errMsg";

    /**
     * Server-side expense count shown in the restore question; set only when the server reports
     * more than zero, and reset to 0 when the user declines.
     */
    private int expenseCount;

    /**
     * Kept so the Yes handler will not start a second restore while one is pending or running;
     * also read and replaced through the host accessors below.
     */
    private RestoreFromServerTask restoreFromServerTask;
    private String restoreFromServerTaskMsg;
    private String restoreFromServerTaskErrMsg;

    /**
     * Volatile because isStopped may be read off the main thread, while onStop, onResume and
     * onDestroy write it on the main thread.
     */
    private volatile boolean stopped;

    /**
     * Held so onDestroy can cancel the check and close its progress dialog.
     */
    private CheckExpenseCountTask checkExpenseCountTask;

    private HighlightButton toolbarBtnHome;
    private HighlightButton toolbarBtnNew;
    private HighlightButton toolbarBtnReports;
    private HighlightButton toolbarBtnGraphs;
    private HighlightButton toolbarBtnSortFilter;
    private HighlightButton toolbarBtnOptions;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.add_expense_activity);

        Resources res = getResources();

        // The last argument is the expense type handed on at click: 0, 1, 2, CALENDAR_TYPE (100)
        // and 4, in list order.
        AddExpenseListChoice[] choices = {
                new AddExpenseListChoice(res.getDrawable(R.drawable.receipt), getString(R.string.add_new_expense_choice_label), getString(R.string.add_new_expense_choice_description), 0),
                new AddExpenseListChoice(res.getDrawable(R.drawable.mileage), getString(R.string.add_new_mileage_choice_label), getString(R.string.add_new_mileage_choice_description), 1),
                new AddExpenseListChoice(res.getDrawable(R.drawable.time_tracking_expense_icon), getString(R.string.add_new_time_expense_choice_label), getString(R.string.add_new_time_expense_choice_description), 2),
                new AddExpenseListChoice(res.getDrawable(R.drawable.calendar), getString(R.string.add_new_time_expense_from_calendar_choice_label), getString(R.string.add_new_time_expense_from_calendar_choice_description), CALENDAR_TYPE),
                new AddExpenseListChoice(res.getDrawable(R.drawable.income), getString(R.string.add_new_income_choice_label), getString(R.string.add_new_income_choice_description), 4)
        };
        
        // List rows follow the array order, so row position equals the index in choices.
        setListAdapter(new IconLabelDescriptionArrayAdapter(this, R.layout.add_expense_activity_list_item, R.id.choice_label,
                R.id.choice_icon, R.id.choice_description, choices));

        // handling this activity as the click on the 'New' button
        new ToolbarToggleBtn((ImageButton)findViewById(R.id._new)).toggleOn();

        /*
         * Handling clicks on the toolbar
         */
        toolbarBtnHome = (HighlightButton)findViewById(R.id.home);
        toolbarBtnNew = (HighlightButton)findViewById(R.id._new);
        toolbarBtnReports = (HighlightButton)findViewById(R.id.reports);
        toolbarBtnGraphs = (HighlightButton)findViewById(R.id.graphs);
        toolbarBtnSortFilter = (HighlightButton)findViewById(R.id.sort_filter);
        toolbarBtnOptions = (HighlightButton)findViewById(R.id.options);

        // handling this activity as the click on the 'New' button
        toolbarBtnNew.isButtonPressed = true;

        // Home uses CLEAR_TOP, which closes every activity above an existing ExpenseListActivity,
        // so this screen is not finished by hand here.
        toolbarBtnHome.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                log("toolbarBtnHome clicked, going to clear the activity stack to the very bottom (ExpenseListActivity)..");

                Intent i = new Intent(AddExpenseActivity.this, ExpenseListActivity.class);
                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                // Swaps the pressed look from New to Home; if the user comes back, onResume
                // releases Home and presses New again.
                toolbarBtnNew.isButtonPressed = false;
                toolbarBtnNew.setEnabled(true);
                toolbarBtnHome.isButtonPressed = true;
                toolbarBtnHome.setEnabled(false);
            }
        });

        // The report task runs while this screen stays open; it is stored in the inherited field
        // so the save and cancel hooks can find it.
        toolbarBtnReports.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                log("toolbarBtnReports clicked");

                emailExpenseReportTask = (EmailExpenseReportTask)new EmailExpenseReportTask(AddExpenseActivity.this).execute();

                toolbarBtnNew.isButtonPressed = false;
                toolbarBtnNew.setEnabled(true);
                toolbarBtnReports.isButtonPressed = true;
                toolbarBtnReports.setEnabled(false);
            }
        });

        // Graphs, Sort/Filter and Options finish this screen after starting the next one; finish
        // only schedules the close, so the button updates that follow still run.
        toolbarBtnGraphs.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                log("toolbarBtnHelp clicked");
                startActivity(new Intent(AddExpenseActivity.this, GraphActivity.class));
                finish();

                toolbarBtnNew.isButtonPressed = false;
                toolbarBtnNew.setEnabled(true);
                toolbarBtnGraphs.isButtonPressed = true;
                toolbarBtnGraphs.setEnabled(false);
            }
        });

        toolbarBtnSortFilter.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                log("toolbarBtnSortFilter clicked");
                SortFilterToolbarBtnHelper.handleClick(AddExpenseActivity.this);
                finish();

                toolbarBtnNew.isButtonPressed = false;
                toolbarBtnNew.setEnabled(true);
                toolbarBtnSortFilter.isButtonPressed = true;
                toolbarBtnSortFilter.setEnabled(false);
            }
        });

        toolbarBtnOptions.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                log("toolbarBtnOptions clicked");
                startActivity(new Intent(AddExpenseActivity.this, MainSettingsActivity.class));
                finish();

                toolbarBtnNew.isButtonPressed = false;
                toolbarBtnNew.setEnabled(true);
                toolbarBtnOptions.isButtonPressed = true;
                toolbarBtnOptions.setEnabled(false);
            }
        });
        
        // All three must hold; the network check runs only when the first two pass, because &&
        // stops at the first false.
        if (isCleanStart && getIntent().getBooleanExtra("check_expense_count", false) && ConnectivityHelper.isAnyNetworkConnected(this)) {
            //check to see if to ask user about restoring settings, categories and currencies
            log("onCreate: detected need to check for expense count (we are in clean start flow)");
            // The reference lets onDestroy cancel the check if the screen goes away first.
            checkExpenseCountTask = (CheckExpenseCountTask)new CheckExpenseCountTask().execute();
        }

        log("onCreate: passed");
    }

    /**
     * A failed report leaves this screen open, so its toolbar is set back as on return.
     */
    @Override
    public void showEmailExpenseReportFailureDialog(String msg) {
        super.showEmailExpenseReportFailureDialog(msg);
        // The Reports button is released and New is pressed again, the same state onResume sets
        // when the user returns.
        HighlightButton.release(toolbarBtnReports);
        toolbarBtnNew.isButtonPressed = true;
        // isButtonPressed is a plain field, so the button is redrawn to show the new state.
        toolbarBtnNew.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the flag set in onStop, so isStopped is true only while the screen is stopped.
        if (stopped) {
            stopped = false;
        }
        // Back on this screen, the button tapped to leave it is released and enabled again.
        HighlightButton.release(toolbarBtnHome, toolbarBtnReports, toolbarBtnGraphs, toolbarBtnSortFilter, toolbarBtnOptions);
        toolbarBtnNew.isButtonPressed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Makes isStopped return true until the next onResume or onDestroy.
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        // With cancel(false), AsyncTask skips onPostExecute, so the progress dialog would stay
        // open unless it is dismissed here.
        if (checkExpenseCountTask != null) {
            checkExpenseCountTask.cancel(false);
            if (checkExpenseCountTask.progress != null && checkExpenseCountTask.progress.isShowing()) {
                checkExpenseCountTask.progress.dismiss();
            }
            checkExpenseCountTask = null;
        }
        // Clearing the flag lets a restore's polling thread end instead of outliving the activity.
        stopped = false;
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        log("onListItemClick: entered, position = " + position);
        
        // Since rows follow the choices array, the item at this position is the matching
        // AddExpenseListChoice.
        AddExpenseListChoice choice = (AddExpenseListChoice)getListAdapter().getItem(position);
        log("onListItemClick: user selected " + choice);

        Intent i = new Intent(this, ExpenseListActivity.class);

        // Picking the fourth row, for example, stores 100 (CALENDAR_TYPE) before the list screen
        // opens.
        getApp().setNewExpenseType(choice.getExpenseType());

        // CLEAR_TOP brings back the ExpenseListActivity below and removes this screen from the
        // stack.
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Null messages are saved as null and come back as null.
        state.putInt(STATE_EXPENSE_COUNT, expenseCount);

        state.putString(STATE_RESTORE_FROM_SERVER_MSG, restoreFromServerTaskMsg);
        state.putString(STATE_RESTORE_FROM_SERVER_ERR_MSG, restoreFromServerTaskErrMsg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // getInt returns 0 when the key is absent, which matches the "declined" value.
        expenseCount = state.getInt(STATE_EXPENSE_COUNT);

        restoreFromServerTaskMsg = state.getString(STATE_RESTORE_FROM_SERVER_MSG);
        restoreFromServerTaskErrMsg = state.getString(STATE_RESTORE_FROM_SERVER_ERR_MSG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == DIALOG_ASK_TO_RESTORE_FROM_SERVER_ID) {
            // Shared by the cancel listener and the No button, so both ways of declining reset
            // expenseCount to 0.
            final Runnable canceller = new Runnable() {
                
                @Override
                public void run() {
                    log("DIALOG_ASK_TO_RESTORE_FROM_SERVER: user cancelled");
                    expenseCount = 0;
                }
            };
            
            // The message is formatted with the count at build time; showDialog reuses the dialog
            // later, so onPrepareDialog formats it again.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_ask_to_restore_from_server_title)
                .setMessage(getString(R.string.dialog_ask_to_restore_from_server_msg, expenseCount))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceller.run();
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    
                    // The positive slot holds the No label and the negative slot holds Yes, so
                    // this positive handler is the decline path.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log("DIALOG_ASK_TO_RESTORE_FROM_SERVER: user pressed No");
                        canceller.run();
                    }
                })
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log("DIALOG_ASK_TO_RESTORE_FROM_SERVER: user pressed Yes");

                        // A task counts as active unless it is FINISHED, so a PENDING or RUNNING
                        // task blocks a new start.
                        if (restoreFromServerTask == null || restoreFromServerTask.getStatus() == AsyncTask.Status.FINISHED) {
                            log("restore_from_server dialog: going to start RestoreFromServerTask..");
                            // setPersistent is turned on before the start and off again if
                            // creating or starting the task throws, so it stays on only once a
                            // task was launched.
                            setPersistent(true);
                            try {
                                restoreFromServerTask = (RestoreFromServerTask)new RestoreFromServerTask(AddExpenseActivity.this).execute();
                            } catch (Throwable t) {
                                log("failed to create/start restoreFromServerTask", t);
                                setPersistent(false);
                            }
                        } else {
                            log("restore_from_server dialog: task in progress, so return");
                        }
                    }
                })
                .create();
        } else if (id == DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID) {
            // Both result dialogs are built without text; onPrepareDialog sets the stored message
            // each time they are shown.
            dialog = AlertDialogHelper.getDialog((byte) 1, this, DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID, getString(R.string.success), null);
        } else if (id == DIALOG_RESTORE_FROM_SERVER_FAILURE_ID) {
            dialog = AlertDialogHelper.getDialog((byte) 0, this, DIALOG_RESTORE_FROM_SERVER_FAILURE_ID, getString(R.string.failure), null);
        } else {
            // Unknown ids, such as report dialogs from the superclass, are built there.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_ASK_TO_RESTORE_FROM_SERVER_ID) {
            // Rebuilt on every show because onCreateDialog runs only once per id while the count
            // can change between shows.
            String msg = getString(R.string.dialog_ask_to_restore_from_server_msg, expenseCount);
            ((AlertDialog)dialog).setMessage(msg);
        } else if (id == DIALOG_RESTORE_FROM_SERVER_FAILURE_ID) {
            ((AlertDialog)dialog).setMessage(restoreFromServerTaskErrMsg);
        } else if (id == DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID) {
            ((AlertDialog)dialog).setMessage(restoreFromServerTaskMsg);
        }
        // Called last, so the superclass still prepares the dialogs it owns.
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean isStopped() {
        // True between onStop and the next onResume; onDestroy sets it back to false.
        return stopped;
    }

    @Override
    public RestoreFromServerTask getRestoreFromServerTask() {
        // Host accessors; the same field also decides whether the Yes handler may start a new
        // task.
        return restoreFromServerTask;
    }

    @Override
    public void setRestoreFromServerTask(RestoreFromServerTask t) {
        restoreFromServerTask = t;
    }

    @Override
    public void showSuccessDialog(String msg) {
        // The message is stored before showDialog so onPrepareDialog can read it; it is also saved
        // in onSaveInstanceState.
        this.restoreFromServerTaskMsg = msg;
        showDialog(DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID);
    }

    @Override
    public void showFailureDialog(String msg) {
        this.restoreFromServerTaskErrMsg = msg;
        showDialog(DIALOG_RESTORE_FROM_SERVER_FAILURE_ID);
    }

    // --------------------------------- helper classes --------------------------------

    private class CheckExpenseCountTask extends AsyncTask<Void, Void, ExpenseCountChecker.Result> {
        /**
         * Log tag used only by this task's own log method.
         */
        private static final String TAG = "SyviVo Expense: CheckExpenseCountTask";

        /**
         * Private, but reached from onDestroy, which dismisses it if the screen dies while it is
         * showing.
         */
        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user, so it only closes in onPostExecute or
            // onDestroy.
            progress = new ProgressDialog(AddExpenseActivity.this);
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.check_expense_count_task_progress_msg));
            progress.show();
        }

        @Override
        protected ExpenseCountChecker.Result doInBackground(Void... aparams) {
            // This and the other log calls in the task go to the inner log method, not the
            // activity's.
            log("doInBackground: entered");

            // the expense count is only checked for subscribers

            boolean isSubscriber;
            // If the subscription check throws, the user is treated as a subscriber, so the server
            // is still asked.
            try {
                isSubscriber = SubscriptionCheckTask.isSubscriber(getApplicationContext());
                log("doInBackground: isSubscriber = " + isSubscriber);
            } catch (Exception e) {
                // just assume subscriber just to be safe
                log("doInBackground: failed to check subscription status, so just assuming user IS a subscriber");
                isSubscriber = true;
            }

            // Non-subscribers get a Result wrapping an exception instead of a server query, and
            // onPostExecute only logs it.
            return isSubscriber ? ExpenseCountChecker.check(getApplicationContext()) : new ExpenseCountChecker.Result(new Exception("user is not a subscriber"));
        }
 
        @Override
        protected void onPostExecute(ExpenseCountChecker.Result result) {
             log("onPostExecute: entered, result = " + result);

             // Dismissed first so the restore question does not appear under the progress dialog.
             progress.dismiss();

             // The question appears only for a successful result with a count above zero; a count
             // of 0 or a failure shows nothing.
             if (result.success) {
                 if (result.expenseCount > 0) {
                     // Stored before showDialog, so onPrepareDialog formats it; a count of 12, for
                     // example, yields a question that mentions 12.
                     expenseCount = result.expenseCount;
                     showDialog(DIALOG_ASK_TO_RESTORE_FROM_SERVER_ID);
                 }

             } else {
                 //ignore this error, e.g. when user is currently not a subscriber
                 log("onPostExecute: error = " + result.error);
             }
        }

        /**
         * Sends messages to Logcat at debug level under TAG.
         */
        private void log(String msg) {
            Log.d(TAG, msg);
        }
    }
}
