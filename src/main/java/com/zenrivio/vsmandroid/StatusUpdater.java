/*
 * Posted to the UI thread after a failed download to put the formatted failure message in the
 * status label.
 */
package com.zenrivio.vsmandroid;

final class StatusUpdater implements Runnable {
    
    private Launcher launcher;
    
    StatusUpdater(Launcher launcher) {
        this.launcher = launcher;
    }
    
    @Override
    public final void run() {
        launcher.statusLabel.setText(
            launcher.formatFailure());
    }

}
