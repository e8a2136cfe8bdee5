/*
 * Shows the bookmarked verses of one book as a list, loading them off the main thread and closing
 * itself when none are found. newInstance puts the book id in the arguments bundle, and onCreate
 * reads it back, falling back to a value stored through UserData when it is 0. onActivityCreated
 * either starts initializeDataSourceTask or, for a retained instance that already holds verses,
 * reuses them. Both routes end in completeFinalInitialization, which fills the adapter and sets
 * the action bar, header and bottom toolbar titles. A tapped verse is forwarded to the activity
 * listener, and the clear menu item deletes the book's bookmarks in the background and then pops
 * this fragment.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.BookmarkChaptersListAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Receives verse taps from its adapter through SelectBibleBookContentListener; the book and
 * chapter callbacks are left empty because only verses are listed here.
 */
public class BookmarkChaptersListFragment extends Fragment implements SelectBibleBookContentListener {
    /**
     * Can be set by newInstance, by onAttach when the context implements the interface, or by
     * onActivityCreated from MainActivity; onDetach clears it.
     */
    private MainActivityCallbackListener mListener;

    /**
     * Used as the key both in the arguments bundle and in the UserData lookup, so the two stay in
     * step.
     */
    private final String bookIdKey = "bookId";
    /**
     * 0 means no book was supplied, which makes onCreate fall back to the stored book id.
     */
    private int mBookId = 0;
    /**
     * Null until the load task finishes; because the instance is retained, a filled list survives
     * activity recreation and lets onActivityCreated skip reloading.
     */
    private List<Verse> mVersesList;
    private boolean useGeezTitles;
    /**
     * Kept only in this field and not in the arguments bundle, so it is set only when the fragment
     * is built through newInstance.
     */
    private String mFooterTitle;

    private BookmarkChaptersListAdapter mAdapter;
    private TextView mHeaderView;
    private  Toolbar mBottomToolbar;

    public BookmarkChaptersListFragment() {
        // Required empty public constructor
    }

    /**
     * The listener and footer title go into fields, while the book id goes into the arguments
     * bundle that onCreate reads.
     */
    public static BookmarkChaptersListFragment newInstance(MainActivityCallbackListener listener, int bookId, String footerTitle) {
        BookmarkChaptersListFragment fragment = new BookmarkChaptersListFragment();
        fragment.setActivityCallbackListener(listener);
        fragment.setFooterString(footerTitle);
        Bundle args = new Bundle();
        // bookIdKey is an instance field, so this static method has to reach it through the new
        // fragment.
        args.putInt(fragment.bookIdKey, bookId);
        fragment.setArguments(args);
        return fragment;
    }

    private void setActivityCallbackListener(MainActivityCallbackListener callbackListener) {
        mListener = callbackListener;
    }

    private void setFooterString(String footerString) {
        mFooterTitle = footerString;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Replaces any listener passed to newInstance whenever the attaching context implements
        // the interface.
        if (context instanceof MainActivityCallbackListener) {
            mListener = (MainActivityCallbackListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu is not called and the clear item never
        // appears.
        setHasOptionsMenu(true);

        useGeezTitles = ( BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ);

        if (getArguments() != null) {
            mBookId = getArguments().getInt(bookIdKey);
        }

        // For example, newInstance(listener, 0, title) or a missing bundle leaves mBookId at 0, so
        // the stored book id is read instead.
        if (mBookId == 0) {
            mBookId = new UserData(BibleApp.instance).getInt(bookIdKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookmarks_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        //set divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(view.getContext(),R.drawable.grey_line);
        if (dividerDrawable != null)
            dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Built once with no items and filled later through setListItems; a retained instance
        // keeps the same adapter when its view is rebuilt.
        if (mAdapter == null)
            mAdapter = new BookmarkChaptersListAdapter(this, null, mBookId);

        recyclerView.setAdapter(mAdapter);
        mHeaderView = view.findViewById(R.id.fragment_header);
        mHeaderView.setTypeface(TypeFaces.get(view.getContext(), Constants.VG_FONT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this object, with mVersesList and mAdapter, alive across activity recreation,
        // which is what the reuse branch below relies on.
        setRetainInstance(true);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Only when no listener exists yet does the activity become the listener and the
            // adapter get this fragment as its content listener.
            if (mListener == null) {
                mListener = activity;
                mAdapter.setContentChangeListener(this);
            }

            mBottomToolbar = activity.getBottomToolbar();
        }

        // On first creation the list is null and the task runs; after rotation with, say, 3
        // retained verses the list is reused. An empty retained list triggers a reload.
        if (mVersesList == null || mVersesList.size() == 0) {
            new initializeDataSourceTask(this, mBookId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            completeFinalInitialization(null, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null && activity.getSupportActionBar() != null) {
            // Set the ActionBar icon to null in this fragment to hide it
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setIcon(null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }

            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(true);
        }
    }

    /**
     * Holds only a weak reference, so a fragment destroyed before the query ends is not kept alive
     * and the result is dropped.
     */
    private static class initializeDataSourceTask extends AsyncTask<Void, Void, List<Verse>> {
        private final WeakReference<BookmarkChaptersListFragment> fragmentReference;
        final int bookId;

        initializeDataSourceTask(BookmarkChaptersListFragment fragment, int bookId) {
            // only retain a weak reference to the fragment
            fragmentReference = new WeakReference<>(fragment);
            this.bookId = bookId;
        }

        /**
         * Runs on the thread pool executor, so it only queries and must not touch views.
         */
        protected List<Verse> doInBackground(Void... unused) {
            return VersesDataSource.bookmarkedVersesListFor(bookId);
        }

        /**
         * Runs on the UI thread once the query returns.
         */
        protected void onPostExecute(List<Verse> result) {
            // get a reference to the fragment if it is still there
            final BookmarkChaptersListFragment fragment = fragmentReference.get();
            if (fragment == null) return;

            fragment.completeFinalInitialization(result, true);
        }
    }

    /**
     * initialize true stores the task's result; false reuses the retained list. A null or empty
     * list removes the fragment from the back stack instead of setting any titles.
     */
    private void completeFinalInitialization(List<Verse> verses, boolean initialize) {
        if (initialize) {
            mVersesList = verses;
        }

        if (mVersesList == null || mVersesList.size() == 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                activity.removeFragmentFromBackStack(this);
        }
        else {
            mAdapter.setListItems(mVersesList);
            setActivityTitle();
            setHeaderTitle();
            setFooterTitle();
        }
    }

    @Override
    public void onBookSelected(int bookId) {}

    @Override
    public void onChapterSelected(int bookId, int chapterId) {}

    @Override
    public void onVerseSelected(int bookId, int chapterId, int verseId) {
        // Forwards the tapped verse's book, chapter and verse ids; after onDetach has cleared the
        // listener the tap does nothing.
        if (mListener != null)
            mListener.onChangeContent(bookId, chapterId, verseId, 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.clear_list_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentActivity activity = getActivity();
        //noinspection ConstantConditions

        if (activity != null) {
            // Handle item selection
            switch (item.getItemId()) {
                // The delete starts only when YES is pressed; NO just dismisses the dialog.
                case R.id.menu_clear_list:
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setTitle(R.string.clear_bookmarks_head)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.clear_bookmarks_book_desc)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads mBookId at the moment the button is pressed.
                                    new clearAllBookmarksForBookTask(BookmarkChaptersListFragment.this, mBookId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            })
                            .setNegativeButton("NO", null)
                            .show();

                    // Returning true marks the menu item as handled so it is not passed further.
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        return super.onOptionsItemSelected(item);
    }


    private static class clearAllBookmarksForBookTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<BookmarkChaptersListFragment> fragmentReference;
        final int bookId;

        clearAllBookmarksForBookTask(BookmarkChaptersListFragment fragment, int bookId) {
            // only retain a weak reference to the fragment
            fragmentReference = new WeakReference<>(fragment);
            this.bookId = bookId;
        }

        protected String doInBackground(Void... unused) {
            VersesDataSource.clearAllBookmarksForBook(bookId);
            // Sets the shared static flag on MainActivity from the background thread once the
            // delete call returns.
            MainActivity.bookmarksCleared = true;
            return null;
        }

        protected void onPostExecute(String ready) {
            // get a reference to the fragment if it is still there
            final BookmarkChaptersListFragment fragment = fragmentReference.get();
            if (fragment == null) return;

            // With every bookmark of the book gone the list would be empty, so the fragment closes
            // itself.
            fragment.removeSelfFromBackStack();
        }
    }

    /**
     * Posts the removal with a 100 ms delay and skips it when there is no activity or it is
     * finishing. The activity is captured now, so the runnable still has it if the fragment
     * detaches during the delay.
     */
    private void removeSelfFromBackStack() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            UiThreadTaskHandler.runUiTask(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.removeFragmentFromBackStack(BookmarkChaptersListFragment.this);
                }
            }, 100);
        }
    }

    private void setFooterTitle() {

        // mBottomToolbar stays null when onActivityCreated ran without an activity, and then the
        // footer is left alone.
        if (mBottomToolbar != null) {
            mBottomToolbar.setTitle(mFooterTitle);
        }
    }

    private void setHeaderTitle() {
        if (mHeaderView == null)
            return;

        final BibleApp instance = BibleApp.getInstance(getActivity());
        if (instance != null) {
            // The book is looked up before posting, and the runnable then picks its Ge'ez or
            // regular title.
            final Book book = instance.getBookFromMasterList(mBookId);

            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    // This reads the current version at run time, as the subtitle does.
                    if (BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ)
                        mHeaderView.setText(book.titleGeez);
                    else
                        mHeaderView.setText(book.title);
                }
            }, 0);
        }
    }

    private void setActivityTitle() {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;

        if (activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (actionBar == null)
            return;

        final ActionBar finalActionBar = actionBar;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {

                // The whole title string gets TITLE_FONT through a span, since an ActionBar title
                // takes no typeface of its own.
                String titleString = activity.getString(R.string.bookmarks_verses_title);

                SpannableString spannable = new SpannableString(titleString);
                // The span covers 0 to the full length; SPAN_EXCLUSIVE_EXCLUSIVE keeps text later
                // inserted at either edge out of it.
                spannable.setSpan(
                        new TypefaceSpan(getActivity(), Constants.TITLE_FONT),
                        0,
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                finalActionBar.setTitle(spannable);

                int version = BibleApp.currentBibleVersion;
                String subTitleString = activity.getString(R.string.bookmarks_verses_subtitle);

                // Every version other than 1 is labelled "WEB". Version 0 gets no suffix because
                // useGeezTitles is set, so version 1 gives "<subtitle> (KJV)" and version 2 gives
                // "<subtitle> (WEB)". The flag is read again here, as a retained instance may
                // outlive a version change.
                String vString = (version == BibleApp.BIBLE_VERSION_KJV) ? "KJV" : "WEB";
                useGeezTitles = (version == BibleApp.BIBLE_VERSION_GEEZ);
                if (!useGeezTitles) {
                    subTitleString = String.format("%s (%s)", subTitleString, vString);
                }

                finalActionBar.setSubtitle(subTitleString);
            }
        }, 0);
    }

    @Override
    public void onDetach() {
        // Cleared so verse taps after detaching do not call into the old activity.
        mListener = null;
        super.onDetach();
    }
}
