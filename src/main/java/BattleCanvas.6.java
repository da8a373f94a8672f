import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that plays one battle turn by turn. Player units sit in slots 0-2 and
 * mini-pets are drawn at slots 3-5 but targeted as 10-12. Each queued action advances one animStep
 * per paint.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    public boolean running = false;

    public static int screenWidth;

    // --- drawing helper state ---
    public int index;               // loop counter / frame count of the current attack
    public int column;              // enemy slot targeted by the acting unit
    /**
     * Living player count during a mini-pet attack, then reused as the random pick among them.
     */
    public int aliveCount;
    public int actorIndex;          // current loop index / active-actor slot

    // --- rendering ---
    public Image bannerImage;
    public Image imgEffect;
    public Image bigImage;
    public Image frameImage;

    public int subState = 0;        // battle phase; 6 = battle over
    public int pendingKey = 0;      // last key code, 8888 when none is pending

    public short[][] unitStats;     // [playerUnit][slot]
    /**
     * Row is a skill id and column 1 its amount. Rows 33 and 51 also feed the per-turn
     * regeneration.
     */
    public short[][] itemCounts2;
    /**
     * Row is a mini-pet sprite id. Column 9 is the least damage that mini-pet deals.
     */
    public short[][] damageFloors;
    public short cellCol;           // per-frame step of the effect drawn by player 0
    public short cellRow;

    public short actingSlot;        // player slot currently attacking or being attacked
    public byte chosenTarget;       // target picked in the target menu

    // --- action queue / phase tracking ---
    public byte[] actionQueue;      // queued actor indices (0-2 = player, 10+ = mini-pet)
    public byte[][] actorSlots;     // [actorIndex][0]: target slot, [1]: chosen action
    public byte cursorBlink;        // total number of queued actions this turn
    public byte menuLayer;          // index into actionQueue[] currently acting

    // --- unit targeting ---
    public short[][] itemSlots;     // [slot][0]: sprite id, [1]: hp
    public short[][] slotPositions; // [slot][x|y]: screen coords of each unit slot
    /**
     * 1 or 2 ends the battle.
     */
    public byte battleResult;
    public byte brightness;         // focused target slot
    public byte confirmed;          // drawing mode of paintUnits()
    public byte animStep;           // current sub-step index within an action
    public short attackPower;       // most recent damage value
    public byte fontSize;           // player slot attacked by a mini-pet
    public int actingSprite;        // sprite id of the attacking mini-pet
    public byte actionDone;         // 1 = the acting unit is animated by animateUnit()
    /**
     * Reset to 0 whenever a special attack resolves.
     */
    public int comboCount2;

    public static Random random = new Random();

    // =========================================================
    // Rendering
    // =========================================================

    private void paintUnits(Graphics graphics) {
        drawBackground(graphics);
        // Player units (slots 0-2)
        for (index = 0; index < 3; index++) {
            // Column 0 of a player row is its presence flag: 0 hides it, 2 makes it skip its next
            // action.
            if (unitStats[index][0] > 0) {
                switch (confirmed) {
                    case 0:
                    case 2:
                        drawUnitSlot(graphics, slotPositions[index][0], slotPositions[index][1], index, 0, 0, index == actingSlot ? 1 : 0);
                        break;
                    case 1:
                        drawUnitSlot(graphics, slotPositions[index][0], slotPositions[index][1], index, 0, 0, index == brightness ? 3 : 0);
                        break;
                }
            }

        }
        // Mini-pets (slots 3-5)
        for (index = 0; index < 3; index++) {
            if (itemSlots[index][0] > 0 && itemSlots[index][1] > 0) {
                switch (confirmed) {
                    case 0:
                    case 2:
                        // Mini-pet focus values are 10-12, so brightness - 10 maps them to rows
                        // 0-2.
                        drawUnitSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1], itemSlots[index][0], 0, 0, index == brightness - 10 ? 2 : 0);
                        break;
                    case 1:
                        drawUnitSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1], itemSlots[index][0], 0, 0, 0);
                        break;
                }

            }
        }

        drawHpBars(graphics);

        // -1 moves the focus to a lower slot and -2 to a higher one, skipping one empty slot.
        // Focus never crosses between player slots 0-2 and mini-pet slots 10-12. At an edge it
        // stays put.
        switch (pendingKey) {
            case -1: {
                switch (brightness) {
                    case 1:

                        // Player slots are tested by presence (column 0), mini-pet slots by hp
                        // (column 1).
                        if (unitStats[0][0] > 0) {
                            brightness--;
                        }
                        break;
                    case 2:

                        if (unitStats[1][0] > 0) {
                            brightness--;
                        } else if (unitStats[0][0] > 0) {
                            brightness -= 2;
                        }
                        break;
                    case 11:

                        if (itemSlots[0][1] > 0) {
                            brightness--;
                        }
                        break;
                    case 12:

                        if (itemSlots[1][1] > 0) {
                            brightness--;
                        } else if (itemSlots[0][1] > 0) {
                            brightness -= 2;
                        }
                        break;
                }

                break;
            }
            case -2: {
                switch (brightness) {
                    case 0:

                        if (unitStats[1][0] > 0) {
                            brightness++;
                        } else if (unitStats[2][0] > 0) {
                            brightness += 2;
                        }
                        break;
                    case 1:

                        if (unitStats[2][0] > 0) {
                            brightness++;
                        }
                        break;
                    case 10:

                        if (itemSlots[1][1] > 0) {
                            brightness++;
                        } else if (itemSlots[2][1] > 0) {
                            brightness += 2;
                        }
                        break;
                    case 11:

                        if (itemSlots[2][1] > 0) {
                            brightness++;
                        }
                        break;
                }
                break;
            }
            case -6:
            case 53: {
                switch (confirmed) {
                    case 0:
                        // Mode 0 passes -1 as the chosen target. This overwrites actorIndex.
                        actorIndex = -1;
                        break;
                    case 1:
                    case 2:
                        actorIndex = chosenTarget;
                        break;
                }
                advanceBattleTurn((byte) actingSlot, (byte) actorIndex, brightness);

                break;

            }
            case -7:
                // Key -7 leaves the target menu by returning to phase 1.
                subState = 1;

                break;
        }

        // Each key code is handled once. This method runs every frame, so leaving it set would
        // repeat the move or confirm on every repaint.
        pendingKey = 8888; // clear one-shot dispatch after use
    }

    private void playTurnStep(Graphics graphics) {

        // All queued actions for the turn have played. Counters are reset before the battle state
        // is checked.
        if (menuLayer >= cursorBlink) {
            pendingKey = 8888; // no pending key
            // end-of-turn housekeeping
            menuLayer = 0;
            subState = 0;
            actingSlot = 0;
            battleResult = checkBattleState();
            // Results 1 and 2 end the battle, so regeneration is skipped.
            if (battleResult == 1 || battleResult == 2) {
                subState = 6;
                return;
            }
            // per-turn regeneration, capped at the maximum in slot 4
            if (unitStats[0][20] == 33) {
                unitStats[0][2] += itemCounts2[33][1]
                        * itemCounts2[51][1];
                if (unitStats[0][2] > unitStats[0][4])
                    unitStats[0][2] = unitStats[0][4];
            }

            return;
        }

        actorIndex = actionQueue[menuLayer];
        if (actorIndex < 3) {
            // player unit acting
            column = ((int) actorSlots[actorIndex][0]) - 10;

            // ── Skip actors that cannot act this turn ──
            if (unitStats[actorIndex][2] <= 0 || unitStats[actorIndex][0] == 2) {
                // Setting the flag to 1 means a unit marked 2 sits out exactly one turn before it
                // can act again.
                unitStats[actorIndex][0] = 1;
                menuLayer++;
                return;
            }
            // ── If the chosen enemy is down, retarget the first one still standing ──
            if (actionDone == 0 && column >= 0) {
                if (itemSlots[column][1] <= 0) {
                    index = 0;
                    column = -1;
                    for (; index < 3; index++) {
                        if (itemSlots[index][1] > 0) {
                            column = index;
                            // The new target is also written back into actorSlots, because later
                            // steps read the target from there rather than from column.
                            actorSlots[actorIndex][0] = (byte) (column + 10);
                            break;
                        }
                    }
                }
                // Reached only after a search with no standing mini-pet. animStep is reset so the
                // next queued actor starts at step 1.
                if (column == -1) {
                    // No enemy left — skip this action
                    animStep = 0;
                    menuLayer++;
                    return;
                }
            }
        } else {
            // mini-pet acting

            column = -1;

            // ── Skip defeated mini-pets immediately — no animation ──
            if (actionDone == 0 && itemSlots[actorIndex - 10][1] <= 0) {
                menuLayer++;
                return;
            }
        }
        drawBackground(graphics);

        // Player units not involved in the action
        for (index = 0; index < 3; index++) {
            // The actor and any player under a mini-pet's attack are left out here, because the
            // action code draws them itself.
            if (unitStats[index][0] > 0
                    && actorIndex != index && fontSize != index) {
                drawUnitSlot(graphics, slotPositions[index][0], slotPositions[index][1], index, 0, 0, 0);

            }
        }

        // Mini-pets not involved in the action
        for (index = 0; index < 3; index++) {
            // For a player actor, actorIndex - 10 is negative, so only the target column is
            // excluded.
            if (itemSlots[index][1] > 0 && index != column
                    && actorIndex - 10 != index) {
                drawUnitSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1], itemSlots[index][0], 0, 0, 0);
            }
        }

        if (actionDone == 1) {
            // A mini-pet actor has column -1, so animateUnit gets the attacked player slot
            // instead.
            animateUnit(actorIndex, (column == -1) ? fontSize : column, graphics);
        } else {
            if (actorIndex < 3) { // player unit acting

                animStep++;
                // ── Direct attack on the target slot ──
                if (actorSlots[actorIndex][1] == -1) {
                    switch (animStep) {
                        case 1:
                            // Attack stat minus target defence, never below 1. For example, 12 -
                            // 15 gives 1.
                            attackPower = (short) (unitStats[actorIndex][6] - itemSlots[column][3]);
                            if (attackPower <= 0) {
                                attackPower = 1;
                            }

                            actingSlot = (short) actorIndex;
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                            // The attacker is drawn 20 px right of the target. At step 2 the
                            // target is pushed 7 px left, and the damage number rises 4 px per
                            // step through step 4.
                            drawUnitSlot(graphics, slotPositions[column + 3][0] + 20, slotPositions[column + 3][1], actorIndex, 1, 0, 0);
                            break;
                        case 2:
                            drawUnitSlot(graphics, slotPositions[column + 3][0] - 7, slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[column + 3][0] + 20, slotPositions[column + 3][1], actorIndex, 1, 0, 0);
                            graphics.setColor(0xFF0000);
                            graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, ((slotPositions[column + 3][1] - 28) - 22), 20);
                            break;
                        case 3:
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 0, 0, 0);
                            graphics.setColor(0xFF0000);
                            graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, slotPositions[column + 3][1] - 32 - 22, 20);
                            break;
                        case 4:
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 0, 0, 0);
                            graphics.setColor(0xFF0000);
                            graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, slotPositions[column + 3][1] - 36 - 22, 20);
                            // -1 marks a direct attack, and -2 at the end of a mini-pet attack
                            // marks that one.
                            applyEffect(actorIndex, column, -1);
                            break;
                    }
                }

                // ── Skills 0-19 ──
                if (actorSlots[actorIndex][1] >= 0 && actorSlots[actorIndex][1] <= 19) {
                    drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 0, 0, 0);
                    if (animStep % 2 == 0) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillArc(slotPositions[actorIndex][0] - 8, slotPositions[actorIndex][1] - 20, 8, 8, 0, 360);
                    }
                    // Step n draws effect frames from n - 2 up to n, clamped to 1-5. Step 4 draws
                    // frames 2, 3 and 4, so each frame stays visible for three steps.
                    switch (animStep) {
                        case 1:
                            // Skills 0-19 take a fixed amount from the skill table, with no
                            // defence subtracted.
                            attackPower = itemCounts2[actorSlots[actorIndex][1]][1];
                            drawEffect(graphics,
                                    1,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);

                            break;
                        case 2:
                            drawEffect(graphics,
                                    1,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    2,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);

                            break;
                        case 3:
                            drawEffect(graphics,
                                    1,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    2,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    3,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);

                            break;
                        case 4:
                            drawEffect(graphics,
                                    2,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    3,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    4,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);

                            break;
                        case 5:
                            drawEffect(graphics,
                                    3,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    4,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    5,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            break;
                        case 6:
                            drawEffect(graphics,
                                    4,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            drawEffect(graphics,
                                    5,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            break;
                        case 7:
                            drawEffect(graphics,
                                    5,
                                    slotPositions[actorSlots[actorIndex][0]][0] - 7 + 4,
                                    slotPositions[actorSlots[actorIndex][0]][1] + 8,
                                    0);
                            break;
                    }

                    // Damage number drifts upward after step 4
                    if (animStep > 4) {
                        graphics.setColor(0xFF00FF);
                        graphics.drawString(String.valueOf(attackPower),
                                slotPositions[actorSlots[actorIndex][0]][0] + 14,
                                ((slotPositions[actorSlots[actorIndex][0]][1] - 38) - 16) - ((animStep - 4) << 1), 20);

                        if (animStep >= 7) {
                            // applyEffect gets the stored target slot here but column for enemy
                            // attacks.
                            applyEffect(actorIndex, actorSlots[actorIndex][0], actorSlots[actorIndex][1]);
                            return;
                        }

                    }
                }
                // ── Special attacks (ids 23 and up) ──
                if (actorSlots[actorIndex][1] >= 23) {
                    if (animStep == 1) {
                        // The stat is read at column id + 6, so id 23 reads column 29. With stat
                        // 40, column 9 at 10 and target defence 9: 40 * 10 / 20 = 20, minus 9 >> 1
                        // = 4, gives 16. The result never drops below 4.
                        attackPower = (short) (unitStats[actorIndex][actorSlots[actorIndex][1] + 6] * unitStats[actorIndex][9] / 20);
                        attackPower -= (short) (itemSlots[column][3] >> 1);
                        if (attackPower < 4) {
                            attackPower = 4;
                        }
                    }
                    drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 2, 0, 0);
                    if (((actorIndex == 0) || (actorIndex == 1)) || (actorIndex == 2)) {
                        if ((animStep % 2) == 1) {
                            graphics.setColor(0xFFFFFF);
                            graphics.fillArc(slotPositions[actorIndex][0] - 8, slotPositions[actorIndex][1] - 20, 8, 8, 0, 360);
                        }
                    }

                    // frame count of the attack
                    switch (actorIndex) {
                        case 0:
                            index = 4;
                            break;
                        case 1: {
                            if (actorSlots[actorIndex][1] - 23 + 1 == 1) {
                                index = 5;
                            } else if (actorSlots[actorIndex][1] - 23 + 1 == 2) {
                                index = 8;
                            } else if (actorSlots[actorIndex][1] - 23 + 1 == 3) {
                                index = 11;
                            }
                        }
                        break;
                        case 2: {
                            if (actorSlots[actorIndex][1] - 23 + 1 == 1) {
                                index = 5;
                            } else if (actorSlots[actorIndex][1] - 23 + 1 == 2) {
                                index = 8;
                            } else if (actorSlots[actorIndex][1] - 23 + 1 == 3) {
                                index = 11;
                            }
                        }
                        break;
                    }

                    if (animStep <= index) {
                        if ((animStep % 4) == 0) {
                            drawUnitSlot(graphics, slotPositions[column + 3][0] - 7, slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                        } else {
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                        }
                    } else {
                        drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], itemSlots[column][0], 0, 0, 0);
                    }
                    if (animStep >= index) {
                        graphics.setColor(0xFF0000);
                        // The number appears from the last effect frame on and rises 2 px per
                        // step.
                        graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, ((slotPositions[column + 3][1] - 38) - 16) - ((animStep - (index - 1)) << 1), 20);

                    }
                    if (animStep <= index) {
                        // Only actor 0's effect travels, and only before the last frame. Actors 1
                        // and 2 draw theirs on the target itself.
                        if ((actorIndex == 0) && (animStep < index)) {
                            if (actorSlots[actorIndex][1] == 24) {
                                // Id 24 falls straight down onto the target. With target y 100 and
                                // 4 frames, the step is 25, so steps 1-3 draw it at y 25, 50 and
                                // 75.
                                cellCol = slotPositions[column + 3][0];
                                cellRow = (short) (slotPositions[column + 3][1] / index);
                                drawEffect(graphics,
                                        actorSlots[actorIndex][1] - 23 + 1, cellCol + 3, animStep * cellRow, 1);

                            } else {
                                // The step per frame moves the effect from 25 px left of the actor
                                // toward the target. With actor x 150, target x 40 and 4 frames it
                                // is (150 - 25 - 40) / 4 = 21 px. A zero step is raised to 1 so
                                // the effect still moves.
                                cellCol = (short) ((slotPositions[actorIndex][0] - 25 - slotPositions[column + 3][0]) / index);
                                cellRow = (short) ((slotPositions[actorIndex][1] - slotPositions[column + 3][1]) / index);
                                cellCol = (cellCol == 0) ? (short) (cellCol + 1) : cellCol;
                                cellRow = (cellRow == 0) ? (short) (cellRow + 1) : cellRow;
                                drawEffect(graphics,
                                        actorSlots[actorIndex][1] - 23 + 1, slotPositions[actorIndex][0] - animStep * cellCol - 25, slotPositions[actorIndex][1] - animStep * cellRow, 1);

                            }
                        }
                        if (actorIndex == 1) {
                            drawEffect(graphics,
                                    actorSlots[actorIndex][1] - 23 + 1, slotPositions[column + 3][0], slotPositions[column + 3][1], 3);
                        }
                        if (actorIndex == 2) {
                            drawEffect(graphics,
                                    actorSlots[actorIndex][1] - 23 + 1, slotPositions[column + 3][0], slotPositions[column + 3][1], 4);
                        }
                    }
                    // The attack resolves two steps after the last effect frame, at step 6 for
                    // actor 0.
                    if (animStep >= index + 2) {
                        comboCount2 = 0;
                        applyEffect(actorIndex, column, actorSlots[actorIndex][1]);
                        return;
                    }

                }
            } else { // mini-pet acting
                // actorIndex becomes an itemSlots row for the rest of this frame. The next frame
                // reloads it from actionQueue.
                actorIndex -= 10;
                animStep++;
                switch (animStep) {
                    case 1:
                        index = 0;
                        aliveCount = 0;
                        for (; index < 3; index++) {
                            if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                                aliveCount++;
                            }
                        }
                        // fontSize = -1 marks that no player unit is under attack.
                        if (aliveCount == 0) {
                            fontSize = -1;
                            animStep = 0;
                            menuLayer++;
                            return;
                        }

                        // pick a random living player unit
                        index = 0;
                        // aliveCount becomes a 0-based pick among the living units. The loop below
                        // walks slots until fontSize has counted that many plus one, so index
                        // stops one past the chosen slot. With slots 0 and 2 alive and pick 1,
                        // index ends at 3, giving slot 2.
                        aliveCount = Math.abs(random.nextInt()) % aliveCount;
                        fontSize = (byte) -1;
                        for (; fontSize < aliveCount; index++) {
                            if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                                fontSize++;
                            }
                        }
                        fontSize = (byte) (index - 1);
                        // Mini-pet attack minus the target's column 7, floored at column 9 of the
                        // floor row for that mini-pet's sprite.
                        attackPower = (short) (itemSlots[actorIndex][2] - unitStats[fontSize][7]);
                        if (attackPower <= damageFloors[itemSlots[actorIndex][0]][9]) {
                            attackPower = (damageFloors[itemSlots[actorIndex][0]][9]);

                        }

                        // actingSlot and actingSprite record the attack for drawing outside this
                        // method.
                        actingSlot = (short) fontSize;
                        actingSprite = itemSlots[actorIndex][0];
                        drawUnitSlot(graphics, slotPositions[fontSize][0], slotPositions[fontSize][1], fontSize, 0, 0, 0);
                        // The mini-pet is drawn 30 px left of its target. At step 2 the target is
                        // pushed 7 px right, and the number rises 4 px per step.
                        drawUnitSlot(graphics, slotPositions[fontSize][0] - 30, slotPositions[fontSize][1], itemSlots[actorIndex][0], 1, 0, 0);
                        break;
                    case 2:
                        drawUnitSlot(graphics, slotPositions[fontSize][0] + 7, slotPositions[fontSize][1], fontSize, 0, 0, 0);
                        drawUnitSlot(graphics, slotPositions[fontSize][0] - 30, slotPositions[fontSize][1], itemSlots[actorIndex][0], 1, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[fontSize][0] + 9, slotPositions[fontSize][1] - 30, 20);
                        return;
                    case 3:

                        drawUnitSlot(graphics, slotPositions[fontSize][0], slotPositions[fontSize][1], fontSize, 0, 0, 0);
                        drawUnitSlot(graphics, slotPositions[actorIndex + 3][0], slotPositions[actorIndex + 3][1], itemSlots[actorIndex][0], 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[fontSize][0] + 9, slotPositions[fontSize][1] - 34, 20);
                        return;
                    case 4:

                        drawUnitSlot(graphics, slotPositions[fontSize][0], slotPositions[fontSize][1], fontSize, 0, 0, 0);
                        drawUnitSlot(graphics, slotPositions[actorIndex + 3][0], slotPositions[actorIndex + 3][1], itemSlots[actorIndex][0], 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[fontSize][0] + 9, slotPositions[fontSize][1] - 38, 20);
                        applyEffect(actorIndex, fontSize, -2);
                        return;
                }

            }
        }
    }
}
