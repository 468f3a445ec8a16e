/*
 * Binds artist rows from a cursor with artist, numofalbums and _id columns into list cells,
 * filling the two text lines and the artwork through ViewHolderList and Utils. Each row's overflow
 * button opens a bottom dialog that can add all of the artist's songs to a playlist or delete the
 * artist. Adding turns the artist name into audio row ids with getSongListIdsForArtist. Deleting
 * first collects the artist's data paths with getSongListForArtist so MainActivity can drop them
 * from the play queue, then removes the artist row through the provider with deleteItem. Both song
 * lookups match audio rows by exact artist name, not by artist id.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.database.ScanService;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.hdplayer.views.ViewHolderList;

import java.util.ArrayList;
import java.util.List;

public class ArtistsAdapter extends SimpleCursorAdapter {
    public static final String TAG = ArtistsAdapter.class.getSimpleName();

    public ArtistsAdapter(Context context, int layout, Cursor c,
                              String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // super.bindView first applies whatever from/to column mapping the caller passed, and the
        // text set further down then overwrites the same row views.
        super.bindView(view, context, cursor);

        String mLineOneText = cursor.getString(cursor
                .getColumnIndexOrThrow("artist"));
        String mLineTwoText = cursor.getString(cursor
                .getColumnIndexOrThrow("numofalbums"));
        long mCurrentId = cursor
                .getLong(cursor.getColumnIndexOrThrow("_id"));

        // The key joins name, album count and id with no separator, so "Queen", "3" and 7 give
        // "Queen37".
        String newViewTag = mLineOneText + mLineTwoText + mCurrentId;
        // The cast needs any tag already on the view to be a String; a view that carries a tag
        // containing the key is taken as already bound to this artist, and binding stops there.
        String tag = (String) view.getTag();

        if (tag != null && tag.contains(newViewTag))
            return;

        // The row's values are copied into finals so the click listeners below keep this row's
        // data instead of reading the shared cursor later, after it has moved to other rows.
        final int position = cursor.getPosition();
        final long artistId = mCurrentId;
        final String artistName = mLineOneText;
        // A count of "3" becomes "3 album(s)" for the dialog subtitle, which matches the second
        // list line.
        final String numofAlbum = mLineTwoText + " album(s)";
        final ViewHolderList viewholder = new ViewHolderList(view);
        // Both dialogs below are built on the adapter's activity, whose window they open in.
        final Context mContext = context;

        viewholder.mViewHolderLineOne.setText(mLineOneText);
        viewholder.mViewHolderLineTwo.setText(mLineTwoText + " album(s)");
        // Clearing the animation and the bitmap keeps a recycled cell from showing the previous
        // artist's image until the artwork call at the end replaces it.
        viewholder.mViewHolderImage.clearAnimation();
        viewholder.mViewHolderImage.setImageBitmap(null);
        viewholder.mViewHolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog is built on every click, so nothing from an earlier dialog is
                // reused.
                final Dialog mDialog = new Dialog(mContext, R.style.dialog_no_border);

                Window mWindow = mDialog.getWindow();
                mWindow.setGravity(Gravity.BOTTOM);
                mWindow.setWindowAnimations(R.style.dialog);

                mDialog.setContentView(R.layout.new_dialog);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // copyFrom keeps the window's existing attributes, and only width and height are
                // overridden, so the dialog spans the screen at the bottom and is as tall as its
                // content.
                lp.copyFrom(mDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mDialog.getWindow().setAttributes(lp);

                TextView title = mDialog.findViewById(R.id.tvDialog_Song_Title);
                TextView artist = mDialog.findViewById(R.id.tvDialog_Song_Artist);

                title.setText(artistName);
                artist.setText(numofAlbum);

                // The shared new_dialog layout's second label is relabelled with the delete button
                // string for artists.
                TextView delete_text = mDialog.findViewById(R.id.textView2);
                delete_text.setText(mContext.getString(R.string.delete_button));

                RelativeLayout addto = mDialog.findViewById(R.id.btnAddAction);
                addto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id lookup runs on the main thread at click time, and an artist with
                        // no matching audio rows yields an empty array.
                        long[] mList = getSongListIdsForArtist(mContext, artistName);
                        Utils.startPlaylistPicker(mContext, mList);
                        mDialog.dismiss();
                    }
                });

                RelativeLayout delete = mDialog.findViewById(R.id.btnDeleteAction);
                delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A confirmation dialog with an orange custom title is shown before
                        // anything is removed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        int orange = ContextCompat.getColor(mContext, R.color.orange);
                        TextView tv = new TextView(mContext);
                        tv.setText(mContext.getString(R.string.delete));
                        tv.setTextSize(22);
                        tv.setPadding(30, 30, 10, 30);
                        tv.setTextColor(orange);

                        builder.setCustomTitle(tv);
                        builder.setMessage("All " + artistName + " files will be deleted.");
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Log.d(TAG, "positon:" + position);
                                        // The paths are read from the audio table by artist name
                                        // and removed from the play queue before the artist row is
                                        // deleted through the provider.
                                        ArrayList<String> songs = getSongListForArtist(mContext, artistName);

                                        MainActivity.removefromQueue(songs);
                                        deleteItem(artistId);
                                        // notifyDataSetChanged asks the list to redraw its rows
                                        // from the adapter's current cursor.
                                        notifyDataSetChanged();
                                        mDialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton("Cancel", null);

                        AlertDialog mAlertDialog = builder.create();
                        mAlertDialog.show();

                        //Get the divider for the AlertDialog
                        int dividerId = mAlertDialog.getContext().getResources()
                                .getIdentifier("android:id/titleDivider", null, null);
                        View divider = mAlertDialog.findViewById(dividerId);
                        //Now change the color
                        if (divider != null) {
                            divider.setBackgroundColor(orange);
                        }

                    }
                });

                mDialog.show();
            }
        });

        // The artwork is resolved from the artist id alone, not from any cursor column.
        Utils.LoadArtworkToViewFromArtistId(artistId, viewholder.mViewHolderImage);

        return;

    }

    /**
     * Deletes the artist row whose _id equals the given id, with the id passed as a bound
     * selection argument; it uses MainActivity's context instead of the adapter's.
     */
    private static void deleteItem(final long artistId) {
        final Context ctx = MainActivity.getContext();
        Uri uri = Provider.ArtistColumns.CONTENT_URI;
        String selection = "_id=?";
        String[] selectionArgs = {Long.toString(artistId)};
        ContentResolver resolver = ctx.getContentResolver();
        resolver.delete(uri, selection, selectionArgs);

    }


    /**
     * Collects the data column of every audio row whose artist equals the given name exactly, in
     * provider order, and closes the cursor before returning.
     */
    private ArrayList<String> getSongListForArtist(Context context, String artist_name) {
        ArrayList<String> list = new ArrayList<String>();

        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                "data",
                "artist",
        };
        String selection = "artist=?";
        String[] selectionArgs = {artist_name};
        Uri uri = Provider.AudioColumns.CONTENT_URI;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);

        // The loop runs exactly getCount() times after moveToFirst, so each row is read once and
        // an empty result gives an empty list.
        int len = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < len; i++) {
            final String mAudioPath = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            list.add(mAudioPath);
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Runs the same artist-name query as getSongListForArtist but collects _id values into an
     * array sized to the row count, so three matching tracks give a three-element array.
     */
    private long[] getSongListIdsForArtist(Context context, String artist_name) {

        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                "_id",
                "artist",
        };
        String selection = "artist=?";
        String[] selectionArgs = {artist_name};
        Uri uri = Provider.AudioColumns.CONTENT_URI;
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);

        int len = cursor.getCount();
        long[] list = new long[len];
        cursor.moveToFirst();
        for (int i = 0; i < len; i++) {
            list[i] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }


    private Bitmap getArtistAlbumImageToView(Context context, long artistId, View view) {
        Bitmap bitmap = null;

        ContentResolver resolver = context.getContentResolver();
        Uri mUri = Provider.ArtistColumns.CONTENT_URI;
        String[] mProjection = {
                "_id",
                "albums",
        };

        String mSelection = "_id=?";
        String[] mSelectionArgs = {Long.toString(artistId)};

        Cursor cursor = resolver.query(mUri, mProjection, mSelection, mSelectionArgs, null);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String albums = cursor.getString(
                    cursor.getColumnIndex("albums"));
            List<Object> albums_list = ScanService.StringToList(albums);
            if (albums_list == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cover);
            } else {
                String firstAlbum = (String) albums_list.get(0);
            }


            cursor.close();
        }
        return bitmap;
    }

}
