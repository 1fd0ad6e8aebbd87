/*
 * Outcome of a stop-reading task: success exactly when no StopReadingTaskException is held, and
 * the no-argument constructor means success with a null error.
 */
package com.syvivo.expense.model;

import com.syvivo.expense.exception.StopReadingTaskException;

public class StopReadingTaskResult {

	private boolean success;
	private StopReadingTaskException error;
	
	public StopReadingTaskResult(StopReadingTaskException error) {
		
		this.success = error == null;
		this.error = error;
	}
	
	public StopReadingTaskResult() {
		
		this.success = true;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public StopReadingTaskException getError() {
		return error;
	}
}
