import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
	public Midlet midlet;
	public Font font;
	public static int lineHeight;
	public static int columnScale;
	public Image buttonImage;
	public Image arrowImage;
	public Image imgCursor;
	public Image imgFrame;
	public Image imgFont;
	public Image[] cannonImages;
	public static int selectedUnit;
	public boolean running;
	public int animFrame = 0;
	public int mapWidth;
	public int mapHeight;
	public int horizontalScroll = 0;
	public int verticalScroll = 0;
	public int pendingCount;
	public int dialogType;
	public int dialogSubType;
	public int gameMode;
	public int sideCount;
	public int subState;
	public int dialogState;
	public int[] gold2;
	public int[][] grid;
	public byte[][] unitDefaults;
	public String[] labels;
	public byte[][] unitTypes;
	public byte[][] accuracyBonus;
	public byte[][] armorStats;
	public int turnCount;
	public byte[][] unitStats;
	public int centerX;
	public int centerY;
	public Unit[] units;
	public Side[] players;
	public String[] messages;
	public String[] hints;
	public int[] counts;
	public int filteredLength;
	public int listBase;
	public int k4;
	public int linesPerPage;
	public int textColor;
	public byte[][] cityNames;
	public boolean altMode;
	public long lastTime;
	public int menuIndex;
	public int boxWidth;
	public byte[] saveData;
	public int[] unitCounts;
	public int[][] unitOrder;
	public boolean soundOn;
	public boolean vibrateOn;
	public boolean focusLeft = true;
	public int delay;
	public String savedTitle;
	public String message;
	public int selectedIndex = -1;
	public int iteration;
	public int currentSide;
	public int confirmIndex;
	public int turnState;
	public byte[] flags;
	public int[][] matrix;
	public int num9;
	public int num8;
	public int num5;
	public int num7;
	public int num6;
	public int scrollOffset;
	public String currentText;
	public int headerIndex = 32;
	public int[] highScores;
	public byte cursorRow2;
	public static int frameCount;
	public int keyCode2 = -2000;
	public boolean paused = false;
	public int cursorRow;
	public int selectedCount = 0;
	public static short[] path;
	public static int counterA;
	public boolean loading = false;

	public void drawSettingsScreen(Graphics g) {
		drawFramedBox(g, 176, 195);
		drawHeaderBar(g, 8, font.stringWidth(messages[2]) + 24);
		textColor = 16777215;
		drawText(g, messages[2], 88, 11, 17);

		g.drawImage(imgCursor, 88, 102, 3);

		// The focused row is yellow and the other is white; the arrows below mark the same row.
		if (focusLeft) {
			textColor = 16776960;
		}
		else {
			textColor = 16777215;
		}

		if (soundOn) {
			drawText(g, messages[54], 88, (85 + lineHeight / 2), 3);
		}
		else {
			drawText(g, messages[55], 88, (85 + lineHeight / 2), 3);
		}

		if (focusLeft == false) {
			textColor = 16776960;
		}
		else
			textColor = 16777215;

		if (vibrateOn) {
			drawText(g, messages[56], 88, (110 + lineHeight / 2), 3);
		}
		else {
			drawText(g, messages[57], 88, (110 + lineHeight / 2), 3);
		}

		if (focusLeft) {
			//left arrow
			drawImageClipped(g, arrowImage, 28, 85, 0x3f, 0x12, 7, 11);
			//right arrow
			drawImageClipped(g, arrowImage, 0x8d, 85, 0x45, 0x12, 7, 11);
		}
		else {
			//left arrow
			drawImageClipped(g, arrowImage, 28, 110, 0x3f, 0x12, 7, 11);
			//right arrow
			drawImageClipped(g, arrowImage, 0x8d, 110, 0x45, 0x12, 7, 11);
		}
	}

	public void drawTitleBar(Graphics g) {
		drawFramedBox(g, 176, 195);
		// The header bar is the title width plus 12 pixels on each side.
		drawHeaderBar(g, 8, font.stringWidth(messages[0 + menuIndex].trim()) + 24);
		textColor = 16777215;
		drawText(g, messages[0 + menuIndex].trim(), 88, 11, 17);
	}

	public void drawTextPage(Graphics g) {
		// skip the lines of the pages before the current one
		for (scrollOffset = -1, num9 = 0; num9 < (k4 - listBase); num9++) {
			for (num8 = 0; num8 < linesPerPage; num8++) {
				scrollOffset = hints[0].indexOf("&", scrollOffset + 1);
			}
		}

		for (num9 = 0; num9 < linesPerPage; num9++) {
			// Java evaluates arguments left to right, so the begin index is taken from the
			// incremented offset before the end index moves the offset to the next "&". Splitting
			// this into two statements would change the order.
			currentText = hints[0].substring(++scrollOffset,
			                                 scrollOffset = hints[0].indexOf("&", scrollOffset));
			drawText(g, currentText, 7, 30 + num9 * lineHeight, 20);
		}

		currentText = null;
	}

	public void drawPageIndicator(Graphics g) {
		// Shows the page as 1-based, out of filteredLength + listBase pages. The arrows are hidden
		// on the first and last page.
		drawText(g, new StringBuffer().append("(").append(k4 + 1).append("/").append(
		                 filteredLength + listBase).append(")").toString(),
		                 88, 194 - (lineHeight + 1), 17);
		if (k4 > 0) {
			drawImageClipped(g, arrowImage, 51, (194 - (lineHeight + 4) + 4), 0x3f, 0x12, 7, 11);
		}
		if (k4 < filteredLength + listBase - 1) {
			drawImageClipped(g, arrowImage, 118, (194 - (lineHeight + 4) + 4), 0x45, 0x12, 7, 11);
		}
	}

	public void drawListPage(Graphics g) {
		if (k4 < listBase - 1) {
			if (boxWidth < 0) {
				boxWidth = font.stringWidth(hints[1 + k4 * linesPerPage]);
				for (num9 = 1; num9 <= linesPerPage; num9++) {
					num5 = font.stringWidth(messages[1 + k4 * linesPerPage + num9]);
					if (num5 > boxWidth) {
						boxWidth = num5;
					}
				}
				boxWidth = 15;

			}
			for (num9 = 0; num9 < 10; num9++) {
				drawText(g, hints[1 + k4 * 10 + num9], boxWidth - 8, 30 + num9 * lineHeight, 20);

			}
		}
		else {
			// Starting at -1 makes the first substring begin at index 0.
			scrollOffset = -1;
			if ((animFrame != 1) && (animFrame != 3) && (animFrame != 4)) {
				for (num9 = 0; num9 < linesPerPage; num9++) {
					currentText = hints[31].substring(++scrollOffset,
					                                  scrollOffset = hints[31].indexOf("&", scrollOffset));
					drawText(g, currentText, 7, 30 + num9 * lineHeight, 20);
				}
			}
			else {
				// a header line comes first, the text follows one line lower
				drawText(g, hints[headerIndex], 7, 30 + 0 * lineHeight, 20);
				for (num9 = 0; num9 < linesPerPage; num9++) {
					currentText = hints[31].substring(++scrollOffset,
					                                  scrollOffset = hints[31].indexOf("&", scrollOffset));
					drawText(g, currentText, 7, 30 + (num9 + 1) * lineHeight, 20);
				}
			}
		}
	}

	public void drawMainMenu2(Graphics g) {
		drawTitleBar(g);
		g.setColor(16777215);
		drawText(g, messages[106], 88, 36, 17);
		g.drawString(midlet.infoText, 85, 57, 17);

		for (num9 = 0; num9 < 4; num9++) {
			drawText(g, messages[102 + num9], 87, 80 + (lineHeight + 6) * num9, 17);
		}
		drawImageClipped(g, buttonImage, 0x33, 164, 0, 20, 75, 13);
	}

	public void drawTopScores(Graphics g) {
		drawTitleBar(g);
		drawText(g, messages[99], 58, 40, 17);
		drawText(g, messages[100], 118, 40, 17);
		// cursorRow2 outside 0 to 4 means no row is highlighted.
		if ((cursorRow2 > -1) && (cursorRow2 < 5)) {
			drawRoundedPanel(g, 38, 55 + cursorRow2 * (lineHeight + 4), 100);
		}
		for (num9 = 0; num9 < 5; num9++) {
			drawText(g, String.valueOf(num9 + 1), 58, 57 + num9 * (lineHeight + 4), 17);
			drawText(g, String.valueOf(highScores[num9]), 118, 57 + num9 * (lineHeight + 4), 17);
		}
	}

	public void drawTextBox(Graphics g) {
		if (savedTitle != null) {
			if (cannonImages != null) {
				int top = 14;
				// Counts the 10-pixel middle slices needed, rounded up: delay 3 and lineHeight 12
				// give 42 / 10 = 4, plus 1 = 5 slices, so height = 61.
				num6 = delay * (lineHeight + 2) / 10 + ((delay * (lineHeight + 2)) % 10 > 0 ? 1 : 0);
				int height = num6 * 10 + 11;

				fillScreen(g, 0);
				drawScreen(g);
				g.drawImage(cannonImages[0], 88, top - 14, 17);

				for (num9 = 0; num9 < num6; num9++) {
					g.drawImage(cannonImages[1], 88, top + num9 * 10, 17);
				}

				g.drawImage(cannonImages[2], 88, top + height
				            - cannonImages[2].getHeight(), 17);
				textColor = 3932419;
				scrollOffset = -1;
				for (num9 = 0; num9 < delay; num9++) {
					currentText = savedTitle.substring(++scrollOffset,
					                                   scrollOffset = savedTitle.indexOf("&", scrollOffset));
					drawText(g, currentText, 29, top + 4 + num9 * (lineHeight + 2), 20);
				}
				textColor = 16777215;
			}
		}
	}

	public void drawDialogBox(Graphics g) {
		if ((savedTitle != null) &&
		        ((pendingCount == 33) || (pendingCount == 34))) {
			// Centres the box on y = 97 and clamps it at the top edge: delay 3 with lineHeight 12
			// gives 97 - 14 - 7 - 8 = 68.
			int top = Math.max(0,
			                   97 - (delay / 2) * (lineHeight + 2) -
			                   (delay % 2) * (lineHeight + 2) / 2 - 8);
			// Never taller than the 195-pixel frame.
			int height = Math.min(195, delay * (lineHeight + 2) + 11);
			currentText = "";

			if (altMode) {
				// The highlight panel is as wide as the longer of the two choices, plus 5 pixels
				// on each side.
				boxWidth = Math.max(font.stringWidth(messages[46]), font.stringWidth(messages[47])) + (2 * 5);
			}
			else {
				boxWidth = Math.max(font.stringWidth(messages[30]), font.stringWidth(messages[31])) + (2 * 5);
			}

			// draw the screen behind the dialog
			switch (dialogType) {
				case 7:
					drawMainView(g);
					break;
				case 14:
					fillScreen(g, 0);
					drawScreen(g);
					break;
				case 25:
					fillScreen(g, 0);
					paintMenu(g);
					break;
				case 31:
					switch (dialogSubType) {
						case 1:
						case 7:
							fillScreen(g, 0);
							drawSelectMenu(g);
							break;
						case 2:
							fillScreen(g, 0);
							dialogState = 1;
							drawDialog(g);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}


			// 33 draws the box in green tones, 34 in red tones.
			if (pendingCount == 33) {
				g.setColor(15, 39, 2);
			}
			else {
				g.setColor(77, 9, 9);
			}
			g.drawRect(17, top, 140, height - 1);
			if (pendingCount == 33) {
				g.setColor(106, 230, 106);
			}
			else {
				g.setColor(0xfd, 0x65, 0x3a);
			}
			g.drawLine(17, top, 17, top + height - 2);
			g.drawLine(17, top, 17 + 140, top);
			if (pendingCount == 33) {
				g.setColor(18, 0x8e, 14);
			}
			else {
				g.setColor(0xbe, 0x36, 2);
			}
			g.fillRect(18, top + 1, 140, height - 2);
			textColor = 16777215;

			if ((dialogType == 25) && (iteration == 1)) {
				num5 = calcUpgradeCost();
				currentText = String.valueOf(num5);
				int length = currentText.getBytes().length;
				// Amounts of a million or more are shown in whole millions followed by the suffix
				// after "%" in messages[37]. Smaller amounts get a single thousands comma: 12345
				// becomes "12,345".
				if (num5 >= 1000000) {
					currentText = new StringBuffer().append(
					                  String.valueOf(num5 / 1000000)).append(
					                  messages[37].substring(
					                  messages[37].indexOf("%") + 1)).
					              toString();
				}
				else if (length > 3) {
					currentText = new StringBuffer().append(
					                  currentText.substring(0,
					                                        length - 3)).append(
					                  ",").append(currentText.substring(length -
					                                                    3)).
					              toString();
				}
				drawText(g, new StringBuffer().append(messages[44]).append(currentText)
				         .toString(), 21, top + 5,
				         20);
				currentText = String.valueOf(gold2[0]);
				int goldLength = currentText.getBytes().length;
				if (gold2[0] >= 1000000) {
					currentText = new StringBuffer().append(String.valueOf(gold2[0] / 1000000)).append(
					                  messages[37].substring(
					                  messages[37].indexOf("%") + 1)).toString();
				}
				else if (goldLength > 3) {
					currentText = new StringBuffer().append(currentText.substring(0, goldLength - 3)).append(
					                  ",").append(currentText.substring(goldLength - 3)).
					              toString();
				}
				drawText(g, new StringBuffer().append(messages[45]).append(currentText)
				         .toString(), 21,
				         top + 5 + (lineHeight + 2), 20);
				int pos = -1;
				for (num9 = 0; num9 < delay; num9++) {
					currentText = savedTitle.substring(++pos,
					                                   pos = savedTitle.indexOf("&", pos));
					drawText(g, currentText, 21,
					         top + 5 + (2 + num9) * (lineHeight + 2) +
					         5, 20);
					// Stops at the first padding line, so num9 is the row where the choices below
					// are placed.
					if (currentText.equals(" ")) {
						break;
					}
				}
				// The choices are only offered when gold covers the cost; otherwise the box shows
				// the text alone.
				if (gold2[0] >= num5) {
					drawText(g, messages[30], 26,
					         top + 5 + (2 + num9) * (lineHeight + 2) +
					         7, 20);
					drawText(g, messages[31], 26,
					         top + 5 + (2 + num9 + 1) * (lineHeight + 2) +
					         7, 20);
					// confirmIndex 0 or 1 picks the highlighted choice. The panel is drawn first,
					// and that choice's text is drawn again on top of it.
					drawRoundedPanel(g, 21,
					                 top + 5 - 3 + (2 + num9 + confirmIndex) * (lineHeight + 2) + 7, boxWidth);
					drawText(g, messages[30 + confirmIndex], 26,
					         top + 5 + (2 + num9 + confirmIndex) * (lineHeight +
					         2) + 7, 20);
				}
			}
			else {
				int pos = -1;
				for (num9 = 0; num9 < delay; num9++) {
					currentText = savedTitle.substring(++pos,
					                                   pos = savedTitle.indexOf("&", pos));
					drawText(g, currentText, 21,
					         top + 5 + num9 * (lineHeight + 2), 20);
					if (currentText.equals(" ")) {
						break;
					}
				}
				if (altMode) {
					drawText(g, messages[46], 26,
					         top + 5 + num9 * (lineHeight + 2) + 7, 20);
					drawText(g, messages[47], 26,
					         top + 5 + (num9 + 1) * (lineHeight + 2) + 7, 20);
					drawRoundedPanel(g, 21,
					                 top + 5 - 3 + (num9 + confirmIndex) * (lineHeight + 2) + 7, boxWidth);
					drawText(g, messages[46 + confirmIndex], 26,
					         top + 5 + (num9 + confirmIndex) * (lineHeight + 2) + 7, 20);
				}
				else if (((dialogType == 31) &&
				          ((subState == 6) || (subState == 1))) ||
				         ((dialogType == 25) && (iteration == 3)) ||
				         (dialogType == 7)) {
					drawText(g, messages[30],
					         26,
					         top + 5 + num9 * (lineHeight + 2) + 7, 20);
					drawText(g, messages[31],
					         26,
					         top + 5 + (num9 + 1) * (lineHeight + 2) + 7,
					         20);
					drawRoundedPanel(g, 21, top + 5 - 3 +
					                 ((num9 + confirmIndex) * (lineHeight + 2)) + 7, boxWidth);
					drawText(g, messages[30 + confirmIndex], 26,
					         top + 5 + ((num9 + confirmIndex) * (lineHeight + 2)) +
					         7, 20);
				}
			}
		}
	}

	public int calcUpgradeCost() {
		int cost = 0;

		// Cost grows with the missing strength d = full * 10 - strength, clamped at 0, as d * (40
		// + d) / 20. For example, d = 20 costs 20 * 60 / 20 = 60.
		if (units[selectedUnit].kind == 0) {
			cost = unitDefaults[units[selectedUnit].typeIndex][3] * 10 -
			       units[selectedUnit].strength;
			if (cost < 0) {
				cost = 0;
			}
			cost = cost * (40 + cost) / 20;
		}
		if (units[selectedUnit].kind == 1) {
			cost = (accuracyBonus[units[selectedUnit].typeIndex][1] * 10 -
			        units[selectedUnit].strength) << 1;
		}
		if (units[selectedUnit].kind == 2) {
			cost = (armorStats[units[selectedUnit].typeIndex][1] * 100 -
			        units[selectedUnit].strength) << 2;
		}
		// Units at zero or negative strength cost twice as much.
		if (units[selectedUnit].strength <= 0) {
			cost = cost << 1;
		}
		if (cost < 0) {
			cost = 0;
		}
		return cost;
	}

	public void payUpgradeCost() {
		num5 = 0;
		if (units[selectedUnit].kind == 0) {
			num5 = unitDefaults[units[selectedUnit].typeIndex][3] * 10;
		}
		if (units[selectedUnit].kind == 1) {
			num5 = accuracyBonus[units[selectedUnit].typeIndex][1] * 10;
		}
		if (units[selectedUnit].kind == 2) {
			num5 = armorStats[units[selectedUnit].typeIndex][1] * 100;
		}
		// The cost must be taken before strength is reset to full. After the reset the missing
		// strength is zero and so is the cost.
		gold2[0] -= calcUpgradeCost();
		units[selectedUnit].strength = (short) num5;
	}

	private void removeUnitFromFormation() {
		num5 = 0;
		// Finds the slot of the cursorRow-th occupied slot, counting only occupied slots among the
		// 13.
		for (num9 = 0; num9 < 13; num9++) {
			if (units[selectedUnit].slots[num9]) {
				if (num5 == cursorRow) {
					break;
				}
				num5++;
			}
		}

		// Refund gold for removed unit
		gold2[0] += refundUnit(selectedUnit, num9);

		// Recalculate unit count
		selectedCount = 0;
		for (num9 = 0; num9 < 13; num9++) {
			if (units[selectedUnit].slots[num9]) {
				selectedCount++;
			}
		}
		// The cursor moves up one row after removal and never goes below 0.
		cursorRow--;
		if (cursorRow < 0) {
			cursorRow = 0;
		}
	}

	/**
	 * Returns the number of wrapped lines and leaves the text in message as lines ending in " &",
	 * in pages of linesPerPage. A "|" in the text forces a line break, and an "&" in the text ends
	 * the text. The text must still hold an "&" after its last segment, or the final substring
	 * gets an end index of -1 and throws.
	 */
	public int wrapText(String text, boolean followSystemLang, int maxWidth) { // returns the number of wrapped lines
		num6 = 0;
		int Style2 = 0;
		int textLength = text.length();
		boolean done = false;
		message = "";
		// Rounds up: maxWidth 160 with columnScale 6 gives 26 + 1 = 27 characters to start from
		// before measuring.
		int charsPerLine = maxWidth / columnScale;
		if ((maxWidth % columnScale) > 0) {
			charsPerLine++;
		}
		do {
			for (int line = 0; line < linesPerPage; line++) {
				if ((Style2 + charsPerLine) < textLength) {
					currentText = text.substring(Style2, Style2 + charsPerLine);
					if (currentText.indexOf("|", 0) > 0) {
						message = new StringBuffer().append(message).append(
						              text.substring(Style2, Style2 = text.indexOf("|", Style2))).
						          append(" &").toString();
						Style2 += 1;
					}
					else {
						Style2 += charsPerLine;
						// Grows the line one character at a time while it is at least one column
						// narrower than maxWidth, and never past the second-to-last character.
						while (font.stringWidth(currentText)
						        < (maxWidth - columnScale)) {
							if (Style2 > (textLength - 2)) {
								Style2 = textLength - 2;
								break;
							}
							char ch = text.charAt(Style2);
							if (ch == '|') {
								break;
							}

							currentText = new StringBuffer().append(
							                  currentText).append(ch).toString();
							Style2++;
						}

						// break the line at its last space
						int cut = currentText.length();
						// The cut is only needed when the line would split a word; if the next
						// character is already a space, the line ends cleanly.
						if (text.charAt(Style2) != ' ') {
							for (int k = 0; k < currentText.length(); k++) {
								// At step k, cut = length - 1 - k, so k + 1 characters are
								// dropped. Style2 moves back by that many and then points at the
								// space, which the check below skips.
								if ((currentText.charAt(--cut)) == ' ') {
									currentText = currentText.substring(
									                  0, cut);
									k++;
									Style2 -= k;
									break;
								}
							}
						}
						message = new StringBuffer().append(message).append(
						              currentText).append(" &").toString();
					}
					// The space or "|" that ended the line is consumed so the next line does not
					// start with it.
					if ((text.charAt(Style2) == ' ') ||
					        (text.charAt(Style2) == '|')) {
						Style2++;
					}
					num6++;
				}
				else {
					currentText = text.substring(Style2);
					if (currentText.indexOf("|", 0) > 0) {
						message = new StringBuffer().append(message).append(
						              text.substring(Style2, Style2 = text.indexOf("|", Style2))).
						          append(" &").toString();
						line++;
						num6++;
						Style2 += 1;
					}
					if (Style2 < (textLength - 2)) {
						message = new StringBuffer().append(message).append(
						              text.substring(Style2,
						                             Style2 = text.indexOf("&",
						                                                   Style2))).append(
						                                                           " &").
						          toString();
						line++;
						num6++;
					}
					// pad the page with empty lines
					for (int k = line; k < linesPerPage; k++) {
						message = new StringBuffer().append(message).append(
						              " &").toString();
					}
					done = true;
					break;
				}
			}

		}
		while ((!done) && (text.charAt(Style2) != '&'));
		message = new StringBuffer().append(message).append(" &").toString();
		return num6;
	}

	public void drawMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xff0000);

		// A 2-pixel red bar marks the map's top edge when scrolled above it, or its bottom edge
		// when the last rows are in view.
		if (verticalScroll < 0) {
			g.fillRect(0, verticalScroll * 16 * -1 - 2, 176, 2);
		}
		else if (verticalScroll >= mapHeight - 12) {
			g.fillRect(0, 16 * 12, 176, 2);
		}
		g.setColor(0);

		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 13; j++) {
				int ax = wrapColumn(i + horizontalScroll);
				int ay = j + verticalScroll;
				// Only tiles with flag 512 (set by revealAround) are drawn; other cells stay
				// black.
				if (hasCellFlag(512, ax, ay)) {
					if ((ax > -1) && (ax < mapWidth) && (ay > -1) && (ay < mapHeight)) {
						// The tile sheet has 6 tiles per row in 17-pixel cells: tile index 8 is at
						// column 2, row 1, so source (34, 17).
						drawImageClipped(g, imgFrame, i * 16 + 0, j * 16 + 0,
						                 cityNames[ax][ay] % 6 * 17,
						                 17 * (cityNames[ax][ay]
						                       / 6), 16, 16);
						scrollOffset = -1;
						// Later checks win: 2048 over 1024 over 2, and in the next group 4 over 8
						// over 16.
						if (hasCellFlag(2, ax, ay)) {
							scrollOffset = 7;
						}
						if (hasCellFlag(1024, ax, ay)) {
							scrollOffset = 10;
						}
						if (hasCellFlag(2048, ax, ay)) {
							scrollOffset = 9;
						}

						if (scrollOffset > -1) {
							drawImageClipped(g, imgFont, i * 16 + 0, j * 16 + 0, srcRects[scrollOffset][0],
							                 srcRects[scrollOffset][1],
							                 srcRects[scrollOffset][2],
							                 srcRects[scrollOffset][3]);
						}
						if (hasCellFlag(16, ax, ay)) {
							scrollOffset = 6;
						}
						if (hasCellFlag(8, ax, ay)) {
							scrollOffset = 5;
						}
						if (hasCellFlag(4, ax, ay)) {
							scrollOffset = 8;
						}

						if (scrollOffset > -1) {
							drawImageClipped(g, imgFont, i * 16 + 0, j * 16 + 0, srcRects[scrollOffset][0],
							                 srcRects[scrollOffset][1],
							                 srcRects[scrollOffset][2],
							                 srcRects[scrollOffset][3]);
						}
					}
				}
			}
		}
	}

	public void drawMapRegion(Graphics g, int offsetX, int offsetY, int cols,
	                               int rows) {
		int startCol;
		// A negative start column wraps around the map horizontally by adding mapWidth.
		if ((startCol = centerX - horizontalScroll - cols / 2) < 0) {
			startCol = centerX + mapWidth - horizontalScroll - cols / 2;
		}
		int startRow = centerY - verticalScroll - rows / 2;
		g.setColor(0);
		int colsLeft = cols;
		num9 = startCol;
		while (--colsLeft >= 0) {
			int rowsLeft = rows;
			num8 = startRow;
			while (--rowsLeft >= 0) {
				int ax = wrapColumn(num9 + horizontalScroll);
				int ay = num8 + verticalScroll;
				num5 = num9 * 16 - offsetX;
				num7 = num8 * 16 - offsetY;

				if (hasCellFlag(512, ax, ay)) {
					if ((ax > -1) && (ax < mapWidth) && (ay > -1) && (ay < mapHeight)) {
						drawImageClipped(g, imgFrame, num5, num7,
						                 cityNames[ax][ay] % 6 * 17,
						                 17 * (cityNames[ax][ay]
						                       / 6), 16, 16);
						scrollOffset = -1;

						if (hasCellFlag(2, ax, ay)) {
							scrollOffset = 7;
						}
						if (hasCellFlag(1024, ax, ay)) {
							scrollOffset = 10;
						}
						if (hasCellFlag(2048, ax, ay)) {
							scrollOffset = 9;
						}
						if (scrollOffset > -1) {
							drawImageClipped(g, imgFont, num5, num7, srcRects[scrollOffset][0],
							                 srcRects[scrollOffset][1],
							                 srcRects[scrollOffset][2],
							                 srcRects[scrollOffset][3]);
						}
						if (hasCellFlag(16, ax, ay)) {
							scrollOffset = 6;
						}
						if (hasCellFlag(8, ax, ay)) {
							scrollOffset = 5;
						}
						if (hasCellFlag(4, ax, ay)) {
							scrollOffset = 8;
						}
						if (scrollOffset > -1) {
							drawImageClipped(g, imgFont, num5, num7, srcRects[scrollOffset][0],
							                 srcRects[scrollOffset][1],
							                 srcRects[scrollOffset][2],
							                 srcRects[scrollOffset][3]);
						}
					}
				}
				else {
					// Unlike drawMap, unrevealed cells are filled with black explicitly, because
					// the region is drawn over an existing screen.
					g.fillRect(num5, num7, 16, 16);
				}
				num8++;
			}
			num9++;
		}
	}

	/**
	 * Reveals a (2 * radius + 1)-square around (cx, cy); radius 2 gives 5 x 5. Tiles with cost 16
	 * or 3 also reveal their eight neighbours of cost 16 or 3.
	 */
	public void revealAround(int radius, int cx, int cy) { // sets the visible flag
		int nx;
		for (nx = 0; nx < 1 + (radius << 1); nx++) {
			for (int tt, ny = 0; ny < 1 + (radius << 1); ny++) {
				setCellFlag(512, nx + (cx - radius), ny + (cy - radius));
				if (((tt = getTileCost(nx + (cx - radius),
				                       ny + (cy - radius))) == 16) ||
				        (tt == 3)) {
					for (int dx = -1; dx < 2; dx++) {
						for (int dy = -1; dy < 2; dy++) {
							if (((tt = getTileCost((nx + (
							                            cx - radius)) +
							                       dx, (ny + (cy - radius)) +
							                       dy)) == 16) || (tt == 3)) {
								setCellFlag(512, (nx + (cx - radius))
								            + dx, (ny + (cy - radius)) + dy );
							}
						}
					}
				}
			}
		}
	}

	public void drawGroups(Graphics g) {
		for (num9 = 0; num9 < sideCount; num9++) {
			if ((players[num9]).active) {
				for (num8 = 0; num8 < unitCounts[num9]; num8++) {
					int unitIdx = unitOrder[num9][num8];
					int row, col;
					if (units[unitIdx].active) {
						if (hasCellFlag(512, units[unitIdx].mapX, units[unitIdx].mapY)) {
							// Only rows 0 to 11 are on screen.
							if (((row = units[unitIdx].mapY - verticalScroll) >= 0) && (row < 12)) {
								col = wrapColumn(units[unitIdx].mapX - horizontalScroll);
								drawImageClipped(g, imgFont, 0 + col * 16, 0 + row * 16, srcRects[0][0], srcRects[0][1], srcRects[0][2], srcRects[0][3]);
								// Draw group color indicator
								drawImageClipped(g, imgFont, 0 + col * 16, -5 + (row + 1) * 16,
								                 17 * ((players[num9]).colorIndex),
								                 17, 16, 5);
								if (hasSkill(unitIdx, 4)) {
									drawImageClipped(g, imgFont, -1 + col * 16,
									                 6 + row * 16, srcRects[1][0],
									                 srcRects[1][1],
									                 srcRects[1][2],
									                 srcRects[1][3]);
								}
								// Draw unit status
								if (units[unitIdx].marked) {
									drawImageClipped(g, imgFont, 4 + col * 16,
									                 -1 + row * 16, srcRects[15][0],
									                 srcRects[15][1],
									                 srcRects[15][2],
									                 srcRects[15][3]);
								}
								else if (units[unitIdx].state == 10) {
									drawImageClipped(g, imgFont, 0 + col * 16,
									                 -13 + row * 16,
									                 srcRects[14][0],
									                 srcRects[14][1],
									                 srcRects[14][2],
									                 srcRects[14][3]);
								}
							}
						}
					}
				}

				// Draw group target position
				int targetRow;
				// The target marker is drawn only when its own cell has been revealed.
				if (((targetRow = (players[num9]).targetY - verticalScroll) >= 0) &&
				        (targetRow < 12)) {
					int col2;
					if ( ((col2
					        = wrapColumn((players[num9]).targetX - horizontalScroll))
					        >= 0) && (col2 < 11)) {

						if (hasCellFlag(512, (players[num9]).targetX,
						                (players[num9]).targetY )) {
							drawImageClipped(g, imgFont, 4 + col2 * 16, -8 + targetRow * 16,
							                 srcRects[13][0], srcRects[13][1],
							                 srcRects[13][2], srcRects[13][3]);

						}
					}
				}

				// Draw group unit counts
				for (num8 = 0; num8 < unitCounts[num9]; num8++) {
					int unitIdx = unitOrder[num9][num8];
					if (units[unitIdx].active) {
						if (hasCellFlag(512, units[unitIdx].mapX, units[unitIdx].mapY)) {
							int row, col2;
							if (((row = units[unitIdx].mapY - verticalScroll) >= 0) && (row < 12)) {
								if ( ((col2 = wrapColumn(units[unitIdx].mapX - horizontalScroll)) >= 0) && (col2 < 11)) {
									// Draw unit count background
									drawImageClipped(g, imgFont, -7 + col2 * 16, -6 + row * 16, 12 * (players[num9]).colorIndex, 23, 11, 11);
									// Draw unit count number
									drawNumber(g, units[unitIdx].count,
									           -1 + col2 * 16 - (units[unitIdx].count > 9 ? 0 : 3), -5 + row * 16, 0);
								}
							}
						}
					}
				}
			}
		}
	}

}
