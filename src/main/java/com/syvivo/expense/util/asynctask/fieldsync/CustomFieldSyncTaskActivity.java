/*
 * Callbacks through which CustomFieldsSyncTask drives its screen: progress popup, result dialogs,
 * user message and view refresh.
 */
package com.syvivo.expense.util.asynctask.fieldsync;

public interface CustomFieldSyncTaskActivity {
    void showCustomFieldSyncTaskFailureDialog();
    void showCustomFieldSyncTaskSuccessDialog();
    void showCustomFieldSyncTaskProgressPopup();
    void dismissCustomFieldSyncTaskProgressPopup();
    void setCustomFieldSyncTaskUserMsg(String msg, CustomFieldsSyncTaskResult result);
    void refreshViews();
}
