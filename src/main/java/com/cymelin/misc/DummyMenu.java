/*
 * Keeps an ordered list of action id and resource id pairs; addItem appends duplicates too, and
 * getItems returns the live list rather than a copy.
 */
package com.cymelin.misc;

import java.util.ArrayList;

public class DummyMenu {
	
	ArrayList<DummyMenuItem> items = new ArrayList<DummyMenuItem>();
	
	public void addItem(int action_id, int resource_id){
		
		DummyMenuItem item = new DummyMenuItem(action_id, resource_id);
		items.add(item);
	}
	
	public ArrayList<DummyMenuItem> getItems(){
		
		return items;
	}
	
	public class DummyMenuItem{
		
		public int action_id;
		public int resource_id;
		
		public DummyMenuItem(int action_id, int resource_id) {
			
			super();
			this.action_id = action_id;
			this.resource_id = resource_id;
		}	
	}
}
