/*
 * Holds process-wide singletons: the database helper, created on first request, and one
 * ContentHelper instance, plus the application context that either getter first sees. The flags
 * live in the private "content" shared preferences and are written with apply, which saves in the
 * background.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shared database helper and a few stored flags.
 */
public class ContentHelper {

    private static final String PREFS = "content";

    private static Context appContext;
    private static DatabaseHelper dbHelper;
    private static ContentHelper contentHelper;

    /**
     * The one helper of the app. The context may be null once any earlier call has given one.
     */
    public static synchronized DatabaseHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            // The application context is kept rather than the caller's, so the stored helper
            // outlives any one screen; a null context falls back to the one stored earlier.
            Context c = context != null ? context.getApplicationContext() : appContext;
            if (c == null) {
                c = context;
            }
            // With no context given and none stored, nothing is created and null is returned, so a
            // later call that passes a context can still build the helper.
            if (c != null) {
                appContext = c;
                dbHelper = new DatabaseHelper(c);
            }
        }
        return dbHelper;
    }

    public static synchronized ContentHelper getContentHelper(Context context) {
        if (contentHelper == null) {
            contentHelper = new ContentHelper();
        }
        // Storing the context here lets a later getDbHelper(null) succeed.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        return contentHelper;
    }

    /** Stores the signed-in user: in the Person table and as GlobalContents' user. */
    public void insertAuthenticatedUser(Person person, Context context) {
        // The user is saved to the table first, then held in memory by GlobalContents.
        person.saveToBD(context);
        GlobalContents.getGlobalContents(context).setAuthenticatedUser(person);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAccessController(Context context) {
        return prefs(context).getBoolean("accessController", false);
    }

    public static void setAccessController(Context context) {
        prefs(context).edit().putBoolean("accessController", true).apply();
    }

    /** Ends access-control mode (sign-out). */
    public static void clearAccessController(Context context) {
        prefs(context).edit().remove("accessController").apply();
    }

    public static boolean isIgnoreBluetooth(Context context) {
        return prefs(context).getBoolean("ignoreBluetooth", false);
    }

    public static void setIgnoreBluetooth(Context context) {
        prefs(context).edit().putBoolean("ignoreBluetooth", true).apply();
    }
}
