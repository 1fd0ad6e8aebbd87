/*
 * Callback receiving the cursor position of a tapped custom-field area.
 */
package com.syvivo.expense.util.ui;

public interface ICustomFieldsAreaClickListener {
    void onClick(int cursorPosition);
}
