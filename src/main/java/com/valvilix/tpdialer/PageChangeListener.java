package com.valvilix.tpdialer;

import android.support.v4.view.ViewPager;

/**
 * A swipe to another page selects that page's tab.
 */
class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    final MainActivity activity;

    PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.actionBar.setSelectedNavigationItem(position);
    }
}
