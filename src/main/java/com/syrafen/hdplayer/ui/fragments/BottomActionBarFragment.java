/*
 * Runs a bottom bar with previous, play/pause and next buttons plus album art that opens the full
 * player screen. The play queue, current file name, listener and restore flag are static, so every
 * instance shares them and they outlive the fragment's views. The host sets them through
 * setOnBABarFragmentListener, setPlaylistToBActionBar, updateBActionBar and
 * setRestoreFlagToBActionBar. The buttons forward to the listener only while the queue is
 * non-empty and otherwise show a toast. updateButtonStatus switches the play icon as the playback
 * state changes.
 */
package com.syrafen.hdplayer.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrafen.hdplayer.Constants;
import com.syrafen.hdplayer.HDPlayerApplication;
import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.activities.PlayerActivity;
import com.syrafen.hdplayer.ui.widgets.BottomActionBar;
import com.syrafen.hdplayer.utils.Utils;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class BottomActionBarFragment extends Fragment {

  private static final String TAG = BottomActionBarFragment.class.getSimpleName();

  private ImageView mAlbumArt ;
  /**
   * The file last passed to updateBActionBar; the album art tap checks that it exists and sends it
   * as "file_name".
   */
  private static String mFilename;
  /**
   * A null or empty queue makes each button show a toast instead of calling the listener.
   */
  private static ArrayList<String> mList = null;
  private ImageButton mPrev;
  private ImageButton mNext;
  private ImageButton mPlay;
  /**
   * Holds the visible toast so each new message cancels the previous one and rapid taps do not
   * queue them up.
   */
  private Toast toast;
  private BottomActionBar mBottomActionBar;
  /**
   * Set through the public setter rather than onAttach, and shared by every instance.
   */
  private static OnBABarFragmentListener mListener;
  private static boolean restorePlay = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  public void setOnBABarFragmentListener(OnBABarFragmentListener listener) {
    BottomActionBarFragment.mListener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The bottom action bar widget is the root view of this fragment
    mBottomActionBar = new BottomActionBar(getActivity());
    View rootView = mBottomActionBar;

    // Locate the ImageButtons
    mPrev = rootView.findViewById(R.id.bottom_action_bar_previous);
    mPrev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Example: with a queue of three paths the listener's onFragmentPrev runs; with an empty
        // list the "PlayQueue is empty" toast shows instead.
        if (BottomActionBarFragment.mList != null && BottomActionBarFragment.mList.size() > 0) {
          mListener.onFragmentPrev();
        } else {

          if (null != toast) {
            toast.cancel();
          }
          toast =
              Toast.makeText(getActivity(), "the PlayQueue is empty.",
                  Toast.LENGTH_SHORT);
          toast.show();
        }
      }
    });

    mPlay = rootView.findViewById(R.id.bottom_action_bar_play);
    mPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (BottomActionBarFragment.mList != null && BottomActionBarFragment.mList.size() > 0) {
          mListener.onFragmentDoPauseResume();
        } else {
          if (null != toast) {
            toast.cancel();
          }
          toast =
              Toast.makeText(getActivity(), "the PlayQueue is empty.",
                  Toast.LENGTH_SHORT);
          toast.show();
        }
      }
    });

    mNext = rootView.findViewById(R.id.bottom_action_bar_next);
    mNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (BottomActionBarFragment.mList != null && BottomActionBarFragment.mList.size() > 0) {
          mListener.onFragmentNext();
        } else {

          if (null != toast) {
            toast.cancel();
          }
          toast =
              Toast.makeText(getActivity(), "the PlayQueue is empty.",
                  Toast.LENGTH_SHORT);
          toast.show();
        }
      }
    });

    mAlbumArt = rootView.findViewById(R.id.bottom_action_bar_album_art);
    mAlbumArt.setOnClickListener(new ImageView.OnClickListener() {

      @Override
      public void onClick(View v) {
        Context context = v.getContext();
        // A null queue ignores the tap; otherwise a missing file shows a long toast.
        // enterPlayerActivity also requires a non-empty queue, so an empty list does nothing.
        if (BottomActionBarFragment.mList != null) {
          if (!Utils.fileIsExists(mFilename)) {
            if (null != toast) {
              toast.cancel();
            }
            toast = Toast.makeText(context, "the Music File is deleted.", Toast.LENGTH_LONG);
            toast.show();
          } else {
            enterPlayerActivity();
          }
        }
      }
    });
    return rootView;
  }

  /**
   * Needs onCreateView to have run first, because mBottomActionBar is only created there.
   */
  public void updateBActionBar(String filename, Bitmap bitmap) {
    BottomActionBarFragment.mFilename = filename;
    mBottomActionBar.updateBottomActionBar(getActivity(), filename, bitmap);
  }

  public void setPlaylistToBActionBar(ArrayList<String> list) {
    // Keeps the list reference as given, so later changes the caller makes to it are seen by the
    // button checks.
    BottomActionBarFragment.mList = list;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public void updateButtonStatus(int mState) {
    switch (mState) {
    // STOP falls through to PAUSE, so both show the play-off icon; any other state leaves the icon
    // unchanged.
    case Constants.MEDIA_STATE_STOP:

    case Constants.MEDIA_STATE_PAUSE:
      mPlay.setImageResource(R.drawable.ic_play_off);
      break;
    case Constants.MEDIA_STATE_PLAY:
      mPlay.setImageResource(R.drawable.ic_play_on);
      break;
    }
  }

  private void enterPlayerActivity() {
    if (BottomActionBarFragment.mList != null && BottomActionBarFragment.mList.size() > 0) {
      final Activity mActivity = (Activity) HDPlayerApplication.sharedApp().getApplicationContext();
      // State, queue-stop flag and position are read from the listener at tap time, so the player
      // opens with current values.
      int mState = mListener.onFragmentGetPlayState();
      boolean flag = BottomActionBarFragment.restorePlay;
      boolean playQueueStop = mListener.onFragmentGetPlayQueueStop();
      int mTime = mListener.onFragmentGetPlayTime();

      Intent intent = new Intent(mActivity, PlayerActivity.class);
      intent.putStringArrayListExtra("play_queue", mList);
      intent.putExtra("restore_play", flag);
      intent.putExtra("playqueue_stop", playQueueStop);
      intent.putExtra("file_name", mFilename);
      intent.putExtra("play_state", mState);
      intent.putExtra("play_time", mTime);
      // Request code 100 marks this launch when the result is returned to the starting activity.
      mActivity.startActivityForResult(intent, 100);
    }
  }

  /**
   * The host implements this to carry out the button actions and report the playback state,
   * queue-stop flag and time.
   */
  public interface OnBABarFragmentListener {
    void onFragmentNext();

    void onFragmentPrev();

    void onFragmentDoPauseResume();

    int onFragmentGetPlayState();

    boolean onFragmentGetPlayQueueStop();

    int onFragmentGetPlayTime();
  }

  public void setRestoreFlagToBActionBar(boolean flag) {
    // Stored statically and sent to the player as "restore_play".
    BottomActionBarFragment.restorePlay = flag;
  }
}
