/*
 * Runs the emailed expense report task for a screen and owns its UI: a non-cancelable progress
 * popup and a failure dialog whose text is stored before it is shown. When state is saved, a task
 * that has not finished is cancelled and an in-progress flag is written to the bundle. A fresh
 * task is started either in onRestoreInstanceState or, if that was not called, in onResume from
 * the remembered bundle. onDestroy cancels a running task and closes the popup.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syvivo.expense.R;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.asynctask.reports.IReportsInitiatorActivity;

public class BaseReportsInitiatorActivity extends BaseActivity implements IReportsInitiatorActivity {

    /**
     * A large id, so it does not collide with small dialog ids used by subclasses.
     */
    protected static final int DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID = 100111;

    /**
     * The task in flight, if any; the save and cancel hooks set it to null when they cancel it.
     */
    protected EmailExpenseReportTask emailExpenseReportTask;
    protected ProgressDialog emailExpenseReportTaskProgressDialog;
    protected String emailExpenseReportTaskErrMsg;

    /**
     * The bundle last written in onSaveInstanceState, kept so onResume can restart the task when
     * onRestoreInstanceState does not run.
     */
    protected Bundle savedState;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID) {
            // Built without text; onPrepareDialog sets the latest error each time the dialog is
            // shown.
            dialog = AlertDialogHelper.getDialog((byte) 0, this, id, getString(R.string.email_expense_report_error), null);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID) {
            ((AlertDialog)dialog).setMessage(emailExpenseReportTaskErrMsg);
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving cancels an unfinished task, so the report restarts from scratch later rather than
        // resuming.
        saveExportToOtherSystemsTask(outState);

        this.savedState = outState;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        restoreExportToOtherSystemsTask(state);
        
        // Cleared so onResume does not start a second task from the same bundle.
        this.savedState = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // settings comes from BaseActivity; no task is restarted while the app is exiting.
        if (!settings.isExitApp() && savedState != null) {
            // the state was saved but onRestoreInstanceState was not called (e.g. the activity was reopened
            // from recent apps), so restore the task here, unless the app is exiting
            restoreExportToOtherSystemsTask(savedState);
            savedState = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the popup and cancels a task that is still running as the screen goes away.
        cancelExportToOtherSystemsTask();
    }

    @Override
    public void saveExportToOtherSystemsTask(Bundle state) {
        log("saveExportToOtherSystemsTask: entered");

        EmailExpenseReportTask emailExpenseReportTask = this.emailExpenseReportTask;
        // Any status other than FINISHED, whether PENDING or RUNNING, counts as in progress.
        if (emailExpenseReportTask != null && emailExpenseReportTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) may interrupt the worker thread; the reference is dropped, so only the
            // bundle flag records the task.
            emailExpenseReportTask.cancel(true);
            state.putBoolean("EmailExpenseReportTask.inprogress", true);
            this.emailExpenseReportTask = null;

            log("saveExportToOtherSystemsTask: task saved");
        } else {
            log("saveExportToOtherSystemsTask: passed, no need to save task");
        }
    }

    @Override
    public void cancelExportToOtherSystemsTask() {
        // The popup is closed first, whether or not a task is running.
        dismissEmailExpenseReportTaskProgressPopup();

        EmailExpenseReportTask emailExpenseReportTask = this.emailExpenseReportTask;
        // Only a RUNNING task is cancelled here; a PENDING one keeps its reference.
        if (emailExpenseReportTask != null && emailExpenseReportTask.getStatus() == AsyncTask.Status.RUNNING) {
            emailExpenseReportTask.cancel(true);
            this.emailExpenseReportTask = null;
        }
    }

    @Override
    public void restoreExportToOtherSystemsTask(Bundle savedInstanceState) {
        log("restoreExportToOtherSystemsTask: entered");
        // getBoolean returns false for a missing key, so a bundle without the flag starts nothing.
        if (savedInstanceState.getBoolean("EmailExpenseReportTask.inprogress")) {
            log("restoreExportToOtherSystemsTask: going to restore task..");
            emailExpenseReportTask = (EmailExpenseReportTask)new EmailExpenseReportTask(this).execute();
        } else {
            log("restoreExportToOtherSystemsTask: passed, no need to restore task");
        }
    }

    @Override
    public void showEmailExpenseReportTaskProgressPopup() {
        log("showExportToOtherSystemsProgressPopup: entered");
        // Avoids stacking a second popup over one that is already showing.
        if (emailExpenseReportTaskProgressDialog != null && emailExpenseReportTaskProgressDialog.isShowing()) {
            log("showExportToOtherSystemsProgressPopup: popup was showing, so no need to 'reshow' it");
        } else {
            log("showExportToOtherSystemsProgressPopup: going to show popup..");
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.email_expense_report_progress_popup_msg));
            d.setIndeterminate(true);
            d.setCancelable(false);
            d.show();

            emailExpenseReportTaskProgressDialog = d;
        }

        log("showExportToOtherSystemsProgressPopup: passed");
    }

    @Override
    public void dismissEmailExpenseReportTaskProgressPopup() {
        log("dismissExportToOtherSystemsProgressPopup: entered");
        if (emailExpenseReportTaskProgressDialog != null && emailExpenseReportTaskProgressDialog.isShowing()) {
            emailExpenseReportTaskProgressDialog.dismiss();
            // Dropped only once dismissed; a reference to a dialog that is not showing is left as
            // it is.
            emailExpenseReportTaskProgressDialog = null;
            log("dismissExportToOtherSystemsProgressPopup: popup dissmissed");
        } else {
            log("dismissExportToOtherSystemsProgressPopup: nothing to dissmiss");
        }
    }

    @Override
    public void showEmailExpenseReportFailureDialog(String msg) {
        // Stored before showDialog so onPrepareDialog puts this text into the dialog.
        this.emailExpenseReportTaskErrMsg = msg;
        showDialog(DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID);
    }
}
