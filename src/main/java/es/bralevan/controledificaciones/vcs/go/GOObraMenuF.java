/*
 * Shows the summary screen for one obra, loaded from the idObra argument: its name, address, info
 * text and counts of photos, recordings and checks. Five buttons each open another screen through
 * the host FrameAC's performTransition, passing the same idObra. The notifications screen also
 * receives the obra's uuid and the notification count read from the arguments. The edit entry is
 * offered both as a standard options menu and as a DummyMenu through CustomMenuHandler, and either
 * one opens GODefObraF for the same obra. The notification count only changes the button's colours
 * and text.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;
import es.bralevan.controledificaciones.vcs.gn.GNNotificationsF;

public class GOObraMenuF extends GSFragmentWithExtras implements CustomMenuHandler {


    /**
     * Loaded in onCreateView; uuid_obra copies its uuid so the notifications button can pass it
     * on.
     */
    protected obra obra;
    protected String uuid_obra;
    /**
     * Read from the arguments with a default of 0, which turns the notifications button grey.
     */
    protected long num_notifications;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.menu_obra, container, false);
        // Final so the button listeners below can capture it; it is 0 when the argument is
        // missing.
        final long idObra = getArguments().getLong("idObra", 0L);
        num_notifications = getArguments().getLong("num_notifications", 0L);
        DbManager dbm = App.getInstance().getDbManager();
        GenericTableAdapter tadapter = dbm.getNewGenericTableAdapter("tbObra", false);
        obra = (obra) basedao.load(dbm,tadapter, idObra);
        uuid_obra = obra.uuid;

        TextView tv = (TextView) view.findViewById(R.id.tvObraTitle);
        tv.setText(obra.nombre);
        tv = (TextView) view.findViewById(R.id.tvObraAddress);
        tv.setText(obra.direccion);
        tv = (TextView) view.findViewById(R.id.nmFotos);
        // Each count is turned into text by concatenating it with an empty string.
        tv.setText("" + obra.numFotos());
        tv = (TextView) view.findViewById(R.id.nmAudios);
        tv.setText("" + obra.numGrabaciones());
        tv = (TextView) view.findViewById(R.id.nmChecks);
        tv.setText("" + obra.numChecks());
        tv = (TextView) view.findViewById(R.id.tvObraInfo);
        tv.setText(obra.info);

        setNotificationsButtonState(view);

        Button btn = (Button) view.findViewById(R.id.btnChecks);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button builds its target fragment with a fresh Bundle and asks the activity
                // to transition to it, passing this fragment along; the host activity must be a
                // FrameAC or the cast throws.
                Fragment art = new GOCapitulosF();
                Bundle args = new Bundle();
                args.putLong("idObra", idObra);
                art.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, art, GOObraMenuF.this, null);
            }
        });

        // Botón Recepción.
        btn = (Button) view.findViewById(R.id.btnRecepcion);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment art = new GORecepcionF();
                Bundle args = new Bundle();
                args.putLong("idObra", idObra);
                art.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, art, GOObraMenuF.this, null);
            }
        });

        // Botón Agentes.
        btn = (Button) view.findViewById(R.id.btnAgentes);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment art = new GOAgentesF();
                Bundle args = new Bundle();
                args.putLong("idObra", idObra);
                art.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, art, GOObraMenuF.this, null);
            }
        });

        // Botón  Documentos.
        btn = (Button) view.findViewById(R.id.btnDocumentos);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment art = new GODocumentosF();
                Bundle args = new Bundle();
                args.putLong("idObra", idObra);
                art.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, art, GOObraMenuF.this, null);
            }
        });

        // Botón Notificaciones.
        btn = (Button) view.findViewById(R.id.btnNotificaciones);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment art = new GNNotificationsF();
                Bundle args = new Bundle();
                args.putLong("idObra", idObra);
                args.putString("uuidObra", uuid_obra);
                args.putLong("numNotifications", num_notifications);
                art.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, art, GOObraMenuF.this, null);
            }
        });

        // Declares an options menu and invalidates the activity's menu, so that
        // onCreateOptionsMenu runs and adds the edit item.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class does not handle go to onActionSelected, and the event is always
        // reported as consumed.
        if(!super.onOptionsItemSelected(item)) {
            onActionSelected(item.getItemId());
        }
        return true;
    }

    /**
     * Redirige al pulsar el menu editar a la edición de la obra.
     */
    public boolean onActionSelected(int id){
        // Any id other than edit does nothing but still returns true.
        if(id == R.id.edit){
            Fragment art = new GODefObraF();
            Bundle args = new Bundle();
            args.putLong("idObra", obra.id);
            art.setArguments(args);
            ((FrameAC) getActivity()).performTransition(1, art, this, null);
        }
        return true;
    }

    public DummyMenu getMenu() {
        DummyMenu m = new DummyMenu();
        // Offers the same edit action as the options menu, using the system edit icon.
        m.addItem(R.id.edit, android.R.drawable.ic_menu_edit);
        return m;
    }

    public void unWindFromFragment(Fragment f) {
        // Not used
    }


    /**
     * Actualiza el texto del botón de notificaciones si es distinto de cero, y si es cero, lo
     * muestra en gris.
     *
     * @param view es la vista donde se buscará con findViewById el botón de notificaciones.
     */
    public void setNotificationsButtonState(View view) {
        Button btnNotifications = (Button) view.findViewById(R.id.btnNotificaciones);

        // With a count of 3 the button reads "Notificaciones (3)"; at 0 the layout's text is kept
        // and only the colours change.
        if (num_notifications == 0L ){
            btnNotifications.setBackgroundColor(getResources().getColor(R.color.colorGrisOscuro));
            btnNotifications.setTextColor(getResources().getColor(R.color.colorNegro));
        }else{
            btnNotifications.setText(String.format("Notificaciones (%d)", num_notifications));
        }
    }



}
