/*
 * Search tests that also supply helpers used by HistoryTest and NotesTest. await polls the looper
 * until a condition holds, and top returns the fragment in the main container. shown and
 * dialogText flatten view text into one string, while bottomNav and toKjv switch tab or version.
 * Each test fills the form through openSearchWords and starts the search from the keyboard action
 * or the menu item. It then waits for the footer to start with "Found" and checks the results, the
 * reopened search, the messages, the stored search type or a rotation.
 */
package com.fenrelix.AmharicBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Fragments.MainActivityFragment;
import com.fenrelix.AmharicBible.Fragments.SearchResultsFragment;
import com.fenrelix.AmharicBible.Fragments.SearchWordsFragment;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Runs the looper in short steps until the state is reached (the app posts its steps with delays). */
    static void await(String what, BooleanSupplier done) {
        // Runs at most 200 steps of 50 ms each, about ten seconds of looper time, then checks once
        // more, so a failure names the state that was never reached.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            StartApp.idle(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static Fragment top(MainActivity main) {
        // Whatever fragment fills the main container counts as the top one; the result is null
        // when the container is empty.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    static String shown(MainActivity main, int id) {
        // Returns an empty string when the view is absent, so an await keeps polling instead of
        // throwing.
        return main.findViewById(id) == null ? "" : StartApp.texts(main.findViewById(id), new StringBuilder()).toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing counts; a dismissed dialog yields an empty string.
        return dialog != null && dialog.isShowing() ? StartApp.texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString() : "";
    }

    static void bottomNav(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.btm_nav_bar)).setSelectedItemId(id);
    }

    static MainActivity toKjv(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_KJV));
        // Waits until the reader shows the KJV's opening words of Matthew 1.
        await("KJV shown", () -> shown(main, R.id.recycler_view_main).contains("The book of the generation"));
        return main;
    }

    /** Opens search, fills the form: words, match type, scope (titles spinner) and book range. */
    static void openSearchWords(MainActivity main, String words, int type, int scope, int books) {
        bottomNav(main, R.id.action_search);
        // Waits for the form's view as well, because the next steps look up its fields.
        await("search words opened", () -> top(main) instanceof SearchWordsFragment && top(main).getView() != null);
        ((EditText) main.findViewById(R.id.search_text)).setText(words);
        ((Spinner) main.findViewById(R.id.search_type)).setSelection(type);
        ((Spinner) main.findViewById(R.id.search_titles)).setSelection(scope);
        ((Spinner) main.findViewById(R.id.search_books)).setSelection(books);
    }

    static String footer(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.btm_toolbar)).getTitle());
    }

    @Test
    public void geezWordsShowMatchingVersesAndTappingOneOpensIt() {
        MainActivity main = StartApp.start();
        openSearchWords(main, "ብርሃን", 0, 2, 1); // All Words, Verses Only, Old Testament
        ((EditText) main.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await("results", () -> top(main) instanceof SearchResultsFragment && footer(main).startsWith("Found"));

        assertEquals("Found 2 Verses in 1 Books", footer(main));
        String results = shown(main, R.id.recycler_view);
        assertTrue(results, results.contains("ኦሪት ዘፍጥረት - Genesis\nዘፍ 1:3\nእግዚአብሔር ብርሃን ይሁን አለ፤"));

        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The tap at position 1 is expected to open Genesis 1; the await that follows checks the
        // reader text and the subtitle.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        await("Genesis 1 in the reader", () -> top(main) instanceof MainActivityFragment
                && shown(main, R.id.recycler_view_main).contains("እግዚአብሔር ብርሃን ይሁን አለ፤"));
        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        await("title", () -> String.valueOf(toolbar.getSubtitle()).contains("Genesis 1"));
    }

    @Test
    public void englishWordsSearchTheKjvAndTheSavedSearchReopensItsResults() {
        MainActivity main = toKjv(StartApp.start());
        openSearchWords(main, "Jesus Christ", 1, 2, 8); // Exact Phrase, Verses Only, Gospels & Acts
        shadowOf(main).clickMenuItem(R.id.search_menu_search);
        await("results", () -> top(main) instanceof SearchResultsFragment && footer(main).startsWith("Found"));

        assertEquals("Found 2 Verses in 1 Books", footer(main));
        // The results title names the version the search ran in.
        await("title", () -> "Search results (KJV)".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        String results = shown(main, R.id.recycler_view);
        assertTrue(results, results.contains("ማቴ 1:18\nNow the birth of Jesus Christ"));

        // After going back, the search tab reopens the saved search's results, including Matthew
        // 1:1, rather than an empty form.
        main.onBackPressed();
        await("back in the reader", () -> top(main) instanceof MainActivityFragment);
        bottomNav(main, R.id.action_search);
        await("saved search's results", () -> top(main) instanceof SearchResultsFragment
                && shown(main, R.id.recycler_view).contains("ማቴ 1:1\nThe book of the generation of Jesus Christ"));
    }

    @Test
    public void emptyTextAndWordsFoundNowhereShowTheirMessages() {
        MainActivity main = StartApp.start();
        // Searching empty text shows the no-text message.
        openSearchWords(main, "", 0, 2, 0);
        shadowOf(main).clickMenuItem(R.id.search_menu_search);
        await("no text", () -> dialogText().contains(main.getString(R.string.search_no_text)));
        // Dismissed so that the next await can only match the not-found dialog.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) main.findViewById(R.id.search_text)).setText("ዝሆን");
        shadowOf(main).clickMenuItem(R.id.search_menu_search);
        await("not found", () -> dialogText().contains(main.getString(R.string.search_not_found)));
        // A search with no matches leaves the form on top.
        assertTrue(top(main) instanceof SearchWordsFragment);
    }

    @Test
    public void quotedTextIsSearchedAsAnExactPhrase() {
        MainActivity main = toKjv(StartApp.start());
        openSearchWords(main, "\"Jesus Christ\"", 0, 2, 8); // All Words, but quoted: Matthew 1:16 has both words apart
        shadowOf(main).clickMenuItem(R.id.search_menu_search);
        await("results", () -> top(main) instanceof SearchResultsFragment && footer(main).startsWith("Found"));
        assertEquals("Found 2 Verses in 1 Books", footer(main));
        // Quoting the input also stores the search type as "exact".
        assertEquals("exact", new UserData(main).getString("searchType"));
    }

    @Test
    public void anyWordsWithExtraSpacesMatchOnlyTheWords() {
        MainActivity main = StartApp.start();
        openSearchWords(main, " ብርሃን  ዝሆን", 2, 2, 1); // Any Words, Verses Only, Old Testament
        shadowOf(main).clickMenuItem(R.id.search_menu_search);
        await("results", () -> top(main) instanceof SearchResultsFragment && footer(main).startsWith("Found"));
        // The result equals the single-word search, so the extra spaces add no word that would
        // match every verse.
        assertEquals("Found 2 Verses in 1 Books", footer(main));
    }

    @Test
    public void afterARotationATappedResultOpensInTheNewActivity() {
        MainActivity main = StartApp.start();
        openSearchWords(main, "ብርሃን", 0, 2, 1);
        shadowOf(main).clickMenuItem(R.id.search_menu_search);
        await("results", () -> top(main) instanceof SearchResultsFragment && footer(main).startsWith("Found"));
        MainActivity rotated = StartApp.controller.recreate().get();
        await("results again", () -> top(rotated) instanceof SearchResultsFragment
                && ((RecyclerView) rotated.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1) != null);

        ((RecyclerView) rotated.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        await("Genesis 1 in the reader", () -> top(rotated) instanceof MainActivityFragment
                && shown(rotated, R.id.recycler_view_main).contains("እግዚአብሔር ብርሃን ይሁን አለ፤"));
    }
}
