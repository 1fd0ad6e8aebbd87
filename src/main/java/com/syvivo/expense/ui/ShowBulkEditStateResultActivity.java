package com.syvivo.expense.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.model.bulkedit.serverresponse.ExpenseResponse;
import com.syvivo.expense.model.bulkedit.serverresponse.ServerResponse;
import com.syvivo.expense.util.ui.ViewVisibilityHelper;

import java.util.List;

/**
 * Shows the result of the bulk edit request to the user
 */
public class ShowBulkEditStateResultActivity extends BaseActivity {
	
	/**
	 * Read from the intent on a clean start and from saved state on recreation;
	 * onSaveInstanceState writes it back.
	 */
	private ServerResponse sr;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_bulk_edit_state_result_activity);
		
		final TextView userSummaryMessage_tv = (TextView) findViewById(R.id.user_summary_message);
		
		final Button okBtn = (Button) findViewById(R.id.ok_btn);
		final Button viewDetailsBtn = (Button) findViewById(R.id.view_details_btn);
		
		final TextView details_tv = (TextView) findViewById(R.id.details);
		
		// A clean start reads the intent extras. Otherwise savedInstanceState is read, which
		// onSaveInstanceState filled from sr.toBundle().
		if (isCleanStart) {
			// First time creation of this activity. so this can load from the bundle
			final Bundle bundle = getIntent().getExtras();
			
			sr = ServerResponse.fromBundle(bundle);
			
		} else {
			// Activity was recreated. The data was kept for us only in the savedInstance. So load from that
			sr = ServerResponse.fromBundle(savedInstanceState);
		}
		
		// We have to show only the user summary message for this in a TextView
		userSummaryMessage_tv.setText(sr.getUserSummaryMessage());
		
		// With no expense responses there is nothing to detail, so the details button and text are
		// removed.
		if (sr.getExpenseResponses().size() == 0) {
			
			// No expense responses are returned. So user cant view the details of the
			// expense responses as there are none.
			ViewVisibilityHelper.ensureGone(viewDetailsBtn);
			ViewVisibilityHelper.ensureGone(details_tv);
		}
		
		//Set the click listeners
		
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				log("onOkBtnClick: entered");
				
				finish();
			}
		});
		
		viewDetailsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				log("onViewDetailsBtnClick: entered");
				
				final StringBuilder sb = new StringBuilder();
				
				final List<ExpenseResponse> expResponses = sr.getExpenseResponses();
				final int size = expResponses.size();
				
				// Only failed responses add text, so if every expense succeeded the details stay
				// empty.
				for (int i = 0; i < size; i++) {

					final ExpenseResponse expResponse = expResponses.get(i);

					// Only showing the error messages from expResponses.
					if (!expResponse.isSuccessful()) {
						
						sb.append(expResponse.getUserMessage());
						
						// Separate the messages with a blank line, except after the last item
						if (i < size - 1) {
							sb.append("\n\n");
						}
					}
				}
				
				details_tv.setText(sb);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving all of sr lets the recreation branch in onCreate rebuild it from this bundle.
		outState.putAll(sr.toBundle());
	}
	
	/**
	 * When the screen orientation changes, it comes here
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       
		log("onConfigurationChanged");
		
		// for now ignore changing the screen orientation
		super.onConfigurationChanged(newConfig);
    }
}
