/*
 * Drives the Home screen to check which tiles each signed-in account gets, where each tile and the
 * alarm banner lead, and how the back key and logout behave. The data() override gives device 1001
 * its own login before any test signs in, and keeps the served text so the banner test can read
 * the expected alarm from it. tiles() and titles() walk the same table row by row, so their list
 * indices match grid positions from left to right and top to bottom.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.bbt.activity.AlarmSet;
import com.yw.bbt.activity.DataSheet;
import com.yw.bbt.activity.DeviceHistory;
import com.yw.bbt.activity.DeviceMessage;
import com.yw.bbt.activity.DeviceTracking;
import com.yw.bbt.activity.DeviceZone;
import com.yw.bbt.activity.Home;
import com.yw.bbt.activity.Login;
import com.yw.bbt.activity.Setting;
import com.yw.bbt.activity.VoiceComm;
import com.yw.bbt.service.Alert;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends Harness {
    /**
     * Holds the exact text last returned by data(); the banner test parses it to build the line it
     * expects.
     */
    private String data;

    /** Device 1001 (model 156, with an SOS alarm) gets a device login "156". */
    @Override
    protected String data() {
        // Matching the opening brace together with the id means only the object that starts with
        // id 1001 gets the login fields.
        data = super.data().replace("{\"id\":1001,",
                "{\"id\":1001,\"loginName\":\"156\",\"password\":\"123456\",");
        return data;
    }

    /** The tiles of the first page in order: their tap targets, null for a blank cell. */
    private static List<View> tiles(Home home) {
        ViewGroup table = home.findViewById(R.id.home_tableLayout_left);
        List<View> tiles = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Each cell's first child is the tile; a blank cell holds something that is not a
                // ViewGroup, and null keeps its place so indices still match the grid.
                View cell = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                tiles.add(cell instanceof ViewGroup ? cell : null);
            }
        }
        return tiles;
    }

    private static List<String> titles(Home home) {
        List<String> titles = new ArrayList<>();
        for (View tile : tiles(home)) {
            titles.add(tile == null ? "" : ((TextView) ((ViewGroup) tile).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    private static String started(Home home) {
        // Reads the next activity recorded as started from the home screen; a click that started
        // nothing leaves null here and fails with a NullPointerException.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void watchTilesOpenTheirScreensAndTheAlarmBannerOpensMessages() throws Exception {
        Home home = signIn("156");
        assertEquals(strings(R.string.Tracking, R.string.voice_intercom, R.string.History, R.string.Electronic,
                R.string.AlarmSetting, R.string.Command, R.string.heart_blood, R.string.DeviceMessage,
                R.string.logout), titles(home));
        List<View> tiles = tiles(home);
        List<Class<?>> screens = Arrays.asList(DeviceTracking.class, VoiceComm.class, DeviceHistory.class,
                DeviceZone.class, AlarmSet.class, Setting.class, DataSheet.class, DeviceMessage.class);
        // Tile i pairs with screen i by index; logout at index 8 is left out because it opens a
        // dialog instead of a screen.
        for (int i = 0; i < screens.size(); i++) {
            tiles.get(i).performClick();
            assertEquals(screens.get(i).getName(), started(home));
        }
        tiles.get(8).performClick();
        assertEquals(home.getString(R.string.sure_to_logout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        View banner = home.findViewById(R.id.linearlayout_alarm);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        JSONObject alarm = new JSONObject(data).getJSONArray("devices").getJSONObject(0)
                .getJSONArray("alarms").getJSONObject(0);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The expected time is the first alarm's stored time moved forward eight hours and
        // formatted in the same pattern, followed by " SOS".
        String local = LocalDateTime.parse(alarm.getString("time"), format).plusHours(8).format(format);
        assertEquals(local + " SOS", ((TextView) home.findViewById(R.id.textView_alarm)).getText().toString());
        banner.performClick();
        assertEquals(DeviceMessage.class.getName(), started(home));
    }

    @Test
    public void trackerTilesArePaddedAndTheTitleShowsTheStatus() throws Exception {
        Home home = signIn("grandpa");
        // The tracker account gets seven tiles; the two zeros stand for the blank cells after
        // logout, which titles() reports as empty strings.
        assertEquals(strings(R.string.Tracking, R.string.History, R.string.Electronic, R.string.AlarmSetting,
                R.string.Command, R.string.DeviceMessage, R.string.logout, 0, 0), titles(home));
        TextView title = home.findViewById(R.id.textView_Title);
        // The title joins the device name, its motion state and the battery level; it is polled
        // because it changes after the screen opens.
        String expected = "Grandpa " + home.getString(R.string.stationary) + " Battery 80%";
        waitFor(() -> expected.equals(title.getText().toString()));
        assertEquals(View.GONE, home.findViewById(R.id.linearlayout_alarm).getVisibility());
    }

    @Test
    public void alertServiceAndPermissionsThenBackAsksAndLogoutStopsTheService() throws Exception {
        Home home = signIn("grandpa");
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(Alert.class.getName(), service.getComponent().getClassName());
        // The intent only records the start request, so the service is built from it and given one
        // start command to show that it runs with a foreground notification.
        Alert alert = Robolectric.buildService(Alert.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(alert).getLastForegroundNotification());
        // Only requires these three permissions to be among those asked for; the same request may
        // hold others.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                        Manifest.permission.RECORD_AUDIO)));

        // Back returns true, so Home consumes it and asks before exiting; cancelling keeps the
        // screen open for the rest of the test.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.sure_to_exit), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Other keys, such as volume, go on to their default handling.
        assertFalse(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // Index 6 is logout in the tracker layout; confirming it must stop the alert service,
        // finish Home and open Login.
        tiles(home).get(6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(home::isFinishing);
        assertEquals(Alert.class.getName(),
                shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertEquals(Login.class.getName(), started(home));
    }
}
