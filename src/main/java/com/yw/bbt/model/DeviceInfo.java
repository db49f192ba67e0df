package com.yw.bbt.model;

/**
 * A device's position and state as one screen reads it from the server. Each screen fills and
 * reads its own fields.
 */
public class DeviceInfo {
    // DeviceTracking
    public int deviceId;
    public String name;
    public String positionTime;
    public double lat;
    public double lng;
    public String course;
    public double speed;
    public boolean isStop;
    public int locationType;
    public int status;
    public String statusText;

    // DeviceHistoryView
    public String time;
    public double latitude;
    public double longitude;
    public boolean stopped;
    public String stopTime;
    public int iconType;

    // Monitoring
    public int id;
    public int locType;
    public boolean parked;
    public String parkedMinutes;
    public String statusDetail;
}
