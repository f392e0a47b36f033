/*
 * Immutable result of one AudioDecoder.decode call, holding an output buffer's index, data and
 * BufferInfo fields.
 */
package com.lorsarix.yousiciandsp;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class AudioDecoderReadResult {
    public final int bufferIndex;
    public final int dataSize;
    public final ByteBuffer dataBuffer;
    public final int dataOffset;
    public final long presentationTimeInMicroseconds;

    /**
     * Empty result, where an index and offset of -1 mark that no buffer is held.
     */
    public AudioDecoderReadResult() {
        bufferIndex = -1;
        dataSize = 0;
        dataBuffer = null;
        dataOffset = -1;
        presentationTimeInMicroseconds = -1;
    }

    /**
     * Copies the BufferInfo values because the decoder reuses one BufferInfo across calls.
     */
    public AudioDecoderReadResult(int bufferIndex, ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        this.bufferIndex = bufferIndex;
        this.dataBuffer = data;
        dataSize = bufferInfo.size;
        dataOffset = bufferInfo.offset;
        presentationTimeInMicroseconds = bufferInfo.presentationTimeUs;
    }
}
