package es.bralevan.controledificaciones.vcs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Activity that hosts the fragment stacks of the action-bar tabs. TabsFrameAC and SplitFrameAC
 * implement the moves between fragments.
 */
public abstract class FrameAC extends Activity implements ActionBar.TabListener {

    public abstract void performTransition(int toTab, Fragment to, Fragment from, Fragment extra);

    public abstract void popFragmentOnTab(int inTab);

    public abstract void popAndReturResult(int inTab, String result);

    public abstract boolean inMaster(Fragment frag, int tabPos);

    /**
     * Reuses the single tag "dialog", so at most one such dialog is shown at a time. Because of
     * addToBackStack, Back dismisses it.
     */
    public void showDialogFragment(DialogFragment newFragment) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Create and show the dialog.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment.show(ft, "dialog");
    }
}
