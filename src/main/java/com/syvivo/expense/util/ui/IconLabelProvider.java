/*
 * Supplies the icon and label that IconLabelArrayAdapter draws for each row.
 */
package com.syvivo.expense.util.ui;

import android.graphics.drawable.Drawable;

public interface IconLabelProvider {
    Drawable getIcon();
    String getLabel();
}
