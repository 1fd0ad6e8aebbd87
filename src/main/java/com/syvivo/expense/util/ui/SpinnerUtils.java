package com.syvivo.expense.util.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Builds spinner adapters with the platform's plain spinner rows. The items keep their order, so
 * a spinner position is the item's index.
 */
public class SpinnerUtils {

    public static <T> ArrayAdapter<T> getAdapter(final Context context, final T[] items) {
        return init(new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items));
    }

    /**
     * The adapter works on the given list itself, not on a copy.
     */
    public static <T> ArrayAdapter<T> getAdapter(final Context context, final List<T> items) {
        return init(new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, items));
    }

    private static <T> ArrayAdapter<T> init(final ArrayAdapter<T> adapter) {
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
