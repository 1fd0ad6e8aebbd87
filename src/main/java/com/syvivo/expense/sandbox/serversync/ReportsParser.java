/*
 * Turns the reports XML from the server into Report objects with a DOM parser. getReportsArray
 * finds every Report element anywhere under the root and reads five child values from each through
 * GetNodeValue, keeping the order in which they appear in the document. Input that cannot be
 * parsed throws to the caller, while null input and a document with no Report elements both return
 * null.
 */
package com.syvivo.expense.sandbox.serversync;

import android.util.Log;

import com.syvivo.expense.ui.Report;
import com.syvivo.expense.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportsParser {
	private static final String TAG = "SyviVo Expense: ReportsParser";
	
	private static final String REPORT = "Report";
	private static final String MEMO = "Memo";
	private static final String DATE_STAMP = "DateStamp";
	private static final String SEND_TO = "SentTo";
	private static final String SENT_BY = "SentBy";
	private static final String GUID = "Guid";
	
	/**
	 * 
	 * @param rawCategories the unparsed report data from the server
	 * @return an array sorted in the order that the Report nodes were found, or null if there are none
	 * @throws Exception if the data can't be parsed
	 */
	public static Report[] getReportsArray(String rawCategories) throws Exception {
		Report[] reports = null;
		Element rootElement = null;
		Log.d(TAG, "entered with rawCategories = " + rawCategories);
		InputStream is = null;
		try {
			if (rawCategories == null) {
				Log.d(TAG, "rawCategories is null, just return");
				// A null argument returns null without parsing, while malformed XML throws from
				// db.parse below and reaches the caller.
				return reports;
			}
			
  		  	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  		  	dbf.setIgnoringElementContentWhitespace(true);
  		  	// Refuse DOCTYPE declarations so no external entities get resolved, where the parser supports it
  		  	try {
  		  		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
  		  	} catch (ParserConfigurationException ignored) {
  		  	}
  		  	DocumentBuilder db = dbf.newDocumentBuilder();
  		  	is = new ByteArrayInputStream(rawCategories.trim().getBytes("UTF-8"));
  		  	Document doc = db.parse(is);
  		  	rootElement = doc.getDocumentElement();
  		  	// normalize merges adjacent text nodes, which lets GetNodeValue read a whole value
  		  	// from a single first child.
  		  	rootElement.normalize();
  	  	  
  	  	    // getElementsByTagName searches all descendants, not just direct children, so a Report
  	  	    // element nested at any depth is counted.
  	  	    NodeList reportElements = rootElement.getElementsByTagName(REPORT);
  	  	    int reportsLength = reportElements.getLength();
  	  	    if (reportsLength != 0) {
  	  	    	// The array is sized to the exact number of matches; with zero matches it stays
  	  	    	// null rather than becoming an empty array.
  	  	    	reports = new Report[reportsLength];
  	  	    	for (int i=0; i<reportsLength; i++) {
					Element reportElement = (Element) reportElements.item(i);
	  	  	    	// A missing child element yields "", while an element that exists but is empty
	  	  	    	// yields null, so Report can receive either for a blank field.
	  	  	    	String memo = GetNodeValue(reportElement, MEMO);
	  	  	    	String dateStamp = GetNodeValue(reportElement, DATE_STAMP);
	  	  	    	String sendTo = GetNodeValue(reportElement, SEND_TO);
	  	  	    	String sentBy = GetNodeValue(reportElement, SENT_BY);
	  	  	    	String guid = GetNodeValue(reportElement, GUID);
	  	  	    	Report report = new Report(memo, dateStamp, sendTo, sentBy, guid);
	  	  	    	reports[i] = report;
  	  	    	}
  	  	    } else {
  	  	    	Log.d(TAG, "No report nodes found");
  	  	    }
		} finally {
			IOUtils.safelyCloseCloseable(is);
		}
	    return reports;
	}

    // Gets a value out of the passed element
    private static String GetNodeValue(Element sourceElement, String nodeName) {
        // Reads the trimmed value of the first child of the first matching descendant; for
        // example, <Memo> Lunch </Memo> gives "Lunch", a missing Memo gives "", and <Memo/> gives
        // null.
        NodeList nodeList = sourceElement.getElementsByTagName(nodeName);
        if (nodeList == null) {
            return "";
        }
        
        int numberOfNodes = nodeList.getLength();
        if (numberOfNodes < 1) {
            return "";
        }
        
        Node element = nodeList.item(0);
        Node node = element.getFirstChild();
        if (node == null) {
            return null;
        }
        
        return node.getNodeValue().trim();
    }
}
