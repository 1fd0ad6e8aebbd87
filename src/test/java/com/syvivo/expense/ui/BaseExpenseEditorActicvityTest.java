/*
 * Seeds the stub server with two category sets, turns on the category-list offer and opens a new
 * income editor, which shows the sets' names in a dialog. Picking the second name and pressing the
 * neutral button has several effects. It records the choice on the server and clears the offer
 * flag. It also writes that set's labels, options and vendors into the saved settings, and the
 * editor then shows them.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;
import stubserver.StubServer;

@Config(shadows = FrameworkShowDialog.class)
public class BaseExpenseEditorActicvityTest extends AppTestCase {

    /**
     * Fills one named set. All eight labels default to the set name plus a number, then slots 0
     * and 5 get the given labels. Option list 0 gets two options, list 4 gets the vendor and list
     * 5 gets "Yes".
     */
    private static void set(String name, String firstLabel, String firstOption, String vendor, String sixthLabel) {
        final State.Fields f = StubServer.state().categorySet(name);
        // The edits are made under the state's lock, as the other server edits in these tests are.
        synchronized (StubServer.state()) {
            for (int i = 0; i < 8; i++) {
                f.labels[i] = name + " " + (i + 1);
            }
            f.labels[0] = firstLabel;
            f.labels[5] = sixthLabel;
            f.options.get(0).addAll(Arrays.asList(firstOption, firstOption + " 2"));
            f.options.get(4).add(vendor);
            f.options.get(5).add("Yes");
        }
    }

    /**
     * A new item's editor, while the profile offers category lists, shows the server's set names;
     * the chosen set's fields and vendors replace the phone's, and the offer ends.
     */
    @Test
    public void theChosenCategorySetReplacesFieldsAndVendors() throws Exception {
        final Settings settings = signedIn();
        set("Construction", "Site", "Concrete", "Builders Ltd", "Crew");
        set("Legal & Tax", "Matter", "Filing", "Gravel & Co", "Billable hours");
        settings.setLoadCustomCategoryLists(true).save();

        final IncomeEditorActivity editor = Robolectric.buildActivity(IncomeEditorActivity.class,
                new Intent(app, IncomeEditorActivity.class)).setup().get();
        // The dialog can appear after setup returns, so the test polls until it is showing and
        // holds a list.
        waitFor("the category set dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final ListView names = dialog.getListView();
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("Legal & Tax", names.getAdapter().getItem(1));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());

        names.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the chosen set", () -> !settings.isLoadCustomCategoryLists());
        waitFor("the editor to show the new fields", () -> ((TextView) editor.findViewById(R.id.cf1_combo_box)
                .findViewById(R.id.label)).getText().toString().contains("Matter"));

        assertEquals("Legal & Tax", StubServer.state().account(LOGIN).chosenSet);
        // Reloading the settings shows the chosen set was stored, not only held in memory.
        final Settings saved = Singletons.freshSettings();
        assertEquals("Matter", saved.getCustomFields().getField(0).getLabel());
        assertEquals(Arrays.asList("Filing", "Filing 2"), saved.getCustomFields().getField(0).getValues());
        assertEquals(Arrays.asList("Gravel & Co"), saved.getVendors().getValues());
        // Server slot 5 lands in custom field 4. "Billable hours" from labels[5] is field 4's
        // label, while options[4] became the vendor list rather than a field.
        assertEquals("Billable hours", saved.getCustomFields().getField(4).getLabel());
        assertTrue(saved.getCustomFields().getField(4).getValues().contains("Yes"));
    }
}
