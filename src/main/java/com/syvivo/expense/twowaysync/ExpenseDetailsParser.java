/*
 * Parses an XML response string into a list of ExpenseDetailsItem objects, one for each
 * GetExpenseDetailsResult child of the document's root element. parse makes up to three attempts:
 * first on the text as given, then after XML.fixBadXMLChars over the listed fields, then after
 * XML.removeEndOfTextChars. Only a SAX parse error leads to another attempt.
 * tryToGetExpenseDetails builds the DOM and hands each result node to parseExpenseDetailsItem,
 * which gathers element text, converts numbers and validates by expense type. An item that fails
 * conversion or validation is dropped from the list and does not raise an error, while the two
 * private exception classes carry the failure kind back to parse.
 */
package com.syvivo.expense.twowaysync;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.XML;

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

public class ExpenseDetailsParser {
	private static final String LOG_TAG = "SyviVo Expense: ExpenseDetailsParser";

	private static final String EMPTY = "";
	
	/**
	 * Appended to a start or end time of exactly 10 characters on time items, making it 13
	 * characters long.
	 */
	private static final String THREE_ZEROS = "000";
	
	/**
	 * Only this exact string counts as true for HasImage, CreditCard and Reviewed; any other text,
	 * such as "true", gives false.
	 */
	private static final String TRUE_MARK = "1";

	private static final String GET_EXPENSE_DETAILS_RESULT = "GetExpenseDetailsResult";

	/**
	 * Element names are matched case-sensitively against each child node name, so an element
	 * spelled differently is ignored.
	 */
	private static final String ID = "ID";
	private static final String EXPENSE_TYPE = "ExpenseType";
	private static final String BUSINESS_WORKFLOW_STATE = "ExpenseState";
	private static final String HAS_IMAGE = "HasImage";
	private static final String VENDOR = "Vendor";
	private static final String AMOUNT = "Amount";
	private static final String TIME_RATE = "TimeBillableRate";
	private static final String MILEAGE_RATE = "MileageReimbursementRate";
	private static final String DISTANCE = "MileageDistance";
	private static final String TIME_MEASURE = "TimeMeasureUnit";
	private static final String DATE = "Date";
	private static final String FIELD1 = "Field1";
	private static final String FIELD2 = "Field2";
	private static final String FIELD3 = "Field3";
	private static final String FIELD4 = "Field4";
	/**
	 * FIELD5 to FIELD7 read the elements Field6, Field7 and Field8 and feed setField5 to
	 * setField7; no element named Field5 is read.
	 */
	private static final String FIELD5 = "Field6";
	private static final String FIELD6 = "Field7";
	private static final String FIELD7 = "Field8";
	private static final String DESCRIPTION = "Description";
	private static final String START_ADDRESS = "StartAddress";
	private static final String END_ADDRESS = "EndAddress";
	private static final String START_ODOMETER = "StartOdometer";
	private static final String END_ODOMETER = "EndOdometer";
	private static final String START_TIME = "StartTime";
	private static final String END_TIME = "EndTime";
	private static final String CREDIT_CARD_TRANSACTION = "CreditCard";
	private static final String REVIEWED_CC_TRANSACTION = "Reviewed";
	private static final String TAX1_PERCENT = "Tax1Percent";
	private static final String TAX2_PERCENT = "Tax2Percent";
	private static final String TAX1_AMOUNT = "Tax1Amount";
	private static final String TAX2_AMOUNT = "Tax2Amount";
	private static final String PARENT_ID = "ParentID";
	private static final String FILED_BY = "FiledBy";

	/**
	 * Element names passed to XML.fixBadXMLChars on the second attempt; ID, type, state, image
	 * flag, odometers, taxes, parent and filer are not in the list.
	 */
	private static final String[] POTENTIALLY_UNSAFE_FIELDS = {VENDOR, AMOUNT, TIME_RATE,
		DISTANCE, MILEAGE_RATE, TIME_MEASURE, DATE, FIELD1, FIELD2, FIELD3, FIELD4, FIELD5,
		FIELD6, FIELD7, DESCRIPTION, END_TIME, START_TIME, START_ADDRESS, END_ADDRESS};

	/**
	 * Synchronized on the class, so concurrent callers parse one at a time. Each retry reuses the
	 * text altered by the step before, so the third attempt sees both cleanups applied. What
	 * escapes is the unwrapped cause: either the original non-SAX exception, or a
	 * ProbablyBadXMLCharsException when all three attempts hit XML syntax errors.
	 */
	public static synchronized ArrayList<ExpenseDetailsItem> parse(String xmlDoc) throws Throwable {
		ArrayList<ExpenseDetailsItem> items;
		try {
			items = tryToGetExpenseDetails(xmlDoc);
		} catch (ExpenseDetailsParserException e) {
			Throwable cause = e.getCause();
			// A ProbablyBadXMLCharsException cause means the builder raised a SAXParseException,
			// so the text is cleaned and parsed again.
			if (cause instanceof ProbablyBadXMLCharsException) {
				// It's probably not a valid XML
				xmlDoc = XML.fixBadXMLChars(xmlDoc, POTENTIALLY_UNSAFE_FIELDS);
				try {
					items = tryToGetExpenseDetails(xmlDoc);
				} catch (ExpenseDetailsParserException e1) {
					cause = e1.getCause();
					if (cause instanceof ProbablyBadXMLCharsException) {
						// It's probably still not a valid XML
						xmlDoc = XML.removeEndOfTextChars(xmlDoc);
						try {
							items = tryToGetExpenseDetails(xmlDoc);
						} catch (ExpenseDetailsParserException e2) {
							// Third failure: the cause is rethrown whatever its kind, so parse
							// gives up after this attempt.
							throw e2.getCause();
						}
					} else {
						throw cause;
					}
				}
			} else {
				// Failures other than XML syntax errors get no cleanup and reach the caller at
				// once.
				throw cause;
			}
		}
		return items;
	}
	
	/**
	 * One parse attempt over the given text; the result list is empty when the root has no
	 * GetExpenseDetailsResult children.
	 */
	private static ArrayList<ExpenseDetailsItem> tryToGetExpenseDetails(String xmlDoc)
			throws ExpenseDetailsParserException {
		Log.d(LOG_TAG, "tryToGetExpenseDetails: entered");
		ArrayList<ExpenseDetailsItem> items = new ArrayList<ExpenseDetailsItem>();
		InputStream xmlInputStream = null;
		try {
			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);
			try {
				// When the parser supports this feature, any DOCTYPE declaration makes parsing
				// fail with a SAXParseException, which parse then treats as bad characters.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// The parser doesn't support this feature
			}
			// A new builder is made on each attempt, so nothing is shared between calls.
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// Encoded as UTF-8 so non-ASCII text reaches the parser intact; the stream is closed
			// in the finally block.
			xmlInputStream = new ByteArrayInputStream(xmlDoc.getBytes("UTF-8"));
			Document xmlDocumentTree = builder.parse(xmlInputStream);
			Element docRootElement = xmlDocumentTree.getDocumentElement();
			// Merges adjacent text nodes under the root, so each element's text usually arrives as
			// one node before parseExpenseDetailsItem reads it.
			docRootElement.normalize();
			NodeList childNodes = docRootElement.getChildNodes();
			int nodesNumber = childNodes.getLength();
			// Only direct children of the root are examined; whitespace text and other element
			// names are skipped, and null items are left out.
			for (int i = 0; i < nodesNumber; i++) {
				Node childNode = childNodes.item(i);
				String nodeName = childNode.getNodeName();
				if (GET_EXPENSE_DETAILS_RESULT.equals(nodeName)) {
					ExpenseDetailsItem item = parseExpenseDetailsItem(childNode);
					if (item != null) {
						items.add(item);
					}
				}
			}
			Log.d(LOG_TAG, "tryToGetExpenseDetails: passed Ok");
		} catch (Exception e) {
			Log.e(LOG_TAG, "tryToGetExpenseDetails: got exception", e);
			// Line, column and ids are only logged; the marker exception thrown below carries no
			// details of the syntax error.
			if (e instanceof SAXParseException) {
				Log.d(LOG_TAG, "tryToGetExpenseDetails: it's an org.xml.sax.SAXParseException");
				SAXParseException exception = (SAXParseException) e;
				Log.d(LOG_TAG, "tryToGetExpenseDetails: exception attrs = {" +
						"line: " + exception.getLineNumber() +
						", column: " + exception.getColumnNumber() +
						", publicId: " + exception.getPublicId() +
						", systemId: " + exception.getSystemId() + "}"
						);
				throw new ExpenseDetailsParserException(
						new ProbablyBadXMLCharsException());
			} else {
				throw new ExpenseDetailsParserException(e);
			}
		} finally {
			// Runs on both success and failure, closing the stream opened above.
			IOUtils.safelyCloseCloseable(xmlInputStream);
		}
		return items;
	}

	/**
	 * Scans the direct children of one result node in document order; a later duplicate element
	 * overwrites an earlier one. Locals start at sentinels (-1, NaN, empty) that the final check
	 * reads as absent. Any conversion error or failed check returns null.
	 */
	private static ExpenseDetailsItem parseExpenseDetailsItem(Node expenseDetailsNode) {
		NodeList expenseDetailsNodeElements = expenseDetailsNode.getChildNodes();
		int nodesNumber = expenseDetailsNodeElements.getLength();

		String serverId = null;
		int expenseType = -1;
		int businessWorkflowState = -1;
		boolean hasImage = false;
		String vendor = EMPTY;
		// NaN marks a number not yet seen; isValidFloat and isValidDouble reject it, so a missing
		// required number fails the item.
		float amount = Float.NaN;
		float timeExpenseRate = Float.NaN;
		float mileageRate = Float.NaN;
		// Float.NaN widens to a double NaN, so the same absent marker works here.
		double distance = Float.NaN;
		int timeExpenseMeasure = -1;
		String date = EMPTY;
		String field1 = EMPTY;
		String field2 = EMPTY;
		String field3 = EMPTY;
		String field4 = EMPTY;
		String field5 = EMPTY;
		String field6 = EMPTY;
		String field7 = EMPTY;
		String description = EMPTY;
		String startAddress = EMPTY;
		String endAddress = EMPTY;
		double startOdometer = Double.NaN;
		double endOdometer = Double.NaN;
		String startTime = EMPTY;
		String endTime = EMPTY;
		boolean creditCardTransaction = false;
		boolean creditCardTransactionReviewed = false;
		double tax1Percent = Double.NaN;
		double tax2Percent = Double.NaN;
		double tax1Amount = Double.NaN;
		double tax2Amount = Double.NaN;
		String parentIdOnServer = EMPTY;
		String filedBy = EMPTY;

		for (int i = 0; i < nodesNumber; i++) {
			Node node = expenseDetailsNodeElements.item(i);
			// Elements with no children, such as an empty Vendor tag, are skipped and keep their
			// default.
			if (node.hasChildNodes()) {
				NodeList nodeValueWrapper = node.getChildNodes();
				int count = nodeValueWrapper.getLength();
				ArrayList<Node> textNodesHolders = new ArrayList<Node>();
				 //textually, these will be split up.  
				 //Usually only happens if there are things like amp's (&)
				for (int k = 0; k < count; k++) {
					Node thisNode = nodeValueWrapper.item(k);
					// Only plain text nodes are joined; CDATA sections and nested elements are
					// left out of the value.
					if (thisNode.getNodeType() == Node.TEXT_NODE) {
						textNodesHolders.add(thisNode);
					}
				}
				if (textNodesHolders.isEmpty()) {
					// If there is no text for this node, we won't parse this
					// element.
					continue;
				}
				int textNodesHoldersSize = textNodesHolders.size();
				StringBuilder nodeValueBuff = new StringBuilder();
				for (int k = 0; k < textNodesHoldersSize; k++) {
					nodeValueBuff.append(textNodesHolders.get(k).getNodeValue());
				}
				String nodeName = node.getNodeName();
				String nodeValue = nodeValueBuff.toString();
				// Because elements arrive in document order, serverId shows as null in the log
				// messages below when ID comes after the failing element.
				if (ID.equals(nodeName)) {
					serverId = nodeValue;
				} else if (EXPENSE_TYPE.equals(nodeName)) {
					// Server types are mapped to local ones: 1 - mileage, 2 - time
					if ("0".equals(nodeValue) || "1".equals(nodeValue)) {
						expenseType = 0;
					} else if ("2".equals(nodeValue)) {
						expenseType = 1;
					} else if ("3".equals(nodeValue)) {
						expenseType = 2;
					} else if ("4".equals(nodeValue)) {
						expenseType = 4;
					} else {
						Log.i(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem "
								+ "- unsupported expenseType '" + nodeValue + "' for serverId '"
								+ serverId + '\'');
						return null;
					}
				} else if (BUSINESS_WORKFLOW_STATE.equals(nodeName)) {
					try {
						businessWorkflowState = Integer.parseInt(nodeValue);
					} catch (NumberFormatException e) {
						Log.i(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing businessWorkflowState '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (HAS_IMAGE.equals(nodeName)) {
					hasImage = TRUE_MARK.equals(nodeValue);
				} else if (VENDOR.equals(nodeName)) {
					vendor = nodeValue;
				} else if (AMOUNT.equals(nodeName)) {
					try {
						amount = Float.parseFloat(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing amount '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (TIME_RATE.equals(nodeName)) {
					try {
						timeExpenseRate = Float.parseFloat(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing timeExpenseRate '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (MILEAGE_RATE.equals(nodeName)) {
					try {
						mileageRate = Float.parseFloat(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing mileageRate '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (DISTANCE.equals(nodeName)) {
					try {
						distance = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing distance '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (TIME_MEASURE.equals(nodeName)) {
					try {
						timeExpenseMeasure = Integer.parseInt(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing timeExpenseMeasure '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (DATE.equals(nodeName)) {
					try {
						// Stores the value converted by DateStorageHelper; any exception it throws
						// rejects the item.
						date = DateStorageHelper.toStorageFormat(nodeValue);
					} catch (Exception e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing date '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (FIELD1.equals(nodeName)) {
					field1 = nodeValue;
				} else if (FIELD2.equals(nodeName)) {
					field2 = nodeValue;
				} else if (FIELD3.equals(nodeName)) {
					field3 = nodeValue;
				} else if (FIELD4.equals(nodeName)) {
					field4 = nodeValue;
				} else if (FIELD5.equals(nodeName)) {
					field5 = nodeValue;
				} else if (FIELD6.equals(nodeName)) {
					field6 = nodeValue;
				} else if (FIELD7.equals(nodeName)) {
					field7 = nodeValue;
				} else if (DESCRIPTION.equals(nodeName)) {
					description = nodeValue;
				} else if (START_ADDRESS.equals(nodeName)) {
					startAddress = nodeValue;
				} else if (END_ADDRESS.equals(nodeName)) {
					endAddress = nodeValue;
				} else if (START_ODOMETER.equals(nodeName)) {
					try {
						startOdometer = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing startOdometer '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (END_ODOMETER.equals(nodeName)) {
					try {
						endOdometer = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing endOdometer '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (START_TIME.equals(nodeName)) {
					startTime = nodeValue;
				} else if (END_TIME.equals(nodeName)) {
					endTime = nodeValue;
				} else if (CREDIT_CARD_TRANSACTION.equals(nodeName)) {
					creditCardTransaction = TRUE_MARK.equals(nodeValue);
				} else if (REVIEWED_CC_TRANSACTION.equals(nodeName)) {
					creditCardTransactionReviewed = TRUE_MARK.equals(nodeValue);
				} else if (TAX1_PERCENT.equals(nodeName)) {
					try {
						tax1Percent = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing tax1Percent '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (TAX2_PERCENT.equals(nodeName)) {
					try {
						tax2Percent = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing tax2Percent '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (TAX1_AMOUNT.equals(nodeName)) {
					try {
						tax1Amount = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing tax1Amount '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (TAX2_AMOUNT.equals(nodeName)) {
					try {
						tax2Amount = Double.parseDouble(nodeValue);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
								+ "got error parsing tax2Amount '" + nodeValue
								+ "' for serverId '" + serverId + '\'', e);
						return null;
					}
				} else if (PARENT_ID.equals(nodeName)) {
					parentIdOnServer = nodeValue;
				} else if (FILED_BY.equals(nodeName)) {
					// Elements with other names fall through every branch and are ignored.
					filedBy = nodeValue;
				}
			}
		}
		
		ExpenseDetailsItem item = null;
		// Since && binds tighter than ||, each group reads as "this type and its fields, or
		// another type". Every item needs an ID, a type, a non-negative state and a finite amount.
		// A date is required for all types but 2. Type 1 needs mileage rate, distance and both
		// odometers. Type 2 needs a rate and a measure of 0 to 2. Type 0 needs all four tax
		// values. Example: a type 0 item without Tax2Amount keeps NaN there, fails, and returns
		// null.
		if (!TextUtils.isEmpty(serverId) && expenseType >= 0 
				&& businessWorkflowState >= 0 && isValidFloat(amount) 
				&& ((expenseType != 2 
						&& !TextUtils.isEmpty(date))
					|| expenseType == 2)
				&& (expenseType == 1 
					&& isValidFloat(mileageRate) 
					&& isValidDouble(distance) 
					&& isValidDouble(startOdometer)
					&& isValidDouble(endOdometer)
					|| expenseType == 0
					|| expenseType == 4
					|| expenseType == 2 
					&& isValidFloat(timeExpenseRate) 
					&& timeExpenseMeasure >= 0 
					&& timeExpenseMeasure <= 2)
				&& (expenseType == 0
					&& isValidDouble(tax1Percent)
					&& isValidDouble(tax2Percent)
					&& isValidDouble(tax1Amount)
					&& isValidDouble(tax2Amount)
					|| expenseType != 0)
				) {
			item = new ExpenseDetailsItem();
			item.setServerId(serverId);
			item.setCreditCardTransaction(creditCardTransaction);
			item.setCreditCardTransactionReviewed(creditCardTransactionReviewed);
			item.setExpenseType(expenseType);
			item.setBusinessWorkflowState(businessWorkflowState);

			// Type-specific values are set only for their own type; a type 4 item gets none of
			// them.
			if (expenseType == 2) {
				item.setTimeExpenseRate(timeExpenseRate);
				item.setTimeExpenseMeasureUnit(timeExpenseMeasure);
				
				// Example: "0123456789" becomes "0123456789000"; empty strings and other lengths
				// pass through unchanged.
				if (startTime.length() == 10) {
					startTime += THREE_ZEROS;
				}
				if (endTime.length() == 10) {
					endTime += THREE_ZEROS;
				}
				item.setStartTime(startTime);
				item.setEndTime(endTime);
			} else if (expenseType == 1) {
				item.setMileageRate(mileageRate);
				item.setDistance(distance);
				item.setStartAddress(startAddress);
				item.setEndAddress(endAddress);
				item.setStartOdometer(startOdometer);
				item.setEndOdometer(endOdometer);
			} else if (expenseType == 0) {
				item.setTax1Percent(tax1Percent);
				item.setTax2Percent(tax2Percent);
				item.setTax1Amount(tax1Amount);
				item.setTax2Amount(tax2Amount);
				item.setParentIdOnServer(parentIdOnServer);
			}
			// Set for every type; the date may be empty on a time item, since the check above does
			// not require it there.
			item.setHasImage(hasImage);
			item.setVendor(vendor);
			item.setAmount(amount);
			item.setDate(date);
			item.setField1(field1);
			item.setField2(field2);
			item.setField3(field3);
			item.setField4(field4);
			item.setField5(field5);
			item.setField6(field6);
			item.setField7(field7);
			item.setDescription(description);
			item.setFiledBy(filedBy);
		} else {
			// Logs every collected value at info level so the failing check can be found; the
			// method then returns null.
			Log.i(LOG_TAG, "parseExpenseDetailsItem: failed to parse ExpenseDetailsItem, "
					+ "validation failed for the following values:"
					+ "\nserverId: '" + serverId + '\''
					+ ", expenseType: " + expenseType
					+ ", businessWorkflowState: " + businessWorkflowState
					+ ", amount: " + amount
					+ ", date: " + date
					+ ", mileageRate: " + mileageRate
					+ ", timeExpenseRate: " + timeExpenseRate
					+ ", distance: " + distance
					+ ", timeExpenseMeasure: " + timeExpenseMeasure
					+ ", tax1Percent: " + tax1Percent
					+ ", tax2Percent: " + tax2Percent
					+ ", tax1Amount: " + tax1Amount
					+ ", tax2Amount: " + tax2Amount
					+ ", startOdometer: " + startOdometer
					+ ", endOdometer: " + endOdometer
					+ ", parentIdOnServer: " + parentIdOnServer
					+ ", filedBy: " + filedBy
					);
		}
		return item;
	}

	/**
	 * Rejects NaN and both infinities; "Infinity" parses without error but fails here.
	 */
	private static boolean isValidFloat(float x) {
		return !Float.isNaN(x) && !Float.isInfinite(x);
	}
	
	private static boolean isValidDouble(double x) {
		return !Double.isNaN(x) && !Double.isInfinite(x);
	}

	/**
	 * Wraps every failure of one attempt in a single checked type; parse reads getCause to decide
	 * whether to retry.
	 */
	private static class ExpenseDetailsParserException extends Exception {
		public ExpenseDetailsParserException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * Carries no message or cause; it only tells parse that the failure was a SAXParseException.
	 */
	private static class ProbablyBadXMLCharsException extends Exception {}

}
