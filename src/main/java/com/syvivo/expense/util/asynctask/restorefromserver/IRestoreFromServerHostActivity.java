package com.syvivo.expense.util.asynctask.restorefromserver;

/**
 * Implemented by the activity that owns a RestoreFromServerTask; the task reports its outcome
 * through these methods.
 */
public interface IRestoreFromServerHostActivity
{
	// Store and retrieve the task instance held by the activity.
	
	void setRestoreFromServerTask( RestoreFromServerTask task );
	RestoreFromServerTask getRestoreFromServerTask();
	
	// Let the task report its result to the activity.
	
	void showSuccessDialog( String json );
	void showFailureDialog( String errMsg );
	
	// Lets the task determine if the activity has been stopped already.
	
	boolean isStopped();
}
