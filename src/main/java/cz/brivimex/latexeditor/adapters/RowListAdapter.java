/*
 * Backs an Android list or spinner with Row objects held in its own values field rather than
 * ArrayAdapter's storage. Count, item lookup and views all come from that field, and each Row
 * builds its own view. addItem and removeItems change the list directly, renumber each row's
 * position, and then notify observers.
 */
package cz.brivimex.latexeditor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.content.Row;

import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.widget.ArrayAdapter;

public class RowListAdapter<T extends Row> extends ArrayAdapter<T> {
    protected final Context context;
    protected List<T> values;

    public RowListAdapter(Context context, List<T> values) {
        // The layout id only satisfies the superclass; the views come from Row.getView.
        super(context, R.layout.item_file);
        setValues(values);
        this.context = context;
    }

    public void setValues(List<T> values) {
        this.values = values;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values != null ? values.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Subclasses with several row kinds override this.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end return null instead of throwing, which also covers a null
        // list because getCount is then 0.
        return position >= getCount() ? null : values.get(position);
    }

    /**
     * Linear search by equals that returns the stored instance, or null if none matches. values
     * must be non-null.
     */
    public T getItem(T openItem) {
        T row;
        T result = null;
        for (Iterator<T> iterator = values.iterator(); iterator.hasNext(); ) {
            row = iterator.next();
            if (row.equals(openItem)) {
                result = row;
                break;
            }
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public T addItem(T newItem) {
        // Prevents duplicates: if an equal row already exists, that row is returned and nothing is
        // added. Otherwise the new row is appended and positions are renumbered.
        T item = getItem(newItem);
        if (item == null) {
            values.add(newItem);
            refreshPositions();
            notifyDataSetChanged();
            item = newItem;
        }
        return item;
    }

    public void removeItems(List<T> rows) {
        values.removeAll(rows);
        refreshPositions();
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent, context);
    }

    protected void refreshPositions() {
        int position = 0;
        for (T row : values) {
            // Positions always equal the list index, from 0 to n-1.
            row.setPosition(position++);
        }
    }
}
