/*
 * Login screen shown as a dialog: after the parent setup, the window is set to two thirds of the
 * display width and height, e.g. 1200x1920 px becomes 800x1280.
 */
package es.bralevan.controledificaciones.uac;

import android.os.Bundle;

public class LoginACDlg extends LoginAC {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Si quiero uan ventana como diálogo
		getWindow().setLayout( getWindowManager().getDefaultDisplay().getWidth() * 2 / 3,
				getWindowManager().getDefaultDisplay().getHeight() * 2 / 3 );
	}
}
