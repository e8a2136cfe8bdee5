/*
 * Declares callbacks for a selection that narrows from book to chapter to verse, each carrying the
 * ids chosen so far.
 */
package com.fenrelix.AmharicBible.Interfaces;

public interface SelectBibleBookContentListener {
    void onBookSelected(int bookId);
    void onChapterSelected(int bookId, int chapterId);
    void onVerseSelected(int bookId, int chapterId, int verseId);
}
