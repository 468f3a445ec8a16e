/*
 * Starts the main screen and checks its four named tabs and its initially empty Songs list. It
 * also checks that the tab bar and the pager follow each other both ways, and that the more button
 * opens a popup menu with one entry.
 */
package com.syrafen.hdplayer;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.stubs.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void mainScreenOpensWithTabsPagerAndMenu() throws Exception {
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.top_tablayout);
        ViewPager pager = main.findViewById(R.id.view_pager);
        String[] names = {"Songs", "Albums", "Artists", "Playlists"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(0, ((ListView) main.findViewById(R.id.mediaFileList2)).getCount());

        tabs.getTabAt(2).select();
        // The selection reaches the pager while the main looper runs, so it is idled before the
        // pager is read.
        Host.idle(100);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        Host.idle(100);
        assertEquals(1, tabs.getSelectedTabPosition());

        main.findViewById(R.id.menu_more).performClick();
        Host.idle(100);
        // The menu shows as a popup window whose content is a ListView, and Robolectric keeps the
        // latest such window.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        assertEquals(1, menu.getAdapter().getCount());
    }
}
