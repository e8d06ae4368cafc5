/*
 * Runs PurchaseManager against BillingClient under Robolectric and checks its status getters along
 * with the messages the game receives. Before each test, System.out is redirected into a buffer,
 * the activity is built anew and the manager is fetched through getInstance. The sent helper then
 * finds the lines that start with UnitySendMessage for one receiver. The helpers initialize, buy
 * and idle advance the main looper so that posted billing answers arrive before the assertions
 * run.
 */
package com.calvotor.sxc.sxcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.calvotor.d2megaten.zh_hant.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * Kept so restoreStdout can put the real stream back after each test.
     */
    private final PrintStream mStdout = System.out;
    // What the Unity stand-in printed: the messages the game received.
    private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();
    private ActivityController<MainActivity> mActivity;
    private PurchaseManager mManager;

    @Before
    public void startApp() {
        // Autoflush writes each printed line into mSent at once.
        System.setOut(new PrintStream(mSent, true));
        // purchaseAnswer is static, so it is reset to 0 (unpaid) before each test to stop one
        // test's answer carrying into the next.
        BillingClient.purchaseAnswer = 0;
        // setup() takes the activity from onCreate through onResume, so MainActivity has already
        // created the PurchaseManager.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        mManager = PurchaseManager.getInstance();
    }

    @After
    public void restoreStdout() {
        System.setOut(mStdout);
    }

    private void initialize(boolean queryPurchaseOnResume) {
        mManager.Initialize("Shop", "OnInit", "OnProducts", "OnPurchase", "OnSuccess", "OnFailure",
                "OnDeferred", "OnRestored", "google", queryPurchaseOnResume);
        // One idle lets the 50 ms delayed connection answer arrive before any status is read.
        idle();
    }

    private void initialize() {
        initialize(true);
    }

    // Fetches the details of gem_pack_small and buys it, answered as the stand-in is set.
    private void buy(int answer) {
        // Must be set before buy: 0 gives USER_CANCELED with no purchase, while PURCHASED or
        // PENDING gives a new purchase in that state.
        BillingClient.purchaseAnswer = answer;
        mManager.addRequestInAppProductInfo("gem_pack_small");
        // The details are fetched first; buying an id with no fetched details fails at once with
        // status 3, as buyUnpaidIsCanceledAndUnknownFailsAtOnce shows.
        mManager.requestInAppProductInfo();
        idle();
        mManager.buy("gem_pack_small", "account-1", "profile-1", null, null);
        idle();
    }

    // The products in the last product list that the game got.
    private JSONArray products() throws Exception {
        // The product list arrives URL-encoded, so it is decoded before parsing; the products sit
        // under the detail key.
        return new JSONObject(URLDecoder.decode(sent("OnProducts"), "UTF-8")).getJSONArray("detail");
    }

    // The last message that the receiver got, or null.
    private String sent(String receiver) {
        String last = null;
        // Later lines overwrite last, so only the most recent message to the receiver counts.
        // mSent.reset() in the tests drops older ones.
        for (String line : mSent.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage Shop." + receiver + " ")) {
                // The text after the prefix is the payload, so an empty payload such as the
                // setup-success message comes back as "" rather than null.
                last = line.substring(("UnitySendMessage Shop." + receiver + " ").length());
            }
        }
        return last;
    }

    private static void idle() {
        // One second of fake time covers the 50 ms connection delay and runs every answer
        // BillingClient posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void initializeConnectsAndTellsTheGame() {
        initialize();
        // Status 1 marks success for both the initialize and service-connection getters.
        assertEquals(1, mManager.getInitializeStatus());
        assertEquals(1, mManager.getServiceConnectionStatus());
        assertTrue(mManager.canMakePayments());
        assertEquals("", sent("OnInit"));

        // A product request made while Initialize is still connecting waits for that connection.
        mManager.Initialize("Shop", "OnInit", "OnProducts", "OnPurchase", "OnSuccess", "OnFailure",
                "OnDeferred", "OnRestored", "google", true);
        // No idle comes between Initialize and this request, so the request is made before the 50
        // ms connection answer.
        mManager.addRequestInAppProductInfo("gem_pack_small");
        mManager.requestInAppProductInfo();
        idle();
        assertEquals(1, mManager.getRequestProductInfoStatus());
        assertEquals(1, mManager.getInitializeStatus());
    }

    @Test
    public void startReloadsOwnedPurchasesAndDestroyEndsTheConnection() throws Exception {
        initialize();
        // A PURCHASED answer is stored among the owned purchases in shared preferences; that
        // stored purchase is what the restart below reloads.
        buy(Purchase.PurchaseState.PURCHASED);
        String transactionId = mManager.getTransactionId(0);

        mSent.reset();
        // Stop and restart bring onStart again, after which the owned purchase is expected to
        // reach OnRestored.
        mActivity.pause().stop().restart();
        idle();
        assertTrue(sent("OnRestored").contains(transactionId));

        // onResume sets up again only when Initialize asked for it.
        mSent.reset();
        mActivity.pause().resume();
        idle();
        assertTrue(sent("OnRestored").contains(transactionId));
        // Initialize(false) turns the reload on onResume off, so the pause and resume below must
        // send nothing to OnRestored.
        initialize(false);
        mSent.reset();
        mActivity.pause().resume();
        idle();
        assertNull(sent("OnRestored"));

        // After destroy, a product request is expected to set the connection up again and send the
        // empty setup-success message, while getInstance keeps returning the same manager.
        mActivity.pause().stop().destroy();
        mSent.reset();
        mManager.requestInAppProductInfo();
        idle();
        assertEquals("", sent("OnInit"));
        assertEquals(mManager, PurchaseManager.getInstance());
    }

    @Test
    public void productInfoHoldsTheQueuedIds() throws Exception {
        initialize();
        mManager.addRequestInAppProductInfo("gem_pack_small");
        // no_such_item gets no details, and monthly_pass is a subscription id, so the in-app
        // request yields one product.
        mManager.addRequestInAppProductInfo("no_such_item");
        mManager.addRequestSubsProductInfo("monthly_pass");
        mManager.requestInAppProductInfo();
        idle();
        assertEquals(1, mManager.getRequestProductInfoStatus());
        assertEquals(1, products().length());
        JSONObject small = products().getJSONObject(0);
        assertEquals("gem_pack_small", small.getString("product_id"));
        assertEquals("Small Gem Pack", small.getString("name"));
        assertEquals("NT$30.00", small.getString("price"));
        // amount is the price as a decimal string: 30.0 for NT$30.00.
        assertEquals("30.0", small.getString("amount"));
        assertEquals("TWD", small.getString("currency_code"));
        mManager.requestSubsProductInfo();
        idle();
        // The list now holds both requests' results, so fetched details accumulate across
        // requests.
        assertEquals(2, products().length());

        assertEquals("NT$30.00", mManager.getPrice("gem_pack_small"));
        assertEquals("Small Gem Pack", mManager.getTitle("gem_pack_small"));
        assertEquals("60 gems", mManager.getContent("gem_pack_small"));
        assertEquals("TWD", mManager.getPriceCurrencyCode("gem_pack_small"));
        assertEquals("subs", mManager.getProductType("monthly_pass"));
        // Micros are millionths of the currency unit, so 150000000 is 150.
        assertEquals(150000000L, mManager.getPriceAmountMicros("monthly_pass"));
        assertNull(mManager.getPrice("no_such_item"));
        assertNull(mManager.getTitle(""));
        // Unknown ids give null from the text getters and 0 from getPriceAmountMicros.
        assertEquals(0, mManager.getPriceAmountMicros("no_such_item"));

        // Clearing drops the fetched details too, not only the queued ids.
        mManager.clearRequestProductInfo();
        assertNull(mManager.getPrice("gem_pack_small"));
    }

    @Test
    public void buyUnpaidIsCanceledAndUnknownFailsAtOnce() {
        initialize();
        // Answer 0 takes the unpaid path: USER_CANCELED with no purchase gives purchase status 2
        // and an OnFailure message with empty fields.
        buy(0);
        assertEquals(2, mManager.getPurchaseStatus());
        assertEquals("{\"product_id\":\"\",\"transaction_id\":\"\",\"developerPayload\":\"\"}", sent("OnFailure"));
        assertEquals(0, mManager.getTransactionNum());

        // No idle follows, so status 3 is set synchronously, before any billing answer.
        mManager.buy("gem_pack_large", null, null, null, null);
        assertEquals(3, mManager.getPurchaseStatus());
    }

    @Test
    public void paidPurchaseIsATransaction() throws Exception {
        initialize();
        buy(Purchase.PurchaseState.PURCHASED);
        // A paid purchase gives status 1 and one transaction keyed by its order id, which the
        // receipt's orderId confirms.
        assertEquals(1, mManager.getPurchaseStatus());
        assertEquals(1, mManager.getTransactionNum());
        String id = mManager.getTransactionId(0);
        // Past the last transaction the getter returns null rather than throwing.
        assertNull(mManager.getTransactionId(1));
        assertTrue(sent("OnSuccess").contains(id));
        assertEquals("gem_pack_small", mManager.getProductId(id));
        String receipt = mManager.getReceipt(id);
        assertEquals(id, new JSONObject(receipt).getString("orderId"));
        assertEquals("account-1", mManager.getObfuscatedAccountId(id));
        assertEquals("profile-1", mManager.getObfuscatedProfileId(id));
        assertFalse(mManager.isPromotionCode(id));

        JSONObject transaction = new JSONObject(mManager.getTransactionString(id));
        // data and signature in the transaction string are Base64 of the receipt and signature
        // texts in UTF-8.
        assertEquals(receipt, new String(Base64.getDecoder().decode(transaction.getString("data")), "UTF-8"));
        assertEquals(mManager.getSignature(id),
                new String(Base64.getDecoder().decode(transaction.getString("signature")), "UTF-8"));
        assertEquals("gem_pack_small", transaction.getString("product_id"));
        assertEquals(id, transaction.getString("transaction_id"));
        // gpblVersion carries the billing library version, 3.0.3.
        assertEquals("3.0.3", transaction.getString("gpblVersion"));
        assertNull(mManager.getTransactionString("no_such_id"));
    }

    @Test
    public void pendingPurchaseWaitsUntilPurchased() throws Exception {
        initialize();
        // A PENDING answer still reaches OnSuccess with its order id but is not counted as a
        // transaction.
        buy(Purchase.PurchaseState.PENDING);
        assertTrue(mManager.hasPendingPurchase());
        assertEquals(0, mManager.getTransactionNum());

        String id = new JSONObject(sent("OnSuccess")).getString("transaction_id");
        // Plays the store's later update: the same order id with purchaseState 1, after which the
        // purchase moves from pending to the transactions.
        mManager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase("{\"orderId\":\"" + id + "\",\"productId\":\"gem_pack_small\","
                        + "\"purchaseToken\":\"token\",\"purchaseState\":1}", "sig")));
        assertFalse(mManager.hasPendingPurchase());
        assertEquals(id, mManager.getTransactionId(0));
    }

    @Test
    public void consumeDropsTheOwnedPurchase() {
        initialize();
        buy(Purchase.PurchaseState.PURCHASED);
        // Consuming removes the token from the owned preferences, so the fresh initialize below
        // finds no owned purchase to reload.
        mManager.consumePurchase(mManager.getTransactionId(0));
        idle();
        assertEquals(1, mManager.getConsumeStatus());
        assertEquals(0, mManager.getTransactionNum());
        mManager.initialize();
        idle();
        assertEquals(0, mManager.getTransactionNum());

        // An id that is not a transaction fails at once with consume status 2, with no idle
        // needed.
        mManager.consumePurchase("no_such_id");
        assertEquals(2, mManager.getConsumeStatus());
    }

    @Test
    public void updatesWithoutPurchasesAndPromotionCodes() throws Exception {
        initialize();
        // Response code 6 with no purchases gives purchase status 3 and keeps 6 as the error code
        // until clearError.
        mManager.onPurchasesUpdated(new BillingResult(6, "error"), null);
        assertEquals(3, mManager.getPurchaseStatus());
        assertTrue(mManager.isError());
        assertEquals(6, mManager.getErrorCode());
        mManager.clearError();
        assertFalse(mManager.isError());

        mSent.reset();
        // OK with a null list still sets purchase status 1 but sends OnFailure with empty fields.
        mManager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), null);
        assertEquals(1, mManager.getPurchaseStatus());
        assertEquals("{\"product_id\":\"\",\"transaction_id\":\"\",\"developerPayload\":\"\"}", sent("OnFailure"));

        // A promotion code has no order id: it is keyed by its token.
        mManager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(
                        "{\"productId\":\"gem_pack_small\",\"purchaseToken\":\"promo\",\"purchaseState\":1}", "sig")));
        assertEquals("promo", mManager.getTransactionId(0));
        assertTrue(mManager.isPromotionCode("promo"));
        assertTrue(sent("OnSuccess").contains("promo"));

        // The stand-in does not own it, so the consume fails.
        mManager.consumePurchase("promo");
        idle();
        assertEquals(2, mManager.getConsumeStatus());
        assertTrue(mManager.isError());
        // BillingClient answers ITEM_NOT_OWNED, code 8, and that code becomes the error.
        assertEquals(8, mManager.getErrorCode());

        // An error left by an earlier operation does not fail a later setup.
        mManager.initialize();
        idle();
        assertEquals(1, mManager.getInitializeStatus());
        assertTrue(mManager.canMakePayments());
    }
}
