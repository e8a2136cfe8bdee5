/*
 * Models one cross-reference: a starting book, chapter and verse plus an end chapter and verse, so
 * a single verse is a range whose end equals its start. Items come from packed verse ids through
 * MakeCrossReferenceItemForVid, from slash or dash text through initFromString, or by copying.
 * Each path turns zero end fields into the start, and rank is set only by the vid and copy paths.
 */
package com.fenrelix.AmharicBible.Objects;

public class CrossReferenceItem {
    public int bookId, chapterId, verseNum, toChapterId, toVerseNum;
    private int rank;

    private CrossReferenceItem() {
        bookId = chapterId = verseNum = toChapterId = toVerseNum = rank = 0;
    }

    /**
     * Turns verse 0 into 1 and makes the end equal the start, so copying an item with verse 0
     * gives verse 1 before the copy's end fields are overwritten.
     */
    private CrossReferenceItem(int bookId, int chapterId, int verseNum) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.verseNum = verseNum;
        if (verseNum == 0) verseNum = 1;
        this.verseNum = verseNum;

        toChapterId = this.chapterId;
        toVerseNum = verseNum;
    }

    private CrossReferenceItem(int bookId, int chapterId, int verseNum, int toChapterId, int toVerseNum) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.verseNum = verseNum;

        // Zero end fields fall back to the start, e.g. (5, 2, 7, 0, 0) becomes 2:7 - 2:7.
        if (toChapterId == 0) {
            this.toChapterId = chapterId;
        } else {
            this.toChapterId = toChapterId;
        }

        if (toVerseNum == 0) {
            this.toVerseNum = this.verseNum;
        } else {
            this.toVerseNum = toVerseNum;
        }
    }

    // A vid packs book * 1000000 + chapter * 1000 + verse.
    private static CrossReferenceItem CrossReferenceItemFromVid(int vid, int toVid, int rank, int isCount) {
        // A zero vid yields null instead of an item.
        if (vid == 0) return null;
        int verse_id = vid, verse, chapter, book, tmpChapter, toVerse, toChapter;
        // For vid 43003016: verse is 16, tmpChapter is 43003, chapter is 3 and book is 43.
        verse = verse_id % 1000;
        tmpChapter = verse_id / 1000;
        chapter = tmpChapter % 1000;
        book = tmpChapter / 1000;

        // Only chapter and verse are read from toVid, so the end stays in the starting book; toVid
        // 43003018 gives an end of 3:18.
        if (toVid > 0) {
            verse_id = toVid;
            toVerse = verse_id % 1000;
            tmpChapter = verse_id / 1000;
            toChapter = tmpChapter % 1000;
        } else {
            toVerse = verse;
            toChapter = chapter;
        }
        CrossReferenceItem refItem = new CrossReferenceItem(book, chapter, verse, toChapter, toVerse);
        refItem.rank = rank;
        return refItem;
    }

    public static CrossReferenceItem MakeCrossReferenceItemForVid(int vid, int toVid, int rank) {
        return CrossReferenceItemFromVid(vid, toVid, rank, 1);
    }

    public static CrossReferenceItem CopyCrossReferenceItem(CrossReferenceItem refItem) {
        CrossReferenceItem copyRefItem = new CrossReferenceItem(refItem.bookId, refItem.chapterId, refItem.verseNum);
        copyRefItem.toChapterId = refItem.toChapterId;
        copyRefItem.toVerseNum = refItem.toVerseNum;
        copyRefItem.rank = refItem.rank;
        return copyRefItem;
    }

    @Override
    public String toString() {
        return this.bookId + ":- " + this.chapterId + ":" + this.verseNum + " - "
                + this.toChapterId + ":" + this.toVerseNum;
    }

    static CrossReferenceItem initFromString(String crossReferenceString) {
        CrossReferenceItem refItem = new CrossReferenceItem();

        // Dashes become slashes, so "1-2-3-2-5" and "1/2/3/2/5" parse alike.
        if (crossReferenceString.contains("-")) {
            crossReferenceString = crossReferenceString.replace("-", "/");
        }
        String[] items = crossReferenceString.split("/");
        int count = items.length;
        try {
            refItem.bookId = Integer.parseInt(items[0]);
            refItem.chapterId = Integer.parseInt(items[1]);
            refItem.verseNum = Integer.parseInt(items[2]);
            // Five parts give an end chapter and verse, while four give an end verse in the same
            // chapter, e.g. "1/2/3/5" is 2:3 - 2:5.
            if (count == 5) {
                refItem.toChapterId = Integer.parseInt(items[3]);
                refItem.toVerseNum = Integer.parseInt(items[4]);
            } else {
                refItem.toChapterId = refItem.chapterId;
                refItem.toVerseNum = Integer.parseInt(items[3]);
            }
        } catch (Exception ex) {
        }
        // If a part is missing or not a number, parsing stops there and the later fields stay
        // zero, which createReferenceListFromString then filters out.
        return refItem;
    }
}
