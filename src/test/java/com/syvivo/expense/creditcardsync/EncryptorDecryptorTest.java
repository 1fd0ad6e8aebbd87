/*
 * Checks card storage through CreditCardManager and EncryptorDecryptor. The saved card data must
 * not show the number or username in plain text, and it must read back unchanged after the
 * singletons are rebuilt. Decrypting text that was altered, cut short, or written before the
 * device id changed must throw DecryptException.
 */
package com.syvivo.expense.creditcardsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.util.StringHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptorDecryptorTest {

    private static final String NUMBER = "371449635398431";
    private static final String PASSWORD = "pässwörd€";

    /**
     * The manager and the cipher instance are static and would carry over from an earlier test, so
     * each test starts with neither.
     */
    @Before
    public void resetSingletons() throws Exception {
        Singletons.reset(CreditCardManager.class);
        EncryptorDecryptor.cleanupInstance();
    }

    /** The card-sync screen's save: the card is stored encrypted and read back after a restart. */
    @Test
    public void cardDataIsStoredEncryptedAndReadBack() throws Exception {
        Settings settings = Singletons.freshSettings();
        final CreditCard card = CreditCardManager.getInstance(settings).getCardByIndex(0);
        card.setNumber(NUMBER);
        card.setUsername("jo");
        card.setPassword(PASSWORD);
        CreditCardManager.getInstance(settings).flushToSettings();
        settings.save();

        // The stored cards data is Base64, so it is decoded to raw text before searching it for
        // the plain number and the username followed by a newline.
        final String stored = StringHelper.decodeBase64AsISO_8859_1(settings.getCardsData());
        assertFalse(stored.contains(NUMBER));
        assertFalse(stored.contains("jo\n"));

        // freshSettings also resets Settings, so the reread below comes from preferences alone.
        Singletons.reset(CreditCardManager.class);
        final CreditCard reread = CreditCardManager.getInstance(Singletons.freshSettings()).getCardByIndex(0);
        assertEquals(NUMBER, reread.getNumber());
        assertEquals("jo", reread.getUsername());
        assertEquals(PASSWORD, reread.getPassword());
    }

    /** Text altered or cut short, or made under another install's key, is refused, not misread. */
    @Test
    public void alteredOrForeignCipherTextIsRefused() throws Exception {
        final EncryptorDecryptor own = EncryptorDecryptor.getInstance(Singletons.freshSettings());
        final String encrypted = own.encrypt(NUMBER);
        final char[] altered = encrypted.toCharArray();
        // Flipping the lowest bit of the last character changes exactly one character of the
        // cipher text.
        altered[altered.length - 1] ^= 1;
        assertDecryptFails(own, new String(altered));
        assertDecryptFails(own, encrypted.substring(0, 20));

        // The stored deviceId is changed and the cached cipher is dropped, so the instance built
        // from fresh Settings must refuse text encrypted before the change.
        RuntimeEnvironment.getApplication().getSharedPreferences("SyviVoSettings", Context.MODE_PRIVATE).edit()
                .putString("deviceId", "android-another-install").commit();
        EncryptorDecryptor.cleanupInstance();
        assertDecryptFails(EncryptorDecryptor.getInstance(Singletons.freshSettings()), encrypted);
    }

    /**
     * Passes only when decrypt throws DecryptException; a normal return fails the test, and any
     * other exception propagates out of it.
     */
    private static void assertDecryptFails(EncryptorDecryptor ed, String text) {
        try {
            ed.decrypt(text);
            fail("decrypted " + text);
        } catch (EncryptorDecryptor.DecryptException expected) {
        }
    }
}
