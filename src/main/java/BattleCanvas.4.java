import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the menu, dialog and stats screens on a 176-pixel-wide layout, so
 * x 88 is the horizontal centre. The draw methods share scratch fields (loopIndex2, lastTile,
 * currentText, barWidth, slotIndex, colIndex) and overwrite them. Nothing should read those fields
 * after a draw call, and two draws must not run at once.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    public static int lineHeight;
    public static int columnScale;
    public static int rowHeight;
    public static int cellHeight;

    public int tileSize = 32;

    public Font font;
    public Image imgButtonB;
    public Image arrowImage;
    public Image tileImage;

    public int visibleRows2 = 0;

    public Image[] images;

    public String levelNames[];
    public int count;
    public static int animFrame2;
    public int animFrame = 0;
    public int[] scores;
    public int grid[][];
    public String[] buildingNames;
    public boolean active;
    public int savedScreen;
    public int cursorMode;
    public int listScroll;
    public int menuSel;
    public int subScreen;
    public int dialogState;
    public int dialogSelection;
    public int choiceIndex2;
    public Unit[] units;
    public String[] headerLabels;
    public String[] messages;
    public String[] labels;
    public String[][] itemNames;
    public Side[] players;
    public int textColor;
    public String currentText;
    public boolean busy;
    public int buttonRow;
    public int choiceIndex;
    public int difficultyRow;
    public int flagIndex;
    public int levelRow;
    // left x of the highlight box for a centred menu; negative until measured
    public int boxWidth;
    public byte[] flags;
    public int[] unitCounts;
    public int[][] unitOrder;
    public int[] barColors;
    public int slotIndex;
    public int scrollY;
    public int scrollX;
    public boolean confirmYes;
    public int scrollOffset;
    public String savedTitle;

    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int loopIndex2;
    public int colIndex;
    public int lastTile;

    public int[] armyStrength;
    public int[] baseSupply;
    public int[] armyMoves;
    public int[] attackBonus;
    public int[] moveBonus;

    public int bonusAmount;
    public int barWidth;
    public int cellCount;
    public int accuracy;

    public int attackStat;
    public int defenseStat;
    public int moveStat;

    public int keyCode2 = -2000;
    public boolean keyState = false;

    public byte[] codes = {22, 1, 21, 21};

    public static int frameCount = 0;
    public int delay;

    public static short[] shortTable;
    public static int counterB = 0;

    public int[][] cooldownPairs;
    public byte[] attackOrder;

    public int contentY;

    /**
     * Lists messages[6..12] and highlights the row at cursorMode, which must be 0..6.
     */
    public void drawSelectMenu(Graphics graphics) {
        currentText = "";
        if (boxWidth < 0) {
            measureCenter(6, 7);
        }
        drawFramedBox(graphics, 176, 195);

        textColor = 0xFFFFFF;
        // The selected row is skipped here and drawn after the highlight panel, so the panel does
        // not cover its text.
        for (loopIndex2 = 0; loopIndex2 <= 6; loopIndex2++) {
            if (loopIndex2 == cursorMode) {
                continue;
            }
            drawText(graphics, messages[6 + loopIndex2], 89, 31 + 20 * loopIndex2, 17);
        }

        // Shift binds looser than minus, so the width is (88 - boxWidth)*2 + 10. With a widest
        // entry of 60, boxWidth is 58 and the panel runs from x 53 for 70 pixels, centred on 88.
        drawRoundedPanel(graphics, boxWidth - 5, 30 + cursorMode * 20, (88 - boxWidth << 1) + 10);
        drawText(graphics, messages[6 + cursorMode], 89, 31 + 20 * cursorMode, 17);
    }

    public void drawHeader(Graphics graphics) {
        drawScreen(graphics);
        drawFramedBox(graphics, font.stringWidth(messages[33]) + 20, lineHeight << 1);
        drawText(graphics, messages[33], 88, 98, 3);
    }

    public void drawTextPage2(Graphics graphics) {
        drawScreen(graphics);
        drawFramedBox(graphics, 176, lineHeight * (delay + 1));

        // savedTitle holds the lines, each one ended by '&'
        scrollOffset = -1;
        for (loopIndex2 = 0; loopIndex2 < delay; loopIndex2++) {
            // Java evaluates the first argument before the assignment in the second. Each pass
            // therefore starts one past the previous '&' and ends at the next one. savedTitle
            // needs at least delay '&' marks, or indexOf returns -1 and substring throws.
            currentText = savedTitle.substring(++scrollOffset, scrollOffset = savedTitle.indexOf("&", scrollOffset));
            // Centres delay lines around y 97. With lineHeight 12 and delay 3 the first line is at
            // 97 - 13*3/2 = 78, then 91 and 104.
            drawText(graphics, currentText, 15, 97 - (lineHeight + 1) * delay / 2 + loopIndex2 * (lineHeight + 1), 20);
        }
    }

    /**
     * dialogState -1 is a two-entry menu, 0 shows three rate bars and 1 shows a list of the
     * unlocked labels. Any other value draws only the frame.
     */
    public void drawDialog(Graphics graphics) {
        currentText = null;
        drawFramedBox(graphics, 176, 195);
        switch (dialogState) {
            case -1:
                if (boxWidth < 0) {
                    measureCenter(24, 2);
                }
                textColor = 0xFFFFFF;
                for (loopIndex2 = 0; loopIndex2 <= 1; loopIndex2++) {
                    drawText(graphics, messages[24 + loopIndex2], 89, 39 + 20 * loopIndex2, 17);
                }

                drawRoundedPanel(graphics, boxWidth - 5, 38 + dialogSelection * 20, (88 - boxWidth << 1) + 10);
                drawText(graphics, messages[24 + dialogSelection], 89, 39 + 20 * dialogSelection, 17);
                break;
            case 0:
                // Top of a block seven lines tall centred on y 97. The first box holds the two
                // selectable rows and the second box, below it, holds the greyed third row.
                lastTile = 97 - lineHeight * 7 / 2;
                graphics.setColor(0x000000);
                graphics.fillRoundRect(18, lastTile - 3, 140, (lineHeight << 2) + 6, 10, 10);
                graphics.setColor(0x000000);
                graphics.fillRoundRect(18, lastTile + (lineHeight << 2) + 9, 140, (lineHeight << 1) + 6, 10, 10);

                if (choiceIndex2 == 0) {
                    textColor = 0xFFFF00;
                } else {
                    textColor = 0xFFFFFF;
                }

                drawText(graphics, messages[35], 22, lastTile + lineHeight - 2, 20);
                if (choiceIndex2 == 1) {
                    textColor = 0xFFFF00;
                } else {
                    textColor = 0xFFFFFF;
                }

                drawText(graphics, messages[34], 22, lastTile - 2 + lineHeight * 3, 20);

                // the third value is shown greyed out and cannot be selected
                textColor = 0xC0C0C0;
                drawText(graphics, messages[36], 22, lastTile - 2 + lineHeight * 6, 20);

                // Rates are scaled by 10 to a percentage against a maximum of 100, so a rate of 7
                // fills 70% of the 63-pixel bar.
                drawProgressBar(graphics, 100, players[0].secondaryRate * 10, 83, lastTile + lineHeight * 3 + 1, 63, 6);
                drawProgressBar(graphics, 100, players[0].primaryRate * 10, 83, lastTile + lineHeight + 1, 63, 6);
                drawProgressBar(graphics, 100, players[0].remainingRate * 10, 83, lastTile + lineHeight * 6 + 1, 63, 6);
                textColor = 0xFFFFFF;
                // The percentage label moves 5 pixels right per rate step. A rate of 4 puts it at
                // x 103.
                drawText(graphics, new StringBuffer().append(players[0].secondaryRate * 10).append("%").toString(), 83 + players[0].secondaryRate * 5, lastTile + lineHeight * 3, 33);
                drawText(graphics, new StringBuffer().append(players[0].primaryRate * 10).append("%").toString(), 83 + players[0].primaryRate * 5, lastTile + lineHeight, 33);
                drawText(graphics, new StringBuffer().append(players[0].remainingRate * 10).append("%").toString(), 83 + players[0].remainingRate * 5, lastTile + lineHeight * 6, 33);

                // The rows sit two lines apart, so choiceIndex2 0 or 1 puts the left and right
                // arrows beside the first or second bar.
                drawImageClipped(graphics, arrowImage, 10, lastTile + lineHeight + (lineHeight << 1) * choiceIndex2, 63, 18, 7, 11);
                drawImageClipped(graphics, arrowImage, 160, lastTile + lineHeight + (lineHeight << 1) * choiceIndex2, 69, 18, 7, 11);

                break;

            case 1:
                if (boxWidth < 0) {
                    boxWidth = font.stringWidth(labels[0].trim());
                    for (loopIndex2 = 1; loopIndex2 < 5; loopIndex2++) {
                        lastTile = font.stringWidth(labels[loopIndex2].trim());
                        if (lastTile > boxWidth) {
                            boxWidth = lastTile;
                        }
                    }
                    // Left x that centres the widest label. A widest label of 80 gives 48.
                    boxWidth = 88 - boxWidth / 2;
                }

                textColor = 0xFFFFFF;
                drawRoundedPanel(graphics, boxWidth - 6, 38 + choiceIndex2 * 20, (88 - boxWidth << 1) + 15);

                drawText(graphics, labels[1].trim(), 91, 40, 17);
                // lastTile counts the visible rows. Locked entries take no row, so choiceIndex2
                // indexes visible rows, and currentText becomes the label on the highlighted row.
                // It stays labels[1] when row 0 is chosen.
                lastTile = 1;
                currentText = labels[1];
                // only the unlocked entries are listed
                for (loopIndex2 = 2; loopIndex2 < 5; loopIndex2++) {
                    if (!isUnlocked(0, flags[loopIndex2], false)) {
                        continue;
                    }
                    if (lastTile == choiceIndex2) {
                        currentText = labels[loopIndex2];
                    }
                    drawText(graphics, labels[loopIndex2].trim(), 89, 38 + 20 * lastTile, 17);
                    lastTile++;
                }
                break;
        }
    }

    /**
     * subScreen 0-3 are unit and pair tables, 4 is an army strength view and 5 is a menu of
     * messages[13..17]. This method also sets barWidth and visibleRows2 as side effects.
     */
    public void drawStatsPanel(Graphics graphics) {
        barWidth = 6;
        slotIndex = 0;
        int scrollX2 = 0;
        contentY = 0;

        drawFramedBox(graphics, 176, 195);

        // Resets the clip to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
        if (subScreen != 5) {
            drawHeaderBar(graphics, contentY + 3 - 1, font.stringWidth(messages[13 + menuSel].trim()) + 24);
            textColor = 0xFFFFFF;
            drawText(graphics, messages[13 + menuSel].trim(), 88, contentY + 5, 17);
        }

        colIndex = 0;
        lastTile = 0;
        switch (subScreen) {
            case 0:
            case 1:
            case 2:
            case 3:
                contentY += 22;
                lastTile = scrollX2 + 170;
                // Number of table rows that fit above y 167. With contentY 22, cellHeight 12 and
                // rowHeight 14 this is 1 + 133/14 = 10.
                barWidth = 1 + (167 - contentY - cellHeight) / rowHeight;
                // Records the full row count before subscreens 2 and 3 give up rows to their
                // summary lines.
                visibleRows2 = barWidth;
                // Centres the name column in the space left of the number columns. Four 14-pixel
                // columns plus a margin make 63; screens with three columns use 49.
                int nameX = scrollX2 + 7 + (lastTile - scrollX2 - 63) / 2;

                drawFrame(graphics, scrollX2 + 6, contentY, 164, barWidth * rowHeight + cellHeight, 0x230E02);

                if (subScreen == 2) {
                    barWidth--;
                    nameX = scrollX2 + 7 + (lastTile - scrollX2 - 49) / 2;
                    graphics.setColor(154, 94, 22);
                    graphics.drawLine(scrollX2 + 7, contentY + 8, scrollX2 + 169, contentY + 8);
                    graphics.drawLine(scrollX2 + 7, contentY + 9 + lineHeight, scrollX2 + 169, contentY + 9 + lineHeight);
                    graphics.setColor(106, 63, 9);
                    graphics.drawLine(scrollX2 + 7, contentY + 10 + lineHeight, scrollX2 + 169, contentY + 10 + lineHeight);

                    graphics.setColor(179, 109, 38);
                    graphics.fillRect(scrollX2 + 7, contentY + 9, 162, lineHeight);

                    currentText = messages[37].substring(0, messages[37].indexOf("%"));
                    drawText(graphics, currentText, scrollX2 + 10 + font.stringWidth(currentText) / 2, contentY + 9 + lineHeight / 2 + 3, 3);

                    int total = 0;
                    // unitOrder[0] must end with -127, or the scan runs past the units in the
                    // list.
                    while (unitOrder[0][slotIndex] != -127) {
                        total += triangularNumber(units[unitOrder[0][slotIndex]].size) * 10000;
                        slotIndex++;
                    }
                    // millions get the suffix after '%', otherwise a thousands separator
                    currentText = String.valueOf(total);
                    // Only one separator is needed, because totals below a million have at most
                    // six digits. 45678 shows as "45,678", while 2500000 shows as "2" followed by
                    // the text after '%' in messages[37].
                    slotIndex = currentText.getBytes().length;
                    if (total >= 1000000) {
                        currentText = new StringBuffer().append(String.valueOf(total / 1000000)).append(messages[37].substring(messages[37].indexOf("%") + 1)).toString();
                    } else if (slotIndex > 3) {
                        currentText = new StringBuffer().append(currentText.substring(0, slotIndex - 3)).append(",").append(currentText.substring(slotIndex - 3)).toString();
                    }

                    drawText(graphics, currentText, scrollX2 + 165 - font.stringWidth(currentText) / 2, contentY + 9 + lineHeight / 2 + 3, 3);
                    contentY += 2 + lineHeight;
                } else if (subScreen == 3) {
                    barWidth -= 2;
                    nameX = scrollX2 + 7 + (lastTile - scrollX2 - 49) / 2;
                    graphics.setColor(154, 94, 22);
                    graphics.drawLine(scrollX2 + 7, contentY + 8, scrollX2 + 169, contentY + 8);
                    graphics.drawLine(scrollX2 + 7, contentY + 9 + lineHeight + 2, scrollX2 + 169, contentY + 9 + lineHeight + 2);
                    graphics.setColor(106, 63, 9);
                    graphics.drawLine(scrollX2 + 7, contentY + 9 + lineHeight, scrollX2 + 169, contentY + 9 + lineHeight);
                    graphics.drawLine(scrollX2 + 7, contentY + 12 + (lineHeight << 1), scrollX2 + 169, contentY + 12 + (lineHeight << 1));
                    graphics.setColor(179, 109, 38);
                    graphics.fillRect(scrollX2 + 7, contentY + 9, 162, lineHeight);
                    graphics.fillRect(scrollX2 + 7, contentY + 9 + lineHeight + 3, 162, lineHeight);
                    drawText(graphics, messages[42], scrollX2 + 10, contentY + 8 + 3, 20);
                    drawText(graphics, messages[43], scrollX2 + 10, contentY + 12 + lineHeight + 3, 20);

                    currentText = String.valueOf(bonusAmount);
                    slotIndex = currentText.getBytes().length;
                    if (bonusAmount >= 1000000) {
                        currentText = new StringBuffer().append(String.valueOf(bonusAmount / 1000000)).append(messages[37].substring(messages[37].indexOf("%") + 1)).toString();
                    } else if (slotIndex > 3) {
                        currentText = new StringBuffer().append(currentText.substring(0, slotIndex - 3)).append(",").append(currentText.substring(slotIndex - 3)).toString();
                    }
                    drawText(graphics, currentText, scrollX2 + 14 + font.stringWidth(messages[42]), contentY + 9 + 3, 20);

                    currentText = String.valueOf(cellCount);
                    slotIndex = currentText.getBytes().length;
                    if (cellCount >= 1000000) {
                        currentText = new StringBuffer().append(String.valueOf(cellCount / 1000000)).append(messages[37].substring(messages[37].indexOf("%") + 1)).toString();
                    } else if (slotIndex > 3) {
                        currentText = new StringBuffer().append(currentText.substring(0, slotIndex - 3)).append(",").append(currentText.substring(slotIndex - 3)).toString();
                    }
                    drawText(graphics, currentText, scrollX2 + 14 + font.stringWidth(messages[43]), contentY + 12 + lineHeight + 3, 20);

                    // Shift binds looser than plus, so this adds (2 + lineHeight)*2, the height of
                    // both summary rows.
                    contentY += 2 + lineHeight << 1;
                }
                graphics.setColor(254, 124, 80);
                graphics.drawLine(scrollX2 + 7, contentY + 9, scrollX2 + 168, contentY + 9);
                graphics.setColor(190, 54, 2);
                graphics.fillRect(scrollX2 + 7, contentY + 10, 162, cellHeight);
                graphics.setColor(138, 42, 2);
                graphics.drawLine(scrollX2 + 7, contentY + 10 + cellHeight, scrollX2 + 168, contentY + 10 + cellHeight);
                graphics.setColor(50, 28, 3);
                graphics.drawLine(scrollX2 + 7, contentY + 11 + cellHeight + barWidth * rowHeight, scrollX2 + 168, contentY + 11 + cellHeight + barWidth * rowHeight);
                for (loopIndex2 = 0; loopIndex2 < barWidth; loopIndex2++) {
                    int unitId = -127;
                    String label = "";
                    // The entry index is the row plus the page offset. Rows past unitCounts[0]
                    // keep unitId -127 and are drawn empty.
                    if (loopIndex2 + listScroll * barWidth < unitCounts[0]) {
                        unitId = unitOrder[0][loopIndex2 + listScroll * barWidth];
                        label = itemNames[units[unitId].group][units[unitId].nameIndex];
                        // A serial of 0 shows the bare name. Later copies get serial+1 appended,
                        // so the second copy reads as name plus "2".
                        if (units[unitId].serial > 0) {
                            label = new StringBuffer().append(label).append(units[unitId].serial + 1).toString();
                        }
                    }

                    graphics.setColor(106, 63, 9);
                    graphics.drawLine(scrollX2 + 7, contentY + 11 + cellHeight + loopIndex2 * rowHeight, scrollX2 + 168, contentY + 11 + cellHeight + loopIndex2 * rowHeight);

                    if (subScreen == 0) {
                        // Column lines and header icons are drawn inside the row loop, in its
                        // first four passes only. With fewer than four visible rows, some columns
                        // lose them.
                        if (loopIndex2 < 4) {
                            graphics.drawLine(lastTile - (loopIndex2 + 1) * 14, contentY + 10, lastTile - (loopIndex2 + 1) * 14, contentY + 11 + cellHeight + barWidth * rowHeight);
                            // Centres each header icon in its 14-pixel column.
                            graphics.drawImage(images[loopIndex2], lastTile - (4 - loopIndex2) * 14 + 7, contentY + 11 + (cellHeight / 2), 3);
                        }
                        if (unitId == -127) {
                            continue;
                        }
                        drawText(graphics, label, nameX, contentY + 11 + cellHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3, 3);
                        drawNumber(graphics, units[unitId].size, lastTile - 47, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, units[unitId].attack, lastTile - 33, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, units[unitId].defense, lastTile - 19, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, units[unitId].speed, lastTile - 5, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        continue;
                    }
                    // colIndex reaches 10 once a scan finds no entry for a row. Every later row is
                    // then also empty, so the scan is not repeated.
                    if (subScreen == 1 && colIndex < 10) {
                        // find the entry shown in this row among the non-empty pairs
                        slotIndex = 0;
                        for (colIndex = 0; colIndex < 10; colIndex++) {
                            // A pair with neither value above zero takes no row.
                            if (cooldownPairs[colIndex][0] <= 0 && cooldownPairs[colIndex][1] <= 0) {
                                continue;
                            }
                            if (slotIndex == loopIndex2 + listScroll * barWidth) {
                                break;
                            }
                            slotIndex++;
                        }

                        if (colIndex < 10) {
                            drawText(graphics,
                                    headerLabels[colIndex],
                                    scrollX2 + 7 + (lastTile - 8 * (columnScale + 2) - scrollX2 - 7) / 2,
                                    contentY + 12 + cellHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3,
                                    3
                            );
                            drawNumber(graphics, cooldownPairs[colIndex][0], lastTile - 4 * (columnScale + 2) - 5, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                            drawNumber(graphics, cooldownPairs[colIndex][1], lastTile - 5, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        }
                        continue;
                    }
                    if (subScreen == 2) {
                        if (loopIndex2 < 3) {
                            graphics.drawLine(lastTile - (loopIndex2 + 1) * 14, contentY + 10, lastTile - (loopIndex2 + 1) * 14, contentY + 11 + cellHeight + barWidth * rowHeight);

                            drawImageClipped(graphics, imgButtonB, lastTile
                                            - spriteRects[11 + loopIndex2][2] / 2
                                            - (3 - loopIndex2) * 14 + 7,
                                    contentY + 6 + (cellHeight / 2),
                                    spriteRects[11 + loopIndex2][0], spriteRects[11 + loopIndex2][1],
                                    spriteRects[11 + loopIndex2][2], 9);
                        }
                        if (unitId == -127) {
                            continue;
                        }
                        // recalcStats must run for this unit before the values below are read.
                        recalcStats(unitId);
                        drawText(graphics, label, nameX, contentY + 11 + cellHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3, 3);
                        drawNumber(graphics, attackBonus[4], lastTile - 33, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, baseSupply[4], lastTile - 19, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, moveBonus[4], lastTile - 5, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        continue;
                    }
                    if (subScreen == 3) {
                        if (loopIndex2 < 3) {
                            graphics.drawLine(lastTile - (loopIndex2 + 1) * 14, contentY + 10, lastTile - (loopIndex2 + 1) * 14, contentY + 11 + cellHeight + barWidth * rowHeight);

                            drawImageClipped(graphics,
                                    imgButtonB, lastTile - spriteRects[19 + loopIndex2][2] / 2 - (3 - loopIndex2) * 14 + 7,
                                    contentY + 10 + (cellHeight / 2) - spriteRects[19 + loopIndex2][3] / 2,
                                    spriteRects[19 + loopIndex2][0], spriteRects[19 + loopIndex2][1],
                                    spriteRects[19 + loopIndex2][2], spriteRects[19 + loopIndex2][3]);
                        }
                        if (unitId == -127) {
                            continue;
                        }
                        drawText(graphics, label, nameX, contentY + 11 + cellHeight + loopIndex2 * rowHeight + rowHeight / 2 + 3, 3);
                        recalcStats(unitId);
                        drawNumber(graphics, attackStat, lastTile - 33, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, defenseStat, lastTile - 19, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                        drawNumber(graphics, moveStat, lastTile - 5, contentY + cellHeight + 16 + loopIndex2 * rowHeight, 0);
                    }
                }
                if (subScreen == 1) {
                    graphics.setColor(106, 63, 9);
                    // The pair columns are each 4*(columnScale + 2) pixels wide and sit at the
                    // right edge.
                    graphics.drawLine(lastTile - 5 - (4 * (columnScale + 2) << 1), contentY + 10, lastTile - 5 - (4 * (columnScale + 2) << 1), contentY + 11 + cellHeight + barWidth * rowHeight);
                    graphics.drawLine(lastTile - 2 - 4 * (columnScale + 2), contentY + 10, lastTile - 2 - 4 * (columnScale + 2), contentY + 11 + cellHeight + barWidth * rowHeight);

                    drawText(graphics,
                            messages[38],
                            scrollX2 + 7 + (lastTile - 8 * (columnScale + 2) - scrollX2 - 7) / 2,
                            contentY + 10 + (cellHeight / 2) + 3, 3);
                    drawText(graphics, messages[40], lastTile - 3 - 6 * (columnScale + 2), contentY + 10 + (cellHeight / 2) + 3, 3);
                    drawText(graphics, messages[41], lastTile - 2 - 2 * (columnScale + 2), contentY + 10 + (cellHeight / 2) + 3, 3);
                } else {
                    drawText(graphics, messages[39], nameX, contentY + 10 + (cellHeight / 2) + 3, 3);
                }
                break;

            case 4:
                contentY += 22;
                int strength = armyStrength[0];
                int maxStrength = computeBonus(0);
                graphics.setColor(62, 2, 10);
                graphics.fillRoundRect(23, contentY + 8, 130, lineHeight + 4 - 1, 7, 5);

                graphics.setColor(0xFFFFFF);

                int barFill = 0;
                graphics.fillRect(34, contentY + 29, 106, 6);
                // -127 means no entry, so messages[32] is shown instead of a building name.
                if (armyMoves[0] == -127) {
                    drawText(graphics, messages[32], 88, contentY + 9 + lineHeight / 2 + 3, 3);
                } else {
                    drawText(graphics, buildingNames[armyMoves[0]], 88, contentY + 9 + lineHeight / 2 + 3, 3);
                }

                // bar length scaled to 106 pixels
                if ((barFill = (maxStrength * 1024 / 106)) != 0) {
                    barFill = (strength * 1024 / barFill);
                }
                if (barFill != 0) {
                    for (colIndex = 0; colIndex < 6; colIndex++) {
                        graphics.setColor(barColors[colIndex]);
                        graphics.drawLine(34, contentY + 29 + colIndex, 34 + barFill, contentY + 29 + colIndex);
                    }
                }
                graphics.setColor(62, 2, 10);
                graphics.drawRoundRect(33, contentY + 28, 107, 7, 7, 5);

                drawText(graphics, "[" + messages[53] + "]", 35, contentY + 38 + 3, 20);
                if (armyMoves[0] == -127) {
                    drawText(graphics, messages[32], 35, contentY + lineHeight + 38 + 3, 20);
                } else {
                    lastTile = armyMoveIds[armyMoves[0]].length;
                    if (lastTile > 1) {
                        // Rows are placed by loopIndex2, so a skipped entry leaves a blank line.
                        for (loopIndex2 = 0; loopIndex2 < lastTile; loopIndex2++) {
                            // 42 marks an empty entry
                            if (armyMoveIds[armyMoves[0]][loopIndex2] == 42) {
                                continue;
                            }
                            drawText(graphics, buildingNames[armyMoveIds[armyMoves[0]][loopIndex2]], 35, contentY + lineHeight + 40 + loopIndex2 * lineHeight + 3, 20);
                        }
                    } else {
                        // A one-entry list shows messages[32] when that entry is empty, rather
                        // than showing nothing.
                        lastTile = armyMoveIds[armyMoves[0]][0];
                        if (lastTile != 42) {
                            drawText(graphics, buildingNames[lastTile], 35, contentY + lineHeight + 40 + 3, 20);
                        } else {
                            drawText(graphics, messages[32], 35, contentY + lineHeight + 40 + 3, 20);
                        }
                    }
                }
                break;

            case 5:
                if (boxWidth < 0) {
                    measureCenter(13, 5);
                }

                textColor = 0xFFFFFF;
                for (loopIndex2 = 0; loopIndex2 <= 4; loopIndex2++) {
                    if (loopIndex2 == menuSel) {
                        continue;
                    }
                    drawText(graphics, messages[13 + loopIndex2].trim(), 88, contentY + 39 + 20 * loopIndex2, 17);
                }
                drawRoundedPanel(graphics, boxWidth - 6, contentY + 38 + menuSel * 20, (88 - boxWidth << 1) + 10);
                drawText(graphics, messages[13 + menuSel].trim(), 88, contentY + 39 + 20 * menuSel, 17);
                break;
            default:
                break;
        }

    }

    public void drawConfirm(Graphics graphics) {
        if (savedScreen == 6) {
            drawBackground(graphics);
        } else {
            drawList(graphics);
        }
        // The box widens to 140 only on animFrame 2 with confirmYes set.
        if (animFrame == 2 && confirmYes) {
            drawFramedBox(graphics, 140, 60);
        } else {
            drawFramedBox(graphics, 100, 60);
        }

        barWidth = font.stringWidth(messages[27]);
        slotIndex = font.stringWidth(messages[28]);
        // On animFrame 2 with confirmYes false, both widths become that of messages[28].
        if (animFrame == 2 && !confirmYes) {
            barWidth = slotIndex;
        }

        // The panel spans the wider label plus 10 and is centred on 88. buttonRow moves it 16
        // pixels per row.
        drawRoundedPanel(graphics, 88 - ((barWidth > slotIndex ? barWidth : slotIndex) + 10) / 2, 82 + buttonRow * 16, (barWidth > slotIndex ? barWidth : slotIndex) + 10);
        textColor = 0xFFFFFF;

        // confirmYes chooses between messages[27] and messages[26] for the first line.
        drawText(graphics, messages[26 + (confirmYes ? 1 : 0)], 88, 84, 17);
        drawText(graphics, messages[28], 88, 101, 17);
    }

    public void drawMainMenu(Graphics graphics) {
        if (boxWidth < 0) {
            measureCenter(19, 5);
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[18]) + 24);
        textColor = 0xFFFFFF;
        drawText(graphics, messages[18], 88, 11, 17);

        drawImageClipped(graphics, arrowImage, 13, 77, 0, 0, 62, 62);
        drawImageClipped(graphics, arrowImage, 38, 67, 63, 0, 13, 8);
        drawImageClipped(graphics, arrowImage, 38, 141, 63, 9, 13, 8);

        drawImageClipped(graphics, tileImage, 17, 81, choiceIndex * 52, 0, 52, 52);
        // Keeps animFrame2 in 0..3.
        animFrame2 %= 4;

        // Centres five rows lineHeight+4 apart on y 107. With lineHeight 12, the top row is at 107
        // - 16*5/2 = 67.
        lastTile = 107 - (lineHeight + 4) * 5 / 2;
        drawRoundedPanel(graphics, 78, lastTile + choiceIndex * (lineHeight + 4), boxWidth + 20);
        textColor = 0xFFFFFF;
        for (loopIndex2 = 0; loopIndex2 <= 4; loopIndex2++) {
            drawText(graphics, messages[19 + loopIndex2], 83, lastTile + loopIndex2 * (lineHeight + 4) + 2, 20);
        }
    }

    public void drawSettingsMenu(Graphics graphics) {
        if (boxWidth < 0) {
            measureCenter(74, 2);
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[73]) + 24);

        textColor = 0xFFFFFF;
        drawText(graphics, messages[73], 89, 11, 17);
        lastTile = 82 - (lineHeight + 4 << 1) / 2;
        for (loopIndex2 = 0; loopIndex2 < 2; loopIndex2++) {
            if (loopIndex2 == flagIndex) {
                drawRoundedPanel(graphics, boxWidth - 5, lastTile + loopIndex2 * (lineHeight + 4), (88 - boxWidth << 1) + 10);
            }
            drawText(graphics, messages[74 + loopIndex2], 89, lastTile + loopIndex2 * (lineHeight + 4) + 2, 17);
        }
    }

    public void drawDifficultyMenu(Graphics graphics) {
        if (boxWidth < 0) {
            // Width is measured with "3" substituted into the template. The rows show 3, 4 and 5
            // from loopIndex2 + 3.
            boxWidth = 88 - font.stringWidth(formatPlaceholder(messages[77], String.valueOf(3))) / 2;
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[76]) + 24);

        textColor = 0xFFFFFF;
        drawText(graphics, messages[76], 88, 11, 17);
        lastTile = 92 - (lineHeight + 4) * 3 / 2;
        for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
            if (loopIndex2 == difficultyRow) {
                drawRoundedPanel(graphics, boxWidth - 5, lastTile + loopIndex2 * (lineHeight + 4), (88 - boxWidth << 1) + 10);
            }
            drawText(graphics, formatPlaceholder(messages[77], String.valueOf(loopIndex2 + 3)), 89, lastTile + loopIndex2 * (lineHeight + 4) + 2, 17);
        }
    }

    public void drawLevelMenu(Graphics graphics) {
        if (boxWidth < 0) {
            // Only the first five level names are measured and drawn, so levelNames needs at least
            // five entries.
            boxWidth = font.stringWidth(levelNames[0]);
            for (loopIndex2 = 1; loopIndex2 < 5; loopIndex2++) {
                lastTile = font.stringWidth(levelNames[loopIndex2]);
                if (lastTile > boxWidth) {
                    boxWidth = lastTile;
                }
            }
            boxWidth = 88 - boxWidth / 2;
        }
        drawFramedBox(graphics, 176, 195);
        drawHeaderBar(graphics, 8, font.stringWidth(messages[29]) + 24);

        textColor = 0xFFFFFF;
        drawText(graphics, messages[29], 89, 11, 17);
        lastTile = 92 - (lineHeight + 1) * 5 / 2;
        for (loopIndex2 = 0; loopIndex2 < 5; loopIndex2++) {
            if (loopIndex2 == levelRow) {
                drawRoundedPanel(graphics, boxWidth - 5, lastTile + loopIndex2 * (lineHeight + 1 + 3), (88 - boxWidth << 1) + 10);
            }
            drawText(graphics, levelNames[loopIndex2], 89, lastTile + loopIndex2 * (lineHeight + 1 + 3) + 2, 17);
        }
    }
}
