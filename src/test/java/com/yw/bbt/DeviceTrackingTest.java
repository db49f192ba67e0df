/*
 * Drives the Tracking screen against the harness's server. The grandpa login shows device 1003's
 * single fix, 40 minutes old and on the Park place, as a marker with an info window and an
 * address. Simulated phone fixes from moveMe then add a line, a distance and the phone's location,
 * and the location button cycles the camera. Other checks cover zoom limits, the satellite toggle,
 * navigation to an installed maps app, locate commands read back through the server's GetResponse,
 * and the offline toast for device login 155.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.yw.bbt.activity.DeviceTracking;
import com.yw.bbt.activity.Home;
import com.yw.bbt.util.DeviceResources;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceTrackingTest extends Harness {

    /** Signs in, taps Home's first tile (Tracking) and waits for the device's marker. */
    private DeviceTracking track(String name) throws Exception {
        DeviceTracking tracking = open(openTile(signIn(name), R.string.Tracking));
        // The position comes from the server, so the looper is idled until the device marker
        // exists.
        waitFor(() -> find(map(tracking), Marker.class) != null);
        return tracking;
    }

    private static BaiduMap map(DeviceTracking tracking) {
        return ((MapView) tracking.findViewById(R.id.bmapsView)).getMap();
    }

    /**
     * Returns the first overlay of the type in map order, or null.
     */
    private static <T extends Overlay> T find(BaiduMap map, Class<T> type) {
        for (Overlay overlay : map.getOverlays()) {
            if (type.isInstance(overlay)) {
                return type.cast(overlay);
            }
        }
        return null;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void assertAt(double lat, double lng, LatLng position) {
        assertEquals(lat, position.latitude, 1e-6);
        assertEquals(lng, position.longitude, 1e-6);
    }

    @Test
    public void deviceMarkerPopupAddressAndTheLineToMe() throws Exception {
        DeviceTracking tracking = track("grandpa");
        BaiduMap map = map(tracking);
        Marker marker = find(map, Marker.class);
        // Grandpa's device: WIFI fix 40 min ago at the park, standing, course 0.
        assertEquals(DeviceResources.getDeviceIcon(0, 2), marker.getIcon().getResourceId());
        assertAt(22.52, 114.04, marker.getPosition());
        String[] popup = text(map.getInfoWindow().getView().findViewById(R.id.textcache)).split("\n");
        // The first popup line joins the device name, the fix kind, the standing state and the
        // fixture's statusText.
        assertEquals("Grandpa WIFI " + tracking.getString(R.string.stationary) + " Battery 80%", popup[0]);
        // The time is shown in the account's zone (8:00).
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long shown = format.parse(popup[1]).getTime();
        // ago() writes seconds and the test runs moments later, so a minute's tolerance covers the
        // gap.
        assertEquals(System.currentTimeMillis() - 40 * 60000L, shown, 60000);
        assertEquals(tracking.getString(R.string.speed) + ":0.0Km/h  " + tracking.getString(R.string.course)
                + ":" + tracking.getString(R.string.north), popup[2]);
        // The fix lies exactly on the Park place, so the address resolves to it.
        waitFor(() -> text(tracking.findViewById(R.id.textView_address)).equals("Grandpa:Park"));
        String countdown = text(tracking.findViewById(R.id.textView_timeout));
        // The countdown must fit the refresh_timeout template with #n as a number.
        assertTrue(countdown, countdown.matches(tracking.getString(R.string.refresh_timeout).replace("#n", "\\d+")));
        assertNull(find(map, Polyline.class));
        // Without a phone location there is neither a line nor a distance row.
        assertEquals(View.GONE, tracking.findViewById(R.id.linearLayout_distance).getVisibility());

        moveMe(tracking, 22.53, 114.04);
        waitFor(() -> find(map, Polyline.class) != null);
        assertEquals(22.53, map.getLocationData().latitude, 1e-9);
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.linearLayout_distance).getVisibility());
        // 0.01° of latitude is about 1.1 km, shown as 1km.
        assertEquals(tracking.getString(R.string.distance_between_you_and_car) + " 1km",
                text(tracking.findViewById(R.id.textView_distance)));
        Polyline line = find(map, Polyline.class);
        // The line runs from the device to the phone.
        assertAt(22.52, 114.04, line.getPoints().get(0));
        assertAt(22.53, 114.04, line.getPoints().get(1));

        // Navigation hands the route to the installed maps app.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.baidu.BaiduMap";
        shadowOf(tracking.getPackageManager()).installPackage(maps);
        // Drains every activity started so far, so the next one read is the navigation.
        while (shadowOf(tracking).getNextStartedActivity() != null) {
            // Home's permission request
        }
        tracking.findViewById(R.id.button_carandperson).performClick();
        assertEquals("com.baidu.BaiduMap", shadowOf(tracking).getNextStartedActivity().getPackage());
    }

    @Test
    public void trackModeZoomLimitsAndSatellite() throws Exception {
        DeviceTracking tracking = track("grandpa");
        BaiduMap map = map(tracking);
        moveMe(tracking, 22.53, 114.04);
        waitFor(() -> find(map, Polyline.class) != null);
        View mode = tracking.findViewById(R.id.button_location);
        mode.performClick();
        // The first tap centres on the phone and keeps following it; the second centres on the
        // device.
        assertAt(22.53, 114.04, map.getMapStatus().target);
        moveMe(tracking, 22.535, 114.045);
        waitFor(() -> map.getMapStatus().target.latitude == 22.535);
        mode.performClick();
        assertAt(22.52, 114.04, map.getMapStatus().target);
        // Third tap: the midpoint of 22.52/114.04 and 22.535/114.045 is 22.5275/114.0425.
        mode.performClick();
        // Overview: both in view, centred between them.
        assertAt(22.5275, 114.0425, map.getMapStatus().target);

        View in = tracking.findViewById(R.id.button_zoomin);
        View out = tracking.findViewById(R.id.button_zoomout);
        // At most 30 taps; the loop stops as soon as the button disables at the maximum zoom.
        for (int i = 0; i < 30 && in.isEnabled(); i++) {
            in.performClick();
        }
        assertFalse(in.isEnabled());
        assertEquals(map.getMaxZoomLevel(), map.getMapStatus().zoom, 0);
        for (int i = 0; i < 30 && out.isEnabled(); i++) {
            out.performClick();
        }
        assertFalse(out.isEnabled());
        // Zooming out re-enables zoom in.
        assertTrue(in.isEnabled());
        assertEquals(map.getMinZoomLevel(), map.getMapStatus().zoom, 0);

        View satellite = tracking.findViewById(R.id.checkBox_maptype);
        satellite.performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        satellite.performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    private boolean commandSent(int id) {
        try {
            // State 0 counts as sent; checked exceptions become AssertionError so this can run
            // inside a waitFor lambda.
            return call("GetResponse", "CommandID=" + id).getInt("state") == 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refreshSendsALocateCommandAndReportsAnOfflineDevice() throws Exception {
        DeviceTracking tracking = track("grandpa");
        // The automatic command on opening is command 1; the refresh button sends the next one.
        waitFor(() -> commandSent(1));
        // The server numbers commands from 1 in each fresh run, so id 2 can only come from the
        // refresh tap.
        assertFalse(commandSent(2));
        tracking.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> commandSent(2));

        DeviceTracking offline = track("155");
        long idle = System.currentTimeMillis() + 500;
        // Idles half a second to show that opening the offline device's screen raises no toast by
        // itself.
        waitFor(() -> System.currentTimeMillis() > idle);
        assertNull(ShadowToast.getLatestToast());
        offline.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(offline.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
    }
}
