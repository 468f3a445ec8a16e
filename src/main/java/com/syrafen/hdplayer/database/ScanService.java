/*
 * Keeps the app's own audio, album and artist tables in step with audio files on the device. On
 * creation it starts two handler threads: a background one that runs one full scan and later
 * MediaStore diffs, and an observer one that receives file events from a recursive watcher on the
 * Music folder. A full scan loads matching MediaStore paths into songlist and adds those not yet
 * stored, then walks the Music folder for DSF and DFF files. Each add decodes the file's tags,
 * inserts an audio row marked incomplete, links or creates album and artist rows, then marks the
 * row complete.
 */
package com.syrafen.hdplayer.database;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.RecursiveFileObserver;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.mediacodec.MediaCodec;
import com.syrafen.mediacodec.SVAudioFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides functionality for scanning music files, and storing the data into the application's
 * internal database. This service runs in the background, and handles updating and rescanning
 * the internal database as needed.
 */
public class ScanService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out the LocalBinder, so a client obtains this very instance through
		// getService and calls its methods directly.
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("LocalService", "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to restart the service after it is killed, keeping the
		// watchers and observers alive.
		return START_STICKY; // run until explicitly stopped.
	}
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the instance through the
		 * binder.
		 */
		ScanService getService() {
	            // Return this instance of ScanService so clients can call public methods
	            return ScanService.this;
	        }
	}
	
	private static final String TAG = ScanService.class.getSimpleName();
	/**
	 * Fixed when the service is constructed; both the DSD walk in scanFile and the file watcher
	 * use this folder.
	 */
	private String musicPath = Environment.getExternalStorageDirectory().toString() + "/Music";
	private DSDFileObserver listener;
	private MediaObserver mediaObserver;
	
	/**
	 * Static fields belong to the class; MediaObserver posts its diffs to backHandler, and
	 * onDestroy clears both.
	 */
	private static HandlerThread backThread;
	private static Handler backHandler;
	private HandlerThread observerThread;
	private ObserverHandler observerHandler;
	/**
	 * Last list of MediaStore paths, written by scanFile and by each MediaStore diff, both on the
	 * background thread; null means the last query failed, and later diffs are then skipped.
	 */
	private ArrayList<String> songlist;
	@Override
	public void onCreate() {
		
		Log.d(TAG, "Scan service is running");
		
		// Full scan and MediaStore diffs share this looper, so a diff queued during the first scan
		// waits until that scan finishes.
		backThread = new HandlerThread("ScanServiceBackground");
		backThread.start();
		backHandler = new Handler(backThread.getLooper());
		
		// File events get their own thread, so they are handled while a long scan runs on the
		// background thread.
		observerThread = new HandlerThread("ScanServiceObserver");
		observerThread.start();
		observerHandler = new ObserverHandler(observerThread.getLooper());
		
		// Posted rather than called, so onCreate returns without waiting for the scan.
		backHandler.post(new Runnable() {
			@Override
			public void run() {
				scanFile();
			}
		});
		
		// The watcher starts only after observerHandler exists, because each of its events is
		// posted to that handler.
		listener = new DSDFileObserver(musicPath, CHANGES_ONLY);
		listener.startWatching();
		
		// Notifications arrive on the main looper, but the observer only posts work to
		// backHandler, so nothing heavy runs on the main thread.
		if (mediaObserver == null)
			mediaObserver = new MediaObserver(new Handler(getMainLooper()));
		
		// Passing true also reports changes to individual item URIs beneath the external audio
		// URI.
		getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Event sources are stopped before the threads they post to are quit.
		listener.stopWatching();
		getContentResolver().unregisterContentObserver(mediaObserver);
		
		if(backHandler != null){
			// Quitting the looper drops any scans, diffs or file events still queued.
			backThread.interrupt();
			backThread.quit();
			backThread = null;
			backHandler = null;
		}
		
		if(observerHandler != null){
			observerThread.interrupt();
			observerThread.quit();
			observerThread = null;
			observerHandler = null;
		}
	}
	
	/**
	 * Order matters: songlist must be loaded before scanMediaStoreFile reads it, and MediaStore
	 * paths are handled before the DSD walk.
	 */
	public synchronized void scanFile () {
		songlist = loadMediaStoreFile();
		scanMediaStoreFile();
		
		File mfile = new File(musicPath);
		if(mfile != null){
			scanDsdFile(mfile);
		}
	}
	
	/**
	 * Depth-first walk; an unreadable or empty folder (listFiles gives null or nothing) ends that
	 * branch. Only DFF and DSF files are taken here, since other formats come from MediaStore.
	 */
	private void scanDsdFile(File root){
		File[] files = root.listFiles();
		if(files == null || files.length == 0){
			return;
		}
		
		for(File f : files){
            if(f.isDirectory()){
            	
            	scanDsdFile(f);
            }else{
            	String fileName = f.getPath();
            	if(fileName != null && checkIsDsdFile(fileName)){
            		// checkAudioisExist itself deletes and re-adds a row still marked incomplete
            		// and then reports true, so such a file is not added a second time here.
            		if(!checkAudioisExist(fileName)){
            			addAudio(fileName);
            		}
            	}
               
            }
        }
	}
	
	/**
	 * When the database file cannot be opened, every path is added without a lookup.
	 */
	private void scanMediaStoreFile(){
		boolean db_exist = checkDataBase();
		if(songlist != null && songlist.size() > 0){
			for(String songname : songlist){	
				
				if(db_exist) {
					if(!checkAudioisExist(songname)){
						addAudio(songname);
					}
				}else{
					addAudio(songname);
				}
			}
		}
	}
	
	/**
	 * The audio row is inserted with complete set to N and only marked Y at the end, so if a later
	 * step fails the next checkAudioisExist for that path finds N, deletes the row and adds it
	 * again. A null from getMusicInfo inserts nothing.
	 */
	private synchronized void addAudio(String fileName){
		
		MetaData meta = getMusicInfo(fileName);
		if(meta != null){
			
			long audio_id = insertAudioToDB(Provider.AudioColumns.CONTENT_URI, meta);
			// Albums are matched by name alone, so tracks sharing an album name share one album
			// row.
			long album_id = checkAlbumisExist(ScanService.this, meta.mAlbum);
			if( album_id < 0 ){
				album_id = insertAlbumToDB(Provider.AlbumColumns.CONTENT_URI, meta);
			}
			
			// Links the new audio row to its album before the album and artist lists are updated.
			updateAudioforAdd(Provider.AudioColumns.CONTENT_URI, album_id,  audio_id);
			
			// Artists are matched by name alone, like albums.
			long artist_id = checkArtistisExist(ScanService.this, meta.mArtist);
			if( artist_id < 0 ){
				artist_id = insertArtistToDB(Provider.ArtistColumns.CONTENT_URI, meta);
			}
			
			
			// The album gets this audio id in its list and takes this artist id; the artist then
			// gets this album id in its list.
			updateAlbumforAdd(Provider.AlbumColumns.CONTENT_URI, artist_id, audio_id, album_id);
			updateArtistforAdd(Provider.ArtistColumns.CONTENT_URI, album_id, artist_id);
			
			// Final step: only a row that reached here carries complete = Y.
			updateAudioCompleteforAdd(Provider.AudioColumns.CONTENT_URI, audio_id);
			
		}
	}

	/**
	 * Takes the text after the last dot, lowercased. "/Music/Track.DSF" gives "dsf" and matches; a
	 * name without a dot gives the whole lowercased path; "/a.b/song" gives "b/song" and does not
	 * match.
	 */
	private boolean checkIsDsdFile(String fName){
		boolean isDsdFile;

		// Get extension of file name.
		String extension = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if( extension.equals("dff") || extension.equals("dsf")){
			isDsdFile = true;
		}else{
			isDsdFile = false;
		}
		
		return isDsdFile;
	}
	
	/**
	 * Returns null when the codec cannot open the file or the duration is 3 seconds or less;
	 * otherwise fills every field, with the year fixed at 0.
	 */
	private MetaData getMusicInfo(String fName){
		MetaData meta = new MetaData();

		MediaCodec mDecode = new MediaCodec();
		SVAudioFormat inputFormat = mDecode.open(fName, 0, 0);
		
		if( inputFormat == null ){
			meta = null;
		}else{
			
			meta.mDuration =  mDecode.getDurationInSec();
			// Clips of 3 seconds or less are rejected, so addAudio stores nothing for them.
			if(meta.mDuration <= 3){
				meta = null;
			}else{
				meta.mSampleRate = mDecode.fileSampleRate();
				meta.mBitsDepth = mDecode.fileBitsPerSample();
				
				meta.mTitle = mDecode.getTitle();
				
				meta.mAlbum = mDecode.getAlbum();
				meta.mArtist = (String)mDecode.getInfoFor(MediaCodec.MediaInfoKey.ArtistTitle);
				meta.mData = mDecode.getFileName();
				meta.mYear = 0;
				// Track text "3/12" gives track 3 of 12; "7" gives 7 for both fields; "x/12" gives
				// 0 of 12; three or more parts, such as "1/2/3", give 0 for both.
				String trackParts[] = mDecode.getTrack().split("/");
				if(trackParts.length == 2) {
					if(Utils.isNumeric(trackParts[0]))
						meta.mTrack = Integer.parseInt(trackParts[0]);
					else
						meta.mTrack = 0;
					if(Utils.isNumeric(trackParts[1]))
						meta.mTotalTrack = Integer.parseInt(trackParts[1]);
					else
						meta.mTotalTrack = 0;
				} else if (trackParts.length == 1) {
					if(Utils.isNumeric(trackParts[0])) {
						meta.mTrack = Integer.parseInt(trackParts[0]);
						meta.mTotalTrack = Integer.parseInt(trackParts[0]);
					} else {
						meta.mTrack = 0;
						meta.mTotalTrack = 0;
					}
				} else {
					meta.mTrack = 0;
					meta.mTotalTrack = 0;
				}
				// Embedded art is scaled to 512 by 512 unless it is missing or the album is named
				// "Unknown"; then the bundled cover is used instead.
				Bitmap artwork = mDecode.getAlbumArtwork();
				
				Bitmap bmp;
				if( artwork != null && !meta.mAlbum.equals("Unknown") ){
					bmp = Utils.scaleBitmapImage(artwork, 512, 512);
				}else{
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.cover_512x512);
				}

		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		        // Only the PNG bytes are kept, so the bitmap is recycled right after compressing.
		        bmp.recycle();
		        
		        meta.mArtwork = stream.toByteArray();
				
		        try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
	        if( mDecode != null )
	        	mDecode.close();
		}
	
		return meta;
	}

	/**
	 * The row id is read from the last segment of the URI the provider returns. The row starts
	 * with complete = N until updateAudioCompleteforAdd runs.
	 */
	private long insertAudioToDB(Uri uri, MetaData meta){
		ContentResolver resolver = getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("data", meta.mData);
		cv.put("title", meta.mTitle);
		cv.put("duration", meta.mDuration);
		cv.put("artist", meta.mArtist);
		cv.put("album", meta.mAlbum);
		cv.put("track", meta.mTrack);
		cv.put("totalTrack", meta.mTotalTrack);
		cv.put("sampleRate", meta.mSampleRate);
		cv.put("complete", "N");
		
		Uri insertedUri = resolver.insert(uri, cv);
		
		long id = ContentUris.parseId(insertedUri);
		
		return id;
	}
	
	/**
	 * Artwork bytes and year are stored on the album row only when the album is first created;
	 * later tracks of the same album do not replace them.
	 */
	private long insertAlbumToDB(Uri uri, MetaData meta){
		ContentResolver resolver = getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("album", meta.mAlbum);
		cv.put("art", meta.mArtwork);
		cv.put("year", meta.mYear);
		
		Uri insertedUri = resolver.insert(uri, cv);
		
		long id = ContentUris.parseId(insertedUri);
		
		return id;
	}
	
	private long insertArtistToDB(Uri uri, MetaData meta){
		ContentResolver resolver = getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("artist", meta.mArtist);
		
		Uri insertedUri = resolver.insert(uri, cv);
		
		long id = ContentUris.parseId(insertedUri);
		
		return id;
	}
	
	/**
	 * Returns the number of rows updated, which callers ignore.
	 */
	private int updateAudioforAdd(Uri uri, long album_id, long audio_id){
		ContentResolver resolver = getContentResolver();
		
		String selection = "_id=?" ;
		String[] selectionArgs = new String[] { Long.toString(audio_id) };
		
		ContentValues cv = new ContentValues();
		cv.put("albumId", album_id);
		int count = resolver.update(uri, cv, selection, selectionArgs);
		return count;
	}
	
	/**
	 * The audios column holds ids joined by "#" with a trailing separator. With audios "4#9#",
	 * numofsongs 2 and audio 12, the row becomes "4#9#12#" and 3. When no album row matches, the
	 * count starts at 0 and the list starts empty.
	 */
	private int updateAlbumforAdd(Uri uri, long artist_id, long audio_id, long album_id){
		ContentResolver resolver = getContentResolver();
		
		ContentValues cv = new ContentValues();
		String selection = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(album_id) };
		String[] projection = new String[] { "_id", "artistId", "numofsongs", "audios" };
		
		Cursor c = null;
		int count = 0;
		int num_of_songs = 0;
		String audios = null;
		
		boolean isExist = false;
		boolean isAdded = false;
		
		c = resolver.query(uri, projection, selection, selectionArgs, null);
		if( c.moveToFirst() ){
			num_of_songs = c.getInt(c.getColumnIndex("numofsongs"));
			audios = c.getString(c.getColumnIndex("audios"));
		}
		c.close();
		
		List<Object> audios_list =  StringToList(audios);
		if(audios_list != null ){
			for(int i = 0; i < audios_list.size(); i++){
				String id_str = (String) audios_list.get(i);
				// Ids are compared as numbers, so a stored "12" matches audio id 12.
				if( Long.parseLong(id_str) == audio_id ){
					isExist = true;
					break;
				}					
			}
			
			if(!isExist){
				audios_list.add(Long.toString(audio_id));
				isAdded = true;
			}
		}else{
			audios_list = new ArrayList<>();
			audios_list.add(Long.toString(audio_id));
			isAdded = true;
		}

		// An id already listed changes neither the list nor the count.
		if(isAdded){
			num_of_songs += 1;
			audios = ListToString(audios_list);
			cv.put("audios", audios);
			cv.put("numofsongs", num_of_songs);
		}
		
		// artistId is written on every call, so the album takes the artist of the most recently
		// added track.
		cv.put("artistId", artist_id);
		count = resolver.update(uri, cv, selection, selectionArgs);
			
		return count;
	}
	
	/**
	 * Same list scheme as updateAlbumforAdd for the artist's albums, but the row is only updated
	 * when the album id was not yet listed; otherwise 0 is returned.
	 */
	private int updateArtistforAdd(Uri uri, long album_id, long artist_id){
		ContentResolver resolver = getContentResolver();
		
		ContentValues cv = new ContentValues();
		String selection = "_id=?";
		String[] selectionArgs = new String[] {Long.toString(artist_id)};
		String[] projection = new String[] { "_id", "numofalbums", "albums" };
		
		Cursor c = null;
		int count = 0;
		int num_of_albums = 0;
		String albums = null;
		
		boolean isExist = false;
		boolean isAdded = false;
		
		c = resolver.query(uri, projection, selection, selectionArgs, null);
		if( c.moveToFirst() ){
			num_of_albums = c.getInt(c.getColumnIndex("numofalbums"));
			albums = c.getString(c.getColumnIndex("albums"));
			
		}
		c.close();
		
		List<Object> albums_list =  StringToList(albums);
		if(albums_list != null ){
			for(int i = 0; i < albums_list.size(); i++){
				String id_str = (String) albums_list.get(i);
				if( Long.parseLong(id_str) == album_id ){
					isExist = true;
					break;
				}					
			}
			
			if(!isExist){
				// The Long is added directly; ListToString writes it the same way as the string
				// entries.
				albums_list.add(album_id);
				isAdded = true;
			}
		}else{
			albums_list = new ArrayList<>();
			albums_list.add(album_id);
			isAdded = true;
		}

		if(isAdded){
			num_of_albums += 1;
			albums = ListToString(albums_list);
			cv.put("albums", albums);
			cv.put("numofalbums", num_of_albums);
			count = resolver.update(uri, cv, selection, selectionArgs);
		}
		
		return count;
	}
	
	/**
	 * Marks the audio row complete, the last step of addAudio.
	 */
	private int updateAudioCompleteforAdd(Uri uri, long audio_id){
		ContentResolver resolver = getContentResolver();
		
		String selection = "_id=?" ;
		String[] selectionArgs = new String[] { Long.toString(audio_id) };
		
		ContentValues cv = new ContentValues();
		cv.put("complete", "Y");
		int count = resolver.update(uri, cv, selection, selectionArgs);
		
		return count;
	}
	
	/**
	 * This function tests whether audio already exists in database.
	 * An entry that was not completely added is deleted and added again.
	 * 
	 * @param data Complete path of audio file.
	 * @return True: if audio is already in table, False: if audio is NOT in table.
	 */
	 private boolean checkAudioisExist(String data){
		boolean isExist = false;
	
		ContentResolver resolver = getContentResolver();
		Cursor c = null;
		String selection  = "data=?";
		String[] selectionArgs = new String[] { data };
		String[] projection = new String[] { "_id", "data", "complete"};
		
		c = resolver.query(Provider.AudioColumns.CONTENT_URI, projection, selection, selectionArgs, null);
		if(c != null){
			if( c.getCount() > 0 ){
				isExist = true;
				if(c.moveToFirst()){
					// addAudio does not call checkAudioisExist, so this delete and re-add happens
					// once per call. True is still returned, so callers skip their own add.
					if (c.getString(c.getColumnIndex("complete")).equals("N")) {
						Log.d(TAG, data + ":not complete, add again!");
						deleteAudio(data);
						addAudio(data);
					}
				}
			}	
			
			c.close();
		}
	
		return isExist;
	}
	
	/**
	 * Check whether album already exists in database.
	 * 
	 * @param album Album name.
	 * @return Album id, return value will be negative value if album is not in table.
	 */
	private long checkAlbumisExist(Context ctx, String album){
		// Gives the _id of the first row with this name, or -1 when none matches or the query
		// returns null; addAudio tests for a negative value.
		long album_id = -1;
		
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = null;
		String selection = "album=?";
		String[] selectionArgs = new String[] { album };
		String[] projection = new String[] { "_id",
				"album" };
	
		c = resolver.query(Provider.AlbumColumns.CONTENT_URI,
				projection, selection, selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0) {
				if(c.moveToFirst()){
					album_id = c.getLong(c.getColumnIndexOrThrow("_id"));
				}
				c.close();
			}else{
				c.close();
			}
		}
		
		return album_id;
	}
	
	private long checkArtistisExist(Context ctx, String artist){
		long artist_id = -1;
		
		ContentResolver resolver = ctx.getContentResolver();
		Cursor c = null;
		String selection = "artist=?";
		String[] selectionArgs = new String[] { artist };
		String[] projection = new String[] { "_id",
				"artist" };
	
		c = resolver.query(Provider.ArtistColumns.CONTENT_URI,
				projection, selection, selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0) {
				if(c.moveToFirst()){
					artist_id = c.getLong(c.getColumnIndexOrThrow("_id"));
				}
				c.close();
			}else{
				c.close();
			}
		}
		
		return artist_id;
	}
	
	/**
	 * Each non-null, non-empty element is followed by "#", so [4, 9] becomes "4#9#" and an empty
	 * or null list becomes "".
	 */
	public static final String SEP = "#";
	public static String ListToString(List<Object> list) {
		StringBuffer sb = new StringBuffer();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) != null && list.get(i) != "") {
					sb.append(list.get(i));
					sb.append(SEP);
				}
			}
		}

		return sb.toString();
	}
	
	/**
	 * Null or empty text gives null, which callers treat as no list yet. Splitting drops trailing
	 * empty parts, so "4#9#" gives ["4", "9"].
	 */
	public static List<Object> StringToList(String listText) {
		List<Object> list = null;

		if (listText != null && !listText.equals("")) {
			list = new ArrayList<>();
			String[] text = listText.split(SEP);
			for (String str : text) {
				list.add(str);
			}
		}

		return list;
	}
	
	/**
	 * Existence is tested by opening the file read-only; true only when it opens, and the handle
	 * is closed at once. A failed open is logged.
	 */
	public boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		
		try{
			checkDB = SQLiteDatabase.openDatabase(getDatabasePath( "hdplayer_audio.db" ).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			Log.d(TAG,"database is not exist");
		}
		
		if(checkDB!=null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
		
	}
	
	/**
	 * Deletes by file path from the audio table.
	 */
	private synchronized void deleteAudio(String fileName){
		ContentResolver resolver = getContentResolver();

		String selection = "data=?";
		String[] selectionArgs = new String[] {fileName};

		resolver.delete(Provider.AudioColumns.CONTENT_URI, selection, selectionArgs);
	}
	
	
	/**
	 * Used by the observer thread; paths that are not DFF or DSF are ignored.
	 */
	private synchronized void addDsdFile(String fileName){
		
		if(fileName != null && checkIsDsdFile(fileName)){
			if(!checkAudioisExist(fileName)){
				addAudio(fileName);
			}
		}	
	}
	
	/**
	 * A row still marked incomplete is first re-added inside checkAudioisExist and then removed
	 * here.
	 */
	private synchronized void deleteDsdFile(String fileName){
		if(fileName != null && checkIsDsdFile(fileName)){
			if(checkAudioisExist(fileName)){
				deleteAudio(fileName);
			}
		}
	}
	
	/**
	 * Queries external audio for six MIME types, sorted by title key, and keeps only paths that
	 * are existing regular files. Returns null when the query gives no cursor and an empty list
	 * when nothing matches.
	 */
	private ArrayList<String> loadMediaStoreFile(){
		ContentResolver cRes = getContentResolver();
		ArrayList<String> list = new ArrayList<>();

		String[] projection = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.MIME_TYPE,
		};
		
		String selection = "(" + MediaStore.Audio.Media.MIME_TYPE + "=?" + " OR " + MediaStore.Audio.Media.MIME_TYPE + "=?" + " OR "
				+ MediaStore.Audio.Media.MIME_TYPE + "=?" + " OR " + MediaStore.Audio.Media.MIME_TYPE + "=?" + " OR "
				+ MediaStore.Audio.Media.MIME_TYPE + "=?" + " OR " + MediaStore.Audio.Media.MIME_TYPE + "=?" + ")";
		String[] selectionArgs = {"audio/flac", "audio/mpeg", "audio/x-wav", "audio/wav",
				"audio/mp4", "audio/quicktime"};
		// How the results should be sorted
		String order = MediaStore.Audio.Media.TITLE_KEY;
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor c = null;
		c = cRes.query(uri, projection, selection, selectionArgs, order);

		if (c == null) {
			  // An error occurred.
			list = null;
		}else if(c != null){
			if(c.moveToFirst()){
				do{
					String fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					
					File file = new File(fileName);
					if(file.isFile()){
						list.add(fileName);
					}
				}while(c.moveToNext());
			}
			c.close();
		}
		
		return list;
	}

	
	class ObserverHandler extends Handler {
		
		public ObserverHandler() {
			super();
		}
		
		public ObserverHandler(Looper looper) {
			super(looper);
		}
		
		@Override
        public void handleMessage(Message inputMessage) {
			
			// obj carries the path and what carries the event code, both as posted by
			// DSDFileObserver.onEvent.
			String absolute_path = (String)inputMessage.obj;
			Log.d(TAG, "handleMessage......");
			
			 switch (inputMessage.what) {
	         
	            // A move out of the watched tree counts as a delete, and a move in counts as a
	            // create. A rename inside the tree is therefore a delete followed by an add. A file
	            // still empty when created is added once its write is closed.
	            case FileObserver.MOVED_FROM:
	            case FileObserver.DELETE:{
			 			Log.d(TAG, "deleteDsdFile:" + absolute_path);
			 			deleteDsdFile(absolute_path);
			 			break;
	            }
	         
	            case FileObserver.MOVED_TO:
	            case FileObserver.CREATE:
	            case FileObserver.CLOSE_WRITE:{
	            	 	Log.d(TAG, "addDsdFile:" + absolute_path);
	            	 	addDsdFile(absolute_path);
	            	 	break;
	        	 }
	            default:
	               break;
			 }
		}
				    
	}

	/**
	 * Turns MediaStore change notifications into diff runs on the background thread.
	 */
	class MediaObserver extends ContentObserver {
	    public MediaObserver(Handler handler) {
	        super(handler);
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        // Forwards to the two-argument form so both callbacks post the same work.
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
	        // The URI is ignored; each notification queues one full diff, so a burst of
	        // notifications queues several diffs that run in turn.
	        backHandler.post(updateMedia);
	    }

	    private Runnable updateMedia = new Runnable() {
	        public void run() {

	            // A failed reload skips the diff, and songlist keeps that result. For example,
	            // old [a, b] and new [b, c] give removed [a] and added [c].
	            if(songlist != null) {
	                // The old list is copied before songlist is replaced by the reload.
	                ArrayList<String> oldlist = new ArrayList<>(songlist);
	                songlist = loadMediaStoreFile();
                    if( songlist != null) {
                        ArrayList<String> newlist = new ArrayList<>(songlist);
                        ArrayList<String> removed = new ArrayList<>(oldlist);
                        ArrayList<String> added = new ArrayList<>(newlist);

                        removed.removeAll(newlist);
                        added.removeAll(oldlist);

                        for (String songname : removed) {
                            Log.e(TAG, "Removed=> " + songname);
                            // A removed path is only deleted when the table holds it.
                            if(checkAudioisExist(songname)){
                                deleteAudio(songname);
                            }
                        }

                        for (String songname : added) {
                            Log.e(TAG, "Added => " + songname);
                            // An added path is skipped when the table already holds it, for
                            // example from the first scan.
                            if(!checkAudioisExist(songname)){
                                addAudio(songname);
                            }
                        }
                    }
	            }
	        }
	    };
	}

	/**
	 * Mask handed to the watcher; OPEN, DELETE_SELF and MOVE_SELF are included but onEvent acts on
	 * none of them.
	 */
	public static int CHANGES_ONLY = FileObserver.OPEN | FileObserver.MOVED_FROM
		    | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE
		    | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF | FileObserver.CLOSE_WRITE;
	
	/**
	 * Forwards file events under the Music folder to ObserverHandler, so database work runs on the
	 * observer thread and not on the watcher's callback.
	 */
	class DSDFileObserver extends RecursiveFileObserver {
		public DSDFileObserver(String path) {
		    this(path, ALL_EVENTS);
		}
		
		public DSDFileObserver(String path, int mask) {
		    super(path, mask);
		}		
		
		@Override
		public void onEvent(int event, String path){
			// Drops flag bits outside ALL_EVENTS so the cases below match plain event codes.
			event &= ALL_EVENTS;
			switch(event){
				case FileObserver.CREATE:
				case FileObserver.CLOSE_WRITE:
				case FileObserver.MOVED_TO:{
					Log.d(TAG, "add---path:" + path);
					// CREATE, CLOSE_WRITE and MOVED_TO lead to an add; other event codes not
					// listed below are ignored.
					observerHandler.obtainMessage(event, path).sendToTarget();
					break;
				}
				case FileObserver.DELETE:
				case FileObserver.MOVED_FROM:{
					Log.d(TAG, "delete---path:" + path);
					observerHandler.obtainMessage(event, path).sendToTarget();
					break;
				}
			}
		}	
	}
}
