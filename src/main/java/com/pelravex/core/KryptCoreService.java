/*
 * Runs the app's long-lived Android service, which keeps a single KryptCore instance alive and
 * translates between it and the rest of the app. Requests from screens arrive as EventBus events
 * or direct method calls and are forwarded to the core. Results come back as follow-up events.
 * Native notifications enter through the static messageCallback, which either handles media and
 * call work itself or hands off to sendUiMessage. sendUiMessage fans each message out as local
 * broadcasts and falls back to a notification when no screen is listening. Core start and stop
 * calls run on worker threads serialized by mCoreLock. A wake-up alarm sends RESTART intents to
 * MainService, and each one re-arms the alarm.
 */
package com.pelravex.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelravex.core.action.AcceptCall;
import com.pelravex.core.action.AddContact;
import com.pelravex.core.action.AddToBlackList;
import com.pelravex.core.action.ChatTypingBegin;
import com.pelravex.core.action.ChatTypingCancel;
import com.pelravex.core.action.ClearBlackList;
import com.pelravex.core.action.ClearChatHistory;
import com.pelravex.core.action.ClearContacts;
import com.pelravex.core.action.ClearRecentCalls;
import com.pelravex.core.action.CreateAccount;
import com.pelravex.core.action.DeclineCall;
import com.pelravex.core.action.DeleteAccount;
import com.pelravex.core.action.DeleteAccountResult;
import com.pelravex.core.action.Dial;
import com.pelravex.core.action.GetAccountEmail;
import com.pelravex.core.action.GetAccountName;
import com.pelravex.core.action.GetAccountPhoneNumber;
import com.pelravex.core.action.LaunchDestrTimerForMessage;
import com.pelravex.core.action.LeaveAndDeleteChat;
import com.pelravex.core.action.LinkPreviewData;
import com.pelravex.core.action.Login;
import com.pelravex.core.action.Logout;
import com.pelravex.core.action.MarkAllMissedCallsAsRead;
import com.pelravex.core.action.MarkMissedCallAsRead;
import com.pelravex.core.action.ModifyContact;
import com.pelravex.core.action.MuteChat;
import com.pelravex.core.action.OnChatPopulated;
import com.pelravex.core.action.OnClearChatHistory;
import com.pelravex.core.action.OnContactChanged;
import com.pelravex.core.action.OnCoreInitialized;
import com.pelravex.core.action.OnGetAccountEmail;
import com.pelravex.core.action.OnGetAccountName;
import com.pelravex.core.action.OnGetAccountPhoneNumber;
import com.pelravex.core.action.OnMarkMissedCallAsRead;
import com.pelravex.core.action.OnRemoveChat;
import com.pelravex.core.action.OnRemoveChatMessage;
import com.pelravex.core.action.OnRemoveContact;
import com.pelravex.core.action.OnRemoveRecentCalls;
import com.pelravex.core.action.QueryChatHistory;
import com.pelravex.core.action.RedownloadChatMessage;
import com.pelravex.core.action.RemoveAccountAvatar;
import com.pelravex.core.action.RemoveAllChats;
import com.pelravex.core.action.RemoveChat;
import com.pelravex.core.action.RemoveChatMessage;
import com.pelravex.core.action.RemoveContact;
import com.pelravex.core.action.RemoveFromBlackList;
import com.pelravex.core.action.RemoveRecentCall;
import com.pelravex.core.action.RemoveRecentCalls;
import com.pelravex.core.action.ResendChatMessage;
import com.pelravex.core.action.RestoreBackup;
import com.pelravex.core.action.SendChatFile;
import com.pelravex.core.action.SendChatMessage;
import com.pelravex.core.action.SetAccountAvatar;
import com.pelravex.core.action.SetAccountEmail;
import com.pelravex.core.action.SetAccountName;
import com.pelravex.core.action.SetAccountPhoneNumber;
import com.pelravex.core.action.SetChatTtl;
import com.pelravex.core.action.SetDownloadOptions;
import com.pelravex.core.action.ShutdownCompleted;
import com.pelravex.core.action.StoreBackup;
import com.pelravex.core.action.StoreChatDraft;
import com.pelravex.core.action.SyncContacts;
import com.pelravex.core.action.ToggleDestrTimerMonitoring;
import com.pelravex.core.action.VerifyUser;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;
import com.obtenex.media.MediaHelper;
import com.obtenex.notifications.PushManager;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.UserSettings;
import com.obtenex.utilities.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply the notification drawing, the binder and the timer text; everything else about
 * the core's lifecycle and message routing lives here.
 */
public abstract class KryptCoreService extends Service {
    /**
     * Interval in seconds between restart alarms; it is multiplied by 1000 for the repeating alarm
     * and added to a Calendar for the one-shot alarm.
     */
    private static final int RESTART_TIME = 60;
    /**
     * Set in onCreate and cleared at the end of onDestroy; the static helpers below reach the live
     * service through it.
     */
    private static KryptCoreService self;

    // Broadcast actions
    public static final String
            RESTART = "com.pelravex.core.RESTART",
            LAUNCH = "com.pelravex.core.LAUNCH",
            INCOMING_CALL = "com.pelravex.core.INCOMING_CALL",
            MISSED_CALL = "com.pelravex.core.MISSED_CALL",
            FIREBASE_MESSAGE_RECEIVED = "com.obtenex.firebase.message",
            FIREBASE_TOKEN_REGISTRATION = "com.obtenex.firebase.token";

    // Extra
    public static final String EXTRA_TOKEN = "token";
    /**
     * Appended to a sent file's name to form its thumbnail file name in sendChatFile.
     */
    public static final String THUMB_SUFFIX = ".thumb";

    // Audio route
    public static final int
            AUDIO_ROUTE_HEADSET_POWER_ON = 4,
            AUDIO_ROUTE_HEADSET_POWER_OFF = 5,
            AUDIO_ROUTE_HEADSET_ON = 2,
            AUDIO_ROUTE_HEADSET_OFF = 3,
            AUDIO_ROUTE_LOUDSPEAKER = 1,
            AUDIO_ROUTE_EARSPEAKER = 0,
            AUDIO_ROUTE_UNKNOWN = -1;

    /**
     * Cleared, with the NOTIFICATION_CALL notification cancelled, whenever one or all missed calls
     * are marked read.
     */
    public boolean mHasCallNotification = false;
    /**
     * Notification ids passed to the NotificationManager and to cancelNotification;
     * NOTIFICATION_RUNNING_CALL is dropped when the task is removed or a conference ends.
     */
    protected static final int
            NOTIFICATION_ID = 1,
            NOTIFICATION_CHAT = 2,
            NOTIFICATION_CALL = 3,
            NOTIFICATION_RUNNING_CALL = 4;
    protected boolean mHasChatNotification = false;

    // Push notification type
    public static final String PUSH_MESSAGE_CHAT = "chat";

    /**
     * Obtained from App in onCreate, so the core outlives any one service instance.
     */
    private KryptCore mCore;
    /**
     * True between onBind/onRebind and onUnbind; a chat push only triggers a chat-changed
     * broadcast while a client is bound.
     */
    private boolean mBound = false;
    /**
     * Serializes start, stop and shutdown of the core, since each runs on its own new thread and
     * they could otherwise overlap.
     */
    private final Object mCoreLock = new Object();

    private NotificationManager mNotificationManager;
    private ConnectivityReceiver mConnectivityReceiver;
    private ScreenManager mScreenManager;
    private PushManager mPushManager;
    private Keyguard mKeyguard;
    private BluetoothManager mBluetoothManager;

    /**
     * Alarm that keeps sending RESTART to MainService; shutdown cancels it before stopping the
     * core.
     */
    private AlarmManager restartManager;
    private PendingIntent restartIntent;

    @Override
    public void onCreate() {
        // self is assigned before anything else so that callbacks fired during setup can already
        // find the service.
        super.onCreate();
        self = this;
        Log.d("-- service onCreate");
        mCore = App.getInstance().getCore();
        // Registering here makes every @Subscribe method below receive events from the default bus
        // until onDestroy unregisters it.
        EventBus.getDefault().register(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mScreenManager = new ScreenManager(this);
        mKeyguard = new Keyguard(this);
        mBluetoothManager = new BluetoothManager(this, mOnBluetoothListener);
        mPushManager = new PushManager(this);

        // Primes the Bluetooth manager with devices that are already connected, so
        // isBluetoothAvailable is correct before any connect event arrives.
        mBluetoothManager.obtainConnectedDevices(getApplicationContext());

        // Only fetches a Firebase token when none is stored; a later token also arrives through
        // the FIREBASE_TOKEN_REGISTRATION command.
        if (mPushManager.getToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // On failure nothing is stored, so the next onCreate with an empty stored token
                // tries again.
                if (!task.isSuccessful()) {
                    Log.w("-- Fetching FCM registration token failed", task.getException());
                    return;
                }
                String newToken = task.getResult();
                Log.d("-- newToken received");
                mPushManager.storeToken(newToken);
            });
        }

        // Network changes drive the core: the download policy follows the connection type, and the
        // core is stopped on loss and restarted on return, but only once it has been initialized.
        mConnectivityReceiver = new ConnectivityReceiver(this, new ConnectivityReceiver.Callback() {
            @Override
            public void onConnectionTypeChanged(int type, boolean isRoaming) {
                selectDownloadOptions(type, isRoaming);
                Log.d("-- onConnectionTypeChanged: ", type, " roaming: ", isRoaming);
            }

            @Override
            public void onDisconnected() {
                // Skipped before initialization, so an early disconnect does not stop a core that
                // launchCore has not started yet.
                if (mCore.isInitialized()) stopCore();
            }

            @Override
            public void onConnected() {
                if (mCore.isInitialized()) {
                    startCore();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, intentFilter);

        // FLAG_IMMUTABLE is only set from API 23 on; below that the PendingIntent is created with
        // no flags.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        // The first restart alarm fires 10 seconds after creation; later ones are spaced by
        // RESTART_TIME.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 10);
        restartIntent = PendingIntent.getService(App.getInstance(), 0, new Intent(App.getInstance(), MainService.class).setAction(RESTART), flag);
        restartManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From API 23 a one-shot alarm that may fire in idle mode is used, and each RESTART
        // command re-arms it 60 seconds ahead; older versions use a repeating alarm every 60
        // seconds instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            restartManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), restartIntent);
        } else {
            restartManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), RESTART_TIME * 1000L, restartIntent);
        }
        // Cancels an alarm registered with a MainService PendingIntent that carries no action; the
        // action differs, so this does not match restartIntent and does not cancel the alarm set
        // above.
        PendingIntent schedulePending = PendingIntent.getService(App.getInstance(), 0, new Intent(App.getInstance(), MainService.class), flag);
        restartManager.cancel(schedulePending);
    }

    protected abstract void sendChatNotification(int chatId, String sender, String text);
    protected abstract void incomingCall(String text);
    public abstract void sendMissedCallNotification(String text);
    protected abstract void sendNotification(String text);

    protected abstract void cancelNotification(int id);

    protected abstract void setRunningCallNotification(
            final String name, final boolean withSound, final boolean ongoingService);

    /**
     * The bus is unregistered first, so no event handler runs against a core that is being stopped
     * under the lock.
     */
    @Override public void onDestroy() {
        EventBus.getDefault().unregister(this);
        synchronized (mCoreLock) {
            mCore.stop(1);
        }
        // Every notification this app posted is removed, not only this service's call or chat
        // ones.
        mNotificationManager.cancelAll();
        mBluetoothManager.release();
        mScreenManager.release();
        unregisterReceiver(mConnectivityReceiver);
        super.onDestroy();
        Log.i("-- kernel.service.destroyed");
        // Cleared last so that code running during teardown can still reach the service through
        // self.
        self = null;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        Log.d("-- onTaskRemoved()");
        // Only the running-call notification is removed when the app's task is swiped away; the
        // service itself keeps running.
        cancelNotification(NOTIFICATION_RUNNING_CALL);
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service after killing it,
     * even when the intent or its action is null.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("-- onStartCommand(), ", intent, " : ", flags, " : ", startId);

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case LAUNCH:
                    launchCore();
                    // A pending file intent is broadcast only once, on the next LAUNCH, and then
                    // dropped.
                    if (mLastDownloadedFile != null) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mLastDownloadedFile);
                        mLastDownloadedFile = null;
                    }
                    // Lets BootBroadcastReceiver complete the wakeful intent once the launch has
                    // been handed to a worker thread.
                    BootBroadcastReceiver.completeWakefulIntent(intent);
                    break;
                case FIREBASE_TOKEN_REGISTRATION:
                    Log.d("-- FIREBASE_TOKEN_REGISTRATION");
                    try {
                        // The token is always stored, but it is only sent to the core once it is
                        // initialized and authorized; otherwise the MSG_USER_AUTHORIZED branch of
                        // sendUiMessage sends the stored token later.
                        String token = intent.getStringExtra(EXTRA_TOKEN);
                        mPushManager.storeToken(token);
                        if (mCore.isInitialized() && mCore.isAuthorized()) {
                            mCore.setTokenId(token);
                        }
                    } catch (Exception e) {
                        Log.d("-- FIREBASE_TOKEN_REGISTRATION error: ", e.getMessage());
                    }
                    break;
                case FIREBASE_MESSAGE_RECEIVED:
                    Log.d("-- FIREBASE_MESSAGE_RECEIVED");
                    String type = intent.getStringExtra("type");
                    // A push without a "type" extra returns early and does not launch the core.
                    if (type == null) return START_STICKY;

                    // Screens are told the chat list changed before the core is launched, so a
                    // bound UI can refresh while the core reconnects.
                    if (type.equals(PUSH_MESSAGE_CHAT) && mBound) {
                        Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CHAT, KryptCoreMessage.MSG_CHAT_CHANGED);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
                    }
                    launchCore();
                    break;
                case RESTART:
                    // Only API 23 and later need re-arming, because the alarm set there is
                    // one-shot; the repeating alarm on older versions needs nothing here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.SECOND, RESTART_TIME);

                        restartManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), restartIntent);
                    }
                    break;
            }
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        mBound = true;
        return getBinder();
    }

    abstract protected IBinder getBinder();

    @Override public void onRebind(Intent intent) {
        mBound = true;
        Log.d("-- onRebind()");
    }

    @Override public boolean onUnbind(Intent intent) {
        mBound = false;
        Log.d("-- onUnbind()");
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Runs the start on a fresh thread so the caller, such as the connectivity callback, is never
     * blocked; the lock keeps it from interleaving with stopCore or shutdown.
     */
    private void startCore() {
        new Thread(() -> {
            synchronized (mCoreLock) {
                Log.d("-- startCore()");
                mCore.start();
            }
        }).start();
    }

    private void stopCore() {
        new Thread(() -> {
            synchronized (mCoreLock) {
                Log.d("-- stopCore()");
                mCore.stop(1);
            }
        }).start();
    }

    public boolean isAuthorized() {
        Log.d("-- isAuthorized: ", mCore.isAuthorized());
        return mCore.isAuthorized();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void dial(Dial event) {
        // Bluetooth audio is started before dialing, so a connected headset can carry the call
        // from the start.
        setBluetooth(true);
        mCore.dial(event.numbers);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void createAccount(CreateAccount event) {
        Log.d("-- createAccount()");
        mCore.createAccount(event.username, event.password);
    }

    public boolean isEmail(String userId) {
        return mCore.isEmail(userId);
    }

    public boolean isPhoneNumber(String phone) {
        return mCore.isPhoneNumber(phone);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void login(Login event) {
        Log.d("-- login()");
        mCore.login(event.username, event.password);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void logout(Logout event) {
        mCore.logout(event.eraseData);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void verifyUser(VerifyUser event) {
        mCore.verifyUser(event.username);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountAvatar(SetAccountAvatar event) {
        mCore.setAccountAvatar(event.filePath);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeAccountAvatar(RemoveAccountAvatar event) {
        mCore.removeAccountAvatar();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountName(SetAccountName event) {
        mCore.setAccountName(event.name);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountEmail(SetAccountEmail event) {
        mCore.setAccountEmail(event.email);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setAccountPhoneNumber(SetAccountPhoneNumber event) {
        mCore.setAccountPhoneNumber(event.number);
    }

    /**
     * Answers the request by posting OnGetAccountName on the bus, because the subscriber runs on
     * an async thread and cannot return a value.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAccountName(GetAccountName event) {
        String name = mCore.getAccountName();
        EventBus.getDefault().post(new OnGetAccountName(name));
    }

    public String getAccountName() {
        return mCore.getAccountName();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAccountEmail(GetAccountEmail event) {
        String email = mCore.getAccountEmail();
        EventBus.getDefault().post(new OnGetAccountEmail(email));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAccountPhoneNumber(GetAccountPhoneNumber event) {
        String phoneNumber = mCore.getAccountPhoneNumber();
        EventBus.getDefault().post(new OnGetAccountPhoneNumber(phoneNumber));
    }

    public String getPublicKeyDigest(String login) {
        return mCore.getPublicKeyDigest(login);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void acceptCall(AcceptCall event) {
        mCore.acceptCall();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void declineCall(DeclineCall event) {
        Log.d("-- declineCall()");
        mCore.declineCall();
    }

    public boolean isCallRunning() {
        return mCore.isCallSpeaking();
    }

    public RecentCall[] getRecentCalls() {
        return mCore.getRecentCalls();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeRecentCall(RemoveRecentCall event) {
        mCore.removeRecentCall(event.index);
    }

    /**
     * Removes count entries going downward from position; for position 5 and count 3 it removes
     * index 5, then 4, then 3. Removing the highest index first keeps the lower targets in place
     * if the list closes up after each removal.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeRecentCalls(RemoveRecentCalls event) {
        for (int i = 0; i < event.count; i++) {
            mCore.removeRecentCall(event.position - i);
        }
        // One OnRemoveRecentCalls is posted after the whole batch, not once per entry.
        EventBus.getDefault().post(new OnRemoveRecentCalls());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearRecentCalls(ClearRecentCalls event) {
        mCore.clearRecentCalls();
        EventBus.getDefault().post(new OnRemoveRecentCalls());
    }

    /**
     * Counts the entries whose isRead() is false; an empty list gives 0.
     */
    public int getRecentCallsUnreadCount() {
        int result = 0;
        for (RecentCall rc : mCore.getRecentCalls()) {
            if (!rc.isRead()) {
                result++;
            }
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void markMissedCallAsRead(MarkMissedCallAsRead event) {
        mCore.markMissedCallAsRead(event.index);
        // The missed-call notification is only cancelled when the flag says one is showing, and
        // the flag is reset so a second mark does not cancel again.
        if (mHasCallNotification) {
            mNotificationManager.cancel(NOTIFICATION_CALL);
            mHasCallNotification = false;
        }
        EventBus.getDefault().post(new OnMarkMissedCallAsRead());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void markAllMissedCallsAsRead(MarkAllMissedCallsAsRead event) {
        mCore.markAllMissedCallsAsRead();
        if (mHasCallNotification) {
            mNotificationManager.cancel(NOTIFICATION_CALL);
            mHasCallNotification = false;
        }
        EventBus.getDefault().post(new OnMarkMissedCallAsRead());
    }

    public ConferenceUser[] getConferenceUsers() {
        return mCore.getConferenceUsers();
    }

    public int openChat(String[] users) {
        return mCore.openChat(users);
    }

    public String[] listChatUsers(int chat) {
        return mCore.listChatUsers(chat);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendChatFile(SendChatFile event) {
        Log.d("-- sendChatFile(), filePath: ", event.filePath);
        // A null path is ignored and nothing is sent.
        if (event.filePath == null) return;

        ChatExtra extra = null;
        // Only types 7 and 6 carry an extra: 7 stores event.extra as DURATION and 6 stores it as
        // NAME; every other type sends a null extra.
        switch (event.type) {
            case 7:
                extra = new ChatExtra();
                extra.put(ChatExtra.DURATION, event.extra);
                break;
            case 6:
                extra = new ChatExtra();
                extra.put(ChatExtra.NAME, event.extra);
                break;
        }

        // The thumbnail path is the last path segment plus THUMB_SUFFIX under the account folder;
        // for example "/x/y/pic.jpg" becomes ACC_FOLDER + "pic.jpg.thumb".
        String thumb = event.filePath.split("/")[event.filePath.split("/").length - 1];
        thumb += THUMB_SUFFIX;
        thumb = AppFolders.getInstance().ACC_FOLDER + thumb;
        mCore.sendChatFile(event.chatID, event.filePath, thumb, extra, event.type);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void sendChatMessage(SendChatMessage event) {
        // The text is converted to bytes with the platform default charset before being handed to
        // the core.
        mCore.sendChatMessage(event.chatID, event.message.getBytes(), event.type, event.chatExtra);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void resendChatMessage(ResendChatMessage event) {
        mCore.resendChatMessage(event.chatID, event.messageID);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void reDownloadChatMessage(RedownloadChatMessage event) {
        mCore.resumeChatMessage(event.chatID, event.messageID);
    }

    /**
     * Opening a history clears notifications first. If the local history is empty, the core is
     * asked to query it and the history is read again once; the second result is returned even if
     * it is still empty.
     */
    public ChatMessage[] getChatHistory(int chat, int n) {
        clearChatNotification();
        ChatMessage[] cm = mCore.getChatHistory(chat, n);
        Log.d("getChatHistory(), result length: " + cm.length);
        if (cm.length == 0) {
            mCore.queryChatHistory(chat);
            cm = mCore.getChatHistory(chat, n);
            Log.d("getChatHistory(), result udp length: " + cm.length);
        }
        return cm;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void queryChatHistory(QueryChatHistory event) {
        Log.d("-- queryChatHistory(), chat: ", event.chatID);
        mCore.queryChatHistory(event.chatID);
        // OnChatPopulated is posted after the query call returns, carrying the same chat id.
        EventBus.getDefault().post(new OnChatPopulated(event.chatID));
    }

    public ChatList[] getChatList() {
        clearChatNotification();
        return mCore.getChatList();
    }

    /**
     * Cancels every notification from this app, not only chat ones, and is skipped if onCreate has
     * not yet set the manager.
     */
    public void clearChatNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
            mHasChatNotification = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void chatTypingBegin(ChatTypingBegin event) {
        // The core receives 0 when typing begins and 1 when it is cancelled.
        mCore.sendChatTyping(event.chatID, 0);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void chatTypingCancel(ChatTypingCancel event) {
        mCore.sendChatTyping(event.chatID, 1);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeChatMessage(RemoveChatMessage event) {
        // removeLocally selects the local removal type; otherwise the message is removed remotely.
        int type = event.removeLocally ?
                KryptCore.MESSAGE_REMOVE_TYPE_LOCAL :
                KryptCore.MESSAGE_REMOVE_TYPE_REMOTE;
        mCore.removeChatMessage(event.chatID, event.messageID, type);
        EventBus.getDefault().post(new OnRemoveChatMessage(event.chatID));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setLinkPreviewData(LinkPreviewData event) {
        mCore.setLinkPreviewData(event.groupId, event.messageId, event.fileName);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeChat(RemoveChat event) {
        mCore.removeChat(event.chatID);
        EventBus.getDefault().post(new OnRemoveChat());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeAllChats(RemoveAllChats event) {
        // Each chat from the current list is removed one by one, and a single OnRemoveChat is
        // posted at the end.
        for (ChatList cl : mCore.getChatList()) {
            mCore.removeChat(cl.group());
        }
        EventBus.getDefault().post(new OnRemoveChat());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void storeChatDraft(StoreChatDraft event) {
        mCore.storeChatDraft(event.groupId, event.draft);
    }

    public String restoreChatDraft(int group) {
        return mCore.restoreChatDraft(group);
    }

    public int getChatsUnreadCount() {
        return mCore.getChatsUnreadCount();
    }

    public boolean isGroupChat(int chat) {
        return mCore.isGroupChat(chat);
    }

    public boolean isSystemChat(int chat) {
        return mCore.isSystemChat(chat);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void setChatTtl(SetChatTtl event) {
        mCore.setChatTtl(event.chatID, event.seconds);
    }

    public int getChatTtl(int chat) {
        return mCore.getChatTtl(chat);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void toggleDestrTimerMonitoring(ToggleDestrTimerMonitoring event) {
        mCore.toggleDestrTimerMonitoring(event.chatID, event.toggle);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void launchDestrTimerForMessage(LaunchDestrTimerForMessage event) {
        mCore.launchDestrTimerForMessage(event.chatID, event.messageID);
    }

    public int addUsersToChat(int chat, String[] users) {
        return mCore.addUsersToChat(chat, users);
    }

    public void setChatTitle(int chat, String title) {
        mCore.setChatTitle(chat, title);
    }

    public String getChatTitle(int chat) {
        return mCore.getChatTitle(chat);
    }

    public void setChatImage(int chat, String path) {
        mCore.setChatImage(chat, path);
    }

    public String getChatImage(int chat) {
        return mCore.getChatImage(chat);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void muteChat(MuteChat event) {
        mCore.muteChat(event.chatID, event.mute);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearChatHistory(ClearChatHistory event) {
        mCore.clearChatHistory(event.chatID);
        EventBus.getDefault().post(new OnClearChatHistory(event.chatID));
    }
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void leaveAndDeleteChat(LeaveAndDeleteChat event) {
        mCore.leaveAndDeleteChat(event.chatID);
    }

    public enum Status {OFFLINE, CONNECTING, ONLINE}

    /**
     * Maps the core's numeric status: 1 is CONNECTING, 2 is OFFLINE, and any other value,
     * including 0, is ONLINE.
     */
    public Status getStatus() {
        if (mCore.getStatus() == 1) {
            return Status.CONNECTING;
        }
        if (mCore.getStatus() == 2) {
            return Status.OFFLINE;
        }
        return Status.ONLINE;
    }

    public void useNextNode() {
        mCore.useNextNode();
    }

    public String getLogin() {
        return mCore.getLogin();
    }

    public String getAccountAvatar() {
        return mCore.getAccountAvatar();
    }

    public String getServerCode() {
        return App.getInstance().serverCode;
    }

    public String getCoreVersion() {
        return mCore.getCoreVersion();
    }

    public String getServerVersion() {
        return mCore.getServerVersion();
    }

    /**
     * The core reports success as 0, so any other return value yields false.
     */
    public boolean setApplicationPin(String pin) {
        return mCore.setApplicationPin(pin) == 0;
    }

    public boolean verifyApplicationPin(String pin) {
        return mCore.verifyApplicationPin(pin) == 0;
    }

    public void clearApplicationPin() {
        mCore.clearApplicationPin();
    }

    public int getPinTriesCount() {
        return mCore.getPinTriesCount();
    }

    public boolean isApplicationPinSet() {
        return mCore.isApplicationPinSet();
    }

    public int getApplicationPinMinSize() {
        return mCore.getApplicationPinMinSize();
    }

    public int getApplicationPinMaxSize() {
        return mCore.getApplicationPinMaxSize();
    }

    public void setSpeakerphone(boolean on) {
        // A running Bluetooth headset route is stopped first, so the speakerphone setting is not
        // overridden by the headset.
        if (mBluetoothManager.isHeadsetOn()) {
            mBluetoothManager.stop();
        }
        mCore.getVoiceManager().setSpeakerphone(on);

        // The broadcast carries 1 for speaker on and 0 for off, so call screens can update their
        // audio button.
        Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CALL, KryptCoreMessage.MSG_AUDIO_CHANGED, on ? 1 : 0);
        LocalBroadcastManager.getInstance(self).sendBroadcast(message);
    }

    public boolean isSpeakerphoneOn() {
        return mCore.getVoiceManager().isSpeakerphoneOn();
    }

    public void setBluetooth(boolean enable) {
        if (enable) {
            mBluetoothManager.start();
        } else {
            mBluetoothManager.stop();
        }
    }

    public boolean isBluetoothAvailable() {
        // Needs both an enabled adapter and at least one connected device.
        return mBluetoothManager.isEnabled() && mBluetoothManager.hasAnyConnectedDevice();
    }

    public void setMicrophoneMute(boolean on) {
        mCore.getVoiceManager().setMicrophoneMute(on);

        Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CALL, KryptCoreMessage.MSG_AUDIO_CHANGED);
        LocalBroadcastManager.getInstance(self).sendBroadcast(message);
    }

    public boolean isMicrophoneMute() {
        return mCore.getVoiceManager().isMicrophoneMute();
    }

    public Contact[] getContacts() {
        return mCore.getContacts();
    }

    public Contact getContact(String username) {
        // Linear search on number(); returns null when the list is null or empty or when no number
        // equals the username.
        Contact[] contacts = getContacts();
        if (contacts == null || contacts.length == 0) return null;

        for (Contact contact : contacts) {
            if (contact.number().equals(username)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The core maps the seed to a number from 0 to 35, which ContactColorizer turns into a color,
     * so the same seed always gets the same color.
     */
    public int getRandomNumber(String seed) {
        return ContactColorizer.getMatColor(this, mCore.getRandomNumber(seed, 0, 35));
    }

    public int getRandomNumber(int seed) {
        // The int seed is turned into its decimal string, so seed 7 gets the same color as the
        // string "7".
        return ContactColorizer.getMatColor(this, mCore.getRandomNumber(String.valueOf(seed), 0, 35));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void addContact(AddContact event) {
        mCore.addContact(event.name, event.username, event.avatar);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeContact(RemoveContact event) {
        mCore.removeContact(event.username);
        EventBus.getDefault().post(new OnRemoveContact());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void modifyContact(ModifyContact event) {
        mCore.modifyContact(event.oldName, event.name, event.username, event.avatar);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearContacts(ClearContacts event) {
        // Avatar files are deleted while the core's list still holds their paths; after
        // clearContacts the paths are no longer available.
        Contact[] contacts = mCore.getContacts();
        if (contacts != null) {
            for (Contact c : contacts) {
                if (c.icon() != null) {
                    Utilities.deleteFile(c.icon());
                }
            }
        }
        mCore.clearContacts();
        EventBus.getDefault().post(new OnRemoveContact());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void syncContacts(SyncContacts event) {
        Log.d("-- syncContacts()");
        // Each address-book entry is offered to the core through syncAddContact, and the core's
        // syncContacts is then called.
        new AddressBookLoader(getContentResolver()).load(c -> {
            if (mCore != null) mCore.syncAddContact(c);
        });
        if (mCore != null) mCore.syncContacts();
    }

    public void loadDefaultContacts() {
        Contact[] contacts = getContacts();

        // Calls the addContact handler directly, so the default entry is added on the calling
        // thread rather than through the bus.
        if (!Contact.containsNumber(contacts, "#1")) { //Echo
            addContact(new AddContact(getString(R.string.contacts_echo), "#1", ""));
        }
    }

    // On the posting thread: SettingsMedia re-reads the options right after posting.
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void setDownloadOptions(SetDownloadOptions event) {
        mCore.setDownloadOptions(
                event.networkType, event.mediaMessageType, event.value);
    }

    public boolean getDownloadOptions(int networkType, int mediaMessageType) {
        return mCore.getDownloadOptions(networkType, mediaMessageType);
    }

    /**
     * Does nothing before the core is initialized. Wi-Fi maps to the Wi-Fi network type; every
     * other connection type maps to roaming or mobile depending on isRoaming.
     */
    private void selectDownloadOptions(int type, boolean isRoaming) {
        if (!mCore.isInitialized()) return;

        if (type == ConnectivityManager.TYPE_WIFI) {
            Log.d("-- selectDownloadOptions(), type wifi");
            mCore.networkTypeChanged(KryptCore.NETWORK_TYPE_WIFI);
        } else {
            Log.d("-- selectDownloadOptions(), type mobile");
            mCore.networkTypeChanged(isRoaming ?
                KryptCore.NETWORK_TYPE_ROAMING :
                KryptCore.NETWORK_TYPE_MOBILE);
        }
    }

    /**
     * Held until the next LAUNCH command, which broadcasts it locally once and then clears it.
     */
    protected Intent mLastDownloadedFile = null;
    /**
     * Returns false when the file is missing, so the caller sends no chat-changed broadcast.
     * Otherwise it plays the message sound and returns true, whether or not the file was copied to
     * the gallery.
     */
    public boolean onFileReceived(String filePath, String thumbPath, int type) {
        Log.d("-- onFileReceived(),\nfile:" + filePath + "\nthumb: " + thumbPath);
        if (!Utilities.fileExists(filePath)) {
            Log.d("-- onFileReceived(), file not found");
            return false;
        }

        // Type 1 is treated as an image and type 5 as a video; only these are copied to the
        // gallery, and only when the save-to-gallery option is on.
        boolean isMedia = type == 1 || type == 5;
        if (MediaHelper.getInstance().getSaveToGallery() && isMedia) {
            boolean isImage = type == 1;
            String dir = isImage ? AppFolders.getInstance().IMAGE_FOLDER : AppFolders.getInstance().VIDEO_FOLDER;
            // On Android 10 and later the file is decrypted into the temp folder first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dir = AppFolders.getInstance().TMP_FOLDER;
            }
            String newFile = dir + Utilities.getFileNameFromPath(filePath);

            // A decrypted copy is written, handed to the gallery, then deleted, so only the
            // encrypted file stays in app storage.
            decryptChatFileToFile(filePath, newFile);
            MediaStorage.saveFileToGallery(getApplicationContext(), newFile, isImage);
            Utilities.deleteFile(newFile);
        }
        Utilities.playMessageSound(App.getInstance(), false);
        return true;
    }

    public byte[] decryptMediaFile(String filePath) {
        return mCore.decryptMediaFile(filePath);
    }

    /**
     * Decrypts into the temp folder under the same file name, for example "/a/b/doc.pdf" to
     * TMP_FOLDER + "doc.pdf", and returns that path.
     */
    public String decryptChatFileToFile(String filePath) {
        String fileName = filePath.split("/")[filePath.split("/").length - 1];
        String newPath = AppFolders.getInstance().TMP_FOLDER + fileName;

        decryptChatFileToFile(filePath, newPath);
        return newPath;
    }

    public void decryptChatFileToFile(String infile, String outfile) {
        mCore.decryptChatFileToFile(infile, outfile);
    }

    public int getChatFileSize(String filePath) {
        return mCore.getChatFileSize(filePath);
    }

    public boolean canSendChatFile(int type) {
        return mCore.canSendChatFile(type);
    }

    /**
     * The whole launch runs on a new thread: settings are loaded, the core is started only if a
     * network is connected, download options follow the active network, and OnCoreInitialized is
     * posted in every case, even when offline.
     */
    void launchCore() {
        Log.d("-- launchCore()");
        new Thread(() -> {
            // Must run before getSaveToGallery is read, because it loads the save-to-gallery
            // preference into MediaHelper.
            initUserSettings();

            boolean saveMedia = MediaHelper.getInstance().getSaveToGallery();
            mCore.setMediaStorageType(saveMedia);

            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected && mCore != null) {
                synchronized (mCoreLock) {
                    Log.d("-- startCore()");
                    mCore.start();
                }
            }
            // Download options are chosen whenever an active network exists, even if it is not
            // connected.
            if (activeNetwork != null) selectDownloadOptions(activeNetwork.getType(), activeNetwork.isRoaming());
            EventBus.getDefault().post(new OnCoreInitialized());

            Log.d("-- kernel start thread done");
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void storeBackup(StoreBackup event) {
        // The core reports success as 0. The finished message carries 1 or 0 in param, the backup
        // path in param1 and the upload flag in param3; with no case of its own in sendUiMessage,
        // it goes to ACTION_MESSAGE.
        boolean result = mCore.storeBackup(event.filePath, event.password, event.withMedia) == 0;

        sendUiMessage(KryptCoreMessage.MSG_BACKUP_FINISHED, result ? 1 : 0,
            event.filePath, null, event.isUploadToDrive ? 1 : 0, 0, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void restoreBackup(RestoreBackup event) {
        Log.i("-- restoreBackup(), backupPath: ", event.path);
        boolean result = mCore.restoreBackup(event.path, event.password) == 0;

        sendUiMessage(KryptCoreMessage.MSG_BACKUP_FINISHED, result ? 1 : 0,
            null, null, 0, 0, null);
    }

    public Contact[] getBlacklist() {
        return mCore.getBlacklist();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void addToBlacklist(AddToBlackList event) {
        // Each user is added with a separate core call; no completion event is posted here.
        for (String user : event.users) {
            mCore.addToBlacklist(user);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void removeFromBlacklist(RemoveFromBlackList event) {
        mCore.removeFromBlacklist(event.userId);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void clearBlacklist(ClearBlackList event) {
        mCore.clearBlacklist();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void deleteAccount(DeleteAccount event) {
        // The account is only deleted when the given password equals the core's stored one;
        // DeleteAccountResult is posted either way, with the match result.
        final boolean passwordMatch = event.getPassword().equals(mCore.getPassword());
        if (passwordMatch) mCore.deleteAccount();
        EventBus.getDefault().post(new DeleteAccountResult(passwordMatch));
    }

    public void shutdown() {
        // The restart alarm is cancelled first so it cannot relaunch the core after shutdown.
        if (restartManager != null) {
            restartManager.cancel(restartIntent);
        }
        new Thread(() -> {
            synchronized (mCoreLock) {
                Log.d("-- shutdown()");
                mCore.shutdown();
            }
            Log.d("-- shutdownCompleted()");
            // ShutdownCompleted is posted after the core's shutdown returns and the lock is
            // released.
            EventBus.getDefault().post(new ShutdownCompleted());
        }).start();
    }

    void playSound(int type) {
        // Type 1 plays the incoming message sound; any other type plays the outgoing one.
        String sound = type == 1 ?
                UserSettings.getInstance().incomingMessageSound :
                UserSettings.getInstance().outgoingMessageSound;
        mCore.playSound(sound);
    }

    /**
     * Static entry point that routes a core message by type. Sound, voice, ringtone, contact and
     * incoming-call types are handled here; types from MSG_UI up go to sendUiMessage, and lower
     * unknown types are dropped.
     */
    static void messageCallback(int type, int param, String param1, String param2,
                                int param3, int param4, String param5) {
        switch (type) {
            case KryptCoreMessage.MSG_PLAY_CHAT_SOUND: // play message sound
                if (self != null) self.playSound(param);
                break;
            case KryptCoreMessage.MSG_VOICE_START: // voice start
                self.mCore.voiceStart();
                break;
            case KryptCoreMessage.MSG_VOICE_STOP: // voice stop
                self.mCore.voiceStop();
                // When voice stops, the speakerphone is turned off, which also broadcasts the
                // audio change to call screens.
                self.setSpeakerphone(false);
                break;
            case KryptCoreMessage.MSG_MEDIA_PLAY: // play ringtone
                String toneAsset = "";
                // param 0 picks the outgoing ringtone, 1 the incoming one and 2 the busy tone; any
                // other value returns without playing anything.
                switch (param) {
                    case 0:
                        toneAsset = UserSettings.getInstance().outgoingRingtone;
                        break;
                    case 1:
                        toneAsset = UserSettings.getInstance().incomingRingtone;
                        break;
                    case 2:
                        toneAsset = UserSettings.getInstance().busyRingtone;
                        break;
                    default:
                        return;
                }
                self.mCore.mediaPlay(toneAsset);
                break;
            case KryptCoreMessage.MSG_MEDIA_STOP: // stop media
                self.mCore.mediaStop();
                break;
            case KryptCoreMessage.MSG_CONTACTS_CHANGED: // contact changed
                EventBus.getDefault().post(new OnContactChanged(param1, param2));
                break;

            case KryptCoreMessage.MSG_INCOMING_CALL: // incoming call
                self.onIncomingCall(param1);
                break;
            default:
                // Types below MSG_UI that matched no case above are ignored.
                if (type < KryptCoreMessage.MSG_UI) break;

                if (type == KryptCoreMessage.MSG_SHOW_MESSAGE) { // param1 becomes the resource text for the code in param
                    param1 = ResourceUtil.getString(self, param, param1);
                } else if (type == KryptCoreMessage.MSG_STATUS_CHANGED) {
                    // The stored code is what getServerCode returns afterwards.
                    App.getInstance().serverCode = param1;
                }

                if (self != null) {
                    self.sendUiMessage(type, param, param1, param2, param3, param4, param5);
                }

                break;
        }
    }

    /**
     * Maps a message type to the list of local broadcast actions to send, runs any side work for
     * that type, then broadcasts once per action. Types without a case go to ACTION_MESSAGE.
     */
    private void sendUiMessage(int type, int param, String param1, String param2,
                               int param3, int param4, String extra) {
        ArrayList<String> actions = new ArrayList<>();

        switch (type) {
            case KryptCoreMessage.MSG_CONTACTS_SYNC_DONE:
            case KryptCoreMessage.MSG_CHAT_LIST_CHANGED:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                break;
            case KryptCoreMessage.MSG_SHOW_MESSAGE:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                actions.add(KryptCoreMessage.ACTION_LOADING);
                actions.add(KryptCoreMessage.ACTION_AUTH);
                actions.add(KryptCoreMessage.ACTION_CONTACTS);
                actions.add(KryptCoreMessage.ACTION_CHAT);
                actions.add(KryptCoreMessage.ACTION_CALL);
                break;
            case KryptCoreMessage.MSG_USER_AUTHORIZED:
                actions.add(KryptCoreMessage.ACTION_AUTH);
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                // After authorization, settings are reloaded for the new account and any stored
                // push token is sent to the core.
                initUserSettings();
                if (!mPushManager.getToken().isEmpty()) mCore.setTokenId(mPushManager.getToken());
                break;
            case KryptCoreMessage.MSG_AUTHORIZATION_FAILED:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                actions.add(KryptCoreMessage.ACTION_AUTH);
                actions.add(KryptCoreMessage.ACTION_PIN);
                break;
            case KryptCoreMessage.MSG_REGISTRATION_FAILED:
                actions.add(KryptCoreMessage.ACTION_AUTH);
                break;
            case KryptCoreMessage.MSG_SET_ACCOUNT_DETAILS_DONE:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                actions.add(KryptCoreMessage.ACTION_AUTH);
                break;
            case KryptCoreMessage.MSG_SET_ACCOUNT_AVATAR_DONE:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                break;
            case KryptCoreMessage.MSG_USER_VERIFIED:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                actions.add(KryptCoreMessage.ACTION_CONTACTS);
                // When the verified name in param1 contains the current login, the account folder
                // is pointed at ACC_FOLDER + param1.
                if (param1 != null && param1.contains(getLogin())) {
                    AppFolders.getInstance().setAccountFolder(
                            getLogin(),
                            AppFolders.getInstance().ACC_FOLDER + param1);
                }
                break;
            case KryptCoreMessage.MSG_BLOCK_USER_COMPLETED:
            case KryptCoreMessage.MSG_UNBLOCK_USER_COMPLETED:
            case KryptCoreMessage.MSG_UNBLOCK_USERS_COMPLETED:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                break;
            case KryptCoreMessage.MSG_CHAT_CHANGED:
            case KryptCoreMessage.MSG_CHAT_DETAILS_CHANGED:
            case KryptCoreMessage.MSG_CHAT_MSG_RECEIVED:
            case KryptCoreMessage.MSG_CHAT_MSG_REMOVED_REMOTELY:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                actions.add(KryptCoreMessage.ACTION_CHAT);
                break;
            case KryptCoreMessage.MSG_CHAT_TYPING:
            case KryptCoreMessage.MSG_CHAT_TTL_CHANGED:
            case KryptCoreMessage.MSG_CHAT_MSG_UPDATED:
            case KryptCoreMessage.MSG_FILE_UPLOAD_DOWNLOAD_PROGRESS:
            case KryptCoreMessage.MSG_CHAT_POPULATED:
                actions.add(KryptCoreMessage.ACTION_CHAT);
                break;
            case KryptCoreMessage.MSG_CHAT_TTL_PROGRESS:
                actions.add(KryptCoreMessage.ACTION_VIEWER);
                break;
            case KryptCoreMessage.MSG_FILE_RECEIVED:
                // Received files are checked and possibly copied to the gallery on a separate
                // thread; the return skips the broadcast loop, so this type is never broadcast
                // under its own code.
                new Thread(() -> {
                    Log.d("-- msgFileReceived(), path: ", param1);
                    if (onFileReceived(param1, param2, param)) {
                        Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CHAT, KryptCoreMessage.MSG_CHAT_CHANGED, param3);
                        LocalBroadcastManager.getInstance(self).sendBroadcast(message);
                    }
                }).start();
                return;
            case KryptCoreMessage.MSG_FILE_SENT:
                Log.d("-- msgFileSent(), chat: ", param);
                actions.add(KryptCoreMessage.ACTION_CHAT);
                // Sends an immediate chat-changed broadcast for the chat in param, and the loop
                // then also sends MSG_FILE_SENT itself to ACTION_CHAT.
                Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CHAT, KryptCoreMessage.MSG_CHAT_CHANGED, param);
                LocalBroadcastManager.getInstance(self).sendBroadcast(message);
                break;
            case KryptCoreMessage.MSG_CONF_STARTED:
                // The running-call notification and Bluetooth are set up before call screens hear
                // of the start; on MSG_CONF_ENDED the call action is queued before the cleanup.
                onConferenceStarted();
                actions.add(KryptCoreMessage.ACTION_CALL);
                break;
            case KryptCoreMessage.MSG_CONF_ENDED:
                actions.add(KryptCoreMessage.ACTION_CALL);
                onConferenceEnded();
                break;
            case KryptCoreMessage.MSG_CONF_UPDATED:
            case KryptCoreMessage.MSG_CONF_SUSPENDED:
            case KryptCoreMessage.MSG_CONF_RESUMED:
                actions.add(KryptCoreMessage.ACTION_CALL);
                break;
            default:
                actions.add(KryptCoreMessage.ACTION_MESSAGE);
                break;
        }
        for (String action : actions) {
            Intent message = KryptCoreMessage.build(action, type, param, param1, param2, param3, param4, extra);
            // Nobody received the broadcast: show a notification instead.
            if (!LocalBroadcastManager.getInstance(self).sendBroadcast(message) && !action.equals(KryptCoreMessage.ACTION_CHAT)) {
                // For example, MSG_CHAT_MSG_RECEIVED maps to ACTION_MESSAGE and ACTION_CHAT; only
                // the unreceived ACTION_MESSAGE can raise a notification, so at most one is shown
                // per call.
                boolean sendChatMessageNotification = type == KryptCoreMessage.MSG_CHAT_CHANGED || type == KryptCoreMessage.MSG_CHAT_MSG_RECEIVED;
                // param holds the chat id and param1 the sender; a zero chat id or an empty sender
                // shows no notification.
                if (sendChatMessageNotification && param != 0) {
                    SharedPreferences prefs = App.getInstance().getSharedPreferences("ssprefs", MODE_PRIVATE);
                    boolean showMsgPreview = prefs.getBoolean("showMsgPreview", false);
                    if (param1 != null && !param1.isEmpty()) {
                        // With message preview on, the text in param2 is shown; otherwise a
                        // generic line naming the sender is shown.
                        sendChatNotification(param, param1, showMsgPreview ?
                            param2 : String.format(getResources().getString(R.string.notification_chat_message), param1));
                    }
                }
            }
        }
    }

    private void initUserSettings() {
        Log.i("-- initUserSettings()");
        // Folders are initialized before the account folder is set, and both before user settings
        // and default contacts are loaded.
        AppFolders.getInstance().init();
        AppFolders.getInstance().setAccountFolder(getLogin(), getAccountAvatar());
        UserSettings.getInstance().init();
        loadDefaultContacts();

        SharedPreferences prefs = App.getInstance().getSharedPreferences("ssprefs", MODE_PRIVATE);
        // The save-to-gallery option defaults to false when the preference has never been written.
        MediaHelper.getInstance().toggleSaveToGalleryOption(
                prefs.getBoolean("media_save_to_gallery", false));
    }

    private void onIncomingCall(String text) {
        // The keyguard is unlocked and the screen turned on before the subclass shows the
        // incoming-call UI, and Bluetooth audio is started last.
        if (mKeyguard.isLocked()) {
            mKeyguard.unlock();
        }
        mScreenManager.on();
        incomingCall(text);
        setBluetooth(true);
    }

    private void onConferenceStarted() {
        Log.d("-- onConferenceStarted");
        ConferenceUser[] users = getConferenceUsers();
        if (users != null && users.length != 0) {
            // The notification is named after the first participant and created with sound and as
            // ongoing; with no participants, only Bluetooth is started.
            setRunningCallNotification(users[0].number(), true, true);
        }
        setBluetooth(true);
    }

    private void onConferenceEnded() {
        Log.d("-- onConferenceEnded");
        mScreenManager.release();
        cancelNotification(NOTIFICATION_RUNNING_CALL);
        setBluetooth(false);
    }

    // Media paths
    static String getStringValue(int index) {
        String result = "";
        switch (index) {
            case KryptCoreMessage.MSG_MEDIA_IMAGES:
                result = AppFolders.getInstance().IMAGE_FOLDER;
                break;
            case KryptCoreMessage.MSG_MEDIA_VIDEO:
                result = AppFolders.getInstance().VIDEO_FOLDER;
                break;
            case KryptCoreMessage.MSG_MEDIA_AUDIO:
                result = AppFolders.getInstance().AUDIO_FOLDER;
                break;
            case KryptCoreMessage.MSG_MEDIA_DOCUMENTS:
                result = AppFolders.getInstance().DOC_FOLDER;
                break;
        }
        return result;
    }

    static String bytesToUtf16(byte[] bytes) {
        try {
            // The "UTF-16" decoder reads a byte-order mark if present and otherwise assumes
            // big-endian; on the exception an empty string is returned.
            return new String(bytes, "UTF-16");
        } catch (UnsupportedEncodingException e) {
            Log.e("Couldn't convert the jbyteArray to jstring");
            return "";
        }
    }

    abstract protected String getTimerString(String text, int ttl);

    /**
     * Delegates to the running subclass's getTimerString through self.
     */
    static String timerString(String title, int ttl) {
        return self.getTimerString(title, ttl);
    }

    static String addUserString(String myLogin, String newUsers) {
        // Newline-separated names become a comma list before formatting; for example "bob\ncarol"
        // becomes "bob, carol".
        newUsers = newUsers.replace("\n", ", ");
        return String.format(self.getResources().getString(
                R.string.chat_menu_add_users_sys_msg), myLogin, newUsers);
    }

    static String leaveChatString(String myLogin) {
        return String.format(
                self.getResources().getString(R.string.chat_menu_leave_chat_sys_msg), myLogin);
    }

    static void createThumb(String origin, String target, int height, boolean isRounded) {
        Log.d("-- createThumb: ", origin, " type: ", height, " thumbFile: " + target);
        MediaHelper.getInstance().createThumb(origin, target, height, isRounded);
    }

    // Network helper.
    static int[] getLocalAddresses() {
        return NetworkHelper.getLocalAddresses();
    }

    // Bluetooth manager
    final BluetoothManager.OnBluetoothListener mOnBluetoothListener = new BluetoothManager.OnBluetoothListener() {
        @Override
        public void onHeadsetDisconnected() {
            Log.d("-- onHeadsetDisconnected()");
            // Audio is moved off the headset on disconnect and back onto it on connect through the
            // core's voice manager.
            mCore.getVoiceManager().setBluetooth(false);
        }

        @Override
        public void onHeadsetConnected() {
            Log.d("-- onHeadsetConnected()");
            mCore.getVoiceManager().setBluetooth(true);
        }

        @Override
        public void onScoAudioDisconnected() {
            Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CALL, KryptCoreMessage.MSG_AUDIO_CHANGED, AUDIO_ROUTE_HEADSET_OFF);
            LocalBroadcastManager.getInstance(self).sendBroadcast(message);
        }

        @Override
        public void onScoAudioConnected() {
            Log.d("-- onScoAudioConnected()");
            Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CALL, KryptCoreMessage.MSG_AUDIO_CHANGED, AUDIO_ROUTE_HEADSET_ON);
            LocalBroadcastManager.getInstance(self).sendBroadcast(message);
        }

        @Override
        public void hangUp() {
            Log.d("-- Hang up via headset");
            // A hang-up button on the headset declines the current call through the core.
            mCore.declineCall();
        }

        @Override
        public void onBTTurnedOn() {
            Log.d("-- BT turned on");
        }

        @Override
        public void onBTTurnedOff() {
            Log.d("-- BT turned off");
        }

        @Override
        public void onAclDisconnected() {
            Log.d("-- BT ACL disconnected");
            Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CALL, KryptCoreMessage.MSG_AUDIO_CHANGED, AUDIO_ROUTE_HEADSET_POWER_OFF);
            LocalBroadcastManager.getInstance(self).sendBroadcast(message);
        }

        @Override
        public void onAclConnected() {
            Log.d("-- BT ACL connected");
            Intent message = KryptCoreMessage.build(KryptCoreMessage.ACTION_CALL, KryptCoreMessage.MSG_AUDIO_CHANGED, AUDIO_ROUTE_HEADSET_POWER_ON);
            LocalBroadcastManager.getInstance(self).sendBroadcast(message);
        }
    };
}
