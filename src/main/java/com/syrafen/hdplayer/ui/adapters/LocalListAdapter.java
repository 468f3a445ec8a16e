/*
 * Lists songs from title and artist columns with a checkbox on each row, and tracks the ticked
 * rows by _id in a list that callers can read, replace or toggle. Ticking a box toggles that row's
 * id in the list and tells AddToPlaylistActivity to update its song count. getView rebuilds each
 * box's checked state from the list, so recycled rows show the right tick.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.AddToPlaylistActivity;

import java.util.ArrayList;

public class LocalListAdapter extends SimpleCursorAdapter {
    public static final String TAG = "LocalListAdapter";
    private String mLineOneText = null;
    private String mLineTwoText = null;
    private TextView mTitle;
    private TextView mArtist;
    private CheckBox mCB;
    /**
     * Ids are kept in the order they were ticked; setSelectedItems puts the caller's own list in
     * its place.
     */
    private ArrayList<Long> selection = new ArrayList<>();

    public LocalListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // getItem returns the adapter's cursor moved to this position.
        Cursor mCursor = (Cursor) getItem(position);

        mLineOneText = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
        mLineTwoText = mCursor.getString(mCursor.getColumnIndexOrThrow("artist"));
        mTitle = view.findViewById(R.id.songlistName);
        mArtist = view.findViewById(R.id.tvAritist);
        mCB = view.findViewById(R.id.cbSong);

        mTitle.setText(mLineOneText);
        TextPaint tp = mTitle.getPaint();
        tp.setFakeBoldText(true);
        mArtist.setText(mLineTwoText);

        // The listener is replaced on every bind and reads the row's _id from the cursor again at
        // click time, using the captured position.
        mCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long rowId;
                int index;
                Cursor cursor = getCursor();

                cursor.moveToPosition(position);
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // The long is autoboxed to a Long, so indexOf compares by value.
                index = selection.indexOf(rowId);

                if (index == -1) {
                    selection.add(Long.valueOf(rowId));
                } else {
                    // index is an int, so this removes by list position, not by value.
                    selection.remove(index);
                }

                AddToPlaylistActivity.updateNumofsongs();
            }
        });

        long rowId;
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        // Setting the checked state from code does not fire the OnClickListener, so restoring a
        // tick never toggles the selection.
        if (selection.indexOf(Long.valueOf(rowId)) != -1) {
            mCB.setChecked(true);
        } else {
            mCB.setChecked(false);
        }

        return view;
    }

    public ArrayList<Long> getSelectedItems() {
        return selection;
    }

    public int getSelectedNums() {
        return selection.size();
    }

    public void setSelectedItems(ArrayList<Long> sel) {
        selection = sel;
    }

    /**
     * Toggles the id the same way a click does, but does not notify AddToPlaylistActivity.
     */
    public void setSelectedItem(Long item) {
        int index = selection.indexOf(item);
        if (index == -1) {
            selection.add(item);
        } else {
            selection.remove(index);
        }
    }
}
