package com.yw.bbt.activity;

/**
 * The tracking screen under the name Home opens for map type 1; it is DeviceTracking unchanged.
 */
public class DeviceTrackingG extends DeviceTracking {
}
