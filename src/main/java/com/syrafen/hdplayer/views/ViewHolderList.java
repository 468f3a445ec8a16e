/*
 * Keeps four child views of one list row, each looked up once by id from the row view given to the
 * constructor. They sit in final fields, so they need not be found again when the row is reused.
 */
package com.syrafen.hdplayer.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrafen.hdplayer.R;

public class ViewHolderList {

    public final TextView mViewHolderLineOne, mViewHolderLineTwo;

    public final ImageView mViewHolderImage;
    public final ImageButton mViewHolderButton;

    public ViewHolderList(View vidIn) {
        mViewHolderLineOne = vidIn.findViewById(R.id.tvAritist);
        mViewHolderLineTwo = vidIn.findViewById(R.id.tvLable);

        mViewHolderImage = vidIn.findViewById(R.id.listview_image);
        mViewHolderButton = vidIn.findViewById(R.id.imageButton);
    }
}
