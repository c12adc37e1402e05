/*
 * A list screen base whose rows come from a DAOAdapter and can be reordered by dragging, with a
 * title row above them. onCreate takes the shared DbManager from App. A subclass sets headerText,
 * sets a layout holding the list, and then calls setAdapter, which adds the header and attaches
 * the adapter. The edit menu icon follows adp.editing, and both the home item and the back key
 * close the screen with the same slide animation.
 */
package es.bralevan.controledificaciones.vcs;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.db.DbManager;

public class EditableLA extends ListActivity
{
	protected DbManager dbm;
	
	protected String headerText;
	
	protected DAOAdapter adp;
	
	protected DragSortListView listView;

	/** Called when the activity is first created. */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		//
		// Usual
		//
		super.onCreate(savedInstanceState);
		
		// get DB
		dbm=App.getInstance().getDbManager();
	}
	
	@SuppressLint("InflateParams")
	protected void setAdapter(DAOAdapter adapter)
	{
		// The cast requires the content view to hold a DragSortListView with the id
		// android.R.id.list, so setContentView must run before this.
		listView=(DragSortListView)findViewById(android.R.id.list);
		
		// save adp
		adp=adapter;
		
		// add header
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v=inflater.inflate(R.layout.row_header, listView, false);
		((TextView)v.findViewById(R.id.title)).setText(headerText);
		// The header goes in before setListAdapter, which older ListView versions require.
		listView.addHeaderView(v);
		
		// adapter
		adp.listView=listView;
		setListAdapter(adp);
		
		// set drag enabled
		listView.setDragEnabled(adp.editing);
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		// Position 0 is the header row, so a tap on position 3 logs 2.
		Log.d("CtlEdf", "Clicked on position "+(position-1));
	}
	
	//
	// 1.- Menu de acciones
	//
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem item = menu.findItem(R.id.edit);
        if (item!=null)
        	if (adp.editing)
        		menu.findItem(R.id.edit).setIcon(R.mipmap.ic_action_accept);
        	else
        		menu.findItem(R.id.edit).setIcon(android.R.drawable.ic_menu_edit);
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=super.onOptionsItemSelected(item);
		
		if (!handled)
		{
			int itemId=item.getItemId();
			if (itemId==android.R.id.home)
			{
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				return true;
			}
			// This only refreshes the menu, and onPrepareOptionsMenu then reads adp.editing to
			// pick the icon.
			if (itemId==R.id.edit)
			{
				// require refresh menu
				invalidateOptionsMenu();
			}
		}
		
		return false;
	}
	

	/**
	 * Same exit path as the home item.
	 */
	public void onBackPressed() 
	{
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
