package es.bralevan.controledificaciones.vcs;

import java.util.ArrayList;

/**
 * Editable list adapter over an in-memory list of BDObject rows. Subclasses draw the rows.
 */
public abstract class BDOArrayAdapter extends EditableAdapter {
    protected ArrayList items;

    public BDOArrayAdapter(boolean editable, ArrayList items) {
        super(editable);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void addItem(Object bdo) {
        items.add(bdo);
        notifyDataSetChanged();
    }
}
