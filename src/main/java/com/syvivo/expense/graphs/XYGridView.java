/*
 * Draws white x and y axes, ticks on the y axis and two month labels, all sized from the canvas on
 * each draw. Each onDraw recomputes gridStartX and gridStartY, which a bar chart reads afterwards
 * to place its bars, so those getters return zero until a draw has run. The y scale given to the
 * constructor is replaced by that draw.
 */
package com.syvivo.expense.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.View;

public class XYGridView extends View {
	private ShapeDrawable XAxis;
	private ShapeDrawable YAxis;
	private ShapeDrawable YAxisTick;
	private ShapeDrawable XAxisTick;
	private String XAxisValues[];
	
	private int gridStartX;
	private int gridStartY;
	
	private int YAxisValues[];
	private int YAxisScale;
	private int XAxisScale;
	private int XAxisScaleInterval;
	private int YAxisScaleInterval;
	
	private static final int AXIS_THICK_FACTOR = 2;
	private static final int DEFAULT_X_INCREMENT = 20;
	private static final int DEFAULT_Y_INCREMENT = 10;
	private static final int MAX_SCALE = 100;
	private static final int PERCENT_SCALE = 100;
	private static final int GRID_MARGIN = 50;
	private static final String TAG = "Expense App: XYGridView";
	
	public XYGridView(Context context) {
		this(context, null, null, MAX_SCALE, DEFAULT_Y_INCREMENT, MAX_SCALE, DEFAULT_X_INCREMENT);
	}
	
	private XYGridView (Context context, String XAxisValues[], int YAxisValues[], int YAxisScale, int YAxisScaleInterval, int XAxisScale, int XAxisScaleInterval) {
		super(context);
		this.XAxisValues = XAxisValues;
		this.YAxisValues = YAxisValues;
        this.YAxisScale = YAxisScale;
        this.XAxisScale = XAxisScale;
        
		XAxis = new ShapeDrawable(new RectShape());
		XAxis.getPaint().setColor(Color.WHITE);
		YAxis = new ShapeDrawable(new RectShape());
		YAxis.getPaint().setColor(Color.WHITE);

		YAxisTick = new ShapeDrawable(new RectShape());
		YAxisTick.getPaint().setColor(Color.WHITE);

		XAxisTick = new ShapeDrawable(new RectShape());
		XAxisTick.getPaint().setColor(Color.WHITE);
	}

	public int getGridStartX() {
		return gridStartX;
	}

	public void setGridStartX(int gridStartX) {
		this.gridStartX = gridStartX;
	}

	public int getGridStartY() {
		return gridStartY;
	}

	public void setGridStartY(int gridStartY) {
		this.gridStartY = gridStartY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d(TAG, "onDraw XYGrid");
		int x = canvas.getWidth();
		int y = canvas.getHeight();

		gridStartX = GRID_MARGIN;
		// The origin sits GRID_MARGIN plus another PERCENT_SCALE pixels above the bottom edge; on
		// an 800-pixel-high canvas it is y 650.
		gridStartY = (y - GRID_MARGIN) - PERCENT_SCALE;
		
		int axisEndX = x - GRID_MARGIN;
		int axisEndY = GRID_MARGIN;
		
		// The x axis is a 2-pixel strip from the origin to GRID_MARGIN short of the right edge;
		// the y axis runs from y 50 down to the origin, 2 pixels wide.
		XAxis.setBounds(gridStartX,
				gridStartY,
				axisEndX,
				gridStartY + AXIS_THICK_FACTOR);

		YAxis.setBounds(gridStartX,
				axisEndY,
				gridStartX + AXIS_THICK_FACTOR,
				gridStartY);

		XAxis.draw(canvas);
		YAxis.draw(canvas);
		
		// draw the ticks
        YAxisScale = gridStartY - axisEndY;
        // Integer division splits the axis into PERCENT_SCALE steps: 600 pixels gives a tick every
        // 6 pixels, with tick bottoms at 644, 638 and on up to 50.
        YAxisScaleInterval = YAxisScale / PERCENT_SCALE;
        int offsetY = gridStartY;
        
        // a zero interval (short canvas) would never advance the loop
        if (YAxisScaleInterval > 0) {
            for (int index = YAxisScaleInterval; index <= YAxisScale; index += YAxisScaleInterval) {
                // draw the tick
                YAxisTick.setBounds(gridStartX - 5,
                		(offsetY - index - 1),
                		gridStartX + 5,
                		(offsetY - index));
                YAxisTick.draw(canvas);
            }
        }
        // A copy of the axis paint gives the labels the same white colour; they sit at fixed
        // offsets 8 pixels below the x axis.
        Paint xAxisTextPaint = new Paint(XAxis.getPaint());
		canvas.drawText("Jan", gridStartX + 135, gridStartY + 8, xAxisTextPaint);
		canvas.drawText("Feb", gridStartX + 165, gridStartY + 8, xAxisTextPaint);
	}
}
