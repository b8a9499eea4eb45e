/*
 * Callbacks that ApkDownloader makes on the thread running download.
 */
package com.zenrivio.vsmandroid;

public interface DownloadListener {
    
    void onProgress(int loaded, int total);
    
    void onDownloadComplete();
    
    void onDownloadFailed();

}
