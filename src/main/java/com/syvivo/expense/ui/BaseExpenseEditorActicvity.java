/*
 * Serves as the shared base for expense-editing screens. It provides pick-list popups for seven
 * custom-field text views, a confirmation dialog that opens a reimbursement URL in a browser,
 * toast hints, and a one-time download of server-side custom category sets. Before a popup is
 * shown, the cfN text views and initialCFnValue fields must be set; onPrepareDialog maps each
 * popup id to its initial value, its settings CustomField and its text view. On a clean start of a
 * new item, onCreate runs GetCategorySetsTask, whose result fills customCategorySets and opens the
 * set-selection dialog. That dialog's OK button starts UpdateCategoriesTask, which sends the
 * choice to the server, downloads the provisioning profile, rewrites custom fields and vendors in
 * settings, then calls the onCustomCategorySetDownloaded hook. The reimbursement URL, the
 * edit-block flag and pending set state survive recreation through the saved-instance bundle.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.internet.http.util.HttpUtil;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.Category;
import com.syvivo.expense.model.CustomField;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.util.CategoriesParser;
import com.syvivo.expense.util.CategorySetsParser;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.GMTOffsetHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.ToastHelper;
import com.syvivo.expense.util.ui.ComboBoxHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BaseExpenseEditorActicvity extends BaseActivity {

    /**
     * Dialog ids share one numeric block: the CF1 to CF6 popups take 10012341 to 10012346, this
     * one 10012347, the workflow alert 10012348, the set selector 10012349 and CF7 10012350. They
     * must stay distinct because onCreateDialog and onPrepareDialog branch on them.
     */
    private static final int DIALOG_REIMBURSEMENT_CONFIRMATION_ID = 10012347;

    /**
     * Protected so subclasses can show it with showDialog; the dialog built for it has only an OK
     * button with no click handler.
     */
    protected static final int DIALOG_WORKFLOW_USERS_ONLY_ALERT_ID = 10012348;

    /**
     * Pending selection of Custom Category Set.
     */
    private static final int DIALOG_SELECT_CUSTOM_CATEGORY_SET_ID = 10012349;

    /**
     * The class-name prefix keeps these four keys apart from the unprefixed stateInitialCfN keys
     * written into the same bundle.
     */
    private static final String STATE_REIMBURSEMENT_URL = "BaseExpenseEditorActicvity.reimbursementUrl";
    private static final String STATE_EDITS_ARE_BLOCKED = "BaseExpenseEditorActicvity.editsAreBlocked";
    private static final String STATE_CUSTOM_CATEGORY_SETS = "BaseExpenseEditorActicvity.customCategorySets";
    private static final String STATE_SELCETED_CUSTOM_CATEGORY_SET = "BaseExpenseEditorActicvity.selectedCustomCategorySet";

    /**
     * CF1 to CF6 are consecutive, so the dialog methods test them as one range; CF7 comes after
     * the three other dialog ids and has to be tested on its own.
     */
    protected static final int DIALOG_SHOW_CF1_POPUP_ID = 10012341;
    protected static final int DIALOG_SHOW_CF2_POPUP_ID = 10012342;
    protected static final int DIALOG_SHOW_CF3_POPUP_ID = 10012343;
    protected static final int DIALOG_SHOW_CF4_POPUP_ID = 10012344;
    protected static final int DIALOG_SHOW_CF5_POPUP_ID = 10012345;
    protected static final int DIALOG_SHOW_CF6_POPUP_ID = 10012346;
    protected static final int DIALOG_SHOW_CF7_POPUP_ID = 10012350;

    /**
     * Per-field source values handed to ComboBoxHelper.getValues when the matching popup is
     * prepared; a null value is replaced by the R.string.empty resource first.
     */
    protected String initialCF1Value;
    protected String initialCF2Value;
    protected String initialCF3Value;
    protected String initialCF4Value;
    protected String initialCF5Value;
    protected String initialCF6Value;
    protected String initialCF7Value;

    /**
     * Set by processLaunchURL just before the confirmation dialog is shown, and set back to null
     * on every way that dialog closes; null or empty means no reimbursement is pending.
     */
    private String reimbursementUrl;

    /**
     * Saved and restored with the instance state; within this class it is only stored, never read
     * to decide anything.
     */
    protected boolean blockEdits;

    /**
     * Names from the last GetCategorySetsTask, in the same order as the selection dialog's rows,
     * so a row position indexes straight into this array; cleared once a choice has been passed to
     * UpdateCategoriesTask.
     */
    private String[] customCategorySets;
    /**
     * Value from {@link #customCategorySets} which is currently selected, or <code>null</code> if user did not select anything yet.
     */
    private String selectedCustomCategorySet;

    /**
     * Bundle keys for initialCF1Value to initialCF7Value; onSaveInstanceState writes them, while
     * onRestoreInstanceState here reads back only the four prefixed keys.
     */
    protected static final String STATE_INITIAL_CF1_VALUE = "stateInitialCf1Value";
    protected static final String STATE_INITIAL_CF2_VALUE = "stateInitialCf2Value";
    protected static final String STATE_INITIAL_CF3_VALUE = "stateInitialCf3Value";
    protected static final String STATE_INITIAL_CF4_VALUE = "stateInitialCf4Value";
    protected static final String STATE_INITIAL_CF5_VALUE = "stateInitialCf5Value";
    protected static final String STATE_INITIAL_CF6_VALUE = "stateInitialCf6Value";
    protected static final String STATE_INITIAL_CF7_VALUE = "stateInitialCf7Value";

    /**
     * getTextView returns these by popup id; the popup reads the current text to choose the row to
     * highlight and writes the picked row back, so each view must be assigned before its popup is
     * shown.
     */
    protected AutoCompleteTextView cf1TextView;
    protected AutoCompleteTextView cf2TextView;
    protected AutoCompleteTextView cf3TextView;
    protected AutoCompleteTextView cf4TextView;
    protected AutoCompleteTextView cf5TextView;
    protected AutoCompleteTextView cf6TextView;
    protected AutoCompleteTextView cf7TextView;

    protected Button cf1Button;
    protected Button cf2Button;
    protected Button cf3Button;
    protected Button cf4Button;
    protected Button cf5Button;
    protected Button cf6Button;
    protected Button cf7Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // show an instruction how to save an item only if this does not apply to a specific sub-class
        //
        if (!(this instanceof ExpenseEditorActivity))
            instructHowToSaveItem();

        // The category-set download starts only on a fresh launch of a plain editor for a new
        // item. It must not be a split or regular expense editor, and the intent must carry no
        // positive _id extra (a missing extra defaults to -1 and counts as new). The settings flag
        // asking for custom lists must also still be on.
        if (isCleanStart &&
                !(this instanceof SplitExpenseEditorActivity) &&
                !(this instanceof ExpenseEditorActivity) &&
                (getIntent().getLongExtra("_id", -1L) <= 0L) &&
                settings.isLoadCustomCategoryLists()) {
            // Without a connected network the download is skipped silently; the settings flag
            // stays on, so a later clean start tries again.
            if (ConnectivityHelper.isAnyNetworkConnected(this))
                new GetCategorySetsTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written unconditionally, so a field that is null is stored as null and comes back as
        // null.
        outState.putString(STATE_INITIAL_CF1_VALUE, initialCF1Value);
        outState.putString(STATE_INITIAL_CF2_VALUE, initialCF2Value);
        outState.putString(STATE_INITIAL_CF3_VALUE, initialCF3Value);
        outState.putString(STATE_INITIAL_CF4_VALUE, initialCF4Value);
        outState.putString(STATE_INITIAL_CF5_VALUE, initialCF5Value);
        outState.putString(STATE_INITIAL_CF6_VALUE, initialCF6Value);
        outState.putString(STATE_INITIAL_CF7_VALUE, initialCF7Value);
        // Only a non-empty URL is stored; on restore, getString returns null for the absent key,
        // which again means nothing is pending.
        if (!TextUtils.isEmpty(reimbursementUrl)) {
            outState.putString(STATE_REIMBURSEMENT_URL, reimbursementUrl);
        }
        outState.putBoolean(STATE_EDITS_ARE_BLOCKED, blockEdits);
        // The set names and any partial choice are kept so a pending set selection survives
        // recreation with its names still available to index into.
        outState.putStringArray(STATE_CUSTOM_CATEGORY_SETS, customCategorySets);
        outState.putString(STATE_SELCETED_CUSTOM_CATEGORY_SET, selectedCustomCategorySet);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each getter falls back to null or false when its key is absent from the bundle.
        reimbursementUrl = savedInstanceState.getString(STATE_REIMBURSEMENT_URL);
        blockEdits = savedInstanceState.getBoolean(STATE_EDITS_ARE_BLOCKED);
        customCategorySets = savedInstanceState.getStringArray(STATE_CUSTOM_CATEGORY_SETS);
        selectedCustomCategorySet = savedInstanceState.getString(STATE_SELCETED_CUSTOM_CATEGORY_SET);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // For example, id 10012347 for the reimbursement dialog is above CF6's 10012346 and below
        // CF7, so it skips this branch. Custom-field popups are built with a placeholder title and
        // an empty items array. The empty array still makes the AlertDialog create the ListView
        // that onPrepareDialog fills on each show, so one dialog instance serves every later show.
        if ((id >= DIALOG_SHOW_CF1_POPUP_ID && id <= DIALOG_SHOW_CF6_POPUP_ID) || id == DIALOG_SHOW_CF7_POPUP_ID) {
            dialog = new AlertDialog.Builder(this).setTitle("stub").setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).setItems(new String[] {
            }, null).create();
        } else if (id == DIALOG_REIMBURSEMENT_CONFIRMATION_ID) {
            // Shared by the Cancel button and the back-key cancel, so both paths clear the URL and
            // run the dismissal hook just as the OK path does.
            final Runnable canceler = new Runnable() {
                public void run() {
                    log("reimbursement has been canceled by user");
                    reimbursementUrl = null;
                    onReimbursementConfirmationDialogDismissed();
                }
            };
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_reimbursement_confirmation_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            log("user selected to proceed with reimbursement, so going to open an External Browser for " + reimbursementUrl);
                            // Opens the stored URL with an ACTION_VIEW intent and then clears it,
                            // so onSaveInstanceState stops storing it and the hook sees no pending
                            // URL.
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(reimbursementUrl)));
                            reimbursementUrl = null;
                            onReimbursementConfirmationDialogDismissed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            canceler.run();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            canceler.run();
                        }
                    })
                    .create();
        } else if (id == DIALOG_WORKFLOW_USERS_ONLY_ALERT_ID) {
            dialog = new AlertDialog.Builder(this).setMessage(R.string.workflow_users_only_alert).setNeutralButton(R.string.ok, (DialogInterface.OnClickListener) null).
                    create();
        } else if (id == DIALOG_SELECT_CUSTOM_CATEGORY_SET_ID) {
            // The dialog cannot be cancelled, and its OK button stays disabled until a row is
            // checked, so the only way out is to pick a set and press OK.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_custom_category_set_msg)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            log("DIALOG_SELECT_CUSTOM_CATEGORY_SET: ok btn clicked");
                            // The checked position indexes customCategorySets because the dialog's
                            // rows were built from that same array in the same order.
                            int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            log("DIALOG_SELECT_CUSTOM_CATEGORY_SET: selected item position = " + pos);
                            selectedCustomCategorySet = customCategorySets[pos];
                            log("DIALOG_SELECT_CUSTOM_CATEGORY_SET: selected item = " + selectedCustomCategorySet);
                            // UpdateCategoriesTask receives the chosen name as params[0]. Both
                            // fields are cleared right after starting it, so later instance-state
                            // saves carry no pending choice and the next GetCategorySetsTask
                            // starts from a fresh list.
                            new UpdateCategoriesTask().execute(selectedCustomCategorySet);
                            customCategorySets = null;
                            selectedCustomCategorySet = null;
                        }
                    })
                    .setSingleChoiceItems(customCategorySets, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Records the tapped row and then enables the OK button, which
                            // onPrepareDialog had disabled while nothing was chosen.
                            selectedCustomCategorySet = customCategorySets[item];
                            log("DIALOG_SELECT_CUSTOM_CATEGORY_SET: selected item = " + selectedCustomCategorySet);
                            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                        }
                    })
                    .setCancelable(false)
                    .create();
        } else {
            // Any other id, including ids a subclass defines, is left to the parent's
            // onCreateDialog.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The method is called right after the reimbursement confirmation dialog is dismissed.
     */
    protected void onReimbursementConfirmationDialogDismissed() {
        // Reached from every closing path of the reimbursement dialog, always after
        // reimbursementUrl has been set to null; subclasses override it to continue their flow.
        log("onReimbursementConfirmationDialogDismissed");
    }

    /**
     * The method is called by Android when the device configuration changes, e.g. when user rotates the device.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Rebuilt on every show. The rows come from the field's initial value combined with its
        // settings CustomField, and the highlight follows whatever the text view holds at that
        // moment.
        if ((id >= DIALOG_SHOW_CF1_POPUP_ID && id <= DIALOG_SHOW_CF6_POPUP_ID) || id == DIALOG_SHOW_CF7_POPUP_ID) {
            String initialVal = getInitialCFValue(id);
            if (initialVal == null) initialVal = getString(R.string.empty);
            // Positions in this list drive both the highlighted row and the click handler, so both
            // must read the same list object.
            final ArrayList<String> items = ComboBoxHelper.getValues(initialVal, getCustomField(id));
            final AutoCompleteTextView textView = getTextView(id);
            final String textInTheFieldBeforeTheDialogHasBeenDisplayed = textView.getText().toString().trim();
            int foundItemIndex = items.indexOf(textInTheFieldBeforeTheDialogHasBeenDisplayed);
            if (foundItemIndex == -1) { //  special case: if the list does not contain an exact value, select first item starting with exactly this value
                // For example, with rows Food, Travel, Train and the field holding Tra, indexOf
                // gives -1, and the loop stops at Travel, index 1; only the first prefix match
                // counts.
                for (String item : items) {
                    if (item.startsWith(textInTheFieldBeforeTheDialogHasBeenDisplayed)) {
                        foundItemIndex = items.indexOf(item);
                        break;
                    }
                }
            }

            // A new adapter on every show replaces the one set on the previous show, so the list
            // always reflects the current initial value and settings.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);

            final AlertDialog d = (AlertDialog) dialog;
            // Replaces the placeholder title from onCreateDialog with the custom field's label,
            // formatted through the select_item string.
            d.setTitle(getString(R.string.select_item, getCustomField(id).getLabel()));

            ListView listView = d.getListView();
            listView.setAdapter(adapter);
            // The listener captures this show's rows and text view. Picking a row copies its exact
            // text into the field and closes the popup.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selectedItem = items.get(position);
                    log("selected item = " + selectedItem);
                    textView.setText(selectedItem);
                    d.dismiss();
                }
            });
            if (foundItemIndex != -1) {
                // Moves the list to the matched row; with no exact or prefix match, no row is
                // singled out.
                listView.setSelection(foundItemIndex);
            }
        } else if (id == DIALOG_SELECT_CUSTOM_CATEGORY_SET_ID) {
            log("onPrepareDialog: selectedCustomCategorySet = " + selectedCustomCategorySet);
            // Runs on every show, so the OK button is enabled only when a set choice is already
            // recorded, for instance one restored from the saved state.
            Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            btn.setEnabled(selectedCustomCategorySet != null);
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Maps a custom-field popup id to its initialCFnValue. Any other id, such as the reimbursement
     * dialog's, throws IllegalArgumentException, so callers must first apply the same id test as
     * onPrepareDialog.
     */
    private String getInitialCFValue(int id) {
        String initialVal;
        switch (id) {
            case DIALOG_SHOW_CF1_POPUP_ID:
                initialVal = initialCF1Value;
                break;
            case DIALOG_SHOW_CF2_POPUP_ID:
                initialVal = initialCF2Value;
                break;
            case DIALOG_SHOW_CF3_POPUP_ID:
                initialVal = initialCF3Value;
                break;
            case DIALOG_SHOW_CF4_POPUP_ID:
                initialVal = initialCF4Value;
                break;
            case DIALOG_SHOW_CF5_POPUP_ID:
                initialVal = initialCF5Value;
                break;
            case DIALOG_SHOW_CF6_POPUP_ID:
                initialVal = initialCF6Value;
                break;
            case DIALOG_SHOW_CF7_POPUP_ID:
                initialVal = initialCF7Value;
                break;
            default:
                throw new IllegalArgumentException("invalid dialog id");
        }
        return initialVal;
    }

    /**
     * Translates a popup id to a zero-based settings index, from CF1 to 0 up to CF7 to 6, and
     * returns that field; for example, DIALOG_SHOW_CF5_POPUP_ID gives getField(4).
     */
    private CustomField getCustomField(int id) {
        int idx;
        switch (id) {
            case DIALOG_SHOW_CF1_POPUP_ID:
                idx = 0;
                break;
            case DIALOG_SHOW_CF2_POPUP_ID:
                idx = 1;
                break;
            case DIALOG_SHOW_CF3_POPUP_ID:
                idx = 2;
                break;
            case DIALOG_SHOW_CF4_POPUP_ID:
                idx = 3;
                break;
            case DIALOG_SHOW_CF5_POPUP_ID:
                idx = 4;
                break;
            case DIALOG_SHOW_CF6_POPUP_ID:
                idx = 5;
                break;
            case DIALOG_SHOW_CF7_POPUP_ID:
                idx = 6;
                break;
            default:
                throw new IllegalArgumentException("invalid dialog id");
        }
        return getSettings().getCustomFields().getField(idx);
    }

    /**
     * Uses the same id mapping as getCustomField and returns the view field as it currently
     * stands, which is null if it was never assigned.
     */
    private AutoCompleteTextView getTextView(int id) {
        AutoCompleteTextView textView;
        switch (id) {
            case DIALOG_SHOW_CF1_POPUP_ID:
                textView = cf1TextView;
                break;
            case DIALOG_SHOW_CF2_POPUP_ID:
                textView = cf2TextView;
                break;
            case DIALOG_SHOW_CF3_POPUP_ID:
                textView = cf3TextView;
                break;
            case DIALOG_SHOW_CF4_POPUP_ID:
                textView = cf4TextView;
                break;
            case DIALOG_SHOW_CF5_POPUP_ID:
                textView = cf5TextView;
                break;
            case DIALOG_SHOW_CF6_POPUP_ID:
                textView = cf6TextView;
                break;
            case DIALOG_SHOW_CF7_POPUP_ID:
                textView = cf7TextView;
                break;
            default:
                throw new IllegalArgumentException("invalid dialog id");
        }
        return textView;
    }

    /**
     * Extracts LaunchURL from the specified string and starts displaying confirmation dialog asking user if he wants to proceed to an
     * external browser or not.
     * 
     * @param str -- string to extract LaunchURL from, may be <code>null</code> in which case method call is ignored.
     * @return true if launch URL has been found and processing initiated (i.e. confirmation dialog has been displayed), or false otherwise.
     */
    protected boolean processLaunchURL(String str) {
        // Takes the text between the first <LaunchURL> and the first </LaunchURL>; for example,
        // <r><LaunchURL>abc</LaunchURL></r> yields abc.
        String launchURL = null;

        if (str != null) {
            String LAUNCH_URL_START_MARKER = "<LaunchURL>";
            int startIndex = str.indexOf(LAUNCH_URL_START_MARKER);
            if (startIndex != -1) {
                int endIndex = str.indexOf("</LaunchURL>");
                // If the closing marker is missing or comes before the opening one, nothing is
                // extracted and the method returns false.
                if (endIndex != -1 && endIndex > startIndex) {
                    launchURL = str.substring(startIndex + LAUNCH_URL_START_MARKER.length(), endIndex);
                }
            }
        }

        boolean launchURLFound = false;
        // An empty pair, <LaunchURL></LaunchURL>, yields an empty string and is treated as not
        // found, so no dialog appears.
        if (!TextUtils.isEmpty(launchURL)) {
            log("processLaunchURL: found launchURL = " + launchURL);
            // Must be stored before showDialog, because the dialog's OK handler reads this field
            // when it is pressed, not when it is created.
            reimbursementUrl = launchURL;
            showDialog(DIALOG_REIMBURSEMENT_CONFIRMATION_ID);
            launchURLFound = true;
        }

        return launchURLFound;
    }

    /**
     * Just show a message telling user where he can save item.
     */
    protected void instructHowToSaveItem() {
        String msg = getString(R.string.how_to_save_item_instruction);
        ToastHelper.showToast(getApplicationContext(), msg);
    }

    /**
     * Just show a message saying that item is being saved.
     */
    protected void informItemIsBeingSaved() {
        String msg = getString(R.string.item_is_being_saved_msg);
        ToastHelper.showToast(getApplicationContext(), msg);
    }

    /**
     * Initializes the specified WebView as a "Save Draft" link.
     * 
     * @param link -- WebView which will be initialized as a "Save Draft Link".
     */
    protected void initSaveDraftLink(WebView link) {
        // Copies the root view's drawing-cache background colour onto the WebView before the link
        // content is loaded.
        final int bgColor = link.getRootView().getDrawingCacheBackgroundColor();
        link.setBackgroundColor(bgColor);

        // Wraps the localized label in a centred anchor with a fixed href; loadData renders the
        // snippet as UTF-8 HTML.
        String html = "<center><a href=\"http://savedraft\">" + getString(R.string.save_draft_link_label) + "</a></center>";

        link.loadData(html, "text/html", "utf-8");
    }

    /**
     * Shows the edits-blocked warning as a short toast; it does not check blockEdits, so callers
     * decide when it applies.
     */
    protected void alertEditsAreBlocked() {
        final String msg = getString(R.string.edits_blocked_for_approved_items_warning);
        ToastHelper.showToast(getApplicationContext(), msg);
    }

    /**
     * The method is called from {@link UpdateCategoriesTask} right after custom set is selected and successfully downloaded.
     * Sub-classes are expected to override it and update their UIs accordingly.
     */
    protected void onCustomCategorySetDownloaded() {
        log("onCustomCategorySetDownloaded: entered");
    }

    /**
     * Returns the configured default for the zero-based field index only when that value appears
     * in the field's current value list; otherwise it returns an empty string. For example,
     * default Travel with values Food and Travel gives Travel, but after an update replaces the
     * list without Travel, the result is empty. Indexes 0 to 6 each map to their own cfN default
     * getter.
     */
    protected String getDefaultCustomFieldValue(int index) {
        final Settings settings = this.settings;
        final List<String> values = settings.getCustomFields().getField(index).getValues();
        String defaultValue;
        if (index == 0) {
            defaultValue = settings.getCf1DefaultValue();
        } else if (index == 1) {
            defaultValue = settings.getCf2DefaultValue();
        } else if (index == 2) {
            defaultValue = settings.getCf3DefaultValue();
        } else if (index == 3) {
            defaultValue = settings.getCf4DefaultValue();
        } else if (index == 4) {
            defaultValue = settings.getCf5DefaultValue();
        } else if (index == 5) {
            defaultValue = settings.getCf6DefaultValue();
        } else if (index == 6) {
            defaultValue = settings.getCf7DefaultValue();
        } else {
            throw new IllegalArgumentException("invalid index (" + index + "), [0-6] are expected");
        }
        return values.contains(defaultValue) ? defaultValue : "";
    }

    /**
     * onPreExecute shows a spinner on the UI thread, doInBackground fetches and parses the set
     * names, and onPostExecute dismisses the spinner and either opens the selection dialog or
     * shows a failure toast.
     */
    protected class GetCategorySetsTask extends AsyncTask<Void, Void, GetCategorySetsTaskResult> {

        private static final String TAG = "SyviVo Expense: GetCategorySetsTask";

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            log("onPreExecute: entered");
            // Kept in a field so onPostExecute can dismiss it; it cannot be cancelled, so the user
            // waits for the task to finish.
            progress = new ProgressDialog(BaseExpenseEditorActicvity.this);
            progress.setMessage(getString(R.string.get_category_set_task_progress_popup_msg));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected GetCategorySetsTaskResult doInBackground(Void... params) {
            log("doInBackground: entered");

            // Credentials and the URL are read from the activity's settings on the background
            // thread.
            String login = settings.getLogin();
            String password = settings.getPassword();
            String url = URLProvider.getGetCategoryChoicesURL(settings);

            HttpClient client = null;
            GetCategorySetsTaskResult result;

            // The outer finally closes the client on every exit, including both early returns from
            // the catch blocks below.
            try {
                //
                // first, download the list of custom category sets available on server
                //
                String response;
                // Any exception from building the request, executing it, checking the status or
                // reading the body ends the task with an error result.
                try {
                    HttpGet get;
                    get = new HttpGet(url);
                    HttpUtil.setCredentials(login, password, get);

                    client = new DefaultHttpClient();
                    final HttpResponse httpResponse = client.execute(get);
                    HttpUtil.checkHttpResponseCode(httpResponse);
                    response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                } catch (Exception e) {
                    log("doInBackground: failed to pass networking: " + e);
                    return new GetCategorySetsTaskResult(e);
                }
                log("doInBackground: got response:\n" + response);

                //
                // now parse sets of custom categories
                //
                try {
                    // A parse exception also becomes an error result; on success the parser's list
                    // is kept as it is.
                    result = new GetCategorySetsTaskResult(CategorySetsParser.parse(response));
                } catch (Exception e) {
                    return new GetCategorySetsTaskResult(e);
                }

            } finally {
                IOUtils.safelyCloseHttpClient(client);
            }

            return result;
        }

        @Override
        protected void onPostExecute(GetCategorySetsTaskResult result) {
            log("onPostExecute: entered, result = " + result);

            progress.dismiss();

            // On success the names are copied into the array that backs the selection dialog's
            // rows, and any earlier partial choice is cleared so OK starts disabled.
            if (result.error == null) {
                customCategorySets = new String[result.categorySets.size()];
                result.categorySets.toArray(customCategorySets);
                selectedCustomCategorySet = null;

                showDialog(DIALOG_SELECT_CUSTOM_CATEGORY_SET_ID);
            } else {
                // A network or parse failure leaves customCategorySets untouched and shows only a
                // long toast.
                String msg = getString(R.string.get_category_set_task_failure_msg);
                ToastHelper.showLongToast(BaseExpenseEditorActicvity.this, msg);
            }
        }

        private void log(String msg) {
            Log.d(TAG, msg);
        }

    } // class GetCategorySetsTask

    /**
     * Holds either the parsed names or the exception; only the failure constructor sets error, and
     * onPostExecute tests error to tell the two cases apart.
     */
    private static class GetCategorySetsTaskResult {

        /**
         * List of Custom Category Sets available on server for this user, or <code>null</code> if an error occurred OR if response did not
         * contain Custom Category Sets.
         */
        final List<String> categorySets;

        /**
         * A networking, I/O or parsing error, or <code>null</code> if request has completed successfully.
         */
        final Exception error;

        /**
         * Constructor for successful case.
         */
        private GetCategorySetsTaskResult(List<String> categorySets) {
            this.categorySets = categorySets;
            this.error = null;
        }

        /**
         * Constructor for case of error.
         */
        private GetCategorySetsTaskResult(Exception error) {
            this.categorySets = null;
            this.error = error;
        }

        @Override
        public String toString() {
            return "{ categorySets: " + categorySets + ", error: " + error + " }";
        }
    }

    /**
     * The task updates server-side and client-side categories according to the specified set.
     */
    private class UpdateCategoriesTask extends AsyncTask<String, Void, UpdateCategoriesTaskResult> {

        private static final String TAG = "SyviVo Expense: UpdateCategoriesTask";

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            log("onPreExecute: entered");
            progress = new ProgressDialog(BaseExpenseEditorActicvity.this);
            progress.setMessage(getString(R.string.update_categories_task_progress_popup_msg));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected UpdateCategoriesTaskResult doInBackground(String... params) {
            log("doInBackground: entered");

            // Connectivity is checked first; without a network the task ends with a
            // NoInternetException result, and nothing is sent or changed.
            if (!ConnectivityHelper.isAnyNetworkConnected(BaseExpenseEditorActicvity.this)) {
                return new UpdateCategoriesTaskResult(new NoInternetException("no internet"));
            } else {
                // The application-wide lock is held across both requests and all the settings
                // updates, so other code synchronizing on the same object waits until the whole
                // sequence ends.
                synchronized (ExpenseApplication.GET_PROVISIONING_PROFILE_LOCK) {

                    final String login = settings.getLogin();
                    final String password = settings.getPassword();

                    //
                    // first, pass set-server-categories.php so that server would know which of its custom categories we are going to work on
                    //
                    {
                        // This first request only tells the server which set to use. Its body is
                        // logged and otherwise ignored, but a failure here aborts the task before
                        // the profile request is made.
                        String url = URLProvider.getSetServerCategoriesURL(settings);

                        HttpClient client = null;
                        try {
                            String response;
                            try {
                                // The chosen name is URL-encoded as the Value parameter; for
                                // example, a space in the name becomes a plus sign.
                                url = url + "?Action=CHOOSELIST&Value=" + URLEncoder.encode(params[0], "UTF-8");
                                final HttpGet get = new HttpGet(url);
                                HttpUtil.setCredentials(login, password, get);
                                client = new DefaultHttpClient();
                                final HttpResponse httpResponse = client.execute(get);
                                HttpUtil.checkHttpResponseCode(httpResponse);
                                response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                            } catch (Exception e) {
                                log("doInBackground: failed to pass set-server-categories.php networking: " + e);
                                return new UpdateCategoriesTaskResult(e);
                            }
                            log("doInBackground: got response from set-server-categories.php:\n" + response);
                        } finally {
                            IOUtils.safelyCloseHttpClient(client);
                        }
                    }

                    //
                    // then, pass get-provisioning-profile.php to get provisioning profile, which contains <Categories> section
                    //
                    {
                        // The profile is requested by POST with its parameters in the query
                        // string: GMTOffset from GMTOffsetHelper and UniqueID from the stored
                        // device id, both URL-encoded.
                        String url = URLProvider.getProvisioningProfileURL(settings);
                        //
                        String response;
                        HttpClient client = null;
                        try {
                            final StringBuilder query = new StringBuilder(64);
                            query.append("GMTOffset=").append(URLEncoder.encode(GMTOffsetHelper.getGMTOffsetParam(), "UTF-8"));
                            query.append("&UniqueID=").append(URLEncoder.encode(settings.getDeviceId(), "UTF-8"));
                            url += '?' + query.toString();

                            final HttpPost post = new HttpPost(url);
                            HttpUtil.setCredentials(login, password, post);

                            client = new DefaultHttpClient();
                            final HttpResponse httpResponse = client.execute(post);
                            HttpUtil.checkHttpResponseCode(httpResponse);
                            response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        } catch (Exception e) {
                            // A failure in this request returns an error result before any
                            // settings are touched.
                            log("doInBackground: failed to pass get-provisioning-profile.php networking: " + e);
                            return new UpdateCategoriesTaskResult(e);
                        } finally {
                            IOUtils.safelyCloseHttpClient(client);
                        }
                        log("doInBackground: got response from get-provisioning-profile.php:\n" + response);
                        //
                        // parse Categories section
                        //
                        CategoriesParser.Result parseResult;
                        try {
                            // A parse failure likewise returns before any settings change.
                            parseResult = CategoriesParser.parse(response);
                        } catch (Exception e) {
                            return new UpdateCategoriesTaskResult(e);
                        }
                        // onPostExecute treats a null list as a profile without a Categories
                        // section; that case skips the field update below but still reaches the
                        // settings save.
                        List<Category> categories = parseResult.categorySets;
                        //
                        // the server may ask for a bulk device-to-server sync, remember that in the settings
                        //
                        if (parseResult.requestDeviceToServerEdits) {
                            log("doInBackground: requestDeviceToServerEdits detected");
                            try {
                                // A failed save is only logged and the task continues, so the sync
                                // request may not be remembered while the categories still update.
                                settings.setBulkPhoneServerSyncRequested(true).save();
                            } catch (Settings.SettingsNotSavedException e) {
                                log("doInBackground: failed to update settings after setBulkPhoneServerSyncRequested(true)", e);
                            }
                        }
                        //
                        // finally, update local custom fields and vendors
                        //
                        if (categories != null) {
                            // Positions map onto settings like this: 0 to 3 go to custom fields 0
                            // to 3, position 4 goes to the vendor list, and positions 5, 6 and 7
                            // go to custom fields 4, 5 and 6. Custom fields also take the
                            // category's label; vendors take only its options.
                            final CustomFields customFields = settings.getCustomFields();
                            final int count = categories.size();
                            for (int i = 0; i < count; i++) {
                                final Category category = categories.get(i);

                                final List<String> values;
                                if (i == 4) { // the fifth category updates the vendor list
                                    log("doInBackground: updating vendors");
                                    values = settings.getVendors().getValues();
                                } else {
                                    // Past the vendor slot, the index shifts down by one; for
                                    // example, i = 6 updates custom field 5.
                                    int fieldIndex = i > 4 ? i - 1 : i;
                                    log("doInBackground: updating custom field");
                                    final CustomField customField = customFields.getField(fieldIndex);
                                    customField.setLabel(category.getLabel());
                                    values = customField.getValues();
                                }

                                // The list returned by the getter is cleared and then refilled
                                // with the category's options, so values the server dropped
                                // disappear locally.
                                values.clear();
                                values.addAll(category.getOptions());
                            }
                        }

                        //
                        // update settings
                        //
                        try {
                            // Cleared whether or not categories were present, which stops onCreate
                            // from starting the download again once this save succeeds. This save
                            // comes after the field and vendor edits above.
                            settings.setLoadCustomCategoryLists(false).save();
                        } catch (Settings.SettingsNotSavedException e) {
                            log("doInBackground: failed to update settings after setLoadCustomCategoryLists(false)", e);
                        }

                        // A null categories list still counts as success here; onPostExecute then
                        // only logs it.
                        return new UpdateCategoriesTaskResult(categories);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(UpdateCategoriesTaskResult result) {
            log("onPostExecute: entered, result = " + result);

            // The spinner is dismissed before either outcome is reported.
            progress.dismiss();

            if (result.error == null) {
                if (result.categories == null) {
                    log("onPostExecute: server response did not contain Categories tag, so just do nothing");
                } else {
                    // Runs on the UI thread after settings were updated in the background, so
                    // overriding subclasses can refresh their views directly.
                    onCustomCategorySetDownloaded();
                }
            } else {
                // Any error, including no network, ends with this long toast and no hook call.
                String msg = getString(R.string.update_categories_task_failure_msg);
                ToastHelper.showLongToast(BaseExpenseEditorActicvity.this, msg);
            }

        }

        private void log(String msg, Exception e) {
            Log.e(TAG, msg, e);
        }

        private void log(String msg) {
            Log.d(TAG, msg);
        }

    } // class UpdateCategoriesTask

    /**
     * Same success-or-error shape as GetCategorySetsTaskResult, carrying Category objects instead
     * of set names.
     */
    private static class UpdateCategoriesTaskResult {

        /**
         * Non-<code>null</code> list of categories in case categories have been successfully downloaded and parsed successfully or
         * <code>null</code> otherwise.
         */
        final List<Category> categories;

        /**
         * Non-<code>null</code> iff. an error has occurred during HTTP networking/parsing or
         * <code>null</code> otherwise.
         */
        final Exception error;

        /**
         * Constructor for success case.
         */
        private UpdateCategoriesTaskResult(List<Category> categories) {
            this.categories = categories;
            this.error = null;
        }

        /**
         * Constructor for failure case.
         */
        private UpdateCategoriesTaskResult(Exception error) {
            this.categories = null;
            this.error = error;
        }

        @Override
        public String toString() {
            // Lists each element with its index; for example, two categories A and B give {
            // categories: [ 0: A, 1: B ], error: null }. An empty list prints [] and a null list
            // prints null.
            StringBuilder sb = new StringBuilder(256);
            sb.append("{ categories: ");
            if (categories == null) {
                sb.append("null");
            } else if (!categories.isEmpty()) {
                sb.append("[ ");
                int N = categories.size();
                for (int i = 0; i < N; ++i) {
                    sb.append(i).append(": ").append(categories.get(i));
                    if (i < N - 1) {
                        sb.append(", ");
                    }
                }
                sb.append(" ]");
            } else {
                sb.append("[]");
            }
            sb.append(", error: ").append(error).append(" }");
            return sb.toString();
        }

    } //class UpdateCategoriesTaskResult

}
