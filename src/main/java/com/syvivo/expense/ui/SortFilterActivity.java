/*
 * Hosts the sort and filter screen, where a SortingController and an ExpenseFilterController do
 * the work and this activity passes each lifecycle event on to them: saving and restoring instance
 * state, resume and pause. The activity's own job is the shared toolbar. Each toolbar button
 * either opens another screen or starts an emailed report, then marks itself pressed and disabled
 * and releases the sort/filter button. Settings are saved before leaving by back, Home, Graphs,
 * Reports or Options. The New button neither saves nor finishes this screen.
 */
package com.syvivo.expense.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.filtering.ExpenseFilterController;
import com.syvivo.expense.filtering.SortingController;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

public class SortFilterActivity extends
		BaseReportsInitiatorActivity {

	private HighlightButton toolbarBtnHome;
	private HighlightButton toolbarBtnNew;
	private HighlightButton toolbarBtnReports;
	private HighlightButton toolbarBtnGraphs;
	private HighlightButton toolbarBtnSortFilter;
	private HighlightButton toolbarBtnOptions;

	/**
	 * Both controllers are created in onCreate, after the layout and toolbar exist, and every
	 * lifecycle hook below uses them, so they are non-null from onCreate onward.
	 */
	private SortingController sortingController;
	private ExpenseFilterController filterController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sort_filter_activity);
		initToolbar();

		// The custom-fields spinner flag is cleared before the filter controller is built.
		settings.getCustomFields().setNeedUpdateFilterSpinners(false);

		sortingController = new SortingController(this);
		filterController = new ExpenseFilterController(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both controllers write into the same Bundle, so their keys must not clash;
		// onRestoreInstanceState reads them back in the same order.
		sortingController.saveState(outState);
		filterController.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		sortingController.restoreState(savedInstanceState);
		filterController.restoreState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		sortingController.onResume(this);
		filterController.onResume();

		// Back on this screen, the button tapped to leave it is released and enabled again.
		HighlightButton.release(toolbarBtnHome, toolbarBtnNew, toolbarBtnGraphs, toolbarBtnReports, toolbarBtnOptions);
		// The sort/filter button is left out of the release above and marked pressed, because this
		// is the current screen.
		toolbarBtnSortFilter.isButtonPressed = true;
	}

	/**
	 * A failed report leaves this screen open, so its toolbar is set back as on return.
	 */
	@Override
	public void showEmailExpenseReportFailureDialog(String msg) {
		super.showEmailExpenseReportFailureDialog(msg);
		HighlightButton.release(toolbarBtnReports);
		toolbarBtnSortFilter.isButtonPressed = true;
		// invalidate asks for a redraw so the pressed state set on the line before is drawn now.
		toolbarBtnSortFilter.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();

		sortingController.onPause();
		filterController.onPause();
	}

	@Override
	public void onBackPressed() {
		saveSettings();
		super.onBackPressed();
	}

	/**
	 * A failed save is only logged, so leaving the screen never stops on it, but the unsaved
	 * changes are lost.
	 */
	private void saveSettings() {
		try {
			getSettings().save();
		} catch (Settings.SettingsNotSavedException e) {
			log("failed to save settings, just eat and go on", e);
		}
	}

	/**
	 * Used for targets that replace this screen, so going back from them does not return here.
	 */
	private void startActivityAndFinish(Intent intent) {
		startActivity(intent);
		finish();
	}

	/**
	 * Must run after setContentView because it looks up views by id; each of the six casts expects
	 * a HighlightButton in the layout.
	 */
	private void initToolbar() {
		// toolbar for the sort/filter tab (ensure its state is 'on')
		new ToolbarToggleBtn((ImageButton)findViewById(R.id.sort_filter)).toggleOn();

		toolbarBtnHome = (HighlightButton) SortFilterActivity.this
				.findViewById(R.id.home);
		toolbarBtnNew = (HighlightButton) SortFilterActivity.this
				.findViewById(R.id._new);
		toolbarBtnReports = (HighlightButton) SortFilterActivity.this
				.findViewById(R.id.reports);
		toolbarBtnGraphs = (HighlightButton) SortFilterActivity.this
				.findViewById(R.id.graphs);
		toolbarBtnSortFilter = (HighlightButton) SortFilterActivity.this
				.findViewById(R.id.sort_filter);
		toolbarBtnOptions = (HighlightButton) SortFilterActivity.this
				.findViewById(R.id.options);

		toolbarBtnSortFilter.isButtonPressed = true;

		toolbarBtnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("toolbarBtnHome clicked, going to clear the activity stack to the very bottom (ExpenseListActivity)..");

				Intent i = new Intent(SortFilterActivity.this,
						ExpenseListActivity.class);

				saveSettings();

				// CLEAR_TOP brings back the existing list screen and drops every screen above it,
				// and finish also removes this one.
				startActivityAndFinish(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				toolbarBtnSortFilter.isButtonPressed = false;
				toolbarBtnSortFilter.setEnabled(true);
				
				toolbarBtnHome.isButtonPressed = true;
				toolbarBtnHome.setEnabled(false);
				
			}
		});

		toolbarBtnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("toolbarBtnNew clicked");
				startActivity(new Intent(SortFilterActivity.this,
						AddExpenseActivity.class));

				// This screen stays under AddExpenseActivity, so these flags are what it shows
				// until onResume releases them on return.
				toolbarBtnSortFilter.isButtonPressed = false;
				toolbarBtnSortFilter.setEnabled(true);
				
				toolbarBtnNew.isButtonPressed = true;
				toolbarBtnNew.setEnabled(false);
				
			}
		});

		toolbarBtnGraphs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("toolbarBtnHelp clicked");
				
				saveSettings();
				
				startActivityAndFinish(new Intent(SortFilterActivity.this,
						GraphActivity.class));

				toolbarBtnSortFilter.isButtonPressed = false;
				toolbarBtnSortFilter.setEnabled(true);
				
				toolbarBtnGraphs.isButtonPressed = true;
				toolbarBtnGraphs.setEnabled(false);				
				
			}
		});

		toolbarBtnReports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("toolbarBtnReports: clicked");

				saveSettings();

				// The task runs asynchronously with a reference to this activity;
				// showEmailExpenseReportFailureDialog above undoes these button changes if the
				// report fails.
				emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(
						SortFilterActivity.this).execute();

				toolbarBtnSortFilter.isButtonPressed = false;
				toolbarBtnSortFilter.setEnabled(true);
				
				toolbarBtnReports.isButtonPressed = true;
				toolbarBtnReports.setEnabled(false);
				
			}
		});

		toolbarBtnOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("toolbarBtnOptions clicked");

				saveSettings();

				startActivityAndFinish(new Intent(SortFilterActivity.this,
						MainSettingsActivity.class));

				toolbarBtnSortFilter.isButtonPressed = false;
				toolbarBtnSortFilter.setEnabled(true);
				
				toolbarBtnOptions.isButtonPressed = true;
				toolbarBtnOptions.setEnabled(false);
				
			}
		});
	}
}
