/*
 * Drives the shared turn loop for a game with several player processes, while subclasses supply
 * the rules through the abstract hooks. Each turn() call optionally prompts for console commands,
 * hands inputs to players, runs all living players in parallel under a time limit, collects
 * outputs, asks the subclass whether the game is over and appends one JSON record. The record list
 * is indexed by turn number and can be printed, queried or saved to a file.
 */
package ixnozo.ftp.games;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Game {

    /**
     * Guards the static counter so games built on different threads get distinct names.
     */
    private final static Object gameCountLock = new Object();

    private static int gameCount = 0;

    /**
     * Sequential number taken from gameCount at construction; used in console prompts and stats
     * headers.
     */
    private final int name;

    private final Player[] players;

    private final Thread[] threads;

    private final int playerTurnTime;

    private final int turnTime;

    private long startTime = System.currentTimeMillis();

    public final static String JSON_STAT_NAME = "playersStat";
    public final static String JSON_TURN_NAME = "turn";

    private final ArrayList<JSONObject> gameRecording;

    /**
     * Current turn index, starting at 0 and equal to the position of that turn's entry in
     * gameRecording.
     */
    private int turn;

    /**
     * Once set it stays set, because turn() only ORs new conditions into it.
     */
    private boolean end = false;

    private final boolean enabledStep;
    private final boolean jsonRecording;
    /**
     * Number of upcoming turns that skip the console prompt; starting at 1 means the first turn
     * runs before any prompt appears.
     */
    private int turnSkip = 1;

    private final static Scanner scanner = new Scanner(System.in);

    private final int maxTurns = 1000;

    /**
     * Counts distinct team names among living players; for example teams A, A, B, B with only one
     * A player alive gives 2.
     */
    public int getAliveTeamsCount(){
        ArrayList<String> teams = new ArrayList<>();
        for (Player player : players) {
            if(player.isPlayerAlive() && !teams.contains(player.team)){
                teams.add(player.team);
            }
        }
        return teams.size();
    }

    public Game(Player[] players, int playerTurnTime, int turnTime, boolean enabledStep, boolean jsonRecording){
        synchronized (gameCountLock) {
            this.name = Game.gameCount;
            Game.gameCount++;
        }

        this.players = players;
        this.playerTurnTime = playerTurnTime;
        this.turnTime = turnTime;
        this.gameRecording = new ArrayList<>();
        this.enabledStep = enabledStep;
        this.jsonRecording = jsonRecording;

        assert players != null: "Player array is null.";
        this.threads = new Thread[players.length];

        // A null player prints an error and returns before the init message, although the name and
        // thread array are already set.
        for (Player player : players) {
            if (player == null) {
                System.err.println("Player cannot be null at game " + this.name);
                return;
            }
        }

        System.out.println("Init game: " + this.name + '!');
    }

    public int getName() {
        return name;
    }

    /**
     * Handles console commands the base class does not know and contributes extra help text; an
     * empty string means the command is unknown.
     */
    protected abstract String stepCommands(String[] cmd);

    protected abstract void setPlayerInputCommands(int turn);

    protected abstract void getPlayerOutputCommands(int turn);

    protected abstract boolean turn(int turn);

    protected abstract void recordTurn(int turn, JSONObject jsonObject);

    /**
     * Runs one full turn and returns whether the game has ended. The order matters: inputs are
     * queued before players run, outputs are read only after every player thread has finished, and
     * the turn is recorded before the counter moves on.
     */
    public final boolean turn(){
        if(enabledStep){
            stepCommands();
        }

        this.setPlayerInputCommands(turn);

        playersTurn();

        getPlayerOutputCommands(turn);

        end |= turn(turn);
        // Ends when the turn with index maxTurns is played, which is the 1001st call since
        // counting starts at 0.
        end |= maxTurns == turn;

        JSONArray playersStats = new JSONArray();
        for (Player player : players) {
            JSONObject jsonStats = new JSONObject();
            player.getJsonStats(jsonStats);
            playersStats.put(jsonStats);
        }
        JSONObject turnRecording = new JSONObject();
        recordTurn(turn, turnRecording);
        turnRecording.put(Game.JSON_STAT_NAME, playersStats);
        turnRecording.put(Game.JSON_TURN_NAME, turn);

        gameRecording.add(turnRecording);

        turn++;

        if(end){
            end();
        }

        // The time elapsed since the last turn finished. With turnTime 150 and 40 ms elapsed, the
        // thread sleeps 110 ms. A turnTime of 0 never sleeps.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if(elapsedTime < this.turnTime) {
            try {
                Thread.sleep(this.turnTime - elapsedTime);
            } catch (InterruptedException ignored) {
            }
        }

        startTime = System.currentTimeMillis();

        return end;
    }

    private void end(){
        stats();
    }

    /**
     * Prompts until a command resumes play. Enter alone plays one turn; play n sets turnSkip to n
     * - 1, so play 3 runs this turn and skips the prompt for the next two; play alone skips for
     * Integer.MAX_VALUE turns. Any exception, such as a bad number or index, prints an error and
     * prompts again.
     */
    private void stepCommands(){

        if(turnSkip > 0){
            turnSkip--;
            return;
        }

        while (true) {
            String[] cmd = readScanner(this.getName());
            try {
                switch (cmd[0]) {
                    case "help" -> System.out.println("""
                            
                            For the next turn, press Enter.
                            All commands:
                               stats - Shows turn statistics.
                               play n - Play n turns and go back to the command line. If n is not specified, it will play to the end.
                               kill n - Kill the player with index n.
                               state n - Retrieve recordings of turn n (if n is not set, it will return the last turn).
                               end - End game.
                            """ + stepCommands(cmd));
                    case "" -> {
                        return;
                    }
                    case "stats" -> stats();
                    case "play" -> {
                        if (cmd.length > 1) {
                            turnSkip = Integer.parseInt(cmd[1]) - 1;
                        } else {
                            turnSkip = Integer.MAX_VALUE;
                        }
                        System.out.println("Playing...");
                        return;
                    }
                    case "kill" -> {
                        if (cmd.length < 2) {
                            continue;
                        }
                        players[Integer.parseInt(cmd[1])].killProcess("command");
                    }
                    case "state" -> {
                        if (cmd.length < 2) {
                            // Without an index the last recorded turn is printed; with one, the
                            // index is the turn number because exactly one record is added per
                            // turn.
                            System.out.println(this.gameRecording.get(this.gameRecording.size() - 1).toString());
                            continue;
                        }
                        System.out.println(this.gameRecording.get(Integer.parseInt(cmd[1])).toString());
                    }
                    case "end" -> {
                        end = true;
                        return;
                    }
                    default -> {
                        // Unknown commands go to the subclass; a non-empty reply counts as handled
                        // and is printed.
                        String gameOutput  = stepCommands(cmd);
                        if(!gameOutput.isEmpty()){
                            System.out.println(gameOutput);
                            continue;
                        }
                        System.out.println("Command does not exists type help!");
                    }
                }
            } catch (Exception e) {
                System.err.println("Command error: " + cmd[0] + ": " + e);
            }
        }
    }

    /**
     * Static and synchronized so games on parallel threads never interleave their prompts or read
     * each other's input lines from the shared scanner.
     */
    private static synchronized String[] readScanner(int gameName){
        System.out.print("ftp@game_" + gameName +": ");
        return scanner.nextLine().split(" ");
    }

    /**
     * Writes all turn records as one JSON array, replacing any existing file; an IOException is
     * rethrown unchecked.
     */
    public void saveRecording(String fileName){
        JSONArray jsonArray = new JSONArray();
        for(JSONObject jsonObject: this.gameRecording){
            jsonArray.put(jsonObject);
        }
        try (FileWriter file = new FileWriter(fileName)) {
            file.write(jsonArray.toString());
            file.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final ArrayList<JSONObject> getGameRecording() {
        return gameRecording;
    }

    /**
     * Runs all living players in parallel for one turn. Scores are reset, each player receives the
     * team messages its teammates produced in the previous run, excluding its own, and every
     * outbox is emptied. A timer kills any player still running after playerTurnTime ms; once all
     * threads are joined the timer is interrupted, so it exits without killing anyone if all
     * finished in time.
     */
    protected final void playersTurn(){
        for(Player player: players){
            //reset score
            player.score = 0;
        }

        for (Player player: players) {
            player.teamMessageReceiver.clear();
        }
        for(Player sender: players){
            for (Player receiver: players) {
                if(sender != receiver && Objects.equals(sender.getTeam(), receiver.getTeam())){
                    receiver.teamMessageReceiver.addAll(sender.teamMessageSend);
                }
            }
            sender.teamMessageSend.clear();
        }

        for (int i = 0; i < this.players.length; i ++) {
            if(players[i].isPlayerAlive()) {
                this.threads[i] = new Thread(players[i]);
            }else {
                this.threads[i] = null;
            }
        }

        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(playerTurnTime);
            }catch(InterruptedException ie) {
                return;
            }
            for (int i = 0; i < this.players.length; i ++) {
                if (threads[i] != null && threads[i].isAlive()) {
                    players[i].killProcess("time");
                }
            }
        } );

        timer.start();

        for (Thread thread : threads){
            if(thread != null) {
                thread.start();
            }
        }

        for (Thread thread : threads){
            try {
                if(thread != null) {
                    thread.join();
                }
            } catch (Exception ignored){

            }
        }

        timer.interrupt();
        try {
            timer.join();
        } catch (Exception ignored){

        } // code can continue execution
    }

    /**
     * Prints either the raw recording plus console stats for each player, in JSON mode, or a
     * key-value listing per player; any exception is reduced to a short message.
     */
    private synchronized void stats(){
        try {
            StringBuilder stats = new StringBuilder();
            if(this.jsonRecording) {
                stats.append("\nRecording for game ").append(name).append(":").append("\n");
                stats.append(this.gameRecording).append("\n");
                for (Player player : this.players) {
                    JSONObject jsonStats = new JSONObject();
                    player.getConsoleJsonStats(jsonStats);
                    stats.append(jsonStats).append("\n");
                }
            } else {
                stats.append("\nStats for game ").append(name).append(":").append("\n");
                for (int i = 0; i < players.length;i++) {
                    JSONObject jsonStats = new JSONObject();
                    players[i].getConsoleJsonStats(jsonStats);
                    stats.append("Player ").append(i).append("\n");
                    for (String key : jsonStats.keySet()) {
                        stats.append(key).append(": ").append(jsonStats.get(key))
                             .append("\n");
                    }
                }
            }
            System.out.println(stats);
        } catch (Exception ignore){
            System.out.println("Stats are missing.");
        }
    }
}
