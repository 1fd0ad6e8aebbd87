package com.syvivo.expense.util;

import android.util.Log;

import com.syvivo.expense.model.Category;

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

public class CategoriesParser {
	
	private final static String TAG = "SyviVo Expense: CategoriesParser";

	public static class Result {
		public final List<Category> categorySets;
		public final boolean requestDeviceToServerEdits;
		public Result(final List<Category> categorySets, final boolean requestDeviceToServerEdits) {
			this.categorySets = categorySets;
			this.requestDeviceToServerEdits = requestDeviceToServerEdits;
		}
	}
	
	public static Result parse(String xml) throws Exception {
		log("parse: entered");
		final CategoriesParserHandler handler;
		{
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				handler = new CategoriesParserHandler();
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
				IOUtils.safelyCloseCloseable(is);
			}
		}
	    
	    final List<Category> categorySets = handler.getCategorySets();
		return new Result(categorySets, handler.isRequestDeviceToServerEdits());
	}

	private static void log(String string) {
		Log.d(TAG, string);
	}
	
	private static void log(String logMessage, Throwable e) {
		Log.e(TAG, logMessage, e);
	}
	
	private static class CategoriesParserHandler extends DefaultHandler {
		
		private final static String TAG = "SyviVo Expense: CategoriesParserHandler";
	
		/**
		 * This is the list which gets passed back
		 */
		private List<Category> categories;
		
		/**
		 * Variable signaling that we're inside a Categories tag so we can ignore
		 * all other tags
		 */
		private boolean addingCategories = false;
		
		/**
		 * Variable signaling that we're inside a Category tag
		 */
		private boolean addingCategory = false;
		
		/**
		 * String to construct content of any tag
		 */
		private String chars;
		
		/**
		 * flag signaling to device that edited categories must be uploaded to server
		 */
		private boolean requestDeviceToServerEdits = false;
		
		private boolean processingRequestDeviceToServerEditsTag = false;
		
		/**
		 * Tags names which can be found in XML
		 */
		private final static String CATEGORIES = "Categories";
		private final static String CATEGORY = "Category";
		private final static String LABEL = "Label";
		private final static String OPTION = "Option";
		private final static String REQUEST_DEVICE_TO_SERVER_EDITS = "RequestDeviceToServerEdits";

	    CategoriesParserHandler() {
	    	categories = null;
	    }
	    
	    /**
	     * Passes back the parsed categories
	     */
	    public List<Category> getCategorySets() {
	        return categories;
	    }
	    
	    public boolean isRequestDeviceToServerEdits() {
	    	return requestDeviceToServerEdits;
	    }
		
	    @Override
	    public void startElement(
	        String nameSpaceURI, String localName, String qName, Attributes atts)
	        throws SAXException
	    {
	    	chars = null;
	    	if (CATEGORIES.equals(localName)) {
	        	categories = new ArrayList<Category>();
				addingCategories = true;
			} else if (addingCategories) {
		    	//
		    	// We only care about elements within the Categories tag
		    	//
		        if (CATEGORY.equals(localName)) {
		        	addingCategory = true;
		            categories.add(new Category());
		        }
	    	} else if (REQUEST_DEVICE_TO_SERVER_EDITS.equals(localName)) {
	    		requestDeviceToServerEdits = false;
	    		processingRequestDeviceToServerEditsTag = true;
	    	}
	    }
	    
	    @Override
	    public void endElement(String nameSpaceURI, String localName, String qName)
	        throws SAXException
	    {
	    	if (chars != null) {
	    		chars = chars.trim();
	    	}
	        if (CATEGORIES.equals(localName)) {
	        	addingCategories = false;
	        } else if (addingCategories) {
		    	//
		    	// We only care about elements within the Categories tag
		    	//
		        if (CATEGORY.equals(localName)) {
		        	addingCategory = false;
		        } else if (addingCategory) {
		        	//
		        	// We only care about elements within the Category tag
		        	//
		        	final Category c = categories.get(categories.size()-1);
		        	if (LABEL.equals(localName)) {
		        		c.setLabel(StringHelper.safe(chars));
		        	} else if (OPTION.equals(localName)) {
		        		c.addOption(StringHelper.safe(chars));
		        	}
		        }
	        } else if (processingRequestDeviceToServerEditsTag && REQUEST_DEVICE_TO_SERVER_EDITS.equals(localName)) {
	        	requestDeviceToServerEdits = "1".equals(chars);
	        	processingRequestDeviceToServerEditsTag = false;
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
	    	log("error: "+ e +", just log and continue");
	    }
	    
	    @Override
	    public void warning(SAXParseException e) throws SAXException {
	    	log("warning: "+ e +", just log and continue");
	    }
	    
	    @Override
	    public void fatalError(SAXParseException e) throws SAXException {
	    	log("fatalError: "+ e);
	    	super.fatalError(e);
	    }
	    
	    private static void log(String s) {
	    	Log.d(TAG, s);
	    }
	}
}
