package com.syrafen.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import static com.syrafen.stubs.ShadowLHDCJNILib.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the LHDC receiver, a Bluetooth device: paired with the phone by {@link #pair},
 * it answers on the far end of the app's RFCOMM socket in the wire format described in {@link
 * ShadowLHDCJNILib}. It opens sessions with its name, firmware version, address, model and
 * manufacturer; keeps a volume; on a stream start gives a frame credit with a reset, takes data
 * once unblocked, plays it out of a buffer of CAPACITY frames in real time and gives credit back
 * as room frees; reports a test stream's throughput (kbps) each second; takes firmware jobs in
 * order, acknowledges each and, once the image is whole, intact and for its manufacturer and
 * model, reboots into the new version: the ACL link drops and comes back. A link lost during an
 * upgrade leaves it crashed: its name then begins with '*'.
 * <p>
 * Robolectric's createRfcommSocketToServiceRecord hands out one socket for the process; the
 * receiver puts a fresh one there for each link and keeps its far end.
 */
public final class LHDCReceiver {
    /** The RFCOMM service offered; LHDCService looks for the same one. */
    private static final UUID SERVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Frames the play buffer holds. */
    private static final int CAPACITY = 32;
    private static final long BOOT_MS = 500;

    private final BluetoothDevice device;
    private final String name;
    private final String manufacturer;
    private final String model;
    private volatile String version;
    private volatile int volume = 50;
    private volatile boolean crashed = false;
    private final AtomicLong frames = new AtomicLong();
    private final AtomicLong bytes = new AtomicLong();
    /** Packets from other threads, written by the receiver's own. */
    private final Queue<byte[]> outbox = new ConcurrentLinkedQueue<>();

    private volatile boolean powered = false;
    private volatile boolean linked = false;
    private Thread thread;
    private BluetoothSocket socket;
    private PipedInputStream fromApp;
    private OutputStream toApp;

    // Session, stream and upgrade state, the receiver's thread only.
    private final Framer rx = new Framer();
    private volatile boolean session = false;
    private volatile boolean streaming = false;
    private boolean test;
    private boolean unblocked;
    private int sampleRate;
    private byte[] codec = new byte[0];
    private long streamFrames;
    private double played;
    private int lastCredit;
    private long framesAtCredit;
    private long lastTick;
    private long testBytes;
    private long testSince;
    private byte[] image;
    private int nextJob;

    private LHDCReceiver(BluetoothDevice device, String name, String manufacturer, String model,
            String version) {
        this.device = device;
        this.name = name;
        this.manufacturer = manufacturer;
        this.model = model;
        this.version = version;
    }

    public static LHDCReceiver pair(String name, String address) {
        return pair(name, address, "Stand-in Audio", "RX-1", "1.0.0");
    }

    /** Bonds a receiver with the phone (Bluetooth on) and switches it on. */
    public static LHDCReceiver pair(String name, String address, String manufacturer, String model,
            String version) {
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadowDev = shadowOf(dev);
        shadowDev.setName(name);
        shadowDev.setUuids(new ParcelUuid[] {new ParcelUuid(SERVICE)});
        shadowDev.setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(dev);
        shadowAdapter.setBondedDevices(bonded);
        LHDCReceiver receiver = new LHDCReceiver(dev, name, manufacturer, model, version);
        receiver.powerOn();
        return receiver;
    }

    //<editor-fold desc="From outside: buttons, volume, power, counters">
    /** A button press, sent while linked: LHDCLib's BTN_* codes. */
    public void pressButton(int code) {
        if (linked) {
            outbox.add(packet(ID_NOTIFY_AVRCP_KEY, params(PARAM_AVRCP_ID, code)));
        }
    }

    /** The volume set on the receiver itself (0 to 100), told to the app while linked. */
    public void changeVolume(int newVolume) {
        volume = Math.max(0, Math.min(100, newVolume));
        if (linked) {
            outbox.add(packet(ID_NOTIFY_VOLUME, params(PARAM_VOLUME, volume)));
        }
    }

    /** Offers a fresh socket and brings the ACL link up, which the app connects on. */
    public synchronized void powerOn() {
        if (!powered) {
            offer();
            powered = true;
            thread = new Thread(this::run, "LHDCReceiver " + device.getAddress());
            thread.setDaemon(true);
            thread.start();
            acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        }
    }

    /** Closes the socket from its end and drops the ACL link. */
    public void powerOff() {
        Thread t;
        synchronized (this) {
            if (!powered) {
                return;
            }
            powered = false;
            t = thread;
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean wasConnected = socket.isConnected();
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (linked) {
            endLink();
        }
        if (wasConnected) {
            acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getFirmwareVersion() {
        return version;
    }

    public boolean isCrashed() {
        return crashed;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isLinked() {
        return linked;
    }

    public boolean isSessionOpen() {
        return session;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Audio frames received since pairing. */
    public long getFramesReceived() {
        return frames.get();
    }

    /** Encoded audio bytes received since pairing. */
    public long getBytesReceived() {
        return bytes.get();
    }
    //</editor-fold>

    private void acl(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Puts a fresh socket where the app will take it, with a roomy pipe from the app. */
    private void offer() {
        synchronized (ShadowBluetoothDevice.class) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
            try {
                socket = device.createRfcommSocketToServiceRecord(SERVICE);
                ReflectionHelpers.setField(socket, "mDevice", device);
                ShadowBluetoothSocket far = shadowOf(socket);
                fromApp = new PipedInputStream(1 << 16);
                far.setOutputStream(new PipedOutputStream(fromApp));
                toApp = far.getInputStreamFeeder();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void run() {
        byte[] buf = new byte[1 << 16];
        while (powered) {
            if (socket.isConnected()) {
                if (!linked) {
                    rx.clear();
                    outbox.clear();
                    linked = true;
                }
                try {
                    int n = Math.min(fromApp.available(), buf.length);
                    if (n > 0) {
                        n = fromApp.read(buf, 0, n);
                        // The pipe only wakes a writer waiting for room when read empty.
                        synchronized (fromApp) {
                            fromApp.notifyAll();
                        }
                        rx.feed(buf, n);
                        for (byte[] p = rx.next(); p != null; p = rx.next()) {
                            handle(p[0] & 0xff, Arrays.copyOfRange(p, 3, p.length));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (byte[] p = outbox.poll(); p != null; p = outbox.poll()) {
                    send(p);
                }
                tick(System.currentTimeMillis());
            } else if (linked) {
                // The app closed the link: ready for the next one.
                endLink();
                offer();
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void endLink() {
        linked = false;
        session = false;
        streaming = false;
        if (image != null) {
            crashed = true;
            image = null;
        }
    }

    private void send(byte[] p) {
        try {
            toApp.write(p);
            toApp.flush();
        } catch (IOException e) {
            // The app has closed its end.
        }
    }

    private static int intParam(byte[] payload, int type) {
        byte[] v = param(payload, type);
        return v == null ? 0 : le(v, 0, 4);
    }

    private void handle(int id, byte[] payload) {
        long now = System.currentTimeMillis();
        switch (id) {
            case ID_OPEN_SESSION:
                session = true;
                send(packet(ID_NOTIFY_DEVICE_INFO, params(PARAM_DEVICE_NAME, crashed ? "*" + name : name,
                        PARAM_FW_VERSION, version, PARAM_BD_ADDR, device.getAddress(),
                        PARAM_MODEL_NAME, model, PARAM_MFG_NAME, manufacturer)));
                break;
            case ID_CLOSE_SESSION:
                session = false;
                streaming = false;
                break;
            case ID_GET_VOLUME:
                send(packet(ID_NOTIFY_VOLUME, params(PARAM_VOLUME, volume)));
                break;
            case ID_SET_VOLUME:
                volume = intParam(payload, PARAM_VOLUME);
                break;
            case ID_START_STREAM:
                sampleRate = intParam(payload, PARAM_SAMPLE_RATE);
                test = param(payload, PARAM_TEST) != null;
                streaming = true;
                unblocked = false;
                send(packet(ID_NOTIFY_STREAM, params(PARAM_STREAM, 1)));
                send(packet(ID_RESET_STREAM, le(CAPACITY, 2)));
                break;
            case ID_STOP_STREAM:
                streaming = false;
                send(packet(ID_NOTIFY_STREAM, params(PARAM_STREAM, 0)));
                break;
            case ID_EX_CMD:
                // Unblock after a reset: data counts from here, into an empty buffer.
                if (streaming && intParam(payload, PARAM_EX_ID) == EX_ID_SYNC) {
                    unblocked = true;
                    codec = new byte[0];
                    streamFrames = 0;
                    played = 0;
                    lastCredit = CAPACITY;
                    framesAtCredit = 0;
                    lastTick = now;
                    testBytes = 0;
                    testSince = now;
                }
                break;
            case ID_DATA:
                if (streaming && unblocked) {
                    byte[] data = Arrays.copyOfRange(payload, 4, payload.length);
                    if (test) {
                        testBytes += data.length;
                    } else {
                        bytes.addAndGet(data.length);
                        countFrames(data);
                    }
                }
                break;
            case ID_UPGRADE_FW:
                upgrade(le(payload, 0, 2), le(payload, 2, 2), Arrays.copyOfRange(payload, 4, payload.length));
                break;
            default:
                break;
        }
    }

    /** Counts the whole encoded frames (a 2-byte LE size, then that many bytes). */
    private void countFrames(byte[] data) {
        codec = concat(codec, data);
        int pos = 0;
        while (pos + 2 <= codec.length && pos + 2 + le(codec, pos, 2) <= codec.length) {
            pos += 2 + le(codec, pos, 2);
            streamFrames++;
            frames.incrementAndGet();
        }
        codec = Arrays.copyOfRange(codec, pos, codec.length);
    }

    /**
     * Plays the buffer out at 512 samples a frame. New credit (the room now free) goes out once
     * the room beyond what the app may still send reaches half the buffer. A test stream reports
     * its throughput each second instead.
     */
    private void tick(long now) {
        if (!streaming || !unblocked) {
            return;
        }
        if (test) {
            if (now - testSince >= 1000) {
                send(packet(ID_NOTIFY_TEST_RESULT, params(PARAM_TEST, (int) (testBytes * 8 / (now - testSince)))));
                testBytes = 0;
                testSince = now;
            }
            return;
        }
        played = Math.min(streamFrames, played + (now - lastTick) * sampleRate / 512000.0);
        lastTick = now;
        int free = CAPACITY - (int) (streamFrames - (long) played);
        long mayStillSend = Math.max(0, lastCredit - (streamFrames - framesAtCredit));
        if (free - mayStillSend >= CAPACITY / 2) {
            send(packet(ID_ALLOW_TX_FRAME, le(free, 4)));
            lastCredit = free;
            framesAtCredit = streamFrames;
        }
    }

    /**
     * Jobs must come in order from the first. The last one completes the image, which must be
     * intact and made for this receiver; then it reboots into the new version. A refused job ends
     * the upgrade with the old firmware kept.
     */
    private void upgrade(int job, int jobs, byte[] piece) {
        if (job == 0) {
            image = new byte[0];
            nextJob = 0;
        }
        boolean ok = image != null && job == nextJob;
        String[] info = null;
        if (ok) {
            image = concat(image, piece);
            nextJob++;
            if (job == jobs - 1) {
                info = readFirmwareImage(image);
                ok = info != null && info[0].equals(manufacturer) && info[1].equals(model);
                image = null;
            }
        }
        if (!ok) {
            image = null;
        }
        send(packet(ID_UPGRADE_FW, concat(le(job, 2), new byte[] {(byte) (ok ? 0 : 1)})));
        if (ok && info != null) {
            final String newVersion = info[2];
            crashed = false;
            new Thread(() -> {
                try {
                    Thread.sleep(BOOT_MS);
                    powerOff();
                    version = newVersion;
                    Thread.sleep(BOOT_MS);
                    powerOn();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "LHDCReceiver reboot").start();
        }
    }
}
