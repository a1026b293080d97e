/*
 * A game with empty hooks: the constructor only forwards its arguments to the base game, the
 * command and recording hooks do nothing, turn always returns false and stepCommands always
 * returns an empty string.
 */
package ixnozo.ftp.games.Default;

import org.json.JSONObject;

public class Game extends ixnozo.ftp.games.Game {
    public Game(ixnozo.ftp.games.Player[] players, int turnTime, int maxPlayerThinkTime, boolean enableStepping, boolean enableRecording) {
        super(players, maxPlayerThinkTime, turnTime, enableStepping, enableRecording);

    }

    @Override
    public void setPlayerInputCommands(int turn) {

    }

    @Override
    public void getPlayerOutputCommands(int turn) {

    }

    @Override
    public boolean turn(int turn) {
        return false;
    }

    @Override
    protected void recordTurn(int turn, JSONObject turnJsonRecording) {

    }

    @Override
    protected String stepCommands(String[] commands) {
        return "";
    }
}
