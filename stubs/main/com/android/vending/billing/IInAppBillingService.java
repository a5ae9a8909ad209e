// Stand-in for the Play Store's billing v3 service interface: the calls the app makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    /** A store in this process: asInterface gives it for its binder, null for none. */
    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            // A remote binder gives null here; the real AIDL Stub wraps it in a proxy instead.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
