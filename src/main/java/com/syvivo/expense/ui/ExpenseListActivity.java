/*
 * Runs the main expense list screen. It loads expenses from the local database through DBHelper
 * into an ExpenseListCursorAdapter, keeps a totals bar and a filter footer in step with that
 * cursor, and sends taps to editors, a context menu, toolbar screens and a bulk edit mode that
 * changes workflow states. Three AsyncTask subclasses do work off the UI thread (copying an
 * expense, collecting the device log for a support e-mail, changing states in bulk), and each one
 * reports back by requerying the cursor and showing a dialog. The activity binds to and starts
 * SyncLoopService, whose callback posts message codes to a Handler that turns them into refreshes,
 * dialogs or the account screen. Dialog flows pass data through fields that are set before
 * showDialog and cleared by the dialog's buttons, and one synchronized list of selected ids is
 * shared by the adapter, the filter query and the bulk edit task.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.ISyncLoopService;
import com.syvivo.expense.ISyncLoopServiceCallback;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.filtering.FilterUtils;
import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.model.DeleteExpenseParams;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.MileageMeasure;
import com.syvivo.expense.model.StartEditorParams;
import com.syvivo.expense.model.bulkedit.BulkEditPrevalidationDialogParams;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.BulkEditStateHelper;
import com.syvivo.expense.util.CustomFieldsListItemVisibilityHelper;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.EmailIntentHelper;
import com.syvivo.expense.util.ExpenseCopyGenerator;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.SortFilterToolbarBtnHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.SubscriptionCheckTask;
import com.syvivo.expense.util.SycnLoopServiceStarter;
import com.syvivo.expense.util.asynctask.reports.EmailExpenseReportTask;
import com.syvivo.expense.util.db.ChangeWorkflowStateQueueDBHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.ui.ExpenseListCursorAdapter;
import com.syvivo.expense.util.ui.ExpenseListViewBinder;
import com.syvivo.expense.util.ui.IBulkEditEnabledChangeListener;
import com.syvivo.expense.util.ui.ICustomFieldsAreaClickListener;
import com.syvivo.expense.util.ui.ToolbarToggleBtn;
import com.syvivo.expense.util.ui.ViewVisibilityHelper;
import com.syvivo.expense.util.validator.CredentialsValidator;
import com.syvivo.expense.workflowstates.Action;
import com.syvivo.expense.workflowstates.IBulkWorkflowStateChanger;
import com.syvivo.expense.workflowstates.Transition;
import com.syvivo.expense.workflowstates.WorkflowStateHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on members declared in the superclass, such as settings, isCleanStart, savedState,
 * emailExpenseReportTask, emailExpenseReportTaskErrMsg, getApp() and log(). onCreate reads
 * settings right after super.onCreate, so the superclass must have it ready by then.
 */
public class ExpenseListActivity extends BaseReportsInitiatorListActivity {

    /**
     * Message codes that handler.handleMessage dispatches on. The service callback forwards
     * whatever int it receives, so these values have to match the codes the sync service sends,
     * and any other value falls through to Handler's default handling.
     */
    public static final int REFRESH_LIST_MSG = 1;
    public static final int RECEIPT_READER_RESULT_RECEIVED_MSG = 2;
    public static final int CUSTOM_FIELD_VALUES_CHANGED_MSG = 3;

    /**
     * Sync-stopped codes, kept apart from the refresh codes 1 to 3. The internet, out-of-credit
     * and unknown cases each open their own dialog, while the credential case opens
     * CreateAccountActivity instead.
     */
    public static final int SYNC_LOOP_STOPPED_INTERNET_ERROR_MSG = 50;
    public static final int SYNC_LOOP_STOPPED_CREDENTIAL_ERROR_MSG = 51;
    public static final int SYNC_LOOP_STOPPED_OUT_OF_CREDITS_MSG = 52;
    public static final int SYNC_LOOP_STOPPED_UNKNOWN_ERROR_MSG = 53;

    /**
     * Request codes passed to startActivityForResult. onActivityResult clears
     * SyncLoopService.EDITOR_ITEM_ID for all four, then handles the normal editor apart from the
     * mileage, time and income editors.
     */
    private static final int INCOME_EDITOR_REQUEST = 6;
    private static final int NORMAL_EXPENSE_EDITOR_REQUEST = 1;
    private static final int MILEAGE_EDITOR_REQUEST = 2;
    private static final int TIME_EXPENSE_EDITOR_REQUEST = 5;

    /**
     * Options menu ids are offsets from Menu.FIRST. Together with the context menu ids below
     * (offsets 0, 3, 9 and 10), no two items share an id, which both item-selected switches rely
     * on.
     */
    private static final int MENU_ITEM_EXIT = Menu.FIRST + 12;
    private static final int MENU_ITEM_UPGRADE_INFO = Menu.FIRST + 7;
    private static final int MENU_ITEM_MANAGER = Menu.FIRST + 13;
    private static final int MENU_ITEM_HELP_AND_SUPPORT = Menu.FIRST + 6;
    /**
     * Extra names read from the starting intent on a clean start. onSaveInstanceState and
     * onRestoreInstanceState reuse them as bundle keys for the same two flags.
     */
    public static final String SHOW_SUBSCRIBE_WARNING_DIALOG = "subscribeWarning.show";
    public static final String SHOW_ENABLE_GPS_WARNING_DIALOG = "enableGpsWarning.show";
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once per id and hands any id it
     * does not match to the superclass.
     */
    private static final int DIALOG_SYNC_LOOP_STOPPED_OUT_OF_CREDIT_ID = 2;
    private static final int DIALOG_SYNC_LOOP_STOPPED_UNKNOWN_ERROR_ID = 3;
    private static final int DIALOG_SYNC_LOOP_STOPPED_INTERNET_ERROR_ID = 4;
    private static final int DIALOG_SETTINGS_SAVING_ERROR_ID = 5;
    private static final int DIALOG_COPY_EXPENSE_SUCCESS_ID = 6;
    private static final int DIALOG_COPY_EXPENSE_SUCCESS_FILTERED_ID = 7;
    private static final int DIALOG_COPY_EXPENSE_ERROR_ID = 8;
    private static final int DIALOG_DELETE_EXPENSE_ID = 9;
    private static final int DIALOG_EMAIL_EXPENSE_REPORT_ID = 10;
    private static final int DIALOG_SUBSCRIBE_WARNING_ON_EXIT_ID = 11;
    private static final int DIALOG_ENABLE_GPS_WARNING_ID = 12;
    private static final int DIALOG_EDITS_BLOCKED_FOR_APPROVED_ITEMS_ID = 13;
    private static final int DIALOG_BULK_EDIT_PREVALIDATION_ID = 14;
    private static final int DIALOG_BULK_EDIT_NO_ITEMS_TO_PROCESS_ID = 15;
    private static final int DIALOG_ADD_ITEM_FROM_CALENDAR_ID = 16;
    private static final int MENU_ITEM_DELETE = Menu.FIRST;
    private static final int MENU_ITEM_EDIT = Menu.FIRST + 3;
    private static final int MENU_ITEM_COPY_EXPENSE = Menu.FIRST + 9;
    private static final int MENU_ITEM_MAKE_REPEATING = Menu.FIRST + 10;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate or
     * onRestoreInstanceState.
     */
    private static final String STATE_HELP_SUPPORT_EMAIL_IN_PROGRESS = "HelpAndSupportEmailTask.inprogress";
    private static final String STATE_SUBSCRIBE_WARN_ON_EXIT_CANCELLED = "ExpenseListActivity.subscribeWarningDialogOnExitCancelled";
    private static final String STATE_DELETE_EXPENSE_PARAMS = "ExpenseListActivity.deleteExpenseParams";
    private static final String STATE_NORMAL_EXPENSE_EDITOR_STARTED = "ExpenseListActivity.normalExpenseEditorStarted";
    private static final String STATE_SHOW_ADS = "ExpenseListActivity.showAds";
    private static final String STATE_COPY_EXPENSE_IN_PROGRESS = "CopyExpenseTask.inProgress";
    /**
     * Marker stored as a child expense's parent id on the server. onCreate deletes every child
     * that has local parent id 0 together with this marker when the screen starts.
     */
    private static final String TEMP_PARENT_ID_ON_SERVER = "temp_pid";
    private static final String FQP_TAG = "SyviVo Expense: FilterQueryProvider";
    /**
     * Set when the service connects and reset to null when it disconnects. onDestroy checks it for
     * null before unregistering the callback.
     */
    private ISyncLoopService syncLoopService = null;
    private HelpAndSupportEmailTask helpAndSupportEmailTask;
    private ProgressDialog helpAndSupportEmailProgressDialog;
    /**
     * Set from the starting intent or from saved state. onResume acts on it once and then clears
     * it.
     */
    private boolean showSubscribeWarningOnStart;
    /**
     * Same one-shot pattern as the subscribe flag, but it opens the enable-GPS dialog.
     */
    private boolean showEnableGPSWarning;
    /**
     * Becomes true once the user declines the subscribe warning on exit, so later back presses
     * skip the subscriber check. It is kept across recreation through the bundle.
     */
    private boolean subscribeWarningDialogOnExitCancelled = false;
    /**
     * True while ExpenseEditorActivity has been started for a result and has not returned. In that
     * case onDestroy leaves SyncLoopService running.
     */
    private boolean normalExpenseEditorStarted = false;
    private boolean isServiceBound;
    private LinearLayout adContainer;
    private TextView emptyListMarkerView;
    private TextView filterHintView;
    private TextView expenseListUserNameTextView;
    /**
     * Keeps onResume from calling filterList right after onCreate has built the adapter with a
     * fresh cursor.
     */
    private boolean firstResume = true;
    /**
     * Set by the Delete context item just before the confirmation dialog opens, and cleared by
     * every way out of that dialog. While set, it is saved to the bundle so a recreated dialog
     * still knows its target.
     */
    private DeleteExpenseParams deleteExpenseParams;
    private DBHelper dbHelper;
    /**
     * Last totals computed by updateTotalView, read by the popup shown when totalView is tapped.
     */
    private String totalAmount, totalMileage;
    /**
     * totalTime is an int, so in updateTotalView each compound += of a double time value is cast
     * back to int.
     */
    private int totalTime, totalItemsFiltered;
    private TextView totalView;
    /**
     * Current copy task. State saving checks it to decide whether to record a copy in progress,
     * and onDestroy checks it to decide whether to cancel.
     */
    private CopyExpenseTask copyExpenseTask;
    private ProgressDialog copyExpenseProgressDialog;
    private boolean showAds;
    /**
     * Id and list position of an approved item the user tried to open, held while the
     * edits-blocked dialog is up. onCreate restores it after recreation.
     */
    private StartEditorParams startEditorParams;
    private HighlightButton toolbarBtnHome;
    private HighlightButton toolbarBtnNew;
    private HighlightButton toolbarBtnReports;
    private HighlightButton toolbarBtnGraphs;
    private HighlightButton toolbarBtnSortFilter;
    private HighlightButton toolbarBtnOptions;
    /**
     * Written on the worker thread by BulkEditTask.doInBackground, and read on the UI thread in
     * onPrepareDialog and in the prevalidation dialog's action.
     */
    private BulkEditPrevalidationDialogParams bulkEditPrevalidationDialogParams;
    /**
     * On connect, the binder is wrapped and callback is registered with it. A RemoteException
     * leaves the service reference set but no callback registered.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            syncLoopService = ISyncLoopService.Stub.asInterface(service);
            try {
                syncLoopService.registerCallback(callback);
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            syncLoopService = null;
        }
    };

    /**
     * One list instance, handed to the adapter in onCreate and also used by the filter query on
     * the filter's worker thread and by BulkEditTask's background work, which is why it is
     * synchronized. The code changes it only through clear, addAll and remove and never reassigns
     * it, so the reference given to the adapter stays current.
     */
    private List<Long> bulkEditSelectedItemIds = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Binder stub that the service calls into. sendMessage can arrive off the UI thread, so it
     * only posts the code to handler, which runs it on the UI thread. expenseRead and
     * expenseGotServerId do nothing here.
     */
    private ISyncLoopServiceCallback callback = new ISyncLoopServiceCallback.Stub() {
        public void sendMessage(int msgType) {
            handler.sendEmptyMessage(msgType);
        }

        public void expenseRead(long expenseId) {
        }

        public void expenseGotServerId(long expenseId, String serverId) throws RemoteException {
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so this no-argument Handler is
     * bound to the main looper and every case below can touch views and show dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_LIST_MSG:
                    log(">>>>>>> REFRESH_LIST_MSG received, going to refresh..");
                    requeryCursor();
                    break;
                case RECEIPT_READER_RESULT_RECEIVED_MSG:
                    log(">>>>>>> RECEIPT_READER_RESULT_RECEIVED_MSG received");
                    // Offers the e-mail report dialog only when no report task is running (none
                    // has started yet, or the last one has finished) and the user still wants to
                    // be asked.
                    EmailExpenseReportTask task = emailExpenseReportTask;
                    if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                        if (settings.askToEmailExpenseReport()) {
                            showDialog(DIALOG_EMAIL_EXPENSE_REPORT_ID);
                        }
                        break;
                    } else {
                        log("e-mail expense report task in progress, so return");
                        break;
                    }
                case CUSTOM_FIELD_VALUES_CHANGED_MSG:
                    log(">>>>>>> CUSTOM_FIELD_VALUES_CHANGED_MSG received, going to refresh..");
                    customFieldValuesChangedNotify();
                    break;
                case SYNC_LOOP_STOPPED_INTERNET_ERROR_MSG:
                    log(">>>>>>> SYNC_LOOP_STOPPED_INTERNET_ERROR_MSG received");
                    showDialog(DIALOG_SYNC_LOOP_STOPPED_INTERNET_ERROR_ID);
                    break;
                case SYNC_LOOP_STOPPED_CREDENTIAL_ERROR_MSG:
                    log(">>>>>>> SYNC_LOOP_STOPPED_CREDENTIAL_ERROR_MSG received");
                    // A credential failure sends the user to the account screen, with a flag and
                    // the error text as extras, instead of showing a dialog here.
                    final Intent intent = new Intent(ExpenseListActivity.this, CreateAccountActivity.class);
                    intent.putExtra("displayCredentialCheckError", true);
                    intent.putExtra("credentialCheckError", getString(R.string.sync_loop_stopped_credentials_error));
                    startActivity(intent);
                    break;
                case SYNC_LOOP_STOPPED_OUT_OF_CREDITS_MSG:
                    log(">>>>>>> SYNC_LOOP_STOPPED_OUT_OF_CREDITS_MSG received");
                    showDialog(DIALOG_SYNC_LOOP_STOPPED_OUT_OF_CREDIT_ID);
                    break;
                case SYNC_LOOP_STOPPED_UNKNOWN_ERROR_MSG:
                    log(">>>>>>> SYNC_LOOP_STOPPED_UNKNOWN_ERROR_MSG received");
                    showDialog(DIALOG_SYNC_LOOP_STOPPED_UNKNOWN_ERROR_ID);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    /**
     * Used by filterList. runQuery ignores the constraint and loads a fresh list cursor, then
     * prunes the bulk edit selection to the ids still in it. It runs on the filter's worker
     * thread, which is why the selection list is synchronized.
     */
    private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            Log.d(FQP_TAG, "runQuery: entered");
            Cursor cursor = dbHelper.getListCursor(this);
            updateBulkEditSelectedItemIds(cursor);
            return cursor;
        }
    };
    private Button bulkEditButton;
    private Button teamButton;
    private LinearLayout bulkEditButtonsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView below, because the platform rejects window features
        // requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setPersistent(true);

        // An exit request left in settings ends the activity before any view, database or service
        // work is done. onStart and onResume repeat the same check.
        if (settings.isExitApp()) {
            finish();
            return;
        }

        final Intent startingIntent = getIntent();
        log("onCreate: starting Intent = " + startingIntent);

        // Another screen's New button leaves the chosen type in the application. Reading it and
        // then setting it to null makes it fire only once. The value 100 shows the calendar
        // message, and any other value goes to startEditorActivityForNewExpense.
        Integer newExpenseType = getApp().getNewExpenseType();
        if (newExpenseType != null) {
            final int expType = newExpenseType;
            getApp().setNewExpenseType(null);
            // 100 means "add from calendar"
            if (expType == 100) {
                showDialog(DIALOG_ADD_ITEM_FROM_CALENDAR_ID);
            } else {
                log("onCreate: detected the 'New' toolbar button was pressed on some other Activity, so going to start expense editor..");
                startEditorActivityForNewExpense(expType);
            }
        }

        setContentView(R.layout.expense_list_activity);

        adContainer = (LinearLayout) findViewById(R.id.ad_container);

        // The empty view comes from the layout, and updateEmptyListMarker writes its text.
        emptyListMarkerView = (TextView) getListView().getEmptyView();
        totalView = (TextView) findViewById(R.id.total_view);
        // The popup shows the fields from the most recent updateTotalView run plus an item count
        // fetched fresh from the database.
        totalView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(ExpenseListActivity.this).create();
                alertDialog.setTitle(R.string.total_popup_title);
                alertDialog.setMessage(getString(R.string.total_amount, totalAmount, settings.getHomeCurrency()) + '\n'
                                + getString(R.string.total_distance, totalMileage) + '\n'
                                + getString(R.string.total_time, totalTime) + '\n'
                                + getString(R.string.total_items, dbHelper.getExpenseCount(this)) + '\n'
                                + getString(R.string.total_number_filtered, totalItemsFiltered));
                alertDialog.show();
            }
        });
        bulkEditButtonsContainer = (LinearLayout) findViewById(R.id.bulk_edit_buttons_container);
        bulkEditButton = (Button) findViewById(R.id.bulk_edit_button);
        teamButton = (Button) findViewById(R.id.team_button);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and added before setListAdapter, so the list wraps the adapter for
        // footers. updateTotalView later removes and re-adds this same view.
        filterHintView = (TextView) inflater.inflate(R.layout.filter_hint_view, null);
        getListView().addFooterView(filterHintView, null, false);
        // ToolbarToggleBtn and isButtonPressed both mark Home as the current screen.
        new ToolbarToggleBtn((ImageButton) findViewById(R.id.home)).toggleOn();
        toolbarBtnHome = (HighlightButton) findViewById(R.id.home);
        toolbarBtnNew = (HighlightButton) findViewById(R.id._new);
        toolbarBtnReports = (HighlightButton) findViewById(R.id.reports);
        toolbarBtnGraphs = (HighlightButton) findViewById(R.id.graphs);
        toolbarBtnSortFilter = (HighlightButton) findViewById(R.id.sort_filter);
        toolbarBtnOptions = (HighlightButton) findViewById(R.id.options);
        toolbarBtnHome.isButtonPressed = true;
        // Each toolbar button below follows one pattern. It saves the bulk edit selection with
        // BulkEditStateHelper so onCreate can restore it when this screen returns via CLEAR_TOP,
        // opens its target, marks itself pressed and disabled, and releases Home. Disabling it
        // stops a second tap from launching the target twice, and onResume releases the button
        // again.
        toolbarBtnNew.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnNew clicked");
                BulkEditStateHelper.saveIds(ExpenseListActivity.this, bulkEditSelectedItemIds);
                Intent intent = new Intent(ExpenseListActivity.this, AddExpenseActivity.class);
                startActivity(intent);
                toolbarBtnHome.isButtonPressed = false;
                toolbarBtnHome.setEnabled(true);
                toolbarBtnNew.isButtonPressed = true;
                toolbarBtnNew.setEnabled(false);
            }
        });
        toolbarBtnReports.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnReports clicked");
                BulkEditStateHelper.saveIds(ExpenseListActivity.this, bulkEditSelectedItemIds);
                // Reports starts an EmailExpenseReportTask here instead of opening a screen. If
                // the report fails, showEmailExpenseReportFailureDialog puts the toolbar back.
                emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(ExpenseListActivity.this).execute();
                toolbarBtnHome.isButtonPressed = false;
                toolbarBtnHome.setEnabled(true);
                toolbarBtnReports.isButtonPressed = true;
                toolbarBtnReports.setEnabled(false);
            }
        });
        toolbarBtnGraphs.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnHelp clicked");
                BulkEditStateHelper.saveIds(ExpenseListActivity.this, bulkEditSelectedItemIds);
                Intent intent = new Intent(ExpenseListActivity.this, GraphActivity.class);
                startActivity(intent);
                toolbarBtnHome.isButtonPressed = false;
                toolbarBtnHome.setEnabled(true);
                toolbarBtnGraphs.isButtonPressed = true;
                toolbarBtnGraphs.setEnabled(false);
            }
        });
        toolbarBtnSortFilter.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnSortFilter clicked");
                BulkEditStateHelper.saveIds(ExpenseListActivity.this, bulkEditSelectedItemIds);
                // Sort and filter hand their navigation to SortFilterToolbarBtnHelper. On return,
                // onResume runs filterList, so a changed filter takes effect.
                SortFilterToolbarBtnHelper.handleClick(ExpenseListActivity.this);
                toolbarBtnHome.isButtonPressed = false;
                toolbarBtnHome.setEnabled(true);
                toolbarBtnSortFilter.isButtonPressed = true;
                toolbarBtnSortFilter.setEnabled(false);
            }
        });
        toolbarBtnOptions.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                log("toolbarBtnOptions clicked");
                BulkEditStateHelper.saveIds(ExpenseListActivity.this, bulkEditSelectedItemIds);
                Intent intent = new Intent(ExpenseListActivity.this, MainSettingsActivity.class);
                startActivity(intent);
                toolbarBtnHome.isButtonPressed = false;
                toolbarBtnHome.setEnabled(true);
                toolbarBtnOptions.isButtonPressed = true;
                toolbarBtnOptions.setEnabled(false);
            }
        });
        getListView().setOnCreateContextMenuListener(this);
        // isCleanStart, from the superclass, separates a fresh launch from recreation with saved
        // state. The fresh branch reads the intent, and the other branch reads savedInstanceState.
        if (isCleanStart) {
            showSubscribeWarningOnStart = startingIntent.getBooleanExtra(SHOW_SUBSCRIBE_WARNING_DIALOG, false);
            showEnableGPSWarning = startingIntent.getBooleanExtra(SHOW_ENABLE_GPS_WARNING_DIALOG, false);
            // ads are shown when the subscribe warning is requested or the app start isn't allowed
            showAds = showSubscribeWarningOnStart
                    || !CredentialsValidator.isAppStartAllowed(settings.getLogin(), settings.getPassword());
            final int intentFlags = startingIntent.getFlags();
            // Without FLAG_ACTIVITY_CLEAR_TOP this is an ordinary launch, which goes straight on
            // to AddExpenseActivity and passes along a check_expense_count request. With the flag,
            // the screen is being returned to, and the saved selection is restored instead.
            boolean isClearTopFlag = ((intentFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP);
            log("onCreate: isClearTopFlag  = " + isClearTopFlag);
            if (!isClearTopFlag) { //Normal flow.
                Intent addExpenseActivityIntent = new Intent(this, AddExpenseActivity.class);
                if (startingIntent.getBooleanExtra("check_expense_count", false)) {
                    addExpenseActivityIntent.putExtra("check_expense_count", true);
                }
                startActivity(addExpenseActivityIntent);
            } else {
                // Ids are restored only when bulk edit is still on, so with bulk edit off the
                // selection starts empty.
                bulkEditSelectedItemIds.clear(); // Clear to add the ids from serialization
                if (settings.isBulkEditEnabled()) {
                    List<Long> restoredBulkEditSelectedItemIds = BulkEditStateHelper
                            .getIds(ExpenseListActivity.this);
                    bulkEditSelectedItemIds.addAll(restoredBulkEditSelectedItemIds);
                }
            }
        } else {
            // Only these three values are read here. The rest of the saved state is applied in
            // onRestoreInstanceState, which the platform calls later, after onStart.
            normalExpenseEditorStarted = savedInstanceState.getBoolean(STATE_NORMAL_EXPENSE_EDITOR_STARTED);
            showAds = savedInstanceState.getBoolean(STATE_SHOW_ADS, false);
            startEditorParams = StartEditorParams.restore(savedInstanceState);
        }
        logInfo("onCreate: >>>>> bulkEditSelectedItemIds = " + Arrays.toString(bulkEditSelectedItemIds.toArray()));
        // Runs after showAds has been set in either branch above and after adContainer has been
        // found.
        showAds();
        dbHelper = new DBHelper(this);
        Cursor cursor = null; // used by the "clean up" code
        try {
            // A failure to open the database jumps to the catch, which only logs it. In that case
            // no list adapter, totals, team button or bulk edit buttons are set up.
            dbHelper.establishDb(true);
            // remove child expenses left with a temporary parent id
            synchronized (DBHelper.getLock()) {
                cursor = dbHelper.getAllExpensesByParentIdAndParentIdOnServer(this, 0, TEMP_PARENT_ID_ON_SERVER);
                if (cursor.moveToFirst()) {
                    do {
                        long expenseId = cursor.getLong(0);
                        try {
                            dbHelper.deleteExpense(expenseId);
                        } catch (Exception e) {
                            log("onCreate: failed to retrieve and delete a saved child expense", e);
                        }
                    } while (cursor.moveToNext());
                }
            }

            // Managed so that the activity handles this cursor across its lifecycle. filterList
            // later moves management to each replacement cursor.
            Cursor listCursor = dbHelper.getListCursor(this);
            startManagingCursor(listCursor);
            log("onCreate: listCursor = " + listCursor);

            // Tapping a row's custom fields area opens the editor just as a row tap does,
            // including the approved-state check.
            ICustomFieldsAreaClickListener customFieldsAreaClickListener = new ICustomFieldsAreaClickListener() {
                @Override
                public void onClick(int position) {
                    log("customFieldsAreaClickListener: clicked, position = " + position);
                    startEditorActivity(position, true);
                }
            };

            // The adapter receives the shared selection list itself, so it works on the same list
            // that the filter query and BulkEditTask prune.
            ExpenseListCursorAdapter adapter = new ExpenseListCursorAdapter(this, listCursor, settings,
                    bulkEditSelectedItemIds, customFieldsAreaClickListener);
            setListAdapter(adapter);
            updateEmptyListMarker();
            updateTotalView();
            teamButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent i = new Intent(ExpenseListActivity.this, ManagerActivity.class);
                    startActivity(i);
                }
            });
            final IBulkEditEnabledChangeListener bulkEditEnabledListener = adapter.getBulkEditEnabledChangeListener();
            // The saved bulk edit setting picks the starting bar: either the bulk edit buttons, or
            // the Bulk Edit button, the Team button and the total view.
            if (settings.isBulkEditEnabled()) {
                ViewVisibilityHelper.ensureVisible(bulkEditButtonsContainer);
                ViewVisibilityHelper.ensureGone(bulkEditButton);
                ViewVisibilityHelper.ensureGone(teamButton);
                ViewVisibilityHelper.ensureGone(totalView);
            } else {
                ViewVisibilityHelper.ensureVisible(bulkEditButton);
                ViewVisibilityHelper.ensureVisible(teamButton);
                ViewVisibilityHelper.ensureVisible(totalView);
                ViewVisibilityHelper.ensureGone(bulkEditButtonsContainer);
            }
            // Entering bulk mode swaps the bar, saves the setting, tells the adapter through its
            // listener, and requeries so the rows are rebuilt with the mode on.
            bulkEditButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("'Bulk Edit' btn clicked");
                    ViewVisibilityHelper.makeGone(v);
                    ViewVisibilityHelper.makeGone(teamButton);
                    ViewVisibilityHelper.makeGone(totalView);
                    ViewVisibilityHelper.makeVisible(bulkEditButtonsContainer);
                    settings.setBulkEditEnabled(true);
                    bulkEditEnabledListener.onChange(true);
                    requeryCursor();
                }
            });
            // Managers get Approve, Deny, Submit and Delete, and others get only Submit and
            // Delete. The first argument is the target workflow state; 1 is the deleted state, as
            // in the delete dialog, and 2 is the approved state, as in startEditorActivity.
            Transition[] bulkEditTransitions;
            if (settings.isManager()) {
                bulkEditTransitions = new Transition[]{
                        new Transition(2, Action.APPROVE),
                        new Transition(4, Action.DENY),
                        new Transition(6, Action.SUBMIT),
                        new Transition(1, Action.DELETE)
                };
            } else {
                bulkEditTransitions = new Transition[]{
                        new Transition(6, Action.SUBMIT),
                        new Transition(1, Action.DELETE)
                };
            }
            // Each bulk edit button calls this with its own transition, which starts a new
            // BulkEditTask. An AsyncTask instance can run only once, so a new one is created for
            // every tap.
            final IBulkWorkflowStateChanger stateChanger = new IBulkWorkflowStateChanger() {
                @Override
                public void changeBulkWorkflowState(final Transition transition) {
                    log("changeBulkWorkflowState: targetState = " + Expense.getBusinessWorkflowStateForToString(transition.targetState));
                    new BulkEditTask(transition).execute();
                }
            };
            // The transition buttons are added in array order, and Done is added after them, so it
            // comes last.
            for (final Transition t : bulkEditTransitions) {
                bulkEditButtonsContainer.addView(WorkflowStateHelper.getBulkEditButton(this, t, stateChanger));
            }
            final Button bulkEditDoneButton = WorkflowStateHelper.getBulkEditDoneButton(this);
            // Done empties the shared selection before the requery, restores the normal bar and
            // saves bulk edit as off.
            bulkEditDoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    log("'Done' btn clicked");
                    bulkEditSelectedItemIds.clear();
                    ViewVisibilityHelper.makeGone(bulkEditButtonsContainer);
                    ViewVisibilityHelper.makeVisible(bulkEditButton);
                    ViewVisibilityHelper.makeVisible(teamButton);
                    ViewVisibilityHelper.makeVisible(totalView);
                    settings.setBulkEditEnabled(false);
                    bulkEditEnabledListener.onChange(false);
                    requeryCursor();
                }
            });
            bulkEditButtonsContainer.addView(bulkEditDoneButton);
            // Clears the request to rebuild the filter spinners once the list has been loaded.
            settings.getCustomFields().setNeedUpdateFilterSpinners(false);
        } catch (DBHelper.EstablishDBException e) {
            log("onCreate: failed to establish Db", e);
        } finally {
            // Closes only the cleanup cursor. The list cursor belongs to the adapter and is
            // managed by the activity.
            DBHelper.safelyCloseCursor(cursor);
        }

        expenseListUserNameTextView = (TextView) findViewById(R.id.expense_list_username_text);
        // onResume sets this text again, so a user change made on another screen shows on return.
        expenseListUserNameTextView.setText(getString(R.string.expense_list_username_label, settings.getExpenseListUser()));

        // create and bind service
        log("onCreate: going to create and bind SyncLoopService..");
        // The service is bound by its class and also started. Starting it keeps it
        // running after this activity unbinds, until onDestroy stops it.
        bindService(new Intent(this, SyncLoopService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Marks the binding so that onDestroy unregisters the callback and unbinds.
        isServiceBound = true;
        // start the SyncLoopService
        log("onCreate: going to start SyncLoopService..");
        SycnLoopServiceStarter.start(this);

        log("onCreate: passed");
    }

    /**
     * Only logs. setIntent is not called, so getIntent keeps returning the intent that created the
     * activity.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        log("onNewIntent: old Intent = " + this.getIntent());
        log("onNewIntent: new Intent = " + intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log("onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ITEM_UPGRADE_INFO, 0, R.string.menu_update_info).setIcon(
                android.R.drawable.stat_sys_upload);
        menu.add(0, MENU_ITEM_EXIT, 0, R.string.menu_exit).setIcon(
                android.R.drawable.ic_lock_power_off);
        menu.add(0, MENU_ITEM_HELP_AND_SUPPORT, 0, R.string.menu_help_and_support);
        menu.add(0, MENU_ITEM_MANAGER, 0, R.string.menu_team);
        return true;
    }


    /**
     * Only logs what is selected. getSelectedItemId returns Long.MIN_VALUE,
     * AdapterView.INVALID_ROW_ID, when no row is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        log("onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        boolean haveItems = getListAdapter().getCount() > 0;
        if (haveItems) {
            log("onPrepareOptionsMenu: at least one record is present in the list");
            long selectedItem = getSelectedItemId();
            if (selectedItem == Long.MIN_VALUE) {
                log("onPrepareOptionsMenu: no records selected");
            } else {
                log("onPrepareOptionsMenu: selected expense DB id = " + selectedItem);
            }
        } else {
            log("onPrepareOptionsMenu: no records in the list");
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log("onOptionsItemSelected");
        switch (item.getItemId()) {
            // Runs a task that collects the device log and then opens an e-mail chooser. The
            // reference is kept so that state saving and onDestroy can cancel it.
            case MENU_ITEM_HELP_AND_SUPPORT:
                helpAndSupportEmailTask = (HelpAndSupportEmailTask) new HelpAndSupportEmailTask().execute();
                return true;
            case MENU_ITEM_UPGRADE_INFO:
                final Intent i = new Intent(this, UpgradeInfoActivity.class);
                i.putExtra("Disposition", "menu");
                startActivity(i);
                return true;
            // Exit goes through onBackPressed, so it gets the same subscribe warning and settings
            // save as the back key.
            case MENU_ITEM_EXIT:
                onBackPressed();
                return true;
            case MENU_ITEM_MANAGER:
                final Intent intent = new Intent(this, ManagerActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a menu header that looks like the long-pressed row. It uses a fresh row layout with
     * the checkbox hidden, fills the custom field texts from the cursor, and copies the icon and
     * main texts from a view the adapter renders for that position. The four menu items are added
     * only when the row's cursor is available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        log("onCreateContextMenu: entered");
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            log("onCreateContextMenu: bad menuInfo", e);
            return;
        }
        // A null item means the row is not available, and no menu is built.
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        if (c != null) {
            // A throwaway view rendered for this position. It is only used as the source of the
            // icon and texts copied below, and is never shown itself.
            View selectedView = getListAdapter().getView(info.position, null, null);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView = inflater.inflate(R.layout.expenses_list_item, null);
            headerView.setPadding(10, 10, 10, 10);
            headerView.setBackgroundColor(0xFFE0E0E0);
            CheckBox bulkEditCheckbox = (CheckBox) headerView.findViewById(R.id.bulk_edit_checkbox);
            ViewVisibilityHelper.makeGone(bulkEditCheckbox);
            ImageView icon = (ImageView) headerView.findViewById(R.id.expence_list_item_icon);
            TextView merchant = (TextView) headerView.findViewById(R.id.expense_list_item_merchant);
            TextView amount = (TextView) headerView.findViewById(R.id.expense_list_item_amount);
            TextView date = (TextView) headerView.findViewById(R.id.expense_list_item_date);
            // custom fields
            View cfContainer = headerView.findViewById(R.id.custom_fields_container);
            final String visibilityDataStr = settings.getCustomFieldsListItemVisibilityData();
            final int[] indexes = CustomFieldsListItemVisibilityHelper.getFieldIndexes(visibilityDataStr);
            // One visibility flag per custom field column. anyCustomFieldVisible decides whether
            // the whole container is shown.
            final int cfIndexesLen = ExpenseListViewBinder.CF_DB_INDEXES.length;
            final boolean[] visibilities = new boolean[cfIndexesLen];
            boolean anyCustomFieldVisible = false;
            for (int i = 0; i < cfIndexesLen; i++) {
                final boolean result = visibilities[i] = CustomFieldsListItemVisibilityHelper.isFieldIndexPresent(
                        i, indexes);
                if (result) {
                    anyCustomFieldVisible = true;
                }
            }
            if (anyCustomFieldVisible) {
                ViewVisibilityHelper.ensureVisible(cfContainer);
                // Seven views, indexed in step with CF_DB_INDEXES, so that array must not have
                // more than seven entries or cfViews[i] goes out of bounds.
                final TextView[] cfViews = new TextView[]{
                        (TextView) cfContainer.findViewById(R.id.cf1),
                        (TextView) cfContainer.findViewById(R.id.cf2),
                        (TextView) cfContainer.findViewById(R.id.cf3),
                        (TextView) cfContainer.findViewById(R.id.cf4),
                        (TextView) cfContainer.findViewById(R.id.cf5),
                        (TextView) cfContainer.findViewById(R.id.cf6),
                        (TextView) cfContainer.findViewById(R.id.cf7)};
                for (int i = 0; i < cfIndexesLen; i++) {
                    final TextView cfView = cfViews[i];
                    // A visible field with an empty value is hidden as well, so only fields that
                    // have text appear in the header.
                    if (visibilities[i]) {
                        final String value = c.getString(ExpenseListViewBinder.CF_DB_INDEXES[i]);
                        if (TextUtils.isEmpty(value)) {
                            ViewVisibilityHelper.ensureGone(cfView);
                        } else {
                            cfView.setText(value);
                            ViewVisibilityHelper.ensureVisible(cfView);
                        }
                    } else {
                        ViewVisibilityHelper.ensureGone(cfView);
                    }
                }
            } else {
                ViewVisibilityHelper.ensureGone(cfContainer);
            }
            icon.setImageDrawable(((ImageView) selectedView.findViewById(R.id.expence_list_item_icon))
                    .getDrawable());
            merchant.setText(((TextView) selectedView.findViewById(R.id.expense_list_item_merchant)).getText());
            amount.setText(((TextView) selectedView.findViewById(R.id.expense_list_item_amount)).getText());
            date.setText(((TextView) selectedView.findViewById(R.id.expense_list_item_date)).getText());
            menu.setHeaderView(headerView);
            // The four items share group 0, and onContextItemSelected tells them apart by id.
            menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit_expense);
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete_expense);
            menu.add(0, MENU_ITEM_COPY_EXPENSE, 0, R.string.menu_copy_expense);
            menu.add(0, MENU_ITEM_MAKE_REPEATING, 0, R.string.menu_make_repeating);
        } else {
            log("onCreateContextMenu: for some reason the requested item isn't available, do nothing");
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        log("onContextItemSelected: entered");
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            log("onContextItemSelected: bad menuInfo", e);
            return result;
        }
        // info.id is the adapter's row id, used as the expense's database id by Delete and Copy.
        long id = info.id;
        log("onContextItemSelected: DB id to process = " + id);
        switch (item.getItemId()) {
            // The image path comes from column 7 of the row's cursor. If the cursor is not
            // available, the path stays null, but the confirmation still opens for the id.
            case MENU_ITEM_DELETE:
                log("onContextItemSelected: 'Delete' menu item is selected");
                String imagePath = null;
                Cursor c = (Cursor) getListAdapter().getItem(info.position);
                if (c == null) {
                    log("onContextItemSelected: for some reason the requested item " + "isn't available, do nothing");
                } else {
                    imagePath = c.getString(7);
                }
                deleteExpenseParams = new DeleteExpenseParams(id, imagePath);
                showDialog(DIALOG_DELETE_EXPENSE_ID);
                result = true;
                break;
            case MENU_ITEM_EDIT:
                log("onContextItemSelected: 'Edit' menu item is selected");
                startEditorActivity(info.position, true);
                result = true;
                break;
            // The copy runs off the UI thread, and its result picks one of three dialogs in
            // onPostExecute.
            case MENU_ITEM_COPY_EXPENSE:
                log("onContextItemSelected: 'Copy' menu item is selected");
                copyExpenseTask = (CopyExpenseTask) new CopyExpenseTask().execute(id);
                result = true;
                break;
            // Make Repeating only shows an informational message and changes nothing.
            case MENU_ITEM_MAKE_REPEATING:
                log("onContextItemSelected: 'Make Repeating' menu item is selected");
                AlertDialog alertDialog = new AlertDialog.Builder(ExpenseListActivity.this).create();
                alertDialog.setMessage(getString(R.string.make_repeating_message));
                alertDialog.show();
                result = true;
                break;
        }
        return result;
    }


    /**
     * Row taps open the editor with the approved-state check on.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        log("onListItemClick: entered, position = " + position + ", id = " + id);
        startEditorActivity(position, true);
    }

    // life cycle -->

    @Override
    protected void onDestroy() {
        // dbHelper is null when onCreate stopped early because of the exit flag.
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.cleanup();
        }
        // With the exit flag set, the running tasks and their popups are left alone here.
        if (!settings.isExitApp()) {
            cancelHelpAndSupportEmailTask();
            cancelCopyExpenseTask();
        }
        // The callback is unregistered while the connection still exists; only then is the service
        // unbound.
        if (isServiceBound) {
            // If we have received the service, and hence registered with
            // it, then now unregister the callback.
            if (syncLoopService != null) {
                try {
                    syncLoopService.unregisterCallback(callback);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        // While the normal expense editor is out for a result, the service is not stopped, so it
        // keeps running for that editor.
        if (!normalExpenseEditorStarted) {
            // service is created in onCreate()
            // so next methods must be executed only in the "no other primary
            // Activity has been started" case
            stopService(new Intent(this, SyncLoopService.class));
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls this once per id and reuses the dialog it returns. Text that changes
        // between showings is set in onPrepareDialog instead.
        Dialog result = null;
        if (id == DIALOG_SYNC_LOOP_STOPPED_UNKNOWN_ERROR_ID) {
            result = AlertDialogHelper.getDialog((byte) 0, ExpenseListActivity.this, id,
                    R.string.error, R.string.sync_loop_stopped_restart_resume);
        } else if (id == DIALOG_SYNC_LOOP_STOPPED_OUT_OF_CREDIT_ID) {
            result = AlertDialogHelper.getDialog((byte) 0, ExpenseListActivity.this, id,
                    R.string.error, R.string.sync_loop_stopped_out_of_credits_error);
        } else if (id == DIALOG_SYNC_LOOP_STOPPED_INTERNET_ERROR_ID) {
            result = AlertDialogHelper.getDialog((byte) 0, ExpenseListActivity.this, id,
                    R.string.error, R.string.sync_loop_stopped_internet_error);
        } else if (id == DIALOG_SETTINGS_SAVING_ERROR_ID) {
            // Exit finishes the activity without saving. Cancel keeps the user on this screen,
            // where Back tries the save again.
            result = new AlertDialog.Builder(ExpenseListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(R.string.dialog_settings_saving_err_msg)
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing, just 'cancel dialog'
                        }
                    })
                    .create();
        } else if (id == DIALOG_SUBSCRIBE_WARNING_ON_EXIT_ID) {
            // No and cancel both mark the warning as declined and then carry on with the normal
            // exit. Yes opens the upgrade screen with disposition exit and also exits, but does
            // not set the declined flag.
            final Runnable canceller = new Runnable() {
                @Override
                public void run() {
                    subscribeWarningDialogOnExitCancelled = true;
                    saveSettingsOnBackPressed();
                }
            };
            result = new AlertDialog.Builder(ExpenseListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.subscribe_warning)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final Intent intent = new Intent(ExpenseListActivity.this, UpgradeInfoActivity.class);
                            intent.putExtra("Disposition", "exit");
                            startActivity(intent);
                            saveSettingsOnBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            canceller.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            canceller.run();
                        }
                    }).create();
        } else if (id == DIALOG_COPY_EXPENSE_SUCCESS_ID) {
            result = AlertDialogHelper.getDialog((byte) 1, ExpenseListActivity.this, id,
                    R.string.dialog_copy_expense_title, R.string.copy_expense_success_message);
        } else if (id == DIALOG_COPY_EXPENSE_SUCCESS_FILTERED_ID) {
            result = AlertDialogHelper.getDialog((byte) 1, ExpenseListActivity.this, id,
                    R.string.dialog_copy_expense_title, R.string.copy_expense_success_message_filtered);
        } else if (id == DIALOG_COPY_EXPENSE_ERROR_ID) {
            result = AlertDialogHelper.getDialog((byte) 0, ExpenseListActivity.this, id,
                    R.string.dialog_copy_expense_title, R.string.copy_expense_error_message);
        } else if (id == DIALOG_DELETE_EXPENSE_ID) {
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.detete_expense_confirmation_request)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.confirm_deletion)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The outer finally clears deleteExpenseParams whatever happens. If
                            // the params are null, the exception from getId is caught by the inner
                            // catch, expense stays null and nothing changes.
                            try {
                                Expense expense = null;
                                try {
                                    expense = dbHelper.getExpense(deleteExpenseParams.getId());
                                } catch (Exception e) {
                                    log("failed to get the expense to delete", e);
                                }
                                if (expense != null) {
                                    // 1 is the "deleted" business workflow state
                                    expense.setBusinessWorkflowState(1);
                                    // Deletion only marks the state and updates the row. The list
                                    // requery and the server notification happen only when exactly
                                    // one row was updated.
                                    int updateCount = dbHelper.updateExpense(expense, null);
                                    if (updateCount == 1) {
                                        requeryCursor();
                                        DeleteQueueHelper.requestServerNotification(expense, ExpenseListActivity.this);
                                    }
                                }
                            } finally {
                                deleteExpenseParams = null;
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteExpenseParams = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            deleteExpenseParams = null;
                        }
                    }).create();
        } else if (id == DIALOG_EMAIL_EXPENSE_REPORT_ID) {
            // The checkbox view is created once with the dialog, and the dialog is reused. The
            // disabler therefore unchecks it, so it starts clear at the next showing.
            final LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.dont_show_me_again_checkbox, null);
            final CheckBox dontShowMeAgainCheckbox = (CheckBox) view.findViewById(R.id.dont_show_me_again_checkbox);
            final Runnable askToEmailExpenseReportDisabler = new Runnable() {
                @Override
                public void run() {
                    settings.setAskToEmailExpenseReport(false);
                    dontShowMeAgainCheckbox.setChecked(false);
                }
            };
            final Runnable noOrCancelHandler = new Runnable() {
                @Override
                public void run() {
                    if (dontShowMeAgainCheckbox.isChecked()) {
                        askToEmailExpenseReportDisabler.run();
                    }
                }
            };
            // Yes applies the checkbox first and then starts a report task only when none is
            // running. No and cancel only apply the checkbox.
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.suggest_create_report_message)
                    .setView(view)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            log("e-mail expense report dialog: yes btn clicked");
                            if (dontShowMeAgainCheckbox.isChecked()) {
                                askToEmailExpenseReportDisabler.run();
                            }
                            EmailExpenseReportTask task = emailExpenseReportTask;
                            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                                log("e-mail expense report dialog: going to start ExportToOtherSystemsTask..");
                                emailExpenseReportTask = (EmailExpenseReportTask) new EmailExpenseReportTask(
                                        ExpenseListActivity.this).execute();
                            } else {
                                log("e-mail expense report dialog: task in progress, so return");
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            noOrCancelHandler.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            noOrCancelHandler.run();
                        }
                    }).create();
        } else if (id == DIALOG_ENABLE_GPS_WARNING_ID) {
            // Declining only logs. onResume has already cleared showEnableGPSWarning, so the
            // dialog does not come back on the next resume.
            final Runnable noOrCancelHandler = new Runnable() {
                @Override
                public void run() {
                    log("enable GPS dialog: dialog canceled or 'No' btn clicked");
                }
            };
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.startup_gps_warning)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // Opens the platform's location source settings. If no activity handles
                        // that action, the failure is logged and nothing else happens.
                        public void onClick(DialogInterface dialog, int which) {
                            log("enable GPS dialog: yes btn clicked");
                            try {
                                log("enable GPS dialog: going to start device Settings activity..");
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                log("enable GPS dialog: failed to start device Settings activity for GPS",
                                        e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            noOrCancelHandler.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            noOrCancelHandler.run();
                        }
                    }).create();
        } else if (id == DIALOG_EDITS_BLOCKED_FOR_APPROVED_ITEMS_ID) {
            // After OK or cancel, the editor opens anyway, with the approved check off. The list
            // may have been requeried while the dialog was up, so the id at the saved position is
            // compared with the saved id, and on a mismatch every position is scanned. Example: id
            // 42 saved at position 3, and a sync adds a row above it, so the scan finds 42 at
            // position 4 and opens that. If the id is gone, nothing opens.
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    if (startEditorParams != null) {
                        // need to get id and position _before_ we delete startEditorParams
                        final long idCopy = startEditorParams.id;
                        final int positionCopy = startEditorParams.position;
                        startEditorParams = null;
                        final ListAdapter adapter = getListAdapter();
                        final Cursor cursor = (Cursor) adapter.getItem(positionCopy);
                        if (idCopy != cursor.getLong(0)) {
                            final int count = adapter.getCount();
                            for (int i = 0; i < count; i++) {
                                final Cursor c = (Cursor) adapter.getItem(i);
                                if (idCopy == c.getLong(0)) {
                                    startEditorActivity(i, false);
                                    break;
                                }
                            }
                        } else {
                            startEditorActivity(positionCopy, false);
                        }
                    }
                }
            };
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.edits_blocked_for_approved_items_warning)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            log("EDITS_BLOCKED_FOR_APPROVED_ITEMS dialog: 'ok' btn clicked");
                            action.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            log("EDITS_BLOCKED_FOR_APPROVED_ITEMS dialog: 'esc' btn clicked");
                            action.run();
                        }
                    })
                    .create();
        } else if (id == DIALOG_BULK_EDIT_PREVALIDATION_ID) {
            // Both OK and cancel rerun BulkEditTask with the same transition. The first run has
            // already removed the invalid ids from the selection, so the rerun applies the change
            // to the items that are left. If every selected item was invalid, the selection is now
            // empty and the rerun ends in the no-items dialog. The params are read before the
            // field is cleared. If they are not set, as after recreation, nothing is rerun.
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    final BulkEditPrevalidationDialogParams params = bulkEditPrevalidationDialogParams;
                    if (params == null) {
                        return;
                    }
                    final Transition transition = params.transition;
                    bulkEditPrevalidationDialogParams = null;
                    new BulkEditTask(transition).execute();
                }
            };
            // The message given here is replaced on every showing by onPrepareDialog.
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.empty)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            log("DIALOG_BULK_EDIT_PREVALIDATION_ID dialog: 'ok' btn clicked");
                            action.run();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            log("DIALOG_BULK_EDIT_PREVALIDATION_ID dialog: 'esc' btn clicked");
                            action.run();
                        }
                    })
                    .create();
        } else if (id == DIALOG_BULK_EDIT_NO_ITEMS_TO_PROCESS_ID) {
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.dialog_bulk_edit_no_items_to_process_msg)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        } else if (id == DIALOG_ADD_ITEM_FROM_CALENDAR_ID) {
            // Shown from onCreate when the pending new expense type is 100.
            result = new AlertDialog.Builder(ExpenseListActivity.this).setMessage(R.string.add_new_time_expense_from_calendar_msg)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        } else {
            result = super.onCreateDialog(id);
        }
        return result;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, while onCreateDialog runs only once per id, so the changing
        // count and target state are filled in here. Example: two invalid items give a message
        // formatted with 2 and the target state's display name. Without params, the previous text
        // stays.
        if (id == DIALOG_BULK_EDIT_PREVALIDATION_ID) {
            final BulkEditPrevalidationDialogParams params = bulkEditPrevalidationDialogParams;
            if (params != null) {
                final int count = params.invalidItemsCount;
                final String targetState = Expense.getBusinessWorkflowStateStr(params.transition.targetState, this);
                final String msg = getString(R.string.dialog_bulk_edit_prevalidation_msg, count, targetState);
                ((AlertDialog) dialog).setMessage(msg);
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The help task is cancelled here and restarted on restore from its flag, while the copy
        // task only has a flag recorded.
        saveHelpAndSupportEmailTask(outState);
        saveCopyExpenseTask(outState);
        outState.putBoolean(SHOW_SUBSCRIBE_WARNING_DIALOG, showSubscribeWarningOnStart);
        outState.putBoolean(SHOW_ENABLE_GPS_WARNING_DIALOG, showEnableGPSWarning);
        // The boolean marks that delete params follow, because DeleteExpenseParams writes into the
        // same bundle.
        if (deleteExpenseParams != null) {
            outState.putBoolean(STATE_DELETE_EXPENSE_PARAMS, true);
            deleteExpenseParams.saveToBundle(outState);
        }
        outState.putString("EmailExpenseReportTask.errMsg", emailExpenseReportTaskErrMsg);
        outState.putBoolean(STATE_NORMAL_EXPENSE_EDITOR_STARTED, normalExpenseEditorStarted);
        outState.putBoolean(STATE_SUBSCRIBE_WARN_ON_EXIT_CANCELLED, subscribeWarningDialogOnExitCancelled);
        outState.putBoolean(STATE_SHOW_ADS, showAds);
        // Saved only while the edits-blocked dialog has params pending.
        if (startEditorParams != null) {
            startEditorParams.save(outState);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Called after onStart and before onResume. It restarts a help task that was in progress
        // and restores the flags, the report error message and the delete params saved above.
        super.onRestoreInstanceState(savedInstanceState);
        restoreHelpAndSupportEmailTask(savedInstanceState);
        restoreCopyExpenseTask(savedInstanceState);
        showSubscribeWarningOnStart = savedInstanceState.getBoolean(SHOW_SUBSCRIBE_WARNING_DIALOG, false);
        showEnableGPSWarning = savedInstanceState.getBoolean(SHOW_ENABLE_GPS_WARNING_DIALOG, false);
        emailExpenseReportTaskErrMsg = savedInstanceState.getString("EmailExpenseReportTask.errMsg");
        // DeleteExpenseParams are rebuilt only when the marker says they were saved, so a reopened
        // delete dialog still has its target.
        boolean restored = savedInstanceState.getBoolean(STATE_DELETE_EXPENSE_PARAMS, false);
        if (restored) {
            deleteExpenseParams = new DeleteExpenseParams(savedInstanceState);
        }
        subscribeWarningDialogOnExitCancelled = savedInstanceState.getBoolean(STATE_SUBSCRIBE_WARN_ON_EXIT_CANCELLED,
                false);
    }


    /**
     * A failed report leaves this screen open, so its toolbar is set back as on return.
     */
    @Override
    public void showEmailExpenseReportFailureDialog(String msg) {
        super.showEmailExpenseReportFailureDialog(msg);
        HighlightButton.release(toolbarBtnReports);
        toolbarBtnHome.isButtonPressed = true;
        toolbarBtnHome.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (settings.isExitApp()) {
            finish();
            return;
        }
        // savedState comes from the superclass. Restoring from it once and then setting it to null
        // keeps later resumes from restarting the tasks again.
        if (savedState != null) {
            restoreHelpAndSupportEmailTask(savedState);
            restoreCopyExpenseTask(savedState);
            savedState = null;
        }
        // Back on this screen, the button tapped to leave it is released and enabled again.
        HighlightButton.release(toolbarBtnNew, toolbarBtnReports, toolbarBtnGraphs, toolbarBtnSortFilter, toolbarBtnOptions);
        toolbarBtnHome.isButtonPressed = true;
        // On later resumes, filterList reruns the query, so sort, filter or data changes made on
        // other screens show up.
        if (!firstResume) {
            filterList();
        }
        firstResume = false;
        // One-shot startup prompts: the subscribe warning opens UpgradeInfoActivity with
        // disposition startup, and the GPS warning opens its dialog. Each flag is cleared after
        // use so it does not repeat.
        if (showSubscribeWarningOnStart) {
            Intent intent = new Intent(ExpenseListActivity.this, UpgradeInfoActivity.class);
            intent.putExtra("Disposition", "startup");
            startActivity(intent);
            showSubscribeWarningOnStart = false;
        }
        if (showEnableGPSWarning) {
            showDialog(DIALOG_ENABLE_GPS_WARNING_ID);
            showEnableGPSWarning = false;
        }
        expenseListUserNameTextView.setText(getString(R.string.expense_list_username_label,
                settings.getExpenseListUser()));
    }


    /**
     * Only logs and then defers to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");

        // Any item editor result, including cancel, clears the id that startEditorActivity stored
        // on SyncLoopService.
        if (requestCode == MILEAGE_EDITOR_REQUEST || requestCode == TIME_EXPENSE_EDITOR_REQUEST
                || requestCode == INCOME_EDITOR_REQUEST || requestCode == NORMAL_EXPENSE_EDITOR_REQUEST) {
            SyncLoopService.EDITOR_ITEM_ID.set(-1L);
        }

        // For the mileage, time and income editors, an OK result offers the report dialog when
        // that prompt is enabled.
        if (requestCode == MILEAGE_EDITOR_REQUEST || requestCode == TIME_EXPENSE_EDITOR_REQUEST
                || requestCode == INCOME_EDITOR_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (settings.askToEmailExpenseReport()) {
                    showDialog(DIALOG_EMAIL_EXPENSE_REPORT_ID);
                }
                if (requestCode == MILEAGE_EDITOR_REQUEST) {
                    // A non-empty stored old-to mileage value means the editor's New Mileage From
                    // Here button was used, so a new mileage editor (type 1) opens at once.
                    String oldToMileage = getApp().getOldToMileage();
                    if (oldToMileage.length() > 0) {
                        log("onActivityResult: detected the 'New Mileage From Here' button was pressed");
                        startEditorActivityForNewExpense(1);
                    }
                }
            }
        } else if (requestCode == NORMAL_EXPENSE_EDITOR_REQUEST) {
            // The normal editor has returned, so onDestroy may stop the service again.
            normalExpenseEditorStarted = false;
            if (resultCode == RESULT_OK) {
                if (settings.askToEmailExpenseReport()) {
                    boolean showCreateReport = false;
                    // The dialog is offered only when a data intent came back and its
                    // ExpenseStatus is not 6 or 7; a missing extra reads as 0. Example: status 0
                    // shows the dialog, status 6 does not, and a null data intent does not.
                    if (data != null) {
                        int expenseStatus = data.getIntExtra("ExpenseStatus", 0);
                        if (expenseStatus != 6 && expenseStatus != 7) {
                            showCreateReport = true;
                        } else {
                            showCreateReport = false;
                        }
                    }
                    if (showCreateReport) {
                        showDialog(DIALOG_EMAIL_EXPENSE_REPORT_ID);
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        logInfo("onBackPressed");
        // Once declined, the subscriber check is skipped for the rest of this activity's life,
        // including after recreation.
        if (!subscribeWarningDialogOnExitCancelled) {
            boolean showSubscribeDialog = false;
            try {
                // A failing check leaves showSubscribeDialog false, so the exit goes ahead without
                // the warning.
                showSubscribeDialog = !SubscriptionCheckTask.isSubscriber(this);
            } catch (Exception e) {
                log("Exception while checking for subscriber", e);
            }
            if (showSubscribeDialog) {
                log("onBackPressed: going to show subscribe warning dialog..");
                showDialog(DIALOG_SUBSCRIBE_WARNING_ON_EXIT_ID);
                return;
            }
        }
        saveSettingsOnBackPressed();
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (settings.isExitApp()) {
            finish();
            return;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is saved here while the activity is finishing. An exit through back goes through
        // saveSettingsOnBackPressed, which does its own save.
        boolean isFinishing = isFinishing();
        log("onPause: isFinishing = " + isFinishing);
        if (!isFinishing) {
            ExpenseApplication application = getApp();
            // The coordinates are read and cloned while holding the application's coordinates
            // lock. A null reading leaves the last saved coordinates unchanged.
            synchronized (application.getMainCoordinatesLock()) {
                GPSCoordinates currCoords = application.getMainCoordinates();
                if (currCoords != null) {
                    settings.setLastGPSCoordinates((GPSCoordinates) currCoords.clone());
                }
            }
            try {
                // A failed save is only logged here, unlike the back path, which shows a dialog.
                settings.save();
            } catch (Settings.SettingsNotSavedException e) {
                log("onPause: failed to save Settings", e);
            }
        }
    }

    // <-- life cycle

    public void updateEmptyListMarker() {
        // The list shows the empty view only when the adapter has no rows. With no expenses at all
        // it shows the empty marker; otherwise it shows the hint text, filled with the total
        // expense count. A NullPointerException anywhere here is ignored, and the text stays as it
        // was.
        try {
            int totalExpenceCount = dbHelper.getExpenseCount(this);
            if (totalExpenceCount == 0) {
                emptyListMarkerView.setText(getString(R.string.expense_list_empty_marker));
            } else {
                int filteredCount = totalExpenceCount;
                emptyListMarkerView.setText(getString(R.string.expense_list_small_filter_hint, filteredCount));
            }
        } catch (NullPointerException e) {
        }
    }


    /**
     * Recomputes the filter footer, the graph strings and the totals from the adapter's current
     * cursor in one pass. Any exception is logged, and the views keep their old values.
     */
    public void updateTotalView() {
        try {
            Cursor c = ((ExpenseListCursorAdapter) getListAdapter()).getCursor();
            if (c != null) {
                final ListView listView = getListView();
                final int totalExpenseCount = dbHelper.getExpenseCount(this);
                if (totalExpenseCount == 0) {
                    listView.removeFooterView(filterHintView);
                } else {
                    // Number of expenses hidden by the current filter. Example: 10 expenses in the
                    // database and 7 rows in the cursor give 3, which is shown in the footer; 0
                    // removes the footer.
                    final int filteredCount = totalExpenseCount - c.getCount();
                    if (filteredCount == 0) {
                        listView.removeFooterView(filterHintView);
                    } else {
                        filterHintView.setText(getString(R.string.expense_list_small_filter_hint, filteredCount));
                        // Removing before adding keeps exactly one copy of the footer in the list.
                        listView.removeFooterView(filterHintView);
                        listView.addFooterView(filterHintView, null, false);
                    }
                }
                // =========== Graph ==============
                long totalAmountInCents = 0;
                double totalDistance = 0.0;
                // Reset before the loop, because these fields keep their values between calls.
                totalTime = 0;
                totalItemsFiltered = 0;
                // Indexes 0 to 11 hold the monthly sums, in cents, for January to December.
                long[] monthlyTotalArray = new long[12];
                Map<String, Long> mapCategories = new HashMap<String, Long>();

                if (c.moveToFirst()) {
                    do {
                        totalItemsFiltered++;
                        long totalAmountForCategory = 0;
                        // Column 1 is summed as cents and divided by 100 later. The category key
                        // is column 13's text, and rows with a null key are grouped together by
                        // the HashMap.
                        long amount = c.getLong(1);
                        totalAmountInCents += amount;
                        String cf5 = c.getString(13);
                        if (mapCategories.containsKey(cf5)) {
                            totalAmountForCategory = mapCategories.get(cf5);
                        }
                        mapCategories.put(cf5, totalAmountForCategory + amount);

                        // The month is chosen by the first "-MM-" pattern found in column 3's
                        // text, in order 01 to 11. Example: text containing "-03-" goes to index
                        // 2. Text matching none of 01 to 11 lands in index 11.
                        String txDate = c.getString(3);
                        if (txDate.contains("-01-")) {
                            monthlyTotalArray[0] += amount;
                        } else if (txDate.contains("-02-")) {
                            monthlyTotalArray[1] += amount;
                        } else if (txDate.contains("-03-")) {
                            monthlyTotalArray[2] += amount;
                        } else if (txDate.contains("-04-")) {
                            monthlyTotalArray[3] += amount;
                        } else if (txDate.contains("-05-")) {
                            monthlyTotalArray[4] += amount;
                        } else if (txDate.contains("-06-")) {
                            monthlyTotalArray[5] += amount;
                        } else if (txDate.contains("-07-")) {
                            monthlyTotalArray[6] += amount;
                        } else if (txDate.contains("-08-")) {
                            monthlyTotalArray[7] += amount;
                        } else if (txDate.contains("-09-")) {
                            monthlyTotalArray[8] += amount;
                        } else if (txDate.contains("-10-")) {
                            monthlyTotalArray[9] += amount;
                        } else if (txDate.contains("-11-")) {
                            monthlyTotalArray[10] += amount;
                        } else {
                            monthlyTotalArray[11] += amount;
                        }

                        // expense type 1 is mileage, 2 is time
                        if (c.getInt(21) == 1) {
                            // Column 25 is summed as distance for mileage rows. Rows of other
                            // types add no distance or time.
                            totalDistance += c.getDouble(25);
                        } else if (c.getInt(21) == 2) {
                            totalTime += c.getDouble(32);
                        }
                    } while (c.moveToNext());
                }

                // Monthly totals become a comma list in whole units; for example, 1250 cents gives
                // 12.5.
                StringBuilder sbMonthlyTotals = new StringBuilder();
                for (int i = 0; i < monthlyTotalArray.length; i++) {
                    if (sbMonthlyTotals.length() > 0) {
                        sbMonthlyTotals.append(",");
                    }
                    sbMonthlyTotals.append(monthlyTotalArray[i] / 100.0);
                }
                // Labels are URL-encoded and joined by "|", and values stay in cents joined by
                // ",". Both are appended in the same pass over the map, so they stay paired even
                // though HashMap order is unspecified.
                StringBuilder sbPieLabels = new StringBuilder();
                StringBuilder sbPieValues = new StringBuilder();
                Iterator<Map.Entry<String, Long>> it = mapCategories.entrySet().iterator();
                while (it.hasNext()) {
                    if (sbPieLabels.length() > 0) {
                        sbPieLabels.append("|");
                        sbPieValues.append(",");
                    }
                    Map.Entry pairs = (Map.Entry) it.next();
                    // A null category becomes an empty label.
                    String label = pairs.getKey() == null ? "" : pairs.getKey().toString();
                    label = URLEncoder.encode(label); //Could be Non-URL characters and screw it up
                    sbPieLabels.append(label);
                    sbPieValues.append(pairs.getValue());
                }

                ExpenseApplication app = ((ExpenseApplication) getApp());
                // The three strings are stored on the application object.
                app.setGraphValues(sbMonthlyTotals.toString(), sbPieLabels.toString(), sbPieValues.toString());
                // =========== Graph ============

                totalAmount = NumberHelper.formatForList(totalAmountInCents / 100.0);
                // totalAmount is the cent sum in units; for example, 123456 cents is 1234.56
                // before NumberHelper formats it. Only the amount and currency go into the bar,
                // while distance and time appear only in the popup.
                final StringBuilder text = new StringBuilder();
                text.append(getString(R.string.total_expense_list_label, totalAmount)).append(' ').append(
                        settings.getHomeCurrency());
                totalMileage = NumberHelper.formatForList(totalDistance) + ' '
                        + MileageMeasure.getNameByIdForTotal(settings.getDistanceMeasure(), ExpenseListActivity.this);
                totalView.setText(text);
            }
        } catch (Exception e) {
            log("updateTotalView: got error", e);
        }
    }


    /**
     * Opens an empty editor for a type code: 0 normal, 1 mileage, 2 time, 4 income. Other codes do
     * nothing. Only type 0 sets normalExpenseEditorStarted, which keeps onDestroy from stopping
     * the service while that editor is out.
     */
    public void startEditorActivityForNewExpense(int expenseType) {
        switch (expenseType) {
            case 0:
                final Intent intent = new Intent(ExpenseListActivity.this, ExpenseEditorActivity.class);
                startActivityForResult(intent, NORMAL_EXPENSE_EDITOR_REQUEST);
                normalExpenseEditorStarted = true;
                break;
            case 1:
                final Intent intent1 = new Intent(ExpenseListActivity.this, MileageEditorActivity.class);
                startActivityForResult(intent1, MILEAGE_EDITOR_REQUEST);
                break;
            case 2:
                final Intent intent2 = new Intent(ExpenseListActivity.this, TimeExpenseEditorActivity.class);
                startActivityForResult(intent2, TIME_EXPENSE_EDITOR_REQUEST);
                break;
            case 4:
                final Intent intent3 = new Intent(ExpenseListActivity.this, IncomeEditorActivity.class);
                startActivityForResult(intent3, TIME_EXPENSE_EDITOR_REQUEST);
                break;
        }
    }


    /**
     * Exit path: copies the GPS coordinates, turns bulk edit off and saves settings. Only when the
     * save succeeds does it stop GPS listening and let the superclass handle back. A failed save
     * shows the error dialog and stays on this screen.
     */
    private void saveSettingsOnBackPressed() {
        ExpenseApplication application = getApp();
        synchronized (application.getMainCoordinatesLock()) {
            GPSCoordinates currCoords = application.getMainCoordinates();
            if (currCoords != null) {
                settings.setLastGPSCoordinates((GPSCoordinates) currCoords.clone());
            }
        }
        try {
            // The disabled bulk mode is written in the same save call, so the next start begins
            // outside bulk mode.
            settings.setBulkEditEnabled(false).save();
        } catch (Settings.SettingsNotSavedException e) {
            log("saveSettingsOnBackPressed: failed to save Settings, going to show confirmation dialog",
                    e);
            showDialog(DIALOG_SETTINGS_SAVING_ERROR_ID);
            return;
        }
        // GPS listening stops only after the settings have been saved.
        GPSLocator.getInstance(this).stopListening();
        super.onBackPressed();
    }


    /**
     * Refreshes the adapter's cursor in place, then recomputes the empty marker and totals from
     * it. Every caller in this class runs on the UI thread: the handler, dialog buttons and
     * onPostExecute.
     */
    private void requeryCursor() {
        Cursor cursor = ((ExpenseListCursorAdapter) getListAdapter()).getCursor();
        if (cursor != null) {
            cursor.requery();
        }
        updateEmptyListMarker();
        updateTotalView();
    }


    /**
     * A pending or running help task is cancelled, its reference dropped and a flag stored.
     * restoreHelpAndSupportEmailTask starts a new task from that flag, which collects the log
     * again.
     */
    private void saveHelpAndSupportEmailTask(Bundle outState) {
        log("saveHelpAndSupportEmailTask: entered");
        HelpAndSupportEmailTask task = helpAndSupportEmailTask;
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            log("saveHelpAndSupportEmailTask: passed, no need to save task");
        } else {
            task.cancel(true);
            outState.putBoolean(STATE_HELP_SUPPORT_EMAIL_IN_PROGRESS, true);
            helpAndSupportEmailTask = null;
            log("saveHelpAndSupportEmailTask: task saved");
        }
    }


    /**
     * Dismisses the popup first. Only a RUNNING task is cancelled and its reference dropped; a
     * pending one keeps its reference.
     */
    private void cancelHelpAndSupportEmailTask() {
        dismissHelpAndSupportEmailProgressPopup();
        HelpAndSupportEmailTask task = helpAndSupportEmailTask;
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
                helpAndSupportEmailTask = null;
            }
        }
    }


    /**
     * Starting a new task also shows its popup, from onPreExecute.
     */
    private void restoreHelpAndSupportEmailTask(Bundle savedInstanceState) {
        log("restoreHelpAndSupportEmailTask: entered");
        boolean inProgress = savedInstanceState.getBoolean(STATE_HELP_SUPPORT_EMAIL_IN_PROGRESS);
        if (inProgress) {
            log("restoreHelpAndSupportEmailTask: going to restore task..");
            helpAndSupportEmailTask = (HelpAndSupportEmailTask) new HelpAndSupportEmailTask().execute();
        } else {
            log("restoreHelpAndSupportEmailTask: passed, no need to restore task");
        }
    }


    /**
     * The popup is not cancelable, so the user waits for the task. If one is still showing it is
     * kept, so a second popup never stacks on top.
     */
    private void showHelpAndSupportEmailProgressPopup() {
        log("showHelpAndSupportEmailProgressPopup: entered");
        if (helpAndSupportEmailProgressDialog != null && helpAndSupportEmailProgressDialog.isShowing()) {
            log("showHelpAndSupportEmailProgressPopup: popup was showing, so no need to 'reshow' it");
        } else {
            log("showHelpAndSupportEmailProgressPopup: going to show popup..");
            ProgressDialog d = new ProgressDialog(ExpenseListActivity.this);
            d.setMessage(getString(R.string.help_and_support_email_progress_popup_msg));
            d.setIndeterminate(true);
            d.setCancelable(false);
            d.show();
            helpAndSupportEmailProgressDialog = d;
        }
        log("showHelpAndSupportEmailProgressPopup: passed");
    }


    /**
     * The field is set to null only after a dismiss, so a popup that is not showing keeps its
     * reference.
     */
    private void dismissHelpAndSupportEmailProgressPopup() {
        log("dismissHelpAndSupportEmailProgressPopup: entered");
        if (helpAndSupportEmailProgressDialog != null && helpAndSupportEmailProgressDialog.isShowing()) {
            helpAndSupportEmailProgressDialog.dismiss();
            helpAndSupportEmailProgressDialog = null;
            log("dismissHelpAndSupportEmailProgressPopup: popup dissmissed");
        } else {
            log("dismissHelpAndSupportEmailProgressPopup: nothing to dissmiss");
        }
    }


    /**
     * Same pattern as the help popup, used for the copy task.
     */
    private void showCopyExpenseProgressPopup() {
        log("copyExpenseProgressDialogPopup: entered");
        if (copyExpenseProgressDialog != null && copyExpenseProgressDialog.isShowing()) {
            log("copyExpenseProgressDialogPopup: popup was showing, so no need to 'reshow' it");
        } else {
            log("copyExpenseProgressDialogPopup: going to show popup..");
            ProgressDialog d = new ProgressDialog(ExpenseListActivity.this);
            d.setMessage(getString(R.string.copy_expense_progress_popup_msg));
            d.setIndeterminate(true);
            d.setCancelable(false);
            d.show();
            copyExpenseProgressDialog = d;
        }
        log("copyExpenseProgressDialogPopup: passed");
    }


    private void dismissCopyExpenseProgressPopup() {
        log("copyExpenseProgressDialog: entered");
        if (copyExpenseProgressDialog != null && copyExpenseProgressDialog.isShowing()) {
            copyExpenseProgressDialog.dismiss();
            copyExpenseProgressDialog = null;
            log("copyExpenseProgressPopup: popup dissmissed");
        } else {
            log("copyExpenseProgressPopup: nothing to dissmiss");
        }
    }


    /**
     * Unlike the help task, a copy in progress is not cancelled here; only the flag is written.
     */
    private void saveCopyExpenseTask(Bundle outState) {
        log("saveCopyExpenseTask: entered");
        CopyExpenseTask task = copyExpenseTask;
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            log("saveCopyExpenseTask: passed, no need to save task");
        } else {
            outState.putBoolean(STATE_COPY_EXPENSE_IN_PROGRESS, true);
            log("saveCopyExpenseTask: task saved");
        }
    }


    /**
     * Only a RUNNING copy task is cancelled and its reference dropped, after the popup has been
     * dismissed.
     */
    private void cancelCopyExpenseTask() {
        dismissCopyExpenseProgressPopup();
        CopyExpenseTask task = copyExpenseTask;
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
                copyExpenseTask = null;
            }
        }
    }


    private void restoreCopyExpenseTask(Bundle savedInstanceState) {
        log("restoreCopyExpenseTask: entered");
        boolean inProgress = savedInstanceState.getBoolean(STATE_COPY_EXPENSE_IN_PROGRESS);
        if (inProgress) {
            log("restoreCopyExpenseTask: going to restore task..");
        } else {
            log("restoreCopyExpenseTask: passed, no need to restore task");
        }
    }


    /**
     * Opens the matching editor for the row at position. With checkApprovedState on, an approved
     * row (column 34 equal to 2) instead stores its id and position and shows the edits-blocked
     * dialog, whose action calls back here with the check off.
     */
    private void startEditorActivity(int position, boolean checkApprovedState) {
        log("startEditorActivity: entered, position = " + position + ", checkApprovedState = " + checkApprovedState);
        final Cursor c = (Cursor) getListAdapter().getItem(position);
        if (c == null) {
            log("startEditorActivity: for some reason Cursor is null, do nothing");
        } else {
            final long expenseId = c.getLong(0);
            if (checkApprovedState) {
                final int bwState = c.getInt(34);
                // 2 is the "approved" business workflow state
                if (bwState == 2) {
                    log("startEditorActivity: item is approved, going to show blocked edits warning");
                    startEditorParams = new StartEditorParams(expenseId, position);
                    showDialog(DIALOG_EDITS_BLOCKED_FOR_APPROVED_ITEMS_ID);
                    return;
                }
            }
            final int expenceType = c.getInt(21);
            // The id is stored on SyncLoopService before the editor launches, and onActivityResult
            // sets it back to -1 when any item editor returns.
            SyncLoopService.EDITOR_ITEM_ID.set(expenseId);
            // The row counts as unreviewed only when columns 37 and 36 both hold 1.
            final boolean cctUnreviewed = c.getInt(37) == 1 && c.getInt(36) == 1;
            // The editor is chosen by the type in column 21: 0 normal, 2 time, 1 mileage, 4
            // income. Only the normal editor also gets the read-but-not-confirmed flag from column
            // 35 and sets normalExpenseEditorStarted.
            if (expenceType == 0) {
                log("startEditorActivity: going to start ExpenseEditorActivity for expenseId " + expenseId);
                final Intent i = new Intent(ExpenseListActivity.this, ExpenseEditorActivity.class);
                i.putExtra("_id", expenseId);
                i.putExtra(getString(R.string.cct_unreviewed_extra_key), cctUnreviewed);
                i.putExtra(getString(R.string.read_but_not_confirmed_extra_key), c.getInt(35) == 1);
                startActivityForResult(i, NORMAL_EXPENSE_EDITOR_REQUEST);
                normalExpenseEditorStarted = true;
            } else if (expenceType == 2) {
                log("startEditorActivity: going to start TimeExpenseEditorActivity for expenseId " + expenseId);
                final Intent i = new Intent(ExpenseListActivity.this, TimeExpenseEditorActivity.class);
                i.putExtra("_id", expenseId);
                i.putExtra(getString(R.string.cct_unreviewed_extra_key), cctUnreviewed);
                startActivityForResult(i, TIME_EXPENSE_EDITOR_REQUEST);
            } else if (expenceType == 1) {
                log("startEditorActivity: going to start MileageEditorActivity for expenseId " + expenseId);
                final Intent i = new Intent(ExpenseListActivity.this, MileageEditorActivity.class);
                i.putExtra("_id", expenseId);
                i.putExtra(getString(R.string.cct_unreviewed_extra_key), cctUnreviewed);
                startActivityForResult(i, MILEAGE_EDITOR_REQUEST);
            } else if (expenceType == 4) {
                log("startEditorActivity: going to start IncomeEditorActivity for expenseId " + expenseId);
                final Intent i = new Intent(ExpenseListActivity.this, IncomeEditorActivity.class);
                i.putExtra("_id", expenseId);
                i.putExtra(getString(R.string.cct_unreviewed_extra_key), cctUnreviewed);
                startActivityForResult(i, INCOME_EDITOR_REQUEST);
            }
        }
    }


    /**
     * Attaches one ad view only when ads are wanted and the container is empty, and removes
     * everything when ads are off, so repeated calls never stack views.
     */
    private void showAds() {
        log("showAds: entered, showAds = " + showAds + ", adContainer.getChildCount() = "
                + adContainer.getChildCount());
        if (showAds && adContainer.getChildCount() == 0) {
            log("showAds: going to attach adView..");
            // Android emulator is a test device
            AdManager.setTestDevices(new String[]{"emulator"});
            // Create a bar view.
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final AdView adView = (AdView) inflater.inflate(R.layout.ad_view, null);
            adContainer.addView(adView);
        } else if (!showAds && adContainer.getChildCount() > 0) {
            log("showAds: going to detach adView..");
            adContainer.removeAllViews();
        }
        log("showAds: passed");
    }


    /**
     * Refilters on custom field value changes only when the secondary filter is on and its type is
     * not the mileage, time-tracking or regular expense type filter.
     */
    private void customFieldValuesChangedNotify() {
        final String filterType = settings.getSecondaryFilterType();
        log("customFieldValuesChangedNotify: current secondaryFilterType = "
                + StringHelper.getForToString(filterType));
        if (FilterUtils.isSecondaryFilterEnabled(filterType)) {
            if (!FilterUtils.isMileageExpenseFilterTypeSelected(filterType)
                    && !FilterUtils.isTimeTrackingExpenseFilterTypeSelected(filterType)
                    && !FilterUtils.isRegularExpenseFilterTypeSelected(filterType)) {
                log("customFieldValuesChangedNotify: going to filter by CustomField");
                filterList();
            }
        }
    }


    /**
     * Reloads the list through the adapter's Filter. runQuery runs on a worker thread, then
     * onFilterComplete runs on the UI thread with the adapter already holding the new cursor.
     */
    private void filterList() {
        log("filterList: entered");
        final ExpenseListCursorAdapter adapter = (ExpenseListCursorAdapter) getListAdapter();
        // A pending custom field visibility change is used once and passed to the adapter before
        // the query runs.
        if (getApp().isUpdateCustomFieldsVisibilityOnUIList()) {
            getApp().setUpdateCustomFieldsVisibilityOnUIList(false);
            adapter.onCustomFieldVisibilityChanged();
        }
        final Cursor oldCursor = adapter.getCursor();
        // Set on every call, and the provider ignores the null constraint passed below.
        adapter.setFilterQueryProvider(filterQueryProvider);
        adapter.getFilter().filter(null, new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                // The old cursor leaves the managed set before it is closed, and the new cursor
                // joins it, so the activity never later requeries or deactivates a closed cursor.
                stopManagingCursor(oldCursor);
                final Cursor newCursor = adapter.getCursor();
                startManagingCursor(newCursor);
                DBHelper.safelyCloseCursor(oldCursor);
                updateEmptyListMarker();
                updateTotalView();
            }
        });
    }


    /**
     * Keeps only the selected ids that still appear in the cursor, in cursor order. Example: a
     * selection of [3, 5, 9] with cursor ids 1 to 5 gives [3, 5]. An empty selection is left
     * untouched. Afterwards the cursor is left past its last row.
     */
    private void updateBulkEditSelectedItemIds(final Cursor cursor) {
        if (bulkEditSelectedItemIds != null && !bulkEditSelectedItemIds.isEmpty()) {
            logInfo("updateBulkEditSelectedItemIds: updating array of selected items..");
            List<Long> tmp = new ArrayList<Long>();
            if (cursor.moveToFirst()) {
                do {
                    final long id = cursor.getLong(0);
                    if (bulkEditSelectedItemIds.contains(id)) {
                        log("updateBulkEditSelectedItemIds: id " + id + " is present in both old array and new Cursor");
                        tmp.add(id); // implicit boxing, that's bad, but ok here
                    }
                } while (cursor.moveToNext());
            }
            // Cleared and refilled in place, so every holder of the list reference sees the
            // result.
            bulkEditSelectedItemIds.clear();
            bulkEditSelectedItemIds.addAll(tmp);
        }
    }

    /**
     * Copies one expense by database id in the background. onPostExecute requeries and then shows
     * one of three dialogs: the copy is in the list, the copy was saved but the current filter
     * hides it, or the copy failed.
     */
    private class CopyExpenseTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * Stays -1 until insertExpense returns a row id; -1 from the insert also counts as
         * failure.
         */
        private long rowIdOfCopy = -1;

        @Override
        protected void onPreExecute() {
            showCopyExpenseProgressPopup();
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            boolean result = false;
            if (params != null && params.length >= 1) {
                final long expenseId = params[0].longValue();
                // A separate DBHelper for the worker thread, cleaned up in the finally block
                // whatever happens.
                final DBHelper copyExpenseDBHelper = new DBHelper(ExpenseListActivity.this);
                try {
                    copyExpenseDBHelper.establishDb(true);
                    Expense expense = copyExpenseDBHelper.getExpense(expenseId);
                    // A missing expense, a null copy or a failed insert each return false.
                    // Exceptions are logged and also return false.
                    if (expense != null) {
                        Expense newExpense = ExpenseCopyGenerator.generateCopy(ExpenseListActivity.this, expense);
                        if (newExpense != null) {
                            rowIdOfCopy = copyExpenseDBHelper.insertExpense(newExpense, null);
                            if (rowIdOfCopy != -1) {
                                log("CopyExpenseTask.doInBackground: rowIdOfCopy = " + rowIdOfCopy);
                                result = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    log("CopyExpenseTask.doInBackground: got error", e);
                } finally {
                    copyExpenseDBHelper.cleanup();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissCopyExpenseProgressPopup();
            if (result) {
                requeryCursor();
                final ExpenseListCursorAdapter adapter = (ExpenseListCursorAdapter) getListAdapter();
                final int length = adapter.getCount();
                // Scans the requeried adapter for the new row id. If none is found, the copy
                // exists but is hidden by the filter.
                for (int i = 0; i < length; i++) {
                    if (adapter.getItemId(i) == rowIdOfCopy) {
                        showDialog(DIALOG_COPY_EXPENSE_SUCCESS_ID);
                        return;
                    }
                }
                showDialog(DIALOG_COPY_EXPENSE_SUCCESS_FILTERED_ID);
            } else {
                showDialog(DIALOG_COPY_EXPENSE_ERROR_ID);
            }
        }
    }

    /**
     * Builds a help and support e-mail intent and tries to attach a dump of the device log saved
     * to a file. If an IOException occurs while collecting or saving the log, the error text is
     * appended to the e-mail body instead, and the intent is returned in both cases.
     */
    private class HelpAndSupportEmailTask extends AsyncTask<Void, Void, Intent> {
        /**
         * 256 * 1024 = 262144 characters, kept from the end of the log.
         */
        private static final int MAX_LOG_MESSAGE_LENGTH = 256 * 1024;
        private static final String TAG = "SyviVo Expense: HelpAndSupportEmailTask";

        @Override
        protected Intent doInBackground(Void... args) {
            Intent emailIntent = EmailIntentHelper.getHelpAndSupportEmailIntent(ExpenseListActivity.this);
            StringBuilder log = new StringBuilder();
            String line;
            try {
                ArrayList<String> commandLine = new ArrayList<String>();
                // logcat -d dumps the current buffer and exits, so readLine reaches the end of the
                // output; -v time adds timestamps to each line.
                commandLine.add("logcat"); //$NON-NLS-1$
                commandLine.add("-d"); //$NON-NLS-1$
                commandLine.add("-v"); //$NON-NLS-1$
                commandLine.add("time"); //$NON-NLS-1$

                Process process = Runtime.getRuntime().exec(
                        commandLine.toArray(new String[commandLine.size()]));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));

                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                        log.append(IOUtils.LINE_SEPARATOR);
                    }
                } finally {
                    // The reader is closed and the process destroyed even if reading fails.
                    bufferedReader.close();
                    process.destroy();
                }

                // Keeps the newest part of the log. Example: 300000 characters give an offset of
                // 37856, so the first 37856 are deleted; a shorter log gives 0 and is kept whole.
                int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
                if (keepOffset > 0) {
                    log.delete(0, keepOffset);
                }
                String cardErrorMsg = null;
                // Requires a writable SD card, and creates the app images directory there if it is
                // missing before the file is written.
                if (IOUtils.isSDCardWritable()) {
                    Log.d(TAG, "doInBackground: SDCard is OK");
                    if (!IOUtils.isAppImagesDirPresent()) {
                        Log.d(TAG, "doInBackground: AppImagesDir does not exist, going to create it..");
                        IOUtils.createAppImagesDir();
                        Log.d(TAG, "doInBackground: AppImagesDir created!");
                    } else {
                        Log.d(TAG, "doInBackground: AppImagesDir is already present");
                    }
                } else {
                    Log.d(TAG,
                            "doInBackground: no writable SDCard, so show alert and return");
                    cardErrorMsg = "SDCard either is not present or is not in a writable state.";
                }
                // A previous log file is deleted before the new one is saved as UTF-8 and attached
                // through EXTRA_STREAM.
                if (cardErrorMsg == null) {
                    // we don't need older version
                    if (IOUtils.FILE_LOG.exists()) {
                        IOUtils.FILE_LOG.delete();
                    }
                    IOUtils.saveFile(IOUtils.FILE_LOG, new ByteArrayInputStream(log.toString().getBytes("UTF-8")));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(IOUtils.FILE_LOG));
                } else {
                    // With no writable card, this throws on purpose to reach the catch below,
                    // which reports the problem in the body.
                    throw new IOException(cardErrorMsg);
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: failed to collect log", e);
                // The body text from the helper, or an empty string if it had none, gets the
                // failure appended.
                String emailBody = emailIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (emailBody == null) {
                    emailBody = "";
                }
                emailBody = emailBody + "\n\nFailed to collect the log: " + e;
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }
            return emailIntent;
        }

        @Override
        protected void onPreExecute() {
            showHelpAndSupportEmailProgressPopup();
        }

        @Override
        protected void onPostExecute(Intent emailIntent) {
            // The popup closes before the chooser opens; a null intent opens nothing.
            dismissHelpAndSupportEmailProgressPopup();
            if (emailIntent != null) {
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.help_and_support_email_task_chooser_title)));
            }
        }

    }

    /**
     * Applies one workflow Transition to the selected expenses. doInBackground prunes the
     * selection and validates each item. It then either writes nothing and records the invalid
     * count for a dialog, or updates all valid rows and queues one state change per item.
     * onPostExecute chooses the dialog or refresh on the UI thread.
     */
    private class BulkEditTask extends AsyncTask<Void, Void, Void> {

        private static final String TAG = "BulkEditTask";
        private ProgressDialog progress;
        /**
         * Flags set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards
         * on the UI thread.
         */
        private boolean udateUi;
        private Transition transition;
        private boolean prevalidationFailed;
        private boolean noItemsToProcess;

        public BulkEditTask(Transition transition) {
            log("constructor: entered");
            this.transition = transition;
        }

        @Override
        protected void onPreExecute() {
            log("onPreExecute: entered");
            // A non-cancelable progress popup that stays up until onPostExecute dismisses it.
            progress = new ProgressDialog(ExpenseListActivity.this);
            progress.setMessage(getString(R.string.bulk_edit_task_progress_popup_msg));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            final int targetState = transition.targetState;
            log("doInBackground: entered, targetState = " + Expense.getBusinessWorkflowStateForToString(targetState));
            log("doInBackground: dirty ids = " + Arrays.toString(bulkEditSelectedItemIds.toArray()));
            // The selection is first pruned against a fresh list cursor, so ids that were filtered
            // out or deleted since they were selected are dropped.
            final Cursor c = dbHelper.getListCursor(ExpenseListActivity.this);
            try {
                updateBulkEditSelectedItemIds(c);
            } finally {
                DBHelper.safelyCloseCursor(c);
            }
            // If nothing is left after pruning, all work is skipped and the task ends in the
            // no-items dialog.
            if (!bulkEditSelectedItemIds.isEmpty()) {
                log("doInBackground: cleared ids = " + Arrays.toString(bulkEditSelectedItemIds.toArray()));
                // A copy of the ids to iterate over, because invalid ids are removed from the
                // shared list inside the loop.
                final List<Long> ids = new ArrayList<Long>(bulkEditSelectedItemIds.size());
                ids.addAll(bulkEditSelectedItemIds);
                final List<Expense> bulkEditItems = new ArrayList<Expense>(ids.size());
                int invalidTransitionCount = 0;
                final List<Long> validIds = new ArrayList<Long>(bulkEditItems.size());
                // Each id ends up valid (kept for the update), invalid (removed from the selection
                // and counted), or failed to load (logged only, left selected, but not in
                // validIds).
                for (Long l : ids) {
                    final long id = l.longValue();
                    try {
                        final Expense item = dbHelper.getExpense(id);
                        if (WorkflowStateHelper.isValidTransition(item, settings, targetState)) {
                            bulkEditItems.add(item);
                            validIds.add(Long.valueOf(id));
                        } else {
                            log("doInBackground: got invalid for transition item = " + item);
                            bulkEditSelectedItemIds.remove(Long.valueOf(id));
                            invalidTransitionCount++;
                        }
                    } catch (Exception e) {
                        log("doInBackground: failed to get item for id " + id, e);
                    }
                }
                // Any invalid item stops the whole change, and nothing is written. Example: 5
                // selected with 2 invalid gives a dialog showing 2 and leaves 3 selected; the
                // rerun from that dialog then updates those 3 if they are all valid.
                if (invalidTransitionCount > 0) {
                    log("doInBackground: invalid transition detected, count = " + invalidTransitionCount);
                    bulkEditPrevalidationDialogParams = new BulkEditPrevalidationDialogParams(
                            invalidTransitionCount, transition);
                    prevalidationFailed = true;
                } else {
                    udateUi = true;
                    log("doInBackground: going to update DB..");
                    // The rows are updated in one batch first, then one queue row is written per
                    // item. If the queue database cannot be opened, the error is logged and the
                    // row updates stay in place.
                    dbHelper.batchUpdateBusinessWorkflowState(validIds, targetState, false);
                    log("doInBackground: going to add items to the persistent queue of 'pending state changes'..");
                    final ChangeWorkflowStateQueueDBHelper changeWorkflowStateQueueDBHelper = new ChangeWorkflowStateQueueDBHelper(
                            ExpenseListActivity.this);
                    try {
                        changeWorkflowStateQueueDBHelper.establishDb(true);
                        for (Expense item : bulkEditItems) {
                            final ChangeWorkflowStateQueueDBHelper.InsertData data = new ChangeWorkflowStateQueueDBHelper.InsertData(
                                    item.getId(), targetState);
                            changeWorkflowStateQueueDBHelper.insertQueueItem(data);
                        }
                    } catch (ChangeWorkflowStateQueueDBHelper.EstablishDBException e) {
                        log("doInBackground", e);
                    } finally {
                        changeWorkflowStateQueueDBHelper.cleanup();
                    }
                }
            } else {
                log("doInBackground: no items to process");
                noItemsToProcess = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void arg0) {
            log("onPostExecute: entered");
            progress.dismiss();
            // noItemsToProcess is checked first, then prevalidationFailed, then the plain refresh.
            // The prevalidation case also requeries the list before its dialog opens.
            if (noItemsToProcess) {
                showDialog(DIALOG_BULK_EDIT_NO_ITEMS_TO_PROCESS_ID);
            } else if (prevalidationFailed) {
                log("onPostExecute: going to update UI..");
                requeryCursor();
                showDialog(DIALOG_BULK_EDIT_PREVALIDATION_ID);
            } else if (udateUi) {
                log("onPostExecute: going to update UI..");
                requeryCursor();
            }
        }

        /**
         * These hide the activity's log methods inside the task, so every log call in BulkEditTask
         * goes to Log with this tag: debug level for messages, error level with a throwable.
         */
        private void log(String msg) {
            Log.d(TAG, msg);
        }

        private void log(String msg, Throwable t) {
            Log.e(TAG, msg, t);
        }

    }

}
