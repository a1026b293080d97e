/*
 * Releases one permit on a shared semaphore once the CEF application reports INITIALIZED, so a
 * thread blocked in acquire can go on.
 */
package ixnozo.ftp.jcef;

import java.util.concurrent.Semaphore;

import org.cef.CefApp;
import org.cef.handler.CefAppStateHandler;

public class CefAppHandler implements CefAppStateHandler {
    private final Semaphore waitForCefAppToLoad;

    public CefAppHandler(Semaphore waitForCefAppToLoad) {
        this.waitForCefAppToLoad = waitForCefAppToLoad;
    }

    @Override
    public void stateHasChanged(CefApp.CefAppState state) {
        if (state == CefApp.CefAppState.INITIALIZED) waitForCefAppToLoad.release();
    }
}
