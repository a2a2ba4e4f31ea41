/*
 * Builds a plain list from the drawer_items strings and, instead of sliding, shows or hides its
 * whole root view; openDraw, closeDraw and isDrawerOpen only set or read that visibility. The host
 * activity must implement NavigationDrawerCallbacks, because onAttach casts it. The reference is
 * dropped in onDetach, and clicks check it for null, so a tap after detach only hides the panel.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Menu panel of the device list screen, hidden until openDraw. A tapped item hides the panel and
 * is passed to the host by its position in R.array.drawer_items.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
        void onFinishApp();
    }

    private NavigationDrawerCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.drawerList);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeDraw();
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(position);
                }
            }
        });
        // Starts hidden, so isDrawerOpen is false until openDraw is called.
        rootView.setVisibility(View.GONE);
        return rootView;
    }

    public void openDraw() {
        // getView is null outside the fragment's view lifetime, so these three methods may only be
        // called after onCreateView.
        getView().setVisibility(View.VISIBLE);
    }

    public void closeDraw() {
        getView().setVisibility(View.GONE);
    }

    public boolean isDrawerOpen() {
        return getView().getVisibility() == View.VISIBLE;
    }
}
