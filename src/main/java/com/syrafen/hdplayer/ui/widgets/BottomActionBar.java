/*
 * Compound bar that shows the album, title and artwork of one track. The one-argument constructor
 * inflates bottom_action_bar into this view. updateBottomActionBar then finds the children by id,
 * reads the tags for the given path through MediaInfo.get, and replaces the tag value "<unknown>"
 * with the app's localized unknown string.
 */
package com.syrafen.hdplayer.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MediaInfo;
import com.syrafen.hdplayer.utils.Utils;

public class BottomActionBar extends LinearLayout {


    public BottomActionBar(Context context) {
        super(context);
        inflate(getContext(), R.layout.bottom_action_bar, this);
    }

    public BottomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * activity is used only to look up that localized string.
     */
    public void updateBottomActionBar(Activity activity,String path,Bitmap artwork){


        // Despite its id, this view receives the album tag.
        TextView mAlbumName = findViewById(R.id.bottom_action_bar_track_name);
        String album = (String) MediaInfo.get("Album", path);
        if ( album.equals("<unknown>")){
            mAlbumName.setText(activity.getString(R.string.unknown));
        } else {
            mAlbumName.setText(album);
        }


        TextView mTitleName = findViewById(R.id.bottom_action_bar_title_name);
        String title = (String) MediaInfo.get("Title", path);
        if ( title.equals("<unknown>")){
            mTitleName.setText(activity.getString(R.string.unknown));
        } else {
            mTitleName.setText(title);
        }

        ImageView mAlbumArt = findViewById(R.id.bottom_action_bar_album_art);
        Utils.LoadArtworkToView(artwork,mAlbumArt);

    }
}
