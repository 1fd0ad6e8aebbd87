/*
 * Edits general preferences: the email-report prompt flag, the HTTPS flag and a date format
 * chooser, all loaded from `Settings` when the activity is created. `saveSettings` writes them
 * back on pause, on back and on the toolbar button, so the same values may be saved more than once
 * when the screen is left.
 */
package com.syvivo.expense.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.util.DateFormatChooserController;

public class GeneralSettingsActivity extends BaseSettingsToolbarActivity {

    private CheckBox askToEmailExpenseReportCheckBox;

    private CheckBox useHttpsCheckBox;

    private DateFormatChooserController dateFormatChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_settings_activity);

        this.askToEmailExpenseReportCheckBox = (CheckBox) findViewById(R.id.ask_to_email_expense_report_checkbox);
        this.useHttpsCheckBox = (CheckBox) findViewById(R.id.internet_use_https_checkbox);

        this.askToEmailExpenseReportCheckBox.setChecked(this.settings.askToEmailExpenseReport());
        this.useHttpsCheckBox.setChecked(this.settings.isUseHttps());

        this.dateFormatChooser = new DateFormatChooserController(this);
        // The chooser is set up here and saved again by `saveSettings` through `saveDateFormat`.
        this.dateFormatChooser.showDateFormatChooser();

        this.initToolbar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the choices even when the screen is left without back or the
        // toolbar button.
        this.saveSettings();
    }

    @Override
    public void onBackPressed() {
        this.saveSettings();

        super.onBackPressed();
    }

    @Override
    protected boolean onToolbarBtnClick(View v) {
        super.onToolbarBtnClick(v);

        this.saveSettings();

        // Always reports success to the base class, since a failed save is only logged.
        return true;
    }

    private void saveSettings() {
        this.log("saveSettings");

        // The date format is saved first, separately from the two checkbox values.
        this.dateFormatChooser.saveDateFormat();

        final boolean askToEmailExpenseReport = this.askToEmailExpenseReportCheckBox.isChecked();
        final boolean useHttps = this.useHttpsCheckBox.isChecked();

        try {
            // The setters chain on the same settings object, and a failed save is only logged, so
            // the screen goes on regardless.
            this.settings.setAskToEmailExpenseReport(askToEmailExpenseReport).setUseHttps(useHttps).save();
        } catch (final Settings.SettingsNotSavedException e) {
            this.log("saveSettings - exception while saving settings", e);
        }
    }
}
