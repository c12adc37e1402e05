/*
 * Robolectric tests for the in-app purchase of the full version and for the limits that apply
 * until that purchase is made. Each test starts the web service from TestSupport in a temporary
 * folder and empties the static BillingClient.purchases list. A test either seeds that list or
 * sets App flags, then drives real activities and fragments through the main looper. The helpers
 * at the end build purchases, open the shop, the tabs and an obra's capítulos, and read the latest
 * alert.
 */
package es.bralevan.controledificaciones;

import static es.bralevan.controledificaciones.TestSupport.loadedList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import es.bralevan.controledificaciones.model.CE_Session;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.uac.ShopAC;
import es.bralevan.controledificaciones.uac.ShopACDlg;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.MainMenu;
import es.bralevan.controledificaciones.vcs.SplashAC;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.bd.BDSubcapitulosF;
import es.bralevan.controledificaciones.vcs.gi.GIConfInformeF;
import es.bralevan.controledificaciones.vcs.go.GOCapitulosF;
import es.bralevan.controledificaciones.vcs.go.GOChecksF;
import es.bralevan.controledificaciones.vcs.go.GOObraMenuF;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ws.WsServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    static final String FULL = "es.bralevan.controledificaciones.full";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    WsServer server;

    @Before
    public void setUp() throws Exception {
        // the obras list asks the web service; the stand-in answers without a session
        server = TestSupport.startWs(tmp.newFolder("ws"));
        // The purchases list is static, so it is emptied before and after each test; otherwise one
        // test's purchases would be seen by the next test in the same JVM.
        BillingClient.purchases.clear();
        TestSupport.waitReady();
    }

    @After
    public void tearDown() {
        BillingClient.purchases.clear();
        TestSupport.stopWs(server);
    }

    @Test
    public void shopFromTheMenuShowsTheProductPriceAndBuyButton() {
        ShopAC shop = shopFromMenu(ShopAC.class);
        assertEquals("Versión completa", text(shop, R.id.tvTitle));
        assertEquals("Obras, comprobaciones e informes sin límites.", text(shop, R.id.tvDescription));
        // The price is the formatted text shown by the shop before anything is owned, and the buy
        // button stays visible.
        assertEquals("4,99 €", text(shop, R.id.tvPrice));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.btnComprar).getVisibility());
    }

    @Test
    public void shopShowsOwnedOrIncludedWithoutBuyButton() {
        App.getInstance().setFullVersionIAP(true, "t");
        ShopAC shop = openShop(ShopAC.class);
        assertEquals("comprado", text(shop, R.id.tvPrice));
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.btnComprar).getVisibility());

        App.getInstance().setFullVersionIAP(false, null);
        // 30L * 86400000 is 30 days in milliseconds, so this session expires a month from now;
        // with the purchase flag cleared, the shop must report the version as included by this
        // session, not as bought.
        App.getInstance().setSession(new CE_Session("ana@obra.es", "pw", "Basic x", new Date(System.currentTimeMillis() + 30L * 86400000), true));
        shop = openShop(ShopAC.class);
        assertEquals("Incluído", text(shop, R.id.tvPrice));
        assertEquals(View.INVISIBLE, shop.findViewById(R.id.btnComprar).getVisibility());
        assertFalse(App.getInstance().inRestrictedMode());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletsOpenTheShopDialog() {
        // The sw720dp qualifier selects tablet resources, and on them the menu's shop button must
        // start ShopACDlg rather than ShopAC.
        ShopAC shop = shopFromMenu(ShopACDlg.class);
        assertEquals("4,99 €", text(shop, R.id.tvPrice));
    }

    @Test
    public void buyRunsTheBillingFlowAndAPurchaseTurnsTheShopToOwned() throws Exception {
        ShopAC shop = openShop(ShopAC.class);
        // The first click runs with an empty purchases list, so the billing flow ends without a
        // purchase and the app must stay restricted with the price unchanged.
        shop.findViewById(R.id.btnComprar).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.getInstance().inRestrictedMode());
        assertEquals("4,99 €", text(shop, R.id.tvPrice));

        // After a FULL purchase is seeded, the second click must record the full version, lift the
        // restriction and acknowledge that same purchase object.
        BillingClient.purchases.add(purchase(FULL, 1));
        shop.findViewById(R.id.btnComprar).performClick();
        TestSupport.idleUntil(() -> text(shop, R.id.tvPrice).equals("comprado"));
        assertTrue(App.getInstance().hasFullVersionIAP());
        assertFalse(App.getInstance().inRestrictedMode());
        assertTrue(BillingClient.purchases.get(0).isAcknowledged());
        // The button is hidden after the price text changes, so it is polled for separately
        // instead of being asserted right away.
        TestSupport.idleUntil(() -> shop.findViewById(R.id.btnComprar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void splashRecordsAnOwnedFullVersion() throws Exception {
        BillingClient.purchases.add(purchase(FULL, 1));
        splash();
        assertTrue(App.getInstance().hasFullVersionIAP());
        assertFalse(App.getInstance().inRestrictedMode());
    }

    @Test
    public void splashIgnoresPendingAndOtherPurchases() throws Exception {
        // With purchase state 4 on FULL and state 1 on a different product id, neither purchase
        // may count as the full version.
        BillingClient.purchases.add(purchase(FULL, 4));
        BillingClient.purchases.add(purchase("es.bralevan.controledificaciones.otro", 1));
        splash();
        assertFalse(App.getInstance().hasFullVersionIAP());
        assertTrue(App.getInstance().inRestrictedMode());
    }

    @Test
    public void restrictedAllowsOneObraAndComprarOpensTheShop() {
        newObra("Casa Sur");
        TabsFrameAC tabs = tabs(1);
        ListView obras = loadedList(tabs, "1");
        // Edit mode is switched on, which makes the last row of the obras list the one that adds a
        // new obra; with "Casa Sur" already saved, that row must hit the one-obra limit.
        shadowOf(tabs).clickMenuItem(R.id.edit);
        obras.performItemClick(null, obras.getAdapter().getCount() - 1, 0);
        AlertDialog alert = alert("Necesita la versión completa de la aplicación para poder definir más de una obra");
        // The alert's positive button leads to MainMenu, and MainMenu, when started with that
        // intent, must go straight on to ShopAC.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent main = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), main.getComponent().getClassName());
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, main).setup().get();
        assertEquals(ShopAC.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restrictedObraShowsOnlyTheUnrestrictedCapitulos() {
        newObra("Casa Sur");
        TabsFrameAC tabs = openObraCapitulos();
        alert("Sólo se muestran los dos primeros capítulos de la base de datos. Necesita la versión completa de la aplicación para poder usar el resto.");
        GOCapitulosF f = (GOCapitulosF) top(tabs);
        // Row 0 of the list is a header, so the count minus headers gives the data rows, and rows
        // 1 and 2 must hold the first two capítulos of the catalogue in order.
        assertEquals(2, f.theList().getAdapter().getCount() - f.theList().getHeaderViewsCount());
        assertEquals(capitulo.allCapitulos().get(0).titulo, ((capitulo) f.theList().getItemAtPosition(1)).titulo);
        assertEquals(capitulo.allCapitulos().get(1).titulo, ((capitulo) f.theList().getItemAtPosition(2)).titulo);
    }

    @Test
    public void restrictedObraTakesFiveChecks() {
        obra o = newObra("Casa Sur");
        // five checks elsewhere in the obra (a control of the third capítulo)
        control other = null;
        // The last control whose capítulo is the third one is used, so the five checks lie outside
        // the two capítulos shown in restricted mode; the limit must therefore count every check
        // of the obra.
        for (control c : control.allControles())
            if (c.subcapitulo.capitulo.id == capitulo.allCapitulos().get(2).id) other = c;
        for (int i = 0; i < 5; i++) {
            check c = new check(App.getInstance().getDbManager().getTableDef(DbManager.TB_CHECK));
            c.obra = o;
            c.control = other;
            c.subcapitulo = other.subcapitulo;
            c.capitulo = other.subcapitulo.capitulo;
            c.fecha = "01/02/2025";
            c.prid = App.getInstance().getValidFilename();
            c.save(App.getInstance().getDbManager().getWritableDatabase());
        }
        TabsFrameAC tabs = openObraCapitulos();
        // Each pass clicks row 1, the first data row under the header, going from capítulos to
        // subcapítulos to controles and finally to the checks list.
        for (int level = 0; level < 3; level++) { // capítulo, subcapítulo, control
            ListView l = ((EditableLF) top(tabs)).theList();
            l.performItemClick(null, 1, 0);
            ShadowLooper.idleMainLooper();
        }
        GOChecksF checks = (GOChecksF) top(tabs);
        ListView l = checks.theList();
        l.performItemClick(null, l.getAdapter().getCount() - 1, 0); // "Nuevo check"
        alert("Necesita la versión completa de la aplicación para poder efectuar más de 5 checks");
        // The limit alert must leave the checks list on top instead of opening a new check.
        assertTrue(top(tabs) instanceof GOChecksF);
    }

    @Test
    public void restrictedCatalogueIsReadOnlyWithItsControlsClosed() {
        TabsFrameAC tabs = tabs(0);
        ListView caps = loadedList(tabs, "0");
        // In restricted mode the catalogue tab must offer no edit item in its options menu.
        assertNull(shadowOf(tabs).getOptionsMenu().findItem(R.id.edit));
        caps.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        BDSubcapitulosF subs = (BDSubcapitulosF) top(tabs);
        // The menu is rebuilt and the looper idled so that the second assertion checks the menu as
        // it stands for the subcapítulos fragment.
        tabs.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(tabs).getOptionsMenu().findItem(R.id.edit));
        subs.theList().performItemClick(null, 1, 0);
        alert("Necesita la versión completa de la aplicación para poder ver los puntos de control");
        // Tapping a subcapítulo must show the alert and stay on that fragment instead of opening
        // its controls.
        assertTrue(top(tabs) instanceof BDSubcapitulosF);
    }

    @Test
    public void restrictedReportHasItsSwitchesDisabled() {
        newObra("Casa Sur");
        TabsFrameAC tabs = tabs(2);
        loadedList(tabs, "2").performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        View v = ((GIConfInformeF) top(tabs)).getView();
        alert("Necesita la versión completa de la aplicación para poder modificar las opciones de los informes");
        // Every report option switch must be disabled while the limit alert is shown.
        for (int id : new int[] {R.id.swItemsSinChecks, R.id.swNotasDeTexto, R.id.swNotasDeVoz, R.id.swFotografias, R.id.swRecibidos})
            assertFalse(v.findViewById(id).isEnabled());
    }

    @Test
    public void theFullVersionLiftsTheLimits() {
        App.getInstance().setFullVersionIAP(true, "t");
        newObra("Casa Sur");
        TabsFrameAC tabs = openObraCapitulos();
        // No alert may appear, and the list must hold every capítulo of the catalogue rather than
        // two.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ListView l = ((GOCapitulosF) top(tabs)).theList();
        assertEquals(capitulo.allCapitulos().size(), l.getAdapter().getCount() - l.getHeaderViewsCount());

        TabsFrameAC bd = tabs(0);
        loadedList(bd, "0");
        assertNotNull(shadowOf(bd).getOptionsMenu().findItem(R.id.edit));
    }

    //
    // helpers
    //

    static Purchase purchase(String product, int state) throws Exception {
        // Builds the purchase from its JSON: the token is "tok-" plus the product id, the state is
        // passed as given, and it starts unacknowledged so that tests can check that buying
        // acknowledges it.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"tok-" + product + "\",\"purchaseState\":" + state + ",\"acknowledged\":false}", "sig");
    }

    static void splash() {
        SplashAC splash = Robolectric.buildActivity(SplashAC.class).setup().get();
        // The continue button becoming visible marks the end of the splash's startup work,
        // including its purchase check, so the assertions that follow see its result.
        TestSupport.idleUntil(() -> splash.findViewById(R.id.btnContinuar).getVisibility() == View.VISIBLE);
    }

    static String text(Activity ac, int id) {
        return ((TextView) ac.findViewById(id)).getText().toString();
    }

    <T extends ShopAC> T shopFromMenu(Class<T> cls) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btnTienda).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Checks that the menu's shop button targets the expected class, then builds that activity
        // from the same intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T shop = Robolectric.buildActivity(cls, intent).setup().get();
        // The price text is empty right after setup and filled later, so the test idles until it
        // has text before reading the shop's views.
        TestSupport.idleUntil(() -> text(shop, R.id.tvPrice).length() > 0);
        return shop;
    }

    <T extends ShopAC> T openShop(Class<T> cls) {
        T shop = Robolectric.buildActivity(cls).setup().get();
        TestSupport.idleUntil(() -> text(shop, R.id.tvPrice).length() > 0);
        return shop;
    }

    static obra newObra(String nombre) {
        obra o = new obra(App.getInstance().getDbManager().getTableDef(DbManager.TB_OBRA));
        o.nombre = nombre;
        // The uuid is derived from the name, so "Casa Sur" is saved with the uuid "uuid-Casa Sur".
        o.uuid = "uuid-" + nombre;
        o.save(App.getInstance().getDbManager().getWritableDatabase());
        return o;
    }

    static TabsFrameAC tabs(int idx) {
        return Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", idx)).setup().get();
    }

    static Fragment top(TabsFrameAC tabs) {
        // Idling first lets any pending fragment transaction commit, so the fragment returned is
        // the one that a click just opened.
        ShadowLooper.idleMainLooper();
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Obras tab, the obra's row, then its Checks button. */
    static TabsFrameAC openObraCapitulos() {
        TabsFrameAC tabs = tabs(1);
        // Row 0 is the first obra in the list; tests using this helper save one obra first, so
        // that row is theirs.
        loadedList(tabs, "1").performItemClick(null, 0, 0);
        assertTrue(top(tabs) instanceof GOObraMenuF);
        tabs.findViewById(R.id.btnChecks).performClick();
        assertTrue(top(tabs) instanceof GOCapitulosF);
        return tabs;
    }

    /** The latest alert shows that message; it is returned open. */
    static AlertDialog alert(String message) {
        // The looper is idled so that a dialog posted by the last action is already shown before
        // the latest alert is read and its message compared.
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }
}
