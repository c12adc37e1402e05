/*
 * Robolectric tests of the app's start: the data seeded on a fresh install, the schema upgrade
 * from each older version, and where the splash's Continue button leads with and without a stored
 * session. The tests share the App instance and its DbManager. The data tests first wait for
 * App.isReady() through TestSupport before they read or write. continueFromSplash drives the
 * splash until Continue shows, taps it and returns the intent the splash started.
 */
package es.bralevan.controledificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.dao.tag;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.uac.LoginAC;
import es.bralevan.controledificaciones.vcs.MainMenu;
import es.bralevan.controledificaciones.vcs.SplashAC;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallCreatesAndSeedsTheDatabase() {
        // The database start runs off the main thread, and the queries below need it finished.
        TestSupport.waitReady();
        List<capitulo> caps = capitulo.allCapitulos();
        assertTrue(caps.size() >= 2);
        subcapitulo sub = subcapitulo.allSubcapitulos().get(0);
        // A subcapitulo's uid is the MD5 of its capitulo's title and its own title joined by "|".
        // A control's uid adds its descripcion as a third part.
        assertEquals(Utils.md5(sub.capitulo.titulo + "|" + sub.titulo), sub.uid);
        control ctl = control.allControles().get(0);
        assertEquals(Utils.md5(ctl.subcapitulo.capitulo.titulo + "|" + ctl.subcapitulo.titulo + "|" + ctl.descripcion), ctl.uid);
        assertEquals(tag.TAG_UID_OBRA_ACABADA, tag.getTagFromNumber(tag.TAG_NUMBER_OBRA_ACABADA).uid);
    }

    /**
     * The database is taken back to each older version's tables (what the next versions add is
     * removed) and the app's start opens it: every current column is there, the obra is kept and
     * a check can be saved for it.
     */
    @Test
    public void startUpgradesEachOldVersionToTheCurrentTables() throws Exception {
        TestSupport.waitReady();
        App app = App.getInstance();
        DbManager dbm = app.getDbManager();
        // One obra is saved before any downgrade, and each round checks that it is still the only
        // obra.
        obra o = new obra(dbm.getTableDef(DbManager.TB_OBRA));
        o.nombre = "Antigua";
        o.save(dbm.getWritableDatabase());
        // added[15 - k] holds the statements that undo the upgrade from version k: index 0 is
        // version 15 and index 5 is version 10, and the entry for 12 is empty.
        String[][] added = { // by version 15 down to 10: what the upgrade from it adds
                {"alter table tbObra drop column flags"},
                {"drop table tbRecibido", "drop table tbTag"},
                {"alter table tbObra drop column coordenadas"}, {},
                {"alter table tbCapitulo drop column uid", "alter table tbSubcapitulo drop column uid", "alter table tbControl drop column uid"},
                {"alter table tbCapitulo drop column flags", "alter table tbSubcapitulo drop column flags", "alter table tbControl drop column flags",
                        "alter table tbObra drop column nombre_inicial", "alter table tbObra drop column backedup_date", "alter table tbObra drop column creation_date",
                        "alter table tbObra drop column owner", "alter table tbObra drop column update_date", "alter table tbObra drop column uuid",
                        "alter table tbFoto drop column dbuploaded", "alter table tbNotavoz drop column dbuploaded"}};
        // The field is static, since it is set with a null target. The finally block resets it to
        // DB_VERSION_16 so that it keeps no value from these rounds once the test ends.
        java.lang.reflect.Field from = DbManager.class.getDeclaredField("preUpgradeVersion");
        from.setAccessible(true);
        try {
            for (int v = 15; v >= 10; v--) {
                SQLiteDatabase db = dbm.getWritableDatabase();
                // The drops add up across versions. For v = 13, the rows for 15, 14 and 13 run,
                // which undoes every upgrade from 13 onwards. Each round starts from the full
                // current schema, because the previous round's reopen upgraded it.
                for (int k = 15; k >= v; k--)
                    for (String sql : added[15 - k])
                        db.execSQL(sql);
                // The stored version is set to v so that the reopen treats the file as a version-v
                // database.
                db.setVersion(v);
                dbm.close();
                app.openDatabase();
                db = dbm.getWritableDatabase();
                // Each table is queried for every column its current definition names, so a column
                // the upgrade did not restore makes the query fail.
                for (String t : new String[]{"tbObra", "tbCapitulo", "tbSubcapitulo", "tbControl", "tbCheck", "tbFoto", "tbNotavoz", "tbDocumento", "tbRecibido", "tbTag", "tbAgente"})
                    db.query(t, dbm.getTableDef(t).getFieldNames(false), null, null, null, null, null).close();
                assertEquals("from " + v, 1, obra.allObras().size());
                // tbTag is dropped for versions 14 and below, and it must come back with exactly 4
                // rows.
                assertEquals(4, android.database.DatabaseUtils.queryNumEntries(db, "tbTag"));
                control ctl = control.allControles().get(0);
                check c = new check(dbm.getTableDef(DbManager.TB_CHECK));
                c.obra = obra.allObras().get(0);
                c.control = ctl;
                c.subcapitulo = ctl.subcapitulo;
                c.capitulo = ctl.subcapitulo.capitulo;
                c.fecha = "01/03/2024";
                // Each round's check gets its own prid, from P15 down to P10.
                c.prid = "P" + v;
                // save must return true, which shows that tbCheck and the tables it refers to take
                // a full row after the upgrade.
                assertTrue("from " + v, c.save(db));
            }
        } finally {
            from.set(null, DbManager.DB_VERSION_16);
        }
    }

    @Test
    public void continueOpensLoginWithoutSession() {
        // No session is stored here, so Continue leads to the login screen.
        assertEquals(LoginAC.class.getName(), continueFromSplash().getComponent().getClassName());
    }

    @Test
    public void continueOpensMainMenuWithValidSession() {
        // The session is stored before the splash is built, so Continue takes the signed-in path
        // to the main menu.
        TestSupport.signIn("ana@obra.es", "secreta");
        assertEquals(MainMenu.class.getName(), continueFromSplash().getComponent().getClassName());
    }

    /**
     * Builds the splash, waits until Continue is visible, taps it and returns the intent of the
     * activity it started. The tap must also finish the splash.
     */
    Intent continueFromSplash() {
        SplashAC splash = Robolectric.buildActivity(SplashAC.class).setup().get();
        View cont = splash.findViewById(R.id.btnContinuar);
        TestSupport.idleUntil(() -> cont.getVisibility() == View.VISIBLE);
        cont.performClick();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
