import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas from the Nokia UI API draws over the whole screen without soft-key labels, which is
 * why the intro text lists what the soft keys and number keys do.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public boolean running = false;
    /**
     * These static fields are shared by every BattleCanvas instance rather than stored per canvas.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int tileSize;
    public static int mapOffsetY;
    public static int cursorRow2;
    public static int fn;
    public static boolean paused;
    private static Font menuFont;
    public int index;
    public int uiState;
    public int bootStep;
    public int actorIndex;
    public int cursorRow;
    public Image bkImage;
    public Image titleImage;
    public Image menuImage;
    public Image frameImage;
    public Image cursorImage;
    public Image highlightImage;
    public Image mapImage;
    public Image tileImage;
    public Image portraitImage;
    public Image dialogImage;
    public Image arrowImage;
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
     * Sections and key descriptions are separated by \n, so whatever lays this text out must split
     * on that character.
     */
    public String introText = "游戏简介\n华山脚下一户普通农家的儿子齐飞上山砍柴,救了受伤的道人,并从此处习得了武功秘籍.在县城里看到了一富商千金被土匪绑架,于是前去营救,故事就这样开始了......\n规则介绍\n本作中加入了具有附加属性的装备和任务物品，和各具特色的魔法特技，大大增加了游戏可玩性\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定\n数字键2  上\n数字键8  下\n数字键4  左\n数字键6  右";
    /**
     * The '&' characters inside the values are part of the literal and are kept as they are.
     */
    public String copyrightText = "发行:示例游戏工作室\n客服热线:\n000-0000&0000\n公司网站:\nwww.game&.example\n客服传真:\n000-0000&0001\n客服邮箱:\nservice@&game.example";
    public int textOffset;
    public byte mapId = 0;
    public byte mapLayer = 0;
    public byte[][] mapTiles;
    public byte[][] mapFlags;
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * mapEvents, mapNpcs and mapDoors start as null, so any code that reads them has to expect
     * null until they are assigned.
     */
    public byte[][] mapEvents = null;
    public byte[][] mapNpcs = null;
    public byte[][] mapDoors = null;
    /**
     * Fixed at five slots. partySize is a separate byte count and is not derived from this array's
     * length.
     */
    public byte[] partyMembers = new byte[5];
    public byte partySize;
    /**
     * A short holds at most 32767, and adding past that wraps to a negative value.
     */
    public short gold = 0;
    public byte activeMember;
    public int stepCounter;
    /**
     * Starts as null, and entityCount starts at 0.
     */
    public Entity[] entities = null;
    /**
     * Starts at -1, which is not a valid index into entities, so it must be checked before it is
     * used to index.
     */
    public byte selectedEntity = -1;
    /**
     * As a byte, this count cannot go past 127.
     */
    public byte entityCount = 0;
    /**
     * Each non-empty row is a pair of two byte values. Rows 0 to 2 have length zero, so reading
     * index 0 or 1 on them throws ArrayIndexOutOfBoundsException.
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
    /**
     * Parallel to inventoryCounts, which is a byte array, so each count is limited to 127.
     */
    public short[][] inventorySlots;
    public int[] damageValues;
    public String[] skillNames;
    public String[][] skillNames2;
    public short[][] itemCounts2;
    public String[][] itemNames;
    public short[][] damageFloors;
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
    public int animFrame;
    public int animDelay;
    public boolean shaking;
    public Image battleBackground;
    public Image effectImage;
    public Image numberImage;
    public int effectX;
    public int effectY;
    public byte effectFrame;
    public String[] dialogText;
    public int dialogIndex;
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
    public short cameraX;
    public short cameraY;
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
     * One static Random is shared by all instances, so every draw advances the same sequence.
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
     * skillNames2 at least 3 by 6, itemNames at least 46 rows of 2, itemCounts2 at least 29 rows
     * of 2, damageFloors rows up to 24 with at least 11 columns, and expTable with at least 50
     * slots. A shorter or null array throws before the remaining entries are written.
     */
    private void initTables() {
        // Each character gets a name in skillNames and three skills in skillNames2. Even columns
        // hold a skill name and the next odd column holds that skill's description.
        this.skillNames[0] = "齐飞";
        this.skillNames2[0][0] = "火焰冲击";
        this.skillNames2[0][1] = "具有一定的杀伤力";
        this.skillNames2[0][2] = "天外来电";
        this.skillNames2[0][3] = "能给敌人造成重创";
        this.skillNames2[0][4] = "横扫千军";
        this.skillNames2[0][5] = "群攻,麻痹敌人一回合,造成敌人50%的伤害";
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
        // itemCounts2[i][1] repeats the number shown in that text, so changing one without the
        // other makes the displayed amount differ from the stored amount.
        this.itemNames[0][0] = "仙桃";
        this.itemNames[0][1] = "体力+20";
        // Stored as a short, so an amount above 32767 cannot be held here.
        this.itemCounts2[0][1] = 20;
        this.itemNames[1][0] = "燕窝";
        this.itemNames[1][1] = "体力+50";
        this.itemCounts2[1][1] = 50;
        this.itemNames[2][0] = "茯苓";
        this.itemNames[2][1] = "体力+100";
        this.itemCounts2[2][1] = 100;
        this.itemNames[3][0] = "蜂蜜";
        this.itemNames[3][1] = "精力+10";
        this.itemCounts2[3][1] = 10;
        this.itemNames[4][0] = "枸杞酒";
        this.itemNames[4][1] = "精力+30";
        this.itemCounts2[4][1] = 30;
        this.itemNames[5][0] = "蜜枣酒";
        this.itemNames[5][1] = "精力+50";
        this.itemCounts2[5][1] = 50;
        this.itemNames[6][0] = "首乌";
        this.itemNames[6][1] = "体力上限+10";
        this.itemCounts2[6][1] = 10;
        this.itemNames[7][0] = "人参酒";
        this.itemNames[7][1] = "精力上限+10";
        this.itemCounts2[7][1] = 10;
        this.itemNames[8][0] = "人参";
        this.itemNames[8][1] = "攻击力+2";
        this.itemCounts2[8][1] = 2;
        this.itemNames[9][0] = "琼浆玉液";
        this.itemNames[9][1] = "防御力+2";
        this.itemCounts2[9][1] = 2;
        this.itemNames[10][0] = "雅弗叶";
        this.itemNames[10][1] = "敏捷+2";
        this.itemCounts2[10][1] = 2;
        this.itemNames[11][0] = "神晓枝";
        this.itemNames[11][1] = "魔法+2";
        this.itemCounts2[11][1] = 2;
        this.itemNames[12][0] = "铁剑";
        this.itemNames[12][1] = "攻击力1";
        this.itemCounts2[12][1] = 1;
        this.itemNames[13][0] = "阔银剑";
        this.itemNames[13][1] = "攻击力5";
        this.itemCounts2[13][1] = 5;
        this.itemNames[14][0] = "飞龙剑";
        this.itemNames[14][1] = "攻击力15";
        this.itemCounts2[14][1] = 15;
        this.itemNames[15][0] = "虎威剑";
        this.itemNames[15][1] = "攻击力40";
        this.itemCounts2[15][1] = 40;
        this.itemNames[16][0] = "笼手剑";
        this.itemNames[16][1] = "攻击力60";
        this.itemCounts2[16][1] = 60;
        this.itemNames[17][0] = "利器-魔云";
        this.itemNames[17][1] = "攻击力80";
        this.itemCounts2[17][1] = 80;
        this.itemNames[18][0] = "名器-莫邪";
        this.itemNames[18][1] = "攻击力100";
        this.itemCounts2[18][1] = 100;
        this.itemNames[19][0] = "初级装";
        this.itemNames[19][1] = "防御1";
        this.itemCounts2[19][1] = 1;
        this.itemNames[20][0] = "武士装";
        this.itemNames[20][1] = "防御5";
        this.itemCounts2[20][1] = 5;
        this.itemNames[21][0] = "紫云甲";
        this.itemNames[21][1] = "防御14";
        this.itemCounts2[21][1] = 14;
        this.itemNames[22][0] = "威武甲";
        this.itemNames[22][1] = "防御35";
        this.itemCounts2[22][1] = 35;
        this.itemNames[23][0] = "乾坤铠";
        this.itemNames[23][1] = "防御48";
        this.itemCounts2[23][1] = 48;
        this.itemNames[24][0] = "草靴";
        this.itemNames[24][1] = "敏捷1";
        this.itemCounts2[24][1] = 1;
        this.itemNames[25][0] = "铁靴";
        this.itemNames[25][1] = "敏捷6";
        this.itemCounts2[25][1] = 6;
        this.itemNames[26][0] = "腾云靴";
        this.itemNames[26][1] = "敏捷16";
        this.itemCounts2[26][1] = 16;
        this.itemNames[27][0] = "龙威靴";
        this.itemNames[27][1] = "敏捷32";
        this.itemCounts2[27][1] = 32;
        this.itemNames[28][0] = "威猛靴";
        this.itemNames[28][1] = "敏捷62";
        this.itemCounts2[28][1] = 62;
        // From here on, only names and descriptions are set. No itemCounts2 amount is stored for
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



        this.itemNames[45][0] = "卸载装备";
        this.itemNames[45][1] = "";


        // Rows 3 to 24 are filled with 11 columns each. Rows 0 to 2 keep whatever values they were
        // allocated with. The meaning of each column is decided by the code that reads
        // damageFloors.
        this.damageFloors[3][0] = 20;
        this.damageFloors[3][1] = 12;
        this.damageFloors[3][2] = 10;
        this.damageFloors[3][3] = 1;
        this.damageFloors[3][4] = 3;
        this.damageFloors[3][5] = 36;
        this.damageFloors[3][6] = 600;
        this.damageFloors[3][7] = 0;
        this.damageFloors[3][8] = 400;
        this.damageFloors[3][9] = 1;
        this.damageFloors[3][10] = 120;



        this.damageFloors[4][0] = 40;
        this.damageFloors[4][1] = 22;
        this.damageFloors[4][2] = 15;
        this.damageFloors[4][3] = 4;
        this.damageFloors[4][4] = 5;
        this.damageFloors[4][5] = 0;
        this.damageFloors[4][6] = 500;
        this.damageFloors[4][7] = 3;
        this.damageFloors[4][8] = 400;
        this.damageFloors[4][9] = 1;
        this.damageFloors[4][10] = 120;



        this.damageFloors[5][0] = 200;
        this.damageFloors[5][1] = 38;
        this.damageFloors[5][2] = 30;
        this.damageFloors[5][3] = 10;
        this.damageFloors[5][4] = 50;
        this.damageFloors[5][5] = 21;
        this.damageFloors[5][6] = 999;
        this.damageFloors[5][7] = 14;
        this.damageFloors[5][8] = 999;
        this.damageFloors[5][9] = 2;
        this.damageFloors[5][10] = 120;

        this.damageFloors[6][0] = 60;
        this.damageFloors[6][1] = 31;
        this.damageFloors[6][2] = 20;
        this.damageFloors[6][3] = 9;
        this.damageFloors[6][4] = 8;
        this.damageFloors[6][5] = 37;
        this.damageFloors[6][6] = 500;
        this.damageFloors[6][7] = 1;
        this.damageFloors[6][8] = 400;
        this.damageFloors[6][9] = 2;
        this.damageFloors[6][10] = 124;

        this.damageFloors[7][0] = 120;
        this.damageFloors[7][1] = 58;
        this.damageFloors[7][2] = 35;
        this.damageFloors[7][3] = 21;
        this.damageFloors[7][4] = 30;
        this.damageFloors[7][5] = 5;
        this.damageFloors[7][6] = 700;
        this.damageFloors[7][7] = 2;
        this.damageFloors[7][8] = 700;
        this.damageFloors[7][9] = 2;
        this.damageFloors[7][10] = 300;

        this.damageFloors[8][0] = 80;
        this.damageFloors[8][1] = 41;
        this.damageFloors[8][2] = 25;
        this.damageFloors[8][3] = 14;
        this.damageFloors[8][4] = 11;
        this.damageFloors[8][5] = 6;
        this.damageFloors[8][6] = 300;
        this.damageFloors[8][7] = 8;
        this.damageFloors[8][8] = 400;
        this.damageFloors[8][9] = 3;
        this.damageFloors[8][10] = 126;

        this.damageFloors[9][0] = 100;
        this.damageFloors[9][1] = 49;
        this.damageFloors[9][2] = 30;
        this.damageFloors[9][3] = 18;
        this.damageFloors[9][4] = 16;
        this.damageFloors[9][5] = 7;
        this.damageFloors[9][6] = 300;
        this.damageFloors[9][7] = 11;
        this.damageFloors[9][8] = 300;
        this.damageFloors[9][9] = 3;
        this.damageFloors[9][10] = 130;

        this.damageFloors[10][0] = 140;
        this.damageFloors[10][1] = 67;
        this.damageFloors[10][2] = 40;
        this.damageFloors[10][3] = 25;
        this.damageFloors[10][4] = 45;
        this.damageFloors[10][5] = 9;
        this.damageFloors[10][6] = 350;
        this.damageFloors[10][7] = 10;
        this.damageFloors[10][8] = 350;
        this.damageFloors[10][9] = 5;
        this.damageFloors[10][10] = 128;

        this.damageFloors[11][0] = 500;
        this.damageFloors[11][1] = 100;
        this.damageFloors[11][2] = 100;
        this.damageFloors[11][3] = 25;
        this.damageFloors[11][4] = 999;
        this.damageFloors[11][5] = 18;
        this.damageFloors[11][6] = 15;
        this.damageFloors[11][7] = 2;
        this.damageFloors[11][8] = 300;
        this.damageFloors[11][9] = 4;
        this.damageFloors[11][10] = 134;

        this.damageFloors[12][0] = 65;
        this.damageFloors[12][1] = 45;
        this.damageFloors[12][2] = 36;
        this.damageFloors[12][3] = 35;
        this.damageFloors[12][4] = 9;
        this.damageFloors[12][5] = 1;
        this.damageFloors[12][6] = 350;
        this.damageFloors[12][7] = 4;
        this.damageFloors[12][8] = 350;
        this.damageFloors[12][9] = 4;
        this.damageFloors[12][10] = 140;

        this.damageFloors[13][0] = 90;
        this.damageFloors[13][1] = 55;
        this.damageFloors[13][2] = 42;
        this.damageFloors[13][3] = 38;
        this.damageFloors[13][4] = 10;
        this.damageFloors[13][7] = 3;
        this.damageFloors[13][8] = 400;
        this.damageFloors[13][5] = 10;
        this.damageFloors[13][6] = 15;
        this.damageFloors[13][9] = 4;
        this.damageFloors[13][10] = 100;

        this.damageFloors[14][0] = 100;
        this.damageFloors[14][1] = 66;
        this.damageFloors[14][2] = 50;
        this.damageFloors[14][3] = 45;
        this.damageFloors[14][4] = 11;
        this.damageFloors[14][5] = 18;
        this.damageFloors[14][6] = 20;
        this.damageFloors[14][7] = 2;
        this.damageFloors[14][8] = 400;
        this.damageFloors[14][9] = 5;
        this.damageFloors[14][10] = 100;
        this.damageFloors[15][0] = 120;
        this.damageFloors[15][1] = 78;
        this.damageFloors[15][2] = 55;
        this.damageFloors[15][3] = 48;
        this.damageFloors[15][4] = 12;
        this.damageFloors[15][5] = 18;
        this.damageFloors[15][7] = 38;
        this.damageFloors[15][8] = 500;
        this.damageFloors[15][5] = 12;
        this.damageFloors[15][6] = 15;
        this.damageFloors[15][9] = 5;
        this.damageFloors[15][10] = 100;
        this.damageFloors[16][0] = 130;
        this.damageFloors[16][1] = 88;
        this.damageFloors[16][2] = 66;
        this.damageFloors[16][3] = 55;
        this.damageFloors[16][4] = 13;
        this.damageFloors[16][5] = 39;
        this.damageFloors[16][6] = 250;
        this.damageFloors[16][7] = 4;
        this.damageFloors[16][8] = 300;
        this.damageFloors[16][9] = 6;
        this.damageFloors[16][10] = 100;
        this.damageFloors[17][0] = 150;
        this.damageFloors[17][1] = 98;
        this.damageFloors[17][2] = 72;
        this.damageFloors[17][3] = 58;
        this.damageFloors[17][4] = 14;
        this.damageFloors[17][5] = 3;
        this.damageFloors[17][6] = 300;
        this.damageFloors[17][7] = 5;
        this.damageFloors[17][8] = 400;
        this.damageFloors[17][9] = 6;
        this.damageFloors[17][10] = 100;
        this.damageFloors[18][0] = 180;
        this.damageFloors[18][1] = 106;
        this.damageFloors[18][2] = 76;
        this.damageFloors[18][3] = 62;
        this.damageFloors[18][4] = 15;
        this.damageFloors[18][5] = 3;
        this.damageFloors[18][6] = 350;
        this.damageFloors[18][7] = 11;
        this.damageFloors[18][8] = 15;
        this.damageFloors[18][9] = 7;
        this.damageFloors[18][10] = 100;
        this.damageFloors[19][0] = 200;
        this.damageFloors[19][1] = 110;
        this.damageFloors[19][2] = 80;
        this.damageFloors[19][3] = 70;
        this.damageFloors[19][4] = 16;
        this.damageFloors[19][5] = 3;
        this.damageFloors[19][6] = 400;
        this.damageFloors[19][7] = 4;
        this.damageFloors[19][8] = 400;
        this.damageFloors[19][9] = 7;
        this.damageFloors[19][10] = 100;
        this.damageFloors[20][0] = 210;
        this.damageFloors[20][1] = 135;
        this.damageFloors[20][2] = 95;
        this.damageFloors[20][3] = 79;
        this.damageFloors[20][4] = 17;
        this.damageFloors[20][5] = 24;
        this.damageFloors[20][6] = 30;
        this.damageFloors[20][7] = 3;
        this.damageFloors[20][8] = 400;
        this.damageFloors[20][9] = 8;
        this.damageFloors[20][10] = 100;
        this.damageFloors[21][0] = 220;
        this.damageFloors[21][1] = 155;
        this.damageFloors[21][2] = 108;
        this.damageFloors[21][3] = 89;
        this.damageFloors[21][4] = 18;
        this.damageFloors[21][5] = 3;
        this.damageFloors[21][6] = 400;
        this.damageFloors[21][7] = 5;
        this.damageFloors[21][8] = 200;
        this.damageFloors[21][9] = 10;
        this.damageFloors[21][10] = 100;
        this.damageFloors[22][0] = 250;
        this.damageFloors[22][1] = 188;
        this.damageFloors[22][2] = 138;
        this.damageFloors[22][3] = 100;
        this.damageFloors[22][4] = 20;
        this.damageFloors[22][5] = 23;
        this.damageFloors[22][6] = 40;
        this.damageFloors[22][7] = 3;
        this.damageFloors[22][8] = 300;
        this.damageFloors[22][9] = 12;
        this.damageFloors[22][10] = 100;
        this.damageFloors[23][0] = 1500;
        this.damageFloors[23][1] = 220;
        this.damageFloors[23][2] = 150;
        this.damageFloors[23][3] = 120;
        this.damageFloors[23][4] = 30;
        this.damageFloors[23][5] = 3;
        this.damageFloors[23][6] = 100;
        this.damageFloors[23][7] = 5;
        this.damageFloors[23][8] = 800;
        this.damageFloors[23][9] = 10;
        this.damageFloors[23][10] = 100;
        // Row 24 uses 9999 in column 0 and zero in columns 5 to 8.
        this.damageFloors[24][0] = 9999;
        this.damageFloors[24][1] = 350;
        this.damageFloors[24][2] = 200;
        this.damageFloors[24][3] = 130;
        this.damageFloors[24][4] = 1000;
        this.damageFloors[24][5] = 0;
        this.damageFloors[24][6] = 0;
        this.damageFloors[24][7] = 0;
        this.damageFloors[24][8] = 0;
        this.damageFloors[24][9] = 15;
        this.damageFloors[24][10] = 100;
        this.expTable[0] = 16;
        // actorIndex and index are instance fields borrowed as scratch here, so after this method
        // index is 50 and actorIndex holds the last increment. Code that reads either field after
        // initTables sees these values, not a selection or a loop position.
        this.actorIndex = expTable[0];
        // each level's increment grows by a fifth over the previous one
        for (this.index = 1; this.index < 50; index++) {
            // Integer division truncates the fifth, e.g. 16 → 16 + 32/10 = 19, so expTable[1] = 16
            // + 19 = 35, then 19 → 22 gives expTable[2] = 57, then 22 → 26 gives expTable[3] = 83.
            this.actorIndex += this.actorIndex * 2 / 10;
            this.expTable[this.index] = this.expTable[this.index - 1] + this.actorIndex;
        }
    }
}
