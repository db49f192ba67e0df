/*
 * Opens EditClock directly with the type, time and week-mask extras that the alarm list would
 * send, and checks its title, week row and result. Type "2" shows the week boxes and returns the
 * time with the edited mask. Types "1" and "0" hide them and return the time alone, and back
 * cancels with no result.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.yw.bbt.activity.EditClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EditClockTest extends Harness {

    /** Opens EditClock with the extras Clock sends. */
    private EditClock edit(String type, String time, String str) throws ClassNotFoundException {
        // All extras are strings, the type included.
        return open(new Intent(RuntimeEnvironment.getApplication(), EditClock.class)
                .putExtra("type", type).putExtra("time", time).putExtra("str", str));
    }

    private static String title(EditClock clock) {
        return ((TextView) clock.findViewById(R.id.tv_Title)).getText().toString();
    }

    @Test
    public void customAlarmReturnsTheTimeAndTheToggledWeekMask() throws Exception {
        // The mask reads Sunday first: from "1000001", clearing Sunday and ticking Monday and
        // Wednesday gives "0101001", with Saturday kept.
        EditClock clock = edit("2", "7:05", "1000001");
        assertEquals(clock.getString(R.string.customer), title(clock));
        assertEquals(View.VISIBLE, clock.findViewById(R.id.ll_week).getVisibility());
        CheckBox sunday = clock.findViewById(R.id.cb_sun);
        assertTrue(sunday.isChecked());
        TimePicker picker = clock.findViewById(R.id.tp);
        picker.setHour(9);
        picker.setMinute(3);
        sunday.performClick();
        clock.findViewById(R.id.cb_mon).performClick();
        clock.findViewById(R.id.cb_wed).performClick();
        clock.findViewById(R.id.btn_submit).performClick();

        assertTrue(clock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clock).getResultCode());
        Intent result = shadowOf(clock).getResultIntent();
        // The time comes back zero-padded from the picker, whatever format came in.
        assertEquals("09:03", result.getStringExtra("time"));
        assertEquals("0101001", result.getStringExtra("str"));

        // A custom alarm kept without a week mask starts with no day ticked.
        EditClock bare = edit("2", "6:00", null);
        // A null mask is read as all days off, so ticking Friday sets only the sixth character.
        bare.findViewById(R.id.cb_fri).performClick();
        bare.findViewById(R.id.btn_submit).performClick();
        assertEquals("0000010", shadowOf(bare).getResultIntent().getStringExtra("str"));
    }

    @Test
    public void singleAndDailyAlarmsReturnOnlyTheTimeAndBackReturnsNothing() throws Exception {
        EditClock daily = edit("1", "23:45", "0000000");
        assertEquals(daily.getString(R.string.daily_clock), title(daily));
        assertEquals(View.GONE, daily.findViewById(R.id.ll_week).getVisibility());
        daily.findViewById(R.id.btn_submit).performClick();
        Intent result = shadowOf(daily).getResultIntent();
        assertEquals("23:45", result.getStringExtra("time"));
        // Daily alarms return no week mask at all, even when one was sent.
        assertFalse(result.hasExtra("str"));

        EditClock single = edit("0", "6:30", null);
        assertEquals(single.getString(R.string.single_clock), title(single));
        single.findViewById(R.id.button_back).performClick();
        assertTrue(single.isFinishing());
        // Back finishes without setting a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(single).getResultCode());
    }
}
