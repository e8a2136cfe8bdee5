/*
 * Provides a text span that measures and draws text in a typeface from the fonts/ asset folder,
 * sharing loaded typefaces through a static cache.
 */
package com.fenrelix.AmharicBible.Helpers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {
    /**
     * Holds at most 12 typefaces; beyond that, the least recently used one is evicted and will be
     * read from assets again on its next use.
     */
    private static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    /**
     * Load the {@link Typeface} from the fonts assets folder.
     */
    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            // Unlike TypeFaces.get, a failure here is not caught, so it propagates out of the
            // constructor.
            mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
        // Both the measure and draw paths apply the same typeface and subpixel flag, so the text
        // measured for layout matches the text drawn.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
