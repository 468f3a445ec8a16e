package com.syrafen.hdplayer.utils;

/**
 * Hold music information
 *
 */
public class MusicInfo {
    /**
     * Music id
     */
    public long mId;
    /**
     * Music title
     */
    public String mTitle;
    /**
     * Music artist
     */
    public String mArtist;
    /**
     * Music duration
     */
    public int mDuration;
    /*MUSIC SAMPLE RATE.*/
    public int mSampleRate;
}
