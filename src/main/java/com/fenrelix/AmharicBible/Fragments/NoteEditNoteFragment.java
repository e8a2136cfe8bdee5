/*
 * Lets the user edit the free-text note for one book chapter and save it. The book and chapter ids
 * come from saved state or the newInstance arguments. onActivityCreated starts a background load
 * through NotesDataSource, and the result returns on the main thread in
 * completeFinalInitialization, which fills the editor, sets the action bar title and raises the
 * keyboard. The save menu item runs saveChapterNote, which writes the note on a second background
 * task and then asks MainActivity to drop this fragment from the back stack. mChapterNote is
 * assigned only by the load, so a save depends on that load having finished first.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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

public class NoteEditNoteFragment extends Fragment {
    /**
     * Makes the loaded text go into the editor only the first time completeFinalInitialization
     * runs on this instance; any later run leaves the editor's current content in place.
     */
    private boolean initText = true;
    /**
     * The same keys are used for the newInstance arguments and for onSaveInstanceState, so
     * onCreate reads both sources the same way.
     */
    private final String bookIdKey = "bookId";
    private final String chapterIdKey = "chapterId";

    /**
     * Creates an instance first because the key fields are instance fields, not static, and are
     * needed to build the argument bundle.
     */
    public static NoteEditNoteFragment newInstance(int bookId, int chapterId) {
        NoteEditNoteFragment f = new NoteEditNoteFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(f.bookIdKey, bookId);
        arguments.putInt(f.chapterIdKey, chapterId);
        f.setArguments(arguments);

        return f;
    }

    private Book mBook;
    private Note mChapterNote;
    /**
     * The defaults of 1 survive only when onCreate finds neither saved state nor arguments; a
     * bundle that lacks a key gives 0 from getInt instead.
     */
    private int mBookId = 1;
    private int mChapterId = 1;
    private EditText mNoteEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved state takes priority over arguments, so a recreated fragment reopens the chapter
        // it last held; onSaveInstanceState copies the ids unchanged.
        if (savedInstanceState != null) {
            mBookId = savedInstanceState.getInt(bookIdKey);
            mChapterId = savedInstanceState.getInt(chapterIdKey);

        } else if (getArguments() != null) {
            mBookId = getArguments().getInt(bookIdKey);
            mChapterId = getArguments().getInt(chapterIdKey);
        }

        // mBook supplies the Geez and English titles that setActionbarTitle later shows.
        mBook = BibleApp.instance.getBookFromMasterList(mBookId);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(bookIdKey, mBookId);
        outState.putInt(chapterIdKey, mChapterId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notes_edit_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNoteEditor = view.findViewById(R.id.note_edit);
        mNoteEditor.setTypeface(TypeFaces.get(BibleApp.instance, Constants.VG_FONT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setBottomToolbarVisibility(false);
        }

        // Reads the note off the main thread. The task receives the ids by value and holds the
        // fragment only weakly, so a pending load does not keep a dismissed fragment alive.
        new initChapterNoteFromDatabaseTask(this, mBookId, mChapterId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called when the save task completes. It does nothing if the activity is gone or finishing;
     * otherwise it passes the back-stack removal to UiThreadTaskHandler with an argument of 100
     * instead of removing the fragment directly.
     */
    private void removeSelfFromBackStack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                activity.removeFragmentFromBackStack(NoteEditNoteFragment.this);
            }
        }, 100);
    }

    private void setActionbarTitle() {
        MainActivity activity = (MainActivity) getActivity();

        ActionBar actionBar = null;
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }
        if (actionBar == null) {
            return;
        }

        ActionBar finalActionbar = actionBar;
        UiThreadTaskHandler.runUiTask(new Runnable() {
                                          @Override
                                          public void run() {
                                              // Builds the title from the short Geez book name, a
                                              // fixed literal and the chapter id of the loaded
                                              // note, so it needs mChapterNote;
                                              // completeFinalInitialization assigns that field
                                              // before calling here.
                                              String titleGeez = mBook.titleGeezShort + "፤ ምዕ " + mChapterNote.chapterId;
                                              SpannableString spannableString = new SpannableString(titleGeez);
                                              // Applies the title font to the whole string;
                                              // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from
                                              // spreading to text added at either end.
                                              spannableString.setSpan(new TypefaceSpan(getActivity(), Constants.TITLE_FONT), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                              finalActionbar.setTitle(spannableString);

                                              finalActionbar.setSubtitle("Note Editor: " + mBook.title + " " + mChapterNote.chapterId);
                                          }
                                      }
                , 0);
    }

    /**
     * Runs on the main thread from the load task's onPostExecute, once the note exists.
     */
    private void completeFinalInitialization(final Note chapterNote) {
        mChapterNote = chapterNote;

        if (initText) {
            mNoteEditor.setText(chapterNote.note);
            initText = false;
        }

        setActionbarTitle();
        // Turns off single-line mode so a long note wraps over several lines instead of scrolling
        // sideways.
        mNoteEditor.setSingleLine(false);

        showSoftKeyboard();

        // Puts the caret after the last character so typing continues the note; for example, a
        // 40-character note puts the caret at index 40.
        mNoteEditor.setSelection(mNoteEditor.getText().length());
    }

    private static class initChapterNoteFromDatabaseTask extends AsyncTask<Void, Void, Note> {
        /**
         * If the fragment has been collected by the time the load finishes, onPostExecute skips
         * the callback.
         */
        private final WeakReference<NoteEditNoteFragment> fragmentReference;
        final int bookId;
        final int chapterId;

        initChapterNoteFromDatabaseTask(NoteEditNoteFragment fragment, int bookId, int chapterId) {
            fragmentReference = new WeakReference<>(fragment);

            this.bookId = bookId;
            this.chapterId = chapterId;
        }

        @Override
        protected Note doInBackground(Void... voids) {
            return NotesDataSource.getNoteFor(bookId, chapterId);
        }

        @Override
        protected void onPostExecute(Note chapterNote) {
            final NoteEditNoteFragment fragment = fragmentReference.get();

            if (fragment != null) {
                fragment.completeFinalInitialization(chapterNote);
            }
        }
    }

    /**
     * Checks run in this order. Empty text shows a dialog and saves nothing. Text equal to the
     * loaded note shows a no-change dialog. Only changed, non-empty text is saved. For example, if
     * the note loaded as "abc", then "abc" gives the no-change dialog and "abcd" is written.
     */
    private void saveChapterNote() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        String note = mNoteEditor.getText().toString();

        if (note.isEmpty()) {
            BibleApp.simpleInfoDialog(activity, activity.getString(R.string.note_no_data));
        } else {
            if (note.equals(mChapterNote.note)) {
                BibleApp.simpleInfoDialog(activity, activity.getString(R.string.note_no_change));
            } else {
                // Updates the loaded Note in place and hands that same object to the save task, so
                // it keeps the book and chapter ids it was loaded with.
                mChapterNote.note = note;

                new saveChapterNoteToDatabaseTask(this, mChapterNote).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private static class saveChapterNoteToDatabaseTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<NoteEditNoteFragment> fragmentReference;
        final Note chapterNote;

        saveChapterNoteToDatabaseTask(NoteEditNoteFragment fragment, Note chapterNote) {
            fragmentReference = new WeakReference<>(fragment);

            this.chapterNote = chapterNote;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            NotesDataSource.saveChapterNote(chapterNote);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The editor closes only after the write has returned, and only while the fragment is
            // still reachable.
            final NoteEditNoteFragment fragment = fragmentReference.get();
            if (fragment != null) {
                fragment.removeSelfFromBackStack();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Only the save item is handled here; any other item goes to the base class.
        if (id == R.id.editor_menu_save) {
            saveChapterNote();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.edit_note, menu);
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

    @Override
    public void onPause() {
        // Hides the keyboard each time the editor leaves the foreground, matching the
        // showSoftKeyboard call made after loading.
        hideSoftKeyboard();
        super.onPause();
    }

    /**
     * Hide soft keyboard
     */
    private void hideSoftKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mNoteEditor.getWindowToken(), 0);
            }
        }
    }

    /**
     * Show soft keyboard
     */
    private void showSoftKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mNoteEditor, 0);
            }
        }
    }
}
