/*
 * Drives the mileage settings screen from the settings list with GPS saved off, and types three
 * defaults. It checks that an out-of-range distance brings up a refusal dialog and that the field
 * goes back to its last accepted value. It then reads the stored settings anew and opens a new
 * mileage from the list to see the defaults filled in.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Mileage settings as the settings list opens them: the defaults are kept and fill the next new
 * mileage.
 */
public class MileageSettingsActivityTest extends EditorTestCase {

    @Test
    public void defaultsAreSavedAndFillTheNextNewMileage() throws Exception {
        // The GPS preference is saved before the screen is built, so the screen opens with it
        // already off.
        signedIn().setUseGPS(false).save();
        final MileageSettingsActivity screen = openFromSettingsList(MileageSettingsActivity.class, 2).get();
        type(screen, R.id.default_from, "Home");
        type(screen, R.id.default_to, "Office");
        type(screen, R.id.default_distance, "12");
        // a default distance out of the amount range is refused and put back
        type(screen, R.id.default_distance, "20000000000");
        final AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals(screen.getString(R.string.default_distance_validator_err_msg), String.valueOf(shadowOf(refusal).getMessage()));
        // After the refusal the field holds the earlier accepted value, so only "12" can be saved
        // by the back press.
        assertEquals("12", text(screen, R.id.default_distance));
        screen.onBackPressed();

        // The values are read through a fresh settings object, so they must have been stored by
        // the back press and not just held in memory.
        final Settings restarted = Singletons.freshSettings();
        assertEquals("Home", restarted.getMileageDefaultFrom());
        assertEquals("Office", restarted.getMileageDefaultTo());
        // The distance is compared as a number with zero tolerance, while the editor check below
        // compares the field's text.
        assertEquals(12, restarted.getMileageDefaultDistance(), 0);
        // The new mileage editor is reached through the list, as a user would reach it, rather
        // than being built directly.
        final MileageEditorActivity editor = follow(openList(1), MileageEditorActivity.class, 2);
        assertEquals("Home", text(editor, R.id.from_address));
        assertEquals("Office", text(editor, R.id.to_address));
        assertEquals("12", text(editor, R.id.distance));
    }
}
