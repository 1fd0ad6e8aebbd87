/*
 * Collects, during a SAX parse, a summary message and one ExpenseResponse per ExpenseResponse
 * element of a bulk edit reply. Text is buffered in chars as it arrives, trimmed when an element
 * ends, and stored into whichever field the ending element's local name selects. The end of an
 * ExpenseResponse element builds an object from the four fields gathered inside it, and the two
 * getters return the results once parsing is done.
 */
package com.syvivo.expense.workflowstates;

import android.util.Log;

import com.syvivo.expense.model.bulkedit.serverresponse.ExpenseResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class BulkEditParserHandler extends DefaultHandler {

    private static final String TAG = "SyviVo Expense: TwoWayReconcileParserHandler";

    private static final String USER_SUMMARY_MESSAGE = "UserSummaryMessage";
    private static final String EXPENSE_RESPONSE = "ExpenseResponse";

    private static final String EXPENSE_ID = "ExpenseID";
    private static final String NEW_STATE = "NewState";
    private static final String RETURN_CODE = "ReturnCode";
    private static final String USER_MESSAGE = "UserMessage";

    /**
     * Text of the element being read; cleared at every start and end tag, so for an element with
     * children only the text after its last child tag is kept, while leaf values arrive whole.
     */
    private String chars;

    public String getUserSummaryMessage() {
        return userSummaryMessage;
    }

    public List<ExpenseResponse> getExpenseResponses() {
        return expenseResponses;
    }

    private String userSummaryMessage;
    /**
     * Filled in document order; stays empty, not null, when no ExpenseResponse element appears.
     */
    private List<ExpenseResponse> expenseResponses = new ArrayList<ExpenseResponse>();

    private String expenseID;
    private String newState;
    private String returnCode;
    private String userMessage;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        chars = null;
        // Without this reset, an ExpenseResponse lacking, say, UserMessage would reuse the
        // previous response's UserMessage.
        if (EXPENSE_RESPONSE.equals(localName)) {
            // reset fields for the new ExpenseResponse
            expenseID = null;
            newState = null;
            returnCode = null;
            userMessage = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (chars != null) {
            // Trimming strips the indentation around values; an element with no text leaves its
            // field null.
            chars = chars.trim();
        }
        if (EXPENSE_RESPONSE.equals(localName)) {
            // add new ExpenseResponse
            ExpenseResponse expResponse = new ExpenseResponse(expenseID, newState, returnCode, userMessage);
            expenseResponses.add(expResponse);
        } else if (EXPENSE_ID.equals(localName)) {
            expenseID = chars;
        } else if (NEW_STATE.equals(localName)) {
            newState = chars;
        } else if (RETURN_CODE.equals(localName)) {
            returnCode = chars;
        } else if (USER_MESSAGE.equals(localName)) {
            userMessage = chars;
        } else if (USER_SUMMARY_MESSAGE.equals(localName)) {
            // Taken wherever the element appears; if it occurs more than once, the last value
            // wins.
            userSummaryMessage = chars;
        }
        chars = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // one element's text may come in several pieces
        final String str = new String(ch, start, length);
        chars = chars == null ? str : chars + str;
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // simply write to log
        log("error: " + e + ", just log and continue");
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // simply write to log
        log("warning: " + e + ", just log and continue");
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // log and re-throw
        log("fatalError: " + e);
        // DefaultHandler.fatalError throws the exception, which stops the parse and reaches the
        // caller of parse.
        super.fatalError(e);
    }

    private static void log(String s) {
        Log.d(TAG, s);
    }

}
