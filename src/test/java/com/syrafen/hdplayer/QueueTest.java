/*
 * Checks PlayService's queue rules by calling the service directly rather than through any screen.
 * Before each test, the service is bound through the host stubs, and each play-content-changed
 * event it sends is recorded as a file name. A test queues short generated WAVs, plays one by
 * position, changes the queue or the modes, and compares the recorded order with the expected one.
 * Waits use Host.idle and idleUntil, which run the main looper in real time so that the service's
 * threads and delayed tasks make progress.
 */
package com.syrafen.hdplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syrafen.hdplayer.activities.PlayService;
import com.syrafen.stubs.Host;
import com.syrafen.stubs.HostContextImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of PlayService's queue: removal around the current song, repeat and shuffle. */
public class QueueTest extends AppTest {
    /**
     * Fetched in bind from HostContextImpl once the bind has run on the main looper.
     */
    private PlayService service;
    /** The songs the service announced, by name, in order. */
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void bind() throws Exception {
        // No music folder is copied; the tests write their own files under music().
        Host.setUp(null);
        Context app = RuntimeEnvironment.getApplication();
        // The connection does nothing. Binding only has HostContextImpl create the service, which
        // is then looked up directly.
        app.bindService(new Intent(app, PlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService posts the creation to the main looper, so the looper has to run before the
        // lookup can find the service.
        Host.idle(100);
        service = HostContextImpl.service(PlayService.class);
        service.setEventListener((event, data) -> {
            if (event == PlayService.PEVT_PLAY_CONTENT_CHANGED) {
                // Keeping only the file name lets the results compare with the plain names given
                // to play.
                played.add(new File(data.getString("mediaFileName")).getName());
            }
        });
    }

    /** Queues 0.5 s songs of those names and plays the one at that position. */
    private void play(int position, String... names) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (String n : names) {
            // Each song lasts 0.5 s at 44100 Hz, that is 22050 frames, so several can end within
            // one test.
            list.add(TestMusic.wav(new File(music(), n), 0.5, 44100).getPath());
        }
        service.updateSongList(list);
        // The position indexes the list just given: 3 with A to E starts at D.
        service.playMedia(position);
    }

    private List<String> played(int count) {
        // Allows 3 s for each expected song and fails if fewer arrive. It returns a copy of the
        // first count, because the listener may keep appending.
        assertTrue(Host.idleUntil(() -> played.size() >= count, 3000 * count));
        return new ArrayList<>(played.subList(0, count));
    }

    private ArrayList<String> paths(String... names) {
        ArrayList<String> list = new ArrayList<>();
        for (String n : names) {
            // Only builds paths, without writing files, in the same form play used, so removeSong
            // and insertSong can match them.
            list.add(new File(music(), n).getPath());
        }
        return list;
    }

    @Test
    public void removingSongsBeforeTheCurrentKeepsItAndItsNext() throws Exception {
        play(3, "A", "B", "C", "D", "E");
        assertEquals(Arrays.asList("D"), played(1));
        service.removeSong(paths("A", "B"));
        Host.idle(300);
        // Removing songs before D does not restart it, so no second event arrives.
        assertEquals(1, played.size());
        service.playNext();
        assertEquals(Arrays.asList("D", "E"), played(2));
    }

    @Test
    public void removingTheCurrentSongPlaysTheOneInItsPlace() throws Exception {
        play(2, "A", "B", "C", "D", "E");
        played(1);
        service.removeSong(paths("C"));
        // C's event came first. After C is removed, D, which takes its place, is announced.
        assertEquals(Arrays.asList("C", "D"), played(2));
    }

    @Test
    public void removingSongsAfterTheCurrentKeepsItPlaying() throws Exception {
        play(1, "A", "B", "C", "D");
        played(1);
        service.removeSong(paths("C"));
        Host.idle(300);
        assertEquals(1, played.size());
        service.playNext();
        // With C gone, the song after B is D.
        assertEquals(Arrays.asList("B", "D"), played(2));
    }

    @Test
    public void songsInsertedAtTheFrontKeepTheCurrentAndItsNext() throws Exception {
        play(1, "A", "B", "C");
        played(1);
        service.insertSong(paths("X", "Y"));
        // Songs inserted at the front do not move the current position, so the next song is still
        // C.
        service.playNext();
        assertEquals(Arrays.asList("B", "C"), played(2));
    }

    @Test
    public void aStoppedQueueGivesTheOutputNoMoreData() throws Exception {
        play(0, "A", "B");
        played(1);
        service.stop();
        // Once stopped, requestData returns -1 within a second.
        assertTrue(Host.idleUntil(() -> service.requestData(new byte[4096], 4096) == -1, 1000));
    }

    @Test
    public void repeatOneReplaysAndRepeatAllWraps() throws Exception {
        // Mode 1 repeats the current song and mode 2 the whole list.
        service.setRepeatMode(1);
        play(0, "A", "B");
        assertEquals(Arrays.asList("A", "A"), played(2));
        service.setRepeatMode(2);
        // Switching to mode 2 while A repeats lets the list run on to B and wrap back to A.
        assertEquals(Arrays.asList("A", "A", "B", "A"), played(4));
    }

    @Test
    public void shufflePlaysEverySongOnceInAnotherOrder() throws Exception {
        play(0, "A", "B", "C", "D");
        service.setRandomEnable(true);
        // A fifth event is awaited beyond the four songs, and afterwards the service is not
        // playing.
        List<String> order = played(5);
        assertEquals("A", order.get(0));
        assertEquals(Arrays.asList("A", "B", "C", "D"), sorted(order.subList(0, 4)));
        assertFalse(service.isPlay());
        boolean shuffled = false;
        // A shuffle can by chance keep the order 0, 1, 2, 3, so up to 20 new draws are made. Each
        // one is read by reflection from playIndexArray.
        for (int i = 0; i < 20 && !shuffled; i++) {
            service.setRandomEnable(true);
            int[] index = ReflectionHelpers.getField(service, "playIndexArray");
            shuffled = !Arrays.equals(new int[]{0, 1, 2, 3}, index);
        }
        assertTrue(shuffled);
    }

    @Test
    public void shuffleSetBeforeAnyListPlaysTheListToCome() throws Exception {
        service.setRandomEnable(true);
        play(0, "A", "B");
        // Sorted because the order is random; both songs must still play.
        assertEquals(Arrays.asList("A", "B"), sorted(played(2)));
    }

    private static List<String> sorted(List<String> list) {
        List<String> s = new ArrayList<>(list);
        Collections.sort(s);
        return s;
    }
}
