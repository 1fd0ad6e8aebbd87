/*
 * Callback told when bulk-edit mode is switched on or off.
 */
package com.syvivo.expense.util.ui;

public interface IBulkEditEnabledChangeListener{
    public void onChange(boolean bulkEditEnabled);
}
