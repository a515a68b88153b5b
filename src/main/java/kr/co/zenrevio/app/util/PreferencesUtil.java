/*
 * Saves, reads and removes string values under keys in one app-private SharedPreferences file,
 * which each static call opens again by name. Writes use apply(), which updates the in-memory
 * values at once and writes them to disk in the background, so a getData call right after saveData
 * already sees the new value. getData returns null for an absent key.
 */
package kr.co.zenrevio.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {

    /**
     * All three methods use this file name, so values are shared only among callers of this class.
     */
    private static final String PREFERENCES_FILE = "kac_preferences";

    /**
     * 데이터 저장
     */
    public static void saveData(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 데이터 불러오기
     */
    public static String getData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * 데이터 삭제
     */
    public static void removeData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
