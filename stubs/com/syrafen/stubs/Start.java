package com.syrafen.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app as the phone would (README: `mvn test -Dtest=Start -Dmusic=DIR`),
 * with the given music folder and the stand-in receiver paired, prints what each tab of the main
 * screen lists and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String music = System.getProperty("music");
        Host.setUp(music == null || music.isEmpty() ? null : new File(music));
        LHDCReceiver.pair("LHDC Receiver", "00:11:22:33:44:55");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(Long.getLong("seconds", 8) * 1000);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        String[] tabs = {"Songs", "Albums", "Artists", "Playlists"};
        for (int page = 0; page < tabs.length; page++) {
            pager.setCurrentItem(page);
            Host.idle(300);
            System.out.println("== " + tabs[page]);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.getClass().getSimpleName().startsWith(tabs[page]) && f.getView() != null) {
                    print(findList(f.getView()));
                }
            }
        }
        pager.setCurrentItem(0);
        Host.idle(300);

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** One line a row: the texts the row shows. */
    private static void print(ListView list) {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(adapter.getView(i, null, list), texts);
            System.out.println("   " + String.join(" | ", texts));
        }
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
