/*
 * Shows the play queue from a list of file paths in ViewHolderSongList cells, which are reused
 * through the view tag. For each file that exists, MediaInfo metadata is read on a background task
 * and then applied on the main thread: title, artist, duration, a hi-res badge, and an equalizer
 * animation on the row whose id matches the one PlayerActivity reports as playing. Each row's
 * overflow button opens a bottom dialog that can add that song to a playlist or remove it from the
 * queue through MainActivity. Paths whose file no longer exists are removed from the list while it
 * is drawn.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.MediaInfo;
import com.syrafen.hdplayer.activities.PlayerActivity;
import com.syrafen.hdplayer.utils.MusicInfo;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.hdplayer.views.ViewHolderSongList;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter {

    /**
     * The list is held by reference, as given to the constructor or refresh, so the removals made
     * in getView also change the caller's list.
     */
    private ArrayList<String> FileList = null;
    public static final String TAG = "PAListAdapter";

    /**
     * Animation drawable of the playing row that was bound most recently.
     */
    private AnimationDrawable mAnimationEQ;

    public PlaylistAdapter(FragmentActivity act, ArrayList<String> objects) {
        FileList = objects;

    }

    public void refresh(ArrayList<String> objects) {
        FileList = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return FileList.size();
    }

    @Override
    public Object getItem(int position) {
        return FileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they shift whenever the list changes.
        return position;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // The parent's context is used both to inflate cells and to build the dialogs.
        final Context mContext = parent.getContext();
        final ViewHolderSongList viewholder;

        if (convertView != null) {
            // A recycled cell carries the view holder that was stored in its tag when it was first
            // inflated.
            viewholder = (ViewHolderSongList) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.songlist_cell, null);
            viewholder = new ViewHolderSongList(convertView);
            convertView.setTag(viewholder);
        }

        final String song = FileList.get(position);

        if (song != null) {
            if (Utils.fileIsExists(song)) {

                // The metadata lookup and the playing-id query run off the main thread, and views
                // are touched only inside the nested postMainTask.
                Utils.postBGTask(new Runnable() {
                    @Override
                    public void run() {

                        final MusicInfo info = (MusicInfo) MediaInfo.get("All", song);

                        long mCurrentId = info.mId;
                        long mPlayingId = getPlayingId();

                        // A one-element id array is built so the playlist picker can take this
                        // single song.
                        final long[] mList = new long[]{mCurrentId};

                        Utils.postMainTask(new Runnable() {
                            @Override
                            public void run() {
                                // The duration is treated as seconds, so 245 becomes "4:05".
                                String duration = String.format("%d:%02d", info.mDuration / 60, info.mDuration % 60);

                                viewholder.mViewHolderDuration.setText(duration);
                                viewholder.mViewHolderLineOne.setText(info.mTitle);
                                TextPaint tp = viewholder.mViewHolderLineOne.getPaint();
                                tp.setFakeBoldText(true);
                                viewholder.mViewHolderLineTwo.setText(info.mArtist);

                                // Sample rates of 96000 Hz and above show the hi-res badge; 44100
                                // hides it.
                                if (info.mSampleRate >= 96000) {
                                    viewholder.mViewHolderHiRes.setVisibility(View.VISIBLE);
                                } else {
                                    viewholder.mViewHolderHiRes.setVisibility(View.GONE);
                                }

                                if (mCurrentId == mPlayingId) {
                                    // The animation resource must be an animation drawable for
                                    // this cast to work; it starts or stops to match
                                    // MainActivity's play state, and any exception is printed
                                    // instead of being thrown.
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
                                    // Clearing the image keeps a recycled cell from keeping the
                                    // equalizer of a previously playing row.
                                    viewholder.mViewHolderEQ.setImageResource(0);
                                }
                                viewholder.mViewHolderButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        final Dialog mDialog = new Dialog(mContext, R.style.dialog_no_border);

                                        Window mWindow = mDialog.getWindow();
                                        mWindow.setGravity(Gravity.BOTTOM);
                                        mWindow.setWindowAnimations(R.style.dialog);

                                        mDialog.setContentView(R.layout.new_dialog);

                                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                        // The window attributes are copied and only width and
                                        // height change, so the dialog spans the screen width at
                                        // the bottom.
                                        lp.copyFrom(mDialog.getWindow().getAttributes());
                                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                        mDialog.getWindow().setAttributes(lp);

                                        TextView title = mDialog.findViewById(R.id.tvDialog_Song_Title);
                                        TextView artist = mDialog.findViewById(R.id.tvDialog_Song_Artist);

                                        title.setText(info.mTitle);
                                        artist.setText(info.mArtist);

                                        TextView delete_text = mDialog.findViewById(R.id.textView2);

                                        RelativeLayout addto = mDialog.findViewById(R.id.btnAddAction);
                                        addto.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Utils.startPlaylistPicker(mContext, mList);
                                                mDialog.dismiss();
                                            }
                                        });

                                        // The shared dialog's delete label is reworded for
                                        // removing the song from the play queue.
                                        delete_text.setText("Delete from PlayQueue");

                                        RelativeLayout delete = mDialog.findViewById(R.id.btnDeleteAction);
                                        delete.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                int orange = ContextCompat.getColor(mContext, R.color.orange);

                                                TextView tv = new TextView(mContext);
                                                tv.setText(mContext.getString(R.string.delete));
                                                tv.setTextSize(22);
                                                tv.setPadding(30, 30, 10, 30);
                                                tv.setTextColor(orange);

                                                builder.setCustomTitle(tv);
                                                builder.setMessage("The file you selected will be deleted from PlayQueue.");
                                                builder.setPositiveButton("Yes",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {

                                                                // Only this row's path is passed, in a one-element
                                                                // list, to MainActivity's queue removal; the file
                                                                // itself is not touched here.
                                                                ArrayList<String> songs = new ArrayList<String>();
                                                                songs.add(song);
                                                                MainActivity.removefromQueue(songs);
                                                                // notifyDataSetChanged asks the list to redraw from
                                                                // FileList.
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

                            }
                        });
                    }
                });
            } else {
                // The missing path is removed from FileList, which shifts later paths down by one
                // index; this call still returns the cell without setting its text.
                FileList.remove(position);
                notifyDataSetChanged();
            }
        } else {
            // A null path blanks the title, artist and duration fields.
            viewholder.mViewHolderLineOne.setText("");
            viewholder.mViewHolderLineTwo.setText("");
            viewholder.mViewHolderDuration.setText("");
        }

        return convertView;
    }

    /**
     * Returns the playing track id as PlayerActivity reports it, for comparison with each row's
     * MusicInfo id.
     */
    private static long getPlayingId() {
        return PlayerActivity.getPlayingIdfromFilename();
    }

    /**
     * Returns MainActivity's play state, which decides whether the equalizer animation runs.
     */
    private static boolean getPlayingStatus() {
        return MainActivity.isPlay();
    }
}
