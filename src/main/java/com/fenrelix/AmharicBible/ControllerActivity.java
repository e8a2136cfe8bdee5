/*
 * Startup activity that checks the stored database version against BibleApp.DATABASE_VERSION and,
 * when needed, carries user bookmarks and notes across a database replacement before opening
 * MainActivity. onStart runs prepareDatabaseTask once. Its callback either confirms the database
 * can be read or starts a strict chain of AsyncTasks: back up bookmarks GEEZ, KJV, WEB; back up
 * notes; restore bookmarks GEEZ, KJV, WEB; restore notes. Each task holds only a weak reference to
 * the activity and reports to the next step from both onPostExecute and onCancelled, so the chain
 * advances even when a task is cancelled. Intermediate data is held in the activity's
 * savedBookmarks and savedNotes fields between steps.
 */
package com.fenrelix.AmharicBible;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenrelix.AmharicBible.Database.DatabaseOpenHelper;
import com.fenrelix.AmharicBible.Database.NotesDataSource;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Objects.Note;
import com.fenrelix.AmharicBible.Objects.VerseStub;

import java.lang.ref.WeakReference;
import java.util.List;

public class ControllerActivity extends AppCompatActivity {

    /**
     * Outcome of prepareDatabaseTask. NoDatabase: the database file is missing. SameDatabase: the
     * stored version equals the current one. ReplaceDatabase: the version differs.
     * SaveAndReplaceDatabase: the stored version is at least 312 and below the current one, so
     * user data must be migrated.
     */
    enum DatabaseState {
        NoDatabase,
        SameDatabase,
        ReplaceDatabase,
        SaveAndReplaceDatabase
    }


    /**
     * onStart can run more than once per activity instance. This flag keeps the database
     * preparation and migration chain to a single run.
     */
    private boolean initDone;
    public BibleApp bibleApp;
    public UserData userData;
    public boolean databaseExists;
    /**
     * Verse count read by prepareDatabaseTask. Below 20 is treated as an unreadable database,
     * except on the SaveAndReplaceDatabase path, where it is not counted.
     */
    public int confirmVersesCount;
    DatabaseState mDbState;
    ControllerActivity activity;

    /* DATABASE UPGRADE SUPPORT */
    private int prevDbVersion;
    private int newDbVersion;
    /**
     * Filled by backupUserNotesTask on a background thread and consumed by restoreUserNotesTask.
     * It is cleared afterwards to free memory.
     */
    public List<Note> savedNotes = null;

    //For bibleVersion
    int geezBibleVersion;
    int kjvBibleVersion;
    int webBibleVersion;

    /**
     * Each list holds one version's bookmarks from the old database between the backup and restore
     * steps. It is cleared to null once that version is restored.
     */
    public List<VerseStub> savedBookmarksGEEZ = null;
    public List<VerseStub> savedBookmarksKJV = null;
    public List<VerseStub> savedBookmarksWEB = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        setContentView(R.layout.controller_view);

        //Lock orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        geezBibleVersion = BibleApp.BIBLE_VERSION_GEEZ;
        kjvBibleVersion = BibleApp.BIBLE_VERSION_KJV;
        webBibleVersion = BibleApp.BIBLE_VERSION_WEB;

        bibleApp = BibleApp.instance;


        userData = new UserData(this.activity);


        // A read failure is treated as version 0. With an existing database file, 0 yields
        // ReplaceDatabase, because it differs from 370 and is below 312.
        try {
            prevDbVersion = userData.getInt("databaseVersion");
        } catch (Exception ex) {
            prevDbVersion = 0;
        }

        newDbVersion = BibleApp.DATABASE_VERSION;
        //default state
        mDbState = DatabaseState.NoDatabase;

        //Run the database preparation only once
        initDone = false;
    }


    @Override
    public void onStart() {
        super.onStart();
        if (!initDone) {
            // The new version is saved before the task runs, so a later launch sees the stored
            // version equal to DATABASE_VERSION and takes the SameDatabase path.
            initDone = true;

            //save the new database version
            userData.put("databaseVersion", newDbVersion);

            //execute the async task
            (new prepareDatabaseTask(this.activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    /**
     * Posts to the UI thread, because it is reached from AsyncTask callbacks and dialog clicks. It
     * opens MainActivity and finishes this activity, so Back cannot return to the setup screen.
     */
    private void startContentActivity() {
        // don't allow an option to start content activitry return
        Runnable postTask = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(BibleApp.getInstance(activity), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        };

        UiThreadTaskHandler.runUiTask(postTask, 0);
    }


    /**
     * Every failure path ends here. Pressing OK still continues to MainActivity rather than
     * closing the app. Any exception from showing the dialog is ignored.
     */
    private void errorOpeningDB() {
        //There was a problem opening the database, close app and try again
        String errorMessage = "Problem initializing app. Make sure you have enough free storage. If the problem persists, uninstall and try again.";
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity
      ).setMessage(errorMessage)
                .setCancelable(false)
                .setTitle("Database Error")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                startContentActivity();
                            }
                        });

        // initialize task done
        Runnable postTask = new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = alertDialog.create();
                try {
                    alert.show();
                } catch (Exception ex) {
                    //nothing
                }
            }
        };


        //post the task run
        UiThreadTaskHandler.runUiTask(postTask, 0);
    }


    /**
     * A null dbInfo arrives when prepareDatabaseTask found the activity gone or finishing, or when
     * the task was cancelled.
     */
    private void prepareDatabaseTaskCompleted(DatabaseInfo dbInfo) {
        if (dbInfo == null || dbInfo.hasError) {
            errorOpeningDB();
            return;
        }

        databaseExists = dbInfo.dbExists;
        confirmVersesCount = dbInfo.verseCount;

        mDbState = dbInfo.dbState;

        // Migration skips the verse-count check, because prepareDatabaseTask does not count verses
        // in this state. The chain begins with GEEZ, and backupUserBookmarksTaskCompleted advances
        // it.
        if (mDbState == DatabaseState.SaveAndReplaceDatabase) {
            //back up the bookmarks, starting with the GEEZ version
            (new backupUserBookmarksTask(this.activity, geezBibleVersion)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            //this is the standard test to make sure we can read records from the database
            if (confirmVersesCount < 20) {
                errorOpeningDB();
            } else {
                //This is the regular case, proceed to load the main activity
                startContentActivity();
            }
        }
    }


    /**
     * Stores the list for the version just backed up and starts the next one: GEEZ leads to KJV,
     * and KJV leads to WEB. Any other version is stored as WEB and ends the bookmark backups by
     * starting the notes backup. A null list from a cancelled task is stored as-is; the restore
     * task later skips it.
     */
    private void backupUserBookmarksTaskCompleted(List<VerseStub> list, int bibleVersion) {
        int nextVersion = -1;
        if (bibleVersion == geezBibleVersion) {
            savedBookmarksGEEZ = list;
            nextVersion = kjvBibleVersion;
        } else if (bibleVersion == kjvBibleVersion) {
            savedBookmarksKJV = list;
            nextVersion = webBibleVersion;
        } else {
            savedBookmarksWEB = list;
        }


        if (nextVersion > -1) {
            (new backupUserBookmarksTask(this.activity, nextVersion)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            (new backupUserNotesTask(this.activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Restores begin only after every backup has finished, again starting with GEEZ.
     */
    private void backupUserNotesTaskCompleted() {
        (new restoreUserBookmarksTask(this.activity, savedBookmarksGEEZ, geezBibleVersion)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Each finished version releases its list and starts the next restore, in the order GEEZ, KJV,
     * WEB. After WEB, the notes restore runs only when backed-up notes are non-empty; otherwise
     * the app opens directly.
     */
    private void restoreUserBookmarksTaskCompleted(int bibleVersion) {
        if (bibleVersion == geezBibleVersion) {
            // we are finished, release the memory used
            savedBookmarksGEEZ = null;

            //We need to restore the kjv bookmarks
            (new restoreUserBookmarksTask(this.activity, savedBookmarksKJV, kjvBibleVersion)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (bibleVersion == kjvBibleVersion) {
            // we are finished, release the memory used
            savedBookmarksKJV = null;

            //We need to restore the web bookmarks
            (new restoreUserBookmarksTask(this.activity, savedBookmarksWEB, webBibleVersion)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // we are finished, release the memory used
            savedBookmarksWEB = null;

            //check if there are notes to save
            if (savedNotes != null && savedNotes.size() > 0) {
                (new restoreUserNotesTask(this.activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                //we are finished, start the application
                startContentActivity();
            }
        }
    }


    private void restoreUserNotesTaskCompleted() {
        // we are finished, release the memory used
        savedNotes = null;

        //Success, time to start app
        startContentActivity();
    }

    /**
     * Result handed from prepareDatabaseTask's background thread to prepareDatabaseTaskCompleted
     * on the UI thread.
     */
    static class DatabaseInfo {
        boolean hasError;
        boolean dbExists;
        DatabaseState dbState;
        int verseCount;
    }

    /**
     * Decides the DatabaseState from the database file and the two versions. With a current
     * version of 370: stored 370 gives Same; stored 312 gives SaveAndReplace; stored 300 gives
     * Replace; stored 400 gives Replace, because it is not below 370. A missing file gives
     * NoDatabase whatever the versions are.
     */
    private static class prepareDatabaseTask extends AsyncTask<Void, Void, DatabaseInfo> {
        private WeakReference<ControllerActivity> activityReference;

        // only retain a weak reference to the activity
        prepareDatabaseTask(ControllerActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected DatabaseInfo doInBackground(Void... params) {
            //prepare the database, and perform updates if needed
            ControllerActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                int prevDbVersion = activity.prevDbVersion;
                int newDbVersion = activity.newDbVersion;


                DatabaseInfo dbInfo = new DatabaseInfo();

                //check if databaase exists, return true if databae exists
                dbInfo.dbExists = DatabaseOpenHelper.databaseFileExists(BibleApp.instance);

                dbInfo.dbState = DatabaseState.NoDatabase;

                if (dbInfo.dbExists) {
                    //If this is version is higher, then check need to save bookmarks
                    if (prevDbVersion == newDbVersion) {
                        dbInfo.dbState = DatabaseState.SameDatabase;
                    } else {
                        //no need to save bookmarks, but do replace database
                        dbInfo.dbState = DatabaseState.ReplaceDatabase;
                        if (prevDbVersion >= 312 && prevDbVersion < newDbVersion) {
                            //We need to store old bookmarks before we replace the database
                            dbInfo.dbState = DatabaseState.SaveAndReplaceDatabase;
                        }
                    }
                }

                // Queries the verse count with arguments 1, 1. prepareDatabaseTaskCompleted
                // requires a result of at least 20 on every non-migration path.
                if (dbInfo.dbState != DatabaseState.SaveAndReplaceDatabase) {
                    //Count verses to confirm the database can be read
                    dbInfo.verseCount = VersesDataSource.getVersesCount(1, 1);
                }

                return dbInfo;
            } else {
                return null;
            }

        }

        /**
         * Cancellation reports null, which sends the activity to errorOpeningDB.
         */
        @Override
        protected void onCancelled() {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.prepareDatabaseTaskCompleted(null);
            }
        }

        @Override
        protected void onPostExecute(DatabaseInfo dbInfo) {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.prepareDatabaseTaskCompleted(dbInfo);
            }
        }
    }


    /**
     * Reads one version's bookmarks from the old database, using the stored previous version. It
     * returns null when the activity is gone or finishing.
     */
    private static class backupUserBookmarksTask
            extends AsyncTask<Void, Void, List<VerseStub>> {

        private WeakReference<ControllerActivity> activityReference;
        private int bibleVersion;

        // only retain a weak reference to the activity
        backupUserBookmarksTask(ControllerActivity context, int bibleVersion) {
            activityReference = new WeakReference<>(context);
            this.bibleVersion = bibleVersion;
        }

        @Override
        protected List<VerseStub> doInBackground(Void... params) {
            ControllerActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                //resturn the list
                return VersesDataSource.getSavedBookmarks(activity.prevDbVersion, this.bibleVersion);
            } else {
                return null;
            }

        }

        /**
         * Reports a null list so the backup chain still moves on to the next version.
         */
        @Override
        protected void onCancelled() {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.backupUserBookmarksTaskCompleted(null, bibleVersion);
            }
        }

        @Override
        protected void onPostExecute(List<VerseStub> list) {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.backupUserBookmarksTaskCompleted(list, bibleVersion);
            }
        }
    }


    /**
     * Writes one version's saved bookmarks into the new database. Null or empty lists are skipped,
     * but completion is always reported so the chain continues.
     */
    private static class restoreUserBookmarksTask
            extends AsyncTask<Void, Void, String> {

        private WeakReference<ControllerActivity> activityReference;
        private List<VerseStub> verseList;
        private int bibleVersion;

        // only retain a weak reference to the activity
        restoreUserBookmarksTask(ControllerActivity context, List<VerseStub> verseList, int bibleVersion) {
            activityReference = new WeakReference<>(context);
            this.verseList = verseList;
            this.bibleVersion = bibleVersion;
        }

        @Override
        protected String doInBackground(Void... params) {
            ControllerActivity activity = activityReference.get();

            boolean proceedToRestore = verseList != null && verseList.size() > 0;
            if (activity != null && !activity.isFinishing() && proceedToRestore) {
                VersesDataSource.restoreSavedBookmarks(activity.newDbVersion, verseList, bibleVersion);
            }

            // this is not used for any thing now
            return null;
        }

        @Override
        protected void onCancelled() {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.restoreUserBookmarksTaskCompleted(bibleVersion);
            }
        }

        @Override
        protected void onPostExecute(String returnValue) {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.restoreUserBookmarksTaskCompleted(bibleVersion);
            }
        }
    }


    /**
     * Stores the old database's notes directly on the activity's savedNotes field. The String
     * result carries nothing.
     */
    private static class backupUserNotesTask
            extends AsyncTask<Void, Void, String> {

        private WeakReference<ControllerActivity> activityReference;

        // only retain a weak reference to the activity
        backupUserNotesTask(ControllerActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            ControllerActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                //keep the saved notes on the activity
                activity.savedNotes = NotesDataSource.getSavedNotes(activity.prevDbVersion);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.backupUserNotesTaskCompleted();
            }
        }

        @Override
        protected void onPostExecute(String returnValue) {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.backupUserNotesTaskCompleted();
            }
        }
    }


    /**
     * Writes the backed-up notes into the new database. It is started only when savedNotes is
     * non-empty, and it reports completion from both outcomes so the app still opens.
     */
    private static class restoreUserNotesTask
            extends AsyncTask<Void, Void, String> {

        private WeakReference<ControllerActivity> activityReference;

        // only retain a weak reference to the activity
        restoreUserNotesTask(ControllerActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            ControllerActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                NotesDataSource.restoreSavedNotes(activity.newDbVersion, activity.savedNotes);
            }

            // this is not used for any thing now
            return null;
        }

        @Override
        protected void onCancelled() {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.restoreUserNotesTaskCompleted();
            }
        }

        @Override
        protected void onPostExecute(String returnValue) {
            ControllerActivity activity = activityReference.get();
            if (activity != null) {
                activity.restoreUserNotesTaskCompleted();
            }
        }
    }

}
