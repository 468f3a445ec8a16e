/*
 * Tests the app's music library end to end: real WAV, DSF and FLAC files are written under the
 * emulated external storage, the app is started, and its SQLite database and the Songs, Albums and
 * Artists lists are polled until they match the expected rows. assertLibrary and assertShows both
 * go through waitEquals, which idles the host looper until the state settles or a time limit
 * passes, then asserts once more so a failure shows both lists. The flac, crc and withArt helpers
 * build tagged audio in memory with jaudiotagger, and tab switches the pager and finds the page's
 * list by its fragment's class name.
 */
package com.syrafen.hdplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.stubs.Host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.StandardArtwork;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The music library: the scan at start, the Songs, Albums and Artists tabs, live changes and
 * deleting a song, on music the tests make.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTest {
    /**
     * Pager indexes of the three tabs; tab also uses them to pick a name from its {"Songs",
     * "Albums", "Artists"} array, so the orders must match.
     */
    private static final int SONGS = 0, ALBUMS = 1, ARTISTS = 2;

    /**
     * Of the five files, short.wav (3 s) and bad.wav (4096 zero bytes, not audio) are expected to
     * be left out; the other three, including the DSF in a subfolder, must be scanned.
     */
    @Test
    public void scanAddsFilesThatOpenAndLastOver3sWithAlbumAndArtist() throws Exception {
        withArt(TestMusic.wav(new File(music(), "a.wav"), 5, "Alpha", "Ann", "First", "3", "12"), Color.RED);
        TestMusic.wav(new File(music(), "b.wav"), 4, 96000);
        TestMusic.wav(new File(music(), "short.wav"), 3, "Short", "Ann", "First", "1", null);
        Files.write(new File(music(), "bad.wav").toPath(), new byte[4096]);
        TestMusic.dsf(new File(music(), "sub/d.dsf"), 4);
        // The expected rows show untagged files falling back to the file name as title and
        // "Unknown" as artist and album, so b.wav and d.dsf share one album of 2 songs.
        start();
        // Each audio row with its album (listing it, by the audio's albumId) and that album's
        // artist (listing the album, by the album's artistId).
        assertLibrary("SELECT audio.title, audio.artist, audio.album, track, totalTrack, duration,"
                        + " sampleRate, numofsongs, numofalbums FROM audio"
                        + " JOIN album ON album._id = albumId AND album.album = audio.album"
                        + " AND '#' || audios LIKE '%#' || audio._id || '#%'"
                        + " JOIN artist ON artist._id = artistId AND artist.artist = audio.artist"
                        + " AND '#' || albums LIKE '%#' || album._id || '#%'"
                        + " WHERE complete = 'Y' ORDER BY audio.title",
                "Alpha|Ann|First|3|12|5|44100|1|1",
                "b.wav|Unknown|Unknown|0|0|4|96000|2|1",
                "d.dsf|Unknown|Unknown|0|0|4|2822400|2|1");
        // Two albums (First and Unknown) and two artists (Ann and Unknown), so no row is left
        // behind for the skipped files.
        assertLibrary("SELECT count(*) FROM album UNION ALL SELECT count(*) FROM artist", "2", "2");
        // The embedded picture is 64 pixels wide, so a pixel at (256, 256) exists only because the
        // stored art was scaled up; it must keep the red.
        assertEquals(Color.RED, art("First").getPixel(256, 256));
        // The Unknown album has no embedded picture and must hold the bundled 512x512 cover.
        assertTrue(art("Unknown").sameAs(BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.cover_512x512)));
    }

    @Test
    public void songsTabListsByTitleWithArtistTimeAndHiResBadge() throws Exception {
        TestMusic.wav(new File(music(), "b.wav"), 4, 96000);
        TestMusic.wav(new File(music(), "long.wav"), 65, 8000);
        TestMusic.wav(new File(music(), "a.wav"), 5, "Alpha", "Ann", "First", "3", "12");
        MainActivity main = start();
        tab(main, ARTISTS);
        // Shown again after another tab, as the user comes back to it.
        ListView songs = tab(main, SONGS);
        // Rows are sorted by title and durations are shown as m:ss, so the 65-second file reads
        // 1:05.
        assertShows(songs, "Alpha | Ann | 0:05", "b.wav | Unknown | 0:04", "long.wav | Unknown | 1:05");
        // Row 0 is the default 44100 Hz file and row 1 the 96000 Hz one, so only the second shows
        // the badge.
        assertFalse(hiRes(songs, 0));
        assertTrue(hiRes(songs, 1));
    }

    private static boolean hiRes(ListView list, int row) {
        // getView with no view to recycle builds a fresh row, so the badge state comes from the
        // adapter's data and not from an earlier row.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.hi_res).getVisibility()
                == View.VISIBLE;
    }

    @Test
    public void albumsAndArtistsTabsListCountsAndArt() throws Exception {
        withArt(TestMusic.wav(new File(music(), "a.wav"), 4, "Alpha", "Ann", "First", "1", null), Color.RED);
        TestMusic.wav(new File(music(), "b.wav"), 4, "Beta", "Ann", "Second", "1", null);
        TestMusic.wav(new File(music(), "c.wav"), 4, "Gamma", "Cid", "Second", "2", null);
        MainActivity main = start();
        // Ann has songs on First and Second and Cid only on Second, so the album counts are 2 and
        // 1, while Second counts 2 songs.
        assertShows(tab(main, ARTISTS), "Ann | 2 album(s)", "Cid | 1 album(s)");
        tab(main, SONGS);
        ListView albums = tab(main, ALBUMS);
        assertShows(albums, "First | 1 song(s)", "Second | 2 song(s)");
        // Only a.wav carries art, so the First album is red and Ann's row shows red too.
        assertEquals(Color.RED, image(albums, 0).getPixel(0, 0));
        // Shown again after the Songs tab, as the user comes back to it.
        ListView artists = tab(main, ARTISTS);
        assertShows(artists, "Ann | 2 album(s)", "Cid | 1 album(s)");
        assertEquals(Color.RED, image(artists, 0).getPixel(0, 0));
        // No song of Cid has art, so his row falls back to a 512-pixel-wide picture.
        assertEquals(512, image(artists, 1).getWidth());
    }

    @Test
    public void dsdFilesInMusicAndMediaStoreFilesComeAndGoLive() throws Exception {
        TestMusic.wav(new File(music(), "a.wav"), 4, "Alpha", "Ann", "First", "1", null);
        // The subfolder exists before start, so d.dsf lands in a folder the app could already see.
        new File(music(), "sub").mkdirs();
        // Away from the Songs tab, whose rows drop the songs whose files are gone when drawn.
        tab(start(), ARTISTS);
        String titles = "SELECT title FROM audio ORDER BY title";
        assertLibrary(titles, "Alpha");

        // DSFs made elsewhere on the storage and moved into a subfolder of Music, one there from
        // the start and one made since.
        File storage = Environment.getExternalStorageDirectory();
        // d goes into the existing subfolder, e into a folder created after start.
        File d = new File(storage, "Music/sub/d.dsf"), e = new File(storage, "Music/sub/new/e.dsf");
        // Files are written in Download and then moved, so each one appears in Music in full at
        // once.
        Files.move(TestMusic.dsf(new File(storage, "Download/d.dsf"), 4).toPath(), d.toPath());
        assertLibrary(titles, "Alpha", "d.dsf");
        assertTrue(e.getParentFile().mkdir());
        // Gives the app time to notice the new folder before e.dsf is moved into it.
        Host.idle(1000);
        Files.move(TestMusic.dsf(new File(storage, "Download/e.dsf"), 4).toPath(), e.toPath());
        assertLibrary(titles, "Alpha", "d.dsf", "e.dsf");
        // One copied into Music: there empty first, then written.
        File c = new File(storage, "Music/sub/c.dsf");
        // c.dsf is created empty and left empty for a while before its bytes are written, so an
        // empty file must not stick or block the later full one.
        try (FileOutputStream out = new FileOutputStream(c)) {
            Host.idle(1000);
            out.write(Files.readAllBytes(TestMusic.dsf(new File(storage, "Download/c.dsf"), 4).toPath()));
        }
        assertLibrary(titles, "Alpha", "c.dsf", "d.dsf", "e.dsf");
        // Deleting the three DSFs must remove their rows while Alpha stays.
        assertTrue(c.delete() && d.delete() && e.delete());
        assertLibrary(titles, "Alpha");

        File wav = TestMusic.wav(new File(storage, "Music/n.wav"), 4, "New", "Ned", "Next", "1", null);
        // WAVs here come in through the stub media store, so each file change is followed by a
        // refresh before checking.
        Host.mediaStore.refresh();
        assertLibrary(titles, "Alpha", "New");
        // The last file leaves the store, then one comes into the empty store.
        assertTrue(wav.delete() && new File(storage, "Music/a.wav").delete());
        Host.mediaStore.refresh();
        // With both files gone, the library must end up empty, then fill again from an empty
        // store.
        assertLibrary(titles);
        TestMusic.wav(wav, 4, "New", "Ned", "Next", "1", null);
        Host.mediaStore.refresh();
        assertLibrary(titles, "New");
    }

    @Test
    public void deletingASongFromTheSongsTabRemovesItsFileAndRows() throws Exception {
        TestMusic.wav(new File(music(), "a.wav"), 4, "Alpha", "Ann", "First", "1", null);
        TestMusic.wav(new File(music(), "b.wav"), 4, "Beta", "Bob", "Second", "1", null);
        MainActivity main = start();
        ListView songs = tab(main, SONGS);
        assertShows(songs, "Alpha | Ann | 0:04", "Beta | Bob | 0:04");

        // Opens the row's options dialog, picks delete, then confirms in the alert; each step
        // reads the newest dialog the shadows recorded.
        songs.getAdapter().getView(0, null, songs).findViewById(R.id.imageButton).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btnDeleteAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertShows(songs, "Beta | Bob | 0:04");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/a.wav").exists());
        // The media store entry must go with the file, leaving only Beta's.
        Cursor store = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"title"}, null, null, null);
        assertEquals(1, store.getCount());
        store.close();
        assertShows(tab(main, ALBUMS), "Second | 1 song(s)");
        assertShows(tab(main, ARTISTS), "Bob | 1 album(s)");
    }

    @Test
    public void deletingAnArtistRowTakesOnlyThatArtistAndTheAlbumsStillThere() throws Exception {
        TestMusic.wav(new File(music(), "a.wav"), 4, "Alpha", "Ann", "First", "1", null);
        TestMusic.wav(new File(music(), "b.wav"), 4, "Beta", "Bob", "Second", "1", null);
        ContentResolver resolver = start().getContentResolver();
        String artists = "SELECT artist FROM artist ORDER BY artist";
        assertLibrary(artists, "Ann", "Bob");
        long ann, bob;
        String bobAlbums;
        // Sorted by artist, the first row is Ann and the second Bob; Bob's albums string is kept
        // for the update below.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT _id, albums FROM artist ORDER BY artist", null)) {
            c.moveToFirst();
            ann = c.getLong(0);
            c.moveToNext();
            bob = c.getLong(0);
            bobAlbums = c.getString(1);
        }
        // A selection with OR stays within the addressed row.
        resolver.delete(ContentUris.withAppendedId(Provider.ArtistColumns.CONTENT_URI, ann),
                "artist=? OR artist=?", new String[] {"Ann", "Bob"});
        assertLibrary(artists, "Bob");
        // Deleting Ann also removes her album's song, leaving only Beta.
        assertLibrary("SELECT title FROM audio", "Beta");
        // An album id with no album row left is passed over.
        ContentValues cv = new ContentValues();
        // Album ids are joined by '#', as the first test's LIKE pattern reads them, so 999 is put
        // in front of Bob's real ids as one with no album row.
        cv.put("albums", "999#" + bobAlbums);
        resolver.update(ContentUris.withAppendedId(Provider.ArtistColumns.CONTENT_URI, bob), cv, null, null);
        resolver.delete(ContentUris.withAppendedId(Provider.ArtistColumns.CONTENT_URI, bob), null, null);
        assertLibrary(artists);
        // Deleting Bob must still remove his real album and its song despite the unknown id before
        // it.
        assertLibrary("SELECT album FROM album");
        assertLibrary("SELECT title FROM audio");
    }

    @Test
    public void trackNumberIsSplitOnSlashWithNonNumbersAsZero() throws Exception {
        // Expected results: "7" gives track and total 7|7, "2/x" gives 2|0, "A1" gives 0|0, and
        // "1/2/3" with two slashes gives 0|0.
        flac(new File(music(), "a.flac"), "A", "7");
        flac(new File(music(), "b.flac"), "B", "2/x");
        flac(new File(music(), "c.flac"), "C", "A1");
        flac(new File(music(), "d.flac"), "D", "1/2/3");
        start();
        assertLibrary("SELECT title, track, totalTrack FROM audio ORDER BY title",
                "A|7|7", "B|2|0", "C|0|0", "D|0|0");
    }

    @Test
    public void tagsAreReadAsTheirCharsetAndAnUnknownAlbumGetsTheCover() throws Exception {
        TestMusic.wav(new File(music(), "a.wav"), 4, "Café ünï", "Zoë", "Été", "1", null);
        // b.wav names its album "Unknown" and embeds red art, yet the expected art below is the
        // bundled cover, not red.
        withArt(TestMusic.wav(new File(music(), "b.wav"), 4, "B", "Bob", "Unknown", "1", null), Color.RED);
        start();
        // Accented text must come back unchanged, and titles sort with "B" before "Café".
        assertLibrary("SELECT title, artist, album FROM audio ORDER BY title",
                "B|Bob|Unknown", "Café ünï|Zoë|Été");
        assertTrue(art("Unknown").sameAs(BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.cover_512x512)));
    }

    /**
     * A 44.1 kHz 16-bit stereo FLAC of 4.1 s of silence (frames of 4096 samples, each channel a
     * constant subframe), with a title and a track tag as given (Vorbis comments keep any text).
     */
    private static File flac(File f, String title, String track) throws Exception {
        // 42 bytes for the marker and stream info block, then 44 frames of 14 bytes: 5 header
        // bytes, a CRC-8, 6 zero body bytes and a CRC-16.
        ByteBuffer b = ByteBuffer.allocate(42 + 44 * 14);
        // Per the FLAC stream info layout, the long packs 44100 in the top 20 bits, channels minus
        // one (1) and bits minus one (15), and 44 * 4096 = 180224 total samples, about 4.09 s at
        // 44100 Hz.
        b.put("fLaC".getBytes()).putInt(0x80000022).putShort((short) 4096).putShort((short) 4096)
                .put(new byte[6]).putLong(44100L << 44 | 1L << 41 | 15L << 36 | 44 * 4096).put(new byte[16]);
        for (int n = 0; n < 44; n++) {
            int start = b.position();
            b.put(new byte[] {(byte) 0xFF, (byte) 0xF8, (byte) 0xC9, 0x18, (byte) n});
            // The CRC-8 covers the 5 header bytes just written, with n as the frame number.
            b.put((byte) crc(b.array(), start, 5, 8, 0x07)).put(new byte[6]);
            // The CRC-16 covers all 12 bytes before it: header, CRC-8 and body.
            b.putShort((short) crc(b.array(), start, 12, 16, 0x8005));
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
        // jaudiotagger reads the bare stream back and adds the tags with commit, so the file on
        // disk ends up tagged.
        AudioFile af = AudioFileIO.read(f);
        af.getTag().setField(FieldKey.TITLE, title);
        af.getTag().setField(FieldKey.TRACK, track);
        af.commit();
        return f;
    }

    /** FLAC's CRC-8 and CRC-16: MSB first, no reflection, starting at 0. */
    private static int crc(byte[] data, int off, int len, int bits, int poly) {
        // For bits = 8, top is 0x80 and mask 0xFF; for 16, top is 0x8000 and mask 0xFFFF.
        int c = 0, top = 1 << (bits - 1), mask = (1 << bits) - 1;
        for (int i = off; i < off + len; i++) {
            // Each byte is XORed into the top 8 bits of the register: a shift of 0 for CRC-8, of 8
            // for CRC-16.
            c ^= (data[i] & 0xFF) << (bits - 8);
            for (int k = 0; k < 8; k++) {
                // Shifts one bit out, XORing in the polynomial when the top bit was set, and masks
                // back to the CRC width.
                c = ((c & top) != 0 ? c << 1 ^ poly : c << 1) & mask;
            }
        }
        return c;
    }

    /** Embeds a 64x64 picture of one colour in the file's tag. */
    private static File withArt(File f, int color) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) {
            img.setRGB(i % 64, i / 64, color);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        StandardArtwork art = new StandardArtwork();
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        // Picture type 3 marks the picture as the front cover.
        art.setPictureType(3);
        AudioFile af = AudioFileIO.read(f);
        af.getTag().setField(art);
        af.commit();
        return f;
    }

    private static SQLiteDatabase db() {
        // Opens a fresh read-only handle to the app's database file on each call; callers close it
        // with try-with-resources.
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("hdplayer_audio.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** Waits until the query on the app's database gives these rows, each row's values joined by "|". */
    private static void assertLibrary(String sql, String... rows) {
        // Runs again on each poll, so every check sees the latest rows; getString gives numbers as
        // text, e.g. "44100".
        Supplier<List<String>> found = () -> {
            List<String> list = new ArrayList<>();
            try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
                while (c.moveToNext()) {
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        values.add(c.getString(i));
                    }
                    list.add(String.join("|", values));
                }
            }
            return list;
        };
        waitEquals(Arrays.asList(rows), found);
    }

    private static <T> void waitEquals(T expected, Supplier<T> actual) {
        // Runs the host's queued work until the lists match or the limit passes; the assert after
        // it reports the last mismatch.
        Host.idleUntil(() -> expected.equals(actual.get()), 20000);
        assertEquals(expected, actual.get());
    }

    /** The stored art of the album. */
    private static Bitmap art(String album) {
        try (SQLiteDatabase db = db();
             Cursor c = db.rawQuery("SELECT art FROM album WHERE album = ?", new String[] {album})) {
            // Fails at once if no album row has that name.
            assertTrue(c.moveToFirst());
            return BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
        }
    }

    /** Shows the tab and gives its list. */
    private static ListView tab(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        // Lets the pager attach and lay out the page before its fragment is looked up.
        Host.idle(100);
        String name = new String[] {"Songs", "Albums", "Artists"}[page];
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().startsWith(name)) {
                // The Songs page's list has its own id; the other two share one.
                return f.getView().findViewById(page == SONGS ? R.id.mediaFileList2 : R.id.mediaFileList);
            }
        }
        throw new AssertionError(name + " tab not found");
    }

    /** Waits until the list shows these rows, each row's texts joined by " | ". */
    private static void assertShows(ListView list, String... rows) {
        waitEquals(Arrays.asList(rows), () -> {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                texts.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
            }
            return texts;
        });
    }

    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // Empty text views are skipped, so blank fields add no empty parts to the joined row.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            // Children are visited depth first in layout order, which fixes the order of the texts
            // in a row.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The picture the row's image shows. */
    private static Bitmap image(ListView list, int row) {
        ImageView img = list.getAdapter().getView(row, null, list).findViewById(R.id.listview_image);
        // Assumes the row image holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }
}
