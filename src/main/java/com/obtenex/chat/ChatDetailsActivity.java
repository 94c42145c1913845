/*
 * Shows and edits one chat, chosen by the "extra_chat_id" intent extra: its title, avatar,
 * participants and mute state, with actions to add users, open media, change appearance, leave the
 * chat and start a call. onCreate binds the list header views, postpones the enter transition and
 * registers the photo picker. updateContent runs once the service is available: it loads chat
 * details, shows the avatar (which resumes the transition), restores mute state and wires the
 * buttons, and onResume repeats the detail load. updateChatDetails sets avatarPath, isGroupChat,
 * isUnknownContact and username, which displayAvatar, createAvatar and startCall then read. A new
 * avatar goes through picker, then cropImage, then the crop result in onActivityResult, then
 * createAvatar, which saves a JPEG and reports it to the service.
 */
package com.obtenex.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.action.Dial;
import com.pelravex.core.action.LeaveAndDeleteChat;
import com.pelravex.core.action.MuteChat;
import com.obtenex.App;
import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.croplib.Crop;
import com.obtenex.media.mediagallery.MediaGalleryActivity;
import com.obtenex.media.picasso.ByteArrayRequestHandler;
import com.obtenex.settings.chat.SettingsChatActivity;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements IContactBaseAdapter so the participant adapter can ask this screen for each member's
 * avatar color.
 */
public class ChatDetailsActivity extends LockableActivity implements IContactBaseAdapter {

	private final String TAG = "ChatDetailsActivity";
	/**
	 * Passed when a participant's contact screen is opened; an OK result carrying the "back" extra
	 * sets isBackFromContactDetails.
	 */
	public static final int REQUEST_CODE = 1;

	/**
	 * createAvatar resizes the cropped image to 400 by 400 before saving it.
	 */
	private final int AVATAR_WH = 400; // width and height of avatar to save

	private int chatId;
	private String username;
	private boolean isGroupChat;
	private boolean isUnknownContact;
	/**
	 * Set in onActivityResult and cleared by the next onResume, so one return from a contact
	 * screen skips one detail refresh.
	 */
	private boolean isBackFromContactDetails;
	private boolean isMuted = false;
	/**
	 * Stays empty until updateChatDetails runs; for group chats it is always a path under
	 * ACC_FOLDER, even before the file exists, so createAvatar has a place to write.
	 */
	private String avatarPath = ""; // avatar path of the chat
	private Picasso picasso;
	/**
	 * Held in a field because Picasso keeps only a weak reference to a Target, and a local one
	 * could be collected before its callback fires.
	 */
	private Target picassoTarget;
	private TextView chatParticipantsHeader;
	private ListView chatMembersList;
	private ImageView avatarView;
	private View btnCall;
	private TextView titleView, muteView;
	private FrameLayout backButton, leaveChatButton;
	private LinearLayout addUsersButton, chatMediaButton, changeTitleButton, muteButton, chatAppearanceButton;
	/**
	 * Filled by registerPickPhoto during onCreate, because result launchers have to be registered
	 * before the activity starts.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the content is laid out under the status bar, where the
		// slide transition below expects it.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_details);

		// Handlers to layout views
		View header = getLayoutInflater().inflate(R.layout.chat_details_header_view, null);
		chatMembersList = (ListView) findViewById(R.id.chat_participants_list);
		// The header scrolls with the participants; it is added before any adapter is set, which
		// older ListView versions require.
		chatMembersList.addHeaderView(header);
		avatarView = (ImageView) header.findViewById(R.id.avatar_view);
		changeTitleButton = (LinearLayout) header.findViewById(R.id.name_layout);
		titleView = (TextView) header.findViewById(R.id.name_view);
		backButton = (FrameLayout) header.findViewById(R.id.btn_back);
		leaveChatButton = (FrameLayout) header.findViewById(R.id.btn_delete);
		addUsersButton = (LinearLayout) header.findViewById(R.id.add_users_layout);
		chatMediaButton = (LinearLayout) header.findViewById(R.id.chat_media_layout);
		muteButton = (LinearLayout) header.findViewById(R.id.mute_layout);
		muteView = (TextView) header.findViewById(R.id.mute_view);
		chatAppearanceButton = (LinearLayout) header.findViewById(R.id.settings_appearance_layout);
		chatParticipantsHeader = (TextView) header.findViewById(R.id.chat_participants_header);
		btnCall = header.findViewById(R.id.btn_call);
		btnCall.setVisibility(View.VISIBLE);

		// Set chat attributes by intent
		chatId = getIntent().getIntExtra("extra_chat_id", 0);
		// A zero id means the extra is missing; returning here skips Picasso, the transitions and
		// picker registration.
		if (chatId == 0) {
			UILog.d(TAG, "Unknown chat. Closing..");
			finish();
			return;
		}
		String chatTitle = getIntent().getStringExtra("extra_chat_title");
		titleView.setText(chatTitle);
		picasso = Picasso.with(App.getInstance());

		// The enter transition waits until the avatar is drawn; the callback in updateContent
		// resumes it after both a successful and a failed load.
		ActivityCompat.postponeEnterTransition(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.window_slide_under_statusbar);
			// The avatar view is excluded from the slide, so it is not moved with the rest of the
			// window.
			transition.excludeChildren(avatarView.getId(), true);
			getWindow().setEnterTransition(transition);
			getWindow().setExitTransition(transition);
		}
		registerPickPhoto();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the service is still null, updateContent does the first load once it arrives.
		if (service != null && !isBackFromContactDetails) {
			updateChatDetails();
		}
		isBackFromContactDetails = false;
	}

	@Override
	public void updateContent() {
		UILog.i(TAG, "updateContent()");
		// Without the service nothing here can load, so the screen closes through its exit
		// transition.
		if (service == null) {
			supportFinishAfterTransition();
			return;
		} else {
			updateChatDetails();
		}
		displayAvatar(new Callback() {
			@Override
			public void onSuccess() {
				ActivityCompat.startPostponedEnterTransition(ChatDetailsActivity.this);
			}
			@Override
			public void onError() {
				ActivityCompat.startPostponedEnterTransition(ChatDetailsActivity.this);
			}
		});
		// Mute state is kept per chat under a key such as "chat_mute_state_42" for chat 42,
		// defaulting to unmuted.
		isMuted = App.getInstance().getSharedPreferences("ssprefs", 0).getBoolean("chat_mute_state_" + chatId, false);
		updateMuteHint();
		// Listeners are attached here rather than in onCreate because their handlers call into the
		// service.
		setButtonListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Cancelled picks and crops are ignored, leaving the avatar unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE:
					isBackFromContactDetails = result.getBooleanExtra("back", false);
					break;
				case 9162:
					// Handle image from gallery
					UILog.i(TAG, "onActivityResult(), REQUEST_PICK");
					// Code 9162 is the gallery path started by changeAvatar; the photo picker path
					// goes straight to cropImage from registerPickPhoto.
					cropImage(result.getData());
					break;
				case 6709:
					// Handle cropped image
					UILog.i(TAG, "onActivityResult(), REQUEST_CROP");
					createAvatar(result);
					break;
			}
		}
	}



	/*===| Other Methods |===========================================================================*/

	private void updateChatDetails() {
		String[] members = service.listChatUsers(chatId);
		isGroupChat = service.isGroupChat(chatId);
		if (!isGroupChat) {
			// In a one-to-one chat the first listed user is taken as the other party.
			username = members[0];
			Contact contact = service.getContact(username);
			// An unknown contact gets an empty avatar path, so displayAvatar falls back to the
			// unknown-contact placeholder.
			isUnknownContact = contact == null;
			avatarPath = contact != null ? contact.icon() : "";
			// One-to-one chats cannot be renamed, re-imaged, left or extended, so those controls
			// are disabled or hidden and the participant list is emptied.
			changeTitleButton.setEnabled(false);
			avatarView.setEnabled(false);
			leaveChatButton.setVisibility(View.GONE);
			addUsersButton.setVisibility(View.GONE);
			chatParticipantsHeader.setVisibility(View.GONE);
			findViewById(R.id.name_edit_separator).setVisibility(View.GONE);
			findViewById(R.id.name_edit_marker).setVisibility(View.GONE);
			findViewById(R.id.avatar_edit_marker).setVisibility(View.GONE);
			chatMembersList.setAdapter(null);
		} else {
			// The member count fills the header string, for example 3 members give "3".
			chatParticipantsHeader.setText(String.format(getString(R.string.chat_participants), String.valueOf(members.length)));
			setParticipantsList(members);
			String avatar = service.getChatImage(chatId);
			// A server-side image name is placed under ACC_FOLDER; otherwise the path is built
			// from the id, so chat 42 becomes ACC_FOLDER + "42.jpg".
			if (avatar != null && !avatar.isEmpty()) {
				avatarPath = AppFolders.getInstance().ACC_FOLDER + avatar;
			} else {
				avatarPath = AppFolders.getInstance().ACC_FOLDER + chatId + ".jpg";
			}
		}
	}

	private void displayAvatar(Callback callback) {
		UILog.i(TAG, "displayAvatar: " + avatarPath);
		RequestCreator rq;
		// Group avatar files are read through service.decryptMediaFile and handed to a separate
		// Picasso instance built with a ByteArrayRequestHandler, while one-to-one avatars load
		// straight from the file.
		if (Utilities.fileExists(avatarPath)) {
			if (isGroupChat) {
				rq = new Picasso.Builder(App.getInstance())
								.addRequestHandler(new ByteArrayRequestHandler(service.decryptMediaFile(avatarPath))).build()
								.load(new File("")).fit().centerCrop();
			} else {
				rq = picasso.load(new File(avatarPath)).fit().centerCrop();
			}
		} else {
			// Holds a color value, not a resource id: both branches pass it straight to
			// setBackgroundColor.
			int colorResId;
			if (!isGroupChat) {
				if (!isUnknownContact) {
					rq = picasso.load(R.drawable.ic_default_contact_big).fit().centerInside();
					colorResId = service.getRandomNumber(username);
				} else {
					rq = picasso.load(R.drawable.ic_unknown_contact_big).fit().centerInside();
					colorResId = ContextCompat.getColor(this, R.color.bg_secondary);
				}
			} else {
				rq = picasso.load(R.drawable.ic_default_group_contact_big).fit().centerInside();
				colorResId = service.getRandomNumber(chatId);
			}
			// The background color is set only for placeholders, which use centerInside and leave
			// it visible around the icon.
			avatarView.setBackgroundColor(colorResId);
		}
		// The callback is null when called from removeAvatar or createAvatar, where no transition
		// is pending.
		rq.into(avatarView, callback);
	}

	/**
	 * Every action except appearance, back and call first checks the network and shows a toast
	 * when offline; startCall makes its own status check.
	 */
	private void setButtonListeners() {
		avatarView.setOnClickListener(view -> {
			if (Utilities.isNetworkActive(this)) {
				showAvatarDialog();
			} else {
				Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
			}
		});
		changeTitleButton.setOnClickListener(view -> {
			if (Utilities.isNetworkActive(this)) {
				showNameInput();
			} else {
				Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
			}
		});
		addUsersButton.setOnClickListener(view -> {
			if (Utilities.isNetworkActive(this)) {
				Intent intent = new Intent(this, ChatBrowserActivity.class);
				intent.putExtra("extra_chat_id", chatId);
				startActivity(setSkipPin(intent));
			} else {
				Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
			}
		});
		chatMediaButton.setOnClickListener(view -> {
			if (Utilities.isNetworkActive(this)) {
				Intent intent = new Intent(this, MediaGalleryActivity.class);
				intent.putExtra("extra_chat_id", chatId);
				startActivity(setSkipPin(intent));
			}  else {
				Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
			}
		});
		muteButton.setOnClickListener(view -> {
			if (Utilities.isNetworkActive(this)) {
				// Unmuting happens at once, while muting asks for confirmation first.
				if (isMuted) {
					muteChat(false);
				} else {
					showMuteChatDialog();
				}
			} else {
				Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
			}
		});
		leaveChatButton.setOnClickListener(view -> {
			if (Utilities.isNetworkActive(this)) {
				showLeaveChatDialog();
			}  else {
				Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
			}
		});
		chatAppearanceButton.setOnClickListener(view -> {
			Intent intent = new Intent(this, SettingsChatActivity.class);
			startActivity(setSkipPin(intent));
		});
		// supportFinishAfterTransition plays the exit transition before closing.
		backButton.setOnClickListener(view -> supportFinishAfterTransition());
		btnCall.setOnClickListener(view -> startCall());
	}

	private void showAvatarDialog() {
		final Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.dialog_change_self_image);
		final Button btnChange = (Button) myDialog.findViewById(R.id.btn_image_change);
		final Button btnDelete = (Button) myDialog.findViewById(R.id.btn_image_delete);
		btnDelete.setVisibility(View.GONE);
		if (!Utilities.fileExists(avatarPath)) {
			btnDelete.setVisibility(View.GONE);
		}
		btnChange.setOnClickListener(view -> {
			// Change goes through the photo picker route, changeAvatarAPI33, and the dialog is
			// dismissed once the picker is launched.
			changeAvatarAPI33();
			myDialog.dismiss();
		});
		btnDelete.setOnClickListener(view -> {
			removeAvatar();
			myDialog.dismiss();
		});
		myDialog.show();
	}

	private void showNameInput() {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_contact_name_input, null, false);
		final TextInputLayout inputLayout = (TextInputLayout) dialogView.findViewById(R.id.name_input_layout);
		final TextInputEditText input = (TextInputEditText) dialogView.findViewById(R.id.name_input);
		inputLayout.setErrorEnabled(true);
		String title = titleView.getText().toString();
		// The current title is pre-filled so the user edits it instead of retyping it.
		if (!TextUtils.isEmpty(title)) {
			input.setText(title);
		}
		// The buttons get null listeners here and real ones in onShow, so an invalid title keeps
		// the dialog open instead of closing it automatically.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnShowListener(dialogInterface -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
				String input1 = input.getText().toString();
				if (isChatTitleValid(input1, inputLayout)) {
					updateChatTitle(input1);
					dialog.dismiss();
				}
			});
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
		});
		// The keyboard's Done action runs the same validation and consumes the event; other
		// actions pass through.
		input.setOnEditorActionListener((textView, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				String input1 = input.getText().toString();
				if (isChatTitleValid(input1, inputLayout)) {
					updateChatTitle(input1);
					dialog.dismiss();
				}
				return true;
			} else {
				return false;
			}
		});
		if (dialog.getWindow() != null) {
			// Opens the soft keyboard together with the dialog.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		dialog.show();
	}

	public void showMuteChatDialog() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(R.string.chat_menu_mute)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(getResources().getString(R.string.chat_menu_mute_confirm))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(android.R.string.cancel),
						(dialog, id) -> dialog.cancel())
				.setNegativeButton (getResources().getString(R.string.chat_menu_mute_yes),
						(dialog, id) -> {
							muteChat(true);
							dialog.cancel();
						});
		confirmDialog.create().show();
	}

	public void showLeaveChatDialog() {
		String title = titleView.getText().toString();
		String confirmationMsg = String.format(getResources().getString(R.string.chat_menu_leave_chat_confirm), title);
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(R.string.chat_menu_leave_chat)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(confirmationMsg)
				.setCancelable(true)
				.setPositiveButton(android.R.string.no,
						(dialog, id) -> dialog.cancel())
				.setNegativeButton (android.R.string.yes,
						(dialog, id) -> {
							// Leaving is posted as an event, then MainActivity is started with a
							// cleared task, so this chat's screens leave the back stack.
							EventBus.getDefault().post(new LeaveAndDeleteChat(chatId));
							Intent intent = new Intent(this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							supportFinishAfterTransition();
							dialog.cancel();
						});
		confirmDialog.create().show();
	}

	private void setParticipantsList(String[] members) {
		final ArrayList<ContactBaseCell> cells = new ArrayList<>();
		UILog.i(TAG, "setParticipantsList(): " + members.length);
		for (String member : members) {
			Contact contact = service.getContact(member);
			// A member without a contact entry is listed by raw username and has no avatar path.
			String name = contact == null ? member : contact.name();
			String avatarPath = contact == null ? null : contact.icon();
			cells.add(new ContactBaseCell.ContactCell(name, member, avatarPath));
		}
		ContactSingleChoiceAdapter adapter = new ContactSingleChoiceAdapter(this);
		adapter.setCells(cells);
		chatMembersList.setAdapter(adapter);
		chatMembersList.setOnItemClickListener((parent, view, position, id) -> {
			// parent.getAdapter() returns the adapter that wraps the header, so getItem(position)
			// already accounts for the header row.
			ContactBaseCell.ContactCell cell = (ContactBaseCell.ContactCell) parent.getAdapter().getItem(position);
			Contact contact = service.getContact(cell.username);
			// The avatar view and REQUEST_CODE go to the contact screen, and its result comes back
			// through onActivityResult.
			new ContactIntentAdapter(this).startContactActivity(contact == null, cell.username, cell.name, cell.avatarPath,
							view.findViewById(R.id.view_avatar), REQUEST_CODE);
		});
	}

	private void updateChatTitle(String title) {
		// The service is updated first, then the local title view.
		service.setChatTitle(chatId, title);
		titleView.setText(title);
	}

	public void changeAvatarAPI33() {
		// If the permission check fails nothing is launched; 205 is the same request code
		// changeAvatar uses.
		if (!PermissionUtils.checkRequestReadExternalStorage(Build.VERSION_CODES.R, null, this, 205)) {
			return;
		}
		pickMedia.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
				.build());
	}

	public void changeAvatar() {
		if (PermissionUtils.canWriteExternalStorage(this)) {
			if (AppFolders.getInstance().isSdCardMounted()) {
				// The cached avatar is invalidated so the replacement is not served from Picasso's
				// memory cache; with no SD card mounted, nothing happens.
				picasso.invalidate(new File(avatarPath));
				Crop.pickImage(this);
			}
		} else {
			View focus = getCurrentFocus();
			// requestPermissions gets the focused view, or the content root when nothing has
			// focus.
			View rootView = focus == null ? findViewById(android.R.id.content).getRootView() : focus;
			PermissionUtils.requestPermissions(this, rootView, getString(R.string.rp_storage), 205, "android.permission.WRITE_EXTERNAL_STORAGE");
		}
	}

	public void removeAvatar() {
		// Only the local file is deleted; with the file gone, displayAvatar shows the placeholder.
		Utilities.deleteFile(avatarPath);
		displayAvatar(null);
	}

	private void cropImage(Uri uri) {
		// Every crop writes to the same "cropped" file in the cache directory, replacing the
		// previous one, and asSquare keeps the result square.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(uri).output(destination).asSquare().start(this);
	}

	public void createAvatar(Intent result) {
		FirebaseController.logEvent(this, "set_chat_avatar");
		Uri uri = Crop.getOutput(result);
		// A null output URI ends here without a progress dialog.
		if (uri != null) {
			showProgressDialog(getString(R.string.image_gallery_saving));
			picassoTarget = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					// Writes a JPEG at quality 50 over avatarPath, hands that same path to the
					// service, then redraws from the new file.
					MediaHelper.getInstance().saveImageFromBitmap(avatarPath, bitmap, 50, Bitmap.CompressFormat.JPEG);
					service.setChatImage(chatId, avatarPath);
					displayAvatar(null);
					dismissProgressDialog();
				}
				@Override
				public void onBitmapFailed(Drawable drawable) {
					dismissProgressDialog();
					Toast.makeText(ChatDetailsActivity.this, R.string.core_data_update_failed, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onPrepareLoad(Drawable drawable) {}
			};
			// NO_CACHE matters because every crop reuses the same URI, and a cached bitmap from an
			// earlier crop would otherwise come back.
			picasso.load(uri).resize(AVATAR_WH, AVATAR_WH).memoryPolicy(MemoryPolicy.NO_CACHE).centerCrop().into(picassoTarget);
		}
	}

	private boolean isChatTitleValid(String title, TextInputLayout inputLayout) {
		// Whitespace-only titles are rejected with an error on the layout; accepted titles are
		// saved untrimmed.
		if (TextUtils.isEmpty(title.trim())) {
			inputLayout.setError(getResources().getString(R.string.acc_empty_field));
			return false;
		}
		return true;
	}

	private void muteChat(boolean mute) {
		// The service is told first, then the field, the stored preference and the label are
		// updated to match.
		service.muteChat(new MuteChat(chatId, mute));
		isMuted = mute;
		sPrefs.edit().putBoolean("chat_mute_state_" + chatId, mute).apply();
		updateMuteHint();

	}

	private void updateMuteHint() {
		// The label names the action a tap will take, so a muted chat shows "unmute".
		muteView.setText(isMuted ? R.string.chat_menu_unmute : R.string.chat_menu_mute);
	}


	/*===| Contact methods |===========================================================================*/

	@Override
	public int getAvatarColorFilter(String username) {
		// Uses the same source that displayAvatar uses for one-to-one placeholder colors.
		return service.getRandomNumber(username);
	}



	/*===| Calls |===========================================================================*/

	private void startCall() {
		// A running call blocks a new one, and dialing happens only while the service status is
		// ONLINE.
		if (service.isCallRunning()) {
			Toast.makeText(this, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
		} else if (service.getStatus().equals(KryptCoreService.Status.ONLINE)){
			// Dials every chat user; the call screen gets the same list joined into one
			// comma-separated string.
			service.dial(new Dial(service.listChatUsers(chatId))); // start call
			Intent callIntent = new Intent(this, CallScreenActivity.class);
			// REORDER_TO_FRONT brings an existing call screen forward instead of stacking another
			// one.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			callIntent.putExtra("call_is_incoming", false);
			callIntent.putExtra("caller_username", Utilities.convertStringArrayToCommaSeparatedString(service.listChatUsers(chatId)));
			callIntent.putExtra("contact_avatar", avatarPath);
			callIntent.putExtra("extra_chat_image", service.getChatImage(chatId));
			callIntent.putExtra("extra_chat_id", chatId);
			startActivity(setSkipPin(callIntent));
		} else {
			Toast.makeText(this, R.string.no_connection_to_server, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Registers the photo picker launcher once.
	 */
	private void registerPickPhoto() {
		// The null check stops a second registration if this is ever called again.
		if (pickMedia == null) {
			pickMedia =
					registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
						// Callback is invoked after the user selects a media item or closes the photo picker
						if (uri != null) {
							cropImage(uri);
						}
					});
		}
	}
}
