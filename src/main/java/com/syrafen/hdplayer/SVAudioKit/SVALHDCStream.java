/*
 * Adapts the LHDC library to the player's stream interface. Each public operation posts its work
 * to the inherited backHandler and blocks the caller on a latch until that work has run, so
 * library calls and field updates happen on the handler's thread. Library events enter through
 * StreamEventNotify, which tracks connection and session state and forwards them to registered
 * listeners on the main looper as integer codes with Bundles. start requests audio focus, starts
 * fakeAudio, builds the stream configuration once, and then starts the stream. The configuration's
 * quality table comes from Downloads, or from the app assets if Downloads has none.
 */
package com.syrafen.hdplayer.SVAudioKit;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.lhdclib.DevInfo;
import com.syrafen.lhdclib.LHDCConf;
import com.syrafen.lhdclib.LHDCDevice;
import com.syrafen.lhdclib.LHDCLib;
import com.syrafen.mediacodec.SVAudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public final class SVALHDCStream extends SVAStream implements LHDCLib.LHDCLibEventNotify{
	
	private Context appCtx;
	private AudioManager am;
	private LHDCConf localConf;
	private LHDCDevice localDev;
	private LHDCLib lhdcLib;
	private final FakeAudio fakeAudio = new FakeAudio();
	/**
	 * Set on the first SessionOpened event and cleared when the known device disconnects, so
	 * device info is queried once per session.
	 */
	private boolean isSessionOpened = false;
	/**
	 * Updated only by Connected and Disconnected status events; openSession checks it before
	 * opening.
	 */
	private boolean isConnected = false;
	private static SVALHDCStream self;
	private static final String TAG = SVALHDCStream.class.getSimpleName();
	/**
	 * add and remove run on backHandler's thread while postEvent iterates on the main thread;
	 * copy-on-write lets that loop walk a snapshot. Duplicate adds are kept, so a listener added
	 * twice is notified twice.
	 */
	private final CopyOnWriteArrayList<LHDCEventListener> eventListeners = new CopyOnWriteArrayList<LHDCEventListener>();
	
	// Bundle { lhdcDevice, decstate }
	public static final int SVA_EVT_DEVICE_STATE_CHANGED = 0x1001;
	
	// Bundle { throughput }
	public static final int SVA_EVT_THROUGHPUT_UPDATE = 0x1005;

	// Bundle { Button }
	public static final int SVA_EVT_BUTTON_NOTIFY = 0x1002;

	// Bundle { volume }
	public static final int SVA_EVT_VOLUME_CHANGED = 0x1003;
	
	// Bundle { fwupdateProgress }
	public static final int SVA_EVT_FW_UPGRADE_PROGRESS = 0x1004;
	
	// Bundle { }
	public static final int SVA_EVT_START_CONNECT_LHDCDEV = 0x1006;
	
	// Bundle { }
	public static final int SVA_EVT_ABANDON_AUDIO_FOCUS = 0x1007;
	
	/**
	 * LHDCLib.init must run before sharedLib(); registering this object as the callback is what
	 * routes library events into StreamEventNotify.
	 */
	public SVALHDCStream(Context ctx){
		super.init();
		appCtx = ctx;
		am = (AudioManager)appCtx.getSystemService(Context.AUDIO_SERVICE);
		LHDCLib.init(appCtx);
		lhdcLib = LHDCLib.sharedLib();
		lhdcLib.setEventCallback(this);
	}
	
	/**
	 * Runs directly on the finalizer thread, not through backHandler. The stream is stopped before
	 * the session is closed and the callback removed.
	 */
	@Override
	public void finalize(){
		if (lhdcLib != null){
			lhdcLib.stopStream();
			lhdcLib.closeSession();
			lhdcLib.removeEventCallback(this);
		}
		super.finalize();
	}
	
	/**
	 * Do not call this from backHandler's own thread: the latch would wait on a task queued behind
	 * the caller.
	 */
	public void setEventListener(final LHDCEventListener listener){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				eventListeners.add(listener);
				countDownLatch.countDown();
			}
		});
		// If the waiting thread is interrupted, the trace is printed and the method returns,
		// possibly before the posted task has run.
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes one occurrence of the listener; a listener registered twice stays registered once.
	 */
	public void rmEventListener(final LHDCEventListener listener){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				eventListeners.remove(listener);
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void start(final SVAudioFormat format){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				// 0 means audio focus is not currently held
				if(audioFocus == 0){
					// Focus is requested only while audioFocus is 0, so repeated starts do not
					// request it again. The focus listener resets it to 0 on loss, so the next
					// start asks again.
					audioFocus = am.requestAudioFocus(mFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					if(audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
						Log.e(TAG,"get Audio Focus");
					}
				}
				
				// fakeAudio is started before the library stream, and stop() stops it after the
				// library stream.
				fakeAudio.start();
				
				// The configuration is built only once, so later formats passed to start are
				// ignored. If setEncodeRate ran first, its 24-bit, 96000 Hz, 2-channel defaults
				// are used.
				if (localConf == null){
					localConf = createLHDCConf(format);
				}

				lhdcLib.startStream(localConf);
				
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop(){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				lhdcLib.stopStream();
				fakeAudio.stop();
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setVolume(final int volume){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				lhdcLib.setVolume(volume);
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void openSession(){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				// No-op until a Connected event has arrived. The Connected handler opens the
				// session itself anyway.
				if (isConnected){
					lhdcLib.openSession("com.savitech.bt00");
				}
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void closeSession(){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				lhdcLib.closeSession();
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void queryDeviceInfo(){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				lhdcLib.queryDeviceInfo();
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void getFirmwareInformation(final byte[] fw, final DevInfo devinfo){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				lhdcLib.getFirmwareInformation(fw, devinfo);
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public boolean verifyFirmware(final byte[] fw){
		// A one-element array lets the anonymous Runnable return a value. The latch's
		// countDown/await pair makes the write visible to the caller.
		final boolean ret[] = {false};
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				ret[0] = lhdcLib.verifyFirmware(fw);
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret[0];
	}
	
	public void upgradeFirmware(final byte[] fw){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				lhdcLib.upgradeFirmware(fw);
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setEncodeRate(final int value){
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no configuration yet, a default format is used. For example,
				// setEncodeRate(900) before any start yields 96000 Hz, 24-bit, stereo with
				// DataRate 900.
				if (localConf == null){
					SVAudioFormat fmt = new SVAudioFormat();
					fmt.bitPerSample = 24;
					fmt.sampleRate = 96000;
					fmt.channels = 2;
					localConf = createLHDCConf(fmt);
				}
				// Stored in localConf as well, so a later start streams at this rate rather than
				// the format's bitRate.
				localConf.DataRate = value;
				lhdcLib.setTargetBitRate(value);
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public String getLHDCVersion(){
	        return LHDCLib.getVersion();
	}
	
	public static interface LHDCEventListener{
		public void LHDCEventNotify(final int event, final Bundle data);
	}
	
	/**
	 * The library's calling thread blocks until the event has been handled on backHandler's
	 * thread.
	 */
	@Override
	public void StreamEventNotify(final LHDCLib.Events Event, final Bundle data) {
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				switch(Event){
				case StatusChanged:{
					LHDCDevice dev = data.getParcelable(LHDCLib.Keys.BTDevice.name);
					LHDCLib.LHDCStatus status = (LHDCLib.LHDCStatus)data.getSerializable(LHDCLib.Keys.StreamState.name);
					switch(status){
					case Connected:{
						isConnected = true;
						// The session is opened as soon as the link is up; the SessionOpened
						// status that follows triggers the device query.
						lhdcLib.openSession("com.savitech.bt00");
					}
						break;
					case Disconnected:
						isConnected = false;
						// Only a disconnect of the device whose info was received is reported. Any
						// other disconnect just clears isConnected.
						if (  (dev != null) && 
								(localDev != null) &&
								(localDev.equals(dev)) ){
							isSessionOpened = false;
							localDev = null;
							Bundle b = new Bundle();
							b.putParcelable("lhdcDevice", dev);
							b.putBoolean("decstate", false);
							postEvent(SVA_EVT_DEVICE_STATE_CHANGED, b, 0);
						}
						break;
					case SessionOpened:{
						if (isSessionOpened == false){
							isSessionOpened = true;
							// Leads to a DeviceInfoUpdated event, which stores localDev and
							// reports the device as active.
							lhdcLib.queryDeviceInfo();
							Log.d(TAG, "Session opened!!!!");
						}
					}
						break;
					case StreamStarted:{
						Log.d(TAG, "Stream Started!!!!");
					}
						break;
					default:
						break;
					}
				}
					break;
				case DeviceInfoUpdated:{
					LHDCDevice tmpDev = data.getParcelable(LHDCLib.Keys.BTDevice.name);
					if (tmpDev != null){
						// Stored so a later Disconnected event for the same device can be matched
						// by equals.
						localDev = tmpDev;
						Bundle b = new Bundle();
						b.putParcelable("lhdcDevice", tmpDev);
						b.putBoolean("decstate", true);
						postEvent(SVA_EVT_DEVICE_STATE_CHANGED, b, 0);
						// The volume reply arrives as a VolumeUpdated event and is forwarded as
						// SVA_EVT_VOLUME_CHANGED.
						lhdcLib.getVolume();
					}
				}
					break;
				case RequestData:{
					int size = data.getInt(LHDCLib.Keys.DataSize.name);
					// The library asks for a given number of bytes, and callBack fills as many as
					// it has. For example, size 4096 with 1000 bytes returned writes 1000 bytes; 0
					// or a negative result writes nothing.
					byte[] request = new byte[size];
					int readlen = callBack.requestData(request, request.length);
					if (readlen > 0){
						lhdcLib.writeStream(request, readlen);
					}
				}
					break;
				case VolumeUpdated:{
					int localVolume = data.getInt(LHDCLib.Keys.VolumeValue.name);
					Bundle b = new Bundle();
					b.putInt("volume", localVolume);
					postEvent(SVA_EVT_VOLUME_CHANGED, b, 0);
				}
					break;
				case TestResultNotify:{
					// Bundle.get returns an Object, so the value is cast and unboxed to int.
					int res = (Integer)data.get(LHDCLib.Keys.TestResult.name);
					Bundle b = new Bundle();
					b.putInt("throughput", res);
					postEvent(SVA_EVT_THROUGHPUT_UPDATE, b, 0);
				}
					break;
				case ButtonNotify:{
					int ioValue = data.getInt(LHDCLib.Keys.ButtonCode.name);
					Bundle b = new Bundle();
					b.putInt("Button", ioValue);
					postEvent(SVA_EVT_BUTTON_NOTIFY, b, 0);
					Log.d(TAG,"ioValue=>"+ioValue);
				}
					break;
				case ProgressPercentage:{
					int progress = data.getInt(LHDCLib.Keys.ProgressValue.name);
					Bundle b = new Bundle();
					b.putInt("fwupdateProgress", progress);
					postEvent(SVA_EVT_FW_UPGRADE_PROGRESS, b, 0);
				}
					break;
				case StartTryConnectToLHDCDevice:
					{
						Log.e(TAG,"StartTryConnectToLHDCDevice");
						Bundle b = new Bundle();
						postEvent(SVA_EVT_START_CONNECT_LHDCDEV,b,0);
					}
					break;
				default:
					break;
				}
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Listeners run on the main looper through a Handler created per call, and all listeners
	 * receive the same Bundle instance. Every call here passes delay 0, so the runnable is queued
	 * at once and this method returns without waiting for listeners.
	 */
	private void postEvent(final int event, final Bundle data, int delay){
		final Object localSync = new Object();
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (localSync) {
                    for(LHDCEventListener listener : eventListeners){
                    	listener.LHDCEventNotify(event, data);
                    }
					localSync.notifyAll();
				}
			}
		};
		synchronized (localSync) {
			Application app = HDPlayerApplication.sharedApp();
	        Looper mainLooper = app.getApplicationContext ().getMainLooper ();
	        Handler h = new Handler (mainLooper);
	        if (delay > 0){
	        	h.postDelayed(myRunnable, delay);
	        }else if (delay == 0){
	        	h.post(myRunnable);
	        }else{
                try {
					localSync.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
		}
	}
	
	private LHDCConf createLHDCConf(SVAudioFormat format){
		LHDCConf mConf = new LHDCConf();

		mConf.SampleRate = format.sampleRate;
		mConf.BitsPerSample = format.bitPerSample;
		mConf.Channels = format.channels;
		// The format's bitRate becomes the initial target rate; setEncodeRate can replace it
		// later.
		mConf.DataRate = format.bitRate;
		// A quality.txt in Downloads takes priority over the one bundled in assets. QualityTable
		// ends up null when neither can be read.
		byte[] qualityTable = loadQualityTableFromDownload();
		if (qualityTable == null){
			qualityTable = loadQualityTable();
		}
		if (qualityTable != null){
			mConf.QualityTable = qualityTable;
		}else{
			mConf.QualityTable = null;
		}
		return mConf;
	}

	/**
	 * Returns null if the file is missing, a read fails, or one read returns fewer bytes than
	 * available() reported. An empty file yields a zero-length array, not null, so the asset
	 * fallback is then skipped.
	 */
	private byte[] loadQualityTableFromDownload(){
		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File qualityFile = new File(download, "quality.txt");
		FileInputStream fis;
		try {
			fis = new FileInputStream(qualityFile);
		} catch (FileNotFoundException e) {
			return null;
		}

		byte[] pucDataBuf = null;
		try {
			// The buffer is sized by available(), and a single read must fill it; a partial read
			// discards the whole table.
			pucDataBuf = new byte[fis.available()];
			int realLen = fis.read(pucDataBuf);
			if (realLen != pucDataBuf.length){
                pucDataBuf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
            pucDataBuf = null;
		}

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pucDataBuf;
	}

	/**
	 * Same rules as the Downloads loader, but for the quality.txt bundled in the app assets; a
	 * missing asset returns null.
	 */
	private byte[] loadQualityTable(){
		InputStream is = null;
		try {
			is = appCtx.getAssets().open("quality.txt");
		} catch (IOException e) {
			return null;
		}

		byte[] pucDataBuf = null;
		try {
			pucDataBuf = new byte[is.available()];
			int realLen = is.read(pucDataBuf);
			if (realLen != pucDataBuf.length){
                pucDataBuf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
            pucDataBuf = null;
		}

		try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return pucDataBuf;
	}
	
	/**
	 * Only a permanent loss is handled; transient losses are ignored. On loss, listeners are told
	 * to stop, focus is released, and audioFocus is reset to 0 so the next start requests it
	 * again. This callback does not go through backHandler.
	 */
	private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.e(TAG, "AudioManager.AUDIOFOCUS_LOSS--- stop playback");
				Bundle b = new Bundle();
				postEvent(SVA_EVT_ABANDON_AUDIO_FOCUS, b, 0);
				am.abandonAudioFocus(mFocusChangeListener);
				audioFocus = 0;
            }
		}
    };
}
