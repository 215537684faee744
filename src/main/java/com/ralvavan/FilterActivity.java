/*
 * Edits an advanced search filter made of a listing type, a day and a time window, and hands it
 * back to the caller as an activity result. The caller passes the current values as intent extras,
 * and onCreate shows them in the fields and checks the matching radio button. Tapping a field
 * opens a date or time picker whose listener writes the choice back into that field; the date
 * listener also stores it in selectedDay. The submit button returns the type, the day as epoch
 * milliseconds and the two time strings with RESULT_OK. The close arrow returns RESULT_CANCELED,
 * and both paths log an analytics event.
 */
package com.ralvavan;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

public class FilterActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Day returned by apply. It starts at the moment onCreate ran, in the default time zone, not
     * at the passed "day" text, so apply returns that moment unless a date is picked. Picking
     * changes only year, month and day, so the opening hour and minutes are kept.
     */
    Calendar selectedDay;

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day) {
            // month is zero-based on both sides, as in Calendar, so the picker's value passes
            // straight through; the field then shows the date in the locale's short style.
            selectedDay.set(year, month, day);
            String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDay.getTime());
            ((TextView)findViewById(R.id.filter_day)).setText(dateString);
        }
    };

    private TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            ((TextView)findViewById(R.id.filter_from)).setText(String.format(getString(R.string.time_format), hourOfDay, minute));
        }
    };

    private TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            ((TextView)findViewById(R.id.filter_to)).setText(String.format(getString(R.string.time_format), hourOfDay, minute));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_filter));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Add "up" in toolbar
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent receivedIntent = getIntent();
        ((EditText) findViewById(R.id.filter_day)).setText(receivedIntent.getStringExtra("day"));
        ((EditText) findViewById(R.id.filter_from)).setText(receivedIntent.getStringExtra("from"));
        ((EditText) findViewById(R.id.filter_to)).setText(receivedIntent.getStringExtra("to"));
        selectedDay = Calendar.getInstance(TimeZone.getDefault());

        int id = R.id.radio_open;
        // requireNonNull makes a missing "type" extra throw a NullPointerException here; a type
        // other than the three handled ones leaves radio_open checked.
        switch (Objects.requireNonNull(receivedIntent.getStringExtra("type"))){
            case "open":
                id = R.id.radio_open;
                break;

            case "masses":
                id = R.id.radio_masses;
                break;

            case "confession":
                id = R.id.radio_confession;
                break;
        }
        ((RadioGroup) findViewById(R.id.radio_filter)).check(id);

        // Each field opens its picker on ACTION_DOWN and returns true for every touch event. This
        // consumes the touches, so the EditText's own touch handling, such as showing the soft
        // keyboard, does not run; performClick keeps click-based accessibility handling informed.
        findViewById(R.id.filter_day).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event)
            {
                if(event.getAction()== MotionEvent.ACTION_DOWN)
                {
                    v.performClick();
                    Log.i("DDD_Debug", "Scelta data...");
                    // The picker opens on selectedDay, so after a first choice it reopens at that
                    // date rather than today.
                    int year = selectedDay.get(Calendar.YEAR);
                    int month = selectedDay.get(Calendar.MONTH);
                    int day = selectedDay.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog mDatePicker = new DatePickerDialog(FilterActivity.this, myDateListener, year, month, day);
                    mDatePicker.show();

                }

                return true;
            }
        });

        findViewById(R.id.filter_from).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event)
            {
                if(event.getAction()== MotionEvent.ACTION_DOWN)
                {
                    v.performClick();
                    Log.i("DDD_Debug", "Scelta ora inizio...");
                    String orarioInizioString = ((EditText)findViewById(R.id.filter_from)).getText().toString();
                    String[] parts = orarioInizioString.split(":");
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    int min = Calendar.getInstance().get(Calendar.MINUTE);
                    // Prefills the picker from the field: "08:30" splits into two parts, giving
                    // hour 8 and minute 30. Text that does not split into exactly two parts, such
                    // as "12:30:00", falls back to the current time. A non-numeric part such as
                    // "ab:30" makes Integer.valueOf throw a NumberFormatException.
                    if(parts.length == 2) {
                        hour = Integer.valueOf(parts[0]);
                        min = Integer.valueOf(parts[1]);
                    }
                    // The final true selects the 24-hour clock.
                    new TimePickerDialog(FilterActivity.this, fromTimeListener, hour, min, true).show();

                }

                return true;
            }
        });

        findViewById(R.id.filter_to).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,MotionEvent event)
            {
                if(event.getAction()== MotionEvent.ACTION_DOWN)
                {
                    v.performClick();
                    Log.i("DDD_Debug", "Scelta ora fine...");
                    String orarioFineString = ((EditText)findViewById(R.id.filter_to)).getText().toString();
                    String[] parts = orarioFineString.split(":");
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    int min = Calendar.getInstance().get(Calendar.MINUTE);
                    // Same parsing as for the start time, applied to the end field.
                    if(parts.length == 2) {
                        hour = Integer.valueOf(parts[0]);
                        min = Integer.valueOf(parts[1]);
                    }
                    new TimePickerDialog(FilterActivity.this, toTimeListener, hour, min, true).show();

                }

                return true;
            }
        });

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apply();
            }
        });
    }

    private void apply(){
        Intent resultIntent = new Intent();
        // Extras reuse the received keys ("type", "day", "from", "to"), but "day" comes back as a
        // long timestamp rather than the display string that was passed in.
        resultIntent.putExtra("type", getType());
        resultIntent.putExtra("day", selectedDay.getTimeInMillis());
        resultIntent.putExtra("from", ((TextView) findViewById(R.id.filter_from)).getText().toString());
        resultIntent.putExtra("to", ((TextView) findViewById(R.id.filter_to)).getText().toString());
        setResult(RESULT_OK, resultIntent);

        Bundle bundle = new Bundle();
        bundle.putString("origin", "advanced_filter");
        bundle.putString("type", resultIntent.getStringExtra("type"));
        // The day is logged as its millisecond value in decimal text; the 0 default cannot apply
        // because the extra was just set.
        bundle.putString("day", String.valueOf(resultIntent.getLongExtra("day", 0)));
        bundle.putString("from", resultIntent.getStringExtra("from"));
        bundle.putString("to", resultIntent.getStringExtra("to"));
        FirebaseAnalytics.getInstance(this).logEvent("apply_advanced_filter", bundle);

        // setResult runs before finish so the caller receives this result.
        finish();
    }

    private String getType(){
        // Maps the checked radio button back to its type string; if none is checked, res keeps its
        // initial value.
        String res = "";
        int checkedId = ((RadioGroup) findViewById(R.id.radio_filter)).getCheckedRadioButtonId();
        switch (checkedId){
            case R.id.radio_open:
                res = "open";
                break;

            case R.id.radio_masses:
                res = "masses";
                break;

            case R.id.radio_confession:
                res = "confession";
                break;
        }

        return res;
    }

    @Override
    public boolean onSupportNavigateUp(){
        Bundle bundle = new Bundle();
        bundle.putString("origin", "advanced_filter");
        FirebaseAnalytics.getInstance(this).logEvent("cancel_advanced_filter", bundle);

        // The result is set before the back press so the caller sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        onBackPressed();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
