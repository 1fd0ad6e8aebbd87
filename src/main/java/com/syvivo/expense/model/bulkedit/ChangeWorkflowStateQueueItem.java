/*
 * Represents one row of a queue table that records a target workflow state for an expense,
 * identified by its device id, together with created and modified timestamps. The nested Columns
 * class names the table's columns and, through Indexes, the cursor positions they are expected at.
 * The item itself is a mutable holder whose id of 0 marks a row not yet stored. toString renders
 * the target state through Expense and both timestamps through DateHelper.
 */
package com.syvivo.expense.model.bulkedit;

import android.provider.BaseColumns;

import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateHelper;

/**
 * ORM class for a single entry of the change workflow state queue
 */
public class ChangeWorkflowStateQueueItem {
    
    /**
     * Fragments are appended in the order 01, 02, 04, 05, 06, so the output reads id, device id,
     * target state, created, updated.
     */
    private static final String TO_STR_01 = "ChangeWorkflowStateQueueItem { id: ";
    private static final String TO_STR_02 = ", expenseDeviceId: ";
    private static final String TO_STR_05 = ", createdAt: ";
    private static final String TO_STR_06 = ", updatedAt: ";
    private static final String TO_STR_04 = ", targetState: ";


    /**
     * Columns of the change workflow state queue table
     */
    public static final class Columns implements BaseColumns {

        /**
         * _ID and _COUNT come from BaseColumns; the names below are the table's remaining columns.
         */
        public static final String EXPENSE_DEVICE_ID = "expense_device_id";
        public static final String TARGET_STATE = "target_state";
        public static final String CREATED_AT = "created";
        public static final String UPDATED_AT = "modified";
        
        /**
         * These positions are valid only for a cursor whose projection lists _id,
         * expense_device_id, target_state, created and modified in exactly this order.
         */
        public static final class Indexes {
    		
    		public static final int _ID = 0;
        	public static final int EXPENSE_DEVICE_ID = 1;
        	public static final int TARGET_STATE = 2;
        	public static final int CREATED_AT = 3;
        	public static final int UPDATED_AT = 4;
        }
    }

    
	private long id;	
	private long expenseDeviceId;
	private int targetState;
	private long createdAt;
	private long updatedAt;

	public ChangeWorkflowStateQueueItem(long id, long expenseDeviceId, int targetState, long createdAt, long updatedAt) {
		
		this.id = id;
		this.expenseDeviceId = expenseDeviceId;
		this.targetState = targetState;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
	}
	
	/**
	 * The id stays 0 until setId stores a nonzero row id, and until then the item counts as new.
	 */
	public boolean isNewRecord() {
		
		return id == 0;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	public void setExpenseDeviceId(long expenseDeviceId) {
		this.expenseDeviceId = expenseDeviceId;
	}
	
	public long getExpenseDeviceId() {
		return expenseDeviceId;
	}
	
	public int getTargetState() {
		return targetState;
	}

	public void setTargetState(int targetState) {
		this.targetState = targetState;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder(256);
		
		// The target state int is turned into text by Expense rather than printed as a raw number.
		sb.append(TO_STR_01).append(id).append(TO_STR_02).append(expenseDeviceId).append(
				TO_STR_04).append(Expense.getBusinessWorkflowStateForToString(targetState)).append(
				TO_STR_05).append(DateHelper.format(createdAt)).append(
				TO_STR_06).append(DateHelper.format(updatedAt)).append(
				' ').append('}');	
		
		return sb.toString();
	}
	
}
