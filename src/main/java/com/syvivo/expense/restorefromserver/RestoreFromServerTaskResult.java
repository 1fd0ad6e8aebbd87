/*
 * Outcome of a restore-from-server task: a success flag and a message to show the user, built
 * either directly or from the throwable that ended the task.
 */
package com.syvivo.expense.restorefromserver;

import android.content.Context;

import com.syvivo.expense.R;
import com.syvivo.expense.ui.ExpenseStorageSettingsActivity;
import com.syvivo.expense.util.StringHelper;

public class RestoreFromServerTaskResult {
    
    private String message;
    
    private boolean success;

    public RestoreFromServerTaskResult(String message, boolean success) {
        super();
        this.message = message;
        this.success = success;
    }
    
    /**
     * Always a failure; the message is picked by the throwable's type in this order, with the two
     * credential exceptions getting fixed texts, a UserMessageException giving its own user
     * message, and anything else giving the generic failure text with the throwable's message
     * inserted.
     */
    public RestoreFromServerTaskResult(Throwable throwable, Context context) {
        this.success = false;
        if (throwable instanceof UnauthorizedException) {
            this.message = context.getString(R.string.restore_from_server_task_check_credentials_msg);
        } else if (throwable instanceof InsufficientCredentialsException) {
            this.message = context.getString(R.string.restore_from_server_task_insufficient_credentials_msg);
        } else if (throwable instanceof ExpenseStorageSettingsActivity.UserMessageException) {
            this.message = ((ExpenseStorageSettingsActivity.UserMessageException) throwable).getUserMsg();
        } else {
            this.message = context.getString(R.string.restore_from_server_task_base_failure_msg, throwable.getMessage());
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
    
    @Override
    public String toString() {
        return "RestoreFromServerTaskResult { success: " + success + ", message: " +
                StringHelper.getForToString(message) + " }";
    }

}
