/*
 * Builds a DOM tree from the feed text, walks every Cube element in document order, and gathers a
 * date and a sorted map of currency to rate. The result is a new QuotationsList marked unsaved.
 * Any failure, including a feed with no date or no rates, comes out as one
 * QuotationsListParserException.
 */
package com.syvivo.expense.currencyrates;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the ECB daily reference-rate XML (eurofxref-daily.xml):
 * <pre>
 * &lt;gesmes:Envelope ...&gt;...&lt;Cube&gt;&lt;Cube time="2024-05-17"&gt;
 *     &lt;Cube currency="USD" rate="1.0921"/&gt;...&lt;/Cube&gt;&lt;/Cube&gt;&lt;/gesmes:Envelope&gt;
 * </pre>
 */
public class QuotationsListParser {

    private static final String TAG = "SyviVo Expense: QuotationsListParser";

    private static final String CUBE = "Cube";
    private static final String TIME = "time";
    private static final String CURRENCY = "currency";
    private static final String RATE = "rate";

    /**
     * A document that is not XML, or holds no dated Cube or no rate, is refused.
     */
    public static QuotationsList parse(String xml) throws QuotationsListParserException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (final ParserConfigurationException pce) {
                // The parse then goes on without the feature; only this debug line records it.
                Log.d(TAG, "disallow-doctype-decl feature not supported");
            }
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Trimming drops leading whitespace, which a parser refuses before an XML declaration.
            final Document document = builder.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));

            String date = null;
            final TreeMap<String, Double> rates = new TreeMap<String, Double>();
            // Matches Cube at any depth, so the outer container, the dated Cube and each rate Cube
            // all appear here.
            final NodeList cubes = document.getDocumentElement().getElementsByTagName(CUBE);
            for (int i = 0; i < cubes.getLength(); i++) {
                final Element cube = (Element) cubes.item(i);
                // The outer Cube has neither attribute and is skipped; with several dated Cubes
                // the last date wins and the rates of all of them merge.
                if (cube.hasAttribute(TIME)) {
                    date = cube.getAttribute(TIME).trim();
                } else if (cube.hasAttribute(CURRENCY)) {
                    // A missing rate attribute reads as "", so Double.valueOf throws and the whole
                    // parse fails.
                    rates.put(cube.getAttribute(CURRENCY).trim(), Double.valueOf(cube.getAttribute(RATE).trim()));
                }
            }
            if (date == null || rates.isEmpty()) {
                throw new IllegalArgumentException("no dated reference rates in the document");
            }
            return new QuotationsList(date, rates, false);
        } catch (final Exception e) {
            // The IllegalArgumentException above lands here too, as the cause.
            throw new QuotationsListParserException(e);
        }
    }
}
