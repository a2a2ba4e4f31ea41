/*
 * Tests that tapping the map on a tag's detail screen opens the search map. The search map shows
 * the connecting user's photo, a marker at the tag's last place and its info window. Under the
 * zh-rCN locale, both screens use the Baidu map instead and move their one marker when the tag
 * reports a new place. Markers, overlays and listeners are read from private fields of the map
 * objects with `field`. Native graphics mode makes the photo and map bitmaps real.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Accounts.update;
import static com.talmetro.guardian.DeviceDetailTest.*;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.field;
import static com.talmetro.guardian.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceUpdateCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchMapTest {

    @Test
    public void mapOfDetailOpensSearchWithConnectorPhotoAndMarker() throws Exception {
        String uuid = ownedTag(1);
        DeviceDetailActivity detail = open(uuid);
        ((GoogleMap.OnMapClickListener) field(map(detail), "mOnMapClickListener")).onMapClick(null);
        // The map tap must start the search screen from the detail screen.
        SearchMapActivity a = Support.next(detail, SearchMapActivity.class);
        assertEquals("Is with you", text(a, R.id.state));
        // The photo shown must be the first connector's photo URL.
        waitForPhoto(a.findViewById(R.id.photo), tag(uuid).getConnector().get(0).getPhotoUrl());
        List<?> markers = (List<?>) field(map(a), "mMarkers");
        assertEquals(1, markers.size());
        // The marker sits at longitude 121.56, compared within 1e-9.
        assertEquals(121.56, ((LatLng) field(markers.get(0), "mPosition")).longitude, 1e-9);
        // The marker's info window must already be open without a tap.
        assertTrue((Boolean) field(markers.get(0), "mInfoWindowShown"));
        // The adapter is asked directly for the info window's contents.
        View info = ((GoogleMap.InfoWindowAdapter) field(map(a), "mInfoWindowAdapter")).getInfoContents(null);
        assertEquals("Last seen here", text(info, R.id.lastLaction));
        // Tapping the photo opens a dialog titled with the connecting user's name.
        a.findViewById(R.id.photo).performClick();
        assertEquals("Ann", shadowOf(dialog()).getTitle().toString());
    }

    /**
     * Fails unless the Baidu map view is visible, then returns the map's overlay list as its
     * markers.
     */
    static List<?> baiduMarkers(Activity a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.bmapView).getVisibility());
        return (List<?>) field(((MapView) a.findViewById(R.id.bmapView)).getMap(), "mOverlays");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inChinaTheDetailAndSearchPutThePlaceOnTheBaiduMap() {
        String uuid = ownedTag(1);
        Robolectric.buildActivity(LandingPageActivity.class).setup();
        DeviceDetailActivity detail = open(uuid);
        // The detail screen itself already shows one Baidu marker at the tag's place.
        List<?> markers = baiduMarkers(detail);
        assertEquals(1, markers.size());
        assertEquals(121.56, ((com.baidu.mapapi.model.LatLng) field(markers.get(0), "mPosition")).longitude, 1e-9);
        ((BaiduMap.OnMapClickListener) field(((MapView) detail.findViewById(R.id.bmapView)).getMap(), "mOnMapClickListener")).onMapClick(null);
        SearchMapActivity search = Support.next(detail, SearchMapActivity.class);
        // The search screen opened from the detail starts with one marker too.
        assertEquals(1, baiduMarkers(search).size());
        // a new place after the maps have loaded moves their one marker
        DeviceUpdateCommand moved = update(uuid);
        // A new place with longitude 121.6, sent as a tag update from the server side.
        android.location.Location place = new android.location.Location("gps");
        place.setLatitude(25.03);
        place.setLongitude(121.6);
        moved.setGPS(place);
        TalmetroWebServer.getInstance().sendCommand(moved);
        // Each screen must still hold exactly one marker, now at 121.6. The exact equality holds
        // because the value is set directly, not computed.
        for (Activity a : new Activity[] {detail, search}) {
            Support.waitFor("moved", () -> baiduMarkers(a).size() == 1
                    && ((com.baidu.mapapi.model.LatLng) field(baiduMarkers(a).get(0), "mPosition")).longitude == 121.6);
        }
    }
}
