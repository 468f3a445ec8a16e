package com.syrafen.hdplayer;

import android.app.Application;
import android.content.Intent;

import com.syrafen.hdplayer.SVAudioKit.SVAStream;
import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.PlayService;
import com.syrafen.hdplayer.database.ScanService;
import com.syrafen.stubs.Host;
import com.syrafen.stubs.HostContextImpl;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Runs the app as the phone would, on music a test makes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The main screen start() opened, for driving its lifecycle. */
    protected ActivityController<MainActivity> mainScreen;

    /** The folder whose files start() puts into the phone's Music. */
    protected File music() {
        return new File(tmp.getRoot(), "Music");
    }

    /** Starts MainActivity with the permissions allowed and lets it run for a while. */
    protected MainActivity start() throws Exception {
        Host.setUp(music().exists() ? music() : null);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(1000);
        return mainScreen.get();
    }

    /**
     * Ends what the app left running, as the end of its process would: the output thread, the
     * audio focus it holds and the scan's file watches are shared by every test in this JVM.
     */
    @After
    public void endPlayback() {
        Application app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, ScanService.class));
        PlayService service = HostContextImpl.service(PlayService.class);
        if (service != null) {
            service.stop();
            service.stopStream();
        }
        ReflectionHelpers.setStaticField(SVAStream.class, "audioFocus", 0);
    }
}
