package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.ExpenseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The link rule of the web screens, through the WebViewClient the graphs screen installs: the
 * app's own pages stay inside, QuickBooks and other sites go to the browser, and the report-sent
 * page asks for a sync.
 */
public class BaseWebviewActivityTest extends AppTestCase {

    @Test
    public void ownPagesStayInsideOtherLinksGoToTheBrowser() {
        final GraphActivity screen = Robolectric.buildActivity(GraphActivity.class,
                new Intent(app, GraphActivity.class)).setup().get();
        final WebView web = GraphActivityTest.webView(screen);
        final WebViewClient client = shadowOf(web).getWebViewClient();
        final String quickBooks = "https://www.appvendor.example/quickbooks-connect.php";

        // as the first page, even the QuickBooks page stays inside
        assertFalse(client.shouldOverrideUrlLoading(web, quickBooks));
        assertFalse(client.shouldOverrideUrlLoading(web, "HTTP://appvendor.example/help.php"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, quickBooks));
        assertEquals(quickBooks, browsed(screen));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/terms.html"));
        assertEquals("https://www.example.org/terms.html", browsed(screen));

        client.onPageStarted(web, "https://ledgerly.example/beta/mobile/mobile-submit-other-systems.php", null);
        assertFalse(((ExpenseApplication) app).isOutOfOrderTwoWaySyncRequested());
        client.onPageStarted(web, "https://ledgerly.example/beta/mobile/mobile-submit-message.php?PHPSESSID=1", null);
        assertTrue(((ExpenseApplication) app).isOutOfOrderTwoWaySyncRequested());
    }

    private static String browsed(GraphActivity screen) {
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
