package com.syvivo.expense.util.asynctask.resetpass;

import com.syvivo.expense.util.StringHelper;

/**
 * Result class for ResetPasswordTask.
 */
public class ResetPasswordTaskResult
{
	//---------------------- member variables ----------------------//
	
	private boolean success;
	/**
	 * On success this holds the server's user message, on failure the exception message. Both
	 * getters return this same field, so callers must check isSuccess first.
	 */
	private String  message;
	
	//---------------------- constructor ----------------------//
	
	/***
	 * Create new ResetPasswordTaskResult
	 * 
	 * Use this constructor when task was successful.
	 * 
	 * @param userMessage message parsed from server's response
	 */
	public ResetPasswordTaskResult( String userMessage )
	{
		success = true;
		message = userMessage;
	}// constructor
	
	/***
	 * Create new ResetPasswordTaskResult
	 * 
	 * Use this constructor when task was NOT successful.
	 * 
	 * @param ex ResetPasswordTaskException associated with the failed task
	 */
	public ResetPasswordTaskResult( ResetPasswordTaskException ex )
	{
		success = false;
		// If the exception was built with a null message, the message here is null as well.
		message = ex.getMessage();
	}// constructor
	
	//---------------------- methods ----------------------//
	
	/***
	 * Return whether this ResetPasswordTaskResult represents a successful task.
	 * 
	 * @return See above
	 */
	public boolean isSuccess()
	{
		return success;
	}// isSuccess
	
	/***
	 * Get the error message associated with this ResetPasswordTaskResult.
	 * 
	 * @return See above
	 */
	public String getErrorMessage()
	{
		return message;
	}// getErrorMessage
	
	/***
	 * Get user message associated with this ResetPasswordTaskResult
	 * 
	 * @return See above
	 */
	public String getUserMessage()
	{
		return message;
	}// getUserMessage
	
	@Override
	public String toString()
	{
		return "[ success: " + success + ", message: " + StringHelper.getForToString(message) + " ]";
	}// toString
}
