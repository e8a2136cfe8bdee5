/*
 * Shows a grid of verse numbers for one chapter of one book, with a header holding the book title
 * and chapter number, and lets the user open that chapter. The book and chapter ids reach onCreate
 * through the argument bundle. onActivityCreated then either reuses a list kept by a retained
 * instance or loads the verse numbers on a background thread. Both paths end in
 * completeFinalInitialization, which feeds the adapter and sets the header and the action bar
 * title. The callback listener is handed in by newInstance, cleared in onDetach, and taken again
 * from the hosting MainActivity in onAttach or onStart.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.SelectVerseAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.RecyclerViewAutoFit;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectVerseFragment extends Fragment {

    // creating some constants
    private final String bookIdKey = "bookId";
    /**
     * Both keys are read through instance fields, so newInstance, which writes the bundle, and
     * onCreate, which reads it, always use the same spelling.
     */
    private final String chapterIdKey = "chapterId";

    // creating some member variables
    private MainActivityCallbackListener mListener;

    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int mBookId = 0;

    // declaring fragment's variables
    private int mChapterId;

    private TextView mHeaderView;

    private SelectVerseAdapter mAdapter;
    /**
     * Holds the verse labels shown in the grid. Once loaded it starts with an extra "Go" entry, so
     * a chapter of 3 verses gives 4 items. Because the instance is retained, the list survives a
     * configuration change and the database is not read a second time.
     */
    private List<String> mVerseNumbersList;
    private boolean useGeezTitles;


    /**
     * The listener is stored on the instance and not in the bundle. A fragment re-created by the
     * system therefore starts without it, until onAttach or onStart takes it from the activity.
     */
    public static SelectVerseFragment newInstance(MainActivityCallbackListener listener, int bookID, int chapterId) {
        SelectVerseFragment selectVerseFragment = new SelectVerseFragment();
        selectVerseFragment.setActivityCallbackListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt(selectVerseFragment.bookIdKey, bookID);
        bundle.putInt(selectVerseFragment.chapterIdKey, chapterId);

        selectVerseFragment.setArguments(bundle);
        return selectVerseFragment;
    }

    private void setActivityCallbackListener(MainActivityCallbackListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Read once at creation. It decides whether setHeaderText uses book.titleGeez or
        // book.title.
        useGeezTitles = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ;

        if (getArguments() != null) {
            mBookId = getArguments().getInt(bookIdKey);
            mChapterId = getArguments().getInt(chapterIdKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recycler_view_grid_header_fragment, container, false);
    }

    /**
     * to ensure that your onCreateView method returns instantly, create your views in onViewCreated.
     **/
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // define adapter
        if (mAdapter == null) {
            // Built before any data exists, and completeFinalInitialization attaches the list
            // later. A retained instance keeps its adapter, so the adapter is built only once.
            mAdapter = new SelectVerseAdapter(mListener, null, mBookId, mChapterId);
        }

        // get the typeface
        mHeaderView = view.findViewById(R.id.fragment_header);
        mHeaderView.setTypeface(TypeFaces.get(getActivity(), Constants.VG_FONT));

        // The view in the layout must be a RecyclerViewAutoFit, or this cast throws
        // ClassCastException.
        RecyclerView recyclerViewIndex = (RecyclerViewAutoFit) view.findViewById(R.id.recycler_view);
        recyclerViewIndex.setHasFixedSize(true);
        recyclerViewIndex.setAdapter(mAdapter);

    }

    // execute the final initialization once the context is guaranteed non-null
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        // A non-empty list means a retained instance already holds its data. Passing null tells
        // completeFinalInitialization to keep that list; a null or empty list starts a fresh load
        // instead.
        if (mVerseNumbersList != null && mVerseNumbersList.size() != 0) {
            completeFinalInitialization(null);
        } else {
            // initialize the verses list in the background
            new initVerseNumbersListFromDatabaseTask(this, mBookId, mChapterId)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the verse numbers off the main thread and delivers them in onPostExecute on the main
     * thread. It holds the fragment only weakly, so a fragment that has been collected is not kept
     * alive, and its result is dropped.
     */
    private static class initVerseNumbersListFromDatabaseTask extends AsyncTask<Void, Void, List<String>> {

        final WeakReference<SelectVerseFragment> fragmentReference;
        final int bookId;
        final int chapterId;

        initVerseNumbersListFromDatabaseTask(SelectVerseFragment fragment, int bookId, int chapterId) {
            this.fragmentReference = new WeakReference<>(fragment);
            this.bookId = bookId;
            this.chapterId = chapterId;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            return VersesDataSource.getChapterVerseNumbers(bookId, chapterId);
        }

        @Override
        protected void onPostExecute(List<String> resultingList) {
            SelectVerseFragment verseFragment = fragmentReference.get();
            if (verseFragment == null) {
                return;
            }

            verseFragment.completeFinalInitialization(resultingList);
        }
    }

    private void completeFinalInitialization(List<String> verseNumbersList) {

        // initialize the list
        if (verseNumbersList != null) {
            mVerseNumbersList = verseNumbersList;
            // The returned list is changed in place. "Go" is added at index 0, before verse 1,
            // only when the result has entries, so an empty result stays empty.
            if (mVerseNumbersList.size() > 0) mVerseNumbersList.add(0, "Go");
        }


        // define the adapter if necessary
        if (mAdapter == null) {
            mAdapter = new SelectVerseAdapter(mListener, null, mBookId, mChapterId);
        }

        // invalidate the adapter section
        mAdapter.setListItems(mVerseNumbersList);
        // Redraws the whole grid, because the entire list has been replaced.
        mAdapter.notifyDataSetChanged();

        // set the activity title
        setActivityTitle();
        setHeaderText();
    }

    private void setHeaderText() {
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread with no delay. For chapter 5, the header reads the chosen
                // book title followed by " 5".
                Book book = BibleApp.instance.getBookFromMasterList(mBookId);
                mHeaderView.setText(useGeezTitles ? book.titleGeez + " " + mChapterId : book.title + " " + mChapterId);
            }
        }, 0);
    }

    private void setActivityTitle() {
        MainActivity activity = (MainActivity) getActivity();
        // Leaves the title untouched when the fragment is detached or the activity has no action
        // bar.
        if (activity == null) return;
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                String geez = activity.getString(R.string.open_verse_geez);
                SpannableString geezMainTitle = new SpannableString(geez);
                // The span covers the title from 0 to its full length, so the whole title is drawn
                // in TITLE_FONT.
                geezMainTitle.setSpan(new TypefaceSpan(getContext(), Constants.TITLE_FONT), 0,
                        geezMainTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(geezMainTitle);
                actionBar.setSubtitle(activity.getString(R.string.open_verse_eng));
            }
        }, 0);
    }

    /**
     * The "Go" menu item opens the selected chapter of the book.
     **/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.choose_book, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.choose_menu_go) {
            // Asks the activity to open this book and chapter. The fixed values 0 and 1 are passed
            // to the listener as they are.
            mListener.onChangeContent(mBookId, mChapterId, 0, 1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        final MainActivity activity = (MainActivity) getActivity();
        // Fallback for the case where onAttach did not set the listener. The adapter exists by
        // this point, because onViewCreated runs before onStart.
        if (activity != null && mListener == null) {
            mListener = activity;
            mAdapter.setContentChangeListener(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        // set up the action bar and hide the toolbar and the bottom bar for this fragment
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Hides the toolbar and the bottom bar while this screen is showing.
        activity.handleToolbarAndMenuVisibility(false);
        activity.setBottomToolbarVisibility(false);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained instance is attached again to a new activity after a configuration change.
        // onDetach cleared the listener, so both this field and the adapter's listener now point
        // to the new activity.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            if (mListener == null) {
                mListener = activity;
                if (mAdapter != null) {
                    mAdapter.setContentChangeListener(activity);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Releases the old activity. onAttach sets the listener again for the next host.
        mListener = null;
        super.onDetach();
    }
}
