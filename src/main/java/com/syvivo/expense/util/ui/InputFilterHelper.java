/*
 * Adds an input filter to an EditText ahead of the filters it already has. The two shortcuts each
 * build a CustomInputFilter with a fixed byte argument and hand it to that step.
 */
package com.syvivo.expense.util.ui;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class InputFilterHelper {

  public static void addSpaceFilter(final EditText view) {
    addFilter(view, new CustomInputFilter((byte) 0));
  }
  
  public static void addNewLineFilter(final EditText view) {
    addFilter(view, new CustomInputFilter((byte) 1));
  }
  
  public static void addFilter(final EditText view, final InputFilter filter) {
    final Collection<InputFilter> newFilters = new ArrayList<InputFilter>();
    Collections.addAll(newFilters, filter);
    // The new filter is placed first so it runs before any filter set earlier. Existing filters
    // are kept, not replaced.
    Collections.addAll(newFilters, view.getFilters());
    view.setFilters(newFilters.toArray(new InputFilter[newFilters.size()]));
  }
  
}
