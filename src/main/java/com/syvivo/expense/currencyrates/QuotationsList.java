package com.syvivo.expense.currencyrates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Daily reference exchange rates, as published by the ECB: for one date, how many units of each
 * currency equal 1 EUR (EUR itself is 1 unless listed). Tracks unsaved changes like Vendors, so
 * Settings.save() writes it only when it has changed.
 */
public class QuotationsList {

    static final String BASE_CURRENCY = "EUR";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DIVIDER = ";";
    private static final String ASSIGN = "=";

    /** Feed date, "yyyy-MM-dd". */
    private String date;
    /** Units of the currency for 1 EUR, by currency code. */
    private final TreeMap<String, Double> rates;
    private boolean saved;

    QuotationsList(String date, Map<String, Double> rates, boolean saved) {
        this.date = date;
        this.rates = new TreeMap<String, Double>(rates);
        this.saved = saved;
    }

    /**
     * Valid while it holds rates and its date is today or yesterday (the ECB publishes a working
     * day's rates in the afternoon, so before that yesterday's are the newest). Older or undated
     * lists must be fetched again.
     */
    public synchronized boolean isValid() {
        if (rates.isEmpty() || date == null) {
            return false;
        }
        try {
            final Date feedDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
            final Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);
            yesterday.set(Calendar.MILLISECOND, 0);
            return !feedDate.before(yesterday.getTime());
        } catch (final ParseException e) {
            return false;
        }
    }

    /**
     * How many units of currency b equal 1 unit of currency a.
     */
    public synchronized float getRate(String a, String b) throws UnsupportedCurrencyException {
        if (a.equals(b)) {
            return 1f;
        }
        return (float) (eurRate(b) / eurRate(a));
    }

    private double eurRate(String currency) throws UnsupportedCurrencyException {
        final Double rate = rates.get(currency);
        if (rate != null) {
            return rate;
        }
        if (BASE_CURRENCY.equals(currency)) {
            return 1;
        }
        throw new UnsupportedCurrencyException(currency);
    }

    /**
     * Takes over the date and rates of a newer list; becomes unsaved if that changes anything.
     */
    public synchronized void updateFrom(QuotationsList other) {
        final String before = toStorageStr();
        synchronized (other) {
            date = other.date;
            rates.clear();
            rates.putAll(other.rates);
        }
        saved = saved && before.equals(toStorageStr());
    }

    public synchronized boolean isSaved() {
        return saved;
    }

    public synchronized void markSaved() {
        saved = true;
    }

    /**
     * "date;CUR=rate;CUR=rate...", e.g. "2024-05-17;JPY=158.08;USD=1.0921".
     */
    public synchronized String toStorageStr() {
        final StringBuilder sb = new StringBuilder(date == null ? "" : date);
        for (Map.Entry<String, Double> entry : rates.entrySet()) {
            sb.append(DIVIDER).append(entry.getKey()).append(ASSIGN).append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads what toStorageStr wrote. Null, empty or malformed text gives null (no cached list).
     */
    public static QuotationsList fromStorageStr(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        final String[] pieces = str.split(DIVIDER);
        final TreeMap<String, Double> rates = new TreeMap<String, Double>();
        try {
            for (int i = 1; i < pieces.length; i++) {
                final String[] pair = pieces[i].split(ASSIGN);
                rates.put(pair[0], Double.valueOf(pair[1]));
            }
        } catch (final RuntimeException e) {
            return null;
        }
        return new QuotationsList(pieces[0], rates, true);
    }

    @Override
    public synchronized String toString() {
        return "[date: " + date + ", rates per 1 " + BASE_CURRENCY + ": " + rates + "]";
    }
}
