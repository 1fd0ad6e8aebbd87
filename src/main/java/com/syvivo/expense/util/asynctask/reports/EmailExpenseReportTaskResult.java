/*
 * Holds the task's outcome: a success flag with either the report URL and post body, or an error
 * message. The constructor used decides which fields are set, and the others stay null.
 */
package com.syvivo.expense.util.asynctask.reports;

public class EmailExpenseReportTaskResult
{
	private boolean success;
	
	private String url;
	
	private String errorMessage;
	
	private byte[] postData;
	
	public EmailExpenseReportTaskResult(String url, byte[] postData)
	{
		this.success = true;
		this.url = url;
		this.postData = postData;
	}

	/**
	 * Exception.toString() includes the exception class name before its message.
	 */
	public EmailExpenseReportTaskResult(Exception exception)
	{
		this.success = false;
		this.errorMessage = exception.toString();
	}

	public EmailExpenseReportTaskResult(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess()
	{
		return this.success;
	}
	
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
	
	public String getUrl()
	{
		return this.url;
	}

	public byte[] getPostData()
	{
		return this.postData;
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("EmailExpenseReportTaskResult [ ");
		sb.append("success: ").append(this.success);
		sb.append("; errorMessage: ").append(this.errorMessage);
		// the query part carries the session id, so it is left out
		sb.append("; url: ").append(this.url == null || this.url.indexOf('?') < 0 ? this.url : this.url.substring(0, this.url.indexOf('?')));
		// Only the length of the body is printed, not its contents.
		sb.append("; postData: ").append(this.postData == null ? "null" : this.postData.length + " bytes");
		sb.append(" ]");
		
		return sb.toString();
	}
	
}
