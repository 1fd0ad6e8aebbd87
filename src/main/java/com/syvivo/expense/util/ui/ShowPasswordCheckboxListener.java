/*
 * Switches between a masked and a visible password field when a checkbox changes. Only one field
 * is shown at a time. The text is copied into the field being shown, and that field takes focus.
 */
package com.syvivo.expense.util.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

public class ShowPasswordCheckboxListener implements CompoundButton.OnCheckedChangeListener {

  private EditText password;
  private EditText passwordVisible;

  public ShowPasswordCheckboxListener(final EditText password, final EditText passwordVisible) {
    this.password = password;
    this.passwordVisible = passwordVisible;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if(isChecked == true) {
      this.passwordVisible.setVisibility(View.VISIBLE);
      this.password.setVisibility(View.GONE);
      // The copy runs on every toggle, so both fields end up holding the same text. Without it,
      // the newly shown field would show stale input.
      this.passwordVisible.setText(this.password.getText());
      this.passwordVisible.requestFocus();
    }
    else {
      this.password.setVisibility(View.VISIBLE);
      this.passwordVisible.setVisibility(View.GONE);
      this.password.setText(this.passwordVisible.getText());
      this.password.requestFocus();
    }
  }

}
