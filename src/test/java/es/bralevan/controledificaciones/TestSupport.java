package es.bralevan.controledificaciones;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.os.Looper;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.model.CE_Session;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.MainMenu;
import es.bralevan.controledificaciones.vcs.SplitFrameAC;
import es.bralevan.controledificaciones.vcs.go.GONewMainF;
import es.bralevan.controledificaciones.vcs.go.GOObraMenuF;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ws.WsServer;

/**
 * Waits for work the app does on other threads (database start, web service answers), running the
 * main looper meanwhile.
 */
public class TestSupport {
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue("condition not reached", done.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab's root list once it is filled and enabled. */
    public static ListView loadedList(TabsFrameAC tabs, String tag) {
        EditableLF f = (EditableLF) tabs.getFragmentManager().findFragmentByTag(tag);
        idleUntil(() -> f.theList() != null && f.theList().getAdapter() != null && f.theList().getAdapter().getCount() > 0 && f.theList().isEnabled());
        return f.theList();
    }

    /**
     * Taps a button of the main menu and starts the screen it opens: the tabs, or on a tablet the
     * split screen or a dialog.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openFromMenu(int button) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(button).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        shadowOf(menu).getNextStartedActivityForResult(); // the same start, also kept as one for a result
        try {
            T ac = Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
            idle();
            return ac;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Obras from the main menu, then a tap on the first obra once the list is loaded: that obra's
     * menu.
     */
    public static GOObraMenuF openObraMenu() {
        Activity ac = openFromMenu(R.id.btnObras);
        GONewMainF main = (GONewMainF) ac.getFragmentManager().findFragmentById(ac instanceof SplitFrameAC ? R.id.master : R.id.fragment_container);
        idleUntil(() -> main.getView().findViewById(R.id.pbProgress).getVisibility() != View.VISIBLE
                && main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
        ListView lv = main.getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        idle();
        return (GOObraMenuF) opened(ac);
    }

    /**
     * The fragment opened last: the phone screen (TabsFrameAC) shows one pane, a tablet's
     * (SplitFrameAC) a master and this detail.
     */
    public static Fragment opened(Activity ac) {
        return ac.getFragmentManager().findFragmentById(ac instanceof SplitFrameAC ? R.id.detail : R.id.fragment_container);
    }

    /** The button that the split screen shows for this action, over the detail pane first. */
    public static View splitButton(Activity ac, int action) {
        idle();
        for (int id : new int[]{R.id.rightMenuButton, R.id.rightMenuButton2, R.id.leftMenuButton1, R.id.leftMenuButton2}) {
            View b = ac.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && ((DummyMenu.DummyMenuItem) b.getTag()).action_id == action)
                return b;
        }
        throw new AssertionError("no button for " + action);
    }

    /** An agente of o, saved without stamping o's update date. */
    public static agente addAgente(obra o, String nombre, String email) {
        DbManager dbm = App.getInstance().getDbManager();
        agente a = new agente(dbm.getTableDef(DbManager.TB_AGENTE));
        a.obra = o;
        a.nombre = nombre;
        a.email = email;
        a.saveWithSetDirty(dbm.getWritableDatabase(), false);
        return a;
    }

    /** List position of the row showing the item with this id. */
    public static int position(ListFragment f, long id) {
        for (int i = 0; i < f.getListAdapter().getCount(); i++)
            if (((basedao) f.getListAdapter().getItem(i)).id == id)
                return i + f.getListView().getHeaderViewsCount();
        throw new AssertionError("no row " + id);
    }

    /**
     * Starts the web-service stand-in with its data in dir and points WS at it.
     */
    public static WsServer startWs(File dir) throws IOException {
        WsServer server = WsServer.start(0, dir);
        System.setProperty("ws.protocol", "http");
        System.setProperty("ws.host", "127.0.0.1:" + server.port());
        return server;
    }

    public static void stopWs(WsServer server) {
        server.stop();
        System.clearProperty("ws.protocol");
        System.clearProperty("ws.host");
    }

    /**
     * Stores a session valid for 30 days, with the Basic token the web service checks.
     */
    public static void signIn(String login, String password) {
        String token = "Basic " + java.util.Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
        App.getInstance().setSession(new CE_Session(login, password, token,
                new Date(System.currentTimeMillis() + 30L * 86400000), false));
    }

    public static void waitReady() {
        idleUntil(() -> App.getInstance().isReady());
    }

    /**
     * Runs the main looper through ms of clock time in small steps. DragSortListView animates
     * (drop, remove, drag scroll) by re-posting itself until the clock moves, which idle() never
     * does.
     */
    public static void runFor(long ms) {
        for (long t = 0; t < ms; t += 5) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            for (int k = 0; k < 20; k++)
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Forgets the folders that StorageManager and FileProvider keep for the whole process, since
     * each test has its own.
     */
    public static void forgetStorageFolders() throws ReflectiveOperationException {
        java.lang.reflect.Field manager = StorageManager.class.getDeclaredField("the_manager");
        manager.setAccessible(true);
        manager.set(null, null);
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
