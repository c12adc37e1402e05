/*
 * Lists the documents attached to one obra and lets the user open, delete and import them.
 * onCreateView loads the obra named by the "idObra" argument and builds a DAOAdapter over its
 * tbDocumento rows. Tapping a document row opens it, fetching it from Dropbox first when no local
 * copy exists, while tapping any other row pops up a menu of import sources. Each source starts an
 * activity for a result; onActivityResult places the file in local document storage under a name
 * from calcPhotoName, builds a documento and hands it to askForName, which saves it and then
 * uploads it or marks a resync. The picked_filename and picked_prid fields carry the generated
 * name from one of these calls to the next.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.documento;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class GODocumentosF extends EditableLF {

    /**
     * Obra whose documents are listed; its id filters the rows and its flags shape the file paths
     * of new documents.
     */
    obra the_obra;
    long idObra;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.list_bauerca, container, false);

        // A missing argument falls back to id 0.
        idObra = getArguments().getLong("idObra", 0);

        the_obra = (obra) basedao.load(App.getInstance().getDbManager(),
                dbm.getNewGenericTableAdapter("tbObra", false),
                idObra);

        android.app.ActionBar ab = getActivity().getActionBar();
        ab.setTitle(the_obra.nombre);

        headerText = "Documentos";

        // The where clause keeps only this obra's rows; for example idObra 7 gives "idObra=7".
        DAOAdapter _adp = new DAOAdapter(getActivity(), dbm, dbm.getTableDef("tbDocumento"), "idObra=" + idObra, "nombre",
                "nombre", "empresa", DAOAdapter.EDITABLE_WITH_NEW_OUTPLACE, "Nuevo Documento") {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {

                // The base row view is reused and only its title and subtitle are set, to the
                // document name and type; a position with no item keeps the base view.
                android.view.View v = super.getView(position, convertView, parent);

                documento d = (documento) getItem(position);

                if (d == null)
                    return v;

                ((TextView) v.findViewById(R.id.title)).setText(d.nombre);
                ((TextView) v.findViewById(R.id.subtitle)).setText(d.type);

                return v;
            }

            @Override
            public boolean onDeleteItem(int index, Object itemAsObject) {
                // Deleting drops the item from the adapter list, removes its local file from
                // document storage and then deletes its database row; true reports the deletion as
                // done.
                basedao localItem = (basedao) itemAsObject;

                items.remove(localItem);

                documento d = (documento) itemAsObject;

                File file = StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, d.filename);
                file.delete();

                localItem.delete(App.getInstance().getDbManager().getWritableDatabase());

                return true;
            }

            @Override
            public int getRowLayout(int index) {
                // Every row, whatever its index, uses the layout with a subtitle.
                return R.layout.row_with_subtitle;
            }

        };


        setAdapter(_adp, rootView);

        // An obra with no documents opens the list straight in editing mode.
        if (_adp.getCount() == 0)
            _adp.setEditing(true);

        getActivity().invalidateOptionsMenu();

        return rootView;
    }

    /**
     * Type "image" opens in PhotoDetailF and any other type in PDFViewF; both get the absolute
     * local path and the obra id, and return to this fragment on tab 1.
     */
    void openDocumento(documento d) {
        Fragment fragment;

        if (d.type.equals("image")) {
            fragment = new PhotoDetailF();
        } else {
            fragment = new PDFViewF();
        }


        Bundle args = new Bundle();
        args.putString("uri", StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, d.filename).getAbsolutePath());
        args.putLong("idObra",the_obra.id);
        fragment.setArguments(args);
        ((FrameAC) getActivity()).performTransition(1, fragment, this, null);

    }

    @Override
    public void
    onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final StorageManager sm = StorageManager.getManager();

        // Positions are shifted by one because position 0 is a leading row: position 3 shows item
        // 2. Any position outside 1..count opens the import menu instead.
        if (position >= 1 && position - 1 < adp.getCount()) {

            final documento d = (documento) adp.getItem(position - 1);

            // Without a local copy the file is first downloaded from Dropbox, and the document is
            // opened from the download's completion callback.
            if (!sm.fileExists(StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_DOCUMENTO),d.filename)) {

                DropboxManager.getManager().downloadDropboxFile2(d.obra, d.filename, StorageManager.MediaType.MEDIA_DOCUMENTO, new App.onDownloadCompletion() {

                    @Override
                    public void onComplete(String filename, boolean successful) {
                        openDocumento(d);
                    }
                });
            } else
                openDocumento(d);

            return;

        } else {

            // Wrapping the application context in the PopupMenu style is what gives the popup its
            // theme.
            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.PopupMenu);
            android.widget.PopupMenu menu = new android.widget.PopupMenu(ctw, v);

            getActivity().getMenuInflater().inflate(R.menu.documentos, menu.getMenu());


            // From Q onwards the public setForceShowIcon makes the menu icons visible.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                menu.setForceShowIcon(true);
            } else {
                // Older platforms only expose the icon switch on the hidden popup helper
                try {
                    Field field = menu.getClass().getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(menu);
                    Method setForceIcons = Class.forName("com.android.internal.view.menu.MenuPopupHelper")
                            .getDeclaredMethod("setForceShowIcon", boolean.class);
                    setForceIcons.setAccessible(true);
                    setForceIcons.invoke(menuPopupHelper, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each of the three items starts one import path; any other id returns false and is
            // left to the platform.
            menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem item) {

                    if (item.getItemId() == R.id.galeria) {
                        onImportFromGaleria();
                    } else if (item.getItemId() == R.id.camara) {
                        onImportFromCamera();
                    } else if (item.getItemId() == R.id.otros) {
                        onImportFromOtros();
                    } else
                        return false;

                    return true;
                }
            });

            menu.show();

        }
    }


    /**
     * Request codes that onRequestPermissionsResult and onActivityResult dispatch on, so each must
     * stay distinct.
     */
    final int PERMISSON_REQUEST_CAMERA = 200;
    final int REQUEST_PICK_PHOTO = 101;
    final int REQUEST_TAKE_PHOTO = 102;
    final int REQUEST_PICK_PDF = 103;


    /**
     * Generated relative file name and id, set by calcPhotoName and read later by
     * onActivityResult.
     */
    String picked_filename;
    String picked_prid;

    /**
     * Builds the name for a new file and creates its folder, leaving the result in picked_prid and
     * picked_filename.
     */
    public void calcPhotoName(String extension) {

        String subfolder;

        String prid = App.getInstance().getValidFilename();

        // Without FLAG_DROPBOX_BY_OBRA files go two folders deep by the first two characters: a
        // prid "XY9" gives "X/Y/" and picked_filename "X/Y/XY9.jpg"; with the flag it is just
        // "XY9.jpg". The first case needs a prid of at least two characters.
        if ((the_obra.flags & obra.FLAG_DROPBOX_BY_OBRA) == 0)
            subfolder = String.format("%c/%c/", prid.charAt(0), prid.charAt(1));
        else
            subfolder = "";

        String fn;

        fn = prid + extension;

        String localPath = StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_DOCUMENTO)+"/" + subfolder;
        // The local folder must exist before the camera or a copy writes into it.
        StorageManager.getManager().createDirectoryIfNotExists(localPath,true);

        picked_prid = prid;
        picked_filename = subfolder + fn;

    }


    protected void onImportFromGaleria() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The gallery chooser offers only JPEG images.
        intent.setType("image/jpeg");
        startActivityForResult(Intent.createChooser(intent, "Seleccione una imagen"), REQUEST_PICK_PHOTO);

    }

    protected void onImportFromCamera() {

        // Camera permission is checked at run time; when it is missing, the request's answer
        // continues in onRequestPermissionsResult.
        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            onImportFromCamera_permsok();
        else {
            this.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSON_REQUEST_CAMERA);
            return;
        }

    }

    protected void onImportFromCamera_permsok() {

        // The name is fixed before capture because the camera writes straight into this file; the
        // REQUEST_TAKE_PHOTO result reuses picked_filename without recomputing it.
        calcPhotoName(".jpg");

        File fn = StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, picked_filename);

        // The camera app receives a FileProvider content URI for the local file rather than a raw
        // file path.
        Uri photoUri = FileProvider.getUriForFile(getActivity(), "es.bralevan.controledificaciones", fn);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Grants read and write on the URI to each activity that can handle the capture intent, on
        // top of the flags set on the intent.
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);

    }

    protected void onImportFromOtros() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The "otros" source offers only PDF files.
        intent.setType("application/pdf");
        startActivityForResult(Intent.createChooser(intent, "Seleccione una fichero"), REQUEST_PICK_PDF);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denial or an empty result array does nothing.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (granted && requestCode == PERMISSON_REQUEST_CAMERA)
            onImportFromCamera_permsok();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Uri uri;

        // A cancelled pick or capture adds no document.
        if (resultCode != Activity.RESULT_OK)
            return;

        StorageManager sm = StorageManager.getManager();
        File picked_file = null;

        documento newDoc = new documento(dbm.getTableDef("tbDocumento"));

        if (requestCode == REQUEST_PICK_PHOTO) {

            newDoc.type = "image";

            // For picked content a fresh name is generated here and the chosen content is copied
            // into it.
            calcPhotoName(".jpg");

            uri = data.getData();

            picked_file = sm.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, picked_filename);

            // A failed copy saves no document: its file is removed and the user is told.
            if (!Utils.copyToFile(getActivity(), uri, picked_file))
                return;

        } else if (requestCode == REQUEST_PICK_PDF) {

            newDoc.type = "pdf";

            calcPhotoName(".pdf");

            uri = data.getData();

            picked_file = sm.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, picked_filename);

            // A failed copy saves no document: its file is removed and the user is told.
            if (!Utils.copyToFile(getActivity(), uri, picked_file))
                return;


        } else if (requestCode == REQUEST_TAKE_PHOTO) {

            newDoc.type = "image";

            // The camera has already written to the file named before capture, so no copy is
            // needed.
            picked_file = sm.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, picked_filename);

        }

        // The display name starts as the file name until askForName replaces it; the size is the
        // local file length cast to int.
        newDoc.obra = the_obra;
        newDoc.filename = picked_filename;
        newDoc.nombre = picked_filename;
        newDoc.prid = picked_prid;
        newDoc.size = (int) picked_file.length();


        // The import time is stored as a human-readable timestamp.
        newDoc.timestamp = Utils.getDateTimeAsHumanString(Calendar.getInstance().getTime());

        // Nothing is saved yet; the row is written only once the user confirms a name.
        askForName(newDoc);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume makes the list show rows added or removed while the fragment was
        // away.
        adp.refreshItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        // The edit item toggles editing and drag together; every item is reported handled.
        if (!super.onOptionsItemSelected(item))
            if (item.getItemId() == R.id.edit) {
                adp.setEditing(!adp.editing);
                listView.setDragEnabled(adp.editing);
            }

        return true;

    }

    @Override
    public boolean onActionSelected(int itemId) {

        // Same toggle as the options menu, for actions that arrive through onActionSelected.
        if (!super.onActionSelected(itemId))
            if (itemId == R.id.edit) {
                adp.setEditing(!adp.editing);
                listView.setDragEnabled(adp.editing);
            }
        return true;

    }

    @Override
    public void unWindFromFragment(Fragment fragment) {
        super.unWindFromFragment(fragment);
    }

    public void askForName(final documento d) {

        LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());

        // The suggested name depends on the type: images and everything else get different
        // defaults.
        if (d.type.equals("image"))
            input.setText("Imagen importada");
        else
            input.setText("Documento importado");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are in pixels, 28 on each side.
        params.setMargins(28, 0, 28, 0);
        layout.addView(input, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Control de Edificaciones").setView(layout)
                .setMessage("Por favor, escriba el nombre del documento")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String name = input.getText().toString();

                        // An empty name saves nothing and the dialog simply closes.
                        if (name.length() > 0) {
                            d.nombre = name;
                            // The row is saved before any upload so it exists even if the upload
                            // fails; a successful upload saves it again with dbuploaded = 1, while
                            // a failure or disabled Dropbox marks a resync.
                            d.save(App.getInstance().getDbManager().getWritableDatabase());

                            // Upload right away when Dropbox is on; otherwise leave it for the next resync
                            if (DropboxManager.getManager().isDropboxEnabled()) {
                                StorageManager sm = StorageManager.getManager();
                                File file = sm.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, d.filename);
                                String dropboxPath = sm.dropboxPathForDocumento(the_obra, d.filename);

                                DropboxManager.getManager().syncFile(file.getAbsolutePath(), dropboxPath, new App.onCompletion() {
                                    @Override
                                    public void onComplete(Object result) {
                                        d.dbuploaded = 1;
                                        d.save(App.getInstance().getDbManager().getWritableDatabase());
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        App.getInstance().markResyncNeeded(true);
                                    }
                                });
                            } else
                                App.getInstance().markResyncNeeded(true);

                            // The list refreshes right after the local save, without waiting for
                            // the upload to finish.
                            adp.refreshItems();
                        }
                    }
                }).setNegativeButton("Cancelar", null).setInverseBackgroundForced(true);
        builder.show().show();
    }

}
