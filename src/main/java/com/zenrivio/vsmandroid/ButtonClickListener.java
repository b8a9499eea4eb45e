/*
 * Click handler for the download button that sends every click to Launcher.startDownload.
 */
package com.zenrivio.vsmandroid;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
    
    private Launcher launcher;
    
    ButtonClickListener(Launcher launcher) {
        this.launcher = launcher;
    }
    
    @Override
    public final void onClick(View view) {
        launcher.startDownload();
    }

}
