// Stand-in for the Baidu map SDK's PolylineOptions: describes a Polyline. color, width and zIndex
// only affect drawing, so they are not kept. Like the SDK, it refuses fewer than two points.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private List<LatLng> points = Collections.emptyList();

    public PolylineOptions points(List<LatLng> points) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("a polyline needs at least 2 points");
        }
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(points));
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(int width) {
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Polyline(points);
    }
}
