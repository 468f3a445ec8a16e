/*
 * Serves a music library of audio, album, artist, playlist and playlist-item tables through the
 * Android content-provider interface, backed by a SQLite database obtained from DataBaseHelper.
 * Each request URI is matched to a table and, for single-row URIs, to a row id; query, insert and
 * update then work on that one table. Delete does more, because rows carry cross-reference lists
 * stored as strings: albums list audio ids and a song count, artists list album ids and an album
 * count, playlists list item ids, and audios list the playlist items that point at them. The
 * delete helpers read and rewrite these lists through the ContentResolver and remove child rows
 * before their parents. onCreate has to run first, since query, insert, update and delete all use
 * the helper it stores.
 */
package com.syrafen.hdplayer.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.syrafen.hdplayer.utils.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Holds no per-instance state; the URI matcher, the projection map and the database helper are all
 * static. Each call fetches the writable database through dbHelper, and the delete helpers also
 * read and write rows through the ContentResolver.
 */
public class CommonProvider extends ContentProvider {

	private static final String TAG="CommonProvider"; 
	 /**
	  * The collection paths name the table a URI addresses; the "/#" forms below add a numeric row
	  * id as a second path segment.
	  */
	 private static final String AUDIOS_PATH = "audio";
	 private static final String ALBUMS_PATH = "album";
	 private static final String ARTISTS_PATH = "artist";	 
	 private static final String PLAYLISTS_PATH = "playlist";
	 private static final String PLAYLISTITEMS_PATH = "playlistitem";	
	 private static final String AUDIO_PATH = "audio/#";
	 private static final String ALBUM_PATH = "album/#";
	 private static final String ARTIST_PATH = "artist/#";
	 private static final String PLAYLIST_PATH = "playlist/#";
	 private static final String PLAYLISTITEM_PATH = "playlistitem/#";
	 /**
	  * Used by every method to turn a URI into one of the ten codes below. An unmatched URI yields
	  * UriMatcher.NO_MATCH, which no case handles, so query, getType, insert and update throw
	  * while delete returns -1.
	  */
	 private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	 
	 /**
	  * Codes come in pairs: an odd value for a whole table and the next even value for a single
	  * row of it.
	  */
	 private static final int AUDIOS = 1;
	 private static final int AUDIO = 2;
	 private static final int ALBUMS =3;
	 private static final int ALBUM =4;
	 private static final int ARTISTS =5;
	 private static final int ARTIST =6;
	 private static final int PLAYLISTS =7;
	 private static final int PLAYLIST =8;
	 private static final int PLAYLISTITEMS =9;
	 private static final int PLAYLISTITEM =10;
	 	    
	    
	 static {
		
		 // The "#" wildcard matches only a numeric segment, so "audio/12" maps to AUDIO, "audio"
		 // maps to AUDIOS, and "audio/abc" matches nothing.
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", AUDIOS_PATH, AUDIOS);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", AUDIO_PATH, AUDIO);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", ALBUMS_PATH, ALBUMS);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", ALBUM_PATH, ALBUM);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", ARTISTS_PATH, ARTISTS);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", ARTIST_PATH, ARTIST);	
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", PLAYLISTS_PATH, PLAYLISTS);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", PLAYLIST_PATH, PLAYLIST);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", PLAYLISTITEMS_PATH, PLAYLISTITEMS);
		 mUriMatcher.addURI("com.syrafen.hdplayer.common", PLAYLISTITEM_PATH, PLAYLISTITEM);
	 }
	 
	 /**
	  * Identity map of every column name used by any of the five tables; query installs this one
	  * map for every URI, so a name listed here is accepted whichever table is queried.
	  */
	 private static HashMap<String, String> sProjectionMap;
	 
	 static{
		 // Names shared by several tables, such as "_id", "album" and "artist", are put more than
		 // once with the same value, so the later puts change nothing and the map ends with one
		 // entry per distinct name.
		 sProjectionMap = new HashMap<String, String>();
	     sProjectionMap.put("_id", "_id");
	     sProjectionMap.put("data", "data");
	     sProjectionMap.put("title", "title");
	     sProjectionMap.put("album", "album");
	     sProjectionMap.put("artist", "artist");
	     sProjectionMap.put("track", "track");
	     sProjectionMap.put("totalTrack", "totalTrack");
	     sProjectionMap.put("duration", "duration");	     
	     sProjectionMap.put("sampleRate", "sampleRate");
	     sProjectionMap.put("albumId", "albumId");
	     // listitems on an audio row holds the ids of the playlist items that reference it; the
	     // delete paths read it to clean up playlists.
	     sProjectionMap.put("listitems", "listitems");
	     sProjectionMap.put("complete", "complete");
		 
         // Album columns: audios holds the album's audio ids as a list string, and numofsongs is
         // decremented whenever one of those ids is removed.
         sProjectionMap.put("_id", "_id");
         sProjectionMap.put("album", "album");
         sProjectionMap.put("numofsongs", "numofsongs");
         sProjectionMap.put("art", "art");
         sProjectionMap.put("year", "year");
         sProjectionMap.put("artistId", "artistId");
         sProjectionMap.put("audios", "audios");
         
    	 // Artist columns: albums lists the artist's album ids, and numofalbums is decremented as
    	 // ids are removed.
    	 sProjectionMap.put("_id", "_id");
         sProjectionMap.put("artist", "artist");
         sProjectionMap.put("numofalbums", "numofalbums");
         sProjectionMap.put("albums", "albums");
         
    	 // Playlist columns: items lists the ids of the playlist's item rows.
    	 sProjectionMap.put("_id", "_id");
         sProjectionMap.put("name", "name");
         sProjectionMap.put("items", "items");
      
     	 // Playlist-item columns: each item links one audio (audioId) to one playlist
     	 // (playlistId), and default queries order items by seq.
     	 sProjectionMap.put("_id", "_id");
         sProjectionMap.put("seq", "seq");
         sProjectionMap.put("audioId", "audioId");

         sProjectionMap.put("playlistId", "playlistId");
	      }
	 
	    /**
	     * Static, so every instance of the provider shares it and each onCreate call replaces it;
	     * it stays null until onCreate has run.
	     */
	    private static DataBaseHelper dbHelper = null;
	    
		@Override
		public boolean onCreate() {
			 // Only the helper is built here; each data method fetches the database itself through
			 // getWritableDatabase.
			 dbHelper = new DataBaseHelper(getContext());
		        return true;
		}

		/**
		 * Resolves the URI twice: the first switch picks the table and the default sort, and the
		 * second installs the projection map plus, for single-row URIs, an _id restriction. A null
		 * or empty caller sortOrder falls back to the descending default.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			   SQLiteQueryBuilder qb=new SQLiteQueryBuilder();     
		        String orderBy;

		        switch(mUriMatcher.match(uri))
		        {
			        // Each table's collection code and item code share one case, so a single-row
			        // query gets the same table and default sort as the whole table.
			        case AUDIOS:
			        case AUDIO:
			            qb.setTables("audio");
			            if (TextUtils.isEmpty(sortOrder)) {
			                // For example, querying "audio" with no sort order yields ORDER BY
			                // title desc; the other tables sort by album, artist, name and seq.
			                orderBy = "title"+" desc";
			            } else {
			            	orderBy=sortOrder;
			            }			        
			        break;
			        case ALBUMS:
			        case ALBUM:
			        	qb.setTables("album");
			        	 if (TextUtils.isEmpty(sortOrder)) {
			                 orderBy = "album"+" desc";
			            } else {
			            	orderBy=sortOrder;
			            }	
			        break;			        
			        case ARTISTS:
			        case ARTIST:
			        	qb.setTables("artist");
			        	if (TextUtils.isEmpty(sortOrder)) {
			                 orderBy = "artist"+" desc";
			            } else {
			            	orderBy=sortOrder;
			            }	
			        break;
			        case PLAYLISTS:
			        case PLAYLIST:
			        	qb.setTables("playlist");
			        	if (TextUtils.isEmpty(sortOrder)) {
			                 orderBy = "name"+" desc";
			            } else {
			            	orderBy=sortOrder;
			            }	
			        break;
			        case PLAYLISTITEMS:
			        case PLAYLISTITEM:
			        	qb.setTables("playlistitem");
			        	if (TextUtils.isEmpty(sortOrder)) {
			                 orderBy = "seq"+" desc";
			            } else {
			            	orderBy=sortOrder;
			            }	
			        break;
			        default:
		            throw new IllegalArgumentException("query---Unknown URI: " + uri);
		        }
		        // Second match of the same URI. Both switches list the same ten codes, so an
		        // unknown URI has already thrown in the first switch.
		        switch(mUriMatcher.match(uri))
		        {
		        case AUDIOS:		        
		        	qb.setProjectionMap(sProjectionMap);
		        break;
		        case AUDIO:
		            qb.setProjectionMap(sProjectionMap);
		            // Segment 0 is the path name and segment 1 the id, so "audio/12" adds _id=12.
		            // SQLiteQueryBuilder combines this appended clause with the caller's selection
		            // using AND, and the "#" pattern guarantees the segment is numeric.
		            qb.appendWhere("_id" + "=" +uri.getPathSegments().get(1));		            
		        break;
		        case ALBUMS:		        
		        	qb.setProjectionMap(sProjectionMap);
		        break;
		        case ALBUM:
		            qb.setProjectionMap(sProjectionMap);
		            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
		        break;		       
		        case ARTISTS:
		        	qb.setProjectionMap(sProjectionMap);
			    break;
			    case ARTIST:
			        qb.setProjectionMap(sProjectionMap);
			        qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
		        break;
		        case PLAYLISTS:
		            qb.setProjectionMap(sProjectionMap);
			    break;
			        case PLAYLIST:
			            qb.setProjectionMap(sProjectionMap);
			            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			    break;
			    case PLAYLISTITEMS:
			    	qb.setProjectionMap(sProjectionMap);
			        break;
			   case PLAYLISTITEM:
				    qb.setProjectionMap(sProjectionMap);
				    qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			    break;
		        default:
		            throw new IllegalArgumentException("query---Unknown URI " + uri);	            
		        }        	        
		        // Reads also go through getWritableDatabase, the same call the write paths use.
		        SQLiteDatabase db = dbHelper.getWritableDatabase();
		        // The query passes no GROUP BY or HAVING, and orderBy is always assigned by the
		        // first switch before this point.
		        Cursor c = qb.query(db,projection,selection,selectionArgs,null,null,orderBy);
		        // Tell the cursor what uri to watch, so it knows when its source data changes
		        c.setNotificationUri (getContext().getContentResolver(), uri);
		        return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every table shares one MIME subtype, so the type only tells a cursor of many rows
			// apart from a single row; it does not say which table the URI names.
			String type=null;
	        switch (mUriMatcher.match(uri))
	        {            
	            case AUDIOS:
	            case ALBUMS:
				case ARTISTS:
				case PLAYLISTS:
				case PLAYLISTITEMS:
	                type = "vnd.android.cursor.dir/common";
	                break;
	            case AUDIO:
	            case ALBUM:
	            case ARTIST:
				case PLAYLIST:
				case PLAYLISTITEM:
	                type = "vnd.android.cursor.item/common";
	                break;	                
	            default:
	                throw new IllegalArgumentException("getType---UnKnown uri: " + uri);
	        }
	        return type;
		}

		@Override
		public Uri insert(Uri uri,ContentValues values) {
			String table=null;
			// Only collection URIs are accepted here; inserting into an item URI such as "audio/5"
			// throws.
			switch (mUriMatcher.match(uri))
	        {            
	            case AUDIOS:
	            	table = "audio";
	                break;
	            case ALBUMS:
	            	table = "album";
	                break;
				case ARTISTS:
					table = "artist";
	                break;
				case PLAYLISTS:
					table = "playlist";
	                break;
				case PLAYLISTITEMS:
					table = "playlistitem";
	                break;	              
	            default:
	                throw new IllegalArgumentException("insert---UnKnown uri: " + uri);
	        }
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        // SQLiteDatabase.insert returns -1 on failure, which fails the rowId > 0 test and
	        // leads to the SQLException below.
	        long rowId = db.insert(table, null, values); 
	        if(rowId > 0)
	        {
	            // For example, inserting into "playlist" and getting new row 8 returns and
	            // notifies "playlist/8", a URI callers can pass back to address that row.
	            Uri insertedUri = ContentUris.withAppendedId(uri,rowId);
	            getContext().getContentResolver().notifyChange(insertedUri, null);
	            return insertedUri;
	        }
	        throw new SQLException("Failed to insert row into " + uri);
		}
		
	    /**
	     * Observers of the requested URI are notified after every matched update, even when no row
	     * changed.
	     */
	    @Override  
	    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){  
	        int count;
	        String rowId;
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        
	        switch(mUriMatcher.match(uri)){
	            case AUDIOS:
	            	Log.d(TAG, "AUDIOS --- update");
	                // Collection URIs pass the caller's selection straight to SQLite, so a null
	                // selection updates every row of the table.
	                count = db.update("audio", values, selection, selectionArgs);
	                break;
	            case AUDIO:
	                // For item URIs the id is prefixed to any selection, e.g. "album/3" with
	                // "year=?" becomes "_id=3 AND (year=?)". The parentheses keep an OR inside the
	                // caller's selection from escaping the id test.
	                rowId = uri.getPathSegments().get(1);
	                count = db.update(
	                		"audio", values, 
	                    "_id"
	                    + "=" + rowId 
	                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
	                    selectionArgs);
	                break; 
	            case ALBUMS:
	            	Log.d(TAG, "ALBUMS --- update");
	                count = db.update("album", values, selection, selectionArgs);
	                break;
	            case ALBUM:
	                rowId = uri.getPathSegments().get(1);
	                count = db.update(
	                	"album", values, 
	                    "_id"
	                    + "=" + rowId 
	                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
	                    selectionArgs);
	                break;
	            case ARTISTS:
	            	Log.d(TAG, "ARTISTS --- update");
	                count = db.update("artist", values, selection, selectionArgs);
	                break;
	            case ARTIST:
	            	rowId = uri.getPathSegments().get(1);
	                count = db.update(
	                		"artist", values, 
	                    "_id"
	                    + "=" + rowId			                    
	                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
	                    selectionArgs);
	                break;
	            case PLAYLISTS:
	            	Log.d(TAG, "PLAYLISTS --- update");
	                count = db.update("playlist", values, selection, selectionArgs);
	                break;
	            case PLAYLIST:
	            	rowId = uri.getPathSegments().get(1);
	                count = db.update(
	                		"playlist", values, 
	                    "_id"
	                    + "=" + rowId			                    
	                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
	                    selectionArgs);
	                break;
	            case PLAYLISTITEMS:
	            	Log.d(TAG, "PLAYLISTITEMS --- update");
	                count = db.update("playlistitem", values, selection, selectionArgs);
	                break;
	            case PLAYLISTITEM:
	            	rowId = uri.getPathSegments().get(1);
	                count = db.update(
	                		"playlistitem", values, 
	                    "_id"
	                    + "=" + rowId			                    
	                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
	                    selectionArgs);
	                break;		                
	            default: 
	                throw new IllegalArgumentException("update---Unknown URI: " + uri);
	        }	        
	        getContext().getContentResolver().notifyChange(uri, null);
	        return count;
	    }
	  
	    /**
	     * Returns the count from the delete helpers, 0 after a whole-table wipe, and -1 for an
	     * unmatched URI; the unmatched case is logged and sends no notification.
	     */
	    @Override  
	    public int delete(Uri uri, String selection, String[] selectionArgs){
	        String rowId;
	        ContentResolver resolver = getContext().getContentResolver();  
	        SQLiteDatabase db = dbHelper.getWritableDatabase();            
	        int count = 0;

	        switch(mUriMatcher.match(uri)){
		        case AUDIOS:	        	    
		        	// When both selection and selectionArgs are null, all five tables are wiped no
		        	// matter which table the URI names, and count stays 0. An empty selection
		        	// string does not qualify for this and goes to deleteAudio instead.
		        	if ((selection==null) && (selectionArgs == null)) { 
		        		db.delete("artist", null, null);
		        		db.delete("album", null, null);
		        		db.delete("audio", null, null);
		        		db.delete("playlistitem", null, null);
		        		db.delete("playlist", null, null);
		        		break;
		        	}
		        	 Log.d(TAG,"deleteAudio");
			         // deleteAudio re-queries with this same URI and selection, so it visits
			         // exactly the audio rows this call targets and cleans their albums, artists
			         // and playlists before removing each one.
			         count=deleteAudio(uri, selection, selectionArgs);
		            
		        break;
		        case AUDIO:
		            // The path id is put in front of any caller selection, e.g. "_id=5 and
		            // (title=?)". Without a selection only the id is used.
		            rowId = "_id=" + uri.getPathSegments().get(1);
		            selection = ((selection != null && !("".equals(selection))) ? rowId + " and (" + selection + ")" : rowId );
		            count=deleteAudio(uri, selection, selectionArgs);		            
		        break;
		        case ALBUMS:
		        	// Same five-table wipe as the audio collection case.
		        	if ((selection==null) && (selectionArgs == null)) { 
		        		db.delete("artist", null, null);
		        		db.delete("album", null, null);
		        		db.delete("audio", null, null);
		        		db.delete("playlistitem", null, null);
		        		db.delete("playlist", null, null);
		        		break;
		        	}
		        	  count=deleteAlbum(uri, selection, selectionArgs);
		           
		        break;

		        case ALBUM:
		            // Same id prefixing as the audio item case, so both the helper's own query and
		            // its final delete see only this album row.
		            rowId = "_id=" + uri.getPathSegments().get(1);
		            selection = ((selection != null && !("".equals(selection))) ? rowId + " and (" + selection + ")" : rowId );
		            Log.d(TAG,"deleteAlbum");
		            count=deleteAlbum(uri, selection, selectionArgs);
		        break;
		        case ARTISTS:
		        	if ((selection==null) && (selectionArgs == null)) { 
		        		db.delete("artist", null, null);
		        		db.delete("album", null, null);
		        		db.delete("audio", null, null);
		        		db.delete("playlistitem", null, null);
		        		db.delete("playlist", null, null);
		        		break;
		        	}
		        	Log.d(TAG,"deleteArtist");
		            count=deleteArtist(uri, selection, selectionArgs);
		            
		        break;

		        case ARTIST:
		            rowId = "_id=" + uri.getPathSegments().get(1);
		            selection = ((selection != null && !("".equals(selection))) ? rowId + " and (" + selection + ")" : rowId );
		            count=deleteArtist(uri, selection, selectionArgs);
		        break;
		        case PLAYLISTS:
		        	// Wiping playlists also wipes every item and then blanks listitems on all
		        	// audio rows, so no audio keeps a reference to a deleted item.
		        	if ((selection==null)&&(selectionArgs == null)){            	
		        		db.delete("playlist", null, null);
		        		db.delete("playlistitem", null, null);
		        		clearAudiosforPlaylist(Provider.AudioColumns.CONTENT_URI);
		        		break;
		        	}	  	          
		        	Log.d(TAG,"deletePlaylist");
		        	 count=deletePlaylist(uri, selection, selectionArgs);
		        break;

		        case PLAYLIST:
		            rowId = "_id=" + uri.getPathSegments().get(1);
		            selection = ((selection != null && !("".equals(selection))) ? rowId + " and (" + selection + ")" : rowId );
		            count=deletePlaylist(uri, selection, selectionArgs);
		        break;
		        case PLAYLISTITEMS:
		        	// A wipe requested on the item table also empties the playlist table.
		        	if ((selection==null)&&(selectionArgs == null)){
		        		db.delete("playlist", null, null);
		        		db.delete("playlistitem", null, null);
		        		break;
		        	}
		        	Log.d(TAG,"deletePlaylistItem");
		        	count=deletePlaylistItem(uri, selection, selectionArgs);
		            
		        break;
		        case PLAYLISTITEM:
		            rowId = "_id=" + uri.getPathSegments().get(1);
		            selection = ((selection != null && !("".equals(selection))) ? rowId + " and (" + selection + ")" : rowId );
		            count=deletePlaylistItem(uri, selection, selectionArgs);
		        break;	            
		        default:
		            Log.d(TAG,"delete---UnKnown uri: " + uri);
		            return -1;
	        }
	        
	        // After a helper returns, the requested URI is notified; the helpers separately notify
	        // the audio, album and artist URIs they touched.
	        resolver.notifyChange(uri, null); 	      
	        return count;
	    }
	    
		/**
		 * Deletes each audio matching the selection. For each one it takes the audio off its
		 * album's list, drops the album (and the artist, if that was its last album) once no songs
		 * remain, strips the audio's playlist items, and then deletes the audio row. Returns the
		 * number of audio rows deleted.
		 */
		private int deleteAudio(Uri uri, String selection, String[] selectionArgs){
	        ContentResolver resolver = getContext().getContentResolver();
	        SQLiteDatabase db = dbHelper.getWritableDatabase();	        	       
	        int count = 0;
	        String[] projection={
          		"_id",
          		"data",
          		"albumId", 
          		"artist",
          		"listitems"
          	};
	        // The cursor is fetched through the resolver with the URI that delete() received, so
	        // an item URI keeps its _id filter here too.
	        Cursor c = resolver.query(uri, projection, selection, selectionArgs, null); 
	        int len=c.getCount();//这里并没有考虑c为null的情况
	        c.moveToFirst();					
			// The loop visits getCount() rows, stepping with moveToNext after each delete.
			for(int i=0;i<len;i++){
				long audio_id = c.getLong(c.getColumnIndex("_id"));
				long album_id = c.getLong(c.getColumnIndex("albumId"));
				String artist_name = c.getString(c.getColumnIndex("artist"));
				String list_items = c.getString(c.getColumnIndex("listitems"));					
				// rest is the album's song count after this audio is removed. For example, an
				// album with numofsongs 1 that lists only this audio returns 0, which leads to the
				// album being dropped.
				int rest = updateAlbumforDelete(Provider.AlbumColumns.CONTENT_URI, album_id, audio_id);					
				if(rest==0){
					// The artist id has to be read before the album row is deleted below, because
					// it comes from that row's artistId column.
					long artist_id = getArtistIdbyAlbumId(Provider.AlbumColumns.CONTENT_URI, album_id);
					// The artist is removed only when dropping this album leaves its numofalbums
					// at 0.
					if(updateArtistforAudioDelete(Provider.ArtistColumns.CONTENT_URI, artist_id, album_id)==0)
					  db.delete("artist","_id"+"=?",new String[]{Long.toString(artist_id)});
					db.delete("album","_id"+"=?",new String[]{Long.toString(album_id)});
				}else{
					// The album still has songs. An album named "Unknown" gets per-song artist
					// handling, because the code treats one Unknown album as shared across
					// artists, as deleteAlbumsofArtist does.
					String album_name = getAlbumByAlbumId(album_id);
					if(album_name.equals("Unknown")){
						// For a named artist, the Unknown album is taken off that artist's list,
						// and the artist is deleted if it has no albums left.
						if(!artist_name.equals("Unknown")){
							long artist_id=getArtistIdbyArtist(Provider.ArtistColumns.CONTENT_URI, artist_name);
							if(updateArtistforAudioDelete(Provider.ArtistColumns.CONTENT_URI, artist_id, album_id)==0)
								db.delete("artist","_id"+"=?",new String[]{Long.toString(artist_id)});
						}else{
							// When the artist is also "Unknown", the album is detached from it
							// only if no other song has both an Unknown artist and an Unknown
							// album.
							if(getSongsofUnknownArtistAlbum(audio_id)==0){
							  long artist_id=getArtistIdbyArtist(Provider.ArtistColumns.CONTENT_URI, artist_name);
							   if(updateArtistforAudioDelete(Provider.ArtistColumns.CONTENT_URI, artist_id, album_id)==0)
								   db.delete("artist","_id"+"=?",new String[]{Long.toString(artist_id)});
							}
						}
					}
				}			
				// Strips this audio's playlist items before the audio row goes. list_items was
				// read from the cursor earlier, so the deletes that follow do not change it.
				updatePlaylistforAudioDelete(list_items);				
			    // count adds up the rows deleted.
			    count += db.delete("audio", "_id"+"=?", new String[]{Long.toString(audio_id)});
			    c.moveToNext();
		    }
	        c.close();
	        return count;
	    }
	    
	    /**
	     * Counts audio rows whose artist and album are both "Unknown", but does not count audio_id
	     * when it is the only such row. For example, rows {7} with audio_id 7 gives 0, while rows
	     * {7,9} gives 2 even though 7 is among them.
	     */
	    private int getSongsofUnknownArtistAlbum(long audio_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	    	int rest=0;
	    	String[] projection={
	          		"_id",
	          		"artist",
	          		"album"
	          	};
	    	String selection="artist"+"=? AND "+"album"+"=?";
	    	Cursor c=resolver.query(Provider.AudioColumns.CONTENT_URI, projection, selection, new String[]{"Unknown","Unknown"}, null);
	    	int len=c.getCount();
	    	if(len>1)
	    		rest=len;
	    	else if(len==1){
	    		if(c.moveToFirst()){
	    			long id=c.getLong(c.getColumnIndex("_id"));
	    			if(id==audio_id)
	    				rest=0;
	    			else
	    				rest=1;
	    		}
	    	}	    			
	    	c.close();
	    	return rest;
	    }
	    
	    /**
	     * Removes audio_id from the album's audios list, decrements numofsongs, and writes both
	     * back; returns the resulting song count. If the id is absent, the stored count is
	     * returned unchanged, and 0 is returned when StringToList yields null. Example: numofsongs
	     * 3 with list 4,5,6, removing audio 5, gives list 4,6 and a count of 2.
	     */
	    private int updateAlbumforDelete(Uri uri, long album_id, long audio_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        int num_of_songs=0;
	        String audios=null;
	        boolean isFound=false;
	    	boolean isDeleted=false;
	        String[] projection={"_id","audios",
	        		             "numofsongs","artistId"};
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(album_id)};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		num_of_songs=c.getInt(c.getColumnIndex("numofsongs"));
	    		audios=c.getString(c.getColumnIndex("audios"));
	    	}
	    	c.close();
	    	List<Object> audios_list=ScanService.StringToList(audios);
	    	if(audios_list!=null){
	    		for(int i=0;i<audios_list.size();i++){
	    			String id_str=(String)audios_list.get(i);
	    			if(Long.parseLong(id_str)==audio_id){
	    				isFound=true;
	    				break;
	    			}
	    		}
	    		if(isFound){
	    			// List.remove(Object) takes out only the first equal string, so a duplicated
	    			// id leaves one copy in the list.
	    			audios_list.remove(Long.toString(audio_id));
	    			isDeleted=true;
	    		}
	    	
	    		if(isDeleted){
	    			num_of_songs--;
	    			audios=ScanService.ListToString(audios_list);
	    			cv.put("audios", audios);
	    			cv.put("numofsongs", num_of_songs);
	    			// The write selects this album's row by _id and replaces the list and the
	    			// count together.
	    			resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    		return num_of_songs;
	    	}
	    	return 0;    	
	    }
	    
	    /**
	     * Returns the album's artistId, or 0 when no album row has that id.
	     */
	    private long getArtistIdbyAlbumId(Uri uri, long album_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        String[] projection={"_id","artistId"};
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(album_id)};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	long artist_id=0;
	    	if(c.moveToFirst()){
	    		artist_id=c.getLong(c.getColumnIndex("artistId"));
	    	}
	    	c.close();
	    	return artist_id;
	    }
	    	
	    /**
	     * Applies the same list edit as updateAlbumforDelete to the artist's albums list and
	     * numofalbums. Returns the remaining album count, and callers delete the artist when it is
	     * 0.
	     */
	    private int updateArtistforAudioDelete(Uri uri, long artist_id, long album_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        int num_of_albums=0;
	        String albums=null;
	        boolean isFound=false;
	    	boolean isDeleted=false;
	        String[] projection={"_id","albums",
	        		             "numofalbums"};
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(artist_id)};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		num_of_albums=c.getInt(c.getColumnIndex("numofalbums"));
	    		albums=c.getString(c.getColumnIndex("albums"));
	    	}
	    	c.close();
	    	List<Object> albums_list=ScanService.StringToList(albums);
	    	if(albums_list!=null){
	    		for(int i=0;i<albums_list.size();i++){
	    			String id_str=(String)albums_list.get(i);
	    			if(Long.parseLong(id_str)==album_id){
	    				isFound=true;
	    				break;
	    			}
	    		}
	    		if(isFound){
	    			albums_list.remove(Long.toString(album_id));
	    			isDeleted=true;
	    		}
	    	
	    		if(isDeleted){
	    			num_of_albums--;
	    			albums=ScanService.ListToString(albums_list);
	    			cv.put("albums", albums);
	    			cv.put("numofalbums", num_of_albums);
	    			resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    		return num_of_albums;
	    	}
	    	return 0;    	
	    }
	    
	    /**
	     * Looks up an artist id by name from the first matching row, returning 0 if there is none.
	     */
	    private long getArtistIdbyArtist(Uri uri, String artist_name){
	    	ContentResolver resolver = getContext().getContentResolver();
	        String[] projection={"_id","artist"};
	        String selection="artist"+"=?";
	        String[] selectionArgs=new String[]{artist_name};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	long artist_id=0;
	    	if(c.moveToFirst()){
	    		artist_id=c.getLong(c.getColumnIndex("_id"));
	    	}
	    	c.close();
	    	return artist_id;
	    }
	    
	    /**
	     * Returns the album's name, or null when no album row has that id.
	     */
	    private String getAlbumByAlbumId(long album_id){
	    	 ContentResolver resolver = getContext().getContentResolver();
	         String[] projection={"_id","album"};
	         String selection="_id"+"=?";
	         String[] selectionArgs=new String[]{Long.toString(album_id)};
	         Cursor c=resolver.query(Provider.AlbumColumns.CONTENT_URI, projection, selection, selectionArgs, null);	 
	         String album=null;
	         if(c.moveToFirst()){
	        	 album=c.getString(c.getColumnIndex("album"));
	         }
	         c.close();
	         return album;
	    }
	    
	    /**
	     * Returns the playlist that owns a playlist item, or 0 if the item row is missing.
	     */
	    private long getPlaylistIdByPlaylistItemId(Uri uri, String item_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	       	String[] projection={"_id", "playlistId"};
		        String selection="_id"+"=?";
		        String[] selectionArgs=new String[]{item_id};
		    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
		    	long playlist_id=0;
		    	if(c.moveToFirst()){
		    		playlist_id=c.getLong(c.getColumnIndex("playlistId"));
		    	}
		    	c.close();
		    	return playlist_id;
		    }

	    /**
	     * For each playlist item of one audio, finds its playlist, drops the item id from that
	     * playlist's items, and then deletes the item row. The lookup has to come before the
	     * delete, because the playlist id is read from the item row.
	     */
	    private void updatePlaylistforAudioDelete(String list_items){//单个audio
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();	
	    	// A null or empty list means the audio is on no playlist, so there is nothing to do.
	    	if((list_items==null)||(list_items.length()==0))
	    		return ;
	    	List<Object> playlistitems_list=ScanService.StringToList(list_items);
	    	if(playlistitems_list!=null){			
	    		for(int i=0;i<playlistitems_list.size();i++){
	    			String id_str=(String)playlistitems_list.get(i);
	    			Long item_id=Long.parseLong(id_str);
	    			Long playlist_id=getPlaylistIdByPlaylistItemId(Provider.PlaylistItemColumns.CONTENT_URI, id_str);
	    			updatePlaylistforDelete(Provider.PlaylistColumns.CONTENT_URI, playlist_id, item_id);
	    			db.delete("playlistitem","_id"+"=?",new String[]{id_str});
	    		}					
	    	}       
	    }
	    
	    /**
	     * Reads the first matching album row for its name, artist and audios, cleans up from that
	     * row, and then deletes every album row the selection matches. An "Unknown" album is
	     * handled song by song, while any other album loses all its audios at once and is taken
	     * off its artist.
	     */
	    private int deleteAlbum(Uri uri, String selection, String[] selectionArgs){
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();			
	        ContentResolver resolver = getContext().getContentResolver();
	        long album_id=-1,artist_id=-1;
	        String audios=null;
	        // Starts as "" so the equals test below works when no row matches; in that case the
	        // named-album path runs with a null audios value.
	        String album_name="";
	        String[] projection={"_id","album",
        		                 "artistId","audios"};
	        Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);
	        if(c.moveToFirst()){
	        	album_id=c.getLong(c.getColumnIndex("_id"));
	        	artist_id=c.getLong(c.getColumnIndex("artistId"));
	        	audios=c.getString(c.getColumnIndex("audios"));
	        	album_name=c.getString(c.getColumnIndex("album"));
	        }        	
	        c.close();	        
	        if(album_name.equals("Unknown"))
	        	updateforUnknownAlbum(audios, album_id);
	        else{
	        	deleteAudiosofAlbum(audios);
	        	// Takes the album off its artist's albums list; a return of 0 means the artist has
	        	// no albums left, so it is deleted.
	        	int rest=updateArtistforAlbumDelete(Provider.ArtistColumns.CONTENT_URI, artist_id, album_id);
	        	if(rest==0){
	        		db.delete("artist","_id"+"=?",new String[]{Long.toString(artist_id)});
	        		resolver.notifyChange(Provider.ArtistColumns.CONTENT_URI, null);
	        	}
	        }        
	        // Runs after the audios and the artist are handled, using the caller's selection, so
	        // an item URI deletes just that album.
	        int count = db.delete("album", selection, selectionArgs);	        
	        resolver.notifyChange(Provider.AlbumColumns.CONTENT_URI, null);
	        return count;
	    }
	    
	    /**
	     * Works like updateArtistforAudioDelete but finds the artist by name. It returns -1 when
	     * StringToList yields null, so the caller's rest==0 test leaves the artist in place.
	     */
	    private int updateArtistforUnknownAlbum(Uri uri, String artist, long album_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        int num_of_albums=0;
	        String albums=null;
	        boolean isFound=false;
	    	boolean isDeleted=false;
	        String[] projection={"_id","albums",
	        		             "numofalbums"};
	        // Because the selection is by name, the update below applies to every artist row with
	        // that name.
	        String selection="artist"+"=?";
	        String[] selectionArgs=new String[]{artist};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		num_of_albums=c.getInt(c.getColumnIndex("numofalbums"));
	    		albums=c.getString(c.getColumnIndex("albums"));
	    	}
	    	c.close();
	    	List<Object> albums_list=ScanService.StringToList(albums);
	    	if(albums_list!=null){
	    		for(int i=0;i<albums_list.size();i++){
	    			String id_str=(String)albums_list.get(i);
	    			if(Long.parseLong(id_str)==album_id){
	    				isFound=true;
	    				break;
	    			}
	    		}
	    		if(isFound){
	    			albums_list.remove(Long.toString(album_id));
	    			isDeleted=true;
	    		}
	    	
	    		if(isDeleted){
	    			num_of_albums--;
	    			albums=ScanService.ListToString(albums_list);
	    			cv.put("albums", albums);
	    			cv.put("numofalbums", num_of_albums);
	    			resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    		return num_of_albums;
	    	}
	    	return -1;    	
	    }
	    
	    /**
	     * Deletes every audio listed on an Unknown album, one at a time: clears its playlist
	     * items, takes the album off that song's artist, deletes the artist if that was its last
	     * album, and deletes the audio. Returns the number of listed ids; the album row itself is
	     * deleted by the caller.
	     */
	    private int updateforUnknownAlbum(String audios, long album_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	        List<Object> audios_list=ScanService.StringToList(audios);
	        int count=0;
	        if(audios_list==null)
	        	return 0;
	        else
	            count = audios_list.size();
	        for(int i=0;i<count;i++){
	    		String id_str=(String)audios_list.get(i);
	    		// The "" defaults apply when the audio row is missing, in which case the playlist
	    		// step returns at once.
	    		String list_items="",artist="";
	    		String[] projection={"_id", "artist", "listitems"};
		        String selection="_id"+"=?";
		        String[] selectionArgs=new String[]{id_str};
		    	Cursor c=resolver.query(Provider.AudioColumns.CONTENT_URI, projection, selection, selectionArgs, null);
		    	if(c.moveToFirst()){
		    		list_items=c.getString(c.getColumnIndex("listitems"));
		    		artist=c.getString(c.getColumnIndex("artist"));
		    	}
		    	c.close();		    	
			    updatePlaylistforAudioDelete(list_items);
			    // This runs again for later songs of the same artist. The album is already off
			    // that artist's list by then, so the count comes back unchanged, or -1 if the
			    // artist row is gone, and the artist is not deleted a second time.
			    int rest=updateArtistforUnknownAlbum(Provider.ArtistColumns.CONTENT_URI, artist, album_id);
			    if(rest==0){			    	
		        	db.delete("artist","artist"+"=?",new String[]{artist});
		        	resolver.notifyChange( Provider.ArtistColumns.CONTENT_URI, null);	
			    }
		        db.delete("audio","_id"+"=?",new String[]{id_str});         
	        }
	        resolver.notifyChange( Provider.AudioColumns.CONTENT_URI, null);
	        return count;
	    }
	    
	    /**
	     * Returns the audio's listitems string, or "" when the audio row is missing.
	     */
	    private String getPlaylistItemsByAudioId(Uri uri, String audio_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	       	String[] projection={"_id", "listitems"};
		        String selection="_id"+"=?";
		        String[] selectionArgs=new String[]{audio_id};
		         String list_items="";
		    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
		    	if(c.moveToFirst()){	
		    		list_items=c.getString(c.getColumnIndex("listitems"));
		    	}
		    	c.close();
		    	return list_items;
		    }

	    /**
	     * Deletes the audios listed for a named album together with their playlist items, and
	     * returns how many ids were listed; albums and artists are left to the caller. The audio
	     * URI is notified once, after the loop.
	     */
	    private int deleteAudiosofAlbum(String audios){
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	        List<Object> audios_list=ScanService.StringToList(audios);
	        int count=0;
	        if(audios_list==null)
	        	return 0;
	        else
	            count = audios_list.size();
	        for(int i=0;i<count;i++){
	    		String id_str=(String)audios_list.get(i);
	    		// listitems has to be read before the audio row goes, because the playlist cleanup
	    		// needs it.
	    		String list_items=getPlaylistItemsByAudioId(Provider.AudioColumns.CONTENT_URI, id_str);
			    updatePlaylistforAudioDelete(list_items);
		        db.delete("audio","_id"+"=?",new String[]{id_str});       
	        }
	        ContentResolver resolver = getContext().getContentResolver();
	        resolver.notifyChange(Provider.AudioColumns.CONTENT_URI, null);
	        return count;
	    }
	     
	    /**
	     * Same list edit as updateArtistforAudioDelete; this copy is used when a whole album is
	     * deleted.
	     */
	    private int updateArtistforAlbumDelete(Uri uri, long artist_id, long album_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        int num_of_albums=0;
	        String albums=null;
	        boolean isFound=false;
	    	boolean isDeleted=false;
	        String[] projection={"_id","albums",
	        		             "numofalbums"};
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(artist_id)};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		num_of_albums=c.getInt(c.getColumnIndex("numofalbums"));
	    		albums=c.getString(c.getColumnIndex("albums"));
	    	}
	    	c.close();
	    	List<Object> albums_list=ScanService.StringToList(albums);
	    	if(albums_list!=null){
	    		for(int i=0;i<albums_list.size();i++){
	    			String id_str=(String)albums_list.get(i);
	    			if(Long.parseLong(id_str)==album_id){
	    				isFound=true;
	    				break;
	    			}
	    		}
	    		if(isFound){
	    			albums_list.remove(Long.toString(album_id));
	    			isDeleted=true;
	    		}
	    	
	    		if(isDeleted){
	    			num_of_albums--;
	    			albums=ScanService.ListToString(albums_list);
	    			cv.put("albums", albums);
	    			cv.put("numofalbums", num_of_albums);
	    			resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    		return num_of_albums;
	    	}
	    	return 0;    
	    }
	 
	    /**
	     * Reads the first matching artist, deletes every album on its albums list along with their
	     * songs, and then deletes all artist rows that match the selection.
	     */
	    private int deleteArtist(Uri uri, String selection, String[] selectionArgs){
	    	ContentResolver resolver = getContext().getContentResolver();
	    	String albums=null;
	    	String artist=null;
	    	long artist_id=0;
	        String[] projection={"_id","artist","albums"};
	    	Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		artist_id=c.getLong(c.getColumnIndex("_id"));
	    		albums=c.getString(c.getColumnIndex("albums"));
	    		artist=c.getString(c.getColumnIndex("artist"));
	    	}
	    	c.close();
	    	// An artist with a null albums value, or no matching row, skips the album cascade.
	    	if(albums!=null)
	    	   deleteAlbumsofArtist(albums, artist, artist_id);
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();	        
	        int count = db.delete("artist", selection, selectionArgs);
	        resolver.notifyChange(Provider.ArtistColumns.CONTENT_URI, null);
	        return count;
	    }
	    
	    /**
	     * Walks the artist's album ids. A named album is deleted with all its audios. For an
	     * "Unknown" album, only this artist's songs are removed, and the album row goes only when
	     * that empties it. Each album is then taken off the artist's list. Returns the number of
	     * ids listed, including any that were skipped.
	     */
	    private int deleteAlbumsofArtist(String albums, String artist, long artist_id){
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	ContentResolver resolver = getContext().getContentResolver();
	    	List<Object> albums_list=ScanService.StringToList(albums);
	    	int count=0;
	    	String audios=null;
	        String album=null;
	        long album_id=0;
	    	if(albums_list==null)
	    		return 0;
	    	else{
	    		count=albums_list.size();
	    		for(int i=0;i<count;i++){
	    			String id_str=(String)albums_list.get(i);
	    			String[] projection={"_id","album",
	    					             "audios"};
		        	 Cursor c=resolver.query(Provider.AlbumColumns.CONTENT_URI, projection, "_id=?", new String[]{id_str}, null);		        	 
		        	 if(c.moveToFirst()){
		        		 album_id=c.getLong(c.getColumnIndex("_id"));
		        		 audios=c.getString(c.getColumnIndex("audios"));
		        		 album=c.getString(c.getColumnIndex("album"));
		        	 }else{ // no album row with this id: nothing of it to delete
		        		 c.close();
		        		 continue;
		        	 }					 
					 c.close();					 
					 // new_audios narrows the shared Unknown album's songs down to this artist's,
					 // so other artists' songs stay on it.
					 if(album.equals("Unknown")){
						 String  new_audios=updateAudiosforUnknownAlbum(audios, artist);
						 deleteAudiosofUnknownAlbum(new_audios, album_id);
					 }else{
						 deleteAudiosofAlbum(audios);
						 db.delete("album","_id"+"=?",new String[]{id_str});
					 }
					 // Keeps the artist's albums list and numofalbums in step as each album is
					 // processed.
					 updateArtistforAudioDelete(Provider.ArtistColumns.CONTENT_URI, artist_id, album_id);
				}
				// A single notification for the album URI is sent after all albums are processed.
				resolver.notifyChange(Provider.AlbumColumns.CONTENT_URI, null);
			}
	    	return count;								
	    }
	    
	    /**
	     * Returns the ids from an Unknown album's audios string that belong to the given artist,
	     * rebuilt as "id#" pieces, or null if none match. Example: audios "4#9#" splits into "4"
	     * and "9", which Utils.stringJoin joins with ',' for the IN list; if only song 9 has this
	     * artist, the result is "9#".
	     */
	    private String updateAudiosforUnknownAlbum(String audios, String artist){
	    	ContentResolver resolver = getContext().getContentResolver();
	    	StringBuffer sb=new StringBuffer();
	    	String new_audios=null;
	    	// String.split drops the trailing empty piece after the last "#", so no empty id
	    	// enters the IN list.
	    	String audioIds=Utils.stringJoin(audios.split("#"),',');
	    	Cursor c=resolver.query(Provider.AudioColumns.CONTENT_URI, new String[]{"_id", "artist"},
	    					                             "_id"+" IN ("+audioIds+") AND "+"artist"+"=?",
	    					                             new String[]{artist}, null);
	    	// Each matching row adds its id followed by "#", in cursor order.
	    	int len=c.getCount();
	    	if(len>0){
	    		c.moveToFirst();
	    		for(int i=0;i<len;i++){
	    			long audio_id =c.getLong(c.getColumnIndex("_id"));
	    			sb.append(Long.toString(audio_id));
	    			sb.append("#");
	    			c.moveToNext();
	    		}
	    		new_audios=sb.toString();
	    	}
	    	c.close();
	    	return  new_audios;
	    }
	    
	    /**
	     * For each given audio, removes it from the Unknown album's list, deletes the album once
	     * that leaves 0 songs, strips the audio's playlist items, and deletes the audio row.
	     */
	    private void deleteAudiosofUnknownAlbum(String audios, long album_id){
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	        List<Object> audios_list=ScanService.StringToList(audios);	       
	        if(audios_list==null)
	        	return;
	        else
	        {
	        	for(int i=0;i<audios_list.size();i++){
	        		String id_str=(String)audios_list.get(i);
	        		long audio_id=Long.parseLong(id_str);
	        		// The check runs per song, so the album row goes as soon as its last song is
	        		// taken off.
	        		int rest=updateAlbumforDelete(Provider.AlbumColumns.CONTENT_URI, album_id, audio_id);
	        		if(rest==0)
	        			db.delete("album","_id"+"=?",new String[]{Long.toString(album_id)});
	        		String list_items=getPlaylistItemsByAudioId(Provider.AudioColumns.CONTENT_URI, id_str);
				    updatePlaylistforAudioDelete(list_items);
			        db.delete("audio","_id"+"=?",new String[]{id_str});       
		        }
		        ContentResolver resolver = getContext().getContentResolver();
		        resolver.notifyChange(Provider.AudioColumns.CONTENT_URI, null);
	        }	       
	    }
	
	    /**
	     * Reads the items of the first matching playlist, deletes every playlist row matching the
	     * selection, then deletes those items and removes each one from its audio's listitems.
	     */
	    private int deletePlaylist(Uri uri, String selection, String[] selectionArgs){
	    	ContentResolver resolver = getContext().getContentResolver();
	    	String items=null;
	        String[] projection={"_id","items"};
	    	Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		items=c.getString(c.getColumnIndex("items"));
	    	}
	    	c.close();	    	      
	    	SQLiteDatabase db = dbHelper.getWritableDatabase();        
	        // The items string was read before this delete, which lets the item cleanup run after
	        // the playlist row is gone.
	        int count = db.delete("playlist", selection, selectionArgs);
	        resolver.notifyChange(uri, null);
	        deleteItemsofPlaylist(Provider.PlaylistItemColumns.CONTENT_URI, items);
	        return count;	       	   
	    }
	    
	    /**
	     * For each item id, reads the item's audio, removes the item id from that audio's
	     * listitems, and deletes the item row. Returns the number of ids listed.
	     */
	    private int deleteItemsofPlaylist(Uri uri, String items){
	    	 SQLiteDatabase db = dbHelper.getWritableDatabase();
	    	 ContentResolver resolver = getContext().getContentResolver();
	        List<Object> items_list=ScanService.StringToList(items);
	        int count=0;
	        long audio_id=-1,item_id=-1;
	        if(items_list==null)
	        	return 0;
	        else
	            count = items_list.size();
	        for(int i=0;i<count;i++){
	    		String id_str=(String)items_list.get(i);
	    		 String[] projection={"_id","audioId"};
	        	 Cursor c=resolver.query(uri, projection, "_id=?", new String[]{id_str}, null);
	        	 if(c.moveToFirst()){
	        		 item_id=c.getLong(c.getColumnIndex("_id"));
	        		 audio_id=c.getLong(c.getColumnIndex("audioId"));
	        	 }
				 c.close();
				 updateAudiosforPlaylist(Provider.AudioColumns.CONTENT_URI, audio_id, item_id);
			     db.delete("playlistitem", "_id" + "=?", new String[]{id_str});	    		 
	        }
	        resolver.notifyChange(uri, null);
	        return count;
	   }
	 
	    /**
	     * Removes item_id from the audio's listitems string and returns the resolver's update
	     * count, or 0 when nothing was removed.
	     */
	    private int updateAudiosforPlaylist(Uri uri, long audio_id, long item_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(audio_id)};
	        String[] projection={"_id","listitems"};
	        String items=null;
	        boolean isExist=false;
	        int count=0;
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		items =c.getString(c.getColumnIndex("listitems"));
	    	}
	    	c.close();
	    	List<Object> items_list=ScanService.StringToList(items);
	    	if(items_list!=null){
	    		for(int i=0;i<items_list.size();i++){
	    			String id_str=(String)items_list.get(i);
	    		    if(Long.parseLong(id_str)==item_id){
	    		    	isExist=true;
	    		    	break;
	    			}
	    		}
	    		if(isExist){
	    			items_list.remove(Long.toString(item_id));
	    			items=ScanService.ListToString(items_list);
	    			cv.put("listitems", items);
	    			count=resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    	}
	        return count;
	   }
	   
	    /**
	     * Sets listitems to "" with no selection, on every row the URI's update covers; used after
	     * all playlists have been wiped.
	     */
	    private int clearAudiosforPlaylist(Uri uri){
	    ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        String items="";
	        cv.put("listitems", items);
	        int count =resolver.update(uri, cv, null, null);
	        return count;
	    }
	    
	    /**
	     * Reads the first matching item, takes it off its playlist's items and its audio's
	     * listitems, then deletes every item row that matches the selection. No notification is
	     * sent here; delete() notifies the requested URI afterwards.
	     */
	    private int deletePlaylistItem(Uri uri, String selection, String[] selectionArgs){
	       SQLiteDatabase db = dbHelper.getWritableDatabase();			
	       ContentResolver resolver = getContext().getContentResolver();
	       // These stay at -1 when no item matches, so both list updates then look up id -1.
	       long audio_id=-1,item_id=-1,playlist_id=-1;
	       String[] projection={"_id","audioId",
	    		                "playlistId"};	       
	       Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);
	       if(c.moveToFirst()){
	        	item_id=c.getLong(c.getColumnIndex("_id"));
	        	audio_id=c.getLong(c.getColumnIndex("audioId"));
	        	playlist_id=c.getLong(c.getColumnIndex("playlistId"));
	       }        	
	       c.close(); 	      
	       updatePlaylistforDelete(Provider.PlaylistColumns.CONTENT_URI, playlist_id, item_id);
	       updateAudioforDelete(Provider.AudioColumns.CONTENT_URI, audio_id, item_id);
	       int count = db.delete("playlistitem", selection, selectionArgs);
	       return count;
	    }
	    
	    /**
	     * Removes item_id from the playlist's items string and returns the resolver's update
	     * count, or 0 when the id or the list is absent. Unlike the album and artist helpers,
	     * there is no counter column to decrement.
	     */
	    private int updatePlaylistforDelete(Uri uri, long playlist_id, long item_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        String items=null;
	        int rest=0;
	        boolean isFound=false;
	    	boolean isDeleted=false;
	        String[] projection={"_id","items"};
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(playlist_id)};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		items=c.getString(c.getColumnIndex("items"));	    		
	    	}
	    	c.close();
	    	List<Object> items_list=ScanService.StringToList(items);
	    	if(items_list!=null){
	    		for(int i=0;i<items_list.size();i++){
	    			String id_str=(String)items_list.get(i);
	    			if(Long.parseLong(id_str)==item_id){
	    				isFound=true;
	    				break;
	    			}
	    		}
	    		if(isFound){
	    			items_list.remove(Long.toString(item_id));
	    			isDeleted=true;
	    		}
	    		if(isDeleted){	    		
	    			items=ScanService.ListToString(items_list);	    			
	    			cv.put("items", items);
	    			rest=resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    		return rest;
	    	}
	    	return 0;    	
	    }
	    
	    /**
	     * Same edit as updatePlaylistforDelete, applied to the audio's listitems column.
	     */
	    private int updateAudioforDelete(Uri uri, long audio_id, long item_id){
	    	ContentResolver resolver = getContext().getContentResolver();
	        ContentValues cv = new ContentValues();
	        String items=null;
	        int rest=0;
	        boolean isFound=false;
	    	boolean isDeleted=false;
	        String[] projection={"_id","listitems"};
	        String selection="_id"+"=?";
	        String[] selectionArgs=new String[]{Long.toString(audio_id)};
	    	Cursor c=resolver.query(uri, projection, selection, selectionArgs, null);
	    	if(c.moveToFirst()){
	    		items=c.getString(c.getColumnIndex("listitems"));	    		
	    	}
	    	c.close();
	    	List<Object> items_list=ScanService.StringToList(items);
	    	if(items_list!=null){
	    		for(int i=0;i<items_list.size();i++){
	    			String id_str=(String)items_list.get(i);
	    			if(Long.parseLong(id_str)==item_id){
	    				isFound=true;
	    				break;
	    			}
	    		}
	    		if(isFound){
	    			items_list.remove(Long.toString(item_id));
	    			isDeleted=true;
	    		}
	    		if(isDeleted){	    		
	    			items=ScanService.ListToString(items_list);	    			
	    			cv.put("listitems", items);
	    			rest=resolver.update(uri, cv, selection, selectionArgs);
	    		}
	    		return rest;
	    	}
	    	return 0;    	
	    }

}
