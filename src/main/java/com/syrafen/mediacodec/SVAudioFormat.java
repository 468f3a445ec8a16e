/*
 * Mutable holder for the audio properties that MediaCodec.open fills in.
 */
package com.syrafen.mediacodec;

public class SVAudioFormat {
    public int sampleRate;
    public int bitPerSample;
    /**
     * Copied from the bitRate argument of open, not read from the decoder.
     */
    public int bitRate;
    public int channels;
}
