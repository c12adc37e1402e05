/*
 * Lists the rows of one database table as basedao objects in a DragSortListView and adds an edit
 * mode for adding, deleting and reordering them. refreshItems loads the rows through
 * basedao.getAll with the given where clause and order field. getView shows the public fields
 * named by titleField and subtitleField, which it reads by reflection. Entering edit mode adds a
 * footer row; its text is tracked by the TextWatcher and editor-action callbacks and handed to
 * onNewItemAdded. drop rewrites the float orderField of a moved row so the saved order matches its
 * new position. onNewItemAdded, onDeleteItem, getRowLayout and sortItems are hooks: by default
 * they add nothing, delete nothing, use one simple row layout and leave the order unchanged.
 */
package es.bralevan.controledificaciones.vcs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.TableDef;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DAOAdapter  extends EditableAdapter implements TextView.OnEditorActionListener, TextWatcher, DragSortListView.DropListener, DragSortListView.DragSortListener {
    /**
     * Holds a row's subviews; any id the inflated layout lacks leaves that field null, which
     * getView checks for subtitle, accessory and trash.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView trash;
        public ImageView accesory;
        public EditText editLine;
        public int position;

        public void assignFromView(View layoutForRow) {
            this.trash = ((ImageView) layoutForRow.findViewById(R.id.imgDelete));
            this.accesory = ((ImageView) layoutForRow.findViewById(R.id.imgAccesory));
            this.title = ((TextView) layoutForRow.findViewById(R.id.title));
            this.subtitle = ((TextView) layoutForRow.findViewById(R.id.subtitle));
            this.editLine = ((EditText) layoutForRow.findViewById(R.id.editLine));
            // Storing the holder as the view's tag lets getView and getEditFooterView recover it
            // when the view is reused.
            layoutForRow.setTag(this);
        }
    }

    /**
     * Holds basedao rows; refreshItems replaces the whole list and drop reorders it in place.
     */
    protected ArrayList items;
    protected LayoutInflater inflater;

    DbManager dbm;
    TableDef tdef;
    /**
     * This field and inflater, editPlaceholder, editingLine and newItemInplace hide
     * EditableAdapter's fields of the same names: setEditing and getEditFooterView in this class
     * use these copies, while EditableAdapter's own methods use its fields.
     */
    protected View editFooterView;
    protected String editPlaceholder;
    public String editingLine;
    String titleField;
    String subtitleField;
    String orderField;
    String whereClause;
    boolean newItemInplace;
    Context context;

    /**
     * Values for the editable argument: 0 makes the list read-only, while 1 and 2 both allow
     * editing and differ only in which footer layout getEditFooterView inflates.
     */
    public static final int EDITABLE_NO_EDITABLE = 0;
    public static final int EDITABLE_WITH_NEW_INPLACE = 1;
    public static final int EDITABLE_WITH_NEW_OUTPLACE = 2;

    public DAOAdapter(Context context, DbManager dbm, TableDef _tdef, String whereClause, String orderField, String titleField, String subtitleField, int editable, String addItemPlaceHolder) {
        super(editable != EDITABLE_NO_EDITABLE);
        this.context = context;
        this.editing = false;
        this.tdef = _tdef;
        this.titleField = titleField;
        this.subtitleField = subtitleField;
        this.orderField = orderField;
        this.newItemInplace = editable == EDITABLE_WITH_NEW_INPLACE;
        this.editPlaceholder = addItemPlaceHolder;
        this.whereClause = whereClause;
        this.dbm = dbm;
        items = new ArrayList<>();

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The overridable refreshItems is called from the constructor, so a subclass override runs
        // before that subclass's own field initializers.
        refreshItems();
    }

    @Override
    public void refreshItems() {
        // Replaces the whole list with the rows matching whereClause, ordered by orderField;
        // sortItems runs only when no order field was given.
        items = basedao.getAll(dbm, dbm.getNewGenericTableAdapter(this.tdef.getTableName(), false), whereClause, orderField);

        if (this.orderField == null)
            sortItems();

        // Tells attached views that the old data is no longer valid so they rebuild from the new
        // list.
        notifyDataSetInvalidated();
    }

    public void sortItems(){

    }


    /**
     * Tells the listview whether the row at location "position" in the listvew dataset is enabled or not.
     * @param position
     * @return true if the element is enabled
     */
    @Override
    public boolean isEnabled(int position)
    {
        // Every row has view type 0 here, so all rows are enabled unless a subclass returns
        // another type.
        return getItemViewType(position) == 0;
    }


    public void setEditing(boolean _editing) {
        // Acts only on editable lists and on a real change, so calling it twice with the same
        // value adds or removes the footer just once.
        if (editable && _editing != editing) {
            editing = _editing;
            if (editing) {
                editingLine = null;
                editFooterView = getEditFooterView();
                ((DragSortListView) listView).addFooterView(editFooterView);
            } else {
                // Leaving edit mode commits text still typed in the footer; text accepted through
                // Enter was already cleared from the field, so it is not added twice.
                if (editingLine != null && editingLine.length() > 0)
                    onNewItemAdded(editingLine);
                ((DragSortListView) listView).removeFooterView(editFooterView);
                // Dropping the reference makes the next edit session inflate a new footer.
                editFooterView = null;
            }
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the row's database id, which backs hasStableIds; -1 marks an out-of-range
        // position.
        return position >=0 && position < items.size() ? ((basedao)items.get(position)).id : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public View getEditFooterView() {
        ViewHolder editLineHolder;
        // The footer is inflated once per edit session, and the in-place flag picks between the
        // two edit-line layouts.
        if (editFooterView == null) {
            if (newItemInplace) {
                editFooterView = inflater.inflate(R.layout.row_edit_line_inplace, listView, false);
            } else {
                editFooterView = inflater.inflate(R.layout.row_edit_line_outplace, listView, false);
            }
            editLineHolder = new ViewHolder();
            editLineHolder.assignFromView(editFooterView);
            editLineHolder.accesory.setVisibility(View.GONE);
            editLineHolder.trash.setVisibility(View.VISIBLE);
            // In the footer the trash image shows an add icon instead of a delete icon.
            editLineHolder.trash.setImageResource(android.R.drawable.ic_input_add);
            editFooterView.setTag(editLineHolder);
        } else
            editLineHolder = (ViewHolder) editFooterView.getTag();
        // When the layout has an edit line, this adapter becomes its editor-action and text
        // listener; addTextChangedListener adds rather than replaces, so a call on a kept footer
        // registers the watcher once more. Layouts without an edit line show the placeholder as
        // the title.
        if (editLineHolder.editLine != null) {
            editLineHolder.editLine.setHint(editPlaceholder);
            editLineHolder.editLine.setOnEditorActionListener(this);
            editLineHolder.editLine.addTextChangedListener(this);
        } else
            editLineHolder.title.setText(editPlaceholder);
        return editFooterView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view brings its holder in its tag. getRowLayout is asked only when nothing is
        // recycled, and because getViewTypeCount is 1 a recycled row may come from any position's
        // layout.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            int idlayout = getRowLayout(position);
            convertView = inflater.inflate(idlayout, parent, false);
            holder = new ViewHolder();
            holder.assignFromView(convertView);
        }
        basedao bdo = (basedao)items.get(position);
        try {
            // getField finds only public fields, including inherited ones; a missing field or a
            // null value throws and leaves the title empty.
            java.lang.reflect.Field field = bdo.getClass().getField(titleField);
            holder.title.setText(field.get(bdo).toString());
        } catch (Exception ex)
        {
            holder.title.setText("");
        }

        try {
            // The subtitle is set only when both the view and the field name exist; otherwise it
            // keeps whatever the layout or a recycled row showed.
            if (holder.subtitle != null && subtitleField != null) {
                Field field = bdo.getClass().getField(subtitleField);
                holder.subtitle.setText(field.get(bdo).toString());
            }
        } catch (Exception ex) {
            holder.subtitle.setText("");
        }
            if (holder.accesory != null) {
                if (editing)
                    holder.accesory.setImageResource(R.mipmap.ic_action_import_export);
                else
                    holder.accesory.setImageResource(R.mipmap.ic_action_next_item);
                holder.accesory.setVisibility(View.VISIBLE);
            }
            if (holder.trash != null) {
                // The delete icon shows only in edit mode; the position stored in its tag tells
                // trashClick which row to remove.
                holder.trash.setVisibility(editing ? View.VISIBLE : View.GONE);
                holder.trash.setImageResource(android.R.drawable.ic_delete);
                holder.trash.setTag(new Integer(position));
                holder.trash.setOnClickListener(trashClick);
                holder.position = position;
            }
        return convertView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) // Debido a que he definido un listener para cada fila, casi siempre es el IME_NULL el que salta cuando se aprieta el ENTER
        {
            CharSequence value = v.getText();
            // Empty text is ignored, and the field is cleared and the list refreshed only when
            // onNewItemAdded accepts the text.
            if (value != null && value.length() > 0)
                if (onNewItemAdded(v.getText())) {
                    notifyDataSetChanged();
                    v.setText("");
                }
        }
        // Returning false leaves the event to the view's default handling.
        return false;
    }

    /**
     * Gives the moved row a new orderField value between its new neighbours, saves it and the
     * target row, then moves it in the list. Example with orders 10, 20, 30, 40: dragging index 0
     * to 2 uses neighbour 3, sets (40 + 30) / 2 = 35 and yields 20, 30, 35, 40. Dragging index 3
     * to 1 uses neighbour 0 and sets (10 + 20) / 2 = 15.
     */
    public void drop(int from, int to) {
        Log.d("DAO@", "Drop "+from + " -> "+ to);
        if (from == to)
            return;

        basedao bfrom =(basedao)items.get(from);
        basedao bto =(basedao)items.get(to);

        float ofrom = (float)bfrom.get(orderField);
        float oto = (float)bto.get(orderField);
        // At the top, a row coming from index 1 swaps values with the first row; any other row
        // gets 10 less than the first, e.g. 10 gives 0. The bottom case mirrors this with 10 more
        // than the last row.
        if (to == 0)
        {
            if (from == 1) // Si es el uno ya existe un orden definido, los swapeamos
            {
                bfrom.set(orderField, oto);
                bto.set(orderField, ofrom);
            } else
                bfrom.set(orderField, oto - 10.0);
        }
        else if (to == items.size() - 1) {
            if (from == items.size() - 2) // Simétrico a 1.
            {
                bfrom.set(orderField, oto);
                bto.set(orderField, ofrom);
            } else
                bfrom.set(orderField, oto + 10.0);
        }
        else {
            // The neighbour is the row just past the target in the direction of the move, so the
            // midpoint falls between the two rows that will surround the moved row.
            int nbor = from < to ? to + 1 : to - 1; // El vecino para calcularme
            float ovecino = (float)((basedao)items.get(nbor)).get(orderField);
            bfrom.set(orderField, new Float((ovecino + oto) / 2.0));
        }

        // Both rows are saved even when only the moved row changed; the list is reordered after
        // saving so the adapter matches the stored order.
        SQLiteDatabase dbw = dbm.getWritableDatabase();
        bfrom.save(dbw);
        bto.save(dbw);
        items.remove(from);
        items.add(to, bfrom);
        notifyDataSetChanged();
    }

    @Override
    public void drag(int from, int to) {
        Log.d("DAO@", "Drag "+from + " -> "+ to);
    }

    /**
     * Hook for the row layout; every row uses row_simple unless a subclass overrides this.
     */
    public int getRowLayout(int position) {
        return R.layout.row_simple;
    }

    /**
     * Returning true makes onEditorAction clear the footer field and refresh the list; the default
     * accepts nothing.
     */
    public boolean onNewItemAdded(CharSequence text) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False lets isEnabled decide row by row.
        return false;
    }

    @Override
    public boolean shouldRemove(int position) {
        // Every trash tap goes on to remove the row unless a subclass refuses here.
        return true;
    }

    /**
     * EditableAdapter.remove refreshes the list only when this returns true.
     */
    public boolean onDeleteItem(int position, Object o) {
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the footer's current text so setEditing(false) can commit it.
        editingLine = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
