// Stand-in for JetBrains' JCEF: hears the app's state changes.
package org.cef.handler;

import org.cef.CefApp;

public interface CefAppStateHandler {
    void stateHasChanged(CefApp.CefAppState state);
}
