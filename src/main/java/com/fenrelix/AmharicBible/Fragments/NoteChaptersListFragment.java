/*
 * Lists the chapter notes of one Bible book and lets the user open a note or delete all notes of
 * that book. newInstance puts the book id and footer title in the arguments; onCreate reads them
 * back and prepares the adapter for that book. onActivityCreated loads the book's notes with
 * initNotesListFromDatabaseTask, or reuses the notes a retained instance already holds.
 * completeFinalInitialization then fills the adapter and sets the footer, header and action bar
 * titles, or removes the fragment when the book has no notes. Clearing runs
 * removeNotesListFromDatabaseTask for mBookId and then pops the fragment.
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

import com.fenrelix.AmharicBible.Adapters.NoteChaptersListAdapter;
import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.NotesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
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
 * Of the two NoteSelectedListener callbacks, only onChapterNoteSelected does anything here.
 */
public class NoteChaptersListFragment extends Fragment implements NoteSelectedListener {
    /**
     * Built in onCreate from mNotes, which is still null on a fresh instance.
     */
    private NoteChaptersListAdapter mAdapter;
    /**
     * Header text view that shows the book title, found in onViewCreated.
     */
    private TextView mHeaderView;
    /**
     * The activity's shared bottom toolbar; setFooterTitle does nothing while it is null.
     */
    private Toolbar mBottomToolbar;
    /**
     * Footer text received from the book list, restored from the arguments in onCreate.
     */
    private String mFooterTitle;
    /**
     * Kept by the retained instance; when null or empty, onActivityCreated loads the notes again.
     */
    private List<Note> mNotes;
    /**
     * Key for the book id, used in the arguments Bundle and looked up in the saved state.
     */
    private final String bookIdKey = "bookId";
    /**
     * Stays 0 when neither arguments nor saved state supply a book id.
     */
    private int mBookId = 0;

    public NoteChaptersListFragment() {
    }

    public static NoteChaptersListFragment newInstance(int bookId, String footerTitle) {
        NoteChaptersListFragment fragment = new NoteChaptersListFragment();
        // The footer title is written to the arguments with the book id, so a fragment the
        // system rebuilds keeps it.
        fragment.mFooterTitle = footerTitle;
        Bundle args = new Bundle();
        // bookIdKey is an instance field, so it is read through the new fragment.
        args.putInt(fragment.bookIdKey, bookId);
        args.putString("footerTitle", footerTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments take precedence; the saved state is consulted only when there are no
        // arguments.
        if (getArguments() != null) {
            mBookId = getArguments().getInt(bookIdKey);
            mFooterTitle = getArguments().getString("footerTitle");
        }
        else if (savedInstanceState != null) {
            mBookId = savedInstanceState.getInt(bookIdKey);
        }
        mAdapter = new NoteChaptersListAdapter(this, mNotes);
        // With no notes yet, the adapter is only given the book id.
        if ((mNotes == null) || (mNotes.size() == 0)) {
            mAdapter.updateBookInfo(mBookId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view with a header and a recyclerview
        return inflater.inflate(R.layout.bookmarks_fragment_layout, container, false);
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
        if (mAdapter == null) {
            mAdapter = new NoteChaptersListAdapter(this, mNotes);
        }
        // Set the adapter for the RecyclerView.
        recyclerView.setAdapter(mAdapter);

        // the header view
        mHeaderView = view.findViewById(R.id.fragment_header);
        // The header uses the VG_FONT typeface from the shared TypeFaces helper.
        mHeaderView.setTypeface(TypeFaces.get(getActivity(), Constants.VG_FONT));
        // activity and footer
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            // Taken here, before onActivityCreated can reach setFooterTitle.
            mBottomToolbar = activity.getBottomToolbar();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        // A saved book id replaces the one read in onCreate.
        if ( (savedInstanceState != null) && (savedInstanceState.containsKey(bookIdKey))) {
            mBookId = savedInstanceState.getInt(bookIdKey, 0);
        }
        // After a configuration change the retained instance may still hold its notes: with 5
        // notes the list is shown again via completeFinalInitialization(null, false) without a
        // database read.
        if ((mNotes == null) || (mNotes.size() == 0)) {
            // init notes data
            new initNotesListFromDatabaseTask(NoteChaptersListFragment.this, mBookId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            completeFinalInitialization(null, false);
        }
    }

    /**
     * Initialize the Notes List from the notes db table belonging to a certain book
     */
    private static class initNotesListFromDatabaseTask extends AsyncTask<Void, Void, List<Note>> {
        /**
         * Copied at construction so the background query never reads the fragment.
         */
        final int bookId;
        private final WeakReference<NoteChaptersListFragment> fragmentReference;

        initNotesListFromDatabaseTask(NoteChaptersListFragment fragment, int bookId) {
            fragmentReference = new WeakReference<>(fragment);
            this.bookId = bookId;
        }
        @Override
        protected List<Note> doInBackground(Void... params) {
            return NotesDataSource.NotesForBook(bookId);
        }

        @Override
        protected void onPostExecute(List<Note> list) {
            NoteChaptersListFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // true tells completeFinalInitialization that the list came from the database.
                fragment.completeFinalInitialization(list, true);
            }
        }
    }
    /**
     * The removal is posted with a 100 ms delay and skipped while the activity is finishing.
     */
    private void removeSelfFromBackStack() {
        // Remove from the back stack; there are no notes left for this book
        MainActivity activity = (MainActivity) getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    activity.removeFragmentFromBackStack(NoteChaptersListFragment.this);
                }
            }, 100L);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies menu_clear_list, handled in onOptionsItemSelected.
        inflater.inflate(R.menu.clear_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete a list of notes from a given book
     */
    private static class removeNotesListFromDatabaseTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<NoteChaptersListFragment> fragmentReference;
        final int bookId;

        removeNotesListFromDatabaseTask(NoteChaptersListFragment fragment, int bookId) {
            fragmentReference = new WeakReference<>(fragment);
            this.bookId = bookId;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Deletes only the notes of this book.
            NotesDataSource.clearAllNotesForBook(bookId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            NoteChaptersListFragment fragment = fragmentReference.get();
            if (fragment != null) {
                // With the book's notes gone the list would be empty, so the fragment leaves the
                // back stack.
                fragment.removeSelfFromBackStack();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentActivity activity = getActivity();
        // Any other item, or a missing activity, falls through to the superclass.
        if ((activity != null) && (item.getItemId() == R.id.menu_clear_list)) {
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setTitle(R.string.clear_notes_head)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.clear_notes_book_desc)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // mBookId is read when YES is pressed, not when the dialog is built.
                            new removeNotesListFromDatabaseTask(NoteChaptersListFragment.this,
                                    mBookId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // will pop itself off the fragment stack on completion
                        }

                    })
                    .setNegativeButton("NO", null)
                    .show();

            return true;    // handled here
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * mNotes is replaced only on a late call with a non-null list. A null result from the task
     * leaves mNotes unchanged, which on a first load is still null and leads to removal.
     */
    private void completeFinalInitialization(List<Note> notes, boolean isLateInitialization) {
        if (isLateInitialization) {
            if (notes != null) {
                mNotes = notes;
            }
        }
      // Zero notes means nothing to show, so the fragment removes itself and no titles are set.
      if ((mNotes == null) || (mNotes.size() == 0)) {
          removeSelfFromBackStack();
          return;
      }
      mAdapter.setListItems(mNotes);

      // update the footer & header titles
      setFooterTitle();
      setHeaderTitle();
      setActionbarTitle();
    }

    private void setHeaderTitle() {
        // The book is looked up on the calling thread; the text is set inside the posted runnable.
        final Book book = BibleApp.instance.getBookFromMasterList(mBookId);
        if (mHeaderView != null) {
            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    // The Geez title is shown only when the current Bible version is Geez; every
                    // other version shows book.title.
                    if (BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ) {
                        mHeaderView.setText(book.titleGeez);
                    }
                    else {
                        mHeaderView.setText(book.title);
                    }
                }
            }, 0L);
        }
    }

    private void setFooterTitle() {
        if (mBottomToolbar != null) {
            // Set directly rather than posted, unlike the header and action bar titles.
            mBottomToolbar.setTitle(mFooterTitle);
        }
    }

    private void setActionbarTitle() {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = null;
        if (activity != null && activity.getSupportActionBar() != null) {
            actionBar = activity.getSupportActionBar();
        }
        if (actionBar == null) return;

        final ActionBar finalActionBar = actionBar;
        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                // Here the string and span are both built inside the runnable.
                String titleString = activity.getString(R.string.note_chapters_title);
                SpannableString title = new SpannableString(titleString);
                title.setSpan(new TypefaceSpan(getActivity(), Constants.TITLE_FONT), 0,
                        title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                finalActionBar.setTitle(title);
                finalActionBar.setSubtitle(activity.getString(R.string.note_chapters_subtitle));
            }
        }, 0L);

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
            // handleToolbarAndMenuVisibility(false), and the bottom toolbar carrying the footer is
            // shown.
            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(true);
        }
    }

    @Override
    public void onBookSelected(int bookId) {

    }

    @Override
    public void onChapterNoteSelected(Note note) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            // The selected note's book and chapter ids tell the activity which note view to open.
            activity.setupNoteViewNoteFragment(note.bookId, note.chapterId);
        }
    }
}
