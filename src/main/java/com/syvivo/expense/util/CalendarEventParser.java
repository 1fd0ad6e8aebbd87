/*
 * Turns an iCalendar file shared to the app into a CalendarEvent. parse takes the stream Uri from
 * the intent extras, accepts only file Uris, and reads the whole file as UTF-8 text. It then cuts
 * the text down to the first VEVENT block. From that block, getDatetime reads DTSTART and DTEND as
 * epoch milliseconds, and getStringValue reads DESCRIPTION and SUMMARY with folded lines joined.
 * Every failure surfaces as ParseCalendarEventException, including any of those four properties
 * being absent.
 */
package com.syvivo.expense.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.syvivo.expense.model.CalendarEvent;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarEventParser {
	
	private final static String LOG_TAG = "CalendarEventParser"; 
	
	private final static String KEY_EVENT_START = "BEGIN:VEVENT";
	private final static String KEY_EVENT_END = "END:VEVENT";
	private final static String KEY_DTSTART = "DTSTART";
	private final static String KEY_DTEND = "DTEND";
	private final static String KEY_DESCRIPTION = "DESCRIPTION";
	private final static String KEY_SUMMARY = "SUMMARY";

	public static CalendarEvent parse(Bundle intentExtras) throws ParseCalendarEventException {
		log("parse: entered");

		// Try to get URI for calendar event file
		if (intentExtras == null) 
			throw new ParseCalendarEventException("bundle is null");
		Uri eventFileUri = null;
		// Only the Intent.EXTRA_STREAM entry is used; if its value is not a Uri, the cast failure
		// is swallowed and eventFileUri stays null, so the not-found error below is thrown.
		for (String key : intentExtras.keySet()) {
			if (!Intent.EXTRA_STREAM.equals(key)) continue;
			try {
				eventFileUri = (Uri)intentExtras.get(key);
			} catch (ClassCastException e) {
			}
			log("parse: eventFileUri = " + eventFileUri);
			break;
		}
		if (eventFileUri == null) {
			log("parse: eventFileUri not found");
			throw new ParseCalendarEventException("event file Uri not found");
		}
		// Other schemes are refused because the file is opened by its path below.
		if (!"file".equals(eventFileUri.getScheme())) {
			log("parse: uri is not a file");
			throw new ParseCalendarEventException("attachament is not a file");
		}
		
		// Try to read event file content
		String fileContent = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		try {
			log("parse: uri Path: "+ eventFileUri.getPath());
			fis = new FileInputStream(eventFileUri.getPath());
			bis = new BufferedInputStream(fis, 2048);
			isr = new InputStreamReader(bis, "UTF-8");
			final StringBuilder buf = new StringBuilder(1024);
			final char[] rawBuf = new char[1024];
			int n;
			while ((n = isr.read(rawBuf)) > 0) {
				buf.append(rawBuf, 0, n);
			}
			fileContent = buf.toString();
		} catch (IOException e) {
			log("parse: failed to read event file content: " + e);
			throw new ParseCalendarEventException("failed to read event file content: " + e);
		} finally {
			// Each stream is closed on its own with errors ignored, so one failing close does not
			// keep the others open or hide the read result.
			if (fis != null)
				try { fis.close(); } catch (Exception e) {}
			if (bis != null)
				try { bis.close(); } catch (Exception e) {}
			if (isr != null)
				try { isr.close(); } catch (Exception e) {}
		}
		
		log("parse: got fileContent:\n" + fileContent);
		
		// trim everything around event (VCALENDAR tag, prodid, etc)
		int eventStartIndex = fileContent.indexOf(KEY_EVENT_START);
		if (eventStartIndex == -1) {
			throw new ParseCalendarEventException("event start tag not found");
		}
		int eventEndIndex = fileContent.indexOf(KEY_EVENT_END);
		if (eventEndIndex == -1) {
			throw new ParseCalendarEventException("event end tag not found");
		}
		// Keeps the text from the first BEGIN:VEVENT through the end of the first END:VEVENT, so
		// entries outside the event, such as a VTIMEZONE's own DTSTART, are not matched and later
		// events are ignored.
		fileContent = fileContent.substring(eventStartIndex, eventEndIndex + KEY_EVENT_END.length());
		
		// Try to parse event file content
		long dtstart = getDatetime(KEY_DTSTART, fileContent);
		long dtend = getDatetime(KEY_DTEND, fileContent);
		String description = getStringValue(KEY_DESCRIPTION, fileContent);
		String summary = getStringValue(KEY_SUMMARY, fileContent);
		
		return new CalendarEvent(dtstart, dtend, description, summary);
	}

	/**
	 * Forms are tried in order: UTC with trailing Z, then floating time, then a TZID parameter.
	 * UTC goes first because the floating pattern also matches a Z-suffixed value, just without
	 * the Z. Example: DTSTART:20120305T143000Z is parsed as 2012-03-05 14:30:00 UTC. Each pattern
	 * needs CRLF before the key, so only a property at the start of a line counts.
	 */
	private static long getDatetime(String key, String fileContent) throws ParseCalendarEventException {
		Pattern p = null;
		Matcher m = null;
		long res = 0;
		
		p = Pattern.compile("\\r\\n"+ key +":(\\d{8}+T\\d{6}+)Z"); // UTC
		Pattern p2 = Pattern.compile("\\r\\n"+ key +":(\\d{8}+T\\d{6}+)"); // Local time (so called (by RFC) 'floating' time)
		Pattern p3 = Pattern.compile("\\r\\n"+ key +";TZID=(.+):(\\d{8}+T\\d{6}+)"); // Local time and time + zone reference
		
		m = p.matcher(fileContent);
		Matcher m2 = p2.matcher(fileContent);
		Matcher m3 = p3.matcher(fileContent);
		if (m.find()) {
			log(">> UTC time");
			log("group(0) = " + m.group(0));
			String dateTime = m.group(1);
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = null;
			try {
				date = df.parse(dateTime);
			} catch (ParseException e) {
				log("failed to parse "+ key +": " + e);
				throw new ParseCalendarEventException(e);
			}
			log("date = " + date);
			res = date.getTime();
		} else if (m2.find()) {
			log(">> Local time (so called (by RFC) 'floating' time)");
			log("group(0) = " + m2.group(0));
			log("group(1) = " + m2.group(1)); 
			String dateTime = m2.group(1);
			// No zone is set, so floating time is read in the device's default zone and the same
			// file gives different instants on devices in different zones.
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			Date date = null;
			try {
				date = df.parse(dateTime);
			} catch (ParseException e) {
				log("failed to parse "+ key +": " + e);
				throw new ParseCalendarEventException(e);
			}
			log("date = " + date);
			res = date.getTime();
		} else if (m3.find()) {
			log(">> Local time and time + zone reference");
			log("group(0) = " + m3.group(0));
			String timeZoneId = m3.group(1);
			log("timeZoneId = "+ timeZoneId);
			// search for correct TimeZone
			for(String id : TimeZone.getAvailableIDs()) {
				TimeZone tz = TimeZone.getTimeZone(id);
				if (!(timeZoneId.equals(id) || timeZoneId.equals(tz.getDisplayName()))) continue;
				log("found TimeZone! id = "+ id +", display name: "+ tz.getDisplayName());
				// this is timeZone we're looking for
				timeZoneId = id;
				break;
			}
			final TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			log("timeZone = "+ timeZone);
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			df.setTimeZone(timeZone);
			String dateTime = m3.group(2);
			log("dateTime = "+ dateTime);
			Date date = null;
			try {
				date = df.parse(dateTime);
			} catch (ParseException e) {
				log("failed to parse "+ key +": " + e);
				throw new ParseCalendarEventException(e);
			}
			log("date = " + date);
			res = date.getTime();
		} else {
			throw new ParseCalendarEventException("key "+ key +" not found");
		}
		return res;
	}
	
	/**
	 * The parameter part skips ;NAME=value pieces, and quoted values may contain colons. Group 1
	 * takes the first line plus each following line that starts with whitespace, which marks a
	 * folded continuation. The trailing \S needs a non-blank line after the value, such as
	 * END:VEVENT.
	 */
	private static String getStringValue(String key, String fileContent) throws ParseCalendarEventException {
		// (?:;(?:[^:"\r\n]|"[^"]*")*:|:)((.*\r\n)(\s.*\r\n)*)\S
		Pattern p = Pattern.compile("\\r\\n"+ key +"(?:;(?:[^:\"\\r\\n]|\"[^\"]*\")*:|:)((.*\\r\\n)(\\s.*\\r\\n)*)\\S");
		Matcher m = p.matcher(fileContent);
		if (m.find()) {
			log("group(0) = " + m.group(0));			
			String rawRes = m.group(1);
			log("group(1) = " + rawRes);
			// Removes CRLF plus one whitespace char, then the final CRLF, then turns each escaped
			// \n into a real newline. Example: "Lunch wi\r\n th team\nRoom 4\r\n" becomes "Lunch
			// with team", a newline, then "Room 4".
			String fixed = rawRes.replaceAll("\\r\\n\\s", "");
			fixed = fixed.replaceAll("\\r\\n", "");
			fixed = fixed.replaceAll("\\\\n", "\n");
			log("fixed = " + fixed);
			return fixed;
		}
		throw new ParseCalendarEventException("key "+ key +" not found");
	}
	
	private static void log(String msg) {
		Log.d(LOG_TAG, msg);
	}
	
	public static class ParseCalendarEventException extends Exception {

		public ParseCalendarEventException(Exception e) {
			super(e);
		}
		
		public ParseCalendarEventException(String errorMsg) {
			super(errorMsg);
		}
	}
}
