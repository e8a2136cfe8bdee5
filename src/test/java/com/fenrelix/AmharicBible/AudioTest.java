/*
 * Drives chapter audio end to end in Robolectric: the bottom bar's audio button, the book archive
 * download from a local AudioServer, and the MediaPlaybackService with its player fragment and
 * notification. host() stands in for Android's service launching: it creates the service on the
 * first queued start command, and destroys it once the service has stopped itself.
 * ShadowSessionRelay routes transport-control calls through reflection into the service's media
 * session callback. Tests read results from the service's MediaPlayer, the fragment's views and
 * the notification with id 1062.
 */
package com.fenrelix.AmharicBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenrelix.AmharicBible.AudioPlayer.MediaPlaybackService;
import com.fenrelix.AmharicBible.Fragments.MediaPlayerFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.TimeZone;

import audioserver.AudioServer;

/** Chapter audio as a user runs it: the bottom bar's audio button, the download, the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.ShadowSessionRelay.class)
public class AudioTest {

    /**
     * The host's part for media sessions: Android's session service hands a controller's transport
     * commands to the session's callback stub; Robolectric has no such service, so this does.
     */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowSessionRelay {
        /**
         * Precondition: MediaPlaybackService must already exist, because its mMediaSession field
         * is read through reflection. The stub's callback methods take the caller's package, pid
         * and uid first, so those three fill args before any command-specific values. Methods are
         * matched by name and parameter count, so a command with an extra value only reaches the
         * overload of that arity. A reflection failure is turned into an AssertionError, so the
         * test fails rather than silently missing the command.
         */
        private static void send(String command, Object... more) {
            MediaSessionCompat session = ReflectionHelpers.getField(MediaPlaybackService.getMediaPlaybackService(), "mMediaSession");
            Object stub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
            Object[] args = new Object[3 + more.length];
            args[0] = RuntimeEnvironment.getApplication().getPackageName();
            args[1] = Process.myPid();
            args[2] = Process.myUid();
            System.arraycopy(more, 0, args, 3, more.length);
            for (Method m : stub.getClass().getMethods()) {
                if (m.getName().equals(command) && m.getParameterCount() == args.length) {
                    try {
                        m.invoke(stub, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }

        /**
         * Each transport control forwards to the stub callback of matching name. seekTo adds its
         * position, which makes four arguments.
         */
        @Implementation protected void play() { send("onPlay"); }
        @Implementation protected void pause() { send("onPause"); }
        @Implementation protected void stop() { send("onStop"); }
        @Implementation protected void skipToNext() { send("onNext"); }
        @Implementation protected void skipToPrevious() { send("onPrevious"); }
        @Implementation protected void seekTo(long pos) { send("onSeekTo", pos); }
    }

    /**
     * The server, service and activity are per-test state; tearDown releases the server and the
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<MediaPlaybackService> service;
    private MainActivity main;

    @Before
    public void setUp() {
        // Granted up front so the audio button goes straight to download or playback.
        // aPermissionDeniedBeforeIsAskedForAgain overrides this by denying the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source reports a 60000 ms duration. The seek test depends on this when it
        // expects at least 30000 ms after seeking to the middle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's AudioServer.start.
        if (server != null) server.stop(0);
        if (service != null) service.destroy();
    }

    /** The bottom bar's audio button, then the host's part: it runs what the app started. */
    private void tapAudio() {
        main.findViewById(R.id.action_audio).performClick();
        host();
    }

    /** Lets the app run, creating MediaPlaybackService with each start command as Android would. */
    private void host() {
        // Twenty rounds of 50 ms let the app run for about a second, with queued start commands
        // delivered on each round.
        for (int i = 0; i < 20; i++) {
            StartApp.idle(50);
            // A service that called stopSelf is destroyed and dropped, so a later start command
            // builds a new instance, as Android would.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent intent;
            // Drains every queued start intent. The first intent also creates the service, and
            // each intent is then delivered to onStartCommand with start id 1.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MediaPlaybackService.class, intent).create();
                }
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    private MediaPlayerFragment player() {
        // The fragment is looked up by its class-name tag. One that is found but no longer added
        // counts as closed and yields null.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(MediaPlayerFragment.class.getName());
        return f != null && f.isAdded() ? (MediaPlayerFragment) f : null;
    }

    private String shown(int id) {
        return ((TextView) player().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player().getView().findViewById(id).performClick();
        host();
    }

    private Notification notification() {
        // Returns null when no notification with id 1062 is posted, which the stop test checks
        // after stopping.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1062);
    }

    @Test
    public void audioDownloadsTheBookThenPlaysTheReadersChapter() throws Exception {
        // The test starts the local server on port 8765 before the app, so the download has
        // somewhere to go.
        server = AudioServer.start(8765);
        main = StartApp.start();
        // Book 40, Matthew, is the book shown at start, so its archive is the one downloaded.
        File zip = new File(app.getFilesDir(), "40.zip");
        int size = AudioServer.archive("40.zip").length;

        main.findViewById(R.id.action_audio).performClick();
        View panel = main.findViewById(R.id.audio_download_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.audio_book_title)).getText().toString().contains("Matthew"));
        // The download runs off the main thread. This waits up to 200 × 50 ms, about 10 s, for the
        // file to reach the archive's full size.
        for (int i = 0; i < 200 && zip.length() < size; i++) Thread.sleep(50);
        Thread.sleep(200);
        ProgressBar progress = main.findViewById(R.id.zip_download_progress);
        int shownProgress = 0;
        // Runs the main looper one task at a time and keeps the highest progress seen. This
        // samples each posted progress update before the panel hides. The loop ends when the panel
        // goes away or the queue is empty.
        while (panel.getVisibility() == View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shownProgress = Math.max(shownProgress, progress.getProgress());
        }
        // The highest sampled value must be 100, meaning the bar showed the finished download.
        assertEquals(100, shownProgress);
        host();

        assertEquals(size, zip.length());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Playing", shown(R.id.audio_status));
        assertTrue(shown(R.id.audio_subtitle).endsWith(" 1 (Matthew)"));
        assertTrue(service.get().mediaPlayer().isPlaying());
        assertEquals(40, service.get().mListenItem.bookId());
        assertEquals(1, service.get().mListenItem.chapterId());
    }

    @Test
    public void missingArchiveShowsNoNetworkTryAndRemovesThePartialFile() throws Exception {
        // With these extra server arguments, the test expects the download of book 40 to fail.
        server = AudioServer.start(8765, 1, 66);
        main = StartApp.start();
        File zip = new File(app.getFilesDir(), "40.zip");
        // A 1000-byte file stands in place of a partial download. The failure path must delete it.
        Files.write(zip.toPath(), new byte[1000]);

        tapAudio();

        assertEquals(app.getString(R.string.no_network_try),
                ((TextView) main.findViewById(R.id.audio_book_title)).getText().toString());
        assertTrue(StartApp.texts(main.getWindow().getDecorView(), new StringBuilder()).toString().contains("Server Error"));
        assertFalse(zip.exists());
        assertNull(player());
    }

    @Test
    public void stopDownloadCancelsAndTheNextTapDownloadsAgain() throws Exception {
        server = AudioServer.start(8765);
        main = StartApp.start();

        main.findViewById(R.id.action_audio).performClick();
        // Stops the download right after it starts. The panel must hide and no player may open.
        main.findViewById(R.id.stop_download_button).performClick();
        host();
        assertEquals(View.GONE, main.findViewById(R.id.audio_download_container).getVisibility());
        assertNull(player());

        // A second tap shows the panel again, so cancelling left nothing that blocks a new
        // download.
        main.findViewById(R.id.action_audio).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.audio_download_container).getVisibility());
    }

    @Test
    public void downloadedBookPlaysPausesSkipsSeeksAndStops() throws Exception {
        // Writing the full archive beforehand makes the tap skip the download and play at once.
        Files.write(new File(app.getFilesDir(), "40.zip").toPath(), AudioServer.archive("40.zip"));
        main = StartApp.start();

        tapAudio();
        assertEquals(View.GONE, main.findViewById(R.id.audio_download_container).getVisibility());
        assertEquals("Playing", shown(R.id.audio_status));
        Notification n = notification();
        assertEquals("Amharic Bible: Matthew", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now Playing: Chapter 1", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's action order is fixed. Index 1 toggles between Pause and Play, as the
        // later checks of actions[1] show.
        assertEquals("Previous Pause Next Stop", n.actions[0].title + " " + n.actions[1].title + " "
                + n.actions[2].title + " " + n.actions[3].title);

        click(R.id.pauseMediaButton);
        assertEquals("Paused", shown(R.id.audio_status));
        assertFalse(service.get().mediaPlayer().isPlaying());
        assertEquals("Play", notification().actions[1].title);
        click(R.id.playMediaButton);
        assertTrue(service.get().mediaPlayer().isPlaying());

        SeekBar seekBar = player().getView().findViewById(R.id.audioSeekBar);
        // setProgress alone does not seek. The listener's onStopTrackingTouch is called directly,
        // as a finished drag would call it. The check expects progress 50 to land at 30000 ms or
        // later of the 60000 ms track.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host();
        assertTrue(service.get().mediaPlayer().getCurrentPosition() >= 30000);

        // Next moves to chapter 2. The service's item, the player subtitle and the notification
        // text must all follow.
        click(R.id.nextMediaButton);
        assertEquals(2, service.get().mListenItem.chapterId());
        assertTrue(shown(R.id.audio_subtitle).endsWith(" 2 (Matthew)"));
        assertEquals("Now Playing: Chapter 2", notification().extras.getString(Notification.EXTRA_TEXT));
        click(R.id.prevMediaButton);
        assertEquals(1, service.get().mListenItem.chapterId());
        assertTrue(service.get().mediaPlayer().isPlaying());

        // Kept because host() nulls the service field once the service stops itself. The final
        // check needs the stopped instance.
        MediaPlaybackService playing = service.get();
        click(R.id.stopMediaButton);
        assertNull(player());
        assertNull(notification());
        assertTrue(shadowOf(playing).isStoppedBySelf());
    }

    @Test
    public void clearOldFilesDeletesOtherBooksAfterConfirmation() throws Exception {
        File dir = app.getFilesDir();
        // Three archives are present, and only book 40 is in use.
        for (String name : new String[] {"01.zip", "40.zip", "66.zip"}) {
            Files.write(new File(dir, name).toPath(), AudioServer.archive(name));
        }
        main = StartApp.start();
        tapAudio();

        // The clear button is visible here. clearOldFilesStaysHiddenWithAmpleFreeSpace covers the
        // case where enough free space is reported and it stays hidden.
        assertEquals(View.VISIBLE, player().getView().findViewById(R.id.clear_old_files).getVisibility());
        click(R.id.clear_old_files);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The deletion happens only after the dialog's positive button is confirmed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host();

        assertFalse(new File(dir, "01.zip").exists());
        assertFalse(new File(dir, "66.zip").exists());
        // The archive of the book being played, 40, survives, and the player stays open.
        assertTrue(new File(dir, "40.zip").exists());
        assertNotNull(player());
    }

    /** Opens the player on the downloaded Matthew with "Playing" shown. */
    private void playDownloadedMatthew() throws Exception {
        Files.write(new File(app.getFilesDir(), "40.zip").toPath(), AudioServer.archive("40.zip"));
        main = StartApp.start();
        tapAudio();
        assertEquals("Playing", shown(R.id.audio_status));
    }

    private long screenReceivers() {
        // Counts the app's registered receivers whose filter includes SCREEN_ON.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)).count();
    }

    @Test
    public void reopenedPlayerKeepsPausedAudioPausedOverAPauseAndResumeWithOneScreenReceiver() throws Exception {
        playDownloadedMatthew();
        click(R.id.close_win_button);
        assertNull(player());
        tapAudio();                       // the service is already playing
        click(R.id.pauseMediaButton);
        assertEquals("Paused", shown(R.id.audio_status));

        // Takes the activity through pause, stop, start and resume, as leaving and returning to
        // the app would.
        StartApp.controller.pause().stop().start().resume();
        host();
        assertFalse(service.get().mediaPlayer().isPlaying());
        assertEquals("Paused", shown(R.id.audio_status));
        // Exactly one SCREEN_ON receiver must remain, so resuming does not register a second one.
        assertEquals(1, screenReceivers());
    }

    @Test
    public void timesOfAnHourOrMoreShowHoursWhateverTheTimeZone() throws Exception {
        // A duration of 3725000 ms is 1 h 2 min 5 s. A zone with a half-hour offset is set, and
        // the shown times must not shift by it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            playDownloadedMatthew();
            StartApp.idle(600);
            // The time is read after about 600 ms of play, so the elapsed time is still under ten
            // seconds.
            assertTrue(shown(R.id.currentTime), shown(R.id.currentTime).matches("0:0\\d"));
            // The remaining time is the duration minus the elapsed time, so it may read 01:02:xx
            // or just under. The regex allows 01:01 or 01:02 and an optional leading minus.
            assertTrue(shown(R.id.remainingTime), shown(R.id.remainingTime).matches("-?01:0[12]:\\d\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void clearOldFilesStaysHiddenWithAmpleFreeSpace() throws Exception {
        for (String name : new String[] {"01.zip", "66.zip"}) {
            Files.write(new File(app.getFilesDir(), name).toPath(), AudioServer.archive(name));
        }
        // Reports 600*1024 free and available blocks out of 1024*1024 for the data directory. The
        // test expects this to count as ample space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024 * 1024, 600 * 1024, 600 * 1024);
        playDownloadedMatthew();
        assertEquals(View.GONE, player().getView().findViewById(R.id.clear_old_files).getVisibility());
    }

    @Test
    public void audioFocusPausesAndResumesOnlyPlayingAudio() throws Exception {
        playDownloadedMatthew();
        // The service itself is the audio focus listener, so focus changes are delivered to it
        // directly.
        AudioManager.OnAudioFocusChangeListener focus = service.get();
        // A transient loss pauses playback, and the following gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.get().mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.get().mediaPlayer().isPlaying());

        // After the user pauses, later focus losses and gains must not start playback. Only audio
        // that was playing when focus was lost is resumed.
        click(R.id.pauseMediaButton);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host();
        assertFalse(service.get().mediaPlayer().isPlaying());
        assertEquals("Paused", shown(R.id.audio_status));
    }

    @Test
    public void unpluggedHeadphonesPauseAndPlayResumesWithNoHeadsetPlugged() throws Exception {
        // The sticky broadcast reports the headset unplugged (state 0) before the app starts, so
        // the app can read it when it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        playDownloadedMatthew();
        // A becoming-noisy broadcast pauses playback, and the notification switches its toggle to
        // Play.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host();
        assertFalse(service.get().mediaPlayer().isPlaying());
        assertEquals("Play", notification().actions[1].title);

        // Play must resume even though the sticky headset state still says unplugged.
        click(R.id.playMediaButton);
        assertTrue(service.get().mediaPlayer().isPlaying());
        assertEquals("Playing", shown(R.id.audio_status));
    }

    @Test
    public void aPermissionDeniedBeforeIsAskedForAgain() {
        // The permission is denied and the rationale flag set to true. A tap must then request the
        // permission again rather than give up.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = StartApp.start();
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.findViewById(R.id.action_audio).performClick();
        StartApp.idle(200);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
