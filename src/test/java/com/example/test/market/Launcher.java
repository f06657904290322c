package com.example.test.market;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android would: the manifest's launcher activity, resolved through the package manager. */
final class Launcher {
    static AndroidBuildActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher intent, so changing the manifest changes
        // what every test starts.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Counted before setup, so only a log from this launch ends the wait.
        int answers = ShadowLog.getLogsForTag("whiteUrlList").size();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // the whitelist request's callback logs under "whiteUrlList" once the answer (or its failure) has arrived
        idleUntil(() -> ShadowLog.getLogsForTag("whiteUrlList").size() > answers);
        return (AndroidBuildActivity) activity;
    }

    /** Taps a button of the dialog on screen, as a user would. */
    static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static AndroidBuildActivity launchBehindTerms() throws Exception {
        AndroidBuildActivity activity = launch();
        tap(AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    /** Lets the main looper run what background threads hand it until the condition holds, for 10 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit; background threads post to the main looper,
        // which idle then runs.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.note_wrong_subjects);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
