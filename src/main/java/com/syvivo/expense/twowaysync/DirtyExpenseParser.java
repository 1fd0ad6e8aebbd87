/*
 * Parses the server's dirtied-list XML into DirtyExpense objects. parse walks the root's direct
 * children looking for GetDirtiedListResult, then walks that element's DirtyItem children and
 * passes each one to parseDirtyExpense. That method gathers the ID and SecondsElapsedSinceDirtied
 * text and returns null for an item missing either value or holding a non-numeric count, and parse
 * drops those nulls. Parse failures are logged, with position details for SAX errors, and then
 * rethrown.
 */
package com.syvivo.expense.twowaysync;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class DirtyExpenseParser {
	private static final String LOG_TAG = "SyviVo Expense: DirtyExpenseParser";
	
	private static final String ID = "ID";
	private static final String SECONDS_ELAPSED_SINCE_DIRTIED = "SecondsElapsedSinceDirtied";
	private static final String DIRTY_ITEM = "DirtyItem";
	private static final String GET_DIRTIED_LIST_RESULT = "GetDirtiedListResult";
	
	public static ArrayList<DirtyExpense> parse(String rawDirtiedList) throws Exception {
		// Created before parsing, so a well-formed reply with no items returns an empty list
		// rather than null.
		ArrayList<DirtyExpense> dirtyExpenses = new ArrayList<DirtyExpense>();
		InputStream is = null;
		try {
	  		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	  		dbf.setIgnoringElementContentWhitespace(true);
	  		// Refuse DOCTYPE declarations so no external entities get resolved, where the parser supports it
	  		try {
	  			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	  		} catch (ParserConfigurationException ignored) {
	  		}
	  		DocumentBuilder db = dbf.newDocumentBuilder();
	  		is = new ByteArrayInputStream(rawDirtiedList.getBytes("UTF-8"));
	  		Document doc = db.parse(is);
	  		Element rootElement = doc.getDocumentElement();
	  		rootElement.normalize();
			
			NodeList rootElementChildNodes = rootElement.getChildNodes();
			int rootElementChildNodesCount = rootElementChildNodes.getLength();
			// Only direct children of the root are checked, and items from every
			// GetDirtiedListResult element found there go into the same list.
			for (int i = 0; i < rootElementChildNodesCount; i++) {
				Node rootElementChildNode = rootElementChildNodes.item(i); // GetDirtiedListResult
				if (GET_DIRTIED_LIST_RESULT.equals(rootElementChildNode.getNodeName())) {
					NodeList dirtyItems = rootElementChildNode.getChildNodes();
					int dirtyItemsCount = dirtyItems.getLength();
					// The logged count covers all child nodes, not only the DirtyItem elements.
					Log.d(LOG_TAG, "parse: dirtyItemsCount = " + dirtyItemsCount);
					for (int j = 0; j < dirtyItemsCount; j++) {
						Node dirtyItem = dirtyItems.item(j);
						if (DIRTY_ITEM.equals(dirtyItem.getNodeName())){
							DirtyExpense de = parseDirtyExpense(dirtyItem);
							if (de != null) {
								dirtyExpenses.add(de);
							}
						}
					}
				}
			}
			Log.d(LOG_TAG, "parse: passed Ok");
		} catch (Exception e) {
			Log.e(LOG_TAG, "parse: got exception", e);
			if (e instanceof SAXParseException) {
				SAXParseException spe = (SAXParseException) e;
				Log.d(LOG_TAG, "parse: it's an org.xml.sax.SAXParseException");
				Log.d(LOG_TAG, "parse: exception attrs = {line: " + spe.getLineNumber() + ", column: " + spe.getColumnNumber() + ", publicId: " + spe.getPublicId() + 
						", systemId: " + spe.getSystemId() + "}");
			}
			// Rethrown after logging, so callers see the original exception and receive no partial
			// list.
			throw e;
		} finally {
			IOUtils.safelyCloseCloseable(is);
		}
		return dirtyExpenses;
	}
	
	private static DirtyExpense parseDirtyExpense(Node dirtyItem) {
		DirtyExpense dirtyExpense = null;
		NodeList dirtyItemChildNodes = dirtyItem.getChildNodes();
		int dirtyItemChildNodesLength = dirtyItemChildNodes.getLength();
		String serverId = null;
		String secondsAgo = null;
		// Children are read in order, so if ID or SecondsElapsedSinceDirtied appears twice, the
		// later value wins.
		for (int k = 0; k < dirtyItemChildNodesLength; k++) {
			Node node = dirtyItemChildNodes.item(k); // ID, SecondsElapsedSinceDirtied
			if (node.hasChildNodes()) {
				NodeList childNodes = node.getChildNodes();
				int childNodesLength = childNodes.getLength();
				ArrayList<Node> textNodes = new ArrayList<Node>();
				for (int l = 0; l < childNodesLength; l++) {
					Node n = childNodes.item(l);
					// Only text nodes carry the value; other node types are skipped
					if (n.getNodeType() == Node.TEXT_NODE) {
						textNodes.add(n);
					}
				}
				int textNodesSize = textNodes.size();
				if (textNodesSize != 0) {
					StringBuilder nodeValueBuff = new StringBuilder();
					for (int m = 0; m < textNodesSize; m++) {
						nodeValueBuff.append(textNodes.get(m).getNodeValue());
					}
					String nodeName = node.getNodeName();
					String nodeValue = nodeValueBuff.toString();
					if (ID.equals(nodeName)) {
						serverId = nodeValue;
					} else if (SECONDS_ELAPSED_SINCE_DIRTIED.equals(nodeName)) {
						secondsAgo = nodeValue;
					}
				}
			}
		}
		// Both values must be present and non-empty: ID "abc" with seconds "120" gives
		// DirtyExpense("abc", 120), while "2m", or " 120" with a space since the text is not
		// trimmed, makes parseLong fail and the item is dropped.
		if (!TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(secondsAgo)) {
			long secondsAgoLong;
			try {
				secondsAgoLong = Long.parseLong(secondsAgo);
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, "parseDirtyExpense: got error parsing secondsAgo", e);
				return dirtyExpense;
			}
			dirtyExpense = new DirtyExpense(serverId, secondsAgoLong);
		}
		
		return dirtyExpense;
	}
}
