/*
 * Runs Launcher under Robolectric against a local HttpServer bound to update_url's host and port.
 * It checks the first screen, a successful download with its install request, three failing
 * downloads, reuse of a saved APK, and state kept across recreate. openApp resets the downloader
 * and builds a fresh launcher with the project key before each test. serve must run before tap so
 * the server is listening. stopServer opens the release latch before stopping, so a held-back
 * handler can finish.
 */
package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Signed with the project key, so it passes the signature check.
     */
    private static final String SIGNED_APK = "target/update/update.apk";

    /**
     * Same app with no signature; served with a 200, it must still fail.
     */
    private static final String UNSIGNED_APK = "target/vsmandroid-unsigned.apk";

    private ActivityController<Launcher> controller;

    private Launcher launcher;

    private HttpServer server;

    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * With a count of 1, a single countDown frees every handler waiting on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void openApp() throws Exception {
        // Each test has a new Application, so it gets a new downloader as a new process would.
        Field instance = ApkDownloader.class.getDeclaredField("instance");
        // setAccessible lifts the access check, and set with a null target works because the field
        // is static.
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(Launcher.class).setup();
        launcher = controller.get();
        Device.install(launcher, Device.projectKey());
    }

    @After
    public void stopServer() {
        // Counted down first, so a handler blocked in release.await can finish rather than hold
        // the exchange open; stop(0) then closes without waiting.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private String string(String name) {
        // Looks up resources by name at run time; an unknown name yields id 0, and getString then
        // throws.
        return launcher.getString(launcher.getResources().getIdentifier(name, "string", launcher.getPackageName()));
    }

    private String failureText() {
        // Fills {0} with String.replace, independent of StringFormatter.
        return string("download_failed").replace("{0}", string("service_name"));
    }

    /** Serves body with status at update_url; holds back all but the first sendFirst bytes until release. */
    private void serve(int status, byte[] body, int sendFirst) throws Exception {
        URI url = URI.create(string("update_url"));
        // Binds update_url's own host and port so the app reaches it unchanged; backlog 0 lets the
        // system choose.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            requests.incrementAndGet();
            // The full length is announced even when only sendFirst bytes follow at once. For
            // example, a 10000-byte body with sendFirst 5000 announces 10000 and sends 5000.
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, sendFirst);
            // Pushes the first part out before the wait, so the client can count it.
            out.flush();
            try {
                // A full send skips the latch, so tests that never count down do not hang.
                if (sendFirst < body.length) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Wrapped because the handler cannot throw a checked InterruptedException.
                throw new RuntimeException(e);
            }
            out.write(body, sendFirst, body.length - sendFirst);
            exchange.close();
        });
        server.start();
    }

    private static byte[] read(String file) throws Exception {
        return Files.readAllBytes(Paths.get(file));
    }

    private static void tap(Launcher launcher) {
        launcher.findViewById(ViewIds.downloadButtonId).performClick();
    }

    @Test
    public void opensWithTheQuestionAndTheDownloadButton() {
        // Expected texts come from the same resources the app reads.
        assertEquals(string("title_name"), launcher.getTitle().toString());
        assertEquals(string("question").replace("{0}", string("service_name")),
            ((TextView) launcher.findViewById(ViewIds.questionId)).getText().toString());
        assertEquals(View.VISIBLE, launcher.findViewById(ViewIds.downloadButtonId).getVisibility());
        assertEquals(View.GONE, launcher.progressBar.getVisibility());
        assertEquals(View.GONE, launcher.statusLabel.getVisibility());
    }

    @Test
    public void downloadSavesTheApkAndSendsTheInstallRequest() throws Exception {
        byte[] apk = read(SIGNED_APK);
        serve(200, apk, apk.length);
        tap(launcher);
        // Joins the download thread and runs its posted updates, so every assertion below sees the
        // final state.
        Device.waitForDownload();

        File saved = new File(launcher.getFilesDir(), string("apk_name"));
        assertArrayEquals(apk, read(saved.getPath()));
        // Max must equal the Content-Length that serve announces.
        assertEquals(apk.length, launcher.progressBar.getMax());
        assertEquals(apk.length, launcher.progressBar.getProgress());
        Intent install = shadowOf(launcher.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + saved.getPath(), install.getData().toString());
        // Masked so other flags may be set; only NEW_TASK is required.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void failedDownloadsShowTheFailureAndLeaveNothing() throws Exception {
        // One case per failure: a 404, a 200 carrying the unsigned APK, and a 200 carrying the
        // signed APK while the package reports another signature.
        assertDownloadFails(404, SIGNED_APK, Device.projectKey());
        assertDownloadFails(200, UNSIGNED_APK, Device.projectKey());
        assertDownloadFails(200, SIGNED_APK, new Signature(new byte[] { 1, 2, 3 }));
    }

    /** Opens the app, fails a download as given, checks what is shown and left, and returns the app. */
    private ActivityController<Launcher> assertDownloadFails(int status, String apk, Signature installed)
            throws Exception {
        // Builds its own activity rather than using the field, so each case starts fresh.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        Device.install(launcher, installed);
        byte[] body = read(apk);
        serve(status, body, body.length);
        tap(launcher);
        Device.waitForDownload();
        // Stopped here, not only in stopServer, because the next case binds the same port.
        server.stop(0);

        assertEquals(failureText(), launcher.statusLabel.getText().toString());
        // An empty list shows no partial or rejected APK was left behind.
        assertEquals(0, launcher.fileList().length);
        assertNull(shadowOf(launcher.getApplication()).getNextStartedActivity());
        // Returned so the rotation test can recreate this same activity.
        return controller;
    }

    @Test
    public void alreadyDownloadedApkIsInstalledAtOnce() throws Exception {
        byte[] apk = read(SIGNED_APK);
        // Placed where the app saves downloads, before the tap.
        Files.write(new File(launcher.getFilesDir(), string("apk_name")).toPath(), apk);
        serve(200, apk, apk.length);
        // No waitForDownload: the install request must come straight from the tap.
        tap(launcher);

        Intent install = shadowOf(launcher.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(launcher.isFinishing());
        // Zero requests shows the saved file was used without contacting the server.
        assertEquals(0, requests.get());
    }

    @Test
    public void rotationKeepsTheFailureAndTheProgress() throws Exception {
        // recreate destroys and rebuilds the activity as a rotation does.
        Launcher rotated = assertDownloadFails(404, SIGNED_APK, Device.projectKey()).recreate().get();
        assertEquals(failureText(), rotated.statusLabel.getText().toString());
        assertEquals(View.GONE, rotated.findViewById(ViewIds.downloadButtonId).getVisibility());

        controller = Robolectric.buildActivity(Launcher.class).setup();
        launcher = controller.get();
        byte[] apk = read(SIGNED_APK);
        int half = apk.length / 2;
        // Only the first half is sent, and the rest is held on release, so the download stays in
        // progress.
        serve(200, apk, half);
        tap(launcher);
        // Polls at most 1000 times every 10 ms, about 10 s, idling the main looper so posted
        // progress reaches the bar. If it gives up, the assertions below fail.
        for (int wait = 0; launcher.progressBar.getProgress() < half && wait < 1000; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rotated = controller.recreate().get();
        assertEquals(apk.length, rotated.progressBar.getMax());
        assertEquals(half, rotated.progressBar.getProgress());
        // Kilobytes come from integer division; for example, a 30000-byte APK gives half 15000 and
        // the text 14/29.
        assertEquals(string("downloading").replace("{0}", half / 1024 + "/" + apk.length / 1024),
            rotated.statusLabel.getText().toString());
        assertEquals(View.GONE, rotated.findViewById(ViewIds.downloadButtonId).getVisibility());
        // Frees the held half so the download thread can end; otherwise the join in
        // waitForDownload would block forever.
        release.countDown();
        Device.waitForDownload();
    }
}
