// Stand-in for Google Play Billing 8 (com.android.billingclient.api.QueryProductDetailsResult).
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /**
     * Unlike the library's Billing 8 result, this one has no getUnfetchedProductList().
     */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
