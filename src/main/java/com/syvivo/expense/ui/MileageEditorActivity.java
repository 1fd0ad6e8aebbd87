/*
 * Edits one mileage expense on Android, either an existing one loaded from the database or a new
 * one filled from settings defaults. Text watchers keep the amount in step with distance and rate,
 * and odometer readings or a web distance lookup between the from and to addresses can fill the
 * distance. When GPS use is on, a GPSFixGetterTask waits for coordinates and passes them to a From
 * or To address task, which decodes an address and may then chain a DistanceDetectingTask.
 * Listeners are attached in onResume and removed in onPause, so values set during creation or
 * restore do not fire them. The expense is saved on back or through the two "new mileage" buttons,
 * and ChangeWorkflowStateTask changes its workflow state on the server.
 */
package com.syvivo.expense.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.gps.addressdecoding.AddressDecoder;
import com.syvivo.expense.gps.addressdecoding.AddressDecoderException;
import com.syvivo.expense.gps.addressdecoding.AddressDetectorTaskResult;
import com.syvivo.expense.gps.addressdecoding.AutoDecodedAddress;
import com.syvivo.expense.gps.addressdecoding.DecodedAddress;
import com.syvivo.expense.gps.addressdecoding.DistanceDetectingTaskException;
import com.syvivo.expense.gps.addressdecoding.DistanceDetectingTaskResult;
import com.syvivo.expense.gps.addressdecoding.DistanceParser;
import com.syvivo.expense.gps.addressdecoding.DistanceParserException;
import com.syvivo.expense.gps.addressdecoding.IAddressDetector;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.MileageLocations;
import com.syvivo.expense.model.MileageMeasure;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.ToastHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ComboBoxHelper;
import com.syvivo.expense.util.ui.InputFilterHelper;
import com.syvivo.expense.util.validator.MileageEditorValidationResult;
import com.syvivo.expense.util.validator.MileageEditorValidator;
import com.syvivo.expense.workflowstates.AccelerateHelper;
import com.syvivo.expense.workflowstates.Action;
import com.syvivo.expense.workflowstates.ChangeWorkflowStateResult;
import com.syvivo.expense.workflowstates.IItemWorkflowStateChanger;
import com.syvivo.expense.workflowstates.Transition;
import com.syvivo.expense.workflowstates.WorkflowStateHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The activity passes itself to WorkflowStateHelper when it builds workflow buttons and links, and
 * those call back changeItemWorkflowState. It is also the click listener for the two "new mileage"
 * buttons, which onClick handles.
 */
public class MileageEditorActivity extends BaseExpenseEditorActicvity
		implements OnClickListener, IItemWorkflowStateChanger {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the
	 * location-settings screen apart from the map picker.
	 */
	private static final int ENABLE_GPS_SATELLITES_REQUEST = 1;
	private static final int MAP_REQUEST = 2;	
	
	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog sets
	 * the message from the matching error-message field each time the dialog is shown.
	 */
	private static final int DIALOG_INVALID_MILEAGE_RATE_ID = 4;
	private static final int DIALOG_INVALID_DISTANCE_ID = 5;
	private static final int DIALOG_ADDRESS_DETECTION_ERROR_ID = 6;
	private static final int DIALOG_DISTANCE_AUTO_DETECTION_ERROR_ID = 7;
	private static final int DIALOG_SHOW_FROM_LOCATIONS_ID = 8;
	private static final int DIALOG_SHOW_TO_LOCATIONS_ID = 9;
	private static final int DIALOG_ENABLE_GPS_ID = 10;
	
	/**
	 * Bundle keys for the six custom field values, which are saved trimmed and reapplied to the
	 * combo boxes in onRestoreInstanceState.
	 */
	private static final String STATE_CUSTOM_FIELD_1_VALUE = "MileageEditorActivity.cf1Value";
	private static final String STATE_CUSTOM_FIELD_2_VALUE = "MileageEditorActivity.cf2Value";
	private static final String STATE_CUSTOM_FIELD_3_VALUE = "MileageEditorActivity.cf3Value";
	private static final String STATE_CUSTOM_FIELD_4_VALUE = "MileageEditorActivity.cf4Value";
	private static final String STATE_CUSTOM_FIELD_5_VALUE = "MileageEditorActivity.cf5Value";
	private static final String STATE_CUSTOM_FIELD_6_VALUE = "MileageEditorActivity.cf6Value";
	
	/**
	 * Bundle keys for the date text, the selected distance measure position, the home currency and
	 * the measure loaded at first start; onCreate reads the measure and currency, and
	 * onRestoreInstanceState reads the rest.
	 */
	private static final String STATE_DATE_PICKER = "MileageEditorActivity.datePicker";
	private static final String STATE_DIST_MEASURE_SPINNER = "MileageEditorActivity.distMeasSpinner";
	private static final String STATE_HOME_CURRENCY = "MileageEditorActivity.homeCurrency";
	private static final String STATE_INITIAL_DIST_MEASURE = "MileageEditorActivity.initialDistMeasure";
	
	/**
	 * Keys for the pending error messages, so a dialog shown again after recreation still gets its
	 * text in onPrepareDialog.
	 */
	private static final String STATE_DIALOG_MSG_INVALID_RATE = "MileageEditorActivity.mileageRateValidationErrMsg";
	private static final String STATE_DIALOG_MSG_INVALID_DISTANCE = "MileageEditorActivity.distanceValidationErrMsg";
	private static final String STATE_DIALOG_ADDRESS_DETECTION_ERR = "MileageEditorActivity.addressDetectionErrMsg";
	private static final String STATE_DIALOG_DISTANCE_AUTO_DETECTION_ERR_ID = 
		"MileageEditorActivity.distanceAutoDetectionErrMsg";
	
	/**
	 * Saved with its partner key below; together the two flags decide in updateDescription and at
	 * save whether the description is typed text or the generated one.
	 */
	private static final String STATE_IS_DESCRIPTION_SET_MANUALLY = "MileageEditorActivity.isDescriptionSetManually";
	
	private static final String STATE_IS_DESCRIPTION_VIEW_DIRTY = "MileageEditorActivity.isDescriptionEditTextDirty";
	
	/**
	 * Keeps onResume from starting a GPS lookup after recreation while the enable-GPS dialog or
	 * the location settings screen is still in use.
	 */
	private static final String STATE_IS_IN_ENABLE_GPS_DIALOG = "MileageEditorActivity.isInEnableGPSDialog";
	
	/**
	 * Restoring this flag stops onResume from starting a second automatic GPS lookup after
	 * rotation.
	 */
	private static final String STATE_GPS_FIX_GETTER_TASK_STARTED = 
		"MileageEditorActivity.gpsFixGetterTaskStarted";
	
	/**
	 * Holds the workflow state, which may have been changed by ChangeWorkflowStateTask and not
	 * saved yet.
	 */
	private static final String STATE_CURRENT_WORKFLOW_STATE = "MileageEditorActivity.workflowState";
	
	/**
	 * Used only by isNumber to check characters one at a time.
	 */
	private static final String DIGITS = "0123456789";
	private static final String EMPTY = "";
	
	/**
	 * Intent extra sent to the map activity and read back from the result intent, so
	 * onActivityResult knows which address field to fill.
	 */
	private static final String SOURCE_IS_FROM_FIELD = "source_is_from_field";
	
	/**
	 * One instance serves both address fields. It keeps its own baseline of the last seen from and
	 * to text, separate from the activity's baseline, which CalculateDistance compares against.
	 */
	private class FromToAddressFocusListener implements OnFocusChangeListener
	{
		private static final String TAG = "SyviVo Expense: FromToAddressFocusListener";
		
		/**
		 * Baseline values: the trimmed text the address fields held when the listener was last
		 * initialised, reset, or saw focus leave a field.
		 */
		private String lastFromAddress;
		private String lastToAddress;
		
		/**
		 * Called from onResume with the current trimmed text, so leaving a field without editing
		 * it finds no change and starts no lookup.
		 */
		public void init(String lastFromAddress, String lastToAddress)
		{
			this.lastFromAddress = lastFromAddress;
			this.lastToAddress = lastToAddress;
		}
		
		/**
		 * Called by the address detecting tasks just before they set the field, so a later focus
		 * loss treats the detected address as already handled.
		 */
		public void resetFromAddress(String address) { lastFromAddress = address; }
		
		public void resetToAddress(String address) { lastToAddress = address; }
		
		/**
		 * Runs when either address field gains or loses focus; only a loss of focus has an effect.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			Log.d(TAG, "onFocusChange: v = " + (v == fromAddressEditText ? "from" : "to") + 
					"AddressEditText, hasFocus = " + hasFocus);
			if(!hasFocus)
			{
				// Losing focus after an address was changed starts distance detection.
				final String from = fromAddressEditText.getText().toString().trim();
				final String to = toAddressEditText.getText().toString().trim();
				// The order matters: the activity first gets the old baseline, then the listener
				// stores the current text. CalculateDistance then compares the text now in the
				// fields with the text from before this focus session. Example: baseline "A", the
				// user types "B" and leaves the field; the activity's last value becomes "A", "B"
				// differs from it, so a lookup may start, and "B" becomes the new baseline.
				MileageEditorActivity.this.lastFromAddress = lastFromAddress;
				MileageEditorActivity.this.lastToAddress = lastToAddress;
				lastFromAddress = from;
				lastToAddress = to;
				CalculateDistance();
			}
		}
		
	}//FromToAddressFocusListener
	
	/**
	 * Clicking an address field either starts GPS address detection for an empty field or opens
	 * the map picker with the field's text.
	 */
	private class FromToAddressClickListener implements OnClickListener
	{
		private static final String TAG = "SyviVo Expense: FromToAddressClickListener";
		
		@Override
		public void onClick(View v) 
		{
			// The GPS path is taken only while GPS use is on and no address has yet been detected
			// in this editor. After the first successful detection sets gpsAlreadyDetected, every
			// click opens the map.
			if((!gpsAlreadyDetected) && settings.isUseGPS())
			{
				final String from = fromAddressEditText.getText().toString().trim();
				final String to = toAddressEditText.getText().toString().trim();
				GPSFixGetterTask t = null;
				// A filled field opens the map even on the GPS path; only an empty field starts a
				// GPS task.
				if(v == fromAddressEditText)
				{
					Log.d(TAG, "onClick: fromEditText clicked");
					if(from.length() == 0)
					{
						Log.d(TAG, "onClick: going to execute GPSFixGetterTask/FromAddressDetectingTask..");
						t = new GPSFixGetterTask(new FromAddressDetectingTask());
					}
					else
					{
						Log.d(TAG, "onClick: going to call openMap(fromAddressEditText)");
						openMap(v);
					}
				}
				else if(v == toAddressEditText)
				{
					Log.d(TAG, "onClick: toEditText clicked");					
					if(to.length() == 0)
					{
						Log.d(TAG, "onClick: going to execute GPSFixGetterTask/ToAddressDetectingTask..");
						t = new GPSFixGetterTask(new ToAddressDetectingTask());
					}
					else
					{
						Log.d(TAG, "onClick: going to call openMap(toAddressEditText)");
						openMap(v);
					}
				}
				// The reference is kept so onDestroy can cancel the task and release its locks. t
				// stays null when the map was opened instead.
				if(t != null) { gpsFixGetterTask = t; t.execute(); }
			}
			else
			{
				Log.d(TAG, "onClick: going to call openMap(v) for " + v);
				openMap(v);
			}
		}
		
	}//FromToAddressClickListener	
	
	/**
	 * Taken from the "_id" intent extra, with -1 as the default; any value of 0 or less marks a
	 * new expense.
	 */
	private long expenseDbId;
	private boolean isNewExpense;
	private CheckBox useGpsCheckBox;
	private EditText distanceEditText;
	/**
	 * These error messages are kept in fields, not passed to showDialog, because onPrepareDialog
	 * reads them when the dialog is shown and onSaveInstanceState keeps them across recreation.
	 */
	private String distanceValidationErrMsg;
	private String mileageRateValidationErrMsg;
	private String addressDetectionErrMsg;
	private String distanceAutoDetectionErrMsg;
	private EditText startOdometerEditText;
	private EditText endOdometerEditText;
	private TextWatcher odometerEditTextWatcher;
	private String homeCurrency;
	private TextWatcher distanceEditTextWatcher;
	private PowerManager pm;
	private WifiManager wm;
	/**
	 * The activity's address baseline. Each caller that changes an address field sets these before
	 * calling CalculateDistance, which runs a lookup only when the current text differs from them.
	 * Both are null until first set, so the first comparison always finds a change.
	 */
	private String lastFromAddress;
	private String lastToAddress;
	
	private FromToAddressFocusListener fromToFocusListener;
	private FromToAddressClickListener fromToClickListener;
	/**
	 * Set by the address setters after a successful detection; from then on
	 * FromToAddressClickListener always opens the map.
	 */
	private boolean gpsAlreadyDetected = false;
	/**
	 * The most recently started GPS task, cancelled in onDestroy.
	 */
	private GPSFixGetterTask gpsFixGetterTask;
	
	private Button newMileageFromHereBtn;
	private Button newMileageReturnTripBtn;
	/**
	 * Loaded from the stored expense; once true, typed description text is kept and the generated
	 * one is never written over it.
	 */
	private boolean isDescriptionSetManually;
	/**
	 * Set only by DescriptionWatcher when the user edits the focused description field during this
	 * editor session.
	 */
	private boolean isDescriptionEditTextDirty;
	/**
	 * True while the enable-GPS dialog or the location settings screen is in use; onResume starts
	 * no automatic lookup meanwhile.
	 */
	private boolean isInEnableGPSDialog;
	/**
	 * Set once an automatic lookup has started or a decoded address was already applied in
	 * onCreate, so onResume does not start another one.
	 */
	private boolean gpsFixGetterTaskStarted;
	/**
	 * Measure shown at first start; at save, a different selection is written to settings as the
	 * new default.
	 */
	private int initialDistMeasure;
	/**
	 * Server id and sync values as loaded. At save they are compared with the current values,
	 * which ChangeWorkflowStateTask may have changed, so that such a change alone still causes a
	 * database update.
	 */
	private String initialItemIdOnServer;
	private boolean initialIsSyncedWithServer;
	private long initialSyncedWithServerAt;
	private TextWatcher descriptionEditTextWatcher;
	private EditText descriptionEditText;
	
	/**
	 * Marks the description as edited by the user. The focus check means setText calls made while
	 * the field has no focus, such as updateDescription's, do not count.
	 */
	private class DescriptionWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{			
			// The flag only ever goes from false to true here; it is reset only by restoring a
			// saved false value.
			if(!isDescriptionEditTextDirty && descriptionEditText.hasFocus())
			{
				isDescriptionEditTextDirty = true;
			}			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {}
		
	}//DescriptionWatcher
	
	/**
	 * Recomputes the amount on each distance edit. A value the validator rejects is shown in a
	 * dialog and the field reverts to its previous text.
	 */
	private class DistanceWatcher implements TextWatcher
	{
		
		/**
		 * The text captured just before the current change, used to undo a rejected edit.
		 */
		private String lastValue;
		
		@Override
		public void afterTextChanged(Editable s) 
		{
			// An empty or unparsable field comes through NumberHelper.getDouble; the current rate
			// is read from its field. This watcher passes false as the last argument, while the
			// rate watcher passes true.
			final double distance = NumberHelper.getDouble(s.toString());
			final MileageEditorValidationResult validationResult = 
				MileageEditorValidator.validate(MileageEditorActivity.this, getMileageRate(), distance, false);
			if(validationResult.isValid())
			{
				final double amount = validationResult.getAmount();
				// A zero amount leaves the amount field empty instead of showing 0.
				amountEditText.setText(amount != 0.0 ? NumberHelper.formatForEditor(amount) : EMPTY);
				// Regenerates the description only while it is not typed text.
				updateDescription();
			}
			else
			{
				distanceValidationErrMsg = validationResult.getErrMessage();
				showDialog(DIALOG_INVALID_DISTANCE_ID);
				// The watcher is still attached, so restoring the old text runs afterTextChanged
				// again and validates the old value.
				distanceEditText.setText(lastValue);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			// Captured before every change so a rejected edit can be reverted.
			lastValue = s.toString();		
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
	}//DistanceWatcher	
	
	/**
	 * Waits on a background thread for usable coordinates stored in ExpenseApplication, then
	 * passes them on the UI thread to successAction, an address detecting task that executes
	 * itself from process(). Cancelling this task ends the chain before any address lookup starts.
	 */
	private class GPSFixGetterTask extends AsyncTask<Void, Void, GPSCoordinates>
	{
		private static final String TAG = "SyviVo Expense: GPSFixGetterTask";
		private final IAddressDetector successAction;
		private ProgressDialog progress;
		private final ExpenseApplication app;
		private final WifiLock wifiLock;
		private final WakeLock wakeLock;
		private final Runnable canceller;
		
		/**
		 * After 10000 ms of waiting, the loop also accepts the fallback coordinates or coordinates
		 * that are not valid.
		 */
		private static final long FALLBACK_TIMEOUT = 10000L;
		
		GPSFixGetterTask(IAddressDetector successAction)
		{
			super();
			this.successAction = successAction;
			app = MileageEditorActivity.this.getApp();
			progress = new ProgressDialog(MileageEditorActivity.this);
			progress.setMessage(MileageEditorActivity.this.getString(R.string.gps_fix_getter_task_progress_popup_msg));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			// The wake and Wi-Fi locks are only created here. They are acquired in onPreExecute on
			// the UI thread and released by the canceller, in onPostExecute or in the activity's
			// onDestroy.
			wakeLock = MileageEditorActivity.this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GPSFixGetterTaskWakeLock");
			// Without reference counting a single release frees the lock however often it was
			// acquired, and the isHeld checks avoid releasing a lock that is not held.
			wakeLock.setReferenceCounted(false);			
			wifiLock = MileageEditorActivity.this.wm.createWifiLock("GPSFixGetterTaskWifiLock");
			wifiLock.setReferenceCounted(false);
			
			// Shared by the Cancel button, the dialog's own cancel and onDestroy. cancel(false)
			// does not interrupt; the loop sees isCancelled at its next check, within one 200 ms
			// sleep. The locks are released here because AsyncTask calls onCancelled, not
			// onPostExecute, for a cancelled task. The guard turns repeat calls into no-ops.
			canceller = new Runnable()
			{
				@Override
				public void run()
				{
					final GPSFixGetterTask t = GPSFixGetterTask.this;
					if((!t.isCancelled()) && (t.getStatus() != Status.FINISHED))
					{
						t.cancel(false);
						if(wakeLock.isHeld()) { wakeLock.release(); }
						if(wifiLock.isHeld()) { wifiLock.release(); }
					}
				}				
			};
			
			// The neutral button and the back key both go through the canceller, so either one
			// stops the wait and frees the locks.
			progress.setButton(
					ProgressDialog.BUTTON_NEUTRAL, 
					MileageEditorActivity.this.getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							log("inside ProgressDialog.OnCancelListener");
							canceller.run();
						}						
					});
			
			// Runs when the dialog is cancelled with the back key, since setCancelable(true) was
			// set above.
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						log("inside ProgressDialog.OnCancelListener");
						canceller.run();
					}
				});
		}
		
		@Override
		protected void onPreExecute() 
		{
			log("onPreExecute: entered, going to show progress popup..");
			wakeLock.acquire();
			wifiLock.acquire();
			progress.show();
		}		
		
		@Override
		protected GPSCoordinates doInBackground(Void... params) 
		{
			log("doInBackground: entered");
			// The coordinate objects are read and cloned while holding these application-wide
			// locks, so the background thread works on a clone, not on the object the locator may
			// still change.
			final Object mainCoordsLock = app.getMainCoordinatesLock();
			final Object fallbackCoordsLock = app.getFallbackCoordinatesLock();
			if(isCancelled()) { return null; }
			
			GPSCoordinates coordinates = null;
			final long startedAt = System.currentTimeMillis();
			
			// Polls the shared coordinates every 200 ms until one is usable or the task is
			// cancelled. There is no upper time limit: if no position ever arrives, the loop ends
			// only when the task is cancelled from the progress popup or when the activity is
			// destroyed.
			do
			{
				// Worked out again on each pass. Example: 10200 ms after the start, 10200 > 10000,
				// so fallback is true for that pass and every later one.
				final boolean fallback = (System.currentTimeMillis() - startedAt) > FALLBACK_TIMEOUT;
				GPSCoordinates fallbackCoords = null;
				GPSCoordinates mainCoords = null;
				
				synchronized(mainCoordsLock)
				{
					// Valid main coordinates win at once. Coordinates that are not valid are
					// cloned only in fallback mode, where they may still be chosen below.
					mainCoords = app.getMainCoordinates();
					if(mainCoords != null)
					{
						if(mainCoords.isValid())
						{
							coordinates = (GPSCoordinates)mainCoords.clone();
						}
						else if(fallback)
						{
							final GPSCoordinates tmp = (GPSCoordinates)mainCoords.clone();
							mainCoords = tmp;
						}
					}
				}
				
				if(isCancelled()) { return null; }
				
				// In fallback mode without a valid main fix: valid fallback coordinates win;
				// otherwise the newer of the two by getTakenAt is used, and a tie goes to main; if
				// only one exists, that one is used. Example: main taken at 1000 and fallback at
				// 900, neither valid, so main is returned.
				if(fallback && (coordinates == null))
				{					
					synchronized(fallbackCoordsLock)
					{
						fallbackCoords = app.getFallbackCoordinates();
						if(fallbackCoords != null)
						{
							if(fallbackCoords.isValid())
							{
								coordinates = (GPSCoordinates)fallbackCoords.clone();
							}
							else
							{
								if(mainCoords != null)
								{
									if(mainCoords.getTakenAt() >= fallbackCoords.getTakenAt())
									{
										coordinates = mainCoords;
									}
									else
									{
										coordinates = (GPSCoordinates)fallbackCoords.clone();
									}
								}
								else
								{
									coordinates = (GPSCoordinates)fallbackCoords.clone();
								}
							}
						}
						else if(mainCoords != null)
						{
							coordinates = mainCoords;
						}
					}
				}
				
				if(isCancelled()) { return null; }
				
				// Returns as soon as a candidate exists. Otherwise it sleeps 200 ms, ignores any
				// interruption, and checks the loop condition again.
				if(coordinates != null) { return coordinates; }				
				
				try { Thread.sleep(200); } catch(InterruptedException e) { }

			} while(!isCancelled());
			
			return null;
		}

		/**
		 * Dismisses the progress dialog and passes non-null coordinates to successAction. The
		 * finally block releases both locks even if successAction throws.
		 */
		@Override
		protected void onPostExecute(GPSCoordinates coordinates) 
		{
			try
			{
				log("onPostExecute: going to dismiss popup..");
				progress.dismiss();
				progress = null;
				
				// This branch can only be reached if the task is cancelled after doInBackground
				// returns; AsyncTask does not call onPostExecute after a cancel.
				if(isCancelled())
				{
					log("onPostExecute: user cancelled the task, so just returning..");
					return;
				}
				
				if(coordinates != null)
				{
					log("onPostExecute: going to start successAction..");
					successAction.process(coordinates);
				}
			}
			finally
			{
				if(wakeLock.isHeld()) { wakeLock.release(); }
				if(wifiLock.isHeld()) { wifiLock.release(); }
			}
		}
		
		@Override
		protected void onCancelled()
		{
			log("onCancelled: entered");
		}
		
		private void log(String msg) { Log.d(TAG, msg); }
		
	}//GPSFixGetterTask		
	
	/**
	 * Attached in onResume and removed in onPause. The spinner position is used directly as the
	 * MileageMeasure id, both for the rate label and for the generated description.
	 */
	private final AdapterView.OnItemSelectedListener distanceMeasureSpinnerListener =
		new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,	
				int position, long id) 
		{
			log("distanceMeasureSpinnerListener: selected position = " + position + " (" + MileageMeasure.getInternalNameById(position) + ")");
			mileageRateLabel.setText(getMileageRateLabel(homeCurrency, position));
			updateDescription();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
	};
	
	/**
	 * The label shows the home currency and the unit name, and is rebuilt by getMileageRateLabel
	 * whenever the measure changes.
	 */
	private TextView mileageRateLabel;
	private EditText mileageRateEditText;
	
	/**
	 * For an existing expense this comes from the stored item; for a new one it is the login from
	 * settings. It also decides which workflow transitions are offered.
	 */
	private String filedBy;
	private AutoCompleteTextView fromAddressEditText;
	private AutoCompleteTextView toAddressEditText;
	private EditText amountEditText;
	private Button datePicker;
	
	private TextView workflow;
	
	private Spinner distanceMeasureSpinner;
	
	private TextView cf1Label;
	private TextView cf2Label;
	private TextView cf3Label;
	private TextWatcher mileageRateEditTextWatcher;
	private TextView cf4Label;
	private TextView cf5Label;
	private TextView cf6Label;
	private Button fromAddressBtn;
	private Button toAddressBtn;
	/**
	 * Set by onSaveInstanceState. If it is non-null when onRestoreInstanceState runs, this same
	 * instance saved the state itself, and the values in the views are left as they are.
	 */
	private Bundle lastState;
	/**
	 * The current workflow state and the one loaded at start; a difference between them alone is
	 * enough for createOrUpdateExpense to write the expense.
	 */
	private int workflowState;
	private int initialWorkflowState;
	private LinearLayout workflowButtonsLayout;
	
	/**
	 * Server sync values that ChangeWorkflowStateTask may update and that createOrUpdateExpense
	 * writes into the expense.
	 */
	private boolean isSyncedWithServer;
	private long syncedWithServerAt;
	private String itemIdOnServer;
	
	/**
	 * Binds the views, fills them either from the stored expense or from settings defaults (only
	 * on a clean start; on recreation the views keep their restored text), then wires adapters,
	 * buttons and the workflow area. Text watchers and focus listeners are attached later in
	 * onResume, so none of the setText calls here run validation or regenerate the description.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setPersistent(true);
		setContentView(R.layout.mileage_editor_activity);
		
		// The power and Wi-Fi managers must be set before any task is built, because every task
		// constructor creates its locks from them.
		pm = (PowerManager)getSystemService(POWER_SERVICE);
		wm = (WifiManager)getSystemService(WIFI_SERVICE);
		datePicker = (Button)findViewById(R.id.date_button);
		amountEditText = (EditText)findViewById(R.id.amount);
		distanceEditText = (EditText)findViewById(R.id.distance);
		mileageRateLabel = (TextView)findViewById(R.id.mileage_rate_label);
		mileageRateEditText = (EditText)findViewById(R.id.mileage_rate);
		fromAddressEditText = (AutoCompleteTextView)findViewById(R.id.from_address);
		toAddressEditText = (AutoCompleteTextView)findViewById(R.id.to_address);
		fromAddressBtn = (Button)findViewById(R.id.btn_from_address);
		toAddressBtn = (Button)findViewById(R.id.btn_to_address);		
		startOdometerEditText = (EditText)findViewById(R.id.start_odometer);
		endOdometerEditText = (EditText)findViewById(R.id.end_odometer);
		distanceMeasureSpinner = (Spinner)findViewById(R.id.distance_measure_spinner);
		useGpsCheckBox = (CheckBox)findViewById(R.id.use_gps);
		workflow = (TextView)findViewById(R.id.workflow);
		
		distanceMeasureSpinner.setAdapter(MileageMeasure.getSpinnerAdapter(this));
		
		final GPSLocator gpsLocator = GPSLocator.getInstance(this);
		// Checking the box with no location provider enabled opens the enable-GPS dialog. The
		// setting is updated and listening is started anyway; answering No or cancelling unchecks
		// the box, which runs this listener again with false and stops listening.
		useGpsCheckBox.setChecked(settings.isUseGPS());
		useGpsCheckBox.setOnCheckedChangeListener(
			new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(
						CompoundButton buttonView, boolean isChecked) 
				{
					log("useGpsCheckBox.onCheckedChanged: isChecked = " + isChecked);
					if(isChecked && !gpsLocator.isAnyProviderEnabledOnDevice())
					{
						isInEnableGPSDialog = true;
						showDialog(DIALOG_ENABLE_GPS_ID);
					}
					settings.setUseGPS(isChecked);

					if(isChecked)
					{
						gpsLocator.startListening();
					}
					else
					{
						gpsLocator.stopListening();
					}
				}			
			});
		
		descriptionEditText = (EditText)findViewById(R.id.description);
		InputFilterHelper.addNewLineFilter(descriptionEditText);
		
		LinearLayout combobox = (LinearLayout)findViewById(R.id.cf1_combo_box);
		cf1Label = (TextView)combobox.findViewById(R.id.label);
		cf1TextView = (AutoCompleteTextView)combobox.findViewById(R.id.text);
		cf1Button = (Button)combobox.findViewById(R.id.btn);
		ImageView cf1Icon = (ImageView)combobox.findViewById(R.id.icon);
		
		combobox = (LinearLayout)findViewById(R.id.cf2_combo_box);
		cf2Label = (TextView)combobox.findViewById(R.id.label);
		cf2TextView = (AutoCompleteTextView)combobox.findViewById(R.id.text);
		cf2Button = (Button)combobox.findViewById(R.id.btn);
		ImageView cf2Icon = (ImageView)combobox.findViewById(R.id.icon);
		
		combobox = (LinearLayout)findViewById(R.id.cf3_combo_box);
		cf3Label = (TextView)combobox.findViewById(R.id.label);
		cf3TextView = (AutoCompleteTextView)combobox.findViewById(R.id.text);
		cf3Button = (Button)combobox.findViewById(R.id.btn);
		ImageView cf3Icon = (ImageView)combobox.findViewById(R.id.icon);
		
		combobox = (LinearLayout)findViewById(R.id.cf4_combo_box);
		cf4Label = (TextView)combobox.findViewById(R.id.label);
		cf4TextView = (AutoCompleteTextView)combobox.findViewById(R.id.text);
		cf4Button = (Button)combobox.findViewById(R.id.btn);
		ImageView cf4Icon = (ImageView)combobox.findViewById(R.id.icon);
		
		combobox = (LinearLayout)findViewById(R.id.cf5_combo_box);
		cf5Label = (TextView)combobox.findViewById(R.id.label);
		cf5TextView = (AutoCompleteTextView)combobox.findViewById(R.id.text);
		cf5Button = (Button)combobox.findViewById(R.id.btn);
		ImageView cf5Icon = (ImageView)combobox.findViewById(R.id.icon);
		
		combobox = (LinearLayout)findViewById(R.id.cf6_combo_box);
		cf6Label = (TextView)combobox.findViewById(R.id.label);
		cf6TextView = (AutoCompleteTextView)combobox.findViewById(R.id.text);
		cf6Button = (Button)combobox.findViewById(R.id.btn);
		ImageView cf6Icon = (ImageView)combobox.findViewById(R.id.icon);
		
		cf1Icon.setImageResource(R.drawable.folder1);
		cf2Icon.setImageResource(R.drawable.folder2);
		cf3Icon.setImageResource(R.drawable.folder3);
		cf4Icon.setImageResource(R.drawable.folder4);
		cf5Icon.setImageResource(R.drawable.folder5);
		cf6Icon.setImageResource(R.drawable.folder6);
		
		// A missing "_id" extra gives -1, which marks the editor as working on a new expense.
		final Intent intent = getIntent();
		expenseDbId = intent.getLongExtra("_id", -1L);
		isNewExpense = (expenseDbId <= 0L);
		
		logInfo("onCreate: isNewExpense = " + isNewExpense);
		
		if(!isNewExpense)
		{
			// The database is opened only to read the expense here; the finally block below calls
			// cleanup on every path, including the early return.
			final DBHelper dbHelper = new DBHelper(this);
			try
			{
				dbHelper.establishDb(false);			
				try
				{
					final Expense expense = dbHelper.getExpense(expenseDbId);
					initialItemIdOnServer = expense.getExpenseIdOnServer();
					// Fields come from the database only on a clean start. On recreation the views
					// restore their own text, so only the currency and measure are read back from
					// the bundle.
					if(isCleanStart)
					{
						//reset (in DB) 'cctUnreviewed' flag for this credit card transaction (if it was credit card transaction)
						if(intent.getBooleanExtra(getString(R.string.cct_unreviewed_extra_key), false)) { dbHelper.markCCTReviewed(expenseDbId); }
						
						homeCurrency = expense.getHomeCurrency();
						int distanceMeasure = expense.getDistanceMeasure();
						// The measure id read from the expense is used directly as the spinner
						// position.
						distanceMeasureSpinner.setSelection(distanceMeasure,true);
						mileageRateLabel.setText(getMileageRateLabel(homeCurrency, distanceMeasure));
						initialDistMeasure = distanceMeasure;
						
						String dateText = DateStorageHelper.toListFormat(settings.getDateFormatId(), expense.getDate());
						datePicker.setText(dateText);
						
						final double distance = expense.getDistance();
						distanceEditText.setText(distance != 0.0 ? NumberHelper.format(distance) : EMPTY);
						
						final double mileageRate = expense.getMileageRate();
						mileageRateEditText.setText(mileageRate != 0.0 ? NumberHelper.format(mileageRate) : EMPTY);
						
						// The shown amount is worked out again from the stored distance and rate
						// with NumberHelper.roundUpToCents, not read from the stored amount.
						final double amount = NumberHelper.roundUpToCents(distance * mileageRate);						
						amountEditText.setText(amount != 0.0 ? NumberHelper.formatForEditor(amount) : EMPTY);
						
						fromAddressEditText.setText(expense.getFromAddress());
						toAddressEditText.setText(expense.getToAddress());
						
						final double startOdometer = expense.getStartOdometer();
						startOdometerEditText.setText(startOdometer != 0.0 ? NumberHelper.format(startOdometer) : EMPTY);
						
						final double endOdometer = expense.getEndOdometer();
						endOdometerEditText.setText(endOdometer != 0.0 ? NumberHelper.format(endOdometer) : EMPTY);
						
						// With GPS on, a filled from address and an empty to address, the last
						// auto-decoded address becomes the to address unless it equals the from
						// address. Distance detection may then start, because the activity's
						// baseline is still null and so differs from the new text.
						if(settings.isUseGPS())
						{
							final String tmpFrom = fromAddressEditText.getText().toString();
							if(!TextUtils.isEmpty(tmpFrom))
							{
								AutoDecodedAddress autoDecodedAddress = settings.getLastAutoDecodedAddress();
								if((autoDecodedAddress != null) && (toAddressEditText.getText().toString().length() == 0))
								{
									final String address = autoDecodedAddress.getAddress();
									if(!tmpFrom.equals(address))
									{
										log("onCreate: going to use auto decoded address for toAddressEditText = " + autoDecodedAddress);
										toAddressEditText.setText(address);
										// Marks the GPS step as done so onResume does not start
										// another lookup for the field just filled.
										gpsFixGetterTaskStarted = true;
										CalculateDistance();
									}									
								}
							}
						}
						
						descriptionEditText.setText(expense.getDescription());
						
						final CustomFields cf = settings.getCustomFields();
						initialCF1Value = expense.getCustomField1Value();
						initialCF2Value = expense.getCustomField2Value();
						initialCF3Value = expense.getCustomField3Value();
						initialCF4Value = expense.getCustomField4Value();
						initialCF5Value = expense.getCustomField5Value();
						initialCF6Value = expense.getCustomField6Value();
						
						ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, initialCF1Value, cf.getField(0), 10012341);
						ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, initialCF2Value, cf.getField(1), 10012342);
						ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, initialCF3Value, cf.getField(2), 10012343);
						ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, initialCF4Value, cf.getField(3), 10012344);
						ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, initialCF5Value, cf.getField(4), 10012345);
						ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, initialCF6Value, cf.getField(5), 10012346);
						
						isDescriptionSetManually = expense.isDescriptionSetManually();
						
						initialWorkflowState = expense.getBusinessWorkflowState();
						workflowState = initialWorkflowState;						
						// Editing is blocked while the stored expense is in workflow state 2;
						// saves and workflow changes are refused while blockEdits is set.
						blockEdits = expense.isBusinessWorkflowState(2);
					}
					else
					{
						//this if-branch is for screen rotation case
						homeCurrency = savedInstanceState.getString(STATE_HOME_CURRENCY);
						int distanceMeasure = savedInstanceState.getInt(STATE_DIST_MEASURE_SPINNER);
						distanceMeasureSpinner.setSelection(distanceMeasure,true);
						mileageRateLabel.setText(getMileageRateLabel(homeCurrency, distanceMeasure)); 
					}
					// Read on both clean start and recreation, because these values are not saved
					// in the bundle; copying them into the initial fields means a save without a
					// workflow change finds them equal.
					filedBy = expense.getFiledBy();
					itemIdOnServer = expense.getExpenseIdOnServer();
					isSyncedWithServer = expense.isSyncedWithServer();
					syncedWithServerAt = expense.getSyncedWithServerAt();
					
					initialItemIdOnServer = itemIdOnServer;
					initialIsSyncedWithServer = isSyncedWithServer;
					initialSyncedWithServerAt = syncedWithServerAt;
				}
				catch(Exception e) 
				{
					// Any failure while reading the expense is only logged; the editor stays open
					// with whatever was set before the failure.
					log("onCreate: failed to get expense from Db", e);
				}
			}
			catch(DBHelper.EstablishDBException e) 
			{
				log("onCreate: failed to establish Db", e);
				// The editor is closed, and returning here skips the setup below, while the
				// finally block still cleans up the helper.
				finish();
				return;
			}
			finally
			{
				dbHelper.cleanup();
			}
		}
		else
		{
			// A new expense on a clean start is filled from settings: currency, measure, today's
			// date, default distance and rate, and default addresses.
			if(isCleanStart)
			{			
				homeCurrency = settings.getHomeCurrency();
				int distanceMeasure = settings.getDistanceMeasure();
				distanceMeasureSpinner.setSelection(distanceMeasure,true);
				mileageRateLabel.setText(getMileageRateLabel(homeCurrency, distanceMeasure));				
				initialDistMeasure = distanceMeasure;
				
				// The current time is turned into a local date string, then into the list format
				// the date button shows.
				final String dateStr = DateStorageHelper.utcDatetimeToLocalStr(System.currentTimeMillis());
				String dateText = DateStorageHelper.toListFormat(settings.getDateFormatId(), dateStr);
				datePicker.setText(dateText);
				
				double distance = settings.getMileageDefaultDistance();
				distanceEditText.setText(distance != 0.0 ? NumberHelper.format(distance) : EMPTY);
				
				final double mileageRate = settings.getMileageRate();
				mileageRateEditText.setText(mileageRate != 0.0 ? NumberHelper.format(mileageRate) : EMPTY);
				
				// The amount starts as default distance times default rate, rounded by
				// NumberHelper.roundUpToCents, and stays empty when that is zero.
				final double amount = NumberHelper.roundUpToCents(distance * mileageRate);
				amountEditText.setText(amount != 0.0 ? NumberHelper.formatForEditor(amount) : EMPTY);
				
				// The application's stored to and from addresses carry over from the previous
				// editor's "new mileage" buttons. Each one is read once and cleared, so only the
				// next new editor uses it.
				final ExpenseApplication app = getApp();
				//'to' field change
				final String oldToMileage = app.getOldToMileage();
				// A non-empty stored to address means the previous trip's destination becomes this
				// trip's starting point.
				if(oldToMileage.length() > 0)
				{
					log("onCreate: detected the 'New Mileage From Here' button was pressed");
					app.setOldToMileage(EMPTY);
					fromAddressEditText.setText(oldToMileage);
					// A stored from address as well means a return trip: the addresses are swapped
					// and distance detection is tried. It only runs if the default distance left
					// the distance field at zero.
					final String oldFromMileage = app.getOldFromMileage();
					if(oldFromMileage.length() > 0)
					{
						log("onCreate: detected the 'New Round Trip' button was pressed");
						app.setOldFromMileage(EMPTY);
						toAddressEditText.setText(oldFromMileage);
						CalculateDistance();
					}
					else
					{
						// For a trip from here without a return, the to field gets the default,
						// and with GPS on an empty to field gets the last auto-decoded address
						// before detection is tried.
						toAddressEditText.setText(settings.getMileageDefaultTo());
						if(settings.isUseGPS())
						{
							final AutoDecodedAddress autoDecodedAddress = settings.getLastAutoDecodedAddress();
							if((autoDecodedAddress != null) && (toAddressEditText.getText().toString().length() == 0))
							{
								final String address = autoDecodedAddress.getAddress();
								log("onCreate: going to use auto decoded address for toAddressEditText = " + autoDecodedAddress);
								toAddressEditText.setText(address);
								gpsFixGetterTaskStarted = true;
								CalculateDistance();
							}
						}
					}
				}
				else
				{
					//'from' field change
					fromAddressEditText.setText(settings.getMileageDefaultFrom());		
					toAddressEditText.setText(settings.getMileageDefaultTo());		
					// A plain new expense with GPS on puts the last auto-decoded address into an
					// empty from field. No distance detection starts here, because the to field is
					// usually still empty.
					if(settings.isUseGPS())
					{
						final AutoDecodedAddress autoDecodedAddress = settings.getLastAutoDecodedAddress();
						if((autoDecodedAddress != null) && (fromAddressEditText.getText().toString().length() == 0))
						{
							final String address = autoDecodedAddress.getAddress();
							log("onCreate: going to use auto decoded address for fromAddressEditText = " + autoDecodedAddress);
							fromAddressEditText.setText(address);
							gpsFixGetterTaskStarted = true;
						}
					}					
				}
				
				descriptionEditText.setText(EMPTY);
				
				// Both odometers start at the last saved end reading, so the derived distance
				// stays empty until one of them is changed.
				final double lastEndOdometer = settings.getLastEndOdometer();
				final String lastEndOdometerStr = (lastEndOdometer != 0.0) ? NumberHelper.format(lastEndOdometer) : EMPTY;
				startOdometerEditText.setText(lastEndOdometerStr);
				endOdometerEditText.setText(lastEndOdometerStr);				
				
				isDescriptionSetManually = false;
				initCustomFieldsForNewExpense();
				
				// A new Expense gives the default workflow state, and the current state starts
				// equal to it.
				initialWorkflowState = (new Expense()).getBusinessWorkflowState();
				workflowState = initialWorkflowState;
			}
			else
			{
				//this if-branch is for screen rotation case
				homeCurrency = savedInstanceState.getString(STATE_HOME_CURRENCY);
				int distanceMeasure = savedInstanceState.getInt(STATE_DIST_MEASURE_SPINNER);
				distanceMeasureSpinner.setSelection(distanceMeasure,true);
				mileageRateLabel.setText(getMileageRateLabel(homeCurrency, distanceMeasure));				
			}
			// New expenses are always filed by the current login, on clean start and on recreation
			// alike.
			filedBy = settings.getLogin();
		}
		
		// The same saved location list feeds the autocomplete of both address fields and both
		// picker dialogs.
		final MileageLocations mileageLocations = settings.getMileageLocations();
		List<String> fromMileageLocationsList = mileageLocations.getValues();
		final String[] fromMileageLocations = fromMileageLocationsList.toArray
												(new String[fromMileageLocationsList.size()]);
		
		fromAddressEditText.setAdapter(
				new ArrayAdapter<String>(this, R.layout.combo_box_list_item, fromMileageLocations));
		
		fromAddressBtn.setOnClickListener(
				new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showDialog(DIALOG_SHOW_FROM_LOCATIONS_ID);
					}
					
				});
		
		List<String> toMileageLocationsList = mileageLocations.getValues();
		final String[] toMileageLocations = toMileageLocationsList.toArray
												(new String[toMileageLocationsList.size()]);
		
		toAddressEditText.setAdapter(
				new ArrayAdapter<String>(this, R.layout.combo_box_list_item, toMileageLocations));
		
		toAddressBtn.setOnClickListener(
				new OnClickListener()
				{

					@Override
					public void onClick(View v) 
					{
						showDialog(DIALOG_SHOW_TO_LOCATIONS_ID);
					}
					
				});
		
		// On recreation the initial custom field values are read back from the bundle under these
		// keys.
		if(!isCleanStart)
		{
			initialCF1Value = savedInstanceState.getString("stateInitialCf1Value");
			initialCF2Value = savedInstanceState.getString("stateInitialCf2Value");
			initialCF3Value = savedInstanceState.getString("stateInitialCf3Value");
			initialCF4Value = savedInstanceState.getString("stateInitialCf4Value");
			initialCF5Value = savedInstanceState.getString("stateInitialCf5Value");
			initialCF6Value = savedInstanceState.getString("stateInitialCf6Value");
		}
		
		// The date on the button is converted back to storage format and then to UTC milliseconds
		// to seed the picker. A chosen day is stored as the start of that day and shown in list
		// format again.
		datePicker.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						final String dateStr = DateStorageHelper.fromListToStorageFormat(settings.getDateFormatId(),datePicker.getText().toString());
						final long date	= DateStorageHelper.localStrToUtcDatetime(dateStr);			

						new DatePickerDialog(MileageEditorActivity.this, 
									new OnDateSetListener() 
									{

										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
										{
											final long newDate = DateHelper.getStartOfTheDay(DateHelper.getDate(year, monthOfYear, dayOfMonth));
											datePicker.setText(DateStorageHelper.toListFormat(settings.getDateFormatId(),DateStorageHelper.utcDatetimeToLocalStr(newDate)));										
										}
									}, 
									DateHelper.getYear(date), 
									DateHelper.getMonthOfYear(date), 
									DateHelper.getDayOfMonth(date)).show();						
					}			
				});
		
		// The watchers and listeners are created once here and attached in onResume, removed in
		// onPause. The same odometer watcher serves both odometer fields.
		mileageRateEditTextWatcher = new MileageRateWatcher();
		distanceEditTextWatcher = new DistanceWatcher();
		odometerEditTextWatcher = new OdometerFieldsWatcher();
		descriptionEditTextWatcher = new DescriptionWatcher();
		fromToFocusListener = new FromToAddressFocusListener();
		fromToClickListener = new FromToAddressClickListener();
		
		newMileageFromHereBtn = (Button)findViewById(R.id.newMileageFromHereBtn);
		newMileageFromHereBtn.setText(R.string.newMileageFromHereBtn);
		newMileageFromHereBtn.setOnClickListener(this);
		
		newMileageReturnTripBtn = (Button)findViewById(R.id.newMileageReturnTripBtn);
		newMileageReturnTripBtn.setText(R.string.newMileageReturnTripBtn);
		newMileageReturnTripBtn.setOnClickListener(this);
		
		workflowButtonsLayout = (LinearLayout)findViewById(R.id.workflow_buttons_layout);
		refreshWorkflowActionButtons();		
		updateWorkflowView();
		
		// Any link load in the draft WebView counts as a click: it calls onBackPressed, which
		// saves, and returning true keeps the WebView from loading the URL.
		final WebView saveDraftLink = (WebView)findViewById(R.id.save_draft_link);
		saveDraftLink.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				log("saveDraftLink clicked");
				onBackPressed();
				return true;
			}
		});		
		initSaveDraftLink(saveDraftLink);
		
		// The amount is always derived from distance and rate, so a click on it only shows a
		// toast.
		amountEditText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ToastHelper.showToast(getApp(), R.string.mileage_amount_editing_notification);				
			}			
		});
	}//onCreate
	
	/**
	 * Fills the six custom field combo boxes with the default value for each index, replacing
	 * whatever text they held.
	 */
	private void initCustomFieldsForNewExpense()
	{
		final CustomFields cf = settings.getCustomFields();
		initialCF1Value = getDefaultCustomFieldValue(0);
		initialCF2Value = getDefaultCustomFieldValue(1);
		initialCF3Value = getDefaultCustomFieldValue(2);
		initialCF4Value = getDefaultCustomFieldValue(3);
		initialCF5Value = getDefaultCustomFieldValue(4);
		initialCF6Value = getDefaultCustomFieldValue(5);
		
		ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, initialCF1Value, cf.getField(0), 10012341);
		ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, initialCF2Value, cf.getField(1), 10012342);
		ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, initialCF3Value, cf.getField(2), 10012343);
		ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, initialCF4Value, cf.getField(3), 10012344);
		ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, initialCF5Value, cf.getField(4), 10012345);
		ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, initialCF6Value, cf.getField(5), 10012346);
	}
	
	/**
	 * When a custom category set arrives, the six custom field combo boxes are rebuilt with
	 * default values.
	 */
	@Override
	protected void onCustomCategorySetDownloaded()
	{
		super.onCustomCategorySetDownloaded();
		initCustomFieldsForNewExpense();
	}
	
	/**
	 * Reapplies the custom fields, date, flags, error messages and workflow state from the bundle,
	 * unless this instance saved the state itself.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		if(lastState != null)
		{
			log("onRestoreInstanceState: this not a real restore, so just do nothing");
		}		
		else
		{
			// The combo boxes are rebuilt with the saved trimmed values, not the initial ones, so
			// entries made before rotation are kept.
			final CustomFields cf = settings.getCustomFields();
			ComboBoxHelper.initCustomFieldComboBox(this, cf1Label, cf1TextView, cf1Button, savedInstanceState.getString(STATE_CUSTOM_FIELD_1_VALUE), cf.getField(0), 10012341);
			ComboBoxHelper.initCustomFieldComboBox(this, cf2Label, cf2TextView, cf2Button, savedInstanceState.getString(STATE_CUSTOM_FIELD_2_VALUE), cf.getField(1), 10012342);
			ComboBoxHelper.initCustomFieldComboBox(this, cf3Label, cf3TextView, cf3Button, savedInstanceState.getString(STATE_CUSTOM_FIELD_3_VALUE), cf.getField(2), 10012343);
			ComboBoxHelper.initCustomFieldComboBox(this, cf4Label, cf4TextView, cf4Button, savedInstanceState.getString(STATE_CUSTOM_FIELD_4_VALUE), cf.getField(3), 10012344);
			ComboBoxHelper.initCustomFieldComboBox(this, cf5Label, cf5TextView, cf5Button, savedInstanceState.getString(STATE_CUSTOM_FIELD_5_VALUE), cf.getField(4), 10012345);
			ComboBoxHelper.initCustomFieldComboBox(this, cf6Label, cf6TextView, cf6Button, savedInstanceState.getString(STATE_CUSTOM_FIELD_6_VALUE), cf.getField(5), 10012346);		
			
			datePicker.setText(savedInstanceState.getString(STATE_DATE_PICKER));
			mileageRateValidationErrMsg = savedInstanceState.getString(STATE_DIALOG_MSG_INVALID_RATE);
			distanceValidationErrMsg = savedInstanceState.getString(STATE_DIALOG_MSG_INVALID_DISTANCE);
			isDescriptionSetManually = savedInstanceState.getBoolean(STATE_IS_DESCRIPTION_SET_MANUALLY);
			isDescriptionEditTextDirty = savedInstanceState.getBoolean(STATE_IS_DESCRIPTION_VIEW_DIRTY);
			gpsFixGetterTaskStarted = savedInstanceState.getBoolean(STATE_GPS_FIX_GETTER_TASK_STARTED);
			addressDetectionErrMsg = savedInstanceState.getString(STATE_DIALOG_ADDRESS_DETECTION_ERR);
			distanceAutoDetectionErrMsg = 
				savedInstanceState.getString(STATE_DIALOG_DISTANCE_AUTO_DETECTION_ERR_ID);			
			isInEnableGPSDialog = savedInstanceState.getBoolean(STATE_IS_IN_ENABLE_GPS_DIALOG);
			initialDistMeasure = savedInstanceState.getInt(STATE_INITIAL_DIST_MEASURE);
			// The restored workflow state may differ from the one loaded in onCreate, so the
			// action buttons are rebuilt for it.
			workflowState = savedInstanceState.getInt(STATE_CURRENT_WORKFLOW_STATE);
			refreshWorkflowActionButtons();
		}
	}
	
	/**
	 * Saves the values the views do not keep on their own, and keeps a reference to the bundle in
	 * lastState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(STATE_CUSTOM_FIELD_1_VALUE, cf1TextView.getText().toString().trim());
		outState.putString(STATE_CUSTOM_FIELD_2_VALUE, cf2TextView.getText().toString().trim());
		outState.putString(STATE_CUSTOM_FIELD_3_VALUE, cf3TextView.getText().toString().trim());
		outState.putString(STATE_CUSTOM_FIELD_4_VALUE, cf4TextView.getText().toString().trim());
		outState.putString(STATE_CUSTOM_FIELD_5_VALUE, cf5TextView.getText().toString().trim());
		outState.putString(STATE_CUSTOM_FIELD_6_VALUE, cf6TextView.getText().toString().trim());
		outState.putString(STATE_DATE_PICKER, datePicker.getText().toString());
		outState.putString(STATE_DIALOG_MSG_INVALID_RATE, mileageRateValidationErrMsg);
		outState.putString(STATE_DIALOG_MSG_INVALID_DISTANCE, distanceValidationErrMsg);
		outState.putBoolean(STATE_IS_DESCRIPTION_SET_MANUALLY, isDescriptionSetManually);
		outState.putBoolean(STATE_IS_DESCRIPTION_VIEW_DIRTY, isDescriptionEditTextDirty);
		outState.putBoolean(STATE_GPS_FIX_GETTER_TASK_STARTED, gpsFixGetterTaskStarted);
		outState.putString(STATE_DIALOG_ADDRESS_DETECTION_ERR, addressDetectionErrMsg);
		outState.putString(STATE_DIALOG_DISTANCE_AUTO_DETECTION_ERR_ID, distanceAutoDetectionErrMsg);
		outState.putBoolean(STATE_IS_IN_ENABLE_GPS_DIALOG, isInEnableGPSDialog);	
		// Saved as the spinner position; onCreate reads it back both as the spinner selection and
		// as the measure id for the label.
		outState.putInt(STATE_DIST_MEASURE_SPINNER, distanceMeasureSpinner.getSelectedItemPosition());
		outState.putString(STATE_HOME_CURRENCY, homeCurrency);	
		outState.putInt(STATE_INITIAL_DIST_MEASURE, initialDistMeasure);
		outState.putInt(STATE_CURRENT_WORKFLOW_STATE, workflowState);
		
		lastState = outState;
		
	}//onSaveInstanceState	
	
	/**
	 * Attaches all watchers and listeners only after the fields hold their loaded or restored
	 * values. The focus listener's baseline is initialised from the current text.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		distanceMeasureSpinner.setOnItemSelectedListener(distanceMeasureSpinnerListener);
		mileageRateEditText.addTextChangedListener(mileageRateEditTextWatcher);
		distanceEditText.addTextChangedListener(distanceEditTextWatcher);
		startOdometerEditText.addTextChangedListener(odometerEditTextWatcher);
		endOdometerEditText.addTextChangedListener(odometerEditTextWatcher);
		descriptionEditText.addTextChangedListener(descriptionEditTextWatcher);
		fromToFocusListener.init(
				fromAddressEditText.getText().toString().trim(), 
				toAddressEditText.getText().toString().trim());
		fromAddressEditText.setOnFocusChangeListener(fromToFocusListener);
		toAddressEditText.setOnFocusChangeListener(fromToFocusListener);
		fromAddressEditText.setOnClickListener(fromToClickListener);
		toAddressEditText.setOnClickListener(fromToClickListener);
		
		// The automatic GPS lookup runs at most once per editor, and not while the enable-GPS
		// dialog is in use. An empty from field gets a from lookup; a filled from field with an
		// empty to field gets a to lookup; with both filled nothing starts.
		if(settings.isUseGPS())
		{
			if(!gpsFixGetterTaskStarted)
			{
				if(!isInEnableGPSDialog)
				{	
					final String from = fromAddressEditText.getText().toString();
					final String to = toAddressEditText.getText().toString();
					GPSFixGetterTask t = null;
					if(TextUtils.isEmpty(from))
					{
						t = new GPSFixGetterTask(new FromAddressDetectingTask());
					}
					else if(!TextUtils.isEmpty(from) && TextUtils.isEmpty(to))
					{
						t = new GPSFixGetterTask(new ToAddressDetectingTask()); 
					}
					// The task is stored before it starts so onDestroy can cancel it, and the flag
					// is set so later resumes do not start another one.
					if(t != null) { gpsFixGetterTask = t; t.execute(); gpsFixGetterTaskStarted = true; }
				}
			}
		}
	}
	
	/**
	 * Removes everything onResume attached, so each resume adds the same watchers and listeners
	 * once and never twice.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		distanceMeasureSpinner.setOnItemSelectedListener(null);
		mileageRateEditText.removeTextChangedListener(mileageRateEditTextWatcher);
		distanceEditText.removeTextChangedListener(distanceEditTextWatcher);
		descriptionEditText.removeTextChangedListener(descriptionEditTextWatcher);
		fromAddressEditText.setOnFocusChangeListener(null);
		fromAddressEditText.setOnClickListener(null);
		toAddressEditText.setOnFocusChangeListener(null);
		toAddressEditText.setOnClickListener(null);
		startOdometerEditText.removeTextChangedListener(odometerEditTextWatcher);
		endOdometerEditText.removeTextChangedListener(odometerEditTextWatcher);
	}
	
	/**
	 * Runs the GPS task's canceller, which cancels the wait and releases its wake and Wi-Fi locks
	 * if the task is still running.
	 */
	@Override
	protected void onDestroy()
	{
		final GPSFixGetterTask t = gpsFixGetterTask;
		if(t != null) { t.canceller.run(); }
		super.onDestroy();
	}
	
	/**
	 * The four error dialogs are built by AlertDialogHelper with only a title; their messages come
	 * from onPrepareDialog. Both location pickers share one builder form, and onPrepareDialog
	 * fills in the title and list.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		final Dialog dialog;
		if(id == DIALOG_INVALID_MILEAGE_RATE_ID)
		{
			dialog = AlertDialogHelper.getDialog((byte) 0, this, DIALOG_INVALID_MILEAGE_RATE_ID, R.string.dialog_invalid_mileage_rate_title,null);			
		}
		else if(id == DIALOG_INVALID_DISTANCE_ID)
		{
			dialog = AlertDialogHelper.getDialog((byte) 0, this, DIALOG_INVALID_DISTANCE_ID, R.string.dialog_invalid_distance_title,null);			
		}
		else if(id == DIALOG_ADDRESS_DETECTION_ERROR_ID)
		{
			dialog = AlertDialogHelper.getDialog((byte) 0, this, DIALOG_ADDRESS_DETECTION_ERROR_ID, getString(R.string.error),null);			
		}
		else if(id == DIALOG_DISTANCE_AUTO_DETECTION_ERROR_ID)
		{
			dialog = AlertDialogHelper.getDialog((byte) 0, this, DIALOG_DISTANCE_AUTO_DETECTION_ERROR_ID, getString(R.string.error),null);			
		}
		else if((id == DIALOG_SHOW_TO_LOCATIONS_ID) || (id == DIALOG_SHOW_FROM_LOCATIONS_ID))
		{
			// setItems with an empty array makes the dialog create the ListView that
			// onPrepareDialog later gets through getListView and fills.
			dialog = new AlertDialog.Builder(this).
			setTitle("stub").
			setNegativeButton(R.string.cancel, null).
			setItems(new String[0], null).
			create();
		}
		else if(id == DIALOG_ENABLE_GPS_ID)
		{				
			// Answering No or cancelling unchecks the GPS box, which turns GPS use off through the
			// checkbox listener, and clears the dialog flag.
			final Runnable noOrCancelHandler = new Runnable()
				{
					@Override
					public void run()
					{
						log("enable GPS dialog: dialog canceled or 'No' btn clicked");
						useGpsCheckBox.setChecked(false);
						isInEnableGPSDialog = false;
					}
				};
			
			// Answering Yes opens the location settings screen; onActivityResult then checks
			// whether a provider was enabled. If no settings screen can be found, the box is
			// unchecked only when still no provider is enabled.
			dialog = new AlertDialog.Builder(this)
			        .setMessage(R.string.enable_gps_dialog_msg)
			        .setCancelable(true)
			        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			        {
			            public void onClick(final DialogInterface dialog, final int id) 
			            {
			            	log("enable GPS dialog: yes btn clicked");
			            	try 
			            	{
			            		log("enable GPS dialog: going to start device Settings activity..");
				                final Intent i = new Intent(
				                		android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				                startActivityForResult(i, ENABLE_GPS_SATELLITES_REQUEST);
			                }
			            	catch (final ActivityNotFoundException e) 
			            	{
			                	log("enable GPS dialog: failed to start device Settings activity for GPS", e);
			                	if(!GPSLocator.getInstance(MileageEditorActivity.this).isAnyProviderEnabledOnDevice())
			                	{
			                		useGpsCheckBox.setChecked(false);
			                		isInEnableGPSDialog = false;
			                	}
			                }						        				        	
				    	}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                public void onClick(final DialogInterface dialog, final int id) {
		                	noOrCancelHandler.run();
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							noOrCancelHandler.run();
						}						
					}).create();
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Runs every time a dialog is shown, so each message and picker list reflects the current
	 * state, not the state when the dialog was first built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_INVALID_MILEAGE_RATE_ID)
		{
			((AlertDialog)dialog).setMessage(mileageRateValidationErrMsg);
		}
		else if(id == DIALOG_INVALID_DISTANCE_ID)
		{
			((AlertDialog)dialog).setMessage(distanceValidationErrMsg);
		}
		else if(id == DIALOG_ADDRESS_DETECTION_ERROR_ID)
		{
			((AlertDialog)dialog).setMessage(addressDetectionErrMsg);
		}
		else if(id == DIALOG_DISTANCE_AUTO_DETECTION_ERROR_ID)
		{
			((AlertDialog)dialog).setMessage(distanceAutoDetectionErrMsg);
		}
		else if((id == DIALOG_SHOW_TO_LOCATIONS_ID) || (id == DIALOG_SHOW_FROM_LOCATIONS_ID))
		{
			// The field whose text preselects a list entry and receives the choice.
			final AutoCompleteTextView textView = 
					(id == DIALOG_SHOW_FROM_LOCATIONS_ID) ? 
							fromAddressEditText : 
								toAddressEditText;
			
			final String currentValue = textView.getText().toString().trim();
			
			// Finds the entry to preselect: an exact match first, else the first entry that starts
			// with the current text. Example: text "Main" with ["", "Office", "Main St"] gives
			// index 2. An empty text matches a blank entry exactly, or else entry 0, since every
			// string starts with "".
			final List<String> items = settings.getMileageLocations().getValues();
			int index = items.indexOf(currentValue);
			
			if(index == -1)
			{
				for(String item : items)
				{
					if(item.startsWith(currentValue))
					{
						index = items.indexOf(item);
						break;
					}
				}
			}
			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
													this, android.R.layout.simple_list_item_1, items);
			final AlertDialog alertDialog = ((AlertDialog)dialog);
			
			alertDialog.setTitle(getString(
					R.string.select_item, 
					getString(id == DIALOG_SHOW_FROM_LOCATIONS_ID ?
							R.string.from_location_dropdown_label :
							R.string.to_location_dropdown_label)));
			
			final ListView listView = alertDialog.getListView();
			listView.setAdapter(adapter);		        
	        // This listener replaces the list's own item handling, so it dismisses the dialog
	        // itself.
	        listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// The baseline is captured before the field changes, so CalculateDistance
						// sees the chosen address as new.
						lastFromAddress = fromAddressEditText.getText().toString().trim();
						lastToAddress = toAddressEditText.getText().toString().trim();
						final String selectedItem = items.get(position);
						log("selected item = " + selectedItem);
						textView.setText(selectedItem);
						CalculateDistance();
						alertDialog.dismiss();
					}				
				});
	        // Scrolls the list to the matched entry; with no match the list starts at the top.
	        if(index != -1) { listView.setSelection(index); }
		}//if
	}//onPrepareDialog

    /**
     * onActivityResult runs before onResume, so a flag cleared here takes effect in the resume
     * that follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	log("onActivityResult");
    	if(requestCode == ENABLE_GPS_SATELLITES_REQUEST)
        {
    		log("going to check if user enabled any location provider usage..");
            // With still no provider enabled, the enable-GPS dialog is shown again; it keeps
            // coming back until a provider is on or the user answers No or cancels.
            if(!GPSLocator.getInstance(MileageEditorActivity.this).isAnyProviderEnabledOnDevice())
            {
            	showDialog(DIALOG_ENABLE_GPS_ID);
            }
            else
            {
            	isInEnableGPSDialog = false;
            }
        }
    	else if((requestCode == MAP_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null))
    	{
    		log("onActivityResult: we came back from MAP_REQUEST");
    		// Only a RESULT_OK map result with data gets here. The baseline is taken before the
    		// chosen address is written, so CalculateDistance sees a change.
    		lastFromAddress = fromAddressEditText.getText().toString().trim();
			lastToAddress = toAddressEditText.getText().toString().trim();
			final String address = data.getStringExtra("address");
			final boolean sourceIsFromField = data.getBooleanExtra(SOURCE_IS_FROM_FIELD, false);
			if(sourceIsFromField)
			{
				log("onActivityResult: going to update fromAddressEditText..");
				fromAddressEditText.setText(address);
			}
			else
			{
				log("onActivityResult: going to update toAddressEditText..");
				toAddressEditText.setText(address);
			}
			
			CalculateDistance();
    	}
    }
	
	/**
	 * Starts a DistanceDetectingTask only when every condition holds: the distance field is zero,
	 * the from or to text differs from the activity's baseline, neither text parses as a double,
	 * and both are non-empty. Example: from "12" and to "Main St" start nothing, because "12"
	 * parses. The baseline is not changed here; callers set it beforehand.
	 */
	private void CalculateDistance() 
	{			
	    // If distance already enter, then no reason to auto calculate
		if (NumberHelper.getDouble(distanceEditText)== 0.0)
		{
			final String from 	= fromAddressEditText.getText().toString().trim();
			final String to 	= toAddressEditText.getText().toString().trim();
			
			if((!from.equals(lastFromAddress)) || (!to.equals(lastToAddress)))
			{
				boolean fromIsNumber = true;
				boolean toIsNumber = true;
				
				try { Double.parseDouble(from); } catch(NumberFormatException e) { fromIsNumber = false; }
				try { Double.parseDouble(to); } catch(NumberFormatException e) { toIsNumber = false; }
				
				if((!fromIsNumber) && (!toIsNumber) && (from.length() > 0) && (to.length() > 0))
				{
					new DistanceDetectingTask(from, to).execute();
				}
			}
		}

	}//CalculateDistance	
	
	/**
	 * Handles the two "new mileage" buttons: saves, leaves the addresses in the application for
	 * the next editor's onCreate, and finishes. If the save fails the editor stays open.
	 */
	@Override
	public void onClick(View v)
	{
		log("onClick: entered");
		if((v == newMileageFromHereBtn) || (v == newMileageReturnTripBtn))
		{
			log("onClick: newMileageFromHereBtn clicked");			
			// With edits blocked the save is skipped altogether and the addresses are passed on
			// anyway.
			if(blockEdits || createOrUpdateExpense()) 
			{ 
				if(blockEdits)
				{
					log("onClick: edits are blocked for approved items");
					alertEditsAreBlocked();
					// Nothing was saved, but the list opens the next editor only on RESULT_OK.
					setResult(Activity.RESULT_OK);
				}
				// The current to address becomes the next editor's from address; the return-trip
				// button also passes the from address, which becomes the next editor's to address.
				getApp().setOldToMileage(toAddressEditText.getText().toString().trim());
				if(v == newMileageReturnTripBtn)
				{
					getApp().setOldFromMileage(fromAddressEditText.getText().toString().trim());
				}
				finish(); 
			}
		}
		else
		{
			log("onClick: smth uninterested for us was clicked");
		}
		log("onClick: passed");
	}	
	
	/**
	 * With edits blocked, nothing is saved and the activity finishes. Otherwise it finishes only
	 * if the save succeeds; on failure the editor stays open with its data.
	 */
	@Override
	public void onBackPressed()
	{
		log("onBackPressed: they hit the back arrow button");
		if(blockEdits)
		{
			log("onBackPressed: edits are blocked for approved items");
			alertEditsAreBlocked();
			log("onBackPressed: going to call super (it finishes the Activity)..");
			super.onBackPressed();
		}
		else
		{
			informItemIsBeingSaved();
			if(createOrUpdateExpense()) 
			{
				log("onBackPressed: going to call super (it finishes the Activity)..");
				super.onBackPressed();				
			}
		}
	}
	
	/**
	 * Returns true when the text parses as a double. Otherwise it returns true only if every
	 * character is a digit, allowing a leading sign when the text is longer than one character.
	 * Examples: "12.5" gives true, "12a" false and "-" false. An empty string gives true, because
	 * the loop has no character to reject.
	 */
	private static boolean isNumber(String str)
	{
		boolean passed = true;
		//try a floating point number first
		try { Double.parseDouble(str); } catch(Exception e)
		{
			//check for 'integer' itself and signs: +,-
			final char[] chars = str.toCharArray();
			final int strLen = chars.length;
			
			i_loop: for(int i = 0; i < strLen; i++)
			{
				final char c = chars[i];
				if(DIGITS.indexOf(c) == -1)
				{
					if((i == 0) && (strLen > 1) && ((c == '-') || (c == '+')))
					{
						continue i_loop;
					}
					passed = false;
					break i_loop;
				}
			}
			return passed;
		}
		return true;
	}	
	
	/**
	 * Saves in this order: custom field settings, the location list, the default measure, the last
	 * end odometer, then the database update or insert, then settings again. Returns true and sets
	 * RESULT_OK on success; returns false when the database cannot be opened or any step inside
	 * the database part throws.
	 */
	private boolean createOrUpdateExpense() 
	{
		log("createOrUpdateExpense: entered");
		
		final String newCustomField1Value = cf1TextView.getText().toString().trim();
		final String newCustomField2Value = cf2TextView.getText().toString().trim();
		final String newCustomField3Value = cf3TextView.getText().toString().trim();
		final String newCustomField4Value = cf4TextView.getText().toString().trim();
		final String newCustomField5Value = cf5TextView.getText().toString().trim();
		final String newCustomField6Value = cf6TextView.getText().toString().trim();
		
		// Each trimmed custom field value is passed to ComboBoxHelper with its field index, before
		// any database work.
		ComboBoxHelper.updateCustomFieldsSettings(settings, 0, newCustomField1Value);
		ComboBoxHelper.updateCustomFieldsSettings(settings, 1, newCustomField2Value);
		ComboBoxHelper.updateCustomFieldsSettings(settings, 2, newCustomField3Value);
		ComboBoxHelper.updateCustomFieldsSettings(settings, 3, newCustomField4Value);
		ComboBoxHelper.updateCustomFieldsSettings(settings, 4, newCustomField5Value);
		ComboBoxHelper.updateCustomFieldsSettings(settings, 5, newCustomField6Value);
		
		final String newFromAddress = fromAddressEditText.getText().toString().trim();
		final String newToAddress = toAddressEditText.getText().toString().trim();
		
		final double newStartOdometer = NumberHelper.getDouble(startOdometerEditText);
		final double newEndOdometer = NumberHelper.getDouble(endOdometerEditText);
		
		//update mileage locations database
		final MileageLocations mileageLocations = settings.getMileageLocations();
		// Each new address that is not numeric and not empty goes to the front of the saved list,
		// or to index 1 when the list starts with a blank entry so the blank stays first. Example:
		// ["", "Office"] plus "Home" gives ["", "Home", "Office"]. The to address is handled after
		// the from address, so it ends up ahead of it.
		final List<String> locValues = mileageLocations.getValues();		
		
		final String[] newLocations = new String[] { newFromAddress, newToAddress };
		for(String newLocation : newLocations)
		{
			if(!isNumber(newLocation))
			{
				if(!locValues.contains(newLocation) && (newLocation.length() != 0))
				{
					final int spaseIndex = locValues.indexOf(EMPTY);
					if(spaseIndex == 0)
					{
						locValues.add(1, newLocation); //add after the blank spot
					}
					else
					{
						locValues.add(0, newLocation); //add to the very beginning
					}
				}
			}
		}
		
		// The spinner position is used as the measure id; only a change from the measure shown at
		// start updates the default in settings.
		final int distanceMeasure = distanceMeasureSpinner.getSelectedItemPosition();
		if(initialDistMeasure != distanceMeasure)
		{
			//actually settings changed, so going to update default distance measure
			settings.setDistanceMeasure(distanceMeasure);
		}

		try
		{
			// Saved before the database work, so the next new expense starts its odometers from
			// this reading even if the database write fails.
			settings.setLastEndOdometer(newEndOdometer).save();
		}
		catch(Settings.SettingsNotSavedException e)
		{
			log("got error saving Settings", e);
		}
		
		final DBHelper dbHelper = new DBHelper(this);
		String newDescription;
		try
		{
			// Opened with true here, unlike the read-only load in onCreate.
			dbHelper.establishDb(true);
			if(!isNewExpense)
			{
				log("createOrUpdateExpense: this is NOT a new expense");
				boolean newIsDescriptionSetManually;
				// Typed text is kept once the user has edited the field or the stored expense
				// already had a typed description; otherwise the generated description is stored.
				if(isDescriptionEditTextDirty || isDescriptionSetManually)
				{
					newDescription = descriptionEditText.getText().toString().trim();
					newIsDescriptionSetManually = true;
				}
				else
				{
					newDescription = getAutoDescription();
					newIsDescriptionSetManually = false;
				}
				
				// The date on the button is converted back from list format to storage format
				// before it is compared or stored.
				final String newDate 	= DateStorageHelper.fromListToStorageFormat(settings.getDateFormatId(),datePicker.getText().toString());
				final String newStringAmount = amountEditText.getText().toString().trim();
				
				log("createOrUpdateExpense: newStringAmount = " + StringHelper.getForToString(newStringAmount));
				
				final double newAmount = NumberHelper.parseAmount(newStringAmount);
				
				log("createOrUpdateExpense: newAmount = " + NumberHelper.formatForEditor(newAmount));
				
				final double newMileageRate = NumberHelper.getDouble(mileageRateEditText);
				
				final double newDistance = NumberHelper.getDouble(distanceEditText);
				// The merchant field holds the formatted distance, and it is compared and stored
				// like any other field.
				final String newMerchant = NumberHelper.format(newDistance);
				
				// Reading, comparing and writing happen under the shared DBHelper lock, so no
				// other code holding that lock changes the expense between the read and the
				// update.
				synchronized(DBHelper.getLock())
				{
					final Expense expense = dbHelper.getExpense(expenseDbId); 
					
					final String oldDescription 			= expense.getDescription();
					final boolean oldIsDescriptionSetManually = expense.isDescriptionSetManually(); 
					final String oldDate					= expense.getDate();
					final double oldAmount					= expense.getAmount();
					
					
					log("createOrUpdateExpense: oldAmount = " + NumberHelper.formatForEditor(oldAmount));
					
					// The update is skipped only if every edited field, the workflow state and all
					// three server sync values match. Doubles are compared with ==. Example:
					// changing only the date, or only a workflow state change by
					// ChangeWorkflowStateTask, is enough to write the expense.
					if( (newDescription.equals(oldDescription)) &&
						(newIsDescriptionSetManually == oldIsDescriptionSetManually) &&
						TextUtils.equals(newMerchant, expense.getMerchant()) &&
						TextUtils.equals(oldDate,newDate) &&
						(oldAmount == newAmount) &&
						homeCurrency.equals(expense.getHomeCurrency()) &&
						(distanceMeasure == expense.getDistanceMeasure()) &&
						(newMileageRate == expense.getMileageRate()) &&
						(newDistance == expense.getDistance()) &&
						newFromAddress.equals( expense.getFromAddress() ) &&
						newToAddress.equals( expense.getToAddress() ) &&
						(newStartOdometer == expense.getStartOdometer()) &&
						(newEndOdometer == expense.getEndOdometer()) &&
						newCustomField1Value.equals( expense.getCustomField1Value() ) &&
						newCustomField2Value.equals( expense.getCustomField2Value() ) &&
						newCustomField3Value.equals( expense.getCustomField3Value() ) &&
						newCustomField4Value.equals( expense.getCustomField4Value() ) &&
						newCustomField5Value.equals( expense.getCustomField5Value() ) &&
						newCustomField6Value.equals( expense.getCustomField6Value() ) &&
						(workflowState == initialWorkflowState) &&
						TextUtils.equals(itemIdOnServer, initialItemIdOnServer) &&
						(isSyncedWithServer == initialIsSyncedWithServer) &&
						(syncedWithServerAt == initialSyncedWithServerAt)
						)
					{
						log("createOrUpdateExpense: no need to update DB, since nothing changed");
					}
					else 
					{
						expense.setMerchant(newMerchant);
						expense.setDate(newDate);
						expense.setDescription(newDescription);
						expense.setDescriptionSetManually(newIsDescriptionSetManually);
						expense.setAmount(newAmount);
						expense.setHomeCurrency(homeCurrency);
						expense.setDistanceMeasure(distanceMeasure);
						expense.setMileageRate(newMileageRate);
						// The rate becomes the new default in settings too, but only on this
						// update path; the settings.save below stores it.
						settings.setMileageRate(newMileageRate);
						expense.setDistance(newDistance);
						expense.setFromAddress(newFromAddress);
						expense.setToAddress(newToAddress);
						expense.setStartOdometer(newStartOdometer);
						expense.setEndOdometer(newEndOdometer);
						expense.setCustomField1Value(newCustomField1Value);
						expense.setCustomField2Value(newCustomField2Value);
						expense.setCustomField3Value(newCustomField3Value);
						expense.setCustomField4Value(newCustomField4Value);
						expense.setCustomField5Value(newCustomField5Value);
						expense.setCustomField6Value(newCustomField6Value);
						expense.setBusinessWorkflowState(workflowState);
						expense.setExpenseIdOnServer(itemIdOnServer);
						expense.setSyncedWithServer(isSyncedWithServer);
						expense.setSyncedWithServerAt(syncedWithServerAt);
						
						dbHelper.updateExpense(expense, null);
					}
				}
			}
			else
			{
				log("createOrUpdateExpense: this is a new expense");
				// A new expense gets every field from the views, plus the filer, a receipt reader
				// status of 0 and the time of day it was created.
				final Expense expense = new Expense();
				
				expense.setExpenseType(1);
				expense.setDate(DateStorageHelper.fromListToStorageFormat(settings.getDateFormatId(),datePicker.getText().toString()));
				
				// The amount is parsed from the amount field, which the watchers kept equal to the
				// validated distance times rate.
				expense.setAmount(NumberHelper.parseAmount(amountEditText));
				
				expense.setHomeCurrency(homeCurrency);
				expense.setDistanceMeasure(distanceMeasure);
				expense.setMileageRate(NumberHelper.getDouble(mileageRateEditText));
				settings.setMileageRate(NumberHelper.getDouble(mileageRateEditText));
				expense.setDistance(NumberHelper.getDouble(distanceEditText));			
				expense.setMerchant(NumberHelper.format(expense.getDistance()));
				
				expense.setFromAddress(newFromAddress);
				expense.setToAddress(newToAddress);
				expense.setStartOdometer(newStartOdometer);
				expense.setEndOdometer(newEndOdometer);
				expense.setCustomField1Value(newCustomField1Value);			
				expense.setCustomField2Value(newCustomField2Value);
				expense.setCustomField3Value(newCustomField3Value);
				expense.setCustomField4Value(newCustomField4Value);
				expense.setCustomField5Value(newCustomField5Value);
				expense.setCustomField6Value(newCustomField6Value);
				expense.setReceiptReaderStatus(0);			
				expense.setFiledby(filedBy);
				
				if(isDescriptionEditTextDirty || isDescriptionSetManually)
				{
					expense.setDescription(descriptionEditText.getText().toString().trim());
					expense.setDescriptionSetManually(true);
				}
				else
				{
					expense.setDescription(getAutoDescription());
					expense.setDescriptionSetManually(false);
				}
				
				expense.setBusinessWorkflowState(workflowState);
				expense.setExpenseIdOnServer(itemIdOnServer);
				expense.setSyncedWithServer(isSyncedWithServer);
				expense.setSyncedWithServerAt(syncedWithServerAt);
				
				// Milliseconds since the start of today, taken from the current time, not from the
				// chosen date.
				expense.setMillisSinceDayStart
				(
					DateHelper.getMillisSinceDayStart(System.currentTimeMillis())
				);
				
				synchronized(DBHelper.getLock())
				{
					final long newExpenseId = dbHelper.insertExpense(expense, null);
					// The new row id is stored in SyncLoopService.EDITOR_ITEM_ID while the
					// database lock is still held.
					SyncLoopService.EDITOR_ITEM_ID.set(newExpenseId);
				}
			}
			
			// Saves the default rate set above, which the settings save before the DB write missed.
			try
			{
				settings.save();
			}
			catch(Settings.SettingsNotSavedException e)
			{
				log("got error saving Settings", e);
			}
			
			// Callers check RESULT_OK; both the update and the insert path set it, including the
			// case where nothing changed.
			setResult(Activity.RESULT_OK);
			
			return true;
		}
		catch(DBHelper.EstablishDBException e)
		{
			log("createOrUpdateExpense: failed to establish Db", e);
			return false;
		}
		catch (Exception e) 
		{
			log("createOrUpdateExpense: failed to get expense from Db", e);
			return false;
		}		
		finally
		{
			// cleanup runs on success and on both failure paths.
			dbHelper.cleanup();
		}
		
	}//createOrUpdateExpense	
	
	/**
	 * Called through the workflow buttons and links. Blocked items only get the alert; otherwise
	 * the change runs in a background task.
	 */
	@Override
	public void changeItemWorkflowState(int targetState)
	{
		if(blockEdits)
		{
			log("changeItemWorkflowState: edits are blocked for approved items");
			alertEditsAreBlocked();
		}
		else
		{
			new ChangeWorkflowStateTask(targetState).execute();
		}		
	}
	
	/**
	 * Builds a snapshot Expense from the current fields. If AccelerateHelper says the server needs
	 * the item, it first creates it with addBlank and then sends it with edit, and then asks
	 * WorkflowStateHelper to change the state. onPostExecute copies any server id and sync values
	 * back into the activity and acts on the server's reply.
	 */
	private class ChangeWorkflowStateTask extends AsyncTask<Void, Void, ChangeWorkflowStateResult>
	{
		private static final String TAG = "SyviVo Expense: ChangeWorkflowStateTask";
		
		final Activity context = MileageEditorActivity.this;
		private final int targetState;
		private final Expense tmpItem = new Expense();
		private ProgressDialog progress;
		
		/**
		 * These flags are written in doInBackground and read in onPostExecute; AsyncTask makes the
		 * background writes visible on the UI thread.
		 */
		private boolean addedBlank;
		private boolean passedEdit;
		private boolean serverIdPresent;
		
		ChangeWorkflowStateTask(int targetState)
		{
			super();
			this.targetState = targetState;
		}
		
		@Override
		protected void onCancelled()
		{
			log("onCancelled: entered");
			progress.dismiss();
		}
		
		@Override
		protected void onPreExecute() 
		{
			log("onPreExecute: entered");			
			progress = new ProgressDialog(context);
			progress.setMessage(context.getString(R.string.workflow_state_change_progress_popup_msg));
			progress.setIndeterminate(true);
			// The progress dialog cannot be cancelled, so the user waits for the server round trip
			// to finish.
			progress.setCancelable(false);
			progress.show();
		}
		
		@Override
		protected ChangeWorkflowStateResult doInBackground(Void... noargs)
		{
			log("doInBackground: entered");
			ChangeWorkflowStateResult stateResult;
			
			if(MileageEditorActivity.this.isInternetAvailable())
			{
				// The snapshot is taken at the start of doInBackground, so later edits do not
				// reach the server in this request.
				collectItemData(tmpItem);
				
				try
				{
					// When needAdd is true, addBlank runs and then edit; a failure in either one
					// returns straight away with the error recorded. passedEdit is set only after
					// edit succeeds.
					if(AccelerateHelper.needAdd(tmpItem, context))
					{
						log("doInBackground: need to accelerate addBlank.php + edit.php");
						try
						{
							AccelerateHelper.addBlank(tmpItem, MileageEditorActivity.this.settings, context);
							addedBlank = true;
						}
						catch(AccelerateHelper.AddBlankException e)
						{
							stateResult = new ChangeWorkflowStateResult();
							stateResult.onAddBlankError(e.getCause());
							return stateResult;
						}
						
						try
						{
							AccelerateHelper.edit(tmpItem, MileageEditorActivity.this.settings, context);
							passedEdit = true;
						}
						catch(AccelerateHelper.EditItemException e)
						{
							stateResult = new ChangeWorkflowStateResult();
							stateResult.onEditItemError(e.getCause());
							return stateResult;
						}			
					}
					else
					{
						log("doInBackground: NO need to accelerate addBlank.php + edit.php");
					}
					
					// Once the accelerate step is passed or was not needed, the snapshot is taken
					// to carry the server id.
					serverIdPresent = true;
					
					// The state change request uses the snapshot's server id, which addBlank may
					// just have set.
					stateResult = WorkflowStateHelper.changeState
									(
										targetState,
										tmpItem.getExpenseIdOnServer(),
										MileageEditorActivity.this.settings
									);				
				}
				catch(AccelerateHelper.FatalAccelerateException e)
				{
					// A fatal accelerate error is recorded and shown as the general error toast in
					// onPostExecute.
					stateResult = new ChangeWorkflowStateResult();
					stateResult.onFatalAccelerateError(e.getCause());						
				}		
			}
			else
			{
				// Without a network connection no request is made, and the no-internet toast is
				// shown.
				stateResult = new ChangeWorkflowStateResult();
				stateResult.setNoInernet();
			}
			return stateResult;
			
		}//doInBackground
		
		@Override
		protected void onPostExecute(ChangeWorkflowStateResult result)
		{			
			log("onPostExecute: entered");
			progress.dismiss();
			
			// The server id is copied even when the state change itself failed, so a later save
			// keeps an id that addBlank just created.
			if(addedBlank || serverIdPresent)
			{
				log("onPostExecute: updating expense with server ID");
				MileageEditorActivity.this.itemIdOnServer = tmpItem.getExpenseIdOnServer();
			}
			
			// Sync values are taken from the snapshot only when edit succeeded, since only then
			// did the snapshot's sync values come from a server round trip.
			if(passedEdit)
			{
				log("onPostExecute: tracking new values for isSyncedWithServer/SyncedWithServerAt");
				MileageEditorActivity.this.isSyncedWithServer = tmpItem.isSyncedWithServer();
				MileageEditorActivity.this.syncedWithServerAt = tmpItem.getSyncedWithServerAt();
			}
			
			// A successful result still needs a ReturnCode of 0 from the response. An unparsable
			// code counts as -1, which gives the general error toast; a positive code shows the
			// server's UserMessage, or the general error toast if that cannot be read.
			if(result.isSuccess())
			{			
				final String response = result.getResponse();
				log("onPostExecute: got server response:\n" + response);
				int returnCode;
				
				try
				{
					returnCode = Integer.parseInt
					(
						ResponseParser.getSubElementValueFromResponse
						(
							response, 
							"ServerResponse", 
							"ReturnCode"
						)
					);
				}
				catch(NumberFormatException e)
				{
					log("onPostExecute: could not parse return code", e);
					returnCode = -1;
				}
				
				if(returnCode == 0)
				{
					int newState;
					try
					{
						newState = Integer.parseInt
						(
							ResponseParser.getSubElementValueFromResponse
							(
								response, 
								"ServerResponse", 
								"NewState"
							)
						);
					}
					catch(NumberFormatException e)
					{
						log("onPostExecute: could not parse NewState: " + e);
						newState = -1;
					}
					
					// Uses the server's NewState when it parses; otherwise it assumes the
					// requested target state. The view and buttons are refreshed right away.
					MileageEditorActivity.this.workflowState = (newState != -1) ? newState : targetState;
					MileageEditorActivity.this.updateWorkflowView();
					MileageEditorActivity.this.refreshWorkflowActionButtons();
					
					// If the response carries no URL to launch, onBackPressed saves the new state
					// and closes the editor.
					if(!MileageEditorActivity.this.processLaunchURL(response))
					{
						MileageEditorActivity.this.onBackPressed();
					}			
				}
				else if(returnCode > 0)
				{
					// A failure while reading UserMessage falls back to the general error toast.
					try
					{
						final String userMsg = ResponseParser.getSubElementValueFromResponse
						(
							response, 
							"ServerResponse",
							"UserMessage"
						);
						ToastHelper.showToast(context, userMsg);
					}
					catch(Exception e)
					{
						ToastHelper.showToast(context, MileageEditorActivity.this.getString(R.string.workflow_state_change_error_msg));
					}
				}
				else
				{
					ToastHelper.showToast(context, MileageEditorActivity.this.getString(R.string.workflow_state_change_error_msg));
				}
			}
			else
			{
				// A no-internet result, or an addBlank or edit error caused by
				// NoInternetException, shows the no-internet toast; every other failure shows the
				// general error toast.
				boolean noInternet = false;
				if(result.isNoInternet()) 
				{ 
					//actually there was no internet
					log("onPostExecute: there was no internet");
					noInternet = true; 
				}
				else if(result.isFatalAccelerateError())
				{
					log("onPostExecute: there was a FatalAccelerateError: " + result.getFatalAccelerateError());
				}
				else if(result.isNetworkingError())
				{
					final Throwable e = result.getNetworkingError();
					log("onPostExecute: there was networking error", e);
				}
				else if(result.isAddBlankError())
				{
					final Throwable e = result.getAddBlankError();
					log("onPostExecute: there was AddBlankError: " + e);
					if(e instanceof NoInternetException)
					{
						//actually there was no internet
						log("onPostExecute: actually there was no internet");
						noInternet = true;
					}
				}
				else if(result.isEditItemError())
				{
					final Throwable e = result.getEditItemError();
					log("onPostExecute: there was EditItemError: " + e);
					if(e instanceof NoInternetException)
					{
						//actually there was no internet
						log("onPostExecute: actually there was no internet");
						noInternet = true;
					}
				}
				
				int errorMessageStrId = R.string.workflow_state_change_error_msg;
				if(noInternet)
				{
					errorMessageStrId = R.string.workflow_state_change_no_internet_msg;
				}
				ToastHelper.showToast(context, MileageEditorActivity.this.getString(errorMessageStrId));	
			}
		}//onPostExecute
		
		/**
		 * Copies the current field values into item. The server id prefers the current value over
		 * the initial one; the synced flag is true if either value is true; the sync time is the
		 * later of the two. Example: initial sync time 0 and current 1500 give 1500.
		 */
		private void collectItemData(final Expense item)
		{
			log("collectItemData: entered");
			item.setExpenseType(1);
			item.setBusinessWorkflowState(MileageEditorActivity.this.workflowState);
			if(MileageEditorActivity.this.expenseDbId > 0L)
			{
				item.setId(MileageEditorActivity.this.expenseDbId);
			}
			// The current server id, when set, is written after the initial one and so replaces
			// it.
			if(!TextUtils.isEmpty(MileageEditorActivity.this.initialItemIdOnServer))
			{
				item.setExpenseIdOnServer(MileageEditorActivity.this.initialItemIdOnServer);
			}
			if(!TextUtils.isEmpty(MileageEditorActivity.this.itemIdOnServer))
			{
				item.setExpenseIdOnServer(MileageEditorActivity.this.itemIdOnServer);
			}
			if(MileageEditorActivity.this.initialIsSyncedWithServer || MileageEditorActivity.this.isSyncedWithServer)
			{
				item.setSyncedWithServer(true);
			}
			if((MileageEditorActivity.this.initialSyncedWithServerAt > 0L) || (MileageEditorActivity.this.syncedWithServerAt > 0L))
			{
				item.setSyncedWithServerAt(Math.max(MileageEditorActivity.this.initialSyncedWithServerAt, MileageEditorActivity.this.syncedWithServerAt));
			}
			item.setFiledby(MileageEditorActivity.this.filedBy);
			item.setAmount(NumberHelper.parseAmount(MileageEditorActivity.this.amountEditText));
			item.setHomeCurrency(MileageEditorActivity.this.homeCurrency);
			item.setDate(DateStorageHelper.fromListToStorageFormat(MileageEditorActivity.this.settings.getDateFormatId(), MileageEditorActivity.this.datePicker.getText().toString()));
			item.setFromAddress(MileageEditorActivity.this.fromAddressEditText.getText().toString().trim());
			item.setToAddress(MileageEditorActivity.this.toAddressEditText.getText().toString().trim());
			item.setStartOdometer(NumberHelper.getDouble(MileageEditorActivity.this.startOdometerEditText));
			item.setEndOdometer(NumberHelper.getDouble(MileageEditorActivity.this.endOdometerEditText));
			item.setDistance(NumberHelper.getDouble(MileageEditorActivity.this.distanceEditText));
			item.setDistanceMeasure(MileageEditorActivity.this.distanceMeasureSpinner.getSelectedItemPosition());
			item.setMileageRate(NumberHelper.getDouble(MileageEditorActivity.this.mileageRateEditText));
			item.setMerchant(NumberHelper.format(item.getDistance()));
			item.setReceiptReaderStatus(0);
			item.setCustomField1Value(MileageEditorActivity.this.cf1TextView.getText().toString().trim());
			item.setCustomField2Value(MileageEditorActivity.this.cf2TextView.getText().toString().trim());
			item.setCustomField3Value(MileageEditorActivity.this.cf3TextView.getText().toString().trim());
			item.setCustomField4Value(MileageEditorActivity.this.cf4TextView.getText().toString().trim());
			item.setCustomField5Value(MileageEditorActivity.this.cf5TextView.getText().toString().trim());
			item.setCustomField6Value(MileageEditorActivity.this.cf6TextView.getText().toString().trim());
			
			// Uses the same rule as createOrUpdateExpense to choose between typed and generated
			// description text.
			if(MileageEditorActivity.this.isDescriptionEditTextDirty || MileageEditorActivity.this.isDescriptionSetManually)
			{
				item.setDescription(MileageEditorActivity.this.descriptionEditText.getText().toString().trim());
				item.setDescriptionSetManually(true);
			}
			else
			{
				item.setDescription(MileageEditorActivity.this.getAutoDescription());
				item.setDescriptionSetManually(false);
			}
		}
		
		private void log(String msg) { Log.d(TAG, msg); }
		
		private void log(String msg, Throwable e) { Log.e(TAG, msg, e); }
		
	}//ChangeWorkflowStateTask
	
	private boolean isInternetAvailable()
	{
		return ConnectivityHelper.isAnyNetworkConnected(this);
	}
	
	/**
	 * Shows the current workflow state as text, using the workflow_value_pattern string.
	 */
	private void updateWorkflowView()
	{
		final String rawStateStr = Expense.getBusinessWorkflowStateStr(workflowState, this);
		final String workflowViewValue = getString(R.string.workflow_value_pattern, rawStateStr);
		workflow.setText(workflowViewValue);		
	}
	
	/**
	 * Clears the layout first, since it runs again after every state change. SUBMIT transitions
	 * become buttons; all other valid transitions are shown as links in one WebView, which is
	 * added only when there is at least one.
	 */
	private void refreshWorkflowActionButtons()
	{
		workflowButtonsLayout.removeAllViews();
		
		final Transition[] validTransitions = WorkflowStateHelper.getValidTransitions(settings, workflowState, filedBy);
		final List<Transition> webLinkTransitions = new ArrayList<Transition>(validTransitions.length);
		
		for(Transition transition : validTransitions)
		{
			if(transition.action == Action.SUBMIT)
			{
				workflowButtonsLayout.addView(WorkflowStateHelper.getButton(this, transition, this));
			}
			else
			{
				webLinkTransitions.add(transition);
			}
		}
		
		if(!webLinkTransitions.isEmpty())
		{
			final WebView linksView = new WebView(this);
			workflowButtonsLayout.addView(linksView);
			WorkflowStateHelper.initLinksView(this, linksView, webLinkTransitions, this);
		}
	}	
	
	/**
	 * Builds the rate label from the currency code and the unit name for the given measure id.
	 */
	private String getMileageRateLabel(String homeCurrency, int distanceMeasure)
	{
		return getString
		(
			R.string.mileage_rate_expense_editor_label, 
			homeCurrency,
			MileageMeasure.getNameById(distanceMeasure, this)
		);
	}
	
	/**
	 * Works like DistanceWatcher but for the rate field: it validates with true as the last
	 * argument, updates the amount and description, or shows the rate error and reverts the field.
	 */
	private class MileageRateWatcher implements TextWatcher
	{
		private String lastValue;
		
		@Override
		public void afterTextChanged(Editable s)
		{
			final double mileageRate = NumberHelper.getDouble(s.toString());
			final MileageEditorValidationResult validationResult =
				MileageEditorValidator.validate(MileageEditorActivity.this, mileageRate, getDistance(), true);
			if(validationResult.isValid())
			{
				final double amount = validationResult.getAmount();
				amountEditText.setText(amount != 0.0 ? NumberHelper.formatForEditor(amount) : EMPTY);
				updateDescription();
			}
			else
			{
				mileageRateValidationErrMsg = validationResult.getErrMessage(); 
				showDialog(DIALOG_INVALID_MILEAGE_RATE_ID);
				// The watcher is still attached, so the reverted text passes through
				// afterTextChanged again and is validated.
				mileageRateEditText.setText(lastValue);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			lastValue = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}
		
	}//MileageRateWatcher	
	
	private double getDistance()
	{
		return NumberHelper.getDouble(distanceEditText);
	}
	
	private double getMileageRate() 
	{
		return NumberHelper.getDouble(mileageRateEditText);
	}
	
	/**
	 * Writes the generated description only while the user has not typed one; its setText is not
	 * counted as an edit by DescriptionWatcher.
	 */
	private void updateDescription()
	{
		if(!isDescriptionEditTextDirty && !isDescriptionSetManually) 
		{
			descriptionEditText.setText(getAutoDescription());
		}
	}
	
	/**
	 * Derives the distance as end minus start odometer, rounded to three places, e.g. start
	 * 12345.6 and end 12400 give 54.4 (not 54.399999999999636). The same instance watches both
	 * odometer fields.
	 */
	private class OdometerFieldsWatcher implements TextWatcher
	{
		private static final String TAG = "SyviVo Expense: OdometerFieldsWatcher";

		@Override
		public void afterTextChanged(Editable s)
		{
			final String startOdometer = startOdometerEditText.getText().toString().trim();
			final String endOdometer = endOdometerEditText.getText().toString().trim();
			// Either field may be empty and then counts as 0. An unparsable field leaves the
			// distance unchanged, because the exception is caught and nothing is set.
			try
			{
				final double from = (startOdometer.length() == 0) ? 0.0 : Double.parseDouble(startOdometer);
				final double to = (endOdometer.length() == 0) ? 0.0 : Double.parseDouble(endOdometer);
				final double dist = NumberHelper.roundMiles(to - from);
				
				// A difference of zero or less clears the distance field. Example: start 12400 and
				// end 12345.6 give a negative value, so the field is cleared.
				final String distanceStr = (dist > 0.0d) ? NumberHelper.format(dist) : EMPTY;
				Log.d(TAG, "afterTextChanged: going to set distanceEditText with \"" + distanceStr + "\"");
				// Setting the distance fires DistanceWatcher, which validates it and updates the
				// amount and description.
				distanceEditText.setText(distanceStr);				
			}
			catch(NumberFormatException e)
			{						
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
		
	}//OdometerFieldsWatcher
	
	/**
	 * Sends the chosen field's trimmed text and which field it is to MapAddressActivity;
	 * onActivityResult writes the returned address into that field.
	 */
	public void openMap(final View v) 
	{
		log("openMap: entered");
		final Intent mapIntent = new Intent(this, MapAddressActivity.class);

		if(v == fromAddressEditText)
		{
			final String lastFromAddress = fromAddressEditText.getText().toString().trim();
			log("openMap: source - fromAddressEditText, lastFromAddress = \"" + lastFromAddress + "\"");
			mapIntent.putExtra("address",lastFromAddress);
			mapIntent.putExtra(SOURCE_IS_FROM_FIELD, true);
		}
		else if(v == toAddressEditText)
		{
			final String lastToAddress = toAddressEditText.getText().toString().trim();
			log("openMap: source - toAddressEditText, lastToAddress = \"" + lastToAddress + "\"");
			mapIntent.putExtra("address",lastToAddress);
			mapIntent.putExtra(SOURCE_IS_FROM_FIELD, false);
		}
		// The title extra is sent in every case, including when v is neither address field, and
		// then no address extra is sent.
		mapIntent.putExtra("title", getString(R.string.address_label_with_instructions));
		startActivityForResult(mapIntent, MAP_REQUEST);
	}
	
	/**
	 * Builds the description from the distance, the unit name, the rate and the currency; the unit
	 * name is passed twice to the format string.
	 */
	private String getAutoDescription()
	{
		final String distanceUnit = MileageMeasure.getNameById
										(
											distanceMeasureSpinner.getSelectedItemPosition(),
											this
										); 
		return getString
		(
			R.string.mileage_auto_description, 
			NumberHelper.format(getDistance()),
			distanceUnit,
			NumberHelper.format(getMileageRate()),
			homeCurrency,
			distanceUnit
		);
	}
	
	/**
	 * Created by a click or by onResume and wrapped in a GPSFixGetterTask, which calls process()
	 * with coordinates on the UI thread. It decodes those coordinates into an address off the UI
	 * thread, fills the from field, and may chain distance detection. Like any AsyncTask it can
	 * execute only once.
	 */
	private final class FromAddressDetectingTask extends AsyncTask<Void, Void, AddressDetectorTaskResult>
		implements IAddressDetector
	{		
		private static final String TAG = "SyviVo Expense: FromAddressDetectingTask";
		/**
		 * Set by process() just before execute(), so doInBackground reads the value that process()
		 * stored.
		 */
		private GPSCoordinates coordinates;
		private ProgressDialog progress;
		private final WifiLock wifiLock;
		private final WakeLock wakeLock;
		
		//written in doInBackground(), read by the progress popup canceller
		private volatile boolean doInBgPassed = false;
		
		/**
		 * The locks are created in the constructor but acquired only in onPreExecute; they are
		 * released by the canceller or in onPostExecute.
		 */
		FromAddressDetectingTask()
		{
			wakeLock = MileageEditorActivity.this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FromAddressDetectingTaskWakeLock");
			wakeLock.setReferenceCounted(false);
			wifiLock = MileageEditorActivity.this.wm.createWifiLock("FromAddressDetectingTaskWifiLock");
			wifiLock.setReferenceCounted(false);
		}
		
		@Override
		public void process(GPSCoordinates coordinates)
		{
			this.coordinates = coordinates;
			// Starts the task from GPSFixGetterTask's onPostExecute, which runs on the UI thread
			// as execute() requires.
			execute();
		}
		
		@Override
		protected void onCancelled()
		{
			log("onCancelled: entered");
		}
		
		@Override
		protected void onPreExecute() 
		{
			log("onPreExecute: entered, going to show progress popup..");
			progress = new ProgressDialog(MileageEditorActivity.this);		
			progress.setMessage(MileageEditorActivity.this.getString(R.string.from_address_detecting_task_progress_popup_msg));			
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			
			// The canceller does nothing once doInBackground has finished, so a result already
			// computed is still delivered to onPostExecute. The same holds if the task is already
			// cancelled or finished.
			final Runnable canceller = new Runnable()
			{
				@Override
				public void run()
				{
					final FromAddressDetectingTask t = FromAddressDetectingTask.this;
					if(	(!t.isCancelled()) 				&&
						(!FromAddressDetectingTask.this.doInBgPassed) && 
						(t.getStatus() != Status.FINISHED)
						)
					{
						// cancel(true) may interrupt the address decoding thread, and the locks
						// are freed here because onPostExecute will not run.
						t.cancel(true);
						if(wakeLock.isHeld()) { wakeLock.release(); }
						if(wifiLock.isHeld()) { wifiLock.release(); }
					}
				}				
			};
			
			progress.setButton(
					ProgressDialog.BUTTON_NEUTRAL, 
					MileageEditorActivity.this.getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							log("inside ProgressDialog.OnCancelListener");
							canceller.run();
						}						
					});
			
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						log("inside ProgressDialog.OnCancelListener");
						canceller.run();
					}
				});			
			
			wakeLock.acquire();
			wifiLock.acquire();
			progress.show();
		}
		
		@Override
		protected final AddressDetectorTaskResult doInBackground(Void... noargs) 
		{
			try
			{
				log("doInBackground: entered");			
				// Missing coordinates are turned into an error result with the
				// gps_coordinates_not_found text, like any other failure.
				if(coordinates == null)
				{
					throw new IllegalStateException(MileageEditorActivity.this.getString(R.string.gps_coordinates_not_found));
				}			
				final DecodedAddress address = AddressDecoder.decode(coordinates, MileageEditorActivity.this.settings, MileageEditorActivity.this);
				return new AddressDetectorTaskResult(address);
			}
			catch(Throwable e)
			{
				// Every failure, including Errors, is turned into an error result so that
				// onPostExecute can show it.
				log("doInBackground: got error", e);
				return new AddressDetectorTaskResult(e);
			}
			finally
			{
				// Set whether decoding succeeded or failed, so the canceller stops acting from
				// this point on.
				doInBgPassed = true;
			}
		}		

		@Override
		protected final void onPostExecute(final AddressDetectorTaskResult result) 
		{
			log("onPostExecute: entered with " + result);
			try
			{
				progress.dismiss();
				
				// The focus listener's baseline is reset before the field text is changed, so a
				// later focus loss does not run distance detection again for the detected address.
				final Runnable addressSetter = new Runnable()
				{
					@Override
					public void run()
					{
						final String fromAddress = result.getDecodedAddress().getAddress();
						fromToFocusListener.resetFromAddress(fromAddress);
						fromAddressEditText.setText(fromAddress);
						gpsAlreadyDetected = true;
					}
				};
				
				final Runnable focusRequester = new Runnable()
				{
					@Override
					public void run()
					{
					}
				};
				
				// The distance task is built from the detected address and the current to text,
				// and runs only when both are non-empty. It runs directly, without
				// CalculateDistance's checks on the distance field, the baseline or numeric text.
				DistanceDetectingTask distanceTask = null;
				if(result.isSuccess())
				{
					final String from = result.getDecodedAddress().getAddress();
					final String to = toAddressEditText.getText().toString().trim();
					if((TextUtils.isEmpty(to)) || (TextUtils.isEmpty(from)))
					{
						log("either 'from' or 'to' address is blank, so do not start distance detection");
					}
					else
					{
						distanceTask = new DistanceDetectingTask(from, to);
					}
				}				
				else
				{
					//process error case
					final Throwable e = result.getError();
					// Address decoder errors give their own message; any other error is shown as
					// its toString in parentheses.
					final String s = (e instanceof AddressDecoderException) ? 
										((AddressDecoderException)e).getMessage(MileageEditorActivity.this) : 
											"(" + e + ")";
					addressDetectionErrMsg = getString(R.string.dialog_from_address_detection_error, s);
					showDialog(DIALOG_ADDRESS_DETECTION_ERROR_ID);
				}
				
				// The address is written before the distance task starts, so the field already
				// shows the detected address while the distance popup is visible.
				if(result.isSuccess())
				{
					addressSetter.run();
					if(distanceTask != null)
					{
						distanceTask.execute();
					}
					else
					{
						focusRequester.run();
					}
				}
				else
				{
					focusRequester.run();
				}
			}
			finally
			{
				if(wakeLock.isHeld()) { wakeLock.release(); }
				if(wifiLock.isHeld()) { wifiLock.release(); }
			}
		}
		
		private void log(final String msg) { Log.d(TAG, msg); }
		
		private void log(final String msg, final Throwable t) { Log.e(TAG, msg, t); }
		
	}//FromAddressDetectingTask
	
	/**
	 * Works like FromAddressDetectingTask, but fills the to field, resets the to baseline and
	 * pairs the detected address with the current from text for distance detection.
	 */
	private final class ToAddressDetectingTask extends AsyncTask<Void, Void, AddressDetectorTaskResult>
		implements IAddressDetector
	{		
		private static final String TAG = "SyviVo Expense: ToAddressDetectingTask";
		private GPSCoordinates coordinates;
		private ProgressDialog progress;
		private final WifiLock wifiLock;
		private final WakeLock wakeLock;
		
		//written in doInBackground(), read by the progress popup canceller
		private volatile boolean doInBgPassed = false;
		
		ToAddressDetectingTask()
		{
			wakeLock = MileageEditorActivity.this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ToAddressDetectingTaskWakeLock");
			wakeLock.setReferenceCounted(false);
			wifiLock = MileageEditorActivity.this.wm.createWifiLock("ToAddressDetectingTaskWifiLock");
			wifiLock.setReferenceCounted(false);
		}
		
		/**
		 * Stores the coordinates and starts this task; it is called from the UI thread by
		 * GPSFixGetterTask.
		 */
		@Override
		public void process(GPSCoordinates coordinates)
		{
			this.coordinates = coordinates;
			execute();
		}
		
		@Override
		protected void onCancelled()
		{
			log("onCancelled: entered");
		}
		
		@Override
		protected void onPreExecute() 
		{
			log("onPreExecute: entered, going to show progress popup..");
			progress = new ProgressDialog(MileageEditorActivity.this);		
			progress.setMessage(MileageEditorActivity.this.getString(R.string.to_address_detecting_task_progress_popup_msg));			
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			
			// The canceller has the same guards as the from task: it acts only before
			// doInBackground has finished.
			final Runnable canceller = new Runnable()
			{
				@Override
				public void run()
				{
					final ToAddressDetectingTask t = ToAddressDetectingTask.this;
					if(	(!t.isCancelled()) 				&&
						(!ToAddressDetectingTask.this.doInBgPassed) && 
						(t.getStatus() != Status.FINISHED)
						)
					{
						t.cancel(true);
						if(wakeLock.isHeld()) { wakeLock.release(); }
						if(wifiLock.isHeld()) { wifiLock.release(); }
					}
				}				
			};
			
			progress.setButton(
					ProgressDialog.BUTTON_NEUTRAL, 
					MileageEditorActivity.this.getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							log("inside ProgressDialog.OnCancelListener");
							canceller.run();
						}						
					});
			
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						log("inside ProgressDialog.OnCancelListener");
						canceller.run();
					}
				});			
			
			wakeLock.acquire();
			wifiLock.acquire();
			progress.show();
		}
		
		@Override
		protected final AddressDetectorTaskResult doInBackground(Void... noargs) 
		{
			try
			{
				log("doInBackground: entered");			
				if(coordinates == null)
				{
					throw new IllegalStateException(MileageEditorActivity.this.getString(R.string.gps_coordinates_not_found));
				}			
				final DecodedAddress address = AddressDecoder.decode(coordinates, MileageEditorActivity.this.settings, MileageEditorActivity.this);
				return new AddressDetectorTaskResult(address);
			}
			catch(Throwable e)
			{
				log("doInBackground: got error", e);
				return new AddressDetectorTaskResult(e);
			}
			finally
			{
				doInBgPassed = true;
			}
		}		

		@Override
		protected final void onPostExecute(final AddressDetectorTaskResult result) 
		{
			log("onPostExecute: entered with " + result);
			try
			{
				progress.dismiss();
				
				final Runnable addressSetter = new Runnable()
				{
					@Override
					public void run()
					{
						final String toAddress = result.getDecodedAddress().getAddress();
						fromToFocusListener.resetToAddress(toAddress);
						toAddressEditText.setText(toAddress);
						gpsAlreadyDetected = true;
					}
				};
				
				final Runnable focusRequester = new Runnable()
				{
					@Override
					public void run()
					{
					}
				};
				
				DistanceDetectingTask distanceTask = null;
				if(result.isSuccess())
				{
					// Here the from text is read from the field and the detected address is used
					// as the destination.
					final String from = fromAddressEditText.getText().toString().trim();
					final String to = result.getDecodedAddress().getAddress();
					if((TextUtils.isEmpty(from)) || (TextUtils.isEmpty(to)))
					{
						log("either 'from' or 'to' address is blank, so do not start distance detection");
					}
					else
					{
						distanceTask = new DistanceDetectingTask(from, to);
					}
				}				
				else
				{
					//process error case
					final Throwable e = result.getError();
					final String s = (e instanceof AddressDecoderException) ? 
										((AddressDecoderException)e).getMessage(MileageEditorActivity.this) : 
											"(" + e + ")";
					addressDetectionErrMsg = getString(R.string.dialog_to_address_detection_error, s);
					showDialog(DIALOG_ADDRESS_DETECTION_ERROR_ID);
				}
				
				if(result.isSuccess())
				{
					addressSetter.run();
					if(distanceTask != null)
					{
						distanceTask.execute();
					}
					else
					{
						focusRequester.run();
					}
				}
				else
				{
					focusRequester.run();
				}
			}
			finally
			{
				if(wakeLock.isHeld()) { wakeLock.release(); }
				if(wifiLock.isHeld()) { wifiLock.release(); }
			}
		}
		
		private void log(final String msg) { Log.d(TAG, msg); }
		
		private void log(final String msg, final Throwable t) { Log.e(TAG, msg, t); }
		
	}//ToAddressDetectingTask	
	
	/**
	 * Requests the distance between two address strings over HTTP, parses it with DistanceParser,
	 * converts it to miles when the spinner's measure is miles, and writes it into the distance
	 * field. Every failure becomes an error result that onPostExecute shows in a dialog.
	 */
	private final class DistanceDetectingTask extends AsyncTask<Void, Void, DistanceDetectingTaskResult>
	{
		private static final String TAG = "SyviVo Expense: DistanceDetectingTask";
		private static final String FROM = "from: ";
		private static final String TO = " to: ";
		private static final String Q = "q";
		
		private final String from;
		private final String to;
		private ProgressDialog progress;
		private final WakeLock wakeLock;
		private final WifiLock wifiLock;
		
		//written in doInBackground(), read by the progress popup canceller
		private volatile boolean doInBgPassed = false;
		
		/**
		 * from and to are the trimmed address texts given by the caller; they are fixed for the
		 * life of the task.
		 */
		DistanceDetectingTask(String from, String to)
		{
			this.from = from;
			this.to = to;
			wakeLock = MileageEditorActivity.this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DistanceDetectingTaskWakeLock");
			wakeLock.setReferenceCounted(false);
			wifiLock = MileageEditorActivity.this.wm.createWifiLock("DistanceDetectingTaskWifiLock");
			wifiLock.setReferenceCounted(false);
		}
		
		@Override
		protected void onCancelled()
		{
			log("onCancelled: entered");			
		}
		
		@Override
		protected void onPreExecute() 
		{
			log("onPreExecute: entered");
			progress = new ProgressDialog(MileageEditorActivity.this);		
			progress.setMessage(MileageEditorActivity.this.getString(R.string.distance_detecting_task_progress_popup_msg));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			
			// The canceller has the same guards as in the address tasks; cancel(true) may
			// interrupt the HTTP request while doInBackground is still running.
			final Runnable canceller = new Runnable()
			{
				@Override
				public void run()
				{
					final DistanceDetectingTask t = DistanceDetectingTask.this;
					if(	(!t.isCancelled()) && 
						(!DistanceDetectingTask.this.doInBgPassed) && 
						(t.getStatus() != Status.FINISHED)
						)
					{
						t.cancel(true);
						if(wakeLock.isHeld()) { wakeLock.release(); }
						if(wifiLock.isHeld()) { wifiLock.release(); }
					}
				}				
			};
			
			progress.setButton(
					ProgressDialog.BUTTON_NEUTRAL, 
					MileageEditorActivity.this.getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							log("inside ProgressDialog.OnCancelListener");
							canceller.run();
						}						
					});
			
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						log("inside ProgressDialog.OnCancelListener");
						canceller.run();
					}
				});			
			
			wakeLock.acquire();
			wifiLock.acquire();
			progress.show();
		}
		
		/**
		 * Turns each failure into a DistanceDetectingTaskException result: a request failure gives
		 * the exception's string; an empty body gives the blank-response text; a parser exception
		 * gives its own localized message; any other parse failure gives the unable-to-parse text.
		 */
		@Override
		protected DistanceDetectingTaskResult doInBackground(final Void... noargs) 
		{
			try
			{
				log("doInBackground: entered");
				
				final String response;
				try
				{
					response = request();
				}
				catch(Exception e)
				{
					log("doInBackground: got error getting response", e);
					return new DistanceDetectingTaskResult
										 (
											new DistanceDetectingTaskException
													(e.toString())
										 );
				}
				
				// An empty body counts as a failure even with HTTP status 200.
				if(TextUtils.isEmpty(response))
				{
					return new DistanceDetectingTaskResult
									 (
										new DistanceDetectingTaskException
												(
													MileageEditorActivity.this.getString
														(R.string.distance_detecting_task_exception_blank_response)
												)
									 );
				}
				
				final double distance;
				try
				{
					distance = DistanceParser.parse(response);				
				}
				catch(DistanceParserException e)
				{
					return new DistanceDetectingTaskResult
					 (
						new DistanceDetectingTaskException
								(e.getMessage(MileageEditorActivity.this))
					);
				}
				catch(Exception e)
				{
					log("failed to parse distance: " + e);
					return new DistanceDetectingTaskResult
								 (
									new DistanceDetectingTaskException
											(
												MileageEditorActivity.this.getString
												(
													R.string.distance_detecting_task_exception_unable_to_parse_response
												)
											)
								 );
					
				}
				
				return new DistanceDetectingTaskResult(distance);
			}
			catch(Throwable e)
			{
				// The outer catch turns anything the inner handlers let through into an error
				// result.
				log("doInBackground: got error: " + e);
				return new DistanceDetectingTaskResult(e);
			}
			finally
			{
				doInBgPassed = true;
			}
		}
		
		@Override
		protected void onPostExecute(final DistanceDetectingTaskResult result) 
		{
			log("onPostExecute: entered with " + result); 
			try
			{
				progress.dismiss();
				
				// The distance is read before the success check, but it is written to the field
				// only on success.
				double distance = result.getDistance();
				
				if(result.isSuccess())
				{
					//fix distance measure units
					if(MileageMeasure.isMile(distanceMeasureSpinner.getSelectedItemPosition()))
					{
						// The parsed distance is treated as kilometres and divided by 1.609344 for
						// miles, then rounded by roundMiles. Example: 16.09344 km gives 10 miles.
						distance = NumberHelper.roundMiles(distance/1.609344d);
						log("onPostExecute: distanceMeasure is mile, fixed distance = " + distance);
					}
					else
					{
						log("onPostExecute: distanceMeasure is km");
					}
				}
				else
				{
					final Throwable e = result.getError();
					// A DistanceDetectingTaskException shows its message; any other error is shown
					// as its toString in parentheses.
					final String s = (e instanceof DistanceDetectingTaskException) ? 
							((DistanceDetectingTaskException)e).getMessage() :
								"(" + e + ")";					
					distanceAutoDetectionErrMsg = MileageEditorActivity.this.getString
						(R.string.distance_detecting_task_err_msg, s);
					showDialog(DIALOG_DISTANCE_AUTO_DETECTION_ERROR_ID);
				}
				
				final double finalDistance = distance;
				
				// The field is written only when the value differs. Writing it fires
				// DistanceWatcher, which validates the distance and updates the amount and
				// description. A zero distance clears the field.
				final Runnable distanceSetter = new Runnable()
				{
					@Override
					public void run()
					{
						if(NumberHelper.getDouble(distanceEditText) != finalDistance)
						{
							distanceEditText.setText(finalDistance != 0.0 ? NumberHelper.format(finalDistance) : EMPTY);						
						}
					}
				};
				
				// Focus moves to the distance field on success and on failure alike, so the user
				// can check or type the value.
				final Runnable focusRequester = new Runnable()
				{
					@Override
					public void run()
					{
						distanceEditText.requestFocus();
					}
				};
				
				if(result.isSuccess())
				{
					distanceSetter.run();
				}
				
				focusRequester.run();
			}
			finally
			{
				// The locks are released in finally, even if updating the views throws.
				if(wakeLock.isHeld()) { wakeLock.release(); }
				if(wifiLock.isHeld()) { wifiLock.release(); }
			}
		}
		
		/**
		 * Builds the query with Uri.Builder, which encodes each value; for example from "A B" and
		 * to "C" give "?origins=A%20B&destinations=C&sensor=false". The query is appended to the
		 * distance URL from URLProvider. Any status other than 200 raises an IOException; the body
		 * is decoded as UTF-8, and the client is closed in finally.
		 */
		private String request() throws Exception
		{
			log("request: entered");
			
			log("request: from = " + StringHelper.getForToString(from) +
					", to = " + StringHelper.getForToString(to));
			
			HttpClient  httpclient     = null;
			try
			{
				final Uri.Builder paramBuilder = new Uri.Builder();
				paramBuilder.appendQueryParameter("origins", from);
				paramBuilder.appendQueryParameter("destinations", to);
				paramBuilder.appendQueryParameter("sensor", "false");
				
				// The base URL is taken from URLProvider with the current settings and comes
				// before the query string.
				final String url = 
					URLProvider.getGoogleDistanceDetectionURL(settings) + 
						paramBuilder.toString();
				
				log("request: url = " + url);
				
				HttpGet request = new HttpGet(url);
				
				httpclient = new DefaultHttpClient();			
				
				// The connectivity check runs after the client is created, so the finally block
				// closes the client even when no network is available.
				if(!isInternetAvailable())
				{
					throw new DistanceDetectingTaskException
						(MileageEditorActivity.this.getString(R.string.distance_detecting_task_exception_internet_is_not_available));
				}
				
				//try retrieving the string with one simple call
				HttpResponse response;
				try
				{
					response = httpclient.execute(request);
				}		
				catch(Exception e)  
				{
					log("request: got error trying to execute request", e);
					throw e;
				}
			
				//if all was ok with the call the status code is 200
				int statusCode = response.getStatusLine().getStatusCode();
				// A non-200 status is turned into an IOException carrying the status code, which
				// doInBackground reports as an error result.
				if (statusCode != HttpStatus.SC_OK)
				{
					log("getAddressStr: got unexpected status code: " +
							statusCode);
					throw new IOException("got unexpected HTTP response code: " + statusCode);
				}
				
				//get the message automatically converted to the string
				final HttpEntity entity = response.getEntity();
		        // The whole response body is read into one string as UTF-8 and handed to
		        // DistanceParser by doInBackground.
		        final String responseString = EntityUtils.toString(entity, "UTF-8");
		        log("request: response received:\n" + responseString);
		        return responseString;				
			}
			catch (Exception e)
			{   
				// Failures are logged and rethrown unchanged; doInBackground turns them into an
				// error result.
				log("request: failed to get distance", e);
				throw e;
			}
			finally
			{
				//close connection to clear resources
				IOUtils.safelyCloseHttpClient(httpclient);
			}
			
		}//request

		private void log(final String msg) { Log.d(TAG, msg); }
		
		private void log(final String msg, final Throwable e) { Log.e(TAG, msg, e); }
		
	}//DistanceDetectingTask
	
}//MileageEditorActivity
