package com.syrafen.mediacodec.icu.text;

/**
 * Guesses the charset of tag bytes; the work is done by ICU's detector.
 */
public class CharsetDetector {
    private final com.ibm.icu.text.CharsetDetector mDetector = new com.ibm.icu.text.CharsetDetector();

    public CharsetDetector setText(byte[] in) {
        mDetector.setText(in);
        return this;
    }

    /**
     * The best match, or null when no charset fits.
     */
    public CharsetMatch detect() {
        com.ibm.icu.text.CharsetMatch match = mDetector.detect();
        return match == null ? null : new CharsetMatch(match);
    }
}
