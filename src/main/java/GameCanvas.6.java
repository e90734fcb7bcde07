import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int CODE_121 = 121;
    private static final int CODE_122 = 122;
    private static final int CODE_123 = 123;
    private static final int FRAME_227 = 227;
    private static final int FRAME_234 = 234;
    public static final int VALUE_ONE = 1;
    public static final int FRAME_225 = 225;
    public static final int FRAME_226 = 226;
    public static final int TILE_VILLAGE = 92;
    
   private static final int GAME_OVER_OPT = 158;
   
  private static final int FRAME_ONE = 229;
    private static final int TILE_GRASS = 233;
   
   private static final int LEVEL_LIMIT = 6;
   
   public static final byte MAX_UNIT_TYPES = 7;
   
   public static byte[][] gridState = new byte[17][17];
   
  public static boolean canMove = true;
  public static boolean moveStarted = false;
   

  public static short screenState = -2;
  

  private static short currentLevel = 0;
  
  private static byte[] pathBuffer = (byte[])null;
  
  
    private static short cursorX = 0;
  private static short cursorY = 0;
  
  
  
  private static byte lastSelectedRow = -1;
  private static byte lastSelectedCol = -1;
  private static short scrollX3 = 0;
  private static short scrollY3 = 0;
  private static short selectedIndex2 = 0;
   
   public static byte facingDelta = (byte)-100;
   private static short
           hoverNode = 100;
   
   private static boolean  actionTaken = false;
  
  public static int scrollX = 0;
  public static int scrollY = 0;
  
   
    private static int mapStartX = 0;
    private static int mapStartY = 0;
    
    
   public static short rowStep = 2;
   public static byte baseValue = 12;
   
    
   
    public static byte[][] baseGrid = new byte[17][17];


    public static boolean flagLoaded = false;
    
   public static short[] ownedNodes;
   
   public static short[] nodeOrder;
   
    public static short[] nodeInfo;
   
    public static boolean attackPending = false;
   
   public static byte recordStride = 6;
   public static byte[] levelData;
   
    
    public static byte[] unitPositions;
   public static short[] enemyTypes;
   public static short[] nodeCounts;

      public static int cursorCol = 0;
      
   public static int cursorRow = 0;
   
    private static byte[] colorIndex = (byte[])null;
    
    public static short mode = 1;
    public static short lastSelection = -1;
    
   static int pathIndex = 0;
   static boolean mapChanged = false;
    static int bonus2 = 0;
    
  
  public static int firstUnitIndex = 51;
   public static byte bonusBase = 0;
   public static byte flagC = 0;
   
    public static short[] animState = new short[100];
   
    static int turnEnded = 0;
    public static int lastAttacker = -1;
    public static int combatFlag = 0;
    public static int holdNode = -1;


  // Looks for the neighbour of (row, col) that holds the given step number and stores it in the path;
  // the extra diagonal neighbours depend on whether the column is even or odd.
  public static byte[] findNeighborStep(byte[] path, byte[][] grid, byte row, byte col, int step) {
      int nextRow = 0;
      int nextCol = 0;
      if(inBounds(grid, row, col + -1) && grid[row][col -  1]  == step) {
         nextRow = row;
         nextCol = col + -1;
      } else if(inBounds(grid, row, col + 1) && grid[row][col +  1] == step) {
         nextRow = row;
         nextCol = col + 1;
      } else if(inBounds(grid, row - 1, col) && grid[row -  1][col] == step) {
         nextRow = row + -1;
         nextCol = col;
      } else if(inBounds(grid, row + 1, col) && grid[row +  1][col] == step) {
         nextRow = row + 1;
         nextCol = col;
      } else if(col % 2 == 0 && inBounds(grid, row - 1, col + -1) && grid[row -  1][col -  1] == step) {
         nextRow = row + -1;
         nextCol = col + -1;
      } else if(col % 2 == 0 && inBounds(grid, row - 1, col + 1) && grid[row -  1][col +  1] == step) {
         nextRow = row + -1;
         nextCol = col + 1;
      } else if(col % 2 != 0 && inBounds(grid, row + 1, col + -1) && grid[row +  1][col -  1] == step) {
         nextRow = row + 1;
         nextCol = col + -1;
      } else {
         if(col % 2 == 0 || !inBounds(grid, row + 1, col + 1) || grid[row +  1][col +  1] != step) {
            return null;
         }

         nextRow = row + 1;
         nextCol = col + 1;
      }

      // The path is filled from the front. With a buffer of L pairs, step L lands in pair 0 and
      // step 2 in pair L-2, which leaves the last pair for the target.
      path[(path.length / 2 - step) * 2] = (byte)nextRow;
      path[(path.length / 2 - step) * 2 + 1] = (byte)nextCol;
      return path;
   }


  // Returns the path as pairs of (row, col), ending at the target, or null when there is none.
  public static byte[] findPath(byte[][] grid, byte[][] stepGrid, byte startRow, byte startCol, byte targetRow, byte targetCol) {
      try {
         // grid is read only when screenState is not 6. A caller passing a null grid in any other
         // state gets null back through the catch.
         if(screenState == 6 || colorIndex[toUnsigned(grid[targetRow][targetCol])] < 4 && (targetRow != startRow || targetCol != startCol)) {
            if((screenState == 6 || Math.abs(startRow - targetRow) != 1 || startCol != targetCol) && (screenState == 6 || Math.abs(startCol - targetCol) != 1 || startRow != targetRow)) {
               // In state 6, any of the six hex neighbours is returned in one step without a
               // search. Outside it, only the four straight neighbours are, as checked just above.
               if(screenState == 6 && ((startRow == targetRow && targetCol - startCol == 1 ||  startRow == targetRow && startCol - targetCol == 1) || startRow - targetRow == 1 && targetCol == startCol || targetRow - startRow == 1 && startCol == targetCol || startCol % 2 == 0 && (startRow - targetRow == 1 && targetCol - startCol == 1 || startRow - targetRow == 1 && startCol - targetCol == 1) || startCol % 2 == 1 && (targetRow - startRow == 1 && startCol - targetCol == 1 || targetRow - startRow == 1 && targetCol - startCol == 1))) {
                  return new byte[]{targetRow, targetCol};
               } else {
                  byte pathLength = searchPath(stepGrid, startRow, startCol, targetRow, targetCol, screenState == 6);
                  // Zero means no route was found, and routes longer than 63 steps are refused
                  // too.
                  if(pathLength != 0 && pathLength <= 63) {
                     byte[] buffer = new byte[pathLength * 2];
                     byte[] steps = findNeighborStep(buffer, stepGrid, startRow, startCol, pathLength);
                     if(steps != null) {
                        // walk back from the start through decreasing step numbers
                        for(; pathLength-- > 2; steps = findNeighborStep(steps, stepGrid, steps[(steps.length / 2 - (pathLength + 1)) * 2], steps[(steps.length / 2 - (pathLength + 1)) * 2 + 1], pathLength)) {
                           ;
                        }

                        steps[steps.length - 2] = targetRow;
                        steps[steps.length - 1] = targetCol;
                        return steps;
                     } else {
                        return null;
                     }
                  } else {
                     if(currentLevel == 0 && screenState == 0) {
                        requestScreen(316, screenState, (byte)2);
                     }

                     return null;
                  }
               }
            } else {
               return new byte[]{targetRow, targetCol};
            }
         } else {
            if(currentLevel == 0 && screenState == 0 && (targetRow != startRow || targetCol != startCol)) {
               requestScreen(317, (short)0, (byte)2);
            }

            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

    
  /**
   * Called repeatedly. The first call plans a path toward unit 0's tile, and later calls advance
   * the cursor along it until the move ends.
   */
  public static void moveUnit(short unit) {
      int range;
      int choice;

      boolean blocked;
      int i;
      if(!flagLoaded) {
         if(unit == 0) {
            return;
         }

         // Range is counted in bytes, two per step.
         range = getMoveRange(unit) * 2;
         if(range != 0) {
            pathBuffer = findPath(baseGrid, gridState, getTileX(unit), getTileY(unit), getTileX((short)0), getTileY((short)0));
            // The path is kept when all of it fits in range or the range exceeds 7 steps. For
            // example, range 3 (6 bytes) rejects a 4-step path, while range 8 (16 bytes) accepts
            // any path cut to 8 steps.
            if(pathBuffer != null && (range >= pathBuffer.length || range > 15)) {
               if(pathBuffer.length > range) {
                  pathBuffer = resizeBytes(pathBuffer, range);
               }

               flagLoaded = true;
            } else {
               pathBuffer = null;
               selectNext();
            }
         }
      } else if(cursorX - scrollX >= 0 && cursorX - scrollX <= 240 && cursorY - scrollY >= 0 && cursorY - scrollY <= 320) {
         if(pathBuffer == null) {
            return;
         }

         // bonus2 counts the steps already taken against the move range.
         if(pathIndex <= pathBuffer.length - 2 && getMoveRange(unit) > bonus2) {
            blocked = false;

            for(i = 0; i <= ownedNodes.length - 1; ++i) {
               short other = ownedNodes[i];
               // Only moves involving unit 0 can be blocked by another owned unit.
               if(other != -1 && (getUnitFlag(other) >= 0 || getUnitFlag(other) < 0) && other != unit && pathBuffer[pathIndex] == getTileX(other) && pathBuffer[pathIndex + 1] == getTileY(other) && (unit == 0 || other == 0)) {
                  blocked = true;
                  mode = unit == 0?other:unit;
                  break;
               }
            }

            if(colorIndex[toUnsigned(baseGrid[pathBuffer[pathIndex]][pathBuffer[pathIndex + 1]])] != 3 && !blocked) {
               // Facing is set only when a step starts exactly on a tile: 2 for rising y, 3 for
               // falling y, 6 for falling x and 7 for rising x. Units on other levels use 1.
               if(pathIndex == 0 && cursorX % 16 == 0 && cursorY % 16 == 0) {
                  if(currentLevel == 0) {
                     if(cursorY < pathBuffer[pathIndex + 1] * 16) {
                        animState[currentLevel] = 2;
                     } else if(cursorY > pathBuffer[pathIndex + 1] * 16) {
                        animState[currentLevel] = 3;
                     } else if(cursorX > pathBuffer[pathIndex] * 16) {
                        animState[currentLevel] = 6;
                     } else if(cursorX < pathBuffer[pathIndex] * 16) {
                        animState[currentLevel] = 7;
                     }
                  } else {
                     animState[currentLevel] = 1;
                  }
               }

               cursorX = approach(cursorX, (short)(pathBuffer[pathIndex] * 16));
               cursorY = approach(cursorY, (short)(pathBuffer[pathIndex + 1] * 16));
               if(cursorX == pathBuffer[pathIndex] * 16 && cursorY == pathBuffer[pathIndex + 1] * 16) {
                  pathIndex += 2;
                  ++bonus2;
                  if(pathIndex <= pathBuffer.length - 2) {
                     if(currentLevel == 0) {
                        if(pathBuffer[pathIndex + 1] > pathBuffer[pathIndex - 1]) {
                           animState[currentLevel] = 2;
                        } else if(pathBuffer[pathIndex + 1] < pathBuffer[pathIndex - 1]) {
                           animState[currentLevel] = 3;
                        } else if(pathBuffer[pathIndex] < pathBuffer[pathIndex - 2]) {
                           animState[currentLevel] = 6;
                        } else if(pathBuffer[pathIndex] > pathBuffer[pathIndex - 2]) {
                           animState[currentLevel] = 7;
                        }
                     } else {
                        animState[currentLevel] = 1;
                     }
                  }
               }
               return;
            }

            pathIndex = 0;
            pathBuffer = null;
            // Packs the tile into nodeInfo with x in bits 0-4, y in bits 5-9 and the map number
            // from bit 10. For example, x 3, y 7 and map 12 give 3 + 224 + 12288 = 12515. Both
            // coordinates must stay below 32.
            nodeInfo[unit * 4 + 1] = (short)(cursorX / 16 | cursorY / 16 << 5 | baseValue << 10);
            flagLoaded = false;
            ++bonus2;
            cursorCol = (cursorX - scrollX) / 16;
            cursorRow = (cursorY - scrollY) / 16;
            lastSelectedRow = -1;
            lastSelectedCol = -1;
            choice = countNodesWithState(4);
            if(!blocked && choice == 4) {
               mode = (short)(firstUnitIndex + countNodesWithState(nodeInfo.length / 4 - 1 - firstUnitIndex));
               if(indexOfShort(mode, ownedNodes) == -1 && mode != 341 && getUnitFlag(mode) > 0) {
                  requestScreen(321, (short)0, (byte)2);
                  blocked = true;
               } else {
                  choice = countNodesWithState(3);
               }
            }

            if(blocked) {
               if(mode == 341) {
                  requestScreen(291, (short)0, (byte)2);
               }

               lastSelection = (short)(nodeInfo[mode * 4 + 2] >> 5);
            } else {
               requestScreen((short)(305 + choice), (short)0, (byte)2);
            }

            return;
         } else {
            if(pathIndex <= pathBuffer.length - 2 && unit == 0) {
               // Unit 0 resumes toward the same destination from its current tile, while other
               // units drop their path.
               pathBuffer = findPath(baseGrid, gridState, (byte)(cursorX / 16), (byte)(cursorY / 16), pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
            } else {
               pathBuffer = null;
            }

            pathIndex = 0;
            flagLoaded = false;
            if(currentLevel == 0) {
               if(getMoveRange(unit) <= bonus2) {
                  animState[0] = 0;
               } else {
                  // Keeps the low three bits and subtracts 2, so 7 becomes 5 and 2 becomes 0.
                  animState[0] = (short)((animState[0] & 7) - 2);
               }
            }

            mapChanged = true;
            // leaving the map at an edge wraps the cursor to the opposite side of the neighbouring map
            if((cursorX + scrollX) / 16 <= 0) {
               cursorX = (short)((baseGrid.length - 2) * 16);
               // Map numbers change by 1 per horizontal neighbour and by rowStep per vertical
               // neighbour.
               facingDelta = (byte)(baseValue - 1);
            } else if(scrollX == mapStartX && cursorX >= (baseGrid.length - 1) * 16) {
               cursorX = 16;
               facingDelta = (byte)(baseValue + 1);
            } else if((cursorY + scrollY) / 16 <= 0) {
               cursorY = (short)((baseGrid[0].length - 2) * 16);
               facingDelta = (byte)(baseValue - rowStep);
            } else if(scrollY >= mapStartY && cursorY >= (baseGrid[0].length - 1) * 16) {
               cursorY = 16;
               facingDelta = (byte)(baseValue + rowStep);
            }

            // Uses the same packing but keeps the map bits already stored.
            nodeInfo[unit * 4 + 1] = (short)(cursorX / 16 | cursorY / 16 << 5 | nodeInfo[unit * 4 + 1] >> 10 << 10);
            cursorCol = (cursorX - scrollX) / 16;
            cursorRow = (cursorY - scrollY) / 16;
            gridState = buildReachabilityGrid(baseGrid);
            sortByKeys();
            if(unit != 0) {
               selectNext();
            }

            if(unit == 0 && getMoveRange(unit) <= bonus2) {
               turnEnded = 1;
            }

        }
      }
   }

  
  /**
   * Brings units waiting on the negated current map onto it.
   */
  public static final void markTargets() {
      int unit = firstUnitIndex;

      while(unit < nodeInfo.length / 4) {
          // The shift is signed, so a map number stored negated reads back as -baseValue.
          if(baseValue > 0 && nodeInfo[unit * 4 + 1] >> 10 == -baseValue && getUnitFlag((short)unit) > 0) {
              if(countNodesWithState(4) != 1) {
                  ++unit;
                  continue;
         }

              boolean occupied = false;

              for(int other = firstUnitIndex; other < nodeInfo.length / 4; ++other) {
                  if(nodeInfo[other * 4 + 1] >> 10 == baseValue && getTileX((short)unit) == getTileX((short)other) && getTileY((short)unit) == getTileY((short)other)) {
                     occupied = true;
                     break;
            }
         }

            // A unit is pulled onto the current map only when its tile is free there and at least
            // two cells from every edge.
            if(!occupied && getTileX((short)unit) > 1 && getTileX((short)unit) < baseGrid.length - 2 && getTileY((short)unit) > 1 && getTileY((short)unit) < baseGrid[0].length - 2) {
                nodeInfo[unit * 4 + 1] = (short)(nodeInfo[unit * 4 + 1] & 1023 | baseValue << 10);
         }
      }

          ++unit;
      }
   }

  /**
   * Called repeatedly for the selected unit. It walks the unit's path in cell coordinates, attacks
   * at the end, or plans a new move.
   */
  public static final void advanceTurn() {
      short target;
      if(pathBuffer != null) {
         if(pathIndex == pathBuffer.length - 2) {
            target = findUnitAt(currentLevel, pathBuffer[pathIndex], pathBuffer[pathIndex + 1]);
            if(target < 100 && target != selectedIndex2) {
               flagLoaded = false;
               canMove = true;
               if(pathBuffer.length > 2) {
                  // An attack stops one cell short, on the second-to-last pair, because the last
                  // pair holds the defender.
                  unitPositions[selectedIndex2 * 2] = pathBuffer[pathBuffer.length - 4];
                  unitPositions[selectedIndex2 * 2 + 1] = pathBuffer[pathBuffer.length - 3];
               }

               pathIndex = 0;
               pathBuffer = null;
               // Against a mounted defender, attack mode 3 halves the defense.
               resolveCombat(selectedIndex2, target, isMounted(nodeCounts[target * 2])?3:0);
               return;
            }
         }

         if(pathIndex > pathBuffer.length - 2) {
            flagLoaded = false;
            unitPositions[selectedIndex2 * 2] = pathBuffer[pathBuffer.length - 2];
            unitPositions[selectedIndex2 * 2 + 1] = pathBuffer[pathBuffer.length - 1];
            pathIndex = 0;
            pathBuffer = null;
            advanceCursor();
            finishMove();
            return;
         }

         if(pathIndex == 0) {
         }

         scrollX3 = approach(scrollX3, (short)cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]));
         scrollY3 = approach(scrollY3, (short)cellY(pathBuffer[pathIndex + 1]));
         if(scrollX3 == cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]) && scrollY3 == cellY(pathBuffer[pathIndex + 1])) {
            pathIndex += 2;
         }
      } else {
         short unitType;
         // Acts only once per selection, and only when the unit is alive and its low three
         // animation bits are zero.
         if(!actionTaken && hoverNode == 100 && currentLevel == mode && nodeCounts[selectedIndex2 * 2 + 1] > 0 && (animState[selectedIndex2] & 7) == 0) {
            unitType = nodeCounts[selectedIndex2 * 2];
            // Mounted units do not walk and instead pick a target through nextUnitIndex.
            if(isMounted(unitType)) {
               hoverNode = nextUnitIndex();
               actionTaken = true;
               animState[selectedIndex2] = 2;
            } else {
               attackPending = true;
               computePaths();
               if(pathBuffer != null) {
                  // Move range is byte 4 of the type record shifted right once, and it is halved
                  // for the unit that attacked last. For example, 9 gives 4 steps, or 2 when
                  // halved, so at most 8 or 4 bytes.
                  int moveRange = levelData[unitType * recordStride + 4] >> 1;
                  int halfRange = moveRange / 2;
                  int maxLength = 2 * (lastAttacker == selectedIndex2?halfRange:moveRange);
                  if(maxLength < pathBuffer.length) {
                     pathBuffer = resizeBytes(pathBuffer, maxLength);
                  }

                  // The move goes ahead for paths of up to two steps, or when the last or
                  // second-to-last cell is empty.
                  if(pathBuffer.length <= 4 || pathBuffer.length > 4 && (findUnitAt(currentLevel, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]) == 100 || findUnitAt(currentLevel, pathBuffer[pathBuffer.length - 4], pathBuffer[pathBuffer.length - 3]) == 100)) {
                     flagLoaded = true;
                     moveStarted = true;
                     canMove = false;
                     return;
                  }
               }

               advanceCursor();
               finishMove();
            }
         }
      }

   }

  public static short nextUnitIndex() {
      computePaths();
      short target;
      short bestCount;
      // A one-step path means the target is adjacent, and the index returned can carry the +110
      // marker.
      if(pathBuffer != null && pathBuffer.length <= 2) {
         target = findUnitAt(currentLevel, pathBuffer[0], pathBuffer[1]);
         return target;
      } else {
         pathBuffer = null;
         short best = 100;
         bestCount = 0;

         // Otherwise the first living mounted unit wins, then the one with the largest count. The
         // result is 100 when no unit has a positive count.
         for(short index = 0; index < playerUnitLimit(0); ++index) {
            if(nodeCounts[index * 2 + 1] > 0) {
               if(isMounted(nodeCounts[index * 2])) {
                  best = index;
                  break;
               }

               if(bestCount < nodeCounts[index * 2 + 1]) {
                  bestCount = nodeCounts[index * 2 + 1];
                  best = index;
               }
            }
         }

         return best;
      }
   }

  // Keeps in pathBuffer the shortest path from the selected unit to the nearest opposing unit.
  public static final void computePaths() {
      short shortest = 127;
      short nearest = -1;
      int first = currentLevel == 0?playerUnitLimit(0):0;

      // With currentLevel 0 the targets are the units from playerUnitLimit(0) onward; otherwise
      // they are the units below it.
      for(int target = first; target < (currentLevel == 0?unitPositions.length / 2:playerUnitLimit(0)); ++target) {
         if(nodeCounts[target * 2 + 1] > 0) {
            // The grid is rebuilt for every target because the flying adjustment below changes
            // only the cells around that target.
            gridState = buildLocalGrid();
            if(isFlying(nodeCounts[selectedIndex2 * 2])) {
               // Re-costs the block from one row and column before the target to two after it,
               // clipped to the grid.
               for(byte row = (byte)Math.max(unitPositions[target * 2] - 1, 0); row < Math.min(gridState.length - 1, unitPositions[target * 2] + 3); ++row) {
                  for(byte col = (byte)Math.max(unitPositions[target * 2 + 1] - 1, 0); col < Math.min(gridState[0].length - 1, unitPositions[target * 2 + 1] + 3); ++col) {
                     gridState[row][col] = occupancyCost(row, col);
                  }
               }
            }

            pathBuffer = findPath((byte[][])null, gridState, unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1], unitPositions[target * 2], unitPositions[target * 2 + 1]);
            // The strict comparison keeps the earliest target on a tie. shortest starts at 127,
            // above any accepted path length.
            if(pathBuffer != null && pathBuffer.length / 2 < shortest) {
               shortest = (short)(pathBuffer.length / 2);
               nearest = (short)target;
            }
         }
      }

      // pathBuffer still holds the path to the last target tried, so the path to the nearest one
      // is built again.
      if(nearest != -1) {
         gridState = buildLocalGrid();
         if(isFlying(nodeCounts[selectedIndex2 * 2])) {
            for(byte row = (byte)Math.max(0, unitPositions[nearest * 2] - 1); row < Math.min(gridState.length - 1, unitPositions[nearest * 2] + 3); ++row) {
               for(byte col = (byte)Math.max(0, unitPositions[nearest * 2 + 1] - 1); col < Math.min(gridState[0].length - 1, unitPositions[nearest * 2 + 1] + 3); ++col) {
                  gridState[row][col] = occupancyCost(row, col);
               }
            }
         }

         pathBuffer = findPath((byte[][])null, gridState, unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1], unitPositions[nearest * 2], unitPositions[nearest * 2 + 1]);
      } else {
         pathBuffer = null;
      }

   }

   // Returns the unit index at the cell, plus 110 when it belongs to the other side, or 100 when the cell is empty.
   public static short findUnitAt(int owner, int x, int y) {
      // Scans enemyTypes.length units, so unitPositions and nodeCounts must hold at least that
      // many pairs.
      for(short index = 0; index <= enemyTypes.length - 1; ++index) {
         if(x == unitPositions[index * 2] && y == unitPositions[index * 2 + 1] && nodeCounts[index * 2 + 1] > 0) {
            // An owner of -1 always gives the plain index.
            return owner != -1 && (owner != 0 || index < playerUnitLimit(0)) && (owner != mode || index >= playerUnitLimit(0))?(short)(110 + index):index;
         }
      }

      return 100;
   }

   /**
    * Applies one attack and sets the animation and facing state for both units.
    */
   public static final void resolveCombat(short attacker, short defender, int attackMode) {
      short attackerType = nodeCounts[attacker * 2];
      short defenderType = nodeCounts[defender * 2];
      // Strength is the count divided by byte 2 of the type record, which must not be zero.
      int strength = nodeCounts[attacker * 2 + 1] / levelData[attackerType * recordStride + 2];
      int attack = getUnitWidth(attackerType) / (attackMode == 2?2:1);
      int defense = getDefense(defenderType) / (attackMode == 3?2:1);
      // With strength 4, attack 10 and defense 5, this gives 4*10*55/40 = 55. Against type 5 the
      // result is divided by 40 unless the attacker is type 10.
      int damage = strength * attack * (6 * attack - defense) / (3 * attack + 2 * defense) / (defenderType == 5 && attackerType != 10?40:1);
      // Damage below 2 is replaced by strength + 2 except against type 5. This includes a negative
      // result, which occurs when defense exceeds six times attack.
      nodeCounts[defender * 2 + 1] -= damage < 2 && defenderType != 5?strength + 2:damage;
      if(attackerType == 0) {
         // Type 0 attackers regain half the damage dealt.
         nodeCounts[attacker * 2 + 1] += damage / 2;
      }

      // hoverNode keeps the defender for attack modes 0 and 3 and is reset to 100 otherwise.
      if(attackMode == 0 || attackMode == 3) {
         hoverNode = defender;
      } else {
         hoverNode = 100;
      }

      combatFlag = 1;
      if(attackMode != 1) {
         animState[attacker] = 2;
      }

      if(nodeCounts[defender * 2 + 1] > 0) {
         animState[defender] = 3;
      } else {
         // 3 marks a surviving defender, and 4 marks one whose count fell to zero or below.
         animState[defender] = 4;
      }

      // the flags turn both units to face each other
      if(attackMode != 1) {
         if(cellX(unitPositions[attacker * 2], unitPositions[attacker * 2 + 1]) > cellX(unitPositions[defender * 2], unitPositions[defender * 2 + 1])) {
            animState[attacker] = (short)(animState[attacker] | 1024);
            animState[defender] = (short)(animState[defender] | 2048);
         } else {
            animState[attacker] = (short)(animState[attacker] | 2048);
            animState[defender] = (short)(animState[defender] | 1024);
         }
      }

      if(attackerType == 6 || attackerType == 10) {
         holdNode = defender;
      }

      SoundPlayer.playEffect(3);
   }

  public static final void collectPlayerUnits() {
      ownedNodes = new short[100];
      // Slot 0 always holds unit 0, so the scan starts at 1. More than 99 matching units would
      // overflow the buffer of 100.
      ownedNodes[0] = 0;
      int count = 1;

      for(int i = 1; i < nodeInfo.length / 4; ++i) {
          if(nodeInfo[i * 4 + 1] >> 10 == baseValue) {
              ownedNodes[count] = (short)i;
              ++count;
          }
      }

      ownedNodes = resizeShorts(ownedNodes, count);
      nodeOrder = new short[count];
      // nodeOrder starts as a copy of the same indices.
      System.arraycopy(ownedNodes, 0, nodeOrder, 0, count);
   }

   public static final byte countKeys() {
      int found = 0;
      // Returns flagC plus one for each of ids 13, 14 and 23 that findIndex locates.
      if(findIndex(13, 1) != -1) {
         ++found;
      }

      if(findIndex(14, 1) != -1) {
         ++found;
      }

      if(findIndex(23, 1) != -1) {
         ++found;
      }

      return (byte)(flagC + found);
   }

   public static final byte countBonus() {
      // Adds one when findIndex locates id 24.
      return (byte)(bonusBase + (findIndex(24, 1) != -1?1:0));
   }

}
