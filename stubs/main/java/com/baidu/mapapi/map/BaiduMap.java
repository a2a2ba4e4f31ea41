// Stand-in for the Baidu BaiduMap: keeps overlays, map status and listeners; draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<OverlayOptions> mOverlays = new ArrayList<OverlayOptions>();
    private MapStatusUpdate mMapStatus;
    private boolean mLoaded;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    BaiduMap() {
    }

    /**
     * Runs when MapView is attached, firing the callback only if it is already set; Baidu's fires
     * it once the map has drawn.
     */
    void load() {
        if (!mLoaded) {
            mLoaded = true;
            if (mOnMapLoadedCallback != null) {
                mOnMapLoadedCallback.onMapLoaded();
            }
        }
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public final void setMapStatus(MapStatusUpdate update) {
        mMapStatus = update;
    }

    /**
     * Returns nothing here, while Baidu's addOverlay returns the Overlay it added.
     */
    public final void addOverlay(OverlayOptions options) {
        mOverlays.add(options);
    }

    public final void clear() {
        mOverlays.clear();
    }
}
