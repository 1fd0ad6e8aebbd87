/*
 * Parses an XML feed of Category elements into eight static string lists and seven static labels,
 * which instance methods then read by a 0-based feed index. getFieldValueArray fills the lists in
 * the document order of the Category elements. The fifth Category is reserved for vendors and gets
 * no label. getLabel and getValues map indexes 0 to 7 onto the same slots. Because all state is
 * static, every instance sees the result of the most recent parse that found at least one
 * Category.
 */
package com.syvivo.expense.sandbox.serversync;

import android.util.Log;

import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.StringHelper;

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

public class CustomFieldValuesParser {

	private static final String TAG = "SyviVo Expense: CustomFieldValuesParser";
	/**
	 * Slots 1 to 4 hold Categories 1 to 4 and slots 5 to 7 hold Categories 6 to 8; the fifth
	 * Category goes to vendorArray. All of them stay null until a parse finds a Category.
	 */
	private static ArrayList<String> fieldValueArray1;
	private static ArrayList<String> fieldValueArray2;
	private static ArrayList<String> fieldValueArray3;
	private static ArrayList<String> fieldValueArray4;
	private static ArrayList<String> fieldValueArray5;
	private static ArrayList<String> fieldValueArray6;
	private static ArrayList<String> fieldValueArray7;
	private static ArrayList<String> vendorArray;
	
	private static String label1;
	private static String label2;
	private static String label3;
	private static String label4;
	private static String label5;
	private static String label6;
	private static String label7;  

	public static void getFieldValueArray(String rawCategories) throws Exception {
		Log.d(TAG, "entered with rawCategories = "+rawCategories);
		InputStream stream = null;
		try{
			// A null input returns without touching the previously parsed lists and labels.
			if (rawCategories == null) {
				Log.d(TAG, "rawCategories is null, just return");
				return;
			}

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setIgnoringElementContentWhitespace(true);
			// refuse DOCTYPE declarations so no external entities get resolved
			try {
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				Log.d(TAG, "disallow-doctype-decl feature not supported");
			}
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			// The input is trimmed first because XML allows nothing, not even whitespace, before
			// the XML declaration.
			stream = new ByteArrayInputStream(rawCategories.trim().getBytes("UTF-8"));

			Document document = documentBuilder.parse(stream);

			Element docElement = document.getDocumentElement();

			docElement.normalize();

			NodeList nl = docElement.getElementsByTagName(CATEGORY);
			int numOfCategories = nl.getLength();
			// With no Category elements the method returns before the lists are replaced, so the
			// data from the previous parse stays visible.
			if (numOfCategories == 0) {
				Log.d(TAG, "No Category nodes found");
				return;
			}
			
			fieldValueArray1 = new ArrayList<String>();
			fieldValueArray2 = new ArrayList<String>();
			fieldValueArray3 = new ArrayList<String>();
			fieldValueArray4 = new ArrayList<String>();
			fieldValueArray5 = new ArrayList<String>();
			fieldValueArray6 = new ArrayList<String>();
			fieldValueArray7 = new ArrayList<String>();
			vendorArray = new ArrayList<String>();
			// The labels are cleared here so that a Category without a Label element does not keep
			// the label from an earlier parse.
			label1 = label2 = label3 = label4 = label5 = label6 = label7 = null;

			// i runs 1-based over the Categories; in a feed with more than eight, the extra
			// entries match no case below and are dropped.
			for (int i = 1; i < numOfCategories+1; i++) 
			{
				//if i=1 then fieldValueArray=fieldValueArray1
				//if i=5 then fieldValueArray=vendorArray

				Element itemElement = (Element) nl.item(i-1);
				// getElementsByTagName searches all descendants, so Option elements nested deeper
				// inside the Category are collected too.
				NodeList childNodes = itemElement.getElementsByTagName(OPTION);
				int numOfChildren = childNodes.getLength();
				for (int j = 0; j < numOfChildren; j++) 
				{
					Node node = childNodes.item(j);
					
					Node childNode = node.getFirstChild();
					String value;
					if (childNode == null) {
						value = null;
					} else {
						// Only the value of the first child node is used, trimmed.
						value = childNode.getNodeValue().trim();
					}
					
					Log.d(TAG, "Considering only first child of " + node.getNodeName() + ", child is "
							+ StringHelper.getForToString(value));


					// Options with no child are stored as an empty string, so each Option adds
					// exactly one entry and list positions follow the Option order.
					if (value == null) {
						value = "";
					}

					switch (i) {
					case 1:
						fieldValueArray1.add(value);
						break;
					case 2:
						fieldValueArray2.add(value);
						break;
					case 3:
						fieldValueArray3.add(value);
						break;
					case 4:
						fieldValueArray4.add(value);
						break;
					case 5:
						vendorArray.add(value);
						break;
					case 6:
						fieldValueArray5.add(value);
						break;
					case 7:
						fieldValueArray6.add(value);
						break;
					case 8:
						fieldValueArray7.add(value);
						break;
					}
				}
				
				// get the Label string:
				NodeList labelNl = itemElement.getElementsByTagName(LABEL);
				if(labelNl!=null){
					int labelNumOfChildren = labelNl.getLength();
					if(labelNumOfChildren > 0){
						Node labelNode = labelNl.item(0);
						Node labelChildNode = labelNode.getFirstChild();
						String labelValue;
						if (labelChildNode == null) {
							labelValue = null;
						} else {
							labelValue = labelChildNode.getNodeValue().trim();
						}
						// assign labelValue to the matching label
						switch (i) {
						case 1:
							label1 = labelValue;
							break;
						case 2:
							label2 = labelValue;
							break;
						case 3:
							label3 = labelValue;
							break;
						case 4:
							label4 = labelValue;
							break;
						// no label5 because that corresponds to vendors
						case 6:
							label5 = labelValue;
							break;
						case 7:
							label6 = labelValue;
							break;
						case 8:
							label7 = labelValue;
							break;
						}	
						
					}	
				}

			}
		}finally{
			IOUtils.safelyCloseCloseable(stream);
		}
	}

	private static final String CATEGORY="Category";
	private static final String OPTION="Option";
	private static final String LABEL="Label";

	/**
	 * Maps the 0-based feed index to the label of Category index+1; for example, 5 returns label5,
	 * taken from the sixth Category. Index 4 is the vendor slot and always returns null, and
	 * values outside 0..7 throw IllegalArgumentException.
	 */
	public String getLabel(int indexInFeed) {

		String labelFromCategoriesFeed;
		switch (indexInFeed) {
		case 0:
			labelFromCategoriesFeed = label1;
			break;
		case 1:
			labelFromCategoriesFeed = label2;
			break;
		case 2:
			labelFromCategoriesFeed = label3;
			break;
		case 3:
			labelFromCategoriesFeed = label4;
			break;
		case 4: // Vendor
			labelFromCategoriesFeed = null;
			break;
		case 5:
			labelFromCategoriesFeed = label5;
			break;
		case 6:
			labelFromCategoriesFeed = label6;
			break;
		case 7:
			labelFromCategoriesFeed = label7;			
			break;
		default:
			throw new IllegalArgumentException(indexInFeed + " is not a label index");
		}		

		return labelFromCategoriesFeed;
	}

	/**
	 * Returns the static list field itself for Category index+1, with 4 giving the vendor list.
	 * The result is null if no parse has yet found a Category.
	 */
	public ArrayList<String> getValues(int indexInFeed) {

		// Get the values from the LOCAL static arrays:
		ArrayList<String> values;

		switch (indexInFeed) {
		case 0:
			values = fieldValueArray1;
			break;
		case 1:
			values = fieldValueArray2;
			break;
		case 2:
			values = fieldValueArray3;
			break;
		case 3:
			values = fieldValueArray4;
			break;
		case 4: // Vendor
			values = vendorArray;
			break;
		case 5:
			values = fieldValueArray5;
			break;
		case 6:
			values = fieldValueArray6;
			break;
		case 7:
			values = fieldValueArray7;
			break;
		default:
			throw new IllegalArgumentException(indexInFeed + " is not an array index");
		}		

		return values;
	}


}
