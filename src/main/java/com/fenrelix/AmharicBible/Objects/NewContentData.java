/*
 * Carries a book, chapter and verse id triple; the fields default to zero and the constructor sets
 * all three.
 */
package com.fenrelix.AmharicBible.Objects;

public class NewContentData {

    public int mBookId = 0;
    public int mChapterId = 0;
    public int mVerseId = 0;

    public NewContentData(int bookId, int chapterId, int verseId) {
        mBookId = bookId;
        mChapterId = chapterId;
        mVerseId = verseId;
    }

}
