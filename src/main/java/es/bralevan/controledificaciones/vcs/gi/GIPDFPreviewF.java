/*
 * Shows a PDF report for an obra record and lets the user email the zip file that goes with it.
 * onCreate reads the arguments (PDF path, obra id, zip path and recipient list) and loads the obra
 * row from tbObra. onCreateView inflates the layout and turns on the options menu, and onResume
 * renders the PDF each time the fragment becomes visible. The email action is reached through
 * onOptionsItemSelected or through the CustomMenuHandler entry onActionSelected. It builds a share
 * intent from the loaded obra, the recipients and the zip file, so all of these must be present
 * before the menu is used.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

import java.io.File;
import java.util.ArrayList;

public class GIPDFPreviewF extends GSFragmentWithExtras implements CustomMenuHandler
{
    /**
     * Both views are looked up in onCreateView, which runs before onResume calls display, so they
     * are set by the time display uses them.
     */
    PDFView pdfview;
    ProgressBar pbar;
    String url=null;
    boolean actionBarWasHiddenOnStart=false;
    boolean tabBarWasHiddenOnStart=false;
    obra the_obra;
    String zip;
    ArrayList<String> destinatarios;
    long idObra;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. url is the PDF path handed to display, zip is the
        // file attached to the email, and destinatarios holds the addresses for EXTRA_EMAIL.
        url=getArguments().getString("uri");
        idObra=getArguments().getLong("idObra");
        zip=getArguments().getString("zip");
        destinatarios=getArguments().getStringArrayList("destinatarios");

        DbManager m = App.getInstance().getDbManager();
        // Loads the obra row by id through the generic tbObra adapter; its nombre, direccion and
        // info fields fill the email subject and body.
        the_obra = (obra)basedao.load(m, m.getNewGenericTableAdapter("tbObra", false), idObra);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_pdf, container, false);

        pbar=(ProgressBar) v.findViewById(R.id.progress);

        pdfview=(PDFView) v.findViewById(R.id.pdfview);
        // Registering for the options menu and invalidating it makes the activity call
        // onCreateOptionsMenu, which adds the email item.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so coming back to the fragment reloads the PDF from disk and shows
        // the progress bar again until loading ends.
        display(url);
    }

    void display(String path)
    {
        pbar.setVisibility(View.VISIBLE);
        // Only absolute paths are loaded; for any other value nothing is rendered and the progress
        // bar stays visible.
        if (path.startsWith("/"))
        {
            // Pages scroll vertically because swipeHorizontal is false, viewing starts at page 0,
            // and double-tap zoom is off.
            pdfview.fromFile(new File(path))
                                .enableSwipe(true) // allows to block changing pages using swipe
                                .swipeHorizontal(false)
                                .enableDoubletap(false)
                                .defaultPage(0)
                                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                                .password(null)
                                .onLoad(new OnLoadCompleteListener()
                                {
                                    @Override
                                    public void loadComplete(int nbPages)
                                    {
                                        // The bar is hidden only once the whole document has
                                        // loaded; INVISIBLE keeps its layout space.
                                        pbar.setVisibility(View.INVISIBLE);
                                    }
                                })
                                .load();
        }
    }

    /**
     * Acts only on R.id.email and always returns false, whatever the item.
     */
    public boolean onActionSelected(int itemId)
    {
        // respond to menu item selection
        if (itemId == R.id.email)
        {
            StorageManager.getManager();

            // Vamos a enviar el fichero por email ...
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setType("plain/text");

            // toArray fills the presized array, so two recipients give a two-element EXTRA_EMAIL
            // array; destinatarios must be non-null.
            String[] destStrs = new String[destinatarios.size()];
            sendIntent.putExtra(Intent.EXTRA_EMAIL, destinatarios.toArray(destStrs) );

            sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Control de edificaciones - Informe de control de \""+the_obra.nombre + "\"");

            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Se adjunta a continuación el informe de la obra:\n\n"
                                                                +the_obra.nombre     + "\n"
                                                                +the_obra.direccion  + "\n"
                                                                +the_obra.info       + "\n");
            // getUriForFile throws IllegalArgumentException if the zip lies outside the paths
            // configured for this authority. The read-permission flag added below lets the app the
            // user chooses open the content URI.
            Uri _zipuri = FileProvider.getUriForFile(getActivity(), "es.bralevan.controledificaciones", new File(zip));

            sendIntent.putExtra(Intent.EXTRA_STREAM, _zipuri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Compartir mediante ..."));
        }
        return false;
    }


    public void onAttach(Context activity)
    {
        super.onAttach(activity);
    }

    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.email,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items the superclass does not consume go to onActionSelected; this method reports every
        // item as handled by returning true.
        if (!super.onOptionsItemSelected(item))
            onActionSelected(item.getItemId());
        return true;
    }

    /**
     * Supplies the same single email action as a DummyMenu for CustomMenuHandler callers, pairing
     * the item id with its icon.
     */
    public DummyMenu getMenu()
    {
        DummyMenu tmp=new DummyMenu();
        tmp.addItem(R.id.email,    R.mipmap.ic_action_email);
        return tmp;
    }

    @Override
    public void unWindFromFragment(Fragment f)
    {
    }
}
