/*
 * Splash screen that waits until the purchase check has finished and App reports ready. It then
 * shows a Continue button leading to the main menu or to login. A Runnable on the Handler first
 * runs after 200 ms, then every 50 ms, and meanwhile copies App's progress message to the screen.
 * Each run in which the billing client exists and has finished setup calls onBillingReady. That
 * method queries in-app purchases, stores the result in App and sets splashReady, or sets
 * splashReady at once when the client is not ready. splashReady is the state shared by the query
 * callback and the poll loop.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.uac.LoginAC;

import java.util.List;

public class SplashAC extends Activity implements View.OnClickListener
{
	/**
	 * Built with no argument while the activity is constructed, so it posts to the main thread and
	 * do_check can touch views.
	 */
	Handler handler = new Handler();
	Runnable do_check;
	Boolean splashReady=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Fixate Orientation PORTRAIT
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Layout
    setContentView(R.layout.splash);
		
		super.onCreate(savedInstanceState);
		do_check = new Runnable() 
		{
		   public void run() 
		   {
		      // Billing
		      if (App.getInstance().getBillingClient()!= null && App.getInstance().isBillingClientSetupFinished())
		        onBillingReady();
		      
		   	  // cond finalización
		      if (splashReady && App.getInstance().isReady())
		      {
		      	// enabled
		      	findViewById(R.id.pbWorking).setVisibility(View.INVISIBLE);
		      	findViewById(R.id.btnContinuar).setVisibility(View.VISIBLE);
		      	findViewById(R.id.tvProgressMsg).setVisibility(View.INVISIBLE);
		      	
		      	// listener
            ((Button)findViewById(R.id.btnContinuar)).setOnClickListener(SplashAC.this);
		      }
		      else
		      {
		      	// otherwise
		      	String m=App.getInstance().getProgressMessage();
		      	TextView tv=(TextView)findViewById(R.id.tvProgressMsg);
		      	// The text is replaced only when it changed, which avoids setting it again every
		      	// 50 ms.
		      	if (tv!=null && m!=null && !m.equals(tv.getText().toString()))
		      		tv.setText(m);
		      	// Only this branch reschedules, so polling stops on the first run that finds both
		      	// flags ready.
		      	handler.postDelayed(do_check, 50);
		      }
		   };
		};
		handler.postDelayed(do_check, 200);
	}
	
	//
	// Billing client
	//
	public void onBillingReady()
	{
	  // retrieve clients
    BillingClient billingClient=App.getInstance().getBillingClient();

    // Take care of purchases
    if (billingClient.isReady()) 
    {
        // Query the purchase list
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        
        Log.d("BILLING", "Quering purchases");

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
          public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) 
          {
            Log.d("BILLING", "BillingResult result:"+result.toString());
            
            // Receiver to compile result
            boolean fullVersionPurchased=false;
            String token=null;
            for (Purchase pp : purchases) 
            {
              Log.d("BILLING", "  Purchases: "+pp.toString());
              // Only purchases in the PURCHASED state that include the full-version product id
              // count. If several match, the last one's token is kept.
              if (pp.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
              {
                if (pp.getProducts().contains("es.bralevan.controledificaciones.full")) 
                {
                  fullVersionPurchased=true;
                  token=pp.getPurchaseToken();
                }
              }
            }
            
            // With no match this stores false with a null token.
            App.getInstance().setFullVersionIAP(fullVersionPurchased, token);
            // Set after the result is stored in App, so Continue never appears before the purchase
            // state is known.
            splashReady=true;
          }
        });
      } 
      else 
      {
        // Without a ready connection the query is skipped, and App's full-version state is left as
        // it was.
        splashReady=true;
      }
	}
	
	@Override
	public void onClick(View v)
	{
		// go to main menu or login
	  Intent intent;
		
		// A valid session leads to MainMenu, and anything else leads to LoginAC. finish() then
		// removes the splash screen so Back does not return to it.
		if (App.getInstance().isValidSession())
		  intent = new Intent(this, MainMenu.class);
		else
        intent = new Intent(this, LoginAC.class);
		
		startActivity(intent);
		finish();
	}
	
}
