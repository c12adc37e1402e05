/*
 * Checks the catalogue of capítulos, subcapítulos and puntos de control shown in tab 0 of
 * TabsFrameAC: ordering, going a level down per tap, adding a row from the edit footer, reordering
 * by dragging, deleting after confirmation, and the read-only mode without the full version. Each
 * test starts with the full version enabled and waits until the capítulos fragment fills the
 * container. Helpers map adapter positions to list rows past the header and read titles and orden
 * from whichever DAO type a row holds. Results are checked both in the adapter and in the database
 * through the DAO query methods.
 */
package es.bralevan.controledificaciones;

import static es.bralevan.controledificaciones.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.SplitFrameAC;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.bd.BDCapitulosF;
import es.bralevan.controledificaciones.vcs.bd.BDControlesF;
import es.bralevan.controledificaciones.vcs.bd.BDSubcapitulosF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    TabsFrameAC tabs;

    @Before
    public void openBBDD() {
        TestSupport.waitReady();
        // Full version on, so edit mode and the puntos de control are available;
        // restrictedModeIsReadOnly turns it off again.
        App.getInstance().setFullVersionIAP(true, "t");
        // idxTab 0 opens the database tab, whose first screen is the capítulos list.
        tabs = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 0)).setup().get();
        TestSupport.idleUntil(() -> shown() instanceof BDCapitulosF);
    }

    EditableLF shown() {
        // The fragment currently in the container; it changes as taps go a level down.
        return (EditableLF) tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    DAOAdapter adapter() {
        return (DAOAdapter) shown().getListAdapter();
    }

    List<String> titles() {
        List<String> r = new ArrayList<>();
        DAOAdapter adp = adapter();
        for (int i = 0; i < adp.getCount(); i++) {
            basedao b = (basedao) adp.getItem(i);
            // Capítulos and subcapítulos show their titulo, controls their descripcion.
            r.add(b instanceof capitulo ? ((capitulo) b).titulo : b instanceof subcapitulo ? ((subcapitulo) b).titulo : ((control) b).descripcion);
        }
        return r;
    }

    void toggleEdit() {
        shadowOf(tabs).clickMenuItem(R.id.edit);
        idle();
    }

    /** The list row of adapter item i (the header row comes first). */
    View row(int i) {
        ListView list = shown().theList();
        // Children exist only for visible rows, so the index is moved past the headers and back by
        // the first visible position; e.g. item 0 with one header and no scrolling is child 1.
        return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    void tapItem(int i) {
        ListView list = shown().theList();
        int pos = i + list.getHeaderViewsCount();
        // Clicks at the ListView position, header included, with that row's view and id, as a tap
        // does.
        list.performItemClick(row(i), pos, list.getItemIdAtPosition(pos));
        idle();
    }

    @Test
    public void levelsListInOrderAndATapOpensTheLevelBelow() {
        // Every capítulo is listed.
        assertListed(capitulo.allCapitulos().size());
        capitulo cap = (capitulo) adapter().getItem(0);

        tapItem(0);
        TestSupport.idleUntil(() -> shown() instanceof BDSubcapitulosF);
        // Only the subcapítulos of the tapped capítulo, matched by parent id, are listed.
        assertListed(subcapitulo.allSubcapitulos().stream().filter(s -> s.capitulo.id == cap.id).count());
        subcapitulo sub = (subcapitulo) adapter().getItem(0);

        tapItem(0);
        TestSupport.idleUntil(() -> shown() instanceof BDControlesF);
        assertListed(control.allControles().stream().filter(c -> c.subcapitulo.id == sub.id).count());
    }

    /** The shown list has all the rows of its level, in ascending orden. */
    void assertListed(long count) {
        DAOAdapter adp = adapter();
        // At least two rows, so the order check below compares at least one pair.
        assertTrue(count > 1);
        assertEquals(count, adp.getCount());
        // orden must not decrease from one row to the next; equal values pass.
        for (int i = 1; i < adp.getCount(); i++)
            assertTrue(orden(adp.getItem(i - 1)) <= orden(adp.getItem(i)));
    }

    @Test
    public void editModeAddsARowFromTheFooter() {
        assertNotNull(shadowOf(tabs).getOptionsMenu().findItem(R.id.edit));
        toggleEdit();
        int before = adapter().getCount();
        // The list is in ascending orden, so the last row holds the largest.
        float maxOrden = ((capitulo) adapter().getItem(before - 1)).orden;
        EditText line = shown().theList().findViewById(R.id.editLine);
        assertNotNull(line);
        line.setText("Fachadas");
        // IME_ACTION_DONE on the footer line saves a new capítulo with that title.
        line.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(() -> adapter().getCount() == before + 1);
        capitulo added = (capitulo) adapter().getItem(before);
        assertEquals("Fachadas", added.titulo);
        // The new row goes last with orden 10 above the previous largest, e.g. 50 gives 60.
        assertEquals(maxOrden + 10, added.orden, 0.001);
        // Its uid is the MD5 of its title, and it is found by that uid in the database.
        assertEquals(Utils.md5("Fachadas"), capitulo.getFromSearch("uid='" + Utils.md5("Fachadas") + "'").uid);
        // The footer line is cleared for the next entry.
        assertEquals("", line.getText().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletBBDDOpensTheSplitScreenWhoseLeftButtonAddsACapitulo() {
        // On the tablet the BBDD button opens SplitFrameAC with the capítulos as master.
        SplitFrameAC split = TestSupport.openFromMenu(R.id.btnBaseDatos);
        BDCapitulosF caps = (BDCapitulosF) split.getFragmentManager().findFragmentById(R.id.master);
        int before = caps.getListAdapter().getCount();
        // The split screen's own edit button switches the master list into edit mode.
        TestSupport.splitButton(split, R.id.edit).performClick();
        EditText line = caps.theList().findViewById(R.id.editLine);
        line.setText("Fachadas");
        line.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil(() -> caps.getListAdapter().getCount() == before + 1);
        assertEquals("Fachadas", ((capitulo) caps.getListAdapter().getItem(before)).titulo);
    }

    @Test
    public void dragSavesTheNewOrden() {
        toggleEdit();
        List<String> before = titles();
        assertTrue(before.size() >= 3);
        // Drag the first row by its handle below the second one.
        View handle = row(0).findViewById(R.id.imgAccesory);
        // The gesture starts at the centre of the first row's drag handle, in screen coordinates.
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        // One step is one row's height.
        float step = row(0).getHeight();
        long t = SystemClock.uptimeMillis();
        // All events share the down time t, so they form one gesture.
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of 9% of a row each, 90% in all; with rows 100 px high that is 9 px per move,
        // down to 90 px.
        for (int i = 1; i <= 10; i++)
            touch(t, MotionEvent.ACTION_MOVE, x, y + step * 0.9f * i / 10);
        touch(t, MotionEvent.ACTION_UP, x, y + step * 0.9f);
        // Gives the drop and its save time to finish.
        TestSupport.runFor(500);

        assertEquals(before.get(1), titles().get(0));
        assertEquals(before.get(0), titles().get(1));
        // The new order is in the database.
        List<capitulo> saved = capitulo.allCapitulos();
        // Sorted by orden so the database order can be compared with the list's.
        saved.sort((a, b) -> Float.compare(a.orden, b.orden));
        assertEquals(before.get(1), saved.get(0).titulo);
        assertEquals(before.get(0), saved.get(1).titulo);
    }

    @Test
    public void trashAsksBeforeDeleting() {
        toggleEdit();
        int before = adapter().getCount();
        // The second capítulo, which must have subcapítulos so their removal can be checked.
        capitulo cap = (capitulo) adapter().getItem(1);
        long subs = subcapitulo.allSubcapitulos().stream().filter(s -> s.capitulo.id == cap.id).count();
        assertTrue(subs > 0);

        // "No" keeps the row.
        row(1).findViewById(R.id.imgDelete).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirme el borrado", shadowOf(dlg).getTitle().toString());
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Same count: nothing was deleted.
        assertEquals(before, adapter().getCount());

        // "Si" removes the row, and the database removes its subcapítulos with it.
        row(1).findViewById(R.id.imgDelete).performClick();
        AlertDialog dlg2 = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dlg2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(500);
        assertEquals(before - 1, adapter().getCount());
        assertNull(capitulo.getFromSearch("uid='" + cap.uid + "'"));
        // The null check keeps the filter from failing on subcapítulos without a capitulo.
        assertEquals(0, subcapitulo.allSubcapitulos().stream().filter(s -> s.capitulo != null && s.capitulo.id == cap.id).count());
    }

    @Test
    public void restrictedModeIsReadOnly() {
        // Full version off, and the activity rebuilt so it starts in restricted mode.
        App.getInstance().setFullVersionIAP(false, null);
        tabs = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 0)).setup().get();
        TestSupport.idleUntil(() -> shown() instanceof BDCapitulosF);
        assertFalse(adapter().editable);
        assertNull(shadowOf(tabs).getOptionsMenu().findItem(R.id.edit));
        // Choosing edit anyway adds no footer line.
        toggleEdit();
        assertNull(shown().theList().findViewById(R.id.editLine));
        // The subcapítulos open, but their puntos de control need the full version.
        tapItem(0);
        TestSupport.idleUntil(() -> shown() instanceof BDSubcapitulosF);
        tapItem(0);
        // Tapping a subcapítulo stays on the subcapítulos list and shows a dialog asking for the
        // full version.
        assertTrue(shown() instanceof BDSubcapitulosF);
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("versión completa"));
    }

    void touch(long down, int action, float x, float y) {
        // metaState is 0; eventTime is the current uptime while downTime stays the gesture's
        // start.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        tabs.dispatchTouchEvent(ev);
        // recycle returns the event to the pool once dispatched.
        ev.recycle();
        // 20 ms between events, so the moves are spread in time.
        TestSupport.runFor(20);
    }

    static float orden(Object o) {
        // Each level's DAO keeps its own orden field.
        return o instanceof capitulo ? ((capitulo) o).orden : o instanceof subcapitulo ? ((subcapitulo) o).orden : ((control) o).orden;
    }
}
