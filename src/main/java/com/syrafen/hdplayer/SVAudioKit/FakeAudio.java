/*
 * Feeds silent PCM to an AudioTrack so an output stream stays active. start() builds and plays a
 * stream-mode track, then posts a runnable on a private handler thread. That runnable writes a
 * block of zeros and reposts itself every writeInterval ms. stop() cancels the runnable and
 * releases the track. Every change to the track or the isPlay flag happens under the instance
 * lock, and calling start() while already playing tears down the old track first.
 */
package com.syrafen.hdplayer.SVAudioKit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Keeps an AudioTrack playing silence on its own handler thread, writing one buffer every
 * writeInterval ms.
 */
final class FakeAudio {

    final Handler handler;

    final int sampleRate;
    final int channels;
    final int bitDepth;

    final int writeInterval;
    final int minBufSize;

    private AudioTrack mAudioTrack = null;

    private boolean isPlay = false;

    FakeAudio() {
        HandlerThread handlerThread = new HandlerThread("FakeAudio");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        sampleRate = 16000;
        channels = AudioFormat.CHANNEL_IN_STEREO;   /*双通道*/
        bitDepth = AudioFormat.ENCODING_PCM_16BIT;    /*编码格式*/

        writeInterval = 2000;

        // The track buffer below is sized at twice this platform minimum.
        minBufSize = AudioTrack.getMinBufferSize(sampleRate, channels, bitDepth);
    }

    private void internalStop(){
        synchronized (FakeAudio.this){
            if (mAudioTrack != null) {
                isPlay = false;
                handler.removeCallbacks(playMuteRunnable);
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
    }

    private void internalStart(){
        synchronized (FakeAudio.this) {
            if (mAudioTrack != null) {
                // Java monitors are reentrant, so calling internalStop while this lock is held
                // does not deadlock.
                internalStop();
            }
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, bitDepth, minBufSize*2, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
            isPlay = true;
            handler.post(playMuteRunnable);
        }
    }

    public void start() {
        internalStart();
    }

    public void stop() {
        internalStop();
    }

    private Runnable playMuteRunnable = new Runnable() {
        public void run() {
            synchronized (FakeAudio.this) {
                // The flag is read under the same lock that stop takes. A run already dequeued
                // when stop() was called sees false and does not repost itself.
                if (isPlay) {
                    // The buffer holds 16000 samples × 2 bytes × 2 channels = 64000 zero bytes.
                    byte[] muteData = new byte[sampleRate * 2 * 2]; // one second of 16-bit stereo
                    mAudioTrack.write(muteData, 0, muteData.length);
                    handler.postDelayed(this, writeInterval);
                }
            }
        }
    };
}
