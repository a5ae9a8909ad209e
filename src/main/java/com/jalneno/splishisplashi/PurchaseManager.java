/*
 * Bridges in-app billing between native code and IabHelper: native code calls connect, then
 * requestProducts, purchaseProduct and consumeProduct. Every asynchronous outcome goes back
 * through nativeResponseHandler as a JSON string tagged OnConnect, OnRequestProducts, OnPurchase
 * or OnConsume. The helper made in connect is shared by all later calls, so they need connect to
 * have run first. The inventory from the last product query is kept in mInventory; the purchase
 * and consume callbacks update it, and consumeProduct looks purchases up in it.
 */
package com.jalneno.splishisplashi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jalneno.splishisplashi.util.IabHelper;
import com.jalneno.splishisplashi.util.IabResult;
import com.jalneno.splishisplashi.util.Inventory;
import com.jalneno.splishisplashi.util.Purchase;
import com.jalneno.splishisplashi.util.SkuDetails;

import java.util.Arrays;
import java.util.List;

public class PurchaseManager {

    public PurchaseManager(Activity context) {
        mContext = context;
        nativeOnCreate(mContext, this);
    }


    public void shutdown() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }


    /**
     * Returns false while no helper exists, so the caller can pass the result on elsewhere;
     * otherwise the helper decides whether the request was its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) {
            return false;
        }
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * OnConnect carries the helper's setup flag, response code and message. If building the helper
     * or starting setup throws, OnConnect is sent with isSuccess false, response -1008 and the
     * exception text.
     */
    public void connect(String key) {
        try {
            mHelper = new IabHelper(mContext, key);

            mHelper.enableDebugLogging(true);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    nativeResponseHandler(mContext, "OnConnect", GetResultJson(result.isSuccess(), result.getResponse(), result.getMessage(), ""));
                }
            });
        } catch (Exception e) {
            nativeResponseHandler(mContext, "OnConnect", GetResultJson(false, -1008, e.getMessage(), ""));
        }
    }

    /**
     * Splits on commas and the spaces around them, e.g. "coins, gems ,lives" gives [coins, gems,
     * lives]. The list is kept for the inventory callback, which reports only these ids.
     */
    public void requestProducts(String ids) {
        mIabRequestSkus = Arrays.asList(ids.split("\\s*,\\s*"));
        mHelper.queryInventoryAsync(true, mIabRequestSkus, mGotInventoryListener);
    }


    public void purchaseProduct(String id, String cookie) {
        mHelper.launchPurchaseFlow(mContext, id, RC_REQUEST, mPurchaseFinishedListener, cookie);
    }

    /**
     * If no query has stored an inventory yet, or the call throws, OnConsume reports failure with
     * response -1008 and the id.
     */
    public void consumeProduct(String id) {
        debugLog("[IabHelper] consumeProduct " + id);
        try {
            mHelper.consumeAsync(mInventory.getPurchase(id), mConsumeFinishedListener);
        } catch (Exception e) {
            String json = GetResultJson(false, -1008, e.getMessage(), id);
            debugLog(json);
            e.printStackTrace();
            nativeResponseHandler(mContext, "OnConsume", json);
        }
    }

    /**
     * Response is written as a quoted decimal, e.g. (false, -1008, "boom", "") gives {"isSuccess":
     * false, "response":"-1008", "message":"boom", "productId":""}.
     */
    private String GetResultJson(boolean isSuccess, int response, String message, String productId) {
        return String.format("{\"isSuccess\": %s, \"response\":\"%d\", \"message\":\"%s\", \"productId\":\"%s\"}",
                isSuccess ? "true" : "false", response, message, productId);
    }


    private String GetPurchaseResponseJson(Purchase purchase) {
        // originalJson is placed unquoted, so the purchase's own JSON text is embedded as a nested
        // value rather than a string.
        return String.format("{\"isSuccess\": true, \"productId\":\"%s\", \"itemType\":\"%s\", \"signature\":\"%s\", \"originalJson\":%s}",
                purchase.getSku(), purchase.getItemType(), purchase.getSignature(), purchase.getOriginalJson());
    }


    private IabHelper mHelper;
    private Inventory mInventory = null;

    boolean mDebugLog = false;

    static final int RC_REQUEST = 10002; // request code for the purchase flow

    List<String> mIabRequestSkus;
    private Activity mContext;

    private static native void nativeOnCreate(Activity activity, PurchaseManager manager);

    private static native void nativeResponseHandler(Activity activity, String message, String data);

    /**
     * On failure sends one OnRequestProducts error object. On success sends an array of details
     * for the requested ids, then one OnPurchase per requested id the inventory holds a purchase
     * for.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            debugLog("[IabHelper] Query inventory finished.");

            // Stored before the failure check, so a failed query also replaces the earlier
            // inventory.
            mInventory = inventory;

            if (result.isFailure()) {
                nativeResponseHandler(mContext, "OnRequestProducts", GetResultJson(false, result.getResponse(), result.getMessage(), ""));
                return;
            }

            debugLog("[IabHelper] Query inventory was successful.");

            // With no requested ids, a successful query sends nothing to native code.
            if (mIabRequestSkus != null && mIabRequestSkus.size() > 0) {

                String json = "[";

                for (String productId : mIabRequestSkus) {
                    SkuDetails details = inventory.getSkuDetails(productId);
                    // Ids without details are skipped, so ids a,b with only a known give [<a
                    // json>]; if none are known the result is [].
                    if (details == null) {
                        debugLog("[IabHelper][Details] null details for id=" + productId);
                        continue;
                    }
                    debugLog("[IabHelper][Details] " + details.toString());
                    json += details.getJson();
                    json += ",";
                }

                // drop the trailing comma, if any
                if (json.endsWith(",")) {
                    json = json.substring(0, json.length() - 1);
                }
                json += "]";

                nativeResponseHandler(mContext, "OnRequestProducts", json);

                // Runs after the product list is sent, so native code has the details before any
                // matching OnPurchase.
                for (String productId : mIabRequestSkus) {
                    Purchase purchase = inventory.getPurchase(productId);
                    if (purchase != null && verifyDeveloperPayload(purchase)) {
                        debugLog("[IabHelper][Inventory] Purchasing inventory item id=" + productId);
                        String purchaseJson = GetPurchaseResponseJson(purchase);
                        debugLog("[IabHelper][Inventory] Purchase json=" + purchaseJson);
                        nativeResponseHandler(mContext, "OnPurchase", purchaseJson);
                    }
                }

            }

            debugLog("[IabHelper] Initial inventory query finished.");
        }
    };


    /**
     * A failed result or missing purchase sends the helper's response code; a payload rejection
     * sends -1003 "Invalid Payload"; otherwise OnPurchase gets the purchase payload.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            debugLog("[IabHelper] Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure() || purchase == null) {
                nativeResponseHandler(mContext, "OnPurchase", GetResultJson(false, result.getResponse(), result.getMessage(), purchase != null ? purchase.getSku() : ""));
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                nativeResponseHandler(mContext, "OnPurchase", GetResultJson(false, -1003, "Invalid Payload", purchase.getSku()));
                return;
            }

            // Without a stored inventory the purchase is not recorded, and a later consumeProduct
            // for it takes the -1008 path.
            if (mInventory != null)
                mInventory.addPurchase(purchase);

            String json = GetPurchaseResponseJson(purchase);

            nativeResponseHandler(mContext, "OnPurchase", json);

            debugLog("[IabHelper] Purchase successful. " + json);
        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            debugLog("[IabHelper] Consumption finished. Purchase: " + purchase + ", result: " + result);

            // On success the purchase is erased from the stored inventory; either way OnConsume
            // gets the short result object with the product id.
            if (result.isSuccess()) {

                if (mInventory != null) {
                    mInventory.erasePurchase(purchase.getSku());
                }

                // This fuller record is only written to the debug log.
                String json = String.format(
                        "{\"isSuccess\": %s, \"message\":\"%s\", \"productId\":\"%s\", " +
                                "\"packageName\":\"%s\", \"developerPayload\":\"%s\", \"orderId\":\"%s\", " +
                                "\"originalJson\":\"%s\", \"signature\":\"%s\"}",
                        result.isSuccess() ? "true" : "false", result.getMessage(), purchase.getSku(), purchase.getPackageName(),
                        purchase.getDeveloperPayload(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());

                debugLog("[IabHelper][OnConsume] json=" + json);
                nativeResponseHandler(mContext, "OnConsume", GetResultJson(true, result.getResponse(), result.getMessage(), purchase.getSku()));
            } else {
                nativeResponseHandler(mContext, "OnConsume", GetResultJson(false, result.getResponse(), result.getMessage(), purchase.getSku()));
            }
            debugLog("[IabHelper] End consumption flow.");
        }
    };


    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    static final String TAG = "Breeze";

    void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, "GoogleGameService|" + message);
        }
    }

}
