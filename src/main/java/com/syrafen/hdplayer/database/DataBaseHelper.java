/*
 * Creates and versions the SQLite file "hdplayer_audio.db" for the player's library. onCreate
 * builds five tables (audio, album, artist, playlist, playlist item), taking table and column
 * names from the Provider constants, each with an autoincrement _id key. onUpgrade drops all five
 * and rebuilds them, so a version change discards every stored row rather than migrating it.
 */
package com.syrafen.hdplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrafen.hdplayer.database.Provider.AlbumColumns;
import com.syrafen.hdplayer.database.Provider.ArtistColumns;
import com.syrafen.hdplayer.database.Provider.AudioColumns;
import com.syrafen.hdplayer.database.Provider.PlaylistColumns;
import com.syrafen.hdplayer.database.Provider.PlaylistItemColumns;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	private final static String TAG = "DataBaseHelper";
	private static final String DATABASE_NAME = "hdplayer_audio.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes all library data.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG,"Create Audios Database!!!");
		// Audio rows keep path, tags, track numbers, duration and sample rate; albumId is a plain
		// INTEGER with no foreign-key constraint.
		db.execSQL("CREATE TABLE " + AudioColumns.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AudioColumns.DATA + " TEXT, "
				+ AudioColumns.ARTIST + " TEXT, "
				+ AudioColumns.TITLE + " TEXT, "
				+ AudioColumns.ALBUM + " TEXT, "
				+ AudioColumns.LISTITEMS + " TEXT, "
				+ AudioColumns.COMPLETE + " TEXT, "
				+ AudioColumns.TRACK + " INTEGER, "
				+ AudioColumns.TOTAL_TRACK + " INTEGER, "
				+ AudioColumns.ALBUM_ID + " INTEGER, "
				+ AudioColumns.DURATION + " INTEGER, "
				+ AudioColumns.SAMPLERATE + " INTEGER"
				+ ");");
		// Album art is stored inline as a BLOB, and the audios list is kept as TEXT.
		db.execSQL("CREATE TABLE " + AlbumColumns.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AlbumColumns.ALBUM + " TEXT, "
				+ AlbumColumns.NUM_OF_SONGS + " INTEGER, "
				+ AlbumColumns.LAST_YEAR + " INTEGER, "
				+ AlbumColumns.ART + " BLOB,"
				+ AlbumColumns.ARTIST_ID + " INTEGER, "
				+ AlbumColumns.AUDIOS + " TEXT"
				+ ");");
		db.execSQL("CREATE TABLE " + ArtistColumns.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ArtistColumns.ARTIST + " TEXT, "
				+ ArtistColumns.ALBUMS + " TEXT, "
				+ ArtistColumns.NUM_OF_ALBUMS + " INTEGER"
				+ ");");	
		// Playlist items are held both as a TEXT field here and as rows in the playlist item table
		// below.
		db.execSQL("CREATE TABLE " + PlaylistColumns.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PlaylistColumns.NAME + " TEXT, "
				+ PlaylistColumns.ITEMS + " TEXT"
				+ ");");
		// Each row links an audio id to a playlist id, with a position kept in the column named by
		// ORDER.
		db.execSQL("CREATE TABLE " + PlaylistItemColumns.TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PlaylistItemColumns.AUDIO_ID + " INTEGER, "
				+ PlaylistItemColumns.PLAYLIST_ID + " INTEGER, "
				+ PlaylistItemColumns.ORDER + " INTEGER"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop order does not matter because no table declares foreign keys.
		db.execSQL("DROP TABLE IF EXISTS " + AudioColumns.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + AlbumColumns.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ArtistColumns.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PlaylistColumns.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PlaylistItemColumns.TABLE_NAME);
		// Rebuilds the current schema on the now empty database.
		onCreate(db);
	}

}
