package com.syrafen.hdplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.PlayService;
import com.syrafen.hdplayer.ui.fragments.BottomActionBarFragment;
import com.syrafen.stubs.Host;
import com.syrafen.stubs.HostContextImpl;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays songs through the app and listens to what reaches the phone's audio output. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlaybackBase extends AppTest {
    /** The colour of the art embedded in the songs. */
    protected static final int ART = 0xFFC02020;
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    /** PCM bytes the app has written to its AudioTracks. */
    protected final AtomicLong written = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener output =
            (track, data, format) -> written.addAndGet(data.length);
    protected MainActivity main;

    @Before
    public void listen() {
        TAGGER_LOG.setLevel(Level.OFF);
        ShadowAudioTrack.addAudioDataListener(output);
        newProcess();
    }

    /** The app's statics as a new process starts with them. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(MainActivity.class, "activityTab", 0);
        ReflectionHelpers.setStaticField(BottomActionBarFragment.class, "mList", null);
        ReflectionHelpers.setStaticField(BottomActionBarFragment.class, "restorePlay", false);
    }

    /** Closes the app, ends its process and opens the main screen again. */
    protected MainActivity restart() {
        mainScreen.pause().stop().destroy();
        endPlayback();
        newProcess();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        Host.idle(500);
        return main;
    }

    @After
    public void unlisten() {
        ShadowAudioTrack.removeAudioDataListener(output);
    }

    /** A 4.5 s song in Music, named by its title, tagged, with art embedded. */
    protected File song(String title, String album, int rate) throws Exception {
        File f = TestMusic.wav(new File(music(), title + ".wav"), 4.5, rate);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            img.setRGB(i % 16, i / 16, ART);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        AudioFile af = AudioFileIO.read(f);
        Tag t = af.getTagOrCreateAndSetDefault();
        t.setField(FieldKey.TITLE, title);
        t.setField(FieldKey.ARTIST, "Artist " + title);
        t.setField(FieldKey.ALBUM, album);
        t.setField(art);
        af.commit();
        return f;
    }

    /**
     * Adds 44.1 kHz songs of album "Album" and starts the app on all songs made, once the Songs tab
     * lists them.
     */
    protected MainActivity startWith(String... titles) throws Exception {
        for (String t : titles) {
            song(t, "Album", 44100);
        }
        main = start();
        ListView list = main.findViewById(R.id.mediaFileList2);
        String[] made = music().list();
        int songs = made == null ? 0 : made.length;
        assertTrue(Host.idleUntil(() -> list.getCount() == songs, 20000));
        return main;
    }

    /** Where the phone keeps the song of that title. */
    protected static String onPhone(String title) {
        return new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".wav").getPath();
    }

    protected PlayService service() {
        return HostContextImpl.service(PlayService.class);
    }

    /** Taps the row at that position. */
    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        Host.idle(100);
    }

    protected void tapSong(int position) {
        tap(main.findViewById(R.id.mediaFileList2), position);
    }

    /** Clicks the view and lets the app answer. */
    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle(200);
    }

    /** Builds the activity the screen asked for last, as Android would start it. */
    protected static <T extends Activity> T next(Activity screen, Class<T> cls) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The colour at the middle of the bitmap the image view shows. */
    protected static int colour(Activity screen, int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Waits until the screen's bottom bar shows that title. */
    protected static boolean barShows(Activity screen, String title) {
        return Host.idleUntil(() -> title.equals(text(screen, R.id.bottom_action_bar_title_name)), 8000);
    }

    protected boolean barShows(String title) {
        return barShows(main, title);
    }

    /** True when PCM reaches the output in 0.6 s, after 0.2 s for a write under way to end. */
    protected boolean sounding() {
        Host.idle(200);
        long before = written.get();
        Host.idle(600);
        return written.get() > before;
    }
}
