/*
 * Drives the backups screen of a running app under Robolectric: creating, listing, restoring,
 * deleting, uploading and downloading backups of an account's contacts, chats and files. setUp
 * builds each test's world in order: fresh library singletons, an in-memory media store provider
 * for shared storage, a local Drive server, an account with a contact and a sent message, and the
 * app launched and opened on the backups screen. Tests act through the screen's menu, dialogs and
 * list, each step followed by settle() so list rows, files and toasts are checked as the app left
 * them. tearDown stops the core, the Drive server and the provider.
 */
package com.obtenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.obtenex.standin.DriveServer;
import com.obtenex.utilities.AppFolders;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCore;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(AppTestRunner.class)
public class BackupTest {
    /**
     * The phone's Google account: the account chooser is answered with it, and the screen shows it
     * once picked.
     */
    private static final String GOOGLE = "alice@example.com";
    private MediaStoreHost media;
    private DriveServer drive;
    private AppHost host;
    private KryptCore core;
    /**
     * Id of the chat with bob that setUp opens.
     */
    private int chat;

    /** alice, with a contact and a chat, on the backups screen of the "More" tab. */
    @Before
    public void setUp() throws Exception {
        // each test is a new app process: the libraries' singletons of the last one go with it
        for (Object[] single : new Object[][]{{EventBus.class, "defaultInstance"},
                {LocalBroadcastManager.class, "mInstance"}}) {
            Field f = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Registering the provider under the media store's authority routes the app's media store
        // calls to MediaStoreHost.
        media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        drive = DriveServer.start();
        core = App.getInstance().getCore();
        core.start();
        core.createAccount("alice", "Secret123");
        // Polls at most 100 times 20 ms, about 2 s, for the new account to be authorized; the loop
        // just ends if it never is.
        for (int i = 0; i < 100 && !core.isAuthorized(); i++) {
            Thread.sleep(20);
        }
        core.stop(1);
        host = new AppHost();
        Activity main = host.launch();
        // The contact, chat and message are made through the core after launch, giving every
        // backup something to carry.
        core.addContact("Bob", "bob", null);
        chat = core.openChat(new String[]{"bob"});
        core.sendChatMessage(chat, "hello".getBytes(StandardCharsets.UTF_8), 0, null);
        // Opens the More tab and then its backups entry, settling after each so the next view
        // exists.
        main.findViewById(R.id.navigation_menu).performClick();
        host.settle();
        main.findViewById(R.id.backups_layout).performClick();
        host.settle();
    }

    @After
    public void tearDown() {
        core.shutdown();
        drive.stop();
        media.shutdown();
    }

    @Test
    public void createsABackupOnlyWithThePasswordTypedTwice() {
        shadowOf(host.current()).clickMenuItem(R.id.backups_new);
        host.settle();
        // Empty passwords are refused too; no toast is checked for them, only the file and row
        // counts at the end.
        create("", "");
        create("pw1", "pw2");
        assertEquals(text(R.string.acc_passwords_not_equal), ShadowToast.getTextOfLatestToast());
        // A mismatch clears the confirmation field, while the form stays on screen for the next
        // try.
        assertEquals("", ((EditText) host.current().findViewById(R.id.pass_confirm)).getText().toString());

        create("pw1", "pw1");
        assertEquals(text(R.string.data_backup_store_success), ShadowToast.getTextOfLatestToast());
        // The row's path text is the backup file's absolute path, and its date text is that file's
        // name.
        File file = new File(row(0, R.id.row_path));
        assertTrue(file.getPath(), file.length() > 0);
        assertEquals(file.getName(), row(0, R.id.row_date));
        // the refused attempts left no file and no row
        assertEquals(1, ((ListView) host.current().findViewById(android.R.id.list)).getCount());
        assertEquals(1, file.getParentFile().list().length);
    }

    @Test
    public void listsBackupsNewestFirstWithNameDateAndPath() {
        // Two backups in a row must get distinct names, which the compare below relies on: row 0's
        // date sorts after row 1's.
        newBackup("pw1");
        newBackup("pw2");
        ListView list = host.current().findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(row(0, R.id.row_date).compareTo(row(1, R.id.row_date)) > 0);
        assertFalse(row(0, R.id.row_code).isEmpty());
        assertTrue(row(0, R.id.row_path).contains("/Documents/"));
        // The file sits under a Documents folder and is named by its date.
        assertTrue(row(0, R.id.row_path).endsWith("/" + row(0, R.id.row_date)));
    }

    @Test
    public void restoreBringsBackContactsChatsAndMessages() {
        newBackup("pw1");
        core.removeContact("bob");
        core.clearChatHistory(chat);
        // Settling lets the screen process the removal and the cleared history before the restore.
        host.settle();

        restore("pw1");
        assertEquals(text(R.string.data_backup_restore_success), ShadowToast.getTextOfLatestToast());
        // Restore brings back the removed contact and the chat's last message.
        assertTrue(Contact.containsNumber(core.getContacts(), "bob"));
        ChatMessage[] history = core.getChatHistory(chat, 0);
        assertEquals("hello", history[history.length - 1].message());
    }

    @Test
    public void backupWithMediaBringsBackTheChatsFiles() throws Exception {
        // A file in the account folder is sent into the chat so the backup has media to carry.
        File doc = new File(AppFolders.getInstance().ACC_FOLDER + "note.txt");
        Files.write(doc.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        core.sendChatFile(chat, doc.getPath(), doc.getPath() + ".thumb", null, 6);
        shadowOf(host.current()).clickMenuItem(R.id.backups_new);
        host.settle();
        // Choosing media before create includes the chat's files in the backup.
        host.current().findViewById(R.id.backup_media_button).performClick();
        create("pw1", "pw1");
        // Deleting the original shows that the restore recreated it with the same content.
        doc.delete();

        restore("pw1");
        assertEquals("notes", new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongRestorePasswordFailsAndKeepsTheDialog() {
        newBackup("pw1");
        core.removeContact("bob");
        // The restore dialog is returned so the test can see that a wrong password leaves it
        // showing.
        AlertDialog dialog = restore("pw2");
        assertEquals(text(R.string.data_backup_restore_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Nothing is restored on failure, so bob stays removed.
        assertFalse(Contact.containsNumber(core.getContacts(), "bob"));
    }

    @Test
    public void deletesABackup() {
        newBackup("pw1");
        File file = new File(row(0, R.id.row_path));
        longPressRow();
        // The row's dialog offers delete, and the confirmation that follows is accepted with its
        // negative button.
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertFalse(file.exists());
        // With the only backup gone, the list shows its empty-state text.
        assertTrue(host.visibleTexts().contains(text(R.string.data_backup_no_data)));
    }

    @Test
    public void uploadsToDriveWhenCreatingAndDownloadsTheNewest() throws Exception {
        shadowOf(host.current()).clickMenuItem(R.id.backups_new);
        host.settle();
        // Uploading asks for a Google account through the Play services chooser, which
        // pickGoogleAccount answers.
        host.current().findViewById(R.id.backup_upload_to_drive_button).performClick();
        host.settle();
        pickGoogleAccount();
        assertTrue(host.visibleTexts().contains(GOOGLE));
        create("pw1", "pw1");
        // Creating with upload on also keeps a local copy, which is row 0.
        File uploaded = new File(row(0, R.id.row_path));

        shadowOf(host.current()).clickMenuItem(R.id.download_backup);
        host.settle();
        pickGoogleAccount();
        assertEquals(text(R.string.data_backup_downloaded), ShadowToast.getTextOfLatestToast());
        File downloaded = new File(row(0, R.id.row_path));
        // Download stores a new local file, now row 0 as the newest, whose bytes must match the
        // uploaded one.
        assertFalse(downloaded.equals(uploaded));
        assertArrayEquals(Files.readAllBytes(uploaded.toPath()), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void leavingBeforeTheBackupIsDoneIsNoCrash() throws Exception {
        shadowOf(host.current()).clickMenuItem(R.id.backups_new);
        host.settle();
        Activity main = host.current();
        ((EditText) main.findViewById(R.id.pass)).setText("pw1");
        ((EditText) main.findViewById(R.id.pass_confirm)).setText("pw1");
        // Create is clicked and the screen left with back before any settle, so the backup is
        // still running when the screen goes.
        main.findViewById(R.id.backup_create).performClick();
        main.onBackPressed();
        host.settle();
        // the backup's timer ends with the screen: no toast from a screen that is gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /**
     * Opens the new-backup form from the menu and submits it with the password typed twice.
     */
    private void newBackup(String password) {
        shadowOf(host.current()).clickMenuItem(R.id.backups_new);
        host.settle();
        create(password, password);
    }

    /**
     * Fills both password fields of the current activity and submits; settle lets the backup
     * finish and the list refresh.
     */
    private void create(String password, String confirm) {
        Activity main = host.current();
        ((EditText) main.findViewById(R.id.pass)).setText(password);
        ((EditText) main.findViewById(R.id.pass_confirm)).setText(confirm);
        main.findViewById(R.id.backup_create).performClick();
        host.settle();
    }

    /**
     * Long-presses the newest row, chooses restore, types the password and confirms.
     */
    private AlertDialog restore(String password) {
        longPressRow();
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore).performClick();
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backup_password_input)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        return dialog;
    }

    private void longPressRow() {
        ListView list = host.current().findViewById(android.R.id.list);
        // Calls the long-click listener directly for position 0, the newest row, with the list's
        // first child as its view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
    }

    private String row(int position, int id) {
        ListView list = host.current().findViewById(android.R.id.list);
        // Reads from the list's child views, so the position counts from the first row laid out.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return host.current().getString(id);
    }

    /** Google Play services' account chooser (PlayServicesHost), answered by picking the phone's Google account. */
    private void pickGoogleAccount() {
        // The intent carries the signed-in account and a success status, and receiveResult
        // delivers it to the current activity as the result for the PlayServicesHost.CHOOSER
        // request code.
        Intent data = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(
                        new Account(GOOGLE, "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(host.current()).receiveResult(PlayServicesHost.CHOOSER, Activity.RESULT_OK, data);
        host.settle();
    }

    /**
     * The phone's media store for the Files collection, as Android keeps it: a row's file is
     * (shared storage)/(relative path)/(display name), a taken name gets " (1)", " (2)" ..., and
     * deleting a row deletes its file.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * In-memory database, so each provider instance starts empty; one table holds the Files
         * rows.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                    + " relative_path TEXT, date_modified INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Works on a copy so the caller's values keep the name it asked for.
            ContentValues row = new ContentValues(values);
            // A path without a trailing slash gets one, e.g. Documents becomes Documents/, so
            // file() can join path and name directly.
            String path = values.getAsString("relative_path").replaceAll("/?$", "/");
            String name = values.getAsString("_display_name");
            // Each pass checks the current candidate and builds the next one from the original
            // name: if backup.zip is taken it tries backup (1).zip, then backup (2).zip; a name
            // without a dot gets the number at its end.
            for (int n = 1; DatabaseUtils.queryNumEntries(db, "files", "relative_path=? AND _display_name=?",
                    new String[]{path, row.getAsString("_display_name")}) > 0; n++) {
                row.put("_display_name", name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
            }
            row.put("relative_path", path);
            // Seconds since the epoch, the unit the media store uses for date_modified.
            row.put("date_modified", System.currentTimeMillis() / 1000);
            // The new row id is appended to the collection uri, and openFile parses it back.
            return ContentUris.withAppendedId(uri, db.insert("files", null, row));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Files are found and deleted before the rows go, because file() needs each row's path
            // and name.
            try (Cursor c = db.query("files", new String[]{"_id"}, selection, args, null, null, null)) {
                while (c.moveToNext()) {
                    file(c.getLong(0)).delete();
                }
            }
            return db.delete("files", selection, args);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(ContentUris.parseId(uri));
            // Creates any missing folders so that writing to a new row's file can succeed.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Joins shared storage, the row's relative path and its display name into the row's file.
         */
        private File file(long id) {
            try (Cursor c = db.query("files", new String[]{"relative_path", "_display_name"}, "_id=?",
                    new String[]{String.valueOf(id)}, null, null, null)) {
                c.moveToFirst();
                return new File(Environment.getExternalStorageDirectory(), c.getString(0) + c.getString(1));
            }
        }

        @Override
        public void shutdown() {
            // Closes the in-memory database, which drops all its rows.
            db.close();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
