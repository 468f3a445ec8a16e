package com.syrafen.hdplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.PlayService;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.stubs.Host;
import com.syrafen.stubs.HostContextImpl;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a small library of four tagged songs: album "One" (Beta track 1, Alpha track 2) and
 * "Two" (Gamma) by Ann, album "Three" (Delta) by Bob. Helpers tap the screens as a user would.
 */
public abstract class ListsAppTest extends AppTest {
    protected MainActivity main;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The songs PlayService reported starting, in order. */
    private final List<String> played = new CopyOnWriteArrayList<>();

    /** Makes the songs, starts the app and waits until the Songs tab lists all four. */
    protected void startLibrary() throws Exception {
        song("Alpha", "Ann", "One", "2");
        song("Beta", "Ann", "One", "1");
        song("Gamma", "Ann", "Two", "1");
        song("Delta", "Bob", "Three", "1");
        main = start();
        ListView songs = list(0);
        assertTrue(Host.idleUntil(() -> songs.getCount() == 4, 30000));
        HostContextImpl.service(PlayService.class).setEventListener((event, data) -> {
            if (event == PlayService.PEVT_PLAY_CONTENT_CHANGED) {
                played.add(title(data.getString("mediaFileName")));
            }
        });
    }

    /** A 4.2 s song: the scan keeps songs over 3 whole seconds. */
    private void song(String title, String artist, String album, String track) throws Exception {
        TestMusic.wav(new File(music(), title + ".wav"), 4.2, title, artist, album, track, null);
    }

    /** The main screen's activityTab is static: a later test starts on the Songs tab again. */
    @After
    public void resetTab() {
        ReflectionHelpers.setStaticField(MainActivity.class, "activityTab", 0);
    }

    /** Selects the tab and gives its list: 0 songs, 1 albums, 2 artists, 3 playlists. */
    protected ListView list(int tab) {
        ((TabLayout) main.findViewById(R.id.top_tablayout)).getTabAt(tab).select();
        Host.idle(200);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().startsWith(new String[]{"Songs", "Albums", "Artists", "Playlists"}[tab])) {
                View v = f.getView();
                return v.findViewById(tab == 0 ? R.id.mediaFileList2 : tab == 3 ? R.id.playList : R.id.mediaFileList);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The row shown at the position, once the list has been laid out. */
    protected static View row(ListView list, int position) {
        Host.idleUntil(() -> list.getChildCount() > position - list.getFirstVisiblePosition(), 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row as AbsListView does, which hands the adapter's id of the row on. */
    protected static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Host.idle(200);
    }

    /** Opens the row's ⋮ dialog and taps "add to playlist" (add) or delete, then Yes. */
    protected static void rowAction(ListView list, int position, boolean add) {
        row(list, position).findViewById(R.id.imageButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(add ? R.id.btnAddAction : R.id.btnDeleteAction).performClick();
        if (!add) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Host.idle(200);
    }

    /** Pauses the screen, as a system dialog over it would, while the change redraws its lists. */
    protected void whilePaused(Activity screen, Runnable change) {
        ActivityController<?> c = mainScreen;
        for (ActivityController<?> s : screens) {
            c = s.get() == screen ? s : c;
        }
        c.pause();
        change.run();
        Host.idle(500);
        c.resume();
        Host.idle(200);
    }

    /** Opens the row's ⋮ dialog, which a phone shows only in the window of the screen tapped. */
    protected static void assertMenuOn(Activity screen, ListView list, int position) {
        row(list, position).findViewById(R.id.imageButton).performClick();
        assertEquals(screen.getActivityToken(), ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
    }

    /** Opens the popup menu of the ⋮ button and taps the item with that title. */
    protected static void menu(Activity activity, int moreButton, String item) {
        activity.findViewById(moreButton).performClick();
        Host.idle(100);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                items.performItemClick(items.getChildAt(i), i, i);
                Host.idle(200);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** The names the playlist picker offers. */
    protected static List<String> pickerItems() {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            names.add(items.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /** Chooses the named entry in the playlist picker; toasts before it are forgotten. */
    protected static void pick(String name) {
        ShadowToast.reset();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pickerItems().indexOf(name));
        Host.idle(200);
    }

    /** Asserts that the value comes to equal the expected one while the app works. */
    protected static <T> void assertSoon(T expected, Supplier<T> actual) {
        Host.idleUntil(() -> expected.equals(actual.get()), 5000);
        assertEquals(expected, actual.get());
    }

    /** Builds the activity the app started last, as Android would, and checks its class. */
    protected <T extends Activity> T started(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent.getComponent() == null) {
            intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        Host.idle(300);
        return c.get();
    }

    /** Leaves the screen as Android would once it finished or the user went back. */
    protected void close(Activity a) {
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                c.pause().stop().destroy();
            }
        }
        Host.idle(200);
    }

    /** The first view of that class in the tree, depth first, or null. */
    protected static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The text of each shown row's view with that id. */
    protected static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        Host.idle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** Creates the playlist through the app and adds the songs in that order. */
    protected long makePlaylist(String name, String... titles) {
        long id = main.createPlaylist(name);
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = audioId(titles[i]);
        }
        main.addToPlaylist(ids, id);
        assertSoon(Arrays.asList(titles), () -> playlist(name));
        return id;
    }

    protected long audioId(String title) {
        try (Cursor c = main.getContentResolver().query(Provider.AudioColumns.CONTENT_URI,
                new String[]{"_id"}, "title=?", new String[]{title}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The titles in the named playlist, in its order ("seq"). */
    protected List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(Provider.PlaylistItemColumns.CONTENT_URI,
                new String[]{"audioId"}, "playlistId IN (SELECT _id FROM playlist WHERE name=?)",
                new String[]{name}, "seq")) {
            while (c.moveToNext()) {
                try (Cursor a = main.getContentResolver().query(Provider.AudioColumns.CONTENT_URI,
                        new String[]{"title"}, "_id=?", new String[]{c.getString(0)}, null)) {
                    titles.add(a.moveToFirst() ? a.getString(0) : null);
                }
            }
        }
        return titles;
    }

    /** The titles of the play queue, as the service last reported it to the main screen. */
    protected List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (String p : main.getCurSongList()) {
            titles.add(title(p));
        }
        return titles;
    }

    private static String title(String path) {
        return new File(path).getName().replace(".wav", "");
    }

    /** The first song that started playing, or null. */
    protected String firstPlayed() {
        return played.isEmpty() ? null : played.get(0);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The title in the screen's top bar. */
    protected static String screenTitle(Activity a) {
        return ((TextView) a.findViewById(R.id.top_action_bar_track_name)).getText().toString();
    }
}
