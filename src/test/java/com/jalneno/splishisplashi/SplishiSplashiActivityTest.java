/*
 * Drives SplishiSplashiActivity under Robolectric and checks what reaches the engine, read back
 * from log lines tagged splishi_native, along with its sound manager, game service and purchase
 * manager. Billing tests bind an UnpaidStore or OwningStore as the store's service and make a new
 * RSA key pair per connection. sign uses that pair, so connect must run first. Posted billing work
 * only runs when idle drains the main looper.
 */
package com.jalneno.splishisplashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplishiSplashiActivityTest {

    /**
     * The tokens decide OwningStore's consume answer: token-1 gives 0, token-2 gives 8.
     */
    static final String COINS = "{\"productId\":\"coins\",\"purchaseToken\":\"token-1\"}";
    static final String GEMS = "{\"productId\":\"gems\",\"purchaseToken\":\"token-2\"}";
    static final int IMMERSIVE_STICKY = 0x1706; // the six flags of setImmersiveSticky
    static KeyPair keys;
    /**
     * Sku to title and price, read by UnpaidStore as item[0] and item[1]; nosuch is left out so it
     * serves as an unknown sku.
     */
    static final Map<String, String[]> CATALOGUE = Map.of("coins", new String[]{"Coins", "0.99"}, "gems", new String[]{"Gems", "1.99"});

    final ActivityController<SplishiSplashiActivity> controller = Robolectric.buildActivity(SplishiSplashiActivity.class);
    SplishiSplashiActivity activity;

    /** Paid, as only a test sets up: coins (signed) and gems (signed wrong). */
    static class OwningStore extends UnpaidStore {
        OwningStore() {
            super(CATALOGUE);
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").addAll(List.of(COINS, GEMS));
            // Both lists grow by two, each entry signed for COINS, so the inventory IabHelper
            // builds ends with coins alone.
            bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").addAll(List.of(sign(COINS), sign(COINS)));
            return bundle;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return purchaseToken.equals("token-1") ? 0 : 8;
        }
    }

    @Test
    public void launchTellsTheEngineHandsItTheManagersAndKeepsFullScreen() {
        View decor = launch().getWindow().getDecorView();
        assertEquals(List.of("nativeOnActivityCreated", "nativeOnCreate", "nativeOnCreate", "nativeOnActivityStarted"), engine());
        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility());

        // Clearing the flags and reporting the change is expected to set all of them again.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void lifecycleAndResultsNoPurchaseWaitsForReachTheEngine() {
        // Request code 9001 is GoogleGameService's RC_SIGN_IN; the engine line shows it with
        // RESULT_OK, whose value is -1.
        launch().onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        assertEquals("me@example.com", activity.mGameService.mSignedInAccount);
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();

        assertEquals(List.of("nativeOnActivityResult 9001 -1", "nativeOnActivitySaveInstanceState",
                "nativeOnActivityStopped", "nativeOnActivityDestroyed"), engine().subList(4, 8));
        assertTrue(SplishiSplashiActivity.soundManager == null && activity.mPurchaseManager == null);
    }

    @Test
    public void theChooserIsAskedOnceThenTheDevicesGoogleAccountIsSignedInWhileStarted() {
        // No google account exists yet, so the first start opens the chooser; after the cancel,
        // restarts don't open it again because it is asked for only once.
        assertEquals(9001, shadowOf(launch()).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        controller.pause().stop().restart().start();
        assertNull(activity.mGameService.mSignedInAccount);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Once an account exists, each start signs it in and each stop clears it.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("me@example.com", "com.google"));
        controller.stop().restart().start();
        assertEquals("me@example.com", activity.mGameService.mSignedInAccount);
        controller.stop();
        assertNull(activity.mGameService.mSignedInAccount);
    }

    @Test
    public void musicLoopsPausesAndPlaysTheLastOneAgain() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every source gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device's decoder
        // Collects each MediaPlayer in creation order, so index 1 is the player made when music
        // resumes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundManager sound = sound();

        sound.playMp3("music");
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        sound.pauseMp3(true);
        assertFalse(players.get(0).isPlaying());
        sound.pauseMp3(false);
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void effectsPlayByIdAndAnUnknownNameIsSilent() {
        SoundManager sound = sound();
        int splash = sound.loadWav("splash");
        // An unknown name loads as id 0, and playing 0 plays nothing.
        assertEquals(0, sound.loadWav("nosuch"));
        sound.playWav(0);
        assertFalse(wasPlayed(splash));
        sound.playWav(splash);
        assertTrue(wasPlayed(splash));
    }

    @Test
    public void aNewLaunchMakesThePoolAgainAndReloadsWhatWasLoaded() {
        // The id comes from the first activity; the static soundManager after the new launch is
        // expected to play it.
        int splash = sound().loadWav("splash");
        controller.pause().stop().destroy();
        Robolectric.buildActivity(SplishiSplashiActivity.class).setup();

        SplishiSplashiActivity.soundManager.playWav(splash);
        assertTrue(wasPlayed(splash));
    }

    @Test
    public void connectFailsWithoutAStoreOrWithABadKey() throws Exception {
        // With no store, setup ends with response 3, the code IabHelper gives when no service
        // interface is found.
        connect(null);
        assertLast("OnConnect", false, 3);
        // A bad key is expected to report -1008 rather than throw.
        activity.mPurchaseManager.connect("not a key");
        assertLast("OnConnect", false, -1008);
    }

    @Test
    public void productsListTheStoresDetailsThenEachVerifiedPurchase() throws Exception {
        // nosuch is not in the catalogue, so the details hold only coins and gems. The seven lines
        // are four from launch, the connect answer, the products answer and one OnPurchase for
        // coins, the only verified purchase.
        connect(new OwningStore()).requestProducts("coins, gems, nosuch");
        idle();

        List<String> calls = engine();
        assertEquals(7, calls.size());
        assertTrue(calls.get(5).matches("nativeResponseHandler OnRequestProducts \\[\\{.*\"coins\".*\\},\\{.*\"gems\".*\\}\\]"));
        assertTrue(calls.get(6).startsWith("nativeResponseHandler OnPurchase {\"isSuccess\": true, \"productId\":\"coins\""));
    }

    @Test
    public void purchaseSucceedsOnlyWithASignedResultOfTheStoresScreen() throws Exception {
        // UnpaidStore refuses skus outside its catalogue with 4, which comes back without the
        // store screen opening.
        connect(new UnpaidStore(CATALOGUE)).purchaseProduct("nosuch", "");
        assertLast("OnPurchase", false, 4);

        activity.mPurchaseManager.purchaseProduct("coins", "");
        assertEquals(PurchaseManager.RC_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(PurchaseManager.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertLast("OnPurchase", false, -1005);

        // A signature made for other JSON fails verification and gives -1003.
        buy("coins", COINS, sign(GEMS));
        assertLast("OnPurchase", false, -1003);
        buy("coins", COINS, sign(COINS));
        assertTrue(engine().get(engine().size() - 1).endsWith("\"productId\":\"coins\", \"itemType\":\"inapp\", \"signature\":\""
                + sign(COINS) + "\", \"originalJson\":" + COINS + "}"));
    }

    @Test
    public void consumeReportsTheStoresAnswerOrThatNothingIsOwned() throws Exception {
        connect(new OwningStore()).requestProducts("coins");
        idle();
        // After the query coins is owned; consuming it sends token-1 and gets 0.
        activity.mPurchaseManager.consumeProduct("coins");
        idle();
        assertLast("OnConsume", true, 0);
        // This reply comes before any idle, so it can't come from consumeAsync's posted call.
        activity.mPurchaseManager.consumeProduct("coins");
        assertLast("OnConsume", false, -1008);

        // gems was bought with a valid signature, but OwningStore answers 8 for its token-2.
        buy("gems", GEMS, sign(GEMS));
        activity.mPurchaseManager.consumeProduct("gems");
        idle();
        assertLast("OnConsume", false, 8);
    }

    SplishiSplashiActivity launch() {
        return activity = controller.setup().get();
    }

    SoundManager sound() {
        launch();
        return SplishiSplashiActivity.soundManager;
    }

    PurchaseManager connect(UnpaidStore store) throws Exception {
        // A fresh pair each time; the public half, X.509-encoded in Base64, is what IabHelper's
        // constructor parses.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        launch().mPurchaseManager.connect(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Robolectric delivers onServiceConnected through the main looper, so this runs setup's
        // reply.
        idle();
        return activity.mPurchaseManager;
    }

    void buy(String sku, String json, String signature) {
        activity.mPurchaseManager.purchaseProduct(sku, "");
        // Plays the store screen's answer: RESULT_OK with the purchase JSON and signature extras
        // IabHelper reads.
        activity.onActivityResult(PurchaseManager.RC_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    static void idle() {
        // Runs everything posted to the main looper, including IabHelper's queued queries and
        // consumes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertLast(String kind, boolean success, int response) {
        List<String> calls = engine();
        String last = calls.get(calls.size() - 1);
        // Matches only the start of the engine line, so the exact spacing of the reply text
        // matters.
        assertTrue(last, last.startsWith("nativeResponseHandler " + kind + " {\"isSuccess\": " + success + ", \"response\":\"" + response + "\""));
    }

    static boolean wasPlayed(int id) {
        // Reads the private soundPool field of the sound manager by reflection to ask Robolectric
        // whether that id was played.
        return shadowOf(ReflectionHelpers.<SoundPool>getField(SplishiSplashiActivity.soundManager, "soundPool")).wasResourcePlayed(id);
    }

    static String sign(String json) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            // Same algorithm, bytes and Base64 as IabHelper.verify, so JSON signed here verifies
            // there; a call before connect has no keys and fails with an AssertionError.
            signature.initSign(keys.getPrivate());
            signature.update(json.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What reached the engine stand-in, a line a call. */
    static List<String> engine() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("splishi_native")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
