/*
 * Shows the saved note for one chapter as read-only text, together with a header, action bar
 * titles and a button that leads to the list of all notes. onCreate picks the chapter ids.
 * onActivityCreated wires up the view-all button and starts a background task that reads the total
 * note count and this chapter's note; completeFinalInitialization then decides what to show. For a
 * chapter with no note, the first load opens the editor instead, and a later load on the same
 * instance shows an empty-state header and a toast. The edit menu item opens the editor directly,
 * and each UI change is posted through UiThreadTaskHandler.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Database.NotesDataSource;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Helpers.TypeFaces;
import com.fenrelix.AmharicBible.Helpers.TypefaceSpan;
import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.Note;
import com.fenrelix.AmharicBible.R;

import java.lang.ref.WeakReference;

public class NoteViewNoteFragment extends Fragment {
    /**
     * The count of notes across all chapters. The load task sets it in its background step, and
     * the main thread reads it afterwards to choose the toast, the header text and whether the
     * view-all button shows.
     */
    private int mTotalNotesCount = 0;
    private TextView mNoteHeader;
    private TextView mViewAllButton;

    private final String bookIdKey = "bookId";
    private final String chapterIdKey = "chapterId";
    /**
     * Set once in onCreate; it decides whether setHeaderTitle uses the Geez or the English header
     * format.
     */
    private boolean useGeez;

    public static NoteViewNoteFragment newInstance(int bookId, int chapterId) {
        NoteViewNoteFragment f = new NoteViewNoteFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(f.bookIdKey, bookId);
        arguments.putInt(f.chapterIdKey, chapterId);
        f.setArguments(arguments);

        return f;
    }

    private Book mBook;
    private int mBookId = 1;
    private int mChapterId = 1;
    private TextView mNoteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Unlike the editor, arguments take priority here, and saved state is read only when no
        // arguments are present.
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            mBookId = arguments.getInt(bookIdKey);
            mChapterId = arguments.getInt(chapterIdKey);

        } else if (savedInstanceState != null) {
            mBookId = savedInstanceState.getInt(bookIdKey);
            mChapterId = savedInstanceState.getInt(chapterIdKey);
        }

        // version 0 is the Geez bible
        useGeez = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ;

        mBook = BibleApp.instance.getBookFromMasterList(mBookId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notes_view_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNoteView = view.findViewById(R.id.note_view);
        // Lets a note longer than the view scroll inside the TextView.
        mNoteView.setMovementMethod(new ScrollingMovementMethod());
        mNoteView.setTypeface(TypeFaces.get(BibleApp.instance, Constants.VG_FONT));

        mNoteHeader = view.findViewById(R.id.note_header);
        mNoteHeader.setTypeface(TypeFaces.get(BibleApp.instance, Constants.VG_FONT));

        mViewAllButton = view.findViewById(R.id.view_all_notes);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBottomToolbarVisibility(false);

            // When the chapters list is already in the activity, the button is hidden and never
            // gets a listener, so it cannot open a second list.
            if (activity.findFragment(NoteChaptersListFragment.class.getName()) == null) {
                mViewAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setupNoteBooksListFragment();
                    }
                });
            } else {
                mViewAllButton.setVisibility(View.GONE);
            }
        }

        // Passes mBook.id rather than mBookId, so the book lookup in onCreate must have returned a
        // book.
        new initChapterNoteFromDatabaseTask(this, mBook.id, mChapterId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets editorOpenedAlready even when the activity is gone and no editor opens. That way a
     * later empty load shows the empty state instead of trying to open the editor again. The
     * editor is opened through UiThreadTaskHandler with an argument of 250.
     */
    private void setupEditNoteFragment() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            UiThreadTaskHandler.runUiTask(new Runnable() {
                @Override
                public void run() {
                    activity.setupNoteEditNoteFragment(mBookId, mChapterId);
                }
            }, 250);
        }

        editorOpenedAlready = true;
    }

    private void setupNoteBooksListFragment() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                // Hands this fragment to the activity along with the request to open the books
                // list.
                activity.setupNoteBooksListFragment(NoteViewNoteFragment.this);
            }
        }, 100);
    }

    /**
     * Posts a toast. When any chapter has a note, the view-all button is shown so those notes can
     * be reached, unless the chapters list is already open; otherwise it is hidden.
     */
    private void handleEmptyChapterNote() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                String msg;
                if (mTotalNotesCount > 0) {
                    msg = activity.getString(R.string.note_has_notes);
                    // Kept hidden when the chapters list is already open, as onActivityCreated
                    // gave the button no listener then.
                    if (activity.findFragment(NoteChaptersListFragment.class.getName()) == null)
                        mViewAllButton.setVisibility(View.VISIBLE);
                } else {
                    msg = activity.getString(R.string.note_no_data);
                    mViewAllButton.setVisibility(View.GONE);
                }

                BibleApp.toast(activity, msg);
            }
        }, 0);
    }

    private static class initChapterNoteFromDatabaseTask extends AsyncTask<Void, Void, Note> {
        private final WeakReference<NoteViewNoteFragment> fragmentReference;
        final int bookId;
        final int chapterId;

        initChapterNoteFromDatabaseTask(NoteViewNoteFragment fragment, int bookId, int chapterId) {
            fragmentReference = new WeakReference<>(fragment);

            this.bookId = bookId;
            this.chapterId = chapterId;
        }

        @Override
        protected Note doInBackground(Void... voids) {
            // Reads the count before the note. If the fragment has already been collected, the
            // count is left unchanged and the note is still fetched.
            final NoteViewNoteFragment fragment = fragmentReference.get();

            if (fragment != null) {
                fragment.mTotalNotesCount = NotesDataSource.AllChapterNotesCount();
            }

            return NotesDataSource.getNoteFor(bookId, chapterId);
        }

        @Override
        protected void onPostExecute(Note chapterNote) {
            final NoteViewNoteFragment fragment = fragmentReference.get();

            if (fragment != null) {
                fragment.completeFinalInitialization(chapterNote);
            }
        }
    }

    /**
     * Distinguishes an empty chapter seen for the first time, which opens the editor, from an
     * empty chapter seen again after the editor was offered.
     */
    private boolean editorOpenedAlready = false;

    private void completeFinalInitialization(Note chapterNote) {
        // A noteId of 0 is treated as no stored note for this chapter.
        if (chapterNote.noteId == 0) {
            if (editorOpenedAlready) {
                handleEmptyChapterNote();
                setHeaderTitle();
            } else {
                setupEditNoteFragment();
            }

        } else {
            mNoteView.setText(chapterNote.note);

            // With exactly one note in total, that note is the one on screen, so the button would
            // lead nowhere new. For example, a count of 1 hides it, while a count of 3 leaves it
            // as the layout set it.
            if (mTotalNotesCount == 1) {
                mViewAllButton.setVisibility(View.GONE);
            }
            setHeaderTitle();
            setActionbarTitle();
        }
    }

    private void setHeaderTitle() {
        NoteViewNoteFragment fragment = this;
        UiThreadTaskHandler.runUiTask(new Runnable() {
                                          @Override
                                          public void run() {
                                              // A total of 0 gives the no-text header. Otherwise
                                              // the header fills a format with the book title and
                                              // chapter, using the short Geez title when useGeez
                                              // is set and the English title otherwise.
                                              if (mTotalNotesCount == 0) {
                                                  mNoteHeader.setText(fragment.getString(R.string.note_no_text));
                                              } else {
                                                  if (useGeez) {
                                                      mNoteHeader.setText(fragment.getString(R.string.note_header_geez, mBook.titleGeezShort, mChapterId));
                                                  } else {
                                                      mNoteHeader.setText(fragment.getString(R.string.note_header_eng, mBook.title, mChapterId));
                                                  }
                                              }
                                          }
                                      }
                , 0);
    }

    private void setActionbarTitle() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // If the action bar is missing, the method returns before anything is posted, so the
        // titles keep their previous values.
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        UiThreadTaskHandler.runUiTask(new Runnable() {
                                          @Override
                                          public void run() {
                                              String titleGeez = activity.getString(R.string.note_title_geez);
                                              SpannableString spannableString = new SpannableString(titleGeez);
                                              spannableString.setSpan(new TypefaceSpan(getActivity(), Constants.TITLE_FONT), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                              actionBar.setTitle(spannableString);

                                              // The subtitle fills an English format with the book
                                              // title and this fragment's chapter id.
                                              actionBar.setSubtitle(activity.getString(R.string.note_title_eng, mBook.title, mChapterId));
                                          }
                                      }
                , 0);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();

        // The edit item opens the editor straight away, whether or not the chapter has a note.
        if (id == R.id.edit_menu_edit) {
            setupEditNoteFragment();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.view_note, menu);
        super.onCreateOptionsMenu(menu, inflater);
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

            activity.handleToolbarAndMenuVisibility(false);
            activity.setBottomToolbarVisibility(false);
        }
    }
}
