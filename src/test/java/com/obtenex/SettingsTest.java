/*
 * Drives the settings screens end to end with Robolectric. prepare signs accounts up directly
 * through the core, and launch stops the core, makes a new AppHost, and opens More. From there the
 * helpers tap views, toolbar items, dialog buttons and the PIN keypad, each settling the host
 * after acting. Assertions read back widgets, the "ssprefs" preferences, UserSettings, MediaHelper
 * and the core. The system pickers are answered with receiveResult or callOnActivityResult, and
 * later() moves the main looper's clock on for delayed work.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.croplib.CropImageActivity;
import com.obtenex.settings.chat.SettingsChatActivity;
import com.obtenex.settings.security.PinDialogActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UserSettings;
import com.pelravex.core.KryptCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Every account prepare creates uses this password. The delete-account test types it as the
     * correct one.
     */
    private static final String PASSWORD = "Secret123";
    /**
     * Stays null until launch and is replaced by each launch. An Activity captured earlier, such
     * as main, stays valid while host.current() moves on.
     */
    private AppHost host;

    // ---- profile ----

    @Test
    public void profileShowsAccountAndEditsNameEmailAndPhone() throws Exception {
        // The fingerprint row must equal the core's public key digest for alice. The name edit is
        // also read back from the core at the end.
        start("alice");
        click(R.id.profile_layout);
        assertEquals("Online", text(R.id.status));
        assertEquals("(kryptcore)", text(R.id.server));
        assertEquals(core().getPublicKeyDigest("alice"), text(R.id.fingerprint_value));

        edit(R.id.name_layout, R.id.name_input, "Alice Liddell");
        assertEquals("Alice Liddell", text(R.id.name_value));

        // a malformed address is refused in the dialog
        AlertDialog dialog = edit(R.id.email_layout, R.id.email_input, "alice@nowhere");
        // A refused address leaves the dialog showing, with the invalid-email error on its input
        // layout. It is dismissed so that the next edit's alert() gets the dialog the row opens
        // anew.
        assertTrue(dialog.isShowing());
        assertEquals(host.current().getString(R.string.core_invalid_email),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.email_input_layout)).getError()));
        dialog.dismiss();
        edit(R.id.email_layout, R.id.email_input, "alice@example.org");
        assertEquals("alice@example.org", text(R.id.email_value));

        edit(R.id.phone_number_layout, R.id.phone_input, "+420123456789");
        assertEquals("+420123456789", text(R.id.phone_number_value));
        assertEquals("Alice Liddell", core().getAccountName());
    }

    @Test
    public void avatarIsPickedCroppedAndSetThenRemoved() throws Exception {
        start("alice");
        Activity main = host.current();
        click(R.id.profile_layout);
        click(R.id.avatar_view);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_image_change).performClick();
        host.settle();

        // the system photo picker answers with a picture
        File picture = new File(main.getFilesDir(), "picked.png");
        // A real 600×400 PNG is written, so the FileProvider uri points at data that can be
        // decoded. The authority is the package name plus ".provider".
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri picked = FileProvider.getUriForFile(main, main.getPackageName() + ".provider", picture);
        shadowOf(main).receiveResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(picked));
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof CropImageActivity);
        // The crop screen's OK is found by its label. later() then lets the delayed saving finish
        // before the check for MainActivity.
        clickText(android.R.string.ok);
        later();

        assertTrue(host.current() instanceof MainActivity);
        String avatar = AppFolders.getInstance().AVATAR_PATH;
        assertTrue(new File(avatar).length() > 0);
        assertEquals(avatar, core().getAccountAvatar());

        click(R.id.avatar_view);
        View remove = ShadowDialog.getLatestDialog().findViewById(R.id.btn_image_delete);
        // The delete button must be visible once an avatar is set. Pressing it removes the file
        // and leaves the core's avatar empty.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        host.settle();
        assertFalse(new File(avatar).exists());
        assertEquals("", core().getAccountAvatar());
    }

    @Test
    public void aMissingCropEndsItsProgressAndACropOutlivesACollection() throws Exception {
        start("alice");
        Activity main = host.current();
        click(R.id.profile_layout);
        File cropped = new File(main.getFilesDir(), "cropped.png");
        Intent crop = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped));
        // Skips the picker and the cropper by delivering the crop result directly. The same intent
        // is used in both rounds, pointing at a file that is absent the first time.
        shadowOf(main).callOnActivityResult(6709, Activity.RESULT_OK, crop);
        // Picasso retries a failed load, then hands the failure over in a batch
        for (int i = 0; i < 3; i++) later();
        // After a failed load the progress dialog must be closed and the update-failed toast
        // shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.core_data_update_failed), ShadowToast.getTextOfLatestToast());

        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", cropped);
        shadowOf(main).callOnActivityResult(6709, Activity.RESULT_OK, crop);
        // A collection is forced while the second load is pending. The avatar must still be set
        // once the batches are delivered.
        System.gc();
        for (int i = 0; i < 3; i++) later();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(AppFolders.getInstance().AVATAR_PATH, core().getAccountAvatar());
    }

    @Test
    public void profileShowsQrCodeAndLogsOut() throws Exception {
        start("alice");
        click(R.id.profile_layout);
        menu(R.id.qrcode);
        AlertDialog qr = alert();
        // androidx.appcompat.R.id.custom is the AlertDialog's container for a custom view. Its
        // first child is the QR image, expected to be 512 pixels wide.
        ImageView code = (ImageView) ((ViewGroup) qr.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(512, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());
        qr.dismiss();

        click(R.id.logout_button);
        // Confirming logout must land on AuthorizationActivity with an empty login.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof AuthorizationActivity);
        assertEquals("", core().getLogin());
    }

    @Test
    public void deleteAccountRefusesWrongPasswordAndDeletesWithTheRightOne() throws Exception {
        start("alice");
        click(R.id.profile_layout);
        click(R.id.delete_account_button);
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.password_input)).setText("wrong");
        // In this dialog the negative button is the one that deletes, as the second press with the
        // right password shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();

        // The latest dialog is still showing, with the password error, and alice stays logged in.
        // A wrong password neither closes the dialog nor deletes the account.
        dialog = alert();
        assertTrue(dialog.isShowing());
        assertEquals(host.current().getString(R.string.acc_passwords_not_equal),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.password_input_layout)).getError()));
        assertEquals("alice", core().getLogin());

        ((EditText) dialog.findViewById(R.id.password_input)).setText(PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof AuthorizationActivity);
        assertEquals("", core().getPublicKeyDigest("alice"));
    }

    // ---- security and the lock ----

    @Test
    public void pinIsTurnedOnChangedAndOff() throws Exception {
        start("alice");
        click(R.id.security_layout);
        // With no fingerprint hardware set on the shadow, the fingerprint row is hidden.
        assertEquals(View.GONE, host.current().findViewById(R.id.fingerprint_toggle).getVisibility());
        SwitchCompat toggle = host.current().findViewById(R.id.pin_toggle);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        host.settle();
        assertEquals(host.current().getString(R.string.pin_new_enter), text(R.id.pin_header));
        pin("1234");
        assertEquals(host.current().getString(R.string.pin_new_confirm), text(R.id.pin_header));
        // a confirmation that doesn't match is refused
        pin("4321");
        assertEquals(host.current().getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(core().isApplicationPinSet());
        pin("1234");
        assertTrue(((SwitchCompat) host.current().findViewById(R.id.pin_toggle)).isChecked());
        assertTrue(core().isApplicationPinSet());

        // Changing the PIN takes three entries: the old PIN, the new one, and its confirmation.
        click(R.id.pin_btn_change_pin);
        assertEquals(host.current().getString(R.string.pin_enter_old), text(R.id.pin_header));
        pin("1234");
        pin("5678");
        pin("5678");
        assertTrue(((SwitchCompat) host.current().findViewById(R.id.pin_toggle)).isChecked());

        // Turning the switch off asks for the current PIN once, then clears it in the core.
        click(R.id.pin_toggle);
        pin("5678");
        assertFalse(((SwitchCompat) host.current().findViewById(R.id.pin_toggle)).isChecked());
        assertFalse(core().isApplicationPinSet());

        // The preview preference reads false when absent, so true proves the panel's click wrote
        // it.
        click(R.id.msg_preview_notification_panel);
        assertTrue(host.current().getSharedPreferences("ssprefs", 0).getBoolean("showMsgPreview", false));
    }

    @Test
    public void pinSetupSurvivesANewPinScreenAndResumesStartNothingUnasked() throws Exception {
        start("alice");
        Activity main = host.current();
        click(R.id.security_layout);
        click(R.id.pin_toggle);
        pin("1234");
        // the PIN screen is made anew, as after a rotation
        ((MainInterface) main).onShowFragment("PIN_CHANGE_FRAG", 102);
        host.settle();
        assertEquals(main.getString(R.string.pin_new_enter), text(R.id.pin_header));
        pin("1234");
        pin("1234");
        assertTrue(core().isApplicationPinSet());

        // the PIN is cleared while another screen is in front
        host.start(new Intent(main, SettingsChatActivity.class));
        // The PIN is cleared in the core while another activity is in front. When main resumes,
        // its switch must be off and its PIN screen gone.
        core().clearApplicationPin();
        host.current().finish();
        host.settle();
        assertFalse(((SwitchCompat) main.findViewById(R.id.pin_toggle)).isChecked());
        assertEquals(null, main.findViewById(R.id.pin_header));

        // phone granted, notifications refused: the app is not started again
        main.onRequestPermissionsResult(210, new String[]{android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.POST_NOTIFICATIONS}, new int[]{0, -1});
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void fingerprintSwitchNeedsASensorAFingerAndAPin() throws Exception {
        FingerprintManager fingerprints = App.getInstance().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        // The sensor and one enrolled fingerprint are set before the app starts. The switch then
        // shows, but stays disabled while no PIN is set.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        start("alice");
        click(R.id.security_layout);
        SwitchCompat toggle = host.current().findViewById(R.id.fingerprint_toggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertFalse(toggle.isEnabled());

        core().setApplicationPin("1234");
        // Going back and reopening makes the screen read the PIN state again. With the PIN set,
        // the switch is enabled and writes "Fingerprint".
        host.current().onBackPressed();
        host.settle();
        click(R.id.security_layout);
        toggle = host.current().findViewById(R.id.fingerprint_toggle);
        assertTrue(toggle.isEnabled());
        toggle.performClick();
        assertTrue(host.current().getSharedPreferences("ssprefs", 0).getBoolean("Fingerprint", false));
    }

    @Test
    public void lockedAppAsksForThePinFirst() throws Exception {
        prepare("bob", "alice");
        // The chat is opened while prepare's core is still running; launch stops the core
        // afterwards.
        int chat = core().openChat(new String[]{"bob"});
        core().setApplicationPin("1234");
        launch();
        click(R.id.navigation_chats);
        menu(R.id.chat_list_lock);
        assertTrue(host.current().getSharedPreferences("ssprefs", 0).getBoolean("app_is_locked", false));

        // a tap on a chat's notification
        host.start(new Intent(host.current(), ChatActivity.class).setAction("action_chat").putExtra("extra_chat_id", chat));
        // A locked app puts PinDialogActivity in front of the chat intent. A wrong PIN shows the
        // failed-attempts toast with count 1. The right PIN opens the chat and clears
        // app_is_locked.
        assertTrue(String.valueOf(host.current()), host.current() instanceof PinDialogActivity);
        pin("1111");
        assertEquals(String.format(host.current().getString(R.string.pin_failed_attempts), 1),
                ShadowToast.getTextOfLatestToast());
        pin("1234");
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatActivity);
        assertEquals(chat, host.current().getIntent().getIntExtra("extra_chat_id", 0));
        assertFalse(host.current().getSharedPreferences("ssprefs", 0).getBoolean("app_is_locked", false));
    }

    @Test
    public void wrongPinsRunOutInTheLoginScreen() throws Exception {
        start("alice");
        core().setApplicationPin("1234");
        click(R.id.navigation_chats);
        menu(R.id.chat_list_lock);
        // Relaunching the same host while locked brings up the PIN screen.
        host.launch();
        // The loop runs for i from 1 to 9, so nine wrong PINs are entered. The tenth entry below
        // must log out and land on AuthorizationActivity.
        for (int i = 1; i < 10; i++) {
            pin("0000");
        }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(host.current().getString(R.string.pin_failed_nine_attempts)));
        pin("0000");
        assertTrue(String.valueOf(host.current()), host.current() instanceof AuthorizationActivity);
        assertEquals("", core().getLogin());
    }

    // ---- sounds, chat appearance, media ----

    @Test
    public void soundChoicesReachTheSettingsThatPlayThem() throws Exception {
        start("alice");
        Activity main = host.current();
        click(R.id.sound_notification_layout);
        // The tone chooser only becomes clickable once "use system" is switched on. That switch
        // also sets the notification sound to the system default.
        assertFalse(host.current().findViewById(R.id.msg_sound_choose).isClickable());
        click(R.id.msg_sound_use_system);
        assertTrue(host.current().findViewById(R.id.msg_sound_choose).isClickable());
        assertEquals(UserSettings.getInstance().defSysNotification, UserSettings.getInstance().notificationSound);

        // the system's tone pickers answer with a tone; the message one lists notification sounds
        host.current().findViewById(R.id.msg_sound_choose).performClick();
        // The intent is only peeked, so it stays recorded for receiveResult below. A result of -1
        // would mean the ringtone-type extra was missing.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(main).peekNextStartedActivityForResult()
                .intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        host.settle();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The reply is matched to the app's request through Intent.filterEquals, which ignores
        // extras. A plain picker intent therefore stands for the one started.
        shadowOf(main).receiveResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        host.settle();
        assertEquals(tone.toString(), UserSettings.getInstance().notificationSound);
        click(R.id.call_sound_use_system);
        click(R.id.call_sound_choose);
        Uri ring = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(main).receiveResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
        host.settle();
        assertEquals(ring.toString(), UserSettings.getInstance().incomingRingtone);

        click(R.id.msg_sound_vibr);
        click(R.id.msg_sound_inapp);
        click(R.id.call_sound_vibr);
        android.content.SharedPreferences prefs = main.getSharedPreferences("ssprefs", 0);
        // The preferences are read with a default of true, so false proves that each click wrote
        // false.
        assertFalse(prefs.getBoolean("msgNotifVibr", true));
        assertFalse(prefs.getBoolean("msgInAppTones", true));
        assertFalse(prefs.getBoolean("callVibr", true));

        // "use system" off goes back to the app's own tones
        click(R.id.call_sound_use_system);
        // Turning "use system" off for calls sets the ringtone back to the app's default.
        assertEquals(UserSettings.getInstance().defIncomingRingtone, UserSettings.getInstance().incomingRingtone);
    }

    @Test
    public void chatAppearanceIsSetAndTheChatShowsIt() throws Exception {
        prepare("bob", "alice");
        core().sendChatMessage(core().openChat(new String[]{"bob"}), "hello".getBytes(), 0, null);
        launch();
        Activity main = host.current();
        click(R.id.chat_appearance_layout);
        click(R.id.text_ctrl_layout);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.number_picker)).setValue(24);
        sheet.findViewById(R.id.done_fab).performClick();
        host.settle();
        assertEquals("24", text(R.id.text_ctrl_state));

        click(R.id.chat_out_blurb_color_layout);
        AlertDialog picker = alert();
        int[] rgb = {200, 40, 10};
        ViewGroup sliders = (ViewGroup) ((ViewGroup) picker.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Children 1 to 3 of the slider group get red, green and blue in that order; child 0 is
        // skipped. The values 200, 40, 10 must come back as Color.rgb(200, 40, 10).
        for (int i = 0; i < 3; i++) {
            ((SeekBar) sliders.getChildAt(i + 1)).setProgress(rgb[i]);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        int color = Color.rgb(200, 40, 10);
        assertEquals(color, ((ColorDrawable) host.current().findViewById(R.id.chat_out_blurb_curr_color).getBackground()).getColor());

        File picture = new File(main.getExternalFilesDir(null), "wall.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        pickWallpaper(main, picture);
        assertEquals(picture.getPath(), text(R.id.chat_wallpaper_path));
        click(R.id.chat_remove_wallpaper);
        assertEquals(main.getString(R.string.default_value), text(R.id.chat_wallpaper_path));
        android.content.SharedPreferences prefs = main.getSharedPreferences("ssprefs", 0);
        // Removing the wallpaper stores an empty string rather than dropping the key; the null
        // default tells the two apart.
        assertEquals("", prefs.getString("chat_wallpaper", null));
        pickWallpaper(main, picture);
        assertEquals(picture.getPath(), prefs.getString("chat_wallpaper", ""));

        // the chat shows them
        host.current().onBackPressed();
        host.settle();
        click(R.id.navigation_chats);
        ListView chats = host.current().findViewById(android.R.id.list);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        host.settle();
        TextView message = host.current().findViewById(R.id.chat_row_message);
        assertEquals("hello", message.getText().toString());
        // getTextSize gives pixels, and the check expects 24 with a 0.1 tolerance. later() then
        // lets the wallpaper load into the chat's background.
        assertEquals(24f, message.getTextSize(), 0.1f);
        later();
        assertTrue(((ImageView) host.current().findViewById(R.id.chat_list_background)).getDrawable() instanceof BitmapDrawable);
    }

    /** Taps the wallpaper row; the system's picker answers with the picture. */
    private void pickWallpaper(Activity main, File picture) {
        click(R.id.chat_wallpaper_layout);
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        host.settle();
    }

    @Test
    public void chatDetailsOpenTheChatAppearance() throws Exception {
        prepare("bob", "alice");
        core().sendChatMessage(core().openChat(new String[]{"bob"}), "hello".getBytes(), 0, null);
        launch();
        click(R.id.navigation_chats);
        ListView chats = host.current().findViewById(android.R.id.list);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        host.settle();
        // The chat's own settings reach the same appearance screen. The font size chosen there is
        // stored as the int font_size.
        menu(R.id.chat_settings);
        click(R.id.settings_appearance_layout);
        assertTrue(String.valueOf(host.current()), host.current() instanceof SettingsChatActivity);
        click(R.id.text_ctrl_layout);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.number_picker)).setValue(14);
        sheet.findViewById(R.id.done_fab).performClick();
        host.settle();
        assertEquals(14, host.current().getSharedPreferences("ssprefs", 0).getInt("font_size", 0));
    }

    @Test
    public void mediaDownloadOptionsAndGallerySaving() throws Exception {
        start("alice");
        click(R.id.media_management_layout);
        // Roaming starts with no media types chosen.
        assertEquals(host.current().getString(R.string.media_no_media), text(R.id.media_dl_roaming_state));
        click(R.id.media_dl_wifi_setup);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.media_video).performClick();
        host.settle();
        // Tapping video in the Wi-Fi dialog changes what the core reports for Wi-Fi. The summary
        // then lists the three other kinds. The dialog stays open and is dismissed by hand.
        assertFalse(core().getDownloadOptions(KryptCore.NETWORK_TYPE_WIFI, 5));
        assertTrue(core().getDownloadOptions(KryptCore.NETWORK_TYPE_WIFI, 1));
        assertEquals("Photo, Audio, Document", text(R.id.media_dl_wifi_state));
        dialog.dismiss();

        click(R.id.media_dl_roaming_setup);
        ShadowDialog.getLatestDialog().findViewById(R.id.media_photo).performClick();
        host.settle();
        // Tapping photo in the empty roaming set makes it the only choice.
        assertEquals("Photo", text(R.id.media_dl_roaming_state));

        CheckBox gallery = host.current().findViewById(R.id.settings_media_storage_checkbox);
        assertFalse(gallery.isChecked());
        click(R.id.settings_media_storage);
        // Tapping the storage row checks the box and turns saving to the gallery on in
        // MediaHelper.
        assertTrue(gallery.isChecked());
        assertTrue(MediaHelper.getInstance().getSaveToGallery());
    }

    // ---- blocked contacts ----

    @Test
    public void blockedContactsAreAddedRemovedAndCleared() throws Exception {
        // prepare leaves alice logged in, and bob and carol are added as her contacts before the
        // app starts.
        prepare("bob", "carol", "alice");
        core().addContact("Bob", "bob", "");
        core().addContact("Carol", "carol", "");
        launch();
        click(R.id.blocked_contact_layout);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.no_data).getVisibility());

        block("bob");
        block("carol");
        ListView list = host.current().findViewById(android.R.id.list);
        assertEquals(2, core().getBlacklist().length);
        // Two blocked logins give four adapter items, so the list holds more than contact rows;
        // position() skips the items that aren't contacts.
        assertEquals(4, list.getAdapter().getCount());

        // long-press a row, then "remove"
        int row = position(list, "bob");
        // The long-press listener is called directly with the row's view and position, then
        // "remove" in its dialog is tapped.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        ShadowDialog.getLatestDialog().findViewById(R.id.blacklist_remove).performClick();
        host.settle();
        assertEquals(1, core().getBlacklist().length);
        assertEquals(-1, position((ListView) host.current().findViewById(android.R.id.list), "bob"));

        menu(R.id.blacklist_clear);
        // Again the negative button confirms. Clearing the list must leave it empty and bring back
        // the no-data view.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(0, core().getBlacklist().length);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.no_data).getVisibility());
    }

    // ---- about ----

    @Test
    public void aboutShowsVersionsLicenseAndSupport() throws Exception {
        start("alice");
        click(R.id.about_layout);
        assertEquals("1.0", text(R.id.core_version));
        assertEquals(core().getServerVersion(), text(R.id.server_version));
        host.current().findViewById(R.id.invite).performClick();
        // The chooser is taken before settling. It must wrap a send intent whose text contains the
        // login.
        Intent chooser = shadowOf(host.current()).getNextStartedActivity();
        host.settle();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("alice"));

        click(R.id.about_license);
        assertEquals("file:///android_asset/license.htm",
                shadowOf((android.webkit.WebView) host.current().findViewById(R.id.license_content)).getLastLoadedUrl());
        host.current().onBackPressed();
        host.settle();
        click(R.id.support);
        android.webkit.WebView faq = host.current().findViewById(R.id.faq_content);
        assertEquals(host.current().getString(R.string.faq_page_url), shadowOf(faq).getLastLoadedUrl());
        // The FAQ view must refuse mixed content.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, faq.getSettings().getMixedContentMode());
    }

    // ---- helpers ----

    private static KryptCore core() {
        // Each call goes through App.getInstance(), so it reads the current App's core.
        return App.getInstance().getCore();
    }

    /** Signs the accounts up through the core (the last one stays logged in), starts the app, opens More. */
    private void start(String... logins) throws Exception {
        prepare(logins);
        launch();
    }

    /**
     * Creates each account in turn and waits until the core is authorized as that login before the
     * next. For example, ("bob","carol","alice") leaves three accounts with alice logged in. The
     * core is left running so tests can seed data before launch.
     */
    private static void prepare(String... logins) throws Exception {
        KryptCore core = core();
        core.start();
        for (String login : logins) {
            core.createAccount(login, PASSWORD);
            waitFor(() -> core.isAuthorized() && login.equals(core.getLogin()));
        }
    }

    private void launch() {
        // Stops the core so the app has to start it itself. The host must open on MainActivity
        // before More is tapped.
        core().stop(1);
        host = new AppHost();
        assertTrue(host.launch() instanceof MainActivity);
        click(R.id.navigation_menu);
    }

    /** Blocks the contact through "add" in the blocked contacts' menu. */
    private void block(String login) {
        // Opens the contact picker from the menu and taps the row for the login.
        menu(R.id.blacklist_new);
        ListView list = host.current().findViewById(android.R.id.list);
        int row = position(list, login);
        list.performItemClick(list.getChildAt(row), row, row);
        host.settle();
    }

    private static int position(ListView list, String login) {
        // Returns the adapter position of the first contact cell whose username matches, or -1 if
        // none matches or there is no adapter. Callers also use it as a child index, which only
        // holds while item 0 is the first row on screen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContactBaseCell.ContactCell && login.equals(((ContactBaseCell.ContactCell) item).username)) {
                return i;
            }
        }
        return -1;
    }

    /** Lets the clock run on, for what the app does after a delay (Picasso hands its results over in batches). */
    private void later() {
        // Advances the paused main looper's clock by one second, running whatever falls due in
        // that span, then settles the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds. The final assert checks the
        // condition once more, so a timeout fails the test instead of passing silently.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void click(int id) {
        View view = host.current().findViewById(id);
        // A missing view fails with its resource entry name as the message, such as
        // "profile_layout".
        assertNotNull(host.current().getResources().getResourceEntryName(id), view);
        view.performClick();
        host.settle();
    }

    private void clickText(int stringId) {
        String label = host.current().getString(stringId);
        // Finds the first touchable Button in the current window whose text equals the string. If
        // there is none, it throws an AssertionError naming the label.
        for (View v : host.current().getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                v.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private String text(int id) {
        // The id must be a TextView on the current screen, or the cast or the lookup fails.
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    /** Picks an item of the toolbar's menu as a tap on it would. */
    private void menu(int id) {
        Activity activity = host.current();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        // The item must exist and be visible. Calling onMenuItemSelected with
        // FEATURE_OPTIONS_PANEL reaches onOptionsItemSelected as a tap on it would.
        assertTrue(activity.getResources().getResourceEntryName(id), item != null && item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        host.settle();
    }

    private static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be an androidx AlertDialog; if not, the failure message names
        // what it was.
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    /** Opens the row's dialog, types the value and presses OK. */
    private AlertDialog edit(int row, int input, String value) {
        click(row);
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(input)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The dialog is returned so that callers can check whether it stayed open on refused
        // input.
        return dialog;
    }

    /** Taps the digits on the current keypad (the PIN screen or the PIN settings). */
    private void pin(String digits) {
        int[] keys = {R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6,
                R.id.pin_7, R.id.pin_8, R.id.pin_9};
        for (char c : digits.toCharArray()) {
            // Each digit picks its key by c - '0', so "1234" taps pin_1 to pin_4. A character that
            // isn't a digit fails with an index error. The host settles once after all the digits.
            host.current().findViewById(keys[c - '0']).performClick();
        }
        host.settle();
    }
}
