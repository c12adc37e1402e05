// Stand-in for Google Play Billing 8 (com.android.billingclient.api.PendingPurchasesParams). The
// stand-in never has pending purchases, so the setting is accepted and not kept.
package com.android.billingclient.api;

public class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
