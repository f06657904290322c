/*
 * Robolectric tests of two download paths. In the first, a download started from the page is
 * fetched by the app in the background, shown in a status line, kept from running twice, and
 * installed through a content URI. In the second, a file is queued on the system DownloadManager,
 * and the completion broadcast decides between a failure toast and an install intent. A last test
 * checks how the app reads and opens the state of the system downloads package. Each test launches
 * through Launcher and accepts the terms first.
 */
package com.example.test.market;

import static com.example.test.market.Launcher.idle;
import static com.example.test.market.Launcher.idleUntil;
import static com.example.test.market.Launcher.launchBehindTerms;
import static com.example.test.market.Launcher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.test.market.Receiver.DownloadCompleteReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Authority that every install intent's content URI must carry.
     */
    private static final String AUTHORITY = "com.example.test.market.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Text of the most recent alert dialog; the download checks use it to read the app's error
     * messages.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageDownloadIsFetchedShownAndInstalled() throws Exception {
        // Seeding with 7 gives the same 5000 bytes every run, compared byte for byte with the
        // saved file at the end.
        byte[] apk = new byte[5000];
        new Random(7).nextBytes(apk);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        try {
            AndroidBuildActivity activity = launchBehindTerms();
            WebView webView = webView(activity);
            TextView status = activity.findViewById(R.id.textview_download_status);
            DownloadListener listener = shadowOf(webView).getDownloadListener();
            String url = server.url("/files/app.apk").toString();

            // The status line appears at once, starting with the file name taken from the URL's
            // last segment ("app.apk").
            listener.onDownloadStart(url, "", "", "application/vnd.android.package-archive", apk.length);
            assertEquals(TextView.VISIBLE, status.getVisibility());
            assertTrue(status.getText().toString().startsWith("app.apk"));
            // The same URL again while the first download runs must show "当前网址已在下载列表了" ("the URL
            // is already in the download list") and send no second request; the request count of 1
            // below checks this.
            listener.onDownloadStart(url, "", "", "application/vnd.android.package-archive", apk.length);
            assertEquals("当前网址已在下载列表了", dialogMessage());

            // Waits for the background fetch to finish: the install intent is started and the
            // status line hidden.
            idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null && status.getVisibility() == TextView.GONE);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(1, server.getRequestCount());
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(AUTHORITY, install.getData().getAuthority());
            // Without the read grant, the installer could not open the content URI.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Launch empties this folder, so exactly one file means the downloaded one, and its
            // name must end the URI path.
            File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
            assertEquals(1, files.length);
            assertTrue(install.getData().getPath().endsWith("/" + files[0].getName()));
            assertArrayEquals(apk, Files.readAllBytes(files[0].toPath()));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void unreachableDownloadShowsFailure() throws Exception {
        // Starting and then stopping the server yields a URL on a port that no longer answers.
        MockWebServer server = new MockWebServer();
        server.start();
        String url = server.url("/files/gone.apk").toString();
        server.shutdown();
        AndroidBuildActivity activity = launchBehindTerms();
        WebView webView = webView(activity);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);

        // The failure dialog reads the file name followed by "下载失败" ("download failed"). An empty
        // MIME type and a length of 0 still start the fetch.
        idleUntil(() -> dialogMessage().equals("gone.apk下载失败"));
        assertEquals(TextView.GONE, activity.findViewById(R.id.textview_download_status).getVisibility());
    }

    @Test
    public void systemDownloadIsEnqueuedOnceAndCompletes() throws Exception {
        AndroidBuildActivity activity = launchBehindTerms();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = "http://market.storefront.example/files/tool.apk";

        // A second call with the same URL must not queue a second request.
        activity.downloadPackage(url);
        activity.downloadPackage(url);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Robolectric's DownloadManager shadow numbers requests from 0, so the only request has id
        // 0.
        long id = 0;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("tool.apk", shadowOf(request).getTitle().toString());
        File expected = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tool.apk");
        // The destination is the app's external downloads folder, with the name taken from the
        // URL's last segment.
        assertEquals(Uri.fromFile(expected), shadowOf(request).getDestination());
        // The receiver keeps the ids it waits for in a static list, read here by reflection; the
        // queued id must be in it.
        List<Long> registered = ReflectionHelpers.getStaticField(DownloadCompleteReceiver.class, "_downloadIDList");
        assertTrue(registered.contains(id));

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // A failed status gives the "下载失败" (failed) toast and no install.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(complete);
        idle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The same id with a successful status gives "下载完成" ("download complete") and an install
        // intent started from the application context, pointing at tool.apk.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        idle();
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(AUTHORITY, install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/tool.apk"));

        // An id the app never queued is treated as a failure: failure toast, nothing started.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L));
        idle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clicking the download notification opens the system's download list.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadManagerStateFollowsItsPackage() throws Exception {
        AndroidBuildActivity activity = launchBehindTerms();
        // Robolectric's package manager starts without this package, so the check reports false
        // until the package is installed.
        String downloads = "com.android.providers.downloads";
        assertFalse(activity.isPackageManagerDownloadEnabled());

        PackageInfo info = new PackageInfo();
        info.packageName = downloads;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(activity.isPackageManagerDownloadEnabled());
        // A user-disabled package must again read as not enabled.
        app.getPackageManager().setApplicationEnabledSetting(downloads, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertFalse(activity.isPackageManagerDownloadEnabled());

        // Settings open on the app details page of the downloads package, addressed as "package:"
        // plus its name.
        activity.openPackageManagerDownloadEnabledSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + downloads, settings.getDataString());
    }
}
