/*
 * Binds each Report to a list row with four text views: memo, date, and "to" and "from" values
 * that carry a label prefix. The labels are read from resources once, in the constructor. getView
 * inflates a row only when no recycled row is offered. It caches the row's TextViews in a
 * ViewHolder stored as the view's tag, so a reused row skips the lookups and is simply filled with
 * the report at that position.
 */
package com.syvivo.expense.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;

/**
 * Shows the reports in the list view within the ReportViewActivity
 */
public class ReportArrayAdapter extends ArrayAdapter<Report> {

    private final LayoutInflater inflater;
    
	private final String toLabel;
	
	private final String fromLabel;

    public ReportArrayAdapter(final Context context, final ArrayList<Report> objects) {
        
    	// The layout resource passed to ArrayAdapter is 0 because getView is overridden and
    	// inflates the row layout itself.
    	super(context, 0, objects);
        
    	this.inflater = LayoutInflater.from(context);
        
    	// The trailing space separates label from value, so a row reads label + " " + value.
    	this.fromLabel = context.getString(R.string.filter_custom_dates_from_label) + " ";
    	
    	this.toLabel = context.getString(R.string.filter_custom_dates_to_label) + " ";
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
    	
    	final ViewHolder holder;
        
    	View v = convertView;
        
    	// A null convertView means there is no recycled row to reuse, so the layout is inflated
    	// and its four TextViews are looked up once and kept in the tag.
    	if (v == null) {
            
    		// With a null root, inflate returns the row view without attaching it to any parent.
    		v = inflater.inflate(R.layout.repots_view_activity_list_item, null);
            holder = new ViewHolder();
            holder.memo = (TextView) v.findViewById(R.id.memo);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.to = (TextView) v.findViewById(R.id.to);
            holder.from = (TextView) v.findViewById(R.id.from);
            v.setTag(holder);
        
    	} else {
        
    		holder = (ViewHolder) v.getTag();
        }

        // Positions index the list given to the constructor.
        final Report report = getItem(position);

        holder.memo.setText(report.getMemo(getContext()));
        // Date, to and from are passed through StringHelper.safe before display; the memo is built
        // by the report itself from the context.
        holder.date.setText(StringHelper.safe(report.getDate()));
        holder.to.setText(toLabel + StringHelper.safe(report.getTo()));
        holder.from.setText(fromLabel + StringHelper.safe(report.getFrom()));

        return v;
    }

    /**
     * One holder exists per inflated row and lives in that row's tag for as long as the row is
     * recycled.
     */
    private static class ViewHolder {
        
		TextView memo;
    	
        TextView date;
        
        TextView to;
        
        TextView from;
    }
}
