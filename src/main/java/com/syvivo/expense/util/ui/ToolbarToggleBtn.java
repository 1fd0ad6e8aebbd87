package com.syvivo.expense.util.ui;

import android.widget.ImageButton;

/**
 * Toggling on disables the button so it cannot be pressed while on. Toggling off enables it again.
 */
public class ToolbarToggleBtn {

  /**
   * Original button resource.
   */
  private ImageButton originalBtn;

  /**
   * Constructor.
   * 
   * @param originalBtn the original button.
   */
  public ToolbarToggleBtn(final ImageButton originalBtn) {
    this.originalBtn = originalBtn;
  }
  
  /**
   * Toggles the btn on by disabling it.
   */
  public void toggleOn() {
    this.originalBtn.setEnabled(false);
  }

  /**
   * Toggles the btn off by enabling it.
   */
  public void toggleOff() {
    this.originalBtn.setEnabled(true);
  }

}
