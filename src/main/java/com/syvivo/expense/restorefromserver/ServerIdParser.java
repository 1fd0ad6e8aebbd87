/*
 * Pulls server-side IDs out of an XML reply. parse walks the root element's direct children for
 * GetDirtiedListResult elements and, inside each one, its DirtyItem children; parseServerId takes
 * the text of each item's ID child. Blank IDs are dropped, so the list holds only non-empty
 * strings in document order. A failure is logged, with position details for SAX parse errors, and
 * then rethrown to the caller.
 */
package com.syvivo.expense.restorefromserver;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class ServerIdParser {
    
    private static final String LOG_TAG = "SyviVo Expense: ServerIdParser";
    
    private static final String GET_DIRTIED_LIST_RESULT = "GetDirtiedListResult";
    
    private static final String DIRTY_ITEM = "DirtyItem";
    
    private static final String ID = "ID";

    /**
     * Only the fixed path root, then GetDirtiedListResult, then DirtyItem is searched; matching
     * elements at other depths are ignored. An empty list, not null, is returned when nothing
     * matches.
     */
    public static ArrayList<String> parse(String xml) throws Exception {
        ArrayList<String> result = new ArrayList<String>();
        InputStream istr = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            istr = new ByteArrayInputStream(xml.getBytes("UTF-8")); // I assume that server is using UTF-8
            Document document = builder.parse(istr);
            Element rootElement = document.getDocumentElement();
            // normalize merges adjacent text nodes under the root, and parseServerId still joins
            // every text child of an ID, so the result does not depend on this step.
            rootElement.normalize();
            NodeList rootElementChildNodes = rootElement.getChildNodes();
            int rootElementChildNodesCount = rootElementChildNodes.getLength();
            for (int i = 0; i < rootElementChildNodesCount; i++) {
                Node rootElementChildNode = rootElementChildNodes.item(i);
                // Children are matched by node name, so whitespace text nodes and comments between
                // elements are skipped.
                if (GET_DIRTIED_LIST_RESULT.equals(rootElementChildNode.getNodeName())) {
                    Log.d(LOG_TAG, "parse: GetDirtiedListResult found");
                    NodeList dirtyItems = rootElementChildNode.getChildNodes();
                    int dirtyItemsCount = dirtyItems.getLength();
                    Log.d(LOG_TAG, "parse: dirtyItemsCount = " + dirtyItemsCount);
                    for (int j = 0; j < dirtyItemsCount; j++) {
                        Node dirtyItem = dirtyItems.item(j);
                        if (DIRTY_ITEM.equals(dirtyItem.getNodeName())) {
                            String id = parseServerId(dirtyItem);
                            if (id != null) {
                                result.add(id);
                            }
                        }
                    }
                }
            }
            Log.d(LOG_TAG, "parse: passed Ok");
        } catch (Exception e) {
            Log.e(LOG_TAG, "parse: got exception", e);
            // SAXParseException carries the line, column and document IDs of the fault, which the
            // generic log line above does not show.
            if (e instanceof SAXParseException) {
                SAXParseException spe = (SAXParseException) e;
                Log.d(LOG_TAG, "parse: it's an org.xml.sax.SAXParseException");
                Log.d(LOG_TAG, "parse: exception attrs = {line: " + spe.getLineNumber() + ", column: " +
                        spe.getColumnNumber() + ", publicId: " + spe.getPublicId() + ", systemId: " +
                        spe.getSystemId() + "}");
            }
            // The exception is rethrown unchanged, so the caller sees the parser's own error type.
            throw e;
        } finally {
            // The byte stream is closed on both the success and the failure path; it stays null if
            // the failure came before it was created.
            IOUtils.safelyCloseCloseable(istr);
        }
        return result;
    }
    
    /**
     * Each child element that has children contributes the joined text of its direct text nodes,
     * and only a child named ID keeps that value; CDATA, comments and nested elements are ignored.
     * For example, an ID holding "ab", a comment, then "12" yields "ab12". If several ID children
     * have text, the last one wins.
     */
    private static String parseServerId(Node dirtyItemNode) {
        NodeList dirtyItemChildNodes = dirtyItemNode.getChildNodes();
        int dirtyItemChildNodesLength = dirtyItemChildNodes.getLength();
        String serverId = null;
        for (int i = 0; i < dirtyItemChildNodesLength; i++) {
            Node node = dirtyItemChildNodes.item(i);
            if (node.hasChildNodes()) {
                NodeList childNodes = node.getChildNodes();
                int numChildren = childNodes.getLength();
                ArrayList<Node> textNodes = new ArrayList<Node>();
                for (int k = 0; k < numChildren; k++) {
                    Node child = childNodes.item(k);
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        textNodes.add(child);
                    }
                }
                int textNodesSize = textNodes.size();
                // A child with no direct text node, such as one holding only CDATA or nested
                // elements, is skipped and leaves any earlier ID value in place.
                if (textNodesSize == 0) {
                    continue;
                }
                StringBuilder nodeValueBuff = new StringBuilder();
                for (int k = 0; k < textNodesSize; k++) {
                    nodeValueBuff.append(textNodes.get(k).getNodeValue());
                }
                String nodeName = node.getNodeName();
                String nodeValue = nodeValueBuff.toString();
                if (ID.equals(nodeName)) {
                    serverId = nodeValue;
                }
            }
        }
        // Both null and "" become null, so parse drops the item; whitespace-only text such as " "
        // is not empty and is kept.
        if (TextUtils.isEmpty(serverId)) {
            serverId = null;
        }
        return serverId;
    }

}
