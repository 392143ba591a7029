/*
 * Saves a storage choice in private shared preferences and turns it into a content directory path.
 * A positive option selects the second external files directory when it exists and is mounted.
 * Otherwise, including the default option 0, the directory from FileUtils.getContentDir is used.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import tw.com.ralvotra.utility.FileUtils;

public class StorageHelper {
    static public String prefsName = "StorageOptions";
    static public String prefKey = "StorageOptionKey";

    public static int getStorageOption(Context ctx) {
        SharedPreferences prefs  = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(prefKey, 0);
    }

    public static void setStorageOption(Context ctx, int option) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putInt(prefKey, option);
        // commit writes synchronously, so getStorageOption sees the new value as soon as this
        // returns.
        editor.commit();
    }

    public static String getStoragePath(Context ctx) {
        if (getStorageOption(ctx) > 0) {
            File[] paths = ContextCompat.getExternalFilesDirs(ctx, null);
            // Index 1 is the first secondary external directory, and an entry can be null when
            // that storage is unavailable.
            if (paths.length > 1 && paths[1] != null && "mounted".equals(Environment.getStorageState(paths[1])))
                return paths[1].getAbsolutePath();
        }
        return FileUtils.getContentDir(ctx);
    }

    public static boolean isExternalMounted(Context ctx) {
        File[] paths = ContextCompat.getExternalFilesDirs(ctx, null);
        // Runs the same check as getStoragePath, without regard to the saved option.
        if (paths.length > 1 && paths[1] != null && "mounted".equals(Environment.getStorageState(paths[1])))
            return true;
        return false;
    }
}
