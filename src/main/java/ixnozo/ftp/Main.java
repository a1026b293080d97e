/*
 * Parses command-line options, builds one set of players and one game per requested run, then
 * either hands all games to the Jcef GUI or runs each game on its own thread until it finishes.
 * Positional arguments are player directories; options switch recording, step prompts, live
 * pacing, per-player time limit, seed, JSON game file and team names. Recordings are written only
 * after every game has ended.
 */
package ixnozo.ftp;

import ixnozo.ftp.games.Batalija.Game;
import ixnozo.ftp.games.Batalija.Player;
import ixnozo.ftp.jcef.Jcef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONObject;

public class Main {

    /**
     * Players per team also equals TEAMS, since PLAYER_COUNT is TEAMS squared and each player
     * joins team j / TEAMS: with 2 teams, players 0 and 1 join team 0 and players 2 and 3 join
     * team 1.
     */
    public static final int TEAMS = 2;
    public static final int PLAYER_COUNT = TEAMS * TEAMS;
    /**
     * Pacing delay per turn, applied only with -l; otherwise the turn time stays 0 and turns run
     * as fast as the players answer.
     */
    public static final int TURN_TIME = 150;//milliseconds;
    public static final int PLAYER_TURN_TIME  = 150;//milliseconds;
    /**
     * Indexed by player position, so it must hold at least PLAYER_COUNT entries.
     */
    public static final String[] COLORS = new String[]{"blue", "cyan", "green", "yellow", "red", "pink"};

    public static void main(String[] cli) throws InterruptedException, IOException, ParseException{
        Options options = new Options();

        options.addOption("h", "help", false, "Show help.");
        options.addOption("g", "no-gui", false, "Disable GUI.");
        options.addOption("c", "command", false, "Enable step commands.");
        options.addOption("r", "recording", false, "Create a JSON file for recording gameplay.");
        options.addOption("j", "jsonRecording", false, "Print a JSON log of gameplay to the console.");
        options.addOption("l", "live", false, "Enable live play.");
        options.addOption("f", "file", true, "Load game from a JSON file.");
        options.addOption("s", "seed", true, "Specify seed (default: random).");
        options.addOption("n", "number", true, "Specify the number of games to play (default: one).");
        options.addOption("t", "playerTime", true, "Set the amount of time a player can spend per turn.");

        // One team-name option per team, registered as tn_0, tn_1 and so on, matching the lookup
        // loop further down.
        for(int i = 0; i < TEAMS; i++){
            options.addOption("tn_" + i, "teamName_" + i, true, "Change team name.");
        }

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();

        String[] playerPaths;
        String[] teamName = new String[TEAMS];
        // defaults
        for(int i = 0; i < TEAMS; i++){
            teamName[i] = "Team " + i;
        }
        int turnTime = 0;//milliseconds;
        int playerTurnTime = Main.PLAYER_TURN_TIME;
        int numberOfGames = 1;

        boolean record = false;
        boolean outputRecording = false;
        boolean stepCommands = false;
        boolean enableGui = true;

        JSONObject gameJson = null;
        // Left at Integer.MIN_VALUE when no -s option is given; the value is passed unchanged to
        // each game.
        int seed = Integer.MIN_VALUE;

        Player[][] players;

        try {
            CommandLine cmd = parser.parse(options, cli);
            playerPaths = cmd.getArgs();
            if (cmd.hasOption("h")) {
                formatter.printHelp("CommandLineExample", options);
                System.exit(0);
            }

            // At least PLAYER_COUNT directories are required; arguments beyond that are ignored.
            if (playerPaths.length < Main.PLAYER_COUNT) {
                System.err.println("Player arguments missing.");
                System.exit(1);
            }

            System.out.println(Arrays.toString(cmd.getArgs()));

            if (cmd.hasOption("g")) {
                enableGui = false;
                System.out.println("Gui disabled.");
            }

            if (cmd.hasOption("c")) {
                stepCommands = true;
                System.out.println("Step command enabled.");
            }

            if (cmd.hasOption("r")) {
                record = true;
                System.out.println("Recording enabled.");
            }

            if (cmd.hasOption("j")) {
                outputRecording = true;
                System.out.println("Output recording enabled.");
            }

            if (cmd.hasOption("l")) {
                turnTime = Main.TURN_TIME;
                System.out.println("Turn time: " + turnTime + "ms");
            }

            if (cmd.hasOption("n")) {
                numberOfGames = Integer.parseInt(cmd.getOptionValue("n"));
                System.out.println("Number of games played: " + numberOfGames);
            }

            if (cmd.hasOption("f")) {
                try {
                    // The whole file is read and parsed as one JSON object; any failure prints the
                    // path and is rethrown, which ends the program.
                    gameJson = new JSONObject(new String(Files.readAllBytes(Paths.get(cmd.getOptionValue("f")))));
                }catch (Exception e){
                    System.err.println("The file "+ cmd.getOptionValue("f")+ " cannot be loaded.");
                    throw e;
                }
                System.out.println("Game loaded from file.");
            }

            if (cmd.hasOption("s")) {
                seed = Integer.parseInt(cmd.getOptionValue("s"));
                System.out.println("Game loaded with custom seed.");
            }

            if (cmd.hasOption("t")) {
                playerTurnTime = Integer.parseInt(cmd.getOptionValue("t"));
                System.out.println("Time for player calculation: " + playerTurnTime + "ms");
            }

            for(int i = 0; i < TEAMS; i++){
                if (cmd.hasOption("tn_" + i)) {
                    teamName[i] = cmd.getOptionValue("tn_" + i);
                }
            }

            // Each game gets its own Player objects built from the same directories, so no player
            // object is shared between games running in parallel.
            players = new Player[numberOfGames][Main.PLAYER_COUNT];
            for(int i = 0; i < numberOfGames; i++) {
                for (int j = 0; j < Main.PLAYER_COUNT; j++) {
                    players[i][j] = new Player(COLORS[j], teamName[j / TEAMS], playerPaths[j]);
                }
            }
        } catch (ParseException | IOException e) {
            System.out.println("Error parsing command line arguments");
            throw e;
        }

        Game[] games = new Game[numberOfGames];

        for(int i = 0; i < numberOfGames; i++) {
            // Every game receives the same seed, time limits, step flag and loaded JSON.
            games[i] = new Game(seed, players[i], playerTurnTime, turnTime, stepCommands, gameJson, outputRecording);
        }

        if(enableGui) {
            Jcef jcef = Jcef.getJcef();
            jcef.runGame(games);
        }else {
            Thread[] gameThreads = new Thread[numberOfGames];

            for(int i = 0; i < numberOfGames; i++) {
                // Copied into an effectively final local so the anonymous Runnable can capture it.
                int index = i;
                // Each thread calls turn() repeatedly until it returns true, which marks that game
                // as finished.
                gameThreads[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!games[index].turn()) ;
                    }
                });
            }

            for (Thread gameThread : gameThreads) {
                gameThread.start();
            }

            // Joining every thread before the recording step ensures each game's recording is
            // complete when it is saved.
            for (Thread gameThread : gameThreads) {
                gameThread.join();
            }
        }
        if(record){
            for(int i = 0; i < numberOfGames; i++) {
                // Files are named by array index, game_0.json, game_1.json and so on, in the
                // working directory.
                games[i].saveRecording("game_"+i+".json");
            }
        }
    }
}
