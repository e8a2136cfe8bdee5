/*
 * Loads typefaces from the fonts/ asset folder and keeps each in a static map keyed by file name,
 * so each font is read from assets once per process. The check and the load run under a lock on
 * the map.
 */
package com.fenrelix.AmharicBible.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypeFaces {
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    static public Typeface get(Context c, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
                    cache.put(name, t);
                } catch (Exception e) {
                    // A failed load caches nothing and returns null, so the next call with the
                    // same name tries the asset again.
                    return null;
                }
            }
            return cache.get(name);
        }
    }
}
