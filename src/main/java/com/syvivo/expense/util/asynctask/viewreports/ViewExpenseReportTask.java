/*
 * Downloads reports off the main thread and opens them in the report viewer. onPreExecute shows a
 * progress dialog on the calling activity, and doInBackground fetches the reports and turns them
 * into a list. onPostExecute then starts the viewer with that list as an intent extra and
 * dismisses the dialog. The dialog field is shared state: showProgressPopup sets it and
 * dismissProgressPopup clears it.
 */
package com.syvivo.expense.util.asynctask.viewreports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.sandbox.serversync.ReportsDownloader;
import com.syvivo.expense.ui.Report;
import com.syvivo.expense.ui.ReportCreateActivity;
import com.syvivo.expense.ui.ReportViewActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** 
 * Downloads the reports from the server and opens them in <code>ReportViewActivity</code>
 */
public class ViewExpenseReportTask extends AsyncTask<Void, Void, ArrayList<Report>> {

    private static final String TAG = "SyviVo Expense: ViewExpenseReportTask";

    private ReportCreateActivity context;
    
    /** Progress popup shown while the reports are being downloaded */
    protected ProgressDialog ViewReportTaskProgressDialog;


    protected String emailExpenseReportTaskErrMsg;

    public ViewExpenseReportTask(ReportCreateActivity context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        log("onPreExecute: entered");
        showProgressPopup();
    }


    @Override
    protected ArrayList<Report> doInBackground(Void... params) {
        log("doInBackground: entered");
        // A null download result becomes an empty list, so the viewer always receives a list,
        // never null.
        Report[] reportsArr = ReportsDownloader.DownloadReports(this.context);
        
        ArrayList<Report> reportArray;
        if (reportsArr == null) {
        	reportArray = new ArrayList<Report>();
        } else {
        	// Copying into a java.util.ArrayList matches the declared result type and gives a
        	// growable list rather than the fixed-size view from Arrays.asList.
        	reportArray = new ArrayList<Report>(Arrays.asList(reportsArr));
        }

        return reportArray;
    }

    @Override
    protected void onPostExecute(ArrayList<Report> reports) {
        Intent i = new Intent(context, ReportViewActivity.class);
        // The viewer must read the list under the same "reportArrayList" key.
        i.putExtra("reportArrayList", reports);
        context.startActivity(i);
        dismissProgressPopup();
    }

    /**
     * Shows popup informing user that we are not ready yet.
     * Popup should be dismissed by calling <code>dismissProgressPopup</code> 
     */
    public void showProgressPopup() {
        log("showProgressPopup: entered");
        // If a dialog is already visible, no second one is created, so repeated calls leave one
        // dialog to dismiss.
        if (ViewReportTaskProgressDialog != null
            && ViewReportTaskProgressDialog.isShowing()) {
            log("showProgressPopup: popup was showing, so no need to 'reshow' it");
        } else {
            log("showProgressPopup: going to show popup..");
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.email_expense_report_progress_popup_msg));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            ViewReportTaskProgressDialog = progressDialog;
        }
        log("showProgressPopup: passed");
    }

    /**
     * Dismisses popup that has been shown by <code>showProgressPopup</code>  
     */
    public void dismissProgressPopup() {
        log("dismissProgressPopup: entered");

        if (ViewReportTaskProgressDialog != null
            && ViewReportTaskProgressDialog.isShowing()) {
            ViewReportTaskProgressDialog.dismiss();
            // Clearing the field lets a later showProgressPopup create a fresh dialog.
            ViewReportTaskProgressDialog = null;
            log("dismissProgressPopup: popup dissmissed");
        } else {
            log("dismissProgressPopup: nothing to dissmiss");
        }
    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

}
