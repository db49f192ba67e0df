/*
 * Checks each login outcome: an account with several devices opens Monitoring and a device login
 * opens Home, each storing the user type and the selected device in UserPrefs, while a wrong
 * password, an empty field or an unreachable server show a toast and start nothing.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.yw.bbt.activity.Home;
import com.yw.bbt.activity.Login;
import com.yw.bbt.activity.Monitoring;
import com.yw.bbt.util.Application;
import com.yw.bbt.util.UserPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Harness {

    @Test
    public void accountWithSeveralDevicesOpensMonitoringAndOneDeviceOpensHome() throws Exception {
        Intent next = next(login("family", "123456"));
        assertEquals(Monitoring.class.getName(), next.getComponent().getClassName());
        // The account's devices go to the application-wide list, and the first, 1001, becomes the
        // selection.
        assertEquals(2, Application.getDeviceList().length());
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, prefs.getUserType());
        assertEquals(1001, prefs.getDeviceId());

        next = next(login("151", "123456"));
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // A device login switches the stored user type from 0 to 1 and stores that device's model
        // and name.
        assertEquals(1, prefs.getUserType());
        assertEquals(151, prefs.getDeviceModel());
        assertEquals("Car", prefs.getDeviceName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        Login login = login("grandpa", "654321");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        Login login = login("grandpa", "");
        // Checked at once with no dialog shown, so the empty password is refused before any
        // request or loading dialog.
        assertEquals(login.getString(R.string.no_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndNoAnswer() throws Exception {
        // With the server stopped the request fails, and the stored device id stays 0.
        server.stop();
        Login login = login("grandpa", "123456");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.getdataerror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, UserPrefs.getInstance(login).getDeviceId());
    }
}
