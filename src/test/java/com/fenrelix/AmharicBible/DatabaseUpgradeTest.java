/*
 * Simulates an upgrade from an older install. installOlder stamps the database with an older
 * version and changes a verse, bookmarks in all three verse tables and chapter notes. The app is
 * then started from its launcher, and the file is reopened. The checks are the new version, the
 * replaced verse text, and whether the user data rows match what was saved.
 */
package com.fenrelix.AmharicBible;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenrelix.AmharicBible.Helpers.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An older install's database and stored version, then the app started from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Gathers tagged verses from the three verse tables. A leading letter, V, K or W, marks the
     * table each row came from.
     */
    private static final String TAGGED = "SELECT 'V', bookId, chapterId, verseNum, tagged FROM Verses WHERE tagged > 0"
            + " UNION ALL SELECT 'K', bookId, chapterId, verseNum, tagged FROM VersesKJV WHERE tagged > 0"
            + " UNION ALL SELECT 'W', bookId, chapterId, verseNum, tagged FROM VersesWEB WHERE tagged > 0";
    /**
     * Adds chapter notes with 0 as the verse and the note text in the value column, so all user
     * data compares as one string.
     */
    private static final String USER_DATA = TAGGED
            + " UNION ALL SELECT 'N', bookId, chapterId, 0, note FROM ChapterNotes";
    private static final String OLD_TEXT = "SELECT COUNT(*) FROM Verses WHERE text = 'old text'";

    /** Leaves the asset's copy stamped as the given older version, with a changed verse, bookmarks and notes. */
    private File installOlder(int version) throws Exception {
        // Opens the copied asset database so its rows can be edited before the app opens it.
        SQLiteDatabase db = StartTest.installDatabase(version);
        db.execSQL("UPDATE Verses SET text = 'old text' WHERE _id = 25624");
        db.execSQL("UPDATE Verses SET tagged = 2 WHERE _id IN (4, 25623)");
        db.execSQL("UPDATE VersesKJV SET tagged = 3 WHERE _id = 24114");
        db.execSQL("UPDATE VersesWEB SET tagged = 5 WHERE _id = 32490");
        db.execSQL("INSERT INTO ChapterNotes (bookId, chapterId, note) VALUES (1, 1, 'light'), (40, 1, 'genealogy')");
        // The stored version is what marks the file as older, so the app treats it as needing an
        // upgrade.
        db.setVersion(version);
        File file = new File(db.getPath());
        db.close();
        return file;
    }

    /**
     * Formats each row as letter, book:chapter:verse=value followed by a space. For example,
     * Verses _id 4 tagged 2 becomes "V1:1:1=2 ".
     */
    private static String rows(SQLiteDatabase db, String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.append(c.getString(0)).append(c.getInt(1)).append(':').append(c.getInt(2)).append(':')
                        .append(c.getInt(3)).append('=').append(c.getString(4)).append(' ');
            }
        }
        return out.toString();
    }

    @Test
    public void upgradeReplacesTheDatabaseAndKeepsBookmarksAndNotes() throws Exception {
        // Version 360 is at or above 312, so the user data is expected to survive the replacement.
        File file = installOlder(360);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String saved = rows(old, USER_DATA);
        old.close();
        assertEquals("V1:1:1=2 V40:1:1=2 K40:1:2=3 W66:22:21=5 N1:1:0=light N40:1:0=genealogy ", saved);

        StartApp.start();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // After start, the file carries version 370 and the edited verse text is gone, so the
        // database was replaced.
        assertEquals(370, db.getVersion());
        assertEquals(0, DatabaseUtils.longForQuery(db, OLD_TEXT, null));
        // Every bookmark and note read before the upgrade is back, in the same order.
        assertEquals(saved, rows(db, USER_DATA));
        db.close();
        assertEquals(370, new UserData(RuntimeEnvironment.getApplication()).getInt("databaseVersion"));
    }

    @Test
    public void versionBelow312OnlyReplacesTheDatabase() throws Exception {
        File file = installOlder(300);

        StartApp.start();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(370, db.getVersion());
        assertEquals(0, DatabaseUtils.longForQuery(db, OLD_TEXT, null));
        // For version 300 the database is still replaced, but no bookmarks or notes are carried
        // over, so the query returns nothing.
        assertEquals("", rows(db, USER_DATA));
        db.close();
    }
}
