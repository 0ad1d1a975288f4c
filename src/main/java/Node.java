// A waypoint of the path search (BattleCanvas.searchPath).
public class Node {
    public short cost, prev;

    /**
     * Nothing is set here: cost and prev start at 0.
     */
    public Node(BattleCanvas canvas) {
    }
}
