package com.syvivo.expense.util.ui;

import android.view.View;

/**
 * A view can also be INVISIBLE. That state counts as neither visible nor gone, so isVisible and
 * isGone can both be false.
 */
public class ViewVisibilityHelper {
  
  /**
   * Checks if the view is visible.
   * 
   * @param v view to be validated.
   * @return true, if the view is visible, false otherwise.
   */
  public static boolean isVisible(final View v) {
    return (v.getVisibility() == View.VISIBLE);
  }
  
  /**
   * Checks if the view is gone.
   * 
   * @param v view to be validated.
   * @return true, if the view is gone, false otherwise.
   */
  public static boolean isGone(final View v) {
    return (v.getVisibility() == View.GONE);
  }
  
  /**
   * Makes a view visible.
   * 
   * @param v view to be made visible.
   */
  public static void makeVisible(final View v) {
    v.setVisibility(View.VISIBLE);
  }
  
  /**
   * Makes a view gone.
   * 
   * @param v view to be made gone.
   */
  public static void makeGone(final View v) {
    v.setVisibility(View.GONE);
  }
  
  /**
   * Makes a view gone if it is not already gone. Otherwise a no-op.
   * 
   * @param v view to be ensured.
   */
  public static void ensureGone(final View v) {
    // setVisibility is only called when the state actually differs.
    if(ViewVisibilityHelper.isGone(v) == false) {
      ViewVisibilityHelper.makeGone(v);
    }
  }
  
  /**
   * Makes a view visible if it is not already visible. Otherwise a no-op.
   * 
   * @param v view to be ensured.
   */
  public static void ensureVisible(final View v) {
    if(ViewVisibilityHelper.isVisible(v) == false) {
      ViewVisibilityHelper.makeVisible(v);
    }
  }

}
