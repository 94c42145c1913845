/*
 * Stand-in for the native messaging core (the JNI library behind KryptCore), which can't be had.
 * The server's side (accounts, contacts, blacklists, chats, messages, calls, recent calls and a
 * queue of events per account) lives in one SQLite database: <files dir>/kryptcore.db, or the file
 * named by the system property "kryptcore.store". Files sent to the server (avatars, chat images,
 * message files) are kept as given in the folder <database>.files. The device's side (who is
 * logged in, the application PIN, download options) is kept in SharedPreferences. Events go out
 * as the native core sends them, through KryptCoreService.messageCallback on one worker thread.
 * While started and logged in, that thread polls the database every 300 ms for what other
 * instances queued for this account, so two app instances on one database file talk as two phones
 * on one server. Nothing is encrypted: the decrypt members hand back the plain bytes.
 */
package com.pelravex.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.obtenex.utilities.AppFolders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class KryptCore {
    static {
        // the voice stand-in (stubs/jni/kryptcore.c): VoiceRecorder's samples come back through VoicePlayback
        System.loadLibrary("kryptcore");
    }

    public static final int NETWORK_TYPE_WIFI = 0, NETWORK_TYPE_MOBILE = 1, NETWORK_TYPE_ROAMING = 2;
    public static final int MESSAGE_REMOVE_TYPE_LOCAL = 0, MESSAGE_REMOVE_TYPE_REMOTE = 1;

    private static final String ECHO = "#1";
    private static final int PAGE = 50, POLL_MS = 300, RING_MS = 45000, PIN_MIN = 4, PIN_MAX = 8, PIN_TRIES = 10;
    private static final int VOICE_RATE = 16000;
    private static final long MAX_FILE = 100L * 1024 * 1024;
    private static final String MSG = "SELECT id, chat, sender, type, text, extra, time, status, ttl FROM messages ";
    private static final String[] EXTRA_KEYS = {ChatExtra.AVATAR_IMAGE, ChatExtra.LINK_IMAGE,
            ChatExtra.LINK_METADATA, ChatExtra.CHAT_IMAGE, ChatExtra.USER_MADE_SCREENSHOT, ChatExtra.REPLY_ID,
            ChatExtra.CHAT_TITLE, ChatExtra.DURATION, ChatExtra.NAME, ChatExtra.SIZE, ChatExtra.NOTIFICATION_TYPE};
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS accounts(login TEXT PRIMARY KEY, password TEXT, name TEXT DEFAULT '',"
                    + " email TEXT DEFAULT '', phone TEXT DEFAULT '', pubkey BLOB, token TEXT)",
            "CREATE TABLE IF NOT EXISTS contacts(owner TEXT, login TEXT, name TEXT, icon TEXT, PRIMARY KEY(owner, login))",
            "CREATE TABLE IF NOT EXISTS blacklist(owner TEXT, login TEXT, PRIMARY KEY(owner, login))",
            "CREATE TABLE IF NOT EXISTS chats(id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER,"
                    + " title TEXT DEFAULT '', image TEXT DEFAULT '', ttl INTEGER DEFAULT 0, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS members(chat INTEGER, login TEXT, shown INTEGER DEFAULT 1, mute INTEGER DEFAULT 0,"
                    + " unread INTEGER DEFAULT 0, draft TEXT DEFAULT '', PRIMARY KEY(chat, login))",
            "CREATE TABLE IF NOT EXISTS seq(id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE IF NOT EXISTS messages(id INTEGER, owner TEXT, chat INTEGER, sender TEXT, type INTEGER,"
                    + " text TEXT, extra TEXT, time INTEGER, status INTEGER, ttl INTEGER, expires INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, PRIMARY KEY(id, owner))",
            "CREATE TABLE IF NOT EXISTS recent(id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, peer TEXT, type INTEGER,"
                    + " time INTEGER, read INTEGER, members TEXT, duration INTEGER)",
            "CREATE TABLE IF NOT EXISTS calls(id INTEGER PRIMARY KEY AUTOINCREMENT, caller TEXT, time INTEGER)",
            "CREATE TABLE IF NOT EXISTS callers(call INTEGER, login TEXT, state INTEGER, PRIMARY KEY(call, login))",
            "CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT, type INTEGER,"
                    + " param INTEGER, p1 TEXT, p2 TEXT, p3 INTEGER)"
    };

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final SQLiteDatabase mDb;
    private final File mFiles;
    private final String mServerCode;
    private final VoiceManager mVoiceManager;
    private final VoiceRecorder mRecorder = new VoiceRecorder();
    private final VoicePlayback mPlayback = new VoicePlayback();
    // One daemon thread raises the events and polls; it never keeps a JVM alive.
    private final ScheduledExecutorService mExec = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "kryptcore");
        t.setDaemon(true);
        return t;
    });
    private final Set<Integer> mMonitored = Collections.synchronizedSet(new HashSet<>());
    private final List<AddressBookContact> mSync = new ArrayList<>();
    private ScheduledFuture<?> mPoller;
    private volatile boolean mInitialized, mStarted, mAuthorized;
    private volatile int mStatus = 2;
    private volatile int mNetworkType = NETWORK_TYPE_WIFI;
    private long mLastTick;
    private MediaPlayer mMedia;
    // The call this device takes part in: 0 none, -1 the echo service, else a row of calls.
    private int mCallId;
    private boolean mIncoming, mSpeaking, mHangUp;
    private long mCallTime, mCallStart;

    /**
     * versionName, androidId and branch identify the client to a real server; the stand-in needs
     * none of them.
     */
    public KryptCore(Context app, String versionName, String androidId, int branch) {
        mContext = app;
        mPrefs = app.getSharedPreferences("kryptcore", Context.MODE_PRIVATE);
        File store = new File(System.getProperty("kryptcore.store", new File(app.getFilesDir(), "kryptcore.db").getPath()));
        store.getAbsoluteFile().getParentFile().mkdirs();
        mFiles = new File(store.getPath() + ".files");
        mFiles.mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(store, null);
        mDb.enableWriteAheadLogging();
        for (String sql : SCHEMA) mDb.execSQL(sql);
        String name = store.getName();
        mServerCode = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        mVoiceManager = new VoiceManager(app);
    }

    // ---- lifecycle ----

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Connects (status 1, then 0 with the server code) and resumes the stored login: 103 when its
     * account still exists, else 104.
     */
    public synchronized void start() {
        mInitialized = true;
        if (mStarted) return;
        mStarted = true;
        status(1);
        status(0);
        String login = getLogin();
        if (login.isEmpty()) return;
        if (hasAccount(login)) {
            authorize(login);
        } else {
            mPrefs.edit().remove("login").remove("avatar").apply();
            emit(102, 20, login);
            emit(104, 0, login);
        }
    }

    /**
     * Any mode disconnects; the queued events wait in the database for the next start.
     */
    public synchronized void stop(int mode) {
        if (!mStarted) return;
        mStarted = false;
        mAuthorized = false;
        stopPoller();
        status(2);
    }

    /**
     * Stops and waits (up to 2 s) until the events already raised have gone out.
     */
    public void shutdown() {
        stop(0);
        mInitialized = false;
        try {
            mExec.submit(() -> { }).get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w("-- shutdown: ", e);
        }
    }

    public boolean isAuthorized() {
        return mAuthorized;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * There is one node: reconnects to it.
     */
    public synchronized void useNextNode() {
        if (!mStarted) return;
        status(1);
        status(0);
    }

    public String getCoreVersion() {
        return "1.0";
    }

    public String getServerVersion() {
        return "SQLite " + str("SELECT sqlite_version()");
    }

    public void setTokenId(String token) {
        update("UPDATE accounts SET token=? WHERE login=?", token, getLogin());
    }

    public void networkTypeChanged(int networkType) {
        mNetworkType = networkType;
    }

    /**
     * With gallery storage on, received documents and voice messages are also copied to the
     * public document and audio folders (images and videos are copied by the service).
     */
    public void setMediaStorageType(boolean saveToGallery) {
        mPrefs.edit().putBoolean("gallery", saveToGallery).apply();
    }

    public void setDownloadOptions(int networkType, int mediaMessageType, boolean on) {
        mPrefs.edit().putBoolean(key("dl." + networkType + "." + mediaMessageType), on).apply();
    }

    /**
     * Defaults to on, except when roaming.
     */
    public boolean getDownloadOptions(int networkType, int mediaMessageType) {
        return mPrefs.getBoolean(key("dl." + networkType + "." + mediaMessageType), networkType != NETWORK_TYPE_ROAMING);
    }

    // ---- account ----

    public void createAccount(String username, String password) {
        int reason = mStatus != 0 ? 8 : !username.matches("[A-Za-z0-9_]{3,16}") ? 17 : weak(password) ? 18 : 0;
        if (reason == 0) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            if (update("INSERT OR IGNORE INTO accounts(login, password, pubkey) VALUES (?,?,?)", username, password, key) == 0) reason = 16;
        }
        if (reason != 0) {
            emit(102, reason, username);
            emit(105, reason, username);
            return;
        }
        mPrefs.edit().putString("avatar", "").apply();
        authorize(username);
    }

    public void login(String username, String password) {
        if (mStatus != 0 || !hasAccount(username) || !password.equals(str("SELECT password FROM accounts WHERE login=?", username))) {
            emit(102, mStatus != 0 ? 8 : 4, username);
            emit(104, 0, username);
            return;
        }
        File remote = new File(mFiles, "avatar_" + username), local = new File(mContext.getFilesDir(), username + ".avatar.jpg");
        mPrefs.edit().putString("avatar", remote.exists() && copy(remote, local, 0, 0) ? local.getPath() : "").apply();
        authorize(username);
    }

    /**
     * eraseData also drops this account's messages, recent calls and device settings.
     */
    public synchronized void logout(boolean eraseData) {
        String me = getLogin();
        stopPoller();
        mAuthorized = false;
        update("UPDATE accounts SET token=NULL WHERE login=?", me);
        SharedPreferences.Editor edit = mPrefs.edit().remove("login").remove("avatar");
        if (eraseData) {
            update("DELETE FROM messages WHERE owner=?", me);
            update("DELETE FROM recent WHERE owner=?", me);
            update("UPDATE members SET draft='', unread=0 WHERE login=?", me);
            for (String k : mPrefs.getAll().keySet()) {
                if (k.startsWith(me + ".")) edit.remove(k);
            }
        }
        edit.apply();
        emit(104, 0, me);
    }

    /**
     * 114: result (0 found, 1 not found, 2 no server), avatar file name in the account folder,
     * username, and the user's name in the last string.
     */
    public void verifyUser(String username) {
        int result = mStatus != 0 ? 2 : hasAccount(username) ? 0 : 1;
        String avatar = result == 0 ? fetchAvatar(username) : "";
        emit(114, result, avatar, username, 0, 0, str("SELECT name FROM accounts WHERE login=?", username));
    }

    public void setAccountAvatar(String filePath) {
        String me = getLogin();
        boolean ok = !me.isEmpty() && copy(new File(filePath), new File(mFiles, "avatar_" + me), 0, 0);
        if (ok) {
            mPrefs.edit().putString("avatar", filePath).apply();
            announceAvatar(me);
        }
        emit(113, ok ? 1 : 0, null);
    }

    public void removeAccountAvatar() {
        String me = getLogin();
        new File(mFiles, "avatar_" + me).delete();
        mPrefs.edit().putString("avatar", "").apply();
        announceAvatar(me);
        emit(113, 1, null);
    }

    public void setAccountName(String name) {
        emit(112, update("UPDATE accounts SET name=? WHERE login=?", name, getLogin()), null);
    }

    public void setAccountEmail(String email) {
        if (!isEmail(email)) {
            emit(102, 10, email);
            emit(112, 0, null);
            return;
        }
        emit(112, update("UPDATE accounts SET email=? WHERE login=?", email, getLogin()), null);
    }

    public void setAccountPhoneNumber(String number) {
        if (!isPhoneNumber(number)) {
            emit(102, 9, number);
            emit(112, 0, null);
            return;
        }
        emit(112, update("UPDATE accounts SET phone=? WHERE login=?", phone(number), getLogin()), null);
    }

    public String getAccountName() {
        return str("SELECT name FROM accounts WHERE login=?", getLogin());
    }

    public String getAccountEmail() {
        return str("SELECT email FROM accounts WHERE login=?", getLogin());
    }

    public String getAccountPhoneNumber() {
        return str("SELECT phone FROM accounts WHERE login=?", getLogin());
    }

    /**
     * The device's logged-in login, "" when logged out.
     */
    public String getLogin() {
        return mPrefs.getString("login", "");
    }

    /**
     * Path of the account's avatar on this device, "" when it has none.
     */
    public String getAccountAvatar() {
        return mPrefs.getString("avatar", "");
    }

    public String getPassword() {
        return str("SELECT password FROM accounts WHERE login=?", getLogin());
    }

    public void deleteAccount() {
        String me = getLogin();
        for (String table : new String[]{"contacts", "blacklist", "messages", "recent"}) {
            update("DELETE FROM " + table + " WHERE owner=?", me);
        }
        for (String table : new String[]{"members", "events", "accounts"}) {
            update("DELETE FROM " + table + " WHERE login=?", me);
        }
        new File(mFiles, "avatar_" + me).delete();
        logout(true);
    }

    /**
     * SHA-256 of the key made for the account at creation, in hex groups of four; "" for no account.
     */
    public String getPublicKeyDigest(String login) {
        byte[] key;
        try (Cursor c = query("SELECT pubkey FROM accounts WHERE login=?", login)) {
            if (!c.moveToFirst()) return "";
            key = c.getBlob(0);
        }
        byte[] d = sha256(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            if (i > 0 && i % 2 == 0) sb.append(' ');
            sb.append(String.format("%02X", d[i]));
        }
        return sb.toString();
    }

    public boolean isEmail(String value) {
        return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public boolean isPhoneNumber(String value) {
        return phone(value).matches("\\+?\\d{6,15}");
    }

    // ---- application PIN (per account on this device) ----

    public int setApplicationPin(String pin) {
        if (!pin.matches("\\d{" + PIN_MIN + "," + PIN_MAX + "}")) return 1;
        mPrefs.edit().putString(key("pin"), hex(sha256(pin.getBytes(StandardCharsets.UTF_8)))).putInt(key("tries"), 0).apply();
        return 0;
    }

    /**
     * 0 when it matches. After PIN_TRIES failures the PIN is cleared and the account logged out
     * with its data erased.
     */
    public int verifyApplicationPin(String pin) {
        String stored = mPrefs.getString(key("pin"), null);
        if (stored != null && stored.equals(hex(sha256(pin.getBytes(StandardCharsets.UTF_8))))) {
            mPrefs.edit().putInt(key("tries"), 0).apply();
            return 0;
        }
        int tries = getPinTriesCount() + 1;
        mPrefs.edit().putInt(key("tries"), tries).apply();
        if (stored != null && tries >= PIN_TRIES) logout(true);
        return 1;
    }

    public void clearApplicationPin() {
        mPrefs.edit().remove(key("pin")).remove(key("tries")).apply();
    }

    public int getPinTriesCount() {
        return mPrefs.getInt(key("tries"), 0);
    }

    public boolean isApplicationPinSet() {
        return mPrefs.contains(key("pin"));
    }

    public int getApplicationPinMinSize() {
        return PIN_MIN;
    }

    public int getApplicationPinMaxSize() {
        return PIN_MAX;
    }

    // ---- contacts and blacklist ----

    public Contact[] getContacts() {
        List<Contact> list = new ArrayList<>();
        try (Cursor c = query("SELECT rowid, name, login, icon FROM contacts WHERE owner=? ORDER BY name COLLATE NOCASE", getLogin())) {
            while (c.moveToNext()) list.add(new Contact(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        return list.toArray(new Contact[0]);
    }

    /**
     * Without an avatar path the user's server avatar, if any, is fetched into the account folder.
     */
    public void addContact(String name, String username, String avatar) {
        String image = avatar == null || avatar.isEmpty() ? fetchAvatar(username) : new File(avatar).getName();
        String icon = avatar == null || avatar.isEmpty() ? (image.isEmpty() ? "" : accFolder() + image) : avatar;
        update("INSERT OR REPLACE INTO contacts(owner, login, name, icon) VALUES (?,?,?,?)", getLogin(), username, name, icon);
        emit(111, 0, username, image, 0, 0, null);
    }

    public void removeContact(String username) {
        update("DELETE FROM contacts WHERE owner=? AND login=?", getLogin(), username);
        emit(111, 0, username, "", 0, 0, null);
    }

    /**
     * The contact is found by its old name; an empty avatar keeps the current one.
     */
    public void modifyContact(String oldName, String name, String username, String avatar) {
        update("UPDATE contacts SET name=?, login=?, icon=COALESCE(NULLIF(?, ''), icon) WHERE owner=? AND name=?",
                name, username, avatar == null ? "" : avatar, getLogin(), oldName);
        emit(111, 0, username, "", 0, 0, null);
    }

    public void clearContacts() {
        update("DELETE FROM contacts WHERE owner=?", getLogin());
        emit(111, 0, "", "", 0, 0, null);
    }

    public void syncAddContact(AddressBookContact c) {
        synchronized (mSync) {
            mSync.add(c);
        }
    }

    /**
     * Adds, under their address book names, the accounts whose phone number or e-mail matches a
     * fed entry, then raises 110.
     */
    public void syncContacts() {
        List<AddressBookContact> entries;
        synchronized (mSync) {
            entries = new ArrayList<>(mSync);
            mSync.clear();
        }
        String me = getLogin();
        for (AddressBookContact c : entries) {
            String login = c.hasNumber()
                    ? str("SELECT login FROM accounts WHERE phone=? AND phone<>''", phone(c.getNumber()))
                    : str("SELECT login FROM accounts WHERE lower(email)=lower(?) AND email<>''", c.getNumber());
            if (!login.isEmpty() && !login.equals(me)
                    && num("SELECT COUNT(*) FROM contacts WHERE owner=? AND login=?", me, login) == 0) {
                addContact(c.getName(), login, "");
            }
        }
        emit(110, 0, null);
    }

    /**
     * A stable number in min..max (both included) for the seed.
     */
    public int getRandomNumber(String seed, int min, int max) {
        byte[] d = sha256(seed.getBytes(StandardCharsets.UTF_8));
        int v = ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
        return min + Math.floorMod(v, max - min + 1);
    }

    public Contact[] getBlacklist() {
        List<Contact> list = new ArrayList<>();
        try (Cursor c = query("SELECT b.rowid, COALESCE(c.name, b.login), b.login, COALESCE(c.icon, '') FROM blacklist b"
                + " LEFT JOIN contacts c ON c.owner=b.owner AND c.login=b.login WHERE b.owner=?", getLogin())) {
            while (c.moveToNext()) list.add(new Contact(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        return list.toArray(new Contact[0]);
    }

    /**
     * A blocked user's messages are not delivered to this account and its calls find it busy.
     */
    public void addToBlacklist(String user) {
        update("INSERT OR IGNORE INTO blacklist(owner, login) VALUES (?,?)", getLogin(), user);
        emit(120, 1, user);
    }

    public void removeFromBlacklist(String user) {
        update("DELETE FROM blacklist WHERE owner=? AND login=?", getLogin(), user);
        emit(121, 1, user);
    }

    public void clearBlacklist() {
        update("DELETE FROM blacklist WHERE owner=?", getLogin());
        emit(122, 1, null);
    }

    // ---- chats ----

    /**
     * One user: the existing one-to-one chat, or a new one. More users: a new group chat.
     */
    public int openChat(String[] users) {
        String me = getLogin();
        Set<String> set = new LinkedHashSet<>(Arrays.asList(users));
        set.remove(me);
        if (set.size() == 1) {
            int chat = (int) num("SELECT m.chat FROM members m JOIN chats c ON c.id=m.chat JOIN members o ON o.chat=m.chat"
                    + " WHERE c.kind=0 AND m.login=? AND o.login=?", me, set.iterator().next());
            if (chat != 0) {
                update("UPDATE members SET shown=1 WHERE chat=? AND login=?", chat, me);
                return chat;
            }
        }
        return newChat(set, set.size() == 1 ? ChatList.TYPE_SINGLE : ChatList.TYPE_GROUP);
    }

    /**
     * The other members of the chat.
     */
    public String[] listChatUsers(int chat) {
        return members(chat, getLogin()).toArray(new String[0]);
    }

    /**
     * Adding to a one-to-one chat makes a new group chat, whose id is returned.
     */
    public int addUsersToChat(int chat, String[] users) {
        String me = getLogin();
        if (num("SELECT kind FROM chats WHERE id=?", chat) != ChatList.TYPE_GROUP) {
            Set<String> all = new LinkedHashSet<>(members(chat, me));
            all.addAll(Arrays.asList(users));
            all.remove(me);
            return newChat(all, ChatList.TYPE_GROUP);
        }
        StringBuilder added = new StringBuilder();
        for (String u : users) {
            if (update("INSERT OR IGNORE INTO members(chat, login) VALUES (?,?)", chat, u) > 0) {
                added.append(added.length() > 0 ? "\n" : "").append(u);
            }
        }
        if (added.length() > 0) {
            info(chat, 8, added.toString(), null);
            detailsChanged(chat);
        }
        return chat;
    }

    /**
     * Offline the message is kept with status 4 (not sent) for resendChatMessage.
     */
    public void sendChatMessage(int chat, byte[] utf8Text, int type, ChatExtra extra) {
        String text = new String(utf8Text, StandardCharsets.UTF_8);
        if (type == 3) {
            if (extra == null) extra = new ChatExtra();
            String name = str("SELECT name FROM accounts WHERE login=?", text);
            extra.put(ChatExtra.NAME, name.isEmpty() ? text : name);
        }
        int id = store(chat, type, text, extra, mStatus == 0 ? 0 : 4);
        if (mStatus == 0) deliver(chat, id, true);
        emit(210, chat, getLogin());
    }

    /**
     * Uploads the file as it is (status 6 meanwhile, progress as 232), makes the sender's
     * thumbnail if missing and raises 231.
     */
    public void sendChatFile(int chat, String filePath, String thumbPath, ChatExtra extraOrNull, int type) {
        int id = store(chat, type, new File(filePath).getName(), extraOrNull, 6);
        emit(210, chat, getLogin());
        if ((type == 1 || type == 5) && !new File(thumbPath).exists()) {
            KryptCoreService.createThumb(filePath, thumbPath, type == 1 ? 1 : 2, true);
        }
        if (mStatus != 0 || !copy(new File(filePath), new File(mFiles, String.valueOf(id)), chat, id)) {
            update("UPDATE messages SET status=4 WHERE id=? AND owner=?", id, getLogin());
            emit(102, 15, new File(filePath).getName());
            emit(222, chat, null, null, id, 0, null);
            return;
        }
        deliver(chat, id, true);
        emit(231, chat, filePath, thumbPath, id, 0, null);
    }

    public void resendChatMessage(int chat, int msgId) {
        String me = getLogin();
        int type;
        String text;
        try (Cursor c = query("SELECT type, text FROM messages WHERE id=? AND owner=? AND status=4", msgId, me)) {
            if (mStatus != 0 || !c.moveToFirst()) return;
            type = c.getInt(0);
            text = c.getString(1);
        }
        File upload = new File(mFiles, String.valueOf(msgId));
        if (isFile(type) && !upload.exists() && !copy(new File(accFolder() + text), upload, chat, msgId)) return;
        deliver(chat, msgId, true);
        emit(222, chat, null, null, msgId, 0, null);
    }

    /**
     * Downloads a received file that was not fetched (status 7).
     */
    public void resumeChatMessage(int chat, int msgId) {
        if (download(chat, msgId)) emit(222, chat, null, null, msgId, 0, null);
    }

    /**
     * Up to PAGE messages, oldest first, skipping the fromIndex newest. Reading the newest page
     * marks the chat as read and tells the senders (status 3).
     */
    public ChatMessage[] getChatHistory(int chat, int fromIndex) {
        String me = getLogin();
        if (fromIndex == 0) markRead(chat, me);
        List<ChatMessage> list = new ArrayList<>();
        try (Cursor c = query(MSG + "WHERE owner=? AND chat=? ORDER BY id DESC LIMIT ? OFFSET ?", me, chat, PAGE, fromIndex)) {
            while (c.moveToNext()) list.add(0, message(c, me));
        }
        return list.toArray(new ChatMessage[0]);
    }

    /**
     * Fetches at once what the server holds for this account, as the poller would.
     */
    public void queryChatHistory(int chat) {
        if (!mAuthorized) return;
        try {
            mExec.submit(this::poll).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w("-- queryChatHistory: ", e);
        }
    }

    public ChatList[] getChatList() {
        String me = getLogin();
        List<ChatList> list = new ArrayList<>();
        try (Cursor c = query("SELECT m.chat, m.unread, c.kind, c.time FROM members m JOIN chats c ON c.id=m.chat"
                + " WHERE m.login=? AND m.shown=1", me)) {
            while (c.moveToNext()) {
                int chat = c.getInt(0);
                ChatList entry;
                try (Cursor m = query(MSG + "WHERE owner=? AND chat=? ORDER BY id DESC LIMIT 1", me, chat)) {
                    if (m.moveToFirst()) {
                        ChatMessage last = message(m, me);
                        entry = new ChatList(chat, last.mMessage, null, last.mType, last.mWhen, 0, last.mId,
                                last.mState == 3, c.getInt(1), last.mSent ? 1 : 0, c.getInt(2));
                        entry.mUser = last.mUser;
                        entry.mExtra = last.mExtra;
                    } else {
                        entry = new ChatList(chat, "", null, 0, c.getLong(3), 0, 0, false, c.getInt(1), 0, c.getInt(2));
                    }
                }
                list.add(entry);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.when(), a.when()));
        return list.toArray(new ChatList[0]);
    }

    /**
     * state 0 begins typing, 1 cancels; the others get 211 with this login and the chat.
     */
    public void sendChatTyping(int chat, int state) {
        String me = getLogin();
        for (String u : members(chat, me)) post(u, 211, state, me, null, chat);
    }

    /**
     * Local removal drops this account's copy. Remote removal (own messages) turns every copy into
     * a "message deleted" notice (type 10) and raises 221 at the others.
     */
    public void removeChatMessage(int chat, int msgId, int removeType) {
        String me = getLogin();
        if (removeType == MESSAGE_REMOVE_TYPE_LOCAL) {
            update("DELETE FROM messages WHERE id=? AND owner=?", msgId, me);
            return;
        }
        if (update("UPDATE messages SET type=10, text='', extra='{}', ttl=0, expires=0 WHERE id=? AND sender=?", msgId, me) == 0) return;
        new File(mFiles, String.valueOf(msgId)).delete();
        for (String u : members(chat, me)) post(u, 221, chat, null, null, msgId);
    }

    /**
     * Keeps the preview image's file name (in the account folder) with the message.
     */
    public void setLinkPreviewData(int group, int msgId, String fileName) {
        String me = getLogin();
        ChatExtra extra = unpack(str("SELECT extra FROM messages WHERE id=? AND owner=?", msgId, me));
        extra.put(ChatExtra.LINK_IMAGE, new File(fileName).getName());
        update("UPDATE messages SET extra=? WHERE id=? AND owner=?", pack(extra), msgId, me);
    }

    /**
     * Removes the chat and its messages from this account's list; a new message shows it again.
     */
    public void removeChat(int chat) {
        String me = getLogin();
        update("DELETE FROM messages WHERE owner=? AND chat=?", me, chat);
        update("UPDATE members SET shown=0, unread=0 WHERE chat=? AND login=?", chat, me);
    }

    public void storeChatDraft(int group, String draft) {
        update("UPDATE members SET draft=? WHERE chat=? AND login=?", draft, group, getLogin());
    }

    public String restoreChatDraft(int group) {
        return str("SELECT draft FROM members WHERE chat=? AND login=?", group, getLogin());
    }

    public int getChatsUnreadCount() {
        return (int) num("SELECT SUM(unread) FROM members WHERE login=? AND shown=1", getLogin());
    }

    public boolean isGroupChat(int chat) {
        return num("SELECT kind FROM chats WHERE id=?", chat) == ChatList.TYPE_GROUP;
    }

    public boolean isSystemChat(int chat) {
        return num("SELECT kind FROM chats WHERE id=?", chat) == ChatList.TYPE_SYSTEM;
    }

    /**
     * Messages sent afterwards self-destruct that many seconds after they are opened (0 or less
     * turns it off). Leaves a timer notice (type 4) and raises 214 at every member.
     */
    public void setChatTtl(int chat, int seconds) {
        String me = getLogin();
        update("UPDATE chats SET ttl=? WHERE id=?", Math.max(seconds, 0), chat);
        info(chat, 4, String.valueOf(seconds > 0 ? seconds : -1), null);
        for (String u : members(chat, me)) post(u, 214, chat, null, null, Math.max(seconds, 0));
        emit(214, chat, null, null, Math.max(seconds, 0), 0, null);
    }

    public int getChatTtl(int chat) {
        return (int) num("SELECT ttl FROM chats WHERE id=?", chat);
    }

    /**
     * While on, running timers of the chat report their progress (0-100) as 213 every second.
     */
    public void toggleDestrTimerMonitoring(int chat, boolean on) {
        if (on) mMonitored.add(chat); else mMonitored.remove(chat);
    }

    /**
     * Starts the timer of an opened timed message for every copy and shows it read (status 3).
     */
    public void launchDestrTimerForMessage(int chat, int msgId) {
        String me = getLogin();
        long ttl = num("SELECT ttl FROM messages WHERE id=? AND owner=?", msgId, me);
        if (ttl <= 0 || update("UPDATE messages SET expires=?, status=3 WHERE id=? AND expires=0", now() + ttl * 1000, msgId) == 0) return;
        String sender = str("SELECT sender FROM messages WHERE id=? AND owner=?", msgId, me);
        if (!sender.equals(me)) post(sender, 222, chat, null, null, msgId);
        emit(222, chat, null, null, msgId, 0, null);
    }

    public void setChatTitle(int chat, String title) {
        update("UPDATE chats SET title=? WHERE id=?", title, chat);
        ChatExtra extra = new ChatExtra();
        extra.put(ChatExtra.NOTIFICATION_TYPE, String.valueOf(ChatExtra.NOTIFICATION_TYPE_TITLE));
        extra.put(ChatExtra.CHAT_TITLE, title);
        info(chat, 11, "", extra);
        detailsChanged(chat);
    }

    public String getChatTitle(int chat) {
        return str("SELECT title FROM chats WHERE id=?", chat);
    }

    /**
     * Uploads the image; the chat keeps its file name, which every member finds in its account
     * folder after 212.
     */
    public void setChatImage(int chat, String path) {
        String name = new File(path).getName();
        if (!copy(new File(path), new File(mFiles, "chat_" + chat), 0, 0)) return;
        update("UPDATE chats SET image=? WHERE id=?", name, chat);
        ChatExtra extra = new ChatExtra();
        extra.put(ChatExtra.NOTIFICATION_TYPE, String.valueOf(ChatExtra.NOTIFICATION_TYPE_IMAGE));
        extra.put(ChatExtra.CHAT_IMAGE, name);
        info(chat, 11, "", extra);
        detailsChanged(chat);
    }

    public String getChatImage(int chat) {
        return str("SELECT image FROM chats WHERE id=?", chat);
    }

    public void muteChat(int chat, boolean mute) {
        update("UPDATE members SET mute=? WHERE chat=? AND login=?", mute ? 1 : 0, chat, getLogin());
    }

    public void clearChatHistory(int chat) {
        String me = getLogin();
        update("DELETE FROM messages WHERE owner=? AND chat=?", me, chat);
        update("UPDATE members SET unread=0 WHERE chat=? AND login=?", chat, me);
    }

    /**
     * Leaves a "left the chat" notice (type 9) with the others, then drops the chat here.
     */
    public void leaveAndDeleteChat(int chat) {
        String me = getLogin();
        info(chat, 9, "", null);
        update("DELETE FROM members WHERE chat=? AND login=?", chat, me);
        update("DELETE FROM messages WHERE owner=? AND chat=?", me, chat);
        for (String u : members(chat, me)) post(u, 212, chat, null, null, 0);
        emit(200, 0, null);
    }

    // ---- files (kept as given) ----

    public byte[] decryptMediaFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            Log.e("-- decryptMediaFile: ", e);
            return new byte[0];
        }
    }

    public void decryptChatFileToFile(String in, String out) {
        copy(new File(in), new File(out), 0, 0);
    }

    public int getChatFileSize(String path) {
        return (int) Math.min(new File(path).length(), Integer.MAX_VALUE);
    }

    public boolean canSendChatFile(int size) {
        return size > 0 && size <= MAX_FILE;
    }

    // ---- calls ----

    /**
     * Rings the users (12 with 0 here, 301 and 12 with 1 there). The echo service "#1" answers at
     * once. An unknown user gets 102 code 11; a user who blocked this account is busy. During a
     * call the users are invited to it.
     */
    public synchronized void dial(String[] numbers) {
        if (mCallId > 0) {
            invite(numbers);
            return;
        }
        if (mCallId != 0) return;
        String me = getLogin();
        mIncoming = false;
        mHangUp = false;
        mSpeaking = false;
        mCallTime = now();
        if (numbers.length == 1 && ECHO.equals(numbers[0])) {
            mCallId = -1;
            mSpeaking = true;
            mCallStart = now();
            emit(302, 0, null);
            emit(10, 0, null);
            return;
        }
        mCallId = (int) ins("INSERT INTO calls(caller, time) VALUES (?,?)", me, mCallTime);
        update("INSERT INTO callers(call, login, state) VALUES (?,?,1)", mCallId, me);
        emit(12, 0, null);
        invite(numbers);
    }

    /**
     * Adds the users to this device's call (a conference once the call runs): they ring.
     */
    private void invite(String[] numbers) {
        String me = getLogin();
        for (String n : numbers) {
            if (n.equals(me)) continue;
            if (!hasAccount(n)) {
                emit(102, 11, n);
                continue;
            }
            update("INSERT OR IGNORE INTO callers(call, login, state) VALUES (?,?,?)", mCallId, n, blocks(n, me) ? 2 : 0);
        }
        postCall(mCallId);
        syncCall(mCallId);
    }

    public synchronized void acceptCall() {
        if (mCallId <= 0 || !mIncoming || mSpeaking) return;
        update("UPDATE callers SET state=1 WHERE call=? AND login=?", mCallId, getLogin());
        postCall(mCallId);
        syncCall(mCallId);
    }

    /**
     * Rejects a ringing call, cancels an outgoing one or leaves a running one.
     */
    public synchronized void declineCall() {
        if (mCallId == 0) return;
        mHangUp = true;
        if (mCallId > 0 && !mIncoming && !mSpeaking) update("UPDATE callers SET state=2 WHERE call=? AND state=0", mCallId);
        endCall();
    }

    public boolean isCallSpeaking() {
        return mSpeaking;
    }

    /**
     * The other parties of this device's call. Two phones talk peer to peer; the echo service and
     * a conference go through the server.
     */
    public synchronized ConferenceUser[] getConferenceUsers() {
        List<String> logins = list("SELECT login FROM callers WHERE call=? AND login<>? AND state<2", mCallId, getLogin());
        List<ConferenceUser> list = new ArrayList<>();
        if (mCallId == -1) list.add(new ConferenceUser(ECHO, mServerCode, false));
        for (String login : logins) list.add(new ConferenceUser(login, mServerCode, logins.size() == 1));
        return list.toArray(new ConferenceUser[0]);
    }

    /**
     * Starts the call's audio: the microphone's frames go to the native side, which hands them
     * back to the playback as the far end's voice (stubs/jni/kryptcore.c).
     */
    public synchronized void voiceStart() {
        mVoiceManager.startVoiceConference(mVoiceManager.mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        mRecorder.start(VOICE_RATE);
        mPlayback.start(AudioManager.STREAM_VOICE_CALL, VOICE_RATE);
    }

    public synchronized void voiceStop() {
        mRecorder.stop();
        mPlayback.stop();
        mVoiceManager.stopVoiceConference(mVoiceManager.mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    public VoiceManager getVoiceManager() {
        return mVoiceManager;
    }

    /**
     * Loops a ringtone: an asset name or a content URI.
     */
    public synchronized void mediaPlay(String asset) {
        mediaStop();
        mMedia = player(asset, true);
    }

    public synchronized void mediaStop() {
        if (mMedia != null) {
            mMedia.release();
            mMedia = null;
        }
    }

    public void playSound(String file) {
        MediaPlayer player = player(file, false);
        if (player != null) player.setOnCompletionListener(MediaPlayer::release);
    }

    // ---- recent calls (oldest first, as the list shows them reversed; indexes refer to that order) ----

    public RecentCall[] getRecentCalls() {
        List<RecentCall> list = new ArrayList<>();
        try (Cursor c = query("SELECT peer, type, time, read, members, duration FROM recent WHERE owner=? ORDER BY id", getLogin())) {
            while (c.moveToNext()) {
                String members = c.getString(4);
                list.add(new RecentCall(c.getString(0), c.getString(0), c.getInt(1), c.getLong(2), c.getInt(3) != 0,
                        members.isEmpty() ? new String[0] : members.split(","), c.getLong(5)));
            }
        }
        return list.toArray(new RecentCall[0]);
    }

    public void removeRecentCall(int index) {
        String me = getLogin();
        update("DELETE FROM recent WHERE id=(SELECT id FROM recent WHERE owner=? ORDER BY id LIMIT 1 OFFSET ?)", me, index);
        emit(130, 0, null);
    }

    public void clearRecentCalls() {
        update("DELETE FROM recent WHERE owner=?", getLogin());
        emit(130, 0, null);
    }

    public void markMissedCallAsRead(int index) {
        String me = getLogin();
        update("UPDATE recent SET read=1 WHERE id=(SELECT id FROM recent WHERE owner=? ORDER BY id LIMIT 1 OFFSET ?)", me, index);
        emit(130, 0, null);
    }

    public void markAllMissedCallsAsRead() {
        update("UPDATE recent SET read=1 WHERE owner=?", getLogin());
        emit(130, 0, null);
    }

    // ---- backups ----

    /**
     * Writes a zip: "check" (a digest of the password), "data.json" (this account's contacts,
     * blacklist, chats, messages and recent calls) and, with media, the message files under
     * "media/". Nothing in it is encrypted. 0 on success.
     */
    public int storeBackup(String filePath, String password, boolean withMedia) {
        String me = getLogin();
        if (me.isEmpty()) return 1;
        String chats = "(SELECT chat FROM members WHERE login=?)";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(filePath))) {
            JSONObject dump = new JSONObject();
            dump.put("login", me);
            dump.put("contacts", rows("SELECT * FROM contacts WHERE owner=?", me));
            dump.put("blacklist", rows("SELECT * FROM blacklist WHERE owner=?", me));
            dump.put("chats", rows("SELECT * FROM chats WHERE id IN " + chats, me));
            dump.put("members", rows("SELECT * FROM members WHERE chat IN " + chats, me));
            dump.put("messages", rows("SELECT * FROM messages WHERE owner=?", me));
            dump.put("recent", rows("SELECT * FROM recent WHERE owner=?", me));
            zip.putNextEntry(new ZipEntry("check"));
            zip.write(check(password));
            zip.putNextEntry(new ZipEntry("data.json"));
            zip.write(dump.toString().getBytes(StandardCharsets.UTF_8));
            if (withMedia) {
                Set<String> names = new HashSet<>();
                try (Cursor c = query("SELECT text FROM messages WHERE owner=? AND type IN (1,5,6,7)", me)) {
                    while (c.moveToNext()) {
                        for (String name : new String[]{c.getString(0), c.getString(0) + KryptCoreService.THUMB_SUFFIX}) {
                            File f = new File(accFolder() + name);
                            if (!f.isFile() || !names.add(name)) continue;
                            zip.putNextEntry(new ZipEntry("media/" + name));
                            zip.write(decryptMediaFile(f.getPath()));
                        }
                    }
                }
            }
            return 0;
        } catch (IOException | JSONException e) {
            Log.e("-- storeBackup: ", e);
            return 1;
        }
    }

    /**
     * Replaces this account's rows with the backup's (chats and members it no longer has are
     * added back) and puts its media into the account folder. 2 for a wrong password, 1 for an
     * unreadable file, 0 on success.
     */
    public int restoreBackup(String path, String password) {
        String me = getLogin();
        JSONObject dump = null;
        boolean checked = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = zip.read(buf)) > 0; ) data.write(buf, 0, n);
                if (e.getName().equals("check")) {
                    checked = Arrays.equals(data.toByteArray(), check(password));
                }
                if (!checked) return 2;
                if (e.getName().equals("data.json")) {
                    dump = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                } else if (e.getName().startsWith("media/")) {
                    File f = new File(accFolder() + new File(e.getName()).getName());
                    try (OutputStream out = new FileOutputStream(f)) {
                        data.writeTo(out);
                    }
                }
            }
            if (dump == null) return 1;
            String old = dump.getString("login");
            mDb.beginTransaction();
            try {
                for (String table : new String[]{"contacts", "blacklist", "messages", "recent"}) {
                    update("DELETE FROM " + table + " WHERE owner=?", me);
                    restore(table, dump.getJSONArray(table), old, me);
                }
                restore("chats", dump.getJSONArray("chats"), old, me);
                restore("members", dump.getJSONArray("members"), old, me);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        } catch (IOException | JSONException e) {
            Log.e("-- restoreBackup: ", e);
            return 1;
        }
        emit(200, 0, null);
        emit(130, 0, null);
        emit(111, 0, "", "", 0, 0, null);
        return 0;
    }

    // ---- events and polling ----

    private void emit(int type, int param, String param1) {
        emit(type, param, param1, null, 0, 0, null);
    }

    private void emit(int type, int param, String param1, String param2, int param3, int param4, String param5) {
        mExec.execute(() -> {
            try {
                callback(type, param, param1, param2, param3, param4, param5);
            } catch (RuntimeException e) {
                Log.e("-- event ", type, ": ", e);
            }
        });
    }

    /**
     * Hands an event to the app, as the native core does. A second instance in one process (the
     * other phone of a test) takes its events elsewhere by overriding this.
     */
    protected void callback(int type, int param, String param1, String param2, int param3, int param4, String param5) {
        KryptCoreService.messageCallback(type, param, param1, param2, param3, param4, param5);
    }

    /**
     * Queues an event for another account; its instance raises it when it polls.
     */
    private void post(String login, int type, int param, String p1, String p2, int p3) {
        if (!hasAccount(login)) return;
        update("INSERT INTO events(login, type, param, p1, p2, p3) VALUES (?,?,?,?,?,?)", login, type, param, p1, p2, p3);
    }

    private void status(int status) {
        mStatus = status;
        emit(100, status, status == 0 ? mServerCode : "");
    }

    private synchronized void authorize(String login) {
        mPrefs.edit().putString("login", login).apply();
        mAuthorized = true;
        if (mPoller == null) mPoller = mExec.scheduleWithFixedDelay(this::poll, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        emit(103, 0, login);
    }

    private synchronized void stopPoller() {
        if (mPoller != null) mPoller.cancel(false);
        mPoller = null;
    }

    private void poll() {
        String me = getLogin();
        try {
            List<Object[]> events = new ArrayList<>();
            long last = 0;
            try (Cursor c = query("SELECT id, type, param, p1, p2, p3 FROM events WHERE login=? ORDER BY id", me)) {
                while (c.moveToNext()) {
                    last = c.getLong(0);
                    events.add(new Object[]{c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getInt(5)});
                }
            }
            if (last > 0) update("DELETE FROM events WHERE login=? AND id<=?", me, last);
            for (Object[] e : events) handle((Integer) e[0], (Integer) e[1], (String) e[2], (String) e[3], (Integer) e[4]);
            synchronized (this) {
                if (mCallId > 0 && !mIncoming && !mSpeaking && now() - mCallTime > RING_MS) {
                    emit(102, 21, str("SELECT login FROM callers WHERE call=? AND state=0", mCallId));
                    declineCall();
                }
            }
            if (now() - mLastTick >= 1000) {
                mLastTick = now();
                timers(me);
            }
        } catch (RuntimeException e) {
            Log.e("-- poll: ", e);
        }
    }

    /**
     * Does this device's part of a queued event, then raises it.
     */
    private void handle(int type, int param, String p1, String p2, int p3) {
        String me = getLogin();
        switch (type) {
            case 220: // new message: tell the sender it arrived, fetch its file if allowed
                if (update("UPDATE messages SET status=2 WHERE id=? AND owner=? AND status=1", p3, p1) > 0) post(p1, 222, param, null, null, p3);
                int kind = (int) num("SELECT type FROM messages WHERE id=? AND owner=?", p3, me);
                if (isFile(kind) && !(getDownloadOptions(mNetworkType, kind) && download(param, p3))) {
                    update("UPDATE messages SET status=7 WHERE id=? AND owner=?", p3, me);
                }
                emit(220, param, p1, p2, p3, 0, null);
                // the refresh carries the text too: unheard, either becomes the notification
                emit(210, param, p1, p2, 0, 0, null);
                return;
            case 300: // call changed
                syncCall(param);
                return;
            case 111: // a contact's avatar changed
                String image = fetchAvatar(p1);
                update("UPDATE contacts SET icon=? WHERE owner=? AND login=?", image.isEmpty() ? "" : accFolder() + image, me, p1);
                emit(111, 0, p1, image, 0, 0, null);
                return;
            case 212: // chat details changed: fetch the chat image
                String name = getChatImage(param);
                if (!name.isEmpty()) copy(new File(mFiles, "chat_" + param), new File(accFolder() + name), 0, 0);
                break;
        }
        emit(type, param, p1, p2, p3, 0, null);
    }

    /**
     * Timed messages of this account: progress to monitored chats, removal (221) when expired.
     */
    private void timers(String me) {
        List<long[]> running = new ArrayList<>();
        try (Cursor c = query("SELECT id, chat, ttl, expires FROM messages WHERE owner=? AND expires>0", me)) {
            while (c.moveToNext()) running.add(new long[]{c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)});
        }
        for (long[] m : running) {
            int id = (int) m[0], chat = (int) m[1];
            long left = m[3] - now();
            if (mMonitored.contains(chat)) emit(213, chat, null, null, id, left <= 0 ? 100 : (int) (100 - left / (10 * m[2])), null);
            if (left > 0) continue;
            String name = str("SELECT text FROM messages WHERE id=? AND owner=? AND type IN (1,5,6,7)", id, me);
            if (!name.isEmpty()) {
                new File(accFolder() + name).delete();
                new File(accFolder() + name + KryptCoreService.THUMB_SUFFIX).delete();
                new File(mFiles, String.valueOf(id)).delete();
            }
            update("DELETE FROM messages WHERE id=? AND owner=?", id, me);
            emit(221, chat, null, null, id, 0, null);
        }
    }

    // ---- call state ----

    /**
     * Brings this device in line with the call's rows: rings for a new call (or answers busy when
     * in another one), starts the conversation once someone else has joined, ends it when this
     * account or everyone else has gone.
     */
    private synchronized void syncCall(int call) {
        String me = getLogin();
        int mine = (int) num("SELECT IFNULL((SELECT state FROM callers WHERE call=? AND login=?), 2)", call, me);
        long others = num("SELECT COUNT(*) FROM callers WHERE call=? AND login<>? AND state<2", call, me);
        long joined = num("SELECT COUNT(*) FROM callers WHERE call=? AND login<>? AND state=1", call, me);
        if (call != mCallId) {
            if (mine != 0 || others == 0) return;
            if (mCallId != 0) {
                update("UPDATE callers SET state=2 WHERE call=? AND login=?", call, me);
                postCall(call);
                return;
            }
            mCallId = call;
            mIncoming = true;
            mHangUp = false;
            mSpeaking = false;
            mCallTime = now();
            emit(301, call, str("SELECT caller FROM calls WHERE id=?", call));
            emit(12, 1, null);
            return;
        }
        if (mine == 2 || others == 0) {
            endCall();
        } else if (mine == 1 && joined > 0) {
            if (mSpeaking) {
                emit(300, call, null);
                return;
            }
            mSpeaking = true;
            mCallStart = now();
            emit(13, 0, null);
            emit(302, call, null);
            emit(10, 0, null);
        }
    }

    /**
     * Leaves the call, writes the recent call (130: outgoing, incoming, or missed when it rang
     * unanswered) and raises 11, 13, 303. A call nobody answered ends for the caller with the
     * busy tone first.
     */
    private void endCall() {
        String me = getLogin();
        int call = mCallId;
        List<String> peers = new ArrayList<>();
        if (call == -1) peers.add(ECHO);
        try (Cursor c = query("SELECT login FROM callers WHERE call=? AND login<>?", call, me)) {
            while (c.moveToNext()) peers.add(c.getString(0));
        }
        if (call > 0 && update("UPDATE callers SET state=2 WHERE call=? AND login=? AND state<2", call, me) > 0) postCall(call);
        int type = mIncoming ? (mSpeaking || mHangUp ? 1 : 2) : 0;
        String peer = mIncoming ? str("SELECT caller FROM calls WHERE id=?", call) : peers.isEmpty() ? "" : peers.get(0);
        update("INSERT INTO recent(owner, peer, type, time, read, members, duration) VALUES (?,?,?,?,?,?,?)", me, peer, type,
                mCallTime / 1000, type == 2 ? 0 : 1, TextUtils.join(",", peers), mSpeaking ? (now() - mCallStart) / 1000 : 0);
        emit(130, 0, null);
        if (mSpeaking) emit(11, 0, null);
        if (!mIncoming && !mSpeaking && !mHangUp) {
            emit(12, 2, null);
            mExec.schedule(() -> {
                emit(13, 0, null);
                emit(303, call, null);
            }, 2, TimeUnit.SECONDS);
        } else {
            emit(13, 0, null);
            emit(303, call, null);
        }
        mCallId = 0;
        mSpeaking = false;
    }

    private void postCall(int call) {
        String me = getLogin();
        for (String u : list("SELECT login FROM callers WHERE call=? AND login<>?", call, me)) post(u, 300, call, null, null, 0);
    }

    // ---- chat helpers ----

    private int newChat(Set<String> users, int kind) {
        String me = getLogin();
        int chat = (int) ins("INSERT INTO chats(kind, time) VALUES (?,?)", kind, now());
        update("INSERT INTO members(chat, login) VALUES (?,?)", chat, me);
        for (String u : users) {
            update("INSERT OR IGNORE INTO members(chat, login, shown) VALUES (?,?,?)", chat, u, kind == ChatList.TYPE_GROUP ? 1 : 0);
            if (kind == ChatList.TYPE_GROUP) post(u, 200, chat, null, null, 0);
        }
        emit(200, 0, null);
        return chat;
    }

    /**
     * The chat's members other than the given login.
     */
    private List<String> members(int chat, String except) {
        return list("SELECT login FROM members WHERE chat=? AND login<>? ORDER BY rowid", chat, except);
    }

    /**
     * Stores this account's copy of a new message and returns its id, which every copy shares.
     * Messages (not notices) take the chat's timer.
     */
    private int store(int chat, int type, String text, ChatExtra extra, int status) {
        String me = getLogin();
        int id = (int) ins("INSERT INTO seq(id) VALUES (NULL)");
        int ttl = type <= 7 && type != 4 ? getChatTtl(chat) : 0;
        update("INSERT INTO messages(id, owner, chat, sender, type, text, extra, time, status, ttl, seen) VALUES (?,?,?,?,?,?,?,?,?,?,1)",
                id, me, chat, me, type, text, pack(extra), now(), status, ttl);
        update("UPDATE members SET shown=1 WHERE chat=? AND login=?", chat, me);
        return id;
    }

    /**
     * Copies this account's message to the other members (not to those who blocked it) and queues
     * 220 for them, or 210 for a notice. Own status: 1 sent, 9 when every receiver blocked it.
     */
    private void deliver(int chat, int id, boolean notify) {
        String me = getLogin();
        int type, ttl;
        String text, extra;
        long time;
        try (Cursor c = query("SELECT type, text, extra, time, ttl FROM messages WHERE id=? AND owner=?", id, me)) {
            if (!c.moveToFirst()) return;
            type = c.getInt(0);
            text = c.getString(1);
            extra = c.getString(2);
            time = c.getLong(3);
            ttl = c.getInt(4);
        }
        int delivered = 0, blocked = 0;
        for (String to : members(chat, me)) {
            if (!hasAccount(to)) continue;
            if (blocks(to, me)) {
                blocked++;
                continue;
            }
            delivered++;
            update("INSERT OR REPLACE INTO messages(id, owner, chat, sender, type, text, extra, time, status, ttl) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    id, to, chat, me, type, text, extra, time, isFile(type) ? 6 : 1, ttl);
            update("UPDATE members SET shown=1, unread=unread+? WHERE chat=? AND login=?", notify ? 1 : 0, chat, to);
            if (notify) post(to, 220, chat, me, text, id); else post(to, 210, chat, me, null, 0);
        }
        update("UPDATE messages SET status=? WHERE id=? AND owner=?", blocked > 0 && delivered == 0 ? 9 : 1, id, me);
    }

    /**
     * A notice (4 timer, 8 users added, 9 user left, 11 title/image change) from this account.
     */
    private void info(int chat, int type, String text, ChatExtra extra) {
        deliver(chat, store(chat, type, text, extra, 1), false);
        emit(210, chat, getLogin());
    }

    private void detailsChanged(int chat) {
        for (String u : members(chat, getLogin())) post(u, 212, chat, null, null, 0);
        emit(212, chat, null);
    }

    private void markRead(int chat, String me) {
        update("UPDATE members SET unread=0 WHERE chat=? AND login=?", chat, me);
        List<Integer> ids = new ArrayList<>();
        List<String> senders = new ArrayList<>();
        try (Cursor c = query("SELECT id, sender FROM messages WHERE owner=? AND chat=? AND sender<>? AND seen=0 AND ttl=0", me, chat, me)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
                senders.add(c.getString(1));
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            if (update("UPDATE messages SET status=3 WHERE id=? AND owner=? AND status IN (1,2)", ids.get(i), senders.get(i)) > 0) {
                post(senders.get(i), 222, chat, null, null, ids.get(i));
            }
        }
        update("UPDATE messages SET seen=1 WHERE owner=? AND chat=? AND seen=0", me, chat);
    }

    /**
     * Fetches a received file into the account folder, makes its thumbnail through the service
     * and raises 230. False (and 102 code 13) when the server no longer has it.
     */
    private boolean download(int chat, int id) {
        String me = getLogin();
        int type;
        String name;
        try (Cursor c = query("SELECT type, text FROM messages WHERE id=? AND owner=?", id, me)) {
            if (!c.moveToFirst()) return false;
            type = c.getInt(0);
            name = c.getString(1);
        }
        String path = accFolder() + name;
        if (!copy(new File(mFiles, String.valueOf(id)), new File(path), chat, id)) {
            emit(102, 13, name);
            return false;
        }
        String thumb = "";
        if (type == 1 || type == 5) {
            thumb = path + KryptCoreService.THUMB_SUFFIX;
            KryptCoreService.createThumb(path, thumb, type == 1 ? 1 : 2, true);
        } else if (mPrefs.getBoolean("gallery", false)) {
            copy(new File(path), new File(KryptCoreService.getStringValue(type == 6 ? 24 : 23) + name), 0, 0);
        }
        update("UPDATE messages SET status=1 WHERE id=? AND owner=?", id, me);
        emit(230, type, path, thumb, chat, 0, null);
        return true;
    }

    private ChatMessage message(Cursor c, String me) {
        String sender = c.getString(2);
        int type = c.getInt(3);
        return new ChatMessage(c.getInt(1), c.getInt(0), sender, type, notice(type, sender, c.getString(4)),
                c.getLong(6), sender.equals(me), c.getInt(8), c.getInt(7), false, unpack(c.getString(5)));
    }

    /**
     * Notice texts are made for the reader, through the service's up-calls.
     */
    private static String notice(int type, String sender, String text) {
        try {
            switch (type) {
                case 4:
                    return KryptCoreService.timerString(sender, Integer.parseInt(text));
                case 8:
                    return KryptCoreService.addUserString(sender, text);
                case 9:
                    return KryptCoreService.leaveChatString(sender);
            }
        } catch (RuntimeException e) {
            Log.e("-- notice text: ", e);
        }
        return text;
    }

    private static boolean isFile(int type) {
        return type == 1 || type == 5 || type == 6 || type == 7;
    }

    // ---- account helpers ----

    private boolean hasAccount(String login) {
        return num("SELECT COUNT(*) FROM accounts WHERE login=?", login) > 0;
    }

    private boolean blocks(String owner, String login) {
        return num("SELECT COUNT(*) FROM blacklist WHERE owner=? AND login=?", owner, login) > 0;
    }

    /**
     * Copies the user's server avatar to <account folder>/<login>.jpg; the file name, or "" when
     * the user has none.
     */
    private String fetchAvatar(String login) {
        String name = login + ".jpg";
        File remote = new File(mFiles, "avatar_" + login), local = new File(accFolder() + name);
        if (!remote.exists()) {
            local.delete();
            return "";
        }
        return copy(remote, local, 0, 0) ? name : "";
    }

    private void announceAvatar(String login) {
        for (String owner : list("SELECT owner FROM contacts WHERE login=?", login)) post(owner, 111, 0, login, null, 0);
    }

    private static boolean weak(String password) {
        return password.length() < 6 || !password.matches(".*[A-Z].*") || !password.matches(".*[a-z].*")
                || !password.matches(".*\\d.*");
    }

    private static String phone(String number) {
        return number.replaceAll("[\\s()-]", "");
    }

    private String key(String name) {
        return getLogin() + "." + name;
    }

    private String accFolder() {
        String folder = AppFolders.getInstance().ACC_FOLDER;
        return folder != null ? folder : mContext.getFilesDir().getPath() + File.separator;
    }

    private static byte[] check(String password) {
        return hex(sha256(("backup:" + password).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- files and media ----

    /**
     * With an id, reports the progress in steps of 10 % as 232 (progress, "done/total" bytes,
     * chat, message id).
     */
    private boolean copy(File from, File to, int chat, int id) {
        to.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            long total = from.length(), done = 0;
            int step = 0;
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (id != 0 && total > 0 && done * 10 / total > step) {
                    step = (int) (done * 10 / total);
                    emit(232, step * 10, done + "/" + total, null, chat, id, null);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("-- copy ", from, ": ", e);
            return false;
        }
    }

    private MediaPlayer player(String source, boolean loop) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (source.contains(":")) {
                player.setDataSource(mContext, Uri.parse(source));
            } else {
                try (AssetFileDescriptor fd = mContext.getAssets().openFd(source)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            player.setLooping(loop);
            player.prepare();
            player.start();
            return player;
        } catch (IOException | RuntimeException e) {
            Log.e("-- cannot play ", source, ": ", e);
            player.release();
            return null;
        }
    }

    // ---- SQL (values always bound) ----

    private Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        return mDb.rawQuery(sql, values);
    }

    private String str(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    private long num(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    private List<String> list(String sql, Object... args) {
        List<String> list = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    /**
     * Runs a change and returns the number of rows it changed.
     */
    private int update(String sql, Object... args) {
        try (SQLiteStatement st = bind(sql, args)) {
            return st.executeUpdateDelete();
        }
    }

    private long ins(String sql, Object... args) {
        try (SQLiteStatement st = bind(sql, args)) {
            return st.executeInsert();
        }
    }

    private SQLiteStatement bind(String sql, Object[] args) {
        SQLiteStatement st = mDb.compileStatement(sql);
        for (int i = 0; i < args.length; i++) DatabaseUtils.bindObjectToProgram(st, i + 1, args[i]);
        return st;
    }

    private JSONArray rows(String sql, Object... args) throws JSONException {
        JSONArray rows = new JSONArray();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(c.getColumnName(i), c.getLong(i));
                    else if (!c.isNull(i)) row.put(c.getColumnName(i), c.getString(i));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * Inserts backed-up rows, with the backup's login replaced by this one. Chats and other
     * members' rows that exist are kept; this account's rows replace what is there.
     */
    private void restore(String table, JSONArray rows, String old, String me) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            boolean own = false;
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.get(key);
                if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else if (old.equals(value) && (key.equals("owner") || key.equals("login") || key.equals("sender"))) {
                    values.put(key, me);
                    own = true;
                } else {
                    values.put(key, String.valueOf(value));
                }
            }
            if (table.equals("recent")) values.remove("id");
            boolean keep = table.equals("chats") || (table.equals("members") && !own);
            mDb.insertWithOnConflict(table, null, values, keep ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static String pack(ChatExtra extra) {
        JSONObject o = new JSONObject();
        try {
            for (String key : EXTRA_KEYS) {
                if (extra != null && extra.get(key) != null) o.put(key, extra.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    private static ChatExtra unpack(String json) {
        ChatExtra extra = new ChatExtra();
        try {
            JSONObject o = new JSONObject(json.isEmpty() ? "{}" : json);
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, o.getString(key));
            }
        } catch (JSONException e) {
            Log.e("-- extra: ", e);
        }
        return extra;
    }
}
