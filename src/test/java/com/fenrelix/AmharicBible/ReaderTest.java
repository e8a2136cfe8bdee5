/*
 * Each test starts the app through StartApp and drives it through the toolbar menu (tap), the
 * navigation drawer (choose), list rows (clickRow) or scrolling. It then checks the toolbar title
 * and subtitle, the text inside the fragment container, and the values stored through UserData.
 * The app and saved fields give every test the same stored values the activity reads, so a test
 * can preset a place or font size before start and read back what the app saved. After each test,
 * dayMode clears AppCompat's list of activities and resets night mode, so the next test starts in
 * day mode.
 */
package com.fenrelix.AmharicBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Helpers.UserData;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;

/** The reading and navigation jobs of MainActivity, run from the start on the sample database. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the stored values the app itself uses, such as bookId, chapterId, verseNum,
     * bibleVersion and contentFontSize.
     */
    private final UserData saved = new UserData(app);

    private static String title(MainActivity main) {
        // Drops any non-breaking spaces (U+00A0), so assertions can use plain strings such as "ራእ
        // 22:1-".
        return ((Toolbar) main.findViewById(R.id.app_toolbar)).getTitle().toString().replace("\u00A0", "");
    }

    private static String subtitle(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.app_toolbar)).getSubtitle().toString().replace("\u00A0", "");
    }

    private static String shown(MainActivity main) {
        return StartApp.texts(main.findViewById(R.id.main_activity_fragment_container), new StringBuilder()).toString();
    }

    /** Taps an item of the toolbar's menu, as the activity or the top fragment put it there. */
    private static void tap(MainActivity main, int id, long wait) {
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        // Checks that the item is visible first; performIdentifierAction returns true only when
        // the item is found and its action handled.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        StartApp.idle(wait);
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static void choose(MainActivity main, int id, long wait) {
        // Calls the activity's drawer handler directly, so the drawer never has to be opened.
        main.onNavigationItemSelected(drawer(main).findItem(id));
        StartApp.idle(wait);
    }

    private static void clickRow(MainActivity main, int listId, int position, long wait) {
        RecyclerView list = main.findViewById(listId);
        // scrollToPosition only asks for a layout, which does not run here by itself. Measuring
        // and laying the list out at its current size brings the row's view holder into being, so
        // the lookup does not return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        StartApp.idle(wait);
    }

    /** Flings the reader list to its first or last row and lets it settle. */
    private static void scrollTo(MainActivity main, boolean end) {
        RecyclerView list = main.findViewById(R.id.recycler_view_main);
        // Targets the last adapter position at the end, or 0 at the start; reaching either end is
        // what loads the next or previous window.
        list.smoothScrollToPosition(end ? list.getAdapter().getItemCount() - 1 : 0);
        // Two seconds let the smooth scroll finish and the new window load before the title is
        // read.
        StartApp.idle(2000);
    }

    /**
     * AppCompat recreates every activity it still knows when the night mode changes, also those
     * left by earlier tests in this JVM; it is told to forget them, and the app restarts its own.
     */
    private static void forgetOldActivities() throws Exception {
        // The field is private and static, so it is read by reflection; setAccessible must come
        // before get(null).
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void dayMode() throws Exception {
        // Forgetting the activities first means that setting day mode does not recreate activities
        // left by this or earlier tests.
        forgetOldActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void readerShowsThePlaceLoadsTheNextWindowAtEitherEndAndReopensThere() throws Exception {
        // The sample holds fewer than 200 rows after Matthew 1, so each window reaches the end;
        // 170 verses of Matthew 2 and 30 of Matthew 3 in the gap make the first window end on 3:1.
        SQLiteDatabase db = StartTest.installDatabase(BibleApp.DATABASE_VERSION);
        // A recursive count gives i from 1 to 200, with ids 25700 + i. For i up to 170, the
        // chapter is 2 + i/171 = 2 and the verse is i % 171 = i, so 1 to 170. For i from 171 to
        // 200, the chapter is 3 and the verse is i % 171 + 1, so i = 171 gives 3:1 and i = 200
        // gives 3:30.
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 200) INSERT INTO"
                + " Verses (_id, bookId, chapterId, verseNum, contentId, verseName, text)"
                + " SELECT 25700 + i, 40, 2 + i / 171, i % 171 + i / 171, 2, i % 171 + i / 171, 'Matthew verse ' || i FROM n");
        // Closes the database before the app opens the same file.
        db.close();

        MainActivity main = StartApp.start();
        // The title gives the window's verse range, beginning at 1:1.
        assertTrue(title(main), title(main).startsWith("ማቴ 1:1-"));
        assertEquals("Matthew 1", subtitle(main));
        assertTrue(shown(main).contains("የማቴዎስ ወንጌል\nምዕራፍ 1\n"));

        scrollTo(main, true);   // the last row of the window, Matthew 3:1, opens the next window
        assertTrue(title(main), title(main).startsWith("ማቴ 3:1-"));
        assertEquals("Matthew 3", subtitle(main));
        // The new window starts at 3:1, whose inserted text is "Matthew verse 171", because i =
        // 171 maps to chapter 3, verse 1.
        assertTrue(shown(main), shown(main).startsWith("1፤ Matthew verse 171\n"));
        scrollTo(main, false);  // its first row, 2:121, opens the window before
        assertTrue(title(main), title(main).startsWith("ማቴ 2:121-"));
        // Being able to scroll up shows that the earlier window is positioned at the row just
        // read, not at its first row.
        assertTrue(((RecyclerView) main.findViewById(R.id.recycler_view_main)).canScrollVertically(-1));
        scrollTo(main, true);
        // One more scroll to the end reaches Revelation 22, and the saved book and chapter follow
        // the reader to 66 and 22.
        assertTrue(title(main), title(main).startsWith("ራእ 22:"));
        assertEquals("Revelation 22", subtitle(main));
        assertEquals(66, saved.getInt("bookId"));
        assertEquals(22, saved.getInt("chapterId"));

        String place = title(main);
        // A fresh start reopens the saved place with the same title.
        MainActivity next = StartApp.start();
        assertEquals(place, title(next));
        assertEquals("Revelation 22", subtitle(next));
    }

    @Test
    public void nextAndPreviousChapterWrapFromRevelationToGenesisAndFromGenesisToMatthew() {
        // The last chapter is preset as the place, and hideNextPrevious is set to false so the
        // next and previous buttons show.
        saved.put("bookId", 66);
        saved.put("chapterId", 22);
        saved.put("hideNextPrevious", false);
        MainActivity main = StartApp.start();
        assertTrue(title(main), title(main).startsWith("ራእ 22:1-"));
        View next = main.findViewById(R.id.fab_nextButton);
        View previous = main.findViewById(R.id.fab_previousButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        // Next from Revelation 22 goes to Genesis 1 and stores book 1.
        next.performClick();
        StartApp.idle(1500);
        assertTrue(title(main), title(main).startsWith("ዘፍ 1:1-"));
        assertEquals("Genesis 1", subtitle(main));
        assertTrue(shown(main).startsWith("ኦሪት ዘፍጥረት\nምዕራፍ 1\n"));
        assertEquals(1, saved.getInt("bookId"));

        // Previous from Genesis 1 goes to Matthew 1 and stores book 40.
        previous.performClick();
        StartApp.idle(1500);
        assertEquals("Matthew 1", subtitle(main));
        assertTrue(shown(main).startsWith("የማቴዎስ ወንጌል\nምዕራፍ 1\n"));
        assertEquals(40, saved.getInt("bookId"));
    }

    @Test
    public void choosingBookChapterAndVerseOpensThatVerse() {
        MainActivity main = StartApp.start();
        tap(main, R.id.menu_select_books, 1000);
        assertEquals("መጽሐፍ ይምረጡ", title(main));
        String books = shown(main);
        // The books screen lists the Old Testament first, under its heading, with each book's name
        // in Ge'ez and in English.
        assertTrue(books, books.startsWith("ብሉይ ኪዳን\nኦሪት ዘፍጥረት\nGenesis\n"));
        assertTrue(books, books.contains("አዲስ ኪዳን\n"));

        // Position 26 of the New Testament list is Revelation, because Matthew is at 0.
        clickRow(main, R.id.recycler_view_nt, 26, 1000);
        assertEquals("Revelation: choose a chapter", subtitle(main));
        assertTrue(shown(main).startsWith("የዮሐንስ ራእይ\nGo\n1\n2\n"));

        // The chapter grid has its "Go" cell at position 0, so position 22 is chapter 22; the
        // verse grid below works the same way, so position 5 is verse 5.
        clickRow(main, R.id.recycler_view, 22, 1000);
        assertEquals("Choose a verse", subtitle(main));
        assertTrue(shown(main).startsWith("የዮሐንስ ራእይ 22\nGo\n1\n2\n"));

        clickRow(main, R.id.recycler_view, 5, 1500);
        // Opening a verse leaves exactly one back-stack entry, and the chosen verse is stored as
        // verseNum.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(title(main), title(main).startsWith("ራእ 22:5-"));
        assertTrue(shown(main).startsWith("5፤ "));
        assertEquals(5, saved.getInt("verseNum"));
    }

    @Test
    public void goCellGoItemAndOneChapterBookOpenTheReaderDirectly() {
        MainActivity main = StartApp.start();
        tap(main, R.id.menu_select_books, 1000);
        clickRow(main, R.id.recycler_view_ot, 0, 1000);
        clickRow(main, R.id.recycler_view, 0, 1500);   // the chapter grid's "Go" cell
        assertEquals("Genesis 1", subtitle(main));
        assertTrue(shown(main).startsWith("ኦሪት ዘፍጥረት\nምዕራፍ 1\n"));

        tap(main, R.id.menu_select_books, 1000);
        clickRow(main, R.id.recycler_view_nt, 0, 1000);
        // Position 1 of Matthew's chapter grid is chapter 1, which opens the verse grid.
        clickRow(main, R.id.recycler_view, 1, 1000);
        tap(main, R.id.choose_menu_go, 1500);          // "Go" on the verse grid of Matthew 1
        assertEquals("Matthew 1", subtitle(main));
        assertTrue(shown(main).startsWith("የማቴዎስ ወንጌል\nምዕራፍ 1\n"));

        tap(main, R.id.menu_select_books, 1000);
        // With a single chapter, choosing Jude skips both grids.
        clickRow(main, R.id.recycler_view_nt, 25, 1500); // Jude has one chapter
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Jude 1", subtitle(main));
        // Jude is stored as book 65.
        assertEquals(65, saved.getInt("bookId"));
    }

    @Test
    public void versionsKeepThePlaceAndTheOneInUseIsDisabledAndSaved() {
        MainActivity main = StartApp.start();
        // Choosing the KJV stores bibleVersion 1 and keeps Matthew 1 open.
        choose(main, R.id.menu_KJV, 1500);
        assertEquals("KJV Matthew 1", subtitle(main));
        assertTrue(shown(main), shown(main).contains("\n1. The book of the generation of Jesus Christ"));
        assertEquals(1, saved.getInt("bibleVersion"));

        choose(main, R.id.menu_WEB, 1500);
        assertEquals("WEB Matthew 1", subtitle(main));
        assertTrue(shown(main), shown(main).contains("\n1. The book of the genealogy of Jesus Christ"));

        // From an English version the toggle goes to Ge'ez, version 0, still at the same place.
        tap(main, R.id.menu_geez_eng_toggle, 1500);
        assertEquals("Matthew 1", subtitle(main));
        assertTrue(shown(main).contains("\n1፤ የዳዊት ልጅ"));
        assertEquals(0, saved.getInt("bibleVersion"));

        tap(main, R.id.menu_geez_eng_toggle, 1500);   // back to the English version used last
        assertEquals("WEB Matthew 1", subtitle(main));
        // Opens the drawer so that its items' enabled states are refreshed before they are read.
        tap(main, R.id.menu_show_drawer, 300);
        Menu menu = drawer(main);
        assertTrue(menu.findItem(R.id.menu_GEEZ).isEnabled());
        assertTrue(menu.findItem(R.id.menu_KJV).isEnabled());
        // Only the version in use is disabled in the drawer; WEB is stored as version 2.
        assertFalse(menu.findItem(R.id.menu_WEB).isEnabled());
        assertEquals(2, saved.getInt("bibleVersion"));
    }

    @Test
    public void fontSizeChangesByTwoRedrawsAndStopsAtTheLimits() {
        // The size is preset to 46, so one increase reaches 48, after which the increase item is
        // disabled.
        saved.put("contentFontSize", 46);
        MainActivity main = StartApp.start();
        choose(main, R.id.menu_inc_font, 1000);
        assertEquals(48, saved.getInt("contentFontSize"));
        assertEquals(48, verseTextSize(main), 0.01);
        tap(main, R.id.menu_show_drawer, 300);
        assertFalse(drawer(main).findItem(R.id.menu_inc_font).isEnabled());
        assertTrue(drawer(main).findItem(R.id.menu_def_font).isEnabled());

        choose(main, R.id.menu_def_font, 1000);
        // The default item sets 18 and is then itself disabled.
        assertEquals(18, verseTextSize(main), 0.01);
        tap(main, R.id.menu_show_drawer, 300);
        assertFalse(drawer(main).findItem(R.id.menu_def_font).isEnabled());

        // Starting from 18, four decreases give 16, 14, 12 and 10, each stored in turn; at 10 the
        // decrease item is disabled.
        for (int size = 16; size >= 10; size -= 2) {
            choose(main, R.id.menu_dec_font, 500);
            assertEquals(size, saved.getInt("contentFontSize"));
        }
        assertEquals(10, verseTextSize(main), 0.01);
        tap(main, R.id.menu_show_drawer, 300);
        assertFalse(drawer(main).findItem(R.id.menu_dec_font).isEnabled());
        assertTrue(drawer(main).findItem(R.id.menu_inc_font).isEnabled());
    }

    private static float verseTextSize(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view_main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.verse_text);
            if (text != null) {
                // Converts pixels to dp by dividing the text size by the pixels in one dp; at a
                // density of 1.5, 72 px gives 48.
                return text.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        main.getResources().getDisplayMetrics());
            }
        }
        // Returns 0 when no laid-out row has a verse text, so an assertion on the size then fails.
        return 0;
    }

    @Test
    public void drawerTogglesHideButtonsHideToolbarOnScrollAndRestartInNightMode() throws Exception {
        MainActivity main = StartApp.start();
        Menu menu = drawer(main);
        View next = main.findViewById(R.id.fab_nextButton);
        // With nothing preset, the next button starts invisible.
        assertEquals(View.INVISIBLE, next.getVisibility());
        // Clicks the switch in the item's action view, as a tap in the drawer would, which also
        // stores hideNextPrevious as false.
        menu.findItem(R.id.hide_previous_next).getActionView().performClick();
        StartApp.idle(200);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertFalse(saved.getBool("hideNextPrevious"));

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) main.findViewById(R.id.app_toolbar).getLayoutParams();
        // The toolbar starts without the scroll flag, so it stays in place while the list scrolls.
        assertEquals(0, params.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        menu.findItem(R.id.hide_toolbar_on_scroll).getActionView().performClick();
        StartApp.idle(200);
        assertEquals(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL,
                params.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        assertTrue(saved.getBool("hideToolbarOnScroll"));

        // Forgetting the activities keeps AppCompat from recreating those of earlier tests when
        // night mode changes.
        forgetOldActivities();
        menu.findItem(R.id.menu_nightMode).getActionView().performClick();
        StartApp.idle(200);
        assertTrue(saved.getBool("nightMode"));
        // Turning on night mode finishes this activity and starts a new MainActivity; the test
        // builds that activity from the started intent.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity night = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        StartApp.idle(1000);
        // Only the night bits of uiMode are compared.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(((ToggleButton) drawer(night).findItem(R.id.menu_nightMode).getActionView()).isChecked());
        // The restarted activity still shows the place it had before.
        assertEquals("Matthew 1", subtitle(night));
    }

    @Test
    public void helpAndAboutPagesSwitchAndTheHeaderLinkOpensTheWebsite() {
        MainActivity main = StartApp.start();
        choose(main, R.id.menu_app_help, 1000);
        WebView web = main.findViewById(R.id.webview_content);
        // getLastLoadDataWithBaseURL holds the HTML last loaded into the WebView.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Help</h1>"));
        assertTrue(title(main).endsWith("Help"));

        // The same toolbar item switches between Help and About, both ways.
        tap(main, R.id.web_view_help, 300);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>About</h1>"));
        assertTrue(title(main).endsWith("About"));
        tap(main, R.id.web_view_help, 300);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Help</h1>"));

        main.onBackPressed();
        StartApp.idle(1000);
        choose(main, R.id.menu_app_about, 1000);
        // The WebView is looked up again, because choosing About from the reader creates a new
        // page.
        web = main.findViewById(R.id.webview_content);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>About</h1>"));

        ViewGroup header = (ViewGroup) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header's child at index 2 opens the website, which shows up as an ACTION_VIEW intent
        // with an http address.
        header.getChildAt(2).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http", site.getData().getScheme());
    }
}
