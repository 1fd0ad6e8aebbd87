package com.syvivo.expense.internet.http.util;

import com.syvivo.expense.exception.BlankCredentialsException;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.exception.UnexpectedHTTPResponseCodeException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtil{
	
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";
	public static final String SESSION_ID_COOKIE_KEY = "PHPSESSID";
	
	public final static String SERVER_RESPONSE = "ServerResponse";
	public final static String RETURN_CODE = "ReturnCode";
	public final static String USER_MESSAGE = "UserMessage";
	public final static String ERROR_MESSAGE = "ErrorMessage";
	public static final String ID_NOT_AVAILABLE = "ID is not available. Advanced Info: Unexpected error. Unable to read server response. ";
	public static final String UNABLE_READ_RESPONSE = "Unexpected error. Unable to read server response. ";
	
	public static String getStringFromInputStream(InputStream inputStream)
	throws Exception{
		StringBuffer returnedXml = new StringBuffer();
		String xmlLine;
		if (inputStream == null){
			throw new IllegalArgumentException("The inputstream is null");
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		
		while((xmlLine = bufferedReader.readLine()) != null){
			returnedXml.append(xmlLine).append("\n");
		}
		return returnedXml.toString();
	}
	
	public static String getCookieValue(DefaultHttpClient httpClient, String cookieKey){
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		Cookie c;
		int cookiesSize = cookies.size();
		for(int i = 0; i < cookiesSize; i++){
			c = cookies.get(i);
			if (cookieKey.equals(c.getName())){
				return c.getValue();
			}
		}
		return null;
	}
	
	public static String getSessionID(DefaultHttpClient httpClient){
		return getCookieValue(httpClient, SESSION_ID_COOKIE_KEY);
	}
	
	public static void setCredentials(String login, String password, HttpMessage clientRequest)
		throws BlankCredentialsException{
		try{
			clientRequest.setHeader(HttpAuthenticator.AUTHORIZATION, HttpAuthenticator.getBasicAuthenticationProperty(login, password));
		}
		catch (Exception ex){
			throw new BlankCredentialsException(); //thrown because the only exception thrown in HttpAuthenticator.getBasicAuthenticationProperty is for blank username or password.
		}
	}
	
	/** This method is supposed to be called after executing the method. This is used for common HTTP response code checks.
	 * The input argument is the response object from HTTP call execution
	 * The method checks the response code and throws exception for invalid credentials (401) or unexpected HTTP response
	 * (anything other than 200)
	 * @throws InvalidCredentialsException
	 * @throws UnexpectedHTTPResponseCodeException
	 */
	public static void checkHttpResponseCode(HttpResponse response) 
		throws InvalidCredentialsException, UnexpectedHTTPResponseCodeException{
		String message;
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 401){
			throw new InvalidCredentialsException();
		}
		else if (statusCode != 200){
			message = "Unexpected HTTP response status code: " + statusCode;
			throw new UnexpectedHTTPResponseCodeException(message);
		}
	}
}
