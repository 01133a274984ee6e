/*
 * Wraps one private preferences file that holds a single token key. saveToken writes with apply,
 * and getToken reads the stored value back.
 */
package tv.norrevan.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device token from activation in the app's SharedPreferences.
 */
final class SessionManager {
    private static final String PREFS = "norrevan_session";
    private static final String KEY_TOKEN = "token";

    private SessionManager() {}

    static void saveToken(Context ctx, String token) {
        // apply returns before the value reaches disk, but getToken sees the new value straight
        // away in memory.
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply();
    }

    // Null until a device has been activated.
    static String getToken(Context ctx) { return prefs(ctx).getString(KEY_TOKEN, null); }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
