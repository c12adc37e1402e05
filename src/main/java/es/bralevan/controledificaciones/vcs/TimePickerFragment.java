/*
 * Shows a 24-hour time picker dialog preset to hh and mm, and passes the chosen time to an
 * optional listener. Set hh, mm and the listener before the dialog is created; hh and mm otherwise
 * stay 0.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    int hh;
    int mm;
    public void setHh(int v){
        hh=v;
    }
    public void setMm(int v){
        mm=v;
    }
    public interface TimePickedListener{
        void timePicked(int hh,int mm);
    }
    TimePickedListener pickedListener;
    public void setPickedListener(TimePickedListener listener){
        pickedListener=listener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hh, mm, true);
    }

    /**
     * With no listener set, the chosen time is dropped.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (pickedListener!=null){
            pickedListener.timePicked(hourOfDay,minute);
        }
    }
}
