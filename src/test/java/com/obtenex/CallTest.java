/*
 * Robolectric tests that drive the app's call flows end to end, with a second KryptCore in the
 * same process acting as the remote party. Before each test, the EventBus and
 * LocalBroadcastManager singletons are reset, and the media player and microphone are faked.
 * start() then creates the accounts through the app's own core, brings bob's Phone online and
 * launches the app through AppHost. Each tap or click is followed by host.settle(), so queued
 * intents, fragments and services have run before the test asserts. The remote side's reactions
 * are checked through Phone.await. Every core that is started goes into the static cores list, so
 * switchOff can end its call and shut it down after the test.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenex.call.CallHeadService;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.browser.CallBrowserActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.settings.security.PinDialogActivity;
import com.pelravex.core.KryptCore;
import com.pelravex.core.RecentCall;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(AppTestRunner.class)
public class CallTest {
    /**
     * Shared by every account: start() creates the accounts with it, and each Phone logs into one
     * of those accounts with the same value.
     */
    private static final String PW = "Secret123";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every MediaPlayer that the app creates, through the create listener set in
     * phoneHardware. A copy-on-write list lets tone() iterate while the listener may still be
     * adding players.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Counts microphone reads served by the fake source. callControlsAndVoice compares it before
     * and after a pause to show that recording is running.
     */
    private final AtomicInteger micFrames = new AtomicInteger();
    /**
     * Both fields stay null until start() has run.
     */
    private AppHost host;
    private Phone bob;
    /**
     * Static, so it is shared across test instances. It holds the app's core and every Phone, and
     * switchOff empties it after each test.
     */
    private static final List<KryptCore> cores = new ArrayList<>();

    /**
     * The other party: a second phone on the same server (the stand-in's store), with its own device
     * state. The events that its app would get are kept here.
     */
    static class Phone extends KryptCore {
        /**
         * Callback types in arrival order, guarded by the list's own monitor. await removes one
         * occurrence, so a type that arrives twice needs two awaits.
         */
        private final List<Integer> events = new ArrayList<>();

        /**
         * Preference file names are prefixed with the login, so a file N becomes "bob." + N. This
         * keeps each phone's device state apart from the app's own.
         */
        Phone(String login) throws InterruptedException {
            super(new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public SharedPreferences getSharedPreferences(String name, int mode) {
                    return super.getSharedPreferences(login + "." + name, mode);
                }
            }, "", "", 0);
            // Registered before start() and login(), so switchOff also reaches a phone whose login
            // later fails.
            cores.add(this);
            start();
            login(login, PW);
            // authorized() returns silently on timeout, so a failed login only shows up later, in
            // an await that runs out.
            authorized(this, true);
        }

        @Override
        protected void callback(int type, int param, String p1, String p2, int p3, int p4, String p5) {
            synchronized (events) {
                events.add(type);
                events.notifyAll();
            }
        }

        /** Waits up to 5 s for the event, and takes it. */
        void await(int type) throws InterruptedException {
            synchronized (events) {
                // wait(100) releases the monitor so callback can add events, and the loop
                // re-checks both the list and the deadline. After 5 s the loop falls through, and
                // the assertion message lists what did arrive.
                for (long end = System.currentTimeMillis() + 5000; !events.contains(type) && System.currentTimeMillis() < end; ) {
                    events.wait(100);
                }
                // Integer.valueOf makes this remove(Object). Passing the bare int would call
                // remove(int) and drop the entry at that index instead.
                assertTrue(type + " in " + events, events.remove(Integer.valueOf(type)));
            }
        }
    }

    /** Each test is a new app process: the libraries' singletons of the last one go with it. */
    @Before
    public void newProcess() throws Exception {
        // Nulling the static fields makes the next getDefault()/getInstance() build a fresh
        // instance. Without this, subscribers and receivers registered by the previous test's
        // activities would still get events.
        for (Object[] single : new Object[][]{{EventBus.class, "defaultInstance"}, {LocalBroadcastManager.class, "mInstance"}}) {
            Field f = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void phoneHardware() {
        // every sound plays, and the microphone gives a 10 ms frame every 10 ms, as a phone's does
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // An asset descriptor turns into "asset@" plus its offset, so two assets match only when
        // their offsets do. tone() relies on this by building the same DataSource from each
        // asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each read sleeps 10 ms and reports the whole requested size as filled. An interrupt
        // returns 0 without counting, which lets a stopping recorder thread get out.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                micFrames.incrementAndGet();
                return size;
            }
        });
    }

    /** The phones are switched off: the calls they take part in end. */
    @After
    public void switchOff() {
        // The call is declined before shutdown, so a call still running on one core is ended
        // before that core goes away.
        for (KryptCore core : cores) {
            core.declineCall();
            core.shutdown();
        }
        cores.clear();
    }

    /**
     * Polls at most 100 times, 20 ms apart (about 2 s), until isAuthorized() matches. It returns
     * either way, so this method never fails a test.
     */
    private static void authorized(KryptCore core, boolean authorized) throws InterruptedException {
        for (int i = 0; i < 100 && core.isAuthorized() != authorized; i++) {
            Thread.sleep(20);
        }
    }

    /** alice, bob and carol know each other; bob's phone is on; the app starts with alice logged in. */
    private MainActivity start() throws Exception {
        // Creates carol, bob and alice in that order; each new account adds the other two as
        // contacts. Every login except alice is logged out, so alice, who comes last, stays logged
        // in.
        KryptCore core = App.getInstance().getCore();
        core.start();
        for (String login : new String[]{"carol", "bob", "alice"}) {
            core.createAccount(login, PW);
            authorized(core, true);
            for (String other : new String[]{"alice", "bob", "carol"}) {
                if (!other.equals(login)) {
                    // The display name is the login with its first letter upper-cased: "carol"
                    // becomes 'C' + "arol" = "Carol". row() and tap() look rows up by these names.
                    core.addContact(Character.toUpperCase(other.charAt(0)) + other.substring(1), other, null);
                }
            }
            if (!login.equals("alice")) {
                core.logout(false);
                authorized(core, false);
            }
        }
        // The app's core is stopped once setup is done and registered for shutdown, before bob's
        // phone starts.
        core.stop(1);
        cores.add(core);
        bob = new Phone("bob");
        host = new AppHost();
        Activity main = host.launch();
        // With alice logged in, the first activity must be MainActivity. On failure the message
        // shows the activity that came up instead.
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    private void click(int id) {
        // Acts on whichever activity is on top, then lets queued work run before the caller
        // asserts.
        host.current().findViewById(id).performClick();
        host.settle();
    }

    /** The shown row of the list with the text. */
    private static View row(ListView list, String text) {
        // Only rows that are laid out are searched, so a row scrolled out of view is not found.
        // The first row with the exact text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** Taps the row of the list that shows the text. */
    private void tap(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // Passes the real position and item id, so the list's OnItemClickListener gets what a real
        // tap would give it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth-first, parent before children. It skips TextViews that are not
        // VISIBLE but does not check the ancestors' visibility. Callers take get(0) as a row's
        // first visible text.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The call screen on top, showing the fragment with the tag. */
    private CallScreenActivity callScreen(String fragment) {
        Activity top = host.current();
        assertTrue(String.valueOf(top), top instanceof CallScreenActivity);
        // Checks both that the call screen is on top and that it holds the fragment with this tag.
        // The tag is used as the failure message.
        assertNotNull(fragment, ((CallScreenActivity) top).getSupportFragmentManager().findFragmentByTag(fragment));
        return (CallScreenActivity) top;
    }

    /** The asset that loops (a ringtone or tone), or null. */
    private String tone() throws Exception {
        for (MediaPlayer player : players) {
            // Only started, looping players count, so one-shot sounds are ignored. Each .mp3
            // asset's descriptor is turned into a DataSource and compared with the player's, and
            // the first match is returned.
            if (shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED || !player.isLooping()) {
                continue;
            }
            for (String name : app.getAssets().list("")) {
                if (!name.endsWith(".mp3")) {
                    continue;
                }
                // Try-with-resources closes each asset descriptor after its comparison.
                try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                    if (shadowOf(player).getDataSource().equals(
                            DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()))) {
                        return name;
                    }
                }
            }
        }
        return null;
    }

    private Notification notification(int id) {
        // Null if nothing is posted under this id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * True only when exactly two threads with these names are alive. A thread left over from an
     * earlier call would make the count 3 and the result false.
     */
    private static boolean voiceRuns() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("VoiceRecorder") || t.getName().equals("VoicePlayback")) {
                n++;
            }
        }
        return n == 2;
    }

    /** bob calls, alice accepts: the call screen's in-call part. */
    private CallScreenActivity inCallWithBob() throws Exception {
        start();
        // bob dials from his own core; settle lets the app bring up the incoming screen.
        bob.dial(new String[]{"alice"});
        host.settle();
        callScreen("CALL_IN_FRAG");
        click(R.id.callsc_in_btn_accept);
        // The test waits for bob's core to report the accept before settling, so the app's screen
        // has moved on when CALL_FRAG is checked.
        bob.await(302);
        host.settle();
        return callScreen("CALL_FRAG");
    }

    @Test
    public void dialFromTheCallsTabRingsTheOtherAccount() throws Exception {
        start();
        click(R.id.navigation_calls);
        click(R.id.tab_fab);
        assertTrue(String.valueOf(host.current()), host.current() instanceof CallBrowserActivity);
        tap(host.current().findViewById(android.R.id.list), "Bob");

        CallScreenActivity call = callScreen("CALL_OUT_FRAG");
        assertEquals("Bob", ((TextView) call.findViewById(R.id.callsc_out_txt_name)).getText().toString());
        // The outgoing screen loops warten.mp3, and bob's phone must then report type 301.
        assertEquals("warten.mp3", tone());
        bob.await(301);
    }

    @Test
    public void dialFromContactDetailsShowsTheOutgoingScreen() throws Exception {
        MainActivity main = start();
        click(R.id.navigation_contacts);
        // The avatar inside the contact row opens ContactDetailsActivity, whose call button starts
        // the outgoing call.
        row(main.findViewById(android.R.id.list), "Bob").findViewById(R.id.view_avatar).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
        click(R.id.btn_call);

        callScreen("CALL_OUT_FRAG");
        bob.await(301);
    }

    @Test
    public void incomingCallAcceptedOnBothSides() throws Exception {
        start();
        bob.dial(new String[]{"alice"});
        host.settle();
        CallScreenActivity call = callScreen("CALL_IN_FRAG");
        assertEquals("Bob", ((TextView) call.findViewById(R.id.callsc_in_txt_name)).getText().toString());
        assertEquals("ringtone.mp3", tone());
        // While the incoming screen rings, the ringtone loops and the vibrator runs.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        click(R.id.callsc_in_btn_accept);
        bob.await(302);
        host.settle();
        call = callScreen("CALL_FRAG");
        assertEquals("Bob", ((TextView) call.findViewById(R.id.name_view)).getText().toString());
        assertEquals("00:00", ((TextView) call.findViewById(R.id.chronometr_view)).getText().toString());
        // After accepting, no looping player is left, so the ringtone has stopped; the chronometer
        // starts at "00:00".
        assertNull(tone());
        assertEquals("In call with Bob", shadowOf(notification(4)).getContentText().toString());
    }

    @Test
    public void declinedCallEndsOnBothSides() throws Exception {
        start();
        bob.dial(new String[]{"alice"});
        host.settle();
        CallScreenActivity call = callScreen("CALL_IN_FRAG");
        click(R.id.callsc_in_btn_decline);
        bob.await(303);
        // Either state counts, depending on how far the activity's teardown got during settle.
        assertTrue(call.isFinishing() || call.isDestroyed());
        assertNull(notification(3));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void incomingCallOnALockedAppAsksForThePinFirst() throws Exception {
        start();
        // A PIN on the core plus the lock flag in "ssprefs" make an incoming call open
        // PinDialogActivity first. The four keys enter 1234, and only after the fourth does settle
        // run and the incoming screen appear.
        App.getInstance().getCore().setApplicationPin("1234");
        app.getSharedPreferences("ssprefs", 0).edit().putBoolean("app_is_locked", true).apply();
        bob.dial(new String[]{"alice"});
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof PinDialogActivity);
        int[] keys = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};
        for (int key : keys) {
            host.current().findViewById(key).performClick();
        }
        host.settle();
        callScreen("CALL_IN_FRAG");
    }

    @Test
    public void callControlsAndVoice() throws Exception {
        MainActivity main = start();
        click(R.id.navigation_contacts);
        ListView contacts = main.findViewById(android.R.id.list);
        tap(contacts, "Bob");
        row(contacts, "Bob").findViewById(R.id.button_call).performClick();
        host.settle();
        bob.await(301);
        // Here bob accepts from his side, unlike inCallWithBob, where alice accepts.
        bob.acceptCall();
        bob.await(302);
        host.settle();
        CallScreenActivity call = callScreen("CALL_FRAG");
        int frames = micFrames.get();
        // At 10 ms per fake read, 200 ms gives room for about 20 reads, so the count must grow if
        // the recorder loop is running.
        Thread.sleep(200);
        assertTrue(voiceRuns());
        assertTrue(micFrames.get() > frames);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.mute_button);
        // Mute and speaker are checked on the platform AudioManager, not on the call screen's
        // buttons.
        assertTrue(audio.isMicrophoneMute());
        click(R.id.speaker_button);
        assertTrue(audio.isSpeakerphoneOn());

        click(R.id.info_button);
        assertEquals("Participants: 1", ((TextView) call.findViewById(R.id.right_drawer_participants)).getText().toString());
        View row = ((ListView) call.findViewById(R.id.right_drawer_list)).getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.view_name)).getText().toString());
        assertEquals("kryptcore", ((TextView) row.findViewById(R.id.view_code)).getText().toString());
        // In a call with one other party, that party's row shows the peer-to-peer marker; the
        // conference test expects it GONE on the second row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_peer_to_peer).getVisibility());

        click(R.id.chat_button);
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatBrowserActivity);
        // Going back from the chat browser must return to the same call screen, which is checked
        // again before hanging up.
        host.current().onBackPressed();
        host.settle();

        call = callScreen("CALL_FRAG");
        click(R.id.hang_up_button);
        bob.await(303);
        assertTrue(call.isFinishing() || call.isDestroyed());
        assertFalse(voiceRuns());
        // Hanging up stops both voice threads and clears the microphone mute set earlier.
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void addingAParticipantMakesAConference() throws Exception {
        CallScreenActivity call = inCallWithBob();
        // carol's phone comes online during the call. The add button opens a contact picker, and
        // tapping Carol rings her.
        Phone carol = new Phone("carol");
        click(R.id.add_to_conference_button);
        tap(host.current().findViewById(android.R.id.list), "Carol");
        carol.await(301);
        carol.acceptCall();
        carol.await(302);
        host.settle();

        call = callScreen("CALL_FRAG");
        // With a second party, the name shows the first party plus a count, here "Bob +1".
        assertEquals("Bob +1", ((TextView) call.findViewById(R.id.name_view)).getText().toString());
        assertEquals("Participants: 2", ((TextView) call.findViewById(R.id.right_drawer_participants)).getText().toString());
        View row = ((ListView) call.findViewById(R.id.right_drawer_list)).getChildAt(1);
        assertEquals(View.GONE, row.findViewById(R.id.view_peer_to_peer).getVisibility());
    }

    @Test
    public void leavingTheCallShowsTheCallHeadWhichLeadsBack() throws Exception {
        // Granting overlay permission lets CallHeadService add its bubble window when the call
        // screen is left.
        ShadowSettings.setCanDrawOverlays(true);
        CallScreenActivity call = inCallWithBob();
        call.onBackPressed();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
        CallHeadService head = host.service(CallHeadService.class);
        assertNotNull(head);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(head.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view added to the service's window manager is the bubble. Clicking it brings
        // back the call screen and stops the service.
        View bubble = overlays.get(overlays.size() - 1);
        assertEquals("Bob", ((TextView) bubble.findViewById(R.id.caller_name)).getText().toString());

        bubble.performClick();
        host.settle();
        callScreen("CALL_FRAG");
        assertNull(host.service(CallHeadService.class));
    }

    @Test
    public void unansweredCallEndsAsMissed() throws Exception {
        // Backing out of MainActivity leaves no activity, so the incoming call must bring up the
        // call screen on its own.
        start().onBackPressed();
        host.settle();
        assertNull(host.current());
        bob.dial(new String[]{"alice"});
        host.settle();
        CallScreenActivity call = callScreen("CALL_IN_FRAG");
        // bob hangs up while alice's phone is still ringing, which the app records as a missed
        // call.
        bob.declineCall();
        bob.await(303);
        host.settle();
        assertTrue(call.isDestroyed());

        Notification missed = notification(3);
        assertEquals("Missed call from bob", shadowOf(missed).getContentText().toString());
        // The intent saved in the notification's PendingIntent is started directly. It must land
        // on MainActivity, where the calls tab shows bob's row activated.
        MainActivity main = (MainActivity) host.start(shadowOf(missed.contentIntent).getSavedIntent());
        click(R.id.navigation_calls);
        View row = row(main.findViewById(android.R.id.list), "Bob");
        assertTrue(row.isActivated());
        // Index 0 of getRecentCalls() is this single call.
        assertEquals(RecentCall.MISSED, App.getInstance().getCore().getRecentCalls()[0].type());
    }

    /** alice calls bob from the calls tab; he answers and she hangs up. */
    private void talkToBob() throws Exception {
        // Leaves one outgoing call to bob in the recent calls. It returns right after bob's 303,
        // without a settle.
        click(R.id.navigation_calls);
        click(R.id.tab_fab);
        tap(host.current().findViewById(android.R.id.list), "Bob");
        bob.await(301);
        bob.acceptCall();
        bob.await(302);
        host.settle();
        click(R.id.hang_up_button);
        bob.await(303);
    }

    /** The phone calls alice and hangs up before she answers. */
    private void missedCallFrom(Phone phone) throws Exception {
        // The caller hangs up before alice answers, which leaves a missed call on her side.
        phone.dial(new String[]{"alice"});
        host.settle();
        callScreen("CALL_IN_FRAG");
        phone.declineCall();
        phone.await(303);
        host.settle();
    }

    /** The recent calls tab with a talk to bob and then a missed call from him. */
    private ListView recentCalls() throws Exception {
        // The recent calls then hold, in this order, an outgoing call to bob and a missed call
        // from him.
        MainActivity main = start();
        talkToBob();
        missedCallFrom(bob);
        click(R.id.navigation_calls);
        return main.findViewById(android.R.id.list);
    }

    private static int icons(View row) {
        // The row's type icons form a RecyclerView with one item per grouped call. For example,
        // the outgoing plus missed call to and from bob give 2.
        return ((RecyclerView) row.findViewById(R.id.type_icon)).getAdapter().getItemCount();
    }

    private void menu(int id) {
        Activity activity = host.current();
        // The item is looked up on the toolbar's menu and must be present and visible. It is then
        // dispatched as an options-panel selection.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item != null && item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        host.settle();
    }

    private void longPress(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // The long-click listener is called directly with the row's real position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        host.settle();
    }

    private void dialogButton(int id) {
        // Targets the newest dialog, here the one opened by longPress.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        host.settle();
    }

    private void yes() {
        // Presses the latest alert dialog's negative button. The delete and clear tests then
        // expect the calls to be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
    }

    @Test
    public void recentCallsGroupByPartyAndATapMarksThemRead() throws Exception {
        ListView list = recentCalls();
        // carol's missed call comes after bob's calls, and her row is listed first, above the Bob
        // row that groups his two calls.
        missedCallFrom(new Phone("carol"));
        assertEquals(2, list.getCount());
        assertEquals(List.of("Carol", "Bob"), List.of(texts(list.getChildAt(0)).get(0), texts(list.getChildAt(1)).get(0)));
        View row = row(list, "Bob");
        assertEquals(2, icons(row));
        assertTrue(row.isActivated());

        // Tapping the row clears its activated state and shows the context panel. The calls at
        // indexes 1 and 2 then differ in isRead.
        tap(list, "Bob");
        row = row(list, "Bob");
        assertFalse(row.isActivated());
        assertEquals(View.VISIBLE, row.findViewById(R.id.context_pannel).getVisibility());
        RecentCall[] calls = App.getInstance().getCore().getRecentCalls();
        assertTrue(calls[1].isRead());
        assertFalse(calls[2].isRead());
        // The call button in the opened panel dials bob and shows the outgoing screen.
        row.findViewById(R.id.call).performClick();
        host.settle();
        callScreen("CALL_OUT_FRAG");
        bob.await(301);
    }

    @Test
    public void chatAndContactFromARecentCall() throws Exception {
        MainActivity main = start();
        missedCallFrom(bob);
        click(R.id.navigation_calls);
        ListView list = main.findViewById(android.R.id.list);
        // The avatar opens contact details, while tapping the row opens the panel whose chat
        // button leads to ChatActivity.
        row(list, "Bob").findViewById(R.id.view_avatar).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
        host.current().onBackPressed();
        host.settle();

        tap(list, "Bob");
        row(list, "Bob").findViewById(R.id.chat).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatActivity);
    }

    @Test
    public void recentCallDetailsListTheGroupAndDeleteIt() throws Exception {
        ListView list = recentCalls();
        longPress(list, "Bob");
        // The details fragment lists both calls of the group, and its delete item removes them
        // all, leaving the no_data view shown.
        dialogButton(R.id.details);
        MainActivity main = (MainActivity) host.current();
        ListView details = main.getSupportFragmentManager().findFragmentByTag("RECENT_CALL_DETAILS").getView()
                .findViewById(android.R.id.list);
        assertEquals(2, details.getCount());
        assertTrue(texts(details).containsAll(List.of("Outgoing call", "Missed call")));

        menu(R.id.recent_call_delete);
        assertEquals(0, App.getInstance().getCore().getRecentCalls().length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void missedOnlyModeDeletesJustTheMissedCall() throws Exception {
        ListView list = recentCalls();
        // The mode item filters the list to missed calls, so bob's row shows one icon, and
        // deleting it removes only the missed call.
        menu(R.id.recent_calls_mode);
        assertEquals(1, icons(row(list, "Bob")));
        longPress(list, "Bob");
        dialogButton(R.id.delete);
        yes();
        RecentCall[] left = App.getInstance().getCore().getRecentCalls();
        assertEquals(1, left.length);
        assertEquals(RecentCall.OUTGOING, left[0].type());

        // Switching the mode back before clearing: clear then empties both the core's calls and
        // the list.
        menu(R.id.recent_calls_mode);
        menu(R.id.recent_calls_clear);
        yes();
        assertEquals(0, App.getInstance().getCore().getRecentCalls().length);
        assertEquals(0, list.getCount());
    }

    @Test
    public void dialWhileInACallIsRefused() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The call is moved to the background with the call head shown, and the test then tries to
        // dial carol from the contacts tab.
        inCallWithBob().onBackPressed();
        host.settle();
        MainActivity main = (MainActivity) host.current();
        click(R.id.navigation_contacts);
        ListView contacts = main.findViewById(android.R.id.list);
        tap(contacts, "Carol");
        row(contacts, "Carol").findViewById(R.id.button_call).performClick();
        host.settle();
        assertEquals("Not available during a call", ShadowToast.getTextOfLatestToast());
        // The toast is the only reaction: no call screen opens and MainActivity stays on top.
        assertEquals(main, host.current());
    }

    @Test
    public void endingTheCallReleasesTheScreenOffLockAndTheHeadset() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor is added before the call, so the call screen can find it through
        // getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        inCallWithBob();
        // the phone is at the ear
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{0}).build());
        // The newest wake lock is the one taken for the near reading, and hang-up must release it.
        PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOff.isHeld());
        click(R.id.hang_up_button);
        bob.await(303);
        host.settle();
        assertFalse(screenOff.isHeld());

        // a headset's proxy arrives, its audio never comes up; then the service ends
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter hands out a BluetoothHeadset proxy, and SCO is reported available off
        // call. setBluetooth(true) opens the proxy, and stopping MainService closes it again.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        host.service(MainService.class).setBluetooth(true);
        host.settle();
        assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        app.stopService(new Intent(app, MainService.class));
        host.settle();
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }
}
