/*
 * Shows a DatePickerDialog opened on the date given to the constructor and reports the chosen date
 * to the listener set beforehand. The listener must be set before the dialog is created, since
 * onCreateDialog reads it at that point.
 */
package nl.brivotix.funeralproducts.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Dialog in which the user picks a date, starting at the given one.
 */
public class DatePickerFragment extends DialogFragment {

    private int mYear;
    private int mMonth;
    private int mDay;
    private DatePickerDialog.OnDateSetListener mOnDateSetListener;

    public DatePickerFragment(int year, int month, int day) {
        mYear = year;
        // Passed to DatePickerDialog unchanged, and that dialog counts months from 0 for January.
        mMonth = month;
        mDay = day;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), mOnDateSetListener, mYear, mMonth, mDay);
    }
}
