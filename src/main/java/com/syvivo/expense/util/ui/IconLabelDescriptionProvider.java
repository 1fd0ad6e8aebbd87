/*
 * An icon-label item that also supplies a description line.
 */
package com.syvivo.expense.util.ui;

public interface IconLabelDescriptionProvider extends IconLabelProvider {
    String getDescription();
}
