/*
 * Shows a date picker dialog and reports the chosen day to an OnDateSelectListener as a Joda
 * LocalDate. The show overloads narrow a DateTime to a LocalDate and then to year, zero-based
 * month and day, falling back to today when given null. The constructor passes no listener to the
 * platform dialog and installs its own Cancel and Done buttons, so only Done reaches the callback.
 */
package com.pririvik.app.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.pririvik.app.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class PririvikDatePicker extends DatePickerDialog {

    /**
     * monthOfYear is zero-based here, as DatePickerDialog expects; the LocalDate show overload
     * subtracts one before calling.
     */
    protected PririvikDatePicker(Context context, final OnDateSelectListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, null, year, monthOfYear, dayOfMonth);

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do on cancel
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DatePicker dp = getDatePicker();

                    // The picker's month is zero-based and LocalDate's is one-based, so a March
                    // pick reads 2 and is reported as 3.
                    callBack.onDateSelect(new LocalDate(dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth()));
                }
            }
        });
    }

    public static PririvikDatePicker show(Context context, DateTime dateTime, OnDateSelectListener callBack) {
        if (dateTime == null) {
            dateTime = DateTime.now();
        }

        return show(context, dateTime.toLocalDate(), callBack);
    }

    public static PririvikDatePicker show(Context context, LocalDate date, OnDateSelectListener callBack) {
        if (date == null) {
            date = LocalDate.now();
        }
        // Converts back to the dialog's zero-based month, so March (3) is passed as 2.
        return show(context, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth(), callBack);
    }

    public static PririvikDatePicker show(Context context, int year, int monthOfYear, int dayOfMonth, OnDateSelectListener callBack) {
        PririvikDatePicker datePicker = new PririvikDatePicker(context, callBack, year, monthOfYear, dayOfMonth);
        datePicker.show();
        return datePicker;
    }

    public interface OnDateSelectListener {
        void onDateSelect(LocalDate date);
    }
}
