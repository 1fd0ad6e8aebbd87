package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.MainSettingsListChoice;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class CurrencySettingsActivityTest extends AppTestCase {

    /** Opened from the settings menu: a tap on its currency entry. */
    private CurrencySettingsActivity open() {
        final MainSettingsActivity menu = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        final ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MainSettingsListChoice) list.getItemAtPosition(i)).getLabel()
                    .equals(app.getString(R.string.main_settings_list_currency_exchange_rates))) {
                list.performItemClick(null, i, i);
            }
        }
        final CurrencySettingsActivity activity = Robolectric.buildActivity(CurrencySettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Waits for work on a background thread (AsyncTask, conversion thread) to post its outcome. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        waitFor("the screen's answer", done);
        idle();
    }

    private static void select(CurrencySettingsActivity a, int spinnerId, String currency) {
        final Spinner spinner = (Spinner) a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (currency.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    private static AlertDialog shownDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Waits until the background conversion ends in the dialog with that message. */
    private void awaitDialog(int messageId) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && app.getString(messageId).equals(message((AlertDialog) ShadowDialog.getLatestDialog())));
    }

    private static void noDialogShown() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("no dialog is shown", dialog != null && dialog.isShowing());
    }

    private static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void type(AlertDialog dialog, int editTextId, String text) {
        ((EditText) dialog.findViewById(editTextId)).setText(text);
        ok(dialog);
    }

    private static void click(CurrencySettingsActivity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        idle();
    }

    private String rateField(CurrencySettingsActivity a) {
        return ((EditText) a.findViewById(R.id.exchange_rate)).getText().toString();
    }

    private long addExpense(long cents, String remoteCurrency, long remoteCents, double exchangeRate) throws Exception {
        final Expense e = new Expense();
        e.setAmountInCents(cents);
        e.setHomeCurrency("USD");
        e.setRemoteCurrency(remoteCurrency);
        e.setRemoteCurrencyAmountInCents(remoteCents);
        e.setExchangeRate(exchangeRate);
        e.setMerchant("Cafe");
        e.setDate("2024-05-17");
        return insert(e);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("SyviVoSettings", Context.MODE_PRIVATE);
    }

    /**
     * Job 1: with expenses stored, picking another home currency asks for the conversion rate
     * (filled here from the daily feed: how many USD one EUR buys), converts every amount, and
     * the expense list then totals in the new currency.
     */
    @Test
    public void changingTheHomeCurrencyConvertsTheStoredAmounts() throws Exception {
        final long id = addExpense(1000, null, 0, 0);
        final long remoteId = addExpense(1000, "GBP", 900, 0.9);
        StubServer.state().setRate("USD", "1.25");
        final CurrencySettingsActivity a = open();

        select(a, R.id.currency_home_spinner, "EUR");
        final AlertDialog ask = shownDialog();
        assertTrue(message(ask), message(ask).contains("USD per 1 EUR"));
        ask.findViewById(R.id.auto_populate_exch_rate_btn).performClick();
        final EditText rate = (EditText) ask.findViewById(R.id.change_home_currency_text_edit);
        await(() -> rate.getText().length() > 0);
        assertEquals(1.25, Double.parseDouble(rate.getText().toString()), 1e-6);
        ok(ask);

        awaitDialog(R.string.currency_settings_home_currency_conversion_success_msg);
        assertEquals("EUR", Settings.getInstance(app).getHomeCurrency());
        final Expense converted = stored(id);
        assertEquals(800, converted.getAmountInCents());
        assertEquals("EUR", converted.getHomeCurrency());
        // the remote amount stays; its rate now relates it to the new home amount
        assertEquals(900.0 / 800, stored(remoteId).getExchangeRate(), 1e-9);

        click(a, R.id.home);
        assertEquals("EUR", prefs().getString("homeCurrency", null));
        final Intent toList = shadowOf(a).getNextStartedActivity();
        assertEquals(ExpenseListActivity.class.getName(), toList.getComponent().getClassName());
        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class, toList).setup().get();
        idle();
        final String total = ((TextView) list.findViewById(R.id.total_view)).getText().toString();
        assertTrue(total, total.endsWith(" EUR"));
    }

    /**
     * Job 3: a currency typed into the add dialog is offered first in all three lists; one
     * picked in the remove list goes after confirmation; Back stores the list. Neither change
     * may pop up a dialog nobody asked for (the positions of home and remote currency shift).
     */
    @Test
    public void addedCurrencyIsOfferedAndRemovedOneIsGone() throws Exception {
        addExpense(1000, null, 0, 0);
        final CurrencySettingsActivity a = open();

        click(a, R.id.currency_add_btn);
        type(shownDialog(), R.id.add_currency_text_edit, " nok");
        noDialogShown();
        for (int id : new int[] { R.id.currency_home_spinner, R.id.currency_remote_spinner, R.id.currency_remove_spinner }) {
            assertEquals("NOK", ((Spinner) a.findViewById(id)).getItemAtPosition(0));
        }
        assertEquals("USD", ((Spinner) a.findViewById(R.id.currency_home_spinner)).getSelectedItem());

        select(a, R.id.currency_remove_spinner, "GBP");
        click(a, R.id.currency_remove_btn);
        final AlertDialog confirm = shownDialog();
        assertEquals(app.getString(R.string.currency_settings_remove_currency_confirmation, "GBP"), message(confirm));
        ok(confirm);
        noDialogShown();
        assertEquals("USD", ((Spinner) a.findViewById(R.id.currency_remote_spinner)).getSelectedItem());

        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals("NOK;USD;EUR;CAD;AUD;JPY", prefs().getString("currencies", null));
    }

    /**
     * Job 2: conversion enabled, a remote currency picked and the rate taken from the daily feed
     * (EUR per 1 USD); a second press uses the cached rates. Back stores it all, and the expense
     * editor then turns a remote amount into the home amount with that rate.
     */
    @Test
    public void exchangeRateFromTheFeedConvertsRemoteAmountsInTheEditor() throws Exception {
        StubServer.state().setRate("USD", "1.25");
        final CurrencySettingsActivity a = open();
        click(a, R.id.currency_enable_conversion);
        assertEquals(View.VISIBLE, a.findViewById(R.id.currency_remote_area).getVisibility());
        select(a, R.id.currency_remote_spinner, "EUR");
        noDialogShown();
        assertEquals(app.getString(R.string.currency_settings_exch_rate_label, "EUR", "USD"),
                ((TextView) a.findViewById(R.id.exchange_rate_label)).getText().toString());

        click(a, R.id.auto_populate_exch_rate_btn);
        await(() -> !"1".equals(rateField(a)));
        assertEquals(0.8, Double.parseDouble(rateField(a)), 1e-6);
        StubServer.state().setRate("USD", "2");
        ((EditText) a.findViewById(R.id.exchange_rate)).setText("");
        click(a, R.id.auto_populate_exch_rate_btn);
        assertEquals(0.8, Double.parseDouble(rateField(a)), 1e-6);

        a.onBackPressed();
        assertTrue(a.isFinishing());
        final Settings stored = Singletons.freshSettings();
        assertTrue(stored.isCurrencyConversionEnabled());
        assertEquals("EUR", stored.getRemoteCurrency());
        assertEquals(0.8f, stored.getQuotationsList().getRate("USD", "EUR"), 1e-6f);

        final ExpenseEditorActivity editor = Robolectric.buildActivity(ExpenseEditorActivity.class,
                new Intent(app, ExpenseEditorActivity.class)).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.remote_currency_amount)).setText("10");
        assertEquals(12.5, Double.parseDouble(((EditText) editor.findViewById(R.id.amount)).getText().toString()), 1e-9);
    }

    /**
     * A conversion rate that is not above 0 is refused, and one that would put an amount out
     * of range is rolled back: either way the home currency and every amount stay as they were.
     */
    @Test
    public void homeCurrencyChangeWithABadRateChangesNothing() throws Exception {
        final long id = addExpense(1000, null, 0, 0);
        final CurrencySettingsActivity a = open();
        final Spinner home = (Spinner) a.findViewById(R.id.currency_home_spinner);

        select(a, R.id.currency_home_spinner, "EUR");
        type(shownDialog(), R.id.change_home_currency_text_edit, "0");
        assertEquals(app.getString(R.string.currency_settings_invalid_conversion_rate_msg), message(shownDialog()));
        ok(shownDialog());
        assertEquals("USD", home.getSelectedItem());

        select(a, R.id.currency_home_spinner, "EUR");
        type(shownDialog(), R.id.change_home_currency_text_edit, "0.0000000001");
        awaitDialog(R.string.amount_out_of_range_dialog_msg);
        assertEquals("USD", home.getSelectedItem());
        assertEquals("USD", Settings.getInstance(app).getHomeCurrency());
        assertEquals(1000, stored(id).getAmountInCents());
        assertEquals("USD", stored(id).getHomeCurrency());
    }

    /** Back keeps the screen open while conversion is on with equal currencies or a rate not above 0. */
    @Test
    public void invalidExchangeRateIsNotSaved() throws Exception {
        final CurrencySettingsActivity a = open();
        click(a, R.id.currency_enable_conversion);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(app.getString(R.string.currency_settings_home_remote_currency_same_warning), message(shownDialog()));
        ok(shownDialog());

        select(a, R.id.currency_remote_spinner, "EUR");
        ((EditText) a.findViewById(R.id.exchange_rate)).setText("0");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(app.getString(R.string.currency_settings_invalid_exchange_rate_msg), message(shownDialog()));
        assertFalse(prefs().getBoolean("currencyConversionEnabled", false));
    }

    /**
     * A currency the feed has no rate for leaves the rate as typed; a code that is not 1-3
     * letters is not added to the list.
     */
    @Test
    public void unknownCurrencyGetsNoRateAndBadCodeIsNotAdded() throws Exception {
        Settings.getInstance(app).setRemoteCurrency("XYZ").setCurrencyConversionEnabled(true).save();
        Singletons.freshSettings();
        StubServer.state().setRate("USD", "1.25");
        final CurrencySettingsActivity a = open();

        click(a, R.id.auto_populate_exch_rate_btn);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.auto_populate_exch_rate_unsupported_currency_msg),
                ShadowToast.getTextOfLatestToast());
        assertEquals("1", rateField(a));

        final int offered = ((Spinner) a.findViewById(R.id.currency_remove_spinner)).getCount();
        click(a, R.id.currency_add_btn);
        type(shownDialog(), R.id.add_currency_text_edit, "ABCD");
        assertEquals(offered, ((Spinner) a.findViewById(R.id.currency_remove_spinner)).getCount());
        assertFalse(Settings.getInstance(app).getCurrencies().getAll().contains("ABCD"));
    }

    /** A feed without rates, or no network at all, gives a toast and caches nothing. */
    @Test
    public void unreadableOrUnreachableFeedLeavesTheRate() throws Exception {
        Settings.getInstance(app).setRemoteCurrency("EUR").setCurrencyConversionEnabled(true);
        final CurrencySettingsActivity a = open();

        click(a, R.id.auto_populate_exch_rate_btn);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.auto_populate_exch_rate_parsing_error_msg), ShadowToast.getTextOfLatestToast());

        offline();
        ShadowToast.reset();
        click(a, R.id.auto_populate_exch_rate_btn);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.auto_populate_exch_rate_no_internet_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("1", rateField(a));
        assertNull(Settings.getInstance(app).getQuotationsList());
    }
}
