/*
 * Captures 16-bit mono PCM from the microphone on its own thread and hands each 10 ms frame to a
 * native callback. start creates the AudioRecord and buffer and launches run. run starts
 * recording, raises its thread to maximum priority and reads frames until mQuit is set or a read
 * fails. stop sets mQuit, joins the thread and releases the recorder, so start and stop must
 * alternate.
 */
package com.pelravex.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class VoiceRecorder implements Runnable {
    AudioRecord mRecorder = null;
    Thread mRecThread = null;
    short mBuffer[] = null;
    int mFrameSize = 0;
    volatile boolean mQuit = true;

    VoiceRecorder() {

    }

    public void start(int rate) {

        int minBufSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports an unsupported rate or a device failure as a negative error
        // code.
        if (minBufSize == AudioRecord.ERROR_BAD_VALUE || minBufSize == AudioRecord.ERROR) throw new IllegalArgumentException("rate is not supported");

        if (mRecorder != null) mRecorder.release();

        // 10 ms of samples per frame
        int frameSize = rate / 100;
        int bufSize = Math.max(minBufSize, frameSize) * 2;
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize);

        // The recorder is released and cleared before throwing, so mRecorder is null after a
        // failed start.
        if (mRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            mRecorder.release();
            mRecorder = null;
            throw new IllegalArgumentException("rate is not supported");
        }

        if (frameSize != mFrameSize) {
            mFrameSize = frameSize;
            mBuffer = new short[mFrameSize];
        }

        mQuit = false;
        mRecThread = new Thread(this, "VoiceRecorder");
        mRecThread.start();
    }

    public void stop() {
        if (mQuit) return;
        mQuit = true;
        try {
            if (mRecThread != null) mRecThread.join();
            mRecorder.release();
            mRecorder = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        mRecorder.startRecording();
        // Polls in 50 ms steps until recording is active or stop() is called.
        while (!mQuit && mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            sleep(50);
        }

        int len = 0;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (!mQuit) {

            // Each read asks for one full frame; len is the sample count actually read and is
            // passed on unchanged.
            len = mRecorder.read(mBuffer, 0, mBuffer.length);
            if (len < 0) {
                Log.e("-- mRecorder read error: ", len);
                break;
            }
            audioDataRecorded(mBuffer, len);
        }

        try {
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swallows interruption, so the polling loop in run keeps going until recording starts or
     * mQuit is set.
     */
    private void sleep(long x) {
        try {
            Thread.sleep(x);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Valid only between start and stop; after stop mRecorder is null and this call throws
     * NullPointerException.
     */
    public int getAudioSessionId() {
        return mRecorder.getAudioSessionId();
    }

    protected native void audioDataRecorded(short[] buf, int len);

}
