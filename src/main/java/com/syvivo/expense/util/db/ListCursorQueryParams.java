package com.syvivo.expense.util.db;

/**
 * Holds selection and its arguments as given; the array reference is shared.
 */
class ListCursorQueryParams {

	final String selection;
	final String[] selectionArgs;

	/**
	 * Constructor does not perform any checks on its arguments.
	 */
	ListCursorQueryParams(String selection, String[] selectionArgs) {
		
		this.selection = selection;
		this.selectionArgs = selectionArgs;
				
	}

}
