/*
 * Drives the app's screens under Robolectric to check playlists end to end. The tests cover naming
 * and saving new playlists, the add-to-playlist picker reached from library rows and from the
 * player, the playlist screen's remove, add and delete actions, and how playlist changes reach the
 * play queue. Each test starts the library, builds playlists by song title, and acts on list rows,
 * menus and dialogs. Results are then read with assertSoon, because lists, toasts and the queue
 * update after the action returns. The list index picks a tab in the order Songs, Albums, Artists,
 * Playlists.
 */
package com.syrafen.hdplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.hdplayer.activities.AddToPlaylistActivity;
import com.syrafen.hdplayer.activities.NewPlaylist;
import com.syrafen.hdplayer.activities.PlayerActivity;
import com.syrafen.hdplayer.activities.PlaylistListActivity;
import com.syrafen.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends ListsAppTest {
    /** Opens NewPlaylist from the Playlists tab's menu and gives its dialog. */
    private AlertDialog newPlaylistDialog() {
        // Shows the Playlists tab before its menu is used. The dialog is taken as the latest one
        // ShadowAlertDialog recorded, so no other dialog may open in between.
        list(3);
        menu(main, R.id.menu_more, "New playlist");
        started(NewPlaylist.class);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText nameField(AlertDialog d) {
        // Takes the first EditText in the dialog's view tree as the name field.
        return find(d.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void newPlaylistProposesAFreeNameAndSaves() throws Exception {
        startLibrary();
        AlertDialog d = newPlaylistDialog();
        // With no playlist yet, the proposed name is the template numbered 1.
        assertEquals("New playlist 1", nameField(d).getText().toString());
        Button save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Save", save.getText().toString());
        save.performClick();
        ListView lists = list(3);
        // Polled, since the new row can appear only after the tab's list reloads. Once the name is
        // there, the count line is read directly.
        assertSoon(Arrays.asList("New playlist 1"), () -> texts(lists, R.id.playlistName));
        assertEquals(Arrays.asList("0 song(s)"), texts(lists, R.id.tvNumOfSong));
    }

    @Test
    public void nameTemplateSkipsNamesInUseWhateverTheirCase() throws Exception {
        startLibrary();
        // Sorted by name, "New playlist 2" comes before "new playlist 1": a second pass is needed.
        main.createPlaylist("New playlist 2");
        main.createPlaylist("new playlist 1");
        // Both names count as taken whatever their case, so numbers 1 and 2 are skipped and 3 is
        // proposed.
        assertEquals("New playlist 3", nameField(newPlaylistDialog()).getText().toString());
    }

    @Test
    public void pickerAddsOnlySongsNotYetInThePlaylist() throws Exception {
        startLibrary();
        makePlaylist("Road");
        rowAction(list(0), 0, true); // Alpha
        // The picker lists New playlist first, then the existing playlists.
        assertEquals(Arrays.asList("New playlist", "Road"), pickerItems());
        pick("Road");
        assertSoon("1 song added to the playlist.", ListsAppTest::toast);
        rowAction(list(1), 0, true); // album One: Alpha is there already
        pick("Road");
        // Album One gives a single new song, since Alpha is already in Road and is not added
        // twice.
        assertSoon("1 song added to the playlist.", ListsAppTest::toast);
        rowAction(list(2), 0, true); // artist Ann: only Gamma is new
        pick("Road");
        // Songs keep the order they were added in, and none appears twice.
        assertSoon(Arrays.asList("Alpha", "Beta", "Gamma"), () -> playlist("Road"));
    }

    @Test
    public void nowPlayingQueueRowAndMenuOfferThePicker() throws Exception {
        startLibrary();
        makePlaylist("Road");
        tap(list(0), 1); // Beta, from the title-ordered songs
        // The bottom bar's album art opens the player for the queue that the tap started.
        main.findViewById(R.id.bottom_action_bar_album_art).performClick();
        PlayerActivity player = started(PlayerActivity.class);
        // The player's menu adds the song now playing, Beta, to Road.
        menu(player, R.id.top_action_bar_more, "Add to playlist");
        pick("Road");
        assertSoon(Arrays.asList("Beta"), () -> playlist("Road"));
        ListView queue = player.findViewById(R.id.list);
        // The tap queued the title-ordered songs Alpha, Beta, Delta, Gamma, so queue row 3 is
        // Gamma.
        assertSoon("Gamma", () -> ((TextView) row(queue, 3).findViewById(R.id.song_title)).getText().toString());
        rowAction(queue, 3, true);
        pick("Road");
        assertSoon(Arrays.asList("Beta", "Gamma"), () -> playlist("Road"));
    }

    @Test
    public void rowMenusOpenOnTheirScreenAfterItsListsChangedWhilePaused() throws Exception {
        startLibrary();
        long mix = makePlaylist("Mix", "Gamma");
        // Echo is written outside Music first and moved in only while the screen is paused, so the
        // media store change lands in the background.
        File made = TestMusic.wav(tmp.newFile("Echo.wav"), 4.2, "Echo", "Cid", "Four", "1", null);
        File echo = new File(Environment.getExternalStorageDirectory(), "Music/Echo.wav");
        ListView songs = list(0);
        whilePaused(main, () -> {
            assertTrue(made.renameTo(echo));
            Host.mediaStore.refresh();
            // Waits up to 30 s for five songs: the library's four plus Echo.
            assertTrue(Host.idleUntil(() -> songs.getCount() == 5, 30000));
        });
        // Once resumed, a row menu must still open on the reloaded list.
        assertMenuOn(main, songs, 0);
        ListView artists = list(2);
        whilePaused(main, () -> {
            assertTrue(echo.delete());
            Host.mediaStore.refresh();
            // Both the artists and the playlists change while paused, and each is checked
            // afterwards.
            makePlaylist("Road", "Alpha");
            assertTrue(Host.idleUntil(() -> artists.getCount() == 2, 30000));
        });
        assertMenuOn(main, artists, 0);
        assertMenuOn(main, list(3), 0);

        tap(list(3), 0); // Mix
        PlaylistListActivity screen = started(PlaylistListActivity.class);
        // Beta is appended to Mix while its screen is paused, so the screen must cope with a
        // changed song list when it resumes.
        whilePaused(screen, () -> main.addToPlaylist(new long[]{audioId("Beta")}, mix));
        assertMenuOn(screen, screen.findViewById(R.id.FileList), 0);
        // Playing Mix from its screen makes the player's queue the playlist, which is then checked
        // after a further paused change.
        tap(screen.findViewById(R.id.FileList), 0);
        close(screen);
        main.findViewById(R.id.bottom_action_bar_album_art).performClick();
        PlayerActivity player = started(PlayerActivity.class);
        whilePaused(player, () -> Host.idle(5000)); // Beta follows Gamma
        assertMenuOn(player, player.findViewById(R.id.list), 0);
    }

    @Test
    public void newPlaylistFromThePickerTakesTheSongsAndOverwritesAnExistingName() throws Exception {
        startLibrary();
        makePlaylist("Road", "Alpha", "Beta");
        rowAction(list(0), 1, true); // Beta
        pick("New playlist");
        started(NewPlaylist.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A name already in use turns Save into Overwrite.
        nameField(d).setText("Road");
        Button save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Overwrite", save.getText().toString());
        save.performClick();
        // Overwriting replaces Road's Alpha and Beta with only the song the picker was opened for.
        assertSoon(Arrays.asList("Beta"), () -> playlist("Road"));

        // Turned while the dialog is open, the screen keeps the song to overwrite with.
        rowAction(list(0), 0, true); // Alpha
        pick("New playlist");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picker's start intent is rebuilt into a fresh NewPlaylist and recreated, as on
        // rotation. The overwrite below must still write Alpha.
        Robolectric.buildActivity(NewPlaylist.class, intent).setup().recreate();
        d = ShadowAlertDialog.getLatestAlertDialog();
        nameField(d).setText("Road");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSoon(Arrays.asList("Alpha"), () -> playlist("Road"));
    }

    @Test
    public void playlistsTabOpensTheTappedPlaylistAndPlaysFromASong() throws Exception {
        startLibrary();
        makePlaylist("Mix", "Gamma", "Alpha");
        makePlaylist("Solo", "Delta");
        list(3);
        list(0);
        // Shown again after the Songs tab, as the user comes back to it.
        ListView lists = list(3);
        // Rows are Mix with two songs, then Solo with one.
        assertSoon(Arrays.asList("2 song(s)", "1 song(s)"), () -> texts(lists, R.id.tvNumOfSong));
        tap(lists, 1);
        PlaylistListActivity solo = started(PlaylistListActivity.class);
        assertEquals("Solo", screenTitle(solo));
        close(solo);
        tap(lists, 0);
        PlaylistListActivity screen = started(PlaylistListActivity.class);
        assertEquals("Mix", screenTitle(screen));
        ListView songs = screen.findViewById(R.id.FileList);
        // The playlist screen keeps the playlist's own order, not title order.
        assertEquals(Arrays.asList("Gamma", "Alpha"), texts(songs, R.id.song_title));
        tap(songs, 1);
        assertSoon("Alpha", this::firstPlayed);
        // The tapped song plays first, and the queue becomes the whole playlist in its order.
        assertSoon(Arrays.asList("Gamma", "Alpha"), this::queue);
    }

    @Test
    public void playlistScreenRemovesAddsSongsAndDeletesThePlaylist() throws Exception {
        startLibrary();
        makePlaylist("Mix", "Gamma", "Alpha");
        tap(list(3), 0);
        PlaylistListActivity screen = started(PlaylistListActivity.class);
        ListView songs = screen.findViewById(R.id.FileList);
        // With false, the row action removes Gamma from the playlist.
        rowAction(songs, 0, false);
        assertSoon(Arrays.asList("Alpha"), () -> texts(songs, R.id.song_title));

        menu(screen, R.id.top_action_bar_more, "Add songs");
        AddToPlaylistActivity add = started(AddToPlaylistActivity.class);
        TextView count = add.findViewById(R.id.numofsongs);
        // The add screen offers all four library songs, Alpha included.
        assertSoon("4 songs", () -> count.getText().toString());
        tap(add.findViewById(R.id.localList), 1); // Beta
        // The count shows selected over total.
        assertEquals("1/4 songs", count.getText().toString());
        ((CheckBox) add.findViewById(R.id.cbSelect)).setChecked(true);
        // The select-all box marks every song.
        assertEquals("4/4 songs", count.getText().toString());
        // Clears earlier toasts so the one awaited below can only come from this add.
        ShadowToast.reset();
        add.findViewById(R.id.addbutton).performClick();
        close(add);
        // Three of the four are new, because Alpha was already in Mix.
        assertSoon("3 songs added to the playlist.", ListsAppTest::toast);
        assertSoon(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), () -> texts(songs, R.id.song_title));

        menu(screen, R.id.top_action_bar_more, "Delete playlist");
        // Deleting finishes the playlist screen at once, and the Playlists tab is left with no
        // rows.
        assertTrue(screen.isFinishing());
        close(screen);
        ListView lists = list(3);
        assertSoon(0, lists::getCount);
    }

    @Test
    public void songsAddedToAPlaylistJoinTheQueueOnlyWhileThatPlaylistPlays() throws Exception {
        startLibrary();
        makePlaylist("Mix", "Gamma");
        tap(list(3), 0);
        PlaylistListActivity screen = started(PlaylistListActivity.class);
        // Playing Mix's only song makes Mix the playing list.
        tap(screen.findViewById(R.id.FileList), 0);
        close(screen);
        rowAction(list(0), 0, true); // Alpha
        pick("Mix");
        // While Mix plays, a song added to it is also appended to the queue.
        assertSoon(Arrays.asList("Gamma", "Alpha"), this::queue);

        tap(list(0), 3); // the songs list now plays
        rowAction(list(0), 1, true); // Beta
        pick("Mix");
        assertSoon(Arrays.asList("Gamma", "Alpha", "Beta"), () -> playlist("Mix"));
        assertSoon("1 song added to the playlist.", ListsAppTest::toast);
        // Beta still reaches Mix, but the queue stays the four title-ordered songs from the Songs
        // tab.
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), queue());
    }
}
