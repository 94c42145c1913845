/*
 * Lets the user pick contacts, or group chats as well when "is_group_shown" is set, and then opens
 * a chat with them, adds them to an existing chat, or forwards a message or media carried in the
 * launching intent to them. updateContent builds a list of cells from the service's contacts and,
 * in group mode, the group chats, and hands it to a multi-choice adapter. Each click toggles the
 * adapter's selection, copies the result into checkedUsernameList and restyles the toolbar.
 * openChat reads that list, may first ask for storage permissions under request code 205, and then
 * sends or navigates. onRequestPermissionsResult calls openChat again once the permission is
 * granted.
 */
package com.obtenex.contacts.browser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.action.SendChatMessage;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactMultiChoiceAdapterRedesigned;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.media.MediaHelper;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.DividerItemDecoration;
import com.obtenex.utilities.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class ChatBrowserActivity extends LockableActivity implements IContactBaseAdapter, ContactMultiChoiceAdapterRedesigned.ContactAdapterListener {
    private RecyclerView recyclerView;
    private TextView icNoData;
    /**
     * 0 means no existing chat: selected users get a new chat or a forwarded message. Any other
     * value is a chat whose members are hidden from the list and to which the selection is added.
     */
    private int chatID = 0;
    private boolean isGroupShown;
    private Uri cameraPhotoUri;
    private ContactMultiChoiceAdapterRedesigned chatBrowserAdapterRedesigned;
    /**
     * Indexed by adapter position in editCheckedUsernameList, so it must stay in the same order as
     * the cells given to the adapter.
     */
    private ArrayList<ContactBaseCell> cellArrayList = new ArrayList<>();
    /**
     * Holds a contact's number for contact cells, and the ", "-joined member list for group cells,
     * which openChat looks up in newChatIds.
     */
    private ArrayList<String> checkedUsernameList = new ArrayList<>();
    private boolean isItemSelected;
    /**
     * Maps a group's ", "-joined member numbers to its chat id, so openChat reuses that group
     * rather than opening a new chat for the joined string.
     */
    private HashMap<String, Integer> newChatIds = new HashMap<>();
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_chat_browser);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        // Only the RecyclerView is used here, so the layout's ListView is hidden.
        findViewById(android.R.id.list).setVisibility(View.GONE);
        icNoData = findViewById(R.id.no_data);
        chatBrowserAdapterRedesigned = new ContactMultiChoiceAdapterRedesigned(this, this::onItemClicked, this);
        icNoData.setText(R.string.contacts_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Hidden until something is selected; changeToolbarLook(true, …) shows it again.
        findViewById(R.id.btn_start_chat).setVisibility(View.GONE);
        findViewById(R.id.btn_start_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
    }

    @Override
    public void updateContent() {
        // Extras are read here rather than in onCreate, so chatID, isGroupShown and cameraPhotoUri
        // are only set once updateContent has run.
        chatID = getIntent().getIntExtra("extra_chat_id", 0);
        isGroupShown = getIntent().getBooleanExtra("is_group_shown", false);
        cameraPhotoUri = getIntent().getParcelableExtra("cam_photo_uri");
        if (isGroupShown) {
            TextView v = findViewById(R.id.username_view);
            v.setText(R.string.choose_contact_or_group);
        }

        Contact[] contacts = service.getContacts();
        if (contacts.length == 0) {
            icNoData.setVisibility(View.VISIBLE);
            return;
        }

        List<String> usersInChat = new ArrayList<>();
        if (chatID != 0) {
            usersInChat = new ArrayList<>(Arrays.asList(service.listChatUsers(chatID)));
        }
        // "#1" is always excluded, along with the current members of chatID when it is non-zero.
        usersInChat.add("#1");

        String previous = "";
        // A section cell is added whenever a contact's first letter differs, ignoring case, from
        // the last added contact's. For example, Anna, Ben, bob gives A, Anna, B, Ben, bob. The
        // headers are only correct if contacts arrive grouped by first letter, and each name must
        // be non-empty or substring(0, 1) throws.
        for (Contact c : contacts) {
            String alphabet = c.name().substring(0, 1).toUpperCase();
            if (usersInChat.contains(c.number())) {
                // Skipped contacts do not update previous, so the next header is still compared
                // against the last contact that was shown.
                continue;
            }

            if (!previous.equalsIgnoreCase(alphabet)) {
                cellArrayList.add(new ContactBaseCell.ContactSectionCell(alphabet));
            }
            cellArrayList.add(new ContactBaseCell.CheckableContactCell(c.name(), c.number(), c.icon()));

            previous = c.name().substring(0, 1).toUpperCase();
        }

        if (isGroupShown) {
            for (ChatList chatListItem : service.getChatList()) {
                if (chatListItem.isGroupChat()) {
                    int chatId = chatListItem.group();
                    String[] chatUsers = service.listChatUsers(chatId);
                    // For members "111", "222", "333" the key is "111, 222, 333". The same string
                    // becomes the cell's username, which ties a selected group cell back to its
                    // chat id.
                    String chatUsersNumbersString = TextUtils.join(", ", chatUsers);
                    newChatIds.put(chatUsersNumbersString, chatId);
                    // Takes the first member as the base of the generated title, so each group
                    // chat is expected to have at least one member.
                    Contact contact = service.getContact(chatUsers[0]);
                    String name;
                    if (contact != null) {
                        name = contact.name();
                    } else {
                        name = chatUsers[0];
                    }
                    String chatName = service.getChatTitle(chatId);
                    if (chatName == null || chatName.isEmpty()) {
                        // With no stored title, two members give "Anna, Ben". Five members give
                        // "Anna + 4", the first member's name plus the count of the others.
                        if (chatUsers.length == 2) { //check for 1by1 chat
                            chatName = name + ", " + getContactName(chatUsers[1]);
                        } else {
                            chatName = name + " + " + (chatUsers.length - 1);
                        }
                    }
                    String chatPhoto = service.getChatImage(chatId);
                    String imagePath;
                    // Uses the stored chat image name if there is one, otherwise "<chatId>.jpg",
                    // both under ACC_FOLDER.
                    if (chatPhoto != null && !chatPhoto.isEmpty()) {
                        imagePath = AppFolders.getInstance().ACC_FOLDER + chatPhoto;
                    } else {
                        imagePath = AppFolders.getInstance().ACC_FOLDER + chatId + ".jpg";
                    }

                    cellArrayList.add(new ContactBaseCell.CheckableContactCell(chatName, chatUsersNumbersString, imagePath, chatId));
                }
            }
            Comparator<ContactBaseCell> compByName = new Comparator<ContactBaseCell>() {
                @Override
                public int compare(ContactBaseCell first, ContactBaseCell second) {
                    return first.name.compareToIgnoreCase(second.name);
                }
            };
            // Sorting by name, ignoring case, mixes the group cells in among the contact cells. It
            // only happens in group mode.
            Collections.sort(cellArrayList, compByName);
        }

        // Also covers the case where every contact was filtered out above.
        icNoData.setVisibility(cellArrayList.isEmpty() ? View.VISIBLE : View.GONE);
        chatBrowserAdapterRedesigned.setCells(cellArrayList);
        if (isGroupShown) {
            chatBrowserAdapterRedesigned.setService(service);
            chatBrowserAdapterRedesigned.setEncryptedAvatarPath(true);
        }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setAdapter(chatBrowserAdapterRedesigned);
    }

    public void openChat() {
        // service is null until the base activity has it, so nothing can be sent yet.
        if (service == null) {
            return;
        }

        // Only share intents need media read access. Request code 205 is the one
        // onRequestPermissionsResult checks, so a grant calls this method again.
        if (Objects.equals(getIntent().getAction(), Intent.ACTION_SEND)) {
            if (!PermissionUtils.checkRequestReadExternalStorage(Build.VERSION_CODES.TIRAMISU, null, this, 205)) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
                    PermissionUtils.requestPermissions(this, getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.rp_storage), 205,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO});
                    return;
                }
            }
        }

        if (checkedUsernameList.size() == 0) {
            Toast.makeText(this, R.string.empty_selection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Snapshot of the selection: contact numbers and, in group mode, ", "-joined group keys.
        final String[] nums = checkedUsernameList.toArray(new String[checkedUsernameList.size()]);

        int chatId = 0;
        int msgType = 0;
        if (chatID == 0) {
            if (isGroupShown) {
                // Each selected entry is handled on its own. A group key reuses its existing chat
                // id, and any other number gets a one-to-one chat from service.openChat, so every
                // recipient gets a separate copy.
                for (String num : nums) {
                    if (newChatIds.containsKey(num)) {
                        chatId = newChatIds.get(num);
                    } else {
                        chatId = service.openChat(new String[]{num});
                    }
                    Bundle b = getIntent().getExtras();
                    if (b != null && !b.isEmpty()) {
                        // Nothing is forwarded unless the intent carries "extra_message_content".
                        String msgText = b.getString("extra_message_content");
                        if (msgText != null) {
                            msgType = b.getInt("extra_message_type");
                            if (b.getBoolean("extra_is_media", false)) {
                                //if file is encrypted
                                if (b.getBoolean("extra_file_is_encrypted", true)) {
                                    // Only the last path segment is kept and looked up under
                                    // ACC_FOLDER, so "a/b/x.jpg" becomes ACC_FOLDER + "x.jpg". If
                                    // decryption returns null, the method returns before finish()
                                    // and recipients later in the loop get nothing.
                                    final String[] parts = msgText.split("/");
                                    String fileName = parts[parts.length - 1];
                                    String path = AppFolders.getInstance().ACC_FOLDER + fileName;
                                    msgText = service.decryptChatFileToFile(path);
                                    if (msgText == null)
                                        return;
                                }
                                // 7 audio, 1 image, 5 video, 6 file
                                switch (msgType) {
                                    case 7:
                                        MediaHelper.getInstance().sendAudio(msgText, chatId);
                                        break;
                                    case 1:
                                        MediaHelper.getInstance().sendImage(msgText, chatId);
                                        break;
                                    case 5:
                                        MediaHelper.getInstance().sendVideo(msgText, chatId);
                                        break;
                                    case 6:
                                        String fileName = b.getString("extra_message_file_name");
                                        MediaHelper.getInstance().sendDoc(msgText, chatId, fileName);
                                        break;
                                }
                            } else {
                                // A camera photo URI takes precedence over the text content and is
                                // sent as an image.
                                if(cameraPhotoUri!=null) {
                                    MediaHelper.getInstance().sendImage(cameraPhotoUri, chatId);
                                } else {
                                    EventBus.getDefault().post(new SendChatMessage(chatId, msgText, msgType, null));
                                }
                            }
                        }
                    }
                }
                // The forwarding toast is not shown when a camera photo was sent.
                if(cameraPhotoUri==null) {
                    Toast.makeText(this, R.string.chat_chat_message_message_forwarding, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Outside group mode all selected numbers go into a single chat, opened with one
                // call.
                chatId = service.openChat(nums);
                Bundle b = getIntent().getExtras();
                if (b != null && !b.isEmpty()) {
                    String msgText = b.getString("extra_message_content");
                    if (msgText != null) {
                        msgType = b.getInt("extra_message_type");
                        if (b.getBoolean("extra_is_media", false)) {
                            //if file is encrypted
                            if (b.getBoolean("extra_file_is_encrypted", true)) {
                                final String[] parts = msgText.split("/");
                                String fileName = parts[parts.length - 1];
                                String path = AppFolders.getInstance().ACC_FOLDER + fileName;
                                msgText = service.decryptChatFileToFile(path);
                                if (msgText == null)
                                    return;
                            }
                            switch (msgType) {
                                case 7:
                                    MediaHelper.getInstance().sendAudio(msgText, chatId);
                                    break;
                                case 1:
                                    MediaHelper.getInstance().sendImage(msgText, chatId);
                                    break;
                                case 5:
                                    MediaHelper.getInstance().sendVideo(msgText, chatId);
                                    break;
                                case 6:
                                    String fileName = b.getString("extra_message_file_name");
                                    MediaHelper.getInstance().sendDoc(msgText, chatId, fileName);
                                    break;
                            }
                        } else {
                            EventBus.getDefault().post(new SendChatMessage(chatId, msgText, msgType, null));
                        }
                    }
                }
            }
        } else {
            // The id returned here is the one ChatActivity is opened with below.
            chatId = service.addUsersToChat(chatID, nums);
        }

        // Outside group mode the chosen chat is opened, and CLEAR_TOP reuses an existing
        // ChatActivity on the back stack.
        if (!isGroupShown) {
            Intent i = new Intent(this, ChatActivity.class);
            i.setAction("action_chat");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("lock_tmp_folder", true);
            i.putExtra("extra_chat_id", chatId);
            startActivity(setSkipPin(i));
        } else {
            if (isGroupShown) {
                // msgType keeps the last value read in the loop and stays 0 when no message was
                // forwarded, so RESULT_OK is set only after forwarding a video (type 5).
                if (msgType == 5) {
                    Intent i = new Intent();
                    i.putExtra("lock_tmp_folder", true);
                    i.putExtra("sending_video", true);
                    setResult(RESULT_OK, i);
                }
            }
        }
        finish();
    }

    @Override
    public int getAvatarColorFilter(final String number) {
        // The avatar colour comes from the service, keyed by the number.
        return service.getRandomNumber(number);
    }

    public String getContactName(String number) {
        final Contact contact = service.getContact(number);
        // Falls back to the raw number for numbers with no saved contact.
        return (contact != null) ? contact.name() : number;
    }

    @Override
    public void onItemClicked(int position) {
        // The adapter selection must be toggled first, because editCheckedUsernameList reads it to
        // decide whether to add or remove.
        toggleSelection(position);
        editCheckedUsernameList(position);
    }

    @Override
    public void onBackPressed() {
        // With a selection active, Back clears it and resets the toolbar instead of leaving the
        // screen.
        if (isItemSelected) {
            chatBrowserAdapterRedesigned.clearSelections();
            isItemSelected = false;
            checkedUsernameList.clear();
            changeToolbarLook(false, 0);
        } else {
            super.onBackPressed();
        }
    }

    private void toggleSelection(int pos) {
        chatBrowserAdapterRedesigned.toggleSelection(pos);
        // The adapter's count drives the toolbar, so deselecting the last item returns it to its
        // normal look.
        int count = chatBrowserAdapterRedesigned.getSelectedItemCount();
        if (count == 0) {
            isItemSelected = false;
            changeToolbarLook(false, 0);
        } else {
            isItemSelected = true;
            changeToolbarLook(true, count);
        }
    }

    public void changeToolbarLook(boolean isActionMode, int checkedItemsCount) {
        if (isActionMode) {
            findViewById(R.id.btn_start_chat).setVisibility(View.VISIBLE);
            TextView v = findViewById(R.id.username_view);
            // In action mode the title shows the number of selected items, such as "3".
            v.setText(checkedItemsCount + "");
            RelativeLayout toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_action_mode));
        } else {
            findViewById(R.id.btn_start_chat).setVisibility(View.GONE);
            if (isGroupShown) {
                TextView v = findViewById(R.id.username_view);
                v.setText(R.string.choose_contact_or_group);
            } else {
                TextView v = findViewById(R.id.username_view);
                v.setText(R.string.choose_contact);
            }
            RelativeLayout toolbar = findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        }
    }

    /**
     * Only contact-type cells change the list, so section headers are ignored. A second add of the
     * same username is possible, and remove drops only the first match.
     */
    public void editCheckedUsernameList(int pos) {
        // view type 0 is a checkable contact cell
        if (chatBrowserAdapterRedesigned.getItemViewType(pos) == ContactMultiChoiceAdapterRedesigned.TYPE_CONTACT) {
            ContactBaseCell.CheckableContactCell cell = (ContactBaseCell.CheckableContactCell) cellArrayList.get(pos);
            if (chatBrowserAdapterRedesigned.isItemSelected(pos)) {
                checkedUsernameList.add(cell.username);
            } else {
                checkedUsernameList.remove(cell.username);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 205) {
            // Only the first result is checked, and openChat runs only if it was granted.
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openChat();
                }
            }
        }
    }
}
