/*
 * Pages album covers for a view pager from a cursor that holds album, art and _id columns; each
 * page inflates a cover layout, shows the album name and artwork, and fades in over 200 ms.
 * swapCursor replaces the cursor and closes the old one. instantiateItem, swapCursor and
 * getAlbumID all lock on the adapter, so no two of them move the shared cursor position at once.
 * getItemPosition always answers POSITION_NONE, so each notifyDataSetChanged makes the pager
 * recreate its pages.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.utils.Utils;

public class CoverSliderAdapter extends PagerAdapter {


    private Cursor mCursor;

    /**
     * Holds the image view of the most recently instantiated page, which is not necessarily the
     * page on screen.
     */
    private ImageView mImageView;

    public int getCount() {
        // A missing or closed cursor counts as zero pages.
        return (mCursor == null || mCursor.isClosed()) ? 0 : mCursor.getCount();
    }

    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the inflated layout itself, so a view and its key are the same
        // instance.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int pos) {
        synchronized (this) {
            // A missing or closed cursor, or a position past the end, produces no page.
            if (mCursor == null)
                return null;
            if (mCursor.isClosed())
                return null;

            if (pos >= getCount()) {
                return null;
            }

            // Inflation uses the application context, not the container's context.
            final Context c = HDPlayerApplication
                    .sharedApp().getApplicationContext();
            LayoutInflater inflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(
                    com.syrafen.hdplayer.R.layout.slider_cover_item_layout,
                    container,
                    false);
            // Each page is tagged with its position, so page 3 carries "Item3".
            layout.setTag("Item" + pos);

            final ImageView img = layout
                    .findViewById(com.syrafen.hdplayer.R.id.iv_cover_slider_image);
            final TextView tv = layout
                    .findViewById(com.syrafen.hdplayer.R.id.description);
            final LinearLayout descriptionLayout = layout
                    .findViewById(com.syrafen.hdplayer.R.id.description_layout);
            ProgressBar pb = layout
                    .findViewById(com.syrafen.hdplayer.R.id.imageLoadProgress);

            img.setImageBitmap(null);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            descriptionLayout.setVisibility(LinearLayout.INVISIBLE);
            // The cursor is moved to the page's row before album and art are read from it.
            mCursor.moveToPosition(pos);
            String aName = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("album"));

            byte[] art = mCursor.getBlob(mCursor
                    .getColumnIndexOrThrow("art"));

            // The page is added to the container before its artwork is loaded into it.
            container.addView(layout);

            if (pb != null)
                pb.setVisibility(ProgressBar.INVISIBLE);

            Utils.LoadArtworkToView(art, img);

            tv.setText(aName);
            descriptionLayout.setVisibility(LinearLayout.VISIBLE);

            // The fade goes from alpha 0 to 1 over 200 ms.
            AlphaAnimation ani = new AlphaAnimation(0, 1);
            ani.setDuration(200);
            ani.start();
            layout.setAnimation(ani);

            mImageView = img;
            return layout;
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position,
                            final Object object) {
        // The cast requires the root of slider_cover_item_layout to be a RelativeLayout.
        container
                .removeView(((RelativeLayout) object));

    }

    public void swapCursor(final Cursor c) {
        synchronized (this) {
            // The old cursor is closed only while it is still open; a null argument leaves the
            // adapter with no cursor, so getCount returns 0.
            if (mCursor != null && mCursor.isClosed() == false) {
                mCursor.close();
                mCursor = null;
            }
            if (c == null) {
                notifyDataSetChanged();
            } else {
                mCursor = c;
                notifyDataSetChanged();
            }
        }
    }

    public Long getAlbumID(int position) {
        synchronized (this) {
            Long id = null;
            if (mCursor != null && mCursor.isClosed() == false) {
                // Returns null when the cursor is missing, closed or empty; otherwise it reads _id
                // at the requested position.
                if (mCursor.moveToFirst()) {
                    mCursor.moveToPosition(position);
                    id = new Long(mCursor.getLong(mCursor
                            .getColumnIndex("_id")));
                }
            }
            return id;
        }
    }

    public ImageView getCurrentImageview() {
        Log.e("CoverSliderAdapter", "---- mImageView");
        return mImageView;
    }
}
