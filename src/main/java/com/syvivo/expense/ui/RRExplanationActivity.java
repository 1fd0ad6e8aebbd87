/*
 * Shows a fixed explanation screen from its layout and logs configuration changes before passing
 * them to the base activity.
 */
package com.syvivo.expense.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import com.syvivo.expense.R;

public class RRExplanationActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.rr_explanation_activity);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
}
