/*
 * Keeps the signed-in user's and the current device's fields in the private SharedPreferences file
 * "user", one key per field, behind one shared instance. Each getter falls back to a fixed default
 * (0, "" or "8:00") for a key never written. Each setter writes one key with apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.yw.bbt.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user and the current device, kept in SharedPreferences. User type 0 is an
 * account with a device list, 1 a device signed in by itself.
 */
public class UserPrefs {
    /**
     * Cached across calls; getInstance replaces it when the application context changes.
     */
    private static UserPrefs instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private UserPrefs(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static synchronized UserPrefs getInstance(Context context) {
        // Only the application context is kept, so the singleton never holds on to an Activity.
        Context appContext = context.getApplicationContext();
        // A different application object gets a fresh instance, so preferences are never read
        // through an older application's context.
        if (instance == null || instance.appContext != appContext) {
            instance = new UserPrefs(appContext);
        }
        return instance;
    }

    /**
     * Returns 0 until setUserId has stored a value.
     */
    public int getUserId() {
        return prefs.getInt("userId", 0);
    }

    public void setUserId(int userId) {
        prefs.edit().putInt("userId", userId).apply();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public void setUserName(String userName) {
        prefs.edit().putString("userName", userName).apply();
    }

    /**
     * Defaults to 0, the account type in the class comment, until setUserType runs.
     */
    public int getUserType() {
        return prefs.getInt("userType", 0);
    }

    public void setUserType(int userType) {
        prefs.edit().putInt("userType", userType).apply();
    }

    public int getDeviceId() {
        return prefs.getInt("deviceId", 0);
    }

    public void setDeviceId(int deviceId) {
        prefs.edit().putInt("deviceId", deviceId).apply();
    }

    public String getDeviceName() {
        return prefs.getString("deviceName", "");
    }

    public void setDeviceName(String deviceName) {
        prefs.edit().putString("deviceName", deviceName).apply();
    }

    public int getDeviceModel() {
        return prefs.getInt("deviceModel", 0);
    }

    public void setDeviceModel(int model) {
        prefs.edit().putInt("deviceModel", model).apply();
    }

    /** The account's time zone as the server takes it, e.g. "8:00". */
    public String getTimeZone() {
        return prefs.getString("timeZone", "8:00");
    }

    public void setTimeZone(String timeZone) {
        prefs.edit().putString("timeZone", timeZone).apply();
    }

    /** 0 Baidu map (DeviceTracking), 1 the other map (DeviceTrackingG). */
    public int getMapType() {
        // Read only here; the default 0 picks the first map in the list above.
        return prefs.getInt("mapType", 0);
    }

    /** Alarm types the status poll leaves out, as the server takes them; empty for none. */
    public String getFilterWarn() {
        return prefs.getString("filterWarn", "");
    }

    public void setCommand(String command) {
        prefs.edit().putString("command", command).apply();
    }

    public String getMonitorNumber() {
        return prefs.getString("monitorNumber", "");
    }

    public void setMonitorNumber(String number) {
        prefs.edit().putString("monitorNumber", number).apply();
    }

    public String getCallCenterNumber() {
        return prefs.getString("callCenterNumber", "");
    }

    public void setCallCenterNumber(String number) {
        prefs.edit().putString("callCenterNumber", number).apply();
    }
}
