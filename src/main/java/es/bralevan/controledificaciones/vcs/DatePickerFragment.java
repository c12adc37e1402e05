/*
 * Shows a date picker dialog that opens on today's date, optionally bounded below by minDate, and
 * reports the chosen day to pickedListener as a Date.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    public interface DatePickedListener {
        void datePicked(Date date);
    }

    DatePickedListener pickedListener;
    Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setPickedListener(DatePickedListener pickedListener) {
        this.pickedListener = pickedListener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getActivity(), this, year, month, day);

        if (minDate != null) {
            datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months start at 0, so 1 is added here and subtracted again before
        // Calendar.set; picking March gives 2, then 3, then 2.
        popupateSetDate(year,month+1, day);
    }
    void popupateSetDate(int year, int month, int day) {
        // Calendar.getInstance starts at the current moment and set changes only year, month and
        // day, so the Date keeps the current time of day; with no listener the choice is dropped.
        final Calendar c = Calendar.getInstance();
        c.set(year, month-1, day);
        if (pickedListener != null)
            pickedListener.datePicked(c.getTime());
    }
}
