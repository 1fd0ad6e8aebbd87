/*
 * Builds the request URLs the app calls by joining a scheme to fixed host-and-path constants. Most
 * getters choose https only when settings is non-null and isUseHttps() is true, and http
 * otherwise, either through getSchema or through an inline copy of the same test. Some URLs ignore
 * settings: report download and category upload always use https, and the venue search URL is
 * fixed. No getter encodes the values it appends, so callers must pass text that is already valid
 * in a URL.
 */
package com.syvivo.expense.internet.http.util;

import com.syvivo.expense.Settings;

public class URLProvider {
	private static final String REPORTS_URL = "expense-server.example/beta/mobile/get-report-list.php";
	private static final String RESET_PASSWORD_URL = "expense-server.example/a/forgot.php";
	private static final String REPORT_DOWNLOAD_URL = "https://www.expense-server.example/beta/mobile/get-archived-report.php?quid=";
	private static final String GRAPH_URL = "expense-server.example/a/graphs.php?graphType=";
	private static final String PROVISIONING_PROFILE_URL = "expense-server.example/beta/mobile/get-provisioning-profile.php";
	private static final String GET_CATEGORY_CHOICES_URL = "expense-server.example/beta/mobile/get-category-choices.php";
	private static final String GET_GOOGLE_DISTANCE_DETECTION_URL = "maps.googleapis.com/maps/api/distancematrix/json";
	private static final String SET_SERVER_CATEGORIES_URL = "expense-server.example/beta/mobile/set-server-categories.php";
	private static final String BALANCE_URL = "expense-server.example/beta/mobile/balance.php"; 
	private static final String PREPARE_BULK_SYNC = "expense-server.example/beta/mobile/prep-bulk-sync.php";
	private static final String GET_DIRTIED_LIST = "expense-server.example/beta/mobile/get-dirtied-list.php";
	private static final String GET_EXPENSE_IMAGE = "expense-server.example/beta/mobile/get-expense-image.php";
	private static final String CHANGE_EXPENSE_STATE = "expense-server.example/beta/mobile/change-expense-state.php";
	private static final String GET_EXPENSE_DETAILS = "expense-server.example/beta/mobile/get-expense-details.php";
			
	
	/**
	 * Holds the same path as SET_SERVER_CATEGORIES_URL; getCategoryUploadUrl uses this one.
	 */
	private static final String CATEGORY_SYNC = "expense-server.example/beta/mobile/set-server-categories.php";
	
	private static final String imageUpload = "expense-server.example/beta/mobile/upload.php";
	private static final String monthlyBalance = "expense-server.example/beta/mobile/monthlysubscriptionbalance.php";
	private static final String bonusBalance = "expense-server.example/beta/mobile/bonusbalance.php";
	private static final String addBlankExpense = "expense-server.example/beta/mobile/addblank.php";
	private static final String editExpense = "expense-server.example/beta/mobile/edit.php";
	private static final String editExpenseImage = "expense-server.example/beta/mobile/editreceipt.php";
	private static final String updateAndBuy = "expense-server.example/beta/mobile/dynamic-purchase-page.php";
	private static final String subscriberCheck = "expense-server.example/beta/mobile/is-subscriber.php";
	
	
	/**
	 * Same path as PROVISIONING_PROFILE_URL, so getCustomFieldValuesBaseURL and
	 * getProvisioningProfileURL return identical strings.
	 */
	private static final String customFieldValues = "expense-server.example/beta/mobile/get-provisioning-profile.php";
	
	/**
	 * GRAPH_URL ends in '=', so graphType becomes the first query value, and the three data
	 * parameters follow in a fixed order exactly as given. A null argument appears as the text
	 * null, since StringBuilder appends it that way.
	 */
	public static String getGraphURL(Settings settings, String graphType, String monthlyTotals, String pieValues, String pieLabels){
		StringBuilder builder = new StringBuilder();
		builder.append(getSchema(settings)).append(GRAPH_URL).append(graphType).
			append("&monthlyTotals=").append(monthlyTotals).
			append("&pieValues=").append(pieValues).
			append("&pieLabels=").append(pieLabels);
		String url = builder.toString();
		return url;
	}
	
	public static String getBalanceURL(Settings settings){
		return getSchema(settings) + BALANCE_URL;
	}
	
	/**
	 * The distance service URL follows the same settings-driven scheme rule as the app's own
	 * endpoints, so it is http when settings is null or https is off.
	 */
	public static String getGoogleDistanceDetectionURL(Settings settings){
		return getSchema(settings) + GET_GOOGLE_DISTANCE_DETECTION_URL;
	}
	
	
	public static String getPrepareBulkSyncURL(Settings settings){
		return getSchema(settings) + PREPARE_BULK_SYNC;
	}
	
	public static String getGetDirtiedListURL(Settings settings){
		return getSchema(settings) + GET_DIRTIED_LIST;
	}
	
	public static String getGetExpenseImageURL(Settings settings){
		return getSchema(settings) + GET_EXPENSE_IMAGE;
	}
	
	
	
	/**
	 * Same scheme rule as getSchema, written inline; null settings give http.
	 */
	public static String getImageUploadURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + imageUpload;
		}
		else {
			prefix = "http://" + imageUpload;			
		}
		return prefix;
	}
	
	/**
	 * Monthly and bonus balance checks use their own paths, separate from getBalanceURL, but apply
	 * the same scheme rule.
	 */
	public static String getCheckMonthlyBalanceURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + monthlyBalance;
		}
		else {
			prefix = "http://" + monthlyBalance;			
		}
		return prefix;	
	}
	
	public static String getCheckBonusBalanceURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + bonusBalance;
		}
		else {
			prefix = "http://" + bonusBalance;			
		}
		return prefix;
	}
	
	public static String getAddBlankExpenseURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + addBlankExpense;
		}
		else {
			prefix = "http://" + addBlankExpense;			
		}
		return prefix;		
	}
	
	public static String getEditExpenseURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + editExpense;
		}
		else {
			prefix = "http://" + editExpense;			
		}
		return prefix;		
	}
	
	public static String getEditExpenseImageURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + editExpenseImage;
		}
		else {
			prefix = "http://" + editExpenseImage;			
		}
		return prefix;		
	}
	
	/**
	 * Only the https branch adds the username query parameter, taken from settings.getLogin(); the
	 * http branch returns the bare page path, so the two results differ in more than scheme.
	 */
	public static String getUpdateAndBuyURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + updateAndBuy + "?username=" + settings.getLogin();
		}
		else {
			prefix = "http://" + updateAndBuy;			
		}
		return prefix;		
	}

	public static String getGetExpenseDetailsURL(Settings settings){
		return getSchema(settings) + GET_EXPENSE_DETAILS;		
	}
	
	
	public static String getSubscriberCheckURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + subscriberCheck;
		}
		else {
			prefix = "http://" + subscriberCheck;			
		}
		return prefix;		
	}
	
	/**
	 * The reset password path sits outside the mobile directory used by most endpoints but follows
	 * the same scheme rule.
	 */
	public static String getResetPasswordURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + RESET_PASSWORD_URL;
		}
		else {
			prefix = "http://" + RESET_PASSWORD_URL;			
		}
		return prefix;		
	}
	
	public static String getCustomFieldValuesBaseURL(Settings settings){
		return getSchema(settings) + customFieldValues;
	}
	
	public static String getProvisioningProfileURL(Settings settings){
		return getSchema(settings) + PROVISIONING_PROFILE_URL;	
	}
	
	/**
	 * Central scheme choice: https only for non-null settings with isUseHttps() true, else http;
	 * every caller and each inline copy follows this rule.
	 */
	private static String getSchema(Settings settings){
		String schema;
		if (settings != null && settings.isUseHttps()){
			schema = "https://";
		}
		else {
			schema = "http://";
		}
		return schema;
	}
	
	public static String getChangeExpenseStateURL(Settings settings){
		String prefix;
		if (settings != null && settings.isUseHttps()){
			prefix = "https://" + CHANGE_EXPENSE_STATE;
		}
		else {
			prefix = "http://" + CHANGE_EXPENSE_STATE;			
		}
		return prefix;		
	}
	/**
	 * Builds a venue search URL from the coordinates joined by a comma, always over https and
	 * independent of settings; the coordinates are used as given.
	 */
	public static String getFoursquareUrl(String latitude, String longitude){
		String url = "https://api.foursquare.com/v2/venues/search?ll=" + latitude + "," + longitude +
			"&client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET";
		return url;
	}
	
	public static String getCategoryUploadUrl(int catNumber, String categoryName, String method){
		// Field numbers above 4 shift up by one, so FieldNumber 5 is never sent: 3 stays 3, 5
		// becomes 6, 6 becomes 7.
		if (catNumber > 4){
			catNumber = catNumber + 1;
		}
		// Always https regardless of settings; method fills Action, categoryName fills Value, and
		// APIVersion is fixed at 2.
		String url = "https://" + CATEGORY_SYNC + "?" + "Action=" + method + "&FieldNumber=" + catNumber + "&APIVersion=2&Value=" + categoryName;
		return url;
	}
	
	
	
	public static String getReportsURL(Settings settings){
		return getSchema(settings) + REPORTS_URL;
	}

	/**
	 * Always https and ignores settings; the guid becomes the quid parameter value as given.
	 */
	public static String getReportDownloadUrl(String guid){
		return REPORT_DOWNLOAD_URL + guid;
	}
	
	public static String getGetCategoryChoicesURL(Settings settings){
		return new StringBuilder(getSchema(settings)).append(GET_CATEGORY_CHOICES_URL).toString();
	}
	
	public static String getSetServerCategoriesURL(Settings settings){
		return getSchema(settings) + SET_SERVER_CATEGORIES_URL;
	}

}
