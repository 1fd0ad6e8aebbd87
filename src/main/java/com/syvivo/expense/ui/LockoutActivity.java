/*
 * Shows a lockout message that the starting intent passes as a string extra under LOCKOUT_MESSAGE.
 */
package com.syvivo.expense.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.syvivo.expense.R;

public class LockoutActivity extends BaseActivity {
  
    /**
     * Intent extra key under which callers pass the message text.
     */
    public static final String LOCKOUT_MESSAGE = "lockout_message";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       setContentView(R.layout.lockout_activity);
       
       // The text is set only on a clean start; a re-created activity does not read the extra
       // again.
       if (isCleanStart) {
          TextView msg = (TextView) findViewById(R.id.message);
          
          String message = getIntent().getStringExtra(LOCKOUT_MESSAGE);
          msg.setText(message);
       }
    }
    
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      log("onConfigurationChanged");
      super.onConfigurationChanged(newConfig);
    }
    
    
    
    
}
