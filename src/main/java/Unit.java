// A city (one of the 30 slots of BattleCanvas.cities).
public class Unit {
    public boolean alive, celebrating, expansionBlocked;
    public boolean[] improvements;
    /**
     * productionKind 0 builds a unit and 1 builds an improvement; productionItem names that unit
     * or improvement.
     */
    public byte productionKind, nameGroup, size, nameSuffix, nameIndex, state, entertainers, taxCollectors, food, shields, trade, scientists, productionItem, siteRating;
    public short x, y, foodStored, workedTiles, lostWonder, owner, shieldsStored;
    /**
     * supportedUnits holds mapUnits slot indices, as returned by spawnMapUnit.
     */
    public short[] supportedUnits, garrison;

    public Unit(BattleCanvas canvas) {
    }
}
