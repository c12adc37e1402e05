/*
 * Exercises account registration, confirmation, login, logout and the notifications list end to
 * end under Robolectric, against a WsServer that each test starts in its own temporary folder and
 * stops afterwards. Tests drive the real activities by typing into fields and clicking buttons,
 * then wait with TestSupport.idleUntil until the web-service reply shows in the UI or in App's
 * session. The server side is checked through WsServer itself (confirmation codes, added users)
 * and through the JSON files it keeps under the folder, and notifications are seeded by writing
 * its notifications.json. Qualifier configurations select the tablet dialog variants, and one test
 * swaps in a bare HTTP server to check replies the client must reject.
 */
package es.bralevan.controledificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.bralevan.controledificaciones.model.CE_Session;
import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.uac.AccountConfirmationAC;
import es.bralevan.controledificaciones.uac.AccountConfirmationDlg;
import es.bralevan.controledificaciones.uac.LoginAC;
import es.bralevan.controledificaciones.uac.LoginACDlg;
import es.bralevan.controledificaciones.uac.RegistroAC;
import es.bralevan.controledificaciones.uac.RegistroACDlg;
import es.bralevan.controledificaciones.vcs.MainMenu;
import es.bralevan.controledificaciones.vcs.SplashAC;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.gn.GNNotificationsF;
import es.bralevan.controledificaciones.vcs.gn.NotificationsAC;
import es.bralevan.controledificaciones.vcs.gn.NotificationsACDlg;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ws.WsServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * A new temporary folder per test holds the server's data files, so users, codes and
     * notifications from one test do not carry into the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    WsServer server;

    @Before
    public void startServer() throws Exception {
        // The server keeps its files under the "ws" subfolder, which the tests read and write by
        // that path; waitReady runs before any test touches the app.
        server = TestSupport.startWs(tmp.newFolder("ws"));
        TestSupport.waitReady();
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next one can start its own server.
        TestSupport.stopWs(server);
    }

    @Test
    public void registerSendsTheFormAndOpensConfirmationWithTheEmail() throws Exception {
        Intent confirm = register(RegistroAC.class, "Ana@Obra.es");
        assertEquals(AccountConfirmationAC.class.getName(), confirm.getComponent().getClassName());
        assertEquals("Ana@Obra.es", confirm.getStringExtra("email"));
        assertNotNull(server.lastConfirmationCode("ana@obra.es"));
        // Reads the pending account straight from the server's users.json to check every field the
        // form sent.
        JSONObject pending = new JSONObject(new String(Files.readAllBytes(new File(tmp.getRoot(), "ws/users.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("ana@obra.es");
        // One joined string checks all five fields at once; "Luis Gómez 12345678Z" come from the
        // register helper, "pw1" from fillRegistro, and active stays false until the code is
        // confirmed.
        assertEquals("Luis Gómez 12345678Z pw1 false", pending.getString("name") + " " + pending.getString("surname") + " "
                + pending.getString("DNI") + " " + pending.getString("password") + " " + pending.getBoolean("active"));
    }

    @Test
    public void registerRefusesAnInvalidFormAndShowsTheServersRefusal() throws Exception {
        RegistroAC reg = Robolectric.buildActivity(RegistroAC.class).setup().get();
        // Each case breaks one rule while the rest of the form is valid; clickAndRead returns the
        // message shown right after the click.
        fillRegistro(reg, "", "ana@obra.es", "pw", "pw");
        assertEquals("Debe especificar su nombre", clickAndRead(reg, R.id.btAceptar));
        fillRegistro(reg, "Ana", "ana@obra", "pw", "pw");
        assertEquals("Debe especificar una dirección de email válida", clickAndRead(reg, R.id.btAceptar));
        fillRegistro(reg, "Ana", "ana@obra.es", "", "");
        assertEquals("Debe especificar una contraseña", clickAndRead(reg, R.id.btAceptar));
        fillRegistro(reg, "Ana", "ana@obra.es", "pw", "px");
        assertEquals("Las contraseñas no coinciden", clickAndRead(reg, R.id.btAceptar));
        // No confirmation code was issued, so none of the four invalid forms reached the server.
        assertNull(server.lastConfirmationCode("ana@obra.es"));

        // With the email already registered, the form passes its own checks and the refusal comes
        // from the server.
        server.addUser("ana@obra.es", "pw");
        fillRegistro(reg, "Ana", "ana@obra.es", "pw", "pw");
        TextView msg = reg.findViewById(R.id.tvMsg);
        // Clearing the message first makes the wait below end on the server's reply, not on the
        // text left by the last validation.
        msg.setText("");
        clickAndRead(reg, R.id.btAceptar);
        TestSupport.idleUntil(() -> msg.getText().length() > 0);
        assertEquals("Ya existe una cuenta con ese email", msg.getText().toString());
        // A refused registration opens no confirmation screen.
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void confirmWithTheIssuedCodeActivatesTheAccount() throws Exception {
        // The registration activity is kept so the confirmation screen's result can be delivered
        // back to it below.
        RegistroAC reg = Robolectric.buildActivity(RegistroAC.class).setup().get();
        Intent intent = register(reg, "luis@obra.es");
        AccountConfirmationAC conf = Robolectric.buildActivity(AccountConfirmationAC.class, intent).setup().get();
        // The confirmation screen fills its email field from the intent's extra.
        assertEquals("luis@obra.es", ((EditText) conf.findViewById(R.id.etEmail)).getText().toString());
        TextView msg = conf.findViewById(R.id.tvMsg);

        type(conf, R.id.etCode, "bad");
        conf.findViewById(R.id.btAceptar).performClick();
        TestSupport.idleUntil(() -> msg.getText().length() > 0);
        assertEquals("Código de confirmación incorrecto", msg.getText().toString());
        // A wrong code leaves the screen open for another try.
        assertFalse(conf.isFinishing());

        // The code the server issued for this email is the one that activates the account.
        type(conf, R.id.etCode, server.lastConfirmationCode("luis@obra.es"));
        conf.findViewById(R.id.btAceptar).performClick();
        TestSupport.idleUntil(conf::isFinishing);
        assertTrue(msg.getText().toString().startsWith("Registro confirmado"));
        // Passes the confirmation screen's result code back to the registration screen as its
        // activity result, which makes that screen finish too.
        shadowOf(reg).receiveResult(intent, shadowOf(conf).getResultCode(), null);
        assertTrue(reg.isFinishing());
        // the account is active: it logs in
        assertTrue(login(Robolectric.buildActivity(LoginAC.class).setup().get(), "luis@obra.es", "pw1").isValid());
    }

    @Test
    public void loginStoresTheSessionContinuesToTheMenuAndLogsOut() throws Exception {
        server.addUser("ana@obra.es", "secreta");
        LoginAC login = Robolectric.buildActivity(LoginAC.class).setup().get();
        // The email is typed with a capital letter; the session's username comes back lower-cased.
        CE_Session s = login(login, "Ana@obra.es", "secreta");
        assertTrue(s.isValid());
        assertFalse(s.esMutualista());
        assertEquals("ana@obra.es", App.getInstance().usernameOrNull());
        assertEquals("Sesión iniciada correctamente", ((TextView) login.findViewById(R.id.tvMsg)).getText().toString());
        // Once logged in, the login button turns into the logout button.
        assertEquals("Cerrar Sesión", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
        login.findViewById(R.id.btnContinue).performClick();
        // Continue opens the main menu and closes the login screen.
        assertEquals(MainMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Cuenta from the menu: the screen opens logged in and goes back to the menu
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btnCuenta).performClick();
        Intent account = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginAC.class.getName(), account.getComponent().getClassName());
        // Opened from the menu while logged in, the login screen locks the email field.
        LoginAC again = Robolectric.buildActivity(LoginAC.class, account).setup().get();
        assertFalse(again.findViewById(R.id.etEmail).isEnabled());
        // The button, now labelled "Cerrar Sesión", logs out: the session is cleared both in App
        // and in the stored preferences.
        again.findViewById(R.id.btnLogin).performClick();
        assertNull(App.getInstance().getSession());
        assertNull(CE_Session.fromUserDefaults());
        assertEquals("Iniciar sesión", ((Button) again.findViewById(R.id.btnLogin)).getText().toString());
        assertTrue(again.findViewById(R.id.etEmail).isEnabled());
        again.findViewById(R.id.btnContinue).performClick();
        // After logging out, Continue starts no activity and just closes the screen.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginRefusalsShowTheServersMessage() throws Exception {
        server.addUser("ana@obra.es", "secreta");
        LoginAC login = Robolectric.buildActivity(LoginAC.class).setup().get();
        TextView msg = login.findViewById(R.id.tvMsg);
        type(login, R.id.etEmail, "ana@obra.es");
        // A wrong password for an existing user.
        type(login, R.id.etPassword, "otra");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.idleUntil(() -> msg.getText().toString().equals("Usuario o contraseña incorrectos"));
        assertNull(App.getInstance().getSession());
        // tapped again while the refusal shows: the second refusal shows too
        msg.setText("");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.idleUntil(() -> msg.getText().length() > 0);
        // 400 ms after the second refusal appears, the message is still visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, msg.getVisibility());
        // After 3 more seconds the password field is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(login.findViewById(R.id.etPassword).isEnabled());

        // a registered but unconfirmed account
        register(RegistroAC.class, "luis@obra.es");
        type(login, R.id.etEmail, "luis@obra.es");
        type(login, R.id.etPassword, "pw1");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.idleUntil(() -> msg.getText().toString().startsWith("La cuenta no está confirmada"));
        assertNull(App.getInstance().getSession());
    }

    @Test
    public void loginRepliesWithoutSessionOrLicenceAndNetworkErrorsFailOnTheMainThread() throws Exception {
        // A thread-safe list, since the callback may add to it from a thread other than the main
        // one, which it records as "worker".
        List<String> failures = new CopyOnWriteArrayList<>();
        // Records "session" if a reply is accepted, and on failure records which thread the
        // callback ran on.
        WS.WSRunnableObj failed = new WS.WSRunnableObj() {
            public void onComplete(Object session, Response response) {
                failures.add("session");
            }

            public void onFailure(int code, String message, Response response) {
                failures.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker");
            }
        };
        // a reply with no session cookie, then one with the cookie but no "mutualista"
        for (String cookie : new String[]{"other=1", "sessionid=s1; Max-Age=600; Path=/"}) {
            // Port 0 lets the system pick a free port; this bare server answers every /ws/ request
            // the same way, whatever the path or credentials.
            HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            bare.createContext("/ws/", ex -> {
                ex.getResponseHeaders().add("Set-Cookie", cookie);
                // 11 is the byte length of the body {"error":0}, which carries no "mutualista"
                // field.
                ex.sendResponseHeaders(200, 11);
                ex.getResponseBody().write("{\"error\":0}".getBytes());
                ex.close();
            });
            bare.start();
            // Points the next CE_login at the bare server's port.
            System.setProperty("ws.host", "127.0.0.1:" + bare.getAddress().getPort());
            new WS().CE_login("ana@obra.es", "secreta", failed);
            // Counting before the wait makes it end on this call's callback, not on an earlier
            // one.
            int n = failures.size();
            TestSupport.idleUntil(() -> failures.size() > n);
            // The stopped server leaves ws.host on a port that no longer answers, which the third
            // call below relies on.
            bare.stop(0);
        }
        // no server answers there any more
        new WS().CE_login("ana@obra.es", "secreta", failed);
        // Two rejected replies plus the connection failure make three failures.
        TestSupport.idleUntil(() -> failures.size() == 3);
        // All three came to onFailure on the main thread, and none was taken as a session.
        assertEquals("[main, main, main]", failures.toString());
    }

    @Test
    public void splashAfterLoginGoesStraightToTheMenu() throws Exception {
        server.addUser("ana@obra.es", "secreta");
        login(Robolectric.buildActivity(LoginAC.class).setup().get(), "ana@obra.es", "secreta");
        // The password is not kept as any value in the app's preferences.
        assertFalse(App.getInstance().getSharedPreferences("ControlEdificaciones.main", 0).getAll().containsValue("secreta"));
        // a restart reads the session back from the preferences, as App.onCreate does
        App.getInstance().setSession(CE_Session.fromUserDefaults());
        // The session read back from the preferences is still valid.
        assertTrue(App.getInstance().isValidSession());
        SplashAC splash = Robolectric.buildActivity(SplashAC.class).setup().get();
        View cont = splash.findViewById(R.id.btnContinuar);
        // Waits until the splash shows its continue button before tapping it.
        TestSupport.idleUntil(() -> cont.getVisibility() == View.VISIBLE);
        cont.performClick();
        assertEquals(MainMenu.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The sw720dp qualifier makes this a tablet configuration, where the menu's Cuenta button
     * opens LoginACDlg and registration leads to the dialog variants.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void tabletsOpenTheDialogVariants() throws Exception {
        server.addUser("ana@obra.es", "secreta");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btnCuenta).performClick();
        Intent account = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginACDlg.class.getName(), account.getComponent().getClassName());
        LoginACDlg login = Robolectric.buildActivity(LoginACDlg.class, account).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegistroACDlg.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The helper accepts RegistroACDlg because it extends RegistroAC; on the tablet,
        // registration leads to AccountConfirmationDlg.
        assertEquals(AccountConfirmationDlg.class.getName(), register(RegistroACDlg.class, "luis@obra.es").getComponent().getClassName());
        // LoginACDlg is a LoginAC, so the same login helper works on it.
        assertTrue(login(login, "ana@obra.es", "secreta").isValid());
        login.findViewById(R.id.btnContinue).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void notificationsFromTheMenuListTheServersNotifications() throws Exception {
        // Seeds the server's notifications before logging in and opening the list.
        writeNotifications();
        loggedIn();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btnNotificaciones).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(NotificationsAC.class.getName(), intent.getComponent().getClassName());
        NotificationsAC ac = Robolectric.buildActivity(NotificationsAC.class, intent).setup().get();
        // The notifications list lives in the fragment placed in fragmentContainerView3.
        GNNotificationsF f = (GNNotificationsF) ac.getFragmentManager().findFragmentById(R.id.fragmentContainerView3);
        ListView list = f.theList();
        // Waits for the load to fill the adapter with all three seeded notifications.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        assertEquals("Notificaciones", ac.getActionBar().getTitle());
        View red = row(list, "Aviso rojo por viento");
        TextView title = red.findViewById(R.id.title);
        // The red warning's title background is the app's red colour.
        assertEquals(ac.getResources().getColor(R.color.colorRojo), ((ColorDrawable) title.getBackground()).getColor());
        assertEquals("Rachas de 90 km/h", ((TextView) red.findViewById(R.id.message)).getText().toString());
        assertNotNull(row(list, "Aviso amarillo por lluvia"));
        // From the main menu the list is not filtered by obra, so the other obra's notice appears
        // too.
        assertNotNull(row(list, "Aviso de otra obra"));
    }

    /**
     * The qualifiers make a landscape tablet, on which the menu opens NotificationsACDlg as a
     * floating window.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletNotificationsOpenInTheirDialog() throws Exception {
        writeNotifications();
        loggedIn();
        NotificationsACDlg dlg = TestSupport.openFromMenu(R.id.btnNotificaciones);
        assertTrue(dlg.getWindow().isFloating());
        GNNotificationsF f = (GNNotificationsF) dlg.getFragmentManager().findFragmentById(R.id.fragmentContainerView3);
        TestSupport.idleUntil(() -> f.theList().getAdapter() != null && f.theList().getAdapter().getCount() >= 3);
        assertEquals("Notificaciones", dlg.getTitle());
    }

    @Test
    public void notificationsFromAnObraMenuListOnlyThatObras() throws Exception {
        writeNotifications();
        loggedIn();
        // Creates a local obra whose uuid, UUID-A, matches two seeded notifications: one written
        // in the same case and one as "uuid-a".
        obra o = new obra(App.getInstance().getDbManager().getTableDef(DbManager.TB_OBRA));
        o.nombre = "Casa Sur";
        o.uuid = "UUID-A";
        o.save(App.getInstance().getDbManager().getWritableDatabase());

        // Tab 1 lists the obras; tapping the first data row, past the headers, opens that obra's
        // menu.
        TabsFrameAC tabs = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 1)).setup().get();
        ListView obras = TestSupport.loadedList(tabs, "1");
        obras.performItemClick(null, obras.getHeaderViewsCount(), 0);
        // Waits until the obra's menu, which holds the notifications button, is shown.
        TestSupport.idleUntil(() -> tabs.findViewById(R.id.btnNotificaciones) != null);
        tabs.findViewById(R.id.btnNotificaciones).performClick();
        ShadowLooper.idleMainLooper();
        // The notifications fragment is found under the tab's tag "1".
        GNNotificationsF f = (GNNotificationsF) tabs.getFragmentManager().findFragmentByTag("1");
        TestSupport.idleUntil(() -> f.theList() != null && f.theList().getAdapter() != null && f.theList().getAdapter().getCount() >= 2);
        ListView list = f.theList();
        // The obra's list includes the "uuid-a" notice as well as the "UUID-A" one, so the uuid
        // match ignores case, while the UUID-B notice is left out.
        assertNotNull(row(list, "Aviso rojo por viento"));
        assertNotNull(row(list, "Aviso amarillo por lluvia"));
        assertNull(row(list, "Aviso de otra obra"));
    }

    //
    // helpers
    //

    void writeNotifications() throws Exception {
        // Each entry has a title, subtitle, message and the uuid of the obra it belongs to; the
        // first two name the same obra in different letter case.
        Files.write(new File(tmp.getRoot(), "ws/notifications.json").toPath(), ("["
                + "{\"title\":\"Aviso rojo por viento\",\"subtitle\":\"Hoy\",\"message\":\"Rachas de 90 km/h\",\"obra_uuid\":\"uuid-a\"},"
                + "{\"title\":\"Aviso amarillo por lluvia\",\"subtitle\":\"Mañana\",\"message\":\"30 l/m2\",\"obra_uuid\":\"UUID-A\"},"
                + "{\"title\":\"Aviso de otra obra\",\"subtitle\":\"Hoy\",\"message\":\"Nieve\",\"obra_uuid\":\"UUID-B\"}]").getBytes(StandardCharsets.UTF_8));
    }

    void loggedIn() throws Exception {
        // Adds a user and logs in through the real screen so App holds a valid session.
        server.addUser("ana@obra.es", "secreta");
        login(Robolectric.buildActivity(LoginAC.class).setup().get(), "ana@obra.es", "secreta");
    }

    /** The list row whose title is that text (built through the adapter), or null. */
    static View row(ListView list, String title) {
        // Builds each row with getView and no recycled view, so every item is checked, not only
        // the rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return v;
        }
        return null;
    }

    CE_Session login(LoginAC login, String email, String password) {
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        // Returns once App holds a session.
        TestSupport.idleUntil(() -> App.getInstance().getSession() != null);
        return App.getInstance().getSession();
    }

    Intent register(Class<? extends RegistroAC> cls, String email) throws Exception {
        return register(Robolectric.buildActivity(cls).setup().get(), email);
    }

    /** Fills and sends the registration form; returns the confirmation screen it opens. */
    Intent register(RegistroAC reg, String email) {
        // Apellidos and DNI are typed only here; fillRegistro then sets the name, email and both
        // passwords.
        type(reg, R.id.etNombre, "Luis");
        type(reg, R.id.etApellidos, "Gómez");
        type(reg, R.id.etDNI, "12345678Z");
        fillRegistro(reg, "Luis", email, "pw1", "pw1");
        reg.findViewById(R.id.btAceptar).performClick();
        TextView msg = reg.findViewById(R.id.tvMsg);
        // Waits for the success message before looking for the opened screen.
        TestSupport.idleUntil(() -> msg.getText().toString().equals("Registro solicitado correctamente"));
        // Advancing the main looper 3 s lets a delayed start of the confirmation screen run before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(reg).getNextStartedActivity();
    }

    void fillRegistro(RegistroAC reg, String nombre, String email, String pw, String pw2) {
        type(reg, R.id.etNombre, nombre);
        type(reg, R.id.etEmail, email);
        type(reg, R.id.etPassword, pw);
        type(reg, R.id.etPassword2, pw2);
    }

    String clickAndRead(Activity ac, int button) {
        ac.findViewById(button).performClick();
        // Runs pending main-looper tasks so the message set by the click is shown before it is
        // read.
        ShadowLooper.idleMainLooper();
        return ((TextView) ac.findViewById(R.id.tvMsg)).getText().toString();
    }

    /** Types into a field as a user does: the field takes the focus (Robolectric's getCurrentFocus is set by hand). */
    static void type(Activity ac, int id, String text) {
        EditText et = ac.findViewById(id);
        et.requestFocus();
        shadowOf(ac).setCurrentFocus(et);
        et.setText(text);
    }
}
