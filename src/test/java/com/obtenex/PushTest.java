/*
 * Tests the app's push path with Robolectric. A helper leaves a message from bob waiting for
 * alice, with alice logged in and the core stopped. A push payload is then handed to
 * MessagingService, and the NotificationWorker jobs it queued are released by marking their
 * constraints met. The host is settled before the tests check the core, notifications, alarms,
 * shortcuts and share handling. setUp must install the test WorkManager before any push. tearDown
 * clears WorkManager's statics and stops the core, so each test starts from a stopped core.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.notifications.MessagingService;
import com.obtenex.notifications.NotificationWorker;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.KryptCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The core field is the App's own core, so whatever the helper leaves in it is what the app finds
 * once a host starts it.
 */
@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * One password for every account the helper creates; it is also used to log alice back in.
     */
    private static final String PW = "Secret123";
    private Application app;
    private KryptCore core;
    private NotificationManager nm;
    private ConnectivityManager cm;

    /**
     * Must run before any push, since both MessagingService and push() look WorkManager up with
     * getInstance(app). The SynchronousExecutor makes released work run on the calling thread.
     */
    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        core = App.getInstance().getCore();
        nm = app.getSystemService(NotificationManager.class);
        cm = app.getSystemService(ConnectivityManager.class);
        // its host initialises WorkManager; jobs run as soon as their constraints are met
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /**
     * Both static fields are nulled because either one may hold the instance. Stopping the core
     * afterwards leaves it stopped for the next test, whose helper starts it again.
     */
    @After
    public void forgetWorkManager() throws Exception {
        // WorkManager keeps its instance in statics, which outlive the test's application
        forget(WorkManagerImpl.class, "sDelegatedInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        core.stop(1);
    }

    /**
     * Sets a private static field to null by reflection; the null receiver is ignored for statics.
     * getDeclaredField looks only at cls itself, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    private static void forget(Class<?> cls, String staticField) throws Exception {
        Field f = cls.getDeclaredField(staticField);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** bob writes to alice while her phone is off; alice stays logged in. Returns the chat. */
    private int bobWritesToAlice(String text) {
        // The order matters. alice must exist before bob's openChat can name her. alice logs in
        // again last, so she is the account the push lands on. The core is then stopped, so the
        // push has to start it again, which the first test's isAuthorized check relies on.
        core.start();
        core.createAccount("alice", PW);
        core.logout(false);
        core.createAccount("bob", PW);
        // The returned chat id becomes the push's groupId, and tests match it against the
        // notification's extra_chat_id.
        int chat = core.openChat(new String[]{"alice"});
        core.sendChatMessage(chat, text.getBytes(StandardCharsets.UTF_8), 0, null);
        core.logout(false);
        core.login("alice", PW);
        core.stop(1);
        return chat;
    }

    /** The user granted what the app asked for at its first start. */
    private void granted() {
        // Grants the three permissions on the shadow application directly, without a dialog. Only
        // the tests that then start an activity from an intent call this.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A push as Firebase delivers it; WorkManager's job for it runs while the host settles. */
    private void push(AppHost host, String... keyValues) throws Exception {
        // Reads the arguments in pairs, so ("type","chat","login","bob") becomes {type=chat,
        // login=bob}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // The service is built through Robolectric so that onCreate runs before it gets the
        // message. The RemoteMessage carries only a data map, with no notification part.
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        // the phone is online, which the push's job waits for
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorker.class.getName()).get()) {
            // Only jobs tagged with NotificationWorker's class name are released. If the push
            // queued none, the loop does nothing.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        }
        // Settling comes after the constraints are met, so the job's effects are in place before
        // the caller asserts.
        host.settle();
    }

    @Test
    public void chatPushLaunchesTheCoreAndNotifies() throws Exception {
        int chat = bobWritesToAlice("hi");
        AppHost host = new AppHost();
        push(host, "type", "chat", "login", "bob", "groupId", String.valueOf(chat));

        assertTrue(core.isAuthorized());
        // Id 1 is the push's own notice. Its text is the formatted chat-message string naming bob,
        // and its tap intent carries the chat id.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.notification_chat_message, "bob"), shadowOf(n).getContentText());
        assertEquals(chat, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("extra_chat_id", 0));
    }

    @Test
    public void callPushLaunchesTheCoreAndANewTokenIsStored() throws Exception {
        bobWritesToAlice("hi");
        AppHost host = new AppHost();
        push(host, "type", "call", "login", "bob");
        assertTrue(core.isAuthorized());

        // A fresh service instance receives the new token, yet the token is read back from the
        // App's push manager, so it is not kept on the service object.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", App.getInstance().getPushManager().getToken());
    }

    @Test
    public void pushWithoutTypeIsIgnored() throws Exception {
        bobWritesToAlice("hi");
        AppHost host = new AppHost();
        push(host, "login", "bob");
        assertNull(host.service(MainService.class));
        // A push with no type must leave MainService unstarted and post nothing. The assertion
        // message lists every notification, to show what was posted if any.
        assertEquals(String.valueOf(shadowOf(nm).getAllNotifications()), 0, shadowOf(nm).size());
    }

    @Test
    public void messageNotificationShowsThePreviewAndOpensTheChat() throws Exception {
        int chat = bobWritesToAlice("see you at 6");
        // The preview flag is written before the host and the push exist. With it on, message
        // notification 2 shows the sender as title and the text itself.
        app.getSharedPreferences("ssprefs", 0).edit().putBoolean("showMsgPreview", true).apply();
        AppHost host = new AppHost();
        push(host, "type", "chat", "login", "bob", "groupId", String.valueOf(chat));

        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("bob", shadowOf(n).getContentTitle());
        assertEquals("see you at 6", shadowOf(n).getContentText());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Permissions are granted before the saved tap intent is started. The tap must land in
        // ChatActivity with the same chat id.
        granted();
        assertTrue(host.start(tap) instanceof ChatActivity);
        assertEquals(chat, host.current().getIntent().getIntExtra("extra_chat_id", 0));
    }

    @Test
    public void mutedChatNotifiesSilentlyAndNoticesHaveAChannel() throws Exception {
        int chat = bobWritesToAlice("hi");
        app.getSharedPreferences("ssprefs", 0).edit().putBoolean("chat_mute_state_" + chat, true).apply();
        AppHost host = new AppHost();
        // the push's job, as WorkManager runs it
        androidx.work.testing.TestWorkerBuilder.from(app, NotificationWorker.class, new SynchronousExecutor())
                .setInputData(new androidx.work.Data.Builder().putString("type", "chat").putString("login", "bob")
                        .putInt("chatId", chat).build()).build().doWork();
        host.settle();
        // the push's notice (1) and the message's (2)
        host.service(MainService.class).sendChatNotification(chat, "bob", "hi");
        for (int id : new int[]{1, 2}) {
            // A null sound on the notification's channel means the channel is silent. A
            // notification whose channel was never registered would make getNotificationChannel
            // return null and fail here.
            assertNull(nm.getNotificationChannel(shadowOf(nm).getNotification(id).getChannelId()).getSound());
        }

        // The plain notice reuses id 1. The check only proves that its channel is registered.
        host.service(MainService.class).sendNotification("note");
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(1).getChannelId()));
    }

    /** The last alarm set for the service's RESTART. */
    private ShadowAlarmManager.ScheduledAlarm keepAliveAlarm() {
        // Keeps the alarms whose PendingIntent holds the RESTART action and returns the latest.
        // For example, alarms at 1000 and 61000 give the one at 61000. Alarms without an operation
        // are skipped. If none match it returns null, and callers would then fail on .operation.
        ShadowAlarmManager.ScheduledAlarm last = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && "com.pelravex.core.RESTART".equals(shadowOf(a.operation).getSavedIntent().getAction())
                    && (last == null || a.triggerAtTime > last.triggerAtTime)) {
                last = a;
            }
        }
        return last;
    }

    @Test
    public void keepAliveAlarmAndNetworkReturn() throws Exception {
        bobWritesToAlice("hi");
        AppHost host = new AppHost();
        // The app is sent the boot broadcast, but MainService must stay unstarted until the push
        // below starts it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        // from Android 8 the boot receiver starts nothing: pushes wake the app
        assertNull(host.service(MainService.class));

        push(host, "type", "call");
        // The time is taken before the alarm fires. The rescheduled alarm must then be at least
        // 59,000 ms later, which is one minute less a second of slack.
        long fired = System.currentTimeMillis();
        keepAliveAlarm().operation.send();
        host.settle();
        assertTrue(keepAliveAlarm().triggerAtTime - fired >= 59_000);

        // A disconnected Wi-Fi network is made active and announced. The core's status must then
        // read 2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertEquals(2, core.getStatus());
        // Restoring a connected network and announcing it again must bring the core back to
        // authorized.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertTrue(core.isAuthorized());
    }

    @Test
    public void shortcutsOfferANewChatAndTheRecentChats() throws Exception {
        int chat = bobWritesToAlice("hi");
        AppHost host = new AppHost();
        // Launching the app is enough to publish the dynamic shortcuts: one for a new chat and one
        // per recent chat, the latter keyed by "chat_shortcut" plus the chat id.
        host.launch();

        // Shortcuts are keyed by id, so the checks don't depend on their order. A missing id gives
        // null and fails with a NullPointerException.
        Map<String, ShortcutInfo> shortcuts = new HashMap<>();
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.put(s.getId(), s);
        }
        assertEquals(app.getString(R.string.chat_new_group), shortcuts.get("new_chat_shortcut").getShortLabel().toString());
        assertEquals("bob", shortcuts.get("chat_shortcut" + chat).getShortLabel().toString());
        assertTrue(host.start(shortcuts.get("new_chat_shortcut").getIntent()) instanceof ChatBrowserActivity);
    }

    @Test
    public void sharedTextIsSentToThePickedContact() throws Exception {
        bobWritesToAlice("hi");
        // The core is started only to add bob as a contact, then stopped again, so the app still
        // starts from a stopped core.
        core.start();
        core.addContact("Bob", "bob", "");
        core.stop(1);
        granted();
        AppHost host = new AppHost();
        // setPackage keeps the share intent inside the app, which must answer it with
        // ChatBrowserActivity.
        host.start(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatBrowserActivity);

        RecyclerView list = host.current().findViewById(R.id.recycler_view);
        // The row at adapter position 1 must already be laid out, or
        // findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.current().findViewById(R.id.btn_start_chat).performClick();
        host.settle();

        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatActivity);
        int chat = host.current().getIntent().getIntExtra("extra_chat_id", 0);
        // The shared text must be the last entry of the new chat's history.
        ChatMessage[] history = core.getChatHistory(chat, 0);
        assertEquals("look at this", history[history.length - 1].message());
    }
}
