/*
 * Runs a split screen with three action-bar tabs, each keeping a stack of master fragments and a
 * stack of detail fragments; the last element of each stack is what the master and detail panes
 * show. onCreate seeds every stack and hands all fragments to the FragmentManager detached, and
 * the tab listener attaches or detaches the selected tab's top pair. performTransition pushes or
 * replaces, the pop methods and onBackPressed unwind, and after each change the pane buttons are
 * rebuilt from the top fragments' menus. After a pop, the master top is told which fragment closed
 * once the transaction has been posted.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.bd.BDCapitulosF;
import es.bralevan.controledificaciones.vcs.gi.GIObrasF;
import es.bralevan.controledificaciones.vcs.go.GONewMainF;

import java.util.ArrayList;

public class SplitFrameAC extends FrameAC {
    public final static int PUSH = 1;
    public final static int REPLACETOP = 2;
    /**
     * Indexed by tab position (0 to 2); the last element of each list is the fragment shown in its
     * pane, and the lists are the only record of stack depth, since the FragmentManager back stack
     * is not used.
     */
    ArrayList[] masterFragsOnTabs, detailFragsOnTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split);
        int idxTab;

        Intent it = getIntent();

        // The array length matches the three tabs added below, so tab.getPosition() indexes these
        // arrays directly.
        masterFragsOnTabs = new ArrayList[3];
        for(int i=0; i < masterFragsOnTabs.length; i++)
            masterFragsOnTabs[i] = new ArrayList<Fragment>();
        detailFragsOnTabs = new ArrayList[3];
        for(int i=0; i < detailFragsOnTabs.length; i++)
            detailFragsOnTabs[i] = new ArrayList<Fragment>();

        // Tab to select at start; it defaults to the first tab when the Intent carries no
        // "idxTab".
        idxTab = it.getIntExtra("idxTab", 0);

        // Each master stack starts with its tab's root fragment and each detail stack with a
        // DummyF placeholder, so no list starts empty.
        masterFragsOnTabs[0].add(new BDCapitulosF());
        masterFragsOnTabs[1].add(new GONewMainF());
        masterFragsOnTabs[2].add(new GIObrasF());

        detailFragsOnTabs[0].add(new DummyF());
        detailFragsOnTabs[1].add(new DummyF());
        detailFragsOnTabs[2].add(new DummyF());

        // All six fragments get the launching Intent's extras as their arguments.
        lastMasterFragmentForTab(0).setArguments(getIntent().getExtras());
        lastMasterFragmentForTab(1).setArguments(getIntent().getExtras());
        lastMasterFragmentForTab(2).setArguments(getIntent().getExtras());
        lastDetailFragmentForTab(0).setArguments(getIntent().getExtras());
        lastDetailFragmentForTab(1).setArguments(getIntent().getExtras());
        lastDetailFragmentForTab(2).setArguments(getIntent().getExtras());

        // Adding and then detaching in one transaction registers the fragment with the pane
        // without showing it; onTabSelected later only has to attach it.
        getFragmentManager().beginTransaction().add(R.id.master, lastMasterFragmentForTab(0)).detach(lastMasterFragmentForTab(0)).commit();
        getFragmentManager().beginTransaction().add(R.id.master, lastMasterFragmentForTab(1)).detach(lastMasterFragmentForTab(1)).commit();
        getFragmentManager().beginTransaction().add(R.id.master, lastMasterFragmentForTab(2)).detach(lastMasterFragmentForTab(2)).commit();

        getFragmentManager().beginTransaction().add(R.id.detail, lastDetailFragmentForTab(0)).detach(lastDetailFragmentForTab(0)).commit();
        getFragmentManager().beginTransaction().add(R.id.detail, lastDetailFragmentForTab(1)).detach(lastDetailFragmentForTab(1)).commit();
        getFragmentManager().beginTransaction().add(R.id.detail, lastDetailFragmentForTab(2)).detach(lastDetailFragmentForTab(2)).commit();


        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.addTab(actionBar.newTab().setText("BBDD").setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText("Obras").setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText("Informes").setTabListener(this));
            // The tab chosen by idxTab decides which tab's fragments the listener makes visible
            // first.
            actionBar.selectTab(actionBar.getTabAt(idxTab)) ;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction trax) {

    }

    /**
     * Only the selected tab's tops are made visible; deeper stack entries stay out of the panes.
     */
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction trax) {
        Fragment newMasterF;
        // Show the top master and detail fragments of the selected tab
        newMasterF = lastMasterFragmentForTab(tab.getPosition());
        Log.d("CtlEdf", "Selected Fragment: "+ newMasterF.toString());

        trax.attach(newMasterF);
        int position = tab.getPosition();
        // The detail top is both added to the detail pane and attached in the same transaction
        // passed in by the action bar.
        trax.add(R.id.detail, lastDetailFragmentForTab(position));
        trax.attach(lastDetailFragmentForTab(position));

        // The menus are read from the new tab's tops, so buttons from the previous tab disappear
        // or change.
        updateMasterMenu();
        updateDetailMenu();
    }

    /**
     * Detaching keeps the fragments in the FragmentManager and leaves the stacks untouched, so
     * reselecting the tab shows the same tops again.
     */
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction trax) {
        Fragment oldMasterF;
        // When the tab is unselected, detach its fragments
        oldMasterF = lastMasterFragmentForTab(tab.getPosition());
        Log.d("CtlEdf", "Unselected Fragment: "+ oldMasterF.toString());
        trax.detach(oldMasterF);
        trax.detach(lastDetailFragmentForTab(tab.getPosition()));
    }

    /**
     * Expects a non-empty list: master pops happen only when more than one master remains, and a
     * detail pop that empties its stack refills it with a DummyF.
     */
    Fragment lastMasterFragmentForTab(int tabPos) {
        ArrayList tabF = masterFragsOnTabs[tabPos];
        return (Fragment) tabF.get(tabF.size()-1);
    }

    Fragment lastDetailFragmentForTab(int tabPos) {
        ArrayList tabF = detailFragsOnTabs[tabPos];
        return (Fragment) tabF.get(tabF.size()-1);
    }

    /**
     * Determine if the shown fragment is a master or a detail fragment on its tab
     * @param f        fragment
     * @param tabPos   tab on which we are trying to - the - pop fragment
     * @return         true if Fragment f is a master Fragment in tab tabPos
     */
    public boolean inMaster(Fragment f, int tabPos) {
        // Matches by reference (==), so only the exact instance on the stack counts, not an equal
        // fragment.
        int i;
        for ( i=0; i < masterFragsOnTabs[tabPos].size(); i++) {
            if ( masterFragsOnTabs[tabPos].get(i) == f )
                return true;
        }
        return false;
    }


    /**
     * fRight is the new detail, fFrom the fragment asking for it, fLeft an optional new master.
     * Example: with master [A] and detail [Dummy], A requesting B gives detail [B]; if B then
     * requests C with fLeft L, the result is master [A, L] and detail [B, C].
     */
    public void performTransition(int tabPos, Fragment fRight, Fragment fFrom, Fragment fLeft) {

        ArrayList tabF;

        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction trax = fMgr.beginTransaction();

        // If the requester fFrom is on this tab's master stack, fRight replaces the top detail in
        // place and the stack depth stays the same. Otherwise fRight is pushed as a new detail.
        if ( inMaster(fFrom, tabPos )) {

            tabF = detailFragsOnTabs[tabPos];
            // Removing before adding keeps the depth: detail [Dummy] becomes [B], so a later pop
            // does not return to the placeholder.
            tabF.remove(tabF.size() - 1);
            tabF.add(fRight);

            trax.setCustomAnimations(android.R.animator.fade_in,
                    android.R.animator.fade_out,
                    android.R.animator.fade_in,
                    android.R.animator.fade_out);

        } else {
            tabF = detailFragsOnTabs[tabPos];
            tabF.add(fRight);

            // A push slides, while an in-place replacement from the master fades.
            trax.setCustomAnimations(R.animator.slide_in_left,
                    R.animator.slide_out_left,
                    R.animator.slide_in_right,
                    R.animator.slide_out_right);

            if (fLeft != null) {
                tabF = masterFragsOnTabs[tabPos];
                tabF.add(fLeft);
                trax.replace(R.id.master, fLeft);
                // Custom animations apply to the operations added after the call, so this setting
                // covers the detail replace below.
                trax.setCustomAnimations(R.animator.slide_in_left,
                        R.animator.slide_out_left,
                        R.animator.slide_in_right,
                        R.animator.slide_out_right);
            }
        }

        // Both branches end with the new top detail replacing the pane content.
        trax.replace(R.id.detail, fRight);
        trax.commit();

        // The lists were already updated above, so the menus read the new tops even though commit
        // runs asynchronously.
        updateMasterMenu();
        updateDetailMenu();
    }

    void updateMasterMenu() {
        // Only two buttons exist, so a master menu is expected to hold at most two items; item i
        // goes to buttons[i].
        int[] buttons  = new int[] { R.id.leftMenuButton1, R.id.leftMenuButton2 };
        final ActionBar actionBar   = getActionBar();
        DummyMenu dm;

        int tabPos = actionBar.getSelectedTab().getPosition();
        // A top master without its own menu returns before touching the buttons, so they keep
        // their previous state.
        if (! (lastMasterFragmentForTab(tabPos) instanceof CustomMenuHandler)) {
            return;
        }

        dm = ((CustomMenuHandler)lastMasterFragmentForTab(tabPos)).getMenu();

        // Button 2 turns INVISIBLE and keeps its space, while button 1 turns GONE and collapses;
        // the loop then makes visible only the buttons that have an item.
        findViewById(R.id.leftMenuButton2).setVisibility(View.INVISIBLE);

        findViewById(R.id.leftMenuButton1).setVisibility(View.GONE);
        if (dm != null && dm.getItems().size() > 0) {
            int i=0;

            for(DummyMenu.DummyMenuItem mi: dm.getItems()) {
                Button b = (Button) findViewById(buttons[i]);
                Drawable[] drawables = b.getCompoundDrawables();
                Drawable drawable = getResources().getDrawable(mi.resource_id);
                // The new icon takes the bounds of the button's existing top compound drawable
                // (index 1), so the layout must give each button a top drawable.
                drawable.setBounds(drawables[1].getBounds());
                b.setCompoundDrawables(null, drawable, null, null);
                b.setVisibility(View.VISIBLE);
                // The item is stored as the tag so the listener reads action_id from the clicked
                // view rather than from the loop variable.
                b.setTag(mi);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DummyMenu.DummyMenuItem mi = (DummyMenu.DummyMenuItem) v.getTag();
                        onLeftMenuOptionSelected(mi.action_id);
                    }
                });
                i++;
            }
        }
    }

    void updateDetailMenu() {
        // Same scheme as updateMasterMenu, on the right-hand buttons for the top detail fragment.
        int[] buttons  = new int[] { R.id.rightMenuButton, R.id.rightMenuButton2 };
        final ActionBar actionBar   = getActionBar();
        DummyMenu dm;

        int tabPos = actionBar.getSelectedTab().getPosition();
        // The buttons are hidden first, so a detail that is no CustomMenuHandler (DummyF) keeps
        // none of the previous detail's actions.
        findViewById(R.id.rightMenuButton).setVisibility(View.INVISIBLE);

        findViewById(R.id.rightMenuButton2).setVisibility(View.GONE);
        if (! (lastDetailFragmentForTab(tabPos) instanceof CustomMenuHandler)) {
            return;
        }

        dm = ((CustomMenuHandler)lastDetailFragmentForTab(tabPos)).getMenu();

        if (dm != null && dm.getItems().size() > 0) {
            int i=0;

            for(DummyMenu.DummyMenuItem mi: dm.getItems()) {
                Button b = (Button) findViewById(buttons[i]);
                Drawable[] drawables = b.getCompoundDrawables();
                Drawable drawable = getResources().getDrawable(mi.resource_id);
                drawable.setBounds(drawables[1].getBounds());
                b.setCompoundDrawables(null, drawable, null, null);
                b.setVisibility(View.VISIBLE);
                b.setTag(mi);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DummyMenu.DummyMenuItem mi = (DummyMenu.DummyMenuItem) v.getTag();
                        onRightMenuOptionSelected(mi.action_id);
                    }
                });
                i++;
            }
        }
    }

    public void onLeftMenuOptionSelected(int action_id) {
        // Routes the click to the selected tab's current top master, which the caller casts to
        // CustomMenuHandler.
        CustomMenuHandler handler = (CustomMenuHandler)lastMasterFragmentForTab(getActionBar().getSelectedTab().getPosition());
        handler.onActionSelected(action_id);
    }

    public void onRightMenuOptionSelected(int action_id) {
        // The click goes to whatever detail fragment is on top of the selected tab at click time.
        CustomMenuHandler handler = (CustomMenuHandler)lastDetailFragmentForTab(getActionBar().getSelectedTab().getPosition());
        handler.onActionSelected(action_id);
    }

    /**
     * Example: master [A, L] with detail [B, C] pops both, since 2 <= 2 and 2 > 1, leaving A and
     * B; master [A] with detail [B, C] pops only C; master [A] with detail [B] empties the detail
     * stack and shows a new DummyF.
     */
    public void popFragmentOnTab(int tabPos) {
        ArrayList tabMF, tabDF;
        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction trax = fMgr.beginTransaction();

        // Pop fDetail
        tabMF = masterFragsOnTabs[tabPos];
        tabDF = detailFragsOnTabs[tabPos];

        if ( tabDF.size() <= tabMF.size() &&  tabMF.size() > 1 ) {
            // Therefore, fDetail CAN BE a master
            tabMF.remove(tabMF.size() - 1);
            trax.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right,
                    R.animator.slide_in_left, R.animator.slide_out_left);
            trax.replace(R.id.master, lastMasterFragmentForTab(tabPos));
        }

        // The removed detail is kept so the master can be told it closed.
        Fragment f = (Fragment) tabDF.remove(tabDF.size() - 1);

        // When the detail stack empties, a fresh DummyF fills the pane and becomes the stack's top,
        // so the tab always has a detail fragment.
        if ( tabDF.size() == 0)
            tabDF.add(new DummyF());
        trax.replace(R.id.detail, lastDetailFragmentForTab(tabPos));

        Log.d("CtlEdf", "Popping up prev. fragment in tab " + tabPos + " f= " + f.toString());

        trax.commit();
        // Runs after commit, so the notification comes once the panes have their new content
        // queued.
        unwindToMasterAfterTransaction(f);
    }

    /**
     * Unwinds like popFragmentOnTab, then passes result to the fragment that becomes the detail
     * top.
     */
    public void popAndReturResult(int tabPos, String result) {
        ArrayList tabMF, tabDF;
        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction trax = fMgr.beginTransaction();

        // Pop fDetail
        tabMF = masterFragsOnTabs[tabPos];
        tabDF = detailFragsOnTabs[tabPos];

        // As in popFragmentOnTab, the master top is popped only when the detail depth is at most
        // the master depth and more than one master remains.
        if ( tabDF.size() <= tabMF.size() &&  tabMF.size() > 1 ) {
            // Therefore, fDetail CAN BE a master
            tabMF.remove(tabMF.size() - 1);
            trax.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right,
                    R.animator.slide_in_left, R.animator.slide_out_left);
            trax.replace(R.id.master, lastMasterFragmentForTab(tabPos));
        }

        Fragment f = (Fragment) tabDF.remove(tabDF.size() - 1);

        if ( tabDF.size() == 0)
            tabDF.add(new DummyF());
        trax.replace(R.id.detail, lastDetailFragmentForTab(tabPos));

        // The target is the new top detail, which may be the freshly added DummyF when the stack
        // emptied.
        Fragment target = lastDetailFragmentForTab(tabPos);
        Bundle extras = target.getArguments();
        if ( extras == null ) // Always have extras
            extras = new Bundle();
        // The receiver finds the value under the "popResult" key in its arguments, next to any
        // extras it already had.
        extras.putString("popResult", result);
        target.setArguments(extras);

        Log.d("CtlEdf", "Popping up prev. fragment in tab " + tabPos + " f= " + f.toString());

        trax.commit();
        unwindToMasterAfterTransaction(f);
    }

    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // Rebuilding is posted to the content view, so it runs on a later pass of the main
        // thread's queue rather than inside this call.
        findViewById(android.R.id.content).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateMasterMenu();
                                                            updateDetailMenu();
                                                        }
                                                    }
        );
    }

    /**
     * Returning false keeps the system options panel from showing; the actions live on the pane
     * buttons instead.
     */
    @Override
    public boolean onPreparePanel(int id, View v, Menu menu) {
        // Hide options menu. No we don't want it in the split screen
        return false;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection ()
        boolean handled = super.onOptionsItemSelected(item);
        if ( !handled) {
            switch (item.getItemId()) {
                // An unhandled Up/home press closes the activity with a slide instead of popping
                // the stacks.
                case android.R.id.home:
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    return true;
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // With master depth above one, the tops are prepared and popped; with a single master and
        // more than one detail, only the detail is; otherwise the activity finishes. For example,
        // master [A] with detail [B] finishes instead of popping B.
        int tabPos = getActionBar().getSelectedTab().getPosition();
        ArrayList masterF, detailF;

        masterF = masterFragsOnTabs[tabPos];
        detailF = detailFragsOnTabs[tabPos];

        if ( masterF.size() > 1 ) {
            Fragment f;

            // Do something with the fragment about to drop from focus, before popping it up
            f = lastMasterFragmentForTab(tabPos);
            // The fragments about to leave get a chance to act before the stacks change.
            if ( f instanceof GSFragmentWithExtras)
                ((GSFragmentWithExtras) f).prepareForBackPressed();
            // Given that no detail list is ever left empty, this check always passes here.
            if ( detailFragsOnTabs[tabPos].size() >= 1) {
                f = lastDetailFragmentForTab(tabPos);
                if ( f instanceof GSFragmentWithExtras)
                    ((GSFragmentWithExtras) f).prepareForBackPressed();
            }
            popFragmentOnTab(tabPos);
        } else if ( masterF.size() == 1 && detailF.size() > 1) {

            Fragment f;

            // Do something with the fragment about to drop from focus, before popping it up
            f = lastDetailFragmentForTab(tabPos);
            if ( f instanceof GSFragmentWithExtras)
                ((GSFragmentWithExtras) f).prepareForBackPressed();

            popFragmentOnTab(tabPos);
        } else {
            finish(); // Finish activity
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("CtlEdf", "TABS Config changed");
        super.onConfigurationChanged(newConfig);

        // Only logs that the keyboard appeared; the panes are not rebuilt on configuration change.
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            Log.d("CtlEdf", "TABS Keyboard shown");
        }
    }


    /**
     * Once the panes show their new fragments, the master hears that f closed, so it can reload
     * what f changed.
     */
    void unwindToMasterAfterTransaction(final Fragment f) {
        // Posting delays the call until queued work already on the main thread has run.
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                unwindToMaster(f);
            }
        });
    }

    /**
     * The notified master is the top of the tab selected when the post runs, and it must implement
     * CustomMenuHandler for the cast to succeed.
     */
    public void unwindToMaster(Fragment f) {
        ((CustomMenuHandler)lastMasterFragmentForTab(getActionBar().getSelectedTab().getPosition())).unWindFromFragment(f);
    }

}
