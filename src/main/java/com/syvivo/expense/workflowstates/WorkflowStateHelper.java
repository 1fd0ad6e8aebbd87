/*
 * Works out which workflow state changes an expense item may take, turns them into buttons or
 * tappable links, and sends a chosen change to the server. getValidTransitions maps the item's
 * current state number, the user's manager flag and who filed the item to a set of shared
 * Transition constants, and isValidTransition searches that set. The view builders hand the chosen
 * target state, or the whole Transition for bulk edits, back through a changer interface supplied
 * by the caller. changeState sends the change as an authenticated HTTP GET and records success or
 * failure in a ChangeWorkflowStateResult instead of throwing.
 */
package com.syvivo.expense.workflowstates;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.UnexpectedHTTPResponseCodeException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.StringHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WorkflowStateHelper {

    /**
     * Each constant pairs a target state number with the action whose name labels it, and the same
     * instances are reused in every array getValidTransitions returns.
     */
    private static final Transition TRANSITION_ON_SUBMIT_NEW_OR_DENIED = new Transition(6, Action.SUBMIT);
    private static final Transition TRANSITION_ON_DELETE = new Transition(1, Action.DELETE);

    private static final Transition TRANSITION_ON_UNDELETE_DELETED = new Transition(0, Action.UNDELETE);

    private static final Transition TRANSITION_ON_APPROVE_SUBMITTED = new Transition(2, Action.APPROVE);
    private static final Transition TRANSITION_ON_DENY_SUBMITTED = new Transition(4, Action.DENY);
    private static final Transition TRANSITION_ON_UNSUBMIT_SUBMITTED = new Transition(0, Action.UNSUBMIT);

    /**
     * Converted to pixels for the current screen in getButton.
     */
    private static final int BUTTON_LEFT_RIGHT_PADDING_IN_DIPS = 14;

    /**
     * Query parameter names that changeState sends to the server.
     */
    private static final String KEY_UNIQUE_ID = "UniqueID";
    private static final String KEY_ID = "ID";
    private static final String KEY_EXPENSE_STATE = "ExpenseState";

    /**
     * For example, state 4 filed by another user with a manager login falls into the state 6
     * branch and yields approve (2), deny (4) and unsubmit (0). Any state other than 0, 1, 4 or 6
     * yields an empty array.
     */
    public static Transition[] getValidTransitions(final Settings settings, final int initState, final String filedBy) {

        Transition[] result;

        switch (initState) {

            case 0:
                result = new Transition[] {TRANSITION_ON_SUBMIT_NEW_OR_DENIED, TRANSITION_ON_DELETE};
                break;

            case 1:
                result = new Transition[] {TRANSITION_ON_UNDELETE_DELETED};
                break;

            case 4:
                // The item's own filer only gets resubmission from state 4; everyone else is
                // handled like state 6.
                if (isOwnItem(filedBy, settings)) {
                    result = new Transition[] {TRANSITION_ON_SUBMIT_NEW_OR_DENIED};
                    break;
                }
                // not own item: falls through to the transitions of state 6

            case 6:

                final List<Transition> tmp = new ArrayList<Transition>();

                // Managers may approve their own items but only deny items filed by others;
                // non-managers get no approve or deny.
                if (settings.isManager()) {

                    if (isOwnItem(filedBy, settings)) {
                        tmp.add(TRANSITION_ON_APPROVE_SUBMITTED);
                    } else {
                        tmp.add(TRANSITION_ON_APPROVE_SUBMITTED);
                        tmp.add(TRANSITION_ON_DENY_SUBMITTED);
                    }
                }

                // Unsubmit is added in every case, so this branch never returns an empty array.
                tmp.add(TRANSITION_ON_UNSUBMIT_SUBMITTED);

                result = tmp.toArray(new Transition[tmp.size()]);

                break;

            default:
                result = new Transition[0];
                break;
        }

        return result;
    }

    /**
     * Stops at the first transition whose target matches and returns false when the item's state
     * has no transitions at all.
     */
    public static boolean isValidTransition(final Expense item, final Settings settings, final int targetState) {

        boolean result = false;

        final Transition[] validTransitions = getValidTransitions(settings, item.getBusinessWorkflowState(), item.getFiledBy());

        for (final Transition validTransition : validTransitions) {
            if (validTransition.targetState == targetState) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Builds the request from settings alone, so the caller only supplies the target state and the
     * item's server id.
     */
    public static ChangeWorkflowStateResult changeState(final int targetState, final String itemServerId, final Settings settings) {

        final ChangeWorkflowStateResult result = new ChangeWorkflowStateResult();

        HttpClient client = null;
        try {

            final String login = settings.getLogin();
            final String password = settings.getPassword();

            // The builder holds only query parameters, so its string is just the query part
            // appended to the change-state URL.
            final Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter(KEY_UNIQUE_ID, settings.getDeviceId())
                    .appendQueryParameter(KEY_ID, StringHelper.safe(itemServerId))
                    .appendQueryParameter(KEY_EXPENSE_STATE, String.valueOf(targetState));

            final String url = URLProvider.getChangeExpenseStateURL(settings) + builder.toString();

            final HttpGet get = new HttpGet(url);

            get.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(login, password));

            client = new DefaultHttpClient();

            final HttpResponse response = client.execute(get);

            final int responseStatusCode = response.getStatusLine().getStatusCode();

            // Only status 200 counts as success; any other code is thrown so it reaches the same
            // catch as network failures.
            if (responseStatusCode == HttpURLConnection.HTTP_OK) {
                final String crmResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                result.onGetResponseSuccess(crmResponse);

            } else {
                throw new UnexpectedHTTPResponseCodeException(String.valueOf(responseStatusCode));
            }

        } catch (Exception e) {
            // Every failure, including a bad status code, ends up here, so the method always
            // returns a result and never throws.
            result.onNetworkingError(e);
        } finally {
            // Runs after success and failure alike; client is still null if the failure came
            // before it was created.
            IOUtils.safelyCloseHttpClient(client);
        }

        return result;
    }

    /**
     * The click passes only the transition's target state to the changer, not the action.
     */
    public static Button getButton(final Context c, final Transition t, final IItemWorkflowStateChanger stateChanger) {

        final Button btn = new Button(c);
        btn.setText(t.action.toUiName(c));
        btn.setTypeface(null, Typeface.BOLD);

        // At a screen density of 2.0, 14 dips become 28 pixels; the cast drops any fraction.
        final int leftRaightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_LEFT_RIGHT_PADDING_IN_DIPS, c.getResources().getDisplayMetrics());
        btn.setPadding(leftRaightPadding, 0, leftRaightPadding, 0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                stateChanger.changeItemWorkflowState(t.targetState);
            }
        });
        return btn;
    }

    /**
     * Renders the transitions as centered HTML links and intercepts their clicks, so the WebView
     * never navigates anywhere.
     */
    public static void initLinksView(final Context c, final WebView linksView, final List<Transition> webLinkTransitions, final IItemWorkflowStateChanger stateChanger) {

        // Matches the page background to the root view so the links blend into the screen.
        linksView.setBackgroundColor(linksView.getRootView().getDrawingCacheBackgroundColor());

        final StringBuilder data = new StringBuilder();

        final int webLinkTransitionsSize = webLinkTransitions.size();
        for (int i = 0; i < webLinkTransitionsSize; ++i) {
            final Transition transition = webLinkTransitions.get(i);
            // opt for linking syntax to trigger state changing rather through shouldOverrideUrlLoading
            data.append("<center><a href=\"http://").append(transition.targetState).append("\">").append(transition.action.toUiName(c)).append("</a></center>");
            // Adds a line break between links but not after the last one.
            if (i < webLinkTransitionsSize - 1) {
                data.append("<br />");
            }
        }

        linksView.loadData(data.toString(), "text/html", "utf-8");
        linksView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final Uri uri = Uri.parse(url);
                final int targetState = Integer.parseInt(uri.getHost());
                stateChanger.changeItemWorkflowState(targetState);
                return true;
            }
        });
    }

    /**
     * Unlike getButton, the click passes the whole Transition so the bulk changer also knows the
     * action.
     */
    public static Button getBulkEditButton(final Context c, final Transition t, final IBulkWorkflowStateChanger stateChanger) {
        final String label = t.action.toUiName(c);
        final Button btn = createBulkEditButton(c, label);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                stateChanger.changeBulkWorkflowState(t);
            }
        });
        return btn;
    }

    /**
     * Gets no click listener here, so the caller must attach its own.
     */
    public static Button getBulkEditDoneButton(final Context c) {
        final String label = c.getString(R.string.workflow_done_bulk_edit);
        return createBulkEditButton(c, label);
    }

    /**
     * The layout weight is the label's measured width in pixels, so in a horizontal LinearLayout
     * spare space goes to buttons in proportion to label length: labels of 100 and 50 pixels share
     * it 2 to 1.
     */
    private static Button createBulkEditButton(final Context c, final String label) {

        final Button btn = new Button(c);
        btn.setText(label);
        btn.setTypeface(null, Typeface.BOLD);

        final float labelWidth = btn.getPaint().measureText(label);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = labelWidth;
        btn.setLayoutParams(params);

        // Drops left and right padding but keeps the default top and bottom padding.
        btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());

        return btn;
    }

    /**
     * An empty or null filer counts as the user's own item; otherwise the login must equal the
     * filer exactly, case included.
     */
    private static boolean isOwnItem(final String filedBy, final Settings settings) {
        return (TextUtils.isEmpty(filedBy) || settings.getLogin().equals(filedBy)) ? true : false;
    }

}
