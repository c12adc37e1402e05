/*
 * Shows the same shop screen as ShopAC but sizes its window to two thirds of the display, e.g.
 * 1080x1920 gives 720x1280.
 */
package es.bralevan.controledificaciones.uac;

import android.os.Bundle;

public class ShopACDlg extends ShopAC {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() * 2 / 3,
                getWindowManager().getDefaultDisplay().getHeight() * 2 / 3);
    }

}
