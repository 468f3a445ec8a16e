/*
 * Drives the album and artist screens through the app as a user would. Each test starts the
 * library and opens a screen from the Albums tab (list 1) or the Artists tab (list 2). It then
 * checks what the screen lists, what a tap plays and queues, and what the More menu's
 * add-to-playlist and delete do to playlists, the queue and the tabs. The library's tracks are
 * Beta and Alpha by Ann on album One, Gamma by Ann on Two, and Bob's song on Three.
 */
package com.syrafen.hdplayer;

import android.content.Loader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrafen.hdplayer.activities.AlbumListActivity;
import com.syrafen.hdplayer.activities.ArtistDetailActivity;
import com.syrafen.stubs.Host;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class AlbumArtistTest extends ListsAppTest {
    private AlbumListActivity openAlbumOne() {
        // Row 0 of that order is One.
        tap(list(1), 0); // albums by name: One, Three, Two
        return started(AlbumListActivity.class);
    }

    @Test
    public void albumScreenShowsCoverAndTrackOrderAndPlaysFromTheTappedSong() throws Exception {
        startLibrary();
        AlbumListActivity album = openAlbumOne();
        assertEquals("One", screenTitle(album));
        ImageView cover = album.findViewById(R.id.ivCoverBlurLayer);
        // The cast fails unless the blurred layer holds a bitmap, and the width shows the album's
        // cover reached it.
        assertEquals(512, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        ListView songs = album.findViewById(R.id.FileList);
        // Beta before Alpha is track order, not title order.
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(songs, R.id.song_title));
        // Row 0 is the cover header, so row 2 is the second song, Alpha: playback starts there
        // while the whole album is queued.
        tap(songs, 2); // below the cover
        assertSoon("Alpha", this::firstPlayed);
        assertSoon(Arrays.asList("Beta", "Alpha"), this::queue);
    }

    @Test
    public void albumScreenMenuAddsToAPlaylistAndDeletesTheAlbum() throws Exception {
        startLibrary();
        makePlaylist("Road", "Beta");
        AlbumListActivity album = openAlbumOne();
        tap(album.findViewById(R.id.FileList), 1); // Beta plays the album
        menu(album, R.id.top_action_bar_more, "Add to playlist");
        pick("Road");
        // Road already held Beta, so only Alpha is new, which gives the count of one and the order
        // Beta, Alpha.
        assertSoon("1 song added to the playlist.", ListsAppTest::toast);
        assertEquals(Arrays.asList("Beta", "Alpha"), playlist("Road"));

        menu(album, R.id.top_action_bar_more, "Delete");
        assertSoon(true, album::isFinishing);
        close(album);
        // The queue was the album, so deleting the album empties it and takes both songs out of
        // Road.
        assertSoon(Collections.emptyList(), this::queue);
        assertEquals(Collections.emptyList(), playlist("Road"));
        ListView albums = list(1);
        assertSoon(Arrays.asList("Three", "Two"), () -> texts(albums, R.id.tvAritist));
    }

    /** Opens Bob's screen, then Ann's, from the Artists tab (Ann, Bob). */
    private ArtistDetailActivity openAnn() {
        ListView artists = list(2);
        tap(artists, 1);
        ArtistDetailActivity bob = started(ArtistDetailActivity.class);
        assertEquals("Bob", screenTitle(bob));
        close(bob);
        tap(artists, 0);
        return started(ArtistDetailActivity.class);
    }

    @Test
    public void artistScreenSlidesThroughTheAlbumsAndPlays() throws Exception {
        startLibrary();
        ArtistDetailActivity ann = openAnn();
        assertEquals("Ann", screenTitle(ann));
        ListView songs = ann.findViewById(R.id.lvSonsListView);
        // The album slider is a ViewPager inside the song list, one page per album of the artist.
        ViewPager slider = find(songs, ViewPager.class);
        assertEquals(2, slider.getAdapter().getCount());
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(songs, R.id.song_title));
        slider.setCurrentItem(1);
        // Paging to Ann's second album, Two, swaps the list below to its only song.
        assertSoon(Arrays.asList("Gamma"), () -> texts(songs, R.id.song_title));
        // Row 0 is the slider header, so row 1 is Gamma.
        tap(songs, 1);
        assertSoon("Gamma", this::firstPlayed);
        assertSoon(Arrays.asList("Gamma"), this::queue);
    }

    @Test
    public void artistScreenMenuAddsTheAlbumShownAndDeletesIt() throws Exception {
        startLibrary();
        makePlaylist("Road");
        ArtistDetailActivity ann = openAnn();
        menu(ann, R.id.top_action_bar_more, "Add to playlist");
        pick("Road");
        // The album added is the page shown, One, in its track order.
        assertSoon(Arrays.asList("Beta", "Alpha"), () -> playlist("Road"));
        menu(ann, R.id.top_action_bar_more, "Delete");
        ListView songs = ann.findViewById(R.id.lvSonsListView);
        // After One is deleted, the list and the slider fall back to Two alone.
        assertSoon(Arrays.asList("Gamma"), () -> texts(songs, R.id.song_title));
        assertEquals(1, find(songs, ViewPager.class).getAdapter().getCount());
    }

    /** Ann's songs of album One go, Bob's song on it stays: Ann's page of One rests empty. */
    @Test
    public void artistScreenPageLeftWithoutTheArtistsSongsRestsAndAddsNothing() throws Exception {
        startLibrary();
        // Adds Bob's Epsilon to album One, so One still exists once Ann's songs on it are deleted.
        TestMusic.wav(new File(Environment.getExternalStorageDirectory(), "Music/Epsilon.wav"), 4.2,
                "Epsilon", "Bob", "One", "3", null);
        Host.mediaStore.refresh();
        ListView all = list(0);
        // The Songs tab counts five once the new file is scanned.
        assertSoon(5, all::getCount);
        makePlaylist("Road");
        ArtistDetailActivity ann = openAnn();
        menu(ann, R.id.top_action_bar_more, "Delete");
        ListView songs = ann.findViewById(R.id.lvSonsListView);
        assertSoon(Collections.emptyList(), () -> texts(songs, R.id.song_title));
        Host.idle(500);
        Loader<?> loader = ann.getLoaderManager().getLoader(0); // the album's songs
        Host.idle(500);
        // The same loader object half a second later shows the empty page does not keep reloading.
        assertSame(loader, ann.getLoaderManager().getLoader(0));
        menu(ann, R.id.top_action_bar_more, "Add to playlist");
        pick("Road");
        assertEquals(Collections.emptyList(), playlist("Road"));
    }

    @Test
    public void deletingAnArtistOrAlbumRowRemovesItsSongsFromTheListsAndTheQueue() throws Exception {
        startLibrary();
        ListView songs = list(0);
        // Playing from the Songs tab queues every song, Bob's included.
        tap(songs, 0);
        rowAction(list(2), 1, false); // Bob
        ListView artists = list(2);
        assertSoon(Arrays.asList("Ann"), () -> texts(artists, R.id.tvAritist));
        assertSoon(Arrays.asList("Alpha", "Beta", "Gamma"), this::queue);
        // Bob's Three is gone, so row 1 is Two and deleting it takes Gamma from the queue.
        rowAction(list(1), 1, false); // albums now One, Two
        assertSoon(Arrays.asList("Alpha", "Beta"), this::queue);
        ListView albums = list(1);
        assertSoon(Arrays.asList("One"), () -> texts(albums, R.id.tvAritist));
        list(0);
        assertSoon(Arrays.asList("Alpha", "Beta"), () -> texts(songs, R.id.song_title));
    }
}
