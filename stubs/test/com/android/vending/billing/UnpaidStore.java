// Stand-in for the Play Store's billing service: sells a catalogue (sku -> title, price), answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

public class UnpaidStore extends IInAppBillingService.Stub {

    private final Map<String, String[]> catalogue;

    public UnpaidStore(Map<String, String[]> catalogue) {
        this.catalogue = catalogue;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle bundle = response(0, "DETAILS_LIST");
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            String[] item = catalogue.get(sku);
            if (item != null) {
                bundle.getStringArrayList("DETAILS_LIST").add(
                        new JSONObject(Map.of("productId", sku, "type", "inapp", "title", item[0], "price", item[1])).toString());
            }
        }
        return bundle;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        Bundle bundle = response(0);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always no purchases, where the real store lists the user's owned items.
        return response(0, "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST");
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always 8, item not owned, even for an owned token; the real store consumes it and
        // returns 0.
        return 8;
    }

    static Bundle response(int code, String... lists) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        for (String list : lists) {
            bundle.putStringArrayList(list, new ArrayList<String>());
        }
        return bundle;
    }
}
