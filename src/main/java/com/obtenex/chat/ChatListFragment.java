/*
 * Shows the user's chats as a list that is built off the main thread and refreshed on resume and
 * whenever an OnRemoveChat event arrives on the EventBus. refreshList asks any unfinished
 * PopulateListTask to cancel and starts a new one. Its background step reads chats, participants
 * and contacts through the host's MainInterface and turns each chat into a ChatListCell; its
 * main-thread step installs or updates the ChatListAdapter, or shows the empty-state text. A long
 * press opens a dialog of per-chat actions that either call the host directly or post action
 * events to the EventBus. onAttach casts the host activity to MainInterface, IBaseActivity and
 * LockableActivity, so the host must implement all three before any later step can use them.
 */
package com.obtenex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.action.AddToBlackList;
import com.pelravex.core.action.OnRemoveChat;
import com.pelravex.core.action.RemoveAllChats;
import com.pelravex.core.action.RemoveChat;
import com.pelravex.core.action.RemoveFromBlackList;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.settings.security.ILock;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.ShortcutController;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the adapter, the three host references captured in onAttach, the views found in
 * onCreateView and the most recently started PopulateListTask.
 */
public class ChatListFragment extends ListFragment {
    private static String TAG = "ChatListFragment";
    private ChatListAdapter chatAdapter;
    private MainInterface iMain;
    private IBaseActivity iBase;
    private ILock iLock;
    /**
     * The latest list-building task. refreshList and onDetach ask it to cancel if it has not
     * finished.
     */
    private PopulateListTask populateListTask;
    private TextView icNoData;
    private ProgressBar progressBar;
    /**
     * These fields hold the preview texts shown in place of the message for non-text last
     * messages. They are filled in onActivityCreated, so buildLastMessage depends on that having
     * run first.
     */
    private String IMAGE_SENT;
    private String IMAGE_RECEIVED;
    private String VIDEO_SENT;
    private String VIDEO_RECEIVED;
    private String LOCATION_SENT;
    private String LOCATION_RECEIVED;
    private String CONTACT_SENT;
    private String CONTACT_RECEIVED;
    private String DOCUMENT_SENT;
    private String DOCUMENT_RECEIVED;
    private String VOICE_SENT;
    private String VOICE_RECEIVED;
    /**
     * Created only on API 25 and later. It stays null otherwise, and the background task then
     * skips adding shortcuts.
     */
    private ShortcutController shortcutController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onRemoveChat receives events for the
        // whole fragment lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.obtenex.R.layout.list_fragment, container, false);
        ListView listView = view.findViewById(android.R.id.list);
        progressBar = view.findViewById(com.obtenex.R.id.progress_bar);
        icNoData = view.findViewById(com.obtenex.R.id.no_data);
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutController = new ShortcutController();
        }

        // Returning true consumes the long press, so a normal item click does not also open the
        // chat.
        listView.setOnItemLongClickListener((adapterView, view1, i, l) -> {
            contextMenu(view1, i);
            return true;
        });
        // This call uses iMain, so onAttach must already have run.
        iMain.getCurrentFragmentInNavigation(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        icNoData.setText(com.obtenex.R.string.chat_no_data);

        // Each string is resolved once here so that buildLastMessage can reuse it for every row.
        IMAGE_SENT = getResources().getString(com.obtenex.R.string.chat_picture_sent);
        IMAGE_RECEIVED = getResources().getString(com.obtenex.R.string.chat_picture_received);
        VIDEO_SENT = getResources().getString(com.obtenex.R.string.chat_video_sent);
        VIDEO_RECEIVED = getResources().getString(com.obtenex.R.string.chat_video_received);
        LOCATION_SENT = getResources().getString(com.obtenex.R.string.chat_location_sent);
        LOCATION_RECEIVED = getResources().getString(com.obtenex.R.string.chat_location_received);
        CONTACT_SENT = getResources().getString(com.obtenex.R.string.chat_contact_sent);
        CONTACT_RECEIVED = getResources().getString(com.obtenex.R.string.chat_contact_received);
        DOCUMENT_SENT = getResources().getString(com.obtenex.R.string.chat_document_sent);
        DOCUMENT_RECEIVED = getResources().getString(com.obtenex.R.string.chat_document_received);
        VOICE_SENT = getResources().getString(com.obtenex.R.string.chat_voice_sent);
        VOICE_RECEIVED = getResources().getString(com.obtenex.R.string.chat_voice_received);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list comes from the core through iMain, so nothing is reloaded until the core is
        // connected. Until then the list keeps whatever it showed before.
        if (iMain.isCoreConnected()) {
            refreshList();
            iMain.updateRecentCallsTab();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveChat(OnRemoveChat event) {
        // The event is delivered on the main thread, so refreshList can touch views directly.
        refreshList();
    }

    public void refreshList() {
        UILog.i(TAG, "Refresh list");

        // cancel(false) does not interrupt work that is already running. The old task stops at its
        // next isCancelled check in the row loop and returns null.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            populateListTask.cancel(false);
        }

        // The spinner appears only when no adapter is installed, which means the first load or
        // after an empty result. Later refreshes keep the current rows visible until the new ones
        // replace them.
        if (getListAdapter() == null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        populateListTask = new PopulateListTask();
        populateListTask.execute();
    }

    public String getContactName(String number) {
        // Falls back to the raw number when no contact matches, so an unknown sender shows as
        // their number.
        Contact contact = iMain.getContact(number);
        return (contact != null) ? contact.name() : number;
    }

    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The cell comes from the adapter, so the position refers to the last list that the task
        // delivered.
        final ChatListCell cell = (ChatListCell) chatAdapter.getItem(position);
        iMain.openChat(cell.chatId);
    }

    public void contextMenu(View view, int position) {
        final ChatListCell cell = (ChatListCell) chatAdapter.getItem(position);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.obtenex.R.layout.dialog_chat_list);
        Button call = dialog.findViewById(com.obtenex.R.id.call);
        Button edit = dialog.findViewById(com.obtenex.R.id.edit);
        Button block = dialog.findViewById(com.obtenex.R.id.block);
        Button unblock = dialog.findViewById(com.obtenex.R.id.unblock);
        Button delete = dialog.findViewById(com.obtenex.R.id.delete);

        for (int i = 0; i < 7; i++) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        // Decides which buttons stay visible. A chat with more than one participant hides edit,
        // block and unblock. Otherwise a blacklisted user gets unblock in place of block.
        // Otherwise a system chat hides everything except delete. The checks run in order, so a
        // blacklisted system chat takes the blacklist branch.
        String[] participants = iMain.listChatUsers(cell.chatId);
        if (participants.length > 1) {
            edit.setVisibility(View.GONE);
            block.setVisibility(View.GONE);
            unblock.setVisibility(View.GONE);
        } else if (iMain.isInBlackList(cell.username)) {
            block.setVisibility(View.GONE);
            unblock.setVisibility(View.VISIBLE);
        } else if (cell.isSystemChat) {
            call.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            block.setVisibility(View.GONE);
            unblock.setVisibility(View.GONE);
        }

        final Contact contact = iMain.getContact(cell.username);
        // The title and the edit label both depend on whether the username matches a saved
        // contact. A match gets the contact-details label and no match gets the add label.
        dialog.setTitle((contact != null ? contact.name() : cell.username));

        edit.setText((contact != null ? getResources().getString(com.obtenex.R.string.contacts_contact_details) : getResources().getString(com.obtenex.R.string.contacts_add)));
        edit.setOnClickListener(v -> {
            // The contact is looked up again at click time rather than reusing the one above, so
            // any change since the dialog opened is seen. The first argument is true when no
            // contact exists.
            final Contact editContact = iMain.getContact(cell.username);
            final ContactIntentAdapter intentAdapter = new ContactIntentAdapter(getActivity());
            intentAdapter.startContactActivity(
                    editContact == null,
                    cell.username,
                    (editContact != null ? editContact.name() : null),
                    (editContact != null ? editContact.icon() : null),
                    view.findViewById(com.obtenex.R.id.view_avatar)
            );
            dialog.dismiss();
        });

        call.setOnClickListener(v -> {
            // A chat with several participants dials all of them as one string joined with commas
            // by Utilities. A one-to-one chat dials only its username.
            if (iMain.listChatUsers(cell.chatId).length > 1) {
                iMain.dial(Utilities.convertStringArrayToCommaSeparatedString(iMain.listChatUsers(cell.chatId)), cell.chatId);
            } else {
                iMain.dial(cell.username, cell.chatId);
            }
            dialog.dismiss();
        });

        block.setOnClickListener(v -> {
            // This handler only shows progress and posts the request. The blocking itself is done
            // by whatever subscribes to AddToBlackList.
            iBase.showProgressDialog(getString(com.obtenex.R.string.contacts_block_process));
            EventBus.getDefault().post(new AddToBlackList(new String[]{cell.username}));
            dialog.dismiss();
        });

        unblock.setOnClickListener(view1 -> {
            iBase.showProgressDialog(getString(com.obtenex.R.string.contacts_unblock_process));
            EventBus.getDefault().post(new RemoveFromBlackList(cell.username));
            dialog.dismiss();
        });

        delete.setOnClickListener(v -> {
            // Deletion goes through a confirmation dialog first. Only that dialog posts RemoveChat
            // for this chat id.
            deleteChatDialog(cell.chatId, cell.name);
            dialog.dismiss();
        });

        dialog.show();
    }

    public void deleteChatDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The button labelled yes posts RemoveAllChats; the other button just closes the dialog.
        builder.setTitle(com.obtenex.R.string.chat_delete_all).setIcon(com.obtenex.R.drawable.ic_action_warning)
                .setMessage(com.obtenex.R.string.chat_delete_all_confirm).setCancelable(true)
                .setPositiveButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes, (dialog, which) -> {
                    EventBus.getDefault().post(new RemoveAllChats());
                    dialog.cancel();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void deleteChatDialog(final int chatId, final String name) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The chat name is inserted into the confirmation text with String.format, so a chat named
        // Team shows the confirm string formatted with Team.
        builder.setTitle(com.obtenex.R.string.chat_delete_entry).setIcon(com.obtenex.R.drawable.ic_action_warning)
                .setMessage(String.format(getString(com.obtenex.R.string.chat_delete_entry_confirm), name)).setCancelable(true)
                .setPositiveButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setNegativeButton(android.R.string.yes, (dialog, which) -> {
                    EventBus.getDefault().post(new RemoveChat(chatId));
                    dialog.cancel();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.obtenex.R.menu.chat_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem lockMenuItem = menu.findItem(com.obtenex.R.id.chat_list_lock);
        // The lock item is shown only when a PIN is set, and its icon then mirrors the current
        // lock state.
        if (iLock.isPinSet()) {
            lockMenuItem.setVisible(true);
            toggleLockItemIcon(lockMenuItem);
        } else {
            lockMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case com.obtenex.R.id.chat_list_new_chat:
                iMain.openChatBrowser();
                break;
            case com.obtenex.R.id.chat_list_add_contact:
                Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                // The intent is passed through iLock.setSkipPin, and the intent it returns is the
                // one that gets launched.
                intent = iLock.setSkipPin(intent);
                getActivity().startActivity(intent);
                break;
            case com.obtenex.R.id.chat_list_delete_all:
                deleteChatDialog();
                break;
            case com.obtenex.R.id.chat_list_lock:
                // The icon is refreshed right after toggling, so it shows the new state read back
                // from isAppLocked.
                iLock.toggleAppLocked();
                toggleLockItemIcon(item);
                break;
        }

        // Every item, handled here or not, still goes to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void toggleLockItemIcon(MenuItem item) {
        item.setIcon(iLock.isAppLocked()
               ? com.obtenex.R.drawable.ic_fluent_lock_closed_24_filled
               : com.obtenex.R.drawable.ic_fluent_lock_open_24_regular);
    }

    /**
     * Builds a row's preview from its type code. Code 11 delegates to buildNotificationMessage.
     * Code 10 gives a deletion notice, either the own-message text or one naming the sender. Codes
     * 1, 2, 3, 5, 6 and 7 each pick a sent or received string by sent(). Any other code shows
     * message() unchanged. For example, type 5 with sent() false yields VIDEO_RECEIVED.
     */
    private String buildLastMessage(ChatList model) {
        String lastMessage;
        switch (model.type()) {
            case 11:
                lastMessage = buildNotificationMessage(model);
                break;
            case 1:
                lastMessage = model.sent() ? IMAGE_SENT : IMAGE_RECEIVED;
                break;
            case 5:
                lastMessage = model.sent() ? VIDEO_SENT : VIDEO_RECEIVED;
                break;
            case 2:
                lastMessage = model.sent() ? LOCATION_SENT : LOCATION_RECEIVED;
                break;
            case 3:
                lastMessage = model.sent() ? CONTACT_SENT : CONTACT_RECEIVED;
                break;
            case 6:
                lastMessage = model.sent() ? DOCUMENT_SENT : DOCUMENT_RECEIVED;
                break;
            case 7:
                lastMessage = model.sent() ? VOICE_SENT : VOICE_RECEIVED;
                break;
            case 10:
                String name = getContactName(model.user());
                lastMessage = model.sent()
                        ? getString(com.obtenex.R.string.chat_delete_own_message_notification)
                        : String.format(getString(com.obtenex.R.string.chat_delete_message_notification), name);
                break;
            default:
                lastMessage = model.message();
                break;
        }
        return lastMessage;
    }

    /**
     * The actor is the "you" string for sent items, otherwise the contact name or number. A
     * notificationType other than 0, 1 or 2 leaves the empty string, so such a row shows no
     * preview text.
     */
    private String buildNotificationMessage(ChatList model) {
        String nickName = model.sent()
                ? getResources().getString(com.obtenex.R.string.you)
                : getContactName(model.user());
        String message = "";
        switch (model.notificationType()) {
            case 0:
                message = String.format(getResources().getString(com.obtenex.R.string.chat_title_change_sys_msg), nickName, model.chatTitle());
                break;
            case 1:
                message = String.format(getResources().getString(com.obtenex.R.string.chat_image_change_sys_msg), nickName);
                break;
            case 2:
                message = String.format(getResources().getString(com.obtenex.R.string.chat_screenshot_sys_msg), nickName);
                break;
        }
        return message;
    }

    /**
     * doInBackground builds the cells off the main thread, and onPostExecute runs on the main
     * thread and updates the views.
     */
    private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<ChatListCell>> {
        @Override
        protected ArrayList<ChatListCell> doInBackground(Void... params) {
            ArrayList<ChatListCell> cells = new ArrayList<>();
            ChatList[] models = iMain.getChatList();

            // A null chat list yields an empty result, which onPostExecute shows as the empty
            // state.
            if (models == null) {
                return cells;
            }
            // Collects the numbers of saved contacts, used below to flag rows whose first
            // participant is not a saved contact.
            Contact[] contactList = iMain.getContacts();
            final ArrayList<String> contactNumbersList = new ArrayList<>();
            for (Contact contact : contactList) {
                contactNumbersList.add(contact.number());
            }

            for (ChatList chatList : models) {
                if (isCancelled()) {
                    UILog.i(TAG, "refresh(), task canceled");
                    // Returning null rather than a partial list makes onPostExecute leave the
                    // current rows untouched.
                    return null;
                }
                final int chatId = chatList.group();
                final String[] chatUsers = iMain.listChatUsers(chatId);
                // Chats without participants are skipped, because every later step reads
                // chatUsers[0].
                if (chatUsers.length == 0) {
                    UILog.i(TAG, "refresh(), no users in chat " + chatId);
                    continue;
                }

                // The first participant supplies the default name and icon. An unmatched number
                // becomes the name, with a fixed placeholder string as the icon.
                Contact contact = iMain.getContact(chatUsers[0]);
                String name;
                String icon;
                if (contact != null) {
                    name = contact.name();
                    icon = contact.icon();
                } else {
                    name = chatUsers[0];
                    icon = "com.ui.default_icon_path";
                }

                boolean isGroupChat = chatList.isGroupChat();
                final boolean isSystemChat = chatList.isSystemChat();

                // Inside this branch the inner test is true exactly for group chats, because a
                // non-group chat that reaches here must be a system chat. Group chats get a title
                // and an image, while non-group system chats show the app name with an empty icon.
                // One-to-one chats skip the branch and keep the first participant's name and icon.
                if (isGroupChat || isSystemChat) {
                    if (isGroupChat || !isSystemChat) {
                        String chatName = iMain.getChatTitle(chatId);
                        // With no stored title, the name is built from the participants. Two users
                        // give "A, B", where B is the second user's contact name or number. Four
                        // users give "A + 3".
                        if (chatName == null || chatName.isEmpty()) {
                            if (chatUsers.length == 2) {
                                name = name + ", " + getContactName(chatUsers[1]);
                            } else {
                                name = name + " + " + (chatUsers.length - 1);
                            }
                        } else {
                            name = chatName;
                        }
                        final String chatImage = iMain.getChatImage(chatId);
                        if (chatImage != null && !chatImage.isEmpty()) {
                            // A stored image name is resolved inside ACC_FOLDER. Otherwise the
                            // path falls back to the chat id plus .jpg, so chat 42 gives
                            // ACC_FOLDER + "42.jpg".
                            icon = AppFolders.getInstance().ACC_FOLDER + chatImage;
                        } else {
                            icon = AppFolders.getInstance().ACC_FOLDER + chatId + ".jpg";
                        }
                    } else {
                        name = getResources().getString(com.obtenex.R.string.app_name);
                        icon = "";
                    }
                }

                final String date = Utilities.representDate(App.getInstance(), chatList.when());
                final String lastMessage = buildLastMessage(chatList);
                final boolean unknownContactInChatMember = !contactNumbersList.contains(chatUsers[0]);
                // The mute flag is stored per chat and defaults to false, so chat 42 is read from
                // the key "chat_mute_state_42".
                final SharedPreferences preferences = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
                boolean isMuted = preferences.getBoolean("chat_mute_state_" + chatId, false);
                ChatListCell cell = new ChatListCell(name, chatUsers[0], date, chatList.unread(), lastMessage, icon, chatId, unknownContactInChatMember, isMuted, isGroupChat, isSystemChat);
                cells.add(cell);
                // Shortcuts are added only for chats with exactly one participant, and only while
                // the controller reports room left. Chats earlier in list order therefore take the
                // available slots first.
                if (shortcutController != null && !shortcutController.exceededShortcutsCount() && chatUsers.length == 1) {
                    shortcutController.addChatShortcut(name, chatId, icon);
                }
            }

            return cells;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatListCell> cells) {
            // The spinner is hidden first, whatever the outcome of the checks below.
            progressBar.setVisibility(View.GONE);

            if (isCancelled()) {
                return;
            }

            if (cells == null) {
                return;
            }

            UILog.i(TAG, "Chats count: " + cells.size());

            // The adapter is created once and then fed new cells. An empty result removes it, so
            // the next refresh shows the spinner again and builds a new adapter.
            if (!cells.isEmpty()) {
                if (getListAdapter() == null) {
                    chatAdapter = new ChatListAdapter(cells, iMain);
                    setListAdapter(chatAdapter);
                } else {
                    chatAdapter.update(cells);
                    chatAdapter.notifyDataSetChanged();
                }
                if (icNoData != null) {
                    icNoData.setVisibility(View.GONE);
                }
            } else {
                setListAdapter(null);
                icNoData.setVisibility(View.VISIBLE);
            }
            // Unread totals are updated after every delivered list, including an empty one.
            iMain.updateUnreadMessagesInfo(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // All three casts share one catch, so a failure on any of them raises the same message.
        try {
            iMain = (MainInterface) activity;
            iBase = (IBaseActivity) activity;
            iLock = (LockableActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    @Override
    public void onDetach() {
        // Asks an unfinished task to stop, so it returns at its next isCancelled check and builds
        // no further rows after detaching.
        if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            UILog.i(TAG, "onDetach(), async task status: " + populateListTask.getStatus());
            populateListTask.cancel(false);
        }
        super.onDetach();
    }
}
