/*
 * Caches screen metrics in a static field, filled once from the window manager's default display
 * on the first call. Later calls return that same object and ignore the context they are given.
 * The density checks compare its densityDpi with the standard low, medium and high constants, so
 * any other density answers false to all three.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayMetricsWrapper {

    private static DisplayMetrics metrics;

    public static DisplayMetrics getDisplayMetrics(Context context) {
        ensureMetricsInited(context);
        return metrics;
    }

    public static boolean isLDPI(Context context) {
        ensureMetricsInited(context);
        return metrics.densityDpi == DisplayMetrics.DENSITY_LOW;
    }

    public static boolean isMDPI(Context context) {
        ensureMetricsInited(context);
        return metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM;
    }

    public static boolean isHDPI(Context context) {
        ensureMetricsInited(context);
        return metrics.densityDpi == DisplayMetrics.DENSITY_HIGH;
    }


    private static void ensureMetricsInited(Context context) {
        if (metrics == null) {
            metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().
                getMetrics(metrics);
        }        
    }

}
