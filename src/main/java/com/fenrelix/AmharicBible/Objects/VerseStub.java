/*
 * Lightweight serializable locator for a verse, holding ids and a tagged value. It is built either
 * from a full Verse or from raw book, chapter and verse numbers.
 */
package com.fenrelix.AmharicBible.Objects;

import java.io.Serializable;

public class VerseStub implements Serializable {
    private static final long serialVersionUID = 5594477299938038640L;

    public int id;
    public int bookId;
    public int chapterId;
    public int verseNum;
    public int tagged;

    public VerseStub() {
    }

    @Override
    public String toString() {
        // tagged is left out of the summary.
        return "VerseStub: verseId=" + this.id + ", bookId=" + this.bookId + ", chapterId=" + this.chapterId
                + ", verseNum=" + this.verseNum;
    }

    /**
     * Copies only the book, chapter and verse number, so id and tagged stay zero.
     */
    public static VerseStub CreateFromVerse(Verse verse) {
        VerseStub stub = new VerseStub();
        stub.bookId = verse.bookId;
        stub.chapterId = verse.chapterId;
        stub.verseNum = verse.verseNum;
        return stub;
    }

    /**
     * As with CreateFromVerse, id and tagged stay zero.
     */
    public static VerseStub Create(int bookId, int chapterId, int verseNum) {
        VerseStub stub = new VerseStub();
        stub.bookId = bookId;
        stub.chapterId = chapterId;
        stub.verseNum = verseNum;
        return stub;
    }

}
