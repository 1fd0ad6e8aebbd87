/*
 * Draws one fixed-width blue rectangle standing on a baseline. The owner sets its x (horizontal
 * centre) and y (baseline) before drawing, and height sets how far it rises.
 */
package com.syvivo.expense.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

public class SingleBarView extends View {
	private int x;
	private int y;
	private int height;
	private ShapeDrawable barView;

	private static final int BAR_CENTER_OFFSET = 3;
	private static final int BAR_THICK_FACTOR = 7;
	
	public SingleBarView(Context context, int x, int y, int height) {
		super(context);
		this.x = x;
		this.y = y;
		this.height = height;
		barView = new ShapeDrawable(new RectShape());
		barView.getPaint().setColor(Color.BLUE);
	}

	public SingleBarView(Context context, int height) {
		super(context);
		this.height = height;
		barView = new ShapeDrawable(new RectShape());
		barView.getPaint().setColor(Color.BLUE);
	}

	public int getX_2() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY_2() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getBarHeight() {
		return height;
	}

	public void setBarHeight(int height) {
		this.height = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Bounds run from x - 3 to x + 3 and from y - height down to y, so the bar grows upward;
		// for x 62, y 650 and height 40 the rectangle spans 59,610 to 65,650.
		barView.setBounds(x - BAR_CENTER_OFFSET, y - height, x + BAR_CENTER_OFFSET, y);
		barView.draw(canvas);
	}
}
