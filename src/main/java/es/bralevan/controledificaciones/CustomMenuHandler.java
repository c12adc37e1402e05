package es.bralevan.controledificaciones;

import android.app.Fragment;

import com.cymelin.misc.DummyMenu;

/**
 * Fragments that offer their actions as buttons of SplitFrameAC instead of an options menu.
 */
public interface CustomMenuHandler {
    DummyMenu getMenu();

    boolean onActionSelected(int id);

    void unWindFromFragment(Fragment frag);
}
