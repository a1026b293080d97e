/*
 * Holds one planet's position, size, owner and garrison, plus the queue of fleets heading to it,
 * and works out what happens there each turn. Game calls turn once per turn: landAttackerFleets
 * takes the fleets due this turn from the head of landingFleets, sets them against the garrison
 * and hands the planet over if the attackers win, then the garrison grows and the owner scores it.
 * getFleets removes ships for outgoing attacks, addFleet keeps the queue ordered by landing turn,
 * and the owner's owningPlanets counter follows every change of owner.
 */
package ixnozo.ftp.games.Batalija;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

import org.json.JSONObject;

public class Planet {
    
    public final static String JSON_NAME = "name";
    public final static String JSON_POSITION_X = "positionX";
    public final static String JSON_POSITION_Y = "positionY";
    public final static String JSON_PLANET_SIZE = "planetSize";
    public final static String JSON_OWNER = "owner";
    public final static String JSON_COLOR = "color";
    public final static String JSON_FLEET_SIZE = "fleetSize";
    public final static String JSON_CUSTOM_DATA = "data";
    
    /**
     * Free text set by the owner through a P command; omitted from the JSON while empty.
     */
    protected String customData = "";

    private final Player[] players;
    private int positionX;
    private int positionY;
    protected int planetSize;
    /**
     * -1 means unowned; getOwner then returns Game.NEUTRAL_PLAYER.
     */
    private int owner = -1;
    protected int fleetSize;
    /**
     * Sorted by landing turn, ascending; landAttackerFleets relies on this to stop at the first
     * fleet not yet due.
     */
    protected final LinkedList<Fleet> landingFleets = new LinkedList<>();

    //Create a planet
    public Planet(Player[] players, int owner, int positionX,
                  int positionY, int planetSize, int fleetSize){
                  this.players = players;
        this.owner = owner;
        this.positionX = positionX;
        this.positionY = positionY;
        this.planetSize = planetSize;
        this.fleetSize = fleetSize;
        getOwner().owningPlanets++;
    }

    //Set values
    public Planet(Player[] players, JSONObject jsonPlanet){
        this.players = players;
        setJsonData(jsonPlanet);
    }
    
    public Player getOwner(){
        if(owner < 0 || owner >= players.length) return Game.NEUTRAL_PLAYER;
        return players[owner];
    }
    
    public void changeOwner(int newOwner){
        getOwner().owningPlanets--;
        owner = newOwner;
        getOwner().owningPlanets++;
    }

    public int getFleets(int value){
        // A request above the garrison takes nothing and returns 0.
        if(value > fleetSize) return 0;
        
        // A request of 0 takes half, rounded down, leaving the larger half: 9 ships give 4 and
        // keep 5.
        if(value == 0){
            int ret = fleetSize / 2;
            fleetSize -= ret;
            return ret;
        }
        
        fleetSize -= value;
        return value;
    }

    protected void turn(int turnIndex){
        landAttackerFleets(turnIndex);
        
        // Only owners with a non-empty team grow, which leaves out the neutral owner.
        if(!getOwner().getTeam().isEmpty())
            fleetSize += fleetGrowth(planetSize, fleetSize);
        
        // The score added each turn equals the garrison after landing and growth.
        getOwner().addScore(fleetSize);
    }
    
    /**
     * The rate is planetSize / 100, damped as the garrison nears 500 * planetSize + 5000 and
     * almost stopped above it; size 5 with 100 ships gives 0.05 * 100 * (1 - 100 / 7500) = 4.93,
     * rounded up to 5. The result is at least 1, which is how planets that start with 0 ships
     * grow.
     */
    int fleetGrowth(int planetSize, int fleetSize){
        float growthRate = planetSize / ((float)Game.MAX_PLANET_SIZE);
        growthRate *= 0.1f;
        
        float fleetMax = 500 * planetSize + 5000;
        
        float capGrowth = fleetSize < fleetMax ? 1 - (fleetSize / fleetMax) : 1e-8f * planetSize;
        
        int out = (int) Math.ceil(growthRate * fleetSize * capGrowth);
        
        if(out > 0) return out;
        else return 1;
    }
    
    private void landAttackerFleets(int turn){
        int[] fleetsLandNum = new int[players.length];
        int[] fleetsLandSizes = new int[players.length];
        
        // Since the list is sorted, due fleets are removed from the head and the loop breaks at
        // the first later one.
        for(Iterator<Fleet> i = landingFleets.iterator(); i.hasNext();){
            Fleet fleet = i.next();
            
            if(fleet.destinationTurn == turn){
                //Get all fleets
                fleetsLandSizes[fleet.owner] += fleet.fleetSize;
                // Totals are kept per owner index, and each landed fleet comes off its owner's
                // in-flight count.
                fleetsLandNum[fleet.owner]++;
                
                //One less fleet
                fleet.getOwner().owningFleet--;
                
                i.remove();
            }else{
                break;
            }
        }
        
        //Calculate stronger
        int winnerFleetOwner = 0;
        // The candidate conqueror is the player with the largest landing, the lowest index on
        // ties; the balance starts at the garrison, adds landings by the owner's team and
        // subtracts all others. Garrison 10, own team lands 5 and another team 20 gives 10 + 5 -
        // 20 = -5, so the largest lander takes the planet with 5 ships.
        int winnerFleetsSize = fleetSize;
        for(int i = 0; i < players.length; i++){
            //Finde winner
            if(fleetsLandSizes[winnerFleetOwner] < fleetsLandSizes[i]) winnerFleetOwner = i; 
            
            //Battle
            if(Objects.equals(getOwner().getTeam(), players[i].getTeam()))
                winnerFleetsSize += fleetsLandSizes[i];
            else
                winnerFleetsSize -= fleetsLandSizes[i];
        }
        
        // Landings by the team that holds the planet after the battle count as reinforcements and
        // all others as losses.
        String winnerTeam = winnerFleetsSize < 0 ? players[winnerFleetOwner].getTeam() : getOwner().getTeam();
        for(int i = 0; i < players.length; i++){
            if(Objects.equals(players[i].getTeam(), winnerTeam)){
                players[i].fleetReinforced += fleetsLandSizes[i];
                players[i].numFleetReinforced += fleetsLandNum[i];
            }else{
                players[i].fleetLost += fleetsLandSizes[i];
                players[i].numFleetLost += fleetsLandNum[i];
            }
        }
        
        //Reduce stronger fleet leftover
        if(winnerFleetsSize < 0){
            // planetsLost is counted before changeOwner, so it goes to the old owner, and
            // planetsConquered after it, to the new one.
            getOwner().planetsLost++;
            
            changeOwner(winnerFleetOwner);
            fleetSize = - winnerFleetsSize;
            
            if(getOwner().largestLoss < fleetSize) getOwner().largestLoss = fleetSize;
            
            getOwner().planetsConquered++;
        }else{
            // A balance of exactly 0 keeps the owner with no ships; this branch also runs on turns
            // with no landings.
            fleetSize = winnerFleetsSize;
            
            getOwner().planetsDefended++;
            
            if(getOwner().largestReinforcement < fleetSize) getOwner().largestReinforcement = fleetSize;
        }
    }
    
    protected void addFleet(Fleet fleet){
        // A miss returns -(insertion point) - 1, converted back here; a fleet with an existing
        // landing turn goes next to that entry.
        int index = Collections.binarySearch(landingFleets, fleet);
        if(index < 0) index = - (index + 1);
        landingFleets.add(index, fleet);
    }
    
    public double getDistance(Planet planet){
        int distanceX = Math.abs(planet.positionX - positionX);
        int distanceY = Math.abs(planet.positionY - positionY);
        
        // Euclidean distance, e.g. (3, 7) to (27, 23) is sqrt(576 + 256), about 28.8.
        return Math.sqrt(distanceX * distanceX + distanceY * distanceY);
    }
        
    protected JSONObject getJsonData(int name){
        JSONObject jsonPlanet = new JSONObject();
        
        jsonPlanet.put(JSON_NAME, name);
        jsonPlanet.put(JSON_COLOR, getOwner().getColor());
        jsonPlanet.put(JSON_OWNER, owner);
        jsonPlanet.put(JSON_POSITION_X, positionX);
        jsonPlanet.put(JSON_POSITION_Y, positionY);
        jsonPlanet.put(JSON_PLANET_SIZE, planetSize);
        jsonPlanet.put(JSON_FLEET_SIZE, fleetSize);
        
        if(!customData.isEmpty())
            jsonPlanet.put(JSON_CUSTOM_DATA, customData);
        
        return jsonPlanet;
    }

    //Does not set name
    protected void setJsonData(JSONObject jsonPlanet){
        if(jsonPlanet.has(JSON_OWNER)){
            int owner = jsonPlanet.getInt(JSON_OWNER);
            // Unlike Fleet, -1 is accepted here so a planet can be made unowned.
            if(owner >= -1 && owner < players.length) changeOwner(owner);
        }
        
        if(jsonPlanet.has(JSON_POSITION_X))
            positionX = jsonPlanet.getInt(JSON_POSITION_X);
        if(jsonPlanet.has(JSON_POSITION_Y))
            positionY = jsonPlanet.getInt(JSON_POSITION_Y);
        // Negative sizes are ignored, while fleetSize is taken as given.
        if(jsonPlanet.has(JSON_PLANET_SIZE) && jsonPlanet.getInt(JSON_PLANET_SIZE) >= 0)
            planetSize = jsonPlanet.getInt(JSON_PLANET_SIZE);
        if(jsonPlanet.has(JSON_FLEET_SIZE))
            fleetSize = jsonPlanet.getInt(JSON_FLEET_SIZE);
    }
    
    protected void addCommands(ArrayList<String> player, int turn, int name){
        // The planet's line comes first, then one line per incoming fleet in landing order.
        player.add(getCommandData(name));
        
        for(Fleet fleet : landingFleets){
            player.add(fleet.getCommandData(turn));
        }
    }
    
    protected String getCommandData(int name){
        // Tokens after P: name, x, y, size, garrison and owner color.
        return "P " + name + " " + positionX + " " + positionY + " " +
                planetSize + " " + fleetSize + " " + getOwner().getColor();
    }
    
}
