/*
 * Serializable holder for a report's memo, date, to, from and guid; the constructor takes them in
 * that order.
 */
package com.syvivo.expense.ui;

import android.content.Context;

import com.syvivo.expense.R;

import java.io.Serializable;

public class Report implements Serializable {
	private String memo;
	private String to;
	private String from;
	private String guid;
	private String date;
	public Report(String memo, String date, String to, String from, String guid)
	{
		this.memo = memo;
		this.from = from;
		this.to = to;
		this.date = date;
		this.guid = guid;
	}

	public String getMemo(Context ctx)
	{
		// A null or blank memo yields the localized no-memo string. Otherwise the memo is returned
		// trimmed, so " Lunch " gives "Lunch".
		return (memo == null || memo.trim().length() <= 0)? ctx.getString(R.string.report_view_no_memo): memo.trim();
	}
	public String getTo()
	{
		return to;
	}
	public String getFrom()
	{
		return from;
	}
	public String getDate()
	{
		return date;
	}
	public String getGuid()
	{
		return this.guid;
	}

}
