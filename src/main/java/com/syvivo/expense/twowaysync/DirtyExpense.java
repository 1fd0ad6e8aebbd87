/*
 * Holds one expense the server reports as changed: its server ID and how many seconds ago it was
 * marked dirty. Two instances are equal only when both values match, and the ID comparison accepts
 * nulls.
 */
package com.syvivo.expense.twowaysync;

import android.text.TextUtils;

public class DirtyExpense {
	private String serverId;
	private long secondsAgo;
	
	/**
	 * Package-private, so only code in this package, such as DirtyExpenseParser, can create
	 * instances.
	 */
	DirtyExpense(String serverId, long secondsAgo) {
		this.serverId = serverId;
		this.secondsAgo = secondsAgo;
	}

	public String getServerId() {
		return serverId;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}
	
	@Override
	public boolean equals(Object other) {
	    boolean result;
	    if (other == null ) {
	        result = false;
	    } else if (this == other) {
	        result = true;
	    } else if (!(other instanceof DirtyExpense)) {
	        result = false;
	    } else {
	        DirtyExpense otherDirtyExpense = (DirtyExpense)other;
	        // TextUtils.equals counts two null IDs as equal, so the ID comparison never throws.
	        result = ((this.secondsAgo == otherDirtyExpense.getSecondsAgo()) && (TextUtils.equals(this.serverId, otherDirtyExpense.getServerId())));
	    }
	    return result;
	}
}
