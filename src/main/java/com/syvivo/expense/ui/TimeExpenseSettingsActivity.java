/*
 * Lets the user pick a time measure and a clock display type from two spinners whose positions are
 * stored in Settings as ints. On a clean start the spinners show the stored values; after
 * recreation they are restored from the instance state bundle instead. The selected positions are
 * written to Settings and saved when back or any toolbar button is pressed.
 */
package com.syvivo.expense.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.ClockDisplayType;
import com.syvivo.expense.model.TimeMeasure;

public class TimeExpenseSettingsActivity extends BaseSettingsToolbarActivity {

    private static final String STATE_DIST_MEASURE_SPINNER = "TimeExpenseSettingsActivity.distMeasSpinner";
    private static final String STATE_CLOCK_DISPLAY_SPINNER = "TimeExpenseSettingsActivity.clockDisplaySpinner";

    private Spinner timeMeasureSpinner;
    private Spinner clockDisplaySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.time_expense_settings_activity);

        timeMeasureSpinner = (Spinner) findViewById(R.id.time_measure_spinner);
        clockDisplaySpinner = (Spinner) findViewById(R.id.clock_display_type_spinner);

        timeMeasureSpinner.setAdapter(TimeMeasure.getSpinnerAdapter(this));
        clockDisplaySpinner.setAdapter(ClockDisplayType.getSpinnerAdapter(this));

        if(isCleanStart) {
            // Settings values are used directly as spinner positions, so the order of each adapter
            // must match the stored ints.
            timeMeasureSpinner.setSelection(settings.getTimeMeasure(), true);
            clockDisplaySpinner.setSelection(settings.getClockDisplayType(), true);
        }

        initToolbar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        timeMeasureSpinner.setSelection(savedInstanceState.getInt(STATE_DIST_MEASURE_SPINNER), true);
        clockDisplaySpinner.setSelection(savedInstanceState.getInt(STATE_CLOCK_DISPLAY_SPINNER), true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_DIST_MEASURE_SPINNER, timeMeasureSpinner.getSelectedItemPosition());
        outState.putInt(STATE_CLOCK_DISPLAY_SPINNER, clockDisplaySpinner.getSelectedItemPosition());
    }

    @Override
    public void onBackPressed() {
        saveSettings();

        super.onBackPressed();
    }

    @Override
    protected boolean onToolbarBtnClick(View v) {
        // Settings are saved after the base handler runs, and true is returned in every case.
        super.onToolbarBtnClick(v);

        saveSettings();

        return true;
    }

    private void saveSettings() {
        try {
            settings
                    .setTimeMeasure(timeMeasureSpinner.getSelectedItemPosition())
                    .setClockDisplayType(clockDisplaySpinner.getSelectedItemPosition())
                    .save();
        } catch (Settings.SettingsNotSavedException e) {
            log("got error saving Settings", e);
        }
    }
}
