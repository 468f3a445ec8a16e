/*
 * Turns media button broadcasts into player commands, acting only on key-down events. Next,
 * previous, play, pause and stop go straight to the PlayService obtained from MainActivity.
 * Play/pause and the headset hook go through MainActivity's togglePlayPause instead. Other actions
 * and keys are ignored.
 */
package com.syrafen.hdplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    private static String TAG = "MediaButtonIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // The key event is logged for every broadcast, before the action is checked.
        Log.e(TAG, "Action ---->"+intentAction+"  KeyEvent----->"+keyEvent.toString());
        
        if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)){         
            PlayService playService = MainActivity.getPlayService();
            MainActivity mainActivity = MainActivity.getMainActivity();
            int keycode = keyEvent.getKeyCode();
            int keyaction = keyEvent.getAction();
            // A press delivers both a down and an up event; acting only on down makes each press
            // trigger once.
            if(keyaction != KeyEvent.ACTION_DOWN){
                return;
            }
            switch(keycode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.e(TAG, "KEYCODE_MEDIA_NEXT");
                    playService.playNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.e(TAG, "KEYCODE_MEDIA_PREVIOUS");
                    playService.playPrev();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.e(TAG, "KEYCODE_MEDIA_PLAY");
                    playService.resume();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.e(TAG, "KEYCODE_MEDIA_PAUSE");
                    playService.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook button is treated the same as the play/pause key.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    Log.e(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                    mainActivity.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.e(TAG, "KEYCODE_MEDIA_STOP");
                    playService.stop();
                    break;               
                default:
                    break;
            }
        }
    }
}
