/*
 * Keeps one process-wide link to a Bluetooth device: it binds LHDCService, adopts the socket the
 * service hands over, and drives a command protocol and an encoded audio stream through
 * LHDCJNILib. Two HandlerThreads carry the work. The background one polls the socket input every
 * 20 ms, handles messages given to sendMessage, and delivers events to registered listeners. The
 * foreground one runs commands and the data pump. Most public calls post a runnable that checks
 * status, writes a packed command, then polls status every 100 ms for up to 5000 ms until the
 * message handler moves it. init must be called before sharedLib, which creates the instance and
 * both threads on first use.
 */
package com.syrafen.lhdclib;

import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Final with a private constructor, so the only instance is the one sharedLib stores in self.
 * Static runnables and most methods reach state through self rather than this, so they assume that
 * instance exists.
 */
public final class LHDCLib {
    private static final String TAG = LHDCLib.class.getSimpleName();
    /**
     * Set by init. sharedLib returns null while it is null, and the runnables use it to bind and
     * unbind the service and to reach the main looper.
     */
    private static Context appContext;
    /**
     * Mirrors whether connection currently holds a service; bindServiceRunnable and unbindService
     * both branch on it.
     */
    private static boolean bound = false;

    //<editor-fold desc="Background Task">
    private static Handler backgroundTaskHandler = null;
    /**
     * Foreground queue. Commands, the stream start and stop waits, and requestDataRunnable run on
     * it one at a time, so a command that is waiting for a reply holds up every later one, and the
     * data pump, for up to 5000 ms.
     */
    private static Handler taskHandler = null;

    /**
     * Each pass drains what the socket has available, then reposts itself 20 ms later, so polling
     * continues until stopReadThread removes it. If pollIn throws, the repost is skipped and
     * polling stays stopped until startReadThread posts it again.
     */
    private static final Runnable readInput = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                try {
                    LHDCLib.self.pollIn();
                    LHDCLib.backgroundTaskHandler.postDelayed(LHDCLib.readInput, 20);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Runnable">
    static final Runnable bindServiceRunnable = new Runnable() {
        @Override
        public void run() {
            // When already bound, this asks the service for its connected device instead of
            // binding again. Otherwise binding is asynchronous, and lhdcService stays null until
            // onServiceConnected runs on the main thread.
            if (bound) {
                self.lhdcService.sendMessage(LHDCService.BTMassage.GET_CONNECTED_DEVICE, null);
            }
            else {
                Intent intent = new Intent(LHDCLib.appContext, LHDCService.class);
                LHDCLib.appContext.bindService(intent, self.connection, Context.BIND_AUTO_CREATE);
            }
        }
    };
    /**
     * Disconnects the device through the service before unbinding, then clears lhdcService and
     * bound here, because Android does not call onServiceDisconnected for an ordinary unbind.
     */
    static final Runnable unbindService = new Runnable() {
        @Override
        public void run() {
            if (LHDCLib.appContext == null) {
                Log.e(TAG, "bind service fail");
            }
            else {
                if (bound) {
                    self.lhdcService.disconnectDevice();
                    LHDCLib.appContext.unbindService(self.connection);
                    self.lhdcService = null;
                    bound = false;
                }
            }
        }
    };
    protected static final Runnable upgradeFirmwareTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // dldr_poll gives 0 while work remains, a negative value on failure and a positive one
            // on success; the else branch maps the last two to -1 and 100.
            int ret = LHDCJNILib.dldr_poll();
            if (ret == 0) {
                // progressing...
                int _per = (self._upgradeFirmwareTotalJobs - LHDCJNILib.dldr_remaining_jobs()) * 100 / self._upgradeFirmwareTotalJobs;
                if (_per != self._upgradeFirmwarePercentage) {
                    self._upgradeFirmwarePercentage = _per;
                    // 100 is held back here, so the final 100 comes only from the success branch,
                    // after dldr_exit.
                    if (self._upgradeFirmwarePercentage != 100) {
                        Bundle data = new Bundle();
                        data.putInt(Keys.ProgressValue.name, self._upgradeFirmwarePercentage);
                        self.postEventOnBackgroundThread(Events.ProgressPercentage, data, false);
                    }
                }
                // The repost happens only in the 0 branch, so the loop stops by itself once the
                // loader finishes.
                self.backgroundTaskHandler.postDelayed(upgradeFirmwareTimerRunnable, 10);
            }
            else {
                // Both outcomes end the loader, send a last ProgressPercentage of -1 or 100, and
                // tell the service the upgrade is over, pairing with the FW_UPGRADING that
                // upgradeFirmware sent.
                LHDCJNILib.dldr_exit();
                if (ret < 0) {
                    Log.d(TAG, "upgrade firmware: failed!");
                    ret = -1;
                }
                else {
                    Log.d(TAG, "upgrade firmware: success");
                    ret = 100;
                }
                Bundle data = new Bundle();
                data.putInt(Keys.ProgressValue.name, ret);
                self.postEventOnBackgroundThread(Events.ProgressPercentage, data, false);
                self.lhdcService.sendMessage(LHDCService.BTMassage.FW_UPGRADE_FINISH, null);
            }
        }
    };


    /**
     * Data pump run on taskHandler. Each pass asks listeners for frames while fewer than 2048
     * bytes are buffered and frame credits remain, then sends at most 2048 buffered bytes as one
     * packet and reposts itself. Test mode skips the listeners and sends a zero-filled 2048-byte
     * payload on each pass.
     */
    private static final Runnable requestDataRunnable = new Runnable() {
        @Override
        public void run() {
            // A pass ends here as soon as startRequestData is false; stopRequestData also removes
            // any queued pass.
            if (self.startRequestData) {
                if (!self.isTestMode) {
                    int originSize;
                    while (
                            (self.startRequestData) &&
                                    (self.writeBuffer.getUsed() < 2048) &&
                                    (self.allowFrameSize > 0)) {
                        // The frame size is asked of LHDCJNILib on every pass and given to
                        // listeners as the DataSize they should supply.
                        int size = LHDCJNILib.getBytesNumberPerFrame();
                        Bundle b = new Bundle();
                        b.putInt(Keys.DataSize.name, size);
                        originSize = self.writeBuffer.getUsed();
                        // Posted with wait=true, so this thread blocks until every listener has
                        // run on the background thread. A listener is expected to call writeStream
                        // there, and the growth of writeBuffer shows whether it did.
                        self.postEventOnBackgroundThread(Events.RequestData, b, true);
                        // A frame counts only if it added bytes: the frame number advances, one
                        // credit is spent and the timeout clock resets. For example, with
                        // allowFrameSize 3, each call adding bytes and the buffer staying under
                        // 2048 bytes, three frames are taken and the loop ends at zero credits.
                        if (self.writeBuffer.getUsed() - originSize > 0) {
                            self.frame_no++;
                            self.allowFrameSize--;
                            self.noDataTimeout = System.currentTimeMillis();
                            LHDCJNILib.setFrameNo(self.frame_no);
                        }
                        else {
                            // noDataTimeout holds the time of the last frame that added data,
                            // or of the stream's start; after 5000 ms without one, the stream is
                            // stopped.
                            if ((System.currentTimeMillis() - self.noDataTimeout) >= 5000) {
                                // stopStream runs on the main looper rather than inside this pass.
                                // It clears startRequestData and queues the stop command on
                                // taskHandler behind this pass.
                                Handler handler = new Handler(appContext.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        self.stopStream();
                                    }
                                });
                            }
                            // Whether or not the timeout fired, a frame that added nothing ends
                            // the fill loop, and the bytes already buffered are still sent below.
                            break;
                        }
                    }
                    // Reads up to the 2048 bytes onePackageData holds. readlen is 0 when the
                    // buffer is empty; nothing is written then, but the pass still reposts.
                    int readlen = self.writeBuffer.read(self.onePackageData);
                    if (readlen > 0) {
                        // isSupportedFrame picks the packet form. The plain form reduces
                        // allowWriteSize by the bytes sent; the framed form carries the current
                        // frame_no.
                        if (!LHDCJNILib.isSupportedFrame()) {
                            self.allowWriteSize -= readlen;
                            byte[] bd = LHDCJNILib.packageDataStream(self.onePackageData, readlen);
                            self._writeStream(bd);
                        }
                        else {
                            byte[] bd = LHDCJNILib.packageDataStreamWithFrame(self.frame_no, self.onePackageData, readlen);
                            self._writeStream(bd);
                        }
                    }
                    // The unconditional repost keeps the pump going; it ends only through the
                    // startRequestData check at the top or through removeCallbacks.
                    self.taskHandler.post(requestDataRunnable);
                }
                else {
                    // Test packets ignore writeBuffer and listeners. Only the framed form spends a
                    // credit and advances the frame number, and the repost depends on
                    // startRequestData.
                    if (!LHDCJNILib.isSupportedFrame()) {
                        byte[] fakeData = new byte[2048];
                        byte[] bd = LHDCJNILib.packageDataStream(fakeData, fakeData.length);
                        self._writeStream(bd);
                    }
                    else {
                        byte[] fakeData = new byte[2048];
                        byte[] bd = LHDCJNILib.packageDataStreamWithFrame(self.frame_no, fakeData, fakeData.length);
                        self._writeStream(bd);
                        self.allowFrameSize--;
                        self.frame_no++;
                        LHDCJNILib.setFrameNo(self.frame_no);
                    }
                    if (self.startRequestData) {
                        self.taskHandler.post(requestDataRunnable);
                    }
                }
            }
        }
    };

    /**
     * Acts only from SessionOpened. It sends the start command built from currentConf, then waits
     * for the StreamStatusChanged handler to set StreamStarted. A disconnect ends the wait with
     * only a log; a 5000 ms timeout or an interrupt zeroes allowWriteSize and gives up with status
     * unchanged.
     */
    private static final Runnable startStreamRunnable = new Runnable() {
        @Override
        public void run() {
            if (self.status == LHDCStatus.SessionOpened) {
                Log.d(TAG, "startStream : Request start stream");
                byte[] output = LHDCJNILib.packageStartStream(self.currentConf.SampleRate, self.currentConf.BitsPerSample);
                self.writeCmd(output);
                long last = System.currentTimeMillis();
                // About 50 checks of 100 ms fit in the 5000 ms limit.
                while (self.status != LHDCStatus.StreamStarted) {
                    if (self.status == LHDCStatus.Disconnected) {
                        Log.e(TAG, "startStream : Disconnected!!!!");
                        return;
                    }
                    if ((System.currentTimeMillis() - last) >= 5000) {
                        self.allowWriteSize = 0;
                        Log.e(TAG, "startStream : Timeout!!!!");
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        self.allowWriteSize = 0;
                        Log.e(TAG, "startStream : Wait fails!!!!");
                        return;
                    }
                }
                Log.d(TAG, "startStream : Start stream success!");
            }
        }
    };

    /**
     * Same wait as startStreamRunnable, using the test start command. Only on success does it set
     * isTestMode, which makes requestDataRunnable send zero-filled packets instead of asking
     * listeners.
     */
    private static final Runnable startTestStreamRunnable = new Runnable() {
        @Override
        public void run() {
            if (self.status == LHDCStatus.SessionOpened) {
                Log.d(TAG, "startStream : Request start test stream");
                byte[] output = LHDCJNILib.packageStartTestStream(self.currentConf.SampleRate, self.currentConf.BitsPerSample);
                self.writeCmd(output);
                long last = System.currentTimeMillis();
                while (self.status != LHDCStatus.StreamStarted) {
                    if (self.status == LHDCStatus.Disconnected) {
                        Log.e(TAG, "startTestStream : Disconnected!!!!");
                        return;
                    }
                    if ((System.currentTimeMillis() - last) >= 5000) {
                        self.allowWriteSize = 0;
                        Log.e(TAG, "startTestStream : Timeout!!!!");
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        self.allowWriteSize = 0;
                        Log.e(TAG, "startTestStream : Wait fails!!!!");
                        return;
                    }
                }
                // isTestMode is public and nothing in this class resets it, so it stays set for
                // later streams unless a caller clears it.
                self.isTestMode = true;
                Log.d(TAG, "startTestStream : Start test stream success!");
            }
        }
    };
    /**
     * The only instance: created by sharedLib and cleared in finalize. The static runnables and
     * the message handler reach all instance state through it.
     */
    private static LHDCLib self = null;
    //</editor-fold>

    //<editor-fold desc="Protocol Options">
    public static final int BTN_PREV        =  0x4C;
    public static final int BTN_PLAY_PAUSE  =  0x71;
    public static final int BTN_NEXT        =  0x4B;
    public static final int BTN_PAUSE       =  0x46;
    public static final int BTN_PLAY        =  0x44;

    protected static final int EX_ID_FILE_DATA = 1;
    protected static final int EX_ID_PREFIX = 32768;
    protected static final int EX_ID_READ_FILE = 0;
    protected static final int EX_ID_SYNC = 2;
    protected static final int ID_ALLOW_TX_FRAME = 210;
    protected static final int ID_ALLOW_TX_SIZE = 211;
    protected static final int ID_CLOSE_SESSION = 194;
    protected static final int ID_DATA = 197;
    protected static final int ID_EX_CMD = 201;
    protected static final int ID_GET_VOLUME = 198;
    protected static final int ID_MAX = 209;
    protected static final int ID_MIN = 192;
    protected static final int ID_NOTIFY = 201;
    protected static final int ID_NOTIFY_AVRCP_KEY = 206;
    protected static final int ID_NOTIFY_DEVICE_INFO = 202;
    protected static final int ID_NOTIFY_ERROR = 205;
    protected static final int ID_NOTIFY_KEEP_ALIVE = 208;
    protected static final int ID_NOTIFY_STREAM = 204;
    protected static final int ID_NOTIFY_TEST_RESULT = 207;
    protected static final int ID_NOTIFY_VOLUME = 203;
    protected static final int ID_OPEN_SESSION = 193;
    protected static final int ID_RESET_STREAM = 212;
    protected static final int ID_SET_VOLUME = 199;
    protected static final int ID_START_STREAM = 195;
    protected static final int ID_STOP_STREAM = 196;
    protected static final int ID_UPGRADE_FW = 200;
    /**
     * Incoming message bundles key their values by the decimal string of these PARAM numbers; for
     * example, PARAM_ALLOWSIZE is read back with the key "24".
     */
    protected static final int PARAM_ALLOWSIZE = 24;
    protected static final int PARAM_AVRCP_ID = 17;
    protected static final int PARAM_BD_ADDR = 11;
    protected static final int PARAM_BITS_PER_SAMPLE = 6;
    protected static final int PARAM_DEVICE_NAME = 9;
    protected static final int PARAM_ERROR = 2;
    protected static final int PARAM_EX_ID = 19;
    protected static final int PARAM_FILE_DATA = 21;
    protected static final int PARAM_FILE_NAME = 20;
    protected static final int PARAM_FW_VERSION = 10;
    protected static final int PARAM_MAX = 23;
    protected static final int PARAM_MFG_FW_VERSION = 14;
    protected static final int PARAM_MFG_NAME = 13;
    protected static final int PARAM_MIN = 1;
    protected static final int PARAM_MODEL_NAME = 12;
    protected static final int PARAM_OPTION = 22;
    protected static final int PARAM_PID = 16;
    protected static final int PARAM_PROTOCOL_STRING = 4;
    protected static final int PARAM_SAMPLE_RATE = 5;
    protected static final int PARAM_SESSION_ID = 3;
    protected static final int PARAM_STREAM = 8;
    protected static final int PARAM_TEST = 18;
    protected static final int PARAM_VID = 15;
    protected static final int PARAM_VOLUME = 7;
    private static final int TEST_DISABLED = 0;
    private static final int TEST_RFCOMM_RX = 1;
    private static final int TEST_RFCOMM_RX_TX = 3;
    private static final int TEST_RFCOMM_TX = 2;
    //</editor-fold>


    public CopyOnWriteArrayList<LHDCLibEventNotify> eventNotifies = null;

    /**
     * Device behind the current socket. The connect and disconnect handlers compare its address
     * with the socket's to decide whether to act, and it is null between connections.
     */
    private LHDCDevice currentDev = null;
    /**
     * Set by startStream or startTestStream before a start runnable is posted; the start command
     * and encStart read it. An invalid configuration leaves it null.
     */
    private LHDCConf currentConf = null;
    /**
     * Written by the message handler on the background thread and by closeSession on taskHandler.
     * The command runnables poll it to learn whether the device answered.
     */
    public LHDCStatus status = LHDCStatus.Disconnected;
    /**
     * Gates both the data pump and writeStream. It is true from a started stream until
     * stopRequestData or stopTaskHandler clears it.
     */
    private boolean startRequestData = false;

    /**
     * Holds encoded bytes between writeStream and requestDataRunnable. It is created with 1024*32
     * = 32768 bytes by the first ResetStream message that arrives while a session is open.
     */
    private ByteRingBuffer writeBuffer;

    private LHDCService lhdcService;
    /**
     * Replaced by startReadThread and closed by stopReadThread; pollIn locks on it while reading.
     */
    private InputStream btInputStream;
    /**
     * Guards btOutputStream. writeCmd, _writeStream, writeStream and the swapping of the stream
     * all lock it, so each command or packet goes to the socket as one uninterrupted write.
     */
    private final Object writeSyncObj = new Object();
    private OutputStream btOutputStream;
    /**
     * Android calls these on the main thread, and bound and lhdcService follow the service's
     * lifetime.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder holds only for a service running in this process.
            lhdcService = ((LHDCService.LocalBinder)service).getService();
            bound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            lhdcService = null;
            bound = false;
        }
    };
    /**
     * Byte credit: set from AllowBufferSizeUpdated, raised to Integer.MAX_VALUE by ResetStream,
     * reduced per unframed packet, and zeroed on stop or on a failed wait.
     */
    private int allowWriteSize = 0;
    /**
     * Frame credit granted through AllowFrameSizeUpdate or ResetStream. The fill loop in
     * requestDataRunnable runs only while it is above zero, and each accepted frame spends one.
     */
    private int allowFrameSize = 0;
    /**
     * Counts accepted frames; it goes to setFrameNo and into framed packets, and nothing here
     * resets it between streams.
     */
    private int frame_no = 0;
    /**
     * Set by startRequestData, by the StreamStatusChanged handler and after each accepted frame.
     */
    private long noDataTimeout = 0;
    /**
     * Reused packet buffer. Its 2048-byte length caps one data packet, matching the 2048-byte fill
     * threshold.
     */
    private final byte[] onePackageData = new byte[2048];
    public boolean isTestMode = false;

    /**
     * Starts at -1 so that the first computed percentage below 100, even 0, differs from it and is
     * reported.
     */
    private int _upgradeFirmwarePercentage = -1;
    private int _upgradeFirmwareTotalJobs = -1;

    /**
     * Runs on the background looper, so service messages, socket polling and event delivery share
     * one thread and are handled in arrival order.
     */
    private final serviceMessageHandler libMessageHandler;
    /**
     * Both handler threads are created before the message handler, which needs the background
     * looper. The statics are reached through self.x, which Java resolves as a class access, so
     * this works while self is still null.
     */
    private LHDCLib() {
        eventNotifies = new CopyOnWriteArrayList<>();
        startTaskHandler();
        startBackgroundTask();
        libMessageHandler = new serviceMessageHandler(backgroundTaskHandler.getLooper());
    }

    /**
     * Closes any previous input stream before adopting the new one, then starts the 20 ms poll.
     * DeviceConnected calls it right after startWriteThread.
     */
    private void startReadThread(InputStream is) {
        try {
            if (btInputStream != null) {
                btInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        btInputStream = is;
        backgroundTaskHandler.postDelayed(readInput, 20);
    }
    /**
     * The pending poll is removed before the stream is closed. When this is called from the
     * message handler, which shares the background thread, no poll can be running at that moment.
     */
    private void stopReadThread() {
        backgroundTaskHandler.removeCallbacks(readInput);
        try {
            if (btInputStream != null) {
                btInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        btInputStream = null;
    }

    /**
     * Reads in 128-byte chunks while available() reports bytes, and hands the filled part of each
     * chunk to parseRecvCommand. It returns when nothing is waiting, so a pass does not wait for
     * new data. For example, 300 waiting bytes go through as 128, 128 and 44 if each read returns
     * all it can.
     */
    private void pollIn() throws IOException {
        synchronized (self.btInputStream) {
            while (self.btInputStream.available() > 0) {
                byte[] inputData = new byte[128];
                int readLength = self.btInputStream.read(inputData);
                if (readLength > 0) {
                    if (inputData != null)
                        LHDCJNILib.parseRecvCommand(inputData, readLength);
                }
            }
        }
    }
    /**
     * No thread is started. The output stream is swapped under writeSyncObj and the old one is
     * closed, so each writer sees either the old stream or the new one.
     */
    private void startWriteThread(OutputStream os) {
        synchronized (writeSyncObj) {
            try {
                if (btOutputStream != null) {
                    btOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            btOutputStream = os;
        }
    }
    /**
     * After this, writeCmd and _writeStream do nothing, because they skip a null stream.
     */
    private void stopWriteThread() {
        synchronized (writeSyncObj) {
            try {
                if (btOutputStream != null) {
                    btOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            btOutputStream = null;
        }
    }

    /**
     * With no stream the command is dropped, and write errors are only printed, so callers see a
     * failure only as a status wait timing out.
     */
    protected void writeCmd(byte[] cmd) {
        synchronized (writeSyncObj) {
            if (self.btOutputStream != null) {
                try {
                    self.btOutputStream.write(cmd);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        self.stopBackgroundTask();
        self.stopTaskHandler();
        self.unbindSaviMgrService();
        stopReadThread();
        stopWriteThread();
        eventNotifies.clear();
        eventNotifies = null;
        self = null;
        appContext = null;
        super.finalize();
    }
    /**
     * Returns null until init has been called. The first call builds the instance and queues the
     * service bind on taskHandler, so lhdcService stays null for a while after it returns.
     */
    public static LHDCLib sharedLib() {
        if (appContext == null) {
            return null;
        }
        else {
            if (self == null) {
                self = new LHDCLib();
                self.bindSaviMgrService();
            }
            return self;
        }
    }
    /**
     * Only stores the context for later bindService calls and main-looper access; sharedLib does
     * the rest.
     */
    public static void init(Context ctx) {
        appContext = ctx;
    }
    public static void EnableDebug() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The bind runs on taskHandler; bindServiceRunnable covers the case where the service is
     * already bound.
     */
    protected void bindSaviMgrService() {
        self.taskHandler.post(self.bindServiceRunnable);
    }
    protected void unbindSaviMgrService() {
        self.taskHandler.post(self.unbindService);
    }
    /**
     * The list is copy-on-write, so adding or removing a listener during delivery does not disturb
     * the loop in postEventOnBackgroundThread. A listener added twice is called twice, and remove
     * drops only one copy.
     */
    public void setEventCallback(LHDCLibEventNotify notify) {
        eventNotifies.add(notify);
    }
    public void removeEventCallback(LHDCLibEventNotify notify) {
        eventNotifies.remove(notify);
    }
    /**
     * Creates the background thread only when no handler exists; the handler is static, so it is
     * shared by whatever instance exists.
     */
    protected void startBackgroundTask() {
        if (self.backgroundTaskHandler == null) {
            HandlerThread t =  new HandlerThread("LHDCLibBackgroundTask", Process.THREAD_PRIORITY_BACKGROUND);
            t.start();
            self.backgroundTaskHandler = new Handler(t.getLooper());
        }
    }
    /**
     * quit discards messages still queued, so pending polls and undelivered events are lost.
     */
    protected void stopBackgroundTask() {
        if (self.backgroundTaskHandler != null) {
            HandlerThread t = (HandlerThread)self.backgroundTaskHandler.getLooper().getThread();
            t.quit();
            t.interrupt();
            self.backgroundTaskHandler = null;
        }
    }
    protected void startTaskHandler() {
        if (self.taskHandler == null) {
            HandlerThread t =  new HandlerThread("LHDCLibForegroundTask", Process.THREAD_PRIORITY_FOREGROUND);
            t.start();
            self.taskHandler = new Handler(t.getLooper());
        }
    }
    /**
     * startRequestData is cleared first, so a pass already running stops at its next check, and
     * the queued pass is removed before the thread quits.
     */
    protected void stopTaskHandler() {
        startRequestData = false;
        if (self.taskHandler != null)  {
            self.taskHandler.removeCallbacks(requestDataRunnable);
            HandlerThread t = (HandlerThread)self.taskHandler.getLooper().getThread();
            t.quit();
            t.interrupt();
            self.taskHandler = null;
        }
    }
    /**
     * The no-data timer is reset before the pump is enabled, so the 5000 ms window starts now. The
     * flag is set before the post so the first pass does not return at once.
     */
    protected void startRequestData() {
        Log.e(TAG, "Start request");
        self.noDataTimeout = System.currentTimeMillis();
        self.startRequestData = true;
        if (self.taskHandler != null)
            self.taskHandler.post(requestDataRunnable);
    }
    /**
     * Only clears the flag and the queued pass. A pass already running finishes, possibly while
     * blocked on listeners, and then stops at its next check.
     */
    protected void stopRequestData() {
        self.startRequestData = false;
        if (self.taskHandler != null) {
            self.allowWriteSize = 0;
            self.taskHandler.removeCallbacks(requestDataRunnable);
        }
    }
    /**
     * The null check and the write are made under writeSyncObj, which serializes them with
     * writeCmd and with stopWriteThread clearing the stream.
     */
    protected void _writeStream(byte[] data) {
        synchronized (writeSyncObj) {
            if (self.btOutputStream != null) {
                try {
                    self.btOutputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Input is dropped unless streaming has been requested. len is only checked against zero, and
     * the whole array goes to the encoder. Encoded output is appended to writeBuffer for
     * requestDataRunnable to send.
     */
    public void writeStream(byte[] data, int len) {
        synchronized (self.writeSyncObj) {
            if ((data != null) && (len != 0) && (startRequestData)) {
                byte[] b;
                // Encoding runs while writeSyncObj is held, so a long encode delays any command
                // waiting in writeCmd.
                b = LHDCJNILib.encFrames(data);
                if (b != null) {
                    self.writeBuffer.write(b);
                }
            }
        }
    }
    /**
     * Delivers an event to each listener on the background thread. With wait true the caller
     * resumes only after every listener has returned. wait must be false when called on the
     * background thread itself, because there the runnable is queued behind the caller.
     */
    private void postEventOnBackgroundThread(final Events msg, final Bundle data, boolean wait) {
        final Object localSync = new Object();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (localSync) {
                    for (LHDCLibEventNotify eventNotify : eventNotifies) {
                        eventNotify.StreamEventNotify(msg, data);
                    }
                    localSync.notifyAll();
                }
            }
        };

        // The caller takes the lock before posting, and the runnable needs the same lock before it
        // can notify. The notify therefore cannot happen before wait() releases the lock.
        synchronized (localSync)
        {
            self.backgroundTaskHandler.post(myRunnable);
            if (wait) {
                try {
                    localSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for incoming notifications. A Bundle becomes the message data; anything else,
     * such as the BluetoothSocket for connect and disconnect, travels in obj. Handling happens on
     * the background thread in arrival order.
     */
    protected void sendMessage(LHDCLibMassage MSG, Object obj) {
        Message msg = new Message();
        msg.what = MSG.id;
        if (obj instanceof Bundle) {
            msg.setData((Bundle) obj);
        }
        else {
            msg.obj = obj;
        }
        libMessageHandler.sendMessage(msg);
    }
    /**
     * Status ids rise in order, so id >= SessionOpened.id means a session or a stream is open; in
     * any other state the request is dropped without notice. getVolume below uses the same check.
     */
    public void setVolume(final int volume) {
        self.taskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (self.status.id >= LHDCStatus.SessionOpened.id) {
                    byte[] output = LHDCJNILib.packageSetVolume(volume);
                    self.writeCmd(output);
                }
            }
        });
    }
    public void getVolume() {
        self.taskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (self.status.id >= LHDCStatus.SessionOpened.id) {
                    byte[] output = LHDCJNILib.packageGetVolume();
                    self.writeCmd(output);
                }
            }
        });
    }
    /**
     * Sends the open-session command only from Connected, then waits for SessionOpened. The
     * SessionOpenSuccess handler sets SessionOpened when the reply carries data. A reply without
     * data puts status back to Connected, and this wait then keeps polling until its 5000 ms
     * timeout.
     */
    public void openSession(final String ps) {
        self.taskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (self.status == LHDCStatus.Connected) {
                    Log.d(TAG, "openSession : Request open session");
                    byte[] output = LHDCJNILib.packageOpenSession(ps);
                    self.writeCmd(output);
                    long last = System.currentTimeMillis();
                    while (self.status != LHDCStatus.SessionOpened) {
                        if (self.status == LHDCStatus.Disconnected) {
                            Log.e(TAG, "openSession : Disconnected");
                            return;
                        }
                        if ((System.currentTimeMillis() - last) >= 5000) {
                            Log.e(TAG, "openSession : Request timeout");
                            return;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e(TAG, "openSession : Wait fails");
                            return;
                        }
                    }
                    Log.d(TAG, "openSession : Request open session success");
                }
            }
        });
    }
    /**
     * Unlike the other commands, this does not wait for a reply. It moves status to Connected
     * itself, without sending a StatusChanged event.
     */
    public void closeSession() {
        self.taskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (self.status == LHDCStatus.SessionOpened) {
                    Log.e(TAG, "CloseSession");
                    byte[] output = LHDCJNILib.packageCloseSession();
                    self.writeCmd(output);
                    self.status = LHDCStatus.Connected;
                }
            }
        });
    }
    /**
     * Validation runs on the caller's thread: only 44100, 48000 or 96000 Hz and 16 or 24 bits
     * pass. For example, 32000 Hz logs an error, clears currentConf and posts nothing.
     */
    public void startStream(LHDCConf conf) {
        if ((conf.SampleRate != 48000) && (conf.SampleRate != 44100) && (conf.SampleRate != 96000)) {
            Log.e(TAG, "Unsupported sample rate(" + conf.SampleRate +")");
            currentConf = null;
        }
        else if ((conf.BitsPerSample != 24) && (conf.BitsPerSample != 16)) {
            Log.e(TAG, "Unsupported sample format(" + conf.BitsPerSample +" bits)");
            currentConf = null;
        }
        else {
            currentConf = conf;
            self.taskHandler.post(startStreamRunnable);
        }
    }
    /**
     * Posted to taskHandler so it is ordered with the stream commands and the data passes that use
     * the encoder.
     */
    public void setTargetBitRate(final int bitRate) {
        self.taskHandler.post(new Runnable() {
            @Override
            public void run() {
                LHDCJNILib.setBitRate(bitRate);
            }
        });
    }

    /**
     * Uses a fixed 48000 Hz, 16-bit configuration that replaces whatever startStream set.
     */
    public void startTestStream() {
        currentConf = new LHDCConf();
        currentConf.SampleRate = 48000;
        currentConf.BitsPerSample = 16;
        currentConf.DataRate = 660;
        self.taskHandler.post(startTestStreamRunnable);
    }

    /**
     * Reports the cached device, which may be null, as a DeviceInfoUpdated event without asking
     * the device anything.
     */
    public void queryDeviceInfo() {
        Bundle b = new Bundle(LHDCDevice.class.getClassLoader());
        b.putParcelable(Keys.BTDevice.name, self.currentDev);
        self.postEventOnBackgroundThread(Events.DeviceInfoUpdated, b, false);
    }
    /**
     * The pump stops at once on the calling thread. Then, on taskHandler, the stop command is sent
     * from StreamStarted, and the call waits for SessionOpened, which the StreamStatusChanged
     * handler sets when the stream value is 0.
     */
    public void stopStream() {
        self.stopRequestData();
        self.taskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (self.status == LHDCStatus.StreamStarted) {
                    Log.d(TAG, "stopStream : Request stop stream");
                    byte[] output = LHDCJNILib.packageStopStream();
                    self.writeCmd(output);
                    long last = System.currentTimeMillis();
                    while (self.status != LHDCStatus.SessionOpened) {
                        if (self.status == LHDCStatus.Disconnected) {
                            Log.e(TAG, "stopStream : Disconnected!!!!");
                            return;
                        }
                        if ((System.currentTimeMillis() - last) >= 5000) {
                            self.allowWriteSize = 0;
                            Log.e(TAG, "stopStream : Timeout!!!!");
                            return;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            self.allowWriteSize = 0;
                            Log.e(TAG, "stopStream : Wait fails!!!!");
                            return;
                        }
                    }
                    Log.d(TAG, "stopStream : Stop stream success!");
                }
            }
        });
    }

    public boolean verifyFirmware(final byte[] firmwarebin) {
        return LHDCJNILib._verifyFirmware(firmwarebin);
    }
    public void getFirmwareInformation(final byte[] firmwarebin, final DevInfo devinfo) {
        LHDCJNILib.getFirmwareInformation(firmwarebin, devinfo);
    }
    /**
     * Tells the service an upgrade is starting. Then, on the background thread, it starts the
     * polling runnable only when dldr_init returns 0, after recording the job count. If dldr_init
     * fails, no progress event is sent.
     */
    public void upgradeFirmware(final byte[] firmwarebin) {
        lhdcService.sendMessage(LHDCService.BTMassage.FW_UPGRADING, null);
        self.backgroundTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                if (LHDCJNILib.dldr_init(firmwarebin) == 0) {
                    _upgradeFirmwarePercentage = -1;
                    _upgradeFirmwareTotalJobs = LHDCJNILib.dldr_remaining_jobs();
                    Log.d(TAG, "total jobs: " + _upgradeFirmwareTotalJobs);
                    self.backgroundTaskHandler.post(self.upgradeFirmwareTimerRunnable);
                }
            }
        });
    }

    public static String getVersion() {
        return "1.2.4-2017-02-21-build-1206";
    }

    //<editor-fold desc="Enum">
    protected enum LHDCLibMassage {
        /**
         * The ids are the Message.what values used by sendMessage and turned back into constants
         * by handleMessage.
         */
        DeviceConnected(0x01),
        DeviceDisconnected(0x02),
        StreamStatusChanged(0x03),
        SessionOpenSuccess(0x04),
        VolumeUpdated(0x05),
        ButtonNotify(0x06),
        TestResultNotify(0x07),
        AllowBufferSizeUpdated(0x08),
        FileTransferEnd(0x09),
        AllowFrameSizeUpdate(0x0A),
        ResetStream(0x0B),
        StartTryConnectToLHDCDevice(0x0C),
        EndOfTryConnectToLHDCDevice(0x0D),
        InvalidMassage(0x00);

        public final int id;
        LHDCLibMassage(int id) {this.id = id;}

        /**
         * Any unknown id, including 0, gives InvalidMassage, which handleMessage passes to the
         * base Handler.
         */
        public static LHDCLibMassage convert(int id) {
            LHDCLibMassage massage;
            switch (id) {
                case 0x01:
                    massage = DeviceConnected;
                    break;
                case 0x02:
                    massage = DeviceDisconnected;
                    break;
                case 0x03:
                    massage = StreamStatusChanged;
                    break;
                case 0x04:
                    massage = SessionOpenSuccess;
                    break;
                case 0x05:
                    massage = VolumeUpdated;
                    break;
                case 0x06:
                    massage = ButtonNotify;
                    break;
                case 0x07:
                    massage = TestResultNotify;
                    break;
                case 0x08:
                    massage = AllowBufferSizeUpdated;
                    break;
                case 0x09:
                    massage = FileTransferEnd;
                    break;
                case 0x0A:
                    massage = AllowFrameSizeUpdate;
                    break;
                case 0x0B:
                    massage = ResetStream;
                    break;
                case 0x0C:
                    massage = StartTryConnectToLHDCDevice;
                    break;
                case 0x0D:
                    massage = EndOfTryConnectToLHDCDevice;
                    break;
                default:
                    massage = InvalidMassage;
                    break;
            }

            return massage;
        }
    }
    /**
     * Ids rise with progress, which lets commands use a single comparison such as status.id >=
     * SessionOpened.id.
     */
    public enum LHDCStatus {
        Disconnected(0x00, "Disconnected"),
        Connected(0x01, "Connected"),
        SessionOpened(0x02, "SessionOpened"),
        StreamStarted(0x03, "StreamStarted");

        public final int id;
        public final String name;
        LHDCStatus(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
    /**
     * Each event comes with a Bundle keyed by Keys names. StatusChanged carries BtDevice and
     * StreamState, RequestData carries DataSize, and ProgressPercentage carries a ProgressValue
     * from -1 to 100.
     */
    public enum Events {
        StatusChanged(0x01),
        ButtonNotify(0x02),
        VolumeUpdated(0x03),
        ProgressPercentage(0x04),
        RequestData(0x05),
        DeviceInfoUpdated(0x06),
        TestResultNotify(0x07),
        ReadFileFinish(0x08),
        StartTryConnectToLHDCDevice(0x09),
        InvalidEvent(0x00);

        public final int id;
        Events(int id) {this.id = id;}
    }

    /**
     * Listeners read bundle values by name; the ids are not read anywhere in this class.
     */
    public enum Keys {
        BTDevice(0x01, "BtDevice"),
        StreamState(0x02, "StreamState"),
        DataSize(0x03, "DataSize"),
        VolumeValue(0x04, "VolumeValue"),
        ProgressValue(0x05, "ProgressValue"),
        ButtonCode(0x06, "ButtonCode"),
        TestResult(0x07, "TestResult"),
        FileContent(0x08, "FileContent"),
        Invalid(0x00, "InvalidKey");

        public final int id;
        public final String name;
        Keys(int id, String name) { this.id = id; this.name = name; }
    }

    //</editor-fold>

    //<editor-fold desc="Nested Class">
    public interface LHDCLibEventNotify {
        /**
         * Called on the background thread. For RequestData, the requesting pass waits until every
         * listener returns, so a listener should call writeStream before returning.
         */
        void StreamEventNotify(Events event, Bundle b);
    }

    /**
     * Writes bytes to a file in the public Downloads directory. If the file cannot be opened, the
     * stream stays null and every write is ignored. The methods are synchronized on the instance,
     * so writes and close do not overlap.
     */
    static class DebugOutput {
        FileOutputStream writeOutputStream;
        public DebugOutput(String file) {
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File outputFile = new File(download, file);
            try {
                writeOutputStream = new FileOutputStream(outputFile);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                writeOutputStream = null;
            }
        }

        public synchronized void write(byte[] data, int pos, int len) {
            if ((writeOutputStream != null) && (data != null)) {
                try {
                    writeOutputStream.write(data, pos, len);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        public synchronized void write(byte[] data) {
            write(data, 0, data.length);
        }
        public synchronized void close() {
            if (writeOutputStream != null) {
                try {
                    writeOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                writeOutputStream = null;
            }
        }
    }

    /**
     * Applies incoming messages to the shared state on the background looper and turns them into
     * listener events. It is an inner class, but it reaches state mostly through self.
     */
    class serviceMessageHandler extends Handler {
        serviceMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LHDCLibMassage libMassage = LHDCLibMassage.convert(msg.what);
            switch (libMassage) {
                // A socket is adopted only when no device is known or the address differs. A
                // message for the same address keeps the old streams but still sets Connected and
                // reports it. If creating the device or getting the streams fails, the case ends
                // without changing status or sending an event.
                case DeviceConnected: {
                    BluetoothSocket socket = (BluetoothSocket)msg.obj;
                    if (socket != null) {
                        if ((self.currentDev == null) ||
                            (!self.currentDev.getBTAddr().equals(socket.getRemoteDevice().getAddress()))) {
                            try {
                                self.currentDev = new LHDCDevice(socket.getRemoteDevice());
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                            try {
                                startWriteThread(socket.getOutputStream());
                                startReadThread(socket.getInputStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        status = LHDCStatus.Connected;
                        Bundle b = new Bundle(LHDCDevice.class.getClassLoader());
                        b.putParcelable(Keys.BTDevice.name, self.currentDev);
                        b.putSerializable(Keys.StreamState.name, self.status);
                        self.postEventOnBackgroundThread(Events.StatusChanged, b, false);
                    }
                    break;
                }
                // Acts only for the socket of the current device. The pump and the encoder stop
                // before the streams close, and the event still carries the device, which is
                // cleared only afterwards.
                case DeviceDisconnected: {
                    BluetoothSocket socket = (BluetoothSocket)msg.obj;
                    if ((self.currentDev != null) && (socket != null) && (socket.getRemoteDevice().getAddress().equals(self.currentDev.getBTAddr()))) {
                        self.stopRequestData();

                        LHDCJNILib.encStop();

                        stopReadThread();
                        stopWriteThread();
                        LHDCJNILib.protocolExit();
                        self.status = LHDCStatus.Disconnected;

                        Bundle b = new Bundle(LHDCDevice.class.getClassLoader());
                        b.putParcelable(Keys.BTDevice.name, self.currentDev);
                        b.putSerializable(Keys.StreamState.name, self.status);
                        self.postEventOnBackgroundThread(Events.StatusChanged, b, false);
                        try {
                            socket.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        self.currentDev = null;
                    }
                    break;
                }
                // peekData returns null when the reply had no bundle, which counts as failure. On
                // success the device fields are read from keys such as "9" for PARAM_DEVICE_NAME.
                case SessionOpenSuccess: {
                    Bundle b = msg.peekData();
                    if (b != null) {
                        self.currentDev.sessionConnected = true;
                        self.currentDev.deviceName = b.getString(String.valueOf(PARAM_DEVICE_NAME));
                        self.currentDev.FWVer = b.getString(String.valueOf(PARAM_FW_VERSION));
                        self.currentDev.ModelName = b.getString(String.valueOf(PARAM_MODEL_NAME));
                        self.currentDev.Manufacturer = b.getString(String.valueOf(PARAM_MFG_NAME));
                        self.status = LHDCStatus.SessionOpened;
                    }
                    else {
                        self.currentDev.sessionConnected = false;
                        self.status = LHDCStatus.Connected;
                    }
                    Bundle b1 = new Bundle();
                    b1.putParcelable(Keys.BTDevice.name, self.currentDev);
                    b1.putSerializable(Keys.StreamState.name, self.status);
                    self.postEventOnBackgroundThread(Events.StatusChanged, b1, false);
                    break;
                }
                case StreamStatusChanged: {
                    Bundle b = msg.getData();
                    int res = b.getInt(String.valueOf(PARAM_STREAM));
                    // A missing PARAM_STREAM reads as 0, which counts as stopped. Starting sets
                    // startRequestData but posts no pass; the loop begins when a credit or reset
                    // message posts requestDataRunnable.
                    boolean streamStarted = (res == 0) ? false : true;
                    if (streamStarted) {
                        // encStart receives the configuration that startStream or startTestStream
                        // stored.
                        LHDCJNILib.encStart(self.currentConf);
                        // The no-data timeout counts from the start of the stream.
                        self.noDataTimeout = System.currentTimeMillis();
                        self.startRequestData = true;
                        self.status = LHDCStatus.StreamStarted;
                    }
                    else {
                        // Clearing the buffer on stop means a later stream starts with no leftover
                        // bytes.
                        LHDCJNILib.encStop();
                        self.writeBuffer.clear();
                        self.status = LHDCStatus.SessionOpened;
                    }
                    Bundle b1 = new Bundle();
                    b1.putParcelable(Keys.BTDevice.name, self.currentDev);
                    b1.putSerializable(Keys.StreamState.name, self.status);
                    self.postEventOnBackgroundThread(Events.StatusChanged, b1, false);
                    break;
                }
                case VolumeUpdated: {
                    Bundle b = msg.getData();
                    // getInt gives 0 for a missing key; the button and test-result cases below
                    // behave the same way.
                    int res = b.getInt(String.valueOf(PARAM_VOLUME));
                    Bundle b1 = new Bundle();
                    b1.putInt(Keys.VolumeValue.name, res);
                    self.postEventOnBackgroundThread(Events.VolumeUpdated, b1, false);
                    break;
                }
                case ButtonNotify: {
                    Bundle b = msg.getData();
                    int ioValue = b.getInt(String.valueOf(PARAM_AVRCP_ID));
                    Bundle b1 = new Bundle();
                    b1.putInt(Keys.ButtonCode.name, ioValue);
                    self.postEventOnBackgroundThread(Events.ButtonNotify, b1, false);
                    break;
                }
                case TestResultNotify: {
                    Bundle b = msg.getData();
                    int result = b.getInt(String.valueOf(PARAM_TEST));
                    Bundle b1 = new Bundle();
                    b1.putInt(Keys.TestResult.name, result);
                    self.postEventOnBackgroundThread(Events.TestResultNotify, b1, false);
                    break;
                }
                case AllowBufferSizeUpdated: {
                    Bundle b = msg.getData();
                    // Replaces the byte credit and posts a pass while streaming. A pass may
                    // already be queued, so two passes can run back to back.
                    self.allowWriteSize = b.getInt(String.valueOf(PARAM_ALLOWSIZE));
                    if (self.startRequestData)
                        self.taskHandler.post(requestDataRunnable);
                    break;
                }
                case AllowFrameSizeUpdate: {
                    Bundle b = msg.getData();
                    // A size of 0 or below is ignored. The credit is set on taskHandler, so it
                    // changes between passes rather than during a fill, and removing the queued
                    // pass first leaves a single pending pass.
                    final int size = b.getInt(String.valueOf(PARAM_ALLOWSIZE));
                    if (size > 0) {
                        if (self.startRequestData) {
                            self.taskHandler.removeCallbacks(requestDataRunnable);
                        }
                        self.taskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                self.allowFrameSize = size;
                                if (self.startRequestData) {
                                    self.taskHandler.post(requestDataRunnable);
                                }
                            }
                        });
                    }
                    break;
                }
                case ResetStream: {
                    if (self.startRequestData) {
                        self.taskHandler.removeCallbacks(requestDataRunnable);
                    }
                    Bundle b = msg.getData();
                    final int value = b.getInt(String.valueOf(PARAM_ALLOWSIZE));
                    // On taskHandler, this restores full byte credit and sets the frame credit
                    // from the message. While a session is open, it empties the buffer, resets
                    // encoder alignment and sends the unblock command before resuming the pump.
                    self.taskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            self.allowWriteSize = Integer.MAX_VALUE;
                            self.allowFrameSize = value;
                            if (self.status.id >= LHDCStatus.SessionOpened.id) {
                                if (self.writeBuffer == null)
                                    self.writeBuffer = new ByteRingBuffer(1024*32);
                                self.writeBuffer.clear();
                                LHDCJNILib.LHDC_ResetLHDCEncAlignmentBuf();
                                byte[] output = LHDCJNILib.packageUnblockData();
                                self.writeCmd(output);
                                if (self.startRequestData) {
                                    self.taskHandler.post(requestDataRunnable);
                                }
                            }
                        }
                    });
                    break;
                }
                case FileTransferEnd: {
                    Bundle b = msg.getData();
                    // The file bytes are forwarded unchanged; data is null if the key is missing.
                    byte[] data = b.getByteArray(String.valueOf(PARAM_FILE_DATA));

                    Bundle b1 = new Bundle();
                    b1.putByteArray(Keys.FileContent.name, data);

                    self.postEventOnBackgroundThread(Events.ReadFileFinish, b1, false);
                    break;
                }
                case StartTryConnectToLHDCDevice: {
                    Log.e(TAG, "START TRY CONNECT TO DEVICE");

                    Bundle b1 = new Bundle();
                    // Forwarded with an empty bundle; the EndOfTryConnectToLHDCDevice case below
                    // is only logged.
                    self.postEventOnBackgroundThread(Events.StartTryConnectToLHDCDevice, b1, false);
                    break;
                }
                case EndOfTryConnectToLHDCDevice: {
                    Log.d(TAG, "END TRY CONNECT TO DEVICE");
                    break;
                }
                default:
                    // InvalidMassage, from any unknown what value, ends up here.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
//</editor-fold>

}
