/*
 * Same screen as NotificationsAC, with its window shrunk to two thirds of the display each way: a
 * 1200 by 900 display gives 800 by 600.
 */
package es.bralevan.controledificaciones.vcs.gn;

import android.os.Bundle;

public class NotificationsACDlg extends NotificationsAC {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth()*2/3, getWindowManager().getDefaultDisplay().getHeight()*2/3);

		
	}

}
