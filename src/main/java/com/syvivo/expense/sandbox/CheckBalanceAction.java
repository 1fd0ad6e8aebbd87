/*
 * Fetches the account balance with a Basic-authenticated GET and returns it as an int. Login,
 * password and URL are read from Settings once, in the constructor, so later changes to the
 * settings need a new instance. start sends the request, extracts the Balance element from the
 * reply and closes the client on every path.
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

public class CheckBalanceAction {
    private static final String TAG = "SyviVo Expense: CheckBalanceAction";
    
    private static final String BALANCE_ELEMENT = "Balance";

    private String username;
    private String password;
    private String balanceUrl;

    public CheckBalanceAction(Context context) {
        Settings settings = Settings.getInstance(context);
        username = settings.getLogin();
        password = settings.getPassword();
        balanceUrl = URLProvider.getBalanceURL(settings);
    }

    public int start() throws Exception {

        String balanceResponse = null;
        HttpGet httpGet = new HttpGet(balanceUrl);
        httpGet.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpResponse res = httpClient.execute(httpGet);

            // A 401 becomes an exception with a credentials message; any other non-200 code leaves
            // the body null and still goes on to parsing.
            if (res.getStatusLine().getStatusCode() == 401) {
                throw new Exception("Either username or password is invalid");
            }

            if (res.getStatusLine().getStatusCode() == 200) {
                balanceResponse = EntityUtils.toString(res.getEntity(), "UTF-8");
            }
            Log.d(TAG, "balanceResponse = '" + balanceResponse + "'");

            // If the extracted text is not a plain integer, e.g. "12.50" or "", parseInt throws
            // NumberFormatException to the caller.
            int balance = Integer.parseInt(ResponseParser.getElementValueFromResponse(balanceResponse, BALANCE_ELEMENT));
            Log.d(TAG,  "going to return, balance = " + balance);
            return balance;
        } finally {
            // Closing in finally releases the client after the 401 exception and after parse
            // failures as well.
            IOUtils.safelyCloseHttpClient(httpClient);
        }
    }
}
