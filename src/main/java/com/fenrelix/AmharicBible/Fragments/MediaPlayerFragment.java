/*
 * A bottom-anchored dialog that controls Bible audio by starting MediaPlaybackService with action
 * intents, and mirrors the service's state in its buttons, status text, subtitle and seek bar.
 * Between onResume and onPause it listens for local broadcasts from the service and refreshes the
 * controls from them. On its first resume it sends LOAD (unless the service is already
 * initialized) and then PLAY, both carrying the view model's book and chapter. For zip-sourced
 * audio it also weighs free space against stored downloads and may show a button that deletes old
 * files in a background task. A screen on/off receiver registered with the application records the
 * last screen event, which the next onResume reads and resets.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenrelix.AmharicBible.AudioPlayer.BibleAudioItem;
import com.fenrelix.AmharicBible.AudioPlayer.MediaPlaybackService;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.R;
import com.fenrelix.AmharicBible.SharedViewModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own click listener and seek bar listener, so every button and the seek bar in the
 * layout report back to this one fragment.
 */
public final class MediaPlayerFragment
        extends DialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Exactly one of the play and pause buttons is meant to be visible; updateIsPlayingButtons and
     * updateAudioControls swap them.
     */
    private ImageView playButton;
    private ImageView pauseButton;
    /**
     * Hidden at view creation and shown only when initializeAudioFiles finds that cleanup is
     * needed; hidden again once the user confirms deletion.
     */
    private ImageView clearOldFiles;

    // media seek bar
    private SeekBar audioSeekBar;
    /**
     * mAudioStatus shows the playing, paused or stopped text, mAudioSubtitle the book and chapter
     * title, and the two time views hold strings built by intToTimeString.
     */
    private TextView mCurrentTime,
                     mRemainingTime,
                     mAudioSubtitle,
                     mAudioStatus;

    /**
     * Re-read from the static accessor before most uses, because it is null whenever the service
     * is not running.
     */
    private MediaPlaybackService mMediaService;
    /**
     * The item taken from the service, or one built from the view model's book and chapter when
     * the service has none.
     */
    private BibleAudioItem mListenItem;

    private BroadcastReceiver mScreenStateReceiver;
    /**
     * 0 means no screen event since the last resume, 1 screen off and 2 screen on; the screen
     * receiver writes it and onResume reads it and then resets it to 0.
     */
    private int mScreenStateId = 0;
    /**
     * These three are filled by CheckIfCleanAudioFilesNeeded and read later by
     * ClearDownloadedFilesTask, so the task works from the values of the most recent check; the
     * free space is in whole megabytes.
     */
    private int mDownloadedFilesCount;
    private int mOlderFilesCount;
    private int mAvailableFreeSpace;
    /**
     * Read once from UserData in onActivityCreated and compared against the zip and OBB source
     * constants.
     */
    private int audioFileSource;
    /**
     * Copied from the service; stays -1 until a copy happens.
     */
    private int audioState = -1;
    /**
     * Set by loadPlaybackService so that audio setup runs on the first resume only;
     * setRetainInstance keeps it across configuration changes.
     */
    private boolean audioFilesInitialized = false;
    /**
     * Created anew in each onResume and unregistered and cleared in onPause, so at most one is
     * registered at a time.
     */
    private BroadcastReceiver mMediaBroadcastReceiver;
    /**
     * Taken from MainActivity in onAttach and onActivityCreated; getViewModel fills it in lazily
     * when it is still null.
     */
    private SharedViewModel mViewModel = null;

    /**
     * The view model is only picked up when the host is MainActivity; otherwise it stays null
     * until getViewModel runs.
     */
    public void onAttach (Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mViewModel = ((MainActivity)context).mViewModel;
        }
    }
    /**
     * Both the dialog and its window are null-checked, so the no-title request is skipped when
     * either is missing.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view itself.
        return inflater.inflate(R.layout.media_player_fragment_layout, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Prev, next, stop and close are held only as locals, since nothing but their click is
        // ever needed.
        super.onViewCreated(view, savedInstanceState);

        // text views
        mAudioStatus = view.findViewById(R.id.audio_status);
        mAudioSubtitle = view.findViewById(R.id.audio_subtitle);

        // play, pause, stop and prev and next buttons
        playButton = view.findViewById(R.id.playMediaButton);
        playButton.setOnClickListener(this);

        pauseButton = view.findViewById(R.id.pauseMediaButton);
        pauseButton.setOnClickListener(this);

        ImageView prevButton = view.findViewById(R.id.prevMediaButton);
        prevButton.setOnClickListener(this);

        ImageView nextButton = view.findViewById(R.id.nextMediaButton);
        nextButton.setOnClickListener(this);

        ImageView stopButton = view.findViewById(R.id.stopMediaButton);
        stopButton.setOnClickListener(this);

        ImageView exitWindowButton = view.findViewById(R.id.close_win_button);
        exitWindowButton.setOnClickListener(this);

        // button to delete old audio files
        clearOldFiles = view.findViewById(R.id.clear_old_files);
        // Stays hidden until initializeAudioFiles decides whether cleanup is needed.
        clearOldFiles.setVisibility(View.GONE);
        clearOldFiles.setOnClickListener(this);

        // seek bar
        audioSeekBar = view.findViewById(R.id.audioSeekBar);
        // Only onStopTrackingTouch acts on the bar; changes made while dragging are ignored.
        audioSeekBar.setOnSeekBarChangeListener(this);

        mCurrentTime = view.findViewById(R.id.currentTime);
        mRemainingTime = view.findViewById(R.id.remainingTime);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Keeps this instance across configuration changes, so fields such as
        // audioFilesInitialized and the registered screen receiver survive a rotation and setup is
        // not repeated.
        setRetainInstance(true);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.getAttributes().windowAnimations = R.style.DialogAnimation;
            }
        }

        UserData userInfo = new UserData(getContext());
        // The source decides later whether the cleanup check runs and whether the delete prompt
        // opens at all.
        audioFileSource = userInfo.getInt("audioFileSource");

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            mViewModel = activity.mViewModel;
        }

        // Snapshot of the service's state at creation; the service may not exist yet, in which
        // case both fields keep their defaults.
        mMediaService = MediaPlaybackService.getMediaPlaybackService();
        if (mMediaService != null) {
            mListenItem = mMediaService.mListenItem;
            audioState = mMediaService.audioState;
        }

        setScreenReceiver();
    }

    /**
     * Returns null while the fragment is detached, so callers must still check the result.
     */
    private SharedViewModel getViewModel() {
        if (mViewModel == null) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                mViewModel = activity.getViewModel();
            }
        }
        return mViewModel;
    }
    /**
     * The receiver is registered on the application rather than the activity, so it keeps
     * recording screen events while the activity is stopped; onDestroy unregisters it. If neither
     * BibleApp.instance nor an activity is available, nothing is registered, yet the field is
     * already set, so later calls return early without retrying.
     */
    private void setScreenReceiver () {

        // Registered once for the fragment's life; onActivityCreated and each onStart call here.
        if (mScreenStateReceiver != null) {
            return;
        }

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mScreenStateReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {

                if (intent.getAction() == null) {
                    return;
                }

                // Any other action leaves mScreenStateId unchanged.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    mScreenStateId = 1;
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    mScreenStateId = 2;
                }
            }
        };

        BibleApp app = BibleApp.instance;
        if ((app == null) && (getActivity() != null)) {
            app = (BibleApp)getActivity().getApplication();
        }

        if (app != null) {
            app.registerReceiver(mScreenStateReceiver, screenStateFilter);
        }

    }

    /**
     * Dispatches on the view id; the close button only dismisses the dialog and sends nothing to
     * the service, so playback carries on.
     */
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.playMediaButton) {
           onPlayButtonClicked();
        } else if (id == R.id.pauseMediaButton) {
            onPauseButtonClicked();
        } else if (id == R.id.stopMediaButton) {
            onStopButtonClicked();
        } else if (id == R.id.nextMediaButton) {
            onNextButtonClicked();
        } else if (id == R.id.prevMediaButton) {
            onPreviousButtonClicked();
        } else if (id == R.id.clear_old_files) {
            AskUserToDeleteOldFiles();
        } else if (id == R.id.close_win_button) {
            this.dismiss();
        }

    }

    /**
     * Measures free space on the data partition and the zip downloads in the audio folder, stores
     * the counts in fields for ClearDownloadedFilesTask, and returns whether the user should be
     * offered a cleanup.
     */
    private boolean CheckIfCleanAudioFilesNeeded () {

        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long bytesAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 and later have long-valued getters; the older branch casts each factor to
            // long before multiplying so that large partitions cannot overflow an int.
            bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            //noinspection deprecation
            bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }

        // free space in MB
        mAvailableFreeSpace = (int) (bytesAvailable/1048576);

        // get list of audio files
        String dirPath = BibleApp.internalAudioStoragePath();
        File downloadFolder = new File(dirPath);
        File[] files = downloadFolder.listFiles();
        // On an empty or unreadable folder the method returns before updating the count fields, so
        // they keep their earlier values.
        if (files == null || files.length == 0) {
            return false;
        }

        int olderFiles = 0;
        long fileSize = 0;
        long avrgSize;
        boolean isZipFile;
        java.util.Date fileDate;
        // Cutoff for counting a zip as old: the same clock time fourteen days earlier.
        Calendar fourteenDaysAgo = Calendar.getInstance();
        fourteenDaysAgo.add(Calendar.DAY_OF_YEAR, -14);

        // This counts every entry in the folder, including non-zip files and directories, while
        // the loop below only sizes and ages zip files.
        mDownloadedFilesCount = files.length;
        // if there is only one book file then no need to show the clear option
        if (mDownloadedFilesCount <= 1) {
            return false;
        }

        for (File file : files) {

            isZipFile = false;

            if (file.isFile()) {
                String filename = file.getName();
                if (filename.endsWith(".zip")) {
                    isZipFile = true;
                }
            }

            // Only regular files whose names end in .zip are sized and checked for age.
            if (isZipFile) {
                // check older file
                fileDate = new java.util.Date(file.lastModified());
                if (fileDate.before(fourteenDaysAgo.getTime())) {
                    olderFiles++;
                }
                fileSize += file.length();
            }

        } // end for

        mOlderFilesCount = olderFiles;

        // total size of the audio files in MB plus the file count
        avrgSize = (fileSize / (1024*1024)) + mDownloadedFilesCount;

        // start determining if user needs to be asked to delete old audio files
        if (mAvailableFreeSpace >= 1000) {
            return (avrgSize >= 250);
        }

        // From 500 to 999 MB free, any one of the three tests is enough: 700 MB free with a value
        // of 183 is over 100, so true.
        if (mAvailableFreeSpace >= 500) {
            return (avrgSize > 100 || olderFiles >= 4 || mDownloadedFilesCount >= 5);
        }

        // Below 500 MB free, the downloads' share of downloads plus free space is used, plus one:
        // a value of 183 with 300 MB free gives 18300 / 483 = 37, plus 1 is 38, which passes 20.
        // The divisor cannot be zero because the value includes a file count of at least two here.
        long availableSpacePercentage = (avrgSize*100/(avrgSize+mAvailableFreeSpace)) + 1;

        return (mDownloadedFilesCount >= 4 || availableSpacePercentage >= 20 || olderFiles >= 3);
    }

    /**
     * Runs only for the zip audio source; for any other source the button click does nothing. YES
     * hides the button and starts the deletion task with the current book id so that book's file
     * is kept; NO just closes the prompt.
     */
    private  void AskUserToDeleteOldFiles() {

        if (audioFileSource != Constants.AUDIO_FILE_SOURCE_ZIP) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.clear_downloads_head)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.clear_downloads_desc)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mViewModel == null) {
                            mViewModel = getViewModel();
                        }
                        clearOldFiles.setVisibility(View.GONE);
                        /* Deletion of old audio files is started here */
                        new ClearDownloadedFilesTask(MediaPlayerFragment.this, (mViewModel.getBookId()))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                })
                .setNegativeButton("NO", null)
                .show();
    }

    /**
     * Holds the fragment only weakly so a running deletion does not keep a closed dialog alive; it
     * returns "1" while the counted files remain above zero and null otherwise.
     */
    private static class ClearDownloadedFilesTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<MediaPlayerFragment> fragmentReference;
        final int bookId;

        ClearDownloadedFilesTask(MediaPlayerFragment fragment, int bookId) {
            fragmentReference = new WeakReference<>(fragment);
            this.bookId = bookId;
        }

        /**
         * Reads the fragment's count and space fields from the background thread, so it relies on
         * the values the last CheckIfCleanAudioFilesNeeded call left there.
         */
        protected String doInBackground(Void... params) {

            int keepFilesNewerThanXdays;
            Calendar filesOlderThanXdays = null;

            MediaPlayerFragment fragment = fragmentReference.get();
            FragmentActivity activity = null;
            if (fragment != null) {
                activity = fragment.getActivity();
            }
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so setCancelable is
            // not reached on this path.
            if (activity == null || activity.isFinishing()) {
                cancel(true);
                return null;
            }

            // The name of the current book's zip; the loop matches it case-insensitively and never
            // deletes it.
            String currentAudioFile = BibleAudioItem.remoteAudioResourceName(bookId);
            String dirPath = BibleApp.internalAudioStoragePath();
            File downloadFolder = new File(dirPath);
            File[] files = downloadFolder.listFiles();
            if (files == null) {
                return null;
            }
            if (files.length == 0) {
                return null;
            }

            String filename;
            boolean isZipFile;
            boolean isCurrentFile;

            // Retention: 14 days when old files were found, 7 days when there are more than three
            // entries, otherwise 0, which means no age cutoff, so only low free space leads to
            // deletion.
            if (fragment.mOlderFilesCount > 0) {
                 keepFilesNewerThanXdays = 14;
            }
            else if (fragment.mDownloadedFilesCount > 3){
                keepFilesNewerThanXdays = 7;
            }
            else {
                keepFilesNewerThanXdays = 0;
            }

            if (keepFilesNewerThanXdays > 0) {
                filesOlderThanXdays = Calendar.getInstance();
                filesOlderThanXdays.add(Calendar.DAY_OF_YEAR, -keepFilesNewerThanXdays);
            }
            // A running estimate in MB that grows by each deleted file's rounded-up size; once it
            // reaches 250, only files older than the cutoff are still deleted. For example,
            // starting at 200 with two fresh 30 MB and 40 MB zips, both are deleted (231, then
            // 272) and any later fresh file is kept.
            int freeSpace = fragment.mAvailableFreeSpace;
            // Starts one below the entry count and drops by one per successful delete: five
            // entries with two deletions leave 2, so the result is "1".
            int fileCount = files.length-1;
            int fileSize;

            for (File file : files) {

                // skip anything that is not a zip file and the current book's file
                isZipFile = false;
                isCurrentFile = false;
                if (file.isFile()) {
                    filename = file.getName();
                    if (filename.endsWith(".zip")) {
                        isZipFile = true;
                        if (filename.equalsIgnoreCase(currentAudioFile)) {
                            isCurrentFile = true;
                        }
                    }
                }

                if (isZipFile && !isCurrentFile) {

                    // calculate file size in MB
                    fileSize = (int) ((file.length() / (1024*1024)) + 1);
                    boolean deleteFile;

                    if (filesOlderThanXdays != null) {

                        java.util.Date fileDate = new java.util.Date(file.lastModified());
                        deleteFile = (freeSpace < 250 || fileDate.before(filesOlderThanXdays.getTime()));
                    }
                    else {
                        deleteFile = (freeSpace < 250);
                    }

                    if (deleteFile) {
                        freeSpace += fileSize;
                        try {
                            if (file.delete()) {
                                --fileCount;
                            }
                        }
                        catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }

            return (fileCount > 0) ? "1" : null;
    }

        @Override
        protected void onPostExecute(String filesLeft) {

            MediaPlayerFragment fragment = fragmentReference.get();
            if (fragment != null) {
                fragment.setCancelable(true);
            }
        }
    }

    /**
     * dismiss commits a fragment transaction, which throws IllegalStateException once the host's
     * state is saved, for example when a stop broadcast arrives late; the exception is swallowed
     * and the dialog stays.
     */
    private void finishFragment () {

        try {
            dismiss();
        }
        catch (IllegalStateException ignored) {
            // ignored
        }
    }
    /**
     * Re-fetches the service, returning early when it or the activity is gone, then applies the
     * service's state to the views in a Runnable handed to UiThreadTaskHandler.runUiTask; the
     * state is read inside the Runnable, so it reflects the service when the task runs.
     */
    private void updateAudioControls() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mMediaService = MediaPlaybackService.getMediaPlaybackService();
        if (mMediaService == null) {
            return;
        }

        if (mViewModel == null) {
            mViewModel = getViewModel();
        }

        UiThreadTaskHandler.runUiTask(new Runnable() {
            public void run() {

                MediaPlayer mediaPlayer = mMediaService.mediaPlayer();
                                        
                audioState = mMediaService.audioState;
                mListenItem = mMediaService.mListenItem;
                if (mListenItem == null && mViewModel != null) {
                    mListenItem = BibleAudioItem.newInstance(
                            mViewModel.getBookId(), mViewModel.mChapterId);
                }

                // Cleared first so that each branch below sets a fresh status text.
                mAudioStatus.setText("");

                // A player that reports playing, or audioState 3, shows the playing text;
                // audioState 2 shows paused; any other state shows stopped and leaves both
                // buttons' visibility as it was.
                if ((mediaPlayer != null && mediaPlayer.isPlaying()) || (audioState == 3)){

                    mAudioStatus.setText(activity.getString(R.string.audio_playing));
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);

                }
                else if (audioState == 2) {

                    mAudioStatus.setText(activity.getString(R.string.audio_paused));
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);

                }
                else {
                    mAudioStatus.setText(activity.getString(R.string.audio_stopped));
                }

                if (mListenItem != null) {
                    SpannableString str = new SpannableString(mListenItem.getBookChapterTitle());
                    // The font span covers the whole title, from index 0 to its length.
                    str.setSpan(new TypefaceSpan(BibleApp.instance, Constants.VG_FONT),
                            0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mAudioSubtitle.setText(str);
                }
            }
        }, 100);

    }

    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * setScreenReceiver returns at once when the receiver is already registered, so calling it on
     * each start registers only once.
     */
    public void onStart () {

        super.onStart();
        setScreenReceiver();
    }

    public void onResume() {

        // Window size and gravity are set on every resume: full width, content height, pinned to
        // the bottom of the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
            }
        }

        super.onResume();

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // A new receiver each resume, paired with the unregister in onPause so broadcasts only
        // reach a visible dialog.
        mMediaBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                handleMediaIntent(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.AudioActionPlay);
        intentFilter.addAction(Constants.AudioActionPause);
        intentFilter.addAction(Constants.AudioActionStop);
        intentFilter.addAction(Constants.AudioUpdateProgress);
        intentFilter.addAction(Constants.AudioOnCompletion);

        // LocalBroadcastManager keeps one instance per application, so registering here through
        // BibleApp.instance and unregistering in onPause through the activity use the same
        // manager.
        LocalBroadcastManager.getInstance(BibleApp.instance).registerReceiver(
                mMediaBroadcastReceiver, intentFilter);

        // audioFilesInitialized is set by loadPlaybackService, whether it sends LOAD or finds the
        // service already initialized, so this runs on the first resume only.
        if (!audioFilesInitialized) {
            this.initializeAudioFiles();
        }

        // update audio controls
        if (mScreenStateId == 2) {

            mMediaService = MediaPlaybackService.getMediaPlaybackService();
            if (mMediaService == null || mMediaService.audioState == 1) {
                finishFragment();
            }
            else {
                updateAudioControls();
            }
        }

        // Reset so that an ordinary resume with no screen event skips the block above.
        mScreenStateId = 0;
    }

    @Override
    public void onPause() {

        // The receiver is unregistered before super.onPause, and any failure while unregistering
        // is ignored.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                if (mMediaBroadcastReceiver != null) {
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMediaBroadcastReceiver);
                    mMediaBroadcastReceiver = null;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy () {

        if (mScreenStateReceiver != null) {
            try {
                BibleApp.instance.unregisterReceiver(mScreenStateReceiver);
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDestroy();
    }

    /**
     * The command extra is checked before the action, so an intent carrying updateViewCommand only
     * updates the seek bar, and only when isLoaded is true, whatever its action is. After that the
     * order is pause, stop (which closes the dialog), play, completion, and last a LOAD command,
     * which is passed on to the service as a LOAD start intent.
     */
    private void handleMediaIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String command = "";
        if (intent.hasExtra("command")) {
            command = intent.getStringExtra("command");
            if (command == null) {
                command = "";
            }
        }

        String action = "";
        if (intent.getAction() != null) {
           action = intent.getAction();
        }

        if (command.equals(Constants.updateViewCommand)) {

            boolean audioLoaded = intent.getBooleanExtra("isLoaded", false);
            if (audioLoaded) {
                updateSeekBarProgress();
            }
        }
        else if (action.equals(Constants.AudioActionPause)) {
            onReceivedPausedBroadcast();
        }
        else if (action.equals(Constants.AudioActionStop)) {
            finishFragment();
        }
        else if (action.equals(Constants.AudioActionPlay)) {
            onReceivedPlayingBroadcast();
        }
        else if (action.equals(Constants.AudioOnCompletion)) {
            onPlayCompletion();
        }
        else if (command.equals(Constants.AudioActionLoad)) {

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            Intent i = new Intent(activity, MediaPlaybackService.class);
            i.setAction(Constants.AudioActionLoad);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(i);
            } else {
                activity.startService(i);
            }
        }
    }

    /**
     * Completion shows the play button and the paused text.
     */
    private void onPlayCompletion() {

        updateIsPlayingButtons(false);
    }
    /**
     * Despite its name, this starts MediaPlaybackService with an intent carrying the action rather
     * than broadcasting; from API 26 it uses startForegroundService.
     */
    private void sendMediaPlaybackBroadcast (String action) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent i = new Intent(activity, MediaPlaybackService.class);
        i.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(i);
        } else {
            activity.startService(i);
        }
    }

    /**
     * The buttons change at once, before the service replies; the service's later play or pause
     * broadcasts then refresh them through updateAudioControls.
     */
    private void startPlayback () {
        updateIsPlayingButtons(true);
        sendMediaPlaybackBroadcast(Constants.AudioActionPlay);
    }

    private void pausePlayback () {
        updateIsPlayingButtons(false);
        sendMediaPlaybackBroadcast(Constants.AudioActionPause);
    }

    /**
     * Sends stop to the service, then closes the dialog.
     */
    private void stopPlayback () {

        sendMediaPlaybackBroadcast(Constants.AudioActionStop);
        updateIsPlayingButtons(false);
        finishFragment();
    }

    /**
     * getString throws when the fragment is not attached, so this should only run while the dialog
     * is shown.
     */
    private void updateIsPlayingButtons (boolean isPlaying) {

        if (isPlaying) {

            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            mAudioStatus.setText(getString(R.string.audio_playing));
        }
        else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            mAudioStatus.setText(getString(R.string.audio_paused));
        }
    }

    private void onPlayButtonClicked () {
        startPlayback();
    }

    private void onPauseButtonClicked () {
        pausePlayback();
    }

    /**
     * Next and previous only reach the service; the views change when its broadcasts come back.
     */
    private void onNextButtonClicked () {
        sendMediaPlaybackBroadcast(Constants.AudioActionNext);
    }

    private void onPreviousButtonClicked () {
        sendMediaPlaybackBroadcast(Constants.AudioActionPrevious);
    }

    private void onStopButtonClicked () {
        stopPlayback();
    }

    private void onReceivedPausedBroadcast() {

        updateAudioControls();
    }

    private void onReceivedPlayingBroadcast() {

        updateAudioControls();
    }

    /**
     * Updates the times and the bar only while the player is playing and the service reports it as
     * prepared. For example, position 95000 ms of 300000 ms gives 95 and 300 seconds, "1:35" and
     * "3:25", and progress 95 / 300 * 100 = 31.
     */
    private void updateSeekBarProgress () {

        mMediaService = MediaPlaybackService.getMediaPlaybackService();
        if (mMediaService == null) {
            return;
        }

        MediaPlayer mediaPlayer = mMediaService.mediaPlayer();
        if (mediaPlayer != null && mediaPlayer.isPlaying() && mMediaService.isPrepared()) {

            int currentDuration = mediaPlayer.getCurrentPosition() / 1000;
            int totalDuration = mediaPlayer.getDuration() / 1000;
            int remainingTime = totalDuration - currentDuration;

            String currentTimeStr = intToTimeString(currentDuration);
            String remainingTimeStr = intToTimeString(remainingTime);

            mCurrentTime.setText(currentTimeStr);
            mRemainingTime.setText(remainingTimeStr);

            // Guards against dividing by zero while the duration is still unknown.
            if (totalDuration > 0) {
                // update the seek bar progress
                audioSeekBar.setProgress((int) (((double) currentDuration / (double) totalDuration) * 100));
            }
        }
    }

    /**
     * Picks the pattern by length and formats the seconds as a time of day in UTC, so durations of
     * 24 hours or more wrap around: 90000 gives "01:00:00".
     */
    private String intToTimeString (int sec) {

        String format = "m:ss";

        // Worked values: 75 gives "1:15", 605 gives "10:05" and 3725 gives "01:02:05".
        if (sec >= 3600) {
            format = "HH:mm:ss";
        }
        else if (sec >= 600) {
            format = "mm:ss";
        }

        // The seconds are formatted as a Date offset from the epoch, in UTC so that the device's
        // time zone adds no offset.
        SimpleDateFormat timeFormat = new SimpleDateFormat(format, Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return timeFormat.format(new Date(sec * 1000L));
    }
    /**
     * Also called, with fromUser false, when updateSeekBarProgress sets the progress; nothing is
     * done either way.
     */
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        // ignore
    }
    public void onStartTrackingTouch(SeekBar s) {
        // ignore
    }
    /**
     * Sends the bar's value once, when the user lets go, as the "progress" extra of an
     * AudioSetProgress intent, so one drag makes one seek request.
     */
    public void onStopTrackingTouch(SeekBar s) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

         Intent i = new Intent(activity, MediaPlaybackService.class);
         i.setAction(Constants.AudioSetProgress);
         i.putExtra("progress", s.getProgress());

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             activity.startForegroundService(i);
         } else {
             activity.startService(i);
         }

    }

    /**
     * Sends PLAY with the book and chapter when a view model is at hand, otherwise with no extras,
     * and then refreshes the controls.
     */
    private void startMediaPlaybackService() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        Intent i = new Intent(activity, MediaPlaybackService.class);
        i.setAction(Constants.AudioActionPlay);

        if (mViewModel == null) {
            mViewModel = getViewModel();
        }

        if (mViewModel != null) {
            i.putExtra("bookId", mViewModel.getBookId());
            i.putExtra("chapterId", mViewModel.mChapterId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(i);
        } else {
            activity.startService(i);
        }

        this.updateAudioControls();

    }

    /**
     * Sends LOAD with the current book and chapter unless the service is already initialized.
     */
    private void loadPlaybackService() {

        mMediaService = MediaPlaybackService.getMediaPlaybackService();
        // An already initialized service is not sent LOAD again, and counts as initialized here.
        if (mMediaService != null && mMediaService.playbackServiceInitialized()) {
            audioFilesInitialized = true;
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent i = new Intent(activity, MediaPlaybackService.class);
        i.setAction(Constants.AudioActionLoad);

        if (mViewModel == null) {
            mViewModel = getViewModel();
        }

        if (mViewModel != null) {
            i.putExtra("bookId", mViewModel.getBookId());
            i.putExtra("chapterId", mViewModel.mChapterId);
        }

        // The flag is set only past the activity check, so a resume without an activity leaves it
        // false and the next resume tries again.
        audioFilesInitialized = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(i);
        } else {
            activity.startService(i);
        }
    }

    /**
     * Both sources send LOAD and then PLAY; only non-OBB sources go on to the cleanup check, so
     * for OBB audio the delete button stays hidden.
     */
    private void initializeAudioFiles() {

        boolean isObbAudio = audioFileSource == Constants.AUDIO_FILE_SOURCE_OBB;

        if (isObbAudio) {
            this.loadPlaybackService();
            this.startMediaPlaybackService();
        }
        else {
            loadPlaybackService();
            startMediaPlaybackService();
            // The folder listing and StatFs call here run on the main thread during onResume.
            if (CheckIfCleanAudioFilesNeeded()) {
                clearOldFiles.setVisibility(View.VISIBLE);
            } else {
                clearOldFiles.setVisibility(View.GONE);
            }
        }
    }
}
