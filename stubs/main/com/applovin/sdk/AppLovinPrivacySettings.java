// Stand-in for the AppLovin ad SDK: logs the call.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.i("AppLovinSdk", "setHasUserConsent " + hasUserConsent);
    }
}
