// Stand-in for the Baidu map SDK's Overlay: something added to a map; draws nothing.
package com.baidu.mapapi.map;

public class Overlay {
    BaiduMap map;

    Overlay() {
    }

    /** Takes the overlay off its map. */
    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
