// Stand-in for the Baidu map SDK's Marker: keeps a marker's position, icon, title and
// visibility; draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Visibility is fixed when the marker is made here, whereas the SDK's Marker can change it
     * later through setVisible.
     */
    private final boolean visible;
    private String title;

    Marker(LatLng position, BitmapDescriptor icon, boolean visible) {
        this.position = position;
        this.icon = icon;
        this.visible = visible;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
