/*
 * Streams 16-bit mono PCM to an AudioTrack from its own thread, pulling each 10 ms frame from a
 * native fill routine. start builds the track and buffer, then launches run on a new thread. run
 * plays until mQuit is set, the native call returns a negative length, or a write fails. stop sets
 * mQuit, joins the thread and only then releases the track. The volatile mQuit flag is the only
 * signal passed between the caller and the playback thread.
 */
package com.pelravex.core;

import android.media.AudioFormat;
import android.media.AudioTrack;

public class VoicePlayback implements Runnable {
    AudioTrack mAudioPlayer = null;
    Thread mPlayThread = null;
    short mBuffer[] = null;
    int mFrameSize = 0;
    volatile boolean mQuit = true;

    VoicePlayback() {
    }

    public void start(int streamType, int rate) {
        int minBufSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufSize == AudioTrack.ERROR_BAD_VALUE || minBufSize == AudioTrack.ERROR) throw new IllegalArgumentException("rate is not supported");

        if (mAudioPlayer != null) mAudioPlayer.release();
        // 10 ms of samples per frame
        int frameSize = rate / 100;
        // Example: at 16000 Hz frameSize is 160 samples, so bufSize is twice the larger of the
        // reported minimum and 160.
        int bufSize = Math.max(minBufSize, frameSize) * 2;
        mAudioPlayer = new AudioTrack(streamType, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);

        if (mAudioPlayer.getState() == AudioTrack.STATE_UNINITIALIZED) {
            throw new IllegalArgumentException("state uninitialized");
        }
        mAudioPlayer.setPlaybackRate(rate);

        // The sample buffer is reallocated only when a new rate changes the frame size; restarting
        // at the same rate reuses it.
        if (frameSize != mFrameSize) {
            mFrameSize = frameSize;
            mBuffer = new short[mFrameSize];
        }

        // Cleared before the thread starts so the loop in run does not exit at once.
        mQuit = false;
        mPlayThread = new Thread(this, "VoicePlayback");
        mPlayThread.start();
    }

    public void stop() {
        // Returns at once when not running, so repeated stop calls do nothing.
        if (mQuit) return;
        mQuit = true;
        try {
            // Joining first makes sure the playback thread has left run before the track it uses
            // is released.
            if (mPlayThread != null) mPlayThread.join();
            mAudioPlayer.release();
            mAudioPlayer = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        int len = 0;
        try {
            mAudioPlayer.play();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        while (mAudioPlayer.getState() != AudioTrack.STATE_INITIALIZED) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }

        while (!mQuit) {
            len = audioDataFill(mBuffer);
            if (len < 0) {
                Log.e("-- audio player len: ", len);
                break;
            }

            int ret = -1;
            try {
                ret = mAudioPlayer.write(mBuffer, 0, len);
            } catch (Exception e) {
                Log.e("-- buffer len: ", len, " ret: ", ret);
                e.printStackTrace();
            }
            // ret stays -1 when write throws, so an exception also ends the loop.
            if (ret < 0) {
                Log.e("-- buffer len: ", len, " audio error: ", ret);
                break;
            }
        }

        try {
            mAudioPlayer.flush();
            mAudioPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("-- playback stopped");
    }

    protected native int audioDataFill(short[] buf);

}
