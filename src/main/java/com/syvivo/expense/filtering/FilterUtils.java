/*
 * Translates sort and filter choices between three forms: the type strings read from Settings,
 * integer spinner positions, and filter values such as date bounds and custom_fieldN_value names.
 * Time range choices have eight positions and secondary filter choices twelve. The spinner
 * adapters built here list their items in the same order as the index constants, so a position
 * read from a spinner can be passed straight to getCustomFieldName or the custom field checks.
 * Custom fields 1 to 7 map to zero-based Settings field slots 0 to 6 throughout, and every member
 * is static with no state of its own.
 */
package com.syvivo.expense.filtering;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.ui.SortFilterActivity;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.ui.SpinnerUtils;

import java.util.List;

public class FilterUtils {
	/**
	 * Blank value that restoreSpinner searches for in a value list when neither the old item nor
	 * the old position can be restored.
	 */
	private static final String EMPTY = "";
	
	/**
	 * Spinner positions for the time range choices; they must stay in step with the item order in
	 * getTimeRangeSpinnerAdapter, which lists the same eight choices from 0 to 7.
	 */
	private static final int TIME_RANGE_FILTER_ALL_DATES_INDEX = 0;
	private static final int TIME_RANGE_FILTER_TODAY_INDEX = 1;
	private static final int TIME_RANGE_FILTER_7_DAYS_INDEX = 2;
	private static final int TIME_RANGE_FILTER_30_DAYS_INDEX = 3;
	private static final int TIME_RANGE_FILTER_THIS_MONTH_INDEX = 4;
	private static final int TIME_RANGE_FILTER_LAST_MONTH_INDEX = 5;
	private static final int TIME_RANGE_FILTER_THIS_YEAR_INDEX = 6;
	private static final int TIME_RANGE_FILTER_CUSTOM_DATES_INDEX = 7;
	
	/**
	 * Type strings compared with case-sensitive equals against Settings.getTimeRangeFilterType and
	 * stored in each time range AdapterItem, so "Last Month" and "last month" are different
	 * values.
	 */
	private static final String TIME_RANGE_FILTER_ALL_DATES_TYPE = "All Dates";
	private static final String TIME_RANGE_FILTER_TODAY_TYPE = "Today";
	private static final String TIME_RANGE_FILTER_7_DAYS_TYPE = "7 days";
	private static final String TIME_RANGE_FILTER_30_DAYS_TYPE = "30 days";
	private static final String TIME_RANGE_FILTER_THIS_MONTH_TYPE = "This month";
	private static final String TIME_RANGE_FILTER_LAST_MONTH_TYPE = "Last Month";
	private static final String TIME_RANGE_FILTER_THIS_YEAR_TYPE = "This year";
	private static final String TIME_RANGE_FILTER_CUSTOM_DATES_TYPE = "Custom dates";
	
	/**
	 * Secondary filter type strings, matched case-sensitively against
	 * Settings.getSecondaryFilterType and placed in the secondary filter spinner items.
	 */
	private static final String SECONDARY_FILTER_NONE_TYPE = "None";
	private static final String SECONDARY_FILTER_MILEAGE_TYPE = "Mileage";
	private static final String SECONDARY_FILTER_TIME_EXPENSE_TYPE = "Time Tracking";
	private static final String SECONDARY_FILTER_NORMAL_EXPENSE_TYPE = "Regular";
	private static final String SECONDARY_FILTER_INCOME_TYPE = "Income";
	
	/**
	 * One type string per custom field, numbered 1 to 7; their spinner labels come from Settings
	 * rather than string resources.
	 */
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_1_TYPE = "CustomField1";
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_2_TYPE = "CustomField2";
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_3_TYPE = "CustomField3";
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_4_TYPE = "CustomField4";
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_5_TYPE = "CustomField5";
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_6_TYPE = "CustomField6";
	private static final String SECONDARY_FILTER_CUSTOM_FIELD_7_TYPE = "CustomField7";
	
	/**
	 * Secondary filter spinner positions, matching the item order of getSecondaryFilterTypes;
	 * positions 5 to 11 are custom fields 1 to 7.
	 */
	private static final int SECONDARY_FILTER_NONE_INDEX = 0;
	private static final int SECONDARY_FILTER_MILEAGE_INDEX = 1;
	private static final int SECONDARY_FILTER_TIME_EXPENSE_INDEX = 2;
	private static final int SECONDARY_FILTER_NORMAL_EXPENSE_INDEX = 3;
	private static final int SECONDARY_FILTER_INCOME_INDEX = 4;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD1_INDEX = 5;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD2_INDEX = 6;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD3_INDEX = 7;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD4_INDEX = 8;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD5_INDEX = 9;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD6_INDEX = 10;
	private static final int SECONDARY_FILTER_CUSTOM_FIELD7_INDEX = 11;

	/**
	 * Maps a secondary filter position to that custom field's value name, so position 7 gives
	 * custom_field3_value; positions 0 to 4 (None, Mileage, Time Tracking, Regular, Income) and
	 * anything outside 0 to 11 give null, so null means no custom field is selected.
	 */
	public static String getCustomFieldName(int selectedItemIndex) {
		String result;
		switch (selectedItemIndex) {
		case SECONDARY_FILTER_CUSTOM_FIELD1_INDEX:
			result = "custom_field1_value";
			break;
		case SECONDARY_FILTER_CUSTOM_FIELD2_INDEX:
			result = "custom_field2_value";
			break;
		case SECONDARY_FILTER_CUSTOM_FIELD3_INDEX:
			result = "custom_field3_value";
			break;
		case SECONDARY_FILTER_CUSTOM_FIELD4_INDEX:
			result = "custom_field4_value";
			break;
		case SECONDARY_FILTER_CUSTOM_FIELD5_INDEX:
			result = "custom_field5_value";
			break;
		case SECONDARY_FILTER_CUSTOM_FIELD6_INDEX:
			result = "custom_field6_value";
			break;
		case SECONDARY_FILTER_CUSTOM_FIELD7_INDEX:
			result = "custom_field7_value";
			break;
		default:
			result = null;
		}
		return result;
	}

	/**
	 * Converts the stored time range type to its spinner position by exact string comparison; an
	 * unrecognised string falls back to 0 (All Dates), and a null type would throw because equals
	 * is called on it.
	 */
	public static int getTimeRangeFilterTypeIndex(Settings settings) {
		int result;
		
		String filterType = settings.getTimeRangeFilterType();
		if (filterType.equals(TIME_RANGE_FILTER_ALL_DATES_TYPE)) {
			result = TIME_RANGE_FILTER_ALL_DATES_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_TODAY_TYPE)) {
			result = TIME_RANGE_FILTER_TODAY_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_7_DAYS_TYPE)) {
			result = TIME_RANGE_FILTER_7_DAYS_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_30_DAYS_TYPE)) {
			result = TIME_RANGE_FILTER_30_DAYS_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_THIS_MONTH_TYPE)) {
			result = TIME_RANGE_FILTER_THIS_MONTH_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_LAST_MONTH_TYPE)) {
			result = TIME_RANGE_FILTER_LAST_MONTH_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_THIS_YEAR_TYPE)) {
			result = TIME_RANGE_FILTER_THIS_YEAR_INDEX;
		} else if (filterType.equals(TIME_RANGE_FILTER_CUSTOM_DATES_TYPE)) {
			result = TIME_RANGE_FILTER_CUSTOM_DATES_INDEX;
		} else {
			result = TIME_RANGE_FILTER_ALL_DATES_INDEX;
		}
		return result;
	}

	/**
	 * Same lookup for the secondary filter: a stored "CustomField2" gives 6, any unknown string
	 * falls back to 0 (None), and a null type would throw.
	 */
	public static int getSecondaryFilterTypeIndex(Settings settings) {
		int result;

		String filterType = settings.getSecondaryFilterType();
		if (filterType.equals(SECONDARY_FILTER_NONE_TYPE)) {
			result = SECONDARY_FILTER_NONE_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_MILEAGE_TYPE)) {
			result = SECONDARY_FILTER_MILEAGE_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_TIME_EXPENSE_TYPE)) {
			result = SECONDARY_FILTER_TIME_EXPENSE_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_NORMAL_EXPENSE_TYPE)) {
			result = SECONDARY_FILTER_NORMAL_EXPENSE_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_INCOME_TYPE)) {
			result = SECONDARY_FILTER_INCOME_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_1_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD1_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_2_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD2_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_3_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD3_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_4_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD4_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_5_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD5_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_6_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD6_INDEX;
		} else if (filterType.equals(SECONDARY_FILTER_CUSTOM_FIELD_7_TYPE)) {
			result = SECONDARY_FILTER_CUSTOM_FIELD7_INDEX;
		} else {
			result = SECONDARY_FILTER_NONE_INDEX;
		}
		return result;
	}

	/**
	 * Finds the saved filter value of custom field 1 in that field's current value list and
	 * returns -1 when the saved value is not in the list; the six methods after it do the same for
	 * fields 2 to 7 (slots 1 to 6).
	 */
	public static int getCustomField1ValueIndex(Settings s) {
		return getCustomField1Values(s).indexOf(s.getCustomField1FilterType());
	}

	public static int getCustomField2ValueIndex(Settings s) {
		return getCustomField2Values(s).indexOf(s.getCustomField2FilterType());
	}

	public static int getCustomField3ValueIndex(Settings s) {
		return getCustomField3Values(s).indexOf(s.getCustomField3FilterType());
	}

	public static int getCustomField4ValueIndex(Settings s) {
		return getCustomField4Values(s).indexOf(s.getCustomField4FilterType());
	}

	public static int getCustomField5ValueIndex(Settings s) {
		return getCustomField5Values(s).indexOf(s.getCustomField5FilterType());
	}

	public static int getCustomField6ValueIndex(Settings s) {
		return getCustomField6Values(s).indexOf(s.getCustomField6FilterType());
	}

	public static int getCustomField7ValueIndex(Settings s) {
		return getCustomField7Values(s).indexOf(s.getCustomField7FilterType());
	}

	/**
	 * Returns the [from, to] bounds as local date strings for the six preset ranges, or null for
	 * All Dates, Custom dates and any unknown type; isDateRangedFilterTypeSelected is true for
	 * exactly the types that get a non-null array, and a null filterType throws.
	 */
	public static String[] getDateRangedValues(String filterType) {
		String[] result = null;

		// One timestamp feeds every start-of-range helper, so all computed bounds in a call come
		// from the same instant, while the end bound comes from the separate now string.
		long currentTime = System.currentTimeMillis();
		String nowAsLocalStr = DateStorageHelper.getNowAsLocalStr();

		if (isTodayFilterTypeSelected(filterType)) {

			result = new String[] { nowAsLocalStr, nowAsLocalStr };

		} else if (is7DaysFilterTypeSelected(filterType)) {

			// Each preset passes a DateHelper point through utcDatetimeToLocalStr for its start
			// and, except last month, pairs it with the now string as its end.
			String from7Days = DateStorageHelper.utcDatetimeToLocalStr(DateHelper.get6DaysBefore(currentTime));
			result = new String[] { from7Days, nowAsLocalStr };

		} else if (is30DaysFilterTypeSelected(filterType)) {

			String from30Days = DateStorageHelper.utcDatetimeToLocalStr(DateHelper
					.get30DayBefore(currentTime));
			result = new String[] { from30Days, nowAsLocalStr };

		} else if (isThisMonthFilterTypeSelected(filterType)) {

			String fromThisMonth = DateStorageHelper.utcDatetimeToLocalStr(DateHelper
					.getStartOfTheMonth(currentTime));
			result = new String[] { fromThisMonth, nowAsLocalStr };

		} else if (isLastMonthFilterTypeSelected(filterType)) {

			// Last month is the only range whose end is not now.
			String fromLastMonth = DateStorageHelper.utcDatetimeToLocalStr(DateHelper
					.getStartOfLastMonth(currentTime));

			String toLastMonth = DateStorageHelper.utcDatetimeToLocalStr(DateHelper
					.getEndOfLastMonth(currentTime));
			result = new String[] { fromLastMonth, toLastMonth };

		} else if (isThisYearFilterTypeSelected(filterType)) {

			String fromThisYear = DateStorageHelper.utcDatetimeToLocalStr(DateHelper
					.getStartOfTheYear(currentTime));
			result = new String[] { fromThisYear, nowAsLocalStr };

		}

		return result;
	}

	/**
	 * Null-safe because the constant is the receiver of equals and TextUtils.isEmpty accepts null:
	 * null, empty and "All Dates" give false, while "Custom dates" and every preset give true.
	 */
	public static boolean isTimeRangeFilterEnabled(String timeRangeFilterType) {
		return !TIME_RANGE_FILTER_ALL_DATES_TYPE.equals(timeRangeFilterType) && !TextUtils.isEmpty(timeRangeFilterType);
	}
	
	/**
	 * Same rule for the secondary filter: null, empty and "None" mean off, and any other string,
	 * known or not, means on.
	 */
	public static boolean isSecondaryFilterEnabled(String secondaryFilterType) {
		return !SECONDARY_FILTER_NONE_TYPE.equals(secondaryFilterType) && !TextUtils.isEmpty(secondaryFilterType);
	}
	
	/**
	 * Unlike the two checks above, this check and the string-based checks below call equals on the
	 * argument, so they throw on null.
	 */
	public static boolean isCustomDateFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_CUSTOM_DATES_TYPE);
	}

	public static boolean isMileageExpenseFilterTypeSelected(String filterType) {
		return filterType.equals(SECONDARY_FILTER_MILEAGE_TYPE);
	}

	public static boolean isTimeTrackingExpenseFilterTypeSelected(
			String filterType) {
		return filterType.equals(SECONDARY_FILTER_TIME_EXPENSE_TYPE);
	}

	public static boolean isRegularExpenseFilterTypeSelected(String filterType) {
		return filterType.equals(SECONDARY_FILTER_NORMAL_EXPENSE_TYPE);
	}

	public static boolean isIncomeFilterTypeSelected(String filterType) {
		return filterType.equals(SECONDARY_FILTER_INCOME_TYPE);
	}

	/**
	 * The custom field checks take a spinner position rather than a type string, such as the
	 * result of getSecondaryFilterTypeIndex; position 5 is custom field 1 and position 11 is
	 * custom field 7.
	 */
	public static boolean isCustomField1FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD1_INDEX;
	}

	public static boolean isCustomField2FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD2_INDEX;
	}

	public static boolean isCustomField3FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD3_INDEX;
	}

	public static boolean isCustomField4FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD4_INDEX;
	}

	public static boolean isCustomField5FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD5_INDEX;
	}

	public static boolean isCustomField6FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD6_INDEX;
	}

	public static boolean isCustomField7FilterTypeSelected(int filterTypeIndex) {
		return filterTypeIndex == SECONDARY_FILTER_CUSTOM_FIELD7_INDEX;
	}

	/**
	 * These private preset checks are reached only through getDateRangedValues and
	 * isDateRangedFilterTypeSelected.
	 */
	private static boolean isTodayFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_TODAY_TYPE);
	}

	private static boolean is7DaysFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_7_DAYS_TYPE);
	}

	private static boolean is30DaysFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_30_DAYS_TYPE);
	}

	private static boolean isThisMonthFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_THIS_MONTH_TYPE);
	}

	private static boolean isLastMonthFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_LAST_MONTH_TYPE);
	}

	private static boolean isThisYearFilterTypeSelected(String filterType) {
		return filterType.equals(TIME_RANGE_FILTER_THIS_YEAR_TYPE);
	}

	/**
	 * True for the six presets that get a computed range and false for All Dates and Custom dates,
	 * so a caller can check this before asking getDateRangedValues for bounds.
	 */
	public static boolean isDateRangedFilterTypeSelected(String filterType) {
		return isTodayFilterTypeSelected(filterType)
				|| is7DaysFilterTypeSelected(filterType)
				|| is30DaysFilterTypeSelected(filterType)
				|| isThisMonthFilterTypeSelected(filterType)
				|| isLastMonthFilterTypeSelected(filterType)
				|| isThisYearFilterTypeSelected(filterType);
	}

	/**
	 * Each AdapterItem pairs a localized display label with the fixed type string, and the array
	 * follows the time range index order, so spinner position 5 holds "Last Month"; labels are
	 * read from resources on every call.
	 */
	public static ArrayAdapter<AdapterItem> getTimeRangeSpinnerAdapter(
			Context c) {
		AdapterItem[] content = new AdapterItem[] {
				new AdapterItem(
						c.getString(R.string.time_range_filter_all_dates_label),
						TIME_RANGE_FILTER_ALL_DATES_TYPE),
				new AdapterItem(c
						.getString(R.string.time_range_filter_today_label),
						TIME_RANGE_FILTER_TODAY_TYPE),
				new AdapterItem(
						c.getString(R.string.time_range_filter_7_days_label),
						TIME_RANGE_FILTER_7_DAYS_TYPE),
				new AdapterItem(
						c.getString(R.string.time_range_filter_30_days_label),
						TIME_RANGE_FILTER_30_DAYS_TYPE),
				new AdapterItem(
						c.getString(R.string.time_range_filter_this_month_label),
						TIME_RANGE_FILTER_THIS_MONTH_TYPE),
				new AdapterItem(
						c.getString(R.string.time_range_filter_last_month_label),
						TIME_RANGE_FILTER_LAST_MONTH_TYPE),
				new AdapterItem(
						c.getString(R.string.time_range_filter_this_year_label),
						TIME_RANGE_FILTER_THIS_YEAR_TYPE),
				new AdapterItem(
						c.getString(R.string.time_range_filter_custom_dates_label),
						TIME_RANGE_FILTER_CUSTOM_DATES_TYPE), };
		return SpinnerUtils.getAdapter(c, content);
	}

	/**
	 * Builds the secondary filter spinner from the twelve items of getSecondaryFilterTypes and
	 * hands the position provider straight to the adapter.
	 */
	public static SecondaryFilterSpinnerAdapter getSecondaryFilterSpinnerAdapter(
			SortFilterActivity c,
			SecondaryFilterSpinnerAdapter.ISelectedPositionProvider spp) {
		return new SecondaryFilterSpinnerAdapter(c, getSecondaryFilterTypes(c),
				spp);
	}

	/**
	 * Array order must follow the secondary filter index constants; the first five labels come
	 * from string resources, the seven custom field labels from the activity's Settings as read at
	 * call time, and each entry carries its own drawable.
	 */
	private static IconizedAdapterItem[] getSecondaryFilterTypes(
			SortFilterActivity c) {
		Settings settings = c.getSettings();
		return new IconizedAdapterItem[] {
				new IconizedAdapterItem(R.drawable.empty,
						c.getString(R.string.secondary_filter_none_label),
						SECONDARY_FILTER_NONE_TYPE),
				new IconizedAdapterItem(R.drawable.mileage,
						c.getString(R.string.secondary_filter_mileage_label),
						SECONDARY_FILTER_MILEAGE_TYPE),
				new IconizedAdapterItem(R.drawable.time_tracking_expense_icon,
						c.getString(R.string.secondary_filter_time_expense_label),
						SECONDARY_FILTER_TIME_EXPENSE_TYPE),
				new IconizedAdapterItem(R.drawable.receipt,
						c.getString(R.string.secondary_filter_normal_expense_label),
						SECONDARY_FILTER_NORMAL_EXPENSE_TYPE),
				new IconizedAdapterItem(R.drawable.income,
						c.getString(R.string.secondary_filter_income_label),
						SECONDARY_FILTER_INCOME_TYPE),
				new IconizedAdapterItem(R.drawable.folder1,
						FilterUtils.getCustomField1Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_1_TYPE),
				new IconizedAdapterItem(R.drawable.folder2,
						FilterUtils.getCustomField2Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_2_TYPE),
				new IconizedAdapterItem(R.drawable.folder3,
						FilterUtils.getCustomField3Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_3_TYPE),
				new IconizedAdapterItem(R.drawable.folder4,
						FilterUtils.getCustomField4Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_4_TYPE),
				new IconizedAdapterItem(R.drawable.folder5,
						FilterUtils.getCustomField5Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_5_TYPE),
				new IconizedAdapterItem(R.drawable.folder6,
						FilterUtils.getCustomField6Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_6_TYPE),
				new IconizedAdapterItem(R.drawable.folder7,
						FilterUtils.getCustomField7Label(settings),
						SECONDARY_FILTER_CUSTOM_FIELD_7_TYPE), };
	}

	/**
	 * Spinner adapters over each custom field's value list; field N reads slot N minus 1, the same
	 * list getCustomFieldNValues returns, so a position from getCustomFieldNValueIndex lines up
	 * with this spinner.
	 */
	public static ArrayAdapter<String> getCustomField1ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(0).getValues());
	}

	public static ArrayAdapter<String> getCustomField2ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(1).getValues());
	}

	public static ArrayAdapter<String> getCustomField3ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(2).getValues());
	}

	public static ArrayAdapter<String> getCustomField4ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(3).getValues());
	}

	public static ArrayAdapter<String> getCustomField5ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(4).getValues());
	}

	public static ArrayAdapter<String> getCustomField6ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(5).getValues());
	}

	public static ArrayAdapter<String> getCustomField7ValuesAdapter(
			SortFilterActivity context) {
		return SpinnerUtils.getAdapter(context, context.getSettings()
				.getCustomFields().getField(6).getValues());
	}

	/**
	 * Label of custom field 1 from Settings slot 0; the other label getters read slots 1 to 6, and
	 * their results name the custom field spinner items and prompts.
	 */
	public static String getCustomField1Label(Settings s) {
		return s.getCustomFields().getField(0).getLabel();
	}

	public static String getCustomField2Label(Settings s) {
		return s.getCustomFields().getField(1).getLabel();
	}

	public static String getCustomField3Label(Settings s) {
		return s.getCustomFields().getField(2).getLabel();
	}

	public static String getCustomField4Label(Settings s) {
		return s.getCustomFields().getField(3).getLabel();
	}

	public static String getCustomField5Label(Settings s) {
		return s.getCustomFields().getField(4).getLabel();
	}

	public static String getCustomField6Label(Settings s) {
		return s.getCustomFields().getField(5).getLabel();
	}

	public static String getCustomField7Label(Settings s) {
		return s.getCustomFields().getField(6).getLabel();
	}

	/**
	 * Formats the custom_field_spinner_prompt resource with the field's label as its argument;
	 * fields 2 to 7 do the same with their own labels.
	 */
	public static String getCustomField1Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField1Label(s));
	}

	public static String getCustomField2Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField2Label(s));
	}

	public static String getCustomField3Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField3Label(s));
	}

	public static String getCustomField4Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField4Label(s));
	}

	public static String getCustomField5Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField5Label(s));
	}

	public static String getCustomField6Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField6Label(s));
	}

	public static String getCustomField7Prompt(Settings s, Context c) {
		return c.getString(R.string.custom_field_spinner_prompt,
				getCustomField7Label(s));
	}

	/**
	 * Value lists read directly from Settings slots 0 to 6; the ValueIndex lookups search these
	 * lists.
	 */
	public static List<String> getCustomField1Values(Settings s) {
		return s.getCustomFields().getField(0).getValues();
	}

	public static List<String> getCustomField2Values(Settings s) {
		return s.getCustomFields().getField(1).getValues();
	}

	public static List<String> getCustomField3Values(Settings s) {
		return s.getCustomFields().getField(2).getValues();
	}

	public static List<String> getCustomField4Values(Settings s) {
		return s.getCustomFields().getField(3).getValues();
	}

	public static List<String> getCustomField5Values(Settings s) {
		return s.getCustomFields().getField(4).getValues();
	}

	public static List<String> getCustomField6Values(Settings s) {
		return s.getCustomFields().getField(5).getValues();
	}

	public static List<String> getCustomField7Values(Settings s) {
		return s.getCustomFields().getField(6).getValues();
	}

	/**
	 * Restores a custom field spinner after its value list changes, trying three rules in order:
	 * the old item by value, then the old position if it still fits, then the blank entry. Example
	 * with old item "B" at position 2: new list [B, C] selects 0; [X, Y, Z] keeps position 2; [X,
	 * Y] fails both tests because 2 is not below 2, so it selects the blank entry's position.
	 */
	public static void restoreSpinner(Spinner spinner,
			int oldCustomFieldSpinnerPosition,
			String oldCustomFieldSpinnerSelectedItem, List<String> customFieldValues) {
		int index = customFieldValues.indexOf(oldCustomFieldSpinnerSelectedItem);

		if (index >= 0) {
			// Item selected previously exists in the new list
			spinner.setSelection(index, true);
		} else {
			if (oldCustomFieldSpinnerPosition < customFieldValues.size()) {
				// Previously selected position is still in range, so restore it
				spinner.setSelection(oldCustomFieldSpinnerPosition, true);
			} else {
				// set to EMPTY or 0
				index = customFieldValues.indexOf(FilterUtils.EMPTY);
				// Falls back to position 0 when the list holds no blank entry.
				spinner.setSelection(index >= 0 ? index : 0, true);
			}
		}
	}
}
