/*
 * Base adapter for a DragSortListView with an edit mode: the editable flag is fixed at
 * construction, and setEditing adds or removes a footer row for typing new items. Deletion starts
 * at a row's trash icon and goes through trashClick, shouldRemove and the list view's removeItem
 * to the remove callback, which asks onDeleteItem and refreshes only when it succeeds. listView
 * must be assigned before setEditing or a trash tap, since both cast it to DragSortListView.
 * Subclasses supply the data and the hooks, whose defaults refuse or do nothing.
 */
package es.bralevan.controledificaciones.vcs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;

abstract public class EditableAdapter extends BaseAdapter implements DragSortListView.DropListener, DragSortListView.DragSortListener, DragSortListView.RemoveListener  {
    public boolean editable; // Si la lista es editable
    public boolean editing; // Si está en modo edición
    protected View editFooterView;
    protected String editPlaceholder;
    public String editingLine;
    protected LayoutInflater inflater;
    protected boolean newItemInplace;
    /**
     * Never assigned in this class; code in the package must set it to a DragSortListView before
     * editing starts.
     */
    ListView listView;
    // A tap on a row's trash icon (its tag holds the position) asks shouldRemove before removing.
    protected final View.OnClickListener trashClick = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (shouldRemove(position))
                ((DragSortListView) listView).removeItem(position);
        }
    };

    EditableAdapter(Boolean editable)
    {
        this.editable = editable;

        // Uses the application context, so inflation does not depend on any activity.
        inflater = (LayoutInflater) App.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setEditing(boolean _editing) {
        // Adds the footer on entering edit mode; on leaving, commits any pending editingLine
        // through onNewItemAdded, then removes the footer.
        if (editable && _editing != editing) {
            editing = _editing;
            if (editing) {
                editingLine = null;
                editFooterView = getEditFooterView();
                ((DragSortListView) listView).addFooterView(editFooterView);
            } else {
                if (editingLine != null && editingLine.length() > 0)
                    onNewItemAdded(editingLine);
                ((DragSortListView) listView).removeFooterView(editFooterView);
                editFooterView = null;
            }
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }
    }

    public boolean isEditing() {
        return editing;
    }


    /**
     * Default only redraws; DAOAdapter overrides this to reload from the database.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Unlike DAOAdapter's version this registers no listeners, so typing in the footer does not
     * update editingLine here.
     */
    public View getEditFooterView() {
        DAOAdapter.ViewHolder editLineHolder;
        if (editFooterView == null) {
            if (newItemInplace) {
                editFooterView = inflater.inflate(R.layout.row_edit_line_inplace, listView, false);
            } else {
                editFooterView = inflater.inflate(R.layout.row_edit_line_outplace, listView, false);
            }
            editLineHolder = new DAOAdapter.ViewHolder();
            editLineHolder.trash = ((ImageView) editFooterView.findViewById(R.id.imgDelete));
            editLineHolder.accesory = ((ImageView) editFooterView.findViewById(R.id.imgAccesory));
            editLineHolder.title = ((TextView) editFooterView.findViewById(R.id.title));
            editLineHolder.editLine = ((EditText) editFooterView.findViewById(R.id.editLine));
            editLineHolder.accesory.setVisibility(View.GONE);
            editLineHolder.trash.setVisibility(View.VISIBLE);
            editLineHolder.trash.setImageResource(android.R.drawable.ic_input_add);
            editFooterView.setTag(editLineHolder);
        } else
            editLineHolder = (DAOAdapter.ViewHolder) editFooterView.getTag();
        if (editLineHolder.editLine != null)
            editLineHolder.editLine.setHint(editPlaceholder);
        else
            editLineHolder.title.setText(editPlaceholder);
        return editFooterView;
    }

    @Override
    public void drop(int from, int to) {
        Log.d("EdAdp", "Drop " + from + " to "+to);
    }

    @Override
    public void drag(int from, int to) {
        Log.d("EdAdp", "Drag " + from + " to "+to);
    }

    @Override
    public void remove(int which) {
        if (onDeleteItem(which, getItem(which)))
            notifyDataSetChanged();
    }

    public void addItem(Object bdo)
    {

    }
    public boolean onDeleteItem(int position, Object o) {
        return false;
    }

    public boolean shouldRemove(int position) {
        return true;
    }

    public boolean onNewItemAdded(CharSequence text) {
        return false;
    }
}
