/*
 * Groups parsed cross-references under the book, chapter and verse they belong to.
 * createReferenceListFromString splits comma-separated text into items and keeps only those whose
 * five ids are all above zero. Every constructor creates the list, and addCrossReference recreates
 * it if it is null.
 */
package com.fenrelix.AmharicBible.Objects;

import java.util.ArrayList;
import java.util.List;

public class CrossReferenceItemList {
    public List<CrossReferenceItem> crossReferenceItems;
    public int bookId, chapterId, verseNum;

    private CrossReferenceItemList() {
        crossReferenceItems = new ArrayList<CrossReferenceItem>();
        if (crossReferenceItems == null) {
            crossReferenceItems = new ArrayList<CrossReferenceItem>();
        }
    }

    public CrossReferenceItemList(int bookId, int chapterId, int verseNum) {
        crossReferenceItems = new ArrayList<CrossReferenceItem>();
        if (crossReferenceItems == null) {
            crossReferenceItems = new ArrayList<CrossReferenceItem>();
        }
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.verseNum = verseNum;
    }

    /**
     * Returns 0 instead of failing when the list is null.
     */
    public int itemCount() {
        if (crossReferenceItems == null) return 0;
        return crossReferenceItems.size();
    }

    public void addCrossReference(CrossReferenceItem refItem) {
        if (crossReferenceItems == null) {
            crossReferenceItems = new ArrayList<CrossReferenceItem>();
        }
        crossReferenceItems.add(refItem);
    }

    public static CrossReferenceItemList createReferenceListFromString(String itemListString) {
        // Each comma piece goes to initFromString; a piece like "1/2" leaves zeros and is dropped,
        // so an empty or malformed string yields an empty list.
        String[] items = itemListString.split(",");
        // The private constructor leaves bookId, chapterId and verseNum at zero.
        CrossReferenceItemList refList = new CrossReferenceItemList();
        for (String item : items) {
            CrossReferenceItem refitem = CrossReferenceItem.initFromString(item);
            if (refitem.bookId > 0 && refitem.chapterId > 0 && refitem.verseNum > 0 &&
                    refitem.toChapterId > 0 && refitem.toVerseNum > 0) {
                refList.addCrossReference(refitem);
            }
        }
        return refList;
    }

    public void clearList() {
        if (this.crossReferenceItems != null) {
            this.crossReferenceItems.clear();
        }
    }
}
