/*
 * Checks the JCEF view against the classes under stubs/jcef, where a browser shows as text the
 * last script handed to it, in a read-only text area. The first test plays a DUEL game through
 * runGame and then finds the game's window. The second calls a BrowserHandler's load-error
 * callback directly.
 */
package ixnozo.ftp.jcef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ixnozo.ftp.Main;
import ixnozo.ftp.Players;
import ixnozo.ftp.games.Batalija.Game;
import ixnozo.ftp.games.Batalija.Player;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.cef.handler.CefLoadHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JcefTest {
    @TempDir
    Path dir;

    @Test
    void eachGameGetsAWindowWhosePageIsHandedEveryTurn() throws Exception {
        // Without a display no window can be made, so the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the game window needs a display: run under xvfb-run");
        String idle = Players.script(dir, Players.IDLE);
        Player[] players = new Player[Main.PLAYER_COUNT];
        for (int j = 0; j < players.length; j++) {
            players[j] = new Player(Main.COLORS[j], "Team " + j / Main.TEAMS, idle);
        }
        Game game = new Game(0, players, 3000, 0, false, new JSONObject(Players.DUEL), false);

        // The recording is read right after this call, so runGame is expected to return only once
        // the game ends.
        Jcef.getJcef().runGame(new Game[]{game});

        // The duel ends at turn 1; the page was last handed that turn.
        assertEquals(2, game.getGameRecording().size());
        // The browser sets its text through invokeLater, so an empty invokeAndWait lets those
        // queued updates run first.
        EventQueue.invokeAndWait(() -> {});
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.getTitle().equals("Game " + game.getName())).findFirst().orElse(null);
        assertNotNull(frame, "window Game " + game.getName());
        // Component 0 is the browser's text area.
        JTextArea page = (JTextArea) frame.getContentPane().getComponent(0);
        assertEquals("loadGameTurn(" + game.getGameRecording().get(1) + ")", page.getText());
        frame.dispose();
    }

    @Test
    void aPageThatFailsToLoadDoesNotHoldBackTheGames() {
        Semaphore loaded = new Semaphore(0);
        // With a null browser and frame, the handler must release its permit from the error alone.
        new BrowserHandler(loaded).onLoadError(null, null, CefLoadHandler.ErrorCode.ERR_FILE_NOT_FOUND, "", "file:///resources/game.html");
        assertTrue(loaded.tryAcquire(), "runGame waits on this permit");
    }
}
