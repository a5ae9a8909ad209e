package com.jalneno.splishisplashi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleGameService {

    public GoogleGameService(Activity activity) {
        mActivity = activity;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length > 0) {
            mSignedInAccount = accounts[0].name;
        } else if (!mAskedForAccount) {
            mAskedForAccount = true;
            mActivity.startActivityForResult(AccountManager.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, null, null, null, null), RC_SIGN_IN);
        }
        debugLog("[onStart] account=" + mSignedInAccount);
    }

    public void onResume(Activity activity) {
        mActivity = activity;
    }

    public void onStop() {
        mSignedInAccount = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK && data != null) {
            mSignedInAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
    }

    public void shutdown() {
        mSignedInAccount = null;
        mActivity = null;
    }


    static final int RC_SIGN_IN = 9001; // request code for the account chooser

    boolean mDebugLog = false;
    void debugLog(String message) {
        if (mDebugLog) {
            Log.d("Breeze", "GoogleGameService|" + message);
        }
    }


    private Activity mActivity;
    private boolean mAskedForAccount;
    String mSignedInAccount;
}
