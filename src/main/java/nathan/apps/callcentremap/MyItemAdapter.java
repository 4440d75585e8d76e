/*
 * Fills a spinner with MenuItem objects by letting ArrayAdapter build each row and its drop-down
 * row as usual. It then overwrites the toString text the superclass wrote with the item's
 * menu_item field, so MenuItem needs no toString of its own.
 */
package nathan.apps.callcentremap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each menu item by its menu_item text, in the spinner and in its drop-down.
 */
public class MyItemAdapter extends ArrayAdapter<MenuItem> {

    public MyItemAdapter(Context context, int textViewResourceId, ArrayList<MenuItem> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getView(position, convertView, parent);
        // Runs after super.getView, which has already bound the row to toString, so this text
        // replaces it in reused rows too.
        label.setText(getItem(position).menu_item);
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(getItem(position).menu_item);
        return label;
    }
}
