/*
 * Static holders for the two arrays Login receives, read by other screens through the getters.
 * Being static, they last for the life of the process and are shared by every screen.
 */
package com.yw.bbt.util;

import org.json.JSONArray;

/**
 * Holds what Login received for the signed-in user: the device list (id, name, model of each)
 * and the command list (id and sendCommand of each). Both are empty until login.
 */
public class Application extends android.app.Application {
    /**
     * They start as empty arrays rather than null, so code that reads them before login sees a
     * length of 0.
     */
    private static JSONArray deviceList = new JSONArray();
    private static JSONArray commandList = new JSONArray();

    public static JSONArray getDeviceList() {
        return deviceList;
    }

    public static void setDeviceList(JSONArray list) {
        deviceList = list;
    }

    public static JSONArray getCommandList() {
        return commandList;
    }

    public static void setCommandList(JSONArray list) {
        commandList = list;
    }
}
