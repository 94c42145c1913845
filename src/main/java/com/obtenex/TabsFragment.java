package com.obtenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.obtenex.call.recent.RecentCallsList;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.ContactsListFragment;
import com.obtenex.contacts.browser.CallBrowserActivity;
import com.obtenex.settings.security.ILock;
import com.obtenex.utilities.UILog;

/**
 * Hosts the bottom navigation bar and a floating action button whose action and icon follow the
 * current destination. It also forwards refresh and sync calls to the tab fragments that the host
 * activity supplies.
 */
public class TabsFragment extends Fragment
{
    /**
     * Implemented by the host activity. Each getter may return null while its tab fragment is not
     * created, and every caller here checks for that.
     */
    public interface OnGetFragmentsInNavigation
    {
        Fragment getChatListFragment();
        Fragment getRecentCallsList();
        Fragment getContactsListFragment();
    }

    /**
     * These are used only as keys for getTabFragment. Any value other than 1 or 2 resolves to the
     * chat list.
     */
    private static final int CHAT_TAB = 0;
    private static final int RECENT_CALLS_TAB = 1;
    private static final int CONTACTS_TAB = 2;

    private static final String TAG = "TabsFragment";
    private MainInterface iMain;
    private ILock iLock;

    private OnGetFragmentsInNavigation onGetFragmentsInNavigation;

    private NavController navController;
    private BottomNavigationView navView;
    private FloatingActionButton fab;

    private ViewGroup viewGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        UILog.i(TAG, "onCreateView()");

        // The container is kept so that badge layouts inflated later get the same parent for
        // layout params. It is not attached to them.
        viewGroup = container;

        return inflater.inflate(R.layout.tabs_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        navView = view.findViewById(R.id.bottom_nav_view);

        // The controller is looked up through the activity, so nav_host_fragment must live in the
        // activity's layout, not in this fragment's view.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        NavigationUI.setupWithNavController(navView, navController);

        fab = view.findViewById(R.id.tab_fab);

        fab.setOnClickListener((v) ->
        {
            // The menu destination has no case here, so a click there does nothing. The button is
            // hidden on that destination anyway.
            switch (navController.getCurrentDestination().getId())
            {
                case R.id.navigation_chats:
                {
                    iMain.openChatBrowser();
                    break;
                }
                case R.id.navigation_calls:
                {
                    // The call browser is not opened while a call is running. The user gets a
                    // short warning instead.
                    if (!iMain.isCallRunning())
                    {
                        startActivity(iLock.setSkipPin(new Intent(getActivity(),
                                CallBrowserActivity.class)));
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.warning_active_call,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.navigation_contacts:
                {
                    getActivity().startActivity(iLock.setSkipPin(new Intent(getActivity(),
                            ContactDetailsActivity.class)));
                    break;
                }
            }
        });

        // The button is hidden before its icon is swapped and then shown again, so the new icon
        // appears with the show animation. The menu destination leaves it hidden. Destinations not
        // listed here leave the button unchanged.
        navController.addOnDestinationChangedListener((nController, destination, args) ->
        {
            switch (destination.getId())
            {
                case R.id.navigation_chats:
                {
                    fab.hide();
                    fab.setImageResource(R.drawable.ic_fluent_comment_add_24_filled);
                    fab.show();
                    break;
                }
                case R.id.navigation_calls:
                {
                    fab.hide();
                    fab.setImageResource(R.drawable.ic_fluent_call_add_24_filled);
                    fab.show();
                    break;
                }
                case R.id.navigation_contacts:
                {
                    fab.hide();
                    fab.setImageResource(R.drawable.ic_fluent_person_add_24_filled);
                    fab.show();
                    break;
                }
                case R.id.navigation_menu:
                {
                    fab.hide();
                    break;
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        UILog.i(TAG, "onResume()");

        super.onResume();
        // Status is refreshed on every resume, not only on first creation.
        iMain.refreshStatus();
    }

    /**
     * Each tab is refreshed on its own. A tab whose fragment is not created yet is skipped with a
     * log line, and the other tabs still refresh.
     */
    public void refreshAllTabs()
    {
        UILog.i(TAG, "refreshAllTabs()");
        refreshChatList();
        refreshRecentCallsList();
        refreshContactList();
    }

    public void refreshChatList()
    {
        ChatListFragment chatListFragment = (ChatListFragment) getTabFragment(CHAT_TAB);
        if (chatListFragment != null)
        {
            chatListFragment.refreshList();
        }
        else
        {
            UILog.i(TAG, "refreshList(), chat list isn't created");
        }
    }

    public void refreshRecentCallsList()
    {
        RecentCallsList recentCallsList = (RecentCallsList) getTabFragment(RECENT_CALLS_TAB);
        if (recentCallsList != null)
        {
            recentCallsList.refreshList();
        }
        else
        {
            UILog.i(TAG, "refreshRecentCallsList(), recent calls list doesn't exist");
        }
    }

    public void refreshContactList()
    {
        ContactsListFragment listFragment = (ContactsListFragment) getTabFragment(CONTACTS_TAB);
        if (listFragment != null)
        {
            listFragment.refreshList();
        }
        else
        {
            UILog.i(TAG, "refreshList(), contacts list isn't created");
        }
    }

    /**
     * If the contacts fragment does not exist, the request is dropped without a log line.
     */
    public void synchronizeContacts()
    {
        ContactsListFragment listFragment = (ContactsListFragment) getTabFragment(CONTACTS_TAB);
        if (listFragment != null)
        {
            listFragment.synchronizeContacts();
        }
    }

    /**
     * If the contacts fragment is absent, the discovered count is lost.
     */
    public void onContactsSyncDone(int totalDiscoveredContacts)
    {
        ContactsListFragment listFragment = (ContactsListFragment) getTabFragment(CONTACTS_TAB);
        if (listFragment != null)
        {
            listFragment.onContactsSyncDone(totalDiscoveredContacts);
        }
    }

    /**
     * An unknown tabId falls through to the chat list instead of returning null.
     */
    private Fragment getTabFragment(int tabId)
    {
        if (tabId == RECENT_CALLS_TAB)
        {
            return this.onGetFragmentsInNavigation.getRecentCallsList();
        }
        else if (tabId == CONTACTS_TAB)
        {
            return this.onGetFragmentsInNavigation.getContactsListFragment();
        }

        return this.onGetFragmentsInNavigation.getChatListFragment();
    }

    public void changeChatTabIcon(int number)
    {
        changeIcon(number, R.id.navigation_chats);
    }

    public void changeRecentTabIcon(int number)
    {
        changeIcon(number, R.id.navigation_calls);
    }

    /**
     * The badge is a view added inside the bottom-nav item and tagged with tabResId, so the next
     * call can find it and remove it. An existing badge is always removed first, so repeated calls
     * never stack badges. A number of 0 only removes the badge. Any other value, negative
     * included, is shown as text.
     */
    public void changeIcon(int number, int tabResId)
    {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FrameLayout mCustomNotification = (FrameLayout) layoutInflater.inflate(
                R.layout.tab_custom_icon, viewGroup, false);

        BottomNavigationItemView itemView =  navView.findViewById(tabResId);

        View badge = itemView.findViewWithTag(tabResId);
        if (itemView.findViewWithTag(tabResId) != null)
        {
            itemView.removeView(badge);
        }

        if (number != 0)
        {
            TextView mBadge = mCustomNotification.findViewById(R.id.cart_badge);

            mBadge.setText(String.valueOf(number));

            mCustomNotification.setTag(tabResId);

            itemView.addView(mCustomNotification);
        }
    }

    /**
     * This is the TabLayout variant. Tab.setIcon needs a drawable, so the badge layout is rendered
     * into a bitmap. A null tab is ignored. A number of 0 restores replacementDrawable.
     */
    public void changeIcon(final int number, final TabLayout.Tab targetTabButton,
                                  final int layoutID, final int replacementDrawable)
    {
        if (targetTabButton != null)
        {
            if (number != 0) // there are unread messages
            {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                RelativeLayout mCustomNotification = (RelativeLayout) layoutInflater.inflate(
                        layoutID, viewGroup, false);

                TextView mBadge = mCustomNotification.findViewById(R.id.tab_unread_counter);
                mBadge.setText(String.valueOf(number));
                mCustomNotification.setDrawingCacheEnabled(true);
                // UNSPECIFIED specs let the layout take its natural size. Measure and layout must
                // both run before the drawing cache can be built.
                mCustomNotification.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mCustomNotification.layout(0, 0, mCustomNotification.getMeasuredWidth(),
                        mCustomNotification.getMeasuredHeight());
                mCustomNotification.buildDrawingCache(true);
                // The cache is read before caching is disabled on the next line, because disabling
                // it discards the cache.
                Bitmap bitmap = Bitmap.createBitmap(mCustomNotification.getDrawingCache());
                mCustomNotification.setDrawingCacheEnabled(false);

                targetTabButton.setIcon(new BitmapDrawable(getResources(), bitmap));
            }
            else
            {
                targetTabButton.setIcon(replacementDrawable);
            }
        }
    }

    /**
     * The host activity must implement MainInterface, ILock and OnGetFragmentsInNavigation. If any
     * one is missing, attaching throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            iMain = (MainInterface) activity;
            iLock = (ILock) activity;
            onGetFragmentsInNavigation = (OnGetFragmentsInNavigation) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainInterface");
        }
    }
}
