// Stand-in for the AppLovin ad SDK: does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    /**
     * The real SDK stores this consent.
     */
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
