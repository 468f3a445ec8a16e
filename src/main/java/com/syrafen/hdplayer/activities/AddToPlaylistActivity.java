/*
 * Lists every audio row from the provider, sorted by title, so the user can pick songs to add to
 * the playlist whose id and name arrive in the launching intent. A loader feeds the cursor into
 * the adapter and, on each load, records all row ids in listAll. The select-all box copies listAll
 * into the adapter's selection, and row taps pass single ids to it. updateNumofsongs reads the
 * adapter and listAll to show "selected/total". The add button hands the selected ids and playlist
 * id to the main activity and finishes; back finishes without adding. The static adapter, count
 * view and listAll are shared with the static updateNumofsongs and are reassigned in onCreate and
 * onLoadFinished.
 */
package com.syrafen.hdplayer.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.LocalListAdapter;
import com.syrafen.hdplayer.utils.Utils;

import java.util.ArrayList;

public class AddToPlaylistActivity extends AppCompatActivity {

    private static final String TAG = "AddToPlaylistActivity";
    private MainActivity mainActivity;
    private LoaderListener mLoader;
    private Intent intent;
    private long playlistId;
    private ListView mList;
    private ArrayList<Long> set = new ArrayList<>();
    private ImageButton mBack;
    private Cursor mCursor;
    private Uri mUri = null;
    private String[] mProjection = null;
    private String mSortOrder = null;
    private CheckBox mSelectAll;
    private static TextView mNumofsongs;
    private Button mAddButton;
    private static ArrayList<Long> listAll;
    private static LocalListAdapter mListAdapter = null;
    private ImageView ivBackgroud;

    public AddToPlaylistActivity(){
        // The main activity is fetched when this object is built, before onCreate, and is used
        // later only by the add button.
        mainActivity = MainActivity.getMainActivity();
        mLoader = new LoaderListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtoplaylist);
        ivBackgroud = findViewById(R.id.ivBackground);
        // blurred cover image as background
        Bitmap back = BitmapFactory.decodeResource(getResources(),R.drawable.cover);
        Utils.LoadfastblurImage(back,25,ivBackgroud);
        back.recycle();
        ivBackgroud.setScaleType(ImageView.ScaleType.CENTER_CROP);
        intent = getIntent();
        String name = intent.getStringExtra("playlist_name");
        // If the intent carries no playlist_id, songs are added to playlist 1.
        playlistId = intent.getLongExtra("playlist_id",1);
        TextView track_name = findViewById(R.id.top_action_bar_track_name);
        track_name.setText("Add songs to " + name);
        ImageButton more = findViewById(R.id.top_action_bar_more);
        more.setVisibility(View.GONE);
        mBack = findViewById(R.id.top_action_bar_back);
        mBack.setOnClickListener(backClickListener);
        // The adapter starts with no cursor and shows rows only after onLoadFinished swaps one in.
        mListAdapter = new LocalListAdapter(this,R.layout.locallist_cell,null,new String[0],new int[]{},0);
        // "_id" must stay in the projection because getListIdForCursor reads it by name.
        mProjection = new String[]{
                "_id",
                "data",
                "title",
                "artist",
                "duration",
                "albumId",
                "sampleRate"
        };
        mSortOrder = "title";
        mUri = Provider.AudioColumns.CONTENT_URI;
        mList = findViewById(R.id.localList);
        if (mList != null) {
            mList.setAdapter(mListAdapter);
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Blocking descendant focus lets taps reach the item click listener even when a cell
            // holds focusable views.
            mList.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
            mList.setOnItemClickListener(listViewSelectedListener);
        }
        mListAdapter.notifyDataSetChanged();
        mSelectAll = findViewById(R.id.cbSelect);
        mSelectAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Log.d(TAG,"selected");
                    // The clone gives the adapter its own list, so later changes to the selection
                    // leave listAll, the total, unchanged. Before the first load listAll is null,
                    // so nothing gets selected.
                    set = listAll == null ? new ArrayList<Long>() : (ArrayList<Long>) listAll.clone();
                    mListAdapter.setSelectedItems(set);
                    mListAdapter.notifyDataSetChanged();
                    updateNumofsongs();
                }else{
                    // Unchecking replaces the selection with a fresh empty list rather than
                    // emptying set, so set keeps its old ids.
                    ArrayList<Long> listClear = new ArrayList<Long>();
                    mListAdapter.setSelectedItems(listClear);
                    mListAdapter.notifyDataSetChanged();
                    updateNumofsongs();
                    Log.d(TAG,"unselected");
                }
            }
        });
        mNumofsongs = findViewById(R.id.numofsongs);
        mAddButton = findViewById(R.id.addbutton);
        if (mAddButton != null) {
             String add = getString(R.string.addsongs);
             mAddButton.setText(add);
             mAddButton.setOnClickListener(addBtnOnClickListener);
        }
        initMyLoader();
    }
    private void initMyLoader() {
        // Loader id 0; on a configuration change the existing loader and its cursor are reused
        // instead of querying again.
        getLoaderManager().initLoader(0, null, mLoader);
    }

    /**
     * Collects the _id of each row in cursor order, moving the cursor past the last row. For three
     * rows sorted by title it returns their three ids in that order, and an empty cursor gives an
     * empty list.
     */
    private ArrayList<Long> getListIdForCursor(Cursor cursor) {
        ArrayList<Long> list = new ArrayList<>();
        int len = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < len; i++) {
            list.add(cursor.getLong(cursor
                    .getColumnIndexOrThrow("_id")));
            cursor.moveToNext();
        }
        return list;
    }

    private View.OnClickListener addBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selected ids are copied into a primitive array for addToPlaylist, e.g. [12, 7]
            // becomes {12, 7}, in selection order.
            ArrayList<Long> selection = mListAdapter.getSelectedItems();
            int len = selection.size();
            long[] mList = new long[len];
            for (int i = 0; i < len; i++) {
                mList[i] = selection.get(i);
            }

            mainActivity.addToPlaylist(mList, playlistId);
            Intent data = new Intent();
            // The result intent carries no extras; the caller learns only that the screen closed.
            setResult(RESULT_OK,data);
            finish();
        }
    };

    private class LoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection arguments, so every audio row is queried, ordered by the title column.
            CursorLoader cursor = new CursorLoader(AddToPlaylistActivity.this,mUri,mProjection,null,null,mSortOrder);
            Log.d(TAG,"MyLoaderListener---------->onCreateLoader");
            return cursor;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if(data != null){
                // An empty result clears the adapter, listAll and the song count.
                if (data.getCount() == 0) {
                    Log.d(TAG,"LoaderListener---------->onLoadFinished count = 0");
                    mListAdapter.swapCursor(null);
                    listAll = new ArrayList<>();
                    // This count uses the plain "N songs" form; it switches to "selected/total"
                    // the first time updateNumofsongs runs.
                    mNumofsongs.setText("0 songs");
                } else {
                    mListAdapter.swapCursor(data);
                    Log.d(TAG,"LoaderListener---------->onLoadFinished data count = " + data.getCount());
                    mCursor = data;
                    // listAll is rebuilt on each load, so the select-all total follows the latest
                    // query.
                    listAll = getListIdForCursor(mCursor);
                    mNumofsongs.setText(listAll.size() + " songs");
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d(TAG,"LoaderListener---------->onLoaderReset");
            // listAll and the count text are left as they were when the loader resets.
            mListAdapter.swapCursor(null);
        }

    }
    public final AdapterView.OnItemClickListener listViewSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "pos[" + position + "], id:" + id);
            // The row id (_id), not the list position, goes to the adapter, so selections match
            // the ids stored in listAll.
            mListAdapter.setSelectedItem(id);
            mListAdapter.notifyDataSetChanged();
            updateNumofsongs();
        }
    };

    public static void updateNumofsongs(){
        int selected = mListAdapter.getSelectedNums();
        // Example: 3 ids selected out of 42 loaded rows gives "3/42 songs". Before any load the
        // total is 0.
        int total = listAll == null ? 0 : listAll.size();
        mNumofsongs.setText(selected + "/" + total + " songs");
    }
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            // Back also reports RESULT_OK, so the caller cannot tell it apart from adding songs.
            setResult(RESULT_OK,data);
            finish();
        }
    };
}
