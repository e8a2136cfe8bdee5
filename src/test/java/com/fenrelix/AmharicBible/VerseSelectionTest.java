/*
 * Drives verse selection in the reader through its rows, the action mode menu and the toolbar. It
 * then checks row background colours, the database's tagged column, the clipboard, started intents
 * and which fragment sits in the main container. Each test starts the app with StartApp.start,
 * taps rows by adapter position and waits with StartApp.idle between steps before asserting.
 */
package com.fenrelix.AmharicBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Fragments.MainActivityFragment;
import com.fenrelix.AmharicBible.Fragments.ParallelContentFragment;
import com.fenrelix.AmharicBible.Fragments.RelatedContentFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Verse selection in the reader and its action mode: bookmarks, copy, share, related and parallel verses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class VerseSelectionTest {

    // Matthew 1 in the reader: 0 book, 1 chapter, 2 subtitle with parallel passages, 3.. verses 1..
    static final int VERSE1 = 3;

    static RecyclerView list(MainActivity main) {
        Fragment top = top(main);
        // The reader's fragment names its list recycler_view_main and the related and parallel
        // fragments use recycler_view, so the reader id is tried first.
        RecyclerView list = top.getView().findViewById(R.id.recycler_view_main);
        return list != null ? list : top.getView().findViewById(R.id.recycler_view);
    }

    static View row(MainActivity main, int pos) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so only
        // laid-out rows can be reached; the tall screen set in @Config lays out the rows these
        // tests tap.
        return list(main).findViewHolderForAdapterPosition(pos).itemView;
    }

    static void tap(MainActivity main, int pos) {
        row(main, pos).performClick();
        StartApp.idle(100);
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    static String shown(View view) {
        return StartApp.texts(view, new StringBuilder()).toString();
    }

    static int color(View view) {
        // Assumes row backgrounds are ColorDrawables; an unselected row is expected to read 0, a
        // fully transparent colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static int color(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    static int tagged(Context context, String table, int id) {
        // Opens a separate read-only handle on the app's database file, so tags are read from disk
        // rather than from app state; the table name is pasted into the SQL, while the id is
        // bound.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("AmharicBible.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT tagged FROM " + table + " WHERE _id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            // Assumes the row exists; the cursor closes before the finally block closes the
            // database.
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    static boolean bookmarksEnabled(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.btm_nav_bar);
        return nav.getMenu().findItem(R.id.action_bookmarks).isEnabled();
    }

    /** Selects the rows and picks a colour from the action mode's bookmark submenu. */
    static void bookmark(MainActivity main, int colourItem, int... rows) {
        for (int pos : rows) {
            tap(main, pos);
        }
        Menu menu = main.mActionMode.getMenu();
        // context_bookmark first opens the colour submenu, and the chosen colour item must be
        // visible before it is picked.
        menu.performIdentifierAction(R.id.context_bookmark, 0);
        assertTrue(menu.findItem(colourItem).isVisible());
        menu.performIdentifierAction(colourItem, 0);
        StartApp.idle(400);
    }

    @Test
    public void tappingVersesStartsAndEndsTheActionMode() {
        MainActivity main = StartApp.start();

        tap(main, VERSE1 + 1);
        assertNotNull(main.mActionMode);
        // A selected row turns blue_200, and with only the second verse selected the zoom-in item
        // stays hidden; it shows once verse 1 joins the selection.
        assertEquals(color(main, R.color.blue_200), color(row(main, VERSE1 + 1)));
        assertFalse(main.mActionMode.getMenu().findItem(R.id.context_zoom_in).isVisible());
        tap(main, VERSE1);
        assertTrue(main.mActionMode.getMenu().findItem(R.id.context_zoom_in).isVisible());

        tap(main, VERSE1);
        // Deselecting every selected verse ends the action mode and clears the row's colour back
        // to 0.
        tap(main, VERSE1 + 1);
        assertNull(main.mActionMode);
        assertEquals(0, color(row(main, VERSE1 + 1)));
    }

    @Test
    public void anEleventhVerseIsRefused() {
        MainActivity main = StartApp.start();

        // Eleven taps cover verses 1 to 11: the tenth is the last one accepted, and the eleventh
        // shows the max_select message and stays uncoloured while the mode remains open.
        for (int pos = VERSE1; pos < VERSE1 + 11; pos++) {
            tap(main, pos);
        }

        assertTrue(shown(main.getWindow().getDecorView()).contains(main.getString(R.string.max_select)));
        assertEquals(color(main, R.color.blue_200), color(row(main, VERSE1 + 9)));
        assertEquals(0, color(row(main, VERSE1 + 10)));
        assertNotNull(main.mActionMode);
    }

    @Test
    public void eachColourSavesItsTagAndAllTaggedClearsThem() throws Exception {
        MainActivity main = StartApp.start();
        // colours[i] and shades[i] pair each menu item with the background it gives; the saved tag
        // is i + 1, so yellow stores 1 and blue stores 5.
        int[] colours = {R.id.menu_yellow, R.id.menu_pink, R.id.menu_purple, R.id.menu_green, R.id.menu_blue};
        int[] shades = {R.color.bkm_yellow, R.color.bkm_pink, R.color.bkm_purple, R.color.bkm_green, R.color.bkm_blue};

        for (int i = 0; i < 5; i++) {
            tap(main, VERSE1 + i);
            main.mActionMode.getMenu().performIdentifierAction(R.id.context_bookmark, 0);
            main.mActionMode.getMenu().performIdentifierAction(colours[i], 0);
            // The worker thread hands the end of the action mode to the main thread.
            Thread.sleep(300);
            // mActionMode is still non-null after the sleep and clears only once StartApp.idle
            // lets the main thread run the posted end.
            assertNotNull(main.mActionMode);
            StartApp.idle(400);
            assertNull(main.mActionMode);
            assertEquals(View.GONE, main.findViewById(androidx.appcompat.R.id.action_mode_bar).getVisibility());
            // Ids from 25623 onward are read as the tapped verses in order, so verse i + 1 must
            // hold tag i + 1 and show shades[i].
            assertEquals(i + 1, tagged(main, "Verses", 25623 + i));
            assertEquals(color(main, shades[i]), color(row(main, VERSE1 + i)));
        }
        // Once any verse is tagged, the bottom bar's bookmarks item is enabled.
        assertTrue(bookmarksEnabled(main));

        tap(main, VERSE1);
        tap(main, VERSE1 + 1);
        // With both selected verses already tagged, context_bookmark clears their tags instead of
        // opening the colour menu and ends the mode; verse 3 was not selected and keeps tag 3
        // (purple).
        main.mActionMode.getMenu().performIdentifierAction(R.id.context_bookmark, 0);
        StartApp.idle(400);
        assertNull(main.mActionMode);
        assertEquals(0, tagged(main, "Verses", 25623));
        assertEquals(0, tagged(main, "Verses", 25624));
        assertEquals(0, color(row(main, VERSE1)));
        assertEquals(3, tagged(main, "Verses", 25625));
    }

    @Test
    public void copyAndShareCarryTheSelectedVerses() {
        MainActivity main = StartApp.start();
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.mail";
        target.activityInfo.name = "org.example.mail.Send";
        // Registering one ACTION_SEND text/plain target gives the share provider a single entry,
        // which is picked below as submenu item id 0.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        tap(main, VERSE1);
        tap(main, VERSE1 + 2);
        // The text is a header line followed by one line per selected verse, giving its number,
        // separator and text, joined by newlines with none at the end; unselected verse 2 is left
        // out.
        String expected = "ማቴ 1 (Matthew)\n1፤ የዳዊት ልጅ የአብርሃም ልጅ የኢየሱስ ክርስቶስ የትውልድ መጽሐፍ።\n"
                + "3፤ ይሁዳ ከትዕማር ፋሬስንና ዛራን ወለደ፤ ፋሬስ ኤስሮምን ወለደ፤ ኤስሮም አራምን ወለደ።";

        Menu menu = main.mActionMode.getMenu();
        menu.performIdentifierAction(R.id.share_action_provider, 0);
        menu.findItem(R.id.share_action_provider).getSubMenu().performIdentifierAction(0, 0);
        Intent sent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        assertEquals(expected, sent.getStringExtra(Intent.EXTRA_TEXT));
        // The share starts exactly one activity.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        assertTrue(main.shareProviderStarted);

        // Copy places the same text on the clipboard and ends the action mode.
        menu.performIdentifierAction(R.id.context_copy, 0);
        StartApp.idle(200);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(main.mActionMode);
    }

    @Test
    public void relatedVersesListTheCrossReferencesAndOpenOne() {
        MainActivity main = StartApp.start();
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        tap(main, VERSE1);

        // Zoom-in on one selected verse replaces the reader with RelatedContentFragment, whose
        // rows read as reference, newline, verse text.
        main.mActionMode.getMenu().performIdentifierAction(R.id.context_zoom_in, 0);
        StartApp.idle(1500);
        assertTrue(top(main) instanceof RelatedContentFragment);
        String related = shown(list(main));
        assertTrue(related, related.contains("ራእ 22፤ 16\nእኔ ኢየሱስ መልአኬን ላክሁ"));
        assertTrue(related, related.contains("ዘፍ 1፤ 1\nበመጀመሪያ እግዚአብሔር"));

        // The toolbar toggle switches the listed texts to English and, pressed again, back; each
        // switch is given time to apply.
        toolbar.getMenu().performIdentifierAction(R.id.eng_geez_toggle_button, 0);
        StartApp.idle(1500);
        related = shown(list(main));
        assertTrue(related, related.contains("In the beginning God created the heaven and the earth."));
        toolbar.getMenu().performIdentifierAction(R.id.eng_geez_toggle_button, 0);
        StartApp.idle(1500);
        assertTrue(shown(list(main)).contains("በመጀመሪያ እግዚአብሔር"));

        // Tapping a cross-reference returns to the reader; the test expects position 2 to lead to
        // Genesis 1 with selected verse id 4.
        tap(main, 2);
        StartApp.idle(2000);
        assertTrue(top(main) instanceof MainActivityFragment);
        assertTrue(toolbar.getSubtitle().toString(), toolbar.getSubtitle().toString().contains("Genesis 1"));
        assertEquals(4, main.getViewModel().mSelectedVerseId);
    }

    @Test
    public void parallelPassagesOfASubtitleOpenInTheReader() {
        MainActivity main = StartApp.start();
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);

        // Position 2 is the subtitle row, and tapping it opens its parallel passages, titled from
        // the subtitle's reference.
        tap(main, 2);
        StartApp.idle(1500);
        assertTrue(top(main) instanceof ParallelContentFragment);
        assertTrue(toolbar.getTitle().toString().startsWith("ማቴ 1:1"));
        String passages = shown(list(main));
        // Each passage shows a range reference and then its numbered verses; the Genesis range
        // must come first.
        assertTrue(passages, passages.startsWith("ዘፍ 1:26-28\n26፤ ሰውን በመልካችንና"));
        assertTrue(passages, passages.contains("ራእ 22:16\n16፤ እኔ ኢየሱስ"));

        toolbar.getMenu().performIdentifierAction(R.id.eng_geez_toggle_button, 0);
        StartApp.idle(1500);
        passages = shown(list(main));
        assertTrue(passages, passages.startsWith("Genesis 1:26-28\n26. And God said, Let us make man"));

        tap(main, 1);
        StartApp.idle(2000);
        assertTrue(top(main) instanceof MainActivityFragment);
        // The English toggle is still on when the passage opens, so the reader's subtitle reads
        // KJV.
        assertTrue(toolbar.getSubtitle().toString(), toolbar.getSubtitle().toString().contains("KJV Genesis 1"));
        assertEquals(29, main.getViewModel().mSelectedVerseId);
    }

    @Test
    public void aSubtitleWhosePassagesAreMissingStopsItsSpinner() throws Exception {
        // Planted before the start so the app finds this copy; emptying VerseLinksAMH leaves the
        // subtitle with no passages to load.
        SQLiteDatabase db = StartTest.installDatabase(BibleApp.DATABASE_VERSION);
        db.execSQL("DELETE FROM VerseLinksAMH");
        db.close();
        MainActivity main = StartApp.start();

        tap(main, 2);
        StartApp.idle(1500);
        assertTrue(top(main) instanceof ParallelContentFragment);
        // The fragment still opens, and its spinner must end up hidden rather than left running.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
    }
}
