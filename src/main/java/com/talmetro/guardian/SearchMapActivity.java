/*
 * Shows the last known GPS position of one device, found by the UUID passed in the launching
 * intent, on a Google map fragment and, when the data container reports being in China, also on a
 * Baidu MapView. updateView reads the device record from the shared data container, fills the
 * photo and the "who is in charge" text, and then places the markers. It runs on every onResume
 * and again on the UI thread whenever the container signals an update. On the Baidu map, each tap
 * on the map or the marker swaps between a photo bubble and a plain anchor icon, tracked by
 * mIsInfoViewShowing. While resumed, the activity also turns alert broadcasts into application
 * dialogs, whose report-missing result marks the device as missing here.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.BadgeView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class SearchMapActivity extends Activity{

    /**
     * Tag passed to LOG.d when the connector is logged.
     */
    private static final Class CLASS = SearchMapActivity.class;

    private GuardianDBDataContainer mDataContainer;

    private MapView mMapView = null;

    private GoogleMap  mMap;
    private ImageLoader mPhotoLoader;
    private CircleImageView mPhoto;

    private TextView mWhoCharge;

    private BadgeView mBackButton;
    private String mDeviceUUID;

    /**
     * Plain icon shown when the Baidu bubble is hidden; it is created only in onCreate when
     * isInChina is true, and stays null otherwise.
     */
    private BitmapDescriptor mAnchorBitmap;
    /**
     * Bitmap snapshot of the Baidu bubble view, rebuilt by each updateView that has GPS while in
     * China; the previous snapshot is recycled first.
     */
    private BitmapDescriptor mInfoViewBitmap;

    /**
     * True while the Baidu marker shows the bubble bitmap, false while it shows the anchor icon;
     * the map and marker click handlers flip it.
     */
    private boolean mIsInfoViewShowing = false;
    /**
     * Set by the first Baidu onMapLoaded; later updateView calls read it to run the load callback
     * directly, since the map has already finished loading.
     */
    private boolean mIsMapLoaded = false;

    private TalmetroGuardianWebInfo mGuardian;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Baidu SDK must be initialized before setContentView inflates a layout that holds its
        // MapView.
        SDKInitializer.initialize(getApplicationContext());

        setContentView(R.layout.search_mapview_layout);

        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());

        mPhotoLoader = ImageLoader.getInstance();

        // getMap can return null, so every later use of mMap is guarded by a null check.
        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        if(null != mMap && null != mMap.getUiSettings()) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }

        mPhoto = (CircleImageView)findViewById(R.id.photo);
        mWhoCharge = (TextView)findViewById(R.id.state);
        mBackButton = (BadgeView)findViewById(R.id.backButton);
        mBackButton.setBackgrundImage(R.drawable.bar_back_button);

        Bundle bundle = this.getIntent().getExtras();
        // This UUID is the only key updateView uses to find the device record.
        mDeviceUUID = bundle.getString("talmetro_key_device_uuid");

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMapView = (MapView)findViewById(R.id.bmapView);
        // The Baidu map is shown only in China; elsewhere it is hidden and no anchor icon is
        // created.
        if(mDataContainer.isInChina()){
            mMapView.setVisibility(View.VISIBLE);
            mAnchorBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_map);
        }else{
            mMapView.setVisibility(View.GONE);
        }

        // Placeholder photo until updateView finds a connector.
        mPhoto.setImageResource(R.drawable.img_defult);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Paired with unregisterFinishCallback in onPause, so container updates refresh the screen
        // only while it is in the foreground.
        mDataContainer.registerFinishCallback(mDataContainerCallback);

        // Paired with unregisterReceiver in onPause; the pairing matters because unregistering a
        // receiver that is not registered throws.
        Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));

        updateView();

        mMapView.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        mDataContainer.unregisterFinishCallback(mDataContainerCallback);

        unregisterReceiver(mAlertBroadcast);

        mMapView.onPause();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The MapView must get every lifecycle call; onResume and onPause are forwarded in the
        // same way.
        mMapView.onDestroy();

        if(null != mAnchorBitmap){
            mAnchorBitmap.recycle();
        }
        if(null != mInfoViewBitmap){
            mInfoViewBitmap.recycle();
        }
    }

    /**
     * Posts updateView to the UI thread, because it changes views and both maps.
     */
    private GuardianDBDataContainer.GuardianDBDataContainerCallback mDataContainerCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback(){

        @Override
        public void update(){
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    updateView();
                }

            });
        }
    };

    /**
     * Refreshes the header and both maps from the current container record; the order is header
     * first, then the Google info adapter, then markers.
     */
    private void updateView(){
        mGuardian = mDataContainer.findDevice(mDeviceUUID);
        // An unknown UUID leaves the screen unchanged.
        if(null == mGuardian){
            return;
        }

        // A non-zero missing state only sets the missing text; the photo and any earlier click
        // listener stay as they were.
        if(mGuardian.getMissingState() == 0 ) {

            // A null or empty connector list shows the placeholder photo and the "no one is in
            // charge" text.
            if(mGuardian.getConnector() == null || mGuardian.getConnector().size() <= 0){
                mPhoto.setImageResource(R.drawable.img_defult);
                mWhoCharge.setText(R.string.no_one_is_charge);
            }else{
                // Only the first connector is shown: with three connectors, index 0 gives the
                // text, the photo and the dialog target.
                final TalmetroUser connector = mGuardian.getConnector().get(0);
                LOG.d(CLASS, "item.getConnector() size = "+mGuardian.getConnector().size()+", connector = "+connector.getName());
                mWhoCharge.setText(Utils.getIsWithString(getApplicationContext(), connector));
                // A valid URL is loaded asynchronously and falls back to the placeholder on
                // failure; any other value loads the fixed drawable URI.
                if(Utils.isValidPhotoUrl(mGuardian.getConnector().get(0).getPhotoUrl())) {
                    mPhotoLoader.displayImage(mGuardian.getConnector().get(0).getPhotoUrl(), mPhoto, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            ((ImageView) view).setImageResource(R.drawable.img_defult);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }else{
                    mPhotoLoader.displayImage("drawable://2130837697", mPhoto);
                }

                // Tapping the photo opens the self dialog when the connector is the current user,
                // and the user dialog with the device otherwise.
                mPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(connector.getIsMe()) {
                            Utils.showMeDialog(SearchMapActivity.this, connector);
                        }else{
                            Utils.showUserDialog(SearchMapActivity.this, connector, mGuardian);
                        }
                    }
                });



            }

        }else{
            mWhoCharge.setText(R.string.is_missing);
        }

        if(null != mMap){
            // Returning null from getInfoWindow keeps the default window frame, so getInfoContents
            // supplies only the inner view, which is inflated fresh on each request.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return createInfoView();
                }
            });

        }

        // Without GPS, neither map gets a marker and the earlier map content stays.
        if(null != mGuardian.getGPS()){
            double latitude = mGuardian.getGPS().getLatitude();
            double longitude = mGuardian.getGPS().getLongitude();
            LatLng latlng = new LatLng(latitude, longitude);

            if(null != mMap) {
                // Clearing first makes each refresh replace the marker instead of stacking a new
                // one.
                mMap.clear();

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latlng);
                Marker marker = mMap.addMarker(markerOptions);
                // The info window opens at once and the camera jumps to zoom 16 on the point.
                marker.showInfoWindow();
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16.0f));
            }

            if(mDataContainer.isInChina()) {
                // The old snapshot is recycled before a new one replaces the field.
                if(null != mInfoViewBitmap){
                    mInfoViewBitmap.recycle();
                }
                mInfoViewBitmap = BitmapDescriptorFactory.fromView(createBaiduInfoView());

                final BaiduMap map = mMapView.getMap();
                final UiSettings mapSetting = mMapView.getMap().getUiSettings();
                mapSetting.setCompassEnabled(false);
                // Every direct child of the MapView that is a ZoomControls or a RelativeLayout is
                // made invisible; other children keep their visibility.
                int childCount = mMapView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = mMapView.getChildAt(i);
                    if (child instanceof ZoomControls || child instanceof RelativeLayout) {
                        child.setVisibility(View.INVISIBLE);
                    }
                }

                // Centring and the first marker wait until the Baidu map has loaded; once it has,
                // each refresh places them at once. The marker uses the photo bitmap, so the
                // toggle state starts as showing.
                BaiduMap.OnMapLoadedCallback loaded = new BaiduMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mIsMapLoaded = true;
                        // Clearing removes the old overlay, so the marker appears once after a
                        // reload; the camera is set to zoom 14, closer than the Google default
                        // view.
                        map.clear();
                        com.baidu.mapapi.model.LatLng ll = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 14.0f);
                        OverlayOptions oo = new com.baidu.mapapi.map.MarkerOptions().position(ll).icon(mInfoViewBitmap);
                        map.setMapStatus(u);
                        map.addOverlay(oo);

                        mIsInfoViewShowing = true;
                    }
                };
                // Each refresh registers a new callback, so the newest GPS values and bitmap are
                // used.
                map.setOnMapLoadedCallback(loaded);
                if(mIsMapLoaded){
                    loaded.onMapLoaded();
                }

                // Tap toggle: while the bubble is showing, a tap clears the map and adds the
                // anchor with the flag false; the next tap restores the bubble with the flag true.
                map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                    @Override
                    public boolean onMapPoiClick(MapPoi poi) {

                        // Returning false leaves POI taps unhandled by this listener.
                        return false;
                    }

                    @Override
                    public void onMapClick(com.baidu.mapapi.model.LatLng point) {
                        map.clear();
                        if(mIsInfoViewShowing){
                            com.baidu.mapapi.model.LatLng ll = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                            OverlayOptions oo = new com.baidu.mapapi.map.MarkerOptions().position(ll).icon(mAnchorBitmap);
                            map.addOverlay(oo);
                            mIsInfoViewShowing = false;
                        }else{
                            com.baidu.mapapi.model.LatLng ll = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                            OverlayOptions oo = new com.baidu.mapapi.map.MarkerOptions().position(ll).icon(mInfoViewBitmap);
                            map.addOverlay(oo);
                            mIsInfoViewShowing = true;
                        }

                    }
                });

                // Same toggle as a map tap; returning true marks the marker click as handled.
                map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.baidu.mapapi.map.Marker clickedMarker) {
                        map.clear();
                        if(mIsInfoViewShowing){
                            com.baidu.mapapi.model.LatLng ll = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                            OverlayOptions oo = new com.baidu.mapapi.map.MarkerOptions().position(ll).icon(mAnchorBitmap);
                            map.addOverlay(oo);
                            mIsInfoViewShowing = false;
                        }else{
                            com.baidu.mapapi.model.LatLng ll = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                            OverlayOptions oo = new com.baidu.mapapi.map.MarkerOptions().position(ll).icon(mInfoViewBitmap);
                            map.addOverlay(oo);
                            mIsInfoViewShowing = true;
                        }
                        return true;
                    }
                });
            }

        }

    }


    /**
     * Builds the Google info contents: the device photo, not the connector's, is loaded
     * asynchronously into the inflated view, with the placeholder shown first and used on failure.
     */
    private View createInfoView(){
        View v = getLayoutInflater().inflate(R.layout.map_maker_layout, null);
        ImageView photo = (ImageView)v.findViewById(R.id.photo);
        photo.setImageResource(R.drawable.img_defult);
        if(Utils.isValidPhotoUrl(mGuardian.getPhotoUrl())) {
            mPhotoLoader.displayImage(mGuardian.getPhotoUrl(), photo, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    ((ImageView) view).setImageResource(R.drawable.img_defult);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }else{
            mPhotoLoader.displayImage("drawable://2130837697", photo);
        }
        TextView lastLocation = (TextView)v.findViewById(R.id.lastLaction);
        lastLocation.setText(getResources().getString(R.string.last_seen_here));

        return  v;
    }

    /**
     * Same content as createInfoView but with the Baidu layout; it gets WRAP_CONTENT layout params
     * because the detached view is turned into a bitmap by fromView.
     */
    private View createBaiduInfoView(){
        View v = getLayoutInflater().inflate(R.layout.baidu_map_maker_layout, null);
        ImageView photo = (ImageView)v.findViewById(R.id.photo);
        photo.setImageResource(R.drawable.img_defult);
        if(Utils.isValidPhotoUrl(mGuardian.getPhotoUrl())) {
            mPhotoLoader.displayImage(mGuardian.getPhotoUrl(), photo, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    ((ImageView) view).setImageResource(R.drawable.img_defult);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }else{
            mPhotoLoader.displayImage("drawable://2130837697", photo);
        }
        TextView lastLocation = (TextView)v.findViewById(R.id.lastLaction);
        lastLocation.setText(getResources().getString(R.string.last_seen_here));

        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return  v;
    }

    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the alert action registered in onResume is handled; other actions are ignored.
            if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(intent.getAction())) {

                // The application object holds the one alert dialog, so this activity only
                // configures and shows it.
                TalmetroApplication app = (TalmetroApplication)getApplication();
                int alertType = intent.getExtras().getInt("talmetro_key_device_alert_type");
                // alert type 3 shows the Bluetooth failure dialog
                if(alertType == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL){
                    app.setBTFailedDialog(SearchMapActivity.this);

                }else{
                    String deviceName = intent.getExtras().getString("talmetro_key_device_name");
                    String deviceUUID = intent.getExtras().getString("talmetro_key_device_uuid");
                    // Other alert types pass the device name and UUID from the broadcast, which
                    // can belong to a device other than the one on the map.
                    app.setDialog(SearchMapActivity.this , alertType, deviceName, deviceUUID);
                }

                // The result callback is set before showing, so a report made from the dialog
                // reaches this screen.
                app.setCallBack(mCallback);
                app.showDialog();

            }
        }

    };


    /**
     * Only a successful missing report changes this screen, by setting the missing text on the UI
     * thread; the other outcomes do nothing.
     */
    private TalmetroApplication.AlertDialogResultCallback mCallback = new TalmetroApplication.AlertDialogResultCallback(){

        @Override
        public void onCancelMissingSuccess() {
        }

        @Override
        public void onCancelMissingFailed() {

        }

        @Override
        public void onReportMissingSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWhoCharge.setText(R.string.is_missing);
                }
            });
        }

        @Override
        public void onReportMissingFailed() {
        }

    };

}
