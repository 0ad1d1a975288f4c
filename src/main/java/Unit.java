// A city (one of the 30 slots of BattleCanvas.units).
public class Unit {
    public boolean alive, moved, selected;
    public boolean[] skills;
    public byte type, nameGroup, level, rank, direction, state, morale, experience, attack, defense, speed, range, movesLeft, kills;
    public short x, y, health, maxHealth, targetX, owner, cost;
    public short[] itemTypes, itemCounts;

    public Unit(BattleCanvas canvas) {
    }
}
