package com.syrafen.mediacodec.icu.text;

import java.io.IOException;

/**
 * One detection result, wrapping ICU's (which can't be subclassed).
 */
public class CharsetMatch {
    private final com.ibm.icu.text.CharsetMatch mMatch;

    CharsetMatch(com.ibm.icu.text.CharsetMatch match) {
        mMatch = match;
    }

    /**
     * The detector's text decoded in the matched charset.
     */
    public String getString() throws IOException {
        return mMatch.getString();
    }
}
