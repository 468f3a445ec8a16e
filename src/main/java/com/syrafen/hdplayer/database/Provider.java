/*
 * Defines the shared names for the library's content provider and database. The top-level
 * constants give the authority and the list and item MIME types. Each nested class gives one
 * table's content URI, column names, default sort and table name. The nested classes implement
 * BaseColumns, so their _ID is "_id", matching the primary key DataBaseHelper creates.
 * DataBaseHelper builds its tables from these constants, so renaming a column here changes the
 * schema.
 */
package com.syrafen.hdplayer.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Provider {
	/**
	 * Content URIs below are built from this authority; a provider serving them must be registered
	 * under the same string.
	 */
	public static final String AUTHORITY = "com.syrafen.hdplayer.common";
	/**
	 * Standard Android MIME prefixes for a multi-row directory and a single row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/common";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/common";
	
	public static final class AudioColumns implements BaseColumns {	
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/audio");
		public static final String DATA = "data";
		public static final String ARTIST = "artist";
		public static final String ALBUM = "album";
		public static final String TITLE = "title";
		public static final String LISTITEMS = "listitems";
		public static final String COMPLETE = "complete";
		public static final String TRACK = "track";
		public static final String TOTAL_TRACK = "totalTrack";
		public static final String ALBUM_ID = "albumId";
		public static final String DURATION = "duration";
		public static final String SAMPLERATE = "sampleRate";
		/**
		 * Sorts by title, descending.
		 */
		public static final String DEFAULT_SORT_ORDER = "title desc";
		public static final String TABLE_NAME = "audio";
	}

	public static final class AlbumColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/album");
		public static final String ALBUM = "album";
		public static final String NUM_OF_SONGS = "numofsongs";
		/**
		 * The constant is named LAST_YEAR, but the column it names is "year".
		 */
		public static final String LAST_YEAR = "year";
		public static final String ART = "art";
		public static final String ARTIST_ID = "artistId";
		/**
		 * Stored as TEXT, not as a separate join table.
		 */
		public static final String AUDIOS = "audios";
		public static final String DEFAULT_SORT_ORDER = "album desc";
		public static final String TABLE_NAME = "album";
	}
	
	public static final class ArtistColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/artist");
		public static final String ARTIST = "artist";
		public static final String ALBUMS = "albums";
		/**
		 * Stored alongside the TEXT albums field rather than derived from it.
		 */
		public static final String NUM_OF_ALBUMS = "numofalbums";
		public static final String DEFAULT_SORT_ORDER = "artist desc";
		public static final String TABLE_NAME = "artist";
	}
	
	public static final class PlaylistColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/playlist");
		public static final String NAME = "name";
		public static final String ITEMS = "items";
		public static final String DEFAULT_SORT_ORDER = "name desc";
		public static final String TABLE_NAME = "playlist";
	}
	
	public static final class PlaylistItemColumns implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/playlistitem");
		public static final String AUDIO_ID = "audioId";
		public static final String PLAYLIST_ID = "playlistId";
		/**
		 * Position column is named "seq"; the default sort below orders items by it, descending.
		 */
		public static final String ORDER = "seq";
		public static final String DEFAULT_SORT_ORDER = "seq desc";
		public static final String TABLE_NAME = "playlistitem";
	}
}
