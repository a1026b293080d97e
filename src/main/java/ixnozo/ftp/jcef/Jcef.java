/*
 * Starts the embedded Chromium runtime once and runs batches of games, each in its own browser
 * window. The private constructor blocks until CefApp reports INITIALIZED, then creates the single
 * client that every runGame call reuses. runGame creates one browser per game and waits for as
 * many load results as there are games. It then starts the game threads 200 ms apart and joins
 * them all.
 */
package ixnozo.ftp.jcef;

import com.jetbrains.cef.JCefAppConfig;

import ixnozo.ftp.games.Game;

import java.util.concurrent.Semaphore;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefRendering;

public class Jcef {
    private static Jcef jcef = null;
    /**
     * Builds the instance on the first call; later calls return it, so startup and the wait for
     * initialization happen once.
     */
    public static Jcef getJcef() throws InterruptedException {
        if (jcef == null) jcef = new Jcef();

        return jcef;
    }

    private final CefClient cefClient;
    private final String resourcesPath;

    private Jcef() throws InterruptedException {
        JCefAppConfig jCefAppConfig = JCefAppConfig.getInstance();
        CefSettings cefSettings = jCefAppConfig.getCefSettings();
        cefSettings.persist_session_cookies = false;
        cefSettings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_DISABLE;
        CefApp.startup(jCefAppConfig.getAppArgs());

        CefApp cefApp = CefApp.getInstance(jCefAppConfig.getAppArgs(), cefSettings);
        Semaphore waitForCefAppToLoad = new Semaphore(0);
        cefApp.onInitialization(new CefAppHandler(waitForCefAppToLoad));
        // Blocks until CefAppHandler releases its permit on INITIALIZED, so the client below is
        // created on a ready runtime.
        waitForCefAppToLoad.acquire();

        cefClient = cefApp.createClient();
        resourcesPath = System.getProperty("user.dir") + "/resources";
    }

    public void runGame(Game[] games) throws InterruptedException {
        // This starts with zero permits. Each finished or failed page load adds one.
        Semaphore waitForBrowsersToLoad = new Semaphore(0);
        cefClient.addLoadHandler(new BrowserHandler(waitForBrowsersToLoad));

        GameWindow[] gameWindow = new GameWindow[games.length];

        for (int i = 0; i < gameWindow.length; i++) {
            gameWindow[i] = new GameWindow(cefClient.createBrowser("file://" + resourcesPath + "/game.html", CefRendering.DEFAULT, true), games[i]);
        }
        
        // Wait until every browser has loaded the game page or failed to
        waitForBrowsersToLoad.acquire(gameWindow.length);

        for (GameWindow thread : gameWindow) {
            Thread.sleep(200);
            thread.start();
        }

        for (GameWindow thread : gameWindow) {
            thread.join();
        }
    }
}
