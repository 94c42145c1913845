/*
 * Drives the chat app end to end under Robolectric. Each test calls start, which creates four
 * accounts on the app's core and launches the main screen through AppHost. The test then clicks,
 * types and long-presses through the real activities and dialogs, settling the main looper after
 * each action. A peer account runs as a Phone, a separate core logged in with its own preferences,
 * so a test can act as bob or carol and then check what alice's screens show, or read the peer's
 * history directly. Created media players are recorded so sounds can be counted, and a local HTTP
 * server supplies pages for link previews.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.chat.AttachmentView;
import com.obtenex.chat.ChatActivity;
import com.obtenex.chat.ChatDetailsActivity;
import com.obtenex.chat.ChatScreenFragment;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.media.croplib.Crop;
import com.obtenex.media.croplib.CropImageActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.KryptCore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class ChatTest {
    /**
     * Every account shares this password; start and Phone pass it to the core, and switchTo types
     * it on the login screen.
     */
    private static final String PW = "Secret123";
    /**
     * Filled by the create listener set in phone(). Tests note its size before an action and
     * compare afterwards to count notification sounds.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Holds back the /slow handler of pages() until a test counts it down; the handler waits at
     * most 10 s, so a request is answered even if nobody releases it.
     */
    private final java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
    /**
     * The application's own core, assigned in start; switchOff shuts it down.
     */
    private KryptCore core;
    /**
     * Peer phone for tests that need bob online; switchOff shuts it down when set, while other
     * Phone locals are shut down in their tests' finally blocks.
     */
    private Phone bob;
    /**
     * Holds the launched activities; tests reach the current screen, its visible texts and the
     * looper settling through it.
     */
    private AppHost host;

    /**
     * bob's phone: a second device on the same server (the stand-in's store) with its own device
     * state; the events its app would get are kept here.
     */
    static class Phone extends KryptCore {
        /**
         * Only the type of each callback is kept, in arrival order; tests clear the list and then
         * look for a single type.
         */
        final List<Integer> events = new CopyOnWriteArrayList<>();

        /**
         * Every preferences name is prefixed with the login, so this phone's device state lives
         * apart from the app's core and from other phones in the same process; e.g. a store named
         * "x" becomes "bob.x".
         */
        Phone(String login) throws InterruptedException {
            super(new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public SharedPreferences getSharedPreferences(String name, int mode) {
                    return super.getSharedPreferences(login + "." + name, mode);
                }
            }, "", "", 0);
            // The core is started before logging in.
            start();
            login(login, PW);
            // authorized returns quietly after about 2 s even if the login never completes, so a
            // phone that stays logged out shows up only in later assertions.
            authorized(this, true);
        }

        /**
         * The other six parameters are dropped; no test here looks at them.
         */
        @Override
        protected void callback(int type, int param, String p1, String p2, int p3, int p4, String p5) {
            events.add(type);
        }
    }

    /**
     * Runs before each test, before any player exists, so every player the app creates is
     * recorded.
     */
    @Before
    public void phone() {
        // every sound plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Players are recorded when they are created, so a sound counts even if the app releases
        // its player afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives each file-descriptor data source a string key built from its offset; e.g. offset
        // 1024 becomes "asset@1024".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * Runs after every test, including failed ones.
     */
    @After
    public void switchOff() {
        // Either entry may be null: core stays null if start was never reached, and bob if the
        // test made no phone.
        for (KryptCore c : new KryptCore[]{core, bob}) {
            if (c != null) {
                c.shutdown();
            }
        }
    }

    /**
     * Polls at most 100 times, sleeping 20 ms between checks, so it waits about 2 s at most and
     * returns without error either way. The condition is tested before the first sleep, so a state
     * that already matches returns at once.
     */
    private static void authorized(KryptCore core, boolean authorized) throws InterruptedException {
        for (int i = 0; i < 100 && core.isAuthorized() != authorized; i++) {
            Thread.sleep(20);
        }
    }

    /** alice, bob, carol and dave know each other; the app starts with alice logged in. */
    private MainActivity start() throws Exception {
        // The singleton core is the same one the launched activities use, so accounts made here
        // are the ones the app sees.
        core = App.getInstance().getCore();
        core.start();
        // Order matters: alice comes last and is the only account not logged out afterwards, so
        // the app launches with her session.
        String[] all = {"dave", "carol", "bob", "alice"};
        for (String login : all) {
            // The authorized wait below shows that creating an account also logs it in.
            core.createAccount(login, PW);
            authorized(core, true);
            // Each account adds the other three as contacts, named by capitalising the login, e.g.
            // "carol" gives "Carol". Rows are later found by these names.
            for (String other : all) {
                if (!other.equals(login)) {
                    core.addContact(Character.toUpperCase(other.charAt(0)) + other.substring(1), other, null);
                }
            }
            if (!login.equals("alice")) {
                core.logout(false);
                authorized(core, false);
            }
        }
        // The core is stopped before the host launches the app.
        core.stop(1);
        host = new AppHost();
        Activity main = host.launch();
        // Landing on MainActivity shows alice's session survived the setup; on failure the message
        // names the activity actually shown.
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** From the main screen: logs out (keeping the data) and logs in as login on the login screen. */
    private void switchTo(String login) {
        ((MainActivity) host.current()).logoutFromApp();
        // Confirms the logout dialog with its positive button; the settle lets the login screen
        // come up before it is checked.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Activity auth = host.current();
        assertTrue(String.valueOf(auth), auth instanceof AuthorizationActivity);
        ((EditText) auth.findViewById(R.id.acc_username)).setText(login);
        ((EditText) auth.findViewById(R.id.acc_pass)).setText(PW);
        // The click settles the looper, so the login must complete within that settle for the next
        // assertion to hold.
        click(R.id.acc_log_in);
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
    }

    private List<String> texts() {
        return host.visibleTexts();
    }

    /**
     * Settling after every click runs the posted work, so the next lookup sees the screen the
     * click led to.
     */
    private void click(int id) {
        host.current().findViewById(id).performClick();
        host.settle();
    }

    /** Lets a second of the main looper's time pass (layout frames, scrolling), then settles. */
    private void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
    }

    /**
     * Calls onBackPressed directly rather than sending a key event, then settles.
     */
    private void back() {
        host.current().onBackPressed();
        host.settle();
    }

    /** Clicks a button of the latest alert dialog (framework or AppCompat). */
    private void dialogButton(int which) {
        // The app shows both framework and AppCompat alert dialogs, so the latest dialog is cast
        // to whichever type it is; any other dialog type breaks the cast.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        host.settle();
    }

    /** Clicks a view of the latest dialog. */
    private void dialogView(int id) {
        // Visibility is asserted first because performClick runs the listener even on a hidden
        // view, and the test would then pass on a button the user can't reach.
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        host.settle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * given one exactly and that is shown, i.e. it and all its ancestors are visible.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        // The instanceof test in the loop condition ends the search at once on leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The shown list of the current screen. */
    private ListView list() {
        // Prefers the screen's android.R.id.list when it is shown, otherwise takes the first shown
        // ListView anywhere in the window.
        ListView chat = host.current().findViewById(android.R.id.list);
        if (chat != null && chat.isShown()) {
            return chat;
        }
        return (ListView) find(host.current().getWindow().getDecorView(), ListView.class);
    }

    /**
     * Same depth-first order as the text search; isInstance lets subclasses of cls match.
     */
    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The row of the shown list that holds the text. */
    private View row(String text) {
        // Only the list's current child views are searched, so a message scrolled out of view is
        // not found. The error then names the texts that are visible.
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts());
    }

    /**
     * Goes through the list's item click listener with the adapter position, not the child index;
     * once the list has scrolled these differ, e.g. child 0 may be position 12.
     */
    private void clickRow(String text) {
        View row = row(text);
        // row returns a direct child of the list, so its parent is the list itself.
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        host.settle();
    }

    /**
     * Calls the long-click listener directly with the row's adapter position and id, as a long
     * touch would.
     */
    private void longPress(String text) {
        View row = row(text);
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        host.settle();
    }

    /** Clicks the item of the shown recycler view that holds the text. */
    private void clickItem(String text) {
        // Walks up from the matching text to the view whose parent is the RecyclerView, i.e. the
        // item root that carries the click listener. The text must lie inside a recycler item for
        // this walk to stop.
        View v = find(host.current().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.settle();
    }

    /**
     * Selecting the item runs the navigation listener as a tap on the tab would.
     */
    private void tab(int id) {
        ((BottomNavigationView) host.current().findViewById(R.id.bottom_nav_view)).setSelectedItemId(id);
        host.settle();
    }

    private Menu menu() {
        return ((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Visibility is asserted first because performIdentifierAction runs the action for a hidden
     * item too.
     */
    private void clickMenu(int id) {
        assertTrue(menu().findItem(id).isVisible());
        menu().performIdentifierAction(id, 0);
        host.settle();
    }

    private EditText prompt() {
        return host.current().findViewById(R.id.chat_screen_prompt);
    }

    /**
     * click settles afterwards, so the sent row is on screen when send returns.
     */
    private void send(String text) {
        prompt().setText(text);
        click(R.id.chat_screen_send);
    }

    /**
     * Only the chat screen carries this extra; on other screens it reads as 0.
     */
    private int chatId() {
        return host.current().getIntent().getIntExtra("extra_chat_id", 0);
    }

    /** Opens the chat with bob from the contacts tab and sends the texts. */
    private void chatWithBob(String... texts) {
        tab(R.id.navigation_contacts);
        clickRow("Bob");
        row("Bob").findViewById(R.id.button_chat).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatActivity);
        for (String text : texts) {
            send(text);
        }
    }

    /** The drawable resource a view shows as background (0 for none). */
    private static int resource(Drawable d) {
        // A null drawable counts as 0, so a view without a background compares as no resource.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /**
     * The background of the row's status view tells the message state, compared against the status
     * drawable ids.
     */
    private int status(String text) {
        return resource(row(text).findViewById(R.id.chat_row_status).getBackground());
    }

    /**
     * Each entry joins the message type and text with a colon, e.g. a message of type 0 reading
     * "One" gives "0:One".
     */
    private List<String> history(KryptCore c, int chat) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : c.getChatHistory(chat, 0)) {
            out.add(m.type() + ":" + m.message());
        }
        return out;
    }

    /** The chat list shows a chat opened from the contacts tab and from "new chat" alike. */
    @Test
    public void opensTheChatFromTheContactsAndFromNewChat() throws Exception {
        start();
        chatWithBob();
        // Kept so the chat reached from "new chat" can be compared with this one.
        int chat = chatId();
        assertEquals("Bob", ((Toolbar) host.current().findViewById(R.id.toolbar)).getTitle().toString());
        back();
        tab(R.id.navigation_chats);
        click(R.id.tab_fab);
        assertTrue(host.current() instanceof ChatBrowserActivity);
        clickItem("Bob");
        click(R.id.btn_start_chat);
        assertTrue(host.current() instanceof ChatActivity);
        // The same id shows that "new chat" reopened the existing chat rather than creating a
        // second one.
        assertEquals(chat, chatId());
    }

    /** alice's text reaches bob: his chat list counts it unread, he reads it, she sees it read. */
    @Test
    public void aTextReachesTheOtherAccount() throws Exception {
        start();
        chatWithBob();
        // Player count before sending; exactly one more is expected after the send.
        int played = players.size();
        send("Hello Bob");
        // The prompt is emptied once the text is sent.
        assertEquals("", prompt().getText().toString());
        assertEquals(R.drawable.ic_chat_status_sent, status("Hello Bob"));
        assertEquals(played + 1, players.size());
        // The new player must have been started, not only created.
        assertTrue(shadowOf(players.get(played)).getState() == ShadowMediaPlayer.State.STARTED);
        back();
        switchTo("bob");
        View row = row("Alice");
        assertEquals("Hello Bob", ((TextView) row.findViewById(R.id.last_message)).getText().toString());
        // The chat list counts the one message bob hasn't read yet.
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_counter)).getText().toString());
        clickRow("Alice");
        assertTrue(texts().contains("Hello Bob"));
        back();
        // Opening the chat marks the message read, so the counter is hidden afterwards.
        assertEquals(View.GONE, row("Alice").findViewById(R.id.unread_counter).getVisibility());
        switchTo("alice");
        clickRow("Bob");
        // Back at alice's, her message shows the read status after bob opened it.
        assertEquals(R.drawable.ic_chat_status_read, status("Hello Bob"));
    }

    /** The harmless mistake: Send with nothing typed sends nothing. */
    @Test
    public void sendingNothingSendsNothing() throws Exception {
        start();
        chatWithBob();
        click(R.id.chat_screen_send);
        // No history entry was created for the empty prompt.
        assertEquals(0, core.getChatHistory(chatId(), 0).length);
        // No player was created at all in this test, so the empty send made no sound.
        assertTrue(players.isEmpty());
    }

    /** Reply shows the replied text above the new one; copy puts the text on the clipboard. */
    @Test
    public void replyToAMessageAndCopyIt() throws Exception {
        start();
        chatWithBob("Hello Bob");
        longPress("Hello Bob");
        dialogView(R.id.chat_message_btn_reply);
        // The reply bar is the parent of its close icon.
        View replyBar = (View) host.current().findViewById(R.id.reply_close_icon).getParent();
        assertEquals(View.VISIBLE, replyBar.getVisibility());
        send("Answer");
        // Sending the reply closes the bar.
        assertEquals(View.GONE, replyBar.getVisibility());
        View answer = row("Answer");
        // The answer's row quotes the message it replies to.
        assertEquals("Hello Bob", ((TextView) answer.findViewById(R.id.reply_message)).getText().toString());
        longPress("Answer");
        dialogView(R.id.chat_message_btn_copy);
        ClipboardManager clipboard = (ClipboardManager) host.current().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Answer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Deleted here, a message is gone here only; deleted for everyone, bob gets the notice. */
    @Test
    public void deleteLocallyAndForEveryone() throws Exception {
        start();
        chatWithBob("Mine only", "Oops");
        int chat = chatId();
        longPress("Mine only");
        dialogView(R.id.chat_message_btn_delete_locally);
        // The locally deleted message leaves alice's list with no notice in its place.
        assertFalse(texts().contains("Mine only"));
        longPress("Oops");
        dialogView(R.id.chat_message_btn_delete_remote);
        assertFalse(texts().contains("Oops"));
        // Deleting for everyone replaces the message with a notice.
        assertTrue(texts().toString(), texts().contains("You deleted a message"));
        back();
        switchTo("bob");
        tab(R.id.navigation_chats);
        clickRow("Alice");
        // The locally deleted message is still at bob's, next to the notice of the remote delete.
        assertTrue(texts().toString(), texts().contains("Mine only"));
        assertTrue(texts().toString(), texts().contains("Alice deleted a message"));
        assertFalse(texts().contains("Oops"));
        // bob's chat with alice carries the same id as alice's chat with him.
        assertEquals(chat, chatId());
    }

    /** A text sent without a connection shows as not sent; resent, it reaches bob. */
    @Test
    public void resendAFailedMessage() throws Exception {
        start();
        // bob's phone is online for this test, and its history is checked at the end.
        bob = new Phone("bob");
        chatWithBob();
        // Stopping the core takes the app offline, so the next send fails.
        core.stop(1);
        host.settle();
        send("Offline");
        assertEquals(R.drawable.ic_chat_status_not_sent, status("Offline"));
        // The core is started again before resending.
        core.start();
        host.settle();
        longPress("Offline");
        dialogView(R.id.chat_message_btn_resend);
        assertEquals(R.drawable.ic_chat_status_delivered, status("Offline"));
        // The resent text reached bob's history.
        assertTrue(history(bob, chatId()).contains("0:Offline"));
    }

    /** alice typing shows at bob's (211), bob typing shows here until he stops. */
    @Test
    public void typingShowsBothWays() throws Exception {
        start();
        bob = new Phone("bob");
        chatWithBob();
        // Cleared after the chat opens, so only events caused by the typing below are counted.
        bob.events.clear();
        prompt().setText("Hel");
        host.settle();
        // Typing "Hel" reached bob's phone as event type 211.
        assertTrue(bob.events.contains(211));
        // Here 0 makes the typing line appear and 1, below, makes it disappear.
        bob.sendChatTyping(chatId(), 0);
        host.settle();
        assertTrue(texts().toString(), texts().contains("Bob is typing…"));
        bob.sendChatTyping(chatId(), 1);
        host.settle();
        assertFalse(texts().contains("Bob is typing…"));
    }

    /** Text typed and left unsent is back in the field when the chat is opened again. */
    @Test
    public void theDraftIsKeptWhenLeavingAChat() throws Exception {
        start();
        chatWithBob("Hi");
        // Text is set but not sent before leaving the chat.
        prompt().setText("Half a thought");
        back();
        tab(R.id.navigation_chats);
        clickRow("Bob");
        assertEquals("Half a thought", prompt().getText().toString());
    }

    /** The search finds texts whatever their case, and up and down move between the matches. */
    @Test
    public void searchMovesThroughTheMatches() throws Exception {
        start();
        chatWithBob();
        int chat = chatId();
        back();
        // Thirty messages are sent from the core while the chat screen is closed; only two contain
        // "hello" in any case: message 3, "Hello Bob 3", and message 25, "well hello 25". All
        // others read "line i".
        for (int i = 1; i <= 30; i++) {
            core.sendChatMessage(chat, ((i == 3 ? "Hello Bob " : i == 25 ? "well hello " : "line ") + i).getBytes(StandardCharsets.UTF_8), 0, null);
        }
        tab(R.id.navigation_chats);
        clickRow("Bob");
        // The same ListView object is used for every check below.
        ListView list = list();
        frames();
        android.view.MenuItem search = menu().findItem(R.id.chat_menu_search);
        // Expanding the search action view is what shows the up and down items, checked next.
        search.expandActionView();
        host.settle();
        assertTrue(menu().findItem(R.id.chat_menu_search_up).isVisible());
        ((SearchView) search.getActionView()).setQuery("HELLO", false);
        frames();
        // Positions are found among all adapter items, not only the visible rows.
        int later = position(list, "well hello 25"), earlier = position(list, "Hello Bob 3");
        // The search starts on the later match, 25; up moves to 3, and down returns to 25.
        assertTrue(shown(list, later));
        clickMenu(R.id.chat_menu_search_up);
        frames();
        assertTrue(shown(list, earlier));
        clickMenu(R.id.chat_menu_search_down);
        frames();
        assertTrue(shown(list, later));
    }

    /** A 1 s timer: the message goes from both sides once bob has opened it. */
    @Test
    public void theTimerMakesMessagesExpireOnBothSides() throws Exception {
        start();
        chatWithBob();
        clickMenu(R.id.chat_menu_timer);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.number_picker)).setValue(1);
        sheet.findViewById(R.id.done_fab).performClick();
        host.settle();
        assertTrue(texts().toString(), texts().contains("You set the self-destruct timer to 1 second"));
        // With a timer set, the menu shows a bitmap icon.
        assertTrue(menu().findItem(R.id.chat_menu_timer).getIcon() instanceof BitmapDrawable);
        send("Secret");
        back();
        switchTo("bob");
        clickRow("Alice");
        assertTrue(texts().toString(), texts().contains("Alice set the self-destruct timer to 1 second"));
        clickRow("Secret");
        // Sleeps half a second past the 1 s timer in real time before settling.
        Thread.sleep(1500);
        host.settle();
        assertFalse(texts().contains("Secret"));
        back();
        switchTo("alice");
        clickRow("Bob");
        // The message is gone at alice's side too.
        assertFalse(texts().contains("Secret"));
    }

    /** bob turning the timer off (the core's 0) shows "off" here, and the picker starts on Off. */
    @Test
    public void theTimerTurnedOffByThePeerShowsOff() throws Exception {
        start();
        bob = new Phone("bob");
        chatWithBob();
        // bob first sets a 5 s timer, so the icon changes before the timer is turned off.
        bob.setChatTtl(chatId(), 5);
        host.settle();
        assertTrue(menu().findItem(R.id.chat_menu_timer).getIcon() instanceof BitmapDrawable);
        // setChatTtl with -1 turns the timer off; the app shows this as the off notice, the plain
        // timer icon and picker value 0.
        bob.setChatTtl(chatId(), -1);
        host.settle();
        assertTrue(texts().toString(), texts().contains("Bob turned off the self-destruct timer"));
        assertEquals(R.drawable.ic_fluent_timer_24_regular, resource(menu().findItem(R.id.chat_menu_timer).getIcon()));
        clickMenu(R.id.chat_menu_timer);
        assertEquals(0, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).getValue());
    }

    /** Muted (from the chat's details) the chat list marks it and bob's messages come silently. */
    @Test
    public void muteAndUnmuteAChat() throws Exception {
        start();
        bob = new Phone("bob");
        chatWithBob("Hi");
        int chat = chatId();
        clickMenu(R.id.chat_settings);
        assertTrue(host.current() instanceof ChatDetailsActivity);
        // Opens the mute dialog; its negative button is the one that mutes, as the label turning
        // to Unmute shows.
        click(R.id.mute_layout);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Unmute", ((TextView) host.current().findViewById(R.id.mute_view)).getText().toString());
        back();
        // Player count before bob's message; a muted chat must add none.
        int played = players.size();
        bob.sendChatMessage(chat, "Psst".getBytes(StandardCharsets.UTF_8), 0, null);
        host.settle();
        assertTrue(texts().contains("Psst"));
        assertEquals(played, players.size());
        back();
        tab(R.id.navigation_chats);
        // The chat list marks the muted chat with its status view.
        assertEquals(View.VISIBLE, row("Bob").findViewById(R.id.chat_status).getVisibility());
        clickRow("Bob");
        clickMenu(R.id.chat_settings);
        // Unmuting takes a single click with no dialog, as the label check that follows shows.
        click(R.id.mute_layout);
        assertEquals("Mute", ((TextView) host.current().findViewById(R.id.mute_view)).getText().toString());
        back();
        bob.sendChatMessage(chat, "Loud".getBytes(StandardCharsets.UTF_8), 0, null);
        host.settle();
        // Unmuted, bob's next message plays one sound.
        assertEquals(played + 1, players.size());
        back();
        // The mute mark is gone from the chat list.
        assertEquals(View.GONE, row("Bob").findViewById(R.id.chat_status).getVisibility());
    }

    /** A message for another chat shows a notice here; a tap on it opens that chat. */
    @Test
    public void aMessageForAnotherChatShowsANotice() throws Exception {
        start();
        // A local phone, since switchOff only knows bob; the finally block shuts it down.
        Phone carol = new Phone("carol");
        try {
            chatWithBob();
            // carol opens a chat with alice and writes while alice is in bob's chat.
            carol.sendChatMessage(carol.openChat(new String[]{"alice"}), "Hi from Carol".getBytes(StandardCharsets.UTF_8), 0, null);
            host.settle();
            View notice = find(host.current().getWindow().getDecorView(), "New message from Carol");
            // Walks up from the notice text to the first ancestor with a click listener.
            while (!notice.hasOnClickListeners()) {
                notice = (View) notice.getParent();
            }
            notice.performClick();
            host.settle();
            // The tap opened carol's chat.
            assertEquals("Carol", ((Toolbar) host.current().findViewById(R.id.toolbar)).getTitle().toString());
            assertTrue(texts().toString(), texts().contains("Hi from Carol"));
        } finally {
            carol.shutdown();
        }
    }

    /** Clearing empties alice's history and leaves bob's. */
    @Test
    public void clearTheHistory() throws Exception {
        start();
        bob = new Phone("bob");
        chatWithBob("One", "Two");
        clickMenu(R.id.chat_menu_clear_history);
        // The negative button confirms the clear, as the empty list afterwards shows.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(texts().contains("One"));
        assertFalse(texts().contains("Two"));
        // bob's history keeps both messages.
        assertEquals(Arrays.asList("0:One", "0:Two"), history(bob, chatId()));
    }

    /**
     * A group from "new chat": its details rename it and add dave; the members see the notices;
     * alice leaves it.
     */
    @Test
    public void aGroupChatWithItsDetails() throws Exception {
        start();
        bob = new Phone("bob");
        // The main screen opens on the chats tab, whose button starts a new chat.
        click(R.id.tab_fab);
        clickItem("Bob");
        clickItem("Carol");
        click(R.id.btn_start_chat);
        // A group without a name is titled by its members' names joined with a comma.
        assertEquals("Bob, Carol", ((Toolbar) host.current().findViewById(R.id.toolbar)).getTitle().toString());
        int chat = chatId();
        send("Hi all");
        clickMenu(R.id.chat_settings);
        assertTrue(texts().toString(), texts().contains("Participants: 2"));
        click(R.id.name_layout);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name_input)).setText("Team");
        // The positive button saves the name.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("Team"));
        click(R.id.add_users_layout);
        // bob is already a member and is not offered again.
        assertFalse(texts().contains("Bob"));
        clickItem("Dave");
        click(R.id.btn_start_chat);
        assertTrue(host.current() instanceof ChatActivity);
        // Adding users returns to the same chat.
        assertEquals(chat, chatId());
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Hi all", "You renamed the chat to Team", "alice added dave")));
        assertEquals("Team", ((Toolbar) host.current().findViewById(R.id.toolbar)).getTitle().toString());
        clickMenu(R.id.chat_settings);
        assertTrue(texts().toString(), texts().contains("Participants: 3"));
        // Leaving is confirmed with the negative button and returns to the main screen.
        click(R.id.btn_delete);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(texts().toString(), texts().contains("No chats yet"));
        // bob's history has alice's leave notice.
        assertTrue(history(bob, chat).toString(), history(bob, chat).contains("9:alice left the chat"));
    }

    /** The group's image, picked and cropped in its details, goes to the members too. */
    @Test
    public void aGroupImageFromItsDetails() throws Exception {
        start();
        bob = new Phone("bob");
        // The group is opened on the core directly, not through the app.
        int chat = core.openChat(new String[]{"bob", "carol"});
        tab(R.id.navigation_chats);
        clickRow("Bob, Carol");
        clickMenu(R.id.chat_settings);
        // Kept because the picked photo and the crop result go back to this details activity.
        Activity details = host.current();
        click(R.id.avatar_view);
        dialogView(R.id.btn_image_change);
        // A 64 by 48 JPEG in the cache serves as the picked photo.
        File photo = new File(details.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered for the same picker intent the app launched, so its registered
        // result callback receives the photo.
        shadowOf(details).receiveResult(new ActivityResultContracts.PickVisualMedia().createIntent(details,
                new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof CropImageActivity);
        // Presses the crop screen's button labelled with the platform's OK text.
        find(host.current().getWindow().getDecorView(), details.getString(android.R.string.ok)).performClick();
        frames();
        assertTrue(host.current() instanceof ChatDetailsActivity);
        // Polls up to ten one-second frames until the core has a chat image.
        for (int i = 0; i < 10 && core.getChatImage(chat).isEmpty(); i++) {
            frames(); // Picasso scales the cropped image on its own threads, then hands it back
        }
        // The image is named after the chat id, e.g. chat 7 gives "7.jpg".
        assertEquals(chat + ".jpg", core.getChatImage(chat));
        // bob's history has an entry of type 11 with empty text, since contains looks for the
        // exact string "11:".
        assertTrue(history(bob, chat).toString(), history(bob, chat).contains("11:"));
    }

    /** Chat list rows with their context dialog (contact, block, delete) and menu. */
    @Test
    public void theChatListRowsDialogAndMenu() throws Exception {
        start();
        bob = new Phone("bob");
        chatWithBob("Hi Bob");
        // bob's reply becomes the row's last message and its one unread message.
        bob.sendChatMessage(chatId(), "Hi Alice".getBytes(StandardCharsets.UTF_8), 0, null);
        back();
        tab(R.id.navigation_chats);
        View row = row("Bob");
        assertEquals("Hi Alice", ((TextView) row.findViewById(R.id.last_message)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_counter)).getText().toString());
        // The row shows a non-empty time.
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().length() > 0);
        longPress("Bob");
        // The row dialog's edit item opens the contact's details.
        dialogView(R.id.edit);
        assertTrue(host.current() instanceof ContactDetailsActivity);
        back();
        longPress("Bob");
        // Blocking puts bob on the blacklist.
        dialogView(R.id.block);
        assertEquals(1, core.getBlacklist().length);
        longPress("Bob");
        // Once bob is blocked, the dialog hides block and offers unblock instead.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.block).getVisibility());
        dialogView(R.id.unblock);
        assertEquals(0, core.getBlacklist().length);
        longPress("Bob");
        // Delete is confirmed with the negative button.
        dialogView(R.id.delete);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts().toString(), texts().contains("No chats yet"));
        // The lock item is hidden in this state.
        assertFalse(menu().findItem(R.id.chat_list_lock).isVisible());
        clickMenu(R.id.chat_list_add_contact);
        assertTrue(host.current() instanceof ContactDetailsActivity);
        back();
        clickMenu(R.id.chat_list_new_chat);
        assertTrue(host.current() instanceof ChatBrowserActivity);
        clickItem("Carol");
        click(R.id.btn_start_chat);
        send("Hi Carol");
        back();
        // Delete all is confirmed with the negative button and empties the list.
        clickMenu(R.id.chat_list_delete_all);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts().toString(), texts().contains("No chats yet"));
    }

    /** A message forwarded to carol and to a group arrives in both chats. */
    @Test
    public void forwardAMessageToOtherChats() throws Exception {
        start();
        // The group is opened on the core before forwarding.
        int group = core.openChat(new String[]{"bob", "carol"});
        chatWithBob("Worth sharing");
        longPress("Worth sharing");
        dialogView(R.id.chat_message_btn_forward);
        assertTrue(host.current() instanceof ChatBrowserActivity);
        clickItem("Carol");
        // Both targets are selected before starting.
        clickItem("Bob, Carol");
        click(R.id.btn_start_chat);
        assertTrue(host.current() instanceof ChatActivity);
        // openChat for carol returns the chat the message was forwarded to, since its history
        // holds it.
        int carol = core.openChat(new String[]{"carol"});
        assertEquals(Arrays.asList("0:Worth sharing"), history(core, carol));
        assertEquals(Arrays.asList("0:Worth sharing"), history(core, group));
    }

    /** The emoji panel types an emoji; the bubble shows it with the emoji image. */
    @Test
    public void theEmojiPanelTypesEmoji() throws Exception {
        start();
        chatWithBob();
        click(R.id.chat_screen_emoji);
        // The emoji grid lies inside the bottom bar; clicking item 0 with a null view types its
        // emoji.
        GridView grid = (GridView) find(host.current().findViewById(R.id.bottom_bar), GridView.class);
        grid.performItemClick(null, 0, 0);
        // The first grid item types U+1F600.
        String smile = new String(Character.toChars(0x1F600));
        assertEquals(smile, prompt().getText().toString());
        click(R.id.chat_screen_send);
        TextView bubble = row(smile).findViewById(R.id.chat_row_message);
        // The bubble draws the emoji through exactly one drawable span.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), DynamicDrawableSpan.class).length);
    }

    /** A page server: /page and /slow (once let go) name an image, /none names none. */
    private HttpServer pages() throws Exception {
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each request on its own thread, so a waiting /slow request doesn't
        // hold up the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // One handler per path; each handler captures its path to choose the reply.
        for (String path : new String[]{"/page", "/slow", "/none", "/pic.png"}) {
            server.createContext(path, exchange -> {
                // /slow waits on the latch for at most 10 s; an interrupt ends the wait early and
                // the page is still sent.
                if (path.equals("/slow")) {
                    try {
                        slow.await(10, java.util.concurrent.TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                // /pic.png returns the 8 by 8 PNG; /none gets a page with an empty head; /page and
                // /slow get a page whose og:image names /pic.png.
                byte[] body = path.equals("/pic.png") ? png.toByteArray() : ("<html><head>"
                        + (path.equals("/none") ? "" : "<meta property=\"og:image\" content=\"/pic.png\">") + "</head></html>").getBytes();
                exchange.getResponseHeaders().add("Content-Type", path.equals("/pic.png") ? "image/png" : "text/html");
                // The exact body length is sent with the headers.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    /** Waits up to 5 s for the row to show a link preview; tells whether it does. */
    private boolean preview(View row) throws InterruptedException {
        // Tries at most 25 times, sleeping 200 ms and then idling the main looper each time, so
        // posted preview results are applied; about 5 s in all.
        for (int i = 0; i < 25 && row.findViewById(R.id.chat_row_link_preview).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return row.findViewById(R.id.chat_row_link_preview).getVisibility() == View.VISIBLE;
    }

    /** Binds the row, as the list reuses it, to the message with the text. */
    private void reuse(View row, String text) {
        // Calls the adapter with the given row as the view to reuse, at the position of the
        // message holding the text, as the list does while scrolling. That message's row must be
        // visible.
        list().getAdapter().getView(list().getPositionForView(row(text)), row, list());
    }

    /** A text with a link shows the linked page's image under it. */
    @Test
    public void aLinkShowsThePagesImage() throws Exception {
        HttpServer server = pages();
        try {
            start();
            // The link points to /page on the local server, whose og:image is /pic.png.
            chatWithBob("See http://127.0.0.1:" + server.getAddress().getPort() + "/page");
            assertTrue(preview(row("See http://127.0.0.1:" + server.getAddress().getPort() + "/page")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A row reused after a link without an image shows the new link's image; a row reused before
     * its link's page came shows no image.
     */
    @Test
    public void aReusedRowShowsItsOwnLinkPreview() throws Exception {
        HttpServer server = pages();
        String site = "See http://127.0.0.1:" + server.getAddress().getPort();
        try {
            start();
            chatWithBob(site + "/none");
            View row = row(site + "/none");
            // /none names no image, so no preview appears within the wait.
            assertFalse(preview(row));
            send(site + "/page");
            // The row is rebound to the /page message and must now show that page's image.
            reuse(row, site + "/page");
            assertTrue(preview(row));
            send("Plain");
            // The request for /slow hangs on the latch until released below.
            send(site + "/slow");
            row = row(site + "/slow");
            // The /slow row is rebound to "Plain" before its page arrives.
            reuse(row, "Plain");
            slow.countDown();
            // Once released, the /slow result must not appear in the row now bound to "Plain".
            assertFalse(preview(row));
        } finally {
            server.stop(0);
        }
    }

    /** bob's name shows over his text in a group, again after the group was down to him. */
    @Test
    public void theSendersNameShowsAgainWhenAGroupGrows() throws Exception {
        start();
        bob = new Phone("bob");
        // A second local phone, shut down in the finally block.
        Phone carol = new Phone("carol");
        try {
            int chat = core.openChat(new String[]{"bob", "carol"});
            bob.sendChatMessage(chat, "From Bob".getBytes(StandardCharsets.UTF_8), 0, null);
            tab(R.id.navigation_chats);
            clickRow("Bob, Carol");
            // With carol gone, the group is down to alice and bob and the sender's name is hidden.
            carol.leaveAndDeleteChat(chat);
            host.settle();
            assertEquals(View.GONE, row("From Bob").findViewById(R.id.chat_row_person).getVisibility());
            // Adding dave grows the group again, so bob's name shows once more.
            core.addUsersToChat(chat, new String[]{"dave"});
            host.settle();
            assertEquals(View.VISIBLE, row("From Bob").findViewById(R.id.chat_row_person).getVisibility());
        } finally {
            carol.shutdown();
        }
    }

    /** Messages that arrive in a chat opened empty show when the core reports its history. */
    @Test
    public void aChatOpenedEmptyTakesItsHistory() throws Exception {
        start();
        chatWithBob();
        // Sent through the core after the chat screen opened, then the fragment is asked to load
        // the chat's history.
        core.sendChatMessage(chatId(), "Fetched".getBytes(StandardCharsets.UTF_8), 0, null);
        ((ChatScreenFragment) ((ChatActivity) host.current()).getSupportFragmentManager()
                .findFragmentByTag("CHAT_SCREEN_FRAG")).populateChat(chatId());
        host.settle();
        assertTrue(texts().toString(), texts().contains("Fetched"));
    }

    /** A cropped group image that can't be read closes the saving dialog. */
    @Test
    public void anUnreadableGroupImageEndsTheSaving() throws Exception {
        start();
        core.openChat(new String[]{"bob", "carol"});
        tab(R.id.navigation_chats);
        clickRow("Bob, Carol");
        clickMenu(R.id.chat_settings);
        Activity details = host.current();
        // Feeds a successful crop result that names a file never written, straight to
        // onActivityResult.
        shadowOf(details).callOnActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent()
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(details.getCacheDir(), "none.jpg"))));
        // Polls up to ten one-second frames until the saving dialog closes.
        for (int i = 0; i < 10 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            frames();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The attachment bar is shown from the start of its reveal, also after it was hidden. */
    @Test
    public void theAttachmentBarShowsAsItOpens() throws Exception {
        start();
        chatWithBob();
        // A new bar added to the screen's content view, then hidden and shown again.
        AttachmentView bar = new AttachmentView(host.current());
        ((ViewGroup) host.current().findViewById(android.R.id.content)).addView(bar);
        frames();
        bar.hide();
        frames();
        bar.show();
        // Checked without letting any frame pass after show, so the bar must be visible from the
        // start of its reveal.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.attachment_bar).getVisibility());
    }

    /** A date header is no message: a long press on it opens no message menu. */
    @Test
    public void aDateHeaderHasNoMessageMenu() throws Exception {
        start();
        chatWithBob("First");
        // The latest dialog before the long press; an unchanged one means no new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        // The first child is the date header above the first message.
        View header = list().getChildAt(0);
        list().getOnItemLongClickListener().onItemLongClick(list(), header, 0, 0);
        host.settle();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** Replying to bob's notice quotes the notice. */
    @Test
    public void replyToThePeersNotice() throws Exception {
        start();
        bob = new Phone("bob");
        chatWithBob();
        // bob's timer produces the notice that is replied to.
        bob.setChatTtl(chatId(), 5);
        host.settle();
        longPress("Bob set the self-destruct timer to 5 seconds");
        dialogView(R.id.chat_message_btn_reply);
        assertEquals("Bob set the self-destruct timer to 5 seconds",
                ((TextView) ((View) host.current().findViewById(R.id.reply_close_icon).getParent()).findViewById(R.id.reply_message)).getText().toString());
    }

    /**
     * Scans every adapter item, not just the visible rows, and compares each item's message field;
     * items without that field read null and never match.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object cell = list.getItemAtPosition(i);
            if (cell != null && text.equals(readField(cell, "message"))) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Walks up the class hierarchy and reads the first declared field with the name; if no class
     * declares it, returns null.
     */
    private static Object readField(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Both ends are inclusive, e.g. with first 10 and last 17, position 17 counts as shown and 18
     * does not.
     */
    private static boolean shown(ListView list, int position) {
        return position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
    }
}
