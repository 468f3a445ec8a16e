/*
 * Runs a background play queue: it opens each track in a decoder and sends the decoded audio to a
 * local output or to an LHDC device output, picked by streamType. Playback runs in two steps,
 * because every decoder action reports back later through decoderActionResult. openMedia closes
 * the old decoder and opens a new one, the open result starts it, and the play result starts the
 * chosen output stream, which then pulls audio through requestData. Moving to the next track also
 * runs through decoderActionResult: a finished track is closed, AutoNextSong picks
 * nextSongPosition, and the close result opens that song. Every state change is given to
 * registered listeners through postEvent on one background thread, and each event carries a
 * Bundle.
 */
package com.syrafen.hdplayer.activities;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.SVAudioKit.SVALHDCStream;
import com.syrafen.hdplayer.SVAudioKit.SVALocalStream;
import com.syrafen.hdplayer.SVAudioKit.SVAStream;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.lhdclib.DevInfo;
import com.syrafen.lhdclib.LHDCDevice;
import com.syrafen.mediacodec.MediaCodec;
import com.syrafen.mediacodec.SVAudioFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device, output and decoder callbacks all arrive here, and most public methods take the same
 * instance lock, so queue fields change one caller at a time.
 */
public class PlayService extends Service implements MediaCodec.MediaCodecNotify, SVAStream.requestDataCallBack, SVALHDCStream.LHDCEventListener, SVALocalStream.LocalEventListener {
    private final static String TAG = PlayService.class.getSimpleName();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Maps a play position to an index in currentPlayList. It is rebuilt by
     * Utils.generateRandomIndex from the list size, with mode 1 when shuffle is on and 0 when it
     * is off, each time the list or the shuffle setting changes.
     */
    private int[] playIndexArray;
    /**
     * A position in playIndexArray, not a list index; the playing song is
     * currentPlayList.get(playIndexArray[songPosition]).
     */
    private int songPosition;
    /**
     * The position to open once the current decoder reports a successful close, or -1 for none.
     * AutoNextSong sets it; every manual play, stop or remove resets it first, so the close that
     * action causes opens no extra song.
     */
    private int nextSongPosition;
    private boolean randomEnabled;
    private CopyOnWriteArrayList<String> currentPlayList;
    private CopyOnWriteArrayList<String> songlist;
    /**
     * isQueuePlaying and isQueuePaused follow what was asked of the queue. isMediaPlaying and
     * isMediaPaused are set only from decoder results, and they decide what requestData returns.
     */
    private boolean isQueuePlaying;
    private boolean isQueuePaused;
    private boolean isMediaPlaying;
    private boolean isMediaPaused;
    private int repeatMode = Constants.REPEAT_MODE_DIS;
    /**
     * Passed to each new decoder in openMedia and to the LHDC stream in setEncodeRate.
     */
    private int encRate = 600;

    /**
     * Read from the stored settings on create, with 50 as the default.
     */
    private int localVolume;

    /**
     * 0 sends audio to localStream and 1 to lhdcStream. Only the LHDC device state event changes
     * it.
     */
    private int streamType = 0;

    private HandlerThread backThread;
    private Handler backHandler;

    private MediaCodec mediaCodec;
    private SVALocalStream localStream;
    private SVALHDCStream lhdcStream;
    private SVAudioFormat localFormat;
    /**
     * A copy-on-write list, so postEvent can iterate it on the background thread while add and
     * remove calls change it.
     */
    private final CopyOnWriteArrayList<PlayerEventListener> eventListeners = new CopyOnWriteArrayList<PlayerEventListener>();
    /**
     * Watches Constants.downloadPath for new firmware files while the service exists.
     */
    private FWFileObserver listener;


    /**
     * Called on the service's background thread, with one of the PEVT_ codes below and its Bundle.
     */
    public interface PlayerEventListener {
        void PlayerEventNotify(int event, Bundle data);
    }

    /**
     * The Bundle keys are "time", "songlist", "encodeRate", "lhdcDevice" and "decstate",
     * "mediaFileName", "mediaState", "LoopMode", "RandomState" and "FWname". The volume,
     * throughput, firmware progress and button events pass the LHDC stream's own Bundle through
     * unchanged.
     */
    public final static int PEVT_PLAY_TIME_CHANGED = 0x1001;
    public final static int PEVT_SONG_LIST_CHANGED = 0x1002;
    public final static int PEVT_VOLUME_CHANGED = 0x1003;
    public final static int PEVT_ENCODE_RATE_UPDATED = 0x1004;
    public final static int PEVT_DEVICE_STATE_CHANGED = 0x1005;
    public final static int PEVT_PLAY_CONTENT_CHANGED = 0x1006;
    public final static int PEVT_MEDIA_STATE_CHANGED = 0x1007;
    public final static int PEVT_THROUGHPUT_UPDATE = 0x100C;
    public final static int PEVT_FW_UPGRADE_PROGRESS = 0x100D;
    public final static int PEVT_BUTTON_NOTIFY = 0x100E;
    public final static int PEVT_REPEAT_MODE_UPDATE = 0x100F;
    public final static int PEVT_RANDOM_STATE_UPDATE = 0x1010;
    public final static int PEVT_CHECK_FW = 0x1011;



    /**
     * Clients bind and call getService on the LocalBinder to reach this instance directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("LocalService", "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.

    }

    /**
     * Both output streams and the request callback are set up before the background thread exists,
     * so events that come during setup have no handler, and postEvent drops them.
     */
    @Override
    public void onCreate() {
        localStream = new SVALocalStream(this);
        localStream.setEventListener(this);
        lhdcStream = new SVALHDCStream(this);
        lhdcStream.setEventListener(this);
        // Registers requestData as the data callback of SVAStream; decoded audio is read through
        // it.
        SVAStream.setRequestCallback(this);
        backThread = new HandlerThread("PlayServiceBackground");
        backThread.start();
        backHandler = new Handler(backThread.getLooper());

        mCallReceiver = new MyCallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mCallReceiver, filter);
        // Only the CREATE and MOVED_TO events matter to FWFileObserver.onEvent.
        listener = new FWFileObserver(Constants.downloadPath, Constants.CHANGES_ONLY);
        listener.startWatching();
        repeatMode = Constants.REPEAT_MODE_DIS;
        // Only stored in localVolume here; setVolume writes straight to the active stream.
        localVolume = getSystemVolume();
    }

    /**
     * Clearing the listeners first means events posted during teardown reach no one. Nulling
     * backHandler turns later postEvent calls into no-ops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        eventListeners.clear();
        listener.stopWatching();
        if (backHandler != null) {
            backThread.interrupt();
            backThread.quit();
            backThread = null;
            backHandler = null;
        }
        // The decoder closes with the service; its close result starts no further song.
        stop();

        // Listeners are removed before finalize, so a stream being torn down does not call back
        // into this service.
        localStream.rmEventListener(this);
        localStream.finalize();

        lhdcStream.rmEventListener(this);
        lhdcStream.finalize();
        unregisterReceiver(mCallReceiver);
    }

    /**
     * A stored volume setting with 50 as its default; setSystemVolume writes the same key.
     */
    private int getSystemVolume() {
        DefaultSetting ds = DefaultSetting.sharedSetting();
        return ds.readInt(DefaultSetting.key.volume.getName(), 50);
    }

    private void setSystemVolume(int volume) {
        DefaultSetting ds = DefaultSetting.sharedSetting();
        ds.saveInt(DefaultSetting.key.volume.getName(), volume);
    }

    /**
     * Sends an event to every listener on the single background looper. A delay of 0 queues it at
     * once, and a positive delay queues it that many milliseconds later. A Handler runs posts in
     * order, so listeners get undelayed events in the order they were posted. The call does
     * nothing once onDestroy has nulled backHandler.
     */
    private void postEvent(final int event, final Bundle data, int delay) {
        if (backHandler != null) {
            final Object localSync = new Object();
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (localSync) {
                        for (PlayerEventListener listener : eventListeners) {
                            listener.PlayerEventNotify(event, data);
                        }
                        localSync.notifyAll();
                    }
                }
            };

            synchronized (localSync) {
                if (delay > 0) {
                    backHandler.postDelayed(myRunnable, delay);
                } else if (delay == 0) {
                    backHandler.post(myRunnable);
                } else {
                    try {
                        localSync.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reports the asked-for queue state, which can be true before the decoder has confirmed
     * playback.
     */
    public boolean isPlay() {
        return (isQueuePaused == false) && (isQueuePlaying == true);
    }

    /**
     * Picks the position to play after a track ends and returns -1 to stop. With REPEAT_MODE_DIS,
     * a list of 3 at position 2 moves to 3, which is at least 3. The position is reset to 0, the
     * queue flags are cleared, listeners get the list's first entry and time 0, and the method
     * returns -1. REPEAT_MODE_ALL wraps to 0 instead and rebuilds the play order. Any other mode
     * value also returns -1.
     */
    private int AutoNextSong() {
        if (currentPlayList != null) {
            switch (repeatMode) {
                case Constants.REPEAT_MODE_DIS: // stop after the last song
                    songPosition++;
                    if (songPosition >= currentPlayList.size()) {
                        songPosition = 0;
                        isQueuePaused = false;
                        isQueuePlaying = false;
                        final Bundle b2 = new Bundle();
                        // Reports currentPlayList.get(0), the first song of the list itself, not
                        // the first of the play order.
                        b2.putString("mediaFileName", currentPlayList.get(0));
                        postEvent(PEVT_PLAY_CONTENT_CHANGED, b2, 0);
                        final Bundle b3 = new Bundle();
                        b3.putInt("time", 0);
                        postEvent(PEVT_PLAY_TIME_CHANGED, b3, 0);
                        return -1;
                    }
                    return songPosition;

                case Constants.REPEAT_MODE_ONE: // repeat the current song
                    return songPosition;
                case Constants.REPEAT_MODE_ALL: // repeat the whole list
                    songPosition++;
                    if (songPosition >= currentPlayList.size()) {
                        songPosition = 0;
                        // The order is rebuilt for each new pass over the list, with the current
                        // shuffle setting.
                        playIndexArray = Utils.generateRandomIndex((randomEnabled ? 1 : 0), currentPlayList.size());
                    }
                    return songPosition;
            }
        }
        return -1;
    }

    /**
     * Closes the previous decoder and creates a new one, opened with the current encRate and
     * streamType. The old decoder's close result comes back later through decoderActionResult,
     * where nextSongPosition decides whether it opens another song. The new decoder's open result
     * starts playback, and localFormat is the format the output stream is started with.
     */
    private void openMedia(String song) {
        if (mediaCodec != null) {
            mediaCodec.close();
            final Bundle b = new Bundle();
            b.putInt("mediaState", Constants.MEDIA_STATE_STOP);
            postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);

        }
        mediaCodec = new MediaCodec();
        mediaCodec.setEventNotify(this);
        // localFormat is replaced at once, before the new decoder has confirmed its open.
        localFormat = mediaCodec.open(song, encRate, streamType);

    }

    /**
     * The lock keeps listener changes in order with the other locked calls; the list is
     * copy-on-write anyway.
     */
    public void setEventListener(PlayerEventListener l) {
        synchronized (this) {
            eventListeners.add(l);
        }
    }

    public void rmEventListener(PlayerEventListener l) {
        synchronized (this) {
            eventListeners.remove(l);
        }
    }

    /**
     * Does not return the list: it posts a copy to listeners as PEVT_SONG_LIST_CHANGED, and posts
     * nothing while no list exists.
     */
    public void getSonglist() {
        synchronized (this) {
            if (currentPlayList != null) {
                final Bundle b = new Bundle();
                b.putStringArrayList("songlist", new ArrayList<String>(currentPlayList));
                postEvent(PEVT_SONG_LIST_CHANGED, b, 0);
            }
        }

    }

    /**
     * Replaces the queue and sets the position to 0. It does not touch the decoder, so a playing
     * track plays on.
     */
    public void updateSongList(ArrayList<String> songs) {
        synchronized (this) {
            currentPlayList = new CopyOnWriteArrayList<>(songs);
            playIndexArray = Utils.generateRandomIndex((randomEnabled ? 1 : 0), currentPlayList.size());
            songPosition = 0;
            final Bundle b = new Bundle();
            b.putStringArrayList("songlist", new ArrayList<>(currentPlayList));
            postEvent(PEVT_SONG_LIST_CHANGED, b, 0);
        }
    }

    /**
     * A null list is created empty. With no songs yet, the position is left alone, because nothing
     * is current to move.
     */
    public void insertSong(ArrayList<String> songs) {
        synchronized (this) {
            if (currentPlayList == null) {
                currentPlayList = new CopyOnWriteArrayList<>();
            }

            // The songs go before the current one, so its position moves on by their number.
            if (currentPlayList.size() > 0)
                songPosition += songs.size();
            currentPlayList.addAll(0, songs);
            playIndexArray = Utils.generateRandomIndex((randomEnabled ? 1 : 0), currentPlayList.size());
            final Bundle b = new Bundle();
            b.putStringArrayList("songlist", new ArrayList<String>(currentPlayList));
            postEvent(PEVT_SONG_LIST_CHANGED, b, 0);
        }
    }

    /**
     * New songs go at the end, so songPosition still points at the same entry of the play order
     * once that order is rebuilt.
     */
    public void appendSong(ArrayList<String> songs) {
        synchronized (this) {
            if (currentPlayList == null) {
                currentPlayList = new CopyOnWriteArrayList<>();
            }

            currentPlayList.addAll(songs);
            playIndexArray = Utils.generateRandomIndex((randomEnabled ? 1 : 0), currentPlayList.size());
            final Bundle b = new Bundle();
            b.putStringArrayList("songlist", new ArrayList<String>(currentPlayList));
            postEvent(PEVT_SONG_LIST_CHANGED, b, 0);
        }
    }

    /**
     * Only songs found in the list count. Their list indexes are taken before removal, so the
     * shift below can be worked out. If the current song is among them, its decoder is closed with
     * nextSongPosition at -1 and play goes on at the clamped position. If the list ends up empty,
     * order and position are left as they were. A song list event is posted whenever at least one
     * song matched.
     */
    public void removeSong(ArrayList<String> songs) {
        synchronized (this) {
            if (currentPlayList != null) {
                ArrayList<String> contain = new ArrayList<>();
                for (String song : songs) {
                    if (currentPlayList.contains(song)) {
                        contain.add(song);
                    }
                }
                int removedSize = contain.size();
                if (removedSize != 0) {
                    int[] removedIndexs = new int[removedSize];
                    int ii = 0;
                    for (String removedSong : contain) {
                        removedIndexs[ii++] = currentPlayList.indexOf(removedSong);
                    }

                    Log.d(TAG, "songPosition:" + songPosition + " playIndexArray.length:" + playIndexArray.length);
                    // Finds the current song through the play order before the list changes.
                    int currentIndex = playIndexArray[songPosition];
                    String curSong = currentPlayList.get(currentIndex);
                    if (contain.contains(curSong)) {
                        nextSongPosition = -1;
                        if (mediaCodec != null) {
                            mediaCodec.close();
                            final Bundle b = new Bundle();
                            b.putInt("mediaState", Constants.MEDIA_STATE_STOP);
                            postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);
                        }
                    }
                    currentPlayList.removeAll(contain);
                    if (currentPlayList.size() > 0) {
                        // Keeps the position from before the clamp, for the shuffle-off shift
                        // below.
                        int playingPosition = songPosition;
                        if (songPosition >= currentPlayList.size())
                            songPosition = 0;
                        playIndexArray = Utils.generateRandomIndex((randomEnabled ? 1 : 0), currentPlayList.size());
                        if (contain.contains(curSong)) {
                            // songPosition is the old position, clamped to 0 when it ran past the
                            // shorter list.
                            playMedia(songPosition);
                        } else {
                            if (randomEnabled == false) {
                                int skip = 0;
                                // With shuffle off, the current song stays current by moving its
                                // position from before the clamp back once for each removed song
                                // that sat before it. Example: list A,B,C,D,E is playing D at
                                // position 3. Removing A and B gives skip 2 and position 1, which
                                // is still D.
                                for (int jj = 0; jj < removedSize; jj++) {
                                    if (removedIndexs[jj] < currentIndex) {
                                        skip++;
                                    }
                                }
                                Log.d(TAG, "SKIP " + skip);
                                songPosition = playingPosition - skip;
                                Log.d(TAG, "songPosition: " + songPosition);
                            }
                        }

                    }
                    final Bundle b = new Bundle();
                    b.putStringArrayList("songlist", new ArrayList<>(currentPlayList));
                    postEvent(PEVT_SONG_LIST_CHANGED, b, 0);
                }
            }
        }
    }

    /**
     * Also sends the mode to listeners as PEVT_REPEAT_MODE_UPDATE.
     */
    public int getRepeatMode() {
        Bundle b = new Bundle();
        b.putInt("LoopMode", repeatMode);
        postEvent(PEVT_REPEAT_MODE_UPDATE,b,0);
        return repeatMode;
    }

    /**
     * Also sends the state to listeners as PEVT_RANDOM_STATE_UPDATE.
     */
    public boolean getRandomState() {
        Bundle b = new Bundle();
        b.putBoolean("RandomState", randomEnabled);
        postEvent(PEVT_RANDOM_STATE_UPDATE,b,0);
        return randomEnabled;
    }
    /**
     * Stores the mode with no check. AutoNextSong treats any value other than the three known
     * modes as "stop".
     */
    public void setRepeatMode(int mode) {
        synchronized (this) {
            repeatMode = mode;
            Bundle b = new Bundle();
            b.putInt("LoopMode", repeatMode);
            postEvent(PEVT_REPEAT_MODE_UPDATE,b,0);
        }
    }

    /**
     * Rebuilds the play order for the new setting and keeps the current song current. Turning
     * shuffle on swaps the song's slot to the front and sets the position to 0. For example, if
     * list index 4 lands in slot 2, slots 2 and 0 trade places, so the rest of the shuffled order
     * follows it. Turning shuffle off looks up the slot that holds the song's list index and uses
     * that slot; if none holds it, the position becomes 0.
     */
    public void setRandomEnable(boolean flag) {
        synchronized (this) {
            randomEnabled = flag;
            int songpos,currsongPosition=0;
            if (playIndexArray == null) {
                // No list yet: the list to come is ordered by randomEnabled when it is set.
            } else if (randomEnabled) {
                songpos = playIndexArray[songPosition];

                if (currentPlayList != null) {
                    playIndexArray = Utils.generateRandomIndex(1, currentPlayList.size());
                }
                for(int i = 0 ; i < playIndexArray.length ; i++) {
                    if(playIndexArray[i] == songpos) {
                        currsongPosition = i;
                        break;
                    }
                }

                if(currsongPosition > 0) {
                    int tmp = playIndexArray[currsongPosition];
                    playIndexArray[currsongPosition] = playIndexArray[0];
                    playIndexArray[0] = tmp;
                }
                songPosition = 0;
            } else {
                songpos = playIndexArray[songPosition];
                if (currentPlayList != null) {
                    playIndexArray = Utils.generateRandomIndex(0, currentPlayList.size());
                }
                for(int i = 0 ; i < playIndexArray.length ; i++) {
                    if(playIndexArray[i] == songpos) {
                        currsongPosition = i;
                        break;
                    }
                }
                songPosition = currsongPosition;
            }
            Bundle b = new Bundle();
            b.putBoolean("RandomState",randomEnabled);
            postEvent(PEVT_RANDOM_STATE_UPDATE,b,0);
        }
    }

    /**
     * The LHDC stream gets the new rate at once. The decoder only gets it at the next openMedia.
     */
    public void setEncodeRate(int rate) {
        synchronized (this) {
            encRate = rate;
            lhdcStream.setEncodeRate(encRate);
            final Bundle b = new Bundle();
            b.putInt("encodeRate", encRate);
            postEvent(PEVT_ENCODE_RATE_UPDATED, b, 0);
        }
    }

    /**
     * Sends the current rate to listeners instead of returning it.
     */
    public void getEncodeRate() {
        synchronized (this) {
            final Bundle b = new Bundle();
            b.putInt("encodeRate", encRate);
            postEvent(PEVT_ENCODE_RATE_UPDATED, b, 0);
        }
    }

    /**
     * nextSongPosition is cleared before openMedia closes the old decoder, so that close does not
     * also open a song. Position 0 in a list of 5 wraps to 4.
     */
    public void playPrev() {
        synchronized (this) {
            if (currentPlayList != null) {
                nextSongPosition = -1;
                songPosition--;
                if (songPosition < 0)
                    songPosition = currentPlayList.size() - 1;
                openMedia(currentPlayList.get(playIndexArray[songPosition]));
                isQueuePlaying = true;
                isQueuePaused = false;
            }
        }
    }

    /**
     * Wraps from the last position to 0. Like playPrev, it marks the queue as playing before the
     * decoder confirms anything.
     */
    public void playNext() {
        synchronized (this) {
            if (currentPlayList != null) {
                nextSongPosition = -1;
                songPosition++;
                if (songPosition >= currentPlayList.size())
                    songPosition = 0;
                openMedia(currentPlayList.get(playIndexArray[songPosition]));
                isQueuePlaying = true;
                isQueuePaused = false;
            }
        }
    }


    /**
     * Plays a song by name only if it is in the list. The first list index that matches is turned
     * back into a play position by searching playIndexArray; if no slot matches, songPosition
     * keeps its old value.
     */
    public void playMedia(String file) {
        synchronized (this) {
            if (currentPlayList != null) {
                if (currentPlayList.contains(file)) {
                    nextSongPosition = -1;
                    Log.d(TAG, "openMedia:" + file);
                    openMedia(file);
                    int pos = currentPlayList.indexOf(file);
                    for (int i = 0; i < playIndexArray.length; i++) {
                        if (playIndexArray[i] == pos) {
                            songPosition = i;
                            break;
                        }
                    }
                    Log.d(TAG, "songPosition:" + songPosition);
                    isQueuePlaying = true;
                    isQueuePaused = false;
                }
            }
        }
    }

    /**
     * index is a play-order position, not a list index: it goes through playIndexArray. Values at
     * or past the list size are ignored.
     */
    public void playMedia(int index) {
        synchronized (this) {
            if (currentPlayList != null) {
                if (index < currentPlayList.size()) {
                    nextSongPosition = -1;
                    openMedia(currentPlayList.get(playIndexArray[index]));
                    songPosition = index;
                    isQueuePlaying = true;
                    isQueuePaused = false;
                }
            }
        }

    }

    /**
     * isMediaPaused is set only when the decoder confirms through ACT_STATE_PAUSE; until then
     * requestData keeps reading.
     */
    public void pause() {
        synchronized (this) {
            if (mediaCodec != null) {
                mediaCodec.pause();
            }
            if (isQueuePlaying) {
                isQueuePaused = true;
            }
        }
    }

    /**
     * The output stream restarts in decoderActionResult once the decoder confirms
     * ACT_STATE_RESUME.
     */
    public void resume() {
        synchronized (this) {
            if (mediaCodec != null) {
                mediaCodec.resume();
            }
            if (isQueuePlaying) {
                isQueuePaused = false;
            }
        }
    }

    /**
     * sec goes to the decoder as given; the stream is not flushed here.
     */
    public void seek(int sec) {
        synchronized (this) {
            if (mediaCodec != null) {
                mediaCodec.seekPos(sec);
            }
        }
    }

    /**
     * The volume goes only to the output that streamType selects at the moment of the call.
     */
    public void setVolume(int volume) {
        synchronized (this) {
            if (streamType == 1) {
                lhdcStream.setVolume(volume);
            } else {
                localStream.setVolume(volume);
            }
        }
    }

    /**
     * nextSongPosition is cleared before close, so the close result does not move on to a next
     * track. The decoder reference is kept.
     */
    public void stop() {
        synchronized (this) {
            if (mediaCodec != null) {
                nextSongPosition = -1;
                mediaCodec.close();
                final Bundle b = new Bundle();
                b.putInt("mediaState", Constants.MEDIA_STATE_STOP);
                postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);
            }
            if (isQueuePlaying) {
                isQueuePlaying = false;
                isQueuePaused = false;
            }
        }
    }

    /**
     * Stops only the active output stream; the decoder is left running.
     */
    public void stopStream() {
        synchronized (this) {
            if (streamType == 1) {
                lhdcStream.stop();
            } else {
                localStream.stop();
            }
        }
    }

    /**
     * The firmware calls below pass straight to the LHDC stream, under the service lock.
     */
    public void getFirmwareInformation(byte[] fw, DevInfo devinfo) {
        synchronized (this) {
            lhdcStream.getFirmwareInformation(fw, devinfo);
        }
    }

    public boolean verifyFirmware(byte[] fw) {
        synchronized (this) {
            return lhdcStream.verifyFirmware(fw);
        }
    }

    public void upgradeFirmware(byte[] fw) {
        synchronized (this) {
            lhdcStream.upgradeFirmware(fw);
        }
    }

    /**
     * Opens an LHDC session only while the LHDC output is active and the queue is not playing.
     */
    public void openSession() {
        synchronized (this) {
            if (streamType == 1 && (!isPlay())) {
                lhdcStream.openSession();
            }
        }
    }

    /**
     * Does nothing while output is local.
     */
    public void closeSession() {
        synchronized (this) {
            if (streamType == 1) {
                lhdcStream.closeSession();
            }
        }
    }

    /**
     * The answer arrives through the LHDC stream's events, not as a return value.
     */
    public void getDeviceInfo() {
        synchronized (this) {
            lhdcStream.queryDeviceInfo();
        }
    }


    /**
     * 0 is local output and 1 is LHDC.
     */
    public int getStreamType() {
        synchronized (this) {
            return streamType;
        }
    }

    /**
     * The firmware folder is scanned once per service lifetime, on the first LHDC connection.
     */
    private boolean firstDevConnected = false;
    /**
     * Checks only the files directly in root and skips directories. Each file that passes the size
     * check, reads, and passes verifyFirmware is reported as PEVT_CHECK_FW with its path. A
     * missing or empty folder reports nothing.
     */
    private void scanFWFile(File root) {
        File[] files = root.listFiles();
        if (files != null && files.length != 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    continue;
                } else {
                    String fileName = f.getPath();
                    if (fileName != null && Utils.checkFWFileSize(fileName)) {
                        byte[] firmware = Utils.readFile2ByteArray(fileName);
                        if (firmware != null) {
                            if (lhdcStream.verifyFirmware(firmware) == true) {
                                Log.d(TAG,"scaned fw:"+fileName);
                                final Bundle b = new Bundle();
                                b.putString("FWname", fileName);
                                postEvent(PEVT_CHECK_FW, b, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills data from the decoder for an output stream. It returns -1 while no decoder is playing,
     * 0 while the decoder is paused, and otherwise the count from mediaCodec.read.
     */
    @Override
    public int requestData(byte[] data, int size) {
        int readlen = 0;
        if (isMediaPlaying) {
            if (isMediaPaused) {
                readlen = 0;
            } else {
                readlen = mediaCodec.read(data, 0, size);
            }
        } else {
            readlen = -1;
        }
        return readlen;
    }

    /**
     * Set when an LHDC connect starts during playback and has paused it; the device state event
     * clears it and undoes that pause.
     */
    private MyCallReceiver mCallReceiver;
    private boolean startConnectLHDCDeviceAndPause = false;
    /**
     * Marks a pause caused by a ringing call, so hanging up resumes only that pause and not one
     * the user asked for.
     */
    private boolean incomingPause = false;

    /**
     * A ringing call pauses only active playback, then stops the LHDC stream. When the call goes
     * idle, a background task resumes 3000 ms later, but only if the queue is still paused and the
     * pause came from the call.
     */
    class MyCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.e("MyCallReceiver", "incomming call");
                if (isQueuePlaying && !isQueuePaused) {
                    pause();
                    incomingPause = true;
                    lhdcStream.stop();
                }

            } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.e("MyCallReceiver", "call hangup");
                Utils.postDelayedBGTask(new Runnable() {
                    @Override
                    public void run() {
                        if (isQueuePlaying && isQueuePaused) {
                            if (incomingPause) {
                                incomingPause = false;
                                resume();
                            }
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * Handles the local output's events: stop halts the queue and the local stream, pause pauses
     * and stops the local stream, and resume restarts through the decoder's resume result.
     */
    @Override
    public void LocalEventNotify(int event, Bundle data) {
        synchronized (this) {
            switch (event) {
                case SVALocalStream.SVA_EVT_STOP:
                    Log.e(TAG, "local stop......");
                    stop();
                    localStream.stop();
                    break;
                case SVALocalStream.SVA_EVT_PAUSE:
                    Log.e(TAG, "local pause......");
                    pause();
                    localStream.stop();
                    break;
                case SVALocalStream.SVA_EVT_RESUME:
                    Log.e(TAG, "local resume......");
                    resume();
                    break;
            }
        }
    }

    /**
     * Switches output when an LHDC device connects or disconnects, and passes other device events
     * on to listeners. On connect with the queue paused, the decoder is moved to output 1 and
     * takes its new format. If the connect paused the queue, the local stream is stopped and
     * playback resumes, and ACT_STATE_RESUME then starts lhdcStream because streamType is already
     * 1.
     */
    @Override
    public void LHDCEventNotify(int event, Bundle data) {
        synchronized (this) {
            switch (event) {
                case SVALHDCStream.SVA_EVT_DEVICE_STATE_CHANGED:
                    LHDCDevice dev = data.getParcelable("lhdcDevice");
                    boolean state = data.getBoolean("decstate");
                    // Listeners hear of the device first, so the firmware check that the scan
                    // below leads to finds it known.
                    Bundle b = new Bundle();
                    b.putParcelable("lhdcDevice", dev);
                    b.putBoolean("decstate", state);
                    postEvent(PEVT_DEVICE_STATE_CHANGED, b, 0);
                    if (state) {
                        streamType = 1;
                        if (isQueuePlaying && isQueuePaused) {
                            // Set by SVA_EVT_START_CONNECT_LHDCDEV, which paused playback. The
                            // pause is undone here, and playback resumes on the LHDC output.
                            if (startConnectLHDCDeviceAndPause) {
                                startConnectLHDCDeviceAndPause = false;
                                localStream.stop();
                                Log.e(TAG, "lhdc start......");
                                // This branch dereferences mediaCodec, so it relies on
                                // isQueuePlaying, which is only set after openMedia has created
                                // one.
                                mediaCodec.setStreamOutput(streamType);
                                localFormat = mediaCodec.getAudioFormat();
                                resume();
                            } else {
                                mediaCodec.setStreamOutput(streamType);
                                localFormat = mediaCodec.getAudioFormat();
                            }

                        }
                        // The scan runs on a background task, outside the lock this handler holds.
                        if (!firstDevConnected) {
                            firstDevConnected = true;
                            Utils.postBGTask(new Runnable() {
                                @Override
                                public void run() {
                                    File mfile = new File(Constants.downloadPath);
                                    if (mfile != null)
                                        scanFWFile(mfile);
                                }
                            });

                        }
                    } else {
                        // On disconnect during active playback, the decoder keeps running while
                        // its output moves to local: the LHDC stream stops and the local stream
                        // starts with the decoder's new format. If the queue is paused, a pause
                        // caused by a connect attempt is undone on local output; otherwise only
                        // the decoder's output is switched.
                        streamType = 0;
                        if (isQueuePlaying && !isQueuePaused) {
                            lhdcStream.stop();
                            Log.e(TAG, "local start......");
                            mediaCodec.setStreamOutput(streamType);
                            localFormat = mediaCodec.getAudioFormat();
                            localStream.start(localFormat);
                        } else if (isQueuePlaying && isQueuePaused) {
                            if (startConnectLHDCDeviceAndPause) {
                                startConnectLHDCDeviceAndPause = false;
                                resume();
                            } else {
                                mediaCodec.setStreamOutput(streamType);
                                localFormat = mediaCodec.getAudioFormat();
                            }
                        }
                    }
                    break;
                // Losing audio focus pauses the queue and stops the LHDC stream; nothing here
                // resumes it.
                case SVALHDCStream.SVA_EVT_ABANDON_AUDIO_FOCUS:
                    Log.e(TAG, "lhdc stop......");
                    pause();
                    lhdcStream.stop();
                    break;
                // Pauses only active playback and records that the pause came from the connect
                // attempt.
                case SVALHDCStream.SVA_EVT_START_CONNECT_LHDCDEV:
                    if(isQueuePlaying && !isQueuePaused) {
                        Log.e(TAG, "startConnectLHDCDeviceAndPause");
                        startConnectLHDCDeviceAndPause = true;
                        pause();
                    }
                    break;
                // The events below pass the LHDC stream's Bundle to listeners unchanged.
                case SVALHDCStream.SVA_EVT_VOLUME_CHANGED:
                    postEvent(PEVT_VOLUME_CHANGED, data, 0);
                    break;
                case SVALHDCStream.SVA_EVT_FW_UPGRADE_PROGRESS:
                    postEvent(PEVT_FW_UPGRADE_PROGRESS, data, 0);
                    break;
                case SVALHDCStream.SVA_EVT_BUTTON_NOTIFY:
                    postEvent(PEVT_BUTTON_NOTIFY, data, 0);
                    break;
                case SVALHDCStream.SVA_EVT_THROUGHPUT_UPDATE:
                    postEvent(PEVT_THROUGHPUT_UPDATE, data, 0);
                    break;
            }
        }
    }

    /**
     * Reacts to each decoder result, which arrives after the call that asked for it, and moves
     * playback on.
     */
    @Override
    public void decoderActionResult(MediaCodec dec, int actionCode, int resultCode) {
        synchronized (this) {
            switch (actionCode) {
                case MediaCodec.ACT_DECODER_OPEN:
                    if (resultCode == MediaCodec.DEC_RESULT_OK) {
                        dec.start();
                        Log.e(TAG, dec + "Start Play");
                    } else if (resultCode == MediaCodec.DEC_RESULT_FAIL) {
                        isMediaPaused = false;
                        dec.close();
                        final Bundle b = new Bundle();
                        b.putInt("mediaState", Constants.MEDIA_STATE_STOP);
                        postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);

                    }
                    break;
                case MediaCodec.ACT_DECODER_CLOSE:
                    if (resultCode == MediaCodec.DEC_RESULT_OK) {
                        Log.e(TAG, dec + "Close Media");
                        // The current decoder is closed: requestData answers -1 until one plays.
                        if (dec == mediaCodec)
                            isMediaPlaying = false;
                        // Opens the song AutoNextSong chose and resets nextSongPosition, so each
                        // end of track moves on only once.
                        if (nextSongPosition != -1) {
                            Log.e(TAG, "playIndexArray[" + nextSongPosition + "]:" + playIndexArray[nextSongPosition]);
                            openMedia(currentPlayList.get(playIndexArray[nextSongPosition]));
                            isQueuePlaying = true;
                            isQueuePaused = false;
                            songPosition = nextSongPosition;
                            nextSongPosition = -1;
                        }

                    }
                    break;
                // The decoder is running, so the output picked by streamType starts pulling
                // through requestData with localFormat.
                case MediaCodec.ACT_STATE_PLAY: {
                    if (resultCode == MediaCodec.DEC_RESULT_OK) {
                        if (streamType == 1) {
                            Log.e(TAG, "lhdc start......");
                            lhdcStream.start(localFormat);
                        } else {
                            Log.e(TAG, "local start......");
                            localStream.start(localFormat);
                        }
                        isMediaPlaying = true;
                        isMediaPaused = false;
                        Bundle b = new Bundle();
                        b.putString("mediaFileName", dec.getFileName());
                        postEvent(PEVT_PLAY_CONTENT_CHANGED, b, 0);
                        Bundle b1 = new Bundle();
                        b1.putInt("mediaState", Constants.MEDIA_STATE_PLAY);
                        postEvent(PEVT_MEDIA_STATE_CHANGED, b1, 0);
                    }
                }
                break;
                // Once isMediaPaused is set, requestData returns 0.
                case MediaCodec.ACT_STATE_PAUSE:
                    if (resultCode == MediaCodec.DEC_RESULT_OK) {
                        final Bundle b = new Bundle();
                        b.putInt("mediaState", Constants.MEDIA_STATE_PAUSE);
                        postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);
                        isMediaPaused = true;
                    }
                    break;
                // The output stream is started again, because pause paths such as LocalEventNotify
                // stop it.
                case MediaCodec.ACT_STATE_RESUME:
                    if (resultCode == MediaCodec.DEC_RESULT_OK) {
                        isMediaPaused = false;
                        if (streamType == 1) {
                            Log.e(TAG, "resume lhdcStream start......");
                            lhdcStream.start(localFormat);
                        } else {
                            Log.e(TAG, "resume localStream start......");
                            localStream.start(localFormat);
                        }
                        final Bundle b = new Bundle();
                        b.putInt("mediaState", Constants.MEDIA_STATE_PLAY);
                        postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);
                    }
                    break;

                // resultCode carries the play time here. When the track is done, the decoder is
                // closed and the next position is picked. With REPEAT_MODE_ALL, a list of 3
                // finishing position 2 gets 0, and the close result opens playIndexArray[0].
                case MediaCodec.ACT_PLAY_TIME_CHANGE:
                    if (isMediaPlaying) {
                        final Bundle b = new Bundle();
                        b.putInt("time", resultCode);
                        postEvent(PEVT_PLAY_TIME_CHANGED, b, 0);
                    }
                    if (dec.isFinished()) {
                        Log.e(TAG, "Stream eof!!!");
                        dec.close();
                        final Bundle b = new Bundle();
                        b.putInt("mediaState", Constants.MEDIA_STATE_STOP);
                        postEvent(PEVT_MEDIA_STATE_CHANGED, b, 0);
                        nextSongPosition = AutoNextSong();
                    }
                    break;

            }
        }
    }

    /**
     * Reports new firmware files in the watched folder. Unlike scanFWFile, it checks only the file
     * size, not verifyFirmware, before posting PEVT_CHECK_FW.
     */
    class FWFileObserver extends FileObserver {
        String mPath;

        /**
         * Watches every event type; onCreate uses the constructor that takes a mask.
         */
        public FWFileObserver(String path) {
            this(path, ALL_EVENTS);

            mPath = path;
        }

        public FWFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            String newPath = null;
            // Clears bits outside ALL_EVENTS, so the switch compares event types only.
            int el = event & FileObserver.ALL_EVENTS;
            if (path != null) {
                // path is relative to the watched folder, and null when the event is about the
                // folder itself.
                newPath = mPath + "/" + path;
            } else {
                newPath = mPath;
            }

            switch (el) {
                case FileObserver.MOVED_TO:
                case FileObserver.CREATE:
                    Log.d(TAG, "add---new path:" + newPath);
                    if (Utils.checkFWFileSize(newPath) == true) {
                        final Bundle b = new Bundle();
                        b.putString("FWname", newPath);
                        postEvent(PEVT_CHECK_FW, b, 0);
                    }
                    break;
            }
        }

    }


    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service from the binder.
         */
        PlayService getService() {
            return PlayService.this;
        }
    }

}
