/*
 * Lists the documents received for one obra, optionally narrowed to one capitulo and one tag, and
 * lets the user open, delete or import them. setArguments loads the obra, builds a SQL filter and
 * installs a DAOAdapter whose rows show chapter, name, type and tag, kept sorted by chapter order.
 * Tapping a document makes sure its file is on the device, downloading it first if needed, and
 * then opens either the info fragment (edit mode) or a viewer. Tapping any position outside the
 * item range shows an import popup instead. Gallery, camera and PDF imports all come back through
 * onActivityResult, which hands a Bundle to GORecibidoInfoF; the camera path keeps its generated
 * name in tmpPhotoPrid and tmpPhotoFname between importFromCamera and that callback.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;

public class GORecibidosF extends EditableLF {

    /**
     * Request code given to requestPermissions when the camera permission has not been granted.
     */
    final int PERMISSON_REQUEST_CAMERA = 200;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell a picked image
     * or PDF, which arrive as a Uri in the result, from a camera capture, which uses the name
     * computed beforehand.
     */
    final int REQUEST_PICK_PHOTO = 101;
    final int REQUEST_TAKE_PHOTO = 102;
    final int REQUEST_PICK_PDF = 103;

    /**
     * Set by importFromCamera and read back in onActivityResult for REQUEST_TAKE_PHOTO, because
     * the result Intent is not read for that request.
     */
    String tmpPhotoPrid;
    String tmpPhotoFname;


    /**
     * Defaults to 0 when the "idObra" argument is absent.
     */
    long idObra;
    obra the_obra;

    public GORecibidosF()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call runs for its side effects only; the view inflated below is the one
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.list_bauerca, container, false);

        Bundle args = getArguments();
        if( args!= null ) {
            // The freshly inflated view is passed explicitly because getView() still returns null
            // until onCreateView has returned.
            setArguments(args, view);
        }

        // Rebuilds the options menu now that adp exists, since onCreateOptionsMenu shows the edit
        // item only when an adapter is present.
        getActivity().invalidateOptionsMenu();

        return view;
    }

    /**
     * Stores the arguments, loads the obra and installs the adapter; dbm and the hosting activity
     * must already be available.
     */
    public void setArguments(Bundle args, View view) {
        super.setArguments(args);

        idObra = getArguments().getLong("idObra", 0);
        // -1 means "no filter" for both chapter and tag, while 0 or more adds a condition; e.g.
        // idObra 5, idCapitulo 2, idTag -1 gives "idObra == 5 and idCapitulo == 2".
        long idCapitulo = getArguments().getLong("idCapitulo", -1);
        long idTag = getArguments().getLong("idTag", -1);
        // the_obra is used later for the action bar title, for the Dropbox flag in calcPhotoName,
        // and as the idObra passed to every fragment opened from here.
        the_obra = (obra)basedao.load(dbm,
                dbm.getNewGenericTableAdapter("tbObra", false),
                idObra);
        getActivity().getActionBar().setTitle(the_obra.nombre);

        String where = "idObra == " + idObra;
        if (idCapitulo >= 0) {
            where += " and idCapitulo == " + idCapitulo;
        }
        if (idTag >= 0) {
            where += " and idTag == " + idTag;
        }

        // The anonymous subclass supplies the row layout and binding, deletes rows from the
        // database, and re-sorts after each refresh. When no view is passed, the adapter is
        // attached to the fragment's existing view.
        setAdapter(new DAOAdapter(getActivity(), dbm,
                        dbm.getTableDef("tbRecibido"),
                        where,
                        "nombre", "nombre", "nombre", DAOAdapter.EDITABLE_WITH_NEW_OUTPLACE, "Importar Documento"){


                    @Override
                    public int getRowLayout(int i) {
                        return R.layout.row_recibido;
                    }

                    /**
                     * uses the ViewHolder Pattern
                     */
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {

                        // A recycled row reuses the holder stored in its tag, so the findViewById
                        // lookups run only for newly inflated rows.
                        RowViewHolder holder;
                        if (convertView != null) {
                            holder = (RowViewHolder) convertView.getTag();
                        } else {
                            convertView = inflater.inflate(getRowLayout(position), parent, false);
                            holder = new RowViewHolder();
                            holder.assignFromView(convertView);
                        }
                        holder.position = position;
                        // The accessory is hidden on every bind, because a recycled row may still
                        // carry another row's state.
                        holder.accesory.setVisibility(View.GONE);

                        if ((position >= 0) && (position < items.size())) {
                            recibido doc = (recibido) items.get(position);
                            // The title shows the chapter's titulo and the message line shows the
                            // tag's titulo, so every loaded recibido needs both capitulo and tag
                            // set.
                            holder.title.setText(doc.capitulo.titulo);
                            holder.subtitle.setText(doc.nombre);
                            holder.tvType.setText(doc.type);
                            holder.tvMessage.setText(doc.tag.titulo);
                        }
                        if (holder.trash != null) {
                            // The trash icon shows only in edit mode. Its tag holds the position
                            // so trashClick can find the row to delete.
                            holder.trash.setVisibility(editing ? View.VISIBLE : View.GONE);
                            holder.trash.setImageResource(android.R.drawable.ic_delete);
                            holder.trash.setTag(new Integer(position));
                            holder.trash.setOnClickListener(trashClick);
                            holder.position = position;
                        }
                        return convertView;
                    }

                    @Override
                    public boolean onDeleteItem(int position, Object item) {
                        // Removes the row from the database, drops it from the in-memory list, and
                        // then marks the database as modified.
                        basedao bd = (basedao) item;
                        bd.delete(GORecibidosF.this.dbm.getWritableDatabase());
                        items.remove(bd);
                        App.getInstance().updateDatabaseModDate(null);
                        return true;
                    }

                    @Override
                    public void refreshItems() {
                        super.refreshItems();
                        // Sorts by capitulo.orden only. List.sort is stable, so rows in the same
                        // chapter keep the order super.refreshItems gave them; e.g. orden 3, 1, 3
                        // becomes 1, 3, 3 with the two 3s in their original order.
                        items.sort(new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                recibido r1 = (recibido)o1;
                                recibido r2 = (recibido)o2;
                                return (r1.capitulo.orden == r2.capitulo.orden) ? 0:
                                        (r1.capitulo.orden > r2.capitulo.orden) ? 1:-1;
                            }
                        });
                    }
                }, view == null ? getView() : view);
    }

    /**
     * Extends the base holder with the type and message text views of row_recibido.
     */
    static class RowViewHolder extends DAOAdapter.ViewHolder {
        TextView tvType;
        TextView tvMessage;

        @Override
        public void assignFromView(View view) {
            super.assignFromView(view);
            tvType = (TextView)view.findViewById(R.id.type);
            tvMessage = (TextView)view.findViewById(R.id.message);
        }
    }

    /**
     * In edit mode, opens GORecibidoInfoF for this record by its id. Otherwise it opens a viewer:
     * PDFViewF when type is "pdf" and PhotoDetailF for any other type. The viewer receives the
     * absolute local path under "uri".
     */
    void onOpenRecibido(recibido recb)
    {
        Bundle args = new Bundle();
        if( adp.isEditing()) {
            args.putLong("recibido_id", recb.id);
            Fragment f2 = new GORecibidoInfoF();
            args.putLong("idObra", the_obra.id);
            f2.setArguments(args);
            ((FrameAC)getActivity()).performTransition(1, f2, GORecibidosF.this,
                    null);
        }
        else {
            String previewName = StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO,
                    recb.filename).getAbsolutePath();

            args.putString("uri",previewName);
            args.putLong("idObra", the_obra.id);
            // recb.type must be non-null, because equals is called on it.
            Fragment f2 = recb.type.equals("pdf") ? new PDFViewF() :
                    new PhotoDetailF();
            f2.setArguments(args);
            ((FrameAC) getActivity()).performTransition(1, f2, GORecibidosF.this,
                    null);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions inside the adapter's range are documents; any other position opens the import
        // popup.
        if ((position >= 0) && (position < adp.getCount())) {
            final recibido r = (recibido) adp.getItem(position);

            String localPrefix = StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_RECIBIDO);
            // When the file is not stored locally, it is fetched first. onOpenRecibido runs from
            // the completion callback whatever the success flag says.
            if( !StorageManager.getManager().fileExists(localPrefix, r.filename))
            {
                DropboxManager.getManager().downloadDropboxFile2(r.obra, r.filename,
                        StorageManager.MediaType.MEDIA_RECIBIDO,
                        new App.onDownloadCompletion() {
                            @Override
                            public void onComplete(String dropboxFname, boolean sucess) {
                                onOpenRecibido(r);
                            }
                        });
            }
            else {
                onOpenRecibido(r);
            }
        }
        else {
            // The popup is built on a context themed with R.style.PopupMenu so that it takes that
            // style.
            ContextThemeWrapper context = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.PopupMenu);
            PopupMenu popup = new PopupMenu(context, v);
            MenuInflater mi = getActivity().getMenuInflater();
            mi.inflate(R.menu.documentos, popup.getMenu());

            // From Android Q on, icons are forced through the public API. Older releases reach the
            // private mPopup helper by reflection, and any failure there is only logged, so the
            // menu still appears, just without icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                popup.setForceShowIcon(true);
            }
            else {
                try {
                    Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
                    mFieldPopup.setAccessible(true);
                    Object mPopupObj = mFieldPopup.get(popup);
                    Class<?> popupClass = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                    Method setForceIconsMethod = popupClass.getDeclaredMethod("setForceShowIcon", boolean.class);
                    setForceIconsMethod.setAccessible(true);
                    setForceIconsMethod.invoke(mPopupObj, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Maps the three documentos menu items to the gallery, camera and PDF imports. Any
            // other item returns false, so it is not consumed.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.galeria) {
                        onImportFromGaleria();
                    }
                    else if (item.getItemId() == R.id.camara) {
                        onCheckPermissionsForImportFromCamera();
                    }
                    else if (item.getItemId() == R.id.otros) {
                        onImportFromOtros();
                    }
                    else {
                        return false;
                    }
                    return true;
                }
            });

            popup.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The edit item appears only once an adapter exists and it is editable.
        if (adp != null && adp.editable) {
            inflater.inflate(R.menu.edit_menu, menu);
        }
    }

    public void setEditing(boolean what)
    {
        adp.setEditing(what);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than edit are passed to the superclass.
        if (!(item.getItemId() == R.id.edit)) {
            return super.onOptionsItemSelected(item);
        }

        // Toggles edit mode, rebuilds the menu so the item can reflect the new state, and enables
        // dragging only while editing.
        adp.setEditing(!adp.isEditing());
        getActivity().invalidateOptionsMenu();
        listView.setDragEnabled(adp.editing);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onActionSelected(int id) {
        // Tablet path: the edit button toggles edit mode as the options menu does on phones.
        if (id == R.id.edit) {
            adp.setEditing(!adp.isEditing());
            listView.setDragEnabled(adp.editing);
        }
        // Returns true for edit even when the superclass does not handle it.
        return super.onActionSelected(id) || id == R.id.edit;
    }

    @Override
    public void unWindFromFragment(Fragment f) {
        super.unWindFromFragment(f);
    }

    /**
     * Opens a chooser for JPEG images; the result arrives as REQUEST_PICK_PHOTO.
     */
    protected void onImportFromGaleria() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/jpeg");
        startActivityForResult(Intent.createChooser(intent, "Seleccione una imagen"), REQUEST_PICK_PHOTO);
    }

    /**
     * When the camera permission is denied, this only requests it and does not start a capture.
     * When it is granted, the capture starts at once.
     */
    protected void onCheckPermissionsForImportFromCamera() {
        if( getActivity().checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED )
        {
            String[] reqPermissions = { Manifest.permission.CAMERA };
            requestPermissions(reqPermissions, PERMISSON_REQUEST_CAMERA);
        }
        else {
            importFromCamera();
        }
    }

    /**
     * Opens a chooser for PDF files; the result arrives as REQUEST_PICK_PDF.
     */
    protected void onImportFromOtros() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        startActivityForResult(Intent.createChooser(intent, "Seleccione una fichero"), REQUEST_PICK_PDF);
    }

    /**
     * Returns (relative file name, prid), where prid is a new name from App. Without
     * FLAG_DROPBOX_BY_OBRA on the obra, the file goes into two nested folders named by the first
     * two characters of prid; e.g. prid "ab123" with ".jpg" gives ("a/b/ab123.jpg", "ab123"), and
     * with the flag set it gives ("ab123.jpg", "ab123"). That case needs prid to be at least two
     * characters long. The folder is created before returning.
     */
    public Pair<String,String> calcPhotoName(String suffix)
    {
        String prid = App.getInstance().getValidFilename();

        String subfolder = "";
        if((the_obra.flags & obra.FLAG_DROPBOX_BY_OBRA) == 0)
        {
            subfolder = String.format("%c/%c/", prid.charAt(0), prid.charAt(1));
        }
        String fname = prid + suffix;
        String subpath = StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_DOCUMENTO) + "/" + subfolder;
        StorageManager.getManager().createDirectoryIfNotExists(subpath, true);
        String resultfname = subfolder + fname;
        return new Pair<String,String>(resultfname, prid);
    }

    protected void importFromCamera()
    {
        // The name is kept in fields because it is needed again in onActivityResult once the
        // camera app returns.
        Pair<String,String> fname_prid = calcPhotoName(".jpg");
        tmpPhotoFname = fname_prid.first;
        tmpPhotoPrid = fname_prid.second;

        File output = StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO,
                fname_prid.first);

        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        String authority = "es.bralevan.controledificaciones";
        Uri contentUri = FileProvider.getUriForFile(getActivity(), authority, output);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        intent.putExtra("prid", fname_prid.second);
        intent.putExtra("fullfname", fname_prid.first);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Grants read/write on the Uri to every package that can handle the capture intent, so
        // whichever camera app is chosen can write the file.
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed result returns here, before any fragment is opened.
        if ( resultCode != Activity.RESULT_OK) {
            return;
        }
        Bundle args = new Bundle();
        if ((requestCode == REQUEST_PICK_PHOTO) || (requestCode == REQUEST_PICK_PDF)) {
            Uri uri = data.getData();
            String display_name = null;

            // Only content Uris are queried for a display name; any other scheme leaves
            // display_name null.
            if( uri.getScheme().equals("content"))
            {
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        display_name = cursor.getString(cursor.getColumnIndex(
                                OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            args.putString("uri", uri.toString());
            // The info fragment receives the picked Uri as a string together with its kind, "pdf"
            // or "image".
            args.putString("type", requestCode == REQUEST_PICK_PDF ? "pdf" : "image");
            args.putString("display_name", display_name);
        }
        else if ((requestCode == REQUEST_TAKE_PHOTO))
        {
            // A capture has no Uri in its arguments; the fragment gets the stored prid and
            // relative file name instead.
            args.putString("prid", tmpPhotoPrid);
            args.putString("fullfname", tmpPhotoFname);
            args.putString("type", "image");
        }

        // Both import paths end in GORecibidoInfoF. Any other request code with RESULT_OK also
        // reaches this point, with only idObra in the arguments.
        Fragment f2 = new GORecibidoInfoF();
        args.putLong("idObra", the_obra.id);
        f2.setArguments(args);
        ((FrameAC)getActivity()).performTransition(1, f2, GORecibidosF.this, null);

    }
}
