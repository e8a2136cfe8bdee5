/*
 * Declares callbacks for choosing a book by id or a single chapter note.
 */
package com.fenrelix.AmharicBible.Interfaces;

import com.fenrelix.AmharicBible.Objects.Note;

public interface NoteSelectedListener {
    void onBookSelected(int bookId);
    void onChapterNoteSelected(Note note);
}
