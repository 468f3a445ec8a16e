/*
 * Shows the songs of one album as a parallax list under the album cover. From it the user can
 * start playback from a row, add the album's songs to a playlist or delete the album, and a bottom
 * action bar mirrors the player. onCreate reads the album id and the '#'-separated audio ids from
 * the launching intent and builds an "_id IN (...)" query, and a CursorLoader fills the adapter
 * plus two parallel lists of paths and ids. The activity binds to PlayService and registers as its
 * event listener; events received while stopped are stored and replayed in onStart. For stream
 * type 1, volume keys drive a VolumeControlTask dialog whose value is pushed to the service and
 * the application when the key is released.
 */
package com.syrafen.hdplayer.activities;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.LastPlaylistInfo;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.SongsAdapter;
import com.syrafen.hdplayer.ui.fragments.BottomActionBarFragment;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.hdplayer.views.ParallaxScollListView;

import java.util.ArrayList;

public class AlbumListActivity extends AppCompatActivity implements PlayService.PlayerEventListener {
	private static final String TAG = "AlbumListActivity";
	private Toast toast;
	private ParallaxScollListView songsListView;
	/**
	 * Taken once from MainActivity's static accessor when the activity object is built; row clicks
	 * and the song-list check in onActivityResult go through it.
	 */
	private final MainActivity mainActivity = MainActivity.getMainActivity();
	private SongsAdapter mListAdapter = null;
	private ImageButton mBack;
	private Intent intent;
	private DefaultSetting spUtil;

	/**
	 * Read from the "_id" extra with 0 as default; used for the header artwork, the playback info
	 * and the album delete.
	 */
	private long albumId;
	/**
	 * Comma-joined audio ids, for example an "audios" extra of "12#15#20" becomes "12,15,20",
	 * giving the query "_id IN (12,15,20)".
	 */
	private String mAudioids;
	private BottomActionBarFragment mBActionbar;
	private View bottomActionBar;
	private ImageView ivCoverLayer;
	private ImageView mBackground;
	/**
	 * Set false when a loader is created and true once a non-empty result has been delivered.
	 */
	private boolean m_FinishLoaderFlag = false;
	private LoaderListener mLoader = new LoaderListener();
	/**
	 * True only between onServiceConnected and disconnect or unbind; mConnection is non-null
	 * earlier, while the bind is still pending.
	 */
	private boolean mBound;
	private PlayService playService;
	private String playing_song;
	private ServiceConnection mConnection;
	private LastPlaylistInfo mLastInfo;
	private VolumeControlTask volumeControlTask;
	/**
	 * Kept on a 0 to 100 scale; the key listener clamps every step to that range.
	 */
	private int currentVolume = 50;
	private Uri mUri = null;
	private String[] mProjection = null;
	private String mSortOrder = null;
	private String mWhere = null;
	/**
	 * Song paths in query order, null until the first non-empty load; index i matches listId[i]
	 * and list row i + 1.
	 */
	private ArrayList<String> list = null;	
	private long[] listId;
	private HDPlayerApplication app;
	/**
	 * Set while the activity is stopped so the deferred content change is drawn once in onStart
	 * instead of in the background.
	 */
	private boolean playContentChanged = false;
	private boolean activityStopped = false;

	/**
	 * A new connection object is made on each call. Events start arriving only after
	 * onServiceConnected registers this activity as listener. Clearing mConnection on disconnect
	 * makes a later unbindService skip the unbind call.
	 */
	private void bindService() {
		Intent intent = new Intent(this, PlayService.class);
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
				playService = binder.getService();
				mBound = true;
				playService.setEventListener(AlbumListActivity.this);
			}

			public void onServiceDisconnected(ComponentName arg0) {
				mBound = false;
				playService = null;
				mConnection = null;
			}
		};
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The listener is removed only when connected, because playService is still null while a bind
	 * is pending; unbinding a pending connection cancels it. Clearing the fields makes a second
	 * call do nothing.
	 */
	private void unbindService() {
		if (mConnection != null) { // bound, or still pending
			if (mBound)
				playService.rmEventListener(this);
			unbindService(mConnection);
			mConnection = null;
			mBound = false;
			playService = null;
		}
	}

	@Override
	public void PlayerEventNotify(int event, Bundle data) {
		switch (event) {
			case PlayService.PEVT_MEDIA_STATE_CHANGED: {
				final int state = (int) data.get("mediaState");
				Utils.postMainTask(new Runnable() {
					@Override
					public void run() {
						mBActionbar.updateButtonStatus(state);
						mListAdapter.notifyDataSetChanged();
					}
				});
			}
			break;
			case PlayService.PEVT_PLAY_CONTENT_CHANGED: {
				final String file = (String) data.get("mediaFileName");
				// A null file name is ignored. While stopped, only the name is kept and the flag
				// set, and onStart later redraws the bar, background and list.
				if (file != null) {
					if (!activityStopped) {
						Utils.postMainTask(new Runnable() {
							@Override
							public void run() {
								playing_song = file;
								if (bottomActionBar.getVisibility() == View.GONE) {
									bottomActionBar.setVisibility(View.VISIBLE);
								}
								Bitmap image = Utils.getArtworkBySongname(playing_song);
								if (image == null)
									image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
								mBActionbar.updateBActionBar(playing_song, image);
								Utils.LoadfastblurImage(image, 25, mBackground);
								mListAdapter.notifyDataSetChanged();
								// The bitmap is recycled right after the action bar and blur
								// loader receive it, so neither may keep using it after these
								// calls return.
								image.recycle();
							}
						});
					} else {
						playing_song = file;
						playContentChanged = true;
					}
				}
			}
			break;
			case PlayService.PEVT_VOLUME_CHANGED: {
				int volume = (int) data.get("volume");
				// A repeated report of the same level returns at once with no dialog. A new level
				// is saved in the application, the control is created if needed and the dialog is
				// shown.
				if (volume == currentVolume)
					return;
				currentVolume = volume;
				app.setVolume(currentVolume);
				initVolumeCtrl();
				showVolumeDialog(currentVolume);
			}
			break;
			case PlayService.PEVT_BUTTON_NOTIFY: {
				int ioValue = data.getInt("Button");
				switch (ioValue) {
					default:
						break;
				}
			}
		}
	}

	/**
	 * Requires volumeControlTask to be non-null, so initVolumeCtrl must run first. A task that is
	 * not running is started with 2000 and then given the value; a running task only gets the new
	 * value.
	 */
	public void showVolumeDialog(int val) {
		if (!volumeControlTask.isRunning()) {
			volumeControlTask.start(2000);
			volumeControlTask.update(val);
		} else {
			volumeControlTask.update(val);
		}
	}

	/**
	 * Cancels the task unless it is already cancelled, then drops the reference so initVolumeCtrl
	 * builds a fresh one.
	 */
	private void deinitVolumeCtrl() {
		if (volumeControlTask != null) {
			if (!volumeControlTask.isCancelled())
				volumeControlTask.cancel(true);
			volumeControlTask = null;
		}
	}

	/**
	 * Creates the task only when none exists; onFinished clears it, so the next volume key creates
	 * a new dialog.
	 */
	public void initVolumeCtrl() {
		if (volumeControlTask == null) {
			volumeControlTask = new VolumeControlTask(this);
			volumeControlTask.setOnKeyListener(keyListener);
			volumeControlTask.setFinished(onFinished);
		}
	}

	/**
	 * While the dialog has focus, each key-down moves currentVolume by 1, clamped to 0 to 100. At
	 * 100, volume-up just refreshes the dialog; at 3, volume-down gives 2. Only key-up writes the
	 * level to the service and the application, so holding a key steps the dialog without setting
	 * the output each time.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						if (currentVolume >= 100) {
							showVolumeDialog(currentVolume);
						} else {
							int value = currentVolume + 1;
							if (value >= 100)
								currentVolume = 100;
							else
								currentVolume = value;
							showVolumeDialog(currentVolume);
						}
						return true;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if (currentVolume == 0) {
							currentVolume = 0;
							showVolumeDialog(currentVolume);
						} else {
							int value = currentVolume - 1;
							if (value < 0)
								currentVolume = 0;
							else
								currentVolume = value;
							showVolumeDialog(currentVolume);
						}
						return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						playService.setVolume(currentVolume);
						Log.d(TAG, "app set volume:"+currentVolume);
						app.setVolume(currentVolume);
						return true;
				}
			}
			return false;
		}

	};

	/**
	 * Clears the reference when the dialog ends, so showVolumeDialog is never handed a finished
	 * task.
	 */
	public VolumeControlTask.OnFinished onFinished = new VolumeControlTask.OnFinished() {

		@Override
		public void onFinished() {
			volumeControlTask = null;
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: {
				// For stream type 1, volume keys open this app's dialog and the event is consumed
				// by returning true. Other stream types, or no service bound yet, go to super and
				// the system's STREAM_MUSIC control.
				if (playService != null && playService.getStreamType() == 1) {
					initVolumeCtrl();
					// Reloaded from the application on each press, so the dialog opens at the
					// stored level, not at a value left over from the key listener.
					currentVolume = app.getVolume();
					showVolumeDialog(currentVolume);
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			break;
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				if (playService != null && playService.getStreamType() == 1) {
					initVolumeCtrl();
					currentVolume = app.getVolume();
					showVolumeDialog(currentVolume);
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_albumlist);
		// Binding starts before any view work; its connection completes later, so playService may
		// still be null during the rest of onCreate.
		bindService();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		app = (HDPlayerApplication) getApplication();
		currentVolume = app.getVolume();
		spUtil = DefaultSetting.sharedSetting();
		intent = getIntent();
		albumId = intent.getLongExtra("_id", 0);
		String albumName = intent.getStringExtra("album");
		playing_song = intent.getStringExtra("playing_song");
		// The "audios" extra holds '#'-separated ids, which are joined with commas for the IN
		// clause.
		mAudioids = Utils.stringJoin(intent.getStringExtra("audios").split("#"),
				',');

		ImageButton more = findViewById(R.id.top_action_bar_more);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});

		bottomActionBar = findViewById(R.id.bottom_bar);
		bottomActionBar.setVisibility(View.GONE);
		mBActionbar = (BottomActionBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.bottomactionbar_new);
		// Play controls on the bottom bar report to MainActivity, not to this activity.
		mBActionbar.setOnBABarFragmentListener(MainActivity.getMainActivity());
		if (MainActivity.isPlay())
			mBActionbar.updateButtonStatus(Constants.MEDIA_STATE_PLAY);
		else
			mBActionbar.updateButtonStatus(Constants.MEDIA_STATE_STOP);

		mBackground = findViewById(R.id.ivBackground);
		// The background comes from the playing song's artwork, else from the restored last
		// playlist, else from the default cover, each blurred with radius 25.
		if (playing_song != null) {
			Bitmap image = Utils.getArtworkBySongname(playing_song);
			if (image == null)
				image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
			bottomActionBar.setVisibility(View.VISIBLE);
			mBActionbar.updateBActionBar(playing_song, image);
			Utils.LoadfastblurImage(image, 25, mBackground);
			image.recycle();
		} else {
			if (!handleRestorePlay()) {
				Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
				Utils.LoadfastblurImage(back, 25, mBackground);
				back.recycle();
			}
		}
		mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

		TextView track_name = findViewById(R.id.top_action_bar_track_name);
		track_name.setText(albumName);

		mBack = findViewById(R.id.top_action_bar_back);
		mBack.setOnClickListener(backClickListener);

		// The adapter starts with no cursor and empty column mappings; the loader swaps the real
		// cursor in.
		mListAdapter = new SongsAdapter(
				this,
				R.layout.songlist_cell,
				null,
				new String[] {},
				new int[] {}, 0);

		mProjection = new String[] {
				"_id",
				"data",
				"title",
				"artist",
				"sampleRate",
				"duration"
		};

		mWhere = "_id IN ("+mAudioids+")";
		mUri = Provider.AudioColumns.CONTENT_URI;
		// Songs are ordered by track number, then by title; list, listId and the rows all follow
		// this order.
		mSortOrder = "track ASC, title ASC";

		initMyLoader();

		// The header is inflated without a parent and becomes list position 0, which is why row
		// clicks subtract 1.
		View header = LayoutInflater.from(this).inflate(R.layout.album_list_cover, null);
		ivCoverLayer = header.findViewById(R.id.ivCoverBlurLayer);
		ivCoverLayer.setScaleType(ImageView.ScaleType.CENTER_CROP);
		songsListView = findViewById(R.id.FileList);
		if (songsListView != null) {
			songsListView.setZoomRatio(2.0);
			songsListView.setParallaxImageView(ivCoverLayer);
			songsListView.addHeaderView(header);
			songsListView.setAdapter(mListAdapter);
			songsListView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			songsListView.setOnItemClickListener(listViewSelectedListener);
		}
		Utils.LoadArtworkToView(albumId, ivCoverLayer);
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		activityStopped = false;
		if(playContentChanged){
			if (playing_song != null) {
				if (bottomActionBar.getVisibility() == View.GONE) {
					bottomActionBar.setVisibility(View.VISIBLE);
				}
				Bitmap image = Utils.getArtworkBySongname(playing_song);
				if (image == null)
					image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
				mBActionbar.updateBActionBar(playing_song, image);
				Utils.LoadfastblurImage(image, 25, mBackground);
				mListAdapter.notifyDataSetChanged();
				image.recycle();
			}
			playContentChanged = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityStopped = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deinitVolumeCtrl();
		unbindService();
	}

	private void initMyLoader() {
		// Uses loader id 0. initLoader reuses an existing loader with that id instead of running
		// the query again.
		getLoaderManager().initLoader(0, null, mLoader);
	}

	private class LoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			m_FinishLoaderFlag = false;
			CursorLoader mCursorLoader = new CursorLoader(AlbumListActivity.this, mUri, mProjection, mWhere, null, mSortOrder);
			Log.d(TAG, "MyLoaderListener---------->onCreateLoader");
			return mCursorLoader;
		}

		/**
		 * A result with no rows, for example after the album's songs were removed, finishes the
		 * activity with RESULT_OK. A non-empty cursor goes to the adapter, and list and listId are
		 * rebuilt from it in the same order.
		 */
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if(data != null)
			{
				if(!data.moveToFirst()){
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
					mListAdapter.swapCursor(null);
				}else{
					if (data.getCount() == 0) {
						Log.d(TAG, "LoaderListener---------->onLoadFinished count = 0");
						mListAdapter.swapCursor(null);
					} else {
						mListAdapter.swapCursor(data);
						Log.d(TAG, "LoaderListener---------->onLoadFinished data count = "+ data.getCount());
						m_FinishLoaderFlag = true;
						list = getSongListForCursor(data);
						listId = getListIdForCursor(data);
					}
				}
			}
		}

		/**
		 * Clears the adapter's cursor so it stops using the old data.
		 */
		public void onLoaderReset(Loader<Cursor> loader) {
			Log.d(TAG, "LoaderListener---------->onLoaderReset");
			mListAdapter.swapCursor(null);
		}
	}

	private void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_list, popup.getMenu());
		popup.show();
		popup.setOnMenuItemClickListener(menuItemClickListener);
	}

	private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			// "Add to playlist" passes listId to the picker. "Delete" removes the album's song
			// paths from the play queue, then deletes the album row by id; the audio rows
			// themselves are not touched here.
			switch (item.getItemId()) {
				case R.id.addtoplaylist: {
					Log.d(TAG, "add to playlist");
					Utils.startPlaylistPicker(AlbumListActivity.this, listId);
					return true;
				}
				case R.id.delete:
					Log.d(TAG, "delete......");
					MainActivity.removefromQueue(list);
					deleteItem(albumId);
					return true;
			}
			return false;
		}
	};

	private View.OnClickListener backClickListener= new View.OnClickListener() {
		public void onClick(View v) {
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}
	};

	/**
	 * For request code 100 with RESULT_OK, the bottom bar is hidden when MainActivity's current
	 * song list exists but is empty.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "onActivityResult requestCode:["+requestCode+"]resultCode:"+resultCode);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			ArrayList<String> songlist = mainActivity.getCurSongList();
			if(songlist != null){
				if(songlist.size() == 0){
					if(bottomActionBar.getVisibility() == View.VISIBLE)
						bottomActionBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Moves the cursor to its first row and reads the "data" column from every row, so afterwards
	 * the cursor sits past the last row.
	 */
	private static ArrayList<String> getSongListForCursor(Cursor cursor) {
		ArrayList<String> songsList = new ArrayList<String>();
		if(cursor != null){
			int len = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < len; i++) {
				String mAudioPath = cursor.getString(cursor.getColumnIndexOrThrow("data"));				
				songsList.add(mAudioPath);
				cursor.moveToNext();
			}
		}
		return songsList;
	}

	/**
	 * Walks the rows in the same order as getSongListForCursor, so listId[i] is the id of the song
	 * at list[i].
	 */
	private static long[] getListIdForCursor(Cursor cursor) {
		int len = cursor.getCount();
		long[] mList = new long[len];
		cursor.moveToFirst();
		for (int i = 0; i < len; i++) {
			mList[i] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));				
			cursor.moveToNext();
		}
		return mList;
	}

	public final AdapterView.OnItemClickListener listViewSelectedListener =
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
									   View view,
									   int pos,
									   long id) {
					Log.d(TAG, "pos[" + pos + "], id:" + id);
					// position 0 is the album cover header
					if(pos > 0){
						String song = list.get(pos - 1);
						if (song != null) {
							// An existing file starts playback of the whole album list from that
							// index, tagged "album_list" with the album id. A missing file shows a
							// toast; any earlier toast is cancelled so messages do not queue.
							if (Utils.fileIsExists(song)) {
								LastPlaylistInfo mInfo = new LastPlaylistInfo();
								mInfo.type = "album_list";
								mInfo.id = albumId;
								mainActivity.readyToStartPlaying(pos - 1, list, mInfo);
							} else {
								if (toast != null)
									toast.cancel();
								toast = Toast.makeText(AlbumListActivity.this, "The song is not exist.", Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					}
				}
			};

	/**
	 * Deletes from the album table by id, with the id bound as a selection argument.
	 */
	private void deleteItem(long albumId) {
		ContentResolver resolver = getContentResolver();
		String selection = "_id=?";
		String[] selectionArgs = {Long.toString(albumId)};
		resolver.delete(Provider.AlbumColumns.CONTENT_URI, selection, selectionArgs);
	}

	private void postOnMain(final Runnable run, final boolean wait) {
		final Object syncobj = new Object();
		final Runnable event = run;

		synchronized (syncobj) {
			Utils.postMainTask(new Runnable() {
				@Override
				public void run() {
					synchronized (syncobj) {
						event.run();
						syncobj.notifyAll();
					}
				}
			});
			if (wait) {
				try {
					syncobj.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the last playlist info from the settings. When the entry at the saved index is a
	 * non-empty name, it shows the bottom bar with that song and its blurred artwork and returns
	 * true; otherwise it returns false and the caller shows the default cover.
	 */
	public boolean handleRestorePlay() {
		boolean restore = false;
		mLastInfo = Utils.getLastPlaylistInfo(spUtil);
		if(mLastInfo != null){	
			String songname = mLastInfo.playlist.get(mLastInfo.index);
			if (songname != null && !songname.equals("")){
				bottomActionBar.setVisibility(View.VISIBLE);
				Bitmap image = Utils.getArtworkBySongname(songname);
				if (image == null)
					image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
				mBActionbar.updateBActionBar(songname, image);
				Utils.LoadfastblurImage(image, 25, mBackground);
				image.recycle();
				restore = true;
			}
		}
		return restore;
	}
	
}
