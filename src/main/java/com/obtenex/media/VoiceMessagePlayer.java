package com.obtenex.media;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obtenex.utilities.UILog;

import java.io.IOException;

/**
 * Records voice messages into a .3gp file with MediaRecorder and plays one message at a time with
 * MediaPlayer. All calls come from the main thread.
 */
public class VoiceMessagePlayer {

    private static final String TAG = "VoiceMessagePlayer";

    public interface OnPlaybackListener {
        void onPlaybackCompleted(View v);

        void onUpdateTime(int sec);
    }

    private static class SingletonHolder {
        public static final VoiceMessagePlayer instance = new VoiceMessagePlayer();
    }

    public static VoiceMessagePlayer getInstance() {
        return SingletonHolder.instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private MediaPlayer player;
    private View playingView;
    private OnPlaybackListener listener;
    private String filePath;

    /**
     * Reports the play position in seconds once a second.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                listener.onUpdateTime(player.getCurrentPosition() / 1000);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Null when the last recording could not be made, so nothing is sent.
     */
    public String getFilePath() {
        return filePath;
    }

    public void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            UILog.e(TAG, "startRecording(): " + e);
            recorder.release();
            recorder = null;
            filePath = null;
        }
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured yet
            UILog.e(TAG, "stopRecording(): " + e);
            filePath = null;
        }
        recorder.release();
        recorder = null;
    }

    /**
     * Stops recording, then runs onStopped once the file is complete.
     */
    public void stopRecording(Runnable onStopped) {
        stopRecording();
        onStopped.run();
    }

    public boolean isPlaying() {
        return player != null;
    }

    /**
     * Plays the file at path for the row view. Completion, a failure to open the file, and
     * stopPlaying() all hand the row back through onPlaybackCompleted.
     */
    public void startPlaying(String path, View row, OnPlaybackListener listener) {
        stopPlaying();
        this.playingView = row;
        this.listener = listener;
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            UILog.e(TAG, "startPlaying(): " + e);
            stopPlaying();
            return;
        }
        player.setOnCompletionListener(mp -> stopPlaying());
        player.start();
        handler.post(timeUpdater);
    }

    public void stopPlaying() {
        if (player == null) {
            return;
        }
        handler.removeCallbacks(timeUpdater);
        player.release();
        player = null;
        listener.onPlaybackCompleted(playingView);
    }
}
