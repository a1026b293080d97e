// Stand-in player program for ftp's Batalija: no strategy of its own. Each turn it reads the game's
// "/" lines up to "/S", sends half the ships of each of its planets to the nearest planet that is
// not its own ("/A origin destination"), and ends the turn with "/E". It exits at the end of input.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Player {
    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String color = "";
        // "/P name x y size ships color"
        List<String[]> planets = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null) {
            String[] tokens = line.split(" ");
            if (tokens[0].equals("/U")) {
                color = tokens[3];
            } else if (tokens[0].equals("/P")) {
                planets.add(tokens);
            } else if (tokens[0].equals("/S")) {
                StringBuilder out = new StringBuilder();
                for (String[] own : planets) {
                    if (!own[6].equals(color)) continue;
                    String[] nearest = null;
                    double nearestDistance = Double.MAX_VALUE;
                    for (String[] planet : planets) {
                        if (planet[6].equals(color)) continue;
                        double distance = Math.hypot(Integer.parseInt(planet[2]) - Integer.parseInt(own[2]),
                                Integer.parseInt(planet[3]) - Integer.parseInt(own[3]));
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearest = planet;
                        }
                    }
                    if (nearest != null) out.append("/A ").append(own[1]).append(' ').append(nearest[1]).append('\n');
                }
                System.out.print(out + "/E\n");
                System.out.flush();
                planets.clear();
            }
        }
    }
}
