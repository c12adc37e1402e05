/*
 * Lists the checks recorded for one control within one obra, taken from tbCheck rows matching both
 * ids. Each row is marked red when its flags are non-zero and gets the accept icon otherwise. The
 * obra, capítulo, subcapítulo and control ids come from the arguments and are passed on to
 * GOdefCheckF when a row, or a position past the items, is tapped. Items are sorted by their fecha
 * text after day/month/year is rewritten as year/month/day. Deleting a row removes its record at
 * once, and the adapter is refreshed on every resume.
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
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.util.Collections;
import java.util.Comparator;

public class GOChecksF extends EditableLF {
	/**
	 * All four ids default to 0 when absent from the arguments.
	 */
	long idObra, idCapitulo, idSubcapitulo, idControl;
	
	obra la_obra;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);

        
		View v=inflater.inflate(R.layout.list_bauerca, container, false);

		
		
		idObra=getArguments().getLong("idObra",0);
		idCapitulo=getArguments().getLong("idCapitulo",0);
		idSubcapitulo=getArguments().getLong("idSubcapitulo",0);
		idControl=getArguments().getLong("idControl",0);
		
		// The control supplies the header text; the obra supplies the title and the check count
		// for the trial limit.
		control cntrl=(control)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbControl", false), idControl);
		la_obra=(obra)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbObra", false), idObra);

		capitulo capit=(capitulo)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbCapitulo", false), idCapitulo);
		subcapitulo subcap=(subcapitulo)basedao.load(App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbSubcapitulo", false), idSubcapitulo);
		
		getActivity().getActionBar().setTitle(la_obra.nombre);
		headerText= cntrl.descripcion;

		
		DAOAdapter ar_check=new DAOAdapter(getActivity(),dbm, dbm.getTableDef("tbCheck"), "idControl="+idControl + " AND idObra="+idObra, null, "fecha", null, DAOAdapter.EDITABLE_WITH_NEW_OUTPLACE, "Nuevo check")
		{
			@Override
			public boolean onNewItemAdded(CharSequence newItemName) {
				// Returns false without creating any check.
				return false;
			}
			
			
			@Override
			public boolean onDeleteItem(int pos, Object item) {
				// Deletes the record through the writable database first, then drops it from the
				// list.
				basedao bdo=(basedao)item;
				
				bdo.delete(GOChecksF.this.dbm.getWritableDatabase());
				items.remove(bdo);
				
				return true;
			}
			
			@Override 
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View orig= super.getView(position, convertView, parent);
				if (position>=0 && position<items.size())
				{
					check chk=(check)items.get(position);
					
					ViewHolder dvh=(ViewHolder)orig.getTag();
					
					// Any non-zero flags value shows the red exclamation; zero shows the accept
					// icon.
					if (chk.flags!=0)
					{
						dvh.accesory.setImageResource(R.mipmap.exclamation_red_small);
					}
					else
					{
						//La nota es positiva
						dvh.accesory.setImageResource(R.mipmap.ic_action_accept_dark);
					}
					
				}
				
				return orig;
			}
			
			@Override
			public void sortItems() {
				Collections.sort(items, new Comparator() {

				    public int compare(Object o1, Object o2) {
				        String x1 = ((check) o1).fecha;
				        String x2 = ((check) o2).fecha;

				        // Rewrites a value of the exact form dd/mm/yyyy as yyyy/mm/dd, so plain
				        // string comparison orders by year, then month, then day. Text that does
				        // not match the whole pattern is compared unchanged.
				        x1=x1.replaceAll("^(\\d{2})/(\\d{2})/(\\d{4})$","$3/$2/$1");
				        x2=x2.replaceAll("^(\\d{2})/(\\d{2})/(\\d{4})$","$3/$2/$1");

				        return x1.compareTo(x2);
				    }
				});
			}
		};
		
		
		setAdapter(ar_check,v);

		
		if (ar_check.getCount()==0)
		{
			ar_check.setEditing(true);
		}

		
		getActivity().invalidateOptionsMenu();

		
		return v;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Shifts the list position to the adapter index; a tap above the first item gives a
		// negative index and is ignored.
		position-=1;
		if (position<0) return;
		
		
		GOdefCheckF defcheck=new GOdefCheckF();
		
		Bundle bndl=new Bundle();
		
		// A non-negative index beyond the items means a new check, so no idCheck is sent.
		if (position >= 0 && position<adp.getCount())
		{
			check chk=(check)adp.getItem(position);
			bndl.putLong("idCheck", chk.id);
		}
		else
		{
			//Meter comprobacion version trial
			if (App.getInstance().inRestrictedMode() && la_obra.numChecks()>=5)
			{
				Utils.showFullVersionAlert(getActivity(),    "Necesita la versión completa de la aplicación para poder efectuar más de 5 checks");
				return;
			}
		}
		

		// These four ids are sent for both new and existing checks.
		bndl.putLong("idControl", idControl);
		bndl.putLong("idCapitulo", idCapitulo);
		bndl.putLong("idSubcapitulo",idSubcapitulo);
		bndl.putLong("idObra",idObra);
		

		defcheck.setArguments(bndl);
		if (App.isTablet())
		{
			((FrameAC)getActivity()).performTransition(1,defcheck, this, null);
		}
		else
		{
			((FrameAC)getActivity()).performTransition(1,defcheck, this, null);
		}
		
	}//onListItemClick
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        if (super.onOptionsItemSelected(item))
	            return true;
	     
	            switch (item.getItemId()) {
	                case R.id.edit:
	                    // Toggles editing and allows dragging rows only while editing; unhandled
	                    // items are still reported as consumed.
	                    adp.setEditing(!adp.editing);
	                    listView.setDragEnabled(adp.editing);
	                    break;
	            }
	         
	        return true;
	       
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
