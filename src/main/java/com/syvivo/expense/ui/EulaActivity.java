/*
 * Shows the license screen with an accept and a decline button at both top and bottom; each pair
 * maps to one outcome, so the caller reads `RESULT_OK` for accept or `RESULT_CANCELED` for decline
 * when the activity finishes.
 */
package com.syvivo.expense.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syvivo.expense.R;

public class EulaActivity extends BaseActivity implements View.OnClickListener {

    private Button acceptBtnTop;

    private Button declineBtnTop;

    private Button acceptBtnBottom;

    private Button declineBtnBottom;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs, then leaves all handling to the superclass.
        this.log("onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eula_activity);

        this.acceptBtnTop = (Button) findViewById(R.id.acceptBtnTop);
        this.declineBtnTop = (Button) findViewById(R.id.declineBtnTop);
        this.acceptBtnBottom = (Button) findViewById(R.id.acceptBtnBottom);
        this.declineBtnBottom = (Button) findViewById(R.id.declineBtnBottom);

        // All four buttons share this activity as listener, and `onClick` tells them apart by
        // identity.
        this.acceptBtnTop.setOnClickListener(this);
        this.declineBtnTop.setOnClickListener(this);
        this.acceptBtnBottom.setOnClickListener(this);
        this.declineBtnBottom.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        this.log("onClick: entered");

        if ((v == this.acceptBtnTop) || (v == this.acceptBtnBottom)) {
            this.log("onClick: acceptBtn clicked");

            // The result must be set before `finish` so the caller receives it.
            this.setResult(RESULT_OK);
            this.finish();
        } else if ((v == this.declineBtnTop) || (v == this.declineBtnBottom)) {
            this.log("onClick: declineBtn clicked");

            this.setResult(RESULT_CANCELED);
            this.finish();
        } else {
            // Clicks from any other view are logged and otherwise ignored, leaving the screen
            // open.
            this.log("onClick: smth uninterested for us was clicked");
        }

        this.log("onClick: passed");
    }
}
