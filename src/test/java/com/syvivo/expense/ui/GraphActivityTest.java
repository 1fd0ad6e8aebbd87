/*
 * Tests the graphs screen that the list's Graphs button starts with the list's totals. The screen
 * loads one graphs URL, and the bar, line and pie buttons switch its graphType parameter and
 * disable the button of the graph on show. Offline it loads an inline message into the same
 * WebView instead of a URL. A toolbar button tapped to leave is enabled again once the screen
 * restarts.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.model.Expense;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The graphs screen as the list's Graphs button opens it: bar, line and pie graphs of the totals
 * the list computed, loaded from the graphs URL, or an inline message when offline.
 */
public class GraphActivityTest extends AppTestCase {

    @Test
    public void graphsButtonShowsTheListTotalsAsBarLineAndPie() throws Exception {
        insert("Cafe", 1250, "2024-03-05", "Food & drink");
        insert("Taxi", 800, "2024-03-20", "Travel");
        insert("Hotel", 10000, "2024-07-01", "Travel");
        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();

        list.findViewById(R.id.graphs).performClick();
        // The graphs screen is built from the very intent the list started, so whatever the list
        // put in it reaches the screen.
        final GraphActivity graphs = Robolectric.buildActivity(GraphActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final WebView web = webView(graphs);
        final String bar = shadowOf(web).getLastLoadedUrl();
        // Monthly totals run January to December in whole units: March is 1250 + 800 = 2050 cents,
        // shown as 20.5, and July is 10000 cents, shown as 100.0.
        assertEquals("http://expense-server.example/a/graphs.php?graphType=bar"
                + "&monthlyTotals=0.0,0.0,20.5,0.0,0.0,0.0,100.0,0.0,0.0,0.0,0.0,0.0",
                bar.substring(0, bar.indexOf("&pieValues=")));
        // Both markers, &pieValues= and &pieLabels=, are 11 characters long, hence the + 11;
        // values are comma separated and labels pipe separated.
        final String[] values = bar.substring(bar.indexOf("&pieValues=") + 11, bar.indexOf("&pieLabels=")).split(",");
        final String[] labels = bar.substring(bar.indexOf("&pieLabels=") + 11).split("\\|");
        // Pairing labels with values in a map keeps the check independent of the order in which
        // the categories are listed.
        final Map<String, String> pie = new HashMap<>();
        for (int i = 0; i < labels.length; i++) {
            pie.put(labels[i], values[i]);
        }
        // Pie values stay in cents, Travel being 800 + 10000 = 10800, and labels are form-encoded,
        // with the space as + and & as %26.
        assertEquals(Map.of("Food+%26+drink", "1250", "Travel", "10800"), pie);
        assertFalse(graphs.findViewById(R.id.bar_button).isEnabled());

        graphs.findViewById(R.id.line_button).performClick();
        // Switching graphs changes only the graphType parameter of the same URL.
        assertEquals(bar.replace("graphType=bar", "graphType=line"), shadowOf(web).getLastLoadedUrl());
        graphs.findViewById(R.id.pie_button).performClick();
        assertEquals(bar.replace("graphType=bar", "graphType=pie"), shadowOf(web).getLastLoadedUrl());
        assertTrue(graphs.findViewById(R.id.bar_button).isEnabled());
        assertTrue(graphs.findViewById(R.id.line_button).isEnabled());
        assertFalse(graphs.findViewById(R.id.pie_button).isEnabled());
    }

    /** The toolbar button tapped to leave the graphs is usable again when Back returns to them. */
    @Test
    public void toolbarButtonTappedToLeaveIsReleasedOnReturn() throws Exception {
        final ActivityController<GraphActivity> graphs = Robolectric.buildActivity(GraphActivity.class,
                new Intent(app, GraphActivity.class)).setup();
        final HighlightButton newButton = graphs.get().findViewById(R.id._new);
        newButton.performClick();
        assertEquals(AddExpenseActivity.class.getName(),
                shadowOf(graphs.get()).getNextStartedActivity().getComponent().getClassName());
        // The tapped button stays disabled while the next screen is open.
        assertFalse(newButton.isEnabled());

        // Returning to the graphs runs pause, stop, restart and resume, after which the button is
        // enabled and no longer marked pressed.
        graphs.pause().stop().restart().resume();
        assertTrue(newButton.isEnabled());
        assertFalse(newButton.isButtonPressed);
    }

    /** Offline, each graph button shows the message in place of the graph. */
    @Test
    public void offlineShowsTheMessageInstead() throws Exception {
        offline();
        final GraphActivity graphs = Robolectric.buildActivity(GraphActivity.class,
                new Intent(app, GraphActivity.class)).setup().get();
        final WebView web = webView(graphs);
        // Offline the WebView is given data directly rather than a URL.
        final String message = shadowOf(web).getLastLoadData().data;
        assertTrue(message, message.contains(app.getString(R.string.graph_tab_no_internet_msg_1))
                && message.contains(app.getString(R.string.graph_tab_no_internet_msg_2)));

        graphs.findViewById(R.id.pie_button).performClick();
        // No URL is ever loaded, yet the pie button is disabled as the current graph even though
        // only the message shows.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(message, shadowOf(web).getLastLoadData().data);
        assertFalse(graphs.findViewById(R.id.pie_button).isEnabled());
    }

    static WebView webView(android.app.Activity screen) {
        // The graph WebView is the first child of the container layout.
        return (WebView) ((LinearLayout) screen.findViewById(R.id.container)).getChildAt(0);
    }

    /**
     * Adds an expense whose category goes in custom field 1, whose values become the pie labels in
     * the first test.
     */
    private long insert(String merchant, long cents, String date, String category) throws Exception {
        final Expense e = new Expense();
        e.setMerchant(merchant);
        e.setAmountInCents(cents);
        e.setDate(date);
        e.setCustomField1Value(category);
        return insert(e);
    }
}
