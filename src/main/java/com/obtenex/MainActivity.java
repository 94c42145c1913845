/*
 * Runs the main tabbed screen and connects its fragments to the core service, which it reaches
 * through the inherited service field. Screens are swapped into the content frame by tag through
 * onShowFragment, which builds a new instance for each known tag and pushes it on the back stack
 * above the tabs root. Core events arrive through two receivers, which are registered while the
 * screen is resumed, and through EventBus subscriptions. Each event refreshes whichever tab,
 * profile, blacklist or backup fragment is found by tag. Outgoing requests such as logout, dial
 * and contact sync are posted on EventBus. The "ssprefs" preferences keep counts from before a
 * change so later callbacks can compare against them.
 */
package com.obtenex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelravex.core.ChatActionsReceiver;
import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreReceiver;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.RecentCall;
import com.pelravex.core.VerifyUserResult;
import com.pelravex.core.action.Dial;
import com.pelravex.core.action.Logout;
import com.pelravex.core.action.OnContactChanged;
import com.pelravex.core.action.ShutdownCompleted;
import com.pelravex.core.action.SyncContacts;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.call.recent.RecentCallDetails;
import com.obtenex.call.recent.RecentCallsList;
import com.obtenex.chat.ChatActivity;
import com.obtenex.chat.ChatDetailsActivity;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.contacts.ContactsDatabaseHandler;
import com.obtenex.contacts.ContactsListFragment;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.media.croplib.Crop;
import com.obtenex.settings.AboutPage;
import com.obtenex.settings.LicensePage;
import com.obtenex.settings.ProfilePage;
import com.obtenex.settings.SettingsMedia;
import com.obtenex.settings.SettingsPage;
import com.obtenex.settings.SettingsSound;
import com.obtenex.settings.SupportPage;
import com.obtenex.settings.backups.FragmentBackups;
import com.obtenex.settings.backups.FragmentBackupsNew;
import com.obtenex.settings.blacklist.SettingsBlacklist;
import com.obtenex.settings.blacklist.SettingsBlacklistAdd;
import com.obtenex.settings.chat.SettingsChat;
import com.obtenex.settings.security.IPin;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.settings.security.PinChangeFragment;
import com.obtenex.settings.security.SettingsSecurity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.UserSettings;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the single listener for core, chat-action, PIN, contact-adapter, tab-navigation and
 * logout callbacks, so every fragment it hosts talks to the service through this activity.
 */
public class MainActivity extends LockableActivity
        implements KryptCoreReceiver.OnCoreMessageListener, MainInterface, IPin, IContactBaseAdapter,
        TabsFragment.OnGetFragmentsInNavigation, ChatActionsReceiver.OnChatActionsListener, LogoutInterface {

    private static final String TAG = "MainActivity";
    private Toolbar toolbar;
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Last status seen by the fallback branch of refreshStatus. It starts as CONNECTING, so the
     * first report of ONLINE while the tabs are visible triggers a full tab refresh.
     */
    private KryptCoreService.Status status = KryptCoreService.Status.CONNECTING;
    /**
     * Tab fragments as last reported through getCurrentFragmentInNavigation. Each stays null until
     * its tab reports itself.
     */
    private Fragment chatListFragment, recentCallsList, contactsListFragment,
            navigationMenuFragment;
    /**
     * Set only when READ_CONTACTS is granted, which is why onDestroy checks it for null.
     */
    private ContactsDatabaseHandler cdHandler;
    /**
     * Both receivers take this activity as their listener and are registered only between resume
     * (or updateContent) and pause.
     */
    private KryptCoreReceiver coreReceiver = new KryptCoreReceiver(this);
    private ChatActionsReceiver receiver = new ChatActionsReceiver(this);
    /**
     * Holds contacts_count, unread_messages_count and chat_mute_state_<chatId> entries, which are
     * read and written by the sync, unread and chat callbacks below.
     */
    private SharedPreferences sPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabs);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_fluent_arrow_left);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_fluent_more_vertical));
        // Taken from the application instance, so every activity that opens "ssprefs" shares the
        // same stored values.
        sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        // Starts importing the address book before the tabs appear; it does nothing when the
        // contacts permission is missing.
        preloadContactBook();

        // After the activity is recreated, the FragmentManager restores the old back stack.
        // Popping every entry (null name, inclusive) empties it so that the tabs fragment added
        // next becomes the only root entry.
        if (savedInstanceState != null) {
            UILog.i(TAG, "onCreate(), clear back stack");
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Adds TABS_FRAG as the first back stack entry. onBackPressed relies on this single root
        // entry when it compares the count with 1.
        onShowFragment("TABS_FRAG", UIMessage.ANIMATION_NO_ANIMATION);
        // Registers the photo picker during onCreate, before the activity starts, as the Activity
        // Result API requires. ProfilePage instances receive this launcher later.
        registerPickPhoto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UILog.i(TAG, "onResume()");

        // When the core is not yet available, the receivers are left unregistered here;
        // updateContent registers them as well.
        if (isCoreAvailable()) {
            coreReceiver.register(this);
            receiver.register(this);
        }

        Intent intent = getIntent();
        // Clears the launcher badge unless the activity was opened with the incoming-call extra.
        if (intent == null || !intent.hasExtra("com.pelravex.core.INCOMING_CALL"))
            BadgeUtils.clearBadge(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        UILog.i(TAG, "onPostCreate()");
    }

    @Override
    protected void updateContent() {
        UILog.i(TAG, "updateContent()");
        // Registers both receivers, then brings the status display and all tabs up to date with
        // the service.
        coreReceiver.register(this);
        receiver.register(this);

        refreshStatus();
        refreshAllTabs();
    }

    @Override
    public boolean isCoreConnected() {
        return isCoreAvailable();
    }

    @Override
    protected void onPause() {

        UILog.i(TAG, "onPause()");
        // Unregisters the receivers before super.onPause so core callbacks stop reaching a paused
        // screen.
        coreReceiver.unregister(this);
        receiver.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        UILog.i(TAG, "onDestroy()");
        // Stops any address book import started by preloadContactBook.
        if (cdHandler != null) {
            cdHandler.interruptAddressBookLoader();
        }
        receiver.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        UILog.i(TAG, "onBackPressed()");

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();

        // A count of 1 means only the TABS_FRAG entry is left, so back closes the activity instead
        // of emptying the frame.
        if (count > 1) { //if current fragment is not root
            fm.popBackStack();
            return;
        }
        finish();
    }

    /*
    Handle navigation button press
     */
    private void onUpNavigation() {
        onBackPressed();
    }

    /*
    Hide menu items
     */
    @Override
    public void hideMenuItems(Menu menu, int[] showIds, boolean hide) {

        // Sets every item's visibility to the hide argument itself: true shows all items and false
        // hides them all. The ids in showIds are then forced visible. For example, hide=false with
        // showIds={a} leaves only item a visible.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(hide);
        }


        for (int id : showIds) {
            // Each id in showIds must exist in the menu, because the result of findItem is used
            // directly.
            menu.findItem(id).setVisible(true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // A hardware menu key press opens the overflow menu and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    /*
    Confirmation dialog on exit
     */
    private void exitAppDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled. The positive button carries the "no" label and only
        // closes the dialog, while the negative button carries the "yes" label and starts exitApp.
        alertDialogBuilder
                .setTitle(R.string.exit_app_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.exit_app_confirmation)
                .setCancelable(false)
                .setPositiveButton(R.string.exit_app_no, (dialog, id) -> dialog.cancel())
                .setNegativeButton(R.string.exit_app_yes, (dialog, id) -> {
                    exitApp();
                    dialog.cancel();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public Fragment onShowFragment(String tag) {
        // Overloads fill in null arguments and the ANIMATION_SCALE transition, then delegate to
        // the four-argument version.
        return onShowFragment(tag, null, UIMessage.ANIMATION_SCALE);
    }

    @Override
    public Fragment onShowFragment(String tag, Bundle arguments) {
        return onShowFragment(tag, arguments, UIMessage.ANIMATION_SCALE);
    }

    @Override
    public Fragment onShowFragment(String tag, int transition) {
        return onShowFragment(tag, null, transition);
    }

    @Override
    public Fragment onShowFragment(String tag, Bundle arguments, int transition) {

        // Every pushed screen shows the up arrow; getCurrentFragmentInNavigation turns it off
        // again when a tab reports itself.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        UILog.i(TAG, "show fragment: " + tag);

        // A fragment that is already on screen is removed and rebuilt below, so showing it again
        // gives a fresh instance with the new arguments.
        if (fragment != null && fragment.isVisible()) {
            transaction.remove(fragment);
            fragment = null;
        }

        // The animation is set before any replace, so it applies to the change added to this
        // transaction.
        Utilities.setTransactionAnimation(transaction, transition);

        if (fragment == null) {
            // The tag must not be null, because a switch on a null String throws. An unknown tag
            // leaves the fragment null, nothing is added, and null is returned.
            switch (tag) {
                case "TABS_FRAG":
                    fragment = new TabsFragment();
                    break;
                case "PROFILE_FRAG":
                    fragment = new ProfilePage();
                    ((ProfilePage)fragment).setPickMedia(pickMedia);
                    break;
                case "SETTINGS_FRAG":
                    fragment = new SettingsPage();
                    break;
                case "SECURITY_FRAG":
                    fragment = new SettingsSecurity();
                    break;
                case "SUPPORT_FRAG":
                    fragment = new SupportPage();
                    break;
                case "LICENSE_FRAG":
                    fragment = new LicensePage();
                    break;
                case "ABOUT_FRAG":
                    fragment = new AboutPage();
                    break;
                case "BLACKLIST_FRAG":
                    fragment = new SettingsBlacklist();
                    break;
                case "BLACKLIST_ADD_FRAG":
                    fragment = new SettingsBlacklistAdd();
                    break;
                case "CHAT_APPEARANCE_FRAG":
                    fragment = new SettingsChat();
                    break;
                case "PIN_CHANGE_FRAG":
                    fragment = new PinChangeFragment();
                    break;
                case "BACKUPS_FRAG":
                    fragment = new FragmentBackups();
                    break;
                case "BACKUPS_NEW_FRAG":
                    fragment = new FragmentBackupsNew();
                    break;
                case "MEDIA_DL_SETUP_FRAG":
                    fragment = new SettingsMedia();
                    break;
                case "SOUND_CONTROLS_FRAG":
                    fragment = new SettingsSound();
                    break;
                case "RECENT_CALL_DETAILS":
                    fragment = new RecentCallDetails();
                    break;
            }

            if (fragment != null) {
                // Each new fragment replaces the frame's content and gets an unnamed back stack
                // entry, so back pops exactly one screen.
                fragment.setArguments(arguments);
                transaction.replace(R.id.content_frame, fragment, tag);
                transaction.addToBackStack(null);
            }
        } else {
            // The tag exists but is not visible, which means it sits lower in the back stack. Only
            // the top entry is popped: with TABS, SETTINGS, SECURITY on the stack, asking for
            // SETTINGS_FRAG pops SECURITY and reveals SETTINGS.
            UILog.i(TAG, "pop backstack");
            fragmentManager.popBackStack();
        }

        // The transaction is committed only when isInstanceAlive is true; otherwise it is dropped
        // and the returned fragment is never added.
        if (isInstanceAlive())
            transaction.commit();

        return fragment;
    }

    public boolean isFragmentVisible(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // Visible here means added, not hidden and attached to a window, so a fragment kept only
        // on the back stack counts as not visible.
        return (fragment != null && fragment.isVisible());

    }

    public Fragment getFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results of every request code are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1: // select picture
                UILog.i(TAG, "onActivityResult(), SELECT_PICTURE");
                // Request code 1 carries the chosen picture's URI in data, and that URI is sent to
                // the cropper.
                beginCrop(data.getData());
                break;
            case Crop.REQUEST_CROP:
                UILog.i(TAG, "onActivityResult(), REQUEST_CROP");
                // A crop flagged with is_send_camere_photo goes to the chat browser with the
                // cropped image's URI instead of becoming the avatar.
                if (data != null && data.getBooleanExtra("is_send_camere_photo", false)) {
                    Intent intent = new Intent(MainActivity.this, ChatBrowserActivity.class);
                    intent.putExtra("extra_message_content", "");
                    intent.putExtra("is_group_shown", true);
                    intent.putExtra("cam_photo_uri", Crop.getOutput(data));
                    startActivity(setSkipPin(intent));
                } else {
                    handleCrop(data);
                }
                break;
            case Crop.REQUEST_PICK:
                UILog.i(TAG, "onActivityResult(), REQUEST_PICK");
                Uri uri = data.getData();
                beginCrop(uri);
                break;
        }
    }

    private void beginCrop(Uri source) {
        // Each crop writes to the same cache file, so a new crop overwrites the previous result.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(destination).asSquare().start(this, "crop_mode_enabled");
    }

    private void handleCrop(Intent data) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (isFragmentVisible("PROFILE_FRAG")) {
            // A crop result is applied only while the profile page is visible; otherwise it is
            // discarded.
            ProfilePage profilePageFragment = (ProfilePage) fragmentManager.findFragmentByTag("PROFILE_FRAG");
            profilePageFragment.createAvatar(data);
        }
    }

    @Override
    public void onShowMainScreen() {
        UILog.i(TAG, "onShowMainScreen()");
    }

    @Override
    public void onShowMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        UILog.i(TAG, "onShowMessage(), " + message);
    }

    @Override
    public void onShowLoginScreen(String message) {

        UILog.i(TAG, "onShowLoginScreen()");

        Intent intent;
        // Opens the authorization screen, closes the progress dialog shown by accountLogout, and
        // finishes this activity so back cannot return to it.
        intent = new Intent(this, AuthorizationActivity.class);
        startActivity(intent);
        dismissProgressDialog();
        finish();
    }

    public void accountLogout(boolean removeAccountData) {
        // Posts the logout request to the core and shows a progress dialog; onShowLoginScreen
        // dismisses that dialog later.
        EventBus.getDefault().post(new Logout(removeAccountData));
        showProgressDialog(getString(R.string.drawer_logout));
    }

    /*
    Confirmation dialog before leaving application
    */
    public void logoutDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(R.string.logout_dialog_title)
                .setIcon(R.drawable.ic_action_warning)
                .setCancelable(true)
                .setMessage(R.string.logout_dialog_body)
                .setPositiveButton(R.string.logout_dialog_no, (dialog, id) -> {
                    accountLogout(false);
                    refreshStatus();
                    dialog.cancel();
                })
                .setNegativeButton(R.string.logout_dialog_yes, (dialog, id) -> {
                    accountLogout(true);
                    refreshStatus();
                    dialog.cancel();
                })
                .setNeutralButton(R.string.logout_dialog_cancel, (dialog, id) -> dialog.cancel());

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void exitApp() {

        UILog.i(TAG, "exitApp()");
        showProgressDialog(getString(R.string.exit_app_title));
        // Asks the core service to shut down. Completion arrives as a ShutdownCompleted event,
        // handled by onShutdownCompleted.
        service.shutdown();
    }


    /**
     * Runs on the main thread because it stops the service, dismisses the dialog and finishes the
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShutdownCompleted(ShutdownCompleted event) {
        UILog.i(TAG, "onShutdownCompleted()");

        coreReceiver.unregister(this);
        stopService();
        dismissProgressDialog();
        finish();
    }

    /*
    "Picasso" needs to be invalidated and avatar has to be refreshed on changing
    Also need to refresh all tabs (contact name can change)
*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactChanged(OnContactChanged event) {
        UILog.i(TAG, "onContactChanged()");
        // The avatar path is the account folder plus the event's image name. Invalidating that
        // file in Picasso's cache makes the next load read the changed image.
        String imageName = AppFolders.getInstance().ACC_FOLDER + event.imageName;
        Picasso.with(App.getInstance()).invalidate(new File(imageName));
        refreshAllTabs();
    }

    private void refreshAllTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the tab host up by tag gives null when it is not in the manager, and the refresh
        // is then skipped.
        TabsFragment tabsFragment = (TabsFragment) fragmentManager.findFragmentByTag("TABS_FRAG");
        if (tabsFragment != null) {
            tabsFragment.refreshAllTabs();
        }
    }

    private void refreshChatList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabsFragment tabsFragment = (TabsFragment) fragmentManager.findFragmentByTag("TABS_FRAG");
        if (tabsFragment != null) {
            tabsFragment.refreshChatList();
        }
    }

    @Override
    public void refreshStatus() {

        // Does nothing until the core is available, so this.status keeps its previous value.
        if (!isCoreAvailable())
            return;

        // Only one target gets the refresh, in this order: a visible profile page, then an added
        // navigation menu tab, then the toolbar fallback.
        if (isFragmentVisible("PROFILE_FRAG")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ProfilePage fragment = (ProfilePage) fragmentManager.findFragmentByTag("PROFILE_FRAG");
            fragment.refreshStatus();
        } else if (navigationMenuFragment != null && navigationMenuFragment.isAdded()) {
            ((NavigationMenuFragment)navigationMenuFragment).refreshStatus();
        } else {
            KryptCoreService.Status status = getStatus();
            // Refreshes the tabs only on the change from CONNECTING to ONLINE while they are
            // visible. Later ONLINE reports find this.status already ONLINE and skip it.
            if (status == KryptCoreService.Status.ONLINE
                    && this.status == KryptCoreService.Status.CONNECTING
                    && isFragmentVisible("TABS_FRAG")) {
                refreshAllTabs();
            }
            toolbar.setSubtitle(null);
            this.status = status;
        }

    }

    @Override
    public void onStatusChanged() {
        UILog.i(TAG, "onStatusChanged()");
        refreshStatus();
    }

    @Override
    public void onUserAuthorized() {
        UILog.i(TAG, "onUserAuthorized()");
    }

    @Override
    public void onUserVerified(VerifyUserResult result, String accountName, String imageName) {

        String userLogin = getAccountLogin();
        boolean success = result.isSuccess();

        // The avatar folder is updated only for the logged-in account, with a non-empty image name
        // and a successful result. A null login makes the equals check false.
        if (accountName.equals(userLogin) && !imageName.equals("") && success) {
            AppFolders.getInstance().setAccountFolder(accountName, AppFolders.getInstance().ACC_FOLDER + imageName);

            if (isFragmentVisible("PROFILE_FRAG")) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                ProfilePage fragment = (ProfilePage) fragmentManager.findFragmentByTag("PROFILE_FRAG");
                fragment.refreshAvatar();
            }
        }
        UILog.i(TAG, "onUserVerified(), " + accountName + "; avatar: " + imageName);
    }

    @Override
    public void onAccountDetailsSet(boolean success) {

        UILog.i(TAG, "onAccountDetailsSet(), success: " + success);

        FragmentManager fragmentManager = getSupportFragmentManager();
        ProfilePage accountFragment =
                (ProfilePage) fragmentManager.findFragmentByTag("PROFILE_FRAG");
        if (accountFragment != null) {
            // On success the profile page reloads its details; on failure it is told the update
            // failed. Nothing happens when the page is absent.
            if (success)
                accountFragment.refreshAccountDetails();
            else
                accountFragment.onUpdateFailed();
        }
    }

    @Override
    public void onAccountAvatarSet(boolean success) {

        UILog.i(TAG, "onAccountAvatarSet(), success: " + success);

        FragmentManager fragmentManager = getSupportFragmentManager();
        ProfilePage fragment = (ProfilePage) fragmentManager.findFragmentByTag("PROFILE_FRAG");
        if (fragment != null && success) {
            fragment.refreshAvatar();
        }

        // The progress dialog is dismissed whether or not the avatar was set.
        dismissProgressDialog();
    }

    /*
    Returns logged in user login
 */
    @Override
    public String getAccountLogin() {

        // Returns null when the core is not available.
        if (isCoreAvailable())
            return service.getLogin();

        return null;
    }

    /**
     * This and several other delegates call the service directly, so they require the service to
     * be set.
     */
    @Override
    public KryptCoreService.Status getStatus() {
        return service.getStatus();
    }

    @Override
    public String getServerCode() {
        return service.getServerCode();
    }

    /*
   Retrieves core and server versions
   */
    @Override
    public String[] getCoreVersion() {
        // Defaults to version "0" and the not-available text. The core version is filled in when
        // the core is available, and the server version only when the status is ONLINE.
        String[] versions = new String[2];
        versions[0] = "0";
        versions[1] = getString(R.string.core_info_not_available);

        if (isCoreAvailable()) {
            versions[0] = service.getCoreVersion();
            KryptCoreService.Status status = getStatus();

            if (status.equals(KryptCoreService.Status.ONLINE))
                versions[1] = service.getServerVersion();
        }

        return versions;
    }

    @Override
    public String getKeyFingerprint(String login) {
        return service.getPublicKeyDigest(login);
    }

    @Override
    public boolean isEmailValid(String email) {
        return service.isEmail(email);
    }

    @Override
    public boolean isPhoneNumberValid(String phone) {
        return service.isPhoneNumber(phone);
    }

    @Override
    public void startContactActivity(String username, View view) {

        // An unknown user is passed with null name and image, and the unknown flag lets the
        // adapter pick the matching screen.
        Contact contact = getContact(username);
        boolean unknown = (contact == null);
        String uName = contact != null ? contact.name() : null;
        String uImage = contact != null ? contact.icon() : null;
        ContactIntentAdapter c = new ContactIntentAdapter(this);
        c.startContactActivity(unknown, username, uName, uImage, view);
    }

    @Override
    public Contact[] getContacts() {

        // Returns null, not an empty array, when there is no service.
        if (service != null) {
            return service.getContacts();
        } else {
            UILog.i(TAG, "getContacts(), service = null");
            return null;
        }
    }

    @Override
    public Contact getContact(String username) {
        Contact[] contacts = getContacts();

        // Searches linearly and returns the first contact whose number() equals the username, or
        // null when none matches or the list is null or empty.
        if (null == contacts || contacts.length == 0) {
            return null;
        }

        for (Contact curr : contacts) {
            if (curr.number().equals(username))
                return curr;
        }

        return null;
    }

    @Override
    public int getAvatarColorFilter(String user) {
        // The avatar tint is the service's number for this user; the overload below keys it by
        // chat id instead.
        return service.getRandomNumber(user);
    }

    @Override
    public int getAvatarColorFilter(int chatId) {
        return service.getRandomNumber(chatId);
    }

    private void preloadContactBook() {
        // Creates and imports the address book only with READ_CONTACTS granted; the permission
        // result for RP_READ_CONTACTS_2 calls this method again.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            cdHandler = ContactsDatabaseHandler.getInstance();
            cdHandler.init();
            cdHandler.importContacts();
        }

    }

    private void requestReadContactsPermissions() {
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            // Uses RP_READ_CONTACTS_2 so that the grant result is routed to preloadContactBook,
            // not to a sync.
            PermissionUtils.requestPermissions(this, getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.rp_contacts), UIMessage.RP_READ_CONTACTS_2,
                    Manifest.permission.READ_CONTACTS);
        }
    }

    /*
    Synchronize contact list
 */
    @Override
    public void synchronizeContacts() {

        UILog.i(TAG, "synchronizeContacts()");
        if (PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

            FirebaseController.logEvent(this, "synchronize_contacts");
            // Stores the contact count before the sync starts, so onContactsSyncDone can report
            // how many contacts the sync changed.
            sPrefs.edit().putInt("contacts_count", getContacts().length).apply();
            EventBus.getDefault().post(new SyncContacts());
            TabsFragment tabsFragment = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TABS_FRAG");
            if (tabsFragment != null) {
                tabsFragment.synchronizeContacts();
            }

        } else {
            // Without the permission, asks for it with RP_READ_CONTACTS; a grant leads back into
            // this method.
            PermissionUtils.requestPermissions(this, getWindow().getDecorView().findViewById(android.R.id.content),
                    getString(R.string.rp_contacts), UIMessage.RP_READ_CONTACTS,
                    Manifest.permission.READ_CONTACTS);
        }

    }

    @Override
    public void onContactsSyncDone() {

        UILog.i(TAG, "onContactsSyncDone()");

        int length = getContacts().length;
        // The difference from the stored count is the number reported. For example, 40 stored and
        // 43 now gives 3 and a toast. A missing key defaults to the current length, which gives 0
        // and no toast.
        int newCount = sPrefs.getInt("contacts_count", length);
        int syncCount = length - newCount;
        if (syncCount != 0) {
            Toast.makeText(this, String.format(getString(R.string.contact_sync_success), syncCount),
                    Toast.LENGTH_SHORT).show();
        }

        TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TABS_FRAG");
        if (tf != null)
            tf.onContactsSyncDone(syncCount);
    }

    @Override
    public boolean isCallRunning() {
        // Reports no running call when there is no service.
        return service != null && service.isCallRunning();
    }

    @Override
    public void dial(String participants, int chatId) {
        // A running call blocks a new dial, and a status other than ONLINE blocks it with a
        // no-connection toast.
        if (isCallRunning()) {
            Toast.makeText(this, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
            return;
        }

        KryptCoreService.Status status = getStatus();
        if (status.equals(KryptCoreService.Status.ONLINE)) {
            // Splits on commas with any surrounding whitespace, so "a, b ,c" becomes
            // ["a","b","c"].
            String[] destinations = participants.split("\\s*,\\s*");
            // The Dial event is posted before the call screen opens. REORDER_TO_FRONT brings an
            // existing call screen forward instead of stacking a new one.
            EventBus.getDefault().post(new Dial(destinations));

            Intent intent = new Intent(this, CallScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("call_is_incoming", false);
            intent.putExtra("caller_username", participants);
            intent.putExtra("extra_chat_id", chatId);
            intent.putExtra("extra_chat_image", getChatImage(chatId));
            startActivity(setSkipPin(intent));
        } else {
            Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public RecentCall[] getRecentCalls() {
        // Returns null when there is no service.
        return service != null ? service.getRecentCalls() : null;
    }

    @Override
    public void onRecentCallsChanged() {
        UILog.i(TAG, "onRecentCallsChanged()");
        TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TABS_FRAG");
        if (tf != null)
            tf.refreshRecentCallsList();
    }

    @Override
    public void onBlockContactCompleted(boolean success, String contact) {

        UILog.i(TAG, "onBlockContactCompleted() " + contact);
        // The progress dialog is closed first in all three blacklist callbacks, whether the
        // operation succeeded or not.
        dismissProgressDialog();

        if (success) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The list is refreshed only while the blacklist page is visible; otherwise it reloads
            // when shown again.
            if (isFragmentVisible("BLACKLIST_FRAG")) {
                SettingsBlacklist fragment = (SettingsBlacklist) fragmentManager.findFragmentByTag("BLACKLIST_FRAG");
                fragment.refreshList();
            }
        } else {
            Toast.makeText(this, "Block contact failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnblockContactCompleted(boolean success, String contact) {

        UILog.i(TAG, "onUnblockContactCompleted() " + contact);
        dismissProgressDialog();

        if (success) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (isFragmentVisible("BLACKLIST_FRAG")) {
                SettingsBlacklist fragment = (SettingsBlacklist) fragmentManager.findFragmentByTag("BLACKLIST_FRAG");
                fragment.refreshList();
            }
        } else {
            Toast.makeText(this, "Unblock contact failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnblockContactsCompleted(boolean success) {

        UILog.i(TAG, "onUnblockContactsCompleted() " + success);
        dismissProgressDialog();

        if (success) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (isFragmentVisible("BLACKLIST_FRAG")) {
                SettingsBlacklist fragment = (SettingsBlacklist) fragmentManager.findFragmentByTag("BLACKLIST_FRAG");
                fragment.refreshList();
            }
        } else {
            Toast.makeText(this, "Unblock contacts failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateRecentCallsTab() {
        // Updates the calls tab badge with the service's unread count, and only when both the
        // service and the tab host exist.
        if (service != null) {
            TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TABS_FRAG");
            if (tf != null) {
                int count = service.getRecentCallsUnreadCount();
                UILog.i(TAG, "getRecentCallsUnreadCount(), " + count);
                tf.changeRecentTabIcon(count);
            }
        }
    }

    @Override
    public void onChatListChanged() {
        UILog.i(TAG, "onChatListChanged()");
        refreshChatList();
    }

    @Override
    public void onChatChanged(int chatId, String chatName) {

        UILog.i(TAG, "onChatChanged()");

        // Chat id 0 is ignored.
        if (chatId == 0)
            return;

        // A muted chat still updates the unread counts but plays no sound.
        boolean muteState = sPrefs.getBoolean("chat_mute_state_" + chatId, false);
        updateUnreadMessagesInfo(!muteState);
        refreshChatList();
    }

    @Override
    public void onChatMessageReceived(int chatId, int messageId, String message) {
        UILog.i(TAG, "onChatMessageReceived()");
        boolean muteState = sPrefs.getBoolean("chat_mute_state_" + chatId, false);
        updateUnreadMessagesInfo(!muteState);
        refreshChatList();
    }

    @Override
    public void onChatMessageRemovedRemotely(int chatId) {
        refreshChatList();
    }

    @Override
    public void onChatDetailsChanged(int chatId) {
        UILog.i(TAG, "onChatDetailsChanged(): " + chatId);
        refreshChatList();
    }

    @Override
    public void openChat(String to) {
        // The service turns the participant list into a chat id, and the int overload then opens
        // that chat.
        openChat(service.openChat(new String[]{to}));
    }

    @Override
    public void openChat(String[] to) {
        openChat(service.openChat(to));
    }

    @Override
    public void openChat(int chatId) {
        UILog.i(TAG, "openChat(): " + chatId);
        // The chat screen is identified by the action_chat action and the chat id extra.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.setAction("action_chat");
        intent.putExtra("extra_chat_id", chatId);
        startActivity(setSkipPin(intent));
    }

    @Override
    public void openChatBrowser() {
        Intent intent = new Intent(this, ChatBrowserActivity.class);
        startActivity(setSkipPin(intent));
    }

    @Override
    public ChatList[] getChatList() {
        // Returns null when there is no service.
        return service != null ? service.getChatList() : null;
    }

    @Override
    public void updateUnreadMessagesInfo(boolean playSound) {

        UILog.i(TAG, "updateUnreadMessagesInfo()");

        if (!isCoreAvailable()) return;

        int newMsgCount = service.getChatsUnreadCount();
        // The count is saved before the comparison is used. With 2 stored and 5 now, a sound plays
        // if playSound is true and 5 is stored. A later call with 5 again stays silent.
        int prevMsgCount = sPrefs.getInt("unread_messages_count", 0);
        sPrefs.edit().putInt("unread_messages_count", newMsgCount).apply();

        if (playSound && prevMsgCount < newMsgCount)
            Utilities.playMessageSound(App.getInstance(), false);

        ChatList[] chats = getChatList();
        int actChatCount = 0;
        // Counts chats, not messages. Three chats with 1, 0 and 4 unread give a badge of 2.
        for (ChatList curr : chats) {
            if (curr.unread() != 0)
                actChatCount++;
        }

        //Set number of chats with unread messages in tab icon
        TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TABS_FRAG");
        if (tf != null)
            tf.changeChatTabIcon(actChatCount);
    }

    @Override
    public String[] listChatUsers(int chatId) {
        String[] users = service.listChatUsers(chatId);
        // A null user list from the service becomes an empty array, so callers can loop over it
        // without a check.
        return users == null ? new String[0] : users;
    }

    @Override
    public String getChatTitle(int chatId) {
        return service.getChatTitle(chatId);
    }

    @Override
    public String getChatImage(int chatId) {
        return service.getChatImage(chatId);
    }

    @Override
    public String decryptChatFileToFile(String fileName) {
        return service.decryptChatFileToFile(fileName);
    }

    @Override
    public byte[] decryptMediaFile(String localName) {
        return service.decryptMediaFile(localName);
    }

    @Override
    public void setIncomingCallSound(String sound) {
        // Ringtone and notification sound choices are stored in UserSettings, not in the service.
        UserSettings.getInstance().setIncomingRingtone(sound);
    }

    @Override
    public void setNotificationSound(String sound) {
        UserSettings.getInstance().setNotificationSound(sound);
    }

    /**
     * Left empty: file transfer progress, typing, TTL and populate events are not acted on by this
     * screen.
     */
    @Override
    public void onFileReceived(int chatId, String localName) {

    }

    @Override
    public void onFileUploadDownloadProgress(int msgId, int state, String name, int progress) {

    }

    @Override
    public void onChatMessageRemovedRemotely(int chatId, int messageId) {

    }

    @Override
    public void onChatMessageUpdated(int chatId, int messageId) {
        // The chat list tab is refreshed only after it has reported itself through
        // getCurrentFragmentInNavigation.
        if (chatListFragment != null) {
            ((ChatListFragment) chatListFragment).refreshList();
        }
    }

    @Override
    public void onChatPopulated() {

    }

    @Override
    public void onChatTypingBegin(int chatId, String to) {

    }

    @Override
    public void onChatTypingCancel(int chatId, String to) {

    }

    @Override
    public void onChatTtlChanged(int ttl, int chatId) {

    }

    @Override
    public void onBackupFinished(boolean success, String path, boolean upload) {

        UILog.i(TAG, "onBackupFinished(), success: " + success);

        // Hides the keyboard left open by the backup screens before reporting the result.
        Utilities.hideKeyboard(this);

        // A visible new-backup page receives creation results, and a visible backups page receives
        // restore results. With neither visible, the result is only logged.
        if (isFragmentVisible("BACKUPS_NEW_FRAG")) {
            FragmentBackupsNew fbn = (FragmentBackupsNew) getSupportFragmentManager().findFragmentByTag("BACKUPS_NEW_FRAG");
            if (!success) {
                fbn.onBackupCreateFailed();
            } else {
                fbn.onBackupCreated();
                // After a successful backup, upload proceeds only when the network is active;
                // otherwise a toast explains why. A local-only backup shows a stored-success
                // toast.
                boolean mobileDataStatus = Utilities.isNetworkActive(this);
                if (upload) {
                    if (mobileDataStatus)
                        fbn.upload(path);
                    else
                        Toast.makeText(this, getResources().getString(R.string.data_backup_no_connection), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, getResources().getString(R.string.data_backup_store_success), Toast.LENGTH_SHORT).show();
            }
        } else if (isFragmentVisible("BACKUPS_FRAG")) {
            FragmentBackups fb = (FragmentBackups)
                    getSupportFragmentManager().findFragmentByTag("BACKUPS_FRAG");

            if (success) {
                fb.onBackupRestored();
                // A restore can change chats, calls and contacts, so all tabs are refreshed.
                refreshAllTabs();
            } else
                fb.onBackupRestoreFailed();
        }
    }

    @Override
    public boolean getDownloadOptions(int networkType, int mediaMessageType) {
        return service.getDownloadOptions(networkType, mediaMessageType);
    }

    @Override
    public Contact[] getBlacklist() {
        return service.getBlacklist();
    }

    @Override
    public boolean isInBlackList(String username) {
        Contact[] blacklist = service.getBlacklist();
        // Linear search by number(); the service must be set.
        for (Contact contact : blacklist) {
            if (contact.number().equals(username))
                return true;
        }
        return false;
    }

    @Override
    public void startChatDetailsActivity(int chatId, String chatTitle, CardView cardView) {

        Intent intent = new Intent(this, ChatDetailsActivity.class);
        intent.putExtra("extra_chat_id", chatId);
        intent.putExtra("extra_chat_title", chatTitle);
        Intent actIntent = setSkipPin(intent);

        // From Lollipop on, the card is used as the shared element through its transition name;
        // older versions start the activity without a transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat activityOptions =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                            cardView, cardView.getTransitionName());
            startActivity(actIntent, activityOptions.toBundle());
        } else {
            startActivity(actIntent);
        }
    }

    @Override
    public void setApplicationPin(String pin) {
        // PIN operations are passed straight to the service, which keeps the PIN state and limits.
        service.setApplicationPin(pin);
    }

    @Override
    public void clearApplicationPin() {
        service.clearApplicationPin();
    }

    @Override
    public boolean verifyApplicationPin(String userPin) {
        return service.verifyApplicationPin(userPin);
    }

    @Override
    public boolean isApplicationPinSet() {
        return service.isApplicationPinSet();
    }

    @Override
    public int getPinTriesCount() {
        return service.getPinTriesCount();
    }

    @Override
    public int getApplicationPinMinSize() {
        return service.getApplicationPinMinSize();
    }

    @Override
    public int getApplicationPinMaxSize() {
        return service.getApplicationPinMaxSize();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Empty or denied results return early, so the default branch passes only granted results
        // to super.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;

        switch (requestCode) {

            // Write-storage access goes to the first visible page among profile, media settings
            // and chat appearance, each resuming its own action.
            case UIMessage.RP_WRITE_STORAGE: // gallery access
                if (isFragmentVisible("PROFILE_FRAG")) {
                    ProfilePage pp = (ProfilePage) getFragment("PROFILE_FRAG");
                    pp.changeAvatarAPI33();
                } else if (isFragmentVisible("MEDIA_DL_SETUP_FRAG")) {
                    SettingsMedia sm = (SettingsMedia) getFragment("MEDIA_DL_SETUP_FRAG");
                    sm.toggleMediaStorageType(false);
                } else if (isFragmentVisible("CHAT_APPEARANCE_FRAG")) {
                    SettingsChat sc = (SettingsChat)
                            getFragment("CHAT_APPEARANCE_FRAG");
                    sc.changeWallpaper();
                }
                break;

            case UIMessage.RP_READ_CONTACTS: // contacts sync
                synchronizeContacts();
                break;

            case UIMessage.RP_READ_CONTACTS_2: // contacts preload
                preloadContactBook();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void getCurrentFragmentInNavigation(Fragment fragment) {

        // A reporting tab hides the up arrow and sets its title. Each field keeps the latest
        // instance of its kind.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (fragment instanceof ChatListFragment) {
            chatListFragment = fragment;
            setTitle(getString(R.string.tab_chats));
        }
        if (fragment instanceof RecentCallsList) {
            recentCallsList = fragment;
            setTitle(getString(R.string.tab_calls));
        }
        if (fragment instanceof ContactsListFragment) {
            contactsListFragment = fragment;
            setTitle(getString(R.string.tab_contacts));
        }
        if (fragment instanceof NavigationMenuFragment) {
            navigationMenuFragment = fragment;
            setTitle(getString(R.string.tab_more));
        }
    }

    @Override
    public Fragment getChatListFragment() {
        return chatListFragment;
    }

    @Override
    public Fragment getRecentCallsList() {
        return recentCallsList;
    }

    @Override
    public Fragment getContactsListFragment() {
        return contactsListFragment;
    }

    @Override
    public void logoutFromApp() {

        // Logout needs both a service and an active network, and then no running call, before the
        // confirmation dialog is shown.
        if (service == null || !Utilities.isNetworkActive(App.getInstance())) {
            Toast.makeText(App.getInstance(), R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            return;
        }

        if (isCallRunning()) {
            Toast.makeText(App.getInstance(), R.string.warning_active_call, Toast.LENGTH_SHORT).show();
        } else {
            logoutDialog();
        }
    }

    @Override
    public void exitFromApp() {
        // Exiting is refused during a call; otherwise the confirmation dialog decides.
        if (isCallRunning()) {
            Toast.makeText(App.getInstance(), R.string.warning_active_call, Toast.LENGTH_SHORT).show();
        } else {
            exitAppDialog();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void useNextNode() {
        // Asks the service to switch to its next node, and does nothing without a service.
        if (service != null)
            service.useNextNode();
    }

    private void registerPickPhoto() {

        // The guard keeps the launcher from being registered twice.
        if (pickMedia == null) {
            pickMedia = registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> {
                        // A null URI means the picker returned nothing, so no crop starts; a
                        // chosen image goes to the same square crop as other picks.
                        if (uri != null) {
                            beginCrop(uri);
                        }
                    }
            );
        }

    }
}
