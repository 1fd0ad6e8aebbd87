/*
 * Parses a bulk edit reply string into a ServerResponse by feeding its UTF-8 bytes to a
 * namespace-aware SAX parser with BulkEditParserHandler, then packing the handler's summary
 * message and expense responses. Parser setup errors and fatal XML errors propagate to the caller
 * as checked exceptions, and a null response throws NullPointerException at getBytes.
 */
package com.syvivo.expense.workflowstates;

import android.util.Log;

import com.syvivo.expense.model.bulkedit.serverresponse.ServerResponse;
import com.syvivo.expense.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BulkEditResponseParser {

    private static final String TAG = "SyviVo Expense: BulkEditResponseParser";

    public static ServerResponse parse(String response) throws Exception {
        log("parse: entered");
        InputStream is = null;
        try {
            BulkEditParserHandler handler;
            try {
                byte[] responseBuf = response.getBytes("UTF-8");
                log("parse: going to create ByteArrayInputStream...");
                is = new ByteArrayInputStream(responseBuf);
                log("parse: going to create Handler...");
                handler = new BulkEditParserHandler();
                log("parse: going to create SAXParser...");
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // the handler compares localName, which only a namespace-aware parser fills
                factory.setNamespaceAware(true);
                SAXParser saxParser = factory.newSAXParser();
                log("parse: going to create inputSource...");
                InputSource is2 = new InputSource(is);
                // The encoding is stated explicitly to match the bytes made above, instead of
                // leaving the parser to detect it.
                is2.setEncoding("UTF-8");
                log("parse: going to parse...");
                saxParser.parse(is2, handler);
                log("parse: parsing passed, going to return result..");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is not expected to run; it is
                // rethrown unchecked rather than declared.
                throw new RuntimeException(e);
            }

            return new ServerResponse(handler.getUserSummaryMessage(), handler.getExpenseResponses());
        } finally {
            IOUtils.safelyCloseCloseable(is);
        }
    }

    private static void log(String s) {
        Log.d(TAG, s);
    }

}
