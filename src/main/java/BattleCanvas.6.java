import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas implements Runnable {
  public Thread gameThread;
  
  public Font font;
  public static int lineHeight;
  
  public Image digitImage;
  public Image imgButtonA;
  public Image imgIcon;
  public Image tileImage;
  public Image imgFont;
  public Image imgStatus;
  public Image[] images;
  public Image[] gateImages;
  public Image imgHelp;
  
  public short[] cellIds;
  
  public int animFrame = 0;
  public int mapWidth;
  public int scrollX = 0, scrollY2 = 0;

  static final int GAME_IDLE = -127;
  static final int GAME_ACTIVE = 1;
  static final int GAME_PAUSED = 2;

  public static int gameState, selectedUnit;

  public boolean enabled;
  public int auxCounter;
  public int sideCount;
  public int[][] cellUnits;
  public int auxValue;
  public int auxIndex;
  public int gold;
  public int wrapOffset;
  public int[] auxTable;
  public RecordStore recordStore;
  public int lastTick = -2000;
  public boolean auxFlag = false;
  public static short[] path;
  public static int[] counts;
  public static int counterB;
  public boolean optionFlag = false;

  public void drawUnitGrid(Graphics g) {
    // cellUnits is an 11 x 12 screen grid of unit indices, where -127 means an empty cell. It must
    // be reset each frame, or units that left the window would still be drawn.
    for(int i = 0; i < 11; i++) {
      for (int i2 = 0; i2 < 12; i2++) {
        cellUnits[i][i2] = -127;
      }
    }

    int i3 = 0;
    // slotIndex first holds the exclusive right edge of the visible columns. It is reused further
    // down as a pixel y.
    slotIndex = this.scrollX + 11;

    for(int i = 0; i < sideCount; i++) {
      if (players[i].active) {
        for (int i5 = 0; i5 < counts[i]; i5++) {
          short unit;
          // Path is packed in blocks of counterB per active side, and i3 counts only active sides.
          // Slots holding -128 are empty and are skipped.
          if ((unit = path[i5 + i3 * counterB]) != -128) {
            wrapOffset = 0;
            // Horizontal wrap: when the 11-column window runs past mapWidth, units in columns
            // below scrollX are shifted right by mapWidth. With mapWidth 40, scrollX 35 and col 2,
            // the unit lands in screen column 2 + 40 - 35 = 7.
            if (this.scrollX + 11 >= mapWidth && this.enemies[unit].col < this.scrollX) {
                wrapOffset = mapWidth;
            }

            barWidth = (this.enemies[unit].col + wrapOffset) - this.scrollX;

            if (this.enemies[unit].row >= this.scrollY2 && this.enemies[unit].row < this.scrollY2 + 12 && this.enemies[unit].col + wrapOffset >= this.scrollX && this.enemies[unit].col + wrapOffset < slotIndex && this.enemies[unit].ready && hasCellFlag(512, this.enemies[unit].col, this.enemies[unit].row)) {
                cellUnits[barWidth][this.enemies[unit].row - this.scrollY2] = unit;
            }
          }
        }
        ++i3;
      }
    }

    // The selected unit is placed last so it overwrites any other unit sharing its cell while a
    // move is active.
    if (selectedUnit != -127 && gameState == GAME_ACTIVE) {
      wrapOffset = 0;
      if (this.scrollX + 11 >= mapWidth && this.enemies[selectedUnit].col < this.scrollX) {
          wrapOffset = mapWidth;
      }

      barWidth = (this.enemies[selectedUnit].col + wrapOffset) - this.scrollX;

      if (this.enemies[selectedUnit].row >= this.scrollY2 && this.enemies[selectedUnit].row < this.scrollY2 + 12 && this.enemies[selectedUnit].col + wrapOffset >= this.scrollX && this.enemies[selectedUnit].col + wrapOffset < slotIndex && this.enemies[selectedUnit].ready && hasCellFlag(512, this.enemies[selectedUnit].col, this.enemies[selectedUnit].row)) {
          cellUnits[this.enemies[selectedUnit].col + wrapOffset - this.scrollX][this.enemies[selectedUnit].row - this.scrollY2] = selectedUnit;
      }
    }

    for(int i8 = 0; i8 < 11; i8++) {
      for(int i1 = 0; i1 < 12; i1++) {
        int unit;
        if ((unit = cellUnits[i8][i1]) != -127) {
          barWidth = 0 + i8 * 16;
          slotIndex = 0 + i1 * 16;
          byte colorIndex = this.players[this.enemies[unit].side].colorIndex;
          drawImageClipped(g, this.imgStatus, barWidth + 1, slotIndex + 8, colorIndex * 15, 0, 14, 5);
          // The icon sheet holds 5 icons per row on a 21 px pitch. typeId 7 reads from (42, 21).
          drawImageClipped(g, this.imgIcon, barWidth - 2, slotIndex - 10, this.enemies[unit].typeId % 5 * 21, this.enemies[unit].typeId / 5 * 21, 20, 20);
          drawUnitType(g, unit, barWidth + 8, slotIndex + 0);
          // Cell flag 128 marks a cell holding more than one unit. It is drawn as a small green
          // marker.
          if (hasCellFlag(128, this.enemies[unit].col, this.enemies[unit].row)) {
            g.setColor(0, 255, 128);
            g.fillRect(barWidth + 16, slotIndex, 3, 3);
            g.setColor(0);
            g.drawRect(barWidth + 15, slotIndex - 1, 4, 4);
          }
        }
      }
    }
  }

  public void drawUnitType(Graphics g, int unit, int xPos, int yPos) {
    Enemy enem = enemies[unit];
    int rect = -1;
    
    // A state listed below overrides the inactive marker.
    if (!enem.canAct) {
      rect = 12;
    }
    
    switch(enem.state) {
      case 1:
        rect = 3;
        break;
      case 2:
        rect = 4;
        break;
      case 3:
      case 7:
        rect = 11;
        break;
      case 5:
        rect = 17;
        break;
      case 6:
        rect = 18;
        break;
      case 12:
        rect = 2;
        break;
      default:
        break;
    }
    
    if (rect > -1) {
      // Each bs row is {srcX, srcY, w, h}. The marker is centred on (xPos, yPos).
      drawImageClipped(g, this.imgFont, xPos - this.bs[rect][2] / 2, yPos - this.bs[rect][3] / 2, this.bs[rect][0], this.bs[rect][1], this.bs[rect][2], this.bs[rect][3]);
    }
  }

  public void drawCursor(Graphics g) {
    // wrapColumn maps the cursor to a screen column across the wrap seam.
    barWidth = 0 + wrapColumn(centerX - this.scrollX) * 16;
    slotIndex = 0 + (centerY - this.scrollY2) * 16;
    if (gameState == GAME_IDLE) {
      g.setColor(255, 255, 255);
      g.drawRect(barWidth, slotIndex, 16, 16);
      return;
    }
    
    if (atWar) {
      drawImageClipped(g, this.imgFont, barWidth + 9 - this.bs[16][2] / 2, slotIndex + 9 - this.bs[16][3] / 2, this.bs[16][0], this.bs[16][1], this.bs[16][2], this.bs[16][3]);
      return;
    }
    
    if (gameState == GAME_ACTIVE) {
      drawImageClipped(g, this.imgStatus, barWidth + 5, slotIndex - 13, this.players[this.enemies[selectedUnit].side].colorIndex * 7, 6, 6, 6);
    }
  }

  public byte[][] barIconRects = new byte[][] { { 42, 20, 11, 6 }, { 31, 20, 11, 6 }, { 0, 20, 31, 6 } };
  public byte[][] menuRects = new byte[][] { { 75, 57, 22, 29 }, { 0, 57, 29, 29 }, { 29, 62, 3, 29 }, { 32, 62, 15, 29 }, { 60, 62, 3, 29 }, { 63, 63, 11, 11 } };

  public int slotIndex;

  public void drawItemMenu(Graphics g) {
    // Vertical lift applied to the whole item menu.
    slotIndex = 11;

    g.setColor(32, 21, 1);
    g.fillRect(0, 174 - slotIndex, 176, 32 );

    if(enemies[selectedUnit].typeId == 9) {
      drawImageClipped(g, this.imgButtonA, 176 - this.menuRects[0][2], 175 - slotIndex, this.menuRects[0][0], this.menuRects[0][1], this.menuRects[0][2], this.menuRects[0][3]);
    }

    g.setColor(152, 120, 70);
    
    // colCount selects the page. Items are fetched as index + 5 * colCount.
    for(loopIndex2 = 0; loopIndex2 < pageItemCount; loopIndex2++) { // 5 items per page
      barWidth = getBonus(enemies[selectedUnit].typeId, loopIndex2 + 5 * colCount);
      // The button sheet holds 7 icons per row in 28 px cells.
      drawImageClipped(g, this.imgButtonA, 5 + loopIndex2 * 29, 176 - slotIndex, barWidth % 7 * 28, barWidth / 7 * 28, 28, 28);
      if(itemCursor == loopIndex2) {
        drawImageClipped(g, this.imgButtonA, 5 + loopIndex2 * 29, 176 - slotIndex, this.menuRects[1][0], this.menuRects[1][1], this.menuRects[1][2], this.menuRects[1][3]);
      }
      drawImageClipped(g, this.digitImage, 6 + loopIndex2 * 29, 176 - slotIndex, itemTypes[barWidth] * 5, 14, 3, 5);
    }

    currentText = messages[59 + getBonus(enemies[selectedUnit].typeId, this.itemCursor + colCount * 5)];
    // This gives the number of 12 px bubble segments, rounded up. A width of 30 gives 2 + 1 = 3.
    // At least 2 segments are used.
    lastTile = font.stringWidth(currentText) / 12 + (font.stringWidth(currentText) % 12 > 0 ? 1 : 0);
    lastTile = Math.max(2, lastTile);

    barWidth = 0 + itemCursor * 25 - font.stringWidth(currentText) / 2;
    // The bubble is built from a left cap, then lastTile middle pieces, then a right cap.
    drawImageClipped(g, this.imgButtonA, barWidth + 26, 147 - slotIndex, this.menuRects[2][0], this.menuRects[2][1], this.menuRects[2][2], this.menuRects[2][3]);

    for(loopIndex2 = 0; loopIndex2 < lastTile; loopIndex2++) {
      drawImageClipped(g, this.imgButtonA, barWidth + 27 + loopIndex2 * 12, 147 - slotIndex, this.menuRects[3][0], this.menuRects[3][1], this.menuRects[3][2], this.menuRects[3][3]);
    }

    drawImageClipped(g, this.imgButtonA, barWidth + 30 + lastTile * 12, 147 - slotIndex, this.menuRects[4][0], this.menuRects[4][1], this.menuRects[4][2], this.menuRects[4][3]);
    drawImageClipped(g, this.imgButtonA, 14 + itemCursor * 29, 165 - slotIndex, this.menuRects[5][0], this.menuRects[5][1], this.menuRects[5][2], this.menuRects[5][3]);
    textColor = 16777215;
    drawText(g, currentText, barWidth + 30 + lastTile * 12 / 2, 158 - slotIndex, 3);
    currentText = null;
  }

  public void drawTopBar(Graphics g) {
    g.setColor(0);
    g.fillRoundRect(0 - 4, 0 - 5, 50, 13, 10, 15);

    // Negative gold uses a separate icon.
    if(gold < 0) {
      drawImageClipped(g, this.digitImage, 0 + 4, 1, this.barIconRects[0][0], this.barIconRects[0][1], this.barIconRects[0][2], this.barIconRects[0][3]);
    } else {
      drawImageClipped(g, this.digitImage, 0 + 4, 1, this.barIconRects[1][0], this.barIconRects[1][1], this.barIconRects[1][2], this.barIconRects[1][3]);
    }

    drawNumber(g, gold, 38, 1, 0);

    g.setColor(0);
    g.fillRoundRect(176 - 50, 0 - 5, 55, 13, 10, 15);

    if(animFrame == 0) {
      drawImageClipped(g, this.digitImage, 176 - 50 + 7, 1, this.barIconRects[2][0], this.barIconRects[2][1], this.barIconRects[2][2], this.barIconRects[2][3]);
    } else {
      if(animFrame != 2 && animFrame != 4) {
        drawImageClipped(g, this.imgHelp, 176 - 50 + 7, 1, this.barIconRects[2][0], (animFrame - 1) * 6, this.barIconRects[2][2], this.barIconRects[2][3]);
      } else {
        // Frames 2 and 4 use a strip 33 px wider, drawn further left so it still fits the bar.
        drawImageClipped(g, this.imgHelp, 123 - 20, 1, this.barIconRects[2][0], (animFrame - 1) * 6, this.barIconRects[2][2] + 33, this.barIconRects[2][3]);
      }
    }

    if(this.selectedUnit != -127) {
      // Moves are shown in whole points, rounded up from thirds. 7 thirds shows as 3.
      drawNumber(g, this.enemies[this.selectedUnit].moves / 3 + (this.enemies[selectedUnit].moves % 3 > 0 ? 1 : 0), 176 - 7, 1, 0);
    }

    textColor = 16777215; 

    if (inSelect || pendingCount != 14) {
      return;
    }

    drawText(g, this.messages[94], 174, 194 - this.lineHeight, 24);
  }

  public void drawMenuBar(Graphics g) {
    g.setColor(16266264); // menu background 
    g.fillRect(0, 195, 176, 13);
    textColor = 16777215;
    if(leftMenuTarget != -1) {
      // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. A target of -1 hides the label.
      drawText(g, messages[79 + leftMenuTarget], 3, 196, 20);
    }
    if(rightMenuTarget != -1) {
      drawText(g, messages[79 + rightMenuTarget], 176 - 3, 196, 24);
    }
  }

  public int gridSize;
  public void drawUnitMenu(Graphics g) {
    gridSize = collectUnitsAt(this.centerX, this.centerY);

    if(hasCellFlag(32, this.centerX, this.centerY)) {
      this.currentText = this.itemNames[this.units[selectedUnit].group][this.units[selectedUnit].index];
      if(this.units[selectedUnit].rank > 0) {
          // Rank 0 shows the bare name. Rank 1 appends "2".
          this.currentText = this.currentText + (this.units[selectedUnit].rank + 1);
      }

      g.setColor(58, 2, 9);
      g.fillRoundRect(40 - 10, 10 - 0, 69, 16, 7, 5);
      g.setColor(154, 116, 53);
      g.drawRoundRect(40 - 10, 10 - 0, 68, 15, 7, 5);
      this.textColor = 16777215;
      this.drawText(g, this.currentText, 74 - 10, 10 + 9, 3);
    }

    g.setColor(229, 201, 153);
    g.fillRoundRect(5, 24, 109, 59, 7, 5);
    g.setColor(154, 116, 53);
    g.drawRoundRect(5, 24, 108, 58, 7, 5);

    for(loopIndex2 = 0; loopIndex2 < gridSize; loopIndex2++) {
      lastTile = 0;
      // Slots 0-4 go in the first row and 5-9 in the second. lastTile is the row.
      if(loopIndex2 >= 5) {
        lastTile = 1;
      }

      barWidth = this.enemies[this.cellIds[loopIndex2]].typeId;
      this.drawImageClipped(g, this.imgIcon, 9 + 21 * (loopIndex2 - lastTile * 5) , 24 + 5 + 21 * lastTile, barWidth % 5 * 21, barWidth / 5 * 21, 20, 20);
      this.drawUnitType(g, this.cellIds[loopIndex2], 5 + 12 + 21 * (loopIndex2 - lastTile * 5) , 24 + 13 + 21 * lastTile);
    }

    lastTile = 0;
    if(this.gridCursor >= 5) {
        lastTile = 1;
    }

    g.setColor(16711680);
    // -127 puts the highlight on the name plate instead of a unit slot.
    if(this.gridCursor == -127) {
        g.drawRoundRect(40 - 10, 10 - 0, 68, 14, 7, 5);
    } else {
        g.drawRect(9 + (this.gridCursor - lastTile * 5) * 21, 29 + 21 * lastTile, 20, 20);
    }
    this.currentText = null;
  }

  public void selectAtCursor() {
    if(hasCellFlag(32, this.centerX, this.centerY)) {
      this.selectedUnit = getTileOwner(this.centerX, this.centerY);
      // A tile with flag 32 and an owner of 0 or less cannot be selected. Play pauses and notice
      // 27 is shown.
      if(this.units[this.selectedUnit].owner <= 0) {
        this.gameState = GAME_PAUSED;
        showNotice(27);
        return;
      }
    } else {
      // Only side 0's block of path is scanned.
      for(loopIndex2 = 0; loopIndex2 < this.counts[0]; loopIndex2++) {
        if(this.enemies[path[loopIndex2]].col == this.centerX && this.enemies[path[loopIndex2]].row == this.centerY) {
          if(this.enemies[path[loopIndex2]].state != 0 && this.enemies[path[loopIndex2]].canAct) {
            this.gameState = GAME_ACTIVE;
            this.selectedUnit = path[loopIndex2];
            if(this.needsRedraw) {
              this.needsRedraw = false;
              this.showEffect(4, 14);
            }

            lastTile = collectUnitsAt(this.enemies[selectedUnit].col, this.enemies[selectedUnit].row);
            if (lastTile > 1) {
              for(colIndex = 0; colIndex < lastTile; colIndex++) {
                if(this.cellIds[colIndex] != selectedUnit && enemies[this.cellIds[colIndex]].typeId == 9 && enemies[this.cellIds[colIndex]].state != 0 && enemies[path[colIndex]].moves > 0) {
                  enemies[this.cellIds[colIndex]].timer <<= 1;
                  enemies[path[colIndex]].state = 0;
                  enemies[path[colIndex]].canAct = true; 
                  return;
                }
              }
            }

            if(enemies[path[loopIndex2]].moves > 0) {
              enemies[path[loopIndex2]].state = 0;
              enemies[path[loopIndex2]].canAct = true;
            }

            return;
          } else if(enemies[path[loopIndex2]].canAct) {
            this.gameState = GAME_ACTIVE;
            this.selectedUnit = path[loopIndex2];
            return;
          }

          // A unit found here that can neither be selected nor act has its state reset, and the
          // scan continues.
          enemies[path[loopIndex2]].state = 0;
        }
      }
    }
  }

  public void finishUnitTurn() {
    // Every one of the 150 unit slots is visited. Dead slots are skipped.
    for(loopIndex2 = 0; loopIndex2 < 150; loopIndex2++) {
      if(this.enemies[loopIndex2].alive) {
        // Units in states 5, 6 and 12 keep both their state and their timer. All others count the
        // timer down, and at 0 they are updated and reset.
        if(this.enemies[loopIndex2].state != 6 && this.enemies[loopIndex2].state != 12 && this.enemies[loopIndex2].state != 5) {
          if(this.enemies[loopIndex2].timer != 0) {
            this.enemies[loopIndex2].timer--;
          } else {
            updateUnit(loopIndex2);
            this.enemies[loopIndex2].state = 0;
          }
        }

        // Moves refill in thirds. A stat of 2 gives 6.
        this.enemies[loopIndex2].moves = (short)unitStats[this.enemies[loopIndex2].typeId][2];
        this.enemies[loopIndex2].moves *= 3;
        this.enemies[loopIndex2].canAct = true; 
      }
    }

    this.needsRedraw = false;
    updateSelection(true);
  }

  public int lastUnitType;
  public int pixelX;
  public int pixelY;
  public short flagMask; // direction bits: 8 left, 4 right, 2 up, 1 down
  public short pendingDir;
  public boolean actionDone;
  public boolean forceMove;
  public int[][] commandState;
  public int moveTicks;
  public boolean dirty2;
  public int researchPoints;
  public int defenderIndex;
  public boolean atWar;
  public boolean flag = false;
  public static int animFrame2;

  public void moveSelected() {
    boolean flagTrue8 = false;
    boolean flagTrue16 = false;
    int moveMsg = 0;
    int firstMsg = 0;
    int stealMsg = 0;
    lastTile = 0;
    currentText = "";
    String unitName = "";

    // If no press action
    if(!actionDone) {  
      // If there is still a trail of movement queued 
      if(flagMask != 0) {
        flagMask = 0;
      }
      return;
    }

    if(dirty2){
      dirty2 = false;
      actionDone = false;
    }

    enemies[selectedUnit].ready = false;
    lastUnitType = enemies[selectedUnit].typeId;

    short col = enemies[selectedUnit].col;
    short row = enemies[selectedUnit].row;
    short oldCol = col;
    short oldRow = row;
    // Direction bits combine for diagonals. Left takes precedence over right, and up over down.
    if((flagMask & 8) != 0) {
      col--;
    } else if((flagMask & 4) != 0) {
      ++col;   
    }

    if((flagMask & 2) != 0) {
      --row;
    } else if((flagMask & 1) != 0) {
      ++row;
    }

    col = (short)wrapColumn(col);
    
    int tileType = getTileCost(col, row);
    int barWidth = 0;
    // Tile cost types 16 and 3 always block movement.
    if(tileType != 16 && tileType != 3) {
      // A cell holds at most 10 units. An attack (forceMove) ignores this limit.
      if(!forceMove && collectUnitsAt(col, row) >= 10) {
        barWidth = 1;
      }

      if(enemies[selectedUnit].side != 0 && cellValues[col][row] != -128 && units[cellValues[col][row]].owner == 0) {
        scrollToCursor(col, row);
      }
    } else {
      barWidth = 1;
      delay = 0;
    }

    if(barWidth != 0) {
      pixelX = 0;
      pixelY = 0;
      flagMask = 0;
      pendingDir = 0;
      enemies[selectedUnit].ready = true;
      forceMove = false;
      actionDone = false;
      // A computer-controlled unit that is blocked loses its action, so it does not retry the same
      // move.
      if(enemies[selectedUnit].side > 0) {
        enemies[selectedUnit].canAct = false;
        return;
      }
      if(enemies[selectedUnit].state == 6) {
        enemies[selectedUnit].state = 0;
        enemies[selectedUnit].moves = 0;
      }
      return;
    }

    pixelX = (enemies[selectedUnit].col - scrollX) * 16;
    // A negative x means the unit sits past the wrap seam, so the map width is added back.
    if(pixelX < 0) {
      pixelX = (enemies[selectedUnit].col + (mapWidth - scrollX)) * 16;
    }
    pixelY = (enemies[selectedUnit].row - scrollY2) * 16;
    if(hasCellFlag(512, enemies[selectedUnit].col, enemies[selectedUnit].row)) {
      flag = true;
        if(forceMove && (enemies[selectedUnit].side == 0 || enemies[defenderIndex].side == 0)) {
          // Attack shake: the sprite is offset 0-3 px in the move direction, and the sound plays
          // every fourth tick.
          if(moveTicks % 4 == 0) {
            playSound(8, 1);
          }

          if((flagMask & 8) != 0) {
            pixelX -= moveTicks % 4;
          } else if((flagMask & 4) != 0) {
            pixelX += moveTicks % 4;
          }

          if((flagMask & 2) != 0) {
            pixelY -= moveTicks % 4;
          } else if((flagMask & 1) != 0) {
            pixelY += moveTicks % 4;
          }
        } else if(enemies[selectedUnit].side == 0 && actionDone) {
          // Three trail positions are queued at 0, 6 and 12 px toward the target. The code then
          // returns, so the position change happens on a later call, after drawMovingUnit has used
          // up the trail.
          for(loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
            commandState[loopIndex2][0] = pixelX;
            commandState[loopIndex2][1] = pixelY;
            if((flagMask & 8) != 0) {
              commandState[loopIndex2][0] -= Math.min(loopIndex2 * 6, 16);
            } else if((flagMask & 4) != 0) {
              commandState[loopIndex2][0] += Math.min(loopIndex2 * 6, 16);
            }

            if((flagMask & 2) != 0) {
              commandState[loopIndex2][1] -= Math.min(loopIndex2 * 6, 16);
              continue;
            }

            if((flagMask & 1) != 0) {
              commandState[loopIndex2][1] += Math.min(loopIndex2 * 6, 16);
            }
          }

          return;
        }
    } else {
      if((flagMask & 8) != 0) {
        pixelX -= 16;
      } else if((flagMask & 4) != 0) {
        pixelX += 16;
      }

      if((flagMask & 2) != 0) {
        pixelY -= 16;
      } else if((flagMask & 1) != 0) {
        pixelY += 16;
      }
      // Off-flag-512 moves skip the trail and jump a full tile.
      dirty2 = true;
    }

    if(!forceMove) {
      // Both flags are read from the cell being left, before the position changes. Flag 8 makes
      // the step free, and flag 16 makes it cost a single third.
      flagTrue8 = hasCellFlag(8, enemies[selectedUnit].col, enemies[selectedUnit].row);
      flagTrue16 = hasCellFlag(16, enemies[selectedUnit].col, enemies[selectedUnit].row);

      // Change players position
      enemies[selectedUnit].col = col;
      enemies[selectedUnit].row = row;
      centerX = col;
      centerY = row;
      // Keep the occupancy flags in step with the cell being left. Flag 64 clears when it empties,
      // and flag 128 clears when only one unit remains.
      lastTile = collectUnitsAt(oldCol, oldRow);
      if (lastTile == 0) {
        clearCellFlag(64, oldCol, oldRow);
      }
      if (lastTile == 1) {
        clearCellFlag(128, oldCol, oldRow);
      }
      // Entering a cell that already carries 64 makes it a stack (128).
      if(hasCellFlag(64, enemies[selectedUnit].col, enemies[selectedUnit].row)) {
        setCellFlag(128, (int) enemies[selectedUnit].col, (int) enemies[selectedUnit].row);
      } else {
        setCellFlag(64, (int) enemies[selectedUnit].col, (int) enemies[selectedUnit].row);
      }

      if(hasCellFlag(32, enemies[selectedUnit].col, enemies[selectedUnit].row)) {
        lastTile = getTileOwner(enemies[selectedUnit].col, enemies[selectedUnit].row);
        short owner = units[lastTile].owner;
        if(enemies[selectedUnit].side != owner) {
          unitName = itemNames[units[lastTile].group][units[lastTile].index];
          if(units[lastTile].rank > 0) {
            unitName = unitName + (units[lastTile].rank + 1);
          }

          int moveResult;
          if((moveResult = moveUnit((short)enemies[selectedUnit].side, lastTile)) == 0) {
            if(enemies[selectedUnit].side == 0) {
              firstMsg = 1;
            } else if(owner == 0) {
              stealMsg = 1;
              currentText = levelNames[players[enemies[selectedUnit].side].colorIndex];
            }
          }

          if(owner == 0 && moveResult == 1) {
            moveMsg = 1;
          } else if(enemies[selectedUnit].side == 0 && moveResult == 2) {
            moveMsg = 2;
          }
        }
      } else if(hasCellFlag(2048, enemies[selectedUnit].col, enemies[selectedUnit].row)) {
        clearCellFlag(2048, enemies[selectedUnit].col, enemies[selectedUnit].row);
        collectBonus();
      }
    } else {
      moveTicks++;
      // An attack resolves only after 16 animation ticks.
      if(moveTicks < 16) return;
      moveTicks = 0;
      if(isKillShot()) {
        enemies[selectedUnit].attacked = true;
        removeEnemy(defenderIndex);
        if(hasCellFlag(32, enemies[defenderIndex].col, enemies[defenderIndex].row)) {
          lastTile = getTileOwner(enemies[defenderIndex].col, enemies[defenderIndex].row);
          short owner = units[lastTile].owner;
          unitName = itemNames[units[lastTile].group][units[lastTile].index];
          if(units[lastTile].rank > 0) {
            unitName = unitName + (units[lastTile].rank + 1);
          }

          int moveResult = moveUnit((short)enemies[selectedUnit].side, lastTile);
          if(owner == 0 && moveResult == 1) {
            moveMsg = 1;
          }
        }
      } else {
        // On a failed attack the attacker is put back on its origin cell before it is removed.
        enemies[defenderIndex].attacked = true;
        enemies[selectedUnit].col = oldCol;
        enemies[selectedUnit].row = oldRow;
        removeEnemy(selectedUnit);
      }
    }

    if(enemies[selectedUnit].side == 0) {
      revealAround((int) unitStats[enemies[selectedUnit].typeId][4], (int) enemies[selectedUnit].col, (int) enemies[selectedUnit].row);
      scrollToCursor(enemies[selectedUnit].col, enemies[selectedUnit].row);
    }

    pendingDir = 0;
    flagMask = 0;
    enemies[selectedUnit].ready = true;
    if(!flagTrue8) {
      lastTile = this.getTileCost(enemies[selectedUnit].col, enemies[selectedUnit].row);
      if(flagTrue16) {
        enemies[this.selectedUnit].moves -= 1;
      } else {
        // Moves are kept in thirds. A tile with cost 2 takes 6, and the result is floored at 0.
        enemies[this.selectedUnit].moves -= buildingData[lastTile][3] * 3;
      }

      if(enemies[this.selectedUnit].moves < 0) {
        enemies[this.selectedUnit].moves = 0;
      }
    }

    barWidth = 0;
    // A side-0 unit in state 6 that reaches its home cell is reactivated and its cooldown cleared.
    if(enemies[selectedUnit].side == 0 && enemies[selectedUnit].state == 6 && enemies[selectedUnit].col == enemies[selectedUnit].homeCol && enemies[selectedUnit].row == enemies[selectedUnit].homeRow) {
      barWidth = 1;
    }

    dirty2 = true;
    forceMove = false;
    if(this.actionDone) {
      this.actionDone = false;
      repaint(0, 0, 176, 208);
    }

    if(barWidth != 0) {
      enemies[selectedUnit].cooldown = -128;
      enemies[selectedUnit].state = 0;
      enemies[selectedUnit].canAct = true;
      gameState = GAME_ACTIVE;
    }

    if(enemies[selectedUnit].moves == 0) {
      enemies[selectedUnit].canAct = false;
      if(enemies[selectedUnit].side == 0) {
        researchPoints++;
        this.repaint(0, 0, 176, 208);
        if(enemies[selectedUnit].side == 0 || hasCellFlag(512, enemies[selectedUnit].col, enemies[selectedUnit].row)) {
          try {
            // The pause keeps the final position on screen before the selection moves on.
            Thread.sleep(500L);
          } catch (Exception e) {
          }
        }

        // When pendingCount is 33 or 34, automatic selection of the next unit is suppressed.
        if(pendingCount != 33 && pendingCount != 34) {
          if(pendingCount == 14) {
            updateSelection(true);
          } else {
            updateSelection(false);
          }
        }
      } else {
        gameState = GAME_IDLE;
      }
    }

    if(firstMsg != 0) {
      dialogType = pendingCount;
      message = formatPlaceholder(texts[7], unitName);
      showTitle(0);
    }

    if(stealMsg != 0) {
      dialogType = pendingCount;
      // The first placeholder takes the side name and the second takes the unit name.
      message = formatPlaceholder(texts[22], currentText);
      message = formatPlaceholder(message, unitName);
      showTitle(1);
    }

    if(moveMsg > 0) {
      dialogType = pendingCount;
      if(moveMsg == 1) {
        message = formatPlaceholder(texts[25], unitName);
        showTitle(1);
      } else if(pendingCount != 36) {
        message = texts[15];
        showTitle(1);
      }
    }

    unitName = null;
  }

  public void drawMovingUnit(Graphics g) {
    if(!this.forceMove) {
      for(loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
        // Each frame takes the first non-zero trail entry as the sprite position and then clears
        // it. An entry at exactly (0, 0) counts as empty.
        if(this.commandState[loopIndex2][0] != 0 || this.commandState[loopIndex2][1] != 0) {
          this.pixelX = this.commandState[loopIndex2][0];
          this.pixelY = this.commandState[loopIndex2][1];
          break;
        }
      }

      for(loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
        if(this.commandState[loopIndex2][0] != 0 || this.commandState[loopIndex2][1] != 0) {
          this.commandState[loopIndex2][0] = 0;
          this.commandState[loopIndex2][1] = 0;
          break;
        }
      }

      // loopIndex2 stops at 2 only when the last trail entry was the one cleared. That marks the
      // move as ready for its next step.
      if(loopIndex2 == 2) {
        this.dirty2 = true;
      }
    }

    // Player or Computer Sprite
    this.drawImageClipped(g, this.imgStatus, this.pixelX + 1, this.pixelY + 6, this.players[this.enemies[this.selectedUnit].side].colorIndex * 15, 0, 14, 5);
    this.drawImageClipped(g, this.imgIcon, this.pixelX - 2, this.pixelY - 10, this.lastUnitType % 5 * 21, this.lastUnitType / 5 * 21, 20, 20);
    
    // gate images ( attack )
    if(this.forceMove) {
      barWidth = (this.enemies[this.selectedUnit].col - this.scrollX) * 16 + 9;
      slotIndex = (this.enemies[this.selectedUnit].row - this.scrollY2) * 16 + 0;      
      if((flagMask & 8) != 0) {
        barWidth -= 8;
      } else if((flagMask & 4) != 0) {
        barWidth += 8;
      }

      if((flagMask & 2) != 0) {
        slotIndex -= 4;
      } else if((flagMask & 1) != 0) {
        slotIndex += 9;
      }

      // The gate frame switches every two ticks of animFrame2. Anchor 1|2 is HCENTER|VCENTER.
      g.drawImage(this.gateImages[animFrame2 % 4 > 1 ? 1 : 0], barWidth, slotIndex, 1 | 2);
    }
  }

  public int itemCursor;

  public int colCount;
  public int pageItemCount;
  public int barWidth;
  public int loopIndex2;
  public int colIndex;
  public int lastTile;
  public String currentText;

  public int[] scores;

  public int[][] grid;
  public byte[][] unitStats;
  public String[] labels;
  public String[] levelNames;
  public String[][] itemNames;
  public byte[][] buildingData;
  public byte[][] cityBuildings;
  public int count;
  public byte[] itemTypes;
  public byte[][] cellValues;
  public short[][] initialTable = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
      {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
  
  public int centerX, centerY; // Cursor
  public Enemy[] enemies;
  public Unit[] units;
  public Side[] players;
  public String[] messages;
  public String[] texts;
  public boolean needsRedraw;
  public int textColor;
  public int delay;
  public String message;
  public int dialogType;
  public int pendingCount;


  public int selectedIndex = -1;
  public int hoverIndex = -1;
  /**
   * Field initialisers run in order, so both targets start at -1.
   */
  public int leftMenuTarget = selectedIndex;
  public int rightMenuTarget = hoverIndex;
  public boolean inSelect;
  public int gridCursor;

}
