/* Stand-in for Google Play Billing's checkout listener: only the members that WalletController calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult result, List<Purchase> purchases); }
