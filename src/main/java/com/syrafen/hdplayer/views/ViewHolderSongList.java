/*
 * Keeps six child views of a song row, each looked up once by id from the given row view: title,
 * artist and duration texts, two image views and a button. The fields are final, so a holder stays
 * with the row it was built from.
 */
package com.syrafen.hdplayer.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.hdplayer.R;

public class ViewHolderSongList {

    public final TextView mViewHolderLineOne, mViewHolderLineTwo, mViewHolderDuration;
    public final ImageView mViewHolderEQ;
    public final ImageView mViewHolderHiRes;
    public final ImageButton mViewHolderButton;

    public ViewHolderSongList(View vidIn) {

        mViewHolderLineOne = vidIn.findViewById(R.id.song_title);
        mViewHolderLineTwo = vidIn.findViewById(R.id.song_artist);
        mViewHolderDuration = vidIn.findViewById(R.id.duration);
        mViewHolderEQ = vidIn.findViewById(R.id.eq_gif);
        mViewHolderHiRes = vidIn.findViewById(R.id.hi_res);
        mViewHolderButton = vidIn.findViewById(R.id.imageButton);
    }
}
