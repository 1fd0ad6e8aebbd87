package com.syvivo.expense.util.asynctask.resetpass;

import android.net.Uri;
import android.os.Bundle;

import com.syvivo.expense.util.StringHelper;

/**
 * Parameters for asynctask for resetting user account password.
 */
public class ResetPasswordTaskParams
{
	//---------------------- constants ----------------------//
	
	// Keys for saved instance state:
	private static final String STATE_URL_KEY = "ResetPasswordTaskParams.url";
	
	// Param keys:
	private static final String URL_PARAM_KEY = "?UserName=";
	
	//---------------------- member variables ----------------------//
	
	private String url;
	
	//---------------------- constructor ----------------------//
	
	/***
	 * Create a new ResetPasswordTaskParams object.
	 * 
	 * @param login The login name of the account to reset the password of
	 * @param urlBase The base URL for the web service
	 */
	public ResetPasswordTaskParams( String login, String urlBase )
	{
		// login is URL-encoded. For example, urlBase "B" and login "bob+1@x.org" give
		// "B?UserName=bob%2B1%40x.org".
		url = new StringBuilder
		(
			urlBase
		)
		.append( URL_PARAM_KEY )
		.append( Uri.encode( login ) )
		.toString()
		;
	}// constructor
	
	/**
	 * Takes an already built URL; it is used only when restoring from a Bundle.
	 */
	private ResetPasswordTaskParams( String url )
	{
		this.url = url;
	}// constructor
	
	/**
	 * Restores what saveToBundle stored; a Bundle without the key yields a null URL.
	 */
	public ResetPasswordTaskParams( Bundle savedInstanceState )
	{
		this
		(
			savedInstanceState.getString(STATE_URL_KEY)
		)
		;
	}// constructor
	
	//---------------------- methods ----------------------//
	
	/***
	 * Return the url field of this ResetPasswordTaskParams object.
	 * 
	 * This is the URL to execute when the task is run.
	 * 
	 * @return See above
	 */
	public String getUrl()
	{
		return url;
	}// getUrl
	
	/**
	 * Only the finished URL is saved, not the login and base separately.
	 */
	public void saveToBundle( Bundle target )
	{
		target.putString( STATE_URL_KEY, url );
	}// saveToBundle
	
	@Override
	public String toString()
	{
		return "[ url: " + StringHelper.getForToString(url) + " ]";
	}// toString
}
