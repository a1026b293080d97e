/*
 * Runs the program in its own JVM through Players.main, with each test's temporary directory as
 * working directory, and checks the exit code, the combined output and any game_N.json recordings
 * left there. Players are passed as directories, each holding a ./Player shell script that speaks
 * the line protocol. Most tests use the idle script, which only answers /S with /E. Small map
 * files keep games short: on DUEL only player 0 owns a planet, so a game ends at turn 1 with two
 * recorded turns. On QUAD nobody is eliminated, so only the end command stops the game.
 */
package ixnozo.ftp;

import static ixnozo.ftp.Players.IDLE;
import static ixnozo.ftp.Players.main;
import static ixnozo.ftp.Players.script;
import static ixnozo.ftp.Players.stats;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ixnozo.ftp.Players.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts JVMs that play whole games, and the limit runs the test on a separate thread,
 * so a child process that hangs fails the test instead of blocking the run.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MainTest {
    /**
     * A fresh directory for each test holds the player scripts and the map files. As the program's
     * working directory it also receives the recordings, so tests never read each other's files.
     */
    @TempDir
    Path dir;
    String idle;
    String duel;

    @BeforeEach
    void players() throws Exception {
        // script returns the directory holding the script, not the script itself, and the same
        // directory can serve as every player.
        idle = script(dir, IDLE);
        // file writes the map and returns its path, which -f then loads in place of a generated
        // map.
        duel = Players.file(dir, "duel.json", Players.DUEL).toString();
    }

    @Test
    void helpNeedsNoPlayersAndMissingPlayersAreRefused() throws Exception {
        // With empty stdin, -h alone must succeed without any player arguments.
        Run help = main(dir, "", "-h");
        assertEquals(0, help.code());
        // Each option is matched with its trailing comma, as the help text lists it, so "-t,"
        // cannot be satisfied by "-tn_0," alone.
        for (String option : List.of("-c,", "-f,", "-g,", "-h,", "-j,", "-l,", "-n,", "-r,", "-s,", "-t,", "-tn_0,", "-tn_1,")) {
            assertTrue(help.out().contains(option), option);
        }

        // Three player directories, one fewer than the other tests pass, must end the run with
        // code 1.
        Run missing = main(dir, "", "-g", idle, idle, idle);
        assertEquals(1, missing.code());
        assertTrue(missing.out().contains("Player arguments missing."));
    }

    @Test
    void headlessGamePlaysToItsEndAndPrintsEachPlayersStats() throws Exception {
        // STAND_IN runs the Java player that sends half of each owned planet's ships to the
        // nearest planet it does not own, so this game has real moves rather than idle turns.
        String p = Players.STAND_IN;
        // There is no -f here, so the map is generated from seed 5, which the output must echo.
        Run run = main(dir, "", "-g", "-s", "5", "-t", "3000", p, p, p, p);
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().contains("Seed: 5"));
        for (int i = 0; i < Main.PLAYER_COUNT; i++) {
            Map<String, String> stats = stats(run.out(), i);
            assertEquals(Main.COLORS[i], stats.get("color"));
            assertEquals("Team " + i / Main.TEAMS, stats.get("team"));
            // 1001 turns means turns 0 through 1000 were all played.
            assertEquals("1001", stats.get("turnsPlayed"), "seed 5 plays to the turn limit");
            assertEquals("none", stats.get("reasonForDeath"));
            // Only the presence of these keys is checked, since their values depend on the moves
            // made.
            for (String key : List.of("score", "error", "fleetGenerated", "planetsConquered", "owningPlanets")) {
                assertTrue(stats.containsKey(key), key);
            }
        }
    }

    @Test
    void recordingWritesOneTurnObjectATurn() throws Exception {
        // -r writes the recording to game_0.json in the working directory, and on DUEL the idle
        // opponents own nothing, so the game stops after turn 1.
        assertEquals(0, main(dir, "", "-g", "-r", "-t", "3000", "-f", duel, idle, idle, idle, idle).code());
        JSONArray recording = new JSONArray(Files.readString(dir.resolve("game_0.json")));
        assertEquals(2, recording.length());
        for (int turn = 0; turn < recording.length(); turn++) {
            JSONObject record = recording.getJSONObject(turn);
            assertEquals(turn, record.getInt("turn"));
            assertEquals(2, record.getJSONArray("planets").length());
            // Every turn object carries both DUEL planets, one stats entry per player, and a
            // fleets array even when no fleet flies.
            assertEquals(Main.PLAYER_COUNT, record.getJSONArray("playersStat").length());
            assertTrue(record.has("fleets"));
            // Map width and height appear only in the object for turn 0.
            assertEquals(turn == 0, record.has("width") && record.has("height"));
        }
    }

    @Test
    void jsonLogPrintsTheRecordingAndEachPlayersStats() throws Exception {
        // -j prints the recording and the stats to the output as JSON lines.
        Run run = main(dir, "", "-g", "-j", "-t", "3000", "-f", duel, idle, idle, idle, idle);
        // lines[0] is the header, lines[1] the recording array, and lines[2] up to lines[1 +
        // PLAYER_COUNT] hold one stats object per player, in player order.
        String[] lines = run.out().substring(run.out().indexOf("Recording for game 0:")).split("\n");
        assertEquals(2, new JSONArray(lines[1]).length());
        for (int i = 0; i < Main.PLAYER_COUNT; i++) {
            JSONObject stats = new JSONObject(lines[2 + i]);
            assertEquals(Main.COLORS[i], stats.getString("color"));
            // Only player 0 owns a planet on DUEL, so it wins and all the others lose.
            assertEquals(i == 0 ? "winner" : "lost", stats.getString("reasonForDeath"));
            assertTrue(stats.has("turnsPlayed"));
        }
    }

    @Test
    void severalGamesRunAtOnceEachWithItsOwnPlayers() throws Exception {
        // -n 2 plays two games on the same map, and each must print its own init and stats headers
        // and write its own recording file.
        Run run = main(dir, "", "-g", "-r", "-n", "2", "-t", "3000", "-f", duel, idle, idle, idle, idle);
        for (int game = 0; game < 2; game++) {
            assertTrue(run.out().contains("Init game: " + game + "!"));
            assertTrue(run.out().contains("Stats for game " + game + ":"));
            // In a DUEL recording, index 1 is the last turn.
            JSONArray last = new JSONArray(Files.readString(dir.resolve("game_" + game + ".json")))
                    .getJSONObject(1).getJSONArray("playersStat");
            assertEquals("winner", last.getJSONObject(0).getString("reasonForDeath"));
        }
    }

    @Test
    void aPlayerThatDoesNotAnswerInTimeIsKilled() throws Exception {
        // This player answers /S only after sleeping 5 seconds, far beyond the 300 ms that -t
        // allows below.
        String slow = script(dir, "while read l; do [ \"$l\" = /S ] && sleep 5 && echo /E; done");
        Run run = main(dir, "", "-g", "-t", "300", "-f", duel, slow, idle, idle, idle);
        assertEquals("time", stats(run.out(), 0).get("reasonForDeath"));
    }

    @Test
    void teamNamesGoIntoTheStats() throws Exception {
        // -tn_0 and -tn_1 name teams 0 and 1. Players 1 and 2 sit on either side of the team
        // split, so each name is checked once.
        Run run = main(dir, "", "-g", "-tn_0", "Red", "-tn_1", "Blue", "-t", "3000", "-f", duel, idle, idle, idle, idle);
        assertEquals("Red", stats(run.out(), 1).get("team"));
        assertEquals("Blue", stats(run.out(), 2).get("team"));
    }

    @Test
    void loadedGameStartsFromTheFilesPlanetsFleetsAndTurn() throws Exception {
        // At turn 10 a fleet of player 0 is due at turn 13: loaded, it lands 3 turns in.
        Path state = Players.file(dir, "state.json", new JSONObject(Players.DUEL).put("turn", 10).put("fleets", new JSONArray().put(
                new JSONObject("{\"owner\":0,\"fleetSize\":4,\"originPlanet\":0,\"destinationPlanet\":1,\"destinationTurn\":13,\"neededTurns\":5}"))).toString());
        // Turns in the recording count from the load, so the fleet due at turn 13 when the file's
        // turn is 10 shows destinationTurn 3.
        assertEquals(0, main(dir, "", "-g", "-r", "-t", "3000", "-f", state.toString(), idle, idle, idle, idle).code());
        JSONArray recording = new JSONArray(Files.readString(dir.resolve("game_0.json")));
        JSONObject planet = recording.getJSONObject(0).getJSONArray("planets").getJSONObject(1);
        assertEquals(5, planet.getInt("positionX"));
        // Planet 1 is still neutral when the loaded game starts.
        assertEquals(-1, planet.getInt("owner"));
        assertEquals(3, recording.getJSONObject(0).getJSONArray("fleets").getJSONObject(0).getInt("destinationTurn"));
        // Recording index 3 comes after the 4 ships land on the neutral planet, which holds 1
        // ship.
        assertEquals(0, recording.getJSONObject(3).getJSONArray("planets").getJSONObject(1).getInt("owner"), "conquered at turn 3");

        // A map path that does not exist must give a nonzero exit code and a message naming the
        // file.
        Run missing = main(dir, "", "-g", "-f", "missing.json", idle, idle, idle, idle);
        assertNotEquals(0, missing.code());
        assertTrue(missing.out().contains("The file missing.json cannot be loaded."));
    }

    @Test
    void stepCommandsDriveTheGame() throws Exception {
        // QUAD keeps all four players alive, so only the end command finishes this game.
        Path quad = Players.file(dir, "quad.json", Players.QUAD);
        // The prompt reads these lines from stdin one by one. The empty line plays one turn and
        // play 2 plays two more, while bogus must be refused.
        String commands = String.join("\n", "help", "seed", "bogus", "", "play 2", "state", "kill 9", "kill 1",
                "planet {\"name\":0,\"fleetSize\":99}", "fleet {\"name\":5}", "state 0", "end") + "\n";
        // -c gives the ftp@game_0 prompt that reads the commands above.
        Run run = main(dir, commands, "-g", "-c", "-t", "3000", "-f", quad.toString(), idle, idle, idle, idle);
        String out = run.out();
        assertTrue(out.contains("ftp@game_0: "));
        assertTrue(out.contains("seed - Get game seed."));
        assertTrue(out.contains("Seed: "));
        assertTrue(out.contains("Command does not exists type help!"));
        assertTrue(out.contains("\"turn\":3"), "state after one turn and play 2");
        assertTrue(out.contains("\"turn\":0"), "state 0");
        // kill 9 names no player and is reported as an error, while kill 1 kills player 1, whose
        // stats then give the reason command.
        assertTrue(out.contains("Command error: kill"));
        // The planet command takes JSON that names the planet by index and the field to change.
        assertTrue(out.contains("planet_0 changed"));
        // No fleets fly in a game of idle players, so fleet 5 finds nothing.
        assertTrue(out.contains("Fleet not founded"));
        assertEquals("command", stats(out, 1).get("reasonForDeath"));
        assertEquals("5", stats(out, 0).get("turnsPlayed"), "turns 0 to 4, the last one ended by end");
    }

    @Test
    void playersTalkTheLineProtocol() throws Exception {
        Path quad = Players.file(dir, "quad.json", Players.QUAD);
        // The talker echoes each /U line as plain output, which the program passes through. On /S
        // it sends the message hello to its team before ending the turn.
        String talker = script(dir, "while read l; do case \"$l\" in /U*) echo \"saw $l\";; /S) printf '/M hello\\n/E\\n';; esac; done");
        // The listener keeps the text of the last /M line it read. At /S it stores that text as
        // custom data on planet 1, its own planet on QUAD.
        String listener = script(dir, "while read l; do case \"$l\" in \"/M \"*) m=\"${l#/M }\";; /S) [ -n \"$m\" ] && echo \"/P 1 $m\"; echo /E;; esac; done");
        // The crasher writes to stderr and exits with status 3 before reading any input.
        String crasher = script(dir, "echo boom >&2; exit 3");
        // The noisy player floods stderr with 200000 bytes and then idles, and it must still take
        // its turns.
        String noisy = script(dir, "head -c 200000 /dev/zero | tr '\\0' x >&2; " + IDLE);
        // On stdin, the empty line plays a turn and end then stops the game. -r keeps the
        // recording for the custom data checks.
        Run run = main(dir, "\nend\n", "-g", "-c", "-r", "-t", "3000", "-f", quad.toString(), talker, listener, crasher, noisy);
        assertTrue(run.out().contains("saw /U 30 30 blue"), "turn 0 input, and other lines echoed");
        JSONArray recording = new JSONArray(Files.readString(dir.resolve("game_0.json")));
        assertFalse(recording.getJSONObject(0).getJSONArray("planets").getJSONObject(1).has("data"));
        // The stored data ends in a space, as custom data does in the Batalija tests.
        assertEquals("hello ", recording.getJSONObject(1).getJSONArray("planets").getJSONObject(1).getString("data"),
                "a teammate's /M reaches the listener the next turn");
        Map<String, String> crashed = stats(run.out(), 2);
        assertEquals("error", crashed.get("reasonForDeath"));
        // The crashed player's error stat carries the text it wrote to stderr.
        assertTrue(crashed.get("error").contains("boom"));
        assertEquals("none", stats(run.out(), 3).get("reasonForDeath"), "much stderr blocks no turn");
        assertEquals("3", stats(run.out(), 0).get("turnsPlayed"));
    }
}
