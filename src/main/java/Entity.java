import javax.microedition.lcdui.Graphics;

/**
 * A map script read by BattleCanvas.loadMap: a person, a door or a trigger on tile x, y. Type 0
 * acts when the hero presses 5 facing the tile, type 1 when he steps on it. It acts only while
 * every flag pair holds. Its lines are shown one by one, then its events run once each, in order,
 * then it moves the hero when it has a target.
 */
public class Entity {
    public int id;
    public int type;
    public int x;
    public int y;
    /**
     * The object shown on x, y while the entity is active; below 0 shows none.
     */
    public int tag;
    public short[][] points;
    public short[][] steps;
    public String[] texts;
    public byte[] textFlags;
    public short[] pairKeys;
    public short[] pairValues;
    /**
     * Rows of five: {0, flag, value} sets a story flag, {1, item, count} adds items, {2, member}
     * makes a party member join, {3, enemy, enemy, enemy} starts a fight (0 is no enemy).
     */
    public byte[][] events;
    public int startMap, startX, startY;
    public int targetMap, targetX, targetY;
    private int pointCount, stepCount, textCount, pairCount, eventCount;
    private int line, event;

    public void addPoint(int a, int b) {
        points[pointCount][0] = (short) a;
        points[pointCount++][1] = (short) b;
    }

    public void addStep(int a, int b) {
        steps[stepCount][0] = (short) a;
        steps[stepCount++][1] = (short) b;
    }

    public void addText(String text, int flag) {
        texts[textCount] = text;
        textFlags[textCount++] = (byte) flag;
    }

    public void addPair(int key, int value) {
        pairKeys[pairCount] = (short) key;
        pairValues[pairCount++] = (short) value;
    }

    public void addEvent(int kind, int a, int b, int c, int d) {
        events[eventCount++] = new byte[]{(byte) kind, (byte) a, (byte) b, (byte) c, (byte) d};
    }

    public void setStart(int map, int x, int y) {
        startMap = map;
        startX = x;
        startY = y;
    }

    public void setTarget(int map, int x, int y) {
        targetMap = map;
        targetX = x;
        targetY = y;
    }

    public boolean isActive(BattleCanvas canvas) {
        for (int i = 0; i < pairKeys.length; i++) {
            if (canvas.flagBytes[pairKeys[i]] != pairValues[i]) {
                return false;
            }
        }
        return true;
    }

    public void init(BattleCanvas canvas) {
        if (tag >= 0 && isActive(canvas)) {
            canvas.objectGrid[x][y] = (byte) tag;
        }
    }

    public void activate(BattleCanvas canvas, Graphics g) {
        line = 0;
        event = 0;
        canvas.eventRunning = true;
    }

    /**
     * Called each frame while the script runs; it waits while a line is on screen or a fight is
     * on, so a fight that is lost ends the script there.
     */
    public void draw(BattleCanvas canvas, Graphics g) {
        if (canvas.dialogOpen || canvas.appState == BattleCanvas.APP_STATE_BATTLE) {
            return;
        }
        if (line < texts.length) {
            canvas.appendText(texts[line], textFlags[line]);
            line++;
            return;
        }
        while (event < events.length) {
            byte[] e = events[event++];
            switch (e[0]) {
                case 0:
                    canvas.flagBytes[e[1]] = e[2];
                    break;
                case 1:
                    canvas.itemTable[e[1]][0] += e[2];
                    break;
                case 2:
                    canvas.unitStats[e[1]][0] = 1;
                    break;
                case 3:
                    canvas.clearSlots();
                    for (int i = 1; i < 4; i++) {
                        if (e[i] != 0) {
                            canvas.addToSlot(e[i]);
                        }
                    }
                    canvas.startBattle();
                    return;
            }
        }
        if (targetMap > 0) {
            canvas.heroCol = (short) targetX;
            canvas.heroRow = (short) targetY;
            canvas.loadMap(targetMap);
        }
        canvas.eventRunning = false;
    }
}
