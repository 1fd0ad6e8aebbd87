/*
 * Callbacks the host screen implements so the password reset task can show progress and report its
 * outcome.
 */
package com.syvivo.expense.util.asynctask.resetpass;

public interface PasswordReseterActivity 
{
	void showResetPasswordProgressPopup();
	void dismissResetPasswordProgressPopup();
	void showResetPasswordSuccessDialog();
	void showResetPasswordFailureDialog();
	void setResetPasswordResultMsg(String msg);
}
