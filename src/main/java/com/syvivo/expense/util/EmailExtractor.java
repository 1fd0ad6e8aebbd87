/*
 * Returns the first account name that matches the login validator's email pattern, checking
 * Google-type accounts first and then every account on the device. It returns null when no account
 * name matches.
 */
package com.syvivo.expense.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.syvivo.expense.util.validator.LoginValidator;

public class EmailExtractor {

    public static String getEmail(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        String email = inspectAccounts(accountManager.getAccountsByType("com.google"));
        if (email == null) {
            email = inspectAccounts(accountManager.getAccounts());
        }
        return email;
    }

    /**
     * Null names are skipped before the pattern is applied, so they never reach the matcher.
     */
    private static String inspectAccounts(final Account[] accounts) {
        for (Account account : accounts) {
            if ((account.name != null) && LoginValidator.VALID_EMAIL_PATTERN.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }
}
