/*
 * Exercises the bookmark screens reached from the bottom bar. The tests bookmark verses through
 * helpers shared with VerseSelectionTest, then open the book list and a book's chapter list, and
 * tap through to the reader. Some tests change tags directly in the app's SQLite file to set up
 * bookmarks in another book or to clear them all. They then check the toolbar counts, row colours,
 * the tagged column, and which fragment is on top.
 */
package com.fenrelix.AmharicBible;

import static com.fenrelix.AmharicBible.VerseSelectionTest.VERSE1;
import static com.fenrelix.AmharicBible.VerseSelectionTest.bookmark;
import static com.fenrelix.AmharicBible.VerseSelectionTest.bookmarksEnabled;
import static com.fenrelix.AmharicBible.VerseSelectionTest.color;
import static com.fenrelix.AmharicBible.VerseSelectionTest.list;
import static com.fenrelix.AmharicBible.VerseSelectionTest.row;
import static com.fenrelix.AmharicBible.VerseSelectionTest.shown;
import static com.fenrelix.AmharicBible.VerseSelectionTest.tagged;
import static com.fenrelix.AmharicBible.VerseSelectionTest.tap;
import static com.fenrelix.AmharicBible.VerseSelectionTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.fenrelix.AmharicBible.Fragments.BookmarkBooksListFragment;
import com.fenrelix.AmharicBible.Fragments.BookmarkChaptersListFragment;
import com.fenrelix.AmharicBible.Fragments.MainActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The bookmarks screens from the bottom bar, and clearing bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Waits a second after the tap so the bookmark list can load before the test reads it.
     */
    static void openBookmarks(MainActivity main) {
        main.findViewById(R.id.action_bookmarks).performClick();
        StartApp.idle(1000);
    }

    /**
     * Runs the toolbar's clear-list action and presses the given button on the dialog it opens.
     * Precondition: the action opens a dialog, since the latest dialog is the one clicked.
     */
    static void clearList(MainActivity main, int button) {
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_clear_list, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        StartApp.idle(1000);
    }

    /**
     * Opens the app's database file directly, read-write, runs one statement and closes it. The
     * app sees the change only when it next queries.
     */
    static void execSql(MainActivity main, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("AmharicBible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    @Test
    public void bookmarkedBooksAndVersesOpenInTheReader() {
        MainActivity main = StartApp.start();
        // Bookmarks two verses green, which gives the count "2 Verses in 1 Books".
        bookmark(main, R.id.menu_green, VERSE1, VERSE1 + 2);

        openBookmarks(main);
        assertTrue(top(main) instanceof BookmarkBooksListFragment);
        assertEquals("የማቴዎስ ወንጌል\nMatthew\n", shown(list(main)));
        assertEquals("Found 2 Verses in 1 Books", main.getBottomToolbar().getTitle().toString());

        tap(main, 0);
        StartApp.idle(1000);
        assertTrue(top(main) instanceof BookmarkChaptersListFragment);
        String verses = shown(list(main));
        assertTrue(verses, verses.contains("ምዕራፍ 1፤3\nይሁዳ ከትዕማር ፋሬስንና ዛራን ወለደ"));
        assertEquals(color(main, R.color.bkm_green), color(row(main, 1).findViewById(R.id.bm_chapter_id)));

        tap(main, 1);
        StartApp.idle(1500);
        assertTrue(top(main) instanceof MainActivityFragment);
        // VERSE1 maps to verse id 25623, as tagged() shows in the clearing test. Tapping the
        // second chapter row therefore selects VERSE1 + 2, id 25625.
        assertEquals(25625, main.getViewModel().mSelectedVerseId);
        assertEquals(color(main, R.color.bkm_green), color(row(main, VERSE1 + 2)));
    }

    @Test
    public void clearingAllBookmarksAsksFirstAndTheReaderShowsThemPlain() {
        MainActivity main = StartApp.start();
        bookmark(main, R.id.menu_yellow, VERSE1);
        openBookmarks(main);

        // Cancelling the dialog keeps the tag, 1 here, and leaves the book list on top.
        clearList(main, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, tagged(main, "Verses", 25623));
        assertTrue(top(main) instanceof BookmarkBooksListFragment);

        // Confirming clears every tag and returns to the reader, with the verse drawn with no
        // colour.
        clearList(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tagged(main, "Verses", 25623));
        assertTrue(top(main) instanceof MainActivityFragment);
        assertEquals(0, color(row(main, VERSE1)));
        assertFalse(bookmarksEnabled(main));
    }

    @Test
    public void clearingOneBookKeepsTheOtherBooksBookmarks() {
        MainActivity main = StartApp.start();
        // Tags Genesis verse _id 4 behind the app's back, so the bookmarks span two books.
        execSql(main, "UPDATE Verses SET tagged = 5 WHERE _id = 4");
        bookmark(main, R.id.menu_purple, VERSE1);
        openBookmarks(main);
        assertEquals("Found 2 Verses in 2 Books", main.getBottomToolbar().getTitle().toString());
        // Row 1 is Matthew, since Genesis lists first, as the later single-row check shows.
        tap(main, 1);
        StartApp.idle(1000);
        assertTrue(top(main) instanceof BookmarkChaptersListFragment);

        // Clearing from one book's chapter list removes only that book's tags. Genesis keeps its
        // value 5, and the screen goes back to the book list.
        clearList(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tagged(main, "Verses", 25623));
        assertEquals(5, tagged(main, "Verses", 4));
        assertTrue(top(main) instanceof BookmarkBooksListFragment);
        assertEquals("ኦሪት ዘፍጥረት\nGenesis\n", shown(list(main)));
        assertEquals("Found 1 Verses in 1 Books", main.getBottomToolbar().getTitle().toString());
        main.onBackPressed();
        StartApp.idle(1500);
        assertEquals(0, color(row(main, VERSE1)));
        assertTrue(bookmarksEnabled(main));
    }

    @Test
    public void withNoBookmarksTheScreenSaysSoAndCloses() {
        MainActivity main = StartApp.start();
        bookmark(main, R.id.menu_blue, VERSE1);
        // Clears every tag directly, so the bookmarks screen finds none even though one was set
        // through the app.
        execSql(main, "UPDATE Verses SET tagged = 0");

        openBookmarks(main);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("No Bookmarks", title.getText().toString());
        // After the "No Bookmarks" dialog, the screen closes by itself and the reader is back on
        // top.
        StartApp.idle(500);
        assertTrue(top(main) instanceof MainActivityFragment);
    }
}
