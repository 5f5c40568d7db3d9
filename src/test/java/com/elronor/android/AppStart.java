package com.elronor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

/**
 * The program's start (README): the server stand-in, then the app from its launcher activity
 * under Robolectric, its host here. Prints the screen that the app shows and its visible texts.
 */
public class AppStart extends AppTest {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        System.out.println("Server stand-in: " + server.baseUrl());
        Robolectric.buildActivity(StartActivity_.class).setup();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Any target other than the Dashboard is built as Landing.
        Class<? extends Activity> shown = intent.getComponent().getClassName().endsWith("DashboardActivity_")
                ? DashboardActivity_.class : LandingActivity_.class;
        Activity screen = Robolectric.buildActivity(shown, intent).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, which keeps the output to what a user actually reads.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Depth-first in child order, so the texts print in the order the views are nested.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
