/*
 * Toolbar ImageButton that paints one of two icons itself, each scaled to 75x100, instead of using
 * the ImageButton drawable. Each constructor picks the icon pair from the first value of the
 * HighlightButton styleable. onDraw uses the selected icon when isButtonPressed is set or the view
 * has focus. A touch sets the flag on press and clears it on release. Screens set the flag
 * directly and call release on the buttons that are not their own. Because the flag is a plain
 * field, each change needs an invalidate before it is painted.
 */
package com.syvivo.expense.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.syvivo.expense.R;

/**
 * ImageButton that support focus when clicked/selected.
 * The button provides visual feedback from a click,
 * and keeps the focus once it's active.
 */
public class HighlightButton extends ImageButton {
    
    private Bitmap mBitmapFocused, mBitmapUnfocused;
    /**
     * Kept only for InitBitmaps. The one-argument constructor leaves attrs null, so no attribute
     * is found and the options icons are used.
     */
    private Context context;
    private AttributeSet attrs;

    private int mWidth, mHeight;
    /**
     * Public so that an activity can mark the button for its own screen as selected; onDraw reads
     * it.
     */
    public boolean isButtonPressed;

    /**
     * Shows each button released and enables it again, as a screen does for the toolbar buttons
     * that are not its own.
     */
    public static void release(HighlightButton... buttons) {
        for (HighlightButton b : buttons) {
            b.isButtonPressed = false;
            b.setEnabled(true);
            b.invalidate();
        }
    }

    /**
     * Defaults only; InitBitmaps overwrites both in every constructor.
     */
    private int DeselectedResource = R.drawable.app_toolbar_icon_deselected_home;
    private int SelectedResource = R.drawable.app_toolbar_icon_selected_home;

    public HighlightButton(Context context) {
        super(context);
        this.context = context;
        InitBitmaps();
    }
    
    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        InitBitmaps();
    }
    
    
    public HighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.attrs = attrs;
        InitBitmaps();
    }

    private void InitBitmaps() {

        // obtain the icon set index from the xml attributes
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.HighlightButton);
        // Reads index 0, the first attribute of the styleable. Values 1 to 5 pick the home, new,
        // reports, graphs and filter icons; any other value, including the default 10 when the
        // attribute is unset, gives the options icons. recycle returns the TypedArray once the
        // value is read.
        int iIconSetIndex = styledAttrs.getInt(0, 10);
        styledAttrs.recycle();

        if (1 == iIconSetIndex) {
            DeselectedResource = R.drawable.app_toolbar_icon_deselected_home;
            SelectedResource = R.drawable.app_toolbar_icon_selected_home;
        }
        else if (2 == iIconSetIndex) {
            DeselectedResource = R.drawable.app_toolbar_icon_deselected_new;
            SelectedResource = R.drawable.app_toolbar_icon_selected_new;
        }
        else if (3 == iIconSetIndex) {
            DeselectedResource = R.drawable.app_toolbar_icon_deselected_reports;
            SelectedResource = R.drawable.app_toolbar_icon_selected_reports;
        }
        else if (4 == iIconSetIndex) {
            DeselectedResource = R.drawable.app_toolbar_icon_deselected_graphs;
            SelectedResource = R.drawable.app_toolbar_icon_selected_graphs;
        }
        else if (5 == iIconSetIndex) {
            DeselectedResource = R.drawable.app_toolbar_icon_deselected_filter;
            SelectedResource = R.drawable.app_toolbar_icon_selected_filter;
        }
        else  {
            DeselectedResource = R.drawable.app_toolbar_icon_deselected_options;
            SelectedResource = R.drawable.app_toolbar_icon_selected_options;
        }

        // scale every icon to the same size for consistency among all the buttons
        mBitmapFocused = BitmapFactory.decodeResource(context.getResources(), DeselectedResource);
        mBitmapFocused = Bitmap.createScaledBitmap(mBitmapFocused, 75, 100, true);

        mBitmapUnfocused = BitmapFactory.decodeResource(context.getResources(), SelectedResource);
        mBitmapUnfocused = Bitmap.createScaledBitmap(mBitmapUnfocused, 75, 100, true);
    }
    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes straight from the specs whatever their mode, so the parent's limit
        // becomes this view's size. These values feed the centring in onDraw.
        mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // register our own click to avoid losing focus once is active.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isButtonPressed = true;
            invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            isButtonPressed = false;
            invalidate();
        }

        // The super call still runs, so normal click handling reaches the OnClickListener.
        return super.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Centres the 75x100 icon: in a 120x140 view, cx = (120-75)/2 = 22 and cy = (140-100)/2 =
        // 20. A view smaller than the icon gives negative offsets and a clipped icon.
        final int cx = (mWidth - mBitmapUnfocused.getWidth())/2;
        final int cy = (mHeight - mBitmapUnfocused.getHeight())/2;
        
        if (isButtonPressed) {
            canvas.drawBitmap(mBitmapUnfocused, cx, cy, null);
        }
        // if the button is focused, display image as still pressed
        else if (isFocused()) {
            canvas.drawBitmap(mBitmapUnfocused, cx, cy, null);
        }
        // otherwise, display button as normal button
        else {
            canvas.drawBitmap(mBitmapFocused, cx, cy, null);
        }
    }
    
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Orange background while focused and white otherwise. This is apart from the icon
            // choice made in onDraw.
            setBackgroundColor(Color.rgb(0XFF, 0XA5, 0));
        }
        else {
            setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on every drawable state change, such as setEnabled changing the enabled state,
        // so the icon follows it.
        this.invalidate();
    }

}
