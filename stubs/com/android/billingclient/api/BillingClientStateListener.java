/* Stand-in for Google Play Billing's connection listener: only the members that WalletController calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult result);
  void onBillingServiceDisconnected();
}
