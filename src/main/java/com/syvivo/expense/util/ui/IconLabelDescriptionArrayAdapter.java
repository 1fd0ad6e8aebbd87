/*
 * Adds a description line to the icon-label rows. The parent's getView inflates or reuses the row
 * and sets the label and icon. Then the description view, found by its id, gets the item's
 * description.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconLabelDescriptionArrayAdapter extends IconLabelArrayAdapter {

    private final int descriptionViewResourceId;

    public IconLabelDescriptionArrayAdapter(Context context, int listItemResourceId, int labelViewResourceId, 
            int iconViewResourceId, int descriptionViewResourceId, IconLabelDescriptionProvider[] objects) {

        super(context, listItemResourceId, labelViewResourceId, iconViewResourceId, objects);
        this.descriptionViewResourceId = descriptionViewResourceId;

    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        
        final TextView descriptionView = (TextView)view.findViewById(this.descriptionViewResourceId);        
        // This cast depends on every item being a description provider, which the constructor's
        // array type ensures.
        IconLabelDescriptionProvider item = (IconLabelDescriptionProvider) getItem(position);
        descriptionView.setText(item.getDescription());

        return view;
    }
}
