/*
 * Shows one artist's albums as a swipeable cover slider above a parallax song list, with the songs
 * of the selected album listed below it. onCreate reads the artist, its "#"-separated album ids
 * and the playing song from the intent, binds to PlayService and starts the artist loader. The
 * artist loader fills the slider and then starts the album loader for the current page, whose
 * cursor feeds the song list, item clicks and the add-to-playlist and delete menu actions.
 * Playback events from the service update the bottom action bar, the blurred background and the
 * list, or are held until onStart while the activity is stopped. Volume keys open a timed volume
 * dialog when the service reports stream type 1, and the level is committed to the service and the
 * application on key release.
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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.syrafen.hdplayer.ui.adapters.CoverSliderAdapter;
import com.syrafen.hdplayer.ui.adapters.SongsAdapter;
import com.syrafen.hdplayer.ui.fragments.BottomActionBarFragment;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.hdplayer.views.ParallaxScollListView;
import com.syrafen.hdplayer.views.ZoomOutPageTransformer;

import java.util.ArrayList;

/**
 * Registered with PlayService as its event listener once bound, and with the slider as a page
 * listener, so it reacts both to playback changes and to album swipes.
 */
public class ArtistDetailActivity  extends AppCompatActivity implements PlayService.PlayerEventListener, ViewPager.OnPageChangeListener {
    private static final String TAG = ArtistDetailActivity.class.getSimpleName();

    /**
     * Non-null only between onServiceConnected and a disconnect or unbind; onKeyDown checks it
     * before asking for the stream type.
     */
    private PlayService playService;
    private boolean mBound;
    private ServiceConnection mConnection;
    /**
     * Taken from MainActivity's static accessor when this activity is constructed; used to start
     * playback, read the play state and read the current song list.
     */
    private final MainActivity mainActivity = MainActivity.getMainActivity();

    private LastPlaylistInfo mLastInfo;
    private String mArtist;
    private VolumeControlTask volumeControlTask;
    private DefaultSetting spUtil;
    private HDPlayerApplication app;
    private ParallaxScollListView  songsListView;
    /**
     * Slider page whose album the song list shows; onPageSelected compares against it to skip
     * reloading the same album, and the artist loader resets it to 0 when it falls past the last
     * album.
     */
    private int currentAlbumPosition = 0 ;
    /**
     * Kept within 0..100 by the key listener; the initial 50 is replaced by the application's
     * stored level in onCreate.
     */
    private int currentVolume = 50;

    private ImageView headerView;
    private ImageView mBackground;
    private String playing_song;
    /**
     * Set when a content change arrives while the activity is stopped, so onStart can replay it
     * with playing_song.
     */
    private boolean playContentChanged = false;
    private boolean activityStopped = false;
    private ViewPager mSliderLayout;
    private CoverSliderAdapter mSliderLayoutAdapter;
    /**
     * Album ids joined with ',' for the artist loader's "_id IN (...)" selection; replaced by
     * updateAlbumIds after a delete.
     */
    private String mAlbumids;
    /**
     * Album of the current slider page, read by the album loader, deleteItem and the playlist info
     * built on item click.
     */
    private Long mAlbumID;
    private Toast toast;
    private SongsAdapter songsAdapter;
    /**
     * Song cursor last delivered for the current album, or null when that album had no rows; the
     * menu actions and item clicks read their rows from it.
     */
    private Cursor mCursor;
    /**
     * Loader ids; both are served by LoaderListener, which remembers the id it was created for.
     */
    private static final int ID_MEDIA_FOR_ALBUM   = 0;
    private static final int ID_MEDIA_FOR_ARTIST   = 1;
    private View bottomActionBar;
    private BottomActionBarFragment mBActionbar;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection is kept in
     * mConnection so unbindService can tell that a binding exists.
     */
    private void bindService(){
        Intent intent = new Intent(ArtistDetailActivity.this, PlayService.class);
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
                playService = binder.getService();
                mBound = true;
                // The listener is registered only once the binder arrives, so no events reach this
                // activity before the service is connected.
                playService.setEventListener(ArtistDetailActivity.this);
            }

            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
                playService = null;
                // Clearing mConnection here makes a later unbindService skip its unbind call.
                mConnection = null;
            }
        };

        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The mConnection guard makes repeated calls, or a call after onServiceDisconnected, do nothing.
     * The listener is removed before unbinding so no further events reach this activity.
     */
    private void unbindService(){
        if(mConnection != null){ // bound, or still pending
            if(mBound)
                playService.rmEventListener(this);
            unbindService(mConnection);
            mConnection = null;
            mBound = false;
            playService = null;
        }
    }

    @Override
    public void PlayerEventNotify(int what, Bundle data) {
        switch (what) {
            // volume changed
            case PlayService.PEVT_VOLUME_CHANGED: {
                int volume = (int)data.get("volume");
                // An event repeating the current level leaves the application setting and the
                // dialog alone.
                if(volume != currentVolume) {
                    currentVolume = volume;
                    app.setVolume(currentVolume);
                    // The task may have been dropped by onFinished, so it is recreated before
                    // showVolumeDialog uses it.
                    initVolumeCtrl();
                    showVolumeDialog(currentVolume);
                }
                break;
            }

            // playing content changed
            case PlayService.PEVT_PLAY_CONTENT_CHANGED: {
                final String file = (String) data.get("mediaFileName");
                if (file != null) {
                    if (!activityStopped) {
                        // The view updates are posted through Utils.postMainTask instead of
                        // running in the callback.
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                playing_song = file;

                                if (bottomActionBar.getVisibility() == View.GONE) {
                                    bottomActionBar.setVisibility(View.VISIBLE);
                                }

                                // Falls back to the bundled cover when the song has no artwork;
                                // the bitmap is recycled only after both the action bar and the
                                // blur have been given it.
                                Bitmap image = Utils.getArtworkBySongname(playing_song);
                                if (image == null) {
                                    image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
                                }

                                mBActionbar.updateBActionBar(playing_song,image);
                                Utils.LoadfastblurImage(image,25 , mBackground);

                                songsAdapter.notifyDataSetChanged();
                                image.recycle();
                            }
                        });
                    } else {
                        // While stopped, only the song name and a flag are recorded; onStart
                        // performs the view updates later.
                        playing_song = file;
                        playContentChanged = true;
                    }

                }
                break;
            }

            // play state changed
            case PlayService.PEVT_MEDIA_STATE_CHANGED: {
                // State is taken from the event here so the posted task shows the state of this
                // event.
                final int state = (Integer) data.get("mediaState");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        mBActionbar.updateButtonStatus(state);
                        songsAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }

            // other (button) event
            case PlayService.PEVT_BUTTON_NOTIFY: {
                int ioValue = data.getInt("Button");
                break;
            }
        }
    }

    /**
     * The first call starts the dialog task with 2000 and then sets the value; while it is
     * running, later calls only update the value. Callers must have created the task through
     * initVolumeCtrl.
     */
    public void showVolumeDialog(int val) {
        if (!volumeControlTask.isRunning()) {
            volumeControlTask.start(2000);
            volumeControlTask.update(val);
        } else
            volumeControlTask.update(val);
    }

    /**
     * Cancels a task that is still running and drops it; called from onDestroy.
     */
    private void deinitVolumeCtrl() {
        if (volumeControlTask != null) {
            if (!volumeControlTask.isCancelled())
                volumeControlTask.cancel(true);
            volumeControlTask = null;
        }
    }

    /**
     * Creates the task at most once until onFinished clears it; the key listener makes keys
     * pressed while the dialog has focus go back to this activity.
     */
    public void initVolumeCtrl() {
        if (volumeControlTask == null) {
            volumeControlTask = new VolumeControlTask(this);
            volumeControlTask.setOnKeyListener(keyListener);
            volumeControlTask.setFinished(onFinished);
        }
    }

    /**
     * On key down, the volume moves by one step within 0..100 and only the dialog is refreshed; on
     * key up, the level is committed to the service and the application. Other keys and actions
     * return false so the dialog handles them itself.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean handle = true;

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        // At 100 an up press only redisplays the dialog; from 99 it gives 100.
                        if (currentVolume >= 100) {
                            showVolumeDialog(currentVolume);
                        } else {
                            int val = currentVolume + 1;

                            if (val >= 100)
                                currentVolume = 100;
                            else
                                currentVolume = val;
                            showVolumeDialog(currentVolume);
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {

                        // At 0 a down press only redisplays the dialog; from 1 it gives 0.
                        if (currentVolume == 0) {
                            showVolumeDialog(currentVolume);
                        } else {
                            int val = currentVolume - 1;

                            if (val < 0)
                                currentVolume = 0;
                            else
                                currentVolume = val;
                            showVolumeDialog(currentVolume);
                        }
                        break;
                    }
                    default: {
                        handle = false;
                        break;
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // Committing only on release means a held key, which repeats key-down
                        // events, changes only the dialog until it is released.
                        playService.setVolume(currentVolume);
                        Log.d(TAG, "app set volume:" + currentVolume);
                        app.setVolume(currentVolume);
                        break;
                    default:
                        handle = false;
                        break;
                }
            } else {
                handle = false;
            }

            return handle;
        }
    };

    public VolumeControlTask.OnFinished onFinished = new VolumeControlTask.OnFinished() {

        @Override
        public void onFinished() {
            // Dropping the reference makes the next volume key build a new task through
            // initVolumeCtrl.
            volumeControlTask = null;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // In-app volume handling applies only when the service reports stream type 1.
                // Otherwise, or before the service is bound, the key goes to the default
                // handling, which acts on the music stream set in onCreate.
                if (playService != null && playService.getStreamType() == 1) {
                    initVolumeCtrl();
                    // The dialog starts from the level stored in the application rather than from
                    // the last local value.
                    currentVolume = app.getVolume();
                    showVolumeDialog(currentVolume);
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                break;
            }

            default: {
                ret = super.onKeyDown(keyCode, event);
                break;
            }
        }

        // True when the volume key was taken by the in-app dialog, otherwise the result of the
        // default handling.
        return ret;
    }

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_detail);
        // Bound first; events only arrive after the connection, by which time the views below are
        // set up.
        bindService();
        // Makes hardware volume keys act on the music stream whenever onKeyDown passes them to the
        // default handling.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        app = (HDPlayerApplication) this.getApplication();
        currentVolume = app.getVolume();
        spUtil = DefaultSetting.sharedSetting();

        mArtist = getIntent().getStringExtra("artist");
        // The "albums" extra must be present, because it is split below without a null check.
        String albums = getIntent().getStringExtra("albums");
        playing_song =  getIntent().getStringExtra("playing_song");

        TextView track_name = findViewById(R.id.top_action_bar_track_name);
        track_name.setText(mArtist);

        bottomActionBar = findViewById(R.id.bottom_bar);
        // The bottom bar stays hidden until one of the branches below finds a song to show.
        bottomActionBar.setVisibility(View.GONE);
        mBActionbar = (BottomActionBarFragment) getSupportFragmentManager().
                findFragmentById(R.id.bottomactionbar_new);
        // The fragment's callbacks go to MainActivity, not to this activity.
        mBActionbar.setOnBABarFragmentListener(MainActivity.getMainActivity());


        ImageButton more = findViewById(R.id.top_action_bar_more);
         more.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
                 showPopup(v);
             }
         });

        mAlbumids =Utils.stringJoin(albums.split("#"), ',');
        mBackground = findViewById(R.id.ivBackground);
        // The header shows the playing song from the intent, or else the song restored from the
        // last playlist; when neither is there, only the default cover is blurred into the
        // background.
        if( playing_song != null) {
            Bitmap image = Utils.getArtworkBySongname(playing_song);
            if (image == null) {
                image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
            }
            bottomActionBar.setVisibility(View.VISIBLE);
            mBActionbar.updateBActionBar(playing_song,image);
            Utils.LoadfastblurImage(image, 25, mBackground);
            image.recycle();
        } else {
            if(!handleRestorePlay()){

                Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
                Utils.LoadfastblurImage(back, 25, mBackground);
                back.recycle();
            }
        }

        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Created without a cursor and with empty column mappings; the album loader swaps its
        // cursor in later.
        songsAdapter = new SongsAdapter(this, R.layout.songlist_cell, null, new String[]{},new int[]{},0);

        songsListView = findViewById(R.id.lvSonsListView);
        if(songsListView != null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with the list as parent for layout parameters but not attached; it is added
            // below as the list header, which makes list position 0 the slider.
            mSliderLayout = (ViewPager) layoutInflater.inflate(R.layout.slide_cover_layout, songsListView, false);
            if(mSliderLayout != null) {
                // The activity's own listener reloads songs for the newly selected album; the
                // anonymous listener below moves the parallax effect to the image of the newly
                // selected page, found by its "Item" tag.
                mSliderLayout.addOnPageChangeListener(this);
                mSliderLayout.setPageTransformer(true, new ZoomOutPageTransformer());
                mSliderLayoutAdapter = new CoverSliderAdapter();
                mSliderLayout.setAdapter(mSliderLayoutAdapter);
                mSliderLayout.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        View item = mSliderLayout.findViewWithTag("Item" + position);
                        ImageView ivSliderImage = item.findViewById(R.id.iv_cover_slider_image);

                        if(ivSliderImage != null) {
                            songsListView.setZoomRatio(2);
                            songsListView.setParallaxImageView(ivSliderImage, mSliderLayout);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }

            songsListView.addHeaderView(mSliderLayout);
            songsListView.setAdapter(songsAdapter);
            // Blocking descendant focus keeps row children from taking focus, so row taps reach
            // the item click listener.
            songsListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            songsListView.setOnItemClickListener(listViewSelectedListener);
        }

        ImageButton ibBack = findViewById((R.id.top_action_bar_back));

        if (ibBack != null) {
            ibBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent data = new Intent();
                    // Back returns RESULT_OK with an empty intent, like the finishes in the
                    // loader.
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }

        // The initial play or stop button state comes from MainActivity, before any service event
        // arrives.
        if (mainActivity.isPlay()) {
            mBActionbar.updateButtonStatus(Constants.MEDIA_STATE_PLAY);
        } else {
            mBActionbar.updateButtonStatus(Constants.MEDIA_STATE_STOP);
        }

        // Starts the chain: the artist loader's result fills the slider and then starts the album
        // loader.
        getLoaderManager().restartLoader(ID_MEDIA_FOR_ARTIST, null, new LoaderListener());
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if(currentAlbumPosition != position) {
            Long id = mSliderLayoutAdapter.getAlbumID(position);
            if(id == null){
                currentAlbumPosition = position;
                return;
            }
            mAlbumID = id;
            getLoaderManager().restartLoader(ID_MEDIA_FOR_ALBUM, null, new LoaderListener());
        }
        currentAlbumPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void showPopup(View v) {

        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_list, popup.getMenu());

        popup.show();


        // The listener is set right after show, before the user can pick an item.
        popup.setOnMenuItemClickListener(menuItemClickListener);
    }

    private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            boolean ret = true;
            switch (item.getItemId()) {
                case R.id.addtoplaylist: {
                    Log.d(TAG, "add to playlist");
                    // The ids come from the current album's song cursor, so the picker receives
                    // exactly the songs listed.
                    long[] ids = getListIdForCursor(mCursor);
                    Utils.startPlaylistPicker(ArtistDetailActivity.this, ids);

                    break;
                }
                case R.id.delete: {
                    Log.d(TAG, "delete......");
                    // The album's song paths are taken out of the play queue before their rows are
                    // deleted.
                    ArrayList<String> list = getSongListForCursor(mCursor);
                    MainActivity.removefromQueue(list);
                    deleteItem(mAlbumID);
                    break;
                }
                default: {
                    ret = false;
                    break;
                }
            }
            return ret;
        }
    };

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        activityStopped = false;
        // Replays a content change that arrived while stopped, using the same steps as the
        // PEVT_PLAY_CONTENT_CHANGED handler.
        if (playContentChanged) {
            if(playing_song != null){
                if (bottomActionBar.getVisibility() == View.GONE) {
                    bottomActionBar.setVisibility(View.VISIBLE);
                }
                Bitmap image = Utils.getArtworkBySongname(playing_song);
                if (image == null) {
                    image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
                }

                mBActionbar.updateBActionBar(playing_song,image);
                Utils.LoadfastblurImage(image,25 , mBackground);

                songsAdapter.notifyDataSetChanged();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:[" + requestCode + "]resultCode:" + resultCode);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> songlist= mainActivity.getCurSongList();
                if(  songlist != null){
                    if(songlist.size() == 0){
                        if( bottomActionBar.getVisibility() == View.VISIBLE){
                            bottomActionBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
    /**
     * Reads the "data" column of every row from the first one on, so index i matches list row i +
     * 1 below the header. A null or empty cursor gives an empty list; the cursor is left moved
     * past its last row.
     */
    private static ArrayList<String> getSongListForCursor(Cursor cursor) {
        ArrayList<String> songsList = new ArrayList<String>();
        if (cursor != null) {
            int len = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < len; i++) {
                String mAudioPath = cursor.getString(cursor
                        .getColumnIndexOrThrow("data"));
                songsList.add(mAudioPath);
                cursor.moveToNext();
            }
        }
        return songsList;
    }

    /**
     * Collects the "_id" of every row in the current song cursor, in row order, for the playlist
     * picker. A null cursor yields an empty array.
     */
    private static long[] getListIdForCursor(Cursor cursor) {
        if (cursor == null) {
            return new long[0];
        }
        int len = cursor.getCount();
        long[] mList = new long[len];
        cursor.moveToFirst();
        for (int i = 0; i < len; i++) {
            mList[i] = cursor.getInt(cursor
                    .getColumnIndexOrThrow("_id"));
            cursor.moveToNext();
        }
        return mList;
    }

    /**
     * Deletes the album's audio rows that also belong to this artist, then rebuilds mAlbumids from
     * the artist row and reloads the slider. When the album row has no "audios" value, nothing is
     * deleted or reloaded.
     */
    private void deleteItem(long albumId) {

        final ContentResolver resolver = getContentResolver();
        String audios = getAudiosByAlbumId(albumId);
        if (audios != null) {
            String mAudioids = Utils.stringJoin(audios.split("#"), ',');
            String selection = "_id IN ("
                    + mAudioids + ")" + " AND " + "artist" + "=?";
            String[] selectionArgs = {mArtist};
            resolver.delete(Provider.AudioColumns.CONTENT_URI, selection, selectionArgs);
            // When the artist row has no albums left, mAlbumids keeps its old value; the reload
            // then finds no albums for the deleted one and the loader may finish the activity.
            updateAlbumIds();

            Log.d(TAG, "updateAlbumIds mAlbumids:" + mAlbumids);
            // Restarting the artist loader also restarts the album loader once the slider has its
            // new cursor.
            getLoaderManager().restartLoader(ID_MEDIA_FOR_ARTIST, null, new LoaderListener());
        }
    }

    private final AdapterView.OnItemClickListener listViewSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            Log.d(TAG, "pos[" + pos + "], id:" + id);
            if (view instanceof ImageView) {
                Log.d(TAG, "View is imageView!!!!");
            }

            // position 0 is the cover slider header
            if (pos > 0) {
                // The list is rebuilt from mCursor on each click, so the tapped row's index
                // selects the same song; for example pos 3 plays list index 2.
                int position = pos - 1;
                final ArrayList<String> list = getSongListForCursor(mCursor);
                String song = list.get(position);

                if (song != null) {
                    if (Utils.fileIsExists(song)) {
                        // The playlist info records the album as the playlist source, and the
                        // whole album list is handed to MainActivity to start at the tapped index.
                        LastPlaylistInfo mInfo = new LastPlaylistInfo();
                        mInfo.type = "album_list";
                        mInfo.id = mAlbumID.intValue();
                        mainActivity.readyToStartPlaying(position, list, mInfo);
                    }else {
                        // The previous toast is cancelled so repeated taps on missing files do not
                        // queue messages.
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(ArtistDetailActivity.this, "The song is not exist.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }

    };

    /**
     * Restores the bottom bar and background from the last playlist saved in settings, showing the
     * song at its saved index. Returns true only when that name is non-empty, so onCreate falls
     * back to the plain cover otherwise.
     */
    private boolean handleRestorePlay() {
        boolean ret = false;
        mLastInfo = Utils.getLastPlaylistInfo(spUtil);

        if (mLastInfo != null) {
            String songname = mLastInfo.playlist.get(mLastInfo.index); // Song name
            if (songname != null && !songname.equals("")) {

                Bitmap image = Utils.getArtworkBySongname(songname);
                if (image == null) {
                    image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
                }
                bottomActionBar.setVisibility(View.VISIBLE);
                mBActionbar.updateBActionBar(songname,image);
                Utils.LoadfastblurImage(image, 25, mBackground);
                image.recycle();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Looks up one album row by "_id" and returns its "audios" string, or null when no row
     * matches; the cursor is closed before returning.
     */
    private String getAudiosByAlbumId(long albumId) {
        final ContentResolver resolver = getContentResolver();
        String[] projection = {"_id", "audios"};
        String selection = "_id" + "=?";
        String[] selectionArgs = {Long.toString(albumId)};
        String audios = null;
        Cursor c = resolver.query(Provider.AlbumColumns.CONTENT_URI, projection, selection,
                selectionArgs, null);
        if (c.moveToFirst()) {
            audios = c.getString(c.getColumnIndex("audios"));
        }
        c.close();
        return audios;
    }

    /**
     * Refreshes mAlbumids from the artist row's "albums" value; an absent or empty value leaves
     * the previous ids in place.
     */
    private void updateAlbumIds() {
        final ContentResolver resolver = getContentResolver();
        String[] projection = {"_id", "albums"};
        String selection = "artist" + "=?";
        String[] selectionArgs = {mArtist};
        String albums = null;
        Cursor c = resolver.query(Provider.ArtistColumns.CONTENT_URI, projection, selection,
                selectionArgs, null);
        if (c.moveToFirst()) {
            albums = c.getString(c.getColumnIndex("albums"));
        }
        c.close();

        if (albums != null && albums.length() != 0) {
            mAlbumids = Utils.stringJoin(albums.split("#"), ',');
        }
    }

    /**
     * A new instance is passed on every restartLoader call; id records which query it created and
     * drives onLoadFinished and onLoaderReset.
     */
    private class LoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
        private int id = -1;
        /** The album's audio ids this listener's song query was made for. */
        private String audios;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Returned as null for the album query when the album row has no "audios" value.
            CursorLoader cursor = null;
            this.id = id;
            switch (this.id) {
                case ID_MEDIA_FOR_ALBUM: {
                    audios = getAudiosByAlbumId(mAlbumID);
                    if (audios != null) {
                        String mAudioids = Utils.stringJoin(audios.split("#"), ',');
                        // Filtering on both the ids and the artist leaves out songs on the album
                        // by other artists; rows are ordered by track, then title.
                        cursor = new CursorLoader(ArtistDetailActivity.this,
                                Provider.AudioColumns.CONTENT_URI, new String[]{
                                "_id", "title",
                                "data", "artist",
                                "albumId",
                                "duration", "sampleRate"},
                                "_id IN ("
                                        + mAudioids + ")" + " AND " + "artist" + "=?",
                                new String[]{mArtist}, "track" + " ASC, "
                                + "title" + " ASC");
                        Log.d(TAG, "MyLoaderListener---------->onCreateLoader");
                    }
                    break;
                }
                case ID_MEDIA_FOR_ARTIST:{
                    // The ids are written into the selection, so no selection arguments are
                    // passed; albums are ordered by name.
                    cursor = new CursorLoader(ArtistDetailActivity.this,
                            Provider.AlbumColumns.CONTENT_URI, new String[]{
                            "_id", "album", "art", "artistId"},
                            "_id IN ("
                                    + mAlbumids + ")", null,
                            "album" + " ASC");
                    Log.d(TAG, "MyLoaderListener---------->onCreateLoader");
                    break;
                }
            }
            return cursor;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                // An id of -1 means onCreateLoader never ran for this instance.
                if(this.id != -1){
                    switch(this.id){
                        case ID_MEDIA_FOR_ALBUM: {
                            if (data.moveToFirst()) {
                                songsAdapter.swapCursor(data);
                                // mCursor is updated together with the adapter so the menu and
                                // item clicks read the same rows the list shows.
                                mCursor = data;
                                Log.d(TAG, "onLoadFinished---------->cursor count = " + data.getCount());
                            }else{
                                // The query is made again only when the album's songs changed
                                // since; the closed cursor it replaced is no longer the album's.
                                if (!TextUtils.equals(audios, getAudiosByAlbumId(mAlbumID)))
                                    getLoaderManager().restartLoader(ID_MEDIA_FOR_ALBUM, null, new LoaderListener());
                                mCursor = null;
                                songsAdapter.swapCursor(null);
                            }
                            break;
                        }
                        case ID_MEDIA_FOR_ARTIST: {
                            if (data.moveToFirst()) {
                                // After the slider gets the albums, the parallax is attached to
                                // page 0, the position is brought back in range, and the songs of
                                // that page's album are loaded.
                                mSliderLayoutAdapter.swapCursor(data);
                                View item = mSliderLayout.findViewWithTag("Item" + 0);
                                // Page 0 is there only once the slider has been laid out; a first
                                // load that comes sooner leaves the parallax unset.
                                ImageView ivSliderImage = item == null ? null
                                        : item.findViewById(R.id.iv_cover_slider_image);

                                if(ivSliderImage != null) {
                                    songsListView.setZoomRatio(2);
                                    songsListView.setParallaxImageView(ivSliderImage, mSliderLayout);
                                }

                                // If page 3 was selected and a delete leaves two albums, the
                                // position resets to 0 and the first album is loaded.
                                if (currentAlbumPosition >= data.getCount()) {
                                    currentAlbumPosition = 0;
                                }
                                mAlbumID = mSliderLayoutAdapter.getAlbumID(currentAlbumPosition);
                                getLoaderManager().restartLoader(ID_MEDIA_FOR_ALBUM, null, new LoaderListener());

                            }else{
                                // With no albums left for the artist, the activity returns
                                // RESULT_OK and closes, and both adapters give up their cursors.
                                Intent intent = new Intent();
                                setResult(RESULT_OK,intent);
                                finish();
                                songsAdapter.swapCursor(null);
                                mSliderLayoutAdapter.swapCursor(null);
                            }
                            break;
                        }
                        default: {
                            // Any other id is handled like an empty result: RESULT_OK, finish, and
                            // both adapters cleared.
                            Intent intent = new Intent();
                            setResult(RESULT_OK,intent);
                            finish();
                            songsAdapter.swapCursor(null);
                            mSliderLayoutAdapter.swapCursor(null);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d(TAG, "LoaderListener---------->onLoaderReset");
            // Each instance clears only the adapter that holds the cursor for its own query.
            switch(id){
                case ID_MEDIA_FOR_ALBUM:{
                    songsAdapter.swapCursor(null);
                    break;
                }
                case ID_MEDIA_FOR_ARTIST:{
                    mSliderLayoutAdapter.swapCursor(null);
                    break;
                }
            }
        }
    }
}
