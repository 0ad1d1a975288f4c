import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
	public static int rowHeight;
	public static int headerHeight;
	public int viewMode;
	public boolean initialized;
	public int languageIndex = 0;
	public int helpTextHeight;
	public int helpScrollX = 0;
	public int helpScrollY = 0;
	public int state;
	public int noticeReturnState;
	public int noticeKind;
	public int turnPhase;
	public int difficulty;
	public int playerCount;
	public int mainMenuIndex;
	public int panelMode;
	public int pageIndex;
	public int pageCount;
	public int infoMenuIndex;
	public int infoPage;
	public int optionPage;
	public int optionIndex;
	public int optionCursor;
	public int eventCode;
	public int[] settings;
	public byte[][] unitTypes;
	public boolean[] wonderAvailable;
	public String[] unitNames;
	public String[] governmentNames;
	public String[] difficultyNames;
	public String[][] cityNames;
	public byte[][] terrainData;
	public byte[] headerData;
	public byte[][] eventData;
	public byte[][] resourceOffsets;
	public byte[][] directionOffsets;
	public byte[][] scoreTable;
	public byte[][] bonusTable;
	public byte[][] tradeTable;
	public String[] improvementNames;
	public byte[][] improvementData;
	public String[] wonderNames;
	public byte[][] wonderData;
	public byte[][] startPositions;
	public byte[][] difficultyData;
	public String[] advanceNames;
	public byte[][] advanceData;
	public byte[][] buildableUnits;
	public byte[][] buildOptions;
	public Unit[] units;
	public City[] cities;
	public Player[] players;
	public String[] helpTexts;
	public String[] notices;
	public String[] instructionTexts;
	public int[] statistics;
	public boolean repaintNeeded;
	public byte[] terrainFlags;
	public int selectedEntry;
	public byte[] governmentAdvances;
	public int governmentChoices;
	public int[][] unitTypeTally;
	public int[] cityCount;
	public int[][] cityIds;
	public int delayTicks;
	public String noticeText;
	public int selectedCity = -1;
	public int selectedUnit = -1;
	public int pendingAction;
	public int[] chosenItems;
	public int mapCursorX;
	public int mapCursorY;
	public int animationTick;
	public byte[] tallies;
	public int[][] listItems;
	public int listCursor;
	public int year;
	public int[] buildableUnitCount;
	public int[] improvementOptionCount;
	public int[] wonderOptionCount;
	public boolean gameEnded;
	public byte[][] advanceStates;
	public byte[] mapBuffer;
	public int loopIndex;
	public int innerIndex;
	public int counter;
	public int cityIndex;
	public int readOffset;
	public int layoutOffset;
	public InputStream dataStream;
	public DataInputStream dataStream2;
	public int instructionCount = 32;
	public boolean noticePending;
	public static final String[][] standardMaps = {{"/Civ_Text.en", "/Civ_Text1.en", "/Civ_Notice.en", "/Civ_Inst_ctrl.en"}};
	public static int sharedCounter;
	public int listLength;
	public byte[] initialValues = {22, 1, 21, 21};
	public int keyCode = -2000;
	public int keyCode2 = -2000;
	public boolean active = false;
	public static int frameCount;
	public boolean paused = false;

	// Key handling for the main panel and its sub panels
	public void handlePanelKeys() {
		if (panelMode == 7) {
			if (keyCode == 1) {
				playSound(6, 1);
				// (x - 1 + n) % n wraps from 0 back to n - 1 without going negative, which Java's
				// % would do.
				mainMenuIndex = (--mainMenuIndex + 7) % 7;
			} else if (keyCode == 6) {
				playSound(6, 1);
				mainMenuIndex = ++mainMenuIndex % 7;
			}
			if (keyCode != 8 && keyCode != 42) {
				if (keyCode == 35) {
					switchScreen(14, this);
				}
			} else {
				playSound(7, 1);
				selectedEntry = -1;
				panelMode = mainMenuIndex;
				infoPage = 5;
				optionPage = -1;
				if (panelMode == 1) {
					noticeReturnState = state;
					noticeKind = 7;
					noticePending = true;
					if (gameEnded) {
						noticeText = notices[19];
						showNotice(1);
					} else {
						noticeText = notices[2];
						showNotice(0);
					}
					delayTicks += 3;
				}
				if (panelMode == 0) {
					changeState(4, 0);
					openPanel(14);
				}
				if (panelMode == 4) {
					openPanel(20);
				}
				if (panelMode == 5) {
					openPanel(21);
				}
				if (panelMode == 6) {
					noticeReturnState = state;
					noticeKind = 7;
					noticePending = true;
					noticeText = notices[21];
					showNotice(1);
					delayTicks += 3;
					pendingAction = 1;
				}
			}
		} else {
			switch (panelMode) {
				case 2:
					switch (optionPage) {
						case -1:
							if (keyCode == 1) {
								playSound(6, 1);
								optionIndex = (--optionIndex + 2) % 2;
								break;
							}
							if (keyCode == 6) {
								playSound(6, 1);
								optionIndex = ++optionIndex % 2;
								break;
							}
							if (keyCode != 8 && keyCode != 42) {
								if (keyCode == 35) {
									switchScreen(14, this);
								}
								break;
							}
							playSound(7, 1);
							optionPage = optionIndex;
							optionCursor = 0;
							if (optionPage == 1) {
								// count the governments the player may choose
								governmentChoices = 1;
								loopIndex = 2;
								while (loopIndex < 5) {
									if (hasAdvance(0, governmentAdvances[loopIndex], false)) {
										governmentChoices++;
									}
									loopIndex++;
								}
							}
							break;
						case 0:
							if (keyCode == 8) {
								// Here the select key acts like key 5, so it adds a point.
								keyCode = 5;
							} else if (keyCode == 35) {
								switchScreen(9, this);
							}
							if (keyCode == 1) {
								optionCursor = (--optionCursor + 2) % 2;
								break;
							}
							if (keyCode == 6) {
								optionCursor = ++optionCursor % 2;
								break;
							}
							if (keyCode == 2) {
								switch (optionCursor) {
									case 0:
										// Each step moves one point between a share and freeShare,
										// so their sum stays constant, and no share drops below
										// zero.
										if (players[0].taxShare > 0) {
											players[0].taxShare--;
											players[0].freeShare++;
										}
										break;
									case 1:
										if (players[0].scienceShare > 0) {
											players[0].scienceShare--;
											players[0].freeShare++;
										}
										break;
									default:
										break;
								}
								repaintNeeded = true;
								break;
							}
							if (keyCode == 5 && players[0].freeShare > 0) {
								switch (optionCursor) {
									case 0:
										players[0].taxShare++;
										players[0].freeShare--;
										break;
									case 1:
										players[0].scienceShare++;
										players[0].freeShare--;
										break;
									default:
										break;
								}
								repaintNeeded = true;
							}
							break;
						case 1:
							if (keyCode == 1) {
								playSound(6, 1);
								optionCursor = (--optionCursor + governmentChoices) % governmentChoices;
								break;
							}
							if (keyCode == 6) {
								playSound(6, 1);
								optionCursor = ++optionCursor % governmentChoices;
								break;
							}
							if (keyCode != 8 && keyCode != 42) {
								if (keyCode == 35) {
									switchScreen(9, this);
								}
								break;
							}
							playSound(7, 1);
							// Government 0 is the interim state. advanceYear counts anarchyTurns
							// down and then switches to nextGovernment.
							players[0].government = 0;
							// Wonder 6 in the first city skips the 5-turn wait. The change then
							// happens at the next advanceYear.
							if (cityCount[0] > 0 && hasWonder(cityIds[0][0], 6, false)) {
								players[0].anarchyTurns = 0;
								optionPage = -1;
							} else {
								players[0].anarchyTurns = 5;
								noticeReturnState = state;
								noticeKind = 2;
								noticeText = notices[6];
								showNotice(0);
							}
							// map the cursor position to the chosen government
							counter = 0;
							loopIndex = 1;
							if (optionCursor > 0) {
								loopIndex = 2;
								while (loopIndex < 5) {
									if (hasAdvance(0, governmentAdvances[loopIndex], false)) {
										counter++;
									}
									if (counter == optionCursor) {
										break;
									}
									loopIndex++;
								}
							}
							players[0].nextGovernment = (byte) loopIndex;
							break;
						default:
							break;
					}
					break;
				case 3:
					if (infoPage == 5) {
						if (keyCode == 1) {
							playSound(6, 1);
							infoMenuIndex = (--infoMenuIndex + 5) % 5;
							break;
						}
						if (keyCode == 6) {
							playSound(6, 1);
							infoMenuIndex = ++infoMenuIndex % 5;
							break;
						}
						if (keyCode != 8 && keyCode != 42) {
							if (keyCode == 35) {
								switchScreen(14, this);
							}
							break;
						}
						playSound(7, 1);
						infoPage = infoMenuIndex;
						pageIndex = 0;
						selectedEntry = -1;
						if (infoPage != 0 && infoPage != 2 && infoPage != 3) {
							if (infoPage == 1) {
								// Only column 1 (units in production) is recounted here. Column 0
								// keeps its value.
								for (int i = 0; i < 10; i++) {
									unitTypeTally[i][1] = 0;
								}
								for (int i = 0; i < cityCount[0]; i++) {
									cityIndex = cityIds[0][i];
									if (cities[cityIndex].status == 0 && cities[cityIndex].productionType == 0) {
										unitTypeTally[cities[cityIndex].productionItem][1]++;
									}
								}
								counter = 0;
								innerIndex = 0;
								while (innerIndex < 10) {
									if (unitTypeTally[innerIndex][0] > 0 || unitTypeTally[innerIndex][1] > 0) {
										counter++;
									}
									innerIndex++;
								}
								// Ceiling division with 5 rows per page, at least 1 page so that
								// pageIndex % pageCount stays defined. For example, 11 types give
								// 3 pages.
								pageCount = Math.max(1, counter / 5 + (counter % 5 > 0 ? 1 : 0));
							}
						} else {
							// rows per page depend on the screen height
							layoutOffset = 0;
							layoutOffset += 22;
							// For example, with headerHeight 20 and rowHeight 15: 1 + (167 - 22 -
							// 20) / 15 = 9 rows, so 20 cities need 3 pages.
							counter = 1 + (167 - layoutOffset - headerHeight) / rowHeight;
							if (infoPage == 2) {
								counter--;
							}
							if (infoPage == 3) {
								counter -= 2;
							}
							pageCount = Math.max(1, cityCount[0] / counter + (cityCount[0] % counter > 0 ? 1 : 0));
						}
						changeState(-1, 9);
						break;
					}
					if (infoPage != 4) {
						if (keyCode == 1) {
							playSound(6, 1);
							pageIndex = (--pageIndex + pageCount) % pageCount;
						} else if (keyCode == 6) {
							playSound(6, 1);
							pageIndex = ++pageIndex % pageCount;
						}
					}
					if (keyCode != 8 && keyCode != 42) {
						if (keyCode == 35) {
							switchScreen(9, this);
						}
						break;
					}
					playSound(7, 1);
					selectedEntry = -1;
					switchScreen(9, this);
					changeState(11, 14);
					break;
				default:
					break;
			}
		}
		if (keyCode == 1 || keyCode == 6 || keyCode == 8 || keyCode == 42 || keyCode == 35) {
			repaintNeeded = true;
		}
	}

	// Scrolls the help text with the held key; the diagonal keys fall through
	public void scrollHelpText() {
		switch (keyCode2) {
			case 1:
				helpScrollY -= 4;
				if (helpScrollY < 0) {
					helpScrollY = 0;
					return;
				}
				break;
			// No break here: 49 moves up and then falls into case 2 to move left. 51, 55 and 57
			// combine directions the same way.
			case 49:
				helpScrollY -= 4;
				if (helpScrollY < 0) {
					helpScrollY = 0;
				}
			case 2:
				helpScrollX = clampScrollX(helpScrollX - 4);
				return;
			case 51:
				helpScrollY -= 4;
				if (helpScrollY < 0) {
					helpScrollY = 0;
				}
			case 5:
				helpScrollX = clampScrollX(helpScrollX + 4);
				return;
			case 55:
				helpScrollX = clampScrollX(helpScrollX - 4);
			case 6:
				helpScrollY += 4;
				// Stops so that the last 12 pixel rows of the text stay in view.
				if (helpScrollY + 12 > helpTextHeight) {
					helpScrollY = helpTextHeight - 12;
					return;
				}
				break;
			case 42:
				switchScreen(9, this);
				break;
			case 57:
				helpScrollX = clampScrollX(helpScrollX + 4);
				helpScrollY += 4;
				if (helpScrollY + 12 > helpTextHeight) {
					helpScrollY = helpTextHeight - 12;
					return;
				}
				break;
			default:
				break;
		}
	}

	public void handleListKeys() {
		switch (keyCode) {
			case 1:
				// listLength must be above zero, or the modulo throws.
				listCursor = (--listCursor + listLength) % listLength;
				repaintNeeded = true;
				return;
			case 6:
				listCursor = ++listCursor % listLength;
				repaintNeeded = true;
				return;
			case 8:
			case 42:
				chosenItems[0] = listItems[0][listCursor];
				openPanel(14);
				applySelection();
				if (eventCode == 30) {
					updateView(true);
				}
				break;
			default:
				break;
		}
	}

	// Moves the calendar on (fewer years per turn as time goes by) and ends anarchy periods
	public void advanceYear() {
		counter = 1;
		// For example, year 990 becomes 1010, then the step drops to 10. From 1850 on the step is
		// 1.
		if (year < 1000) {
			counter = 20;
		} else if (year < 1500) {
			counter = 10;
		} else if (year < 1750) {
			counter = 5;
		} else if (year < 1850) {
			counter = 2;
		}
		year += counter;
		loopIndex = 0;
		while (loopIndex < playerCount) {
			// anarchyTurns is decremented first. With 1 turn left, the switch happens two calls
			// later.
			if (players[loopIndex].government == 0) {
				if (players[loopIndex].anarchyTurns > 0) {
					players[loopIndex].anarchyTurns--;
				} else {
					players[loopIndex].government = players[loopIndex].nextGovernment;
					// -127 marks that no government change is pending.
					players[loopIndex].nextGovernment = -127;
					if (loopIndex == 0) {
						triggerCityEvent(cityIds[0][0], 51);
					}
				}
			}
			loopIndex++;
		}
	}

	/**
	 * For example, 4 gives 10.
	 */
	public int triangular(int i) {
		return i * (i + 1) / 2;
	}

	public int cityGrowthCost(int city) {
		short size = cities[city].size;
		if (cities[city].productionType == 0) {
			// For example, size 3 costs 40 when productionType is 0. Otherwise the factor comes
			// from the difficulty row.
			return (size + 1) * 10;
		}
		return (size + 1) * difficultyData[difficulty][3];
	}

	// Counts the combat units of a city that are not standing on the city
	public int countUnitsAway(int city) {
		int count = 0;
		short cityX = cities[city].x;
		short cityY = cities[city].y;
		for (int i = 0; i < 10; i++) {
			// -127 marks an empty slot. Only types with a nonzero value in column 0 are counted.
			if (cities[city].unitIds[i] != -127 && unitTypes[units[cities[city].unitIds[i]].type][0] > 0
					&& (units[cities[city].unitIds[i]].x != cityX || units[cities[city].unitIds[i]].y != cityY)) {
				count++;
			}
		}
		return count;
	}

	public void resetTallies() {
		loopIndex = 0;
		while (loopIndex < playerCount) {
			tallies[loopIndex] = 0;
			loopIndex++;
		}
	}

	public void incrementTally(int player) {
		// The cap keeps the count within the byte range.
		if (tallies[player] < 126) {
			tallies[player]++;
		}
	}

	public int tallyPenalty(int player) {
		int multiplier;
		// The penalty doubles once year reaches 0. Player 0 uses column 6 of the difficulty row
		// and the other players use column 5.
		if (year < 0) {
			multiplier = 1;
		} else {
			multiplier = 2;
		}
		int column;
		if (player == 0) {
			column = 6;
		} else {
			column = 5;
		}
		return difficultyData[difficulty][column] * multiplier * tallies[player];
	}

	// Lists the unit types the player knows and that are not yet obsolete
	public void buildUnitOptions(int player) {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			// Column 6 is the advance a type requires. A value of 42 in column 5 means nothing
			// makes the type obsolete.
			if (hasAdvance(player, unitTypes[i][6], false) && (unitTypes[i][5] == 42 || !hasAdvance(player, unitTypes[i][5], false))) {
				buildableUnits[player][count] = (byte) i;
				count++;
			}
		}
		// Unused slots are set to -128 so that stale entries from a previous call are not read.
		for (int i = count; i < 10; i++) {
			buildableUnits[player][i] = -128;
		}
		buildableUnitCount[player] = count;
	}

	// Lists the improvements not yet built in the city, then the available wonders
	public void buildImprovementOptions(int player, int city) {
		int count = 0;
		for (int i = 0; i < 13; i++) {
			// A negative city offers every known improvement, without checking the buildings.
			if ((city < 0 || !cities[city].buildings[i]) && hasAdvance(player, improvementData[i][0], false)) {
				buildOptions[player][count] = (byte) i;
				count++;
			}
		}
		improvementOptionCount[player] = count;
		for (int i = 0; i < 14; i++) {
			if (wonderAvailable[i] && hasAdvance(player, wonderData[i][0], false)) {
				// Wonder ids share the array after the improvements and are told apart only by
				// position, using improvementOptionCount. The row needs room for 13 + 14 + 1
				// entries.
				buildOptions[player][count] = (byte) i;
				count++;
			}
		}
		// The -127 end marker is counted in wonderOptionCount. For example, 4 improvements and 2
		// wonders put the marker at 6 and give a wonderOptionCount of 3.
		buildOptions[player][count] = -127;
		count++;
		wonderOptionCount[player] = count - improvementOptionCount[player];
	}

	public void loadGameData() {
		readOffset = 0;
		// The buffer size is the exact sum of every table copied below: 65 + 10 + 12 + 16 + 24 +
		// 70 + 120 + 180 + 100 + 60 + 100 + 39 + 28 + 50 + 129 + 126 = 1129. Adding, removing or
		// resizing a table means changing this size and the resource together.
		byte[] data = new byte[1129];
		try {
			dataStream = getClass().getResourceAsStream("/Civ_Data");
			dataStream2 = new DataInputStream(dataStream);
			dataStream2.read(data);
			dataStream.close();
			dataStream2 = null;
			dataStream = null;
			// The tables are copied in file order, and readOffset carries on from one table to the
			// next, so they cannot be reordered independently.
			System.arraycopy(data, readOffset, headerData, 0, 65);
			readOffset += 65;
			loopIndex = 0;
			while (loopIndex < 5) {
				System.arraycopy(data, readOffset, startPositions[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 6) {
				System.arraycopy(data, readOffset, resourceOffsets[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 8) {
				System.arraycopy(data, readOffset, directionOffsets[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			System.arraycopy(data, readOffset, terrainFlags, 0, 24);
			readOffset += 24;
			loopIndex = 0;
			while (loopIndex < 10) {
				System.arraycopy(data, readOffset, unitTypes[loopIndex], 0, 7);
				readOffset += 7;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 24) {
				System.arraycopy(data, readOffset, terrainData[loopIndex], 0, 5);
				readOffset += 5;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 45) {
				System.arraycopy(data, readOffset, eventData[loopIndex], 0, 4);
				readOffset += 4;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 50) {
				System.arraycopy(data, readOffset, scoreTable[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 30) {
				System.arraycopy(data, readOffset, bonusTable[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 50) {
				System.arraycopy(data, readOffset, tradeTable[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 13) {
				System.arraycopy(data, readOffset, improvementData[loopIndex], 0, 3);
				readOffset += 3;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 14) {
				System.arraycopy(data, readOffset, wonderData[loopIndex], 0, 2);
				readOffset += 2;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 5) {
				System.arraycopy(data, readOffset, difficultyData[loopIndex], 0, 10);
				readOffset += 10;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 43) {
				System.arraycopy(data, readOffset, advanceData[loopIndex], 0, 3);
				readOffset += 3;
				loopIndex++;
			}
			loopIndex = 0;
			while (loopIndex < 3) {
				System.arraycopy(data, readOffset, advanceStates[loopIndex], 0, 42);
				// The same 42 bytes go into rows i and i + 3, so rows 0-2 and rows 3-5 start out
				// identical.
				System.arraycopy(data, readOffset, advanceStates[loopIndex + 3], 0, 42);
				readOffset += 42;
				loopIndex++;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	// Each text line holds several entries, each one ended by '&'
	public void loadTexts() {
		String[] lines = new String[12];
		try {
			dataStream = getClass().getResourceAsStream(standardMaps[languageIndex][0]);
			dataStream2 = new DataInputStream(dataStream);
			loopIndex = 0;
			while (loopIndex < 12) {
				lines[loopIndex] = dataStream2.readUTF();
				loopIndex++;
			}
			dataStream.close();
			dataStream2 = null;
			dataStream = null;
			readOffset = 0;
			loopIndex = 0;
			// Line layout: five lines of 10 city names each, then one line each for units,
			// governments, difficulties, improvements and wonders, then the advances split over
			// two lines of 21. That uses all 12 lines.
			while (loopIndex < 5) {
				int pos = -1;
				innerIndex = 0;
				while (innerIndex < 10) {
					// Arguments are evaluated left to right. ++pos steps past the previous '&',
					// and only then does indexOf search from that position. For "Ab&Cd&", pos goes
					// from -1 to start 0 and end 2 ("Ab"), then start 3 and end 5 ("Cd"). The last
					// entry also needs a trailing '&', or indexOf returns -1 and substring throws.
					cityNames[loopIndex][innerIndex] = lines[readOffset].substring(++pos, pos = lines[readOffset].indexOf("&", pos));
					innerIndex++;
				}
				readOffset++;
				loopIndex++;
			}
			int pos = -1;
			loopIndex = 0;
			while (loopIndex < 10) {
				unitNames[loopIndex] = lines[readOffset].substring(++pos, pos = lines[readOffset].indexOf("&", pos));
				loopIndex++;
			}
			readOffset++;
			int pos1 = -1;
			loopIndex = 0;
			while (loopIndex < 5) {
				governmentNames[loopIndex] = lines[readOffset].substring(++pos1, pos1 = lines[readOffset].indexOf("&", pos1));
				loopIndex++;
			}
			readOffset++;
			int pos2 = -1;
			loopIndex = 0;
			while (loopIndex < 5) {
				difficultyNames[loopIndex] = lines[readOffset].substring(++pos2, pos2 = lines[readOffset].indexOf("&", pos2));
				loopIndex++;
			}
			readOffset++;
			int pos3 = -1;
			loopIndex = 0;
			while (loopIndex < 13) {
				improvementNames[loopIndex] = lines[readOffset].substring(++pos3, pos3 = lines[readOffset].indexOf("&", pos3));
				loopIndex++;
			}
			readOffset++;
			int pos4 = -1;
			loopIndex = 0;
			while (loopIndex < 14) {
				wonderNames[loopIndex] = lines[readOffset].substring(++pos4, pos4 = lines[readOffset].indexOf("&", pos4));
				loopIndex++;
			}
			readOffset++;
			int pos5 = -1;
			loopIndex = 0;
			while (loopIndex < 21) {
				advanceNames[loopIndex] = lines[readOffset].substring(++pos5, pos5 = lines[readOffset].indexOf("&", pos5));
				loopIndex++;
			}
			readOffset++;
			int pos6 = -1;
			loopIndex = 0;
			while (loopIndex < 21) {
				advanceNames[21 + loopIndex] = lines[readOffset].substring(++pos6, pos6 = lines[readOffset].indexOf("&", pos6));
				loopIndex++;
			}
			readOffset++;
			return;
		} catch (Exception e1) {
			return;
		}
	}

	public void loadHelpTexts() {
		try {
			dataStream = getClass().getResourceAsStream(standardMaps[languageIndex][1]);
			dataStream2 = new DataInputStream(dataStream);
			loopIndex = 0;
			while (loopIndex < 107) {
				helpTexts[loopIndex] = dataStream2.readUTF();
				loopIndex++;
			}
			dataStream.close();
			dataStream2 = null;
			dataStream = null;
			dataStream = getClass().getResourceAsStream(standardMaps[languageIndex][2]);
			dataStream2 = new DataInputStream(dataStream);
			loopIndex = 0;
			while (loopIndex < 41) {
				notices[loopIndex] = dataStream2.readUTF();
				loopIndex++;
			}
			dataStream.close();
			dataStream2 = null;
			dataStream = null;
			dataStream = getClass().getResourceAsStream(standardMaps[languageIndex][3]);
			dataStream2 = new DataInputStream(dataStream);
			loopIndex = 0;
			while (loopIndex < instructionCount) {
				instructionTexts[loopIndex] = dataStream2.readUTF();
				loopIndex++;
			}
			dataStream.close();
			dataStream2 = null;
			dataStream = null;
			return;
		} catch (Exception e1) {
			return;
		}
	}

	// Draws part of an image; a negative width or height means the whole image
	public void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		if (width < 0) {
			width = image.getWidth();
		}
		if (height < 0) {
			height = image.getHeight();
		}
		graphics.setClip(x, y, width, height);
		// 20 is TOP | LEFT. Shifting by srcX/srcY brings the wanted region under the clip.
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		// Restores the full 176x208 screen clip for later drawing.
		graphics.setClip(0, 0, 176, 208);
	}

	public void clearScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	public int randomInt(int bound) {
		// >>> 1 clears the sign bit, so the result lies in 0 .. bound - 1. A bound of 0 throws
		// ArithmeticException.
		return (new Random(System.currentTimeMillis()).nextInt() >>> 1) % bound;
	}

	// Counts the active combat units in the list, leaving out the given one
	public int countActiveUnits(short[] unitList, int excluded) {
		int count = 0;
		for (int i = 0; i < unitList.length; i++) {
			// Negative ids are empty slots. The id check comes before units[...] so those slots
			// are never indexed.
			if (unitList[i] >= 0 && unitList[i] != excluded && units[unitList[i]].active && unitTypes[units[unitList[i]].type][0] != 0) {
				count++;
			}
		}
		return count;
	}

	public int readInt(int offset, byte[] data) {
		// Big-endian. & 0xff stops bytes from sign-extending, so bytes 00 00 01 02 give 258.
		return (data[0 + offset] & 0xff) << 24 | (data[1 + offset] & 0xff) << 16 | (data[2 + offset] & 0xff) << 8 | data[3 + offset] & 0xff;
	}

	public void writeInt(int offset, byte[] data, int value) {
		data[0 + offset] = (byte) (value >> 24 & 0xff);
		data[1 + offset] = (byte) (value >> 16 & 0xff);
		data[2 + offset] = (byte) (value >> 8 & 0xff);
		data[3 + offset] = (byte) (value >> 0 & 0xff);
	}

	public short readShort(int offset, byte[] data) {
		// The cast keeps the sign, so bytes FF FE give -2.
		return (short) ((data[0 + offset] & 0xff) << 8 | data[1 + offset] & 0xff);
	}

	public void writeShort(int offset, byte[] data, short value) {
		data[0 + offset] = (byte) (value >> 8 & 0xff);
		data[1 + offset] = (byte) (value >> 0 & 0xff);
	}
}
