/*
 * Keeps app settings in one private SharedPreferences file, opened once in the static initializer
 * through the application instance. Objects are stored as Gson JSON strings under a key, and
 * getConfigs reads the "Configs" key back into a Configs object. Every method checks preferences
 * for null and then does nothing or returns an empty or null result. Writes use apply(), so they
 * are committed asynchronously.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nornelia.tvdeviceturnoff.DeviceTurnOffApplication;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import kotlin.jvm.internal.Intrinsics;

import model.Configs;

import timber.log.Timber;

/**
 * SharedPreferences store
 */
public final class PrefsStore {
    /**
     * The constructor is private and all methods are static, so INSTANCE holds no state of its
     * own.
     */
    public static final PrefsStore INSTANCE = new PrefsStore();
    private static SharedPreferences preferences;

    static {
        // The application instance must already exist when this class is first loaded, because it
        // supplies the Context for the preferences file.
        if (preferences == null) {
            preferences = DeviceTurnOffApplication.getInstance().getSharedPreferences("prefs_DeviceTurnOff", Context.MODE_PRIVATE);
        }
    }

    private PrefsStore() {}


    /**
     * Save "Object" to SharedPreferences
     */
    public static <T> void putObject(final String key, final T obj) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            // The object is serialized with a fresh Gson on each call, and any stored value under
            // the key is replaced.
            final String jsonData = new Gson().toJson(obj);
            editor.remove(key);
            editor.putString(key, jsonData);
            editor.apply();
        }
    }


    /**
     * Get "Configs" from SharedPreferences and convert to "Configs" object
     */
    public static Configs getConfigs() {
        // Returns null for a missing or empty entry and when Gson throws JsonParseException, which is logged;
        // callers must handle null.
        String jsonData = "";
        if (preferences != null) {
            // For a round trip, the configs must be saved with putObject under exactly this key,
            // "Configs".
            final String string = preferences.getString("Configs", "");
            if (string != null) {
                jsonData = string;
            }
        }
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                return new Gson().fromJson(jsonData, Configs.class);
            } catch (final JsonParseException e) {
                Timber.Forest.e(e);
                return null;
            }
        }
        return null;
    }


    /**
     * Save "String" to SharedPreferences
     */
    public static void putString(final String key, final String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }


    /**
     * Remove value from SharedPreferences
     */
    public static void remove(final String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key).apply();
        }
    }


    /**
     * Get "String" from SharedPreferences
     */
    public static String getString(final String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        String stringData = "";
        if (preferences != null) {
            // A missing key returns "", so callers cannot tell a missing key from a stored empty
            // string.
            final String string = preferences.getString(key, "");
            if (string != null) {
                stringData = string;
            }
        }
        return stringData;
    }
}
