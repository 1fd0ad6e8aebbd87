/*
 * Ties an email-report background task to a list screen's lifecycle and owns the dialogs that
 * report on it. When state is saved, an unfinished task is cancelled and a flag goes into the
 * bundle. A later restore, or a resume while that bundle is still held in savedState, starts a new
 * task if the flag is set. The progress popup lives in a field, so repeated show calls reuse one
 * dialog and destroy can dismiss it. A failure stores its text, and onPrepareDialog copies it into
 * the managed alert on every show.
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

public class BaseReportsInitiatorListActivity extends BaseListActivity 
	implements IReportsInitiatorActivity {
	
    protected static final int DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID = 100111;

    /**
     * Bundle from the last onSaveInstanceState, kept so onResume can restart the task when the
     * activity returns without being recreated.
     */
    protected Bundle savedState;

    /**
     * Null before the first start and after a cancel here; a task that finished on its own stays
     * referenced.
     */
    protected EmailExpenseReportTask emailExpenseReportTask;
    protected ProgressDialog emailExpenseReportTaskProgressDialog;
    protected String emailExpenseReportTaskErrMsg;

    // dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID:
            // Built once per managed id; the message given here is replaced in onPrepareDialog by
            // the latest stored error text.
            dialog = AlertDialogHelper.getDialog((byte) 0, this, id, getString(R.string.email_expense_report_error), null);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID:
            ((AlertDialog) dialog).setMessage(this.emailExpenseReportTaskErrMsg);
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveExportToOtherSystemsTask(outState);
        // The same Bundle object is held, so the flag written just above is what onResume later
        // checks.
        this.savedState = outState;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreExportToOtherSystemsTask(savedInstanceState);
        // The task was just restarted from this bundle, so clearing savedState stops onResume from
        // starting it a second time.
        this.savedState = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the app is exiting, so no new report starts on the way out.
        if (! this.settings.isExitApp() && this.savedState != null) {
            restoreExportToOtherSystemsTask(this.savedState);
            // Subclasses still read the bundle in their onResume, so only this task's flag goes.
            this.savedState.remove("EmailExpenseReportTask.inprogress");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelExportToOtherSystemsTask();
    }

    //+ task export to other systems
    @Override
    public void saveExportToOtherSystemsTask(Bundle outState) {
        log("saveExportToOtherSystemsTask: entered");
        EmailExpenseReportTask localTask = this.emailExpenseReportTask; 
        // Any status but FINISHED counts, so a PENDING task is cancelled and flagged too. Example:
        // a report still running when the screen rotates is cancelled here and later started
        // afresh from the flag, not resumed.
        if (localTask != null && localTask.getStatus() != AsyncTask.Status.FINISHED) {
            localTask.cancel(true);
            outState.putBoolean("EmailExpenseReportTask.inprogress", true);
            this.emailExpenseReportTask = null;
            log("saveExportToOtherSystemsTask: task saved");
        }
        else log("saveExportToOtherSystemsTask: passed, no need to save task");
    }

    @Override
    public void cancelExportToOtherSystemsTask() {
        dismissEmailExpenseReportTaskProgressPopup();
        EmailExpenseReportTask localTask = this.emailExpenseReportTask; 
        // Unlike the save path, only a RUNNING task is cancelled here; the popup is dismissed
        // first either way.
        if (localTask != null && localTask.getStatus() == AsyncTask.Status.RUNNING) {
            localTask.cancel(true);
            this.emailExpenseReportTask = null;
        }
    }

    @Override
    public void restoreExportToOtherSystemsTask(Bundle savedInstanceState) {
        log("restoreExportToOtherSystemsTask: entered");
        if (savedInstanceState.getBoolean("EmailExpenseReportTask.inprogress")) {
            log("restoreExportToOtherSystemsTask: going to restore task..");
            // A new instance is needed because an AsyncTask can execute only once, so the report
            // starts over from the beginning.
            this.emailExpenseReportTask = (EmailExpenseReportTask)
                    (new EmailExpenseReportTask(this)).execute();
        }
        else log("restoreExportToOtherSystemsTask: passed, no need to restore task");
    }

    @Override
    public void showEmailExpenseReportTaskProgressPopup() {
        log("showExportToOtherSystemsProgressPopup: entered");

        if (this.emailExpenseReportTaskProgressDialog != null &&
                this.emailExpenseReportTaskProgressDialog.isShowing()) {
            log("showExportToOtherSystemsProgressPopup: popup was showing, so no need to 'reshow' it");
        }
        else {
            log("showExportToOtherSystemsProgressPopup: going to show popup..");
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.email_expense_report_progress_popup_msg));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so Back cannot hide it; only
            // dismissEmailExpenseReportTaskProgressPopup removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            this.emailExpenseReportTaskProgressDialog = progressDialog;
        }
        log("showExportToOtherSystemsProgressPopup: passed");
    }

    @Override
    public void dismissEmailExpenseReportTaskProgressPopup() {
        log("dismissExportToOtherSystemsProgressPopup: entered");

        if (this.emailExpenseReportTaskProgressDialog != null &&
                this.emailExpenseReportTaskProgressDialog.isShowing()) {
            this.emailExpenseReportTaskProgressDialog.dismiss();
            // Cleared so the next show call builds a fresh dialog.
            this.emailExpenseReportTaskProgressDialog = null;
            log("dismissExportToOtherSystemsProgressPopup: popup dissmissed");
        }
        else log("dismissExportToOtherSystemsProgressPopup: nothing to dissmiss");
    }

    @Override
    public void showEmailExpenseReportFailureDialog(String emailExpenseReportTaskErrMsg) {
        this.emailExpenseReportTaskErrMsg = emailExpenseReportTaskErrMsg;
        // showDialog builds the dialog on first use, and onPrepareDialog then sets the message
        // stored above.
        showDialog(DIALOG_EMAIL_EXPENSE_REPORT_FAILURE_ID);
    }
}
