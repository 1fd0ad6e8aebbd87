/*
 * Shows IconLabelProvider items as rows with a label and an icon. getView inflates the given row
 * layout unless a recycled view is passed, finds the label and icon views by the ids from the
 * constructor, and fills them from the item at that position. Drop-down views are not overridden,
 * so they use ArrayAdapter's own binding of the label view.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconLabelArrayAdapter extends ArrayAdapter<IconLabelProvider> {

    private LayoutInflater inflater;

    private int listItemResourceId;
    private int labelViewResourceId;
    private int iconViewResourceId;

    public IconLabelArrayAdapter(Context context, int listItemResourceId, int labelViewResourceId, int iconViewResourceId, IconLabelProvider[] objects) {
        // The layout and label ids also go to ArrayAdapter, whose default views use them.
        super(context, listItemResourceId, labelViewResourceId, objects);
        this.inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItemResourceId = listItemResourceId;
        this.labelViewResourceId = labelViewResourceId;
        this.iconViewResourceId = iconViewResourceId;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(this.listItemResourceId, parent, false);
        } else {
            view = convertView;
        }

        final TextView text = (TextView)view.findViewById(this.labelViewResourceId);
        final ImageView icon = (ImageView)view.findViewById(this.iconViewResourceId);

        IconLabelProvider item = getItem(position);
        text.setText(item.getLabel());
        icon.setImageDrawable(item.getIcon());

        return view;
    }
}
