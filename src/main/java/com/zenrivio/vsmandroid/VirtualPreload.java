/*
 * Application subclass that, when the process starts, finds layout, view and string resource ids
 * by name and stores them in the static fields of LayoutIds, ViewIds and StringIds.
 * Application.onCreate runs before any activity is created, so the fields are set by the time
 * Launcher reads them.
 */
package com.zenrivio.vsmandroid;

import android.app.Application;
import android.content.res.Resources;

public class VirtualPreload extends Application {
    
    @Override
    public void onCreate() {
        Resources res = getResources();
        // Lookups use the running package's name, so the ids always refer to this package's own
        // resources; getIdentifier returns 0 for a name that does not exist.
        String packageName = getPackageName();
        
        LayoutIds.mainLayoutId = 
            res.getIdentifier("main", "layout", packageName);
        
        // "question" is found separately as a view id here and as a string below, because
        // getIdentifier matches on type as well as name.
        ViewIds.questionId = 
            res.getIdentifier("question", "id", packageName);
        ViewIds.downloadButtonId = 
            res.getIdentifier("download_button", "id", packageName);
        ViewIds.progressBarId = 
            res.getIdentifier("progress_bar", "id", packageName);
        ViewIds.progressLabelId = 
            res.getIdentifier("progress_label", "id", packageName);
        
        StringIds.downloading = 
            res.getIdentifier("downloading", "string", packageName);
        StringIds.downloadFailed = 
            res.getIdentifier("download_failed", "string", packageName);
        StringIds.serviceName = 
            res.getIdentifier("service_name", "string", packageName);
        StringIds.appName = 
            res.getIdentifier("app_name", "string", packageName);
        StringIds.titleName = 
            res.getIdentifier("title_name", "string", packageName);
        StringIds.updateUrl = 
            res.getIdentifier("update_url", "string", packageName);
        StringIds.apkName = 
            res.getIdentifier("apk_name", "string", packageName);
        StringIds.question = 
            res.getIdentifier("question", "string", packageName);
        StringIds.init = 
            res.getIdentifier("init", "string", packageName);
    }
}
