/*
 * Application subclass that holds app-wide state and shared UI helpers. onCreate sets the static
 * instance, loads the master book list, normalizes saved settings through UserData (font size,
 * night mode, audio permission flags) and records the current audio file source. The static
 * helpers (storage path, snackbars, toasts) read the instance field, so they depend on onCreate
 * having run or on getInstance having recovered it from a context. The dialog and snackbar helpers
 * build alert dialogs, snackbars or toasts on whatever context or activity the caller passes in.
 */
package com.fenrelix.AmharicBible;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.google.android.material.snackbar.Snackbar;
import com.fenrelix.AmharicBible.AudioPlayer.BibleAudioItem;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.BooksListInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public class BibleApp extends Application {


    //Amharic Bible Constants
    public static final int BIBLE_VERSION_GEEZ = 0;
    /**
     * ControllerActivity backs up and restores bookmarks for each version in the order GEEZ, KJV,
     * WEB, using these values.
     */
    public static final int BIBLE_VERSION_KJV = 1;
    public static final int BIBLE_VERSION_WEB = 2;

    // Database version
    public static final int DATABASE_VERSION = 370;

    //Audio
    public boolean hasOffLineAudio = false;

    //The master list.
    public List<Book> masterBooksList = null;

    //Saved current position to restore app state on restart
    public static int currentBibleVersion = BIBLE_VERSION_GEEZ;

    // night mode
    private boolean mNightMode = false;

    //History
    public static int historyItemsCount = 0;
    public static int currentHistoryId = 0;


    /**
     * Set in onCreate. The static helpers read it directly, so they fail if they are called before
     * the Application has been created.
     */
    public static BibleApp instance;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The empty-string argument loads the full list. getMasterBooksList and
        // getBookFromMasterList reload it whenever it is null or empty.
        masterBooksList = BooksListInfo.getAllBooks("");

        // prepare user data helper
        UserData userData = new UserData(this);

        // remember the selected bible version
        currentBibleVersion = userData.getInt("bibleVersion");

        // A size below the minimum is raised to the minimum and saved without a parity check. An
        // odd size at or above the minimum is rounded up to the next even value, e.g. 15 becomes
        // 16, and written back.
        int fontSize = userData.getInt("contentFontSize");
        if (fontSize < Constants.MIN_FONT_SIZE) {
            fontSize = Constants.MIN_FONT_SIZE;
            userData.put("contentFontSize", fontSize);
        } else if (fontSize % 2 != 0) {
            fontSize += 1;
            userData.put("contentFontSize", fontSize);
        }


        // Applied here so the saved night mode is set on AppCompatDelegate before any activity
        // inflates its theme.
        setDefaultNightMode(userData.getBool("nightMode"));

        //PREPARE THE OFFLINE AUDIO VERSION
        //The flag is not saved accross sessions
        userData.put("obbPermissionGranted", false);
        // Both flags are reset on every launch. isBookAudioFileDownloaded sets the zip flag back
        // to true once it finds a complete audio file.
        userData.put("zipPermissionGranted", false);

        //Check if there is an offline version of the audio
        checkIfExpansionFileIsAvailable();


    }


    /**
     * Returns the static instance. If that is still null, it recovers the instance from the
     * context's application context, provided that context is a BibleApp. It returns null when
     * neither source yields one.
     */
    public static BibleApp getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                Context appContext = context.getApplicationContext();
                if (appContext instanceof BibleApp) {
                    instance = (BibleApp) appContext;
                }
            }
        }

        return instance;
    }


    public List<Book> getMasterBooksList() {
        if (masterBooksList == null || masterBooksList.size() == 0) {
            masterBooksList = BooksListInfo.getAllBooks("");
        }

        return masterBooksList;
    }

    /**
     * Book numbers are 1-based: book 1 reads index 0. Any number outside 1..66, such as 0 or 67,
     * falls back to book 40 (index 39).
     */
    public Book getBookFromMasterList(int bookNumber) {
        if (bookNumber < 1 || bookNumber > 66) {
            bookNumber = 40;
        }

        if (masterBooksList == null || masterBooksList.size() == 0) {
            masterBooksList = BooksListInfo.getAllBooks("");
        }

        return masterBooksList.get(bookNumber - 1);
    }


    public boolean getNightMode() {
        return mNightMode;
    }


    /**
     * Keeps the flag that getNightMode returns in step with the mode applied process-wide, so both
     * must always be changed through this method.
     */
    public void setDefaultNightMode(boolean nightMode) {
        mNightMode = nightMode;
        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }


    /**
     * The trailing separator lets callers append a bare file name, as isBookAudioFileDownloaded
     * does with the remote audio resource name.
     */
    public static String internalAudioStoragePath() {
        return instance.getFilesDir().getAbsolutePath() + File.separator;
    }


    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded. Any failure is swallowed.
        super.attachBaseContext(base);
        try {
            MultiDex.install(this);
        } catch (Exception ex) {
        }
    }


    /**
     * Returns true when the text contains any character outside US-ASCII. Such characters become
     * replacement bytes when encoded, so the round-tripped string differs from the input: "John"
     * gives false, while text containing a Ge'ez letter gives true. Null or empty text gives
     * false.
     */
    public static boolean geezSearchTextLanguage(String text) {
        //this will detect there are special characters
        boolean result = false;

        if (TextUtils.isEmpty(text)) {
            return result;
        }

        Charset encoding = Charset.forName("US-ASCII");
        String s = new String(text.getBytes(encoding), encoding);
        result = !s.equals(text);
        return result;
    }


    /**
     * Records the audio source in UserData. The source is OBB only when offline audio is flagged
     * and the expansion file is found; otherwise it is NONE, and the flag is cleared when the file
     * is missing. During onCreate the flag still holds its initial false value, so that call
     * stores NONE.
     */
    public void checkIfExpansionFileIsAvailable() {
        UserData userData = new UserData(instance);
        if (hasOffLineAudio) {
            // offline audio version available, check if the file is there
            boolean obbFileExists = getAPKExpansionFileName() != null;
            // check if the audio version exists
            if (obbFileExists) {
                userData.put("audioFileSource", Constants.AUDIO_FILE_SOURCE_OBB);
            } else {
                hasOffLineAudio = false;

                //set audio source to online
                userData.put("audioFileSource", Constants.AUDIO_FILE_SOURCE_NONE);
            }
        } else {
            userData.put("audioFileSource", Constants.AUDIO_FILE_SOURCE_NONE);
        }
    }


    /**
     * Returns the full path of Constants.ExpansionFileName inside the OBB directory, or null. A
     * path is returned only when the OBB directory exists, external storage is mounted and the
     * path is a regular file. Any exception also yields null.
     */
    public String getAPKExpansionFileName() {
        //check if an obb file exists, by the APK name
        String obbTargetDirectory = null;
        String obbFileName = null;

        try {
            // prepare the directory
            File obbDir = this.getObbDir();
            if (obbDir != null) {
                if (obbDir.exists()) {
                    obbTargetDirectory = "" + obbDir.getAbsolutePath();

                }
            }

            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                if (!obbTargetDirectory.isEmpty()) {
                    if (new File(obbTargetDirectory).exists()) {
                        // The expansion file for this version of the Android
                        // app will be named like
                        // [main/patch].[version].[package].obb
                        String fullFileName = obbTargetDirectory + File.separator + Constants.ExpansionFileName;
                        if (new File(fullFileName).isFile()) {
                            obbFileName = fullFileName;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            //nothing
        }

        //return the file name, or null if there is none
        return obbFileName;
    }


    /**
     * A book's audio counts as downloaded only if the file in internal storage is at least the
     * expected size from BibleAudioItem.getFileSize. For example, a 4,000,000-byte partial file
     * against an expected 5,000,000 gives false.
     */
    public boolean isBookAudioFileDownloaded(int bookNumber) {
        // check if file zipped extrated and exists

        UserData userData = new UserData(instance);

        //Test is file exists on storage
        String audioRemoteFilename = BibleAudioItem.remoteAudioResourceName(bookNumber);
        String audioFilename = BibleApp.internalAudioStoragePath() + audioRemoteFilename;
        long audioFileSize = BibleAudioItem.getFileSize(BibleApp.instance, bookNumber);

        boolean fileExists = false;
        File fout = null;
        long fileLength = 0;

        try {
            fout = new File(audioFilename);
            fileExists = fout.exists();
            if (fileExists) {
                fileLength = fout.length();
            }
        } catch (Exception ex) {
            fileExists = false;
        }

        //Verify filesize
        if (fileExists) {
            if (fileLength < audioFileSize) {
                fileExists = false;
            }
        }
        // A positive result also switches the stored audio source to ZIP and re-grants the zip
        // flag as a side effect.
        if (fileExists) {
            userData.put("zipPermissionGranted", true);
            userData.put("audioFileSource", Constants.AUDIO_FILE_SOURCE_ZIP);
            return true;
        }
        return false;
    }


    /**
     * Resolves both string resources and delegates to the String overload. A null context shows
     * nothing.
     */
    public static void showError(Context context, int bibleMessageStringId, int appTitleStringId) {
        if (context == null) {
            return;
        }

        String errorMessage = context.getString(bibleMessageStringId);
        String appTitle = context.getString(appTitleStringId);
        showError(context, errorMessage, appTitle);
    }


    public static void showError(Context context, String eventMessage, String appTitle) {
        if (context == null) {
            return;
        }

        // A null message falls back to this generic connection text. A null title is passed
        // through unchanged.
        if (eventMessage == null) {
            eventMessage = "There was a connection problem, please check your internet setup and try again later.";
        }


        // The dialog is not cancelable, so only the OK button dismisses it.
        AlertDialog.Builder eventAlertDialogue = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(eventMessage)
                .setCancelable(false)
                .setTitle(appTitle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = eventAlertDialogue.create();

        alert.show();
    }


    /**
     * Same non-cancelable OK dialog as showError, but without a title and without a null-context
     * check.
     */
    public static void simpleInfoDialog(Context context, String bibleMessage) {
        //ui error dialog without a title
        AlertDialog.Builder eventAlertDialogue = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(bibleMessage)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = eventAlertDialogue.create();
        alert.show();

    }


    public static void simpleInfoDialog(Context context, int bibleMessageId) {
        //ui error dialog without a title
        simpleInfoDialog(context, context.getString(bibleMessageId));
    }


    /**
     * Styles a long-duration snackbar with a green action, white message text and the accent
     * background. The colour is looked up through the static instance.
     */
    private static Snackbar getSnackBar(View container, String message) {
        //prepare the snackbat
        Snackbar snackbar = Snackbar
                .make(container, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.GREEN);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        sbView.setBackgroundColor(ContextCompat.getColor(instance, R.color.colorAccent));

        return snackbar;
    }


    /**
     * A snackbar needs the activity's drawer_layout as its anchor. A null activity, or one without
     * that view, falls back to a long Toast on the application context. Any exception is
     * swallowed, so nothing may be shown.
     */
    public static void showSnackBar(Activity activity, String message) {
        try {
            if (activity != null) {
                int drawerLayoutId = R.id.drawer_layout;
                if (activity.findViewById(drawerLayoutId) != null) {
                    View container = activity.findViewById(drawerLayoutId);

                    final Snackbar snackbar = BibleApp.getSnackBar(container, message);
                    snackbar.setAction("CLOSE", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                } else {
                    Toast.makeText(BibleApp.instance, message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(BibleApp.instance, message, Toast.LENGTH_LONG).show();
            }


        } catch (Exception ex) {
            //nothing
        }
    }


    public static void toast(Activity context, String message) {
        showSnackBar(context, message);
    }


    public static void toast(Activity context, int stringId) {
        String message = BibleApp.instance.getString(stringId);
        showSnackBar(context, message);
    }


    /**
     * Passing a null activity always takes the Toast branch of showSnackBar.
     */
    public static void showToast(String message) {
        showSnackBar(null, message);
    }


}
