/*
 * Binds each album row and wires its overflow button to a bottom sheet whose actions query the
 * provider's audio rows by album id at the moment they are pressed, so they see the album's
 * current songs rather than what was shown at bind time. Deleting collects the song paths before
 * removing the album row, since those rows go with it.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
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
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.hdplayer.views.ViewHolderList;

import java.util.ArrayList;

/**
 * Cursor adapter for the album list. Each row reads the "album", "numofsongs" and "_id" columns,
 * shows the album art and gets an overflow button that opens a bottom dialog with add-to-playlist
 * and delete actions.
 */
public class AlbumsAdapter extends SimpleCursorAdapter {

    public AlbumsAdapter(Context context, int layout, Cursor c,
                         String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // The views mapped by from and to are filled first; the lines below then overwrite the
        // text lines and image, so they win over any mapping aimed at the same views.
        super.bindView(view, context, cursor);

        final String albumName = cursor.getString(cursor.getColumnIndexOrThrow("album"));
        // The count is read as text and suffixed, so a stored 12 becomes "12 song(s)"; the same
        // string is reused as the sheet's second line.
        final String numOfSongs = cursor.getString(cursor.getColumnIndexOrThrow("numofsongs"))
                + " song(s)";
        final long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final ViewHolderList viewholder = new ViewHolderList(view);

        viewholder.mViewHolderLineOne.setText(albumName);
        viewholder.mViewHolderLineTwo.setText(numOfSongs);
        // The listener captures this bind's name, count and id as finals, so when a recycled row
        // is bound again it gets a new listener for its new album.
        viewholder.mViewHolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh dialog is built on each tap, pinned to the window's bottom edge.
                final Dialog mDialog = new Dialog(context, R.style.dialog_no_border);
                Window mWindow = mDialog.getWindow();
                mWindow.setGravity(Gravity.BOTTOM);
                mWindow.setWindowAnimations(R.style.dialog);
                mDialog.setContentView(R.layout.new_dialog);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copying the current attributes keeps the style's other window settings; only
                // width and height change, giving a full-width sheet as tall as its content.
                lp.copyFrom(mWindow.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mWindow.setAttributes(lp);

                ((TextView) mDialog.findViewById(R.id.tvDialog_Song_Title)).setText(albumName);
                ((TextView) mDialog.findViewById(R.id.tvDialog_Song_Artist)).setText(numOfSongs);
                ((TextView) mDialog.findViewById(R.id.textView2))
                        .setText(context.getString(R.string.delete_button));

                RelativeLayout addto = mDialog.findViewById(R.id.btnAddAction);
                addto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet closes as soon as the picker is shown; the picker's choice is
                        // handled on its own.
                        Utils.startPlaylistPicker(context, getSongIdsForAlbum(context, albumId));
                        mDialog.dismiss();
                    }
                });

                RelativeLayout delete = mDialog.findViewById(R.id.btnDeleteAction);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // A hand-built orange title replaces the builder's plain one; the size is
                        // in sp and the padding in pixels.
                        int orange = ContextCompat.getColor(context, R.color.orange);
                        TextView tv = new TextView(context);
                        tv.setText(context.getString(R.string.delete));
                        tv.setTextSize(22);
                        tv.setPadding(30, 30, 10, 30);
                        tv.setTextColor(orange);
                        builder.setCustomTitle(tv);
                        builder.setMessage("All " + albumName + " files will be deleted.");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The play queue is cleared by path before the album row goes;
                                // the provider deletes the album's audios with it.
                                MainActivity.removefromQueue(getSongsForAlbum(context, albumId));
                                context.getContentResolver().delete(
                                        Provider.AlbumColumns.CONTENT_URI, "_id=?",
                                        new String[] { Long.toString(albumId) });
                                // Asks the list to rebind its rows from the adapter's current
                                // cursor.
                                notifyDataSetChanged();
                                mDialog.dismiss();
                            }
                        });
                        // Cancel closes only the confirmation; the bottom sheet stays open behind
                        // it.
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();
                    }
                });

                mDialog.show();
            }
        });

        // Queries the album's stored art on every bind and shows the cover drawable when there is
        // none or it can't be decoded.
        Utils.LoadArtworkToView(albumId, viewholder.mViewHolderImage);
    }

    /**
     * Both lookups project a single column, so rows are read at index 0; no sort order is given,
     * so rows come in the provider's default order.
     */
    private static Cursor queryAlbumAudios(Context context, String column, long albumId) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(Provider.AudioColumns.CONTENT_URI, new String[] { column },
                "albumId=?", new String[] { Long.toString(albumId) }, null);
    }

    /**
     * The "data" paths of the album's audio rows; empty when it has none.
     */
    private static ArrayList<String> getSongsForAlbum(Context context, long albumId) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = queryAlbumAudios(context, "data", albumId);
        while (cursor.moveToNext())
            list.add(cursor.getString(0));
        cursor.close();
        return list;
    }

    /**
     * The "_id" values of the album's audio rows, looked up when the button is pressed.
     */
    private static long[] getSongIdsForAlbum(Context context, long albumId) {
        Cursor cursor = queryAlbumAudios(context, "_id", albumId);
        // Sized from the row count and filled in cursor order: an album with three audio rows
        // gives three ids, one with none an empty array.
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++)
            ids[i] = cursor.getLong(0);
        cursor.close();
        return ids;
    }
}
