/*
 * Base for audio output streams, holding state shared by every instance: one urgent-audio-priority
 * HandlerThread, created on the first init(); the callback that supplies PCM data; and the last
 * audio focus result. The callback must be set before a subclass starts feeding.
 */
package com.syrafen.hdplayer.SVAudioKit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.syrafen.mediacodec.SVAudioFormat;

public abstract class SVAStream {
    protected static requestDataCallBack callBack;
    protected static Handler backHandler;
	protected static int audioFocus = 0;

	protected void init() {
        if (backHandler == null) {
            HandlerThread backgroundThread = new HandlerThread("SVAStreamBackground", Process.THREAD_PRIORITY_URGENT_AUDIO);
            backgroundThread.start();
            backHandler = new Handler(backgroundThread.getLooper());
        }
    }

	/**
	 * Fills buffer with up to length bytes and returns how many. A result of 0 or less makes the
	 * feeder write nothing that round.
	 */
	public static interface requestDataCallBack {
		public int requestData(byte[] buffer,int length);
	}
	
	public static void setRequestCallback(requestDataCallBack theCallback)
	{
		callBack = theCallback;
	}
	
	public abstract void start(SVAudioFormat audioInfo);
	public abstract void stop();
	public abstract void setVolume(int volume);
	
	public static int getAudioFocus(){
		return audioFocus;
	}

    @Override
    protected void finalize() {
    }
}
