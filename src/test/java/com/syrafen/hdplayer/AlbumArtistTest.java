package com.syrafen.hdplayer;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrafen.hdplayer.activities.AlbumListActivity;
import com.syrafen.hdplayer.activities.ArtistDetailActivity;
import com.syrafen.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlbumArtistTest extends ListsAppTest {
    private AlbumListActivity openAlbumOne() {
        tap(list(1), 0); // albums by name: One, Three, Two
        return started(AlbumListActivity.class);
    }

    @Test
    public void albumScreenShowsCoverAndTrackOrderAndPlaysFromTheTappedSong() throws Exception {
        startLibrary();
        AlbumListActivity album = openAlbumOne();
        assertEquals("One", screenTitle(album));
        ImageView cover = album.findViewById(R.id.ivCoverBlurLayer);
        assertEquals(512, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        ListView songs = album.findViewById(R.id.FileList);
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(songs, R.id.song_title));
        tap(songs, 2); // below the cover
        assertTrue(Host.idleUntil(() -> "Alpha".equals(playing(album)), 3000));
        assertEquals(Arrays.asList("Beta", "Alpha"), queue());
    }

    @Test
    public void albumScreenMenuAddsToAPlaylistAndDeletesTheAlbum() throws Exception {
        startLibrary();
        makePlaylist("Road", "Beta");
        AlbumListActivity album = openAlbumOne();
        tap(album.findViewById(R.id.FileList), 1); // Beta plays the album
        menu(album, R.id.top_action_bar_more, "Add to playlist");
        pick("Road");
        assertEquals("1 song added to the playlist.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Beta", "Alpha"), playlist("Road"));

        menu(album, R.id.top_action_bar_more, "Delete");
        assertTrue(Host.idleUntil(album::isFinishing, 3000));
        close(album);
        assertEquals(Collections.emptyList(), queue());
        assertEquals(Collections.emptyList(), playlist("Road"));
        ListView albums = list(1);
        assertTrue(Host.idleUntil(() -> albums.getCount() == 2, 3000));
        assertEquals(Arrays.asList("Three", "Two"), texts(albums, R.id.tvAritist));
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
        ViewPager slider = find(songs, ViewPager.class);
        assertEquals(2, slider.getAdapter().getCount());
        assertEquals(Arrays.asList("Beta", "Alpha"), texts(songs, R.id.song_title));
        slider.setCurrentItem(1);
        assertTrue(Host.idleUntil(() -> texts(songs, R.id.song_title).equals(Arrays.asList("Gamma")), 3000));
        tap(songs, 1);
        assertTrue(Host.idleUntil(() -> "Gamma".equals(playing(ann)), 3000));
        assertEquals(Arrays.asList("Gamma"), queue());
    }

    @Test
    public void artistScreenMenuAddsTheAlbumShownAndDeletesIt() throws Exception {
        startLibrary();
        makePlaylist("Road");
        ArtistDetailActivity ann = openAnn();
        menu(ann, R.id.top_action_bar_more, "Add to playlist");
        pick("Road");
        assertEquals(Arrays.asList("Beta", "Alpha"), playlist("Road"));
        menu(ann, R.id.top_action_bar_more, "Delete");
        ListView songs = ann.findViewById(R.id.lvSonsListView);
        assertTrue(Host.idleUntil(() -> texts(songs, R.id.song_title).equals(Arrays.asList("Gamma")), 3000));
        assertEquals(1, find(songs, ViewPager.class).getAdapter().getCount());
    }

    @Test
    public void deletingAnArtistOrAlbumRowRemovesItsSongsFromTheListsAndTheQueue() throws Exception {
        startLibrary();
        ListView songs = list(0);
        tap(songs, 0);
        rowAction(list(2), 1, false); // Bob
        ListView artists = list(2);
        assertTrue(Host.idleUntil(() -> artists.getCount() == 1, 3000));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), queue());
        rowAction(list(1), 1, false); // albums now One, Two
        assertEquals(Arrays.asList("Alpha", "Beta"), queue());
        assertTrue(Host.idleUntil(() -> list(1).getCount() == 1, 3000));
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(list(0), R.id.song_title));
    }
}
