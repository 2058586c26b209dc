/* Stand-in for Google Play Billing's QueryProductDetailsParams: only the members that WalletController calls. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  final List<Product> products;

  private QueryProductDetailsParams(List<Product> products) { this.products = products; }

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder {
    private List<Product> products;
    public Builder setProductList(List<Product> products) { this.products = products; return this; }
    public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
  }

  public static final class Product {
    final String id;

    private Product(String id) { this.id = id; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
      private String id;
      public Builder setProductId(String id) { this.id = id; return this; }
      /**
       * The type argument is ignored and never stored, unlike Google Play Billing, where the built
       * Product carries its type.
       */
      public Builder setProductType(String type) { return this; }
      public Product build() { return new Product(id); }
    }
  }
}
