package com.pririvik.app.ui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.contactlist.ContactsListFragment;
import com.pririvik.app.ui.contactlist.UrgentContactListFragment;
import com.pririvik.app.ui.feed.FeedListFragment;

/**
 * The three main pages: 0 the urgent list, 1 the inner circle, 2 the feed. MainTabsActivity and
 * its filter drawer rely on this order.
 */
public class PagerFragmentAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"Urgent", "Inner Circle", "Feed"};

    private final SparseArray<BaseFragment> fragments = new SparseArray<>();

    public PagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new UrgentContactListFragment();
            case 1:
                return new ContactsListFragment();
            default:
                return new FeedListFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    /**
     * Also sees fragments the FragmentManager restored, which getItem never created.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page's fragment while the pager holds it, else null.
     */
    public BaseFragment getFragment(int position) {
        return fragments.get(position);
    }
}
