/*
 * Runs a three-tab home screen (member, bookshelf, bookstore) whose content area is replaced by a
 * newly built fragment whenever the tab changes, with the button strip for that tab shown or
 * hidden to match. Member state (uid, password, nickname, sync time, login flag) is loaded from
 * the "MemberTag" preferences in onCreate and reloaded when the member fragment reports a change.
 * That state drives the greeting, the member buttons, logout, password checks before profile
 * editing, and data sync through DataSyncTask. The bookshelf fragment calls back here for its
 * inner tab changes, delete mode, subscription checks and subscribe requests, and a book requested
 * through onNewIntent is held until the bookshelf reports a tab. onPostCreate opens the
 * book-version database, which onDestroy closes, then shows the first fragment and runs a one-time
 * vocabulary fill.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.FileUtils;

public class RenberioHomeActivity extends AppCompatActivity implements BookshelfFragment.BookshelfCallback,
        MemberFragment.StateListener,
        DataSyncTask.SyncCallback {
    /**
     * The three tabs. currentTab holds one of them, and the tab handlers, the fragment choice and
     * the button strip visibility all key off it.
     */
    private enum TabType {
        TAB_MEMBER,
        TAB_BOOKSHELF,
        TAB_BOOKSTORE
    }

    /**
     * Set to true in onCreate and read by resumeBook, querySubscriptionState, setWaitListener,
     * onRenewCheck and the clear button setup. When it is false, the subscription paths report
     * onFinish instead of querying billing.
     */
    private boolean verifyEnabled;

    // switching tabs
    private TabType currentTab = TabType.TAB_BOOKSHELF;

    // member layout
    private String uid;
    /**
     * Member credentials mirrored from "MemberTag". onCreate and onStateChanged reload them,
     * clearMemberSession nulls the password but keeps uid, and syncUserData hands both to
     * DataSyncTask.
     */
    private String password;
    /**
     * Passed to ProgressReport.vocabularyJson and to DataSyncTask on each sync. onSyncSuccess
     * replaces it only with a returned string longer than 8 characters.
     */
    private String syncTime = null;
    /**
     * Decides whether the member buttons are visible and whether the sync dialogs start a sync at
     * all.
     */
    private boolean isLoggedIn;
    private String nickname;
    /**
     * Member-tab buttons, shown only while logged in. onCreate, clearMemberSession and
     * onStateChanged set their visibility.
     */
    private ImageButton btnMemberLogout;
    private ImageButton btnEditMember;
    private ImageButton btnMemberSync;

    // bookshelf layout
    private ImageButton btnBookshelfDelete;
    /**
     * Bookshelf-strip buttons. onTabChanged shows or hides clear and sort according to the
     * bookshelf's inner tab index.
     */
    private ImageButton btnBookshelfClear;
    private ImageButton btnBookshelfSort;
    /**
     * Mirrors the bookshelf fragment's delete mode and selects the delete button icon. It is
     * flipped only when the fragment's own toggle succeeds, or set directly by
     * onDeleteModeChanged.
     */
    private boolean deleteMode = false;

    // book cover url
    private String bookCoverUrl = null;

    // book to open once the bookshelf tab has been shown
    private boolean pendingBookOpen = false;
    /**
     * Book queued by openBookshelfWithBook. The next onTabChanged consumes it together with its
     * name and type.
     */
    private String pendingBookId;
    private String pendingBookName;
    private int pendingBookType;

    /**
     * Opened in onPostCreate and closed in onDestroy. Nothing else in this class reads it.
     */
    private BookDatabase2 bookVersionDb = null;

    /**
     * Shared helper from PurchaseHelper.getInstance(). Its isReady() gates every inventory query
     * here.
     */
    private PurchaseHelper billingHelper = null;

    /**
     * The bookshelf stores the last opened book's id in its own "BookshelfFragment" preferences. A
     * null result means nothing has been opened yet, and the resume button uses it that way.
     */
    private String getLastOpenBookId() {
        SharedPreferences sp1 = getSharedPreferences("BookshelfFragment", MODE_PRIVATE);
        String lastBookId = sp1.getString("LastOpenBookID", null);

        return lastBookId;
    }

    /**
     * Requests the server clock asynchronously and stores it with MainActivity.saveServerTime. A
     * request failure is ignored.
     */
    private void fetchServerEpochTime() {
        String getEpochTimeUrl = getString(R.string.url_get_server_epoch_time);
        GetRequestTask requestTask = new GetRequestTask(this, false, new GetRequestTask.GetCallback() {
            @Override
            public void onFailure() { }

            @Override
            public void onSuccess(String responseData) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(responseData);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

                String epochTimeStr = null;
                // Each step depends on the one before it. A JSON parse failure leaves jsonObj
                // null, and a missing key leaves epochTimeStr null; in either case nothing is
                // saved.
                if (null != jsonObj) {
                    try {
                        epochTimeStr = jsonObj.getString("epochtime");
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                long epochTime = 0;
                if ((null != epochTimeStr) && (epochTimeStr.length() > 0)) {
                    try {
                        epochTime = Long.parseLong(epochTimeStr);
                    }
                    catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }

                    // The parsed value is scaled by 1000 before saving, so a reply of
                    // {"epochtime":"1234"} stores 1234000.
                    long msTime = epochTime * 1000;
                    MainActivity.saveServerTime(RenberioHomeActivity.this, msTime);
                }
            }
        });
        requestTask.execute(getEpochTimeUrl);
    }

    /**
     * Wires the three tab buttons that exist in the layout. The button matching currentTab gets
     * its highlighted "b" background after resetTabButtonIcons has set all three to plain. Each
     * click handler returns if its tab is already current; otherwise it highlights that button,
     * switches currentTab and rebuilds the fragment.
     */
    private void setupTabButtons() {
        ImageButton btnMember = (ImageButton) findViewById(R.id.btn_tab_member);
        if (null != btnMember) {
            if (TabType.TAB_MEMBER == currentTab) {
                resetTabButtonIcons();
                btnMember.setBackgroundResource(R.drawable.home_bt_memberb);
            }

            btnMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete mode is left while currentTab is still the bookshelf, because
                    // toggleDeleteMode does nothing on any other tab. Switching tabs first would
                    // leave deleteMode stuck at true.
                    if ((TabType.TAB_BOOKSHELF == currentTab) && deleteMode) toggleDeleteMode();
                    if (TabType.TAB_MEMBER == currentTab)  return;

                    currentTab = TabType.TAB_MEMBER;
                    resetTabButtonIcons();

                    btnMember.setBackgroundResource(R.drawable.home_bt_memberb);

                    showCurrentTabFragment();
                }
            });
        }

        ImageButton btnBookshelf = (ImageButton) findViewById(R.id.btn_tab_bookshelf);
        if (null != btnBookshelf) {
            if (TabType.TAB_BOOKSHELF == currentTab) {
                resetTabButtonIcons();
                btnBookshelf.setBackgroundResource(R.drawable.home_bt_bookshelfb);
            }

            btnBookshelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No delete-mode exit is needed here, since the bookshelf is the tab being
                    // entered.
                    if (TabType.TAB_BOOKSHELF == currentTab) return;

                    currentTab = TabType.TAB_BOOKSHELF;
                    resetTabButtonIcons();

                    btnBookshelf.setBackgroundResource(R.drawable.home_bt_bookshelfb);
                    showCurrentTabFragment();
                }
            });
        }

        ImageButton btnBookstore = (ImageButton) findViewById(R.id.btn_tab_bookstore);
        if (null != btnBookstore) {
            if (TabType.TAB_BOOKSTORE == currentTab) {
                resetTabButtonIcons();
                btnBookstore.setBackgroundResource(R.drawable.home_bt_storeb);
            }

            btnBookstore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((TabType.TAB_BOOKSHELF == currentTab) && deleteMode) toggleDeleteMode();
                    if (TabType.TAB_BOOKSTORE == currentTab) return;

                    currentTab = TabType.TAB_BOOKSTORE;
                    resetTabButtonIcons();

                    btnBookstore.setBackgroundResource(R.drawable.home_bt_storeb);
                    showCurrentTabFragment();

                    // Entering the bookstore also refreshes the stored server time, but only when
                    // a network is available.
                    boolean networkAvailable = AppUtils.isNetworkConnected(RenberioHomeActivity.this);
                    if (networkAvailable) {
                        fetchServerEpochTime();
                    }
                }
            });
        }
    }

    private void openSubscribePage() {
        Intent subscribeIntent = new Intent(RenberioHomeActivity.this, SubscribeActivity.class);
        startActivity(subscribeIntent);
    }

    /**
     * Builds a new fragment for currentTab and updates the strip visibility. It then replaces the
     * content area, using the tag "Member", "Bookshelf" or "Bookstore". Other methods find the
     * bookshelf through findFragmentByTag("Bookshelf"), so these tags must stay in step with those
     * lookups. Returns false only if currentTab matches none of the three branches.
     */
    private boolean showCurrentTabFragment() {
        Fragment fragment = null;
        String tag = "";
        if (TabType.TAB_MEMBER == currentTab) {
            fragment = MemberFragment.newInstance(this);
            tag = "Member";
        }
        else if (TabType.TAB_BOOKSHELF == currentTab) {
            fragment = BookshelfFragment.newInstance(bookCoverUrl, this);
            tag = "Bookshelf";
        }
        else if (TabType.TAB_BOOKSTORE == currentTab) {
            fragment = BookstoreFragment.newInstance(bookCoverUrl);
            tag = "Bookstore";
        }

        if (null != fragment) {
            updateTabLayouts();

            FragmentManager fragMgr = getFragmentManager();
            FragmentTransaction fragTran = fragMgr.beginTransaction();
            fragTran.replace(R.id.layout_content, fragment, tag);

            // commit schedules the replace rather than running it at once, so a findFragmentByTag
            // right after this may still see the previous fragment.
            fragTran.commit();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Shows the generic welcome text. When a nickname is known it shows the greeting format filled
     * with the nickname instead; a null nickname (after logout or a logged-out load) falls back to
     * the welcome.
     */
    private void updateGreetingText() {
        TextView txtGreetings = (TextView) findViewById(R.id.textviewGreetings);
        if (null != txtGreetings) {
            String lowerTone = getString(R.string.app_welcome);

            if (null != nickname) {
                String greetingMessageFormat = getString(R.string.msg_greetings_format);
                lowerTone = String.format(Locale.getDefault(), greetingMessageFormat, nickname);
            }

            txtGreetings.setText(lowerTone);
        }
    }

    /**
     * Member buttons are visible only on the member tab and bookshelf buttons only on the
     * bookshelf tab. On the bookstore tab both strips are GONE.
     */
    private void updateTabLayouts() {
        LinearLayout layoutMemberButtons = (LinearLayout) findViewById(R.id.layout_member_buttons);
        LinearLayout layoutBookshelfButtons = (LinearLayout) findViewById(R.id.layout_bookshelf_buttons);

        if (null != layoutMemberButtons) {
            int memberButtonVisibility = (TabType.TAB_MEMBER == currentTab) ? View.VISIBLE : View.GONE;
            layoutMemberButtons.setVisibility(memberButtonVisibility);
        }

        if (null != layoutBookshelfButtons) {
            int bookshelfButtonVisibility = (TabType.TAB_BOOKSHELF == currentTab) ? View.VISIBLE : View.GONE;
            layoutBookshelfButtons.setVisibility(bookshelfButtonVisibility);
        }
    }

    /**
     * Sets every tab button to its unselected "a" background. Callers then highlight the one for
     * currentTab, so this must run before that highlight.
     */
    private void resetTabButtonIcons() {
        ImageButton btnMember = (ImageButton) findViewById(R.id.btn_tab_member);
        if (null != btnMember) btnMember.setBackgroundResource(R.drawable.home_bt_membera);

        ImageButton btnBookshelf = (ImageButton) findViewById(R.id.btn_tab_bookshelf);
        if (null != btnBookshelf) btnBookshelf.setBackgroundResource(R.drawable.home_bt_bookshelfa);

        ImageButton btnBookstore = (ImageButton) findViewById(R.id.btn_tab_bookstore);
        if (null != btnBookstore) btnBookstore.setBackgroundResource(R.drawable.home_bt_storea);
    }

    /**
     * Non-cancelable dialog shown when resumeBook refuses to reopen a book. Its neutral button
     * dismisses the dialog and opens SubscribeActivity.
     */
    private void showResumeFailedDialog() {
        AlertDialog.Builder resumeFailedDlgBuilder = new AlertDialog.Builder(this);
        resumeFailedDlgBuilder.setMessage(R.string.msg_cannot_resume_last_book);
        resumeFailedDlgBuilder.setCancelable(false);

        resumeFailedDlgBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        resumeFailedDlgBuilder.setNeutralButton(R.string.wanna_subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSubscribePage();
            }
        });

        AlertDialog alertDlg = resumeFailedDlgBuilder.create();
        alertDlg.show();
    }

    /**
     * Asks the fragment tagged "Bookshelf" to flip its delete mode. Only when the fragment reports
     * success does it flip deleteMode and swap the delete icon, so the flag and the fragment
     * cannot drift apart. It does nothing outside the bookshelf tab or when no such fragment is
     * found.
     */
    private void toggleDeleteMode() {
        if (TabType.TAB_BOOKSHELF != currentTab ) return;

        FragmentManager fragMgr = getFragmentManager();
        Fragment targetFragment = fragMgr.findFragmentByTag("Bookshelf");
        if (null != targetFragment) {
            BookshelfFragment bookshelfFrag = (BookshelfFragment) targetFragment;

            boolean result = bookshelfFrag.toggleDeleteMode();
            if (result) {
                deleteMode = !deleteMode;
                btnBookshelfDelete.setBackgroundResource(deleteMode ? R.drawable.home_bt_deleteoff : R.drawable.home_bt_delete);
            }
        }
    }

    /**
     * Returns the first purchase found among three subscription SKUs, checked in a fixed order, or
     * null if the inventory holds none of them. When several are owned, the order decides which
     * one is verified.
     */
    private Purchase findSubscriptionSku(Inventory inventory) {
        Purchase sub = inventory.getPurchase("com.ralvotra.icrt.test1.sub12.4719180234803");
        if (null == sub) {
            sub = inventory.getPurchase("com.ralvotra.icrt.test1.sub03.4719180234797");
            if (null == sub) {
                sub = inventory.getPurchase("com.ralvotra.icrt.test1.4719180195623");
            }
        }

        return sub;
    }

    /**
     * Reopens the last book using the type, delivery id and name the bookshelf stored next to its
     * id. With verification on, a book that passes neither AdUtils check needs
     * LicenseCheck.isSubLicensed; if that fails, showResumeFailedDialog appears instead. A type
     * number that matches none of the three branches starts nothing.
     */
    private void resumeBook(String bookId) {
        if (null == bookId) return;

        boolean resume = true;
        // A book that passes either AdUtils check skips the license check entirely.
        if (verifyEnabled && !AdUtils.hasSuffix50(bookId) && !AdUtils.isBuiltInBook(this, bookId)) {
            boolean result = LicenseCheck.isSubLicensed(this);
            if (!result) resume = false;
        }

        if (!resume) {
            showResumeFailedDialog();
        }
        else {
            SharedPreferences sp1 = getSharedPreferences("BookshelfFragment", MODE_PRIVATE);
            int bookTypeNo = sp1.getInt("LastOpenBookType", 0);

            Intent newIntent = null;
            // A type accepted by an earlier check never reaches a later one, so this branch order
            // decides the target activity whenever the EBook checks overlap.
            if (EBook.isType1Or4(bookTypeNo) || EBook.isType7(bookTypeNo)) {
                newIntent = new Intent(RenberioHomeActivity.this, ReadingCatalogActivity.class);

                Bundle extras = new Bundle();
                // The extras are reread from preferences rather than taken from bookId. The key
                // for the delivery id differs by target: the catalog activities get
                // "BookDeliveryID" and VocMainActivity gets "DeliveryID".
                String bookId2 = sp1.getString("LastOpenBookID", null);
                extras.putString("BookID", bookId2);
                bookId2 = sp1.getString("LastOpenBookDeliveryID", null);
                extras.putString("BookDeliveryID", bookId2);
                bookId2 = sp1.getString("LastOpenBookName", null);
                extras.putString("BookName", bookId2);
                extras.putInt("BookTypeNo", bookTypeNo);
                // BookLarge is true only for types accepted by EBook.isType7.
                extras.putBoolean("BookLarge", EBook.isType7(bookTypeNo));
                newIntent.putExtras(extras);
            }
            else if (EBook.isType5To9(bookTypeNo)) {
                newIntent = new Intent(RenberioHomeActivity.this, VocMainActivity.class);

                Bundle extras = new Bundle();
                String bookId2 = sp1.getString("LastOpenBookID", null);
                extras.putString("BookID", bookId2);
                bookId2 = sp1.getString("LastOpenBookDeliveryID", null);
                extras.putString("DeliveryID", bookId2);
                bookId2 = sp1.getString("LastOpenBookName", null);
                extras.putString("BookName", bookId2);
                extras.putInt("BookTypeNo", bookTypeNo);
                newIntent.putExtras(extras);
            }
            else if (EBook.isType3(bookTypeNo)) {
                newIntent = new Intent(RenberioHomeActivity.this, TestCatalogActivity.class);

                Bundle extras = new Bundle();
                String bookId2 = sp1.getString("LastOpenBookID", null);
                extras.putString("BookID", bookId2);
                bookId2 = sp1.getString("LastOpenBookDeliveryID", null);
                extras.putString("BookDeliveryID", bookId2);
                bookId2 = sp1.getString("LastOpenBookName", null);
                extras.putString("BookName", bookId2);
                extras.putInt("BookTypeNo", bookTypeNo);
                newIntent.putExtras(extras);
            }

            if (null != newIntent) startActivity(newIntent);
        }
    }

    // 跳到書櫃頁面，並指定開啟某本書
    private void openBookshelfWithBook(String bookId, String bookName, int bookType) {
        // Acts only when another tab is current. If the bookshelf is already showing, the method
        // returns and the pending fields keep their earlier values.
        boolean turn = (TabType.TAB_BOOKSHELF != currentTab);
        if (!turn) return;

        // 跳到書櫃
        currentTab = TabType.TAB_BOOKSHELF;
        resetTabButtonIcons();

        ImageButton btnBookshelf = (ImageButton) findViewById(R.id.btn_tab_bookshelf);
        if (null != btnBookshelf) btnBookshelf.setBackgroundResource(R.drawable.home_bt_bookshelfb);

        showCurrentTabFragment();

        // 開啟指定的圖書
        pendingBookOpen = true;

        // These fields are filled after the transaction has been committed. onTabChanged reads
        // them when the bookshelf next reports a tab, opens the book once and clears
        // pendingBookOpen.
        pendingBookId = bookId;
        pendingBookName = bookName;
        pendingBookType = bookType;
    }

    /**
     * Posts the token parameters to the receipt-verification URL. On resultCode 0 it saves the
     * SKU, the returned expiry, the purchase time and the auto-renew flag through
     * MainActivity.saveSubscription and reports true. A network failure, an unreadable reply or
     * any other code reports false.
     */
    private void verifySubscriptionReceipt(final String skuId, final String params,
                                           final long contractStartTime, final boolean autoRenewing,
                                           final ToggleListener listener) {
        String verifyRcptUrl = getString(R.string.url_verify_subscription_receipt);

        ReceiptVerifyTask verifyTask = new ReceiptVerifyTask(this, true, new ReceiptVerifyTask.ReceiptCallback() {
            @Override
            public void onFailure() {
                if (null != listener) listener.onResult(false);
            }

            @Override
            public void onSuccess(String responseData) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(responseData);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // -1 means no code was read, for example after a JSON error. Only 0 counts as
                // success, and only then is expiryTimeMillis read.
                int resultCode = -1;
                String expiryTimeStr = null;
                if (null != jsonObj) {
                    try {
                        resultCode = jsonObj.getInt("resultCode");
                        if (0 == resultCode) expiryTimeStr = jsonObj.getString("expiryTimeMillis");
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                boolean success = false;
                if (0 == resultCode) {
                    long expiryTime = 0;
                    if ((null != expiryTimeStr) && (expiryTimeStr.length() > 0)) {
                        try {
                            expiryTime = Long.parseLong(expiryTimeStr);
                        }
                        catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }

                    MainActivity.saveSubscription(RenberioHomeActivity.this, skuId, expiryTime, contractStartTime, autoRenewing);
                    success = true;
                }

                if (null != listener) listener.onResult(success);
            }
        });

        verifyTask.execute(verifyRcptUrl, params);
    }

    /**
     * Opens MemberInfoActivity with the verified profile and the typed password.
     * FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing instance. Request code 1005 is
     * what onActivityResult checks before reloading the nickname.
     */
    private void openMemberInfoEditor(String nickname, String phone, String email, String password) {
        Intent intent = new Intent(RenberioHomeActivity.this, MemberInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle extras = new Bundle();
        extras.putString("Nickname", nickname);
        extras.putString("PhoneNo", phone);
        extras.putString("Email", email);
        extras.putString("Password", password); // 進入「修改會員資料」的頁面時，將使用者輸入的密碼透過 extras 傳遞過去
        intent.putExtras(extras);

        startActivityForResult(intent, 1005);
    }

    /**
     * Queries the billing inventory asynchronously and picks a subscription with
     * findSubscriptionSku. If one exists, its SKU, token, purchase time and auto-renew flag go to
     * verifySubscriptionReceipt, which reports the final answer to the listener. A failed query,
     * no subscription, or a query already in progress reports false. With verification off or
     * billing not ready, the listener gets onFinish instead.
     */
    private void querySubscriptionState(final ToggleListener listener) {
        if (verifyEnabled && billingHelper.isReady()) {
            try {
                billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            if (null != listener) listener.onResult(false);
                            return;
                        }

                        String params = null;
                        boolean autoRenewing = false;
                        long contractStartTime = 0;
                        Purchase subscription = findSubscriptionSku(inventory);

                        String skuId = null;
                        if (null != subscription) skuId = subscription.getSku();

                        if (null != skuId) {
                            autoRenewing = subscription.isAutoRenewing();
                            contractStartTime = subscription.getPurchaseTime();

                            // Form body in the shape subid=<sku>&token=<purchase token>.
                            params = String.format(Locale.getDefault(), "subid=%s&token=%s", skuId, subscription.getToken());
                            verifySubscriptionReceipt(skuId, params, contractStartTime, autoRenewing, listener);
                        }
                        else {
                            if (null != listener) listener.onResult(false);
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException ex) {
                ex.printStackTrace();

                if (null != listener) listener.onResult(false);
            }
        }
        else {
            if (null != listener) listener.onFinish();
        }
    }

    /**
     * Offers a sync before logout, and both buttons end in clearMemberSession.
     */
    private void confirmSyncBeforeLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_sync_before_logout);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // syncUserData builds DataSyncTask with the current uid and password before
                // clearMemberSession nulls the password, so the sync still gets the old
                // credentials.
                if (isLoggedIn) syncUserData();
                clearMemberSession();
            }
        });

        builder.setNegativeButton(R.string.msg_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                clearMemberSession();
            }
        });

        builder.create().show();
    }

    /**
     * The confirmation appears only when logged in with both uid and password known; otherwise the
     * sync button does nothing.
     */
    private void confirmSyncStudyRecords() {
        if (isLoggedIn && (null != uid) && (null != password)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                    syncUserData();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Logs out locally. It clears the in-memory login state and hides the three member buttons. It
     * resets the greeting, writes a null uid and password and a false login flag to "MemberTag",
     * and deletes the stored member photo. uid and syncTime stay set in memory.
     */
    private void clearMemberSession() {
        isLoggedIn = false;
        nickname = null;
        password = null;

        if (null != btnMemberLogout) btnMemberLogout.setVisibility(View.INVISIBLE);
        if (null != btnEditMember) btnEditMember.setVisibility(View.INVISIBLE);
        if (null != btnMemberSync) btnMemberSync.setVisibility(View.INVISIBLE);

        updateGreetingText();

        // 清除存放在 SharedPreferences 當中的會員資料
        SharedPreferences sp1 = getSharedPreferences("MemberTag", MODE_PRIVATE);
        SharedPreferences.Editor ed1 = sp1.edit();
        ed1.putString("UidKey", null);
        ed1.putString("PasswordKey", null);
        ed1.putBoolean("IsLoggedIn", false);
        // apply writes to disk in the background, but later reads through SharedPreferences
        // already see the cleared values.
        ed1.apply();

        // 清除存放在電話內部的會員相片
        String photoPath = String.format("%s/%s", FileUtils.getContentDir(this), getString(R.string.member_photo_file));
        if (FileUtils.fileExists(photoPath)) FileUtils.deleteFile(photoPath);

        // 如果目前顯示的是「會員資料」頁面的話，重新更新畫面
        if (TabType.TAB_MEMBER == currentTab) showCurrentTabFragment();
    }

    /**
     * Collects vocabulary changes relative to syncTime and the book progress as JSON strings,
     * turning empty strings into null. It then starts DataSyncTask with the stored credentials.
     * The outcome comes back through onSyncSuccess, since this activity is the task's
     * SyncCallback.
     */
    private void syncUserData() {
        String vocabulary = ProgressReport.vocabularyJson(syncTime);
        if ((null != vocabulary) && (0 == vocabulary.length())) vocabulary = null;

        String progress = ProgressReport.bookProgressJson(this);
        if ((null != progress) && (0 == progress.length())) progress = null;

        // The sync URL resource is a format string filled with the domain-name resource.
        String url = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync), getString(R.string.renberio_domain_name));
        DataSyncTask syncTask = new DataSyncTask(this, uid, password, syncTime, this);
        syncTask.execute(url, vocabulary, progress);
    }

    /**
     * Shows a custom password dialog. On Next, the trimmed input is posted to the verify URL built
     * for uid, and the XML reply is read by MemberXmlHandler. Status 1 closes the dialog and opens
     * the member editor with the returned profile and the typed password. Any other status keeps
     * the dialog open and shows an error, while a request failure closes it with a connection
     * message.
     */
    private void showVerifyPasswordDialog() {
        RelativeLayout layoutVerifyPw = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_verify_password, null);
        if (null == layoutVerifyPw) return;

        AlertDialog.Builder verifyPwDlgBuilder = new AlertDialog.Builder(this);
        verifyPwDlgBuilder.setView(layoutVerifyPw);
        verifyPwDlgBuilder.setCancelable(false);

        final AlertDialog verifyPwDlg = verifyPwDlgBuilder.create();
        verifyPwDlg.show();

        Window dlgWindow = verifyPwDlg.getWindow();
        // Runs after show() and clears the dialog frame, so only the inflated layout's own
        // background is drawn.
        if (null != dlgWindow) dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);

        final EditText passwordInput = (EditText) layoutVerifyPw.findViewById(R.id.edit_input_password);
        if (null != passwordInput) passwordInput.requestFocus();

        Button btnCancel = (Button) layoutVerifyPw.findViewById(R.id.btn_cancel);
        if (null != btnCancel) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verifyPwDlg.dismiss();
                }
            });
        }

        Button btnNext = (Button) layoutVerifyPw.findViewById(R.id.btn_next);
        if (null != btnNext) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null == passwordInput) return;

                    // Input that is empty after trimming keeps the dialog open with a prompt. A
                    // missing or empty uid returns with no message.
                    String pw = passwordInput.getText().toString().trim();
                    if (0 == pw.length()) {
                        AppUtils.showMessage(RenberioHomeActivity.this, R.string.member_please_input_password);
                        return;
                    }

                    if ((null == uid) || (uid.length() <= 0)) return;

                    String getMemberInfoUrl = String.format(getString(R.string.url_verify_member_password),
                                                            getString(R.string.renberio_domain_name), uid);
                    // Uri.encode percent-encodes characters such as & and = so they cannot split
                    // the form body. For example, a&b is sent as pwd=a%26b.
                    String postParams = String.format("pwd=%s", Uri.encode(pw));

                    PostRequestTask requestTask = new PostRequestTask(RenberioHomeActivity.this,
                            new PostRequestTask.PostCallback() {
                        @Override
                        public void onSuccess(String responseData) {
                            int statusCode = -1;
                            String nickname = null;
                            String phoneNo = null;
                            String email = null;
                            try {
                                SAXParserFactory factory = SAXParserFactory.newInstance();
                                SAXParser saxParser = factory.newSAXParser();
                                XMLReader xmlReader = saxParser.getXMLReader();
                                // external entities are never loaded
                                xmlReader.setEntityResolver(new EntityResolver() {
                                    @Override
                                    public InputSource resolveEntity(String publicId, String systemId) {
                                        return new InputSource(new StringReader(""));
                                    }
                                });

                                MemberXmlHandler handler = new MemberXmlHandler();
                                xmlReader.setContentHandler(handler);
                                xmlReader.parse(new InputSource(new StringReader(responseData)));

                                statusCode = handler.getStatusCode();
                                nickname = handler.getNickname();
                                phoneNo = handler.getPhone();
                                email = handler.getEmail();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // statusCode stays -1 when parsing throws, so a malformed reply is
                            // reported the same way as a wrong password.
                            if (1 != statusCode) {
                                AppUtils.showMessage(RenberioHomeActivity.this, R.string.msg_input_password_error);
                                return;
                            }

                            verifyPwDlg.dismiss();
                            openMemberInfoEditor(nickname, phoneNo, email, pw);
                        }

                        @Override
                        public void onFailure() {
                            verifyPwDlg.dismiss();
                            AppUtils.showMessage(RenberioHomeActivity.this, R.string.generic_connection_failure);
                        }
                    }, getString(R.string.msg_verifying_password));

                    requestTask.execute(new String[] {getMemberInfoUrl, postParams});
                }
            });
        }
    }

    // 首次啟動程式時，自動同步 GEPT、CEEC & TOEIC 的補充包
    private void runFirstLaunchSync() {
        // Runs at most once per install, because the "FillGeptCeecToeic" flag is written before
        // the word check. If there are no words, the fill is skipped and never tried again.
        SharedPreferences sharedPref = getSharedPreferences("RenberioHomeActivity", MODE_PRIVATE);
        boolean fillFinished = sharedPref.getBoolean("FillGeptCeecToeic", false);

        if (fillFinished) return;

        // 已執行過「自動同步 GEPT、CEEC、TOEIC 補充包」
        SharedPreferences.Editor ed1 = sharedPref.edit();
        ed1.putBoolean("FillGeptCeecToeic", true);
        ed1.apply();

        // 沒有單字，不進行自動同步
        WordDatabase wordDb = WordDatabase.getInstance();
        // A null WordDatabase instance bypasses this check and the fill still runs. Only an
        // existing database with zero words stops it.
        if ((null != wordDb) && (0 == wordDb.countWords())) return;

        VocabFillTask vocabFillTask = new VocabFillTask(this, new VocabFillTask.FillCallback() {
            @Override
            public void onFinish() {
            }
        });
        // The finish callback is empty, so nothing here waits on or reacts to the fill completing.
        vocabFillTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the member editor returns, Nickname is reread from "MemberTag". The greeting is
        // refreshed only when the value is non-null and differs from the current one. resultCode
        // is not checked, so any nickname saved before a cancel is still picked up.
        if (requestCode == 1005) {
            SharedPreferences sp1 = getSharedPreferences("MemberTag", MODE_PRIVATE);
            String nicknameValue = sp1.getString("Nickname", null);

            boolean nicknameChanged = false;
            if (null != nicknameValue) {
                if ((null == nickname) || (nicknameValue.compareTo(nickname) != 0)) nicknameChanged = true;
            }

            if (nicknameChanged) {
                nickname = nicknameValue;
                updateGreetingText();
            }
        }
    }

    /**
     * The setup order matters. "InitialTabIndex" 1 selects the member tab and any other value the
     * bookshelf, so the bookstore never starts selected. That must happen before setupTabButtons
     * highlights a button. Member fields are loaded before the greeting and the button visibility
     * that read them. The first fragment is shown later, in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renberio_home);

        verifyEnabled = true;

        int tabIndex = getIntent().getIntExtra("InitialTabIndex", 0);
        currentTab = (1 == tabIndex) ? TabType.TAB_MEMBER : TabType.TAB_BOOKSHELF;
        setupTabButtons();

        billingHelper = PurchaseHelper.getInstance();

        // Login information
        SharedPreferences sp1 = getSharedPreferences("MemberTag", MODE_PRIVATE);
        uid = sp1.getString("UidKey", null);
        password = sp1.getString("PasswordKey", null);
        syncTime = sp1.getString("SyncTime", null);
        isLoggedIn = sp1.getBoolean("IsLoggedIn", false);
        if (isLoggedIn) {
            nickname = sp1.getString("Nickname", null);
        }
        else {
            nickname = null;
        }

        sp1 = getSharedPreferences("RenberioHomeActivity", MODE_PRIVATE);
        String locKey = getString(R.string.url_book_cover_default_path);
        // Book cover base URL from this activity's preferences, defaulting to the string resource.
        // Both the bookshelf and bookstore fragments receive it.
        bookCoverUrl = sp1.getString("BookCoverUrl", locKey);

        updateGreetingText();

        // 書櫃刪除按鈕
        btnBookshelfDelete = (ImageButton) findViewById(R.id.btn_bookshelf_delete);
        if (null != btnBookshelfDelete) {
            btnBookshelfDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDeleteMode();
                }
            });
        }

        // 書櫃清除按鈕
        btnBookshelfClear = (ImageButton) findViewById(R.id.btn_bookshelf_clear);
        if (null != btnBookshelfClear) {
            // verifyEnabled was set true above, so the clear button starts visible. onTabChanged
            // later hides it for inner tab 7.
            int nVisible = verifyEnabled ? View.VISIBLE : View.GONE;
            btnBookshelfClear.setVisibility(nVisible);

            btnBookshelfClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragMgr = getFragmentManager();
                    Fragment targetFragment = fragMgr.findFragmentByTag("Bookshelf");
                    if (null != targetFragment) {
                        BookshelfFragment theFragment = (BookshelfFragment) targetFragment;
                        theFragment.showClearOptions();
                    }
                }
            });
        }

        // 書櫃排序按鈕
        btnBookshelfSort = (ImageButton) findViewById(R.id.btn_bookshelf_sort);
        if (null != btnBookshelfSort) {
            btnBookshelfSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragMgr = getFragmentManager();
                    Fragment targetFragment = fragMgr.findFragmentByTag("Bookshelf");
                    if (null != targetFragment) {
                        BookshelfFragment theFragment = (BookshelfFragment)targetFragment;
                        theFragment.showSortDialog();
                    }
                }
            });
        }

        // 會員登出按鈕
        btnMemberLogout = (ImageButton) findViewById(R.id.btn_member_logout);
        if (null != btnMemberLogout) {
            int nVisible = isLoggedIn ? View.VISIBLE : View.INVISIBLE;
            btnMemberLogout.setVisibility(nVisible);

            btnMemberLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSyncBeforeLogout();
                }
            });
        }

        // 編輯會員按鈕
        btnEditMember = (ImageButton) findViewById(R.id.btn_edit_member);
        if (null != btnEditMember) {
            int nVisible = isLoggedIn ? View.VISIBLE : View.GONE;
            btnEditMember.setVisibility(nVisible);

            btnEditMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVerifyPasswordDialog();
                }
            });
        }

        // 會員同步按鈕
        btnMemberSync = (ImageButton) findViewById(R.id.btn_member_sync);
        if (null != btnMemberSync) {
            int nVisible = isLoggedIn ? View.VISIBLE : View.INVISIBLE;
            btnMemberSync.setVisibility(nVisible);

            btnMemberSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSyncStudyRecords();
                }
            });
        }

        // 接續上次未完成的作業
        ImageButton btnResumeBook = (ImageButton) findViewById(R.id.btn_resume);
        if (null != btnResumeBook) {
            String bookId = getLastOpenBookId();
            // The button is disabled only if no last book existed at creation. The click handler
            // rereads the id because the bookshelf may store a new one while this activity lives.
            btnResumeBook.setEnabled(null != bookId);

            btnResumeBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bookId = getLastOpenBookId();
                    if (null == bookId) return;

                    resumeBook(bookId);
                }
            });
        }

        // 回首頁按鈕
        ImageButton btnHome = (ImageButton) findViewById(R.id.btn_home);
        if (null != btnHome) {
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // bookVersionDb stays null if onPostCreate never ran, hence the check.
        if (null != bookVersionDb) bookVersionDb.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying "ObtainedBookID" switches to the bookshelf and queues that book, with
        // its type defaulting to 0. Intents without that id are ignored.
        Bundle extras = intent.getExtras();
        if (null != extras) {
            String bookId = extras.getString("ObtainedBookID", null);
            String bookName = extras.getString("ObtainedBookName", null);
            int bookType = extras.getInt("ObtainedBookType", 0);

            if (null != bookId) openBookshelfWithBook(bookId, bookName, bookType);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The database is opened before the first fragment is shown.
        bookVersionDb = new BookDatabase2(this, "bookversion.sqlite");
        bookVersionDb.open();

        showCurrentTabFragment();

        runFirstLaunchSync();
    }

    @Override
    public void onTabChanged(int newTabIndex) {
        // Called by the bookshelf fragment with its inner tab index, and ignored unless the
        // bookshelf is the current tab. Index 7 hides clear and shows sort; 0 or 1 show both;
        // anything else shows clear and hides sort. For example, index 3 shows clear and hides
        // sort.
        if (TabType.TAB_BOOKSHELF == currentTab)  {
            // 更新書櫃介面
            boolean isClassroomBook = (7 == newTabIndex) ? true : false;
            boolean isPublicBook = ((0 == newTabIndex) || (1 == newTabIndex));

            if (null != btnBookshelfClear) btnBookshelfClear.setVisibility(isClassroomBook ? View.GONE : View.VISIBLE);
            if (null != btnBookshelfSort) btnBookshelfSort.setVisibility(isPublicBook ? View.VISIBLE : (isClassroomBook ? View.VISIBLE : View.GONE));

            // 開啟指定 tab 當中的圖書
            do {
                // do/while(false) lets each check break out early. pendingBookOpen is cleared
                // before the fragment lookup, so the queued book is tried once even if no
                // "Bookshelf" fragment is found.
                if (false == pendingBookOpen) break;
                if (null == pendingBookId) break;

                pendingBookOpen = false;

                FragmentManager fragMgr = getFragmentManager();
                Fragment targetFragment = fragMgr.findFragmentByTag("Bookshelf");
                if (null == targetFragment) break;

                BookshelfFragment bookshelfFragment = (BookshelfFragment) targetFragment;
                bookshelfFragment.openBookById(pendingBookId, pendingBookName, pendingBookType);
            } while (false);
        }
    }

    @Override
    public void onSubscribeRequested() {
        openSubscribePage();
    }

    @Override
    public void onRenewCheck() {
        // With verification on, this shows the system-time message in a non-cancelable dialog
        // whose only button finishes the activity.
        if (!verifyEnabled) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_system_time_abnormal);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alertDlg = builder.create();
        alertDlg.show();
    }

    @Override
    public void onUnauthorizedAccess() {
        if (verifyEnabled) {
        }
    }

    @Override
    public void onSyncSuccess(String syncTime, int myMebooks, int finishedBooks, int myWords, int finishedWords,
                              String geptPercentages, String ceecPercentages, String toeicPercentages) {
        // 儲存同步完成的使用者資訊
        SharedPreferences sp1 = getSharedPreferences("MemberTag", MODE_PRIVATE);
        // Stores the sync results in "MemberTag". The counts and the three percentage strings are
        // written every time, while syncTime is conditional.
        SharedPreferences.Editor ed1 = sp1.edit();

        // A returned value of 8 characters or fewer, such as "12345678", is ignored and the
        // previous syncTime is kept, both in memory and in preferences.
        if ((null != syncTime) && (syncTime.length() > 8)) {
            this.syncTime = syncTime;
            ed1.putString("SyncTime", syncTime);
        }

        ed1.putInt("SyncMyMebooks", myMebooks);
        ed1.putInt("SyncMyFinishedBooks", finishedBooks);
        ed1.putInt("SyncMyWords", myWords);
        ed1.putInt("SyncMyFinishedWords", finishedWords);
        ed1.putString("SyncGeptPercentages", geptPercentages);
        ed1.putString("SyncCeecPercentages", ceecPercentages);
        ed1.putString("SyncToeicPercentages", toeicPercentages);
        ed1.apply();

        // Rebuilding the member fragment lets it read the counts just saved.
        if (TabType.TAB_MEMBER == currentTab) {
            showCurrentTabFragment();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_data_sync_succeed);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDlg = builder.create();
        alertDlg.show();
    }

    @Override
    public void onStateChanged() {
        // 重新讀取最新的會員資訊
        SharedPreferences sp1 = getSharedPreferences("MemberTag", MODE_PRIVATE);
        // Reloads credentials and nickname after the member fragment reports a change, then sets
        // the member buttons to visible or INVISIBLE to match. syncTime is not reloaded here.
        uid = sp1.getString("UidKey", null);
        password = sp1.getString("PasswordKey", null);
        isLoggedIn = sp1.getBoolean("IsLoggedIn", false);
        if (isLoggedIn) {
            nickname = sp1.getString("Nickname", null);
        }
        else {
            nickname = null;
        }

        updateGreetingText();

        if (null != btnMemberLogout) {
            int nVisible = isLoggedIn ? View.VISIBLE : View.INVISIBLE;
            btnMemberLogout.setVisibility(nVisible);
        }

        if (null != btnEditMember) {
            int nVisible = isLoggedIn ? View.VISIBLE : View.INVISIBLE;
            btnEditMember.setVisibility(nVisible);
        }

        if (null != btnMemberSync) {
            int nVisible = isLoggedIn ? View.VISIBLE : View.INVISIBLE;
            btnMemberSync.setVisibility(nVisible);
        }
    }

    @Override
    public void setWaitListener(final ToggleListener listener) {
        // Subscription gate called by the bookshelf fragment. With verification on and billing
        // ready, the inventory query and receipt check run only when MainActivity reports a check
        // is due and LicenseCheck does not already pass; otherwise the listener gets false at
        // once. With verification off or billing not ready, it gets onFinish.
        if (verifyEnabled && billingHelper.isReady()) {
            if (MainActivity.isSubscriptionCheckDue(this) && !LicenseCheck.isSubLicensed(this)) {
                querySubscriptionState(listener);
            } else {
                if (null != listener) listener.onResult(false);
            }
        }
        else {
            if (null != listener) listener.onFinish();
        }
    }

    @Override
    public void onDeleteModeChanged(boolean isDeleteMode) {
        // Takes the fragment's own state directly, so the next toggleDeleteMode flips from the
        // fragment's actual mode.
        deleteMode = isDeleteMode;
        btnBookshelfDelete.setBackgroundResource(deleteMode ? R.drawable.home_bt_deleteoff : R.drawable.home_bt_delete);
    }
}
