import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {

    public boolean active = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int hudHeight;
    public static int viewCols;
    public static int viewRows;
    /**
     * Shared loop counters, together with column. Every method here that loops reuses them, so a
     * call made inside such a loop overwrites the caller's counter.
     */
    public int index;
    public int column;
    public int aliveCount;
    public int actorIndex;

    public Image tileImage;
    public Image menuImage;
    public Image cursorImage;
    public Image faceImage;
    public Image objectImage;
    public Image itemImage;
    public Image effectImage;
    public Image enemyImage;
    public Image heroImage;
    public Image windowImage;
    public Image numberImage;
    public Image arrowImage;
    public Image titleImage;
    public Image iconImage;
    public Image frameImage;

    public int cursorRow = 0;
    public int subState = 0;
    /**
     * 8888 means no key is pending.
     */
    public int pendingKey = 0;
    public int level;

    public short mapWidth = 0;
    public short mapHeight = 0;
    public byte[][] floorMap = null;
    public byte[][] tileStates = null;
    public byte[][] objectMap = null;
    /**
     * Holds up to five enemy ids that an encounter can pick from; only the first candidateCount
     * are used.
     */
    public byte[] candidates = new byte[5];
    public short animTick = 0;

    public byte candidateCount;
    public int tilesPerRow;
    public Entity[] entities = null;
    public byte activeWidget = -1;
    /**
     * Holds the hero's tile column (heroHp) and row (heroMp), as the movement keys show.
     */
    public short heroHp;
    public short heroMp;
    /**
     * During a step, attackBonus/defenseBonus hold the pixel offset along columns/rows.
     * agilityBonus is 2 while a step is under way.
     */
    public byte attackBonus;
    public byte defenseBonus;
    public byte agilityBonus;
    /**
     * 1 = +row, 2 = -row, 3 = +column, 4 = -column.
     */
    public byte facing;
    public byte stepFrame;

    public short[][] unitStats;
    public short[][] itemCounts2;
    public short[][] damageFloors;
    public int scrollCol;
    public int scrollRow;
    public short tileCol;
    public short tileRow;
    public short drawX;
    public short drawY;
    public int damageNumber;
    public int frameRow;
    public short hpMax;
    public short mpMax;
    public short endCol;
    public short endRow;
    public short atkStat;
    public short defStat;
    public short actingSlot;
    public byte[] actionQueue;
    public byte[][] actorSlots;
    public byte cursorBlink;
    public short[][] itemSlots;
    public short[][] slotPositions;
    public byte animFrame2;
    public short[] flyX;
    public short[] flyY;
    public short[] minimapFlags;
    public byte brightness;
    public byte confirmed;
    public byte animStep;
    public boolean defending;

    public int comboCount2;
    public static Random random = new Random();
    public int animCycle;
    public byte menuOption;

    /**
     * The clip is reset to the whole screen first, so an earlier clip cannot cut the panel. The
     * outline covers width+1 by height+1 pixels because drawRect includes both edges. Framed
     * panels get 4-pixel light corner marks; plain ones get a light outline.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean framed) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (framed) {
            graphics.setColor(184, 174, 149);
            graphics.drawRect(x, y, width, height);
            // light corner marks
            graphics.setColor(255, 255, 231);
            graphics.drawLine(x, y, x + 4, y);
            graphics.drawLine(x, y, x, y + 4);
            graphics.drawLine(x, y + height, x + 4, y + height);
            graphics.drawLine(x, y + height, x, y + height - 4);
            graphics.drawLine(x + width, y, x + width - 4, y);
            graphics.drawLine(x + width, y, x + width, y + 4);
            graphics.drawLine(x + width, y + height, x + width - 4, y + height);
            graphics.drawLine(x + width, y + height, x + width, y + height - 4);
            return;
        }
        graphics.setColor(255, 255, 231);
        graphics.drawRect(x, y, width, height);
    }

    // 0/2: the view stays put horizontally/vertically, 1/3: the view scrolls with the hero
    private int scrollState() {
        switch (facing) {
            case 1:
                if (endRow <= mapHeight && (scrollRow >= 0 || heroMp - scrollRow >= viewRows + 1)) {
                    return 3;
                }
                return 2;
            case 2:
                if (scrollRow >= 0 && heroMp - scrollRow <= viewRows + 1) {
                    return 3;
                }
                return 2;
            case 3:
                if (scrollCol < 0 && heroHp - scrollCol < viewCols + 1 || endCol > mapWidth) {
                    return 0;
                }
                return 1;
            case 4:
                if (scrollCol >= 0 && heroHp - scrollCol <= viewCols + 1) {
                    return 1;
                }
                return 0;
            // Any other facing gives -1, which matches none of the checks that callers make.
            default:
                return -1;
        }
    }

    private void drawMap(Graphics graphics) {
        // When the view does not scroll along an axis, the drawing origin on that axis is pinned
        // to -16.
        if (scrollState() == 0) {
            atkStat = -16;
        }
        if (scrollState() == 2) {
            defStat = -16;
        }
        drawX = atkStat;
        drawY = defStat;
        for (tileRow = mpMax; tileRow < endRow; tileRow++) {
            for (tileCol = hpMax; tileCol < endCol; tileCol++) {
                graphics.setClip(drawX, drawY, 16, 16);
                if (tileCol >= 0 && tileRow >= 0 && tileCol < mapWidth && tileRow < mapHeight) {
                    // Tile index to sheet cell. With tilesPerRow 8, index 19 is row 2, column 3,
                    // so the sheet is drawn at drawX-48, drawY-32 and the 16x16 clip shows only
                    // that cell. Negative indices mean no tile and are painted black.
                    frameRow = floorMap[tileCol][tileRow] / tilesPerRow;
                    damageNumber = floorMap[tileCol][tileRow] - frameRow * tilesPerRow;
                    if (floorMap[tileCol][tileRow] >= 0) {
                        graphics.drawImage(tileImage, drawX - (damageNumber << 4), drawY - (frameRow << 4), 20);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(drawX, drawY, 16, 16);
                    }
                    // Objects are not drawn on tiles whose state is 2.
                    if (objectMap[tileCol][tileRow] >= 0 && tileStates[tileCol][tileRow] != 2) {
                        frameRow = objectMap[tileCol][tileRow] / tilesPerRow;
                        damageNumber = objectMap[tileCol][tileRow] - frameRow * tilesPerRow;
                        graphics.drawImage(objectImage, drawX - (damageNumber << 4), drawY - (frameRow << 4), 20);
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, 16, 16);
                }
                drawX += 16;
            }
            drawX = atkStat;
            drawY += 16;
        }
    }

    private void updateMovement() {
        if (agilityBonus == 2) {
            stepFrame++;
            switch (facing) {
                case 1:
                    defenseBonus += 4;
                    break;
                case 2:
                    defenseBonus -= 4;
                    break;
                case 3:
                    attackBonus += 4;
                    break;
                case 4:
                    attackBonus -= 4;
                    break;
                default:
                    break;
            }
            // a step takes four frames
            if (stepFrame >= 4) {
                stepFrame = 0;
                agilityBonus = 1;
                attackBonus = 0;
                switch (facing) {
                    case 1:
                        // scrollState() is asked before heroMp/heroHp change, so the scroll
                        // decision uses the tile the hero is leaving.
                        if (scrollState() == 3) {
                            scrollRow++;
                        }
                        heroMp++;
                        defenseBonus = 0;
                        break;
                    case 2:
                        if (scrollState() == 3) {
                            scrollRow--;
                        }
                        heroMp--;
                        defenseBonus = 0;
                        break;
                    case 3:
                        if (scrollState() == 1) {
                            scrollCol++;
                        }
                        heroHp++;
                        attackBonus = 0;
                        break;
                    case 4:
                        if (scrollState() == 1) {
                            scrollCol--;
                        }
                        heroHp--;
                        attackBonus = 0;
                        break;
                    default:
                        break;
                }
                // An entity on the new tile (mode 1) takes precedence; an encounter is rolled only
                // on tiles without one.
                activeWidget = findEntityAt(heroHp, heroMp, 1);
                if (activeWidget != -1) {
                    entities[activeWidget].activate(this, null);
                } else if (rollEncounter(animTick)) {
                    // Gives one to three enemies, or one to two on levels 2 and 3. candidateCount
                    // must be above zero here, since it is the modulus below.
                    aliveCount = Math.abs(random.nextInt()) % (level != 2 && level != 3 ? 3 : 2) + 1;
                    clearSlots();
                    for (this.index = 0; this.index < aliveCount; this.index++) {
                        actorIndex = Math.abs(random.nextInt()) % candidateCount;
                        addToSlot(candidates[actorIndex]);
                    }
                    resetLevel();
                    return;
                }
            }
        }
        // Keys are read only between steps. Movement keys stay in pendingKey, so the hero keeps
        // stepping until pendingKey is replaced. A blocked move still turns the hero.
        if (stepFrame == 0) {
            switch (pendingKey) {
                case -4:
                    if (isWalkable(heroHp + 1, heroMp)) {
                        attackBonus = 0;
                        agilityBonus = 2;
                    }
                    facing = 3;
                    return;
                case -3:
                    if (isWalkable(heroHp - 1, heroMp)) {
                        attackBonus = 0;
                        agilityBonus = 2;
                    }
                    facing = 4;
                    return;
                case -2:
                    if (isWalkable(heroHp, heroMp + 1)) {
                        defenseBonus = 0;
                        agilityBonus = 2;
                    }
                    facing = 1;
                    return;
                case -1:
                    if (isWalkable(heroHp, heroMp - 1)) {
                        defenseBonus = 0;
                        agilityBonus = 2;
                    }
                    facing = 2;
                    return;
                // 53 is the code of the '5' key.
                case 53: {
                    // interact with the tile in front of the hero
                    short targetX = heroHp;
                    short targetY = heroMp;
                    switch (facing) {
                        case 1:
                            targetY++;
                            break;
                        case 2:
                            targetY--;
                            break;
                        case 3:
                            targetX++;
                            break;
                        case 4:
                            targetX--;
                            break;
                        default:
                            break;
                    }
                    activeWidget = findEntityAt(targetX, targetY, 0);
                    if (activeWidget != -1) {
                        entities[activeWidget].activate(this, null);
                    }
                    // 8888 marks the key as consumed, so one press interacts only once.
                    pendingKey = 8888;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Must run before addToSlot, which looks for slots whose id is below 3.
     */
    public final void clearSlots() {
        for (this.index = 0; this.index < 6; this.index++) {
            this.actionQueue[this.index] = 0;
        }

        for (this.index = 0; this.index < 3; this.index++) {
            for (this.column = 0; this.column < 2; this.column++) {
                this.actorSlots[this.index][this.column] = 0;
            }
        }

        for (this.index = 0; this.index < 3; this.index++) {
            for (this.column = 0; this.column < 6; this.column++) {
                this.itemSlots[this.index][this.column] = 0;
            }
        }

    }

    /**
     * Fills the first slot whose id is below 3 with the enemy id and copies its four damageFloors
     * values into columns 1..4. After clearSlots every id is 0, so the first slot qualifies.
     * Column 1 acts as the enemy's hp and is tested for above zero elsewhere. Nothing is added
     * when no slot qualifies.
     */
    public final void addToSlot(int value) {

        for (this.index = 0; this.index < 3; this.index++) {
            if (this.itemSlots[this.index][0] < 3) {
                this.itemSlots[this.index][0] = (short) value;

                for (this.column = 1; this.column < 5; this.column++) {
                    this.itemSlots[this.index][this.column] = this.damageFloors[value][this.column - 1];
                }
                break;
            }
        }

    }

    /**
     * With start above zero, the queue is kept and only the entries from start up to cursorBlink
     * are re-sorted.
     */
    private void sortOrder(int start) {
        if (start == 0) {
            this.index = 0;
            // Rebuild: living heroes enter as 0..2, then living enemies as 10..12. At most six
            // entries result, which fits actionQueue, and cursorBlink becomes the entry count.
            for (this.column = 0; this.index < 3; ++this.index) {
                if (unitStats[this.index][0] > 0) {
                    actionQueue[this.column++] = (byte) this.index;
                }
            }

            for (this.index = 0; this.index < 3; ++this.index) {
                if (itemSlots[this.index][1] > 0) {
                    actionQueue[this.column++] = (byte) (10 + this.index);
                }
            }

            cursorBlink = (byte) this.column;
        }

        // Exchange pass over the whole range that swaps whenever the compared entry's key is
        // lower. This leaves the queue in descending key order, so the highest key acts first:
        // keys 5, 9, 7 end as 9, 7, 5. Hero entries use unitStats[n][8] as the key, and enemy
        // entries use itemSlots[n-10][4].
        for (this.index = start; this.index < cursorBlink; ++this.index) {
            for (this.column = start; this.column < cursorBlink; this.column++) {
                short[] array;
                int tmp;
                if (actionQueue[this.index] < 3) {
                    array = unitStats[actionQueue[this.index]];
                    tmp = 8;
                } else {
                    array = itemSlots[actionQueue[this.index] - 10];
                    tmp = 4;
                }

                short key = array[tmp];
                byte swap;
                if (actionQueue[this.column] < 3) {
                    array = unitStats[actionQueue[this.column]];
                    tmp = 8;
                } else {
                    array = itemSlots[actionQueue[this.column] - 10];
                    tmp = 4;
                }

                if (array[tmp] < key) {
                    swap = actionQueue[this.index];
                    actionQueue[this.index] = actionQueue[this.column];
                    actionQueue[this.column] = swap;
                }
            }
        }

    }

    /**
     * Starts a battle: builds and sorts the turn order, gives the first turn to slot 0 and
     * restarts the intro slide.
     */
    public final void resetLevel() {
        sortOrder(0);
        this.actingSlot = 0;
        this.cursorRow = 3;
        this.subState = 0;
        this.animFrame2 = 0;
    }

    private void drawState(Graphics graphics) {
        // Runs 0..5 and wraps.
        this.animCycle = (this.animCycle + 1) % 6;

        switch (this.subState) {
            case 0:
                // Intro: over nine frames (animFrame2 0..8) the battle view slides up from 128
                // pixels below to its place, and keys are swallowed meanwhile.
                if (animFrame2 <= 8) {
                    pendingKey = 8888;

                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.translate(0, 16 * (8 - animFrame2));

                    drawSelection(graphics);
                    ++animFrame2;
                    return;
                } else {
                    advanceBattleTurn((byte) -1, (byte) -1, (byte) 0);
                    subState = 1;
                    return;
                }

            case 1:
                drawSelection(graphics);
                break;

            case 2:
                drawStage2(graphics);
                break;

            case 3:
                drawStage3(graphics);
                break;

            case 4:
                paintUnits(graphics);
                break;

            case 5:
                playTurnStep(graphics);
                break;

            case 6:
                settleBattle();
                break;

            case 7:
                renderBattle(graphics);
                break;

            case 8:
                drawEquipScreen(graphics);
                break;

            case 9:
                drawScoreAnim(graphics);
                break;
        }

    }

    private void drawScoreAnim(Graphics graphics) {
        drawBackground(graphics);
        drawHpBars(graphics);

        if (this.animStep == 1) {
            // Each number shown is half the enemy's current hp. Hp 1 gives 0, and anything below 1
            // is clamped to 0.
            if (itemSlots[0][1] > 0) {
                minimapFlags[0] = (short) (itemSlots[0][1] / 2);
            }

            if (itemSlots[1][1] > 0) {
                minimapFlags[1] = (short) (itemSlots[1][1] / 2);
            }

            if (itemSlots[2][1] > 0) {
                minimapFlags[2] = (short) (itemSlots[2][1] / 2);
            }

            for (int i = 0; i < 3; ++i) {
                if (minimapFlags[i] < 1) {
                    minimapFlags[i] = 0;
                }
            }
        }

        drawUnitSlot(graphics, slotPositions[0][0], slotPositions[0][1], 0, 2, 0, 0);
        if (unitStats[1][0] > 0) {
            drawUnitSlot(graphics, slotPositions[1][0], slotPositions[1][1], 1, 0, 0, 0);
        }

        if (this.animStep % 2 == 1) {
            graphics.setColor(16777215);
            graphics.fillArc(slotPositions[0][0] - 8, slotPositions[0][1] - 20, 8, 8, 0, 360);
        }

        this.index = 7;
        // Steps 0 and 4 draw the enemies 7 pixels to the left, which makes them shake.
        if (this.animStep <= this.index && this.animStep % 4 == 0) {
            if (itemSlots[0][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[3][0] - 7, slotPositions[3][1], itemSlots[0][0], 0, 0, 0);
            }

            if (itemSlots[1][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[4][0] - 7, slotPositions[4][1], itemSlots[1][0], 0, 0, 0);
            }

            if (itemSlots[2][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[5][0] - 7, slotPositions[5][1], itemSlots[2][0], 0, 0, 0);
            }
        } else {
            if (itemSlots[0][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[3][0], slotPositions[3][1], itemSlots[0][0], 0, 0, 0);
            }

            if (itemSlots[1][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[4][0], slotPositions[4][1], itemSlots[1][0], 0, 0, 0);
            }

            if (itemSlots[2][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[5][0], slotPositions[5][1], itemSlots[2][0], 0, 0, 0);
            }
        }

        if (this.animStep >= this.index) {
            graphics.setColor(16711680);
            if (itemSlots[0][1] > 0) {
                // From step 7 the number rises 2 pixels per step. For example, it is 34 pixels
                // above the slot at step 7 and 36 at step 8.
                graphics.drawString(new StringBuffer(String.valueOf(String.valueOf(minimapFlags[0]))).toString(), slotPositions[3][0] + 10, slotPositions[3][1] - 32 - (this.animStep - (this.index - 1) << 1), 20);
            }

            if (itemSlots[1][1] > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(String.valueOf(minimapFlags[1]))).toString(), slotPositions[4][0] + 10, slotPositions[4][1] - 32 - (this.animStep - (this.index - 1) << 1), 20);
            }

            if (itemSlots[2][1] > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(String.valueOf(minimapFlags[2]))).toString(), slotPositions[5][0] + 10, slotPositions[5][1] - 32 - (this.animStep - (this.index - 1) << 1), 20);
            }
        }

        // Effect 3 plays over each living enemy until step 7.
        if (this.animStep < this.index) {
            if (itemSlots[0][1] > 0) {
                this.flyX[0] = slotPositions[3][0];
                this.flyY[0] = slotPositions[3][1];
                this.drawEffect(graphics, 3, this.flyX[0], this.flyY[0], 1);
            }

            if (itemSlots[1][1] > 0) {
                this.flyX[1] = slotPositions[4][0];
                this.flyY[1] = slotPositions[4][1];
                this.drawEffect(graphics, 3, this.flyX[1], this.flyY[1], 1);
            }

            if (itemSlots[2][1] > 0) {
                this.flyX[2] = slotPositions[5][0];
                this.flyY[2] = slotPositions[5][1];
                this.drawEffect(graphics, 3, this.flyX[2], this.flyY[2], 1);
            }
        }

        // From step 9 the effect is applied to each living enemy and control returns to the
        // command menu. defending is back to false before the method returns.
        if (this.animStep >= this.index + 2) {
            if (itemSlots[0][1] > 0) {
                this.applyEffect(0, 0, 25);
                defending = true;
            }

            if (itemSlots[1][1] > 0) {
                this.applyEffect(0, 1, 25);
                defending = true;
            }

            if (itemSlots[2][1] > 0) {
                this.applyEffect(0, 2, 25);
                defending = true;
            }

            comboCount2 = 0;
            subState = 1;
            defending = false;
        }

        ++this.animStep;
    }

    private void drawSelection(Graphics graphics) {
        this.drawBackground(graphics);

        for (this.index = 0; this.index < 3; this.index++) {
            if (unitStats[this.index][0] > 0) {
                this.drawUnitSlot(graphics,
                        slotPositions[this.index][0],
                        slotPositions[this.index][1],
                        this.index,
                        0,
                        0,
                        this.index == this.actingSlot ? 1 : 0);
            }
        }

        for (this.index = 0; this.index < 3; this.index++) {
            if (itemSlots[this.index][1] > 0) {
                this.drawUnitSlot(graphics,
                        slotPositions[this.index + 3][0],
                        slotPositions[this.index + 3][1],
                        itemSlots[this.index][0], 0, 0, 0);
            }
        }

        this.drawHpBars(graphics);
        this.drawMenu(graphics);
        switch (pendingKey) {
            case -6:
            case 53:
                // The hero in slot 1 has only three entries. Its third entry is handled as option
                // 3, and up/down wrap within 0..2 for it.
                if (this.actingSlot == 1 && menuOption == 2) {
                    menuOption = 3;
                }

                switch (menuOption) {
                    case 0:
                        this.subState = 4;
                        this.confirmed = 0;
                        this.brightness = 10;

                        // Preselects the first living enemy (10 + slot) as target; 10 is kept if
                        // none is alive.
                        for (this.index = 0; this.index < 3; this.index++) {
                            if (itemSlots[this.index][1] > 0) {
                                this.brightness = (byte) (10 + this.index);
                                break;
                            }
                        }
                        break;

                    case 1:
                        this.subState = 2;
                        this.confirmed = 1;
                        this.brightness = 0;

                        // Preselects the first living hero as target.
                        for (this.index = 0; this.index < 3; this.index++) {
                            if (unitStats[this.index][0] > 0) {
                                this.brightness = (byte) this.index;
                                break;
                            }
                        }
                        break;

                    case 2:
                        this.subState = 3;
                        this.confirmed = 2;
                        this.brightness = 10;

                        for (this.index = 0; this.index < 3; this.index++) {
                            if (itemSlots[this.index][1] > 0) {
                                this.brightness = (byte) (10 + this.index);
                                break;
                            }
                        }
                        break;

                    case 3:
                        this.actorIndex = this.actingSlot;
                        // Moves back to the nearest earlier hero whose columns 0 and 2 are both
                        // above zero. Slot 0 has no earlier hero to move back to.
                        switch (this.actingSlot) {
                            case 1:
                                if (unitStats[0][0] > 0 && unitStats[0][2] > 0) {
                                    --this.actingSlot;
                                }
                                break;

                            case 2:
                                if (unitStats[1][0] > 0 && unitStats[1][2] > 0) {
                                    --this.actingSlot;
                                } else if (unitStats[0][0] > 0 && unitStats[0][2] > 0) {
                                    this.actingSlot -= 2;
                                }
                                break;
                        }

                        // Runs only when the turn actually moved back. A negative actorSlots entry
                        // is skipped, since it cannot index itemCounts2.
                        if (this.actorIndex != this.actingSlot && this.actorSlots[this.actingSlot][1] >= 0 && this.actingSlot < 20) {
                            this.itemCounts2[this.actorSlots[this.actingSlot][1]][0]++;
                        }
                        break;
                }
                break;

            case -2:
                ++menuOption;

                if (this.actingSlot == 1) {
                    if (menuOption > 2) {
                        menuOption = 0;
                    }
                } else if (menuOption > 3) {
                    menuOption = 0;
                }
                break;

            case -1:
                --menuOption;

                if (this.actingSlot == 1) {
                    if (menuOption < 0) {
                        menuOption = 2;
                    }
                } else if (menuOption < 0) {
                    menuOption = 3;
                }
                break;
        }

        // Clears the key every frame, so each press is handled once.
        pendingKey = 8888;
    }

    private void drawStage2(Graphics graphics) {
        this.drawTaskItemScreen(graphics);
    }

    private void drawStage3(Graphics graphics) {
        this.drawSkillScreen(graphics);
    }
}
