/* Stand-in for the JPush SDK's JPushInterface (push service not available here): the registration id,
 * tags and alias are kept in the app's own prefs; there is no push server, so pushes only arrive when
 * something sends MyReceiver a cn.jpush.android.intent.* broadcast. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "jpush";
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /** Registers this install once: a random id is kept and announced as JPush does, by the REGISTRATION broadcast. */
    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        if (!sp.getString("registrationId", "").isEmpty()) {
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sp.edit().putString("registrationId", id).apply();
        Intent intent = new Intent("cn.jpush.android.intent.REGISTRATION");
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra("cn.jpush.android.REGISTRATION_ID", id);
        context.sendBroadcast(intent);
        log("registered " + id);
    }

    /** "" until init has registered this install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        log("tags " + tags);
        if (callback != null) {
            callback.gotResult(0, prefs(context).getString("alias", ""), tags);
        }
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        log("alias " + alias);
        if (callback != null) {
            callback.gotResult(0, alias, prefs(context).getStringSet("tags", new HashSet<String>()));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void log(String msg) {
        if (debug) {
            Log.d("JPush", msg);
        }
    }
}
