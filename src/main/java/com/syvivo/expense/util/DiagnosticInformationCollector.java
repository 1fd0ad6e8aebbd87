/*
 * Builds a plain-text diagnostic report by appending labelled sections to one shared
 * StringBuilder. generateDiagnosticInformation calls each section builder in a fixed order (user,
 * app, device, carrier, location providers, running services) and returns the text gathered so
 * far. Because the builder is a field that is never cleared, a second call on the same instance
 * appends a second full copy of every section. Each section opens with a starred header line and
 * ends with a newline, so sections stay visually separated. Storage and expense-count lookups
 * catch their own failures and write the error text in place of the value.
 */
package com.syvivo.expense.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.util.db.DBHelper;

import java.util.List;

public class DiagnosticInformationCollector {

    private static final String TAG = "SyviVo Expense: DiagnosticInformationCollector";

    /**
     * Shared output buffer that every section method appends to; it starts with room for 512
     * characters and grows as needed.
     */
    private StringBuilder info = new StringBuilder(512);

    private Context context;
    private Settings settings;

    public DiagnosticInformationCollector(final Context context) {
        this.context = context;
        this.settings = Settings.getInstance(context);
    }

    /**
     * The call order here is the order sections appear in the returned text.
     */
    public CharSequence generateDiagnosticInformation() {
        getUserInformation();
        getSyviVoExpenseInformation();
        getDeviceInformation();
        getCarrierInformation();
        getLocationProviderInfo();
        getRunningServices();
        return info.toString();
    }

    /**
     * Lists only this app's services: each running service whose class name contains the app's
     * package string is written as a "Running:" line. No match leaves just the header and a
     * trailing newline.
     */
    private void getRunningServices() {
        info.append("\n********** Service Information ***********");
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServices =
                activityManager.getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            if (runningServiceInfo.service.getClassName().contains("com.syvivo.expense")) {
                info.append("\nRunning: " + runningServiceInfo.service.getClassName());
            }
        }
        info.append("\n");
    }

    private void getUserInformation() {
        Log.d(TAG, "getUserInformation");
        info.append("\n********** User Information ***********")
                .append("\nLogin: " + settings.getLogin())
                .append("\nUser Name: " + settings.getUserFullName())
                .append("\n");
    }

    /**
     * Reads telephony values and Build constants, then the SD card and internal storage figures.
     */
    private void getDeviceInformation() {
        Log.d(TAG, "getDeviceInformation");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        info.append("\n********* Device Information **********")
                .append("\nDevice Software Version: "  + telephonyManager.getDeviceSoftwareVersion())
                .append("\nPhone Number: "             + telephonyManager.getLine1Number())
                .append("\nOS Version: "               + Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT)
                .append("\nBuild ID: "                 + Build.ID)
                .append("\nBuild ID string: "          + Build.DISPLAY)
                .append("\nProduct name: "             + Build.PRODUCT)
                .append("\nDevice (name of industrial design): " + Build.DEVICE)
                .append("\nBoard: "                    + Build.BOARD)
                .append("\nCPU_ABI: "                  + Build.CPU_ABI)
                .append("\nManufacturer: "             + Build.MANUFACTURER)
                .append("\nBrand (e.g., carrier) the software is customized for: " + Build.BRAND)
                .append("\nModel (end-user-visible name for the end product): " + Build.MODEL)
                .append("\nIs SDCard writable: "       + IOUtils.isSDCardWritable())
                .append("\nIs SDCard read-only: "      + IOUtils.isSDCardReadOnly());

        // Each storage figure has its own try block, so a failure while reading or formatting one
        // value only replaces that line with the exception text and the other line is still
        // written.
        try {
            info.append("\nAvailable SDCard: " + NumberHelper.formatSizeInBytes(IOUtils.getAvailableSDCardSpace()));
        } catch (Throwable e) {
            info.append("\nAvailable SDCard: " + e);
        }
        try {
            info.append("\nAvailable internal storage: "
                    + NumberHelper.formatSizeInBytes(IOUtils.getAvailableInternalStorageSpace()));
        } catch (Throwable e) {
            info.append("\nAvailable internal storage: " + e);
        }

        info.append("\n");
    }

    /**
     * Reports operator name and code plus mobile and WiFi state from ConnectivityHelper, then
     * WiMAX in one of three forms.
     */
    private void getCarrierInformation() {
        Log.d(TAG, "getCarrierInformation");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        info.append("\n********* Carrier Information *********")
                .append("\nService Provider (Name): " + telephonyManager.getNetworkOperatorName())
                .append("\nService Provider (MCC+MNC): " + telephonyManager.getNetworkOperator())
                .append("\nMobile Network Info: " + ConnectivityHelper.getMobileNetworkInfo(context))
                .append("\nIs Mobile Network Available: " + ConnectivityHelper.isMobileNetworkConnected(context))
                .append("\nWiFi Network Info: " + ConnectivityHelper.getWiFiNetworkInfo(context))
                .append("\nIs WiFi Network Available: " + ConnectivityHelper.isWiFiNetworkConnected(context));
        // There are three WiMAX outcomes: the API level lacks WiMAX, the API has it but no network
        // info comes back (reported as unsupported hardware), or the info exists and its connected
        // state is printed.
        if (ConnectivityHelper.IS_WIMAX_SUPPORTED_BY_API) {
            final NetworkInfo networkInfo = ConnectivityHelper.getWimaxNetworkInfo(context);
            if (networkInfo != null) {
                info.append("\nWiMAX Network Info: " + networkInfo);
                info.append("\nIs WiMAX Network Available: " + networkInfo.isConnected());
            } else {
                info.append("\nWiMAX Network Info: WiMAX is unsupported by hardware");
            }
        } else {
            info.append("\nWiMAX Network Info: WiMAX is unsupported at the current API level");
        }
        info.append("\n");
    }

    /**
     * Pairs the user's GPS setting with whether the GPS and network providers are supported and
     * enabled, as reported by the shared GPSLocator instance.
     */
    private void getLocationProviderInfo() {
        Log.d(TAG, "getLocationProviderInfo");
        final GPSLocator gpsLocator = GPSLocator.getInstance(context);

        info.append("\n**** Location Providers Information ***")
                .append("\n")
                .append("'Use GPS to detect location' option: ").append(settings.isUseGPS())
                .append("\n")
                .append("Is GPS provider suppopted: ").append(gpsLocator.isProviderSupported(LocationManager.GPS_PROVIDER))
                .append("\n")
                .append("Is GPS provider enabled: ").append(gpsLocator.isProviderEnabled(LocationManager.GPS_PROVIDER))
                .append("\n")
                .append("Is Network provider suppopted: ").append(gpsLocator.isProviderSupported(LocationManager.NETWORK_PROVIDER))
                .append("\n")
                .append("Is Network provider enabled: ").append(gpsLocator.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                .append("\n");
    }

    /**
     * Version text is the version code followed by the version name in parentheses, so code 12 and
     * name 1.2 give "12 (1.2)". If the package lookup throws, the error is logged and a failure
     * phrase is used instead.
     */
    private void getSyviVoExpenseInformation() {
        Log.d(TAG, "getSyviVoExpenseInformation");
        String appVersion = "";
        try{
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion += pi.versionCode + " (" + pi.versionName + ')';
        } catch (Exception e){
            Log.e(TAG, "getSyviVoExpenseInformation: failed to get version", e);
            appVersion += "failed to get the version";
        }

        info.append("\n******* SyviVo App Information *******")
                .append("\nSyviVo Expense Version: " + appVersion)
                .append("\nSyviVo Expense DB Version: " + DBHelper.currentDataBaseVersion())
                .append("\nDevice UUID: ").append(settings.getDeviceId())
                .append("\nIs currency conversion enabled: ").append(settings.isCurrencyConversionEnabled())
                .append("\nFilter state: " + getExpenseFilterInfo())
                .append("\n");
    }

    /**
     * Opens the database, reads total and filtered expense counts, and formats them through the
     * filter-hint string resource, filtered count first and total second. Any Throwable is caught
     * and turned into a "failed to get state" message, so this never breaks the report.
     */
    private String getExpenseFilterInfo() {
        String result = null;

        DBHelper dbHelper = new DBHelper(context);
        try {
            dbHelper.establishDb(false);
            final int totalNumberOfExpenses = dbHelper.getExpenseCount(this);
            final int filteredNumberOfExpenses = dbHelper.getFilteredExpenseCount(this);

            result = context.getString(R.string.expense_list_filter_hint,
                    filteredNumberOfExpenses, totalNumberOfExpenses);

        } catch (Throwable e) {
            Log.d(TAG, "getExpenseFilterInfo: got error", e);
            result = "failed to get state (" + e + ")";
        } finally {
            if (dbHelper != null) {
                dbHelper.cleanup();
            }
        }

        return result;
    }
}
