/*
 * Runs the player's main screen: a four-tab pager of songs, albums, artists and playlists, a
 * bottom action bar, and a blurred artwork background, all driven by a bound PlayService. Once the
 * storage, Bluetooth and phone-state permissions are granted, main_startup starts ScanService,
 * binds PlayService and builds the views. The service then reports media state, track changes,
 * hardware buttons, device connection, volume and firmware progress through serviceNotify, which
 * mostly hands view work to the main thread through Utils.postMainTask. Fragments get adapters and
 * playback state through the listener interfaces implemented here, and static helpers reach the
 * live instance kept in self. Playlist edits go through the content Provider on background tasks,
 * and a firmware check, prompt and upgrade flow stores its pending state in DefaultSetting.
 */
package com.syrafen.hdplayer.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.LastPlaylistInfo;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.database.ScanService;
import com.syrafen.hdplayer.ui.adapters.AlbumsAdapter;
import com.syrafen.hdplayer.ui.adapters.ArtistsAdapter;
import com.syrafen.hdplayer.ui.adapters.PlaylistsAdapter;
import com.syrafen.hdplayer.ui.adapters.SongsAdapter;
import com.syrafen.hdplayer.ui.adapters.ViewPagerAdapter;
import com.syrafen.hdplayer.ui.fragments.AlbumsFragment;
import com.syrafen.hdplayer.ui.fragments.ArtistsFragment;
import com.syrafen.hdplayer.ui.fragments.BottomActionBarFragment;
import com.syrafen.hdplayer.ui.fragments.PlaylistsFragment;
import com.syrafen.hdplayer.ui.fragments.SongsFragment;
import com.syrafen.hdplayer.ui.widgets.ShapeIndicatorView;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.lhdclib.DevInfo;
import com.syrafen.lhdclib.LHDCDevice;
import com.syrafen.lhdclib.LHDCLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements one listener per tab fragment plus one for the bottom bar, so each fragment asks this
 * activity for its adapter, the playing file and the play state instead of holding its own copy.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
                                                               PlaylistsFragment.OnPlaylistsFragmentListener,
                                                               ArtistsFragment.OnArtistFragmentListener,
                                                               SongsFragment.OnSongFragmentListener,
                                                               AlbumsFragment.OnAlbumFragmentListener,
                                                               BottomActionBarFragment.OnBABarFragmentListener {

    private static final String TAG = "MainActivity";

    /**
     * Set first thing in onCreate; the static accessors below read through it without a null
     * check, so they need onCreate to have run. openSessionWhenForeground is the only one that
     * tests it for null.
     */
    private static MainActivity self = null;
    /**
     * Page index of the selected tab (0 songs, 1 albums, 2 artists, 3 playlists), set by
     * tabLayoutOnPageChangeListener. It picks which popup menu the more button shows and whether a
     * media-state change refreshes the songs adapter.
     */
    private static int activityTab = 0;
    /**
     * Application context, returned by getContext so callers don't hold onto the activity itself.
     */
    private Context context = null;
    private HDPlayerApplication app = null;

    private View bottomActionBar;
    private TabLayout mTabLayout;
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private BottomActionBarFragment mBActionbar;
    private ImageView mBackground;
    private ProgressDialog progressDialog;

    /**
     * mBound is true only between onServiceConnected and the disconnect or unbind that follows.
     * mConnection is non-null from bindService until either of those, which is how unbindService
     * tells whether a binding exists.
     */
    private boolean mBound;
    private PlayService playService;
    private ServiceConnection mConnection;
    private ImageView ivConnection;
    /**
     * Last connected LHDC device as reported by PEVT_DEVICE_STATE_CHANGED, or null when none is
     * connected; the firmware check and the upgrade dialog both do nothing without it.
     */
    private LHDCDevice currentDev = null;

    private PlaylistsAdapter playlistsAdapter = null;
    private ArtistsAdapter artistsListAdapter = null;
    private AlbumsAdapter albumsListAdapter = null;
    private SongsAdapter songsListAdapter = null;

    /**
     * File paths of the current queue, replaced by startPlaying or by a PEVT_SONG_LIST_CHANGED
     * report. Positions in it are what gets saved under "lastplay_index".
     */
    private ArrayList<String> curSongList = null;
    private int curSongPos = -1;
    /**
     * -1 means not yet known; once set, the volume key handler keeps it within 0..100.
     */
    private int currentVolume = -1;
    // 1 = playing, 2 = idle, 3 = paused
    private int playState = Constants.MEDIA_STATE_STOP;
    /**
     * Set when handleRestorePlay shows the previous session's track without playing it. While set,
     * togglePlayPause starts mLastInfo's list instead of curSongList; readyToStartPlaying clears
     * it.
     */
    private boolean restorePlay = false;
    /**
     * True while the service reports the idle state; the bottom bar reads it through
     * onFragmentGetPlayQueueStop.
     */
    private boolean playQueueStop = false;
    /**
     * Last play time reported by the service; reset to 0 when the state turns idle.
     */
    private int currentTime = 0;
    /**
     * Image loaded and verified by check_fw_upgrade, later handed to playService.upgradeFirmware
     * when the user accepts. It is set back to null when reading or verification fails.
     */
    private byte[] firmware = null;
    /**
     * Persisted under "new_firmware". Together with newFirmware it decides whether the popup menus
     * include the firmware upgrade item.
     */
    private boolean newFWUpgrade = false;
    /**
     * True from the moment the user accepts the upgrade until progress reaches 100 or goes
     * negative. While it is true, closeSessionWhenNotPlay leaves the session open.
     */
    private boolean upgrading = false;
    /**
     * Set when a track change arrives while the activity is stopped; onStart then applies the UI
     * update and clears it.
     */
    private boolean playContentChanged = false;
    /**
     * True between onStop and the next onStart; serviceNotify uses it to defer track-change UI
     * work.
     */
    private boolean activityStopped = false;
    /**
     * True from the moment the upgrade prompt is shown until the user declines, cancels, or the
     * upgrade ends. It blocks a second prompt and the crashed-device warning.
     */
    private boolean upgradePrompt = false;

    /**
     * Kept so a new "The list is empty" toast can cancel the previous one instead of queueing
     * behind it.
     */
    private Toast toast;
    /**
     * Created lazily by initVolumeCtrl. It is set back to null by onFinished when the task ends,
     * or by deinitVolumeCtrl.
     */
    private VolumeControlTask volumeControlTask;
    private DefaultSetting spUtil;
    /**
     * Previous session's playlist and index, loaded by handleRestorePlay and replayed by
     * togglePlayPause through requestToPlay.
     */
    private LastPlaylistInfo mLastInfo;
    /**
     * Path of the playing track as last reported by the service; the fragments read it to mark the
     * playing row.
     */
    private String currentFile;
    /**
     * Id of the playlist whose songs make up the queue, or -1. addIntoPlaylist appends new songs
     * to the service only when they go into this playlist.
     */
    private long curPlaylistId;
    /**
     * Path of the firmware file reported by PEVT_CHECK_FW, or restored from "firmware_file" when
     * an earlier upgrade is still pending.
     */
    private String newFirmware;

    /**
     * Static accessors for other classes; each reads through self, so each needs onCreate to have
     * run first.
     */
    public static Context getContext() {
        return self.context;
    }
    public static PlayService getPlayService() { return self.playService; }
    public static MainActivity getMainActivity() {
        return self;
    }

    /**
     * Runs ScanService as a started service, independent of any binding, until onDestroy stops it.
     */
    private void startLocalService() {
        Log.v(TAG, "client: Start service...  ");
        Intent intent = new Intent(this, ScanService.class);
        startService(intent);
    }

    /**
     * stopService returns whether a running service was asked to stop; the result is only logged.
     */
    private void stopLocalService() {
        Log.v(TAG, "client: Stop service... ");
        Intent intent = new Intent(this, ScanService.class);
        boolean msg = stopService(intent);
        String result = "";
        if (msg)
            result = "successful";
        else
            result = "unsuccessful";
        Log.v(TAG, "client: stopService was " + result);
    }

    /**
     * Builds a fresh ServiceConnection each time and binds with BIND_AUTO_CREATE, which creates
     * PlayService if it is not running yet. On connect it registers serviceNotify and requests
     * device info, but only when no device has been reported yet.
     */
    private void bindService() {
        Intent intent = new Intent(this, PlayService.class);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
                playService = binder.getService();
                mBound = true;
                playService.setEventListener(serviceNotify);
                if (currentDev == null)
                    playService.getDeviceInfo();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clearing mConnection here makes a later unbindService call skip the unbind,
                // since the system has already dropped the connection.
                mBound = false;
                playService = null;
                mConnection = null;
            }
        };
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts while a connection is held, bound or pending, so repeated calls are harmless.
     */
    private void unbindService() {
        if (mConnection != null) { // bound, or still pending
            if (mBound)
                playService.rmEventListener(serviceNotify);
            unbindService(mConnection);
            mConnection = null;
            mBound = false;
            playService = null;
        }
    }

    /**
     * Receives every PlayService event keyed by an event code, with a Bundle of values. Branches
     * that touch views or call the service post a Runnable through Utils.postMainTask. The play
     * time, song list and volume fields are updated directly on the calling thread.
     */
    private PlayService.PlayerEventListener serviceNotify = new PlayService.PlayerEventListener() {
        @Override
        public void PlayerEventNotify(int event, Bundle data) {
        switch (event) {
            case PlayService.PEVT_MEDIA_STATE_CHANGED: // media state
                final int state = (Integer)data.get("mediaState");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        mBActionbar.updateButtonStatus(state);
                        // playState mirrors the service state (1 playing, 2 idle, 3 paused). Idle
                        // also resets the play time and marks the queue as stopped for the bottom
                        // bar.
                        playState = state;
                        // Only the songs tab is refreshed on a state change; the other tabs are
                        // left as they are.
                        if (activityTab == 0)
                            songsListAdapter.notifyDataSetChanged();
                        if (state == Constants.MEDIA_STATE_STOP) {
                            currentTime = 0;
                            playQueueStop = true;
                        }
                        else {
                            playQueueStop = false;
                        }
                    }
                });
                break;
            case PlayService.PEVT_PLAY_CONTENT_CHANGED: // play content changed
                final String file = (String)data.get("mediaFileName");
                Log.d(TAG, "PEVT_PLAY_CONTENT_CHANGED:" + currentFile);
                if (file != null) {
                    // Saves the new track's position in the current queue; indexOf returns -1 when
                    // the file is not in curSongList, and that -1 is saved as it is.
                    if (curSongList != null && curSongList.size() > 0)
                        spUtil.saveInt("lastplay_index",
                            curSongList.indexOf(file));
                    // When the activity is stopped, the UI work is deferred: the file is recorded
                    // and playContentChanged tells onStart to apply the same update.
                    if (!activityStopped) {
                        Log.e(TAG, "event---updateUI");
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                currentFile = file;
                                if (bottomActionBar.getVisibility() == View.GONE)
                                    bottomActionBar.setVisibility(View.VISIBLE);
                                // Falls back to the bundled cover when the track has no artwork.
                                // The bitmap is recycled once the bar and blurred background have
                                // been built from it, so neither may keep drawing from it
                                // afterwards.
                                Bitmap image = Utils.getArtworkBySongname(currentFile);
                                if(image==null) {
                                    image = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
                                }
                                mBActionbar.updateBActionBar(currentFile, image);
                                Utils.LoadfastblurImage(image, 25, mBackground);
                                songsListAdapter.notifyDataSetChanged();
                                image.recycle();
                            }
                        });
                    } else {
                        Log.e(TAG, "event---NO update UI");
                        currentFile = file;
                        playContentChanged = true;
                    }
                }
                break;
            case PlayService.PEVT_BUTTON_NOTIFY: // hardware button
                // Hardware buttons from the LHDC device map onto the same service calls the
                // on-screen controls use.
                final int ioValue = data.getInt("Button");
                switch (ioValue) {
                    case LHDCLib.BTN_PLAY: // play
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                playService.resume();
                            }
                        });
                        break;
                    case LHDCLib.BTN_PLAY_PAUSE: // play/pause toggle
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                togglePlayPause();
                            }
                        });
                        break;
                    case LHDCLib.BTN_PAUSE: // pause
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                // Pausing also stops the stream, the same pair of calls
                                // togglePlayPause makes for a pause.
                                playService.pause();
                                playService.stopStream();
                            }
                        });
                        break;
                    case LHDCLib.BTN_NEXT: // next
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                playService.playNext();
                            }
                        });
                        break;
                    case LHDCLib.BTN_PREV: // previous
                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                playService.playPrev();
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            case PlayService.PEVT_DEVICE_STATE_CHANGED: // LHDC device state
                // "decstate" true means connected, false means disconnected; the device itself
                // comes as the "lhdcDevice" parcel.
                boolean dev_state = data.getBoolean("decstate");
                final LHDCDevice dev = (LHDCDevice)data.get("lhdcDevice");
                if (dev != null) {
                    if (dev_state) {
                        // Reacts only to a different device, so a repeated connect report for the
                        // same device neither re-toasts nor re-warns.
                        if (currentDev == null || !currentDev.equals(dev)) {
                            currentDev = dev;
                            Utils.postMainTask(new Runnable() {
                                @Override
                                public void run() {
                                    ivConnection.setImageResource(R.drawable.ic_connected);
                                    Toast.makeText(MainActivity.this, "Device [" + dev.getDeviceName() + "] Connected",
                                        Toast.LENGTH_LONG).show();
                                    String dev_name = dev.getDeviceName();
                                    // A device name starting with '*' is the crashed-device case
                                    // also tested in check_fw_upgrade; the warning is skipped
                                    // while an upgrade prompt is pending.
                                    if (dev_name.charAt(0) == '*' && !upgradePrompt) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                        int orange = ContextCompat.getColor(self, R.color.orange);
                                        TextView tv = new TextView(self);
                                        tv.setText("The device need upgrade!");
                                        tv.setTextSize(22);
                                        tv.setPadding(30, 30, 10, 30);
                                        tv.setTextColor(orange);
                                        builder.setCustomTitle(tv);
                                        builder.setMessage(dev_name + " is crashed, please upgrade it again.");
                                        builder.setPositiveButton("OK", null);
                                        AlertDialog mAlertDialog = builder.create();
                                        mAlertDialog.show();
                                        //change AlertDialog divider color
                                        int dividerId = mAlertDialog.getContext().getResources()
                                            .getIdentifier("android:id/titleDivider", null, null);
                                        View divider = mAlertDialog.findViewById(dividerId);
                                        if (divider != null)
                                            divider.setBackgroundColor(orange);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // A disconnect clears currentDev only when it matches the connected
                        // device, so reports for other devices are ignored.
                        if (currentDev != null && currentDev.equals(dev)) {
                            currentDev = null;
                            Utils.postMainTask(new Runnable() {
                                @Override
                                public void run() {
                                    ivConnection.setImageResource(R.drawable.ic_disconnected);
                                    Log.d(TAG, "Device [" + dev.getDeviceName() + "] Disconnected");
                                    Toast.makeText(MainActivity.this, "Device [" + dev.getDeviceName() +
                                            "] Disconnected", Toast.LENGTH_LONG).show();
                                    }
                            });
                        }
                    }
                }
                break;
            case PlayService.PEVT_SONG_LIST_CHANGED: // song list updated
                // Replaced on the calling thread, before the main-thread task below reads it.
                curSongList = data.getStringArrayList("songlist");
                Log.d(TAG, "Play list total have " + curSongList.size() + " songs");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        // Only an empty list hides the bar and is pushed to it; non-empty lists
                        // reach the bar through startPlaying or handleRestorePlay.
                        if (curSongList != null && curSongList.size() == 0) {
                            if (bottomActionBar.getVisibility() == View.VISIBLE)
                                bottomActionBar.setVisibility(View.GONE);
                            mBActionbar.setPlaylistToBActionBar(curSongList);
                        }
                    }
                });
                break;
            case PlayService.PEVT_FW_UPGRADE_PROGRESS: // firmware update progress
                // Progress values of 100 or more mean finished, negative values mean failed, and
                // anything between is an ongoing percentage.
                final int progress = data.getInt("fwupdateProgress");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run() {
                        // A screen opened during the upgrade, or a report after the final
                        // one, has no dialog to update.
                        if (progressDialog != null)
                            progressDialog.setProgress(progress);
                        // On success the pending flag is cleared in memory and in settings, so the
                        // menus stop offering the upgrade.
                        if (progress >= 100) {
                            //upgrade finish normal, user need to disconnect device and reconnect
                            upgradePrompt = false;
                            newFWUpgrade = false;
                            upgrading = false;
                            spUtil.saveBoolean("new_firmware", newFWUpgrade);
                            if (progressDialog != null) {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(self);
                            int orange = ContextCompat.getColor(self, R.color.orange);
                            TextView tv = new TextView(self);
                            tv.setText(getString(R.string.upgrade_finished));
                            tv.setTextSize(22);
                            tv.setPadding(30, 30, 10, 30);
                            tv.setTextColor(orange);
                            builder.setCustomTitle(tv);
                            builder.setMessage(getString(R.string.reconnect_device));
                            builder.setPositiveButton("OK", null);
                            AlertDialog mAlertDialog = builder.create();
                            mAlertDialog.show();
                            //change AlertDialog divider color
                            int dividerId = mAlertDialog.getContext().getResources()
                                .getIdentifier("android:id/titleDivider", null, null);
                            View divider = mAlertDialog.findViewById(dividerId);
                            if (divider != null)
                                divider.setBackgroundColor(orange);
                        }
                        else if (progress < 0) {
                            upgradePrompt = false;
                            newFWUpgrade = true;
                            upgrading = false;
                            spUtil.saveBoolean("new_firmware", newFWUpgrade);
                            spUtil.saveString("firmware_file", newFirmware);
                            Log.e(TAG, "Upgrade failed !!!!!!!");
                            if (progressDialog != null) {
                                progressDialog.cancel();
                                progressDialog = null;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(self);
                            int orange = ContextCompat.getColor(self, R.color.orange);
                            TextView tv = new TextView(self);
                            tv.setText(getString(R.string.upgrade_failed));
                            tv.setTextSize(22);
                            tv.setPadding(30, 30, 10, 30);
                            tv.setTextColor(orange);
                            builder.setCustomTitle(tv);
                            builder.setMessage(getString(R.string.prompt_reconnect));
                            builder.setPositiveButton("OK", null);
                            AlertDialog mAlertDialog = builder.create();
                            mAlertDialog.show();
                            //change AlertDialog divider color
                            int dividerId = mAlertDialog.getContext().getResources()
                                .getIdentifier("android:id/titleDivider", null, null);
                            View divider = mAlertDialog.findViewById(dividerId);
                            if (divider != null)
                                divider.setBackgroundColor(orange);
                        }
                        else {
                            // Intermediate progress only rewrites the spinner message, for example
                            // "Firmware Upgrading 40%".
                            upgrading = true;
                            if (progressDialog != null)
                                progressDialog.setMessage("Firmware Upgrading " + progress + "%");
                        }
                    }
                });
                break;
            case PlayService.PEVT_CHECK_FW: // check firmware file
                // check_fw_upgrade reads and verifies the whole file, so it runs on a background
                // task. Only a positive answer hops back to the main thread to record the file and
                // show the prompt.
                final String fw_file = (String)data.get("FWname");
                Log.d(TAG, "check fw:" + fw_file);
                Utils.postBGTask(new Runnable() {
                    @Override
                    public void run() {
                        if (check_fw_upgrade(fw_file)) {
                            Log.d(TAG, "has new fw version");
                            Utils.postMainTask(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "has new fw version");
                                    newFirmware = fw_file;
                                    upgradeFirmware();
                                }
                            });
                        }
                    }
                });
                break;
            case PlayService.PEVT_PLAY_TIME_CHANGED: // play time
                // Stored directly; the bottom bar pulls it through onFragmentGetPlayTime rather
                // than being told.
                currentTime = (Integer)data.get("time");
                break;
            case PlayService.PEVT_VOLUME_CHANGED: // volume
                final int volume = (Integer)data.get("volume");
                // The first report only adopts the value. Later changes show the volume dialog.
                // For example, with currentVolume at -1 a report of 40 stores 40 silently, and a
                // following report of 45 opens the dialog at 45.
                if (currentVolume < 0) {
                    currentVolume = volume;
                    app.setVolume(currentVolume);
                }
                else if (volume != currentVolume) {
                    currentVolume = volume;
                    app.setVolume(currentVolume);
                    initVolumeCtrl();
                    showVolumeDialog(currentVolume);
                }
                break;
            default:
                break;
        }
        }
    };

    /**
     * Needs initVolumeCtrl to have created the task first. An idle task is started with 2000 and
     * then given the value; a running task only receives the new value.
     */
    public void showVolumeDialog(int val) {
        if (!volumeControlTask.isRunning()) {
            volumeControlTask.start(2000);
            volumeControlTask.update(val);
        }
        else {
            volumeControlTask.update(val);
        }

    }

    /**
     * Cancels the task if it is still running and drops the reference, so a later initVolumeCtrl
     * builds a new one.
     */
    private void deinitVolumeCtrl() {
        if (volumeControlTask != null) {
            if (!volumeControlTask.isCancelled())
                volumeControlTask.cancel(true);
            volumeControlTask = null;
        }
    }

    /**
     * Creates the task only once; onFinished sets the field back to null, so the next call after
     * the task ends builds a fresh one with the same key listener and finish callback.
     */
    public void initVolumeCtrl() {
        if (volumeControlTask == null) {
            volumeControlTask = new VolumeControlTask(this);
            volumeControlTask.setOnKeyListener(keyListener);
            volumeControlTask.setFinished(onFinished);
        }
    }

    /**
     * Handles volume keys while the volume dialog has focus. Key-down moves the local value by 1
     * within 0..100 and refreshes the dialog; key-up sends the value to the service and the
     * application. For example, holding up from 98 gives 99, then 100, then stays at 100, and the
     * release commits 100 once.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean handled = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (currentVolume >= 100)
                            showVolumeDialog(currentVolume);
                        else {
                            int newVol = currentVolume + 1;
                            if (newVol >= 100)
                                currentVolume = 100;
                            else
                                currentVolume = newVol;
                            showVolumeDialog(currentVolume);
                        }
                        return handled;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (currentVolume == 0)
                            showVolumeDialog(currentVolume);
                        else {
                            int newVol = currentVolume - 1;
                            if (newVol < 0)
                                currentVolume = 0;
                            else
                                currentVolume = newVol;
                            showVolumeDialog(currentVolume);
                        }
                        return handled;
                    default:
                        break;
                }
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        playService.setVolume(currentVolume);
                        Log.d(TAG, "app set volume:" + currentVolume);
                        app.setVolume(currentVolume);
                        return handled;
                    default:
                        break;
                }
            }
            // Other keys, and other actions, return false so the dialog handles them as usual.
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // stream type 1: volume is handled by the app itself; until the service is
                // bound, the system handles the key
                if (playService != null && playService.getStreamType() == 1) {
                    // Re-reads the application's stored volume rather than trusting currentVolume,
                    // so the dialog opens at the value last committed.
                    currentVolume = app.getVolume();
                    initVolumeCtrl();
                    showVolumeDialog(currentVolume);
                    break;
                }
            // Reached by fall-through when the stream type is not 1 or the service is not bound,
            // so the key goes to the default handling.
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Called when the volume task ends; dropping the reference lets initVolumeCtrl create a new
     * task next time.
     */
    public VolumeControlTask.OnFinished onFinished = new VolumeControlTask.OnFinished(){
        @Override
        public void onFinished() {
            volumeControlTask = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // self is set before the early returns below, so the static accessors have an instance
        // even when startup stops here.
        MainActivity.self = this;
        MainActivity.self.context = getApplicationContext();
        // On a MIPS architecture the activity shows only a toast and never calls main_startup, so
        // no layout or service is set up.
        if (System.getProperty("os.arch").contains("mips")) {
            Toast.makeText(this, "App not support MIPS or MIPS64 ABI!!!!", Toast.LENGTH_LONG).show();
            return;
        }

        // Without every permission, startup waits for onRequestPermissionsResult to call
        // main_startup.
        if (!checkPermission()) {
            requestPermission();
        } else {
            main_startup();
        }
    }

    /**
     * The order matters: the services start first, settings are read before the application volume
     * is set, setContentView comes before any findViewById, and the bottom bar fragment is found
     * before handleRestorePlay fills it. The bar stays hidden until a track is known.
     */
    private void main_startup() {
        startLocalService();
        bindService();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        spUtil = DefaultSetting.sharedSetting();
        // Restores a pending upgrade from an earlier run, so the popup menu can offer it without a
        // new check event.
        newFWUpgrade = spUtil.readBoolean("new_firmware", false);
        if (newFWUpgrade)
            newFirmware = spUtil.readString("firmware_file","");
        // -1 when nothing has been saved, which is the "not yet known" value that lets the first
        // service volume report be adopted without a dialog.
        currentVolume = spUtil.readInt("Volume", -1);
        app = (HDPlayerApplication)this.getApplication();
        app.setVolume(currentVolume);
        setContentView(R.layout.main_activity);

        mBackground = findViewById(R.id.ivBackground);
        mBActionbar = (BottomActionBarFragment)getSupportFragmentManager()
                .findFragmentById(R.id.bottomactionbar_new);
        mBActionbar.setOnBABarFragmentListener(MainActivity.self);
        bottomActionBar = findViewById(R.id.bottom_bar);
        bottomActionBar.setVisibility(View.GONE);
        ivConnection = findViewById(R.id.ivConnection);
        initView();
        createListAdapter();
        // When there is no previous session to restore, the background is the blurred bundled
        // cover.
        if (!handleRestorePlay()) {
            Bitmap back = BitmapFactory.decodeResource(getResources(),
                    R.drawable.cover);
            Utils.LoadfastblurImage(back,25,mBackground);
            back.recycle();
        }
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * playContentChanged can only be set after main_startup has bound the service, so the views
     * used here exist whenever this branch runs.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        activityStopped = false;
        if (playContentChanged) {
            if (currentFile != null) {
                Log.e(TAG, "onStart---playContentChanged");
                if (bottomActionBar.getVisibility()==View.GONE) {
                    bottomActionBar.setVisibility(View.VISIBLE);
                }
                Bitmap image = Utils.getArtworkBySongname(currentFile);
                if(image==null) {
                    image = BitmapFactory.decodeResource(getResources(),R.drawable.cover);
                }
                mBActionbar.updateBActionBar(currentFile,image);
                Utils.LoadfastblurImage(image,25,mBackground);
                songsListAdapter.notifyDataSetChanged();
                image.recycle();
            }
            playContentChanged = false;
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        activityStopped = true;
    }

    /**
     * Cancels the volume task, detaches the listener and stops playback while the service is still
     * bound, then unbinds and finally stops ScanService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        deinitVolumeCtrl();
        // Without permissions, or before the binding completes, there is no service to stop.
        if (playService != null) {
            playService.rmEventListener(serviceNotify);
            playService.stop();
        }
        unbindService();
        stopLocalService();
    }

    /**
     * The toolbar home button sends the user to the launcher instead of finishing the activity, so
     * playback and the binding stay alive.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does the same as home: the launcher comes to the front and the activity is not
     * finished.
     */
    @Override
    public void onBackPressed(){
        Log.d(TAG,"onBackPressed Called");
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }

    /**
     * The menu that includes the firmware item is shown only when an upgrade is pending, its file
     * exists, and check_fw_upgrade still approves it for the connected device. That check reads
     * the file on the main thread.
     */
    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        if (newFWUpgrade && Utils.fileIsExists(newFirmware)
            && check_fw_upgrade(newFirmware)) {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_main1,popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(menu1ItemClickListener);
        }
        else {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_main,popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(menuItemClickListener);
        }
    }

    /**
     * Handles the plain menu, which only opens settings.
     */
    private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.settings:
                    {
                        Intent i = new Intent(MainActivity.this,SettingActivity.class);
                        startActivity(i);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Handles the menu that also offers the pending firmware upgrade.
     */
    private final PopupMenu.OnMenuItemClickListener menu1ItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.settings:
                    {
                        Intent i = new Intent(MainActivity.this,SettingActivity.class);
                        startActivity(i);
                    }
                    return true;
                case R.id.fwupgrade:
                    {
                        Log.d(TAG, "new fw upgrade");
                        upgradeFirmware();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Same choice as showPopup, but with the playlist variants that add a "new playlist" item.
     */
    private void showPlaylistsTabPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        if (newFWUpgrade && Utils.fileIsExists(newFirmware)
            && check_fw_upgrade(newFirmware)) {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_main2,popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(menu2ItemClickListener);
        }
        else {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_main0,popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(menu0ItemClickListener);
        }
    }

    private final PopupMenu.OnMenuItemClickListener menu0ItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.settings:
                    {
                        Intent i = new Intent(MainActivity.this,SettingActivity.class);
                        startActivity(i);
                    }
                    return true;
                case R.id.newplaylist:
                    {
                        Log.d(TAG, "new playlist");
                        // An empty id array opens the create-playlist screen with no songs
                        // preselected.
                        long[] mList = new long[0];
                        Intent intent = new Intent("com.syrafen.hdplayer.CREATE_PLAYLIST");
                        intent.putExtra(Constants.INTENT_PLAYLIST_LIST, mList);
                        startActivity(intent);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Playlists-tab menu with both "new playlist" and the pending firmware upgrade.
     */
    private final PopupMenu.OnMenuItemClickListener menu2ItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.settings:
                    {
                        Intent i = new Intent(MainActivity.this,SettingActivity.class);
                        startActivity(i);
                    }
                    return true;
                case R.id.newplaylist:
                    {
                        Log.d(TAG, "new playlist");
                        long[] mList = new long[0];
                        Intent intent = new Intent("com.syrafen.hdplayer.CREATE_PLAYLIST");
                        intent.putExtra(Constants.INTENT_PLAYLIST_LIST, mList);
                        startActivity(intent);
                    }
                    return true;
                case R.id.fwupgrade:
                    {
                        Log.d(TAG, "new fw upgrade");
                        upgradeFirmware();
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Maps the pager position onto activityTab; positions other than 0..3 leave it unchanged.
     */
    private final TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener =
        new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
            @Override
            public void onPageSelected(int position) {
                if (position ==0) {
                    Log.d(TAG, "songs");
                    activityTab = 0;
                }
                else if (position == 1) {
                    Log.d(TAG, "albums");
                    activityTab = 1;
                }
                else if (position == 2) {
                    Log.d(TAG, "artists");
                    activityTab = 2;
                }
                else if (position == 3) {
                    Log.d(TAG, "playlists");
                    activityTab = 3;
                }
            }
        };

    /**
     * The tabs are added in the same order as the activityTab numbers, and their count sizes the
     * ViewPagerAdapter, so adding or reordering a tab means changing both.
     */
    private void initView() {
        ImageButton more=findViewById(R.id.menu_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityTab == 3)
                    showPlaylistsTabPopup(v);
                else
                    showPopup(v);
            }
        });

        mTabLayout = findViewById(R.id.top_tablayout);
        TabLayout.Tab tab0=mTabLayout.newTab();
        mTabLayout.addTab(tab0.setText("Songs"));
        TabLayout.Tab tab1=mTabLayout.newTab();
        mTabLayout.addTab(tab1.setText("Albums"));
        TabLayout.Tab tab2=mTabLayout.newTab();
        mTabLayout.addTab(tab2.setText("Artists"));
        TabLayout.Tab tab3=mTabLayout.newTab();
        mTabLayout.addTab(tab3.setText("Playlists"));
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mViewPager = findViewById(R.id.view_pager);
        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mTabLayout.getTabCount());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
        ShapeIndicatorView shapeIndicatorView =
                findViewById(R.id.custom_indicator);
        shapeIndicatorView.setupWithTabLayout(mTabLayout);
        shapeIndicatorView.setupWithViewPager(mViewPager);
    }

    /**
     * Builds each adapter once, with no cursor and empty column mappings; the fragments fetch them
     * through the listener methods, so the instances persist across fragment recreation.
     */
    private void createListAdapter() {
        if (playlistsAdapter == null) {
            playlistsAdapter = new PlaylistsAdapter(
                MainActivity.self, R.layout.playlists_cell, null,
                new String[] {},
                new int[] {}, 0);
            playlistsAdapter.notifyDataSetChanged();
        }
        if (artistsListAdapter == null) {
            artistsListAdapter = new ArtistsAdapter(
                MainActivity.self, R.layout.artistlist_cell, null,
                new String[] {},
                new int[] {}, 0);
            artistsListAdapter.notifyDataSetChanged();
        }
        if (songsListAdapter == null) {
            songsListAdapter = new SongsAdapter(
                MainActivity.self, R.layout.songlist_cell, null,
                new String[] {},
                new int[] {}, 0);
            songsListAdapter.notifyDataSetChanged();
        }
        if (albumsListAdapter == null) {
            albumsListAdapter = new AlbumsAdapter(
                MainActivity.self, R.layout.albumlist_cell, null,
                new String[] {},
                new int[] {}, 0);
            albumsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false, leaving the bar hidden, when there is no saved list, the list is empty, the
     * index is out of range, or the entry is empty. For example, with a 3-song list and index 3 it
     * returns false. Otherwise it shows the saved track in the bar without starting playback.
     */
    public boolean handleRestorePlay() {
        mLastInfo = Utils.getLastPlaylistInfo(spUtil);
        if (mLastInfo == null || mLastInfo.playlist == null)
            return false;
        int size = mLastInfo.playlist.size();
        if (size == 0 || mLastInfo.index >= size)
            return false;
        String songname = mLastInfo.playlist.get(mLastInfo.index);
        if (songname == null || songname.equals(""))
            return false;
        bottomActionBar.setVisibility(View.VISIBLE);
        restorePlay = true;
        Bitmap image = Utils.getArtworkBySongname(songname);
        if(image==null) {
            image = BitmapFactory.decodeResource(
                MainActivity.self.getResources(), R.drawable.cover);
        }
        String name = mLastInfo.playlist.get(mLastInfo.index);
        mBActionbar.setRestoreFlagToBActionBar(restorePlay);
        mBActionbar.updateBActionBar(name, image);
        mBActionbar.setPlaylistToBActionBar(mLastInfo.playlist);
        Utils.LoadfastblurImage(image, 25, mBackground);
        image.recycle();
        return true;
    }

    /**
     * Plays curSongList[index] and saves the index; a negative index or no list plays nothing and
     * returns false.
     */
    private boolean startPlay(int index) {
        boolean status = false;
        if (curSongList != null && index >=0) {
            String name = curSongList.get(index);
            playService.playMedia(name);
            spUtil.saveInt("lastplay_index", index);
            status = true;
        }
        return status;
    }

    /**
     * playState: 1 pauses and stops the stream into 3, and 3 resumes into 1. 2 starts the
     * restored list if restorePlay is set, otherwise the current file within curSongList. With no
     * list or no current file, nothing happens.
     */
    public void togglePlayPause() {
        switch (playState) {
            case Constants.MEDIA_STATE_PLAY:
                playService.pause();
                playService.stopStream();
                playState = Constants.MEDIA_STATE_PAUSE;
                break;
            case Constants.MEDIA_STATE_STOP:
                if (restorePlay) {
                    // requestToPlay with true goes through readyToStartPlaying, which restarts the
                    // saved list and clears restorePlay.
                    requestToPlay(mLastInfo.index, true);
                    playState = Constants.MEDIA_STATE_PLAY;
                }
                else {
                    if (curSongList != null && curSongList.size() > 0
                            && currentFile != null) {
                        // Resumes the queue at the track last reported, wherever it now sits in
                        // curSongList.
                        int index = curSongList.indexOf(currentFile);
                        requestToPlay(index, false);
                        playState = Constants.MEDIA_STATE_PLAY;
                    }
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
     * Every one of the five permissions must be other than denied; a single refusal sends onCreate
     * to requestPermission.
     */
    private boolean checkPermission() {
        return ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_DENIED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_DENIED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) &&
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED));
    }

    /**
     * Request code 1 is the code onRequestPermissionsResult checks.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    /**
     * main_startup runs only when every requested permission comes back granted; if any is
     * refused, the activity keeps no layout and no bound service.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean ready = true;
                    for (int i = 0; i < permissions.length; i++) {
                        Log.d(TAG, "Permission [" + permissions[i] + "] request result = " +
                                grantResults[i]);
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            ready = false;
                    }
                    if (ready)
                        main_startup();
                }
                break;
        }
    }

    /**
     * Listener callbacks for the tab fragments, each returning an adapter built in
     * createListAdapter or the current playing file.
     */
    @Override
    public PlaylistsAdapter onPlaylistsFragmentGetPlaylistAdapter() {
        return playlistsAdapter;
    }
    @Override
    public String onPlaylistsFragmentGetPlayingSong() {
        return MainActivity.self.currentFile;
    }
    @Override
    public ArtistsAdapter onArtistFragmentGetListAdapter() {
        return artistsListAdapter;
    }
    @Override
    public String onArtistFragmentGetPlayingSong() {
        return MainActivity.self.currentFile;
    }

    @Override
    public SongsAdapter onSongFragmentGetListAdapter() {
        return songsListAdapter;
    }

    /**
     * A tap in the songs fragment records the list kind, then queues and plays from pos.
     */
    @Override
    public void onSongFragmentStartPlayerActivity(int pos,
                                                  ArrayList<String> list,
                                                  LastPlaylistInfo info) {
        readyToStartPlaying(pos, list, info);
    }

    @Override
    public AlbumsAdapter onAlbumFragmentGetListAdapter() {
        return albumsListAdapter;
    }

    @Override
    public String onAlbumFragmentGetPlayingSong() {
        return currentFile;
    }

    /**
     * Bottom bar callbacks; the next and previous calls need the service to be bound.
     */
    @Override
    public void onFragmentDoPauseResume() {
        togglePlayPause();
    }

    @Override
    public int onFragmentGetPlayState() {
        return playState;
    }

    @Override
    public int onFragmentGetPlayTime() {
        return currentTime;
    }

    @Override
    public boolean onFragmentGetPlayQueueStop() {
        return playQueueStop;
    }

    @Override
    public void onFragmentNext() {
        playService.playNext();
    }

    @Override
    public void onFragmentPrev() {
        playService.playPrev();
    }

    /**
     * Reports false, with a log line, when PlayService is not bound; otherwise it asks the
     * service.
     */
    public static boolean isPlay() {
        boolean ret = false;
        if (MainActivity.self.playService == null) {
            Log.e(TAG, "Play Service not binded!!!");
            ret = false;
        }
        else
            ret = MainActivity.self.playService.isPlay();
        return ret;
    }

    /**
     * Closes the session only for stream type 1, only when nothing is playing, and never during a
     * firmware upgrade.
     */
    public static void closeSessionWhenNotPlay() {
        if (MainActivity.self.playService == null) {
            Log.e(TAG, "Play Service not binded!!!");
        }
        else {
            if (MainActivity.self.playService.getStreamType() == 1 &&
                !MainActivity.self.playService.isPlay() && !MainActivity.self.upgrading) {
                Log.d(TAG, "closeSessionWhenNotPlay");
                MainActivity.self.playService.closeSession();
            }
        }
    }

    /**
     * The only static helper that also tolerates a missing activity; it reopens the session for
     * stream type 1.
     */
    public static void openSessionWhenForeground() {
        if (MainActivity.self != null && MainActivity.self.playService != null &&
            MainActivity.self.playService.getStreamType() == 1) {
            Log.d(TAG, "openSessionWhenForeground");
            MainActivity.self.playService.openSession();
        }
    }

    /**
     * Forwards removed songs to the service queue; this needs the service to be bound.
     */
    public static void removefromQueue(ArrayList<String> songs) {
        MainActivity.self.playService.removeSong(songs);
    }

    /**
     * Looks up the Provider audio row whose data column equals the playing path and returns its
     * _id. It returns -1 when nothing is playing or no row matches, and takes the first row when
     * several do.
     */
    public static long getPlayingIdfromFilename() {
        long id = -1;
        String name = MainActivity.self.currentFile;
        if (name == null)
            id = -1;
        else {
            id = -1;
            ContentResolver resolver = MainActivity.self.getContentResolver();
            Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI,
                    new String[]{BaseColumns._ID, "data"},
                    "data=?", new String[]{name}, null);
            if (c.moveToFirst()) {
                id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
            }
            c.close();
        }
        return id;
    }

    /**
     * Saves the list kind under "lastlist_type", and for albums and playlists the id under
     * "lastplay_id", so the next launch can rebuild the list. Other kinds save nothing.
     */
    public boolean readyToStartPlaying(int position, ArrayList<String> list,
                                LastPlaylistInfo info) {
        restorePlay = false;
        mBActionbar.setRestoreFlagToBActionBar(restorePlay);
        // Only a playlist started here (below) takes the songs later added to it into the queue.
        curPlaylistId = -1;
        if (info.type.equals("album_list")) {
            spUtil.saveString("lastlist_type", "album_list");
            spUtil.saveLong("lastplay_id", info.id);
        } else if (info.type.equals("song_list")) {
            spUtil.saveString("lastlist_type", "song_list");
        } else if (info.type.equals("play_list")) {
            spUtil.saveString("lastlist_type", "play_list");
            spUtil.saveLong("lastplay_id", info.id);
            curPlaylistId = info.id;
        }
        return startPlaying(position, list);
    }

    /**
     * An empty list only shows a toast. Otherwise the service gets the list before the local
     * fields and the bar are updated, and playback starts at position.
     */
    public boolean startPlaying(int position, ArrayList<String> list) {
        boolean status = false;
        if (list.size() == 0) {
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(this, "The list is empty",
            Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            playService.updateSongList(list);
            curSongList = list;
            curSongPos = position;
            mBActionbar.setPlaylistToBActionBar(curSongList);
            if (startPlay(curSongPos))
                status = true;
        }
        return status;
    }

    /**
     * With fromPlaylist set, the saved previous-session list is requeued; otherwise index points
     * into the current queue.
     */
    public void requestToPlay(int index, boolean fromPlaylist) {
        Log.d(TAG, "requestToPlay:" + curSongPos);
        if (fromPlaylist)
            readyToStartPlaying(index,mLastInfo.playlist,mLastInfo);
        else {
            curSongPos = index;
            startPlay(curSongPos);
        }
    }

    /**
     * Returns the new playlist's id, parsed from the last path segment of the inserted row's URI.
     * It returns -1 for an empty name or a name already in use.
     */
    public long createPlaylist(String name) {
        long id = -1;
        if (name != null && name.length() > 0) {
            ContentResolver resolver = getContentResolver();
            String[] cols = new String[] {
                    "name"
            };
            String whereclause = "name = ?";
            Cursor cur = resolver.query(Provider.PlaylistColumns.CONTENT_URI,
                    cols, whereclause, new String[] {name}, null);
            if (cur.getCount() <= 0) {
                ContentValues values = new ContentValues(1);
                values.put("name", name);
                Uri uri = resolver.insert(Provider.PlaylistColumns.CONTENT_URI,
                        values);
                cur.close();
                id = Long.parseLong(uri.getLastPathSegment());
            } else {
                cur.close();
                id = -1;
            }
        }
        return id;
    }

    /**
     * Adds listitem_id to the audio row's "listitems" string, converted through
     * ScanService.StringToList and ListToString, unless it is already there. It returns the number
     * of rows updated.
     */
    private int updateAudioforPlaylist(Uri uri, long audio_id, long listitem_id) {
        ContentResolver resolver = getContentResolver();
        ContentValues cv = new ContentValues();
        String selection = "_id=?";
        String[] selectionArgs = new String[] {
            Long.toString(audio_id)
        };
        String[] projection = new String[] {
                "_id",
                "listitems"
        };
        boolean isExist = false;
        boolean isAdded = false;
        Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);
        String id_str, items = null;
        if (c.moveToFirst())
            items = c.getString(c.getColumnIndex("listitems"));
        c.close();
        List<Object> items_list = ScanService.StringToList(items);
        if (items_list != null) {
            for (int i = 0; i < items_list.size(); i ++) {
                id_str = (String)items_list.get(i);
                long listitem_id_from_list = Long.parseLong(id_str);
                if (listitem_id_from_list == listitem_id) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                items_list.add(Long.toString(listitem_id));
                isAdded = true;
            }
        } else {
            items_list = new ArrayList<>();
            items_list.add(Long.toString(listitem_id));
            isAdded = true;
        }
        if (isAdded) {
            items = ScanService.ListToString(items_list);
            cv.put("listitems", items);
        }
        int count = resolver.update(uri, cv, selection, selectionArgs);
        return count;
    }

    /**
     * Appends each item id followed by '#' to the playlist's "items" string. For example, "4#"
     * with ids {9, 10} becomes "4#9#10#". It returns the number of rows updated.
     */
    private int updatePlaylistforItem(Uri uri, long playlistId, long[] listitem_ids) {
        ContentResolver resolver = getContentResolver();
        ContentValues cv = new ContentValues();
        String selection = "_id=?";
        String[] selectionArgs = new String[] {
            Long.toString(playlistId)
        };
        String[] projection = new String[] {
                "_id",
                "items"
        };
        Cursor c = resolver.query(uri, projection, selection, selectionArgs, null);
        String items = null;
        if (c.moveToFirst())
            items = c.getString(c.getColumnIndex("items"));
        c.close();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < listitem_ids.length; i ++) {
            sb.append(listitem_ids[i]);
            sb.append("#");
        }
        if (items == null)
            cv.put("items",sb.toString());
        else
            cv.put("items",items + sb.toString());
        int count = resolver.update(uri, cv, selection, selectionArgs);
        return count;
    }

    /**
     * Resolves each audio id to its file path and appends the paths to the service queue; ids
     * without a row are skipped.
     */
    public void updatePlaylistToService(long[] ids) {
        ArrayList<String> list = new ArrayList<>();
        String[] mProjection = {
                "_id",
                "data"
        };
        Uri mUri = Provider.AudioColumns.CONTENT_URI;
        String ret;
        ContentResolver resolver = getContentResolver();

        for (int i = 0; i < ids.length; i ++) {
            Cursor c = resolver.query(mUri, mProjection,
                    "_id=" + Long.toString(ids[i]), null, null);
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex("data"));
                list.add(ret);
            }
            c.close();
        }
        playService.appendSong(list);
    }

    /**
     * Returns the playlist's audio ids in "seq" order, one per playlist item row, and an empty
     * array for an empty playlist.
     */
    private long[] getOriglistfromPlaylistId(long playlistid) {
        String[] mProjection = {
                "_id",
                "audioId",
                "playlistId"
        };
        Uri mUri = Provider.PlaylistItemColumns.CONTENT_URI;
        String mSelection = "playlistId=?";
        String[] mSelectionArgs = new String[] {
                Long.toString(playlistid)
        };
        String mSortOrder = "seq";
        ContentResolver resolver = getContentResolver();
        Cursor cur = resolver.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        int len = cur.getCount();
        long[] orig_list = new long[len];
        cur.moveToFirst();
        for (int i = 0; i < len; i ++) {
            orig_list[i] = cur.getLong(cur.getColumnIndexOrThrow("audioId"));
            cur.moveToNext();
        }
        cur.close();
        return orig_list;
    }

    /**
     * Returns ids without the ones already in orig. For example, orig {3, 5} and ids {5, 7, 3}
     * collect {5, 3, 0}; 5 and 3 are removed and {7} remains. Unused slots stay 0 and are skipped.
     */
    private long[] dropExistingSongs(long[] orig, long[] ids) {
        long[] exist_list = new long[ids.length];
        int  k = 0;
        boolean isExist = false;
        int len = ids.length;
        for (int i = 0; i < len; i ++) {
            for (int j = 0; j < orig.length; j ++) {
                if (orig[j] == ids[i]) {
                    exist_list[k++] = ids[i];
                    isExist = true;
                }
            }
        }
        if (isExist) {
            for (int n = 0; n < exist_list.length; n ++) {
                if (exist_list[n] != 0)
                    ids = remove(ids, exist_list[n]);
            }
        }
        return ids;
    }

    /**
     * Drops only the first occurrence of num; num must occur in arr, because the result is always
     * one element shorter.
     */
    private long[] remove(long[] arr, long num) {
        long[] tmp = new long[arr.length - 1];
        int idx = 0;
        boolean hasRemove = false;
        for (int i = 0; i < arr.length; i ++) {
            if (!hasRemove && arr[i] == num)
                hasRemove = true;
            else
                tmp[idx ++] = arr[i];
        }
        return tmp;
    }

    /**
     * Runs the inserts on a background task; the toast is posted back to the main thread by
     * addIntoPlaylist.
     */
    public void addToPlaylist(long[] ids, long playlistid) {
        final long[] idList = ids;
        final long id = playlistid;
        Utils.postBGTask(new Runnable() {
            @Override
            public void run() {
                addIntoPlaylist(idList, id);
            }
        });
    }

    /**
     * Filters out songs already in the playlist, inserts one item row per remaining song, links
     * each item back to its audio row, and appends the item ids to the playlist row. It returns
     * how many songs were added, and 0 when all were already present.
     */
    private int addIntoPlaylist(long[] ids, long playlistid) {
        int length = 0;
        if (ids != null && ids.length > 0) {
            long[] orig_list = getOriglistfromPlaylistId(playlistid);
            long[] new_list = dropExistingSongs(orig_list, ids);
            length = new_list.length;
            if (length == 0)
                return 0;
            ContentResolver resolver = getContentResolver();
            ContentValues[] values = new ContentValues[length];
            long[] item_ids = new long[length];
            for (int i = 0; i < length; i++) {
                if (values[i] == null)
                    values[i] = new ContentValues();
                values[i].put("audioId", new_list[i]);
                values[i].put("playlistId", playlistid);
                // The sequence starts past the existing items. For example, playlist 5 with 3
                // items gives 5 + 1000 + 3 + i, that is 1008, 1009 and so on.
                values[i].put("seq", playlistid + 1000 +
                        orig_list.length + i);
                Uri insertedUri = resolver.insert(Provider.PlaylistItemColumns.CONTENT_URI,
                        values[i]);
                item_ids[i] = ContentUris.parseId(insertedUri);
                updateAudioforPlaylist(Provider.AudioColumns.CONTENT_URI, new_list[i], item_ids[i]);
            }
            updatePlaylistforItem(Provider.PlaylistColumns.CONTENT_URI, playlistid, item_ids);
            // Only when this playlist is the one playing do the new songs join the service queue
            // as well.
            if (curPlaylistId == playlistid)
                updatePlaylistToService(new_list);

            final int len = length;
            Utils.postMainTask(new Runnable() {
                @Override
                public void run() {
                    String message = MainActivity.getContext().getResources().getQuantityString(
                    R.plurals.NNNtrackstoplaylist, len, len);
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return length;
    }

    /**
     * Deletes on a background task; the static helpers need a live activity for the
     * ContentResolver.
     */
    public static void clearPlaylistItem(long playlistid) {
        final long id = playlistid;
        Utils.postBGTask(new Runnable() {
            @Override
            public void run() {
                deletePlaylistItem(id);
            }
        });
    }

    public static void clearPlaylist(long playlistid) {
        final long id = playlistid;
        Utils.postBGTask(new Runnable() {
            @Override
            public void run() {
                deletePlaylist(id);
            }
        });
    }

    /**
     * Deletes every item row of the playlist; the audio rows' "listitems" strings are left as they
     * are.
     */
    private static void deletePlaylistItem(long playlistId) {
        ContentResolver resolver = MainActivity.self.getContentResolver();
        resolver.delete(Provider.PlaylistItemColumns.CONTENT_URI,
                "playlistId=?",
                new String[]{Long.toString(playlistId)});
    }

    /**
     * Deletes only the playlist row itself; its item rows are removed separately through
     * clearPlaylistItem.
     */
    private static void deletePlaylist(long playlistId) {
        ContentResolver resolver = MainActivity.self.getContentResolver();
        resolver.delete(Provider.PlaylistColumns.CONTENT_URI,
                "_id=?", new String[] {
                        Long.toString(playlistId)});
    }

    public ArrayList<String> getCurSongList() {
        return curSongList;
    }

    /**
     * Returns false without a connected device or when the file can't be read or verified, and
     * keeps the verified bytes in firmware for the upgrade. A '*'-prefixed device name always
     * qualifies. Otherwise the image must be strictly newer and match the device's manufacturer
     * and model name.
     */
    private boolean check_fw_upgrade(String fw_file) {
        boolean need_upgrade = false;
        if (currentDev == null)
            return need_upgrade;
        firmware = Utils.readFile2ByteArray(fw_file);
        if (firmware == null || !playService.verifyFirmware(firmware)) {
            firmware = null;
            return need_upgrade;
        }
        DevInfo dev_info = new DevInfo();
        playService.getFirmwareInformation(firmware, dev_info);
        Log.d(TAG, "new fw version:" + dev_info.build_vers);
        String dev_name = currentDev.getDeviceName();
        if (dev_name.charAt(0) == '*')  //device be warned crashed.
            need_upgrade = true;
        else {
            String dev_version = currentDev.getFWVer();
            String dev_manufacture = currentDev.getManufacturer();
            String dev_model_name = currentDev.getModelName();
            if (compareVersion(dev_version, dev_info.build_vers) &&
                dev_manufacture.equals(dev_info.manufacture) &&
                dev_model_name.equals(dev_info.model_name))
                need_upgrade = true;
        }
        return need_upgrade;
    }

    /**
     * Returns true only when newVer is strictly newer, comparing dot-separated parts as integers
     * from the left. "1.2.3" against "1.3.0" gives true; equal versions give false; "1.2" against
     * "1.2.0" gives false because the part counts differ. A plain current version gets ".0"
     * appended, so "5" against "5.1" gives true. A dotted current version against a plain new one
     * gives false.
     */
    private boolean compareVersion(String curVer, String newVer) {
        boolean bigger = false;
        if (curVer == null || newVer == null) {
            Log.d(TAG, "curVer or newVer is null!");
            return bigger;
        }
        if (curVer.contains(".") && newVer.contains(".")) {
            String[] current_version = curVer.split("\\.");
            String[] new_version = newVer.split("\\.");
            int size = current_version.length;
            if (size != new_version.length)
                return bigger;
            for (int i = 0; i < size; i++) {
                if (Integer.parseInt(new_version[i]) >
                    Integer.parseInt(current_version[i])) {
                    bigger = true;
                    break;
                }
                else if (Integer.parseInt(new_version[i]) <
                    Integer.parseInt(current_version[i])) {
                    bigger = false;
                    break;
                }
            }
        } else if (!curVer.contains(".") && !newVer.contains(".")) {
            if (Integer.parseInt(newVer) >
                    Integer.parseInt(curVer))
                bigger = true;
        } else if (!curVer.contains(".") && newVer.contains(".")) {
            String[] current_version = (curVer + ".0").split("\\.");
            String[] new_version = newVer.split("\\.");
            int size = current_version.length;
            if (size != new_version.length)
                return bigger;
            for (int i = 0; i < size; i++) {
                if (Integer.parseInt(new_version[i]) >
                    Integer.parseInt(current_version[i])) {
                    bigger = true;
                    break;
                }
                else if (Integer.parseInt(new_version[i]) <
                    Integer.parseInt(current_version[i])) {
                    bigger = false;
                    break;
                }
            }
        }
        return bigger;
    }

    /**
     * Shows the prompt only when a device is connected and no prompt is pending. Yes starts the
     * upgrade with the bytes check_fw_upgrade kept and opens a non-cancelable spinner, which
     * PEVT_FW_UPGRADE_PROGRESS updates and closes. upgradePrompt stays set until the upgrade ends.
     */
    private void upgradeFirmware() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "Upgrading...........");
                if (currentDev == null)
                    upgradePrompt = false;
                else {
                    upgrading = true;
                    playService.upgradeFirmware(firmware);
                    // The dialog is kept in progressDialog, so the progress handler can update and
                    // close it; a dialog left over from before is reused.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage("The " +
                            currentDev.getDeviceName() + " is being upgraded.");
                        progressDialog.show();
                        progressDialog.setCancelable(false);
                    }
                }
            }
        };

        // Deferring records the pending flag and file name, so the upgrade stays available from
        // the popup menu. Cancelling the dialog does the same.
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "Next Time:not upgrade");
                upgradePrompt = false;
                newFWUpgrade = true;
                spUtil.saveBoolean("new_firmware", newFWUpgrade);
                spUtil.saveString("firmware_file", newFirmware);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int orange = ContextCompat.getColor(this, R.color.orange);
        if (currentDev != null && !upgradePrompt) {
            upgradePrompt = true;
            TextView tv = new TextView(this);
            tv.setText("Upgrade " + currentDev.getDeviceName() + ", now!");
            tv.setTextSize(20);
            tv.setPadding(30, 30, 10, 30);
            tv.setTextColor(orange);
            builder.setCustomTitle(tv);
            builder.setPositiveButton("Yes", yesListener);
            builder.setNegativeButton("Next Time", noListener);
            // Cancelling through back or an outside tap keeps the upgrade pending in the same way
            // as Next Time.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "not upgrade");
                    upgradePrompt = false;
                    newFWUpgrade = true;
                    spUtil.saveBoolean("new_firmware", newFWUpgrade);
                    spUtil.saveString("firmware_file", newFirmware);
                    dialog.dismiss();
                }
            });
            AlertDialog mAlertDialog = builder.create();
            // The message is set on the created dialog, after the builder has fixed the custom
            // title and buttons.
            mAlertDialog.setMessage("* Keep battery power over 50%.\n" +
                    "* Before finish it, DO NOT close bluetooth.\n" +
                    "* Before finish it, DO NOT close application.");
            mAlertDialog.show();
            int dividerId = mAlertDialog.getContext().getResources()
                    .getIdentifier("android:id/titleDivider", null, null);
            View divider = mAlertDialog.findViewById(dividerId);
            if (divider != null)
                divider.setBackgroundColor(orange);
        }
    }
}
