package com.welmetix.welmetix.center;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welmetix.welmetix.center.fragments.NVFilteredFragment1;
import com.welmetix.welmetix.center.fragments.NVFilteredFragment2;
import com.welmetix.welmetix.center.fragments.NVFilteredFragment3;

/**
 * Pages of the center tabs. The bundle holds the lists under "tabOne", "tabTwo" and "tabThree",
 * already shifted so page N shows the N-th tab added.
 */
public class TabPager extends FragmentPagerAdapter {
    private final String TAG = "NV-TP";
    private int tabCount;
    private Bundle args;

    /**
     * tabCount sets the number of pages, and only positions 0 to 2 have fragments of their own.
     */
    public TabPager(FragmentManager fm, int tabCount, Bundle args) {
        super(fm);
        this.tabCount = tabCount;
        this.args = args;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 or 2 gets NVFilteredFragment1, so a tabCount above 3 repeats
        // it.
        switch (position) {
            case 1:
                return new NVFilteredFragment2(args);
            case 2:
                return new NVFilteredFragment3(args);
            default:
                return new NVFilteredFragment1(args);
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
