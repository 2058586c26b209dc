/* Stand-in for Google Play Billing's Purchase: only the members that WalletController calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
  public interface PurchaseState { int PURCHASED = 1; int PENDING = 2; }

  private final String product, token;
  private final int state;

  Purchase(String product, int state, String token) { this.product = product; this.state = state; this.token = token; }

  public int getPurchaseState() { return state; }

  /**
   * Always one product, where a real purchase may list several.
   */
  public List<String> getProducts() { return Collections.singletonList(product); }

  public String getPurchaseToken() { return token; }
}
