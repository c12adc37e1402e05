/*
 * A form that creates or edits a recibido, which is a document of an obra tied to a capitulo and a
 * tag. With "recibido_id" in the arguments, that record is loaded and edited. Otherwise the
 * arguments describe a new file, by "uri" or by an existing "fullfname", together with type, prid
 * and idObra. Aceptar runs validateForm, then either updates the loaded record or copies the file
 * into document storage, inserts a new record and syncs it to Dropbox. The capitulo is chosen
 * through GISelCapitulo, and its id is read from "popResult" in onResume.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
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
import java.io.IOException;
import java.util.Calendar;

public class GORecibidoInfoF extends GSFragmentWithExtras {
    capitulo capSelected;
    Button btnSelCapitulo;
    EditText etTitulo;
    EditText etNotas;
    View the_view;
    SegmentedGroup sgTag;
    int tagIdSelected;
    /**
     * Non-null only for a new record given by "uri". saveImage uses its absence to decide to reuse
     * fullfname and prid.
     */
    Uri uri;
    String display_name;
    obra the_obra;
    String type;
    /**
     * Non-null only when editing. onAceptar uses it to choose between updating this record and
     * creating a new one.
     */
    recibido recibido;
    String prid;
    String fullfname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Cleared on each view build, so a uri from an earlier build cannot leak into edit mode.
        uri=null;

        the_view = inflater.inflate(R.layout.recibido_info, container, false);

        btnSelCapitulo = (Button)the_view.findViewById(R.id.btnCapitulo);
        sgTag = (SegmentedGroup)the_view.findViewById(R.id.sgOrdering);
        etTitulo = (EditText)the_view.findViewById(R.id.etTitulo);
        etNotas = (EditText)the_view.findViewById(R.id.etNotas);

        // Starts at -1 (no tag), and setCurrentSelectedTag may replace it when editing.
        tagIdSelected=-1;
        Bundle aBundle = this.getArguments();

        if (aBundle!=null) {

            DbManager dbman = App.getInstance().getDbManager();


            long recibidoId = aBundle.getLong("recibido_id",-1);
            // Any id of 0 or more means edit mode. A missing key gives -1 and the new-file branch.
            if (recibidoId >= 0) {
                recibido = (recibido)basedao.load(dbman,dbman.getNewGenericTableAdapter("tbRecibido",false),recibidoId);
                the_obra = recibido.obra;
                capSelected = recibido.capitulo;
                type=recibido.type;
                prid=recibido.prid;
                fullfname = recibido.filename;
                etTitulo.setText(recibido.nombre);
                etNotas.setText(recibido.notas);
                btnSelCapitulo.setText(recibido.capitulo.titulo);
                // Runs before the checked-change listener is attached at the end of this method.
                setCurrentSelectedTag(recibido.tag);
            }
            else {
                String uri_string = aBundle.getString("uri");
                uri = (uri_string!=null) ? Uri.parse(uri_string) : null;
                // Defaults to 0 when the key is missing.
                long idObra = aBundle.getLong("idObra");
                the_obra = (obra)basedao.load(dbman,dbman.getNewGenericTableAdapter("tbObra",false),idObra);
                type = aBundle.getString("type");
                prid = aBundle.getString("prid");
                fullfname = aBundle.getString("fullfname");
                display_name = aBundle.getString("display_name");
                if (display_name != null)
                    etTitulo.setText(display_name);

            }
        }
        sgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                tagIdSelected = checkedId;
            }
        });
        btnSelCapitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before picking, so if no capitulo comes back, validateForm asks for one
                // again.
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
                ((FrameAC) getActivity()).performTransition(1, fragment, GORecibidoInfoF.this, null);
            }
        });
        Button b;
        b = (Button)the_view.findViewById(R.id.btnAceptar);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form closes only when onAceptar returns true. A validation error or a failed
                // copy keeps it open.
                if (onAceptar()) {
                    ((FrameAC) getActivity()).popFragmentOnTab(1);
                }
            }
        });
        b = (Button)the_view.findViewById(R.id.btnCancelar);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FrameAC) getActivity()).popFragmentOnTab(1);
            }
        });

        return the_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();

        if (arguments != null) {
            String popresult = arguments.getString("popResult");
            if (popresult != null) {
                long capid = Long.parseLong(popresult);
                // popResult stays in the arguments, so the same capitulo is loaded again on each
                // resume.
                onCapituloSelected(capid);
            }
        }
    }

    void onCapituloSelected(long capid) {
        // Skipped until onCreateView has found the button.
        if (btnSelCapitulo != null) {
            DbManager dbman = App.getInstance().getDbManager();
            if (capid == -1) {
                // -1 leaves no capitulo, which validateForm then rejects.
                capSelected = null;
                btnSelCapitulo.setText(R.string.todos_los_capitulos);
            } else {
                capSelected = (capitulo) basedao.load(dbman,
                        dbman.getNewGenericTableAdapter("tbCapitulo", false), capid);
                btnSelCapitulo.setText(capSelected.titulo);
            }

        }
    }

    /**
     * Takes a new prid from App.getValidFilename. Unless the obra has FLAG_DROPBOX_BY_OBRA, the
     * file goes into two folders named by the first two characters of the prid. With prid "ab12"
     * and ".pdf" that gives "a/b/ab12.pdf", and with the flag just "ab12.pdf". It creates the
     * folder under the documento local prefix and returns the relative filename and the prid.
     */
    public Pair<String,String> calcPhotoName(String extension) {
        String prid = App.getInstance().getValidFilename();
        String fn = "";
        if ((the_obra.flags & obra.FLAG_DROPBOX_BY_OBRA) == 0) {
            fn = String.format("%c/%c/", prid.charAt(0), prid.charAt(1));
        }
        String path = StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_DOCUMENTO) + "/" + fn;
        fn += prid + extension;

        StorageManager sm = StorageManager.getManager();

        sm.createDirectoryIfNotExists(path, true);

        return new Pair(fn,prid);
    }

    /**
     * Copies the picked PDF into a new file and inserts a recibido for it. Requires uri to be
     * non-null. An IOException during the copy removes the file, tells the user and saves
     * nothing, returning false; otherwise returns true.
     */
    boolean savePdf() {

        StorageManager sman = StorageManager.getManager();
        Log.d("GORI", "uri: " + uri.toString());

        Pair<String, String> ret = calcPhotoName(".pdf");

        // The path is relative to document storage, the same base that syncToDropboxIfNeeded uses
        // later.
        File nf = sman.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, ret.first);

        if (!Utils.copyToFile(getActivity(), uri, nf))
            return false;

        DbManager dbman = App.getInstance().getDbManager();

        recibido r = new recibido(dbman.getTableDef("tbRecibido"));
        r.filename = ret.first;
        r.nombre = etTitulo.getText().toString();
        r.notas = etNotas.getText().toString();
        r.prid = ret.second;
        // The copied file's length in bytes, cast to int.
        r.size = (int)nf.length();
        r.timestamp = Utils.getDateTimeAsHumanString(Calendar.getInstance().getTime());
        r.type = "pdf";
        r.capitulo = capSelected;
        // Stays 0 until a Dropbox upload succeeds and the callback sets it to 1.
        r.dbuploaded = 0;
        r.obra = the_obra;
        r.tag = getCurrentSelectedTag();
        // Saved before syncing, so the upload callback saves the same record again instead of
        // inserting a new one.
        r.save(App.getInstance().getDbManager().getWritableDatabase());
        syncToDropboxIfNeeded(r);
        return true;
    }

    /**
     * With a uri, copies the content into a new .jpg just like savePdf, returning false when the
     * copy fails. Without one, the file already exists at fullfname, and its name and prid are
     * reused as given.
     */
    boolean saveImage() {


        StorageManager sman = StorageManager.getManager();
        Pair<String,String> ret;
        File nf;
        if (uri!=null) {
            Log.d("GORI", "uri: " + uri.toString());
            ret = calcPhotoName(".jpg");

            nf = sman.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, ret.first);

            if (!Utils.copyToFile(getActivity(), uri, nf))
                return false;
        }
        else {
            // Without a uri, the file is expected to already be at fullfname. Its length then sets
            // size, and its name and prid are stored unchanged.
            ret = new Pair(fullfname,prid);
            nf = sman.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO,fullfname);
        }
        DbManager dbman = App.getInstance().getDbManager();
        recibido r = new recibido(dbman.getTableDef("tbRecibido"));
        r.filename = ret.first;
        r.nombre = etTitulo.getText().toString();
        r.notas = etNotas.getText().toString();
        r.prid = ret.second;
        r.size = (int)nf.length();
        r.timestamp = Utils.getDateTimeAsHumanString(Calendar.getInstance().getTime());
        r.type = "image";
        r.capitulo = capSelected;
        r.dbuploaded = 0;
        r.obra = the_obra;
        r.tag = getCurrentSelectedTag();
        r.save(App.getInstance().getDbManager().getWritableDatabase());
        syncToDropboxIfNeeded(r);
        return true;
    }

    /**
     * When Dropbox is enabled, uploads the record's file to the path StorageManager gives for this
     * obra. A later success sets dbuploaded to 1 and saves the record again. A failure, or Dropbox
     * being disabled, only marks a resync as needed in App.
     */
    void syncToDropboxIfNeeded(final recibido r) {
        if (DropboxManager.getManager().isDropboxEnabled()) {
            StorageManager sman = StorageManager.getManager();
            File nf = sman.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, r.filename);

            String dbpath = sman.dropboxPathForRecibido(the_obra, r.filename);

            DropboxManager.getManager().syncFile(nf.getAbsolutePath(), dbpath, new App.onCompletion() {
                @Override
                public void onComplete(Object result) {
                    r.dbuploaded=1;
                    r.save(App.getInstance().getDbManager().getWritableDatabase());
                }

                @Override
                public void onFailure(int status, String message) {
                    App.getInstance().markResyncNeeded(true);
                }
            });
        }
        else
            App.getInstance().markResyncNeeded(true);
    }

    /**
     * New records are dispatched by type, and a failed copy keeps the form open. A type other
     * than "image" or "pdf" saves nothing, yet still returns true, so the form closes. Editing
     * updates fields only, without copying or syncing any file.
     */
    boolean onAceptar() {

        String error = validateForm();
        if (error == null) {
            // With no loaded record, this is a new document, and the result of the save method
            // becomes the result of onAceptar.
            if (recibido==null) {
                if (type.equals("image")) return saveImage();
                else if (type.equals("pdf")) return savePdf();
            }
            else {
                // Only these four fields change. The filename, type and dbuploaded of the record
                // are kept.
                recibido.nombre = etTitulo.getText().toString();
                recibido.notas = etNotas.getText().toString();
                recibido.tag = getCurrentSelectedTag();
                recibido.capitulo = capSelected;
                recibido.save(App.getInstance().getDbManager().getWritableDatabase());
            }
            return true;
        }
        // On failure, only the first error from validateForm is shown.
        Utils.showErrorPopup(getActivity(), error);

        return false;
    }


    /**
     * Looks up the tbTag row whose uid equals Utils.md5 of the checked segment's name. It returns
     * null when no segment is checked, which validateForm prevents before any save.
     */
    tag getCurrentSelectedTag() {

        DbManager dbman = App.getInstance().getDbManager();
        tag t;

        if (tagIdSelected==R.id.suministros) {
            t = (tag)basedao.load(dbman, dbman.getNewGenericTableAdapter("tbTag", false),
                            String.format("uid = '%s'", Utils.md5("Suministros")));
        }
        else if (tagIdSelected==R.id.calidad) {
            t = (tag)basedao.load(dbman, dbman.getNewGenericTableAdapter("tbTag", false),
                    String.format("uid = '%s'", Utils.md5("Calidad")));
        }
        else if (tagIdSelected==R.id.ensayos) {
            t = (tag)basedao.load(dbman, dbman.getNewGenericTableAdapter("tbTag", false),
                    String.format("uid = '%s'", Utils.md5("Ensayos")));
        }
        else if (tagIdSelected==R.id.obraacabada) {
            t = (tag)basedao.load(dbman, dbman.getNewGenericTableAdapter("tbTag", false),
                    String.format("uid = '%s'", Utils.md5("Obra Acabada")));
        }
        else
            t = null;

        return t;
    }

    void setCurrentSelectedTag(tag t) {
        // When no uid matches, nothing is checked here, and tagIdSelected takes whatever the group
        // already has checked, or -1 when nothing is.
        if (t.uid.equals(Utils.md5("Suministros")))
            sgTag.check(R.id.suministros);
        else if (t.uid.equals(Utils.md5("Calidad")))
            sgTag.check(R.id.calidad);
        else if (t.uid.equals(Utils.md5("Ensayos")))
            sgTag.check(R.id.ensayos);
        else if (t.uid.equals(Utils.md5("Obra Acabada")))
            sgTag.check(R.id.obraacabada);
        // Called before the change listener is attached, so the checked segment is kept here.
        tagIdSelected = sgTag.getCheckedRadioButtonId();
    }

    /**
     * The do/while(false) lets each check break out at its first failure. So only one message is
     * returned, tested in the order title, capitulo, tag, and null means the form can be saved.
     */
    String validateForm() {
        String ret = null;

        do {
            if (etTitulo.getText().length()==0) {
                ret = "Introduzca el título del documento";
                break;
            }
            if (capSelected == null) {
                ret = "Seleccione el capítulo al que asociar el documento";
                break;
            }
            // Reads the group itself rather than tagIdSelected, so the check follows what the user
            // sees.
            if (sgTag.getCheckedRadioButtonId()==-1) {
                ret = "Seleccione un tipo";
                break;
            }
        } while (false);

        return ret;
    }
}
