/*
 * Decodes the first track of a media file into raw output buffers for a caller that pulls them one
 * at a time. The constructor reads duration, sample rate and channel count from the track format
 * and starts a decoder for its MIME type. Each decode call feeds compressed samples from the
 * extractor into the codec until an output buffer is ready, then returns that buffer's index and
 * data. The caller must hand that index back to releaseBuffer. seek repositions and flushes, and
 * release shuts both down.
 */
package com.lorsarix.yousiciandsp;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {
    private long durationMicroseconds;

    private int sampleRate;
    private int channelCount;

    public long getDurationMicroseconds()
    {
        return durationMicroseconds;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public int getChannelCount() { return channelCount; }

    /**
     * The codec buffer arrays are indexed by the indices that the dequeue calls return. The output
     * array is refreshed when the codec reports a change.
     */
    MediaExtractor  extractor = new MediaExtractor();
    MediaCodec      codec;

    ByteBuffer[]    codecInputBuffers;
    ByteBuffer[]    codecOutputBuffers;

    MediaCodec.BufferInfo info;

    /**
     * Set once the end-of-stream output buffer has been returned. decode then returns null until
     * seek clears it.
     */
    boolean sawOutputEOS = false;

    /**
     * Throws IllegalArgumentException when track 0 is not audio. No other track is ever used.
     */
    public AudioDecoder(String filename) throws IOException
    {
        extractor.setDataSource(filename);

        MediaFormat format = extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.startsWith("audio/")) {
            throw new IllegalArgumentException("AudioDecoder input is not an audio file");
        }
        durationMicroseconds = format.getLong(MediaFormat.KEY_DURATION);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();

        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();

        extractor.selectTrack(0);
        extractor.getCachedDuration();
        info = new MediaCodec.BufferInfo();
    }

    public void release()
    {
        codec.stop();
        codec.release();
        extractor.release();
    }

    public void seek(long positionInMicroseconds)
    {
        // Lands on the sync sample at or before the position. The flush drops buffers decoded for
        // the old position.
        extractor.seekTo(positionInMicroseconds, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        sawOutputEOS = false;
    }

    public void releaseBuffer(int bufferIndex) {
        codec.releaseOutputBuffer(bufferIndex, false);
    }

    public AudioDecoderReadResult decode()
    {
        if (sawOutputEOS) {
            return null;
        }
        boolean sawInputEOS = false;
        // Each dequeue waits at most 5000 microseconds, which is 5 ms.
        long timeoutUs = 5000;

        while (!sawInputEOS) {
            int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
            if (inputBufIndex >= 0) {
                ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                int sampleSize = extractor.readSampleData(dstBuf, 0);

                long presentationTimeUs = 0;

                // A negative size marks the end of input, and an empty buffer flagged
                // end-of-stream is queued in its place.
                if (sampleSize < 0) {
                    sawInputEOS = true;
                    sampleSize = 0;
                } else {
                    presentationTimeUs = extractor.getSampleTime();
                }

                codec.queueInputBuffer(inputBufIndex,
                        0,
                        sampleSize,
                        presentationTimeUs,
                        sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                if (!sawInputEOS) {
                    extractor.advance();
                }

            }

            int res = codec.dequeueOutputBuffer(info, timeoutUs);
            if (res >= 0) {
                ByteBuffer buf = codecOutputBuffers[res];

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The end-of-stream buffer can still carry the last samples: they are returned
                    // first, and the next call returns null.
                    if (info.size == 0) {
                        codec.releaseOutputBuffer(res, false);
                        return null;
                    }
                    sawOutputEOS = true;
                }

                return new AudioDecoderReadResult(res, buf, info);

            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
            }
        }

        // Reached when the end of input was queued in this call without an output buffer becoming
        // ready. A bufferIndex of -1 tells the caller there is no buffer to release.
        return new AudioDecoderReadResult();
    }
}
