// Stand-in for JetBrains' JCEF: a created browser "loads" its file:// URL at once; every load handler
// hears onLoadEnd when the file exists, else onLoadError.
package org.cef;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefRendering;
import org.cef.handler.CefLoadHandler;

public class CefClient {
    private final List<CefLoadHandler> loadHandlers = new ArrayList<>();

    public CefClient addLoadHandler(CefLoadHandler handler) {
        loadHandlers.add(handler);
        return this;
    }

    public CefBrowser createBrowser(String url, CefRendering rendering, boolean isTransparent) {
        CefBrowser browser = new CefBrowser();
        boolean found = new File(url.replaceFirst("^file://", "")).isFile();
        for (CefLoadHandler handler : loadHandlers) {
            if (found) handler.onLoadEnd(browser, null, 200);
            else handler.onLoadError(browser, null, CefLoadHandler.ErrorCode.ERR_FILE_NOT_FOUND, "File not found", url);
        }
        return browser;
    }
}
