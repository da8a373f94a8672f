/*
 * Runs a whole role-playing game in one full-screen canvas. run() fills the tables, then repaints
 * about every 139 ms, so all game logic executes inside paint. paint dispatches on appState and
 * then subState, and each handler draws, acts on the pendingKey that keyPressed filled, and resets
 * it. Exploration reads run-length map files, moves the hero one tile per four frames and rolls
 * encounters into enemySlots. A battle collects a command from each living member, orders actors
 * by speed in actionQueue and plays one step per frame until one side falls. unitStats, itemTable
 * and flagBytes are saved to one record and read back in the same order.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类
 * 继承FullCanvas实现全屏游戏渲染
 *
 * A full-screen canvas whose own thread drives the game. appState holds the APP_STATE_* value,
 * and subState is read according to it.
 *
 * Battle menu canvas holding per-character stat, equipment, item and skill screens. Each draw
 * method also handles pendingKey in the same call, so a change shows on the next repaint. index,
 * column, actorIndex, aliveCount, encounterSteps and chosenEntry serve as scratch variables shared
 * between methods, so a call can overwrite them.
 *
 * Full-screen canvas that plays one battle turn by turn. Player units sit in slots 0-2 and
 * mini-pets are drawn at slots 3-5 but targeted as 10-12. Each queued action advances one animStep
 * per paint.
 *
 * Canvas for the battle and map views. Fields such as index, column, aliveCount and frameIndex
 * serve as shared loop counters across methods. A loop on one of them must not call another method
 * that reuses the same field.
 *
 * FullCanvas from the Nokia UI API draws over the whole screen without soft-key labels, which is
 * why the intro text lists what the soft keys and number keys do.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public static int fn;
    /**
     * Set once by the constructor from defaultFont and shared by every instance. drawCurrentScene
     * applies it to each frame's Graphics, and drawOptionMenu and drawMenu use its height and
     * string widths to centre their rows.
     */
    private static Font menuFont;
    public int uiState;
    public int bootStep;
    public int appState;
    public Image bkImage;
    public Image menuImage;
    public Image highlightImage;
    public Image mapImage;
    public Image portraitImage;
    public Image iconImage;
    public Image panelImage;
    public Image borderImage;
    public Image headImage;
    public Image statusImage;
    public Image fadeImage;
    public int frameCounter = 0;
    public int waitCounter = 0;
    public boolean dialogActive = false;
    public boolean menuActive = false;
    public int menuSelection = 0;
    /**
     * Lines break at each newline. Inside drawPagedPrompt and drawWrappedText they also break
     * after every 10 characters, so TITLE_INTRO and GAME_TEXT_PAGE show this text in pages of 8
     * such lines. For this text the confirm key closes the prompt only from page 2, so the player
     * pages forward twice before it closes.
     */
    public String introText = "游戏简介\n华山脚下一户普通农家的儿子齐飞上山砍柴,救了受伤的道人,并从此处习得了武功秘籍.在县城里看到了一富商千金被土匪绑架,于是前去营救,故事就这样开始了......\n规则介绍\n本作中加入了具有附加属性的装备和任务物品，和各具特色的魔法特技，大大增加了游戏可玩性\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定\n数字键2  上\n数字键8  下\n数字键4  左\n数字键6  右";
    /**
     * Each '&' is skipped when drawn and restarts the 10-character line count, so it splits a long
     * run without showing anything. drawPagedPrompt recognises this text by reference, not by
     * content, and closes it one page sooner than other texts.
     */
    public String copyrightText = "发行:示例游戏工作室\n客服热线:\n000-0000&0000\n公司网站:\nwww.game&.example\n客服传真:\n000-0000&0001\n客服邮箱:\nservice@&game.example";
    public int textOffset;
    public byte mapId = 0;
    public byte mapLayer = 0;
    public byte[][] mapTiles;
    public byte[][] mapFlags;
    public byte[][] mapEvents = null;
    public byte[][] mapNpcs = null;
    public byte[][] mapDoors = null;
    public byte[] partyMembers = new byte[5];
    public byte partySize;
    public short gold = 0;
    public byte activeMember;
    public int stepCounter;
    public Entity[] entities = null;
    public byte selectedEntity = -1;
    public byte entityCount = 0;
    /**
     * Indexed by enemy id. drawUnitSlot passes column 0 of an enemy's row to drawStatusDot as the
     * width of the shadow ellipse under the sprite, so enemy 11 gets a 70 px shadow and enemy 3 a
     * 50 px one. Rows 0 to 2 stay empty because party members take their shadow width from
     * dropTable.
     */
    public byte[][] spriteSizes = {new byte[0], new byte[0], new byte[0], {50, 40}, {50, 40}, {50, 40}, {50, 40}, {50, 40},
            {50, 40}, {50, 40}, {50, 40}, {70, 40}, {32, 6}, {28, 6}, {32, 11}, {32, 11}, {51, 9}, {28, 6}, {28, 6},
            {24, 6}, {24, 6}, {29, 8}, {23, 8}, {33, 8}, {70, 7}};
    public int[][] actorStats;
    public int[][] enemyStats;
    public byte[][] skillLevels;
    public int[][] equipment;
    public int[][] statusEffects;
    public short playerX;
    public short playerY;
    public byte playerDirection;
    public byte playerFrame;
    public byte moveState;
    public byte battleState;
    public byte turnIndex;
    public int[] expTable;
    public byte[] inventoryCounts;
    public short[][] inventorySlots;
    public int[] damageValues;
    public String[] skillNames;
    public String[][] skillNames2;
    public String[][] itemNames;
    public long lastTime;
    public long frameStart;
    public boolean timerActive;
    public int elapsed;
    public long pauseTime;
    public String[] messageLines;
    public String[] optionLabels;
    public int viewX;
    public int viewY;
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int animDelay;
    public boolean shaking;
    public Image battleBackground;
    public Image effectImage;
    public Image numberImage;
    public int effectX;
    public int effectY;
    public byte effectFrame;
    public String[] dialogText;
    public byte dialogSpeaker;
    public byte dialogPage;
    public String[] menuLabels;
    public byte menuCount;
    public String[] subMenuLabels;
    public byte subMenuCount;
    public boolean confirmShown;
    public byte confirmIndex;
    public String[] promptLines;
    public int shopIndex;
    public int shopOffset;
    public short cameraTargetX;
    public short cameraTargetY;
    public int battleTimer;
    public int battleRound;
    public short attackerX;
    public short attackerY;
    public short defenderX;
    public short defenderY;
    public short damageX;
    public short damageY;
    public short damageShown;
    public short damageAmount;
    public byte attackerIndex;
    public byte defenderIndex;
    public byte actionType;
    public byte actionTarget;
    public int rewardExp;
    public byte rewardItem;
    public byte rewardCount;
    public byte escapeChance;
    public byte encounterRate;
    public byte[] encounterTable;
    public byte[][] enemyGroups;
    public byte groupIndex;
    public byte groupSize;
    public short[][] enemyPositions;
    public short[][] enemyStatus;
    public byte questStage;
    public byte questFlag;
    public short[] eventX;
    public short[] eventY;
    public short[] eventType;
    public byte eventIndex;
    public byte eventCount;
    public byte eventStep;
    public short eventTimer;
    public byte scriptIndex;
    public int scriptOffset;
    public byte scriptCommand;
    public boolean scriptRunning;
    public int[][] scriptVars;
    public int rollResult;
    /**
     * Shared by all instances and by the static helpers. rollChance, the encounter size, the enemy
     * pick and the enemy's choice of target all draw from this one generator, so the order of
     * those calls decides which number each gets.
     */
    public static Random random = new Random();
    public Image loadingImage;
    public int loadProgress;
    public int loadTotal;
    public byte saveSlot;
    public String[] saveNames;
    public String[] saveInfos;
    public int soundId;
    public int soundVolume;
    public int soundLoop;
    public short hintTimer;
    public byte[] hintFlags;
    public Image[] faceImages;
    public String statusMessage;
    public int messageTimer;
    public int messageX;
    public int messageY;

    /**
     * Only stores into arrays that must already be allocated: skillNames with at least 3 slots,
     * skillNames2 at least 3 by 6, itemNames at least 46 rows of 2, itemTable at least 29 rows
     * of 2, enemyTable rows up to 24 with at least 11 columns, and expTable with at least 50
     * slots. A shorter or null array throws before the remaining entries are written.
     */
    private void initTables() {
        // Each entry of skillNames is the name of the party slot with the same index. The status,
        // equipment, item and skill screens and the battle messages all show it. Row 0 of
        // skillNames2 also supplies the skill that settleBattle announces when slot 0 reaches
        // level 5 or 14.
        this.skillNames[0] = "齐飞";
        this.skillNames2[0][0] = "火焰冲击";
        this.skillNames2[0][1] = "具有一定的杀伤力";
        this.skillNames2[0][2] = "天外来电";
        this.skillNames2[0][3] = "能给敌人造成重创";
        this.skillNames2[0][4] = "横扫千军";
        this.skillNames2[0][5] = "群攻,麻痹敌人一回合,造成敌人50%的伤害";
        // Slot 1 keeps the same six-entry layout even though drawStatusPage gives it no icon menu.
        // drawSkillScreen can still list its skills once unitStats[1][23..25] are set.
        this.skillNames[1] = "老虎";
        this.skillNames2[1][0] = "维萨奇诺亚初级";
        this.skillNames2[1][1] = "具有一定的杀伤力";
        this.skillNames2[1][2] = "维萨奇诺亚中级";
        this.skillNames2[1][3] = "能给敌人造成重创";
        this.skillNames2[1][4] = "维萨奇诺亚高级";
        this.skillNames2[1][5] = "杀伤力极高，很耗精力";


        this.skillNames[2] = "兰德多";
        this.skillNames2[2][0] = "凝恩伯初级";
        this.skillNames2[2][1] = "具有一定的杀伤力";
        this.skillNames2[2][2] = "凝恩伯中级";
        this.skillNames2[2][3] = "能给敌人造成重创";
        this.skillNames2[2][4] = "凝恩伯高级";
        this.skillNames2[2][5] = "杀伤力极高，很耗精力";
        // Column 0 is the item name and column 1 is its description text. For items 0 to 28,
        // itemTable[i][1] repeats the number shown in that text, so changing one without the
        // other makes the displayed amount differ from the stored amount.
        this.itemNames[0][0] = "仙桃";
        // Items 0 to 2 add their itemTable amount to unitStats column 2 and items 3 to 5 add
        // theirs to column 3. applyItemEffect then caps these at columns 4 and 5, so 燕窝 heals 50,
        // or less when that would pass the maximum.
        this.itemNames[0][1] = "体力+20";
        this.itemTable[0][1] = 20;
        this.itemNames[1][0] = "燕窝";
        this.itemNames[1][1] = "体力+50";
        this.itemTable[1][1] = 50;
        this.itemNames[2][0] = "茯苓";
        this.itemNames[2][1] = "体力+100";
        this.itemTable[2][1] = 100;
        this.itemNames[3][0] = "蜂蜜";
        this.itemNames[3][1] = "精力+10";
        this.itemTable[3][1] = 10;
        this.itemNames[4][0] = "枸杞酒";
        this.itemNames[4][1] = "精力+30";
        this.itemTable[4][1] = 30;
        this.itemNames[5][0] = "蜜枣酒";
        this.itemNames[5][1] = "精力+50";
        this.itemTable[5][1] = 50;
        // Items 6 to 11 raise unitStats column item - 2 with no cap. 首乌 (6) adds 10 to column 4,
        // the hp maximum, and 雅弗叶 (10) adds 2 to column 8, which sortOrder uses as the speed key.
        this.itemNames[6][0] = "首乌";
        this.itemNames[6][1] = "体力上限+10";
        this.itemTable[6][1] = 10;
        this.itemNames[7][0] = "人参酒";
        this.itemNames[7][1] = "精力上限+10";
        this.itemTable[7][1] = 10;
        this.itemNames[8][0] = "人参";
        this.itemNames[8][1] = "攻击力+2";
        this.itemTable[8][1] = 2;
        this.itemNames[9][0] = "琼浆玉液";
        this.itemNames[9][1] = "防御力+2";
        this.itemTable[9][1] = 2;
        this.itemNames[10][0] = "雅弗叶";
        this.itemNames[10][1] = "敏捷+2";
        this.itemTable[10][1] = 2;
        this.itemNames[11][0] = "神晓枝";
        this.itemNames[11][1] = "魔法+2";
        this.itemTable[11][1] = 2;
        // Items 12 to 18 are weapons. drawEquipScreen accepts them only in the hand slot, and
        // applyEquipBonus adds their amount to column 6 while one is worn. Items 13 to 18 also add
        // amount / 2 + 1 to a second column, so 飞龙剑 (14) gives +15 attack and +8 to column 9.
        this.itemNames[12][0] = "铁剑";
        this.itemNames[12][1] = "攻击力1";
        this.itemTable[12][1] = 1;
        this.itemNames[13][0] = "阔银剑";
        this.itemNames[13][1] = "攻击力5";
        this.itemTable[13][1] = 5;
        this.itemNames[14][0] = "飞龙剑";
        this.itemNames[14][1] = "攻击力15";
        this.itemTable[14][1] = 15;
        this.itemNames[15][0] = "虎威剑";
        this.itemNames[15][1] = "攻击力40";
        this.itemTable[15][1] = 40;
        this.itemNames[16][0] = "笼手剑";
        this.itemNames[16][1] = "攻击力60";
        this.itemTable[16][1] = 60;
        this.itemNames[17][0] = "利器-魔云";
        this.itemNames[17][1] = "攻击力80";
        this.itemTable[17][1] = 80;
        this.itemNames[18][0] = "名器-莫邪";
        this.itemNames[18][1] = "攻击力100";
        this.itemTable[18][1] = 100;
        // Items 19 to 23 fit only the body slot and add their amount to column 7, the defence an
        // enemy attack subtracts from. 威武甲 (22) also adds 35 / 2 + 1 = 18 to column 9, and 乾坤铠
        // (23) adds 48 / 2 + 1 = 25 to column 8.
        this.itemNames[19][0] = "初级装";
        this.itemNames[19][1] = "防御1";
        this.itemTable[19][1] = 1;
        this.itemNames[20][0] = "武士装";
        this.itemNames[20][1] = "防御5";
        this.itemTable[20][1] = 5;
        this.itemNames[21][0] = "紫云甲";
        this.itemNames[21][1] = "防御14";
        this.itemTable[21][1] = 14;
        this.itemNames[22][0] = "威武甲";
        this.itemNames[22][1] = "防御35";
        this.itemTable[22][1] = 35;
        this.itemNames[23][0] = "乾坤铠";
        this.itemNames[23][1] = "防御48";
        this.itemTable[23][1] = 48;
        // Items 24 to 27 fit only the foot slot and add to column 8. 铁靴 (25) also adds 6 / 2 + 1 =
        // 4 to column 7, and 腾云靴 (26) adds 9 to column 9. Item 28 is accepted only in the hand
        // slot by drawEquipScreen and is handled by the 28..31 case of applyEquipBonus.
        this.itemNames[24][0] = "草靴";
        this.itemNames[24][1] = "敏捷1";
        this.itemTable[24][1] = 1;
        this.itemNames[25][0] = "铁靴";
        this.itemNames[25][1] = "敏捷6";
        this.itemTable[25][1] = 6;
        this.itemNames[26][0] = "腾云靴";
        this.itemNames[26][1] = "敏捷16";
        this.itemTable[26][1] = 16;
        this.itemNames[27][0] = "龙威靴";
        this.itemNames[27][1] = "敏捷32";
        this.itemTable[27][1] = 32;
        this.itemNames[28][0] = "威猛靴";
        this.itemNames[28][1] = "敏捷62";
        this.itemTable[28][1] = 62;
        // From here on, only names and descriptions are set. No itemTable amount is stored for
        // these indices.
        this.itemNames[35][0] = "武功秘籍";
        this.itemNames[35][1] = "武功秘籍";
        this.itemNames[36][0] = "木材";
        this.itemNames[36][1] = "木材";
        this.itemNames[37][0] = "老虎皮";
        this.itemNames[37][1] = "";
        this.itemNames[38][0] = "百仙果";
        this.itemNames[38][1] = "";
        this.itemNames[39][0] = "天命钥匙";
        this.itemNames[39][1] = "";

        this.itemNames[40][0] = "玲珑草";
        this.itemNames[40][1] = "";



        // Row 45 is the 卸载装备 entry. initLevelData gives it a count of 1, so findNthItem always
        // finds it and drawEquipScreen shows it as the last row. Choosing it only takes off what
        // the slot holds.
        this.itemNames[45][0] = "卸载装备";
        this.itemNames[45][1] = "";


        // Rows 3 to 24 are filled with 11 columns each. Rows 0 to 2 keep whatever values they were
        // allocated with. The meaning of each column is decided by the code that reads
        // enemyTable.
        this.enemyTable[3][0] = 20;
        this.enemyTable[3][1] = 12;
        this.enemyTable[3][2] = 10;
        this.enemyTable[3][3] = 1;
        this.enemyTable[3][4] = 3;
        this.enemyTable[3][5] = 36;
        this.enemyTable[3][6] = 600;
        this.enemyTable[3][7] = 0;
        this.enemyTable[3][8] = 400;
        this.enemyTable[3][9] = 1;
        this.enemyTable[3][10] = 120;



        this.enemyTable[4][0] = 40;
        this.enemyTable[4][1] = 22;
        this.enemyTable[4][2] = 15;
        this.enemyTable[4][3] = 4;
        this.enemyTable[4][4] = 5;
        this.enemyTable[4][5] = 0;
        this.enemyTable[4][6] = 500;
        this.enemyTable[4][7] = 3;
        this.enemyTable[4][8] = 400;
        this.enemyTable[4][9] = 1;
        this.enemyTable[4][10] = 120;



        this.enemyTable[5][0] = 200;
        this.enemyTable[5][1] = 38;
        this.enemyTable[5][2] = 30;
        this.enemyTable[5][3] = 10;
        this.enemyTable[5][4] = 50;
        this.enemyTable[5][5] = 21;
        this.enemyTable[5][6] = 999;
        this.enemyTable[5][7] = 14;
        this.enemyTable[5][8] = 999;
        this.enemyTable[5][9] = 2;
        this.enemyTable[5][10] = 120;

        this.enemyTable[6][0] = 60;
        this.enemyTable[6][1] = 31;
        this.enemyTable[6][2] = 20;
        this.enemyTable[6][3] = 9;
        this.enemyTable[6][4] = 8;
        this.enemyTable[6][5] = 37;
        this.enemyTable[6][6] = 500;
        this.enemyTable[6][7] = 1;
        this.enemyTable[6][8] = 400;
        this.enemyTable[6][9] = 2;
        this.enemyTable[6][10] = 124;

        this.enemyTable[7][0] = 120;
        this.enemyTable[7][1] = 58;
        this.enemyTable[7][2] = 35;
        this.enemyTable[7][3] = 21;
        this.enemyTable[7][4] = 30;
        this.enemyTable[7][5] = 5;
        this.enemyTable[7][6] = 700;
        this.enemyTable[7][7] = 2;
        this.enemyTable[7][8] = 700;
        this.enemyTable[7][9] = 2;
        this.enemyTable[7][10] = 300;

        this.enemyTable[8][0] = 80;
        this.enemyTable[8][1] = 41;
        this.enemyTable[8][2] = 25;
        this.enemyTable[8][3] = 14;
        this.enemyTable[8][4] = 11;
        this.enemyTable[8][5] = 6;
        this.enemyTable[8][6] = 300;
        this.enemyTable[8][7] = 8;
        this.enemyTable[8][8] = 400;
        this.enemyTable[8][9] = 3;
        this.enemyTable[8][10] = 126;

        this.enemyTable[9][0] = 100;
        this.enemyTable[9][1] = 49;
        this.enemyTable[9][2] = 30;
        this.enemyTable[9][3] = 18;
        this.enemyTable[9][4] = 16;
        this.enemyTable[9][5] = 7;
        this.enemyTable[9][6] = 300;
        this.enemyTable[9][7] = 11;
        this.enemyTable[9][8] = 300;
        this.enemyTable[9][9] = 3;
        this.enemyTable[9][10] = 130;

        this.enemyTable[10][0] = 140;
        this.enemyTable[10][1] = 67;
        this.enemyTable[10][2] = 40;
        this.enemyTable[10][3] = 25;
        this.enemyTable[10][4] = 45;
        this.enemyTable[10][5] = 9;
        this.enemyTable[10][6] = 350;
        this.enemyTable[10][7] = 10;
        this.enemyTable[10][8] = 350;
        this.enemyTable[10][9] = 5;
        this.enemyTable[10][10] = 128;

        this.enemyTable[11][0] = 500;
        this.enemyTable[11][1] = 100;
        this.enemyTable[11][2] = 100;
        this.enemyTable[11][3] = 25;
        this.enemyTable[11][4] = 999;
        this.enemyTable[11][5] = 18;
        this.enemyTable[11][6] = 15;
        this.enemyTable[11][7] = 2;
        this.enemyTable[11][8] = 300;
        this.enemyTable[11][9] = 4;
        this.enemyTable[11][10] = 134;

        this.enemyTable[12][0] = 65;
        this.enemyTable[12][1] = 45;
        this.enemyTable[12][2] = 36;
        this.enemyTable[12][3] = 35;
        this.enemyTable[12][4] = 9;
        this.enemyTable[12][5] = 1;
        this.enemyTable[12][6] = 350;
        this.enemyTable[12][7] = 4;
        this.enemyTable[12][8] = 350;
        this.enemyTable[12][9] = 4;
        this.enemyTable[12][10] = 140;

        this.enemyTable[13][0] = 90;
        this.enemyTable[13][1] = 55;
        this.enemyTable[13][2] = 42;
        this.enemyTable[13][3] = 38;
        this.enemyTable[13][4] = 10;
        this.enemyTable[13][7] = 3;
        this.enemyTable[13][8] = 400;
        this.enemyTable[13][5] = 10;
        this.enemyTable[13][6] = 15;
        this.enemyTable[13][9] = 4;
        this.enemyTable[13][10] = 100;

        this.enemyTable[14][0] = 100;
        this.enemyTable[14][1] = 66;
        this.enemyTable[14][2] = 50;
        this.enemyTable[14][3] = 45;
        this.enemyTable[14][4] = 11;
        this.enemyTable[14][5] = 18;
        this.enemyTable[14][6] = 20;
        this.enemyTable[14][7] = 2;
        this.enemyTable[14][8] = 400;
        this.enemyTable[14][9] = 5;
        this.enemyTable[14][10] = 100;
        this.enemyTable[15][0] = 120;
        this.enemyTable[15][1] = 78;
        this.enemyTable[15][2] = 55;
        this.enemyTable[15][3] = 48;
        this.enemyTable[15][4] = 12;
        // Column 5 is written twice for this row. The later value, 12, is the one kept.
        this.enemyTable[15][5] = 18;
        this.enemyTable[15][7] = 38;
        this.enemyTable[15][8] = 500;
        this.enemyTable[15][5] = 12;
        this.enemyTable[15][6] = 15;
        this.enemyTable[15][9] = 5;
        this.enemyTable[15][10] = 100;
        this.enemyTable[16][0] = 130;
        this.enemyTable[16][1] = 88;
        this.enemyTable[16][2] = 66;
        this.enemyTable[16][3] = 55;
        this.enemyTable[16][4] = 13;
        this.enemyTable[16][5] = 39;
        this.enemyTable[16][6] = 250;
        this.enemyTable[16][7] = 4;
        this.enemyTable[16][8] = 300;
        this.enemyTable[16][9] = 6;
        this.enemyTable[16][10] = 100;
        this.enemyTable[17][0] = 150;
        this.enemyTable[17][1] = 98;
        this.enemyTable[17][2] = 72;
        this.enemyTable[17][3] = 58;
        this.enemyTable[17][4] = 14;
        this.enemyTable[17][5] = 3;
        this.enemyTable[17][6] = 300;
        this.enemyTable[17][7] = 5;
        this.enemyTable[17][8] = 400;
        this.enemyTable[17][9] = 6;
        this.enemyTable[17][10] = 100;
        this.enemyTable[18][0] = 180;
        this.enemyTable[18][1] = 106;
        this.enemyTable[18][2] = 76;
        this.enemyTable[18][3] = 62;
        this.enemyTable[18][4] = 15;
        this.enemyTable[18][5] = 3;
        this.enemyTable[18][6] = 350;
        this.enemyTable[18][7] = 11;
        this.enemyTable[18][8] = 15;
        this.enemyTable[18][9] = 7;
        this.enemyTable[18][10] = 100;
        this.enemyTable[19][0] = 200;
        this.enemyTable[19][1] = 110;
        this.enemyTable[19][2] = 80;
        this.enemyTable[19][3] = 70;
        this.enemyTable[19][4] = 16;
        this.enemyTable[19][5] = 3;
        this.enemyTable[19][6] = 400;
        this.enemyTable[19][7] = 4;
        this.enemyTable[19][8] = 400;
        this.enemyTable[19][9] = 7;
        this.enemyTable[19][10] = 100;
        this.enemyTable[20][0] = 210;
        this.enemyTable[20][1] = 135;
        this.enemyTable[20][2] = 95;
        this.enemyTable[20][3] = 79;
        this.enemyTable[20][4] = 17;
        this.enemyTable[20][5] = 24;
        this.enemyTable[20][6] = 30;
        this.enemyTable[20][7] = 3;
        this.enemyTable[20][8] = 400;
        this.enemyTable[20][9] = 8;
        this.enemyTable[20][10] = 100;
        this.enemyTable[21][0] = 220;
        this.enemyTable[21][1] = 155;
        this.enemyTable[21][2] = 108;
        this.enemyTable[21][3] = 89;
        this.enemyTable[21][4] = 18;
        this.enemyTable[21][5] = 3;
        this.enemyTable[21][6] = 400;
        this.enemyTable[21][7] = 5;
        this.enemyTable[21][8] = 200;
        this.enemyTable[21][9] = 10;
        this.enemyTable[21][10] = 100;
        this.enemyTable[22][0] = 250;
        this.enemyTable[22][1] = 188;
        this.enemyTable[22][2] = 138;
        this.enemyTable[22][3] = 100;
        this.enemyTable[22][4] = 20;
        this.enemyTable[22][5] = 23;
        this.enemyTable[22][6] = 40;
        this.enemyTable[22][7] = 3;
        this.enemyTable[22][8] = 300;
        this.enemyTable[22][9] = 12;
        this.enemyTable[22][10] = 100;
        // Row 23 has 1500 hp and row 24 has 9999. Row 24's columns 6 and 8 are 0, and
        // rollChance(0) never succeeds, so it drops nothing.
        this.enemyTable[23][0] = 1500;
        this.enemyTable[23][1] = 220;
        this.enemyTable[23][2] = 150;
        this.enemyTable[23][3] = 120;
        this.enemyTable[23][4] = 30;
        this.enemyTable[23][5] = 3;
        this.enemyTable[23][6] = 100;
        this.enemyTable[23][7] = 5;
        this.enemyTable[23][8] = 800;
        this.enemyTable[23][9] = 10;
        this.enemyTable[23][10] = 100;
        this.enemyTable[24][0] = 9999;
        this.enemyTable[24][1] = 350;
        this.enemyTable[24][2] = 200;
        this.enemyTable[24][3] = 130;
        this.enemyTable[24][4] = 1000;
        this.enemyTable[24][5] = 0;
        this.enemyTable[24][6] = 0;
        this.enemyTable[24][7] = 0;
        this.enemyTable[24][8] = 0;
        this.enemyTable[24][9] = 15;
        this.enemyTable[24][10] = 100;
        // Through the loop below, actorIndex goes 16, 19, 22, 26 and expTable starts 16, 35, 57,
        // 83. settleBattle levels a member up when memberExp reaches expTable[level - 1], so
        // leaving level 1 takes 16 in total. The loop borrows the shared actorIndex and index
        // fields.
        this.expTable[0] = 16;
        this.actorIndex = expTable[0];
        // each level's increment grows by a fifth over the previous one
        for (this.index = 1; this.index < 50; index++) {
            this.actorIndex += this.actorIndex * 2 / 10;
            this.expTable[this.index] = this.expTable[this.index - 1] + this.actorIndex;
        }
    }

    /**
     * Indexed by enemy id. drawUnitSlot passes an enemy's row of enemyFrames to drawSpriteFrames
     * as the fixed parts cut from enemyImage, and the same row of animationFrames as the parts
     * that bob by animCycle / 3. An empty row draws nothing for that part.
     */
    public int[][] enemyFrames;
    public int[][] animationFrames;
    /**
     * drawUnitSlot reads column 0 of the pose row as the shadow width under a party sprite: 50 for
     * pose 0, 26 for pose 1 and 29 for pose 2. Slot 2 in pose 2 is the exception and takes row 1's
     * 26.
     */
    public byte[][] dropTable;

    /**
     * Sprite parts for party members, cut from partyImage at index pose * 3 + slot, so slot 1 in
     * pose 2 uses row 7. Row 9 is the downed pose, which drawUnitSlot uses while the member's hp
     * is 0. Each group of six is laid out as drawSpriteFrames expects.
     */
    public int[][] enemyAttributes;
    /**
     * Bobbing parts at the same index as enemyAttributes. Only rows 0 to 2 hold data, so only pose
     * 0 bobs.
     */
    public int[][] iconFrameExtras;
    /**
     * 1 while standing and 2 while a step is under way. drawVisibleTiles draws no hero for any
     * other value.
     */
    public byte walkState;
    /**
     * Two hundred flag bytes. initLevelData zeroes them, and the save record writes and reads them
     * in order, so the array's length is part of the save layout.
     */
    public byte[] flagBytes;

    /**
     * One row per party slot, 32 columns. As the code uses them: 0 is membership (0 absent, 1
     * active, 2 revived this round), 1 level, 2 and 3 current hp and mp, 4 and 5 their maximums, 6
     * attack, 7 defence, 8 speed and 9 the skill damage multiplier. Columns 10 to 15 are the gains
     * added to 4 to 9 on a level up. 20 to 22 hold the item ids worn on body, hand and foot, 23 to
     * 25 the learned-skill flags, 26 to 28 the skills' mp costs and 29 to 31 their power.
     */
    public short[][] unitStats;

    /**
     * Total experience per slot. After each win settleBattle adds the whole battle's experience to
     * every living member and compares the sum with expTable.
     */
    public int[] memberExp;

    public long frameSleepTime;

    /**
     * While this is true, run() sleeps a fixed 80 ms per frame. Otherwise it tops each frame up to
     * about 139 ms.
     */
    public boolean loaded;

    public int cursor;

    public int armorIndex;

    public int lineCursor;

    public int combo;

    public boolean hasNextPage;

    public int hintIndex;

    public int battleRound2;

    /**
     * Index into titleItems, 0 to 4. Confirming sets subState to titleChoice + 1, which lands on
     * TITLE_NEW_GAME through TITLE_QUIT in the same order as the labels.
     */
    public byte titleChoice;

    public String[] titleItems;

    /**
     * The page drawPagedPrompt shows, counted from 0. It is reset to 0 whenever a prompt closes,
     * so the next prompt starts at its first page.
     */
    public int textPage;

    public String[] mapNames;

    public String[] creditLines;

    public byte savePanelFrames;

    public boolean saveSucceeded;

    /**
     * Row of the system menu, 0 to 4, wrapping in both directions. It is not reset when the menu
     * closes.
     */
    public byte systemMenuCursor;

    public String[] menuItems;

    /**
     * The highlighted status-page icon, 0 to 2. It keeps its value between visits.
     */
    public short iconCursor;

    public byte equipSlot;

    public byte equipMode;

    public byte equipScroll;

    public byte equipCursor;

    public byte bagSize;

    public byte itemRow;

    /**
     * The id the player picked: an item id from drawTaskItemScreen or a skill stat index, 23 to
     * 25, from drawSkillScreen. When targetMode is 1 or 2, paintUnits hands it to
     * advanceBattleTurn as the action.
     */
    public byte chosenEntry;

    public byte skillCursor;

    /**
     * One row per party slot holding that member's command for the round. Column 0 is the target
     * (0 to 2 for a member, 10 to 12 for an enemy row) and column 1 the action (-1 attack, 0 to 19
     * an item id, 23 to 25 a skill). playTurnStep reads them when the member's turn comes.
     */
    public byte[][] actorSlots;

    public byte queueLength;

    /**
     * Position of the next actor in actionQueue while subState is 5. playTurnStep ends the round
     * when it reaches queueLength.
     */
    public byte queuePosition;

    /**
     * Screen anchors. Rows 0 to 2 are the party slots and rows 3 to 5 the enemy rows 0 to 2, so
     * enemy row r is drawn at slotPositions[r + 3].
     */
    public short[][] slotPositions;

    /**
     * Where drawSweepAnim last drew its wind effect on each enemy row.
     */
    public short[] sweepX;

    public short[] sweepY;

    /**
     * Damage per enemy row for the sweep, fixed at half that enemy's hp when the sweep starts.
     * applyEffect subtracts it for skill 25.
     */
    public short[] sweepDamage;

    /**
     * Current target: 0 to 2 for a party slot or 10 to 12 for an enemy row, the same values
     * actorSlots column 0 stores.
     */
    public byte targetCursor;

    /**
     * 0 attack, 1 item, 2 skill. drawSelection sets it, and paintUnits reads it to decide whom the
     * cursor can highlight and which action to record.
     */
    public byte targetMode;

    /**
     * applyEffect sets this to 1 when a hit brings a unit to 0 hp. playTurnStep then plays
     * animateUnit's three-frame defeat animation, which sets it back to 0 and moves the queue on.
     */
    public byte actionDone;

    /**
     * Read by applyEffect for skill 25: while true, the caster's mp is not cut again.
     * drawSweepAnim sets it after the first applyEffect call, so mp falls to 40 % only once,
     * however many enemies are hit.
     */
    public boolean defending;

    /**
     * Four frames cut from fireImage, six values each as drawEffect reads them. The first two
     * offset the drawn image. The clip starts at x and at y plus the fourth value, with the fifth
     * and sixth values as its width and height.
     */
    public int[][] effectRects;

    /**
     * Battle menu row: 0 to 3, or 0 to 2 for slot 1, whose third row stands for 重置.
     */
    public byte menuOption;

    public String[] battleMenuItems;

    /**
     * Labels for slot 1, which has no magic entry. drawMenu still centres each one by the width of
     * the battleMenuItems label in the same row.
     */
    public String[] altMenuLabels;

    /**
     * Two-phase switch for loadMap. While it is 0, a loadMap call only records the map, releases
     * the old one and enters GAME_INIT. GAME_LOADING then calls loadMap again with this at 1, and
     * that call reads the file and sets it back to 0.
     */
    public short goldReward;

    /**
     * Holds the last decoded cell (floor, flag, object) while map or collision data is read. A -2
     * run reuses these three bytes, so they must keep their values from one cell to the next.
     */
    public byte[] cellBuffer;

    /**
     * Attack-pose pictures indexed by enemy id minus 3. For an enemy drawn in a pose above 0,
     * drawUnitSlot shows entry actingSprite - 3. loadMap fills only the entries for the group of
     * its first candidate, and releaseResources clears all nine.
     */
    public Image[] enemyPhotos;

    /**
     * Text of the open dialog. appendText adds to it, and drawDialog empties it once the last page
     * has been passed.
     */
    public String dialogBuffer;

    public int charsPerLine;

    /**
     * Fills unitStats, memberExp, itemTable and flagBytes with starting values. It writes into
     * arrays the constructor allocates, so it must not run before construction has finished.
     */
    private void initLevelData() {
        // Slot 0 starts as a member at level 1 with 35/35 hp, 20/20 mp, attack 20, defence 10,
        // speed 1 and multiplier 10, nothing worn and all three skill flags set. Its skill costs
        // are 6, 10 and 18 mp and its powers 25, 40 and 60, so skill 23 deals 25 * 10 / 20 = 12
        // before half the enemy's defence is taken off.
        this.unitStats[0][0] = 1;
        this.unitStats[0][1] = 1;
        this.unitStats[0][2] = 35;
        this.unitStats[0][3] = 20;
        this.unitStats[0][4] = 35;
        this.unitStats[0][5] = 20;
        this.unitStats[0][6] = 20;
        this.unitStats[0][7] = 10;
        this.unitStats[0][8] = 1;
        this.unitStats[0][9] = 10;
        this.unitStats[0][10] = 10;
        this.unitStats[0][11] = 3;
        this.unitStats[0][12] = 4;
        this.unitStats[0][13] = 3;
        this.unitStats[0][14] = 2;
        this.unitStats[0][15] = 5;
        this.unitStats[0][16] = 0;
        this.unitStats[0][17] = 0;
        this.unitStats[0][18] = 0;
        this.unitStats[0][19] = 0;
        this.unitStats[0][20] = 0;
        this.unitStats[0][21] = 0;
        this.unitStats[0][22] = 0;
        this.unitStats[0][23] = 1;
        this.unitStats[0][24] = 1;
        this.unitStats[0][25] = 1;
        this.unitStats[0][26] = 6;
        this.unitStats[0][27] = 10;
        this.unitStats[0][28] = 18;
        this.unitStats[0][29] = 25;
        this.unitStats[0][30] = 40;
        this.unitStats[0][31] = 60;
        // Column 0 is 0 for slots 1 and 2, so they are not in the party. drawConfirmScreen skips
        // them, and sortOrder leaves them out until something sets the column to 1.
        this.unitStats[1][0] = 0;
        this.unitStats[1][1] = 1;
        this.unitStats[1][2] = 20;
        this.unitStats[1][3] = 0;
        this.unitStats[1][4] = 20;
        this.unitStats[1][5] = 1;
        this.unitStats[1][6] = 20;
        this.unitStats[1][7] = 5;
        this.unitStats[1][8] = 1;
        this.unitStats[1][9] = 3;
        this.unitStats[1][10] = 3;
        this.unitStats[1][11] = 0;
        this.unitStats[1][12] = 2;
        this.unitStats[1][13] = 2;
        this.unitStats[1][14] = 1;
        this.unitStats[1][15] = 2;
        this.unitStats[1][16] = 0;
        this.unitStats[1][17] = 0;
        this.unitStats[1][18] = 0;
        this.unitStats[1][19] = 0;
        this.unitStats[1][20] = 0;
        this.unitStats[1][21] = 0;
        this.unitStats[1][22] = 0;
        this.unitStats[1][23] = 0;
        this.unitStats[1][24] = 0;
        this.unitStats[1][25] = 0;
        this.unitStats[1][26] = 4;
        this.unitStats[1][27] = 8;
        this.unitStats[1][28] = 10;
        this.unitStats[1][29] = 15;
        this.unitStats[1][30] = 18;
        this.unitStats[1][31] = 22;
        this.unitStats[2][0] = 0;
        this.unitStats[2][1] = 1;
        this.unitStats[2][2] = 25;
        this.unitStats[2][3] = 30;
        this.unitStats[2][4] = 25;
        this.unitStats[2][5] = 30;
        this.unitStats[2][6] = 4;
        this.unitStats[2][7] = 5;
        this.unitStats[2][8] = 4;
        this.unitStats[2][9] = 4;
        this.unitStats[2][10] = 3;
        this.unitStats[2][11] = 3;
        this.unitStats[2][12] = 3;
        this.unitStats[2][13] = 3;
        this.unitStats[2][14] = 3;
        this.unitStats[2][15] = 3;
        this.unitStats[2][16] = 0;
        this.unitStats[2][17] = 0;
        this.unitStats[2][18] = 0;
        this.unitStats[2][19] = 0;
        this.unitStats[2][20] = 0;
        this.unitStats[2][21] = 0;
        this.unitStats[2][22] = 0;
        this.unitStats[2][23] = 1;
        this.unitStats[2][24] = 0;
        this.unitStats[2][25] = 0;
        this.unitStats[2][26] = 5;
        this.unitStats[2][27] = 9;
        this.unitStats[2][28] = 16;
        this.unitStats[2][29] = 30;
        this.unitStats[2][30] = 50;
        this.unitStats[2][31] = 75;
        // Experience restarts at 0 for a new game.
        this.memberExp[0] = 0;
        this.memberExp[1] = 0;
        this.memberExp[2] = 0;

        // Every count is cleared, and rows above 45 get column 1 = 1. Those rows hold the growth
        // experience (column 0) and growth level (column 1) of wearable items 28 to 34, at row id
        // + 18. applyEquipBonus multiplies that level into the bonus.
        for (this.index = 0; this.index < this.itemTable.length; this.index++) {
            this.itemTable[this.index][0] = 0;
            if (this.index > 45) {
                this.itemTable[this.index][1] = 1;
            }
        }
        this.itemTable[45][0] = 1;

        // The bound 200 matches the flagBytes length set in the constructor.
        for (this.index = 0; this.index < 200; this.index++) {
            this.flagBytes[this.index] = 0;
        }
        // Starting bag: 20 仙桃, 10 蜂蜜, one 铁剑, two 初级装 and three 草靴.
        this.itemTable[0][0] = 20;
        this.itemTable[3][0] = 10;
        this.itemTable[12][0] = 1;
        this.itemTable[19][0] = 2;
        this.itemTable[24][0] = 3;
    }

    public BattleCanvas() {
        // The constructor only allocates arrays and sets starting values. initTables and
        // initLevelData write into these arrays, so they must exist before the thread started at
        // the end of the constructor runs initTables.
        this.enemyFrames = new int[][]{new int[0], new int[0], new int[0], {0, -46, 0, -8, 65, 23},
            {0, -53, 0, -11, 45, 19}, {-52, -53, 0, -11, 67, 26}, {0, -50, 0, -11, 44, 21},
            {-50, -50, 0, -8, 70, 14}, {0, -45, 0, -6, 44, 16}, {-48, -45, 0, -6, 66, 16},
            {0, -73, 0, -9, 50, 12}, {-83, -87, 0, -20, 76, 25}, {-82, -30, 0, -16, 44, 22},
            new int[0], {-41, -8, 2, -8, 30, 15}, {-41, -8, 2, -8, 30, 15},
            {-7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8}, {-37, -23, 0, -7, 28, 10},
            {-37, -23, 0, -7, 28, 10}, {-39, -41, -2, -14, 27, 18}, {-39, -41, -2, -14, 27, 18},
            {-7, -35, 3, -9, 26, 13}, new int[0], {-6, -47, 4, -8, 26, 13},
            {-23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50, -20, -24, 10, 26, -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26}};
        this.animationFrames = new int[][]{new int[0], new int[0], new int[0], {0, -46, 0, -46, 65, 38},
            {0, -53, 0, -47, 45, 36}, {-52, -53, 0, -53, 66, 42}, {0, -50, 0, -50, 44, 39},
            {-50, -50, 0, -50, 70, 42}, {0, -43, 0, -43, 44, 39}, {-48, -45, 0, -45, 66, 39},
            {0, -73, 0, -57, 80, 48}, {-83, -87, 0, -87, 76, 67}, {-82, -30, 0, -30, 44, 14},
            {-25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13}, {10, -41, 10, -24, 18, 16},
            {-11, -41, 7, -24, 24, 16}, {12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7},
            {-8, -52, 13, -28, 16, 21}, {13, -52, 13, -33, 21, 26}, {1, -33, 1, -33, 37, 19},
            {-36, -30, 1, -30, 27, 16}, {-18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10},
            {-8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26}, {8, -34, 8, -34, 18, 26},
            {20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15, -28, 10, 26}};
        this.dropTable = new byte[][]{{50, 18}, {26, 7}, {29, 6}, {26, 7}};
        this.enemyAttributes = new int[][]{{0, -61, 0, -17, 62, 26}, {-157, -49, 0, -5, 65, 12},
            new int[6], {-62, -64, 0, -64, 95, 70}, {-222, -64, 0, -64, 77, 70},
            {-113, -31, 0, -31, 38, 37}, {4, -61, 4, -61, 62, 70}, {-157, -49, 0, -5, 65, 12},
            {-92, -31, 0, -31, 20, 37}, {-281, -39, 20, -11, 15, 22}};
        this.iconFrameExtras = new int[][]{{0, -61, 0, -61, 62, 44}, {-157, -49, 0, -22, 65, 17},
            {-92, -31, 0, -31, 20, 37}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
        // heroCol through stepFrame are assigned again further down the constructor, and those
        // later values are the ones in effect.
        this.heroCol = 0;
        this.heroRow = 0;
        this.stepOffsetX = 0;
        this.stepOffsetY = 0;
        this.walkState = 1;
        this.facing = 4;
        this.stepFrame = 0;
        // Fifty levels of thresholds, matching the loop in initTables and the level cap of 50 in
        // settleBattle.
        this.expTable = new int[50];
        this.flagBytes = new byte[200];
        this.unitStats = new short[3][32];
        this.memberExp = new int[3];
        this.skillNames = new String[3];
        this.skillNames2 = new String[3][6];
        // 70 rows. Rows 0 to 45 hold a count and an amount per item. Rows 46 and above hold the
        // growth experience and growth level of wearable items 28 to 34.
        this.itemTable = new short[70][2];
        // Only 46 rows, indexes 0 to 45, while itemTable has 70 rows.
        this.itemNames = new String[46][2];
        // 26 enemy rows of 11 values. Rows are indexed by enemy id, so candidate ids read from a
        // map must stay below 26.
        this.enemyTable = new short[26][11];
        this.frameSleepTime = 0L;
        this.loaded = false;
        // One character per entry, so drawTextPage can reveal the story one character at a time.
        // The 93 entries give totalPages = 93 / 10 + 1 = 10 buffer lines.
        this.dialogLines = new String[]{"故", "事", "讲", "述", "了", "：", "华", "山", "脚", "下", "一", "户", "普", "通", "农", "家", "的", "儿", "子",
            "齐", "飞", "与", "县", "城", "一", "富", "商", "家", "千", "金", "的", "爱", "情", "故", "事", "！", "齐", "飞", "英", "勇", "善", "良", "，", "他", "从", "土", "匪", "手", "中", "救", "出", "了", "被", "俘", "的", "周", "小", "姐", "，", "两", "人", "也", "因", "此", "产", "生", "了", "好", "感", "。", "但", "是", "两", "人", "的", "亲", "事", "却", "受", "到", "富", "商", "家", "甚", "至", "天", "庭", "的", "重", "重", "阻", "拦", "...."};
        // Fifteen line buffers for drawTextPage. resetTextPage clears the first 14.
        this.mainTextBuffer = new String[]{"", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""};
        this.cursor = 0;
        this.armorIndex = 1;
        this.lineCursor = 0;
        this.combo = 0;
        this.dialogIndex = 0;
        this.dialogLine = 0;
        this.battleRound = 0;
        this.hasNextPage = false;
        this.hintIndex = 0;
        this.battleRound2 = 0;
        this.titleChoice = 0;
        this.titleItems = new String[]{"开始", "继续", "帮助", "关于", "退出"};
        this.textPage = 0;
        this.fadeStep = 0;
        this.mapNames = new String[]{"齐家", "华山脚", "林城", "结婚礼堂", "林城西郊", "西云山",
            "华山", "玲珑洞一层", "玲珑洞二层", "天梯", "天庭"};
        this.creditLines = new String[]{"玉帝惩罚他们，", "把齐飞化做一只", "飞鸟，把周小姐", "变成鲤鱼，让她", "们虽然相爱，却", "永远不能在一起"};
        this.savePanelFrames = 0;
        this.saveSucceeded = false;
        this.systemMenuCursor = 0;
        this.menuItems = new String[]{"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"};
        this.cameraX = 0;
        this.cameraY = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.actingSlot = 0;
        this.iconCursor = 0;
        this.equipSlot = 0;
        this.equipMode = 0;
        this.equipScroll = 0;
        this.equipCursor = 0;
        this.bagSize = 0;
        this.itemRow = 0;
        this.chosenEntry = 0;
        this.skillCursor = 0;
        // Room for three party members and three enemies, the most sortOrder can queue.
        this.actionQueue = new byte[6];
        this.actorSlots = new byte[3][2];
        this.queueLength = 0;
        this.queuePosition = 0;
        // Three enemy rows of six values: id, hp, attack, defence, speed and a sixth value that
        // addToSlot leaves at 0.
        this.enemySlots = new short[3][6];
        // x, y anchors for party slots 0 to 2 on the right, then for enemy rows 0 to 2 on the
        // left.
        this.slotPositions = new short[][]{{117, 160}, {119, 190}, {130, 140},
            {3, 137}, {20, 168}, {3, 196}};
        this.battleResult = 0;
        this.sweepX = new short[3];
        this.sweepY = new short[3];
        this.sweepDamage = new short[3];
        this.targetCursor = 0;
        this.targetMode = 0;
        this.petTarget = -1;
        this.actionDone = 0;
        this.defending = false;
        this.effectRects = new int[][]{{0, -33, 0, -33, 23, 33}, {-23, -33, 0, -33, 24, 33},
            {-47, -33, 0, -33, 24, 33}, {-73, -33, 0, -33, 22, 33}};
        this.comboCount2 = 0;
        this.animCycle = 0;
        this.menuOption = 0;
        this.battleMenuItems = new String[]{"攻击", "物品", "魔法", "重置"};
        this.altMenuLabels = new String[]{"攻击", "物品", "重置"};
        this.goldReward = 0;
        this.cellBuffer = new byte[3];
        this.enemyPhotos = new Image[9];
        this.dialogBuffer = "";
        this.charsPerLine = 7;

        // running is static, so setting it here affects every instance.
        BattleCanvas.running = true;
        this.pendingKey = KEY_UNDEFINED;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.heroCol = 3;
        this.heroRow = 3;
        this.stepOffsetX = 0;
        this.stepOffsetY = 0;
        this.walkState = 1;
        this.facing = 1;
        this.stepFrame = 0;

        // Layout uses these fixed sizes rather than the canvas size. 176 by 208 gives exactly 11
        // columns and 13 rows of 16-pixel tiles in the lines below.
        BattleCanvas.screenHeight = 208;
        BattleCanvas.screenWidth = 176;

        // 按16像素一格向上取整
        BattleCanvas.screenRows = screenHeight % 16 == 0 ? screenHeight / 16 : screenHeight / 16 + 1;
        BattleCanvas.screenCols = screenWidth % 16 == 0 ? screenWidth / 16 : screenWidth / 16 + 1;
        // The screen row and column the camera aims to keep the hero on. From them, loadMap sets
        // cameraX to heroCol - 7 and cameraY to heroRow - 6 before clamping.
        BattleCanvas.heroScreenRow = 5;
        BattleCanvas.heroScreenCol = 6;
        BattleCanvas.menuFont = defaultFont();
        // Started last, so every field above is set before run() uses any of them.
        new Thread(this).start();
    }
    static final int APP_STATE_INTRO = 0, APP_STATE_TITLE = 1, APP_STATE_GAME = 2, APP_STATE_BATTLE = 3;
    private static final int INTRO_LOGO1 = 0, INTRO_LOGO2 = 1, INTRO_LOADING = 2;
    private static final int TITLE_INIT = 0, TITLE_NEW_GAME = 1, TITLE_LOAD = 2, TITLE_INTRO = 3, TITLE_COPYRIGHT = 4, TITLE_QUIT = 5, TITLE_START_GAME = 6, TITLE_TEXT_PAGE = 7;
    private static final int GAME_EXPLORE = 0, GAME_SELECT = 1, GAME_MENU = 2, GAME_INIT = 3, GAME_LOADING = 4, GAME_TEXT_PAGE = 5, GAME_ENDING = 99;
    /**
     * KEY_UNDEFINED means no pending key. These are the codes keyPressed leaves in pendingKey. The
     * FIRE game action becomes Canvas.KEY_NUM5, not KEY_FIRE.
     */
    private static final int KEY_UNDEFINED = 8888, KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4,
                             KEY_FIRE = -5, KEY_LEFT_SOFT = -6, KEY_RIGHT_SOFT = -7;

    /**
     * When set, keyPressed exchanges the two soft-key codes, and drawSoftKeys and drawPageButtons
     * draw the labels on the opposite sides. The handlers can therefore always treat KEY_LEFT_SOFT
     * as confirm.
     */
    public boolean swapSoftKeys = false;
    /**
     * These static fields are shared by every BattleCanvas instance rather than stored per canvas.
     * Static, so shared by every instance; each constructor call overwrites these.
     */
    // === 屏幕參數 ===
    public static int screenWidth, screenHeight, screenCols, screenRows, heroScreenCol, heroScreenRow;
    // === 遊戲狀態 ===
    public static boolean running;
    /**
     * loopIndex is the row counter of drawOptionMenu.
     */
    public int loopIndex, tickCount;
    // --- rendering ---
    // === 圖片資源 ===
    public Image tileSheet, blankImage, boxImage, logoImage, titleImage,
                 battleBackdrop, imgButton, bannerImage2, imgEffect, portraitSheet, bigImage, frameImage,
                 rightArrowImage, leftArrowImage, tigerPortrait;
    public int subState = 0;
    /**
     * While true, drawCurrentScene draws entities[activeEntity] over the scene each frame and
     * exploration ignores keys.
     */
    public boolean eventRunning = false;
    /**
     * Current map id, 1 to 11 while exploring. It is the first byte of a save, and drawGameScene
     * shows mapNames[level - 1] for it.
     */
    public int level;
    /**
     * Index that findTriggerIndex returned for the entity to activate or draw, or -1.
     */
    public byte activeEntity = -1;
    /**
     * Holds the hero's tile column (heroCol) and row (heroRow), as the movement keys show.
     */
    public short heroCol, heroRow;
    /**
     * During a step, stepOffsetX/stepOffsetY hold the pixel offset along columns/rows.
     * walkState is 2 while a step is under way.
     */
    public byte stepOffsetX, stepOffsetY;
    /**
     * startTime marks the end of the previous sleep. sleepTime is the part of the frame still left
     * to sleep.
     */
    public long startTime, sleepTime;
    /**
     * Key set aside while a dialog is open; see drawCurrentScene.
     */
    public int savedKey;
    public long logoStartTime;
    public String[] dialogLines, mainTextBuffer;
    /**
     * State of the story scroll in drawTextPage. dialogIndex is the buffer line being filled,
     * dialogLine and totalLines cap how many characters are revealed, and textPageIndex counts how
     * many have been. currentLine and currentPage are draw counters, lineOffset is the phase and
     * totalPages the number of buffer lines.
     */
    public int dialogIndex, dialogLine, textPageIndex, totalPages, currentLine, currentPage, lineOffset, totalLines;
    public boolean pageSetup;
    public Image fireImage, flashImage, windImage;
    public int titleScroll, animationFrame;
    /**
     * partyMenuPage picks the party screen: 0 member choice, 1 status, 2 equipment, 3 or 4 items,
     * 5 skills. fadeStep counts the 10 frames of the map reveal.
     */
    public byte partyMenuPage, fadeStep;
    public byte scrollStep;
    /**
     * Map column and row at the left and top of the view, one cell outside the screen. For a map
     * smaller than the view, loadMap can leave them at -1 or lower.
     */
    public int cameraX, cameraY;
    /**
     * drawX and drawY are the pixel position of the cell being drawn, and originX and originY the
     * start of each row. startCol to endCol and startRow to endRow are the cells covered.
     * actingSlot is the party slot being shown or commanded.
     */
    public short drawX, drawY, startCol, startRow, endCol, endRow, originX, originY, actingSlot;
    public Image flashBackdrop;

    /**
     * run() calls this through repaint and serviceRepaints, so every game update happens inside
     * paint.
     */
    public final void paint(Graphics g)
    {
        drawCurrentScene(g);
    }
	private static Font defaultFont()
	{
		// Face 0, style 0 and size 0 are the system face, plain style and medium size.
		return Font.getFont(0, 0, 0);
	}
    /**
     * Game loop for the thread the constructor starts. It ends only when running turns false.
     */
    public final void run()
    {
		// initTables runs on this thread, after the constructor has allocated the arrays it
		// writes.
		initTables();
        appState = APP_STATE_INTRO;
        subState = INTRO_LOGO1;
        while (running)
        {
            try
            {
                refreshScreen();
                // Tops the frame up to 139 ms: 100 ms of work leaves 39 ms of sleep, and a frame
                // that already ran over sleeps 20 ms. On the first pass startTime is still 0, so
                // the 20 ms branch applies.
                sleepTime = 139L - (System.currentTimeMillis() - startTime);
                if (sleepTime <= 0L)
                    sleepTime = 20L;
                Thread.sleep(loaded ? 80L : sleepTime);
                startTime = System.currentTimeMillis();
            }
            catch (Exception ex)
            {
                // An exception only skips the rest of that frame, and the loop carries on.
                ex.printStackTrace();
            }
        }
        // Reached once running is cleared, as TITLE_QUIT does.
        if (GameMidlet.midlet != null)
            GameMidlet.midlet.destroyApp(true);
    }

    public final void hideNotify()
    {
        // Called by the platform when the canvas leaves the screen. Exploration is parked on the
        // system menu and a battle goes back to the command menu, and a key pending at that moment
        // is dropped.
        if (appState == APP_STATE_GAME)
            subState = GAME_MENU;
        else if (appState == APP_STATE_BATTLE)
            subState = 1;
        pendingKey = KEY_UNDEFINED;
    }

    private void refreshScreen()
    {
        // serviceRepaints waits until paint has returned, so each pass of run() finishes one frame
        // before it times the next.
        repaint();
        serviceRepaints();
    }

    private void drawCurrentScene(Graphics g)
    {
        // Set before any scene draws text, so the menus and the dialog all measure with menuFont.
        g.setFont(menuFont);
        if (dialogOpen)
        {
            // While a dialog overlay is up, the key is hidden from the scene below so only the
            // dialog reacts to it. It is put back just before pageDialog, so this save and
            // restore must wrap the scene switch.
            savedKey = pendingKey;
            pendingKey = KEY_UNDEFINED;
        }
        switch (appState)
        {
            case APP_STATE_INTRO:
                drawIntroScene(g);
                break;

            case APP_STATE_TITLE:
                drawTitleScene(g);
                break;

            case APP_STATE_GAME:
                drawGameScene(g);
                break;

            case APP_STATE_BATTLE:
                drawBattle(g);
                break;
        }

        // Drawn after the scene, so the running event's picture lies on top of it.
        if (eventRunning)
            entities[activeEntity].draw(this, g);
        if (dialogOpen)
        {
            if (savedKey != KEY_UNDEFINED)
                pendingKey = savedKey;
            // pageDialog runs before drawDialog, so a page key takes effect in the same frame.
            // drawDialog clears dialogOpen once the page passes the end of the text.
            pageDialog();
            drawDialog(g);
            savedKey = KEY_UNDEFINED;
        }
    }

    /**
     * Intro sequence of three frames: the first logo, the second logo, then the title assets. Each
     * frame also loads the images the following scenes need.
     */
    private void drawIntroScene(Graphics g)
    {
        try
        {
            // subState is advanced before the case runs, so each frame performs one step and the
            // next frame the following step. The last step overwrites it with TITLE_INIT.
            switch (subState++)
            {
                case INTRO_LOGO1:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    logoImage = Image.createImage("/log1.png");
                    // The shared sprite sheets load only while heroImage is still null, so they
                    // are read once per run.
                    if (heroImage == null)
                    {
                        heroImage = Image.createImage("/role.png");
                        portraitSheet = Image.createImage("/head.png");
                        Image.createImage("/blood.png");
                        partyImage = Image.createImage("/5.png");
                        fireImage = Image.createImage("/fire.png");
                        flashImage = Image.createImage("/flash.png");
                        windImage = Image.createImage("/wind.png");
                        leftArrowImage = Image.createImage("/left.png");
                        rightArrowImage = Image.createImage("/right.png");
                        tigerPortrait = Image.createImage("/headtiger.png");
                    }
                    g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight - logoImage.getHeight()) >> 1, 20);
                    logoStartTime = System.currentTimeMillis();
                    break;

                case INTRO_LOGO2:
                    logoImage = null;
                    battleBackdrop = Image.createImage("/bg.png");
                    imgButton = Image.createImage("/pointzh.png");
                    bannerImage2 = Image.createImage("/pointwu.png");
                    imgEffect = Image.createImage("/pointfa.png");
                    flashBackdrop = Image.createImage("/flashfightback.png");
                    try
                    {
                        // Keeps the first logo up for at least 1.5 s, counted from when it was
                        // drawn.
                        if (1500L - (System.currentTimeMillis() - logoStartTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - logoStartTime));
                    }
                    catch (Exception ex) {}
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    logoImage = Image.createImage("/log2.png");
                    g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight - logoImage.getHeight()) >> 1, 20);
                    logoStartTime = System.currentTimeMillis();
                    System.gc();
                    break;

                case INTRO_LOADING:
                    logoImage = null;
                    System.gc();
                    titleImage = Image.createImage("/title.png");
                    bigImage = Image.createImage("/laohu.png");
                    frameImage = Image.createImage("/qifei.png");
                    appState = APP_STATE_TITLE;
                    subState = TITLE_INIT;
                    titleChoice = 0;
                    if (1500L - (System.currentTimeMillis() - logoStartTime) > 0L)
                        Thread.sleep(1500L - (System.currentTimeMillis() - logoStartTime));
                    break;
            }
        }
        catch (Exception ex) {}
    }

    private void resetTextPage()
    {
        dialogIndex = 0;
        // dialogLine starts at 1 so the first frame reveals one character. pendingKey = 88 matches
        // no key case, which drops the key that opened the story.
        dialogLine = 1;
        textPageIndex = 0;
        totalPages = 0;
        currentLine = 0;
        currentPage = 0;
        pendingKey = 88;
        totalLines = 0;
        lineOffset = 0;
        pageSetup = false;
        for (int i = 0; i < 14; i++)
            mainTextBuffer[i] = "";

    }

    /**
     * Story scroll shown after 开始, in two phases chosen by lineOffset. Phase 0 reveals text and
     * shows the first 8 buffer lines; phase 1 shows the rest. The right soft key skips straight to
     * TITLE_START_GAME from either phase.
     */
    private void drawTextPage(Graphics g)
    {
        // totalPages counts buffer lines of 10 characters, not screen pages. Phase 1 draws buffer
        // lines up to it.
        totalPages = dialogLines.length / 10 + 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x628544);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffe7);
        try
        {
            switch (lineOffset)
            {

                case 0: 
                    for (; textPageIndex < dialogLine && dialogLine <= 80; textPageIndex++)
                    {
                        if ((textPageIndex + 1) % 10 == 0)
                            dialogIndex++;
                        mainTextBuffer[dialogIndex] = (new StringBuffer(String.valueOf(mainTextBuffer[dialogIndex]))).append(dialogLines[textPageIndex]).toString();
                    }

                    // Only the first 8 buffer lines fit, 20 px apart.
                    for (currentLine = 0; currentLine < 8; currentLine++)
                        g.drawString(mainTextBuffer[currentLine], 0, 1 + currentLine * 20, 20);

                    // Once 80 characters are out, pageSetup shows the 翻页 label and lets the left
                    // soft key continue.
                    if (dialogLine == 80)
                        pageSetup = true;
                    drawPageButtons(g);
                    switch (pendingKey)
                    {

                        case KEY_RIGHT_SOFT: 
                            subState = TITLE_START_GAME;
                            break;

                        case KEY_LEFT_SOFT:  
                            // Before that, the key is replaced with 99, which no case handles, so
                            // an early page press does nothing.
                            if (!pageSetup)
                            {
                                pendingKey = 99;
                                break;
                            }
                            lineOffset = 1;
                            // Phase 1 carries on revealing from the character after the last one
                            // shown.
                            totalLines = textPageIndex + 1;
                            pendingKey = 88;
                            break;
                    }
                    dialogLine++;
                    // run() counts paint time against its 139 ms budget, so this sleep mostly
                    // takes the place of run()'s own. A frame stays near 139 ms unless drawing
                    // takes longer than about 39 ms.
                    Thread.sleep(100L);
                    return;

                case 1: 
                    // Same reveal as phase 0, but without the 80 cap, up to the end of the array.
                    for (; textPageIndex < totalLines && totalLines <= dialogLines.length; textPageIndex++)
                    {
                        if ((textPageIndex + 1) % 10 == 0)
                            dialogIndex++;
                        mainTextBuffer[dialogIndex] = (new StringBuffer(String.valueOf(mainTextBuffer[dialogIndex]))).append(dialogLines[textPageIndex]).toString();
                    }

                    // second page: continue from the line where the first page stopped
                    int row = 0;
                    for (currentPage = currentLine; currentPage < totalPages; currentPage++)
                    {
                        g.drawString(mainTextBuffer[currentPage], 0, 1 + row * 20, 20);
                        row++;
                    }

                    totalLines++;
                    // With totalPages 10 and lineOffset 1 this is 2 < 8, so the 翻页 label
                    // disappears in phase 1.
                    if (totalPages - lineOffset * 8 < 8)
                        pageSetup = false;
                    drawPageButtons(g);
                    if (pendingKey == KEY_RIGHT_SOFT)
                    {
                        subState = TITLE_START_GAME;
                        // 888 matches no case, so the key cannot be handled a second time.
                        pendingKey = 888;
                    }
                    Thread.sleep(100L);
                    return;
            }
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
    }

    private void drawPageButtons(Graphics g)
    {
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. 翻页 sits on the confirm side only while
        // pageSetup is true, and 跳过 is always drawn on the back side. swapSoftKeys swaps the two
        // sides.
        if (!swapSoftKeys)
        {
            if (pageSetup)
            {
                drawPanel(g, -1, screenHeight - 24, 38, 24, 0xa3a75a, true);
                g.setColor(0x6b6b44);
                g.drawString("\u7ffb\u9875", 4, screenHeight - 4, 36);
            }
            drawPanel(g, (screenWidth - 35) - 2, screenHeight - 24, 38, 24, 0xa3a75a, true);
            g.setColor(0x6b6b44);
            g.drawString("\u8df3\u8fc7", screenWidth - 4, screenHeight - 4, 40);
        } else
        {
            if (pageSetup)
            {
                drawPanel(g, (screenWidth - 35) - 2, screenHeight - 24, 38, 24, 0xa3a75a, true);
                g.setColor(0x6b6b44);
                g.drawString("\u7ffb\u9875", screenWidth - 4, screenHeight - 4, 40);
            }
            drawPanel(g, -1, screenHeight - 24, 38, 24, 0xa3a75a, true);
            g.setColor(0x6b6b44);
            g.drawString("\u8df3\u8fc7", 4, screenHeight - 4, 36);
        }
    }

    /**
     * Title screen: slides the title image in, then lets left and right pick among the five
     * titleItems.
     */
    private void drawTitleScroll(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try
        {
            System.gc();
            // The title image slides down 10 px per frame from fully above the screen, then stays
            // clamped at titleScroll = screenHeight.
            g.drawImage(titleImage, 0, -screenHeight + titleScroll, 20);
            titleScroll += 10;
            if (screenHeight - titleScroll <= 0)
            {
                titleScroll = screenHeight;
                // animationFrame counts frames once the image has stopped. The selected label is
                // hidden one frame in four, so it blinks.
                animationFrame++;
                g.drawImage(leftArrowImage, 95, 178, 20);
                g.drawImage(rightArrowImage, 162, 178, 20);
			// Only the selected label is drawn, at one spot between the two arrows.
			for (byte i = 0; i < 5; i++)
			{
				g.setColor(0x4f62b0);
				if (i == titleChoice && animationFrame % 4 != 0)
					g.drawString(titleItems[i], 120, 184, 20);
			}
            }
        }
        catch (Exception ex) { }
				// Keys are handled while the image is still sliding, so a quick press can choose
				// an entry before the menu is visible.
				switch (pendingKey)
				{
					 case KEY_LEFT_SOFT: //选定
					 case KEY_NUM5:
					subState = titleChoice + 1;
						break;

					case KEY_RIGHT:
					titleChoice = (titleChoice < 4) ? (byte)(titleChoice + 1) : 0;
						break;

					case KEY_LEFT:
					titleChoice = (titleChoice > 0) ? (byte)(titleChoice - 1) : 4;
						break;
					// Any other key returns without being cleared and stays in pendingKey for the
					// next frame.
					default:
						return;

				}
        pendingKey = KEY_UNDEFINED;
    }

    /**
     * Title-side scenes keyed by subState. The TITLE_* values are set by the title menu and by the
     * story scroll.
     */
    private void drawTitleScene(Graphics g)
    {
        switch (subState)
        {
            case TITLE_INIT:
                drawTitleScroll(g);
                break;

            case TITLE_NEW_GAME:
                // A new game first plays the story, which ends in TITLE_START_GAME.
                resetTextPage();
                subState = TITLE_TEXT_PAGE;
                break;

            case TITLE_LOAD: 
                // 0 means there is no save or a read error occurred, and the title comes back. On
                // success, loadProgress has already switched to appState 2 through loadMap.
                if (loadProgress() == 0)
                    subState = TITLE_INIT;
                break;

            case TITLE_INTRO: 
                if (drawPagedPrompt(g, introText) != 0)
                    subState = TITLE_INIT;
                break;

            case TITLE_COPYRIGHT: 
                if (drawPagedPrompt(g, copyrightText) != 0)
                    subState = TITLE_INIT;
                break;

            case TITLE_QUIT: 
                running = false;
                break;

            case TITLE_START_GAME: 
                // Resets stats and bag, then places the hero at column 4, row 10 of map 1.
                // goldReward is 0 here, so loadMap only schedules the load, and the file is read
                // in GAME_LOADING.
                initLevelData();
                heroCol = 4;
                heroRow = 10;
                loadMap(1);
                facing = 4;
                break;

            case TITLE_TEXT_PAGE: 
                drawTextPage(g);
                break;
        }
    }

    /**
     * Shows one page of text wrapped at 10 characters and 8 lines, and handles the paging keys.
     * Returns 1 when the caller should close the prompt and 0 otherwise.
     */
    private byte drawPagedPrompt(Graphics g, String text)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x628544);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffe7);
        // count wrapped lines to find where the current page starts
        int pageCount = 0, charCount = 0;
        int i = 0;
        // This walks the text, counting wrapped lines until the requested page begins. A line ends
        // after 10 characters or at a newline, '&' restarts the character count, and 8 lines make
        // a page. For example, textPage = 1 stops after 8 lines.
        for (; i < text.length() && pageCount / 8 < textPage; i++)
        {
            if (text.charAt(i) == '&')
                charCount = 0;
            charCount++;
            if (charCount >= 10 || text.charAt(i) == '\n')
            {
                pageCount++;
                charCount = 0;
            }
        }

		// If the page would start past the end of the text, nothing is drawn and textPage steps
		// back, so the next frame shows the last page again.
		if (i < text.length())
		{
			drawWrappedText(g, text, 7, 4, i, 8, 10);
		}
		else
		{
			textPage--;
		}
        switch (pendingKey)
        {
            case KEY_RIGHT_SOFT:
			pendingKey = KEY_UNDEFINED;
			textPage = 0;
				return 1;
                 
			 case KEY_LEFT_SOFT: //选定
			 case KEY_FIRE:
			case KEY_DOWN:
			case KEY_NUM5:
				 if (text == copyrightText)
				 {
					if (textPage >= 1)
					{
						pendingKey = KEY_UNDEFINED;
						textPage = 0;
						return 1;
					}
				}
				else
				{
					if (textPage >= 2)
					{
						pendingKey = KEY_UNDEFINED;
						textPage = 0;
						return 1;
					}
				}
				if (i < text.length())
				{
					textPage++;
				}
                break;

            case KEY_UP:
			if (textPage > 0)
				textPage--;
                break;

        }
		pendingKey =  KEY_UNDEFINED;
		// The 翻页 label is blank on the page where confirm closes the prompt.
		if (text == copyrightText)
		{
            drawSoftKeys(g, textPage >= 1 ? "" : "\u7ffb\u9875", "\u8fd4\u56de");
		}
		else
		{
            drawSoftKeys(g, textPage >= 2 ? "" : "\u7ffb\u9875", "\u8fd4\u56de");
		}
        return 0;
    }

    private void drawSoftKeys(Graphics g, String s1, String s2)
    {
        // s1 is the confirm label and s2 the back label. A label with no text gets no panel, and
        // swapSoftKeys draws the two on opposite sides.
        if (swapSoftKeys)
        {
            if (s2.length() != 0)
                drawPanel(g, -1, screenHeight - 20, 37, 21, 0xa3a75a, true);
            if (s1.length() != 0)
                drawPanel(g, screenWidth - 35, screenHeight - 20, 36, 21, 0xa3a75a, true);
            g.setColor(0x6b6b44);
            g.drawString(s2, 3, screenHeight - 17, 20);
            g.drawString(s1, 144, screenHeight - 17, 20);
		return;
        }
        if (s1.length() != 0)
            drawPanel(g, -1, screenHeight - 20, 37, 21, 0xa3a75a, true);
        if (s2.length() != 0)
            drawPanel(g, screenWidth - 35, screenHeight - 20, 36, 21, 0xa3a75a, true);
        g.setColor(0x6b6b44);
        g.drawString(s1, 3, screenHeight - 17, 20);
        g.drawString(s2, 144, screenHeight - 17, 20);
    }

    /**
     * Exploration-side scenes keyed by subState: walking, party screens, system menu, the two-step
     * map load, help text and the ending.
     */
    private void drawGameScene(Graphics g)
    {
        switch (subState)
        {
            case GAME_EXPLORE: 
                // The player does not update while a dialog or battle overlay owns the input. Menu
                // keys also require walkState to be 1.
                if (!dialogOpen && !eventRunning)
                {
                    // Runs before drawMapView, so this frame draws with the step offsets just
                    // computed.
                    updateMovement();
                    if (walkState == 1)
                        switch (pendingKey)
                        {
                            case KEY_RIGHT_SOFT: 
                                subState = GAME_SELECT;
                                partyMenuPage = 0;
                                pendingKey = KEY_UNDEFINED;
                                actingSlot = 0;
                                break;

                            case KEY_LEFT_SOFT: 
                                subState = GAME_MENU;
                                partyMenuPage = 0;
                                pendingKey = KEY_UNDEFINED;
                                break;
                        }
                }
                drawMapView(g);
                break;

            case GAME_SELECT: 
                drawSelectScreen(g);
                break;

            case GAME_MENU: 
                drawMapView(g);
                drawOptionMenu(g);
                break;

            case GAME_INIT: 
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // One black frame, then GAME_LOADING, which reads the map and reveals it.
                subState = GAME_LOADING;
                fadeStep = 0;
                break;

            case GAME_LOADING: 
                // This second loadMap call does the actual read, because the first call left
                // goldReward at 1.
                if (fadeStep == 0)
                    loadMap(level);
                drawMapView(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // Two black halves slide apart by screenWidth / 20 = 8 px per frame. After 10
                // frames exploration resumes.
                g.fillRect(0 - (screenWidth / 20) * fadeStep, 0, screenWidth >> 1, screenHeight);
                g.fillRect((screenWidth >> 1) + (screenWidth / 20) * fadeStep, 0, screenWidth >> 1, screenHeight);
                fadeStep++;
                if (fadeStep >= 10)
                    subState = GAME_EXPLORE;
                break;

            case GAME_TEXT_PAGE: 
                if (drawPagedPrompt(g, introText) != 0)
                    subState = GAME_MENU;
                break;

            case GAME_ENDING: 
                drawExitCredits(g);
                break;
        }
        // The map-name banner shows during GAME_INIT and GAME_LOADING. mapNames[level - 1] needs
        // level to be between 1 and 11.
        if (subState == 3 || subState == 4)
        {
            drawPanel(g, (screenWidth >> 1) - 58, 73, 116, 30, 0xa3a75a, true);
            drawPanel(g, (screenWidth >> 1) - 54, 75, 108, 26, 0xa3a75a, true);
            g.setColor(0);
            g.drawString(mapNames[level - 1], screenWidth >> 1, 80, 17);
        }
    }

    private void drawExitCredits(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x628544);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // The credits rise 2 px per frame and stop once scrollStep * 2 reaches screenHeight, after
        // 104 frames.
        if (screenHeight - scrollStep * 2 > 0)
            scrollStep++;
        for (int i = 0; i < 6; i++)
            g.drawString(creditLines[i], 25, screenHeight + i * 20 - scrollStep * 2, 20);

        drawSoftKeys(g, "", "\u9000\u51fa");
        if (pendingKey == KEY_RIGHT_SOFT)
        {
            appState = APP_STATE_TITLE;
            subState = TITLE_INIT;
        }
    }

    /**
     * System menu drawn over the map. Its five rows map to the cases of the inner switch below.
     */
    private void drawOptionMenu(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x628544);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centres the five rows vertically, each row one font height plus 3 px tall.
        int j = (screenHeight - menuItems.length * (menuFont.getHeight() + 3)) >> 1;
        for (loopIndex = 0; loopIndex < 5; loopIndex++)
        {
            g.setColor(0xffffe7);
            if (loopIndex == systemMenuCursor)
                g.setColor(0xff0000);
            g.drawString(menuItems[loopIndex], (screenWidth - menuFont.stringWidth(menuItems[loopIndex])) >> 1, j + loopIndex * (menuFont.getHeight() + 3), 20);
        }

        // The save-success panel stays up for three frames (savePanelFrames 0 to 2), then both flags
        // reset.
        if (saveSucceeded && savePanelFrames < 3)
        {
            drawPanel(g, 4, 155, 167, 47, 0xa3a75a, true);
            drawPanel(g, 7, 158, 161, 41, 0xa3a75a, true);
            g.setColor(0xffffe7);
            g.drawString("\u4fdd\u5b58\u6210\u529f", 17, 163, 20);
            savePanelFrames++;
        } else
        {
            savePanelFrames = 0;
            saveSucceeded = false;
        }
        switch (pendingKey)
        {

			case KEY_RIGHT_SOFT:
				subState = GAME_EXPLORE;
				break;
			case KEY_LEFT_SOFT: //选定
			case KEY_NUM5:
				switch (systemMenuCursor)
				{
					case 0: //返回游戏 
						subState = GAME_EXPLORE;
						break;
					
					case 1: //存档 
						// saveSucceeded starts the three-frame 保存成功 panel handled above.
						if (saveProgress())
						{
							saveSucceeded = true;
						}
						break;
					
					case 2: //读档 
						// On success, loadProgress has already switched to GAME_INIT through
						// loadMap. With no save it opens a 没有进度 dialog and the menu stays.
						loadProgress();
						break;
					
					case 3:
						subState = GAME_TEXT_PAGE;
						break;
					
					case 4: //退出游戏
						// Drops the map images and grids before returning to the title, so the
						// next game loads its sheets again.
						releaseResources();
						appState = APP_STATE_TITLE;
						subState = TITLE_INIT;
						break;
				}
				break;
			case KEY_DOWN:
				systemMenuCursor = (byte)((systemMenuCursor + 1) % 5);
				break;
			case KEY_UP:
				systemMenuCursor = (systemMenuCursor == 0) ? (byte)4 : (byte)(systemMenuCursor - 1);
				break;

        }
        pendingKey = KEY_UNDEFINED;
    }

    private void drawMapView(Graphics g)
    {
        // Cells start one tile up and to the left of the screen and shift against the current
        // step, so a 4 px step to the right moves the map 4 px left. The offsets stay within -16
        // to 16, which fits the byte cast.
        drawX = (byte)(-stepOffsetX - 16);
        drawY = (byte)(-stepOffsetY - 16);
        originX = drawX;
        originY = drawY;
        startCol = (short)cameraX;
        startRow = (short)cameraY;
        // Two extra cells cover the partly visible ones at both edges.
        endCol = (short)((startCol + screenCols) + 2);
        endRow = (short)(startRow + screenRows + 2);
        drawMap(g);
        drawVisibleTiles(g);
    }

    private void drawSelectScreen(Graphics g)
    {
        switch (partyMenuPage)
        {
            case 0: 
                drawConfirmScreen(g);
                break;

            case 1: 
                drawStatusPage(g);
                break;

            case 2: 
                drawEquipScreen(g);
                break;

            case 3: 
            case 4: 
                drawTaskItemScreen(g);
                break;

            case 5: 
                drawSkillScreen(g);
                break;
        }
    }

    /**
     * Party member picker. It shows the member at actingSlot, and confirm opens that member's
     * status page.
     */
    private void drawConfirmScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(169, 203, 250);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(battleBackdrop, 0, 0, 20);
        drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
        // Only slots 0 and 1 have a large picture here; slot 2 shows none.
        if (actingSlot == 0)
            g.drawImage(frameImage, 44, 106, 20);
        else
        if (actingSlot == 1)
            g.drawImage(bigImage, 44, 106, 20);
        switch (pendingKey)
        {

            case KEY_RIGHT_SOFT: 
                subState = GAME_EXPLORE;
                break;

            case KEY_LEFT_SOFT: 
            case KEY_NUM5: 
                partyMenuPage = 1;
                break;

            case KEY_RIGHT: 
                // Right and left cycle through the members whose column 0 is 1, skipping absent
                // slots. With no other member, the key is dropped.
                switch (actingSlot)
                {
                    case 0: 
                        if (unitStats[1][0] == 1)
                            actingSlot = 1;
                        else
                        if (unitStats[2][0] == 1)
                            actingSlot = 2;
                        else
                            pendingKey = KEY_UNDEFINED;
                        break;

                    case 1: 
                        actingSlot = unitStats[2][0] == 1 ? (short)2 : 0;
                        break;

                    case 2: 
                        actingSlot = 0;
                        break;

                    default:
                        pendingKey = KEY_UNDEFINED;
                        break;
                }
                break;

            case KEY_LEFT: 
                switch (actingSlot)
                {
                    case 0: 
                        if (unitStats[2][0] == 1)
                            actingSlot = 2;
                        else
                        if (unitStats[1][0] == 1)
                            actingSlot = 1;
                        else
                            pendingKey = KEY_UNDEFINED;
                        break;

                    case 1: 
                        actingSlot = 0;
                        break;

                    case 2: 
                        actingSlot = unitStats[1][0] == 1 ? (short)1 : 0;
                        break;

                    default:
                        pendingKey = KEY_UNDEFINED;
                        break;
                }
                break;
        }
        pendingKey = KEY_UNDEFINED;
    }
    public byte itemScroll;
    public int encounterSteps;
    /**
     * Status page for character actingSlot. Slot 1 gets a reduced layout with no icon menu. Other
     * slots get three icons, with iconCursor as the cursor.
     */
    private void drawStatusPage(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(battleBackdrop, 0, 0, 20);
            drawSoftKeys(g, this.actingSlot != 1 ? "确定" : "", "返回");
            drawPanel(g, 70, 6, 101, 172, 10725210, true);
            if (this.actingSlot != 1) {
                // The icons sit at y 86, 116 and 146, 30 px apart, and a box is drawn around the
                // one at iconCursor.
                g.drawImage(imgButton, 20, 86, 20);
                g.drawImage(bannerImage2, 20, 116, 20);
                g.drawImage(imgEffect, 20, 146, 20);
                for (this.index = 0; this.index < 3; this.index++) {
                    if (((int) this.iconCursor) == this.index) {
                        g.drawRect(20, (this.index * 30) + 86, 22, 22);
                    }
                }
            }
            // Clips to the 65 by 70 portrait area. Slot 0 shows the sheet's first frame at the
            // corner.
            g.setClip(0, 0, 65, 70);
            switch (this.actingSlot) {
                case 0:
                    g.drawImage(portraitSheet, 0, 0, 20);
                    break;
                case 1:
                    g.drawImage(tigerPortrait, 15, 10, 20);
                    break;
                case 2:
                    g.drawImage(portraitSheet, 15, 10, 20);
                    break;
            }
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(255, 255, 231);
            g.drawString(this.skillNames[(int) this.actingSlot], 100, 10, 20);
            if (this.actingSlot != 1) {
                g.drawString("等级", 74, 28, 20);
                g.drawString("经验", 74, 46, 20);
                g.drawString("攻击", 74, 64, 20);
                g.drawString("防御", 74, 82, 20);
                g.drawString("敏捷", 74, 100, 20);
                g.drawString("武术", 74, 118, 20);
                g.drawString("体力", 74, 136, 20);
                g.drawString("法力", 74, 154, 20);
                // The right column is right-aligned at x 169 (anchor 24 is TOP|RIGHT). It shows
                // level, experience, attack, defence, speed and column 9, then hp and mp as
                // current/maximum.
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][1]), 169, 28, 24);
                g.drawString(String.valueOf((int) this.memberExp[(int) this.actingSlot]), 169, 46, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][6]), 169, 64, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][7]), 169, 82, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][8]), 169, 100, 24);
                g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][9]), 169, 118, 24);
                g.drawString(String.valueOf(String.valueOf((int) this.unitStats[(int) this.actingSlot][2])) + "/"
                        + String.valueOf((int) this.unitStats[(int) this.actingSlot][4]), 169, 136, 24);
                g.drawString(String.valueOf(String.valueOf((int) this.unitStats[(int) this.actingSlot][3])) + "/"
                        + String.valueOf((int) this.unitStats[(int) this.actingSlot][5]), 169, 154, 24);
            } else {
                drawPanel(g, 70, 140, 101, 38, 10725210, true);
                // Slot 1 gets a short list starting at y 28, plus a fixed note panel.
                drawStats(g, 28);
            }
            switch (this.pendingKey) {
                case KEY_RIGHT_SOFT:
                    this.partyMenuPage = 0;
                    break;
                case KEY_LEFT_SOFT:
                case KEY_NUM5:
                    if (this.actingSlot == 1) {
                        break;
                    } else {
                        // Icon 0 opens partyMenuPage 2, icon 1 opens 3 and icon 2 opens 5. A cursor
                        // outside 0..2 swallows the key and changes nothing.
                        switch (this.iconCursor) {
                            case 0:
                                this.partyMenuPage = 2;
                                break;
                            case 1:
                                this.partyMenuPage = 3;
                                break;
                            case 2:
                                this.partyMenuPage = 5;
                                break;
                            default:
                                this.pendingKey = KEY_UNDEFINED;
                                return;
                        }
                    }
                    break;
                case KEY_DOWN:
                    switch (this.iconCursor) {
                        case 0:
                            this.iconCursor = 1;
                            break;
                        case 1:
                            this.iconCursor = 2;
                            break;
                        case 2:
                            this.iconCursor = 0;
                            break;
                        default:
                            this.pendingKey = KEY_UNDEFINED;
                            return;
                    }
                    break;
                case KEY_UP:
                    switch (this.iconCursor) {
                        case 0:
                            this.iconCursor = 2;
                            break;
                        case 1:
                            this.iconCursor = 0;
                            break;
                        case 2:
                            this.iconCursor = 1;
                            break;
                        default:
                            this.pendingKey = KEY_UNDEFINED;
                            return;
                    }
                    break;
            }
            this.pendingKey = KEY_UNDEFINED;
        }

    private void drawStats(Graphics g, int y) {
            g.drawString("等级", 74, y, 20);
            g.drawString("经验", 74, y + 18, 20);
            g.drawString("攻击", 74, y + 36, 20);
            g.drawString("敏捷", 74, y + 54, 20);
            g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][1]), 169, y, 24);
            g.drawString(String.valueOf((int) this.memberExp[(int) this.actingSlot]), 169, y + 18, 24);
            g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][6]), 169, y + 36, 24);
            g.drawString(String.valueOf((int) this.unitStats[(int) this.actingSlot][8]), 169, y + 54, 24);
            // Drawn at y 150 whatever y is, inside the panel drawStatusPage adds at y 140.
            g.drawString("不会被攻击", 74, 150, 20);
        }

    /**
     * Equipment screen. equipMode 0 means equipSlot picks a slot (0 body, 1 hand, 2 foot).
     * equipMode 1 means picking an item from a three-row list, with equipScroll as the scroll
     * offset and equipCursor as the row.
     */
    private void drawEquipScreen(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(battleBackdrop, 0, 0, 20);
            drawSoftKeys(g, "确定", "返回");
            drawPanel(g, 15, 34, 145, 137, 10725210, true);
            drawPanel(g, 17, 36, 141, 63, 10725210, true);
            drawPanel(g, 17, 101, 141, 68, 10725210, true);
            drawPanel(g, 41, 0, 94, 37, 10725210, true);
            drawPanel(g, 44, 3, 88, 31, 10725210, true);
            g.drawString(this.skillNames[(int) this.actingSlot], 72, 7, 20);
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            // Slot rows sit at y = index*21+39, giving 39, 60 and 81. The slot highlight follows
            // equipSlot in both modes.
            for (this.index = 0; this.index < 3; this.index++) {
                g.setColor(255, 255, 231);
                if (this.index == this.equipSlot) {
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
                // Column 20 + index holds the item id worn in that slot. A value of 0 or less
                // shows 无.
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
                // Lists held items from 12 upward. A held id above 34, including the always-held
                // 45, is shown as the 卸载装备 row and ends the list, so at most three equipment rows
                // appear before 卸载装备.
                this.actorIndex = findNthItem(this.equipScroll + this.index, 12, 45);
                if (this.actorIndex < 0) {
                    break;
                }
                if (this.actorIndex > 34) {
                    this.actorIndex = 45;
                }
                // The item highlight appears only while equipMode is 1.
                if (this.index == this.equipCursor && ((int) this.equipMode) == 1) {
                    g.setColor(102);
                }
                g.drawString(this.itemNames[this.actorIndex][0], 22, y, 20);
                g.drawString(this.itemNames[this.actorIndex][1], 77, y, 20);
                if (this.actorIndex != 45) {
                    g.drawString(String.valueOf((int) this.itemTable[this.actorIndex][0]), 157, y + 1, 24);
                    this.index++;
                    y += 18;
                } else {
                    break;
                }
            }
            switch (this.pendingKey) {
                case KEY_RIGHT_SOFT:
                    // Back returns through partyMenuPage when appState is 2, or through subState when
                    // it is 3. In either case all equipment cursors reset.
                    if (this.appState == APP_STATE_GAME) {
                        this.partyMenuPage = 1;
                    } else if (this.appState == APP_STATE_BATTLE) {
                        this.subState = 1;
                    }
                    this.equipSlot = 0;
                    this.equipMode = 0;
                    this.equipScroll = 0;
                    this.equipCursor = 0;
                    break;
                case KEY_LEFT_SOFT:
                case KEY_NUM5:
                    switch ((int) this.equipMode) {
                        case 0:
                            this.equipMode = 1;
                            break;
                        case 1:
                            // message starts as the member's name and collects the 卸下 and 装备上
                            // parts. appendText shows it once the change is made.
                            String message = this.skillNames[(int) this.actingSlot];
                            this.actorIndex = this.unitStats[(int) this.actingSlot][this.equipSlot + 20];
                            // The chosen row is looked up among items 12 to 34 only. A row past
                            // them is the 卸载装备 row and is taken as 45.
                            this.aliveCount = findNthItem(this.equipScroll + this.equipCursor, 12, 34);
                            if (this.aliveCount < 0) {
                                this.aliveCount = 45;
                            }
                            // The chosen item must fit the selected slot (body, hand or foot)
                            if ((this.aliveCount < 19 || this.aliveCount > 23) && this.aliveCount != 29 && this.aliveCount != 32 && this.aliveCount != 33 || this.equipSlot != 0) {
                                if ((this.aliveCount < 12 || this.aliveCount > 18) && this.aliveCount != 28 && this.aliveCount != 31 || this.equipSlot != 1) {
                                    if ((this.aliveCount < 24 || this.aliveCount > 27) && this.aliveCount != 30 && this.aliveCount != 34 || this.equipSlot != 2) {
                                        // Body takes 19 to 23, 29, 32 and 33; hand takes 12 to 18,
                                        // 28 and 31; foot takes 24 to 27, 30 and 34. Any other id
                                        // except 45 becomes the 不能装在此位置 message and clears both
                                        // ids, so nothing is taken off or put on.
                                        if (this.aliveCount != 45) {
                                            message = String.valueOf(this.itemNames[this.aliveCount][0])
                                                    + "不能装在此位置";
                                            this.aliveCount = -1;
                                            this.actorIndex = -1;
                                        }
                                    }
                                }
                            }
                            // Whatever the slot holds goes back into the bag, and its bonus is
                            // subtracted before the new item is applied. Swapping two weapons
                            // therefore nets out exactly.
                            if (this.actorIndex >= 12) {
                                applyEquipBonus((byte) this.actingSlot,
                                        (byte) this.unitStats[(int) this.actingSlot][this.equipSlot + 20], (byte) -1);
                                short[] counts = this.itemTable[this.unitStats[(int) this.actingSlot][this.equipSlot
                                        + 20]];
                                counts[0] = (short) (counts[0] + 1);
                                message = String.valueOf(message) + "卸下"
                                        + this.itemNames[this.unitStats[(int) this.actingSlot][this.equipSlot
                                                + 20]][0]
                                        + "\n";
                                this.unitStats[(int) this.actingSlot][this.equipSlot + 20] = 0;
                            }
                            if (this.aliveCount >= 12 && this.aliveCount != 45) {
                                applyEquipBonus((byte) this.actingSlot, (byte) this.aliveCount, (byte) 1);
                                short[] newCounts = this.itemTable[this.aliveCount];
                                newCounts[0] = (short) (newCounts[0] - 1);
                                this.unitStats[(int) this.actingSlot][this.equipSlot + 20] = (short) this.aliveCount;
                                message = String.valueOf(message) + "装备上" + this.itemNames[this.aliveCount][0];
                            }
                            // Choosing 卸载装备 for an empty slot produces no message.
                            if (this.actorIndex <= 0 && this.aliveCount == 45) {
                                message = "";
                            }
                            if (message.length() > 2) {
                                appendText(message, -1);
                            }
                            this.equipSlot = 0;
                            this.equipMode = 0;
                            this.equipScroll = 0;
                            this.equipCursor = 0;
                            break;
                    }
                    break;
                case KEY_DOWN:
                    switch (this.equipMode) {
                        case 0:
                            if (this.equipSlot < 2) {
                                this.equipSlot = (byte) (this.equipSlot + 1);
                                break;
                            }
                            break;
                        case 1:
                            // The cursor moves between rows 0 and 1 only. Beyond that, the list
                            // scrolls while the row under the cursor is still an equipment item,
                            // which eventually brings the 卸载装备 row under the cursor.
                            if (this.equipCursor >= 1 || findNthItem(this.equipScroll + this.equipCursor + 1, 12,
                                    34) < 0) {
                                if (findNthItem(this.equipScroll + this.equipCursor, 12, 34) >= 0) {
                                    this.equipScroll = (byte) (this.equipScroll + 1);
                                    break;
                                }
                            } else {
                                this.equipCursor = (byte) (this.equipCursor + 1);
                                break;
                            }
                    }
                    break;
                case KEY_UP:
                    switch (this.equipMode) {
                        case 0:
                            if (this.equipSlot > 0) {
                                this.equipSlot = (byte) (this.equipSlot - 1);
                                break;
                            }
                            break;
                        case 1:
                            if (this.equipCursor <= 0) {
                                // findNthItem returns -1 for a negative n, so scrolling up stops
                                // at 0.
                                if (findNthItem(this.equipScroll - 1, 12, 34) >= 0) {
                                    this.equipScroll = (byte) (this.equipScroll - 1);
                                    break;
                                }
                            } else {
                                this.equipCursor = (byte) (this.equipCursor - 1);
                                break;
                            }
                    }
                    break;
            }
            this.pendingKey = KEY_UNDEFINED;
        }

    private void applyEquipBonus(byte slot, byte item, byte sign) {
            // sign is 1 when putting an item on and -1 when taking it off, so the same call undoes
            // itself. Putting on 笼手剑 (16, amount 60) adds 60 to column 6 and 60 / 2 + 1 = 31 to
            // column 8.
            if (item >= 12 && item <= 18) {
                short[] stats = this.unitStats[slot];
                stats[6] = (short) (stats[6] + (this.itemTable[item][1] * sign));
            }
            if (item >= 19 && item <= 23) {
                short[] stats2 = this.unitStats[slot];
                stats2[7] = (short) (stats2[7] + (this.itemTable[item][1] * sign));
            }
            if (item >= 24 && item <= 27) {
                short[] stats3 = this.unitStats[slot];
                stats3[8] = (short) (stats3[8] + (this.itemTable[item][1] * sign));
            }
            // encounterSteps is borrowed here as the index of the second stat; -1 means there is
            // none.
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
                // Items 28 to 31 raise column item - 22 (6 to 9) by their amount times their
                // growth level in row item + 18, so at growth level 2 the bonus doubles. Item 32
                // does the same for column 4. Items 33 and 34 change no stat here; playTurnStep
                // and applyEffect read them directly.
                case 28:
                case 29:
                case 30:
                case 31:
                    short[] stats4 = this.unitStats[slot];
                    int statIndex = (item + 6) - 28;
                    stats4[statIndex] = (short) (stats4[statIndex]
                            + (this.itemTable[item][1] * this.itemTable[item + 18][1] * sign));
                    break;
                case 32:
                    short[] stats5 = this.unitStats[slot];
                    stats5[4] = (short) (stats5[4]
                            + (this.itemTable[item][1] * this.itemTable[item + 18][1] * sign));
                    break;
            }
            if (this.encounterSteps >= 0) {
                short[] stats6 = this.unitStats[slot];
                int bonusIndex = this.encounterSteps;
                stats6[bonusIndex] = (short) (stats6[bonusIndex] + (((this.itemTable[item][1] / 2) + 1) * sign));
            }
        }

    /**
     * Item screen listing held usable items 0..11 followed by held task items 35..39. itemScroll is
     * the scroll offset and itemRow is the highlighted row, 0..3.
     */
    private void drawTaskItemScreen(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(battleBackdrop, 0, 0, 20);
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
                // Rows count usable items 0 to 11 first. A row index beyond them counts on into
                // the task items.
                this.actorIndex = findNthItem(this.itemScroll + this.index, 0, 11);
                if (this.actorIndex < 0) {
                    // Past the usable items, continue into the task items
                    this.actorIndex = (this.itemScroll + this.index) - countItemsInRange(0, 11);
                    this.actorIndex = findNthItem(this.actorIndex, 35, 39);
                    if (this.actorIndex < 0) {
                        break;
                    }
                }
                g.setColor(255, 255, 231);
                if (this.index == this.itemRow) {
                    if (this.actorIndex >= 35) {
                        // The highlighted row's description goes in the lower panel, at most 2
                        // lines of 8 characters.
                        drawWrappedText(g, "<任务物品>\n" + this.itemNames[this.actorIndex][1], 22, 124, 0, 2, 8);
                    } else {
                        drawWrappedText(g, this.itemNames[this.actorIndex][1], 22, 124, 0, 2, 8);
                    }
                }
                if (this.index == this.itemRow) {
                    g.setColor(102);
                }
                g.drawString(this.itemNames[this.actorIndex][0], 22, y, 20);
                g.drawString(String.valueOf((int) this.itemTable[this.actorIndex][0]), 152, y, 24);
                this.index++;
                y += 18;
            }
            switch (this.pendingKey) {
                case KEY_RIGHT_SOFT:
                    if (this.appState == APP_STATE_GAME) {
                        this.partyMenuPage = 1;
                        this.itemScroll = 0;
                        this.itemRow = 0;
                        break;
                    } else {
                        this.subState = 1;
                        this.itemScroll = 0;
                        this.itemRow = 0;
                        break;
                    }
                case KEY_LEFT_SOFT:
                case KEY_NUM5:
                    // Only usable items can be chosen. On a task-item row the method returns here
                    // before the key is cleared, so the key is still pending on the next frame.
                    this.chosenEntry = (byte) findNthItem(this.itemScroll + this.itemRow, 0, 11);
                    if (this.chosenEntry < 0) {
                        return;
                    }
                    // With appState 2 the item is applied to the acting character at once and one
                    // is used up.
                    if (this.appState == APP_STATE_GAME) {
                        applyItemEffect(this.chosenEntry, (byte) this.actingSlot);
                        short[] counts = this.itemTable[this.chosenEntry];
                        counts[0] = (short) (counts[0] - 1);
                        appendText(String.valueOf(this.skillNames[(int) this.actingSlot]) + "使用了一个"
                                + this.itemNames[this.chosenEntry][0], -1);
                    } else {
                        // In a battle the item is only chosen here. paintUnits picks the target,
                        // and advanceBattleTurn takes one from the count. The scroll is reset when
                        // that use will take the last one.
                        this.subState = 4;
                        if ((itemTable[chosenEntry][0] - 1) <= 0) {
                            itemScroll = 0;
                            itemRow = 0;
                        }
                    }
                    if (this.itemTable[this.chosenEntry][0] <= 0) {
                        this.itemScroll = 0;
                        this.itemRow = 0;
                    }
                    break;
                case KEY_DOWN:
                    // The row cursor moves only over usable items. After them the list scrolls to
                    // bring task items into view, and it stops when none are left.
                    if (this.itemRow < 3
                            && findNthItem(this.itemScroll + this.itemRow + 1, 0, 11) >= 0) {
                        this.itemRow = (byte) (this.itemRow + 1);
                        break;
                    } else {
                        if (findNthItem(this.itemScroll + this.itemRow + 1, 0, 11) < 0) {
                            this.actorIndex = (this.itemScroll + this.itemRow + 1) - countItemsInRange(0, 11);
                            this.actorIndex = findNthItem(this.actorIndex, 35, 39);
                            if (this.actorIndex < 0) {
                                break;
                            }
                        }
                        this.itemScroll = (byte) (this.itemScroll + 1);
                    }
                    break;
                case KEY_UP:
                    if (this.itemRow > 0) {
                        this.itemRow = (byte) (this.itemRow - 1);
                        break;
                    } else {
                        if (findNthItem(this.itemScroll - 1, 0, 11) < 0) {
                            this.actorIndex = (this.itemScroll - 1) - countItemsInRange(0, 11);
                            this.actorIndex = findNthItem(this.actorIndex, 35, 39);
                            if (this.actorIndex < 0) {
                                break;
                            }
                        }
                        this.itemScroll = (byte) (this.itemScroll - 1);
                    }
                    break;
            }
            this.pendingKey = KEY_UNDEFINED;
        }

    /**
     * Applies a usable item to a member: 0 to 2 restore hp, 3 to 5 restore mp, and 6 to 11 raise a
     * stat. Ids outside 0 to 11 change nothing.
     */
    private void applyItemEffect(byte item, byte slot) {
            if (item >= 0 && item <= 2) {
                short[] stats = this.unitStats[slot];
                stats[2] = (short) (stats[2] + this.itemTable[item][1]);
            }
            if (item >= 3 && item <= 5) {
                short[] stats2 = this.unitStats[slot];
                stats2[3] = (short) (stats2[3] + this.itemTable[item][1]);
            }
            // The caps come before the 6..11 branch, so raising a maximum does not refill hp or
            // mp.
            if (this.unitStats[slot][2] > this.unitStats[slot][4]) {
                this.unitStats[slot][2] = this.unitStats[slot][4];
            }
            if (this.unitStats[slot][3] > this.unitStats[slot][5]) {
                this.unitStats[slot][3] = this.unitStats[slot][5];
            }
            if (item >= 6 && item <= 11) {
                short[] stats3 = this.unitStats[slot];
                int statIndex = item - 2;
                stats3[statIndex] = (short) (stats3[statIndex] + this.itemTable[item][1]);
            }
        }

    /**
     * Skill screen. Stats 23..25 above 0 mark learned skills. skillNames2 holds name then
     * description per skill, at indexes 2i and 2i+1. skillCursor is the cursor.
     */
    private void drawSkillScreen(Graphics g) {
            g.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.setColor(169, 203, 250);
            g.fillRect(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
            g.drawImage(battleBackdrop, 0, 0, 20);
            if (this.appState == APP_STATE_GAME) {
                drawSoftKeys(g, "", "返回");
            } else if (this.appState == APP_STATE_BATTLE) {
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
                // Only learned skills get a row, and y advances only for them, while skillCursor
                // is compared with the skill number rather than the row.
                if (this.unitStats[(int) this.actingSlot][this.index + 23] > 0) {
                    if (((int) this.skillCursor) == this.index) {
                        drawWrappedText(g, this.skillNames2[(int) this.actingSlot][(this.skillCursor << 1) + 1],
                                26, 103, 0, 3, 8);
                    }
                    if (((int) this.skillCursor) == this.index) {
                        g.setColor(102);
                    }
                    g.drawString(this.skillNames2[(int) this.actingSlot][this.index << 1], 26, y, 20);
                    y += 18;
                }
            }
            switch (this.pendingKey) {
                case KEY_RIGHT_SOFT:
                    this.skillCursor = 0;
                    if (this.appState == APP_STATE_GAME) {
                        this.partyMenuPage = 1;
                        break;
                    } else {
                        this.subState = 1;
                        break;
                    }
                case KEY_LEFT_SOFT:
                case KEY_NUM5:
                    // chosenEntry holds the stat index of the chosen skill, 23..25.
                    this.chosenEntry = (byte) (this.skillCursor + 23);
                    // With appState 2 the list is view-only, matching the blank left soft key.
                    if (this.appState == APP_STATE_GAME || this.unitStats[(int) this.actingSlot][this.chosenEntry] <= 0) {
                        return;
                    }
                    // Column 3 is current mp and column chosenEntry + 3 (26 to 28) is the cost.
                    // With too little mp, a 精力不足 dialog opens.
                    if (this.unitStats[(int) this.actingSlot][3] < this.unitStats[(int) this.actingSlot][this.chosenEntry
                            + 3]) {
                        appendText("精力不足", -1);
                        this.pendingKey = KEY_UNDEFINED;
                        return;
                    } else if (this.actingSlot != 0) {
                        this.subState = 4;
                        this.skillCursor = 0;
                        break;
                    } else if (this.chosenEntry != 25) {
                        this.subState = 4;
                        this.skillCursor = 0;
                        break;
                    } else if (this.unitStats[(int) this.actingSlot][3] < this.unitStats[(int) this.actingSlot][5]
                            / 2) {
                        appendText("精力不足", -1);
                        this.pendingKey = 888;
                        return;
                    } else {
                        this.subState = 9;
                        this.skillCursor = 0;
                        break;
                    }
                case KEY_DOWN:
                    // Down moves only onto the next skill, and only if it is learned, so an
                    // unlearned skill ends the list.
                    if (this.skillCursor < 2
                            && this.unitStats[(int) this.actingSlot][this.skillCursor + 23 + 1] > 0) {
                        this.skillCursor = (byte) (this.skillCursor + 1);
                        break;
                    }
                    break;
                case KEY_UP:
                    if (this.skillCursor > 0) {
                        this.skillCursor = (byte) (this.skillCursor - 1);
                        break;
                    }
                    break;
            }
            this.pendingKey = KEY_UNDEFINED;
        }

    // Returns the index of the n-th held item in [from, to], or -1 if there is none
    private int findNthItem(int n, int from, int to) {
            // Walks the range counting held items (count above 0) and returns the id of item
            // number n, counted from 0. With only items 0 and 3 held, n = 1 in 0..11 gives 3 and n
            // = 2 gives -1. It reuses the shared column field as its counter.
            int found = 0;
            if (n < 0) {
                return -1;
            }
            for (this.column = from; this.column <= to; this.column++) {
                if (found == n && this.itemTable[this.column][0] > 0) {
                    return this.column;
                }
                if (this.itemTable[this.column][0] > 0) {
                    found++;
                }
            }
            return -1;
        }

    private int countItemsInRange(int from, int to) {
            // Also runs on the shared column field.
            int count = 0;
            for (this.column = from; this.column <= to; this.column++) {
                if (this.itemTable[this.column][0] > 0) {
                    count++;
                }
            }
            return count;
        }

    public boolean active = false;
    public static int hudHeight;
    public Image faceImage;
    public Image itemImage;
    public Image enemyImage;
    public Image heroImage;
    public Image windowImage;
    /**
     * Written by keyPressed and keyReleased; read and reset to KEY_UNDEFINED by the scene handlers
     * in paint.
     */
    public int pendingKey = 0;
    /**
     * Floor tile per cell, indexed [column][row]. A negative value draws black.
     */
    public byte[][] floorMap = null;
    /**
     * Enemy ids a random encounter picks from, read from the map file. Only the first
     * candidateCount of them are used.
     */
    public byte[] candidates = new byte[5];
    /**
     * Encounter chance per completed step in per mille: the map file's byte times 10.
     */
    public short animTick = 0;

    public byte candidateCount;
    /**
     * Tiles per row of tileSheet, used to split a tile id into sheet row and column.
     */
    public int tilesPerRow;
    /**
     * 1 down, 2 up, 3 right, 4 left, as updateMovement sets them.
     */
    public byte facing;
    /**
     * Frame within a step, 0 to 3.
     */
    public byte stepFrame;
    public short tileCol;
    public short tileRow;
    /**
     * Frame counter for the battle's slide-in, 0 to 9.
     */
    public byte animFrame2;

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean framed) {
        // Static, so it resets the clip to the whole screen itself. It leaves its own colour set,
        // so callers set the text colour again afterwards.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        // A framed panel gets an outline plus light 4 px ticks at each corner. A plain one gets
        // only a light outline.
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
        // Rows use 3 (scroll) or 2 (hold), and columns use 1 or 0. Moving down, the view follows
        // only while its bottom stays inside the map and it is either not above row 0 or the hero
        // is past screen row heroScreenRow + 1. Moving up, it follows while it is not above row 0
        // and the hero is within that screen row. Columns follow the same pattern.
        switch (facing) {
            case 1:
                if (endRow <= mapHeight && (cameraY >= 0 || heroRow - cameraY >= heroScreenRow + 1)) {
                    return 3;
                }
                return 2;
            case 2:
                if (cameraY >= 0 && heroRow - cameraY <= heroScreenRow + 1) {
                    return 3;
                }
                return 2;
            case 3:
                if (cameraX < 0 && heroCol - cameraX < heroScreenCol + 1 || endCol > mapWidth) {
                    return 0;
                }
                return 1;
            case 4:
                if (cameraX >= 0 && heroCol - cameraX <= heroScreenCol + 1) {
                    return 1;
                }
                return 0;
            default:
                return -1;
        }
    }

    private void drawMap(Graphics graphics) {
        // When the view holds still, the map keeps its plain -16 origin and drawVisibleTiles moves
        // the hero instead.
        if (scrollState() == 0) {
            originX = -16;
        }
        if (scrollState() == 2) {
            originY = -16;
        }
        drawX = originX;
        drawY = originY;
        for (tileRow = startRow; tileRow < endRow; tileRow++) {
            for (tileCol = startCol; tileCol < endCol; tileCol++) {
                graphics.setClip(drawX, drawY, 16, 16);
                if (tileCol >= 0 && tileRow >= 0 && tileCol < mapWidth && tileRow < mapHeight) {
                    // A tile id splits into sheet row and column. With 8 tiles per row, id 19 is
                    // row 2, column 3, so the sheet is drawn 48 px left and 32 px up inside the 16
                    // px clip.
                    sheetRow = floorMap[tileCol][tileRow] / tilesPerRow;
                    sheetCol = floorMap[tileCol][tileRow] - sheetRow * tilesPerRow;
                    if (floorMap[tileCol][tileRow] >= 0) {
                        graphics.drawImage(tileSheet, drawX - (sheetCol << 4), drawY - (sheetRow << 4), 20);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(drawX, drawY, 16, 16);
                    }
                    // Objects are drawn under the hero here unless the cell flag is 2.
                    // drawVisibleTiles draws flag-2 objects after the hero, so they cover it.
                    if (objectGrid[tileCol][tileRow] >= 0 && cellFlags[tileCol][tileRow] != 2) {
                        sheetRow = objectGrid[tileCol][tileRow] / tilesPerRow;
                        sheetCol = objectGrid[tileCol][tileRow] - sheetRow * tilesPerRow;
                        graphics.drawImage(bigImage, drawX - (sheetCol << 4), drawY - (sheetRow << 4), 20);
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, 16, 16);
                }
                drawX += 16;
            }
            drawX = originX;
            drawY += 16;
        }
    }

    /**
     * One frame of walking: advances a step already under way, and between steps reads the pending
     * key.
     */
    private void updateMovement() {
        if (walkState == 2) {
            // A step is four frames of 4 px, one 16 px tile.
            stepFrame++;
            switch (facing) {
                case 1:
                    stepOffsetY += 4;
                    break;
                case 2:
                    stepOffsetY -= 4;
                    break;
                case 3:
                    stepOffsetX += 4;
                    break;
                case 4:
                    stepOffsetX -= 4;
                    break;
                default:
                    break;
            }
            // a step takes four frames
            if (stepFrame >= 4) {
                stepFrame = 0;
                walkState = 1;
                stepOffsetX = 0;
                switch (facing) {
                    case 1:
                        // scrollState() is asked before heroRow/heroCol change, so the scroll
                        // decision uses the tile the hero is leaving.
                        if (scrollState() == 3) {
                            cameraY++;
                        }
                        heroRow++;
                        stepOffsetY = 0;
                        break;
                    case 2:
                        if (scrollState() == 3) {
                            cameraY--;
                        }
                        heroRow--;
                        stepOffsetY = 0;
                        break;
                    case 3:
                        if (scrollState() == 1) {
                            cameraX++;
                        }
                        heroCol++;
                        stepOffsetX = 0;
                        break;
                    case 4:
                        if (scrollState() == 1) {
                            cameraX--;
                        }
                        heroCol--;
                        stepOffsetX = 0;
                        break;
                    default:
                        break;
                }
                // Type 1 entities fire when the hero steps on their tile. Otherwise the step may
                // start a battle.
                activeEntity = findTriggerIndex(1, heroCol, heroRow);
                if (activeEntity != -1) {
                    entities[activeEntity].activate(this, null);
                } else if (rollChance(animTick)) {
                    // 1 to 3 enemies, or 1 to 2 on maps 2 and 3, each picked from the first
                    // candidateCount candidates.
                    aliveCount = Math.abs(random.nextInt()) % (level != 2 && level != 3 ? 3 : 2) + 1;
                    clearSlots();
                    for (this.index = 0; this.index < aliveCount; this.index++) {
                        actorIndex = Math.abs(random.nextInt()) % candidateCount;
                        addToSlot(candidates[actorIndex]);
                    }
                    startBattle();
                    // Returns so no key is read on the frame the battle starts.
                    return;
                }
            }
        }
        // New keys are read only between steps. The facing changes even when the tile ahead is
        // blocked.
        if (stepFrame == 0) {
            switch (pendingKey) {
                case KEY_RIGHT:
                    if (isWalkable(heroCol + 1, heroRow)) {
                        stepOffsetX = 0;
                        walkState = 2;
                    }
                    facing = 3;
                    return;
                case KEY_LEFT:
                    if (isWalkable(heroCol - 1, heroRow)) {
                        stepOffsetX = 0;
                        walkState = 2;
                    }
                    facing = 4;
                    return;
                case KEY_DOWN:
                    if (isWalkable(heroCol, heroRow + 1)) {
                        stepOffsetY = 0;
                        walkState = 2;
                    }
                    facing = 1;
                    return;
                case KEY_UP:
                    if (isWalkable(heroCol, heroRow - 1)) {
                        stepOffsetY = 0;
                        walkState = 2;
                    }
                    facing = 2;
                    return;
                case KEY_NUM5: {
                    // interact with the tile in front of the hero
                    short targetX = heroCol;
                    short targetY = heroRow;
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
                    // Type 0 entities are checked at the tile the hero faces.
                    activeEntity = findTriggerIndex(0, targetX, targetY);
                    if (activeEntity != -1) {
                        entities[activeEntity].activate(this, null);
                    }
                    // Only this key is cleared here. Direction keys stay pending, so a held key
                    // keeps walking tile after tile until keyReleased clears it.
                    pendingKey = KEY_UNDEFINED;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void clearSlots() {
        // Clears the queue, the commands and the enemy rows before an encounter is built. It uses
        // the shared index and column fields.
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
                this.enemySlots[this.index][this.column] = 0;
            }
        }

    }

    /**
     * Fills the first slot whose id is below 3 with the enemy id and copies its four enemyTable
     * values into columns 1..4. After clearSlots every id is 0, so the first slot qualifies.
     * Column 1 acts as the enemy's hp and is tested for above zero elsewhere. Nothing is added
     * when no slot qualifies.
     */
    public final void addToSlot(int value) {

        for (this.index = 0; this.index < 3; this.index++) {
            if (this.enemySlots[this.index][0] < 3) {
                this.enemySlots[this.index][0] = (short) value;

                for (this.column = 1; this.column < 5; this.column++) {
                    // Column 5 is not copied and keeps the value clearSlots left there.
                    this.enemySlots[this.index][this.column] = this.enemyTable[value][this.column - 1];
                }
                break;
            }
        }

    }

    /**
     * With start above zero, the queue is kept and only the entries from start up to queueLength
     * are re-sorted.
     */
    private void sortOrder(int start) {
        if (start == 0) {
            this.index = 0;
            // Rebuild: living heroes enter as 0..2, then living enemies as 10..12. At most six
            // entries result, which fits actionQueue, and queueLength becomes the entry count.
            for (this.column = 0; this.index < 3; ++this.index) {
                // A column 0 value above 0 admits members at status 1 or 2 even at 0 hp.
                // playTurnStep skips those when their turn comes.
                if (unitStats[this.index][0] > 0) {
                    actionQueue[this.column++] = (byte) this.index;
                }
            }

            for (this.index = 0; this.index < 3; ++this.index) {
                if (enemySlots[this.index][1] > 0) {
                    actionQueue[this.column++] = (byte) (10 + this.index);
                }
            }

            queueLength = (byte) this.column;
        }

        // Exchange pass over the whole range that swaps whenever the compared entry's key is
        // lower. This leaves the queue in descending key order, so the highest key acts first:
        // keys 5, 9, 7 end as 9, 7, 5. Hero entries use unitStats[n][8] as the key, and enemy
        // entries use enemySlots[n-10][4].
        for (this.index = start; this.index < queueLength; ++this.index) {
            for (this.column = start; this.column < queueLength; this.column++) {
                short[] array;
                int tmp;
                if (actionQueue[this.index] < 3) {
                    array = unitStats[actionQueue[this.index]];
                    tmp = 8;
                } else {
                    array = enemySlots[actionQueue[this.index] - 10];
                    tmp = 4;
                }

                short key = array[tmp];
                byte swap;
                if (actionQueue[this.column] < 3) {
                    array = unitStats[actionQueue[this.column]];
                    tmp = 8;
                } else {
                    array = enemySlots[actionQueue[this.column] - 10];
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

    public final void startBattle() {
        // Builds the turn order before any command is chosen. Speeds changed during the round are
        // picked up only by applyEffect's re-sort.
        sortOrder(0);
        this.actingSlot = 0;
        this.appState = APP_STATE_BATTLE;
        // subState 0 plays the slide-in, and actingSlot 0 is the first member asked for a command.
        this.subState = 0;
        this.animFrame2 = 0;
    }

    /**
     * Battle scenes keyed by subState: 0 slide-in, 1 command menu, 2 items, 3 skills, 4 targets, 5
     * the round playing, 6 settling, 7 result, 8 equipment, 9 sweep.
     */
    private void drawBattle(Graphics graphics) {
        // Runs 0 to 5, so animCycle / 3 bobs sprite parts by 0 or 1 px.
        this.animCycle = (this.animCycle + 1) % 6;

        switch (this.subState) {
            case 0:
                // For frames 0 to 8 the scene is drawn shifted down by 16 * (8 - frame) px, 128 px
                // first and 0 last, with keys ignored. After that, the first living member is
                // picked for the command menu.
                if (animFrame2 <= 8) {
                    pendingKey = KEY_UNDEFINED;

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
                drawBattleItems(graphics);
                break;

            case 3:
                drawBattleSkills(graphics);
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
                drawSweepAnim(graphics);
                break;
        }

    }

    /**
     * Slot 0's skill 25: hits every living enemy for half its hp in one animation.
     */
    private void drawSweepAnim(Graphics graphics) {
        drawBackground(graphics);
        drawHpBars(graphics);

        // On the sweep's first counted step, each living enemy's damage is fixed at half its
        // current hp, rounded down: 45 hp gives 22.
        if (this.animStep == 1) {
            if (enemySlots[0][1] > 0) {
                sweepDamage[0] = (short) (enemySlots[0][1] / 2);
            }

            if (enemySlots[1][1] > 0) {
                sweepDamage[1] = (short) (enemySlots[1][1] / 2);
            }

            if (enemySlots[2][1] > 0) {
                sweepDamage[2] = (short) (enemySlots[2][1] / 2);
            }

            for (int i = 0; i < 3; ++i) {
                if (sweepDamage[i] < 1) {
                    sweepDamage[i] = 0;
                }
            }
        }

        // Slot 0 is drawn in its casting pose 2, and slot 1, if it is a member, in pose 0.
        drawUnitSlot(graphics, slotPositions[0][0], slotPositions[0][1], 0, 2, 0, 0);
        if (unitStats[1][0] > 0) {
            drawUnitSlot(graphics, slotPositions[1][0], slotPositions[1][1], 1, 0, 0, 0);
        }

        if (this.animStep % 2 == 1) {
            graphics.setColor(16777215);
            graphics.fillArc(slotPositions[0][0] - 8, slotPositions[0][1] - 20, 8, 8, 0, 360);
        }

        this.index = 7;
        // index is borrowed as the sweep length, 7. Up to step 7, the enemies jump 7 px left on
        // every fourth step.
        if (this.animStep <= this.index && this.animStep % 4 == 0) {
            if (enemySlots[0][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[3][0] - 7, slotPositions[3][1], enemySlots[0][0], 0, 0, 0);
            }

            if (enemySlots[1][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[4][0] - 7, slotPositions[4][1], enemySlots[1][0], 0, 0, 0);
            }

            if (enemySlots[2][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[5][0] - 7, slotPositions[5][1], enemySlots[2][0], 0, 0, 0);
            }
        } else {
            if (enemySlots[0][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[3][0], slotPositions[3][1], enemySlots[0][0], 0, 0, 0);
            }

            if (enemySlots[1][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[4][0], slotPositions[4][1], enemySlots[1][0], 0, 0, 0);
            }

            if (enemySlots[2][1] > 0) {
                this.drawUnitSlot(graphics, slotPositions[5][0], slotPositions[5][1], enemySlots[2][0], 0, 0, 0);
            }
        }

        // From step 7 the damage numbers rise 2 px per step.
        if (this.animStep >= this.index) {
            graphics.setColor(16711680);
            if (enemySlots[0][1] > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(String.valueOf(sweepDamage[0]))).toString(), slotPositions[3][0] + 10, slotPositions[3][1] - 32 - (this.animStep - (this.index - 1) << 1), 20);
            }

            if (enemySlots[1][1] > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(String.valueOf(sweepDamage[1]))).toString(), slotPositions[4][0] + 10, slotPositions[4][1] - 32 - (this.animStep - (this.index - 1) << 1), 20);
            }

            if (enemySlots[2][1] > 0) {
                graphics.drawString(new StringBuffer(String.valueOf(String.valueOf(sweepDamage[2]))).toString(), slotPositions[5][0] + 10, slotPositions[5][1] - 32 - (this.animStep - (this.index - 1) << 1), 20);
            }
        }

        if (this.animStep < this.index) {
            if (enemySlots[0][1] > 0) {
                this.sweepX[0] = slotPositions[3][0];
                this.sweepY[0] = slotPositions[3][1];
                this.drawEffect(graphics, 3, this.sweepX[0], this.sweepY[0], 1);
            }

            if (enemySlots[1][1] > 0) {
                this.sweepX[1] = slotPositions[4][0];
                this.sweepY[1] = slotPositions[4][1];
                this.drawEffect(graphics, 3, this.sweepX[1], this.sweepY[1], 1);
            }

            if (enemySlots[2][1] > 0) {
                this.sweepX[2] = slotPositions[5][0];
                this.sweepY[2] = slotPositions[5][1];
                this.drawEffect(graphics, 3, this.sweepX[2], this.sweepY[2], 1);
            }
        }

        // At step 9, damage lands on every living enemy in one frame. Control then goes back to
        // the command menu for the same slot rather than on through the action queue.
        if (this.animStep >= this.index + 2) {
            if (enemySlots[0][1] > 0) {
                this.applyEffect(0, 0, 25);
                defending = true;
            }

            if (enemySlots[1][1] > 0) {
                this.applyEffect(0, 1, 25);
                defending = true;
            }

            if (enemySlots[2][1] > 0) {
                this.applyEffect(0, 2, 25);
                defending = true;
            }

            comboCount2 = 0;
            subState = 1;
            defending = false;
        }

        ++this.animStep;
    }

    /**
     * Command menu for the member at actingSlot, drawn over the battle scene.
     */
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
            if (enemySlots[this.index][1] > 0) {
                this.drawUnitSlot(graphics,
                        slotPositions[this.index + 3][0],
                        slotPositions[this.index + 3][1],
                        enemySlots[this.index][0], 0, 0, 0);
            }
        }

        this.drawHpBars(graphics);
        this.drawMenu(graphics);
        switch (pendingKey) {
            case KEY_LEFT_SOFT:
            case KEY_NUM5:
                // Slot 1's menu has only three rows, so its row 2 means 重置 and is handled as case
                // 3.
                if (this.actingSlot == 1 && menuOption == 2) {
                    menuOption = 3;
                }

                switch (menuOption) {
                    case 0:
                        // Attack goes straight to target selection, starting on the first living
                        // enemy.
                        this.subState = 4;
                        this.targetMode = 0;
                        this.targetCursor = 10;

                        for (this.index = 0; this.index < 3; this.index++) {
                            if (enemySlots[this.index][1] > 0) {
                                this.targetCursor = (byte) (10 + this.index);
                                break;
                            }
                        }
                        break;

                    case 1:
                        // Item first opens the item list. The target cursor starts on the first
                        // member still in the party.
                        this.subState = 2;
                        this.targetMode = 1;
                        this.targetCursor = 0;

                        for (this.index = 0; this.index < 3; this.index++) {
                            if (unitStats[this.index][0] > 0) {
                                this.targetCursor = (byte) this.index;
                                break;
                            }
                        }
                        break;

                    case 2:
                        this.subState = 3;
                        this.targetMode = 2;
                        this.targetCursor = 10;

                        for (this.index = 0; this.index < 3; this.index++) {
                            if (enemySlots[this.index][1] > 0) {
                                this.targetCursor = (byte) (10 + this.index);
                                break;
                            }
                        }
                        break;

                    case 3:
                        // 重置 steps back to the previous member who is still in the party with hp
                        // above 0, and that member chooses again. The first member cannot step
                        // back.
                        this.actorIndex = this.actingSlot;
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
                        // is skipped, since it cannot index itemTable; so is a skill, 20 and up.
                        if (this.actorIndex != this.actingSlot && this.actorSlots[this.actingSlot][1] >= 0 && this.actorSlots[this.actingSlot][1] < 20) {
                            this.itemTable[this.actorSlots[this.actingSlot][1]][0]++;
                        }
                        break;
                }
                break;

            case KEY_DOWN:
                // The row wraps within 0..2 for slot 1 and within 0..3 for the others.
                ++menuOption;

                if (this.actingSlot == 1) {
                    if (menuOption > 2) {
                        menuOption = 0;
                    }
                } else if (menuOption > 3) {
                    menuOption = 0;
                }
                break;

            case KEY_UP:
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

        pendingKey = KEY_UNDEFINED;
    }

    private void drawBattleItems(Graphics graphics) {
        // The shared item screen sees appState 3, so confirming moves to target selection instead
        // of using the item.
        this.drawTaskItemScreen(graphics);
    }

    private void drawBattleSkills(Graphics graphics) {
        // The shared skill screen sees appState 3, so confirming checks mp and then moves on to
        // targeting or the sweep.
        this.drawSkillScreen(graphics);
    }
    /**
     * Rows 0 to 45: column 0 is the held count and column 1 the item's amount. Rows 46 and up:
     * growth experience and growth level of item row - 18.
     */
    public short[][] itemTable;
    /**
     * Indexed by enemy id; see initTables for the columns.
     */
    public short[][] enemyTable;
    public short cellCol;           // per-frame step of the effect drawn by player 0
    public short cellRow;

    // --- action queue / phase tracking ---
    public byte[] actionQueue;      // queued actor indices (0-2 = player, 10+ = mini-pet)

    // --- unit targeting ---
    public short[][] enemySlots;     // [slot][0]: sprite id, [1]: hp
    /**
     * Result of checkBattleState at the end of a round: 0 ongoing, 1 won, 2 lost.
     */
    public byte battleResult;
    public short attackPower;       // most recent damage value
    public int actingSprite;        // sprite id of the attacking mini-pet
    /**
     * Frame counter shared by drawEffect's sprite animations. Each call draws the current frame
     * and advances the counter, wrapping after 4 frames for fire and flash and after 7 for wind.
     */
    public int comboCount2;

    // =========================================================
    // Rendering
    // =========================================================

    private void paintUnits(Graphics graphics) {
        drawBackground(graphics);
        // Player units (slots 0-2)
        for (index = 0; index < 3; index++) {
            if (unitStats[index][0] > 0) {
                // For attacks and skills, the commander gets ring status 1 and the enemy under the
                // cursor status 2. For items, the member under the cursor gets status 3.
                switch (targetMode) {
                    case 0:
                    case 2:
                        drawUnitSlot(graphics, slotPositions[index][0], slotPositions[index][1], index, 0, 0, index == actingSlot ? 1 : 0);
                        break;
                    case 1:
                        drawUnitSlot(graphics, slotPositions[index][0], slotPositions[index][1], index, 0, 0, index == targetCursor ? 3 : 0);
                        break;
                }
            }

        }
        // Mini-pets (slots 3-5)
        for (index = 0; index < 3; index++) {
            if (enemySlots[index][0] > 0 && enemySlots[index][1] > 0) {
                switch (targetMode) {
                    case 0:
                    case 2:
                        // Mini-pet focus values are 10-12, so targetCursor - 10 maps them to rows
                        // 0-2.
                        drawUnitSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1], enemySlots[index][0], 0, 0, index == targetCursor - 10 ? 2 : 0);
                        break;
                    case 1:
                        drawUnitSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1], enemySlots[index][0], 0, 0, 0);
                        break;
                }

            }
        }

        drawHpBars(graphics);

        switch (pendingKey) {
            // Up and down step over slots that are empty or dead, and never wrap. From 12, with
            // row 1 empty and row 0 alive, the cursor jumps to 10.
            case KEY_UP: {
                switch (targetCursor) {
                    case 1:

                        if (unitStats[0][0] > 0) {
                            targetCursor--;
                        }
                        break;
                    case 2:

                        if (unitStats[1][0] > 0) {
                            targetCursor--;
                        } else if (unitStats[0][0] > 0) {
                            targetCursor -= 2;
                        }
                        break;
                    case 11:

                        if (enemySlots[0][1] > 0) {
                            targetCursor--;
                        }
                        break;
                    case 12:

                        if (enemySlots[1][1] > 0) {
                            targetCursor--;
                        } else if (enemySlots[0][1] > 0) {
                            targetCursor -= 2;
                        }
                        break;
                }

                break;
            }
            case KEY_DOWN: {
                switch (targetCursor) {
                    case 0:

                        if (unitStats[1][0] > 0) {
                            targetCursor++;
                        } else if (unitStats[2][0] > 0) {
                            targetCursor += 2;
                        }
                        break;
                    case 1:

                        if (unitStats[2][0] > 0) {
                            targetCursor++;
                        }
                        break;
                    case 10:

                        if (enemySlots[1][1] > 0) {
                            targetCursor++;
                        } else if (enemySlots[2][1] > 0) {
                            targetCursor += 2;
                        }
                        break;
                    case 11:

                        if (enemySlots[2][1] > 0) {
                            targetCursor++;
                        }
                        break;
                }
                break;
            }
            case KEY_LEFT_SOFT:
            case KEY_NUM5: {
                switch (targetMode) {
                    // An attack records -1 as the action, while items and skills record
                    // chosenEntry. advanceBattleTurn stores it together with targetCursor and
                    // moves on to the next member.
                    case 0:
                        actorIndex = -1;
                        break;
                    case 1:
                    case 2:
                        actorIndex = chosenEntry;
                        break;
                }
                advanceBattleTurn((byte) actingSlot, (byte) actorIndex, targetCursor);

                break;

            }
            case KEY_RIGHT_SOFT:
                // Back returns to the command menu, and the same member chooses again.
                subState = 1;

                break;
        }

        pendingKey = KEY_UNDEFINED; // clear one-shot dispatch after use
    }

    /**
     * Plays one frame of the action at queuePosition. applyEffect and animateUnit advance
     * queuePosition when an action finishes.
     */
    private void playTurnStep(Graphics graphics) {

        // Every queued actor has finished, so the round ends here and its outcome is checked
        // before a new round of commands.
        if (queuePosition >= queueLength) {
            pendingKey = KEY_UNDEFINED; // no pending key
            // end-of-turn housekeeping
            queuePosition = 0;
            // With animFrame2 already past 8, subState 0 goes straight to choosing the first
            // living member.
            subState = 0;
            actingSlot = 0;
            battleResult = checkBattleState();
            if (battleResult == 1 || battleResult == 2) {
                subState = 6;
                return;
            }
            // per-turn regeneration, capped at the maximum in slot 4
            if (unitStats[0][20] == 33) {
                unitStats[0][2] += itemTable[33][1]
                        * itemTable[51][1];
                if (unitStats[0][2] > unitStats[0][4])
                    unitStats[0][2] = unitStats[0][4];
            }

            return;
        }

        actorIndex = actionQueue[queuePosition];
        if (actorIndex < 3) {
            // player unit acting
            column = ((int) actorSlots[actorIndex][0]) - 10;

            // ── Skip actors that cannot act this turn ──
            if (unitStats[actorIndex][2] <= 0 || unitStats[actorIndex][0] == 2) {
                unitStats[actorIndex][0] = 1;
                queuePosition++;
                return;
            }
            // ── If the chosen enemy is down, retarget the first one still standing ──
            if (actionDone == 0 && column >= 0) {
                // If the chosen enemy has fallen, the first living row takes its place and the
                // command is updated.
                if (enemySlots[column][1] <= 0) {
                    index = 0;
                    column = -1;
                    for (; index < 3; index++) {
                        if (enemySlots[index][1] > 0) {
                            column = index;
                            actorSlots[actorIndex][0] = (byte) (column + 10);
                            break;
                        }
                    }
                }
                if (column == -1) {
                    // No enemy left — skip this action
                    animStep = 0;
                    queuePosition++;
                    return;
                }
            }
        } else {
            // mini-pet acting

            column = -1;

            // ── Skip defeated mini-pets immediately — no animation ──
            if (actionDone == 0 && enemySlots[actorIndex - 10][1] <= 0) {
                queuePosition++;
                return;
            }
        }
        drawBackground(graphics);

        // Player units not involved in the action
        for (index = 0; index < 3; index++) {
            if (unitStats[index][0] > 0
                    && actorIndex != index && petTarget != index) {
                drawUnitSlot(graphics, slotPositions[index][0], slotPositions[index][1], index, 0, 0, 0);

            }
        }

        // Mini-pets not involved in the action
        for (index = 0; index < 3; index++) {
            if (enemySlots[index][1] > 0 && index != column
                    && actorIndex - 10 != index) {
                drawUnitSlot(graphics, slotPositions[index + 3][0], slotPositions[index + 3][1], enemySlots[index][0], 0, 0, 0);
            }
        }

        // After a kill, the defeat animation plays instead of a new action.
        if (actionDone == 1) {
            animateUnit(actorIndex, (column == -1) ? petTarget : column, graphics);
        } else {
            if (actorIndex < 3) { // player unit acting

                // Each frame of the action adds one step. An attack shows its hit over steps 1 to
                // 4.
                animStep++;
                // ── Direct attack on the target slot ──
                if (actorSlots[actorIndex][1] == -1) {
                    switch (animStep) {
                        case 1:
                            // Damage is attack minus the enemy's defence, at least 1: attack 20
                            // against defence 10 deals 10.
                            attackPower = (short) (unitStats[actorIndex][6] - enemySlots[column][3]);
                            if (attackPower <= 0) {
                                attackPower = 1;
                            }

                            actingSlot = (short) actorIndex;
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[column + 3][0] + 20, slotPositions[column + 3][1], actorIndex, 1, 0, 0);
                            break;
                        case 2:
                            drawUnitSlot(graphics, slotPositions[column + 3][0] - 7, slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[column + 3][0] + 20, slotPositions[column + 3][1], actorIndex, 1, 0, 0);
                            graphics.setColor(0xFF0000);
                            graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, ((slotPositions[column + 3][1] - 28) - 22), 20);
                            break;
                        case 3:
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 0, 0, 0);
                            graphics.setColor(0xFF0000);
                            graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, slotPositions[column + 3][1] - 32 - 22, 20);
                            break;
                        case 4:
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                            drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 0, 0, 0);
                            graphics.setColor(0xFF0000);
                            graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, slotPositions[column + 3][1] - 36 - 22, 20);
                            // Damage lands on step 4, and applyEffect resets animStep for the next
                            // action.
                            applyEffect(actorIndex, column, -1);
                            break;
                    }
                }

                // ── Skills 0-19 ──
                if (actorSlots[actorIndex][1] >= 0 && actorSlots[actorIndex][1] <= 19) {
                    // Items play rising rings over the target member for 7 steps and then take
                    // effect.
                    drawUnitSlot(graphics, slotPositions[actorIndex][0], slotPositions[actorIndex][1], actorIndex, 0, 0, 0);
                    if (animStep % 2 == 0) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillArc(slotPositions[actorIndex][0] - 8, slotPositions[actorIndex][1] - 20, 8, 8, 0, 360);
                    }
                    switch (animStep) {
                        case 1:
                            // attackPower only carries the item's amount, for display.
                            attackPower = itemTable[actorSlots[actorIndex][1]][1];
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
                            applyEffect(actorIndex, actorSlots[actorIndex][0], actorSlots[actorIndex][1]);
                            return;
                        }

                    }
                }
                // ── Special attacks (ids 23 and up) ──
                if (actorSlots[actorIndex][1] >= 23) {
                    if (animStep == 1) {
                        // Skill damage is power (column skill + 6) times column 9, over 20, less
                        // half the enemy's defence, and at least 4. Power 25 and multiplier 10
                        // against defence 10 give 12 - 5 = 7.
                        attackPower = (short) (unitStats[actorIndex][actorSlots[actorIndex][1] + 6] * unitStats[actorIndex][9] / 20);
                        attackPower -= (short) (enemySlots[column][3] >> 1);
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
                        // The enemy flinches 7 px left on every fourth step while the skill plays.
                        if ((animStep % 4) == 0) {
                            drawUnitSlot(graphics, slotPositions[column + 3][0] - 7, slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                        } else {
                            drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                        }
                    } else {
                        drawUnitSlot(graphics, slotPositions[column + 3][0], slotPositions[column + 3][1], enemySlots[column][0], 0, 0, 0);
                    }
                    if (animStep >= index) {
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[column + 3][0] + 16, ((slotPositions[column + 3][1] - 38) - 16) - ((animStep - (index - 1)) << 1), 20);

                    }
                    if (animStep <= index) {
                        if ((actorIndex == 0) && (animStep < index)) {
                            // Skill 24 falls onto the target from the top in index equal steps.
                            // Other slot 0 skills travel from beside the caster toward the target,
                            // each step forced to at least 1 px.
                            if (actorSlots[actorIndex][1] == 24) {
                                cellCol = slotPositions[column + 3][0];
                                cellRow = (short) (slotPositions[column + 3][1] / index);
                                drawEffect(graphics,
                                        actorSlots[actorIndex][1] - 23 + 1, cellCol + 3, animStep * cellRow, 1);

                            } else {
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
                    // The hit lands two steps after the animation ends. comboCount2 is reset so
                    // the next effect starts at its first frame.
                    if (animStep >= index + 2) {
                        comboCount2 = 0;
                        applyEffect(actorIndex, column, actorSlots[actorIndex][1]);
                        return;
                    }

                }
            } else { // mini-pet acting
                // actorIndex becomes an enemySlots row for the rest of this frame. The next frame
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
                        // petTarget = -1 marks that no player unit is under attack.
                        if (aliveCount == 0) {
                            petTarget = -1;
                            animStep = 0;
                            queuePosition++;
                            return;
                        }

                        // pick a random living player unit
                        index = 0;
                        // aliveCount becomes a 0-based pick among the living units. The loop below
                        // walks slots until petTarget has counted that many plus one, so index
                        // stops one past the chosen slot. With slots 0 and 2 alive and pick 1,
                        // index ends at 3, giving slot 2.
                        aliveCount = Math.abs(random.nextInt()) % aliveCount;
                        petTarget = (byte) -1;
                        for (; petTarget < aliveCount; index++) {
                            if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                                petTarget++;
                            }
                        }
                        petTarget = (byte) (index - 1);
                        // Damage is the enemy's attack minus the member's defence, raised to at
                        // least enemyTable column 9: attack 12 against defence 10 gives 2.
                        attackPower = (short) (enemySlots[actorIndex][2] - unitStats[petTarget][7]);
                        if (attackPower <= enemyTable[enemySlots[actorIndex][0]][9]) {
                            attackPower = (enemyTable[enemySlots[actorIndex][0]][9]);

                        }

                        // actingSlot is set to the target, so drawHpBars shows slot 0's bars while
                        // slot 0 is being attacked.
                        actingSlot = (short) petTarget;
                        actingSprite = enemySlots[actorIndex][0];
                        drawUnitSlot(graphics, slotPositions[petTarget][0], slotPositions[petTarget][1], petTarget, 0, 0, 0);
                        // The attacker stands 30 px left of its target in pose 1, which
                        // drawUnitSlot draws from enemyPhotos[actingSprite - 3].
                        drawUnitSlot(graphics, slotPositions[petTarget][0] - 30, slotPositions[petTarget][1], enemySlots[actorIndex][0], 1, 0, 0);
                        break;
                    case 2:
                        drawUnitSlot(graphics, slotPositions[petTarget][0] + 7, slotPositions[petTarget][1], petTarget, 0, 0, 0);
                        drawUnitSlot(graphics, slotPositions[petTarget][0] - 30, slotPositions[petTarget][1], enemySlots[actorIndex][0], 1, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[petTarget][0] + 9, slotPositions[petTarget][1] - 30, 20);
                        return;
                    case 3:

                        drawUnitSlot(graphics, slotPositions[petTarget][0], slotPositions[petTarget][1], petTarget, 0, 0, 0);
                        drawUnitSlot(graphics, slotPositions[actorIndex + 3][0], slotPositions[actorIndex + 3][1], enemySlots[actorIndex][0], 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[petTarget][0] + 9, slotPositions[petTarget][1] - 34, 20);
                        return;
                    case 4:

                        drawUnitSlot(graphics, slotPositions[petTarget][0], slotPositions[petTarget][1], petTarget, 0, 0, 0);
                        drawUnitSlot(graphics, slotPositions[actorIndex + 3][0], slotPositions[actorIndex + 3][1], enemySlots[actorIndex][0], 0, 0, 0);
                        graphics.setColor(0xFF0000);
                        graphics.drawString(String.valueOf(attackPower), slotPositions[petTarget][0] + 9, slotPositions[petTarget][1] - 38, 20);
                        // Step -2 selects the enemy-attack branch of applyEffect.
                        applyEffect(actorIndex, petTarget, -2);
                        return;
                }

            }
        }
    }

	public boolean dialogOpen = false;

	public int expGained;

	private void applyEffect(int kind, /* 我方角色 */
	int unit, /* 目标 */
	int step) /* -1 普通攻击, 0到19 道具, 23起 技能, 小于-1 敌方攻击 */
	{

		// kind is the acting member (0 to 2) or, for a step below -1, the attacking enemy's row.
		// unit is the target's row, enemy or member. animStep is reset to 0 at the end in every
		// case.
		if (step >= -1)
		{
			if (step == -1)
			{
				enemySlots[unit][1] -= attackPower;
			}
			if (step >= 23)
			{
				// Slot 1's skills lower a stat instead of hp: 25 attack, 24 defence, 23 speed,
				// each floored at 0. Lowering speed re-sorts the rest of the queue, so that enemy
				// may act later this round.
				switch (kind) {
				case 1:
					switch (step) {
					case 25:
						enemySlots[unit][2] -= attackPower;
						if (enemySlots[unit][2] < 0) {
							enemySlots[unit][2] = 0;
						}
						break;
					case 24:
						enemySlots[unit][3] -= attackPower;
						if (enemySlots[unit][3] < 0) {
							enemySlots[unit][3] = 0;
						}
						break;
					case 23:
						enemySlots[unit][4] -= attackPower;
						if (enemySlots[unit][4] < 0) {
							enemySlots[unit][4] = 0;
						}
						sortOrder(queuePosition + 1);
						break;

					default:
						break;
					}

					break;
				case 2:
					// Slot 2's second and third skills restore a quarter of the damage dealt, or
					// of the enemy's remaining hp when the hit kills. 20 damage heals 5, capped at
					// the maximum.
					if (step > 23) {
						if (enemySlots[unit][1] - attackPower >= 0) {
							unitStats[kind][2] += attackPower >> 2;
						} else {
							unitStats[kind][2] += enemySlots[unit][1] >> 2;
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
						enemySlots[unit][1] = (short) (enemySlots[unit][1] - sweepDamage[unit]);
					} else {
						enemySlots[unit][1] -= attackPower;
					}
				}

				// Skill 25 leaves 40 % of mp, 20 becoming 8, unless defending is set. Other skills
				// pay their cost from columns 26 to 28.
				if (step == 25) {
					if (!defending) {
						unitStats[kind][3] = (short) (unitStats[kind][3] * 4 / 10);
					}
				} else {
					unitStats[kind][3] -= unitStats[kind][step + 3];
				}
			}

			if (step >= 0 && step <= 19)// 用道具
			{
				level2 = 0;// 如果目标已经死亡，置值为1
				// level2 is borrowed to remember that the target was down before the item.
				if (unitStats[unit][2] == 0) {
					level2 = 1;
				}

				applyItemEffect((byte) step, (byte) unit);

				// A revived member is marked 2 and skips its action this round.
				if (unitStats[unit][2] > 0 && level2 == 1) {
					unitStats[unit][0] = 2;
				}
			}

			// A kill by attack or skill sets actionDone for the defeat animation and does not
			// advance the queue; animateUnit does that.
			if (enemySlots[unit][1] <= 0 && (step < 0 || step > 19)) {// 目标死了
				enemySlots[unit][1] = 0;
				actionDone = 1;
			} else {
				if (step == -1) {
					index = 0;

					// After a normal attack that leaves the enemy standing, foot item 27 gives a
					// 250 per mille chance to act again. Foot item 34 instead gives its amount
					// times its growth level from row 52, capped at 800. On a success
					// queuePosition stays on the same actor.
					if (unitStats[kind][22] == 27) {
						index = 250;
					}
					if (unitStats[kind][22] == 34) {
						index += (itemTable[52][1] * itemTable[34][1]);if(index >800)index =800;
					}

					// queuePosition advances only when the roll fails, so a successful roll leaves the
					// turn where it is.
					if (!rollChance(index)) {

						queuePosition += 1;
					}
				} else {
					queuePosition += 1;
				}

			}
		} else {
			// 敌方攻击
			unitStats[unit][2] -= attackPower;
			if (unitStats[unit][2] <= 0) {
				unitStats[unit][2] = 0;
				actionDone = 1;
			} else {
				// The enemy's column 10 is its per mille chance to attack again.
				if (!rollChance(enemyTable[enemySlots[kind][0]][10])) {
					queuePosition += 1;
				}
				petTarget = -1;
			}
		}
		animStep = 0;
	}

	private String levelUpSkill(int unit, /* 指定的角色 */
	int skill, /* 指定技能, 取值20到22*/
	int exp) /* 增加的经验值 */
	{
		// level2 is the item's growth row offset: id 29 gives 1, so row 47 collects the
		// experience. At 20 the growth level rises, the counter restarts, and column 6 + offset
		// (or column 4 for id 32) gains the item's amount. settleBattle passes 3, so a worn item
		// levels up every seventh win.
		level2 = unitStats[unit][skill] - 28;
		itemTable[level2 + 46][0] += exp;

		if (itemTable[level2 + 46][0] >= 20) {
			itemTable[level2 + 46][1]++;
			itemTable[level2 + 46][0] = 0;
			encounterSteps = -1;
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
				unitStats[unit][encounterSteps] += itemTable[level2 + 28][1];
			}
			return itemNames[level2 + 28][0] + "升级！";
		}

		return "";
	}

	private void animateUnit(int at/* 行动单位 */, int dt/* 攻击目标 */,
			Graphics g) {
		// Three-frame defeat animation in which at is the actor and dt the fallen target. A
		// member's victim is an enemy row, shifted by 3 to its slot, and an enemy actor's 10 to 12
		// become slots 3 to 5. The fallen unit is drawn only on the first frame.
		if (at < 3) {
			drawUnitSlot(g, slotPositions[at][0], slotPositions[at][1],
					at, 0, 0, 0);
			dt += 3;
			if (animStep == 0) {
				drawUnitSlot(g, slotPositions[dt][0], slotPositions[dt][1],
						enemySlots[dt - 3][0], 0, 0, 0);
			}
		} else {
			at -= 10;
			at += 3;
			drawUnitSlot(g, slotPositions[at][0], slotPositions[at][1],
					enemySlots[at - 3][0], 0, 0, 0);

			if (animStep == 0) {

				// extra = -1 makes drawUnitSlot draw the member's normal pose even at 0 hp, with
				// no ring.
				drawUnitSlot(g, slotPositions[dt][0], slotPositions[dt][1],
						dt, 0, 0, -1);

			}
		}

		animStep++;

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
			// On the third frame the queue moves on and the flags clear.
			actionDone = 0;
			animStep = 0;
			queuePosition += 1;
			petTarget = -1;
			break;
		}
	}

	/**
	 * Draws one frame of a battle effect at x, y.
	 */
	private void drawEffect(Graphics g, int stype, int x, int y, int frameNum) {

		// frameNum 0 draws the arcs for item use, stype 1 to 5 stacked from higher to lower.
		// frameNum 1 draws the sprite animations and frameNum 2 the red streaks of a defeat. Other
		// values draw nothing.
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

			// Fire and flash cycle through 4 frames and wind through 7. comboCount2 chooses each
			// frame, and the clip cuts it from its sheet.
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

				// Wind frames are 31, 26, 34, 30, 27, 33 and 23 px wide, so each is drawn shifted
				// by the sum of the widths before it: 0, 31, 57, 91, 121, 148 and 181.
				case 0:
					g.setClip(x, y - 48, 31, 48);
					g.drawImage(windImage, x, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 1;
					break;
				case 1:
					g.setClip(x, y - 48, 26, 48);
					g.drawImage(windImage, x - 31, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 2;
					break;
				case 2:
					g.setClip(x, y - 48, 34, 48);
					g.drawImage(windImage, x - 57, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 3;
					break;
				case 3:
					g.setClip(x, y - 48, 30, 48);
					g.drawImage(windImage, x - 91, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 4;
					break;
				case 4:
					g.setClip(x, y - 48, 27, 48);
					g.drawImage(windImage, x - 121, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 5;
					break;
				case 5:
					g.setClip(x, y - 48, 33, 48);
					g.drawImage(windImage, x - 148, y - 48, Graphics.TOP | Graphics.LEFT);
					comboCount2 = 6;
					break;
				case 6:
					g.setClip(x, y - 48, 23, 48);
					g.drawImage(windImage, x - 181, y - 48, Graphics.TOP | Graphics.LEFT);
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
		// Slot 0 falling loses the battle even with other members standing.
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
			if (enemySlots[index][1] > 0) {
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
		// Per mille: the value lies in 0..999, so 120 succeeds about one time in eight, 0 never
		// and 1000 always.
		if (Math.abs(random.nextInt() % 1000) < percent)
			return true;
		return false;
	}

	/**
	 * Turns the outcome into a message and rewards, then shows it.
	 */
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
			expGained = 0;
			// frameIndex counts the three enemy rows and is passed as growth experience further
			// down.
			for (index = 0, frameIndex = 0; index < 3; index++, frameIndex++) {
				if (enemySlots[index][0] > 0) {

					expGained += enemyTable[enemySlots[index][0]][4];

					// At most one drop per enemy. The column 6 roll for item column 5 comes first,
					// and the column 8 roll for item column 7 happens only if that fails.
					if (rollChance(enemyTable[enemySlots[index][0]][6])) {
						message = message
								+ ("获得"
										+ itemNames[enemyTable[enemySlots[index][0]][5]][0] + "，");
						itemTable[enemyTable[enemySlots[index][0]][5]][0]++;
					} else if (rollChance(enemyTable[enemySlots[index][0]][8])) {
						message = message
								+ ("获得"
										+ itemNames[enemyTable[enemySlots[index][0]][7]][0] + "，");
						itemTable[enemyTable[enemySlots[index][0]][7]][0]++;
					}
				}
			}
			message = message + "得到" + expGained + "点经验值！";

			for (index = 0; index < 3; index++) {
				// Every living member gets the whole total, and at most one level is gained per
				// battle.
				if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
					unitStats[index][0] = 1;
					memberExp[index] += expGained;

					if (unitStats[index][1] < 50
							&& memberExp[index] >= expTable[unitStats[index][1] - 1]) {
						unitStats[index][1] += 1;

						// The gains in columns 10 to 15 go onto 4 to 9, then hp and mp are
						// refilled to the new maximums.
						for (column = 4; column < 10; column++) {
							unitStats[index][column] += unitStats[index][column + 6];
						}

						for (column = 2; column < 4; column++) {
							unitStats[index][column] = unitStats[index][column + 2];
						}

						message = message + skillNames[index] + "等级上升至"
								+ unitStats[index][1] + "级！";

						// Only levels 5 and 14 pass this test. They set flag column 24 or 25 and
						// name entry 2 or 4, the skill learned.
						if (index == 0 && unitStats[index][1] % 9 == 5
								&& unitStats[index][1] < 15) {
							unitStats[index][24 + unitStats[index][1] / 9] = 1;
							message = message
									+ skillNames[index]
									+ "学会"
									+ skillNames2[index][(unitStats[index][1] / 9 + 1) << 1]
									+ "！";
						}

					}
				}
			}

			// Each of slot 0's worn items with an id of 28 or higher gains growth experience.
			for (index = 20; index < 23; index++) {
				if (unitStats[0][index] >= 28) {
					message += levelUpSkill(0, index, frameIndex);
				}
			}

			break;
		}

		// subState 7 keeps drawing the result scene while the dialog shows the message.
		subState = 7;

		appendText(message, -1);
	}

	/**
	 * Result scene shown behind the settlement dialog. Once the dialog closes, a win returns to
	 * the map and a loss to the title.
	 */
	private void renderBattle(Graphics g) {
		drawBackground(g);

		for (index = 0; index < 3; index++) {
			if (unitStats[index][0] > 0) {
				drawUnitSlot(g, slotPositions[index][0], slotPositions[index][1],
						index, 0, 0, (index == actingSlot) ? 1 : 0);
			}
		}

		for (index = 0; index < 3; index++) {
			if (enemySlots[index][1] > 0) {
				drawUnitSlot(g, slotPositions[index + 3][0],
						slotPositions[index + 3][1], enemySlots[index][0], 0, 0, 0);
			}
		}

		drawHpBars(g);

		g.setClip(0, 0, screenWidth, screenHeight);
		// Horizontal lines every 2 px shade from black to light grey down the screen over the
		// scene.
		for (index = 0; index < (screenHeight >> 1); index++) {
			g.setColor(index << 1, index << 1, index << 1);
			g.drawLine(0, index << 1, screenWidth, index << 1);
		}

		// The result is acted on only while dialogOpen is false. A loss releases resources before the
		// state changes.
		if (!dialogOpen) {
			switch (battleResult) {
			case 0:
				break;
			case 1:
				appState = APP_STATE_GAME;
				subState = 0;
				break;
			case 2:
				releaseResources();

				appState = APP_STATE_TITLE;
				subState = 0;
				eventRunning = false;
				break;
			}
		}

	}
    public Image partyImage;
    public Image overlayImage;
    // --- drawing helper state ---
    /**
     * Working counters reused by the loops and loaders below. They hold only per-call values.
     * Shared loop counters, together with column. Every method here that loops reuses them, so a
     * call made inside such a loop overwrites the caller's counter.
     * aliveCount:
     * Living player count during a mini-pet attack, then reused as the random pick among them.
     */
    public int index, column, aliveCount, actorIndex, level2;
    /**
     * loadCollisionGrid stores the grid's first dimension here and the second in gridCols.
     */
    public byte bgmId = 0;
    public byte gridCols = 0;
    /**
     * Columns 0 and 2 of each collision cell as loadCollisionGrid reads them, indexed
     * [bgmId][gridCols].
     */
    public byte[][] collisionGrid;
    public byte[][] collisionData;
    public short mapWidth = 0, mapHeight = 0;  // 地圖尺寸
    /**
     * Cell flags: 1 blocks walking, and 2 puts the cell's object above the hero.
     */
    public byte[][] cellFlags = null;   // 旗標
    public byte[][] objectGrid = null;  // 物件
    /**
     * Number of candidates with an id of 3 or more. loadMap loads enemy images only when it is
     * above 0.
     */
    public byte direction;
    public byte entityTotal = 0;                // 實體數量
    public int sheetCol, sheetRow;
    /**
     * animStep counts frames of the current battle action. petTarget is the member an enemy
     * attacks, or -1.
     */
    public byte animStep, petTarget;
    public int animCycle, frameIndex;
    public int heroPixelX;
    public int heroPixelY;
    public int animOffset;
    public int dialogPageIndex;
    public int dialogPortrait;

    /**
     * Records a command for actorSlot and moves actingSlot to the next member who can act.
     */
    private void advanceBattleTurn(byte actorSlot, byte actionInput, byte turnParam) {
        // A negative actorSlot, as in the slide-in's call, records nothing and starts the search
        // at slot 0.
        if (actorSlot >= 0) {
            subState = 1;
            actorSlots[actorSlot][0] = turnParam;
            actorSlots[actorSlot][1] = actionInput;
        } else {
            actorSlot = -1;
        }
        byte next;
        // Finds the next member after actorSlot who is in the party with hp above 0.
        for (next = actorSlot; (next = (byte) (next + 1)) < 3 && (unitStats[next][0] <= 0 || unitStats[next][2] <= 0);) {
        }
        actingSlot = next;
        // No one is left to command, so the round's actions start playing from the top of the
        // queue.
        if (actingSlot >= 3) {
            actingSlot = 0;
            subState = 5;
            queuePosition = 0;
            animStep = 0;
            petTarget = -1;
            actionDone = 0;
        }
        // An actionInput from 0 to 19 takes one from itemTable[actionInput][0], even when
        // actorSlot is negative.
        if (actionInput >= 0 && actionInput < 20) {
            itemTable[actionInput][0]--;
        }
    }

    private void drawHpBars(Graphics graphics) {
        // Bars are drawn only for slot 0: hp above mp, each 30 px wide and filled to 30 * current
        // / maximum, so 17 of 35 hp fills 14 px.
        if (actingSlot == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            short hp = unitStats[this.actingSlot][2];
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
        graphics.drawImage(this.battleBackdrop, 0, 0, 20);
        // The flash backdrop covers the background only when slot 0's recorded action is 24,
        // subState is 5 and actorIndex is 0.
        if (this.actorSlots[0][1] == 24 && this.subState == 5 && this.actorIndex == 0) {
            graphics.drawImage(flashBackdrop, 0, 0, 20);
        }
    }

    private void drawUnitSlot(Graphics graphics, int x, int y, int slot, int row, int unitIndex, int extra) {
        // slot is a member index below 3 or an enemy id, row the pose (0 still, 1 attack, 2 cast)
        // and extra the ring status. The shadow width comes from dropTable for members and from
        // spriteSizes for enemies.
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
        // Enemy id 3's shadow sits 7 px lower than the others.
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
            if (unitStats[slot][2] <= 0 && extra != -1) {
                // A member at 0 hp uses the downed pose, row 9, unless extra is -1.
                drawSpriteFrames(graphics, partyImage, enemyAttributes[9], null, x, y);
            } else {
                drawSpriteFrames(graphics, partyImage, enemyAttributes[row * 3 + slot], iconFrameExtras[row * 3 + slot], x, y);
            }
        } else if (row <= 0) {
            // Enemies in pose 0 are cut from enemyImage. Any higher pose shows the acting enemy's
            // attack picture, anchored bottom-left (36).
            drawSpriteFrames(graphics, enemyImage, enemyFrames[slot], animationFrames[slot], x, y);
        } else if (row > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(enemyPhotos[actingSprite - 3], x - 4, y + 2, 36);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // 每 6 個值一組: 繪製偏移 x,y 與裁切 x,y,w,h
    private void drawSpriteFrames(Graphics graphics, Image image, int[] frames, int[] extraFrames, int x, int y) {
        // For the group {0, -46, 0, -8, 65, 23} at x, y, the clip is 65 by 23 at x, y - 8 and the
        // image is drawn at x, y - 46. A partial group at the end is ignored. Both loops use the
        // shared frameIndex field.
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
                // Extra parts are moved down by animCycle / 3, 0 or 1 px, so they bob.
                graphics.setClip(x + extraFrames[this.frameIndex + 2], y + extraFrames[this.frameIndex + 3] + animCycle / 3, extraFrames[this.frameIndex + 4], extraFrames[this.frameIndex + 5]);
                graphics.drawImage(image, x + extraFrames[this.frameIndex], y + extraFrames[this.frameIndex + 1] + animCycle / 3, 20);
                self = this;
                i2 = self.frameIndex + 6;
            }
        }
    }

    private static void drawStatusDot(Graphics graphics, int x, int y, int slot, int status, int size) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Status 1, 2 and 3 each set a ring colour (2 orange, 3 light blue), drawn as an ellipse
        // 10 px wider than the shadow. Status 4 returns before drawing anything, shadow included.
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
        graphics.setColor(0);
        // The shadow ellipse is size px wide and 7 px tall.
        graphics.fillArc(x, y, size, 7, 0, 360);
    }

    /**
     * Draws the command menu with menuOption highlighted.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Two nested panels, sized from the first label and four rows, centred vertically.
        int top = (screenHeight - battleMenuItems.length * (menuFont.getHeight() + 3)) >> 1;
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
                // Slot 1 draws the three altMenuLabels and skips row 3.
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
     * Returns the last active entity whose type and x,y match, or -1. entityTotal is the loop
     * bound, and null slots are skipped.
     */
    private byte findTriggerIndex(int type, int x, int y) {
        byte found = -1;
        BattleCanvas self = this;
        int i3 = 0;
        while (true) {
            self.index = i3;
            if (this.index >= entityTotal) {
                return found;
            }
            if (entities[this.index] != null && entities[this.index].type == type && entities[this.index].x == x && entities[this.index].y == y && entities[this.index].isActive(this)) {
                found = (byte) this.index;
            }
            self = this;
            i3 = self.index + 1;
        }
    }

    private boolean isWalkable(int x, int y) {
        // Cells outside the map and cells with flag 1 block. Entities are not checked.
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
        // the 36 px tall sprite stands on its tile. heroCol 6 with startCol 2 gives x 48.
        this.heroPixelX = (heroCol - startCol - 1) << 4;
        heroPixelY = ((heroRow - startRow - 1) << 4) - 17;
        // scrollState 0 adds stepOffsetX to x, and 2 adds stepOffsetY to y, as pixel
        // offsets.
        if (scrollState() == 0) {
            this.heroPixelX += stepOffsetX;
        }
        if (scrollState() == 2) {
            heroPixelY += stepOffsetY;
        }
        graphics.setClip(this.heroPixelX, heroPixelY, 16, 36);
        // Each facing spans three 16 px columns, so frame 2 starts 48 px in.
        animOffset = (facing - 1) * 16 * 3;
        label:
        {
            Graphics graphics1;
            Image img;
            int px;
            int ox;
            // walkState 1 picks the column by facing alone. Value 2 also offsets by
            // stepFrame, where variants 0 and 2 share the first column. Any other value draws no
            // hero.
            switch (walkState) {
                case 1:
                    graphics1 = graphics;
                    img = heroImage;
                    px = this.heroPixelX;
                    ox = animOffset;
                    break;
                case 2:
                    switch (stepFrame) {
                        case 0:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.heroPixelX - this.animOffset;
                            ox = 0;
                            break;
                        case 1:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.heroPixelX - this.animOffset;
                            ox = 16;
                            break;
                        case 2:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.heroPixelX - this.animOffset;
                            ox = 0;
                            break;
                        case 3:
                            graphics1 = graphics;
                            img = heroImage;
                            px = this.heroPixelX - this.animOffset;
                            ox = 32;
                            break;
                        default:
                            break label;
                    }
                    break;
                default:
                    break label;
            }
            graphics1.drawImage(img, px - ox, this.heroPixelY, 20);
        }
        // A second pass over the view draws flag-2 objects over the hero. It reuses cellCol and
        // cellRow as counters.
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
                if (this.cellCol >= 0 && this.cellRow >= 0 && this.cellCol < this.mapWidth && this.cellRow < this.mapHeight) {
                    graphics.setClip(this.drawX, this.drawY, 16, 16);
                    if (objectGrid[this.cellCol][this.cellRow] >= 0 && cellFlags[this.cellCol][this.cellRow] == 2) {
                        sheetRow = objectGrid[this.cellCol][this.cellRow] / tilesPerRow;
                        sheetCol = objectGrid[this.cellCol][this.cellRow] - sheetRow * tilesPerRow;
                        graphics.drawImage(bigImage, this.drawX - (sheetCol << 4), this.drawY - (sheetRow << 4), 20);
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

    public final void releaseResources() {
        // tileSheet becomes null, so the next loadMap loads the sheets again for its map.
        tileSheet = null;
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

    /**
     * Loads map mapId in two calls (see goldReward): reads its cells, encounter data and entities,
     * then loads enemy images and places the camera around the hero.
     */
    public final void loadMap(int mapId) {
        // Map 12 is the ending. The credits scene shows and nothing is loaded.
        if (mapId == 12) {
            subState = 99;
            return;
        }
        // First call: release the old map and show GAME_INIT. GAME_LOADING calls again with
        // goldReward at 1 to read the file.
        if (goldReward == 0) {
            releaseResources();
            level = mapId;
            appState = APP_STATE_GAME;
            subState = 3;
            goldReward = 1;
            return;
        }
        if (tileSheet == null) {
            try {
                // Maps 4, 10 and 11 use the second tile and NPC sheets, and every other id uses
                // the first pair. The sheets load only while tileSheet is null, as after
                // releaseResources.
                if (mapId != 4 && mapId != 10 && mapId != 11) {
                    tileSheet = Image.createImage("/picmap.png");
                    bigImage = Image.createImage("/npc.png");
                } else {
                    tileSheet = Image.createImage("/picmap2.png");
                    bigImage = Image.createImage("/npc2.png");
                }
            } catch (Exception ex) {
            }
            // A 128 px wide sheet gives 8 tiles per row.
            tilesPerRow = tileSheet.getWidth() / 16;
        }
        Object unusedA = null;
        Object unusedB = null;
        try {
            // Map 3 reads map03.dat and map 10 reads map10.dat.
            String name = (mapId < 10 ? new StringBuffer("map0") : new StringBuffer("map")).append(mapId).append(".dat").toString();
            InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream(name);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The sizes are unsigned bytes, so -56 becomes 200.
            mapWidth = stream.readByte();
            if (mapWidth < 0) {
                mapWidth = (short) (256 + mapWidth);
            }
            mapHeight = stream.readByte();
            if (mapHeight < 0) {
                mapHeight = (short) (256 + mapHeight);
            }
            floorMap = new byte[mapWidth][mapHeight];
            cellFlags = new byte[mapWidth][mapHeight];
            objectGrid = new byte[mapWidth][mapHeight];
            short runLength = 0;
            BattleCanvas self = this;
            int i1 = 0;
            while (true) {
                self.index = i1;
                if (this.index >= mapWidth) {
                    // After the cells come the candidate count, the encounter chance byte, five
                    // candidate ids, the entity count and then each entity in turn.
                    candidateCount = stream.readByte();
                    animTick = (short) (stream.readByte() * 10);
                    this.index = 0;
                    direction = 0;
                    while (this.index < 5) {
                        candidates[this.index] = stream.readByte();
                        if (candidates[this.index] >= 3) {
                            direction++;
                        }
                        this.index++;
                    }
                    entityTotal = stream.readByte();
                    entities = new Entity[entityTotal];
                    BattleCanvas self1 = this;
                    int i2 = 0;
                    entityLoop:
                    while (true) {
                        self1.index = i2;
                        if (this.index >= entityTotal) {
                            stream.close();
                            break;
                        }
                        // Per entity: a y byte, then id, type and x as ints, then the point, step,
                        // text, pair and event lists, each led by a count byte. After those come
                        // the start triple, an optional target triple when the flag byte is 1, and
                        // the tag.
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
                                            // A text is an int length, that many UTF-8 bytes, then
                                            // an int flag.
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
                        // A byte of -2 is followed by a run length n: this cell and the next n - 1
                        // all repeat cellBuffer. Any other byte starts a new cell of floor, flag
                        // and object bytes.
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
                    floorMap[this.index][this.column] = cellBuffer[0];
                    cellFlags[this.index][this.column] = cellBuffer[1];
                    objectGrid[this.index][this.column] = cellBuffer[2];
                    self1 = this;
                    i2 = self1.column + 1;
                }
            }
        } catch (Exception ex) {
        }
        if (direction > 0) {
            // The first candidate picks the enemy sheet: ids below 4 load 0.png, 4 and 5 load
            // 1.png, and so on in pairs up to 11.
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
                enemyImage = Image.createImage(new StringBuffer("/").append(index).append(".png").toString());
                Image[] photos;
                int pi;
                String path;
                // Each sheet comes with the attack pictures of its ids, at index id - 3. Sheet 3
                // falls through and also loads those of sheet 4.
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
        // Maps 1 to 15 all read collision entry 1.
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
                loadCollisionGrid(1);
                break;
            default:
                break;
        }
        stepOffsetX = 0;
        stepOffsetY = 0;
        walkState = 1;
        stepFrame = 0;
        pendingKey = KEY_UNDEFINED;
        // The hero starts heroScreenCol+1 columns in from the left edge of the view, so heroCol 12 with
        // heroScreenCol 4 gives cameraX 7.
        cameraX = (heroCol - heroScreenCol) - 1;
        cameraY = (heroRow - heroScreenRow) - 1;
        index = 0;
        // index is borrowed as a flag saying the view was clamped at the left edge.
        if (cameraX <= -1) {
            cameraX = -1;
            index = 1;
        }
        // If the view overruns the right edge, there are two cases. When it was already clamped
        // left, the map is narrower than the view and gets centred: screenCols 10 with mapWidth 8
        // gives -1 - 2 = -3. Otherwise the view is pinned so that cameraX is mapWidth - screenCols -
        // 1.
        if ((cameraX + screenCols) + 2 > mapWidth - 1) {
            BattleCanvas self;
            int cx;
            int offset;
            if (index == 1) {
                self = this;
                cx = self.cameraX;
                offset = ((screenCols + 2) - mapWidth) / 2;
            } else {
                self = this;
                cx = mapWidth;
                offset = screenCols + 1;
            }
            self.cameraX = cx - offset;
        }
        index = 0;
        if (cameraY <= -1) {
            cameraY = -1;
            index = 1;
        }
        // Rows follow the same rule with screenRows in place of screenCols. The overrun test here
        // uses >=, so rows pin one cell sooner than columns.
        if ((cameraY + screenRows) + 2 >= mapHeight - 1) {
            BattleCanvas self;
            int cy;
            int offset;
            if (index == 1) {
                self = this;
                cy = self.cameraY;
                offset = ((screenRows + 2) - mapHeight) / 2;
            } else {
                self = this;
                cy = mapHeight;
                offset = screenRows + 1;
            }
            self.cameraY = cy - offset;
        }
        System.gc();
        // Leaves the switch at 0, so the next load starts with its scheduling call.
        goldReward = 0;
    }

    /**
     * Reads a collision grid from the archive /c1.d into collisionGrid and collisionData.
     */
    private void loadCollisionGrid(int mapId) {
        Object unusedA = null;
        Object unusedB = null;
        collisionGrid = null;
        try {
            String name = new StringBuffer(String.valueOf(mapId)).append(".cb").toString();
            // All grids live in one archive: a 4-byte header, an entry count byte, then per entry
            // a name-length byte, the name, an int size and the data. Entries are skipped by their
            // size until the name matches, here 1.cb for grid 1.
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
                if (entryName.equals(name)) {
                    break;
                }
                stream.skipBytes(entrySize);
            }
            bgmId = stream.readByte();
            gridCols = stream.readByte();
            System.gc();
            // Rows and columns come from the two bytes before the cells, and the cells use the
            // same run-length scheme as map files.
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
     * Appends s to dialogBuffer, stores cp in dialogPortrait, sets dialogOpen and resets
     * dialogPageIndex. A null dialogBuffer becomes the text "null" ahead of s.
     */
    public final void appendText(String s, int cp) {
        String cn = dialogBuffer;
        // Text appended while the dialog is open joins the same buffer, so several messages in one
        // frame read as one dialog.
        dialogBuffer = new StringBuffer(String.valueOf(cn)).append(s).toString();
        dialogPortrait = cp;
        dialogOpen = true;
        dialogPageIndex = 0;
    }

   /**
    * Translates a key into pendingKey, mapping directions and fire to fixed codes. The scene
    * handlers act on it at the next paint.
    */
   public final void keyPressed(int keyCode) {
      // Defaults to the raw code, so the 5 key yields KEY_NUM5 even when getGameAction reports no
      // action for it.
      this.pendingKey = keyCode;
      switch(this.getGameAction(keyCode)) {
      case UP:
         this.pendingKey = KEY_UP;
         break;
      case LEFT:
         this.pendingKey = KEY_LEFT;
         break;
      case RIGHT:
         this.pendingKey = KEY_RIGHT;
         break;
      case DOWN:
         this.pendingKey = KEY_DOWN;
         break;
      case FIRE:
         // FIRE becomes KEY_NUM5, so the centre key confirms just like 5.
         this.pendingKey = KEY_NUM5;
         return;
      default:
         // soft keys are swapped while swapSoftKeys is set
         switch(keyCode) {
         // Codes -22, 22, -21, 21, -20 and 20 are also treated as the right soft, left soft and
         // centre keys.
         case -22:
         case KEY_RIGHT_SOFT:
         case 22:
            this.pendingKey = this.swapSoftKeys ? KEY_LEFT_SOFT : KEY_RIGHT_SOFT;
            return;
         case -21:
         case KEY_LEFT_SOFT:
         case 21:
            this.pendingKey = this.swapSoftKeys ? KEY_RIGHT_SOFT : KEY_LEFT_SOFT;
            return;
         case -20:
         case KEY_FIRE:
         case 20:
            // Falls into the empty default, so the result stays KEY_FIRE.
            this.pendingKey = KEY_FIRE;
         default:
         }
      }

   }

   public final void keyReleased(int keyCode) {
      // Only the direction keys are mapped, and only for the comparison below.
      switch(this.getGameAction(keyCode)) {
      case UP:
         keyCode = KEY_UP;
         break;
      case LEFT:
         keyCode = KEY_LEFT;
         break;
      case RIGHT:
         keyCode = KEY_RIGHT;
         break;
      case DOWN:
         keyCode = KEY_DOWN;
      }

      // Releasing a direction while appState is 2, subState is 0 and no dialog is open sets KEY_UNDEFINED.
      // pageDialog also leaves this value after using a key.
      if (this.appState == APP_STATE_GAME && this.subState == 0 && !this.dialogOpen) {
         switch(keyCode) {
         case KEY_RIGHT:
         case KEY_LEFT:
         case KEY_DOWN:
         case KEY_UP:
            this.pendingKey = KEY_UNDEFINED;
         default:
         }
      }
   }

   private void pageDialog() {
      // Left soft, down and 5 page forward, and up pages back. The key is cleared in every case.
      switch(this.pendingKey) {
      case KEY_LEFT_SOFT:
      case KEY_DOWN:
      case KEY_NUM5:
         ++this.dialogPageIndex;
      default:
         break;
      case KEY_UP:
         if (this.dialogPageIndex > 0) {
            --this.dialogPageIndex;
         }
      }

      this.pendingKey = KEY_UNDEFINED;
   }

   /**
    * Dialog box at the bottom left with an optional portrait and two lines of the current page.
    */
   private void drawDialog(Graphics g2) {
      g2.setClip(0, 0, screenWidth, screenHeight);
      g2.setColor(8629710);
      g2.drawRoundRect(7, 155, 131, 41, 20, 20);
      g2.setColor(255, 255, 231);
      g2.fillRoundRect(7, 155, 131, 41, 20, 20);
      // Values below 0 show no portrait.
      if (this.dialogPortrait >= 0 && this.dialogPortrait <= 11) {
         g2.setClip(15, 86, 65, 70);
         // portraitSheet is a strip of 65-pixel frames. The 65x70 clip shows frame dialogPortrait (0..11).
         // For frame 3 the image is drawn at x = 15 - 195 = -180, so its pixels 195..259 show.
         // Anchor 20 is TOP|LEFT.
         g2.drawImage(this.portraitSheet, 15 - this.dialogPortrait * 65, 86, 20);
      }

      // Always 7 characters per dialog line.
      this.charsPerLine = 7;
      g2.setClip(0, 0, screenWidth, screenHeight);
      int line = 0;
      int col = 0;
      int start = 0;
      g2.setColor(6957344);

      // skip the lines already scrolled past (two lines per page)
      int pos;
      // With dialogPageIndex 1 and 7 chars per line and no newlines, the loop stops at pos 14, after
      // two full lines.
      for(pos = start; pos < this.dialogBuffer.length(); ++pos) {
         if (line / 2 >= this.dialogPageIndex) {
            break;
         }

         ++col;
         if (col >= this.charsPerLine || this.dialogBuffer.charAt(pos) == '\n') {
            ++line;
            col = 0;
         }
      }

      // Two lines per page are drawn from pos. Once pos passes the end of the text, the dialog
      // closes and its buffer is emptied.
      if (pos < this.dialogBuffer.length()) {
         if (this.dialogPortrait >= 0) {
            drawWrappedText(g2, this.dialogBuffer, 17, 159, pos, 2, this.charsPerLine);
         } else {
            drawWrappedText(g2, this.dialogBuffer, 17, 159, pos, 2, this.charsPerLine);
         }
      } else {
         this.dialogPageIndex = 0;
         this.dialogBuffer = "";
         this.dialogOpen = false;
      }

   }

   private static void drawWrappedText(Graphics g, String text, int x, int y, int start, int maxLines, int lineLength) {
      // Newlines and '&' are not drawn. A line is flushed at lineLength characters, at a newline
      // or at the last character, 18 px below the previous one, so a, b, newline, c, d gives the
      // lines ab and cd.
      String lineText = "";
      int lineCount = 0;
      int col = 0;

      for(int pos = start; pos < text.length(); ++pos) {
         if (lineCount >= maxLines) {
            break;
         }

         if (text.charAt(pos) != '\n' && text.charAt(pos) != '&') {
            lineText = String.valueOf((new StringBuffer(String.valueOf(lineText))).append(text.charAt(pos)));
         }

         ++col;
         if (col >= lineLength || text.charAt(pos) == '\n' || pos >= text.length() - 1) {
            // Anchor 0 counts as TOP|LEFT.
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

   /**
    * Writes the party, bag and flags to the record store. Returns false if anything fails.
    */
   private boolean saveProgress() {
      try {
         // Record layout: level, heroCol and heroRow as bytes; per slot, 32 shorts then an int of
         // experience; one short per itemTable row plus a second for rows above 45; then every
         // flag byte. With the current sizes that is 3 + 204 + 188 + 200 = 595 bytes, and
         // loadProgress must read them in the same order.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(this.level);
         // writeByte keeps only the low 8 bits and readByte sign-extends, so level, heroCol and
         // heroRow round-trip only within -128..127.
         out.writeByte(this.heroCol);
         out.writeByte(this.heroRow);

         for(this.index = 0; this.index < this.unitStats.length; ++this.index) {
            // Every row is assumed to be as wide as row 0, and memberExp needs at least
            // unitStats.length entries.
            for(this.column = 0; this.column < this.unitStats[0].length; ++this.column) {
               out.writeShort(this.unitStats[this.index][this.column]);
            }

            out.writeInt(this.memberExp[this.index]);
         }

         // entries after index 45 carry a second value
         for(this.index = 0; this.index < this.itemTable.length; ++this.index) {
            out.writeShort(this.itemTable[this.index][0]);
            if (this.index > 45) {
               out.writeShort(this.itemTable[this.index][1]);
            }
         }

         for(this.index = 0; this.index < this.flagBytes.length; ++this.index) {
            out.writeByte(this.flagBytes[this.index]);
         }

         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         // The store is created if missing. The first save adds record 1, and later saves replace
         // it.
         RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
         try {
         if (store.getNumRecords() <= 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         } finally {
         store.closeRecordStore();
         }
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Restores a save and reloads its map. Returns 1 on success and 0 otherwise.
    */
   private byte loadProgress() {
      try {
         RecordStore store;
         // With no record, a 没有进度 dialog opens and 0 is returned.
         if ((store = RecordStore.openRecordStore("sunx_zsf", true)).getNumRecords() <= 0) {
            store.closeRecordStore();
            // The buffer is emptied first, so the message is the dialog's only text.
            this.dialogBuffer = "";
            this.appendText("\u6ca1\u6709\u8fdb\u5ea6", -1);
            return 0;
         } else {
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // Reads in exactly saveProgress's order.
            this.level = in.readByte();
            this.heroCol = in.readByte();
            this.heroRow = in.readByte();

            for(this.index = 0; this.index < this.unitStats.length; ++this.index) {
               for(this.column = 0; this.column < this.unitStats[0].length; ++this.column) {
                  this.unitStats[this.index][this.column] = in.readShort();
               }

               this.memberExp[this.index] = in.readInt();
            }

            for(this.index = 0; this.index < this.itemTable.length; ++this.index) {
               this.itemTable[this.index][0] = in.readShort();
               if (this.index > 45) {
                  this.itemTable[this.index][1] = in.readShort();
               }
            }

            for(this.index = 0; this.index < this.flagBytes.length; ++this.index) {
               this.flagBytes[this.index] = in.readByte();
            }

            in.close();
            bytes.close();
            System.gc();
            // goldReward 0 makes loadMap schedule GAME_INIT, so the saved map is read over the
            // next frames.
            this.goldReward = 0;
            this.loadMap(this.level);
            return 1;
         }
      } catch (Exception e) {
         // A read error returns 0, so 继续 goes back to the title instead of reading again.
         return 0;
      }
   }
}
