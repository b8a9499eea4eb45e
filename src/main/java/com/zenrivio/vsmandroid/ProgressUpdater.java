/*
 * Applies one progress report to the launcher's bar and label on the UI thread. It captures the
 * counts at construction, so each posted update shows the values from the moment they were
 * reported.
 */
package com.zenrivio.vsmandroid;

final class ProgressUpdater implements Runnable {
    
    private int progress;
    
    private int max;
    
    private Launcher launcher;

    ProgressUpdater(Launcher launcher, int max, int progress) {
        this.launcher = launcher;
        this.max = max;
        this.progress = progress;
    }
    
    @Override
    public final void run() {
        launcher.progressBar.setMax(max);
        launcher.progressBar.setProgress(progress);
        launcher.statusLabel.setText(
                launcher.formatProgress(progress, max));
    }

}
