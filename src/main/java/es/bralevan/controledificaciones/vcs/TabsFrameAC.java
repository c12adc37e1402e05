/*
 * Hosts three action-bar tabs, and each tab keeps its own stack of fragments in fragOnTabs, where
 * the last entry is the screen the tab shows. onCreate seeds each stack with one root fragment,
 * registers all three in the container and detaches them. The tab callbacks then attach the
 * selected tab's top fragment and detach the one being left. performTransition pushes a fragment
 * and swaps it into the container, and the two pop methods remove the top and swap the new top
 * back in; popAndReturResult also hands a string result to the revealed fragment. Back pops the
 * current tab's stack until only its root is left, then closes the activity.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.Persist;
import es.bralevan.controledificaciones.vcs.bd.BDCapitulosF;
import es.bralevan.controledificaciones.vcs.gi.GIObrasF;
import es.bralevan.controledificaciones.vcs.go.GONewMainF;

import java.util.ArrayList;

public class TabsFrameAC extends FrameAC {

    @Persist ArrayList fragOnTabs[];


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, so the action bar feature is requested
        // before the layout is inflated.
        getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.full);
        // Only from API level 35 onward, the header spacer is sized to twice the action bar height
        // plus the status bar height, and the footer spacer to the navigation bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            App.getInstance().fixSpacerHeight(this,R.id.headerSpacer, App.getInstance().getActionBarSizePX(this)*2+App.getInstance().getStatusBarHeightPX());
            App.getInstance().fixSpacerHeight(this,R.id.footerSpace, App.getInstance().getNavBarHeightPX(this));
        }
        // One stack per tab, indexed by tab position: 0 is BBDD, 1 is Obras and 2 is Informes.
        fragOnTabs=new ArrayList[3];
        for (int i=0;i<fragOnTabs.length;i++){
            fragOnTabs[i]=new ArrayList<Fragment>();
        }
        fragOnTabs[0].add(new BDCapitulosF());
        fragOnTabs[1].add(new GONewMainF());
        fragOnTabs[2].add(new GIObrasF());

        // Each root fragment receives the launching intent's extras as its arguments.
        lastFragmentForTab(0).setArguments(getIntent().getExtras());
        lastFragmentForTab(1).setArguments(getIntent().getExtras());
        lastFragmentForTab(2).setArguments(getIntent().getExtras());

        // Each root is added under its tab index as tag ("0", "1", "2") and detached in the same
        // transaction, so it is registered but hidden until onTabSelected attaches it.
        getFragmentManager().beginTransaction().add(R.id.fragment_container, lastFragmentForTab(0), "" + 0).detach(lastFragmentForTab(0)).commit();
        getFragmentManager().beginTransaction().add(R.id.fragment_container, lastFragmentForTab(1), "" + 1).detach(lastFragmentForTab(1)).commit();
        getFragmentManager().beginTransaction().add(R.id.fragment_container, lastFragmentForTab(2), "" + 2).detach(lastFragmentForTab(2)).commit();

        // The "idxTab" extra picks the tab shown first and defaults to 0; for example, idxTab=2
        // opens on Informes.
        int tbToSelect=getIntent().getIntExtra("idxTab",0);
        final ActionBar actionBar = getActionBar();
        // Tabs are created only when the activity has an action bar, and the order of addTab calls
        // fixes the positions used as stack indexes.
        if (actionBar!=null) {
            ActionBar.Tab tab=actionBar.newTab().setText("BBDD").setTabListener(this);
            actionBar.addTab(tab);
            tab=actionBar.newTab().setText("Obras").setTabListener(this);
            actionBar.addTab(tab);
            tab=actionBar.newTab().setText("Informes").setTabListener(this);
            actionBar.addTab(tab);
            actionBar.selectTab(actionBar.getTabAt(tbToSelect));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

    }

    /**
     * Attaches the top of the selected tab's stack, which may be a pushed child rather than the
     * root; the framework commits ft.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment f = lastFragmentForTab(tab.getPosition());
        Log.d("CtlEdf", "Selected Fragment: " + f.toString());
        ft.attach(f);
    }

    /**
     * Reselecting leaves the tab's stack and its current screen untouched.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Detaches the leaving tab's top fragment but keeps it in the stack, so returning to the tab
     * shows the same screen.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment f = lastFragmentForTab(tab.getPosition());
        Log.d("CtlEdf", "Unselected Fragment: " + f.toString());
        ft.detach(f);
    }


    /**
     * Precondition: the tab's stack is not empty, otherwise get(-1) throws
     * IndexOutOfBoundsException.
     */
    Fragment lastFragmentForTab(int idx){
        ArrayList eltos=fragOnTabs[idx];
        return (Fragment) eltos.get(eltos.size()-1);
    }
    /**
     * Pushes f onto the toTab stack and replaces the container content with it, tagged with the
     * tab index, sliding it in from the left; pastF and masterF are not read here.
     */
    public void performTransition(int toTab,Fragment f,Fragment pastF,final Fragment masterF){
        fragOnTabs[toTab].add(f);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right);
        ft.replace(R.id.fragment_container, f, ""+toTab);
        Log.d("CtlEdf", "Commiting frag. transaction. replaced with: " + f.toString());
        ft.commit();
     }
    /**
     * Precondition: the stack holds at least two fragments, since the new top is read after the
     * removal. The removed fragment is replaced by the one below it, and the slide runs in the
     * opposite direction to a push.
     */
    public void popFragmentOnTab(int inTab){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment remF= (Fragment)fragOnTabs[inTab].remove(fragOnTabs[inTab].size()-1);
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right, R.animator.slide_in_left, R.animator.slide_out_left);
        ft.replace(R.id.fragment_container, lastFragmentForTab(inTab), ""+inTab);
        Log.d("CtlEdf","Popping up prev. fragment in tab "+inTab+" f= "+remF.toString());
        ft.commit();
    }
    /**
     * Pops like popFragmentOnTab, and also stores result under "popResult" in the revealed
     * fragment's arguments, creating a Bundle when it has none.
     */
    public void popAndReturResult(int inTab,String result){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment remF= (Fragment)fragOnTabs[inTab].remove(fragOnTabs[inTab].size()-1);
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right, R.animator.slide_in_left, R.animator.slide_out_left);
        ft.replace(R.id.fragment_container, lastFragmentForTab(inTab), ""+inTab);
        Log.d("CtlEdf","Popping up prev. fragment in tab "+inTab+" f= "+remF.toString());
        // Same fragment passed to replace above, because the stack is not changed between the two
        // calls.
        Fragment toF=lastFragmentForTab(inTab);
        Bundle bu=toF.getArguments();
        if (bu==null)
            bu=new Bundle();
        bu.putString("popResult",result);
        toF.setArguments(bu);
        ft.commit();

    }

    /**
     * Items handled by super return true. Home finishes the activity with a slide-out animation,
     * and any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Example: with tab 0 holding [BDCapitulosF, BDSubcapitulosF], back pops to the chapter list;
     * with only [BDCapitulosF], it finishes the activity. A top fragment that is a
     * GSFragmentWithExtras gets prepareForBackPressed before it is popped.
     */
    @Override
    public void onBackPressed() {
        int tabPos=getActionBar().getSelectedTab().getPosition();
        if (fragOnTabs[tabPos].size()>1) {
            Fragment lastFragOnTab   = lastFragmentForTab(tabPos);
            if (lastFragOnTab instanceof GSFragmentWithExtras) {
                ((GSFragmentWithExtras) lastFragOnTab).prepareForBackPressed();
            }
            popFragmentOnTab(tabPos);
        } else {
            finish();
        }
    }

    /**
     * Only logs the change, noting when a keyboard has become visible.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        Log.d("CtlEdf","Config changed");
        super.onConfigurationChanged(newConfig);
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
            Log.d("CtlEdf","Keyboard shown");
        }
    }

    /**
     * Every touch restarts the app's idle timer before normal dispatch.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        App.getInstance().rescheduleIdleTimer();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true for every fragment and tab position.
     */
    @Override
    public boolean inMaster(Fragment frag,int tabPos) {
        return true;
    }
}
