/*
 * Background thread that runs one blocking download with the launcher's update URL and APK name.
 */
package com.zenrivio.vsmandroid;

final class DownloadThread extends Thread {
    
    private Launcher launcher;
    
    DownloadThread(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void run() {
        launcher.downloader.download(launcher.updateUrl, launcher.apkName);
    }
}
