/*
 * Sends queued workflow-state changes for expenses to the server in one authenticated form POST,
 * then tells the user about the server's report. onHandleIntent opens the queue database and hands
 * the cursor to getValidatedPostItemData, which looks up each row's local expense to find its
 * server id. post then builds the URL and the form pairs through getPostParams and returns the
 * response body. Only rows that were actually posted are deleted, before the response is parsed
 * into a notification. Rows whose expense no longer exists are deleted in a finally block once
 * validation has run, even if the post fails.
 */
package com.syvivo.expense;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.exception.UnexpectedHTTPResponseCodeException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.bulkedit.ChangeWorkflowStateQueueItem;
import com.syvivo.expense.model.bulkedit.serverresponse.ServerResponse;
import com.syvivo.expense.ui.ShowBulkEditStateResultActivity;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.NotifierHelper;
import com.syvivo.expense.util.db.ChangeWorkflowStateQueueDBHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.workflowstates.BulkEditResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so two queue drains
 * never overlap within this service.
 */
public class BulkEditBusinessWorkflowStateService extends
        IntentService {
    private static final String TAG = "SyviVo Expense: BulkEditBusinessWorkflowStateService";

    public BulkEditBusinessWorkflowStateService() {
        // TAG also becomes the name of the service's worker thread.
        super(TAG);
        log("constructor: passed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logInfo("onHandleIntent: entered");
        // Leaves early when offline, so the queue is not read for a post that would fail anyway;
        // the rows stay queued for a later intent.
        if (!ConnectivityHelper
                .isAnyNetworkConnected(BulkEditBusinessWorkflowStateService.this)) {
            log("onHandleIntent: no internet detected, so just skipping..");
            return;
        }

        ChangeWorkflowStateQueueDBHelper changeWorkflowStateQueueDBHelper = new ChangeWorkflowStateQueueDBHelper(
                BulkEditBusinessWorkflowStateService.this);
        Cursor cursor = null;

        try {
            changeWorkflowStateQueueDBHelper.establishDb(true);
            cursor = changeWorkflowStateQueueDBHelper
                    .getAllQueueItems(BulkEditBusinessWorkflowStateService.this);
            // The finally block at the end still closes the cursor and cleans up the helper on
            // this early return.
            if (cursor.getCount() == 0) {
                log("onHandleIntent: no items to process (queue is empty)");
                return;
            }

            ValidationResult validationResult = null;
            try {
                // 3. Post them to the server
                log("onHandleIntent: going to read and validate queue items..");
                validationResult = getValidatedPostItemData(cursor);
                List<PostItemData> validatedPostData = validationResult.validPostData;
                int validatedPostDataSize = validatedPostData.size();
                // This happens when every row was skipped or orphaned; the inner finally below
                // still deletes the orphans.
                if (validatedPostDataSize == 0) {
                    log("onHandleIntent: no items to process (no valid items)");
                    return;
                }

                // do post
                log("onHandleIntent: going to execute network call..");
                // post wraps every failure in a PostException, so a failed request jumps to the
                // outer catch before the delete below, and the rows stay queued for a retry.
                String serverResponse = post(validatedPostData);
                log("onHandleIntent: got server response:\n" + serverResponse);

                // 4. Remove the items from queue

                log("onHandleIntent: going to remove processed queue items..");

                // Only rows that went into the request are removed; rows skipped for lacking a
                // server id or for a read error remain queued.
                List<Long> postedItemIds = new ArrayList<Long>(
                        validatedPostDataSize);

                for (PostItemData postItemData : validatedPostData) {
                    postedItemIds.add(Long.valueOf(postItemData.queueItemId));
                }

                // Deleting before parsing means a response that fails to parse does not leave
                // already-posted rows in the queue to be sent again.
                changeWorkflowStateQueueDBHelper.deleteQueueItems(postedItemIds);

                // 5. parse the serverResponse
                ServerResponse response = null;
                try {
                    response = BulkEditResponseParser.parse(serverResponse);
                } catch (Exception e) {
                    log("onHandleIntent: failed to parse", e);
                    // Rethrown to the outer catch, which only logs it; no notification is shown
                    // for an unparsable response.
                    throw e;
                }
                log("onHandleIntent: got parsed response:\n" + response);
                // 6. inform user to check server reports

                if (!TextUtils.isEmpty(response.getUserSummaryMessage()))
                    informUser(response);
            } finally {
                // Runs even when post or parsing throws, so rows for deleted expenses are removed
                // regardless of the network outcome.
                if (validationResult != null
                        && !validationResult.orphanedQueueItemIds.isEmpty()) {
                    log("onHandleIntent: going to remove orphaned queue items..");
                    changeWorkflowStateQueueDBHelper
                            .deleteQueueItems(validationResult.orphanedQueueItemIds);
                }
            }

        } catch (ChangeWorkflowStateQueueDBHelper.EstablishDBException e) {
            log("onHandleIntent", e);
        } catch (Exception e) {
            log("onHandleIntent", e);
        } finally {
            // Runs on every path, including the early returns, so the cursor and queue database
            // are always released.
            ChangeWorkflowStateQueueDBHelper.safelyCloseCursor(cursor);
            changeWorkflowStateQueueDBHelper.cleanup();
        }

        logInfo("onHandleIntent: passed");
    }

    /**
     * Posts a notification under the fixed id 4100 that opens ShowBulkEditStateResultActivity with
     * the parsed response packed into a Bundle.
     */
    private void informUser(ServerResponse response) {
        log("informUser: entered");

        Class<?> targetClass = ShowBulkEditStateResultActivity.class;
        Bundle dataForActivity = response.toBundle();

        NotifierHelper.sendNotification(this,// ctx
                4100,// nID
                targetClass,// targetClass,
                getString(R.string.app_name),// tickerTxt
                getString(R.string.got_bulk_edit_result_report),// contentTitle
                1,// numberOfUpdates
                false,// showArrow
                false,// handleClickForEachEvent
                dataForActivity);// dataForActivity

    }

    /**
     * Builds the request URL, sends the form with basic authentication and returns the response
     * body as a string; any failure, including no network or a non-200 status, comes back as a
     * PostException.
     */
    private String post(List<PostItemData> postData) throws PostException {
        log("post: entered");
        Settings settings = Settings.getInstance(this);

        // 1. Build uri
        Uri.Builder uriBuilder = new Uri.Builder()
                .appendQueryParameter("APIVersion",
                        "2").appendQueryParameter(
                        KEY_UNIQUE_ID, settings.getDeviceId());
        // The builder has only a query, so its string is just the query part; with a device id of
        // abc the base URL gets "?APIVersion=2&UniqueID=abc" appended.
        String url = URLProvider.getChangeExpenseStateURL(settings)
                + uriBuilder.toString();

        log("post: url = " + url);

        String username = settings.getLogin();
        String password = settings.getPassword();

        HttpClient httpclient = null;

        try {
            // 2. prepare for HTTP Post
            HttpPost httppost = new HttpPost(url);
            // setup basic auth
            httppost.setHeader("Authorization",
                    HttpAuthenticator.getBasicAuthenticationProperty(username,
                            password));
            // now setup post values
            HttpEntity entity = new UrlEncodedFormEntity(
                    getPostParams(postData));
            httppost.setEntity(entity);

            // 3. init http client
            httpclient = new DefaultHttpClient();
            // 3. now we are ready for POST
            // execute HTTP post request
            HttpResponse response = null;
            // Connectivity is checked again right before executing, since it may have dropped
            // while the queue was read.
            if (ConnectivityHelper.isAnyNetworkConnected(this)) {
                log("post: going to execute request");
                response = httpclient.execute(httppost);
            } else {
                log("post: no internet detected, so break the action..");
                throw new NoInternetException("");
            }

            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 counts as failure, so the caller keeps the rows queued.
            if (statusCode != HttpStatus.SC_OK) {
                log("post: invalid statusCode (" + statusCode
                        + ") detected, so break the action..");
                throw new UnexpectedHTTPResponseCodeException(
                        String.valueOf(statusCode));
            }
            log("post: going to get response HttpEntity..");
            HttpEntity responseEntity = response.getEntity();
            log("post: going to get and return response String..");
            return EntityUtils.toString(responseEntity, HTTP.UTF_8);
        } catch (Exception e) {
            log("post: got error in post", e);
            throw new PostException(e);
        } finally {
            // The client is closed on success and on failure alike.
            IOUtils.safelyCloseHttpClient(httpclient);
            log("post: passed finally block");
        }
    }

    /**
     * Emits two numbered pairs per item, numbered from 1. For two items: ID.1, ExpenseState.1,
     * ID.2, ExpenseState.2, with the expense's server id and its target state as values.
     */
    private List<NameValuePair> getPostParams(List<PostItemData> postData) {
        int count = postData.size();
        List<NameValuePair> list = new ArrayList<NameValuePair>(count);

        PostItemData postItemData;
        for (int i = 0; i < count; i++) {
            postItemData = postData.get(i);
            list.add(new BasicNameValuePair(KEY_ID + (i + 1),
                    postItemData.expenseServerId));
            list.add(new BasicNameValuePair(KEY_EXPENSE_STATE + (i + 1), String
                    .valueOf(postItemData.state)));
        }

        return list;
    }

    /**
     * Walks the cursor from its first row and sorts each queue row three ways. Rows with an
     * expense that has a server id become PostItemData. Rows whose expense is missing locally go
     * to the orphan list. Rows with no server id yet, or whose read fails otherwise, are skipped
     * and stay queued.
     */
    private ValidationResult getValidatedPostItemData(Cursor c)
            throws DBHelper.EstablishDBException {
        List<PostItemData> postData = new ArrayList<PostItemData>(
                c.getCount());
        List<Long> orphanedQueueItemIds = new ArrayList<Long>();
        // holds the ids of queue items whose expenses no longer exist
        // on the device, so we can remove the corresponding entries
        // from the table
        DBHelper expenseDBHelper = new DBHelper(this);
        try {
            expenseDBHelper.establishDb(false);
            if (c.moveToFirst()) {
                do {
                    ChangeWorkflowStateQueueItem item = ChangeWorkflowStateQueueDBHelper
                            .buildItemFromCursor(c);
                    // get the real expense from our local db
                    long expenseDeviceId = item.getExpenseDeviceId();
                    Expense expense = null;
                    try {
                        expense = expenseDBHelper.getExpense(expenseDeviceId);
                        String expenseServerId = expense.getExpenseIdOnServer();
                        if (TextUtils.isEmpty(expenseServerId)) {
                            log("onHandleIntent: expense with id "
                                    + expenseDeviceId
                                    + " has no server ID yet, skipping it..");
                            // Inside a do-while, continue jumps to the moveToNext condition, so
                            // the cursor still advances.
                            continue;
                        }

                        PostItemData postItemData = new PostItemData(
                                expenseServerId, item.getTargetState(),
                                item.getId());
                        postData.add(postItemData);
                    } catch (DBHelper.RecordNotFoundException e) {
                        log("onHandleIntent: expense with id "
                                + expenseDeviceId
                                + " not found on device, so going to cleanup its workflow item");
                        orphanedQueueItemIds.add(item.getId());
                    } catch (Exception e) {
                        log("onHandleIntent: failed to read expense with id "
                                + expenseDeviceId, e);
                        // else do nothing, just skip this
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Runs even if establishDb or a lookup throws, so the expense database is always
            // cleaned up.
            expenseDBHelper.cleanup();
        }

        return new ValidationResult(postData, orphanedQueueItemIds);
    }

    /**
     * Prefixes for the numbered form keys; getPostParams appends the 1-based item index.
     */
    private static final String KEY_ID = "ID.";
    private static final String KEY_EXPENSE_STATE = "ExpenseState.";
    private static final String KEY_UNIQUE_ID = "UniqueID";

    /**
     * Carries both outcomes of validation: the rows to post and the queue ids to delete as
     * orphans.
     */
    private static class ValidationResult {
        final List<PostItemData> validPostData;
        final List<Long> orphanedQueueItemIds;

        public ValidationResult(List<PostItemData> validItemData,
                List<Long> orphanedQueueItemIds) {
            this.validPostData = validItemData;
            this.orphanedQueueItemIds = orphanedQueueItemIds;
        }
    }

    /**
     * One row of the request; queueItemId is kept so the queue row can be deleted after a
     * successful post.
     */
    private static class PostItemData {
        final String expenseServerId;
        final int state;
        final long queueItemId;

        PostItemData(String expenseServerId, int state, long queueItemId) {
            this.expenseServerId = expenseServerId;
            this.state = state;
            this.queueItemId = queueItemId;
        }
    }

    /**
     * Wraps any failure inside post so onHandleIntent catches one type.
     */
    private static class PostException extends Exception {

        PostException(Exception e) {
            super(e);
        }

    }

    /**
     * Debug, info and error helpers all log under the service's TAG.
     */
    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void log(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
