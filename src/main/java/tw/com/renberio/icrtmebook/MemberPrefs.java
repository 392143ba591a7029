/*
 * Static accessors that read and write a member's login details in the private SharedPreferences
 * file MemberTag. Each setter returns false without writing when the context is null or the value
 * is null or empty. Otherwise it writes with apply, so a true result means the change was queued
 * rather than flushed to disk. Getters return null for a null context or for a key never written.
 * saveLogin writes all the fields and the IsLoggedIn flag together in one editor.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.SharedPreferences;

public class MemberPrefs {

    /**
     * SyncTime is only read here; nothing in this class writes it.
     */
    public static String getSyncTime(Context context) {
        if (context == null)
            return null;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        return sp.getString("SyncTime", null);
    }

    public static boolean setEmail(Context context, String email) {
        if (context == null)
            return false;
        if (email == null || email.length() == 0)
            return false;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("EmailKey", email);
        editor.apply();
        return true;
    }

    /**
     * Only uid and password are required. phoneNumber, email and nickname are stored as given, and
     * putString with null removes that key rather than keeping an older value.
     */
    public static boolean saveLogin(Context context, String uid, String password, String phoneNumber, String email, String nickname) {
        if (context == null)
            return false;
        if (uid == null || uid.length() == 0)
            return false;
        if (password == null || password.length() == 0)
            return false;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("UidKey", uid);
        editor.putString("PasswordKey", password);
        editor.putString("PhoneNumberKey", phoneNumber);
        editor.putString("EmailKey", email);
        editor.putString("Nickname", nickname);
        editor.apply();
        return true;
    }

    /**
     * Returns null when no password has been saved by saveLogin or setPassword.
     */
    public static String getPassword(Context context) {
        if (context == null)
            return null;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        return sp.getString("PasswordKey", null);
    }

    /**
     * Nickname shares the key that saveLogin writes, so this replaces the nickname of the saved
     * login.
     */
    public static boolean setNickname(Context context, String nickname) {
        if (context == null)
            return false;
        if (nickname == null || nickname.length() == 0)
            return false;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Nickname", nickname);
        editor.apply();
        return true;
    }

    public static boolean setPassword(Context context, String password) {
        if (context == null)
            return false;
        if (password == null || password.length() == 0)
            return false;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PasswordKey", password);
        editor.apply();
        return true;
    }

    public static boolean setPhoneNumber(Context context, String phoneNumber) {
        if (context == null)
            return false;
        if (phoneNumber == null || phoneNumber.length() == 0)
            return false;
        SharedPreferences sp = context.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PhoneNumberKey", phoneNumber);
        editor.apply();
        return true;
    }
}
