package com.syvivo.expense.filtering;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvivo.expense.R;

/**
 * Secondary filter spinner rows with each item's icon and label. In the drop-down the row of the
 * spinner's current selection is shown in bold.
 */
public class SecondaryFilterSpinnerAdapter extends ArrayAdapter<IconizedAdapterItem> {

	/**
	 * Tells the adapter which position the spinner has selected now.
	 */
	public interface ISelectedPositionProvider {
		public int getSelectedPosition();
	}

	private final LayoutInflater inflater;

	private final ISelectedPositionProvider spp;

	public SecondaryFilterSpinnerAdapter(Context context, IconizedAdapterItem[] items,
			ISelectedPositionProvider spp) {
		super(context, R.layout.secondary_filter_spinner_item, R.id.label, items);
		this.inflater = LayoutInflater.from(context);
		this.spp = spp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, position == spp.getSelectedPosition());
	}

	/**
	 * Icon, label and typeface are set every time, so a recycled row shows nothing left over.
	 */
	private View bind(int position, View convertView, ViewGroup parent, boolean current) {
		View view = convertView != null ? convertView
				: inflater.inflate(R.layout.secondary_filter_spinner_item, parent, false);
		IconizedAdapterItem item = getItem(position);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(item.iconResId);
		TextView label = (TextView) view.findViewById(R.id.label);
		label.setText(item.label);
		label.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
