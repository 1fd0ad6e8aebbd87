/*
 * Mutable holder of seven public on/off flags, one per workflow state; isAnyEnabled reports
 * whether at least one is set, so false means every flag is clear.
 */
package com.syvivo.expense.filtering;

public class BusinessWorkflowStatesStruct {
	public boolean newStateEnabled;
	public boolean deletedStateEnabled;
	public boolean approvedStatedEnabled;
	public boolean deniedStateEnabled;
	public boolean submittedStateEnabled;
	public boolean archivedStateEnabled;
	public boolean reimbursedStateEnabled;
	
	public boolean isAnyEnabled() 
	{
		return 	newStateEnabled ||
				deletedStateEnabled ||
				approvedStatedEnabled ||
				deniedStateEnabled ||
				submittedStateEnabled ||
				archivedStateEnabled ||
				reimbursedStateEnabled;
	}
}
