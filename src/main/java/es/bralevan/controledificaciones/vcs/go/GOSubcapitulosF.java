/*
 * Shows the subchapters of one chapter for one work, and marks each row with whether that work has
 * checks in it and whether any of them is an alert. `onCreateView` reads the work and chapter ids
 * from the arguments, loads both records, and binds a list adapter filtered to that chapter. A row
 * click opens `GOControlesF` for the chosen subchapter, passing along the same work and chapter
 * ids. `onResume` reloads the rows so the row icons stay current.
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
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

public class GOSubcapitulosF extends EditableLF {



	long idObra;
	long idCapitulo;
	obra the_obra;


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView( inflater, container, savedInstanceState);

		View the_view=inflater.inflate( R.layout.list_bauerca, container, false );

		Bundle extras = getArguments();
		// A missing id falls back to 0.
		this.idObra = extras.getLong("idObra", 0);
		this.idCapitulo = extras.getLong( "idCapitulo", 0 );
		// The work is kept in a field because every row's icon is computed against it in
		// `getView`; the chapter is loaded only to give its title to `headerText`.
		this.the_obra = (obra) (basedao.load( App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbObra", false), idObra));
		headerText=((capitulo)(basedao.load( App.getInstance().getDbManager(), dbm.getNewGenericTableAdapter("tbCapitulo", false), idCapitulo))).titulo;

		this.getActivity().getActionBar().setTitle(the_obra.nombre);

		// Lists `tbSubcapitulo` rows whose `idCapitulo` matches, for example `"idCapitulo=7"`,
		// ordered by `orden` and showing `titulo`.
		setAdapter( new DAOAdapter( this.getActivity(), dbm, dbm.getTableDef("tbSubcapitulo"), "idCapitulo="+idCapitulo, "orden", "titulo", null, DAOAdapter.EDITABLE_NO_EDITABLE,"nope"){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v= super.getView( position, convertView, parent);

				// Only positions inside the item list get an icon; others keep the view as the
				// superclass built it.
				if ((position >= 0) && (position < items.size() )) {
					subcapitulo subCap = (subcapitulo) items.get( position );
					ViewHolder holder = (ViewHolder) v.getTag();

					// accessory icon: red if any check of this work has an alert, otherwise accepted
					if ( subCap.numChecksDeObra( the_obra, false ) > 0 )
					{
						holder.accesory.setVisibility( View.VISIBLE );

						if ( subCap.numChecksDeObra( the_obra, true ) > 0 )
						{

							holder.accesory.setImageResource( R.mipmap.exclamation_red_small );
						}
						else
						{
							holder.accesory.setImageResource( R.mipmap.ic_action_accept_dark );

						}
					}
					else
					{
						holder.accesory.setVisibility( View.GONE );

					}

				}

				return v;

			}

		}, the_view );

		// Rebuilds the action bar menu for this screen.
		getActivity().invalidateOptionsMenu();

		return the_view;

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick( l, v, position, id );
		// Shifts the clicked position down by one to index the adapter, so a click at position 0
		// becomes -1 and is dropped by the range check below.
		position --;

		if ((position >= 0) && (position < adp.getCount() ))
		{
			GOControlesF lf = new GOControlesF();
			Bundle args = new Bundle(  );
			subcapitulo t = ((subcapitulo)(adp.getItem( position )));
			args.putLong("idCapitulo", this.idCapitulo);
			args.putLong( "idSubcapitulo", t.id  );
			args.putLong("idObra", this.idObra);
			lf.setArguments(args);

			// On tablets, a new copy of this fragment built from the same arguments also goes into
			// the transition.
			if (App.isTablet()) {
				GOSubcapitulosF muere = new GOSubcapitulosF();
				muere.setArguments( this.getArguments() );
				((FrameAC)this.getActivity()).performTransition( 1, lf, this, muere );
			} else {
				((FrameAC)this.getActivity()).performTransition( 1, lf, this, null );
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the rows each time the fragment resumes, so check counts changed while it was
		// paused are reflected in the icons.
		this.adp.refreshItems();
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}


	@Override
	public boolean onActionSelected( int res_id )
	{
		boolean handled= super.onActionSelected( res_id );

		return handled;

	}

	@Override
	public void unWindFromFragment( Fragment f )
	{
		super.unWindFromFragment(f);

	}
}
