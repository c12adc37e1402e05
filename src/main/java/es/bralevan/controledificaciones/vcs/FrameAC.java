package es.bralevan.controledificaciones.vcs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;

/**
 * Activity that hosts the fragment stacks of the action-bar tabs. TabsFrameAC and SplitFrameAC
 * implement the moves between fragments.
 */
public abstract class FrameAC extends Activity implements ActionBar.TabListener {

    public abstract void performTransition(int toTab, Fragment to, Fragment from, Fragment extra);

    public abstract void popFragmentOnTab(int inTab);

    public abstract void popAndReturResult(int inTab, String result);

    public abstract boolean inMaster(Fragment frag, int tabPos);
}
