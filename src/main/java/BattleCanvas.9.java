import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
    public Font font;
    public static int lineHeight;
    public Image iconImage;
    public Image imgButtonB;
    public Image arrowImage;
    public Image tileImage;
    public Image[] images;
    public static int selectedUnit;
    public int mapWidth;
    public int mapHeight;
    public int keyCode;
    public int cursorCol;
    public int levelIndex;
    public int sideCount;
    public int activeTeam;
    public int[] scores;
    public int[][] grid;
    public byte[][] buildingData;
    public byte[][] terrainBonus;
    public byte[][] armorBonus;
    public byte[][] speedBonus;
    public byte[][] accuracyBonus;
    public String[] names;
    public byte[][] aiData;
    public String[] itemNames2;
    public byte[][] goalTechs;
    public byte[][] classTable;
    public int count;
    public String[] buildingNames;
    public byte[][] helpData;
    public boolean[][] claimed;
    public boolean[][] visited;
    public byte[][] unitTypes;
    public byte[][] altIds;
    public Unit[] units;
    public Side[] players;
    public int[] unitCounts2;
    public int textColor;
    public byte[][] cityNames;
    public boolean busyFlag;
    public long lastTick;
    public int boxWidth;
    public byte[] saveBuffer;
    public int[] unitCounts;
    public int[][] unitOrder;
    public int delay;
    public String savedTitle;
    public String statusText;
    public int selectedIndex = -1;
    public int busy;
    public boolean forceMove;
    public int attackStat;
    public int defenseStat;
    public int moveStat;
    public int[] armyMoves;
    public int unitHealth;
    public int unitMana;
    public int unitSpeed;
    public int[] attackBonus;
    public int[] baseSupply;
    public int[] moveBonus;
    public int terrainAttack;
    public int terrainDefense;
    public int accuracy;
    public int scrollY;
    public int critChance;
    public int focusIndex;
    public byte[] tileData;
    public int[][] matrix;
    public int listCursor;
    public int[] baseCounts;
    public boolean[] playerAlive;
    public byte[] extraData;
    public int loopIndex2;
    public int colIndex;
    public int lastTile;
    public int barWidth;
    public int slotIndex;
    public int cellSize;
    public int scrollOffset;
    public int contentY;
    public String currentText;
    public int tileSize = 32;
    public int loopIndex;
    public int labelCount;
    public int keyCode2 = -2000; // 0xFFFFF830
    public int cursorRow;
    public int extraCount = 0;
    public boolean toggled = false;

    public void paintMenu2(Graphics g) {
        this.lastTile = 0;
        this.scrollOffset = 0;
        this.contentY = Math.max(11, lineHeight + 2);
        
        // Draw condensed menu popup
        drawFrame(g, 25, 47, 126, 92, 0x955E22);
        
        // Scrolls so the cursor is the last visible row. Example: count 5, cursorRow 7 gives
        // scrollOffset 3, so rows 3 to 7 show.
        if (this.cursorRow >= this.count) {
            this.scrollOffset = this.cursorRow + 1 - this.count;
        }
        
        // The 13 regular entries
        for (this.loopIndex2 = 0; this.loopIndex2 < 13; ++this.loopIndex2) {
            // Only skills the unit has take a row. lastTile counts every listed row, including
            // rows scrolled off above.
            if (!units[selectedUnit].skills[this.loopIndex2]) {
                continue;
            } else if (this.lastTile < this.scrollOffset) {
                ++this.lastTile;
                continue;
            }
            
            this.barWidth = (this.lastTile - this.scrollOffset) * this.contentY - 1;
            
            // Selection highlight
            if (this.lastTile == this.cursorRow) {
                g.setColor(0x9DB803);
                g.drawRoundRect(27, 27 + this.barWidth + 30, 121, 4, 7, 5);
                g.setColor(0x404B04);
                g.drawRoundRect(27, 26 + this.barWidth + lineHeight + 30, 121, 4, 7, 5);
                g.setColor(0x6A7B03);
                g.fillRoundRect(27, 28 + this.barWidth + 30, 122, Math.max(11, lineHeight + 2), 7, 5);
            }
            
            // Stock/limit indicator
            this.cellSize = this.aiData[this.loopIndex2][2];
            // Up to three marks are drawn 7 px apart. Four or more show one mark and "*n".
            if (this.cellSize < 4) {
                for (this.colIndex = 0; this.colIndex < this.cellSize; ++this.colIndex) {
                    this.drawImageClipped(g, this.imgButtonB, 94 + this.colIndex * 7 + 22, 28 + this.barWidth + (this.contentY - this.spriteRects[20][3]) / 2 + 30, 
                        this.spriteRects[20][0], this.spriteRects[20][1], this.spriteRects[20][2], this.spriteRects[20][3]);
                }
            } else {
                this.drawImageClipped(g, this.imgButtonB, 116, 28 + this.barWidth + (this.contentY - this.spriteRects[20][3]) / 2 + 30, 
                    this.spriteRects[20][0], this.spriteRects[20][1], this.spriteRects[20][2], this.spriteRects[20][3]);
                this.drawText(g, "*", 104 + this.font.stringWidth("*") / 2 + 22, 29 + this.barWidth + this.contentY / 2 + 30, 
                    Graphics.HCENTER | Graphics.VCENTER);
                this.drawNumber(g, this.cellSize, 105 + this.font.stringWidth("*") + 22, 29 + this.barWidth + (this.contentY - 5) / 2 + 30, 
                    1);
            }
            
            // Draw icon and name
            this.drawImageClipped(g, this.iconImage, 30, 28 + this.barWidth + (this.contentY - 9) / 2 + 30, 
                this.loopIndex2 % 6 * 16, this.loopIndex2 / 6 * 9, 16, 9);
            this.drawText(g, this.names[this.loopIndex2], 27 + this.font.stringWidth(this.names[this.loopIndex2]) / 2 + 22, 
                29 + this.barWidth + this.contentY / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
            
            ++this.lastTile;
            // Stops once count rows are visible. The pact section below then adds nothing.
            if (this.lastTile - this.scrollOffset < this.count) {
                continue;
            } else break;
        }
        
        // Pact entries (up to 14)
        if (this.extraCount > 0 && this.lastTile - this.scrollOffset < this.count) {
            for (this.loopIndex2 = 0; this.loopIndex2 < 14; ++this.loopIndex2) {
                if (!this.checkSlot(selectedUnit, this.loopIndex2, true)) {
                    continue;
                } else if (this.lastTile < this.scrollOffset) {
                    ++this.lastTile;
                    continue;
                }
                
                this.barWidth = (this.lastTile - this.scrollOffset) * this.contentY;
                
                // Selection highlight
                if (this.lastTile == this.cursorRow) {
                    g.setColor(0x9DB803);
                    g.drawRoundRect(27, 27 + this.barWidth + 30, 121, 4, 7, 5);
                    g.setColor(0x404B04);
                    g.drawRoundRect(27, 26 + this.barWidth + lineHeight + 30, 121, 4, 7, 5);
                    g.setColor(0x6A7B03);
                    g.fillRoundRect(27, 28 + this.barWidth + 30, 122, Math.max(11, lineHeight + 2), 7, 5);
                }
                
                // Icon from pact slot
                this.slotIndex = 13 + this.loopIndex2;
                this.drawImageClipped(g, this.iconImage, 30, 28 + this.barWidth + (this.contentY - 9) / 2 + 30, 
                    this.slotIndex % 6 * 16, this.slotIndex / 6 * 9, 16, 9);
                this.drawText(g, this.itemNames2[this.loopIndex2], 27 + this.font.stringWidth(this.itemNames2[this.loopIndex2]) / 2 + 22, 
                    29 + this.barWidth + this.contentY / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
                
                ++this.lastTile;
                if (this.lastTile - this.scrollOffset < this.count) {
                    continue;
                }
                return;
            }
        }
    }

    /**
     * Scans with no bound. val must be present, or indexing past the table throws.
     */
    public int findIndex(int type, int val) {
        this.loopIndex = 0;
        if (type == 0) {
            while (val != this.unitTypes[0][this.loopIndex]) {
                ++this.loopIndex;
            }
            return this.loopIndex;
        }
        while (val != this.altIds[0][this.loopIndex]) {
            ++this.loopIndex;
        }
        // Alternate ids are numbered after the baseCounts[0] ids of type 0.
        return this.loopIndex + this.baseCounts[0];
    }

    public void paintBackground(Graphics gr) {
        // How many whole sprites fit across 132 px and down 138 px.
        this.barWidth = 132 / this.spriteRects[0][2];
        this.slotIndex = 138 / this.spriteRects[0][3];
        for (this.loopIndex2 = 0; this.loopIndex2 < this.barWidth; ++this.loopIndex2) {
            for (this.colIndex = 0; this.colIndex < this.slotIndex; ++this.colIndex) {
                this.scrollOffset = this.spriteRects[0][3];
                if (this.colIndex * this.scrollOffset > 182) {
                    this.scrollOffset -= this.colIndex * this.scrollOffset - 221;
                }
                this.drawImageClipped(gr, this.imgButtonB, 0 + this.loopIndex2 * this.spriteRects[0][2] + 22, 43 + this.colIndex * this.spriteRects[0][3], 
                    this.spriteRects[0][0], this.spriteRects[0][1], this.spriteRects[0][2], this.scrollOffset);
            }
        }
    }

    /**
     * Skills 9 and 1 each multiply attack and defense by 1.5, compounding with truncation, so 10
     * becomes 15 and then 22.
     */
    public void applyBonuses(int unitIdx) {
        // Skill and pact bonuses, each stat capped at 99
        int count = 0;
        if (this.hasSkill(unitIdx, 9)) ++count;
        if (this.hasSkill(unitIdx, 1)) ++count;
        
        for (int jj = 0; jj < count; ++jj) {
            this.defenseStat += this.defenseStat * 50 / 100;
            this.attackStat += this.attackStat * 50 / 100;
        }
        
        count = 0;
        if (this.hasSkill(unitIdx, 8)) ++count;
        if (this.hasSkill(unitIdx, 12)) ++count;
        
        // Skills 8 and 12 each raise move by 50%, or by 83% with pact flag 9.
        int rate1 = 50;
        if (this.checkSlot(unitIdx, 9, false)) rate1 = 83;
        
        for (int jj = 0; jj < count; ++jj) {
            this.moveStat += this.moveStat * rate1 / 100;
        }
        
        if (this.checkSlot(unitIdx, 7, false)) {
            this.moveStat <<= 1;
        }
        
        // The cap applies only after every multiplier, so intermediate values can exceed 99.
        this.defenseStat = Math.min(this.defenseStat, 99);
        this.attackStat = Math.min(this.attackStat, 99);
        this.moveStat = Math.min(this.moveStat, 99);
    }

    /**
     * isPact true asks whether this unit holds the slot on its side. false reads the side-wide
     * flag.
     */
    public boolean checkSlot(int unitIdx, int slot, boolean isPact) {
        if (isPact) {
            return this.players[this.units[unitIdx].owner].pactHolders[slot] == unitIdx;
        }
        return this.players[this.units[unitIdx].owner].pactFlags[slot];
    }

    public void paintUnitInfo(Graphics g, int yPos) {
        this.slotIndex = selectedUnit;
        this.unitHealth = units[this.slotIndex].baseAttack;
        this.unitMana = units[this.slotIndex].baseDefense;
        this.unitSpeed = units[this.slotIndex].baseMove;
        this.barWidth = units[this.slotIndex].size;
        
        // attackBonus, baseSupply and moveBonus are only filled by recalcStats for side 0.
        this.drawNumber(g, this.triangularNumber(this.barWidth) * 10000, 130, 50, 0);
        
        // Final supply split, then the unit's three base values
        this.drawNumber(g, this.attackBonus[4], 46, yPos + 10, 2);
        this.drawNumber(g, this.baseSupply[4], 63, yPos + 10, 2);
        this.drawNumber(g, this.moveBonus[4], 80, yPos + 10, 2);
        this.drawNumber(g, this.unitHealth, 103, yPos + 10, 2);
        this.drawNumber(g, this.unitMana, 120, yPos + 10, 2);
        this.drawNumber(g, this.unitSpeed, 137, yPos + 10, 2);
    }

    public boolean hasSkill(int unitIdx, int skillId) {
        return this.units[unitIdx].skills[skillId];
    }

    public boolean isUnlocked(int playerIdx, int featureId, boolean checkAny) {
        if (checkAny) {
            // checkAny ignores playerIdx and checks every side.
            for (int i = 0; i < this.sideCount; ++i) {
                if (this.claimed[i][featureId]) {
                    return true;
                }
            }
            return false;
        }
        return this.claimed[playerIdx][featureId];
    }

    /**
     * Rebuilds attackStat, defenseStat and moveStat from the unit's growth and its side's rates,
     * and for side 0 only also splits the unit's supply into the attackBonus, baseSupply and
     * moveBonus buckets, in five stages indexed 0 to 4.
     */
    public void recalcStats(int unitIdx) {
        // Recalculate unit stats from base values, side growth rates and bonuses
        short typeIdx = this.units[unitIdx].owner;
        short level = this.units[unitIdx].size;
        byte baseAtt = this.units[unitIdx].baseAttack;
        byte baseDef = this.units[unitIdx].baseDefense;
        byte baseMove = this.units[unitIdx].baseMove;
        
        int tileAtt = this.countNearbyUnits(unitIdx);
        int tileDef = this.countValidUnits(this.units[unitIdx].partners, -127);
        int growthTier = this.units[unitIdx].growth / 10;
        int growthId = this.players[typeIdx].growthAttack;
        int growthId2 = this.players[typeIdx].growthDefense;
        int growthId3 = this.players[typeIdx].growthMove;
        
        // Base stats = growth tier * side rate + base value * 2
        this.attackStat = growthTier * growthId + (baseAtt << 1);
        this.defenseStat = growthTier * growthId2 + (baseDef << 1);
        this.moveStat = growthTier * growthId3 + (baseMove << 1);
        
        // Distribute remaining points
        int i = this.units[unitIdx].growth % 10;
        int rounds = 0;
        // Each round hands one point to move, then defense, then attack, each only while that
        // stat's side rate has points left. With remainder 4 and rates 2, 1 and 3 for attack,
        // defense and move, the result is move +2, defense +1, attack +1. The loop ends only when
        // i reaches zero, so the remainder must not exceed the sum of the three rates.
        while (i > 0) {
            if (i > 0 && growthId3 > 0) {
                this.moveStat++;
                growthId3--;
                i--;
            }
            if (i > 0 && growthId2 > 0) {
                this.defenseStat++;
                growthId2--;
                i--;
            }
            if (i > 0 && growthId > 0) {
                this.attackStat++;
                growthId--;
                i--;
            }
            rounds++;
        }
        
        // Runs after the remainder is handed out, so the skill multipliers also scale those
        // points.
        this.applyBonuses(unitIdx);
        
        if (typeIdx == 0) {
            this.attackBonus[0] = 0;
            // Stage 0: below the class threshold the whole reserve goes to baseSupply. At or above
            // it, baseSupply gets the threshold and moveBonus gets the levels beyond it.
            if (level < this.classTable[this.levelIndex][2]) {
                this.baseSupply[0] = this.units[unitIdx].reserve;
                this.moveBonus[0] = 0;
            } else {
                this.baseSupply[0] = this.classTable[this.levelIndex][2];
                this.moveBonus[0] = level - this.baseSupply[0];
            }
            
            // Trims the total down to the reserve, taking from baseSupply first. Threshold 4,
            // level 7 and reserve 5 give baseSupply 4 and moveBonus 3, which trims to 2 and 3.
            while (this.baseSupply[0] + this.moveBonus[0] > this.units[unitIdx].reserve) {
                if (this.baseSupply[0] > 0) {
                    this.baseSupply[0]--;
                } else {
                    this.moveBonus[0]--;
                }
            }
            
            // Stage 1: half of attackStat is spent moving units into attackBonus. A baseSupply
            // unit costs one point and a moveBonus unit costs two. With no points (attackStat 0 or
            // 1) stage 0 is copied unchanged.
            if (this.attackStat <= 1) {
                this.attackBonus[1] = this.attackBonus[0];
                this.baseSupply[1] = this.baseSupply[0];
                this.moveBonus[1] = this.moveBonus[0];
            } else if (this.moveBonus[0] == 0) {
                if (this.attackStat / 2 >= this.baseSupply[0]) {
                    this.attackBonus[1] = this.attackBonus[0] + this.baseSupply[0];
                    this.baseSupply[1] = 0;
                    this.moveBonus[1] = 0;
                } else {
                    this.attackBonus[1] = this.attackBonus[0] + this.attackStat / 2;
                    this.baseSupply[1] = this.baseSupply[0] - this.attackStat / 2;
                    this.moveBonus[1] = 0;
                }
            } else if (this.attackStat / 2 >= (this.moveBonus[0] << 1) + this.baseSupply[0]) {
                this.attackBonus[1] = this.attackBonus[0] + this.moveBonus[0] + this.baseSupply[0];
                this.baseSupply[1] = 0;
                this.moveBonus[1] = 0;
            } else if (this.attackStat / 2 >= this.baseSupply[0]) {
                this.attackBonus[1] = this.attackBonus[0] + this.baseSupply[0] + (this.attackStat / 2 - this.baseSupply[0]) / 2;
                this.baseSupply[1] = (this.attackStat / 2 - this.baseSupply[0]) % 2;
                this.moveBonus[1] = this.moveBonus[0] - (this.attackStat / 2 - this.baseSupply[0]) / 2 - (this.attackStat / 2 - this.baseSupply[0]) % 2;
            } else {
                this.attackBonus[1] = this.attackBonus[0] + this.attackStat / 2;
                this.baseSupply[1] = this.baseSupply[0] - this.attackStat / 2;
                this.moveBonus[1] = this.moveBonus[0];
            }
            
            // Skill 3 gives 4, or 6 with pact flag 12. Skills 5 and 6 add 3 and 1. Skill 11 adds 2
            // if this side holds entry 28, otherwise 1, and counts twice when pact flag 5 is set
            // while no side holds entry 34.
            int bonus = 0;
            if (this.hasSkill(unitIdx, 3)) {
                bonus = 4;
                if (this.checkSlot(unitIdx, 12, false)) {
                    bonus = bonus * 3 / 2;
                }
            }
            if (this.hasSkill(unitIdx, 5)) {
                bonus += 3;
            }
            if (this.hasSkill(unitIdx, 6)) {
                bonus++;
            }
            int pactBonus = 0;
            if (this.checkSlot(unitIdx, 5, false) && !this.isUnlocked(typeIdx, 34, true)) {
                pactBonus = 1;
            }
            if (this.hasSkill(unitIdx, 11)) {
                if (this.isUnlocked(typeIdx, 28, false)) {
                    bonus += 2;
                    if (pactBonus != 0) {
                        bonus += 2;
                    }
                } else {
                    bonus++;
                    if (pactBonus != 0) {
                        bonus++;
                    }
                }
            }
            
            // Stage 2: up to bonus units move from moveBonus to baseSupply. attackBonus is
            // unchanged.
            this.attackBonus[2] = this.attackBonus[1];
            if (bonus >= this.moveBonus[1]) {
                this.baseSupply[2] = this.baseSupply[1] + this.moveBonus[1];
                this.moveBonus[2] = 0;
            } else {
                this.baseSupply[2] = this.baseSupply[1] + bonus;
                this.moveBonus[2] = this.moveBonus[1] - bonus;
            }
            
            // Stage 3 depends on side kind. Kind 0 changes nothing. Kinds 1 and 2 move up to
            // tileDef (the unit's valid partners) from moveBonus into baseSupply.
            if (this.players[typeIdx].kind == 0) {
                this.attackBonus[3] = this.attackBonus[2];
                this.baseSupply[3] = this.baseSupply[2];
                this.moveBonus[3] = this.moveBonus[2];
            } else if (this.players[typeIdx].kind == 1 || this.players[typeIdx].kind == 2) {
                this.attackBonus[3] = this.attackBonus[2];
                if (this.moveBonus[2] > tileDef) {
                    this.baseSupply[3] = this.baseSupply[2] + tileDef;
                    this.moveBonus[3] = this.moveBonus[2] - tileDef;
                } else {
                    this.baseSupply[3] = this.baseSupply[2] + this.moveBonus[2];
                    this.moveBonus[3] = 0;
                }
            } else {
                // Other kinds push tileAtt (nearby units, doubled for kind 4) the other way,
                // taking baseSupply first and then attackBonus at two points per unit.
                if (tileAtt > 0 && this.players[typeIdx].kind == 4) {
                    tileAtt <<= 1;
                }
                if (this.baseSupply[2] > tileAtt) {
                    this.attackBonus[3] = this.attackBonus[2];
                    this.baseSupply[3] = this.baseSupply[2] - tileAtt;
                    this.moveBonus[3] = this.moveBonus[2] + tileAtt;
                } else if (tileAtt > (this.attackBonus[2] << 1) + this.baseSupply[2]) {
                    this.attackBonus[3] = 0;
                    this.baseSupply[3] = 0;
                    this.moveBonus[3] = this.moveBonus[2] + this.baseSupply[2] + this.attackBonus[2];
                } else if (tileAtt > this.baseSupply[2]) {
                    this.attackBonus[3] = ((this.attackBonus[2] << 1) + this.baseSupply[2] - tileAtt) / 2;
                    this.baseSupply[3] = ((this.attackBonus[2] << 1) + this.baseSupply[2] - tileAtt) % 2;
                    this.moveBonus[3] = this.moveBonus[2] + this.baseSupply[2] + (this.attackBonus[2] - ((this.attackBonus[2] << 1) + this.baseSupply[2] - tileAtt) / 2);
                } else {
                    this.attackBonus[3] = this.attackBonus[2];
                    this.baseSupply[3] = this.baseSupply[2] - tileAtt;
                    this.moveBonus[3] = this.moveBonus[2] + tileAtt;
                }
            }
            
            // Pact flag 3 converts one baseSupply unit to attackBonus, but only while no side
            // holds entry 18.
            if (this.checkSlot(unitIdx, 3, false) && !this.isUnlocked(typeIdx, 18, true) && this.baseSupply[3] > 0) {
                this.attackBonus[3]++;
                this.baseSupply[3]--;
            }
            // The holder of pact slot 13 clears moveBonus completely. Otherwise pact flag 10
            // clears at most 2.
            if (this.checkSlot(unitIdx, 13, true)) {
                this.baseSupply[3] += this.moveBonus[3];
                this.moveBonus[3] = 0;
            } else if (this.checkSlot(unitIdx, 10, false)) {
                if (this.moveBonus[3] > 2) {
                    this.baseSupply[3] += 2;
                    this.moveBonus[3] -= 2;
                } else {
                    this.baseSupply[3] += this.moveBonus[3];
                    this.moveBonus[3] = 0;
                }
            }
            
            // Stage 4 is the one paintUnitInfo shows.
            this.attackBonus[4] = this.attackBonus[3];
            this.baseSupply[4] = this.baseSupply[3];
            this.moveBonus[4] = this.moveBonus[3];
        }
    }

    /**
     * With forceMove set, the owner never changes. The unit can still shrink, and it is removed at
     * size zero.
     */
    public int moveUnit(short targetType, int unitIdx) {
        // Hands the unit over to another side.
        // Returns: -127 if nothing happens, 0 if the owner changed,
        // 1 if the unit is removed at size zero, 2 if it is removed otherwise
        short oldType = this.units[unitIdx].owner;
        this.lastTile = -1;
        
        if (this.units[unitIdx].owner == targetType && !this.forceMove) {
            return -127;
        }
        
        // Units with skill 4 never shrink, so only the side-limit check below can remove them.
        if (!this.hasSkill(unitIdx, 4)) {
            if (this.units[unitIdx].size < 22) {
                this.lastTile = this.pendingCount(unitIdx);
                
                // -127 is the "none" value used throughout. With nothing pending, one base stat is
                // lowered instead, in the order move, defense, attack.
                if (this.lastTile == -127) {
                    if (this.units[unitIdx].baseMove > 0) {
                        this.units[unitIdx].baseMove--;
                    } else if (this.units[unitIdx].baseDefense > 0) {
                        this.units[unitIdx].baseDefense--;
                    } else if (this.units[unitIdx].baseAttack > 0) {
                        this.units[unitIdx].baseAttack--;
                    }
                } else {
                    // lastTile indexes a 5x5 area centred on the unit
                    this.units[unitIdx].reserve--;
                    this.clearCellFlag(256, (this.units[unitIdx].x - 2 + this.lastTile % 5) % this.mapWidth, this.units[unitIdx].y - 2 + this.lastTile / 5);
                    this.setCellValue((short)-128, (this.units[unitIdx].x - 2 + this.lastTile % 5) % this.mapWidth, this.units[unitIdx].y - 2 + this.lastTile / 5);
                }
            }
            this.units[unitIdx].size--;
            this.recalcStats(unitIdx);
        }
        
        // Removal happens at size zero, or when the target side's unit count already equals
        // activeTeam.
        if (this.units[unitIdx].size == 0 || (!this.forceMove && this.unitCounts[targetType] == this.activeTeam)) {
            int barWidth3 = this.units[unitIdx].size == 0 ? 0 : 1;
            
            // Clear the mark on units nearby
            int baseX = this.units[unitIdx].x - 4;
            int baseY = this.units[unitIdx].y - 4;
            for (int hh = 0; hh < 8; ++hh) {
                for (int scrollOffset2 = 0; scrollOffset2 < 8; ++scrollOffset2) {
                    this.lastTile = this.getTileOwner(baseX + hh, baseY + scrollOffset2);
                    if (this.lastTile != -127 && this.units[this.lastTile].marked) {
                        this.units[this.lastTile].marked = false;
                    }
                }
            }
            
            this.removeTower(unitIdx);
            if (barWidth3 != 0) {
                return 2;
            }
            return 1;
        }
        
        if (!this.forceMove) {
            for (int lastTile2 = 0; lastTile2 < 10; ++lastTile2) {
                this.lastTile = this.units[unitIdx].enemies[lastTile2];
                if (this.lastTile != -127) {
                    this.removeEnemy(this.lastTile);
                }
                this.units[unitIdx].enemies[lastTile2] = -127;
                this.units[unitIdx].partners[lastTile2] = -127;
            }
            if (this.players[oldType].capitalX == this.units[unitIdx].x && this.players[oldType].capitalY == this.units[unitIdx].y) {
                this.refundUnit(unitIdx, 10);
            }
            this.units[unitIdx].owner = targetType;
            
            // Take the unit out of its old side's list and close the gap
            for (int lastTile2 = 0; lastTile2 < 30; ++lastTile2) {
                if (this.unitOrder[oldType][lastTile2] == unitIdx) {
                    this.lastTile = lastTile2;
                    this.unitOrder[oldType][lastTile2] = -127;
                    break;
                }
            }
            // Shifts later entries left so each side's list stays dense up to unitCounts. The
            // append below relies on that.
            for (int jj = this.lastTile; jj < 30 && this.unitOrder[oldType][jj + 1] != -127; ++jj) {
                this.unitOrder[oldType][jj] = this.unitOrder[oldType][jj + 1];
                this.unitOrder[oldType][jj + 1] = -127;
            }
            this.unitCounts[oldType]--;
            this.unitOrder[targetType][this.unitCounts[targetType]] = unitIdx;
            this.unitCounts[targetType]++;
            
            if (this.units[unitIdx].state == 0) {
                this.chooseTarget(unitIdx);
            } else {
                this.units[unitIdx].state = 2;
                this.units[unitIdx].targetId = -127;
            }
            return 0;
        }
        return -127;
    }

    public int getTileCost(int x, int y) {
        int lastTile = this.wrapColumn(x);
        // Rows outside the map count as tile 16. Columns go through wrapColumn.
        if (y < 0 || y >= this.mapHeight) {
            return 16;
        }
        return this.cityNames[lastTile][y];
    }

    /**
     * attacker and defender are the tile's x and y, not unit indices.
     */
    public void computeCombat(int attacker, int defender, int unitIdx) {
        // Terrain modifiers for the tile at (attacker, defender) as seen by the given unit
        int classType = 0;
        short playerIdx = this.units[unitIdx].owner;
        
        // classType (0 to 4) picks the column in the bonus tables. altMode shifts kind 1 to 2 and
        // kind 2 to 4.
        if (this.players[playerIdx].kind == 1) {
            classType = 1;
            if (this.units[unitIdx].altMode) ++classType;
        } else if (this.players[playerIdx].kind == 2) {
            classType = 2;
            if (this.units[unitIdx].altMode) classType = 4;
        } else if (this.players[playerIdx].kind == 3) {
            classType = 3;
        } else if (this.players[playerIdx].kind == 4) {
            classType = 4;
        }
        
        int tile = this.getTileCost(attacker, defender);
        this.terrainAttack = this.buildingData[tile][0];
        this.terrainDefense = this.buildingData[tile][1];
        this.accuracy = this.buildingData[tile][2];
        this.scrollY = this.buildingData[tile][3];
        this.critChance = this.buildingData[tile][4] * 10;
        
        int barWidth4;
        // The tables are interleaved five rows per entry, so entry k for class c is row c + k * 5.
        // Example: class 2, entry 3 is row 17.
        for (barWidth4 = 0; barWidth4 < 9; ++barWidth4) {
            if (tile == this.terrainBonus[classType + barWidth4 * 5][0]) break;
        }
        if (barWidth4 < 9) {
            this.terrainAttack += this.terrainBonus[classType + barWidth4 * 5][1];
            this.terrainDefense += this.terrainBonus[classType + barWidth4 * 5][2];
            this.accuracy += this.terrainBonus[classType + barWidth4 * 5][3];
        }
        
        if (this.hasCellFlag(2, attacker, defender)) {
            for (barWidth4 = 0; barWidth4 < 10; ++barWidth4) {
                if (tile == this.armorBonus[classType + barWidth4 * 5][0]) break;
            }
            if (barWidth4 < 10) {
                this.terrainAttack += this.armorBonus[classType + barWidth4 * 5][1];
            }
        }
        
        if (this.hasCellFlag(1024, attacker, defender)) {
            for (barWidth4 = 0; barWidth4 < 6; ++barWidth4) {
                if (tile == this.speedBonus[classType + barWidth4 * 5][0]) break;
            }
            if (barWidth4 < 6) {
                this.terrainDefense += this.speedBonus[classType + barWidth4 * 5][1];
            }
        }
        
        if (this.hasCellFlag(16, attacker, defender)) {
            for (barWidth4 = 0; barWidth4 < 10; ++barWidth4) {
                if (tile == this.accuracyBonus[classType + barWidth4 * 5][0]) break;
            }
            if (barWidth4 < 10) {
                this.accuracy += this.accuracyBonus[classType + barWidth4 * 5][1];
            }
        }
        
        // The 50% boost applies only to classTypes 0 to 2.
        if (this.hasCellFlag(8, attacker, defender) && classType < 3) {
            this.terrainAttack += this.terrainAttack * 50 / 100;
            this.terrainDefense += this.terrainDefense * 50 / 100;
            this.accuracy += this.accuracy * 50 / 100;
        }
        
        // Raises zero values to 1. Attack is raised while below 2, except on tile 4.
        if (this.hasCellFlag(32, attacker, defender)) {
            if (this.terrainAttack < 2 && tile != 4) this.terrainAttack++;
            if (this.terrainDefense == 0) this.terrainDefense++;
            if (this.accuracy == 0) this.accuracy++;
        }
        
        // Only adds to accuracy that is already positive.
        if (this.accuracy > 0 && this.checkSlot(unitIdx, 0, true)) {
            this.accuracy++;
        }
    }

    public void resetUnits() {
        // Clear every side's claimed and visited flags
        for (this.loopIndex2 = 0; this.loopIndex2 < this.sideCount; ++this.loopIndex2) {
            for (this.colIndex = 0; this.colIndex < 43; ++this.colIndex) {
                this.claimed[this.loopIndex2][this.colIndex] = false;
                this.visited[this.loopIndex2][this.colIndex] = false;
            }
            this.markUnlocked(this.loopIndex2, 42);
        }
        for (this.loopIndex2 = 0; this.loopIndex2 < 5; ++this.loopIndex2) {
            this.armyMoves[this.loopIndex2] = -127;
        }
    }

    /**
     * Entry 15 only moves the focus and is never recorded as claimed.
     */
    public void markUnlocked(int playerIdx, int techId) {
        // Marks an entry as claimed for a side, sharing it with a pact side when enough others hold it
        if (techId == 15) {
            this.focusIndex = techId;
            return;
        }
        
        boolean barWidth5 = false;
        int lastTile2 = -1;
        
        // While no side holds entry 39, only the first side whose leader has pact flag 1 is
        // considered for sharing. It receives the entry when at least two other sides already hold
        // it.
        if (!this.isUnlocked(playerIdx, 39, true)) {
            for (int scrollOffset3 = 0; scrollOffset3 < this.sideCount; ++scrollOffset3) {
                if (this.unitCounts[scrollOffset3] <= 0 || !this.checkSlot(this.unitOrder[scrollOffset3][0], 1, false)) continue;
                if (!this.isUnlocked(scrollOffset3, techId, false)) {
                    lastTile2 = scrollOffset3;
                    barWidth5 = true;
                }
                break;
            }
        }
        
        int hh2;
        int barWidth6;
        if (barWidth5) {
            hh2 = 0;
            // This runs before playerIdx's own claim below, so the new claimer counts only if it
            // already held the entry.
            for (barWidth6 = 0; barWidth6 < this.sideCount; ++barWidth6) {
                if (barWidth6 != lastTile2 && this.isUnlocked(barWidth6, techId, false)) {
                    ++hh2;
                    if (hh2 > 1) {
                        if (lastTile2 == 0) {
                            this.focusIndex = techId;
                            this.enqueueItem(this.unitOrder[0][0], 106);
                        }
                        this.claimed[lastTile2][techId] = true;
                        this.visited[lastTile2][techId] = false;
                        this.buildTargetList(lastTile2);
                        this.buildUnitList(lastTile2, -1);
                        break;
                    }
                }
            }
        }
        
        if (playerIdx == 0) {
            this.focusIndex = techId;
        }
        
        this.claimed[playerIdx][techId] = true;
        this.visited[playerIdx][techId] = false;
        
        // Each playerAlive flag is set once, so each of these messages is queued at most once.
        for (barWidth6 = 0; barWidth6 < 5; ++barWidth6) {
            if (!this.playerAlive[barWidth6] && this.isUnlocked(playerIdx, this.goalTechs[barWidth6][1], true)) {
                this.playerAlive[barWidth6] = true;
                this.enqueueItem(this.unitOrder[0][0], 6 + barWidth6);
            }
        }
        
        if (!this.playerAlive[5] && this.isUnlocked(playerIdx, 16, true)) {
            this.playerAlive[5] = true;
            this.enqueueItem(this.unitOrder[0][0], 5);
        }
        
        // Entry 42 is excluded because resetUnits claims it for every side.
        if (playerIdx == 0 && techId != 42 && this.unitCounts[0] > 0 && this.armyMoves[0] == techId) {
            this.enqueueItem(this.unitOrder[0][0], 100);
        }
        
        this.buildTargetList(playerIdx);
        this.buildUnitList(playerIdx, -1);
    }

    /**
     * Results always go into visited[0] and matrix[0], whatever playerIdx is. matrix[0] needs room
     * for all 43 entries.
     */
    public int collectMoves(int playerIdx) {
        // Lists the unclaimed entries whose two prerequisites are claimed
        int hh3 = 0;
        for (int barWidth7 = 0; barWidth7 < 43; ++barWidth7) {
            if (this.isUnlocked(playerIdx, barWidth7, false)) continue;
            if (!this.isUnlocked(playerIdx, this.helpData[barWidth7][0], false)) continue;
            if (!this.isUnlocked(playerIdx, this.helpData[barWidth7][1], false)) continue;
            this.visited[0][barWidth7] = true;
            this.matrix[0][hh3++] = barWidth7;
        }
        return hh3;
    }

    public void paintScrollList(Graphics g) {
        this.scrollOffset = -1;
        this.cellSize = 0;
        this.drawBackground(g, 176, 195);
        this.textColor = 0xFFFFFF;
        this.lastTile = 20;
        this.barWidth = 8;
        // One title line is centred at x 88 with anchor 3 (HCENTER | VCENTER). Several are
        // left-aligned at x 8 with anchor 20 (TOP | LEFT).
        if (this.delay == 1) {
            this.lastTile = 3;
            this.barWidth = 88;
        }
        
        // Title lines are separated by '&'
        for (this.loopIndex2 = 0; this.loopIndex2 < this.delay; ++this.loopIndex2) {
            // The title is delay lines, each ending in '&'. The prefix increment skips the
            // previous '&'. With "A&BC&", line one is "A" and line two is "BC". A line without a
            // trailing '&' makes indexOf return -1 and substring throw.
            this.currentText = this.savedTitle.substring(++this.scrollOffset, this.scrollOffset = this.savedTitle.indexOf("&", this.scrollOffset));
            this.drawText(g, this.currentText, this.barWidth, 8 + this.loopIndex2 * (lineHeight + 2), this.lastTile);
        }
        this.currentText = null;
        
        this.lastTile = 8 + (this.loopIndex2 + 0) * (lineHeight + 2);
        // Rows left under the title. The list scrolls so the cursor stays on the last visible row.
        this.slotIndex = 175 / (lineHeight + 2) - (this.loopIndex2 + 0);
        
        this.colIndex = this.labelCount;
        // A negative boxWidth asks for a fresh measurement. The result is cached as the left edge
        // of the widest name centred on x 88.
        if (this.boxWidth < 0) {
            this.boxWidth = this.font.stringWidth(this.buildingNames[this.matrix[0][0]]);
            for (this.loopIndex2 = 1; this.loopIndex2 < this.colIndex; ++this.loopIndex2) {
                this.barWidth = this.font.stringWidth(this.buildingNames[this.matrix[0][this.loopIndex2]]);
                if (this.barWidth > this.boxWidth) this.boxWidth = this.barWidth;
            }
            this.boxWidth = 88 - this.boxWidth / 2;
        }
        
        if (this.listCursor >= this.slotIndex) {
            this.cellSize = this.listCursor + 1 - this.slotIndex;
        }
        
        for (this.loopIndex2 = this.cellSize; this.loopIndex2 < this.cellSize + this.slotIndex && this.loopIndex2 < this.colIndex; ++this.loopIndex2) {
            if (this.loopIndex2 != this.listCursor) {
                this.drawText(g, this.buildingNames[this.matrix[0][this.loopIndex2]], 88, this.lastTile + 5 + (this.loopIndex2 - this.cellSize) * (lineHeight + 2), 17);
            }
        }
        
        // The cursor row is drawn after its panel so the text appears on top.
        this.drawRoundedPanel(g, this.boxWidth - 5, this.lastTile + 3 + (this.listCursor - this.cellSize) * (lineHeight + 2), (88 - this.boxWidth << 1) + 10);
        this.drawText(g, this.buildingNames[this.matrix[0][this.listCursor]], 88, this.lastTile + 5 + (this.listCursor - this.cellSize) * (lineHeight + 2), 17);
        
        if (this.colIndex > this.slotIndex) {
            // listCursor / (labelCount - 1) is 1 only on the last item, so the arrow frame
            // switches from y 9 to y 0 there. The decrement changes colIndex, which is reset on
            // every paint.
            this.drawImageClipped(g, this.arrowImage, 81, 181, 63, (9 - 9 * (this.listCursor / --this.colIndex)) * 1, 13, 8);
        }
    }

}
