/*
 * Exercises the report flow against a stub server. Expenses are inserted locally and the Reports
 * button on a list or graphs screen is pressed. The intent it starts is then checked: its URL must
 * carry a session id, and its form body must name the server id of each pushed expense. Private
 * helpers wait for and unwrap that intent, post the body to the URL as the report screen's WebView
 * would, and map a local expense id to its server id. Other tests cover the sent-report list, a
 * state save during a report, non-subscribers, a refused login or no network, and one failed
 * server create.
 */
package com.syvivo.expense.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/**
 * E-mailing an expense report (the toolbar's Reports button, EmailExpenseReportTask) up to the
 * report page, and the list of sent reports that the page's View button opens.
 */
public class ReportCreateActivityTest extends EditorTestCase {

    @Test
    public void reportsButtonPushesTheListedExpensesAndOpensTheirReportPage() throws Exception {
        signedIn();
        // Marking the login a subscriber on the stub server is what lets the expenses be pushed;
        // the non-subscriber test below gets an empty body instead.
        StubServer.state().setSubscriber(LOGIN, true);
        final long cafe = insert("Cafe", 1250, "2024-03-05");
        final long taxi = insert("Taxi", 800, "2024-03-04");
        final ExpenseListActivity list = openList(null);

        list.findViewById(R.id.reports).performClick();
        // nextStarted blocks until the click's work has started the report screen, so the server
        // state checked below is already settled.
        final Intent intent = nextStarted(list, ReportCreateActivity.class);

        // the session the balance call opened, and the server copies of the listed expenses
        final String url = urlOf(intent);
        assertTrue(url, url.startsWith("https://ledgerly.example/beta/mobile/mobile-submit-other-systems.php?PHPSESSID="));
        // The session id is everything after the first '=' in the URL, and the stub server must
        // map it back to this login.
        assertEquals(LOGIN, StubServer.state().sessions.get(url.substring(url.indexOf('=') + 1)));
        assertEquals(2, StubServer.state().expenses(LOGIN).size());
        // The expected body puts Cafe, the later-dated expense, first as ExpenseID.1 and Taxi
        // second as ExpenseID.2, each with the id the server gave it.
        assertEquals("ExpenseID.1=" + serverId(cafe) + "&ExpenseID.2=" + serverId(taxi), bodyOf(intent));
        assertEquals("Taxi", StubServer.state().expense(Long.parseLong(serverId(taxi))).fields.get("Vendor"));
        // An expense with no description reaches the server with an empty Description field, not a
        // missing one, since a missing field would read back as null.
        assertEquals("", StubServer.state().expense(Long.parseLong(serverId(taxi))).fields.get("Description"));

        // the report screen: Create done, View offered; its WebView posts to the report page
        final ReportCreateActivity report = Robolectric.buildActivity(ReportCreateActivity.class, intent).setup().get();
        assertFalse(report.findViewById(R.id.reports_create_button).isEnabled());
        assertEquals(View.VISIBLE, report.findViewById(R.id.reports_view_button).getVisibility());
        // The post the WebView would make is repeated here directly, and the returned page must
        // list both merchants as table cells.
        final String page = post(url, bodyOf(intent));
        assertTrue(page, page.contains("<td>Cafe</td>") && page.contains("<td>Taxi</td>"));
    }

    /** A report interrupted by a state save is started again on the next resume, and only then. */
    @Test
    public void interruptedReportIsStartedAgainOnlyOnce() throws Exception {
        signedIn();
        StubServer.state().setSubscriber(LOGIN, true);
        insert("Cafe", 1250, "2024-03-05");
        openList(null).findViewById(R.id.reports).performClick();
        // A pause with a saved state followed by a resume is the interruption; the report's dialog
        // must show again on that resume.
        list.pause().saveInstanceState(new Bundle()).resume();
        final Dialog restarted = ShadowDialog.getLatestDialog();
        assertTrue("the interrupted report starts again", restarted.isShowing());
        // waitFor polls until the dialog closes, so the restarted report has ended before the
        // dialogs are counted.
        waitFor("the restarted report to end", () -> !restarted.isShowing());

        // The count of dialogs shown so far is the baseline; a plain pause and resume without a
        // saved state must add none.
        final int shown = ShadowDialog.getShownDialogs().size();
        list.pause().resume();
        assertEquals("started again on a plain resume", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void viewButtonListsTheSentReportsAndOpensOne() throws Exception {
        signedIn();
        StubServer.state().setSubscriber(LOGIN, true);
        insert("Cafe", 1250, "2024-03-05");
        final ExpenseListActivity list = openList(null);
        list.findViewById(R.id.reports).performClick();
        final Intent intent = nextStarted(list, ReportCreateActivity.class);
        final ReportCreateActivity report = Robolectric.buildActivity(ReportCreateActivity.class, intent).setup().get();
        // the user sends the report from the page
        final String url = urlOf(intent);
        // Posting to the message page with a recipient and a memo records a sent report on the
        // stub server. In the form body, '%40' encodes '@' and '+' a space, as the row texts below
        // show.
        post(url.replace("mobile-submit-other-systems.php", "mobile-submit-message.php"),
                bodyOf(intent) + "&SentTo=boss%40example.com&Memo=March+trip");

        report.findViewById(R.id.reports_view_button).performClick();
        final ReportViewActivity view = Robolectric.buildActivity(ReportViewActivity.class,
                nextStarted(report, ReportViewActivity.class)).setup().get();
        // The first report the stub server holds is the one just sent; its date stamp and id feed
        // the row and link checks.
        final State.Report sent = StubServer.state().reports.get(0);
        final ListView rows = view.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // The row is built from the adapter with no recycled view, so its text fields can be read
        // without a laid-out list.
        final View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("March trip", text(row, R.id.memo));
        assertEquals(sent.dateStamp, text(row, R.id.date));
        assertEquals("To boss@example.com", text(row, R.id.to));
        assertEquals("From " + LOGIN, text(row, R.id.from));
        assertFalse(view.findViewById(R.id.reports_view_button).isEnabled());

        // Tapping the row must hand the archived report to a viewer through an ACTION_VIEW intent
        // carrying the report's id, and show the downloading toast.
        rows.performItemClick(row, 0, 0);
        final Intent archived = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, archived.getAction());
        assertEquals("https://www.expense-server.example/beta/mobile/get-archived-report.php?quid=" + sent.guid,
                archived.getDataString());
        assertEquals(view.getString(R.string.report_view_downloading_report), ShadowToast.getTextOfLatestToast());
    }

    /** An account without sent reports gets the "no reports" text instead of rows. */
    @Test
    public void noReportsShowsTheText() throws Exception {
        signedIn();
        // The report screen is started directly with an empty byte body, without the Reports
        // button, and only its View path is used.
        final Intent intent = new Intent(app, ReportCreateActivity.class)
                .putExtra(app.getString(R.string.url_extra_key), "https://ledgerly.example/")
                .putExtra(app.getString(R.string.post_data_extra_key), new byte[0]);
        final ReportCreateActivity report = Robolectric.buildActivity(ReportCreateActivity.class, intent).setup().get();

        report.findViewById(R.id.reports_view_button).performClick();
        final ReportViewActivity view = Robolectric.buildActivity(ReportViewActivity.class,
                nextStarted(report, ReportViewActivity.class)).setup().get();
        assertEquals(View.VISIBLE, view.findViewById(R.id.no_reports_text_view).getVisibility());
        // With no reports, no adapter is set at all, rather than an empty one.
        assertNull(view.getListAdapter());
    }

    /** A non-subscriber's expenses are not pushed: the page gets the session and no expenses. */
    @Test
    public void nonSubscriberGetsTheReportPageWithoutThePush() throws Exception {
        signedIn();
        insert("Cafe", 1250, "2024-03-05");
        final ExpenseListActivity list = openList(null);

        list.findViewById(R.id.reports).performClick();
        final Intent intent = nextStarted(list, ReportCreateActivity.class);
        assertTrue(urlOf(intent).contains("?PHPSESSID="));
        // The URL still carries a session while the body is empty, and the stub server holds no
        // expenses for the login.
        assertEquals("", bodyOf(intent));
        assertTrue(StubServer.state().expenses(LOGIN).isEmpty());
    }

    /** A refused login opens the account screen with the message; no network shows the failure dialog. */
    @Test
    public void refusedLoginOpensTheAccountScreenOtherFailuresADialog() throws Exception {
        signedIn();
        // A wrong password is saved, so the server refuses the login that the Reports button
        // makes.
        Settings.getInstance(app).setPassword("wrong12").save();
        final ExpenseListActivity list = openList(null);

        list.findViewById(R.id.reports).performClick();
        // A refused login opens the account screen with the error passed as extras, and the
        // message must include the credentials-check text.
        final Intent account = nextStarted(list, CreateAccountActivity.class);
        assertTrue(account.getBooleanExtra("displayCredentialCheckError", false));
        assertTrue(account.getStringExtra("credentialCheckError")
                .contains(app.getString(R.string.check_account_credentials_err_msg)));

        offline();
        // Resetting first keeps the wait below from being met by an earlier dialog.
        ShadowAlertDialog.reset();
        list.findViewById(R.id.reports).performClick();
        waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.advanced_info_failure_msg_prefix) + app.getString(R.string.internet_err_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No screen is started on a network failure.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** One expense the server can not create leaves it out of the report; the others are still listed. */
    @Test
    public void failedAddBlankLeavesOnlyThatExpenseOut() throws Exception {
        signedIn();
        StubServer.state().setSubscriber(LOGIN, true);
        final long cafe = insert("Cafe", 1250, "2024-03-05");
        final long taxi = insert("Taxi", 800, "2024-03-04");
        // The test does not assume which expense the failed create hits; it gathers the server ids
        // that exist and expects exactly one.
        StubServer.state().failAddBlank(1);
        // from the graphs screen, which reads the list from the database itself
        final GraphActivity graphs = Robolectric.buildActivity(GraphActivity.class,
                new Intent(app, GraphActivity.class)).setup().get();

        graphs.findViewById(R.id.reports).performClick();
        final Intent intent = nextStarted(graphs, ReportCreateActivity.class);
        final List<String> ids = new ArrayList<>();
        for (long local : new long[] {cafe, taxi}) {
            if (serverId(local) != null) {
                ids.add(serverId(local));
            }
        }
        assertEquals(1, ids.size());
        assertEquals("ExpenseID.1=" + ids.get(0), bodyOf(intent));
    }

    /**
     * Waits until the activity has started something, then takes that intent off the shadow's
     * queue and checks that it targets the expected screen class. The wait only peeks, so the
     * intent is still there for getNextStartedActivity to take.
     */
    private Intent nextStarted(Activity from, Class<?> screen) throws InterruptedException {
        waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The report URL travels as a string extra under a key read from resources.
     */
    private String urlOf(Intent intent) {
        return intent.getStringExtra(app.getString(R.string.url_extra_key));
    }

    /**
     * The body travels as bytes and is read back as UTF-8; a missing extra makes new String throw
     * a NullPointerException.
     */
    private String bodyOf(Intent intent) {
        return new String(intent.getByteArrayExtra(app.getString(R.string.post_data_extra_key)), UTF_8);
    }

    /** The page as the report screen's WebView posts for it. */
    private static String post(String url, String body) throws Exception {
        // setDoOutput makes the request a POST with a form-encoded body. The body is written and
        // its stream closed before the response is read, and an error status makes getInputStream
        // throw an IOException.
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Builds an expense with only a merchant, an amount in cents and a date, then stores it
     * through the other insert overload, returning its local id.
     */
    private long insert(String merchant, long cents, String date) throws Exception {
        final Expense e = new Expense();
        e.setMerchant(merchant);
        e.setAmountInCents(cents);
        e.setDate(date);
        return insert(e);
    }

    /**
     * Returns the stored expense's server id, turning an empty id into null so callers have one
     * case to test.
     */
    private String serverId(long id) throws Exception {
        final String sid = stored(id).getExpenseIdOnServer();
        return sid == null || sid.isEmpty() ? null : sid;
    }
}
