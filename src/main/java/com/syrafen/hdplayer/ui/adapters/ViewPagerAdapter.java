/*
 * Maps each pager position to a newly created tab fragment; FragmentPagerAdapter calls getItem
 * only when its FragmentManager holds no fragment for that position, and reuses the returned one
 * afterwards.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syrafen.hdplayer.ui.fragments.AlbumsFragment;
import com.syrafen.hdplayer.ui.fragments.ArtistsFragment;
import com.syrafen.hdplayer.ui.fragments.PlaylistsFragment;
import com.syrafen.hdplayer.ui.fragments.SongsFragment;

/**
 * Pages of the main screen in tab order: 0 songs, 1 albums, 2 artists, 3 playlists. The page count
 * is the number of tabs given.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final int mNumOfTabs;

    public ViewPagerAdapter(FragmentManager fm, int tabs) {
        super(fm);
        mNumOfTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 to 3 produce a page; any other gives null.
        switch (position) {
            case 0:
                return new SongsFragment();
            case 1:
                return new AlbumsFragment();
            case 2:
                return new ArtistsFragment();
            case 3:
                return new PlaylistsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // With tabs set to 2 the pager shows only songs and albums, and getItem is never asked for
        // 2 or 3.
        return mNumOfTabs;
    }
}
