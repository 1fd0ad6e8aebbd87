/*
 * Robolectric tests of the custom-fields settings screen, run against the stub server.
 * serverFields seeds the signed-in account's labels and value lists, and open launches the screen
 * and blocks until the download has filled it. The tests then drive spinners and confirmation
 * dialogs through select, confirm and ok. Each result is checked in up to three places: the
 * screen's adapters, settings reloaded through Singletons.freshSettings, and the stub server's
 * state. That state is read and written only while holding the lock on StubServer.state().
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.util.CustomFieldsListItemVisibilityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;
import stubserver.StubServer;

public class CustomFieldsSettingsActivityTest extends AppTestCase {

    /**
     * Set by open or by a direct Robolectric build. It keeps the activity's lifecycle controller
     * alive for the length of a test.
     */
    private ActivityController<CustomFieldsSettingsActivity> controller;

    /**
     * The signed-in user's fields on the server: slots 1-4, 5 = vendors, 6-8 as the provisioning
     * profile numbers them.
     */
    private State.Fields serverFields() throws Exception {
        // Must run first, so that the account LOGIN exists on the stub server before its fields
        // are looked up.
        signedIn();
        final State.Fields f = StubServer.state().account(LOGIN).fields;
        // Eight labels for indexes 0-7, with index 4 left null. The first test expects
        // custom_field_label_5 to show "Billable", which is index 5, so the screen's fifth field
        // reads server index 5.
        final String[] labels = {"Kind", "Pay", "Client", "Project", null, "Billable", "Refund", "Tag"};
        // Writes take the same lock that server() and the label wait use, so reads see each list
        // either before or after a whole change.
        synchronized (StubServer.state()) {
            for (int i = 0; i < 8; i++) {
                f.labels[i] = labels[i];
            }
            // Only lists 0, 4 and 5 get values. The rest stay as they were, which is why field 2
            // comes back holding just an empty entry.
            f.options.get(0).addAll(Arrays.asList("Meals", "Travel"));
            f.options.get(4).add("Cafe");
            f.options.get(5).addAll(Arrays.asList("Yes", "No"));
        }
        return f;
    }

    /**
     * Copies the slot's list while holding the lock, so a waitFor predicate checks a snapshot
     * rather than a list the server may be changing.
     */
    private static List<String> server(State.Fields f, int slot) {
        synchronized (StubServer.state()) {
            return new ArrayList<>(f.options.get(slot));
        }
    }

    /** Opened from the settings list's "Custom fields" entry; waits for the download it starts. */
    private CustomFieldsSettingsActivity open() throws Exception {
        controller = openFromSettingsList(CustomFieldsSettingsActivity.class, 5);
        final CustomFieldsSettingsActivity a = controller.get();
        // "Kind" is the label seeded for index 0. Until it shows, the download has not reached the
        // screen, and any assertion would see the phone's old values.
        waitFor("the downloaded labels", () -> "Kind".equals(text(a, R.id.custom_field_label_1)));
        return a;
    }

    private static List<String> items(CustomFieldsSettingsActivity a, int spinnerId) {
        return items(((Spinner) a.findViewById(spinnerId)).getAdapter());
    }

    private static void select(CustomFieldsSettingsActivity a, int spinnerId, String value) {
        final Spinner spinner = a.findViewById(spinnerId);
        // The position comes from the adapter's current items, so it stays correct after adds and
        // removes shift the values.
        spinner.setSelection(items(a, spinnerId).indexOf(value));
    }

    /** Presses a button that opens a confirmation dialog, then the dialog's OK. */
    private static AlertDialog confirm(CustomFieldsSettingsActivity a, int buttonId) {
        // Only clicks the button and returns the newest dialog. Pressing OK is left to ok, which
        // lets a test type into the dialog first.
        a.findViewById(buttonId).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The screen downloads the server's labels and values, each added or removed value reaches the
     * server, and Back saves the labels (also sent) and the list visibility.
     */
    @Test
    public void downloadsEditsAndSavesTheFields() throws Exception {
        // Kept so the test can watch what the screen sends to the server.
        final State.Fields onServer = serverFields();
        final CustomFieldsSettingsActivity a = open();
        assertEquals(Arrays.asList("Meals", "Travel"), items(a, R.id.custom_field_values_1));
        assertEquals("Billable", text(a, R.id.custom_field_label_5));
        assertEquals(Arrays.asList("Yes", "No"), items(a, R.id.custom_field_values_5));
        // a field without values keeps its empty entry, which Default and Remove take
        assertEquals(Arrays.asList(""), items(a, R.id.custom_field_values_2));
        // Default and then Remove on field 2's only entry, the empty one, leave the list as [""].
        ok(confirm(a, R.id.defaultBtn_2));
        ok(confirm(a, R.id.removeBtn_2));
        assertEquals(Arrays.asList(""), items(a, R.id.custom_field_values_2));
        // Even though the list looks the same, the remove still marks the filter spinners for
        // refresh.
        assertTrue(a.getSettings().getCustomFields().needUpdateFilterSpinners());

        final AlertDialog add = confirm(a, R.id.addBtn_1);
        ((EditText) add.findViewById(R.id.add_custom_fields_value_text_edit)).setText(" Hotel ");
        // " Hotel " is stored as "Hotel", so the entered text is trimmed before it is added.
        ok(add);
        assertEquals(Arrays.asList("Meals", "Travel", "Hotel"), items(a, R.id.custom_field_values_1));
        // The upload runs in the background, so the server's list 0 is polled instead of being
        // read once.
        waitFor("the added value on the server", () -> server(onServer, 0).contains("Hotel"));
        // a blank value is not added
        final AlertDialog blank = confirm(a, R.id.addBtn_1);
        ((EditText) blank.findViewById(R.id.add_custom_fields_value_text_edit)).setText("  ");
        ok(blank);
        // A value of only spaces is refused: the list is unchanged from before.
        assertEquals(Arrays.asList("Meals", "Travel", "Hotel"), items(a, R.id.custom_field_values_1));

        // Remove acts on the selected value, so "Meals" is selected first.
        select(a, R.id.custom_field_values_1, "Meals");
        ok(confirm(a, R.id.removeBtn_1));
        assertEquals(Arrays.asList("Travel", "Hotel"), items(a, R.id.custom_field_values_1));
        waitFor("the removed value gone from the server", () -> !server(onServer, 0).contains("Meals"));

        ((EditText) a.findViewById(R.id.custom_field_label_2)).setText("Payment");
        // After this one click, index 1 is expected to be missing from the saved visibility data
        // while index 0 stays.
        a.findViewById(R.id.custom_field_2_visibility_checkbox).performClick();
        // Back checks and saves the labels. isFinishing shows that no label was refused.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        final Settings saved = Singletons.freshSettings();
        // getField is zero-based, so the label typed into field 2 is read from getField(1).
        assertEquals("Payment", saved.getCustomFields().getField(1).getLabel());
        assertEquals(Arrays.asList("Travel", "Hotel"), saved.getCustomFields().getField(0).getValues());
        final int[] visible = CustomFieldsListItemVisibilityHelper.getFieldIndexes(saved.getCustomFieldsListItemVisibilityData());
        assertFalse(CustomFieldsListItemVisibilityHelper.isFieldIndexPresent(1, visible));
        assertTrue(CustomFieldsListItemVisibilityHelper.isFieldIndexPresent(0, visible));
        // The label reaches the server in the background too. It is polled under the lock.
        waitFor("the label on the server", () -> {
            synchronized (StubServer.state()) {
                return "Payment".equals(onServer.labels[1]);
            }
        });
    }

    /** An empty label keeps the screen open on Back and on the toolbar, and nothing is saved. */
    @Test
    public void anEmptyLabelIsRefused() throws Exception {
        serverFields();
        final CustomFieldsSettingsActivity a = open();
        ((EditText) a.findViewById(R.id.custom_field_label_3)).setText("   ");

        // A label of three spaces counts as empty. Back keeps the screen open, and the alert's
        // message is formatted with the field number 3.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.custom_field_label_validation_alert_msg, 3),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        a.findViewById(R.id.home).performClick();
        // The toolbar's home button is refused as well: no activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Field index 2 still has its default label, not "Client" from the server and not the
        // blank, so nothing was saved.
        assertEquals(a.getString(R.string.custom_field_3_default_label),
                Singletons.freshSettings().getCustomFields().getField(2).getLabel());
    }

    /** Values downloaded for a field the server has no label for keep the phone's label. */
    @Test
    public void aDownloadWithoutLabelsKeepsThePhonesLabels() throws Exception {
        signedIn();
        synchronized (StubServer.state()) {
            // Only list 0 gets a value. No labels are set on the server.
            StubServer.state().account(LOGIN).fields.options.get(0).add("Oysters");
        }
        // Built directly, not from the settings list. open() cannot be used here because it waits
        // for the label "Kind".
        controller = Robolectric.buildActivity(CustomFieldsSettingsActivity.class).setup();
        final CustomFieldsSettingsActivity a = controller.get();
        // The wait is on the values, since with no server labels the label text never changes.
        waitFor("the downloaded values", () -> items(a, R.id.custom_field_values_1).equals(Arrays.asList("Oysters")));
        assertEquals(a.getString(R.string.custom_field_1_default_label), text(a, R.id.custom_field_label_1));
        // The default label passes the check, so Back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** The value made the default here is what a new expense starts with. */
    @Test
    public void theDefaultValueFillsANewItem() throws Exception {
        serverFields();
        final CustomFieldsSettingsActivity a = open();
        select(a, R.id.custom_field_values_1, "Travel");
        // Makes "Travel" the default for field 1. The Back that follows saves it.
        ok(confirm(a, R.id.defaultBtn_1));
        a.onBackPressed();

        final ExpenseEditorActivity editor = Robolectric.buildActivity(ExpenseEditorActivity.class,
                new Intent(app, ExpenseEditorActivity.class)).setup().get();
        final AutoCompleteTextView cf1 = editor.findViewById(R.id.cf1_combo_box).findViewById(R.id.text);
        assertEquals("Travel", cf1.getText().toString());
    }
}
