import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen canvas that draws the four-tab menu and its panels, and scores the cells around a
 * unit.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

    public Font font;
    public static int lineHeight;
    public static int digitWidth;
    public Image iconImage;
    public Image imgButtonB;
    public Image imgIcon;
    public Image extraImage;
    public Image imgFont;
    public Image frameAltImage;
    public Image buttonAltImage;
    public short[] cellIds;
    public static int selectedUnit;
    public int animFrame = 0;
    public int mapWidth;
    public int mapHeight;
    public int scrollX = 0;
    public int scrollY2 = 0;
    public int currentMode;
    public int previousMode;
    public int levelIndex;
    public int[] gold2;
    public int[] extraValues;
    public int[][] valueGrid;
    public byte[][] unitStats;
    public String[] headerLabels;
    public String[][] itemNames;
    public String[] names;
    public byte[][] cityTerrain;
    public String[] itemNames2;
    public byte[][] armorStats;
    public byte[][] classTable;
    public boolean[][] flagGrid;
    public byte[][] unitTypes;
    public byte[][] altIds;
    public int centerX;
    public int centerY;
    public Enemy[] enemies;
    public Unit[] units;
    public String[] messages;
    public int[] indexTable;
    public int textColor;
    public int selectedIndex = -1;
    public int gridSize;
    public int iteration;
    public int attackStat;
    public int defenseStat;
    public int moveStat;
    public int visibleRows;
    public int cursorIndex;
    public int[] barColors;
    public int primaryCount;
    public int blueCount;
    public int accuracy;
    public int baseValue;
    public int[][] posTable;
    public int[] baseCounts;
    public int[] extraCounts;
    public int[] buildListSize;
    public int menuIndex;
    public int innerIndex;
    public int frameSize;
    public int barWidth;
    public int slotIndex;
    public int lastTile;
    public int cellSize;
    public int scrollOffset;
    public int contentY;
    public String currentText;
    public int[] extraTable;
    public static int frameCount;
    public byte codes[] = {22, 1, 21, 21};
    public int cursorRow;
    public int colCursor;
    public int accel;
    public static int sharedValue;
    public boolean paused = false;

    public void paintMenu2(Graphics g)
    {
      paintBackground(g);
      paintTitleBar(g);
      g.setColor(0x4a2800);
      g.drawRect(0,12,175,182);
      //标题
     drawImageClipped(g,imgButtonB,22,43,
                        frameRects[14][0], frameRects[14][1],
                        frameRects[14][2], frameRects[14][3]);

      frameSize=0;
      for(menuIndex=0;menuIndex<4;menuIndex++){
          if(menuIndex==iteration){
                    // The selected tab is wider. The selected background below is placed as if
                    // every earlier tab had the unselected width.
                    frameSize+=frameRects[2][2];
          }else{
              //未选中底
                drawImageClipped(g,imgButtonB,frameSize+22,35,
                        frameRects[1][0], frameRects[1][1],
                        frameRects[1][2], frameRects[1][3]);
               frameSize+=frameRects[1][2];
          }
      }
      //选中底
                drawImageClipped(g,imgButtonB,iteration*frameRects[1][2]+22,30,
                        frameRects[2][0], frameRects[2][1],
                        frameRects[2][2], frameRects[2][3]);

    //四个键
      if(animFrame==0){
          drawImageClipped(g,imgButtonB,24+iteration*frameRects[1][2],32,
                        frameRects[3+iteration][0], frameRects[3+iteration][1],
                        frameRects[3+iteration][2], frameRects[3+iteration][3]);
      }else{
                // While animating, the icon comes from frameAltImage, one 10-pixel-high frame per
                // animFrame step starting at animFrame 1.
                drawImageClipped(g,frameAltImage,24+iteration*frameRects[1][2],32,
                        frameRects[3+iteration][0], (animFrame-1)*10,
                        frameRects[3+iteration][2], frameRects[3+iteration][3]);
      }

      textColor=0xffffff;

     //选中图标文字
     int x = 17 + 4 * frameRects[1][2] + frameRects[7][2];
     switch(iteration){
      case 0:
             drawText(g, messages[84], x, 32, Graphics.TOP | Graphics.LEFT);
              drawUnitInfo(g);
              return;
      case 1:
		drawText(g, "G", x, 32, Graphics.TOP | Graphics.LEFT);
		frameSize = 0;
		lastTile = gold2[0];
		// count the extra digits so the amount is right-aligned
		while (true) {
			lastTile /= 10;
			if (lastTile <= 0) {
				break;
			}
			frameSize++;
		}
		// Example: an amount of 1234 gives frameSize 3, so the text starts at 134 - 3 *
		// digitWidth. Zero and negative amounts get no shift.
		drawText(g, String.valueOf(gold2[0]), 134 - digitWidth * frameSize, 32, Graphics.TOP | Graphics.LEFT);
              drawBattleInfo(g);
                return;
      case 2:
                drawSidePanels(g);
                return;
      case 3:
                drawOptionsPanel(g);
		break;
      default:
		break;
     }
}

public void drawCounters(Graphics g, int left, int top) {
		int count1 = primaryCount;
		int count2 = this.blueCount;
		int count3 = accuracy;
		int counter = count1 + count2 + count3;
		cellSize = 0;
		if (counter < 3) {
			cellSize = counter;
		} else {
			// With three or more icons the first row holds the larger half. For example, 5 icons
			// give 3 on top and 2 on a second row 8 pixels lower.
			cellSize = (counter / 2 + (counter % 2 != 0 ? 1 : 0));
		}
		barWidth = 7;
		slotIndex = 0;
		// Wide rows tighten the 7-pixel spacing. With 3 per row, 21 / 16 = 1 and (21 % 16) / 5 =
		// 1, so the spacing is 7 - 3 = 4; two per row keeps 7.
		if ((cellSize * 7) / 16 > 0) {
			barWidth -= (cellSize * 7) / 16 + ((cellSize * 7) % 16) / 5 + 1;
		}
		int x = left;
		int y = top;
		// primaryCount icons are drawn first, then blueCount, then accuracy. With a total of zero
		// the loop never runs, so a zero cellSize never reaches the modulo.
		for (int i = 0; i < counter; i++) {
			if (cellSize <= i) {
				slotIndex = 8;
			}
			if (count1 > 0) {
				drawImageClipped(g, imgButtonB, x + i % cellSize * barWidth, y + slotIndex,
						frameRects[24][0], frameRects[24][1], frameRects[24][2], frameRects[24][3]);
				count1--;
			} else if (count2 > 0) {
				drawImageClipped(g, imgButtonB, x + i % cellSize * barWidth, y + slotIndex,
						frameRects[25][0], frameRects[25][1], frameRects[25][2], frameRects[25][3]);
				count2--;
			} else if (count3 > 0) {
				drawImageClipped(g, imgButtonB, x + i % cellSize * barWidth, y + slotIndex,
						frameRects[26][0], frameRects[26][1], frameRects[26][2], frameRects[26][3]);
						count3--;
			}
		}
}

public void drawUnitInfo(Graphics g)	{

	contentY = 45;
	currentText = itemNames[units[selectedUnit].nameGroup][units[selectedUnit].nameIndex];
	if (units[selectedUnit].rank > 0) {
		// A rank above zero is appended plus one, so rank 1 prints as 2.
		currentText += units[selectedUnit].rank + 1;
	}
	drawHeaderBar(g, contentY, 114);
	textColor = 0xffffff;
	drawText(g, currentText, 85 - (176 - font.stringWidth(currentText)) / 2 + 45, contentY + lineHeight / 2 + 4, 3);
	g.setColor(0);
	contentY += 19;
	g.drawRect(32, contentY, 115, 80);
	g.drawRect(113, contentY, 34, 80);
	g.setColor(40, 0, 3);
	g.fillRect(114, contentY + 1, 33, 79);
	contentY++;
	contentY--;
	frameSize = wrapColumn(centerX - 2 - scrollX);
	// The 5x5 minimap is centred on centerX, centerY, with wrapColumn handling the horizontal
	// wrap.
	drawMapRegion(g, frameSize * 16 - 33, (centerY - 2 - scrollY2) * 16 - contentY, 5, 5);
	drawImageClipped(g, imgFont, 65, contentY + 32, bandRects[0][0], bandRects[0][1], bandRects[0][2], bandRects[0][3]);
	g.setColor(0xff0000);
	for (menuIndex = 0; menuIndex < 5; menuIndex++) {
		for (innerIndex = 0; innerIndex < 5; innerIndex++) {
			if (hasCellFlag(256, centerX - 2 + menuIndex, centerY - 2 + innerIndex)) {
				// computeCombat must run before drawCounters, because it sets primaryCount,
				// blueCount and accuracy, which drawCounters reads.
				computeCombat(menuIndex + centerX - 2, innerIndex + centerY - 2, selectedUnit);

				if (getCellValue(menuIndex + centerX - 2, innerIndex + centerY - 2) == selectedUnit) {
					drawCounters(g, 33 + menuIndex * 16, contentY + innerIndex * 16);
				} else {
					g.drawRect(34 + menuIndex * 16, contentY + innerIndex * 16 + 1, 14, 14);
				}
			}
		}
	}
	for (menuIndex = 0; menuIndex < 2; menuIndex++) {
		for (innerIndex = 0; innerIndex < 2; innerIndex++) {
			drawImageClipped(g, imgButtonB, 33 + menuIndex * 64, contentY + innerIndex * 64,
					frameRects[15][0], frameRects[15][1], frameRects[15][2], frameRects[15][3]);
		}
	}

	frameSize = getBuildCost(selectedUnit);
	barWidth = units[selectedUnit].strength;
	slotIndex = 0;
	// Strength beyond half the build cost spills into the second bar. A cost of 10 and strength 7
	// show 5 of 5 in the first bar and 2 of 5 in the second; strength up to 5 leaves the second
	// bar empty.
	if (frameSize / 2 < barWidth) {
		slotIndex = barWidth - (frameSize / 2);
	}
	for (menuIndex = 0; menuIndex < 2; menuIndex++) {
		drawImageClipped(g, imgButtonB, 116, contentY + (13 + 5 * menuIndex) * 1, frameRects[16][0], frameRects[16][1], frameRects[16][2], frameRects[16][3]);
	}
	drawProgressBar(g, frameSize / 2, barWidth - slotIndex, 125, contentY + 14, 20, 2);
	drawProgressBar(g, frameSize / 2, Math.min(frameSize / 2, slotIndex), 125, contentY + 19, 20, 2);

	if (animFrame == 0) {
		drawImageClipped(g, imgButtonB, 114, contentY, frameRects[22][0], frameRects[22][1], frameRects[22][2], frameRects[22][3]);
		drawImageClipped(g, imgButtonB, 114, contentY + 24, frameRects[23][0], frameRects[23][1], frameRects[23][2], frameRects[23][3]);
	} else {
		drawImageClipped(g, buttonAltImage, 114, contentY, frameRects[22][0] - 19, (animFrame - 1) * 11, frameRects[22][2], frameRects[22][3]);
		drawImageClipped(g, buttonAltImage, 114, contentY + 24, frameRects[23][0] - 19, (animFrame - 1) * 11, frameRects[23][2], frameRects[23][3]);

	}

	for (menuIndex = 0; menuIndex < 3; menuIndex++) {
		drawImageClipped(g, imgButtonB, 120, contentY + 36 + menuIndex * 7,
			frameRects[16 + menuIndex][0], frameRects[16 + menuIndex][1], frameRects[16 + menuIndex][2], frameRects[16 + menuIndex][3]);
		drawImageClipped(g, imgButtonB, 120, contentY + 57 + menuIndex * 7,
			frameRects[19 + menuIndex][0], frameRects[19 + menuIndex][1], frameRects[19 + menuIndex][2], frameRects[19 + menuIndex][3]);
	}

	drawNumber(g, units[selectedUnit].attack, 140, contentY + 37, 1);
	drawNumber(g, units[selectedUnit].defense, 140, contentY + 44, 1);
	drawNumber(g, units[selectedUnit].move, 140, contentY + 51, 1);

	drawNumber(g, attackStat, 140, contentY + 58, 1);
	drawNumber(g, defenseStat, 140, contentY + 65, 1);
	drawNumber(g, moveStat, 140, contentY + 72, 1);

	contentY += 82;

	g.setColor(0);
	for (menuIndex = 0; menuIndex < 3; menuIndex++) {
		g.drawRect(37 + menuIndex * 17, contentY, 14, 16);
		g.drawRect(94 + menuIndex * 17, contentY, 14, 16);
	}

	g.setColor(244, 193, 136);
	for (menuIndex = 0; menuIndex < 3; menuIndex++) {
		g.drawRect(37 + menuIndex * 17, contentY, 13, 15);
		g.drawRect(94 + menuIndex * 17, contentY, 13, 15);
	}
	g.setColor(180, 106, 41);
	for (menuIndex = 0; menuIndex < 3; menuIndex++) {
		g.fillRect(38 + menuIndex * 17, contentY + 1, 13, 15);
		g.fillRect(95 + menuIndex * 17, contentY + 1, 13, 15);
	}
	for (menuIndex = 0; menuIndex < 3; menuIndex++) {
		drawImageClipped(g, imgButtonB, 41 + menuIndex * 17, contentY + 1 + 2,
			frameRects[11 + menuIndex][0], frameRects[11 + menuIndex][1], frameRects[11 + menuIndex][2], 8);
		drawImageClipped(g, imgButtonB, 98 + menuIndex * 17, contentY + 1 + 2,
			frameRects[8 + menuIndex][0], frameRects[8 + menuIndex][1], frameRects[8 + menuIndex][2], 8);
	}

 paintUnitInfo(g, contentY);

	 //绘制部队选择框
		if(cursorRow == 2){
			g.setColor(0xff0000);
			g.drawRoundRect(94 + colCursor * 17, contentY, 14, 18, 7, 5);
		}
		else if(cursorRow == 1){
			g.setColor(0xffffff);
			g.drawRect(33 + colCursor * 16, 31 + accel * 16 + 32, 16, 16);
		}
}

    /**
     * Scans the 20 cells of a 5x5 window around the unit, leaving out its corners and centre.
     */
    public int chooseBestCell(int paraUnit)
    {
    int max0 = 0;
    int max1 = 0;
    int max2 = 0;
    int minId2=-127;
    int startX=wrapColumn(units[paraUnit].column-2);
    int startY=(units[paraUnit].row-2);
    for(int i=0;i<5;i++)
    {
       // Columns wrap around the map width, while rows are clipped at the map edges below.
       int preAttackX=(startX+i)%mapWidth;
      for(int j=0;j<5;j++)
      {
		// skip the corners and the centre of the 5x5 area
		if ((i == 0 || i == 4) && (j == 0 || j == 4)) {
            continue;
        }
        if ((i == 2 ) && (j == 2)) {
            continue;
        }

        if (!(startY+j>=0) || !(startY+j<mapHeight))
        {
          continue;
        }

		// A cell qualifies if the unit's class is nonzero or the cell carries flag 0x200, the cell
		// lacks flag 0x100, and getCellValue reports -128 for it.
		if ((units[paraUnit].unitClass != 0) || hasCellFlag(0x200, preAttackX, startY+j))
		{
		  if (!hasCellFlag(0x100, preAttackX, startY+j))// 该点没有选中标志
		  {
			if (getCellValue(preAttackX, startY+j)==-128)//该点敌人不存在
			{
			  computeCombat(preAttackX, startY+j, paraUnit);
			  // Candidates are ranked by primaryCount, then blueCount, then accuracy. The
			  // comparison is strict and the maxima start at zero, so a cell scoring zero on all
			  // three is never chosen. Ties keep the cell found first, scanning column by column.
			  if ((max0 < primaryCount) ||
				  ((max0 == primaryCount) && (max1 < blueCount))    ||
				  ((max0 == primaryCount) && (max1 == blueCount) && (max2 < accuracy)))
			  {
				// The result indexes the 5x5 window around the unit, with column offset i - 2 and
				// row offset j - 2. -127 means no cell qualified.
				minId2 = i+j*5;
				max0 = primaryCount;
				max1 = blueCount;
				max2 = accuracy;
			  }
			}
		  }
		}
      }
    }

    return minId2;
  }

    public int chooseWorstCell(int paraUnit)
    {
    // With the minima starting at 10, a cell whose primaryCount exceeds 10 is never chosen. -127
    // is returned when nothing qualifies.
    int min0 = 10;
    int min1 = 10;
    int min2 = 10;
    int minId2=-127;
    int startX=wrapColumn(units[paraUnit].column-2);
    int startY=(units[paraUnit].row-2);
    for(int i=0;i<5;i++)
    {
       int preAttackX=(startX+i)%mapWidth;
      for(int j=0;j<5;j++)
      {
		if ((i == 0 || i == 4) && (j == 0 || j == 4)) {
            continue;
        }
        if ((i == 2 ) && (j == 2)) {
            continue;
        }

        if (!(startY+j>=0) || !(startY+j<mapHeight))
        {
          continue;
        }

		// Only cells carrying flag 0x100 and already holding this unit are considered. Ranking is
		// the reverse of chooseBestCell: smallest primaryCount, then blueCount, then accuracy.
		if (hasCellFlag(0x100, preAttackX, startY+j) && getCellValue(preAttackX, startY+j)==paraUnit)
		{
		  computeCombat(preAttackX, startY+j, paraUnit);
		  if ((min0 > primaryCount) ||
			  ((min0 == primaryCount) && (min1 > blueCount))    ||
			  ((min0 == primaryCount) && (min1 == blueCount) && (min2 > accuracy)))
		  {
			minId2 = i+j*5;
			min0 = primaryCount;
			min1 = blueCount;
			min2 = accuracy;
		  }
		}
      }
    }

    return minId2;
  }

public void drawFrame(Graphics g, int x, int y, int w, int h, int borderColor) {
	int j;
	// The height grows by 18, so the 73 passed from drawBattleInfo gives a 91-pixel frame.
	h+=18;
	int x2 = (x + w / 2);
	int y1 = y;
	int y2 = (y + h);
	g.setColor(0xb87935);
	g.fillRoundRect(x + 1, y1 + 2, w - 2, h - 4, 7, 5);
	g.setColor(0xe8c871);
	g.drawRect(x + 1, y1 + 1, w - 3, h - 3);
	g.setColor(borderColor);
	g.drawRoundRect(x, y1, w - 1, h - 1, 7, 5);
	g.drawLine(x + 1, y1 + 7, x + w - 1, y1 + 7);
	g.drawLine(x + 1, y2 - 7 - 1, x + w - 1, y2 - 7 - 1);
	for (j = 0; j < 2; j++) {
		g.drawLine(x2 - 10 + j, y1 + 6, x2 - 5 + j, y1 + 1);
		g.drawLine(x2 + 9 + j, y1 + 6, x2 + 4 + j, y1 + 1);
		g.drawLine(x2 - 10 + j, y2 - 7, x2 - 5 + j, y2 - 2);
		g.drawLine(x2 + 9 + j, y2 - 7, x2 + 4 + j, y2 - 2);
	}
	g.setColor(0x390301);
	// The dark body fills between the two divider lines, leaving the trim at each end.
	g.fillRect(x + 1, y1 + 8, w - 2, h - 16);
	for (j = 0; j < 3; j++) {
		g.drawLine(x2 - 9 + j, y1 + 7, x2 - 3 + j, y1 + 1);
		g.drawLine(x2 + 7 + j, y1 + 7, x2 + 1 + j, y1 + 1);
		g.drawLine(x2 - 9 + j, y2 - 8, x2 - 3 + j, y2 - 2);
		g.drawLine(x2 + 7 + j, y2 - 8, x2 + 1 + j, y2 - 2);
	}
	x2 -= 6;
}

public void drawBattleInfo(Graphics g) {
	scrollOffset = 0;
	// -127 marks no selected unit, and then nothing is drawn.
	if (selectedUnit != -127) {
		innerIndex = units[selectedUnit].unitClass;
		drawFrame(g, 25, 45, 126, 69 + 4, 0x955e22);
		g.setColor(0xffffff);
		g.fillRect(60, 139, 73, 5);
		g.setColor(60, 0, 10);
		g.fillRoundRect(24, 138, 20, 20, 7, 5);
		g.fillRoundRect(18 + 28, 138 + 8, 106, 14, 7, 6);
		// Scroll just enough to keep the cursor on the last visible row; cursor 7 with 5 visible
		// rows gives an offset of 3.
		if (cursorIndex >= visibleRows) {
			scrollOffset = (cursorIndex + 1) - visibleRows;
		}
		cellSize = 0;
		slotIndex = 0;
		lastTile = 0;
		// skip the entries scrolled out above the list
		for (menuIndex = 0; menuIndex < scrollOffset; menuIndex++) {
			cellSize++;
			if (slotIndex == 0) {
				if (cellSize >= (baseCounts[innerIndex])) {
					cellSize = 0;
					slotIndex++;
				}
			} else if (slotIndex == 1) {
				if (extraCounts[innerIndex] == 0) {
					slotIndex++;
					cellSize = 0;
					continue;
				}
				if (cellSize >= extraCounts[innerIndex]) {
					cellSize = 0;
					slotIndex++;
				}
			}
		}
		while (true) {
			barWidth = 0 + (menuIndex - scrollOffset) * (lineHeight + 2) + 30;
			if (menuIndex == cursorIndex) {
				g.setColor(104, 122, 0);
				g.fillRoundRect(32, barWidth + 25, 116, lineHeight + 2, 7, 5);
			}
			if (frameCount == menuIndex) {
				drawImageClipped(g, imgButtonB, 26, barWidth + 29, frameRects[17][0], frameRects[17][1], frameRects[17][2], frameRects[17][3]);
			}
			if (slotIndex == 0) {
				// Each list has three sections in order: unit types up to baseCounts, named
				// entries up to extraCounts, then items up to buildListSize. A -128 entry is not
				// drawn and does not advance the row.
				if (unitTypes[innerIndex][menuIndex] != -128) {
					frameSize = unitTypes[innerIndex][menuIndex];
					drawText(g, headerLabels[frameSize] + "(" + unitStats[frameSize][0] + "/" + unitStats[frameSize][1] + "/" + unitStats[frameSize][2] + ")", 34, barWidth + 26 + 2, 0);
					cellSize++;
					menuIndex++;
				}
				if (cellSize >= baseCounts[innerIndex]) {
					cellSize = 0;
					slotIndex++;
				}
			} else if (slotIndex == 1) {
				if (extraCounts[innerIndex] == 0) {
					cellSize = 0;
					slotIndex++;
					continue;
				}
				// The second and third sections share one altIds row, indexed from the first entry
				// after the base section.
				frameSize = menuIndex - baseCounts[innerIndex];
				if (altIds[innerIndex][frameSize] != -128) {
					drawText(g, names[altIds[innerIndex][frameSize]], 34, barWidth + 26 + 2, 0);
					cellSize++;
					menuIndex++;
				}
				if (cellSize >= extraCounts[innerIndex]) {
					cellSize = 0;
					slotIndex++;
				}
			} else if (slotIndex == 2) {
				frameSize = menuIndex - baseCounts[innerIndex];
				if (altIds[innerIndex][frameSize] != -128) {
					// -127 draws messages[78] in parentheses instead of an item name.
					if (altIds[innerIndex][frameSize] == -127) {
						drawText(g, "(" + messages[78] + ")", 34, barWidth + 26 + 2, 0);
					} else {
						drawText(g, itemNames2[altIds[innerIndex][frameSize]], 34, barWidth + 26 + 2, 0);
					}
					cellSize++;
					menuIndex++;
				}
				if (cellSize >= buildListSize[innerIndex]) {
					break;
				}
			}
			// Stop after the last visible row.
			if (menuIndex > visibleRows - 1 + scrollOffset) {
				break;
			}
		}
		frameSize = 0;
		switch(units[selectedUnit].equipKind)	{
			case 0:
				// Portraits sit on a 21-pixel grid, five per row, each 20x20.
				drawImageClipped(g, imgIcon, 25, 138, units[selectedUnit].equipId % 5 * 21, units[selectedUnit].equipId / 5 * 21, 20, 20);
				drawText(g, headerLabels[units[selectedUnit].equipId], 95 , 155, 3);
				frameSize =	unitStats[units[selectedUnit].equipId][3] * 10;
				break;
			case 1:
				slotIndex = units[selectedUnit].equipId;
				drawImageClipped(g, iconImage, 25 + 2, 138 + 5, slotIndex % 6 * 16, slotIndex / 6 * 9, 16, 9);
				drawText(g, names[units[selectedUnit].equipId], 95, 155, 3);
				frameSize = cityTerrain[units[selectedUnit].equipId][1] * 10;
				break;
			case 2:
				if (units[selectedUnit].equipId == -127) {
					drawText(g, messages[78], 100, 155, 3);
					break;
				}
				// Icons in this sheet sit on a 16x9 grid, six per row, and this kind starts at
				// icon 13.
				slotIndex = 13 + units[selectedUnit].equipId;
				drawImageClipped(g, iconImage, 25 + 2, 138 + 5, slotIndex % 6 * 16, slotIndex / 6 * 9, 16, 9);
				drawText(g, itemNames2[units[selectedUnit].equipId], 95 - 3, 155, 3);
				frameSize = armorStats[units[selectedUnit].equipId][1] * 100;
				break;
			default:
				break;
		}
		// An equipment id of -127 gets no progress bar.
		if (units[selectedUnit].equipId != -127) {
			if (innerIndex != 0) {
				// For a nonzero unit class the maximum is rescaled by the level's class factor.
				// The division by 10 happens first, so any remainder is dropped before
				// multiplying.
				frameSize = (frameSize / 10) * classTable[levelIndex][4];
			}
			// The maximum is raised to the current progress, so the bar never runs past 72 pixels.
			if (frameSize < units[selectedUnit].progress) {
				frameSize = units[selectedUnit].progress;
			}
			slotIndex = 0;
			// scale the bar to 72 pixels in 1/1024 steps
			frameSize = (frameSize << 10) / 72;
			if (frameSize != 0) {
				// Example: a maximum of 200 and progress 50 give frameSize 204800 / 72 = 2844 and
				// a bar of 51200 / 2844 = 18 pixels. frameSize is zero only when both are zero,
				// which leaves the bar empty instead of dividing by zero.
				slotIndex =  ((units[selectedUnit].progress << 10) / frameSize);
			}
			for (menuIndex = 0; menuIndex < 5; menuIndex++) {
				// barColors needs at least five entries, one per bar line.
				g.setColor(barColors[menuIndex]);
					g.drawLine(60, 139 + menuIndex * 1, 60 + slotIndex, 139 + menuIndex * 1);
			}
			g.setColor(60, 0, 10);
			g.drawRoundRect(59, 138, 75 - 1, 5 + 1, 7, 5);
		}
	}
}

public void drawSidePanels(Graphics g)
{
   int tx=26;
       int ty=46;

   barWidth=font.stringWidth(messages[48])+2;
   slotIndex=font.stringWidth(messages[49])+2;

    g.setColor(0x9fbb00);

    g.drawRect(tx,ty,barWidth-1+12,6);
    g.drawRect(tx,ty+61,slotIndex-1+12,6);

  g.setColor(65,76,1);
  g.drawRect(tx,ty-8+lineHeight,barWidth-1+12,6);
  g.drawRect(tx,ty+53+lineHeight,slotIndex-1+12,6);

    g.setColor(104,122,0);
    g.fillRoundRect(tx,ty+1,barWidth+12,lineHeight,7,5);
    g.fillRoundRect(tx,ty+62,slotIndex+12,lineHeight,7,5);

    g.setColor(0x623201);
    g.drawRoundRect(tx-1,ty-1,barWidth+1+12,lineHeight+1,7,5);
    g.drawRoundRect(tx-1,ty+lineHeight,125,43,7,5);
    g.drawRoundRect(tx-1,ty+60,slotIndex+1+12,lineHeight+1,7,5);
   g.drawRoundRect(tx-1,ty+60+lineHeight,125,43,7,5);

  g.setColor(57,3,1);
  g.fillRoundRect(tx,ty+lineHeight,124,43,7,5);
  g.fillRoundRect(tx,ty+61+lineHeight,124,43,7,5);

    drawText(g,messages[48],tx+1,(ty+2),Graphics.TOP|Graphics.LEFT);
    drawText(g,messages[49],tx+1,(ty+62),Graphics.TOP|Graphics.LEFT);

    // collectUnitsAt returns the count and fills cellIds. The first five go on the top row and the
    // rest on the second.
    gridSize=collectUnitsAt(centerX,centerY);

    // units on the cell, five per row
    for(menuIndex=0;menuIndex<gridSize;menuIndex++)
    {
       if(menuIndex<5){
			cellSize=0;
		}
		else{
			cellSize=1;
		}
    	barWidth= enemies[cellIds[menuIndex]].portrait;
    	drawImageClipped(g,imgIcon,(tx+1)+21*(menuIndex-cellSize*5),(ty+1)+cellSize*21+lineHeight,barWidth%5*21,barWidth/5*21,20,20);
    	drawCellLabel(g,cellIds[menuIndex],
                         (tx+11)+21*(menuIndex-cellSize*5),29+cellSize*21+lineHeight+26);
       }

 int dx=tx+1;
       int dy=ty+63;
  for (menuIndex=0;menuIndex<2;menuIndex++)  {
	for (innerIndex=0;innerIndex<5;innerIndex++){
	   barWidth=units[selectedUnit].memberIds[menuIndex*5+innerIndex];
	   // Member slots hold -127 when empty; the ten slots are shown as two rows of five.
	   if(barWidth!=-127){
		drawImageClipped(g,imgIcon,
				  dx+innerIndex*21,dy+menuIndex*21*1+lineHeight,
				   enemies[barWidth].portrait%5*21, enemies[barWidth].portrait/5*21,20,20);
			}
	  }
	 }

}

}
