package com.syvivo.expense.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow: managed dialogs as the platform runs them. Robolectric's ShadowActivity calls
 * onPrepareDialog before the dialog's onCreate (an AlertDialog has no buttons yet) and only once;
 * the framework's Activity creates the dialog first and prepares it on every showDialog.
 */
@Implements(Activity.class)
public class FrameworkShowDialog extends ShadowActivity {

    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Framework.class, activity).dismissDialog(id);
    }
}
