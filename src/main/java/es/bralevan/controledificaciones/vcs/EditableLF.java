/*
 * A fragment version of the editable list screen, built on EditableAdapter, which also offers its
 * edit action through CustomMenuHandler. onAttach keeps the activity, and onCreateView takes the
 * shared DbManager. onCreate turns on the fragment's options menu only when App.isTablet() is
 * false. getMenu and onActionSelected give the same edit toggle as a DummyMenu and an id callback.
 * A subclass sets headerText if it wants a header, then calls setAdapter with the inflated view.
 */
package es.bralevan.controledificaciones.vcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.CustomMenuHandler;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.db.DbManager;

public class EditableLF extends ListFragment implements CustomMenuHandler
{
	protected DbManager dbm;
	
	protected String headerText;
	
	protected EditableAdapter adp;
	
	protected DragSortListView listView;
	
	protected Activity mActivity;
	
	public ListView theList()
	{
		return listView;
	}

	@Override
	public void onAttach(Activity activity) {
	    this.mActivity = activity;

	    super.onAttach(activity);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//
		// Usual
		//
		
		// get DB
		dbm=App.getInstance().getDbManager();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		//
		// Usual
		//
		super.onCreate(savedInstanceState);
		// On tablets the fragment adds no options menu items, and the edit action then relies on
		// getMenu and onActionSelected.
		setHasOptionsMenu(!App.isTablet());
	}
	
	@SuppressLint("InflateParams")
	protected void setAdapter(EditableAdapter adapter, View view)
	{
		// view must be the fragment's inflated root holding a DragSortListView with the id
		// android.R.id.list.
		listView=(DragSortListView)view.findViewById(android.R.id.list);
		
		// save adp
		adp=adapter;
		
		// check if we got header text
		if (headerText!=null)
		{
			// add header
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=inflater.inflate(R.layout.row_header, listView, false);
			((TextView)v.findViewById(R.id.title)).setText(headerText);
			listView.addHeaderView(v);
		}

		
		// adapter
		adp.listView=listView;
		setListAdapter(adp);
		
		// set drag enabled
		listView.setDragEnabled(adp.editing);
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// Subtracts 1 for the header row.
		Log.d("CtlEdf", "Clicked on position "+(position-1));
	}
	
	//
	// 1.- Menu de acciones
	//
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.edit) != null)
        {
        	// adp is null until setAdapter runs, and the menu then shows the plain edit icon.
        	if (adp != null && adp.editing)
        		menu.findItem(R.id.edit).setIcon(R.mipmap.ic_action_accept);
        	else
        		menu.findItem(R.id.edit).setIcon(android.R.drawable.ic_menu_edit);
        }
	}
	
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // The edit item is inflated only when an adapter is set and editable, so a menu built before
    // setAdapter lacks it until it is recreated.
    if (adp != null && adp.editable)
      inflater.inflate(R.menu.edit_menu, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = super.onOptionsItemSelected(item);
    
    if (!handled)
    {
      // The edit item asks the activity to rebuild its menu, and onPrepareOptionsMenu then swaps
      // the icon.
      if (item.getItemId() == R.id.edit)
      {
        // require refresh menu
        getActivity().invalidateOptionsMenu();
      }
    }
    
    return false;
  };

	//
	// Vista (de valores) de navegación
	//
	public boolean onActionSelected(int id)
	{
    // Same refresh as the options item, for hosts that route actions by id. It returns false in
    // every case.
    if (id == R.id.edit)
    {
      // require refresh menu
      getActivity().invalidateOptionsMenu();
    }
    return false;
	}
	
	public DummyMenu getMenu()
	{
	  DummyMenu m=new DummyMenu();
	  if (adp!=null)
	  {
	    // editing is checked first, so an adapter in edit mode shows the accept icon. An editable
	    // adapter not in edit mode shows the edit icon. With no adapter, or one that is not
	    // editable, the menu comes back empty.
	    if (adp.editing)
	      m.addItem(R.id.edit, R.mipmap.ic_action_accept);
	    else if (adp.editable)
	      m.addItem(R.id.edit, android.R.drawable.ic_menu_edit);	    
	  }

	  return m;
	}
	@Override
  public void unWindFromFragment(Fragment f)
  {
	  // No tenemos
  }

}
