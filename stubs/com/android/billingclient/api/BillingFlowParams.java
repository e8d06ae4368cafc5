/*
 * Stand-in for the Play Billing Library 3.0.3 and the store's billing service behind it, which no
 * registry here serves: only the members that PurchaseManager calls. See BillingClient.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {

    SkuDetails mSkuDetails;
    String mObfuscatedAccountId;
    String mObfuscatedProfileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mParams.mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            mParams.mObfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        // A subscription change needs the store's service; the stand-in buys the new sku alone.
        public Builder setOldSku(String oldSku, String purchaseToken) {
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
