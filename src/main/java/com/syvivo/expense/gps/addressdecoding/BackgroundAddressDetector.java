/*
 * Runs address detection on a timer for the whole application. init starts a single worker thread
 * that runs the task after 10 seconds and then 20 seconds after each run ends. Each run takes the
 * newer of the application's main and fallback positions and skips it if it matches the last
 * automatic result. Otherwise the run decodes the position through AddressDecoder and saves an
 * AutoDecodedAddress in the settings. A wake lock and a Wi-Fi lock are held only during that
 * lookup, and shutdown stops later runs.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.Settings;
import com.syvivo.expense.gps.GPSCoordinates;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackgroundAddressDetector {

    private static final String TAG = "SpendTrack: BackgroundAddressDetector";

    /**
     * With scheduleWithFixedDelay the 20 seconds count from the end of one run, so a slow lookup
     * delays the next run instead of overlapping it.
     */
    private static final int INITIAL_DELAY = 10; // seconds
    private static final int DELAY = 20; // seconds

    /**
     * Shared by init and shutdown, which both synchronize on the class; shutdown does nothing
     * until init has run.
     */
    private static ScheduledExecutorService executor;

    public static synchronized void init(final ExpenseApplication context) {

        log("init: entered");

        executor = Executors.newSingleThreadScheduledExecutor();

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BackgroundAddressDetectorWakeLock");
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "BackgroundAddressDetectorWifiLock");
        // Not reference counted, so one release frees each lock however often acquire was called,
        // and the isHeld checks in the finally block are enough.
        wakeLock.setReferenceCounted(false);
        wifiLock.setReferenceCounted(false);

        Runnable task = new Runnable() {
            public void run() {

                Settings settings = Settings.getInstance(context);

                // The setting is read on every run, so turning GPS off takes effect at the next
                // run without restarting the detector.
                if (settings.isUseGPS() == false) {
                    log("no need to detect address since UseGPS is off");
                    return;
                } else {
                    log("trying to detect address since UseGPS is on");
                }

                Object mainCoordsLock = context.getMainCoordinatesLock();
                Object fallbackCoordsLock = context.getFallbackCoordinatesLock();

                GPSCoordinates mainCoords;
                synchronized (mainCoordsLock) {
                    mainCoords = context.getMainCoordinates();
                    // work on a copy so the shared coordinates are not used outside the lock
                    if (mainCoords != null) {
                        mainCoords = (GPSCoordinates) mainCoords.clone();
                    }
                }

                GPSCoordinates fallbackCoords;
                synchronized (fallbackCoordsLock) {
                    fallbackCoords = context.getFallbackCoordinates();
                    // work on a copy so the shared coordinates are not used outside the lock
                    if (fallbackCoords != null) {
                        fallbackCoords = (GPSCoordinates) fallbackCoords.clone();
                    }
                }

                GPSCoordinates coordinates;

                // determining which coordinates to process (mainCoords or fallbackCoords)
                if ((mainCoords != null) && (fallbackCoords == null)) {
                    coordinates = mainCoords;
                } else if ((mainCoords == null) && (fallbackCoords != null)) {
                    coordinates = fallbackCoords;
                } else if ((mainCoords != null) && (fallbackCoords != null)) {
                    // Takes the position with the larger getTakenAt value. Main at 1000 and
                    // fallback at 900 gives main, and a tie also gives main.
                    coordinates = ((mainCoords.getTakenAt() >= fallbackCoords.getTakenAt()) ? mainCoords : fallbackCoords);
                } else {
                    coordinates = null;
                }

                if (coordinates == null) {
                    log("app has no GPS coords to process yet");
                } else {

                    AutoDecodedAddress currentAutoDecodedAddress = settings.getLastAutoDecodedAddress();

                    // prevent automatic address detection for the same location
                    if (currentAutoDecodedAddress != null) {
                        GPSCoordinates used = currentAutoDecodedAddress.getLocation();
                        // Only an exact match of both latitude and longitude skips the run; any
                        // difference, however small, triggers a new lookup.
                        if ((used.getLatitude() == coordinates.getLatitude()) && (used.getLongitude() == coordinates.getLongitude())) {
                            log("no need to detect address because location did not change since last auto-detection");
                            return;
                        } else {
                            log("need to detect address because location did change since last auto-detection");
                        }
                    }

                    log("going to process " + coordinates);

                    // The locks are taken only after the checks above, so runs that skip never
                    // hold them.
                    try {
                        wakeLock.acquire();
                        wifiLock.acquire();
                        try {
                            // retrieving nearest address
                            DecodedAddress address = AddressDecoder.decode(coordinates, settings, context);
                            log("got address: " + address.getAddress());
                            // Saves the position copy that comes back inside DecodedAddress. The
                            // time is the moment of saving, not the time the position was taken.
                            AutoDecodedAddress autoAddress = new AutoDecodedAddress(address.getAddress(), address.getCoordinates(), System.currentTimeMillis());
                            try {
                                settings.setLastAutoDecodedAddress(autoAddress).save();
                            } catch (Settings.SettingsNotSavedException e) {
                                log("failed to persist auto decoded address", e);
                            }
                        } catch (AddressDecoderException e) {
                            // Decoding and saving failures are only logged, so the next run tries
                            // again. An unchecked exception such as IllegalArgumentException from
                            // decode leaves run, and the executor then cancels all later runs.
                            log("failed to detect address", e);
                        }
                    } finally {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }

                }

            }
        };

        executor.scheduleWithFixedDelay(task, INITIAL_DELAY, DELAY, TimeUnit.SECONDS);

    }

    /**
     * Lets a run in progress finish and starts no new ones; a later init creates a new executor.
     */
    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

}
