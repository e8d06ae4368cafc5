/*
 * Stand-in for the Play Billing Library 3.0.3 and the store's billing service behind it, which no
 * registry here serves: only the members that PurchaseManager calls. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
