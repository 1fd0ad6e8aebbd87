/*
 * Runs a password reset as an HTTP GET off the UI thread and reports the outcome through the host,
 * which implements PasswordReseterActivity. onPreExecute shows a progress popup. doInBackground
 * checks connectivity, sends the request to the URL from ResetPasswordTaskParams, requires status
 * 200 and a response body, and parses ReturnCode, PasswordReset and UserMessage from the body.
 * Each failure along the way becomes a ResetPasswordTaskException whose message is wrapped into a
 * failed ResetPasswordTaskResult, so doInBackground returns a result rather than throwing.
 * onPostExecute dismisses the popup, passes a message to the host, then shows the success or
 * failure dialog.
 */
package com.syvivo.expense.util.asynctask.resetpass;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.StringHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * AsyncTask for resetting user account password.
 */
public class ResetPasswordTask extends AsyncTask<Void, Void, ResetPasswordTaskResult>
{
	//---------------------- constants ----------------------//
	
	// XML element names:
	private static final String RETURN_CODE    = "ReturnCode";
	/**
	 * PasswordReset must parse as an integer, and zero there counts as a failed reset.
	 */
	private static final String PASSWORD_RESET = "PasswordReset";
	private static final String USER_MESSAGE   = "UserMessage";
	
	private static final String TAG = "SyviVo Expense: ResetPasswordTask";
	
	//---------------------- member variables ----------------------//
	
	private ResetPasswordTaskParams params;
	/**
	 * The host must also be an Android Context, because both the constructor and
	 * isInternetAvailable cast it.
	 */
	private PasswordReseterActivity context;
	
	// Error message strings:
	private final String advacnedInfoFailurePrefix;
	private final String internetErrMsg;
	private final String responseEntityErrMsg;
	private final String unexpectedStatusCodeErrMsg;
	private final String unableToReadResponseErrMsg;
	
	//---------------------- constructor ----------------------//
	
	/***
	 * Create a new ResetPasswordTask.
	 * 
	 * @param params Task parameters - must be non-null
	 * @param context Host Activity that implements PasswordReseterActivity
	 */
	public ResetPasswordTask( ResetPasswordTaskParams params, PasswordReseterActivity context )
	{
		this.params = params;
		this.context = context;
		
		Log.d( TAG, "in constructor: got params:\n" + params );
		
		Context activityAsCtx = (Context) context;
		
		// Messages are resolved once, on the thread that builds the task, so they are ready before
		// the background work starts.
		advacnedInfoFailurePrefix    = activityAsCtx.getString(R.string.advanced_info_failure_msg_prefix);
		internetErrMsg               = activityAsCtx.getString(R.string.internet_err_msg);
		unexpectedStatusCodeErrMsg   = activityAsCtx.getString(R.string.reset_password_unexpected_response_code_err_msg);
		responseEntityErrMsg         = activityAsCtx.getString(R.string.response_entity_err_msg);
		unableToReadResponseErrMsg   = activityAsCtx.getString(R.string.unable_to_read_response_err_msg);
	}
	
	//---------------------- interface AsyncTask ----------------------//

	@Override
	protected ResetPasswordTaskResult doInBackground( Void... none )
	{
		Log.d( TAG, "doInBackground: entered" );
		
		HttpGet get = null;
		
		HttpClient httpclient = null;
		
		ResetPasswordTaskResult result;
		
		try
		{
			// The URL already carries the encoded user name query built by
			// ResetPasswordTaskParams.
			get = new HttpGet( params.getUrl() );
			
			Log.d( TAG, "going to check Internet availability" );
			
			// With no network, the task fails before any HTTP client is created.
			if ( isInternetAvailable() == false )
			{
				throw new ResetPasswordTaskException(internetErrMsg);
			}// if
			
			// httpclient stays null if an earlier step throws, and the finally block is given that
			// null.
			httpclient = new DefaultHttpClient();
			
			Log.d( TAG, "going to execute request" );
			
			HttpResponse httpResponse;
			
			try
			{
				// Any execute error becomes a task exception whose message is that exception's
				// toString.
				httpResponse = httpclient.execute( get );
			}//try
			catch ( Exception e )
			{
				Log.e( TAG, "got error trying to execute request", e );
				
				throw new ResetPasswordTaskException(e.toString());
			}//catch
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			// Only exactly 200 is accepted; for example, a 404 gives unexpectedStatusCodeErrMsg
			// followed by a space and 404.
			if ( statusCode != 200 )
			{
				Log.d( TAG, "got unexpected status code: " + statusCode );
				
				throw new ResetPasswordTaskException(unexpectedStatusCodeErrMsg + ' ' + statusCode);
			}//if
			
			Log.d( TAG, "going to get response HttpEntity.." );
			
			HttpEntity responseEntity = httpResponse.getEntity();
			
			if ( responseEntity == null )
			{
				Log.d( TAG, "responseEntity is null, going to throw CreateAccountTaskException.." );
				
				throw new ResetPasswordTaskException(responseEntityErrMsg);
			}//if
			
			Log.d( TAG, "going to get response String.." );
			
			String response;
			
			try
			{
				// The body is decoded as UTF-8.
				response = EntityUtils.toString( responseEntity, "UTF-8" );
			}//try
			catch ( Exception e )
			{
				Log.e( TAG, "got error trying to get response String from responseEntity", e );
				
				throw new ResetPasswordTaskException(e.toString());
			}//catch
			
			Log.d( TAG, "got response:\n" + response );
			
			int returnCode;
			int passwordResetCode;
			
			try
			{
				// Both values must parse as ints. A failure in either gives the generic
				// unableToReadResponseErrMsg rather than the parser's error.
				returnCode        = Integer.parseInt( ResponseParser.getElementValueFromResponse( response, RETURN_CODE    ) );
				passwordResetCode = Integer.parseInt( ResponseParser.getElementValueFromResponse( response, PASSWORD_RESET ) );
			}//try
			catch ( Exception e )
			{
				Log.e( TAG, "got error trying to get returnCode/passwordResetCode from response", e );
				
				throw new ResetPasswordTaskException(unableToReadResponseErrMsg);
			}//catch
			
			// This value is read outside the try and need not be numeric. It becomes either the
			// success text or the failure message.
			String userMessage = ResponseParser.getElementValueFromResponse( response, USER_MESSAGE );
			
			Log.d( TAG, "got returnCode: "              + returnCode        );
			Log.d( TAG, "got passwordResetCode: "       + passwordResetCode );
			Log.d( TAG, "got userMessage: "             + StringHelper.getForToString(userMessage) );
			
			// Success needs ReturnCode 0 and a nonzero PasswordReset. For example, ReturnCode 0
			// with PasswordReset 0 fails, using the server's UserMessage as the error.
			if ( returnCode != 0 || passwordResetCode == 0 )
			{
				throw new ResetPasswordTaskException(userMessage);
			}//if
			
			result = new ResetPasswordTaskResult(userMessage);
		}//try
		catch ( ResetPasswordTaskException ex )
		{
			// Only ResetPasswordTaskException is caught here, because each earlier step converts
			// its own errors to that type.
			Log.e( TAG, "got error in CreateAccountTask", ex );
			
			result = new ResetPasswordTaskResult(ex);
		}//catch
		finally
		{
			// This runs after both success and failure, so the client is handed to the close
			// helper on every path.
			IOUtils.safelyCloseHttpClient( httpclient );
			
			Log.d( TAG, "doInBackground: passed finally block" );
		}//finally
		
		return result;
	}// doInBackground

	@Override
	protected void onPreExecute()
	{
		Log.d( TAG, "onPreExecute: entered, going to show popup.." );
		
		// This runs on the UI thread before doInBackground starts.
		context.showResetPasswordProgressPopup();
	}// onPreExecute

	@Override
	protected void onPostExecute( ResetPasswordTaskResult result )
	{		
		Log.d( TAG, "onPostExecute: entered, result = " + result + "\ngoing to dismiss popup.." );
		
		context.dismissResetPasswordProgressPopup();
		
		// A success message is shown unchanged, while a failure message gets
		// advacnedInfoFailurePrefix in front of it.
		if ( result.isSuccess() )
		{
			context.setResetPasswordResultMsg( result.getUserMessage() );
			context.showResetPasswordSuccessDialog();
		}//if
		else
		{
			context.setResetPasswordResultMsg(advacnedInfoFailurePrefix + result.getErrorMessage());
			context.showResetPasswordFailureDialog();
		}//else
	}// onPostExecute
	
	//---------------------- methods ----------------------//
	
	public ResetPasswordTaskParams getParams()
	{
		// Returns the same params object that was given to the constructor.
		return params;
	}// getParams
	
	//---------------------- helper methods ----------------------//
	
	private boolean isInternetAvailable()
	{
		// This reuses the host as a Context to query connectivity from the background thread.
		Context activityAsCtx = (Context) context;
		
		return ConnectivityHelper.isAnyNetworkConnected( activityAsCtx );
	}// isInternetAvailable
}
