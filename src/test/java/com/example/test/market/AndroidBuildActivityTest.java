/*
 * Robolectric tests of the storefront activity's start-up and WebView handling: the one-time terms
 * dialog, WebView settings, which links load, open apps or are refused, the back key, and SSL
 * errors. Each test gets its own whitelist server on loopback port 8888, started before the test
 * and stopped after it. Launcher waits until the app has logged the whitelist answer, so link
 * rules are checked only after the list (or its failure) is known. One test stops that server and
 * answers on the same port itself.
 */
package com.example.test.market;

import static com.example.test.market.Launcher.launch;
import static com.example.test.market.Launcher.launchBehindTerms;
import static com.example.test.market.Launcher.tap;
import static com.example.test.market.Launcher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.WhiteUrlListServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidBuildActivityTest {
    /**
     * Start page the activity loads. Its host is allowed whether or not the whitelist arrived.
     */
    private static final String HOME = "http://market.storefront.example";
    private HttpServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = WhiteUrlListServer.start();
    }

    @After
    public void stopBackend() {
        backend.stop(0);
    }

    @Test
    public void launchLoadsTheStorefrontAndEmptiesTheDownloadsFolder() throws Exception {
        // A leftover file placed before launch; createNewFile returning true shows it did not
        // exist yet, so its later absence proves start-up cleared the folder.
        File left = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "old.apk");
        assertTrue(left.createNewFile());

        WebView webView = webView(launchBehindTerms());

        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertFalse(left.exists());
    }

    @Test
    public void termsDialogMustBeAcceptedOnce() throws Exception {
        // A fresh Robolectric app has no saved preferences, so the terms dialog appears; refusing
        // it must finish the activity.
        AndroidBuildActivity refused = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用协议和隐私政策", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        // The dialog appears again here, because refusing stored nothing.
        launch();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("license_privacy_accepted", 0));

        // Counts the dialogs shown so far; with the flag now 1, the next launch must add none.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void linkRulesFollowTheWhitelist() throws Exception {
        AndroidBuildActivity activity = launchBehindTerms();
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();

        // The terms link is consumed (true) and opens the terms read-only, with only a close
        // button ("关闭") and the negative button hidden; the WebView stays on HOME.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ruizhi:licenseprivacy"));
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals("关闭", terms.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, terms.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(HOME, shadow.getLastLoadedUrl());

        // stubs/whiteurllist.json's entries, matched by host
        client.shouldOverrideUrlLoading(webView, "https://apps.partner.example/app/7");
        assertEquals("https://apps.partner.example/app/7", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://cdn.partner.example/app/7");
        assertEquals("https://cdn.partner.example/app/7", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "http://market.storefront.example/detail");
        assertEquals("http://market.storefront.example/detail", shadow.getLastLoadedUrl());
        // Each of these URLs contains a whitelisted name only in its query or path, not its host.
        // Each is consumed without loading, so the last loaded URL stays the storefront detail
        // page.
        for (String foreign : new String[] {"https://elsewhere.example/",
                "https://elsewhere.example/?to=apps.partner.example", "https://elsewhere.example/market.storefront.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, foreign));
            assertEquals("http://market.storefront.example/detail", shadow.getLastLoadedUrl());
        }

        // A tel: link leaves the WebView and becomes an ACTION_VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // From here on, Robolectric throws ActivityNotFoundException for intents no activity
        // resolves. A market: link therefore has nothing to open, yet the call must still return
        // true and record no started activity. This is set only after the tel: check so that
        // intent is not rejected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedOrRefusedWhitelistLoadsOnlyOwnHosts() throws Exception {
        // Frees port 8888 for a MockWebServer that gives the app bad answers.
        backend.stop(0);
        // Three answers that must all count as no whitelist: result 1, a body that is not JSON,
        // and HTTP 500 (even though its body has result 0).
        MockResponse[] answers = {
                new MockResponse().setBody("{\"result\":1,\"data\":[\"apps.partner.example\",\"b.example\"]}"),
                new MockResponse().setBody("<html>not json</html>"),
                new MockResponse().setResponseCode(500).setBody("{\"result\":0,\"data\":[\"apps.partner.example\"]}")};
        for (MockResponse answer : answers) {
            MockWebServer server = new MockWebServer();
            server.enqueue(answer);
            server.start(8888);
            try {
                WebView webView = webView(launchBehindTerms());
                // Launch has already waited for the answer, so the request is at hand; it must be
                // a POST to the whitelist path.
                RecordedRequest request = server.takeRequest();
                assertEquals("POST", request.getMethod());
                assertEquals(WhiteUrlListServer.PATH, request.getPath());
                WebViewClient client = shadowOf(webView).getWebViewClient();
                // The partner host would load with a good list; here the WebView must stay on HOME
                // while the storefront's own detail page still loads.
                client.shouldOverrideUrlLoading(webView, "https://apps.partner.example/");
                assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
                client.shouldOverrideUrlLoading(webView, HOME + "/detail");
                assertEquals(HOME + "/detail", shadowOf(webView).getLastLoadedUrl());
            } finally {
                server.shutdown();
            }
        }
        // Restarts the usual server so the @After stop works as in every other test.
        backend = WhiteUrlListServer.start();
    }

    @Test
    public void backKeyGoesBackUntilTheFirstPage() throws Exception {
        WebView webView = webView(launchBehindTerms());
        // Two history entries give one page to go back to.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(HOME + "/detail");
        // View has no public getter for its OnKeyListener, so it is read from View's private
        // fields.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With an earlier page, back is consumed and goBack is called once. After that the shadow
        // has no earlier page, so the listener returns false and leaves the key to default
        // handling, with no second goBack.
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void badCertificateCancelsTheLoad() throws Exception {
        WebView webView = webView(launchBehindTerms());
        boolean[] cancelled = {false};
        // Records cancel() so the test can see the client refused the page.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The SslError is null, which works only as long as the client's handler does not read it.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(cancelled[0]);
    }
}
