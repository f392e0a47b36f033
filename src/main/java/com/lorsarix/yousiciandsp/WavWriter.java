package com.lorsarix.yousiciandsp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes and streams valid WAV(RIFF) file to disk.
 *
 * Assumes audio is 16bit PCM signed.
 *
 * Usage example:
 *
 * <code>
 * WavWriter w = new WavWriter("test.wav", 1, 44100);
 *
 * w.writeBytes(buffer);
 * w.close();
 * </code>
 *
 */
public class WavWriter {
    /**
     * Fixed RIFF header size: the fmt chunk holds 16 bytes and is followed by the data chunk
     * header, so sample data always starts at byte 44.
     */
    private final static int HEADER_SIZE = 44;
    private final static int BYTES_PER_SAMPLE = 2;

    private final int channels;
    private final long sampleRate;
    /**
     * Counts 16-bit samples over all channels, not frames. For example, 100 stereo frames count as
     * 200.
     */
    private long samplesWritten = 0;

    private FileChannel outputChannel;

    /**
     * Creates new WavWriter.
     *
     * @param filename path to file and filename
     * @throws IOException
     */
    public WavWriter(String filename, int channels, long sampleRate) throws IOException {
        File outputFile = new File(filename);
        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }

        // Reserve space for header in the beginning so it can be filled later when writing file finishes
        RandomAccessFile file = new RandomAccessFile(outputFile, "rw");
        // Truncates any existing file content and reserves the header bytes, which are filled in
        // by writeHeader().
        file.setLength(HEADER_SIZE);
        file.seek(HEADER_SIZE);

        // The channel shares the file position set by seek, so the first sample write lands at
        // byte 44.
        outputChannel = file.getChannel();

        this.channels = channels;
        this.sampleRate = sampleRate;
    }


    public static boolean DecodeToFile(String inputPath, String outputPath) {
        final AudioDecoder decoder;
        final WavWriter writer;

        try {
            decoder = new AudioDecoder(inputPath);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        try {
            writer = new WavWriter(outputPath, decoder.getChannelCount(), decoder.getSampleRate());
        } catch (IOException e) {
            decoder.release();
            return false;
        }

        // Capacity 4 caps the decoded results held in memory; put() blocks the decoder until the
        // writer drains one.
        final BlockingQueue<AudioDecoderReadResult> resultQueue = new LinkedBlockingQueue<>(4);
        final AtomicBoolean decodingFinished = new AtomicBoolean(false);
        final AtomicBoolean errorOccurred = new AtomicBoolean(false);

        class Decoder implements Runnable {

            @Override
            public void run() {
                while (true) {
                    if (errorOccurred.get()) {
                        return;
                    }

                    try {
                        AudioDecoderReadResult result = decoder.decode();
                        if (result != null) {
                            resultQueue.put(result);
                        } else {
                            // Set only after every result has been put, so the writer's finish
                            // check cannot miss queued data.
                            decodingFinished.set(true);
                            break;
                        }
                    } catch (Exception e) {
                        errorOccurred.set(true);
                        break;
                    }
                }
            }
        }

        Thread decoderThread = new Thread(new Decoder());

        class Writer implements Runnable {

            @Override
            public void run() {
                while (true) {
                    if (errorOccurred.get()) {
                        return;
                    }

                    try {
                        // Reading the flag before isEmpty() matters, because a result put before
                        // the flag was set is still seen in the queue.
                        boolean isFinished = decodingFinished.get() && resultQueue.isEmpty();
                        if (!isFinished) {
                            // A short timeout keeps the loop rechecking the error and finish
                            // conditions instead of blocking forever.
                            AudioDecoderReadResult result = resultQueue.poll(10, TimeUnit.MILLISECONDS);
                            // An empty result (index -1) carries no buffer to write or release.
                            if (result != null && result.bufferIndex >= 0) {
                                ((Buffer) result.dataBuffer).position(result.dataOffset);
                                ((Buffer) result.dataBuffer).limit(result.dataOffset + result.dataSize);

                                writer.writeBytes(result.dataBuffer);
                                // The buffer goes back to the decoder only after its bytes are
                                // written to disk.
                                decoder.releaseBuffer(result.bufferIndex);
                            }
                        } else {
                            // close() writes the header, so it must run only after all data is
                            // written.
                            writer.close();
                            break;
                        }
                    } catch (Exception e) {
                        errorOccurred.set(true);
                        // Frees the queue so a decoder blocked in put() sees the error and stops.
                        resultQueue.clear();
                        break;
                    }
                }
            }
        }

        Thread writerThread = new Thread(new Writer());

        decoderThread.start();
        writerThread.start();

        try {
            decoderThread.join();
            writerThread.join();
        } catch (Exception e) {
            return false;
        }

        decoder.release();
        if (errorOccurred.get()) {
            try {
                // Closes the channel that the writer left open, with the header of what was written.
                writer.close();
            } catch (IOException e) {
            }
        }

        // Returns false if either thread flagged an error.
        return !errorOccurred.get();
    }

    /**
     * Write bytes to the WAV file
     * @param byteBuffer bytes to write to the WAV file
     */
    public void writeBytes(ByteBuffer byteBuffer) throws IOException {
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        int wroteBytes = outputChannel.write(byteBuffer);
        // Uses the byte count reported by the write; an odd trailing byte is dropped by integer
        // division.
        samplesWritten += wroteBytes / BYTES_PER_SAMPLE;
    }

    /**
     * Finishes writing file and closes backing file and channels
     * @throws java.io.IOException
     */
    public void close() throws IOException {
        // The header data needs to know the amount of samples written, so it can
        // only be filled after all sample data is written to disk, see writeHeader()
        writeHeader();

        outputChannel.close();
        outputChannel = null;
    }


    private void writeHeader() throws IOException {
        final byte bitsPerSample = 16;

        // For example, 44100 Hz stereo gives 44100 * 2 * 16 / 8 = 176400 bytes per second.
        final long byteRate = sampleRate * channels * bitsPerSample / 8;
        // File size minus the 8 bytes of the RIFF id and size fields.
        final long ChunkSize = 36 + samplesWritten * bitsPerSample / 8;
        final long Subchunk2Size = samplesWritten * bitsPerSample / 8;
        // Multi-byte fields are little-endian, with the low byte first.
        byte[] header = {
            // bytes 0-3
            'R', 'I', 'F', 'F',     // ChunkID

            // bytes 4-7
            (byte)(ChunkSize & 0xff),
            (byte)((ChunkSize >> 8) & 0xff),
            (byte)((ChunkSize >> 16) & 0xff),
            (byte)((ChunkSize >> 24) & 0xff),

            // bytes 8-11
            'W', 'A', 'V', 'E',

            // bytes 12-15
            'f', 'm', 't', ' ',

            // bytes 16-19, subchunk size
            16, 0, 0, 0,

            // bytes 20-21, audio format (1 = PCM,)
            1, 0,

            // bytes 22-23, number of channels
            (byte)(channels & 0xff),
            (byte)((channels >> 8) & 0xff),

            // bytes 24-27, sample rate
            (byte)(sampleRate & 0xff),
            (byte)((sampleRate >> 8) & 0xff),
            (byte)((sampleRate >> 16) & 0xff),
            (byte)((sampleRate >> 24) & 0xff),

            // bytes 28-31, byte rate
            (byte)(byteRate & 0xff),
            (byte)((byteRate >> 8) & 0xff),
            (byte)((byteRate >> 16) & 0xff),
            (byte)((byteRate >> 24) & 0xff),

            // bytes 32-33, block align
            (byte)(channels * bitsPerSample / 8), 0,

            // bytes 34-35, bits per sample (16bit files)
            bitsPerSample, 0,

            // bytes 36-39, data chunk type
            'd', 'a', 't', 'a',

            // bytes 40-43, data chunk size
            (byte)(Subchunk2Size & 0xff),
            (byte)((Subchunk2Size >> 8) & 0xff),
            (byte)((Subchunk2Size >> 16) & 0xff),
            (byte)((Subchunk2Size >> 24) & 0xff)
        };

        // Goes back to overwrite the reserved header; close() shuts the channel right after.
        outputChannel.position(0);
        outputChannel.write(ByteBuffer.wrap(header));
    }

}
