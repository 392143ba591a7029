/*
 * Entry screen. It loads the saved subscription id and opens the bookshelf, word and word-level
 * databases. It starts billing setup once per process, then starts the home activity and finishes
 * itself. Its static helpers keep subscription, trial and time records in the private
 * SharedPreferences file named MainActivity. The subscription id is also cached in a static field,
 * which loadSubscription and saveSubscription keep in step with the stored value. A rewarded-ad
 * message becomes a subscription record under a fixed SKU with the message's expiry time.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.com.renberio.mebookv3.WordDatabase;

/*
 * 程式進入點：讀出訂閱狀態後開啟首頁 (RenberioHomeActivity)。
 * 訂閱、試用與時間記錄都存放在 SharedPreferences "MainActivity" 裡面。
 */
public class MainActivity extends AppCompatActivity {

    private static final String PREFS = "MainActivity";

    // ICRT 單獨授權 (獎勵廣告所給的期限也記在這個 SKU 上)
    private static final String ICRT_SKU = "com.ralvotra.icrt.test1.4719180195623";

    // 訂閱狀態每天查詢一次
    private static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;

    /**
     * Process-wide cache; it stays null until onCreate loads it, so getSubscriptionId returns null
     * before this activity has run in the process.
     */
    private static String subscriptionId = null;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void loadSubscription(Context context) {
        subscriptionId = prefs(context).getString("SubscriptionId", null);
    }

    public static String getSubscriptionId() {
        return subscriptionId;
    }

    // 訂閱的到期時間 (ms)
    public static long getEpochTime(Context context) {
        // Returns 0 when no subscription was ever saved.
        return prefs(context).getLong("EpochTime", 0);
    }

    // 程式記錄過的最新時間 (ms)，用來發現系統時間被調回
    public static long getAppTime(Context context) {
        return prefs(context).getLong("AppTime", 0);
    }

    public static void saveAppTime(Context context, long time) {
        prefs(context).edit().putLong("AppTime", time).apply();
    }

    // 伺服器時間比記錄的時間新時，作為程式的最新時間
    public static void saveServerTime(Context context, long time) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putLong("ServerTime", time);
        // AppTime only moves forward here: an older server time is stored as ServerTime but never
        // lowers AppTime.
        if (time > getAppTime(context)) editor.putLong("AppTime", time);
        editor.apply();
    }

    public static void saveSubscription(Context context, String subId, long expiryTime,
                                        long purchaseTime, boolean autoRenewing) {
        // Each save also stamps SubscriptionCheckTime with the current time, so
        // isSubscriptionCheckDue returns false for the next 24 hours.
        prefs(context).edit()
                .putString("SubscriptionId", subId)
                .putLong("EpochTime", expiryTime)
                .putLong("PurchaseTime", purchaseTime)
                .putBoolean("AutoRenewing", autoRenewing)
                .putLong("SubscriptionCheckTime", Calendar.getInstance().getTimeInMillis())
                .apply();
        subscriptionId = subId;
    }

    // 距離上次查詢訂閱狀態已超過一天時為 true，並記下這次查詢的時間
    public static boolean isSubscriptionCheckDue(Context context) {
        long now = Calendar.getInstance().getTimeInMillis();
        long lastCheck = prefs(context).getLong("SubscriptionCheckTime", 0);
        // A check is not due only when now lies in [lastCheck, lastCheck + 86,400,000 ms).
        // Example: lastCheck 1000 and now 500 is due, because the clock went back; now 86,400,999
        // is not due; now 86,401,000 is due. With nothing stored, lastCheck is 0, so the check is
        // due.
        if ((now >= lastCheck) && (now - lastCheck < CHECK_INTERVAL)) return false;
        // Stamping here means the caller that sees true must do the check, because the next call
        // returns false.
        prefs(context).edit().putLong("SubscriptionCheckTime", now).apply();
        return true;
    }

    public static int incrementTrialCount(Context context) {
        // Starts from 0 when nothing is stored, so the first call returns 1.
        int counter = prefs(context).getInt("TrialCount", 0) + 1;
        prefs(context).edit().putInt("TrialCount", counter).apply();
        return counter;
    }

    // 獎勵廣告：message 為到期時間 yyyyMMddHHmmss，期限內開放 ICRT 內容
    public static void onSubscriptionMessage(Activity activity, String message) {
        // An existing subscription license is left as it is and never overwritten by the ad
        // expiry.
        if (LicenseCheck.isSubLicensed(activity)) return;
        // Parsed with the device's default locale and time zone; a message that fails to parse
        // leaves the stored subscription unchanged.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            long expiryTime = format.parse(message).getTime();
            // The purchase time is now and autoRenewing is false.
            saveSubscription(activity, ICRT_SKU, expiryTime, Calendar.getInstance().getTimeInMillis(), false);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything reads getSubscriptionId.
        loadSubscription(this);

        // 書櫃資料庫
        if (null == BookDatabase.getInstance()) new BookDatabase(getApplicationContext(), "bookshelf.sqlite").openDatabase();

        // 生字資料庫與單字等級資料庫
        if (null == WordDatabase.getInstance()) new WordDatabase(getApplicationContext()).open();
        // Each database is created only when its getInstance is null, so later launches in the
        // same process reuse the open ones. The level database is opened only if prepareDatabase
        // returns true, and an IOException leaves it closed while startup goes on.
        if (null == WordDatabaseHelper.getInstance()) {
            WordDatabaseHelper levelDb = new WordDatabaseHelper(getApplicationContext());
            try {
                if (levelDb.prepareDatabase()) levelDb.openDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Google Play 帳單服務 (the app's Play public key is not part of these sources)
        if (null == PurchaseHelper.getInstance()) {
            final PurchaseHelper billingHelper = new PurchaseHelper(getApplicationContext(), "");
            // setReady runs only on successful setup, from a callback that may arrive after this
            // activity has finished.
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) billingHelper.setReady();
                }
            });
        }

        // Finishing removes this screen, so going back from the home screen does not return here.
        startActivity(new Intent(this, RenberioHomeActivity.class));
        finish();
    }
}
