package com.syrafen.lhdclib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the RFCOMM link to the paired LHDC receiver and hands the connected socket to LHDCLib.
 * All Bluetooth work and all state run on the service's own worker thread; sendMessage and
 * disconnectDevice only post to it.
 */
public class LHDCService extends Service {
    private static final String TAG = LHDCService.class.getSimpleName();
    /**
     * The service the receiver offers over RFCOMM (the serial port profile). A bonded device
     * listing it is the receiver.
     */
    private static final UUID LHDC_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public enum BTMassage {
        GET_CONNECTED_DEVICE,
        FW_UPGRADING,
        FW_UPGRADE_FINISH
    }

    public class LocalBinder extends Binder {
        public LHDCService getService() {
            return LHDCService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private HandlerThread worker;
    private Handler workHandler;
    /** The connected socket, null while there is no link. */
    private BluetoothSocket socket = null;
    /** Set while a firmware upgrade runs: no new link is made until it ends. */
    private boolean upgrading = false;
    /** A link that was due while upgrading held it, made when the upgrade ends. */
    private boolean connectHeld = false;

    /**
     * Runs on the worker: the receiver's link drops with its ACL link or with the adapter going
     * off, and a new ACL link or the adapter coming on is a chance to connect again.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (socket != null && dev != null
                        && dev.getAddress().equals(socket.getRemoteDevice().getAddress())) {
                    dropLink();
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDevice receiver = findReceiver();
                if (dev != null && receiver != null && dev.getAddress().equals(receiver.getAddress())) {
                    connect();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    dropLink();
                } else if (state == BluetoothAdapter.STATE_ON) {
                    connect();
                }
            }
        }
    };

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("LHDCService");
        worker.start();
        workHandler = new Handler(worker.getLooper());
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btReceiver, filter, null, workHandler);
    }

    /**
     * Binding is what starts the work: the first try to reach the receiver follows at once.
     */
    @Override
    public IBinder onBind(Intent intent) {
        workHandler.post(connectRunnable);
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(btReceiver);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                dropLink();
            }
        });
        worker.quitSafely();
        super.onDestroy();
    }

    /**
     * Only posts: GET_CONNECTED_DEVICE announces the current link again, FW_UPGRADING holds new
     * links and FW_UPGRADE_FINISH releases them, making the one that was held.
     */
    public void sendMessage(final BTMassage msg, Object obj) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (msg) {
                    case GET_CONNECTED_DEVICE:
                        if (socket != null) {
                            notifyLib(LHDCLib.LHDCLibMassage.DeviceConnected, socket);
                        }
                        break;
                    case FW_UPGRADING:
                        upgrading = true;
                        break;
                    case FW_UPGRADE_FINISH:
                        upgrading = false;
                        if (connectHeld) {
                            connectHeld = false;
                            connect();
                        }
                        break;
                }
            }
        });
    }

    public void disconnectDevice() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                dropLink();
            }
        });
    }

    private static void notifyLib(LHDCLib.LHDCLibMassage msg, Object obj) {
        LHDCLib lib = LHDCLib.sharedLib();
        if (lib != null) {
            lib.sendMessage(msg, obj);
        }
    }

    /** The bonded device offering LHDC_UUID, or null. */
    private static BluetoothDevice findReceiver() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice dev : bonded) {
                ParcelUuid[] uuids = dev.getUuids();
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        if (LHDC_UUID.equals(uuid.getUuid())) {
                            return dev;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Worker only. Opens the link when there is none and no upgrade holds it; LHDCLib hears of the
     * try, of the connected socket, and of the try's end whatever its outcome.
     */
    private void connect() {
        if (socket != null) {
            return;
        }
        if (upgrading) {
            connectHeld = true;
            return;
        }
        BluetoothDevice dev = findReceiver();
        if (dev == null) {
            Log.d(TAG, "no paired receiver");
            return;
        }
        notifyLib(LHDCLib.LHDCLibMassage.StartTryConnectToLHDCDevice, null);
        BluetoothSocket s = null;
        try {
            s = dev.createRfcommSocketToServiceRecord(LHDC_UUID);
            s.connect();
            LHDCJNILib.protocolInit();
            socket = s;
            notifyLib(LHDCLib.LHDCLibMassage.DeviceConnected, s);
        } catch (IOException e) {
            Log.e(TAG, "connect to " + dev.getAddress() + " failed: " + e.getMessage());
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        notifyLib(LHDCLib.LHDCLibMassage.EndOfTryConnectToLHDCDevice, null);
    }

    /**
     * Worker only. LHDCLib tears its side down on DeviceDisconnected; the socket is closed here as
     * well in case LHDCLib no longer holds it.
     */
    private void dropLink() {
        if (socket != null) {
            BluetoothSocket s = socket;
            socket = null;
            notifyLib(LHDCLib.LHDCLibMassage.DeviceDisconnected, s);
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
