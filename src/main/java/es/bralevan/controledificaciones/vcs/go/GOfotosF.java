/*
 * Shows the photos attached to one check in a swipeable pager and lets the user delete the current
 * photo, take a new one with the camera or pick one from the gallery. onActivityCreated loads the
 * control, work and check records from the fragment arguments. It then builds a small bitmap cache
 * and a pager adapter whose pages load their image on a background thread, first downloading it
 * from Dropbox when the file is missing locally and Dropbox is enabled. Both import paths call
 * calcPhotoName to fill temp_photo before launching another activity, and onActivityResult reads
 * temp_photo back. It then keeps or copies the file, scales it down, saves the record, schedules
 * the upload and reloads the list.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cymelin.misc.DummyMenu;
import com.cymelin.misc.RunnableWithParameters;
import com.viewpagerindicator.CirclePageIndicator;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.DropboxManager;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.Persist;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GOfotosF extends GSFragmentWithExtras implements CustomMenuHandler {

    View the_view;
    ViewPager pager;
    CirclePageIndicator pageIndicator;
    PagerAdapter pad;

    /**
     * Read from the fragment arguments in onActivityCreated, defaulting to 0 when an argument is
     * absent.
     */
    @Persist long idCheck;
    @Persist long idControl;
    @Persist long idObra;
    /**
     * Records loaded from the three ids; chk supplies the photo list and obra decides the folder
     * layout and the Dropbox path.
     */
    @Persist check chk;
    @Persist control ctl;
    @Persist obra obra;

    /**
     * Backs the adapter: getCount and the pager positions index straight into this list, so after
     * any change the list must be updated and pad.notifyDataSetChanged called.
     */
    @Persist ArrayList<foto> fotos;

    /**
     * Keyed by the foto record; a miss in get runs the cache's create method, which decodes the
     * file.
     */
    @Persist LruCache<foto, Bitmap> imageCache;

    @Persist foto temp_photo;  //used to keep some foto between orientation changes

    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult; separate from the
     * activity request codes 1 (camera) and 2 (gallery).
     */
    final int PERMISSON_REQUEST_CAMERA = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates the layout and wires the delete button; the adapter itself is only built in
        // onActivityCreated, which runs after this method.
        the_view = inflater.inflate(R.layout.fotos, container, false);
        pager = (ViewPager)the_view.findViewById(R.id.galFotos);
        pageIndicator = (CirclePageIndicator)the_view.findViewById(R.id.titles);

        the_view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DbManager dbm = App.getInstance().getDbManager();
                // With no photos there is no current page to delete, so the dialog is not shown.
                if (pad.getCount()>0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Control de Edificaciones").setMessage("¿Seguro que quiere borrar la imagen?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Removes the photo at the pager's current position from the list and
                            // deletes its database row. The adapter is then notified so the pages
                            // are rebuilt from the shorter list.
                            foto p = fotos.remove(pager.getCurrentItem());
                            p.delete(dbm.getWritableDatabase());
                            pad.notifyDataSetChanged();
                            // Drops the bitmap held for the deleted photo so the cache no longer
                            // keeps it.
                            imageCache.remove(p);

                        }
                    }).setNegativeButton("No", null).setInverseBackgroundForced(true);
                    // The message view is looked up only after show(), once the dialog's content
                    // exists, so it can be centred.
                    AlertDialog da = alert.show();
                    ((TextView) da.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    da.show();
                }
            }
        });

        // Declares an options menu and asks the activity to rebuild its menu, so
        // onCreateOptionsMenu adds the photo actions.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        return the_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final DbManager dbm = App.getInstance().getDbManager();
        idCheck = getArguments().getLong("idCheck", 0);
        idControl = getArguments().getLong("idControl", 0);
        idObra = getArguments().getLong("idObra", 0);
        ctl = (control)basedao.load(dbm, dbm.getNewGenericTableAdapter("tbControl", false), idControl);
        obra = (obra)basedao.load(dbm, dbm.getNewGenericTableAdapter("tbObra", false), idObra);
        chk = (check)basedao.load(dbm, dbm.getNewGenericTableAdapter("tbCheck", false), idCheck);
        // Initial photo list; onActivityResult reloads it the same way after each import.
        fotos = chk.ordered_fotos();


        // maxSize 3 with the default sizeOf of 1 per entry keeps at most three bitmaps. A miss
        // resizes the file with a limit of 1500 * 200 = 300,000, the same parameter that
        // saveScaledJpeg passes as maxPixels.
        imageCache = new LruCache<foto, Bitmap> (3)
        {
            @Override
            protected Bitmap create (final foto imagefile)
            {
                return Utils.resizeImage(StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_FOTO, imagefile.filename), 1500 * 200);
            }
        };

        pad = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                StorageManager.getManager();
                ImageView iv = new ImageView(getActivity());
                // Runs on its own thread so the file check, the download and, for a local file,
                // the bitmap decode inside displayImage stay off the UI thread.
                RunnableWithParameters r = new RunnableWithParameters() {
                    @Override
                    public void run() {
                        final ImageView imgv = (ImageView)mParams.get("imageview");
                        final foto imgfile = (foto)mParams.get("foto");

                        // A local file is shown directly. A missing one is downloaded first when
                        // Dropbox is enabled, and the page is filled in the completion callback.
                        if (!StorageManager.getManager().fileExists(StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_FOTO), imgfile.filename)) {
                            if (DropboxManager.getManager().isDropboxEnabled()) {
                                DropboxManager.getManager().downloadDropboxFile2(obra, imgfile.filename, StorageManager.MediaType.MEDIA_FOTO, new App.onDownloadCompletion() {
                                    @Override
                                    public void onComplete(String file, boolean wasDownloaded) {
                                        // Called on completion whatever wasDownloaded says.
                                        displayImage(imgfile, imgv);
                                    }
                                });
                            }
                        }
                        else
                            displayImage(imgfile, imgv);
                    }
                };
                r.put("imageview", iv);
                r.put("foto", fotos.get(position));
                new Thread(r).start();

                // The ImageView is both the page view and the object handed back to the pager,
                // which is why isViewFromObject compares by identity.
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return o == view;
            }

            @Override
            public int getItemPosition(Object object) {
                // The objects passed in are the ImageViews returned by instantiateItem, not foto
                // records, so contains is false and every page gets POSITION_NONE.
                // notifyDataSetChanged therefore rebuilds all current pages.
                return fotos.contains(object)?fotos.indexOf(object):POSITION_NONE;
            }

            @Override
            public int getCount() {
                return fotos.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Page title is the zero-based index as text, e.g. "0" for the first photo.
                return ""+position;
            }
        };
        pager.setAdapter(pad);

        pageIndicator.setViewPager(pager);
        // The "no photos" panel is hidden only when photos exist at load time; onActivityResult
        // hides it when the first photo arrives.
        if (fotos.size()>0)
            the_view.findViewById(R.id.lyNoHayFotos).setVisibility(View.GONE);

    }

    /**
     * Gets the bitmap from the cache, decoding on a miss on the calling thread. It then posts the
     * assignment to the view, because callers run off the UI thread.
     */
    void displayImage(foto photo, ImageView iv) {
        final Bitmap bmp = imageCache.get(photo);

        RunnableWithParameters rr = new RunnableWithParameters("bmp", bmp) {
            @Override
            public void run() {
                ImageView imgv = (ImageView)mParams.get("imageview");
                imgv.setImageBitmap((Bitmap)mParams.get("bmp"));
            }
        };
        rr.put("imageview", iv);
        iv.post(rr);
    }

    /**
     * Prepares an unsaved foto record for the next import. The name comes from getValidFilename,
     * and the file lives relative to the photo media folder. When bit 0 of obra.flags is clear the
     * file goes two folders deep from the name's first two characters, e.g. name "ab12" gives
     * "a/b/ab12.jpg"; when it is set the file is just "ab12.jpg". The folder is created here so
     * the camera or the copy in onActivityResult can write into it.
     */
    public void calcPhotoName() {
        final DbManager dbm = App.getInstance().getDbManager();
        temp_photo = new foto(dbm.getTableDef("tbFoto"));
        temp_photo.filename = "";
        temp_photo.timestamp = "";
        temp_photo.check = chk;

        String name = App.getInstance().getValidFilename();
        String filename = name + ".jpg";
        String subfolder = "";
        if ((obra.flags & 1) == 0)
            subfolder =  String.format("%c/%c/", name.charAt(0), name.charAt(1));
        String mediatypedir = StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_FOTO);
        String file = mediatypedir + "/" + subfolder;
        StorageManager.getManager().createDirectoryIfNotExists(file, true);
        temp_photo.prid = name;
        temp_photo.filename = subfolder + filename;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.photo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class does not handle go to onActionSelected; the event is reported as
        // handled either way.
        if (!super.onOptionsItemSelected(item))
            onActionSelected(item.getItemId());
        return true;
    }

    @Override
    public DummyMenu getMenu() {
        // Menu description for CustomMenuHandler: the camera and gallery actions with their icons.
        DummyMenu dm = new DummyMenu();
        dm.addItem(R.id.take_photo, R.mipmap.ic_action_camera);
        dm.addItem(R.id.pick_fom_gallery, R.mipmap.ic_action_gallery);
        return dm;
    }

    @Override
    public boolean onActionSelected(int action) {
        // The camera goes through the permission check first. The gallery prepares temp_photo and
        // starts a picker with request code 2, whose result is copied into the prepared file.
        if (action == R.id.take_photo)
            onImportFromCamera();
        else if (action == R.id.pick_fom_gallery) {
            StorageManager sm = StorageManager.getManager();
            calcPhotoName();
            File f = sm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, temp_photo.filename);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(intent, 2);
        }
        return true;
    }

    /**
     * Overwrites inputFile in place with the resized bitmap as JPEG at quality 80; an IOException
     * is swallowed.
     */
    void saveScaledJpeg(File inputFile, long maxPixels) {
        Bitmap b = Utils.resizeImage(inputFile, maxPixels);
        try {
            OutputStream os = new FileOutputStream(inputFile);
            b.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results leave temp_photo as it is and change nothing. For camera results (code
        // 1) the camera app has already written to f through EXTRA_OUTPUT.
        if ((resultCode == Activity.RESULT_OK)) {
            StorageManager sm = StorageManager.getManager();
            File f = sm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, temp_photo.filename);
            if (requestCode==2) {
                // Import complete - will work with a copy to avoid touching original file
                try {
                    // Copies the picked content into the app's own file in 4 KiB chunks; read
                    // returns -1 at end of stream, which ends the loop.
                    InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
                    FileOutputStream output = new FileOutputStream(f);
                    byte[] buffer = new byte[4 * 1024];
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    is.close();
                    output.close();
                } catch (IOException e) {
                }
            }
            // By now, photo either exists coming from camera-select or has just been copied
            // Check if file needs scaling down

            saveScaledJpeg(f, 1500 * 1000);

            // File length in bytes after scaling, stored as int.
            temp_photo.size = (int)f.length();
            // Saved before the upload starts, so the record exists when onComplete saves it again
            // with dbuploaded set.
            savePhoto();

            // Schedule sync if needed
            if (DropboxManager.getManager().isDropboxEnabled()) {
                String photopath = sm.dropboxPathForPhoto(obra, temp_photo.filename);
                // The upload may end after the next photo has been started in temp_photo, so the
                // callbacks keep to this photo and clear temp_photo only while it still holds it.
                final foto uploaded = temp_photo;
                DropboxManager.getManager().syncFile(f.getAbsolutePath(), photopath, new App.onCompletion() {
                    @Override
                    public void onComplete(Object file) {
                        uploaded.dbuploaded = 1;
                        uploaded.save(App.getInstance().getDbManager().getWritableDatabase());
                        if (temp_photo == uploaded) temp_photo = null;
                    }
                    @Override
                    public void onFailure(int res, String error) {
                        if (temp_photo == uploaded) temp_photo = null;
                        // A failed upload flags the app for a later resync, as does having no
                        // Dropbox at all.
                        App.getInstance().markResyncNeeded(true);
                    }
                });
            } else {
                temp_photo = null;
                App.getInstance().markResyncNeeded(true);
            }
            // Load all photos again and make sure adapter is signaled
            fotos = chk.ordered_fotos();
            // A size of 1 means this import added the first photo, so the "no photos" panel is
            // hidden now.
            if (fotos.size() == 1)
                the_view.findViewById(R.id.lyNoHayFotos).setVisibility(View.GONE);
            pad.notifyDataSetChanged();
        }
    }

    @Override
    public void unWindFromFragment(Fragment f) {
        // Not used
    }
    /**
     * Stamps the record with its check and the current time as a readable string, then writes it.
     */
    void savePhoto() {
        temp_photo.check = chk;
        temp_photo.timestamp = Utils.getDateTimeAsHumanString(Calendar.getInstance().getTime());
        temp_photo.save(App.getInstance().getDbManager().getWritableDatabase());
    }

    /**
     * From Android 6.0 the camera permission is checked at runtime. When it is not granted, the
     * request goes out and the flow continues in onRequestPermissionsResult; earlier versions go
     * straight to the capture.
     */
    protected void onImportFromCamera() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // >= marshmallow
            Context context = getActivity();
            int res = context.checkSelfPermission(Manifest.permission.CAMERA);
            PackageManager pkm = context.getPackageManager();
            allowed = (res == PackageManager.PERMISSION_GRANTED);
            if (!allowed) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSON_REQUEST_CAMERA);
            } else {
                onImportFromCamera_permsok();
            }
        } else {
            onImportFromCamera_permsok();
        }
    }
    protected void onImportFromCamera_permsok() {
        StorageManager sm = StorageManager.getManager();
        calcPhotoName();
        // The camera app writes into the file calcPhotoName chose, reached through a FileProvider
        // content Uri.
        File output = sm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, temp_photo.filename);
        Uri photo_uri = FileProvider.getUriForFile(getActivity(), "es.bralevan.controledificaciones", output);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photo_uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> resInfoList =
                getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Grants read and write on the Uri to every activity that can handle the capture intent,
        // so whichever camera app is chosen can write the file.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, photo_uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results
        if (grantResults.length == 0)
            return;
        // Only one permission is ever requested, so only the first result is checked.
        int res = grantResults[0];
        PackageManager pkm = getActivity().getPackageManager();
        boolean allowed = (res == PackageManager.PERMISSION_GRANTED);
        if (allowed && requestCode == PERMISSON_REQUEST_CAMERA) {
            onImportFromCamera_permsok();
        }
    }
}
