/*
 * Keeps two separate stores. The first is the encrypted "personal_data" preferences, reached
 * through the typed put, get and remove helpers, which write asynchronously with apply. The second
 * is the plain private "OfflinePicSource" preferences, which hold one Gson JSON record per picture
 * ID and are written synchronously with commit through one shared editor. Both stores are opened
 * from the application context when the class loads.
 */
package com.elrafen.photoshootingtour.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.elrafen.photoshootingtour.MyApplication;
import com.elrafen.photoshootingtour.bean.OfflinePicsRecord;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

public class SharedPreferenceUtils {
    private static EncryptedPreferences encryptedPreferences = new EncryptedPreferences.Builder(MyApplication.getContext())
            .withEncryptionPassword("ENCRYPTION_PASSWORD_PLACEHOLDER")
            .withPreferenceName("personal_data")
            .build();

    public static void putString(String key, String value) {
        encryptedPreferences.edit().putString(key, value).apply();
    }

    public static void putLong(String key, long value){
        encryptedPreferences.edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value){
        encryptedPreferences.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key reads back as an empty string here, as 0 from getLong and as false from
        // getBoolean, so callers cannot tell an absent value from a stored default.
        return encryptedPreferences.getString(key, "");
    }
    public static long getLong(String key){
        return encryptedPreferences.getLong(key, 0);
    }
    public static boolean getBoolean(String key){
        return encryptedPreferences.getBoolean(key, false);
    }
    public static void remove(String key) {
        encryptedPreferences.edit().remove(key).apply();
    }

     public static SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("OfflinePicSource", Context.MODE_PRIVATE);
    private static SharedPreferences.Editor editor = sharedPreferences.edit();

    /**
     * 添加或者更新一个Pic ID
     *
     * @param picId
     */
    public static void putPicId(int picId, OfflinePicsRecord offlineBean) {
        // The key is the ID in decimal, so calling this again with the same ID replaces the
        // record, and removePicId(String.valueOf(id)) deletes it.
        editor.putString(String.valueOf(picId), new Gson().toJson(offlineBean));
        editor.commit();//确保万无一失地写入
    }

    /**
     * 删除一个picId,synchronized
     *
     * @param picId
     */
    public static synchronized void removePicId(String picId) {
        editor.remove(picId);
        editor.commit();
    }
}
