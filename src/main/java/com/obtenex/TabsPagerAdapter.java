package com.obtenex;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obtenex.call.recent.RecentCallsList;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.contacts.ContactsListFragment;

/**
 * Serves a fixed set of three pages. It records each live page fragment by position so that
 * outside code can reach it.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter
{
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();
	private static final int PAGE_COUNT = 3;

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

    @Override
    public Fragment getItem(int position)
    {
        // Positions outside 0..2 yield null. getCount keeps the pager from asking for them.
        Fragment fragment = null;
        switch (position)
        {
            case 0: // chat list
                fragment = new ChatListFragment();
                fragment.setHasOptionsMenu(true);
                break;
            case 1: // recent calls
                fragment = new RecentCallsList();
                break;
            case 2:
                fragment = new ContactsListFragment();
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The superclass may return a fragment restored by the FragmentManager instead of one from
        // getItem. Registering here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The entry is removed before destruction, so getRegisteredFragment returns null for pages
        // that are no longer live.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position that is not instantiated.
     */
    public Fragment getRegisteredFragment(int position)
    {
        return registeredFragments.get(position);
    }

    @Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
