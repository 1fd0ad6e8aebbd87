package com.syvivo.expense.exception;

import android.content.Context;

import com.syvivo.expense.R;

/**
 * Carries a message reported by the server that is meant to be shown in the
 * UI. Known messages are replaced by localized text in
 * {@link #getMessage(Context)}.
 */
public class UserMessageException extends Exception {
	/**
	 * Matched as substrings, so the server text must contain these exact English phrases.
	 */
	private static final String APPROVED = "Sorry, edit permission denied because this expense has already been approved";
	private static final String REIMBURSED = "Sorry, edit permission denied because this expense has already been reimbursed";

	public UserMessageException(String userMessage) {
		super(userMessage);
	}

	/**
	 * False for a null message.
	 */
	public boolean isApprovedOrReimbursed() {
		String msg = getMessage();
		return msg != null
				&& (msg.indexOf(APPROVED) != -1 || msg.indexOf(REIMBURSED) != -1);
	}

	/**
	 * Any other message is returned in the server's own wording, not localized.
	 */
	public String getMessage(Context context) {
		String msg = getMessage();
		if (msg == null)
			return "";
		if (msg.indexOf(APPROVED) != -1)
			msg = context.getString(R.string.user_message_exception_approved);
		else if (msg.indexOf(REIMBURSED) != -1)
			msg = context
					.getString(R.string.user_message_exception_sent_to_payroll);
		return msg;
	}
}
