import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas implements Runnable {
   public int lastKey;
   public int pendingKey = 0;
   public String playerName;
   public boolean dirty = false;
   public int playTimeSec;
   public int level2;
   public int cursorRow = 0;
   public int subState = 0;
   public short heroHp;
   public short heroMp;
   public int[] itemCounts;
   public short[][] itemCounts2;
   public boolean running = false;
   public static int screenWidth;
   public static int screenHeight;
   public int charsPerLine;
   public Image arrowImage;
   public int index;
   public int column;
   public short atkStat;
   public Image dialogImage;
   public Image backgroundImage;
   public Image blankImage;
   public short[][] unitStats;
   public int level;
   public short goldReward;
   public byte[] flagBytes;

   public final void keyPressed(int paramInt) {
      this.pendingKey = paramInt;
      switch(this.getGameAction(paramInt)) {
      // UP, LEFT, RIGHT, DOWN and FIRE are mapped to fixed codes so number keys and arrows act the
      // same.
      case 1:
         this.pendingKey = -1;
         break;
      case 2:
         this.pendingKey = -3;
         break;
      case 5:
         this.pendingKey = -4;
         break;
      case 6:
         this.pendingKey = -2;
         break;
      case 8:
         this.pendingKey = '5';
         return;
      default:
         // soft keys are swapped while running is set
         switch(paramInt) {
         case -22:
         case -7:
         case 22:
            this.pendingKey = this.running ? -6 : -7;
            return;
         case -21:
         case -6:
         case 21:
            this.pendingKey = this.running ? -7 : -6;
            return;
         case -20:
         case -5:
         case 20:
            this.pendingKey = -5;
         default:
         }
      }

   }

   public final void keyReleased(int paramInt) {
      switch(this.getGameAction(paramInt)) {
      case 1:
         paramInt = -1;
         break;
      case 2:
         paramInt = -3;
         break;
      case 5:
         paramInt = -4;
         break;
      case 6:
         paramInt = -2;
      }

      // Releasing a direction while cursorRow is 2, subState is 0 and no dialog is open sets 8888.
      // adjustScroll also leaves this value after using a key.
      if (this.cursorRow == 2 && this.subState == 0 && !this.dirty) {
         switch(paramInt) {
         case -4:
         case -3:
         case -2:
         case -1:
            this.pendingKey = 8888;
         default:
         }
      }
   }

   private void adjustScroll() {
      // Down, '5' and -6 page forward. Up pages back but not below 0. The upper bound is reset in
      // drawDialog.
      switch(this.pendingKey) {
      case -6:
      case -2:
      case '5':
         ++this.playTimeSec;
      default:
         break;
      case -1:
         if (this.playTimeSec > 0) {
            --this.playTimeSec;
         }
      }

      this.pendingKey = 8888;
   }

   private void drawDialog(Graphics g2) {
      g2.setClip(0, 0, screenWidth, screenHeight);
      g2.setColor(8629710);
      g2.drawRoundRect(7, 155, 131, 41, 20, 20);
      g2.setColor(255, 255, 231);
      g2.fillRoundRect(7, 155, 131, 41, 20, 20);
      if (this.lastKey >= 0 && this.lastKey <= 11) {
         g2.setClip(15, 86, 65, 70);
         // arrowImage is a strip of 65-pixel frames. The 65x70 clip shows frame lastKey (0..11).
         // For frame 3 the image is drawn at x = 15 - 195 = -180, so its pixels 195..259 show.
         // Anchor 20 is TOP|LEFT.
         g2.drawImage(this.arrowImage, 15 - this.lastKey * 65, 86, 20);
      }

      this.charsPerLine = 7;
      g2.setClip(0, 0, screenWidth, screenHeight);
      int line = 0;
      int col = 0;
      int start = 0;
      g2.setColor(6957344);

      // skip the lines already scrolled past (two lines per page)
      int pos;
      // With playTimeSec 1 and 7 chars per line and no newlines, the loop stops at pos 14, after
      // two full lines.
      for(pos = start; pos < this.playerName.length(); ++pos) {
         if (line / 2 >= this.playTimeSec) {
            break;
         }

         ++col;
         if (col >= this.charsPerLine || this.playerName.charAt(pos) == '\n') {
            ++line;
            col = 0;
         }
      }

      if (pos < this.playerName.length()) {
         if (this.lastKey >= 0) {
            drawWrappedText(g2, this.playerName, 17, 159, pos, 2, this.charsPerLine);
         } else {
            drawWrappedText(g2, this.playerName, 17, 159, pos, 2, this.charsPerLine);
         }
      } else {
         // Paging past the end of the text clears it and closes the dialog.
         this.playTimeSec = 0;
         this.playerName = "";
         this.dirty = false;
      }

   }

   private static void drawWrappedText(Graphics g, String text, int x, int y, int start, int maxLines, int lineLength) {
      String lineText = "";
      int lineCount = 0;
      int col = 0;

      for(int pos = start; pos < text.length(); ++pos) {
         if (lineCount >= maxLines) {
            break;
         }

         // A newline or '&' takes a column but is never drawn.
         if (text.charAt(pos) != '\n' && text.charAt(pos) != '&') {
            lineText = String.valueOf((new StringBuffer(String.valueOf(lineText))).append(text.charAt(pos)));
         }

         ++col;
         // The last character always flushes a partial line. Lines are 18 pixels apart.
         if (col >= lineLength || text.charAt(pos) == '\n' || pos >= text.length() - 1) {
            g.drawString(lineText, x, y + 18 * lineCount, 0);
            ++lineCount;
            col = 0;
            lineText = "";
         }

         // '&' is a hidden marker that restarts the column count
         if (text.charAt(pos) == '&') {
            col = 0;
         }
      }

   }

   private boolean saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(this.level);
         // writeByte keeps only the low 8 bits and readByte sign-extends, so level, heroHp and
         // heroMp round-trip only within -128..127.
         out.writeByte(this.heroHp);
         out.writeByte(this.heroMp);

         // Field order here must match loadProgress exactly, since the record has no tags. Both
         // loops also leave the index and column fields changed.
         for(this.index = 0; this.index < this.unitStats.length; ++this.index) {
            // Every row is assumed to be as wide as row 0, and itemCounts needs at least
            // unitStats.length entries.
            for(this.column = 0; this.column < this.unitStats[0].length; ++this.column) {
               out.writeShort(this.unitStats[this.index][this.column]);
            }

            out.writeInt(this.itemCounts[this.index]);
         }

         // entries after index 45 carry a second value
         for(this.index = 0; this.index < this.itemCounts2.length; ++this.index) {
            out.writeShort(this.itemCounts2[this.index][0]);
            if (this.index > 45) {
               out.writeShort(this.itemCounts2[this.index][1]);
            }
         }

         for(this.index = 0; this.index < this.flagBytes.length; ++this.index) {
            out.writeByte(this.flagBytes[this.index]);
         }

         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         RecordStore store;
         if ((store = RecordStore.openRecordStore("sunx_zsf", true)).getNumRecords() <= 0) {
            store.addRecord(data, 0, data.length);
         } else {
            // The data lives only in record 1. The first addRecord in a new store gets id 1, so
            // later saves overwrite it.
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private byte loadProgress() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("sunx_zsf", true)).getNumRecords() <= 0) {
            store.closeRecordStore();
            this.playerName = "";
            this.appendText("\u6ca1\u6709\u8fdb\u5ea6", -1);
            return 0;
         } else {
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.level = in.readByte();
            this.heroHp = in.readByte();
            this.heroMp = in.readByte();

            for(this.index = 0; this.index < this.unitStats.length; ++this.index) {
               for(this.column = 0; this.column < this.unitStats[0].length; ++this.column) {
                  this.unitStats[this.index][this.column] = in.readShort();
               }

               this.itemCounts[this.index] = in.readInt();
            }

            // From index 46 on, each entry reads two shorts, mirroring the writer.
            for(this.index = 0; this.index < this.itemCounts2.length; ++this.index) {
               this.itemCounts2[this.index][0] = in.readShort();
               if (this.index > 45) {
                  this.itemCounts2[this.index][1] = in.readShort();
               }
            }

            for(this.index = 0; this.index < this.flagBytes.length; ++this.index) {
               this.flagBytes[this.index] = in.readByte();
            }

            in.close();
            bytes.close();
            System.gc();
            this.goldReward = 0;
            this.loadMap(this.level);
            return 1;
         }
      } catch (Exception e) {
         // Any read error returns 1, the same as a successful load.
         return 1;
      }
   }
}
