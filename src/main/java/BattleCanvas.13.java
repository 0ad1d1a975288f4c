import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas implements Runnable {
    public Midlet midlet;
    public Image[] images;
    public short[] cellIds;
    public static int gameState;
    public static int selectedUnit;
    public boolean actionMenuOpen;
    public int itemCursor;
    public int itemPage;
    public int pageItemCount;
    public boolean gameActive;
    public int mapHeight;
    public int screen;
    public int dialogType;
    public int savedScreen;
    public int helpReturnScreen;
    public int levelIndex;
    public int startUnits;
    public int listScroll;
    public int optionsState;
    public int[] gold;
    public int cursorIndex;
    public int[] pendingCounts;
    public int[][] cellData;
    public String[] names;
    public byte[][] tileBytes;
    public String[] labels;
    public int turnCount;
    public boolean[][] cellFlags;
    public byte[][] unitTables;
    /**
     * updatePageLayout picks one of these lists through itemGroup. The first list fills two pages
     * of five and the second fills one page of four.
     */
    public byte[][] slotOrders = {{3, 7, 1, 2, 0, 4, 10, 9, 11, 8}, {12, 10, 9, 11}};
    public byte[] itemTypes;
    public short[][] startPositions = {{9, 0, 7, 4}, {9, 1, 6, 15}, {9, 2, 28, 2}, {9, 3, 31, 15}, {9, 4, 17, 19}, {9, 0, 3, 3},
            {9, 1, 5, 15}, {9, 2, 22, 24}, {9, 3, 33, 24}, {9, 4, 31, 4}};
    public int centerX;
    public int centerY;
    public Unit[] units;
    public City[] cities;
    public Player[] players;
    public String[] helpTexts;
    public String[] messages;
    public int[] scores;
    public int listLength;
    public int listLength2;
    public int listBase;
    public boolean allUnitsMoved;
    public int textColor;
    public boolean confirmDialog;
    public boolean consumePending;
    public boolean confirmed;
    public int[][] teamSlots;
    public boolean dirty;
    public boolean cursorOnUnit;
    public int menuIndex;
    public int loadChoice;
    public int choiceIdx;
    public int difficultyRow;
    public int flagIndex;
    public int levelRow;
    public int[] unitCounts;
    public int[][] unitOrder;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean focusLeft = true;
    public byte gameOver = 0;
    public int textLines;
    public String savedTitle;
    public String message;
    public int pointerX = -1;
    public int pointerY = -1;
    public boolean panelOpen;
    public int gridPos;
    public int gridCount;
    public short flagMask;
    public boolean actionDone;
    public boolean moveStarted;
    public boolean targeting;
    public int confirmKind;
    public int selectedCost;
    public int confirmIndex;
    public int frameCount;
    public int messageIndex;
    public int phase;
    public byte[] terrainTypes;
    public boolean hasSavedGame;
    public int loop;
    public int loop2;
    public int temp;
    public int[] costs;
    public boolean quitConfirm;
    public RecordStore recordStore;
    public boolean gameSaved = false;
    /**
     * -2000 matches no key case, so nothing fires before the first key press.
     */
    public int keyCode = -2000;
    public int lastKey = -2000;
    public int unitCursor = 0;
    public boolean confirming = false;
    public int lastItemPage;
    public boolean paused = false;
    public static short[] activeUnits;
    public static int[] activeUnitCounts;
    public boolean busy = false;

    public void processInput() {
        switch( screen ) {
            // These screens ignore all keys.
            case 2:
            case 3:
            case 4:
                return;
            case 6:
                if( keyCode != 8 && keyCode != 42 ) {
                    if( keyCode == 35 ) {
                        switchTo( 10, this );
                        return;
                    }
                    break;
                }
                switchTo( 12, this );
                return;
            case 7: // main menu
                if( keyCode == 1 ) {
                    // Adding 6 before the modulo keeps the result non-negative, since Java's %
                    // keeps the dividend's sign. From 0 the index wraps to 5.
                    menuIndex = ( --menuIndex + 6 ) % 6;
                    dirty = true;
                    playSound( 6, 1 );
                } else if( keyCode == 6 ) {
                    menuIndex = ++menuIndex % 6;
                    dirty = true;
                    playSound( 6, 1 );
                } else if( keyCode == 35 ) {
                    switchTo( 14, this );
                }
                if( keyCode != 8 && keyCode != 42 ) {
                    break;
                }
                playSound( 7, 1 );
                // Help records where to return in helpReturnScreen, and entries 2 to 5 use
                // savedScreen; entry 0 records neither.
                if( menuIndex == 1 ) {
                    helpReturnScreen = screen;
                } else if( menuIndex > 0 ) {
                    savedScreen = screen;
                }
                switch( menuIndex ) {
                    case 0:
                        switchTo( 12, this );
                        return;
                    case 1:
                        gotoScreen( 19 );
                        return;
                    case 2:
                        menuIndex = 0;
                        gotoScreen( 20 );
                        return;
                    case 3:
                    case 4:
                        // Entry 3 opens screen 21 and entry 4 opens screen 22.
                        gotoScreen( 18 + menuIndex );
                        return;
                    case 5:
                        dialogType = screen;
                        quitConfirm = true;
                        message = messages[31];
                        showDialog( 1 );
                        textLines += 3;
                        break;
                    default:
                        break;
                }
                return;
            case 8: // new game or load saved game
                if( keyCode != 1 && keyCode != 6 ) {
                    if( keyCode == 35 ) {
                        switchTo( 14, this );
                    }
                } else {
                    playSound( 6, 1 );
                    loadChoice = ++loadChoice % 2;
                    dirty = true;
                }
                if( keyCode != 8 && keyCode != 42 ) {
                    break;
                }
                playSound( 7, 1 );
                loop = 0;
                // All 14 rows of teamSlots are set to -127, the empty marker, before either a new
                // game or a load.
                while( loop < 14 ) {
                    loop2 = 0;
                    while( loop2 < 2 ) {
                        teamSlots[loop][loop2] = -127;
                        loop2++;
                    }
                    loop++;
                }
                // Once a game has ended, loading is blocked and a new game is started instead.
                if( gameOver == 1 ) {
                    loadChoice = 0;
                }
                if( loadChoice == 0 ) {
                    gotoScreen( 41 );
                    return;
                }
                // The order matters: clearGame, then loadGame, then initRound. Without a save, a
                // message dialog returns to this screen through dialogType.
                if( hasSavedGame ) {
                    clearGame();
                    loadGame();
                    initRound();
                    gotoScreen( 41 );
                    return;
                }
                dialogType = screen;
                message = messages[17];
                showDialog( 1 );
                return;
            case 9:
                if( keyCode == 1 ) {
                    playSound( 6, 1 );
                    choiceIdx = ( --choiceIdx + 5 ) % 5;
                    dirty = true;
                } else if( keyCode == 6 ) {
                    playSound( 6, 1 );
                    choiceIdx = ++choiceIdx % 5;
                    dirty = true;
                }
                if( keyCode != 8 && keyCode != 42 ) {
                    if( keyCode == 35 ) {
                        switchTo( 14, this );
                        return;
                    }
                    break;
                }
                playSound( 7, 1 );
                levelIndex = choiceIdx;
                gotoScreen( 10 );
                return;
            case 10:
                if( keyCode == 1 ) {
                    playSound( 6, 1 );
                    flagIndex = ( --flagIndex + 2 ) % 2;
                    dirty = true;
                } else if( keyCode == 6 ) {
                    playSound( 6, 1 );
                    flagIndex = ++flagIndex % 2;
                    dirty = true;
                }
                if( keyCode != 8 && keyCode != 42 ) {
                    if( keyCode == 35 ) {
                        switchTo( 14, this );
                        return;
                    }
                    break;
                }
                playSound( 7, 1 );
                gotoScreen( 11 );
                return;
            case 11:
                if( keyCode == 1 ) {
                    playSound( 6, 1 );
                    difficultyRow = ( --difficultyRow + 3 ) % 3;
                    dirty = true;
                } else if( keyCode == 6 ) {
                    playSound( 6, 1 );
                    difficultyRow = ++difficultyRow % 3;
                    dirty = true;
                }
                if( keyCode != 8 && keyCode != 42 ) {
                    if( keyCode == 35 ) {
                        switchTo( 14, this );
                        return;
                    }
                    break;
                }
                playSound( 1 + levelRow, 1 );
                // startUnits ranges from 3 to 5, following difficultyRow 0 to 2.
                startUnits = difficultyRow + 3;
                gotoScreen( 12 );
                return;
            case 12:
                if( keyCode == 1 ) {
                    levelRow = ( --levelRow + 5 ) % 5;
                    dirty = true;
                    playSound( 1 + levelRow, 1 );
                } else if( keyCode == 6 ) {
                    levelRow = ++levelRow % 5;
                    dirty = true;
                    playSound( 1 + levelRow, 1 );
                } else if( keyCode == 35 ) {
                    switchTo( 14, this );
                }
                if( keyCode != 8 && keyCode != 42 ) {
                    break;
                }
                temp = 0;
                newGame( false );
                resetInput();
                initRound();
                // temp keeps player 0's slot during the swap, and the cast back to byte matches
                // colorSlot. levelRow 0 leaves the slots as they were.
                temp = players[0].colorSlot;
                // the chosen side takes the first player's slot
                if( levelRow != 0 ) {
                    players[0].colorSlot = players[levelRow].colorSlot;
                    players[levelRow].colorSlot = (byte) temp;
                }
                gotoScreen( 14 );
                dialogType = screen;
                message = messages[9];
                showDialog( 0 );
                return;
            case 14: // map
                // cursorIndex 30 is the value set below once the pending list is used up; map keys
                // are handled only then, while earlier entries are handled by the dialogs.
                if( cursorIndex == 30 ) {
                    // A confirm key remembered in lastKey is replayed as the 5 digit, so handlers
                    // that switch on keyCode treat it like pressing 5.
                    if( lastKey == 8 ) {
                        keyCode = 53;
                    }
                    if( gameState == -127 ) {
                        handleGridInput();
                        if( gameState == 1 && !actionMenuOpen && !targeting ) {
                            setState( 4, 14 );
                            return;
                        }
                        break;
                    }
                    if( !actionMenuOpen && !targeting ) {
                        handleUnitInput();
                    } else if( !targeting ) {
                        if( keyCode == 53 ) {
                            // handleItemMenu switches on lastKey, so 5 is recorded as 8 to act as
                            // the confirm key inside the menu.
                            lastKey = 8;
                        }
                        handleItemMenu();
                    } else {
                        handleCursorInput();
                    }
                    // Key 48 skips the state update; it is either the 0 key opening screen 30 or
                    // the value handleItemMenu sets after applying action 0.
                    if( screen != 34 && keyCode != 48 ) {
                        if( actionMenuOpen ) {
                            setState( 6, 14 );
                            return;
                        }
                        if( !targeting ) {
                            if( allUnitsMoved ) {
                                setState( 3, 0 );
                            } else if( gameState == 1 ) {
                                setState( 4, 14 );
                            } else {
                                setState( 4, 0 );
                            }
                            // When player 0 has no active units left, the map gives way to state
                            // -1 with 13 and nothing else is updated.
                            if( activeUnitCounts[0] == 0 ) {
                                setState( -1, 13 );
                                return;
                            }
                        }
                    }
                }
                break;
            case 19:
            case 22:
                if( keyCode != 8 && keyCode != 35 ) {
                    break;
                }
                switchTo( 9, this );
                return;
            case 20: // sound and vibration options
                if( keyCode != 2 && keyCode != 5 && keyCode != 8 ) {
                    if( keyCode != 1 && keyCode != 6 ) {
                        if( keyCode == 35 ) {
                            switchTo( 9, this );
                        }
                    } else {
                        // Keys 1 and 6 only move focus between sound on the left and vibration on
                        // the right; 2, 5 and 8 toggle the focused option.
                        focusLeft = !focusLeft;
                    }
                } else if( focusLeft ) {
                    // Turning sound off also stops music that is already playing.
                    if( soundOn ) {
                        soundOn = false;
                        stopMusic();
                    } else {
                        soundOn = true;
                    }
                } else {
                    vibrateOn = !vibrateOn;
                }
                dirty = true;
                return;
            case 21:
                if( keyCode == 2 ) {
                    if( listBase > 0 ) {
                        listBase--;
                    }
                    dirty = true;
                } else if( keyCode == 5 ) {
                    // listBase stays between 0 and listLength + listLength2 - 1.
                    if( listBase < listLength + listLength2 - 1 ) {
                        listBase++;
                    }
                    dirty = true;
                }
                if( keyCode != 8 && keyCode != 35 ) {
                    break;
                }
                // Coming from options state 5 returns to the options screen; otherwise scrolling
                // resets and the main menu opens.
                if( optionsState == 5 ) {
                    optionsState = 7;
                    gotoScreen( 31 );
                    return;
                }
                listBase = 0;
                gotoScreen( 7 );
                return;
            case 25:
                handleSaveScreen();
                return;
            case 26:
                handleStatsScreen();
                return;
            case 30:
                handleEndTurnScreen();
                dirty = true;
                return;
            case 31:
                handleOptionsScreen();
                return;
            case 33:
            case 34:
            case 35: // yes/no dialogs
                dialogKeys: {
                    // confirmIndex 0 means yes and 1 means no. Keys 1 and 6 toggle it, 8 and 42
                    // accept it, and 35 forces no before accepting.
                    if( dialogType == 25 && ( confirmKind == 1 || confirmKind == 3 ) ) {
                        switch( keyCode ) {
                            case 1:
                            case 6:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break dialogKeys;
                            case 8:
                            case 42:
                                break;
                            case 35:
                                confirmIndex = 1;
                                break;
                            default:
                                break dialogKeys;
                        }
                        if( confirmIndex == 0 ) {
                            if( confirmKind == 3 ) {
                                applyConfirmedAction();
                            } else if( confirmKind == 1 ) {
                                temp = getUpgradeCost();
                                // The purchase needs positive gold, a positive cost, and gold at
                                // least equal to the cost. With gold 40 and cost 50 nothing is
                                // bought.
                                if( gold[0] > 0 && temp > 0 && gold[0] >= temp ) {
                                    buyUpgrade();
                                }
                            }
                        }
                        if( ( screen == 33 || screen == 34 ) && ( dialogType == 14 || dialogType == 29 ) ) {
                            updateSelection( true );
                        }
                        gotoScreen( dialogType );
                        // 16777215 is 0xFFFFFF, white in RGB.
                        textColor = 16777215;
                    } else if( confirmDialog ) {
                        switch( keyCode ) {
                            case 1:
                            case 6:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break;
                            case 8:
                            case 42:
                                // Setting keyCode to 8 sends the answer through the shared step
                                // after this block.
                                confirmed = confirmIndex == 0;
                                keyCode = 8;
                                break;
                            case 35:
                                confirmIndex = 1;
                                confirmed = confirmIndex == 0;
                                keyCode = 8;
                                break;
                            default:
                                break;
                        }
                    } else if( dialogType == 31 && ( optionsState == 6 || optionsState == 1 ) ) {
                        switch( keyCode ) {
                            case 1:
                            case 6:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break;
                            case 8:
                            case 35:
                            case 42:
                                if( keyCode == 35 ) {
                                    confirmIndex = 1;
                                }
                                if( optionsState == 1 ) {
                                    if( confirmIndex == 0 ) {
                                        gameOver = 0;
                                        gameSaved = false;
                                        resetProgress( false, false );
                                    }
                                    optionsState = 7;
                                    gotoScreen( 31 );
                                    break;
                                }
                                if( confirmIndex == 0 ) {
                                    gameActive = false;
                                    quitToMenu();
                                    break;
                                }
                                optionsState = 7;
                                gotoScreen( 31 );
                                break;
                            default:
                                break;
                        }
                    } else if( dialogType == 7 ) {
                        switch( keyCode ) {
                            case 1:
                            case 6:
                                confirmIndex = ++confirmIndex % 2;
                                dirty = true;
                                break;
                            case 8:
                                // Only key 8 confirms here, and yes ends the MIDlet.
                                if( confirmIndex == 0 ) {
                                    midlet.destroyApp( false );
                                    midlet.notifyDestroyed();
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Both dialog branches above turn a confirm into keyCode 8, so this shared step
                // runs for them; it never runs while screen is 25.
                if( keyCode != 8 && keyCode != 35 || screen == 25 ) {
                    break;
                }
                if( confirmed ) {
                    selectedUnit = unitOrder[0][cursorIndex];
                    gameState = 2;
                }
                if( consumePending ) {
                    consumePending = false;
                    // The decrement only runs when the index is in range and the entry is not
                    // -127; once a count drops below zero it is held at -1 and the cursor moves to
                    // the next entry.
                    if( cursorIndex < unitCounts[0] && unitOrder[0][cursorIndex] != -127 && --pendingCounts[unitOrder[0][cursorIndex]] < 0 ) {
                        pendingCounts[unitOrder[0][cursorIndex]] = -1;
                        cursorIndex++;
                    }
                }
                // Past the last entry the cursor takes 30, the value that lets map input run.
                if( cursorIndex >= unitCounts[0] ) {
                    cursorIndex = 30;
                    if( dialogType == 14 && !confirmed ) {
                        updateSelection( true );
                    }
                }
                confirmDialog = false;
                // Yes goes on to screen 27; otherwise the dialog returns to the screen that opened
                // it.
                if( screen >= 33 && screen <= 35 ) {
                    if( confirmed ) {
                        gotoScreen( 27 );
                        return;
                    }
                    gotoScreen( dialogType );
                }
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                if( keyCode != 8 && keyCode != 35 ) {
                    break;
                }
                switchTo( 13, this );
                return;
            default:
                break;
        }
    }

    public void handleGridInput() {
        if( !panelOpen ) {
            cursorOnUnit = false;
            switch( keyCode ) {
                case -4:
                case -3:
                case 2:
                case 5:
                    updateSelection( true );
                    break;
                case -2:
                case 6:
                    // The guard keeps the modulo on unitCounts[0] from dividing by zero; stepping
                    // back from 0 wraps to the last entry.
                    if( unitCounts[0] > 0 ) {
                        unitCursor--;
                        if( unitCursor < 0 ) {
                            unitCursor = unitCounts[0] - 1;
                        }
                        centerX = cities[unitOrder[0][unitCursor]].col;
                        centerY = cities[unitOrder[0][unitCursor]].row;
                        scrollToCursor( centerX, centerY );
                        cursorOnUnit = true;
                    }
                    break;
                case -1:
                case 1:
                    if( unitCounts[0] > 0 ) {
                        unitCursor++;
                        unitCursor %= unitCounts[0];
                        centerX = cities[unitOrder[0][unitCursor]].col;
                        centerY = cities[unitOrder[0][unitCursor]].row;
                        scrollToCursor( centerX, centerY );
                        cursorOnUnit = true;
                    }
                    break;
                case 35:
                    listScroll = 0;
                    optionsState = 7;
                    gotoScreen( 31 );
                    break;
                case 42:
                    updateSelection( true );
                    // The turn ends only with no selection and every unit moved. A player 0 status
                    // of 4 shows screen 37 instead, clears hasSavedGame and sets gameOver, which
                    // forces the new-game choice on screen 8.
                    if( gameState == -127 && allUnitsMoved ) {
                        if( players[0].status == 4 ) {
                            textLines = wrapText( new StringBuffer().append( formatText( helpTexts[52], null ) ).append( " &" ).toString(), true, 154 );
                            savedTitle = message;
                            message = null;
                            hasSavedGame = false;
                            confirming = true;
                            gameOver = 1;
                            gotoScreen( 37 );
                            break;
                        }
                        endTurn();
                        gotoScreen( 29 );
                    }
                    break;
                case 48:
                    gotoScreen( 30 );
                    break;
                case 49:
                    // Rows clamp to 0 through mapHeight - 1 while columns wrap through wrapColumn.
                    // A diagonal at the top row changes neither coordinate.
                    if( centerY > 0 ) {
                        centerX = wrapColumn( --centerX );
                        centerY--;
                    }
                    break;
                case 50:
                    if( centerY > 0 ) {
                        centerY--;
                    }
                    break;
                case 51:
                    if( centerY > 0 ) {
                        centerX = wrapColumn( ++centerX );
                        centerY--;
                    }
                    break;
                case 52:
                    centerX = wrapColumn( --centerX );
                    break;
                case 53:
                    // Flag 32 with 64 opens the panel on the tile entry, and 32 without 64 resets
                    // the cursor. Flag 128 opens the panel only if one of the first
                    // activeUnitCounts[0] active units stands on this cell.
                    if( hasCellFlag( 32, centerX, centerY ) ) {
                        if( hasCellFlag( 64, centerX, centerY ) ) {
                            selectedUnit = getTileOwner( centerX, centerY );
                            gridPos = -127;
                            panelOpen = true;
                        } else {
                            resetCursor();
                        }
                    } else if( hasCellFlag( 128, centerX, centerY ) ) {
                        loop = 0;
                        while( true ) {
                            if( loop >= activeUnitCounts[0] ) {
                                break;
                            }
                            if( units[activeUnits[loop]].col == centerX && units[activeUnits[loop]].row == centerY ) {
                                gridPos = 0;
                                panelOpen = true;
                                break;
                            }
                            loop++;
                        }
                    } else {
                        resetCursor();
                    }
                    if( panelOpen ) {
                        setState( 11, 9 );
                    }
                    break;
                case 54:
                    centerX = wrapColumn( ++centerX );
                    break;
                case 55:
                    if( centerY < mapHeight - 1 ) {
                        centerX = wrapColumn( --centerX );
                        centerY++;
                    }
                    break;
                case 56:
                    if( centerY < mapHeight - 1 ) {
                        centerY++;
                    }
                    break;
                case 57:
                    if( centerY < mapHeight - 1 ) {
                        centerX = wrapColumn( ++centerX );
                        centerY++;
                    }
                    break;
                default:
                    break;
            }
            // moving onto an occupied tile shows its info
            if( keyCode >= 49 && keyCode <= 57 && hasCellFlag( 512, centerX, centerY ) ) {
                temp = getTileOwner( centerX, centerY );
                if( temp != -127 && !panelOpen ) {
                    cursorOnUnit = true;
                }
            }
            scrollToCursor( centerX, centerY );
            return;
        }
        // tile panel: pick one of the units standing there
        switch( keyCode ) {
            // gridPos -127 is the tile entry above the unit grid, reachable only when the tile has
            // flag 32. The grid is five wide, so moving up subtracts a row of five, and 7 becomes
            // 2.
            case 1:
            case 50:
                if( gridPos < 5 ) {
                    if( hasCellFlag( 32, centerX, centerY ) ) {
                        gridPos = -127;
                        return;
                    }
                    break;
                }
                gridPos -= 5;
                return;
            case 2:
            case 52:
                // Left from the tile entry goes to the last unit. Left from unit 0 wraps to the
                // tile entry when there is one, and to the last unit otherwise.
                if( gridPos == -127 ) {
                    gridPos = gridCount - 1;
                    return;
                }
                if( gridPos > 0 ) {
                    gridPos--;
                    return;
                }
                if( hasCellFlag( 32, centerX, centerY ) ) {
                    gridPos = -127;
                    return;
                }
                gridPos = gridCount - 1;
                return;
            case 5:
            case 54:
                if( gridPos == -127 ) {
                    gridPos = 0;
                    return;
                }
                if( gridPos < gridCount - 1 ) {
                    gridPos++;
                    return;
                }
                if( hasCellFlag( 32, centerX, centerY ) ) {
                    gridPos = -127;
                    return;
                }
                gridPos = 0;
                return;
            case 6:
            case 56:
                if( gridPos == -127 ) {
                    gridPos = 0;
                    return;
                }
                // Down works only from the first row of five; from lower rows the key does
                // nothing.
                if( gridPos < 5 ) {
                    if( gridCount - 5 >= gridPos ) {
                        gridPos += 5;
                        return;
                    }
                    gridPos = gridCount - 1;
                    return;
                }
                break;
            case 35:
                panelOpen = false;
                if( allUnitsMoved ) {
                    setState( 3, 0 );
                    return;
                }
                setState( 4, 0 );
                break;
            case 42:
            case 53:
                if( gridPos == -127 ) {
                    resetCursor();
                    panelOpen = false;
                    return;
                }
                // Entries of -127 in cellIds are empty slots. An idle, ready unit becomes the
                // selection with gameState 1.
                if( cellIds[gridPos] != -127 ) {
                    if( units[cellIds[gridPos]].state == 0 && units[cellIds[gridPos]].ready ) {
                        selectedUnit = cellIds[gridPos];
                        gameState = 1;
                        panelOpen = false;
                        return;
                    }
                    // wake a unit that had standing orders
                    if( units[cellIds[gridPos]].orders != 0 ) {
                        allUnitsMoved = false;
                        units[cellIds[gridPos]].state = 0;
                        units[cellIds[gridPos]].ready = true;
                        units[cellIds[gridPos]].hasMoves = true;
                        units[cellIds[gridPos]].orderTurns = 0;
                        temp = getTileOwner( units[cellIds[gridPos]].col, units[cellIds[gridPos]].row );
                        if( temp != -127 ) {
                            // Only the first garrison slot holding this unit is cleared, and the
                            // method returns right after.
                            loop = 0;
                            while( loop < 10 ) {
                                if( cities[temp].garrison[loop] == cellIds[gridPos] ) {
                                    cities[temp].garrison[loop] = -127;
                                    return;
                                }
                                loop++;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void handleUnitInput() {
        // Keys act only while no move is under way and the selected unit is idle (state 0).
        if( !actionDone && units[selectedUnit].state == 0 ) {
            switch( keyCode ) {
                case -4:
                case 5:
                    temp = findNextUnit( selectedUnit, true );
                    scrollToCursor( units[temp].col, units[temp].row );
                    break;
                case -3:
                case 2:
                    temp = findNextUnit( selectedUnit, false );
                    scrollToCursor( units[temp].col, units[temp].row );
                    break;
                case -2:
                case 6:
                    gameState = -127;
                    if( unitCounts[0] > 0 ) {
                        unitCursor--;
                        if( unitCursor < 0 ) {
                            unitCursor = unitCounts[0] - 1;
                        }
                        scrollToCursor( cities[unitOrder[0][unitCursor]].col, cities[unitOrder[0][unitCursor]].row );
                        cursorOnUnit = true;
                    }
                    break;
                case -1:
                case 1:
                    gameState = -127;
                    if( unitCounts[0] > 0 ) {
                        unitCursor++;
                        unitCursor %= unitCounts[0];
                        scrollToCursor( cities[unitOrder[0][unitCursor]].col, cities[unitOrder[0][unitCursor]].row );
                        cursorOnUnit = true;
                    }
                    break;
                // Falls through on purpose, so opening screen 30 also drops the selection.
                case 48:
                    gotoScreen( 30 );
                case 35:
                    gameState = -127;
                    break;
                case 42:
                    // The unit is skipped for this turn and its standing orders are cleared before
                    // the selection moves on.
                    units[selectedUnit].ready = false;
                    units[selectedUnit].orders = 0;
                    updateSelection( true );
                    break;
                // Bits in flagMask give direction: 2 up, 1 down, 8 left, 4 right. A diagonal at an
                // edge keeps only its horizontal part and still moves.
                case 49:
                    if( units[selectedUnit].row > 0 ) {
                        flagMask |= 2;
                    }
                    flagMask |= 8;
                    actionDone = true;
                    startMove();
                    break;
                case 50:
                    // A straight vertical move at the edge of the map starts nothing.
                    if( units[selectedUnit].row != 0 ) {
                        flagMask |= 2;
                        actionDone = true;
                        startMove();
                    }
                    break;
                case 51:
                    if( units[selectedUnit].row > 0 ) {
                        flagMask |= 2;
                    }
                    flagMask |= 4;
                    actionDone = true;
                    startMove();
                    break;
                case 52:
                    flagMask |= 8;
                    actionDone = true;
                    startMove();
                    break;
                case 53:
                    actionMenuOpen = true;
                    itemPage = 0;
                    itemCursor = 0;
                    updatePageLayout();
                    break;
                case 54:
                    flagMask |= 4;
                    actionDone = true;
                    startMove();
                    break;
                case 55:
                    if( units[selectedUnit].row < mapHeight - 1 ) {
                        flagMask |= 1;
                    }
                    flagMask |= 8;
                    actionDone = true;
                    startMove();
                    break;
                case 56:
                    if( units[selectedUnit].row != mapHeight - 1 ) {
                        flagMask |= 1;
                        actionDone = true;
                        startMove();
                    }
                    break;
                case 57:
                    if( units[selectedUnit].row < mapHeight - 1 ) {
                        flagMask |= 1;
                    }
                    flagMask |= 4;
                    actionDone = true;
                    startMove();
                    break;
                default:
                    break;
            }
            if( actionDone ) {
                moveStarted = false;
            }
        }
    }

    /**
     * The action menu is paged five entries at a time. With 10 entries lastItemPage is 1 and both
     * pages hold 5. With 11 entries lastItemPage is 2 and the last page holds 1. With under 6
     * entries there is a single page.
     */
    public void updatePageLayout() {
        int length;
        // the action menu shows five entries per page
        if( ( length = slotOrders[itemGroup( units[selectedUnit].type )].length ) < 6 ) {
            lastItemPage = 0;
        } else {
            lastItemPage = length / 5 - 1;
            if( length % 5 > 0 ) {
                lastItemPage++;
            }
        }
        if( lastItemPage == 0 ) {
            pageItemCount = length;
        } else if( length - itemPage * 5 > 5 ) {
            pageItemCount = 5;
        } else {
            pageItemCount = length - itemPage * 5;
        }
        // Keeps the cursor on the shorter last page after a page change.
        if( itemCursor >= pageItemCount ) {
            itemCursor = pageItemCount - 1;
        }
    }

    /**
     * The switch reads lastKey, but the digit match compares with keyCode. temp starts at -1, so
     * the check at the end fires only when a lookup returned entry 0.
     */
    public void handleItemMenu() {
        temp = -1;
        switch( lastKey ) {
            case 1:
                itemPage--;
                if( itemPage < 0 ) {
                    itemPage = lastItemPage;
                }
                updatePageLayout();
                break;
            case 2:
                // Adding pageItemCount before the modulo keeps the index non-negative; this
                // assumes the page is not empty.
                itemCursor = ( --itemCursor + pageItemCount ) % pageItemCount;
                break;
            case 5:
                itemCursor = ++itemCursor % pageItemCount;
                break;
            case 6:
                itemPage++;
                itemPage %= lastItemPage + 1;
                updatePageLayout();
                break;
            case 8:
                temp = getItemAt( units[selectedUnit].type, itemCursor + itemPage * 5 );
                if( temp != 0 ) {
                    applyMenuAction( temp );
                }
                break;
            case 35:
                actionMenuOpen = false;
                break;
            case 42:
                applyMenuAction( 6 );
                break;
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                // number keys pick the entry bound to that digit
                loop = 0;
                while( true ) {
                    if( loop >= pageItemCount ) {
                        break;
                    }
                    temp = getItemAt( units[selectedUnit].type, loop + 5 * itemPage );
                    if( itemTypes[temp] == keyCode - 48 ) {
                        if( temp != 0 ) {
                            applyMenuAction( temp );
                        }
                        break;
                    }
                    loop++;
                }
                break;
            default:
                break;
        }
        // Entry 0 on a tile without flag 32 applies action 0. keyCode 48 then makes processInput
        // skip its state update.
        if( temp == 0 && !hasCellFlag( 32, units[selectedUnit].col, units[selectedUnit].row ) ) {
            applyMenuAction( 0 );
            keyCode = 48;
        }
    }

    /**
     * Target picking moves the map cursor with arrows or digits. 35 returns to the action menu and
     * recenters on the unit. Confirm sets the unit's target and state 6.
     */
    public void handleCursorInput() {
        switch( keyCode ) {
            case 1:
            case 50:
                if( centerY > 0 ) {
                    centerY--;
                }
                break;
            case 2:
            case 52:
                centerX = wrapColumn( --centerX );
                break;
            case 5:
            case 54:
                centerX = wrapColumn( ++centerX );
                break;
            case 6:
            case 56:
                if( centerY < mapHeight - 1 ) {
                    centerY++;
                }
                break;
            case 35:
                actionMenuOpen = true;
                targeting = false;
                scrollToCursor( units[selectedUnit].col, units[selectedUnit].row );
                break;
            case 42:
            case 53:
                temp = getTerrainAt( centerX, centerY );
                // Terrain values 16 and 3 are refused as targets, and the key then does nothing.
                if( temp != 16 && temp != 3 ) {
                    units[selectedUnit].state = 6;
                    // The casts are needed because targetCol and targetRow are shorts.
                    units[selectedUnit].targetCol = (short) centerX;
                    units[selectedUnit].targetRow = (short) centerY;
                    moveUnitTo( selectedUnit, units[selectedUnit].targetCol, units[selectedUnit].targetRow );
                    actionMenuOpen = false;
                    targeting = false;
                }
                break;
            case 48:
                gotoScreen( 30 );
                break;
            case 49:
                if( centerY > 0 ) {
                    centerX = wrapColumn( --centerX );
                    centerY--;
                }
                break;
            case 51:
                if( centerY > 0 ) {
                    centerX = wrapColumn( ++centerX );
                    centerY--;
                }
                break;
            case 55:
                if( centerY < mapHeight - 1 ) {
                    centerX = wrapColumn( --centerX );
                    centerY++;
                }
                break;
            case 57:
                if( centerY < mapHeight - 1 ) {
                    centerX = wrapColumn( ++centerX );
                    centerY++;
                }
                break;
            default:
                break;
        }
        scrollToCursor( centerX, centerY );
    }
}
