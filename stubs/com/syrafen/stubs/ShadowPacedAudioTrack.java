package com.syrafen.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the phone's audio output device, which Robolectric's AudioTrack leaves out: there
 * a write takes any amount at once. Here, as on the device, the track's buffer plays out at its
 * byte rate (sample rate times frame size) and a blocking write returns only once what it wrote
 * fits in that buffer; after the writes stop the buffer runs dry, and the next write starts
 * playing at once. What is written still reaches ShadowAudioTrack's data listeners.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /** System.nanoTime() at which everything written so far has been played. */
    private long playedAt;

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes,
                                    int format, boolean isBlocking) {
        int n = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (n > 0 && isBlocking) {
            int frame = track.getFormat().getFrameSizeInBytes();
            long now = System.nanoTime();
            playedAt = Math.max(playedAt, now) + n * 1000000000L / frame / track.getSampleRate();
            long buffered = track.getBufferSizeInFrames() * 1000000000L / track.getSampleRate();
            long wait = playedAt - now - buffered;
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return n;
    }
}
