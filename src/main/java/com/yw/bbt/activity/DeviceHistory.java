/*
 * Lets the user pick a time range and two display options, then opens DeviceHistoryView with them.
 * The two text views are the only store of the chosen times: onCreate fills them, pickDateTime
 * re-parses and rewrites them, and the show button sends their text unchanged as the "start" and
 * "end" extras. The check boxes are read only when show is pressed.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.yw.bbt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks the time range for a history replay, from today 00:00 to now at first, and whether to
 * draw the track line and include LBS fixes, then opens DeviceHistoryView with them.
 */
public class DeviceHistory extends Activity {
    private TextView startText;
    private TextView endText;
    private CheckBox showLineBox;
    private CheckBox showLbsBox;
    /**
     * One pattern serves display, parsing and the extras, so the receiver gets exactly the text
     * shown. It uses the device's default locale and time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicehistory);

        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        startText = findViewById(R.id.textView_start);
        endText = findViewById(R.id.textView_end);
        // For example, at 14:37 the end field shows today at 14:37 and the start field shows today
        // at 00:00; seconds are left as they are but the pattern drops them.
        Calendar calendar = Calendar.getInstance();
        endText.setText(dateFormat.format(calendar.getTime()));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        startText.setText(dateFormat.format(calendar.getTime()));

        // One listener serves both fields; the tapped view itself is the field that gets updated.
        View.OnClickListener timeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime((TextView) v);
            }
        };
        startText.setOnClickListener(timeClickListener);
        endText.setOnClickListener(timeClickListener);

        showLineBox = findViewById(R.id.checkBox_showline);
        // Both options start on, so a plain tap on show draws the line and includes LBS points.
        showLineBox.setChecked(true);
        showLbsBox = findViewById(R.id.checkBox_showlbs);
        showLbsBox.setChecked(true);

        findViewById(R.id.button_show).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
                        // The extras are the displayed strings, not timestamps, so the receiver
                        // must parse the same "yyyy-MM-dd HH:mm" pattern.
                        intent.putExtra("start", startText.getText().toString());
                        intent.putExtra("end", endText.getText().toString());
                        intent.putExtra("showline", showLineBox.isChecked());
                        intent.putExtra("showlbs", showLbsBox.isChecked());
                        startActivity(intent);
                    }
                });
    }

    /**
     * Starts from the field's own value, asks for the date and then the time, and writes the
     * result back only when the time is set.
     */
    private void pickDateTime(final TextView textView) {
        final Calendar calendar = Calendar.getInstance();
        try {
            // If the field does not parse, the pickers open on the current time instead, so they
            // always start from a valid date.
            calendar.setTime(dateFormat.parse(textView.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
            calendar.setTime(new Date());
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date changes here; the hour and minute parsed from the field stay, so
                // the time picker opens on the field's old time. DatePicker months are 0-based, as
                // Calendar expects.
                calendar.set(year, month, dayOfMonth);
                // The time picker opens only after a date is set, and its last argument selects
                // 24-hour mode. Cancelling it leaves the field unchanged even though the local
                // calendar already holds the new date.
                new TimePickerDialog(DeviceHistory.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                textView.setText(dateFormat.format(calendar.getTime()));
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
