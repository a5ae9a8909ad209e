/*
 * Hosts the native game and forwards its lifecycle to native code, the game service, purchasing
 * and sound. onCreate builds the game service, starts the AppLovin SDK, sets full-screen display,
 * and after the native create call makes the purchase and sound managers; onDestroy releases them.
 * onStart, onStop, onResume and onSaveInstanceState pass through to the game service or the native
 * side. Activity results go first to the purchase manager, and reach native code and the game
 * service only when it does not handle them.
 */
package com.jalneno.splishisplashi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public class SplishiSplashiActivity extends NativeActivity
 {

	static {
		 // Runs when the class is initialised, before any native method declared here is called.
		 System.loadLibrary("splishi_native");
		 }
		        /**
		         * Static, so the sound manager is held by the class rather than the instance;
		         * onDestroy clears it.
		         */
		        static SoundManager soundManager = null;


        protected boolean mDebugLog = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {

        activity = this;
		super.onCreate(savedInstanceState);

    // Must come before onStart and onResume, which use mGameService without a null check.
    createGameService();

		AppLovinSdk.initializeSdk(this);
        AppLovinPrivacySettings.setHasUserConsent(true, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky();
            View decorView = getWindow().getDecorView();
            // Re-applies the immersive flags whenever system bar visibility changes, so the game
            // returns to full screen after the bars are shown.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int i) {
                    setImmersiveSticky();
                }
            });
        }
        
        // Native creation comes first, then the managers, whose constructors each hand themselves
        // to native code.
        nativeOnActivityCreated(this, savedInstanceState);
        mPurchaseManager = new PurchaseManager(this);
        soundManager = new SoundManager(this);
	}
  
    @SuppressLint("InlinedApi")
    void setImmersiveSticky() {
        // Lays content out behind hidden status and navigation bars; with the sticky flag, a swipe
        // shows the bars briefly and they hide again without clearing the flags.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
        

	
    @SuppressLint("InlinedApi")
	@Override
    public void onResume() {
        super.onResume();
        
        checkForCrashes();
        
        // Uses the strongest hiding each API level offers: dimmed bars on 11–13, dimmed plus
        // fullscreen on 14–18, immersive sticky from 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky();
        }
        
        mGameService.onResume(this);        
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	 }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        nativeOnActivityDestroyed(this);

        // Each reference is nulled after release, so a later pass skips it.
        if (mPurchaseManager != null) {
            mPurchaseManager.shutdown();
            mPurchaseManager = null;
        }

        if (soundManager != null) {
            soundManager.shutdown();
            soundManager = null;
        }

        if (mGameService != null) {
            mGameService.shutdown();
            mGameService = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mGameService.onStart(this);
        nativeOnActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mGameService.onStop();
        nativeOnActivityStopped(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        nativeOnActivitySaveInstanceState(this, outState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result the purchase manager handles stops there; anything else, or every result once
        // the manager is gone, goes to native code and then the game service.
        if (mPurchaseManager == null || !mPurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            nativeOnActivityResult(this, requestCode, resultCode, data); // forward the result to the native app
            
            // Pass on the activity result to the game service for handling
            mGameService.onActivityResult(requestCode, resultCode, data);
        }
    }

    
    SplishiSplashiActivity activity;
    GoogleGameService mGameService;
    
    private void createGameService() {
        if (mGameService != null) return; // already initialized
        mGameService = new GoogleGameService(this);
    }
    
    
    private void checkForCrashes() {
    }
  
    
    PurchaseManager mPurchaseManager;   
    static final int RC_REQUEST = 10002; // request code for the purchase flow
    static final String TAG = "Breeze";

    public static native void nativeOnActivityCreated(Activity activity, Bundle savedInstanceState);

    private static native void nativeOnActivityStarted(Activity activity);

    private static native void nativeOnActivityStopped(Activity activity);

    private static native void nativeOnActivityDestroyed(Activity activity);

    private static native void nativeOnActivityResumed(Activity activity);

    private static native void nativeOnActivitySaveInstanceState(Activity unused, Bundle savedInstanceState);

    public static native void nativeOnActivityResult(Activity unused, int requestCode, int resultCode, Intent data);
     
}
