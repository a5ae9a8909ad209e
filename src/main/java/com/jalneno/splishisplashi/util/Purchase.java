/*
 * Wraps one purchase record, keeping the JSON string and signature exactly as given, since verify
 * checks the signature over those bytes; the JSON is parsed once and must parse. Getters use
 * optString, so a missing field gives an empty string; for COINS, getToken gives token-1.
 */
package com.jalneno.splishisplashi.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public Purchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        mJson = new JSONObject(json);
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mJson.optString("productId"); }
    public String getOrderId() { return mJson.optString("orderId"); }
    public String getPackageName() { return mJson.optString("packageName"); }
    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
    public String getToken() { return mJson.optString("purchaseToken"); }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }


    private String mItemType;
    private String mOriginalJson;
    private String mSignature;
    private JSONObject mJson;
}
