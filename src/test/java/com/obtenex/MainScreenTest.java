/*
 * Checks the main screen: which page each bottom tab shows and the floating button's icon, the
 * unread badge on the chats tab, the pages under the menu tab, the status line, the theme switch
 * and exit. Before each test the library singletons are cleared, and bob and alice are created
 * with alice left logged in and the core stopped; after each test the core is shut down. Helpers
 * act on views of main or host.current() and settle the host after each action.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtenex.call.recent.RecentCallsList;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.contacts.ContactsListFragment;
import com.pelravex.core.KryptCore;
import com.pelravex.core.KryptCoreMessage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();
    private MainActivity main;

    @Before
    public void loggedIn() throws Exception {
        // each test is a new app process: the libraries' singletons of the last one go with it
        for (Object[] single : new Object[][]{{EventBus.class, "defaultInstance"}, {LocalBroadcastManager.class, "mInstance"}}) {
            Field f = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        KryptCore core = App.getInstance().getCore();
        core.start();
        core.createAccount("bob", "Secret123");
        core.logout(false);
        // alice is created last, so she is the account the screen shows; the core stays stopped
        // until launch.
        core.createAccount("alice", "Secret123");
        core.stop(1);
    }

    @After
    public void switchOff() {
        // @After runs even when a test fails, so the core is always shut down.
        App.getInstance().getCore().shutdown();
    }

    private void launch() {
        main = (MainActivity) host.launch();
    }

    private void click(int id) {
        host.current().findViewById(id).performClick();
        host.settle();
    }

    private void tab(int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        host.settle();
    }

    private Fragment shownTab() {
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("TABS_FRAG");
        // Tab pages sit two managers deep: TABS_FRAG holds the NavHostFragment, whose primary
        // navigation fragment is the tab shown.
        NavHostFragment nav = (NavHostFragment) tabs.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The toolbar's Up arrow. */
    private View up() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the Up arrow; null when the toolbar has
            // none.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    private int fabIcon() {
        // Compares the resource id Robolectric recorded for the drawable, not its pixels.
        return shadowOf(((ImageView) main.findViewById(R.id.tab_fab)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsShowTheirListsAndTheButtonFollows() {
        launch();
        View fab = main.findViewById(R.id.tab_fab);
        assertTrue(shownTab() instanceof ChatListFragment);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(R.drawable.ic_fluent_comment_add_24_filled, fabIcon());
        tab(R.id.navigation_calls);
        assertTrue(shownTab() instanceof RecentCallsList);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(R.drawable.ic_fluent_call_add_24_filled, fabIcon());
        tab(R.id.navigation_contacts);
        assertTrue(shownTab() instanceof ContactsListFragment);
        assertEquals(R.drawable.ic_fluent_person_add_24_filled, fabIcon());
        tab(R.id.navigation_menu);
        assertTrue(shownTab() instanceof NavigationMenuFragment);
        // The menu tab hides the floating button; the other three show it with their own icon.
        assertTrue(fab.getVisibility() != View.VISIBLE);
        tab(R.id.navigation_chats);
        assertTrue(shownTab() instanceof ChatListFragment);
        assertEquals(View.VISIBLE, fab.getVisibility());
        click(R.id.tab_fab);
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatBrowserActivity);
    }

    @Test
    public void aReceivedMessageBadgesTheChatsTab() {
        // bob wrote to alice from "another phone": the stand-in queued it for her
        KryptCore core = App.getInstance().getCore();
        core.start();
        core.logout(false);
        core.login("bob", "Secret123");
        // Bob sends "hi" into a chat with alice; alice then logs in again, so her launch finds one
        // unread message.
        core.sendChatMessage(core.openChat(new String[]{"alice"}), "hi".getBytes(), 0, null);
        core.logout(false);
        core.login("alice", "Secret123");
        core.stop(1);
        launch();
        View item = main.findViewById(R.id.navigation_chats);
        // The badge sits under a view tagged with the tab's item id and shows the count as text.
        TextView badge = item.findViewWithTag(R.id.navigation_chats).findViewById(R.id.cart_badge);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void moreRowsOpenTheirPagesAndBackReturns() {
        launch();
        tab(R.id.navigation_menu);
        int[] rows = {R.id.profile_layout, R.id.security_layout, R.id.sound_notification_layout,
                R.id.chat_appearance_layout, R.id.media_management_layout, R.id.blocked_contact_layout,
                R.id.backups_layout, R.id.about_layout};
        // Tags pair with rows by index; each row must open the fragment with that tag.
        String[] tags = {"PROFILE_FRAG", "SECURITY_FRAG", "SOUND_CONTROLS_FRAG", "CHAT_APPEARANCE_FRAG",
                "MEDIA_DL_SETUP_FRAG", "BLACKLIST_FRAG", "BACKUPS_FRAG", "ABOUT_FRAG"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertTrue(tags[i], main.isFragmentVisible(tags[i]));
            assertTrue(tags[i], up().isShown());
            // Even indexes leave by back press and odd ones by the Up arrow, so both ways are
            // covered across the eight pages.
            if (i % 2 == 0) {
                main.onBackPressed();
            } else {
                up().performClick();
            }
            host.settle();
            assertTrue(tags[i], main.isFragmentVisible("TABS_FRAG"));
            assertTrue(shownTab() instanceof NavigationMenuFragment);
            // Back on the tabs, the Up arrow is either gone or hidden.
            assertTrue(up() == null || !up().isShown());
        }
        // A back press with no page open finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void statusLineShowsTheStateAndTapSwitchesNode() {
        launch();
        tab(R.id.navigation_menu);
        assertEquals(main.getResources().getStringArray(R.array.acc_status)[0], text(R.id.status));
        assertEquals("(kryptcore)", text(R.id.server));
        assertEquals("alice", text(R.id.login));

        List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the int value of every local broadcast with message code 100, in arrival
                // order.
                if (intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0) == 100) {
                    states.add(intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, -1));
                }
            }
        }, new IntentFilter(KryptCoreMessage.ACTION_MESSAGE));
        click(R.id.status);
        // A tap on the status reports 1, then 0, and the line ends at status 0 again.
        assertEquals(Arrays.asList(1, 0), states);
        assertEquals(main.getResources().getStringArray(R.array.acc_status)[0], text(R.id.status));

        // Stopping the core shows status 1 and empties the server text.
        App.getInstance().getCore().stop(1);
        host.settle();
        assertEquals(main.getResources().getStringArray(R.array.acc_status)[1], text(R.id.status));
        assertEquals("", text(R.id.server));
    }

    @Test
    public void darkThemeRestartsTheMainScreen() {
        launch();
        tab(R.id.navigation_menu);
        click(R.id.theme_layout);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.theme_dark)).performClick();
        host.settle();
        // The dark choice recreates the activity: host.current() is a new MainActivity and the old
        // one is destroyed.
        MainActivity restarted = (MainActivity) host.current();
        assertTrue(restarted != main);
        assertTrue(main.isDestroyed());
        TypedArray a = restarted.getTheme().obtainStyledAttributes(new int[]{R.attr.isLightTheme});
        // The default is true, so a theme without the attribute fails the check.
        assertFalse(a.getBoolean(0, true));
        a.recycle();
    }

    @Test
    public void exitStopsTheServiceButNotDuringACall() {
        launch();
        tab(R.id.navigation_menu);
        KryptCore core = App.getInstance().getCore();
        // While a call to "#1" is active, exit only shows the warning toast; declineCall ends the
        // call.
        core.dial(new String[]{"#1"});
        host.settle();
        click(R.id.exit_layout);
        assertEquals(main.getString(R.string.warning_active_call), ShadowToast.getTextOfLatestToast());
        core.declineCall();
        host.settle();

        click(R.id.exit_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNull(host.current());
        assertNull(host.service(MainService.class));
    }
}
