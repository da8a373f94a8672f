import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle menu canvas holding per-character stat, equipment, item and skill screens. Each draw
 * method also handles pendingKey in the same call, so a change shows on the next repaint. index,
 * column, actorIndex, aliveCount, encounterSteps and armorLevel serve as scratch variables shared
 * between methods, so a call can overwrite them.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public int index;
    public int column;
    public int subState = 0;
    public int pendingKey = 0;
    public int actorIndex;
    public short bossY;
    public short[][] itemCounts2;
    public byte itemCount;
    public byte attackPhase;
    public byte defenseBonus2;
    public byte chestState;
    public byte equipCursor;
    public byte comboCount;
    public int aliveCount;
    public String[][] itemNames;
    public short actingSlot;
    public byte bossPhase;
    public int cursorRow = 0;
    public int encounterSteps;
    public Image imgButton;
    public Image imgEffect;
    public byte fadeLevel;
    public short[][] unitStats;
    public int[] itemCounts;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image blankImage;
    public Image fiveImage;
    public byte armorLevel;
    public boolean running = false;
    public static int screenWidth;
    public static int screenHeight;
    public Image hudSheet;
    public Image bannerImage2;
    public Image arrowImage;
    public Image dialogImage;
    public int level2;
    public String[] skillNames;
    public String[][] skillNames2;
    /**
     * Status page for character actingSlot. Slot 1 gets a reduced layout with no icon menu. Other
     * slots get three icons, with bossY as the cursor.
     */
    private void drawStatusPage(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(backgroundImage2, 0, 0, 20);
            // The left soft key is blank for slot 1 because confirm is ignored for that slot
            // below.
            drawSoftKeys(g, this.actingSlot != 1 ? "确定" : "", "返回");
            drawPanel(g, 70, 6, 101, 172, 10725210, true);
            // Icon y positions 86, 116 and 146 are 30 apart to match the highlight rectangle at
            // index*30+86.
            if (this.actingSlot != 1) {
                g.drawImage(imgButton, 20, 86, 20);
                g.drawImage(bannerImage2, 20, 116, 20);
                g.drawImage(imgEffect, 20, 146, 20);
                for (this.index = 0; this.index < 3; this.index++) {
                    if (((int) this.bossY) == this.index) {
                        g.drawRect(20, (this.index * 30) + 86, 22, 22);
                    }
                }
            }
            // Keeps the portrait inside the 65x70 box left of the stat panel. The clip is reset to
            // full screen afterwards.
            g.setClip(0, 0, 65, 70);
            switch (this.actingSlot) {
                case 0:
                    g.drawImage(arrowImage, 0, 0, 20);
                    break;
                case 1:
                    g.drawImage(dialogImage, 15, 10, 20);
                    break;
                case 2:
                    g.drawImage(arrowImage, 15, 10, 20);
                    break;
            }
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(255, 255, 231);
            g.drawString(this.skillNames[(int) this.actingSlot], 100, 10, 20);
            if (this.actingSlot != 1) {
                // Row y values step by 18, the same spacing drawStats uses.
                g.drawString("等级", 74, 28, 20);
                g.drawString("经验", 74, 46, 20);
                g.drawString("攻击", 74, 64, 20);
                g.drawString("防御", 74, 82, 20);
                g.drawString("敏捷", 74, 100, 20);
                g.drawString("武术", 74, 118, 20);
                g.drawString("体力", 74, 136, 20);
                g.drawString("法力", 74, 154, 20);
                // Anchor 24 is TOP|RIGHT, so numbers end at x 169. Anchor 20 elsewhere is
                // TOP|LEFT.
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][1]), 169, 28, 24);
                g.drawString(String.valueOf((int) this.itemCounts[(int) this.actingSlot]), 169, 46, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][6]), 169, 64, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][7]), 169, 82, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][8]), 169, 100, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][9]), 169, 118, 24);
                // Shown as current/max: stats 2 over 4 and stats 3 over 5.
                g.drawString(String.valueOf(String.valueOf((int) this.unitStats[(int) this.actingSlot][2])) + "/"
                        + String.valueOf((int) this.unitStats[(int) this.actingSlot][4]), 169, 136, 24);
                g.drawString(String.valueOf(String.valueOf((int) this.unitStats[(int) this.actingSlot][3])) + "/"
                        + String.valueOf((int) this.unitStats[(int) this.actingSlot][5]), 169, 154, 24);
            } else {
                drawPanel(g, 70, 140, 101, 38, 10725210, true);
                drawStats(g, 28);
            }
            // Nokia FullCanvas codes: -6 left soft key (确定), -7 right soft key (返回), 53 the '5'
            // key, -1 up, -2 down.
            switch (this.pendingKey) {
                case -7:
                    this.bossPhase = 0;
                    break;
                case -6:
                case 53:
                    if (this.actingSlot == 1) {
                        break;
                    } else {
                        // Icon 0 opens bossPhase 2, icon 1 opens 3 and icon 2 opens 5. A cursor
                        // outside 0..2 swallows the key and changes nothing.
                        switch (this.bossY) {
                            case 0:
                                this.bossPhase = 2;
                                break;
                            case 1:
                                this.bossPhase = 3;
                                break;
                            case 2:
                                this.bossPhase = 5;
                                break;
                            default:
                                this.pendingKey = 8888;
                                return;
                        }
                    }
                    break;
                // Down wraps 2 to 0. Up below wraps 0 to 2.
                case -2:
                    switch (this.bossY) {
                        case 0:
                            this.bossY = 1;
                            break;
                        case 1:
                            this.bossY = 2;
                            break;
                        case 2:
                            this.bossY = 0;
                            break;
                        default:
                            this.pendingKey = 8888;
                            return;
                    }
                    break;
                case -1:
                    switch (this.bossY) {
                        case 0:
                            this.bossY = 2;
                            break;
                        case 1:
                            this.bossY = 0;
                            break;
                        case 2:
                            this.bossY = 1;
                            break;
                        default:
                            this.pendingKey = 8888;
                            return;
                    }
                    break;
            }
            // 8888 marks the key as consumed so it acts only once.
            this.pendingKey = 8888;
        }

    /**
     * Short stat list for slot 1: level, experience, stat 6 and stat 8, in 18-pixel rows from y.
     * The closing line sits at a fixed y of 150 inside the small panel at y 140.
     */
    private void drawStats(Graphics g, int y) {
            g.drawString("等级", 74, y, 20);
            g.drawString("经验", 74, y + 18, 20);
            g.drawString("攻击", 74, y + 36, 20);
            g.drawString("敏捷", 74, y + 54, 20);
            g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][1]), 169, y, 24);
            g.drawString(String.valueOf((int) this.itemCounts[(int) this.actingSlot]), 169, y + 18, 24);
            g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][6]), 169, y + 36, 24);
            g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][8]), 169, y + 54, 24);
            g.drawString("不会被攻击", 74, 150, 20);
        }

    /**
     * Equipment screen. defenseBonus2 0 means attackPhase picks a slot (0 body, 1 hand, 2 foot).
     * defenseBonus2 1 means picking an item from a three-row list, with chestState as the scroll
     * offset and equipCursor as the row.
     */
    private void drawEquipScreen(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(backgroundImage2, 0, 0, 20);
            drawSoftKeys(g, "确定", "返回");
            drawPanel(g, 15, 34, 145, 137, 10725210, true);
            drawPanel(g, 17, 36, 141, 63, 10725210, true);
            drawPanel(g, 17, 101, 141, 68, 10725210, true);
            drawPanel(g, 41, 0, 94, 37, 10725210, true);
            drawPanel(g, 44, 3, 88, 31, 10725210, true);
            g.drawString(this.skillNames[(int) this.actingSlot], 72, 7, 20);
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            // Slot rows sit at y = index*21+39, giving 39, 60 and 81. The slot highlight follows
            // attackPhase in both modes.
            for (this.index = 0; this.index < 3; this.index++) {
                g.setColor(255, 255, 231);
                if (this.index == this.attackPhase) {
                    g.setColor(102);
                }
                switch (this.index) {
                    case 0:
                        g.drawString("身:", 21, (this.index * 21) + 36 + 3, 20);
                        break;
                    case 1:
                        g.drawString("手:", 21, (this.index * 21) + 36 + 3, 20);
                        break;
                    case 2:
                        g.drawString("足:", 21, (this.index * 21) + 36 + 3, 20);
                        break;
                }
                // Slots live in stats 20..22. A value of 0 or less shows as empty (无).
                this.actorIndex = this.unitStats[(int) this.actingSlot][this.index + 20];
                if (this.actorIndex <= 0) {
                    g.drawString("无", 41, (this.index * 21) + 36 + 3, 20);
                } else {
                    g.drawString(this.itemNames[this.actorIndex][0], 41, (this.index * 21) + 36 + 3, 20);
                    g.drawString(this.itemNames[this.actorIndex][1], 96, (this.index * 21) + 36 + 3, 20);
                }
            }
            int y = 108;
            this.index = 0;
            while (this.index < 3) {
                g.setColor(255, 255, 231);
                // Any held id above 34 is drawn as entry 45. Entry 45 shows no count and ends the
                // list.
                this.actorIndex = findNthItem(this.chestState + this.index, 12, 45);
                if (this.actorIndex < 0) {
                    break;
                }
                if (this.actorIndex > 34) {
                    this.actorIndex = 45;
                }
                // The item highlight appears only while defenseBonus2 is 1.
                if (this.index == this.equipCursor && ((int) this.defenseBonus2) == 1) {
                    g.setColor(102);
                }
                g.drawString(this.itemNames[this.actorIndex][0], 22, y, 20);
                g.drawString(this.itemNames[this.actorIndex][1], 77, y, 20);
                if (this.actorIndex != 45) {
                    g.drawString(String.valueOf((int) this.itemCounts2[this.actorIndex][0]), 157, y + 1, 24);
                    this.index++;
                    y += 18;
                } else {
                    break;
                }
            }
            switch (this.pendingKey) {
                case -7:
                    // Back returns through bossPhase when cursorRow is 2, or through subState when
                    // it is 3. In either case all equipment cursors reset.
                    if (this.cursorRow == 2) {
                        this.bossPhase = 1;
                    } else if (this.cursorRow == 3) {
                        this.subState = 1;
                    }
                    this.attackPhase = 0;
                    this.defenseBonus2 = 0;
                    this.chestState = 0;
                    this.equipCursor = 0;
                    break;
                case -6:
                case 53:
                    switch ((int) this.defenseBonus2) {
                        case 0:
                            this.defenseBonus2 = 1;
                            break;
                        case 1:
                            // The message starts with the character name. Unequip and equip text
                            // is appended to it.
                            String message = this.skillNames[(int) this.actingSlot];
                            this.actorIndex = this.unitStats[(int) this.actingSlot][this.attackPhase + 20];
                            // Only ids 12..34 can be chosen. A list position with no item becomes
                            // 45, which means unequip only.
                            this.aliveCount = findNthItem(this.chestState + this.equipCursor, 12, 34);
                            if (this.aliveCount < 0) {
                                this.aliveCount = 45;
                            }
                            // The chosen item must fit the selected slot (body, hand or foot)
                            if ((this.aliveCount < 19 || this.aliveCount > 23) && this.aliveCount != 29 && this.aliveCount != 32 && this.aliveCount != 33 || this.attackPhase != 0) {
                                if ((this.aliveCount < 12 || this.aliveCount > 18) && this.aliveCount != 28 && this.aliveCount != 31 || this.attackPhase != 1) {
                                    if ((this.aliveCount < 24 || this.aliveCount > 27) && this.aliveCount != 30 && this.aliveCount != 34 || this.attackPhase != 2) {
                                        if (this.aliveCount != 45) {
                                            message = String.valueOf(this.itemNames[this.aliveCount][0])
                                                    + "不能装在此位置";
                                            this.aliveCount = -1;
                                            this.actorIndex = -1;
                                        }
                                    }
                                }
                            }
                            // The old item's bonus must be removed using the id still in the slot,
                            // before the slot is cleared. Its count goes back to the inventory.
                            if (this.actorIndex >= 12) {
                                applyEquipBonus((byte) this.actingSlot,
                                        (byte) this.unitStats[(int) this.actingSlot][this.attackPhase + 20], (byte) -1);
                                short[] counts = this.itemCounts2[this.unitStats[(int) this.actingSlot][this.attackPhase
                                        + 20]];
                                counts[0] = (short) (counts[0] + 1);
                                message = String.valueOf(message) + "卸下"
                                        + this.itemNames[this.unitStats[(int) this.actingSlot][this.attackPhase
                                                + 20]][0]
                                        + "\n";
                                this.unitStats[(int) this.actingSlot][this.attackPhase + 20] = 0;
                            }
                            // The new item's count drops by one while it is worn. applyEquipBonus
                            // with sign 1 mirrors the -1 call used on removal.
                            if (this.aliveCount >= 12 && this.aliveCount != 45) {
                                applyEquipBonus((byte) this.actingSlot, (byte) this.aliveCount, (byte) 1);
                                short[] newCounts = this.itemCounts2[this.aliveCount];
                                newCounts[0] = (short) (newCounts[0] - 1);
                                this.unitStats[(int) this.actingSlot][this.attackPhase + 20] = (short) this.aliveCount;
                                message = String.valueOf(message) + "装备上" + this.itemNames[this.aliveCount][0];
                            }
                            // Nothing was worn and nothing was chosen, so no text is shown.
                            if (this.actorIndex <= 0 && this.aliveCount == 45) {
                                message = "";
                            }
                            // An empty message is skipped, as is any text of two characters or
                            // fewer.
                            if (message.length() > 2) {
                                appendText(message, -1);
                            }
                            this.attackPhase = 0;
                            this.defenseBonus2 = 0;
                            this.chestState = 0;
                            this.equipCursor = 0;
                            break;
                    }
                    break;
                case -2:
                    switch (this.defenseBonus2) {
                        case 0:
                            if (this.attackPhase < 2) {
                                this.attackPhase = (byte) (this.attackPhase + 1);
                                break;
                            }
                            break;
                        case 1:
                            // The row cursor moves only between rows 0 and 1. Past that, or at the
                            // last item, the list scrolls. Scrolling continues while the selected
                            // position holds an item, so the cursor can reach the empty entry
                            // after the last item.
                            if (this.equipCursor >= 1 || findNthItem(this.chestState + this.equipCursor + 1, 12,
                                    34) < 0) {
                                if (findNthItem(this.chestState + this.equipCursor, 12, 34) >= 0) {
                                    this.chestState = (byte) (this.chestState + 1);
                                    break;
                                }
                            } else {
                                this.equipCursor = (byte) (this.equipCursor + 1);
                                break;
                            }
                    }
                    break;
                case -1:
                    switch (this.defenseBonus2) {
                        case 0:
                            if (this.attackPhase > 0) {
                                this.attackPhase = (byte) (this.attackPhase - 1);
                                break;
                            }
                            break;
                        case 1:
                            // At row 0 the list scrolls back. findNthItem(-1, ...) returns -1,
                            // which stops scrolling at offset 0.
                            if (this.equipCursor <= 0) {
                                if (findNthItem(this.chestState - 1, 12, 34) >= 0) {
                                    this.chestState = (byte) (this.chestState - 1);
                                    break;
                                }
                            } else {
                                this.equipCursor = (byte) (this.equipCursor - 1);
                                break;
                            }
                    }
                    break;
            }
            this.pendingKey = 8888;
        }

    /**
     * Adds (sign 1) or removes (sign -1) equipment bonuses for item on character slot. Ids 12..18
     * add their value to stat 6, ids 19..23 to stat 7 and ids 24..27 to stat 8. Ids 33 and 34
     * change no stat here.
     */
    private void applyEquipBonus(byte slot, byte item, byte sign) {
            if (item >= 12 && item <= 18) {
                short[] stats = this.unitStats[slot];
                stats[6] = (short) (stats[6] + (this.itemCounts2[item][1] * sign));
            }
            if (item >= 19 && item <= 23) {
                short[] stats2 = this.unitStats[slot];
                stats2[7] = (short) (stats2[7] + (this.itemCounts2[item][1] * sign));
            }
            if (item >= 24 && item <= 27) {
                short[] stats3 = this.unitStats[slot];
                stats3[8] = (short) (stats3[8] + (this.itemCounts2[item][1] * sign));
            }
            // encounterSteps is reused as the stat index for a secondary bonus. -1 means no
            // secondary bonus.
            this.encounterSteps = -1;
            switch (item) {
                case 13:
                case 14:
                case 15:
                case 22:
                case 26:
                    this.encounterSteps = 9;
                    break;
                case 16:
                case 17:
                case 18:
                case 23:
                    this.encounterSteps = 8;
                    break;
                case 25:
                    this.encounterSteps = 7;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    short[] stats4 = this.unitStats[slot];
                    // Ids 28..31 map to stats 6..9, for example 30 goes to stat 8. The value is
                    // multiplied by the entry 18 ids later (46..49).
                    int statIndex = (item + 6) - 28;
                    stats4[statIndex] = (short) (stats4[statIndex]
                            + (this.itemCounts2[item][1] * this.itemCounts2[item + 18][1] * sign));
                    break;
                case 32:
                    short[] stats5 = this.unitStats[slot];
                    // Id 32 raises stat 4 (max 体力) by its value times entry 50's value.
                    stats5[4] = (short) (stats5[4]
                            + (this.itemCounts2[item][1] * this.itemCounts2[item + 18][1] * sign));
                    break;
            }
            if (this.encounterSteps >= 0) {
                short[] stats6 = this.unitStats[slot];
                int bonusIndex = this.encounterSteps;
                // The secondary bonus is half the item value plus one, with integer division: a
                // value of 5 gives 3.
                stats6[bonusIndex] = (short) (stats6[bonusIndex] + (((this.itemCounts2[item][1] / 2) + 1) * sign));
            }
        }

    /**
     * Item screen listing held usable items 0..11 followed by held task items 35..39. itemCount is
     * the scroll offset and comboCount is the highlighted row, 0..3.
     */
    private void drawTaskItemScreen(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(backgroundImage2, 0, 0, 20);
            drawSoftKeys(g, "确定", "返回");
            drawPanel(g, 17, 38, 143, 126, 10725210, true);
            drawPanel(g, 19, 40, 139, 80, 10725210, true);
            drawPanel(g, 19, 122, 139, 40, 10725210, true);
            drawPanel(g, 41, 0, 94, 37, 10725210, true);
            drawPanel(g, 44, 3, 88, 31, 10725210, true);
            g.drawString(this.skillNames[(int) this.actingSlot], 72, 7, 20);
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            int y = 44;
            this.index = 0;
            while (this.index < 4) {
                this.actorIndex = findNthItem(this.itemCount + this.index, 0, 11);
                if (this.actorIndex < 0) {
                    // Past the usable items, continue into the task items
                    this.actorIndex = (this.itemCount + this.index) - countItemsInRange(0, 11);
                    this.actorIndex = findNthItem(this.actorIndex, 35, 39);
                    if (this.actorIndex < 0) {
                        break;
                    }
                }
                g.setColor(255, 255, 231);
                if (this.index == this.comboCount) {
                    // Task items carry a <任务物品> prefix in the description box.
                    if (this.actorIndex >= 35) {
                        drawWrappedText(g, "<任务物品>\n" + this.itemNames[this.actorIndex][1], 22, 124, 0, 2, 8);
                    } else {
                        drawWrappedText(g, this.itemNames[this.actorIndex][1], 22, 124, 0, 2, 8);
                    }
                }
                if (this.index == this.comboCount) {
                    g.setColor(102);
                }
                g.drawString(this.itemNames[this.actorIndex][0], 22, y, 20);
                g.drawString(String.valueOf((int) this.itemCounts2[this.actorIndex][0]), 152, y, 24);
                this.index++;
                y += 18;
            }
            switch (this.pendingKey) {
                case -7:
                    if (this.cursorRow == 2) {
                        this.bossPhase = 1;
                        this.itemCount = 0;
                        this.comboCount = 0;
                        break;
                    } else {
                        this.subState = 1;
                        this.itemCount = 0;
                        this.comboCount = 0;
                        break;
                    }
                case -6:
                case 53:
                    // Only usable items can be confirmed. A task item position returns here
                    // without effect.
                    this.armorLevel = (byte) findNthItem(this.itemCount + this.comboCount, 0, 11);
                    if (this.armorLevel < 0) {
                        return;
                    }
                    // With cursorRow 2 the item is applied to the acting character at once and one
                    // is used up.
                    if (this.cursorRow == 2) {
                        applyItemEffect(this.armorLevel, (byte) this.actingSlot);
                        short[] counts = this.itemCounts2[this.armorLevel];
                        counts[0] = (short) (counts[0] - 1);
                        appendText(String.valueOf(this.skillNames[(int) this.actingSlot]) + "使用了一个"
                                + this.itemNames[this.armorLevel][0], -1);
                    } else {
                        // Otherwise the count is not lowered here. If this is the last one, the
                        // list is reset in advance.
                        this.subState = 4;
                        if ((itemCounts2[armorLevel][0] - 1) <= 0) {
                            itemCount = 0;
                            comboCount = 0;
                        }
                    }
                    // An entry whose count reaches 0 disappears, so the list returns to the top.
                    if (this.itemCounts2[this.armorLevel][0] <= 0) {
                        this.itemCount = 0;
                        this.comboCount = 0;
                    }
                    break;
                case -2:
                    // The row cursor advances only onto usable items. Task items are reached by
                    // scrolling the offset instead, and scrolling stops when the next list
                    // position holds nothing.
                    if (this.comboCount < 3
                            && findNthItem(this.itemCount + this.comboCount + 1, 0, 11) >= 0) {
                        this.comboCount = (byte) (this.comboCount + 1);
                        break;
                    } else {
                        if (findNthItem(this.itemCount + this.comboCount + 1, 0, 11) < 0) {
                            this.actorIndex = (this.itemCount + this.comboCount + 1) - countItemsInRange(0, 11);
                            this.actorIndex = findNthItem(this.actorIndex, 35, 39);
                            if (this.actorIndex < 0) {
                                break;
                            }
                        }
                        this.itemCount = (byte) (this.itemCount + 1);
                    }
                    break;
                case -1:
                    if (this.comboCount > 0) {
                        this.comboCount = (byte) (this.comboCount - 1);
                        break;
                    } else {
                        // At row 0 the list scrolls up while a previous entry exists. At offset 0
                        // both lookups get a negative index and fail, so scrolling stops.
                        if (findNthItem(this.itemCount - 1, 0, 11) < 0) {
                            this.actorIndex = (this.itemCount - 1) - countItemsInRange(0, 11);
                            this.actorIndex = findNthItem(this.actorIndex, 35, 39);
                            if (this.actorIndex < 0) {
                                break;
                            }
                        }
                        this.itemCount = (byte) (this.itemCount - 1);
                    }
                    break;
            }
            this.pendingKey = 8888;
        }

    /**
     * Ids 0..2 restore stat 2 and ids 3..5 restore stat 3, each by the item's value.
     */
    private void applyItemEffect(byte item, byte slot) {
            if (item >= 0 && item <= 2) {
                short[] stats = this.unitStats[slot];
                stats[2] = (short) (stats[2] + this.itemCounts2[item][1]);
            }
            if (item >= 3 && item <= 5) {
                short[] stats2 = this.unitStats[slot];
                stats2[3] = (short) (stats2[3] + this.itemCounts2[item][1]);
            }
            // Clamping to max (stats 4 and 5) runs before the ids 6..11 step, so raising a max
            // does not refill the current value.
            if (this.unitStats[slot][2] > this.unitStats[slot][4]) {
                this.unitStats[slot][2] = this.unitStats[slot][4];
            }
            if (this.unitStats[slot][3] > this.unitStats[slot][5]) {
                this.unitStats[slot][3] = this.unitStats[slot][5];
            }
            if (item >= 6 && item <= 11) {
                short[] stats3 = this.unitStats[slot];
                // Ids 6..11 raise stats 4..9 permanently. For example, id 8 raises stat 6.
                int statIndex = item - 2;
                stats3[statIndex] = (short) (stats3[statIndex] + this.itemCounts2[item][1]);
            }
        }

    /**
     * Skill screen. Stats 23..25 above 0 mark learned skills. skillNames2 holds name then
     * description per skill, at indexes 2i and 2i+1. fadeLevel is the cursor.
     */
    private void drawSkillScreen(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(backgroundImage2, 0, 0, 20);
            if (this.cursorRow == 2) {
                drawSoftKeys(g, "", "返回");
            } else if (this.cursorRow == 3) {
                drawSoftKeys(g, "确定", "返回");
            }
            drawPanel(g, 17, 38, 143, 126, 10725210, true);
            drawPanel(g, 19, 40, 139, 58, 10725210, true);
            drawPanel(g, 19, 100, 139, 62, 10725210, true);
            drawPanel(g, 41, 0, 94, 37, 10725210, true);
            drawPanel(g, 44, 3, 88, 31, 10725210, true);
            g.drawString(this.skillNames[(int) this.actingSlot], 72, 7, 20);
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            int y = 43;
            for (this.index = 0; this.index < 3; this.index++) {
                g.setColor(255, 255, 231);
                // Only learned skills take a row, so y advances only for them.
                if (this.unitStats[(int) this.actingSlot][this.index + 23] > 0) {
                    if (((int) this.fadeLevel) == this.index) {
                        drawWrappedText(g, this.skillNames2[(int) this.actingSlot][(this.fadeLevel << 1) + 1],
                                26, 103, 0, 3, 8);
                    }
                    if (((int) this.fadeLevel) == this.index) {
                        g.setColor(102);
                    }
                    g.drawString(this.skillNames2[(int) this.actingSlot][this.index << 1], 26, y, 20);
                    y += 18;
                }
            }
            switch (this.pendingKey) {
                case -7:
                    this.fadeLevel = 0;
                    if (this.cursorRow == 2) {
                        this.bossPhase = 1;
                        break;
                    } else {
                        this.subState = 1;
                        break;
                    }
                case -6:
                case 53:
                    // armorLevel holds the stat index of the chosen skill, 23..25.
                    this.armorLevel = (byte) (this.fadeLevel + 23);
                    // With cursorRow 2 the list is view-only, matching the blank left soft key.
                    if (this.cursorRow == 2 || this.unitStats[(int) this.actingSlot][this.armorLevel] <= 0) {
                        return;
                    }
                    // The skill's cost sits three stats after its flag, at 26..28. Current stat 3
                    // must be at least that cost.
                    if (this.unitStats[(int) this.actingSlot][3] < this.unitStats[(int) this.actingSlot][this.armorLevel
                            + 3]) {
                        appendText("精力不足", -1);
                        this.pendingKey = 8888;
                        return;
                    } else if (this.actingSlot != 0) {
                        this.subState = 4;
                        this.fadeLevel = 0;
                        break;
                    } else if (this.armorLevel != 25) {
                        this.subState = 4;
                        this.fadeLevel = 0;
                        break;
                    } else if (this.unitStats[(int) this.actingSlot][3] < this.unitStats[(int) this.actingSlot][5]
                            / 2) {
                        appendText("精力不足", -1);
                        this.pendingKey = 888;
                        return;
                    } else {
                        this.subState = 9;
                        this.fadeLevel = 0;
                        break;
                    }
                case -2:
                    // The cursor moves down only if the next skill is learned.
                    if (this.fadeLevel < 2
                            && this.unitStats[(int) this.actingSlot][this.fadeLevel + 23 + 1] > 0) {
                        this.fadeLevel = (byte) (this.fadeLevel + 1);
                        break;
                    }
                    break;
                case -1:
                    if (this.fadeLevel > 0) {
                        this.fadeLevel = (byte) (this.fadeLevel - 1);
                        break;
                    }
                    break;
            }
            this.pendingKey = 8888;
        }

    // Returns the index of the n-th held item in [from, to], or -1 if there is none
    private int findNthItem(int n, int from, int to) {
            int found = 0;
            if (n < 0) {
                return -1;
            }
            // n is 0-based among entries with a count above 0. Example: with counts 0, 2, 1 from
            // "from", n=1 returns from+2. This overwrites the column field.
            for (this.column = from; this.column <= to; this.column++) {
                if (found == n && this.itemCounts2[this.column][0] > 0) {
                    return this.column;
                }
                if (this.itemCounts2[this.column][0] > 0) {
                    found++;
                }
            }
            return -1;
        }

    /**
     * Counts ids in [from, to] with at least one held. This overwrites the column field.
     */
    private int countItemsInRange(int from, int to) {
            int count = 0;
            for (this.column = from; this.column <= to; this.column++) {
                if (this.itemCounts2[this.column][0] > 0) {
                    count++;
                }
            }
            return count;
        }

}
