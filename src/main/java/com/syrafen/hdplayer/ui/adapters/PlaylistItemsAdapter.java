/*
 * Binds each playlist-entry row to a list item. For the row's audioId it looks up title, artist,
 * duration and sample rate in the app's audio table. It then fills a ViewHolderSongList with text,
 * a hi-res badge, and an equalizer animation for the song MainActivity reports as playing.
 * setupViewData writes these values into instance fields that getView reads straight away, so the
 * two must run in that order for every row. The row's menu button opens a bottom dialog whose
 * confirmed delete removes the (playlistId, audioId) pair through the content provider.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.views.ViewHolderSongList;

public class PlaylistItemsAdapter extends SimpleCursorAdapter {
    public static final String TAG = PlaylistItemsAdapter.class.getSimpleName();
    /**
     * Per-row scratch state written by setupViewData. It holds only the row bound most recently
     * and is overwritten by the next getView call.
     */
    private int mDuration;
    private int mSampleRate;
    private String mLineOneText = null;
    private String mLineTwoText = null;
    private long mCurrentId;
    private long mPlaylistId;
    /**
     * Refreshed from MainActivity on every row bind and compared with mCurrentId to pick the row
     * that shows the equalizer.
     */
    public long mPlayingId = 0;
    /**
     * Holds the animation drawable of the last playing row bound, replaced whenever another
     * playing row is bound.
     */
    private AnimationDrawable mAnimationEQ;

    public PlaylistItemsAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Loads the current row into the shared m* fields. If no audio row matches audioId, title,
     * artist, duration and sample rate are left empty.
     */
    private void setupViewData(Cursor mCursor) {
        ContentResolver resolver = mContext.getContentResolver();
        // audioId links the playlist entry to the _ID of the audio table, and playlistId is kept
        // for the delete action.
        mCurrentId = mCursor.getLong(mCursor.getColumnIndexOrThrow
                ("audioId"));
        mPlaylistId = mCursor.getLong(mCursor.getColumnIndexOrThrow
                ("playlistId"));
        // The id goes in as a bound argument, so audioId 42 gives the selection "_id=?" with the
        // argument "42".
        String selection = BaseColumns._ID + "=?";
        String[] selectionArgs = {Long.toString(mCurrentId)};
        String[] projection = {BaseColumns._ID, "title", "artist",
                "duration", "sampleRate"};
        Cursor c = resolver.query(Provider.AudioColumns.CONTENT_URI, projection, selection, selectionArgs, null);

        // When nothing matches, moveToFirst is false and the fields are emptied.
        if (c.moveToFirst()) {
            mLineOneText = c.getString(c.getColumnIndexOrThrow("title"));
            mLineTwoText = c.getString(c.getColumnIndexOrThrow("artist"));
            mDuration = c.getInt(c.getColumnIndexOrThrow("duration"));
            mSampleRate = c.getInt(c.getColumnIndexOrThrow("sampleRate"));
        } else {
            mLineOneText = null;
            mLineTwoText = null;
            mDuration = 0;
            mSampleRate = 0;
        }

        // The lookup cursor is closed before returning, so binding many rows does not leave
        // cursors open.
        c.close();

        // Read on each bind, so a row compares against the playing id current at the time it is
        // drawn.
        mPlayingId = getPlayingId();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // super.getView binds the from/to columns and reuses convertView when one is given.
        View view = super.getView(position, convertView, parent);
        final Context mContext = parent.getContext();
        final Cursor mCursor = (Cursor) getItem(position);
        // Must run before any m* field is read below.
        setupViewData(mCursor);
        // Copied into finals so the click handlers keep this row's ids instead of whatever a later
        // getView leaves in the fields.
        final long playlist_id = mPlaylistId;
        final long audio_id = mCurrentId;
        ViewHolderSongList viewholder;
        if (view != null) {
            // A holder is built around the bound view and stored as its tag.
            viewholder = new ViewHolderSongList(view);
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolderSongList) convertView.getTag();
        }

        // Title and artist are captured here for the dialog, for the same reason as the ids above.
        final String title_name = mLineOneText;
        final String artist_name = mLineTwoText;
        // A sample rate of 96000 Hz or more shows the badge, and 44100 hides it. The else branch
        // matters because a reused view may still have the badge visible from an earlier row.
        if (mSampleRate >= 96000) {
            viewholder.mViewHolderHiRes.setVisibility(View.VISIBLE);
        } else {
            viewholder.mViewHolderHiRes.setVisibility(View.GONE);
        }
        viewholder.mViewHolderLineOne.setText(mLineOneText);
        viewholder.mViewHolderLineTwo.setText(mLineTwoText);
        // Duration is formatted as minutes and zero-padded seconds, so 245 becomes "4:05". A row
        // with no audio match has duration 0 and shows "0:00".
        final String duration = String.format("%d:%02d", mDuration / 60, mDuration % 60);
        viewholder.mViewHolderDuration.setText(duration);
        if (mCurrentId == mPlayingId) {
            // Only the playing row gets the animation drawable. The cast on the next line relies
            // on R.drawable.animation loading as an AnimationDrawable.
            viewholder.mViewHolderEQ.setImageResource(R.drawable.animation);
            mAnimationEQ = (AnimationDrawable) viewholder.mViewHolderEQ.getDrawable();
            // The animation runs or stops according to MainActivity's play state. Any exception is
            // printed and swallowed, so the row is still returned.
            try {
                if (getPlayingStatus()) {
                    mAnimationEQ.start();
                } else {
                    mAnimationEQ.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Resource 0 clears the image, so a reused view does not keep the equalizer of the row
            // it showed before.
            viewholder.mViewHolderEQ.setImageResource(0);
        }
        viewholder.mViewHolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "onClick---------");

                // A new dialog is built on each tap, placed at the bottom of the window and,
                // below, stretched to full width.
                final Dialog mDialog = new Dialog(mContext, R.style.dialog_no_border);
                Window mWindow = mDialog.getWindow();
                mWindow.setGravity(Gravity.BOTTOM);
                mWindow.setWindowAnimations(R.style.dialog);
                mDialog.setContentView(R.layout.new_dialog);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copying the window's current attributes first keeps its other settings while
                // only width and height are overridden.
                lp.copyFrom(mDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mDialog.getWindow().setAttributes(lp);

                TextView title = mDialog.findViewById(R.id.tvDialog_Song_Title);
                TextView artist = mDialog.findViewById(R.id.tvDialog_Song_Artist);
                title.setText(title_name);
                artist.setText(artist_name);

                TextView delete_text = mDialog.findViewById(R.id.textView2);
                delete_text.setText(mContext.getString(R.string.delete_from_playlist));

                RelativeLayout addto = mDialog.findViewById(R.id.btnAddAction);
                // In a playlist only removal is offered, so the add-to-playlist action is hidden.
                addto.setVisibility(View.GONE);

                RelativeLayout delete = mDialog.findViewById(R.id.btnDeleteAction);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A confirmation alert with an orange custom title guards the removal.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        int orange = ContextCompat.getColor(mContext, R.color.orange);
                        TextView tv = new TextView(mContext);
                        tv.setText(mContext.getString(R.string.delete));
                        tv.setTextSize(22);
                        tv.setPadding(30, 30, 10, 30);
                        tv.setTextColor(orange);
                        builder.setCustomTitle(tv);
                        builder.setMessage("The file you selected will be deleted from the playlist.");

                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The pair captured at bind time is removed, the list is
                                // refreshed, and then the bottom dialog is closed.
                                removePlaylistItem(playlist_id, audio_id);
                                notifyDataSetChanged();
                                mDialog.dismiss();
                            }

                        });
                        builder.setNegativeButton("Cancel", null);
                        AlertDialog mAlertDialog = builder.create();
                        mAlertDialog.show();
                        // The platform title divider is looked up by name. The null check covers
                        // the case where the alert has no such view.
                        int dividerId = mAlertDialog.getContext().getResources()
                                .getIdentifier("android:id/titleDivider", null, null);
                        View divider = mAlertDialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(orange);
                        }
                    }
                });

                mDialog.show();
            }
        });

        return view;
    }

    /**
     * The filter is built by concatenating the numeric ids, so playlist 3 and audio 42 give
     * "audioId=42 and playlistId=3". Every row with that pair is deleted, including repeated
     * entries of the same song in one playlist.
     */
    private void removePlaylistItem(long playlist_id, long audio_id) {
        Context ctx = MainActivity.getContext();
        String selection =  "audioId" + "=" + audio_id;
        String selection2 =  "playlistId" + "=" + playlist_id;
        ctx.getContentResolver().delete(Provider.PlaylistItemColumns.CONTENT_URI, selection + " and " + selection2, null);
    }

    /**
     * Reads MainActivity's static play state and is called once per playing row bind.
     */
    private static boolean getPlayingStatus() {
        return MainActivity.isPlay();
    }

    /**
     * Reads the playing id from MainActivity and is called on every row bind through
     * setupViewData.
     */
    private static long getPlayingId() {
        return MainActivity.getPlayingIdfromFilename();
    }
}
