package ixnozo.ftp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Player programs for the tests, and the program started as its users start it.
 */
public class Players {
    /** The stand-in player program that the build compiles from stubs/player. */
    public static final String STAND_IN = new File("target/player").getAbsolutePath();

    /** Ends every turn without a move. */
    public static final String IDLE = "while read l; do [ \"$l\" = /S ] && echo /E; done";

    /** A map where each player owns one planet, so nobody is eliminated. */
    public static final String QUAD = "{\"turn\":0,\"fleets\":[],\"planets\":["
            + "{\"owner\":0,\"positionX\":3,\"positionY\":3,\"planetSize\":5,\"fleetSize\":10},"
            + "{\"owner\":1,\"positionX\":3,\"positionY\":27,\"planetSize\":5,\"fleetSize\":10},"
            + "{\"owner\":2,\"positionX\":27,\"positionY\":27,\"planetSize\":5,\"fleetSize\":10},"
            + "{\"owner\":3,\"positionX\":27,\"positionY\":3,\"planetSize\":5,\"fleetSize\":10}]}";

    /** Only player 0 owns a planet: the others lose at turn 0 and the game ends at turn 1. */
    public static final String DUEL = "{\"turn\":0,\"fleets\":[],\"planets\":["
            + "{\"owner\":0,\"positionX\":3,\"positionY\":3,\"planetSize\":5,\"fleetSize\":10},"
            + "{\"owner\":-1,\"positionX\":5,\"positionY\":3,\"planetSize\":1,\"fleetSize\":1}]}";

    /** A directory holding an executable ./Player shell script with the given body. */
    public static String script(Path parent, String body) throws IOException {
        Path dir = Files.createTempDirectory(parent, "player");
        Path player = dir.resolve("Player");
        Files.writeString(player, "#!/bin/sh\n" + body + "\n");
        player.toFile().setExecutable(true);
        return dir.toString();
    }

    /** A player that answers every turn with the given lines, then "/E". */
    public static String saying(Path parent, String... lines) throws IOException {
        return script(parent, "while read l; do [ \"$l\" = /S ] && printf '"
                + String.join("\\n", lines) + "\\n/E\\n'; done");
    }

    public static Path file(Path dir, String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    public record Run(int code, String out) {}

    /** Runs Main in its own JVM with dir as the working directory, the way users start it. */
    public static Run main(Path dir, String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return new Run(process.exitValue(), out);
    }

    /** The "key: value" stats that the last "Stats for game" block prints for one player. */
    public static Map<String, String> stats(String out, int player) {
        Map<String, String> stats = new HashMap<>();
        boolean in = false;
        for (String line : out.substring(out.lastIndexOf("Stats for game")).split("\n")) {
            if (line.startsWith("Player ")) in = line.equals("Player " + player);
            else if (in && line.contains(": ")) stats.put(line.substring(0, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
        }
        return stats;
    }
}
