/*
 * Drives the contacts tab through its screens with Robolectric. Each test seeds accounts in the
 * core, stops it and launches the main screen through AppHost, then clicks views, menu items and
 * dialog buttons and checks what the list, the details screen and the core report. Helpers look
 * views up in whichever activity host.current() returns, so every lookup follows the screen the
 * last action opened, and each acting helper settles the host before returning. AddressBook serves
 * the phone's contacts and their phone numbers to the sync test.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.barcode.BarcodeCaptureActivity;
import com.obtenex.contacts.browser.ContactBrowserActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.BarcodeEncoder;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCore;
import com.pelravex.core.KryptCoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ContactsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host and no
     * activity carries over through this field.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by start; tests use it after launch to read or change account state directly, beside
     * what the screens show.
     */
    private KryptCore core;

    /** bob (Bob Builder, +15550001) exists; alice is logged in, with bob as her contact if asked; the contacts tab is open. */
    private Activity start(boolean bobIsContact) throws Exception {
        // Passes no pin, so setApplicationPin is never called.
        return start(bobIsContact, null);
    }

    /**
     * Order matters: bob is created, named and given a phone, then logged out so that alice,
     * created next, is the logged-in account the screens show. Contacts and pin are added to
     * alice, and the core is stopped before the main screen launches.
     */
    private Activity start(boolean bobIsContact, String pin) throws Exception {
        core = App.getInstance().getCore();
        core.start();
        core.createAccount("bob", "Secret123");
        // Waits until the new account is authorized, so the name and phone below are set on bob.
        await();
        core.setAccountName("Bob Builder");
        core.setAccountPhoneNumber("+15550001");
        core.logout(false);
        core.createAccount("alice", "Secret123");
        await();
        if (bobIsContact) {
            // The row then appears as "Bob Builder/bob" under section header B.
            core.addContact("Bob Builder", "bob", "");
        }
        if (pin != null) {
            core.setApplicationPin(pin);
        }
        core.stop(1);
        Activity main = host.launch();
        // Every test starts on the contacts tab; rows() and row() read the list shown there.
        main.findViewById(R.id.navigation_contacts).performClick();
        host.settle();
        return main;
    }

    private void await() throws InterruptedException {
        // At most 100 polls 20 ms apart, so about two seconds. On timeout it returns without
        // failing, and a later assertion fails instead.
        for (int i = 0; i < 100 && !core.isAuthorized(); i++) {
            Thread.sleep(20);
        }
    }

    private void click(View v) {
        // The check is needed because performClick fires listeners on a hidden view too, which
        // would let a test pass on a control the user cannot reach.
        assertTrue(v + " shown", v.isShown());
        v.performClick();
        host.settle();
    }

    private void menu(int id) {
        Toolbar toolbar = host.current().findViewById(R.id.toolbar);
        // Runs the item's action by id as a tap would, whether the item sits on the bar or in the
        // overflow.
        toolbar.getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private ListView list() {
        return host.current().findViewById(android.R.id.list);
    }

    /** The shown rows: section letters and "name/username" of contacts. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Only the child views laid out at this moment are read, not the adapter's whole content.
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView section = row.findViewById(R.id.contacts_section_header);
            // A row with a section header view counts as a header. Any other row must hold name
            // and username views, or getText fails with a NullPointerException.
            out.add(section != null ? section.getText().toString()
                    : ((TextView) row.findViewById(R.id.view_name)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.username_view)).getText());
        }
        return out;
    }

    private View row(String username) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Contact rows carry their username as tag. A miss fails with the rows shown, e.g.
            // "bob not in [E, Echo test/#1]".
            if (username.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(username + " not in " + rows());
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private void verify(String username) {
        ((TextView) host.current().findViewById(R.id.username_input)).setText(username);
        // The tests then read the result from name and username views, a toast, or the input
        // layout's error.
        click(host.current().findViewById(R.id.verify_username_button));
    }

    @Test
    public void contactsTabListsSectionsColoursSearchAndRowPanel() throws Exception {
        start(true);
        // Besides bob, the list holds "Echo test/#1" under E, which no test adds.
        assertEquals(Arrays.asList("B", "Bob Builder/bob", "E", "Echo test/#1"), rows());
        // The avatar colour is MainService's number for the username. It must be one of the 36
        // palette entries and is applied to the avatar as an SRC_IN filter.
        int colour = host.service(MainService.class).getRandomNumber("bob");
        int[] palette = host.current().getResources().getIntArray(R.array.mdcolor_300_400);
        assertEquals(36, palette.length);
        assertTrue(Arrays.toString(palette).contains(String.valueOf(colour)));
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN),
                ((ImageView) row("bob").findViewById(R.id.view_avatar)).getColorFilter());

        Toolbar toolbar = host.current().findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.contacts_search).getActionView();
        // Matching ignores case and takes part of a name: "BUILD" keeps bob with his header, while
        // "nobody" leaves no rows at all, not even headers.
        search.setQuery("BUILD", false);
        host.settle();
        assertEquals(Arrays.asList("B", "Bob Builder/bob"), rows());
        search.setQuery("nobody", false);
        host.settle();
        assertEquals(Arrays.asList(), rows());
        // Clearing the query restores the full list before bob's row is looked up again.
        search.setQuery("", false);
        host.settle();

        View bob = row("bob");
        // Position 1 is bob's row, just after header B at 0. An item click opens the row's inline
        // panel instead of a new screen.
        list().performItemClick(bob, 1, 1);
        host.settle();
        assertEquals(View.VISIBLE, bob.findViewById(R.id.contacts_context_panel).getVisibility());
        // The panel's call button opens the call screen straight away.
        click(bob.findViewById(R.id.button_call));
        assertTrue(String.valueOf(host.current()), host.current() instanceof CallScreenActivity);
    }

    @Test
    public void menuStartsNewChatInvitesLocksAndDeletesAll() throws Exception {
        // Runs with pin "1357"; the lock item is then visible, and each use flips the app's lock
        // state.
        Activity main = start(true, "1357");
        MenuItem lock = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.contacts_lock);
        assertTrue(lock.isVisible());
        menu(R.id.contacts_lock);
        assertTrue(((MainActivity) main).isAppLocked());
        menu(R.id.contacts_lock);
        assertFalse(((MainActivity) main).isAppLocked());

        menu(R.id.contacts_new_chat);
        // The new chat item opens the chat browser; cancel goes back so the later menu actions hit
        // the main toolbar.
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatBrowserActivity);
        click(host.current().findViewById(R.id.cancel));

        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Share";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.activityInfo.applicationInfo.packageName = "org.example.messenger";
        // Registers a single plain-text ACTION_SEND target in the shadow package manager, so the
        // invite has an app to offer.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.contacts_invite, 0);
        // The invite starts as a chooser: the started intent wraps the share intent in
        // EXTRA_INTENT, and its text must name alice.
        Intent invite = shadowOf(main).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT), invite.getStringExtra(Intent.EXTRA_TEXT).contains("alice"));
        host.settle();

        menu(R.id.contacts_delete_all);
        // The negative button is the one that confirms the deletion. Afterwards both the list and
        // core.getContacts() are empty, the echo entry included.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList(), rows());
        assertEquals(0, core.getContacts().length);
    }

    @Test
    public void addContactByUsername() throws Exception {
        start(false);
        // With no contact yet, the floating button opens the details screen for a new contact.
        click(host.current().findViewById(R.id.tab_fab));
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
        verify("bob");
        assertEquals("Bob Builder", text(R.id.name_view));
        assertEquals("bob", text(R.id.username_view));
        click(host.current().findViewById(R.id.add_contact_button));
        // Adding returns to the main screen, where bob sorts into B ahead of E.
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
        assertEquals(Arrays.asList("B", "Bob Builder/bob", "E", "Echo test/#1"), rows());
    }

    @Test
    public void unknownOrOwnUsernameIsRefused() throws Exception {
        start(false);
        // The menu item opens the screen with the username field that verify fills.
        menu(R.id.contacts_new);
        verify("nobody");
        // An unknown username gives this toast and keeps the add button hidden.
        assertEquals(host.current().getString(R.string.contacts_verification_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(host.current().findViewById(R.id.add_contact_button).isShown());
        verify("alice");
        // Her own username gives an error on the input layout instead of a toast.
        assertEquals(host.current().getString(R.string.contacts_add_self),
                ((TextInputLayout) host.current().findViewById(R.id.username_input_layout)).getError());
        assertFalse(host.current().findViewById(R.id.add_contact_button).isShown());
    }

    @Test
    public void scannedProfileCodeFillsAndVerifiesTheUsername() throws Exception {
        start(false);
        click(host.current().findViewById(R.id.tab_fab));
        // The details screen's scan button opens the barcode scanner.
        click(host.current().findViewById(R.id.scan_qr_button));
        BarcodeCaptureActivity scanner = (BarcodeCaptureActivity) host.current();

        // a preview frame of the code that ProfilePage shows for bob: its luminance plane (NV21)
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square whose side equals the preview height, so it fits in the frame's
        // top-left corner.
        Bitmap code = new BarcodeEncoder().encodeBitmap("id:bob", size.height, size.height);
        // NV21 holds a full-size luminance plane followed by chroma at half that size, hence
        // width*height*3/2 bytes; e.g. 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // White everywhere, so only the code's pixels are dark in the luminance plane.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Row y of the plane starts at y*width. The low byte of an ARGB pixel is its blue
                // channel, which for a black-and-white code equals its grey level.
                frame[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xff);
            }
        }
        // The frame goes to the preview callback directly. Decoding it must return to the details
        // screen with bob verified and the add button shown.
        scanner.onPreviewFrame(frame, camera);
        host.settle();

        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
        assertEquals("Bob Builder", text(R.id.name_view));
        assertEquals("bob", text(R.id.username_view));
        assertTrue(host.current().findViewById(R.id.add_contact_button).isShown());
    }

    @Test
    public void detailsShowFingerprintRenameAndDelete() throws Exception {
        start(true);
        // A tap on the avatar opens bob's details rather than the inline panel.
        click(row("bob").findViewById(R.id.view_avatar));
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
        assertEquals("Bob Builder", text(R.id.name_view));
        // The shown fingerprint is the core's public key digest for bob.
        assertEquals(core.getPublicKeyDigest("bob"), text(R.id.fingerprint_view));
        assertTrue(host.current().findViewById(R.id.btn_call).isShown());
        assertTrue(host.current().findViewById(R.id.btn_start_chat).isShown());

        click(host.current().findViewById(R.id.name_layout));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.name_input)).setText("Robert");
        // The rename dialog's positive button applies the new name.
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Robert", text(R.id.name_view));
        click(host.current().findViewById(R.id.btn_back));
        // As "Robert", bob moves from section B to R, after E.
        assertEquals(Arrays.asList("E", "Echo test/#1", "R", "Robert/bob"), rows());

        click(row("bob").findViewById(R.id.view_avatar));
        click(host.current().findViewById(R.id.btn_delete));
        // As with delete all, the negative button confirms, and the screen returns to the main
        // activity.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(String.valueOf(host.current()), host.current() instanceof MainActivity);
        assertEquals(Arrays.asList("E", "Echo test/#1"), rows());
    }

    private Dialog longPress(String username) {
        View row = row(username);
        // Calls the list's long-click listener with the row's adapter position, as a long press
        // would. getLatestDialog returns the last dialog shown, so if none opens, an older dialog
        // or null comes back.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, list().getPositionForView(row), 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void contextDialogBlocksUnblocksOpensAndDeletes() throws Exception {
        start(true);
        click(longPress("bob").findViewById(R.id.block));
        // Block puts bob first in the core's blacklist, read back through number(), and closes the
        // dialog.
        assertEquals("bob", core.getBlacklist()[0].number());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = longPress("bob");
        // Once bob is blocked, the dialog hides block and offers unblock.
        assertFalse(dialog.findViewById(R.id.block).isShown());
        click(dialog.findViewById(R.id.unblock));
        assertEquals(0, core.getBlacklist().length);

        click(longPress("bob").findViewById(R.id.contact_info_btn_edit));
        assertEquals("Bob Builder", text(R.id.name_view));
        click(host.current().findViewById(R.id.btn_back));
        click(longPress("bob").findViewById(R.id.contact_info_btn_delete_contact));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList("E", "Echo test/#1"), rows());
    }

    /** The phone's address book: contacts with one phone number each. */
    public static class AddressBook extends ContentProvider {
        /**
         * Ids are 1-based and taken from the row count, so the n-th insert gets id n.
         */
        private final MatrixCursor contacts = new MatrixCursor(new String[]{"_id", "display_name", "photo_thumb_uri"});
        /**
         * Each entry is {contact id as a string, number}, one per insert.
         */
        private final List<Object[]> phones = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The uri's table is ignored: every insert adds one contact and one phone row. E.g.
            // Ann with +15559999, inserted second, becomes contact 2 with phone row {"2",
            // "+15559999"}.
            int id = contacts.getCount() + 1;
            contacts.addRow(new Object[]{id, values.getAsString("display_name"), null});
            phones.add(new Object[]{String.valueOf(id), values.getAsString("data1")});
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // The same cursor serves every contacts query, so it is rewound; otherwise a
                // second query would start past its end.
                contacts.moveToPosition(-1);
                return contacts;
            }
            MatrixCursor out = new MatrixCursor(new String[]{"data1", "data2", "data3"});
            for (Object[] p : phones) {
                // A phone row matches when the uri is the phone table and the selection ends with
                // a space and its id; a selection ending " 2" yields Ann's number with type 2,
                // ContactsContract's TYPE_MOBILE.
                if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && selection.endsWith(" " + p[0])) {
                    out.addRow(new Object[]{p[1], 2, null});
                }
            }
            return out;
        }

        @Override
        public String getType(Uri uri) {
            // Reports no MIME type; delete and update below report zero rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void syncAddsTheAccountsInTheAddressBook() throws Exception {
        // Registers the provider under the contacts authority, so the app's resolver queries reach
        // it.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        ContentValues bob = new ContentValues();
        bob.put("display_name", "Bobby from the book");
        bob.put("data1", "+1 555 0001");
        App.getInstance().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, bob);
        ContentValues ann = new ContentValues();
        ann.put("display_name", "Ann");
        ann.put("data1", "+15559999");
        App.getInstance().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ann);

        start(false);
        // Only the book entry whose number matches bob's account, +1 555 0001 against +15550001
        // apart from spaces, is added, under the book's name. Ann's number has no account, so the
        // toast reports 1.
        menu(R.id.contacts_sync);
        assertEquals(String.format(host.current().getString(R.string.contact_sync_success), 1),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("B", "Bobby from the book/bob", "E", "Echo test/#1"), rows());
    }

    @Test
    public void contactCardPickerListsTheContacts() throws Exception {
        start(true);
        View bob = row("bob");
        list().performItemClick(bob, 1, 1);
        host.settle();
        // The panel's chat button opens the chat with bob; its attachment dialog offers a contact
        // card.
        click(bob.findViewById(R.id.button_chat));
        click(host.current().findViewById(R.id.chat_screen_add_attachment));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.chat_attach_contact_layout));
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactBrowserActivity);
        // The picker lists contacts only: bob, without the echo entry.
        assertEquals(Arrays.asList("B", "Bob Builder/bob"), rows());
    }

    /** A group's avatar in the chat browser is loaded by a loader of its own, which stops when done. */
    @Test
    public void groupAvatarLoadersStopOnceLoaded() throws Exception {
        start(true);
        // The avatar file is written as ACC_FOLDER plus the group id plus ".jpg", so the browser
        // has an image to load for this group.
        int group = core.openChat(new String[]{"bob", "carol"});
        try (FileOutputStream out = new FileOutputStream(AppFolders.getInstance().ACC_FOLDER + group + ".jpg")) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Baseline of dispatcher threads already running, so the check compares against it rather
        // than zero.
        long loaders = loaders();
        host.start(new Intent(host.current(), ChatBrowserActivity.class).putExtra("is_group_shown", true));
        // Picasso hands its results over after a delay of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        // Threads end off the main looper, so the test sleeps, up to 100 x 20 ms = 2 s, until the
        // count is back to the baseline.
        for (int i = 0; i < 100 && loaders() > loaders; i++) {
            Thread.sleep(20);
        }
        assertEquals(loaders, loaders());
    }

    private static long loaders() {
        // getAllStackTraces lists the threads alive at the call; only those named
        // "Picasso-Dispatcher" are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }
}
