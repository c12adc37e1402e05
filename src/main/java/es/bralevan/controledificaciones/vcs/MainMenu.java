/*
 * Portrait main menu whose buttons open the app's sections and dialogs. The three data buttons
 * open the same tab container, chosen once in onCreate: SplitFrameAC on tablets and TabsFrameAC on
 * other devices. They pass idxTab 0, 1 or 2 to pick the first tab shown. Account, shop and
 * notifications each open a dialog-style activity on tablets and a full-screen one on phones.
 * onResume may warn that Dropbox is not linked. A "goToShop" string extra on the launching intent
 * opens the shop at once.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.uac.LoginAC;
import es.bralevan.controledificaciones.uac.LoginACDlg;
import es.bralevan.controledificaciones.uac.ShopAC;
import es.bralevan.controledificaciones.uac.ShopACDlg;
import es.bralevan.controledificaciones.vcs.gn.NotificationsAC;
import es.bralevan.controledificaciones.vcs.gn.NotificationsACDlg;

public class MainMenu extends Activity
{
	Class menuClass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Orientación fija en vertical
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Layout
    {
      // Chosen before any listener exists, because every tab button reads it.
      menuClass=App.isTablet() ? SplitFrameAC.class : TabsFrameAC.class;
      setContentView(R.layout.main_menu);
    }

    // Android 15 draws apps that target it edge to edge. The header and footer spacers are
    // therefore resized to the status bar and navigation bar heights to keep content out from
    // under them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
    {
      App.getInstance().fixSpacerHeight(this, R.id.headerSpacer, App.getInstance().getStatusBarHeightPX());
      App.getInstance().fixSpacerHeight(this, R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
    }
    
		// Super
		super.onCreate(savedInstanceState);
		
		//
		// Eventos
		//
		
		// Database: open tabs view
		findViewById(R.id.btnBaseDatos).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
	      Intent intent = new Intent(MainMenu.this, menuClass);
        // Index 0 opens the container on its first tab, and Obras and Informes below pass 1 and 2.
        intent.putExtra("idxTab", 0);
	      startActivity(intent);			
			}
		});
		
		// Obras: open tabs view
    findViewById(R.id.btnObras).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MainMenu.this, menuClass);
        intent.putExtra("idxTab", 1);
        startActivity(intent);     
      }
    });
    
    // Informes: open tabs view
    findViewById(R.id.btnInformes).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MainMenu.this, menuClass);
        intent.putExtra("idxTab", 2);
        startActivity(intent);     
      }
    });
		
		// Cuenta
		findViewById(R.id.btnCuenta).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			  openAccount ();
			}
		});
		
    // ShopAC
    findViewById(R.id.btnTienda).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        launchShop ();
      }
    });    
    
    // Notificaciones
    findViewById(R.id.btnNotificaciones).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        openNotificaciones();
      }
    });
    
		// Acerca de
		findViewById(R.id.btnAcercaDe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// These defaults keep the dialog usable if the package lookup fails, and it then
				// reads "Versión -0".
				String versionName = "";
				int versionCode = 0;
				
				try 
				{
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
				}				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
				builder.setTitle("Control de Edificaciones")
 				   .setMessage("© 2014-2025 Organización Ejemplo\n"
				   				+"© Base de datos: Autor Ejemplo\n\n"
				   				+"Desarrollado por devstudio.example\n\n"
				   				+"Versión "+versionName+"-"+versionCode)
				   .setPositiveButton("Ok", null)
 				   .setInverseBackgroundForced(true);
				
				// builder.show() creates the dialog's views, so the message TextView can only be
				// found and centred after it.
				AlertDialog dlg=builder.show();
				TextView textView = (TextView) dlg.findViewById(android.R.id.message);	
				textView.setGravity(Gravity.CENTER);
				dlg.show();
			}
		});
		
		
		findViewById(R.id.btnCondiciones).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(MainMenu.this, LegalAC.class);
				startActivity(intent);
			}
		});
		
		
		// Ir a la tienda si se ha pedido
		if (getIntent().getExtras()!=null && getIntent().getExtras().getString("goToShop")!=null)
			launchShop ();
	}

	/**
	 * Abrir Cuenta
	 */
	protected void openAccount()
	{
	  Intent intent;
    if (App.isTablet())
      intent = new Intent(MainMenu.this, LoginACDlg.class);
    else
      intent = new Intent(MainMenu.this, LoginAC.class);    
    
    // Marks this launch as coming from the menu. The Dropbox warning's "Enlazar" button launches
    // the same way.
    intent.putExtra("fromMenu", true);
    startActivity(intent);
	}
	
	/**
	 * Abrir Notificaciones
	 */
	protected void openNotificaciones()
	{
	  Intent intent;
    if (App.isTablet())
      intent = new Intent(MainMenu.this, NotificationsACDlg.class);
    else
      intent = new Intent(MainMenu.this, NotificationsAC.class);
	  startActivity(intent);    
	}
	
	//
	// Resume: avisamos si hay sesión pero no está enlazado DropBox
	//
	@Override
	protected void onResume() 
	{
		// Super
		super.onResume();
		// vars
		SharedPreferences prefs = getSharedPreferences("ControlEdificaciones.main", MODE_PRIVATE);
		// Nos dice si se ha pedido no volver a avisar de DropBox sin enlazar
    boolean notAlertDropboxUnlinked=prefs.getBoolean("notAlertDropboxUnlinked", false);
    // The warning needs all four conditions: the user has not opted out, a session is valid,
    // Dropbox is not enabled, and App has not yet recorded the warning.
    if (!notAlertDropboxUnlinked && App.getInstance().isValidSession() && !DropboxManager.getManager().isDropboxEnabled() && !App.getInstance().isDropboxAlertEmitted())
    {
    	// lanzamos diálogo
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Control de Edificaciones")
    	   .setMessage("La aplicación no está actualmente enlazada con DropBox.\nPara poder hacer copias de seguridad de las fotos y audios necesita volver a enlazar.")
    	   .setPositiveButton("Seguir así", null)
    	   .setNeutralButton("Enlazar", new DialogInterface.OnClickListener() 
    	   {
    		   public void onClick(DialogInterface dialog, int id) 
    		   {
    			   // launch
    			   openAccount ();
    		   }
    	   })
    	   .setNegativeButton("No volver a avisar", new DialogInterface.OnClickListener() 
    	   {
    		   public void onClick(DialogInterface dialog, int id) 
    		   {
    			   // set stop show
        		   SharedPreferences.Editor ed=getSharedPreferences("ControlEdificaciones.main", MODE_PRIVATE).edit();
        		   ed.putBoolean("notAlertDropboxUnlinked", true);
        		   // commit writes at once, so the opt-out is stored before the next onResume
        		   // reads it.
        		   ed.commit();			   
    		   }
    	   }).setInverseBackgroundForced(true);
    	
     	builder.show();
     	// Set whatever button is chosen, so later onResume calls skip the dialog while App keeps
     	// this flag.
     	App.getInstance().setDropboxAlertEmitted(true);
    }
	}
	

	/**
	 * Public, and also reached from onCreate when the "goToShop" extra is present.
	 */
	public void launchShop()
	{
	   Intent intent;
	   
	   if (App.isTablet())
	     intent=new Intent(MainMenu.this, ShopACDlg.class);
	   else
	     intent=new Intent(MainMenu.this, ShopAC.class);
	   
	   startActivity(intent);		
	}
	
	
}
