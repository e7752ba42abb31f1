/*
 * Memoizes typefaces loaded from app assets, keyed by path in a static map, so each font file is
 * read once per process.
 */
package com.mellevel.yafa.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

final class TypefaceCache {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    static Typeface loadTypeface(final String typefaceName, final Context context) {
        Typeface result = cache.get(typefaceName);
        if (result == null) {
            try {
                result = Typeface.createFromAsset(context.getAssets(), typefaceName);
            } catch (final Exception e) {
                // A failed load returns null and caches nothing, so the next call tries again.
                return result;
            }
            cache.put(typefaceName, result);
        }
        return result;
    }
}
