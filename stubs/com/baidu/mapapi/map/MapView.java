// Stand-in for the Baidu map SDK's MapView: an empty FrameLayout that owns one BaiduMap; draws
// nothing. Its size is what the map fits bounds into.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    /**
     * Empty, unlike the SDK's MapView, which pauses, resumes and releases its map rendering in
     * these methods.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
