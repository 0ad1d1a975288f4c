// A side in play (one of the 5 slots of BattleCanvas.players).
public class Side {
    public boolean[] researched;
    public short[] researchProgress;
    public boolean alive;
    public byte color, aiLevel, cityCount, unitCount, heroCount, techLevel, attitude, capitalIndex, taxRate;
    public short treasury, score;

    public Side(BattleCanvas canvas) {
    }
}
