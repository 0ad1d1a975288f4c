import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends FullCanvas implements Runnable 
{
	public static int chosenIndex;
	public boolean dirty;
	public boolean alerted=false;
	public String savedTitle;
	public boolean hidden;
	public int pendingCount;
	public int keyCode=-2000;
	public boolean active;
	public Midlet midlet;
	public String message;
	public int delay;
	public int subState;
	public int extraCount=0;
	public int acted;
	public byte difficulty=0;
	public int dialogType;
	public int loopIndex2;
	/**
	 * Diagonals use 3 per axis, so their length of about 4.24 stays close to the straight steps of
	 * 4.
	 */
	public byte[][] directions={{4,0},{0,4},{-4,0},{0,-4},{3,3},{-3,3},{-3,-3},{3,-3}};
	public int counterA;
	// number of slots each active side owns in laneSlots
	public static int counterB;

	public int[][] cooldownPairs;

	public int extraCounts[];
	public int baseCounts[];
	public int buildListSize[];

	public int []gold2;
	public int cursorIndex2;
	public boolean moved;
	public int highScores[];
	public boolean confirmYes;
	public int cellCount;
	public int barWidth;
	public int confirmIndex;
	public int cursorMode;
	public int activeTeam;
	public int sideCount;
	public boolean confirming;
	public String texts[];
	public int cellSize;
	public int loopIndex;
	public int colCursor;
	public int keyCode2=-2000;
	public int scores[];

	public int cursorRow;
	public String[] messages;
	public Unit[] units;
	public boolean[] doneFlags;
	public String names[];
	public Side[] players;
	public byte[][] unitTypes;
	public byte[][] altIds;
	public int[][] grid;

	public int[][] pairTable;
	public byte[][] accuracyBonus;
	public int lastTile;
	public int lastEvent=-1;
	public int hoverIndex=-1;
	public int cursorIndex;
	public int iteration;
	public int centerX;
	public int selectedIndex;
	public int centerY;
	public boolean inSelect;
	public boolean inMove;
	public int scrollX;
	public int scrollY;
	public int slotIndex;
	public int accel;
	public int unitCounts[];
	public int[][] unitOrder;
	public int mapWidth;
	public Enemy[] enemies;
	public int selectedCount=0;
	// enemy indices grouped per active side, -128 marks a free slot
	public static short laneSlots[];
	public static int counts[];
	public static int selectedUnit;
	public boolean confirmPending;
	public boolean resumed=false;
	public static int activeLanes;
	public boolean dialog=false;
	
	
	public void handleInput() 
	{
		// In tab 0 with a row selected, arrows and # go to that row instead of switching tabs.
		if(this.iteration!=0 || this.cursorRow==0)
		{
			switch (this.keyCode)
			{
				case -4: // right arrow
				case Canvas.RIGHT:
				this.iteration=(++this.iteration)%4;
				this.dirty=true;
				this.cursorRow=0;
				break;
				case -3: // left arrow
				case Canvas.LEFT:
				this.iteration=(--this.iteration+4)%4;
				this.dirty=true;
				this.cursorRow=0;
				break;
				case Canvas.KEY_POUND:
					this.confirming=false;
					if(this.cursorIndex2==30)this.updateSelection(true);
					changeState(14);
					this.dialogType=14;
					this.moved=false;
					inSelect=false;
				break;
			}
		}
		// Tab handling is skipped after # has left the screen, unless tab 0 had a row selected.
		if((this.iteration==0 && this.cursorRow!=0) || this.keyCode!=Canvas.KEY_POUND)
		{
		switch(this.iteration)
		{
			case 0:
				showHint(1,9);
				this.handleAction();
				return;
			case 1:
				this.lastTile=this.baseCounts[0]+this.extraCounts[0]+this.buildListSize[0];
				if(this.cursorIndex==chosenIndex)
				{
					if(this.cursorIndex==this.lastTile-1)
					{
						showHint(-1,9);
					}
					else
					{
						showHint(2,9);
					}
				}
				else
				{
					showHint(7,9);
				}
				this.moveCursor2();
				return;
			case 2:
				showHint(-1,9);
				return;
			case 3:
				try
				{
					showHint(8,9);
					selectedCount=0;
					extraCount=0;
					// Sizes the list for cycleSkill: owned skills among 13, plus open slots among
					// 14.
					for(loopIndex2=0;loopIndex2<13;++loopIndex2)
					{
						if(this.units[selectedUnit].skills[loopIndex2])++selectedCount;
					}
					for(loopIndex2=0;loopIndex2<14;++loopIndex2)
					{
						if(checkSlot(selectedUnit,loopIndex2,true))++extraCount;
					}
					this.cycleSkill();
					return;
				}
				catch(Exception e){}
				break;
		}
		}
	}
	
	public void handleAction()
	{
		int freeSlots;
		// Units meant to be on the map: population minus all three pools. E.g. population 10 with
		// pools 2, 1 and 0 gives 7.
		freeSlots=this.units[selectedUnit].population-(this.units[selectedUnit].leftPool+this.units[selectedUnit].middlePool+this.units[selectedUnit].rightPool);
		if(this.keyCode==Canvas.KEY_STAR)
		{
			this.cursorRow=1;
			this.colCursor=2;
			this.accel=2;
			this.dirty=true;
		}
		else if(this.keyCode==Canvas.KEY_NUM0)
		{
			this.cursorRow=2;
			this.colCursor=0;
			this.dirty=true;
		}
		else if(this.keyCode==Canvas.KEY_POUND)
		{
			this.cursorRow=0;
			this.dirty=true;
		}
		
		switch(this.cursorRow)
		{
			case 0:
			return;
			case 1:

					// 5x5 cursor; the keys 1, 3, 7 and 9 fall through to move diagonally
					switch (this.keyCode)
					{
						case Canvas.KEY_NUM7:
							this.accel=(++this.accel)%5;
						case Canvas.LEFT:
						case Canvas.KEY_NUM4:
							this.colCursor=(--this.colCursor+5)%5;
							this.dirty=true;
						return;
						case Canvas.KEY_NUM3:
							this.accel=(--this.accel+5)%5;
						case Canvas.RIGHT:
						case Canvas.KEY_NUM6:
							this.colCursor=(++this.colCursor)%5;
							this.dirty=true;
						return;
						case Canvas.KEY_NUM9:
							this.colCursor=(++this.colCursor)%5;
						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
						this.accel=(++this.accel)%5;
						this.dirty=true;
						return;
						case Canvas.KEY_NUM1:
							this.colCursor=(--this.colCursor+5)%5;
						case Canvas.UP:
						case Canvas.KEY_NUM2:
						this.accel=(--this.accel+5)%5;
						this.dirty=true;
						return;
						case Canvas.FIRE:
						case Canvas.KEY_NUM5:
							// The four corners of the 5x5 area cannot be chosen.
							if((this.colCursor==0 || this.colCursor==4) && (this.accel==0 || this.accel==4))
							{
								return;
							}
							// Flag 256 marks a taken cell. Cursor offsets 0..4 map to -2..+2
							// around the centre.
							if(!hasCellFlag(256,this.centerX+-2+this.colCursor,this.centerY+-2+this.accel))
							{
								if(this.units[selectedUnit].placedCount<this.units[selectedUnit].population && hasCellFlag(512,this.units[selectedUnit].tileX+-2+this.colCursor,this.units[selectedUnit].tileY+-2+this.accel))
								{
									setCellFlag(256,this.centerX+-2+this.colCursor,this.centerY+-2+this.accel);
									setCellValue((short)selectedUnit, this.centerX+-2+this.colCursor,this.centerY+-2+this.accel);
									++this.units[selectedUnit].placedCount;
									// Once more cells are placed than freeSlots allows, one unit
									// is taken back out of a pool, right pool first.
									if(freeSlots<this.units[selectedUnit].placedCount)
									{
										if(this.units[selectedUnit].rightPool>0)--this.units[selectedUnit].rightPool;
										else if(this.units[selectedUnit].middlePool>0)--this.units[selectedUnit].middlePool;
										else if(this.units[selectedUnit].leftPool>0)--this.units[selectedUnit].leftPool;
									}
								}
							}
							else 
							{
								// A cell with flag 32 starts a full redistribution. All cells are
								// cleared until chooseWorstCell returns -127, then the whole
								// population is placed again with chooseBestCell. Overflow goes to
								// the pools, left first, each capped at 8.
								if(hasCellFlag(32,this.centerX+-2+this.colCursor,this.centerY+-2+this.accel))
								{
									lastTile=0;
									do
									{
										lastTile=chooseWorstCell(selectedUnit);
										if(lastTile!=-127)
										{
											clearCellFlag(256,(this.centerX+-2+lastTile%5)%mapWidth,this.centerY+-2+lastTile/5);
											setCellValue((short)-128, (this.centerX+-2+lastTile%5)%mapWidth,this.centerY+-2+lastTile/5);
										}
									}while (lastTile>-127);
									this.units[selectedUnit].placedCount=0;
									this.units[selectedUnit].leftPool=0;
									this.units[selectedUnit].middlePool=0;
									this.units[selectedUnit].rightPool=0;
									for(cellSize=0;cellSize<this.units[selectedUnit].population;++cellSize)
									{
										slotIndex=chooseBestCell(selectedUnit);
										if(slotIndex==-127)
										{
											if(this.units[selectedUnit].leftPool<8)
											{
												++(this.units[selectedUnit].leftPool);
											}
											else
												if(this.units[selectedUnit].middlePool<8)
												{
													++(this.units[selectedUnit].middlePool);
												}
												else if(this.units[selectedUnit].rightPool<8)
												{
													++(this.units[selectedUnit].rightPool);
												}
										}
										else
										{
											++this.units[selectedUnit].placedCount;
											setCellFlag(256,(this.units[selectedUnit].tileX+-2+slotIndex%5)%mapWidth,this.units[selectedUnit].tileY+-2+slotIndex/5);
											setCellValue((short)selectedUnit, (this.units[selectedUnit].tileX+-2+slotIndex%5)%mapWidth,this.units[selectedUnit].tileY+-2+slotIndex/5);
										}
									}
								}
								else
								{
									if(getCellValue(this.centerX+-2+this.colCursor,this.centerY+-2+this.accel)==selectedUnit)
									{
										clearCellFlag(256,this.centerX+-2+this.colCursor,this.centerY+-2+this.accel);
										setCellValue((short)-128, this.centerX+-2+this.colCursor,this.centerY+-2+this.accel);
										--this.units[selectedUnit].placedCount;
										// A removed unit goes back to a pool, left first, and no
										// pool goes above 8.
										if(this.units[selectedUnit].placedCount<freeSlots)
										{
											if(this.units[selectedUnit].leftPool<8)
											{
												++(this.units[selectedUnit].leftPool);
											}
											else
												if(this.units[selectedUnit].middlePool<8)
												{
													++(this.units[selectedUnit].middlePool);
												}
												else if(this.units[selectedUnit].rightPool<8)
												{
													++(this.units[selectedUnit].rightPool);
												}
										}
									}
								}
							}
							this.recalcTowerStats(selectedUnit);
							this.recalcStats(selectedUnit);
							this.dirty=true;
						return;
					}
				return;
			case 2:
				switch (this.keyCode)
				{
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
					this.colCursor=(--this.colCursor+3)%3;
					this.dirty=true;
					return;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
					this.colCursor=(++this.colCursor)%3;
					this.dirty=true;
					return;
					case Canvas.UP:
					case Canvas.KEY_NUM2:
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						// columns 1 and 2 stay locked while the population is below 5
						if(this.colCursor>0 && this.units[selectedUnit].population<5)break;
						// Up moves one unit from the map into the chosen pool; down does the
						// reverse.
						if(this.keyCode!=Canvas.KEY_NUM8 && this.keyCode!=Canvas.DOWN)
						{
							if((this.keyCode==Canvas.KEY_NUM2 || this.keyCode==Canvas.UP) && freeSlots>0)
							{
								if(this.colCursor==0)
								{
									if(this.units[selectedUnit].leftPool<8)
									{
										++this.units[selectedUnit].leftPool;
										--this.units[selectedUnit].placedCount;
									}
								}
								else if(this.colCursor==1)
								{
									if(this.units[selectedUnit].middlePool<8)
									{
										++this.units[selectedUnit].middlePool;
										--this.units[selectedUnit].placedCount;
									}
								}
								else
								{
									if(this.units[selectedUnit].rightPool<8)
									{
										++this.units[selectedUnit].rightPool;
										--this.units[selectedUnit].placedCount;
									}
								}
								
								this.dirty=true;
							}
						}
						else
						{
							if(this.colCursor==0)
							{
								if(this.units[selectedUnit].leftPool>0)
								{
									--this.units[selectedUnit].leftPool;
									++this.units[selectedUnit].placedCount;
								}
								else break;
							}
							else if(this.colCursor==1)
							{
								if(this.units[selectedUnit].middlePool>0)
								{
									--this.units[selectedUnit].middlePool;
									++this.units[selectedUnit].placedCount;
								}
								else break;
							}
							else
							{
								if(this.units[selectedUnit].rightPool>0)
								{
									--this.units[selectedUnit].rightPool;
									++this.units[selectedUnit].placedCount;
								}
								else break;
							}
							this.dirty=true;
						}
						// freeSlots still holds the value from before the pool change, so
						// comparing it with placedCount tells whether one map cell must be cleared
						// or one added.
						lastTile=0;
						if(freeSlots>this.units[selectedUnit].placedCount)
						{
							lastTile=chooseWorstCell(selectedUnit);
							if(lastTile!=-127)
							{
								clearCellFlag(256,(this.centerX+-2+lastTile%5)%mapWidth,this.centerY+-2+lastTile/5);
								setCellValue((short)-128, (this.centerX+-2+lastTile%5)%mapWidth,this.centerY+-2+lastTile/5);
							}
						}
						else if(freeSlots<this.units[selectedUnit].placedCount)
						{
							lastTile=chooseBestCell(selectedUnit);
							if(lastTile!=-127)
							{
								setCellFlag(256,(this.units[selectedUnit].tileX+-2+lastTile%5)%mapWidth,this.units[selectedUnit].tileY+-2+lastTile/5);
								setCellValue((short)selectedUnit, (this.units[selectedUnit].tileX+-2+lastTile%5)%mapWidth,this.units[selectedUnit].tileY+-2+lastTile/5);
							}
						}
						this.recalcTowerStats(selectedUnit);
						this.recalcStats(selectedUnit);
					break;
				}
			break;
		}
	}

	public void moveCursor2()
	{
		// Total length of the three lists. It must be above 0, or the modulo below divides by
		// zero.
		this.lastTile=this.baseCounts[0]+this.extraCounts[0]+this.buildListSize[0];
                this.acted=0;
                switch(this.keyCode)
		{
                    case Canvas.UP:
			this.cursorIndex=(--this.cursorIndex+lastTile)%(lastTile);
			this.inMove=false;
			this.dirty=true;
			break;
                    case Canvas.DOWN:
			this.cursorIndex=(++this.cursorIndex)%(lastTile);
			this.inMove=false;
			this.dirty=true;
			break;
                    case Canvas.FIRE:

                    case Canvas.KEY_STAR:
			// The first press picks an entry; a second press on the same entry asks to confirm the
			// upgrade if gold covers the cost.
			if(this.cursorIndex==chosenIndex)
			{
                            if(this.units[selectedUnit].productionId!=-127)
                            {
                                    // acted=1 keeps the hint refresh below from replacing the
                                    // message.
                                    this.acted=1;
                                    this.dialogType=this.pendingCount;

                                    if(gold2[0]>=this.calcUpgradeCost())
                                    {
                                        this.confirmPending=true;
                                        this.message=texts[3];
                                        this.showTitle(0);
                                        delay+=5;
                                    }
                                    else
                                    {
                                        this.message=this.texts[18];
                                        this.showTitle(1);
                                        delay+=3;
                                        this.showHint(-1,9);
                                    }
                            }
			}
			else
			{
				chosenIndex=this.cursorIndex;

				// cursorIndex runs through the base list, then the extras, then the build list;
				// productionKind records which group was picked.
				if(this.cursorIndex<this.baseCounts[0])
				{
					this.units[selectedUnit].productionKind=0;
					this.units[selectedUnit].productionId=this.unitTypes[this.units[selectedUnit].type][this.cursorIndex];
				}
				else if (this.cursorIndex<this.baseCounts[0]+this.extraCounts[0])
				{
					this.units[selectedUnit].productionKind=1;
					this.units[selectedUnit].productionId=this.altIds[this.units[selectedUnit].type][this.cursorIndex -(this.baseCounts[0])];
				}
				else
				{
					this.units[selectedUnit].productionKind=2;
					this.units[selectedUnit].productionId=this.altIds[this.units[selectedUnit].type][this.cursorIndex -(this.baseCounts[0])];
				}
				this.dirty=true;
			}
			break;
		}
                
		if( this.keyCode==Canvas.DOWN || this.keyCode==Canvas.UP || (this.keyCode==Canvas.FIRE && this.acted==0))
		{
			if(this.cursorIndex==chosenIndex)
			{
				if(this.cursorIndex==this.lastTile-1)
				{
					showHint(-1,9);
				}
				else
				{
					showHint(2,9);
				}
			}
			else showHint(7,9);
		}
	}
	
	public void cycleSkill()
	{
		switch(this.keyCode)
		{
			case Canvas.UP:
				--this.cursorRow;
				if(this.cursorRow<0)this.cursorRow=this.selectedCount+this.extraCount-1;
				this.dirty=true;

			return;

			case Canvas.DOWN:
				++this.cursorRow;
				if(this.cursorRow>=this.selectedCount+this.extraCount)this.cursorRow=0;
				this.dirty=true;

			return;
			case Canvas.FIRE:
			case Canvas.KEY_STAR:
				// Finds the cursorRow-th owned skill and leaves loopIndex2 at its index for the
				// name lookup.
				if(this.cursorRow<this.selectedCount)
				{
					barWidth=0;
		
					for(loopIndex2=0;loopIndex2<13;++loopIndex2)
					{
						if(units[selectedUnit].skills[loopIndex2]) 
						{
							if(barWidth==this.cursorRow)break;
							++barWidth;
						}
					}
					this.dialogType=this.pendingCount;
					this.confirmPending=true;
		
					this.message=this.formatPlaceholder(this.texts[23],this.names[loopIndex2]);
		
					this.showTitle(1);
					this.delay+=3;
					this.confirmIndex=1;
		
				}

		}
	}

	/**
	 * A side is removed once it has nothing left in its lane and no units. barWidth ends as the
	 * number of sides that were active when checked. An empty side 0 leads to state 39, and fewer
	 * than two lanes left opens the end dialog.
	 */
	public void checkSides()//-Vérifie si un côté peut être éliminé
	{
		barWidth=0;
		for(loopIndex2=0;loopIndex2<this.sideCount;++loopIndex2)
		{
			if(this.players[loopIndex2].active)
			{
				if(counts[loopIndex2]==0 && this.unitCounts[loopIndex2]==0)
				{
					this.doneFlags[loopIndex2]=true;
					removeSide(loopIndex2);
					// Event 105 is queued only when a side other than 0 is removed.
					if(loopIndex2!=0)enqueueItem(this.unitOrder[0][0],105);
				}
				++barWidth;
			}
		}
		if(counts[0]==0 && this.unitCounts[0]==0)
		{
			changeState(39);
			return;
		}
		if(activeLanes<2)
		{
			this.delay=wrapText(this.formatPlaceholder(this.messages[52],this.messages[51])+" &",true,154);
			this.savedTitle=this.message;
			this.message=null;
			this.dialog=true;
			confirmYes=false;
			this.difficulty=1;
			changeState(36);
		}
	}

	public void initLanes()
	{
		// Splits the 150 slots evenly. With 4 sides each block gets 37 and the last 2 slots stay
		// unused. sideCount must be at least 1.
		counterB=150/sideCount;

		laneSlots=new short[150];

		counts=new int[sideCount];

		activeLanes=sideCount;

		for(loopIndex2=0;loopIndex2<150;++loopIndex2)
		{
			laneSlots[loopIndex2]=-128;

		}

		// players must hold at least 5 entries; sides from sideCount on are switched off.
		for(loopIndex2=0;loopIndex2<5;++loopIndex2)
		{
			if(loopIndex2<sideCount)counts[loopIndex2]=0;
			else this.players[loopIndex2].active=false;
		}
	}

	/**
	 * A side's block position is the number of active sides before it, so it shifts whenever an
	 * earlier side is removed. Returns false when the block is full. Example: with three sides of
	 * 50 slots, sides 0 and 1 active, owner 2 writes at 100+counts[2].
	 */
	public boolean addToSlot(int idx)
	{
		int count=0;
		byte owner=this.enemies[idx].owner;

		for(int loopIndex=0;loopIndex<sideCount;++loopIndex)
		{
			if(this.players[loopIndex].active)
			{
				if(loopIndex==owner)break;
				++count;
			}

		}
		if(counts[owner]>=counterB )return false;

		laneSlots[counts[owner]+counterB*count ]=(short)idx;

		
		++counts[owner];

		// cooldownPairs[kind][0] counts side 0's enemies of each kind.
		if(owner==0)this.cooldownPairs[this.enemies[idx].kind][0]++;
		return true;
	}

	public void removeFromSlot(int idx)
	{
		int slotBase,nextSlotBase;
		int count=0;
		byte owner=this.enemies[idx].owner;

		for(int loopIndex=0;loopIndex<sideCount;++loopIndex)
		{
			if(this.players[loopIndex].active)
			{
				if(loopIndex==owner)break;
				++count;
			}

		}

		slotBase=counterB*count;
		nextSlotBase=counterB*(count+1);
		--counts[owner];

		// Blocks stay packed: the last entry moves into the freed slot and the tail is marked
		// free, so counts[owner] always equals the filled length.
		if(laneSlots[ slotBase+counts[owner]]!=idx)
		{

			for(int loopIndex=slotBase;loopIndex<nextSlotBase;++loopIndex)
			{
				if(laneSlots[ loopIndex]==idx)
				{
					laneSlots[ loopIndex]=laneSlots[slotBase +counts[owner] ];
					laneSlots[ slotBase +counts[owner] ]=-128;
					break;
				}
			}
		}
		else laneSlots[ slotBase +counts[owner] ]=-128;
		
		if(count==0 && this.cooldownPairs[this.enemies[idx].kind][0]>0) this.cooldownPairs[this.enemies[idx].kind][0]--;
	}

	public void removeSide(int idx)
	{
		int currentCount=0,newSlotBase,oldSlotBase,nbSlotsPerSlot;

		// The new block size is 150 split among the sides that remain, e.g. 150/(3-1) = 75.
		// activeLanes must be above 1 here.
		nbSlotsPerSlot=150/(activeLanes-1);

		for(int loopIndex2=0;loopIndex2<this.sideCount;++loopIndex2)
		{
			if(!this.players[loopIndex2].active)continue;
			if(loopIndex2==idx)break;
			++currentCount;
		}


		// Sides after the removed one move one block lower, to lower addresses, so they are
		// handled first and in ascending order. System.arraycopy copes with the overlap. Example:
		// three blocks of 50 become two of 75, and the block at 100 moves to 75.
		if(currentCount<activeLanes-1)
		{
			for(int loopIndex=idx+1,loopIndex2=(currentCount)+1;loopIndex2<activeLanes;++loopIndex2)
			{
				while(loopIndex<this.sideCount && !players[loopIndex].active)++loopIndex;
				oldSlotBase=counterB*loopIndex2;
				newSlotBase=nbSlotsPerSlot*(loopIndex2-1 );
				System.arraycopy(laneSlots, oldSlotBase, laneSlots, newSlotBase, counts[loopIndex ]);
				++loopIndex;
			}

		}

		// Sides before the removed one keep their position, but the larger block size moves them
		// to higher addresses. Going from the last of them down, and copying each from its end,
		// keeps a block from overwriting entries not yet moved. Position 0 never moves.
		if(currentCount>1)
		{
			for(int loopIndex=idx-1,loopIndex2=(currentCount)-1;loopIndex2>0;--loopIndex2)
			{
				while(loopIndex<this.sideCount && !players[loopIndex].active)--loopIndex;
				oldSlotBase=counterB*loopIndex2;
				newSlotBase=nbSlotsPerSlot*(loopIndex2 );
				for(int loopIndex3=counts[loopIndex ]-1;loopIndex3>=0;--loopIndex3)
				{
					laneSlots[newSlotBase+loopIndex3]=laneSlots[oldSlotBase+loopIndex3];
				}
				--loopIndex;
			}

		}

		players[idx].active=false;

		--activeLanes;

		activeTeam =30/activeLanes;

		counterB=nbSlotsPerSlot;

		// Marks every slot past each block's count as free, which wipes stale copies left behind
		// by the moves above.
		for(int loopIndex2=0,loopIndex=0;loopIndex<this.sideCount;++loopIndex)
		{
			if(this.players[loopIndex].active)
			{
				for(int loopIndex3=counterB*(loopIndex2+1),loopIndex4=counterB*(loopIndex2)+counts[loopIndex];loopIndex4<loopIndex3;++loopIndex4)
				{
					laneSlots[loopIndex4]=-128;
				}
				++loopIndex2;
			}
		}
	}

	/**
	 * Searches only the first block, which belongs to side 0 while it is active. If idx2 is not
	 * there, it is returned unchanged. Otherwise it steps up or down, with wrap-around, to the
	 * next enemy with order 0 that is alive and ready, or back to the start. A free slot means
	 * past the end and wraps to 0. The result is also stored in selectedUnit.
	 */
	public int findNextSlot(int idx2,boolean sens)//sens=true monte
	{
		int idx=-127;
		
		for(loopIndex=0;loopIndex<counts[0];++loopIndex)
		{
			if(laneSlots[loopIndex]==idx2)
			{
				idx=loopIndex;
				 break;
			}
		}

		
		if(idx==-127)return idx2;

		loopIndex=idx;

		do
		{
			if(sens)++idx;
			else --idx;

			if(idx<0)idx=counts[0]-1;
			if(laneSlots[idx]==-128)idx=0;

		}while((this.enemies[laneSlots[idx]].order!=0 || !this.enemies[laneSlots[idx]].alive || !this.enemies[laneSlots[idx]].ready) && idx!=loopIndex);

		return selectedUnit=laneSlots[idx];
	}
	
	public void showNotify()
	{
		
		
		this.dirty=true;
		// Set only by hideNotify. Returns to the state saved in pendingCount, and active selects
		// which group of states applies.
		if(this.hidden)
		{
			if(active)
			{
				if(pendingCount==36)
				{
					changeState(36);
				}
				else if(pendingCount==37)
				{
					changeState(37);
				}
				else if(pendingCount==38)
				{
					changeState(38);
				}
				else if(pendingCount==39)
				{
					changeState(39);
				}
				else if(pendingCount==41)
				{
					changeState(41);
				}
				else
				{
					this.cursorMode=0;
					this.subState=7;
					changeState(31);
				}
			}
			else
			{
				switch(pendingCount)
				{
					case 2:
						this.resumed=true;
						changeState(2);
						break;
					case 3:
						this.resumed=true;
						changeState(3);
						break;
					case 4:
						this.resumed=true;
						changeState(4);
						break;
					case 5:
						this.resumed=true;
						changeState(5);
						break;
					case 6:
					case 7:
						changeState(7);
						break;
					case 41:
						this.resumed=true;
						changeState(41);
						break;
				}
			}
			// Repaints the whole 176x208 screen.
			this.repaint (0,0,176,208);

		}
		this.hidden=false;
	}

	
	public void hideNotify()
	{

		this.stopMusic();
		// Tells showNotify to restore the saved state on return.
		hidden = true;

	}

	
	
}
