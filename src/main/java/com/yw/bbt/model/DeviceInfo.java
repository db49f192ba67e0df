/*
 * A plain holder of one device's position and state, with public fields and no logic. Fields a
 * screen does not fill keep the Java defaults: 0, false or null.
 */
package com.yw.bbt.model;

/**
 * A device's position and state as a screen reads it from the server. Each screen fills the
 * fields it shows.
 */
public class DeviceInfo {
    public int id;
    public String name;
    public String positionTime;
    public double lat;
    public double lng;
    public String course;
    public double speed;
    public boolean stopped;
    /** Minutes the device has been stopped. */
    public String stopTime;
    /** 0 LBS, 1 BD+GPS, 2 WIFI. */
    public int locationType;
    public int status;
    /** The text after the dash of a "code-text" status. */
    public String statusDetail;
    /** The status whose icon a history point shows: 1 moving, 2 stationary. */
    public int iconType;
}
