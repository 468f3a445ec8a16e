/*
 * Lists every row of the app's audio provider, sorted by title, and hands playback of a chosen row
 * to the hosting activity. The host must implement OnSongFragmentListener: it supplies the adapter
 * in onCreate and is told to start the player when a row is clicked. onActivityCreated starts a
 * CursorLoader. onLoadFinished puts the resulting cursor in the adapter and copies its "data"
 * column into a path list in the same row order, so one click position indexes both. The path list
 * is rebuilt only when a load returns rows.
 */
package com.syrafen.hdplayer.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syrafen.hdplayer.LastPlaylistInfo;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.SongsAdapter;
import com.syrafen.hdplayer.utils.Utils;

import java.util.ArrayList;

public class SongsFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SongsFragment.class.getSimpleName();
    /**
     * File paths from the cursor's "data" column, in cursor order, so entry i belongs to list row
     * i; null until a load returns rows.
     */
    private ArrayList<String> list = null;
    private ListView mList = null;
    /**
     * Comes from the host rather than being built here; the fragment only swaps cursors into it.
     */
    private SongsAdapter mListAdapter = null;
    /**
     * This fragment's host, set by onAttach. The host must implement OnSongFragmentListener: a
     * failed cast is only printed and leaves it null.
     */
    private OnSongFragmentListener mListener = null;

    /**
     * The host activity implements this; onAttach casts the context to it.
     */
    public interface OnSongFragmentListener {
        SongsAdapter onSongFragmentGetListAdapter();
        /**
         * position indexes list, which holds every song path in title order.
         */
        void onSongFragmentStartPlayerActivity(int position, ArrayList<String> list,LastPlaylistInfo mInfo);
    }

    public SongsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnSongFragmentListener ) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked of the host only while unset, so a repeated onCreate on the same instance keeps
        // its adapter; relies on onAttach having set mListener.
        if(mListAdapter == null){
            mListAdapter = mListener.onSongFragmentGetListAdapter();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.songs_fragment, container, false);
        mList = rootView.findViewById(R.id.mediaFileList2);
        if (mList!=null) {
            mList.setAdapter(mListAdapter);

            // Keep focus away from the row's child views.
            mList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mList.setOnItemClickListener(listViewSelectedListener);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses loader id 0 with this fragment as callbacks. If a loader with that id already
        // exists, it is reused and its last cursor goes to onLoadFinished again without a new
        // query.
        getLoaderManager().initLoader(0, null, this);
}

    /**
     * Walks the cursor from its first row and collects each row's "data" value, so the result
     * follows cursor order: three rows give three paths. A null cursor gives an empty list, and
     * the walk leaves the cursor past its last row.
     */
    private static ArrayList<String> getSongListForCursor(Cursor cursor) {

        ArrayList<String> songsList=new ArrayList<String>();

        if (cursor != null) {
            int len = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < len; i++) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks
                // "data".
                String mAudioPath = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                songsList.add(mAudioPath);
                cursor.moveToNext();

            }
            return songsList;
        }
        return songsList;
    }

    private String mSortOrder = null;
    private String[] mProjection = null;
    private Uri mUri = null;
    private Cursor mCursor = null;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // "data" must stay in this projection because getSongListForCursor reads it.
        mProjection = new String[] {
                android.provider.BaseColumns._ID,
                "data",
                "title",
                "artist",
                "album",
                "duration",
                "albumId",
                "sampleRate"
        };
        // Both the adapter rows and the path list follow this order.
        mSortOrder = "title ASC";
        mUri = Provider.AudioColumns.CONTENT_URI;
        // With no selection, every provider row is returned.
        CursorLoader loader = new CursorLoader(getActivity(), mUri, mProjection, null, null, mSortOrder);
        Log.d(TAG,"MyLoaderListener"+"---------->onCreateLoader");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data!=null){

            // Closes the cursor kept from the previous load before adopting the new one; the
            // loader delivers its cursor again when the tab is shown again.
            if(mCursor!=null && mCursor!=data){
                mCursor.close();
            }



            // An empty result blanks the list, while mCursor and list keep their earlier values.
            if (data.getCount() == 0){
                //no data clean screen
                Log.d(TAG, "MyLoaderListener" + "---------->onLoadFinished count = 0");
                mListAdapter.swapCursor(null);
            }else {
                // Fetched here as well in case onCreate did not set it.
                if(mListAdapter == null){
                    mListAdapter = mListener.onSongFragmentGetListAdapter();
                }
                mListAdapter.swapCursor(data);
                Log.d(TAG,"MyLoaderListener"+"---------->onLoadFinished data count = "+data.getCount());
                mCursor = data;
                // Built from the same cursor the adapter now shows, so click positions map
                // straight to paths.
                list = getSongListForCursor(mCursor);
            }

        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /* Android DB: clear the Adapter's reference to the previous Cursor*/
        Log.d(TAG,"MyLoaderListener"+"---------->onLoaderReset");
        // The loader is about to close its cursor, so the adapter must stop reading it.
        mListAdapter.swapCursor(null);
    }

    /**
     * The last toast shown. It is cancelled before a new one, so repeated clicks on missing files
     * replace the message instead of queuing it.
     */
    private Toast toast;
    /**
     * Starts playback of the selected song, or shows a toast if its file is missing.
     */
    public final android.widget.AdapterView.OnItemClickListener listViewSelectedListener = new android.widget.AdapterView.OnItemClickListener() {

        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
        {
            Log.d(TAG,"["+position+"] = "+view.toString());
            String song = list.get(position);

            if(song!=null){

                // Only paths accepted by Utils.fileIsExists start playback; the others show the
                // toast.
                if(Utils.fileIsExists(song)){
                    LastPlaylistInfo mInfo = new LastPlaylistInfo();
                    // Tags the playlist as coming from the whole song list.
                    mInfo.type = "song_list";
                    mListener.onSongFragmentStartPlayerActivity(position,list,mInfo);
                }else{
                    if (toast!=null){
                        toast.cancel();
                    }
                    toast = Toast.makeText(getActivity(),
                            "The song is not exist.",
                            Toast.LENGTH_LONG);
                    toast.show();

                }

            }

        }
    };

}
