/*
 * Robolectric tests of the reading-history screen. readGeezThenKjv reads Matthew 1 in two versions
 * so that two history rows exist. openHistory switches to the history tab and waits for a given
 * row count, and rows flattens each visible row into one string. The tests then tap a row, clear
 * the list, or recreate the activity, and check both the reader and the rows that
 * HistoryDataSource returns.
 */
package com.fenrelix.AmharicBible;

import static com.fenrelix.AmharicBible.SearchTest.await;
import static com.fenrelix.AmharicBible.SearchTest.bottomNav;
import static com.fenrelix.AmharicBible.SearchTest.shown;
import static com.fenrelix.AmharicBible.SearchTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Database.HistoryDataSource;
import com.fenrelix.AmharicBible.Fragments.HistoryFragment;
import com.fenrelix.AmharicBible.Fragments.MainActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The history list's rows, one string each (fields joined with |). */
    static String[] rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Only the children currently attached to the RecyclerView are read, so a row scrolled out
        // of view is not counted.
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            // The newlines between a row's texts become |, so an assertion can match neighbouring
            // fields at once, such as "|KJV|Matthew  1:1|".
            rows[i] = StartApp.texts(list.getChildAt(i), new StringBuilder()).toString().replace('\n', '|');
        }
        return rows;
    }

    static String[] openHistory(MainActivity main, int count) {
        bottomNav(main, R.id.action_history);
        // Waits for the fragment's view and also for the exact row count, because the rows appear
        // after the fragment does; any other count fails the await once its tries run out.
        await("history list", () -> top(main) instanceof HistoryFragment && top(main).getView() != null
                && rows(main).length == count);
        return rows(main);
    }

    /** Reads Matthew 1 in Ge'ez (the start), then, over a second later, in the KJV. */
    static MainActivity readGeezThenKjv() {
        MainActivity main = StartApp.start();
        // Waiting on the stored count first ensures the Ge'ez row exists before the one-second
        // pause starts.
        await("row written on start", () -> HistoryDataSource.getHistoryList(0).size() == 1);
        // Gives the KJV row a later time than the Ge'ez row, so the newest-first order checked
        // later compares distinct times.
        StartApp.idle(1000);
        SearchTest.toKjv(main);
        await("row written for the KJV", () -> HistoryDataSource.getHistoryList(0).size() == 2);
        return main;
    }

    @Test
    public void readingWritesRowsListedNewestFirstAndTappingOneOpensItInItsVersion() {
        MainActivity main = readGeezThenKjv();
        String[] rows = openHistory(main, 2);
        Calendar now = Calendar.getInstance();
        // The date is built without zero padding, and the month gets 1 added because Calendar
        // months start at 0; the fifth month's third day gives YEAR/5/3.
        String today = now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH);
        assertTrue(rows[0], rows[0].contains("|KJV|Matthew  1:1|" + today));
        assertTrue(rows[1], rows[1].startsWith("የማቴዎስ ወንጌል|አማርኛ|Matthew  1:1|"));
        await("footer", () -> "2 History Items found".equals(String.valueOf(((Toolbar) main.findViewById(R.id.btm_toolbar)).getTitle())));

        // Lets the list finish its layout, since findViewHolderForAdapterPosition returns null for
        // a row that is not laid out.
        StartApp.idle(1000);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        await("Ge'ez Matthew 1", () -> top(main) instanceof MainActivityFragment
                && shown(main, R.id.recycler_view_main).contains("የዳዊት ልጅ የአብርሃም ልጅ"));
        // Tapping the older Ge'ez row switches the app's version back to 0 as well as moving to
        // its place.
        assertEquals(0, BibleApp.currentBibleVersion);
        assertTrue(shown(main, R.id.recycler_view_main).contains("\n1፤ የዳዊት ልጅ"));

        // The row opened is written again (moved to the new place): the trigger refreshes its date.
        await("row rewritten", () -> HistoryDataSource.getHistoryList(0).get(0).bibleVersion == 0);
        rows = openHistory(main, 2);
        assertTrue(rows[0], rows[0].contains("አማርኛ"));
    }

    @Test
    public void clearingTheHistoryKeepsTheCurrentPlace() {
        MainActivity main = readGeezThenKjv();
        openHistory(main, 2);
        shadowOf(main).clickMenuItem(R.id.menu_clear_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("back in the reader", () -> top(main) instanceof MainActivityFragment);

        // After the clear, exactly one row remains: the KJV place still open in the reader.
        String[] rows = openHistory(main, 1);
        assertTrue(rows[0], rows[0].contains("|KJV|Matthew  1:1|"));
    }

    @Test
    public void afterARotationATappedRowOpensInTheNewActivity() {
        MainActivity main = readGeezThenKjv();
        openHistory(main, 2);
        // recreate returns a new activity instance, and every later step uses only that instance,
        // so the tap must reach the new activity's reader.
        MainActivity rotated = StartApp.controller.recreate().get();
        await("history list again", () -> top(rotated) instanceof HistoryFragment && rows(rotated).length == 2);

        ((RecyclerView) rotated.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        await("Ge'ez Matthew 1", () -> top(rotated) instanceof MainActivityFragment
                && shown(rotated, R.id.recycler_view_main).contains("የዳዊት ልጅ የአብርሃም ልጅ"));
    }
}
