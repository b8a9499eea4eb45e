/*
 * Drives one Launcher through setup, a Download tap and the finished download. It writes a PNG of
 * the decor view before and after, then prints what the app ended with. Both the signature setup
 * and the wait come from Device.
 */
package com.zenrivio.vsmandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/*
 * The start, not a test: `mvn test -Dtest=AppStart` runs the app in Robolectric as a phone would.
 * VirtualPreload and the Launcher come from the manifest; the installed package is signed by the
 * project key (the device's part). It saves the screen, taps Download, waits for the download
 * from update_url (stubs/update-server), saves the screen again and prints the status label and
 * the install request. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Done after setup and before the tap, so the package already reports the project key when
        // the download's result is checked.
        Device.install(launcher, Device.projectKey());
        screenshot(launcher, "target/start-question.png");

        launcher.findViewById(ViewIds.downloadButtonId).performClick();
        Device.waitForDownload();
        screenshot(launcher, "target/start-downloaded.png");

        System.out.println("Status label: " + launcher.statusLabel.getText());
        // Null means the app never asked to install; it is printed as none rather than
        // dereferenced.
        Intent install = shadowOf(launcher.getApplication()).getNextStartedActivity();
        System.out.println(install == null ? "Install request: none" : "Install request: action "
            + install.getAction() + ", type " + install.getType() + ", data " + install.getData()
            + ", flags 0x" + Integer.toHexString(install.getFlags()));
    }

    private static void screenshot(Launcher launcher, String file) throws Exception {
        View screen = launcher.getWindow().getDecorView();
        // The decor view is laid out by setup, so the bitmap matches the window; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored; the relative path needs the
            // project root as working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
