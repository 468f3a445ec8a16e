/*
 * Central holder of shared string keys and integer codes: names for saved play state, intent and
 * broadcast extras, and the numeric media-state and repeat-mode codes. Code that writes a value
 * and code that reads it stay in step only by using the same constant, so changing a string here
 * changes every such pair at once. The class has only static members, and the private constructor
 * blocks instances.
 */
package com.syrafen.hdplayer;

import android.os.Environment;

public final class Constants {
    //-----------Constants for instance value----------
    public static final String PLAY_LIST = "play_list";
    public static final String ALBUM_LIST = "album_list";
    public static final String PLAY_QUEUE = "play_queue";
    public static final String SONG_LIST = "song_list";
    public static final String PLAY_STATE = "play_state";
    public static final String PLAY_TIME = "play_time";
    public static final String PLAYING_SONG = "playing_song";
    /**
     * Unlike the lowercase keys around it, this value is a readable title string rather than a
     * storage key.
     */
    public static final String NOW_PLAYING = "Now Playing";
    public static final String FIRMWARE_FILE = "firmware_file";
    public static final String RESTORE_PLAY = "restore_play";
    public static final String PLAYQUEUE_STOP = "playqueue_stop";
    public static final String REPEAT = "repeat";
    public static final String RANDOM = "random";
    public static final String NEW_FIRMWARE = "new_firmware";

    public static final String INTENT_PLAYLIST_LIST = "playlist_list";

    /**
     * These three keys go together with the fields of LastPlaylistInfo: the list type, the index
     * within the id array, and the id itself.
     */
    public static final String LAST_LIST_TYPE = "lastlist_type";
    public static final String LAST_PLAY_INDEX = "lastplay_index";
    public static final String LAST_PLAY_ID = "lastplay_id";

    /**
     * Built once, when the class is first loaded, from the external storage root plus "/Download".
     * The field is not final, so any code can reassign it for everyone.
     */
    public static String downloadPath = Environment.getExternalStorageDirectory().toString() + "/Download";
    public static final String KEY_SharedVolume = "Volume";


    /**
     * These strings are compared exactly, so the sender and the receiver of an extra must both use
     * the constant, not a copy of the text.
     */
    public final static String EXT_DEVICE = "lhdcDevice";
    public final static String EXT_BTN_CODE = "Button";
    public final static String EXT_DEV_STATE = "decstate";
    public final static String EXT_ENC_RATE = "encodeRate";
    public final static String EXT_TIME_VALUE = "time";
    public final static String EXT_VOL_VALUE = "volume";
    public final static String EXT_MEDIA_FILE = "mediaFileName";
    public final static String EXT_MEDIA_INDEX = "mediaIndex";
    public final static String EXT_FW_NAME = "FWname";
    public final static String EXT_FW_PROGRESS = "fwupdateProgress";
    public final static String EXT_DURATION = "duration";
    public final static String EXT_MEDIA_STATE = "mediaState";
    public final static String EXT_TITLE = "title";
    public final static String EXT_ALBUM = "album";
    public final static String EXT_ARTWORK = "artwork";
    public final static String EXT_REPEAT_MODE = "LoopMode";
    public final static String EXT_RANDOM_STATE = "RandomState";
    public final static String EXT_THUMBNAIL = "thumbnail";
    public final static String EXT_THROUGHPUT = "throughput";

    public final static String EXT_SONGS = "songlist";

    /**
     * Play, stop and pause must stay distinct values. Code that switches on a state relies on
     * these exact numbers.
     */
    public final static int MEDIA_STATE_PLAY = 1;
    public final static int MEDIA_STATE_STOP = 2;
    public final static int MEDIA_STATE_PAUSE = 3;

    public static final String ARTIST_NAME = "artist_name";
    public static final String FILE_NAME = "file_name";
    public static final String PLAYLIST_NAME = "playlist_name";
    public static final String PLAYLIST_ID = "playlist_id";

    /**
     * Repeat modes run 0 to 2: off, one song, or the whole list.
     */
    public static final int REPEAT_MODE_DIS = 0;
    public static final int REPEAT_MODE_ONE = 1;
    public static final int REPEAT_MODE_ALL = 2;

    /**
     * Change flag
     */
    public static int CHANGES_ONLY = 2464;

    /**
     * Constants cannot be instantiated
     */
    private Constants() {
        // Throwing here, rather than leaving the body empty, also stops instantiation through
        // reflection.
        throw new UnsupportedOperationException();
    }
}
