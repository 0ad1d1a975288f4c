import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas implements Runnable
{
  public boolean stateFlag;
  public int pendingCount;
  public int menuState;
  public int levelIndex;
  public int playerCount;
  public int playerId;
  public int[] values;
  public int[][] cells;
  public byte[][] abilityStat;
  public String[] texts;
  public byte[][] unitStat;
  public Enemy[] enemies;
  public Unit[] deployedUnits;
  public Player[] players;
  public int[] indices;
  public int optionSelected;
  public int[] unitCount;
  public int[][] unitOrder;
  public int leftTargetDefault = -1;
  public int rightTargetDefault = -1;
  public int leftMenuTarget = leftTargetDefault;
  public int rightMenuTarget = rightTargetDefault;
  public int counter;
  public int[] attackParam;
  public int[] statAdd;
  public int[] statSpeed;
  public int workValue;
  public int tempValue;
  public byte[] bonusPoints;
  public int groundType;
  public int[] fieldBottom;
  public byte fieldTop;
  public static int globalValue;
  public RecordStore recordStore;
  public boolean flagK = false;
  /**
   * Step offsets indexed by direction: four straight moves of 4 tiles, then four diagonals of 3 on
   * each axis.
   */
  public byte[][] bonusStat = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}, {3, 3}, {-3, 3}, {-3, -3}, {3, -3}};
  public byte[] attackRange = {22, 1, 21, 21};
  public byte[][] directionOffset;
  public short[][] pathFound;
  public short midX;
  public short midY;
  /**
   * -2000 means no key has been pressed yet.
   */
  public int lastKey = -2000;
  public int lastMappedKey = -2000;
  public boolean optionFlag = false;
  public static short[] enemyOrder;
  public static int[] enemyCount;
  public static int ENEM_ARRAY_SIZE;
  public boolean doneFlag = false;
  
   public void actUnit(int whichUnit)
  {
    Unit unit = deployedUnits[whichUnit];
    int whichEnemy = -1;
    boolean ready = false;
    // phase indexes the 4-step attackRange cycle 22, 1, 21, 21 and advances only when an order was
    // given.
    if (unit.phase >= 4)
      unit.phase = 0;
    switch (attackRange[unit.phase])
    {
    case 21: // '\025'
      whichEnemy = searchEnemy(whichUnit, 3);
      if (whichEnemy == -128)
      {
        setUnitState(whichUnit, (byte)0, selectAttackItem(whichUnit));
        break;
      }
      // The free enemy is sent with action 6 at the nearest alive unit of another type within
      // distance 40.
      int unitInList = searchNearestUnit(unit.type, 0, 40, unit.col, unit.row);
      if (unitInList != -128)
      {
        assignOrder(whichEnemy, 6, deployedUnits[unitInList].col, deployedUnits[unitInList].row);
        ready = true;
        break;
      }
      int dx;
      int dy;
      int tileCost;
      do
      {
        dx = randomInt(3);
        dy = randomInt(3);
      } while ((tileCost = getTileCost(unit.col + dx, unit.row + dy)) == 16 || tileCost == 3);
      assignOrder(whichEnemy, 12, unit.col + randomInt(3), unit.row + randomInt(3));
      ready = true;
      break;

    case 22: // '\026'
      whichEnemy = searchEnemy(whichUnit, 2);
      if (whichEnemy == -128)
      {
        setUnitState(whichUnit, (byte)0, selectDefenseItem(whichUnit));
        break;
      }
      assignOrder(whichEnemy, 12, unit.col, unit.row);
      ready = true;
      break;

    case 1: // '\001'
      if (unit.stuck || unitCount[unit.type] == playerId)
        break;
      whichEnemy = searchEnemy(whichUnit, 7);
      if (whichEnemy == -128)
      {
        setUnitState(whichUnit, (byte)0, 9);
        break;
      }
      int direction = -127;
      // searchDirection returns -127 when no direction is open; stuck is then set, and this method
      // never clears it.
      if ((direction = searchDirection(whichUnit)) == -127)
        unit.stuck = true;
      else
        assignOrder(whichEnemy, 0, unit.col + bonusStat[direction][0], unit.row + bonusStat[direction][1]);
      ready = true;
      break;
    }
    int nearestEnemy;
    // Uses the phase before it advances; idle (action -128), unfrozen enemies other than type 9 in
    // the unit's slots join the move on the nearest foreign unit.
    if (attackRange[unit.phase] != 1 && (nearestEnemy = searchNearestUnit(unit.type, 0, 40, unit.col, unit.row)) != -128)
    {
      for (int i = 0; i < 10; i++)
        if (unit.slots[i] != -127)
        {
          int listed = unit.slots[i];
          if (enemies[listed].action == -128 && enemies[listed].frozen == 0 && enemies[listed].type != 9)
            assignOrder(listed, 6, deployedUnits[nearestEnemy].col, deployedUnits[nearestEnemy].row);
        }

    }
    if (ready)
      unit.phase = (byte)(++unit.phase % 4);
  }

  
  public void assignOrder(int itemIndex, int action, int col, int row)
  {
    enemies[itemIndex].action = (byte)action;
    // Only the column goes through normalizeColumn; the row is stored as given.
    enemies[itemIndex].column = (short)normalizeColumn(col);
    enemies[itemIndex].row = (short)row;
  }

  
  public int searchEnemy(int unitIndex, int kind)
  {
    Unit unit = deployedUnits[unitIndex];
    for (int i = 0; i < 10; i++)
      if (unit.slots[i] != -127)
      {
        int listed = unit.slots[i];
        if (enemies[listed].action == -128 && enemies[listed].frozen == 0 && kind == searchItemCategory(listed))
          return listed;
      }

    return -128;
  }

  
   public int searchItemCategory(int itemIndex)
  {
    // Categories matched by searchEnemy: type 9 is 7, types 0 to 5 are 3, all others 2.
    switch (enemies[itemIndex].type)
    {
    default:
      return 2; // '\002'

    case 9: // '\t'
      return 7; // '\007'
    case 0: // '\0'
    case 1: // '\001'
    case 2: // '\002'
    case 3: // '\003'
    case 4: // '\004'
    case 5: // '\005'
      return 3; // '\003'
    case 6: // '\006'
    case 7: // '\007'
    case 8: // '\b'
      return 2; // '\002'
    }
  }

  
  public void setUnitState(int unitIndex, byte mode, int index)
  {
    Unit unit = deployedUnits[unitIndex];
    unit.mode = mode;
    unit.timer = (byte)index;
  }

  
   public int selectAttackItem(int unitIndex)
  {
    Unit unit = deployedUnits[unitIndex];
    int type = unit.type;
    byte bestPower = abilityStat[unitStat[type][0]][0];
    int bestIndex = 0;
    // Entry 0 is the starting best without a check; the list ends at -128 or after 10 entries, and
    // a tie keeps the earlier item.
    for (int i = 1; i < 10; i++)
    {
      if (unitStat[type][i] == -128)
        break;
      if (abilityStat[unitStat[type][i]][0] > bestPower)
      {
        bestPower = abilityStat[unitStat[type][i]][0];
        bestIndex = i;
      }
    }

    return unitStat[type][bestIndex];
  }

  
   public int selectDefenseItem(int unitIndex)
  {
    Unit unit = deployedUnits[unitIndex];
    int type = unit.type;
    byte bestRange = abilityStat[unitStat[type][0]][1];
    byte bestPower = abilityStat[unitStat[type][0]][3];
    int bestIndex = 0;
    for (int i = 1; i < 10; i++)
    {
      if (unitStat[type][i] == -128)
        break;
      // After entry 0 only ids up to 9 compete; the largest [1] wins, a tie going to the smaller
      // [3].
      if (unitStat[type][i] <= 9 && (abilityStat[unitStat[type][i]][1] > bestRange || abilityStat[unitStat[type][i]][1] == bestRange && abilityStat[unitStat[type][i]][3] < bestPower))
      {
        bestRange = abilityStat[unitStat[type][i]][1];
        bestPower = abilityStat[unitStat[type][i]][3];
        bestIndex = i;
      }
    }

    return unitStat[type][bestIndex];
  }

  
   public int searchNearestUnit(int type, int searchType, int range, int col, int row)
  {
    int bestDist = 1000;
    int bestIndex = -128;
    int dist;
    switch (searchType)
    {
    case 3: // '\003'
      // This branch returns a position in unitOrder[0], not an index into deployedUnits as the
      // other branches do.
      for (int i = 0; i < unitCount[0]; i++)
        if ((dist = manhattanDistance(col, row, deployedUnits[unitOrder[0][i]].col, deployedUnits[unitOrder[0][i]].row)) <= bestDist && dist <= range)
        {
          bestDist = dist;
          bestIndex = i;
        }

      break;

    case 0: // '\0'
    case 2: // '\002'
      for (int i = 0; i < 30; i++)
        if (deployedUnits[i].type != type && deployedUnits[i].alive && (dist = manhattanDistance(col, row, deployedUnits[i].col, deployedUnits[i].row)) <= bestDist && dist <= range)
        {
          bestDist = dist;
          bestIndex = i;
        }

      // Search type 2 falls through and also scans the unit's own type; bestDist carries over, so
      // the nearest of either kind is returned.
      if (searchType != 2)
        break;

    case 1: // '\001'
      for (int i = 0; i < 30; i++)
        if (deployedUnits[i].type == type && deployedUnits[i].alive && (dist = manhattanDistance(col, row, deployedUnits[i].col, deployedUnits[i].row)) <= bestDist && dist <= range)
        {
          bestDist = dist;
          bestIndex = i;
        }

      break;
    }
    return bestIndex;
  }
  
  /**
   * Finds the nearest enemy object to a position.
   * @param forPlayer Player index
   * @param searchType 0=other players' enemies, 1=own player's enemies, 2=other players' enemies
   * @param range Maximum search range
   * @param startX Starting X position
   * @param startY Starting Y position
   * @return Enemy index, or -128 if not found
   */
  public int searchItem(int forPlayer, int searchType, int range, int startX, int startY) {
    int dist;
    int bestDist = 1000;
    short foundEnemy = -128;
    int playerIndex = 0;

    // Inactive players find nothing
    if (!players[forPlayer].active) {
        return -128;
    }

    if (searchType == 0 || searchType == 2) {
        // Search all other active players' enemies
        for (int player = 0; player < playerCount; player++) {
            if (player == forPlayer) {
                playerIndex++;
            } else if (players[player].active) {
                // enemyOrder holds one block of ENEM_ARRAY_SIZE per active player, in player
                // order; inactive players get no block, so playerIndex counts only active ones.
                int enemyStart = ENEM_ARRAY_SIZE * playerIndex;
                for (int n = enemyStart; n < enemyStart + enemyCount[player]; n++) {
                    short enemyIdx = enemyOrder[n];
                    if (enemies[enemyIdx].alive) {
                        dist = manhattanDistance(startX, startY,
                                               enemies[enemyIdx].posCol,
                                               enemies[enemyIdx].posRow);
                        if (dist <= bestDist && dist <= range) {
                            bestDist = dist;
                            foundEnemy = enemyIdx;
                        }
                    }
                }
                playerIndex++;
            }
        }
    }

    // Search player's own enemies
    if (searchType == 1) {
        // Find this player's slot among the active players
        for (int player = 0; player < playerCount; player++) {
            if (players[player].active) {
                if (player == forPlayer) {
                    break;
                }
                playerIndex++;
            }
        }

        // Search player's enemies
        int enemyStart = ENEM_ARRAY_SIZE * playerIndex;
        for (int n = enemyStart; n < enemyStart + enemyCount[forPlayer]; n++) {
            short enemyIdx = enemyOrder[n];
            if (enemies[enemyIdx].alive) {
                dist = manhattanDistance(startX, startY,
                                       enemies[enemyIdx].posCol,
                                       enemies[enemyIdx].posRow);
                // Distance 0 is skipped so an enemy standing on the start tile is not returned.
                if (dist <= bestDist && dist <= range && dist != 0) {
                    bestDist = dist;
                    foundEnemy = enemyIdx;
                }
            }
        }
        return foundEnemy;
    }

    return foundEnemy;
}

  
  // Step toward the target as a bit mask: 8 left, 4 right, 2 up, 1 down
  public short directionMask(int fromX, int fromY, int toX, int toY)
  {
    int dir = 0;
    short bestDist = 1000;
    for (int j = -1; j < 2; j++)
    {
      for (int i = -1; i < 2; i++)
      {
        short dist = (short)(Math.abs((fromX + i) - toX) + Math.abs((fromY + j) - toY));
        if (dist <= bestDist)
        {
          bestDist = dist;
          // dir numbers the 3x3 neighbourhood row by row, 4 meaning no move; on a tie the later
          // cell wins. From (0,0) to (3,1), cell (1,1) scores 2 against 3 for (1,0), giving mask
          // 4|1 = 5.
          dir = j * 3 + i + 4;
        }
      }

    }

    short bin = 0;
    // Grid column 0 is a step left and column 2 a step right; rows below 3 step up and above 5
    // step down.
    if (dir % 3 == 0)
      bin |= 8;
    else if (dir % 3 == 2)
      bin |= 4;
    if (dir < 3)
      bin |= 2;
    else if (dir > 5)
      bin |= 1;
    return bin;
  }

  
  // Nearest waypoint reachable in a straight line, or -127
  public int minMovePoint(int startC, int startR)
  {
    int offset = 999;
    int point = -127;
    // Only the first 8 waypoints are candidates; a tie goes to the later one, and -127 means none
    // is in a straight line.
    for (int dir = 0; dir < 8; dir++)
    {
      if (canMoveTo(startC, startR, directionOffset[dir][1], directionOffset[dir][2]))
      {
        int cost = manhattanDistance(startC, startR, directionOffset[dir][1], directionOffset[dir][2]);
        if (cost <= offset)
        {
          offset = cost;
          point = dir;
        }
      }
    }

    return point;
  }

  
  public int nextPoint(int startC, int startR, int endC, int endR)
  {
    int start = minMovePoint(startC, startR);
    int end = minMovePoint(endC, endR);
    int next = pathFound[start][end];
    // If the table's next waypoint is not in a straight line from here, the nearest waypoint is
    // the step instead.
    if (!canMoveTo(startC, startR, directionOffset[next][1], directionOffset[next][2]))
      next = start;
    return next;
  }

  
  // Precomputes, for every pair of waypoints, the first waypoint on the shortest route
  public void buildPathTable(short pointCount)
  {
    // The short loop counters limit pointCount to 181, since 181*181 = 32761 is the last square
    // that fits in a short.
    short points[] = new short[pointCount * pointCount];
    short route[] = new short[pointCount];
    Node nodes[] = new Node[pointCount];
    for (short n = 0; n < pointCount; n++)
      nodes[n] = new Node(this);

    for (short n = 0; n < pointCount * pointCount; n++)
      points[n] = -1;

    for (short from = 0; from < pointCount; from++)
    {
      for (short to = 0; to < pointCount; to++)
        if (from == to)
        {
          // Self costs 0, a straight-line link costs its Manhattan length, and every other pair
          // stays -1.
          points[from * pointCount + to] = 0;
        } else
        {
          if (canMoveTo(directionOffset[from][1], directionOffset[from][2], directionOffset[to][1], directionOffset[to][2]))
            points[from * pointCount + to] = (short)manhattanDistance(directionOffset[from][1], directionOffset[from][2], directionOffset[to][1], directionOffset[to][2]);
        }

    }

    for (short from = 0; from < pointCount; from++)
    {
      for (short to = 0; to < pointCount; to++)
        if (from == to)
          pathFound[from][to] = to;
        else if (searchPath(pointCount, route, points, nodes, from, to))
          pathFound[from][to] = followParent(route, from, to);
        else
          pathFound[from][to] = -1;

    }

    System.gc();
  }

  
  // Shortest-path search; route[] receives each visited node's predecessor
  public boolean searchPath(short pointCount, short route[], short points[], Node nodes[], short start, short end)
  {
    for (int n = 0; n < pointCount; n++)
    {
      nodes[n].cost = 32767;
      nodes[n].prev = -1;
      route[n] = -1;
    }

    short point = start;
    short interest = 1;
    int big = point * pointCount;
    // Cost -1 marks a settled node; 32767 marks one not yet reached.
    nodes[point].cost = -1;
    short offset = points[big + point];
    // Ends at the target, or when interest, the count of pending relaxations, runs out, in which
    // case the target is unreachable.
    while (point != end && 0 < interest) 
    {
      interest--;
      for (int n = 0; n < pointCount; n++)
        if (n != point)
        {
          short size = (short)(points[big + n] + offset);
          // A missing edge is stored as -1, so its sum lands one below offset and fails size >
          // offset; unconnected waypoints are never relaxed.
          if (size > offset && size < nodes[n].cost)
          {
            nodes[n].cost = size;
            nodes[n].prev = point;
            interest++;
          }
        }

      if (0 < interest)
      {
        int next = -1;
        for (int n = 0; n < pointCount; n++)
          if (-1 != nodes[n].cost && 32767 > nodes[n].cost && (-1 == next || nodes[n].cost < nodes[next].cost))
          {
            offset = nodes[n].cost;
            next = n;
          }

        if (-1 < next)
        {
          route[next] = nodes[next].prev;
          point = (short)next;
          nodes[point].cost = -1;
          big = point * pointCount;
        }
      }
    }
    if (point != end)
      return false;
    else
      return true;
  }

  
   public short followParent(short parent[], short start, short end)
  {
    short point;
    // Valid only after searchPath returned true; without a chain back to start the walk leaves the
    // array.
    for (point = end; parent[point] != start; point = parent[point]);
    return point;
  }

  
  // Walks step by step toward the target; fails on blocked tiles (16 or 3)
  public boolean canMoveTo(int fromX, int fromY, int toX, int toY)
  {
    int x = fromX;
    int y = fromY;
    while (x != toX || y != toY) 
    {
      short moveBin = directionMask(x, y, toX, toY);
      if ((moveBin & 8) != 0)
        x--;
      else if ((moveBin & 4) != 0)
        x++;
      if ((moveBin & 2) != 0)
        y--;
      else if ((moveBin & 1) != 0)
        y++;
      // The start tile is never tested; every stepped tile, the target included, is.
      groundType = getTileCost(x, y);
      if (groundType == 16 || groundType == 3)
        return false;
      if (moveBin == 0)
        return false;
      // midX and midY end on the last passable tile reached, and groundType on the cost of the
      // last tile tested, for callers to read.
      midX = (short)x;
      midY = (short)y;
    }
    return true;
  }

  
   public void finishBattle()
  {
    int val = 0;
    for (int i = 0; i < unitCount[0]; i++)
    {
      recalculateUnit(unitOrder[0][i]);
      // recalculateUnit fills attackParam, statAdd and statSpeed; slot 4 of each feeds the score.
      val += (attackParam[4] << 1) + statAdd[4] + statSpeed[4] * -1;
      if (deployedUnits[unitOrder[0][i]].phase == 10)
        val -= 4;
    }

    for (int i = 0; i < 14; i++)
      if (players[0].masters[i])
        val += 20;

    val += bonusPoints[0] * 5;
    val *= levelIndex + 1;
    if (pendingCount != 36 && pendingCount != 37 && pendingCount != 38)
      val -= val / 10 * -1;
    else
      val += (val << 1) / 10;
    if (val < 0)
      val = 0;
    // Insert the score into the table of five best results
    fieldTop = 0;
    for (int i = 0; i < 5; i++)
    {
      // An equal score ranks above the old one, and the lowest entry drops off the end.
      if (val >= fieldBottom[i])
      {
        int tmp = fieldBottom[i];
        fieldBottom[i] = val;
        for (int j = i + 1; j < 5; j++)
        {
          int tmp2 = fieldBottom[j];
          fieldBottom[j] = tmp;
          tmp = tmp2;
        }

        break;
      }
      fieldTop++;
    }

    flagK = true;
    scheduleReset(false, true);
    menuState = 6;
    optionSelected = 1;
    showScreen(19);
  }
  
  
   public int safeGameAction(int key)
  {
    try
    {
      // getGameAction throws for codes with no game action; the raw code is then returned.
      return getGameAction(key);
    }
    catch (Exception e)
    {
      return key;
    }
  }
  
  /**
   * Handle key press event.
   * @param key The key code
   */
   public void keyPressed(int key) {
    // Handle special keys
    if (key == -6) { // Left menu
        openScreen(leftMenuTarget, this);
        return;
    }
    if (key == -7) { // Right menu
        openScreen(rightMenuTarget, this);
        return;
    }

    // Store the pressed key
    lastKey = key;
    lastMappedKey = key;

    // Map keys to standard game actions
    // UP key
    if (safeGameAction(key) == UP || key == '2') {
        lastMappedKey = UP;
    }
    // DOWN key
    if (safeGameAction(key) == DOWN || key == '8') {
        lastMappedKey = DOWN;
    }
    // LEFT key
    if (safeGameAction(key) == LEFT || key == '4') {
        lastMappedKey = LEFT;
    }
    // RIGHT key
    if (safeGameAction(key) == RIGHT || key == '6') {
        lastMappedKey = RIGHT;
    }
    // 5 key
    if (safeGameAction(key) == FIRE || key == '5') {
        lastMappedKey = FIRE;
    }

    // Outside state 14 the mapped action replaces the raw key
    if (pendingCount != 14) {
        lastKey = lastMappedKey;
    }
}
}
