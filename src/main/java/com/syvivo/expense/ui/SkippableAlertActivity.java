/*
 * Sets skippable_alert_dialog as its content after BaseActivity's onCreate runs, and adds no other
 * behaviour of its own.
 */
package com.syvivo.expense.ui;

import android.os.Bundle;

import com.syvivo.expense.R;

/**
 * A dialog which can be skipped
 */
public class SkippableAlertActivity extends BaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.skippable_alert_dialog);
                
	}
}
