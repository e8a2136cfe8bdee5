/*
 * Lists the books that contain bookmarked verses, loads them off the UI thread, and lets the user
 * open a book or clear every bookmark. onActivityCreated either starts initializeDataSourceTask
 * or, when a loaded list is still held, reuses it; both paths end in completeFinalInitialization.
 * That method either reports that nothing was found and removes the fragment, or fills the
 * adapter, action bar title and footer. Choosing a book goes through onBookSelected to the content
 * or chapter list, and clearing runs clearAllBookmarksTask, which sets
 * MainActivity.bookmarksCleared and then removes this fragment.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.BookmarkBooksListAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.VersesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Interfaces.MainActivityCallbackListener;
import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class BookmarkBooksListFragment extends Fragment implements SelectBibleBookContentListener {
    // Initialization Variables
    private int mBookmarkedVersesCount = 0;
    /**
     * Held across view recreation because the instance is retained, so onActivityCreated can skip
     * the database when this is non-empty.
     */
    private List<Book> mBooks;
    /**
     * Set only by updateFooter and passed on to the chapter list when a book with more than one
     * chapter is chosen.
     */
    private String mFooterTitle;
    /**
     * Set in onCreate from the current Bible version; when true the subtitle omits the English
     * version name.
     */
    private boolean useGeezTitles;
    private BookmarkBooksListAdapter mAdapter;
    /**
     * Can be set by newInstance, onAttach or onActivityCreated, and is cleared in onDetach.
     */
    private MainActivityCallbackListener mListener;
    /**
     * Taken from MainActivity in onActivityCreated; until then updateFooter does nothing.
     */
    private Toolbar mBottomToolbar;

    public BookmarkBooksListFragment() {
    }

    public static BookmarkBooksListFragment newInstance(MainActivityCallbackListener activity) {
        BookmarkBooksListFragment fragment = new BookmarkBooksListFragment();
        fragment.setActivityCallbackListener(activity);
        return fragment;
    }

    private void setActivityCallbackListener(MainActivityCallbackListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaces any listener given to newInstance when the hosting context implements the
        // callback interface.
        if (context instanceof MainActivityCallbackListener) {
            mListener = (MainActivityCallbackListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        useGeezTitles = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recycler_footer_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(),DividerItemDecoration.VERTICAL);
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        Drawable dividerDrawable = ContextCompat.getDrawable(view.getContext(),R.drawable.grey_line);
        if (dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Set Adapter to RecyclerView
        if (mAdapter == null) {
            // Created once per retained instance with no items; rows appear only after
            // completeFinalInitialization calls setListItems.
            mAdapter = new BookmarkBooksListAdapter(this, null);
        }
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mBooks, mBookmarkedVersesCount and mAdapter across
        // configuration changes, which is what lets the else branch below reuse them.
        setRetainInstance(true);

        // Initialize MainActivity class and Toolbar
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (mListener == null) {
                mListener = activity;
                // The adapter is given this fragment as its listener only on this path, where no
                // listener came from newInstance or onAttach.
                mAdapter.setContentChangeListener(this);
            }
            mBottomToolbar = activity.getBottomToolbar();
        }

        // Initialize Bookmark DataSource and get bookmarked verses count, again after a clear
        if (MainActivity.bookmarksCleared || mBooks == null || mBooks.size() == 0 || mBookmarkedVersesCount == 0) {
            // Runs on the thread pool so it does not wait behind other AsyncTasks on the default
            // serial executor.
            new initializeDataSourceTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Setup and complete final initialization on UI
            completeFinalInitialization(null, false);
        }
    }

    // Initialization of Data Source Methods
    private static class initializeDataSourceTask extends AsyncTask<Void, Void, List<Book>> {
        /**
         * A weak reference lets the fragment be collected while the query runs; both callbacks
         * return early when it is gone.
         */
        private final WeakReference<BookmarkBooksListFragment> fragmentReference;

        initializeDataSourceTask(BookmarkBooksListFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<Book> doInBackground(Void... params) {
            BookmarkBooksListFragment f = fragmentReference.get();
            if (f == null) {
                return null;
            }
            // The count is stored before the list is returned, so it is set by the time
            // onPostExecute uses it.
            f.mBookmarkedVersesCount = VersesDataSource.countBookmarkedVerses();
            return VersesDataSource.bookmarkedBooksList();
        }

        @Override
        protected void onPostExecute(List<Book> list) {
            BookmarkBooksListFragment f = fragmentReference.get();
            if (f == null) {
                return;
            }
            // Passing true makes the fetched list replace mBooks, even when it is null.
            f.completeFinalInitialization(list, true);
        }
    }

    private void removeSelfFromBackStack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            final BookmarkBooksListFragment fragment = this;
            // Removal is posted with a 100 ms delay; the fragment is captured in a final local for
            // use inside the Runnable.
            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    activity.removeFragmentFromBackStack(fragment);
                }
            }, 100);
        }
    }

    // Update Views and Data Methods
    private void updateFooter() {
        if (mBottomToolbar == null) {
            return;
        }
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                // An empty adapter gives a blank footer; otherwise, for 12 verses in 3 books, the
                // title reads "Found 12 Verses in 3 Books".
                if (mAdapter == null || mAdapter.getItemCount() == 0) {
                    mBottomToolbar.setTitle("");
                    mFooterTitle = "";
                } else {
                    mFooterTitle = "Found " + mBookmarkedVersesCount + " Verses in " + mBooks.size() + " Books";
                    mBottomToolbar.setTitle(mFooterTitle);
                }
            }
        }, 0L);
    }

    private void setActivityTitle() {
        MainActivity activity = (MainActivity) getActivity();
        // Without an ActionBar nothing is posted, so the title and subtitle stay unchanged.
        final ActionBar actionBar = (activity != null && activity.getSupportActionBar() != null) ? activity.getSupportActionBar() : null;
        if (actionBar == null) {
            return;
        }

        // Update the ActionBar title
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(R.string.bookmarks_books_title);
                SpannableString spanString = new SpannableString(title);
                spanString.setSpan(new TypefaceSpan(getActivity(), Constants.TITLE_FONT), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(spanString);

                // Append the English version name unless Ge'ez titles are used
                int currentVersion = BibleApp.currentBibleVersion;
                String amharicSubtitle = activity.getString(R.string.bookmarks_books_subtitle);
                // For KJV the subtitle becomes the string resource followed by " (KJV)"; every
                // other non-Ge'ez version shows " (WEB)".
                String subtitle = !useGeezTitles ? String.format("%s (%s)", amharicSubtitle, currentVersion == BibleApp.BIBLE_VERSION_KJV ? "KJV" : "WEB") : amharicSubtitle;
                actionBar.setSubtitle(subtitle);
            }
        }, 0L);
    }

    private void completeFinalInitialization(List<Book> bookList, boolean updateBooksList) {
        if (updateBooksList) {
            mBooks = bookList;
        }
        // A zero count or an empty list shows an error and pops the fragment at once, not through
        // the delayed removeSelfFromBackStack.
        if (mBookmarkedVersesCount == 0 || mBooks == null || mBooks.size() == 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                BibleApp.showError(activity, "Sorry, no bookmarks were found", "No Bookmarks");
                activity.removeFragmentFromBackStack(this);
            }
        } else {
            // Called only when both the count and the list are non-empty, so updateFooter can read
            // mBooks.size().
            mAdapter.setListItems(mBooks);
            setActivityTitle();
            updateFooter();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.clear_list_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentActivity activity = getActivity();
        int id = item.getItemId();
        if (activity == null) {
            // Without an activity no dialog can be built, so the item falls through to the default
            // handling.
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.menu_clear_list) {
            // Confirm selection with alert dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder.setTitle(R.string.clear_bookmarks_head)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.clear_bookmarks_desc)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The clear runs only after YES, and on a background thread; NO simply
                            // closes the dialog.
                            new clearAllBookmarksTask(BookmarkBooksListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton("NO", null)
                    .show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Implement Methods
    @Override
    public void onBookSelected(int bookId) {
        // Check to see if there is only one chapter in the book
        Book book = BibleApp.instance.getBookFromMasterList(bookId);
        // A book with one chapter skips the chapter list and calls onChangeContent(bookId, 1, 0,
        // 1) on the listener; nothing happens if no listener is set.
        if (book.chapters == 1) {
            if (mListener != null) {
                mListener.onChangeContent(bookId, 1, 0, 1);
            }
        } else {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                // The footer text is handed on so the chapter list can show the same summary.
                activity.setupBookmarkChaptersListFragment(bookId, mFooterTitle);
            }
        }
    }

    @Override
    public void onChapterSelected(int bookId, int chapterId) {
        // Do nothing
    }

    @Override
    public void onVerseSelected(int bookId, int chapterId, int verseNum) {
        // Do nothing
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set ActionBar and Menu Items
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setIcon(null);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
            }
            // Hides the main toolbar and menu items and shows the bottom toolbar that holds the
            // footer.
            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(true);
        }
    }

    @Override
    public void onDetach() {
        // Clearing the reference keeps a detached fragment from calling into an activity that is
        // gone.
        mListener = null;
        super.onDetach();
    }

    // Clear all bookmarks, then close this list
    private static class clearAllBookmarksTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<BookmarkBooksListFragment> fragmentReference;

        clearAllBookmarksTask(BookmarkBooksListFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Void... params) {
            VersesDataSource.clearAllBookmarks();
            // Setting the flag in the background makes the next onActivityCreated reload from the
            // database instead of reusing the cached list.
            MainActivity.bookmarksCleared = true;
            return null;
        }

        @Override
        protected void onPostExecute(String v) {
            BookmarkBooksListFragment f = fragmentReference.get();
            if (f == null) {
                return;
            }
            // Runs only if the fragment still exists; the bookmarks are cleared either way.
            f.removeSelfFromBackStack();
        }
    }
}
