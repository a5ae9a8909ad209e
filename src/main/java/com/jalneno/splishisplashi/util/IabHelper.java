/*
 * Wraps the Play Store's billing service, version 3, for inapp items, turning each answer into an
 * IabResult for a listener. startSetup must have connected the service before the other calls
 * reach it. queryInventoryAsync and consumeAsync post their service calls to the main looper,
 * while launchPurchaseFlow calls the service at once and leaves a listener and request code for
 * handleActivityResult to match. A purchase is accepted only if its JSON verifies against the
 * constructor's RSA key.
 */
package com.jalneno.splishisplashi.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** The Play Store's billing service, version 3, for in-app items. */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** A key that doesn't parse throws. */
    public IabHelper(Context context, String base64PublicKey) throws GeneralSecurityException {
        mContext = context;
        mPackageName = context.getPackageName();
        // The key is parsed once and reused by every verify, so a key that isn't valid X.509 RSA
        // fails construction rather than the first purchase.
        mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Response 3 when no service interface is found; otherwise the service's own code
                // for inapp support, 0 meaning supported.
                listener.onIabSetupFinished(mService == null ? new IabResult(3, "Billing service unavailable on device.")
                        : new IabResult(mService.isBillingSupported(3, mPackageName, INAPP), "Billing v3 support"));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // When binding fails the listener still gets an answer: a null binder gives no
            // interface, so setup reports 3. The connection is then cleared because nothing was
            // bound for dispose to unbind.
            mServiceConn.onServiceConnected(null, null);
            mServiceConn = null;
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // Always runs later on the main looper, so the listener is called there and never before
        // this method returns.
        mHandler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                Bundle owned = mService.getPurchases(3, mPackageName, INAPP, null);
                result = new IabResult(owned.getInt(RESPONSE_CODE), "Owned items");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Success is tested before data.size(), so a failed answer whose lists are null
                // adds nothing. Each entry pairs with the signature at the same index and is
                // dropped unless it verifies. Of OwningStore's two entries, both signed for coins,
                // only coins is added.
                for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                    if (verify(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(INAPP, data.get(i), signatures.get(i)));
                    }
                }
                if (result.isSuccess() && querySkuDetails) {
                    // Owned skus are appended to the requested ones, so requesting coins while
                    // owning coins sends [coins, coins]. A null moreSkus throws here and ends as
                    // -1002.
                    ArrayList<String> skus = new ArrayList<String>(moreSkus);
                    skus.addAll(inventory.getOwnedSkus());
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = mService.getSkuDetails(3, mPackageName, INAPP, query);
                    result = new IabResult(details.getInt(RESPONSE_CODE), "Item details");
                    if (result.isSuccess()) {
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            inventory.addSkuDetails(new SkuDetails(json));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as no service before setup or JSON that doesn't parse,
                // becomes -1002 with its text, and the listener still gets the inventory filled so
                // far.
                result = new IabResult(-1002, e.toString());
            }
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buy = mService.getBuyIntent(3, mPackageName, sku, INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response != 0) {
                // A refused sku, such as UnpaidStore's 4 for one outside its catalogue, returns
                // before the listener is stored, so no activity result is awaited.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // Stored before the screen starts, because the answer only comes back through
            // handleActivityResult; a new launch replaces the previous listener, which is then
            // never called.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(-1004, e.toString()), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false, leaving the result to the caller, for another request code or when no
        // purchase flow is waiting.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        // Cleared before the listener runs, so a repeated result for the same code returns false
        // instead of reporting twice.
        mPurchaseListener = null;
        IabResult result = new IabResult(-1003, "Signature verification failed.");
        Purchase purchase = null;
        int response = data == null ? -1002 : data.getIntExtra(RESPONSE_CODE, 0);
        // Cancel is checked first, so it wins over any response code. Otherwise OK with response 7
        // reports 7, while another result code with response 0 reports -1006; with OK and 0, -1003
        // stays unless verify passes.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != 0) {
            result = new IabResult(response != 0 ? response : -1006, "Problem purchasing item.");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA"), signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (verify(json, signature)) {
                    purchase = new Purchase(INAPP, json, signature);
                    result = new IabResult(0, "Success");
                }
            } catch (Exception e) {
                result = new IabResult(-1002, e.toString());
            }
        }
        debugLog("Purchase: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** A null purchase throws here. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // The token is read now, on the caller's thread; the service call and the listener run
        // later on the main looper, with the service's code as the response.
        String token = purchase.getToken();
        mHandler.post(() -> listener.onConsumeFinished(purchase,
                new IabResult(mService.consumePurchase(3, mPackageName, token), "Consume " + purchase.getSku())));
    }

    // the store's SHA1withRSA signature of the purchase JSON
    private boolean verify(String purchaseData, String signature) {
        // The signature covers the exact bytes of the JSON string in the default charset, so
        // callers pass the string as received, as Purchase keeps it. Any failure, from a null
        // extra to Base64 that doesn't decode, returns false and counts as unverified.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(mPublicKey);
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    void debugLog(String message) {
        if (mDebugLog) {
            Log.d("Breeze", "IabHelper|" + message);
        }
    }


    static final String INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    boolean mDebugLog = false;

    private Context mContext;
    private String mPackageName;
    private PublicKey mPublicKey;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());
}
