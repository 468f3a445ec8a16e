/*
 * Looks up metadata for an audio file by its path, querying the app's audio content provider for
 * rows whose "data" column equals that path. The static get picks a private helper by key
 * constant, and the instance get forwards the stored file name to it. Each helper opens its own
 * cursor, reads only the first matching row and closes the cursor before returning. When no row
 * matches, title, artist and album fall back to "Unknowns", the ID falls back to 0, and the All
 * key returns a MusicInfo whose fields keep their defaults.
 */
package com.syrafen.hdplayer.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.utils.MusicInfo;

public class MediaInfo {
    public static final String KEY_ALL = "All";
    public static final String KEY_FILENAME = "FileName";
    public static final String KEY_ID = "ID";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_ARTIST = "Artist";
    public static final String KEY_ALBUM = "Album";
    /**
     * Path used by the instance get; the no-argument constructor leaves it null, and it is passed
     * on as is.
     */
    private String fileName;

    public MediaInfo() {
    }

    public MediaInfo(String name) {
        fileName = name;
    }

    public Object get(String type) {
        return get(type, fileName);
    }

    /**
     * Returns 0 when no row matches the path, so callers must treat 0 as not found rather than as
     * a real row id.
     */
    private static long getId(String path) {
        long ret = 0;
        Context mContext = MainActivity.getContext();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI, new String[]{"_id", "data"}, "data=?", new String[]{path}, null);
        // Only the first matching row is read; further rows for the same path are ignored.
        if (c.moveToFirst()) {
            ret = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();

        return ret;
    }

    private static String getTitle(String path) {
        String ret = null;
        Context mContext = MainActivity.getContext();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI, new String[]{"title", "data"}, "data=?", new String[]{path}, null);
        if (c.moveToFirst()) {
            ret = c.getString(c.getColumnIndex("title"));
        }
        c.close();
        return ret;
    }

    private static String getArtist(String path) {
        String ret = null;
        Context mContext = MainActivity.getContext();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI, new String[]{"artist", "data"}, "data=?", new String[]{path}, null);

        if (c.moveToFirst()) {
            ret = c.getString(c.getColumnIndex("artist"));
        }
        c.close();
        return ret;
    }

    private static String getAlbum(String path) {
        String ret = null;
        Context mContext = MainActivity.getContext();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI, new String[]{"album", "data"}, "data=?", new String[]{path}, null);

        if (c.moveToFirst()) {
            ret = c.getString(c.getColumnIndex("album"));
        }
        c.close();
        return ret;
    }

    /**
     * Fills id, title, artist, duration and sample rate from one query instead of one query per
     * field. With no match, the returned object is still non-null but carries only the MusicInfo
     * constructor's defaults.
     */
    private static MusicInfo getMusicInfo(String path) {
        Context mContext = MainActivity.getContext();
        MusicInfo p = new MusicInfo();
        String[] projection = new String[]{"_id", "artist", "title", "duration", "sampleRate"};
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI, projection, "data=?", new String[]{path}, null);

        if (c.moveToFirst()) {
            p.mId = c.getLong(c.getColumnIndex("_id"));
            p.mTitle = c.getString(c.getColumnIndex("title"));
            p.mArtist = c.getString(c.getColumnIndex("artist"));
            p.mDuration = c.getInt(c.getColumnIndex("duration"));
            p.mSampleRate = c.getInt(c.getColumnIndex("sampleRate"));
        }
        c.close();
        return p;
    }

    /**
     * The result type depends on the key: String for title, artist, album and file name, a boxed
     * Long for ID, MusicInfo for All, and null for any other key. The type argument must not be
     * null, because switching on a null String throws NullPointerException.
     */
    public static Object get(String type, String name) {
        Object x = null;
        switch (type) {
            case KEY_TITLE:
                x = getTitle(name);
                if (x == null) {
                    x = new String("Unknowns");
                }
                break;

            case KEY_ARTIST:
                x = getArtist(name);
                if (x == null) {
                    x = new String("Unknowns");
                }
                break;

            case KEY_ALBUM:
                x = getAlbum(name);
                if (x == null) {
                    x = new String("Unknowns");
                }
                break;

            case KEY_ID:
                x = getId(name);
                break;

            case KEY_ALL:
                x = getMusicInfo(name);
                break;

            // Returns the given path itself without touching the provider.
            case KEY_FILENAME:
                x = name;
                break;

            default:

                break;
        }
        return x;
    }
}
