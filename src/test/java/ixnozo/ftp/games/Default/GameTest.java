/*
 * Plays the Default template game to its turn limit with four idle players, then checks that every
 * turn is recorded and that nobody is eliminated.
 */
package ixnozo.ftp.games.Default;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ixnozo.ftp.Main;
import ixnozo.ftp.Players;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GameTest {
    @TempDir
    Path dir;

    @Test
    void theTemplateGameRunsToTheTurnLimit() throws Exception {
        String idle = Players.script(dir, Players.IDLE);
        // The array has the shared games.Player type, while each element is the Default Player,
        // built with an extra "Player" argument.
        ixnozo.ftp.games.Player[] players = new ixnozo.ftp.games.Player[Main.PLAYER_COUNT];
        for (int j = 0; j < players.length; j++) {
            players[j] = new Player(Main.COLORS[j], "Team " + j / Main.TEAMS, idle, "Player");
        }
        // No pacing, and a second for each player's answer.
        Game game = new Game(players, 0, 1000, false, false);
        while (!game.turn()) ;
        // 1001 recorded turns are turns 0 through 1000, where the limit ends the game.
        assertEquals(1001, game.getGameRecording().size());
        JSONObject last = game.getGameRecording().get(1000);
        assertEquals(1000, last.getInt("turn"));
        for (int j = 0; j < players.length; j++) {
            assertEquals("none", last.getJSONArray("playersStat").getJSONObject(j).getString("reasonForDeath"));
        }
    }
}
