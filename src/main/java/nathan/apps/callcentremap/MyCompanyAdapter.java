/*
 * Lets a spinner list Company objects on top of ArrayAdapter's own row handling. The superclass
 * inflates or reuses each row from the text view resource and fills it from toString. Both
 * overrides then replace that text with the company's name field.
 */
package nathan.apps.callcentremap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each company by its name, in the spinner and in its drop-down.
 */
public class MyCompanyAdapter extends ArrayAdapter<Company> {

    public MyCompanyAdapter(Context context, int textViewResourceId, ArrayList<Company> companies) {
        super(context, textViewResourceId, companies);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter built without a field id treats the whole row as a TextView and throws if
        // it is not one, so this cast cannot fail on its own.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(getItem(position).name);
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(getItem(position).name);
        return label;
    }
}
