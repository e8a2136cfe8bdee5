/*
 * Plays Bible chapter audio in the background from zip archives: either one downloaded zip per
 * book in internal storage, or the APK expansion file, depending on the saved audioFileSource
 * setting. Start intents with action strings, notification buttons and media button events all
 * reach the MediaSessionCompat callback, which drives processPlayRequest, processPauseRequest,
 * processStopRequest and the chapter skips. Loading a chapter resets the MediaPlayer, hands it a
 * slice of the zip and prepares it asynchronously; onPrepared then starts it once audio focus
 * allows. The integer audioState, the focus state and the player are shared by every path, and a
 * play request does nothing until a Load command or an earlier load has created the player. The UI
 * is informed through local broadcasts, with a progress broadcast every 500 ms while playing, and
 * a finished chapter loads the next one until the list ends or its archive is missing.
 */
package com.fenrelix.AmharicBible.AudioPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnErrorListener {

    /**
     * Set in onCreate so other components can reach the running service through
     * getMediaPlaybackService; it is null until the first onCreate.
     */
    private static MediaPlaybackService mAudioService;
    /**
     * The progress timer's handler and runnable are static, so whichever instance last started the
     * timer owns them. stopUpdateViewTimer clears both, and the runnable stops re-posting itself
     * once either is null.
     */
    private static Handler mHandler;
    private static Runnable mRunnable;

    /**
     * Playback state as this class sets it: 1 after a stop or before a new load, 8 once
     * prepareAsync has been called, 3 when the player is prepared or started, and 2 after a pause.
     * Several methods branch on these exact values, so any new value must be handled in all of
     * them.
     */
    public int audioState = 1;

    private LocalBroadcastManager mBroadcasterManager = null;

    private static final int timerTickLength = 500;
    /**
     * Read once in onCreate. AUDIO_FILE_SOURCE_OBB selects the expansion file; any other value
     * selects the per-book zips downloaded into internal storage.
     */
    private int mAudioFileType = Constants.AUDIO_FILE_SOURCE_NONE;
    /**
     * Starts without focus, so the first play request asks the AudioManager; only Focused lets
     * requestAudioFocus skip the request.
     */
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /** Set when a focus loss pauses playback, so that the next gain resumes it. */
    private boolean mPlayOnFocusGain = false;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set in onPrepared and cleared only in onDestroy; it is sent as the isLoaded extra of
     * progress broadcasts.
     */
    private boolean isPrepared_ = false;
    /**
     * True after a Load command, and false again once processReleaseRequest has released the
     * player.
     */
    private boolean serviceInitialized = false;

    private MediaSessionCompat mMediaSession;
    private MediaControllerCompat mMediaController;
    /**
     * The chapter being played or last loaded; chapter skips, completion and the notification text
     * all read it.
     */
    public BibleAudioItem mListenItem;
    /**
     * Chapter named by the bookId and chapterId extras of the latest start intent, and cleared at
     * the start of every onStartCommand. onPlay and a headset plug pass it to processPlayRequest,
     * where null means the current chapter.
     */
    private BibleAudioItem mIntentAudioItem;
    /**
     * Book and chapter numbers last requested by an intent or loaded by playNextChapter.
     */
    private int mBookId = 40;
    private int mChapterId = 1;

    /**
     * Returns the instance stored by onCreate, or null if no service has been created yet.
     */
    public static MediaPlaybackService getMediaPlaybackService() {
        return mAudioService;
    }
    public MediaPlayer mediaPlayer() { return mMediaPlayer; }
    public boolean isPrepared() { return isPrepared_; }
    public boolean playbackServiceInitialized() { return serviceInitialized; }

    /**
     * Player volume, as a fraction of full, used while another app holds transient focus that
     * allows ducking.
     */
    private static final float DUCK_VOLUME = 0.3f;

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioService = this;
        mAudioFileType = new UserData(getApplicationContext()).getInt("audioFileSource");
        mBroadcasterManager = LocalBroadcastManager.getInstance(this);
        // The session has to be set up before the first buildNotification call, which returns
        // early without a session and needs mMediaController for its content intent.
        initializeMediaSession();

        // The first notification offers Play and, through startForeground in buildNotification,
        // puts the service in the foreground right away.
        NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_play, "Play", Constants.AudioActionPlay);
        buildNotification(action);
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ){
        super.onTaskRemoved( rootIntent );
        // Swiping the app away ends the service; onDestroy then releases the player, the session
        // and the receivers.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every command so a chapter from an earlier intent is not replayed by a later
        // play command; only an intent carrying both extras sets it again.
        mIntentAudioItem = null;
        if( intent != null && intent.getAction() != null ) {
            final String action = intent.getAction();

            if (intent.hasExtra("bookId") && intent.hasExtra("chapterId")) {
                // The defaults are used only if an extra exists but is not an int, since both keys
                // were checked first.
                mBookId = intent.getIntExtra("bookId", 43);
                mChapterId = intent.getIntExtra("chapterId", 3);
                mIntentAudioItem = BibleAudioItem.newInstance(mBookId, mChapterId);
            }

            // Media button intents are turned into session callbacks here; for the app's own
            // action strings this call does nothing, and the switches below handle them.
            MediaButtonReceiver.handleIntent(mMediaSession, intent);

            // The action string is first mapped to a number, and the number then picks a transport
            // control, so each command reaches mMediaSessionCallback just as a media button would.
            // Any other action, including the media button action, maps to -1 and is ignored.
            int actionIntValue;
            switch (action) {
                case Constants.AudioActionLoad:
                    actionIntValue = 0;
                    break;
                case Constants.AudioActionPlay:
                    actionIntValue = 1;
                    break;
                case Constants.AudioActionPause:
                    actionIntValue = 2;
                    break;
                case Constants.AudioActionNext:
                    actionIntValue = 3;
                    break;
                case Constants.AudioActionPrevious:
                    actionIntValue = 4;
                    break;
                case Constants.AudioActionStop:
                    actionIntValue = 5;
                    break;
                case Constants.AudioActionRelease:
                    actionIntValue = 6;
                    break;
                case Constants.AudioSetProgress:
                    actionIntValue = 7;
                    break;
                default:
                    actionIntValue = -1;
                    break;
            }

            switch (actionIntValue) {
                case 0:
                    // Load uses the current chapter, not the one in the intent extras; it only
                    // creates the player and never starts playback.
                    onLoadCommand(mListenItem);
                    break;
                case 1:
                    mMediaController.getTransportControls().play();
                    break;
                case 2:
                    mMediaController.getTransportControls().pause();
                    break;
                case 3:
                    mMediaController.getTransportControls().skipToNext();
                    break;
                case 4:
                    mMediaController.getTransportControls().skipToPrevious();
                    break;
                case 5:
                // Stop and Release both end in onStop, which only stops playback when audioState
                // is 2 or 3.
                case 6:
                    mMediaController.getTransportControls().stop();
                    break;
                case 7:
                    // The progress extra is a percentage of the chapter; onSeekTo hands it to
                    // onSetProgressCommand, which converts it to milliseconds. A missing extra
                    // seeks to the start.
                    int percent = intent.getIntExtra("progress", 0);
                    mMediaController.getTransportControls().seekTo(percent);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Points the player at one entry inside an opened zip and starts preparing it; it returns
     * false on any failure so the caller stops playback. The entry comes back as a file descriptor
     * with an offset and a length, so the player reads the audio in place without extracting it.
     */
    private boolean playBookChapterFromZipResource(ZipResourceFile zipFile) {

        AssetFileDescriptor assetFDesc;
        if( mListenItem != null && zipFile != null ) {
            assetFDesc = zipFile.getAssetFileDescriptor(mListenItem.path);
        } else {
            assetFDesc = null;
        }

        // A null descriptor covers a missing item, a missing zip, or an entry the zip cannot give
        // as a descriptor. The toast names the book and chapter when one is known.
        if (assetFDesc == null) {
            final String msgText;
            if (mListenItem != null) {
                msgText = "There is a problem with this audio file. Please let the developer know: " + ((BibleApp) getApplication()).getBookFromMasterList(mListenItem.bookId()).title + " chapter " + mListenItem.chapterId();
            } else {
                msgText = "There is a problem with this audio file. Please let the developer know";
            }
            BibleApp.showToast(msgText);
            return false;
        } else {
            try {
                // The offset and declared length limit the player to this entry's bytes within the
                // archive file.
                mMediaPlayer.setDataSource(assetFDesc.getFileDescriptor(), assetFDesc.getStartOffset(), assetFDesc.getDeclaredLength());
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                closeQuietly(assetFDesc);
                return false;
            }

            try {
                // Preparation finishes later in onPrepared, which starts the chapter.
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException ex) {
                closeQuietly(assetFDesc);
                return false;
            }

            // Marks the chapter as loading; playNextChapter checks that the state is no longer 1.
            audioState = 8;
            try {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned. A failing close still reports false, and the caller then stops
                // playback.
                assetFDesc.close();
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Used on failure paths, where the false result already reports the problem and a close error
     * adds nothing.
     */
    private static void closeQuietly(AssetFileDescriptor assetFDesc) {
        try {
            assetFDesc.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Audio is stored as one zip per book, so every chapter of a book maps to the same path.
     * Returns null when the item is null or that zip is not on disk.
     */
    private String getDownloadedFilePath(BibleAudioItem audioItem) {

        if (audioItem == null) return null;

        String audioZipFileName = BibleAudioItem.remoteAudioResourceName(audioItem.bookId());
        String audioFilePath = BibleApp.internalAudioStoragePath() + audioZipFileName;
        if (new File(audioFilePath).exists()) return audioFilePath;
        else return null;
    }

    /**
     * Decides whether a chapter can be loaded before a skip or after completion. A null item gives
     * false, which the callers turn into a stop.
     */
    private boolean downloadedFilePathAvailable(BibleAudioItem audioItem) {

        if (audioItem == null) return false;
        if( mAudioFileType == Constants.AUDIO_FILE_SOURCE_OBB ) return true;  // assumes that all the audio files are available

        String audioZipFileName = BibleAudioItem.remoteAudioResourceName(audioItem.bookId());
        String audioFilePath = BibleApp.internalAudioStoragePath() + audioZipFileName;
        return new File(audioFilePath).exists();
    }

    /**
     * A missing zip stops playback without a toast; an unreadable zip or entry shows a toast and
     * then stops. Either way audioState ends at 1, which playNextChapter checks.
     */
    private void playBookChapterFromDownloadedFile() {
        final String audioFilePath = getDownloadedFilePath(mListenItem);
        if( audioFilePath == null ) {
            processStopRequest(true);
            return;
        }

        boolean bSuccess = false;
        try {
            ZipResourceFile zipFile = APKExpansionSupport.getResourceZipFile(new String[] { audioFilePath });
            bSuccess = playBookChapterFromZipResource(zipFile);
        } catch (IOException e) {
            bSuccess = false;
        }

        if (!bSuccess) {
            BibleApp.showToast("Failed to find audio file");
            processStopRequest(true);
        }
    }

    /**
     * Opens the main expansion file of version EXPANSION_FILE_VERSION with no patch file (patch
     * version 0) and plays the current chapter from it; on failure it shows a toast and forces a
     * stop.
     */
    private void playBookChapterFromObbFile() {

        boolean bSuccess = false;
        try {
            ZipResourceFile zipFile = APKExpansionSupport.getAPKExpansionZipFile(this, Constants.EXPANSION_FILE_VERSION, 0);
            bSuccess = playBookChapterFromZipResource(zipFile);
        } catch (IOException e) {
            bSuccess = false;
        }

        if (!bSuccess) {
            BibleApp.showToast("Failed to find audio file");
            processStopRequest(true);
        }
    }

    /**
     * Loads audioItem from scratch: it resets or creates the player, sets its audio attributes
     * (which must happen before preparing), and opens the chapter from the configured source. It
     * is also the path for playing after a stop, since processPlayRequest sends state 1 here.
     */
    private void playNextChapter(BibleAudioItem audioItem) {

        // Set to 1 first so the check after loading can tell success, where
        // playBookChapterFromZipResource sets 8, from failure, where the state stays 1.
        audioState = 1;
        processStopRequest(false);
        createMediaPlayerIfNeeded();
        setAudioStreamType();
        mListenItem = audioItem;
        mBookId = mListenItem.bookId();
        mChapterId = mListenItem.mChapterId;
        if( mAudioFileType == Constants.AUDIO_FILE_SOURCE_OBB ) {
            playBookChapterFromObbFile();
        }
        else {
            playBookChapterFromDownloadedFile();
        }
        // A chapter that could not be opened has already stopped the service (state 1).
        if (audioState == 1) return;

        // Announces the new chapter to the UI while it prepares; onPrepared moves the state to 3.
        audioState = 8;
        sendMediaPlaybackBroadcast(Constants.AudioActionPlay);
    }

    /**
     * Attributes, or the stream type before Lollipop, mark the audio as media so it follows the
     * media volume. A failure on old versions is ignored.
     */
    private void setAudioStreamType() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes aAttribs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

            mMediaPlayer.setAudioAttributes(aAttribs);
        } else {
            try {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception ex) { }
        }
    }

    /**
     * Restarts the chapter if more than 5 whole seconds have played, and otherwise moves to the
     * previous chapter. Integer division truncates: at 5999 ms the position counts as 5 s and the
     * previous chapter is loaded, while at 6000 ms it counts as 6 s and playback jumps to the
     * start.
     */
    private void processPreviousChapterRequest() {

        if( mListenItem == null || mMediaPlayer == null ) return;

        int currentPosInSecs = mMediaPlayer.getCurrentPosition()/1000;
        if( currentPosInSecs > 5 ) {
            mMediaPlayer.seekTo(0);
            return;
        }

        BibleAudioItem previousItem = BibleAudioItem.getPreviousAudioItem(mListenItem);
        if( downloadedFilePathAvailable(previousItem) ) {
            // Pausing first matters: processPlayRequest only rebroadcasts Play while the player is
            // playing, so without the pause the new chapter would not load.
            if( mMediaPlayer.isPlaying() ) mediaPlayer().pause();
            processPlayRequest(previousItem);
        }
        else {
            // If there is no previous chapter, or its zip is not present, playback ends.
            processStopRequest(true);
        }
    }

    /**
     * Same as the previous-chapter path without the restart rule: pause so processPlayRequest
     * loads the new item, or force a stop if it cannot be loaded.
     */
    private void processNextChapterRequest() {

        if( mListenItem == null || mMediaPlayer == null ) return;
        BibleAudioItem nextItem = BibleAudioItem.getNextAudioItem(mListenItem);
        if( downloadedFilePathAvailable(nextItem) ) {
            if( mMediaPlayer.isPlaying() ) mediaPlayer().pause();
            processPlayRequest(nextItem);
        }
        else {
            processStopRequest(true);
        }
    }

    @Nullable @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once prepareAsync finishes. The state becomes 3 before configAndStartMediaPlayer, so
     * even if that call pauses for lack of focus, a later focus gain sees 3 and starts the
     * chapter.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        audioState = 3;
        isPrepared_ = true;
        sendUpdateProgressViewBroadcast();
        configAndStartMediaPlayer();
    }

    /**
     * Converts a percentage into a position: with a 180000 ms chapter and 25, newMarkInMs is
     * 180000 × 0.25 = 45000. Dividing by 100.0 keeps the fraction; int division would turn any
     * value under 100 into zero.
     */
    private void onSetProgressCommand(int percent) {

        if (mMediaPlayer == null) return;

        double dAudioDuration = mMediaPlayer.getDuration();
        double pVal = percent;
        int newMarkInMs = (int) (dAudioDuration * (pVal / 100.0));
        mMediaPlayer.seekTo(newMarkInMs);
    }

    /**
     * Tells the UI whether a chapter is loaded and playing. It sends nothing when there is no
     * player, so it must run before the player is released.
     */
    private void sendUpdateProgressViewBroadcast() {
        if (mMediaPlayer == null) return;

        final boolean currentIsPlaying = mMediaPlayer.isPlaying();
        final boolean currentIsLoaded = isPrepared_;

        Intent intent = new Intent(Constants.AudioUpdateProgress);
        intent.putExtra("command", Constants.updateViewCommand);
        intent.putExtra("isLoaded", currentIsLoaded );
        intent.putExtra("isPlaying", currentIsPlaying );
        mBroadcasterManager.sendBroadcast(intent);
    }

    /**
     * Starts or resumes audioItem, or the current chapter when it is null, after audio focus is
     * granted. If already playing, only Play is rebroadcast; in state 1 or for a different
     * chapter, the chapter is loaded anew; if paused on the same chapter, the prepared player
     * resumes. While the chapter is still preparing (state 8), nothing is started.
     */
    private void processPlayRequest(BibleAudioItem audioItem) {

        // If focus is refused, the request ends here with no notification change.
        if (!requestAudioFocus()) {
            return;
        }
        // After a stop has released the player, play does nothing until a Load command creates a
        // new one.
        if (mMediaPlayer == null) return;
        if (audioItem == null && mListenItem != null) {
            audioItem = mListenItem;
        }

        if(audioItem != null){
            if (mMediaPlayer.isPlaying()) {
                sendMediaPlaybackBroadcast(Constants.AudioActionPlay);
                return;
            } else if (audioState == 1 || !audioItem.equals(mListenItem)) {
                playNextChapter(audioItem);
            } else if (audioState == 2 && audioItem.equals(mListenItem)) {
                audioState = 3;
                configAndStartMediaPlayer();
                sendMediaPlaybackBroadcast(Constants.AudioActionPlay);
            }
        }

        // Every request that passes the two checks above leaves a notification with a Pause
        // button, even when no branch ran.
        NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", Constants.AudioActionPause);
        buildNotification(action);
    }

    /**
     * Pauses a playing chapter, marks it 2 so the next play resumes it, switches the notification
     * to Play and stops the progress timer. In both branches the UI gets a progress update and a
     * Pause broadcast.
     */
    private void processPauseRequest() {

        if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
            audioState = 2;
            mMediaPlayer.pause();
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_play, "Play", Constants.AudioActionPlay);
            buildNotification(action);
            // Called with false, it keeps the player and only stops the timer and sends a progress
            // update.
            processReleaseRequest(false);
        }
        else {
            stopUpdateViewTimer();
            sendUpdateProgressViewBroadcast();
        }

        sendMediaPlaybackBroadcast(Constants.AudioActionPause);
    }

    /**
     * Moves to the next chapter when one exists and its audio can be found, and otherwise stops;
     * at the end of the list the UI also gets AudioOnCompletion.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        BibleAudioItem nextItem = BibleAudioItem.getNextAudioItem(mListenItem);
        if(nextItem != null){
            mListenItem = nextItem;
            // The finished player is reset so playNextChapter can load the next entry; mListenItem
            // already points at that chapter even if the check below then stops.
            mMediaPlayer.reset();
            if( !downloadedFilePathAvailable(mListenItem) ) {
                processStopRequest(true);
                return;
            }
            playNextChapter(mListenItem);

            // Setup notification for the new audio item in the list
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", Constants.AudioActionPause);
            buildNotification(action);

        } else {
            processStopRequest(true);
            broadcastStoppedPlaying();
        }
    }

    /**
     * Prepares the service for playback without starting it. It adopts audioItem if it differs,
     * and on first use creates the player with its listeners and a partial wake lock that keeps
     * the CPU running while audio plays. If a player already exists, it only reports progress.
     */
    private void onLoadCommand(BibleAudioItem audioItem) {
        serviceInitialized = true;
        if (audioItem != null && !audioItem.equals(mListenItem)) {
            mListenItem = audioItem;
        }
        if( mMediaPlayer == null) {
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_play, "Play", Constants.AudioActionPlay);
            buildNotification(action);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.reset();
            setAudioStreamType();
        }
        else {
            // Just send the current update UI progress message
            sendUpdateProgressViewBroadcast();
        }
    }

    /**
     * A reset returns an existing player to the idle state, which setDataSource requires; a new
     * player is already idle.
     */
    private void createMediaPlayerIfNeeded() {

        if( mMediaPlayer == null ){
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }
        else {
            mMediaPlayer.reset();
        }
    }

    /**
     * An unforced stop only acts while playing or paused; a forced stop acts in any state,
     * including while preparing. The state is set to 1 first, so playNextChapter can see that
     * loading failed; then the notification is removed, the player released, focus given up and
     * the service stopped.
     */
    private void processStopRequest(boolean force) {

        if (audioState == 3 || audioState == 2 || force == true) {
            audioState = 1;

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }

            // INT_NOTIFICATION_ID is the id that buildNotification uses for notify and
            // startForeground, so every cancel must use the same number.
            NotificationManagerCompat.from(this).cancel( Constants.INT_NOTIFICATION_ID );

            processReleaseRequest(true);
            abandonAudioFocus();
            stopSelf();

            // Broadcast after the release, so a UI reacting to it already finds mediaPlayer()
            // returning null.
            sendMediaPlaybackBroadcast(Constants.AudioActionStop);

            // The session may already have been released by onUnbind or onDestroy, hence the null
            // check.
            if (mMediaSession != null) {
                mMediaSession.setActive(false);
            }
        }
    }

    /**
     * Both forms stop the progress timer and send a last progress update while the player still
     * exists. With releaseAll, the notification leaves the foreground, the player is freed and set
     * to null, and a new Load command is needed before playing again.
     */
    private void processReleaseRequest(boolean releaseAll) {
        stopUpdateViewTimer();
        sendUpdateProgressViewBroadcast();
        if( releaseAll && mMediaPlayer != null ) {
            // stopForeground(true) also removes the foreground notification.
            stopForeground(true);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            serviceInitialized = false;

            NotificationManagerCompat.from(this).cancel( Constants.INT_NOTIFICATION_ID );
            stopSelf();
        }
    }

    /**
     * Tears down in order: the session first, then the receivers onPlay registered, then the
     * player and focus, and finally it tells the UI that playback ended.
     */
    @Override
    public void onDestroy() {
        audioState = 1;
        isPrepared_ = false;
        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }

        // The flags record which receivers onPlay managed to register; unregistering one that is
        // not registered throws, and that is caught.
        if(bReceiverRegistered) {
            try {
                unregisterReceiver(mNoisyAudioReceiver);
            } catch (Exception ex) { }
        }
        if( bMusicReceiverRegistered ) {
            try {
                unregisterReceiver(mMusicIntentReceiver);
            } catch (Exception ex) { }
        }
        bReceiverRegistered = false;
        bMusicReceiverRegistered = false;

        NotificationManagerCompat.from(this).cancel( Constants.INT_NOTIFICATION_ID );

        processReleaseRequest(true);
        abandonAudioFocus();
        broadcastStoppedPlaying();
    }

    /**
     * Clearing the static fields also ends a tick that is already running, because the runnable
     * re-posts itself only while both fields are non-null.
     */
    private void stopUpdateViewTimer() {
        if( mHandler != null && mRunnable != null ) mHandler.removeCallbacks(mRunnable);
        mHandler = null;
        mRunnable = null;
    }

    /**
     * Reports progress every 500 ms on the looper of the calling thread; the timer ends when the
     * player is gone or stopUpdateViewTimer runs.
     */
    private void setupUpdateViewTimer() {
        if( mMediaPlayer == null ) return;

        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {

                if (mMediaPlayer == null) return;
                sendUpdateProgressViewBroadcast();

                if( mHandler != null && mRunnable != null ) mHandler.postDelayed(this, timerTickLength);
            }
        };
        mHandler.postDelayed(mRunnable, timerTickLength);
    }

    /**
     * Shows a toast built from the error codes and then forces a stop; for example, an unknown
     * what with MEDIA_ERROR_IO as extra gives Unknown Media Error. IO Error. Extra codes not
     * listed add nothing. Returning true tells MediaPlayer the error is handled, so it does not
     * also call onCompletion, which would load the next chapter.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        StringBuilder sb = new StringBuilder(512);
        sb.append("Unable to play, please try again later: ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("Problem communicating with the server. ");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                sb.append("Unknown Media Error. ");
                break;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                sb.append("IO Error");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sb.append("Unsupported Media Error");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sb.append("Media Timed Out Error");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sb.append("Malformed Media Error");
                break;
        }
        BibleApp.showToast(sb.toString());
        processStopRequest(true);
        return true;  // Handled the error
    }

    /**
     * Starts or adjusts playback according to audio focus: no focus pauses, a duckable loss plays
     * at DUCK_VOLUME, and full focus plays at full volume. Only a player that is not already
     * playing is started, so focus changes during play just change the volume.
     */
    private void configAndStartMediaPlayer() {

        if (mMediaPlayer == null) return;

        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            processPauseRequest();
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else {
            mMediaPlayer.setVolume(1.0f, 1.0f);  // Volume at 100%
        }

        if (!mMediaPlayer.isPlaying()) {

            mMediaPlayer.start();
            setupUpdateViewTimer();
            // While playing, the session state offers media controls Pause as the available
            // action.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            audioState = 3;
            sendMediaPlaybackBroadcast(Constants.AudioActionPlay);
        }
    }

    /**
     * Sent when playback ends at the last chapter, and from onDestroy.
     */
    private void broadcastStoppedPlaying() {
        Intent localIntent = new Intent();
        localIntent.setAction(Constants.AudioOnCompletion);
        mBroadcasterManager.sendBroadcast(localIntent);
    }

    /**
     * Local broadcasts carry only the action string and stay inside the app process.
     */
    private void sendMediaPlaybackBroadcast(String action) {
        Intent localIntent = new Intent(action);
        mBroadcasterManager.sendBroadcast(localIntent);
    }

    /**
     * Holds the last focus state the listener reported or a request obtained;
     * configAndStartMediaPlayer reads it to choose between pausing, ducking and full volume.
     */
    enum AudioFocus {
        NoFocusNoDuck,  // We don't have audio focus, and can't duck
        NoFocusCanDuck,  // We don't have focus, but can play at a low volume
        Focused // We have full audio focus
    }

    /**
     * Builds a notification button that sends intentAction to this service. All buttons share
     * request code 0, but PendingIntents with different actions are distinct, so each button keeps
     * its own action; FLAG_UPDATE_CURRENT replaces the extras of an existing match.
     */
    private NotificationCompat.Action generateAction( int icon, String title, String intentAction ) {
        Intent intent = new Intent( getApplicationContext(), MediaPlaybackService.class );
        intent.setAction( intentAction );

        PendingIntent pendingIntent = PendingIntent.getService( getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        return new NotificationCompat.Action.Builder( icon, title, pendingIntent ).build();
    }

    /**
     * Posts the media notification with Previous, the given Play or Pause action, Next and Stop,
     * showing the current chapter, or a waiting message before any chapter is set. It does nothing
     * without a session, since the style needs the session's token.
     */
    private void buildNotification(NotificationCompat.Action action) {

        if( mMediaSession == null ) return;
        MediaStyle style = new MediaStyle().setMediaSession(mMediaSession.getSessionToken());
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        final String appName = getApplicationContext().getString(R.string.app_name);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android 8 and later, notifications need a channel; it is created only the first
            // time.
            NotificationChannel mChannel = notificationManager.getNotificationChannel(Constants.NOTIFICATION_ID);
            if( mChannel == null ) {
                mChannel = new NotificationChannel(Constants.NOTIFICATION_ID, appName, NotificationManagerCompat.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setShowBadge(false);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setDescription("");
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Intent intent = new Intent(getApplicationContext(), MediaPlaybackService.class);
        intent.setAction(Constants.AudioActionStop);
        // Dismissing the notification sends Stop through request code 1, which keeps it separate
        // from the Stop button's intent on code 0.
        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_ID)
                .setSmallIcon(R.drawable.icon_transparent)
                .setLargeIcon(largeIcon)
                .setDeleteIntent(stopPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(mMediaController.getSessionActivity())
                .setOngoing(true)
                .setStyle(style);

        if (mListenItem != null) {
            String title = appName + ": " + mListenItem.bookTitle();
            String msg = "Now Playing: " + mListenItem.chapterTitle();
            builder.setContentTitle(title).setContentText(msg);
        } else {
            String title = appName + " Audio Player";
            builder.setContentTitle(title).setContentText("Please wait...");
        }

        // The order of actions fixes the indexes used for the compact view: Previous 0, the passed
        // action 1, Next 2, Stop 3.
        builder.addAction(generateAction(android.R.drawable.ic_media_rew, "Previous", Constants.AudioActionPrevious));

        builder.addAction(action);

        builder.addAction(generateAction(android.R.drawable.ic_media_ff, "Next", Constants.AudioActionNext));

        builder.addAction(generateAction(android.R.drawable.ic_delete, "Stop", Constants.AudioActionStop));

        style.setShowActionsInCompactView(0, 1, 2, 3, 4);
        Notification notification = builder.build();
        notificationManager.notify( Constants.INT_NOTIFICATION_ID, notification );
        // startForeground is called on every rebuild, which keeps the service in the foreground
        // with the newest notification under INT_NOTIFICATION_ID.
        startForeground( Constants.INT_NOTIFICATION_ID, notification);
    }

    // Get updates from audio focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A gain restores the volume of playing audio and starts audio that a focus loss
            // paused; audio the user paused stays paused. Losses pause or duck only playing
            // audio. Transient losses are handled the same as a permanent loss.
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                if (audioState == 3 || mPlayOnFocusGain) configAndStartMediaPlayer();
                mPlayOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = AudioFocus.NoFocusNoDuck;
                // The flag is set before the pause so a later gain restarts playback: the pause
                // moves the state to 2, and on gain it is mPlayOnFocusGain, not the state, that
                // triggers configAndStartMediaPlayer.
                if (audioState == 3) {
                    mPlayOnFocusGain = true;
                    configAndStartMediaPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mAudioFocus = AudioFocus.NoFocusCanDuck;
                // Playing audio continues at DUCK_VOLUME; the next gain restores full volume
                // because the state is still 3.
                if (audioState == 3) configAndStartMediaPlayer();
                break;
        }
    }

    /**
     * Kept so abandonAudioFocusRequest gets the same request object that requestAudioFocus used,
     * which is how AudioManager matches the two.
     */
    AudioFocusRequest mAudioFocusRequest = null;
    @RequiresApi(api = Build.VERSION_CODES.O)
    private AudioFocusRequest getAudioFocusRequest() {
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            if( mAudioFocusRequest == null ) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this).build();
            }
        }

        return mAudioFocusRequest;
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Only full focus is given back; afterwards the state is NoFocusNoDuck, so the next play
        // asks again.
        if(audioManager != null && mAudioFocus == AudioFocus.Focused) {
            boolean removed;
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
                final int res = audioManager.abandonAudioFocusRequest(getAudioFocusRequest());
                removed = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            else {
                try {
                    removed = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
                } catch (Exception ex) {
                    removed = false;
                }
            }
            if (removed)
                mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /** Request audio focus Returns whether request was accepted or not */
    private boolean requestAudioFocus() {
        // If focus is already held, it returns true at once; otherwise a grant sets Focused, and
        // anything else, including an exception on old versions, returns false.
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        boolean bResult;
        if (audioManager != null && mAudioFocus != AudioFocus.Focused) {
            final int result;
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
                result = audioManager.requestAudioFocus(getAudioFocusRequest());
            }
            else {
                try {
                    result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                } catch (Exception ex) {
                    bResult = false;
                    return bResult;
                }
            }

            if (result != -1 && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                bResult = true;
                mAudioFocus = AudioFocus.Focused;
                // Playback the user starts replaces any resume pending from a focus loss.
                mPlayOnFocusGain = false;
            } else {
                bResult = false;
            }
        } else {
            bResult = true;
        }
        return bResult;
    }

    @Nullable @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root with no extras.
        return new BrowserRoot("empty_root_id", null);
    }

    @Override
    public void onLoadChildren(@NonNull String s, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A null result tells the browser there are no items to list.
        result.sendResult(null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releasing the session here also makes buildNotification return early until a new session
        // exists.
        if(mMediaSession != null) {
            mMediaController = null;
            mMediaSession.release();
            mMediaSession = null;
        }

        return super.onUnbind(intent);
    }

    /**
     * Creates the session that receives transport controls, routes media buttons to it through
     * MediaButtonReceiver, publishes its token for browser clients, and keeps its controller,
     * which onStartCommand uses to send commands and the notification uses for its content intent.
     */
    private void initializeMediaSession() {

        ComponentName eventReceiverName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class.getName());
        mMediaSession = new MediaSessionCompat(getApplicationContext(), getPackageName(), eventReceiverName, null);
        mMediaSession.setCallback(mMediaSessionCallback);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mbrPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSession.setMediaButtonReceiver(mbrPendingIntent);

        setSessionToken(mMediaSession.getSessionToken());

        mMediaController = mMediaSession.getController();
        // An active session receives media button events.
        mMediaSession.setActive(true);
    }

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        // Registers the noisy-audio and headset receivers for the length of playback, setting each
        // flag only if registration succeeded, then plays the chapter from the last intent or the
        // current one.
        @Override public void onPlay() {
            super.onPlay();

            try {
                registerReceiver(mNoisyAudioReceiver, mNoisyIntentFilter);
                bReceiverRegistered = true;
            }
            catch (Exception ex) { }

            try {
                registerReceiver(mMusicIntentReceiver, mMusicIntentFilter);
                bMusicReceiverRegistered = true;
            }
            catch (Exception ex) { }

            if (mMediaSession != null) {
                mMediaSession.setActive(true);
            }
            processPlayRequest(mIntentAudioItem);
        }

        // Only a playing chapter is paused; otherwise the notification is simply reset to show
        // Play.
        @Override public void onPause() {
            super.onPause();

            if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
                setMediaPlaybackState( PlaybackStateCompat.STATE_PAUSED );
                processPauseRequest();
            }
            else {
                NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_play, "Play", Constants.AudioActionPlay);
                buildNotification(action);
            }
        }

        // Unregisters both receivers, ignoring any that were not registered, then requests an
        // unforced stop, which does nothing while a chapter is still preparing.
        @Override public void onStop() {
            super.onStop();

            try {
                unregisterReceiver(mNoisyAudioReceiver);
                bReceiverRegistered = false;
            }
            catch (Exception ex) { }

            try {
                unregisterReceiver(mMusicIntentReceiver);
                bMusicReceiverRegistered = false;
            }
            catch (Exception ex) { }

            processStopRequest(false);
        }

        @Override public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
        }

        // Goes through processNextChapterRequest, which pauses and loads the next chapter, or
        // stops when it is unavailable.
        @Override public void onSkipToNext() {
            super.onSkipToNext();
            processNextChapterRequest();
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", Constants.AudioActionPause);
            buildNotification(action);
        }

        // A previous request may only restart the current chapter, when it has played more than 5
        // s.
        @Override public void onSkipToPrevious() {
            super.onSkipToPrevious();
            processPreviousChapterRequest();
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", Constants.AudioActionPause);
            buildNotification(action);
        }

        // Fast forward and rewind move by whole chapters, like the skip buttons, not within the
        // chapter.
        @Override public void onFastForward() {
            super.onFastForward();
            processNextChapterRequest();
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", Constants.AudioActionPause);
            buildNotification(action);
        }

        @Override public void onRewind() {
            super.onRewind();
            processPreviousChapterRequest();
            NotificationCompat.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", Constants.AudioActionPause);
            buildNotification(action);
        }

        // pos is taken as a percentage, as onStartCommand sends it, not as milliseconds.
        @Override public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            onSetProgressCommand( (int) pos );
        }
    };

    /**
     * Publishes the state to the session with the matching play or pause action; the position is
     * reported as unknown and the speed as 0.
     */
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        if( state == PlaybackStateCompat.STATE_PLAYING ) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }
        playbackstateBuilder.setState( state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSession.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Tracks whether onPlay registered the noisy receiver, so onDestroy only unregisters what is
     * registered.
     */
    private boolean bReceiverRegistered = false;
    private IntentFilter mNoisyIntentFilter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver mNoisyAudioReceiver = new BecomingNoisyReceiver();
    /**
     * Pauses playback when audio output is about to become noisy, such as when headphones are
     * disconnected.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
                    // A pause as from the session, so audioState, the notification and the session
                    // playback state show it and play resumes.
                    mMediaSessionCallback.onPause();
                }
            }
        }
    }

    /**
     * Same registration tracking, for the headset plug receiver.
     */
    private boolean bMusicReceiverRegistered = false;
    private IntentFilter mMusicIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private MusicIntentReceiver mMusicIntentReceiver = new MusicIntentReceiver();
    /**
     * Reacts to headset plug changes: unplugging pauses a playing chapter and stops one that is
     * not playing; plugging in starts playback when nothing is playing.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state also
                // arrives right after registration in onPlay, not only on a change; that one is
                // no change and is skipped. The state is 0 when unplugged and 1 when plugged; -1
                // means the extra was missing and nothing happens.
                if (isInitialStickyBroadcast()) return;
                int state = intent.getIntExtra("state", -1);

                if( mMediaPlayer != null && state == 0 ) {
                    if( mMediaPlayer.isPlaying() ) {
                        mMediaSessionCallback.onPause();
                    }
                    else {
                        mMediaSessionCallback.onStop();
                    }
                }
                else if( mMediaPlayer != null && state == 1 ) {
                    if( !mMediaPlayer.isPlaying() ) {
                        // A paused chapter resumes here when the last intent named no other
                        // chapter; if it named one, that chapter is loaded instead.
                        processPlayRequest(mIntentAudioItem);
                    }
                }
            }
        }
    }
}
