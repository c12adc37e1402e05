/*
 * Robolectric tests for the main menu and the screens it leads to. Each test builds an activity
 * with Robolectric.buildActivity(...).setup() and drives it through clicks, tab selections or back
 * presses. It then checks the intent that was started, the latest alert dialog, or the fragment
 * shown in R.id.fragment_container. The click and shown helpers keep those checks short.
 * TestSupport supplies sign-in, readiness waits and idle loops. App holds the reminder flag that
 * one test clears to act as a later launch.
 */
package es.bralevan.controledificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import es.bralevan.controledificaciones.uac.LoginAC;
import es.bralevan.controledificaciones.uac.ShopAC;
import es.bralevan.controledificaciones.vcs.LegalAC;
import es.bralevan.controledificaciones.vcs.MainMenu;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.bd.BDCapitulosF;
import es.bralevan.controledificaciones.vcs.bd.BDSubcapitulosF;
import es.bralevan.controledificaciones.vcs.gi.GIObrasF;
import es.bralevan.controledificaciones.vcs.gn.NotificationsAC;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Clicks the view, then takes the activity intent Robolectric recorded for that click, so
     * consecutive calls each see their own intent. The result is null when the click started no
     * activity, and the caller's getComponent() then throws.
     */
    Intent click(MainMenu menu, int id) {
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Array position is the tab index each button must put in the idxTab extra. The -1 default
        // makes a missing extra fail the check instead of matching tab 0.
        int[] tabButtons = {R.id.btnBaseDatos, R.id.btnObras, R.id.btnInformes};
        for (int tab = 0; tab < 3; tab++) {
            Intent i = click(menu, tabButtons[tab]);
            assertEquals(TabsFrameAC.class.getName(), i.getComponent().getClassName());
            assertEquals(tab, i.getIntExtra("idxTab", -1));
        }
        Intent login = click(menu, R.id.btnCuenta);
        assertEquals(LoginAC.class.getName(), login.getComponent().getClassName());
        // The false default means a login intent without the fromMenu extra fails here.
        assertTrue(login.getBooleanExtra("fromMenu", false));
        assertEquals(ShopAC.class.getName(), click(menu, R.id.btnTienda).getComponent().getClassName());
        assertEquals(NotificationsAC.class.getName(), click(menu, R.id.btnNotificaciones).getComponent().getClassName());
        assertEquals(LegalAC.class.getName(), click(menu, R.id.btnCondiciones).getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btnAcercaDe).performClick();
        // getLatestAlertDialog returns the last dialog built, so isShowing is checked to confirm
        // it was actually displayed before its message is read.
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertTrue(shadowOf(dlg).getMessage().toString().endsWith("Versión 1.0-1"));
    }

    @Test
    public void dropboxReminderShowsOnceAndCanBeSilenced() {
        // Without a session there is nothing to remind.
        Robolectric.buildActivity(MainMenu.class).setup();
        // Without a session the activity builds no alert at all, so the latest dialog is still
        // null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TestSupport.signIn("ana@obra.es", "secreta");
        ActivityController<MainMenu> ctl = Robolectric.buildActivity(MainMenu.class).setup();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getMessage().toString().contains("no está actualmente enlazada con DropBox"));
        // Pausing and resuming the same activity, then building a second one, must not raise the
        // reminder again, so the count of dialogs shown in this test stays at one.
        ctl.pause().resume();
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // "No volver a avisar" keeps it away even in a later run of the app.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> !dlg.isShowing());
        // Clearing the app-wide emitted flag stands in for a new launch. Because of that, the
        // count staying at one depends only on the choice made with the negative button.
        App.getInstance().setDropboxAlertEmitted(false);
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void legalShowsTheNoticeAndAcceptCloses() {
        LegalAC legal = Robolectric.buildActivity(LegalAC.class).setup().get();
        View progress = legal.findViewById(R.id.progress);
        com.github.barteksc.pdfviewer.PDFView pdf = legal.findViewById(R.id.pdfview);
        // Waits for the progress view to hide before counting pages, because the PDF is not loaded
        // when setup returns.
        TestSupport.idleUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(pdf.getPageCount() >= 1);
        legal.findViewById(R.id.btnAceptar).performClick();
        assertTrue(legal.isFinishing());
    }

    @Test
    public void tabsKeepTheirOwnStacks() {
        TestSupport.waitReady();
        TabsFrameAC tabs = Robolectric.buildActivity(TabsFrameAC.class,
                new Intent().putExtra("idxTab", 0)).setup().get();
        ActionBar bar = tabs.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertTrue(shown(tabs) instanceof BDCapitulosF);

        // A tap on a capítulo pushes its subcapítulos on the BBDD tab.
        ListView list = ((BDCapitulosF) shown(tabs)).theList();
        // Taps list position 1. The switch to BDSubcapitulosF is only visible after idling, hence
        // the wait instead of an immediate check.
        list.performItemClick(null, 1, 0);
        TestSupport.idleUntil(() -> shown(tabs) instanceof BDSubcapitulosF);
        Fragment sub = shown(tabs);

        // Informes has its own stack; coming back to BBDD shows the pushed fragment again.
        bar.selectTab(bar.getTabAt(2));
        TestSupport.idleUntil(() -> shown(tabs) instanceof GIObrasF);
        bar.selectTab(bar.getTabAt(0));
        // Identity, not type: tab 0 must show the very instance pushed before, which proves that
        // selecting tab 2 left tab 0's stack untouched.
        TestSupport.idleUntil(() -> shown(tabs) == sub);

        // Back pops within the tab, and closes at its root.
        tabs.onBackPressed();
        TestSupport.idleUntil(() -> shown(tabs) instanceof BDCapitulosF);
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    /**
     * Returns the fragment currently in the single container that every tab swaps its fragments
     * into.
     */
    static Fragment shown(TabsFrameAC tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
