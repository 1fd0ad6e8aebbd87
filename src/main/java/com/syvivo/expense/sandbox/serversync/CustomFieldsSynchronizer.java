package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.CustomField;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.IComboBoxList;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pulls the provisioning profile and merges its settings, labels and custom-field lists into the
 * cached Settings.
 */
public class CustomFieldsSynchronizer {

    private static final String TAG = "SyviVo Expense: CustomFieldsSynchronizer";

    public static final int VENDOR_INDEX = 4;
    private static final int CUSTOM_FIELDS_SIZE = 7;

    /**
     * @return true if need to refresh table adapters in UI
     */
    public static boolean perform(Context context, boolean startedFromSyncLoop) {
        // Only label or value changes on the seven custom fields set this. Vendor changes update
        // the cache without asking for a UI refresh.
        boolean gotNewData = false;

        if (!isNoInternet(context)) { // continue

            // Holding the provisioning lock keeps this merge from interleaving with other code
            // that holds the same lock.
            synchronized (ExpenseApplication.GET_PROVISIONING_PROFILE_LOCK) {

                // initialize
                List<String> tempArray[] = new ArrayList[CUSTOM_FIELDS_SIZE + 1]; // one slot per feed entry, vendors included
                // labels[i] contains the label string for feed entry i
                String labels[] = new String[CUSTOM_FIELDS_SIZE + 1];

                Settings settings = Settings.getInstance(context);
                String login = settings.getLogin();
                String password = settings.getPassword();
                String deviceId = settings.getDeviceId();

                // initialize custom categories and labels downloader
                ProvisioningProfileDownloader pd = new ProvisioningProfileDownloader();

                // perform the update
                if (isNoInternet(context)) {
                    // Connectivity is checked again because it can drop while this thread waits
                    // for the lock.
                    log("download: no internet detected, so do nothing for provisioningprofile");
                } else { // continue
                    pd.initializeCategoryArraysAndLabels(context,URLProvider.getProvisioningProfileURL(settings), login, password, deviceId, startedFromSyncLoop);

                    // does the pd object (e.g. the provisioning profile) indicate that we need to update the settings for loadCustomCategoryLists?
                    if (pd.isLoadCustomCategoryLists()) {
                        // These flags are only ever turned on here. A profile that stops asking
                        // for them does not clear them.
                        settings.setLoadCustomCategoryLists(true);
                    }
                    // does the pd object (e.g. the provisioning profile) indicate that we need to update the settings for requestDeviceToServerEdits?
                    if (pd.isRequestDeviceToServerEdits()) {
                        settings.setBulkPhoneServerSyncRequested(true);
                    }

                    // does the pd object (e.g. the users document) indicate that we need to update the settings for workflowUser?
                    String workflowUser = pd.getWorkflowUser();
                    if (!TextUtils.isEmpty(workflowUser)) {
                        // Any value other than "1" (case-insensitive) turns the workflow flag off.
                        // An empty or missing value leaves it unchanged.
                        settings.setWorkflowUser(workflowUser.equalsIgnoreCase("1"));
                    }
                }

                String mileageRateStr = pd.getMileageRateStr();
                Log.d(TAG, "mileageRate string = " + StringHelper.getForToString(mileageRateStr));
                if (!TextUtils.isEmpty(mileageRateStr)) {
                    try {
                        // An unparsable rate is logged and the stored rate is kept. For example,
                        // "0.56" stores 0.56, while "abc" changes nothing.
                        double mileageRate = Double.parseDouble(mileageRateStr);
                        // modify data in settings in case we got our hands on actual value
                        settings.setMileageRate(mileageRate);
                    } catch (NumberFormatException nfe) {
                        Log.d(TAG, "failed to parse float from mileageRate string: " + nfe);
                    }
                }

                String timeRateStr = pd.getTimeRateStr();
                Log.d(TAG, "timeRate string = " + StringHelper.getForToString(timeRateStr));
                if (!TextUtils.isEmpty(timeRateStr)) {
                    try {
                        double timeRate = Double.parseDouble(timeRateStr);
                        // modify data in settings in case we got our hands on actual value
                        settings.setTimeRate(timeRate);
                    } catch (NumberFormatException nfe) {
                        Log.d(TAG, "failed to parse float from timeRate string: " + nfe);
                    }
                }

                // Slot i follows the feed order, with slot 4 (VENDOR_INDEX) for vendors, giving
                // eight slots in all.
                for (int i = 0; i < CUSTOM_FIELDS_SIZE + 1; i++) {
                    try {
                        if (isNoInternet(context)) {
                            log("download: no internet detected, so do nothing for CustomField #" + i);
                            tempArray[i] = null;
                        } else { // continue
                            labels[i] = pd.getLabel(i);
                            tempArray[i] = pd.getValues(i);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "download: failed to get values for CustomField", e);
                        if (startedFromSyncLoop && (e instanceof InvalidCredentialsException)) {
                            SyncLoopService.unauthorized401Caught = true;
                        }
                        // After a failure the loop stops. Later slots stay null, so the merge
                        // below skips them and their cache is left untouched.
                        break;
                    }
                }

                CustomFields customFields = settings.getCustomFields();

                for (int i = 0; i < CUSTOM_FIELDS_SIZE + 1; i++) {

                    List<String> categoryListFromProvProfileArrayI = tempArray[i];
                    if (categoryListFromProvProfileArrayI == null) { // failed to retrieve data for current custom field
                        continue; // to next custom field data set
                    }
                    IComboBoxList currentCachedCustomField;
                    if (i == VENDOR_INDEX) {
                        currentCachedCustomField = settings.getVendors();
                    } else {
                        //normally we need to go 1 less than index number ( i.e. CustomField 1 has field index of 0, custom field 2 has field index of 1 )
                        //but VENDOR_INDEX field is skipped for fields4
                        int customFieldIndex = i > VENDOR_INDEX ? i - 1 : i;
                        // Example: slot 5 maps to field 4 and slot 7 to field 6, while slots 0-3
                        // map to themselves.
                        currentCachedCustomField = customFields.getField(customFieldIndex);
                    }

                    List<String> currentCachedCustomFieldValues = currentCachedCustomField.getValues();

                    // let's check if labels has changed (or new), then update it
                    String currentLabel;
                    if (i != VENDOR_INDEX) { // VENDOR_INDEX has no label

                        currentLabel = labels[i];

                        // The cast relies on every non-vendor entry being a CustomField instance.
                        String cachedCustomFieldLabel = ((CustomField) currentCachedCustomField).getLabel();

                        // An empty server label never clears a cached one.
                        if (!TextUtils.equals(cachedCustomFieldLabel, currentLabel) && !TextUtils.isEmpty(currentLabel)) {
                            // store changes
                            ((CustomField) currentCachedCustomField).setLabel(currentLabel);
                            // mark data as new and needing UI update
                            gotNewData = true;
                        }
                    }

                    // transform array lists to arrays of strings to make them comparable
                    String cachedCustomFieldValuesAsArrayofStrings[] = currentCachedCustomFieldValues
                            .toArray(new String[currentCachedCustomFieldValues.size()]);
                    // Arrays.equals is order-sensitive, so a reordered list counts as a change.
                    String newCustomFieldValuesAsArrayofStrings[] = categoryListFromProvProfileArrayI
                            .toArray(new String[categoryListFromProvProfileArrayI.size()]);

                    // let's check if the local cache is the same as the new list we got from server
                    if (!(Arrays.equals(newCustomFieldValuesAsArrayofStrings, cachedCustomFieldValuesAsArrayofStrings))) {

                        log("perform: going to update custom field #" + (i + 1) + "\n>>>> old values:\n" + currentCachedCustomFieldValues
                                + "\n>>>> new values:\n" + categoryListFromProvProfileArrayI);

                        if (i != VENDOR_INDEX && !categoryListFromProvProfileArrayI.contains("")) {
                            // TODO: should this be here? what's the justification for adding the empty value to categoryListFromProvProfileArrayI? (vendors don't have empty value by default)
                            log("perform: adding an empty str value in the beginning of new values");
                            // The empty entry is added after the comparison. It also lands in the
                            // list returned by the provisioning profile, since that list is
                            // modified in place.
                            categoryListFromProvProfileArrayI.add(0, "");
                        }

                        // update local cache
                        currentCachedCustomFieldValues.clear();
                        // The cached list object is updated in place, so anything holding it sees
                        // the new values without re-reading Settings.
                        currentCachedCustomFieldValues.addAll(categoryListFromProvProfileArrayI);
                        if (i != VENDOR_INDEX) {
                            // mark data as new and needing UI update
                            gotNewData = true;
                        }
                    }
                }//for

                log("perform: gotNewData = " + gotNewData);
            }

        } else {
            log("perform: no internet detected, so do nothing. going to return..");
        }

        return gotNewData;
    }

    private static boolean isNoInternet(Context ctx) {
        return !ConnectivityHelper.isAnyNetworkConnected(ctx);
    }


    private static void log(String msg) {
        Log.d(TAG, msg);
    }
}
