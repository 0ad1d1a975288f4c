// A unit on the map (one of the 150 slots of BattleCanvas.enemies).
public class Enemy {
    public boolean alive, moved, visible, selected, finished;
    public byte type, owner, level, direction, state;
    public short x, y, health, targetX, targetY;

    public Enemy(BattleCanvas canvas) {
    }
}
