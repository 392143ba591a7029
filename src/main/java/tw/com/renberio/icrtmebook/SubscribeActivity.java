/*
 * Shows the subscription page, fills in prices for three subscription products and runs the
 * purchase flow for them through a shared PurchaseHelper. onCreate loads the description page,
 * queries inventory when billing is ready, and wires each button to startPurchase with its product
 * id. startPurchase launches the billing flow with request code 1002. Its result comes back
 * through onActivityResult to the helper and then to purchaseListener. A successful purchase is
 * posted to a receipt-verification URL by verifyReceipt, and only a verified receipt is saved
 * through MainActivity.saveSubscription before the success dialog closes the screen.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends AppCompatActivity {
    /**
     * Shared billing helper taken from PurchaseHelper.getInstance() in onCreate; startPurchase and
     * onActivityResult call it directly, so both depend on onCreate having set it.
     */
    private PurchaseHelper billingHelper = null;
    private ImageButton purchaseButton = null;

    /**
     * Receives the outcome of launchSubscriptionFlow. Failures other than the cancel code show an
     * error message, and a successful purchase is handed on to server verification rather than
     * saved directly.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("SubscribeActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                // handle error here; -1005 means the user cancelled the purchase
                if (result.getResponse() == -1005)
                    return;

                // The result's string form is appended to the localized message so the user sees
                // the billing error detail.
                AppUtils.showMessage(SubscribeActivity.this, getResources().getString(R.string.msg_purchasing_error_with_msg) + result);
                return;
            }

            // A purchase without a product id is dropped without a message: nothing is verified or
            // saved.
            String productId = purchase.getSku();
            if (productId != null) {
                String subId = productId;
                String token = purchase.getToken();
                // Builds the form-encoded body for the verification request; for product id "p1"
                // and token "t9" it yields "subid=p1&token=t9".
                String postData = String.format(Locale.getDefault(), "subid=%s&token=%s", subId, token);
                // Purchase time and the auto-renew flag travel along so they can be stored
                // together with the expiry the server returns.
                verifyReceipt(productId, postData, purchase.getPurchaseTime(), purchase.isAutoRenewing());
            }
        }
    };

    /**
     * Starts a subscription purchase for productId, or explains why it can't: billing not ready
     * gives the no-account message, and asking for the product already held gives the
     * during-subscription message.
     */
    private void startPurchase(String productId)
    {
        boolean canMakePayment = billingHelper.isBillingReady();
        if (canMakePayment)
        {
            boolean inSubProcesseing = false;
            List<String> oldSkus = null;
            // The stored subscription decides the flow: none means a new subscription with oldSkus
            // left null, a different id goes into oldSkus so the new purchase replaces it, and the
            // same id (compared ignoring case) stops here.
            String currentSub = MainActivity.getSubscriptionId();
            if (currentSub != null)
            {
                if (currentSub.equalsIgnoreCase(productId))
                {
                    AppUtils.showMessage(this, R.string.during_subscription);
                    inSubProcesseing = true;
                }
                else
                {
                    oldSkus = new ArrayList<String>();
                    oldSkus.add(currentSub);
                }
            }

            if (inSubProcesseing == false)
            {
                try
                {
                    // Request code 1002 must match the case in onActivityResult, otherwise the
                    // billing result never reaches the helper and purchaseListener is not called.
                    billingHelper.launchSubscriptionFlow(
                            this,
                            productId,
                            "subs",
                            oldSkus,
                            1002,
                            purchaseListener,
                            ""
                    );
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Another billing operation is still running in the helper; the user gets a
                    // short toast and nothing is launched.
                    Toast.makeText(this, getResources().getString(R.string.msg_purchase_exception), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
        else
        {
            AppUtils.showMessage(this, R.string.msg_no_google_account_to_subscribe);
        }
    }
    /**
     * Posts postData to the verification URL through a ReceiptVerifyTask and acts on its JSON
     * reply; subscriptionId, purchaseTime and autoRenew are final so the callback can store them.
     */
    private void verifyReceipt(final String subscriptionId, String postData, final long purchaseTime, final boolean autoRenew)
    {
        String url = getString(R.string.url_verify_subscription_receipt);

        ReceiptVerifyTask task = new ReceiptVerifyTask(this, true,  new ReceiptVerifyTask.ReceiptCallback() {
            @Override
            public void onFailure() {
                AppUtils.showMessage(SubscribeActivity.this, R.string.msg_verify_receipt_error);
            }

            @Override
            public void onSuccess(String jsonString) {
                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String expirationTimeString = null;
                // Starting at -1 means an unparseable reply, a missing resultCode key or any
                // nonzero code all end in the invalid-receipt message.
                int resultCode = -1;
                if (jsonObject != null) {
                    try {
                        resultCode = jsonObject.getInt("resultCode");
                        if (resultCode == 0) {
                            // If resultCode is 0 but expiryTimeMillis is missing, the exception
                            // leaves resultCode at 0 and the expiry string null, so the
                            // subscription is still saved with expiry 0.
                            expirationTimeString = jsonObject.getString("expiryTimeMillis");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (resultCode == 0) {
                    // Expiry stays 0 when the string is empty or not a number; a reply such as
                    // {"resultCode":0,"expiryTimeMillis":"12345"} stores 12345.
                    long expirationTime = 0;
                    if (expirationTimeString != null && expirationTimeString.length() > 0) {
                        try {
                            expirationTime = Long.parseLong(expirationTimeString);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // The subscription is recorded before the dialog appears, so it is stored
                    // regardless of what happens to the dialog.
                    MainActivity.saveSubscription(SubscribeActivity.this, subscriptionId, expirationTime, purchaseTime, autoRenew);
                    showSubscriptionSuccessDialog();
                } else {
                    AppUtils.showMessage(SubscribeActivity.this, R.string.msg_invalid_receipt);
                }
            }
        });
        task.execute(url, postData);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which dismisses it and finishes
     * this activity.
     */
    private void showSubscriptionSuccessDialog()
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(R.string.msg_subcription_successfully);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dlgBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (data != null) {
            // Only request 1002 with non-null data goes to the billing helper; when the helper
            // reports it handled the result, super is skipped, and every other case falls through
            // to super.
            switch (requestCode)
            {
                case 1002:
                    if (billingHelper.handleActivityResult(requestCode, resultCode, data))
                    {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        // The description is a bundled HTML asset; background color 0 makes the WebView
        // transparent so the layout behind it shows through.
        WebView webView = findViewById(R.id.webview_content);
        if (webView != null) {
            webView.loadUrl("file:///android_asset/about_sub.html");
            webView.setBackgroundColor(0);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Inventory is queried only when the helper exists and billing is ready; otherwise the
        // price labels keep what the layout sets, and the buttons below are wired either way.
        billingHelper = PurchaseHelper.getInstance();

        if (billingHelper != null)
        {
            if (billingHelper.isBillingReady()) {
                // The three subscription product ids; the same ids are used for the price lookups
                // and the purchase buttons below, so all of them must stay in step.
                ArrayList<String> moreSkus = new ArrayList<String>();
                moreSkus.add("com.ralvotra.icrt.test1.4719180195623");
                moreSkus.add("com.ralvotra.icrt.test1.sub03.4719180234797");
                moreSkus.add("com.ralvotra.icrt.test1.sub12.4719180234803");
                try {
                    // On success the listener fills in each plan that has both details and a label
                    // view; on failure it only logs.
                    billingHelper.queryInventoryAsync(true, null, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            if (result.isFailure())
                            {
                                Log.d("SubscribeActivity", "Failed to query inventory: " + result);
                            }
                            else
                            {
                                TextView with_1_month_price = findViewById(R.id.tv_1month_price);
                                TextView with_3_month_price = findViewById(R.id.tv_3month_price);
                                TextView with_1year_price = findViewById(R.id.tv_1year_price);

                                SkuDetails product_1month = inventory.getSkuDetails("com.ralvotra.icrt.test1.4719180195623");
                                if ((product_1month != null) && (with_1_month_price != null))
                                {
                                    String priceAmount = null;
                                    Purchase purchase = inventory.getPurchase("com.ralvotra.icrt.test1.4719180195623");
                                    // An auto-renewing purchase of this plan shows the
                                    // in-subscription text instead of a price; a purchase that no
                                    // longer renews shows the price again.
                                    if ((purchase != null) && purchase.isAutoRenewing())
                                    {
                                        priceAmount = getString(R.string.in_subscription);
                                    }
                                    else
                                    {
                                        priceAmount = product_1month.getPrice();

                                        // Drops a trailing ".00" from the formatted price, so
                                        // "$90.00" becomes "$90" while "$90.50" stays as it is.
                                        String suffix = priceAmount.substring(priceAmount.length() - 3);
                                        if (suffix.equalsIgnoreCase(".00")) {
                                            priceAmount = priceAmount.substring(0, priceAmount.length() - 3);
                                        }
                                    }

                                    with_1_month_price.setText(priceAmount);
                                }

                                SkuDetails product_3month = inventory.getSkuDetails("com.ralvotra.icrt.test1.sub03.4719180234797");
                                if ((product_3month != null) && (with_3_month_price != null))
                                {
                                    String priceAmount = null;
                                    Purchase purchase = inventory.getPurchase("com.ralvotra.icrt.test1.sub03.4719180234797");
                                    if ((purchase != null) && purchase.isAutoRenewing())
                                    {
                                        priceAmount = getString(R.string.in_subscription);

                                        // Holding an auto-renewing three-month plan hides the
                                        // whole one-month row; the yearly plan below does the
                                        // same.
                                        RelativeLayout layout_1_month = findViewById(R.id.layout_1_month);
                                        if (layout_1_month != null) {
                                            layout_1_month.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        priceAmount = product_3month.getPrice();

                                        String suffix = priceAmount.substring(priceAmount.length() - 3);
                                        if (suffix.equalsIgnoreCase(".00")) {
                                            priceAmount = priceAmount.substring(0, priceAmount.length() - 3);
                                        }
                                    }

                                    with_3_month_price.setText(priceAmount);
                                }

                                SkuDetails product_12month = inventory.getSkuDetails("com.ralvotra.icrt.test1.sub12.4719180234803");
                                if ((product_12month != null) && (with_1year_price != null))
                                {
                                    String priceAmount = null;
                                    Purchase purchase = inventory.getPurchase("com.ralvotra.icrt.test1.sub12.4719180234803");
                                    if ((purchase != null) && purchase.isAutoRenewing())
                                    {
                                        priceAmount = getString(R.string.in_subscription);

                                        RelativeLayout layout_1_month = findViewById(R.id.layout_1_month);
                                        if (layout_1_month != null) {
                                            layout_1_month.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        priceAmount = product_12month.getPrice();

                                        String suffix = priceAmount.substring(priceAmount.length() - 3);
                                        if (suffix.equalsIgnoreCase(".00")) {
                                            priceAmount = priceAmount.substring(0, priceAmount.length() - 3);
                                        }
                                    }

                                    with_1year_price.setText(priceAmount);
                                }
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each button starts the purchase of one of the three product ids queried above; the back
        // button only finishes the activity.
        purchaseButton = findViewById(R.id.btn_1month);
        if (purchaseButton != null)
        {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startPurchase("com.ralvotra.icrt.test1.4719180195623");
                }
            });
        }

        ImageButton button = findViewById(R.id.btn_3month);
        if (button != null)
        {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startPurchase("com.ralvotra.icrt.test1.sub03.4719180234797");
                }
            });
        }

        button = findViewById(R.id.btn_1year);
        if (button != null)
        {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startPurchase("com.ralvotra.icrt.test1.sub12.4719180234803");
                }
            });
        }

        button = findViewById(R.id.bt_back);
        if (button != null)
        {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
