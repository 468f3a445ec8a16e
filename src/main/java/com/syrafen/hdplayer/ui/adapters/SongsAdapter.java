/*
 * Binds each song row of an audio cursor to a ViewHolderSongList, reading title, artist, duration,
 * sampleRate, _ID and the data file path directly from the cursor. For rows whose file exists, it
 * shows the hi-res badge, the formatted duration and, on the playing song, the equalizer. It also
 * wires a bottom dialog with add-to-playlist and delete. Delete removes the path from the play
 * queue, then deletes rows with that path from MediaStore and from the app's audio table. Rows
 * whose file no longer exists are deleted from both tables during binding itself.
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
import android.provider.MediaStore;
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
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.hdplayer.views.ViewHolderSongList;

import java.util.ArrayList;

public class SongsAdapter extends SimpleCursorAdapter {
    public static final String TAG = SongsAdapter.class.getSimpleName();
    /**
     * Per-row scratch state written by setupViewData and valid only until the next row is bound.
     */
    private int mDuration;
    private int mSampleRate;
    private String mLineOneText = null;
    private String mLineTwoText = null;
    private long mCurrentId;
    public long mPlayingId = 0;
    private AnimationDrawable mAnimationEQ;
    /**
     * The file path from the data column. It serves both as the existence check and as the key for
     * deleting the song.
     */
    private String mSong;

    public SongsAdapter(Context context, int layout, Cursor c, String[] from,
                        int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    private void setupViewData(Cursor mCursor) {
        mLineOneText = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
        mLineTwoText = mCursor.getString(mCursor.getColumnIndexOrThrow("artist"));
        mDuration = mCursor.getInt(mCursor.getColumnIndexOrThrow("duration"));
        mSampleRate = mCursor.getInt(mCursor.getColumnIndexOrThrow("sampleRate"));
        // _ID is read as an int and widened to long before being compared with the playing id.
        mCurrentId = mCursor.getInt(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
        // Refreshed on every bind, so each row compares against the current playing id.
        mPlayingId = getPlayingId();
        mSong = mCursor.getString(mCursor.getColumnIndexOrThrow("data"));
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final Context mContext = parent.getContext();
        final Cursor mCursor = (Cursor) getItem(position);
        setupViewData(mCursor);
        // A one-element id array in the form the playlist picker takes, so 42 becomes {42}.
        final long[] mList = new long[]{mCurrentId};
        ViewHolderSongList viewholder;
        if (view != null) {
            viewholder = new ViewHolderSongList(view);
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolderSongList) convertView.getTag();
        }

        // Copied into finals so the dialog handlers keep this row's title, artist and path after
        // later binds overwrite the fields.
        final String title_name = mLineOneText;
        final String artist_name = mLineTwoText;
        final String song_name = mSong;

        // Only rows with an existing file get badge and dialog. For a missing file, the row shows
        // its own song and a menu button that does nothing, as it is about to go.
        if (Utils.fileIsExists(song_name)) {
            // A sample rate of 96000 Hz or more shows the badge, and 48000 hides it. The else
            // branch resets a reused view.
            if (mSampleRate >= 96000) {
                viewholder.mViewHolderHiRes.setVisibility(View.VISIBLE);
            } else {
                viewholder.mViewHolderHiRes.setVisibility(View.GONE);
            }
            viewholder.mViewHolderLineOne.setText(mLineOneText);
            // Fake bold is set on the title's paint only in this branch. The setting stays with
            // the reused TextView.
            viewholder.mViewHolderLineOne.getPaint().setFakeBoldText(true);
            viewholder.mViewHolderLineTwo.setText(mLineTwoText);
            // Duration is formatted as minutes and zero-padded seconds, so 245 becomes "4:05".
            String duration = String.format("%d:%02d", mDuration / 60, mDuration % 60);
            viewholder.mViewHolderDuration.setText(duration);
            if (mCurrentId == mPlayingId) {
                // Only the playing row gets the animation drawable, which is started or stopped
                // below by MainActivity's play state. Exceptions are printed and swallowed.
                viewholder.mViewHolderEQ.setImageResource(R.drawable.animation);
                mAnimationEQ = (AnimationDrawable) viewholder.mViewHolderEQ.getDrawable();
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
                // Resource 0 clears the image so a reused view drops a previous equalizer.
                viewholder.mViewHolderEQ.setImageResource(0);
            }
            viewholder.mViewHolderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "onClick---------");

                    // A fresh bottom-anchored, full-width dialog is built on each tap of the row's
                    // button.
                    final Dialog mDialog = new Dialog(mContext, R.style.dialog_no_border);
                    Window mWindow = mDialog.getWindow();
                    mWindow.setGravity(Gravity.BOTTOM);
                    mWindow.setWindowAnimations(R.style.dialog);
                    mDialog.setContentView(R.layout.new_dialog);

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(mDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    mDialog.getWindow().setAttributes(lp);

                    TextView title = mDialog.findViewById(R.id.tvDialog_Song_Title);
                    TextView artist = mDialog.findViewById(R.id.tvDialog_Song_Artist);

                    title.setText(title_name);
                    artist.setText(artist_name);

                    RelativeLayout addto = mDialog.findViewById(R.id.btnAddAction);
                    addto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the playlist picker with this single song, then closes the
                            // bottom dialog.
                            Utils.startPlaylistPicker(mContext, mList);
                            mDialog.dismiss();
                        }
                    });

                    TextView delete_text = mDialog.findViewById(R.id.textView2);
                    // In this list the delete action deletes the file's entries, not a playlist
                    // entry, so it gets its own label.
                    delete_text.setText(mContext.getString(R.string.delete_button));

                    RelativeLayout delete = mDialog.findViewById(R.id.btnDeleteAction);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A confirmation alert with an orange custom title guards the
                            // deletion.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            int orange = ContextCompat.getColor(mContext, R.color.orange);
                            TextView tv = new TextView(mContext);
                            tv.setText(mContext.getString(R.string.delete));
                            tv.setTextSize(22);
                            tv.setPadding(30, 30, 10, 30);
                            tv.setTextColor(orange);
                            builder.setCustomTitle(tv);
                            builder.setMessage("The file you selected will be deleted.");

                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The path is wrapped in a list for removefromQueue. The queue
                                    // is updated first, then both tables, then the list is
                                    // refreshed and the dialog closed.
                                    ArrayList<String> songs = new ArrayList<String>();
                                    songs.add(song_name);
                                    MainActivity.removefromQueue(songs);
                                    deleteItem(song_name);
                                    notifyDataSetChanged();
                                    mDialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("Cancel", null);
                            AlertDialog mAlertDialog = builder.create();
                            mAlertDialog.show();
                            // The platform title divider is looked up by name and recoloured only
                            // when the alert contains it.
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
        } else {
            viewholder.mViewHolderLineOne.setText(mLineOneText);
            viewholder.mViewHolderLineTwo.setText(mLineTwoText);
            // Clearing the listener drops any handler left from the row this reused view showed
            // before.
            viewholder.mViewHolderButton.setOnClickListener(null);
            deleteItem(song_name);
            notifyDataSetChanged();
        }
        return view;
    }

    /**
     * Deletes by exact path match, first from MediaStore's external audio table and then from the
     * app's audio table. The path is passed as a bound argument, so quotes in a file name do not
     * alter the selection. It returns null on every path, and the callers ignore the result.
     */
    private static String deleteItem(String fileName) {
        Context ctx = MainActivity.getContext();
        ctx.getContentResolver();
        ContentResolver resolver = ctx.getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[] {fileName});
        resolver.delete(Provider.AudioColumns.CONTENT_URI, "data" + "=?", new String[] {fileName});
        return null;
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
