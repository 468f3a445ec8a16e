/*
 * Runs the app's screens and PlayService against an LHDCReceiver paired over Bluetooth. The tests
 * cover the connection display, streaming, receiver buttons and volume, the bit-rate bar, the
 * session while in the background, and firmware upgrade offers, progress and failure. freshLib
 * clears LHDCLib's static handlers, instance, context and binding before each test, so each test
 * begins as a new process would. unpair powers the receiver off and waits for LHDCLib to report
 * Disconnected, so no link carries over to the next test. Most tests go through connect(), which
 * starts the app before pairing, and every wait on the app's threads is bounded by a timeout
 * through Host.idleUntil.
 */
package com.syrafen.hdplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrafen.hdplayer.activities.MainActivity;
import com.syrafen.hdplayer.activities.PlayService;
import com.syrafen.hdplayer.activities.PlayerActivity;
import com.syrafen.hdplayer.activities.SettingActivity;
import com.syrafen.lhdclib.LHDCConf;
import com.syrafen.lhdclib.LHDCDevice;
import com.syrafen.lhdclib.LHDCLib;
import com.syrafen.stubs.Host;
import com.syrafen.stubs.LHDCReceiver;
import com.syrafen.stubs.ShadowLHDCJNILib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the LHDC receiver, through the app's screens and services with the stand-in. */
public class LHDCTest extends PlaybackBase {
    protected static final String NAME = "LHDC Receiver";
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String MAKER = "Stand-in Audio";
    protected static final String MODEL = "RX-1";
    protected LHDCReceiver receiver;

    /** A new process: LHDCLib and the download path as they start. */
    @Before
    public void freshLib() {
        // Quitting each static handler's looper ends its thread, and nulling the field lets
        // LHDCLib build a new one.
        for (String h : new String[] {"backgroundTaskHandler", "taskHandler"}) {
            Handler handler = ReflectionHelpers.getStaticField(LHDCLib.class, h);
            if (handler != null) {
                handler.getLooper().quitSafely();
            }
            ReflectionHelpers.setStaticField(LHDCLib.class, h, null);
        }
        ReflectionHelpers.setStaticField(LHDCLib.class, "self", null);
        ReflectionHelpers.setStaticField(LHDCLib.class, "appContext", null);
        ReflectionHelpers.setStaticField(LHDCLib.class, "bound", false);
        // firmware() writes its images here, so the app looks for them where the test puts them.
        ReflectionHelpers.setStaticField(Constants.class, "downloadPath",
                Environment.getExternalStorageDirectory() + "/Download");
    }

    /** The receiver goes; the app's threads are let to hear of it before the next test. */
    @After
    public void unpair() {
        if (receiver != null) {
            receiver.powerOff();
        }
        // Also passes when no library instance exists; waits at most three seconds.
        Host.idleUntil(() -> LHDCLib.sharedLib() == null
                || LHDCLib.sharedLib().status == LHDCLib.LHDCStatus.Disconnected, 3000);
    }

    /**
     * Starts the app on these songs, then pairs the receiver, which switches on and connects, and
     * waits for the main screen to show it. (Paired before the app is up, the stand-in can connect
     * before the main screen has bound PlayService, whose first ask then gets the device without
     * its session's details, and the firmware check, made once, finds no version to compare.)
     */
    protected MainActivity connect(String... titles) throws Exception {
        main = startWith(titles);
        receiver = LHDCReceiver.pair(NAME, ADDRESS, MAKER, MODEL, "1.0.0");
        assertTrue(Host.idleUntil(() -> shows(R.drawable.ic_connected), 10000));
        return main;
    }

    /** Opens the main screen's menu and taps the item with that id; says whether it was there. */
    protected boolean menu(int id) {
        // Opens the More popup, then scans its items by id rather than position.
        main.findViewById(R.id.menu_more).performClick();
        Host.idle(100);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                tap(menu, i);
                return true;
            }
        }
        // A missing item leaves the popup dismissed, so a later check opens a fresh one.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return false;
    }

    /** A firmware image for the receiver's maker and model, of that version, in Download. */
    protected void firmware(String version, int size) throws IOException {
        File download = new File(Constants.downloadPath);
        assertTrue(download.isDirectory() || download.mkdirs());
        // A zero-filled payload of size bytes, wrapped with the receiver's own maker and model, so
        // the app treats it as firmware for this device.
        Files.write(new File(download, "fw-" + version + ".bin").toPath(),
                ShadowLHDCJNILib.makeFirmwareImage(MAKER, MODEL, version, new byte[size]));
    }

    /** The title of the alert dialog showing last, or null. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog with a custom title view yields text, so a dialog that uses a
        // plain title reads as null.
        View title = dialog == null || !dialog.isShowing() ? null
                : shadowOf(dialog).getCustomTitleView();
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    protected static boolean alertShows(String title) {
        return Host.idleUntil(() -> title.equals(alert()), 10000);
    }

    /** Taps that button of the alert dialog showing last. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(200);
    }

    /** Waits for the upgrade's progress to show. */
    protected static boolean upgrading() {
        return Host.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A progress dialog counts only while its message has the form "Firmware Upgrading
            // N%".
            return dialog instanceof ProgressDialog && dialog.isShowing() && String.valueOf(
                    shadowOf(dialog).getMessage()).matches("Firmware Upgrading \\d+%");
        }, 5000);
    }

    protected boolean shows(int connectionIcon) {
        return icon(main, R.id.ivConnection) == connectionIcon;
    }

    /** Presses the receiver's button and waits until the player is playing or not. */
    protected void press(int button, boolean playing) {
        receiver.pressButton(button);
        Host.idle(300);
        // The 300 ms idle lets the press travel to the service before polling isPlay.
        assertTrue(Host.idleUntil(() -> service().isPlay() == playing, 3000));
    }

    protected static HDPlayerApplication app() {
        return (HDPlayerApplication) RuntimeEnvironment.getApplication();
    }

    protected SettingActivity settings() {
        assertTrue(menu(R.id.settings));
        SettingActivity settings = next(main, SettingActivity.class);
        Host.idle(300);
        return settings;
    }

    @Test
    public void connectShowsTheReceiverOnMainAndSettings() throws Exception {
        connect();
        assertTrue(ShadowToast.showedToast("Device [" + NAME + "] Connected"));
        SettingActivity settings = settings();
        // The address arrives after the screen opens, so it is awaited; the other fields are read
        // once it shows.
        assertTrue(Host.idleUntil(() -> ADDRESS.equals(text(settings, R.id.tvMACAddr)), 5000));
        assertEquals(NAME, text(settings, R.id.tvDeviceName));
        assertEquals("1.0.0", text(settings, R.id.tvFwVersion));
        // The bar is enabled only with a receiver connected.
        assertTrue(((SeekBar) settings.findViewById(R.id.sbQualitySeek)).isEnabled());
        assertEquals("1.0", text(settings, R.id.tvVersion));
    }

    @Test
    public void playingStreamsToTheReceiverUntilItGoes() throws Exception {
        connect("Alpha", "Beta");
        tapSong(0);
        assertTrue(barShows("Alpha"));
        // More than 50 frames within five seconds shows that audio flows to the receiver.
        assertTrue(Host.idleUntil(() -> receiver.getFramesReceived() > 50, 5000));
        assertTrue(receiver.isStreaming());
        assertTrue(written.get() > 0); // the silence that keeps the phone's output going
        click(main, R.id.bottom_action_bar_play);
        // Pausing stops the stream; playing again must add 50 frames beyond the count taken at
        // that moment.
        assertTrue(Host.idleUntil(() -> !receiver.isStreaming(), 3000));
        click(main, R.id.bottom_action_bar_play);
        long frames = receiver.getFramesReceived();
        assertTrue(Host.idleUntil(() -> receiver.getFramesReceived() > frames + 50, 5000));

        click(main, R.id.bottom_action_bar_album_art);
        PlayerActivity nowPlaying = next(main, PlayerActivity.class);
        SettingActivity settings = settings();
        // The receiver goes while Now Playing and Settings are both open.
        receiver.powerOff();
        assertTrue(Host.idleUntil(() -> shows(R.drawable.ic_disconnected), 5000));
        assertTrue(ShadowToast.showedToast("Device [" + NAME + "] Disconnected"));
        // Playback continues on the phone once the receiver is gone.
        assertTrue(sounding());
        assertEquals("Unknown", text(settings, R.id.tvDeviceName));
        // The player screen closes itself when the device goes.
        assertTrue(nowPlaying.isFinishing());
    }

    @Test
    public void aStreamStartedWithNothingToSendWaitsForData() throws Exception {
        connect();
        // The phone's clock is well past the library's 5 s limit for a stream without data.
        assertTrue(Host.idleUntil(() -> SystemClock.uptimeMillis() > 6000, 10000));
        // Starts a stream with default settings and no song, so nothing is sent.
        LHDCLib.sharedLib().startStream(new LHDCConf());
        assertTrue(Host.idleUntil(receiver::isStreaming, 3000));
        Host.idle(1000);
        // After a further second with no data, the stream must still be open.
        assertTrue(receiver.isStreaming());
    }

    @Test
    public void aRefusedSessionLeavesTheReceiverConnected() throws Exception {
        connect();
        LHDCLib lib = LHDCLib.sharedLib();
        // As the library hears a refusal: the session message without the device's details.
        Class massage = Class.forName("com.syrafen.lhdclib.LHDCLib$LHDCLibMassage");
        // Calls the private sendMessage reflectively, since the message enum is not public.
        ReflectionHelpers.callInstanceMethod(lib, "sendMessage",
                ClassParameter.from(massage, Enum.valueOf(massage, "SessionOpenSuccess")),
                ClassParameter.from(Object.class, null));
        // The link must stay at Connected rather than dropping.
        assertTrue(Host.idleUntil(() -> lib.status == LHDCLib.LHDCStatus.Connected, 3000));
    }

    @Test
    public void theReceiverComingBackIsTheSameDevice() throws Exception {
        main = startWith();
        // A concurrent list, since the listener adds devices while the test's wait reads the list.
        List<LHDCDevice> seen = new CopyOnWriteArrayList<>();
        service().setEventListener((event, data) -> {
            if (event == PlayService.PEVT_DEVICE_STATE_CHANGED && data.getBoolean("decstate")) {
                seen.add(data.getParcelable("lhdcDevice"));
            }
        });
        receiver = LHDCReceiver.pair(NAME, ADDRESS, MAKER, MODEL, "1.0.0");
        assertTrue(Host.idleUntil(() -> !seen.isEmpty(), 10000));
        receiver.powerOff();
        assertTrue(Host.idleUntil(() -> shows(R.drawable.ic_disconnected), 5000));
        receiver.powerOn();
        // Compares references: the wait ends once a reconnect reports a device object that differs
        // from the first.
        assertTrue(Host.idleUntil(() -> seen.get(seen.size() - 1) != seen.get(0), 10000));
        // A single member of the set means every report is equal to the first, so the device is
        // the same.
        assertEquals(1, new HashSet<>(seen).size());
    }

    @Test
    public void volumeKeysSetTheReceiverAndItsChangeShowsTheDialog() throws Exception {
        connect();
        // The receiver starts at volume 50.
        assertTrue(Host.idleUntil(() -> app().getVolume() == 50, 3000));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Host.idle(100);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Keys sent to the open dialog step it by one, from 50 to 51, and the receiver follows.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(51, dialog.getProgress());
        assertTrue(Host.idleUntil(() -> receiver.getVolume() == 51, 3000));
        // The dialog closes by itself within four seconds of the last key.
        assertTrue(Host.idleUntil(() -> !dialog.isShowing(), 4000));

        // A change made on the receiver opens a new dialog showing its value.
        receiver.changeVolume(30);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 30, 3000));
    }

    @Test
    public void receiverButtonsDriveThePlayer() throws Exception {
        connect("Alpha", "Beta");
        tapSong(1);
        assertTrue(barShows("Beta"));
        // Seeking near the end of Beta, the last song, lets playback run out and stop.
        service().seek(4);
        assertTrue(Host.idleUntil(() -> !service().isPlay(), 4000));
        // PLAY after the queue has ended leaves the player stopped; the on-screen button restarts
        // it.
        press(LHDCLib.BTN_PLAY, false);
        click(main, R.id.bottom_action_bar_play);
        assertTrue(Host.idleUntil(() -> service().isPlay(), 3000));
        press(LHDCLib.BTN_NEXT, true);
        assertTrue(barShows("Beta"));
        press(LHDCLib.BTN_PREV, true);
        assertTrue(barShows("Alpha"));
        press(LHDCLib.BTN_PAUSE, false);
        assertTrue(Host.idleUntil(() -> !receiver.isStreaming(), 3000));
        press(LHDCLib.BTN_PLAY, true);
        assertTrue(Host.idleUntil(receiver::isStreaming, 3000));
        press(LHDCLib.BTN_PLAY_PAUSE, false);
        press(LHDCLib.BTN_PLAY_PAUSE, true);
    }

    @Test
    public void qualityBarSetsTheBitRateAndKeepsIt() throws Exception {
        connect();
        SettingActivity settings = settings();
        SeekBar bar = settings.findViewById(R.id.sbQualitySeek);
        assertTrue(Host.idleUntil(bar::isEnabled, 3000));
        // Bar positions 0 to 3 map to these rates, and positions 2 and 3 also raise the quality
        // prompt.
        int[] rates = {400, 600, 900, 1200};
        for (int i = 0; i < rates.length; i++) {
            bar.setProgress(i);
            Host.idle(300);
            assertEquals(rates[i], ShadowLHDCJNILib.getBitRate());
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(i >= 2, prompt != null && prompt.isShowing());
            if (prompt != null) {
                assertEquals(settings.getString(R.string.prompt_quality),
                        shadowOf(prompt).getMessage());
                prompt.dismiss();
            }
        }
        settings.finish();
        SettingActivity again = settings();
        // A reopened Settings shows the last position, and the rate remains 1200.
        assertEquals(3, ((SeekBar) again.findViewById(R.id.sbQualitySeek)).getProgress());
        assertEquals(1200, ShadowLHDCJNILib.getBitRate());
    }

    @Test
    public void sessionClosesInTheBackgroundOnlyWhenNothingPlays() throws Exception {
        connect("Alpha");
        assertTrue(Host.idleUntil(receiver::isSessionOpen, 3000));
        // In the background with nothing playing, the session closes; coming back opens it again.
        mainScreen.pause().stop();
        assertTrue(Host.idleUntil(() -> !receiver.isSessionOpen(), 3000));
        mainScreen.start().resume();
        assertTrue(Host.idleUntil(receiver::isSessionOpen, 3000));

        tapSong(0);
        assertTrue(Host.idleUntil(receiver::isStreaming, 5000));
        // While streaming, going to the background keeps the stream running.
        mainScreen.pause().stop();
        Host.idle(500);
        assertTrue(receiver.isStreaming());
        mainScreen.start().resume();
    }

    @Test
    public void testStreamResultArrivesAsThroughput() throws Exception {
        connect();
        AtomicInteger throughput = new AtomicInteger();
        service().setEventListener((event, data) -> {
            if (event == PlayService.PEVT_THROUGHPUT_UPDATE) {
                throughput.set(data.getInt("throughput"));
            }
        });
        LHDCLib.sharedLib().startTestStream();
        // The test stream's result reaches listeners as a throughput event greater than zero.
        assertTrue(Host.idleUntil(() -> throughput.get() > 0, 5000));
    }

    @Test
    public void newerFirmwareInDownloadIsOfferedAndUpgradesTheReceiver() throws Exception {
        // Version 1.1.0 is newer than the receiver's 1.0.0, so the offer appears as soon as it
        // connects.
        firmware("1.1.0", 8000);
        connect();
        String offer = "Upgrade " + NAME + ", now!";
        assertTrue(alertShows(offer));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining keeps the offer in the menu, and the menu shows the same dialog.
        assertTrue(menu(R.id.fwupgrade));
        assertEquals(offer, alert());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(upgrading());
        assertTrue(alertShows(main.getString(R.string.upgrade_finished)));
        // After the upgrade, the receiver reports the new version and has reopened its session.
        assertTrue(Host.idleUntil(() -> "1.1.0".equals(receiver.getFirmwareVersion())
                && receiver.isSessionOpen(), 5000));
        SettingActivity settings = settings();
        assertTrue(Host.idleUntil(() -> "1.1.0".equals(text(settings, R.id.tvFwVersion)), 5000));
        // With the receiver up to date, the menu no longer has the upgrade item.
        assertFalse(menu(R.id.fwupgrade));
    }

    /** Connects the receiver with newer firmware in Download and accepts the upgrade offered. */
    private void acceptUpgrade() throws Exception {
        firmware("1.1.0", 8000);
        connect();
        assertTrue(alertShows("Upgrade " + NAME + ", now!"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(upgrading());
    }

    /** A main screen opened anew while the receiver upgrades takes the progress on to the end. */
    @Test
    public void aMainScreenOpenedDuringTheUpgradeShowsItsEnd() throws Exception {
        acceptUpgrade();
        // Replaces the main screen while the upgrade runs.
        mainScreen.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(alertShows(main.getString(R.string.upgrade_finished)));
    }

    @Test
    public void cutOffUpgradeFailsKeepsTheOfferAndTheCrashedReceiverIsAsked() throws Exception {
        acceptUpgrade();
        // Cutting power mid-upgrade fails it.
        receiver.powerOff();
        assertTrue(alertShows(main.getString(R.string.upgrade_failed)));
        receiver.powerOn();
        // On return the receiver reports itself crashed, and its name gains a leading "*" in the
        // app's dialogs.
        assertTrue(alertShows("The device need upgrade!"));
        assertEquals("*" + NAME + " is crashed, please upgrade it again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(menu(R.id.fwupgrade));
        assertEquals("Upgrade *" + NAME + ", now!", alert());
        // The failed upgrade leaves the old version in place.
        assertEquals("1.0.0", receiver.getFirmwareVersion());
    }

    /**
     * The receiver's reset gives the first credit, and its credits as it plays give the rest: the
     * app sends no faster than the receiver plays (96000 Hz, 512 samples a frame) and keeps on.
     */
    @Test
    public void streamKeepsToTheReceiversFrameCredit() throws Exception {
        connect("Alpha");
        tapSong(0);
        assertTrue(Host.idleUntil(() -> receiver.getFramesReceived() > 0, 5000));
        long from = receiver.getFramesReceived();
        long start = System.currentTimeMillis();
        Host.idle(2000);
        long frames = receiver.getFramesReceived() - from;
        long elapsed = System.currentTimeMillis() - start;
        // More than 64 frames in two seconds shows sending carries on past the first credit.
        assertTrue(frames > 64);
        // Worked example: 2000 ms at 96000 / 512 = 187.5 frames a second gives 375, plus 48 frames
        // of slack, for a bound of 423.
        assertTrue(frames <= elapsed * 96000 / 512 / 1000 + 32 + 16);
    }

    @Test
    public void firmwareVersionsCompareSegmentBySegment() {
        MainActivity activity = new MainActivity();
        // Each pair is current then offered. {"1.9", "1.10"} shows segments compare as numbers,
        // not text, and a null current version never counts as older.
        String[][] newer = {{"1.2.3", "1.3.0"}, {"1.9", "1.10"}, {"2", "3"}, {"2", "2.1"}};
        String[][] notNewer = {{"1.3", "1.3"}, {"1.3.1", "1.2.9"}, {"1.2", "1.2.1"}, {"2", "1.5"},
                {"2.0", "3"}, {null, "1.0"}};
        for (String[] v : newer) {
            assertTrue(v[0] + " < " + v[1], compare(activity, v[0], v[1]));
        }
        for (String[] v : notNewer) {
            assertFalse(v[0] + " !< " + v[1], compare(activity, v[0], v[1]));
        }
    }

    private static boolean compare(MainActivity activity, String current, String offered) {
        // Calls the activity's private compareVersion reflectively; true means the offered version
        // counts as newer.
        return ReflectionHelpers.callInstanceMethod(activity, "compareVersion",
                ClassParameter.from(String.class, current),
                ClassParameter.from(String.class, offered));
    }
}
