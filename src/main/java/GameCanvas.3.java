import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas implements Runnable {
public static Image backgroundImage;
public static final StringBuffer textBuffer = new StringBuffer();
public static final StringBuffer tempBuffer = new StringBuffer();
public static Image[] images = new Image[61];
public static Sprite[] sprites = null;
public static int charWidth;
public static int fontHeight;
public static Font font = Font.getFont(0, 0, 8);
public static int lineHeight = font.getBaselinePosition() + 2;
public static int nextState;
public static int level;
public static int timeLimit = 3000;
public static int maxValue = 9999;
public static int highScore = 0;
public static boolean dataLoaded = false;
public static int frameCounter2 = 0;
public int cursorX2 = 0;
public int cursorY = 0;
public int areaHeight = 170;
public static boolean downPressed;
public static RecordStore saveStore = null;
public static RecordStore recordStore = null;
public Vector items = new Vector<>();
public Vector messages = new Vector<>();
public int margin = 5;
public int innerWidth = 176 - 2 * margin;

          public static int cameraX;
          public static int cameraY;
          public static byte[][] levelData = (byte[][]) null;
          public byte[][] frameData;
          public static int[] blockY = new int[50];
          public static int[] blockType = new int[50];
          public static int tick = 0;
          public static int bonusCount;
          public static int[] bulletX = new int[200];
          public static int[] bulletY = new int[200];
          public static int[] cellValues = new int[200];
          public static int[] cellLimits = new int[200];
          public static int[] enemyLife = new int[200];
          public static int[] enemyFrame = new int[200];
          public static int[] enemyScreenX = new int[200];
          public static int[] enemyReward = new int[200];
          public static int[] enemyTrack = new int[200];
          public static int[] enemyDistance = new int[200];
          public static int[] enemyLane = new int[200];
          public static int[] enemySpeed = new int[200];
          public static boolean[] enemyAlive = new boolean[200];
          public static int[] activeSlots = new int[200];
          public static int cameraMaxX;
          public static int cameraMaxY;

         public static int ammo;
         public static int panelY;
         public static int dragY;
         public static int energy;
         public static int cameraTargetX;
         public static int cameraTargetY;
         public static int viewX;
         public static int viewY;
         public static int damage;
         public static int lifeCount;
         public static int accel;
         public static int energy2;
         public static int dropChance;
         public static int[] enemyX2 = new int[40];
         public static int[] enemyY = new int[40];
         public static byte[] enemyOffsetX = new byte[40];
         public static byte[] enemyOffsetY = new byte[40];
         public static byte[] enemyType2 = new byte[40];
          public static byte[] craftFlags = new byte[40];
          public static byte[] craftState = new byte[40];
         public static int[] enemyX10 = new int[40];
         public static int[] enemyY10 = new int[40];
         public static byte[] enemyDirection = new byte[40];
         public static byte[] enemyCategory = new byte[40];
         public static byte[] enemyTarget = new byte[40];
         public static int[] enemyHealth = new int[40];
          public static int[] enemyStunTimer = new int[40];
         public static int questProgress;
         public static int dialogIndex;
         public static int[] effectType = new int[30];
         public static int[] effectStartX = new int[30];
         public static int[] effectStartY = new int[30];
          public static int[] effectEndX = new int[30];
          public static int[] effectEndY = new int[30];
         public static int[] effectProgress = new int[30];
         public static int[] effectX = new int[30];
         public static int[] effectY = new int[30];
         public static int[] effectSpeed = new int[30];
          public static int[] effectParamA = new int[30];
         public static int[] effectParamB = new int[30];
      public static int bonusMultiplier;
      public static int pointerY;
      public static int highScoreRecord = 0;
      public static int hudHeight = 14;
      public int mapIndex;

   private static void drawLabel(Graphics g, int iconFrame, int x, int y, int width, int height) {
      sprites[29].frame = iconFrame;
      sprites[29].setPosition(x - 15, y);
      sprites[29].paint(g);
      g.setClip(0, 0, 176, 208);
      g.setColor(1651286);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawLine(x, y, x + width, y);
      g.drawLine(x, y + height - 1, x + width, y + height - 1);
      g.drawLine(x + width, y, x + width, y + height - 1);
      g.drawImage(images[31], x + width, y, 20);
   }

   private void drawLabelA(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(pointerY + 1);
      int digits = tempBuffer.length();
      drawLabel(g, 0, 20, y, width, 10);
      int textX = 20 + (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), textX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelB(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(accel);
      int digits = tempBuffer.length();
      int boxX = (176 - width + 15) / 2;
      drawLabel(g, 1, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelC(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(lifeCount);
      int digits = tempBuffer.length();
      int boxX = 171 - width;
      drawLabel(g, 2, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelD(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(dropChance);
      int digits = tempBuffer.length();
      int boxX = 97 - width > (176 - width + 15) / 2?(176 - width + 15) / 2:97 - width;
      drawLabel(g, 3, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelE(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(damage);
      int digits = tempBuffer.length();
      int boxX = 171 - width;
      drawLabel(g, 4, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

          private static void drawTileMap(Graphics g, int x, int y, byte[][] map, int spriteIdx) {
              int firstCol = x / 20;
              int firstRow = y / 20;
              int offsetX = x % 20;
              int offsetY = y % 20;
              int cols = 9;
              int rows = 11;
              if(offsetX > 10) {
                  ++cols;
              }

              if(offsetY > 10) {
                  ++rows;
              }

              int mapWidth = map.length;
              int mapHeight = map[0].length;

              for(int col = 0; col < cols; ++col) {
                  for(int row = 0; row < rows; ++row) {
                      if(col + firstCol >= 0 && row + firstRow >= 0 && row + firstRow < mapHeight && col + firstCol < mapWidth && row + firstRow < mapHeight) {
                          int tile = map[col + firstCol][row + firstRow];
                          if(tile != 0) {
                              int tileX = col * 20 - offsetX;
                              int tileY = row * 20 - offsetY;
                              g.setClip(tileX, tileY, 20, 20);
                              // tiles are numbered from 1 in a sheet six tiles wide
                              --tile;
                              int sheetCol = tile % 6;
                              int sheetRow = tile / 6;
                              tileX -= sheetCol * 20;
                              tileY -= sheetRow * 20;
                              g.drawImage(images[spriteIdx], tileX, tileY, 20);
                          }
                      }
                  }
              }

          }

          private void drawScreen2(Graphics g) {
             drawTileMap(g, viewX, viewY - hudHeight, frameData, 0);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
             drawEnemies(g);
             drawSprites(g);
             drawHealthBars(g);
             drawEffects(g);
             drawEnemies2(g);
             g.setClip(0, 0, 176, hudHeight);
             g.setColor(4877712);
             g.fillRect(0, 0, 176, hudHeight);
             g.setColor(11125211);
             g.drawLine(0, hudHeight - 3, 176, hudHeight - 3);
             g.setColor(0);
             g.drawLine(0, hudHeight - 1, 176, hudHeight - 1);
             g.setClip(0, 0, 176, hudHeight);
             this.drawLabelA(g, 1, 22);
             this.drawLabelB(g, 1, 22);
             this.drawLabelC(g, 1, 22);
             g.setClip(0, 208 - hudHeight, 176, hudHeight);
             g.setColor(4877712);
             g.fillRect(0, 208 - hudHeight, 176, hudHeight);
             g.setColor(11125211);
             g.drawLine(0, 208 - hudHeight + 2, 176, 208 - hudHeight + 2);
             g.setColor(0);
             g.drawLine(0, 208 - hudHeight, 176, 208 - hudHeight);
             g.setClip(0, 208 - hudHeight, 176, hudHeight);
             this.drawLabelD(g, 208 - hudHeight + 3, 22);
             this.drawLabelE(g, 208 - hudHeight + 3, 44);
             this.drawHud(g);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
             drawParticles(g);
             drawArcs(g);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
          }

           private void drawFooter(Graphics g) {
             g.setColor(0);
             this.drawLabelBox(g, lookupString("59"));
          }

      public final void paint(Graphics g) {
         g.setFont(font);
         this.drawCurrentState(g);
         this.drawPanels(g);
         this.drawScreen(g);
      }

   private static void initHighScoreStore() {
      try {
         saveStore = RecordStore.openRecordStore("A", true);
         if(saveStore.getNumRecords() == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(highScoreRecord);
            byte[] data = bytes.toByteArray();
            saveStore.addRecord(data, 0, data.length);
         }

         saveStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

   }

   private void loadHighScore() {
      boolean loaded = true;

      try {
         saveStore = RecordStore.openRecordStore("A", false);
         RecordEnumeration enumeration = saveStore.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] data = saveStore.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         highScoreRecord = in.readInt();
         saveStore.closeRecordStore();
      } catch (Exception ex) {
         loaded = false;
      }

      if(!loaded) {
         initHighScoreStore();
      }

   }

   private static void saveHighScore() {
      try {
         saveStore = RecordStore.openRecordStore("A", false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(highScoreRecord);
         byte[] data = bytes.toByteArray();
         saveStore.setRecord(1, data, 0, data.length);
         saveStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

   }

   private void writeState(DataOutputStream out) throws IOException {
      out.writeInt(bonusMultiplier);
      out.writeInt(pointerY);
      out.writeInt(level);
      out.writeInt(cameraTargetX);
      out.writeInt(cameraTargetY);
      out.writeInt(viewX);
      out.writeInt(viewY);
      out.writeInt(damage);
      out.writeInt(lifeCount);
      out.writeInt(accel);
      out.writeInt(energy2);
      out.writeInt(dialogIndex);

      // -1979 marks an empty slot; only used slots store their details
      for(int i = 0; i < 40; ++i) {
         out.writeInt(enemyX2[i]);
         if(enemyX2[i] != -1979) {
            out.writeInt(enemyY[i]);
            out.writeByte(enemyOffsetX[i]);
            out.writeByte(enemyOffsetY[i]);
            out.writeByte(enemyType2[i]);
            out.writeByte(craftFlags[i]);
            out.writeByte(craftState[i]);
            out.writeByte(enemyDirection[i]);
            out.writeByte(enemyCategory[i]);
            out.writeByte(enemyTarget[i]);
            out.writeInt(enemyHealth[i]);
            out.writeInt(enemyStunTimer[i]);
         }
      }

      out.writeInt(questProgress);

      for(int i = 0; i < 30; ++i) {
         out.writeInt(effectType[i]);
         if(effectType[i] != -1979) {
            out.writeInt(effectStartX[i]);
            out.writeInt(effectStartY[i]);
            out.writeInt(effectEndX[i]);
            out.writeInt(effectEndY[i]);
            out.writeInt(effectProgress[i]);
            out.writeInt(effectX[i]);
            out.writeInt(effectY[i]);
            out.writeInt(effectSpeed[i]);
            out.writeInt(effectParamA[i]);
            out.writeInt(effectParamB[i]);
         }
      }

      for(int i = 0; i < 200; ++i) {
         out.writeInt(bulletX[i]);
         if(bulletX[i] != -1979) {
            out.writeInt(bulletY[i]);
            out.writeByte(cellValues[i]);
            out.writeByte(cellLimits[i]);
            out.writeInt(enemyReward[i]);
            out.writeByte(enemySpeed[i]);
            out.writeBoolean(enemyAlive[i]);
         }
      }

      for(int i = 0; i < cameraX; ++i) {
         for(int j = 0; j < cameraY; ++j) {
            out.writeByte(levelData[i][j]);
         }
      }

      out.writeInt(bonusCount);
      out.writeInt(mapIndex);
   }

   private void saveGame() {
      deleteSavedGame();

      try {
         recordStore = RecordStore.openRecordStore("C", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         this.writeState(out);
         byte[] data = bytes.toByteArray();
         recordStore.addRecord(data, 0, data.length);
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         deleteSavedGame();
      } finally {
         if(recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }

      }

   }

   private static void deleteSavedGame() {
      try {
         RecordStore.deleteRecordStore("C");
      } catch (Exception ignored) {
         ;
      }

   }

   private void readState(DataInputStream in) throws IOException {
      bonusMultiplier = in.readInt();
      this.resetLevelState();
      pointerY = in.readInt();
      nextState = in.readInt();
      cameraTargetX = in.readInt();
      cameraTargetY = in.readInt();
      viewX = in.readInt();
      viewY = in.readInt();
      damage = in.readInt();
      lifeCount = in.readInt();
      accel = in.readInt();
      energy2 = in.readInt();
      dialogIndex = in.readInt();

      for(int i = 0; i < 40; ++i) {
         enemyX2[i] = in.readInt();
         if(enemyX2[i] != -1979) {
            enemyY[i] = in.readInt();
            enemyOffsetX[i] = in.readByte();
            enemyOffsetY[i] = in.readByte();
            enemyType2[i] = in.readByte();
            craftFlags[i] = in.readByte();
            craftState[i] = in.readByte();
            enemyDirection[i] = in.readByte();
            enemyCategory[i] = in.readByte();
            enemyTarget[i] = in.readByte();
            enemyHealth[i] = in.readInt();
            enemyStunTimer[i] = in.readInt();
            enemyX10[i] = enemyX2[i] * 10;
            enemyY10[i] = enemyY[i] * 10;
            assignEnemySprite(i);
            loadEnemySize(i);
         }
      }

      questProgress = in.readInt();

      for(int i = 0; i < 30; ++i) {
         effectType[i] = in.readInt();
         if(effectType[i] != -1979) {
            effectStartX[i] = in.readInt();
            effectStartY[i] = in.readInt();
            effectEndX[i] = in.readInt();
            effectEndY[i] = in.readInt();
            effectProgress[i] = in.readInt();
            effectX[i] = in.readInt();
            effectY[i] = in.readInt();
            effectSpeed[i] = in.readInt();
            effectParamA[i] = in.readInt();
            effectParamB[i] = in.readInt();
         }
      }

      fillUnused(activeSlots);

      for(int i = 0; i < 200; ++i) {
         bulletX[i] = in.readInt();
         if(bulletX[i] != -1979) {
            bulletY[i] = in.readInt();
            cellValues[i] = in.readByte();
            cellLimits[i] = in.readByte();
            enemyReward[i] = in.readInt();
            enemySpeed[i] = in.readByte();
            enemyAlive[i] = in.readBoolean();
            enemyLife[i] = getTowerRange(cellValues[i], cellLimits[i]);
            enemyFrame[i] = getUpgradeCost(cellValues[i], cellLimits[i]);
            enemyScreenX[i] = getTowerDamage(cellValues[i], cellLimits[i]);
            enemyTrack[i] = getTowerPriority(cellValues[i]);
            enemyDistance[i] = getSellPrice(cellValues[i], cellLimits[i]);
            enemyLane[i] = getTowerSlot(cellValues[i]);
            assignTowerSprite(i);
            copyTowerStats(i);
            activeSlots[i] = i;
            insertSorted(i);
         }
      }

      for(int i = 0; i < cameraX; ++i) {
         for(int j = 0; j < cameraY; ++j) {
            levelData[i][j] = in.readByte();
         }
      }

      bonusCount = in.readInt();
      mapIndex = in.readInt();
      dropChance = netBalance();
   }

   private void loadGame() {
      try {
         recordStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] data = recordStore.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         this.readState(in);
         recordStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      } finally {
         if(recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }

      }

   }

   private static boolean hasSavedGame() {
      boolean hasRecords;
      try {
         recordStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
         hasRecords = enumeration.numRecords() > 0;
         recordStore.closeRecordStore();
         recordStore = null;
         System.gc();
      } catch (Exception ex) {
         hasRecords = false;
      }

      if(recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

      recordStore = null;
      System.gc();
      return hasRecords;
   }

   private void clearScores() {
      this.items.removeAllElements();
      this.messages.removeAllElements();
   }

   private void resetScores() {
      this.clearScores();
      this.addScore("player", 1000);
      this.addScore("player", 5000);
      this.addScore("player", 10000);
      this.addScore("player", 15000);
      this.addScore("player", 20000);
      sortScores(this.messages, this.items);
   }

   private void addScore(String text, int points) {
      this.items.addElement(text);
      this.messages.addElement(new Integer(points));
   }

   private static void swapEntries(Vector points, Vector names, int index, int index2) {
      Integer first = (Integer)points.elementAt(index);
      Integer second = (Integer)points.elementAt(index2);
      String firstName = (String)names.elementAt(index);
      String secondName = (String)names.elementAt(index2);
      Integer firstCopy = new Integer(first.intValue());
      String firstNameCopy = new String(firstName);
      points.setElementAt(second, index);
      names.setElementAt(secondName, index);
      points.setElementAt(firstCopy, index2);
      names.setElementAt(firstNameCopy, index2);
      System.gc();
   }

   private void sortScores(Vector points, Vector names) {
      for(int i = 0; i < points.size() - 1; ++i) {
         for(int j = i + 1; j < points.size(); ++j) {
            Integer first = (Integer)points.elementAt(i);
            Integer second = (Integer)points.elementAt(j);
            if(second.intValue() > first.intValue()) {
               swapEntries(points, names, i, j);
            }
         }
      }

      if(points.size() > 5) {
         do {
            points.removeElementAt(5);
            names.removeElementAt(5);
         } while(points.size() > 5);
      }

   }

   private void loadScores() {
      RecordStore rs = null;
      ByteArrayInputStream bis = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore("B", false);
         if(rs.getNumRecords() > 0) {
            this.clearScores();

            try {
               RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);

               do {
                  int id = enumeration.nextRecordId();
                  byte[] record = rs.getRecord(id);
                  bis = new ByteArrayInputStream(record);
                  dis = new DataInputStream(bis);
                  dis.reset();
                  String text = dis.readUTF();
                  int score = dis.readInt();
                  this.addScore(text, score);
                  bis = null;
                  dis = null;
               } while(enumeration.hasNextElement());

               System.gc();
               sortScores(this.messages, this.items);
            } catch (RecordStoreNotOpenException ex) {
               ;
            }
         }
      } catch (IOException ignored) {
         ;
      } catch (RecordStoreException ignored) {
         ;
      } finally {
         if(dis != null) {
            try {
               dis.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(bis != null) {
            try {
               bis.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(rs != null) {
            try {
               rs.closeRecordStore();
            } catch (RecordStoreException ignored) {
               ;
            }
         }

      }

   }

   private static void collectGarbage() {
      System.gc();
   }

   private static Image loadImage(String path) {
      Image img = null;
      collectGarbage();

      try {
         img = Image.createImage(path);
      } catch (Throwable ignored) {
         ;
      }

      collectGarbage();
      return img;
   }

   private static Sprite createSprite(Image spriteFrames, int splitSizeX, int splitSizeY) {
      Sprite dez = null;

      try {
         int frameWidth = spriteFrames.getWidth() / splitSizeX;
         int frameHeight = spriteFrames.getHeight() / splitSizeY;
         dez = new Sprite(spriteFrames, frameWidth, frameHeight);
      } catch (Exception ignored) {
         ;
      }

      return dez;
   }

   private boolean readResource(String path) {
      boolean dismiss = false;
      textBuffer.setLength(0);

      try {
         InputStream istream = this.getClass().getResourceAsStream(path);

         InputStreamReader reader = new InputStreamReader(istream);
         for(int ch = reader.read(); ch != -1; ch = reader.read()) {
            textBuffer.append((char)ch);
         }

         dismiss = true;
         collectGarbage();
      } catch (Exception ignored) {
         ;
      }

      String text = decodeUtf8(textBuffer.toString().getBytes());
      textBuffer.setLength(0);
      textBuffer.append(text);
      collectGarbage();
      return dismiss;
   }

}
