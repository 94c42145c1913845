/*
 * Robolectric tests that send and open chat media through the app's own screens: gallery and
 * camera photos, selfies, videos, documents, voice messages, locations, contact cards, the image
 * viewer, timed images, the media gallery and received files. Every test starts with
 * openChatWithBob, which prepares two accounts on the app's core, leaves alice logged in with a
 * chat open, and taps that chat in the launched app. Other apps are imitated by registering
 * activities with phoneApp and by delivering results with answer, using intents built from the
 * same ActivityResultContracts the chat uses. Checks read both the core's chat history, through
 * sent and received, and list rows laid out fresh by the adapter. Background work is waited for
 * with await and pass, which advance the main looper clock. PhoneMedia makes every media file the
 * app opens by path read as 2 s of 320x240.
 */
package com.obtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obtenex.chat.ChatActivity;
import com.obtenex.chat.ChatListFragment;
import com.obtenex.chat.ChatScreenFragment;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.media.CameraActivity;
import com.obtenex.media.LocationActivity;
import com.obtenex.media.VoiceMessagePlayer;
import com.obtenex.media.croplib.CropImageActivity;
import com.obtenex.media.imageviewer.ImageViewerActivity;
import com.obtenex.media.mediagallery.MediaGalleryActivity;
import com.obtenex.media.video.VideoPlayerActivity;
import com.obtenex.utilities.AppFolders;
import com.pelravex.core.ChatExtra;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.KryptCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The PhoneMedia shadow in the config applies to every test here, so every MediaMetadataRetriever
 * path lookup gets its metadata.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ChatMediaTest.PhoneMedia.class)
public class ChatMediaTest {
    /**
     * One password for both accounts; phone() logs bob in with it, so it must match the one given
     * to createAccount.
     */
    private static final String PW = "Secret123";
    /**
     * The tests reach activities only through this object's launch, start, current and settle.
     */
    private final AppHost host = new AppHost();
    /**
     * The app's own core, taken from App in openChatWithBob; it stays null until then.
     */
    private KryptCore core;
    /**
     * Created only by tests that need bob to send; null in the others, hence the check in
     * switchOff.
     */
    private KryptCore bob;
    /**
     * Set by core.openChat; the same number is also passed to bob's core for setChatTtl and
     * sendChatFile.
     */
    private int chatId;

    /**
     * Registers BackupTest's provider under the MediaStore authority before each test, so the
     * app's MediaStore reads and inserts reach a provider.
     */
    @Before
    public void phoneMediaStore() {
        Robolectric.setupContentProvider(BackupTest.MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /**
     * Shuts down whichever cores the test got as far as creating.
     */
    @After
    public void switchOff() {
        if (core != null) core.shutdown();
        if (bob != null) bob.shutdown();
    }

    // ---- jobs ----

    @Test
    public void photosFromGalleryAndCameraAreSentSquare() throws Exception {
        ChatActivity chat = openChatWithBob();
        pickImages(chat, image("a.jpg", 640, 480), image("b.jpg", 300, 200));
        // Both picked images must be sent before the camera part starts.
        await(() -> sent(1).size() == 2);

        // Registers an activity for ACTION_IMAGE_CAPTURE, so the capture intent the chat sends
        // finds an app to open.
        phoneApp("com.android.camera", MediaStore.ACTION_IMAGE_CAPTURE, null, null);
        attach(R.id.chat_attach_camera_layout);
        // The camera choice opens a dialog; its photo button makes the capture request.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
        host.settle();
        // the camera app writes its photo where the chat asked
        write(image("c.jpg", 800, 600), new File(AppFolders.getInstance().TMP_FOLDER, "camera.jpg"));
        // The result intent is empty; the photo reaches the chat only through the file written
        // just above.
        answer(chat, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new Intent());
        cropOk();
        // Waits for the third message and also for its state to reach 1, because the file checks
        // below read its copy.
        await(() -> sent(1).size() == 3 && sent(1).get(2).state() == 1);
        // Every sent image, picked or captured, has a .thumb file beside its copy.
        for (ChatMessage m : sent(1)) {
            assertTrue(new File(acc(m) + ".thumb").exists());
        }
        // The 800x600 camera photo comes back 600x600: the crop's square takes the shorter side.
        BufferedImage cropped = ImageIO.read(new File(acc(sent(1).get(2))));
        assertEquals(600, cropped.getWidth());
        assertEquals(600, cropped.getHeight());
        assertEquals(3, rows(1));
    }

    @Test
    public void selfieIsCroppedAndSent() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A single camera at index 0, facing front, so the selfie choice can open it.
        ShadowCamera.addCameraInfo(0, front);
        openChatWithBob();
        attach(R.id.chat_attach_selfie_layout);
        // The selfie choice opens the app's own CameraActivity instead of an outside camera app.
        CameraActivity camera = (CameraActivity) host.current();
        SurfaceView preview = camera.findViewById(R.id.surface_view);
        // The fake holder does not report a surface by itself, so the test calls surfaceCreated on
        // each registered callback before capturing.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        camera.findViewById(R.id.btn_capture).performClick();
        host.settle();
        // The capture leads to the crop screen, and only its OK sends the photo.
        cropOk();
        await(() -> sent(1).size() == 1);
        assertEquals(1, rows(1));
    }

    @Test
    public void selfieWithoutAFrontCameraSaysSoAndStaysInTheChat() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The only camera faces back, so there is no front camera to find.
        ShadowCamera.addCameraInfo(0, back);
        ChatActivity chat = openChatWithBob();
        attach(R.id.chat_attach_selfie_layout);
        // No camera screen opened; the chat is still the current activity.
        assertEquals(chat, host.current());
        assertEquals(chat.getString(R.string.chat_front_camera_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videosAreCompressedSentAndPlayedAsAPlaylist() throws Exception {
        ChatActivity chat = openChatWithBob();
        // Each pick registers its own extractor track, so both files look like 2 s AVC videos.
        pickVideo(chat, "one.mp4");
        pickVideo(chat, "two.mp4");
        await(() -> sent(5).size() == 2);
        assertEquals(2, rows(5));
        // Taps the second video row; the player opens with both videos.
        click(5, 1);
        host.settle();
        VideoPlayerActivity player = (VideoPlayerActivity) host.current();
        Player exo = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        // Two windows, one per video, with the tapped second one current.
        assertEquals(2, exo.getCurrentTimeline().getWindowCount());
        assertEquals(1, exo.getCurrentMediaItemIndex());
        // The speed menu item opens a bottom sheet; its option is found by its text "2x".
        shadowOf(player).clickMenuItem(R.id.item_playback_speed);
        for (View v : views(player.findViewById(R.id.bottom_sheet))) {
            if (v instanceof TextView && "2x".contentEquals(((TextView) v).getText())) v.performClick();
        }
        assertEquals(2f, exo.getPlaybackParameters().speed, 0);
        // to the background and back, the player still plays
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(player);
        instrumentation.callActivityOnStop(player);
        instrumentation.callActivityOnRestart(player);
        instrumentation.callActivityOnStart(player);
        instrumentation.callActivityOnResume(player);
        host.settle();
        // The playback thread still runs after the full pause, stop, restart, start, resume cycle.
        assertTrue(((ExoPlayer) exo).getPlaybackLooper().getThread().isAlive());
    }

    @Test
    public void playlistSkipsAFileWithNoBytes() throws Exception {
        ChatActivity chat = openChatWithBob();
        pickVideo(chat, "one.mp4");
        pickVideo(chat, "two.mp4");
        pickVideo(chat, "three.mp4");
        await(() -> sent(5).size() == 3);
        // Opening a FileOutputStream and closing it at once truncates the first video's copy to 0
        // bytes.
        new FileOutputStream(acc(sent(5).get(0))).close();
        click(5, 1);
        host.settle();
        VideoPlayerActivity player = (VideoPlayerActivity) host.current();
        Player exo = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        // Three videos with one empty give two windows: the tapped second row is now at index 0,
        // since the empty first one is dropped.
        assertEquals(2, exo.getCurrentTimeline().getWindowCount());
        assertEquals(0, exo.getCurrentMediaItemIndex());
    }

    @Test
    public void documentIsSentWithItsSizeAndOpens() throws Exception {
        ChatActivity chat = openChatWithBob();
        // 2500 zero bytes under Download, picked as report.pdf.
        pickDocument(chat, file("Download/report.pdf", 2500));
        await(() -> sent(6).size() == 1);
        assertEquals("report.pdf", sent(6).get(0).originalName());
        // The row shows the file name, and 2500 bytes shown as "2 KB".
        assertTrue(texts(row(6)).containsAll(List.of("report.pdf", "2 KB")));
        // Registers a viewer for ACTION_VIEW of application/pdf before the row is tapped.
        phoneApp("com.pdf.viewer", Intent.ACTION_VIEW, null, "application/pdf");
        click(6, 0);
        // The started intent carries the view intent in EXTRA_INTENT, as a chooser does, so the
        // type and data are read from the inner one.
        Intent view = shadowOf(chat).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The shared data URI yields all 2500 bytes through the content resolver.
        assertEquals(2500, read(view.getData()).length);
    }

    @Test
    public void documentOverTheSizeLimitIsRefused() throws Exception {
        ChatActivity chat = openChatWithBob();
        File big = new File(Environment.getExternalStorageDirectory(), "Download/big.iso");
        big.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a 101 MiB file (105,906,176 bytes) without writing its bytes.
            f.setLength(101L * 1024 * 1024);
        }
        pickDocument(chat, big);
        // The refusal is a toast, given at once when the document is picked.
        assertEquals(chat.getString(R.string.core_cannot_upload_large_file), ShadowToast.getTextOfLatestToast());
        // A second of clock passes, so a send that was queued anyway would have time to show up.
        pass(1000);
        assertEquals(0, sent(6).size());
    }

    @Test
    public void voiceMessageIsRecordedSentAndPlayedWithItsTime() throws Exception {
        openChatWithBob();
        View mic = chatScreen().getView().findViewById(R.id.chat_screen_audio_message);
        mic.performLongClick(); // asks for the microphone first
        host.settle();
        // With the microphone granted by the first press, this second long press starts recording.
        mic.performLongClick();
        host.settle();
        // what the microphone heard
        file(VoiceMessagePlayer.getInstance().getFilePath(), 3000);
        // Lifting the finger ends the recording and sends it.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> rows(7) == 1);
        // The row shows 0:02, the 2000 ms duration that PhoneMedia reports for the recording.
        assertEquals("0:02", ((TextView) row(7).findViewById(R.id.chat_row_message)).getText().toString());
        // MediaPlayer reports a 2000 ms duration and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        View playing = click(7, 0);
        pass(1000);
        // After one second of clock the same row reads 0:01.
        assertEquals("0:01", ((TextView) playing.findViewById(R.id.chat_row_message)).getText().toString());
    }

    @Test
    public void locationIsSentAndOpensInMaps() throws Exception {
        ChatActivity chat = openChatWithBob();
        // the chat has asked for another permission before: the location's request is answered too
        chatScreen().getView().findViewById(R.id.chat_screen_audio_message).performLongClick();
        host.settle();
        // Registers a maps package for ACTION_VIEW of the geo scheme, for the row tap at the end.
        phoneApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.2);
        fix.setLongitude(6.15);
        fix.setTime(System.currentTimeMillis());
        // The fix is set before the location choice, so the location screen can read it.
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        attach(R.id.chat_attach_location_layout);
        Activity map = host.current();
        assertTrue(String.valueOf(map), map instanceof LocationActivity);
        map.findViewById(R.id.btn_send_location).performClick();
        host.settle();
        await(() -> sent(2).size() == 1);
        // Latitude and longitude are joined by an underscore: 46.2 and 6.15 give "46.2_6.15".
        assertEquals("46.2_6.15", sent(2).get(0).message());
        click(2, 0);
        // Tapping the row opens a geo URI with a query built from the same two numbers.
        assertTrue(shadowOf(chat).peekNextStartedActivity().getDataString().startsWith("geo:0,0?q=46.2,6.15"));
    }

    @Test
    public void contactCardIsSentAndOpensTheContact() throws Exception {
        openChatWithBob();
        attach(R.id.chat_attach_contact_layout);
        // The contact choice opens a list; its row showing "bob" is found by laying out each row.
        ListView contacts = host.current().findViewById(android.R.id.list);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            View v = contacts.getAdapter().getView(i, null, contacts);
            if (texts(v).contains("bob")) {
                // The position is passed as the row id too.
                contacts.performItemClick(v, i, i);
                break;
            }
        }
        host.settle();
        await(() -> sent(3).size() == 1);
        assertTrue(texts(row(3)).contains("bob"));
        click(3, 0);
        host.settle();
        // Tapping the contact card row opens that contact's details.
        assertTrue(String.valueOf(host.current()), host.current() instanceof ContactDetailsActivity);
    }

    @Test
    public void imageViewerSwipesSharesSavesRemovesAndDeletes() throws Exception {
        ChatActivity chat = openChatWithBob();
        pickImages(chat, image("a.jpg", 640, 480), image("b.jpg", 300, 200));
        await(() -> sent(1).size() == 2);
        // Counted before the viewer opens, as the baseline for the check after the swipe.
        long picassos = picassoThreads();
        click(1, 0);
        host.settle();
        ImageViewerActivity viewer = (ImageViewerActivity) host.current();
        ViewPager pager = viewer.findViewById(R.id.image_viewer_pager);
        // Swipes to the second image and gives its load a second of clock.
        pager.setCurrentItem(1);
        pass(1000);
        // each full-size image's own Picasso ends with its load
        assertTrue(picassoThreads() <= picassos + 1);
        // For an image alice sent, the sender label reads the app's string for "you".
        assertEquals(viewer.getString(R.string.you), ((TextView) viewer.findViewById(R.id.image_info_who)).getText().toString());
        viewer.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser; the inner intent's EXTRA_STREAM is the shared file's URI, which
        // must read as non-empty.
        Uri shared = ((Intent) shadowOf(viewer).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(read(shared).length > 0);
        host.settle();
        // The same button toggles: the first tap saves the image to the gallery, the second
        // removes it, each with its own toast.
        viewer.findViewById(R.id.btn_toggle_media_storage).performClick();
        assertEquals(viewer.getString(R.string.image_preview_saved_in_gallery), ShadowToast.getTextOfLatestToast());
        pass(1000);
        viewer.findViewById(R.id.btn_toggle_media_storage).performClick();
        assertEquals(viewer.getString(R.string.image_preview_deleted_from_gallery), ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        await(() -> sent(1).size() == 1);
    }

    @Test
    public void timedImageCountsDownAndGoes() throws Exception {
        openChatWithBob();
        bob = phone("bob");
        // bob's side gives the chat a time-to-live of 3 before he sends the image.
        bob.setChatTtl(chatId, 3);
        bobSends(image("t.jpg", 640, 480), 1, null);
        await(() -> rows(1) == 1);
        List<Activity> opened = new ArrayList<>();
        // The viewer is destroyed by the time settle returns, so it is caught here when it is
        // created.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { opened.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // the viewer shows the countdown until the time is up (the app settles only then), then goes with the image
        click(1, 0);
        host.settle();
        ImageViewerActivity viewer = (ImageViewerActivity) opened.get(0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.timer_progress_bar).getVisibility());
        // The countdown title shows a value from 00:00s to 00:02s.
        assertTrue(((TextView) viewer.findViewById(R.id.timer_progress_title)).getText().toString().matches("00:0[0-2]s"));
        assertTrue(viewer.isDestroyed());
        // The timed image is gone both from alice's history and from the chat list.
        assertEquals(0, received(1).size());
        assertEquals(0, rows(1));
    }

    @Test
    public void timedImageOpenedWithoutItsMessageIdCountsDownToo() throws Exception {
        openChatWithBob();
        bob = phone("bob");
        bob.setChatTtl(chatId, 3);
        bobSends(image("t.jpg", 640, 480), 1, null);
        await(() -> rows(1) == 1);
        // a message id that is not among the images opens the first image
        host.start(new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("extra_chat_id", chatId).putExtra("chat_selected_message_id", -1)
                .putExtra("extra_chat_offset", 20));
        // The first image is opened and counts down, so the timed message is gone afterwards.
        assertEquals(0, received(1).size());
    }

    @Test
    public void mediaGalleryListsAndOpensEachKind() throws Exception {
        openChatWithBob();
        bob = phone("bob");
        bobSends(image("p.jpg", 640, 480), 1, null);
        bobSends(video("v.mp4"), 5, null);
        bobSends(file("Download/report.pdf", 2500), 6, "report.pdf");
        // Any type other than the one bobSends gives a "name" gets its extra under "duration",
        // here 2000.
        bobSends(file("Music/note.3gp", 3000), 7, "2000");
        await(() -> received(1).size() + received(5).size() + received(6).size() + received(7).size() == 4);
        // One viewer for ACTION_VIEW of any type answers all four kinds.
        phoneApp("com.android.files", Intent.ACTION_VIEW, null, "*/*");
        // Chat settings, then its media entry, open the gallery.
        shadowOf(host.current()).clickMenuItem(R.id.chat_settings);
        host.settle();
        host.current().findViewById(R.id.chat_media_layout).performClick();
        host.settle();
        MediaGalleryActivity gallery = (MediaGalleryActivity) host.current();
        // The MIME types expected when the spinner selects 0 to 3, in that order.
        String[] types = {"image/jpeg", "video/mp4", "application/pdf", "video/3gpp"};
        for (int kind = 0; kind < 4; kind++) {
            ((Spinner) gallery.findViewById(R.id.content_spinner_view)).setSelection(kind);
            pass(1000);
            RecyclerView list = gallery.findViewById(R.id.recycler_view);
            // under a date header
            list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass of the loop
            // checks only the tap it made.
            Intent open = shadowOf(gallery).getNextStartedActivity();
            assertEquals(types[kind], open.getType());
            assertTrue(read(open.getData()).length > 0);
        }
    }

    @Test
    public void receivedFilesAreSavedToTheGalleryAndShown() throws Exception {
        // The settings run while alice is still logged in and before the core is stopped: gallery
        // saving is turned on in the app's preferences, and setDownloadOptions is called for
        // networks 0 to 2.
        openChatWithBob(() -> {
            App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("media_save_to_gallery", true).apply();
            for (int network = 0; network < 3; network++) {
                core.setDownloadOptions(network, 6, false);
            }
        });
        bob = phone("bob");
        bobSends(image("p.jpg", 640, 480), 1, null);
        bobSends(file("Download/report.pdf", 2500), 6, "report.pdf");
        await(() -> received(1).size() == 1 && received(6).size() == 1);
        // the photo came, and went to the gallery too
        String photo = new File(received(1).get(0).message()).getName();
        // The photo arrives and a copy under the same name shows up in the image folder.
        await(() -> rows(1) == 1 && new File(AppFolders.getInstance().IMAGE_FOLDER, photo).exists());
        assertTrue(new File(acc(received(1).get(0))).exists());
        // the document waits to be fetched (no auto-download), then comes on demand
        assertEquals(7, received(6).get(0).state());
        assertTrue(!new File(acc(received(6).get(0))).exists());
        ListView list = chatScreen().getListView();
        int at = position(6, 0);
        // The long-click listener is called directly with a freshly laid-out row, and the
        // redownload button in the dialog it shows is tapped.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, at);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_message_btn_redownload).performClick();
        // The download is done when the state is 1 and the local copy holds all 2500 bytes.
        await(() -> received(6).get(0).state() == 1 && new File(acc(received(6).get(0))).length() == 2500);
    }

    /** The phone's media framework: it reads every video or recording made here as 2 s of 320x240. */
    @Implements(MediaMetadataRetriever.class)
    public static class PhoneMedia extends ShadowMediaMetadataRetriever {
        /**
         * Adds the metadata and a frame at 1,000,000 µs (1 s, within the 2 s duration) each time a
         * path is opened, so recordings made during a test are covered too; then delegates to
         * super.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            addFrame(path, 1_000_000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            super.setDataSource(path);
        }
    }

    // ---- the way there ----

    private ChatActivity openChatWithBob() throws Exception {
        // The same as the version with settings, with nothing to run.
        return openChatWithBob(() -> { });
    }

    /**
     * bob and alice on the stand-in store; alice, logged in (with her device's settings made), opens
     * her chat with bob from the chat list.
     */
    private ChatActivity openChatWithBob(Runnable settings) throws Exception {
        core = App.getInstance().getCore();
        // Both accounts are made on this one core: bob's first, with alice as a contact, then a
        // logout, and only then alice's.
        core.start();
        core.createAccount("bob", PW);
        // Every login and logout is waited for before the next call.
        await(() -> core.isAuthorized());
        core.addContact("Alice", "alice", "");
        core.logout(false);
        await(() -> !core.isAuthorized());
        core.createAccount("alice", PW);
        await(() -> core.isAuthorized());
        core.addContact("Bob", "bob", "");
        // Opens alice's chat with bob, which is the only chat, so it is list row 0 later.
        chatId = core.openChat(new String[]{"bob"});
        settings.run();
        // The core is stopped before the app is launched.
        core.stop(1);

        Activity main = host.launch();
        ListView rows = find((FragmentActivity) main, ChatListFragment.class).getListView();
        // Taps the first chat row, laid out fresh by the adapter, and checks that the chat screen
        // opened.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        host.settle();
        assertTrue(String.valueOf(host.current()), host.current() instanceof ChatActivity);
        return (ChatActivity) host.current();
    }

    /** bob's phone: a second device on the same server, whose events stay on it. */
    private static KryptCore phone(String login) throws InterruptedException {
        KryptCore phone = new KryptCore(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(login + "." + name, mode);
            }
        }, "", "", 0) {
            @Override
            protected void callback(int type, int param, String p1, String p2, int p3, int p4, String p5) {
            }
        };
        phone.start();
        phone.login(login, PW);
        // Waits up to 100 × 20 ms = 2 s for login and returns the core even if it is not yet
        // authorized.
        for (int i = 0; i < 100 && !phone.isAuthorized(); i++) {
            Thread.sleep(20);
        }
        return phone;
    }

    private ChatScreenFragment chatScreen() {
        // Looks in the current activity, so it is only valid while the chat is on top.
        return find((FragmentActivity) host.current(), ChatScreenFragment.class);
    }

    private static <T> T find(FragmentActivity activity, Class<T> cls) {
        return find(activity.getSupportFragmentManager().getFragments(), cls);
    }

    /**
     * Searches depth first through the child fragment managers; returns the first match, or null
     * when none is found.
     */
    private static <T> T find(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            T found = cls.isInstance(f) ? cls.cast(f) : find(f.getChildFragmentManager().getFragments(), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the attachment sheet and taps one of its choices. */
    private void attach(int choice) {
        chatScreen().getView().findViewById(R.id.chat_screen_add_attachment).performClick();
        host.settle();
        // The sheet is the latest dialog; the chosen view is looked up in it by id.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        host.settle();
    }

    /** Answers a request the chat made of another app (picker, camera) as that app would. */
    private void answer(Activity from, Intent request, Intent result) {
        // Robolectric pairs the request with an intent the activity already started that is equal
        // to it, so the request must be built as the chat builds it.
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, result);
        host.settle();
    }

    private static PickVisualMediaRequest visual(ActivityResultContracts.PickVisualMedia.VisualMediaType type) {
        return new PickVisualMediaRequest.Builder().setMediaType(type).build();
    }

    /** The gallery choice, answered by the photo picker with the images. */
    private void pickImages(ChatActivity chat, File... images) {
        attach(R.id.chat_attach_image_layout);
        Intent picked = new Intent();
        // ClipData needs its first item up front; the others are added after, so at least one
        // image must be given.
        ClipData clip = new ClipData("", new String[]{"image/*"}, new ClipData.Item(Uri.fromFile(images[0])));
        for (int i = 1; i < images.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(images[i])));
        }
        picked.setClipData(clip);
        answer(chat, new ActivityResultContracts.PickMultipleVisualMedia(10).createIntent(chat,
                visual(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)), picked);
    }

    /** The document choice, answered by the phone's document picker. */
    private void pickDocument(ChatActivity chat, File doc) {
        attach(R.id.chat_attach_document_layout);
        // The document picker answers with a single URI in the data.
        answer(chat, new ActivityResultContracts.OpenDocument().createIntent(chat, new String[]{"*/*"}),
                new Intent().setData(Uri.fromFile(doc)));
    }

    /** The video choice, answered by the photo picker with a new video. */
    private void pickVideo(ChatActivity chat, String name) throws Exception {
        // The video and its track exist before the video choice is tapped.
        File video = video(name);
        attach(R.id.chat_attach_video_layout);
        answer(chat, new ActivityResultContracts.PickVisualMedia().createIntent(chat,
                visual(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)), new Intent().setData(Uri.fromFile(video)));
    }

    /** A video in shared storage, with the one track the phone's media framework finds in it. */
    private static File video(String name) throws Exception {
        // 400 zero bytes whose extractor track is AVC 320x240 lasting 2,000,000 µs, with a
        // 400-byte sample.
        File video = file("DCIM/" + name, 400);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[400]);
        return video;
    }

    /** bob's phone sends the file to the chat, from a worker thread as his app would. */
    private void bobSends(File file, int type, String extra) throws InterruptedException {
        ChatExtra chatExtra = null;
        if (extra != null) {
            chatExtra = new ChatExtra();
            // For type 6 the extra is stored as "name", for any other type as "duration".
            chatExtra.put(type == 6 ? "name" : "duration", extra);
        }
        ChatExtra sent = chatExtra;
        // The thread is joined, so the send call has returned before bobSends does.
        Thread send = new Thread(() -> bob.sendChatFile(chatId, file.getPath(), file.getPath() + ".thumb", sent, type));
        send.start();
        send.join();
    }

    private static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The crop screen's OK. */
    private void cropOk() {
        // Clicks every button whose text is the platform's OK string, then settles.
        Activity crop = host.current();
        assertTrue(String.valueOf(crop), crop instanceof CropImageActivity);
        for (View v : views(crop.getWindow().getDecorView())) {
            if (v instanceof Button && crop.getString(android.R.string.ok).contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        host.settle();
    }

    /** An app of the phone (camera, viewer, maps) that answers the action for the scheme or type. */
    private static void phoneApp(String pkg, String action, String scheme, String type) throws Exception {
        // The activity is named pkg + ".Main"; the DEFAULT category is added because implicit
        // startActivity calls only match filters that have it.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** The position of the chat's nth row that shows the message type. */
    private int position(int type, int nth) {
        ListView list = chatScreen().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // nth is counted down only on matching rows: for nth 1 the first match turns it to 0
            // and the second match is returned. Rows are laid out with no view to reuse; null
            // views are skipped.
            if (v != null && Integer.valueOf(type).equals(v.getTag(R.id.TAG_CHAT_ITEM_TYPE)) && nth-- == 0) {
                return i;
            }
        }
        // Fails when there are fewer than nth + 1 rows of the type.
        throw new AssertionError("no row of type " + type);
    }

    /** How many rows of the chat show the message type. */
    private int rows(int type) {
        ListView list = chatScreen().getListView();
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Lays out every row of the adapter, not only the visible ones.
            View v = list.getAdapter().getView(i, null, list);
            if (v != null && Integer.valueOf(type).equals(v.getTag(R.id.TAG_CHAT_ITEM_TYPE))) n++;
        }
        return n;
    }

    /** The first row of the message type, laid out as the list would. */
    private View row(int type) {
        ListView list = chatScreen().getListView();
        // The row is laid out again, apart from any view on screen.
        return list.getAdapter().getView(position(type, 0), null, list);
    }

    /** Taps the nth row of the message type (what it starts is then the next started activity). */
    private View click(int type, int nth) {
        ListView list = chatScreen().getListView();
        int i = position(type, nth);
        View row = list.getAdapter().getView(i, null, list);
        // The adapter's id for the position goes with the click, so the list's item listener gets
        // the values it would on a real tap.
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
        return row;
    }

    private static List<View> views(View v) {
        // Preorder: the view, then each child's subtree in child order.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View t : views(v)) {
            // Empty texts are left out.
            if (t instanceof TextView && ((TextView) t).getText().length() > 0) {
                out.add(((TextView) t).getText().toString());
            }
        }
        return out;
    }

    /** alice's sent messages of the type in her chat with bob. */
    private List<ChatMessage> sent(int type) {
        List<ChatMessage> out = new ArrayList<>();
        // Walks the whole history and keeps the messages of the type that alice sent.
        for (ChatMessage m : core.getChatHistory(chatId, 0)) {
            if (m.type() == type && m.sent()) {
                out.add(m);
            }
        }
        return out;
    }

    private List<ChatMessage> received(int type) {
        List<ChatMessage> out = new ArrayList<>();
        for (ChatMessage m : core.getChatHistory(chatId, 0)) {
            // The counterpart to sent: the messages of the type that alice did not send.
            if (m.type() == type && !m.sent()) {
                out.add(m);
            }
        }
        return out;
    }

    private static String acc(ChatMessage m) {
        // Maps a message to its copy in the app's ACC_FOLDER, keyed by the file name in the
        // message.
        return AppFolders.getInstance().ACC_FOLDER + new File(m.message()).getName();
    }

    /** A photo in the phone's shared storage. */
    private static File image(String name, int width, int height) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A single red pixel at (1, 1), so the JPEG is not all black.
        img.setRGB(1, 1, 0xff0000);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** A file of that size in shared storage (or at that absolute path). */
    private static File file(String path, int size) throws Exception {
        // Paths starting with "/" are kept as they are; the rest go under external storage, with
        // parent folders made first.
        File f = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static void write(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        // Replaces any file already at the target.
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Lets the phone's clock run on (Picasso, players and timers wait on it), then settles. */
    private void pass(long millis) {
        // Advances the main looper clock and runs what falls due, then lets the app settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private static long picassoThreads() {
        // Counts live threads named Picasso-Dispatcher in the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    private void await(BooleanSupplier condition) {
        // Checks before each step: the condition gets up to 10 seconds of clock. A condition true
        // after 3 seconds stops the loop at 3; if it is still false after 10, the assert fails.
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            pass(1000);
        }
        assertTrue(condition.getAsBoolean());
    }
}
