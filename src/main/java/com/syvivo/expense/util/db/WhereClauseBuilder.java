package com.syvivo.expense.util.db;

import android.text.TextUtils;

public class WhereClauseBuilder {

	private static final String AND = " AND ";

	private final StringBuilder whereClause = new StringBuilder(64);
	private int appendsCount = 0;

	/**
	 * @param inWhere - where expression to append. Empty or null expressions are ignored.
	 */
	public void append(String inWhere) {

		// if inWhere is empty, then nothing is appended
		if (!TextUtils.isEmpty(inWhere)) {

			appendsCount++;

			switch (appendsCount) {
			case 1:
				whereClause.append(inWhere);
				break;
			// The first expression is wrapped so an OR inside it keeps its meaning: "a OR b" then
			// "c" gives "(a OR b) AND (c)".
			case 2:
				whereClause
								.insert(0, '(')
								.append(')')
								.append(AND)
								.append('(')
								.append(inWhere)
								.append(')');
				break;
			default:
				whereClause
								.append(AND)
								.append('(')
								.append(inWhere)
								.append(')');
				break;
			}
		}
	}

	@Override
	public String toString() {
		return whereClause.toString();
	}

}
