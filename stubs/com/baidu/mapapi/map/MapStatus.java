// Stand-in for the Baidu map SDK's MapStatus: the map's centre, zoom, tilt, rotation and the area
// shown. A built status that does not set target or zoom leaves the map's one as it is.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;
    public final float rotate;
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float overlook, float rotate, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
        this.rotate = rotate;
        this.bound = bound;
    }

    public static class Builder {
        private LatLng target;
        // NaN: not set.
        private float zoom = Float.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, 0f, 0f, null);
        }
    }
}
