/*
 * Models one group of ships travelling from an origin planet to a destination planet, from its
 * creation by an attack or a loaded record until the destination planet lands it. Each fleet sits
 * in its destination planet's landingFleets list, which compareTo keeps ordered by landing turn.
 * The owner's owningFleet counter goes up on creation and on a change of owner, and Planet lowers
 * it on landing, so Game can tell whether a player still has ships in flight. getJsonData feeds
 * recordings, setJsonData applies loaded or edited values, and getCommandData builds the text line
 * sent to players.
 */
package ixnozo.ftp.games.Batalija;

import org.json.JSONObject;

public class Fleet implements Comparable<Fleet>{
    public final static String JSON_NAME = "name";
    public final static String JSON_OWNER = "owner";
    public final static String JSON_COLOR = "color";
    public final static String JSON_FLEET_SIZE = "fleetSize";
    public final static String JSON_ORIGIN_PLANET = "originPlanet";
    public final static String JSON_DESTINATION_PLANET = "destinationPlanet";
    public final static String JSON_DESTINATION_TURN = "destinationTurn";
    public final static String JSON_NEEDED_TURNS = "neededTurns";
    public final static String JSON_CUSTOM_DATA = "data";
    
    /**
     * Free text a player attaches with an F command; it is left out of the JSON while empty.
     */
    protected String customData = "";

    private final Player[] players;
    protected final int name;
    /**
     * -1 means no owner; getOwner then falls back to Game.NEUTRAL_PLAYER.
     */
    protected int owner = -1;
    protected int fleetSize;
    protected int originPlanet;
    protected int destinationPlanet;
    /**
     * Turn on which the fleet lands; neededTurns is the travel time, so the sending turn is
     * destinationTurn minus neededTurns.
     */
    protected int destinationTurn;
    protected int neededTurns;

    //Sending a fleet
    public Fleet(Player[] players, int name, int owner, int fleetSize, int originPlanet, int destinationPlanet, int destinationTurn, int neededTurns){
        this.players = players;
        this.name = name;
        this.owner = owner;
        this.fleetSize = fleetSize;
        this.originPlanet = originPlanet;
        this.destinationTurn = destinationTurn;
        this.destinationPlanet = destinationPlanet;
        this.neededTurns = neededTurns;
        // Counting the fleet here pairs with the decrement in Planet.landAttackerFleets when it
        // lands.
        getOwner().owningFleet++;
    }

    //Set values
    public Fleet(Player[] players, int name, JSONObject jsonFleet, int turn){
        this.players = players;
        this.name = name;
        // The owner stays -1 unless the JSON holds an owner index inside the player array.
        setJsonData(jsonFleet, turn);
    }
    
    private void changeOwner(int newOwner){
        getOwner().owningFleet--;
        owner = newOwner;
        getOwner().owningFleet++;
    }
    
    public Player getOwner(){
        if(owner < 0 || owner >= players.length) return Game.NEUTRAL_PLAYER;
        return players[owner];
    }

    @Override
    public int compareTo(Fleet fleet) {
        // Ascending by landing turn, so Planet.addFleet's binary search keeps the earliest landing
        // at the head of the list.
        return Integer.compare(destinationTurn, fleet.destinationTurn);
    }
    
    public JSONObject getJsonData() {
        JSONObject jsonFleet = new JSONObject();
        
        jsonFleet.put(JSON_NAME, name);
        jsonFleet.put(JSON_OWNER, owner);
        jsonFleet.put(JSON_COLOR, getOwner().getColor());
        jsonFleet.put(JSON_FLEET_SIZE, fleetSize);
        jsonFleet.put(JSON_ORIGIN_PLANET, originPlanet);
        jsonFleet.put(JSON_DESTINATION_PLANET, destinationPlanet);
        jsonFleet.put(JSON_DESTINATION_TURN, destinationTurn);
        jsonFleet.put(JSON_NEEDED_TURNS, neededTurns);
        
        if(!customData.isEmpty())
            jsonFleet.put(JSON_CUSTOM_DATA, customData);
        
        return jsonFleet;
    }

    //Only set values
    protected void setJsonData(JSONObject jsonFleet, int turn){
        if(jsonFleet.has(JSON_OWNER)){
            int owner = jsonFleet.getInt(JSON_OWNER);
            // Out-of-range owners, including -1, are ignored and the current owner is kept.
            if(owner >= 0 && owner < players.length) changeOwner(owner);
        }
        
        if(jsonFleet.has(JSON_FLEET_SIZE) && jsonFleet.getInt(JSON_FLEET_SIZE) >= 0)
            fleetSize = jsonFleet.getInt(JSON_FLEET_SIZE);
        
        if(jsonFleet.has(JSON_ORIGIN_PLANET))
            originPlanet = jsonFleet.getInt(JSON_ORIGIN_PLANET);
        
        if(jsonFleet.has(JSON_DESTINATION_PLANET))
            destinationPlanet = jsonFleet.getInt(JSON_DESTINATION_PLANET);
        
        if(jsonFleet.has(JSON_DESTINATION_TURN))
            destinationTurn = jsonFleet.getInt(JSON_DESTINATION_TURN) - turn;
        
        if(jsonFleet.has(JSON_NEEDED_TURNS))
            neededTurns = jsonFleet.getInt(JSON_NEEDED_TURNS);
    }
    
    /**
     * Tokens after F: name, size, origin, destination, turn minus destinationTurn, neededTurns and
     * owner color.
     */
    protected String getCommandData(int turn){
        return "F " + name + " " + fleetSize + " " + originPlanet + " " +
                destinationPlanet + " " + (turn - destinationTurn) + " " +
                neededTurns + " " + getOwner().getColor();
    }
}
