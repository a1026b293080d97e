/*
 * A player with no extra stats: it forwards color, team and executable path to the base player.
 */
package ixnozo.ftp.games.Default;

import org.json.JSONObject;

public class Player extends ixnozo.ftp.games.Player {
    public Player(String color, String team, String exePath, String file) {
        super(color, team, exePath);

    }

    @Override
    protected void getCustomJsonStats(JSONObject jsonStats) {

    }
}
