package com.syvivo.expense.util.asynctask.resetpass;

/**
 * Exception class for ResetPasswordTask.
 */
public class ResetPasswordTaskException extends Exception
{
	/**
	 * The message ends up in the failure dialog after the advanced-info prefix.
	 */
	public ResetPasswordTaskException( String msg )
	{
		super(msg);
	}// constructor
}
