package com.syrafen.hdplayer.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.AlbumListActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.AlbumsAdapter;

/**
 * Lists albums from the provider, sorted by name. The host activity must implement
 * OnAlbumFragmentListener, which supplies the list adapter and the currently playing song.
 */
public class AlbumsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AlbumsFragment.class.getSimpleName();

    private AlbumsAdapter mListAdapter;
    private Cursor mCursor;
    /**
     * This fragment's host, set by onAttach like the other tabs' listeners.
     */
    private OnAlbumFragmentListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnAlbumFragmentListener) context;
        } catch (final ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListAdapter == null) {
            mListAdapter = mListener.onAlbumFragmentGetListAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.artists_fragment, container, false);
        ListView list = rootView.findViewById(R.id.mediaFileList);
        if (list != null) {
            list.setAdapter(mListAdapter);
            // Keeps focus away from the row's children so taps reach the item click listener.
            list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            list.setOnItemClickListener(listViewSelectedListener);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Opens the tapped album: AlbumListActivity gets its "_id", "album", the '#'-joined "audios"
     * ids and the playing song.
     */
    public final AdapterView.OnItemClickListener listViewSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "pos[" + position + "], id:" + id);
            mCursor.moveToPosition(position);
            final String audios = mCursor.getString(mCursor.getColumnIndexOrThrow("audios"));
            final Bundle bundle = new Bundle();
            bundle.putLong("_id", mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")));
            bundle.putString("album", mCursor.getString(mCursor.getColumnIndexOrThrow("album")));
            // AlbumListActivity splits this extra, so it must not be null.
            bundle.putString("audios", audios == null ? "" : audios);
            bundle.putString("playing_song", mListener.onAlbumFragmentGetPlayingSong());

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getActivity(), AlbumListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "_id", "album" and "audios" are read back on a tap, "numofsongs" by the adapter.
        String[] projection = new String[] { "_id", "album", "numofsongs", "audios" };
        return new CursorLoader(getActivity(), Provider.AlbumColumns.CONTENT_URI, projection,
                null, null, "album ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            if (data.getCount() == 0) {
                mListAdapter.swapCursor(null);
                mCursor = null;
            } else {
                mListAdapter.swapCursor(data);
                mCursor = data;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.swapCursor(null);
        mCursor = null;
    }

    public interface OnAlbumFragmentListener {
        AlbumsAdapter onAlbumFragmentGetListAdapter();

        String onAlbumFragmentGetPlayingSong();
    }
}
