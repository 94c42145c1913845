/*
 * Shows the images of one chat in a swipeable pager. onCreate reads the chat id, picked message id
 * and history offset from the intent; updateContent then runs PopulateListTask, which loads
 * history off the main thread and keeps image messages. Its onPostExecute builds the adapter and
 * chooses the starting page, and only then registers the actions receiver and button listeners.
 * Each page change refreshes the full-size image, sender and date text and the timer bar, and
 * timer progress callbacks update or drop items. Every button acts on imageExtras at the pager's
 * current position.
 */
package com.obtenex.media.imageviewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;
import com.pelravex.core.ImageViewerActionsReceiver;
import com.pelravex.core.action.LaunchDestrTimerForMessage;
import com.pelravex.core.action.RemoveChatMessage;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.picasso.ByteArrayRequestHandler;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.ui.HintBox;
import com.obtenex.ui.TimerProgressCircle;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImageViewerActivity extends LockableActivity
	implements ImageViewerActionsReceiver.OnImageViewerActionsListener, ImageViewerInterface {

	private static final String TAG = "ImageViewerActivity";
	/**
	 * Pixel bound on each side for the full-screen decode; with onlyScaleDown, smaller images keep
	 * their size.
	 */
	private static final int IMG_FULLSCREEN_DIMEN = 2048;

	private String timePattern = "mm:ss";
	/**
	 * Stays -1 until the load finds the message whose id equals messageId, or the restored page.
	 */
	private int defaultPosition = -1;
	/**
	 * Starts as the message picked in the chat, then tracks the current page's message so timer
	 * callbacks can be matched.
	 */
	private int messageId;
	private boolean showTimerBar;
	/**
	 * Set once a received image with a ttl is shown; leaving then returns RESULT_OK with
	 * refresh_chat so the chat reloads.
	 */
	private boolean isLaunchDestr;
	private int chatId;
	/**
	 * Number of history messages to gather; history is fetched in batches until this count is
	 * reached or a batch comes back empty.
	 */
	private int chatOffset;
	/**
	 * ttl of the current page, read by updateTimerValue.
	 */
	private int ttl;

	private View btnShare;
	private View btnToggleMediaStorage;
	private HintBox hintBox;
	private ViewPager pager;
	private Picasso picasso;
	private ImageViewerAdapter adapter;
	private TextView txtViewDate;
	private TextView txtViewSender;
	private TextView txtTimer;
	private AnimatedLinearLayout toolbar;
	private RelativeLayout timerBar;
	private TimerProgressCircle timerSpinner;
	private ArrayList<ImageData> imageExtras;
	private ImageView toggleMediaStorageIcon;
	private ImageViewerActionsReceiver receiver;
	private PopulateListTask populateListTask;
	private AppFolders appFolders;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		toolbar = findViewById(R.id.toolbar);
		btnShare = findViewById(R.id.btn_share);
		btnToggleMediaStorage = findViewById(R.id.btn_toggle_media_storage);
		txtViewSender = findViewById(R.id.image_info_who);
		txtViewDate = findViewById(R.id.image_info_date);
		pager = findViewById(R.id.image_viewer_pager);
		timerBar = findViewById(R.id.timer_progress_bar);
		timerSpinner = findViewById(R.id.timer_progress);
		txtTimer = findViewById(R.id.timer_progress_title);
		toggleMediaStorageIcon = findViewById(R.id.btn_toggle_media_storage_ic);
		appFolders = AppFolders.getInstance();
		receiver = new ImageViewerActionsReceiver(this);

		Intent intent = getIntent();

		chatId = intent.getIntExtra("extra_chat_id", 0);
		messageId = intent.getIntExtra("chat_selected_message_id", 0);
		chatOffset = intent.getIntExtra("extra_chat_offset", 0);
		// A restored viewer opens on the page it was showing.
		if (savedInstanceState != null) defaultPosition = savedInstanceState.getInt("image_view_stored_position", -1);
	}

	@Override
	public void onSaveInstanceState (Bundle bundle) {
		// The pager index saved here is read back by onCreate on restore.
		if (pager != null) bundle.putInt("image_view_stored_position", pager.getCurrentItem());
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onDestroy () {
		// cancel(false) lets running background work finish, but the AsyncTask then skips
		// onPostExecute, so no views are touched after destroy.
		if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) populateListTask.cancel(false);
		if (receiver != null) receiver.unregister(this);
		if (hintBox != null) hintBox.dismissBox();
		// Drops the cached bitmaps of the viewer's Picasso instance.
		if (picasso != null) PicassoTools.clearCache(picasso);
		super.onDestroy();
	}

	/**
	 * Called only after the list is loaded, since the gallery hint reads imageExtras at the
	 * current page.
	 */
	private void registerListeners () {
		View btnBack = findViewById(R.id.btn_back);
		View btnDelete = findViewById(R.id.btn_delete);

		btnBack.setOnClickListener(view -> {
			if (isLaunchDestr) setResult(RESULT_OK, new Intent().putExtra("refresh_chat", true));
			finish();
		});

		btnShare.setOnClickListener(view -> shareItem());

		btnToggleMediaStorage.setOnClickListener(this::toggleMediaStorage);

		btnDelete.setOnClickListener(view -> showRemoveItemDialog());

		btnShare.setOnLongClickListener(view -> {
			// Each long press dismisses any earlier hint first, so only one hint is on screen.
			if (hintBox != null) hintBox.dismissBox();
			hintBox = new HintBox(getBaseContext(), R.string.chat_chat_message_share, view);
			return true;
		});

		btnToggleMediaStorage.setOnLongClickListener(view -> {
			if (hintBox != null) hintBox.dismissBox();
			ImageData imageData = imageExtras.get(pager.getCurrentItem());
			hintBox = new HintBox(getBaseContext(), imageData.isInGallery() ? R.string.image_preview_delete_from_gallery_hint : R.string.image_preview_save_to_gallery_hint, view);
			return true;
		});

		btnDelete.setOnLongClickListener(view -> {
			if (hintBox != null) hintBox.dismissBox();
			hintBox = new HintBox(getBaseContext(), R.string.delete, view);
			return true;
		});
	}

	@Override
	public void updateContent () {
		UILog.i(TAG, "updateContent()");
		// A new load replaces an unfinished one, whose onPostExecute is then skipped.
		if (populateListTask != null && populateListTask.getStatus() != AsyncTask.Status.FINISHED) populateListTask.cancel(false);
		populateListTask = new PopulateListTask();
		populateListTask.execute();
	}

	private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<ImageData>> {
		@Override
		protected ArrayList<ImageData> doInBackground (Void... params) {
			List<ChatMessage> history = new ArrayList<>();

			// i is the history offset; each later batch is inserted in front of those already
			// held. E.g. chatOffset 50 with batches of 20 fetches at 0, 20 and 40, keeping 60
			// messages. An empty batch ends the loop early.
			for (int i = 0; i < chatOffset;) {
				ChatMessage[] messages = service.getChatHistory(chatId, i);
				if (messages.length == 0) break;
				history.addAll(0, Arrays.asList(messages));
				i += messages.length;
			}

			ArrayList<ImageData> list = new ArrayList<>();
			if (!history.isEmpty()) {
				int listIndex = 0;
				for (ChatMessage message : history) {
					// Only type 1 messages become pages; listIndex counts the kept ones, so it
					// equals the pager position.
					if (message.type() == 1) {
						String[] filenameParts = message.message().split("/");
						String filename = filenameParts[filenameParts.length - 1];
						String filePath = AppFolders.getInstance().IMAGE_FOLDER + filename;
						// The gallery flag comes from whether a same-named file exists in the
						// image folder.
						boolean isInGallery = new File(filePath).exists();

						list.add(new ImageData(message.message(), message.id(), message.ttl(),
								message.sent(), message.when(), message.user(), isInGallery));
						// The first match wins, and a position restored in onCreate is never
						// overwritten.
						if (defaultPosition == -1 && message.id() == messageId) defaultPosition = listIndex;
						listIndex++;
					}
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute (ArrayList<ImageData> imageList) {
			imageExtras = imageList;

			// With no images there is nothing to show, so the viewer closes.
			if (imageExtras == null || imageExtras.size() == 0) {
				finish();
				return;
			}
			// With no matching message the first image is shown.
			if (defaultPosition == -1) defaultPosition = 0;

			picasso = Picasso.with(ImageViewerActivity.this);
			adapter = new ImageViewerAdapter(ImageViewerActivity.this, toolbar, picasso, imageExtras, defaultPosition);
			pager.setPageTransformer(true, new ZoomOutPageTransformer());
			// Keeps up to 8 pages on each side attached, so findViewWithTag can reach them.
			pager.setOffscreenPageLimit(8);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener () {
				public void onPageSelected (int position) {
					updatePageContent(position);
				}

				public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) { /* unused */ }

				public void onPageScrollStateChanged (int state) { /* unused */ }
			});
			pager.setAdapter(adapter);

			// The pager already sits on page 0, so selecting it would not call onPageSelected;
			// page 0 is filled directly, other positions through the listener.
			if (defaultPosition == 0) updatePageContent(defaultPosition);
			else pager.setCurrentItem(defaultPosition);

			receiver.register(ImageViewerActivity.this);
			registerListeners();
		}
	}

	/**
	 * Page changes route here to refresh image, timer and info together for the same entry.
	 */
	private void updatePageContent (int position) {
		ImageData imageData = imageExtras.get(position);

		if (imageData != null) {
			updateImageView(imageData);
			toggleTimer(position);
			updateImageInfo(imageData);
		}
		else UILog.i(TAG, "updatePageContent(), imageData is empty");
	}

	private void updateImageView (ImageData imageData) {
		String fullPath = imageData.getFilePath();
		// Looks up the attached page whose tag equals the current position; if it is not attached,
		// the image is left as is.
		View view = pager.findViewWithTag(pager.getCurrentItem());

		if (view != null) {
			TouchImageView imageView = view.findViewById(R.id.image_holder);
			if (imageView != null)
				setImageFullScreen(fullPath, imageView);
		}
	}

	@Override
	public void setImageFullScreen(String fullPath, ImageView imageHolder) {
		// The encrypted source is the file with the same last path segment in ACC_FOLDER;
		// decryption runs on a new thread and the result is posted to App.applicationHandler.
		String[] filenameParts = fullPath.split("/");
		String filename = filenameParts[filenameParts.length-1];
		String fullImagePath = appFolders.ACC_FOLDER+filename;

		Thread thread = new Thread(() -> {
			byte[] encodedMedia = service.decryptMediaFile(fullImagePath);

			App.applicationHandler.post(() -> {
				// Each call builds a new Picasso whose request handler holds the decrypted bytes; it is
				// shut down once its one load ends.
				final Picasso builtPicasso =
						new Picasso.Builder(App.getInstance())
								.addRequestHandler(new ByteArrayRequestHandler(encodedMedia))
								.build();

				// The current drawable is the placeholder, so the page keeps its existing picture
				// until the decode ends; on failure no_image_inv is shown.
				builtPicasso
						.load(new File(""))
						.resize(IMG_FULLSCREEN_DIMEN, IMG_FULLSCREEN_DIMEN)
						.onlyScaleDown()
						.centerInside()
						.placeholder(imageHolder.getDrawable())
						.error(R.drawable.no_image_inv)
						.into(imageHolder, new Callback() {
							public void onSuccess() { builtPicasso.shutdown(); }

							public void onError() {
								UILog.i(TAG, "setImageFullScreen(), failed to load image");
								builtPicasso.shutdown();
							}
						});
			});
		});

		thread.start();
	}

	private void updateImageInfo (ImageData imageData) {
		String sentDate = Utilities.representDate(this, imageData.getDate(), true);

		txtViewDate.setText(sentDate);

		// A received image shows the name of the first contact whose number equals the sender,
		// otherwise the raw sender value.
		if (!imageData.isSent()) {
			String who = imageData.getSender();

			for (Contact contact : service.getContacts()) {
				if (contact.number().equals(who)) {
					who = contact.name();
					break;
				}
			}

			txtViewSender.setText(who);
		}
		else txtViewSender.setText(R.string.you);

		// The icon offers the opposite action of the current gallery state.
		toggleMediaStorageIcon.setImageResource(imageData.isInGallery() ? R.drawable.ic_delete_from_gallery : R.drawable.ic_save_to_gallery);
	}

	private void toggleTimer (int position) {
		if (imageExtras.size() == 0) return;

		ImageData imageData = imageExtras.get(position);
		// Sets ttl and messageId to this page's values, which updateTimerValue and
		// onTimerProgressUpdate read afterwards.
		ttl = imageData.getTtl();
		messageId = imageData.getID();

		timerSpinner.resetView();

		// The bar shows only for ttl above 0 and at most TimerUtils.timerValues[19].
		showTimerBar = (ttl > 0 && ttl <= TimerUtils.timerValues[19]);

		if (showTimerBar) {
			// Exactly timerValues[19] gets an hour field; shorter ttls show minutes and seconds.
			timePattern = (ttl != TimerUtils.timerValues[19]) ? "mm:ss" : "HH:mm:ss";
			// Restores the last stored progress, so swiping back shows where the countdown stood.
			updateTimerValue(imageData.getStoredTimerValue());
			timerBar.setVisibility(View.VISIBLE);
		}
		else timerBar.setVisibility(View.GONE);

		// Any positive ttl hides share and gallery; a received one also posts
		// LaunchDestrTimerForMessage each time its page is shown.
		if (ttl > 0) {
			btnShare.setVisibility(View.GONE);
			btnToggleMediaStorage.setVisibility(View.GONE);
			if (!imageData.isSent()) {
				isLaunchDestr = true;
				EventBus.getDefault().post(new LaunchDestrTimerForMessage(chatId, messageId));
			}
		}
		else {
			btnShare.setVisibility(View.VISIBLE);
			btnToggleMediaStorage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTimerProgressUpdate (int chatId, int messageId, int timerValue) {
		// Updates for other chats are ignored.
		if (chatId != this.chatId) return;

		// Progress is stored for the current page's message, and for any message whose progress
		// reaches 100.
		if (this.messageId == messageId || timerValue == 100) {
			int i = -1;
			for (int c = 0; c < imageExtras.size(); c++) {
				ImageData imageData = imageExtras.get(c);

				if (imageData.getID() == messageId) {
					imageData.setStoredTimerValue(timerValue);
					i = c;
				}
			}

			// At 100 the matching entry is removed; i is -1 when no entry has that id, and then
			// nothing is removed.
			if (i != -1 && timerValue == 100) removeItem(i);
		}

		// Only the current page's message drives the visible bar.
		if (this.messageId == messageId && showTimerBar) updateTimerValue(timerValue);
	}

	private void updateTimerValue (int timerValue) {
		// Remaining seconds use integer division before scaling to milliseconds: ttl 60 at
		// progress 25 gives (60*75)/100 = 45, so 45000 ms; ttl 7 at 50 gives 350/100 = 3, so 3000
		// ms.
		int remainingMillis = ((ttl * (100 - timerValue)) / 100) * 1000;

		// An "s" is appended after the formatted time.
		String time = String.format("%1$ss", Utilities.representTime(remainingMillis, timePattern));

		txtTimer.setText(time);
		timerSpinner.setProgress(timerValue);
	}

	private void toggleMediaStorage (View view) {
		int itemPosition = pager.getCurrentItem();
		ImageData imageData = imageExtras.get(itemPosition);

		String fullPath = imageData.getFilePath();
		String[] filenameParts = fullPath.split("/");
		String filename = filenameParts[filenameParts.length-1];
		String filePath = AppFolders.getInstance().IMAGE_FOLDER + filename;

		boolean changed = false;

		// Removing only updates state, icon and toast when the delete returns true.
		if (imageData.isInGallery()) {
			// changed holds whether the delete succeeded.
			if (changed = new File(filePath).delete()) {
				imageData.setIsInGallery(false);
				morphIcon(toggleMediaStorageIcon, R.drawable.ic_save_to_gallery, view);
				Toast.makeText(ImageViewerActivity.this, R.string.image_preview_deleted_from_gallery, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Decrypts to a temporary file, which is deleted after saving whether or not the save
			// worked.
			String previewTemp = service.decryptChatFileToFile(appFolders.ACC_FOLDER + filename);

			// From API 29 the copy goes through MediaStorage and counts as done without checking a
			// result; older versions copy into the image folder and use the copy result.
			if (Build.VERSION.SDK_INT >= 29) {
				changed = true;
				MediaStorage.saveFileToGallery(getApplicationContext(), previewTemp, true);
			}
			else {
				changed = Utilities.copyFile(previewTemp, filePath);
			}

			Utilities.deleteFile(previewTemp);
			if (changed) {
				imageData.setIsInGallery(true);
				morphIcon(toggleMediaStorageIcon, R.drawable.ic_delete_from_gallery, view);
				Toast.makeText(ImageViewerActivity.this, R.string.image_preview_saved_in_gallery, Toast.LENGTH_LONG).show();
			}
		}

		// Only the direct file copy on older versions needs the media scanner told about the
		// change.
		if (changed && Build.VERSION.SDK_INT < 29)
			MediaHelper.getInstance().launchMediaScanner(filePath);
	}

	private void morphIcon (ImageView icon, int resId, View holder) {
		// Clicks on the holder are off for the 360° spin and come back in its end action; the icon
		// itself swaps at once.
		holder.setClickable(false);
		icon.animate()
				.rotationBy(360f)
				.withEndAction(() -> holder.setClickable(true))
				.start();
		icon.setImageResource(resId);
	}

	private void shareItem() {
		int fileIndex = pager.getCurrentItem();
		ImageData imageData = imageExtras.get(fileIndex);
		String path = imageData.getFilePath();
		String[] split = path.split("/");
		String filename = split[split.length-1];
		// Shares the decrypted copy, which has the same name in TMP_FOLDER.
		String filePath = service.decryptChatFileToFile(appFolders.ACC_FOLDER + filename);
		File file = new File(filePath);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		Uri photoURI = null;
		// From API 24 the file goes out as a FileProvider content URI under the package name plus
		// ".provider", with read and write grants; older versions pass a file URI.
		if (Build.VERSION.SDK_INT >= 24) {
			photoURI = FileProvider.getUriForFile(this,
					App.getInstance().getPackageName()+".provider",
					file);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			photoURI = Uri.fromFile(file);
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.image_gallery_send)));
	}

	private void showRemoveItemDialog() {
		final int position = pager.getCurrentItem();
		final ImageData imageData = imageExtras.get(position);
		String path = imageData.getFilePath();
		String[] split = path.split("/");
		String filename = split[split.length-1];
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The yes-labelled negative button posts RemoveChatMessage and removes the page; the
		// no-labelled positive button only closes the dialog.
		dialog
				.setTitle(R.string.chat_delete_message_remote)
				.setIcon(R.drawable.ic_action_warning)
				.setCancelable(true)
				.setMessage(String.format(getString(R.string.chat_delete_image_confirm), filename))
				.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EventBus.getDefault().post(new RemoveChatMessage(chatId, imageData.getID(), true));
						removeItem(position);
						dialog.cancel();
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	private void removeItem (int index) {
		UILog.i(TAG, "removeItem(), #" + index);
		// Nothing happens unless the page for index is attached; after removal the chat is told to
		// refresh.
		View page = pager.findViewWithTag(index);
		if (page != null) {
			adapter.removeItem(index);
			setResult(RESULT_OK, new Intent().putExtra("refresh_chat", true));
			// If images remain and the now-current page's ttl equals TimerUtils.timerValues[0],
			// that page's timer state is refreshed; otherwise the viewer closes.
			if (imageExtras.size() != 0 && imageExtras.get(pager.getCurrentItem()).getTtl() == TimerUtils.timerValues[0]) toggleTimer(pager.getCurrentItem());
			else finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Like the back button, leaving after a timer started asks the chat to refresh.
		if (isLaunchDestr) setResult(RESULT_OK, new Intent().putExtra("refresh_chat", true));
		super.onBackPressed();
	}
}
