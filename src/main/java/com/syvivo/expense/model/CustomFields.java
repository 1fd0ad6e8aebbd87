/*
 * Holds seven CustomField entries and converts them to and from a single settings string.
 * fromSettingsString parses a stored string or falls back to resource defaults, and
 * toSettingsString writes the same format back. markSaved and isSaved fan out to every field to
 * track unsaved edits. The needUpdateFilterSpinners flag is only stored here, for other code to
 * set and read.
 */
package com.syvivo.expense.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.syvivo.expense.R;
import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomFields {

	/**
	 * Each field is written as encode(label) ":" encode(values joined by "\n"), and fields are
	 * joined by ";". Parsing splits on these dividers, so it relies on the encoded text never
	 * containing ':' or ';'.
	 */
	private static final String KEY_VALUE_DIVIDER = ":";

	private static final String FIELDS_DIVIDER = ";";

	private static final String VALUES_DEVIDER = "\n";

	/**
	 * Number of fields. getField, toSettingsString and the seven-field constructor all work with
	 * exactly this many.
	 */
	private static final int SIZE = 7;

	private CustomField field1;

	private CustomField field2;

	private CustomField field3;

	private CustomField field4;

	private CustomField field5;

	private CustomField field6;

	private CustomField field7;

	private boolean needUpdateFilterSpinners = false;

	public CustomFields(CustomField[] customFields) {
		// Only indexes 0 to 6 are read, so the array needs at least seven entries; any beyond that
		// are ignored.
		this.field1 = customFields[0];
		this.field2 = customFields[1];
		this.field3 = customFields[2];
		this.field4 = customFields[3];
		this.field5 = customFields[4];
		this.field6 = customFields[5];
		this.field7 = customFields[6];
	}

	public CustomField getField(int index) {
		// Maps index 0..6 to field1..field7; for example, getField(2) returns field3. Any other
		// index throws IllegalArgumentException.
		switch (index) {
		case 0:
			return field1;
		case 1:
			return field2;
		case 2:
			return field3;
		case 3:
			return field4;
		case 4:
			return field5;
		case 5:
			return field6;
		case 6:
			return field7;
		default:
			throw new IllegalArgumentException("index should be within a range of [0, SIZE-1]");
		}
	}

	@Override
	public String toString() {
		return "CustomFields [1: " + field1 + ", 2: " + field2 + ", 3: " + field3 + ", 4: " + field4 + ", 5: "
				+ field5 + ", 6: " + field6 + ", 7: " + field7 + "]";
	}

	public void markSaved() {
		field1.markSaved();
		field2.markSaved();
		field3.markSaved();
		field4.markSaved();
		field5.markSaved();
		field6.markSaved();
		field7.markSaved();
	}

	public boolean isSaved() {
		return field1.isSaved() && field2.isSaved() && field3.isSaved() && field4.isSaved() && field5.isSaved()
				&& field6.isSaved() && field7.isSaved();
	}

	public static CustomFields fromSettingsString(String bundle, Context context) {
		// A null or empty string yields the resource defaults instead.
		if (!TextUtils.isEmpty(bundle)) {
			List<CustomField> result = new ArrayList<CustomField>();
			String[] customFields = TextUtils.split(bundle, FIELDS_DIVIDER);
			int len = customFields.length;
			for (int i = 0; i < len; i++) {
				// Each entry must contain a ':' part, because feild[1] is read without a length
				// check.
				String[] feild = TextUtils.split(customFields[i], KEY_VALUE_DIVIDER);
				String label = StringHelper.decodeBase64(feild[0]);
				String[] valuesArray = TextUtils.split(StringHelper.decodeBase64(feild[1]), VALUES_DEVIDER);
				// TextUtils.split turns an empty values string into an empty array, so a single
				// empty value replaces it. This keeps every field with at least one choice.
				if (valuesArray.length == 0) {
					valuesArray = new String[] { "" };
				}
				result.add(new CustomField(label, valuesArray));
			}
			// Only stored counts of four and six are padded from the defaults (fields 5 to 7, or
			// just field 7). The constructor then reads seven entries.
			if (len < SIZE) {
				CustomFields defaults = getDefaultCustomFields(context);
				if (len == 4) {
					result.add(defaults.field5);
					result.add(defaults.field6);
					result.add(defaults.field7);
				} else if (len == 6) {
					result.add(defaults.field7);
				}
			}
			return new CustomFields(result.toArray(new CustomField[result.size()]));
		} else {
			return getDefaultCustomFields(context);
		}
	}

	/**
	 * Example: label "A" with values ["x","y"] becomes encode("A") + ":" + encode("x\ny"),
	 * followed by ";" and the next field.
	 */
	public String toSettingsString() {
		StringBuffer sb = new StringBuffer(100);
		for (int i = 0; i < SIZE; i++) {
			CustomField customField = getField(i);

			String label = customField.getLabel();
			String encodeLabel = StringHelper.encodeBase64(label);
			sb.append(encodeLabel);
			sb.append(KEY_VALUE_DIVIDER);

			String joinedValues = TextUtils.join(VALUES_DEVIDER, customField.getValues());
			String encodedJoinedValues = StringHelper.encodeBase64(joinedValues);
			sb.append(encodedJoinedValues);

			// No divider follows the seventh field. TextUtils.split keeps trailing empty strings,
			// so a final ";" would yield an eighth, empty entry on reading.
			if (i != SIZE - 1) {
				sb.append(FIELDS_DIVIDER);
			}
		}
		return sb.toString();
	}

	public void setNeedUpdateFilterSpinners(boolean needUpdateFilterSpinners) {
		this.needUpdateFilterSpinners = needUpdateFilterSpinners;
	}

	public boolean needUpdateFilterSpinners() {
		return needUpdateFilterSpinners;
	}

	/**
	 * Builds all seven fields from string and array resources. fromSettingsString also uses this
	 * to fill in the trailing fields missing from shorter stored strings.
	 */
	private static CustomFields getDefaultCustomFields(Context c) {
		Resources res = c.getResources();
		return new CustomFields(new CustomField[] {
				new CustomField(c.getString(R.string.custom_field_1_default_label),
						res.getStringArray(R.array.custom_field_1_default_values)),
				new CustomField(c.getString(R.string.custom_field_2_default_label),
						res.getStringArray(R.array.custom_field_2_default_values)),
				new CustomField(c.getString(R.string.custom_field_3_default_label),
						res.getStringArray(R.array.custom_field_3_default_values)),
				new CustomField(c.getString(R.string.custom_field_4_default_label),
						res.getStringArray(R.array.custom_field_4_default_values)),
				new CustomField(c.getString(R.string.custom_field_5_default_label),
						res.getStringArray(R.array.custom_field_5_default_values)),
				new CustomField(c.getString(R.string.custom_field_6_default_label),
						res.getStringArray(R.array.custom_field_6_default_values)),
				new CustomField(c.getString(R.string.custom_field_7_default_label),
						res.getStringArray(R.array.custom_field_7_default_values)), });
	}

}
