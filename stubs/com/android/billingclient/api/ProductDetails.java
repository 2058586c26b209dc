/* Stand-in for Google Play Billing's ProductDetails: only the members that WalletController calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
  private final String id;
  private final List<OneTimePurchaseOfferDetails> offers;

  ProductDetails(String id, String price) {
    // Always exactly one offer, with the price the caller gives.
    this.id = id; offers = Collections.singletonList(new OneTimePurchaseOfferDetails(price, "offer-" + id));
  }

  public String getProductId() { return id; }

  public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return offers; }

  public static final class OneTimePurchaseOfferDetails {
    private final String price, token;
    OneTimePurchaseOfferDetails(String price, String token) { this.price = price; this.token = token; }
    public String getFormattedPrice() { return price; }
    public String getOfferToken() { return token; }
  }
}
