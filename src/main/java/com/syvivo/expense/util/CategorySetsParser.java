/*
 * Extracts the category list names from an XML string. parse feeds the text's UTF-8 bytes to a
 * namespace-aware SAX parser, with external entities turned off where the parser supports it. The
 * handler collects the trimmed text of every CategoryListName element in document order and skips
 * empty ones. Recoverable parse errors are only logged, while a fatal error ends parsing and is
 * rethrown to the caller.
 */
package com.syvivo.expense.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CategorySetsParser {
	
	private final static String TAG = "SyviVo Expense: CategorySetsParser";
	
	/**
	 * Returns an empty list when no CategoryListName element has text. A null xml fails with a
	 * NullPointerException at getBytes, which is logged and rethrown.
	 */
	public static List<String> parse(String xml) throws Exception {
		log("parse: entered, xml:\n"+ xml);
		final CategorySetsParserHandler handler;
		{
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				handler = new CategorySetsParserHandler();
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				// the handler compares localName, which only a namespace-aware parser fills
				factory.setNamespaceAware(true);
				// keep external entities out of the parsed document
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser does not support these features, go on with its defaults
				}
			    final SAXParser parser = factory.newSAXParser();
			    final InputSource inputSource = new InputSource(is);
			    inputSource.setEncoding("UTF-8");
			    parser.parse(inputSource, handler);
			} catch (Exception e) {
				log("parse: failed to parse", e);
				throw e;
			} finally {
				// The stream is closed whether or not parsing succeeds, and the handler is read
				// only after a successful parse.
				IOUtils.safelyCloseCloseable(is);
			}
		}
	    return handler.getCategorySets();
	}
	
	private static void log(String str) {
		Log.d(TAG, str);
	}
	
	private static void log(String log, Throwable e) {
		Log.e(TAG, log, e);
	}
	
	private static class CategorySetsParserHandler extends DefaultHandler {
		
		private final static String TAG = "SyviVo Expense: CategorySetsParserHandler";
	
		/**
		 * Filled by endElement and handed back as is, not copied.
		 */
		private List<String> categorySets = new ArrayList<String>();
		
		/**
		 * String to construct content of any tag
		 */
		private String chars;
		
		private final static String CATEGORY_LIST_NAME = "CategoryListName";

	    CategorySetsParserHandler() {}
	    
	    /**
	     * Passes back the list
	     */
	    public List<String> getCategorySets() {
	        return categorySets;
	    }
	    
	    @Override
	    public void startElement(
	        String nameSpaceURI, String localName, String qName, Attributes atts)
	        throws SAXException
	    {
	    	// Text gathered before a child element starts is discarded, so a value holds only the
	    	// text after the last nested tag.
	    	chars = null;
	    	
	    }
	    
	    @Override
	    public void endElement(String nameSpaceURI, String localName, String qName)
	        throws SAXException
	    {
	    	if (chars != null) {
	    		chars = chars.trim();
	    	}
	        // Only localName is compared, so the element counts in any namespace. Whitespace-only
	        // text trims to empty and is skipped. Example: <CategoryListName>  Travel
	        // </CategoryListName> adds Travel.
	        if (CATEGORY_LIST_NAME.equals(localName) && !TextUtils.isEmpty(chars)) {
	        	categorySets.add(chars);
	        }
	        chars = null;
	    }
	    
	    @Override
	    public void characters(char ch[], int start, int length) throws SAXException
	    {
	    	// one element's text may come in several pieces
	    	final String str = new String(ch, start, length);
	    	chars = chars == null ? str : chars + str;
	    }
	    
	    @Override
	    public void error(SAXParseException e) throws SAXException {
	    	// Returning without throwing lets the parser go on past recoverable errors.
	    	log("error: "+ e +", just log and continue");
	    }
	    
	    @Override
	    public void warning(SAXParseException e) throws SAXException {
	    	log("warning: "+ e +", just log and continue");
	    }
	    
	    @Override
	    public void fatalError(SAXParseException e) throws SAXException {
	    	log("fatalError: "+ e);
	    	// The default implementation rethrows e, which aborts parsing and reaches the catch in
	    	// parse.
	    	super.fatalError(e);
	    }
	    
	    private static void log(String s) {
	    	Log.d(TAG, s);
	    }
	}
}
