/*
 * Stand-in for the Play Billing Library 3.0.3 and the store's billing service behind it, which no
 * registry here serves: only the members that PurchaseManager calls, with the library's values.
 * Like the real client it answers on the main thread. The products come from a JSON catalogue,
 * billing-catalog.json beside this folder's root, or the file named by the system property
 * billing.catalog. The purchases that the account owns are kept in the app's shared preferences.
 * A purchase is answered unpaid (USER_CANCELED, no purchase) unless test code sets purchaseAnswer.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * What launchBillingFlow answers. 0, the default, is unpaid. Only test code sets it to
     * Purchase.PurchaseState.PURCHASED or PENDING, to be answered with a new purchase in that state.
     */
    public static int purchaseAnswer = 0;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;
    private boolean mEnded;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The store's service answers once it is bound, a moment later, not at the next message.
        mMainHandler.postDelayed(() -> {
            // A connection ended before the service answered gets no answer.
            if (!mEnded) {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        }, 50);
    }

    public void endConnection() {
        mEnded = true;
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // Like the service, a client that is not connected answers each call with SERVICE_DISCONNECTED.
        if (!mReady) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(new String(readCatalogue(), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject product = catalogue.getJSONObject(i);
                if (params.mType.equals(product.optString("type"))
                        && params.mSkus.contains(product.optString("productId"))) {
                    found.add(new SkuDetails(product.toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the product catalogue", e);
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    private static byte[] readCatalogue() throws Exception {
        String path = System.getProperty("billing.catalog");
        try (InputStream in = (null != path && !path.isEmpty())
                ? new FileInputStream(path)
                : BillingClient.class.getResourceAsStream("/billing-catalog.json")) {
            return in.readAllBytes();
        }
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!mReady) {
            return disconnected();
        }
        final int state = purchaseAnswer;
        mMainHandler.post(() -> {
            if (Purchase.PurchaseState.PURCHASED != state && Purchase.PurchaseState.PENDING != state) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
                return;
            }
            Purchase purchase;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA." + UUID.randomUUID());
                json.put("productId", params.mSkuDetails.getSku());
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", state);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("developerPayload", "");
                json.put("obfuscatedAccountId", params.mObfuscatedAccountId);
                json.put("obfuscatedProfileId", params.mObfuscatedProfileId);
                purchase = signed(json.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (Purchase.PurchaseState.PURCHASED == state) {
                owned(params.mSkuDetails.getType()).edit()
                        .putString(purchase.getPurchaseToken(), purchase.getOriginalJson()).apply();
            }
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (Object receipt : owned(skuType).getAll().values()) {
                purchases.add(signed((String) receipt));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.mPurchaseToken;
        if (!mReady) {
            mMainHandler.post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (String skuType : new String[] {SkuType.INAPP, SkuType.SUBS}) {
            SharedPreferences purchases = owned(skuType);
            if (purchases.contains(token)) {
                purchases.edit().remove(token).apply();
                responseCode = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(responseCode, "");
        mMainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    // The owned purchases of one type, by token.
    private SharedPreferences owned(String skuType) {
        return mContext.getSharedPreferences("billing_owned_" + skuType, Context.MODE_PRIVATE);
    }

    // A purchase with its signature, which the stand-in makes as the SHA-256 digest of the receipt.
    private static Purchase signed(String receipt) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8));
        return new Purchase(receipt, java.util.Base64.getEncoder().encodeToString(digest));
    }
}
