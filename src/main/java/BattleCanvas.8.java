import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the battle and map views. Fields such as index, column, aliveCount and frameIndex
 * serve as shared loop counters across methods. A loop on one of them must not call another method
 * that reuses the same field.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    
    // === 屏幕參數 ===
    public static int screenWidth, screenHeight;
    public static int tileSize;
    public static int mapOffsetY;
    public static int cursorCol;
    public static int cursorRow2;
    private static Font menuFont;

    // === 圖片資源 ===
    public Image backgroundImage;       // 地圖圖塊 (picmap.png / picmap2.png)
    public Image enemyImage;
    public Image partyImage;
    public Image heroImage;
    public Image bigImage;              // NPC 圖 (npc.png / npc2.png)
    public Image frameImage;
    public Image bannerImage;
    public Image backgroundImage2;
    public Image cursorImage;
    public Image boxImage;
    public Image hudSheet;
    public Image overlayImage;
    /**
     * Working counters reused by the loops and loaders below. They hold only per-call values.
     */
    public int index, column, aliveCount, actorIndex, level2;

    // === 遊戲狀態 ===
    public boolean running = false;
    public int cursorRow = 0;
    public int subState = 0;   // 子狀態
    public boolean dirty = false;
    public int pendingKey = 0;
    public int level;                   // 目前地圖
    public byte bgmId = 0;
    public byte gridCols = 0;
    public byte[][] collisionGrid;
    public byte[][] collisionData;
    public short mapWidth = 0, mapHeight = 0;  // 地圖尺寸
    public byte[][] floorMap = null;    // 地板
    public byte[][] cellFlags = null;   // 旗標
    public byte[][] objectGrid = null;  // 物件
    public byte[] candidates = new byte[5];
    public byte direction;
    public short animTick = 0;
    public byte candidateCount;
    public int tilesPerRow;             // 圖塊集每列圖塊數
    
    public Entity[] entities = null;          // 實體
    public byte skillIndex = 0;                // 實體數量
    public int[][] enemyFrames;         // 敵方圖框
    public int[][] animationFrames;     // 敵方附加圖框
    public byte[][] dropTable;
    public int[][] enemyAttributes;      // 我方圖框
    public int[][] iconFrameExtras; // 我方附加圖框
    public short heroX, heroY;
    public byte attackBonus, defenseBonus, agilityBonus;
    public byte animFrame, animVariant;
    public short[][] unitStats;         // [2]=HP [3]=MP [4]=最大HP [5]=最大MP
    public short[][] itemCounts2;
    public int cameraX, cameraY;
    public short cellCol, cellRow, drawX, drawY;
    public int damageNumber, frameRow;
    public short startCol, startRow, endCol, endRow;
    public short originX, originY;
    public short actingSlot;              // 當前行動角色
    public byte[][] actorSlots;
    public byte menuLayer;
    public short[][] slotPositions;     // 戰鬥單位位置
    public byte animStep, fontSize;
    public int actingSprite;
    public byte actionDone;
    public Image endingImage;
    public int animCycle, frameIndex;
    public byte menuOption;
    public String[] battleMenuItems;    // 選單項目
    public String[] altMenuLabels;      // 替代選單標籤
    public int battleResult2;
    public int fleeChance;
    public int animOffset;
    public short goldReward;
    public byte[] cellBuffer;           // 地圖格臨時緩存 [0][1][2]
    public Image[] enemyPhotos;         // 敵方肖像×9 (30/40/50/60/70/80/90/100/110.png)
    public String playerName;
    public int playTimeSec;
    public int lastKey;

    /**
     * Records a party member's choice and moves to the next living slot. A slot counts as out when
     * unitStats[slot][0] or its HP is 0 or less. A negative actorSlot records nothing and starts
     * the search at slot 0. When no living slot remains among 0-2, input ends with subState 5,
     * actingSlot 0 and the action animation state reset.
     */
    private void advanceBattleTurn(byte actorSlot, byte actionInput, byte turnParam) {
        if (actorSlot >= 0) {
            subState = 1;
            actorSlots[actorSlot][0] = turnParam;
            actorSlots[actorSlot][1] = actionInput;
        } else {
            actorSlot = -1;
        }
        byte next;
        for (next = actorSlot; (next = (byte) (next + 1)) < 3 && (unitStats[next][0] <= 0 || unitStats[next][2] <= 0);) {
        }
        actingSlot = next;
        if (actingSlot >= 3) {
            actingSlot = 0;
            subState = 5;
            menuLayer = 0;
            animStep = 0;
            fontSize = -1;
            actionDone = 0;
        }
        // An actionInput from 0 to 19 takes one from itemCounts2[actionInput][0], even when
        // actorSlot is negative.
        if (actionInput >= 0 && actionInput < 20) {
            itemCounts2[actionInput][0]--;
        }
    }

    /**
     * Draws bars only for slot 0, above its slot position: HP 62 px up and MP 55 px up. Each bar
     * is 30 px wide and filled in proportion, so 50 of 100 HP fills 15 px.
     */
    private void drawHpBars(Graphics graphics) {
        if (actingSlot == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            short hp = unitStats[this.actingSlot][2];
            // The outline uses whatever color is current, so the MP outline takes the HP fill
            // color set below.
            graphics.drawRoundRect(this.slotPositions[this.actingSlot][0], this.slotPositions[this.actingSlot][1] - 35 - 20 - 7, 30, 6, 8, 3);
            graphics.setColor(10027059);
            graphics.fillRoundRect(this.slotPositions[this.actingSlot][0], this.slotPositions[this.actingSlot][1] - 35 - 20 - 7, 30 * hp / unitStats[this.actingSlot][4], 6, 8, 3);
            short mp = unitStats[this.actingSlot][3];
            graphics.drawRoundRect(this.slotPositions[this.actingSlot][0], this.slotPositions[this.actingSlot][1] - 35 - 20, 30, 6, 8, 3);
            graphics.setColor(153);
            graphics.fillRoundRect(this.slotPositions[this.actingSlot][0], this.slotPositions[this.actingSlot][1] - 35 - 20, 30 * mp / unitStats[this.actingSlot][5], 6, 8, 3);
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.backgroundImage2, 0, 0, 20);
        // The ending image covers the background only when slot 0's recorded action is 24,
        // subState is 5 and actorIndex is 0.
        if (this.actorSlots[0][1] == 24 && this.subState == 5 && this.actorIndex == 0) {
            graphics.drawImage(endingImage, 0, 0, 20);
        }
    }

    /**
     * Slots 0-2 are party members drawn from partyImage, and higher slots are enemies. Party
     * shadow width comes from dropTable[row][0], except slot 2 on row 2, which uses row 1's size.
     * Enemy shadow width comes from spriteSizes.
     */
    private void drawUnitSlot(Graphics graphics, int x, int y, int slot, int row, int unitIndex, int extra) {
        int unused = 0;
        byte b1;
        byte[][] sizes;
        int sizeRow;
        if (slot < 3) {
            b1 = dropTable[row][0];
            if (slot == 2 && row == 2) {
                sizes = dropTable;
                sizeRow = 1;
                b1 = sizes[sizeRow][0];
            }
        } else {
            sizes = spriteSizes;
            sizeRow = slot;
            b1 = sizes[sizeRow][0];
        }
        Graphics graphics1;
        int gx;
        int gy;
        // Slot 3's shadow sits 7 px lower than the others.
        if (slot == 3) {
            graphics1 = graphics;
            gx = x;
            gy = y + 7;
        } else {
            graphics1 = graphics;
            gx = x;
            gy = y;
        }
        drawStatusDot(graphics1, gx, gy, slot, extra, b1);
        if (slot < 3) {
            // A party member at 0 HP shows frame set 9 unless extra is -1. Otherwise party frames
            // are indexed row*3+slot.
            if (unitStats[slot][2] <= 0 && extra != -1) {
                drawSpriteFrames(graphics, partyImage, enemyAttributes[9], null, x, y);
            } else {
                drawSpriteFrames(graphics, partyImage, enemyAttributes[row * 3 + slot], iconFrameExtras[row * 3 + slot], x, y);
            }
        } else if (row <= 0) {
            drawSpriteFrames(graphics, enemyImage, enemyFrames[slot], animationFrames[slot], x, y);
        } else if (row > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(enemyPhotos[actingSprite - 3], x - 4, y + 2, 36);
        }
        // Resetting the clip keeps later drawing from being cut to the last frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // 每 6 個值一組: 繪製偏移 x,y 與裁切 x,y,w,h
    private void drawSpriteFrames(Graphics graphics, Image image, int[] frames, int[] extraFrames, int x, int y) {
        // Each group sets a clip and draws the whole sheet offset, so only the clipped part shows.
        // A trailing group shorter than 6 values is ignored.
        if (frames != null) {
            BattleCanvas self = this;
            int i2 = 0;
            while (true) {
                self.frameIndex = i2;
                if (this.frameIndex + 6 > frames.length) {
                    break;
                }
                graphics.setClip(x + frames[this.frameIndex + 2], y + frames[this.frameIndex + 3], frames[this.frameIndex + 4], frames[this.frameIndex + 5]);
                graphics.drawImage(image, x + frames[this.frameIndex], y + frames[this.frameIndex + 1], 20);
                self = this;
                i2 = self.frameIndex + 6;
            }
        }
        if (extraFrames != null) {
            BattleCanvas self = this;
            int i2 = 0;
            while (true) {
                self.frameIndex = i2;
                if (this.frameIndex + 6 > extraFrames.length) {
                    return;
                }
                // Extra frames shift down by animCycle/3 px, so animCycle 8 moves them 2 px.
                graphics.setClip(x + extraFrames[this.frameIndex + 2], y + extraFrames[this.frameIndex + 3] + animCycle / 3, extraFrames[this.frameIndex + 4], extraFrames[this.frameIndex + 5]);
                graphics.drawImage(image, x + extraFrames[this.frameIndex], y + extraFrames[this.frameIndex + 1] + animCycle / 3, 20);
                self = this;
                i2 = self.frameIndex + 6;
            }
        }
    }

    /**
     * Draws a shadow ellipse size wide and 7 tall, with a ring 10 px wider and 13 tall behind it
     * when status is above 0. Status 1 is yellow, 2 is orange and 3 is light blue. Status 4 draws
     * nothing, and any other positive value draws the ring in the color already set.
     */
    private static void drawStatusDot(Graphics graphics, int x, int y, int slot, int status, int size) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (status) {
            case 1:
                graphics.setColor(16776960);
                break;
            case 2:
                graphics.setColor(255, 90, 0);
                break;
            case 3:
                graphics.setColor(100, 180, 255);
                break;
            case 4:
                return;
            default:
                break;
        }
        if (status > 0) {
            graphics.fillArc(x - 5, y - 4, size + 10, 13, 0, 360);
        }
        // The shadow is drawn last so it sits on top of the ring.
        graphics.setColor(0);
        graphics.fillArc(x, y, size, 7, 0, 360);
    }

    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Items are centred vertically, each one menu font height plus 3 px tall.
        int top = (screenHeight - battleMenuItems.length * (menuFont.getHeight() + 3)) >> 1;
        // Both panels take their width from item 0 and their height from a fixed 4 rows, whatever
        // battleMenuItems.length is.
        drawPanel(graphics, ((screenWidth - menuFont.stringWidth(battleMenuItems[0])) >> 1) - 14, top - 6, menuFont.stringWidth(battleMenuItems[0]) + 25,
                4 * (menuFont.getHeight() + 3) + 3 + 6, 10725210, true);
        drawPanel(graphics, ((screenWidth - menuFont.stringWidth(battleMenuItems[0])) >> 1) - 11, top - 3, menuFont.stringWidth(battleMenuItems[0]) + 19,
                4 * (menuFont.getHeight() + 3) + 3, 10725210, true);
        BattleCanvas self = this;
        int i1 = 0;
        while (true) {
            self.index = i1;
            if (this.index >= battleMenuItems.length) {
                return;
            }
            graphics.setColor(7039812);
            if (this.index == menuOption) {
                graphics.setColor(255, 255, 231);
            }
            label:
            {
                Graphics graphics1;
                String[] labels;
                // For actingSlot 1 the labels come from altMenuLabels and row 3 stays blank. The x
                // position is still centred on the battleMenuItems width.
                if (actingSlot == 1) {
                    if (this.index == 3) {
                        break label;
                    }
                    graphics1 = graphics;
                    labels = altMenuLabels;
                } else {
                    graphics1 = graphics;
                    labels = battleMenuItems;
                }
                graphics1.drawString(labels[this.index], (screenWidth - menuFont.stringWidth(battleMenuItems[this.index])) >> 1, top + this.index * (menuFont.getHeight() + 3), 20);
            }
            self = this;
            i1 = self.index + 1;
        }
    }

    /**
     * Returns the last active entity whose type and x,y match, or -1. skillIndex is the loop
     * bound, and null slots are skipped.
     */
    private byte findTriggerIndex(int type, int x, int y) {
        byte found = -1;
        BattleCanvas self = this;
        int i3 = 0;
        while (true) {
            self.index = i3;
            if (this.index >= skillIndex) {
                return found;
            }
            if (entities[this.index] != null && entities[this.index].type == type && entities[this.index].x == x && entities[this.index].y == y && entities[this.index].isActive(this)) {
                found = (byte) this.index;
            }
            self = this;
            i3 = self.index + 1;
        }
    }

    /**
     * Anything outside the map is blocked. Inside the map, only flag 1 blocks.
     */
    private boolean isWalkable(int x, int y) {
        if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
            if (cellFlags[x][y] == 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void drawVisibleTiles(Graphics graphics) {
        // The hero sits one cell in from the view start at 16 px per cell, with y lifted 17 px so
        // the 36 px tall sprite stands on its tile. heroX 6 with startCol 2 gives x 48.
        this.battleResult2 = (heroX - startCol - 1) << 4;
        fleeChance = ((heroY - startRow - 1) << 4) - 17;
        // resolveMoveState 0 adds attackBonus to x, and 2 adds defenseBonus to y, as pixel
        // offsets.
        if (resolveMoveState() == 0) {
            this.battleResult2 += attackBonus;
        }
        if (resolveMoveState() == 2) {
            fleeChance += defenseBonus;
        }
        graphics.setClip(this.battleResult2, fleeChance, 16, 36);
        // Each animFrame spans three 16 px columns, so frame 2 starts 48 px in.
        animOffset = (animFrame - 1) * 16 * 3;
        label:
        {
            Graphics graphics1;
            Image img;
            int px;
            int ox;
            // agilityBonus 1 picks the column by animFrame alone. Value 2 also offsets by
            // animVariant, where variants 0 and 2 share the first column. Any other value draws no
            // hero.
            switch (agilityBonus) {
                case 1:
                    graphics1 = graphics;
                    img = heroImage;
                    px = this.battleResult2;
                    ox = animOffset;
                    break;
                case 2:
                    switch (animVariant) {
                        case 0:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.battleResult2 - this.animOffset;
                            ox = 0;
                            break;
                        case 1:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.battleResult2 - this.animOffset;
                            ox = 16;
                            break;
                        case 2:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.battleResult2 - this.animOffset;
                            ox = 0;
                            break;
                        case 3:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.battleResult2 - this.animOffset;
                            ox = 32;
                            break;
                        default:
                            break label;
                    }
                    break;
                default:
                    break label;
            }
            graphics1.drawImage(img, px - ox, this.fleeChance, 20);
        }
        // The hero is drawn before this pass, so object tiles on flag-2 cells cover it.
        this.drawX = this.originX;
        this.drawY = this.originY;
        BattleCanvas self = this;
        short row0 = this.startRow;
        while (true) {
            self.cellRow = row0;
            if (this.cellRow >= this.endRow) {
                return;
            }
            BattleCanvas self1 = this;
            short col0 = this.startCol;
            while (true) {
                self1.cellCol = col0;
                if (this.cellCol >= this.endCol) {
                    this.drawX = this.originX;
                    this.drawY += 16;
                    self = this;
                    row0 = (short) (self.cellRow + 1);
                    break;
                }
                BattleCanvas self2;
                // Cells outside the map draw nothing but still advance drawX, which keeps the
                // columns aligned.
                if (this.cellCol >= 0 && this.cellRow >= 0 && this.cellCol < this.mapWidth && this.cellRow < this.mapHeight) {
                    graphics.setClip(this.drawX, this.drawY, 16, 16);
                    // Only cells with an object id of 0 or more and flag 2 draw here. The id
                    // splits by tilesPerRow: 19 with 8 per row is row 2, column 3, drawn with the
                    // sheet shifted 48 px left and 32 px up.
                    if (objectGrid[this.cellCol][this.cellRow] >= 0 && cellFlags[this.cellCol][this.cellRow] == 2) {
                        frameRow = objectGrid[this.cellCol][this.cellRow] / tilesPerRow;
                        damageNumber = objectGrid[this.cellCol][this.cellRow] - frameRow * tilesPerRow;
                        graphics.drawImage(bigImage, this.drawX - (damageNumber << 4), this.drawY - (frameRow << 4), 20);
                    }
                    self2 = this;
                } else {
                    self2 = this;
                }
                self2.drawX += 16;
                self1 = this;
                col0 = (short) (self1.cellCol + 1);
            }
        }
    }

    /**
     * Drops map images, layers, entities and the nine enemy photos so gc can reclaim them.
     * Collision grids and the hero and party images are kept.
     */
    public final void releaseResources() {
        backgroundImage = null;
        bigImage = null;
        floorMap = null;
        cellFlags = null;
        objectGrid = null;
        drawX = 0;
        drawY = 0;
        enemyImage = null;
        entities = null;
        for (int i = 0; i < 9; i++) {
            enemyPhotos[i] = null;
        }
        System.gc();
    }

    public final void loadMap(int mapId) {
        // Map 12 loads nothing and only sets subState 99, ahead of the two-call cycle.
        if (mapId == 12) {
            subState = 99;
            return;
        }
        // Loading takes two calls. The first call, with goldReward at 0, only frees resources,
        // records level, sets subState 3 and arms goldReward. The second call does the real load
        // and clears goldReward at the end, so the next map starts the cycle again.
        if (goldReward == 0) {
            releaseResources();
            level = mapId;
            cursorRow = 2;
            subState = 3;
            goldReward = 1;
            return;
        }
        if (backgroundImage == null) {
            try {
                // Maps 4, 10 and 11 use the second tile and NPC sheets, and every other id uses
                // the first pair. The sheets load only while backgroundImage is null, as after
                // releaseResources.
                if (mapId != 4 && mapId != 10 && mapId != 11) {
                    backgroundImage = Image.createImage("/picmap.png");
                    bigImage = Image.createImage("/npc.png");
                } else {
                    backgroundImage = Image.createImage("/picmap2.png");
                    bigImage = Image.createImage("/npc2.png");
                }
            } catch (Exception ex) {
            }
            // Tiles are 16 px, so a 128 px wide sheet gives 8 tiles per row. objectGrid ids index
            // the sheet row by row.
            tilesPerRow = backgroundImage.getWidth() / 16;
        }
        Object unusedA = null;
        Object unusedB = null;
        // Any read failure, including a missing file, ends the load silently and keeps the grids
        // and entities filled as far as reading got.
        try {
            // Ids below 10 get a zero pad, so 7 reads "map07.dat" and 12 reads "map12.dat". The
            // name has no leading slash, so it resolves relative to the package of the midlet's
            // class.
            String name = (mapId < 10 ? new StringBuffer("map0") : new StringBuffer("map")).append(mapId).append(".dat").toString();
            InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream(name);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            mapWidth = stream.readByte();
            // Sizes are stored as unsigned bytes, so -56 becomes 200 and each side ranges from 0
            // to 255.
            if (mapWidth < 0) {
                mapWidth = (short) (256 + mapWidth);
            }
            mapHeight = stream.readByte();
            if (mapHeight < 0) {
                mapHeight = (short) (256 + mapHeight);
            }
            // All three layers are indexed [x][y]. The loop below fills them one column at a time,
            // with x outer and y inner.
            floorMap = new byte[mapWidth][mapHeight];
            cellFlags = new byte[mapWidth][mapHeight];
            objectGrid = new byte[mapWidth][mapHeight];
            short runLength = 0;
            BattleCanvas self = this;
            int i1 = 0;
            while (true) {
                self.index = i1;
                if (this.index >= mapWidth) {
                    // The header follows the grid: a candidate count, animTick in tens (a byte of
                    // 3 gives 30), then five candidate bytes.
                    candidateCount = stream.readByte();
                    animTick = (short) (stream.readByte() * 10);
                    this.index = 0;
                    direction = 0;
                    while (this.index < 5) {
                        candidates[this.index] = stream.readByte();
                        // direction counts how many of the five candidates are 3 or more. Enemy
                        // images load below only when it is above zero.
                        if (candidates[this.index] >= 3) {
                            direction++;
                        }
                        this.index++;
                    }
                    skillIndex = stream.readByte();
                    entities = new Entity[skillIndex];
                    BattleCanvas self1 = this;
                    int i2 = 0;
                    entityLoop:
                    while (true) {
                        self1.index = i2;
                        if (this.index >= skillIndex) {
                            stream.close();
                            break;
                        }
                        Entity entity;
                        (entity = new Entity()).y = stream.readByte();
                        entity.id = stream.readInt();
                        entity.type = stream.readInt();
                        entity.x = stream.readInt();
                        aliveCount = stream.readByte();
                        entity.points = new short[aliveCount][2];
                        BattleCanvas self2 = this;
                        int i3 = 0;
                        while (true) {
                            self2.column = i3;
                            if (column >= aliveCount) {
                                aliveCount = stream.readByte();
                                entity.steps = new short[aliveCount][2];
                                BattleCanvas self3 = this;
                                int i4 = 0;
                                while (true) {
                                    self3.column = i4;
                                    if (column >= aliveCount) {
                                        aliveCount = stream.readByte();
                                        entity.texts = new String[aliveCount];
                                        entity.textFlags = new byte[aliveCount];
                                        BattleCanvas self4 = this;
                                        int i5 = 0;
                                        while (true) {
                                            self4.column = i5;
                                            if (column >= aliveCount) {
                                                aliveCount = stream.readByte();
                                                entity.pairKeys = new short[aliveCount];
                                                entity.pairValues = new short[aliveCount];
                                                BattleCanvas self5 = this;
                                                int i6 = 0;
                                                while (true) {
                                                    self5.column = i6;
                                                    if (column >= aliveCount) {
                                                        aliveCount = stream.readByte();
                                                        entity.events = new byte[aliveCount][5];
                                                        BattleCanvas self6 = this;
                                                        int i7 = 0;
                                                        while (true) {
                                                            self6.column = i7;
                                                            if (column >= aliveCount) {
                                                                entity.setStart(stream.readInt(), stream.readInt(), stream.readInt());
                                                                aliveCount = stream.readByte();
                                                                if (aliveCount == 1) {
                                                                    entity.setTarget(stream.readInt(), stream.readInt(), stream.readInt());
                                                                }
                                                                entity.tag = stream.readInt();
                                                                // init runs only after the whole record is read, so
                                                                // it sees every field.
                                                                entity.init(this);
                                                                entities[this.index] = entity;
                                                                self1 = this;
                                                                i2 = self1.index + 1;
                                                                continue entityLoop;
                                                            }
                                                            entity.addEvent(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
                                                            self6 = this;
                                                            i7 = self6.column + 1;
                                                        }
                                                    }
                                                    entity.addPair(stream.readInt(), stream.readInt());
                                                    self5 = this;
                                                    i6 = self5.column + 1;
                                                }
                                            }
                                            // Each text is an int byte length, that many UTF-8
                                            // bytes, then an int handed to addText with the
                                            // string.
                                            level2 = stream.readInt();
                                            byte[] bytes = new byte[level2];
                                            stream.read(bytes, 0, level2);
                                            entity.addText(new String(bytes, "UTF-8"), stream.readInt());
                                            self4 = this;
                                            i5 = self4.column + 1;
                                        }
                                    }
                                    entity.addStep(stream.readInt(), stream.readInt());
                                    self3 = this;
                                    i4 = self3.column + 1;
                                }
                            }
                            entity.addPoint(stream.readInt(), stream.readInt());
                            self2 = this;
                            i3 = self2.column + 1;
                        }
                    }
                    break;
                }
                BattleCanvas self1 = this;
                int i2 = 0;
                while (true) {
                    self1.column = i2;
                    if (this.column >= mapHeight) {
                        self = this;
                        i1 = self.index + 1;
                        break;
                    }
                    // -2 表示沿用上一格，後接重複次數
                    if (runLength > 0) {
                        runLength--;
                    } else {
                        byte readByte;
                        if ((readByte = stream.readByte()) == -2) {
                            short readShort;
                            // A count of 0 or 1 gives runLength -1 or 0, so only this one cell
                            // repeats.
                            runLength = (short) ((readShort = stream.readShort()) - 1);
                        } else {
                            cellBuffer[0] = readByte;
                            cellBuffer[1] = stream.readByte();
                            cellBuffer[2] = stream.readByte();
                        }
                    }
                    floorMap[this.index][this.column] = cellBuffer[0];
                    cellFlags[this.index][this.column] = cellBuffer[1];
                    objectGrid[this.index][this.column] = cellBuffer[2];
                    self1 = this;
                    i2 = self1.column + 1;
                }
            }
        } catch (Exception ex) {
        }
        // candidates[0] picks the enemy set: below 4 is set 0, 4-5 is set 1, 6-7 is set 2, 8-9 is
        // set 3 and 10-11 is set 4. A value of 12 or more leaves index as the loops above left it.
        if (direction > 0) {
            if (candidates[0] < 4) {
                index = 0;
            } else if (candidates[0] < 6) {
                index = 1;
            } else if (candidates[0] < 8) {
                index = 2;
            } else if (candidates[0] < 10) {
                index = 3;
            } else if (candidates[0] < 12) {
                index = 4;
            }
            try {
                // The sheet path is the set number, so set 2 loads "/2.png".
                enemyImage = Image.createImage(new StringBuffer("/").append(index).append(".png").toString());
                Image[] photos;
                int pi;
                String path;
                // Photo slots per set: set 0 fills slot 0, set 1 fills 1-2, set 2 fills 3-4, set 3
                // fills 5-8 and set 4 fills 7-8. drawUnitSlot reads them as
                // enemyPhotos[actingSprite - 3].
                switch (index) {
                    case 0:
                        photos = enemyPhotos;
                        pi = 0;
                        path = "/30.png";
                        photos[pi] = Image.createImage(path);
                        break;
                    case 1:
                        enemyPhotos[1] = Image.createImage("/40.png");
                        photos = enemyPhotos;
                        pi = 2;
                        path = "/50.png";
                        photos[pi] = Image.createImage(path);
                        break;
                    case 2:
                        enemyPhotos[3] = Image.createImage("/60.png");
                        photos = enemyPhotos;
                        pi = 4;
                        path = "/70.png";
                        photos[pi] = Image.createImage(path);
                        break;
                    case 3:
                        enemyPhotos[5] = Image.createImage("/80.png");
                        enemyPhotos[6] = Image.createImage("/90.png");
                    // Case 3 has no break, so set 3 also loads the two set-4 photos.
                    case 4:
                        enemyPhotos[7] = Image.createImage("/100.png");
                        photos = enemyPhotos;
                        pi = 8;
                        path = "/110.png";
                        photos[pi] = Image.createImage(path);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                System.out.println("no enemy photo");
            }
        }
        switch (mapId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Every map id from 1 to 15 uses collision entry 1.
                loadCollisionGrid(1);
                break;
            default:
                break;
        }
        attackBonus = 0;
        defenseBonus = 0;
        agilityBonus = 1;
        animVariant = 0;
        pendingKey = 8888;
        // The hero starts cursorCol+1 columns in from the left edge of the view, so heroX 12 with
        // cursorCol 4 gives cameraX 7.
        cameraX = (heroX - cursorCol) - 1;
        cameraY = (heroY - cursorRow2) - 1;
        index = 0;
        // cameraX is clamped at -1, and index is reused as a flag recording that clamp.
        if (cameraX <= -1) {
            cameraX = -1;
            index = 1;
        }
        // If the view overruns the right edge, there are two cases. When it was already clamped
        // left, the map is narrower than the view and gets centred: tileSize 10 with mapWidth 8
        // gives -1 - 2 = -3. Otherwise the view is pinned so that cameraX is mapWidth - tileSize -
        // 1.
        if ((cameraX + tileSize) + 2 > mapWidth - 1) {
            BattleCanvas self;
            int cx;
            int offset;
            if (index == 1) {
                self = this;
                cx = self.cameraX;
                offset = ((tileSize + 2) - mapWidth) / 2;
            } else {
                self = this;
                cx = mapWidth;
                offset = tileSize + 1;
            }
            self.cameraX = cx - offset;
        }
        index = 0;
        if (cameraY <= -1) {
            cameraY = -1;
            index = 1;
        }
        // Rows follow the same rule with mapOffsetY in place of tileSize. The overrun test here
        // uses >=, so rows pin one cell sooner than columns.
        if ((cameraY + mapOffsetY) + 2 >= mapHeight - 1) {
            BattleCanvas self;
            int cy;
            int offset;
            if (index == 1) {
                self = this;
                cy = self.cameraY;
                offset = ((mapOffsetY + 2) - mapHeight) / 2;
            } else {
                self = this;
                cy = mapHeight;
                offset = mapOffsetY + 1;
            }
            self.cameraY = cy - offset;
        }
        System.gc();
        // Clearing goldReward here re-arms the two-call cycle for the next loadMap.
        goldReward = 0;
    }

    private void loadCollisionGrid(int mapId) {
        Object unusedA = null;
        Object unusedB = null;
        collisionGrid = null;
        try {
            // The entry name is the id plus ".cb", so 1 gives "1.cb".
            String name = new StringBuffer(String.valueOf(mapId)).append(".cb").toString();
            InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream("/c1.d");
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).skipBytes(4);
            byte count = stream.readByte();
            for (int i1 = 0; i1 < count; i1++) {
                System.gc();
                byte nameLength;
                byte[] bytes = new byte[nameLength = stream.readByte()];
                stream.read(bytes, 0, nameLength);
                String entryName = new String(bytes, "ISO8859_1");
                int entrySize = stream.readInt();
                // On a match the stream stays at the start of that entry's data, which the reads
                // below expect.
                if (entryName.equals(name)) {
                    break;
                }
                stream.skipBytes(entrySize);
            }
            // bgmId serves as the grid's row count and gridCols as its column count.
            bgmId = stream.readByte();
            gridCols = stream.readByte();
            System.gc();
            collisionGrid = new byte[bgmId][gridCols];
            collisionData = new byte[bgmId][gridCols];
            short runLength = 0;
            BattleCanvas self = this;
            int i1 = 0;
            while (true) {
                self.index = i1;
                if (this.index >= bgmId) {
                    stream.close();
                    break;
                }
                BattleCanvas self1 = this;
                int i2 = 0;
                while (true) {
                    self1.column = i2;
                    if (this.column >= gridCols) {
                        self = this;
                        i1 = self.index + 1;
                        break;
                    }
                    // -2 表示沿用上一格，後接重複次數
                    if (runLength > 0) {
                        runLength--;
                    } else {
                        byte readByte;
                        if ((readByte = stream.readByte()) == -2) {
                            short readShort;
                            runLength = (short) ((readShort = stream.readShort()) - 1);
                        } else {
                            cellBuffer[0] = readByte;
                            cellBuffer[1] = stream.readByte();
                            cellBuffer[2] = stream.readByte();
                        }
                    }
                    // Cells use the same run encoding as the map layers, but the middle byte of
                    // each cell is discarded.
                    collisionGrid[this.index][this.column] = cellBuffer[0];
                    collisionData[this.index][this.column] = cellBuffer[2];
                    self1 = this;
                    i2 = self1.column + 1;
                }
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Appends s to playerName, stores cp in lastKey, marks the canvas dirty and resets
     * playTimeSec. A null playerName becomes the text "null" ahead of s.
     */
    public final void appendText(String s, int cp) {
        String cn = playerName;
        playerName = new StringBuffer(String.valueOf(cn)).append(s).toString();
        lastKey = cp;
        dirty = true;
        playTimeSec = 0;
    }
}
