/*
 * Robolectric tests of chapter notes. writeNoteOnMatthewOne starts the reader on Matthew 1 and
 * opens the Notes tab, which shows the editor because the chapter has no note yet. It then types
 * and saves the text, and waits until the note view shows it. noteShown and listShown return text
 * only while the expected fragment is on top, so an await built on them cannot pass on a stale
 * screen. The tests then cover save messages, the books and chapters lists, clearing, and
 * restoring the editor from saved state, checking storage through NotesDataSource.
 */
package com.fenrelix.AmharicBible;

import static com.fenrelix.AmharicBible.SearchTest.await;
import static com.fenrelix.AmharicBible.SearchTest.bottomNav;
import static com.fenrelix.AmharicBible.SearchTest.dialogText;
import static com.fenrelix.AmharicBible.SearchTest.shown;
import static com.fenrelix.AmharicBible.SearchTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fenrelix.AmharicBible.Database.NotesDataSource;
import com.fenrelix.AmharicBible.Fragments.MainActivityFragment;
import com.fenrelix.AmharicBible.Fragments.NoteBooksListFragment;
import com.fenrelix.AmharicBible.Fragments.NoteChaptersListFragment;
import com.fenrelix.AmharicBible.Fragments.NoteEditNoteFragment;
import com.fenrelix.AmharicBible.Fragments.NoteViewNoteFragment;
import com.fenrelix.AmharicBible.Objects.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    static String noteShown(MainActivity main) {
        // Returns an empty string while any other fragment is on top, so an equality check fails
        // until the note view has replaced the editor.
        return top(main) instanceof NoteViewNoteFragment ? ((TextView) main.findViewById(R.id.note_view)).getText().toString() : "";
    }

    static String listShown(MainActivity main, Class<?> list) {
        // Passing the expected fragment class stops text left on one list screen from satisfying a
        // check meant for another.
        return list.isInstance(top(main)) ? shown(main, R.id.recycler_view) : "";
    }

    /**
     * Clicks the positive button of the most recent dialog; that dialog must be an AlertDialog, or
     * the cast throws ClassCastException.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** From the reader on Matthew 1: Notes opens the editor (no note yet); the text is saved. */
    static MainActivity writeNoteOnMatthewOne(String text) {
        MainActivity main = StartApp.start();
        bottomNav(main, R.id.action_notes);
        // Also waits for the EditText, because setText on the next line needs the editor's view to
        // be present.
        await("editor", () -> top(main) instanceof NoteEditNoteFragment && main.findViewById(R.id.note_edit) != null);
        ((EditText) main.findViewById(R.id.note_edit)).setText(text);
        shadowOf(main).clickMenuItem(R.id.editor_menu_save);
        // A successful save replaces the editor with the note view, so this await waits for the
        // screen change and the text together.
        await("note shown", () -> noteShown(main).equals(text));
        return main;
    }

    @Test
    public void notesOpensTheEditorForTheChapterAndTheViewShowsTheSavedNote() {
        MainActivity main = writeNoteOnMatthewOne("የትውልድ ሐረግ");

        await("header", () -> "ማቴ፤ ምዕራፍ 1".equals(((TextView) main.findViewById(R.id.note_header)).getText().toString()));
        // Book 40, chapter 1 is the Matthew 1 opened on start; the note typed in the editor is
        // stored under that key.
        assertEquals("የትውልድ ሐረግ", NotesDataSource.getNoteFor(40, 1).note);
    }

    @Test
    public void savingUnchangedOrEmptyTextShowsItsMessage() {
        MainActivity main = writeNoteOnMatthewOne("first");
        // Editing from the note view reopens the editor, filled with the saved text.
        shadowOf(main).clickMenuItem(R.id.edit_menu_edit);
        await("editor with the note", () -> top(main) instanceof NoteEditNoteFragment
                && "first".equals(((EditText) main.findViewById(R.id.note_edit)).getText().toString()));

        shadowOf(main).clickMenuItem(R.id.editor_menu_save);
        // Saving identical text shows the no-change message in a dialog.
        await("unchanged", () -> dialogText().contains(main.getString(R.string.note_no_change)));
        // The first message is dismissed so that dialogText, which reads only a showing dialog,
        // can only match the next one.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) main.findViewById(R.id.note_edit)).setText("");
        shadowOf(main).clickMenuItem(R.id.editor_menu_save);
        await("empty", () -> dialogText().contains(main.getString(R.string.note_no_data)));
        // Neither rejected save changes the stored note.
        assertEquals("first", NotesDataSource.getNoteFor(40, 1).note);
    }

    @Test
    public void notesListsOpenANoteAndClearOneBook() {
        MainActivity main = writeNoteOnMatthewOne("Matthew note");
        // A second note, for Genesis 1, is saved straight to the database so that the books list
        // holds two books without a second trip through the editor.
        Note genesis = new Note();
        genesis.bookId = 1;
        genesis.chapterId = 1;
        genesis.note = "Genesis note";
        NotesDataSource.saveChapterNote(genesis);

        main.findViewById(R.id.view_all_notes).performClick();
        await("books", () -> listShown(main, NoteBooksListFragment.class).contains("Matthew")
                && listShown(main, NoteBooksListFragment.class).contains("Genesis"));
        // Gives the toolbar time to receive the list's subtitle before it is read.
        StartApp.idle(500);
        assertEquals("Books with notes", String.valueOf(((Toolbar) main.findViewById(R.id.app_toolbar)).getSubtitle()));
        ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        await("Matthew's notes", () -> listShown(main, NoteChaptersListFragment.class).contains("Matthew note"));
        ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        await("note view", () -> noteShown(main).equals("Matthew note"));

        // Back from the note view returns to Matthew's chapters list.
        main.onBackPressed();
        await("chapters again", () -> listShown(main, NoteChaptersListFragment.class).contains("Matthew note"));
        // Clearing from a chapters list deletes only that book's notes and returns to the books
        // list, where Genesis remains.
        shadowOf(main).clickMenuItem(R.id.menu_clear_list);
        confirm();
        await("books left", () -> listShown(main, NoteBooksListFragment.class).contains("Genesis")
                && !listShown(main, NoteBooksListFragment.class).contains("Matthew"));
        assertEquals(0, NotesDataSource.NotesForBook(40).size());
        // Exactly one chapter note, Genesis 1, is left.
        assertEquals(1, NotesDataSource.AllChapterNotesCount());
    }

    @Test
    public void clearingTheBooksListDeletesEveryNote() {
        MainActivity main = writeNoteOnMatthewOne("Matthew note");
        main.findViewById(R.id.view_all_notes).performClick();
        await("books", () -> listShown(main, NoteBooksListFragment.class).contains("Matthew"));
        // From the books list, clearing deletes the notes of every book and returns to the reader.
        shadowOf(main).clickMenuItem(R.id.menu_clear_list);
        confirm();
        await("back in the reader", () -> top(main) instanceof MainActivityFragment);
        assertEquals(0, NotesDataSource.AllChapterNotesCount());
    }

    @Test
    public void anEditorRestoredAfterTheAppWasKilledKeepsItsChapter() {
        MainActivity main = StartApp.start();
        bottomNav(main, R.id.action_notes);
        await("editor", () -> top(main) instanceof NoteEditNoteFragment && main.findViewById(R.id.note_edit) != null);
        Bundle state = new Bundle();
        // Saves the state the way the system does before killing the process; building a new
        // activity from that bundle then simulates a restart after the app was killed.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);

        MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        await("restored editor", () -> top(restored) instanceof NoteEditNoteFragment
                && "Note Editor: Matthew 1".equals(String.valueOf(restored.getSupportActionBar().getSubtitle())));
        ((EditText) restored.findViewById(R.id.note_edit)).setText("kept");
        shadowOf(restored).clickMenuItem(R.id.editor_menu_save);
        // The save from the restored editor lands on Matthew 1, book 40, chapter 1.
        await("saved", () -> "kept".equals(NotesDataSource.getNoteFor(40, 1).note));
    }
}
