/*
 * Wraps one external player program started as a child process and exchanges one turn of text with
 * it per run() call. Game queues input commands and team messages, runs the object on a thread,
 * and reads back the commands the program printed; the process is killed on error, timeout or
 * command, after which the player stays dead. Stats are written into JSON objects for recordings
 * and console output.
 */
package ixnozo.ftp.games;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public abstract class Player implements Runnable {

    private static final char COMMAND_PREFIX = '/';

    private static final char PLAYER_END_COMMAND = 'E';

    private static final char GAME_END_COMMAND = 'S';

    private static final char TEAM_MESSAGE_COMMAND = 'M';

    private static final String NEW_LINE =  "\n";
    protected final String color;

    protected final String team;
    /**
     * Volatile because the timer thread in Game writes it through killProcess while the player's
     * own thread reads it.
     */
    private volatile boolean alive = true;
    private String reasonForDeath = "none";

    protected int turnsPlayed = 0;
    /**
     * Reset to 0 by Game at the start of every turn, so it holds only the current turn's score.
     */
    protected int score =  0;

    private String error  = "";

    /**
     * Lines this program sent with /M during its last run, forwarded to teammates at the next
     * turn.
     */
    protected final ArrayList<String> teamMessageSend = new ArrayList<>();
    protected final ArrayList<String> teamMessageReceiver = new ArrayList<>();

    private final ArrayList<String> playerOutputCommands;
    private final StringBuilder playerInputCommands;
    private final Process process;
    private final Writer writer;
    private final BufferedReader reader;

    private final BufferedReader errorReader;

    private final String fileFullPath;
    private final static String FILE_NAME = "Player";

    public Player(String color, String team, String exePath){
        this.color = color;
        this.team = team;
        playerOutputCommands = new ArrayList<>();
        playerInputCommands = new StringBuilder();

        fileFullPath = exePath + '/' + FILE_NAME;
        // An empty team name creates a player with no process or streams.
        if(Objects.equals(team, "")){
            this.process = null;
            this.writer = null;
            this.reader = null;
            this.errorReader = null;
            return;
        }
        File javaFileFullPath = new File(fileFullPath + ".class");
        // A Player.class file in the directory runs under java with one processor; otherwise an
        // executable named Player is run directly, with the directory as working directory.
        boolean javaFile = javaFileFullPath.exists() && !javaFileFullPath.isDirectory();

        try {
            ProcessBuilder builder;
            if (javaFile) {
                builder = new ProcessBuilder(
                        "java", "-XX:ActiveProcessorCount=1", Player.FILE_NAME);
            } else {
                builder = new ProcessBuilder("./" + Player.FILE_NAME, "");
            }
            builder.directory(new File(exePath));
            // Stderr goes to a file, so a player that writes much of it never blocks on a full pipe.
            File errorFile = File.createTempFile("player", ".err");
            errorFile.deleteOnExit();
            builder.redirectError(errorFile);
            process = builder.start();
            writer = new OutputStreamWriter(process.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new FileReader(errorFile));
        } catch (IOException e) {
            System.err.println("Cannot start player: ");
            throw new RuntimeException(e);
        }
    }

    public final boolean isPlayerAlive() {
        return alive;
    }

    /**
     * Returns null for a dead player, so callers must check before iterating.
     */
    public final ArrayList<String> getOutputs(){
        if(!this.alive) {
            return null;
        }
        return playerOutputCommands;
    }

    public final String getColor() {
        return color;
    }

    public final String getTeam() {
        return team;
    }

    public void addScore(int value){
        this.score +=value;
    }

    public final void addInputCommand(String inputCommands){
        if(this.alive) {
            this.playerInputCommands.append(COMMAND_PREFIX).append(inputCommands).append(NEW_LINE);
        }
    }

    /**
     * Synchronized and idempotent: only the first reason is kept, so a player killed for time is
     * not later relabeled by an error.
     */
    public final synchronized void killProcess(String reason){
        if(!alive) {return;}
        alive = false;
        reasonForDeath = reason;
        process.destroy();
    }

    protected abstract void getCustomJsonStats(JSONObject jsonObject);

    protected final void getJsonStats(JSONObject jsonObject){
        jsonObject.put("color", color);
        jsonObject.put("team", team);
        jsonObject.put("score", score);
        jsonObject.put("reasonForDeath", reasonForDeath);
        getCustomJsonStats(jsonObject);
    }

    protected final void getConsoleJsonStats(JSONObject jsonObject){
        jsonObject.put("turnsPlayed", turnsPlayed);
        jsonObject.put("error", error.replace("\n", "\\n"));
        getJsonStats(jsonObject);
    }

    /**
     * Sends queued commands, each as /command on its own line, then received team messages and /S,
     * and reads lines until /E or end of stream. Lines starting with / and longer than one
     * character are stored without the slash, /M lines are also queued as team messages, and other
     * lines are echoed to standard output; for example /Mgo is stored as Mgo and forwarded as
     * /Mgo.
     */
    @Override
    public final void run() {

        if(!alive) {return;}

        try {
            writer.write(this.playerInputCommands.toString());

            for (String message : teamMessageReceiver) {
                writer.write(message);
            }
            writer.write("" + COMMAND_PREFIX + GAME_END_COMMAND + NEW_LINE);
            writer.flush();
        } catch (Exception ignored) {
            handleStudentError();
            return;
        }

        // Input is cleared only after a successful write, so each command is sent once.
        playerInputCommands.setLength(0);
        playerOutputCommands.clear();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 1 && line.charAt(0) == COMMAND_PREFIX) {
                    if (line.charAt(1) == PLAYER_END_COMMAND){
                        break;
                    }

                    if (line.charAt(1) == TEAM_MESSAGE_COMMAND){
                        this.teamMessageSend.add(line + NEW_LINE);
                    }

                    this.playerOutputCommands.add(line.substring(1));
                } else {
                    System.out.println(line);
                }
            }
        } catch (Exception ignored) {
            handleStudentError();
            return;
        }
        turnsPlayed++;
    }

    /**
     * Returns at once if the player is already dead, so an I/O failure after a timeout kill
     * records no error. Otherwise it appends the captured stderr to error, prints it and kills the
     * process with reason error.
     */
    private void handleStudentError(){
        if(!alive) {return;}

        this.error += "Player path: " + this.fileFullPath + " crashed.\n";
        try {
            String line;
            while ((line = errorReader.readLine()) != null) {
                this.error += line + "\n";
            }
        } catch (IOException ex) {
            this.error += "Player path: " + this.fileFullPath + " error handler crashed: " + ex.getMessage();
        }
        System.err.println(this.error);
        killProcess("error");
    }
}
