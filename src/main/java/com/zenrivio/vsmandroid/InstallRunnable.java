/*
 * Posted to the UI thread after a successful download: starts installing the saved APK, then
 * closes the launcher.
 */
package com.zenrivio.vsmandroid;

final class InstallRunnable implements Runnable {
    
    private Launcher launcher;
    
    InstallRunnable(Launcher launcher) {
        this.launcher = launcher;
    }
    
    @Override
    public final void run() {
        launcher.downloader.installApk(launcher.apkName);
        launcher.finish();
    }

}
