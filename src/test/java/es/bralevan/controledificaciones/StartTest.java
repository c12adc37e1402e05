package es.bralevan.controledificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.dao.tag;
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
        TestSupport.waitReady();
        List<capitulo> caps = capitulo.allCapitulos();
        assertTrue(caps.size() >= 2);
        subcapitulo sub = subcapitulo.allSubcapitulos().get(0);
        assertEquals(Utils.md5(sub.capitulo.titulo + "|" + sub.titulo), sub.uid);
        control ctl = control.allControles().get(0);
        assertEquals(Utils.md5(ctl.subcapitulo.capitulo.titulo + "|" + ctl.subcapitulo.titulo + "|" + ctl.descripcion), ctl.uid);
        assertEquals(tag.TAG_UID_OBRA_ACABADA, tag.getTagFromNumber(tag.TAG_NUMBER_OBRA_ACABADA).uid);
    }

    @Test
    public void continueOpensLoginWithoutSession() {
        assertEquals(LoginAC.class.getName(), continueFromSplash().getComponent().getClassName());
    }

    @Test
    public void continueOpensMainMenuWithValidSession() {
        TestSupport.signIn("ana@obra.es", "secreta");
        assertEquals(MainMenu.class.getName(), continueFromSplash().getComponent().getClassName());
    }

    Intent continueFromSplash() {
        SplashAC splash = Robolectric.buildActivity(SplashAC.class).setup().get();
        View cont = splash.findViewById(R.id.btnContinuar);
        TestSupport.idleUntil(() -> cont.getVisibility() == View.VISIBLE);
        cont.performClick();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
