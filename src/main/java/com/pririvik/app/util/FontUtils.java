/*
 * Resolves a Typeface either from a numeric font attribute or from an asset file name. All
 * overloads memoize results by asset path in one static table, so later requests for the same file
 * reuse the loaded Typeface. Each attribute value from 0 to 6 maps to a fixed file under fonts/.
 */
package com.pririvik.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;

import java.util.Hashtable;

public class FontUtils {

    /**
     * The key is the full asset path, such as fonts/roboto_light.ttf, and entries are never
     * removed.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface getTypeface(Context context, AttributeSet attrs) {
        return getTypeface(context, attrs, 0);
    }

    public static Typeface getTypeface(Context context, AttributeSet attrs, int defaultFont) {
        int type = defaultFont;

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Font);

            // Index 0 is the first attribute of the Font styleable; if the attribute is absent,
            // defaultFont is used.
            type = array.getInt(0, defaultFont);

            // The TypedArray is returned to the pool once the value has been read, before the
            // switch.
            array.recycle();
        }

        String font;

        switch (type) {
            case 0:
                font = "fonts/roboto_condensed_light.ttf";
                break;

            case 1:
                font = "fonts/roboto_light.ttf";
                break;

            case 2:
                font = "fonts/weather.ttf";
                break;

            case 3:
                font = "fonts/roboto_bold.ttf";
                break;

            case 4:
                font = "fonts/roboto_condensed_bold.ttf";
                break;

            case 5:
                font = "fonts/roboto_medium.ttf";
                break;

            case 6:
                font = "fonts/hello_plain_jane.ttf";
                break;

            // Unknown values fall back to the same file as 0.
            default:
                font = "fonts/roboto_condensed_light.ttf";
        }

        if (!cache.containsKey(font)) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);

            cache.put(font, typeface);
        }

        return cache.get(font);
    }

    public static Typeface getTypeface(String name) {
        // The name has no folder and no extension: "roboto_medium" becomes
        // "fonts/roboto_medium.ttf".
        String font = "fonts/" + name + ".ttf";

        if (!cache.containsKey(font)) {
            // This uses the application context from PririvikApplication, so that context must be
            // set before the first uncached call.
            Typeface typeface = Typeface.createFromAsset(PririvikApplication.getContext().getAssets(), font);

            cache.put(font, typeface);
        }

        return cache.get(font);
    }

    public static Typeface getPrimaryTypeface() {
        return getTypeface("roboto_condensed_light");
    }
}
