package com.syrafen.hdplayer;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrafen.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs of playback, each through the app's own screens, service, decoder and output. */
public class PlaybackTest extends PlaybackBase {
    @Test
    public void tappingASongPlaysTheTitleOrderedListFromIt() throws Exception {
        startWith("Beta", "Alpha", "Gamma");
        tapSong(1);
        assertTrue(barShows("Beta"));
        assertEquals("Album", text(main, R.id.bottom_action_bar_track_name));
        assertEquals(ART, colour(main, R.id.bottom_action_bar_album_art));
        assertEquals(R.drawable.ic_play_on, icon(main, R.id.bottom_action_bar_play));
        assertTrue(sounding());
        ListView list = main.findViewById(R.id.mediaFileList2);
        ImageView eq = list.getAdapter().getView(1, null, list).findViewById(R.id.eq_gif);
        assertTrue(((AnimationDrawable) eq.getDrawable()).isRunning());
        assertNull(((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.eq_gif)).getDrawable());
        service().seek(4);
        assertTrue(barShows("Gamma"));
    }

    @Test
    public void bottomBarSkipsPausesAndResumes() throws Exception {
        startWith("Alpha", "Beta", "Gamma");
        click(main, R.id.bottom_action_bar_play);
        assertEquals("the PlayQueue is empty.", ShadowToast.getTextOfLatestToast());
        tapSong(0);
        assertTrue(barShows("Alpha"));
        click(main, R.id.bottom_action_bar_next);
        assertTrue(barShows("Beta"));
        click(main, R.id.bottom_action_bar_previous);
        assertTrue(barShows("Alpha"));
        click(main, R.id.bottom_action_bar_play);
        assertFalse(sounding());
        assertEquals(R.drawable.ic_play_off, icon(main, R.id.bottom_action_bar_play));
        click(main, R.id.bottom_action_bar_play);
        assertTrue(sounding());
        assertEquals(R.drawable.ic_play_on, icon(main, R.id.bottom_action_bar_play));
    }

    @Test
    public void theLastSongEndsPlaybackWithRepeatOff() throws Exception {
        startWith("Alpha", "Beta");
        tapSong(1);
        assertTrue(barShows("Beta"));
        service().seek(4);
        assertTrue(Host.idleUntil(() -> !service().isPlay(), 4000));
        assertFalse(sounding());
        assertEquals(R.drawable.ic_play_off, icon(main, R.id.bottom_action_bar_play));
    }
}
