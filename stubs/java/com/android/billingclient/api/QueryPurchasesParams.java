// Stand-in for Google Play Billing 8 (com.android.billingclient.api.QueryPurchasesParams). The app
// sells in-app products only, so the stand-in answers every query with all owned purchases.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
