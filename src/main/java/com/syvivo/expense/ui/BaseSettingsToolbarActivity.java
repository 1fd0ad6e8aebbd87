/*
 * Wires the shared toolbar for a settings screen whose Options button stays marked pressed. Each
 * other button opens a screen, starts an email report task or runs the sort/filter helper, then
 * moves the pressed mark to itself and disables itself. onResume and a report failure move the
 * mark back to Options. Both dereference the toolbar fields, so initToolbar must have run before
 * either of them. A subclass can veto clicks by overriding onToolbarBtnClick.
 */
package com.syvivo.expense.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.syvivo.expense.R;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

public class BaseSettingsToolbarActivity extends BaseReportsInitiatorActivity {
    /**
     * The six toolbar buttons are set only by initToolbar and stay null until then.
     */
    private HighlightButton toolbarBtnHome;
    private HighlightButton toolbarBtnNew;
    private HighlightButton toolbarBtnReports;
    private HighlightButton toolbarBtnSortFilter;
    private HighlightButton toolbarBtnGraphs;
    private HighlightButton toolbarBtnOptions;

    protected void initToolbar() {
        // The options view is toggled on through ToolbarToggleBtn here and also held below as a
        // HighlightButton; no click listener is ever set on it.
        ImageButton btnOptions = (ImageButton)findViewById(R.id.options);
        (new ToolbarToggleBtn(btnOptions)).toggleOn();

        this.toolbarBtnHome = (HighlightButton)findViewById(R.id.home);
        this.toolbarBtnNew = (HighlightButton)findViewById(R.id._new);
        this.toolbarBtnReports = (HighlightButton)findViewById(R.id.reports);
        this.toolbarBtnGraphs = (HighlightButton)findViewById(R.id.graphs);
        this.toolbarBtnSortFilter = (HighlightButton)findViewById(R.id.sort_filter);
        this.toolbarBtnOptions = (HighlightButton)findViewById(R.id.options);
        // Options starts pressed; the handlers below move this mark to whichever button is tapped.
        this.toolbarBtnOptions.isButtonPressed = true;
        this.toolbarBtnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseSettingsToolbarActivity.this.log("toolbarBtnHome: clicked");
                // Each handler acts only when onToolbarBtnClick returns true. After acting, it
                // releases and re-enables every button, then marks the clicked button pressed and
                // disables it against repeat clicks.
                if (BaseSettingsToolbarActivity.this.onToolbarBtnClick(v)) {
                    BaseSettingsToolbarActivity.this.log("toolbarBtnHome: going to clear the activity stack to the very bottom (ExpenseListActivity)..");
                    Intent i = new Intent(BaseSettingsToolbarActivity.this, ExpenseListActivity.class);
                    // CLEAR_TOP finishes the activities above an existing ExpenseListActivity
                    // instead of stacking a new one.
                    BaseSettingsToolbarActivity.this.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    BaseSettingsToolbarActivity.this.releaseToolbarBtns();
                    BaseSettingsToolbarActivity.this.toolbarBtnHome.isButtonPressed = true;
                    BaseSettingsToolbarActivity.this.toolbarBtnHome.setEnabled(false);
                }
            }
        });
        this.toolbarBtnNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseSettingsToolbarActivity.this.log("toolbarBtnNew: clicked");
                if (BaseSettingsToolbarActivity.this.onToolbarBtnClick(v)) {
                    // Unlike Home, New and Graphs push a new screen on top of this one without
                    // clearing the stack.
                    BaseSettingsToolbarActivity.this.startActivity(new Intent(BaseSettingsToolbarActivity.this, AddExpenseActivity.class));
                    BaseSettingsToolbarActivity.this.releaseToolbarBtns();
                    BaseSettingsToolbarActivity.this.toolbarBtnNew.isButtonPressed = true;
                    BaseSettingsToolbarActivity.this.toolbarBtnNew.setEnabled(false);
                }
            }
        });
        this.toolbarBtnReports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseSettingsToolbarActivity.this.log("toolbarBtnReports: clicked");
                if (BaseSettingsToolbarActivity.this.onToolbarBtnClick(v)) {
                    // Starts the report in place without leaving this screen and keeps it in the
                    // inherited emailExpenseReportTask field. The Reports button then stays
                    // disabled until onResume or the failure override releases it.
                    BaseSettingsToolbarActivity.this.emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(BaseSettingsToolbarActivity.this).execute();
                    BaseSettingsToolbarActivity.this.releaseToolbarBtns();
                    BaseSettingsToolbarActivity.this.toolbarBtnReports.isButtonPressed = true;
                    BaseSettingsToolbarActivity.this.toolbarBtnReports.setEnabled(false);
                }
            }
        });
        this.toolbarBtnGraphs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseSettingsToolbarActivity.this.log("toolbarBtnHelp: clicked");
                if (BaseSettingsToolbarActivity.this.onToolbarBtnClick(v)) {
                    BaseSettingsToolbarActivity.this.startActivity(new Intent(BaseSettingsToolbarActivity.this, GraphActivity.class));
                    BaseSettingsToolbarActivity.this.releaseToolbarBtns();
                    BaseSettingsToolbarActivity.this.toolbarBtnGraphs.isButtonPressed = true;
                    BaseSettingsToolbarActivity.this.toolbarBtnGraphs.setEnabled(false);
                }
            }
        });
        this.toolbarBtnSortFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BaseSettingsToolbarActivity.this.log("toolbarBtnSortFilter: clicked");
                if (BaseSettingsToolbarActivity.this.onToolbarBtnClick(v)) {
                    // Sort/filter behaviour lives in the helper, which receives this activity.
                    SortFilterToolbarBtnHelper.handleClick(BaseSettingsToolbarActivity.this);
                    BaseSettingsToolbarActivity.this.releaseToolbarBtns();
                    BaseSettingsToolbarActivity.this.toolbarBtnSortFilter.isButtonPressed = true;
                    BaseSettingsToolbarActivity.this.toolbarBtnSortFilter.setEnabled(false);
                }
            }
        });
    }

    /**
     * A failed report leaves this screen open, so its toolbar is set back as on return.
     */
    @Override
    public void showEmailExpenseReportFailureDialog(String msg) {
        super.showEmailExpenseReportFailureDialog(msg);
        releaseToolbarBtns();
        this.toolbarBtnOptions.isButtonPressed = true;
        // Setting isButtonPressed is only a field write, so invalidate requests a redraw to show
        // Options as pressed while the failure dialog is up.
        this.toolbarBtnOptions.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back on this screen, the button tapped to leave it is released and enabled again.
        releaseToolbarBtns();
        // After the reset, Options is marked pressed again, so the toolbar matches its state just
        // after initToolbar.
        this.toolbarBtnOptions.isButtonPressed = true;
    }

    /**
     * Releases all six, Options included; every caller sets one button back to pressed right
     * after.
     */
    private void releaseToolbarBtns() {
        HighlightButton.release(this.toolbarBtnHome, this.toolbarBtnNew, this.toolbarBtnReports,
                this.toolbarBtnSortFilter, this.toolbarBtnGraphs, this.toolbarBtnOptions);
    }

    /**
     * Hook run first by every listener; returning false makes that click do nothing. This version
     * always allows it.
     */
    protected boolean onToolbarBtnClick(View v) {
        log("onToolbarBtnClick");
        return true;
    }
}
