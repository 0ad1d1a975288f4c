import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas implements Runnable {
    public Image backBuffer;
    public Image[] tileImages;
    public short[] stackUnits;
    public static int selectedAction;
    public static int activeUnit;
    public boolean actionPending;
    public boolean busy;
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY = 0;
    public int gameState;
    public int nextState;
    public int phase;
    public int maxCities;
    public int[] gold;
    public int[] colors;
    public int[][] grid;
    public byte[][] unitStats;
    public String[] labels;
    public String[][] cityNames;
    public byte[][] terrainStats;
    public byte[] terrainCodes;
    public byte[][] irrigationChanges;
    public byte[][] mineChanges;
    public byte[][] irrigationTerrains;
    public byte[][] mineTerrains;
    public String[] menuItems;
    public int timer;
    public String[] techNames;
    public boolean[][] visibility;
    public byte[][] regions;
    public byte[][] unitActions = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[][] cityMap;
    public int cursorScreenX;
    public int cursorScreenY;
    public int cursorX;
    public int cursorY;
    public Unit[] units;
    public City[] cities;
    public Player[] players;
    public String[] messages;
    public int[] offsets;
    public boolean noUnitsLeft;
    public byte[][] tiles;
    public int[] cityCount;
    public int[][] playerCities;
    public String message;
    public int selectedItem = -1;
    public int hoveredItem = -1;
    public short keyDirection;
    public boolean hasMovableUnit;
    public boolean attackPending;
    public int targetUnit;
    public boolean gotoMode;
    public int screenWidth;
    public int screenHeight;
    public byte[] buffer;
    public int year;
    public int tempIndex;
    public int tempValue;
    public String cityName;
    public int tileSize = 32;
    public int[] keyCodes;
    public boolean needsRedraw = false;
    public RecordStore recordStore;
    private int currentSound = -1;
    public byte[] codes = {22, 1, 21, 21};
    public static short[] unitOrder;
    public static int[] unitOrderCount;
    public static int orderCursor;
    public boolean initialized = false;

    // Finds the next idle unit of the player before the given one in the unit order.
    public int findNextUnit(int unit, boolean updateState) {
        int index = -127;
        // Once noUnitsLeft is set, every call returns -127 until the flag is cleared.
        if (noUnitsLeft) {
            if (updateState) {
                setState(3, 0);
            }
            return -127;
        }
        for (int k = 0; k < unitOrderCount[0]; k++) {
            if (unitOrder[k] == unit) {
                index = k;
                break;
            }
        }
        // A unit missing from the order while gameState is 36 to 39 returns -127 without setting
        // noUnitsLeft. In any other state it ends the player's moves.
        if (index == -127) {
            if (gameState >= 36 && gameState <= 39) {
                return -127;
            }
            selectedAction = -127;
            noUnitsLeft = true;
            if (updateState) {
                setState(3, 0);
            }
            return -127;
        }
        // Walks backward from the unit's position. It stops on the first earlier unit that has
        // task 0, owner 0, is alive and is ready, or at index 0.
        while (index > 0) {
            index--;
            tempIndex = unitOrder[index];
            if (units[tempIndex].task == 0 && units[tempIndex].owner == 0 && units[tempIndex].alive && units[tempIndex].ready) {
                break;
            }
        }
        // Index 0 can mean either a match at slot 0 or a backward scan that ran out, so slot 0 is
        // tested again here.
        if (index == 0) {
            tempIndex = unitOrder[index];
            if (units[tempIndex].task != 0 || !units[tempIndex].alive || !units[tempIndex].ready) {
                do {
                    index++;
                    // The forward scan runs from slot 0 and stops at the first idle, living, ready
                    // unit or when index reaches unitOrderCount[0]. Unlike the backward scan, it
                    // does not test the owner.
                    tempIndex = unitOrder[index];
                } while ((index >= unitOrderCount[0] || units[tempIndex].task != 0 || !units[tempIndex].alive || !units[tempIndex].ready) && index < unitOrderCount[0]);
            }
        }
        // An index equal to the count means no candidate was found, so the player has nothing left
        // to move.
        if (index == unitOrderCount[0]) {
            hasMovableUnit = false;
            selectedAction = -127;
            noUnitsLeft = true;
            if (updateState) {
                setState(3, 0);
            }
        } else if (updateState) {
            if (selectedAction == 1 && !actionPending && !gotoMode) {
                setState(4, 14);
            } else {
                setState(4, 0);
            }
        }
        // -128 marks an empty slot in unitOrder and is reported to callers as -127.
        if (unitOrder[index] == -128) {
            return -127;
        }
        return unitOrder[index];
    }

    // Looks for an enemy unit on the tile the active unit is moving onto.
    public void checkAttack() {
        int x = units[activeUnit].x;
        int y = units[activeUnit].y;
        // keyDirection bits: 8 is x-1, 4 is x+1, 2 is y-1, 1 is y+1. When both are set, 8 beats 4
        // and 2 beats 1.
        if ((keyDirection & 8) != 0) {
            x--;
        } else if ((keyDirection & 4) != 0) {
            x++;
        }
        if ((keyDirection & 2) != 0) {
            y--;
        } else if ((keyDirection & 1) != 0) {
            y++;
        }
        // Units are scanned only when the target tile has flag 64. The first living unit of
        // another owner becomes the target.
        if (hasTileFlag(64, x, y)) {
            for (int k = 0; k < 150; k++) {
                if (units[k].alive && x == units[k].x && y == units[k].y && units[k].owner != units[activeUnit].owner) {
                    targetUnit = k;
                    attackPending = true;
                    if (attackPending && units[targetUnit].owner == 0) {
                        centerView(units[activeUnit].x, units[activeUnit].y);
                        return;
                    }
                    return;
                }
            }
            return;
        }
    }

    // Returns true when the active unit wins against the target unit.
    public boolean resolveCombat() {
        int[] strength = new int[2];
        // Strengths are scaled by 1024 so the 3/2 and percentage bonuses keep their fractions
        // until the final division. Example: defence 2 gives 2048, a veteran gets 3072, and a
        // terrain value of 5 adds 50% for 4608, which divides back to 4.
        strength[0] = unitStats[units[activeUnit].type][0] * 1024;
        if (units[activeUnit].veteran) {
            strength[0] = strength[0] * 3 / 2;
        }
        strength[1] = unitStats[units[targetUnit].type][1] * 1024;
        if (units[targetUnit].veteran) {
            strength[1] = strength[1] * 3 / 2;
        }
        int terrain = terrainAt(units[targetUnit].x, units[targetUnit].y);
        strength[1] += strength[1] * terrainStats[terrain][4] * 10 / 100;
        // Building 4 in a city triples defence only against attackers other than types 0 and 1.
        // The flag 4 doubling and the task 12 bonus apply only against types 0 and 1, and never
        // both at once.
        if (units[activeUnit].type != 1 && units[activeUnit].type != 0) {
            if (hasTileFlag(32, units[targetUnit].x, units[targetUnit].y) && cityHasBuilding(cityAt(units[targetUnit].x, units[targetUnit].y), 4)) {
                strength[1] *= 3;
            }
        } else if (hasTileFlag(4, units[targetUnit].x, units[targetUnit].y)) {
            strength[1] <<= 1;
        } else if (units[targetUnit].task == 12) {
            strength[1] = strength[1] * 3 / 2;
        }
        // The truncation here turns a strength below 1 into 0.
        strength[0] /= 1024;
        strength[1] /= 1024;
        // The attacker wins when the draw over the combined strengths falls below its own
        // strength, so the odds follow the ratio of attack to total.
        if (random(strength[0] + strength[1]) < strength[0]) {
            return true;
        }
        return false;
    }

    /**
     * Adds 50 gold to the active unit's owner. Only player 0 gets message 4.
     */
    public void grantReward() {
        gold[units[activeUnit].owner] += 50;
        if (units[activeUnit].owner == 0) {
            nextState = 14;
            message = messages[4];
            showMessage(0);
        }
    }

    // Fills stackUnits with up to ten living units on the tile and returns their count.
    public int collectUnitsAt(int x, int y) {
        // Without flag 64 this returns 0 and leaves stackUnits as it was.
        if (!hasTileFlag(64, x, y)) {
            return 0;
        }
        clearStack();
        int count = 0;
        for (int k = 0; k < 150; k++) {
            if (x == units[k].x && y == units[k].y && units[k].alive) {
                stackUnits[count] = (short) k;
                // Stops at ten entries.
                if (++count >= 10) {
                    return count;
                }
            }
        }
        return count;
    }

    // Moves the cursor to the tile and scrolls the view when it leaves the visible area.
    public void centerView(int x, int y) {
        // tempIndex is shared scratch and is overwritten here.
        tempIndex = 0;
        // Vertical scrolling happens only while cursorY lies between -3 and mapHeight. The cursor
        // goes to screen row 6 and scrollY is clamped into -2..mapHeight-12. Example: mapHeight 50
        // and y 48 give 42, clamped to 38.
        if (this.cursorY > -3 && this.cursorY < mapHeight) {
            tempIndex = mapHeight / 12;
            this.cursorY = y;
            if (y < scrollY + 2 || y > scrollY + 9 || y < 2 || y > tempIndex * 12 - 2) {
                cursorScreenY = 6;
                scrollY = y - 6;
                if (scrollY < -2) {
                    while (scrollY < -2) {
                        scrollY++;
                    }
                }
                if (scrollY + 12 > mapHeight) {
                    while (scrollY + 12 > mapHeight) {
                        scrollY--;
                    }
                }
                needsRedraw = true;
            }
        }
        tempIndex = mapWidth / 11;
        int column = wrapX(x);
        cursorX = column;
        // The view is 11 columns wide. Bounds are taken modulo mapWidth so a wrapped view still
        // compares correctly, and re-centring puts the cursor on screen column 5.
        if (column < (scrollX + 2) % mapWidth || column > (scrollX + 8) % mapWidth || column < 2 || column > (tempIndex * 11 - 2) % mapWidth) {
            cursorScreenX = 5;
            scrollX = wrapX(column - 5);
            needsRedraw = true;
        }
    }

    public int cityAt(int x, int y) {
        if (!hasTileFlag(32, x, y)) {
            return -127;
        }
        return cityMap[x][y];
    }

    /**
     * Scans all 30 cities and 10 support slots each. Returns -128 when no city supports the unit.
     */
    public int findHomeCity(int unit) {
        for (int city = 0; city < 30; city++) {
            for (int slot = 0; slot < 10; slot++) {
                if (cities[city].supportedUnits[slot] == unit) {
                    return city;
                }
            }
        }
        return -128;
    }

    public int findUnitSlot(int city, int unit) {
        for (int slot = 0; slot < 10; slot++) {
            if (cities[city].supportedUnits[slot] == unit) {
                return slot;
            }
        }
        return -128;
    }

    /**
     * -127 marks an empty support slot. findHomeCity and findUnitSlot use -128 for "not found", so
     * callers must compare against the matching value.
     */
    public int findFreeSlot(int city) {
        for (int slot = 0; slot < 10; slot++) {
            if (cities[city].supportedUnits[slot] == -127) {
                return slot;
            }
        }
        return -127;
    }

    public int getUnitAction(int type, int index) {
        return unitActions[actionListFor(type)][index];
    }

    /**
     * Type 9 uses the ten-entry action list and every other type the four-entry one, so the index
     * passed to getUnitAction must stay below 10 or 4.
     */
    public byte actionListFor(int type) {
        if (type == 9) {
            return 0;
        }
        return 1;
    }

    public void performAction(int action) {
        int found = 0;
        actionPending = false;
        byte owner = units[activeUnit].owner;
        switch (action) {
            case 0:
                // Found a city on the unit's tile.
                if (!hasTileFlag(32, units[activeUnit].x, units[activeUnit].y)) {
                    // The limit counts only this owner's cities.
                    if (cityCount[owner] >= maxCities) {
                        if (owner == 0) {
                            nextState = 14;
                            message = messages[15];
                            showMessage(1);
                        }
                        return;
                    }
                    int city = -127;
                    // Takes the first inactive slot of the 30 cities. If all are active, nothing
                    // happens.
                    for (int k = 0; k < 30; k++) {
                        if (!cities[k].active) {
                            city = k;
                            break;
                        }
                    }
                    if (city != -127) {
                        setTileFlag(32, (int) units[activeUnit].x, (int) units[activeUnit].y);
                        // cityCount[owner] serves as the next free position in playerCities, so
                        // the increment further down must stay after this write.
                        playerCities[owner][cityCount[owner]] = city;
                        cities[city].civ = players[owner].civ;
                        // Names cycle through ten per civ, and every further ten adds a suffix
                        // that is shown one higher. Example: citiesFounded 22 gives name index 2
                        // and suffix 2, displayed as the name followed by 3.
                        cities[city].nameIndex = (byte) (players[owner].citiesFounded % 10);
                        cities[city].nameSuffix = 0;
                        if (players[owner].citiesFounded >= 10) {
                            cities[city].nameSuffix = (byte) (players[owner].citiesFounded / 10);
                        }
                        players[owner].citiesFounded++;
                        cities[city].x = units[activeUnit].x;
                        cities[city].y = units[activeUnit].y;
                        cities[city].owner = (short) owner;
                        cities[city].active = true;
                        cities[city].rating = (byte) rateCity(city);
                        cityName = cityNames[cities[city].civ][cities[city].nameIndex];
                        if (cities[city].nameSuffix > 0) {
                            cityName = new StringBuffer().append(cityName).append(cities[city].nameSuffix + 1).toString();
                        }
                        if (cityCount[owner] == 0) {
                            // Only a player's first city gets building 10 and becomes the capital.
                            cities[city].buildings[10] = true;
                            players[owner].capitalX = units[activeUnit].x;
                            players[owner].capitalY = units[activeUnit].y;
                        }
                        if (owner == 0) {
                            nextState = 14;
                            // formatText is applied twice to fill two placeholders in turn: first
                            // the city name, then BC or AD with the absolute year.
                            message = formatText(messages[5], cityName);
                            message = formatText(message, new StringBuffer().append(year < 0 ? "BC" : "AD").append(" ").append(Math.abs(year))
                                    .toString());
                            showMessage(0);
                        }
                        cityCount[owner]++;
                        setTileFlag(256, (int) cities[city].x, (int) cities[city].y);
                        setTileCity((short) city, (int) cities[city].x, (int) cities[city].y);
                        // findFreeTile returns an index into the 5x5 area centred on the city, or
                        // -127. Index 13 gives column x+1 (13%5 minus 2) and row y (13/5 minus 2).
                        int tile = findFreeTile(city);
                        cities[city].workedTiles = 1;
                        // With no workable tile, the first citizen becomes an entertainer.
                        if (tile == -127) {
                            cities[city].workedTiles--;
                            cities[city].entertainers++;
                        } else {
                            setTileFlag(256, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                            setTileCity((short) city, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                        }
                        cities[city].size = 1;
                        cities[city].foodStored = 0;
                        cities[city].active = true;
                        // Only a type 9 founder is used up by founding.
                        if (units[activeUnit].type == 9) {
                            removeUnit(activeUnit);
                        }
                        selectedAction = -127;
                        // From here on activeUnit holds the new city's index, not a unit index, so
                        // units[activeUnit] no longer refers to the founder.
                        activeUnit = city;
                        actionPending = false;
                        return;
                    }
                }
                break;
            case 1:
                if (!hasTileFlag(2, units[activeUnit].x, units[activeUnit].y)) {
                    int terrain = terrainAt(units[activeUnit].x, units[activeUnit].y);
                    for (int k = 0; k < 6; k++) {
                        if (irrigationChanges[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0 && !isNearWater(units[activeUnit].x, units[activeUnit].y)) {
                        if (units[activeUnit].owner == 0) {
                            nextState = gameState;
                            message = messages[16];
                            showMessage(1);
                        }
                        return;
                    }
                    // found may already be 1 from the transformation table above, so those
                    // terrains go on as well. irrigationTerrains is read every fifth row.
                    for (int k = 0; k < 10; k++) {
                        if (irrigationTerrains[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count;
                        // If another type 9 on the tile is already on task 1, its remaining turns
                        // are halved and shared with this unit so both finish together (5 left
                        // becomes 2 each). A type 9 on task 2 here blocks the order.
                        if ((count = collectUnitsAt(units[activeUnit].x, units[activeUnit].y)) > 1) {
                            for (int k = 0; k < count; k++) {
                                if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 2) {
                                    return;
                                }
                                if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 1) {
                                    units[activeUnit].task = 1;
                                    units[stackUnits[k]].taskTurns /= 2;
                                    units[activeUnit].taskTurns = units[stackUnits[k]].taskTurns;
                                    finishAction();
                                    return;
                                }
                            }
                        }
                        units[activeUnit].task = 1;
                        units[activeUnit].taskTurns = 5;
                        finishAction();
                        return;
                    }
                }
                break;
            case 2:
                if (!hasTileFlag(1024, units[activeUnit].x, units[activeUnit].y)) {
                    int terrain = terrainAt(units[activeUnit].x, units[activeUnit].y);
                    for (int k = 0; k < 6; k++) {
                        if (mineTerrains[k * 5][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    for (int k = 0; k < 8; k++) {
                        if (mineChanges[k][0] == terrain) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        int count;
                        // This mirrors task 1: a type 9 on task 1 blocks the order, while one on
                        // task 2 splits its remaining turns.
                        if ((count = collectUnitsAt(units[activeUnit].x, units[activeUnit].y)) > 1) {
                            for (int k = 0; k < count; k++) {
                                if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 1) {
                                    return;
                                }
                                if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 2) {
                                    units[activeUnit].task = 2;
                                    units[stackUnits[k]].taskTurns /= 2;
                                    units[activeUnit].taskTurns = units[stackUnits[k]].taskTurns;
                                    finishAction();
                                    return;
                                }
                            }
                        }
                        units[activeUnit].task = 2;
                        units[activeUnit].taskTurns = 5;
                        finishAction();
                        return;
                    }
                }
                break;
            case 3:
                if (!hasTileFlag(16, units[activeUnit].x, units[activeUnit].y)) {
                    int terrain;
                    // Terrains 19 and 20 need tech 3 before flag 16 can be set. Other terrains
                    // need nothing.
                    if ((terrain = terrainAt(units[activeUnit].x, units[activeUnit].y)) != 19 && terrain != 20 || hasTech(units[activeUnit].owner, 3, false)) {
                        int count;
                        if ((count = collectUnitsAt(units[activeUnit].x, units[activeUnit].y)) > 1) {
                            for (int k = 0; k < count; k++) {
                                if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 3) {
                                    units[activeUnit].task = 3;
                                    units[stackUnits[k]].taskTurns /= 2;
                                    units[activeUnit].taskTurns = units[stackUnits[k]].taskTurns;
                                    finishAction();
                                    return;
                                }
                            }
                        }
                        units[activeUnit].task = 3;
                        units[activeUnit].taskTurns = 2;
                        finishAction();
                        return;
                    }
                    if (units[activeUnit].owner == 0) {
                        nextState = gameState;
                        message = messages[20];
                        showMessage(1);
                    }
                    return;
                }
                break;
            case 4:
                // Flag 4 work requires the owner to have tech 9.
                if (!hasTech(units[activeUnit].owner, 9, false)) {
                    nextState = gameState;
                    message = formatText(messages[29], null);
                    message = formatText(message, null);
                    showMessage(1);
                    return;
                }
                if (!hasTileFlag(4, units[activeUnit].x, units[activeUnit].y)) {
                    int count;
                    if ((count = collectUnitsAt(units[activeUnit].x, units[activeUnit].y)) > 1) {
                        for (int k = 0; k < count; k++) {
                            if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 4) {
                                units[activeUnit].task = 4;
                                units[stackUnits[k]].taskTurns /= 2;
                                units[activeUnit].taskTurns = units[stackUnits[k]].taskTurns;
                                finishAction();
                                return;
                            }
                        }
                    }
                    units[activeUnit].task = 4;
                    units[activeUnit].taskTurns = 5;
                    finishAction();
                    return;
                }
                break;
            case 6:
                // Only player 0 enters goto mode. For other owners this case has no effect.
                if (owner == 0) {
                    gotoMode = true;
                    actionPending = false;
                    setState(11, 14);
                    return;
                }
                break;
            case 7:
                if (!hasTileFlag(8, units[activeUnit].x, units[activeUnit].y)) {
                    // Flag 8 can only be added on a tile that already has flag 16.
                    if (!hasTileFlag(16, units[activeUnit].x, units[activeUnit].y)) {
                        nextState = gameState;
                        message = messages[32];
                        showMessage(1);
                        return;
                    }
                    if (!hasTech(0, 33, false)) {
                        nextState = gameState;
                        message = formatText(messages[29], techNames[33]);
                        message = formatText(message, techNames[33]);
                        showMessage(1);
                        return;
                    }
                    int count;
                    if ((count = collectUnitsAt(units[activeUnit].x, units[activeUnit].y)) > 1) {
                        for (int k = 0; k < count; k++) {
                            if (units[stackUnits[k]].type == 9 && units[stackUnits[k]].task == 7) {
                                units[activeUnit].task = 7;
                                units[stackUnits[k]].taskTurns /= 2;
                                units[activeUnit].taskTurns = units[stackUnits[k]].taskTurns;
                                finishAction();
                                return;
                            }
                        }
                    }
                    units[activeUnit].task = 7;
                    units[activeUnit].taskTurns = 5;
                    finishAction();
                    return;
                }
                break;
            case 8:
                // Join the city on the unit's tile.
                if (hasTileFlag(32, units[activeUnit].x, units[activeUnit].y)) {
                    int city = cityAt(units[activeUnit].x, units[activeUnit].y);
                    // Joining stops at size 10. Without a free tile, the new citizen becomes an
                    // entertainer, or a tax collector once entertainers reach 8. With both at 8
                    // the size still grows.
                    if (cities[city].size < 10) {
                        cities[city].size++;
                        int tile;
                        if ((tile = findFreeTile(city)) == -127) {
                            if (cities[city].entertainers < 8) {
                                cities[city].entertainers++;
                            } else if (cities[city].taxCollectors < 8) {
                                cities[city].taxCollectors++;
                            }
                        } else {
                            cities[city].workedTiles++;
                            setTileFlag(256, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                            setTileCity((short) city, (cities[city].x - 2 + tile % 5) % mapWidth, cities[city].y - 2 + tile / 5);
                        }
                        removeUnit(activeUnit);
                        if (noUnitsLeft) {
                            setState(3, 0);
                            return;
                        }
                        setState(4, 0);
                        return;
                    }
                }
                break;
            case 9:
                // Make the city on the unit's tile its new home city.
                if (hasTileFlag(32, units[activeUnit].x, units[activeUnit].y)) {
                    int city = cityAt(units[activeUnit].x, units[activeUnit].y);
                    int slot = findFreeSlot(city);
                    int homeCity = findHomeCity(activeUnit);
                    // Rehoming needs a free slot in the new city and a known home city. The unit
                    // is added to the new city before its old slot is set back to -127.
                    if (city != -127 && slot != -127 && homeCity != -128) {
                        cities[city].supportedUnits[slot] = (short) activeUnit;
                        int oldSlot = findUnitSlot(homeCity, activeUnit);
                        cities[homeCity].supportedUnits[oldSlot] = -127;
                        finishAction();
                        return;
                    }
                }
                break;
            case 10:
                units[activeUnit].task = 10;
                // Task 10 is queued with zero turns.
                units[activeUnit].taskTurns = 0;
                finishAction();
                return;
            case 11:
                // Disbanding hands control to state 3 when no movable unit remains, otherwise to
                // state 4.
                removeUnit(activeUnit);
                if (noUnitsLeft) {
                    setState(3, 0);
                    return;
                }
                setState(4, 0);
                return;
            case 12:
                {
                    if (hasTileFlag(32, units[activeUnit].x, units[activeUnit].y)) {
                        int city = cityAt(units[activeUnit].x, units[activeUnit].y);
                        int slot = -127;
                        for (int k = 0; k < 10; k++) {
                            if (cities[city].garrison[k] == -127) {
                                slot = k;
                                break;
                            }
                        }
                        // Fills the first of ten garrison slots holding -127 and hides the unit. A
                        // full garrison or a unit already on task 12 leaves everything unchanged.
                        if (slot != -127 && units[activeUnit].task != 12) {
                            cities[city].garrison[slot] = (short) activeUnit;
                            units[activeUnit].visible = false;
                            units[activeUnit].task = 12;
                            int unit = activeUnit;
                            finishAction();
                            // finishAction clears ready, so ready is set again after it.
                            units[unit].ready = true;
                            return;
                        }
                        break;
                    }
                    units[activeUnit].task = 12;
                    int unit = activeUnit;
                    finishAction();
                    units[unit].ready = true;
                    break;
                }
            default:
                break;
        }
    }

    // Checks the surrounding tiles, and those around a neighbouring city, for a water source.
    public boolean isNearWater(int x, int y) {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int column = wrapX(x + dx);
                int row;
                // Rows above 0 are clamped to row 0 and rows past mapHeight are skipped. Columns
                // wrap around the map.
                if ((row = Math.max(y + dy, 0)) < mapHeight) {
                    if (hasTileFlag(2, column, row)) {
                        return true;
                    }
                    int terrain = terrainAt(column, row);
                    // Flag 2 or terrain 3, 15, 16, 19 or 20 on a tile counts as a source.
                    if (dx != 2 && (terrain == 16 || terrain == 3) || terrain == 19 || terrain == 20 || terrain == 15) {
                        return true;
                    }
                    // A city on a neighbouring tile extends the search to the 3x3 area around that
                    // city.
                    if (hasTileFlag(32, column, row)) {
                        for (int cityDx = -1; cityDx < 2; cityDx++) {
                            for (int cityDy = -1; cityDy < 2; cityDy++) {
                                int cityColumn = wrapX(x + dx + cityDx);
                                int cityRow;
                                if ((cityRow = Math.max(y + dy + cityDy, 0)) >= mapHeight) {
                                    // This break leaves only the inner row loop.
                                    break;
                                }
                                if (hasTileFlag(2, cityColumn, cityRow)) {
                                    return true;
                                }
                                int cityTerrain = terrainAt(cityColumn, cityRow);
                                if (dx != 2 && (cityTerrain == 16 || cityTerrain == 3) || cityTerrain == 19 || cityTerrain == 20 || cityTerrain == 15) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears ready and the selection. The view is refreshed only for player 0's units.
     */
    public void finishAction() {
        actionPending = false;
        units[activeUnit].ready = false;
        selectedAction = -127;
        if (units[activeUnit].owner == 0) {
            refreshView(true);
        }
    }

    // Applies the result of a finished worker task to the unit's tile.
    public void completeTask(int unit) {
        switch (units[unit].task) {
            case 1:
                {
                    int found = 0;
                    tempValue = terrainAt(units[unit].x, units[unit].y);
                    for (int k = 0; k < 10; k++) {
                        if (irrigationTerrains[k * 5][0] == tempValue) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        // Flags 2 and 1024 exclude each other: completing one clears the other.
                        if (hasTileFlag(1024, units[unit].x, units[unit].y)) {
                            clearTileFlag(1024, units[unit].x, units[unit].y);
                        }
                        setTileFlag(2, (int) units[unit].x, (int) units[unit].y);
                        return;
                    }
                    // Terrains not in irrigationTerrains are transformed through
                    // irrigationChanges, and the tile is rewritten with the matching terrainCodes
                    // entry.
                    int changed = 0;
                    for (int k = 0; k < 6; k++) {
                        if (irrigationChanges[k][0] == tempValue) {
                            tempValue = irrigationChanges[k][1];
                            changed = 1;
                            break;
                        }
                    }
                    if (changed != 0) {
                        tiles[units[unit].x][units[unit].y] = terrainCodes[tempValue];
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int found = 0;
                    tempValue = terrainAt(units[unit].x, units[unit].y);
                    for (int k = 0; k < 6; k++) {
                        if (mineTerrains[k * 5][0] == tempValue) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        if (hasTileFlag(2, units[unit].x, units[unit].y)) {
                            clearTileFlag(2, units[unit].x, units[unit].y);
                        }
                        setTileFlag(1024, (int) units[unit].x, (int) units[unit].y);
                        return;
                    }
                    int changed = 0;
                    for (int k = 0; k < 8; k++) {
                        if (mineChanges[k][0] == tempValue) {
                            tempValue = mineChanges[k][1];
                            changed = 1;
                            break;
                        }
                    }
                    if (changed != 0) {
                        tiles[units[unit].x][units[unit].y] = terrainCodes[tempValue];
                        return;
                    }
                    break;
                }
            case 3:
                setTileFlag(16, (int) units[unit].x, (int) units[unit].y);
                return;
            case 4:
                setTileFlag(4, (int) units[unit].x, (int) units[unit].y);
                return;
            case 7:
                setTileFlag(8, (int) units[unit].x, (int) units[unit].y);
                return;
            case 10:
                // On a city tile, task 10 shrinks the city by one. A worked tile is freed first.
                // Without one, a scientist, then a tax collector, then an entertainer is removed.
                // At size 22 or more only the size drops. Below size 1 the city is destroyed.
                if (hasTileFlag(32, units[unit].x, units[unit].y)) {
                    tempIndex = cityAt(units[unit].x, units[unit].y);
                    if (cities[tempIndex].size < 22) {
                        tempValue = findWorkedTile(tempIndex);
                        if (tempValue == -127) {
                            if (cities[tempIndex].scientists > 0) {
                                cities[tempIndex].scientists--;
                            } else if (cities[tempIndex].taxCollectors > 0) {
                                cities[tempIndex].taxCollectors--;
                            } else if (cities[tempIndex].entertainers > 0) {
                                cities[tempIndex].entertainers--;
                            }
                        } else {
                            cities[tempIndex].workedTiles--;
                            clearTileFlag(256, (cities[tempIndex].x - 2 + tempValue % 5) % mapWidth, cities[tempIndex].y - 2 + tempValue / 5);
                            setTileCity((short) -128, (cities[tempIndex].x - 2 + tempValue % 5) % mapWidth, cities[tempIndex].y - 2 + tempValue / 5);
                        }
                    }
                    cities[tempIndex].size--;
                    if (cities[tempIndex].size < 1) {
                        destroyCity(tempIndex);
                        return;
                    }
                    break;
                }
                // Off a city, each completion removes just one flag, in the order 2, 1024, 8, 4,
                // 16.
                if (hasTileFlag(2, units[unit].x, units[unit].y)) {
                    clearTileFlag(2, units[unit].x, units[unit].y);
                    return;
                }
                if (hasTileFlag(1024, units[unit].x, units[unit].y)) {
                    clearTileFlag(1024, units[unit].x, units[unit].y);
                    return;
                }
                if (hasTileFlag(8, units[unit].x, units[unit].y)) {
                    clearTileFlag(8, units[unit].x, units[unit].y);
                    return;
                }
                if (hasTileFlag(4, units[unit].x, units[unit].y)) {
                    clearTileFlag(4, units[unit].x, units[unit].y);
                    return;
                }
                if (hasTileFlag(16, units[unit].x, units[unit].y)) {
                    clearTileFlag(16, units[unit].x, units[unit].y);
                }
                break;
            default:
                break;
        }
    }
}
