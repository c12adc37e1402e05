/*
 * Activity that loads the notifications layout. From the platform level named by VANILLA_ICE_CREAM
 * on, it also sizes its top and bottom spacers so content clears the system bars.
 */
package es.bralevan.controledificaciones.vcs.gn;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;

public class NotificationsAC extends Activity {
	ProgressBar workingIndicator;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_notifications);
		
		// The top spacer gets the action bar plus status bar height; the bottom spacer gets the
		// navigation bar height.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			App.getInstance().fixSpacerHeight(this, R.id.headerSpacer, App.getInstance().getActionBarSizePX(this)+App.getInstance().getStatusBarHeightPX());
			App.getInstance().fixSpacerHeight(this, R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
		}
		

	}
	

}
