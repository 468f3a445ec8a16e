package com.syrafen.stubs;

import com.syrafen.lhdclib.DevInfo;
import com.syrafen.lhdclib.LHDCConf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stands in for the native library "lhdc" behind com.syrafen.lhdclib.LHDCJNILib: a Robolectric
 * shadow filling its native methods, in the wire format the receiver stand-in ({@link
 * LHDCReceiver}) speaks.
 * <p>
 * A packet is its id (1 byte), its payload length (2 bytes little-endian) and the payload. A
 * payload is a run of parameters, each its type (1 byte), value length (2 bytes LE) and value;
 * integers are 4 bytes LE, strings UTF-8. Apart from that: 210 and 211 carry a raw LE int, 212 a
 * raw LE short, data (197) a frame number (4 bytes LE) and then encoded frames, firmware jobs
 * (200) their number and count (2 bytes LE each) and a piece of the image, and their
 * acknowledgements (200) the job number and a status byte, 0 for good. An extended notification
 * (201) reaches the Java side as event 32768 + its PARAM_EX_ID.
 * <p>
 * The codec can't be had: the "encoder" passes PCM frames of 512 samples a channel through,
 * each cut to the size the bit rate gives a frame and led by that size (2 bytes LE). A firmware
 * image is "LHFW", manufacturer, model and version (a length byte and UTF-8 each), the payload
 * length (4 bytes LE), the payload, and a CRC32 of all before it (4 bytes LE).
 */
@Implements(className = "com.syrafen.lhdclib.LHDCJNILib")
public class ShadowLHDCJNILib {
    public static final int ID_OPEN_SESSION = 193;
    public static final int ID_CLOSE_SESSION = 194;
    public static final int ID_START_STREAM = 195;
    public static final int ID_STOP_STREAM = 196;
    public static final int ID_DATA = 197;
    public static final int ID_GET_VOLUME = 198;
    public static final int ID_SET_VOLUME = 199;
    public static final int ID_UPGRADE_FW = 200;
    public static final int ID_EX_CMD = 201;
    public static final int ID_NOTIFY_DEVICE_INFO = 202;
    public static final int ID_NOTIFY_VOLUME = 203;
    public static final int ID_NOTIFY_STREAM = 204;
    public static final int ID_NOTIFY_AVRCP_KEY = 206;
    public static final int ID_NOTIFY_TEST_RESULT = 207;
    public static final int ID_ALLOW_TX_FRAME = 210;
    public static final int ID_RESET_STREAM = 212;

    public static final int PARAM_PROTOCOL_STRING = 4;
    public static final int PARAM_SAMPLE_RATE = 5;
    public static final int PARAM_BITS_PER_SAMPLE = 6;
    public static final int PARAM_VOLUME = 7;
    public static final int PARAM_STREAM = 8;
    public static final int PARAM_DEVICE_NAME = 9;
    public static final int PARAM_FW_VERSION = 10;
    public static final int PARAM_BD_ADDR = 11;
    public static final int PARAM_MODEL_NAME = 12;
    public static final int PARAM_MFG_NAME = 13;
    public static final int PARAM_AVRCP_ID = 17;
    public static final int PARAM_TEST = 18;
    public static final int PARAM_EX_ID = 19;
    public static final int PARAM_FILE_NAME = 20;
    public static final int EX_ID_READ_FILE = 0;
    public static final int EX_ID_SYNC = 2;
    private static final int EX_ID_PREFIX = 32768;

    private static final String JNI = "com.syrafen.lhdclib.LHDCJNILib";
    private static final byte[] FW_MAGIC = "LHFW".getBytes(StandardCharsets.US_ASCII);
    private static final int JOB_SIZE = 256;
    private static final long ACK_TIMEOUT_MS = 5000;

    private static final Framer rx = new Framer();
    private static int sampleRate;
    private static int frameBytes;
    private static int bitRate;
    private static byte[] align = new byte[0];
    private static int frameNo;
    private static byte[] dlImage;
    private static int dlJobs;
    private static int dlSent;
    private static int dlAcked;
    private static boolean dlFailed;
    private static long dlSentAt;

    /** Gathers bytes into whole packets. */
    public static final class Framer {
        private byte[] buf = new byte[0];
        private int pos;

        public synchronized void feed(byte[] b, int n) {
            byte[] next = new byte[buf.length - pos + n];
            System.arraycopy(buf, pos, next, 0, buf.length - pos);
            System.arraycopy(b, 0, next, buf.length - pos, n);
            buf = next;
            pos = 0;
        }

        /** The next whole packet, header included, or null. */
        public synchronized byte[] next() {
            if (buf.length - pos < 3 || buf.length - pos < 3 + le(buf, pos + 1, 2)) {
                return null;
            }
            int start = pos;
            pos += 3 + le(buf, pos + 1, 2);
            return Arrays.copyOfRange(buf, start, pos);
        }

        public synchronized void clear() {
            buf = new byte[0];
            pos = 0;
        }
    }

    //<editor-fold desc="Format helpers, shared with LHDCReceiver">
    public static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    /** n bytes LE from off; two bytes read unsigned. */
    public static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v |= (b[off + i] & 0xff) << (8 * i);
        }
        return v;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    public static byte[] packet(int id, byte[] payload) {
        return concat(new byte[] {(byte) id}, le(payload.length, 2), payload);
    }

    /** Parameters from pairs of type and value (Integer, String or byte[]). */
    public static byte[] params(Object... typeValue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < typeValue.length; i += 2) {
            Object v = typeValue[i + 1];
            byte[] b = v instanceof Integer ? le((Integer) v, 4)
                    : v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
            out.write((Integer) typeValue[i]);
            out.write(le(b.length, 2), 0, 2);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** The value of the first parameter of that type, or null. */
    public static byte[] param(byte[] payload, int type) {
        for (int i = 0; payload != null && i + 3 <= payload.length; ) {
            int len = le(payload, i + 1, 2);
            if (i + 3 + len > payload.length) {
                break;
            }
            if ((payload[i] & 0xff) == type) {
                return Arrays.copyOfRange(payload, i + 3, i + 3 + len);
            }
            i += 3 + len;
        }
        return null;
    }

    public static byte[] makeFirmwareImage(String manufacturer, String model, String version,
            byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FW_MAGIC, 0, FW_MAGIC.length);
        for (String s : new String[] {manufacturer, model, version}) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(le(payload.length, 4), 0, 4);
        out.write(payload, 0, payload.length);
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        out.write(le((int) crc.getValue(), 4), 0, 4);
        return out.toByteArray();
    }

    /** {manufacturer, model, version} of a whole, intact image, otherwise null. */
    public static String[] readFirmwareImage(byte[] img) {
        if (img == null || img.length < FW_MAGIC.length + 11
                || !Arrays.equals(FW_MAGIC, Arrays.copyOf(img, FW_MAGIC.length))) {
            return null;
        }
        String[] info = new String[3];
        int pos = FW_MAGIC.length;
        for (int i = 0; i < info.length; i++) {
            if (pos >= img.length || pos + 1 + (img[pos] & 0xff) > img.length) {
                return null;
            }
            int n = img[pos++] & 0xff;
            info[i] = new String(img, pos, n, StandardCharsets.UTF_8);
            pos += n;
        }
        if (pos + 8 > img.length || (pos + 8L + (le(img, pos, 4) & 0xffffffffL)) != img.length) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(img, 0, img.length - 4);
        return (int) crc.getValue() == le(img, img.length - 4, 4) ? info : null;
    }

    /** The bit rate (kbps) the encoder works at now. */
    public static synchronized int getBitRate() {
        return bitRate;
    }
    //</editor-fold>

    private static Class<?> jni() {
        return ReflectionHelpers.loadClass(ShadowLHDCJNILib.class.getClassLoader(), JNI);
    }

    private static void eventNotify(int eventID, byte[] cmd) {
        ReflectionHelpers.callStaticMethod(jni(), "eventNotifyEntery",
                ClassParameter.from(int.class, eventID), ClassParameter.from(byte[].class, cmd));
    }

    /** Instead of loading the library: sets the two statics the static block would have set. */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(jni(), "TAG", "LHDCJNILib");
        ReflectionHelpers.setStaticField(jni(), "fileData", new byte[0]);
    }

    //<editor-fold desc="Encoder">
    @Implementation
    protected static synchronized void LHDC_Open(LHDCConf conf) {
        sampleRate = conf.SampleRate;
        frameBytes = conf.Channels * conf.getBytesPerSample() * 512;
        bitRate = conf.DataRate;
        align = new byte[0];
    }

    @Implementation
    protected static synchronized void LHDC_Close() {
        align = new byte[0];
    }

    /** The pass-through has no use for a quality table. */
    @Implementation
    protected static int LHDC_LoadQualityTable(byte[] qualityTable) {
        return 0;
    }

    /**
     * Whole frames go out, the rest waits in the alignment buffer. A frame is cut to
     * bitRate * 1000 / 8 * 512 / sampleRate bytes, or kept whole at a rate of 0 or less.
     */
    @Implementation
    protected static synchronized byte[] LHDC_Encode(byte[] data) {
        byte[] in = concat(align, data);
        int size = bitRate <= 0 || sampleRate <= 0 ? frameBytes
                : (int) Math.min(frameBytes, bitRate * 64000L / sampleRate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        for (; frameBytes > 0 && pos + frameBytes <= in.length; pos += frameBytes) {
            out.write(le(size, 2), 0, 2);
            out.write(in, pos, size);
        }
        align = Arrays.copyOfRange(in, pos, in.length);
        return out.toByteArray();
    }

    @Implementation
    protected static synchronized void LHDC_ResetLHDCEncAlignmentBuf() {
        align = new byte[0];
    }

    @Implementation
    protected static synchronized void LHDC_SetBitRate(int newBitRate) {
        bitRate = newBitRate;
    }

    @Implementation
    protected static boolean isSupportedFrame() {
        return true;
    }

    @Implementation
    protected static synchronized void setFrameNo(int no) {
        frameNo = no;
    }
    //</editor-fold>

    //<editor-fold desc="Protocol">
    @Implementation
    protected static void protocolInit() {
        rx.clear();
    }

    /** The link is gone: a download still running can't finish. */
    @Implementation
    protected static synchronized void protocolExit() {
        rx.clear();
        if (dlImage != null) {
            dlFailed = true;
        }
    }

    /** Acknowledgements feed the download; everything else goes to the Java side. */
    @Implementation
    protected static void parseRecvCommand(byte[] src, int realSize) {
        rx.feed(src, realSize);
        for (byte[] p = rx.next(); p != null; p = rx.next()) {
            int id = p[0] & 0xff;
            byte[] payload = Arrays.copyOfRange(p, 3, p.length);
            if (id == ID_UPGRADE_FW) {
                acknowledged(le(payload, 0, 2), payload[2]);
            } else if (id == ID_EX_CMD) {
                eventNotify(EX_ID_PREFIX + getParaInteger(PARAM_EX_ID, payload), payload);
            } else {
                eventNotify(id, payload);
            }
        }
    }

    @Implementation
    protected static byte[] getParaBinary(int paraType, byte[] buffer) {
        byte[] v = param(buffer, paraType);
        return v == null ? new byte[0] : v;
    }

    @Implementation
    protected static int getParaInteger(int paraType, byte[] buffer) {
        byte[] v = param(buffer, paraType);
        return v == null ? 0 : le(v, 0, Math.min(4, v.length));
    }

    @Implementation
    protected static String getParaString(int paraType, byte[] buffer) {
        byte[] v = param(buffer, paraType);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static byte[] packageOpenSession(String getVerCode) {
        return packet(ID_OPEN_SESSION, params(PARAM_PROTOCOL_STRING, getVerCode));
    }

    @Implementation
    protected static byte[] packageCloseSession() {
        return packet(ID_CLOSE_SESSION, new byte[0]);
    }

    @Implementation
    protected static byte[] packageGetVolume() {
        return packet(ID_GET_VOLUME, new byte[0]);
    }

    @Implementation
    protected static byte[] packageSetVolume(int newVolume) {
        return packet(ID_SET_VOLUME, params(PARAM_VOLUME, newVolume));
    }

    /** LHDCLib passes the sample rate first and the bits per sample second. */
    @Implementation
    protected static byte[] packageStartStream(int sampleRate, int bitsPerSample) {
        return packet(ID_START_STREAM, params(PARAM_SAMPLE_RATE, sampleRate,
                PARAM_BITS_PER_SAMPLE, bitsPerSample));
    }

    /** As packageStartStream, marked as a test stream. */
    @Implementation
    protected static byte[] packageStartTestStream(int sampleRate, int bitsPerSample) {
        return packet(ID_START_STREAM, params(PARAM_SAMPLE_RATE, sampleRate,
                PARAM_BITS_PER_SAMPLE, bitsPerSample, PARAM_TEST, 1));
    }

    @Implementation
    protected static byte[] packageStopStream() {
        return packet(ID_STOP_STREAM, new byte[0]);
    }

    @Implementation
    protected static byte[] packageUnblockData() {
        return packet(ID_EX_CMD, params(PARAM_EX_ID, EX_ID_SYNC));
    }

    /** Numbered with the frame number last set. */
    @Implementation
    protected static synchronized byte[] packageDataStream(byte[] cmd, int realSize) {
        return packageDataStreamWithFrame(frameNo, cmd, realSize);
    }

    @Implementation
    protected static byte[] packageDataStreamWithFrame(int id, byte[] cmd, int realSize) {
        return packet(ID_DATA, concat(le(id, 4), Arrays.copyOf(cmd, realSize)));
    }

    @Implementation
    protected static byte[] packageReadFile(String fileName) {
        return packet(ID_EX_CMD, params(PARAM_EX_ID, EX_ID_READ_FILE, PARAM_FILE_NAME, fileName));
    }
    //</editor-fold>

    //<editor-fold desc="Firmware">
    @Implementation
    protected static boolean _verifyFirmware(byte[] imgName) {
        return readFirmwareImage(imgName) != null;
    }

    @Implementation
    protected static void getFirmwareInformation(byte[] imgName, DevInfo info) {
        String[] f = readFirmwareImage(imgName);
        if (f != null) {
            info.manufacture = f[0];
            info.model_name = f[1];
            info.build_vers = f[2];
        }
    }

    /** 0 when the image verifies and its download is set up, -1 otherwise. */
    @Implementation
    protected static synchronized int dldr_init(byte[] imgName) {
        if (readFirmwareImage(imgName) == null) {
            return -1;
        }
        dlImage = imgName;
        dlJobs = (imgName.length + JOB_SIZE - 1) / JOB_SIZE;
        dlSent = 0;
        dlAcked = 0;
        dlFailed = false;
        return 0;
    }

    /**
     * One job is out at a time: the next goes when the last is acknowledged. 0 while jobs remain,
     * 1 once all are acknowledged, -1 on a refused or unanswered job, a lost link or no download.
     */
    @Implementation
    protected static int dldr_poll() {
        byte[] job = null;
        synchronized (ShadowLHDCJNILib.class) {
            if (dlImage == null || dlFailed) {
                return -1;
            }
            if (dlAcked == dlJobs) {
                return 1;
            }
            if (dlSent == dlAcked) {
                int from = dlSent * JOB_SIZE;
                job = packet(ID_UPGRADE_FW, concat(le(dlSent, 2), le(dlJobs, 2),
                        Arrays.copyOfRange(dlImage, from, Math.min(from + JOB_SIZE, dlImage.length))));
                dlSent++;
                dlSentAt = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - dlSentAt > ACK_TIMEOUT_MS) {
                dlFailed = true;
                return -1;
            }
        }
        if (job != null) {
            ReflectionHelpers.callStaticMethod(jni(), "writeUpgradeFwJob",
                    ClassParameter.from(byte[].class, job));
        }
        return 0;
    }

    private static synchronized void acknowledged(int job, int status) {
        if (dlImage != null) {
            if (status != 0 || job != dlAcked || dlSent == dlAcked) {
                dlFailed = true;
            } else {
                dlAcked++;
            }
        }
    }

    @Implementation
    protected static synchronized int dldr_remaining_jobs() {
        return dlImage == null ? 0 : dlJobs - dlAcked;
    }

    @Implementation
    protected static synchronized void dldr_exit() {
        dlImage = null;
    }
    //</editor-fold>
}
