/*
 * Screen shown once a report has been created: a WebView posts the intent's byte data to the
 * intent's URL and shows the returned page. Below it, a bottom toolbar marks Reports as the
 * current screen. Each other toolbar button opens its target, clears the Reports mark and marks
 * and disables itself. onResume releases those buttons and marks Reports again when the user
 * returns. Of the two report buttons, Create is disabled and View starts a ViewExpenseReportTask.
 */
package com.syvivo.expense.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syvivo.expense.R;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.asynctask.viewreports.ViewExpenseReportTask;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

/**
 * The activity shown to the user after the report was successfully created on the Server.
 */
public class ReportCreateActivity extends BaseWebviewActivity {
	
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
	
	protected void onCreate(final Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
    	// Window features must be requested before content is set, so this call has to stay ahead
    	// of setContentView.
    	getWindow().requestFeature(Window.FEATURE_PROGRESS);
    	setProgressBarVisibility(true);
        setContentView(R.layout.webview_with_toolbar_activity);
    	final WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        // The chrome and view clients are not declared here and come from BaseWebviewActivity.
        webview.setWebChromeClient(webChromeClient);
        webview.setWebViewClient(webViewClient);
    	
    	final LinearLayout container = (LinearLayout) findViewById(R.id.container);
    	// The WebView is created in code and placed in the layout's container rather than declared
    	// in the layout.
    	container.addView(webview);
    	
    	final Intent intent = getIntent();
    	
    	// postUrl sends the byte array as the POST body. Both extras are read under keys taken
    	// from string resources, so the starting intent must use the same resource keys.
    	webview.postUrl(intent.getStringExtra(getString(R.string.url_extra_key)), intent.getByteArrayExtra(getString(R.string.post_data_extra_key)));
        
        //Set up the bottom toolbar logic  
        final ImageButton reportsBtn = (ImageButton) findViewById(R.id.reports);
        new ToolbarToggleBtn(reportsBtn).toggleOn();
        
        // These casts require the toolbar views in webview_with_toolbar_activity to be
        // HighlightButtons.
        toolbarBtnHome = (HighlightButton) findViewById(R.id.home);
        toolbarBtnNew = (HighlightButton) findViewById(R.id._new);
        toolbarBtnReports = (HighlightButton) findViewById(R.id.reports);
        toolbarBtnGraphs = (HighlightButton) findViewById(R.id.graphs);
        toolbarBtnSortFilter = (HighlightButton) findViewById(R.id.sort_filter);
        toolbarBtnOptions = (HighlightButton) findViewById(R.id.options);
        
        // Reports is this screen's own button, so it starts in the pressed state.
        toolbarBtnReports.isButtonPressed = true;
        
        // Every toolbar listener follows the same order: start the target, release Reports, then
        // mark the tapped button pressed and disable it. That keeps it from being tapped again
        // until onResume releases it.
        toolbarBtnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnHome clicked, going to clear the activity stack to the very bottom (ExpenseListActivity)..");
                
                final Intent i = new Intent(ReportCreateActivity.this, ExpenseListActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                // ExpenseListActivity in the task, including this one, instead of stacking a new
                // copy.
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
                
                startActivity(new Intent(ReportCreateActivity.this, AddExpenseActivity.class));

                toolbarBtnReports.isButtonPressed = false;
                toolbarBtnReports.setEnabled(true);
                toolbarBtnNew.isButtonPressed = true;
                toolbarBtnNew.setEnabled(false);
            }
        });
        
        toolbarBtnGraphs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnHelp clicked");
                
                startActivity(new Intent(ReportCreateActivity.this, GraphActivity.class));
                
                toolbarBtnReports.isButtonPressed = false;
                toolbarBtnReports.setEnabled(true);
                toolbarBtnGraphs.isButtonPressed = true;
                toolbarBtnGraphs.setEnabled(false);
            }
        });
        
        toolbarBtnSortFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnSortFilter clicked");
                
                // Sort/filter does not start an activity directly here; SortFilterToolbarBtnHelper
                // decides what to open.
                SortFilterToolbarBtnHelper.handleClick(ReportCreateActivity.this);
                
                toolbarBtnReports.isButtonPressed = false;
                toolbarBtnReports.setEnabled(true);
                toolbarBtnSortFilter.isButtonPressed = true;
                toolbarBtnSortFilter.setEnabled(false);
            }
        });
        
        toolbarBtnOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnOptions clicked");
                startActivity(new Intent(ReportCreateActivity.this, MainSettingsActivity.class));
                
                toolbarBtnReports.isButtonPressed = false;
                toolbarBtnReports.setEnabled(true);
                toolbarBtnOptions.isButtonPressed = true;
                toolbarBtnOptions.setEnabled(false);
            }
        });
        
        // Set up the buttons
        final Button createBtn = (Button) findViewById(R.id.reports_create_button);
        final Button viewBtn = (Button) findViewById(R.id.reports_view_button);
        
        // make both buttons visible
        createBtn.setVisibility(View.VISIBLE);
        // Both report buttons are shown, but only View reacts on this screen.
        viewBtn.setVisibility(View.VISIBLE);
        // disable the create button
        createBtn.setEnabled(false);

        viewBtn.setOnClickListener(new View.OnClickListener() {
            
        	private ViewExpenseReportTask viewExpenseReportTask;
            
        	public void onClick(View v) {
                log("viewExpenseReportTask clicked");
                // Each click builds and runs a fresh task with this activity as its context; the
                // field keeps only the latest one.
                viewExpenseReportTask = (ViewExpenseReportTask) new ViewExpenseReportTask(ReportCreateActivity.this).execute();
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Back on this screen, the button tapped to leave it is released and enabled again.
		HighlightButton.release(toolbarBtnHome, toolbarBtnNew, toolbarBtnGraphs, toolbarBtnSortFilter, toolbarBtnOptions);
		// The listeners clear the Reports mark when leaving, so it is set again on return.
		toolbarBtnReports.isButtonPressed = true;
	}
}
