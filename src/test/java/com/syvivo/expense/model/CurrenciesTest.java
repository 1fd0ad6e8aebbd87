package com.syvivo.expense.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

    /**
     * The currency screen adds and removes codes on the live list; Settings.save() must notice
     * and store that. The home and remote currency are always offered, even if the stored list
     * lacks them.
     */
    @Test
    public void listEditedOnTheCurrencyScreenIsStoredAndKeepsHomeAndRemote() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("SyviVoSettings", Context.MODE_PRIVATE).edit()
                .putString("currencies", "USD;EUR;GBP").putString("homeCurrency", "CHF")
                .putString("remoteCurrency", "EUR").commit();
        Settings settings = Singletons.freshSettings();
        final ArrayList<String> list = settings.getCurrencies().getAll();
        assertEquals(Arrays.asList("USD", "EUR", "GBP", "CHF"), list);

        list.add(0, "NOK");
        list.remove("GBP");
        assertFalse(settings.getCurrencies().isSaved());
        settings.save();

        settings = Singletons.freshSettings();
        assertEquals(Arrays.asList("NOK", "USD", "EUR", "CHF"), settings.getCurrencies().getAll());
    }
}
