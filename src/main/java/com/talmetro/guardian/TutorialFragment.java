/*
 * Supplies one page of a multi-page tutorial. newInstance stores a zero-based page number in the
 * fragment arguments, onCreate turns it into the one-based mNumber (1 when there are no
 * arguments), and onCreateView inflates the tutorial layout that matches that number.
 */
package com.talmetro.guardian;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialFragment extends Fragment
{
    private static Class CLASS = TutorialFragment.class;

    private int mNumber;
    public static TutorialFragment newInstance(int number)
    {
        TutorialFragment fragment = new TutorialFragment();

        Bundle args = new Bundle();
        // This key must match the one read in onCreate, or every page falls back to page 1.
        args.putInt("tutorial_fragment_page_number", number);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            // Adds one to the stored number, so newInstance(0) gives mNumber 1 and shows
            // tutorial01.
            mNumber = getArguments().getInt("tutorial_fragment_page_number") + 1;
        }
        else
        {
            mNumber = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View tutorialLayout = null;

        // Only values 1 through 6 have a layout; any other value, such as 7 from newInstance(6),
        // matches no case, and null is returned.
        switch(mNumber)
        {
            case 1:
            {
                tutorialLayout = inflater.inflate(R.layout.tutorial01, null);
                break;
            }
            case 2:
            {
                tutorialLayout = inflater.inflate(R.layout.tutorial02, null);
                break;
            }
            case 3:
            {
                tutorialLayout = inflater.inflate(R.layout.tutorial03, null);
                break;
            }
            case 4:
            {
                tutorialLayout = inflater.inflate(R.layout.tutorial04, null);
                break;
            }
            case 5:
            {
                tutorialLayout = inflater.inflate(R.layout.tutorial05, null);
                break;
            }
            case 6:
            {
                tutorialLayout = inflater.inflate(R.layout.tutorial06, null);
                break;
            }
        }
        return tutorialLayout;
    }
}
