/*
 * Lists the current user's reports from the "reportArrayList" intent extra, or shows a no-reports
 * message when that list is empty. Tapping a row opens the report's download URL in an external
 * viewer and shows a toast. The Create button runs an EmailExpenseReportTask, and the View button
 * is disabled. The bottom toolbar works as in ReportCreateActivity: Reports starts pressed,
 * leaving marks and disables the tapped button, and onResume restores the marks. Logging goes
 * through Log.d under a tag built once on first use.
 */
package com.syvivo.expense.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivo.expense.R;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

import java.util.ArrayList;

/**
 * Shows the list of reports created by this user. For "Create" mode please see {@link ReportCreateActivity}
 * 
 * This activity is shown when the user presses the "Reports" button on the bottom toolbar
 */
public class ReportViewActivity extends BaseReportsInitiatorListActivity {
	
    /**
     * Home button on the bottom toolbar
     */	
    private HighlightButton toolbarBtnHome;
    
    /**
     * New button on the bottom toolbar
     */		
    private HighlightButton toolbarBtnNew;
    
    /**
     * Reports button on the bottom toolbar
     */		
    private HighlightButton toolbarBtnReports;
    
    /**
     * Graph button on the bottom toolbar
     */		
    private HighlightButton toolbarBtnGraphs;
    
    /**
     * Sort/filter button on the bottom toolbar
     */
    private HighlightButton toolbarBtnSortFilter;
    
    /**
     * Option button on the bottom toolbar
     */		
    private HighlightButton toolbarBtnOptions;
    
    /**
 	 * Logging tag used for logging
     */
	private String tag;

	/**
	 * Updates the UI with the reports passed in the intent
	 */
	public void ShowReportUI() {
		// The starting intent must carry a serialized ArrayList<Report> under this key; a missing
		// extra leaves reportList null.
		final ArrayList<Report> reportList = (ArrayList<Report>) getIntent().getSerializableExtra("reportArrayList");
		final int totalElements = reportList.size();
		// With no reports no adapter is set, and only the message view is made visible.
		if (totalElements == 0) {

			final TextView noReportsTextView = (TextView) findViewById(R.id.no_reports_text_view);
			noReportsTextView.setVisibility(View.VISIBLE);

		} else {

			setListAdapter(new ReportArrayAdapter(this, reportList));

			final ListView lv = getListView();
			// Text filtering lets typed keys filter rows through the adapter's filter.
			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// The item comes from the adapter, which is backed by reportList.
					final Report report = (Report) getListAdapter().getItem(position);

					// Get the link to download this report
					final String reportLink = URLProvider.getReportDownloadUrl(report.getGuid());

					// ACTION_VIEW hands the URL to whatever app the system resolves for it,
					// typically a browser that performs the download.
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(reportLink)));

					final Context context = getApplicationContext();
					final String msg = context.getString(R.string.report_view_downloading_report);
					// The toast appears as soon as the viewer is started; it does not wait for the
					// download.
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * setContentView must run before the findViewById calls, and ShowReportUI runs last because it
	 * needs the layout's list and message view.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_report_activity);

		final Button createButton = (Button) findViewById(R.id.reports_create_button);
		final Button viewButton = (Button) findViewById(R.id.reports_view_button);

		// On this screen only Create is usable; View stays disabled.
		viewButton.setEnabled(false);

		createButton.setOnClickListener(new View.OnClickListener() {

			private EmailExpenseReportTask emailExpenseReportTask;

			public void onClick(View v) {
				log("toolbarBtnReports clicked");
				// Each click runs a new EmailExpenseReportTask with this activity as its context.
				emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(ReportViewActivity.this).execute();
			}
		});

		final ImageButton reportsBtn = (ImageButton) findViewById(R.id.reports);
		new ToolbarToggleBtn(reportsBtn).toggleOn();

		// The toolbar setup and listeners below mirror ReportCreateActivity, launching from this
		// activity instead.
		toolbarBtnHome = (HighlightButton) findViewById(R.id.home);
		toolbarBtnNew = (HighlightButton) findViewById(R.id._new);
		toolbarBtnReports = (HighlightButton) findViewById(R.id.reports);
		toolbarBtnGraphs = (HighlightButton) findViewById(R.id.graphs);
		toolbarBtnSortFilter = (HighlightButton) findViewById(R.id.sort_filter);
		toolbarBtnOptions = (HighlightButton) findViewById(R.id.options);

		toolbarBtnReports.isButtonPressed = true;

		toolbarBtnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log("toolbarBtnHome clicked, going to clear the activity stack to the very bottom (ExpenseListActivity)..");

				final Intent i = new Intent(ReportViewActivity.this, ExpenseListActivity.class);
				// CLEAR_TOP returns to an existing ExpenseListActivity and finishes this screen
				// along with any others above it.
				startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				toolbarBtnReports.isButtonPressed = false;
				toolbarBtnReports.setEnabled(true);
				toolbarBtnHome.isButtonPressed = true;
				toolbarBtnHome.setEnabled(false);
			}
		});

		toolbarBtnNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log("toolbarBtnNew clicked");

				startActivity(new Intent(ReportViewActivity.this, AddExpenseActivity.class));

				toolbarBtnReports.isButtonPressed = false;
				toolbarBtnReports.setEnabled(true);
				toolbarBtnNew.isButtonPressed = true;
				toolbarBtnNew.setEnabled(false);
			}
		});

		toolbarBtnGraphs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log("toolbarBtnHelp clicked");

				startActivity(new Intent(ReportViewActivity.this, GraphActivity.class));

				toolbarBtnReports.isButtonPressed = false;
				toolbarBtnReports.setEnabled(true);
				toolbarBtnGraphs.isButtonPressed = true;
				toolbarBtnGraphs.setEnabled(false);
			}
		});

		toolbarBtnSortFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log("toolbarBtnSortFilter clicked");

				SortFilterToolbarBtnHelper.handleClick(ReportViewActivity.this);

				toolbarBtnReports.isButtonPressed = false;
				toolbarBtnReports.setEnabled(true);
				toolbarBtnSortFilter.isButtonPressed = true;
				toolbarBtnSortFilter.setEnabled(false);
			}
		});

		toolbarBtnOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log("toolbarBtnOptions clicked");
				startActivity(new Intent(ReportViewActivity.this, MainSettingsActivity.class));

				toolbarBtnReports.isButtonPressed = false;
				toolbarBtnReports.setEnabled(true);
				toolbarBtnOptions.isButtonPressed = true;
				toolbarBtnOptions.setEnabled(false);
			}
		});

		// Called only from onCreate, so the list reflects the intent this instance was started
		// with.
		ShowReportUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back on this screen, the button tapped to leave it is released and enabled again.
		HighlightButton.release(toolbarBtnHome, toolbarBtnNew, toolbarBtnGraphs, toolbarBtnSortFilter, toolbarBtnOptions);
		// The Reports mark is cleared by whichever listener navigated away, so it is set again
		// here.
		toolbarBtnReports.isButtonPressed = true;
	}
	
	/**
     * Returns the tag used for logging
     * 
     * @return the tag used for logging
     */
    @Override
    protected String getTag() {
    	
    	// The tag is built on the first call and cached, e.g. log_tag_prefix + " " +
    	// "ReportViewActivity".
    	if (tag == null) {
    		
    		tag = getString(R.string.log_tag_prefix) + " " + getClass().getSimpleName();
    	}
    	
    	return tag;
    }

    @Override
    protected void log(final String msg) {
    	
    	// Messages are logged at debug level under the cached tag.
    	Log.d(getTag(), msg);
    }
}
