// A side in play (one of the 5 slots of BattleCanvas.sides).
public class Side {
    public boolean[] ownsWonder;
    public short[] wonderCity;
    public boolean alive;
    public byte color, government, citiesFounded, nextGovernment, heroCount, anarchyTurns, luxuryRate, scienceRate, taxRate;
    public short capitalX, capitalY;

    /**
     * Nothing is set here: the arrays stay null and the numbers 0.
     */
    public Side(BattleCanvas canvas) {
    }
}
