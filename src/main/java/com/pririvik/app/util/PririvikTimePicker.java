/*
 * Wraps the platform TimePickerDialog in a 24-hour dialog that reports the chosen time as a Joda
 * LocalTime. The show overloads reduce a DateTime or LocalTime to an hour and a minute and use the
 * current time when given null. The last overload builds the dialog, shows it and returns it.
 */
package com.pririvik.app.util;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class PririvikTimePicker extends TimePickerDialog {
	public interface OnTimeSelectListener {
		public void onTimeSelect(LocalTime selectedTime);
	}

	public static PririvikTimePicker show(Context context, DateTime selectedDateTime, OnTimeSelectListener onTimeSelectListener) {
		return show(context, selectedDateTime == null ? DateTime.now().toLocalTime() : selectedDateTime.toLocalTime(), onTimeSelectListener);
	}

	public static PririvikTimePicker show(Context context, LocalTime selectedTime, OnTimeSelectListener onTimeSelectListener) {
		if (selectedTime == null)
			selectedTime = LocalTime.now();
		// Both time-object overloads pass true here, so they always add a Cancel button; only the
		// int overload lets the caller leave it out.
		return show(context, true, selectedTime.getHourOfDay(), selectedTime.getMinuteOfHour(), onTimeSelectListener);
	}

	public static PririvikTimePicker show(Context context, boolean showCancel, int hourOfDay, int minuts, OnTimeSelectListener onTimeSelectListener) {
		PririvikTimePicker timePicker = new PririvikTimePicker(context, onTimeSelectListener, hourOfDay, minuts, showCancel);
		timePicker.show();
		return timePicker;
	}

	protected PririvikTimePicker(Context context, final OnTimeSelectListener callBack, int hourOfDay, int minuts, boolean showCancel) {
		super(context, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// This runs only when the platform dialog sets a time. The Cancel handler below is
				// empty, so cancelling closes the dialog without calling the listener.
				callBack.onTimeSelect(new LocalTime(hourOfDay, minute));
			}
		}, hourOfDay, minuts, true);

		if (showCancel) {
			setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
		}
	}
}
