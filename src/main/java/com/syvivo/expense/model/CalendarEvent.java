/*
 * Immutable value holding an event's start, end, description and summary, convertible to and from
 * a JSON object keyed by the four constants below. toJSON builds the object, toString serialises
 * it, and parse reads such text back. As a result, parse(event.toString()) restores the same
 * fields when both strings are non-null.
 */
package com.syvivo.expense.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent {

	/**
	 * These keys are shared by toJSON and parse, so renaming one changes both the written and the
	 * accepted format.
	 */
	private static final String DTSTART = "dtstart";

	private static final String DTEND = "dtend";

	private static final String DESCRIPTION = "description";

	private static final String SUMMARY = "summary";

	/** event start */
	public final long dtstart;
	/** event end */
	public final long dtend;
	/** description of the event */
	public final String description;
	/** summary of the event */
	public final String summary;

	public CalendarEvent(long dtstart, long dtend, String description, String summary) {
		super();
		this.dtstart = dtstart;
		this.dtend = dtend;
		this.description = description;
		this.summary = summary;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	public JSONObject toJSON() {
		Map<String, Object> propertiesMap = new HashMap<String, Object>();
		propertiesMap.put(DTSTART, dtstart);
		propertiesMap.put(DTEND, dtend);
		propertiesMap.put(DESCRIPTION, description);
		propertiesMap.put(SUMMARY, summary);
		return new JSONObject(propertiesMap);
	}

	public static CalendarEvent parse(String data) {
		// All four keys must be present and convertible. Otherwise the JSONException, which is
		// also thrown for malformed text, is rethrown as an unchecked RuntimeException, so callers
		// have no checked error to handle.
		try {
			JSONObject json = new JSONObject(data);
			long dtstart = json.getLong(DTSTART);
			long dtend = json.getLong(DTEND);
			String description = json.getString(DESCRIPTION);
			String summary = json.getString(SUMMARY);
			return new CalendarEvent(dtstart, dtend, description, summary);
		} catch (JSONException e) {
			throw new RuntimeException("failed to parse CalendarEvent: " + e);
		}
	}
}
