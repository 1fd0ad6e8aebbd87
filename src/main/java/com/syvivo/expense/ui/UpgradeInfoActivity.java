/*
 * Opens an embedded WebView on a fixed purchase page, with the window's progress bar following
 * page loading. The URL-encoded login and the Disposition extra from the launching intent are
 * added to the page address as query parameters.
 */
package com.syvivo.expense.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.syvivo.expense.R;

public class UpgradeInfoActivity extends BaseActivity {

    /**
     * Its value is appended to the URL without encoding, unlike the login.
     */
    public static final String DISPOSITION = "Disposition";
    public static final String FROM_EXIT = "exit";
		public static final String FROM_MENU = "menu";
		public static final String FROM_STARTUP = "startup";

    private static final String URL = "https://www.ledgerly.example/beta/mobile/dynamic-purchase-page.php?LaunchSource=AndroidEmbeddedBrowser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);

        setContentView(R.layout.upgrade_info_activity);

        LinearLayout container = (LinearLayout) findViewById(R.id.container);

        WebView webview = new WebView(this);

        container.addView(webview);

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the window progress range is 0 to 10000, so 50
                // becomes 5000.
                setProgress(progress * 100);
            }
        });

        Intent intent = getIntent();

        StringBuilder sb = new StringBuilder(URL)
                                    .append("&username=").append(Uri.encode(settings.getLogin()))
                                    .append("&").append(DISPOSITION).append("=").append(intent.getStringExtra(DISPOSITION));
        webview.loadUrl(sb.toString());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
}
