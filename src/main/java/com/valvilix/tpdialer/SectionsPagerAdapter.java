/*
 * Supplies the main screen's three tabs: the call log at position 0, the keypad at 1 and contacts
 * at 2. getItem builds each fragment from the activity's current dial number or search query.
 * instantiateItem and destroyItem keep each live fragment in the activity's itemsSparse map, keyed
 * by position, so getFragment can look it up. getCount, getItem and getPageTitle all assume
 * exactly three positions.
 */
package com.valvilix.tpdialer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    final MainActivity activity;

    public SectionsPagerAdapter(MainActivity callingActivity, FragmentManager fragmentManager) {
        super(fragmentManager);
        activity = callingActivity;
    }

    //get the current fragment by its position.
    public Fragment getFragment(int key) {
        // Returns null for a position whose fragment is not currently instantiated.
        return activity.itemsSparse.get(key);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The map entry is removed as the page is torn down, so a stale fragment is not returned
        // by getFragment.
        activity.itemsSparse.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        Fragment fragment;

        // FragmentPagerAdapter calls getItem only when no fragment exists yet for the position, so
        // dialNumber and searchQuery are read at creation time only. Any position other than 1 or
        // 2 gets the call log.
        switch (position) {
            case 1:
                fragment = KeypadFragment.newInstance(activity.dialNumber);
                break;
            case 2:
                fragment = ContactsFragment.newInstance(activity.searchQuery);
                break;
            default:
                fragment = CallLogFragment.newInstance();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        String tabTitle;

        switch (position) {
            case 0:
                tabTitle = activity.getString(R.string.title_section1).toUpperCase(l);
                break;
            case 1:
                tabTitle = activity.getString(R.string.title_section2).toUpperCase(l);
                break;
            case 2:
                tabTitle = activity.getString(R.string.title_section3).toUpperCase(l);
                break;
            // Titles are upper-cased in the default locale, and positions outside 0 to 2 get a
            // null title.
            default:
                tabTitle = null;
                break;
        }

        return tabTitle;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either reuses an existing fragment or calls getItem. Storing the result
        // afterwards means the map holds the fragment actually attached, including reused ones.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        activity.itemsSparse.put(position, fragment);
        return fragment;
    }
}
