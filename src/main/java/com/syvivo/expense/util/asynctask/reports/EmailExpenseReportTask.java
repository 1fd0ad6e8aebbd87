/*
 * Builds an expense report hand-off on a background thread: it logs in to the server's balance
 * endpoint with basic authentication to get a session id, then, for subscribers, runs a one-way
 * expense sync and collects the synced expense ids. The ids are packed into a form-encoded post
 * body, and the session id goes into the report URL. onPreExecute shows the initiator's progress
 * popup, and doInBackground packs either an error message or the URL and body into an
 * EmailExpenseReportTaskResult. onPostExecute dismisses the popup, then opens ReportCreateActivity
 * on success, or routes the error to the account screen or a failure dialog. The initiator is cast
 * to Context throughout, so it must be an Android Context.
 */
package com.syvivo.expense.util.asynctask.reports;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.HttpUtil;
import com.syvivo.expense.sandbox.serversync.OnDemandOneWaySync;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.ui.AddExpenseActivity;
import com.syvivo.expense.ui.CreateAccountActivity;
import com.syvivo.expense.ui.ExpenseListActivity;
import com.syvivo.expense.ui.ReportCreateActivity;
import com.syvivo.expense.ui.SortFilterActivity;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.SubscriptionCheckTask;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ExpenseListCursorAdapter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Takes no input, publishes no progress, and delivers one result object to onPostExecute on the UI
 * thread.
 */
public class EmailExpenseReportTask extends AsyncTask<Void, Void, EmailExpenseReportTaskResult>
{
	private static final String TAG = "Ledgerly: EmailExpenseReportTask";
	
	private static final String URL = "https://ledgerly.example/beta/mobile/mobile-submit-other-systems.php";
	
	private static final String ID = "ExpenseID.";
	
	private static final String SESSION_ID_URL = "https://ledgerly.example/beta/mobile/balance.php";
	
	private static final String BALANCE_TAG = "<Balance>";
	
	public static final String STATE_EMAIL_EXPENSE_REPORT_ERROR_MSG = "EmailExpenseReportTask.errMsg";
	
	public static final String STATE_EMAIL_EXPENSE_REPORT_IN_PROGRESS = "EmailExpenseReportTask.inprogress";

	/**
	 * These messages are resolved once in the constructor and returned inside results.
	 * onPostExecute later matches error text against checkAccountCredentialsErrMsg to decide where
	 * to send the user.
	 */
	private final String internetErrMsg;

	private final String checkAccountCredentialsErrMsg;

	private final String unexpectedResponseCodeErrMsg;

	private final String advancedInfoFailureMsgPrefix;
	
	private final String responseEntityErrMsg;

	/**
	 * Besides the interface callbacks, this is checked against several concrete activity classes
	 * to choose the cursor source and the follow-up screen.
	 */
	private IReportsInitiatorActivity context;

	private String login;
	private String password;

	/**
	 * Throws ClassCastException right away if the initiator is not also a Context.
	 */
	public EmailExpenseReportTask(IReportsInitiatorActivity context)
	{
		this.context = context;
		Context appContext = (Context) context;

		this.internetErrMsg = appContext.getString(R.string.internet_err_msg);
		this.checkAccountCredentialsErrMsg = appContext.getString(R.string.check_account_credentials_err_msg);
		this.unexpectedResponseCodeErrMsg = appContext.getString(R.string.unexpected_response_code_from_syvivo_err_msg);
		this.advancedInfoFailureMsgPrefix = appContext.getString(R.string.advanced_info_failure_msg_prefix);
		this.responseEntityErrMsg = appContext.getString(R.string.response_entity_err_msg);
	}

	@Override
	protected void onPreExecute()
	{
		log("onPreExecute: entered, going to show popup..");
		this.context.showEmailExpenseReportTaskProgressPopup();
	}

	@Override
	protected EmailExpenseReportTaskResult doInBackground(Void... params)
	{
		log("doInBackground: entered");

		DBHelper dbHelper = null;

		Settings settings = Settings.getInstance((Context) this.context);
		EmailExpenseReportTaskResult result = null;
		String sessionID = null;

		DefaultHttpClient httpClient = null;

		try
		{
			HttpPost httpPost = new HttpPost(SESSION_ID_URL);

			this.login = settings.getLogin();
			this.password = settings.getPassword();

			String basicAuthHeader = null;
			HttpResponse httpResponse = null;

			try
			{
				// Credentials are turned into a header before the connectivity check. Blank
				// credentials therefore report the credentials message even when offline, because
				// the exception text is matched on "could not be blank".
				basicAuthHeader = HttpAuthenticator.getBasicAuthenticationProperty(this.login, this.password);
			}
			catch (Exception e)
			{
				String excStr = e.toString();
				if (excStr.indexOf("could not be blank") >= 0)
				{
					return new EmailExpenseReportTaskResult(this.checkAccountCredentialsErrMsg);
				}
				else
				{
					return new EmailExpenseReportTaskResult(e.getMessage());
				}
			}

			httpPost.setHeader("Authorization", basicAuthHeader);

			log("doInBackground: going to check Internet availability");

			if (!isInternetAvailable())
			{
				return new EmailExpenseReportTaskResult(this.internetErrMsg);
			}

			HttpEntity responseEntity = null;

			httpClient = new DefaultHttpClient();

			log("doInBackground: going to execute request");

			try
			{
				httpResponse = httpClient.execute(httpPost);
			}
			catch (Exception e)
			{
				log("got error trying to execute post", e);
				return new EmailExpenseReportTaskResult(e);
			}

			log("doInBackground: response status = " + httpResponse.getStatusLine());

			// A 401 maps to the credentials message. Any other non-200 code is appended to the
			// generic message, so a 500 yields that message followed by " 500".
			int sc = httpResponse.getStatusLine().getStatusCode();

			if (sc == 401)
			{
				return new EmailExpenseReportTaskResult(this.checkAccountCredentialsErrMsg);
			}
			else if (sc != 200)
			{
				return new EmailExpenseReportTaskResult(this.unexpectedResponseCodeErrMsg + ' ' + sc);
			}
			else
			{
				log("doInBackground: going to get response HttpEntity..");
				responseEntity = httpResponse.getEntity();

				if (responseEntity == null)
				{
					log("doInBackground: responseEntity is null, going to throw Exception..");
					// This path stores the error in result instead of returning, so the finally
					// block can return it after the client is closed.
					result = new EmailExpenseReportTaskResult(this.responseEntityErrMsg);
				}
				else
				{
					log("doInBackground: going to get response String..");

					String s = EntityUtils.toString(responseEntity, "UTF-8");

					log("doInBackgroun: got response:\n" + s);

					// Only a body containing the balance tag counts as a login. The session id is
					// read from the client here, before the finally block closes it.
					if (s != null && s.indexOf(BALANCE_TAG) >= 0)
					{
						log("doInBackground: we checked the balance, it's Ok");
						sessionID = HttpUtil.getSessionID(httpClient);
					}
					else
					{
						log("doInBackground: we checked the balance, it's NOT Ok");
					}

					log("doInBackground: got sessionId: " + (TextUtils.isEmpty(sessionID) ? "none" : "(hidden)"));
				}
			}
		}
		catch (Exception e)
		{
			log("doInBackground: got error in EmailExpenseReportTask", e);
			result = new EmailExpenseReportTaskResult(e);
		}
		finally
		{
			// This runs on every path. The early returns inside the try leave result null, so
			// their own values stand. Only the null-entity and catch paths return from here.
			IOUtils.safelyCloseHttpClient(httpClient);
			log("doInBackground: passed session finally block");

			// an error result set above ends the task here
			if (result != null)
			{
				return result;
			}
		}

		// This is reached with no session id when a 200 body lacked the balance tag. A live
		// network then means the credentials were wrong, so the user is sent to the account
		// screen.
		if (TextUtils.isEmpty(sessionID))
		{
			log("doInBackground: failed to get session, going to check Internet availability..");

			String msg = (isInternetAvailable() ? this.checkAccountCredentialsErrMsg : this.internetErrMsg);
			return new EmailExpenseReportTaskResult(msg);
		}

		boolean isSubscriber = true;

		// Subscription lookup failures fall back to treating the user as a subscriber, so the sync
		// still runs.
		try
		{
			isSubscriber = SubscriptionCheckTask.isSubscriber((Context) this.context);
			log("doInBackground: isSubscriber = " + isSubscriber);
		}
		catch (Exception e)
		{
			log("doInBackground: failed to check subscription status, so just assuming user IS a subscriber");
			isSubscriber = true;
		}

		StringBuilder urlSb = new StringBuilder(128);
		// For a session id "abc", this yields the base address followed by "?PHPSESSID=abc".
		urlSb.append(URL).append('?').append("PHPSESSID").append('=').append(sessionID);
		String url = urlSb.toString();

		// Logs the constant rather than url, which keeps the session id out of the log.
		log("doInBackground: got url: " + URL);

		byte[] postData = null;
		StringBuilder dataSb = new StringBuilder(512);

		// Non-subscribers skip the sync, leaving dataSb empty, so the result carries a zero-byte
		// post body.
		if (!isSubscriber)
		{
			log("doInBackground: no need to sync expenses, because user is not a subscriber");
		}
		else
		{
			log("doInBackground: going to sync expenses..");
			boolean cleanupListCursor = false;
			Cursor listCursor = null;

			try
			{
				// The list screen lends its adapter's cursor, which is not closed here. Other
				// initiators open their own database and cursor, which the finally block releases.
				// If establishDb fails, listCursor stays null and is still handed to the sync.
				if (this.context instanceof ExpenseListActivity)
				{
					ExpenseListCursorAdapter lca = (ExpenseListCursorAdapter) ((ExpenseListActivity) this.context).getListAdapter();
					listCursor = lca.getCursor();
				}
				else
				{
					cleanupListCursor = true;
					dbHelper = new DBHelper((Context) this.context);
					try
					{
						dbHelper.establishDb(true);
						listCursor = dbHelper.getListCursor(this);
					}
					catch (DBHelper.EstablishDBException e)
					{
						log("getListCursor: failed to establish Db", e);
					}
				}

				log("doInBackground: received the list cursor");

				// The second flag is true only when the initiator is a SyncLoopService.
				OnDemandOneWaySync oneWaySync = new OnDemandOneWaySync(true, this.context instanceof SyncLoopService);

				try
				{
					oneWaySync.start(listCursor, (Context) this.context);

					log("doInBackground: one way sync done.");
				}
				catch (DBHelper.EstablishDBException e)
				{
					log("doInBackground: Error while one way sync", e);
					return new EmailExpenseReportTaskResult(e.getMessage());
				}
				catch (Exception e)
				{
					log("doInBackground: Error while one way sync", e);
				}

				// For ids {"7","9"}, the body becomes "ExpenseID.1=7&ExpenseID.2=9", numbered from
				// 1 in list order.
				String[] ids = oneWaySync.getExpenseIDList();

				if (ids != null)
				{
					for (int i = 0, n = ids.length; i < n; i++)
					{
						if (i > 0)
						{
							dataSb.append('&');
						}
						dataSb.append(ID).append(i + 1).append('=').append(ids[i]);
					}
				}
			}
			finally
			{
				// Only a cursor opened by this task is closed, never the list screen's adapter
				// cursor.
				if (cleanupListCursor && listCursor != null)
				{
					DBHelper.safelyCloseCursor(listCursor);
				}

				if (dbHelper != null)
				{
					dbHelper.cleanup();
				}
			}
		}

		// String.getBytes() with no argument encodes using the platform default charset.
		postData = dataSb.toString().getBytes();

		result = new EmailExpenseReportTaskResult(url, postData);

		return result;
	}

	@Override
	protected void onPostExecute(EmailExpenseReportTaskResult result)
	{
		log("onPostExecute: entered, result:\n" + result + "\ngoing to dismiss popup..");
		this.context.dismissEmailExpenseReportTaskProgressPopup();
		log("onPostExecute: before launching give suggestion to clear expenses");

		// On success, ReportCreateActivity receives the URL and body under keys taken from string
		// resources. A launching sort/filter or add-expense screen then finishes itself.
		if (result.isSuccess())
		{
			log("onPostExecute: going to open Browser..");
			Context appContext = (Context) this.context;
			Intent intent = new Intent(appContext, ReportCreateActivity.class);
			intent.putExtra(appContext.getString(R.string.url_extra_key), result.getUrl());
			intent.putExtra(appContext.getString(R.string.post_data_extra_key), result.getPostData());
			appContext.startActivity(intent);
			
			if (this.context instanceof SortFilterActivity)
			{
				((SortFilterActivity) this.context).finish();
			}
			else if (this.context instanceof AddExpenseActivity)
			{
				((AddExpenseActivity) this.context).finish();
			}
		}
		else
		{
			// Credential errors are recognized by substring, so they carry the prefix and still
			// match. This covers blank credentials, a 401, and an empty session while online. A
			// null errorMessage concatenates as "null".
			String msg = this.advancedInfoFailureMsgPrefix + result.getErrorMessage();

			if (msg.indexOf(this.checkAccountCredentialsErrMsg) >= 0)
			{
				// Inside the account screen, the error shows in place. From anywhere else, that
				// screen is opened with flags asking it to display the error.
				if (this.context instanceof CreateAccountActivity)
				{
					((CreateAccountActivity) this.context).showCredentialCheckErrorDialog(msg);
				}
				else
				{
					Context appContext = (Context) this.context;
					Intent intent = new Intent(appContext, CreateAccountActivity.class);
					intent.putExtra("displayCredentialCheckError", true);
					intent.putExtra("credentialCheckError", msg);
					appContext.startActivity(intent);
				}
			}
			else
			{
				this.context.showEmailExpenseReportFailureDialog(msg);
			}
		}
	}

	private boolean isInternetAvailable()
	{
		boolean availible = ConnectivityHelper.isAnyNetworkConnected((Context) this.context);
		return availible;
	}

	/**
	 * Debug-level tracing. The overload below logs at error level with the stack trace.
	 */
	private static void log(String s)
	{
		Log.d(TAG, s);
	}

	private static void log(String s, Throwable th)
	{
		Log.e(TAG, s, th);
	}
}
