/*
 * Shows the songs of one playlist and keeps a bottom player bar and blurred background in step
 * with the playback service. A CursorLoader reads the playlist item rows for the playlist id taken
 * from the launching intent, ordered by seq. The rows feed the list adapter, and `list` holds the
 * matching file paths that a row tap hands to MainActivity. The activity binds to PlayService in
 * onCreate and registers itself as event listener once connected. While stopped, a content change
 * is only recorded and is redrawn in onStart; volume events and volume keys drive a
 * VolumeControlTask dialog whose key listener keeps the volume within 0 to 100.
 */
package com.syrafen.hdplayer.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.LastPlaylistInfo;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.PlaylistItemsAdapter;
import com.syrafen.hdplayer.ui.fragments.BottomActionBarFragment;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.Utils;

import java.util.ArrayList;

public class PlaylistListActivity extends AppCompatActivity implements
		PlayService.PlayerEventListener {
	private final static String TAG = "PlaylistListActivity";
	private ListView songsListView = null;
	/**
	 * Static, so every instance of this activity shares it; set in onCreate and used in the loader
	 * filter, the delete and add menu actions and the LastPlaylistInfo built on a row tap.
	 */
	private static long mPlaylistId = -1;
	
	/**
	 * Captured when the instance is constructed; supplies the current song list and starts
	 * playback for a tapped row.
	 */
	private MainActivity mainActivity = MainActivity.getMainActivity();
	private PlaylistItemsAdapter mListAdapter = null;
	private LoaderListener mLoader = new LoaderListener();

	private Uri mUri = null;
	private String[] mProjection = null;
	private String mWhere = null;
	private Intent intent;
	private String mSortOrder = null;
	/**
	 * Holds the file paths in the same seq order as the adapter's cursor, so a list position
	 * indexes it directly; null until the first non-empty load.
	 */
	private ArrayList<String> list = null;

	private PlayService playService;
	private boolean mBound;
	private ServiceConnection mConnection;

	private BottomActionBarFragment mBActionbar;
	private String playing_song;
	private HDPlayerApplication app;
	private Toast toast;
	private DefaultSetting spUtil;

	private View bottomActionBar;
	private ImageButton mBack;
	private ImageView mBackground;

	private String mPlaylisName;

	/**
	 * Kept on a 0 to 100 scale by the key listener's clamping; onCreate overwrites the default
	 * with the application's stored volume.
	 */
	private int currentVolume = 50;
	private VolumeControlTask volumeControlTask;

	// Use to record state of "Playing Content Change"
	private boolean playContentChanged = false;
	/**
	 * Set in onStop and cleared in onStart; while true, a content change only updates playing_song
	 * and raises playContentChanged instead of touching views.
	 */
	private boolean activityStopped = false;
	
	private LastPlaylistInfo mLastInfo;

	/**
	 * Binding is asynchronous, so playService stays null and events are not delivered until
	 * onServiceConnected runs and registers this activity as listener.
	 */
	private void bindService() {
		Intent intent = new Intent(PlaylistListActivity.this, PlayService.class);
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
				playService = binder.getService();
				mBound = true;
				playService.setEventListener(PlaylistListActivity.this);
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mBound = false;
				playService = null;
				// Clearing the connection here makes a later unbindService call skip both the
				// listener removal and the unbind.
				mConnection = null;
			}
		};
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		// The listener is removed only when connected, because playService is still null while the
		// bind is pending.
		if (mConnection != null) { // bound, or still pending
			if (mBound)
				playService.rmEventListener(PlaylistListActivity.this);
			unbindService(mConnection);
			mConnection = null;
			mBound = false;
			playService = null;
		}
	}

	@Override
	public void PlayerEventNotify(int event, Bundle data) {
		switch (event) {
		// playback state changed
		case PlayService.PEVT_MEDIA_STATE_CHANGED:
			// The bundle must carry "mediaState" as an Integer; a missing key fails when it is
			// unboxed.
			final int state = ((Integer) data.get("mediaState")).intValue();
			Utils.postMainTask(new Runnable() {

				@Override
				public void run() {
					mBActionbar.updateButtonStatus(state);
					mListAdapter.notifyDataSetChanged();
				}
			});
			break;

		// playing file changed
		case PlayService.PEVT_PLAY_CONTENT_CHANGED:
			final String file = (String) data.get("mediaFileName");
			if (file != null) {
				// In the foreground the views update through a posted runnable; when stopped,
				// onStart later applies the recorded file with the same steps.
				if (!activityStopped) {
					Utils.postMainTask(new Runnable() {

						@Override
						public void run() {
							playing_song = file;
							if (bottomActionBar.getVisibility() == View.GONE)
								bottomActionBar.setVisibility(View.VISIBLE);

							Bitmap image = Utils
									.getArtworkBySongname(playing_song);
							// Songs without embedded artwork fall back to the bundled cover
							// drawable for both the bar and the blurred background.
							if (image == null)
								image = BitmapFactory.decodeResource(
										getResources(), R.drawable.cover);
							mBActionbar.updateBActionBar(playing_song, image);
							Utils.LoadfastblurImage(image, 25, mBackground);
							mListAdapter.notifyDataSetChanged();
							image.recycle();
						}
					});
					
				} else {
					playing_song = file;
					playContentChanged = true;
				}
			}
			break;

		// hardware button event
		case PlayService.PEVT_BUTTON_NOTIFY:
			int ioValue = data.getInt("Button");
			switch (ioValue) {
			default:
				break;
			}
			break;
			
		// volume changed
		case PlayService.PEVT_VOLUME_CHANGED:
			int volume = (Integer) data.get("volume");
			// Acts only on a real change, so a repeated report of the same volume shows no dialog;
			// initVolumeCtrl comes first because showVolumeDialog needs a task.
			if (volume != currentVolume) {
				currentVolume = volume;
				app.setVolume(currentVolume);
				initVolumeCtrl();
				showVolumeDialog(currentVolume);
			}
			break;
		}
	}
	
	/**
	 * Requires a non-null volumeControlTask, so callers run initVolumeCtrl first; a task that is
	 * not running is started with 2000 before the value is shown.
	 */
	public void showVolumeDialog(int val) {
		if (!volumeControlTask.isRunning()) {
			volumeControlTask.start(2000);
			volumeControlTask.update(val);
		} else {
			volumeControlTask.update(val);
		}
	}

	private void deinitVolumeCtrl() {
		// Cancels a task that is still live and drops the reference so the next initVolumeCtrl
		// builds a new one.
		if (volumeControlTask != null) {
			if (!volumeControlTask.isCancelled())
				volumeControlTask.cancel(true);
			volumeControlTask = null;
		}
	}
	
	public void initVolumeCtrl() {
		// Creates the task only once; the onFinished callback nulls the field so the next volume
		// key builds a fresh task.
		if (volumeControlTask == null) {
			volumeControlTask = new VolumeControlTask(PlaylistListActivity.this);
			volumeControlTask.setOnKeyListener(keyListener);
			volumeControlTask.setFinished(onFinished);
		}
	}
	
	/**
	 * Key down moves the volume one step and clamps it, e.g. 99 up gives 100, and a further up at
	 * 100 only shows 100 again. Key up sends the value to the service and the application, so a
	 * held key is applied once, on release.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP: {
					if (currentVolume >= 100) {
						showVolumeDialog(currentVolume);
						return true;
					}
					int newVol = currentVolume + 1;
					if (newVol >= 100) {
						currentVolume = 100;
					} else {
						currentVolume = newVol;
					}
					showVolumeDialog(currentVolume);
				}
					return true;

				case KeyEvent.KEYCODE_VOLUME_DOWN: {
					if (currentVolume == 0) {
						showVolumeDialog(currentVolume);
						return true;
					}

					int newVol = currentVolume - 1;
					if (newVol < 0) {
						currentVolume = 0;
					} else {
						currentVolume = newVol;
					}
					showVolumeDialog(currentVolume);
				}
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:

					{
						playService.setVolume(currentVolume);
						Log.d(TAG, "app set volume:" + currentVolume);
						app.setVolume(currentVolume);
						return true;
					}
				}
			}
			// Other keys and actions return false so the dialog handles them itself.
			return false;
		}
	};

	public VolumeControlTask.OnFinished onFinished = new VolumeControlTask.OnFinished() {

		public void onFinished() {
			volumeControlTask = null;
		}
	};

	/**
	 * Volume keys are taken over only when the service is bound and reports stream type 1;
	 * otherwise the case falls through to the default branch.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (playService != null && playService.getStreamType() == 1) {
				initVolumeCtrl();
				// Re-reads the stored volume on every press so the dialog starts from the value
				// last saved through the application.
				currentVolume = app.getVolume();
				showVolumeDialog(currentVolume);
				break;
			}
			// otherwise let the system handle the key
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sub_playlist);

		bindService();

		// Volume keys passed to super.onKeyDown then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		app = (HDPlayerApplication) getApplication();
		currentVolume = app.getVolume();

		spUtil = DefaultSetting.sharedSetting();

		intent = getIntent();
		mPlaylisName = intent.getStringExtra("name");
		playing_song = intent.getStringExtra("playing_song");

		TextView track_name = findViewById(R.id.top_action_bar_track_name);
		track_name.setText(mPlaylisName);

		ImageButton more = findViewById(R.id.top_action_bar_more);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showPopup(view);
			}
		});

		bottomActionBar = findViewById(R.id.bottom_bar);
		bottomActionBar.setVisibility(View.GONE);

		mBackground = findViewById(R.id.ivBackground);

		mBActionbar = (BottomActionBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.bottomactionbar_new);
		mBActionbar.setOnBABarFragmentListener(MainActivity.getMainActivity());
		mBack = findViewById(R.id.top_action_bar_back);
		mBack.setOnClickListener(backClickListener);

		// Starts with no cursor and empty column mappings; rows appear once the loader swaps in
		// its cursor.
		mListAdapter = new PlaylistItemsAdapter(PlaylistListActivity.this,
				R.layout.songlist_cell, null, new String[] {}, new int[] {}, 0);

		songsListView = findViewById(R.id.FileList);
		if (songsListView != null) {
			songsListView.setAdapter(mListAdapter);
			// Blocking focus on row children lets the list's item click listener receive taps even
			// when a row holds focusable widgets.
			songsListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			songsListView.setOnItemClickListener(listViewSelectedListener);
		}
		mListAdapter.notifyDataSetChanged();
		mProjection = new String[] { "_id", "playlistId", "audioId" };
		// Falls back to 1 when the extra is missing; an id of 7 gives the filter "playlistId=7".
		mPlaylistId = intent.getLongExtra("playlistId", 1);
		mWhere = "playlistId=" + mPlaylistId;
		mUri = Provider.PlaylistItemColumns.CONTENT_URI;
		mSortOrder = "seq ASC";
		initMyLoader();

		// An intent song shows the bar with its artwork; without one the saved last playlist is
		// tried, and if that has no song only the cover is blurred into the background.
		if (playing_song != null) {
			Bitmap image = Utils.getArtworkBySongname(playing_song);
			if (image == null)
				image = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.cover);

			bottomActionBar.setVisibility(View.VISIBLE);
			mBActionbar.updateBActionBar(playing_song, image);
			Utils.LoadfastblurImage(image, 25, mBackground);
			image.recycle();
		} else {
			if (!handleRestorePlay()) {
				Bitmap back = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.cover);
				Utils.LoadfastblurImage(back, 25, mBackground);
				back.recycle();
			}
		}
		
		mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// The initial button state comes from MainActivity, since service events arrive only after
		// binding completes.
		if (MainActivity.isPlay())
			mBActionbar.updateButtonStatus(Constants.MEDIA_STATE_PLAY);
		else
			mBActionbar.updateButtonStatus(Constants.MEDIA_STATE_STOP);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		activityStopped = false;

		// If changing content when activity stopped and now active Activity,
		// assign new content to view
		if (playContentChanged) {
			if (playing_song != null) {
				if (bottomActionBar.getVisibility() == View.GONE)
					bottomActionBar.setVisibility(View.VISIBLE);

				Bitmap image = Utils.getArtworkBySongname(playing_song);
				if (image == null)
					image = BitmapFactory.decodeResource(
							getResources(), R.drawable.cover);
				mBActionbar.updateBActionBar(playing_song,
						image);
				Utils.LoadfastblurImage(image, 25, mBackground);
				mListAdapter.notifyDataSetChanged();
				image.recycle();
			}

			// The flag is cleared even when playing_song is null, so a stale change is not
			// reapplied on a later start.
			playContentChanged = false;
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		activityStopped = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The volume task is cancelled before the service is unbound, so the activity holds
		// neither after destruction.
		deinitVolumeCtrl();
		unbindService();
	}

	private void initMyLoader() {
		LoaderManager lm = getLoaderManager();
		// LoaderManager reuses an existing loader with id 0 rather than creating a new one, so its
		// callbacks deliver the current cursor again.
		lm.initLoader(0, null, mLoader);
	}

	private class LoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The filter is a literal string in mWhere, so no selection arguments are passed.
			CursorLoader cursor = new CursorLoader(PlaylistListActivity.this,
					mUri, mProjection, mWhere, null, mSortOrder);
			Log.d(TAG, "MyLoaderListener---------->onCreateLoader");
			return cursor;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A null cursor is ignored; an empty one clears the adapter but leaves `list` as it
			// was; only a non-empty one rebuilds the path list.
			if (data != null) {
				int count = data.getCount();
				if (count == 0) {
					Log.d(TAG, "LoaderListener---------->onLoadFinished count = 0");
					mListAdapter.swapCursor(null);
				} else {

					mListAdapter.swapCursor(data);
					Log.d(TAG,
							"LoaderListener---------->onLoadFinished data count = "
									+ data.getCount());
					list = getSongListForCursor(data);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			Log.d(TAG, "LoaderListener---------->onLoaderReset");
			mListAdapter.swapCursor(null);
		}
	}

	/**
	 * Walks every row from the first, resolving each audioId to a path through
	 * Utils.getAudioDatabyId, so an empty cursor yields an empty list; the column is looked up by
	 * name and throws if absent.
	 */
	private ArrayList<String> getSongListForCursor(Cursor cursor) {
		ArrayList<String> songsList = new ArrayList<String>();
		if (cursor != null) {
			int len = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < len; i++) {
				long audio_id = cursor.getLong(cursor
						.getColumnIndexOrThrow("audioId"));
				String mAudioPath = Utils.getAudioDatabyId(audio_id);
				songsList.add(mAudioPath);
				cursor.moveToNext();
			}
		}
		return songsList;
	}

	private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {


		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			boolean done = true;
			switch (item.getItemId()) {
			// Clears the playlist through MainActivity, then returns RESULT_OK to the caller and
			// closes.
			case R.id.delete:
				Log.d(TAG, "delete......");
				MainActivity.clearPlaylist(mPlaylistId);
				Intent data = new Intent();
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			case R.id.addsong:
				Log.d(TAG, "add songs to playlist");
				// Passes this playlist's name and id on to AddToPlaylistActivity.
				startAddToPlaylist(PlaylistListActivity.this, mPlaylisName,
						mPlaylistId);
				break;
			default:
				// Returning false for unknown items leaves them to other handlers.
				done = false;
				break;
			}
			return done;
		}
	};

	private void showPopup(final View v) {
		final PopupMenu popup = new PopupMenu(this, v);
		final MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_playlist, popup.getMenu());
		popup.show();
		// The listener is attached after show but still receives clicks, since it is only
		// consulted when an item is chosen.
		popup.setOnMenuItemClickListener(menuItemClickListener);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Back always reports RESULT_OK with an empty intent.
			Intent data = new Intent();
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode:[" + requestCode + "]"
				+ "resultCode:" + resultCode);
		// Request code 100 with RESULT_OK hides the bottom bar only when MainActivity's current
		// song list exists and is empty; a null list leaves it as is.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> songlist = mainActivity.getCurSongList();
				if (songlist != null && songlist.size() == 0) {
					if (bottomActionBar.getVisibility() == View.VISIBLE)
						bottomActionBar.setVisibility(View.GONE);
				}
			}
		}
	}

	private void startAddToPlaylist(Context context, String name, Long id) {
		
		Bundle bundle = new Bundle();
		// The target activity reads these extras under the keys playlist_name and playlist_id.
		bundle.putString("playlist_name", name);
		bundle.putLong("playlist_id", id); 
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.setClass(context,
		 AddToPlaylistActivity.class);
		 intent.putExtras(bundle); 
		context.startActivity(intent); 
	}

	private AdapterView.OnItemClickListener listViewSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Log.d(TAG, "pos[" + position + "], id:" + id);

			// Position indexes `list`, which shares the adapter's seq order because both come from
			// the same cursor.
			String song = list.get(position);
			if (song != null) {
				if (Utils.fileIsExists(song)) {
					// The play request carries type "play_list" and this playlist's id along with
					// the whole path list and the tapped index.
					LastPlaylistInfo mInfo = new LastPlaylistInfo();
					mInfo.type = "play_list";
					mInfo.id = mPlaylistId;
					mainActivity.readyToStartPlaying(position, list, mInfo);
				} else {
					// Any previous toast is cancelled so repeated taps on missing files show only
					// one message.
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(PlaylistListActivity.this,
							"The song is not exist.", Toast.LENGTH_LONG);
					toast.show();

				}
			}
		}
	};

	
	/**
	 * Returns true only when the saved info names a non-empty song at its saved index, after
	 * showing the bar, its artwork and blurred background; onCreate draws the plain cover
	 * background when it returns false.
	 */
	private boolean handleRestorePlay() {
		boolean result = false;
		// Check last played song(file)
		mLastInfo = Utils.getLastPlaylistInfo(spUtil);
		if (mLastInfo != null) {
			String songname = mLastInfo.playlist.get(mLastInfo.index);
			if (songname != null && !songname.equals("")) {
				bottomActionBar.setVisibility(View.VISIBLE);
				result = true;
				Bitmap image = Utils.getArtworkBySongname(songname);
				if (image == null)
					image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);

				mBActionbar.updateBActionBar(songname, image);
				Utils.LoadfastblurImage(image, 25, mBackground);
				image.recycle();
			}
		}

		return result;
	}
}
