/*
 * Stand-in for the in-app billing helper, written from this app's calls (BuyStarsDialog,
 * ChatActivity). No store is contacted: setup succeeds; an inventory query lists every requested
 * SKU with generated details (title from the SKU, price from the number at its end: "$N.99" with
 * N = number / 10 - 1, at least "$0.99") and no owned purchases; every purchase flow ends unpaid
 * (user cancelled, null Purchase) unless a test has called setTestPaid(true), in which case it
 * succeeds with a Purchase of the asked SKU. Results are posted to the main thread; nothing is
 * delivered after dispose().
 */
package com.lorvino.billingutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Set only by tests: whether purchase flows end paid. */
    private static volatile boolean sTestPaid;
    private static final AtomicLong sOrderCounter = new AtomicLong();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mDisposed;

    /**
     * The public key is ignored, so no purchase signature is checked here, unlike the billing
     * helper, which uses this key to verify the signature of each purchase.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** Test hook: true makes every later purchase flow succeed; false (the default) leaves it unpaid. */
    public static void setTestPaid(boolean paid) {
        sTestPaid = paid;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (Object sku : moreSkus) {
                if (sku != null) {
                    inventory.addSkuDetails(detailsFor(sku.toString()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * No store screen is started and no check is made that setup has finished; the result is
     * decided at once from sTestPaid and posted. The billing helper instead starts the store's
     * purchase screen and reports the outcome through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        if (sTestPaid) {
            try {
                purchase = paidPurchase(act, sku, extraData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            }
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(finalResult, finalPurchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    String sku = purchase == null ? null : purchase.getSku();
                    listener.onConsumeFinished(purchase,
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku));
                }
            }
        });
    }

    /** Purchase results are delivered directly by launchPurchaseFlow, so nothing is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This stub always returns false. The billing helper returns true for its own purchase
        // request code and completes the purchase from the returned intent.
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    // ---------------------------------------------------------------- internals

    private void post(final Runnable r) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    r.run();
                }
            }
        });
    }

    private static SkuDetails detailsFor(String sku) {
        int number = 0;
        int underscore = sku.lastIndexOf('_');
        String tail = underscore >= 0 ? sku.substring(underscore + 1) : sku;
        try {
            number = Integer.parseInt(tail);
        } catch (NumberFormatException ignored) {
            number = 0;
        }
        int dollars = Math.max(0, number / 10 - 1);
        String price = String.format(Locale.US, "$%d.99", dollars);
        String title = sku.replace('_', ' ');
        return new SkuDetails(ITEM_TYPE_INAPP, sku, title, price, "In-app product " + title);
    }

    private Purchase paidPurchase(Activity act, String sku, String extraData) throws JSONException {
        long n = sOrderCounter.incrementAndGet();
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("orderId", String.format(Locale.US, "TEST.%04d-%d", n, now));
        o.put("packageName", act != null ? act.getPackageName() : mContext.getPackageName());
        o.put("productId", sku);
        o.put("purchaseTime", now);
        o.put("purchaseState", 0);
        o.put("developerPayload", extraData == null ? "" : extraData);
        o.put("purchaseToken", UUID.randomUUID().toString());
        return new Purchase(ITEM_TYPE_INAPP, o.toString(), "test-signature");
    }
}
