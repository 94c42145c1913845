/*
 * Plays a list of video files as one in-memory playlist that starts at the file that was opened,
 * and stops after each item instead of moving on. onCreate builds the player, binds it to the
 * view, reads both path extras and wires a bottom sheet of playback speeds whose children match
 * the speeds array by index. updateContent turns each path's bytes from service into a byte-array
 * source, seeks to the opened file's window, prepares, starts playback, adds the listeners that
 * pause at item ends and sets up the "position/count" title. onStop pauses, and onDestroy releases
 * the player.
 */
package com.obtenex.media.video;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtenex.BaseActivity;
import com.obtenex.R;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerActivity extends BaseActivity {

    public static final String VIDEO_FILE_PATHS = "video_file_paths";
    public static final String VIDEO_FILE_PATH = "video_file_path";
    private ExoPlayer videoPlayer;
    private PlayerView playerView;
    private MediaSource mediaSource;
    private String filePath = "";
    private ArrayList<String> filePaths = new ArrayList<>();
    private int firstIndex = 0;
    /**
     * Bottom-sheet child i selects speeds[i], so the sheet must have no more children than this
     * array has entries.
     */
    private float[] speeds = new float[]{(float) 0.25, (float) 0.5, (float) 0.75, (float) 1.0, (float) 1.25, (float) 1.5, (float) 1.75, (float) 2.0};
    private float speed = (float) 1.0;
    /**
     * Index of the highlighted speed child; 3 matches the default 1.0 in speeds.
     */
    private int selectedSpeed = 3;
    private BottomSheetBehavior bottomSheetBehavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        playerView = findViewById(R.id.video_view);
        filePath = getIntent().getStringExtra(VIDEO_FILE_PATH);
        // getConcatenatingMediaSource iterates this list, so the extra must be present by the time
        // updateContent runs.
        filePaths = getIntent().getStringArrayListExtra(VIDEO_FILE_PATHS);
        videoPlayer = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                .setTrackSelector(new DefaultTrackSelector(this)).setLoadControl(new DefaultLoadControl()).build();
        playerView.setPlayer(videoPlayer);
        // The toolbar follows the player controls: it hides when they hide and shows when they
        // show.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.GONE) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }
        });
        LinearLayout bottomSheet = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        for (int i = 0; i < bottomSheet.getChildCount(); i++) {
            // The loop counter is copied into a final local so the click listener can capture it.
            final int index = i;
            ((TextView) bottomSheet.getChildAt(index)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the tapped speed, collapses the sheet and moves the highlight. For
                    // example, tapping child 5 sets 1.5x, recolors child selectedSpeed (3 at
                    // first) to the default color and child 5 to primary.
                    PlaybackParameters param = new PlaybackParameters(speeds[index]);
                    videoPlayer.setPlaybackParameters(param);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    speed = speeds[index];
                    TextView prevSelectedTxt = (TextView) bottomSheet.getChildAt(selectedSpeed);
                    prevSelectedTxt.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                    TextView selectedTxt = (TextView) bottomSheet.getChildAt(index);
                    selectedTxt.setTextColor(getResources().getColor(R.color.primary));
                    selectedSpeed = index;
                }
            });
            // The exact float compare works because speed and the array hold the same literals.
            // With the default 1.0 only child 3 is highlighted.
            if (speeds[i] == speed) {
                ((TextView) bottomSheet.getChildAt(i)).setTextColor(getResources().getColor(R.color.primary));
                selectedSpeed = i;
            } else {
                ((TextView) bottomSheet.getChildAt(i)).setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            }
        }


    }


    @Override
    protected void updateContent() {
        mediaSource = getConcatenatingMediaSource();
        // The seek happens before prepare, and prepare is called with resetPosition false so it
        // keeps the seek and playback begins at the opened file's window.
        videoPlayer.seekTo(firstIndex, -1L);
        videoPlayer.prepare(mediaSource, false, false);
        videoPlayer.setPlayWhenReady(true);
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(int reason) {
                // On an automatic move to the next item, this seeks back to the window that just
                // finished and pauses, so the playlist never advances by itself. A user seek, such
                // as the next button, resumes playback.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    videoPlayer.seekTo(videoPlayer.getPreviousWindowIndex(), -1L);
                    videoPlayer.setPlayWhenReady(false);
                } else if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    videoPlayer.setPlayWhenReady(true);
                }

            }

        });
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // When the last item ends there is no next window to move to, so this seeks to the
                // start of the current window and pauses, leaving it ready to replay.
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                    videoPlayer.seekTo(videoPlayer.getCurrentWindowIndex(), -1L);
                    videoPlayer.setPlayWhenReady(false);
                }
            }
        });
        changeActionBarTitle();

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Playback pauses on every stop; the player itself lives until the screen is destroyed.
        videoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // The player is stopped and released before the superclass finishes destroying the screen.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_playback_speed) {
            // The speed menu item toggles the sheet between expanded and collapsed.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds one playlist from every path whose bytes are non-empty. Empty results are skipped, so
     * window numbers close up over the gaps.
     */
    private MediaSource getConcatenatingMediaSource() {
        // The opened file's window; the first window when filePath is missing or skipped.
        firstIndex = 0;
        List<MediaSource> mediaSourceList = new ArrayList<>();
        for (int i = 0; i < filePaths.size(); i++) {
            // Each file's returned bytes are held whole in memory for as long as the source
            // exists.
            byte[] data = service.decryptMediaFile(filePaths.get(i));
            if (data.length > 0) {
                // Maps the list position to the closed-up window number. For example, with paths
                // [a, b, c] where a yields no bytes and filePath is c, c sits at list index 2 but
                // becomes window 1. indexOf matches only the first duplicate of filePath.
                if (i == filePaths.indexOf(filePath)) firstIndex = mediaSourceList.size();
                MediaSource mediaSource = createMediaSourceFromByteArray(data);
                mediaSourceList.add(mediaSource);
            }
        }
        // If every file yields no bytes, the playlist is empty.
        return new ConcatenatingMediaSource(mediaSourceList.toArray(new MediaSource[]{}));
    }

    private MediaSource createMediaSourceFromByteArray(byte[] data) {

        // The factory hands back this same data source on every request. The URI is empty because
        // the bytes come from the array, not from any location.
        ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(data);
        DataSource.Factory factory =
                () -> byteArrayDataSource;

        return new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(Uri.EMPTY));
    }

    private void releasePlayer() {
        videoPlayer.stop();
        videoPlayer.release();
    }

    private void changeActionBarTitle() {
        // The title is refreshed on each track change, which happens when the player moves to
        // another item.
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onTracksChanged(Tracks tracks) {
                // Shows the 1-based position over the window count, e.g. window 2 of 5 windows gives
                // "3/5".
                getSupportActionBar().setTitle((videoPlayer.getCurrentWindowIndex() + 1) + "/" + videoPlayer.getMediaItemCount());
            }
        });
    }

}
