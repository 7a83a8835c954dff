/*
 * Runs an abstract game canvas as a state machine keyed by screenState. update advances shared
 * timers and the current screen's animation once per tick, and drawScreen paints the same state
 * from those fields. setScreen and enterScreen switch screens: they reset input, choose the header
 * text, the message and the music, then call layoutScreen. Layout must follow the choice of
 * message because it measures that text. loadCommon must run before any drawing, since it creates
 * the fonts, the frame images and every layout metric. Subclasses supply event handling, row
 * labels and unlock rules through the abstract methods.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends MultiTouchCanvas
{
  private static String cachedVersion = null;
  public String localePrefix;
  public static final String placeholderText = null;
  private int splashIndex;
  public static final int[] cornerOffsets = {
    1, 0
  };
  /**
   * Row keys for the stats panel of menu 5; menu 6 uses menuRowsB. Each key is both the miscText
   * index of the label and the case in drawScreen that picks the value.
   */
  private static int[] menuRowsA = {
    8, 9
  };
  private static int[] menuRowsB = {
    8, 10
  };
  /**
   * miscText indexes of zone names, indexed by zone.
   */
  private static int[] zoneLabelKeys = {
    11, 12, 13
  };
  /**
   * Rows of the results screen (screen 3): zone, stage and score. Each key is also the miscText
   * label index.
   */
  private static int[] statRowKeys = {
    16, 17, 18
  };
  /**
   * miscText indexes shown one after another on the results screen. update skips each step whose
   * matching flag (newStageBest, nextStageOpened, nextZoneOpened, awardWon) is false.
   */
  private static int[] messageSteps = {
    26, 27, 28, 29
  };
  /**
   * Indexed by menu id and listing the menuText indexes of its rows, which openMenu filters or
   * substitutes. Menus 5 and 6 build fixed rows instead, and 12 and 13 are filled from
   * languageNames.
   */
  private static int[][] menuLayouts = { { 2, 3, 4, 5, 6, 46, 7, 8 }, { 9, 16, 10, 11 }, { 12, 13, 14, 15 }, { 16, 17, 18, 19 }, { 23, 25 }, new int[0], new int[0], { 0, 1 }, { 0, 1 }, { 0, 1 }, { 22, 23 }, { 26, 27, 28, 29, 30, 31, 32 }, { 0, 1 }, { 0, 1 } };
  /**
   * Menu id mapped to the menuText index shown as the header title.
   */
  private static final int[] screenIds = { 11, 33, 3, 5, 16, 35, 36, 37, 38, 39, 34, 7, 17, 17 };
  /**
   * Menu id mapped to the menuText index of a text block shown under the menu, or -1 for none. Key
   * 45 has %score% replaced.
   */
  private static int[] pageKeys = { -1, -1, -1, -1, -1, 45, 45, 40, 41, 42, -1, -1, -1, -1 };
  /**
   * Copied into autoAdvance by openMenu. On screen 50, updateSoftKeys only sets soft key 4 when
   * this is true.
   */
  private static boolean[] lockFlags = { false, false, true, true, true, true, true, false, false, false, false, true, false, false };
  /**
   * Whether opening this menu outside play starts track 0.
   */
  private static boolean[] enabledFlags = { true, false, true, true, true, true, true, false, false, true, false, false, true, false };
  /**
   * Help text id mapped to the menuText index of its header title.
   */
  private static final int[] dialogueIds = { 6, 19, 12, 13, 14, 15 };
  /**
   * Soft key id mapped to the frame drawn from the arrow sprite sheets.
   */
  private static final int[] iconIndexes = { 0, 0, 0, 2, 1, 3, 4, 5 };
  public boolean hasExtraItem = false;
  /**
   * The three bar colour tables are indexed by drawBar's barIdx: back fill, normal fill, and fill
   * when highlighted.
   */
  private static int[] barBackColors = { -7340032, -12566464, -10485664 };
  private static int[] barFillColors = { -53200, -3092272, -1015568 };
  private static int[] barMidColors = { -53200, -1, -1003280 };
  private static int[] particleColors = { -1315841, -4473857, -6579201, -10789889 };
  public static final int[] roomsPerStage = { 3, 3, 3, 2, 3, 3, 3, 2, 3, 3, 3, 2 };
  public static final int[] awardGoals = { 1, 25, 10, 1, 1, 1, 1, 1, 1000000 };
  public static final int[] startLives = { 3, 4, 6 };
  /**
   * Searched by drawScreen for the player kind, so the matching index picks the zone icon frame.
   */
  private static int[] musicKeys = { 29, 0, 1, 2 };
  public static final int[] stageCutscenes = { 0, 3, -1, 4, 1, -1, -1, 5, 2, -1, -1, 6 };
  /**
   * Cutscene number mapped to the image file suffix; several cutscenes share an image.
   */
  private static int[] cutsceneIds = { 1, 0, 3, 1, 1, 2, 3, 3 };
  private static int maxTimer = 1000;
  public static int tickMillis = 80;
  /**
   * Paired with scoreDecrements by index. Each game tick, the largest threshold that pointsLeft
   * reaches subtracts the matching step, so a large gap drains quickly and a small one drains
   * slowly. A remainder below 10 matches no threshold and stays.
   */
  private static final int[] scoreThresholds = { 10, 100, 200, 1000 };
  private static final int[] scoreDecrements = { 10, 50, 100, 500 };
  /**
   * Pick icon frame for each blinkIndex value, where -1 hides the icon. It only cycles once
   * bombParts reaches 5.
   */
  private static final int[] rotationTable = { -1, -1, -1, -1, -1, 0, 1, 1, 1, 0 };
  /**
   * Vertical bob offsets for the results message, read from the last entry down to index 0 as
   * bobIndex counts down.
   */
  private static final byte[] scrollSteps = { 0, 1, -4, -6, -4 };
  private static final char[] digitChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  public Main midlet;
  public int screenState;
  public int workTime;
  public int frameTime;
  private boolean layoutReady;
  public boolean loaded;
  private boolean showTitle;
  public int loadStep;
  private int countdown;
  private int delayTicks;
  private boolean locked;
  public boolean optionOn = false;
  private boolean autoAdvance;
  public boolean needsReset;
  private BitmapFont fontSmall;
  private BitmapFont fontInverse;
  public String[] menuText;
  private String[] helpText;
  private String[] miscText;
  private String[] dialogueText;
  private String[] awardText;
  private String[] creditsText;
  public String[] localeCodes;
  public String[] languageNames;
  /**
   * Layout result filled by GameScreen2.layoutText: element 0 is used as the text width and
   * element 1 as its height.
   */
  private int[] textBounds = new int[256];
  public TileMap map;
  public Camera camera;
  /**
   * Wipe progress from 0 (open) to 12 (closed). slideSpeed moves it each tick and is zeroed when
   * either end is reached.
   */
  private int slideOffset;
  private int slideSpeed;
  private int slideAxis;
  /**
   * Ticks to wait before the wipe starts moving.
   */
  private int slideTicks;
  private boolean cutsceneDone;
  /**
   * Dialogue records of 4 bytes each, read from the cutscenes resource.
   */
  private byte[] cutsceneScript;
  public int cutsceneIndex;
  private int scriptPos;
  private int lastSpeaker;
  private int currentCutFrame;
  private int pendingSpeaker;
  private boolean bubbleLeft;
  public int titleIndex = -1;
  private String messageText;
  private String overrideText;
  private int[] messageBounds = new int[16];
  private int messageY;
  private int messageTimer;
  /**
   * Count of message characters revealed so far while the cutscene text types out.
   */
  private int textPos;
  private int messageIndex;
  private int bobIndex;
  public int stagesCleared;
  public int[] scoreTable = new int[12];
  public int[] awardStats = new int[9];
  public boolean roomLoaded;
  public boolean gameUnderWay;
  public boolean playing;
  public int zone;
  public int stage;
  public int room;
  public int lives;
  public int bombParts;
  public int score;
  public int pointsLeft;
  public boolean exiting;
  public boolean roomClear;
  public boolean gameOver;
  public boolean noLifeLost;
  public boolean newStageBest;
  public boolean nextStageOpened;
  public boolean nextZoneOpened;
  public boolean awardWon;
  private int awardIndex;
  public int stateTimer;
  /**
   * Credits particles stored as x, y, colour triplets.
   */
  private int[] particles;
  private int particleScroll;
  private int blinkTimer;
  private int blinkIndex;
  /**
   * Counts from 6 down to 0 while the counter bar, footer and header slide back into view. 6 means
   * fully hidden.
   */
  private int shakeTimer;
  private int fadeIn;
  private int fadeOut;
  private int scrollWait;
  private int scrollPos2;
  private int pauseTimer;
  private int speedCut;
  private int cutX;
  private int hudOffset;
  public int messageBaseY;
  private int bottomY;
  private int centerY;
  private int centerX;
  private int listY;
  private int listW;
  private int listH;
  private int panelW;
  private int textW;
  private int labelX;
  private int valueX;
  private int scrollOff;
  private int statsX;
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  private int sliderX;
  private int sliderY;
  private int sliderLen;
  private int msgX;
  private int lineH;
  private int cutTop;
  private int cutY;
  private int footerY;
  private Image titleImage;
  private Image backgroundImage;
  private Image panelImage;
  private Image menuBg;
  private Image headerImage;
  private Image tabImage;
  private Image footerImage;
  private SpriteSheet cursorA;
  private SpriteSheet arrowLeft;
  private SpriteSheet arrowRight;
  private Image counterImage;
  private Image lifeIcon;
  private Image keyIcon;
  private SpriteSheet zoneIcons;
  private SpriteSheet pickIcons;
  private SpriteSheet scrollbarImage;
  private SpriteSheet cornerA;
  private SpriteSheet cornerB;
  private SpriteSheet sliderCap;
  private Image sliderBar;
  private Image cutsceneImage;
  private Image[] cutsceneFrames;
  private Image touchHint;
  private Image awardImage;
  private int leftSoftIndex;
  private int rightSoftIndex;
  private int softArea;
  private Image touchImage;
  private SpriteSheet touchLeft;
  private SpriteSheet touchRight;
  private SpriteSheet touchPad;
  private boolean dragging = false;

  /**
   * Only stores the midlet; assets and layout come later from loadCommon and loadResources.
   */
  public GameCanvas(Main midlet, Display display)
  {
    super(display);
    this.midlet = midlet;
  }

  /**
   * Advances one tick. The shared timers run first, then any active wipe, which pauses the screen
   * logic until it finishes, and finally the per-screen logic.
   */
  public final void update(int delta)
  {
    // blinkTimer cycles 11 down to 0. drawScreen masks it with 0xFF0, so blinking items are
    // visible for 8 of every 12 ticks (timer 4 to 11).
    if (--blinkTimer < 0)
      blinkTimer = 11;

    if (bobIndex > 0)
      bobIndex -= 1;

    // Only the first running counter advances each tick, so the header slide, the tab slide, the
    // row reveal, the pause and the header animation happen strictly in that order.
    if (fadeIn > 0)
    {
      fadeIn -= 1;
    }
    else if (fadeOut > 0)
    {
      fadeOut -= 1;
    }
    else if (scrollWait > 0)
    {
      scrollWait -= 1;
    }
    else if (pauseTimer > 0)
    {
      pauseTimer -= 1;
    }
    else if (loaded)
    {
      // Steps the header sprite through its frames, then rests 40 ticks before repeating.
      scrollPos2 += 1;
      if (scrollPos2 >= scrollbarImage.getFrameCount())
      {
        scrollPos2 = 0;
        pauseTimer = 40;
      }
    }

    // Below 5 bomb parts, blinkIndex stays 0, whose rotationTable entry -1 hides the icon. With 5
    // or more it cycles 0 to 9.
    if (bombParts < 5 || ++blinkIndex >= rotationTable.length)
      blinkIndex = 0;

    // The bars only slide back in once a soft key is set and no wipe is in progress.
    if (shakeTimer > 0 && hasSoftKey() && isWipeOpen())
      shakeTimer -= 1;

    if (delayTicks > 0)
    {
      delayTicks -= 1;
      return;
    }

    // While a wipe moves, this returns before the screen logic. When a closing wipe (positive
    // speed) finishes its delay, shakeTimer is set to 6 so the bars are hidden.
    if (slideSpeed != 0)
    {
      if (slideTicks > 0)
      {
        if (--slideTicks > 0)
          return;

        if (slideSpeed > 0)
          shakeTimer = 6;
      }

      slideOffset += slideSpeed;
      // Clamping to 0 or 12 stops the wipe. On that tick, control falls through to the screen
      // logic.
      if (slideOffset < 0)
      {
        slideOffset = 0;
        slideSpeed = 0;
      }
      else
      {
        if (slideOffset <= 12)
          return;

        slideOffset = 12;
        slideSpeed = 0;
      }

    }

    switch (screenState)
    {
    case 0:
    {
      // Scans thresholds from largest to smallest. For example, pointsLeft 250 becomes 150, then
      // 100, then 50, then 40, and so on.
      int length = scoreThresholds.length;
      while (--length >= 0)
      {
        if (pointsLeft >= scoreThresholds[length])
        {
          pointsLeft -= scoreDecrements[length];
          break;
        }
      }
      // A message started by showMessage rises 10 pixels a tick and is dropped once it reaches the
      // top.
      if (messageText != null)
      {
        messageY -= 10;
        if (messageY <= 0)
          messageText = null;
      }

      // resetScreenState clears acceptingInput, and updateSoftKeys sets it again, so soft keys and
      // touch slots are rebuilt once after each reset.
      if (!acceptingInput)
        updateSoftKeys();

      break;
    }
    case 1:
    case 2:
    case 4: break;
    case 3:
      // Results messages advance when messageTimer runs out: first after the 16 ticks set by
      // enterScreen, then every 28. A skipped step leaves the timer at zero, so the next step is
      // tried on the next tick and the old message stays on screen until then. After the last
      // step, the soft keys appear.
      if (!acceptingInput && --messageTimer <= 0)
      {
        if (++messageIndex >= messageSteps.length)
        {
          messageText = null;
          updateSoftKeys();
        }
        else
        {
          int index = messageSteps[messageIndex];
          switch (index)
          {
          case 26:
            if (!newStageBest)
              index = -1;

            break;
          case 27:
            if (!nextStageOpened)
              index = -1;

            break;
          case 28:
            if (!nextZoneOpened)
              index = -1;

            break;
          case 29:
            if (!awardWon)
              index = -1;
          }
          // A shown step restarts the bob animation from the last scrollSteps entry.
          if (index >= 0)
          {
            messageText = miscText[index];
            messageTimer = 28;
            bobIndex = scrollSteps.length - 1;
          }
        }
      }
      break;
    case 50:
      if (scrollWait == 0 && !acceptingInput)
        updateSoftKeys();

      break;
    case 51:
      break;
    case 52:
      if (!acceptingInput)
        updateSoftKeys();

      break;
    case 60:
      if (!cutsceneDone)
      {
        // The portrait slides by speedCut until cutX crosses zero in the direction of travel.
        // setCutSpeed picks the speed so that either slide takes 4 ticks.
        if (speedCut != 0)
        {
          cutX += speedCut;
          boolean arrived = speedCut * cutX >= 0;
          if (arrived)
          {
            speedCut = 0;
            // pendingSpeaker below zero means the dialogue ended, so the slide-out is followed by
            // a closing wipe and cutsceneDone stops further updates.
            if (pendingSpeaker < 0)
            {
              startWipe(1, 1, 8);
              currentCutFrame = -1;
              cutsceneDone = true;
            }
            else if (pendingSpeaker != lastSpeaker)
            {
              lastSpeaker = -1;
              nextDialogueLine();
            }
          }
        }
        else if (messageText == null)
        {
          nextDialogueLine();
        }
        else
        {
          // Reveals one character per tick and skips over runs of spaces, so spaces cost no extra
          // ticks.
          int index = textPos;
          if (messageText != null && index < messageText.length())
          do index++;
          while ((index < messageText.length()) && (messageText.charAt(index) == ' '));

          textPos = index;

          if (!acceptingInput)
            updateSoftKeys(); 
        }
      }
      return;
    case 61:
      // Credits show one line at a time. A new line starts just below the screen once the previous
      // one leaves the top, and the index wraps to 0 after the last line.
      if (messageText == null)
      {
        if (++messageIndex >= creditsText.length)
          messageIndex = 0;
        messageText = creditsText[messageIndex];
        GameScreen2.layoutText(fontSmall, messageText, textW, messageBounds);
        messageY = screenHeight + messageBounds[1];
      }
      if (messageText != null)
      {
        messageY -= 8;
        if (messageY <= 0) messageText = null; 
      }
      // The particle field scrolls 4 pixels a tick and wraps at the screen height.
      particleScroll += 4;
      if (particleScroll >= screenHeight)
        particleScroll -= screenHeight;
      break;
    // Timed splash: countdown drops by the elapsed delta, and control falls into case 91's check.
    // On 91 only markLoaded lowers it. Once negative, the state moves to 92.
    case 90:
      if (countdown >= 0)
        countdown -= delta;
    case 91:
      if (countdown < 0)
      {
        setScreen(92, false);
      }

    default:
      return;
    }
  }

  /**
   * On menus 5 and 6, the first event 5 is swallowed and only arms dragging, so the second one in
   * a row reaches onTransition. Any other event disarms it.
   */
  public final void onEvent(int event, int value)
  {
    if (event == 5)
    {
      boolean isSoft = (menuId == 5) || (menuId == 6);

      // Events on these menus are ignored while the selection is locked or no zone or stage is
      // chosen.
      if (isSoft && ((locked) || (zone < 0) || (stage < 0)))
        return;

      if (isSoft && !dragging)
      {
        dragging = true;
        return;
      }
    }

    dragging = false;
    onTransition(screenState, event, value);
  }

  /**
   * Maps the slider slot's offset (0 to sliderLen) onto the help text scroll or the award index.
   */
  public final void onSliderDrag()
  {
    if (softArea < 0) return;

    if (screenState == 51)
      setScroll(getSlotOffset(softArea), sliderLen);
    else if (screenState == 52)
    {
      // Splits the track into 9 bands. For example, with sliderLen 99, offset 50 gives 450/100 = 4
      // and offset 99 gives 8.
      awardIndex = (getSlotOffset(softArea) * 9 / (sliderLen + 1));
      changeAward(0, 9);
    }
  }

  public final void drawScreen(Graphics graphics)
  {
    clipToScreen(graphics);
    // True when blinkTimer is 4 to 11.
    boolean blinkOn = ((1 << blinkTimer) & 0xFF0) != 0;

    switch (screenState)
    {
    case 0:
    {
      // Both heights grow with shakeTimer (0 to 6) up to the caps, and are passed to map.render.
      int counterH = shakeTimer * counterImage.getHeight() / 6;
      if (counterH > 38)
        counterH = 38;

      int footH = footerImage.getHeight() * shakeTimer / 6;
      if (footH > 14)
        footH = 14;

      // The map is drawn shifted down by hudOffset, below the counter bar.
      graphics.translate(0, hudOffset);
      map.render(graphics, counterH, footH);
      if (roomClear && blinkOn && !Actor.inExit)
        map.drawMarker(graphics, touchHint);
      graphics.translate(0, -hudOffset);
      clipToScreen(graphics);

      if (messageText != null)
      {
        int mh = messageBounds[1];
        GameScreen2.drawText(graphics, fontSmall, messageText, messageBounds, -1, halfWidth, messageY + hudOffset - mh, 1, false);
      }

      // the top counter bar slides up while the shake timer runs
      int slideUp = 0;
      if (shakeTimer > 0)
        slideUp = shakeTimer * counterImage.getHeight() / 6;
      int topY = -slideUp;

      graphics.drawImage(counterImage, 0, topY, 20);

      int item = Actor.getPlayerKind();
      int icon = musicKeys.length;
      // Searches from the end. icon stays at -1 when the player kind is not listed.
      while (--icon >= 0 && item != musicKeys[icon]) {}
      zoneIcons.drawFrame(graphics, 5, topY, icon);

      int lifeX = 41;
      for (int n = 0; n < lives; n++)
      {
        graphics.drawImage(lifeIcon, lifeX, topY + 5, 20);
        // After the first life icon, the clip is narrowed to an 8-pixel strip, so later icons are
        // drawn only within it until clipToScreen restores the clip.
        if (n == 0)
          graphics.setClip(0, topY + 5, screenWidth, 8);
        lifeX += 13;
      }
      clipToScreen(graphics);

      int keyX = 53;
      for (int n = 0; n < bombParts; n++)
      {
        graphics.drawImage(keyIcon, keyX, topY + 19, 20);
        keyX += 18;
      }

      int rotation = rotationTable[blinkIndex];
      if (rotation >= 0)
        pickIcons.drawFrame(graphics, 145, topY + 10, rotation);

      // The score shown is score minus pointsLeft, so it counts up as update drains pointsLeft. It
      // is padded to 6 digits.
      char[] digits = formatDigits(score - pointsLeft, 6);
      // The kerning mode is switched only for the digits and restored so other text keeps normal
      // spacing.
      fontSmall.kerningMode = 2;
      fontSmall.drawChars(graphics, digits, 173, topY + 8, 20);
      fontSmall.kerningMode = 0;

      graphics.drawImage(touchImage, 0, footerY, 20);
      int button = 8;
      while (--button >= 0)
      {
        // The button currently pressed is drawn from the second sheet. Positions come from
        // ResourceTables.
        SpriteSheet sheet = getPressedButton() == button ? touchRight : touchLeft;
        sheet.drawFrame(graphics, ResourceTables.regionBounds[button], ResourceTables.regionOffsets[button] + footerY, button);
      }
      touchPad.drawFrame(graphics, 94, 42 + footerY, Actor.bonusActive ? 1 : 0);

      drawWipe(graphics);
      break;
    }
    case 2:
    case 4:
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (messageText != null)
      {
        int my = halfHeight - (messageBounds[1] >> 1);
        GameScreen2.drawText(graphics, fontSmall, messageText, messageBounds, -1, halfWidth, my, 1, false);
      }
      break;
    case 3:
    {
      drawBackground(graphics);
      drawHeader(graphics, true);
      drawPanel(graphics, 0, 0);
      int rowY = panelY + 10;
      // Labels are anchored at labelX on the left, and values are anchored to the right edge at
      // valueX.
      for (int row = 0; row < statRowKeys.length; row++)
      {
        int key = statRowKeys[row];
        int value = 0;
        switch (key)
        {
        case 16:
          value = zone + 1;
          break;
        case 17:
          value = stage + 1;
          break;
        case 18:
          value = score;
        }

        fontSmall.drawString(graphics, miscText[key], labelX, rowY, 20);
        fontSmall.drawString(graphics, Integer.toString(value), valueX, rowY, 24);

        rowY += fontSmall.lineHeight + 6;
      }

      if (messageText != null)
        fontSmall.drawString(graphics, messageText, halfWidth, messageY + scrollSteps[bobIndex], 17);

      break;
    }
    case 50:
    {
      drawBackground(graphics);
      boolean isSoft = (menuId == 5) || (menuId == 6);
      if ((messageText == null) && (!isSoft) && (menuId != 10) && (menuBg != null))
        graphics.drawImage(menuBg, 0, screenHeight, 36);

      drawHeader(graphics, true);

      // The tab sits below the list and slides up by a share of its height as fadeOut counts down.
      int barY = listY + listH + 20 + 18;
      int barShift = barY * fadeOut / 6;

      graphics.drawImage(tabImage, 8, barY - barShift, 36);

      int listCursorY = listY;
      // Rows appear one per tick as scrollWait counts down. The cursor highlight waits until all
      // rows are shown.
      for (int i = 0; i < menuRows - scrollWait; i++)
      {
        boolean selected = (i == cursor) && (scrollWait == 0);
        String s = labelFor(i);

        if (selected)
        {
          cursorA.drawTiledRow(graphics, 8, listCursorY, listW);
          fontInverse.drawString(graphics, s, 30, listCursorY + 3, 20);
        }
        else
        {
          fontSmall.drawString(graphics, s, 30, listCursorY + 3, 20);
        }

        listCursorY += 18;
      }

      if ((isSoft) || (messageText != null))
        drawPanel(graphics, 0, 0);

      // While rows are still being revealed, the message and stats are not drawn.
      if (scrollWait > 0)
        break;

      if (messageText != null)
        GameScreen2.drawText(graphics, fontSmall, messageText, textBounds, -1, halfWidth, messageY, 1, false);

      if (isSoft)
      {
        if ((zone < 0) || (stage < 0))
          break;

        if (locked)
        {
          fontSmall.drawString(graphics, miscText[6], halfWidth, panelY + (panelHeight >> 1), 3);
          break;
        }

        int[] rows = menuId == 5 ? menuRowsA : menuRowsB;
        // Stage slot in scoreTable: 4 per zone, so zone 1 stage 2 gives 6.
        int scoreIdx = (zone << 2) + stage;

        int rowY = panelY + 10;
        for (int row = 0; row < rows.length; row++)
        {
          int key = rows[row];
          String str = "";
          switch (key)
          {
          case 8:
            str = miscText[zoneLabelKeys[zone]];
            break;
          case 9:
          {
            // Stages cleared within the chosen zone, clamped to 0 to 4. For example, stagesCleared
            // 6 at zone 1 gives 2, inserted as %n% with 4 as %m%.
            int stars = stagesCleared - (zone << 2);
            if (stars < 0) stars = 0;
            else if (stars > 4) stars = 4;

            str = GameScreen2.replaceAll(miscText[5], new String[] { "%n%", "%m%" }, new int[] { stars, 4 });

            break;
          }
          case 10:
            str = Integer.toString(scoreTable[scoreIdx]);
          }

          fontSmall.drawString(graphics, miscText[key], labelX, rowY, 20);
          fontSmall.drawString(graphics, str, valueX, rowY, 24);

          rowY += fontSmall.lineHeight + 6;
        }
      }

      if (menuId == 0)
      {
        int footH = footerImage.getHeight();
        fontSmall.drawString(graphics, "\u00a9 2012 Example Studio.", screenWidth - 1, screenHeight - footH - 1, 40);
      }

      break;
    }
    case 51:
    {
      drawBackground(graphics);
      drawHeader(graphics, true);
      int tx = 8;
      // When the text fits (no slider), it is indented 10 more pixels.
      if (scrollOff <= 0)
        tx += 10;

      drawPanel(graphics, getScroll(), scrollOff);
      drawTextArea(graphics, panelX + tx, panelY + 10, 1);
      clipToScreen(graphics);

      break;
    }
    case 52:
    {
      drawBackground(graphics);

      drawHeader(graphics, false);
      drawPanel(graphics, awardIndex, 8);

      // awardText holds pairs: the even entry is the title and the odd entry is the description.
      String s = awardText[(awardIndex << 1)];
      String s1 = awardText[((awardIndex << 1) + 1)];
      if (locked) s = miscText[7];

      int tx = panelX + 8 + (textW >> 1);
      int ty = panelY + 10;

      fontSmall.drawString(graphics, s, tx, ty, 17);
      int iy = ty + (fontSmall.lineHeight + 10);
      graphics.drawImage(awardImage, tx, iy, 17);

      if (locked)
        fontSmall.drawString(graphics, miscText[6], tx, iy + 71, 3);

      iy = iy + 152;
      if (s1 != null) GameScreen2.drawText(graphics, fontSmall, s1, textBounds, -1, tx, iy, 1, false);

      break;
    }
    case 60:
    {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(cutsceneImage, halfWidth, cutY, 17);

      if (currentCutFrame >= 0)
      {
        graphics.setColor(-16777216);
        graphics.fillRect(0, cutTop, screenWidth, screenHeight - cutTop);

        Image image = cutsceneFrames[currentCutFrame];
        int ix;
        // A sliding-out portrait is placed by its right edge at cutX. Otherwise its row offset is
        // added to cutX. Speaker 0 is measured from the left edge, others mirrored from the right.
        if (speedCut < 0)
          ix = cutX - image.getWidth();
        else
          ix = ResourceTables.rowOffsets[currentCutFrame] + cutX;
        if (bubbleLeft)
          graphics.drawImage(image, ix, cutTop + 4, 36);
        else
          graphics.drawImage(image, screenWidth - ix, cutTop + 4, 40);

        // Text appears only once the portrait has stopped, and shows textPos characters.
        if ((messageText != null) && (speedCut == 0))
          GameScreen2.drawText(graphics, fontSmall, messageText, textBounds, textPos, 4, cutTop + 8, 4, false);
      }

      drawWipe(graphics);

      break;
    }
    case 61:
      graphics.setColor(-16777207);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      // Each triplet's y is shifted by particleScroll and wrapped, so the field scrolls endlessly.
      for (int i = 0; i < particles.length;)
      {
        int px = particles[(i++)];
        int py = particles[(i++)] + particleScroll;
        int pc = particles[(i++)];
        if (py >= screenHeight) py -= screenHeight;
        graphics.setColor(pc);
        graphics.fillRect(px, py, 1, 1);
      }

      if (messageText != null)
      {
        int mh = messageBounds[1];
        GameScreen2.drawText(graphics, fontSmall, messageText, messageBounds, -1, halfWidth, messageY - mh, 1, false);
      }

      break;
    case 90:
    case 91:
      graphics.setColor(-1);

      if (splashIndex == 0) graphics.setColor(13360692);

      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(titleImage, halfWidth, halfHeight, 3);

      if ((screenState == 91) && (blinkOn))
      {
        // The prompt goes midway between the centre and the bottom plus a quarter of the image
        // height. For example, height 320 and image 100 give 240 + 25 = 265. An image at least as
        // tall as the screen puts the prompt at the centre.
        int ty = titleImage.getHeight();
        if (ty >= screenHeight)
          ty = halfHeight;
        else
          ty = (screenHeight + halfHeight >> 1) + (ty >> 2);
        fontSmall.drawString(graphics, messageText, halfWidth, ty, 3);
      }

      break;
    case 92:
      if (!showTitle) break;
      drawBackground(graphics);

      if (loadStep >= 4)
      {
        drawPanel(graphics, 0, 0);
        // dots cycles 1 to 3 with loadStep. The substring drops the last 3 - dots characters,
        // assuming the message ends in three dots.
        int dots = 1 + (loadStep - 4) % 3;
        String s = messageText.substring(0, messageText.length() + dots - 3);
        fontSmall.drawString(graphics, s, panelX + 8, panelY + 10, 20);
      }
    }

    int softL = getSoftKey(0);
    int softR = getSoftKey(1);

    // Frame images and positions exist only after loadCommon sets layoutReady.
    if (!layoutReady) return;

    int barH = footerImage.getHeight();
    // The footer moves down by its height times shakeTimer/6, so at 6 it is fully below the
    // screen.
    int iy = barH * shakeTimer / 6 + screenHeight - barH;

    if ((screenState != 60) && (screenState != 61) && (screenState != 0))
      graphics.drawImage(footerImage, 0, iy, 20);

    if (softL >= 0)
    {
      boolean held = isSlotActive(leftSoftIndex);
      SpriteSheet btn = held ? arrowRight : arrowLeft;
      btn.drawAligned(graphics, 8, iy + 4, iconIndexes[softL], 20);
    }

    if (softR >= 0)
    {
      boolean held = isSlotActive(rightSoftIndex);
      SpriteSheet btn = held ? arrowRight : arrowLeft;
      btn.drawAligned(graphics, screenWidth - 8, iy + 4, iconIndexes[softR], 24);
    }
  }

  /**
   * Marks the canvas ready and paints a black screen with two miscText lines, which are skipped
   * before texts are loaded.
   */
  public final void drawOverlay(Graphics graphics)
  {
    ready = true;
    clipToScreen(graphics);

    graphics.setColor(-16777216);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    if (miscText != null)
    {
      fontSmall.drawString(graphics, miscText[3], halfWidth, halfHeight - fontSmall.lineHeight, 17);
      fontSmall.drawString(graphics, miscText[2], halfWidth, halfHeight, 17);
    }
  }

  /**
   * Draws an 18×3 bar centred on x, y with a 1-pixel outline. The fill is value*18/max, and any
   * positive value gets at least 1 pixel: value 5 of max 100 gives 0, raised to 1. max must not be
   * zero.
   */
  public static void drawBar(Graphics graphics, int x, int y, int value, int max, int barIdx, boolean highlight)
  {
    int fillW = value * 18 / max;
    if ((fillW <= 0) && (value > 0)) fillW = 1;

    y -= 3;
    x -= 9;

    graphics.setColor(-16777216);
    graphics.drawRect(x - 1, y - 1, 19, 4);

    graphics.setColor(barBackColors[barIdx]);
    graphics.fillRect(x, y, 18, 3);

    if (highlight)
      graphics.setColor(barMidColors[barIdx]);
    else
      graphics.setColor(barFillColors[barIdx]);

    graphics.fillRect(x, y, fillW, 3);
  }

  private void drawBackground(Graphics graphics)
  {
    graphics.drawImage(backgroundImage, 0, 0, 20);
  }

  /**
   * Draws the bordered frame and corners, then clips to the inner area so panelImage, drawn at the
   * origin, shows only inside it. A positive scrollRange reserves 17 pixels on the right for a
   * slider track.
   */
  private void drawPanel(Graphics graphics, int scrollPos, int scrollRange)
  {
    boolean hasSlider = scrollRange > 0;

    int rightX = panelX + panelWidth - 4;
    int bottomY2 = panelY + panelHeight - 4;

    graphics.setColor(-10570108);
    graphics.fillRect(panelX + 1, panelY, panelWidth - 2, 1);
    graphics.fillRect(panelX, panelY + 1, 1, panelHeight - 2);
    graphics.setColor(-16754650);
    graphics.fillRect(panelX + 1, panelY + 1, panelWidth - 2, 1);
    graphics.fillRect(panelX + 1, panelY + 1, 1, panelHeight - 2);
    graphics.setColor(-9975961);
    graphics.fillRect(panelX + 1, panelY + panelHeight - 1, panelWidth - 2, 1);
    graphics.fillRect(panelX + panelWidth - 1, panelY + 1, 1, panelHeight - 2);
    graphics.setColor(-16741888);
    graphics.fillRect(panelX + 1, panelY + panelHeight - 2, panelWidth - 2, 1);
    graphics.fillRect(panelX + panelWidth - 2, panelY + 1, 1, panelHeight - 2);

    cornerA.drawFrame(graphics, panelX, panelY, 0);
    cornerA.drawFrame(graphics, rightX, panelY, 1);
    cornerA.drawFrame(graphics, panelX, bottomY2, 2);
    cornerA.drawFrame(graphics, rightX, bottomY2, 3);

    int innerX = panelX + 4;
    int innerY = panelY + 4;
    int innerW = panelWidth - 8;
    int innerH = panelHeight - 8;

    if (hasSlider)
      innerW -= 17;

    // Inner corner sprites are placed 4 pixels in from the inner right and bottom edges.
    int innerRight = panelX + innerW + 4 - 4;
    int innerBottom = panelY + innerH + 4 - 4;

    graphics.setClip(innerX, innerY, innerW, innerH);
    graphics.drawImage(panelImage, 0, 0, 20);
    graphics.setColor(-7676905);
    graphics.drawRect(innerX, innerY, innerW - 1, innerH - 1);

    cornerB.drawFrame(graphics, innerX, innerY, 0);
    cornerB.drawFrame(graphics, innerRight, innerY, 1);
    cornerB.drawFrame(graphics, innerX, innerBottom, 2);
    cornerB.drawFrame(graphics, innerRight, innerBottom, 3);

    clipToScreen(graphics);

    if (!hasSlider)
      return;

    graphics.setColor(-13482970);
    graphics.fillRect(innerX + innerW + 4, innerY, 13, innerH);
    graphics.setColor(-5575032);
    graphics.drawRect(innerX + innerW + 4, innerY, 12, innerH - 1);

    sliderCap.drawFrame(graphics, innerX + innerW + 4 + 2, innerY + 2, 0);
    sliderCap.drawAligned(graphics, innerX + innerW + 4 + 2, innerY + innerH - 2, 1, 36);
    // Knob offset is scrollPos scaled from 0..scrollRange onto 0..sliderLen.
    int knobY = scrollPos * sliderLen / scrollRange;
    graphics.drawImage(sliderBar, sliderX, sliderY + knobY, 20);
  }

  private void drawWipe(Graphics graphics)
  {
    if (slideSpeed == 0) return;

    graphics.setColor(-16777216);

    int wipe;
    // Axis 0 covers from the bottom while closing and from the top while opening. The other axis
    // closes from both sides, each side covering half the width at full: halfWidth 120 with
    // slideOffset 6 gives 60 on each side.
    if (slideAxis == 0)
    {
      wipe = screenHeight * slideOffset / 12;
      if (slideSpeed >= 0)
        graphics.fillRect(0, screenHeight - wipe, screenWidth, wipe);
      else
        graphics.fillRect(0, 0, screenWidth, wipe);
    }
    else
    {
      wipe = halfWidth * slideOffset / 12;
      graphics.fillRect(0, 0, wipe, screenHeight);
      graphics.fillRect(screenWidth - wipe, 0, wipe, screenHeight);
    }
  }

  private void drawHeader(Graphics graphics, boolean showName)
  {
    // The header image starts its own width to the left when fadeIn is 6 and slides in as fadeIn
    // drops. Its title text appears only once it has settled.
    int hx = headerImage.getWidth() * fadeIn / 6;
    graphics.drawImage(headerImage, -hx, 16, 20);

    // overrideText, set for the award screen, takes priority over the titleIndex entry.
    String s = overrideText == null ? menuText[titleIndex] : overrideText;

    if (fadeIn == 0) fontSmall.drawString(graphics, s, 30, 19, 20);

    if (showName && scrollbarImage != null)
      scrollbarImage.drawAligned(graphics, screenWidth - 8, 4, scrollPos2, 24);
  }

  /**
   * Lowers countdown, which update compares with zero in states 90 and 91, and allows screen 92 to
   * draw.
   */
  public final void markLoaded()
  {
    countdown -= 1;
    showTitle = true;
  }

  /**
   * Loads splash image 0, 1 or 2, with language-specific variants, and starts its countdown.
   * Screen 2 enters state 91 with soft keys built at once, which includes a full-screen tap slot.
   * Returns false for 3 or more, after only dropping the old image.
   */
  public final boolean showSplash(int screen) throws IOException
  {
    splashIndex = screen;
    titleImage = null;
    GameScreen2.collectGarbage();

    boolean isLast = screen >= 3;

    if (!isLast)
    {
      if ((screen == 0) && (GameScreen.langIndex == 2))
        titleImage = Image.createImage("/LOGP.png");
      else if ((screen == 2) && (GameScreen.langIndex > 0))
        titleImage = Image.createImage("/title1.png");
      else
        titleImage = Image.createImage(ResourceTables.imageFiles[screen]);

      countdown = ResourceTables.spriteLimits[screen];

      if (screen == 2)
        setScreen(91, true);
      else
        setScreen(90, false);
    }

    return !isLast;
  }

  /**
   * Starts the entry animations that update plays back.
   */
  public final void enterScreen(int screen)
  {
    setScreen(screen, false);

    switch (screen)
    {
    case 3:
      fadeIn = 6;
      messageIndex = -1;
      messageText = null;
      messageTimer = 16;
      break;
    case 50:
      if (needsReset)
      {
        fadeIn = 6;
        needsReset = false;
      }
      fadeOut = 6;
      // scrollWait equal to the row count hides all rows, which then appear one per tick.
      scrollWait = menuRows;
      pauseTimer = 0;
      scrollPos2 = 0;
      break;
    case 52:
      awardIndex = 0;
      // Loads award 0 and its image.
      changeAward(0, 9);
    }

    slideOffset = 0;
  }

  /**
   * Sets panel and text geometry for the chosen screen from the current messageText, menu rows and
   * images, so it must run after those are set.
   */
  private void layoutScreen(int screen)
  {
    switch (screen)
    {
    case 0:
      footerY = screenHeight - touchImage.getHeight();
      return;
    case 3:
    {
      int length = statRowKeys.length;
      panelWidth = panelW;
      panelHeight = (fontSmall.measureSpacing(length) + (length * 6) + 20);
      panelX = 8;
      // centerX is a vertical position set in loadCommon. The panel and the message line below it
      // are centred around it together.
      panelY = centerX - (panelHeight + fontSmall.lineHeight + 14 >> 1);
      messageY = panelY + panelHeight + 14;
      return;
    }
    case 50:
    {
      boolean isSoft = (menuId == 5) || (menuId == 6);
      listW = 0;
      int count = menuRows;
      while (--count >= 0)
      {
        int w;
        if (strings != null)
          w = fontSmall.measureWidth(strings[count]);
        else
          w = fontSmall.measureWidth(menuText[itemValues[count]]);

        if (w > listW) listW = w;
      }

      // The widest label is rounded up to even, then 38 pixels of padding are added.
      if ((listW & 0x1) > 0) listW += 1;

      listW += 38;
      listY = 16 + headerImage.getHeight() + 20;
      // Rows are 16 pixels with 2-pixel gaps: 4 rows give 64 + 6 = 70.
      listH = (menuRows << 4) + (menuRows - 1 << 1);

      // Menus 5 and 6 space their panel as if the list had 4 rows.
      int rows = isSoft ? 4 : menuRows;

      int bottom = listY + (rows << 4) + (rows - 1 << 1) + 20 + 18;
      // Vertical midpoint between the tab below the list and bottomY.
      int midY = bottom + bottomY >> 1;

      if (isSoft)
      {
        int py = midY - (textBounds[1] + 8 >> 1);
        panelWidth = screenWidth - 16;
        panelHeight = fontSmall.measureSpacing(2) + 12 + 20 - 6;
        panelX = 8;
        panelY = py - (panelHeight >> 1);
        // Raises the panel when the message placed below it would pass bottomY.
        int over = panelY + panelHeight + textBounds[1] + 8 + 6 - bottomY;
        if (over > 0) panelY -= over;
        messageY = panelY + panelHeight + 8;
        return;
      }
      if (messageText != null)
      {
        panelWidth = textBounds[0] + 16;
        panelHeight = textBounds[1] + 20;
        panelX = halfWidth - (panelWidth >> 1);
        panelY = midY - (panelHeight >> 1);
        messageY = panelY + 10;
        return;
      }

      break;
    }
    case 51:
      panelWidth = panelW;
      panelHeight = viewHeight + 20;
      panelX = 8;
      panelY = centerX - (panelHeight >> 1);
      // Positive when the help text is taller than its view, which enables the slider.
      scrollOff = (textHeight - viewHeight);
      layoutSlider();
      return;
    case 52:
      panelWidth = panelW;
      panelHeight = (142 + fontSmall.measureSpacing(2) + fontSmall.lineHeight + 20 + 20);
      panelX = 8;
      panelY = (16 + headerImage.getHeight() + screenHeight - (panelHeight + footerImage.getHeight()) >> 1);
      layoutSlider();
      return;
    case 60:
    {
      int height = cutsceneImage.getHeight();
      cutY = (centerY - (height >> 1));
      int over = cutY + height + lineH + 12 - bottomY;
      // Lifts the image so the image, the dialogue lines and a margin fit above bottomY.
      if (over > 0) cutY -= over;
      return;
    }
    case 92:
      if (!showTitle) break;
      int textWidth = fontSmall.measureWidth(messageText);
      int px = halfWidth - (textWidth >> 1);
      int py = halfHeight - (fontSmall.lineHeight >> 1);
      panelX = (px - 8);
      panelY = (py - 10);
      panelWidth = (textWidth + 16);
      panelHeight = (fontSmall.lineHeight + 20);
    }
  }

  private void layoutSlider()
  {
    // The slider track starts 12 pixels below the panel top and spans panelHeight minus 33.
    sliderX = (panelX + panelWidth - 15);
    sliderY = (panelY + 12);
    sliderLen = (panelHeight - 33);
  }

  /**
   * Clears input, soft keys and the previous title and message before choosing the new ones. reset
   * rebuilds the soft keys immediately rather than on the next update.
   */
  public final void setScreen(int screen, boolean reset)
  {
    resetScreenState(screen);
    titleIndex = -1;
    messageText = null;
    overrideText = null;

    int soundId = -1;

    switch (screen)
    {
    case 0:
      blinkIndex = 0;
      // Music starts only for a room still in play: the boss track or the zone's level track.
      if (!roomClear && !gameOver)
      {
        if (Actor.bossRoom)
          soundId = 4;
        else
          soundId = ResourceTables.levelIds[zone];
      }

      break;
    case 2:
      // The zone and stage intro text is built only for a room's first entry.
      if (room == 0)
      {
        messageText = GameScreen2.replaceAll(miscText[14], new String[] { "%zone%", "%stage%" }, new int[] { zone + 1, stage + 1 });

        GameScreen2.layoutText(fontSmall, messageText, textW, messageBounds);
      }
      break;
    case 3:
      titleIndex = 43;
      break;
    case 4:
      messageText = miscText[15];

      GameScreen2.layoutText(fontSmall, messageText, textW, messageBounds);
      break;
    case 50:
      titleIndex = screenIds[menuId];
      int pageKey;
      if ((pageKey = pageKeys[menuId]) >= 0)
      {
        messageText = menuText[pageKey];

        if (pageKey == 45)
        {
          // Award statistic 8 is inserted as an 8-digit zero-padded number.
          String scoreStr = new String(formatDigits(awardStats[8], 8));
          messageText = GameScreen2.replaceLiteral(messageText, "%score%", scoreStr);
        }

        // This text is wrapped to statsX, unlike others, which use textW.
        GameScreen2.layoutText(fontSmall, messageText, statsX, textBounds);
      }

      if ((!playing) && (enabledFlags[menuId]))
        soundId = 0;

      updateLocked();
      break;
    case 51:
      titleIndex = dialogueIds[textId];
      if (!playing)
        soundId = 0;
      break;
    case 52:
      overrideText = GameScreen2.replaceAll(menuText[44], new String[] { "%n%", "%m%" }, new int[] { awardCount(), 9 });
      soundId = 0;
      break;
    case 61:
      soundId = 5;
      break;
    case 91:
      messageText = miscText[2];
      blinkTimer = 11;
      break;
    case 92:
      if (showTitle)
        messageText = miscText[4];
    }

    if (soundId >= 0)
      startTrack(soundId, 0);

    // Runs after messageText is chosen because layout measures it.
    layoutScreen(screen);

    if (reset)
      updateSoftKeys();

    // Screens 2 and above 60 start with the bars hidden so they slide in.
    if ((screen == 2) || (screen > 60))
      shakeTimer = 6;
  }

  /**
   * Chooses the soft keys for the current screen, then registers the touch slots. Screen 60 falls
   * through and gets both keys 7 and 6.
   */
  private void updateSoftKeys()
  {
    switch (screenState)
    {
    case 0:
      setSoftKey(5);
      break;
    case 3:
      setSoftKey(2);
      break;
    case 50:
      if (autoAdvance)
        setSoftKey(4);
      break;
    case 51:
    case 52:
      setSoftKey(4);
      break;
    case 60:
      setSoftKey(7);
      // fall through
    case 61:
      setSoftKey(6);
      break;
    }

    int slot;
    switch (screenState)
    {
    case 0:
      // Eight direction buttons on the touch pad, plus the large centre pad mapped to key -5.
      for (int i = 8; --i >= 0; )
      {
        slot = allocSlot(ResourceTables.regionBounds[i], ResourceTables.regionOffsets[i] + footerY, 19, 19);
        setSlotKey(slot, 2, GameScreen2.dirKeys[i]);
        armSlot(slot);
      }
      slot = allocSlot(94, 42 + footerY, 51, 51);
      setSlotKey(slot, 2, -5);
      break;
    case 50:
    {
      int cy = listY;
      for (int i = 0; i < menuRows; i++)
      {
        // One 16-pixel-tall slot per menu row at an 18-pixel pitch, each reporting its row index.
        slot = allocSlot(8, cy, listW, 16);
        setSlotKey(slot, 1, i);
        armSlot(slot);
        cy += 18;
      }
      break;
    }
    case 51:
      // Help text that fits gets no slider slot. Otherwise it falls through to share the award
      // screen's slider setup.
      if (scrollOff <= 0) break;
    case 52:
    {
      int width = sliderBar.getWidth();
      int height = sliderBar.getHeight();
      softArea = allocSlot(sliderX, sliderY, width, height);
      setSlotRange(softArea, 0, sliderLen);
      break;
    }
    case 91:
      // The title screen takes a tap anywhere as key -5.
      slot = allocSlot(0, 0, screenWidth, screenHeight);
      setSlotKey(slot, 2, -5);
    }

    int softL = getSoftKey(0);
    int softR = getSoftKey(1);
    int softY = screenHeight + 4 - footerImage.getHeight();

    if (softL >= 0)
    {
      leftSoftIndex = allocSlot(8, softY, 15, 15);
      setSlotKey(leftSoftIndex, 0, softL);
    }
    if (softR >= 0)
    {
      rightSoftIndex = allocSlot(screenWidth - 23, softY, 15, 15);
      setSlotKey(rightSoftIndex, 0, softR);
    }

    // Stops update from rebuilding the slots on every tick.
    acceptingInput = true;
  }

  public final void refreshScreen()
  {
    setScreen(screenState, true);
  }

  /**
   * A stage menu entry is locked when its slot index passes stagesCleared, unless everything is
   * unlocked. With stagesCleared 5, zone 1 stage 1 (index 5) is open and stage 2 (index 6) is
   * locked.
   */
  public final void updateLocked()
  {
    locked = false;

    if ((menuId != 5) && (menuId != 6)) return;
    if ((zone < 0) || (stage < 0)) return;

    int scoreIdx = (zone << 2) + stage;

    locked = (!allUnlocked()) && (scoreIdx > stagesCleared);
  }

  private void resetScreenState(int newState)
  {
    screenState = newState;
    clearInput();
    resetSoftKeys();
    resetAll();
    acceptingInput = false;
  }

  public final void startWipe(int speed, int axis, int ticks)
  {
    // Positive speed closes from 0 to 12 and negative speed opens from 12. Closing also resets
    // input so nothing reacts during the transition.
    slideOffset = speed > 0 ? 0 : 12;
    slideSpeed = speed;
    slideAxis = axis;
    slideTicks = ticks;

    if (speed > 0)
    {
      resetScreenState(screenState);
      // With no delay the bars hide at once. Otherwise update hides them when the delay ends.
      if (slideTicks == 0)
        shakeTimer = 6;
    }
  }

  public final boolean isWipeOpen()
  {
    return (slideSpeed == 0) && (slideOffset == 0);
  }

  public final boolean isWipeClosed()
  {
    return (slideSpeed == 0) && (slideOffset == 12);
  }

  public final void openMenu(int menu)
  {
    int[] rows = null;

    // Language menus get one row per language name, and only when there is more than one name.
    if ((menu == 12) || (menu == 13))
    {
      if ((languageNames != null) && (languageNames.length > 1))
      {
        rows = new int[languageNames.length];
        strings = new String[languageNames.length];
      }
    }
    else
    {
      rows = menuLayouts[menu];
      strings = null;
    }

    autoAdvance = lockFlags[menu];

    int rowCount;
    int[] items;
    // Stage selection menus reset the chosen zone or stage and use fixed row items, 20 or 21.
    if (menu == 5)
    {
      zone = -1;
      rowCount = 3;
      items = new int[3];
    }
    else if (menu == 6)
    {
      stage = -1;
      rowCount = 4;
      items = new int[4];
    }
    else
    {
      items = new int[rowCount = rows.length];
    }

    int count = 0;
    for (int r = 0; r < rowCount; r++)
    {
      int item;
      if (menu == 5)
        item = 20;
      else if (menu == 6)
        item = 21;
      else {
        item = rows[r];
      }

      // Skipped items use continue without advancing count, so kept items are packed to the front
      // and count goes to setItems.
      if ((menu != 12) && (menu != 13))
        switch (item)
        {
        case 17:
          if ((languageNames == null) || (languageNames.length <= 1)) continue;
          break;
        case 7:
          if (optionOn) break; continue;
        case 23:
          // Item 23 shows as 22 while volume is on, except in menu 10.
          if ((menu != 10) && (volume > 0))
            item = 22;
          break;
        case 46:
          if (!hasExtraItem) continue;
          break;
        case 25:
          continue;
        case 2:
          if (gameUnderWay)
            item = 9;
          break;
        default:
          break;
        }
      else {
        strings[r] = languageNames[r];
      }
      items[(count++)] = item;
    }

    setItems(menu, items, count);
    enterScreen(50);
  }

  /**
   * Lays out the chosen help page, then builds the screen and its slider.
   */
  public final void openHelp(int helpIndex)
  {
    setText(helpIndex, fontSmall, helpText[helpIndex], textBounds, textW, 11);
    setScreen(51, true);
  }

  public final void startCredits()
  {
    // One particle per 3 pixels of height, each with a random x, a slightly jittered y and a
    // colour from particleColors.
    int rows = screenHeight / 3;
    particles = new int[rows * 3];
    particleScroll = 0;
    int p = 0; int y = 0;
    for (int i = 0; i < rows; i++)
    {
      int px = GameScreen2.randomInt(screenWidth);
      int py = y + GameScreen2.randomInt(3) - 1;
      int pc = GameScreen2.randomInt(particleColors.length);
      particles[(p++)] = px;
      particles[(p++)] = py;
      particles[(p++)] = particleColors[pc];
      y += 3;
    }

    slideOffset = 0;
    messageText = null;
    messageIndex = -1;
    setScreen(61, true);
  }

  private void nextDialogueLine()
  {
    boolean end = true;
    int line = scriptPos;

    // script entries are 4 bytes: scene, speaker, frame offset, dialogue line
    while (scriptPos < cutsceneScript.length)
    {
      byte scene;
      if ((scene = cutsceneScript[scriptPos]) == cutsceneIndex)
      {
        end = false;
        break;
      }

      if (line > 0) break;
      scriptPos += 4;
    }

    textPos = 0;

    if (end)
    {
      endDialogue();
    }
    else
    {
      byte speaker = cutsceneScript[(scriptPos + 1)];
      byte frameOffset = cutsceneScript[(scriptPos + 2)];

      // When the speaker changes, the old portrait slides out first. scriptPos is not advanced, so
      // update reads this record again after the slide.
      if ((lastSpeaker >= 0) && (lastSpeaker != speaker))
      {
        pendingSpeaker = speaker;
        setCutSpeed(-1);
        return;
      }

      byte lineIndex = cutsceneScript[(scriptPos + 3)];
      messageText = dialogueText[lineIndex];
      GameScreen2.layoutText(fontSmall, messageText, msgX, textBounds);

      int bh = textBounds[1];
      int th;
      // The bubble is as tall as the text or the free space below the image, whichever is larger.
      // For example, bottomY 306, cutY 40 and an image 200 tall give 54 free, so cutTop is 240 for
      // text under 54.
      if ((th = bottomY - (cutY + cutsceneImage.getHeight() + 12)) > bh) bh = th;
      cutTop = (bottomY - (bh + 12));

      boolean start = lastSpeaker < 0;
      lastSpeaker = speaker;

      currentCutFrame = (speaker + frameOffset);
      bubbleLeft = speaker == 0;

      if (start)
      {
        setCutSpeed(1);
        pendingSpeaker = speaker;
      }

      scriptPos += 4;
    }
  }

  /**
   * Speed is a quarter of the portrait span plus 1, so either slide takes 4 ticks. Width 40 gives
   * speed 11: sliding out goes 40, 29, 18, 7, -4; sliding in starts at -44.
   */
  private void setCutSpeed(int dir)
  {
    int w = cutsceneFrames[currentCutFrame].getWidth() + ResourceTables.rowOffsets[currentCutFrame];
    speedCut = ((w / 4 + 1) * dir);
    cutX = (dir < 0 ? w : -(speedCut << 2));
  }

  /**
   * A first press reveals the whole line, and a press on a fully shown line moves to the next
   * record.
   */
  public final void skipDialogue()
  {
    if ((messageText == null) || (speedCut != 0))
      return;

    boolean more = textPos < messageText.length();
    textPos = messageText.length();

    if (!more)
      nextDialogueLine();
  }

  /**
   * Slides the portrait out with no pending speaker, so update then closes the wipe and marks the
   * cutscene done.
   */
  public final void endDialogue()
  {
    messageText = null;
    pendingSpeaker = -1;

    setCutSpeed(-1);
    resetScreenState(screenState);
  }

  public final boolean startCutscene(int cutscene)
  {
    try
    {
      int idx = cutsceneIds[cutscene];
      cutsceneImage = Image.createImage(new StringBuffer().append("/cutscene").append(idx).append(".png").toString());
    }
    catch (IOException ex) { } 
    // Returns false if no cutscene image is held after the load attempt. Otherwise it resets the
    // dialogue state and opens with a delayed wipe.
    if (cutsceneImage != null)
    {
      cutsceneIndex = cutscene; scriptPos = 0; lastSpeaker = -1;
      currentCutFrame = -1; pendingSpeaker = -1; bubbleLeft = false; cutsceneDone = false;
      speedCut = 0; cutX = 0; messageText = null;
      enterScreen(60);
      startWipe(-1, 1, 4);
      return true;
    }

    return false;
  }

  public final void releaseCutsceneImage()
  {
    cutsceneImage = null;
    GameScreen2.collectGarbage();
  }

  public final void releaseAwardImage()
  {
    awardImage = null;
    GameScreen2.collectGarbage();
  }

  /**
   * Moves the award index and clamps it to 0 to 8. A clamped move returns without reloading.
   * Locked awards get a tinted image. Any load failure is ignored and leaves awardImage null.
   */
  public final void changeAward(int delta, int awardTotal)
  {
    awardIndex += delta;

    if (awardIndex < 0)
    {
      awardIndex = 0;
      return;
    }
    if (awardIndex >= 9)
    {
      awardIndex = 8;
      return;
    }

    locked = (!allUnlocked()) && (!isUnlocked(awardIndex));

    GameScreen2.layoutText(fontSmall, awardText[((awardIndex << 1) + 1)], textW, textBounds);

    try
    {
      releaseAwardImage();
      byte[] bytes = readResource(new StringBuffer().append("/award").append(awardIndex).append(".png").toString());

      if (locked) awardImage = Main.createTintedImage(bytes, -16777216);
      else
        awardImage = Image.createImage(bytes, 0, bytes.length);
    }
    catch (Exception ex) {
    }
  }

  /**
   * The reads must follow the resource's stored order.
   */
  public final void loadCommon()
  {
    fontSmall = new BitmapFont("/font_12x11.cf");
    fontSmall.setClipChars(digitChars);
    fontInverse = new BitmapFont("/font-inv_12x11.cf");

    openResource("/preload.bin");

    backgroundImage = readImage();
    panelImage = readImage();

    headerImage = readImage();
    tabImage = readImage();
    cursorA = readSprite(24, 16);
    footerImage = readImage();
    arrowLeft = readSprite(15, 15);
    arrowRight = readSprite(15, 15);

    cornerA = readSprite(4, 4);
    cornerB = readSprite(4, 4);

    closeResource();
    updateSize();

    // For a screen height of 320: bottomY is 306, centerY is 153, and centerX is (104 + 306) >> 1
    // = 205.
    bottomY = screenHeight - 14;
    centerY = bottomY >> 1;
    hudOffset = 38;
    messageBaseY = screenHeight - 166;
    centerX = 104 + bottomY >> 1;

    panelW = screenWidth - 16;
    // Leaves room for the 17-pixel slider and the panel padding.
    textW = panelW - 33;
    labelX = 16;
    valueX = (8 + panelW - 8);
    statsX = (screenWidth - 80);
    msgX = (screenWidth - 8);
    lineH = fontSmall.measureSpacing(3);
    layoutReady = true;
  }

  public final void loadResources(int screen)
  {
    switch (screen)
    {
    case 4:
      openResource("/ui.bin");
      menuBg = readImage();
      scrollbarImage = readSprite(72, 100);
      counterImage = readImage();
      zoneIcons = readSprite(37, 35);
      lifeIcon = readImage();
      keyIcon = readImage();
      pickIcons = readSprite(18, 19);
      sliderCap = readSprite(9, 5);
      sliderBar = readImage();
      touchHint = readImage();
      closeResource();
      break;
    case 5:
      openResource("/touch.bin");
      touchImage = readImage();
      touchLeft = readSprite(19, 19);
      touchRight = readSprite(19, 19);
      touchPad = readSprite(51, 51);
      closeResource();
      break;
    case 6:
      openResource("/cutscenes.bin");
      cutsceneFrames = new Image[5];
      for (int i = 0; i < 5; i++)
        cutsceneFrames[i] = readImage();
      readImage();
      cutsceneScript = readBytes();
      closeResource();
      break;
    }
  }

  /**
   * Other text files get the locale prefix: "/menu.bin" with prefix "de" becomes "/de_menu.bin".
   */
  public final String[] readStrings(String path)
  {
    if ((path != "/locales.bin") && (path != "/langs.bin") && (localePrefix != null))
      path = new StringBuffer().append("/").append(localePrefix).append("_").append(path.substring(1)).toString();

    return super.readStrings(path);
  }

  public final void loadTexts()
  {
    // The old arrays are dropped and collected before loading so both sets are not held at once.
    menuText = null;
    miscText = null;
    helpText = null;
    dialogueText = null;
    awardText = null;
    creditsText = null;
    GameScreen2.collectGarbage();
    menuText = readStrings("/menu.bin");
    miscText = readStrings("/misc.bin");
    helpText = readStrings("/help.bin");
    dialogueText = readStrings("/dialogue.bin");
    creditsText = readStrings("/credits.bin");
    awardText = readStrings("/awards.bin");

    String appProperty = midlet.getAppProperty("MIDlet-Version");
    if (helpText != null)
      helpText[0] = GameScreen2.replaceLiteral(helpText[0], "%version%", appProperty);
  }

  public final void showMessage(int index)
  {
    messageText = miscText[index];
    GameScreen2.layoutText(fontSmall, messageText, textW, messageBounds);
    // Starts the message below messageBaseY by its own height, and update case 0 then scrolls it
    // up.
    messageY = (messageBaseY + messageBounds[1]);
  }

  public final boolean hasMessage()
  {
    return messageText != null;
  }

  public abstract void onTransition(int p0, int p1, int p2);

  public abstract String labelFor(int p0);

  public abstract boolean allUnlocked();

  public abstract boolean isUnlocked(int p0);

  public abstract int awardCount();

  /**
   * Writes value as exactly width zero-padded digits by repeated subtraction at each power of ten.
   * For example, 42 with width 6 gives 000042. The value must be below 10^width, and negative
   * values print as zeros.
   */
  private static char[] formatDigits(int value, int width)
  {
    int place = 1;
    int n = width;
    while (--n > 0)
      place *= 10;

    char[] out = new char[width];

    int rem = place;
    int digit = 0; int pos = 0;
    while (rem > 0)
    {
      if (value >= rem)
      {
        digit++;
        value -= rem;
      }
      else
      {
        char c = digitChars[digit];
        rem /= 10;
        digit = 0;
        out[(pos++)] = c;
      }
    }

    return out;
  }
}
