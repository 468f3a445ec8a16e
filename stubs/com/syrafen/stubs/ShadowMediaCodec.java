package com.syrafen.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrafen.mediacodec.MediaCodec;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stands in for the native decoder libraries (ijkffmpeg, ffmpegAPI) behind
 * {@link MediaCodec}: a Robolectric shadow filling its native methods. A handle is an id into a
 * map of per-handle decoder state. WAV is read through javax.sound.sampled, FLAC through jflac's
 * javax.sound.sampled service, DSF and DFF from their own headers, each 64 one-bit samples of a
 * channel making one PCM sample (the count of ones). Tags and embedded art come from
 * jaudiotagger. The output is 44100 Hz / 16-bit stereo (type 0) or 96000 Hz / 24-bit stereo
 * (type 1), converted from the file by linear interpolation; a mono file is played on both sides.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodec {
    private static final int OK = 0;
    private static final int FAIL = -1;
    /** Held so the logger, and with it the level, stays while jaudiotagger logs. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Decoder> DECODERS = new ConcurrentHashMap<>();

    static {
        TAGGER_LOG.setLevel(Level.OFF);
    }

    /**
     * One handle's state: the file open on it, its tags and the output position, kept as the two
     * source frames either side of it (a at index, b after) and the fraction between them.
     */
    private static class Decoder {
        int outType;
        String path;
        Source src;
        int fileRate;
        int fileBits;
        int rate;
        int channels;
        long frames;
        byte[] title, artist, album, track, art;
        double[] a, b;
        long index;
        double frac;
        boolean finished;
    }

    /** A file decoded to frames of samples in [-1, 1], one per channel. */
    private interface Source extends Closeable {
        /** Fills frame with the next frame; false at the end. */
        boolean next(double[] frame) throws IOException;
    }

    /** Instead of loading the native libraries. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long _allocMediaCodec() {
        long h = NEXT_HANDLE.getAndIncrement();
        DECODERS.put(h, new Decoder());
        return h;
    }

    @Implementation
    protected static void _initMediaCodec(long h) {
    }

    @Implementation
    protected static void _freeMediaCodec(long h) {
        _closeMedia(h);
        DECODERS.remove(h);
    }

    /**
     * MediaCodec.open passes its bit rate as sampleBase, which the decoding does not use, and its
     * output type as channelBase.
     */
    @Implementation
    protected static int _openMedia(long h, String filePath, int sampleBase, int channelBase) {
        _closeMedia(h);
        Decoder d = DECODERS.get(h);
        d.outType = channelBase;
        try {
            openAt(d, filePath, 0);
        } catch (Exception e) {
            _closeMedia(h);
            return FAIL;
        }
        d.path = filePath;
        readTags(d, new File(filePath));
        return OK;
    }

    @Implementation
    protected static void _closeMedia(long h) {
        Decoder d = DECODERS.get(h);
        closeQuietly(d.src);
        Decoder clean = new Decoder();
        clean.outType = d.outType;
        DECODERS.put(h, clean);
    }

    /** True once every frame of the open file has been delivered; false with no file open. */
    @Implementation
    protected static boolean _isFinished(long h) {
        Decoder d = DECODERS.get(h);
        return d.src != null && d.finished;
    }

    /** Reopens the file and skips to the second asked for. */
    @Implementation
    protected static void _setSeek(long h, int second) {
        Decoder d = DECODERS.get(h);
        if (d.src == null) {
            return;
        }
        closeQuietly(d.src);
        try {
            openAt(d, d.path, Math.max(0, (long) second * d.rate));
        } catch (Exception e) {
            d.finished = true;
        }
    }

    /** Decoding is pulled by _readAudioData, from the file opened by _openMedia. */
    @Implementation
    protected static void _startDecode(long h) {
    }

    /**
     * Fills muxbuf with whole output frames, little-endian, left then right, and returns the byte
     * count: 0 once the file is finished.
     */
    @Implementation
    protected static int _readAudioData(long h, byte[] muxbuf, int len) {
        Decoder d = DECODERS.get(h);
        if (d.src == null) {
            return 0;
        }
        int bytes = _getBitsPerSample(h) / 8;
        long max = (1L << (8 * bytes - 1)) - 1;
        double step = (double) d.rate / _getSampleRate(h);
        int n = 0;
        while (!d.finished && n + 2 * bytes <= len) {
            for (int c = 0; c < 2; c++) {
                int ch = Math.min(c, d.channels - 1);
                double v = d.a[ch] + (d.b[ch] - d.a[ch]) * d.frac;
                long s = Math.round(Math.max(-1, Math.min(1, v)) * max);
                for (int i = 0; i < bytes; i++) {
                    muxbuf[n++] = (byte) (s >> (8 * i));
                }
            }
            d.frac += step;
            while (d.frac >= 1 && !d.finished) {
                double[] t = d.a;
                d.a = d.b;
                d.b = t;
                d.index++;
                d.frac -= 1;
                d.finished = !next(d, d.b);
            }
        }
        return n;
    }

    /** 0 selects 44100 Hz / 16-bit stereo, 1 selects 96000 Hz / 24-bit stereo. */
    @Implementation
    protected static void _setDecodeOutput(long h, int type) {
        DECODERS.get(h).outType = type;
    }

    @Implementation
    protected static int _getSampleRate(long h) {
        return DECODERS.get(h).outType == 1 ? 96000 : 44100;
    }

    @Implementation
    protected static int _getBitsPerSample(long h) {
        return DECODERS.get(h).outType == 1 ? 24 : 16;
    }

    @Implementation
    protected static int _getChannels(long h) {
        return 2;
    }

    /** The file's own rate; for DSD the one-bit rate, e.g. 2822400. */
    @Implementation
    protected static int _getOriginalSampleRate(long h) {
        return DECODERS.get(h).fileRate;
    }

    /** The file's own sample size; 1 for DSD. */
    @Implementation
    protected static int _getOriginalBitsPerSample(long h) {
        return DECODERS.get(h).fileBits;
    }

    /** The play position in output samples per channel. */
    @Implementation
    protected static int _getSamplePosition(long h) {
        Decoder d = DECODERS.get(h);
        return d.src == null ? 0 : (int) ((d.index + d.frac) * _getSampleRate(h) / d.rate);
    }

    /** Whole seconds, rounded down. */
    @Implementation
    protected static int _getDurationInSec(long h) {
        Decoder d = DECODERS.get(h);
        return d.src == null ? 0 : (int) (d.frames / d.rate);
    }

    @Implementation
    protected static byte[] _getTitle(long h) {
        return DECODERS.get(h).title;
    }

    @Implementation
    protected static byte[] _getArtist(long h) {
        return DECODERS.get(h).artist;
    }

    @Implementation
    protected static byte[] _getAlbum(long h) {
        return DECODERS.get(h).album;
    }

    /** "n/total" when the file has a track total, else "n"; null without a track number. */
    @Implementation
    protected static byte[] _getTrack(long h) {
        return DECODERS.get(h).track;
    }

    @Implementation
    protected static Bitmap _getImage(long h) {
        byte[] art = DECODERS.get(h).art;
        return art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
    }

    /** Seconds of the file delivered so far, counted from its start. */
    @Implementation
    protected static int _getPlayTime(long h) {
        Decoder d = DECODERS.get(h);
        return d.src == null ? 0 : (int) ((d.index + d.frac) / d.rate);
    }

    @Implementation
    protected static String _getFileName(long h) {
        return DECODERS.get(h).path;
    }

    /**
     * Opens the file by its first bytes ("DSD " is DSF, "FRM8" is DFF, anything else goes to
     * javax.sound.sampled), skips skip frames and loads the first two frames.
     */
    private static void openAt(Decoder d, String path, long skip) throws Exception {
        File file = new File(path);
        byte[] magic = new byte[4];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(magic);
        }
        String kind = new String(magic, StandardCharsets.US_ASCII);
        d.src = kind.equals("DSD ") ? openDsf(d, file) : kind.equals("FRM8") ? openDff(d, file) : openPcm(d, file);
        d.index = 0;
        double[] skipped = new double[d.channels];
        for (long i = 0; i < skip && next(d, skipped); i++) {
            d.index++;
        }
        d.a = new double[d.channels];
        d.b = new double[d.channels];
        d.frac = 0;
        d.finished = !next(d, d.a) || !next(d, d.b);
    }

    /** A read error ends the file. */
    private static boolean next(Decoder d, double[] frame) {
        try {
            return d.src.next(frame);
        } catch (IOException e) {
            return false;
        }
    }

    /** WAV or FLAC; anything not PCM already (FLAC) is converted to signed PCM by its service. */
    private static Source openPcm(Decoder d, File file) throws Exception {
        d.frames = AudioSystem.getAudioFileFormat(file).getFrameLength();
        AudioInputStream raw = AudioSystem.getAudioInputStream(file);
        AudioFormat.Encoding enc = raw.getFormat().getEncoding();
        final AudioInputStream in = enc.equals(AudioFormat.Encoding.PCM_SIGNED) || enc.equals(AudioFormat.Encoding.PCM_UNSIGNED)
                || enc.equals(AudioFormat.Encoding.PCM_FLOAT) ? raw : AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, raw);
        final AudioFormat f = in.getFormat();
        d.fileRate = (int) raw.getFormat().getSampleRate();
        d.fileBits = raw.getFormat().getSampleSizeInBits();
        d.rate = (int) f.getSampleRate();
        d.channels = f.getChannels();
        final int size = f.getFrameSize();
        final int bytes = size / d.channels;
        final byte[] buf = new byte[size * 4096];
        return new Source() {
            int pos, len;

            @Override
            public boolean next(double[] frame) throws IOException {
                if (pos + size > len) {
                    System.arraycopy(buf, pos, buf, 0, len - pos);
                    len -= pos;
                    pos = 0;
                    while (len < size) {
                        int n = in.read(buf, len, buf.length - len);
                        if (n <= 0) {
                            return false;
                        }
                        len += n;
                    }
                }
                for (int c = 0; c < frame.length; c++, pos += bytes) {
                    long v = 0;
                    for (int i = 0; i < bytes; i++) {
                        v = v << 8 | buf[pos + (f.isBigEndian() ? i : bytes - 1 - i)] & 0xFF;
                    }
                    if (f.getEncoding().equals(AudioFormat.Encoding.PCM_FLOAT)) {
                        frame[c] = bytes == 4 ? Float.intBitsToFloat((int) v) : Double.longBitsToDouble(v);
                    } else if (f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
                        frame[c] = (double) (v - (1L << (8 * bytes - 1))) / (1L << (8 * bytes - 1));
                    } else {
                        frame[c] = (double) (v << (64 - 8 * bytes) >> (64 - 8 * bytes)) / (1L << (8 * bytes - 1));
                    }
                }
                return true;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    /**
     * DSF: a 28-byte 'DSD ' chunk, a 52-byte 'fmt ' chunk (channel count at 52, sampling frequency
     * at 56, bits per sample at 60, samples per channel at 64, block size per channel at 72, all
     * little-endian), then a 'data' chunk header and the data from 92: for each channel in turn a
     * block of its samples, LSB first.
     */
    private static Source openDsf(Decoder d, File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        byte[] head = new byte[92];
        in.readFully(head);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (!new String(head, 28, 4, StandardCharsets.US_ASCII).equals("fmt ")
                || !new String(head, 80, 4, StandardCharsets.US_ASCII).equals("data")) {
            in.close();
            throw new IOException("not a DSF file");
        }
        d.channels = b.getInt(52);
        d.fileRate = b.getInt(56);
        d.fileBits = b.getInt(60);
        int block = b.getInt(72);
        return dsd(d, in, b.getLong(64) / 64, block, 1, block / 8);
    }

    /**
     * DFF (DSDIFF): a 'FRM8' form of type 'DSD ' holding a 'PROP' chunk, whose 'FS  ' and 'CHNL'
     * chunks give the rate and channel count, and a 'DSD ' chunk of the data: one byte of each
     * channel in turn, MSB first. Sizes are big-endian longs; chunks are padded to even length.
     */
    private static Source openDff(Decoder d, File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            in.skipBytes(12);
            if (!readId(in).equals("DSD ")) {
                throw new IOException("not a DSD form");
            }
            while (true) {
                String id = readId(in);
                long size = in.readLong();
                if (id.equals("DSD ")) {
                    d.fileBits = 1;
                    return dsd(d, in, size / (8L * d.channels), 1, d.channels, 512);
                } else if (id.equals("PROP")) {
                    readId(in);
                    for (long left = size - 4; left > 0; ) {
                        String sub = readId(in);
                        long subSize = in.readLong();
                        left -= 12 + subSize + (subSize & 1);
                        if (sub.equals("FS  ")) {
                            d.fileRate = in.readInt();
                            subSize -= 4;
                        } else if (sub.equals("CHNL")) {
                            d.channels = in.readUnsignedShort();
                            subSize -= 2;
                        } else if (sub.equals("CMPR")) {
                            if (!readId(in).equals("DSD ")) {
                                throw new IOException("compressed DSD");
                            }
                            subSize -= 4;
                        }
                        skip(in, subSize + (subSize & 1));
                    }
                } else {
                    skip(in, size + (size & 1));
                }
            }
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * DSD data as groups of groupFrames frames; within a group, byte j of channel c's frame k is
     * at c * chStride + (8 * k + j) * byteStride. The count of ones in the 8 bytes makes the
     * sample.
     */
    private static Source dsd(Decoder d, final InputStream in, final long frames, final int chStride,
                              final int byteStride, final int groupFrames) throws IOException {
        if (d.channels < 1 || d.fileRate < 64) {
            in.close();
            throw new IOException("bad DSD header");
        }
        d.rate = d.fileRate / 64;
        d.frames = frames;
        final byte[] buf = new byte[groupFrames * 8 * d.channels];
        return new Source() {
            long done;
            int k = groupFrames;

            @Override
            public boolean next(double[] frame) throws IOException {
                if (done >= frames) {
                    return false;
                }
                if (k == groupFrames) {
                    for (int n = 0, r; n < buf.length; n += r) {
                        r = in.read(buf, n, buf.length - n);
                        if (r < 0) {
                            break;
                        }
                    }
                    k = 0;
                }
                for (int c = 0; c < frame.length; c++) {
                    int ones = 0;
                    for (int j = 0; j < 8; j++) {
                        ones += Integer.bitCount(buf[c * chStride + (8 * k + j) * byteStride] & 0xFF);
                    }
                    frame[c] = (ones - 32) / 32.0;
                }
                k++;
                done++;
                return true;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                throw new IOException("truncated");
            }
            n -= s;
        }
    }

    /**
     * Title, artist, album, track and the first embedded picture through jaudiotagger, as UTF-8
     * bytes; an empty field, or a file it can't read, gives none.
     */
    private static void readTags(Decoder d, File file) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            if (tag == null) {
                return;
            }
            d.title = utf8(tag.getFirst(FieldKey.TITLE));
            d.artist = utf8(tag.getFirst(FieldKey.ARTIST));
            d.album = utf8(tag.getFirst(FieldKey.ALBUM));
            String track = tag.getFirst(FieldKey.TRACK);
            String total = tag.getFirst(FieldKey.TRACK_TOTAL);
            d.track = utf8(track.isEmpty() || total.isEmpty() ? track : track + "/" + total);
            Artwork art = tag.getFirstArtwork();
            d.art = art == null ? null : art.getBinaryData();
        } catch (Exception e) {
            // no tags
        }
    }

    private static byte[] utf8(String s) {
        return s == null || s.isEmpty() ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}
