package com.syvivo.expense.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.ClockDisplayType;
import com.syvivo.expense.util.DateHelper;

import java.util.Calendar;

/**
 * Dialog picking a local date and a time of day (minutes; seconds are zero). "Set" hands the
 * pick as epoch millis to the acceptor. The clock follows the 12/24-hour setting.
 */
public class DateTimePickerDialog extends AlertDialog {

	/**
	 * Receives the picked date and time as local epoch millis.
	 */
	public interface DateAcceptor {
		public void acceptDate(long dateTime);
	}

	private final DatePicker datePicker;

	private final TimePicker timePicker;

	public DateTimePickerDialog(Context context, long dateTime, final DateAcceptor acceptor, String title) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.date_time_picker, null);
		datePicker = (DatePicker) view.findViewById(R.id.date);
		timePicker = (TimePicker) view.findViewById(R.id.time);
		timePicker.setIs24HourView(ClockDisplayType.is24(Settings.getInstance(context).getClockDisplayType()));
		resetDate(dateTime);

		setTitle(title);
		setIcon(R.drawable.ic_dialog_time);
		setView(view);
		setButton(BUTTON_POSITIVE, context.getString(R.string.set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acceptor.acceptDate(getDateTime());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	/**
	 * Shows the given moment in both pickers.
	 */
	public void resetDate(long dateTime) {
		DateHelper.initDatePicker(datePicker, dateTime);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateTime);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
	}

	private long getDateTime() {
		// Focus is cleared first, so a value typed into a picker field is committed.
		datePicker.clearFocus();
		timePicker.clearFocus();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateHelper.getDate(datePicker));
		c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		return c.getTimeInMillis();
	}
}
