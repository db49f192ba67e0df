/*
 * Maps a course and status to drawable and string ids. Both public methods go through sector, so
 * the icon and the direction name always agree for the same course.
 */
package com.yw.bbt.util;

import com.yw.bbt.R;

/**
 * Icons and direction names for a device. A course in degrees falls in one of eight 45-degree
 * sectors, north centred on 0: 338..22 north, 23..67 north-east, and so on clockwise.
 */
public class DeviceResources {

    private static final int[] MOVING_ICONS = {R.drawable.device_moving_n,
            R.drawable.device_moving_ne, R.drawable.device_moving_e, R.drawable.device_moving_se,
            R.drawable.device_moving_s, R.drawable.device_moving_sw, R.drawable.device_moving_w,
            R.drawable.device_moving_nw};

    private static final int[] DIRECTION_NAMES = {R.string.north, R.string.northeast,
            R.string.east, R.string.southeast, R.string.south, R.string.southwest, R.string.west,
            R.string.northwest};

    /** 0 north, 1 north-east, ... 7 north-west. */
    static int sector(int course) {
        // Brings any int into 0..359, so negative and large courses work: -10 becomes 350 and 370
        // becomes 10.
        int degrees = ((course % 360) + 360) % 360;
        // Adding half a sector centres north on 0: 350 gives 372.5 / 45 = 8.28, and % 8 wraps it
        // to 0 (north); 100 gives 122.5 / 45 = 2.72, which is 2 (east).
        return (int) (((degrees + 22.5) / 45) % 8);
    }

    /**
     * A moving device (status 1) points its way; each other status (0 not enabled, 2 stationary,
     * 3 offline, 4 arrears) has an icon of its own, and an unknown status shows as offline.
     */
    public static int getDeviceIcon(int course, int status) {
        switch (status) {
            case 1:
                // The course matters only here; every other status ignores it.
                return MOVING_ICONS[sector(course)];
            case 0:
                return R.drawable.device_notenabled;
            case 2:
                return R.drawable.device_stationary;
            case 4:
                return R.drawable.device_arrears;
            default:
                return R.drawable.device_offline;
        }
    }

    public static int getDirectionName(int course) {
        return DIRECTION_NAMES[sector(course)];
    }
}
