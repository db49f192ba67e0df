// Stand-in for the Baidu map SDK's BitmapDescriptor: names a marker image by resource id or
// bitmap; nothing is decoded.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id, or 0 for a descriptor made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap it was made from, or null for one made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
