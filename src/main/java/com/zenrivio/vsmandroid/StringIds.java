/*
 * String resource ids that VirtualPreload looks up by name; each one stays 0 until it is set.
 */
package com.zenrivio.vsmandroid;

final class StringIds {
    
    static int downloading;
    
    static int downloadFailed;
    
    static int serviceName;
    
    static int appName;
    
    static int titleName;
    
    static int updateUrl;
    
    static int apkName;
    
    static int question;
    
    static int init;
}
