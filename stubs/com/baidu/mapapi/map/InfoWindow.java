// Stand-in for the Baidu map SDK's InfoWindow: a pop-up view pinned to a map position; the view
// is kept, not placed on screen.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    private final View view;
    private LatLng position;

    /** yOffset (px, negative is up) only affects drawing, so it is not kept. */
    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public View getView() {
        return view;
    }

    public LatLng getPosition() {
        return position;
    }
}
