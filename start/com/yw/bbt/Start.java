/*
 * Drives one sign-in from start to finish. The server is bound to the port the app itself calls,
 * and the finally block stops it on every way out. Work posted to the main looper runs only when
 * the test idles it by hand, which happens in two timed loops. The first loop waits until Login
 * starts another activity or shows a toast; the second gives the new screen a fixed spell to
 * settle. Only then does print walk the views of whichever screen was reached.
 */
package com.yw.bbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.yw.bbt.activity.Login;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.TrackingServer;

/**
 * Starts the app the way a user does, with Robolectric as its host: the tracking server stand-in
 * on the sample data (or -Ddata=FILE), then Login, signs in with -Daccount and -Dpassword, and
 * prints the screen it reaches: the activity's name and its visible texts.
 * Run: mvn -q test -Dtest=Start -Daccount=family -Dpassword=123456
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String address = RuntimeEnvironment.getApplication().getString(R.string.server_address);
        TrackingServer server = TrackingServer.start(
                new File(System.getProperty("data", "stubs/server/sample-data.json")),
                Uri.parse(address).getPort());
        try {
            // setup() runs create, start, postCreate, resume and visible, so the views looked up
            // by id below are already inflated and attached.
            Activity login = Robolectric.buildActivity(Login.class).setup().get();
            ((EditText) login.findViewById(R.id.editText_name)).setText(System.getProperty("account", ""));
            ((EditText) login.findViewById(R.id.editText_password)).setText(System.getProperty("password", ""));
            // The outcome of the click is not read here, because anything it posts to the main
            // thread runs only when the loop below idles the main looper.
            login.findViewById(R.id.button_login).performClick();

            Intent next = null;
            // Ten seconds of wall-clock time; the loop ends at the first of three things: an
            // activity was started, a toast was shown, or the deadline passed.
            long deadline = System.currentTimeMillis() + 10000;
            while (next == null && ShadowToast.getLatestToast() == null
                    && System.currentTimeMillis() < deadline) {
                // Runs the tasks queued on the main looper so far; without this, nothing posted to
                // the UI thread would ever be handled.
                shadowOf(Looper.getMainLooper()).idle();
                // Robolectric removes the intent from its queue when handing it out, so each call
                // gives the next recorded start or null.
                next = shadowOf(login).getNextStartedActivity();
                // Lets wall-clock time pass toward the deadline without spinning while other
                // threads do their work.
                Thread.sleep(50);
            }
            // No activity was started in time, so Login itself is printed, together with any toast
            // it showed.
            if (next == null) {
                print(login);
                return;
            }
            // Robolectric records the intent but does not launch it, so the activity is built here
            // from the intent's class name and extras; an intent without an explicit component
            // would give null at getComponent.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent()
                    .getClassName()).asSubclass(Activity.class), next).setup().get();
            // A fixed three-second settle with no exit condition: whatever the screen posts in
            // that time is handled before printing, and anything later is missed.
            deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            print(screen);
        } finally {
            // Runs on every way out, including the early return and any exception, so the port is
            // free for the next run.
            server.stop();
        }
    }

    /**
     * The toast printed is the newest one shown during the whole run, not necessarily one made by
     * this activity.
     */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE is skipped together with its
     * whole subtree, because a hidden parent hides its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, and fields that use PasswordTransformationMethod are
        // skipped so the typed password stays out of the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)) {
            System.out.println(((TextView) view).getText());
        }
        // Map content is not made of child views, so markers are read from the map's overlay list
        // in the order they were added; polylines and other overlay types are not printed.
        if (view instanceof MapView) {
            MapView map = (MapView) view;
            for (Overlay overlay : map.getMap().getOverlays()) {
                if (overlay instanceof Marker) {
                    LatLng position = ((Marker) overlay).getPosition();
                    System.out.println("marker at " + position.latitude + ", " + position.longitude);
                }
            }
            // The info window's view is kept by the map rather than placed in the view tree, so it
            // is walked separately here with the same visibility rule.
            InfoWindow window = map.getMap().getInfoWindow();
            if (window != null) {
                printTexts(window.getView());
            }
        }
        // MapView is a FrameLayout, so after the map's markers and info window, its own child
        // views are walked as well.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
