import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {

	public boolean running = false;

	public static Random random = new Random();

	public int frameIndex;

	public int level2;

	public int comboCount2;

	public static int screenWidth;

	public static int screenHeight;

	public static int tileSize;

	public int column;

	public int index, aliveCount;

	public int cursorRow = 0;

	public int subState = 0;

	public boolean battleEnded = false;

	public boolean dirty = false;

	public int acItemIndex;

	public short actingSlot;

	public byte battleResult;

	public byte animStep;

	public boolean defending;

	public Image fireImage, flashImage, imgDamage, bigImage, hudSheet,
			arrowImage, frameImage;

	public byte menuLayer;

	public int encounterSteps;

	public int[][] effectRects;

	public int[] expTable;

	public short[][] unitStats;

	public int[] itemCounts;

	public String[] skillNames;

	public String[][] skillNames2;

	public short[][] itemCounts2;

	public String[][] itemNames;

	public short[][] damageFloors;

	public short[][] itemSlots;

	public short[][] slotPositions;

	public short[] minimapFlags;

	public short attackPower;

	public byte fontSize;

	public byte actionDone;

	private void applyEffect(int kind, /* 我方角色 */
	int unit, /* 目标 */
	int step) /* -1 普通攻击, 0到19 道具, 23起 技能, 小于-1 敌方攻击 */
	{

		if (step >= -1)
		{
			if (step == -1)
			{
				// A normal attack is not clamped here; a negative result is reset to 0 further
				// down when the target is found dead.
				itemSlots[unit][1] -= attackPower;
			}
			if (step >= 23)
			{
				switch (kind) {
				case 1:
					switch (step) {
					case 25:
						itemSlots[unit][2] -= attackPower;
						if (itemSlots[unit][2] < 0) {
							itemSlots[unit][2] = 0;
						}
						break;
					case 24:
						itemSlots[unit][3] -= attackPower;
						if (itemSlots[unit][3] < 0) {
							itemSlots[unit][3] = 0;
						}
						break;
					case 23:
						itemSlots[unit][4] -= attackPower;
						if (itemSlots[unit][4] < 0) {
							itemSlots[unit][4] = 0;
						}
						sortOrder(menuLayer + 1);
						break;

					default:
						break;
					}

					break;
				case 2:
					if (step > 23) {
						if (itemSlots[unit][1] - attackPower >= 0) {
							// The gain is a quarter of the damage, limited to what the target had
							// left. For example, 40 damage against 100 remaining gives 10, and 40
							// damage against 20 remaining gives 5. The result is then capped at
							// column 4.
							unitStats[kind][2] += attackPower >> 2;
						} else {
							unitStats[kind][2] += itemSlots[unit][1] >> 2;
						}
						if (unitStats[kind][2] > unitStats[kind][4]) {
							unitStats[kind][2] = unitStats[kind][4];
						}
					}
					break;
				default:
					break;
				}

				// 角色1的技能不扣目标生命
				if (kind == 0 || kind == 2) {
					if (step == 25) {
						itemSlots[unit][1] = (short) (itemSlots[unit][1] - minimapFlags[unit]);
					} else {
						itemSlots[unit][1] -= attackPower;
					}
				}

				if (step == 25) {
					if (!defending) {
						// Integer arithmetic keeps 40%, so 50 becomes 20 and 7 becomes 2.
						unitStats[kind][3] = (short) (unitStats[kind][3] * 4 / 10);
					}
				} else {
					// The cost is read from column step + 3, so skill 23 uses column 26 and skill
					// 24 uses column 27.
					unitStats[kind][3] -= unitStats[kind][step + 3];
				}
			}

			if (step >= 0 && step <= 19)// 用道具
			{
				// The flag records that the target was at 0 before the item. If it is above 0
				// afterwards, its state becomes 2.
				level2 = 0;// 如果目标已经死亡，置值为1
				if (unitStats[unit][2] == 0) {
					level2 = 1;
				}

				applyItemEffect((byte) step, (byte) unit);

				if (unitStats[unit][2] > 0 && level2 == 1) {
					unitStats[unit][0] = 2;
				}
			}

			// Item use, steps 0 to 19, is excluded, so it never ends the action through actionDone
			// here.
			if (itemSlots[unit][1] <= 0 && (step < 0 || step > 19)) {// 目标死了
				itemSlots[unit][1] = 0;
				actionDone = 1;
			} else {
				if (step == -1) {
					index = 0;

					if (unitStats[kind][22] == 27) {
						index = 250;
					}
					if (unitStats[kind][22] == 34) {
						// The bonus grows with the product of two counters but is capped at 800,
						// so this roll never exceeds an 80% chance.
						index += (itemCounts2[52][1] * itemCounts2[34][1]);if(index >800)index =800;
					}

					// menuLayer advances only when the roll fails, so a successful roll leaves the
					// turn where it is.
					if (!rollChance(index)) {

						menuLayer += 1;
					}
				} else {
					menuLayer += 1;
				}

			}
		} else {
			// 敌方攻击
			unitStats[unit][2] -= attackPower;
			if (unitStats[unit][2] <= 0) {
				unitStats[unit][2] = 0;
				actionDone = 1;
			} else {
				// Enemy follow-up odds come from column 10 of the enemy's type row, again out of
				// 1000.
				if (!rollChance(damageFloors[itemSlots[unit][0]][10])) {
					menuLayer += 1;
				}
				fontSize = -1;
			}
		}
		animStep = 0;
	}

	private String levelUpSkill(int unit, /* 指定的角色 */
	int skill, /* 指定技能, 取值20到22*/
	int exp) /* 增加的经验值 */
	{
		// The skill column holds an id of 28 or more. Its offset from 28 selects the experience
		// row 46 + offset and the stat row 28 + offset.
		level2 = unitStats[unit][skill] - 28;
		itemCounts2[level2 + 46][0] += exp;

		// Every 20 points gives one level. The counter resets to 0, so any excess beyond 20 is
		// discarded.
		if (itemCounts2[level2 + 46][0] >= 20) {
			itemCounts2[level2 + 46][1]++;
			itemCounts2[level2 + 46][0] = 0;
			encounterSteps = -1;
			// Ids 28 to 31 raise columns 6 to 9 and id 32 raises column 4. Any other id stays at
			// -1 and raises no stat.
			switch (level2 + 28) {
			case 28:
			case 29:
			case 30:
			case 31:
				encounterSteps = 6 + level2;
				break;
			case 32:
				encounterSteps = 4;
				break;
			}
			if (encounterSteps >= 0) {
				unitStats[unit][encounterSteps] += itemCounts2[level2 + 28][1];
			}
			return itemNames[level2 + 28][0] + "升级！";
		}

		return "";
	}

	private void animateUnit(int at/* 行动单位 */, int dt/* 攻击目标 */,
			Graphics g) {
		if (at < 3) {
			drawUnitSlot(g, slotPositions[at][0], slotPositions[at][1],
					acItemIndex, 0, 0, 0);
			dt += 3;
			if (animStep == 0) {
				drawUnitSlot(g, slotPositions[dt][0], slotPositions[dt][1],
						itemSlots[dt - 3][0], 0, 0, 0);
			}
		} else {
			// Enemy actors are numbered from 10, so 10 to 12 map to slots 3 to 5. Party targets
			// are shifted by 3 for the same reason.
			at -= 10;
			at += 3;
			drawUnitSlot(g, slotPositions[at][0], slotPositions[at][1],
					itemSlots[at - 3][0], 0, 0, 0);

			if (animStep == 0) {

				drawUnitSlot(g, slotPositions[dt][0], slotPositions[dt][1],
						dt, 0, 0, -1);

			}
		}

		animStep++;

		// After the third frame the sequence resets and the turn advances.
		switch (animStep) {
		case 1:
			drawEffect(g, 1, slotPositions[dt][0] + 7, slotPositions[dt][1] + 10,
					2);
			break;
		case 2:
			drawEffect(g, 2, slotPositions[dt][0] + 7, slotPositions[dt][1] - 20,
					2);
			break;
		case 3:
			drawEffect(g, 2, slotPositions[dt][0] + 7, slotPositions[dt][1] - 40,
					2);
			actionDone = 0;
			animStep = 0;
			menuLayer += 1;
			fontSize = -1;
			break;
		}
	}

	private void drawEffect(Graphics g, int stype, int x, int y, int frameNum) {

		if (frameNum == 0) {
			switch (stype) {
			case 1:
				g.setColor(0xf3cb0c);
				g.drawArc(x + 10, y - 39, 30, 3, 0, 360);
				g.drawArc(x + 11, y - 39, 29, 2, 0, 360);

				break;
			case 2:
				g.setColor(0xf4a30b);
				g.drawArc(x + 5, y - 34, 40, 7, 120, 300);
				g.drawArc(x + 6, y - 34, 38, 6, 120, 300);
				g.drawArc(x + 7, y - 34, 36, 5, 120, 300);
				break;
			case 3:
				g.setColor(0xfb5404);
				g.drawArc(x + 3, y - 26, 44, 7, 120, 300);
				g.drawArc(x + 4, y - 26, 42, 6, 120, 300);
				g.drawArc(x + 5, y - 26, 40, 5, 120, 300);
				break;
			case 4:
				g.setColor(0xfb5404);
				g.drawArc(x + 1, y - 17, 49, 8, 120, 300);
				g.drawArc(x + 2, y - 17, 47, 7, 120, 300);
				g.drawArc(x + 3, y - 17, 45, 6, 120, 300);
				break;
			case 5:
				g.setColor(0xfd0f02);
				g.drawArc(x, y - 8, 51, 8, 120, 300);
				g.drawArc(x + 1, y - 8, 49, 7, 120, 300);
				g.drawArc(x + 2, y - 7, 47, 5, 120, 300);
				break;
			}
		}

		if (frameNum == 1) {
			switch (stype) {
			case 1:
				y += 8;
				break;
			case 2:
				y += 4;
				break;
			}

			switch (stype) {
			case 1:
				switch (comboCount2) {
				case 0:
					g.setClip(x, y + effectRects[0][3], effectRects[0][4],
							effectRects[0][5]);

					g.drawImage(fireImage, x + effectRects[0][0], y
							+ effectRects[0][1], Graphics.TOP | Graphics.LEFT);
					comboCount2 = 1;
					break;
				case 1:
					g.setClip(x, y + effectRects[1][3], effectRects[1][4],
							effectRects[1][5]);
					g.drawImage(fireImage, x + effectRects[1][0], y
							+ effectRects[1][1], Graphics.TOP | Graphics.LEFT);
					comboCount2 = 2;
					break;
				case 2:
					g.setClip(x, y + effectRects[2][3], effectRects[2][4],
							effectRects[2][5]);
					g.drawImage(fireImage, x + effectRects[2][0], y
							+ effectRects[2][1], Graphics.TOP | Graphics.LEFT);
					comboCount2 = 3;
					break;
				case 3:
					g.setClip(x, y + effectRects[3][3], effectRects[3][4],
							effectRects[3][5]);
					g.drawImage(fireImage, x + effectRects[3][0], y
							+ effectRects[3][1], Graphics.TOP | Graphics.LEFT);
					comboCount2 = 0;
					break;
				}
				break;

			case 2:
				switch (comboCount2) {
				case 0:
					g.setClip(x, y - 56, 43, 56);
					g.drawImage(flashImage, x, y - 56, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 1;
					break;
				case 1:
					g.setClip(x, y - 56, 48, 56);
					// Sheet frames sit side by side. The image x offsets 0, 31, 57, 91, 121, 148
					// and 181 are running sums of the clip widths 31, 26, 34, 30, 27 and 33.
					g.drawImage(flashImage, x - 43, y - 56, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 2;
					break;
				case 2:
					g.setClip(x, y - 56, 43, 56);
					g.drawImage(flashImage, x, y - 56, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 3;
					break;
				case 3:
					g.setClip(x, y - 56, 48, 56);
					g.drawImage(flashImage, x - 43, y - 56, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 0;
					break;
				}
				break;

			case 3:
				switch (comboCount2) {

				case 0:
					g.setClip(x, y - 48, 31, 48);
					g.drawImage(imgDamage, x, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 1;
					break;
				case 1:
					g.setClip(x, y - 48, 26, 48);
					g.drawImage(imgDamage, x - 31, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 2;
					break;
				case 2:
					g.setClip(x, y - 48, 34, 48);
					g.drawImage(imgDamage, x - 57, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 3;
					break;
				case 3:
					g.setClip(x, y - 48, 30, 48);
					g.drawImage(imgDamage, x - 91, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 4;
					break;
				case 4:
					g.setClip(x, y - 48, 27, 48);
					g.drawImage(imgDamage, x - 121, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 5;
					break;
				case 5:
					g.setClip(x, y - 48, 33, 48);
					g.drawImage(imgDamage, x - 148, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 6;
					break;
				case 6:
					g.setClip(x, y - 48, 23, 48);
					g.drawImage(imgDamage, x - 181, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 0;
					break;
				}
				break;

			}

		}

		if (frameNum == 2) {
			switch (stype) {
			case 1:
				y -= 4;
				g.setColor(0xff0000);
				g.drawArc(x + 1, y - 34, 10, 35, 260, 190);
				g.drawArc(x + 1, y - 35, 9, 35, 260, 190);
				g.drawArc(x + 0, y - 35, 9, 34, 260, 190);

				g.setColor(0x760000);
				g.drawArc(x + 0, y - 34, 8, 32, 240, 190);
				g.drawArc(x + 0, y - 34, 7, 31, 240, 190);
				g.drawArc(x + 0, y - 34, 7, 30, 240, 190);
				g.drawArc(x + 0, y - 34, 7, 29, 240, 190);
				break;

			case 2:
				g.setColor(0xff0000);
				g.drawLine(x, y - 21, x, y - 3);
				g.drawLine(x + 1, y - 25, x + 1, y);
				g.drawLine(x + 2, y - 21, x + 2, y - 3);
				g.fillArc(x, y - 24, 3, 24, 0, 360);
				g.setColor(0x760000);
				g.drawLine(x + 1, y - 21, x + 1, y - 4);

				break;
			}
		}
	}

	private byte checkBattleState()// 判断战斗状态
	{
		// Unit 0 falling means defeat even if other party members are alive.
		if (unitStats[0][2] <= 0) {
			return 2;// 如果主角死亡，失败了。
		}

		for (index = 0, aliveCount = -1; index < 3; index++) {
			if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
				aliveCount = index;

				break;
			}
		}
		if (aliveCount == -1) {
			return 2;// 如果己方的人都死了，失败了。
		}

		for (index = 0, aliveCount = -1; index < 3; index++) {
			if (itemSlots[index][1] > 0) {
				aliveCount = index;

				break;
			}
		}
		if (aliveCount == -1) {
			return 1;// 如果敌方的人都死了，胜利了。
		}
		return 0;// 否则战斗继续
	}

	private static boolean rollChance(int percent)// 随机几率
	{
		// percent is out of 1000, not 100: the remainder's absolute value is 0 to 999, so 250
		// gives a 25% chance, 0 never succeeds and 1000 or more always does.
		if (Math.abs(random.nextInt() % 1000) < percent)
			return true;
		return false;
	}

	private void settleBattle()// 结算战斗
	{

		String message = "";
		switch (battleResult) {
		case 2:
			message = message + "一切都结束了。";
			break;
		case 1:
			message = message + "战斗获胜！";

			// 累计经验并结算掉落
			acItemIndex = 0;
			// frameIndex counts loop passes and is 3 afterwards. That value becomes the skill
			// experience added at the end.
			for (index = 0, frameIndex = 0; index < 3; index++, frameIndex++) {
				if (itemSlots[index][0] > 0) {

					acItemIndex += damageFloors[itemSlots[index][0]][4];

					if (rollChance(damageFloors[itemSlots[index][0]][6])) {
						message = message
								+ ("获得"
										+ itemNames[damageFloors[itemSlots[index][0]][5]][0] + "，");
						itemCounts2[damageFloors[itemSlots[index][0]][5]][0]++;
					} else if (rollChance(damageFloors[itemSlots[index][0]][8])) {
						message = message
								+ ("获得"
										+ itemNames[damageFloors[itemSlots[index][0]][7]][0] + "，");
						itemCounts2[damageFloors[itemSlots[index][0]][7]][0]++;
					}
				}
			}
			message = message + "得到" + acItemIndex + "点经验值！";

			for (index = 0; index < 3; index++) {
				if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
					unitStats[index][0] = 1;
					itemCounts[index] += acItemIndex;

					if (unitStats[index][1] < 50
							&& itemCounts[index] >= expTable[unitStats[index][1] - 1]) {
						unitStats[index][1] += 1;

						// Columns 10 to 15 hold the growth added to columns 4 to 9. Columns 2 and
						// 3 are then refilled from the new values in columns 4 and 5.
						for (column = 4; column < 10; column++) {
							unitStats[index][column] += unitStats[index][column + 6];
						}

						for (column = 2; column < 4; column++) {
							unitStats[index][column] = unitStats[index][column + 2];
						}

						message = message + skillNames[index] + "等级上升至"
								+ unitStats[index][1] + "级！";

						// Only levels 5 and 14 pass this test. They set flag column 24 or 25 and
						// name entry 0 or 8.
						if (index == 0 && unitStats[index][1] % 9 == 5
								&& unitStats[index][1] < 15) {
							unitStats[index][24 + unitStats[index][1] / 9] = 1;
							message = message
									+ skillNames[index]
									+ "学会"
									+ skillNames2[index][(unitStats[index][1] / 5 - 1) << 3]
									+ "！";
						}

					}
				}
			}

			for (index = 20; index < 23; index++) {
				if (unitStats[0][index] >= 28) {
					message += levelUpSkill(0, index, frameIndex);
				}
			}

			break;
		}

		subState = 7;

		appendText(message, -1);
	}

	private void renderBattle(Graphics g) {
		drawBackground(g);

		for (index = 0; index < 3; index++) {
			if (unitStats[index][0] > 0) {
				drawUnitSlot(g, slotPositions[index][0], slotPositions[index][1],
						index, 0, 0, (index == actingSlot) ? 1 : 0);
			}
		}

		for (index = 0; index < 3; index++) {
			if (itemSlots[index][1] > 0) {
				drawUnitSlot(g, slotPositions[index + 3][0],
						slotPositions[index + 3][1], itemSlots[index][0], 0, 0, 0);
			}
		}

		drawHpBars(g);

		// The clip is reset because the effect drawing leaves a narrow clip behind.
		g.setClip(0, 0, screenWidth, screenHeight);
		for (index = 0; index < (screenHeight >> 1); index++) {
			// Every second row is drawn with a gray whose level is the row number, so screenHeight
			// / 2 lines are drawn.
			g.setColor(index << 1, index << 1, index << 1);
			g.drawLine(0, index << 1, screenWidth, index << 1);
		}

		// The result is acted on only while dirty is false. A loss releases resources before the
		// state changes.
		if (!dirty) {
			switch (battleResult) {
			case 0:
				break;
			case 1:
				cursorRow = 2;
				subState = 0;
				break;
			case 2:
				releaseResources();

				cursorRow = 1;
				subState = 0;
				battleEnded = false;
				break;
			}
		}

	}

}
