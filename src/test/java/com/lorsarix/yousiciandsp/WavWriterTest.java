/*
 * Tests WavWriter's files and AudioDecoder's output against tracks registered with
 * ShadowMediaExtractor under each file's path; the input files themselves are empty. readWav
 * checks every field of a fixed 44-byte 16-bit PCM header against the file length and returns the
 * bytes after it. An extra or missing byte therefore shows up as a size mismatch, and decoded data
 * must match the registered bytes exactly.
 */
package com.lorsarix.yousiciandsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WavWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Makes count 16-bit samples, which is 2 × count bytes, with byte i set to the low 8 bits of i
     * × 7. A dropped, repeated or moved byte therefore changes the array.
     */
    private static byte[] samples(int count) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    /** Checks a 16-bit PCM WAV header and returns the samples after it. */
    private static byte[] readWav(File file, int channels, int rate) throws Exception {
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(channels, header.getShort(22));
        assertEquals(rate, header.getInt(24));
        // Byte rate is rate × channels × 2, for example 44100 × 2 × 2 = 176400; block align is
        // channels × 2.
        assertEquals(rate * channels * 2, header.getInt(28));
        assertEquals(channels * 2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data size must cover the rest of the file, so the header is exactly 44 bytes with no
        // other chunks.
        assertEquals(wav.length - 44, header.getInt(40));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    @Test
    public void writerStreamsSamplesUnderACorrectHeader() throws Exception {
        File out = folder.newFile("out.wav");
        // The file already holds 100 bytes, so sizes that match after close show that the old
        // contents were replaced.
        Files.write(out.toPath(), new byte[100]);
        byte[] data = samples(300);
        WavWriter writer = new WavWriter(out.getPath(), 2, 44100);
        // The arguments are data, offset, length: 200 bytes from 0, then 400 bytes from 200,
        // together all 600 bytes of the 300 samples.
        writer.writeBytes(ByteBuffer.wrap(data, 0, 200));
        writer.writeBytes(ByteBuffer.wrap(data, 200, 400));
        writer.close();
        assertArrayEquals(data, readWav(out, 2, 44100));
    }

    @Test
    public void decodeToFileWritesTheTrackAsWav() throws Exception {
        String input = folder.newFile("in.mp4").getPath();
        File out = new File(folder.getRoot(), "decoded.wav");
        byte[] data = samples(22050);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 22050, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), format, data);

        assertTrue(WavWriter.DecodeToFile(input, out.getPath()));
        assertArrayEquals(data, readWav(out, 1, 22050));
    }

    @Test
    public void decoderBuffersTrackForNativeCallers() throws Exception {
        String input = folder.newFile("in.m4a").getPath();
        byte[] data = samples(4000);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 2);
        // 4000 samples over 2 channels make 2000 frames, which last 250,000 µs at 8000 Hz.
        format.setLong(MediaFormat.KEY_DURATION, 250_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), format, data);

        AudioDecoder decoder = new AudioDecoder(input);
        assertEquals(8000, decoder.getSampleRate());
        assertEquals(2, decoder.getChannelCount());
        assertEquals(250_000L, decoder.getDurationMicroseconds());
        ByteBuffer decoded = ByteBuffer.allocate(data.length);
        // decode returns null once the track is done. Results with a negative bufferIndex carry no
        // data and are skipped.
        for (AudioDecoderReadResult result; (result = decoder.decode()) != null; ) {
            if (result.bufferIndex >= 0) {
                // Only the result's offset and size mark valid bytes. Each buffer is handed back
                // with releaseBuffer after its bytes are copied.
                result.dataBuffer.position(result.dataOffset).limit(result.dataOffset + result.dataSize);
                decoded.put(result.dataBuffer);
                decoder.releaseBuffer(result.bufferIndex);
            }
        }
        decoder.release();
        assertArrayEquals(data, decoded.array());
    }

    @Test
    public void decoderRejectsAFirstTrackThatIsNotAudio() throws Exception {
        String input = folder.newFile("video.mp4").getPath();
        // When the first track is video, the constructor throws, while DecodeToFile reports the
        // same file by returning false.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), format, new byte[16]);
        assertThrows(IllegalArgumentException.class, () -> new AudioDecoder(input));
        assertFalse(WavWriter.DecodeToFile(input, new File(folder.getRoot(), "video.wav").getPath()));
    }
}
