/*
 * Plays PCM audio on the device through an AudioTrack. The track is fed from the shared background
 * handler thread of SVAStream, which pulls data from the static request callback. start() and
 * stop() post their work to that thread and block the caller on a CountDownLatch until it has run,
 * so the track, the flag and the listener list change on one thread. start() builds the track,
 * requests audio focus once (audioFocus is static and shared), hooks media buttons by API level,
 * then posts readDataRunnable, which refills the track and reposts itself until stop() clears
 * startReadData. A full focus loss pauses listeners on the main thread and gives up focus and
 * media buttons, so the next start() requests them again.
 */
package com.syrafen.hdplayer.SVAudioKit;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.MediaButtonIntentReceiver;
import com.syrafen.hdplayer.activities.PlayService;
import com.syrafen.mediacodec.SVAudioFormat;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public final class SVALocalStream extends SVAStream {

    private static final String TAG = SVALocalStream.class.getSimpleName();
	//event def
	public static final int SVA_EVT_PAUSE = 0x2001;
	public static final int SVA_EVT_RESUME = 0x2002;
	public static final int SVA_EVT_STOP = 0x2003;
	
	public interface LocalEventListener {
		void LocalEventNotify(int evt, Bundle args);
	}

    /**
     * Copy-on-write, so postEvent can iterate on the main thread while add and remove run on the
     * background thread without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<LocalEventListener> eventListeners = new CopyOnWriteArrayList<LocalEventListener>();

    /**
     * Adds on the background thread and blocks until that is done; a listener added twice is
     * stored twice and then gets each event twice.
     */
    public void setEventListener(LocalEventListener listener) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        SVALocalStream.backHandler.post(new Runnable() {
            @Override
            public void run() {
                SVALocalStream.this.eventListeners.add(listener);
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
     * Runs on the background thread like setEventListener; remove drops only the first matching
     * entry, so a listener added twice needs two calls.
     */
    public void rmEventListener(LocalEventListener listener) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final LocalEventListener list = listener;
        SVALocalStream.backHandler.post(new Runnable() {
            @Override
            public void run() {
                SVALocalStream.this.eventListeners.remove(list);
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
     * Notifies every listener on the main looper, after delay milliseconds when delay is positive
     * and as soon as possible when it is 0; in both cases the caller returns without waiting for
     * delivery.
     */
    private void postEvent(int event, Bundle data, int delay){

        final Bundle d = data;
        final int evt = event;
        final Object localSync = new Object();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (localSync) {
                    for (LocalEventListener listener : eventListeners) {
                        listener.LocalEventNotify(evt, d);
                    }
                    localSync.notifyAll();
                }
            }
        };

        synchronized (localSync) {
            Application app = HDPlayerApplication.sharedApp();
            Looper mainLooper = app.getApplicationContext().getMainLooper();
            Handler h = new Handler(mainLooper);

            if (delay > 0) {
                h.postDelayed(myRunnable, delay);
            } else if (delay == 0) {
                h.post(myRunnable);
            } else {
                try {
                    localSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	private ComponentName mComponentName;
	private Context appCtx;

	/**
	 * init() makes sure the shared background thread exists. minBufSize is the device minimum for
	 * 44100 Hz, two-channel, 16-bit audio, and it sizes each read chunk and, times four, the track
	 * buffer.
	 */
	public SVALocalStream(Context ctx)
	{
        super.init();
		appCtx = ctx;
		am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
		mFrequency = 44100;
		mChannel = AudioFormat.CHANNEL_IN_STEREO;
		mSampleBit = AudioFormat.ENCODING_PCM_16BIT;
		minBufSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampleBit);
	}
	
	private AudioManager am;
	private int minBufSize;
	private int mFrequency;
	private int mChannel;
	private int mSampleBit;
	private AudioTrack mAudioTrack = null;
	private boolean startReadData = false;

	/**
	 * Only a full loss acts; transient loss, gain and ducking only log. Resetting audioFocus to 0
	 * makes the next start() request focus and register media buttons again.
	 */
	AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager
			.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focus) {
			if(focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
				Log.e(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT--- pause playback");
			}
			else if (focus == AudioManager.AUDIOFOCUS_GAIN) {
				Log.e(TAG,
						"AudioManager.AUDIOFOCUS_GAIN--- resume playback");
			}

			else if (focus == AudioManager.AUDIOFOCUS_LOSS) {
				Log.e(TAG,
						"AudioManager.AUDIOFOCUS_LOSS--- stop playback");
                Bundle b = new Bundle();
                postEvent(SVALocalStream.SVA_EVT_PAUSE, b, 0);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					unRegisterMediaButton();
				}
				else{
					am.unregisterMediaButtonEventReceiver(mComponentName);
				}
                am.abandonAudioFocus(mFocusChangeListener);
                audioFocus = 0;
			} 
			else if (focus == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
				Log.d(TAG,
						"set lower volume");
			}
		}
	};
	
	/**
	 * Asks the callback for up to minBufSize bytes and writes them in a loop, because a write can
	 * take fewer bytes than it is offered. For example, with readlen 4096 and a first write of
	 * 3000, pos becomes 3000 and 1096 bytes remain. A write returning 0 or an error ends the loop,
	 * and the remaining bytes of that chunk are dropped.
	 */
	private Runnable readDataRunnable = new Runnable() {
		@Override
		public void run() {
			if (startReadData) {
				byte[] requestbuffer = new byte[minBufSize];
				int readlen = callBack.requestData(requestbuffer, requestbuffer.length);
				int pos = 0;
				while (readlen > 0) {
					int writelen = mAudioTrack.write(requestbuffer, pos, readlen);
					if (writelen > 0) {
						readlen -= writelen;
						pos += writelen;
					} else {
						break;
					}
				}
				// Reposting instead of looping lets start/stop runnables queued on the same thread
				// run between chunks; stop() removes this pending post.
				backHandler.post(readDataRunnable);
			}
		}

    };

    /**
     * Releases a track that stop() did not already release, then runs the base finalizer.
     */
    @Override
    public void finalize() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }

        super.finalize();
    }


    /**
     * Logs the value only; the track volume is not changed.
     */
    @Override
	public void setVolume(int volume)
	{
    	synchronized(this){
    		Log.d(TAG,"set local volume:" + volume);
    	}
	}
	
	@Override
	public void start(final SVAudioFormat format) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        SVALocalStream.backHandler.post(new Runnable() {
            @Override
            public void run() {
                if (SVAStream.backHandler == null) {
                    countDownLatch.countDown();
                    return;
                }

                // A second start() while feeding returns at once, so only one feeder loop runs at
                // a time.
                if (startReadData) {
                    countDownLatch.countDown();
                    return;
                }
                // stop() nulls the track, so a new one is normally built here, with four times the
                // minimum buffer for headroom.
                if (mAudioTrack == null) {
                    mAudioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            mFrequency,
                            AudioFormat.CHANNEL_OUT_STEREO
                                    | AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBufSize * 4, AudioTrack.MODE_STREAM);
                }
                Log.e(TAG, "start");
                // Focus is requested only while audioFocus is 0. A denied request stores
                // AUDIOFOCUS_REQUEST_FAILED, which is 0, so the next start() tries again.
                if (audioFocus == 0) {
                    audioFocus = am.requestAudioFocus(mFocusChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.e(TAG, "setMediaButtonEvent");
                            setMediaButtonEvent();
                        } else {
                            Log.e(TAG, "registerMediaButtonEventReceiver");
                            mComponentName = new ComponentName(appCtx.getPackageName(),
                                    MediaButtonIntentReceiver.class.getName());
                            am.registerMediaButtonEventReceiver(mComponentName);
                        }
                    }
                }

                // Without focus nothing plays, but the latch is still released below so the caller
                // returns.
                if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "start stream");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After an output route change, if feeding is still wanted but the track
                        // has stopped playing, it restarts play and the feeder. The callback runs
                        // on backHandler, the feeder's own thread.
                        callRouteChangeListener = new AudioTrack.OnRoutingChangedListener() {
                            @Override
                            public void onRoutingChanged(AudioTrack audioTrack) {
                                if (startReadData && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                    mAudioTrack.play();
                                    backHandler.post(readDataRunnable);

                                }
                            }
                        };
                        // Registered on the stream's own handler, so route callbacks cannot run
                        // alongside the feeder or stop().
                        mAudioTrack.addOnRoutingChangedListener((AudioTrack.OnRoutingChangedListener) callRouteChangeListener, SVAStream.backHandler);
                    }

                    // The flag is set before the feeder is posted because readDataRunnable does
                    // nothing while it is false.
                    startReadData = true;
                    mAudioTrack.play();
                    backHandler.post(readDataRunnable);
                }

                // Reached on every path that does not return early, so start() blocks only until
                // this runnable has run.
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
     * Typed as Object and cast only inside API 23 checks.
     */
    private Object callRouteChangeListener;

	@Override
	public void stop() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        SVALocalStream.backHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "SVALocalStream.stop run");
                if (startReadData) {
                    Log.e(TAG, "stop stream");
                    startReadData = false;
                    backHandler.removeCallbacks(readDataRunnable);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && callRouteChangeListener != null) {
                        mAudioTrack.removeOnRoutingChangedListener((AudioTrack.OnRoutingChangedListener) callRouteChangeListener);
                        callRouteChangeListener = null;
                    }

                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
                Log.e(TAG, "SVALocalStream.stop end");
                countDownLatch.countDown();
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*==============MediaButton==============*/
	private MediaSessionCompat session;
	/**
	 * Called after each granted focus request; the session claims media buttons while active.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setMediaButtonEvent(){
		session = new MediaSessionCompat(appCtx,"SVALocalStream");

		session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
		// Keys are handled on the main thread, as the media button receiver's are. This runs on
		// the feed thread, whose own stop() a play/pause key would otherwise wait on forever.
		session.setCallback(new MediaSessionCallback(), new Handler(Looper.getMainLooper()));
		session.setActive(true);

	}

	/**
	 * Acts only on ACTION_DOWN, so a press-and-release fires one command. Every event is reported
	 * as handled, including keys it ignores.
	 */
	private class MediaSessionCallback extends MediaSessionCompat.Callback {

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
			KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return true;
			}
			PlayService playService = MainActivity.getPlayService();
			MainActivity mainActivity = MainActivity.getMainActivity();

			int keycode = event.getKeyCode();
			int keyAction = event.getAction();
			if (keyAction == KeyEvent.ACTION_DOWN) {
				switch (keycode) {
					case KeyEvent.KEYCODE_MEDIA_STOP:
						Log.e(TAG, "KEYCODE_MEDIA_STOP");
						playService.stop();
						break;

					// A headset hook press is treated the same as play/pause.
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						Log.e(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
						mainActivity.togglePlayPause();
						break;

					case KeyEvent.KEYCODE_MEDIA_PLAY:
						Log.e(TAG, "KEYCODE_MEDIA_PLAY");
						playService.resume();
						break;

					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						Log.e(TAG, "KEYCODE_MEDIA_PAUSE");
						playService.pause();
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
						Log.e(TAG, "KEYCODE_MEDIA_NEXT");
						playService.playNext();
						break;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

						Log.e(TAG, "KEYCODE_MEDIA_PREVIOUS");
						playService.playPrev();
						break;
					default:
						break;
				}
			}
			return true;
		}

	}

	/**
	 * The callback is cleared before the session is deactivated and released, so no key reaches it
	 * during teardown.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void unRegisterMediaButton(){
		if (session != null) {
			session.setCallback(null);
			session.setActive(false);
			session.release();
		}
	}
    /*==============MediaButton==============*/

}
