import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas whose own thread drives the game. cursorRow holds the APP_STATE_* value,
 * and subState is read according to it.
 */
public final class BattleCanvas extends FullCanvas implements Runnable
{
    private static final int APP_STATE_INTRO = 0, APP_STATE_TITLE = 1, APP_STATE_GAME = 2, APP_STATE_OTHER = 3;
    private static final int INTRO_LOGO1 = 0, INTRO_LOGO2 = 1, INTRO_LOADING = 2;
    private static final int TITLE_INIT = 0, TITLE_NEW_GAME = 1, TITLE_LOAD = 2, TITLE_INTRO = 3, TITLE_COPYRIGHT = 4, TITLE_QUIT = 5, TITLE_START_GAME = 6, TITLE_TEXT_PAGE = 7;
    private static final int GAME_EXPLORE = 0, GAME_SELECT = 1, GAME_MENU = 2, GAME_INIT = 3, GAME_LOADING = 4, GAME_TEXT_PAGE = 5, GAME_ENDING = 99;
    /**
     * pendingKey is compared against these codes. KEY_UNDEFINED means no key is waiting.
     */
    private static final int KEY_UNDEFINED = 8888, KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4,
                             KEY_FIRE = -5, KEY_SEL = -6, KEY_SOFT1 = -7;

    public boolean swapSoftKeys = false;
    public static int screenWidth, screenHeight, tileSize, mapOffsetY, cursorCol, cursorRow2;
    public static boolean running;
    private static Font menuFont;
    public int loopIndex, aliveCount, actorIndex, level2, tickCount;
    public Image backgroundImage, blankImage, fiveImage, buttonImage, boxImage, hudSheet, titleImage,
                 backgroundImage2, imgButton, bannerImage2, imgEffect, arrowImage, bigImage, frameImage,
                 bannerImage, cursorImage, dialogImage;
    public int cursorRow = 0;
    public int subState = 0;
    public boolean battleEnded = false, needRedraw = false;
    public int pendingKey = 0;
    public int level;
    public Entity[] entities = null;
    public byte activeWidget = -1;
    public short heroHp, heroMp;
    public byte attackBonus, defenseBonus, menuAllowed, animFrame;
    public short[][] unitStats;
    public long startTime, sleepTime;
    public boolean loaded;
    public int savedKey;
    public long logoStartTime;
    public String[] dialogLines, mainTextBuffer;
    public int dialogIndex, dialogLine, textPageIndex, totalPages, currentLine, currentPage, lineOffset, totalLines;
    public boolean pageSetup;
    public Image fireImage, flashImage, imgDamage;
    public int creditScroll, animationFrame;
    public byte creditSelection;
    public String[] creditItems;
    public int hintIndex2;
    public byte bossPhase, fadeStep;
    public String[] mapNames;
    public byte scrollStep;
    public String[] creditLines;
    public byte optionIndex;
    public boolean hasMap;
    public byte mapRegion;
    public String[] menuItems;
    public int cameraX, cameraY;
    public short drawX, drawY, hpMax, mpMax, endCol, endRow, atkStat, defStat, actingSlot;
    public Image endingImage;

    public final void paint(Graphics g)
    {
        drawCurrentScene(g);
    }
	private static Font defaultFont()
	{
		// Face, style and size 0 are FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM.
		return Font.getFont(0, 0, 0);
	}
    public final void run()
    {
		initTables();
        cursorRow = APP_STATE_INTRO;
        subState = INTRO_LOGO1;
        while (running)
        {
            try
            {
                refreshScreen();
                // The frame budget is 139 ms: the time spent in refreshScreen since the last
                // wake-up is subtracted, so a 100 ms paint leaves a 39 ms sleep. An overrun (or
                // the first pass, with startTime still 0) falls back to 20 ms so the thread still
                // yields. Once loaded is set, a fixed 80 ms is used instead.
                sleepTime = 139L - (System.currentTimeMillis() - startTime);
                if (sleepTime <= 0L)
                    sleepTime = 20L;
                Thread.sleep(loaded ? 80L : sleepTime);
                startTime = System.currentTimeMillis();
            }
            catch (Exception ex)
            {
                // A failing frame is logged and the loop keeps running. Only clearing running ends
                // it, and that destroys the midlet.
                ex.printStackTrace();
            }
        }
        if (GameMidlet.midlet != null)
            GameMidlet.midlet.destroyApp(true);
    }

    public final void hideNotify()
    {
        // When the game is obscured, it drops into the option menu. The pending key is discarded
        // so a press made before the interruption is not acted on afterwards.
        if (cursorRow == APP_STATE_GAME)
            subState = GAME_MENU;
        else if (cursorRow == APP_STATE_OTHER)
            subState = 1;
        pendingKey = KEY_UNDEFINED;
    }

    private void refreshScreen()
    {
        repaint();
        serviceRepaints();
    }

    private void drawCurrentScene(Graphics g)
    {
        g.setFont(menuFont);
        if (needRedraw)
        {
            // While a dialog overlay is up, the key is hidden from the scene below so only the
            // dialog reacts to it. It is put back just before updateDialog, so this save and
            // restore must wrap the scene switch.
            savedKey = pendingKey;
            pendingKey = KEY_UNDEFINED;
        }
        switch (cursorRow)
        {
            case APP_STATE_INTRO:
                drawIntroScene(g);
                break;

            case APP_STATE_TITLE:
                drawStateScreen(g);
                break;

            case APP_STATE_GAME:
                drawBattleScene(g);
                break;

            case APP_STATE_OTHER:
                drawState(g);
                break;
        }

        if (battleEnded)
            entities[activeWidget].draw(this, g);
        if (needRedraw)
        {
            if (savedKey != KEY_UNDEFINED)
                pendingKey = savedKey;
            updateDialog();
            drawDialog(g);
            savedKey = KEY_UNDEFINED;
        }
    }

    private void drawIntroScene(Graphics g)
    {
        try
        {
            // The post-increment moves the intro on one step per frame. The INTRO_LOADING case
            // overwrites subState afterwards, which hands control to the title state.
            switch (subState++)
            {
                case INTRO_LOGO1:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    hudSheet = Image.createImage("/log1.png");
                    // The shared sprite sheets load only on the first pass, so a later return to
                    // the intro does not reload them.
                    if (buttonImage == null)
                    {
                        buttonImage = Image.createImage("/role.png");
                        arrowImage = Image.createImage("/head.png");
                        Image.createImage("/blood.png");
                        fiveImage = Image.createImage("/5.png");
                        fireImage = Image.createImage("/fire.png");
                        flashImage = Image.createImage("/flash.png");
                        imgDamage = Image.createImage("/wind.png");
                        cursorImage = Image.createImage("/left.png");
                        bannerImage = Image.createImage("/right.png");
                        dialogImage = Image.createImage("/headtiger.png");
                    }
                    // Anchor 20 is TOP|LEFT, and the shifts centre the logo on screen.
                    g.drawImage(hudSheet, (screenWidth - hudSheet.getWidth()) >> 1, (screenHeight - hudSheet.getHeight()) >> 1, 20);
                    logoStartTime = System.currentTimeMillis();
                    break;

                case INTRO_LOGO2:
                    // The first logo is released and collected before more images load, to keep
                    // peak memory down.
                    hudSheet = null;
                    backgroundImage2 = Image.createImage("/bg.png");
                    imgButton = Image.createImage("/pointzh.png");
                    bannerImage2 = Image.createImage("/pointwu.png");
                    imgEffect = Image.createImage("/pointfa.png");
                    endingImage = Image.createImage("/flashfightback.png");
                    try
                    {
                        // Each logo stays up at least 1500 ms: only the time not already spent
                        // loading images is slept. A 400 ms load, for example, leaves a 1100 ms
                        // sleep.
                        if (1500L - (System.currentTimeMillis() - logoStartTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - logoStartTime));
                    }
                    catch (Exception ex) {}
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    hudSheet = Image.createImage("/log2.png");
                    g.drawImage(hudSheet, (screenWidth - hudSheet.getWidth()) >> 1, (screenHeight - hudSheet.getHeight()) >> 1, 20);
                    logoStartTime = System.currentTimeMillis();
                    System.gc();
                    break;

                case INTRO_LOADING:
                    hudSheet = null;
                    System.gc();
                    titleImage = Image.createImage("/title.png");
                    bigImage = Image.createImage("/laohu.png");
                    frameImage = Image.createImage("/qifei.png");
                    cursorRow = APP_STATE_TITLE;
                    subState = TITLE_INIT;
                    creditSelection = 0;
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
        dialogLine = 1;
        textPageIndex = 0;
        totalPages = 0;
        currentLine = 0;
        currentPage = 0;
        pendingKey = 88;
        totalLines = 0;
        lineOffset = 0;
        pageSetup = false;
        // mainTextBuffer must have at least 14 entries.
        for (int i = 0; i < 14; i++)
            mainTextBuffer[i] = "";

    }

    private void drawTextPage(Graphics g)
    {
        // This is the count of 10-line buffer rows; for example, 95 lines give 9 + 1 = 10 rows.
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
                    // One more line is revealed per frame until 80 lines are shown, so dialogLines
                    // needs at least 80 entries. A shorter array throws, and the catch below
                    // swallows it.
                    for (; textPageIndex < dialogLine && dialogLine <= 80; textPageIndex++)
                    {
                        if ((textPageIndex + 1) % 10 == 0)
                            dialogIndex++;
                        mainTextBuffer[dialogIndex] = (new StringBuffer(String.valueOf(mainTextBuffer[dialogIndex]))).append(dialogLines[textPageIndex]).toString();
                    }

                    for (currentLine = 0; currentLine < 8; currentLine++)
                        g.drawString(mainTextBuffer[currentLine], 0, 1 + currentLine * 20, 20);

                    // The page-turn key works only after all 80 first-page lines are revealed.
                    // Pressing it earlier just replaces the key with 99, which no case handles.
                    if (dialogLine == 80)
                        pageSetup = true;
                    drawPageButtons(g);
                    switch (pendingKey)
                    {

                        case KEY_SOFT1: 
                            subState = TITLE_START_GAME;
                            break;

                        case KEY_SEL:  
                            if (!pageSetup)
                            {
                                pendingKey = 99;
                                break;
                            }
                            lineOffset = 1;
                            totalLines = textPageIndex + 1;
                            pendingKey = 88;
                            break;
                    }
                    dialogLine++;
                    Thread.sleep(100L);
                    return;

                case 1: 
                    for (; textPageIndex < totalLines && totalLines <= dialogLines.length; textPageIndex++)
                    {
                        if ((textPageIndex + 1) % 10 == 0)
                            dialogIndex++;
                        mainTextBuffer[dialogIndex] = (new StringBuffer(String.valueOf(mainTextBuffer[dialogIndex]))).append(dialogLines[textPageIndex]).toString();
                    }

                    // second page: continue from the line where the first page stopped
                    int row = 0;
                    // The second page draws from row 8 (where the first-page loop left
                    // currentLine) up to the last used row.
                    for (currentPage = currentLine; currentPage < totalPages; currentPage++)
                    {
                        g.drawString(mainTextBuffer[currentPage], 0, 1 + row * 20, 20);
                        row++;
                    }

                    totalLines++;
                    // With lineOffset at 1 this is totalPages - 8. When fewer than 8 rows remain,
                    // the page-turn button is hidden.
                    if (totalPages - lineOffset * 8 < 8)
                        pageSetup = false;
                    drawPageButtons(g);
                    if (pendingKey == KEY_SOFT1)
                    {
                        subState = TITLE_START_GAME;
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
        // The skip label is always drawn, while the page-turn label appears only when pageSetup is
        // set. swapSoftKeys mirrors their sides.
        if (!swapSoftKeys)
        {
            if (pageSetup)
            {
                drawPanel(g, -1, screenHeight - 24, 38, 24, 0xa3a75a, true);
                g.setColor(0x6b6b44);
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels hug the bottom
                // corners.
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

    private void drawTitleScroll(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try
        {
            System.gc();
            // The title image slides down 10 px per frame from fully above the screen, then stays
            // clamped at creditScroll = screenHeight.
            g.drawImage(titleImage, 0, -screenHeight + creditScroll, 20);
            creditScroll += 10;
            if (screenHeight - creditScroll <= 0)
            {
                creditScroll = screenHeight;
                animationFrame++;
                g.drawImage(cursorImage, 95, 178, 20);
                g.drawImage(bannerImage, 162, 178, 20);
			for (byte i = 0; i < 5; i++)
			{
				g.setColor(0x4f62b0);
				// Only the selected item is drawn, and it is skipped on every fourth frame, which
				// makes it blink.
				if (i == creditSelection && animationFrame % 4 != 0)
					g.drawString(creditItems[i], 120, 184, 20);
			}
            }
        }
        catch (Exception ex) { }
				switch (pendingKey)
				{
					 case KEY_SEL: //选定
					 case KEY_NUM5:
					// Selections 0 to 4 map onto TITLE_NEW_GAME through TITLE_QUIT (1 to 5); for
					// example, 4 gives 5, which quits.
					subState = creditSelection + 1;
						break;

					case KEY_RIGHT:
					creditSelection = (creditSelection < 4) ? (byte)(creditSelection + 1) : 0;
						break;

					case KEY_LEFT:
					creditSelection = (creditSelection > 0) ? (byte)(creditSelection - 1) : 4;
						break;
					default:
						// Keys not handled here are left in pendingKey rather than cleared.
						return;

				}
        pendingKey = KEY_UNDEFINED;
    }

    private void drawStateScreen(Graphics g)
    {
        switch (subState)
        {
            case TITLE_INIT:
                drawTitleScroll(g);
                break;

            case TITLE_NEW_GAME:
                resetTextPage();
                subState = TITLE_TEXT_PAGE;
                break;

            case TITLE_LOAD: 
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
                initLevelData();
                heroHp = 4;
                heroMp = 10;
                loadMap(1);
                animFrame = 4;
                break;

            case TITLE_TEXT_PAGE: 
                drawTextPage(g);
                break;
        }
    }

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
        // a page. For example, hintIndex2 = 1 stops after 8 lines.
        for (; i < text.length() && pageCount / 8 < hintIndex2; i++)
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

		if (i < text.length())
		{
			drawWrappedText(g, text, 7, 4, i, 8, 10);
		}
		else
		{
			// If the requested page starts past the end of the text, the page index steps back.
			hintIndex2--;
		}
        // Returns 1 when the caller should leave the prompt, and 0 while the prompt stays open.
        switch (pendingKey)
        {
            case KEY_SOFT1:
			pendingKey = KEY_UNDEFINED;
			hintIndex2 = 0;
				return 1;
                 
			 case KEY_SEL: //选定
			 case KEY_FIRE:
			case KEY_DOWN:
			case KEY_NUM5:
				 if (text == copyrightText)
				 {
					if (hintIndex2 >= 1)
					{
						pendingKey = KEY_UNDEFINED;
						hintIndex2 = 0;
						return 1;
					}
				}
				else
				{
					if (hintIndex2 >= 2)
					{
						pendingKey = KEY_UNDEFINED;
						hintIndex2 = 0;
						return 1;
					}
				}
				if (i < text.length())
				{
					hintIndex2++;
				}
                break;

            case KEY_UP:
			if (hintIndex2 > 0)
				hintIndex2--;
                break;

        }
		pendingKey =  KEY_UNDEFINED;
		if (text == copyrightText)
		{
            drawSoftKeys(g, hintIndex2 >= 1 ? "" : "\u7ffb\u9875", "\u8fd4\u56de");
		}
		else
		{
            drawSoftKeys(g, hintIndex2 >= 2 ? "" : "\u7ffb\u9875", "\u8fd4\u56de");
		}
        return 0;
    }

    private void drawSoftKeys(Graphics g, String s1, String s2)
    {
        if (swapSoftKeys)
        {
            // An empty label suppresses its panel. swapSoftKeys mirrors the two sides.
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

    private void drawBattleScene(Graphics g)
    {
        switch (subState)
        {
            case GAME_EXPLORE: 
                // The player does not update while a dialog or battle overlay owns the input. Menu
                // keys also require menuAllowed to be 1.
                if (!needRedraw && !battleEnded)
                {
                    updatePlayer();
                    if (menuAllowed == 1)
                        switch (pendingKey)
                        {
                            case KEY_SOFT1: 
                                subState = GAME_SELECT;
                                bossPhase = 0;
                                pendingKey = KEY_UNDEFINED;
                                actingSlot = 0;
                                break;

                            case KEY_SEL: 
                                subState = GAME_MENU;
                                bossPhase = 0;
                                pendingKey = KEY_UNDEFINED;
                                break;
                        }
                }
                drawCharacters(g);
                break;

            case GAME_SELECT: 
                drawSelectScreen(g);
                break;

            case GAME_MENU: 
                drawCharacters(g);
                drawOptionMenu(g);
                break;

            case GAME_INIT: 
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                subState = GAME_LOADING;
                fadeStep = 0;
                break;

            case GAME_LOADING: 
                // The map loads only on the first fade step; later steps just redraw it.
                if (fadeStep == 0)
                    loadMap(level);
                drawCharacters(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                // Two black halves slide apart by screenWidth / 20 per step over 10 steps. The
                // step is integer-divided, so a 176 px width moves 8 px per step.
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
        if (subState == 3 || subState == 4)
        {
            drawPanel(g, (screenWidth >> 1) - 58, 73, 116, 30, 0xa3a75a, true);
            drawPanel(g, (screenWidth >> 1) - 54, 75, 108, 26, 0xa3a75a, true);
            g.setColor(0);
            // level is 1-based here; level 1 shows mapNames[0].
            g.drawString(mapNames[level - 1], screenWidth >> 1, 80, 17);
        }
    }

    private void drawExitCredits(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x628544);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // The credits rise 2 px per frame until they have moved a full screen height. creditLines
        // needs at least 6 entries.
        if (screenHeight - scrollStep * 2 > 0)
            scrollStep++;
        for (int i = 0; i < 6; i++)
            g.drawString(creditLines[i], 25, screenHeight + i * 20 - scrollStep * 2, 20);

        drawSoftKeys(g, "", "\u9000\u51fa");
        if (pendingKey == KEY_SOFT1)
        {
            cursorRow = APP_STATE_TITLE;
            subState = TITLE_INIT;
        }
    }

    private void drawOptionMenu(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x628544);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The block is centred using menuItems.length, but five items are always drawn, so
        // menuItems needs at least 5 entries.
        int j = (screenHeight - menuItems.length * (menuFont.getHeight() + 3)) >> 1;
        for (loopIndex = 0; loopIndex < 5; loopIndex++)
        {
            g.setColor(0xffffe7);
            if (loopIndex == mapRegion)
                g.setColor(0xff0000);
            g.drawString(menuItems[loopIndex], (screenWidth - menuFont.stringWidth(menuItems[loopIndex])) >> 1, j + loopIndex * (menuFont.getHeight() + 3), 20);
        }

        // The save-success panel stays up for three frames (optionIndex 0 to 2), then both flags
        // reset.
        if (hasMap && optionIndex < 3)
        {
            drawPanel(g, 4, 155, 167, 47, 0xa3a75a, true);
            drawPanel(g, 7, 158, 161, 41, 0xa3a75a, true);
            g.setColor(0xffffe7);
            g.drawString("\u4fdd\u5b58\u6210\u529f", 17, 163, 20);
            optionIndex++;
        } else
        {
            optionIndex = 0;
            hasMap = false;
        }
        switch (pendingKey)
        {

			case KEY_SOFT1:
				subState = GAME_EXPLORE;
				break;
			case KEY_SEL: //选定
			case KEY_NUM5:
				switch (mapRegion)
				{
					case 0: //返回游戏 
						subState = GAME_EXPLORE;
						break;
					
					case 1: //存档 
						if (saveProgress())
						{
							hasMap = true;
						}
						break;
					
					case 2: //读档 
						loadProgress();
						break;
					
					case 3:
						subState = GAME_TEXT_PAGE;
						break;
					
					case 4: //退出游戏
						releaseResources();
						cursorRow = APP_STATE_TITLE;
						subState = TITLE_INIT;
						break;
				}
				break;
			case KEY_DOWN:
				// Menu selection wraps over 0 to 4 in both directions.
				mapRegion = (byte)((mapRegion + 1) % 5);
				break;
			case KEY_UP:
				mapRegion = (mapRegion == 0) ? (byte)4 : (byte)(mapRegion - 1);
				break;

        }
        pendingKey = KEY_UNDEFINED;
    }

    private void drawCharacters(Graphics g)
    {
        // The byte casts truncate these offsets to the range -128 to 127.
        drawX = (byte)(-attackBonus - 16);
        drawY = (byte)(-defenseBonus - 16);
        atkStat = drawX;
        defStat = drawY;
        hpMax = (short)cameraX;
        mpMax = (short)cameraY;
        // The visible range ends two tiles past the camera plus the view size, so partly visible
        // edge tiles are still drawn.
        endCol = (short)((hpMax + tileSize) + 2);
        endRow = (short)(mpMax + mapOffsetY + 2);
        drawMap(g);
        drawVisibleTiles(g);
    }

    private void drawSelectScreen(Graphics g)
    {
        switch (bossPhase)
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

            // Phases 3 and 4 share one screen.
            case 3: 
            case 4: 
                drawTaskItemScreen(g);
                break;

            case 5: 
                drawSkillScreen(g);
                break;
        }
    }

    private void drawConfirmScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(169, 203, 250);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage2, 0, 0, 20);
        drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
        if (actingSlot == 0)
            g.drawImage(frameImage, 44, 106, 20);
        else
        if (actingSlot == 1)
            g.drawImage(bigImage, 44, 106, 20);
        switch (pendingKey)
        {

            case KEY_SOFT1: 
                subState = GAME_EXPLORE;
                break;

            case KEY_SEL: 
            case KEY_NUM5: 
                bossPhase = 1;
                break;

            case KEY_RIGHT: 
                switch (actingSlot)
                {
                    // Moving right visits slot 1, then 2, then back to 0, skipping any slot whose
                    // unitStats[n][0] is not 1. Slot 0 is always available. For example, with slot
                    // 1 unavailable and slot 2 available, right goes from 0 to 2.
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
                    // Moving left visits the same slots in reverse order, with the same skip rule.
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

}
