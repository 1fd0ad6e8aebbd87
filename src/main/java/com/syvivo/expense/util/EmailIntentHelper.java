/*
 * Builds a send-email intent addressed to support, with a subject marked by subscriber status and
 * the diagnostic report as the body. Failures while building the report or checking subscription
 * never stop the intent from being built; they are turned into fallback body text or a note in the
 * subject.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.exception.InvalidCredentialsException;

public class EmailIntentHelper {

    private final static String TAG = "SyviVo Expense: EmailIntentHelper";

    private static final String SUBJECT_SUBSCRIBER = " [subscriber]";
    private static final String[] SYVIVO_SUPPORT_EMAIL = { "support@vendor.example" };
    private static final String HELP_AND_SUPPORT_EMAIL_SUBJECT = "Questions\\feedback for " + SYVIVO_SUPPORT_EMAIL[0];
    private static final String MIME_PLAIN_TEXT = "plain/text";


    /**
     * The body comes from a new DiagnosticInformationCollector each time. If it throws, the fixed
     * not-available message is sent instead, so the intent always carries text.
     */
    public static Intent getHelpAndSupportEmailIntent(final Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_PLAIN_TEXT);
        intent.putExtra(Intent.EXTRA_EMAIL, SYVIVO_SUPPORT_EMAIL);
        intent.putExtra(Intent.EXTRA_SUBJECT, EmailIntentHelper.getSubject(context));
        CharSequence text;
        try {
            text = new DiagnosticInformationCollector(context).generateDiagnosticInformation();
        } catch (Exception e) {
            Log.d(TAG, "Exception while generating diagnostic information: " + e);
            text = new StringBuffer(INFORMATION_NOT_AVAILABLE);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static final String INFORMATION_NOT_AVAILABLE = "Diagnostic information not available. Sorry.";

    /**
     * Starts from the fixed subject and adds the subscriber tag only if the check passes. If the
     * check throws, the subject gets a bracketed error note instead.
     */
    private static String getSubject(final Context context) {
        String subject = HELP_AND_SUPPORT_EMAIL_SUBJECT;
        try {
            if (SubscriptionCheckTask.isSubscriber(context)) {
                subject += SUBJECT_SUBSCRIBER;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception while checking for subscriber", e);

            String error;
            // The note's form depends on the exception type. Invalid credentials give a fixed
            // phrase. A plain Exception gives only its message. Any other type gives its simple
            // name, with the message added in parentheses when there is one: an IOException with
            // message "timeout" gives "(IOException: timeout)", and an IOException with no message
            // gives "IOException".
            if (e instanceof InvalidCredentialsException) {
                error = "invalid credentials";
            } else {
                String exceptionName = e.getClass().getSimpleName();
                if (exceptionName.equals("Exception")) {
                    error = e.getMessage();
                } else {
                    final String message = e.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        error = exceptionName;
                    } else {
                        error = '(' + exceptionName + ": " + message + ')';
                    }
                }
            }

            subject += " [subscriber check error: " + error + ']';
        }
        return subject;
    }
}
