// A unit on the map (one of the 150 slots of BattleCanvas.mapUnits).
public class Enemy {
    public boolean alive, canAct, visible, veteran, startingUnit;
    public byte type, owner, taskTurns, aiOrder, state;
    public short x, y, movePoints, targetX, targetY;

    /**
     * Nothing is set here: every field starts at false or 0.
     */
    public Enemy(BattleCanvas canvas) {
    }
}
