/*
 * Shows a form for one obra record: it creates a new one when the "idObra" argument is missing and
 * edits a stored one otherwise. onCreateView loads or builds the record and wires the location
 * button to open GOLocation. When control comes back, onResume takes the picked location from the
 * "popResult" argument into the pending coordenadas field, and updateCoordenadasLabel repaints the
 * location row. The edit action, reached through onOptionsItemSelected or directly through
 * onActionSelected, checks the name, copies the form and coordinates into the record, saves it and
 * pops the tab; outside edit mode it turns editing back on instead. The menu icon follows the
 * editing flag in both the platform menu and the DummyMenu.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

import java.util.Date;
import java.util.UUID;

public class GODefObraF extends GSFragmentWithExtras implements CustomMenuHandler {

    /**
     * Record behind the form, either loaded or freshly built; the accept action fills it in and
     * saves it.
     */
    obra obraActual;
    /**
     * True while the accept action is pending; it starts true on every view creation, so the form
     * always opens editable.
     */
    boolean editing;
    /**
     * True only when no id was given; it decides whether the name field can be typed in, so a
     * stored obra's name stays fixed here.
     */
    boolean creating;
    /**
     * Pending coordinates, kept apart from the record until accept copies them into
     * obraActual.coordenadas; they start from the stored value for an existing obra and null for a
     * new one.
     */
    String coordenadas = null;

    TextView tvCoordenadas;
    ImageButton btnPost;
    ImageView ivArrow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void unWindFromFragment(android.app.Fragment anotherView) {
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.ficha_obra, container, false);

        btnPost = (ImageButton) rootView.findViewById(R.id.locationButton);
        tvCoordenadas = (TextView) rootView.findViewById(R.id.tvCoordenadas);
        ivArrow = (ImageView) rootView.findViewById(R.id.ivArrow);


        // -1 marks a new obra; any other value is the row id loaded from tbObra.
        long idObra = getArguments().getLong("idObra", -1);

        App app = App.getInstance();
        DbManager dbm = app.getDbManager();

        creating = true;

        if (idObra != -1) {
            obraActual = (obra) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbObra", false), idObra);
            coordenadas = obraActual.coordenadas;
            creating = false;
        } else {
            obraActual = new obra(dbm.getTableDef("tbObra"));
        }

        editing = true;

        android.app.ActionBar ab = getActivity().getActionBar();
        ab.setTitle("Obras");

        ((ImageButton) rootView.findViewById(R.id.locationButton)).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Fragment fragment = new GOLocation();
                        Bundle args = new Bundle();
                        // Passes the coordinates stored in the record, not the pending coordenadas
                        // field, along with the record id.
                        args.putString("currentLocation", obraActual.coordenadas);
                        args.putLong("idObra", obraActual.id);
                        fragment.setArguments(args);
                        ((FrameAC) getActivity()).performTransition(1, fragment, GODefObraF.this, null);
                    }
                });

        // Rebuilds the menu so the edit item shows the accept icon that matches editing = true.
        getActivity().invalidateOptionsMenu();


        // Paints the location row from the starting coordinates; onResume repaints it after a
        // pick.
        updateCoordenadasLabel();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields are filled once the view exists, and again whenever the action switches back to
        // edit mode.
        setupEditTexts(view);
    }

    /**
     * Copies the record into the three fields and sets which can be typed in: the name follows
     * creating, while address and info follow editing.
     */
    public void setupEditTexts(View view) {
        EditText editText;

        editText = ((EditText) view.
                findViewById(R.id.edtNombre));
        editText.setText(obraActual.nombre);
        editText.setEnabled(creating);

        editText = ((EditText) view.
                findViewById(R.id.edtDireccion));
        editText.setText(obraActual.direccion);
        editText.setEnabled(editing);

        editText = ((EditText) view.
                findViewById(R.id.edtInfo));
        editText.setText(obraActual.info);
        editText.setEnabled(editing);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Accept icon while editing, platform edit icon otherwise; getMenu keeps the same mapping.
        if (editing)
            menu.findItem(R.id.edit).setIcon(R.mipmap.ic_action_accept);
        else
            menu.findItem(R.id.edit).setIcon(android.R.drawable.ic_menu_edit);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        // Only items the base class leaves unhandled reach onActionSelected, and true is returned
        // in both cases.
        if (!super.onOptionsItemSelected(item)) {

            onActionSelected(item.getItemId());

        }
        return true;
    }

    @Override
    public DummyMenu getMenu() {
        // Same icon choice as onPrepareOptionsMenu, built for CustomMenuHandler callers.
        DummyMenu dummyMenu = new DummyMenu();
        if (editing)
            dummyMenu.addItem(R.id.edit, R.mipmap.ic_action_accept);
        else
            dummyMenu.addItem(R.id.edit, android.R.drawable.ic_menu_edit);
        return dummyMenu;
    }

    @Override
    public boolean onActionSelected(int itemId) {

        if (itemId == R.id.edit) {
            if (editing) {
                String val;

                val = ((EditText) getView().
                        findViewById(R.id.edtNombre)).getText().toString();

                // A name with a slash is rejected and the form stays in edit mode; for example
                // "Bloque 1/2" shows the dialog and nothing is saved.
                if (val.contains("/")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Control de Edificaciones").setMessage("El nombre de la obra no es válido").
                            setNegativeButton("Cancelar", null).
                            setInverseBackgroundForced(true);
                    AlertDialog alert = builder.show();

                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                    alert.show();

                    return true;
                }

                editing = false;
                obraActual.nombre = val;

                obraActual.direccion = ((EditText) getView().
                        findViewById(R.id.edtDireccion)).getText().toString();
                obraActual.info = ((EditText) getView().
                        findViewById(R.id.edtInfo)).getText().toString();

                // The owner is rewritten with the current user, or null, on every accept.
                obraActual.owner = App.getInstance().usernameOrNull();

                // The first accepted name is kept as nombre_inicial and is not replaced on later
                // accepts.
                if (obraActual.nombre_inicial == null) {
                    obraActual.nombre_inicial = obraActual.nombre;
                }

                // A record with no uuid gets, once, an upper-case random UUID, a creation date and
                // the per-obra Dropbox flag; update_date below changes on every accept.
                if (obraActual.uuid == null) {
                    obraActual.uuid = UUID.randomUUID().toString().toUpperCase();
                    obraActual.creation_date = Utils.getDateTimeAsISOString(new Date());
                    obraActual.flags |= obra.FLAG_DROPBOX_BY_OBRA;
                }

                obraActual.update_date = Utils.getDateTimeAsISOString(new Date());

                obraActual.coordenadas = coordenadas;

                // Saves only if something identifies the obra; with an empty name, an empty
                // address and null coordinates nothing is written, yet the tab still pops.
                if (obraActual.nombre.length() > 0 || obraActual.direccion.length() > 0 || obraActual.coordenadas != null) {
                    obraActual.save(App.getInstance().getDbManager().getWritableDatabase());
                }

                ((FrameAC) getActivity()).popFragmentOnTab(1);

            } else {
                // Back in edit mode the fields are refilled and enabled; the invalidateOptionsMenu
                // call below swaps the icon.
                editing = true;
                setupEditTexts(getView());
            }
            getActivity().invalidateOptionsMenu();
        } else if (itemId == android.R.id.home) {
            return true;

        }
        // The edit item also ends here with false; only a rejected name and the home item return
        // true.
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The picked location arrives in this fragment's own arguments under the popResult key.
        String result = getArguments().getString("popResult");

        // Only a location picked on the map replaces the loaded coordinates
        if (result != null) {
            coordenadas = result;
            updateCoordenadasLabel();
        }

    }


    void updateCoordenadasLabel() {

        // Null and empty both count as no location: red marker, visible arrow and a prompt;
        // otherwise a green marker, hidden arrow and the raw coordinate text.
        if (coordenadas != null && coordenadas.length() > 0) {
            btnPost.setImageResource(R.drawable.ic_greensmallmappost);
            ivArrow.setVisibility(View.INVISIBLE);
            tvCoordenadas.setText(coordenadas);
        } else {
            btnPost.setImageResource(R.drawable.ic_redsmallmappost);
            ivArrow.setVisibility(View.VISIBLE);
            tvCoordenadas.setText("Establezca la localización para poder recibir notificaciones AEMET para esta obra");
        }

    }
}
