/*
 * Lists the playlists from the app's provider, sorted by name, and opens a playlist's track screen
 * when a row is tapped. The calls run in lifecycle order. onAttach takes the host as the listener,
 * onCreate gets the adapter from it, and onCreateView binds the list. onActivityCreated starts
 * loader 0, and onLoadFinished feeds results into the adapter and keeps the cursor for the click
 * handler. A separate create button handler builds a name-entry dialog held in mDialog, and the
 * save and cancel handlers read that same dialog.
 */
package com.syrafen.hdplayer.ui.fragments;

import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.PlaylistListActivity;
import com.syrafen.hdplayer.database.Provider;
import com.syrafen.hdplayer.ui.adapters.PlaylistsAdapter;

@SuppressWarnings("unused")
public class PlaylistsFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = PlaylistsFragment.class.getSimpleName();

  private PlaylistsAdapter mListAdapter;
  /**
   * The last non-empty loader result; row taps position it at the tapped row before reading.
   */
  private Cursor mCursor;
  private Uri mUri = null;
  /**
   * Rebuilt on every create-button click; the save and cancel handlers read it, so they work only
   * after that click has run.
   */
  private Dialog mDialog = null;
  private String[] mProjection = null;
  private String mSortOrder = null;
  /**
   * This fragment's host, set by onAttach.
   */
  private OnPlaylistsFragmentListener mListener;
  /**
   * Refreshed from the host on each tap and forwarded as the "playing_song" extra.
   */
  private String cur_song;
  private long newId = -1;
  private ListView playListView;
  private Button createPlaylist;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host lacking the interface only gets a printed stack trace, and mListener stays null.
      mListener = (OnPlaylistsFragmentListener) context;
    } catch (final ClassCastException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (mListAdapter == null) {
      // The adapter comes from the host only when none is held yet.
      mListAdapter = mListener.onPlaylistsFragmentGetPlaylistAdapter();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.playlists_fragment, container, false);
    playListView = rootView.findViewById(R.id.playList);

    if (playListView != null) {
      playListView.setAdapter(mListAdapter);
      // Blocking descendant focus lets taps on rows reach the item click listener instead of
      // focusable children.
      playListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      playListView.setOnItemClickListener(playlistViewSelectedListener);
      playListView.setVisibility(View.VISIBLE);
    }
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader with id 0 reuses an existing loader, so a configuration change redelivers the
    // last result.
    getLoaderManager().initLoader(0, null, this);
  }

  public final AdapterView.OnItemClickListener playlistViewSelectedListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      // Logs the tapped position and the row view's string form.
      Log.d(TAG, "[" + position + "] = " + view.toString());
      cur_song = mListener.onPlaylistsFragmentGetPlayingSong();
      // Name and _id are read from the tapped row; id is passed on but not read.
      mCursor.moveToPosition(position);
      startPlaylistList(id, mCursor, getActivity());

    }
  };

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader loader = null;
    // "name" and "_id" are the columns startPlaylistList reads; getColumnIndexOrThrow would throw
    // if either were left out.
    mProjection = new String[] { "_id",
        "name", "items" };
    // Name order makes each list position equal to the cursor position the click handler moves to.
    mSortOrder = "name" + " ASC";
    mUri = Provider.PlaylistColumns.CONTENT_URI;

    loader = new CursorLoader(getActivity(), mUri, mProjection, null, null,
        mSortOrder);
    Log.d(TAG, "MyLoaderListener---------->onCreateLoader");

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (data != null) {
      // The old cursor is closed for every non-null result, even an empty one, but not when a
      // restart delivers the same cursor again.
      if (mCursor != null && mCursor != data) {
        mCursor.close();
      }
      // An empty result shows an empty list by swapping in null instead of the empty cursor.
      if (data.getCount() == 0) {
        Log.d(TAG, "MyLoaderListener---------->onLoadFinished count = 0");
        mListAdapter.swapCursor(null);
      } else {
        // Falls back to asking the host for the adapter if onCreate did not obtain one.
        if (mListAdapter == null) {
          mListAdapter = mListener.onPlaylistsFragmentGetPlaylistAdapter();
        }
        mListAdapter.swapCursor(data);
        Log.d(TAG, "MyLoaderListener---------->onLoadFinished data count = "
            + data.getCount());
        mCursor = data;
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    Log.d(TAG, "MyLoaderListener---------->onLoaderReset");
    // The loader is about to close its cursor, so the adapter releases it first.
    mListAdapter.swapCursor(null);
  }

  /**
   * Reads name and _id from the cursor's current row and launches PlaylistListActivity with them
   * as "name" and "playlistId". The parameter shadows the field of the same name.
   */
  private void startPlaylistList(final long id, final Cursor mCursor,
      final Context context) {
    final Bundle bundle = new Bundle();
    final String name = mCursor.getString(mCursor
        .getColumnIndexOrThrow("name"));
    final long playlistId = mCursor.getLong(mCursor
        .getColumnIndexOrThrow("_id"));

    bundle.putString("name", name);
    bundle.putLong("playlistId", playlistId);
    bundle.putString("playing_song", cur_song);

    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(context, PlaylistListActivity.class);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }

  private static void startAddToPlaylist(Context context, String name, Long id) {
  }

  public final View.OnClickListener createBtnOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // A borderless dialog style is used, centred vertically, with window alpha 0.7 so the whole
      // dialog window is 70 percent opaque.
      mDialog = new Dialog(getActivity(), R.style.dialog_no_border1);
      final Window mWindow = mDialog.getWindow();
      // The content view is set before the buttons are looked up, because findViewById searches
      // that layout.
      mDialog.setContentView(R.layout.create_dialog);
      mWindow.setGravity(Gravity.CENTER_VERTICAL);
      WindowManager.LayoutParams lp = mWindow.getAttributes();
      lp.alpha = 0.7f;
      mWindow.setAttributes(lp);

      final Button save = mDialog.findViewById(R.id.save_button);
      save.setOnClickListener(saveBtnOnClickListener);
      final Button cancel = mDialog.findViewById(R.id.cancel_button);
      cancel.setOnClickListener(cancelBtnOnClickListener);
      mDialog.show();
    }
  };

  public final View.OnClickListener saveBtnOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      final EditText input = mDialog.findViewById(R.id.playlist_name);
    }
  };

  public final View.OnClickListener cancelBtnOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Closes the dialog made by the most recent create click.
      mDialog.dismiss();
    }
  };

  /**
   * The host implements this to supply the playlists adapter and the current song string.
   */
  public interface OnPlaylistsFragmentListener {
    PlaylistsAdapter onPlaylistsFragmentGetPlaylistAdapter();

    String onPlaylistsFragmentGetPlayingSong();
  }

}
