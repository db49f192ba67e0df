// Stand-in for the Baidu map SDK's MapViewLayoutParams: the placement of a view on the map. The
// screens only fill in a Builder, so nothing is kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams {
    private MapViewLayoutParams() {
    }

    public enum ELayoutMode {
        mapMode,
        absoluteMode
    }

    public static class Builder {
        public Builder position(LatLng position) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public Builder align(int alignX, int alignY) {
            return this;
        }

        public Builder layoutMode(ELayoutMode mode) {
            return this;
        }
    }
}
