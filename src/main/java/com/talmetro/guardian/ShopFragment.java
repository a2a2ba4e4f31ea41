/*
 * Shows the shop page in a WebView with JavaScript and automatic image loading turned on, under a
 * header whose left button opens the navigation drawer. Each onCreateView call inflates the layout
 * and configures the WebView. It then points the WebView at the shop address and attaches WebView
 * and WebChrome clients built from the hosting activity.
 */
package com.talmetro.guardian;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroWebChromeClient;
import com.talmetro.guardian.utils.TalmetroWebViewClient;

public class ShopFragment extends Fragment {
    private TalmetroWebChromeClient mBLWebChromeClient;
    private TalmetroWebViewClient mBLWebViewClient;
    private WebView mWebView;

    /**
     * Returns a new fragment with no arguments set, so nothing reaches it through a Bundle.
     */
    public static Fragment newInstance() {
        ShopFragment fragment = new ShopFragment();
        return fragment;
    }

    public ShopFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources resource = getResources();
        View rootView = inflater.inflate(R.layout.shop_layout, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.shopWebView);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://store.example/shop");

        // Both clients are attached after loadUrl has already been called. Each client is built
        // from the hosting activity, which is attached while onCreateView runs.
        mBLWebViewClient = new TalmetroWebViewClient(getActivity());
        mWebView.setWebViewClient(mBLWebViewClient);

        mBLWebChromeClient = new TalmetroWebChromeClient(getActivity());
        mWebView.setWebChromeClient(mBLWebChromeClient);

        HeaderView headerView = (HeaderView) rootView.findViewById(R.id.header);
        headerView.setTitle(resource.getString(R.string.shop));
        headerView.setLeftButtonImage(R.drawable.bar_menu_white_button);
        headerView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is looked up at click time in this fragment's FragmentManager by its
                // id. The hosting activity must hold a NavigationDrawerFragment under that id when
                // the button is pressed.
                NavigationDrawerFragment drawFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
                drawFragment.openDraw();
            }
        });
        return rootView;
    }
}
