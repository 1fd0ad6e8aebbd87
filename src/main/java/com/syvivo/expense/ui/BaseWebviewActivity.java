/*
 * Supplies the two client objects a WebView on this screen uses and keeps the last followed SyviVo
 * URL across recreation. The view client decides per link whether to load in place or open an
 * external viewer. It also flags the app for an extra two-way sync when the submit-message page
 * starts loading. Nothing in this class attaches the clients to a WebView.
 */
package com.syvivo.expense.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvivo.expense.internet.http.util.UrlHelper;

/**
 * WebView screen that loads SyviVo pages in place and hands every other link to the external
 * browser.
 */
public class BaseWebviewActivity extends BaseReportsInitiatorActivity {

    private static final String STATE_CURRENT_URL = "currentUrl";

	protected WebChromeClient webChromeClient = new WebChromeClient() {
		
		public void onProgressChanged(WebView view, int progress) {
			// WebView reports 0 to 100 while Activity.setProgress expects 0 to 10000, so 45
			// becomes 4500.
			BaseWebviewActivity.this.setProgress(progress * 100);
	    }
	};
	
    protected WebViewClient webViewClient = new WebViewClient() {
        // Override page so it's load on my view only
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            BaseWebviewActivity.this.log("shouldOverrideUrlLoading: " + url);
            
            if (UrlHelper.isSyvivoUrl(url)){
            	BaseWebviewActivity.this.log("shouldOverrideUrlLoading: this is a SyviVo url, so load it in the current WebView");
                // A QuickBooks connect link leaves the WebView only once a SyviVo page has been
                // recorded; as the very first load it takes the else branch and loads in place.
                if (!TextUtils.isEmpty(BaseWebviewActivity.this.currentUrl) && url.contains(QUICKBOOKS_CONNECT_PAGE_URL)) {
                	BaseWebviewActivity.this.log("shouldOverrideUrlLoading: user pressed 'Connect to QuickBooks', so going to start External Browser..");
                	startExternalBrowser(url);
                } else {
                	BaseWebviewActivity.this.currentUrl = url;
                    // false lets the WebView load the URL itself; returning true below means the
                    // link was handled elsewhere.
                    return false;
                }
            	
            } else {
            	BaseWebviewActivity.this.log("shouldOverrideUrlLoading: this is NOT a SyviVo url, so going to start External Browser..");
            	startExternalBrowser(url);
            }

            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // indexOf > 0 needs the path to appear after at least one character, which any full
            // URL with a scheme satisfies; a URL starting with the path would not match.
            if (url.indexOf(MOBILE_SUBMIT_MESSAGE_URL) > 0 ) {
            	BaseWebviewActivity.this.log("onPageStarted: requesting out of order TwoWaySync..");
            	getApp().setOutOfOrderTwoWaySyncRequested(true);
            }
            
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only logged; no retry or user message follows.
            log("onReceivedError: errorCode = " + errorCode + ", description = " + description + 
            		", failingUrl = " + failingUrl);
        }
  };

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
	  log("onConfigurationChanged");

	  super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // May be null when no SyviVo page has been followed yet.
      outState.putString(STATE_CURRENT_URL, this.currentUrl);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Restoring it keeps the QuickBooks rule working after recreation; a missing key gives null.
      this.currentUrl = savedInstanceState.getString(STATE_CURRENT_URL);
      
  }

  private void startExternalBrowser(String url) {
      Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(url));
      try {
          startActivity(browserIntent);
      } catch (ActivityNotFoundException e) {
          log("startExternalBrowser: no activity can handle " + url);
      }
  }
  
  /**
   * Last SyviVo URL loaded in the WebView. It stays null or empty until the first such load.
   */
  protected String currentUrl;
  private static final String QUICKBOOKS_CONNECT_PAGE_URL = "/quickbooks-connect.php";
  private static final String MOBILE_SUBMIT_MESSAGE_URL = "/mobile-submit-message.php";
}
