/*
 * convertVideo runs one loop with three steps per pass: it feeds extractor samples to the decoder,
 * copies each decoded frame's bytes into an encoder input buffer, and drains the encoder into the
 * muxer. Every dequeue waits at most TIMEOUT_US, so no stage blocks the others. The muxer is
 * started when the encoder reports its output format, and the audio track is registered at that
 * point. After the encoder's end of stream, a second pass copies the audio samples in unchanged.
 * All codecs, the muxer and the extractor are released in finally, whether the conversion ends or
 * throws.
 */
package com.obtenex.media.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes the video track of a file as H.264 at BIT_RATE into an mp4 and copies its audio
 * track unchanged. Each decoded frame is handed to the encoder as a YUV 4:2:0 buffer, so the frame
 * size stays that of the source.
 */
public class VideoResampler
{
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int BIT_RATE = 1000000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 2;
    /**
     * In microseconds, so each dequeue waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Each audio sample is read whole into one buffer of this size.
     */
    private static final int AUDIO_BUFFER_SIZE = 256 * 1024;

    public interface Callback
    {
        /** Called on the converting thread with 0..100. */
        void onCompressionProgress(int percent);
    }

    /**
     * The class has no fields besides this one, so calls through the shared instance share no
     * state.
     */
    private static VideoResampler instance;

    public static synchronized VideoResampler getInstance()
    {
        if (instance == null)
            instance = new VideoResampler();
        return instance;
    }

    /**
     * Writes destPath from sourcePath; false when the source has no video track.
     */
    public boolean convertVideo(String sourcePath, String destPath, Callback callback) throws IOException
    {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null, encoder = null;
        MediaMuxer muxer = null;
        try
        {
            extractor.setDataSource(sourcePath);
            int videoTrack = -1, audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++)
            {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                // Only the first video and the first audio track are used; any others are ignored.
                if (videoTrack < 0 && mime.startsWith("video/"))
                    videoTrack = i;
                else if (audioTrack < 0 && mime.startsWith("audio/"))
                    audioTrack = i;
            }
            if (videoTrack < 0)
                return false;

            MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            // The duration is in microseconds; 0 when it is absent, which turns progress reports
            // off.
            long duration = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Width and height come from the source; the encoder is configured with no Surface, so
            // frames reach it as byte buffers.
            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_MIME,
                    inputFormat.getInteger(MediaFormat.KEY_WIDTH), inputFormat.getInteger(MediaFormat.KEY_HEIGHT));
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The rotation is kept only as a hint in the output; the pixels are not rotated.
            if (inputFormat.containsKey(MediaFormat.KEY_ROTATION))
                muxer.setOrientationHint(inputFormat.getInteger(MediaFormat.KEY_ROTATION));

            // Only the video track is selected for the main loop; audio is read in the second
            // pass.
            extractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(), frameInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false, decoderDone = false, encoderDone = false;
            int muxerVideoTrack = -1, muxerAudioTrack = -1;
            // a decoded frame that waits for a free encoder input buffer
            int frame = -1;
            while (!encoderDone)
            {
                if (!inputDone)
                {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0)
                    {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size marks the end of the track, which is passed on as an
                        // empty end-of-stream buffer.
                        if (size < 0)
                        {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else
                        {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // A new frame is dequeued only when none is held. Negative codes such as
                // INFO_TRY_AGAIN_LATER leave frame negative and are simply tried again on the next
                // pass.
                if (!decoderDone && frame < 0)
                    frame = decoder.dequeueOutputBuffer(frameInfo, TIMEOUT_US);
                if (frame >= 0)
                {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0)
                    {
                        ByteBuffer decoded = decoder.getOutputBuffer(frame);
                        // Only the valid bytes of the decoded frame, from offset to offset + size,
                        // are copied.
                        decoded.position(frameInfo.offset).limit(frameInfo.offset + frameInfo.size);
                        encoder.getInputBuffer(index).put(decoded);
                        // The decoder's end-of-stream flag travels on to the encoder on the same
                        // buffer.
                        decoderDone = (frameInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        encoder.queueInputBuffer(index, 0, frameInfo.size, frameInfo.presentationTimeUs,
                                decoderDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        decoder.releaseOutputBuffer(frame, false);
                        frame = -1;
                        if (duration > 0)
                            callback.onCompressionProgress((int) Math.min(100, Math.max(0, frameInfo.presentationTimeUs * 100 / duration)));
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The format change comes before any encoded data, and tracks cannot be added
                // after start, so both tracks are registered here.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioTrack >= 0)
                        muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                    muxer.start();
                } else if (index >= 0)
                {
                    // Codec config buffers are skipped because the format passed to addTrack
                    // already carries that data.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                        muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(index), info);
                    encoder.releaseOutputBuffer(index, false);
                    encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }

            // Audio is copied only if its track was added, which happens only once the muxer has
            // started.
            if (muxerAudioTrack >= 0)
            {
                extractor.unselectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                // Seeking to the start rewinds the extractor, which had advanced through the file
                // during the video pass.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                ByteBuffer buffer = ByteBuffer.allocate(AUDIO_BUFFER_SIZE);
                // info is reused; readSampleData returns -1 after the last sample, which ends the
                // copy.
                while ((info.size = extractor.readSampleData(buffer, 0)) >= 0)
                {
                    info.offset = 0;
                    info.presentationTimeUs = extractor.getSampleTime();
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(muxerAudioTrack, buffer, info);
                    extractor.advance();
                }
            }
            // stop finishes the mp4 file; it is reached only once both passes are complete.
            muxer.stop();
            return true;
        } finally
        {
            if (decoder != null)
                decoder.release();
            if (encoder != null)
                encoder.release();
            if (muxer != null)
                muxer.release();
            extractor.release();
        }
    }
}
