/*
 * Shows one chat's screen fragment and answers its IChat calls, most of which are passed straight
 * to the inherited core service. onCreate builds the toolbar and reads the chat id, and
 * updateContent, which needs the service, registers the broadcast receiver and builds the
 * fragment. onNewIntent and a tap on a new-message notice change chatId and run updateContent
 * again, which rebuilds the fragment only when the chat differs from the one shown. Chat
 * broadcasts reach the fragment through chat(), only while its view exists; onPause unregisters
 * the receiver and onResume registers it again when the service is up.
 */
package com.obtenex.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.pelravex.core.ChatActionsReceiver;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.action.Dial;
import com.pelravex.core.action.MuteChat;
import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.croplib.Crop;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UIMessage;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts ChatScreenFragment for the chat in "extra_chat_id" (action "action_chat") and serves it
 * as IChat: chat data from the service, the toolbar (title, avatar, mute mark), in-chat notices,
 * the core's chat broadcasts, and the selfie, gallery and crop results started on the activity.
 */
public class ChatActivity extends LockableActivity implements IChat, ChatActionsReceiver.OnChatActionsListener {

    private static final String TAG = "ChatActivity";
    /**
     * The same tag is used to add the fragment and to find it in chat().
     */
    private static final String CHAT_FRAG = "CHAT_SCREEN_FRAG";

    /**
     * One receiver for the activity's life, with this activity as its listener; it is registered
     * and unregistered as the lifecycle runs.
     */
    private final ChatActionsReceiver receiver = new ChatActionsReceiver(this);
    private Toolbar toolbar;
    private ImageView muteIcon;
    /**
     * Kept so dismissChatNotification can hide the last notice shown; a new notice replaces the
     * reference.
     */
    private Snackbar messageNotice;
    private Snackbar unknownContactNotice;
    /**
     * The chat asked for by the intent or a notice tap; 0 when the extra is missing.
     */
    private int chatId;
    /**
     * The chat the fragment was last created for by this instance; 0 until the service is there.
     */
    private int shownChatId;

    /**
     * Held in a field so Picasso keeps a strong reference until the avatar arrives.
     */
    private final Target avatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Replaces the default logo that setChatAvatar has already set.
            toolbar.setLogo(new BitmapDrawable(getResources(), bitmap));
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_fluent_arrow_left);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_fluent_more_vertical));

        // Mute mark after the title, shown by setToolbarStatus.
        muteIcon = new ImageView(this);
        // Added as a child of the toolbar, after the title.
        muteIcon.setImageResource(android.R.drawable.ic_lock_silent_mode);
        muteIcon.setVisibility(View.GONE);
        toolbar.addView(muteIcon);

        // Only read here; the fragment is made later in updateContent.
        chatId = getIntent().getIntExtra("extra_chat_id", 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as those in onBackPressed and updateContent, must see the
        // new intent's extras.
        setIntent(intent);
        chatId = intent.getIntExtra("extra_chat_id", 0);
        // Without the service yet, updateContent shows the chat once it connects.
        if (isCoreAvailable()) {
            updateContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isCoreAvailable()) {
            // Registered again here because onPause unregisters it.
            receiver.register(this);
        }
    }

    @Override
    protected void onPause() {
        receiver.unregister(this);
        super.onPause();
    }

    /**
     * The fragment is created only once the service is there, because it reads the chat in its
     * first onResume.
     */
    @Override
    protected void updateContent() {
        UILog.i(TAG, "updateContent(), chat " + chatId);
        receiver.register(this);
        // Example: a new intent with the same chat keeps the current fragment and its state, while
        // switching from chat 5 to chat 8 builds a new fragment for chat 8.
        if (shownChatId != chatId) {
            shownChatId = chatId;
            Bundle args = new Bundle();
            args.putInt("extra_chat_id", chatId);
            args.putBoolean("lock_tmp_folder", getIntent().getBooleanExtra("lock_tmp_folder", false));
            // The saved draft for this chat comes from the service.
            args.putString("extra_chat_draft", service.restoreChatDraft(chatId));
            showFragment(CHAT_FRAG, args, R.id.content_frame);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, so the notification case in onBackPressed applies here too.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // A chat opened from a notification in a task of its own goes back to the main screen.
        if (getIntent().getBooleanExtra("is_notif_message", false) && isTaskRoot()) {
            // Started before super.onBackPressed finishes this activity, so the main screen is
            // already there when the chat closes.
            startActivity(setSkipPin(new Intent(this, MainActivity.class)));
        }
        super.onBackPressed();
    }

    /**
     * 111: selfie from CameraActivity, cropped next; 117: images picked in ImageGalleryActivity;
     * 6709: a cropped photo. The images are sent to the open chat.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results do nothing for all three codes.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 111:
                Uri photo = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                // The crop always writes to the same cache file, replacing the previous crop, and
                // its result comes back through this method.
                Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                new Crop(photo).output(destination).asSquare().start(this);
                break;
            case 117:
                for (String path : data.getStringArrayExtra("image_paths")) {
                    MediaHelper.getInstance().sendImage(path, chatId);
                }
                break;
            case 6709:
                MediaHelper.getInstance().sendImage(Crop.getOutput(data), chatId);
                break;
        }
    }

    /**
     * The chat fragment once its views exist, else null.
     */
    private ChatScreenFragment chat() {
        // Null while the fragment is not yet added or its views are gone, so broadcast callbacks
        // then do nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CHAT_FRAG);
        return fragment != null && fragment.getView() != null ? (ChatScreenFragment) fragment : null;
    }

    /*===| IChat |===========================================================================*/

    @Override
    public void setToolbarStatus(boolean isVisible) {
        // The flag means muted: muteChat passes its mute value here.
        muteIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the chat's picture as the toolbar logo: the group image or the contact's avatar when the
     * file exists, otherwise a default icon.
     */
    @Override
    public void setChatAvatar(int chatId) {
        String path = null;
        int icon;
        // The path stays null for a system chat and for a group without a stored image, so only
        // the icon is shown.
        if (isGroupChat(chatId)) {
            icon = R.drawable.ic_default_group_contact;
            String image = service.getChatImage(chatId);
            if (image != null && !image.isEmpty()) {
                path = AppFolders.getInstance().ACC_FOLDER + image;
            }
        } else if (isSystemChat(chatId)) {
            icon = R.drawable.ic_default_avatar;
        } else {
            // A one-to-one chat uses its first member; no contact for that user gives the
            // unknown-contact icon.
            Contact contact = getContact(listChatUsers(chatId)[0]);
            icon = contact == null ? R.drawable.ic_unknown_contact : R.drawable.ic_default_contact;
            if (contact != null) {
                path = contact.icon();
            }
        }
        // Set first, so the icon shows while Picasso loads and stays if the load fails.
        toolbar.setLogo(icon);
        if (path != null && Utilities.fileExists(path)) {
            int size = UIMessage.toolbar_avatar_dimen;
            // The file is cut to a toolbar-sized square from its centre and made round before
            // avatarTarget sets it as the logo.
            Picasso.with(this)
                    .load(new File(path))
                    .resize(size, size)
                    .centerCrop()
                    .transform(new CircleTransformation(size))
                    .into(avatarTarget);
        }
    }

    @Override
    public String getChatTitle(int chatId) {
        return service.getChatTitle(chatId);
    }

    @Override
    public boolean isCoreConnected() {
        return isCoreAvailable();
    }

    @Override
    public Contact getContact(String contactId) {
        return service.getContact(contactId);
    }

    @Override
    public void showFragment(String tag, Bundle bundle, int containerId) {
        // A ChatScreenFragment is always created whatever the tag, and replace removes the
        // fragment already in the container.
        Fragment fragment = new ChatScreenFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * In-chat notice of a new message from the sender in body. A tap shows the new messages of this
     * chat (hide: the list is scrolled up) or opens the other chat.
     */
    @Override
    public void createNewMessageNotification(boolean hide, int notificationId, String body) {
        Contact contact = getContact(body);
        // body holds the sender's user id; the raw id is shown when there is no contact for it.
        String text = String.format(getString(R.string.notification_chat_message), contact != null ? contact.name() : body);
        messageNotice = Snackbar.make(findViewById(R.id.content_frame), text, Snackbar.LENGTH_LONG);
        messageNotice.getView().setOnClickListener(v -> {
            // The notice is closed before the view changes.
            messageNotice.dismiss();
            if (hide) {
                ChatScreenFragment fragment = chat();
                if (fragment != null) {
                    fragment.refreshChat();
                }
            } else {
                // Here notificationId is the other chat's id; updateContent then builds a fragment
                // for it because it differs from shownChatId.
                chatId = notificationId;
                updateContent();
            }
        });
        messageNotice.show();
    }

    @Override
    public void dismissChatNotification() {
        if (messageNotice != null) {
            messageNotice.dismiss();
        }
    }

    @Override
    public byte[] decryptMediaFile(String fileName) {
        return service.decryptMediaFile(fileName);
    }

    /**
     * The state is also kept in "chat_mute_state_<id>", which the chat list and notifications read.
     */
    @Override
    public void muteChat(int chatId, boolean mute) {
        // The service is told first, then the stored state and the toolbar mark are updated to
        // match.
        service.muteChat(new MuteChat(chatId, mute));
        sPrefs.edit().putBoolean("chat_mute_state_" + chatId, mute).apply();
        setToolbarStatus(mute);
    }

    /**
     * Notice for a chat with someone who is not a contact, with an action that opens the new
     * contact screen for that user.
     */
    @Override
    public void createUnknownContactNotification(String accountLogin, int chatId) {
        // Indefinite, so it stays until dismissUnknownContactNotification is called.
        unknownContactNotice = Snackbar.make(findViewById(R.id.content_frame), R.string.contacts_unknown, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.contacts_add, v -> {
                    Intent intent = new Intent(this, ContactDetailsActivity.class);
                    intent.putExtra("contact_is_new", true);
                    intent.putExtra("contact_username", accountLogin);
                    startActivity(setSkipPin(intent));
                });
        unknownContactNotice.show();
    }

    @Override
    public void dismissUnknownContactNotification() {
        if (unknownContactNotice != null) {
            unknownContactNotice.dismiss();
        }
    }

    @Override
    public boolean canSendChatFile(int size) {
        return service.canSendChatFile(size);
    }

    @Override
    public String decryptChatFileToFile(String file) {
        return service.decryptChatFileToFile(file);
    }

    @Override
    public void modifyDrawer(boolean isChat, String tag) {
        // isChat is ignored; only the title changes.
        setTitle(tag);
    }

    @Override
    public String getAccountLogin() {
        return service.getLogin();
    }

    @Override
    public boolean isGroupChat(int chatId) {
        return service.isGroupChat(chatId);
    }

    @Override
    public boolean isCallRunning() {
        // Unlike the other forwarders, this one allows a missing service and then answers false.
        return service != null && service.isCallRunning();
    }

    /**
     * Calls every member of the chat, as the chat list does, and opens the call screen.
     */
    @Override
    public void callUser(int chatId) {
        // Checked in this order: a running call first, then whether the service is online; either
        // one stops the call with a toast.
        if (isCallRunning()) {
            Toast.makeText(this, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!service.getStatus().equals(KryptCoreService.Status.ONLINE)) {
            Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] users = listChatUsers(chatId);
        // The dial request goes out on the EventBus with every member of the chat.
        EventBus.getDefault().post(new Dial(users));

        Intent intent = new Intent(this, CallScreenActivity.class);
        // Brings an existing call screen to the front instead of starting a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("call_is_incoming", false);
        // The members are joined into one comma-separated string.
        intent.putExtra("caller_username", Utilities.convertStringArrayToCommaSeparatedString(users));
        intent.putExtra("extra_chat_id", chatId);
        intent.putExtra("extra_chat_image", service.getChatImage(chatId));
        startActivity(setSkipPin(intent));
    }

    @Override
    public String[] listChatUsers(int chatId) {
        return service.listChatUsers(chatId);
    }

    @Override
    public int getChatTtl(int chatId) {
        return service.getChatTtl(chatId);
    }

    @Override
    public ChatMessage[] getChatHistory(int chatId, int fromIndex) {
        return service.getChatHistory(chatId, fromIndex);
    }

    @Override
    public int getChatFileSize(String fileKey) {
        return service.getChatFileSize(fileKey);
    }

    /**
     * As in MainActivity: every item is set to the flag, then the listed ids are shown.
     */
    @Override
    public void hideMenuItems(Menu menu, int[] ids, boolean show) {
        // Example: items A, B and C, ids {B} and show false hide A and C and show B; with show
        // true all three are shown. Each id is expected to be an item of menu.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(show);
        }
        for (int id : ids) {
            menu.findItem(id).setVisible(true);
        }
    }

    @Override
    public boolean isSystemChat(int chatId) {
        return service.isSystemChat(chatId);
    }

    @Override
    public void showDetailsScreen(int chatId, String title) {
        Intent intent = new Intent(this, ChatDetailsActivity.class);
        intent.putExtra("extra_chat_id", chatId);
        intent.putExtra("extra_chat_title", title);
        startActivity(setSkipPin(intent));
    }

    /*===| Chat broadcasts |===========================================================================*/

    @Override
    public void onChatPopulated() {
    }

    @Override
    public void onChatTypingCancel(int id, String name) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            fragment.toggleTypingStatus(id, name, false);
        }
    }

    @Override
    public void onChatTypingBegin(int id, String name) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            fragment.toggleTypingStatus(id, name, true);
        }
    }

    @Override
    public void onChatTtlChanged(int id, int ttl) {
        ChatScreenFragment fragment = chat();
        // Timer changes for other chats are ignored.
        if (fragment != null && id == chatId) {
            fragment.updateTimerValue();
        }
    }

    @Override
    public void onChatMessageUpdated(int id, int messageId) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            fragment.onChatMessageUpdated(id, messageId);
        }
    }

    @Override
    public void onChatMessageRemovedRemotely(int id, int messageId) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            fragment.onChatMessageRemovedRemotely(id, messageId);
        }
    }

    @Override
    public void onChatMessageReceived(int id, int messageId, String message) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            fragment.onChatMessageReceived(id, messageId, message);
        }
    }

    @Override
    public void onChatChanged(int id, String name) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            // Passes the changed chat's id, unlike the notice tap, which refreshes without one.
            fragment.refreshChat(id);
        }
    }

    @Override
    public void onChatDetailsChanged(int id) {
        ChatScreenFragment fragment = chat();
        // Only details of the shown chat refresh the toolbar.
        if (fragment != null && id == chatId) {
            fragment.refreshToolbar();
        }
    }

    @Override
    public void onFileReceived(int fileNumber, String name) {
    }

    /**
     * Arguments as the receiver passes them: chat id, message id, byte count, progress.
     */
    @Override
    public void onFileUploadDownloadProgress(int state, int filenum, String message, int fileNumber) {
        ChatScreenFragment fragment = chat();
        if (fragment != null) {
            // The byte count in message is not passed on; the fragment gets the chat id, the
            // message id and the progress.
            fragment.updateCellLoadProgress(state, filenum, fileNumber);
        }
    }

    @Override
    public void onShowMessage(String message) {
        // Text from the core is shown as a short toast.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
