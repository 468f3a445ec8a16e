package com.syrafen.hdplayer;

import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.stubs.Host;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Runs the app as the phone would, on music a test makes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder whose files start() puts into the phone's Music. */
    protected File music() {
        return new File(tmp.getRoot(), "Music");
    }

    /** Starts MainActivity with the permissions allowed and lets it run for a while. */
    protected MainActivity start() throws Exception {
        Host.setUp(music().exists() ? music() : null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(1000);
        return main;
    }
}
