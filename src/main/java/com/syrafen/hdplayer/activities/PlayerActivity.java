/*
 * Drives the "Now Playing" screen: it shows the current track's title, artist, artwork, position
 * and duration, plus the play queue in a sliding panel. It binds to PlayService, registers itself
 * as the event listener and turns service events into view updates, most of them posted through
 * Utils.postMainTask. Button taps, seek drags, list taps, popup-menu items and volume keys become
 * calls on PlayService, or on MainActivity.requestToPlay when a queue entry must be started by
 * index. Repeat and random choices are stored through DefaultSetting, read back in onCreate and
 * pushed to the service once it connects. The screen closes with RESULT_OK when the device state
 * goes false, the queue empties, or back or home is pressed.
 */
package com.syrafen.hdplayer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.ui.adapters.PlaylistAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.MusicInfo;
import com.syrafen.hdplayer.utils.Utils;

import java.util.ArrayList;

/**
 * Implements the service's listener interface so PlayService can push events through
 * PlayerEventNotify once onServiceConnected registers this activity.
 */
public class PlayerActivity extends AppCompatActivity implements PlayService.PlayerEventListener {
    private static final String TAG = "PlayerActivity";
    /**
     * Fetched once when the activity object is built; it is used to start queue entries by index.
     */
    private MainActivity mainActivity = MainActivity.getMainActivity();
    private PopupMenu popup = null;
    /**
     * Set in onCreate; it lets the static getPlayingIdfromFilename and the artwork fallback reach
     * the live instance.
     */
    private static PlayerActivity self;
    private HDPlayerApplication app;
    private SlidingUpPanelLayout mLayout;
    private PlaylistAdapter mListAdapter= null;
    private ImageButton btnPlay,btnRandom,btnRepeat,btnPrev,btnNext;
    private PlayService playService;
    private DefaultSetting spUtil;
    /**
     * True only between onServiceConnected and an unbind or disconnect; it guards the
     * rmEventListener call in unbindService.
     */
    private boolean mBound;

    private ListView lvPlaylist;
    private ImageView ivBack,ivAlbumImage, ivHiRes;
    private TextView tvTitle, tvArtist,tvPos, tvDuration;
    /**
     * Kept between 0 and 100 by the volume key listener; onCreate replaces the initial 50 with the
     * application's stored volume, and volume events update it.
     */
    private int currentVolume = 50;
    private String currentFile;
    private SeekBar posSeek;
    /**
     * Comes from the play_queue extra; song-list events clear and refill this same list rather
     * than replace it.
     */
    private ArrayList<String> currentSongList;

    /**
     * Null while no volume dialog is active; initVolumeCtrl creates it, and onFinished or
     * deinitVolumeCtrl clears it.
     */
    private VolumeControlTask volumeControlTask;

    // play state: 1 = playing, 2 = stopped, 3 = paused by user; repeat: 0 = none, 1 = one, 2 = all
    private int playState = Constants.MEDIA_STATE_STOP, repeatMode=Constants.REPEAT_MODE_DIS,seekpos = 0;
    private boolean randomEnabled;
    /**
     * Set from the restore_play extra; when true, connecting pushes currentSongList to the service
     * and the first play request carries the restore flag.
     */
    private boolean restorePlay = false;
    private boolean playQueueStop = false;

    /**
     * Non-null from bindService until an unbind or disconnect; unbindService takes it as the sign
     * that a binding exists.
     */
    private ServiceConnection mConnection;

    /**
     * Creates the connection callback before binding with BIND_AUTO_CREATE, so the service is
     * created if needed and onServiceConnected does all setup.
     */
    private void bindService() {
        Intent intent = new Intent(this, PlayService.class);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
                playService = binder.getService();
                mBound= true;
                //register event listener
                playService.setEventListener(PlayerActivity.this);
                playService.getSonglist();
                // On restore, the queue from the intent replaces the service's song list.
                if( restorePlay )
                    playService.updateSongList(currentSongList);
                int repeat = playService.getRepeatMode();

                // Repeat and random values read from settings in onCreate take priority over the
                // service's current values; each is sent only when it differs.
                if(repeat != repeatMode)
                    playService.setRepeatMode(repeatMode);
                playService.getRandomState();
                boolean random = playService.getRandomState();
                if(random != randomEnabled)
                    playService.setRandomEnable(randomEnabled);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
                playService = null;
                // Clearing mConnection makes a later unbindService skip the unbind for this lost
                // connection.
                mConnection = null;
            }
        };
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts while a connection is held, bound or pending. The listener is removed before unbinding
     * so no event reaches this activity afterwards, and mConnection keeps unbindService from being
     * called twice for one connection.
     */
    private void unbindService() {
        if( mConnection != null ){
            //deregister event listener
            if( mBound )
                playService.rmEventListener(this);
            unbindService(mConnection);
            mConnection =null;
            mBound = false;
        }
    }
    @Override
    public void PlayerEventNotify(int what, Bundle param){
        // Dispatches on the event code; each event reads its own bundle key.
        switch (what){
            case PlayService.PEVT_PLAY_TIME_CHANGED:{ // play time update
                final int localResult = (int)param.get("time");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        // posSeek and tvPos stay null until onCreate has found the views.
                        if( posSeek !=null)
                        {
                            posSeek.setProgress(localResult);
                            // The time is shown as minutes and zero-padded seconds; for example,
                            // 125 sets progress 125 and the text 2:05.
                            String newString = String.format("%02d", localResult%60);
                            tvPos.setText(localResult/60+":"+newString);
                        }
                    }
                });
            }break;
            case PlayService.PEVT_DEVICE_STATE_CHANGED:{ // device state
                boolean deviceState = (boolean)param.get("decstate");
                // A false device state closes the screen with RESULT_OK.
                if(!deviceState){
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            }break;
            case PlayService.PEVT_PLAY_CONTENT_CHANGED:{ // current media file name
                String mFile = (String)param.get("mediaFileName");
                if( mFile != null){
                    final String name = mFile;
                    Utils.postMainTask(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads the title, artwork and seek range for the new file. It also
                            // closes any open popup, whose actions work on currentFile, and
                            // redraws the list.
                            currentFile = name;
                            updateMusicInfomation(currentFile);

                            if( popup != null)
                                popup.dismiss();
                            if( mListAdapter!= null )
                                mListAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }break;
            case PlayService.PEVT_SONG_LIST_CHANGED:{ // song list update
                ArrayList<String> list = param.getStringArrayList("songlist");
                // The list is emptied first and refilled only from a non-empty event list.
                currentSongList.clear();
                if( list.size()> 0 )
                    currentSongList.addAll(list);
                else
                {
                    //no files left in playlist: stop playback and close this screen
                    if( playState == Constants.MEDIA_STATE_PLAY )
                        playService.stop();
                    // An empty queue ends the screen with RESULT_OK.
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }

                // The adapter refresh is still posted when the list was empty and the activity is
                // finishing.
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {

                        if( mListAdapter != null ){
                            mListAdapter.refresh(currentSongList);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                Log.d(TAG, "Play list total have "+currentSongList.size()+" songs");
            }break;
            case PlayService.PEVT_MEDIA_STATE_CHANGED:{ // media state
                final int mediaState = (int)param.get("mediaState");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        // displayPlayPauseButton also records the state in playState, which keeps
                        // togglePlayPause in step with the service.
                        displayPlayPauseButton(mediaState);
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }break;
            case PlayService.PEVT_VOLUME_CHANGED:{ // volume change
                int volValue = (int)param.get("volume");
                // Only a changed value is applied: it is stored in the application, the volume
                // task is created if needed, and the dialog shows the new level.
                if( volValue != currentVolume ){
                    currentVolume = volValue;
                    app.setVolume(currentVolume);
                    initVolumeCtrl();
                    showVolumeDialog(currentVolume);
                }
            }break;
            case PlayService.PEVT_REPEAT_MODE_UPDATE:{ // loop mode
                // Key "LoopMode"; the icon, the repeatMode field and the stored "repeat" setting
                // all follow the service's value, and onCreate reads that setting next time.
                final int mode = param.getInt("LoopMode");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        switch(mode)
                        {
                            case Constants.REPEAT_MODE_DIS:
                                btnRepeat.setImageDrawable(
                                        ContextCompat.getDrawable(PlayerActivity.this,R.drawable.ic_repeat_off));
                                break;
                            case Constants.REPEAT_MODE_ONE:
                                btnRepeat.setImageDrawable(
                                        ContextCompat.getDrawable(PlayerActivity.this,R.drawable.ic_repeat_one));
                                break;
                            case Constants.REPEAT_MODE_ALL:
                                btnRepeat.setImageDrawable(
                                        ContextCompat.getDrawable(PlayerActivity.this,R.drawable.ic_repeat_all));
                                break;
                            // An unknown mode leaves the icon unchanged, but the mode is still
                            // stored below.
                            default:
                                break;
                        }
                        repeatMode = mode;
                        spUtil.saveInt("repeat",repeatMode);
                    }
                });

            }break;
            case PlayService.PEVT_RANDOM_STATE_UPDATE:{ // random state
                // Follows the same pattern for shuffle: the icon, the field and the stored
                // "random" setting follow the event.
                final boolean mode = param.getBoolean("RandomState");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        btnRandom.setImageDrawable(
                                ContextCompat.getDrawable(PlayerActivity.this,mode? R.drawable.ic_random_on:R.drawable.ic_random_off));
                        randomEnabled = mode;
                        spUtil.saveBoolean("random",randomEnabled);
                    }
                });

            }break;
        }
    }

    public void showVolumeDialog(int val){
        // The first call starts the task with 2000 and then passes the value; later calls only
        // update it. volumeControlTask must be non-null here, so callers run initVolumeCtrl first.
        if( !volumeControlTask.isRunning() ){
            volumeControlTask.start(2000);
            volumeControlTask.update(val);
        }else {
            volumeControlTask.update(val);
        }
    }
    private void deinitVolumeCtrl(){
        // Cancels a live task and drops the reference, so the next initVolumeCtrl builds a new
        // one; onStop calls it.
        if (volumeControlTask != null) {
            if (!volumeControlTask.isCancelled()) {
                volumeControlTask.cancel(true);
            }
            volumeControlTask = null;
        }
    }
    public void initVolumeCtrl() {
        // Builds the task only when none exists and wires the key listener and finish callback to
        // it.
        if( volumeControlTask == null) {
            volumeControlTask = new VolumeControlTask(this);
            volumeControlTask.setOnKeyListener(keyListener);
            volumeControlTask.setFinished(onFinished);
        }
    }

    /**
     * KeyListener for the volume dialog
     * Listens for volume key events
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Key presses change only the local value and the dialog; the service and the
            // application get the value on key release.
            boolean processed = true;
            // process individual key actions
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(keyCode)	{
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // At the lower limit the dialog is refreshed without change, so a down
                        // press at 0 keeps 0.
                        if (currentVolume == 0) {
                            showVolumeDialog(currentVolume);
                            break;
                        }
                        int v = currentVolume-1;
                        if(v<0)
                            currentVolume = 0;
                        else {
                            currentVolume = v;
                        }
                        showVolumeDialog(currentVolume);
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (currentVolume >= 100) {
                            showVolumeDialog(currentVolume);
                            break;
                        }
                        // Moves one step per press, capped at 100: 99 becomes 100, and a press at
                        // 100 only refreshes the dialog.
                        v = currentVolume+1;
                        if( v>=100)
                            currentVolume = 100;
                        else {
                            currentVolume = v;
                        }
                        showVolumeDialog(currentVolume);
                        break;
                    default:
                        processed = false;
                }
            }else if( event.getAction() == KeyEvent.ACTION_UP) {
                switch(keyCode)	{
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // Release commits the value to the service and to the application store.
                        playService.setVolume(currentVolume);
                        Log.d(TAG, "app set volume:"+currentVolume);
                        app.setVolume(currentVolume);
                        break;
                    default:
                        processed = false;
                }
            }else {
                // Other actions are left to default handling.
                processed = false;
            }
            return processed;
        }
    };
    /**
     * Called when the volume control task finishes
     */
    public VolumeControlTask.OnFinished onFinished = new VolumeControlTask.OnFinished() {

        @Override
        public void onFinished() {

            // Clearing the reference lets initVolumeCtrl create a fresh task next time.
            volumeControlTask = null;
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The activity shows its own volume dialog only when the service reports stream
                // type 1; otherwise the key gets default handling on the music stream set in
                // onCreate.
                if( playService != null && playService.getStreamType() == 1) {
                    initVolumeCtrl();
                    showVolumeDialog(currentVolume);
                }else
                    return super.onKeyDown(keyCode, event);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private AdapterView.OnItemClickListener listViewSelectedListener = new AdapterView.OnItemClickListener()
    {
        /**
         * The callback method when the selected event is triggered
         * @param parent adapter for the AdapterView, here is ListView
         * @param view Lists View option
         * @param position Current position in the list
         * @param id item id in the list
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Log.d(TAG, "pos["+position+"], id:"+id);
            // position indexes currentSongList; MainActivity starts that entry with the restore
            // flag false.
            String filename = currentSongList.get(position);
            currentFile = filename;
            mainActivity.requestToPlay(position, false);
        }
    };
    private final PopupMenu.OnMenuItemClickListener menuItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = false;

                    switch (item.getItemId()) {
                        case R.id.addtoplaylist:
                            // The picker takes an array of IDs, so the current file's ID is
                            // wrapped in a one-element array.
                            long[] mList = new long[1];
                            mList[0] = (long)MediaInfo.get("ID", currentFile);
                            Utils.startPlaylistPicker(PlayerActivity.this,mList);
                            result = true;
                            break;
                        case R.id.delete:
                            // Removes only the current file, passed to the service as a one-item
                            // list.
                            ArrayList<String> songs = new ArrayList<String>();
                            songs.add(currentFile);
                            playService.removeSong(songs);
                            result = true;
                            break;
                    }
                    return result;
                }
            };

    private SeekBar.OnSeekBarChangeListener posSeekOnSeekBarChangeListener= new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Records where a drag started, so release can tell whether the position moved.
            seekpos = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "Position new value "+seekpos+"get "+seekBar.getProgress());
            // Seeks only when the value at release differs from the start; a touch that leaves the
            // position unchanged sends nothing.
            if( seekBar.getProgress() != seekpos ){
                playService.seek(seekBar.getProgress());
            }
        }

    };

    private View.OnClickListener ppOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each transport button does nothing while the queue is empty.
            if(currentSongList.size() > 0)
                togglePlayPause();
        }
    };

    private View.OnClickListener prevbtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentSongList.size() > 0)
                playService.playPrev();
        }
    };

    private View.OnClickListener nextbtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentSongList.size() > 0)
                playService.playNext();
        }
    };

    private View.OnClickListener repeatOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentSongList.size() > 0)
                toggleRepeat();
        }
    };

    private View.OnClickListener shuffleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentSongList.size() > 0)
                toggleRandom();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        spUtil = DefaultSetting.sharedSetting();
        // Stored repeat and random settings, defaulting to 0 and off, are read before binding so
        // that onServiceConnected can push them.
        repeatMode = spUtil.readInt("repeat",0);
        randomEnabled = spUtil.readBoolean("random",false);

        // Missing extras fall back to their defaults: play_state to 1, play_time to 0 and the
        // flags to false.
        currentSongList = getIntent().getStringArrayListExtra("play_queue");
        currentFile = getIntent().getStringExtra("file_name");
        int play_state = getIntent().getIntExtra("play_state", 1);
        restorePlay = getIntent().getBooleanExtra("restore_play",false);
        playQueueStop = getIntent().getBooleanExtra("playqueue_stop",false);
        int play_time = getIntent().getIntExtra("play_time", 0);

        app = (HDPlayerApplication)getApplication();
        currentVolume = app.getVolume();
        // Binding starts before the layout exists; the connection callback talks only to the
        // service, never to views.
        bindService();
        // Hardware volume keys act on the music stream unless onKeyDown takes them.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.player_activity);

        // Publishes this instance for the static accessor.
        self = this;
        //setup top bar for class
        ImageButton more = findViewById(R.id.top_action_bar_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
        TextView title = findViewById(R.id.top_action_bar_track_name);
        title.setText("Now Playing");
        mLayout = findViewById(R.id.sliding_layout);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);
            }
        });
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // Sizes the main content to the screen height minus the panel, the top bar and the status
        // bar; for example, 1920 - (200 + 150) - 63 = 1507 pixels.
        Resources res = getResources();
        int height = res.getDisplayMetrics().heightPixels;
        int panel_h = (int)res.getDimension(R.dimen.panel_height);
        int action_bar_h = (int)res.getDimension(R.dimen.top_action_bar_height);
        int mainHeight = height-(panel_h+action_bar_h)-getStatusBarHeight();
        LinearLayout mLinearLayout = findViewById(R.id.mainContent);
        ViewGroup.LayoutParams lp= mLinearLayout.getLayoutParams();
        lp.height=mainHeight;
        lp.width= ViewGroup.LayoutParams.MATCH_PARENT;
        mLinearLayout.setLayoutParams(lp);

        ivBack = findViewById(R.id.ivBackground);
        ivAlbumImage = findViewById(R.id.ivAlbumImage);
        ivHiRes = findViewById(R.id.ivHiRes);
        tvTitle =findViewById(R.id.tvTitleName);
        tvArtist =findViewById(R.id.tvArtistName);
        tvPos =findViewById(R.id.tvPosition);
        tvDuration = findViewById(R.id.tvTime);
        posSeek = findViewById(R.id.seekBar);
        btnPrev = findViewById(R.id.btnPre);
        btnNext = findViewById(R.id.btnNext);
        btnPlay = findViewById(R.id.btnPlay);
        btnRepeat = findViewById(R.id.btnReapter);
        btnRandom = findViewById(R.id.btnShuffle);
        lvPlaylist = findViewById(R.id.list);

        //init playlist for ListView
        if( mListAdapter == null ){
            // The adapter starts from the intent's queue; song-list events refresh it later.
            mListAdapter = new PlaylistAdapter(this, currentSongList);
            mListAdapter.notifyDataSetChanged();
            lvPlaylist.setAdapter(mListAdapter);
            lvPlaylist.setOnItemClickListener(listViewSelectedListener);
            // Color.alpha(0) is 0, a fully transparent color, so the background shows through the
            // list.
            lvPlaylist.setBackgroundColor(Color.alpha(0));
        }

        posSeek.setOnSeekBarChangeListener(posSeekOnSeekBarChangeListener);
        btnPlay.setOnClickListener(ppOnClickListener);
        btnPrev.setOnClickListener(prevbtnOnClickListener);
        btnNext.setOnClickListener(nextbtnOnClickListener);
        btnRandom.setOnClickListener(shuffleOnClickListener);
        btnRepeat.setOnClickListener(repeatOnClickListener);

        //top action bar back button
        ImageButton ibBack =findViewById(R.id.top_action_bar_back);
        if( ibBack != null ){
            ibBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
        // The button, seek position and time text come from the intent until service events
        // arrive; a play_time of 75 shows as 1:15.
        displayPlayPauseButton(play_state);
        posSeek.setProgress(play_time);
        String newString = String.format("%02d", play_time%60);
        tvPos.setText(play_time/60+":"+newString);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the title, artwork and duration for currentFile on every start.
        updateMusicInfomation(currentFile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding removes this activity as listener before the connection is dropped.
        unbindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        // Drops any volume dialog task once the screen is no longer visible.
        deinitVolumeCtrl();
    }
   @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home button finishes with RESULT_OK, as the top-bar back button does.
            case android.R.id.home:
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // An expanded or anchored panel is collapsed first; in any other panel state, back
        // proceeds normally.
        if (mLayout != null &&(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name and reads it in pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = getResources().getDimensionPixelSize(resourceId);
        Log.v("dbw","Status height:" +result);
        return result;
    }

    private void showPopup(View v) {
        // Builds a new popup each time; the field keeps it so that a content change can dismiss
        // it.
        popup= new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.top_bar_more, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(menuItemClickListener);
    }

    /**
     * Play state 1 pauses and stops the stream, then marks the play as paused by the user (3).
     * State 2 asks the main activity to play the current file's index; the restore flag is passed
     * as true only once, then cleared. State 3 resumes. playState changes at once here, and later
     * media-state events overwrite it through displayPlayPauseButton.
     */
    private void togglePlayPause() {
        switch (playState) {
            case Constants.MEDIA_STATE_PLAY:
                playService.pause();
                playService.stopStream();
                playState = Constants.MEDIA_STATE_PAUSE;
                break;
            case Constants.MEDIA_STATE_STOP:
                if( restorePlay ) {
                    restorePlay = false;
                    // indexOf gives -1 when currentFile is not in the queue, and that index is
                    // passed on as is.
                    int index = currentSongList.indexOf(currentFile);
                    // The restore flag goes out as true only on this first play, because
                    // restorePlay was cleared just above.
                    mainActivity.requestToPlay(index, true);
                    playState = Constants.MEDIA_STATE_PLAY;
                }else {
                    int index =currentSongList.indexOf(currentFile);
                    mainActivity.requestToPlay(index, false);
                    playState = Constants.MEDIA_STATE_PLAY;
                }
                break;
            case Constants.MEDIA_STATE_PAUSE:
                playService.resume();
                playState = Constants.MEDIA_STATE_PLAY;
                break;
            default:
                break;
        }
    }

    /**
     * Maps the state to an icon and records it in playState. States 2 and 3 share the "off" icon;
     * any other value changes nothing.
     */
    private void displayPlayPauseButton(int state) {
        switch (state) {
            case Constants.MEDIA_STATE_PLAY:
                playState = Constants.MEDIA_STATE_PLAY;
                btnPlay.setImageDrawable(
                        ContextCompat.getDrawable(PlayerActivity.this,R.drawable.ic_play_on));
                break;
            case Constants.MEDIA_STATE_STOP:
                playState = Constants.MEDIA_STATE_STOP;
                btnPlay.setImageDrawable(
                        ContextCompat.getDrawable(PlayerActivity.this,R.drawable.ic_play_off));
                break;
            case Constants.MEDIA_STATE_PAUSE:
                playState = Constants.MEDIA_STATE_PAUSE;
                btnPlay.setImageDrawable(
                        ContextCompat.getDrawable(PlayerActivity.this,R.drawable.ic_play_off));
                break;
            default:
                break;
        }
    }

    private void updateMusicInfomation(String fileName){
        // Fetches all tag data for the file as one MusicInfo.
        MusicInfo mi = (MusicInfo)MediaInfo.get("All", fileName);
        tvTitle.setText(mi.mTitle);
        tvArtist.setText(mi.mArtist);
        // The seek range equals the duration in the same unit as the time events; the text uses
        // minutes and padded seconds, so 245 gives 4:05.
        posSeek.setMax(mi.mDuration);
        String musicTime = String.format("%d:%02d", mi.mDuration/60, mi.mDuration%60);
        tvDuration.setText(musicTime);
        // The hi-res badge shows at sample rates of 96000 and above; 48000 hides it.
        if ( mi.mSampleRate >= 96000 ) {
           ivHiRes.setVisibility(View.VISIBLE);
        }else
            ivHiRes.setVisibility(View.GONE);

        Bitmap srcArtwork = Utils.getArtworkBySongname(fileName);
        // Falls back to the bundled cover image when the file has no artwork.
        if( srcArtwork == null)
            srcArtwork = BitmapFactory.decodeResource(PlayerActivity.self.getResources(), R.drawable.cover_512x512);
        Utils.LoadArtworkToView(srcArtwork,ivAlbumImage);
        // A blurred copy with radius 25 fills the background.
        Utils.LoadfastblurImage(srcArtwork,25,ivBack);
        // The bitmap is recycled only after both loaders have been called with it.
        srcArtwork.recycle();
    }

    private void toggleRepeat() {
        // Pre-increments, then wraps: with the values in the field comment, 0 goes to 1, 1 to 2,
        // and 2 to 3, which exceeds REPEAT_MODE_ALL and wraps to 0. The service then gets the new
        // mode.
        if(++repeatMode > Constants.REPEAT_MODE_ALL)
            repeatMode = Constants.REPEAT_MODE_DIS;
        playService.setRepeatMode(repeatMode);
    }

    private void toggleRandom() {
        // Flips the local flag and sends it to the service; the random-state event later sets the
        // icon and the stored setting.
        randomEnabled = !randomEnabled;
        playService.setRandomEnable(randomEnabled);
    }

    public static long getPlayingIdfromFilename(){
        // Reads through self, so onCreate must have run; it returns -1 when no file is current,
        // and otherwise the ID that MediaInfo gives for the file.
        if(self.currentFile == null)
            return -1L;
        return (long) MediaInfo.get("ID", self.currentFile);
    }

}
