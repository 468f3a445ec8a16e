/*
 * Writes the audio files the tests play and scan. It makes a 16-bit stereo sine WAV through
 * javax.sound, the same WAV with tags written by jaudiotagger, and a DSF file with a hand-built
 * header and one fixed byte per channel as data. Each method creates the parent folders, writes
 * the given path and returns the same File.
 */
package com.syrafen.hdplayer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Music files the tests make: WAVs of a sine with tags, and DSD (DSF) files. */
public final class TestMusic {
    private TestMusic() {
    }

    /** A 16-bit stereo WAV of a 440 Hz sine at the given rate. */
    public static File wav(File f, double seconds, int rate) throws IOException {
        f.getParentFile().mkdirs();
        // The frame count is truncated: 0.5 s at 44100 Hz gives 22050 frames of 4 bytes each, two
        // 16-bit channels.
        int frames = (int) (rate * seconds);
        byte[] data = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Amplitude 8000 of a possible 32767, about a quarter of full scale.
            short s = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < 2; c++) {
                // Low byte first, with the same sample in both channels.
                data[i * 4 + c * 2] = (byte) s;
                data[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        // Signed and little-endian, matching the bytes written above.
        AudioFormat fmt = new AudioFormat(rate, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, frames),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** A 44.1 kHz WAV tagged with title, artist, album and track ("n" or "n/m" parts). */
    public static File wav(File f, double seconds, String title, String artist, String album,
                           String track, String total) throws Exception {
        wav(f, seconds, 44100);
        // The tags are set on the finished WAV, and commit writes them back into it.
        AudioFile af = AudioFileIO.read(f);
        Tag t = af.getTagOrCreateAndSetDefault();
        t.setField(FieldKey.TITLE, title);
        t.setField(FieldKey.ARTIST, artist);
        t.setField(FieldKey.ALBUM, album);
        if (track != null) {
            t.setField(FieldKey.TRACK, track);
        }
        if (total != null) {
            t.setField(FieldKey.TRACK_TOTAL, total);
        }
        af.commit();
        return f;
    }

    /** An untagged DSD64 stereo DSF file. */
    public static File dsf(File f, double seconds) throws IOException {
        f.getParentFile().mkdirs();
        int rate = 2822400, block = 4096;
        long samples = (long) (rate * seconds);
        // DSD packs 8 one-bit samples per byte per channel, rounded up to whole blocks. For 1 s
        // that is 2822400 samples, 352800 bytes, and 87 blocks of 4096 (86.1 rounded up).
        long blocks = (samples / 8 + block - 1) / block;
        ByteBuffer b = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 92 bytes: a 28-byte DSD chunk, a 52-byte fmt chunk and a 12-byte data
        // chunk header. The file size adds both channels' blocks, and the zero is the metadata
        // offset, meaning no metadata.
        b.put("DSD ".getBytes()).putLong(28).putLong(92 + blocks * block * 2).putLong(0);
        b.put("fmt ".getBytes()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(rate)
                .putInt(1).putLong(samples).putInt(block).putInt(0);
        // The data chunk size counts its own 12-byte header plus the sample bytes.
        b.put("data".getBytes()).putLong(12 + blocks * block * 2);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
            byte[] l = new byte[block], r = new byte[block];
            Arrays.fill(l, (byte) 0x6D);
            Arrays.fill(r, (byte) 0x5B);
            // Writes one left block and then one right block for each block step.
            for (long i = 0; i < blocks; i++) {
                out.write(l);
                out.write(r);
            }
        }
        return f;
    }
}
