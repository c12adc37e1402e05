// Stand-in for Google Play Billing 8 (com.android.billingclient.api.BillingClient). The Play billing
// service cannot be reached here, so this client answers as for an account that has bought nothing:
// ready, no purchases, the purchase flow refused. Product details come from stubs/resources/
// billing-catalogue.json. Callbacks are delivered on the main looper, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /**
     * The purchases the account owns. Only a test fills it; while it is empty the app runs unpaid.
     */
    public static final List<Purchase> purchases = new ArrayList<>();

    final PurchasesUpdatedListener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = new ArrayList<>(purchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalogue())
            for (QueryProductDetailsParams.Product product : params.productList)
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType))
                    found.add(details);
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    /**
     * Answers OK with the owned purchases of the products asked for; with none, the flow is
     * refused with BILLING_UNAVAILABLE and the listener gets that code and a null list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : purchases)
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList)
                if (p.productDetails != null && purchase.getProducts().contains(p.productDetails.getProductId()) && !bought.contains(purchase))
                    bought.add(purchase);
        final BillingResult result = bought.isEmpty()
                ? new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.")
                : new BillingResult(BillingResponseCode.OK, "");
        handler.post(() -> listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return result;
    }

    /** Marks the owned purchase with that token as acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchases.set(i, purchase.acknowledged());
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code, "");
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Reads the product catalogue, a JSON array of product details, from the class path. */
    static List<ProductDetails> catalogue() {
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<ProductDetails> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(new ProductDetails(array.getJSONObject(i).toString()));
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("billing-catalogue.json", e);
        }
    }
}
