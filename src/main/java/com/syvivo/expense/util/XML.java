/*
 * Builds and repairs small pieces of XML text by joining strings. Element fragments from openEl,
 * closeEl and el each end with a newline. Text is escaped to the five predefined entities and
 * turned back through an ordered lookup table. fixBadXMLChars re-escapes the text inside named
 * elements of a finished document using fix, which, unlike escape, leaves existing entities alone.
 * Every member is static, and the only shared state is the escape table: it is built once when the
 * class loads and is only read after that.
 */
package com.syvivo.expense.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class XML {

    public static final String NL = "\n";
    private static final String LOG_TAG = "SyviVo Expense: XML";
    public static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String ZERO = "0";
    public static final String ONE = "1";
    public static final String CDATA_START = "<![CDATA[";
    public static final String CDATA_END = "]]>";
    public static final String OPEN_EL_START = "<";
    public static final String CLOSE_EL_START = "</";
    public static final String EL_END = ">";
    public static final String SPACE = " ";
    public static final String ATTR_VALUE_START = "='";
    public static final String ATTR_VALUE_END = "'>";
    /**
     * The entity constants declared below are compile-time constants, so their values are already
     * in place when this initializer calls getXmlEscapeMap.
     */
    private static final Map<String, String> XML_ESCAPE_TABLE = getXmlEscapeMap();
    public static final String LESS_THAN = "&lt;";
    public static final String GREATER_THAN = "&gt;";
    public static final String AMPERSAND = "&amp;";
    public static final String APOSTROPHE = "&apos;";
    public static final String QUOTATION_MARK = "&quot;";

    /**
     * x must not be null, because indexOf is called on it. Entities are replaced in table order,
     * one kind at a time.
     */
    public static String unescape(String x) {
        Iterator<String> i = XML_ESCAPE_TABLE.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            if (x.indexOf(key) != -1) {
                String value = XML_ESCAPE_TABLE.get(key);
                int keyLength = key.length();
                int from = 0;
                do {
                    int keyIndex = x.indexOf(key, from);
                    String before = x.substring(0, keyIndex);
                    String after = x.substring(keyIndex + keyLength);
                    x = new StringBuilder().append(before).append(value).append(after).toString();
                    // Searching resumes just past the inserted replacement, so decoded text is
                    // never scanned again for the same key. Example: "&amp;amp;" becomes "&amp;"
                    // (from = 1) and stops there instead of collapsing to "&".
                    from = keyIndex + value.length();
                } while (x.indexOf(key, from) != -1);
            }
        }
        return x;
    }

    public static String openEl(String name) {
        return new StringBuffer().append(OPEN_EL_START).append(name).append(EL_END).append(NL).toString();
    }

    /**
     * The attribute value goes in as given, between single quotes. Example: openEl("field", "id",
     * "3") gives "<field id='3'>" plus a newline.
     */
    public static String openEl(String name, String attrName, String attrValue) {
        StringBuffer sb = new StringBuffer();
        sb.append(OPEN_EL_START).append(name).append(SPACE);
        sb.append(attrName).append(ATTR_VALUE_START).append(attrValue).append(ATTR_VALUE_END);
        return sb.append(NL).toString();
    }

    public static String closeEl(String name) {
        return new StringBuffer().append(CLOSE_EL_START).append(name).append(EL_END).append(NL).toString();
    }

    /**
     * A space in the name becomes an underscore, and a null value gives an empty element. Example:
     * el("first name", null) gives "<first_name></first_name>" plus a newline. The value's
     * toString is not escaped.
     */
    public static String el(String name, Object value) {
        StringBuffer sb = new StringBuffer();
        String s = name.replace(' ', '_');
        sb.append(startElement(s));
        sb.append(safeString(value));
        sb.append(endElement(s));
        sb.append(NL);
        return sb.toString();
    }

    /**
     * The name is used unchanged and the value is written as "1" or "0". Example: el("paid", true)
     * gives "<paid>1</paid>" plus a newline.
     */
    public static String el(String name, boolean value) {
        StringBuffer sb = new StringBuffer();
        sb.append(startElement(name));
        sb.append(boolToStr(value));
        sb.append(endElement(name));
        sb.append(NL);
        return sb.toString();
    }

    public static String escape(byte[] input) {
        String s = null;
        String newString;
        try {
            newString = new String(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // s is still null here, so a failed UTF-8 decode yields null.
            return s;
        }
        s = escape(newString);
        return s;
    }

    /**
     * Every '&' is escaped, including one that already starts an entity. Example: "&lt;" becomes
     * "&amp;lt;". Null input gives null.
     */
    public static String escape(String input) {
        if (input != null) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '<') {
                    result.append(LESS_THAN);
                } else if (c == '>') {
                    result.append(GREATER_THAN);
                } else if (c == '&') {
                    result.append(AMPERSAND);
                } else if (c == '\'') {
                    result.append(APOSTROPHE);
                } else if (c == '"') {
                    result.append(QUOTATION_MARK);
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * contents is wrapped as given, between "<![CDATA[" and "]]>".
     */
    public static String cdata(String contents) {
        return new StringBuilder().append(CDATA_START).append(contents).append(CDATA_END).toString();
    }

    /**
     * Only exact "<name>" tags are matched, so a tag that carries attributes is left as it is. An
     * opening tag with no closing tag after it makes closeTagIndex -1, and the substring call then
     * throws StringIndexOutOfBoundsException.
     */
    public static String fixBadXMLChars(String xml, String[] potentiallyUnsafeFields) {
        log("fixBadXMLChars: fixing suspicious XML");
        for (int i = 0; i < potentiallyUnsafeFields.length; i++) {
            String openTag = new StringBuilder().append(OPEN_EL_START).append(
                    potentiallyUnsafeFields[i]).append(EL_END).toString();
            String closeTag = new StringBuilder().append(CLOSE_EL_START).append(
                    potentiallyUnsafeFields[i]).append(EL_END).toString();
            int currentIndex = 0;
            while (xml.indexOf(openTag, currentIndex) >= 0) {
                currentIndex = xml.indexOf(openTag, currentIndex);
                int closeTagIndex = xml.indexOf(closeTag, currentIndex);
                String newElementValue = fix(xml.substring(currentIndex + openTag.length(), closeTagIndex));
                String before = xml.substring(0, currentIndex + openTag.length());
                String after = xml.substring(closeTagIndex);
                xml = new StringBuffer().append(before).append(newElementValue).append(after).toString();
                // The index moves just past the new closing tag. Example: "<a>x&y</a>" with field
                // "a" becomes "<a>x&amp;y</a>", and currentIndex = 0 + 7 + 3 + 4 = 14, which is
                // the end of the string.
                currentIndex = currentIndex + newElementValue.length() + openTag.length() + closeTag.length();
            }
        }
        return xml;
    }

    /**
     * Drops every U+0003 character. The output is never longer than the input, so the buffer is
     * sized to the input length.
     */
    public static String removeEndOfTextChars(String xml) {
        int l = xml.length();
        StringBuffer sb = new StringBuffer(l);
        for (int i = 0; i < l; i++) {
            char c = xml.charAt(i);
            if (!(c == '\003')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String boolToStr(boolean value) {
        return value ? ONE : ZERO;
    }

    /**
     * Like escape(String), but leaves an '&' that already starts one of the five entities, so
     * escaped text is not escaped twice. Example: "a &amp; b & c" becomes "a &amp; b &amp; c".
     */
    private static String fix(String input) {
        if (input != null) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '<') {
                    result.append(LESS_THAN);
                } else if (c == '>') {
                    result.append(GREATER_THAN);
                } else if (c == '&') {
                    // an ampersand that already starts a known entity is kept as it is
                    try {
                        // Reading past the end of the string throws
                        // StringIndexOutOfBoundsException, which is caught below, so a trailing
                        // '&' needs no length check.
                        if (input.charAt(i + 1) == 'l' && input.charAt(i + 2) == 't' && input.charAt(i + 3) == ';') {
                            result.append(c);
                            continue;
                        }
                        if (input.charAt(i + 1) == 'g' && input.charAt(i + 2) == 't' && input.charAt(i + 3) == ';') {
                            result.append(c);
                            continue;
                        }
                        if (input.charAt(i + 1) == 'a' && input.charAt(i + 2) == 'm' && input.charAt(i + 3) == 'p' && input.charAt(i + 4) == ';') {
                            result.append(c);
                            continue;
                        }
                        if (input.charAt(i + 1) == 'a' && input.charAt(i + 2) == 'p' && input.charAt(i + 3) == 'o' && input.charAt(i + 4) == 's' && input.charAt(i + 5) == ';') {
                            result.append(c);
                            continue;
                        }
                        if (input.charAt(i + 1) == 'q' && input.charAt(i + 2) == 'u' && input.charAt(i + 3) == 'o' && input.charAt(i + 4) == 't' && input.charAt(i + 5) == ';') {
                            result.append(c);
                            continue;
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                    // This is reached when no entity matched or the text ended during a check.
                    // Example: "x&am" throws on charAt(4) and gives "x&amp;am". A numeric
                    // reference such as "&#38;" is not recognised either, so its '&' is escaped.
                    result.append(AMPERSAND);
                } else if (c == '\'') {
                    result.append(APOSTROPHE);
                } else if (c == '"') {
                    result.append(QUOTATION_MARK);
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        } else {
            return null;
        }
    }

    private static StringBuffer startElement(String name) {
        StringBuffer sb = new StringBuffer();
        sb.append(OPEN_EL_START).append(name).append(EL_END);
        return sb;
    }

    private static StringBuffer endElement(String name) {
        StringBuffer sb = new StringBuffer();
        sb.append(CLOSE_EL_START).append(name).append(EL_END);
        return sb;
    }

    /**
     * A null value gives "" rather than "null".
     */
    private static String safeString(Object obj) {
        String v = "";
        if (obj != null) {
            v = obj.toString();
        }
        return v;
    }

    private static Map<String, String> getXmlEscapeMap() {
        // LinkedHashMap keeps insertion order, so unescape tries AMPERSAND last. "&amp;lt;"
        // therefore decodes one level to "&lt;": the '&' produced at the end is never fed into the
        // "&lt;" pass.
        HashMap<String, String> m = new LinkedHashMap<String, String>(5);
        m.put(LESS_THAN, "<");
        m.put(GREATER_THAN, ">");
        m.put(APOSTROPHE, "'");
        m.put(QUOTATION_MARK, "\"");
        m.put(AMPERSAND, "&");
        return m;
    }

    private static void log(String msg) {
        Log.d(LOG_TAG, msg);
    }
}
