/*
 * Activity that asks the user whether to download, then drives the shared ApkDownloader and shows
 * its progress. Callbacks arrive on the download thread and are passed to the UI thread through
 * runOnUiThread as ProgressUpdater, InstallRunnable or StatusUpdater. The status field and the
 * progress bar state are saved and restored, so a recreated activity shows the same view.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Launcher extends Activity implements DownloadListener {
    
    ProgressBar progressBar;
    
    TextView statusLabel;
    
    private Button downloadButton;
    
    private Context appContext;
    
    ApkDownloader downloader;
    
    /**
     * Stays 0 until a download starts; it then becomes 1, 2 or 3 as set by startDownload,
     * onDownloadComplete and onDownloadFailed.
     */
    private int status;
    
    String updateUrl;
    
    String apkName;
    
    /**
     * Converts to whole KiB by integer division: 1536000 of 3072000 bytes becomes "1500/3000",
     * passed as argument {0} of the downloading string.
     */
    final String formatProgress(int downloaded, int total) {
        String args[] = {
                (downloaded / 1024) + "/" + (total / 1024)
        };
        return StringFormatter.format(getString(StringIds.downloading), args);
    }
    
    
    final String formatFailure() {
        String args[] = {
                getString(StringIds.serviceName)
        };
        return StringFormatter.format(getString(StringIds.downloadFailed), args);
    }
    
              
    /**
     * Only a download whose signatures verified puts a file at apkName. If one exists and nothing
     * is downloading, it installs that file at once and closes. Otherwise it starts a background
     * download and swaps the button for the progress views.
     */
    public final void startDownload() {
        if (downloader.fileExists(apkName) && !downloader.isDownloading()) {
            downloader.installApk(apkName);
            finish();
        } else {
            status = 1;
            // Each call starts a new thread; ApkDownloader's downloading flag makes any
            // overlapping one return false straight away.
            new DownloadThread(this).start();
            progressBar.setVisibility(View.VISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Runs on the download thread, so the view update must be posted to the UI thread.
     */
    @Override
    public final void onProgress(int downloaded, int total) {
        runOnUiThread(new ProgressUpdater(this, total, downloaded));
    }
    
   
    
    @Override
    public final void onDownloadComplete() {
        status = 2;
        runOnUiThread(new InstallRunnable(this));
    }


    @Override
    public final void onDownloadFailed() {
        status = 3;
        runOnUiThread(new StatusUpdater(this));
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayoutId);
        setTitle(StringIds.titleName);
        appContext = getApplicationContext();
        status = 0;
        updateUrl = getString(StringIds.updateUrl);
        apkName = getString(StringIds.apkName);
        
        TextView questionView = (TextView) findViewById(ViewIds.questionId);
        String[] questionArgs = { getString(StringIds.serviceName) };
        String question = StringFormatter.format(getString(StringIds.question), questionArgs);
        questionView.setText(question);
        
        downloadButton = (Button) findViewById(ViewIds.downloadButtonId);
        downloadButton.setOnClickListener(new ButtonClickListener(this));
        
        progressBar = (ProgressBar) findViewById(ViewIds.progressBarId);
        
        statusLabel = (TextView) findViewById(ViewIds.progressLabelId);
        statusLabel.setText(StringIds.init);
        
        // Gives the long-lived singleton the application context rather than this Activity. Each
        // new activity instance replaces the listener, so a recreated activity receives callbacks
        // from a download that an earlier one started.
        downloader = ApkDownloader.getInstance(appContext);
        downloader.setListener(this);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the views it updates have already been found.
        status = savedInstanceState.getInt("status", 0);
        
        int max = savedInstanceState.getInt("progress_bar_max", 0);
        progressBar.setMax(max);
        int progress = savedInstanceState.getInt("progress_bar_pos", 0);
        progressBar.setProgress(progress);
        String message;
        if (status == 1) {
            message = formatProgress(progress, max);
        }
        else if (status == 3) {
            message = formatFailure();
        }
        else {
            message = getString(StringIds.init);
        }
        
        statusLabel.setText(message);
    }  
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the progress views shown after any started download, even after a failure, because
        // status never returns to 0.
        if (downloader.isDownloading() || status != 0) {
            progressBar.setVisibility(View.VISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            statusLabel.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress_bar_pos", progressBar.getProgress());
        outState.putInt("progress_bar_max", progressBar.getMax());
        outState.putInt("status", status);
    }
}
