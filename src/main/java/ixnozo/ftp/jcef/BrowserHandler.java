package ixnozo.ftp.jcef;

import java.util.concurrent.Semaphore;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.network.CefRequest;

/**
 * Counts finished and failed page loads on a semaphore it shares with the caller. The other load
 * callbacks do nothing.
 */
public class BrowserHandler implements CefLoadHandler {
    private final Semaphore waitForBrowsersToLoad;

    /**
     * The caller acquires one permit for each browser it waits on.
     */
    public BrowserHandler(Semaphore sem) {
        this.waitForBrowsersToLoad = sem;
    }

    @Override
    public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) {

    }

    @Override
    public void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward) {

    }

    // Signals that one more page has finished loading
    @Override
    public void onLoadEnd(CefBrowser browser, CefFrame cefFrame, int httpStatusCode) {
        waitForBrowsersToLoad.release();
    }

    /**
     * A failed load also releases a permit, so the games run without their page.
     */
    @Override
    public void onLoadError(CefBrowser browser, CefFrame cefFrame, ErrorCode errorCode, String errorText, String failedUrl) {
        waitForBrowsersToLoad.release();
    }
}
