/*
 * Runs the member page, which shows one of two layouts. Before login it shows an intro layout with
 * a bundled HTML page and sign-up and login buttons. After login it shows a summary of book and
 * word counts, the last opened items, the last sync time, completion badges and the member photo.
 * Login state and the synced statistics live in this object's fields. onCreateView loads them from
 * the "MemberTag" preferences, and they are refreshed by the login callback, the request-code 1001
 * result and onSyncSuccess, each of which then redraws through updatePageState and updateCounts. A
 * sync starts from the swipe-to-refresh gesture or at the end of the vocabulary test flow:
 * showSyncConfirm asks the user, runs DataSyncTask, and the task reports back through
 * onSyncSuccess.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvotra.icrt.test1.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

/**
 * Implementing SyncCallback lets the DataSyncTask created in showSyncConfirm report back to this
 * same instance through onSyncSuccess.
 */
public class MemberFragment extends Fragment implements DataSyncTask.SyncCallback {
    private View rootView;

    // Renberio 網站裡的頁面狀態
    private enum PageState {
        WEBPAGE_INTRO,          // 登入前的頁面狀態
        WEBPAGE_AFTER_LOGIN     // 登入後的頁面狀態
    }

    // member 頁面狀態改變時的通知物件
    public interface StateListener {
        void onStateChanged();
    }
    /**
     * May stay null; every call site checks for null before notifying.
     */
    private StateListener listener = null;
    /**
     * onCreateView resets this to WEBPAGE_INTRO and then moves it to WEBPAGE_AFTER_LOGIN only when
     * the stored login data is complete.
     */
    private PageState pageState = PageState.WEBPAGE_INTRO;  // 目前頁面狀態
    private RelativeLayout introLayout;         // 登入之前的會員簡介，包含登入的 WebView
    private LinearLayout afterLoginLayout;      // 登入之後自行定義的頁面內容
    private String uid = null;                  // 登入後會用到的 uid
    private String password = null;             // 登入後會用到的 password
    private String nickname;                    // 登入後會用到的 nickname
    /**
     * Together with non-null uid and password, this flag is the condition showSyncConfirm checks
     * before offering a sync.
     */
    private boolean loggedIn = false;           // 是否已登入
    /**
     * updateCounts reads it by fixed positions: characters 0-4 are the year, then two characters
     * each for month, day, hour and minute. onSyncSuccess replaces it only with a value longer
     * than 8 characters.
     */
    private String syncTime = null;             // 上次向雲端上傳資料的日期時間, 格式 yyyymmddhh24miss
    private int myMebooksCount;                 // uid 的會員名下所有 Renberio 的數量
    private int finishedBooksCount;             // uid 的會員名下所有已經讀到最後頁的 Renberio 數量
    private int myWordsCount;                   // uid 的會員名下所有單字的數量, 不管有沒有讀完
    private int finishedWordsCount;             // uid 的會員名下所有單字讀完的單字數量
    /**
     * Comma-separated values, one per level. updateCounts shows a level's badge only when its
     * value is exactly the text "100". GEPT uses three positions and CEEC six, while TOEIC is a
     * single value.
     */
    private String geptPercentages;             // GEPT 的成績進度百分比
    private String ceecPercentages;             // CEEC 的成績進度百分比
    private String toeicPercentages;            // TOEIC 的成績進度百分比

    /**
     * The swipe gesture opens the sync prompt. updatePageState enables it only in the after-login
     * state.
     */
    private SwipeRefreshLayout swipeRefresh;

    // 上傳前詢問對話方塊
    private void showSyncConfirm() {
        if(loggedIn && uid != null && password != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_confirm_sync_study_resords);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // An empty payload is turned into null, so DataSyncTask gets "nothing to send"
                    // in one form whether the report returned null or an empty string.
                    String vocabSyncJson = ProgressReport.vocabularyJson(syncTime);
                    if (vocabSyncJson != null && vocabSyncJson.length() == 0) {
                        vocabSyncJson = null;
                    }
                    String renberioSyncJson = ProgressReport.bookProgressJson(getActivity());
                    if (renberioSyncJson != null && renberioSyncJson.length() == 0) {
                        renberioSyncJson = null;
                    }
                    // The sync URL comes from a format resource filled with the site domain name.
                    String urlString = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync),
                            getString(R.string.renberio_domain_name));
                    // The task receives the same syncTime used for the vocabulary payload. On
                    // success, onSyncSuccess may replace it with the server's value.
                    DataSyncTask dataSyncTask = new DataSyncTask(getActivity(), uid, password, syncTime, MemberFragment.this);
                    // The argument order (URL, vocabulary JSON, book-progress JSON) must match the
                    // order in which DataSyncTask reads its parameters.
                    dataSyncTask.execute(urlString, vocabSyncJson, renberioSyncJson);
                }
            });
            builder.create().show();
        }
    }

    /**
     * 連線到網站進行的登入動作, phoneNumber 與 password 會儲存登入時使用
     * @param urlString 網址
     * @param phoneNumber 電話號碼
     * @param password 密碼，之後同步資料時也會用到
     */
    private void login(String urlString, String phoneNumber, String password) {
        // The callback covers three outcomes: a numeric failure code, a failure message, and
        // success. Only success changes the fragment's state.
        LoginTask loginTask = new LoginTask(getActivity(), new LoginTask.LoginCallback() {
            @Override
            public void onFailureCode(int code) {
                // Codes 50, 30 and 31 have their own messages. Any other code is put into the
                // generic message; for example, code 42 is formatted into
                // msg_error_unknown_reason.
                if(50 == code) {
                    AppUtils.showMessage(getActivity(), R.string.msg_error_login_db_fail);
                }
                else if(30 == code) {
                    AppUtils.showMessage(getActivity(), R.string.msg_error_no_such_phone_number);
                }
                else if(31 == code) {
                    AppUtils.showMessage(getActivity(), R.string.msg_error_password_mismatch);
                }
                else {
                    String message = String.format(Locale.getDefault(), getString(R.string.msg_error_unknown_reason), code);
                    AppUtils.showMessage(getActivity(), message);
                }
            }

            @Override
            public void onFailure(String message) {
                AppUtils.showMessage(getActivity(), message);
            }

            @Override
            public void onLoginSuccess(String uid, String nickname, String token, String email) {
                // If MemberPrefs.saveLogin returns false, nothing else happens: the page stays on
                // the intro layout and the listener is not notified.
                if (MemberPrefs.saveLogin(getActivity(), uid, password, phoneNumber, email, nickname)) {
                    loggedIn = true;
                    MemberFragment.this.uid = uid;
                    MemberFragment.this.password = password;
                    MemberFragment.this.nickname = nickname;
                    // A new login starts with zeroed counts and null percentages. With null
                    // percentages, updateCounts skips the badge blocks, so badge visibility is
                    // left as it was.
                    myMebooksCount = 0;
                    finishedBooksCount = 0;
                    myWordsCount = 0;
                    finishedWordsCount = 0;
                    geptPercentages = null;
                    ceecPercentages = null;
                    toeicPercentages = null;

                    // The state is set before updatePageState, because that method switches
                    // layouts and loads the photo based on pageState. Counts are drawn next, and
                    // the listener is notified last, once the page is consistent.
                    pageState = PageState.WEBPAGE_AFTER_LOGIN;
                    updatePageState();
                    updateCounts();
                    if(listener != null) {
                        listener.onStateChanged();
                    }
                }
            }
        });
        loginTask.execute(urlString);
    }

    /**
     * Opens the test options under request code 1003. showNotice is true from the test button and
     * false when the flow loops back from request 1004.
     */
    private void showVocTestOptions(boolean showNotice) {
        Intent intent = new Intent(getActivity(), VocTestOptionsActivity.class);
        intent.putExtra("ShowTestNotice", showNotice);
        startActivityForResult(intent, 1003);
    }

    /**
     * @param listener member 頁面狀態改變時的通知物件
     */
    static public MemberFragment newInstance(StateListener listener) {
        // Factory that attaches the state listener before the fragment is returned.
        MemberFragment f = new MemberFragment();
        f.setListener(listener);

        return f;
    }

    /**
     * 連接到電子郵件綁定
     */
    private void startEmailBinding() {
        // Started with startActivity rather than for a result, so this fragment isn't told how the
        // binding ended.
        Intent intent = new Intent(getActivity(), EditEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle data = new Bundle();
        data.putBoolean("IsBindingEmail", true);
        intent.putExtras(data);

        startActivity(intent);
    }

    /**
     * 連接到電話號碼綁定
     */
    private void startPhoneBinding() {
        // Mirrors startEmailBinding, using the "IsBindingPhone" extra and EditPhoneNumberActivity.
        Intent editPhoneIntent = new Intent(getActivity(), EditPhoneNumberActivity.class);
        editPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle data = new Bundle();
        data.putBoolean("IsBindingPhone", true);
        editPhoneIntent.putExtras(data);

        startActivity(editPhoneIntent);
    }

    /**
     * 根據最新數據集更新畫面
     */
    private void updateCounts() {
        // Returns early before onCreateView has found the layout, or when the layout lacks it.
        // Each view below is null-checked on its own, so a layout missing a view only skips that
        // entry.
        if(afterLoginLayout == null) {
            return ;
        }
        TextView tv = afterLoginLayout.findViewById(R.id.textview_my_mebooks_number);
        if(tv != null) {
            // Counts are written with %d in the default locale.
            tv.setText(String.format(Locale.getDefault(), "%d", myMebooksCount));
        }

        tv = afterLoginLayout.findViewById(R.id.textview_my_finished_books_number);
        if(tv != null) {
            tv.setText(String.format(Locale.getDefault(), "%d", finishedBooksCount));
        }

        tv = afterLoginLayout.findViewById(R.id.textview_my_words_number);
        if(tv != null) {
            tv.setText(String.format(Locale.getDefault(), "%d", myWordsCount));
        }

        tv = afterLoginLayout.findViewById(R.id.textview_my_finished_words_number);
        if(tv != null) {
            tv.setText(String.format(Locale.getDefault(), "%d", finishedWordsCount));
        }

        tv = afterLoginLayout.findViewById(R.id.textview_last_opened_book_name);
        if(tv != null) {
            // The last opened book and news item are read from preference files named
            // "BookshelfFragment" and "MainActivity". A missing key shows empty text rather than
            // leaving the old text.
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("BookshelfFragment", Context.MODE_PRIVATE);
            String lastOpenBookName = sharedPreferences.getString("LastOpenBookName", null);
            tv.setText(lastOpenBookName != null ? lastOpenBookName : "");
        }

        tv = afterLoginLayout.findViewById(R.id.textview_last_opened_icrt_name);
        if(tv != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            String latestOpenNews = sharedPreferences.getString("LatestOpenNews", null);
            tv.setText(latestOpenNews != null ? latestOpenNews : "");
        }

        tv = afterLoginLayout.findViewById(R.id.textview_last_sync_time);
        // If one substring fails to parse, the fields already parsed keep their values and the
        // rest stay 0. The output format drops leading zeros, so a month of "03" and a minute of
        // "05" are shown as 3 and 5.
        if(tv != null && syncTime != null && syncTime.length() > 8) {
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minute = 0;
            try {
                year = Integer.valueOf(syncTime.substring(0, 4));
                month = Integer.valueOf(syncTime.substring(4, 6));
                day = Integer.valueOf(syncTime.substring(6, 8));
                hour = Integer.valueOf(syncTime.substring(8, 10));
                minute = Integer.valueOf(syncTime.substring(10, 12));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String dateTime = String.format(Locale.getDefault(), "%d-%d-%d %d:%d", year, month, day, hour, minute);
            tv.setText(dateTime);
        }

        ImageView iv;
        // Each badge is hidden first and then shown only for an exact "100". Because split drops
        // trailing empty strings, "100,," yields one element, so the level 2 and 3 checks fail on
        // length. "100,80,100" shows levels 1 and 3 and hides level 2. A null or empty string
        // leaves all three badges untouched.
        if(geptPercentages != null && geptPercentages.length() > 0) {
            String[] values = geptPercentages.split(",");

            iv = afterLoginLayout.findViewById(R.id.image_gept_level1);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 0 && values[0] != null && values[0].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_gept_level2);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 1 && values[1] != null && values[1].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_gept_level3);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 2 && values[2] != null && values[2].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
        }

        // Same rule for the six CEEC levels. For example, "100,100,50" has length 3, so levels 1
        // and 2 are shown and levels 3 to 6 are hidden.
        if(ceecPercentages != null && ceecPercentages.length() > 0) {
            String[] values = ceecPercentages.split(",");

            iv = afterLoginLayout.findViewById(R.id.image_ceec_level1);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 0 && values[0] != null && values[0].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_ceec_level2);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 1 && values[1] != null && values[1].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_ceec_level3);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 2 && values[2] != null && values[2].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_ceec_level4);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 3 && values[3] != null && values[3].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_ceec_level5);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 4 && values[4] != null && values[4].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }
            iv = afterLoginLayout.findViewById(R.id.image_ceec_level6);
            if(iv != null) {
                iv.setVisibility(View.GONE);
                if(values.length > 5 && values[5] != null && values[5].compareTo("100") == 0) {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            // TOEIC is compared as one whole value and is not split.
            if(toeicPercentages != null && toeicPercentages.length() > 0) {
                iv = afterLoginLayout.findViewById(R.id.image_toeic_level);
                if(iv != null) {
                    iv.setVisibility(View.GONE);

                    if(toeicPercentages != null && toeicPercentages.compareTo("100") == 0) {
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 根據登入狀態更新頁面內容
     */
    private void updatePageState() {
        // Both layouts must exist, because one is always hidden while the other is shown.
        if(introLayout == null || afterLoginLayout == null) {
            return ;
        }
        if(PageState.WEBPAGE_INTRO == pageState) {
            introLayout.setVisibility(View.VISIBLE);
            afterLoginLayout.setVisibility(View.GONE);
            if(swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }
        }
        else if(PageState.WEBPAGE_AFTER_LOGIN == pageState) {
            introLayout.setVisibility(View.GONE);
            afterLoginLayout.setVisibility(View.VISIBLE);
            if(swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
            }

            // 嘗試下載會員照片
            final String photoPath =
                    String.format("%s/%s", FileUtils.getContentDir(getActivity()), getString(R.string.member_photo_file));
            if(!FileUtils.fileExists(photoPath)) {
                String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_get_my_photo),
                        getString(R.string.renberio_domain_name), uid);
                // When the download finishes, the file is decoded at a 128x128 sample size. If
                // decoding returns null, the button keeps its current image.
                DownloadTask2 downloadTask = new DownloadTask2(getActivity(), new DownloadTask2.DownloadCallback() {
                    @Override
                    public void onDownloadComplete() {
                        ImageButton button = afterLoginLayout.findViewById(R.id.btn_member_photo);
                        if(button != null) {
                            Bitmap bitmap = BitmapUtils.decodeSampledFile(photoPath, 128, 128);
                            if(bitmap != null) {
                                button.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
                downloadTask.execute(urlString, photoPath);
            }
            else {
                ImageButton button = afterLoginLayout.findViewById(R.id.btn_member_photo);
                if(button != null) {
                    Bitmap bitmap = BitmapUtils.decodeSampledFile(photoPath, 128, 128);
                    if(bitmap != null) {
                        button.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * 清除電子郵件綁定提醒
     */
    private void clearEmailHint() {
        // Once set to false, the email hint is never shown again, because onActivityResult reads
        // this key with a default of true.
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("MemberHintBindEmail", false);
        editor.apply();
    }

    private void clearPhoneHint() {
        // Same as clearEmailHint, for the "MemberHintBindPhone" key that decides whether the phone
        // hint is shown.
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("MemberHintBindPhone", false);
        editor.apply();
    }

    /**
     * 若用戶沒有綁定電子郵件, 則跳出對話方塊提醒
     */
    private void showEmailBindingHint() {
        // Three buttons: "bind" clears the hint and opens email binding, "next time" only
        // dismisses so the hint returns after the next login, and "no more" clears the hint
        // without binding. The buttons are looked up after show() because the custom view is
        // attached to the dialog's window when it is shown.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.layout_confirm_binding_email, null);
        if(layout == null) {
            return ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button;
        button = dialog.findViewById(R.id.btn_to_bind);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    clearEmailHint();
                    startEmailBinding();
                }
            });
        }
        button = dialog.findViewById(R.id.btn_hint_next_time);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        button = dialog.findViewById(R.id.btn_no_more_hint);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    clearEmailHint();
                }
            });
        }
    }

    private void showPhoneBindingHint() {
        // Same three-button flow as showEmailBindingHint, but it clears the phone hint flag and
        // opens phone binding.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.layout_confirm_binding_phone, null);
        if(layout == null) {
            return ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button;
        button = dialog.findViewById(R.id.btn_to_bind);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    clearPhoneHint();
                    startPhoneBinding();
                }
            });
        }
        button = dialog.findViewById(R.id.btn_hint_next_time);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        button = dialog.findViewById(R.id.btn_no_more_hint);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    clearPhoneHint();
                }
            });
        }
    }

    @Override
    public void onSyncSuccess(String syncTime, int myMebooks, int finishedBooks, int myWords, int finishedWords,
                              String geptPercentages, String ceecPercentages, String toeicPercentages) {
        // 連線成功, 更新記錄
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A missing or too-short sync time keeps the previous value, both in memory and in the
        // preferences.
        if(syncTime != null && syncTime.length() > 8) {
            this.syncTime = syncTime;
            editor.putString("SyncTime", syncTime);
        }
        editor.putInt("SyncMyMebooks", myMebooks);
        editor.putInt("SyncMyFinishedBooks", finishedBooks);
        editor.putInt("SyncMyWords", myWords);
        editor.putInt("SyncMyFinishedWords", finishedWords);
        // Putting a null string removes the key, so a later read with a default of null gives
        // null, matching the field.
        editor.putString("SyncGeptPercentages", geptPercentages);
        editor.putString("SyncCeecPercentages", ceecPercentages);
        editor.putString("SyncToeicPercentages", toeicPercentages);
        editor.apply();

        this.myMebooksCount = myMebooks;
        this.finishedBooksCount = finishedBooks;
        this.myWordsCount = myWords;
        this.finishedWordsCount = finishedWords;
        this.geptPercentages = geptPercentages;
        this.ceecPercentages = ceecPercentages;
        this.toeicPercentages = toeicPercentages;

        // 更新畫面
        updateCounts();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_data_sync_succeed);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void setListener(StateListener listener) {
        // Replaces any earlier listener. Passing null stops notifications.
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 is the login screen. On OK, the credentials and statistics are read back
        // from "MemberTag" rather than from the result Intent.
        if(requestCode == 1001) {
            if(Activity.RESULT_OK == resultCode) {
                loggedIn = true;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
                this.uid = sharedPreferences.getString("UidKey", null);
                this.password = sharedPreferences.getString("PasswordKey", null);
                sharedPreferences.getString("Nickname", null);
                syncTime = sharedPreferences.getString("SyncTime", null);
                myMebooksCount = sharedPreferences.getInt("SyncMyMebooks", 0);
                finishedBooksCount = sharedPreferences.getInt("SyncMyFinishedBooks", 0);
                myWordsCount = sharedPreferences.getInt("SyncMyWords", 0);
                finishedWordsCount = sharedPreferences.getInt("SyncMyFinishedWords", 0);
                geptPercentages = sharedPreferences.getString("SyncGeptPercentages", null);
                ceecPercentages = sharedPreferences.getString("SyncCeecPercentages", null);
                toeicPercentages = sharedPreferences.getString("SyncToeicPercentages", null);
                pageState = PageState.WEBPAGE_AFTER_LOGIN;

                updatePageState();
                updateCounts();

                if(listener != null) {
                    listener.onStateChanged();
                }

                // At most one hint appears per login. A missing phone number takes priority, and
                // the email hint is considered only when a phone number is stored. Each hint also
                // respects its own "don't show again" flag.
                String phone = sharedPreferences.getString("PhoneNumberKey", null);
                if (phone == null || phone.length() == 0) {
                    SharedPreferences memberPreferences =
                            getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
                    if(memberPreferences.getBoolean("MemberHintBindPhone" , true)) {
                        showPhoneBindingHint();
                    }
                } else {
                    String email = sharedPreferences.getString("EmailKey", null);
                    if (email == null || email.length() == 0) {
                        SharedPreferences memberPreferences =
                                getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
                        if(memberPreferences.getBoolean("MemberHintBindEmail" , true)) {
                            showEmailBindingHint();
                        }
                    }
                }
            }
        }
        else if(requestCode == 1002) {
            // Request 1002 is the sign-up screen, which returns the phone number and password as
            // extras. They are URL-encoded for the login URL, while the raw values go to login()
            // for saving.
            if(Activity.RESULT_OK == resultCode && data != null) {
                String phoneNumber = data.getStringExtra("PhoneNumberKey");
                String password = data.getStringExtra("PasswordKey");
                String encoded = "";
                String encodedPassword = "";
                try {
                    // If encoding throws, the affected value stays an empty string and the login
                    // URL is still built.
                    encoded = URLEncoder.encode(phoneNumber, "utf-8");
                    encodedPassword = URLEncoder.encode(password, "utf-8");
                }
                catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String urlString = String.format(getString(R.string.url_phone_log_in),
                        getString(R.string.renberio_domain_name),
                        encoded,
                        encodedPassword);
                login(urlString, phoneNumber, password);
            }
        }
        else if(requestCode == 1003) {
            // Request 1003 is the test options screen. An OK result opens the word speed-up screen
            // under request 1004.
            if(Activity.RESULT_OK == resultCode) {
                Intent intent = new Intent(getActivity(), MyWordsSpeedupActivity.class);
                startActivityForResult(intent, 1004);
            }
        }
        else if(requestCode == 1004) {
            // Request 1004 closes the loop. OK goes back to the options without the notice, and
            // any other result ends the flow by offering a sync.
            if(Activity.RESULT_OK == resultCode) {
                showVocTestOptions(false);
            }
            else {
                showSyncConfirm();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_member, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipeToRefresh);
        if(swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The refresh spinner is cleared at once, so it doesn't track the sync; the
                    // confirm dialog takes over.
                    swipeRefresh.setRefreshing(false);
                    showSyncConfirm();
                }
            });
        }

        // 取得登入資訊
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        // uid and password are always read. The statistics are loaded only when the stored flag
        // says logged in, so otherwise they keep their defaults.
        this.uid = sharedPreferences.getString("UidKey",null);
        this.password = sharedPreferences.getString("PasswordKey", null);
        this.loggedIn = sharedPreferences.getBoolean("IsLoggedIn", false);
        if(loggedIn) {
            sharedPreferences.getString("Nickname", null);
            syncTime = sharedPreferences.getString("SyncTime", null);
            myMebooksCount = sharedPreferences.getInt("SyncMyMebooks", 0);
            finishedBooksCount = sharedPreferences.getInt("SyncMyFinishedBooks", 0);
            myWordsCount = sharedPreferences.getInt("SyncMyWords", 0);
            finishedWordsCount = sharedPreferences.getInt("SyncMyFinishedWords", 0);
            geptPercentages = sharedPreferences.getString("SyncGeptPercentages", null);
            ceecPercentages = sharedPreferences.getString("SyncCeecPercentages", null);
            toeicPercentages = sharedPreferences.getString("SyncToeicPercentages", null);
        }

        RelativeLayout container1 = rootView.findViewById(R.id.layout_webpage);
        if(container1 != null) {
            introLayout = container1.findViewById(R.id.layout_web_intro);
            afterLoginLayout = container1.findViewById(R.id.layout_web_after_login);

            pageState = PageState.WEBPAGE_INTRO;

            if (introLayout != null && afterLoginLayout != null) {
                // The after-login page needs both layouts, the flag, and a non-empty uid and
                // password. Any gap falls back to the intro.
                if(loggedIn && uid != null && uid.length() > 0 && password != null && password.length() > 0) {
                    pageState = PageState.WEBPAGE_AFTER_LOGIN;
                }
            }
            // Runs before the button listeners are attached and may start the photo download right
            // away.
            updatePageState();

            if(introLayout != null) {
                WebView webView = introLayout.findViewById(R.id.webview_introduction);
                if(webView != null) {
                    // Loads a bundled asset page. The transparent background lets the layout show
                    // through, and software rendering is set for this view.
                    webView.loadUrl("file:///android_asset/member.html");
                    webView.setBackgroundColor(0);
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                // 註冊按鈕
                Button signIn = introLayout.findViewById(R.id.webpage_btn_sign_in);
                if(signIn != null) {
                    signIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SignUpActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Sign-up returns its result under request code 1002.
                            startActivityForResult(intent, 1002);
                        }
                    });
                }

                // 登入按鈕
                Button signIn2 = introLayout.findViewById(R.id.webpage_btn_log_in);
                if (signIn2 != null) {
                    signIn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Login returns its result under request code 1001.
                            startActivityForResult(intent, 1001);
                        }
                    });
                }
            }
            if(afterLoginLayout != null) {
                // 初始化資料到視窗上
                updateCounts();

                // 點大頭照或會員中心按鈕, 要帶到網站的會員中心
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 檢查是否能取到密碼
                        String password = MemberPrefs.getPassword(getActivity());
                        if(password == null || password.length() == 0) {
                            return ;
                        }
                        Intent intent = new Intent(getActivity(), GenericWebActivity.class);
                        Bundle bundle = new Bundle();
                        String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_center),
                                getString(R.string.renberio_domain_name), uid, Uri.encode(password));
                        bundle.putString("Title", getString(R.string.member_center));
                        bundle.putString("UrlAddress", urlString);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                };
                // The photo button and the member-center button share one listener, so both open
                // the same page.
                ImageButton button = afterLoginLayout.findViewById(R.id.btn_member_photo);
                if(button != null) {
                    button.setOnClickListener(onClickListener);
                }
                Button btn = afterLoginLayout.findViewById(R.id.btn_member_center);
                if(btn != null) {
                    btn.setOnClickListener(onClickListener);
                }
                // 背單字按鈕
                Button myWordsButton = afterLoginLayout.findViewById(R.id.btn_my_vocs);
                if(myWordsButton != null) {
                    myWordsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does nothing without a uid, because the page URL is built from it.
                            if(uid == null || uid.length() == 0) {
                                return ;
                            }
                            Intent intent = new Intent(getActivity(), GenericWebActivity.class);
                            Bundle data = new Bundle();
                            String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_my_words),
                                    getString(R.string.renberio_domain_name), uid);
                            data.putString("Title", getString(R.string.member_my_words));
                            data.putString("UrlAddress", urlString);
                            intent.putExtras(data);
                            startActivity(intent);
                        }
                    });
                }
                // 我的好友按鈕
                Button myFriendsButton = afterLoginLayout.findViewById(R.id.btn_my_friends);
                if(myFriendsButton != null) {
                    myFriendsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same uid guard as the words button, here for the friends page URL.
                            if(uid == null || uid.length() == 0) {
                                return ;
                            }
                            Intent intent = new Intent(getActivity(), GenericWebActivity.class);
                            Bundle data = new Bundle();
                            String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_my_friends),
                                    getString(R.string.renberio_domain_name), uid);
                            data.putString("Title", getString(R.string.member_center));
                            data.putString("UrlAddress", urlString);
                            intent.putExtras(data);
                            startActivity(intent);
                        }
                    });
                }
                // 單字測驗入口
                Button vocTestButton = afterLoginLayout.findViewById(R.id.btn_voc_test);
                if(vocTestButton != null) {
                    vocTestButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entering from this button shows the test notice; the later loop from
                            // request 1004 passes false.
                            showVocTestOptions(true);
                        }
                    });
                }
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
