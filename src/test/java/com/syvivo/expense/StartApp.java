package com.syvivo.expense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command of the README (not a test: its name keeps it out of surefire's default run):
 *
 *   mvn -B -q test -Dtest=StartApp                              first start, no account
 *   mvn -B -q test -Dtest=StartApp -Dstart.account=registered   an account registered on the
 *                                                               stand-in, its login saved
 *
 * The stand-in server runs in this JVM (127.0.0.1:80 and :443). Robolectric launches the activity
 * the manifest names for MAIN/LAUNCHER, the app's own start runs, each activity it starts is
 * launched in turn, and every screen reached is printed with its visible texts.
 */
public class StartApp extends AppTestCase {

    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        if ("registered".equals(System.getProperty("start.account"))) {
            signedIn();
            System.out.println("Account " + LOGIN + " registered on the stand-in server, its login saved.");
        }
        final Deque<Intent> started = new ArrayDeque<>();
        started.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int n = 0; n < MAX_SCREENS && !started.isEmpty(); n++) {
            final Intent intent = started.poll();
            if (intent.getComponent() == null) {
                System.out.println("\n== outside the app: " + intent.getAction() + " " + intent.getData());
                continue;
            }
            final Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle(screen);
            print(screen);
            // Robolectric hands the started intents back newest first; they are followed in start order.
            final Deque<Intent> fromScreen = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                fromScreen.addFirst(next);
            }
            started.addAll(fromScreen);
        }
    }

    /** Runs the screen's posted and background work until it starts another screen, finishes or is quiet for 5 s. */
    private void settle(Activity screen) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (shadowOf(app).peekNextStartedActivity() == null && !screen.isFinishing()
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity screen) {
        System.out.println("\n== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        texts(screen.getWindow().getDecorView(), "   ");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            System.out.println("   dialog:");
            texts(dialog.getWindow().getDecorView(), "     ");
        }
    }

    /** The visible TextViews (buttons and fields included) and web pages under view, in layout order. */
    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView t = (TextView) view;
            final String kind = view.getClass().getSimpleName();
            if (t.length() > 0) {
                System.out.println(indent + kind + ": " + t.getText());
            } else if (t.getHint() != null) {
                System.out.println(indent + kind + ": [" + t.getHint() + "]");
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }
}
