// Stand-in for Google Play Billing 8 (com.android.billingclient.api.BillingResult).
package com.android.billingclient.api;

public class BillingResult {
    final int responseCode;
    /**
     * Unlike the library's BillingResult, this one has no getDebugMessage(): the message appears
     * only in toString().
     */
    final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
