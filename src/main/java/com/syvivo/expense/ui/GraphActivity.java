/*
 * Shows expense charts in a WebView, under a toolbar shared with the app's other screens. onCreate
 * reads the monthly totals and the pie values and labels once from the application object. It asks
 * URLProvider for a bar, line or pie chart URL and loads it, or shows a local HTML notice when no
 * network is connected. The three chart buttons act like a radio group: the button for the chart
 * last chosen is disabled. A toolbar click marks the tapped button pressed and disabled and
 * releases Graphs; onResume and a failed email report make Graphs the pressed button again.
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

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;

public class GraphActivity extends BaseWebviewActivity {

  /**
   * Found in onCreate; the click handlers and onResume flip their isButtonPressed flags so that
   * the button for the current screen draws as selected.
   */
  private HighlightButton toolbarBtnHome, toolbarBtnNew, toolbarBtnReports, toolbarBtnGraphs, toolbarBtnSortFilter, toolbarBtnOptions;
  /**
   * Chart data read once in onCreate and reused for every chart URL, so switching chart type never
   * reads it from the application again.
   */
  private String monthlyTotals, pieValues, pieLabels;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        
    // Display progress bar when loading web page
    getWindow().requestFeature(Window.FEATURE_PROGRESS);    
    setProgressBarVisibility(true);    

    // requestFeature must run before setContentView or Android throws, which is why the progress
    // feature is requested first.
    setContentView(R.layout.webview_with_toolbar_activity);

    // The WebView is built in code and added into the layout's container rather than declared in
    // XML; JavaScript is enabled for the loaded page.
    final WebView webview = new WebView(this);
    webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webview.getSettings().setJavaScriptEnabled(true);

    // use the activity's custom WebChromeClient and WebViewClient
    webview.setWebChromeClient(webChromeClient);
    webview.setWebViewClient(webViewClient);
    
    LinearLayout container = (LinearLayout) findViewById(R.id.container);
    container.addView(webview);

    ExpenseApplication application = getApp();
    monthlyTotals = application.getMonthlyTotals();
    pieValues = application.getPieValues();
    pieLabels = application.getPieLabels();

    // The screen opens on the bar chart, which is why barButton starts disabled further down.
    if (isInternetAvailable()) {
      String url = URLProvider.getGraphURL(settings, "bar", monthlyTotals, pieValues, pieLabels);
      webview.loadUrl(url);
    }
    else  {
      showNoInternetMessage(webview);
    }

    // init the toolbar
    new ToolbarToggleBtn( (ImageButton) findViewById(R.id.graphs)).toggleOn();

    toolbarBtnHome = (HighlightButton) findViewById(R.id.home);
    toolbarBtnNew = (HighlightButton) findViewById(R.id._new);
    toolbarBtnReports = (HighlightButton) findViewById(R.id.reports);
    toolbarBtnGraphs = (HighlightButton) findViewById(R.id.graphs);
    toolbarBtnSortFilter = (HighlightButton) findViewById(R.id.sort_filter);
    toolbarBtnOptions = (HighlightButton) findViewById(R.id.options);

    // Graphs is this screen's own button, so it starts drawn as pressed.
    toolbarBtnGraphs.isButtonPressed = true;

    toolbarBtnHome.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        log("toolbarBtnHome clicked, going to clear the activity stack to the very bottom (ExpenseListActivity)..");

        Intent i = new Intent(GraphActivity.this, ExpenseListActivity.class);
        // CLEAR_TOP finishes the activities above an ExpenseListActivity already in the task, this
        // one included, instead of stacking a new list screen on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        // The tapped button stays pressed and disabled until onResume releases it, so a second tap
        // cannot launch the target again while this screen is still visible.
        toolbarBtnGraphs.isButtonPressed = false;
        toolbarBtnGraphs.setEnabled(true);
        toolbarBtnHome.isButtonPressed = true;
        toolbarBtnHome.setEnabled(false);
      }
    });

    toolbarBtnReports.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        log("toolbarBtnReports clicked");

        // Kept in the field inherited from the base activity. This click opens no new screen, so
        // the pressed Reports button is undone by the failure-dialog override below or by
        // onResume.
        emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(GraphActivity.this).execute();

        toolbarBtnGraphs.isButtonPressed = false;
        toolbarBtnGraphs.setEnabled(true);
        toolbarBtnReports.isButtonPressed = true;
        toolbarBtnReports.setEnabled(false);
      }
    });

    toolbarBtnNew.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        log("toolbarBtnNew clicked");

        startActivity(new Intent(GraphActivity.this, AddExpenseActivity.class));

        toolbarBtnGraphs.isButtonPressed = false;
        toolbarBtnGraphs.setEnabled(true);
        toolbarBtnNew.isButtonPressed = true;
        toolbarBtnNew.setEnabled(false);
      }
    });

    toolbarBtnSortFilter.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        log("toolbarBtnSortFilter clicked");

        // The helper decides what a sort/filter tap opens; the toolbar update after it matches the
        // other buttons.
        SortFilterToolbarBtnHelper.handleClick(GraphActivity.this);

        toolbarBtnGraphs.isButtonPressed = false;
        toolbarBtnGraphs.setEnabled(true);
        toolbarBtnSortFilter.isButtonPressed = true;
        toolbarBtnSortFilter.setEnabled(false);
      }
    });

    toolbarBtnOptions.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        log("toolbarBtnOptions clicked");

        startActivity(new Intent(GraphActivity.this, MainSettingsActivity.class));

        toolbarBtnGraphs.isButtonPressed = false;
        toolbarBtnGraphs.setEnabled(true);
        toolbarBtnOptions.isButtonPressed = true;
        toolbarBtnOptions.setEnabled(false);
      }
    });


    // ****************************************************************
    //
    //        Set event handlers for buttons
    //
    // ****************************************************************

    final Button barButton = (Button) findViewById(R.id.bar_button);
    final Button lineButton = (Button) findViewById(R.id.line_button);
    final Button pieButton = (Button) findViewById(R.id.pie_button);

    barButton.setVisibility(View.VISIBLE);
    // Disabled from the start because onCreate has already loaded the bar chart.
    barButton.setEnabled(false);

    barButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

        // The network is checked again on every click, so a connection that appears later lets the
        // chart load without restarting the screen.
        if (isInternetAvailable()) {
            webview.loadUrl(URLProvider.getGraphURL(settings, "bar", monthlyTotals, pieValues, pieLabels));
        }
        else {
          showNoInternetMessage(webview);
        }

        // The buttons change even when offline, so the disabled button always marks the chart type
        // last chosen.
        barButton.setEnabled(false);
        lineButton.setEnabled(true);
        pieButton.setEnabled(true);
			}
		});

    lineButton.setVisibility(View.VISIBLE);
    lineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

              if (isInternetAvailable()) {
                webview.loadUrl(URLProvider.getGraphURL(settings, "line", monthlyTotals, pieValues, pieLabels));
              }
              else {
                showNoInternetMessage(webview);
              }

              barButton.setEnabled(true);
              lineButton.setEnabled(false);
              pieButton.setEnabled(true);
            }
          });

    pieButton.setVisibility(View.VISIBLE);
    pieButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              
              if (isInternetAvailable()) {
                webview.loadUrl(URLProvider.getGraphURL(settings, "pie", monthlyTotals, pieValues, pieLabels));
              }
              else {
                showNoInternetMessage(webview);
              }

              barButton.setEnabled(true);
              lineButton.setEnabled(true);
              pieButton.setEnabled(false);
            }
          });

  } // end onCreate()

  /**
   * A failed report leaves this screen open, so its toolbar is set back as on return.
   */
  @Override
  public void showEmailExpenseReportFailureDialog(String msg) {
    super.showEmailExpenseReportFailureDialog(msg);
    // Only Reports is released here, since the report click touched no other toolbar button.
    HighlightButton.release(toolbarBtnReports);
    toolbarBtnGraphs.isButtonPressed = true;
    // isButtonPressed is a plain field, so invalidate is needed before onDraw shows the change.
    toolbarBtnGraphs.invalidate();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Returning to this screen makes Graphs the selected toolbar button again and re-enables the others.
    HighlightButton.release(toolbarBtnHome, toolbarBtnNew, toolbarBtnReports, toolbarBtnSortFilter, toolbarBtnOptions);
    toolbarBtnGraphs.isButtonPressed = true;
    toolbarBtnGraphs.invalidate();
  }

  private boolean isInternetAvailable() {
    // Every chart load, the first one included, goes through this check.
    return ConnectivityHelper.isAnyNetworkConnected(this);
  }

  private void showNoInternetMessage(WebView webview) {
    // Replaces the chart with a small HTML page built on the device, so it can be shown without a
    // connection.
    webview.loadData(getNoInternetMsg(), "text/html" , "utf-8");
  }

  private String getNoInternetMsg() {
    // Two localized string resources, centred, with line breaks above and between them.
    return
        "<center>" +
            "<br /><br />" +
            getString(R.string.graph_tab_no_internet_msg_1) +
            "<br />" +
            getString(R.string.graph_tab_no_internet_msg_2) +
            "</center>";
  }

}
