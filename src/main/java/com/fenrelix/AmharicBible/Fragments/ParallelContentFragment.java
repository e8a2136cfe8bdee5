/*
 * Shows the verses cross-referenced by one verse in a list, with a menu button that switches the
 * list between the Bible version current when the fragment was created and BIBLE_VERSION_KJV.
 * Loading is a two-step background chain: getCrossRefStringTask fetches the verse's reference
 * string and parses it into mVerseLinks, then verseLinksTaskCompleted starts
 * initVerseLinksFromDatabaseTask, whose verses land in mVerseList and go to the adapter through
 * completeInitialization. The fields crossRefString, mVerseLinks, setupCompleted and mVerseList
 * carry this state between steps. Because the instance is retained, a rebuilt activity reuses the
 * loaded list instead of querying again.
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
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.ParallelContentAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.CrossReferenceItemList;
import com.fenrelix.AmharicBible.Objects.SearchVerse;
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ParallelContentFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private ParallelContentAdapter mAdapter;
    /**
     * Verses from the last finished database query. onActivityCreated shows them directly when the
     * retained fragment is re-attached.
     */
    private List<SearchVerse> mVerseList = null;
    /**
     * Becomes true only after a reference string was found and parsed into at least one link. It
     * decides whether loading can skip straight to the verse query.
     */
    private boolean setupCompleted = false;

    /**
     * Parsed links for mVerse, written on a background thread by getCrossRefStringTask and read on
     * the UI thread afterwards.
     */
    private CrossReferenceItemList mVerseLinks = null;
    /**
     * Cached raw reference string. When set, getCrossRefStringTask reuses it instead of querying
     * the database.
     */
    private String crossRefString = null;
    private Verse mVerse = null;

    /**
     * Version the toggle returns to, fixed to BibleApp.currentBibleVersion in onCreate, so later
     * app-wide version changes do not alter it.
     */
    private int geezBibleVersion = 0;
    /**
     * Version currently shown, either geezBibleVersion or BIBLE_VERSION_KJV.
     */
    private int mCurrBibleVersion = 0;
    /**
     * Kept so showProgressBar can disable the toggle while a query runs. It stays null until the
     * options menu is created.
     */
    private MenuItem mToggleMenu;

    ProgressBar progressBar;

    public ParallelContentFragment() {
    }

    /**
     * Stores the verse in the arguments bundle, so onCreate can read it back even when the system
     * re-creates the fragment through the empty constructor.
     */
    public static ParallelContentFragment newInstance(Verse verse) {
        ParallelContentFragment fragment = new ParallelContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("verse", verse);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        MainActivity activity = null;
        // Points the adapter's listener at the new activity. This matters when the retained
        // fragment outlives an activity and keeps its old adapter. On the first attach the adapter
        // does not exist yet, and the listener is set later in onActivityCreated.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            if (mAdapter != null) {
                mAdapter.setListener(activity);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mCurrBibleVersion = geezBibleVersion = BibleApp.currentBibleVersion;

        if (getArguments() != null) {
            mVerse = (Verse) getArguments().getSerializable("verse");
        }

        // The adapter is built with no listener and no items. The listener comes in
        // onActivityCreated and the verses come from the background tasks.
        mAdapter = new ParallelContentAdapter(null, null);
        mAdapter.setCurrentBibleVersion(mCurrBibleVersion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.parallel_content_frgment_layout, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Fallback only. onCreate normally has already built the adapter, and a retained fragment
        // keeps it across view re-creation.
        if (mAdapter == null) {
            mAdapter = new ParallelContentAdapter(null, null);
            mAdapter.setCurrentBibleVersion(mCurrBibleVersion);
        }
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = view.findViewById(R.id.progress_bar);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.grey_line);
        if (drawable != null) {
            itemDecoration.setDrawable(drawable);
        }
        mRecyclerView.addItemDecoration(itemDecoration);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance and its fields across activity re-creation, which is what lets the
        // early return below reuse mVerseList.
        setRetainInstance(true);

        // initialize the parallel view
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (mAdapter == null) {
                mAdapter = new ParallelContentAdapter(activity, null);
            } else {
                mAdapter.setListener(activity);
            }

            activity.setBottomToolbarVisibility(false);
        }

        setActivityTitle();

        // Already loaded, so the stored verses are handed to the new view without another database
        // query.
        if (setupCompleted && mVerseList != null && mVerseList.size() != 0) {
            showProgressBar(false);
            mAdapter.setVerseListItems(mVerseList);
            return;
        }

        showProgressBar(true);

        // Nothing loaded yet, so start the background loading
        setupCrossReferenceString();
    }

    private void completeInitialization() {
        showProgressBar(false);

        if (mAdapter == null) {
            MainActivity activity = (MainActivity) getActivity();
            mAdapter = new ParallelContentAdapter(activity, null);
            mAdapter.setCurrentBibleVersion(mCurrBibleVersion);
        }

        mAdapter.setVerseListItems(mVerseList);
    }

    /**
     * The visibility change and the toggle's enabled state are posted through UiThreadTaskHandler
     * with a delay of 0, so they always change together. The toggle is disabled while loading so a
     * second query cannot start mid-load.
     */
    private void showProgressBar(final boolean show) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (mToggleMenu != null) {
                        mToggleMenu.setEnabled(false);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (mToggleMenu != null) {
                        mToggleMenu.setEnabled(true);
                    }
                }
            }
        };

        UiThreadTaskHandler.runUiTask(runnable, 0);
    }

    private void setActivityTitle() {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;
        if (activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }
        // Without an action bar there is nothing to title, and mVerse is not read.
        if (actionBar == null) {
            return;
        }

        // Builds the book's short title from the master list, then chapter:verse, then a fixed
        // suffix. For example, chapter 3 verse 16 gives "<title> 3:16 - " followed by that suffix.
        final String sTitle = BibleApp.instance.getBookFromMasterList(mVerse.bookId).titleGeezShort + " " + mVerse.chapterId + ":" + mVerse.verseNum + " - \u1270\u1313\u12f3\u129d \u121d\u1295\u1263\u1265";

        final ActionBar sActionBar = actionBar;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SpannableString mTitle = new SpannableString(sTitle);
                TypefaceSpan typefaceSpan = new TypefaceSpan(getActivity(), Constants.TITLE_FONT);
                mTitle.setSpan(typefaceSpan, 0, mTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sActionBar.setTitle(mTitle);

                // The subtitle is the text inside the trailing parentheses of the verse. For a
                // verse string ending in " (abc)", index is the position of " (", and
                // substring(index+2, length-1) yields "abc".
                int index = mVerse.verse.indexOf(" (");
                String subTitle = mVerse.verse.substring(index+2, mVerse.verse.length()-1);
                SpannableString mSubTitle = new SpannableString(subTitle);
                mSubTitle.setSpan(typefaceSpan, 0, mSubTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sActionBar.setSubtitle(mSubTitle);
            }
        };

        UiThreadTaskHandler.runUiTask(runnable, 0);
    }

    private void toggleGeezEnglishContent() {
        // Toggle current version of bible
        if (mCurrBibleVersion == geezBibleVersion) {
            mCurrBibleVersion = BibleApp.BIBLE_VERSION_KJV; // English
        } else {
            mCurrBibleVersion = geezBibleVersion;
        }
        mAdapter.setCurrentBibleVersion(mCurrBibleVersion);

        // Need to do the db queries in bgnd task
        showProgressBar(true);
        // Clears old rows first, so the previous version's verses are not shown while the new
        // query runs.
        mAdapter.clear();
        // Reuses the parsed mVerseLinks, so only the verse query runs again, now with the new
        // version.
        new initVerseLinksFromDatabaseTask(this, mVerseLinks, mCurrBibleVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.lang_toggle, menu);

        mToggleMenu = menu.findItem(R.id.eng_geez_toggle_button);
        // A menu made while loading, or with no links to toggle, starts disabled.
        mToggleMenu.setEnabled(setupCompleted && progressBar.getVisibility() != View.VISIBLE);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.eng_geez_toggle_button:
                toggleGeezEnglishContent();
                return true;
            default:
                return super.onOptionsItemSelected(item);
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
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            // need to set toolbar to invisible
            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(false);
        }
    }

// Background task methods

    private void setupCrossReferenceString() {
        // Once the links are parsed, only the verse query is needed. Otherwise the chain begins
        // with fetching the reference string.
        if (setupCompleted) {
            // Need to do the db queries in bgnd task
            mAdapter.clear();
            new initVerseLinksFromDatabaseTask(this, mVerseLinks, mCurrBibleVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new getCrossRefStringTask(this, mVerse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void verseLinksTaskCompleted(final String result) {
        // Called as onPostExecute;
        crossRefString = result;
        // mVerseLinks was assigned in the background whenever result is non-null. Setup counts as
        // complete only if at least one link was parsed; otherwise no verse query is started and
        // only the spinner is hidden.
        setupCompleted = (result != null) && (mVerseLinks.itemCount() > 0);

        // Need to do the db queries in bgnd task
        if (setupCompleted) {
            mAdapter.clear();
            new initVerseLinksFromDatabaseTask(this, mVerseLinks, mCurrBibleVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Nothing to load: the spinner goes, and the toggle stays disabled with no links.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the verse texts for a parsed link list in one version off the UI thread. The list and
     * the version are captured at construction, so each toggle's task queries the version that was
     * current when it started.
     */
    private static class initVerseLinksFromDatabaseTask extends AsyncTask<Void, Void, List<SearchVerse>> {

        /**
         * A weak reference, so a pending task does not keep a destroyed fragment alive. If the
         * fragment is gone, the result is dropped.
         */
        private final WeakReference<ParallelContentFragment> fragmentReference;
        final CrossReferenceItemList crossRefList;
        final int bibleVersion;

        initVerseLinksFromDatabaseTask(ParallelContentFragment fragment, CrossReferenceItemList references, int bibleVersion) {
            fragmentReference = new WeakReference<>(fragment);
            this.bibleVersion = bibleVersion;
            this.crossRefList = references;
        }

        @Override
        protected List<SearchVerse> doInBackground(Void... voids) {

            return VersesDataSource.getCrossReferenceVerses(crossRefList, bibleVersion);
        }

        @Override
        protected void onPostExecute(List<SearchVerse> result) {
            ParallelContentFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // The result is stored even when it is null or empty. completeInitialization then
                // hides the spinner and passes it to the adapter as it is.
                fragment.mVerseList = result;
                fragment.completeInitialization();
            }
        }

    }

    /**
     * First step of loading: gets the reference string for the verse and parses it into the
     * fragment's mVerseLinks, all on the background thread.
     */
    private static class getCrossRefStringTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<ParallelContentFragment> fragmentReference;
        private final Verse verse;

        getCrossRefStringTask(ParallelContentFragment fragment, Verse verse) {
            fragmentReference = new WeakReference<>(fragment);
            this.verse = verse;
        }

        @Override
        protected String doInBackground(Void... voids) {

            String resultString = null;
            ParallelContentFragment fragment = fragmentReference.get();
            if (fragment == null) {
                // The fragment is already gone, so null goes on to onPostExecute, which finds no
                // fragment and does nothing.
                return resultString;
            }

            // A cached string skips the database lookup by book, chapter and verse number.
            if (fragment.crossRefString != null) {
                resultString = fragment.crossRefString;
            } else {
                resultString = VersesDataSource.crossReferenceStringForBook(verse.bookId,
                        verse.chapterId, verse.verseNum);
            }

            if (resultString != null) {
                // Parsing happens here, before onPostExecute runs. That ordering is why
                // verseLinksTaskCompleted can read mVerseLinks whenever the result is non-null.
                fragment.mVerseLinks = CrossReferenceItemList.createReferenceListFromString(resultString);
            }
            return resultString;
        }

        @Override
        protected void onPostExecute(String result) {
            ParallelContentFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // Hands the string back on the UI thread, where the second query is started.
                fragment.verseLinksTaskCompleted(result);
            }
        }

    }

}
