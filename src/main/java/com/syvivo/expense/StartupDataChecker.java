/*
 * Fetches the device's startup settings from the server and turns the XML reply into a Result.
 * check first returns early when no network is connected or the login or password is blank. It
 * then builds the provisioning URL with a URL-encoded GMT offset and device id, POSTs it with a
 * Basic authorization header, and treats any status other than 200 as failure. Every failure in
 * check gives null. parse runs a namespace-aware SAX parse with a handler that gathers four tag
 * values. It stops the parse early by throwing FroceStopParsingException once all four tags have
 * closed, and it builds a Result from that stop just as from a normal end.
 */
package com.syvivo.expense;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.exception.BlankCredentialsException;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.exception.UnexpectedHTTPResponseCodeException;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.GMTOffsetHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class StartupDataChecker
{
	private static final String TAG = "SyviVo Expense: StartupDataChecker";

	/**
	 * Callers cannot tell no network, blank credentials, 401, another status or an I/O error
	 * apart, because all of them return null; parse can also return null.
	 */
	public static Result check(final Context context, final Settings settings)
	{
		HttpClient httpClient = null;
		String responseStr = null;

		try
		{
			if (!ConnectivityHelper.isAnyNetworkConnected(context))
			{
				log("check: no internet detected, so just skipping..");
				// The exceptions here only jump to the single catch, which logs and returns null.
				throw new NoInternetException("");
			}

			final String login = settings.getLogin();
			final String password = settings.getPassword();
			if (TextUtils.isEmpty(password) || TextUtils.isEmpty(login))
			{
				log("check: blank credentials detected, so just skipping..");
				throw new BlankCredentialsException();
			}

			final String deviceId = settings.getDeviceId();

			// Encoding keeps the values from breaking the query string; for example, "a b&c"
			// becomes "a+b%26c".
			final String gmtOffset = URLEncoder.encode(
				GMTOffsetHelper.getGMTOffsetParam(), "UTF-8");
			final String uniqueId = URLEncoder.encode(deviceId, "UTF-8");
			String urlStr = URLProvider.getProvisioningProfileURL(settings);
			// The '?' is appended directly, so the provider's URL must not already carry a query
			// string.
			urlStr += '?';
			urlStr += "GMTOffset=" + gmtOffset + "&UniqueID=" + uniqueId;

			final HttpPost httpPost = new HttpPost(urlStr);

			httpPost.setHeader("Authorization",
				HttpAuthenticator.getBasicAuthenticationProperty(login,
					password));

			httpClient = new DefaultHttpClient();
			final HttpResponse response = httpClient.execute(httpPost);
			final int statusCode = response.getStatusLine().getStatusCode();
			// A 401 is tested before the general non-200 check so it gets its own exception,
			// though both end in the same catch and return null.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED)
			{
				throw new InvalidCredentialsException();
			}
			if (statusCode != HttpStatus.SC_OK)
			{
				log("post: invalid statusCode (" + statusCode
					+ ") detected, so break the action..");
				throw new UnexpectedHTTPResponseCodeException(String
					.valueOf(statusCode));
			}

			// responseStr is set only when the whole body was read, since a read failure also goes
			// to the catch.
			responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		catch (Exception e)
		{
			log("check: failed with networking", e);
			return null;
		}
		finally
		{
			// Runs on every path, including when httpClient is still null because an early check
			// threw.
			IOUtils.safelyCloseHttpClient(httpClient);
		}

		// Parsing happens after the client is closed and works only on the string already read.
		return parse(responseStr);
	}

	/**
	 * A null xml makes getBytes throw, which the generic catch turns into a null result.
	 */
	public static Result parse(final String xml)
	{
		log("parse: entered, xml:\n" + xml);
		InputStream is = null;
		StartupDataCheckerParserHandler handler = null;
		try
		{
			final byte[] bytes = xml.getBytes("UTF-8");
			is = new ByteArrayInputStream(bytes);
			handler = new StartupDataCheckerParserHandler();
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches on localName, which only a namespace-aware parser fills.
			factory.setNamespaceAware(true);
			final SAXParser sp = factory.newSAXParser();
			final InputSource inputSource = new InputSource(is);
			inputSource.setEncoding("UTF-8");
			sp.parse(inputSource, handler);

			// Reached when the document ended before all four tags were seen; the missing ones
			// keep their defaults: unlocked, null message, false flags and an age limit of -1.
			return new Result(handler.isLocked(), handler.getLockoutMessage(),
				handler.isLoadCustomCategoryLists(),
				handler.isRequestDeviceToServerEdits(),
				handler.getExpenseAgeLimit());
		}
		catch (FroceStopParsingException e)
		{
			// handler is non-null here, because only the handler throws this exception, from
			// inside sp.parse.
			return new Result(handler.isLocked(), handler.getLockoutMessage(),
				handler.isLoadCustomCategoryLists(),
				handler.isRequestDeviceToServerEdits(),
				handler.getExpenseAgeLimit());
		}
		catch (Exception e)
		{
			log("parse: failed to parse", e);
		}
		finally
		{
			IOUtils.safelyCloseCloseable(is);
		}

		return null;
	}

	private static class StartupDataCheckerParserHandler extends DefaultHandler
	{
		private static final String LOCKOUT_MESSAGE = "LockoutMessage";
		private static final String OFFER_CATEGORY_LIST_CHOICES = "OfferCategoryListChoices";
		private static final String REQUEST_DEVICE_TO_SERVER_EDITS = "RequestDeviceToServerEdits";
		private static final String EXPENSE_AGE_LIMIT = "ExpenseAgeLimit";

		/**
		 * Text of the current element, reset at every start and end tag, so only text after an
		 * element's last child tag reaches its endElement.
		 */
		private String chars;
		private String lockoutMessage = null;
		private boolean locked = false;
		private boolean offerCategoryListChoices = false;
		private boolean requestDeviceToServerEdits = false;
		/**
		 * -1 means no usable limit; it stays -1 when the tag is absent or its content is not a
		 * number.
		 */
		private long expenseAgeLimit = -1;

		/**
		 * These flags are set once each tag has closed, and parsing stops when all four are true.
		 */
		private boolean lockoutMessageTagProcessed = false;
		private boolean offerCategoryListChoicesTagProcessed = false;
		private boolean requestDeviceToServerEditsTagProcessed = false;
		private boolean expenseAgeLimitTagProcessed = false;

		StartupDataCheckerParserHandler()
		{
			// nothing to do
		}

		public long getExpenseAgeLimit()
		{
			return expenseAgeLimit;
		}

		public String getLockoutMessage()
		{
			return lockoutMessage;
		}

		public boolean isLocked()
		{
			return locked;
		}

		public boolean isLoadCustomCategoryLists()
		{
			return offerCategoryListChoices;
		}

		public boolean isRequestDeviceToServerEdits()
		{
			return requestDeviceToServerEdits;
		}

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(final String publicId,
			final String systemId) throws IOException, SAXException
		{
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(final String uri, final String localName,
			final String name, final Attributes attributes)
			throws SAXException
		{
			// Opening a known tag resets its value and flag, so a repeated tag overrides an
			// earlier one as long as parsing has not already stopped.
			chars = null;
			if (LOCKOUT_MESSAGE.equals(localName))
			{
				lockoutMessage = null;
				locked = false;
				lockoutMessageTagProcessed = false;
			}
			else if (OFFER_CATEGORY_LIST_CHOICES.equals(localName))
			{
				offerCategoryListChoices = false;
				offerCategoryListChoicesTagProcessed = false;
			}
			else if (REQUEST_DEVICE_TO_SERVER_EDITS.equals(localName))
			{
				requestDeviceToServerEdits = false;
				requestDeviceToServerEditsTagProcessed = false;
			}
			else if (EXPENSE_AGE_LIMIT.equals(localName))
			{
				expenseAgeLimit = -1;
				expenseAgeLimitTagProcessed = false;
			}
		}

		@Override
		public void endElement(final String uri, final String localName,
			final String name) throws SAXException
		{
			if (chars != null)
				chars = chars.trim();
			if (LOCKOUT_MESSAGE.equals(localName))
			{
				// Any LockoutMessage element marks the account locked, even an empty one; an empty
				// element gives a null message, and whitespace only gives "".
				locked = true;
				lockoutMessage = chars;
				lockoutMessageTagProcessed = true;
			}
			else if (OFFER_CATEGORY_LIST_CHOICES.equals(localName))
			{
				// Only an exact "1" after trimming counts as true; "true" or "yes" give false.
				offerCategoryListChoices = "1".equals(chars);
				offerCategoryListChoicesTagProcessed = true;
			}
			else if (REQUEST_DEVICE_TO_SERVER_EDITS.equals(localName))
			{
				requestDeviceToServerEdits = "1".equals(chars);
				requestDeviceToServerEditsTagProcessed = true;
			}
			else if (EXPENSE_AGE_LIMIT.equals(localName))
			{
				try
				{
					// The value is multiplied by 1000, so "30" becomes 30000; Long.parseLong(null)
					// also throws NumberFormatException, so an empty tag leaves -1.
					expenseAgeLimit = Long.parseLong(chars) * 1000;
				}
				// we should do nothing for NumberFormatException
				catch (NumberFormatException e)
				{
				}

				expenseAgeLimitTagProcessed = true;
			}

			// The check runs after every end tag; the exception is a SAXException, so it passes
			// through the parser to parse's dedicated catch.
			if (lockoutMessageTagProcessed
				&& offerCategoryListChoicesTagProcessed
				&& requestDeviceToServerEditsTagProcessed
				&& expenseAgeLimitTagProcessed)
				throw new FroceStopParsingException();

			// The reset keeps a child's text from being counted in its parent's content.
			chars = null;
		}

		@Override
		public void characters(final char[] ch, final int start,
			final int length) throws SAXException
		{
			final String str = new String(ch, start, length);
			// The parser may hand one element's text over in several pieces.
			chars = chars == null ? str : chars + str;
		}

		@Override
		public void error(final SAXParseException e) throws SAXException
		{
			// Recoverable errors and warnings are only logged, so they do not stop the parse.
			log("error: " + e + ", just log and continue");
		}

		@Override
		public void warning(final SAXParseException e) throws SAXException
		{
			log("warning: " + e + ", just log and continue");
		}

		@Override
		public void fatalError(final SAXParseException e) throws SAXException
		{
			log("fatalError: " + e);
			// The default fatalError rethrows, which ends the parse in parse's generic catch and
			// gives null.
			super.fatalError(e);
		}

		private static void log(final String message)
		{
			Log.d(TAG, message);
		}

		private static final String TAG = "SyviVo Expense: StartupDataCheckerParserHandler";
	}

	/**
	 * A marker exception with no message, used only to end the SAX parse early.
	 */
	private static class FroceStopParsingException extends SAXException
	{
	}

	/**
	 * An immutable snapshot of the parsed settings, exposed through public final fields.
	 */
	public static class Result
	{
		Result(final boolean isLocked, final String lockoutMessage,
			final boolean loadCustomCategoryLists,
			final boolean requestDeviceToServerEdits,
			final long expenseAgeLimit)
		{
			this.isLocked = isLocked;
			this.lockoutMessage = lockoutMessage;
			this.loadCustomCategoryLists = loadCustomCategoryLists;
			this.requestDeviceToServerEdits = requestDeviceToServerEdits;
			this.expenseAgeLimit = expenseAgeLimit;
		}

		public final boolean isLocked;
		public final String lockoutMessage;
		public final boolean loadCustomCategoryLists;
		public final boolean requestDeviceToServerEdits;
		/**
		 * Given in milliseconds, or -1 when no valid limit was received.
		 */
		public final long expenseAgeLimit;

		@Override
		public String toString()
		{
			return "{ isLocked: " + isLocked + ", lockMessage: "
				+ StringHelper.getForToString(lockoutMessage)
				+ ", loadCustomCategoryLists: " + loadCustomCategoryLists
				+ ", requestDeviceToServerEdits: " + requestDeviceToServerEdits
				+ ", expenseAgeLimit: " + expenseAgeLimit + " }";
		}
	}

	private static void log(final String message)
	{
		Log.d(TAG, message);
	}

	private static void log(final String message, final Throwable t)
	{
		Log.e(TAG, message, t);
	}
}
