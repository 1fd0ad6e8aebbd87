/*
 * Row model holding a record id plus an expense's device-side and server-side ids. Columns names
 * the table columns, and Indexes gives their positions in a query result in the order _id, device
 * id, server id.
 */
package com.syvivo.expense.model;

import android.provider.BaseColumns;

public class DeleteQueueItem {

	private static final String TO_STR_03 = ", expenseServerId: ";

	private static final String TO_STR_02 = ", expenseDeviceId: ";

	private static final String TO_STR_01 = "DeleteQueueItem { id: ";

	private long id;

	private long expenseDeviceId;

	private String expenseServerId;

	public static final class Columns implements BaseColumns {
		public static final String EXPENSE_DEVICE_ID = "expense_device_id";
		public static final String EXPENSE_SERVER_ID = "expense_server_id";

		/**
		 * These positions hold only when a query projects the three columns in exactly this order.
		 */
		public static final class Indexes {
			public static final int _ID = 0;
			public static final int EXPENSE_DEVICE_ID = 1;
			public static final int EXPENSE_SERVER_ID = 2;
		}
	}

	public DeleteQueueItem(long id, long expenseDeviceId, String expenseServerId) {
		this.id = id;
		this.expenseDeviceId = expenseDeviceId;
		this.expenseServerId = expenseServerId;
	}

	/**
	 * @return true if the database ID was NOT set, false otherwise.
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

	public void setExpenseServerId(String expenseServerId) {
		this.expenseServerId = expenseServerId;
	}

	public String getExpenseServerId() {
		return expenseServerId;
	}

	@Override
	public String toString() {
		// Produces, for example, "DeleteQueueItem { id: 5, expenseDeviceId: 12, expenseServerId:
		// abc }". A null server id prints as "null".
		StringBuilder sb = new StringBuilder(128).append(TO_STR_01).append(id).append(TO_STR_02)
				.append(expenseDeviceId).append(TO_STR_03).append(expenseServerId);
		sb.append(' ');
		sb.append('}');
		return sb.toString();
	}
}
