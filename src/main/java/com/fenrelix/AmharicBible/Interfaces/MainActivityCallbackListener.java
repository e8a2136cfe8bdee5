/*
 * Declares the callbacks through which views report a change of displayed content by book,
 * chapter, verse and history id, a chosen history entry, a checked list item, and a request for a
 * verse's cross references.
 */
package com.fenrelix.AmharicBible.Interfaces;

import android.view.View;

import com.fenrelix.AmharicBible.Objects.HistoryDetail;
import com.fenrelix.AmharicBible.Objects.Verse;

public interface MainActivityCallbackListener {
    void onChangeContent(int bookId, int chapterId, int verseId, int historyId);
    void onHistoryItemSelected(HistoryDetail history);
    void onListItemChecked(int position, View view);
    void onShowCrossReference(Verse verse);
}
