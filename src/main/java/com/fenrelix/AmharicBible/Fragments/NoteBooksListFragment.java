/*
 * Shows the Bible books that have notes and lets the user open one book's chapter notes or delete
 * every note. onActivityCreated starts initializeDataSourceTask, which reads the total note count
 * and the list of books with notes on the thread pool. Its onPostExecute hands the list to
 * completeFinalInitialization, which fills the adapter and sets the action bar title and the
 * bottom-toolbar footer, or removes the fragment when no book has notes. The clear-list menu item
 * asks for confirmation, then removeAllNotesFromDatabaseTask deletes the notes and pops the
 * fragment. Selecting a book passes its id and the footer text to MainActivity.
 */
package com.fenrelix.AmharicBible.Fragments;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelix.AmharicBible.Adapters.NoteBooksListAdapter;
import com.fenrelix.AmharicBible.Database.NotesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.Interfaces.NoteSelectedListener;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.Note;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Of the two NoteSelectedListener callbacks, only onBookSelected does anything here.
 */
public class NoteBooksListFragment extends Fragment implements NoteSelectedListener {
    /**
     * Created in onCreate with no items; the book list is set once the loading task finishes.
     */
    private NoteBooksListAdapter mAdapter;
    /**
     * Built by updateFooterText, shown on the bottom toolbar and handed on to the chapter list in
     * onBookSelected.
     */
    private String mFooterText;
    /**
     * Written by initializeDataSourceTask on a background thread before the book list is returned.
     */
    private int mChapterNotesCount = 0;
    /**
     * The activity's shared bottom toolbar, taken in onActivityCreated; updateFooterText sets its
     * title.
     */
    private Toolbar mBottomToolbar;
    /**
     * Null until the loading task delivers its result.
     */
    private List<Book> mBooks;

    public NoteBooksListFragment() {
    }

    public static NoteBooksListFragment newInstance() {
        return new NoteBooksListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The null list leaves the adapter empty until completeFinalInitialization supplies the
        // books.
        mAdapter = new NoteBooksListAdapter(this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_footer_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup RecyclerView
        RecyclerView recyclerView =
                view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(view.getContext(), R.drawable.grey_line);
        if (dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Because the instance is retained, the adapter made in onCreate is reused when only the
        // view is rebuilt; this covers the case where none exists yet.
        if (mAdapter == null) {
            mAdapter = new NoteBooksListAdapter(this, null);
        }
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mAdapter, mBooks and the counts across configuration
        // changes instead of reloading them.
        setRetainInstance(true);
        // setup the toolbar
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Fetched before the task starts, so it is set by the time updateFooterText calls
            // setTitle on it.
            mBottomToolbar = activity.getBottomToolbar();
        }
        // init notes data
        // Both database reads run on the thread pool, off the UI thread. Results come back in
        // onPostExecute.
        new initializeDataSourceTask(NoteBooksListFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateFooterText() {
        // With 12 chapter notes spread over 3 books this gives "Found 12 Notes in 3 Books".
        // booksCount needs mBooks non-null, which completeFinalInitialization ensures by returning
        // early on a null or empty list.
        mFooterText = "Found " + mChapterNotesCount + " Notes in " + booksCount() + " Books";
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                mBottomToolbar.setTitle(mFooterText);
            }
        }, 0L);
    }

    private void setActionbarTitle() {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;
        if (activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }
        if (actionBar == null) return;

        // The string is read immediately, while the typeface span and the titles are applied
        // inside the posted runnable.
        final String titleString = activity.getString(R.string.note_books_title);
        SpannableString title = new SpannableString(titleString);
        final ActionBar finalActionBar = actionBar;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                title.setSpan(new TypefaceSpan(getActivity(), Constants.TITLE_FONT), 0,
                        title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                finalActionBar.setTitle(title);
                finalActionBar.setSubtitle(activity.getString(R.string.note_books_subtitle));
            }
        }, 0L);
    }

    /**
     * Only called after completeFinalInitialization has stored a non-empty list.
     */
    private int booksCount() {
        return mBooks.size();
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a destroyed fragment alive.
     */
    private static class initializeDataSourceTask extends AsyncTask<Void, Void, List<Book>> {
        private final WeakReference<NoteBooksListFragment> fragmentReference;

        initializeDataSourceTask(NoteBooksListFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }
        @Override
        protected List<Book> doInBackground(Void... params) {
            NoteBooksListFragment fragment = fragmentReference.get();
            // Nothing is loaded for a fragment that has been collected.
            if (fragment == null) return null;
            // The count goes straight into the fragment field; only the book list travels through
            // onPostExecute.
            fragment.mChapterNotesCount = NotesDataSource.AllChapterNotesCount();
            return NotesDataSource.BooksWithNotesList();
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            // If the fragment has been collected, the result is dropped.
            NoteBooksListFragment fragment = fragmentReference.get();
            if (fragment != null) {
                fragment.completeFinalInitialization(books);
            }
        }
    }

    /**
     * The removal is posted with a 100 ms delay and skipped while the activity is finishing.
     */
    private void removeSelfFromBackStack() {
        // Remove from the back stack; there are no notes left to show
        MainActivity activity = (MainActivity) getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    activity.removeFragmentFromBackStack(NoteBooksListFragment.this);
                }
            }, 100L);
        }
    }

    /**
     * Runs on the UI thread from onPostExecute; a null or empty list means nothing to show, so the
     * fragment removes itself instead of showing an empty list.
     */
    private void completeFinalInitialization(List<Book> books) {
        mBooks = books;
        if ((mBooks == null) || (mBooks.size() == 0)) {
            removeSelfFromBackStack();  // no books with notes
            return;
        }
        mAdapter.setListItems(mBooks);
        setActionbarTitle();
        updateFooterText();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies menu_clear_list, handled in onOptionsItemSelected.
        inflater.inflate(R.menu.clear_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete all notes from the database
     */
    private static class removeAllNotesFromDatabaseTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<NoteBooksListFragment> fragmentReference;

        removeAllNotesFromDatabaseTask(NoteBooksListFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Deletes notes of every book, not just one.
            NotesDataSource.clearAllNotes();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            NoteBooksListFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // With no notes left the book list would be empty, so the fragment leaves the back
                // stack.
                fragment.removeSelfFromBackStack();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentActivity activity = getActivity();
        // Any other item, or a missing activity, falls through to the superclass.
        if ((activity != null) && (item.getItemId() == R.id.menu_clear_list)) {
            // Captured because inside the anonymous click listener "this" refers to the listener.
            final NoteBooksListFragment fragment = NoteBooksListFragment.this;
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setTitle(R.string.clear_notes_head)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.clear_notes_book_desc)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            new removeAllNotesFromDatabaseTask(fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // will pop itself off the fragment stack on completion
                        }

                    })
                    .setNegativeButton("NO", null)
                    .show();

            return true;    // handled here
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers this fragment as the selection listener when the adapter reports it has
        // none.
        if (!mAdapter.hasValidListener()) {
            mAdapter.setNoteSelectedListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setup the activity
        MainActivity activity = (MainActivity) getActivity();
        if ((activity != null) && (activity.getSupportActionBar() != null)) {
            ActionBar actionBar = activity.getSupportActionBar();
            // set the Nav Icon thru the Actionbar and enable click
            if (actionBar != null) {
                actionBar.setIcon(null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            // The main toolbar and menu are switched off through
            // handleToolbarAndMenuVisibility(false), and the bottom toolbar that carries the
            // footer is shown.
            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(true);

        }
    }

    /**
     * Chapter notes are not listed in this fragment, so this callback does nothing.
     */
    @Override
    public void onChapterNoteSelected(Note note) {

    }

    /**
     Opens the chapter notes list of the selected book
     */
    @Override
    public void onBookSelected(int bookId) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            // The footer text is passed along so the chapter list shows the same totals.
            activity.setupNoteChaptersListFragment(bookId, mFooterText);
        }
    }
}
