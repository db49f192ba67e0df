/*
 * Edits one clock entry. onCreate reads the entry type, an optional seven-flag weekday mask and an
 * "H:M" time from the starting intent, then fills a 24-hour TimePicker and seven weekday
 * checkboxes from them. The weekday row is shown only for the custom type. Checkbox changes
 * rewrite weekMask one flag at a time through setWeekFlag. On submit the picker is read again, the
 * time is formatted as zero-padded "HH:MM" and handed back with setResult, along with the mask for
 * the custom type. Touch dispatch hides the soft keyboard when a tap lands outside the focused
 * EditText.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.yw.bbt.R;

public class EditClock extends Activity implements View.OnClickListener {

    /**
     * Compared with String.valueOf of the int codes below, so "0", "1" and "2" select single,
     * daily and custom. The "type" extra must be present, since every use calls equals on it.
     */
    private String type;
    /**
     * Seven '0'/'1' flags, one per checkbox: index 0 is Sunday through index 6 Saturday. onCreate
     * replaces this with the "str" extra when one is given.
     */
    private String weekMask = "0000000";

    private final int singleType = 0;
    private final int dailyType = 1;
    private final int customType = 2;

    private TextView titleView;
    private TimePicker timePicker;
    /**
     * Shadow of the picker's time; sendResultAndFinish reads the picker again before using it.
     */
    private int hour, minute;
    private CheckBox sunBox, monBox, tuesBox, wedBox, thuBox, friBox, satBox;
    private LinearLayout weekLayout;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_clock);

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        // A missing or empty "str" extra keeps the default mask, so every box starts unchecked.
        if (!TextUtils.isEmpty(intent.getStringExtra("str"))) {
            weekMask = intent.getStringExtra("str");
        }

        // Must be present and contain a colon, because it is split below without a check.
        String time = intent.getStringExtra("time");

        weekLayout = findViewById(R.id.ll_week);

        titleView = findViewById(R.id.tv_Title);
        // Any other type string leaves the title at its layout text, and the weekday row is never
        // made visible.
        if (type.equals(String.valueOf(customType))) {
            titleView.setText(R.string.customer);
            weekLayout.setVisibility(View.VISIBLE);
        } else if (type.equals(String.valueOf(dailyType))) {
            titleView.setText(R.string.daily_clock);
        } else if (type.equals(String.valueOf(singleType))) {
            titleView.setText(R.string.single_clock);
        }
        submitButton = findViewById(R.id.btn_submit);
        timePicker = findViewById(R.id.tp);
        timePicker.setIs24HourView(true);
        // For example "07:30" splits into "07" and "30", giving hour 7 and minute 30. Text without
        // a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        hour = Integer.valueOf(time.split(":")[0]);
        minute = Integer.valueOf(time.split(":")[1]);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker picker, int hourOfDay, int minuteOfHour) {
                hour = hourOfDay;
                minute = minuteOfHour;
            }
        });
        sunBox = findViewById(R.id.cb_sun);
        monBox = findViewById(R.id.cb_mon);
        tuesBox = findViewById(R.id.cb_tues);
        wedBox = findViewById(R.id.cb_wed);
        thuBox = findViewById(R.id.cb_thu);
        friBox = findViewById(R.id.cb_fri);
        satBox = findViewById(R.id.cb_sat);

        // Each index matches weekMask, Sunday 0 to Saturday 6. A non-empty mask shorter than seven
        // characters makes charAt throw here.
        initDayBox(sunBox, 0);
        initDayBox(monBox, 1);
        initDayBox(tuesBox, 2);
        initDayBox(wedBox, 3);
        initDayBox(thuBox, 4);
        initDayBox(friBox, 5);
        initDayBox(satBox, 6);

        findViewById(R.id.button_back).setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.btn_submit:
                sendResultAndFinish();
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    /**
     * The checked state is set before the listener is attached, so the initial setChecked does not
     * write back into weekMask. Without a given mask every box starts unchecked.
     */
    private void initDayBox(CheckBox box, final int dayIndex) {
        if (!TextUtils.isEmpty(weekMask)) {
            box.setChecked(weekMask.charAt(dayIndex) == '1');
        } else
            box.setChecked(false);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked)
                    setWeekFlag('1', dayIndex);
                else
                    setWeekFlag('0', dayIndex);
            }
        });
    }

    /**
     * Replaces one flag, e.g. "0000000" with ('1', 3) gives "0001000". weekMask must be longer
     * than index.
     */
    private void setWeekFlag(char flag, int index) {
        // The rebuilt mask keeps its length, so later charAt calls on indexes 0 to 6 remain valid.
        char[] cs = new char[weekMask.length()];
        for (int i = 0; i < weekMask.length(); i++) {
            cs[i] = weekMask.charAt(i);
        }
        cs[index] = flag;
        weekMask = "";
        for (int i = 0; i < cs.length; i++) {
            weekMask = weekMask + cs[i];
        }
    }

    private void sendResultAndFinish() {
        // Clearing focus commits a value still being typed into one of the picker's fields before
        // the getters run.
        timePicker.clearFocus();
        hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();
        String s = "";
        // Each part is padded to two digits, e.g. hour 7 and minute 5 give "07:05", while 14 and
        // 30 give "14:30".
        if (hour < 10) {
            s = s + "0" + hour;
        } else {
            s = s + hour;
        }
        s += ":";
        if (minute < 10) {
            s = s + "0" + minute;
        } else {
            s = s + minute;
        }
        Intent intent = new Intent();
        intent.putExtra("time", s);
        // Only the custom type returns "str"; single and daily results carry just "time".
        if (type.equals(String.valueOf(customType))) {
            intent.putExtra("str", weekMask);
            System.out.println(s + "   " + weekMask);
        }
        System.out.println(s + "   ");
        // The caller's onActivityResult gets RESULT_OK with this intent. The back button finishes
        // without setting a result, so the caller sees RESULT_CANCELED.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press starts the check, so the keyboard closes once per tap and not on every
        // move.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideView(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. Example: an EditText at (100, 200) sized 300 by 50 spans x 100 to 400 and y 200
     * to 250. A touch at (150, 220) gives false. Touches at (50, 220) or exactly on the edge at
     * (100, 220) give true, because the comparisons are strict.
     */
    public boolean isOutsideView(View view, MotionEvent ev) {
        if (view != null) {
            if (view instanceof EditText) {
                int[] l = {0, 0};
                view.getLocationInWindow(l);
                int left = l[0], top = l[1], bottom = top + view.getHeight(),
                        right = left + view.getWidth();
                if (ev.getX() > left && ev.getX() < right
                        && ev.getY() > top && ev.getY() < bottom) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

}
