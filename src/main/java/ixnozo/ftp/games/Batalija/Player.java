/*
 * Per-player counters for one match: the fleets in flight and planets held, which Fleet and Planet
 * keep up to date and Game.turn reads to decide loss and victory, plus attack and battle
 * statistics that getCustomJsonStats writes into the player's stats JSON.
 */
package ixnozo.ftp.games.Batalija;

import org.json.JSONObject;

public class Player extends ixnozo.ftp.games.Player{
    //Attack
    protected int fleetReinforced;
    protected int fleetLost;
    protected int numFleetLost;
    protected int numFleetReinforced;
    
    protected int planetsLost;
    protected int largestLoss;
    protected int planetsConquered;
    protected int planetsDefended;
    protected int largestReinforcement;
    protected int numFleetGenerated;
    protected int fleetGenerated;
    protected int largestAttack;
    
    /**
     * Fleets in flight; raised when a fleet is created for or handed to this player and lowered
     * when it lands.
     */
    protected int owningFleet;
    /**
     * Planets held; Game.turn removes a player once both this and owningFleet are 0.
     */
    protected int owningPlanets;
    
    @Override
    protected void getCustomJsonStats(JSONObject jsonStats) {
        jsonStats.put("fleetGenerated", fleetGenerated);
        jsonStats.put("fleetReinforced", fleetReinforced);
        jsonStats.put("fleetLost", fleetLost);
        jsonStats.put("largestAttack", largestAttack);
        jsonStats.put("largestLoss", largestLoss);
        jsonStats.put("largestReinforcement", largestReinforcement);
        jsonStats.put("planetsLost", planetsLost);
        jsonStats.put("planetsConquered", planetsConquered);
        jsonStats.put("planetsDefended", planetsDefended);
        jsonStats.put("numFleetLost", numFleetLost);
        jsonStats.put("numFleetReinforced", numFleetReinforced);
        jsonStats.put("numFleetGenerated", numFleetGenerated);
        
        jsonStats.put("owningFleet", owningFleet);
        jsonStats.put("owningPlanets", owningPlanets);
    }

    public Player(String color, String team, String exePath) {
        super(color, team, exePath);
    }
    
}
