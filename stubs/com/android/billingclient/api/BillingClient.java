/*
 * Stand-in for Google Play Billing's BillingClient, which no registry here serves: only the members
 * that WalletController calls. It plays Google Play for this app. startConnection makes it ready,
 * a product query answers each product with one one-time offer at a stand-in price, and checkout
 * opens at once and hands its purchase to the listener. It answers unpaid: that purchase stays
 * PENDING and its payment never arrives. Callbacks arrive on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
  public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; }

  public interface ProductType { String INAPP = "inapp"; }

  public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
  }

  public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases); }

  public static final class QueryProductDetailsResult {
    private final List<ProductDetails> list;
    QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }
    public List<ProductDetails> getProductDetailsList() { return list; }
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;
    public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
    public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
    public Builder enableAutoServiceReconnection() { return this; }
    public BillingClient build() { return new BillingClient(listener); }
  }

  /** False unless test code sets it: then checkout ends PURCHASED instead of awaiting payment. */
  private static boolean paid;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;
  /** Every purchase made so far; the app consumes none, so all stay owned. */
  private final List<Purchase> purchases = new ArrayList<>();
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public boolean isReady() { return ready; }

  public void startConnection(BillingClientStateListener state) {
    main.post(() -> { ready = true; state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)); });
  }

  public void endConnection() { ready = false; }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
    List<ProductDetails> list = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) list.add(new ProductDetails(product.id, "$0.99"));
    main.post(() -> answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(list)));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
    List<Purchase> owned = new ArrayList<>(purchases);
    main.post(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    Purchase purchase = new Purchase(params.products.get(0).details.getProductId(),
      paid ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING, UUID.randomUUID().toString());
    purchases.add(purchase);
    main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
    return new BillingResult(BillingResponseCode.OK);
  }
}
