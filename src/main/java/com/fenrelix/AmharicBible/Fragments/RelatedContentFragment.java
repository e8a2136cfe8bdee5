/*
 * Shows the verses cross-referenced by a list of verse stubs, with a menu button that switches
 * between the app's current Bible version and BIBLE_VERSION_KJV. The stubs come from newInstance,
 * or from the arguments bundle after re-creation. Loading runs two background tasks in order:
 * getCrossRefListTask turns the stubs into a list of CrossReferenceItemList, then
 * verseLinksTaskCompleted starts initVerseListFromDatabaseTask, whose verses are stored and shown
 * by completeInitialization. When no references come back, a snackbar reports it and loading
 * stops. The fields setupCompleted, mCrossReferenceListItems and mVerseList carry state between
 * steps, and a retained instance reuses the loaded list.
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

import com.fenrelix.AmharicBible.Adapters.RelatedContentAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.CrossReferenceItemList;
import com.fenrelix.AmharicBible.Objects.SearchVerse;
import com.fenrelix.AmharicBible.Objects.VerseStub;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RelatedContentFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RelatedContentAdapter mAdapter;

    /**
     * Reference lists from the first task, reused by every later version toggle so only the verse
     * query reruns.
     */
    private List<CrossReferenceItemList> mCrossReferenceListItems = null;
    private List<SearchVerse> mVerseList = null;

    private List<VerseStub> mVerseStubList = null;
    /**
     * Becomes true only when the reference lookup returned a non-empty list.
     */
    private boolean setupCompleted = false;
    /**
     * Version now shown. Unlike the parallel view, it is compared against
     * BibleApp.currentBibleVersion as read at each toggle.
     */
    private int mCurrBibleVersion = 0;
    private MenuItem mToggleMenu;

    ProgressBar progressBar;

    public RelatedContentFragment() {
    }

    public static RelatedContentFragment newInstance(List<VerseStub> items) {
        RelatedContentFragment fragment = new RelatedContentFragment();
        // The stubs are kept in a field and in the arguments bundle, from which onCreate reads
        // them back when the system rebuilds the fragment through the empty constructor.
        fragment.setVerseStubList(items);
        Bundle args = new Bundle();
        // The stubs are copied into an ArrayList because putSerializable needs a Serializable
        // value and the List interface is not one.
        args.putSerializable("stubs", new ArrayList<>(items));
        fragment.setArguments(args);

        return fragment;
    }


    private void setVerseStubList( List<VerseStub> verseStubs) {
        mVerseStubList = verseStubs;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        MainActivity activity = null;
        if(context instanceof MainActivity) {
            activity = (MainActivity)context;
            // Re-points the retained adapter at a newly attached activity. On the first attach the
            // adapter is still null.
            if(mAdapter != null) {
                mAdapter.setListener(activity);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // On first creation the field was already set by newInstance, so the bundle is read only
        // when the system rebuilt the fragment.
        if (mVerseStubList == null && getArguments() != null) {
            mVerseStubList = (List<VerseStub>) getArguments().getSerializable("stubs");
        }

        mCurrBibleVersion = BibleApp.currentBibleVersion;

        // The adapter starts with no listener and no items. Both are filled in later, in
        // onActivityCreated and by the tasks.
        mAdapter = new RelatedContentAdapter(null, null);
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

        // Fallback only, since onCreate has normally already built the adapter and retention keeps
        // it.
        if(mAdapter == null) {
            mAdapter = new RelatedContentAdapter(null, null);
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

        // Retention keeps the fields across activity re-creation, which is what lets the early
        // return below reuse mVerseList.
        setRetainInstance(true);

        // initialize the parallel view
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Safe to call directly because onCreate always builds mAdapter before this point.
            mAdapter.setListener(activity);
            activity.setBottomToolbarVisibility(false);
        }

        // Set the title
        setActivityTitle();

        // Already loaded, so the stored verses are reused without another database query.
        if(setupCompleted && mVerseList != null && mVerseList.size() != 0) {
            showProgressBar(false);
            mAdapter.setVerseListItems(mVerseList);
            return;
        }

        showProgressBar(true);

        // Nothing loaded yet, so start the background loading
        setupCrossReferenceList();
    }

    private void completeInitialization(List<SearchVerse> result) {
        // Stored even when it is null or empty, and passed to the adapter unchanged.
        mVerseList = result;

        showProgressBar(false);

        if(mAdapter == null) {
            MainActivity activity = (MainActivity) getActivity();
            mAdapter = new RelatedContentAdapter(activity, null);
            mAdapter.setCurrentBibleVersion(mCurrBibleVersion);
        }

        mAdapter.setVerseListItems(mVerseList);
    }

    /**
     * The spinner and toggle state are switched together through UiThreadTaskHandler. The toggle
     * is disabled while a query is in flight.
     */
    private void showProgressBar(final boolean show) {
        // Need to run in UI thread
        Runnable runnable= new Runnable() {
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
        final MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;
        if(activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }
        if (actionBar == null) {
            return;
        }

        final ActionBar sActionBar = actionBar;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Both title strings come from resources. Only the title gets the TITLE_FONT span,
                // and the subtitle is set as plain text.
                String title = activity.getString(R.string.cr_title);
                SpannableString mTitle = new SpannableString(title);
                TypefaceSpan typefaceSpan = new TypefaceSpan(getActivity(), Constants.TITLE_FONT);
                mTitle.setSpan(typefaceSpan, 0, mTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sActionBar.setTitle(mTitle);

                sActionBar.setSubtitle(activity.getString(R.string.cr_title_eng));
            }
        };

        UiThreadTaskHandler.runUiTask(runnable, 0);
    }

    private void toggleGeezEnglishContent() {
        // Toggle current version of bible
        if(mCurrBibleVersion == BibleApp.currentBibleVersion) {
            mCurrBibleVersion = BibleApp.BIBLE_VERSION_KJV; // English
        } else {
            mCurrBibleVersion = BibleApp.currentBibleVersion;
        }

        mAdapter.setCurrentBibleVersion(mCurrBibleVersion);

        // Need to do the db queries in bgnd task
        showProgressBar(true);

        // Clears the old version's rows before the new query, so mixed versions never show
        // together.
        mAdapter.clear();

        new initVerseListFromDatabaseTask(this, mCrossReferenceListItems, mCurrBibleVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    // Background task creation stuff

    private void setupCrossReferenceList() {
        // With references already loaded, only the verse query reruns. Otherwise the chain starts
        // from the stubs.
        if (setupCompleted) {
            // Need to do the db queries in bgnd task
            mAdapter.clear();
            new initVerseListFromDatabaseTask(this, mCrossReferenceListItems, mCurrBibleVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new getCrossRefListTask(this, mVerseStubList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void verseLinksTaskCompleted(final List<CrossReferenceItemList> result ) {
        // Called as onPostExecute;
        mCrossReferenceListItems = result;
        // A null or empty list stops loading here, hides the spinner and shows the snackbar.
        setupCompleted = (result != null) && (result.size() > 0);

        // Need to do the db queries in bgnd task
        if(setupCompleted) {
            mAdapter.clear();
            new initVerseListFromDatabaseTask(this, mCrossReferenceListItems, mCurrBibleVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            BibleApp.showSnackBar(getActivity(), "ERROR Accessing Reference List");
            // Nothing to load: the spinner goes, and the toggle stays disabled with no links.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Second step: loads verse texts for the reference lists in the version captured at
     * construction. Each toggle therefore queries the version chosen when it started.
     */
    private static class initVerseListFromDatabaseTask extends AsyncTask<Void, Void, List<SearchVerse>> {

        /**
         * A weak reference, so a pending query does not keep a destroyed fragment alive. If the
         * fragment is gone, the result is discarded.
         */
        private final WeakReference<RelatedContentFragment> fragmentReference;
        final List<CrossReferenceItemList> crossRefList;
        final int bibleVersion;

        initVerseListFromDatabaseTask(RelatedContentFragment fragment, List<CrossReferenceItemList> refItems, int bibleVersion) {

            this.crossRefList = refItems;
            this.bibleVersion = bibleVersion;
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<SearchVerse> doInBackground(Void... voids) {

            return VersesDataSource.CrossReferenceVersesListFor(crossRefList,
                    this.bibleVersion);
        }

        @Override
        protected void onPostExecute(List<SearchVerse> result) {
            RelatedContentFragment frag = fragmentReference.get();
            if (frag != null) {
                frag.completeInitialization(result);
            }
        }
    }

    /**
     * First step: resolves the stub list into reference lists on a background thread, then reports
     * back on the UI thread.
     */
    private static class getCrossRefListTask extends AsyncTask<Void, Void, List<CrossReferenceItemList>> {

        private final WeakReference<RelatedContentFragment> fragmentReference;
        private final List<VerseStub> verseList;

        getCrossRefListTask(RelatedContentFragment fragment, List<VerseStub> vList) {
            fragmentReference = new WeakReference<>(fragment);
            this.verseList = vList;
        }

        @Override
        protected List<CrossReferenceItemList> doInBackground(Void... voids) {

            RelatedContentFragment frag = fragmentReference.get();
            // The fragment is already gone, so the query is skipped. onPostExecute will also find
            // no fragment and do nothing.
            if(frag == null) {
                return null;
            }

            return VersesDataSource.CrossReferenceItemsListFor(verseList);
        }

        @Override
        protected void onPostExecute(List<CrossReferenceItemList> result) {
            RelatedContentFragment frag = fragmentReference.get();
            if (frag != null) {
                // Runs on the UI thread, where the result is checked and the verse query is
                // started.
                frag.verseLinksTaskCompleted(result);
            }
        }
    }
}
