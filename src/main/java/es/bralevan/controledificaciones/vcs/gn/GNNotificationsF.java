/*
 * Shows a list of notifications fetched from the web service, optionally narrowed to one obra.
 * onCreateView installs an empty NotificationsAdapter and then starts the request. When the reply
 * arrives, each matching JSON item becomes a BDObject, and a new adapter replaces the old one on
 * the same view. NotificationsAdapter draws each row and colours its title band from words found
 * in the title.
 */
package es.bralevan.controledificaciones.vcs.gn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelin.misc.JXP;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.BDObject;
import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.vcs.BDOArrayAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;

import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GNNotificationsF extends EditableLF {

	/**
	 * Kept so the request callback can attach its adapter to the view inflated in onCreateView.
	 */
	View the_view;
	/**
	 * When null, every notification is shown; otherwise only items whose obra_uuid matches it,
	 * ignoring letter case.
	 */
	private String uuid_obra;


	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);
		
		the_view=inflater.inflate(R.layout.list_with_pbar, container, false);
		
		getActivity().setTitle("Notificaciones");
		
		
		ArrayList<Object> data=new ArrayList<Object>();
		
		// An empty adapter is set first so the list exists while the request is still pending.
		adp=new NotificationsAdapter(data);

		setAdapter(adp, the_view);
	
		
		fillListWithNotifications();
		
		
		this.headerText="Notificaciones AEMET";
		
		Bundle extras = this.getArguments();
		if (extras!=null)
		{
			uuid_obra=extras.getString("uuidObra", null);  
		}
		
		
		return the_view;
	}
	
	NotificationsAdapter adp;
	
	public void fillListWithNotifications()
	{
		App.getInstance().getWS().CE_list_notifications(new WS.WSRunnable() {

			@Override
			public void onComplete(final JSONObject json_data, Response response) {
				// Built fresh on each reply, so a repeated call replaces the list instead of
				// adding to it.
				ArrayList<Object> data=new ArrayList<Object>();
				
				try
				{
					JSONArray ja_items=json_data.getJSONArray("items");
					
					for (int items_count=0;items_count<ja_items.length();items_count++)
					{
						JSONObject new_item=ja_items.getJSONObject(items_count);
						
						// With uuid_obra null every item passes; with it set, an item whose
						// obra_uuid differs only in letter case still passes.
						if (uuid_obra==null || uuid_obra.equalsIgnoreCase(JXP.s(new_item, "obra_uuid")))
						{
							// The third value is the index in the full JSON array, not in the
							// filtered list.
							BDObject bdo=new BDObject(JXP.s(new_item, "title"), JXP.s(new_item, "subtitle"),items_count,JXP.s(new_item, "message"));
							data.add(bdo);
						}
						
					}
				
				}
				catch (JSONException je)
				{
				}
				
				// The reply may arrive after the screen was closed; then there is no list to fill.
				if (getActivity() == null)
					return;
				adp=new NotificationsAdapter(data);
				setAdapter(adp, the_view);
				
			}

			// A failed request leaves the adapter as it was, so the list stays empty or keeps its
			// last content.
			@Override
			public void onFailure(int statusCode, String message, Response response) {
				

			}
		});
	}
	

	/**
	 * Stored as the row's tag so that recycled rows skip the findViewById lookups.
	 */
	class RowViewHolder { 
		int position; 
		TextView tvTitle;
		TextView tvSubtitle; 
		TextView tvMessage; 
	} 
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	}
	
	class NotificationsAdapter extends BDOArrayAdapter
	{
		

		NotificationsAdapter(ArrayList<Object> items)
		{
			super (false, items);
			
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			RowViewHolder vh;
			
			
			if (convertView != null) 
			{  
				vh = (RowViewHolder) convertView.getTag(); 
				
			} else {
				
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				convertView = inflater.inflate(R.layout.row_notification, parent, false); 
				
				vh = new RowViewHolder(); 
				vh.tvTitle = (TextView) convertView.findViewById(R.id.title);
				vh.tvSubtitle = (TextView) convertView.findViewById(R.id.subtitle);
				vh.tvMessage = (TextView) convertView.findViewById(R.id.message);

				convertView.setTag(vh);
			} 

				BDObject bdo=(BDObject)getItem(position);

				
				vh.tvTitle.setText(bdo.getTitle());
				vh.tvSubtitle.setText(bdo.getSubtitle());
				vh.tvMessage.setText(bdo.getTableName());
				
				
				// Both colours are reset on every bind; otherwise a recycled row would keep the
				// band colour of the item it showed before.
				int tcol=getResources().getColor(R.color.colorNegro);
				int bcol=getResources().getColor(R.color.colorBlanco);
				
				
				// Checks run in this order, so a title containing both rojo and naranja gets the
				// red band. Only red also switches the text to white, and a title with none of the
				// words stays black on white.
				if (bdo.getTitle().toLowerCase().contains("rojo"))
				{
					bcol=getResources().getColor(R.color.colorRojo);
					tcol=getResources().getColor(R.color.colorBlanco);
				}
				else if (bdo.getTitle().toLowerCase().contains("amarillo"))
				{
					bcol=getResources().getColor(R.color.colorAmarillo);
				}
				else if (bdo.getTitle().toLowerCase().contains("naranja"))
				{
					bcol=getResources().getColor(R.color.colorNaranja);
				}
				
				
					
				vh.tvTitle.setTextColor(tcol);
				vh.tvTitle.setBackgroundColor(bcol);
				
				
			return convertView;
		}
		
		
	}
	
	
	
}
