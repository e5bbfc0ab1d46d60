package ru.alleno.mdm;

import android.content.Context;

/**
 * Holds the application context for static access
 */
public class MdmContext {
/**
     * Application context
     */
    private static Context context;

    /**
     * Inits application context, a null context is ignored
     * @param ctx application context
     */
    public static void init(Context ctx) {
        // A later non-null context replaces the stored one; a null keeps the earlier one.
        if (ctx != null)
            context = ctx;
    }

    /**
     * Gets context
     * @return application context
     */
    public static Context getContext() {
        // Null until init gets a non-null context.
        return context;
    }
}
