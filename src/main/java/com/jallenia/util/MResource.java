/*
 * Looks up string resources by name at run time.
 */
package com.jallenia.util;

import android.content.Context;

public class MResource {

    /**
     * The app's string resource of that name.
     */
    public static String string(Context context, String name) {
        // getIdentifier gives 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
