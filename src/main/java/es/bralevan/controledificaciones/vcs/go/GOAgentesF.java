/*
 * Lists the agentes of one obra, taken from tbAgente rows whose idObra matches, and lets the user
 * open, add, delete and reorder them. Tapping a row, or a position past the items, pushes
 * GODefAgenteF with the obra id and, for an existing row, the agente id. The adapter is refreshed
 * on every resume.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

public class GOAgentesF extends EditableLF {
	obra the_obra;

	long idObra;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		View v=inflater.inflate(R.layout.list_bauerca, container, false);


		// A missing idObra defaults to 0; the loaded obra's nombre becomes the action bar title.
		idObra=getArguments().getLong("idObra", 0);
		the_obra=(obra)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbObra", false), idObra);
		getActivity().getActionBar().setTitle(the_obra.nombre);
		
		headerText="Agentes";
		
		DAOAdapter ar_agentes=new DAOAdapter(getActivity(),dbm, dbm.getTableDef("tbAgente"), "idObra="+idObra, "nombre", "nombre", "empresa", DAOAdapter.EDITABLE_WITH_NEW_OUTPLACE, "Nuevo Agente")
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}

			@Override
			public boolean onDeleteItem(int pos, Object item) {
				// Removes the row from the adapter's list first, then deletes its record through
				// the writable database.
				basedao td=(basedao)item;
				items.remove(item);
			
				td.delete(App.getInstance().getDbManager().getWritableDatabase());

				
				return true;
			}
			
			
		};
		
		
		
		setAdapter(ar_agentes,v);

		
		// An obra with no agentes opens straight into edit mode.
		if (ar_agentes.getCount()==0)
		{
			ar_agentes.setEditing(true);
		}

		getActivity().invalidateOptionsMenu();

		
		return v;
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		GODefAgenteF defAgente=new GODefAgenteF();

		Bundle bndl=new Bundle();

		bndl.putLong("idObra", the_obra.id);
		
		// List positions run one ahead of adapter indexes. A position outside the items leaves
		// idAgente unset, so the form gets only the obra id.
		if (position-1 >= 0 && position-1 <adp.getCount())
		{
			agente d=(agente)adp.getItem(position-1);
			bndl.putLong("idAgente", d.id);

		}


		bndl.putLong("idObra", idObra);

		

		defAgente.setArguments(bndl);

		((FrameAC)getActivity()).performTransition(1,defAgente, this, null);



	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the adapter each time the screen resumes.
		adp.refreshItems();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.edit:
			// The edit action toggles editing and enables dragging only while editing. Any item
			// the parent does not handle is still reported as consumed.
			adp.setEditing(!adp.editing);
			listView.setDragEnabled(adp.editing);
			break;
		}

		return true;

	}//onOptionsItemSelected


	@Override
	public boolean onActionSelected(int id) {
		if (super.onActionSelected(id))
			return true;

		switch (id) {
		case R.id.edit:
			// Same toggle as the menu path, for actions delivered through onActionSelected.
			adp.setEditing(!adp.editing);
			listView.setDragEnabled(adp.editing);
			break;
		}

		return true;

	}//onActionSelected()

	@Override
	public void unWindFromFragment(Fragment whichFragment) {
		super.unWindFromFragment(whichFragment);
	}






}
