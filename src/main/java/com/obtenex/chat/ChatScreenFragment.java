/*
 * Runs one chat's screen as a ListFragment: it turns the host's chat history into ChatCell rows
 * and drives a composer for text, emoji, voice recordings and attachments. The host activity must
 * implement IChat and ILock, and onAttach casts it to both. Data is read through IChat, while
 * sending, removing, clearing, timer and typing actions are posted as EventBus events; the
 * fragment in turn subscribes to removal, clear-history and populate events. History reaches the
 * list by two routes, both through addCellsToList: refreshChat rebuilds every cell in
 * PopulateListTask, and populateChat inserts an older page at the front when the list is scrolled
 * to its top. These routes share chatLength, chatCells and chatCellsMap and synchronize on the
 * fragment. The order of lifecycle calls matters: iChat is set in onAttach before onCreateView
 * uses it, and sPref is only set in onActivityCreated, after the layout listener that later reads
 * it has been installed.
 */
package com.obtenex.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelravex.core.ChatExtra;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;
import com.pelravex.core.action.ChatTypingBegin;
import com.pelravex.core.action.ChatTypingCancel;
import com.pelravex.core.action.ClearChatHistory;
import com.pelravex.core.action.LaunchDestrTimerForMessage;
import com.pelravex.core.action.LeaveAndDeleteChat;
import com.pelravex.core.action.OnChatPopulated;
import com.pelravex.core.action.OnClearChatHistory;
import com.pelravex.core.action.OnRemoveChatMessage;
import com.pelravex.core.action.RedownloadChatMessage;
import com.pelravex.core.action.RemoveChatMessage;
import com.pelravex.core.action.ResendChatMessage;
import com.pelravex.core.action.SendChatMessage;
import com.pelravex.core.action.SetChatTtl;
import com.pelravex.core.action.StoreChatDraft;
import com.pelravex.core.action.ToggleDestrTimerMonitoring;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.contacts.browser.ChatBrowserActivity;
import com.obtenex.contacts.browser.ContactBrowserActivity;
import com.obtenex.media.CameraActivity;
import com.obtenex.media.LocationActivity;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.VoiceMessagePlayer;
import com.obtenex.media.croplib.Crop;
import com.obtenex.media.explorer.FileExplorer;
import com.obtenex.media.imagegallery.ImageGalleryActivity;
import com.obtenex.media.imageviewer.ImageViewerActivity;
import com.obtenex.media.mediagallery.MediaGalleryActivity;
import com.obtenex.media.video.VideoAdapter;
import com.obtenex.media.video.VideoPlayerActivity;
import com.obtenex.settings.security.ILock;
import com.obtenex.ui.LoadProgressCircle;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Picasso;

import io.renmefen.emoji.EmojiEditText;
import io.renmefen.emoji.EmojiView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ChatScreenAdapter.ReplyClickListener so the adapter can report a tapped reply quote
 * through OnReplyClick, which scrolls to the quoted row.
 */
public class ChatScreenFragment extends ListFragment implements ChatScreenAdapter.ReplyClickListener {

	private static final String TAG = ChatScreenFragment.class.getSimpleName();

	/**
	 * Preferences file "ssprefs", opened in onActivityCreated. It holds the measured keyboard
	 * height, the mute flag and incoming-message count for each chat, the selected timer index and
	 * the wallpaper path.
	 */
	private SharedPreferences sPref;
	/**
	 * Read from the "extra_chat_id" argument in onCreateView and again in onCreateOptionsMenu;
	 * every event handler compares its chat id against this value and ignores other chats.
	 */
	public int chatId = 0;
	/**
	 * Number of messages loaded so far. populateChat passes it as the offset for the next older
	 * page, PopulateListTask resets it to the full history size, and the image viewer receives it
	 * as "extra_chat_offset".
	 */
	private int chatLength = 0;
	/**
	 * Last TTL applied to the toolbar timer icon, so updateTimerValue redraws the icon only when
	 * the core reports a different value.
	 */
	private int chatTTL = 0;
	/**
	 * Keyboard height in pixels, loaded from "keyboard_height" with a default of dp(257) and
	 * re-measured by the layout listener. When the emoji panel is open without the keyboard, the
	 * bottom bar takes this height plus the composer's height.
	 */
	private int keyboardHeight = 0;
	/**
	 * windowHeight is the visible frame height captured once in onActivityCreated and is the
	 * baseline for measuring the keyboard. firstMatchedPosition holds the row of the last search
	 * match, or -1 when there is none.
	 */
	private int windowHeight, firstMatchedPosition = -1;

	/**
	 * Set when the image viewer is launched. The next onResume then skips one refresh and clears
	 * the flag, and PopulateListTask leaves the badge alone while it is set.
	 */
	public boolean inImagePreview = false;
	public boolean isEmojiOpened = false;
	/**
	 * True while typeTimer is ticking, so ChatTypingBegin is posted only for the first edit after
	 * the user has been idle.
	 */
	private boolean isTypeTimerActive = false;
	/**
	 * Set when a message arrives while the list is scrolled away from the bottom. While it is set,
	 * refreshChat(int) does nothing; reaching the bottom or a finished refresh clears it.
	 */
	private boolean hasNewMessages = false;
	/**
	 * Starts true so that onScroll cannot page before onResume has run, and is set again while an
	 * older page is loading, so scrolling fires one load at a time.
	 */
	private boolean isLoading = true;
	private boolean isMuted = false;
	/**
	 * Set before launching the camera or selfie capture, or when the forward browser reports it is
	 * sending a video. The next onResume then skips erasing the temp folder that holds the
	 * capture, and resets the flag.
	 */
	private boolean tmpFolderLocked = false;
	private boolean isKeyboardOpened = false;
	/**
	 * isAudioRecording is set from the start of a recording until its file has been sent;
	 * isAudioSaving covers the asynchronous stop, so a second finger-up cannot send the recording
	 * twice.
	 */
	private boolean isAudioRecording = false;
	private boolean isAudioSaving = false;
	/**
	 * Search text, trimmed and lowercased by the search view listener; an empty string means no
	 * search is active.
	 */
	private String searchQuery = "";
	/**
	 * Set when the emoji button is pressed while the keyboard is up. Once the layout listener sees
	 * the keyboard has closed, it opens the emoji panel and clears this flag, so the panel and the
	 * keyboard never show at the same time.
	 */
	public boolean forceEmojiOpened = false;

	private String chatTitle;
	/**
	 * capturedVideoPath and capturedPhotoUri hold the camera output targets, because a capture
	 * result may come back without data and onActivityResult then falls back to them.
	 */
	private String capturedVideoPath;
	private Uri capturedPhotoUri;
	
	/**
	 * Kept so the search item's expand and collapse listeners can change which menu items are
	 * visible.
	 */
	private Menu menu;
	/**
	 * Timer menu item. It stays null until onCreateOptionsMenu runs, and both updateTimerValue and
	 * changeTimerIcon return early while it is null.
	 */
	private MenuItem selfDestrIcon;
	private AnimationDrawable typingAnimation;
	private ProgressBar progressBar;

	private EmojiView emojiView;
	private ViewGroup container;
	private VoiceMessagePlayer vmPlayer;
	/**
	 * Both are the host activity, cast in onAttach. iChat gives access to the core; iLock wraps
	 * outgoing intents with setSkipPin.
	 */
	private IChat iChat;
	private ILock iLock;
	private EmojiEditText editPrompt;
	private ListView list;
	private RelativeLayout mainLayout;
	private LinearLayout textMessagePanel;
	private RelativeLayout voiceMessagePanel;
	private LinearLayout bottomBarLayout;
	private View typingBar;
	private TextView typingTextView;
	private TextView replyMessageTextView;
	private TextView replyUserTextView;
	private RelativeLayout replyContainer;
	/**
	 * isReplied and repliedId are set by the Reply action of the message menu; the send button
	 * adds repliedId to the message extras as "replyId" and then clears isReplied.
	 */
	private boolean isReplied;
	private int repliedId = 0;
	private ImageView replyCloseIcon;
	private ImageView chatBackground;
	private ImageView typingIconView;
	private ImageView btnEmoji;
	private ImageView btnAttachment;
	private ImageView btnVoiceMessage;
	private ImageView btnSend;
	/**
	 * Shared with every ChatScreenAdapter this fragment creates, and told in onDestroy that the
	 * chat screen is gone.
	 */
	private ChatStateController chatStateController;

	private ChatScreenAdapter chatAdapter;
	/**
	 * typeTimer times the local user's typing for ChatTypingBegin and ChatTypingCancel;
	 * typingTimeoutTimer hides the remote typing footer after 60 s without a new typing event.
	 */
	private CountDownTimer typeTimer;
	private CountDownTimer typingTimeoutTimer;
	/**
	 * The running full refresh. refreshChat and onDetach cancel it before starting a new one or
	 * detaching.
	 */
	private PopulateListTask populateListTask;

	/**
	 * Maps a message id to its cell in insertion order. addCellsToList fills it under the fragment
	 * lock and it is handed to the adapter; in this class, entries are removed only by the local
	 * delete action. Date headers and info cells of types 4, 8, 9 and 11 are not added.
	 */
	private final LinkedHashMap<Integer, ChatCell> chatCellsMap = new LinkedHashMap<>();
	/**
	 * Cells in list order, oldest first. A refresh replaces the whole list and paging inserts at
	 * index 0; the adapter is given this same list.
	 */
	private ArrayList<ChatCell> chatCells = new ArrayList<>();
	/**
	 * Paths of video files that exist on disk, collected by the last addCellsToList call; that
	 * call clears the list first, so after paging it holds only the videos of that page. The list
	 * is passed to the video player.
	 */
	private final ArrayList<String> videoPaths = new ArrayList<>();
	/**
	 * Row the message menu was opened on; the menu's copy, reply and forward actions read their
	 * tags from it.
	 */
	private View clickedView;
	/**
	 * Attachment kinds, stored as tags on the icons of the attachment sheet and used as the switch
	 * keys in addAttachment.
	 */
	private static final int CAMERA = 0;
	private static final int SELFIE = 1;
	private static final int IMAGE = 2;
	private static final int VIDEO = 3;
	private static final int LOCATION = 4;
	private static final int CONTACT = 5;
	private static final int DOCUMENT = 6;
	/**
	 * Photo-picker and document launchers. They must be registered in onCreate, since AndroidX
	 * only allows registerForActivityResult before the fragment is started.
	 */
	ActivityResultLauncher<String[]> pickDocument;
	ActivityResultLauncher<PickVisualMediaRequest> pickVideo;
	ActivityResultLauncher<PickVisualMediaRequest> pickMultiplePhoto;

	public ChatScreenFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration must match the unregister in onDestroy; until then the @Subscribe methods
		// receive events on the main thread.
		EventBus.getDefault().register(this);
		chatStateController = new ChatStateController();
		registerPickVideo();
		// The multi-photo picker is registered only from Android R; addAttachment and the
		// permission handler use it only on those versions, so the launcher is not null when it is
		// used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			registerPickMultiplePhoto();
		}
		registerPickDocument();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// With adjust-resize the layout shrinks when the keyboard opens, and the global layout
		// listener below relies on that height change to detect the keyboard.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
		);

		View view = inflater.inflate(R.layout.chat_screen, container, false);
		setHasOptionsMenu(true);
		this.container = container;

		mainLayout = (RelativeLayout) view.findViewById(R.id.chat_screen_main_layout);
		list = (ListView) view.findViewById(android.R.id.list);
		editPrompt = (EmojiEditText) view.findViewById(R.id.chat_screen_prompt);
		btnSend = (ImageView) view.findViewById(R.id.chat_screen_send);
		btnEmoji = (ImageView) view.findViewById(R.id.chat_screen_emoji);
		btnAttachment = (ImageView) view.findViewById(R.id.chat_screen_add_attachment);
		btnVoiceMessage = (ImageView) view.findViewById(R.id.chat_screen_audio_message);
		bottomBarLayout = (LinearLayout) view.findViewById(R.id.bottom_bar);
		voiceMessagePanel = (RelativeLayout) view.findViewById(R.id.chat_screen_voice_message_panel);
		textMessagePanel = (LinearLayout) view.findViewById(R.id.chat_screen_message_layout_prompt);
		chatBackground = (ImageView) view.findViewById(R.id.chat_list_background);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		
		replyMessageTextView = (TextView) view.findViewById(R.id.reply_message);
		replyUserTextView = (TextView) view.findViewById(R.id.reply_user);
		replyContainer = (RelativeLayout) view.findViewById(R.id.reply_container);
		replyCloseIcon = (ImageView) view.findViewById(R.id.reply_close_icon);

		// The typing status row is a list footer so it scrolls with the messages. Because of it
		// the ListView wraps the adapter, and the list's item positions include the footer.
		typingBar = inflater.inflate(R.layout.typing_status, null);
		list.addFooterView(typingBar);
		list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		typingTextView = (TextView) typingBar.findViewById(R.id.chat_screen_type_status);
		typingIconView = (ImageView) typingBar.findViewById(R.id.chat_screen_type_icon);
		editPrompt.setEmojiSize(Utilities.dp(16));

		Bundle args = getArguments();
		// The chat id must be read here, before any handler compares against it; "lock_tmp_folder"
		// lets the caller stop the first onResume from erasing the temp folder.
		chatId = args.getInt("extra_chat_id", 0);
		tmpFolderLocked = args.getBoolean("lock_tmp_folder");

		String chatDraft = args.getString("extra_chat_draft");
		// A stored draft is restored into the prompt, and the send button replaces the voice
		// button because the text is not empty.
		if (chatDraft != null && !chatDraft.isEmpty()) {
			editPrompt.setText(chatDraft);
			btnSend.setVisibility(View.VISIBLE);
			btnVoiceMessage.setVisibility(View.GONE);
		}

		// Infers the keyboard from how far the layout is shorter than its root view. For example,
		// root 2000 px and layout 1200 px give a difference of 800, which exceeds dp(200) (600 px
		// at density 3), so the keyboard counts as open.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			int heightDiff = mainLayout.getRootView().getHeight() - mainLayout.getHeight();
			if (heightDiff > Utilities.dp(200)) {
				// The keyboard height is measured only while the stored value is below 200 or
				// still equals the dp(257) default, then saved. For example, windowHeight 2200 and
				// a visible frame of 1400 give 800.
				if (keyboardHeight < 200 || keyboardHeight == Utilities.dp(257)) {
					getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					keyboardHeight = windowHeight - (r.bottom - r.top);
					sPref.edit().putInt("keyboard_height", keyboardHeight).apply();
				}
				isKeyboardOpened = true;
			} else {
				// The keyboard closed while the emoji panel was open, so the panel is closed too;
				// a panel requested while the keyboard was open is shown only now.
				if (isKeyboardOpened && isEmojiOpened)
					hideEmoji();
				isKeyboardOpened = false;
				if (forceEmojiOpened) {
					showEmoji();
					forceEmojiOpened = false;
				}
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (iChat.isCoreConnected()) {
					if (visibleItemCount != totalItemCount) {
						if (view.getFirstVisiblePosition() == 0 && !isLoading) {
							UILog.i(TAG, "onScroll(): top");
							isLoading = true;
							populateChat(chatId);
						} else if (hasNewMessages && view.getLastVisiblePosition() == totalItemCount - 1) {
							UILog.i(TAG, "onScroll(): bottom (has new messages)");
							refreshChat();
						}
					}
				}
			}
		});

		// An empty prompt sends nothing. Otherwise the text goes out with a ChatExtra carrying
		// "replyId" when a reply is pending, the prompt is cleared, and typing is cancelled at
		// once instead of waiting for the 5 s timer.
		btnSend.setOnClickListener(v -> {
			final String msgText = editPrompt.getText().toString();
			if (!msgText.equals("")) {
				ChatExtra chatExtra = new ChatExtra();
				if (isReplied) {
					chatExtra.put("replyId", String.valueOf(repliedId));
					replyContainer.setVisibility(View.GONE);
				}
				EventBus.getDefault().post(new SendChatMessage(chatId, msgText, 0, chatExtra));
				editPrompt.setText("");
				cancelTypingTimer();
				Utilities.playMessageSound(App.getInstance(), true);
			}
			isReplied = false;
		});
		// With the keyboard up, the emoji panel waits for the layout listener via
		// forceEmojiOpened. When the panel is already open, the keyboard is brought back and the
		// panel is closed.
		btnEmoji.setOnClickListener(v -> {
			if (!isEmojiOpened) {
				if (isKeyboardOpened) {
					hideKeyboard();
					forceEmojiOpened = true;
				} else {
					showEmoji();
				}
			} else {
				if (!isKeyboardOpened)
					showKeyboard();
				hideEmoji();
			}
		});
		btnAttachment.setOnClickListener(v -> {
			if (isKeyboardOpened)
				hideKeyboard();
			if (isEmojiOpened)
				hideEmoji();
			showAttachmentsBar();
		});
		// Long clicks are always consumed, and the menu opens only for ChatCell rows (not the
		// footer) that are not deleted, and only while the core is connected.
		list.setOnItemLongClickListener((parent, clickedItem, position, id) -> {
			if (isEmojiOpened)
				hideEmoji();
			if (iChat.isCoreConnected()) {
				Object obj = list.getAdapter().getItem(position);
				// status 8 marks a deleted message
				if (obj instanceof ChatCell && ((ChatCell) obj).status != 8) {
					showContextMenu(clickedItem, position);
				}
			}
			return true;
		});
		// Touching the prompt gives the bottom bar its wrap height back and closes the emoji
		// panel; returning false lets the text field still take focus and place the cursor.
		editPrompt.setOnTouchListener((v, event) -> {
			toggleBottomLayout(false);
			if (isEmojiOpened)
				hideEmoji();
			return false;
		});
		mainLayout.setOnClickListener(v -> hideBars());
		editPrompt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isTypeTimerActive)
					EventBus.getDefault().post(new ChatTypingBegin(chatId));
				if (editPrompt.getText().toString().trim().length() == 0) {
					btnSend.setVisibility(View.GONE);
					btnVoiceMessage.setVisibility(View.VISIBLE);
				} else {
					btnSend.setVisibility(View.VISIBLE);
					btnVoiceMessage.setVisibility(View.GONE);
				}
				launchTypingTimer();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// A long press starts recording, and the finger-up handled in the touch listener below
		// stops and sends it.
		btnVoiceMessage.setOnLongClickListener(v -> {
			addVoiceAttachment();
			return true;
		});
		btnVoiceMessage.setOnTouchListener((v, motionEvent) -> {
			// Only a finger-up during a recording that is not already being saved is consumed;
			// every other event returns false, so long-press detection still works.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				if (isAudioRecording && !isAudioSaving) {
					prepareSendVoiceMessage();
					return true;
				}
			}
			return false;
		});

		replyCloseIcon.setOnClickListener(v -> {
			replyContainer.setVisibility(View.GONE);
			isReplied = false;
		});

		// In a system chat the composer is hidden, so the user cannot type.
		if (iChat.isCoreConnected() && iChat.isSystemChat(chatId)) {
			textMessagePanel.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// sPref is first set here. The layout listener and addCellsToList read it, so they depend
		// on this running before the first measured layout or refresh.
		sPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
		vmPlayer = VoiceMessagePlayer.getInstance();

		// The mute flag is stored per chat under "chat_mute_state_" plus the chat id;
		// addCellsToList skips the message sound while it is set.
		isMuted = sPref.getBoolean("chat_mute_state_" + chatId, false);

		// Captured once as the baseline for the keyboard measurement, so it should run while the
		// keyboard is closed.
		Rect r = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		windowHeight = r.bottom - r.top;
		keyboardHeight = sPref.getInt("keyboard_height", Utilities.dp(257));

		typingBar.setVisibility(View.INVISIBLE);
		typingIconView.setBackgroundResource(R.drawable.typing_animation);
		// The typing animation is the background set on the line above; toggleTypingStatus starts
		// and stops it.
		typingAnimation = (AnimationDrawable) typingIconView.getBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		UILog.i(TAG, "onResume()");

		// The temp folder is erased on the returned thread, waiting at most 3 s for it; any error
		// is ignored. A pending capture's lock skips the erase once and is then released.
		if (!tmpFolderLocked) {
			try {
				MediaHelper.getInstance().eraseTmpFolder().join(3000);
			} catch (Throwable ignored) {
			}
		} else {
			tmpFolderLocked = false;
		}

		if (iChat.isCoreConnected()) {
			// Turns the core's self-destruct timer monitoring on for this chat; onDestroy turns it
			// off again.
			EventBus.getDefault().post(new ToggleDestrTimerMonitoring(chatId, true));
			refreshToolbar();
			refreshBackground();
			toggleTypingStatus(chatId, chatTitle, false);
			// Coming back from the image viewer skips one refresh; onActivityResult for request
			// 118 refreshes if the viewer asks for it.
			if (!inImagePreview)
				refreshChat();
			else
				inImagePreview = false;
			isMuted = sPref.getBoolean("chat_mute_state_" + chatId, false);
			iChat.setToolbarStatus(isMuted);
		} else {
			UILog.i(TAG, "onResume(), core not there");
		}
		// Cleared even when the core is not connected, which enables scroll paging from now on.
		isLoading = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		UILog.i(TAG, "onPause()");
		// Closes the keyboard and emoji panel, and stops any voice playback or recording so
		// nothing keeps running in the background.
		hideBars();

		if (vmPlayer != null) {
			vmPlayer.stopPlaying();
			vmPlayer.stopRecording();
		}

		if (iChat.isCoreConnected()) {
			cancelTypingTimer();
			iChat.setToolbarStatus(false);
			iChat.dismissChatNotification();
			iChat.dismissUnknownContactNotification();
			// The unsent prompt text is stored as the chat draft, which onCreateView restores from
			// the "extra_chat_draft" argument.
			EventBus.getDefault().post(new StoreChatDraft(chatId, editPrompt.getText().toString()));
		} else {
			UILog.i(TAG, "onPause(), core not there");
		}
	}

	@Override
	public void onDestroy() {
		UILog.i(TAG, "onDestroy()");
		// Posted before unregistering; posting does not need this fragment to stay registered.
		EventBus.getDefault().post(new ToggleDestrTimerMonitoring(chatId, false));
		EventBus.getDefault().unregister(this);
		if(chatStateController != null) {
			chatStateController.notifyOnChatDestroyed();
		}
		super.onDestroy();
	}

	/**
	 * Builds the toolbar title from the chat's users: one user gives that name, two give "A, B",
	 * and more give the first name plus a count, so four users become "A + 3". Names fall back to
	 * the raw id.
	 */
	public void refreshToolbar() {
		UILog.i(TAG, "refreshToolbar()");

		String users[] = iChat.listChatUsers(chatId);
		// A chat without users cannot be shown, so the hosting activity is closed.
		if (users == null || users.length == 0) {
			getActivity().finish();
			return;
		}

		switch (users.length) {
			case 1:
				chatTitle = getContactName(users[0]);
				break;
			case 2:
				chatTitle = getContactName(users[0]) + ", " + getContactName(users[1]);
				break;
			default:
				chatTitle = getContactName(users[0]) + " + " + (users.length - 1);
				break;
		}

		// A system chat that is not a group uses the app name. A group uses its stored title when
		// one exists, and a one-to-one chat with an unknown user raises the unknown-contact
		// notification.
		if (iChat.isGroupChat(chatId) || iChat.isSystemChat(chatId)) {
			if (!iChat.isGroupChat(chatId) && iChat.isSystemChat(chatId)) {
				chatTitle = getResources().getString(R.string.app_name);
				iChat.modifyDrawer(false, chatTitle);
			} else {
				String groupTitle = iChat.getChatTitle(chatId);
				if (groupTitle != null && !groupTitle.isEmpty())
					chatTitle = groupTitle;
				iChat.modifyDrawer(false, chatTitle);
			}
		} else {
			if (iChat.getContact(users[0]) == null)
				iChat.createUnknownContactNotification(users[0], chatId);
			iChat.modifyDrawer(false, chatTitle);
		}

		iChat.setChatAvatar(chatId);
		// Keeps the timer menu icon in step with the chat's current TTL; it does nothing until the
		// menu exists.
		updateTimerValue();
	}

	private void refreshBackground() {
		// Wallpaper path from preferences; Picasso only scales the image down, to fit inside
		// 1280x1280, before drawing it behind the list.
		String path = sPref.getString("chat_wallpaper", "");
		Picasso.with(getActivity())
				.load(new File(path))
				.resize(1280, 1280)
				.onlyScaleDown()
				.centerInside()
				.into(chatBackground);
	}

	/**
	 * Called by the host for every incoming message. If the last row, the typing footer, is
	 * visible, the list refreshes at once. Otherwise the message is flagged as new and an in-chat
	 * notification is raised, and other chats get a normal notification.
	 */
	public void onChatMessageReceived(int chatId, int messageId, String message) {
		if (this.chatId == chatId) {
			if (list.getLastVisiblePosition() == (list.getCount() - 1)) {
				refreshChat();
			} else {
				UILog.i(TAG, "onChatMessageReceived(), chat scrolled");
				hasNewMessages = true;
				iChat.createNewMessageNotification(true, chatId, message);
			}
		} else {
			UILog.i(TAG, "onChatMessageReceived(), message from another chat");
			iChat.createNewMessageNotification(false, chatId, message);
		}
	}

	/**
	 * Updates and remote removals of this chat's messages refresh the list even while new messages
	 * are pending.
	 */
	public void onChatMessageUpdated(int chatId, int messageId) {
		if (this.chatId == chatId) {
			refreshChat();
		}
	}

	public void onChatMessageRemovedRemotely(int chatId, int messageId) {
		if (this.chatId == chatId) {
			refreshChat();
		}
	}

	/**
	 * Goes through refreshChat(int), so a removal is not shown while the user is scrolled up with
	 * new messages pending.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemoveChatMessage(OnRemoveChatMessage object){
		refreshChat(object.chatID);
	}

	private ChatMessage[] getChatHistory(int chatId) {
		return iChat.getChatHistory(chatId, 0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void refreshChat(OnClearChatHistory object) {
		if(object.chatID == chatId) {
			refreshChat();
		}
	}

	/**
	 * Skipped while new messages are pending, so the list does not jump while the user reads older
	 * messages; the bottom-of-list scroll handler refreshes later.
	 */
	public void refreshChat(int chatId) {
		if (this.chatId == chatId && !hasNewMessages) {
			refreshChat();
		}
	}

	/**
	 * Starts a full reload. A running task is cancelled without interrupting it; a cancelled
	 * task's onPostExecute does not update the list, so only the newest task's result reaches the
	 * screen.
	 */
	public void refreshChat() {

		UILog.i(TAG, "refresh()");

		if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
			UILog.i(TAG, "refresh(): cancel populateListTask");
			populateListTask.cancel(false);
		}
		populateListTask = new PopulateListTask();
		populateListTask.execute();

	}

	/**
	 * Lets the core request a further page for this chat through EventBus.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void populateChat(OnChatPopulated object) {
		populateChat(object.chatID);
	}

	/**
	 * Synchronized with PopulateListTask, which also writes chatLength. Reads the page that starts
	 * at offset chatLength and advances the offset by the page size, so offset 50 and a page of 30
	 * give 80.
	 */
	public synchronized void populateChat(int chatId) {

		if (chatId != this.chatId) {
			UILog.i(TAG, "populateChat(), opened chat is not a populated one");
			return;
		}

		ChatMessage[] history = iChat.getChatHistory(chatId, chatLength);
		int length = history.length;

		chatLength += length;

		UILog.i(TAG, "populateChat(), " + this.chatId + " length: " + chatLength);

		String users[] = iChat.listChatUsers(this.chatId);
		// An empty page or a missing user list changes nothing. isLoading is then not cleared
		// here.
		if (length == 0 || users == null) {
			return;
		}

		ArrayList<ChatCell> cells = addCellsToList(history, users);
		// Older messages go in front of the current cells.
		chatCells.addAll(0, cells);

		// The list's own adapter wraps the typing footer, so the fragment's adapter tells whether
		// one is set.
		if (getListAdapter() == null) {
			if (chatAdapter == null)
				chatAdapter = new ChatScreenAdapter(chatCells, chatStateController, chatId, this);
			chatAdapter.setCells(chatCells);
			chatAdapter.setCellsMap(chatCellsMap);
			chatAdapter.setChatTitle(chatTitle);
			setListAdapter(chatAdapter);
		}

		// Normal transcript mode stops notifyDataSetChanged from jumping to the bottom. The
		// selection then lands just past the inserted page, counted in messages rather than cells,
		// so 30 messages select position 32.
		list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		chatAdapter.notifyDataSetChanged();
		list.setSelection(length + 2);

		Handler handler = new Handler();
		// Runs after the list has laid out the new rows. It restores bottom-scrolling and clears
		// isLoading, and while a search is active it looks upward for a match, loading yet another
		// page when none is found. This repeats until a match turns up or a page comes back empty.
		handler.post(() -> {
			list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			UILog.i(TAG, "populateChat(), loading finished");
			isLoading = false;
			if (!TextUtils.isEmpty(searchQuery)) {
				firstMatchedPosition = SearchHelper.searchUp(list, 0, firstMatchedPosition);
				if (firstMatchedPosition == -1)
					populateChat(this.chatId);
			}
		});
	}

	/**
	 * Builds the cells for a batch of messages in the order given, inserting a date header
	 * whenever the formatted date changes. It is synchronized on the fragment because
	 * PopulateListTask calls it off the main thread while paging calls it on the main thread.
	 */
	public synchronized ArrayList<ChatCell> addCellsToList(ChatMessage[] chatMessages, String[] users) {

		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
		ArrayList<ChatCell> list = new ArrayList<>();
		String prevDate = "";
		// More than one user makes the chat a group, and only then does each cell carry the
		// sender's name.
		boolean isGroup = users.length > 1;
		int incomingMsgCount = 0;
		int lastMessageType = 1;
		// videoPaths reflects only this batch, because it is cleared here.
		videoPaths.clear();

		for (ChatMessage message : chatMessages) {
			String date = Utilities.representDate(getActivity(), message.when(), false);
			String time = timeFormatter.format(new Date(message.when()));
			if (!date.equals(prevDate)) {
				// status 8, as for a deleted message: the header gets no message menu
				list.add(new ChatCell.InfoCell(message.id(), date, true, time, 0, 8));
				prevDate = date;
			}
			String person = isGroup ? getContactName(message.user()) : "";

			// The message type selects the cell class, and sent() selects the outgoing or incoming
			// variant. Types 4, 8 and 9 become plain info rows, while types 10 and 11 become info
			// rows with a built notice text.
			switch (message.type()) {
				case 0: {
					// Both sides are lowercase, because searchQuery is lowercased when it is
					// typed; an empty query marks nothing.
					boolean isHighlighted = !searchQuery.equals("") && message.message().toLowerCase().contains(searchQuery);
					list.add(message.sent() ?
							new ChatCell.TextCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, searchQuery, isHighlighted, message.getExtra()) :
							new ChatCell.TextCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, searchQuery, isHighlighted, message.getExtra()));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 1: {
					list.add(message.sent() ?
							new ChatCell.ImageCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.encrypted()) :
							new ChatCell.ImageCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.encrypted()));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 2: {
					list.add(message.sent() ?
							new ChatCell.LocationCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person) :
							new ChatCell.LocationCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 3: {
					list.add(message.sent() ?
							new ChatCell.ContactCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.originalName()) :
							new ChatCell.ContactCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.originalName()));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 4:
				case 8:
				case 9: {
					list.add(new ChatCell.InfoCell(message.id(), message.message(), message.sent(), time, message.ttl(), message.state()));
				}
				break;
				case 5: {
					list.add(message.sent() ?
							new ChatCell.VideoCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.encrypted()) :
							new ChatCell.VideoCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.encrypted()));
					if(list.size()>0) {
						chatCellsMap.put(message.id(), list.get(list.size()-1));
						// A video counts for the player's list only if its file already exists
						// under ACC_FOLDER with the message text as its name.
						String url = AppFolders.getInstance().ACC_FOLDER + list.get(list.size()-1).message;
						File file = new File(url);
						if (file.exists()){
							videoPaths.add(url);
						}
					}
				}
				break;
				case 6: {
					list.add(message.sent() ?
							new ChatCell.DocumentCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.originalName(), message.encrypted()) :
							new ChatCell.DocumentCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.originalName(), message.encrypted()));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 7: {
					list.add(message.sent() ?
							new ChatCell.VoiceMessageCellOut(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.duration(), message.encrypted()) :
							new ChatCell.VoiceMessageCellIn(message.id(), message.message(), message.sent(), time, message.ttl(), message.state(), person, message.duration(), message.encrypted()));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 10: {
					// A removed-message notice names the other user, or uses the own-message text
					// when this user removed it.
					String peer = getContactName(message.user());
					String msg;
					if (message.sent()) {
						msg = getResources().getString(R.string.chat_delete_own_message_notification);
					} else {
						msg = String.format(getResources().getString(R.string.chat_delete_message_notification), peer);
					}
					list.add(new ChatCell.InfoCell(message.id(), msg, message.sent(), time, message.ttl(), message.state()));
					if(list.size()>0) chatCellsMap.put(message.id(), list.get(list.size() - 1));
				}
				break;
				case 11: {

					// Notification type 0 reports a title change, 1 an image change and 2 a
					// screenshot; any other type leaves the notice text empty.
					String who = message.sent() ?
							getResources().getString(R.string.you) :
							getContactName(message.user());
					String notifyMsg = "";
					switch (message.notificationType()) {
						case 0:
							notifyMsg = String.format(getResources().getString(R.string.chat_title_change_sys_msg), who, message.chatTitle());
							break;
						case 1:
							notifyMsg = String.format(getResources().getString(R.string.chat_image_change_sys_msg), who);
							break;
						case 2:
							notifyMsg = String.format(getResources().getString(R.string.chat_screenshot_sys_msg), who);
							break;
					}

					list.add(new ChatCell.InfoCell(message.id(), notifyMsg, message.sent(), time, message.ttl(), message.state()));
				}
				break;
			}
			if (!message.sent())
				incomingMsgCount++;
			lastMessageType = message.type();
		}

		// Compares this batch's incoming count with the one stored for the chat; -1 means none was
		// stored, so the first load is silent. For example, a stored 12 and a new 13 play the
		// sound, unless the chat is muted or the last message is of type 1 or 5.
		int prevIncomingMsgCount = sPref.getInt("incomingMsgCount_" + chatId, -1);
		if (!isMuted && incomingMsgCount > prevIncomingMsgCount && prevIncomingMsgCount != -1) {
			// no sound when the last message is an image or a video
			if (lastMessageType != 1 && lastMessageType != 5) {
				Utilities.playMessageSound(App.getInstance(), false);
			}
		}
		// The stored count is replaced by this batch's count, whether the batch was a full refresh
		// or a single page.
		sPref.edit().putInt("incomingMsgCount_" + chatId, incomingMsgCount).apply();

		return list;
	}

	/**
	 * Falls back to the raw user id when no contact is known.
	 */
	String getContactName(String userId) {
		Contact contact = iChat.getContact(userId);
		return (contact != null) ? contact.name() : userId;
	}

	/**
	 * Updates the progress circle of one message's row and hides its overlay while loading;
	 * messages of other chats or not found in the list are ignored.
	 */
	public void updateCellLoadProgress(int chatId, int mId, int progress) {
		if (chatId != this.chatId) {
			return;
		}
		int p = getChatCellPositionByID(mId);
		View row = getChatCell(p);

		if (null == row) {
			return;
		}
		LoadProgressCircle progressCircle = (LoadProgressCircle) row.findViewById(R.id.chat_row_progress_view);
		if (null != progressCircle) {
			progressCircle.setProgress(progress);
		}

		ImageView overlay = (ImageView) row.findViewById(R.id.chat_row_overlay);
		if (null != overlay) {
			if (overlay.getVisibility() != View.GONE) {
				overlay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Linear scan over the list's items, footer included; the footer's item is null, which the
	 * null check skips. Returns -1 when the id is not loaded.
	 */
	private int getChatCellPositionByID(int messageID) {
		for (int i = 0; i <  list.getCount(); i++) {
			final ChatCell item = (ChatCell) list.getAdapter().getItem(i);
			if (item != null && item.messageID == messageID) {
				return i;
			}
		}
		return -1;
	}

	private View getChatCell(int position) {
		UILog.i(TAG, "getChatCell(): " + position);

		if (position < 0) {
			return null;
		}

		final int firstListItemPosition = list.getFirstVisiblePosition();
		// Equals list.getLastVisiblePosition(). An off-screen row gets a new, unattached view from
		// the adapter, and an on-screen row is found by its child index.
		final int lastListItemPosition = firstListItemPosition + list.getLastVisiblePosition() - list.getFirstVisiblePosition();

		if (position < firstListItemPosition || position > lastListItemPosition) {
			return list.getAdapter().getView(position, null, list);

		} else {
			final int childIndex = position - firstListItemPosition;
			return list.getChildAt(childIndex);
		}

	}

	/**
	 * Re-marks every text cell against the current query and rebinds the visible ones in place. It
	 * stops at the first visible row whose view is missing, and then moves to the nearest match
	 * upward from the bottom.
	 */
	public void updateListOnSearch() {
		final int first = list.getFirstVisiblePosition();
		final int last = list.getLastVisiblePosition();
		UILog.i(TAG, "updateListOnSearch(), start: " + first + " end: " + last);

		for (int i = 0; i < list.getCount(); i++) {
			Object obj = list.getAdapter().getItem(i);
			if (obj instanceof ChatCell.TextCell) {

				boolean isHighlighted = !searchQuery.equals("") && ((ChatCell.TextCell) obj).message.toLowerCase().contains(searchQuery);
				((ChatCell.TextCell) list.getAdapter().getItem(i)).isHighlighted = isHighlighted;

				if (i >= first && i <= last) {
					View v = list.getChildAt(i - first);
					if (v == null) {
						UILog.i(TAG, "updateListOnSearch(): view " + i + " is null");
						return;
					}
					// Rebinding with the existing view updates the highlight without
					// notifyDataSetChanged, so the scroll position is kept.
					list.getAdapter().getView(i, v, list);
				}
			}
		}

		if (!searchQuery.equals("")) {
			firstMatchedPosition = SearchHelper.searchUp(list, list.getCount() - 1, firstMatchedPosition);
			// No match among the loaded rows loads one older page; populateChat then carries on
			// searching after layout.
			if (firstMatchedPosition == -1)
				populateChat(this.chatId);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object obj = l.getAdapter().getItem(position);
		if (obj instanceof ChatCell) {
			ChatCell cell = (ChatCell) obj;
			// The adapter stores each row's content and type as view tags; rows without a content
			// tag, such as date headers, do nothing.
			final String message = (String) v.getTag(R.id.TAG_CHAT_ITEM_MESSAGE);
			if (message == null) {
				return;
			}
			final int type = (int) v.getTag(R.id.TAG_CHAT_ITEM_TYPE);
			UILog.i(TAG, "onListItemClick(), type: " + type);

			// An image opens only if its file exists. The viewer is started for request 118 with
			// the message id and loaded count, and inImagePreview stops the next onResume from
			// refreshing.
			if (type == 1) {
				if (Utilities.fileExists(message)) {
					Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
					intent.setAction("action_chat");
					intent.putExtra("extra_chat_id", chatId);
					intent.putExtra("chat_selected_message_id", cell.messageID);
					intent.putExtra("extra_chat_offset", chatLength);
					startActivityForResult(iLock.setSkipPin(intent), 118);
					inImagePreview = true;
				}
			} else if (type == 5) {
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.putExtra("video_file_path", message);
				intent.putExtra("video_file_paths", videoPaths);
				startActivity(intent);
			} else if (type == 6) {
				// Documents are keyed by the last path segment. A copy in DOC_FOLDER is opened
				// directly; otherwise the ACC_FOLDER file is decrypted to a new file, and a null
				// result leaves nothing to open.
				String[] files = message.split("/");
				String originalName, decPath, fileName = files[files.length - 1];

				if (Utilities.fileExists(AppFolders.getInstance().DOC_FOLDER + fileName))
					decPath = message;
				else
					decPath = iChat.decryptChatFileToFile(AppFolders.getInstance().ACC_FOLDER + fileName);

				if (decPath != null) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);

					Uri data;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						data = FileProvider.getUriForFile(getActivity(), App.getInstance().getPackageName() + ".provider", new File(decPath));
					} else {
						data = Uri.fromFile(new File(decPath));
					}
					viewIntent.setData(data);


					String fname = (String) v.getTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME);
					if (fname != null) {
						originalName = fname;
					} else {
						originalName = message;
					}
					String[] nameComponents = originalName.split("\\.");
					String ext = nameComponents[nameComponents.length - 1];
					String suffix = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
					if (suffix == null) {
						suffix = "*/*";
					}
					viewIntent.setDataAndType(data, suffix);

					if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(Intent.createChooser(viewIntent, "Choose app"));
					} else {
						Toast.makeText(getActivity(), (String.format("No application found to handle %1$s extension", ext)), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (type == 7) {

				// The row's is-playing tag makes a tap a toggle. Any playback is stopped first, so
				// a tap on a playing row only stops it, and a tap on another row starts that one.
				boolean isPlaying = false;
				Object flag = v.getTag(R.id.TAG_CHAT_ITEM_IS_PLAYING);
				if (flag != null) {
					isPlaying = (boolean) flag;
				}

				if (vmPlayer.isPlaying()) {
					vmPlayer.stopPlaying();
				}

				if (!isPlaying) {
					v.setTag(R.id.TAG_CHAT_ITEM_IS_PLAYING, true);
					final String fileName = message.split("/")[message.split("/").length - 1];

					final TextView time = ((TextView) v.findViewById(R.id.chat_row_message));
					// Plays the copy in AUDIO_FOLDER when one exists, otherwise a decrypted copy
					// of the message file.
					String path = Utilities.fileExists(AppFolders.getInstance().AUDIO_FOLDER + fileName) ?
							message :
							iChat.decryptChatFileToFile(message);
					if (path != null) {

						vmPlayer.startPlaying(path, v, new VoiceMessagePlayer.OnPlaybackListener() {
							@Override
							public void onPlaybackCompleted(View v) {
								v.setTag(R.id.TAG_CHAT_ITEM_IS_PLAYING, false);
								// The cell may have been removed or replaced during playback, so
								// the row is rebound only if that position still holds a voice
								// cell.
								if (position < chatAdapter.getCount()) {
									Object o = chatAdapter.getItem(position);
									if (o instanceof ChatCell.VoiceMessageCell) {
										chatAdapter.getView(position, v, list);
									} else {
										UILog.i(TAG, "onPlaybackCompleted(), cell not found");
									}
								} else {
									UILog.i(TAG, "onPlaybackCompleted(), cell deleted");
								}
							}

							@Override
							public void onUpdateTime(final int sec) {
								time.setText(Utilities.representTime(sec));
							}
						});
						l.getAdapter().getView(position, v, l);

					}
				} else {
					l.getAdapter().getView(position, v, l);
				}

			} else if (type == 2) {

				// Location content is split on "_" and used only when it yields exactly two parts,
				// which become the coordinates of a geo URI.
				String[] arr = message.split("_");
				if (arr.length == 2) {
					String lat = arr[0];
					String latLng = "geo:0,0?q=" + lat + "," + arr[1] + "?z=18" + "(" + "Location)";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(latLng));
					if (intent.resolveActivity(getActivity().getPackageManager()) != null)
						startActivity(intent);
				}
			} else if (type == 3) {

				String chatId = message;
				String name = (String) v.getTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME);
				if (name == null) {
					name = chatId;
				}

				// Contact content is the contact's id. The user's own login only shows a toast;
				// any other id opens the contact screen, marked unknown when no contact is stored.
				if (!TextUtils.equals(chatId, iChat.getAccountLogin())) {
					Contact contact = iChat.getContact(chatId);

					boolean isUnknown = contact == null;
					String contactName = contact == null ? name : contact.name();
					String contactChatId = chatId;
					String iconPath = contact == null ? null : contact.icon();

					ContactIntentAdapter adapter = new ContactIntentAdapter(getActivity());
					adapter.startContactActivity(isUnknown,
							contactChatId,
							contactName,
							iconPath,
							v.findViewById(R.id.chat_row_contact_icon));

				} else {
					Toast.makeText(getActivity(),
							R.string.contacts_add_self, Toast.LENGTH_SHORT).show();
				}
			}

			// Opening an incoming message with a TTL starts its self-destruct countdown and
			// rebinds the row; contact cards are excluded.
			if (cell.ttl > 0 && !cell.isOwn && type != 3) {
				EventBus.getDefault().post(new LaunchDestrTimerForMessage(chatId, cell.messageID));
				l.getAdapter().getView(position, v, l);
			}

			// A voice tap leaves the keyboard and emoji panel as they are, so playback does not
			// change the layout.
			if (type != 7) {
				hideBars();
			}

		}
	}

	/**
	 * Builds the per-message dialog, showing buttons by message type, TTL, ownership and status.
	 * The status switch runs last, so it overrides buttons that the type made visible.
	 */
	public void showContextMenu(View v, int position) {
		UILog.i(TAG, "showContextMenu()");

		Object obj = list.getAdapter().getItem(position);
		if (obj instanceof ChatCell) {
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			dialog.setContentView(R.layout.dialog_chat_message);
			dialog.setTitle(getActivity().getResources().getString(R.string.chat_chat_message_title));

			Button btnForward = (Button) dialog.findViewById(R.id.chat_message_btn_forward);
			Button btnReply = (Button) dialog.findViewById(R.id.chat_message_btn_reply);
			Button btnCopy = (Button) dialog.findViewById(R.id.chat_message_btn_copy);
			Button btnResend = (Button) dialog.findViewById(R.id.chat_message_btn_resend);
			Button btnRedownload = (Button) dialog.findViewById(R.id.chat_message_btn_redownload);
			Button btnDeleteLocal = (Button) dialog.findViewById(R.id.chat_message_btn_delete_locally);
			Button btnDeleteRemote = (Button) dialog.findViewById(R.id.chat_message_btn_delete_remote);
			Button btnShare = (Button) dialog.findViewById(R.id.chat_message_btn_share);

			final ChatCell cell = (ChatCell) obj;
			final String message = (String) v.getTag(R.id.TAG_CHAT_ITEM_MESSAGE);
			final int type = (int) v.getTag(R.id.TAG_CHAT_ITEM_TYPE);
			// The dialog's copy, reply and forward actions read tags from this view after the
			// dialog is shown.
			clickedView = v;
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			if (type == 0) {
				btnCopy.setVisibility(View.VISIBLE);
			} else if (type == 6
					|| type == 1
					|| type == 5) {
				btnShare.setVisibility(View.VISIBLE);
			}
			if (message == null) {
				btnForward.setVisibility(View.GONE);
			}

			// Messages with a TTL cannot be copied or forwarded, and only own messages offer
			// deletion for everyone.
			if (cell.ttl > 0) {
				btnCopy.setVisibility(View.GONE);
				btnForward.setVisibility(View.GONE);
			}
			if (!cell.isOwn) {
				btnDeleteRemote.setVisibility(View.GONE);
			}
			// Status 4 replaces share and forward with resend, status 7 replaces forward with
			// redownload, and status 8 hides share and forward.
			switch (cell.status) {
				case 4: {
					btnShare.setVisibility(View.GONE);
					btnForward.setVisibility(View.GONE);
					btnResend.setVisibility(View.VISIBLE);
				} break;
				case 7: {
					btnForward.setVisibility(View.GONE);
					btnRedownload.setVisibility(View.VISIBLE);
				} break;
				case 8: {
					btnShare.setVisibility(View.GONE);
					btnForward.setVisibility(View.GONE);
				}
			}

			// Forwarding goes through the chat browser for request 119; for documents it also
			// passes the original file name.
			btnForward.setOnClickListener(v1 -> {
				Intent browserIntent = new Intent(getActivity(), ChatBrowserActivity.class);
				browserIntent.putExtra("extra_message_content", message);
				browserIntent.putExtra("is_group_shown", true);
				browserIntent.putExtra("extra_is_media", cell instanceof ChatCell.MediaCell);
				browserIntent.putExtra("extra_message_type", type);
				if (type == 6) {
					browserIntent.putExtra("extra_message_file_name", (String) clickedView.getTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME));
				}
				startActivityForResult(iLock.setSkipPin(browserIntent), 119);
				dialog.dismiss();
			});
			btnCopy.setOnClickListener(v1 -> {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("copied_text", (String) clickedView.getTag(R.id.TAG_CHAT_ITEM_MESSAGE));
				if (clipboard != null) {
					clipboard.setPrimaryClip(clip);
				}
				dialog.dismiss();
			});
			btnReply.setOnClickListener(v1 -> {
				// Records the reply target and fills the quote bar. The author is shown as "you"
				// for own messages, the sender for group messages, and the chat title when the
				// cell has no sender, as in one-to-one chats.
				isReplied = true;
				repliedId = cell.messageID;
				replyContainer.setVisibility(View.VISIBLE);
				String originalName = (String) clickedView.getTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME);
				int type2 = (int) clickedView.getTag(R.id.TAG_CHAT_ITEM_TYPE);
				switch(type2){
					case 0:
						replyMessageTextView.setText((String)clickedView.getTag(R.id.TAG_CHAT_ITEM_MESSAGE));
						// An empty person means a one-to-one chat, where the chat title names the
						// other side.
						// info rows (notices) are tagged 0 too and have no person
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (!(cell instanceof ChatCell.TextCell) || ((ChatCell.TextCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.TextCell) cell).person));
						break;
					case 3:
						replyMessageTextView.setText(originalName);
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (((ChatCell.ContactCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.ContactCell) cell).person));
						break;
					case 6:
						replyMessageTextView.setText(originalName);
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (((ChatCell.DocumentCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.DocumentCell) cell).person));
						break;
					case 1:
						replyMessageTextView.setText(getString(R.string.media_type_photo));
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (((ChatCell.ImageCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.ImageCell) cell).person));
						break;
					case 5:
						replyMessageTextView.setText(getString(R.string.media_type_video));
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (((ChatCell.VideoCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.VideoCell) cell).person));
						break;
					case 7:
						replyMessageTextView.setText(getString(R.string.media_type_audio));
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (((ChatCell.MediaCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.MediaCell) cell).person));
						break;
					case 2:
						replyMessageTextView.setText(cell.message);
						replyUserTextView.setText(cell.isOwn ? (getString(R.string.you)): (((ChatCell.LocationCell) cell).person.isEmpty() ? chatTitle : ((ChatCell.LocationCell) cell).person));
						break;

				}
				if (!isKeyboardOpened)
					showKeyboard();
				dialog.dismiss();
			});
			btnResend.setOnClickListener(v1 -> {
				EventBus.getDefault().post(new ResendChatMessage(chatId, cell.messageID));
				dialog.dismiss();
			});
			btnRedownload.setOnClickListener(v1 -> {
				EventBus.getDefault().post(new RedownloadChatMessage(chatId, cell.messageID));
				dialog.dismiss();
			});
			btnDeleteLocal.setOnClickListener(v1 -> {
				// true asks for deletion on this device only; the map entry is removed under the
				// same lock addCellsToList uses.
				EventBus.getDefault().post(new RemoveChatMessage(chatId, cell.messageID, true));
				synchronized (this) {
					chatCellsMap.remove(cell.messageID);
				}
				dialog.dismiss();
			});
			btnDeleteRemote.setOnClickListener(v1 -> {
				// false asks for deletion for everyone; this button is visible only for own
				// messages.
				EventBus.getDefault().post(new RemoveChatMessage(chatId, cell.messageID,false));
				dialog.dismiss();
			});
			btnShare.setOnClickListener(view -> {
				shareItem(cell);
				dialog.dismiss();
			});
			dialog.show();
		}
	}

	/**
	 * Forward action of the message dialog: opens the chat browser with the message for result 119
	 * and closes the dialog.
	 */
	public final void forwardMessage(String message, ChatCell cell, int type, Dialog dialog, View v1) {
		Intent browserIntent = new Intent(getActivity(), ChatBrowserActivity.class);
		browserIntent.putExtra("extra_message_content", message);
		browserIntent.putExtra("is_group_shown", true);
		browserIntent.putExtra("extra_is_media", cell instanceof ChatCell.MediaCell);
		browserIntent.putExtra("extra_message_type", type);
		if (type == 6) {
			// Reads the file name from clickedView, so this relies on showContextMenu having set
			// it.
			browserIntent.putExtra("extra_message_file_name", (String) clickedView.getTag(R.id.TAG_CHAT_ITEM_ORIGINAL_NAME));
		}
		startActivityForResult(iLock.setSkipPin(browserIntent), 119);
		dialog.dismiss();
	}

	/**
	 * Decrypts the media file from ACC_FOLDER by its last path segment and offers it to a share
	 * chooser, typed by cell class; a failed decryption shares nothing.
	 */
	private void shareItem(ChatCell cell) {

		String[] files = cell.message.split("/");
		String fileName = files[files.length - 1];

		String srcPath = iChat.decryptChatFileToFile(AppFolders.getInstance().ACC_FOLDER + fileName);
		if (srcPath == null)
			return;
		File file = new File(srcPath);

		Uri data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(
				requireContext(),
				App.getInstance().getPackageName() + ".provider",
				file)
				: Uri.fromFile(file);

		String type = "";
		if(cell instanceof ChatCell.ImageCell) {
			type = "image/jpeg";
		}else if(cell instanceof ChatCell.VideoCell) {
			type = "video/mp4";
		}else {
			type = "application/octet-stream";
		}

		new ShareCompat.IntentBuilder(requireContext())
				.setType(type)
				.addStream(data)
				.startChooser();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_screen_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;

		// Without the core only the inflated menu is kept, and items, mute title and timer are
		// left untouched.
		if(!iChat.isCoreConnected()) {
			return;
		}

		chatId = getArguments().getInt("extra_chat_id", 0);
		String users[] = iChat.listChatUsers(chatId);
		if (users == null) {
			return;
		}
		int[] items = null;

		// Groups and one-to-one chats get the same items, and the call item only when no call is
		// running; a system chat gets only clear history and search.
		if (users.length > 1) {
			if (!iChat.isCallRunning()) {
				items = new int[]{
						R.id.chat_menu_clear_history,
						R.id.chat_settings,
						R.id.chat_menu_timer,
						R.id.chat_menu_search,
						R.id.chat_menu_call
				};
			} else {
				items = new int[]{
						R.id.chat_menu_clear_history,
						R.id.chat_settings,
						R.id.chat_menu_timer,
						R.id.chat_menu_search
				};
			}

		} else if (iChat.isSystemChat(chatId)) {
			items = new int[]{
					R.id.chat_menu_clear_history,
					R.id.chat_menu_search
			};

		} else {
			if (!iChat.isCallRunning()) {
				items = new int[]{
						R.id.chat_menu_clear_history,
						R.id.chat_settings,
						R.id.chat_menu_timer,
						R.id.chat_menu_search,
						R.id.chat_menu_call
				};
			} else {
				items = new int[]{
						R.id.chat_menu_clear_history,
						R.id.chat_settings,
						R.id.chat_menu_timer,
						R.id.chat_menu_search
				};
			}
		}

		final int[] finalItems = items;
		iChat.hideMenuItems(menu, items, false);
		menu.findItem(R.id.chat_menu_mute).setTitle(isMuted ? R.string.chat_menu_unmute : R.string.chat_menu_mute);
		selfDestrIcon = menu.findItem(R.id.chat_menu_timer);
		// System chats have no self-destruct timer, so the icon is hidden.
		if (iChat.isSystemChat(chatId)) {
			selfDestrIcon.setVisible(false);
		}
		// selfDestrIcon has just been set, so this is the first point at which the timer icon can
		// be drawn.
		updateTimerValue();

		MenuItem searchItem = menu.findItem(R.id.chat_menu_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing is ignored until an adapter exists. The query is stored trimmed and
				// lowercased in both the adapter and the fragment, then applied to the loaded
				// rows.
				if (chatAdapter != null) {
					chatAdapter.searchQuery = ChatScreenFragment.this.searchQuery = newText.trim().toLowerCase();
					updateListOnSearch();
				}
				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding search passes the search up and down arrows to hideMenuItems.
				int[] items2 = {
						R.id.chat_menu_search_up,
						R.id.chat_menu_search_down
				};
				iChat.hideMenuItems(ChatScreenFragment.this.menu, items2, false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing rebuilds the list, so highlight state is recomputed, and reapplies
				// the item set chosen above.
				refreshChat();
				iChat.hideMenuItems(ChatScreenFragment.this.menu, finalItems, false);
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (iChat.isCoreConnected()) {
			switch (item.getItemId()) {
				case R.id.chat_menu_clear_history:
					clearHistoryDialog();
					break;
				case R.id.chat_settings:
					hideBars();
					iChat.showDetailsScreen(chatId, chatTitle);
					break;
				case R.id.chat_menu_add_users: {
					Intent intent = new Intent(getActivity(), ChatBrowserActivity.class);
					intent.putExtra("extra_chat_id", chatId);
					startActivity(iLock.setSkipPin(intent));
				}
				break;
				case R.id.chat_menu_mute:
					// Unmuting takes effect at once, while muting waits for confirmation in
					// muteChatDialog.
					if (!isMuted) {
						muteChatDialog(item);
					} else {
						item.setTitle(R.string.chat_menu_mute);
						isMuted = false;
						iChat.muteChat(chatId, false);
					}
					break;
				case R.id.chat_menu_timer:
					hideBars();
					showTimerPickerDialog();
					break;
				case R.id.chat_menu_call:
					iChat.callUser(chatId);
					break;
				case R.id.chat_menu_exit_chat:
					leaveChatDialog();
					break;
				case R.id.chat_menu_media_gallery: {
					hideBars();
					Intent chatMediaGalleryIntent = new Intent(getActivity(), MediaGalleryActivity.class);
					chatMediaGalleryIntent.putExtra("extra_chat_id", chatId);
					startActivity(iLock.setSkipPin(chatMediaGalleryIntent));
				}
				break;
				case R.id.chat_menu_search_up:
					// With no match found upward, the list jumps to position 1, near the top.
					if (!searchQuery.equals("")) {
						firstMatchedPosition = SearchHelper.searchUp(list);
						if (firstMatchedPosition == -1) {
							list.setSelection(1);
						}
					}
					break;
				case R.id.chat_menu_search_down:
					if (!searchQuery.equals(""))
						SearchHelper.searchDown(list);
					break;
				default:
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			UILog.i(TAG, "onActivityResult(), resultCode not OK");
			return;
		}

		switch (requestCode) {

			case 118:
				if (data == null) {
					return;
				}
				// The image viewer asks for a refresh through "refresh_chat".
				if (data.getBooleanExtra("refresh_chat", false)) {
					refreshChat();
				}
				break;
			case 111:
				// A camera writing to EXTRA_OUTPUT may return no data, so the URI set up before
				// the capture is used instead; the image then goes to square cropping.
				Uri imageUri = (data != null && data.getData() != null) ? data.getData() : capturedPhotoUri;
				UILog.i(TAG, "onActivityResult(), image uri: " + imageUri);
				startCrop(imageUri);
				break;
			case 112:
			case 113:
				prepareSendVideo(data);
				break;
			case 114:
				prepareSendFile(data);
				break;
			case 119:
				if (data == null || !data.getBooleanExtra("sending_video", false)) {
					return;
				}
				// A forward that is sending a video keeps the temp folder, so the next onResume
				// does not erase the file being sent.
				tmpFolderLocked = data.getBooleanExtra("lock_tmp_folder", false);
		}
	}

	private void startCrop(Uri source) {
		// Output goes to "cropped" in the app cache, and the crop is started from the activity.
		Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
		new Crop(source).output(destination).asSquare().start(getActivity());
	}

	/**
	 * Resolves the video file: the picked URI's path when that file exists, otherwise the captured
	 * path. With no result intent, the captured file is used only if it exists and the stored path
	 * is then cleared. The path may stay null and is passed to VideoAdapter as it is.
	 */
	private void prepareSendVideo(Intent data) {
		String mPath = null;

		if (data != null) {
			Uri uri = data.getData();
			UILog.i(TAG, "prepareSendVideo(), uri: " + uri);

			if (uri != null) {
				mPath = Utilities.getPathFromUri(uri);
				if(!Utilities.fileExists(mPath)) {
					mPath = capturedVideoPath;
				}
			}else mPath = capturedVideoPath;
		} else {
			UILog.i(TAG, "prepareSendVideo(), intent is null");
			if (Utilities.fileExists(capturedVideoPath)) {
				UILog.i(TAG, "prepareSendVideo(), anyway video exists at: " + capturedVideoPath);
				mPath = capturedVideoPath;
			}
			capturedVideoPath = null;
		}

		VideoAdapter adapter = new VideoAdapter(getActivity(), iChat);
		adapter.prepareSendVideo(mPath, chatId);
	}

	/**
	 * From Android Q the path is resolved from the picked URI, and earlier versions read
	 * "document_path" from the file explorer. An unresolved path falls back to getDriveFilePath.
	 * The file is sent only if its size passes canSendChatFile, otherwise a toast is shown.
	 */
	private void prepareSendFile(Intent data) {
		String documentPath = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			UILog.i(TAG, "prepareSendVideo() d " + data);
			documentPath = Utilities.getPathFromUri(data.getData());
		} else {
			documentPath = data.getStringExtra("document_path");
		}
		if(documentPath==null){
			documentPath = Utilities.getDriveFilePath(data.getData());
		}

		int maxSize = iChat.getChatFileSize(documentPath);
		UILog.i(TAG, "prepareSendVideo() filePath " + documentPath + " sz " + maxSize);
		if (iChat.canSendChatFile(maxSize)) {
			MediaHelper.getInstance().sendDoc(documentPath, chatId);
		} else {
			Toast.makeText(getActivity(), R.string.core_cannot_upload_large_file, Toast.LENGTH_LONG).show();
		}
	}

	public void prepareSendVoiceMessage() {
		// Set before the asynchronous stop so further finger-up events are ignored. The callback
		// sends the recording and brings the text composer back.
		isAudioSaving = true;
		vmPlayer.stopRecording(() -> {
			String recFilePath = vmPlayer.getFilePath();
			MediaHelper.getInstance().sendAudio(recFilePath, chatId);
			isAudioRecording = false;
			isAudioSaving = false;
			voiceMessagePanel.setVisibility(View.GONE);
			textMessagePanel.setVisibility(View.VISIBLE);
		});
	}

	public void showTimerPickerDialog() {
		final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		dialog.setContentView(R.layout.dialog_chat_timer);

		dialog.setTitle(getActivity().getResources().getString(R.string.chat_timer_title));

		final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		// The picker has 25 positions, 0 to 24, labelled by getTimerTextValues; each index maps to
		// TimerUtils.timerValues.
		picker.setMinValue(0);
		picker.setMaxValue(24);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		String[] textValues = TimerUtils.getTimerTextValues(getActivity());
		picker.setDisplayedValues(textValues);

		final int value = sPref.getInt("timer_value", 0);
		picker.setValue(value);

		FloatingActionButton doneFab = (FloatingActionButton) dialog.findViewById(R.id.done_fab);
		doneFab.setOnClickListener(v -> {
			// Confirming the index that was already stored only closes the sheet, so no event or
			// refresh is sent.
			if (picker.getValue() == value) {
				dialog.dismiss();
				return;
			}
			int[] timerValues = TimerUtils.timerValues;
			FirebaseController.logEvent(
					getActivity(),
					"set_timer_to",
					timerValues[picker.getValue()]);
			// Posts the TTL for the chosen index, then updates the icon, the stored index and the
			// rows.
			EventBus.getDefault().post(new SetChatTtl(chatId, timerValues[picker.getValue()]));
			changeTimerIcon(picker.getValue());
			sPref.edit().putInt("timer_value", picker.getValue()).apply();
			refreshChat();

			dialog.dismiss();
		});

		FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
		final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		// On show, the peek height is set to the sheet's full height so it opens fully expanded.
		dialog.setOnShowListener((DialogInterface.OnShowListener) dialog1 -> bottomSheetBehavior.setPeekHeight(bottomSheet.getHeight()));

		// animation
		final ViewGroup content = (ViewGroup) dialog.getWindow().getDecorView();
		final View bottomSheetContainer = content.getChildAt(0);
		bottomSheetContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom));

		dialog.show();
	}

	public void updateTimerValue() {
		// A detached fragment or a menu not yet created skips the sync; onCreateOptionsMenu and
		// every finished refresh call it again.
		if (!isAdded()) {
			return;
		}
		if (selfDestrIcon == null) {
			return;
		}

		int newTTL = iChat.getChatTtl(chatId);
		// The core reports no timer as TIMER_DISABLED; the picker's "Off" is timerValues[0].
		if (newTTL == TimerUtils.TIMER_DISABLED)
			newTTL = TimerUtils.timerValues[0];
		// chatTTL starts at 0, which no value now equals, so the first sync always sets the icon.
		if (chatTTL == newTTL) {
			return;
		}

		chatTTL = newTTL;
		int[] timerValues = TimerUtils.timerValues;

		// Stores and draws the index of the matching timer value; a TTL missing from the table
		// updates chatTTL but leaves the icon as it was.
		for (int i = 0; i < timerValues.length; i++) {
			if (chatTTL == timerValues[i]) {
				sPref.edit().putInt("timer_value", i).apply();
				changeTimerIcon(i);
				break;
			}
		}
	}

	public void changeTimerIcon(int index) {
		UILog.i(TAG, "changeTimerIcon(), index: " + index);

		if(getActivity()==null) return;
		if (selfDestrIcon == null) return;

		// Index 0, the off position, shows the plain timer icon. Other indexes render the
		// abbreviated label into a bitmap.
		if (index <= 0) {
			selfDestrIcon.setIcon(R.drawable.ic_fluent_timer_24_regular);
		} else {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout parentView = (LinearLayout) layoutInflater.inflate(R.layout.icon_self_destructrion_timer, container, false);

			TextView timerIconValue = (TextView) parentView.findViewById(R.id.timer_icon_value);
			String[] timerTextValues = TimerUtils.getTimerTextValuesAbr(getActivity());
			timerIconValue.setText(timerTextValues[index]);

			parentView.setDrawingCacheEnabled(true);
			// A view that is not attached must be measured and laid out by hand before its drawing
			// cache has content; the bitmap is copied because disabling the cache releases it.
			parentView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			parentView.layout(
					0,
					0,
					parentView.getMeasuredWidth(),
					parentView.getMeasuredHeight());
			parentView.buildDrawingCache(true);
			Bitmap b = Bitmap.createBitmap(parentView.getDrawingCache());
			parentView.setDrawingCacheEnabled(false);
			BitmapDrawable d = new BitmapDrawable(getResources(), b);
			selfDestrIcon.setIcon(d);
		}
	}

	/**
	 * Shows or hides the footer telling that someone is typing. Typing from someone who is not in
	 * this chat is ignored, and each new typing event restarts a 60 s timeout that hides the
	 * footer if the typing stops without a cancel event.
	 */
	public void toggleTypingStatus(int chatId, String person, boolean isTyping) {
		if (chatId != this.chatId) {
			return;
		}
		String users[] = iChat.listChatUsers(this.chatId);
		if (users == null || users.length == 0 || typingBar == null) {
			return;
		}
		if (isTyping) {
			boolean isUserExist = false;
			for (String user : users) {
				if (user.equals(person)) {
					isUserExist = true;
					break;
				}
			}
			if (!isUserExist)
				return;

			final Contact contact = iChat.getContact(person);
			String temp = contact != null ? Utilities.adjustNameLength(getActivity(), contact.name()) :
					person;

			String typing = String.format(getActivity().getResources().getString(R.string.chat_is_typing), temp);
			typingTextView.setText(typing);

			typingBar.setVisibility(View.VISIBLE);
			typingAnimation.start();
			if (typingTimeoutTimer != null) {
				typingTimeoutTimer.cancel();
			}

			typingTimeoutTimer = new CountDownTimer(60000L, 60000L) {
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					typingBar.setVisibility(View.GONE);
					typingAnimation.stop();
				}
			}.start();
		} else {
			typingBar.setVisibility(View.GONE);
			typingAnimation.stop();
			if (typingTimeoutTimer != null) {
				typingTimeoutTimer.cancel();
			}
		}
	}

	public void launchTypingTimer() {
		if (typeTimer != null) {
			typeTimer.cancel();
		}
		// Five seconds with 100 ms ticks; the flag turns true on the first tick and stays true
		// until cancelTypingTimer runs.
		typeTimer = new CountDownTimer(5000L, 100L) {
			public void onTick(long millisUntilFinished) {
				isTypeTimerActive = true;
			}

			@Override
			public void onFinish() {
				cancelTypingTimer();
			}
		}.start();
	}

	/**
	 * Posts ChatTypingCancel even when no timer ran, and releases the flag so the next edit sends
	 * ChatTypingBegin again.
	 */
	private void cancelTypingTimer() {
		UILog.i(TAG, "cancelTypingTimer()");
		if (typeTimer != null)
			typeTimer.cancel();
		EventBus.getDefault().post(new ChatTypingCancel(chatId));
		isTypeTimerActive = false;
	}

	void showKeyboard() {
		UILog.i(TAG, "showKeyboard(), emoji: " + isEmojiOpened);
		editPrompt.requestFocus();
		Utilities.showKeyboard(editPrompt);
		// The bottom bar goes back to wrap height, since the keyboard now takes the space the
		// emoji panel would have used.
		toggleBottomLayout(false);
	}

	void hideKeyboard() {
		UILog.i(TAG, "hideKeyboard()");
		Utilities.hideKeyboard(getActivity());
	}

	public void showEmoji() {
		UILog.i(TAG, "showEmoji(), keyboard: " + isKeyboardOpened);
		isEmojiOpened = true;

		// The emoji view is created once and reused; hideEmoji only removes it from the bar.
		if (emojiView == null) {
			emojiView = new EmojiView(getActivity());
			emojiView.setEventListener(new EmojiView.EventListener() {
				@Override
				public void onEmojiSelected(String code) {
					// The emoji code is parsed as hexadecimal. For example, "1F600" gives 128512,
					// which Character.toChars turns into two UTF-16 chars, so the cursor moves
					// forward by two.
					String emoji = String.valueOf(Character.toChars(Integer.decode("0x" + code)));
					int i = editPrompt.getSelectionEnd();
					editPrompt.getText().insert(i, emoji);
					editPrompt.setSelection(i + emoji.length());
				}

				@Override
				public void onBackspace() {
					// Backspace is sent as a DEL key event, so the field deletes a whole emoji or
					// a selection in the usual way.
					editPrompt.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
				}
			});
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The top margin of one composer height puts the panel below the composer inside the
		// bottom bar.
		layoutParams.setMargins(0, textMessagePanel.getHeight(), 0, 0);
		bottomBarLayout.addView(emojiView, layoutParams);
		btnEmoji.setImageResource(R.drawable.ic_action_keyboard);

		// Without the keyboard, the bar has to grow to the keyboard's height for the panel to be
		// visible.
		if (!isKeyboardOpened)
			toggleBottomLayout(true);
	}

	public void hideEmoji() {
		UILog.i(TAG, "hideEmoji(), keyboard: " + isKeyboardOpened);
		isEmojiOpened = false;

		// Removal is guarded because the view may already be detached or never created.
		if (emojiView != null && emojiView.getParent() != null) {
			bottomBarLayout.removeView(emojiView);
		}
		btnEmoji.setImageResource(R.drawable.ic_fluent_emoji_24_regular);

		if (!isKeyboardOpened)
			toggleBottomLayout(false);
	}

	public void showAttachmentsBar() {
		final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		dialog.setContentView(R.layout.chat_attachments_bar);

		LinearLayout[] icons = {
				(LinearLayout) dialog.findViewById(R.id.chat_attach_camera_layout),
				(LinearLayout) dialog.findViewById(R.id.chat_attach_selfie_layout),
				(LinearLayout) dialog.findViewById(R.id.chat_attach_image_layout),
				(LinearLayout) dialog.findViewById(R.id.chat_attach_video_layout),
				(LinearLayout) dialog.findViewById(R.id.chat_attach_location_layout),
				(LinearLayout) dialog.findViewById(R.id.chat_attach_contact_layout),
				(LinearLayout) dialog.findViewById(R.id.chat_attach_document_layout)
		};
		// Each icon carries its attachment kind as a tag, which one shared click handler passes to
		// addAttachment.
		icons[0].setTag(CAMERA);
		icons[1].setTag(SELFIE);
		icons[2].setTag(IMAGE);
		icons[3].setTag(VIDEO);
		icons[4].setTag(LOCATION);
		icons[5].setTag(CONTACT);
		icons[6].setTag(DOCUMENT);

		for (LinearLayout layout : icons) {
			layout.setOnClickListener(v -> {
				addAttachment((int) v.getTag());
				dialog.dismiss();
			});
		}

		FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
		final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		dialog.setOnShowListener((DialogInterface.OnShowListener) dialog1 -> bottomSheetBehavior.setPeekHeight(bottomSheet.getHeight()));

		// animation
		final ViewGroup content = (ViewGroup) dialog.getWindow().getDecorView();
		final View bottomSheetContainer = content.getChildAt(0);
		bottomSheetContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom));

		dialog.show();
	}

	private void hideBars() {
		if (isKeyboardOpened)
			hideKeyboard();
		if (isEmojiOpened)
			hideEmoji();
	}

	/**
	 * With the emoji panel, the bar is fixed to keyboard height plus composer height, so 800 + 150
	 * gives 950 px; otherwise it wraps its content.
	 */
	void toggleBottomLayout(boolean isEmoji) {
		if (isEmoji) {
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, keyboardHeight + textMessagePanel.getHeight());
			bottomBarLayout.setLayoutParams(frameLayoutParams);
		} else {
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			bottomBarLayout.setLayoutParams(frameLayoutParams);
		}
	}

	public void addAttachment(int which) {
		switch (which) {
			case CAMERA:
				addCameraAttachment();
				break;
			case SELFIE:
				addSelfieAttachment();
				break;
			case IMAGE:
				// Before Android R images come from the legacy gallery, and from R on from the
				// photo picker. Video and documents always use their picker launchers.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
					addImageAttachment();
				else
					addImageAttachmentAPI33();
				break;
			case VIDEO:
				addVideoAttachmentAPI33();
				break;
			case LOCATION:
				addLocationAttachment();
				break;
			case CONTACT:
				addContactAttachment();
				break;
			case DOCUMENT:
				addDocumentAttachmentAPI33();
				break;
		}
	}

	private void addCameraAttachment() {
		// Each request code here (200 camera, 201 selfie, 203 location, 206 document, 207 image,
		// 208 video) is mapped back in onRequestPermissionsResult, which retries the same action
		// once permission is granted.
		if (hasPermission(Manifest.permission.CAMERA)) {
			cameraActionChooseDialog();
		} else {
			PermissionUtils.requestPermissions(this, getActivity(), getView(),
					getString(R.string.rp_camera),
					200,
					Manifest.permission.CAMERA);
		}
	}

	private void addSelfieAttachment() {
		if (hasPermission(Manifest.permission.CAMERA)) {
			// The selfie camera is started from the activity for request 111, and the temp folder
			// is locked for the return.
			if (AppFolders.getInstance().isSdCardMounted()) {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				intent = iLock.setSkipPin(intent);
				getActivity().startActivityForResult(intent, 111);
				tmpFolderLocked = true;
			}
		} else {
			PermissionUtils.requestPermissions(this, getActivity(), getView(),
					getString(R.string.rp_camera),
					201,
					Manifest.permission.CAMERA);
		}
	}

	private void addImageAttachmentAPI33() {
		// A false result means a permission was needed; request 207 retries once it is granted.
		if(!PermissionUtils.checkRequestReadExternalStorage(Build.VERSION_CODES.R,this, getActivity(), 207))
			return;

		// The launcher was registered with a limit of 10 images.
		pickMultiplePhoto.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
				.build());
	}

	private void addImageAttachment() {
		Activity a = getActivity();
		if (PermissionUtils.canReadExternalStorage(a)) {
			UILog.d("-- addImageAttachment can read");
			FirebaseController.logEvent(a ,"send_from_gallery");
			if (AppFolders.getInstance().isSdCardMounted()) {
				Intent intent = new Intent(a, ImageGalleryActivity.class);
				intent = iLock.setSkipPin(intent);
				a.startActivityForResult(intent, 117);
			}
		} else {
			UILog.d("-- addImageAttachment request");
			PermissionUtils.requestPermissions(this, a, getView(),
					getString(R.string.rp_storage),
					207,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	private void addVideoAttachmentAPI33() {

		// A false result means a permission was needed; request 208 retries once it is granted.
		if(!PermissionUtils.checkRequestReadExternalStorage(Build.VERSION_CODES.R, this, getActivity(), 208))
			return;

		pickVideo.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
				.build());
	}
	private void addVideoAttachment() {
		Activity a = getActivity();
		if (PermissionUtils.canReadExternalStorage(a)) {
			UILog.d("-- addVideoAttachment can read");
			FirebaseController.logEvent(a ,"send_a_video");
			if (AppFolders.getInstance().isSdCardMounted()) {
				Intent videoIntent = new Intent();
				videoIntent.setType("video/*");
				videoIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(videoIntent, "Select Video"), 113);
			}
		} else {
			UILog.d("-- addVideoAttachment request");
			PermissionUtils.requestPermissions(this, a, getView(),
					getString(R.string.rp_storage),
					208,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	private void addLocationAttachment() {
		// Location sending needs fine location permission and a maps app; without the app, an
		// install dialog is shown instead.
		if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (Utilities.areGoogleMapsInstalled(getActivity())) {
				FirebaseController.logEvent(getActivity(), "send_a_location");
				Intent intent = new Intent(getActivity(), LocationActivity.class);
				intent.putExtra("extra_chat_id", chatId);
				startActivity(iLock.setSkipPin(intent));

			} else {
				Utilities.installGoogleMapsDialog(getActivity());
			}
		} else {
			PermissionUtils.requestPermissions(this, getActivity(), getView(),
					getString(R.string.rp_location),
					203,
					Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}

	/**
	 * Sending a contact needs no permission; the contact browser handles sending for this chat.
	 */
	private void addContactAttachment() {
		FirebaseController.logEvent(getActivity() ,"send_a_contact");
		Intent intent = new Intent(getActivity(), ContactBrowserActivity.class);
		intent.putExtra("extra_chat_id", chatId);
		startActivity(iLock.setSkipPin(intent));
	}

	private void addDocumentAttachmentAPI33() {
		// Uses the Tiramisu level for the storage check, and request 206 retries once it is
		// granted.
		if(!PermissionUtils.checkRequestReadExternalStorage(Build.VERSION_CODES.TIRAMISU, this, getActivity(), 206))
			return;

		pickDocument.launch(new String[]{"*/*"});
	}

	private void addDocumentAttachment() {
		FirebaseController.logEvent(getActivity(), "send_a_document");
		Activity a = getActivity();
		if (PermissionUtils.canReadExternalStorage(a)) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent = iLock.setSkipPin(intent);
				intent.setType("*/*");
				startActivityForResult(Intent.createChooser(intent, "Select File"), 114);

			} else {
				if (AppFolders.getInstance().isSdCardMounted()) {
					Intent intent = new Intent();
					intent.setClass(a, FileExplorer.class);
					intent = iLock.setSkipPin(intent);
					startActivityForResult(intent, 114);
				}
			}
		} else {
			PermissionUtils.requestPermissions(this, a, getView(),
					getString(R.string.rp_storage),
					206,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	private void addVoiceAttachment() {

		// The mic permission is requested with code 204, which onRequestPermissionsResult does not
		// handle, so after a grant the user starts the recording again.
		if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
			FirebaseController.logEvent(getActivity(),"send_a_voice_message");

			if (AppFolders.getInstance().isSdCardMounted()) {
				// No recording starts during a call or while one is already running. The file gets
				// a generated .3gp name in ACC_FOLDER, and the voice panel slides in.
				if (!iChat.isCallRunning() && !isAudioRecording) {
					isAudioRecording = true;

					String fileName = AppFolders.getInstance().ACC_FOLDER + Utilities.generateName(".3gp", chatId);

					vmPlayer.setFilePath(fileName);
					vmPlayer.startRecording();
					voiceMessagePanel.setVisibility(View.VISIBLE);
					Utilities.startAnimationResource(getActivity(), voiceMessagePanel, R.anim.slide_right_short);
				}
			}

		} else {

			PermissionUtils.requestPermissions(this, getActivity(), getView(),
					getString(R.string.rp_mic),
					204,
					Manifest.permission.RECORD_AUDIO);
		}
	}

	public void cameraActionChooseDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		dialog.setContentView(R.layout.dialog_camera_action_choose);

		Button btnPhoto = (Button) dialog.findViewById(R.id.photo);
		Button btnVideo = (Button) dialog.findViewById(R.id.video);
		btnPhoto.setOnClickListener(view -> {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
			// The photo goes to TMP_FOLDER/camera.jpg, and the URI is kept because the camera
			// result may return no data; the FileProvider form is used from Android N.
			File file = new File(AppFolders.getInstance().TMP_FOLDER, "camera.jpg");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				capturedPhotoUri = FileProvider.getUriForFile(getActivity(), App.getInstance().getPackageName() + ".provider", file);
			} else {
				capturedPhotoUri = Uri.fromFile(file);
			}
			FirebaseController.logEvent(getActivity() ,"take_a_photo");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
			// Launches only when some app can capture; the temp folder is locked so onResume does
			// not erase the photo before it is handled.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivityForResult(intent, 111);
				tmpFolderLocked = true;
			}
			dialog.dismiss();
		});
		btnVideo.setOnClickListener(view -> {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// The video target path is stored before the launch, and prepareSendVideo falls back
			// to it when the result gives no usable path.
			File file = new File(AppFolders.getInstance().TMP_FOLDER, "camera.mp4");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), App.getInstance().getPackageName() + ".provider", file));
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			}

			capturedVideoPath = file.getAbsolutePath();
			UILog.i(TAG, "onClick(), launch video camera");
			FirebaseController.logEvent(getActivity() ,"take_a_video");
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivityForResult(intent, 112);
				tmpFolderLocked = true;
			}
			dialog.dismiss();
		});

		dialog.show();
	}

	public void muteChatDialog(final MenuItem item) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		// The positive button only cancels, and muting happens on the negative button.
		AlertDialog deleteDialog = alertDialog
				.setTitle(R.string.chat_menu_mute)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(getActivity().getResources().getString(R.string.chat_menu_mute_confirm))
				.setCancelable(true)
				.setPositiveButton(getActivity().getResources().getString(android.R.string.cancel), (dialog, which) -> dialog.cancel())
				.setNegativeButton(getActivity().getResources().getString(R.string.chat_menu_mute_yes), (dialog, which) -> {
					isMuted = true;
					iChat.muteChat(chatId, true);
					item.setTitle(R.string.chat_menu_unmute);
					dialog.cancel();
				}).create();
		deleteDialog.show();
	}

	public void clearHistoryDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		AlertDialog deleteDialog = alertDialog
				.setTitle(R.string.chat_menu_clear_history)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(getActivity().getResources().getString(R.string.chat_menu_clear_history_confirm))
				.setCancelable(true)
				.setPositiveButton(getActivity().getResources().getString(android.R.string.cancel), (dialog, which) -> dialog.cancel())
				.setNegativeButton(getActivity().getResources().getString(R.string.chat_menu_clear_history_yes), (dialog, which) -> {
					// The list is refreshed by refreshChat(OnClearChatHistory) when that event
					// arrives for this chat.
					EventBus.getDefault().post(new ClearChatHistory(chatId));
					dialog.cancel();
				}).create();
		deleteDialog.show();
	}

	public void leaveChatDialog() {
		String message = String.format(getActivity().getResources().getString(R.string.chat_menu_leave_chat_confirm), chatTitle);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		AlertDialog deleteDialog = alertDialog
				.setTitle(R.string.chat_menu_leave_chat)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.no, (dialog, which) -> dialog.cancel())
				.setNegativeButton(android.R.string.yes, (dialog, which) -> {
					// After asking the core to leave and delete the chat, the screen is closed.
					EventBus.getDefault().post(new LeaveAndDeleteChat(chatId));
					getActivity().finish();
					dialog.cancel();
				}).create();
		deleteDialog.show();
	}

	private boolean hasPermission(String perm) {
		return PermissionUtils.hasPermissions(getActivity(), perm);
	}

	@Override
	public void onAttach(Activity activity) {
		// Uses the Activity form of onAttach; the host must implement both IChat and ILock,
		// otherwise attaching fails with a ClassCastException.
		super.onAttach(activity);
		try {
			iChat = (IChat) activity;
			iLock = (ILock) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IChat");
		}
	}

	@Override
	public void onDetach() {
		// Cancels a running refresh so its onPostExecute does not touch the views of a detached
		// fragment.
		if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
			UILog.i(TAG, "onDetach(), async task status: " + populateListTask.getStatus());
			populateListTask.cancel(false);
		}
		super.onDetach();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked, since each request here asks for a single permission.
		if (grantResults.length == 0) {
			return;
		}

		// Retries the action that asked for permission, choosing the image path by Android version
		// as addAttachment does.
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 200) {
				addCameraAttachment();
			} else if (requestCode == 201) {
				addSelfieAttachment();
			} else if (requestCode == 207) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
					addImageAttachment();
				else
					addImageAttachmentAPI33();
			} else if (requestCode == 208) {
				addVideoAttachmentAPI33();
			} else if (requestCode == 203) {
				addLocationAttachment();
			} else if (requestCode == 206) {
				addDocumentAttachmentAPI33();
			}
		}
	}

	@Override
	public void OnReplyClick(int position) {
		// The adapter provides the list position of the quoted message, and the list jumps there.
		list.setSelection(position);
	}

	/**
	 * Returns whether overlays can be drawn; when they cannot, it opens the overlay settings for
	 * request 209 and returns false.
	 */
	public boolean checkWindowPermission() {
		UILog.i(TAG, "checkWindowPermission()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canDrawOverlays = Settings.canDrawOverlays(getActivity());
			if (!canDrawOverlays) {
				UILog.i(TAG, "checkWindowPermission(), request overlay permission");
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getActivity().getPackageName())), 209);
			}
			return canDrawOverlays;
		}
		return true;
	}

	private void registerPickVideo() {
		// The null guards make each register method register only once per fragment.
		if (pickVideo == null) {
			// The picked video's URI is wrapped in an Intent, so it takes the same path as a
			// camera result in prepareSendVideo.
			pickVideo = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				if (uri != null) {
					Intent intent = new Intent();
					intent.setData(uri);
					prepareSendVideo(intent);
				}
			});
		}
	}

	private void registerPickMultiplePhoto() {
		if (pickMultiplePhoto == null) {
			// Allows up to 10 images. A single image goes to square cropping, and each image of a
			// larger selection is sent directly by its resolved path.
			pickMultiplePhoto = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
				if (!uris.isEmpty()) {
					// a single image goes through cropping, several are sent as they are
					if (uris.size() == 1) {
						Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
						new Crop(uris.get(0)).output(destination).asSquare().start(getActivity());
						return;
					}
					for (Uri uri : uris) {
						MediaHelper.getInstance().sendImage(Utilities.getPathFromUri(uri), chatId);
					}
				}
			});
		}
	}

	private void registerPickDocument() {
		if (pickDocument == null) {
			// The picked document's URI is wrapped in an Intent for prepareSendFile, which on
			// Android Q and later reads it with getData.
			pickDocument = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
				if (uri != null) {
					Intent intent = new Intent();
					intent.setData(uri);
					prepareSendFile(intent);
				}
			});
		}
	}

	/**
	 * Full reload off the main thread. doInBackground loads the whole history and builds the
	 * cells, and onPostExecute installs them on the main thread.
	 */
	private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<ChatCell>> {

		@Override
		protected ArrayList<ChatCell> doInBackground(Void... params) {
			ArrayList<ChatCell> chatList = new ArrayList<>();

			ChatMessage[] messages = getChatHistory(chatId);
			String users[] = iChat.listChatUsers(chatId);
			if (users != null) {
				// Resets the paging offset to the full count, so the next populateChat asks for
				// messages older than everything loaded. The fields are shared with the main
				// thread's paging, so they are written under the fragment's lock.
				synchronized (ChatScreenFragment.this) {
					chatLength = messages.length;
					UILog.i(TAG, "refreshChat(), messages: " + chatLength);

					if (chatLength != 0) {
						chatList = addCellsToList(messages, users);
					}
				}
				// The app badge is cleared unless the image viewer is open.
				if (!inImagePreview)
					BadgeUtils.clearBadge(getActivity());
			}
			// An empty list comes back when the user list is missing or the chat has no messages,
			// and onPostExecute then removes the adapter.
			return chatList;
		}

		@Override
		protected void onPostExecute(ArrayList<ChatCell> chatList) {
			// A superseded or detached refresh must not replace the rows.
			if (isCancelled()) {
				UILog.i(TAG, "refresh(), onPostExecute: task canceled");
				return;
			}
			if (chatList == null) {
				UILog.i(TAG, "refresh(), onPostExecute: null array");
				return;
			}
			UILog.i(TAG, "refresh(), onPostExecute");
			progressBar.setVisibility(View.GONE);

			if (!chatList.isEmpty()) {
				// The built cells become the fragment's cell list, so a later page is inserted
				// into the list the adapter shows.
				chatCells = chatList;
				if (getListAdapter() == null) {
					chatAdapter = new ChatScreenAdapter(chatList, chatStateController, chatId, ChatScreenFragment.this);
					chatAdapter.setCellsMap(chatCellsMap);
					chatAdapter.setChatTitle(chatTitle);
					setListAdapter(chatAdapter);
				} else {
					chatAdapter.setCells(chatList);
					chatAdapter.setCellsMap(chatCellsMap);
					chatAdapter.setChatTitle(chatTitle);
					chatAdapter.notifyDataSetChanged();
				}
				// The TTL may have changed together with the messages, so the timer icon is synced
				// after every non-empty refresh.
				updateTimerValue();
				// The refresh has shown the pending messages, so their in-chat notification is
				// dismissed and refreshChat(int) works again.
				if (hasNewMessages) {
					iChat.dismissChatNotification();
					hasNewMessages = false;
				}
			} else {
				setListAdapter(null);
			}
		}
	}
}
