/*
 * Runs the app's login screen under Robolectric from a plain main method and prints what each
 * screen shows. main passes its arguments through a system property, runs the single JUnit method,
 * prints any failure traces and exits 0 or 1. With at least two arguments, run types them into
 * et_sicil_no and et_password and clicks login. It then polls the main looper until a new activity
 * is started, builds that activity from the captured intent, gives it time to load and prints it.
 * The print methods walk the view tree depth-first and output each visible TextView's text, or its
 * hint when the text is empty.
 */
package com.ralrefen.dincerstok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, and prints the texts its screens show. Not a test:
 * README's start command runs it with the stand-in server up. Arguments "SICIL PASSWORD" sign in on the
 * launcher screen and print the screen that opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader, so the arguments go through a property
        System.setProperty("apphost.args", String.join(" ", args));
        // Going through JUnitCore lets the RunWith runner set up the Android environment before
        // run executes.
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code follows the JUnit result, so a calling script can tell that a run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no arguments the property is empty and split yields one empty string; with one
        // argument the length is also 1, so the login branch is skipped in both cases.
        String[] args = System.getProperty("apphost.args", "").trim().split("\\s+");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity screen = login.get();
        print(screen);
        if (args.length >= 2) {
            ((TextView) screen.findViewById(R.id.et_sicil_no)).setText(args[0]);
            ((TextView) screen.findViewById(R.id.et_password)).setText(args[1]);
            screen.findViewById(R.id.btn_login).performClick();
            Intent next = null;
            // Polls up to 100 times with 50 ms sleeps, about 5 s, because the login reply only
            // reaches the activity when the main looper is idled.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).peekNextStartedActivity();
                if (next == null) Thread.sleep(50);
            }
            // When no new activity started, the login screen is printed again, so whatever it
            // shows after the attempt is visible.
            if (next == null) {
                print(screen);
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity nextScreen = Robolectric.buildActivity(cls, next).setup().get();
            // Forty rounds of idling and 50 ms sleeps, about 2 s, give the new screen's own loads
            // time to fill it before printing.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            print(nextScreen);
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        // The action bar title, when there is one, is printed before the views.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("[başlık] " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with everything beneath them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Empty text falls back to the hint, so empty input fields print their prompt;
            // newlines become spaces, giving one output line per view.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
