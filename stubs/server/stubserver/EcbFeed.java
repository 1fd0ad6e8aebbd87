/*
 * Stand-in for the European Central Bank's daily reference-rates feed
 * (www.ecb.int/stats/eurofxref/eurofxref-daily.xml). The rates (units of each currency for 1 EUR)
 * and their date are set by a test's own call (State.setRate, State.ratesDate); the feed carries
 * exactly those, in the ECB's envelope of nested Cube elements.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Reply;

class EcbFeed {

    static Reply reply(State s) {
        String date = s.ratesDate != null ? s.ratesDate : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        StringBuilder b = new StringBuilder("<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\"")
                .append(" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">")
                .append("<gesmes:subject>Reference rates</gesmes:subject>")
                .append("<gesmes:Sender><gesmes:name>European Central Bank</gesmes:name></gesmes:Sender>")
                .append("<Cube><Cube time=\"").append(StubServer.esc(date)).append("\">");
        for (Map.Entry<String, String> rate : s.rates.entrySet()) {
            b.append("<Cube currency=\"").append(StubServer.esc(rate.getKey())).append("\" rate=\"")
                    .append(StubServer.esc(rate.getValue())).append("\"/>");
        }
        return Reply.xml(b.append("</Cube></Cube></gesmes:Envelope>").toString());
    }
}
