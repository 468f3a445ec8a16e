/*
 * Runs the settings screen: a four-step quality slider that sets the encode rate, the app version,
 * and details of the connected device. onCreate loads the saved rate from DefaultSetting, builds
 * the views, then binds to PlayService. Once connected, the activity registers itself as the event
 * listener, asks for device info and pushes the saved rate to both the slider and the service.
 * Service events come back through PlayerEventNotify, which hands all view work to
 * Utils.postMainTask. The slider stays disabled until a device-connected event arrives, and the
 * binding is released in onDestroy.
 */
package com.syrafen.hdplayer.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrafen.hdplayer.R;
import com.syrafen.hdplayer.utils.DefaultSetting;
import com.syrafen.hdplayer.utils.Utils;
import com.syrafen.lhdclib.LHDCDevice;

public class SettingActivity extends AppCompatActivity implements PlayService.PlayerEventListener {
    private final static String TAG = "SettingActivity";

    /**
     * Holds the activity so the anonymous listeners can use it as a Context for colors and the
     * dialog builder.
     */
    private SettingActivity self = null;

    private static final String KEY_SharedPreEncRate = "EncodeRate";

    private PlayService playService;
    private boolean mBound;
    private ServiceConnection mConnection;

    private SeekBar qualitySeek;
    /**
     * Maps slider progress 0..3 to encode rates, so progress 2 means 900; the default 600 sits at
     * index 1.
     */
    private static final int[] qualityTable = {400, 600, 900, 1200};
    /**
     * Current rate. It is replaced by the saved value in onCreate and by rates reported by the
     * service.
     */
    private int encRate = 600;
    private DefaultSetting spu;

    /**
     * Created lazily on the first high-rate selection, then reused for later prompts.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * Linear search over the table; a rate not in it, such as 500, falls back to index 0, so the
     * slider shows 400.
     */
    private int encRate2Index(int enc) {
        int i;
        for (i = 0; i < qualityTable.length; ++i)
            if (qualityTable[i] == enc)
                return i;
        return 0;
    }

    /**
     * Expects an index within the table, which the slider's 0..3 range provides.
     */
    private int index2EncRate(int inx) {
        return qualityTable[inx];
    }

    private void bindService() {
        Intent intent = new Intent(this, PlayService.class);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast works only for a binder returned by PlayService in this process.
                PlayService.LocalBinder binder = (PlayService.LocalBinder) service;
                playService = binder.getService();
                mBound = true;
                playService.setEventListener(SettingActivity.this);
                playService.getDeviceInfo();
                // setProgress calls onProgressChanged only when the index actually changes, so the
                // rate is also sent explicitly on the next line.
                qualitySeek.setProgress(encRate2Index(encRate));
                playService.setEncodeRate(encRate);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clearing mConnection here makes the later unbindService call in onDestroy skip
                // its unbind.
                mBound = false;
                playService = null;
                mConnection = null;
            }
        };

        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * mConnection guards this, so a second call does nothing; a call before the service connects
     * unbinds the pending connection. The listener is removed before unbinding.
     */
    private void unbindService() {
        if (mConnection != null) {
            if (mBound)
                playService.rmEventListener(this);
            unbindService(mConnection);
            mConnection = null;
            mBound = false;
            playService = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_setting);

        View tbf;
        tbf = findViewById(R.id.top_action_bar);
        if (tbf != null)
            tbf.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_ctrl_layout_bg));

        TextView tvSettingTitle = findViewById(R.id.top_action_bar_track_name);
        tvSettingTitle.setText("Setting");

        ImageButton ib = findViewById(R.id.top_action_bar_back);
        if (ib != null)
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();
                }
            });

        ImageButton more = findViewById(R.id.top_action_bar_more);
        more.setVisibility(View.INVISIBLE);

        qualitySeek = findViewById(R.id.sbQualitySeek);
        // Enabled only once PlayerEventNotify reports a connected device.
        qualitySeek.setEnabled(false);
        qualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike, so
                // service-reported rates are echoed back to the service once bound.
                int dataRate = index2EncRate(seekBar.getProgress());
                Log.d(TAG, "=====dataRate:" + dataRate);
                if (playService != null)
                    playService.setEncodeRate(dataRate);

                // The two highest rates show a prompt; the single dialog is built once and reshown
                // only when it is not already visible.
                if (dataRate == 900 || dataRate == 1200) {
                    int orange = ContextCompat.getColor(self, R.color.orange);
                    if (mAlertDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setMessage(getString(R.string.prompt_quality));
                        builder.setPositiveButton("OK", null);
                        mAlertDialog = builder.create();
                        // Must be requested before show, because the window is set up once the
                        // dialog is shown.
                        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mAlertDialog.show();
                        // Looks up the framework title divider by name; it may not exist, hence
                        // the null check.
                        int dividerId = mAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                        View divider = mAlertDialog.findViewById(dividerId);
                        if (null != divider) {
                            divider.setBackgroundColor(orange);
                        }
                    } else if (!mAlertDialog.isShowing()) {
                        mAlertDialog.show();
                        int dividerId = mAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                        View divider = mAlertDialog.findViewById(dividerId);
                        if (null != divider) {
                            divider.setBackgroundColor(orange);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        spu = DefaultSetting.sharedSetting();
        // Read before bindService so that onServiceConnected pushes the saved rate; 600 is used
        // when nothing is stored.
        encRate = spu.readInt(KEY_SharedPreEncRate, 600);

        String versionName = "";
        // If the package lookup fails, versionName stays empty and the label is blank.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvAppVersion = findViewById(R.id.tvVersion);
        tvAppVersion.setText(versionName);

        // Called last so that qualitySeek and encRate are ready when the connection callback uses
        // them.
        bindService();
    }

    @Override
    protected void onStop () {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
    }

    @Override
    public void PlayerEventNotify(int event, Bundle data) {
        switch (event) {
            // encode rate reported by the service
            case PlayService.PEVT_ENCODE_RATE_UPDATED:
                // The posted task reads the field when it runs, not the value captured here.
                encRate = data.getInt("encodeRate");
                Utils.postMainTask(new Runnable() {
                    @Override
                    public void run () {
                        qualitySeek.setProgress(encRate2Index(encRate));
                        // Persisting here means the next opening of this screen starts from the
                        // rate the service last reported.
                        spu.saveInt(KEY_SharedPreEncRate, encRate);
                    }
                });
                break;
            // connected device changed
            case PlayService.PEVT_DEVICE_STATE_CHANGED:
                final LHDCDevice dev = data.getParcelable("lhdcDevice");
                boolean devState = data.getBoolean("decstate");
                // A true "decstate" fills the labels from the device; false resets them to
                // "Unknown" and locks the slider.
                if (devState) {
                    Utils.postMainTask(new Runnable() {
                        @Override
                        public void run () {
                            qualitySeek.setEnabled(true);
                            TextView tv = findViewById(R.id.tvDeviceName);
                            tv.setText(dev.getDeviceName());
                            TextView tv1 = findViewById(R.id.tvMACAddr);
                            tv1.setText(dev.getBTAddr());
                            TextView tv2 = findViewById(R.id.tvFwVersion);
                            tv2.setText(dev.getFWVer());
                        }
                    });
                } else {
                    Utils.postMainTask(new Runnable() {
                        @Override
                        public void run () {
                            qualitySeek.setEnabled(false);
                            TextView tv = findViewById(R.id.tvDeviceName);
                            tv.setText("Unknown");
                            TextView tv1 = findViewById(R.id.tvMACAddr);
                            tv1.setText("Unknown");
                            TextView tv2 = findViewById(R.id.tvFwVersion);
                            tv2.setText("Unknown");
                        }
                    });
                }
                break;
        }
    }
}
