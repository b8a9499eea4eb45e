/*
 * Helpers shared by AppStart and LauncherTest: projectKey and install set the signature the
 * package reports before a tap, and waitForDownload settles the download before assertions read
 * the UI.
 */
package com.zenrivio.vsmandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/** The device's part under Robolectric: the installed package's signatures, and the wait for a download. */
final class Device {

    /** The certificate of the debug key that the build makes and signs target/update/update.apk with. */
    static Signature projectKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/debug.keystore")) {
            keyStore.load(in, "android".toCharArray());
        }
        // Wraps the encoded certificate stored under the alias debug.
        return new Signature(keyStore.getCertificate("debug").getEncoded());
    }

    static void install(Context context, Signature signature) {
        // Replaces the signatures in Robolectric's own PackageInfo, so later lookups through the
        // PackageManager see only the given one.
        shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] { signature };
    }

    /** Waits for the download thread to end, then runs what it posted to the main thread. */
    static void waitForDownload() throws InterruptedException {
        // Scans every live thread because no reference to the download thread is kept here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DownloadThread) {
                thread.join();
            }
        }
        // Joining first matters: idle runs only what is already queued, so the thread's posted
        // updates must be there first.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
