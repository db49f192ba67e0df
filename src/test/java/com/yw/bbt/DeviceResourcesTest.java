/*
 * Checks DeviceResources' number-to-resource lookups with plain JUnit. Courses map to eight 45°
 * sectors, both for the moving icon (status 1) and for the direction name. Other statuses map to
 * icons that ignore the course.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;

import com.yw.bbt.util.DeviceResources;

import java.util.HashSet;

import org.junit.Test;

/** Plain JUnit: DeviceResources only maps numbers to R constants. */
public class DeviceResourcesTest {
    /**
     * Both arrays run clockwise from north, so a case's sector indexes the expected icon and name
     * alike.
     */
    private static final int[] ICONS = {R.drawable.device_moving_n, R.drawable.device_moving_ne,
            R.drawable.device_moving_e, R.drawable.device_moving_se, R.drawable.device_moving_s,
            R.drawable.device_moving_sw, R.drawable.device_moving_w, R.drawable.device_moving_nw};
    private static final int[] NAMES = {R.string.north, R.string.northeast, R.string.east,
            R.string.southeast, R.string.south, R.string.southwest, R.string.west, R.string.northwest};

    @Test
    public void coursesFallInEightSectorsWithNorthCentredOnZero() {
        // {course, sector}: each sector's edges, full turns and courses below zero
        int[][] cases = {{0, 0}, {22, 0}, {23, 1}, {67, 1}, {68, 2}, {112, 2}, {113, 3}, {158, 4},
                {203, 5}, {248, 6}, {293, 7}, {337, 7}, {338, 0}, {359, 0}, {360, 0}, {405, 1},
                {-1, 0}, {-23, 7}, {-90, 6}, {-450, 6}};
        // Edges fall at half sectors: 22 stays north and 23 turns northeast; 405 less a full turn
        // is 45, northeast; -450 plus two turns is 270, west.
        for (int[] c : cases) {
            String course = "course " + c[0];
            assertEquals(course, ICONS[c[1]], DeviceResources.getDeviceIcon(c[0], 1));
            assertEquals(course, NAMES[c[1]], DeviceResources.getDirectionName(c[0]));
        }
    }

    @Test
    public void eachOtherStatusHasItsOwnIconAndAnUnknownOneShowsOffline() {
        HashSet<Integer> icons = new HashSet<>();
        for (int icon : ICONS) {
            icons.add(icon);
        }
        for (int status : new int[]{0, 2, 3, 4}) {
            int icon = DeviceResources.getDeviceIcon(90, status);
            assertEquals(icon, DeviceResources.getDeviceIcon(270, status));
            icons.add(icon);
        }
        // Eight moving icons plus four distinct status icons make 12.
        assertEquals(12, icons.size());
        assertEquals(R.drawable.device_offline, DeviceResources.getDeviceIcon(90, 3));
        // Statuses 7 and -1 fall back to the same icon as status 3.
        assertEquals(R.drawable.device_offline, DeviceResources.getDeviceIcon(90, 7));
        assertEquals(R.drawable.device_offline, DeviceResources.getDeviceIcon(90, -1));
    }
}
