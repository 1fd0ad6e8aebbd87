/*
 * Two credential checks. The first requires a non-empty login and a password of at least 6
 * characters. The second only requires that the saved login and password are both non-empty.
 */
package com.syvivo.expense.util.validator;

import android.content.Context;
import android.text.TextUtils;

import com.syvivo.expense.Settings;

public class CredentialsValidator {

  public static boolean isAppStartAllowed(final String login, final String pass) {
    // The null checks come first so length() is never called on null. For example, login "a" with
    // pass "12345" fails because the password length is 5.
    return ((login != null) && (pass != null) && login.length() >= 1 && pass.length() >= 6);
  }

  public static boolean isCredentialsValidForSyncLoop(final Context context) {
    final Settings settings = Settings.getInstance(context);
    final String login = settings.getLogin();
    final String password = settings.getPassword();
    return (((TextUtils.isEmpty(login) == false) && (TextUtils.isEmpty(password) == false)));
  }

}
