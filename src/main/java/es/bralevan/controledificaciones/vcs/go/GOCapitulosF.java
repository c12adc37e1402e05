/*
 * Lists the capítulos from tbCapitulo by titulo for one obra loaded from the arguments, marking
 * each with an icon that sums up that obra's checks in it. In restricted mode only unrestricted
 * rows are queried, and an alert explains the limit. Tapping a capítulo pushes GOSubcapitulosF
 * with the obra and capítulo ids.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

public class GOCapitulosF extends EditableLF {
	obra the_obra;

	long idObra;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);


		View v=inflater.inflate(R.layout.list_bauerca, container, false);
		headerText="Capítulos";

		idObra=getArguments().getLong("idObra", 0);

		the_obra=(obra)basedao.load(dbm, dbm.getNewGenericTableAdapter("tbObra", false), idObra);
		getActivity().getActionBar().setTitle(the_obra.nombre);


		// In restricted mode the query keeps only rows whose unrestricted column is non-zero;
		// otherwise no filter is applied.
		final DAOAdapter ar_capitulos=new DAOAdapter(getActivity(),dbm, dbm.getTableDef("tbCapitulo"), (App.getInstance().inRestrictedMode()?"unrestricted != 0":null), "orden", "titulo", null, DAOAdapter.EDITABLE_NO_EDITABLE, "nope")
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vw=super.getView(position, convertView, parent);


				// The range check skips positions that are not backed by an item.
				if (position>=0 && position<items.size())
				{
					capitulo d=(capitulo)items.get(position);

					ViewHolder vh=(ViewHolder)vw.getTag();

					// When the obra has no checks here, the icon is hidden. Otherwise, a non-zero
					// count from the call with true shows the red exclamation, and zero shows the
					// accept icon.
					if (d.numChecksDeObra(the_obra,false)>0)
					{
						vh.accesory.setVisibility(View.VISIBLE);
						if (d.numChecksDeObra(the_obra,true)>0)
						{
							vh.accesory.setImageResource(R.mipmap.exclamation_red_small);
						}
						else
						{
							vh.accesory.setImageResource(R.mipmap.ic_action_accept_dark);
						}


					}
					else
					{
						vh.accesory.setVisibility(View.GONE);
					}

				}

				return vw;
			}

		};


		setAdapter(ar_capitulos,v);
		
		
		getActivity().invalidateOptionsMenu();

		if (App.getInstance().inRestrictedMode())
		{
			Utils.showFullVersionAlert(getActivity(), "Sólo se muestran los dos primeros capítulos de la base de datos. Necesita la versión completa de la aplicación para poder usar el resto.");
		}


		return v;
	}



	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The list position is one past the adapter index; anything outside the items is ignored.
		if (position-1<0 || position-1 >=adp.getCount())
		{
			//Por si se clica sobre el edittext
			return;
		}
		
		GOSubcapitulosF subCaps=new GOSubcapitulosF();

		Bundle bndl=new Bundle();

		capitulo d=(capitulo)adp.getItem(position-1);
		bndl.putLong("idObra", the_obra.id);
		bndl.putLong("idCapitulo", d.id);


		subCaps.setArguments(bndl);


		// On tablets, a new GOCapitulosF built with the same arguments is passed as the extra
		// fragment; on phones that slot is null.
		if (App.isTablet())
		{
			GOCapitulosF c=new GOCapitulosF();
			c.setArguments(getArguments());
			((FrameAC)getActivity()).performTransition(1, subCaps, this,c);

		}
		else
		{
			((FrameAC)getActivity()).performTransition(1, subCaps, this,null);

		}


	}//onListItemClick


	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the adapter every time the screen resumes.
		adp.refreshItems();
	}



	@Override
	public void onPause()
	{
		super.onPause();
	}


	/**
	 * Unlike the other lists, an action the parent does not handle is reported as not consumed.
	 */
	@Override
	public boolean onActionSelected(int id) {
		if (super.onActionSelected(id))
			return true;
 		return false;

	}//onActionSelected()

	@Override
	public void unWindFromFragment(Fragment whichFragment) {
		super.unWindFromFragment(whichFragment);
	}






}
