/*
 * Keeps the name of a Google account while the activity is started. onStart takes the first
 * account of type com.google on the device. When there is none, and only the first time, it opens
 * the system account chooser with request code RC_SIGN_IN, and onActivityResult reads the
 * chooser's answer. onStop and shutdown drop the name, so it is null whenever the activity is
 * stopped.
 */
package com.jalneno.splishisplashi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleGameService {

    public GoogleGameService(Activity activity) {
    }

    public void onStart(Activity activity) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length > 0) {
            mSignedInAccount = accounts[0].name;
        } else if (!mAskedForAccount) {
            mAskedForAccount = true;
            activity.startActivityForResult(AccountManager.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, null, null, null, null), RC_SIGN_IN);
        }
        debugLog("[onStart] account=" + mSignedInAccount);
    }

    public void onResume(Activity activity) {
        // nothing to keep: the chooser starts from the activity that onStart is given
    }

    public void onStop() {
        mSignedInAccount = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK && data != null) {
            // A result without the name extra sets the name to null; a cancel or another request
            // code leaves it unchanged.
            mSignedInAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
    }

    public void shutdown() {
        mSignedInAccount = null;
    }


    static final int RC_SIGN_IN = 9001; // request code for the account chooser

    boolean mDebugLog = false;
    void debugLog(String message) {
        if (mDebugLog) {
            Log.d("Breeze", "GoogleGameService|" + message);
        }
    }


    private boolean mAskedForAccount;
    String mSignedInAccount;
}
