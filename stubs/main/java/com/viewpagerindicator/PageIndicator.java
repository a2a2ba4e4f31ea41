// Stand-in for ViewPagerIndicator's PageIndicator: an indicator that follows a ViewPager's pages.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * The library also declares setCurrentItem and notifyDataSetChanged.
     */
    void setViewPager(ViewPager view);
}
