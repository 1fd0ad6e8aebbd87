/*
 * Lets the user pick one of two date formats in a spinner and stores the choice in Settings as a
 * numeric id. The constructor inflates the chooser view, fills the spinner and preselects the
 * saved format. showDateFormatChooser attaches the view to a container in the activity, and
 * saveDateFormat writes back the selected entry. Ids 1 and 2 map to the two format strings through
 * getDateFormatName and getDateFormatId, while spinner positions follow the order of dateFormats.
 */
package com.syvivo.expense.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.util.ui.SpinnerUtils;

/**
 * Controller for a view that allows user to choose which date format to use later
 */
public class DateFormatChooserController {

    private final String[] dateFormats;
    private final int formatsLength;
    
    private final String formatMmDdYyyy;
    private final String formatDdMmYyyy;
    
    /**
     * Serves as the fallback spinner position in the constructor and as the fallback format id in
     * saveDateFormat.
     */
    private static final int DEFAULT_POSITION = 1;
    private static final String TAG = "Acme Ledger: "
        + " DateFormatChooserController";

    private View dateFormatChooserView;
    private Spinner spinner;

    private LinearLayout container;

    private Settings settings;

    public DateFormatChooserController(Activity context) {
        formatMmDdYyyy = context.getString(R.string.format_mm_dd_yyyy);
        formatDdMmYyyy = context.getString(R.string.format_dd_mm_yyyy);
        
        // The array order fixes the spinner positions: position 0 is MM/DD/YYYY and position 1 is
        // DD/MM/YYYY.
        dateFormats = new String[] {formatMmDdYyyy, formatDdMmYyyy};
        
        formatsLength = dateFormats.length;

        container = (LinearLayout) context
                .findViewById(R.id.date_format_chooser_view_container);

        // Inflated with no parent; it is added to the container only when showDateFormatChooser is
        // called.
        dateFormatChooserView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.date_format_chooser_view, null);

        // init spinner
        spinner = (Spinner) dateFormatChooserView
                .findViewById(R.id.date_format_spinner);
        SpinnerAdapter adapter = SpinnerUtils.getAdapter(context, dateFormats);
        spinner.setAdapter(adapter);

        // init settings
        settings = Settings.getInstance(context);

        // A stored id of 2 maps to the DD/MM/YYYY string, which is found at position 1. An unknown
        // id yields -1, and the fallback position is used instead.
        int defaultPosition = getPositionFromId(settings.getDateFormatId());
        spinner.setSelection(defaultPosition >= 0 ? defaultPosition : DEFAULT_POSITION);
    }

    /**
     * Shows view with date format window
     */
    public void showDateFormatChooser() {
        Log.d(TAG, "showSorterView");
        // A view that has a parent is already attached; adding it again would make addView throw
        // IllegalStateException.
        if (dateFormatChooserView.getParent() == null) {
            container.addView(dateFormatChooserView);
        }
    }

    public void saveDateFormat() {
        Log.d(TAG, "Entered saveDateFormat");
        int selectedFormatId = getDateFormatId((String) spinner
                .getSelectedItem());
        // getDateFormatId returns -1 when the selected text matches neither format, and in that
        // case DEFAULT_POSITION is stored.
        settings.setDateFormatId(selectedFormatId > 0 ? selectedFormatId : DEFAULT_POSITION);
        Log.d(TAG, "Passed saveDateFormat");
    }

    private String getDateFormatName(int dateFormatId) {
        String selected;
        switch (dateFormatId) {

        case 1: // MM/DD/YYYY
            selected = formatMmDdYyyy;
            break;
           
        case 2: // DD/MM/YYYY
            selected = formatDdMmYyyy;
            break;

        default:
            selected = null;
        }
        return selected;
    }

    private int getPositionFromId(int dateFormatId) {
        int result = -1;

        String selected = getDateFormatName(dateFormatId);
        // Compares by string equality, so the null name from an unknown id matches nothing and -1
        // is returned.
        for (int i = 0; i < formatsLength; i++) {
            if (dateFormats[i].equals(selected)) {
                result = i;
                break;
            }
        }

        return result;
    }

    private int getDateFormatId(String dateFormatName) {
        int result = -1;
        if (dateFormatName != null) {
            if (dateFormatName.equals(formatDdMmYyyy)) {
                result = 2;
            } else if (dateFormatName.equals(formatMmDdYyyy)) {
                result = 1;
            }
        }
        return result;
    }

}
