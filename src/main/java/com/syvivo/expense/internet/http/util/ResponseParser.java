/*
 * Pulls the text between an element's tags out of a server response by string search rather than
 * XML parsing. Both methods search a copy in which every '/' becomes '\', so closing tags match
 * CLOSING_NODE, and then cut the value from the original string, which has the same length and
 * indices. A missing element or closing tag yields an empty string.
 */
package com.syvivo.expense.internet.http.util;

import android.util.Log;

import com.syvivo.expense.util.XML;

/** Class that parses the server response and returns the 
 * element values
 *
 */
public class ResponseParser{
	private static final String TAG = "Expense App: ResponseParser";
	private static final char BACKWARD_SLASH = '\\';
	private static final char FORWARD_SLASH = '/';
	private static final String CLOSING_NODE = "<" + BACKWARD_SLASH;
	
	public static String getSubElementValueFromResponse(String response, String element,
			String subElement){
		String processRsponse = response.replace(FORWARD_SLASH, BACKWARD_SLASH);
		String value = "";
		int valueIndex;
		int elementValueIndex = processRsponse.indexOf(element);
		if (elementValueIndex > -1  && elementValueIndex + element.length() < response.length()){
			elementValueIndex = elementValueIndex + element.length();
			// The sub-element is searched only after the element name, so the first match
			// following it wins; its value is not unescaped.
			valueIndex = processRsponse.indexOf(subElement, elementValueIndex);
			if (valueIndex > -1 && valueIndex + subElement.length() + 1 < response.length()){
				valueIndex = valueIndex + subElement.length() + 1; //one is for the > character 
				elementValueIndex = processRsponse.indexOf(CLOSING_NODE + subElement, valueIndex);
				if (elementValueIndex > -1 && elementValueIndex < response.length()){
					value = response.substring(valueIndex, elementValueIndex);
				}
			}
		}
		return value; 
	}
	
	public static String getElementValueFromResponse(String response, String element){
		Log.d(TAG, "processing response " + response + " and node " + element);
		String processRsponse = response.replace(FORWARD_SLASH, BACKWARD_SLASH);
		String value = "";
		int valueIndex;
		int closingNodeIndex;
		valueIndex = processRsponse.indexOf(element);
		if (valueIndex < 0){
			Log.d(TAG, "Server response does not contain " + element);
		}
		else{
			// Skipping the name plus one assumes '>' follows it directly: in
			// <ReturnCode>5</ReturnCode> the name is found at 1, the value starts at 12, the
			// closing tag is at 13, giving 5.
			valueIndex = valueIndex + element.length() + 1;	//one is for the > character
			if (valueIndex < response.length()){
				String closingNode = CLOSING_NODE + element;
				closingNodeIndex = processRsponse.indexOf(closingNode, valueIndex);
				Log.d(TAG, "closing node is " + closingNode);
				if (closingNodeIndex > -1 && closingNodeIndex < response.length()){
					value = response.substring(valueIndex, closingNodeIndex);
					value = XML.unescape(value); //unescapes XML reserved characters to their original form
				}
			}
		}
		return value; 
	}

}
