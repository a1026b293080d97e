// Stand-in for JetBrains' JCEF: no browser engine starts; the app is initialized at once.
package org.cef;

import org.cef.handler.CefAppStateHandler;

public class CefApp {
    public enum CefAppState { INITIALIZED }

    private static CefApp instance;

    public static boolean startup(String[] args) {
        return true;
    }

    public static synchronized CefApp getInstance(String[] args, CefSettings settings) {
        if (instance == null) instance = new CefApp();
        return instance;
    }

    public void onInitialization(CefAppStateHandler handler) {
        handler.stateHasChanged(CefAppState.INITIALIZED);
    }

    public CefClient createClient() {
        return new CefClient();
    }
}
