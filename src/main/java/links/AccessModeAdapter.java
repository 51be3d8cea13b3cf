/*
 * Spinner adapter built from an array of (label string, icon drawable) resource pairs; each row is
 * a single TextView with the icon at its start edge. The closed spinner and its drop-down both go
 * through bindRow and differ only in the platform layout they inflate.
 */
package links;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over (label string, icon drawable) pairs. The item id is the label's string
 * resource, which callers compare with R.string ids.
 */
public class AccessModeAdapter extends BaseAdapter {
    public final Context context;
    public final Pair<Integer, Integer>[] options;

    public AccessModeAdapter(Context context, Pair<Integer, Integer>[] options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        // The label's string resource id is also the item id, so a selection can be identified
        // without knowing its position.
        return options[position].first;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    public final View bindRow(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is filled again; otherwise the given platform layout is inflated, and
        // its root is a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        row.setText(options[position].first);
        // The icon is placed at the start edge, which is the right side in right-to-left layouts;
        // the zeros leave the other three sides empty.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(options[position].second, 0, 0, 0);
        return row;
    }
}
