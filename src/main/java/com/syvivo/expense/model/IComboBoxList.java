/*
 * Supplies the ordered string values that a selectable list displays.
 */
package com.syvivo.expense.model;

import java.util.List;

public interface IComboBoxList {

	public List<String> getValues();
}
