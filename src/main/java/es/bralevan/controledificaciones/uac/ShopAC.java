/*
 * Shows one in-app product, the full version, with its title, description and price, and lets the
 * user buy it through Play Billing. onCreate wires the views, registers a broadcast receiver and
 * takes the app's shared BillingClient to call fillPurchaseDetails, which queries the product
 * details asynchronously but only when the client is ready. Each returned product goes to
 * fillDataOnUIThread, which fills the views on the UI thread, keeps the ProductDetails for the buy
 * button and fades that button in only when the purchase is still available. A "purchaseCompleted"
 * broadcast reruns the query so the screen shows the bought state, and onDestroy unregisters the
 * receiver.
 */
package es.bralevan.controledificaciones.uac;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.cymelin.misc.RunnableWithParameters;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopAC extends Activity {

    Button btnCosume;
    Button btnComprar;
    TextView tvTitle;
    TextView tvDescription;
    TextView tvPrice;
    ProgressBar workingIndicator;
    /**
     * Set only by fillDataOnUIThread when the product is neither bought nor included, and null
     * until that query result arrives; the buy button reads it.
     */
    ProductDetails purchaseProductDetails;
    /**
     * The app-wide client from App; this activity never connects it, so fillPurchaseDetails
     * queries nothing unless it is already ready.
     */
    BillingClient billingClient;
    App.BroadcastReceiver receiver;


    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tienda);

        // On API 35 and later the header spacer is sized to the action bar plus status bar height,
        // and the footer spacer to the navigation bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // exclude from edge to edge
            App.getInstance().fixSpacerHeight(this, R.id.headerSpacer, App.getInstance().getActionBarSizePX(this) + App.getInstance().getStatusBarHeightPX());
            App.getInstance().fixSpacerHeight(this, R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
        }

        super.onCreate(savedInstanceState);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        workingIndicator = (ProgressBar) findViewById(R.id.pbWorking);

        handler = new Handler();


        btnCosume = (Button) this.findViewById(R.id.btnConsume);
        btnCosume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        btnComprar = (Button) this.findViewById(R.id.btnComprar);
        btnComprar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.getInstance().getMainUserAccount();
                if (App.getInstance().getSession() != null)
                    App.getInstance().getSession().getLogin();

                // Get the ProductDetails
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                // Launches the purchase for the single product kept in purchaseProductDetails; the
                // button is only faded in after that field has been set.
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(purchaseProductDetails)
                                .build()
                );

                // Set the parameters for the offer that will be presented
                // in the billing flow creating separate productDetailsParamsList variable
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                billingClient.launchBillingFlow(ShopAC.this, billingFlowParams);
            }
        });

        // Reloads the product details after a completed purchase so the price label switches to
        // the bought text; runOnUiThread keeps the work on the UI thread whatever thread delivers
        // the broadcast.
        receiver = new App.BroadcastReceiver() {
            public void onBroadcastReceived(String action, Map<String, Object> params) {
                if (action.equals("purchaseCompleted")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillPurchaseDetails();
                        }
                    });
                }
            }
        };
        // Registered here and removed in onDestroy, so each created activity adds exactly one
        // receiver.
        App.getInstance().addToBroadcastReceivers(receiver);

        billingClient = App.getInstance().getBillingClient();
        fillPurchaseDetails();
    }

    /**
     * Called from the billing listener; the ProductDetails reaches the runnable through its
     * parameter map under the key "pd".
     */
    void fillDataOnUIThread(ProductDetails productDetails) {
        runOnUiThread(new RunnableWithParameters("pd", productDetails) {
            @Override
            public void run() {
                ProductDetails productDetails = (ProductDetails) mParams.get("pd");
                // Any product other than the full version is ignored.
                if (productDetails.getProductId().equals("es.bralevan.controledificaciones.full")) {
                    boolean enableBttn = false;
                    String productTitle = productDetails.getTitle();
                    String productDesc = productDetails.getDescription();
                    String productPrice = null;

                    tvTitle.setText(productTitle);
                    tvDescription.setText(productDesc);

                    // Three outcomes: bought shows a fixed text, the isMutualista case shows
                    // another fixed text, and only otherwise is the formatted one-time price shown
                    // and the button made visible.
                    if (App.getInstance().hasFullVersionIAP()) {
                        tvPrice.setText("comprado");
                    } else if (App.getInstance().isMutualista()) {
                        tvPrice.setText("Incluído");
                    } else {
                        purchaseProductDetails = productDetails;

                        productPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                        tvPrice.setText(productPrice);
                        enableBttn = true;
                    }

                    // Alpha 1 fades the buy button in and alpha 0 fades it out.
                    Utils.animateAlpha(btnComprar, enableBttn ? 1.0f : 0.0f);
                }
            }

        });
    }

    void fillPurchaseDetails() {
        // When the client is not ready nothing is queried and the views keep their layout values.
        if (billingClient.isReady()) {
            Log.d("BILLING", "Quering products");
            //do query for products
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    List.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("es.bralevan.controledificaciones.full")
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build()))
                            .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                            Log.d("BILLING", "Product result:" + billingResult.toString());
                            // Only an OK response is used; each product in the list is passed to
                            // fillDataOnUIThread.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                                    fillDataOnUIThread(productDetails);
                                }
                            }
                        }

                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            Log.d("BILLING", "Product result:" + billingResult.toString());
                            for (ProductDetails productDetails : productDetailsList) {
                                fillDataOnUIThread(productDetails);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with addToBroadcastReceivers in onCreate so the app stops calling into this
        // destroyed activity.
        App.getInstance().removeFromBroadcastReceivers(receiver);
        super.onDestroy();
    }
}
