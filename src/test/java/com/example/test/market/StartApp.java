/*
 * Starts the whitelist server, launches the app as a user would, and prints what is on screen: the
 * title and visible buttons of any dialog still showing, the URL the WebView last loaded, and the
 * status line or "(hidden)". The server is stopped in finally, even if launch fails.
 */
package com.example.test.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import backend.WhiteUrlListServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start: runs the app under Robolectric with the whitelist stand-in, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer backend = WhiteUrlListServer.start();
        try {
            AndroidBuildActivity activity = Launcher.launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // On a fresh app the terms dialog is expected here. The null and isShowing checks keep
            // the printout working when no dialog is up.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                    Button button = dialog.getButton(which);
                    // Buttons set to GONE are skipped, as the read-only terms dialog hides its
                    // negative button.
                    if (button.getVisibility() == Button.VISIBLE) {
                        System.out.println("  [" + button.getText() + "]");
                    }
                }
            }
            System.out.println("WebView: " + shadowOf(Launcher.webView(activity)).getLastLoadedUrl());
            TextView status = activity.findViewById(R.id.textview_download_status);
            System.out.println("Status line: " + (status.getVisibility() == TextView.VISIBLE ? status.getText() : "(hidden)"));
        } finally {
            backend.stop(0);
        }
    }
}
