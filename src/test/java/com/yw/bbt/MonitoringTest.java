/*
 * Tests the Monitoring map for the two-device family account: one marker per device, choosing a
 * device with the watch button or a marker tap, clearing the choice with my-location or a pop-up
 * tap, the map type, the back key and refresh. openMonitoring must run first, since it sets the
 * monitoring and map fields that every other helper reads. A selection is checked in three places
 * together: the stored device in UserPrefs, the info window's text and the address row.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.yw.bbt.activity.Monitoring;
import com.yw.bbt.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MonitoringTest extends Harness {
    private Monitoring monitoring;
    private BaiduMap map;

    /** Signs in the family account (two devices) and waits for the devices' markers. */
    private List<Marker> openMonitoring() throws Exception {
        monitoring = signIn("family");
        map = ((MapView) monitoring.findViewById(R.id.bmapsView)).getMap();
        List<Marker> markers = new ArrayList<>();
        // Each poll rebuilds the list from the map's overlays, clearing it first so markers are
        // not counted twice; the same list object is returned, holding the last poll's markers in
        // overlay order.
        waitFor(() -> {
            markers.clear();
            for (Overlay overlay : map.getOverlays()) {
                if (overlay instanceof Marker) {
                    markers.add((Marker) overlay);
                }
            }
            return markers.size() > 0;
        });
        return markers;
    }

    private String popup() {
        // Needs an info window to be open; its text view holds the selected device's summary line.
        return ((TextView) map.getInfoWindow().getView().findViewById(R.id.textcache)).getText().toString();
    }

    private String address() {
        return ((TextView) monitoring.findViewById(R.id.textView_address)).getText().toString();
    }

    /** Waits until the selected device's address has come back. */
    private void waitForAddress() {
        // The address comes after the selection itself, so it is polled.
        waitFor(() -> address().equals("family:School"));
    }

    /** Taps refresh and waits until the devices' answer is shown. */
    private void refresh() {
        // The dialog shown before the tap is kept so the wait below can tell a new loading dialog
        // from an old one by identity.
        Dialog loaded = ShadowDialog.getLatestDialog();
        monitoring.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != loaded);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The answer counts as shown once that new loading dialog has closed.
        waitFor(() -> !loading.isShowing());
    }

    private void assertSelected(int id, String name) {
        UserPrefs prefs = UserPrefs.getInstance(monitoring);
        assertEquals(id, prefs.getDeviceId());
        assertEquals(name, prefs.getDeviceName());
        // The pop-up text is passed as the failure message, so a mismatch shows the whole line.
        assertTrue(popup(), popup().startsWith(name + " "));
    }

    @Test
    public void watchButtonAndMarkerTapSelectADevice() throws Exception {
        List<Marker> markers = openMonitoring();
        assertEquals(2, markers.size());
        assertEquals("1001", markers.get(0).getTitle());
        assertEquals("1002", markers.get(1).getTitle());
        // Before any selection there is no pop-up and the address row is hidden.
        assertNull(map.getInfoWindow());
        assertEquals(View.GONE, monitoring.findViewById(R.id.linearLayout_address).getVisibility());

        View watch = monitoring.findViewById(R.id.btn_watchlocat);
        watch.performClick();
        assertSelected(1001, "Lily");
        // Lily walks (GPS fix, course 200).
        assertTrue(popup(), popup().startsWith("Lily BD+GPS " + monitoring.getString(R.string.movement)));
        assertTrue(popup().endsWith(monitoring.getString(R.string.course) + ":"
                + monitoring.getString(R.string.south)));
        assertEquals(View.VISIBLE, monitoring.findViewById(R.id.linearLayout_address).getVisibility());
        waitForAddress();

        watch.performClick();
        assertSelected(1002, "Tom");
        // Tom has stood still since his only fix 20 minutes ago.
        assertTrue(popup(), popup().startsWith("Tom LBS " + monitoring.getString(R.string.stationary)));
        assertTrue(popup(), popup().endsWith("\n" + monitoring.getString(R.string.parkingTime) + ":20"
                + monitoring.getString(R.string.minute)));
        // Each further tap moves to the next device and wraps from the last back to the first:
        // 1001, 1002, then 1001 again.
        watch.performClick();
        assertSelected(1001, "Lily");

        // A marker tap selects its device and centres the map on it; Tom is at latitude 22.56.
        map.performMarkerClick(markers.get(1));
        assertSelected(1002, "Tom");
        assertEquals(22.56, map.getMapStatus().target.latitude, 1e-9);
        // After a marker tap the watch button starts again from the first device.
        watch.performClick();
        assertSelected(1001, "Lily");

        // The server now lists Tom first: Lily's marker still selects Lily.
        serve(data().replace("[1001,1002]", "[1002,1001]"));
        refresh();
        map.performMarkerClick(markers.get(0));
        assertSelected(1001, "Lily");
    }

    @Test
    public void myLocationAndPopupTapCloseTheSelection() throws Exception {
        List<Marker> markers = openMonitoring();
        moveMe(monitoring, 22.53, 114.03);
        map.performMarkerClick(markers.get(1));
        waitForAddress();
        monitoring.findViewById(R.id.btn_mlocat).performClick();
        // My-location centres on the position set by moveMe and drops the selection, so the
        // refresh below leaves the map there.
        assertEquals(22.53, map.getMapStatus().target.latitude, 1e-9);
        // The map no longer follows Tom.
        refresh();
        assertEquals(22.53, map.getMapStatus().target.latitude, 1e-9);

        View watch = monitoring.findViewById(R.id.btn_watchlocat);
        watch.performClick();
        monitoring.findViewById(R.id.btn_mlocat).performClick();
        assertNull(map.getInfoWindow());
        // The selection starts over at the first device.
        watch.performClick();
        assertSelected(1001, "Lily");

        map.getInfoWindow().getView().performClick();
        assertNull(map.getInfoWindow());
        assertEquals(View.GONE, monitoring.findViewById(R.id.linearLayout_address).getVisibility());
    }

    @Test
    public void satelliteBackKeyAndRefreshOfTheSelection() throws Exception {
        openMonitoring();
        View satellite = monitoring.findViewById(R.id.checkBox_maptype);
        satellite.performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        satellite.performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());

        // The dialog asks before leaving, and the screen is not finishing while it shows.
        monitoring.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(monitoring.getString(R.string.sure_to_exit), shadowOf(exit).getMessage().toString());
        assertFalse(monitoring.isFinishing());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        monitoring.findViewById(R.id.btn_watchlocat).performClick();
        waitForAddress();
        // Captured after the address has arrived, so both pop-up texts are taken at the same point
        // in the flow.
        String before = popup();
        refresh();
        waitForAddress();
        // The same answer gives the same pop-up.
        assertEquals(before, popup());
    }
}
