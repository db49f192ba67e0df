/*
 * Drives the History screen and the replay it opens, against the harness's server, with the
 * grandpa login redirected to device 1001. Each test signs in, taps the History tile, sets the
 * range and the line and LBS boxes, and taps show. It reads the intent that starts
 * DeviceHistoryView, then opens it and counts history markers and polylines on its Baidu map. The
 * expected counts and parking times all come from device 1001's six fixes, placed 200, 180, 170,
 * 80, 70 and 10 minutes before now; the one at 80 is the only type 0 fix.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.yw.bbt.activity.DeviceHistory;
import com.yw.bbt.activity.DeviceHistoryView;
import com.yw.bbt.activity.Home;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceHistoryTest extends Harness {
    private DeviceHistory history;

    /** Grandpa follows Lily's watch (model 156, six fixes in the last 200 minutes). */
    @Override
    protected String data() {
        // Exact text replace on the fixture: if the spelling of the devices array in data()
        // changes, nothing is replaced and grandpa keeps device 1003.
        return super.data().replace("\"devices\":[1003]", "\"devices\":[1001]");
    }

    /** Signs in and taps Home's History tile. */
    private DeviceHistory openHistory() throws Exception {
        return open(openTile(signIn("grandpa"), R.string.History));
    }

    /** Sets the range (GMT+8, the account's zone) and boxes and taps show; returns the intent. */
    private Intent show(long from, long to, boolean line, boolean lbs) {
        // The screen's fields are filled in GMT+8 to match the accounts' 8:00 zone, while the
        // fixture times are UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        ((TextView) history.findViewById(R.id.textView_start)).setText(format.format(new Date(from)));
        ((TextView) history.findViewById(R.id.textView_end)).setText(format.format(new Date(to)));
        ((CheckBox) history.findViewById(R.id.checkBox_showline)).setChecked(line);
        ((CheckBox) history.findViewById(R.id.checkBox_showlbs)).setChecked(lbs);
        history.findViewById(R.id.button_show).performClick();
        // Returns the intent without opening it, so the tests can check its extras first.
        return next(history);
    }

    private Intent showLastDay(boolean line, boolean lbs) {
        long now = System.currentTimeMillis();
        // The format drops seconds, so the extra minute keeps now inside the range once truncated.
        return show(now - 24 * 3600000L, now + 60000, line, lbs);
    }

    /** Opens the replay and waits for its history markers. */
    private DeviceHistoryView replay(Intent intent) throws Exception {
        DeviceHistoryView view = open(intent);
        // Markers arrive after the server answers, so the looper is idled until at least one
        // shows.
        waitFor(() -> count(map(view), POINT) > 0);
        return view;
    }

    private static BaiduMap map(DeviceHistoryView view) {
        return ((MapView) view.findViewById(R.id.bmapsView)).getMap();
    }

    /** History markers (the moving position marker has a device icon). */
    private static final Predicate<Overlay> POINT = o -> o instanceof Marker
            && ((Marker) o).getIcon().getResourceId() == R.drawable.marker;
    private static final Predicate<Overlay> LINE = o -> o instanceof Polyline;

    private static long count(BaiduMap map, Predicate<Overlay> kind) {
        return map.getOverlays().stream().filter(kind).count();
    }

    @Test
    public void rangeAndBoxesOpenTheReplayWithMarkersAndLine() throws Exception {
        history = openHistory();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date();
        String end = ((TextView) history.findViewById(R.id.textView_end)).getText().toString();
        // The default end is the current minute, or the previous one if the clock turned a minute
        // after opening.
        assertTrue(end, end.equals(format.format(now)) || end.equals(format.format(new Date(now.getTime() - 60000))));
        // The default start is midnight of the end's day: the first 11 characters are "yyyy-MM-dd
        // ".
        assertEquals(end.substring(0, 11) + "00:00",
                ((TextView) history.findViewById(R.id.textView_start)).getText().toString());
        assertTrue(((CheckBox) history.findViewById(R.id.checkBox_showline)).isChecked());
        assertTrue(((CheckBox) history.findViewById(R.id.checkBox_showlbs)).isChecked());

        Intent intent = showLastDay(true, true);
        assertEquals(DeviceHistoryView.class.getName(), intent.getComponent().getClassName());
        assertEquals(((TextView) history.findViewById(R.id.textView_start)).getText().toString(),
                intent.getStringExtra("start"));
        assertEquals(((TextView) history.findViewById(R.id.textView_end)).getText().toString(),
                intent.getStringExtra("end"));
        assertTrue(intent.getBooleanExtra("showline", false));
        assertTrue(intent.getBooleanExtra("showlbs", false));
        BaiduMap all = map(replay(intent));
        assertEquals(6, count(all, POINT));
        assertEquals(1, count(all, LINE));
        // The polyline is the first overlay, with one point per fix.
        assertEquals(6, ((Polyline) all.getOverlays().get(0)).getPoints().size());

        intent = showLastDay(false, false);
        assertFalse(intent.getBooleanExtra("showline", true));
        assertFalse(intent.getBooleanExtra("showlbs", true));
        // The LBS fix 80 minutes ago is left out.
        BaiduMap gps = map(replay(intent));
        assertEquals(5, count(gps, POINT));
        assertEquals(0, count(gps, LINE));

        // A single fix has no line to draw.
        DeviceHistoryView single = replay(show(now.getTime() - 15 * 60000L, now.getTime() + 60000, true, true));
        // From 15 minutes ago only the fix at 10 minutes falls inside; unlike an empty range, this
        // leaves the screen open.
        assertEquals(1, count(map(single), POINT));
        assertEquals(0, count(map(single), LINE));
        assertFalse(single.isFinishing());
    }

    @Test
    public void replayRunsToTheEndAndShowsParkingTime() throws Exception {
        history = openHistory();
        DeviceHistoryView view = replay(showLastDay(true, true));
        BaiduMap map = map(view);
        CheckBox play = view.findViewById(R.id.checkBox_play);
        SeekBar seek = view.findViewById(R.id.seekBar_play);
        // Six fixes give seek positions 0 to 5.
        assertEquals(5, seek.getMax());
        play.performClick();
        // The seek bar is locked while playing and unlocked once play unchecks itself at the last
        // fix.
        assertFalse(seek.isEnabled());
        waitFor(() -> !play.isChecked());
        assertEquals(5, seek.getProgress());
        assertTrue(seek.isEnabled());
        // The moving position marker is the last overlay; 22.55 is the fix 10 minutes ago.
        Marker position = (Marker) map.getOverlays().get(map.getOverlays().size() - 1);
        assertEquals(22.55, position.getPosition().latitude, 1e-9);
        assertTrue(position.isVisible());
        TextView popup = map.getInfoWindow().getView().findViewById(R.id.textcache);
        assertFalse(popup.getText().toString().contains(view.getString(R.string.parkingTime)));

        // Standing from 170 to 70 minutes ago (the next moving fix); then 10 minutes from 80.
        seek.setProgress(2);
        // Position 2 is the fix at 170 minutes: 170 minus 70 is 100 minutes, shown as 1 hour 40
        // minutes, and the standing fix at 80 in between does not end the stop.
        assertEquals(22.54, position.getPosition().latitude, 1e-9);
        String parked = "\n" + view.getString(R.string.parkingTime) + ":";
        assertTrue(popup.getText().toString(), popup.getText().toString().endsWith(parked
                + "1" + view.getString(R.string.hour) + "40" + view.getString(R.string.minute)));
        seek.setProgress(3);
        assertEquals(22.5401, position.getPosition().latitude, 1e-9);
        assertTrue(popup.getText().toString().endsWith(parked + "10" + view.getString(R.string.minute)));
    }

    @Test
    public void emptyRangeSaysNoResultAndCloses() throws Exception {
        history = openHistory();
        // No fix is that old, so the replay gets nothing, toasts no_result and finishes itself.
        long yearAgo = System.currentTimeMillis() - 365 * 24 * 3600000L;
        DeviceHistoryView view = open(show(yearAgo, yearAgo + 3600000L, true, true));
        waitFor(view::isFinishing);
        assertEquals(view.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }
}
