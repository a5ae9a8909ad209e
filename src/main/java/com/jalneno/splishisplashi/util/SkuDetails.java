/*
 * Keeps an item's JSON as given and reads its productId once; JSON that doesn't parse throws, and
 * a missing productId gives an empty sku.
 */
package com.jalneno.splishisplashi.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getJson() {
        return mJson;
    }


    private String mSku;
    private String mJson;
}
