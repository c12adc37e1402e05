/*
 * Shows a PDF file, whose path comes from the "uri" argument, and lets the user share it by email,
 * optionally addressed to agents. onCreate loads the work record from "idObra". onResume renders
 * the file and, when a "popResult" argument is present, turns its comma-separated ids into agent
 * records and opens the share chooser. The email action first asks whether to add agents: "Si"
 * opens GOSelAgentesF for the same work, "No" shares at once without recipients and "Cancelar"
 * does nothing. popResult is removed after use so a later resume does not share again.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

import java.io.File;
import java.util.ArrayList;

public class PDFViewF extends GSFragmentWithExtras implements CustomMenuHandler {

    ProgressBar pbar;
    PDFView pdfview;
    /**
     * Supplies the email subject and body and the idObra passed to the agent selection.
     */
    obra the_obra;
    /**
     * Expected to be an absolute file path; display only loads paths starting with "/".
     */
    String url = null;
    boolean actionBarWasHiddenOnStart = false;
    boolean tabBarWasHiddenOnStart = false;


    @Override
    public void onCreate(Bundle savedInstanceState){
        DbManager dbm = App.getInstance().getDbManager();
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        url = getArguments().getString("uri");
        long idobra = args.getLong("idObra");
        this.the_obra =  (obra)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbObra", false), idobra);

        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        pbar = (ProgressBar) view.findViewById(R.id.progress);
        pdfview = (PDFView) view.findViewById(R.id.pdfview);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the PDF is reloaded each time the fragment comes back.
        display(url);

        Bundle args = getArguments();
        if (args != null) {
            DbManager dbm = App.getInstance().getDbManager();
            String r = args.getString("popResult");
            if (r != null) {
                Log.d("PD", "Agentes Seleccionados: " + r);
                ArrayList<agente> agentes = new ArrayList<>();
                // Empty elements are skipped, e.g. "3,7," loads agents 3 and 7. A non-numeric
                // element makes parseLong throw NumberFormatException.
                String[] elements = r.split(",");
                for (String elem : elements) {
                    if (elem.length()>0) {
                        long id = Long.parseLong(elem);
                        agente a = (agente)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbAgente", false), id);
                        agentes.add(a);
                    }
                }
                doShare(agentes);
                args.remove("popResult");
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent for a PDF with subject and body from the work record.
     * Recipients are added only when agentes is not null, and an empty list gives an empty address
     * array. The file is exposed through a FileProvider content Uri with read permission granted
     * to the receiving app.
     */
    public void doShare(ArrayList<agente> agentes) {

        StorageManager sm = StorageManager.getManager();
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Prepare intent with the raw file
        File fileIn  = new File(url);
        // Set the mail information
        email.setType("application/pdf");
        email.putExtra(Intent.EXTRA_SUBJECT, "Control de edificaciones - Informe de control de \"" + the_obra.nombre + "\"");
        String body = "Se adjunta a continuación el informe de la obra:\n\n" + the_obra.nombre + "\n" + the_obra.direccion + "\n" + the_obra.info + "\n";
        email.putExtra(Intent.EXTRA_TEXT, body);
        if (agentes!=null) {
            ArrayList<String> emails = new ArrayList<>();
            for (agente a : agentes)
                emails.add(a.email);
            email.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[0]));
        }
        // FileProvider throws IllegalArgumentException for a file outside its configured paths.
        Uri uri = FileProvider.getUriForFile(getActivity(), "es.bralevan.controledificaciones", fileIn);
        email.putExtra(Intent.EXTRA_STREAM, uri);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(email, "Compartir mediante ..."));

    }

    public void askIfWantToAddAgents() {
        // Three choices: select agents first, share now without recipients, or cancel.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Control de Edificaciones").setMessage("Va a compartir un documento, ¿desea añadir algún agente como destinatario?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment f = new GOSelAgentesF();
                        Bundle args = new Bundle();
                        args.putLong("idObra", the_obra.id);
                        f.setArguments(args);
                        FrameAC frame = (FrameAC)getActivity();
                        frame.performTransition(1, f, PDFViewF.this, null);
                    }
                })
                .setNeutralButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doShare(null); // Launch immediately
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).setInverseBackgroundForced(true);
        // As in the photo screen, the message view is centred only after show() has created it.
        AlertDialog da = alert.show();
        ((TextView) da.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

        da.show();
    }
    /**
     * Shows the progress bar and loads the file with vertical paging and annotations rendered. A
     * url not starting with "/" loads nothing and leaves the bar visible.
     */
    void display(String url) {

        pbar.setVisibility(View.VISIBLE);
        if (url.startsWith("/")) {
            pdfview.fromFile(new File(url))
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(false)
                    .enableDoubletap(false)
                    .defaultPage(0)
                    .enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                    .password(null)
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            // Hides the progress bar once the document has loaded.
                            pbar.setVisibility(View.INVISIBLE);
                        }
                    })
                    .load();
        }

    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.email, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class does not handle go to onActionSelected; the event is reported as
        // handled either way.
        if (!super.onOptionsItemSelected(item))
            onActionSelected(item.getItemId());
        return true;
    }

    public DummyMenu getMenu() {
        DummyMenu dm = new DummyMenu();
        dm.addItem(R.id.email, R.mipmap.ic_action_email);
        return dm;
    }

    /**
     * The email action opens the agent question; the method returns false even when it handled the
     * action.
     */
    public boolean onActionSelected(int action) {
        if (action == R.id.email) {
            askIfWantToAddAgents();
        }
        return false;
    }

    public void unWindFromFragment(Fragment f) {
        // Not used
    }
}
