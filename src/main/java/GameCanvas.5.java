import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Ana Oyun Canvas Sınıfı.
 * 
 * Bu bölüm şunları içerir:
 *  - Harita çizimi ve scroll (kamera)
 *  - Birim yerleştirme ve kayıt listeleri
 *  - Yol bulma (flood fill)
 */
public final class GameCanvas extends Canvas implements Runnable {
   
   // ====== SABİTLER ======
   
   private static final int STATE_BATTLE = 6;
   private static final int SPRITE_122 = 122;
   private static final int SPRITE_123 = 123;
   private static final int SPRITE_158 = 158;
   private static final int SPRITE_228 = 228;
   private static final int SPRITE_230 = 230;
   public static final int SPRITE_111 = 111;
   public static final int SPRITE_225 = 225;
   public static final int SPRITE_226 = 226;
   
   // ====== OYUN SİSTEMİ DEĞİŞKENLERİ ======
   
   // Duvarlar geçilebilir mi?
   public static boolean allowWalls = false;
   
   // Şu anki ekran durumu
   public static short screenState = -2;
   
   // Bir sonraki ekran
   public static short nextState = -100;
   
   // Kameranın odaklandığı öğenin indeksi
   private static short currentLevel = 0;
   
   // Cursor (imleç) X pozisyonu
   private static short cursorX = 0;
   
   // Cursor Y pozisyonu
   private static short cursorY = 0;
   
   // Seçili birim index (hangi birim seçildi)
   private static short selectedIndex2 = 0;
   
   // Scroll (kamera) X ofseti — harita ne kadar sağa kaydırıldı
   public static int scrollX = 0;
   
   // Scroll Y ofseti
   public static int scrollY = 0;
   
   // Hareket ederken scroll miktarı
   public static int borderSize = 8;
   
   // Önceki scroll sütunu (fark hesaplamak için)
   private static int cachedColumn;
   
   // Önceki scroll satırı
   private static int cachedRow;
   
   // Halka tampondaki ilk sütunun konumu
   private static int columnCursor;
   
   // Halka tampondaki ilk satırın konumu
   private static int mapTileY;
   
   // Azami X kaydırması
   private static int mapStartX = 0;
   
   // Azami Y kaydırması
   private static int mapStartY = 0;
   
   // Bir kare (tile) genişliği (piksel)
   public static int cellWidth = 8;
   
   // Bir kare yüksekliği (piksel)
   public static int cellHeight = 8;
   
   // Sprite ofset tablosu ([0]: X ofsetleri, [1]: Y ofsetleri)
   public static short[][] frames = GameCanvas.spriteFrames;
   
   // Tamponda tutulan sütun sayısı
   private static int mapCols = 239 / cellWidth + 3;
   
   // Tamponda tutulan satır sayısı
   private static int mapRows2 = 303 / cellHeight + 3;
   
   // Sütun sıra listesi (çiziminde hangi sütun nerede)
   private static int[] columnIndex = new int[mapCols];
   
   // Satır sıra listesi
   private static int[] rowIndex = new int[mapRows2];
   
   public static byte baseValue = 12;
   
   // Temel harita grid'i (17 x 17 = 289 kare)
   public static byte[][] baseGrid = new byte[17][17];
   
   // İşaretlenecek kareler (-100: işaret yok)
   public static byte[][] gridState = new byte[17][17];
   
   // Harita genişliği (kaç tile)
   public static short mapColumns = 0;
   
   // Harita yüksekliği
   public static short mapRows = 0;
   
   // Seçili tileset
   private static short tileSet = 0;
   
   // MIDP grafik nesnesi (backbuffer için)
   public static Graphics backGraphics;
   
   // Tip 1 bölgeler [x1, y1, x2, y2]
   private static byte[] exitList = new byte[0];
   
   // Tip 4 bölgeler [x1, y1, x2, y2]
   private static byte[] listData2 = new byte[0];
   
   // Tip 7 bölgeler [x1, y1, x2, y2]
   private static byte[] keyList = new byte[0];
   
   // Tip 12 ve 13 noktaları
   private static byte[] boundsData = new byte[0];
   
   // Tip 10 ve 11 kareleri [x, y, x, y]
   private static byte[] optionData = new byte[0];
   
   // Bekleyen tuş (klavye input)
   private static int pendingKey = 0;
   
   // Kaydırma etkin mi?
   public static boolean flagLoaded = false;
   
   // Kamera hedefe doğru kayıyor mu?
   public static boolean pathDone = false;
   
   // Grup kayıtları (ikişer baytlık öğeler)
   public static byte[] entryData;
   
   // Her grup için [başlangıç, adet]
   public static short[] entryIndex;
   
   // Birim indeks listesi
   public static short[] enemyTypes;
   
   // Birim durum verisi
   public static short[] nodeCounts;
   
   // Birim pozisyonları (entity)
   public static byte[] unitPositions;
   
   // Bonus nesnelerinin konumları
   public static byte[] bonusSlots;
   
   
   // Seçim listesindeki indeks
   public static int cursorBlink = 0;
   
   // Cursor'un X tile pozisyonu
   public static int cursorCol = 0;
   
   // Cursor Y tile pozisyonu
   public static int cursorRow = 0;
   
   
   // ====== EKRAN BOYUTLARINI TANIMLAYAN ARRAY ======
   
   // Ekran dikdörtgeni [x, y, genişlik, yükseklik]
   public static final int[] SCREEN_RECT = new int[]{0, 0, 240, 320};
   
   // Büyük ekran dikdörtgeni
   public static final int[] largeViewport = new int[]{0, 0, 256, 320};
   
   // Tile türü tablosu
   private static byte[] colorIndex = null;
   
   // Son tuş basılma zamanı (millis)
   public static long lastKeyTime = 0L;
   
   // İlk tuş basışı mı (yeni input)?
   public static boolean firstKeyPress = true;
   
   // İşaretler çizilsin mi?
   public static boolean showOverlay = true;
   
   // Görünüm kaydırıldı mı?
   static boolean animating = false;
   
   // Harita kenarı çerçevesi gizlensin mi?
   static boolean debugOverlay = false;
   
   // Tuş kodu sabiti
   public static final int KEY_NONE = -7;
   
   
   // ==== METOD =========
   
   /**
    * Scroll değiştiğinde yeni görünen sütunu/satırı
    * halka tampona çizer.
    */
   private static final void updateViewport() {

      // Ring buffer: slot i holds map column columnIndex[i], and columnCursor is the slot of the
      // leftmost column. Only one column and one row are redrawn per call, however far scrollX or
      // scrollY moved.
      int column = scrollX / cellWidth;
      int row = scrollY / cellHeight;
      if(column != cachedColumn) {
         int mapColumn;
         int slot;
         if(column < cachedColumn) {
            // Moving left, the slot before columnCursor becomes the new leftmost and gets map
            // column column. It wraps from 0 to mapCols - 1.
            --columnCursor;
            if(columnCursor < 0) {
               columnCursor = mapCols - 1;
            }

            mapColumn = column;
            slot = columnCursor;
         } else {
            // Moving right, the old leftmost slot leaves the view and is reused for the new
            // rightmost map column. With mapCols = 239 / 8 + 3 = 32, going from column 5 to 6
            // draws map column 6 + 31 = 37 into that slot.
            slot = columnCursor;
            ++columnCursor;
            if(columnCursor >= mapCols) {
               columnCursor = 0;
            }

            mapColumn = column + mapCols - 1;
         }

         columnIndex[slot] = mapColumn;

         // This uses rowIndex before any row change. The row pass below then draws every column
         // with the updated columnIndex, so the column step must run first.
         for(int i = 0; i < mapRows2; ++i) {
            drawTile(backGraphics, baseGrid, tileSet, slot * cellWidth, i * cellHeight, mapColumn, rowIndex[i]);
         }
      }

      if(row != cachedRow) {
         int mapRow;
         int slot;
         if(row < cachedRow) {
            --mapTileY;
            if(mapTileY < 0) {
               mapTileY = mapRows2 - 1;
            }

            mapRow = row;
            slot = mapTileY;
         } else {
            slot = mapTileY;
            ++mapTileY;
            if(mapTileY >= mapRows2) {
               mapTileY = 0;
            }

            mapRow = row + mapRows2 - 1;
         }

         rowIndex[slot] = mapRow;

         for(int i = 0; i < mapCols; ++i) {
            drawTile(backGraphics, baseGrid, tileSet, i * cellWidth, slot * cellHeight, columnIndex[i], mapRow);
         }
      }

      // Stored only after both passes, so the next call compares against what the buffer now
      // holds.
      cachedColumn = column;
      cachedRow = row;
   }

   // ====== ÇİZİM — EKRANI BOYAMA METODLARI ======
   
   private static final void drawEntities() {

      drawAllTiles(new short[]{0, 0, (short)(mapCols - 1), (short)(mapRows2 - 1)});
      // Battle screen. A bonus slot at (0, 0) counts as empty and is not drawn.
      if(screenState == 6) {
         for(int i = 0; i < bonusSlots.length / 2; ++i) {
            if(bonusSlots[i * 2] > 0 || bonusSlots[i * 2 + 1] > 0) {
               drawIcon(backGraphics, baseValue < 2?136:137, cellX(bonusSlots[i * 2], bonusSlots[i * 2 + 1]) + 14, cellY((int)bonusSlots[i * 2 + 1]) + 30 - 5, 0, SCREEN_RECT);
            }
         }

         if(showOverlay) {
            for(byte column = 0; column < gridState.length; ++column) {
               for(byte row = 0; row < gridState[0].length; ++row) {
                  // -100 means no marker.
                  if(gridState[column][row] != -100) {
                     drawMarker(backGraphics, column, row, 0, 0, 0);
                  }
               }
            }
         }
      }
   }

   /**
    * Resets the ring buffer so slot i holds column cachedColumn + i and row cachedRow + i, with
    * both cursors at 0. The mapping is rebuilt for every slot, but only slots inside area are
    * redrawn. Area is inclusive [column1, row1, column2, row2] in buffer cells.
    */
   private static final void drawAllTiles(short[] area) {
      cachedColumn = scrollX / cellWidth;
      cachedRow = scrollY / cellHeight;
      mapTileY = 0;
      columnCursor = 0;

      for(int column = 0; column < mapCols; ++column) {
         columnIndex[column] = cachedColumn + column;

         for(int row = 0; row < mapRows2; ++row) {
            rowIndex[row] = cachedRow + row;
            if(column >= area[0] && column <= area[2] && row >= area[1] && row <= area[3]) {
               drawTile(backGraphics, baseGrid, tileSet, column * cellWidth, row * cellHeight, columnIndex[column], rowIndex[row]);
            }
         }
      }

   }

   // ====== YARDIMCI METODLAR ======
   
   /**
    * Tablodaki öğenin X ofsetini döndürür.
    */
   public static int getFirstCoord(int index, short[][] table) {
      return table[0][index];
   }
   
   /**
    * Tablodaki öğenin Y ofsetini döndürür.
    */
   public static int getSecondCoord(int index, short[][] table) {
      return table[1][index];
   }

   /**
    * Clamps only the upper side. Buffer slots past the right or bottom map edge repeat the last
    * tile, since column + mapCols - 1 can pass the map. Negative indices are not clamped.
    */
   public static final short getTileAt(byte[][] grid, int column, int row) {
      if(column > mapColumns - 1) {
         column = mapColumns - 1;
      }

      if(row > mapRows - 1) {
         row = mapRows - 1;
      }

      return toUnsigned(grid[column][row]);
   }

   public static final void drawTile(Graphics graphics, byte[][] grid, short image, int x, int y, int column, int row) {
      drawSprite(graphics, getTileAt(grid, column, row), image, x, y);
      // In state 0 the outer ring of grid gets frame 114 on top, unless debugOverlay is set.
      if(screenState == 0 && !debugOverlay && (column == 0 || row == 0 || column >= grid.length - 1 || row >= grid[0].length - 1)) {
         drawFrame(graphics, 114, x, y, 0, largeViewport);
      }

   }
   
   /**
    * Clips to one cell and draws the whole image shifted by the frame's offsets, so only that
    * frame's cell-sized area shows.
    */
   public static final void drawSprite(Graphics graphics, short frame, short image, int x, int y) {
      graphics.setClip(x, y, cellWidth, cellHeight);
      graphics.drawImage(loadImage(image), x - getFirstCoord(frame, frames), y - getSecondCoord(frame, frames), 0);
   }

   /**
    * Rebuilds every region list from the tile types in colorIndex. The scan goes row by row, so
    * each list is ordered by row, then column. Coordinates are bytes, so positions above 127 do
    * not fit.
    */
   public static void scanMapTiles(byte[][] grid) {
      boundsData = new byte[8];
      exitList = new byte[0];
      keyList = new byte[0];
      listData2 = new byte[0];
      optionData = new byte[0];

      for(byte row = 0; row < mapRows; ++row) {
         for(byte column = 0; column < mapColumns; ++column) {
            if(colorIndex[grid[column][row]] != 1 && colorIndex[grid[column][row]] != 4 && colorIndex[grid[column][row]] != 7) {
               if(colorIndex[grid[column][row]] == 10 || colorIndex[grid[column][row]] == 11) {
                  // Single cells are stored as [x, y, x, y] so the 4-byte region accessors work on
                  // them too.
                  optionData = insertBytes(optionData, new byte[]{column, row, column, row}, optionData.length, 0, 4);
               } else if(colorIndex[grid[column][row]] == 12) {
                  // The first type-12 tile fills [0, 1], and each later one overwrites [4, 5]. (0,
                  // 0) reads as unset, so a tile at the origin is replaced by the next one. Type
                  // 13 uses [2, 3] and [6, 7] the same way.
                  if(boundsData[0] == 0 && boundsData[1] == 0) {
                     boundsData[0] = column;
                     boundsData[1] = row;
                  } else {
                     boundsData[4] = column;
                     boundsData[5] = row;
                  }
               } else if(colorIndex[grid[column][row]] == 13) {
                  if(boundsData[2] == 0 && boundsData[3] == 0) {
                     boundsData[2] = column;
                     boundsData[3] = row;
                  } else {
                     boundsData[6] = column;
                     boundsData[7] = row;
                  }
               }
            } else {
               // Bölgenin sağ alt köşesini bul: önce tip 2'ye kadar aşağı, sonra tip 3'e kadar sağa
               byte endColumn = column;
               byte endRow;

               // Precondition: a type-2 tile must lie below the start in the same column, and a
               // type-3 tile to its right on that row. Otherwise the scan runs off the array and
               // throws. The stored region is inclusive, from the start tile to the type-3 tile.
               for(endRow = row; colorIndex[grid[endColumn][endRow]] != 2; ++endRow) {
                  ;
               }

               while(colorIndex[grid[endColumn][endRow]] != 3) {
                  ++endColumn;
               }

               if(colorIndex[grid[column][row]] == 1) {
                  exitList = insertBytes(exitList, new byte[]{column, row, endColumn, endRow}, exitList.length, 0, 4);
               } else if(colorIndex[grid[column][row]] == 7) {
                  keyList = insertBytes(keyList, new byte[]{column, row, endColumn, endRow}, keyList.length, 0, 4);
               } else if(colorIndex[grid[column][row]] == 4) {
                  listData2 = insertBytes(listData2, new byte[]{column, row, endColumn, endRow}, listData2.length, 0, 4);
               }
            }
         }
      }

   }

   public static String truncateString(String text, int maxLength) {
      if(maxLength < 0) {
         return text;
      } else {
         int length = text.length();
         String result;
         if(length > maxLength) {
            result = text.substring(0, maxLength);
         } else {
            result = text.substring(0, length);
         }

         return result;
      }
   }

   /**
    * Truncates or zero-pads to newLength. A negative length returns source itself rather than a
    * copy.
    */
   public static byte[] resizeBytes(byte[] source, int newLength) {
      if(newLength < 0) {
         return source;
      } else {
         int length = source.length;
         byte[] result = new byte[newLength];
         if(length > newLength) {
            System.arraycopy(source, 0, result, 0, newLength);
         } else {
            System.arraycopy(source, 0, result, 0, length);
         }

         return result;
      }
   }

   public static short[] resizeShorts(short[] source, int newLength) {
      if(newLength < 0) {
         return source;
      } else {
         int length = source.length;
         short[] result = new short[newLength];
         if(length > newLength) {
            System.arraycopy(source, 0, result, 0, newLength);
         } else {
            System.arraycopy(source, 0, result, 0, length);
         }

         return result;
      }
   }

   /**
    * stride bytes starting at index * stride are removed. An index outside 0..length - 1 returns
    * source unchanged.
    */
   public static byte[] removeElement(byte[] source, int index, int stride) {
      int length = source.length;
      if(index >= 0 && index <= length - 1) {
         byte[] result = resizeBytes(source, length - stride);
         System.arraycopy(source, (index + 1) * stride, result, index * stride, length - (index + 1) * stride);
         return result;
      } else {
         return source;
      }
   }

   public static String substringRange(String text, int start, int count, int stride) {
      return text.substring(start, start + count * stride);
   }

   public static byte[] subByteArray(byte[] source, int start, int count, int stride) {
      byte[] result = new byte[count * stride];
      System.arraycopy(source, start, result, 0, count * stride);
      return result;
   }

   public static String concatStrings(String first, String second, int start, int count, int stride) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(first);
      buffer.append(second);
      return buffer.toString();
   }

   public static short[] insertShorts(short[] source, short[] insert, int position, int removeCount, int stride) {
      int length = insert.length;
      short[] result = resizeShorts(source, source.length - stride * removeCount + length);
      System.arraycopy(insert, 0, result, position, length);
      System.arraycopy(source, position + removeCount * stride, result, position + length, source.length - (position + removeCount * stride));
      return result;
   }

   /**
    * Replaces removeCount elements of stride bytes at byte offset position with insert. Example:
    * length 10, position 4, removeCount 1, stride 2 and an empty insert give length 8, with bytes
    * 6..9 moved to 4..7. Position equal to length with removeCount 0 appends.
    */
   public static final byte[] insertBytes(byte[] source, byte[] insert, int position, int removeCount, int stride) {
      int length = insert.length;
      byte[] result = resizeBytes(source, source.length - stride * removeCount + length);
      System.arraycopy(insert, 0, result, position, length);
      System.arraycopy(source, position + removeCount * stride, result, position + length, source.length - (position + removeCount * stride));
      return result;
   }


   /**
    * entryData holds 2-byte items [type, count], and entryIndex holds [start byte, item count] per
    * group, with groups laid out in order. Each source item is merged into a matching target item
    * below cap, or else appended to the target group. Returns true if anything was merged or
    * added.
    */
   public static final boolean tryPlaceUnits(short targetGroup, short sourceGroup, int groupOffset) {
      boolean placed = false;
      short sourceStart = toUnsigned(entryIndex[sourceGroup * 2]);
      // cap is 25 * (countBonus() + 1), at most 125 so it fits a byte: countBonus() 2 gives 75,
      // and 4 or more gives 125.
      int cap = countBonus() > 4?125:25 * (countBonus() + 1);

      for(int i = 0; i < entryIndex[sourceGroup * 2 + 1]; ++i) {
         int merged = 0;

         for(int j = 0; j < entryIndex[(targetGroup + groupOffset) * 2 + 1]; ++j) {
            byte type = entryData[sourceStart + i * 2];
            // With group offset 0, a type-6 item matches type 10 in the target when type 30 exists
            // in group 1.
            int typeShift = groupOffset == 0 && entryData[sourceStart + i * 2] == 6 && findIndex(30, 1) != -1?4:0;

            if(entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2] == type + typeShift) {
               int bonus = groupOffset == 0?getLevelBonus(baseValue):0;

               if(entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2 + 1] + bonus < cap) {
                  // The bonus is added into the stored count and the result is clamped to cap.
                  // Count 60, bonus 10 and source 20 with cap 75 store 75.
                  int sum = entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2 + 1] + bonus + entryData[sourceStart + i * 2 + 1];
                  entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2 + 1] = (byte)(sum < cap?sum:cap);
                  merged = 1;
                  placed = true;
                  break;
               }
            }
         }

         // Without a merge, an item is appended only if the offset is nonzero or the target group
         // has fewer than 5 items.
         if(merged == 0 && (groupOffset != 0 || countEntries(targetGroup) < 5)) {
            // Copied before insertion, because insertBytes replaces entryData.
            byte[] item = subByteArray(entryData, sourceStart + i * 2, 1, 2);
            entryData = insertBytes(entryData, item, entryIndex[(targetGroup + groupOffset) * 2] + entryIndex[(targetGroup + groupOffset) * 2 + 1] * 2, 0, 2);
            shiftIndices(targetGroup + groupOffset, 1, 2);
            placed = true;
         }
      }

      return placed;
   }

   /**
    * Returns the byte offset of the first item with that type in group, not its item index, or -1.
    */
   public static int findIndex(int type, int group) {
      for(int i = 0; i < countEntries(0 + group); ++i) {
         int position = i * 2 + getOffset(0 + group);
         if(entryData[position] == type) {
            return position;
         }
      }

      return -1;
   }

   public static void removeEntry(int type, int group) {
      int position = findIndex(type, group);
      if(position != -1) {
         entryData = insertBytes(entryData, new byte[0], position, 1, 2);
         shiftIndices(0 + group, -1, 2);
      }

   }

   public static void clearEntries(int group, int position, int stride) {
      entryData = insertBytes(entryData, new byte[0], position, 1, stride);
      shiftIndices(group, -1, stride);
   }

   /**
    * Must follow every insert into or removal from entryData. Groups after group move by delta *
    * stride bytes, and group's own count changes by delta.
    */
   public static void shiftIndices(int group, int delta, int stride) {
      for(int i = 0; i < entryIndex.length / 2; ++i) {
         if(i > group) {
            entryIndex[i * 2] += delta * stride;
         }
      }

      entryIndex[group * 2 + 1] += delta;
   }

   public static final byte getEntryX1(byte[] data, int index) {
      return data[index * 4];
   }

   public static final byte getEntryY1(byte[] data, int index) {
      return data[index * 4 + 1];
   }

   public static final byte getEntryX2(byte[] data, int index) {
      return data[index * 4 + 2];
   }

   public static final byte getEntryY2(byte[] data, int index) {
      return data[index * 4 + 3];
   }

   /**
    * Regions are inclusive: x1 3 and x2 5 give width 3.
    */
   public static final byte getEntryWidth(byte[] data, int index) {
      byte width = (byte)(data[index * 4 + 2] - data[index * 4] + 1);
      return width;
   }

   public static final byte getEntryHeight(byte[] data, int index) {
      byte height = (byte)(data[index * 4 + 3] - data[index * 4 + 1] + 1);
      return height;
   }

   /**
    * 0 means blocked and 100 open, matching searchPath, where any value above the current step is
    * unvisited. Tile types 2 and above block unless allowWalls is set.
    */
   public static final byte[][] buildReachabilityGrid(byte[][] grid) {
      byte[][] result = new byte[mapColumns][mapRows];

      for(byte row = 0; row < mapRows; ++row) {
         for(byte column = 0; column < mapColumns; ++column) {
            result[column][row] = colorIndex[toUnsigned(grid[column][row])] >= 2 && !allowWalls?(byte)0:(byte)100;
            if(result[column][row] != 0 && getTileValue((short)column, (short)row) != -100 && getSlotIndex(getTileValue((short)column, (short)row)) >= 0) {
               result[column][row] = 0;
            }
         }
      }

      return result;
   }

   public static final byte[][] buildLocalGrid() {

      byte[][] result = new byte[7][7];

      for(int column = 0; column < 7; ++column) {
         for(int row = 0; row < 7; ++row) {
            // If isOccupied holds for the selected index, all 49 cells are open. Otherwise cells
            // holding a unit with a positive nodeCounts value, or any bonus slot, are blocked.
            result[column][row] = isOccupied(nodeCounts[selectedIndex2 * 2])?(byte)100:occupancyCost(column, row);
         }
      }

      return result;
   }

   public static final byte occupancyCost(int column, int row) {
      for(int i = 0; i < enemyTypes.length; ++i) {
         if(column == unitPositions[enemyTypes[i] * 2] && row == unitPositions[enemyTypes[i] * 2 + 1] && nodeCounts[enemyTypes[i] * 2 + 1] > 0) {
            return 0;
         }
      }

      for(int i = 0; i < bonusSlots.length / 2; ++i) {
         if(column == bonusSlots[i * 2] && row == bonusSlots[i * 2 + 1]) {
            return 0;
         }
      }

      return 100;
   }
   
   /**
    * Moves the view by borderSize per call to keep cursorX, cursorY near its centre. Thresholds
    * are half of 240 x 320 rounded down to whole cells, e.g. 120 / 7 * 7 = 119. mapStartX and
    * mapStartY are the scroll limits.
    */
   private static final void applyScroll() {
      // Kaydırma etkin değilse scroll güncellenmez
      if(!flagLoaded && !pathDone) {
         return;
      }

      // Önceki scroll değerlerini kaydet
      int previousX = scrollX;
      int previousY = scrollY;

      // --- X Ekseni (Yatay) Scroll ---
      // Hedef ekran ortasının solunda kalıyorsa sola kaydır
      if(scrollX > 0 && cursorX - scrollX < 120 / cellWidth * cellWidth) {
         scrollX -= borderSize; // Sola kaydır
      }

      // Hedef ekran ortasının sağında kalıyorsa ve sınıra gelinmediyse sağa kaydır
      if(scrollX < mapStartX && cursorX - scrollX > 120 / cellWidth * cellWidth) {
         scrollX += borderSize; // Sağa kaydır
      }

      // --- Y Ekseni (Dikey) Scroll ---
      // Hedef ekran ortasının üstünde kalıyorsa yukarı kaydır
      if(scrollY > 0 && cursorY - scrollY < 160 / cellHeight * cellHeight) {
         scrollY -= borderSize; // Yukarı kaydır
      }

      // Hedef ekran ortasının altında kalıyorsa ve sınıra gelinmediyse aşağı kaydır
      if(scrollY < mapStartY && cursorY - scrollY > 160 / cellHeight * cellHeight) {
         scrollY += borderSize; // Aşağı kaydır
      }

      // Kamera hedefe ulaştıysa kaymayı bitir
      if(previousX == scrollX && previousY == scrollY && pathDone) {
         pathDone = false;
         // Cursor pozisyonunu ekran içindeki pozisyona hesapla
         cursorCol = getLevelX(currentLevel) - scrollX / cellWidth;
         cursorRow = getLevelY(currentLevel) - scrollY / cellHeight;
      }
   }
   
   
   /**
    * A move that would overshoot is dropped, not clamped. Vertical scroll may go 16 pixels past
    * mapStartY, matching handleKeyRepeat.
    */
   private static final void moveView(int deltaX, int deltaY) {
      if(scrollX + deltaX >= 0 && scrollX + deltaX <= mapStartX) {
         scrollX += deltaX;
      }

      if(scrollY + deltaY >= 0 && scrollY + deltaY <= mapStartY + 16) {
         scrollY += deltaY;
      }

   }

   /**
    * Up (-1 or '2') steps back and down (-2 or '8') steps forward, both wrapping. Other keys leave
    * the index as it is. The key is always consumed. With regions, the cursor goes to the x2, y2
    * corner of the selected region.
    */
   private static final boolean cycleSelection(int count, byte[] regions) {
      boolean changed = false;
      if(pendingKey != -1 && pendingKey != 50) {
         if(pendingKey == -2 || pendingKey == 56) {
            if(cursorBlink < count - 1) {
               ++cursorBlink;
            } else {
               cursorBlink = 0;
            }

            changed = true;
         }
      } else {
         if(cursorBlink > 0) {
            --cursorBlink;
         } else {
            cursorBlink = count - 1;
         }

         changed = true;
      }

      pendingKey = 0;
      if(regions != null) {
         cursorCol = getEntryX2(regions, cursorBlink);
         cursorRow = getEntryY2(regions, cursorBlink);
      }

      return changed;
   }

   private static final void handleKeyRepeat() {
      // Fires at once on the first press, then only when 500 ms have passed since lastKeyTime.
      if(pendingKey != 0 && (System.currentTimeMillis() - lastKeyTime >= 500L || firstKeyPress)) {
         firstKeyPress = false;
         switch(pendingKey) {
            case -4:
            case 54:
               // The cursor can reach column mapCols - 2 (30 with 8-pixel cells), or 7 fewer in
               // battle. At the limit the view scrolls one cell instead.
               if(cursorCol < mapCols - 1 - 1 + (screenState == 6?-7:0)) {
                  ++cursorCol;
               } else if(scrollX < mapStartX) {
                  moveView(1 * cellWidth, 0);
                  animating = true;
               }
               break;
            case -3:
            case 52:
               if(cursorCol > 0) {
                  --cursorCol;
               } else if(scrollX > 0) {
                  moveView(-1 * cellWidth, 0);
                  animating = true;
               }
               break;
            case -2:
            case 56:
               // In battle the cursor stays in rows 0..6, matching the 7 x 7 local grid, and the
               // view does not scroll.
               if(screenState == 6) {
                  if(cursorRow < 6) {
                     ++cursorRow;
                  }
               } else if(cursorRow < mapRows2 - 1 - 1 - 1) {
                  ++cursorRow;
               } else if(scrollY < mapStartY + 16) {
                  moveView(0, 1 * cellHeight);
                  animating = true;
               }
               break;
            case -1:
            case 50:
               if(cursorRow > 0) {
                  --cursorRow;
               } else if(scrollY > 0) {
                  moveView(0, -1 * cellHeight);
                  animating = true;
               }
               break;
            default:
               break;
         }

      }
   }

   public static final boolean inBounds(byte[][] grid, int column, int row) {
      return column <= grid.length - 1 && column >= 0 && row <= grid[0].length - 1 && row >= 0;
   }

   /**
    * Visits one neighbour. Returns 2 on the target, or 1 after marking an unvisited cell with step
    * + 1. Otherwise it returns the incoming state, so an earlier result is kept. Cells outside the
    * grid are ignored.
    */
   public static final byte floodCell(byte[][] grid, int column, int row, int step, byte state) {
      if(inBounds(grid, column, row)) {
         if(grid[column][row] > step) {
            // 99: hedef kare
            if(grid[column][row] == 99) {
               return 2;
            }

            grid[column][row] = (byte)(step + 1);
            return 1;
         }

         // In battle, blocked cells whose distanceTo from currentLevel is below 100 get -(step +
         // 1). A negative value never equals or exceeds a step, so they record the layer that
         // touched them without joining the flood.
         if(grid[column][row] == 0 && (screenState == 6 || nextState == 6) && distanceTo(currentLevel, column, row) < 100) {
            grid[column][row] = (byte)(-(step + 1));
         }
      }

      return state;
   }

   /**
    * Breadth-first flood over grid, changed in place: 0 blocks, any value above the current step
    * is unvisited, 99 marks the target and 1 the start. Returns the layer at which the target was
    * reached (1 when it neighbours the start) or 0 when a layer adds no cell. The target is set to
    * 99 even if it was 0, so a blocked cell can still be the destination.
    */
   public static final byte searchPath(byte[][] grid, byte targetColumn, byte targetRow, byte startColumn, byte startRow, boolean hexNeighbours) {
      grid[targetColumn][targetRow] = 99;
      grid[startColumn][startRow] = 1;
      byte step = 1;
      byte state = 0;

      // Each pass expands only cells equal to step. Cells marked step + 1 during the pass are not
      // expanded until the next pass, which keeps the layers exact.
      for(byte iteration = 0; iteration < grid.length * grid[0].length; ++iteration) {
         // State is cleared per pass so that 1 means this pass reached a new cell. 2 is kept so
         // the search stops.
         state = state != 2?(byte)0:state;

         for(byte row = 0; row < grid[0].length; ++row) {
            for(byte column = 0; column < grid.length; ++column) {
               if(grid[column][row] == step) {
                  state = floodCell(grid, column + 1, row, step, state);
                  if(state != 2) {
                     state = floodCell(grid, column - 1, row, step, state);
                  }

                  if(state != 2) {
                     state = floodCell(grid, column, row + 1, step, state);
                  }

                  if(state != 2) {
                     state = floodCell(grid, column, row - 1, step, state);
                  }

                  // Altıgen ızgarada çapraz komşular satırın çift/tek olmasına göre değişir
                  if(hexNeighbours) {
                     // Odd rows sit half a cell to the right, so even rows take diagonals at
                     // column - 1 and odd rows at column + 1.
                     if(row % 2 == 0) {
                        if(state != 2) {
                           state = floodCell(grid, column - 1, row - 1, step, state);
                        }

                        if(state != 2) {
                           state = floodCell(grid, column - 1, row + 1, step, state);
                        }
                     } else {
                        if(state != 2) {
                           state = floodCell(grid, column + 1, row - 1, step, state);
                        }

                        if(state != 2) {
                           state = floodCell(grid, column + 1, row + 1, step, state);
                        }
                     }
                  }
               }

               if(state == 2) {
                  break;
               }
            }

            if(state == 2) {
               break;
            }
         }

         if(state == 2) {
            return step;
         }
         
         // No cell was added in this layer, so the target cannot be reached.
         if(state != 1) {
            return 0;
         }

         ++step;
      }

      return step;
   }

}
