import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布类
 * 继承FullCanvas实现全屏游戏渲染
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    public boolean running = false;
    /**
     * Static, so shared by every instance; each constructor call overwrites these.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int tileSize;
    public static int mapOffsetY;
    public static int cursorRow2;
    public static int cursorCol;
    public static boolean paused;
    private static Font menuFont;    // 默认字体
    public int index;

    public int pendingKey = 0;

    public short mapWidth = 0;
    public short mapHeight = 0;

    public int[][] enemyFrames;
    public int[][] animationFrames;
    public byte[][] dropTable;

    public int[][] enemyAttributes;
    public int[][] iconFrameExtras;

    public short heroHp;
    public short heroMp;
    public byte attackBonus;
    public byte defenseBonus;
    public byte agilityBonus;
    public byte animFrame;
    public byte animVariant;
    public int[] expTable;
    public byte[] flagBytes;

    public short[][] unitStats;

    public int[] itemCounts;

    public String[] skillNames;

    public String[][] skillNames2;

    public short[][] itemCounts2;

    public String[][] itemNames;

    public short[][] damageFloors;

    public long frameSleepTime;

    public boolean loaded;

    public String[] dialogLines;

    public String[] armorNames;

    public int cursor;

    public int armorIndex;

    public int lineCursor;

    public int combo;

    public int dialogIndex;

    public int dialogLine;

    public int battleRound;

    public boolean hasNextPage;

    public int hintIndex;

    public int battleRound2;

    public byte creditSelection;

    public String[] creditItems;

    public int hintIndex2;

    public byte fadeStep;

    public String[] mapNames;

    public String[] creditLines;

    public byte optionIndex;

    public boolean hasMap;

    public byte mapRegion;

    public String[] menuItems;

    public int cameraX;

    public int cameraY;

    public short drawX;

    public short drawY;

    public short actingSlot;

    public short bossY;

    public byte attackPhase;

    public byte defenseBonus2;

    public byte chestState;

    public byte equipCursor;

    public byte bagSize;

    public byte comboCount;

    public byte armorLevel;

    public byte fadeLevel;

    public byte[] actionQueue;

    public byte[][] actorSlots;

    public byte cursorBlink;

    public byte menuLayer;

    public short[][] itemSlots;

    public short[][] slotPositions;

    public byte battleResult;

    public short[] flyX;

    public short[] flyY;

    public short[] minimapFlags;

    public byte brightness;

    public byte confirmed;

    public byte fontSize;

    public byte actionDone;

    public boolean defending;

    public int[][] effectRects;

    public int comboCount2;

    public int animCycle;

    public byte menuOption;

    public String[] battleMenuItems;

    public String[] altMenuLabels;

    public short goldReward;

    public byte[] cellBuffer;

    public Image[] enemyPhotos;

    public String playerName;

    public int charsPerLine;

    /**
     * Fills unitStats, itemCounts, itemCounts2 and flagBytes with starting values. It writes into
     * arrays the constructor allocates, so it must not run before construction has finished.
     */
    private void initLevelData() {
        // Each of the three rows is written in full, 32 values, matching the short[3][32]
        // allocation; a longer row would throw ArrayIndexOutOfBoundsException.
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
        this.itemCounts[0] = 0;
        this.itemCounts[1] = 0;
        this.itemCounts[2] = 0;

        // The loop counter is the index field itself, so index is left at 70 after this loop and
        // at 200 after the next one.
        for (this.index = 0; this.index < this.itemCounts2.length; this.index++) {
            this.itemCounts2[this.index][0] = 0;
            // Only rows 46 to 69 get 1 in the second column; rows 0 to 45 keep whatever second
            // value they already had.
            if (this.index > 45) {
                this.itemCounts2[this.index][1] = 1;
            }
        }
        // Row 45 is set after the loop because the loop has just zeroed its count.
        this.itemCounts2[45][0] = 1;

        // 200 is the length flagBytes is allocated with; the two numbers must stay equal.
        for (this.index = 0; this.index < 200; this.index++) {
            this.flagBytes[this.index] = 0;
        }
        // These starting counts must come after both reset loops, or the loop above would zero
        // them again.
        this.itemCounts2[0][0] = 20;
        this.itemCounts2[3][0] = 10;
        this.itemCounts2[12][0] = 1;
        this.itemCounts2[19][0] = 2;
        this.itemCounts2[24][0] = 3;
    }

    public BattleCanvas() {
        // Rows hold whole groups of six ints (6, 12 or 36 values). Rows 0 to 2, 13 and 22 are
        // empty. The table has 25 rows, the same count as animationFrames.
        this.enemyFrames = new int[][]{new int[0], new int[0], new int[0], {0, -46, 0, -8, 65, 23},
            {0, -53, 0, -11, 45, 19}, {-52, -53, 0, -11, 67, 26}, {0, -50, 0, -11, 44, 21},
            {-50, -50, 0, -8, 70, 14}, {0, -45, 0, -6, 44, 16}, {-48, -45, 0, -6, 66, 16},
            {0, -73, 0, -9, 50, 12}, {-83, -87, 0, -20, 76, 25}, {-82, -30, 0, -16, 44, 22},
            new int[0], {-41, -8, 2, -8, 30, 15}, {-41, -8, 2, -8, 30, 15},
            {-7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8}, {-37, -23, 0, -7, 28, 10},
            {-37, -23, 0, -7, 28, 10}, {-39, -41, -2, -14, 27, 18}, {-39, -41, -2, -14, 27, 18},
            {-7, -35, 3, -9, 26, 13}, new int[0], {-6, -47, 4, -8, 26, 13},
            {-23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50, -20, -24, 10, 26, -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26}};
        // Same 25-row layout of six-int groups as enemyFrames; rows 13 and 22, empty there, hold
        // data here.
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
        // Row 2 is six zeros, so it has the same length as the other rows.
        this.enemyAttributes = new int[][]{{0, -61, 0, -17, 62, 26}, {-157, -49, 0, -5, 65, 12},
            new int[6], {-62, -64, 0, -64, 95, 70}, {-222, -64, 0, -64, 77, 70},
            {-113, -31, 0, -31, 38, 37}, {4, -61, 4, -61, 62, 70}, {-157, -49, 0, -5, 65, 12},
            {-92, -31, 0, -31, 20, 37}, {-281, -39, 20, -11, 15, 22}};
        // Only rows 0 to 2 carry a group; rows 3 to 8 are empty.
        this.iconFrameExtras = new int[][]{{0, -61, 0, -61, 62, 44}, {-157, -49, 0, -22, 65, 17},
            {-92, -31, 0, -31, 20, 37}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
        this.heroHp = 0;
        this.heroMp = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.agilityBonus = 1;
        this.animFrame = 4;
        this.animVariant = 0;
        this.expTable = new int[50];
        this.flagBytes = new byte[200];
        this.unitStats = new short[3][32];
        this.itemCounts = new int[3];
        this.skillNames = new String[3];
        this.skillNames2 = new String[3][6];
        this.itemCounts2 = new short[70][2];
        // Only 46 rows, indexes 0 to 45, while itemCounts2 has 70 rows.
        this.itemNames = new String[46][2];
        this.damageFloors = new short[26][11];
        this.frameSleepTime = 0L;
        this.loaded = false;
        // One character per element, except the last element, which is four characters.
        this.dialogLines = new String[]{"故", "事", "讲", "述", "了", "：", "华", "山", "脚", "下", "一", "户", "普", "通", "农", "家", "的", "儿", "子",
            "齐", "飞", "与", "县", "城", "一", "富", "商", "家", "千", "金", "的", "爱", "情", "故", "事", "！", "齐", "飞", "英", "勇", "善", "良", "，", "他", "从", "土", "匪", "手", "中", "救", "出", "了", "被", "俘", "的", "周", "小", "姐", "，", "两", "人", "也", "因", "此", "产", "生", "了", "好", "感", "。", "但", "是", "两", "人", "的", "亲", "事", "却", "受", "到", "富", "商", "家", "甚", "至", "天", "庭", "的", "重", "重", "阻", "拦", "...."};
        this.armorNames = new String[]{"", "", "", "", "", "", "", "",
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
        // 构造后未被使用的帧数据
        int[][] unusedFrames = new int[][]{{0, -49, 0, -49, 36, 49}, {-36, -49, 0, -49, 45, 49},
            {-81, -49, 0, -49, 52, 49}, {-133, -49, 0, -49, 55, 49}};
        this.creditSelection = 0;
        this.creditItems = new String[]{"开始", "继续", "帮助", "关于", "退出"};
        this.hintIndex2 = 0;
        this.fadeStep = 0;
        this.mapNames = new String[]{"齐家", "华山脚", "林城", "结婚礼堂", "林城西郊", "西云山",
            "华山", "玲珑洞一层", "玲珑洞二层", "天梯", "天庭"};
        this.creditLines = new String[]{"玉帝惩罚他们，", "把齐飞化做一只", "飞鸟，把周小姐", "变成鲤鱼，让她", "们虽然相爱，却", "永远不能在一起"};
        this.optionIndex = 0;
        this.hasMap = false;
        this.mapRegion = 0;
        this.menuItems = new String[]{"返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单"};
        this.cameraX = 0;
        this.cameraY = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.actingSlot = 0;
        this.bossY = 0;
        this.attackPhase = 0;
        this.defenseBonus2 = 0;
        this.chestState = 0;
        this.equipCursor = 0;
        this.bagSize = 0;
        this.comboCount = 0;
        this.armorLevel = 0;
        this.fadeLevel = 0;
        this.actionQueue = new byte[6];
        this.actorSlots = new byte[3][2];
        this.cursorBlink = 0;
        this.menuLayer = 0;
        this.itemSlots = new short[3][6];
        // Six entries of two values each.
        this.slotPositions = new short[][]{{117, 160}, {119, 190}, {130, 140},
            {3, 137}, {20, 168}, {3, 196}};
        this.battleResult = 0;
        this.flyX = new short[3];
        this.flyY = new short[3];
        this.minimapFlags = new short[3];
        this.brightness = 0;
        this.confirmed = 0;
        this.fontSize = -1;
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
        this.playerName = "";
        this.charsPerLine = 7;

        // paused is static, so setting it here affects every instance.
        BattleCanvas.paused = true;
        this.pendingKey = 8888;
        this.mapWidth = 0;
        this.mapHeight = 0;
        // These replace the values given to the same fields earlier in this constructor, so only
        // these take effect.
        this.heroHp = 3;
        this.heroMp = 3;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.agilityBonus = 1;
        this.animFrame = 1;
        this.animVariant = 0;

        // These must be set before the two cell counts below, which are computed from them.
        BattleCanvas.screenHeight = 208;
        BattleCanvas.screenWidth = 176;

        // 按16像素一格向上取整
        BattleCanvas.mapOffsetY = screenHeight % 16 == 0 ? screenHeight / 16 : screenHeight / 16 + 1;
        BattleCanvas.tileSize = screenWidth % 16 == 0 ? screenWidth / 16 : screenWidth / 16 + 1;
        BattleCanvas.cursorRow2 = 5;
        BattleCanvas.cursorCol = 6;
        BattleCanvas.menuFont = defaultFont();
        // Started as the last step, so every field above is assigned before run() begins; starting
        // it earlier would let the thread read tables that are still null.
        new Thread(this).start();
    }

}
