/*
 * Plain mutable holder for one audio file's tags and stream properties, with no logic.
 */
package com.syrafen.hdplayer.database;

public class MetaData {
	public String mData;
	public String mArtist;
	public String mAlbum;
	public String mTitle;
	public int mTrack;
	public int mTotalTrack;
	public int mYear;
	public byte[] mArtwork;
	public int mDuration;
	public int mSampleRate;
	public int mBitsDepth;
	public MetaData() {}
}
