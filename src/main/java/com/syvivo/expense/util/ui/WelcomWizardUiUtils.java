package com.syvivo.expense.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class WelcomWizardUiUtils {

  private static final int BG_BORDER_WIDTH_LDPI = 4;
  private static final int BG_BORDER_WIDTH_MDPI = 5;
  private static final int BG_BORDER_WIDTH_HDPI = 7;

  private static final int COPYRIGHT_TEXT_SIZE_LDPI = 8;
  private static final int COPYRIGHT_TEXT_SIZE_MDPI = 10;
  private static final int COPYRIGHT_TEXT_SIZE_HDPI = 15;

  /**
   * Returns the border width to be used for the BG displayed on the welcome wizard activity.
   */
  public static int getBgBorderWidth(final Context context) {
    // The HDPI default covers every density that is neither low nor medium. For example, an
    // extra-high-density screen also gets 7.
    int bgBorderWidth = BG_BORDER_WIDTH_HDPI;
    if (DisplayMetricsWrapper.isLDPI(context) == true) {
      bgBorderWidth = BG_BORDER_WIDTH_LDPI;
    } else if (DisplayMetricsWrapper.isMDPI(context) == true) {
      bgBorderWidth = BG_BORDER_WIDTH_MDPI;
    }
    return bgBorderWidth;
  }
  
  public static int getCopyrightTextSize(final Context context) {
    int textSize = COPYRIGHT_TEXT_SIZE_HDPI;
    if (DisplayMetricsWrapper.isLDPI(context) == true) {
      textSize = COPYRIGHT_TEXT_SIZE_LDPI;
    } else if (DisplayMetricsWrapper.isMDPI(context) == true) {
      textSize = COPYRIGHT_TEXT_SIZE_MDPI;
    }
    return textSize;
  }
  
  /**
   * Each call returns a new Paint, so changing one does not affect another. CENTER alignment makes
   * the x coordinate given when drawing the horizontal middle of the text.
   */
  public static Paint getPaint(final int textSize) {
    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setColor(Color.WHITE);
    paint.setFilterBitmap(true);
    paint.setDither(true);
    paint.setTextSize(textSize);
    paint.setTextAlign(Paint.Align.CENTER);
    return paint;
  }

}
