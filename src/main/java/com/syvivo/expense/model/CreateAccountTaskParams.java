/*
 * Holds the six inputs for creating an account, keeps them across an Android state save via a
 * Bundle, and turns them into name/value pairs for a form post. The Bundle constructor and
 * saveToBundle use the same six keys, so restoring needs a Bundle written by saveToBundle; missing
 * keys come back null. toPostList is the only place the password is transformed, passing through
 * PasswordEncrypter before it enters the pair list.
 */
package com.syvivo.expense.model;

import android.os.Bundle;
import android.util.Log;

import com.syvivo.expense.exception.UnencryptedPasswordException;
import com.syvivo.expense.internet.http.util.PasswordEncrypter;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateAccountTaskParams {

	/**
	 * Prefixing each key with the class name keeps these entries apart from other entries in the
	 * same saved-state Bundle.
	 */
	private static final String LOGIN_KEY = "CreateAccountTaskParams.login";

	private static final String PASSWORD_KEY = "CreateAccountTaskParams.password";

	private static final String DEVICE_ID_KEY = "CreateAccountTaskParams.deviceId";

	private static final String PHONE_NUMBER_KEY = "CreateAccountTaskParams.phoneNumber";

	private static final String USER_FULL_NAME_KEY = "CreateAccountTaskParams.userFullName";

	private static final String DEVICE_NAME_KEY = "CreateAccountTaskParams.deviceName";

	private String login;

	private String password;

	private String deviceId;

	private String phoneNumber;

	private String userFullName;

	private String deviceName;

	public CreateAccountTaskParams(String login, String password, String deviceId, String phoneNumber,
			String userFullName, String deviceName) {
		super();
		this.login = login;
		this.password = password;
		this.deviceId = deviceId;
		this.phoneNumber = phoneNumber;
		this.userFullName = userFullName;
		this.deviceName = deviceName;
	}

	public CreateAccountTaskParams(Bundle savedInstanceState) {
		// Argument order here must match the main constructor's parameter order. All six values
		// are Strings, so a swapped pair would still compile.
		this(savedInstanceState.getString(LOGIN_KEY), savedInstanceState.getString(PASSWORD_KEY), savedInstanceState
				.getString(DEVICE_ID_KEY), savedInstanceState.getString(PHONE_NUMBER_KEY), savedInstanceState
				.getString(USER_FULL_NAME_KEY), savedInstanceState.getString(DEVICE_NAME_KEY));
	}

	public void saveToBundle(Bundle outState) {
		outState.putString(LOGIN_KEY, login);
		outState.putString(PASSWORD_KEY, password);
		outState.putString(DEVICE_ID_KEY, deviceId);
		outState.putString(PHONE_NUMBER_KEY, phoneNumber);
		outState.putString(USER_FULL_NAME_KEY, userFullName);
		outState.putString(DEVICE_NAME_KEY, deviceName);
	}

	@Override
	public String toString() {
		return "  login: '" + login + "',\n  password: '" + password + "',\n  deviceId: '" + deviceId
				+ "',\n  phoneNumber: '" + phoneNumber + "',\n  userFullName: '" + userFullName + "',\n  deviceName: '"
				+ deviceName + "'";
	}

	public List<NameValuePair> toPostList() throws UnencryptedPasswordException {
		// Exactly eight pairs are added, which is why the initial capacity is 8. The full name is
		// sent whole as FirstName with an empty LastName, the device name goes out as PhoneType,
		// the device id as UniqueID, and LicenseAccepted is always "on".
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("FirstName", userFullName));
			nameValuePairs.add(new BasicNameValuePair("LastName", ""));
			nameValuePairs.add(new BasicNameValuePair("PhoneNumber", phoneNumber));
			nameValuePairs.add(new BasicNameValuePair("UserName", login));
			nameValuePairs.add(new BasicNameValuePair("Password", PasswordEncrypter.encrypt(password)));
			nameValuePairs.add(new BasicNameValuePair("PhoneType", deviceName));
			nameValuePairs.add(new BasicNameValuePair("UniqueID", deviceId));
			nameValuePairs.add(new BasicNameValuePair("LicenseAccepted", "on"));
			return nameValuePairs;
		} catch (NoSuchAlgorithmException e) {
			// If the algorithm PasswordEncrypter needs is unavailable, the failure is logged and
			// rethrown as UnencryptedPasswordException, so no list holding the unconverted
			// password is returned.
			Log.e(this.getClass().getSimpleName(), "failed to encrypt password", e);
			throw new UnencryptedPasswordException("Unable to encrypt password (" + e + ")");
		}
	}

}
