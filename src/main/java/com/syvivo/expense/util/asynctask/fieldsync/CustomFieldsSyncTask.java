/*
 * Downloads the labels and value lists of seven custom fields off the UI thread and hands the
 * outcome to a CustomFieldSyncTaskActivity. onPreExecute shows a progress popup only when the
 * params ask for forceAll. doInBackground builds a CustomFieldsSyncTaskResult from
 * CustomFieldValuesDownloader, or a failed result carrying a message if any exception is thrown.
 * onPostExecute passes the message on. With forceAll it then shows a success or failure dialog;
 * otherwise it writes the lists into the stored settings through UpdateCustomFields. The views are
 * refreshed in every case.
 */
package com.syvivo.expense.util.asynctask.fieldsync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.sandbox.serversync.CustomFieldValuesDownloader;

import java.util.ArrayList;

public class CustomFieldsSyncTask extends AsyncTask<Void, Void, CustomFieldsSyncTaskResult> {
    private static final String TAG = "SyviVo Expense: CustomFieldsSyncTask";
    /**
     * Zero-based field indexes 0 to 6. They are used both to read the downloader and to write
     * through UpdateCustomFields.
     */
    private static final int FIELD_1 = 0;
    private static final int FIELD_2 = 1;
    private static final int FIELD_3 = 2;
    private static final int FIELD_4 = 3;
    private static final int FIELD_5 = 4;
    private static final int FIELD_6 = 5;
    private static final int FIELD_7 = 6;
    private CustomFieldSyncTaskActivity customFieldsSyncTaskActivity;
    private CustomFieldsSyncTaskParams param;
    /**
     * Resolved from resources once, in the constructor, and used when the download throws
     * InvalidCredentialsException.
     */
    private final String invalidCredentialsErrMsg;
    private Context context;

    public CustomFieldsSyncTask(Context context, CustomFieldSyncTaskActivity customFieldSyncTaskActivity,
                                CustomFieldsSyncTaskParams param) {
        this.context = context;
        this.customFieldsSyncTaskActivity = customFieldSyncTaskActivity;
        this.param = param;
        invalidCredentialsErrMsg = context.getString(R.string.invalid_credentials_exception_err_msg);
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute: entered");
        // forceAll marks an interactive run; only such a run shows progress and dialogs.
        if (param.isForceAll()) {
            Log.d(TAG, "Interactive mode show progress bar");
            customFieldsSyncTaskActivity.showCustomFieldSyncTaskProgressPopup();
        } else {
            Log.d(TAG, "Non interactive mode dont show progress bar");
        }
    }

    public CustomFieldsSyncTaskParams getParams() {
        return param;
    }

    @Override
    protected CustomFieldsSyncTaskResult doInBackground(Void... params) {
        Log.d(TAG, "doInBackground: entered");

        // These credentials were read from Settings when the params object was built, not at this
        // moment.
        String login = this.param.getUsername();
        String pass = this.param.getPassword();
        ArrayList<String> valueArray1;
        String label1;
        ArrayList<String> valueArray2;
        String label2;
        ArrayList<String> valueArray3;
        String label3;
        ArrayList<String> valueArray4;
        String label4;
        ArrayList<String> valueArray5;
        String label5;
        ArrayList<String> valueArray6;
        String label6;
        ArrayList<String> valueArray7;
        String label7;
        try {

            CustomFieldValuesDownloader downloader = new CustomFieldValuesDownloader();
            // The downloader must be initialised with the URL and credentials before any getValues
            // or getLabel call.
            downloader.initializeCategoryArraysAndLabels(this.param.getCustomFieldUrl(), login, pass);

            valueArray1 = downloader.getValues(FIELD_1);
            label1 = downloader.getLabel(FIELD_1);
            valueArray2 = downloader.getValues(FIELD_2);
            label2 = downloader.getLabel(FIELD_2);
            valueArray3 = downloader.getValues(FIELD_3);
            label3 = downloader.getLabel(FIELD_3);
            valueArray4 = downloader.getValues(FIELD_4);
            label4 = downloader.getLabel(FIELD_4);
            // downloaded fields 5 to 7 are read from one index further on; the values at FIELD_5 are not used
            valueArray5 = downloader.getValues(FIELD_6);
            label5 = downloader.getLabel(FIELD_6);
            valueArray6 = downloader.getValues(FIELD_7);
            label6 = downloader.getLabel(FIELD_7);
            // FIELD_7 + 1 is index 7, the last downloaded field that is read.
            valueArray7 = downloader.getValues(FIELD_7 + 1);
            label7 = downloader.getLabel(FIELD_7 + 1);
            downloader.getValues(FIELD_5);

        } catch (Exception e) {
            Log.e(TAG, "Exception while getting field values", e);
            String errorMsg;
            // Invalid credentials get the localized message. Any other exception is reported by
            // its toString, which is the class name plus its message.
            if (e instanceof InvalidCredentialsException) {
                errorMsg = invalidCredentialsErrMsg;
            } else {
                errorMsg = e.toString();
            }
            // A failed result carries null for every list and label.
            return new CustomFieldsSyncTaskResult(param.isForceAll(), false, errorMsg);
        }
        Log.d(TAG, "doInBackground: passed, going to return result..");
        return new CustomFieldsSyncTaskResult(param.isForceAll(), true, "", valueArray1, valueArray2, valueArray3,
                valueArray4, valueArray5, valueArray6, valueArray7, label1, label2, label3, label4, label5, label6, label7);
    }

    @Override
    protected void onPostExecute(CustomFieldsSyncTaskResult result) {
        Log.d(TAG, "onPostExecute: entered");
        // The message is handed over before any dialog, in both modes, so it is set whichever
        // branch runs.
        customFieldsSyncTaskActivity.setCustomFieldSyncTaskUserMsg(result.getUserMessage(), result);
        if (result.isForceAll()) {
            Log.d(TAG, "Interactive mode");
            Log.d(TAG, "dismissing progress bar");
            customFieldsSyncTaskActivity.dismissCustomFieldSyncTaskProgressPopup();
            if (result.isSuccess()) {
                Log.d(TAG, "download success. going to replace values");
                customFieldsSyncTaskActivity.showCustomFieldSyncTaskSuccessDialog();
            } else {
                Log.d(TAG, "download operation failed " + result.getUserMessage());
                customFieldsSyncTaskActivity.showCustomFieldSyncTaskFailureDialog();
            }
        } else {
            Log.d(TAG, "Non interactive mode");
            if (result.isSuccess()) {
                Log.d(TAG, "download success. going to replace values");
                // Nothing is written when all seven lists are null. Otherwise each updateField
                // call skips its own field if that list is null.
                if (result.getValueArrayField1() == null && result.getValueArrayField2() == null &&
                        result.getValueArrayField3() == null && result.getValueArrayField4() == null &&
                        result.getValueArrayField5() == null && result.getValueArrayField6() == null &&
                        result.getValueArrayField7() == null) {
                    Log.d(TAG, "All values are null");
                } else {
                    Log.d(TAG, "At least one field is not null so replace");
                    UpdateCustomFields updateCustomFields = new UpdateCustomFields(context);
                    updateCustomFields.updateField(FIELD_1, result.getValueArrayField1(), result.getLabel1());
                    updateCustomFields.updateField(FIELD_2, result.getValueArrayField2(), result.getLabel2());
                    updateCustomFields.updateField(FIELD_3, result.getValueArrayField3(), result.getLabel3());
                    updateCustomFields.updateField(FIELD_4, result.getValueArrayField4(), result.getLabel4());
                    // Stored fields keep the download shift. Stored index 4 receives downloader
                    // index 5, and stored indexes 5 and 6 receive downloader indexes 6 and 7.
                    updateCustomFields.updateField(FIELD_5, result.getValueArrayField5(), result.getLabel5());
                    updateCustomFields.updateField(FIELD_6, result.getValueArrayField6(), result.getLabel6());
                    updateCustomFields.updateField(FIELD_7, result.getValueArrayField7(), result.getLabel7());
                }
            } else {
                Log.d(TAG, "download operation failed " + result.getUserMessage());
            }
        }
        // Reached on all four paths: interactive or not, success or failure.
        customFieldsSyncTaskActivity.refreshViews();
        Log.d(TAG, "onPostExecute: passed");
    }
}
