/*
 * View ids in the main layout, found by name in VirtualPreload.
 */
package com.zenrivio.vsmandroid;

final class ViewIds {
    
    static int questionId;
    
    static int downloadButtonId;
    
    static int progressBarId;
    
    static int progressLabelId;
}
