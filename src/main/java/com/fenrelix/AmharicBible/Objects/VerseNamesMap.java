/*
 * Loads a lookup from the verse_names_array and verse_numbers_array resources, paired by index. It
 * answers which verse number to show for a given book, chapter and verse, and falls back to the
 * verse id given.
 */
package com.fenrelix.AmharicBible.Objects;

import android.content.Context;
import android.content.res.Resources;

import com.fenrelix.AmharicBible.R;

import java.util.HashMap;

public class VerseNamesMap {

    private HashMap<String, Integer> versesMap = new HashMap<String, Integer>();

    public VerseNamesMap(Context context) {
        Resources res = context.getResources();
        String[] versesKeys = res.getStringArray(R.array.verse_names_array);
        int[] versesValues = res.getIntArray(R.array.verse_numbers_array);
        // versesValues must be at least as long as versesKeys, or the loop throws.
        for (int i = 0; i < versesKeys.length; ++i) {
            versesMap.put(versesKeys[i], versesValues[i]);
        }
    }

    public int getVerseNumber(int bookID, int chapterID, int verseID) {
        // The key is the packed id as text, e.g. book 1, chapter 2, verse 3 gives "1002003"; a
        // missing key returns verseID unchanged.
        String key = (bookID * 1000000) + (chapterID * 1000) + verseID + "";
        try {
            if (versesMap.containsKey(key)) {
                Object value = versesMap.get(key);
                if (value != null) {
                    return (Integer) value;
                } else {
                    return verseID;
                }
            } else {
                return verseID;
            }
        } catch (Exception ex) {
            return verseID;
        }
    }

    /**
     * After dispose the map is null, so getVerseNumber throws inside its try and returns verseID.
     */
    public void dispose() {
        if (versesMap != null) {
            this.versesMap.clear();
            versesMap = null;
        }
    }
}
