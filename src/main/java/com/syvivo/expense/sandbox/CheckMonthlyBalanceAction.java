/*
 * Fetches the monthly subscription balance with a Basic-authenticated GET. The client is closed as
 * soon as the body has been read into a String, so all parsing happens after the connection is
 * released. The ReturnCode rules match the bonus-balance check: 0 and -1 read
 * MonthlySubscriptionBalance, a positive code throws the server's ErrorMessage, and a code below
 * -1 throws a generic error.
 */
package com.syvivo.expense.sandbox;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CheckMonthlyBalanceAction {

    private static final String TAG = "SyviVo Expense: CheckMonthlyBalanceAction";

    private static final String MONTH_BALANCE_ELEMENT = "MonthlySubscriptionBalance";

    private String username;
    private String password;
    private String monthlyBalance;

    public CheckMonthlyBalanceAction(Context context) {
        Settings settings = Settings.getInstance(context);
        username = settings.getLogin();
        password = settings.getPassword();
        monthlyBalance = URLProvider.getCheckMonthlyBalanceURL(settings);
    }

    public int start() throws Exception {

        String monthlyBalanceResponse = null;
        HttpGet httpGet = new HttpGet(monthlyBalance);
        // The client is created before the try, so a failure in the constructor leaves nothing to
        // close; any later failure still reaches the finally block.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            httpGet.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));
            HttpResponse res = httpClient.execute(httpGet);

            if (res.getStatusLine().getStatusCode() == 401) {
                throw new Exception("Either username or password is invalid");
            }

            // The body is copied into a String inside the try, so closing the client in finally
            // does not affect the parsing below; a non-200 code leaves it null.
            if (res.getStatusLine().getStatusCode() == 200) {
                monthlyBalanceResponse = EntityUtils.toString(res.getEntity(), "UTF-8");
            }
        } finally {
            IOUtils.safelyCloseHttpClient(httpClient);
        }
        Log.d(TAG, "monthlyBalanceResponse = '" + monthlyBalanceResponse + "'");

        // -1 marks an unreadable return code and is treated like success, so execution continues
        // to the balance read.
        int returnCode = -1;
        try {
            returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(
                    monthlyBalanceResponse, "ServerResponse", "ReturnCode"));
        } catch (NumberFormatException nfe) {
            Log.d(TAG, "Could not parse return code");
        }

        // For example, ReturnCode 2 throws with the reply's ErrorMessage text, -3 throws the
        // generic message, and 0 or -1 proceeds.
        if (returnCode > 0) {
            throw new Exception(ResponseParser.getSubElementValueFromResponse(monthlyBalanceResponse, "ServerResponse", "ErrorMessage"));
        } else if (returnCode < -1) {
            throw new Exception("Unexpected error. Unable to read server response. ");
        }
        // A non-integer MonthlySubscriptionBalance makes parseInt throw NumberFormatException to
        // the caller.
        int balance = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(monthlyBalanceResponse,
                "ServerResponse", "MonthlySubscriptionBalance"));
        return balance;
    }
}
