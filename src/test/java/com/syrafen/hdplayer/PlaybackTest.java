/*
 * Checks playback end to end through the app's screens, its PlayService, the decoder and the audio
 * output. Each test uses PlaybackBase to make tagged songs and start the main screen. It then taps
 * rows or clicks buttons and checks the bottom bar, Now Playing, icons, art colour and saved
 * settings. Whether sound plays is judged by the PCM byte counter the base class feeds from every
 * AudioTrack write. The private helpers reach one path in several ways: media keys by broadcast or
 * by the media session, and a restored queue from each tab's screen after a restart.
 */
package com.syrafen.hdplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrafen.hdplayer.activities.AlbumListActivity;
import com.syrafen.hdplayer.activities.ArtistDetailActivity;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.MediaInfo;
import com.syrafen.hdplayer.activities.PlayerActivity;
import com.syrafen.hdplayer.activities.PlaylistListActivity;
import com.syrafen.hdplayer.ui.fragments.AlbumsFragment;
import com.syrafen.hdplayer.ui.fragments.ArtistsFragment;
import com.syrafen.hdplayer.ui.fragments.PlaylistsFragment;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.mediacodec.MediaCodec;

import com.syrafen.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of playback, each through the app's own screens, service, decoder and output. */
public class PlaybackTest extends PlaybackBase {
    @Test
    public void tappingASongPlaysTheTitleOrderedListFromIt() throws Exception {
        // The songs are made as Beta, Alpha, Gamma, yet position 1 must play Beta, so the Songs
        // list is in title order: Alpha, Beta, Gamma.
        startWith("Beta", "Alpha", "Gamma");
        tapSong(1);
        assertTrue(barShows("Beta"));
        // The bottom bar's second line shows the album tag, which startWith sets to "Album" for
        // every song.
        assertEquals("Album", text(main, R.id.bottom_action_bar_track_name));
        assertEquals(ART, colour(main, R.id.bottom_action_bar_album_art));
        assertEquals(R.drawable.ic_play_on, icon(main, R.id.bottom_action_bar_play));
        assertTrue(sounding());
        ListView list = main.findViewById(R.id.mediaFileList2);
        // getView builds the row afresh for that position, so the running equaliser animation
        // shows which row the adapter marks as playing, and row 0 has no drawable at all.
        ImageView eq = list.getAdapter().getView(1, null, list).findViewById(R.id.eq_gif);
        assertTrue(((AnimationDrawable) eq.getDrawable()).isRunning());
        assertNull(((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.eq_gif)).getDrawable());
        // Seeking to 4 s of a 4.5 s song leaves half a second, so playback runs on into the next
        // title, Gamma.
        service().seek(4);
        assertTrue(barShows("Gamma"));
    }

    @Test
    public void bottomBarSkipsPausesAndResumes() throws Exception {
        startWith("Alpha", "Beta", "Gamma");
        click(main, R.id.bottom_action_bar_play);
        // With nothing tapped yet, Play has no queue to start and answers with a toast only.
        assertEquals("the PlayQueue is empty.", ShadowToast.getTextOfLatestToast());
        tapSong(0);
        assertTrue(barShows("Alpha"));
        click(main, R.id.bottom_action_bar_next);
        assertTrue(barShows("Beta"));
        click(main, R.id.bottom_action_bar_previous);
        assertTrue(barShows("Alpha"));
        // The same button toggles: a first press while playing pauses, and the second resumes.
        click(main, R.id.bottom_action_bar_play);
        assertFalse(sounding());
        assertEquals(R.drawable.ic_play_off, icon(main, R.id.bottom_action_bar_play));
        click(main, R.id.bottom_action_bar_play);
        assertTrue(sounding());
        assertEquals(R.drawable.ic_play_on, icon(main, R.id.bottom_action_bar_play));
    }

    @Test
    public void theLastSongEndsPlaybackWithRepeatOff() throws Exception {
        // In title order Beta is the last of the two songs, so running off its end leaves no next
        // song.
        startWith("Alpha", "Beta");
        tapSong(1);
        assertTrue(barShows("Beta"));
        service().seek(4);
        // Up to 4 s is allowed for the remaining half second to play out and for the service to
        // stop.
        assertTrue(Host.idleUntil(() -> !service().isPlay(), 4000));
        assertFalse(sounding());
        assertEquals(R.drawable.ic_play_off, icon(main, R.id.bottom_action_bar_play));
    }

    /** Opens Now Playing by tapping the bottom bar's art. */
    private PlayerActivity nowPlaying() {
        click(main, R.id.bottom_action_bar_album_art);
        PlayerActivity player = next(main, PlayerActivity.class);
        Host.idle(300);
        return player;
    }

    @Test
    public void nowPlayingShowsTheSongTicksSeeksAndSetsModes() throws Exception {
        // A 96 kHz song is made before startWith, which waits for every file in Music, so the list
        // holds Alpha and Hires and position 1 is Hires.
        song("Hires", "Album", 96000);
        startWith("Alpha");
        tapSong(1);
        assertTrue(barShows("Hires"));
        PlayerActivity player = nowPlaying();
        assertEquals("Hires", text(player, R.id.tvTitleName));
        assertEquals("Artist Hires", text(player, R.id.tvArtistName));
        // The 4.5 s length is shown in whole seconds as 0:04.
        assertEquals("0:04", text(player, R.id.tvTime));
        // The hi-res mark is expected here because the song was written at 96 kHz, not 44.1 kHz.
        assertEquals(View.VISIBLE, player.findViewById(R.id.ivHiRes).getVisibility());
        assertEquals(ART, colour(player, R.id.ivAlbumImage));
        assertEquals(ART, colour(player, R.id.ivBackground));
        String shown = text(player, R.id.tvPosition);
        // Plain string comparison works for 0:00 to 0:09, which is all a 4.5 s song reaches.
        assertTrue(Host.idleUntil(() -> text(player, R.id.tvPosition).compareTo(shown) > 0, 2000));
        // Dragging to fraction 0 puts the thumb at the bar's left padding, which should seek to
        // the start.
        drag(player.findViewById(R.id.seekBar), 0);
        assertTrue(Host.idleUntil(() -> text(player, R.id.tvPosition).equals("0:00"), 500));

        // One press moves repeat to one-song mode, stored as 1 under "repeat"; one press of
        // shuffle stores true under "random".
        click(player, R.id.btnReapter);
        assertEquals(R.drawable.ic_repeat_one, icon(player, R.id.btnReapter));
        assertEquals(1, DefaultSetting.sharedSetting().readInt("repeat", 0));
        click(player, R.id.btnShuffle);
        assertEquals(R.drawable.ic_random_on, icon(player, R.id.btnShuffle));
        assertTrue(DefaultSetting.sharedSetting().readBoolean("random", false));
    }

    @Test
    public void nowPlayingQueuePanelPlaysAddsAndDeletes() throws Exception {
        // In title order the queue is Alpha, Beta, Delta, Gamma, so position 2 of the panel is
        // Delta.
        startWith("Alpha", "Beta", "Gamma", "Delta");
        tapSong(0);
        assertTrue(barShows("Alpha"));
        PlayerActivity player = nowPlaying();
        ListView queue = player.findViewById(R.id.list);
        assertEquals(4, queue.getCount());
        tap(queue, 2);
        assertTrue(Host.idleUntil(() -> text(player, R.id.tvTitleName).equals("Delta"), 3000));

        // The row is built for position 1 and given 300 ms to fill before its title is read.
        View row = queue.getAdapter().getView(1, null, queue);
        Host.idle(300);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.song_title)).getText().toString());
        row.findViewById(R.id.imageButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddAction).performClick();
        // The playlist picker's first entry is the choice to make a new playlist.
        assertEquals("New playlist", ShadowAlertDialog.getLatestAlertDialog().getListView()
                .getAdapter().getItem(0));
        row.findViewById(R.id.imageButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        // Deleting Beta from the queue leaves the other three in their order.
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), titles(queue));

        player.findViewById(R.id.top_action_bar_more).performClick();
        // The second item of the more menu is expected to take the playing Delta out of the queue
        // and move playback on to Gamma.
        menu(1);
        assertTrue(Host.idleUntil(() -> text(player, R.id.tvTitleName).equals("Gamma"), 3000));
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(queue));
        player.findViewById(R.id.top_action_bar_more).performClick();
        // The first item of the more menu opens the same playlist picker as the row's add action.
        menu(0);
        assertEquals("New playlist", ShadowAlertDialog.getLatestAlertDialog().getListView()
                .getAdapter().getItem(0));

        click(player, R.id.top_action_bar_back);
        assertTrue(player.isFinishing());
    }

    @Test
    public void mediaButtonsReachTheReceiver() throws Exception {
        // Each key goes out as a down event then an up event, as a media button press does.
        pressKeys(key -> {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            }
        });
    }

    @Test
    public void mediaButtonsReachTheMediaSession() throws Exception {
        pressKeys(key -> {
            // As the system's media session service calls the app's active session.
            MediaSessionCompat session = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(service(), "localStream"), "session");
            // Through reflection this reaches the framework session's binder stub, the object the
            // system calls when it routes a media button to the app's active session.
            Object binder = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
                // The call passes the key intent with a system caller's identity and no result
                // receiver.
                ReflectionHelpers.callInstanceMethod(binder, "onMediaButton",
                        ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, intent),
                        ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
            }
        });
    }

    /** Plays Alpha of three songs and presses each media key in turn. */
    private void pressKeys(IntConsumer press) throws Exception {
        // Each key's effect is checked before the next is sent, so a step that fails names the key
        // at fault. For example, previous must go back from Beta to Alpha.
        startWith("Alpha", "Beta", "Gamma");
        tapSong(0);
        assertTrue(barShows("Alpha"));
        press.accept(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(sounding());
        press.accept(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(sounding());
        press.accept(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(barShows("Beta"));
        press.accept(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(barShows("Alpha"));
        // Play/pause and the headset hook each toggle, so one pauses and the next resumes.
        press.accept(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(sounding());
        press.accept(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(sounding());
        press.accept(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(sounding());
        assertFalse(service().isPlay());
    }

    @Test
    public void aCallPausesUntilItEndsAndLosingFocusPauses() throws Exception {
        startWith("Alpha");
        tapSong(0);
        assertTrue(barShows("Alpha"));
        // Ringing must silence playback, and it must stay silent for the first 0.8 s after the
        // call goes idle.
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(sounding());
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(sounding());
        // Playback is then expected to come back on its own within 3 s.
        assertTrue(Host.idleUntil(() -> service().isPlay(), 3000));
        assertTrue(sounding());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // This calls the listener the app gave with its last focus request directly, as the system
        // would when another app takes focus for good.
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(sounding());
        assertFalse(service().isPlay());
    }

    private void call(String state) {
        // The broadcast carries only the call state, the extra the test expects the app to react
        // to.
        main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        Host.idle(100);
    }

    @Test
    public void volumeKeysAreLeftToTheSystemMusicStream() throws Exception {
        startWith("Alpha");
        tapSong(0);
        assertTrue(barShows("Alpha"));
        // Robolectric's window routes no volume key to the AudioManager: what is checked is that
        // the app leaves the key to the system with the music stream as the one it controls.
        assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // False from dispatchKeyEvent means the app did not consume the key, so the system
            // would handle it.
            assertFalse(main.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP)));
        }
        Host.idle(200);
        // No dialog of the app's own may appear for the key.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A volume key as a screen opens, before PlayService is bound to it, then the screen closes. */
    @Test
    public void volumeKeysBeforeThePlayServiceIsBoundAreLeftToTheSystem() throws Exception {
        startWith("Alpha");
        tapSong(0);
        assertTrue(barShows("Alpha"));
        click(main, R.id.bottom_action_bar_album_art);
        // The intents are taken from real taps so that each screen below is built as the app
        // itself would open it.
        Intent nowPlaying = next(main, PlayerActivity.class).getIntent();
        Intent album = openFromTab(1).getIntent();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        for (ActivityController<? extends Activity> screen : Arrays.asList(
                Robolectric.buildActivity(PlayerActivity.class, nowPlaying),
                Robolectric.buildActivity(AlbumListActivity.class, album),
                Robolectric.buildActivity(MainActivity.class))) {
            // Resumed but not yet shown: the main looper has not run the binding.
            screen.create().start().resume();
            // onKeyDown must return false even though the service connection has not been made
            // yet.
            assertFalse(screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aRestartOffersTheLastSongAndPlaysTheSavedListFromIt() throws Exception {
        startWith("Alpha", "Beta", "Gamma");
        // The Mix playlist gives the Playlists tab a row to tap, which openFromTab needs.
        long mix = main.createPlaylist("Mix");
        main.addToPlaylist(new long[]{(long) MediaInfo.get("ID", onPhone("Gamma"))}, mix);
        tapSong(1);
        assertTrue(barShows("Beta"));
        Host.idle(300);
        restart();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(barShows("Beta"));
        // After a restart the last song is offered in the bottom bar but must not play by itself.
        assertFalse(sounding());
        // Each run plays on to the next song, which the next run then starts from.
        String[] last = {"Beta", "Gamma", "Alpha", "Beta", "Gamma"};
        // The saved queue stays Alpha, Beta, Gamma whichever screen is opened, and it wraps: from
        // Gamma, Next gives Alpha. That holds even on the Mix screen, whose own list holds only
        // Gamma.
        playsTheSavedList(main, last[0], last[1]);
        for (int tab = 1; tab <= 3; tab++) {
            restart();
            playsTheSavedList(openFromTab(tab), last[tab], last[tab + 1]);
        }
    }

    /** Taps the first row of the tab's list and opens the screen it asks for. */
    private Activity openFromTab(int tab) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab);
        Host.idle(300);
        // Both arrays are indexed by tab with nothing at 0, so only tabs 1 to 3 can be opened
        // here.
        Class<?>[] fragments = {null, AlbumsFragment.class, ArtistsFragment.class, PlaylistsFragment.class};
        Class<? extends Activity>[] screens = new Class[]{null, AlbumListActivity.class,
                ArtistDetailActivity.class, PlaylistListActivity.class};
        Fragment fragment = null;
        // If more than one fragment matches, the last one found is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (fragments[tab].isInstance(f)) {
                fragment = f;
            }
        }
        // The Playlists tab lists its rows in a view with a different id from the Albums and
        // Artists tabs.
        ListView list = fragment.getView().findViewById(tab == 3 ? R.id.playList : R.id.mediaFileList);
        assertTrue(Host.idleUntil(() -> list.getCount() > 0, 3000));
        tap(list, 0);
        // The screen is built from the intent the tap left on the main screen.
        return next(main, screens[tab]);
    }

    /** Plays the last song from the screen's bottom bar, then the saved list's next one. */
    private void playsTheSavedList(Activity screen, String last, String next) {
        assertTrue(barShows(screen, last));
        click(screen, R.id.bottom_action_bar_play);
        assertTrue(sounding());
        click(screen, R.id.bottom_action_bar_next);
        assertTrue(barShows(screen, next));
    }

    @Test
    public void aDecoderOpensAgainAfterItsCloseAndTellsTheListenerSetBetween() throws Exception {
        // The decoder is driven directly here, without the app's service, on a half-second song.
        String path = TestMusic.wav(new File(music(), "A.wav"), 0.5, 44100).getPath();
        MediaCodec codec = new MediaCodec();
        // A decoder that has never been opened reports no audio format.
        assertNull(codec.getAudioFormat());
        codec.open(path, 0, 0);
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // The listener is set while the lock is still held after the close.
        synchronized (codec) { // the close's clean-up runs after the listener is set
            codec.close();
            codec.setEventNotify((dec, action, result) -> heard.add(action));
        }
        codec.open(path, 0, 0);
        codec.close();
        // It may hear the first close too, as it came before that close's event went out.
        assertTrue(Host.idleUntil(() -> heard.contains(MediaCodec.ACT_DECODER_OPEN)
                && heard.get(heard.size() - 1) == MediaCodec.ACT_DECODER_CLOSE, 2000));
        // After the final close the format is cleared again.
        assertNull(codec.getAudioFormat());
    }

    /** The titles the queue panel lists. */
    private static List<String> titles(ListView queue) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.getCount(); i++) {
            // Queue items are file paths, and the title is the file name without its .wav ending.
            titles.add(new File((String) queue.getItemAtPosition(i)).getName().replace(".wav", ""));
        }
        return titles;
    }

    /** Taps the item of the popup menu shown last. */
    private static void menu(int position) {
        // The popup's content view is the list of its items, and the item is tapped the way
        // PlaybackBase taps a list row.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        tap(items, position);
    }

    /** Drags the seek bar's thumb from its far end to that fraction of the bar. */
    private static void drag(SeekBar bar, float to) {
        // The touch runs along the vertical middle of the bar. x is interpolated between the
        // padded ends: with to at 0.5 it falls halfway from left to right.
        float y = bar.getHeight() / 2f;
        float left = bar.getPaddingLeft();
        float right = bar.getWidth() - bar.getPaddingRight();
        float x = left + to * (right - left);
        long t = SystemClock.uptimeMillis();
        // The press starts at the right end, then moves to x and lifts there, 50 ms apart, as a
        // drag does.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
