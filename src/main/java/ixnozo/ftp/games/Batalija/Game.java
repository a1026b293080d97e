/*
 * Runs one match of a planet-conquest game on a 30 by 30 map: it builds or loads the planets,
 * turns each player's text replies into fleets and custom data, advances every planet each turn
 * and decides when the match is over. The overriding methods share the planets array, where a
 * planet's index is its name, and the fleetNum counter that names fleets. setPlayerInputCommands
 * sends the board as P and F lines, getPlayerOutputCommands reads A, P and F replies, turn
 * resolves landings and growth and ends the match, and recordTurn writes the state as JSON.
 */
package ixnozo.ftp.games.Batalija;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game extends ixnozo.ftp.games.Game {
    private final static String JSON_PLANETS = "planets";
    private final static String JSON_FLEETS = "fleets";
    private final static String JSON_WIDTH = "width";
    private final static String JSON_HEIGHT = "height";
    
    /**
     * Map units a fleet covers per turn; attack divides the distance by it to get the travel time.
     */
    public final static int SPEED = 1;
    
    /**
     * Owner returned for planets and fleets whose owner index is out of range; its empty team
     * keeps neutral planets from growing.
     */
    public final static Player NEUTRAL_PLAYER = new Player("gray", "", "");
    public final static int MAX_PLANET_SIZE = 10;
    
    private final Player[] players;
    private final int seed;
    private final Planet[] planets;
    private final int width = 30;
    private final int height = 30;
    private final int planetCount = 24;
    /**
     * Margin that keeps generated coordinates at least this far from the map edges.
     */
    private final int offset = 2;
    
    /**
     * Next fleet name; incremented on each fleet creation so names are unique within the game.
     */
    private int fleetNum;

    private final boolean enabledStep;

    public Game(int seed, Player[] players, int playerTurnTime, int turnTime,
            boolean enabledStep, JSONObject gameState, boolean outputRecording) {
        super(players, playerTurnTime, turnTime, enabledStep, outputRecording);
        
        this.players = players;
        this.enabledStep = enabledStep;
        // Integer.MIN_VALUE asks for a random seed; any other value makes the map reproducible.
        if(seed == Integer.MIN_VALUE) this.seed = new Random().nextInt();
        else this.seed = seed;
        

        if(gameState == null){
            planets = new Planet[planetCount];
            Random r = new Random(this.seed);

            // Generates planetCount / 2 = 12 pairs of planets.
            for (int i = 0; i < planetCount; i += 2) {
                // widthHeight is in 4 to 29 and positionX in 2 to widthHeight - 2, so positionY =
                // widthHeight - positionX falls in the same range; widthHeight 10 and positionX 3
                // give (3, 7) and the mirror (27, 23).
                int widthHeight = r.nextInt(width - offset * 2) + offset * 2;
                int positionX = r.nextInt(widthHeight - offset * 2 + 1) + offset;
                int positionY = Math.abs(widthHeight - positionX);
                // Sizes run from 1 to 9.
                int planetSize = r.nextInt(MAX_PLANET_SIZE - 1) + 1;

                //Each pair of planets is mirrored around the map centre
                for (int j = 0; j < 2; j++) {
                    // While i is below the player count, a pair gets owner indices i / 2 and i / 2
                    // + 2 (i = 0 gives 0 and 2, i = 2 gives 1 and 3) and starts with 0 ships;
                    // later pairs are unowned and start with as many ships as their size.
                    if (i < players.length)
                        planets[i + j] = new Planet(players, i / 2 + j * 2, positionX, positionY, planetSize, 0);
                    else
                        planets[i + j] = new Planet(players, -1, positionX, positionY, planetSize, planetSize);

                    positionX = width - positionX;
                    positionY = height - positionY;
                }
            }

            // Largest planets first; since a planet's name is its index, names follow this order.
            Arrays.sort(planets, new Comparator<Planet>() {
                @Override
                public int compare(Planet o1, Planet o2) {
                    return Integer.compare(o2.planetSize, o1.planetSize);
                }

            });
            System.out.println("Seed: " + this.seed);
        } else {
            //Load game from recording
            
            int turn = 0;
            try{
                // A missing turn value leaves 0.
                turn = gameState.getInt(JSON_TURN_NAME);
            }catch(Exception e){}
            
            try{
                JSONArray planetsJson = gameState.getJSONArray(JSON_PLANETS);
                planets = new Planet[planetsJson.length()];
                for(int i = 0; i < planetsJson.length(); i++){
                    // Planets are named by array position, so the recorded order is kept.
                    planets[i] = new Planet(players, planetsJson.getJSONObject(i));
                }
            }catch(Exception e){
                System.err.println("Planets cannot be loaded.");
                throw e;
            }
            
            try{
                JSONArray fleetsJson = gameState.getJSONArray(JSON_FLEETS);
                for(int i = 0; i < fleetsJson.length(); i++){
                    JSONObject fleetJson = fleetsJson.getJSONObject(i);
                    // Fleets without a destination are dropped, and the recorded fleet name is
                    // replaced by a fresh one from fleetNum.
                    if(fleetJson.has(Fleet.JSON_DESTINATION_PLANET)){
                        planets[fleetJson.getInt(Fleet.JSON_DESTINATION_PLANET)]
                                .addFleet(new Fleet(players, fleetNum++, fleetJson, turn));
                    }
                }
            }catch(Exception e){
                System.err.println("Fleets cannot be loaded.");
                // Errors are logged and rethrown, so a bad recording stops construction.
                throw e;
            }
        }
    }
    
    /**
     * Buffer reused every turn and cleared after each distribution so lines aren't sent twice.
     */
    private final ArrayList<String> commands = new ArrayList<>();
    
    @Override
    protected void setPlayerInputCommands(int turn){
        for(int i = 0; i < planets.length; i++){
            // Each planet adds its own P line followed by F lines for the fleets heading to it, in
            // landing order.
            planets[i].addCommands(commands, turn, i);
        }
        
        for (Player player : players) {
            if(player.isPlayerAlive()) {
                // Only on the first turn, and before the board lines, a player learns the map size
                // and its own color.
                if(turn == 0) player.addInputCommand("U " +width + " " + height + " " + player.getColor());
                for (String command : commands) {
                    player.addInputCommand(command);
                }
            }
        }
        
        commands.clear();
    }

    @Override
    protected void getPlayerOutputCommands(int turn) {
        for(int i = 0; i < players.length; i++){
            Player player = players[i];
            if(player.getOutputs() != null){
                for(String line : player.getOutputs()){
                    // Layout: the letter, then for A the origin planet, the destination planet and
                    // an optional size, and for P and F a name followed by custom data.
                    String[] tokens = line.split(" ");
                    try{
                        // An empty line makes charAt throw; like a bad number it is caught below,
                        // so only that line is skipped.
                        switch (line.charAt(0)) {
                            case 'M':
                                break;
                            case 'A':{
                                int fleetSize = 0;
                                // Without a fourth token the size stays 0 and attack sends half
                                // the origin garrison.
                                if(tokens.length == 4) fleetSize = Integer.parseInt(tokens[3]);
                                if(tokens.length > 2) attack(Integer.parseInt(tokens[2]), i, Integer.parseInt(tokens[1]), fleetSize, turn);
                                break;
                            }
                            case 'P':
                                setPlanetCustomData(tokens, Integer.parseInt(tokens[1]), i);
                                break;
                            case 'F':
                                setFleetCustomData(tokens, Integer.parseInt(tokens[1]), i);
                                break;

                            default:
                                System.err.println("Command " + line.charAt(0) + " does not exists.");
                        }
                    }catch(Exception e){
                        System.err.println("Bad player command: " + line + " " + e);
                    }
                }
            }
        }
    }
    
    private boolean end = false;
    
    @Override
    protected boolean turn(int turn) {
        for(Planet planet : planets){
            planet.turn(turn);
        }
        
        for (Player player : players) {
            if(player.owningFleet + player.owningPlanets == 0)
                player.killProcess("lost");
        }
        
        // The method returns the previous turn's decision, so the match ends one turn after one
        // team or none remains.
        boolean endNextTurn = end;
        end = getAliveTeamsCount() <= 1;

        if(end){
            for (Player player : players) {
                if(player.owningFleet + player.owningPlanets > 0 && player.isPlayerAlive())
                    player.killProcess("winner");

                // While any player still has fleets in flight, the end is put off so they can land
                // first.
                if(player.owningFleet > 0) end = false;
            }
        }
        
        return endNextTurn;
    }

    @Override
    protected void recordTurn(int turn, JSONObject turnJsonRecording) {
        JSONArray jsonPlanets = new JSONArray();
        JSONArray jsonFleets = new JSONArray();
        
        for(int i = 0; i < planets.length; i++){
            jsonPlanets.put(planets[i].getJsonData(i));
            
            for(Fleet fleet : planets[i].landingFleets){
                //Step mode records all fleets, otherwise only newly sent ones
                if((fleet.destinationTurn - fleet.neededTurns != turn && !enabledStep) && turn > 0) continue;
                jsonFleets.put(fleet.getJsonData());
            }
        }
        
        turnJsonRecording.put(JSON_PLANETS, jsonPlanets);
        turnJsonRecording.put(JSON_FLEETS, jsonFleets);
        
        // Map size is recorded only on the first turn.
        if(turn == 0){
            turnJsonRecording.put(JSON_WIDTH, width);
            turnJsonRecording.put(JSON_HEIGHT, height);
        }
    }

    @Override
    protected String stepCommands(String[] cmd) {
        switch(cmd[0]){
            // An empty command falls through to the empty reply at the end.
            case "":
                break;

            case "help":
                return  "   seed - Get game seed.\n" +
                        "   planet json - Change a planet with JSON (name targets the planet).\n" +
                        "   fleet json - Change a fleet with JSON (name targets the fleet).\n";
            case "seed":
                return "Seed: "+seed;
            
            case "planet":
                JSONObject jsonPlanet = new JSONObject(cmd[1]);
                int name = jsonPlanet.getInt(Planet.JSON_NAME);
                // The name picks the planet by index; a JSON parse error or a bad index isn't
                // caught here.
                planets[name].setJsonData(jsonPlanet);
                return "planet_"+name+" changed";
                    
            case "fleet":
                JSONObject jsonFleet = new JSONObject(cmd[1]);
                name = jsonFleet.getInt(Fleet.JSON_NAME);
                
                //Search for fleet
                for(Planet planet : planets){
                    for(Fleet fleet : planet.landingFleets){
                        if(fleet.name == name){
                            // Passing turn 0 makes destinationTurn take the given value unchanged.
                            fleet.setJsonData(jsonFleet, 0);
                            return "fleet_"+name+" changed";
                        }
                    }
                }
                
                return "Fleet not founded";
        }
        return "";
    }
    
    private void attack(int destinationPlanetName, int playerName, int originPlanetName, int fleetSize, int turn){
        if(destinationPlanetName < 0 || destinationPlanetName >= planets.length) return;
        if(originPlanetName < 0 || originPlanetName >= planets.length) return;
        // Reference comparison: the player must own the origin planet.
        if(players[playerName] != planets[originPlanetName].getOwner()) return;
        
        // A size of 0 or less asks for half the garrison, so 9 ships send 4.
        if(fleetSize <= 0) fleetSize = planets[originPlanetName].fleetSize / 2;
        // getFleets returns 0 when more is asked than the planet holds, so an oversized request
        // sends nothing, and a garrison of 1 halves to 0 and sends nothing too.
        fleetSize = planets[originPlanetName].getFleets(fleetSize);

        if(fleetSize <= 0) return;

        // Euclidean distance truncated to whole turns; the fleet lands on turn + distance.
        int distance = (int) (planets[destinationPlanetName].getDistance(planets[originPlanetName]) / SPEED);

        planets[destinationPlanetName].addFleet(new Fleet(players, fleetNum++, playerName, fleetSize,
                originPlanetName, destinationPlanetName, distance + turn, distance));
        
        players[playerName].numFleetGenerated++;
        players[playerName].fleetGenerated += fleetSize;
        if(fleetSize > players[playerName].largestAttack) players[playerName].largestAttack = fleetSize;
    }
    
    /**
     * Tokens before this index are the letter and the name; the rest is custom data.
     */
    final int customDataOffset = 2;
    
    private void setPlanetCustomData(String[] tokens, int planetName, int playerName){
        if(planetName < 0 || planetName >= planets.length) return;
        if(players[playerName] != planets[planetName].getOwner()) return;
        // With no data tokens the old data is kept.
        if(tokens.length <= customDataOffset) return;

        // Tokens are joined with a trailing space each, so "P 3 hold line" stores "hold line ".
        planets[planetName].customData = "";
        for(int i = customDataOffset; i < tokens.length; i++)
            planets[planetName].customData += tokens[i] + " ";
    }
    
    private void setFleetCustomData(String[] tokens, int fleetName, int playerName){
        if(tokens.length <= customDataOffset) return;

        for(Planet planet : planets){
            for(Fleet fleet : planet.landingFleets){
                // Fleet names are unique, so the first match is the only one; a fleet owned by
                // another player ends the search with nothing changed.
                if(fleet.name == fleetName){
                    if(players[playerName] != fleet.getOwner()) return;

                    fleet.customData = "";
                    for(int i = customDataOffset; i < tokens.length; i++)
                        fleet.customData += tokens[i] + " ";
                    return;
                }
            }
        }
    }
}
