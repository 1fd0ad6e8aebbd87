/*
 * Sends one card-transaction sync request for the configured card to a fixed HTTPS endpoint and
 * turns the reply into a CreditCardSyncRequestResult. perform checks the account login and
 * password from Settings and takes the card credentials from the non-persistent copies in
 * CreditCardManager. It posts them as a form body with Basic authentication and hands a 200
 * response body to CreditCardSyncRequestParser. Failures reach the caller as a
 * CreditCardExpensesRequesterException that wraps the specific cause, which
 * CreditCardExpensesSyncLoopRequester inspects.
 */
package com.syvivo.expense.creditcardsync;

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
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CreditCardExpensesRequester {
	
	public static final String TAG = "Acme Ledger: CreditCardExpensesRequester";
	
    private static final String URL = "https://expense-sync.example/beta/mobile/sync-cc-transactions.php";

    
    // POST parameter keys sent to the server
    
    private static final String PARAM_KEY_CARD_NUMBER = "CardNumber";
    private static final String PARAM_KEY_LOGIN = "Login";
    private static final String PARAM_KEY_PASSWORD = "Password";
    private static final String PARAM_KEY_SYNC_SINCE_DATE = "SyncSince";
    
    
    
	/**
	 * Blank account credentials fail before any card data is read or a client is created. Inside
	 * the try, every exception is wrapped, including InvalidCredentialsException,
	 * NoInternetException and UnexpectedHTTPResponseCodeException, so the caller reads the real
	 * reason from getCause.
	 */
	public static CreditCardSyncRequestResult perform(Settings globalSettings, Context context) throws CreditCardExpensesRequesterException {
		
		log("perform: entered");
    	
		// 1.
		
    	String login = globalSettings.getLogin();
		String password = globalSettings.getPassword();

		if ((TextUtils.isEmpty(password)) || (TextUtils.isEmpty(login))) {
			throw(new CreditCardExpensesRequesterException(new BlankCredentialsException()));
		}

	    // 2. build cardNumber and cardUsername strings
	    
		// American Express is the only card type right now
		
	    log("perform: going to form params string..");
	    
		CreditCardManager ccManager = CreditCardManager.getInstance(globalSettings);
		CreditCard ccCard = ccManager.getCardByTypeName(CreditCardManager.CARD_TYPE_AMERICAN_EXPRESS);
	    // The non-persistent copies are used so that the request still carries values the user
	    // chose not to save, which processSaveAttributeStates has blanked in the persisted fields.
	    String cardNumber = ccCard.getNonPersistentNumber();
	    String cardUsername = ccCard.getNonPersistentUsername();
	    String cardPassword = ccCard.getNonPersistentPassword();
	    
		// Settings holds milliseconds, and integer division keeps whole seconds; for example,
		// 90500 becomes "90".
		String ccSyncSinceDate = String.valueOf(globalSettings.getCC_SyncSinceDate() / 1000L); // in seconds

		// Logs only the lengths of the card values, not the values themselves.
		log("perform: ccNumber.length() = " + cardNumber.length() + ", ccUsername.length() = " + cardUsername.length() + ", ccPassword.length() = " + cardPassword.length());
	    
	    // 3.
	    
	    HttpClient httpclient = null;
	    
    	try {
	    	// URLEncoder escapes '&', '=' and non-ASCII characters and turns spaces into '+'. A
	    	// password such as "a b&c" is therefore sent as "a+b%26c" and cannot split into extra
	    	// parameters.
	    	String encodedPostParamsString = new StringBuilder(32)
	    		.append(PARAM_KEY_CARD_NUMBER).append('=').append(URLEncoder.encode(cardNumber, "UTF-8")).append('&')
	    		.append(PARAM_KEY_LOGIN).append('=').append(URLEncoder.encode(cardUsername, "UTF-8")).append('&')
	    		.append(PARAM_KEY_PASSWORD).append('=').append(URLEncoder.encode(cardPassword, "UTF-8")).append('&')
	    		.append(PARAM_KEY_SYNC_SINCE_DATE).append('=').append(URLEncoder.encode(ccSyncSinceDate, "UTF-8"))
	    	.toString();
	    	
	    	HttpPost httpRequest = new HttpPost(URL);
	    	// The account login and password go in the Basic Authorization header, apart from the
	    	// card credentials in the body.
	    	httpRequest.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(login, password));
	    	httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    	httpRequest.setEntity(new ByteArrayEntity(encodedPostParamsString.getBytes("UTF-8")));

	    	// 4.
	    	
	    	// execute request and get response only if internet is available
		    
		    httpclient = new DefaultHttpClient();

			log("perform: going to execute request");
		    
		    // The connectivity check runs before execute, so with no network NoInternetException
		    // is thrown and nothing is sent.
		    if (isInternetAvailable(context)) {
		    	
		        HttpResponse httpResponse = httpclient.execute(httpRequest);

			    // get status code and handle if known exceptions occurred:

		        int statusCode = httpResponse.getStatusLine().getStatusCode();

		        // 401 is checked before the general status check so that bad account credentials
		        // get their own exception type, which the sync loop uses to set its unauthorized
		        // flag.
		        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
		    	
		        	// given these credentials, returned no user
		        	throw(new InvalidCredentialsException());
		        }
				
		        if (statusCode != HttpStatus.SC_OK) {
		        	
		        	log("perform: got unexpected status code: " + statusCode);
		        	// The message is the resource text, a space, the code and a period; for 503 it
		        	// ends with " 503.".
		        	throw(new UnexpectedHTTPResponseCodeException(new StringBuilder(context.getString(R.string.unexpected_response_code_err_msg)).append(' ').append(statusCode).append('.').toString()));
		        }
		        
	            // get response
	            
				HttpEntity responseEntity = httpResponse.getEntity();

				if (responseEntity != null) {
					
					log("perform: going to get response String..");
					// The body is decoded as UTF-8, and the parser then reads ReturnCode and
					// UserMessage from it.
					String response = EntityUtils.toString(responseEntity, "UTF-8");
		    		log("perform: response received:\n" + response);

		    		// get result from response and immediately return
		    		return (CreditCardSyncRequestParser.getResult(response));
				}
				
				log("perform: responseEntity is null, going to throw Exception..");
				
				throw(new Exception(context.getString(R.string.response_entity_err_msg)));
		    }

		    // no internet available, throw exception
			throw(new NoInternetException(context.getString(R.string.internet_err_msg_unable_connect)));
			
    	} catch (Exception e) {
    		
    		log("perform: got error", e);
    		throw(new CreditCardExpensesRequesterException(e));
    		
    	} finally {

			// Runs after the return and after every throw inside the try; httpclient is still null
			// if the failure came before it was created.
			IOUtils.safelyCloseHttpClient(httpclient);
    	}
    }
	
    
    
    
    
    
	private static boolean isInternetAvailable(Context context) {
		
		return(ConnectivityHelper.isAnyNetworkConnected(context));
	}
	
    
    
	
    private static void log(String logStr) {
    	Log.d(TAG, logStr);
	}
    
	private static void log(String msg, Throwable err) {
		
		Log.e(TAG, msg, err);
	}
}
