/*
 * Shows the verses that match the search saved in UserData as a RecyclerView list, with a title
 * bar and a footer count. onActivityCreated reads the saved parameters and counts matches with
 * SearchDataSource. searchBible then either opens the search-words screen through MainActivity or
 * starts a background task. That task's result flows into completeFinalInitialization, which feeds
 * the adapter and then updates the footer and the action bar. onAttach, onStart and onDetach keep
 * the adapter's listener pointed at the current activity, and setRetainInstance keeps fields such
 * as searchWordsOpenedAlready when the activity is recreated.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.SearchResultsAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.SearchDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.SearchVerse;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchResultsFragment extends Fragment {

private RecyclerView mRecyclerView;
/**
 * Created in onCreate with a list that is still null; completeFinalInitialization later hands it
 * the real list through setVerseList.
 */
private SearchResultsAdapter mAdapter = null;
/**
 * Set either by newInstance or, when the fragment is created without it, from the attaching
 * MainActivity in onAttach; onDetach clears it.
 */
private MainActivityCallbackListener mListener;
private List<SearchVerse> mVerseList = null;
/**
 * Number of books in the current result, copied from the first SearchVerse; updateFooter uses it
 * to split the adapter's item count.
 */
private int booksCount = 0;
private int firstBookId;
private int lastBookId;
private String searchStr;
private String searchType;
private int searchTitle;
private int searchCount;
private int bibleVersion = 0;
private boolean isGeezSearchText = false;
/**
 * Lets searchBible open the search-words screen only on the first empty search of this instance;
 * later empty searches show a message instead.
 */
private boolean searchWordsOpenedAlready = false;

private Toolbar mBottomToolbar;


    /**
     * The listener is stored straight in the field instead of in arguments, so a fragment rebuilt
     * by the system through the default constructor has none; onAttach supplies one in that case.
     */
    public static SearchResultsFragment newInstance(MainActivityCallbackListener callbackListener) {
        SearchResultsFragment f = new SearchResultsFragment();
        f.setActivityCallbackListener(callbackListener);
        return f;
    }

    private void setActivityCallbackListener(MainActivityCallbackListener callbackListener) {
        mListener = callbackListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Retrieving Bible Version
        bibleVersion = BibleApp.currentBibleVersion;
        // A Geez search reads the searchTextGeez key and may search titles; every other version
        // reads searchTextEng.
        isGeezSearchText = (bibleVersion == BibleApp.BIBLE_VERSION_GEEZ);

        // Android calls onAttach before onCreate, so mListener here is already the one from
        // newInstance or from the attaching activity.
        mAdapter = new SearchResultsAdapter(mListener, mVerseList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.recycler_footer_fragment_layout, container, false);

        // In night mode the root view's background is set to the light_grey color.
        if (BibleApp.instance.getNightMode()) {
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.light_grey));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mAdapter == null)  mAdapter = new SearchResultsAdapter(mListener, mVerseList);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // setHasFixedSize tells RecyclerView that changes to its content do not change its own
        // size, so it can skip re-measuring on updates.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retaining the instance keeps the search fields, the adapter and searchWordsOpenedAlready
        // when the activity is recreated.
        this.setRetainInstance(true);

        if (mAdapter == null) mAdapter = new SearchResultsAdapter(mListener, mVerseList);

        MainActivity activity = (MainActivity) getActivity();

        // The bottom toolbar is where updateFooter and the empty-search message write their text.
        if (activity != null)  mBottomToolbar = activity.getBottomToolbar();

        setActivityTitle(false);  // false means no results are loaded yet

        // Loading Search Parameters from SharedPreferences
        UserData userdata = new UserData(getContext());

        // These are the same keys that SearchWordsFragment.processSearch writes, so this screen
        // runs whatever search was last saved there.
        firstBookId = userdata.getInt("searchStartBookId");
        lastBookId = userdata.getInt("searchLastBookId");
        searchType = userdata.getString("searchType");
        searchTitle = userdata.getInt("searchTitles");

        if (isGeezSearchText) {
            searchStr = userdata.getString("searchTextGeez");
        } else {
            searchStr = userdata.getString("searchTextEng");
        }

        // For English searches, makes sure we're only searching for verses
        if (!isGeezSearchText && searchTitle != Constants.SEARCH_VERSES) {
            searchTitle = Constants.SEARCH_VERSES; // Verses Only
            userdata.put("searchTitles", searchTitle); // Set user data to "Verses Only" to avoid any future confusion
        }

        searchCount = 0;

        // A book id of 0, an empty type or an empty text counts as no saved search; searchCount
        // then stays 0 and searchBible opens the search-words screen instead of querying.
        if (firstBookId != 0 && lastBookId != 0 && !searchType.isEmpty() && !searchStr.isEmpty()) {
            searchCount = SearchDataSource.countVerses(firstBookId, lastBookId, searchStr, searchType, searchTitle);
        }

        searchBible();
    }

    /**
     * The screen is opened through MainActivity. The call is posted through UiThreadTaskHandler
     * with a 200 argument rather than run inline, and the captured activity is used when the task
     * runs.
     */
    private void setupSearchWordsFragment() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    activity.setupSearchWordsFragment();
                }
            }, 200);
        }
    }

    private void searchBible() {
        // The count computed in onActivityCreated decides the branch; the verses themselves are
        // loaded only when it is above zero.
        if (searchCount == 0) {
            // No matching results: open the search words screen once, then notify the user
            if (!searchWordsOpenedAlready) {
                setupSearchWordsFragment();
                searchWordsOpenedAlready = true;
            } else {
                String text = getString(R.string.search_empty);
                BibleApp.toast(getActivity(), text);

                // The same empty message is also left in the footer, so it stays visible after the
                // toast goes away.
                mBottomToolbar.setTitle(text);
            }
        } else {
            // Clear Verse List
            if (mVerseList != null) mVerseList.clear();

            // booksCount restarts at 0 and is set again from the first returned verse in
            // completeFinalInitialization.
            booksCount = 0;

            if (firstBookId > 0 && lastBookId > 0) {
                // Populate Verse List from Database as a background task
                AsyncTask<Void, Void, List<SearchVerse>> startTask = new initVerseListFromDataSourceTask(this, searchStr, searchType, searchTitle, firstBookId, lastBookId);
                // THREAD_POOL_EXECUTOR lets the query run in parallel with other AsyncTasks
                // instead of waiting in the default serial queue.
                startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute. A null list keeps whatever mVerseList already
     * holds, and an empty list leaves booksCount at 0.
     */
    private void completeFinalInitialization(List<SearchVerse> verseList) {

        if (verseList != null) {
            mVerseList = verseList;
            if (mVerseList.size() > 0) booksCount = mVerseList.get(0).booksCount;
        }

        // Refresh the adapter's data and reflect updates in the UI
        if (mAdapter == null) {
            mAdapter = new SearchResultsAdapter(mListener, mVerseList);
        } else {
            // Detaching the adapter before attaching it again makes RecyclerView drop its current
            // item views, so every row is rebuilt from the new list.
            mRecyclerView.setAdapter(null);
        }

        mRecyclerView.setAdapter(mAdapter);
        // The list is handed over after the adapter is attached, and the subtitle switches to the
        // search text only once the data is in place.
        mAdapter.setVerseList(mVerseList);

        updateFooter();
        setActivityTitle(true);
    }

    private void updateFooter() {
        if (mBottomToolbar == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    // Example: 30 adapter items with booksCount 4 gives "Found 26 Verses in 4
                    // Books", because booksCount is subtracted from the item count before
                    // printing.
                    mBottomToolbar.setTitle("Found " + (mAdapter.getItemCount() - booksCount) + " Verses in " + booksCount + " Books");

                } else {
                    mBottomToolbar.setTitle("");
                }
            }
        };

        // Like the other title updates, the footer text is set from a task posted through
        // UiThreadTaskHandler, here with a 10 argument.
        UiThreadTaskHandler.runUiTask(task, 10);
    }

    /**
     * hasData false shows the "no results yet" subtitle. hasData true shows the stored search text
     * as the subtitle.
     */
    private void setActivityTitle(boolean hasData) {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;

        // Set Activity Title
        if (activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (actionBar == null) return;

        final ActionBar finalActionBar = actionBar;
        final String sVersion;

        // Bible Version
        if (bibleVersion == BibleApp.BIBLE_VERSION_KJV) {
            sVersion = " (KJV)";
        } else if (bibleVersion == BibleApp.BIBLE_VERSION_WEB) {
            sVersion = " (WEB)";
        } else {
            sVersion = "";
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isGeezSearchText) {
                    String str = activity.getString(R.string.search_results_geez);
                    SpannableString s = new SpannableString(str);
                    // The Geez title is drawn in TITLE_FONT by spanning the whole string, since
                    // the ActionBar title accepts a CharSequence.
                    s.setSpan(new TypefaceSpan(activity, Constants.TITLE_FONT), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    finalActionBar.setTitle(s);
                } else {
                    finalActionBar.setTitle(activity.getString(R.string.search_results_eng) + sVersion);
                }

                // The subtitle re-reads the stored search text when the task runs instead of using
                // searchStr.
                UserData userdata = new UserData(activity);

                if (hasData) {
                    if (isGeezSearchText) {
                        SpannableString s = new SpannableString(userdata.getString("searchTextGeez"));
                        s.setSpan(new TypefaceSpan(activity, Constants.TITLE_FONT), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        finalActionBar.setSubtitle(s);
                    } else {
                        finalActionBar.setSubtitle(userdata.getString("searchTextEng"));
                    }
                } else {
                    // This branch tests bibleVersion directly, while the title branch uses
                    // isGeezSearchText; both come from the same value set in onCreate.
                    if (bibleVersion == BibleApp.BIBLE_VERSION_GEEZ) {
                        String str = activity.getString(R.string.search_empty_geez);
                        SpannableString s = new SpannableString(str);
                        s.setSpan(new TypefaceSpan(activity, Constants.TITLE_FONT), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        finalActionBar.setSubtitle(s);
                    } else {
                        finalActionBar.setSubtitle(activity.getString(R.string.search_empty_eng));
                    }
                }
            }
        };

        // Title and subtitle are set in one posted task, so both reflect the same hasData state.
        UiThreadTaskHandler.runUiTask(task, 100);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        // DrawableCompat.wrap lets the tint apply on older platform versions, and the wrapped
        // drawable has to be set back on the item for the tint to show.
        final Drawable icon = menu.findItem(R.id.search_menu_search).getIcon();
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            Drawable drawable = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity, R.color.blue));

            menu.findItem(R.id.search_menu_search).setIcon(drawable);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = true;

        switch (menuItem.getItemId()) {
            // Here the search icon reopens the search-words screen; on that screen the same menu
            // item runs the search.
            case R.id.search_menu_search:
                setupSearchWordsFragment();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(menuItem);
        }

        return ret;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The attaching context is cast to MainActivity, so this fragment can only be hosted by
        // that activity.
        if (mListener == null) mListener = (MainActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Activating activity listener in case it wasn't already
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            if (mListener == null) mListener = activity;
            // mAdapter is never null here, because onCreate always builds it. A retained adapter
            // still holds the listener of the activity it was made for.
            mAdapter.setListener(mListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null && activity.getSupportActionBar() != null) {

            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setIcon(null);
                // Shows the up button and turns on the bottom toolbar, since this screen writes
                // its result count there; SearchWordsFragment hides the toolbar again in its
                // onResume.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(true);
        }

    }

    @Override
    public void onDetach() {
        // Dropping the listener on detach stops this retained fragment from holding the old
        // activity; onAttach sets it again from the new one.
        mListener = null;

        super.onDetach();
    }

    // AsyncTask to populate verse list - holds a weak reference to the parent
    // Fragment to allow access to its members, protecting against leaks.
    private static class initVerseListFromDataSourceTask extends AsyncTask<Void, Void, List<SearchVerse> > {
        /**
         * The search parameters are copied into final fields when the task is built, so later
         * changes to the fragment's fields do not affect a query that is already running.
         */
        final int firstBookId;
        final int lastBookId;
        final String searchText;
        final String searchType;
        final int searchTitle;

        private final WeakReference<SearchResultsFragment> fragmentReference;

        initVerseListFromDataSourceTask(SearchResultsFragment fragment, String searchText, String searchType,
                                        int searchTitle, int firstBook, int lastBook) {

            this.firstBookId = firstBook;
            this.lastBookId = lastBook;
            this.searchText = searchText;
            this.searchType = searchType;
            this.searchTitle = searchTitle;

            this.fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<SearchVerse> doInBackground(Void... params) {
            // Runs on the executor thread and must not touch views; the fragment is reached only
            // in onPostExecute.
            return SearchDataSource.searchVerses(firstBookId, lastBookId, searchText, searchType, searchTitle);
        }

        @Override
        protected void onPostExecute(List<SearchVerse> verseList) {
            SearchResultsFragment fragment = fragmentReference.get();

            // If the fragment has already been collected, the result is dropped without error.
            if (fragment != null) fragment.completeFinalInitialization(verseList);
        }
    }
}
