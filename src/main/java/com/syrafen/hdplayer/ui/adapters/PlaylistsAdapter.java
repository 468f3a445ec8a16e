/*
 * Binds each playlist row to a list item that shows the playlist name and a song count. The count
 * is obtained by querying the playlist-items table for that playlist's _ID. The row's image button
 * opens a bottom dialog repeating the name and count. Its delete action asks for confirmation and
 * then passes the id to MainActivity.clearPlaylist. The three view fields are reassigned on every
 * getView, so the click handlers rely on final locals captured from the row instead.
 */
package com.syrafen.hdplayer.ui.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.database.Provider;

public class PlaylistsAdapter extends SimpleCursorAdapter {
    public static final String TAG = PlaylistsAdapter.class.getSimpleName();
    /**
     * These fields point at the views of the most recently bound row only.
     */
    private ImageButton button;
    private TextView lable;
    private TextView numofsong;

    public PlaylistsAdapter(Context context, int layout, Cursor c, String[] from,
                            int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final Context mContext = parent.getContext();
        final Cursor mCursor = (Cursor) getItem(position);
        // _ID and name come from the row at this position. The id is captured by the delete
        // handler below.
        final Long playlistId = mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
        final String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
        // This issues one provider query per bound row.
        final int num = getNumofSongs(playlistId);

        lable = view.findViewById(R.id.playlistName);
        numofsong = view.findViewById(R.id.tvNumOfSong);
        button = view.findViewById(R.id.imageButton);
        lable.setText(name);
        // A count of 3 is shown as "3 song(s)". The dialog below repeats the same text.
        numofsong.setText(num + " song(s)");

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
                title.setText(name);
                // Long names are limited to two lines and then cut with an ellipsis at the end.
                title.setLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                TextView artist = mDialog.findViewById(R.id.tvDialog_Song_Artist);
                artist.setText(num + " song(s)");

                TextView delete_text = mDialog.findViewById(R.id.textView2);
                delete_text.setText(mContext.getString(R.string.delete_list));

                RelativeLayout addto = mDialog.findViewById(R.id.btnAddAction);
                // Adding does not apply to a whole playlist, so only the delete action stays
                // visible.
                addto.setVisibility(View.GONE);

                RelativeLayout delete = mDialog.findViewById(R.id.btnDeleteAction);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation alert uses an orange custom title, as in the other
                        // adapters.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        int orange = ContextCompat.getColor(mContext, R.color.orange);
                        TextView tv = new TextView(mContext);
                        tv.setText(mContext.getString(R.string.delete_list));
                        tv.setTextSize(22);
                        tv.setPadding(30, 30, 10, 30);
                        tv.setTextColor(orange);
                        builder.setCustomTitle(tv);
                        builder.setMessage("The playlist you selected will be deleted.");

                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The playlist deletion is handed to MainActivity by id, and then
                                // the bottom dialog is closed.
                                MainActivity.clearPlaylist(playlistId);
                                mDialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        AlertDialog mAlertDialog = builder.create();
                        mAlertDialog.show();
                        // The platform title divider is looked up by name and recoloured only when
                        // the alert actually contains it.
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
     * Counts the rows whose playlistId matches, with the filter built by concatenation, so id 7
     * gives "playlistId=7". The projection does not change the count. The cursor is closed before
     * the number is returned.
     */
    private int getNumofSongs(long playlistId) {
        ContentResolver resolver = HDPlayerApplication.sharedApp().getContentResolver();
        Cursor c = resolver.query(Provider.PlaylistItemColumns.CONTENT_URI,
                new String[]{BaseColumns._ID, "seq",
                        "playlistId", "audioId"},
                "playlistId" + "=" + playlistId, null, null);

        int num = c.getCount();
        c.close();
        return num;
    }
}
