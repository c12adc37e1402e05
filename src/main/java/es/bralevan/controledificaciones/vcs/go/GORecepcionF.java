/*
 * Lists the received documents of one obra, filtered by capitulo and tag, and fills a PDF tracking
 * form from all of them. Any change to a filter ends in onChangedFilters, which hands a fresh
 * Bundle to the child GORecibidosF found at android.R.id.list. The filters change through the
 * segmented tag group, the discard image, or a capitulo id read from "popResult" in onResume. The
 * capitulo is picked by pushing GISelCapitulo on tab 1. Menu and action requests are passed on to
 * the same child list.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.model.dao.tag;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;
import es.bralevan.controledificaciones.vcs.gi.GISelCapitulo;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class GORecepcionF extends GSFragmentWithExtras implements CustomMenuHandler {

    /**
     * Comes from the "idObra" argument, or -1 when the Bundle lacks that key. It keeps the field
     * default 0 when there are no arguments at all.
     */
    private long idObra;

    View the_view;
    Button btnSelCapitulo;
    capitulo capSelected;
    /**
     * The view id of the checked tag segment, or -1 for none. onChangedFilters compares it against
     * the four segment ids.
     */
    int tagIdSelected;
    SegmentedGroup sgTag;
    Button btnGeneraHoja;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view build, so a recreated view starts with all capitulos and no tag
        // until onResume or a tap changes them.
        capSelected=null;
        tagIdSelected=-1;
        super.onCreateView(inflater, container,savedInstanceState);
        the_view = inflater.inflate(R.layout.control_recepcion, container, false);

        getActivity().getActionBar().setTitle("Control Recepción");

        Bundle aBundle = getArguments();

        if (aBundle != null) {
            idObra = aBundle.getLong("idObra", -1);
            // The child list gets the incoming arguments straight away, before any filter has been
            // applied.
            GORecibidosF gorl = (GORecibidosF) getChildFragmentManager().findFragmentById(android.R.id.list);
            if (gorl != null) gorl.setArguments(aBundle,null);
        }

        btnSelCapitulo = (Button)the_view.findViewById(R.id.btnCapitulo);
        btnGeneraHoja = (Button)the_view.findViewById(R.id.btnSeguimiento);
        sgTag = (SegmentedGroup)the_view.findViewById(R.id.sgOrdering);
        sgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck also reaches this listener, with -1, so clearing a segment sets
                // tagIdSelected back to -1 and refilters without a tag.
                if (checkedId != tagIdSelected) {
                    tagIdSelected = checkedId;
                    onChangedFilters();
                }
            }
        });

        // Tapping the already checked segment clears the selection
        View.OnTouchListener uncheckOnTap = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event counts. A tap on the segment that is already checked
                // clears the group, and returning true consumes the event so the button does not
                // check itself again. Any other touch returns false, so the normal checking goes
                // ahead.
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (v.getId() == sgTag.getCheckedRadioButtonId()) {
                        sgTag.clearCheck();
                        return true;
                    }
                }
                return false;
            }
        };

        Button b;
        b=(Button)the_view.findViewById(R.id.suministros);
        b.setOnTouchListener(uncheckOnTap);
        b=(Button)the_view.findViewById(R.id.calidad);
        b.setOnTouchListener(uncheckOnTap);
        b=(Button)the_view.findViewById(R.id.ensayos);
        b.setOnTouchListener(uncheckOnTap);
        b=(Button)the_view.findViewById(R.id.obraacabada);
        b.setOnTouchListener(uncheckOnTap);
        the_view.findViewById(R.id.imgDiscard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popResult is removed as well; otherwise the next onResume would load that
                // capitulo again and undo the discard.
                capSelected = null;
                if (getArguments() != null) getArguments().remove("popResult");
                onChangedFilters();
            }
        });
        btnSelCapitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old choice and popResult are dropped before leaving, so a stale id is not
                // applied if the picker comes back without one.
                capSelected = null;
                Bundle arguments = getArguments();
                if (arguments != null) {
                    arguments.remove("popResult");
                }
                Fragment fragment = new GISelCapitulo();
                arguments = new Bundle();
                arguments.putString("title", "Control de Recepción");
                arguments.putInt("tab",1);
                fragment.setArguments(arguments);
                ((FrameAC) getActivity()).performTransition(1, fragment, GORecepcionF.this, null);
            }
        });
        btnGeneraHoja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGeneraHojaSeguimiento();
            }
        });
        return the_view;
    }

    /**
     * Builds keys of the form "<capitulo uid>_<tag number>" from every recibido of the obra. A
     * capitulo uid "abc" with tag number 2 gives "abc_2". Each "Btn" form field whose fully
     * qualified name equals a key is checked. The template asset is saved to
     * informes/FormularioSeguimiento.pdf, replacing any earlier copy, and then shown in PDFViewF
     * on tab 1. Any exception is only logged, and no transition happens.
     */
    void onGeneraHojaSeguimiento() {
        DbManager dbman = App.getInstance().getDbManager();

        obra o = (obra)basedao.load(dbman,
                dbman.getNewGenericTableAdapter("tbObra", false),idObra);

        HashMap<String,Boolean> bhmap = new HashMap<>();
        for (recibido r : o.allRecibidos()) {
            // A recibido with the same capitulo and tag as an earlier one writes the same key
            // again, so it changes nothing.
            bhmap.put(String.format("%s_%d",r.capitulo.uid,r.tag.getTagNumber()),true);
        }

        try {
            StorageManager.getManager().createDirectoryIfNotExists("informes", true);
            File nf = StorageManager.getManager().getFullFile("informes", "FormularioSeguimiento.pdf");
            AssetManager am = App.getInstance().getApplicationContext().getAssets();
            InputStream is = am.open("FormularioSeguimiento.pdf");
            PDDocument document = null;
            PDAcroForm acroForm=null;
            // Runs before PDDocument.load, because pdfbox-android needs its resource loader set up
            // before it reads a document.
            PDFBoxResourceLoader.init(getContext());
            // The asset stream is closed even when load throws.
            try { document = PDDocument.load(is); } finally { is.close(); }

            PDDocumentCatalog docCatalog = document.getDocumentCatalog();
            acroForm = docCatalog.getAcroForm();
            Iterator<PDField> fieldIter = acroForm.getFields().iterator();
            while (fieldIter.hasNext()) {
                PDField field = fieldIter.next();
                if (field.getFieldType().equals("Btn")) {
                    // Only presence in the map matters. Fields without a key are left as they are
                    // in the template.
                    if (bhmap.get(field.getFullyQualifiedName()) != null) ((PDCheckBox) field).check();
                }
            }
            // Writes to the same path as nf, which is the path handed to PDFViewF below.
            document.save(StorageManager.getManager().getFullFile("informes", "FormularioSeguimiento.pdf"));
            document.close();
            Bundle bu = new Bundle();
            bu.putLong("idObra", idObra);
            bu.putString("uri",nf.getAbsolutePath());
            Fragment f = new PDFViewF();
            f.setArguments(bu);
            ((FrameAC)getActivity()).performTransition(1,f, this, null);
        }
        catch(Exception e){
            Log.e("CORCV", "Exception annotating PDF: " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // popResult is not removed here, so every resume applies the same capitulo again until a
        // tap on the button or the discard image removes it.
        Bundle aBundle = getArguments();

        if (aBundle != null) {
            String popresult = aBundle.getString("popResult");
            if (popresult != null) {
                long capid = Long.parseLong(popresult);
                // "-1" stands for all capitulos and clears the selection. Any other id is loaded
                // from tbCapitulo.
                if (capid != -1) {
                    DbManager dbman = App.getInstance().getDbManager();
                    capSelected = (capitulo) basedao.load(dbman,
                            dbman.getNewGenericTableAdapter("tbCapitulo", false), capid);
                }
                else {
                    capSelected=null;
                }

                onChangedFilters();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the chosen capitulo's title, or the all-capitulos text, on the button. It then maps
     * the checked segment to a tag through its tag number. All three ids go to the child list,
     * with -1 for a missing tag or capitulo.
     */
    void onChangedFilters() {
        if (capSelected == null) {
            btnSelCapitulo.setText(R.string.todos_los_capitulos);
        }
        else {
            btnSelCapitulo.setText(capSelected.titulo);
        }
        tag tagSelected=null;

        if (tagIdSelected == R.id.suministros) {
            tagSelected = tag.getTagFromNumber(tag.TAG_NUMBER_SUMINISTROS);
        }
        else if (tagIdSelected == R.id.calidad) {
            tagSelected = tag.getTagFromNumber(tag.TAG_NUMBER_CALIDAD);
        }
        else if (tagIdSelected == R.id.ensayos) {
            tagSelected = tag.getTagFromNumber(tag.TAG_NUMBER_ENSAYOS);
        }
        else if (tagIdSelected == R.id.obraacabada) {
            tagSelected = tag.getTagFromNumber(tag.TAG_NUMBER_OBRA_ACABADA);
        }

        GORecibidosF gorl = (GORecibidosF)getChildFragmentManager().findFragmentById(android.R.id.list);
        // A new Bundle each time, so keys the list got earlier are not carried over.
        Bundle b = new Bundle();
        b.putLong("idObra", idObra);
        b.putLong("idTag", tagSelected != null ? tagSelected.id : -1);
        b.putLong("idCapitulo", capSelected != null ? capSelected.id : -1);
        gorl.setArguments(b,null);
    }

    // On a tablet the edit action of the child list is a button of this detail pane.
    public DummyMenu getMenu() {
        // The list exists only once the view is built, and then asks for the buttons again.
        if (the_view == null)
            return null;
        // Delegates to the child list. When the_view is set, that child is expected to exist.
        return ((GORecibidosF) getChildFragmentManager().findFragmentById(android.R.id.list)).getMenu();
    }

    /**
     * Actions are handled entirely by the child list, and its answer is returned unchanged.
     */
    public boolean onActionSelected(int id) {
        return ((GORecibidosF) getChildFragmentManager().findFragmentById(android.R.id.list)).onActionSelected(id);
    }

    public void unWindFromFragment(Fragment f) {
        // Not used
    }

}
