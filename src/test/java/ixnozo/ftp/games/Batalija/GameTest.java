/*
 * Drives the Batalija game in process, calling turn() once per turn and reading each turn's JSON
 * from getGameRecording. The tests cover map generation, pacing, launch commands, battles and the
 * end of a game. Players are idle scripts, except one that sends the same fixed commands every
 * turn. States given as JSON strings replace the generated map, so ships, positions and fleets are
 * known beforehand, and the effects of growth and landings can already be read at recording index
 * 0 after one turn().
 */
package ixnozo.ftp.games.Batalija;

import static ixnozo.ftp.Players.IDLE;
import static ixnozo.ftp.Players.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ixnozo.ftp.Main;
import ixnozo.ftp.Players;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GameTest {
    @TempDir
    Path dir;

    /** A game built the way Main builds it, on the given player directories. */
    static Game game(int seed, int turnTime, String state, String... dirs) {
        // There is one player per color, with team name j / Main.TEAMS and the given directory as
        // its program location.
        Player[] players = new Player[Main.PLAYER_COUNT];
        for (int j = 0; j < players.length; j++) {
            players[j] = new Player(Main.COLORS[j], "Team " + j / Main.TEAMS, dirs[j]);
        }
        // A null state lets the seed generate the map. turnTime is the least time a turn lasts,
        // and only the pacing test passes more than 0.
        return new Game(seed, players, 3000, turnTime, false, state == null ? null : new JSONObject(state), false);
    }

    Game idleGame(int seed, String state) throws Exception {
        String idle = script(dir, IDLE);
        return game(seed, 0, state, idle, idle, idle, idle);
    }

    static JSONObject played(Game game, int turn) {
        // The JSON recorded for one played turn, where index 0 is the first call of turn().
        return game.getGameRecording().get(turn);
    }

    @Test
    void theSameSeedGivesTheSameMirroredMap() throws Exception {
        // Two games on seed 7 must generate identical planets.
        Game first = idleGame(7, null), second = idleGame(7, null);
        first.turn();
        second.turn();
        JSONArray planets = played(first, 0).getJSONArray("planets");
        assertEquals(planets.toString(), played(second, 0).getJSONArray("planets").toString());
        assertEquals(24, planets.length());

        // Keys of position and size let each planet's mirror be looked up.
        Set<String> positions = new HashSet<>();
        for (int i = 0; i < planets.length(); i++) {
            JSONObject p = planets.getJSONObject(i);
            positions.add(p.getInt("positionX") + "," + p.getInt("positionY") + "," + p.getInt("planetSize"));
        }
        Set<Integer> owners = new HashSet<>();
        for (int i = 0; i < planets.length(); i++) {
            JSONObject p = planets.getJSONObject(i);
            // Every planet has a twin of the same size at (30 - x, 30 - y), so for example (3, 5)
            // pairs with (27, 25).
            assertTrue(positions.contains((30 - p.getInt("positionX")) + "," + (30 - p.getInt("positionY")) + "," + p.getInt("planetSize")));
            // Planets are listed from largest to smallest.
            if (i > 0) assertTrue(p.getInt("planetSize") <= planets.getJSONObject(i - 1).getInt("planetSize"));
            if (p.getInt("owner") >= 0) {
                owners.add(p.getInt("owner"));
                // Owned starts begin with 0 ships; the first turn grows them by the minimum of 1.
                assertEquals(1, p.getInt("fleetSize"));
            } else {
                // Neutral planets start with as many ships as their size and do not grow.
                assertEquals(p.getInt("planetSize"), p.getInt("fleetSize"));
            }
        }
        assertEquals(Set.of(0, 1, 2, 3), owners);
    }

    @Test
    void livePacingMakesEachTurnLastAtLeastTurnTime() throws Exception {
        String idle = script(dir, IDLE);
        // QUAD avoids any elimination that could end the game early, and pacing at Main.TURN_TIME
        // is on.
        Game game = game(1, Main.TURN_TIME, Players.QUAD, idle, idle, idle, idle);
        // The first turn is left out of the timing.
        game.turn();
        long start = System.nanoTime();
        game.turn();
        game.turn();
        // Two paced turns must take at least twice TURN_TIME in milliseconds, with 2 ms of slack
        // for the truncating division.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 2 * Main.TURN_TIME - 2);
    }

    @Test
    void launchesGoFromOwnPlanetsOnlyAndCarryCustomData() throws Exception {
        // On QUAD, player 0 owns planet 0 with 10 ships. /A 0 1 sends half, 5 ships, to planet 1
        // and /A 0 3 2 sends 2 to planet 3. /A 0 2 100 asks for more than the 3 ships left, and /A
        // 2 1 starts from another player's planet.
        String launcher = Players.saying(dir, "/A 0 1", "/A 0 3 2", "/A 0 2 100", "/A 2 1", "/P 0 mine", "/P 1 theirs", "/F 0 tag");
        String idle = script(dir, IDLE);
        Game game = game(1, 0, Players.QUAD, launcher, idle, idle, idle);
        game.turn();
        JSONObject turn = played(game, 0);
        JSONArray fleets = turn.getJSONArray("fleets");
        // Only the first two launches are accepted.
        assertEquals(2, fleets.length());
        // The test does not rely on fleet order and picks the 5-ship fleet by its size.
        JSONObject half = fleets.getJSONObject(0).getInt("fleetSize") == 5 ? fleets.getJSONObject(0) : fleets.getJSONObject(1);
        JSONObject two = fleets.getJSONObject(0) == half ? fleets.getJSONObject(1) : fleets.getJSONObject(0);
        assertEquals(1, half.getInt("destinationPlanet"));
        // Planets 0 and 1 lie 24 apart, from (3, 3) to (3, 27), so the flight takes 24 / SPEED
        // turns. Launched at turn 0, the fleet is due at that same number.
        assertEquals(24 / Game.SPEED, half.getInt("neededTurns"));
        assertEquals(24 / Game.SPEED, half.getInt("destinationTurn"));
        assertEquals("tag ", half.getString("data"));
        assertEquals(2, two.getInt("fleetSize"));
        assertEquals(3, two.getInt("destinationPlanet"));

        JSONArray planets = turn.getJSONArray("planets");
        assertEquals(3 + 1, planets.getJSONObject(0).getInt("fleetSize"), "10 - 5 - 2, then growth");
        assertEquals("mine ", planets.getJSONObject(0).getString("data"));
        // The /P on planet 1 was refused because player 0 does not own it.
        assertFalse(planets.getJSONObject(1).has("data"));
        // A size-5 planet with 10 ships grows by the minimum of 1.
        assertEquals(10 + 1, planets.getJSONObject(2).getInt("fleetSize"));
    }

    @Test
    void landingFleetsBattleConquerReinforceAndPlanetsGrow() throws Exception {
        // Players 0 and 1 form one team, and 2 and 3 the other. All four fleets come from neutral
        // planet 4 and land on the first turn.
        String state = "{\"turn\":0,\"planets\":["
                + "{\"owner\":2,\"positionX\":3,\"positionY\":3,\"planetSize\":1,\"fleetSize\":3},"
                + "{\"owner\":0,\"positionX\":9,\"positionY\":3,\"planetSize\":1,\"fleetSize\":4},"
                + "{\"owner\":1,\"positionX\":15,\"positionY\":3,\"planetSize\":5,\"fleetSize\":100},"
                + "{\"owner\":3,\"positionX\":21,\"positionY\":3,\"planetSize\":1,\"fleetSize\":1},"
                + "{\"owner\":-1,\"positionX\":27,\"positionY\":3,\"planetSize\":3,\"fleetSize\":3}],\"fleets\":["
                + fleet(0, 6, 0) + "," + fleet(1, 2, 0) + "," + fleet(1, 3, 1) + "," + fleet(2, 5, 1) + "]}";
        Game game = idleGame(1, state);
        game.turn();
        JSONObject turn = played(game, 0);
        JSONArray planets = turn.getJSONArray("planets");
        // 3 held by player 2, minus 6 and 2 of the other team: the largest lander, player 0, takes it with 5.
        assertEquals(0, planets.getJSONObject(0).getInt("owner"));
        assertEquals(5 + 1, planets.getJSONObject(0).getInt("fleetSize"));
        // 4 held by player 0, plus 3 of its teammate, minus 5: defended with 2.
        assertEquals(0, planets.getJSONObject(1).getInt("owner"));
        assertEquals(2 + 1, planets.getJSONObject(1).getInt("fleetSize"));
        assertEquals(105, planets.getJSONObject(2).getInt("fleetSize"), "size 5 grows 100 ships by 5");
        assertEquals(3, planets.getJSONObject(4).getInt("fleetSize"), "neutral planets do not grow");

        JSONArray stats = turn.getJSONArray("playersStat");
        // Player 0 conquered planet 0, and player 2 lost it.
        assertEquals(1, stats.getJSONObject(0).getInt("planetsConquered"));
        assertEquals(1, stats.getJSONObject(2).getInt("planetsLost"));
        // Landings count for the team that holds the planet after the battle.
        assertEquals(2 + 3, stats.getJSONObject(1).getInt("fleetReinforced"));
        // All 5 of player 2's ships that landed on planet 1 died, and none of them count as
        // reinforcement.
        assertEquals(5, stats.getJSONObject(2).getInt("fleetLost"));
        assertEquals(0, stats.getJSONObject(2).getInt("fleetReinforced"));
    }

    /**
     * Builds a fleet of the given owner and size, sent from planet 4 and due at turn 0, so it
     * lands on the first turn played.
     */
    static String fleet(int owner, int size, int destination) {
        return "{\"owner\":" + owner + ",\"fleetSize\":" + size + ",\"originPlanet\":4,\"destinationPlanet\":" + destination
                + ",\"destinationTurn\":0,\"neededTurns\":1}";
    }

    @Test
    void theLastTeamWinsAndTheGameEndsOneTurnAfterItsFleetsLand() throws Exception {
        // DUEL plus a 4-ship fleet of player 0, due at turn 2 on the neutral planet that holds 1
        // ship.
        JSONObject state = new JSONObject(Players.DUEL).put("fleets", new JSONArray().put(new JSONObject(fleet(0, 4, 1)).put("destinationTurn", 2)));
        Game game = idleGame(1, state.toString());
        // turn() returns true on the turn that ends the game, and turns counts every call, that
        // one included.
        int turns = 1;
        while (!game.turn()) turns++;
        assertEquals(4, turns, "the fleet lands at turn 2, the game ends at turn 3");
        JSONArray stats = played(game, 0).getJSONArray("playersStat");
        assertEquals("winner", stats.getJSONObject(0).getString("reasonForDeath"));
        for (int i = 1; i < Main.PLAYER_COUNT; i++) assertEquals("lost", stats.getJSONObject(i).getString("reasonForDeath"));
    }
}
