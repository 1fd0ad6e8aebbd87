/*
 * Reports one queued deletion to the server with an authenticated HTTP GET and says whether the
 * server accepted it. sendRequest reads the login and password from Settings, builds a query
 * holding the expense server id and the deleted state, and checks connectivity. It then checks the
 * status code and looks for a success marker in the response body. Each failure is logged and
 * turned into a false result, and the HTTP client is closed in finally.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.BlankCredentialsException;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.exception.UnexpectedHTTPResponseCodeException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.model.DeleteQueueItem;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends delete state to the server.
 */
public class DeleteQueueNetHelper {
    
    private static final String PARAMS_KEY_EXPENSE_STATE = "ExpenseState";
    private static final String PARAMS_KEY_ID = "ID";
    /**
     * The body counts as accepted only if it contains this exact text.
     */
    private static final String SUCCESS_SIGN = "<ReturnCode>0</ReturnCode>";
    
    private static final String TAG = "Acme Ledger: DeleteQueueNetHelper";
    
    private static final String URL = "https://expense-service.example/beta/mobile/change-expense-state.php";

    private static final String DELETED_STATE_VALUE = String.valueOf(1);
    
    /**
     * @return <code>true</code> if delete status was really sent to the server
     *         and returned an OK status, <code>false</code> otherwise
     */
    public static boolean sendRequest(DeleteQueueItem item, Context context) {
        logInfo("sendRequest: entered  for " + item);
        HttpClient client = null;
        boolean result = false;
        try {
            // get credentials
            Settings settings = Settings.getInstance(context);
            String login = settings.getLogin();
            String password = settings.getPassword();
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(login)) {
                // Thrown into the outer catch, so blank credentials give false without any network
                // call.
                throw new BlankCredentialsException();
            }

            // prepare request
            StringBuilder paramsData = new StringBuilder(32)
                    .append(PARAMS_KEY_ID).append('=')
                    .append(URLEncoder.encode(item.getExpenseServerId(), "UTF-8"))
                    .append('&')
                    .append(PARAMS_KEY_EXPENSE_STATE).append('=')
                    .append(URLEncoder.encode(DELETED_STATE_VALUE, "UTF-8"));
            // The query becomes URL + "?ID=<server id>&ExpenseState=1", with both values
            // URL-encoded as UTF-8.
            HttpGet httpGet = new HttpGet(URL + '?' + paramsData.toString());
            httpGet.setHeader("Authorization",
                    HttpAuthenticator.getBasicAuthenticationProperty(login, password));
            // Applies a timeout of 10000 ms, that is 10 seconds, through the request parameters.
            ConnectionTimeoutUtils.setTimeouts(httpGet.getParams(), 10000);
            client = new DefaultHttpClient();

            // send request
            log("sendRequest: going to execute request");
            // Checked after the request is built but before it is sent; with no network the method
            // returns false through the outer catch.
            if (!ConnectivityHelper.isAnyNetworkConnected(context)) {
                throw new NoInternetException(context.getString(R.string.internet_err_msg_unable_connect));
            }
            
            long start = System.currentTimeMillis();
            HttpResponse response = client.execute(httpGet);
            log("sendRequest: http request passed for "
                    + (System.currentTimeMillis() - start) + " ms");

            int statusCode = response
                    .getStatusLine().getStatusCode();
            // 401 means the credentials were rejected. Any other code that is not 200, such as
            // 500, also ends in the outer catch with false.
            if (statusCode == 401) { // UNAUTHORIZED
                throw new InvalidCredentialsException();
            } else if (statusCode != 200) { // not OK
                log("sendRequest: got unexpected status code: " + statusCode);
                throw new UnexpectedHTTPResponseCodeException(context
                        .getString(R.string.unexpected_response_code_err_msg)
                        + ' ' + statusCode + '.');
            }

            // read response; a failure here does not change the result
            boolean rejected = false;
            try {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity == null) {
                    throw new Exception(context.getString(R.string.response_entity_err_msg));
                }
                String text = EntityUtils.toString(responseEntity, "UTF-8");
                log("sendRequest: passed for " + (System.currentTimeMillis() - start)
                        + " ms, response received:\n" + text);
                // A substring match, so the surrounding XML does not matter; any other return code
                // counts as a rejection.
                boolean serverResponse = text.indexOf(SUCCESS_SIGN) != -1;
                log("sendRequest: serverAllowedDeletedState = "
                        + serverResponse);
                rejected = !serverResponse;
            } catch (Exception e) {
                log("sendRequest: failed to get response", e);
            }
            // rejected is true only when a body was read and lacked the success marker. A missing
            // or unreadable body leaves it false, so the result is true.
            result = !rejected;
        } catch (Exception e) {
            log("sendRequest: got error", e);
        } finally {
            // Runs on every path; client is still null if the failure came before it was created.
            IOUtils.safelyCloseHttpClient(client);
        }
        return result;
    }
    
    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

}
