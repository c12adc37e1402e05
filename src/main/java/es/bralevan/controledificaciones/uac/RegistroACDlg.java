/*
 * Tablet variant of the registration form, whose window is two thirds of the display in each
 * dimension, with a height of at least 600 px.
 */
package es.bralevan.controledificaciones.uac;

import android.os.Bundle;

public class RegistroACDlg extends RegistroAC {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Si quiero uan ventana como diálogo
        int width = getWindowManager().getDefaultDisplay().getWidth() * 2 / 3;
        int height = getWindowManager().getDefaultDisplay().getHeight() * 2 / 3;
        // Altura mínima de 600
        if(height < 600) height = 600;
        // E.g. a 1600x800 px display gives 1066x533, and the minimum raises that to 1066x600.
        getWindow().setLayout( width, height );
    }
}
