/*
 * Builds a picker of employees from an XML file in the app's private storage and stores the chosen
 * expense-list filter in settings before closing. onCreate reads the whole file into a string and
 * parses it with DOM. It turns each Employee element into a map keyed by the tag names and hands
 * the list to EmployeeListAdapter. Tapping a row stores that employee's email, and the three
 * buttons store the all marker, the login from settings or the employees marker. Every choice goes
 * through setExpenseListUser, which saves and finishes, so the caller finds the choice in settings
 * once this activity ends.
 */
package com.syvivo.expense.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.ui.EmployeeListAdapter;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagerActivity extends BaseActivity {
	private ListView employeeListView;
	/**
	 * Filled only in onCreate and shared with the item-click listener, so a list position maps
	 * straight to an entry here.
	 */
	private ArrayList<Map<String, String>> employeeList;
	/**
	 * Marker values written into the expense-list user setting in place of an email or login.
	 */
	public static final String EXPENSE_LIST_USER_ALL = "All";
	public static final String EXPENSE_LIST_USER_EMPLOYEES = "Employees";
	
	private Button showAllExpenseBtn;
	private Button showMyExpenseBtn;
	private Button showEmployeeExpensesBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_activity);
		
		employeeListView = (ListView) findViewById(R.id.employee_list);
		
		// Created before the try so the adapter always gets a list. If the file is missing or
		// parsing fails, it stays empty or holds only the entries parsed before the failure.
		employeeList = new ArrayList<Map<String, String>>();

		InputStream is = null;
		InputStreamReader isr = null;
		FileInputStream fis = null;
		try {
			fis = openFileInput(FILENAME);
			isr = new InputStreamReader(fis);

			char[] buffer = new char[fis.available()];
			//read all characters in one chunk
			isr.read(buffer);
			String body = new String(buffer);
			isr.close();
			fis.close();

	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			is = new ByteArrayInputStream(body.trim().getBytes("UTF-8"));
	        Document doc = db.parse(is);
	        Element docElement = doc.getDocumentElement();
	        docElement.normalize();

	        // getElementsByTagName searches all descendants, so nested Employee elements are
	        // collected too.
	        NodeList queryNodes = docElement.getElementsByTagName(EMPLOYEE_TAG);
	        int queryNodeCount = queryNodes.getLength();
	        if (queryNodeCount == 0) {
	        	log("onCreate: no '" + EMPLOYEE_TAG + "' tag found");
	        } 

	        //looping through all employee nodes
	        for (int idxExpense=0; idxExpense<queryNodeCount; idxExpense++) {
	        	Map<String, String> map = new HashMap<String, String>();
	        	Element node = (Element)queryNodes.item(idxExpense);
	        	
	        	NodeList firstNode = node.getElementsByTagName(FIRST_TAG);
		        // item(0) is null when an employee has no First element, and the resulting
		        // exception ends the loop in the catch below while keeping employees already
		        // added. An empty element has no child node, so it maps to the empty string.
		        Node firstNodeValue = firstNode.item(0).getFirstChild();
		        String firstName = firstNodeValue == null ? null : firstNodeValue.getNodeValue().trim();
		        if (firstName == null) {
		        	firstName = "";
		        }
		        map.put(FIRST_TAG, firstName);
	        	
	        	NodeList lastNode = node.getElementsByTagName(LAST_TAG);
	        	Node lastNodeValue = lastNode.item(0).getFirstChild();
	        	String lastName = lastNodeValue == null ? null : lastNodeValue.getNodeValue().trim();
	        	if (lastName == null) {
	        		lastName = "";
	        	}
		        map.put(LAST_TAG, lastName);

	        	NodeList emailNode = node.getElementsByTagName(EMAIL_TAG);
	        	Node emailNodeValue = emailNode.item(0).getFirstChild();
	        	String email = emailNodeValue == null ? null : emailNodeValue.getNodeValue().trim();
	        	if (email == null) {
	        		email = "";
	        	}
		        map.put(EMAIL_TAG, email);

		        // Entries without an email are dropped, because the email is the value stored when
		        // a row is tapped.
		        if (!TextUtils.isEmpty(map.get(EMAIL_TAG))) {
		        	employeeList.add(map);
		        }
	        }
		} catch(Exception e) {
			log("onCreate: exception parsing employee list xml file", e);
		} finally {
			// Closing is repeated here because the closes above are skipped when an exception is
			// thrown before them.
			IOUtils.safelyCloseCloseable(is);
			IOUtils.safelyCloseCloseable(isr);
			IOUtils.safelyCloseCloseable(fis);
		}

		employeeListView.setAdapter(new EmployeeListAdapter(this, employeeList));
		employeeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes employeeList directly, since the adapter is built from that
				// same list.
				setExpenseListUser(employeeList.get(position).get(EMAIL_TAG));
			}
		});

		showAllExpenseBtn = (Button) findViewById(R.id.show_all_exp_btn);
		showAllExpenseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setExpenseListUser(EXPENSE_LIST_USER_ALL);
			}
		});
		
		showMyExpenseBtn = (Button) findViewById(R.id.show_my_exp_btn);
		showMyExpenseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String selfUserName = settings.getLogin();
				setExpenseListUser(selfUserName);
			}
		});
		
		showEmployeeExpensesBtn = (Button) findViewById(R.id.show_employee_exp_btn);
		showEmployeeExpensesBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setExpenseListUser(EXPENSE_LIST_USER_EMPLOYEES);
			}
		});
	}
	
	/**
	 * Finishes even when saving fails; the failure is only logged, so the previous setting stays
	 * in effect.
	 */
	private void setExpenseListUser(String user) {
		try {
			settings.setExpenseListUser(user).save();
		} catch (Settings.SettingsNotSavedException e) {
			log("setExpenseListUser: failed to save to Settings", e);
		}
		finish();
	}
	
	private static final String FILENAME = "Employees.xml";
	private static final String EMPLOYEE_TAG = "Employee";
	private static final String FIRST_TAG = "First";
	private static final String LAST_TAG = "Last";
	private static final String EMAIL_TAG = "Email";
}
