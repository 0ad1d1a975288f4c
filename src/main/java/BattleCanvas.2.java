import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loop counters (loopIndex2, colIndex, loopIndex) and scratch values (lastTile, barWidth,
 * slotIndex, cellSize) are shared fields. A method that changes one of them while a caller is
 * looping over the same field disturbs the caller's loop.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

  // 无效索引标记
  public static final int UNAVAILABLE = -127;

  public static int lineHeight;
  public static int rowHeight;
  public static int cellHeight;
  public Image wuFrame3Image;
  public Image wuFrame5Image;
  public Image wuFrame2Image;
  public Image wuFrame0Image;
  public Image buttonImage;
  public Image arrowImage;
  public Image normalButtonImage;
  public Image wuFrame7Image;
  public Image wuFrame1Image;
  public Image qqFrame1Image;
  public Image toolbarInfoImage;
  public Image wuFrame6Image;
  public Image[] images;
  public Image[] cannonImages;
  public Image[] gateImages;
  public Image offscreenCursorImage;
  public Image smallIconImage;
  public Image unknownTownImage;
  public Image invalidTownMark;
  public Image turnFlagImage;
  public Image wuFrame9Image;
  public Image wuFrame10Image;
  public short[] cellIds;
  public static int gameState;
  public static int selectedUnit;
  public boolean active;
  public int mapWidth;
  public int mapHeight;
  public int stateValue;
  public int modeValue;
  public int levelIndex;
  public int sideCount;
  public int activeTeam;
  public int[] playerGold;
  public int queueTimer;
  public int[] scores;
  public int[][] grid;
  public byte[][] unitStats;
  public boolean[] techKnown;
  public byte[] mapData;
  public String[] textLines;
  public byte[][] cityTerrain;
  public byte[][] auxTable;
  public byte[][] classTable;
  public boolean[][] cellMarks;
  public byte[][] unitTypes;
  public byte[][] altIds;
  public short[][] cellFlags;
  public byte[][] cellValues;
  public short[][] initialTable = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
          {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
  public short[][] slotPlan;
  public int tickCount;
  public int centerX;
  public int centerY;
  public Enemy[] enemies;
  public Unit[] units;
  public Side[] players;
  public int[] unitCounts2;
  public boolean[] doneFlags;
  public boolean needsRedraw;
  public int bonusTier;
  public int textColor;
  public byte[][] cityMapA;
  public boolean alertsEnabled;
  public int[][] rowData;
  public long startTime;
  public byte[] levelData;
  public int buttonRow;
  public int flagIndex;
  public byte[] sideFlags;
  public int[][] cooldownPairs;
  public int[] unitCounts;
  public int[][] unitOrder;
  public int delay;
  public String savedTitle;
  public String message;
  public int selectedIndex = -1;
  public int secondaryIndex = -1;
  public int[][] commandState;
  public int attackStat;
  public int defenseStat;
  public int moveStat;
  public int bonusAmount;
  public int cellCount;
  public int[] armyMoves;
  public int cellAttack;
  public int blueCount;
  public int accuracy;
  public int scratchValue;
  public byte[] saveData;
  public int[][] pathGrid;
  public int gold;
  public int[] extraCounts;
  public int[] buildListSize;
  public byte[][] bonusTable;
  public byte[] queueFlags;
  public int loopIndex2;
  public int colIndex;
  public int lastTile;
  public int barWidth;
  public int slotIndex;
  public int cellSize;
  public String currentText;
  public int tileSize = 32;
  public short animTick;
  public boolean alerted;
  public String[] imageKeys = {"sz", "wu", "qq", "qq", "qq", "qq", "wu", "wu", "wu", "wu", "wu", "wu", "wu"};
  public String[] resourceNames = {"yj", "nt"};
  public static int frameCount;
  public int loopIndex;
  public byte[][] animationData;
  public int keyCode2 = -2000;
  public boolean paused = false;
  public static short[] path;
  public static int[] counts;
  public static int counterB;
  public static int activeLanes;
  public boolean flagZ = false;

  public void initRound() {
    loopIndex2 = 0;
    while (loopIndex2 < 3) {
      commandState[loopIndex2][0] = 0;
      commandState[loopIndex2][1] = 0;
      ++loopIndex2;
    }
    loopIndex2 = 0;
    while (loopIndex2 < 10) {
      cooldownPairs[loopIndex2][0] = 0;
      cooldownPairs[loopIndex2][1] = 0;
      ++loopIndex2;
    }
    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      colIndex = 0;
      while (colIndex < 30) {
        unitOrder[loopIndex2][colIndex] = UNAVAILABLE;
        ++colIndex;
      }
      unitCounts[loopIndex2] = 0;
      doneFlags[loopIndex2] = false;
      ++loopIndex2;
    }
    loopIndex2 = 0;
    while (loopIndex2 < 30) {
      if (units[loopIndex2].active) {
        // This builds each owner's compact list of active tower indices, and unitCounts is its
        // next free position.
        unitOrder[units[loopIndex2].owner][unitCounts[units[loopIndex2].owner]] = loopIndex2;
        ++unitCounts[units[loopIndex2].owner];
      }
      // This is -1 so that enqueueItem's pre-increment puts the first item in slot 0.
      scores[loopIndex2] = -1;
      colIndex = 0;
      while (colIndex < 10) {
        grid[loopIndex2][colIndex] = UNAVAILABLE;
        ++colIndex;
      }
      ++loopIndex2;
    }
    if (buttonRow == 1) {
      activeLanes = 0;
      loopIndex2 = 0;
      while (loopIndex2 < 5) {
        if (players[loopIndex2].alive) {
          ++activeLanes;
        }
        ++loopIndex2;
      }
      // The 150-slot enemy pool is split evenly over the living sides, so 3 alive sides get 50
      // each. activeLanes is static and is recounted only when buttonRow is 1. Otherwise the value
      // from an earlier round is used, here and in the tower split below.
      counterB = 150 / activeLanes;
      loopIndex2 = 0;
      while (loopIndex2 < 150) {
        if (enemies[loopIndex2].alive) {
          addToSlot(loopIndex2);
        }
        ++loopIndex2;
      }
    }

    checkSides();
    // techKnown[t] stays true only while none of the first sideCount sides owns tech t.
    for (loopIndex2 = 0; loopIndex2 < 14; ++loopIndex2) {
      techKnown[loopIndex2] = true;
      for (colIndex = 0; colIndex < sideCount; ++colIndex) {
        if (players[colIndex].techOwned[loopIndex2]) {
          techKnown[loopIndex2] = false;
          break;
        }
      }
    }

    loopIndex2 = 0;
    while (loopIndex2 < sideCount) {
      unitCounts2[loopIndex2] = 0;
      // saveData[side] is zeroed before the unlock loop, and then indexes bonusTable row side - 1.
      // Side 0 has no row.
      saveData[loopIndex2] = 0;
      for (colIndex = 0; colIndex < 42; ++colIndex) {
        if (isUnlocked(loopIndex2, colIndex, false)) {
          incrementCounter(loopIndex2);
        }
      }

      if (loopIndex2 > 0) {
        armyMoves[loopIndex2] = bonusTable[loopIndex2 - 1][saveData[loopIndex2]];
      }
      buildTargetList(loopIndex2);
      buildUnitList(loopIndex2, -1);
      ++loopIndex2;
    }

    bonusAmount = 0;
    cellCount = 0;
    loopIndex2 = 0;
    while (loopIndex2 < unitCounts[0]) {
      recalcStats(unitOrder[0][loopIndex2]);
      bonusAmount += defenseStat;
      colIndex = 0;
      while (colIndex < 13) {
        if (units[unitOrder[0][loopIndex2]].upgrades[colIndex]) {
          cellCount += cityTerrain[colIndex][2];
        }
        ++colIndex;
      }
      ++loopIndex2;
    }
    lastTile = 0;
    barWidth = 100;
    loopIndex2 = 0;
    while (loopIndex2 < unitCounts[0]) {
      lastTile += triangularNumber(units[unitOrder[0][loopIndex2]].level);
      ++loopIndex2;
    }
    bonusTier = 0;
    // Tier thresholds grow by 100 + 250 * tier, giving 100, 450, 1050 and 1900. A total of 500
    // passes 100 and 450, so bonusTier is 2. A total exactly equal to a threshold does not
    // advance.
    while (lastTile > barWidth) {
      ++bonusTier;
      barWidth += 100 + 250 * bonusTier;
    }

    // Towers are shared the same way: 30 towers over 3 living sides gives 10.
    activeTeam = 30 / activeLanes;

    // Side 0's start is slotPlan row 0, columns 2 and 3.
    if (buttonRow == 0) {
      centerX = slotPlan[0][2];
      centerY = slotPlan[0][3];
      scrollToCursor(centerX, centerY);

      revealAround((int) unitStats[enemies[0].type][4], (int) enemies[0].col, (int) enemies[0].row);

      gameState = 1;
      selectedUnit = 0;
    }

    updateSelection(true);
  }

  /**
   * 选择下一个单位并移动视图
   */
  public void updateSelection(boolean q_tFlag) {
    selectedUnit = UNAVAILABLE;
    if (counts[0] > 0) {
      gameState = 1;
    }

    selectedUnit = selectNextUnit(path[0], q_tFlag);

    // Setting gameState to UNAVAILABLE keeps the branch below from indexing enemies with -127.
    if (selectedUnit == UNAVAILABLE) {
      gameState = UNAVAILABLE;
    }

    if (gameState == 1) {
      scrollToCursor(enemies[selectedUnit].col, enemies[selectedUnit].row);
      return;
    }

    // With nothing selected, the view falls back to side 0's first tower, or to enemies[path[0]]
    // if side 0 has no towers.
    if (needsRedraw) {
      if (unitCounts[0] > 0) {
        scrollToCursor(units[unitOrder[0][0]].col, units[unitOrder[0][0]].row);
        return;
      }
      scrollToCursor(enemies[path[0]].col, enemies[path[0]].row);
    }
  }

  public void loadSmallImages() {
    this.offscreenCursorImage = this.loadImage("sz", 0);
    this.smallIconImage = this.loadImage("sz", 1);
    this.unknownTownImage = this.loadImage("sz", 2);
    this.invalidTownMark = this.loadImage("sz", 3);
    this.normalButtonImage = this.loadImage("qq", 3);
    this.arrowImage = this.loadImage("qq", 0);
    this.buttonImage = this.loadImage("qq", 2);
  }

  //png 图片路径加载
  public void loadImageSet(int i_imgId) {
    switch (i_imgId) {
      case 0:
        this.offscreenCursorImage = null;
        this.smallIconImage = null;
        this.unknownTownImage = null;
        this.wuFrame6Image = null;
        this.wuFrame2Image = null;
        this.wuFrame7Image = null;
        this.wuFrame3Image = null;
        this.wuFrame1Image = null;
        this.wuFrame5Image = null;
        this.wuFrame0Image = null;
        this.qqFrame1Image = null;
        this.wuFrame10Image = null;
        this.wuFrame9Image = null;
        this.toolbarInfoImage = null;
        this.turnFlagImage = null;
        // Every frame reference is dropped before collection is requested, so the old images can
        // be freed before the next one loads.
        System.gc();
        this.turnFlagImage = this.loadImage(this.imageKeys[1], 8);
        return;
      case 1:
        // Cases 1 and 5 to 12 take the file key from imageKeys at the same index. Reordering that
        // array changes which set each case loads.
        this.toolbarInfoImage = this.loadImage(this.imageKeys[i_imgId], 4);
        return;
      case 2:
        this.wuFrame9Image = this.loadImage(this.imageKeys[1], 9);
        return;
      case 3:
        this.wuFrame10Image = this.loadImage(this.imageKeys[1], 10);
        return;
      case 4:
        ++this.animTick;
        return;
      case 5:
        this.qqFrame1Image = this.loadImage(this.imageKeys[i_imgId], 1);
        return;
      case 6:
        this.wuFrame0Image = this.loadImage(this.imageKeys[i_imgId], 0);
        return;
      case 7:
        this.wuFrame5Image = this.loadImage(this.imageKeys[i_imgId], 5);
        return;
      case 8:
        this.wuFrame1Image = this.loadImage(this.imageKeys[i_imgId], 1);
        return;
      case 9:
        this.wuFrame3Image = this.loadImage(this.imageKeys[i_imgId], 3);
        return;
      case 10:
        this.wuFrame7Image = this.loadImage(this.imageKeys[i_imgId], 7);
        return;
      case 11:
        this.wuFrame2Image = this.loadImage(this.imageKeys[i_imgId], 2);
        return;
      case 12:
        this.wuFrame6Image = this.loadImage(this.imageKeys[i_imgId], 6);
        return;
      case 13:
        this.gateImages = new Image[2];
        loopIndex = 0;
        while (loopIndex < 2) {
          this.gateImages[loopIndex] = this.loadImage("bk", 0 + loopIndex);
          ++loopIndex;
        }
        break;
      case 14:
        this.cannonImages = new Image[3];
        loopIndex = 0;
        while (loopIndex < 3) {
          this.cannonImages[loopIndex] = this.loadImage("bk", 2 + loopIndex);
          ++loopIndex;
        }
        break;
      case 15:
        this.images = new Image[5];
        loopIndex = 0;
        while (loopIndex < 5) {
          this.images[loopIndex] = this.loadImage("bk", 5 + loopIndex);
          ++loopIndex;
        }
        break;
      case 16:
        rowHeight = 2 + Math.max(7, lineHeight);
        // This reads images[0], so case 15 must have run first. rowHeight is at least 9; with
        // lineHeight 12 it is 14.
        cellHeight = Math.max(this.images[0].getHeight(), lineHeight);
        ++this.animTick;
        break;
      default:
        break;
    }
  }

  //绘制文字函数
  public void drawText(Graphics g_screen, String s_text, int x, int y, int i_anchor) {
    g_screen.setColor(this.textColor);
    // Anchor 3 makes y the vertical centre: the text is drawn top and horizontally centred (0x11),
    // half a line higher.
    if (i_anchor == 3) {
      g_screen.drawString(s_text, x, y - lineHeight / 2, 0x11);
    } else {
      g_screen.drawString(s_text, x, y, i_anchor);
    }
  }

  /**
   * 加载地图和动画数据
   */
  public void loadMapData() {
    byte[] buffer = new byte[1200];
    try {
      InputStream stream = this.getClass().getResourceAsStream("/" + this.resourceNames[this.flagIndex] + ".dat");
      // Any exception here is swallowed and the buffer stays zero-filled. mapWidth and mapHeight
      // then become 0, and the tile loops do nothing.
      stream.read(buffer);
      stream.close();
    } catch (Exception e) {
    }

    //读地图尺寸和tile数据
    this.mapWidth = buffer[0];
    this.mapHeight = buffer[1];

    for (loopIndex2 = 0; loopIndex2 < this.mapWidth; ++loopIndex2) {
      for (colIndex = 0; colIndex < this.mapHeight; ++colIndex) {
        // Tiles start at byte 6 and are stored row by row, at index col + row * mapWidth. Each raw
        // byte is mapped through mapData. Bytes 2 to 5 are not read here.
        this.cityMapA[loopIndex2][colIndex] = this.mapData[buffer[6 + loopIndex2 + colIndex * this.mapWidth]];
      }
    }

    //动画数据
    for (loopIndex2 = 0; loopIndex2 < 8; ++loopIndex2) {
      for (colIndex = 0; colIndex < 3; ++colIndex) {
        // Eight 3-byte records follow the tiles. A 10 x 8 map has its tiles at bytes 6..85 and
        // these records at 86..109.
        this.animationData[loopIndex2][colIndex] = buffer[6 + this.mapWidth * this.mapHeight + loopIndex2 * 3 + colIndex];
      }
    }

    this.buildPathTable((short) 8);
    Object stream = null;
  }

  //金钱初始，创建玩家
  public void resetWave() {
    this.gold = -4000;

    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      this.playerGold[loopIndex2] = this.classTable[levelIndex][1];
      ++loopIndex2;
    }
    this.createPlayers();
  }

  //创建玩家
  public void createPlayers() {
    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      this.players[loopIndex2] = new Side(this);
      this.players[loopIndex2].index = (byte) loopIndex2;
      this.players[loopIndex2].status = 1;
      this.players[loopIndex2].targetId = (byte) UNAVAILABLE;
      this.players[loopIndex2].score = 0;
      this.players[loopIndex2].alive = true;
      this.players[loopIndex2].focusCol = (int) UNAVAILABLE;
      this.players[loopIndex2].focusRow = (int) UNAVAILABLE;
      this.players[loopIndex2].spending = 0;
      this.players[loopIndex2].attackShare = 0;
      this.players[loopIndex2].defenseShare = 5;
      this.players[loopIndex2].otherShare = 5;
      this.players[loopIndex2].turnCount = 0;
      this.players[loopIndex2].techOwned = new boolean[14];
      this.players[loopIndex2].techHolder = new short[14];
      colIndex = 0;
      while (colIndex < 14) {
        this.players[loopIndex2].techOwned[colIndex] = false;
        this.players[loopIndex2].techHolder[colIndex] = UNAVAILABLE;
        ++colIndex;
      }
      ++loopIndex2;
    }
  }

  public void clearCellGrid() {
    loopIndex2 = 0;
    while (loopIndex2 < this.mapWidth) {
      colIndex = 0;
      while (colIndex < this.mapHeight) {
        this.cellFlags[loopIndex2][colIndex] = 0;
        // -128 means no owner. getCellValue also returns -128 for rows off the map.
        this.cellValues[loopIndex2][colIndex] = -128;
        ++colIndex;
      }
      ++loopIndex2;
    }
  }

  public void scatterObstacles() {
    cellSize = 0;
    // Random cells are drawn until 20 new flag-2048 cells are placed. Cells with tile cost 16 or
    // 3, cells with flag 64 and cells already flagged are skipped. The map needs at least 20
    // eligible cells, or this loop never ends.
    while (cellSize < 20) {
      barWidth = this.randomInt(this.mapWidth);
      slotIndex = this.randomInt(this.mapHeight);
      lastTile = this.getTileCost(barWidth, slotIndex);
      if (lastTile != 16 && lastTile != 3) {
        if (this.hasCellFlag(64, barWidth, slotIndex)) {
        } else {
          if (this.hasCellFlag(2048, barWidth, slotIndex)) {
          } else {
            this.setCellFlag(2048, barWidth, slotIndex);
            ++cellSize;
          }
        }
      }
    }
  }

  public int wrapColumn(int column) {
    // Columns wrap horizontally: with width 40, -1 maps to 39 and 40 maps to 0. This holds only
    // for -mapWidth <= column < 2 * mapWidth. Rows never wrap, and the cell helpers below ignore
    // rows outside the map.
    return (column + this.mapWidth) % this.mapWidth;
  }

  public void setCellFlag(int flags, int col, int row) {
    col = this.wrapColumn(col);
    if (row < 0 || row >= this.mapHeight) {
    } else {
      this.cellFlags[col][row] |= flags;
    }
  }

  public boolean hasCellFlag(int flags, int col, int row) {
    col = this.wrapColumn(col);
    if (row < 0 || row >= this.mapHeight) {
      return false;
    } else {
      // This is true if any one of the given bits is set, not only if all of them are.
      if ((this.cellFlags[col][row] & flags) != 0) {
        return true;
      }

      return false;
    }
  }

  public void clearCellFlag(int flags, int col, int row) {
    col = this.wrapColumn(col);
    if (row < 0 || row >= this.mapHeight) {
    } else {
      this.cellFlags[col][row] &= ~flags;
    }
  }

  //随机分配各方的起始位置
  public void buildSlotPlan() {
    cellSize = 0;
    slotPlan = new short[this.sideCount][4];

    loopIndex2 = 0;
    while (loopIndex2 < this.sideCount) {
      // -128 in column 0 marks a side that has no start yet. The table's column 0 values are all
      // 9, so the two cannot clash.
      slotPlan[loopIndex2][0] = -128;
      ++loopIndex2;
    }
    // Random sides are drawn until an unassigned one turns up. The k-th start row of this map,
    // initialTable[flagIndex * 5 + k], therefore goes to a random side. sideCount must be at most
    // 5, the number of rows per map.
    while (cellSize < this.sideCount) {
      lastTile = randomInt(this.sideCount);
      if (slotPlan[this.lastTile][0] == (int) -128) {
        loopIndex2 = 0;
        while (loopIndex2 < 4) {
          slotPlan[this.lastTile][loopIndex2] = this.initialTable[this.flagIndex * 5 + cellSize][loopIndex2];
          ++loopIndex2;
        }
        ++cellSize;
      }
    }
  }

  public void initEnemyPool() {
    this.resetBattle();

    loopIndex2 = 0;
    while (loopIndex2 < 150) {
      this.enemies[loopIndex2] = new Enemy(this);
      ++loopIndex2;
    }
    this.buildSlotPlan();

    loopIndex2 = 0;
    while (loopIndex2 < this.sideCount) {
      this.lastTile = this.spawnEnemy((byte) this.slotPlan[loopIndex2][0], (byte) loopIndex2, this.slotPlan[loopIndex2][2], this.slotPlan[loopIndex2][3]);
      this.enemies[this.lastTile].targetCol = this.slotPlan[loopIndex2][2];
      this.enemies[this.lastTile].targetRow = this.slotPlan[loopIndex2][3];
      this.enemies[this.lastTile].orderState = 0;
      // Each side starts with one founder at its start cell, and the founder's target is that same
      // cell.
      this.enemies[this.lastTile].founder = true;
      ++loopIndex2;
    }
  }

  //移除单位并清理其所在格的标记
  public void removeEnemy(int enemyIndex) {
    this.removeFromSlot(enemyIndex);
    this.enemies[enemyIndex].alive = false;
    this.enemies[enemyIndex].canAct = false;
    this.enemies[enemyIndex].hitPoints = 0;
    this.enemies[enemyIndex].canAct = false;
    // Losing one of side 0's units clears gameState.
    if (this.enemies[enemyIndex].side == 0) {
      gameState = UNAVAILABLE;
    }
    // checkSides reruns once both counts for this side reach zero.
    if (counts[this.enemies[enemyIndex].side] == 0 && this.unitCounts[this.enemies[enemyIndex].side] == 0) {
      this.checkSides();
    }
    int remaining;
    // The count is taken after the unit is marked dead. So 0 means the cell is now empty (drop
    // flag 64), and 1 means it no longer holds several units (drop flag 128). This matches how
    // spawnEnemy sets the two flags.
    if ((remaining = collectUnitsAt(this.enemies[enemyIndex].col, this.enemies[enemyIndex].row)) == 0) {
      this.clearCellFlag(64, this.enemies[enemyIndex].col, this.enemies[enemyIndex].row);
    }
    if (remaining == 1) {
      this.clearCellFlag(128, this.enemies[enemyIndex].col, this.enemies[enemyIndex].row);
    }
    int armyIndex;
    int memberIndex;
    if ((armyIndex = this.findArmyOf(enemyIndex)) != -128
            && (memberIndex = this.indexInArmy(armyIndex, enemyIndex)) != -128) {
      // The slot is left as a hole marked UNAVAILABLE in both arrays, and other members keep their
      // positions.
      units[armyIndex].memberIds[memberIndex] = UNAVAILABLE;
      units[armyIndex].memberSlots[memberIndex] = UNAVAILABLE;
    }
  }

  public void removeTower(int unitIndex) {
    lastTile = (int) -1;
    short desiredOwner = units[unitIndex].owner;
    for (int v10 = 0; v10 < 30; ++v10) {
      if (unitOrder[desiredOwner][v10] == unitIndex) {
        lastTile = v10;
        unitOrder[desiredOwner][v10] = (int) UNAVAILABLE;
        break;
      }
    }
    if (lastTile >= 0) {
      // Later entries shift left so the owner's list stays contiguous, with UNAVAILABLE after the
      // last tower. unitCounts tracks the list's length.
      for (int en = lastTile; en < 30 && unitOrder[desiredOwner][en + 1] != -127; ++en) {
        unitOrder[desiredOwner][en] = unitOrder[desiredOwner][en + 1];
        unitOrder[desiredOwner][en + 1] = (int) UNAVAILABLE;
      }
      --unitCounts[desiredOwner];
    }
    this.clearCellFlag(32, units[unitIndex].col, units[unitIndex].row);
    for (int v10 = 0; v10 < 10; ++v10) {
      lastTile = units[unitIndex].memberIds[v10];
      if (lastTile != (int) -127) {
        this.removeEnemy(lastTile);
      }
      units[unitIndex].memberIds[v10] = (int) UNAVAILABLE;
    }
    for (int v10 = 0; v10 < 14; ++v10) {
      // Tech held by this tower is released and marked as unowned.
      if (players[desiredOwner].techHolder[v10] == unitIndex) {
        players[desiredOwner].techOwned[v10] = false;
        players[desiredOwner].techHolder[v10] = (int) UNAVAILABLE;
      }
    }
    if (players[desiredOwner].focusCol == units[unitIndex].col &&
            players[desiredOwner].focusRow == units[unitIndex].row) {
      this.refundUnit(unitIndex, 0xA);
    }
    // Reset comes last because the steps above still read this tower's position, members and
    // index.
    this.resetTower(unitIndex);
    if (counts[desiredOwner] == 0 && unitCounts[desiredOwner] == 0) {
      this.checkSides();
    }
  }

  public int spawnEnemy(byte unitType, byte side, short col, short row) {
    int enemyCellIndex;

    //寻找一个空位
    enemyCellIndex = 0;
    // The first free slot wins. With all 150 alive, the call returns UNAVAILABLE and changes
    // nothing.
    while (enemyCellIndex < 150 && enemies[enemyCellIndex].alive) {
      ++enemyCellIndex;
    }
    if (enemyCellIndex == 150) {
      enemyCellIndex = (int) UNAVAILABLE;
    }

    if (enemyCellIndex != (int) UNAVAILABLE) {
      enemies[enemyCellIndex].type = unitType;
      enemies[enemyCellIndex].side = side;
      enemies[enemyCellIndex].col = col;
      enemies[enemyCellIndex].row = row;

      // Flag 64 marks a cell holding a unit, and a second unit on it adds flag 128.
      if (hasCellFlag(64, col, row)) {
        setCellFlag(128, (int) col, (int) row);
      } else {
        setCellFlag(64, (int) col, (int) row);
      }

      enemies[enemyCellIndex].fresh = true;
      enemies[enemyCellIndex].alive = true;
      enemies[enemyCellIndex].moveCount = 0;
      enemies[enemyCellIndex].canAct = true;
      enemies[enemyCellIndex].hitPoints = (short) unitStats[unitType][2];
      // Hit points are three times the type's stat 2.
      enemies[enemyCellIndex].hitPoints *= 3; //血量
      enemies[enemyCellIndex].turnCounter = 0;
      enemies[enemyCellIndex].targetCol = -128;
      enemies[enemyCellIndex].targetRow = -128;
      enemies[enemyCellIndex].orderState = -128;

      if (side == 0) {
        revealAround(1, (int) col, (int) row);
      }
      addToSlot(enemyCellIndex);
      needsRedraw = false;
    }

    return enemyCellIndex;
  }

  public void clearSlots() {
    for (int v3 = 0; v3 < 10; ++v3) {
      this.cellIds[v3] = -127;
    }
  }

  public void createTowers() {
    loopIndex2 = 0;
    while (loopIndex2 < 30) {
      this.units[loopIndex2] = new Unit(this);
      this.resetTower(loopIndex2);
      ++loopIndex2;
    }
  }

  public void resetTower(int unitIndex) {
    this.units[unitIndex].col = 0;
    this.units[unitIndex].row = 0;
    this.units[unitIndex].active = false;
    this.units[unitIndex].storedAmount = 0;
    this.units[unitIndex].usedAmount = 0;
    this.units[unitIndex].level = 0;
    this.units[unitIndex].turnCount = 0;
    this.units[unitIndex].progress = 0;
    this.units[unitIndex].attack = 0;
    this.units[unitIndex].defense = 0;
    this.units[unitIndex].output = 0;
    this.units[unitIndex].growth = 0;
    this.units[unitIndex].value = 0;
    this.units[unitIndex].experience = 0;
    this.units[unitIndex].reserve = 0;
    this.units[unitIndex].lossCount = 0;
    this.units[unitIndex].range = 6;
    this.units[unitIndex].upgrades = new boolean[13];
    this.units[unitIndex].memberIds = new short[10];
    this.units[unitIndex].memberSlots = new short[10];
    this.units[unitIndex].target = -128;
    this.units[unitIndex].busy = false;

    colIndex = 0;
    while (colIndex < 13) {
      this.units[unitIndex].upgrades[colIndex] = false;
      ++colIndex;
    }
    colIndex = 0;
    while (colIndex < 10) {
      this.units[unitIndex].memberIds[colIndex] = UNAVAILABLE;
      this.units[unitIndex].memberSlots[colIndex] = UNAVAILABLE;
      ++colIndex;
    }
    this.units[unitIndex].marked = false;
  }

  public void resetQueues() {
    loopIndex2 = 0;
    while (loopIndex2 < 5) {
      colIndex = 0;
      while (colIndex < 10) {
        this.unitTypes[loopIndex2][colIndex] = -128;
        ++colIndex;
      }
      colIndex = 0;
      while (colIndex < 28) {
        this.altIds[loopIndex2][colIndex] = -128;
        ++colIndex;
      }
      this.extraCounts[loopIndex2] = 0;
      this.buildListSize[loopIndex2] = 0;
      ++loopIndex2;
    }
  }

  public byte getCellValue(int i_posX, int i_posY) {
    i_posX = this.wrapColumn(i_posX);
    if (i_posY < 0 || i_posY >= this.mapHeight) {
      return -128;
    }

    return this.cellValues[i_posX][i_posY];
  }

  public void setCellValue(short value, int x, int y) {
    x = this.wrapColumn(x);
    if (y < 0 || y >= this.mapHeight) {
      return;
    }

    this.cellValues[x][y] = (byte) value;
  }

  public void recalcTowerStats(int towerId) {
    this.units[towerId].attack = 0;
    this.units[towerId].defense = 0;
    this.units[towerId].output = 0;
    for (int dx = 0; dx < 5; ++dx) {
      for (int dy = 0; dy < 5; ++dy) {
        // 跳过5x5区域的四个角
        if ((dx == 0 || dx == 4) && (dy == 0 || dy == 4)) {
          continue;
        }

        if (this.getCellValue(this.units[towerId].col - 2 + dx, this.units[towerId].row - 2 + dy) != towerId) {
          continue;
        }

        if (!this.hasCellFlag(256, this.units[towerId].col - 2 + dx, this.units[towerId].row - 2 + dy)) {
          continue;
        }

        this.computeCombat(dx + this.units[towerId].col - 2, dy + this.units[towerId].row - 2, towerId);
        this.units[towerId].attack += this.cellAttack;
        this.units[towerId].defense += this.blueCount;
        this.units[towerId].output += this.accuracy;
      }
    }

    // Shares are in tenths. With output 7, attackShare 0 and defenseShare 5, attackStat is 0 and
    // defenseStat is 350 / 100 = 3. moveStat keeps the truncated remainder, 4.
    this.attackStat = this.units[0].output * 10 * this.players[0].attackShare / 100;
    this.defenseStat = this.units[0].output * 10 * this.players[0].defenseShare / 100;
    this.moveStat = this.units[0].output - this.attackStat - this.defenseStat;
  }

  public String formatPlaceholder(String i_originalText, String i_value) {
    this.currentText = null;
    // The first %...% pair and its contents are replaced by i_value, so "Gold %n% left" with "50"
    // gives "Gold 50 left". With a null value only the two % signs are removed, giving "Gold n
    // left". The text must contain a %, and the null case also needs a closing one, or substring
    // throws.
    int percentIndex = i_originalText.indexOf("%");
    if (i_value == null) {
      if (percentIndex == 0) {
        int closingIndex = i_originalText.indexOf("%", percentIndex + 1);
        this.currentText = new StringBuffer().append(i_originalText.substring(percentIndex + 1, closingIndex)).append(i_originalText.substring(closingIndex + 1)).toString();
      } else {
        StringBuffer prefix = new StringBuffer().append(i_originalText.substring(0, percentIndex));
        int closingIndex = i_originalText.indexOf("%", percentIndex + 1);
        this.currentText = prefix.append(i_originalText.substring(percentIndex + 1, closingIndex)).append(i_originalText.substring(closingIndex + 1)).toString();
      }
      return this.currentText;
    }

    if (percentIndex == 0) {
      this.currentText = new StringBuffer().append(i_value).append(i_originalText.substring(i_originalText.indexOf("%", percentIndex + 1) + 1)).toString();
    } else {
      this.currentText = i_originalText.substring(0, percentIndex);
      this.currentText = new StringBuffer().append(this.currentText).append(i_value).append(i_originalText.substring(i_originalText.indexOf("%", percentIndex + 1) + 1)).toString();
    }
    return this.currentText;
  }

  public void showTitle(int i_value) {
    this.delay = this.wrapText(new StringBuffer().append(this.message).append(" &").toString(), true, 136);
    this.savedTitle = this.message;
    this.message = null;
    if (this.alertsEnabled) {
      this.alerted = true;
    }
    if (i_value != -1) {
      // -1 leaves the screen unchanged; other values select screen 33 + i_value.
      setScreen(33 + i_value);
    }
  }

  public void enqueueItem(int i_queueNumber, int i_item) {
    // A negative queue number is ignored entirely.
    if (i_queueNumber < 0) {
      return;
    }

    this.queueTimer = 0;
    // The score is counted before the bound check. So scores keeps growing past 9 while items
    // after the tenth are dropped, and queueTimer is reset even then.
    ++this.scores[i_queueNumber];
    if (this.scores[i_queueNumber] >= 10) {
      return;
    }

    this.grid[i_queueNumber][this.scores[i_queueNumber]] = i_item;
  }
}
