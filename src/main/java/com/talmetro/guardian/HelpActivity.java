/*
 * Shows a six-page tutorial in a ViewPager whose pages are TutorialFragment instances built from
 * their position. The button label follows the selected page through the page-change listener. A
 * click advances one page with animation, or on the last page starts AddPhotoActivity and
 * finishes, so Back from the photo screen does not return to the tutorial.
 */
package com.talmetro.guardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

/**
 * The six tutorial pages shown after a new account is made. Next turns the page; on the last page
 * it reads Done and goes on to the profile photo screen.
 */
public class HelpActivity extends FragmentActivity {

    private static final int PAGE_COUNT = 6;

    private ViewPager mPager;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return TutorialFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        mNextButton = (Button) findViewById(R.id.next);
        // Set here because the first page shows Next before any page-change event has arrived.
        mNextButton.setText(R.string.next);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With PAGE_COUNT 6, position 5 shows Done and positions 0 to 4 show Next.
                mNextButton.setText(position == PAGE_COUNT - 1 ? R.string.done : R.string.next);
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From page 5 this gives 6, which is not below PAGE_COUNT, so the click leaves the
                // tutorial instead of paging.
                int next = mPager.getCurrentItem() + 1;
                if (next < PAGE_COUNT) {
                    mPager.setCurrentItem(next, true);
                } else {
                    startActivity(new Intent(HelpActivity.this, AddPhotoActivity.class));
                    finish();
                }
            }
        });
    }
}
