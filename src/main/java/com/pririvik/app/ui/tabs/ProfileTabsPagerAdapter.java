package com.pririvik.app.ui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Profile pages. The own profile has Personal and Stats; a contact's has Reach out, Stats and
 * Personal, in the order of the title and icon arrays UserProfileActivity passes. The fragments
 * read the contact id from the activity's intent; PagerFragmentAdapter keeps track of them.
 */
public class ProfileTabsPagerAdapter extends PagerFragmentAdapter implements IconPagerAdapter {

    private final String[] titles;
    private final int[] icons;
    private final boolean isMe;

    public ProfileTabsPagerAdapter(FragmentManager fm, String[] titles, int[] icons, boolean isMe) {
        super(fm);
        this.titles = titles;
        this.icons = icons;
        this.isMe = isMe;
    }

    @Override
    public Fragment getItem(int position) {
        if (isMe) {
            return position == 0 ? new PersonalTabFragment() : new MeStatsTabFragment();
        }
        switch (position) {
            case 0:
                return new ReachoutTabFragment();
            case 1:
                return new StatsTabFragment();
            default:
                return new PersonalTabFragment();
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getIconResId(int index) {
        return icons[index];
    }
}
