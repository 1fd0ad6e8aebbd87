/*
 * Exercises the mileage editor as the expense list opens it. It covers the amount from distance
 * times rate, the odometer fields, range checks, the return-trip and next-trip buttons, and
 * distance lookups on the stub server's distance table. It also covers GPS-filled start addresses,
 * the location-settings prompts and submitting to the server. Each test sets Settings through
 * settings(), then opens the list and follows the editor it starts. Stub distances are given in
 * metres and are shown in kilometres or miles.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvivo.expense.GeocoderShadow;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.model.Expense;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

/**
 * The mileage editor as the expense list opens it: amount from distance and rate, odometer,
 * saved locations, distance detection on the stand-in's distance matrix, GPS addresses, the
 * follow-up trips and the workflow actions.
 */
public class MileageEditorActivityTest extends EditorTestCase {

    /**
     * The request code the list uses when it starts the mileage editor, for new items and for
     * existing ones.
     */
    private static final int MILEAGE_EDITOR_REQUEST = 2;

    /** Signed in, GPS off, kilometres at 0.5 a kilometre unless a test says otherwise. */
    private Settings settings() throws Exception {
        // Returned without saving so a test can change more values before calling save() itself.
        return signedIn().setUseGPS(false).setDistanceMeasure(1).setMileageRate(0.5);
    }

    private MileageEditorActivity openNewMileage() {
        // Opening the list with 1 makes it start a new mileage item.
        return follow(openList(1), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);
    }

    @Test
    public void newMileageIsSavedFromDistanceAndRateAndEditedAgain() throws Exception {
        settings().setMileageDefaultFrom("Home").setMileageDefaultTo("Office").save();
        openList(1);
        list.pause(); // the list saves its settings when the editor comes up
        final MileageEditorActivity editor = follow(list.get(), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);
        assertEquals("Home", text(editor, R.id.from_address));
        assertEquals("Office", text(editor, R.id.to_address));
        assertEquals("0.5", text(editor, R.id.mileage_rate));
        // Distance measure 1 is the one whose rate label reads "per km".
        assertEquals("Rate (USD per km)", text(editor, R.id.mileage_rate_label));

        type(editor, R.id.mileage_rate, "0.4");
        type(editor, R.id.distance, "42");
        // 42 km at the typed rate 0.4 gives 16.80, and the description is built from the same
        // three values.
        assertEquals("16.80", text(editor, R.id.amount));
        assertEquals("42 km at 0.4 USD per km", text(editor, R.id.description));
        // Back saves the item and also stores the rate and both addresses in Settings, which the
        // checks below read before the list gets the result.
        editor.onBackPressed();
        // the rate typed becomes the default, and both addresses join the pick list, after a restart too
        final Settings restarted = Singletons.freshSettings();
        assertEquals(0.4, restarted.getMileageRate(), 0);
        assertTrue(restarted.getMileageLocations().getValues().contains("Home"));
        assertTrue(restarted.getMileageLocations().getValues().contains("Office"));
        finishInto(editor, list.get());
        // The editor's result reaches the list first; then the list resumes and reloads.
        list.resume();

        Expense saved = storedItems().get(0);
        assertEquals(1, saved.getExpenseType());
        assertEquals(42, saved.getDistance(), 0);
        assertEquals(1, saved.getDistanceMeasure());
        assertEquals(0.4, saved.getMileageRate(), 0);
        assertEquals(16.8, saved.getAmount(), 0);
        assertEquals("Home", saved.getFromAddress());
        assertEquals("Office", saved.getToAddress());
        assertEquals("42 km at 0.4 USD per km", saved.getDescription());

        // the row opens the editor again with its values; a new distance gives a new amount
        waitFor("the saved row", () -> list.get().getListAdapter().getCount() > 0);
        final ListView listView = list.get().getListView();
        // Only the row id is used to find the item; the view argument is null.
        listView.performItemClick(null, 0, rowId(0));
        final MileageEditorActivity again = follow(list.get(), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);
        assertEquals("42", text(again, R.id.distance));
        assertEquals("16.80", text(again, R.id.amount));
        type(again, R.id.distance, "50");
        assertEquals("20.00", text(again, R.id.amount));
        again.onBackPressed();
        assertTrue(again.isFinishing());
        saved = storedItems().get(0);
        // Still one item: saving an opened item updates it instead of adding a second one.
        assertEquals(1, storedItems().size());
        assertEquals(50, saved.getDistance(), 0);
        // 50 km at 0.4 gives 20.
        assertEquals(20, saved.getAmount(), 0);
        assertEquals("50 km at 0.4 USD per km", saved.getDescription());
    }

    @Test
    public void odometerEndMinusStartGivesTheDistance() throws Exception {
        settings().setLastEndOdometer(12345.6).save();
        final MileageEditorActivity editor = openNewMileage();
        // the last end odometer fills both fields, so no distance yet
        assertEquals("12345.6", text(editor, R.id.start_odometer));
        assertEquals("12345.6", text(editor, R.id.end_odometer));
        assertEquals("", text(editor, R.id.distance));

        type(editor, R.id.end_odometer, "12400");
        // 12400 minus 12345.6 is 54.4 km, which at 0.5 gives 27.20.
        assertEquals("54.4", text(editor, R.id.distance));
        assertEquals("27.20", text(editor, R.id.amount));
        // an end below the start clears distance and amount
        type(editor, R.id.end_odometer, "12300");
        assertEquals("", text(editor, R.id.distance));
        assertEquals("", text(editor, R.id.amount));
    }

    @Test
    public void distanceOrRateGivingAnAmountOutOfRangeIsRefusedAndRolledBack() throws Exception {
        settings().save();
        final MileageEditorActivity editor = openNewMileage();
        type(editor, R.id.distance, "30");
        // 30 km at 0.5 gives 15.00.
        assertEquals("15.00", text(editor, R.id.amount));

        type(editor, R.id.distance, "30000000000");
        // 30000000000 km at 0.5 would give an amount out of range. The editor shows this message
        // and puts back the last accepted distance.
        assertEquals(editor.getString(R.string.amount_of_range_distance_validator_msg), latestAlertMessage());
        assertEquals("30", text(editor, R.id.distance));
        assertEquals("15.00", text(editor, R.id.amount));

        type(editor, R.id.mileage_rate, "900000000");
        assertEquals(editor.getString(R.string.amount_of_range_mileage_rate_validator_msg), latestAlertMessage());
        // The rate is rolled back the same way, and the amount keeps the value from 30 at 0.5.
        assertEquals("0.5", text(editor, R.id.mileage_rate));
        assertEquals("15.00", text(editor, R.id.amount));
    }

    @Test
    public void returnTripAndNewMileageFromHereOpenTheNextEditorThroughTheList() throws Exception {
        settings().setMileageDefaultTo("Depot").save();
        // The stub knows only the way back, 12000 metres from Office to Home, which is the pair
        // the return trip looks up.
        StubServer.state().setDistance("Office", "Home", 12000);
        final MileageEditorActivity first = openNewMileage();
        type(first, R.id.from_address, "Home");
        type(first, R.id.to_address, "Office");
        type(first, R.id.distance, "11");
        // The return trip first saves this item, hence one stored item below, and then the list
        // opens the next editor.
        first.findViewById(R.id.newMileageReturnTripBtn).performClick();
        returnToList(first);

        // the way back: from and to swapped, its distance asked for at once
        final MileageEditorActivity back = follow(list.get(), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);
        assertEquals("Office", text(back, R.id.from_address));
        assertEquals("Home", text(back, R.id.to_address));
        waitFor("the distance of the way back", () -> text(back, R.id.distance).length() > 0);
        // 12000 metres is shown as 12 km.
        assertEquals("12", text(back, R.id.distance));
        assertEquals(1, storedItems().size());

        // "From here" saves the way back too, which makes two stored items. It starts the next
        // trip at that trip's destination, Home, going to the default destination, Depot.
        back.findViewById(R.id.newMileageFromHereBtn).performClick();
        returnToList(back);
        final MileageEditorActivity next = follow(list.get(), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);
        assertEquals("Home", text(next, R.id.from_address));
        assertEquals("Depot", text(next, R.id.to_address));
        assertEquals(2, storedItems().size());
    }

    @Test
    public void newMileageFromHereOfAnApprovedTripStillOpensTheNextEditor() throws Exception {
        settings().save();
        final Expense approved = new Expense();
        approved.setExpenseType(1);
        approved.setDate("2024-03-05");
        approved.setFromAddress("Home");
        approved.setToAddress("Office");
        // A workflow state for which opening the item shows a dialog saying that edits are
        // blocked, as the press below shows.
        approved.setBusinessWorkflowState(2);
        insert(approved);
        openList(null);
        waitFor("the row", () -> list.get().getListAdapter().getCount() > 0);
        list.get().getListView().performItemClick(null, 0, rowId(0));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL); // edits are blocked: OK
        final MileageEditorActivity editor = follow(list.get(), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);

        editor.findViewById(R.id.newMileageFromHereBtn).performClick();
        returnToList(editor);
        // The next trip starts at the approved trip's destination. The approved item is not stored
        // a second time, so one item remains.
        final MileageEditorActivity next = follow(list.get(), MileageEditorActivity.class, MILEAGE_EDITOR_REQUEST);
        assertEquals("Office", text(next, R.id.from_address));
        assertEquals(1, storedItems().size());
    }

    @Test
    public void distanceToAPickedLocationIsDetectedAndConvertedToMiles() throws Exception {
        // Measure 0 switches to miles, and Potsdam joins the saved locations offered by the pick
        // list.
        final Settings settings = settings().setDistanceMeasure(0).setMileageDefaultFrom("Berlin");
        settings.getMileageLocations().getValues().add("Potsdam");
        settings.save();
        StubServer.state().setDistance("Berlin", "Potsdam", 16703);
        final MileageEditorActivity editor = openNewMileage();

        editor.findViewById(R.id.btn_to_address).performClick();
        final ListView picks = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Position 1 of the pick list is Potsdam, as the next check confirms.
        picks.performItemClick(null, 1, 1);
        assertEquals("Potsdam", text(editor, R.id.to_address));
        waitFor("the detected distance", () -> text(editor, R.id.distance).length() > 0);
        // 16.703 km in miles, to three places
        assertEquals("10.379", text(editor, R.id.distance));
        // 10.379 miles at 0.5 is 5.1895, shown rounded to 5.19.
        assertEquals("5.19", text(editor, R.id.amount));
    }

    /** Typed addresses start the detection when their field is left; focus alone opens no map. */
    @Test
    public void typedAddressesStartTheDetectionWhenTheFieldIsLeft() throws Exception {
        settings().save();
        StubServer.state().setDistance("Berlin", "Potsdam", 16703);
        final MileageEditorActivity editor = openNewMileage();
        editor.findViewById(R.id.from_address).requestFocus();
        type(editor, R.id.from_address, "Berlin");
        editor.findViewById(R.id.to_address).requestFocus();
        type(editor, R.id.to_address, "Potsdam");
        editor.findViewById(R.id.description).requestFocus();
        // Focusing and typing into the address fields started no map picker for a result.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        waitFor("the detected distance", () -> text(editor, R.id.distance).length() > 0);
        // With measure 1, 16703 metres is shown as 16.703 km.
        assertEquals("16.703", text(editor, R.id.distance));
    }

    @Test
    public void aRouteTheServiceDoesNotKnowShowsItsAnswerAndLeavesTheDistanceEmpty() throws Exception {
        final Settings settings = settings().setMileageDefaultFrom("Berlin");
        // Atlantis has no distance on the stub server, and the expected message shows that it
        // answers with a NOT_FOUND status.
        settings.getMileageLocations().getValues().add("Atlantis");
        settings.save();
        final MileageEditorActivity editor = openNewMileage();
        editor.findViewById(R.id.btn_to_address).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);

        // The expected text nests the parser's message, with that status, inside the detecting
        // task's message.
        final String error = editor.getString(R.string.distance_detecting_task_err_msg,
                editor.getString(R.string.distance_parser_base_err_msg, "unknown statusCode: NOT_FOUND"));
        waitFor("the distance error", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The failed lookup leaves the distance empty, not zero.
        assertEquals("", text(editor, R.id.distance));
    }

    /** GPS turned on in the editor; a tap on the empty start field fills it from the position. */
    @Test
    @Config(shadows = GeocoderShadow.class)
    public void gpsPositionFillsTheStartAndTheDistanceToTheDestinationFollows() throws Exception {
        settings().setMileageDefaultTo("Potsdam").save();
        GeocoderShadow.addPlace("Brandenburg Gate", 52.5163, 13.3777, "Pariser Platz 1", "10117", "Berlin");
        final State server = StubServer.state();
        server.setDistance("Pariser Platz 1, 10117 Berlin", "Potsdam", 35100);
        // Both directions are set with different lengths so that the distance checked below shows
        // which direction was looked up.
        server.setDistance("Potsdam", "Pariser Platz 1, 10117 Berlin", 36800);
        final LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final MileageEditorActivity editor = openNewMileage();

        ((CheckBox) editor.findViewById(R.id.use_gps)).performClick();
        // The checkbox writes the choice to Settings at once.
        assertTrue(Settings.getInstance(app).isUseGPS());
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.3777);
        here.setTime(System.currentTimeMillis());
        // The simulated fix matches the place added to GeocoderShadow, so its reverse lookup gives
        // the Pariser Platz address.
        shadowOf(lm).simulateLocation(here);
        // Tapping the empty start field fills it from the current position instead of opening the
        // map.
        editor.findViewById(R.id.from_address).performClick();

        waitFor("the detected distance", () -> text(editor, R.id.distance).length() > 0);
        assertEquals("Pariser Platz 1, 10117 Berlin", text(editor, R.id.from_address));
        // from the position to the destination, not the way back
        assertEquals("35.1", text(editor, R.id.distance));
    }

    /** GPS listening since the start; the background detector's address starts the next new mileage. */
    @Test
    @Config(shadows = GeocoderShadow.class)
    public void positionDecodedInTheBackgroundIsTheNextNewMileagesStart() throws Exception {
        settings().setUseGPS(true).save();
        GeocoderShadow.addPlace("Brandenburg Gate", 52.5163, 13.3777, "Pariser Platz 1", "10117", "Berlin");
        final LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSLocator.getInstance(app).startListening(); // as the splash screen does with GPS on
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.3777);
        shadowOf(lm).simulateLocation(here);

        // the detector runs 10 s after the start, then every 20 s
        final long end = System.currentTimeMillis() + 25000;
        // Polls for up to 25 seconds, running queued tasks between short sleeps, until the
        // detector has stored an address.
        while (Settings.getInstance(app).getLastAutoDecodedAddress() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        assertEquals("Pariser Platz 1, 10117 Berlin", Singletons.freshSettings().getLastAutoDecodedAddress().getAddress());
        final MileageEditorActivity editor = openNewMileage();
        // The new editor takes its start from the address the detector stored.
        assertEquals("Pariser Platz 1, 10117 Berlin", text(editor, R.id.from_address));
        // no lookup of its own: no progress popup
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withNoLocationProviderOnUseGpsLeadsToTheLocationSettings() throws Exception {
        settings().save();
        final LocationManager lm = app.getSystemService(LocationManager.class);
        // Both providers are off, so turning GPS use on leads to the enable prompt.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final MileageEditorActivity editor = openNewMileage();
        final CheckBox useGps = editor.findViewById(R.id.use_gps);

        useGps.performClick();
        assertEquals(editor.getString(R.string.enable_gps_dialog_msg), latestAlertMessage());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Yes opens the platform location settings for a result.
        final ShadowActivity.IntentForResult settingsScreen = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settingsScreen.intent.getAction());
        // back with still no provider on: asked again; No turns GPS use off
        shadowOf(editor).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
        final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        press(again, DialogInterface.BUTTON_NEGATIVE);
        // After No, both the checkbox and the stored setting are off.
        assertFalse(useGps.isChecked());
        assertFalse(Settings.getInstance(app).isUseGPS());

        // the list's warning at start-up (SplashActivity asks for it) leads there too
        final ExpenseListActivity start = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class).putExtra(ExpenseListActivity.SHOW_ENABLE_GPS_WARNING_DIALOG, true))
                .setup().get();
        assertEquals(start.getString(R.string.startup_gps_warning), latestAlertMessage());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(start).getNextStartedActivity().getAction());
    }

    @Test
    public void submitAddsTheNewItemOnTheServerBeforeChangingItsState() throws Exception {
        settings().setMileageDefaultFrom("Home").setMileageDefaultTo("Office").save();
        final MileageEditorActivity editor = openNewMileage();
        type(editor, R.id.distance, "42");
        final LinearLayout actions = editor.findViewById(R.id.workflow_buttons_layout);
        // new: Submit as a button, Delete as a link
        assertEquals(editor.getString(R.string.workflow_action_submit), text(actions.getChildAt(0)));
        // Submit saves the new item, adds it on the server and changes its state there before the
        // editor closes.
        actions.getChildAt(0).performClick();
        waitFor("the editor to close", editor::isFinishing);

        final List<State.Expense> onServer = StubServer.state().expenses(LOGIN);
        assertEquals(1, onServer.size());
        // The server's state for the item, 6, is also stored locally, and the server's id is kept
        // as text.
        assertEquals(6, onServer.get(0).state);
        final Expense saved = storedItems().get(0);
        assertEquals(6, saved.getBusinessWorkflowState());
        assertEquals(String.valueOf(onServer.get(0).id), saved.getExpenseIdOnServer());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /**
     * Reads the label of a workflow button, cast to TextView.
     */
    private static String text(android.view.View v) {
        return ((android.widget.TextView) v).getText().toString();
    }
}
