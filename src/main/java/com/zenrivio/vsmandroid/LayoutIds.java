/*
 * Holds the main layout id, set by VirtualPreload when the application starts.
 */
package com.zenrivio.vsmandroid;

final class LayoutIds {

    static int mainLayoutId;
}
