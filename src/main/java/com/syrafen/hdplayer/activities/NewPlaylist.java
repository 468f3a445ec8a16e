/*
 * Runs a dialog-only activity that asks for a playlist name and stores the song ids it was handed
 * under that name. onCreate reads the intent action and the ids, taking them from saved state
 * first and the intent second. For the create action it suggests a name no stored playlist uses,
 * then builds an AlertDialog around a single-line EditText. Each edit passes through
 * onTextChanged, which strips forbidden characters, and afterTextChanged, which caps the length;
 * setSaveButton then enables the positive button and relabels it when the name already exists.
 * Saving either empties and refills the existing playlist or creates a new one through
 * MainActivity, then finishes. The dialog is dismissed in onPause and shown again in onResume.
 */
package com.syrafen.hdplayer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.database.Provider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class NewPlaylist
        extends Activity
        implements DialogInterface.OnCancelListener,
        DialogInterface.OnShowListener, TextWatcher {
    private final static String TAG = "NewPlaylist";
    /**
     * Captured once when the activity object is constructed; the save listener uses it to create
     * playlists and add songs.
     */
    private MainActivity mainActivity = MainActivity.getMainActivity();
    private AlertDialog mNewPlaylistDialog;
    private EditText mPlaylist;
    /**
     * Song ids to put into the playlist, from the "playlist_list" intent extra or from saved
     * state.
     */
    private long[] mList = new long[0];
    private String mDefaultName;
    /**
     * Name the dialog opened with; setSaveButton compares the typed text against it, so the
     * opening name never shows the overwrite label.
     */
    private String mOriginalName;
    private String action;
    /**
     * Upper bound on name length in characters, enforced in afterTextChanged.
     */
    private int mMaxLenth = 100;
    /**
     * Written by onTextChanged and read by afterTextChanged to decide whether to trim.
     */
    private int textLength = 0;
    private int selectionEnd = 0;
    /**
     * Removes slash, double quote, single quote, newline and tab, so "My/Mix\t1" becomes "MyMix1".
     */
    public static String stringFilter(String str) throws PatternSyntaxException {
        // 清除掉特殊字符
        String regEx = "[/\\\"'\n\t]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(new LinearLayout(this));

        action = getIntent().getAction();
        // Saved state wins over the intent, so the ids survive the activity being recreated.
        mList = icicle != null ? icicle.getLongArray("playlist_list") : getIntent().getLongArrayExtra("playlist_list");

        if ("com.syrafen.hdplayer.CREATE_PLAYLIST".equals(action)) {
            // After recreation, "default_name" holds what the user had typed, so that text also
            // becomes mOriginalName.
            mDefaultName = icicle != null ? icicle.getString("default_name") : makePlaylistName();
            mOriginalName = mDefaultName;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int orange = ContextCompat.getColor(this, R.color.orange);
        mNewPlaylistDialog = new AlertDialog.Builder(this).create();

        // Without an action there is nothing to do, so the else branch shows an error toast and
        // finishes.
        if (action != null) {
            mPlaylist = new EditText(this);
            mPlaylist.setSingleLine(true);
            mPlaylist.setBackgroundResource(R.drawable.edittext_holo_light);
            mPlaylist.setText(mDefaultName);
            mPlaylist.setSelection(mDefaultName.length());
            mPlaylist.addTextChangedListener(this);
            mNewPlaylistDialog.setIcon(android.R.drawable.ic_dialog_info);
            if (action.equals("com.syrafen.hdplayer.CREATE_PLAYLIST")) {
                TextView tv = new TextView(NewPlaylist.this);
                tv.setText(getString(R.string.new_playlist));
                tv.setTextSize(22);
                tv.setPadding(30, 30, 10, 30);//left, top, right, bottom
                tv.setTextColor(orange);
                mNewPlaylistDialog.setCustomTitle(tv);
            }
            // Spacing of 8, 8, 8 and 4 dp is converted to pixels, so a density of 2.0 gives 16,
            // 16, 16 and 8 px.
            mNewPlaylistDialog.setView(mPlaylist, (int) (8 * dm.density), (int) (8 * dm.density),
                    (int) (8 * dm.density), (int) (4 * dm.density));
            if (action.equals("com.syrafen.hdplayer.CREATE_PLAYLIST")) {
                // Only the create action gets a positive button; setSaveButton returns early when
                // there is none.
                mNewPlaylistDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save),
                        mCreatePlaylistListener);
            }
            mNewPlaylistDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            // Back or a tap outside the dialog reaches onCancel, which finishes the activity.
            mNewPlaylistDialog.setOnCancelListener(this);
            mNewPlaylistDialog.show();

            // The title divider is looked up by its resource name at runtime; the lookup can fail
            // on some themes, which is why the result is null-checked.
            int dividerId = mNewPlaylistDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = mNewPlaylistDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(orange);
            }
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == mNewPlaylistDialog) {
            finish();
        }
    }

    @Override
    public void onPause() {
        // Dismissing here keeps the dialog window from staying attached while the activity is
        // paused; onResume shows it again.
        if (mNewPlaylistDialog != null && mNewPlaylistDialog.isShowing()) {
            mNewPlaylistDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The song ids come back as "playlist_list". Only the create action stores the typed
        // text, and onCreate reads it back as "default_name".
        outState.putLongArray("playlist_list", mList);
        if (action.equals("com.syrafen.hdplayer.CREATE_PLAYLIST")) {
            outState.putString("default_name", mPlaylist.getText().toString());
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (dialog == mNewPlaylistDialog) {
            setSaveButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNewPlaylistDialog != null) {
            mNewPlaylistDialog.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This first value is overwritten below by the real length after filtering, and
        // afterTextChanged uses that final value.
        textLength = before + count;
        String l_str = mPlaylist.getText().toString();
        String reg_str = stringFilter(l_str);
        if (!(l_str).equals(reg_str)) {
            // setText fires onTextChanged again with already-filtered text, which then equals its
            // own filter result, so the re-entry stops after one level.
            mPlaylist.setText(reg_str);
        }
        // The caret is moved to the end after every change, including changes from filtering.
        mPlaylist.setSelection(mPlaylist.length());
        textLength = mPlaylist.length();
        setSaveButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With 105 characters and the caret at the end, delete(100, 105) leaves exactly 100.
        if (textLength > mMaxLenth) {
            selectionEnd = mPlaylist.getSelectionEnd();
            s.delete(mMaxLenth, selectionEnd);
        }
    }

    /**
     * Ignores a name that is empty after trimming. If a playlist with the same name exists, its
     * items are cleared and mList is added, which overwrites it. Otherwise a new playlist is
     * created, and the ids are added only when creation returns a non-negative id and mList is
     * non-empty. The activity finishes in both non-empty cases.
     */
    private final DialogInterface.OnClickListener mCreatePlaylistListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String name = mPlaylist.getText().toString().trim();
            if (name != null && name.length() > 0) {
                // write the playlist to the media content provider
                long new_id = idForplaylist(name);
                if (new_id >= 0) {
                    MainActivity.clearPlaylistItem(new_id);
                    mainActivity.addToPlaylist(mList, new_id);
                } else {
                    new_id = mainActivity.createPlaylist(name);
                    if (new_id >= 0) {
                        if (mList != null && mList.length > 0) {
                            mainActivity.addToPlaylist(mList, new_id);
                        }
                    }
                }
                finish();
            }
        }
    };

    /*
     *  Suggest a playlist name from the template that no existing
     *  playlist already uses
     */
    private String makePlaylistName() {
        String suggestedname = null;
        String template = getString(R.string.new_playlist_name_template);
        int num = 1;

        String[] cols = new String[]{"name"};
        ContentResolver resolver = getContentResolver();
        String whereclause = "name != ''";
        // Fetches all non-empty playlist names sorted by name; rows are compared one by one below.
        Cursor cursor = resolver.query(Provider.PlaylistColumns.CONTENT_URI, cols, whereclause, null, "name");
        if (cursor != null) {
            suggestedname = String.format(template, num++);
            // Need to loop until we've made 1 full pass through without finding a
            // match.  Looping more than once shouldn't happen very often, but will
            // happen if you have playlists named "New Playlist 1"/10/2/3/4/5/6/7/8/9,
            // where making only one pass would result in "New Playlist 10" being
            // erroneously picked for the new name.
            boolean done = false;
            while (!done) {
                done = true;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String playlistname = cursor.getString(0);
                    // The comparison ignores case, so an existing "new playlist 1" also rules out
                    // "New Playlist 1".
                    if (playlistname.compareToIgnoreCase(suggestedname) == 0) {
                        // match found, we need to try again
                        suggestedname = String.format(template, num++);
                        done = false;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return suggestedname;
    }

    /**
     * Returns the _id of the first playlist whose name equals the argument, or -1 when there is no
     * resolver, no cursor or no match.
     */
    private long idForplaylist(String name) {
        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            return -1;
        }

        Cursor cursor = resolver.query(Provider.PlaylistColumns.CONTENT_URI, new String[]{"_id"}, "name=?", new String[]{name}, "name");
        long id = -1;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Called after every edit and on show; this queries the provider once per keystroke.
     */
    private void setSaveButton() {
        String typedname = mPlaylist.getText().toString();

        Button button = mNewPlaylistDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null) {
            return;
        }

        if (typedname.trim().length() == 0) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
            // Typing "Rock" when a playlist named "Rock" already exists shows the overwrite label,
            // unless "Rock" was the name the dialog opened with.
            if (idForplaylist(typedname) >= 0 && !mOriginalName.equals(typedname)) {
                button.setText(R.string.overwrite);
            } else {
                button.setText(R.string.save);
            }
        }
        button.invalidate();
    }
}
