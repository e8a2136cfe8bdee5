/*
 * Checks start-up under Robolectric: a normal launch lands in the reader on the saved chapter, and
 * a database missing most of Genesis 1 stops the start with an error dialog. installDatabase is
 * shared with VerseSelectionTest and must run before the app starts, since it plants the database
 * file and the stored version the start will find.
 */
package com.fenrelix.AmharicBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrelix.AmharicBible.Helpers.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Installs the asset's database as an earlier start left it, with the given stored version, and opens it. */
    static SQLiteDatabase installDatabase(int storedVersion) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored version is written first, so the start sees the planted file as already at
        // that version.
        new UserData(app).put("databaseVersion", storedVersion);
        File file = new File(app.getApplicationInfo().dataDir + "/databases/AmharicBible.db");
        file.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("databases/AmharicBible.sqlite")) {
            // Files.copy without options throws if the target already exists, so this can run only
            // once per test and before anything else creates the file.
            Files.copy(in, file.toPath());
        }
        // The caller must close this handle before starting the app.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        return db;
    }

    @Test
    public void launcherOpensTheReaderOnTheSavedChapter() {
        MainActivity main = StartApp.start();

        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        assertTrue(toolbar.getTitle().toString().contains("ማቴ"));
        assertTrue(toolbar.getSubtitle().toString().contains("Matthew 1"));
        String shown = StartApp.texts(main.findViewById(R.id.recycler_view_main), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("የማቴዎስ ወንጌል"));
    }

    @Test
    public void databaseWithTooFewVersesInGenesisOneShowsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = installDatabase(BibleApp.DATABASE_VERSION);
        // Leaves Genesis 1 with at most five verses, a shortfall the start is expected to report.
        db.execSQL("DELETE FROM Verses WHERE bookId = 1 AND chapterId = 1 AND verseNum > 5");
        db.close();

        Robolectric.buildActivity(ControllerActivity.class).setup();
        StartApp.idle(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Database Error", title.getText().toString());
        // After the error, no activity may be launched.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
