/*
 * Runs one game on its own thread and, when a browser is given, shows that browser in a Swing
 * frame. The frame is built on the event thread. run pauses briefly, then calls turn until it
 * reports the end, sending the recording at index turn to the page after each call. Closing the
 * last open frame exits the process.
 */
package ixnozo.ftp.jcef;

import ixnozo.ftp.games.Game;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.cef.browser.CefBrowser;
import org.json.JSONObject;

public class GameWindow extends Thread {
    private final CefBrowser browser;
    private final Game game;

    /**
     * Changed only on the Swing event thread, in frame setup and the closing listener, so it
     * counts frames shown and not yet closed.
     */
    private static int openWindowsCount = 0;

    public GameWindow(CefBrowser browser, Game game) {
        this.browser = browser;
        this.game = game;

        if (browser != null) createWindow();
    }

    private void createWindow() {
        EventQueue.invokeLater(() -> {
            openWindowsCount++;

            JFrame frame = new JFrame();

            frame.setTitle("Game " + game.getName());

            frame.add(browser.getUIComponent());

            frame.setSize(800, 600);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // Exit the application once the last game window is closed
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    openWindowsCount--;
                    if (openWindowsCount == 0) {
                        System.out.println("All windows closed. Exiting application...");
                        System.exit(0);
                    }
                }
            });
        });
    }

    @Override
    public void run() {
        // An interrupt during this pause is ignored, and the turns start anyway.
        try { Thread.sleep(200); } catch (InterruptedException e) {}
        for (int turn = 0; ; turn++) {
            boolean end = game.turn();

            if (browser != null) {
                JSONObject lastTurnRecording = game.getGameRecording().get(turn);
                browser.executeJavaScript("loadGameTurn(" + lastTurnRecording + ")", "Game ", game.getName());
            }

            if (end) break;
        }
    }
}
