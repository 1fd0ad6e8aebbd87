/*
 * Asks the server how many expenses the stored account has and wraps the outcome in a Result
 * instead of throwing. check first requires a connected network and a non-empty login and
 * password, then sends an authenticated GET and reads the ExpenseNumber element from a 200
 * response. Every failure, whether from this code or from the HTTP client or number parsing, is
 * caught and returned as a failed Result. The HTTP client is handed to the close helper on every
 * path.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.text.TextUtils;

import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.BlankCredentialsException;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ExpenseCountChecker {

    /**
     * Errors are raised inside the try only so that the single catch can convert them. Missing
     * network gives NoInternetException, blank credentials give BlankCredentialsException, 401
     * gives InvalidCredentialsException, and any other status gives an IOException that names the
     * code.
     */
    public static Result check(Context context) {
        HttpClient httpClient = null;
        Result result = null;
        try {
            if (ConnectivityHelper.isAnyNetworkConnected(context)) {
                Settings settings = Settings.getInstance(context);
                final String login = settings.getLogin();
                final String password = settings.getPassword();
                if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
                    throw new BlankCredentialsException();
                }

                final HttpGet httpGet = new HttpGet("https://www.vendor.example/beta/mobile/get_number_of_expense.php");
                httpGet.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(login, password));

                // The 3000 timeout is applied both to the request parameters and to the client
                // parameters.
                ConnectionTimeoutUtils.setTimeouts(httpGet.getParams(), 3000);

                httpClient = new DefaultHttpClient();
                ConnectionTimeoutUtils.setTimeouts(httpClient.getParams(), 3000);

                final HttpResponse response = httpClient.execute(httpGet);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    final HttpEntity entity = response.getEntity();
                    final String responseData = EntityUtils.toString(entity, "UTF-8");

                    final String strExpenseNumber = ResponseParser.getElementValueFromResponse(responseData, "ExpenseNumber");
                    // A missing or non-numeric ExpenseNumber makes parseInt throw, and the catch
                    // below turns that into a failed Result.
                    final int expenseNumber = Integer.parseInt(strExpenseNumber);
                    result = new Result(expenseNumber);
                } else if (statusCode == 401) {
                    throw new InvalidCredentialsException();
                } else {
                    throw new IOException("unexpected server response status code: " + statusCode);
                }
            } else {
                throw new NoInternetException(INTERNET_NOT_AVAILABLE);
            }
        } catch (Exception e) {
            result = new Result(e);
        } finally {
            // httpClient is still null if the method fails before the client is created, and that
            // null is what gets passed to the close helper.
            IOUtils.safelyCloseHttpClient(httpClient);
        }
        return result;
    }

    private static final String INTERNET_NOT_AVAILABLE = "Internet not available";

    /**
     * Holds an immutable outcome. On success, error is null and expenseCount holds the server's
     * number. On failure, success is false, error holds the cause and expenseCount is 0. The
     * success constructor is private, while the failure constructor is public so callers elsewhere
     * can build failed results.
     */
    public static class Result {
        public final boolean success;
        public final Exception error;
        public final int expenseCount;

        private Result(int expenseCount) {
            this(true, null, expenseCount);
        }

        public Result(Exception error) {
            this(false, error, 0);
        }

        private Result(boolean success, Exception error, int expenseCount) {
            this.success = success;
            this.error = error;
            this.expenseCount = expenseCount;
        }


        @Override
        public String toString() {
            return "{ success: " + success + ", expenseCount: " + expenseCount + ", error: " + error + " }";
        }
    }
}
