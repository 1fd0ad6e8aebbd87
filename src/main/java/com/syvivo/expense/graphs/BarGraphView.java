/*
 * Draws a bar chart. An XYGridView draws the axes and computes the origin, and then one
 * SingleBarView per value is placed from that origin and drawn on the same canvas. The grid draws
 * first, so the start point the bars read is current for this pass.
 */
package com.syvivo.expense.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class BarGraphView extends View {
	private int columnCount;
	private int columnValues[];
	private SingleBarView bars[];

	private static final int COLUMN_PADDING = 12;

	private XYGridView xyGridView;
	private Context context;

	public BarGraphView(Context context) {
		this(context, null);
	}

	public BarGraphView(Context context, int columnValues[]) {
		super(context);
		this.context = context;
		if (columnValues != null) {
			this.columnCount = columnValues.length;
			this.columnValues = columnValues;
		}
		initGraphView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw the axes
		xyGridView.draw(canvas);
		// draws the bars
		// start from the x and the y of the gridview
		int columnOffset = xyGridView.getGridStartX();
		int xAxisBase = xyGridView.getGridStartY();
		// Bars step COLUMN_PADDING apart from the grid origin: with origin x 50 they land at 62,
		// 74, 86, all on the x-axis baseline.
		for(int index = 0; index < columnCount; index++) {
			columnOffset = columnOffset + COLUMN_PADDING;
			bars[index].setX(columnOffset);
			bars[index].setY(xAxisBase);
			bars[index].draw(canvas);
		}
	}
	
	private void initGraphView() {
		xyGridView = new XYGridView(context);
		if (columnValues != null) {
			bars = new SingleBarView[columnCount];
			for (int index = 0; index < columnCount; index++) {
				bars[index] = new SingleBarView(context, columnValues[index]);
			}
		}
	}

}
