/*
 * Shows one agente record tied to an obra, lets the user edit it, and can fill the form from a
 * device contact. Without an idAgente argument the form starts in edit mode with empty fields and
 * an import button; with one, it loads that record read-only. The edit action toggles modes: from
 * view mode it enables the fields, and from edit mode it copies them into the agente, saves it and
 * pops tab 1. readyForSave follows the name field and gates the accept item. Import runs
 * permission request, then ACTION_PICK, then onActivityResult, which reads phone, organization,
 * email and note rows for the picked contact.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.GSFragmentWithExtras;

public class GODefAgenteF extends GSFragmentWithExtras implements CustomMenuHandler {
    EditText edtNombre, edtEmpresa, edtCargo, edtTelefono, edtEmail, edtNotas;
    agente the_agente;
    Button btnImportar;
    obra obraActual;
	/**
	 * readyForSave is true only while edtNombre holds text; editing is true for a new agente or
	 * after the edit action is tapped in view mode.
	 */
	boolean readyForSave=false, editing;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        DbManager dbm = App.getInstance().getDbManager();

        View view = inflater.inflate(R.layout.ficha_agente, container, false);

        edtNombre = (EditText)view.findViewById(R.id.edtNombre);
        edtEmpresa= (EditText)view.findViewById(R.id.edtEmpresa);
        edtCargo= (EditText)view.findViewById(R.id.edtCargo);
        edtTelefono= (EditText)view.findViewById(R.id.edtTelefono);
        edtEmail= (EditText)view.findViewById(R.id.edtEmail);
        edtNotas= (EditText)view.findViewById(R.id.edtNotas);
        btnImportar= (Button)view.findViewById(R.id.btnImportar);
        
        long idObra = getArguments().getLong("idObra", -1);
        obraActual = (obra) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbObra", false), idObra);

        long idAgente = getArguments().getLong("idAgente", -1);
        // An absent idAgente defaults to -1, so any negative id means a new agente: nothing is
        // loaded, the_agente stays null and editing starts true.
        if (idAgente >= 0) {
            the_agente = (agente) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbAgente", false), idAgente);
        } else {
            editing = true;
        }
        // setupUI runs again from onViewCreated; this first call runs before the text listener is
        // attached.
        setupUI(view);

        
        getActivity().getActionBar().setTitle("Agente");
        getActivity().invalidateOptionsMenu();
        edtNombre.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// setText from setupUI or from a contact import also fires this, so a loaded or
				// imported name enables saving without typing.
				readyForSave = s.toString().length()>0;
                getActivity().invalidateOptionsMenu();
            }
		});

        btnImportar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Taps outside edit mode do nothing; the button is also hidden once an agente
                // exists.
                if (editing) {
                    // Check if we have READ_CONTACTS permission
                    String[] perms = {Manifest.permission.READ_CONTACTS};
                    // Without READ_CONTACTS the permission is requested with code 999, after a
                    // toast when a rationale should be shown; with it, the contact picker starts
                    // at once with code 100.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.READ_CONTACTS)){
                            Toast.makeText(getActivity(), "Hacen falta permisos para leer la agenda",
                                    Toast.LENGTH_SHORT).show();
                            requestPermissions(perms, 999);
                        } else {
                            requestPermissions(perms, 999);
                        }
                    } else { // Permissions already granted
                        Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 100);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 999 matches the request above; on a grant the picker starts with code 100, so both
        // paths end in onActivityResult.
        if (requestCode == 999)
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                        100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any non-OK result is only logged, whatever its request code.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 100){
                try {
                    Uri contactUri = intent.getData();
                    Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                    String phoneNumber = null;
                    if (cursor.moveToFirst()) {

                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                        // Phone types are ranked home 1, mobile 2, work 3, and a number replaces
                        // the current one only if its type ranks strictly higher, so the first
                        // number of the best type wins and other types are ignored. For rows home
                        // A, mobile B, work C, mobile D: A sets 1, B sets 2, C sets 3, D fails
                        // 3<2, giving C.
                        int prioridadTel = 0;
                        //Obtenemos solo el teléfono más conveniente
                        Cursor pCur = getActivity().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                                null,
                                null);
                        while (pCur.moveToNext()) {
                            String aux = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            switch (pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    if (prioridadTel<1) {
                                        prioridadTel = 1;
                                        phoneNumber = aux;
                                    }
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    if (prioridadTel<2) {
                                        prioridadTel = 2;
                                        phoneNumber = aux;
                                    }
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    if (prioridadTel<3) {
                                        prioridadTel = 3;
                                        phoneNumber = aux;
                                    }
                                    break;
                            }
                        }
                        // A null pair or null company or title becomes an empty field; the name
                        // comes from getFieldForColumnName and is null if the column is missing.
                        Pair<String, String> dataempr = getContactOrg(contactId);
                        edtNombre.setText(getFieldForColumnName(cursor, ContactsContract.Data.DISPLAY_NAME));
                        edtEmpresa.setText((dataempr!=null && dataempr.first !=null)? dataempr.first:"");
                        edtTelefono.setText((phoneNumber == null)? "": phoneNumber);
                        edtCargo.setText((dataempr!=null && dataempr.second !=null)? dataempr.second:"");
                        edtEmail.setText(getEmailAddresses(contactId));
                        edtNotas.setText(getContactNote(contactId));

                        pCur.close();
                    }
                    cursor.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }

    /**
     * The loop breaks after one row, so this returns the first Note row's text, or "" when the
     * contact has none.
     */
    protected String getContactNote(String contactId) {
        String nota = "";
        Cursor nc = getActivity().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},null);
        while (nc.moveToNext()) {
            nota = nc.getString(nc.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
            break;
        }
        nc.close();
        return nota;
    }

    /**
     * Returns the first email address found for the contact, or "" when there is none.
     */
    protected String getEmailAddresses(String contactId) {
        String ret = "";
        Cursor c = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        while (c.moveToNext()) {
            ret = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            break;
        }
        c.close();
        return ret;
    }


    /**
     * Returns null instead of reading index -1 when the cursor lacks the column.
     */
    protected String getFieldForColumnName(Cursor cursor, String columnName) {
        String ret = null;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            ret = cursor.getString(columnIndex);
        }
        return ret;
    }


    /**
     * Reads only the first Organization row: company becomes "" when null, while the title may
     * stay null. The result is null when the contact has no organization row, and the caller
     * handles both cases.
     */
    public  Pair<String,String> getContactOrg(String contactId) {
        Pair<String,String> vret =null;
        String empr = "";
        String orgWhere =  ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
        Cursor cur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        if (cur.moveToFirst()) {
            empr =  cur.getString(cur.getColumnIndex(Organization.COMPANY));
            String cargo =  cur.getString(cur.getColumnIndex(Organization.TITLE));
            empr = ((empr==null) ? "": empr);
            vret =  new Pair<String, String>(empr, cargo);
        }
        cur.close();
        return vret;
    }
    /**
     * Rerunning setupUI now that the name listener exists makes setText on edtNombre set
     * readyForSave from the loaded name.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUI(view);
    }

    /**
     * Fields show the_agente's values or "" for a new one, and are enabled only in edit mode; the
     * import button is visible only while no agente exists.
     */
    public void setupUI(View v) {
        edtNombre.setText((the_agente!=null)?the_agente.nombre:"");
        edtNombre.setEnabled(editing);
        edtEmpresa.setText((the_agente!=null)?the_agente.empresa:"");
        edtEmpresa.setEnabled(editing);
        edtCargo.setText((the_agente!=null) ? the_agente.cargo : "");
        edtCargo.setEnabled(editing);
        edtTelefono.setText((the_agente!=null)?the_agente.telefono:"");
        edtTelefono.setEnabled(editing);
        edtEmail.setText((the_agente!=null)?the_agente.email:"");
        edtEmail.setEnabled(editing);
        edtNotas.setText((the_agente!=null)?the_agente.notas:"");
        edtNotas.setEnabled(editing);

        btnImportar.setVisibility((the_agente==null)?View.VISIBLE:View.GONE);
    }


    /**
     * In edit mode the accept icon is bright and enabled only when readyForSave is true, otherwise
     * dark and disabled; in view mode it shows the edit pencil.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu){
        super.onPrepareOptionsMenu(menu);
		if (editing) {
            MenuItem mi = menu.findItem(R.id.edit);
            mi.setIcon(readyForSave?
                    R.mipmap.ic_action_accept :R.mipmap.ic_action_accept_dark);
			mi.setEnabled(readyForSave);
        } else {
			menu.findItem(R.id.edit).setIcon(android.R.drawable.ic_menu_edit);
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_menu, menu);
	}
	
	/**
	 * Items the superclass does not handle go to onActionSelected, and the event is always
	 * reported as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!super.onOptionsItemSelected(item)){
			onActionSelected(item.getItemId());
		}
		return true;
	}
	
	/**
	 * Builds the same edit item and icon choice as the options menu, for the CustomMenuHandler
	 * path.
	 */
	@Override
    public DummyMenu getMenu() {
    	DummyMenu menu = new DummyMenu();
		if (editing){
			menu.addItem(R.id.edit, R.mipmap.ic_action_accept);
		} else {
			menu.addItem(R.id.edit, android.R.drawable.ic_menu_edit);
		}
        return menu;
    }
    
	/**
	 * In edit mode, editing is cleared first and a new agente is built from the tbAgente
	 * definition when none exists. All fields and the obra are copied in, saved to the writable
	 * database, and tab 1 is popped. From view mode it switches to editing and re-enables the
	 * fields. It always returns false.
	 */
	@Override
	public boolean onActionSelected(final int action) {
        if (action == R.id.edit){
        	if (editing) {
        		DbManager dbm = App.getInstance().getDbManager();
        		editing = false;
        		if (the_agente ==null) {
        			the_agente = new agente(dbm.getTableDef("tbAgente"));
        		}
        		the_agente.nombre = edtNombre.getText().toString();
        		the_agente.empresa = edtEmpresa.getText().toString();
        		the_agente.cargo = edtCargo.getText().toString();
        		the_agente.telefono = edtTelefono.getText().toString();
        		the_agente.email = edtEmail.getText().toString();
        		the_agente.notas = edtNotas.getText().toString();
        		the_agente.obra = obraActual;
        		the_agente.save(App.getInstance().getDbManager().getWritableDatabase());
        		((FrameAC)getActivity()).popFragmentOnTab(1);
        	} else {
        		editing = true;
        		setupUI(getView());
        	}
            getActivity().invalidateOptionsMenu();
        }
		return false;
	}

    /**
     * Left empty, so nothing on this screen reloads when a child fragment closes.
     */
    @Override
    public void unWindFromFragment(Fragment f) {
    }

}
