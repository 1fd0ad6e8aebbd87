/*
 * Fetches the bonus balance with a Basic-authenticated GET. Unlike the plain balance check, the
 * reply is read as sub-elements of ServerResponse, and its ReturnCode is checked before the
 * balance. Codes 0 and -1, including an unreadable code, go on to read BonusBalance; a positive
 * code throws the server's ErrorMessage; a code below -1 throws a generic error.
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

public class CheckBonusBalanceAction {
    private static final String TAG = "SyviVo Expense: CheckBonusBalanceAction";

    private static final String BONUS_BALANCE_ELEMENT = "BonusBalance";

    private String username;
    private String password;
    /**
     * Holds the bonus-balance request URL, read once in the constructor; unlike the other fields
     * it is package-private.
     */
    String bonusBalance;

    public CheckBonusBalanceAction(Context context) {
        Settings settings = Settings.getInstance(context);
        username = settings.getLogin();
        password = settings.getPassword();
        bonusBalance = URLProvider.getCheckBonusBalanceURL(settings);
    }
    public int start() throws Exception {

        String bonusBalanceResponse = null;
        HttpGet httpGet = new HttpGet(bonusBalance);
        httpGet.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpResponse res = httpClient.execute(httpGet);

            if (res.getStatusLine().getStatusCode() == 401) {
                throw new Exception("Either username or password is invalid");
            }

            if (res.getStatusLine().getStatusCode() == 200) {
                bonusBalanceResponse = EntityUtils.toString(res.getEntity(), "UTF-8");
            }
            Log.d(TAG, "bonusBalanceResponse = '" + bonusBalanceResponse + "'");

            // -1 marks "no readable return code", so a missing or non-numeric ReturnCode lets
            // execution continue to the balance read.
            int returnCode = -1;
            try {
                returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(
                        bonusBalanceResponse, "ServerResponse", "ReturnCode"));
                Log.d(TAG, "returnCode = " + returnCode);
            } catch (NumberFormatException nfe) {
                Log.d(TAG, "Could not parse return code");
            }

            // For example, ReturnCode 3 throws with the reply's ErrorMessage text, -5 throws the
            // generic message, and 0 or -1 proceeds.
            if (returnCode > 0) {
                throw new Exception(ResponseParser.getSubElementValueFromResponse(bonusBalanceResponse,
                        "ServerResponse", "ErrorMessage"));
            } else if (returnCode < -1) {
                throw new Exception("Unexpected error. Unable to read server response. ");
            }
            // A non-integer BonusBalance makes parseInt throw NumberFormatException, which passes
            // through the finally block to the caller.
            int balance = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(
                    bonusBalanceResponse, "ServerResponse", "BonusBalance"));
            Log.d(TAG,  "going to return, balance = " + balance);
            return balance;
        } finally {
            IOUtils.safelyCloseHttpClient(httpClient);
        }
    }

}
