// Stand-in for the Baidu map SDK's BaiduMap: keeps the map's state so the screens' logic runs;
// draws nothing. It fires no gesture callbacks by itself.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MAX_ZOOM = 21f;
    private static final float MIN_ZOOM = 3f;
    // Used while the MapView has not been laid out yet.
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 12f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private InfoWindow infoWindow;
    private OnMapStatusChangeListener mapStatusChangeListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            if (b.northeast == null || b.southwest == null) {
                return;
            }
            target = new LatLng((b.northeast.latitude + b.southwest.latitude) / 2,
                    (b.northeast.longitude + b.southwest.longitude) / 2);
            zoom = clampZoom(fitZoom(b));
            return;
        }
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = clampZoom(update.zoom);
        }
    }

    /** The current status; its bound is the area the view shows around the target. */
    public MapStatus getMapStatus() {
        // Plain linear degrees: the world is 256 * 2^zoom px wide for 360 degrees either way.
        double degreesPerPx = 360.0 / (256.0 * Math.pow(2, zoom));
        double halfLng = viewWidth() / 2.0 * degreesPerPx;
        double halfLat = viewHeight() / 2.0 * degreesPerPx;
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(new LatLng(target.latitude + halfLat, target.longitude + halfLng))
                .include(new LatLng(target.latitude - halfLat, target.longitude - halfLng))
                .build();
        // Tilt and rotation are always 0 here, unlike the SDK, whose status reports the map's
        // current overlook and rotate.
        return new MapStatus(target, zoom, 0f, 0f, bound);
    }

    // The largest zoom at which the bounds fit into the view.
    private float fitZoom(LatLngBounds b) {
        double spanLng = b.northeast.longitude - b.southwest.longitude;
        double spanLat = b.northeast.latitude - b.southwest.latitude;
        // Latitude is fitted the same way as longitude, unlike the SDK's Mercator map, where a
        // degree of latitude spans more pixels farther from the equator, so the zoom chosen for
        // the same bounds can differ.
        double zoomLng = log2(viewWidth() * 360.0 / (256.0 * spanLng));
        double zoomLat = log2(viewHeight() * 360.0 / (256.0 * spanLat));
        return (float) Math.min(zoomLng, zoomLat);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private int viewWidth() {
        return mapView.getWidth() > 0 && mapView.getHeight() > 0 ? mapView.getWidth() : DEFAULT_WIDTH;
    }

    private int viewHeight() {
        return mapView.getWidth() > 0 && mapView.getHeight() > 0 ? mapView.getHeight() : DEFAULT_HEIGHT;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    /** The last data given to setMyLocationData, or null. */
    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Calls the marker-click listener as a tap on that marker would; returns its answer, or false
     * when none is set. (Test hook: the stand-in has no touch handling of its own.)
     */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** The overlays on the map, in adding order. */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    /** Shows the window, replacing the one shown before. */
    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow(InfoWindow window) {
        if (infoWindow == window) {
            infoWindow = null;
        }
    }

    /** The shown info window, or null. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }
}
