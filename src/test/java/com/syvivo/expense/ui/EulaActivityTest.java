/*
 * Takes the sign-in screen to the licence agreement and back twice. readEulaAndClick clicks the
 * link, checks that the started intent targets EulaActivity, builds the agreement from that
 * intent, clicks one button and hands the result back through receiveResult. Accepting leaves
 * sign-in open and starts nothing. Declining finishes sign-in, sets the exit flag, and starts the
 * list with CLEAR_TOP, which finishes as soon as it is created.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Singletons;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The licence agreement opened from the sign-in screen: accepting returns to it, declining leaves
 * the app.
 */
public class EulaActivityTest extends AppTestCase {

    /** Opens the EULA from the sign-in screen's link, clicks a button and hands the result back. */
    private static void readEulaAndClick(Activity signIn, int button) {
        signIn.findViewById(R.id.eula_link).performClick();
        final Intent request = shadowOf(signIn).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), request.getComponent().getClassName());
        final EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request).setup().get();
        eula.findViewById(button).performClick();
        assertTrue(eula.isFinishing());
        // The original request intent is passed back, so the sign-in screen gets the result just
        // as it would from a real start.
        shadowOf(signIn).receiveResult(request, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
    }

    @Test
    public void acceptReturnsToSignInAndDeclineLeavesTheApp() throws Exception {
        // IN_STARTUP marks sign-in as opened during app startup, the case in which declining must
        // exit.
        final Activity signIn = Robolectric.buildActivity(CreateAccountActivity.class,
                new Intent(app, CreateAccountActivity.class).putExtra(SplashActivity.IN_STARTUP, true)).setup().get();

        readEulaAndClick(signIn, R.id.acceptBtnTop);
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        readEulaAndClick(signIn, R.id.declineBtnBottom);
        assertTrue(signIn.isFinishing());
        assertTrue(Singletons.freshSettings().isExitApp());
        final Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExpenseListActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // create() alone is enough: with the exit flag saved, the list finishes during onCreate.
        assertTrue(Robolectric.buildActivity(ExpenseListActivity.class, exit).create().get().isFinishing());
    }
}
