// Stand-in for the Baidu BitmapDescriptor: keeps the resource id or view its icon comes from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    private Object mSource;

    BitmapDescriptor(Object source) {
        mSource = source;
    }

    /**
     * Only drops the source here; Baidu's frees the bitmap.
     */
    public void recycle() {
        mSource = null;
    }
}
