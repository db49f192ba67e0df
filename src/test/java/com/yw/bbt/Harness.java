/*
 * Base for the Robolectric screen tests. Before each test it grants location permissions, writes
 * data() to a temporary JSON file and starts TrackingServer on that file at the port of the app's
 * server_address. After each test it tears down every activity opened through open() and stops the
 * server. In between, tests sign in through Login, follow started intents with next() and
 * openTile(), open them with open(), and idle the main looper with waitFor() while the server's
 * HTTP answers arrive; call() reads the server's state directly. Subclasses change the fixtures by
 * overriding data() or by calling serve() mid-test.
 */
package com.yw.bbt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.bbt.activity.Login;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.TrackingServer;

/**
 * Starts the tracking server stand-in on a data file written for the test, signs in through
 * Login and opens screens from the intents the app sends, idling the main looper while the
 * server answers. Positions are placed relative to now (UTC), the accounts' zone is 8:00.
 * Logins: family (1001 model 156 and 1002 model 71, which never answers commands), grandpa
 * (1003 model 150), device logins 151 (1004 model 151) and 155 (1005 model 155, offline); all
 * with password 123456.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Replaced by serve() and stopped in stopAll.
     */
    protected TrackingServer server;
    /**
     * The base URL; call() appends the method name to it directly.
     */
    protected String address;
    /**
     * Every controller that open() builds, so stopAll can take each activity down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Granted before any screen starts, so location permission checks in the app find them
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        address = RuntimeEnvironment.getApplication().getString(R.string.server_address);
        // data() runs here, so every ago() time in the fixtures is measured from this moment.
        serve(data());
    }

    /** Starts the server on a data file holding the text, in place of the one running. */
    protected void serve(String text) throws IOException {
        // The old server is stopped first because the new one takes the same port.
        if (server != null) {
            server.stop();
        }
        File data = File.createTempFile("tracking", ".json");
        data.deleteOnExit();
        try (OutputStream out = new FileOutputStream(data)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The port comes from server_address, so the app's requests reach this server unchanged.
        server = TrackingServer.start(data, Uri.parse(address).getPort());
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : controllers) {
            // Activities are taken down in lifecycle order: pause, stop, destroy.
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the screen itself
            }
        }
        // The server stops only after every screen is gone.
        server.stop();
    }

    /** UTC "yyyy-MM-dd HH:mm:ss", minutes before now. */
    protected static String ago(int minutes) {
        // Fixture times are UTC, and the screens show them in the accounts' 8:00 zone; e.g.
        // ago(40) at 12:00 UTC gives 11:20:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /**
     * One JSON position: the time from ago(), then latitude, longitude, course, speed and type
     * written as given.
     */
    private static String fix(int minutesAgo, double lat, double lng, int course, int speed, int type) {
        return "{\"time\":\"" + ago(minutesAgo) + "\",\"lat\":" + lat + ",\"lng\":" + lng + ",\"course\":"
                + course + ",\"speed\":" + speed + ",\"type\":" + type + "}";
    }

    /**
     * Account device lists name device ids; devices that carry loginName and password can also
     * sign in on their own.
     */
    protected String data() {
        return "{\"accounts\":["
                + "{\"id\":1,\"name\":\"family\",\"password\":\"123456\",\"timeZone\":\"8:00\",\"devices\":[1001,1002]},"
                + "{\"id\":2,\"name\":\"grandpa\",\"password\":\"123456\",\"timeZone\":\"8:00\",\"devices\":[1003]}],"
                + "\"devices\":["
                + "{\"id\":1001,\"name\":\"Lily\",\"model\":156,\"sendCommand\":\"1-1-0-1-0\","
                + "\"alarms\":[{\"time\":\"" + ago(30) + "\",\"text\":\"SOS\"}],"
                + "\"settings\":{\"centerPhone\":\"111\",\"sos1\":\"222\",\"sos2\":\"333\",\"dhb\":\"Mum:444\","
                + "\"remind\":\"07:00-1\",\"uploadTime\":\"600\"},\"positions\":["
                + fix(200, 22.5300, 114.0500, 0, 0, 1) + "," + fix(180, 22.5350, 114.0550, 45, 20, 1) + ","
                + fix(170, 22.5400, 114.0600, 90, 0, 2) + "," + fix(80, 22.5401, 114.0601, 90, 0, 0) + ","
                + fix(70, 22.5450, 114.0650, 180, 15, 1) + "," + fix(10, 22.5500, 114.0700, 200, 30, 1) + "]},"
                + "{\"id\":1002,\"name\":\"Tom\",\"model\":71,\"answers\":false,\"sendCommand\":\"1-0-1-0-0\","
                + "\"positions\":[" + fix(20, 22.5600, 114.0800, 270, 0, 0) + "]},"
                + "{\"id\":1003,\"name\":\"Grandpa\",\"model\":150,\"statusText\":\"Battery 80%\","
                + "\"positions\":[" + fix(40, 22.5200, 114.0400, 0, 0, 2) + "]},"
                + "{\"id\":1004,\"name\":\"Car\",\"model\":151,\"loginName\":\"151\",\"password\":\"123456\","
                + "\"positions\":[" + fix(5, 22.5000, 114.0000, 10, 40, 1) + "]},"
                + "{\"id\":1005,\"name\":\"Old\",\"model\":155,\"loginName\":\"155\",\"password\":\"123456\","
                + "\"online\":false,\"positions\":[" + fix(600, 22.5100, 114.0100, 0, 0, 0) + "]}],"
                + "\"places\":[{\"name\":\"School\",\"lat\":22.5500,\"lng\":114.0700},"
                + "{\"name\":\"Park\",\"lat\":22.5200,\"lng\":114.0400}]}";
    }

    /**
     * Counts simulated fixes, to give each one a later elapsed time.
     */
    private int fixes;

    /** My phone's GPS fix, as the location client hands it on (one per 10 s update interval). */
    protected void moveMe(Activity activity, double lat, double lng) {
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(lat);
        me.setLongitude(lng);
        me.setAccuracy(10);
        me.setTime(System.currentTimeMillis());
        // Fix n is stamped n × 11 s after boot, so consecutive fixes are spaced wider than the 10
        // s interval.
        me.setElapsedRealtimeNanos(++fixes * 11_000_000_000L);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    protected static void waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled before each check, so queued callbacks run even on the first
            // try.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // A short sleep gives the server's threads time to answer between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the given one starts, passing over Home's permission request. */
    protected static Intent next(Activity activity) {
        // A one-slot array, since the lambda cannot assign a local.
        final Intent[] next = new Intent[1];
        // Each read consumes a started intent; those with no component, such as the permission
        // request, are skipped.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    /** Taps the Home tile with that title and waits for the screen it starts. */
    protected static Intent openTile(Activity home, int title) {
        ViewGroup table = home.findViewById(R.id.home_tableLayout_left);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Each cell's first child is the tile, and the tile's first child is the title
                // TextView that is compared.
                View cell = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
                if (cell instanceof ViewGroup && ((TextView) ((ViewGroup) cell).getChildAt(0)).getText()
                        .toString().equals(home.getString(title))) {
                    cell.performClick();
                    return next(home);
                }
            }
        }
        // A missing tile title fails the test.
        throw new AssertionError("no tile " + home.getString(title));
    }

    /** The strings of the ids, "" for 0. */
    protected static List<String> strings(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) {
            // Id 0 is not looked up, since it names no resource.
            list.add(id == 0 ? "" : RuntimeEnvironment.getApplication().getString(id));
        }
        return list;
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    protected <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class is taken from the explicit component, so implicit intents are refused.
        assertNotNull(intent.getComponent());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        controllers.add(controller);
        @SuppressWarnings("unchecked")
        T activity = (T) controller.setup().get();
        return activity;
    }

    /** Fills Login's fields and taps its button; Login itself is returned. */
    protected Login login(String name, String password) throws ClassNotFoundException {
        Login login = open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        ((EditText) login.findViewById(R.id.editText_name)).setText(name);
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Signs in and opens the screen Login goes to. */
    protected <T extends Activity> T signIn(String name) throws ClassNotFoundException {
        // Uses the password that all fixture logins share.
        return open(next(login(name, "123456")));
    }

    /** Calls a server method directly, as a check of what the server now holds. */
    protected JSONObject call(String method, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + method).openConnection();
        // setDoOutput makes this a POST carrying params as the raw body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(params.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            // The whole reply is read and parsed as one JSON object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
