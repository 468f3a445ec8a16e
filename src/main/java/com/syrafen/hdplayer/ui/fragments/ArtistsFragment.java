/*
 * Shows the artists from the app's provider in a list and opens an artist's detail screen when a
 * row is tapped. The calls run in lifecycle order. onAttach takes the host as the listener,
 * onCreate asks it for the adapter, and onCreateView binds the list to that adapter.
 * onActivityCreated then starts loader 0. onLoadFinished swaps each non-empty result into the
 * adapter and keeps it in mCursor, which the click handler reads for the tapped row together with
 * the host's current song.
 */
package com.syrafen.hdplayer.ui.fragments;

import android.content.Context;
import android.content.Intent;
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

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.ArtistDetailActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.ArtistsAdapter;

@SuppressWarnings("unused")
public class ArtistsFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Cleared each time a loader is created and set only when a non-empty result arrives; nothing in
   * this class reads it.
   */
  private boolean mFinishLoaderFlag = false;
  private static final String TAG = ArtistsFragment.class.getSimpleName();

  private ArtistsAdapter mListAdapter;
  /**
   * The last non-empty cursor from the loader; the click handler moves it to the tapped position,
   * so row positions must match the adapter's cursor.
   */
  private Cursor mCursor;
  private Uri mUri = null;
  private String[] mProjection = null;
  private String mSortOrder = null;
  /**
   * Refreshed from the host on every tap and forwarded as the "playing_song" extra.
   */
  private String cur_song;
  /**
   * This fragment's host, set by onAttach.
   */
  private OnArtistFragmentListener mListener;
  private ListView mList;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.v(TAG, "onAttach");
    try {
      // If the host does not implement the interface, the exception is only printed and mListener
      // stays null.
      mListener = (OnArtistFragmentListener) context;
    } catch (final ClassCastException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is requested from the host only when none is held yet.
    if (mListAdapter == null) {
      mListAdapter = mListener.onArtistFragmentGetListAdapter();
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    final View rootView = inflater
        .inflate(R.layout.artists_fragment, container, false);
    mList = rootView.findViewById(R.id.mediaFileList);

    if (mList != null) {
      mList.setAdapter(mListAdapter);
      // Blocking descendant focus keeps focusable views inside a row from taking the touch, so
      // taps reach the list's item click listener.
      mList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      mList.setOnItemClickListener(listViewSelectedListener);
    }

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader reuses an existing loader with id 0, so after a configuration change the last
    // result is delivered again instead of being queried anew.
    getLoaderManager().initLoader(0, null, this);
  }

  public final AdapterView.OnItemClickListener listViewSelectedListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      Log.d(TAG, "pos[" + position + "], id:" + id);
      cur_song = mListener.onArtistFragmentGetPlayingSong();
      // Reads the tapped row. The id is only logged.
      mCursor.moveToPosition(position);
      startArtistAlbum(id, mCursor, getActivity());

    }
  };

  /**
   * Reads "artist" and "albums" from the cursor's current row; getColumnIndexOrThrow throws if a
   * column is absent, and both are in the projection built in onCreateLoader. The parameter
   * shadows the field of the same name.
   */
  private void startArtistAlbum(final long id, final Cursor mCursor,
      final Context context) {
    final Bundle bundle = new Bundle();
    final String artist = mCursor.getString(mCursor
        .getColumnIndexOrThrow("artist"));
    final String albums = mCursor.getString(mCursor
        .getColumnIndexOrThrow("albums"));

    bundle.putString("artist", artist);
    bundle.putString("albums", albums);
    bundle.putString("playing_song", cur_song);

    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(context, ArtistDetailActivity.class);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    mFinishLoaderFlag = false;
    CursorLoader loader = null;
    mProjection = new String[] { "_id",
        "artist",
        "numofalbums",
            "albums" };
    // Sorting by artist ascending fixes the row order, so a list position is also the cursor
    // position used on tap.
    mSortOrder = "artist" + " ASC";
    mUri = Provider.ArtistColumns.CONTENT_URI;

    loader = new CursorLoader(getActivity(), mUri, mProjection, null, null,
        mSortOrder);
    Log.d(TAG, "MyLoaderListener---------->onCreateLoader");

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (data != null) {
      if (mCursor != null && mCursor != data) {
        // The previous cursor is closed for every non-null result, including an empty one,
        // unless the loader delivers it again when the tab is shown again.
        mCursor.close();
      }
      // An empty result clears the list by swapping in null rather than the empty cursor.
      if (data.getCount() == 0) {
        Log.d(TAG, "MyLoaderListener---------->onLoadFinished count = 0");
        mListAdapter.swapCursor(null);
      } else {
        // Fetches the adapter here too in case onCreate did not obtain one.
        if (mListAdapter == null) {
          mListAdapter = mListener.onArtistFragmentGetListAdapter();
        }
        mListAdapter.swapCursor(data);
        Log.d(TAG, "MyLoaderListener---------->onLoadFinished data count = "
            + data.getCount());
        mFinishLoaderFlag = true;
        mCursor = data;
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    Log.d(TAG, "MyLoaderListener---------->onLoaderReset");
    // The loader is about to close its cursor, so the adapter drops its reference to it first.
    mListAdapter.swapCursor(null);
  }

  /**
   * The host activity must implement this to supply the list adapter and the current song string.
   */
  public interface OnArtistFragmentListener {
    ArtistsAdapter onArtistFragmentGetListAdapter();

    String onArtistFragmentGetPlayingSong();
  }

}
