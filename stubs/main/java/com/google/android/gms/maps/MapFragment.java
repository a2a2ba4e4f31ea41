// Stand-in for the Google Maps MapFragment: shows an empty view and holds a map that keeps what it is given.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view, where the real fragment shows the map.
        return new View(getActivity());
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
