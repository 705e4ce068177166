package nl.brivotix.funeralproducts.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

import nl.brivotix.funeralproducts.fragments.DatePickerFragment;

public class DatePickerTextView extends AppCompatTextView implements DatePickerDialog.OnDateSetListener {

    private int year;
    private int month;
    private int day;

    public DatePickerTextView(Context context) {
        super(context);

        initialize();
    }

    public DatePickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public DatePickerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private void initialize() {
        // Start with the current date when nothing has been set.
        Calendar calendar = Calendar.getInstance();

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Set the view text to the current date.
        setText(getDateString());

        // Set the onClickListener so that we can display the date dialog.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment fragment = new DatePickerFragment(year, month, day);

                // Set the callback to handle the user's selection in the date picker.
                fragment.setOnDateSetListener(DatePickerTextView.this);

                fragment.show(getFragmentManager(), "datePicker");
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        setText(getDateString());
    }

    public void updateDateTime(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        setText(getDateString());
    }

    public String getDateString() {
        // Formats the chosen date as yyyy-MM-dd. We use String.format to pad the values with
        // zeroes, so e.g. the month would show as '01' for January and not as '1'.
        return String.format("%04d", year) + "-" +
                String.format("%02d", (month + 1)) + "-" +
                String.format("%02d", day);
    }

    // The fragment manager can only be retrieved when the current context is an activity or
    // wraps one; otherwise null is returned.
    private FragmentManager getFragmentManager() {
        FragmentManager fragmentManager;

        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        try {
            fragmentManager = ((Activity) context).getFragmentManager();
        }
        catch (ClassCastException e) {
            fragmentManager = null;

            Log.d("FRAGMENT_MANAGER", "Can't get the fragment manager with current context.");
        }

        return fragmentManager;
    }
}
