/*
 * Checks that QuotationsListParser turns a feed in the shape of the ECB reference-rate XML into a
 * QuotationsList that answers direct and cross rates. It also checks that malformed documents
 * raise QuotationsListParserException with a cause. A list cached in Settings must survive a
 * reload, report itself invalid once it is old, and become valid again after updateFrom merges a
 * fresh feed.
 */
package com.syvivo.expense.currencyrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuotationsListTest {

    /**
     * Milliseconds in one day, used to date a feed in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The feed's day comes from time formatted in the default zone, and USD takes the given text
     * while JPY and GBP stay fixed, so a non-numeric usd yields a broken feed.
     */
    private static String ecbFeed(long time, String usd) {
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\""
                + " xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n"
                + "  <gesmes:subject>Reference rates</gesmes:subject>\n"
                + "  <gesmes:Sender><gesmes:name>European Central Bank</gesmes:name></gesmes:Sender>\n"
                + "  <Cube>\n    <Cube time=\"" + date + "\">\n"
                + "      <Cube currency=\"USD\" rate=\"" + usd + "\"/>\n"
                + "      <Cube currency=\"JPY\" rate=\"158.08\"/>\n"
                + "      <Cube currency=\"GBP\" rate=\"0.8547\"/>\n"
                + "    </Cube>\n  </Cube>\n</gesmes:Envelope>\n";
    }

    /**
     * Passes only when getRate throws UnsupportedCurrencyException for the pair.
     */
    private static void assertUnsupported(QuotationsList list, String a, String b) {
        try {
            list.getRate(a, b);
            fail("rate " + a + "->" + b + " should be unsupported");
        } catch (UnsupportedCurrencyException expected) {
        }
    }

    /** getRate(a, b) is how many b one a buys; EUR is the feed's base. */
    @Test
    public void ratesBetweenTwoCurrenciesOfAnEcbFeed() throws Exception {
        // A feed dated now makes isValid true.
        final QuotationsList list = QuotationsListParser.parse(ecbFeed(System.currentTimeMillis(), "1.0921"));

        assertTrue(list.isValid());
        assertEquals(1.0921f, list.getRate("EUR", "USD"), 1e-6f);
        assertEquals(1 / 1.0921f, list.getRate("USD", "EUR"), 1e-6f);
        // A cross rate goes through the base: JPY per EUR divided by USD per EUR, 158.08 / 1.0921
        // ≈ 144.75, so float rounding needs the wider tolerance.
        assertEquals(158.08f / 1.0921f, list.getRate("USD", "JPY"), 1e-3f);
        // 0.8547 / 158.08 ≈ 0.0054068 is small, so the tolerance shrinks to match it.
        assertEquals(0.8547f / 158.08f, list.getRate("JPY", "GBP"), 1e-7f);
        // The same currency on both sides must give exactly 1.
        assertEquals(1f, list.getRate("GBP", "GBP"), 0f);
        // An unknown code is refused whether it is the source or the target.
        assertUnsupported(list, "USD", "XYZ");
        assertUnsupported(list, "XYZ", "EUR");
    }

    @Test
    public void brokenDocumentsAreRefused() {
        // Each entry fails a different way: an HTML page, a feed cut at 300 characters, an
        // envelope with one empty Cube, a non-numeric rate, and a document that declares an
        // external entity.
        final String[] broken = {
                "<html><body>302 Moved</body>",
                ecbFeed(System.currentTimeMillis(), "1.0921").substring(0, 300),
                "<gesmes:Envelope xmlns:gesmes=\"g\"><Cube/></gesmes:Envelope>",
                ecbFeed(System.currentTimeMillis(), "n/a"),
                "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><Cube time=\"2024-01-02\">"
                        + "<Cube currency=\"USD\" rate=\"1\"/>&e;</Cube>",
        };
        for (String doc : broken) {
            try {
                QuotationsListParser.parse(doc);
                fail("parsed: " + doc);
            } catch (QuotationsListParserException expected) {
                // Each failure must carry the underlying exception as its cause, not just the
                // parser's own message.
                assertNotNull(expected.getCause());
            }
        }
    }

    /**
     * The currency screen caches fetched rates in Settings; a cache older than a day is not
     * used, and merging a new feed into it is saved with the next Settings.save().
     */
    @Test
    public void cachedRatesSurviveSettingsAndAreRefreshedWhenStale() throws Exception {
        Settings settings = Singletons.freshSettings();
        // A feed dated three days back makes the reloaded list stale.
        settings.setQuotationsList(QuotationsListParser.parse(ecbFeed(System.currentTimeMillis() - 3 * DAY, "1.05")));
        settings.save();

        // freshSettings drops the singleton, so the list is read from what save wrote to
        // preferences.
        settings = Singletons.freshSettings();
        final QuotationsList cached = settings.getQuotationsList();
        assertEquals(1.05f, cached.getRate("EUR", "USD"), 1e-6f);
        // A stale list still answers rates; only isValid reports its age.
        assertFalse(cached.isValid());

        // The reload below sees the merged rate, so updateFrom changes the list this Settings
        // holds, and save writes it.
        cached.updateFrom(QuotationsListParser.parse(ecbFeed(System.currentTimeMillis(), "1.0921")));
        settings.save();

        final QuotationsList reloaded = Singletons.freshSettings().getQuotationsList();
        assertTrue(reloaded.isValid());
        assertEquals(1.0921f, reloaded.getRate("EUR", "USD"), 1e-6f);
    }
}
