/*
 * Runs a tile-based game on its own thread as a state machine keyed on gameState: each frame of at
 * least 80 ms runs the branch for the current state, then switches to nextState if a branch or a
 * UI callback set one. Screen changes go through a queue of up to five timed actions played in
 * state 9; when the queue empties, the game enters the state stored in progressPercent. Loading
 * copies a pack's levels from indexed data into the "level" record store, and loadLevel later
 * reads one record to build the tile map that animateScroll keeps in an off-screen buffer. Key and
 * command callbacks only set fields that the loop reads on its next frame. Saved games,
 * preferences and the leaderboard use the "game" and "prefs" record stores and queueFetch.
 */
package emulator;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as both the Runnable that drives the loop and the listener for its own commands, the menu
 * List and the popup forms. Callbacks run on the UI thread and reach the loop only through fields
 * such as nextState, menuSelection, popupResult and keyAction.
 */
public class GameCanvas extends SceneCanvas implements Runnable, CommandListener {
    /**
     * Starts in the setup state 13. It is volatile because enqueueAction and the key callbacks can
     * change it outside the loop.
     */
    public volatile byte gameState = 13;
    /**
     * Holds the state that ran in the previous frame. Branches test gameState != previousState so
     * their setup runs only on their first frame.
     */
    public byte previousState = -1;
    /**
     * A value of -1 means no change. The loop applies any other value after the frame and then
     * resets it to -1.
     */
    public byte nextState = -1;
    public byte startState = gameState;
    /**
     * Goes up by one for each 1000 ms of frame time. It is stored in prefs and sent with
     * leaderboard requests.
     */
    public int playSeconds = 0;
    /**
     * Holds the index of the level pack, counted through index 2. finishLevel advances it, and
     * saveGame stores it in globalState[3].
     */
    public int levelNumber = 0;
    /**
     * Passed to loadStage as the file number and stored by saveGame in globalState[4].
     */
    public int stageIndex = 0;
    /**
     * loadStage does nothing when its argument equals this. State 8 resets it to -1, so the next
     * loadStage always reloads.
     */
    public int loadedStage = -1;
    /**
     * Holds the exact canvas height, while screenHeight is rounded to whole cells. Painting and
     * popups use this value.
     */
    int height;
    /**
     * Holds the index of the loaded level inside the pack. isSpriteEmpty hides sprites whose field
     * 2 names another slot.
     */
    byte levelSlot;
    /**
     * Holds one level record: an 8-byte header followed by one tile byte per map cell, read by
     * getTileValue.
     */
    byte[] levelData;
    /**
     * Holds the entry number of the current pack's header in index 2. The pack's levels follow at
     * levelOffset + 1 to levelOffset + levelCount.
     */
    int levelOffset;
    int levelCount;
    /**
     * Holds the player position kept for a return to level 0. -1 in element 0 means no position is
     * kept.
     */
    public short[] savedPosition = {-1, -1};
    int packCount;
    public Image[] tileImages;
    /**
     * Holds the number of 8-pixel tiles in one row of the tile sheet, which drawTiles uses to
     * split a tile value into row and column.
     */
    public int tilesPerRow;
    /**
     * Holds one attribute byte per tile value. getTileFlag reads bit 7 and the low seven bits, and
     * getMoveCost reads the low seven bits.
     */
    public byte[] tileAttributes;
    public byte[] auxData;
    /**
     * Together with cachedTile, forms a one-entry cache for getTileValue keyed on the
     * header-adjusted index. loadLevel invalidates it when levelData changes.
     */
    int cachedTileIndex = -1;
    int cachedTile = -1;
    public Image[] hudImages;
    public boolean repaintBackground = false;
    /**
     * Holds the globalState index (55 to 60) of the highlighted item on the item screen, or -1
     * when nothing is highlighted.
     */
    short cursorSlot = -1;
    /**
     * Holds the milliseconds for which paintStatusBar still draws its corner images and numbers.
     * Entering play sets it to 5000, and the '*' key toggles it.
     */
    public int alertTimer;
    /**
     * Holds a screen-sized image plus one cell of border on each side, containing the tiles around
     * the view. scrollImage has the same size and is scratch space for shifting it.
     */
    public Image levelBuffer;
    public Image scrollImage;
    public Graphics levelGraphics;
    public Graphics scrollGraphics;
    public int bufferWidth;
    public int bufferHeight;
    public int targetX;
    public int targetY;
    /**
     * Banks frame time for view movement. Each 80 ms in the bank buys one step of up to 4 pixels
     * in animateScroll.
     */
    public int scrollCounter = 80;
    /**
     * Holds the cell-aligned view position for which the level buffer was last drawn.
     * animateScroll shifts the buffer when the aligned view moves away from it.
     */
    int scrollAnchorX;
    int scrollAnchorY;
    boolean needsRebuild;
    /**
     * Holds the source positions of the blocks copied when the buffer shifts. updateTileOffsets
     * orders them so that a copy never reads an area it has already overwritten.
     */
    public int[] tileOffsetsX;
    public int[] tileOffsetsY;
    /**
     * Set to 200 when play is parked or a menu choice is taken, then reduced by each frame's
     * dt_ms.
     */
    int cooldown = -1;
    /**
     * Holds the first text line drawTextPanel shows. Negative values leave empty rows above the
     * text, so lines enter from the bottom while it counts up.
     */
    public int scrollOffset2 = 0;
    /**
     * Holds the milliseconds between automatic scroll steps in state 5. Zero turns automatic
     * scrolling off.
     */
    public int textDelay = 0;
    public int textTimer = 0;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    /**
     * Holds the type given to showPopup. State 6 uses it as the next state, except that 1 restarts
     * play through resetLevel.
     */
    public byte popupKind;
    /**
     * Holds the number of rows drawn by the last drawTextPanel. State 5 uses it to stop scrolling
     * once the last line is visible.
     */
    public int currentLine;
    public int textColor;
    public String[] textLines;
    public String titleText;
    public String footerText;
    public Font textFont;
    /**
     * Holds the game action of the last key in states 2 and 5. Consumers reset it so that one
     * press moves the cursor or text by one step.
     */
    public int keyAction = 0;
    /**
     * Holds the index of the first of the two credit lines shown. State 17 steps it by two,
     * starting from -2.
     */
    public static int creditIndex;
    public Image currentImage;
    int loadedImageId = -1;
    /**
     * The queue arrays below run in parallel. Entry 0 is the action being shown, and enqueueAction
     * ignores entries beyond queueCapacity.
     */
    public static int queueCapacity = 5;
    public int queueSize = 0;
    public int[] queueImage = new int[queueCapacity];
    public int[] queueDuration = new int[queueCapacity];
    public int[] queueMode = new int[queueCapacity];
    public int[] queueColor = new int[queueCapacity];
    public int[] queueSound = new int[queueCapacity];
    public int[] queueSoundMode = new int[queueCapacity];
    /**
     * Serves two purposes: while loading it is the percentage drawn on the progress bar, and when
     * the queue drains state 9 moves to it as the next state.
     */
    public static byte progressPercent;
    /**
     * Holds 0 when no wipe is running; otherwise it is the wipe's current step, advanced by paint
     * in state 9. Other code also sets it to 1 to force a wipe to start.
     */
    public static int transitionMode = 0;
    /**
     * Selects what drawScreen shows and what state 9 does when an entry ends. It is -1 after the
     * queue drains.
     */
    public byte transitionType;
    public int transitionTimer;
    String levelLabel;
    String statusLabel;
    public static boolean splittingText = false;
    public static boolean statusFlag = false;
    /**
     * Set by resetLevel each time it queues the fade back into play.
     */
    boolean pendingRestart;
    public String[] menuLabels;
    public byte[] menuActions;
    /**
     * When not -1, the menu highlights this row when it is next built, and then the value is
     * cleared.
     */
    public int pendingSelection = -1;
    public List menuList;
    /**
     * Set by showMessage. State 19 then drops form and menuList so they are rebuilt on their next
     * use.
     */
    public boolean choicePopupActive;
    public boolean choiceActive;
    public byte choiceValue;
    public boolean busyFlag = false;
    /**
     * commandAction dispatches on each command's priority. Entries 1 to 8 are created with a
     * priority equal to their index, so their order here must match that switch.
     */
    public Command[] commands;
    public static boolean inGame = false;
    public static boolean gameCompleted = false;
    public static boolean savedGameExists = false;
    public int resumeState;
    /**
     * Holds 1 after an OK command, 0 after cancel or back, and -1 while a message is open. State
     * 19 and state 27 read it.
     */
    public int popupResult;
    /**
     * Holds the menu row chosen in state 4, or -1 while none is chosen. showMessage and the forms
     * also reuse it as the state to enter after OK, and popupOption as the state after cancel.
     */
    public byte menuSelection;
    public byte popupOption;
    public Form form;
    public TextField nameField;
    public boolean optionFlag;
    public boolean markerFlag;
    public boolean toggleFlag;
    /**
     * Holds the id returned by the registration request. It is stored in prefs as four
     * little-endian bytes and sent with each leaderboard request.
     */
    public int userId;
    public String userName;

    public GameCanvas(BoidsMIDlet midlet, Display display) {
        super(midlet, display);
    }

    /**
     * run starts work only while the new thread is mainThread, so a second call replaces the
     * thread that drives the loop.
     */
    public synchronized void startGame() {
        mainThread = new Thread(this);
        mainThread.start();
    }

    /**
     * Clearing mainThread ends run's loop at its next check. During the quit state 11 it also
     * drops the images, strings and sprite tables.
     */
    public synchronized void stopGame() {
        mainThread = null;
        if (gameState == 11) {
            scrollImage = null;
            levelBuffer = null;
            currentImage = null;
            scrollGraphics = null;
            levelGraphics = null;
            assetNames = null;
            stringTable = null;
            tileImages = null;
            spriteFrames = null;
            images = null;
            spriteTypeData = null;
            sprites = null;
            globalState = null;
            currentSpriteData = null;
        }
    }

    public void run() {
        Thread running = Thread.currentThread();
        if (running == mainThread) {
            try {
                // The short pause, followed by repeated setCurrent calls, waits until the platform
                // has actually made the canvas the current screen.
                Thread.sleep(100L);
                while (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                // Despite its name, this accumulates milliseconds and carries the remainder below
                // 1000 from frame to frame.
                int elapsed_sec = 0;
                // The first frame assumes the minimum frame time of 80 ms.
                int dt_ms = 80;
                previousState = gameState;
                while (running == mainThread) {
                    Displayable d = display.getCurrent();
                    // The canvas counts as hidden when the current screen is none of the canvas,
                    // form or menu list, or when it is not shown. Either way the frame is skipped.
                    if (d != this && d != form && d != menuList || !d.isShown()) {
                        // the canvas is hidden: park the game and wait
                        if (gameState == 1) {
                            // Play is sent back to the menu state 4 and one frame is painted
                            // before parking.
                            nextState = 4;
                            flushFrame();
                        } else if (gameState != 2 && gameState != 3 && gameState != 5) {
                            if (gameState == 4 && levelBuffer != null) {
                                idleFrame(5);
                            }
                        } else {
                            cooldown = 200;
                        }
                        // Each hidden pass sleeps 500 ms at minimum priority and skips the frame
                        // timing, so playSeconds and cooldown do not advance while the canvas is
                        // hidden.
                        setThreadPriority(Thread.MIN_PRIORITY);
                        sleepMs(500L);
                        continue;
                    }
                    long time1 = System.currentTimeMillis();

                    switch (gameState) {
                        // State 0 loads the stage and the current level pack. On success
                        // resetLevel queues the fade into play, and on failure writeLevels has
                        // already opened an error message.
                        case 0: {
                            scrollImage = null;
                            levelBuffer = null;
                            collectGarbage();
                            loadStage(stageIndex);
                            if (writeLevels(levelNumber, 0)) {
                                resetLevel(true);
                            }
                            break;
                        }
                        // State 1 is live play: it moves sprites, updates the camera target and
                        // scroll, ages the HUD icons, then paints synchronously within the frame.
                        case 1: {
                            if (gameState != previousState) {
                                currentImage = null;
                                collectGarbage();
                                // Each entry into play shows the HUD alert images and numbers for
                                // five seconds.
                                alertTimer = 5000;
                            }
                            // updateSprites runs first so that centerCamera aims at the player's
                            // new position, and animateScroll then moves the view toward that
                            // target.
                            updateSprites(dt_ms);
                            centerCamera();
                            animateScroll(dt_ms);
                            // slotIcons holds five timed HUD icons. Each one counts down by the
                            // frame time and is removed once below zero.
                            for (short slot = 0; slot < 5; slot++) {
                                if (slotIcons[slot] != -1) {
                                    slotTimers[slot] -= dt_ms;
                                    if (slotTimers[slot] < 0) {
                                        removeFromSlots(slot);
                                    }
                                }
                            }
                            if (alertTimer > 0) {
                                alertTimer -= dt_ms;
                            }
                            repaint();
                            serviceRepaints();

                            // A quit request frees the level buffers and queues image 3 for 5000
                            // ms with transition type 2, the summary screen drawn by drawScreen,
                            // after which the game returns to the menu state 4.
                            if (quitRequested) {
                                scrollImage = null;
                                levelBuffer = null;
                                scrollGraphics = null;
                                levelGraphics = null;
                                collectGarbage();
                                if (assetNames == null) {
                                    assetNames = loadStrings(-1);
                                }
                                enqueueAction(3, 5000, 1, 2, 4, 0, -1, -1);
                                inGame = false;
                                quitRequested = false;
                            }
                            break;
                        }
                        // State 2 is the item screen. Its first frame frees the level buffers and
                        // loads image 4, which paint draws together with the item grid from
                        // paintHud.
                        case 2: {
                            if (gameState != previousState) {
                                scrollImage = null;
                                levelBuffer = null;
                                currentImage = null;
                                scrollGraphics = null;
                                levelGraphics = null;
                                collectGarbage();
                                currentImage = loadImage(4);
                            }
                            // move the item cursor and use or drop the selected item
                            int count = 0;
                            for (short i = 55; i <= 60; i++) {
                                if (globalState[i] != -1) {
                                    count++;
                                    if (cursorSlot == -1) {
                                        cursorSlot = i;
                                    }
                                }
                            }
                            if (cursorSlot != -1) {
                                // The grid has two columns, as paintHud lays it out, so LEFT and
                                // RIGHT move by one and UP and DOWN by two. From slot 0 with three
                                // items, UP gives -2, which wraps to -2 + 3 = 1.
                                short slot = (short) (cursorSlot - 55);
                                switch (keyAction) {
                                    case Canvas.UP: {
                                        slot -= 2;
                                        break;
                                    }
                                    case Canvas.LEFT: {
                                        slot--;
                                        break;
                                    }
                                    case Canvas.RIGHT: {
                                        slot++;
                                        break;
                                    }
                                    case Canvas.DOWN: {
                                        slot += 2;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Clearing the action makes one key press move the cursor once.
                                keyAction = -1;
                                if (slot < 0) {
                                    slot += count;
                                }
                                if (slot > 5) {
                                    slot -= count;
                                }
                                // A move that lands outside 0 to count - 1, or on an empty slot,
                                // is dropped and the cursor stays where it was.
                                if (inRange(slot, 0, count - 1) && globalState[55 + slot] != -1) {
                                    cursorSlot = (short) (55 + slot);
                                }
                                // FIRE uses the highlighted item; when tryAction accepts it and
                                // the sprite's field 42 is set, the game fades back into play. The
                                // '0' key drops the item with dequeueSprite and also returns to
                                // play.
                                if (pathRequested) {
                                    pathRequested = false;
                                    if (cursorSlot == -1) {
                                        nextState = 1;
                                    } else if (globalState[cursorSlot] != -1 && tryAction(globalState[cursorSlot], false)
                                            && sprites[globalState[cursorSlot]][42] != -1) {
                                        enqueueAction(-1, 1, 0, 3, 1, 0, -1, 0);
                                    }
                                } else if (actionPending) {
                                    actionPending = false;
                                    if (cursorSlot == -1) {
                                        enqueueAction(-1, 1, 0, 3, 1, 0, -1, 0);
                                    } else if (globalState[cursorSlot] != -1) {
                                        dequeueSprite(globalState[cursorSlot], false);
                                        enqueueAction(-1, 1, 0, 3, 1, 0, -1, 0);
                                    }
                                }
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        }
                        // State 3 shows image 5, and paint adds the bars and numbers from
                        // paintHud.
                        case 3: {
                            if (gameState != previousState) {
                                scrollImage = null;
                                levelBuffer = null;
                                currentImage = null;
                                scrollGraphics = null;
                                levelGraphics = null;
                                collectGarbage();
                                currentImage = loadImage(5);
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        }
                        // State 4 is the main menu. Its first frame frees the level images, builds
                        // the labels with buildMenu and shows them in a List.
                        case 4: {
                            if (previousState != gameState) {
                                scrollImage = null;
                                levelBuffer = null;
                                currentImage = null;
                                scrollGraphics = null;
                                levelGraphics = null;
                                collectGarbage();
                                // The Menu command can leave a transition before its queue ends.
                                // The queue is dropped so the next one starts, and one that still
                                // led to the loader (state 0) leaves no level to continue.
                                if (queueSize > 0 && progressPercent == 0) {
                                    inGame = false;
                                }
                                queueSize = 0;

                                if (assetNames == null) {
                                    assetNames = loadStrings(-1);
                                }

                                statusLabel = assetNames[37];
                                levelLabel = assetNames[26];

                                buildMenu();

                                if (menuList == null) {
                                    menuList = new List(assetNames[0], List.IMPLICIT, menuLabels, null);
                                } else {
                                    // An existing List is reused: changed labels are replaced,
                                    // missing ones appended, and extra rows deleted from the end
                                    // so the remaining indices stay valid.
                                    for (int i = 0; i < menuLabels.length; i++) {
                                        if (i < menuList.size()) {
                                            if (!menuLabels[i].equals(menuList.getString(i))) {
                                                menuList.set(i, menuLabels[i], null);
                                            }
                                        } else {
                                            menuList.append(menuLabels[i], null);
                                        }
                                    }
                                    for (int i = menuList.size() - 1; i >= menuLabels.length; i--) {
                                        menuList.delete(i);
                                    }
                                }

                                // The OK command that forms may have added is removed, and the
                                // select command is added; commandAction turns the select command
                                // into menuSelection.
                                menuList.removeCommand(commands[2]);
                                menuList.addCommand(commands[0]);
                                menuList.setCommandListener(this);

                                if (pendingSelection != -1) {
                                    menuList.setSelectedIndex(pendingSelection, true);
                                }

                                pendingSelection = -1;

                                display.setCurrent(menuList);
                                repaint();
                                // menuSelection stays -1 until commandAction stores the chosen
                                // row, which later frames then poll.
                                menuSelection = -1;
                                break;
                            }
                            if (menuSelection > -1) {
                                flushFrame();
                                // Each row's action byte from buildMenu is the state to enter.
                                nextState = menuActions[menuSelection];

                                if (previousState != 4) {
                                    if (display.getCurrent() != this) {
                                        display.setCurrent(this);
                                    }
                                    flushFrame();
                                    menuLabels = null;
                                    menuActions = null;
                                    menuList = null;
                                    collectGarbage();
                                    cooldown = 200;
                                }
                                // Starting a new game while a saved game exists first asks for
                                // confirmation: OK enters state 7 and cancel returns to the menu
                                // state 4.
                                if (nextState == 7) {
                                    if (savedGameExists) {
                                        showMessage(assetNames[2], assetNames[1], nextState, 4);
                                        break;
                                    }
                                    if (display.getCurrent() != this) {
                                        display.setCurrent(this);
                                    }
                                }
                                break;
                            }
                            // While waiting for a choice, the menu polls only every 250 ms on top
                            // of the frame time.
                            sleepMs(250L);
                            break;
                        }
                        // State 5 is the scrolling text panel; it only scrolls while no wipe is
                        // running.
                        case 5: {
                            if (transitionMode == 0) {
                                // Automatic scrolling steps one line each textDelay milliseconds
                                // and stops when the last line becomes visible, that is when
                                // scrollOffset2 reaches textLines.length - currentLine.
                                if (textDelay > 0 && scrollOffset2 < textLines.length - currentLine) {
                                    textTimer -= dt_ms;
                                    if (textTimer < 0) {
                                        scrollOffset2++;
                                        textTimer = textDelay;
                                    }
                                }
                                // A held UP or DOWN moves one line after the timer runs out, then
                                // turns automatic scrolling off. keyRepeated sets keyAction again,
                                // so a held key keeps stepping at 50 ms intervals.
                                if ((keyAction == Canvas.UP && scrollOffset2 > 0)
                                        || (keyAction == Canvas.DOWN && scrollOffset2 < textLines.length - currentLine)) {
                                    textTimer -= dt_ms;
                                    if (textTimer < 0) {
                                        if (keyAction == Canvas.UP) {
                                            scrollOffset2--;
                                        } else {
                                            scrollOffset2++;
                                        }
                                        textTimer = 50;
                                        textDelay = 0;
                                        keyAction = 0;
                                    }
                                }
                            }
                            repaint();
                            break;
                        }
                        // State 6 closes a popup: type 1 restarts play with a fade, and any other
                        // type is used directly as the next state.
                        case 6: {
                            if (popupKind == 1) {
                                resetLevel(true);
                                break;
                            }
                            nextState = popupKind;
                            break;
                        }
                        // State 7 starts a new game from pack 0 and stage 0. saveGame(3) deletes
                        // the old saved game, and startNewGame queues the loading screen that
                        // leads to state 0.
                        case 7: {
                            inGame = true;
                            quitRequested = false;
                            gameCompleted = false;
                            levelNumber = 0;
                            stageIndex = 0;
                            startNewGame();
                            saveGame(3);
                            break;
                        }
                        // State 8 runs once after setup. It reads prefs and the save state, counts
                        // the level packs, clears the HUD icons and sizes the cell grid before
                        // going to the menu.
                        case 8: {
                            loadPrefs();
                            usedSlots = 0;
                            spriteTypeData = null;
                            loadedStage = -1;
                            // packCount is the number of level packs in index 2. finishLevel
                            // ends the game once levelNumber reaches it.
                            packCount = countEntries(0);
                            textColor = -1;
                            for (int i = 0; i < 5; i++) {
                                slotIcons[i] = -1;
                            }
                            // With 8-pixel cells, a 128 x 160 screen gives 16 columns and 20 rows.
                            cellSize = 8;
                            screenCols = (short) (screenWidth >> 3);
                            screenRows = (short) (screenHeight >> 3);
                            nextState = 4;
                            currentSpriteData = null;
                            globalState = null;
                            // The Menu command has priority 1, which commandAction turns into
                            // state 4 from any screen using this canvas.
                            addCommand(commands[1]);
                            setCommandListener(this);
                            break;
                        }
                        // State 9 plays the queued actions. While a wipe is still running and FIRE
                        // was not pressed, it only repaints.
                        case 9: {
                            if (transitionMode != 0 && !pathRequested) {
                                repaint();
                                break;
                            }
                            // The entry ends when the wrapped field is set after wrapIndex counts
                            // transitionTimer down by dt_ms, or at once on a FIRE press.
                            transitionTimer = wrapIndex(transitionTimer, 1, 30000, -dt_ms);
                            if (pathRequested) {
                                wrapped = true;
                                pathRequested = false;
                            }
                            if (wrapped) {
                                if (wrapped) {
                                    transitionMode = 0;
                                    repaint();
                                    // Type 4 (credits) restarts the wipe and falls through to type
                                    // 7, which keeps currentImage; every other type drops the
                                    // image so the next entry loads its own.
                                    switch (transitionType) {
                                        case 4: {
                                            transitionMode = 1;
                                        }
                                        case 7: {
                                            repaintBackground = false;
                                            break;
                                        }
                                        default: {
                                            currentImage = null;
                                            collectGarbage();
                                            break;
                                        }
                                    }
                                    // drop the finished entry from the queue
                                    for (int i = 0; i < queueSize - 1; i++) {
                                        queueImage[i] = queueImage[i + 1];
                                        queueMode[i] = queueMode[i + 1];
                                        queueDuration[i] = queueDuration[i + 1];
                                        queueColor[i] = queueColor[i + 1];
                                        queueSound[i] = queueSound[i + 1];
                                        queueSoundMode[i] = queueSoundMode[i + 1];
                                    }
                                    queueSize--;
                                    // The next entry starts like the first one in enqueueAction:
                                    // its image, its duration, a sound now for sound mode 0 or 100
                                    // ms later for mode 2, and a new wipe.
                                    if (queueSize > 0) {
                                        currentImage = loadImage(queueImage[0]);
                                        transitionTimer = queueDuration[0];
                                        if (queueSound[0] != -1 && queueSoundMode[0] == 0) {
                                            playSound(queueSound[0], 9);
                                        }
                                        if (queueSound[0] != -1 && queueSoundMode[0] == 2) {
                                            playSoundLater(queueSound[0], 9, 100);
                                        }
                                        transitionMode = 1;
                                    }
                                }
                                // Once the queue is empty, the game enters the state held in
                                // progressPercent, which is the progress value of the last entry
                                // accepted by enqueueAction.
                                if (queueSize == 0) {
                                    transitionMode = 0;
                                    queueSize = 0;
                                    switch (transitionType) {
                                        case 2:
                                        case 6: {
                                            resumeState = gameState;
                                            break;
                                        }
                                        case 4: {
                                            transitionMode = 1;
                                        }
                                        case 7: {
                                            repaintBackground = false;
                                            break;
                                        }
                                        default: {
                                            currentImage = null;
                                            collectGarbage();
                                            break;
                                        }
                                    }
                                    nextState = progressPercent;
                                    transitionType = -1;
                                }
                                break;
                            }
                            repaint();
                            break;
                        }
                        // State 11 saves the preferences and asks the MIDlet to quit.
                        case 11: {
                            savePrefs();
                            midlet.quit();
                            break;
                        }
                        // State 12 continues a game. A game still in progress fades straight back
                        // into play; otherwise the saved record becomes the player state and state
                        // 0 reloads its stage and pack.
                        case 12: {
                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            flushFrame();

                            if (inGame && !gameCompleted) {
                                transitionMode = 1;
                                queueSize = 0;
                                resetLevel(true);
                                break;
                            }
                            inGame = true;
                            gameCompleted = false;
                            loadGame(false);
                            nextState = 0;
                            break;
                        }
                        // State 13 runs first. It measures the screen, queues image 1 for 1000 ms
                        // leading to state 8, and builds the commands.
                        case 13: {
                            cellSize = 8;
                            height = (short) getHeight();
                            screenWidth = (short) (getWidth() & ~7);
                            // Width and height are rounded to whole 8-pixel cells, and rounded up
                            // when more than half a cell is left over. A width of 133 gives 128
                            // with 5 left over, 5 > 4, so screenWidth becomes 136; a width of 130
                            // stays at 128. The height field keeps the exact canvas height.
                            if (getWidth() - screenWidth > cellSize >> 1) {
                                screenWidth += cellSize;
                            }
                            screenHeight = (short) (height & ~7);
                            if (getHeight() - screenHeight > cellSize >> 1) {
                                screenHeight += cellSize;
                            }
                            enqueueAction(1, 1000, 1, 6, 8, 0, -1, 0);
                            // The commands take their labels from these strings, so the strings
                            // must be loaded before the array below is built.
                            assetNames = loadStrings(-1);
                            commands = new Command[]{
                                List.SELECT_COMMAND,
                                new Command(assetNames[64], Command.SCREEN, 1),
                                new Command(assetNames[66], Command.OK, 2),
                                new Command(assetNames[67], Command.CANCEL, 3),
                                new Command(assetNames[71], Command.SCREEN, 4),
                                new Command(assetNames[72], Command.SCREEN, 5),
                                new Command(assetNames[68], Command.BACK, 6),
                                new Command(assetNames[68], Command.SCREEN, 7),
                                new Command(assetNames[60], Command.EXIT, 8)
                            };
                            break;
                        }
                        // State 14 shows the leaderboard. Without a user name it first goes to the
                        // registration state 27; otherwise its first frame only breaks, and the
                        // request is sent on the next frame.
                        case 14: {
                            if (gameState != previousState) {
                                if (userName == null) {
                                    nextState = 27;
                                }
                                break;
                            }
                            // Each chosen byte of the saved record is written as two lowercase hex
                            // digits: 5 becomes "05", and -1 becomes "0ff" cut to "ff".
                            byte[] data = readGameRecord(true);
                            int[] p = new int[]{0, 7, 8, 9, 10, 93, 94, 99, 100, 101, 102, 109, 110};
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < p.length; i++) {
                                String s = "0" + Integer.toHexString(data[p[i]] & 0xff);
                                sb.append(s.substring(s.length() - 2));
                            }
                            String postData = "?b=" + userId + "," + assetNames[34] + ",," + playSeconds
                                    + ",," + encodeName(System.getProperty("microedition.platform")) + ","
                                    + midlet.getAppProperty("MIDlet-Version") + ",," + sb.toString();
                            try {
                                // A waiting form stays on screen while queueFetch blocks this
                                // thread, and afterwards the previous screen is restored.
                                form = new Form(assetNames[8]);
                                form.append(assetNames[37]);
                                Displayable displayable = display.getCurrent();
                                display.setCurrent(form);
                                String result = queueFetch(postData, -1L, true);
                                display.setCurrent(displayable);

                                // Replies starting with "~" or "!" are errors, and the text after
                                // their first '|' is shown in a message.
                                if (!result.startsWith("~") && !result.startsWith("!")) {
                                    // reply: |own rank|own score|then five name|score pairs
                                    int index = 0;
                                    int count = 0;
                                    String field = "";
                                    // The reply is read as fields separated by '|': after the
                                    // first '|' come the player's rank and score, then five name
                                    // and score pairs. "x|3|120|..." gives rank 3 and score 120.
                                    index = result.indexOf("|", index) + 1;
                                    field = result.substring(index, index = result.indexOf("|", index));

                                    String[] name = new String[5];
                                    int[] score = new int[5];

                                    int ownRank = Integer.parseInt(field);

                                    index++;
                                    int pos = result.indexOf("|", index);
                                    field = result.substring(index, pos);

                                    int ownScore = Integer.parseInt(field);
                                    index = pos + 1;
                                    for (int i = 0; i < 5; i++) {
                                        pos = result.indexOf("|", index);
                                        name[i] = result.substring(index, pos);
                                        index = pos + 1;
                                        pos = result.indexOf("|", index);
                                        field = result.substring(index, pos);
                                        try {
                                            // A score that is not a number is stored as -1 instead
                                            // of stopping the parse.
                                            score[i] = Integer.parseInt(field);
                                        } catch (Exception e) {
                                            score[i] = -1;
                                        }
                                        index = pos + 1;
                                    }
                                    // Both the OK and the back commands pass through states 18 and
                                    // 19 and return to the menu state 4.
                                    form = new Form(assetNames[63]);
                                    form.append(new StringItem(assetNames[11], null));

                                    form.append(new StringItem(assetNames[12] + " " + ownRank + ", " + assetNames[14] + " " + ownScore, userName));
                                    form.append(new StringItem(assetNames[10], null));

                                    for (int i = 0; i <= 4; i++) {
                                        form.append(new StringItem(assetNames[12] + " " + (i + 1) + ", " + assetNames[14] + " " + score[i], name[i]));
                                    }

                                    form.setCommandListener(this);
                                    form.addCommand(commands[2]);
                                    form.addCommand(commands[6]);
                                    display.setCurrent(form);

                                    popupOption = 4;
                                    menuSelection = 4;
                                    nextState = 18;
                                    break;
                                }
                                int index = result.indexOf("|", 0);
                                showMessage(assetNames[2], result.substring(index + 1, result.length()), 4, -1);
                                break;
                            } catch (Exception e) {
                                // On a failed request, OK retries state 14 and cancel returns to
                                // the menu state 4.
                                showMessage(assetNames[2], assetNames[35], 14, 4);
                                break;
                            }
                        }
                        // State 15 opens a popup on image 0 with strings 15 to 17. Its type is 4,
                        // so closing it with FIRE returns to the menu.
                        case 15: {
                            if (gameState != previousState) {
                                showPopup(10, 10, 10, 16, 0, assetNames[16], assetNames[15], assetNames[17], 0, 4, null, -1);
                            }
                            break;
                        }
                        // State 17 shows the credits two lines per queued action. Each action
                        // lasts 3000 ms and returns to state 17, which advances creditIndex.
                        case 17: {
                            // Returning from state 9 is not a first entry, so the text is wrapped
                            // only once.
                            if (gameState != previousState && previousState != 9) {
                                textWidth = screenWidth - 20;
                                textX = 10;
                                textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                                textColor = 0;
                                String credits = assetNames[30];
                                int pos = credits.indexOf(":v:");
                                // The credits string is split at '|', with the MIDlet version
                                // inserted in place of ":v:".
                                textLines = wrapText(credits.substring(0, pos)
                                        + midlet.getAppProperty("MIDlet-Version")
                                        + credits.substring(pos + 3, credits.length()), '|', textWidth, textFont);
                                creditIndex = -2;
                                queueSize = 0;
                            }
                            if (textLines.length > creditIndex + 3) {
                                creditIndex += 2;
                                enqueueAction(0, 3000, 1, 4, 17, 0, -1, 0);
                                break;
                            }
                            nextState = 4;
                            break;
                        }
                        // State 18 waits while a form is shown; commandAction moves the game to
                        // state 19.
                        case 18: {
                            if (choiceActive) {
                                // While choiceActive is set, moving the choice group in form item
                                // 2 from index 0 to 1 enters state 20.
                                if (((ChoiceGroup) form.get(2)).getSelectedIndex() == 1 && choiceValue == 0) {
                                    nextState = 20;
                                }
                                choiceValue = (byte) ((ChoiceGroup) form.get(2)).getSelectedIndex();
                            }
                            sleepMs(250L);
                            break;
                        }
                        // State 19 closes a message or form: OK leads to the state saved in
                        // menuSelection, and cancel or back leads to popupOption.
                        case 19: {
                            nextState = popupResult == 1 ? menuSelection : popupOption;

                            if (display.getCurrent() != this) {
                                display.setCurrent(this);
                            }
                            flushFrame();

                            if (choicePopupActive) {
                                form = null;
                                menuList = null;
                            }

                            choiceActive = false;

                            collectGarbage();

                            if (gameState == 1) {
                                resetLevel(true);
                            }
                            break;
                        }
                        // State 27 registers a user name. On a first entry, or without a text
                        // field, it either goes straight to the leaderboard for a known user or
                        // opens the name form.
                        case 27: {
                            if (gameState != previousState && previousState != 19 || nameField == null) {
                                if (userName != null && userId != -1) {
                                    nextState = 14;
                                    break;
                                }
                                form = new Form(assetNames[3]);
                                nameField = new TextField(assetNames[4], userName, 10, TextField.ANY);
                                form.append(nameField);

                                form.setCommandListener(this);
                                form.addCommand(commands[2]);
                                form.addCommand(commands[6]);

                                // Both OK and back return here through states 18 and 19, and
                                // popupResult then tells them apart.
                                menuSelection = 27;
                                popupOption = 27;
                                nextState = 18;
                                display.setCurrent(form);
                                break;
                            }
                            // The field is cleared so that the next entry into state 27 builds a
                            // new form.
                            String name = nameField.getString().trim();
                            nameField = null;
                            if (popupResult == 0) {
                                nextState = 4;
                                nameField = null;
                                break;
                            }
                            // Rejected names show a message whose OK leads back to this form.
                            if (!isValidName(name)) {
                                showMessage(assetNames[2], assetNames[5], 27, 4);
                                break;
                            }
                            try {
                                form = new Form(assetNames[7]);
                                form.append(assetNames[37]);
                                Displayable displayable = display.getCurrent();
                                display.setCurrent(form);
                                // The registration request carries the encoded name, a fixed
                                // number, the encoded platform and the MIDlet version, and the
                                // reply is parsed as the new user id.
                                String result = queueFetch("?a=" + encodeName(name)
                                        + "," + 34
                                        + "," + encodeName(System.getProperty("microedition.platform"))
                                        + "," + midlet.getAppProperty("MIDlet-Version"),
                                        -1L, true);
                                display.setCurrent(displayable);

                                if (!result.startsWith("~") && !result.startsWith("!")) {
                                    userId = Integer.parseInt(result);
                                    userName = name;
                                    savePrefs();
                                    nextState = 14;
                                    break;
                                }
                                int index = result.indexOf("|", 0);
                                showMessage(assetNames[2], result.substring(index + 1, result.length()), 27, 4);
                                break;
                            } catch (Exception e) {
                                showMessage(assetNames[2], assetNames[35], 27, 4);
                                break;
                            }
                        }
                        // An unknown state falls back to the state of the previous frame.
                        default: {
                            nextState = previousState;
                            break;
                        }
                    }

                    // previousState takes the state that has just run before nextState is applied,
                    // so the next frame sees the change and runs its setup.
                    previousState = gameState;

                    if (nextState != -1) {
                        gameState = nextState;
                        nextState = -1;
                    }

                    // Garbage collection is requested only when the frame finished in under 80 ms,
                    // so it uses spare time.
                    if ((int) (System.currentTimeMillis() - time1) < 80) {
                        System.gc();
                    }

                    int delay = (int) (System.currentTimeMillis() - time1);

                    // keep a frame at 80 ms at least
                    if (delay < 80) {
                        sleepMs(80 - delay);
                    } else {
                        sleepMs(10L);
                    }
                    dt_ms = Math.max(80, delay);
                    if (cooldown > 0) {
                        cooldown -= dt_ms;
                    }
                    // count play seconds
                    elapsed_sec += dt_ms;
                    // At 80 ms per frame, the 13th frame reaches 1040, adds one second and carries
                    // 40.
                    if (elapsed_sec >= 1000) {
                        elapsed_sec -= 1000;
                        playSeconds++;
                    }
                }
            } catch (Exception e) {
                // The exception ends the loop and the thread with it.
                showError(e, "run");
            }

            // Any exception ends the loop and the thread, and is shown in a form.
            if (gameState == 1) {
                nextState = 4;
            }
        }
    }

    /**
     * Extends the base test: a sprite tied to a level (field 2 not -1) is also treated as empty
     * when it belongs to another level slot or lies outside the view. Fields 3 and 4 hold doubled
     * coordinates, so >> 1 turns them into pixels before the comparison with the field 9 and 10
     * extents.
     */
    public boolean isSpriteEmpty(int i) {
        if (super.isSpriteEmpty(i)) {
            return true;
        }
        if (sprites[i][2] != -1) {
            if (sprites[i][2] != levelSlot) {
                return true;
            }
            if ((sprites[i][3] >> 1) + sprites[i][9] < viewX
                    || (sprites[i][3] >> 1) - sprites[i][9] > viewX + screenWidth
                    || (sprites[i][4] >> 1) + sprites[i][10] < viewY
                    || (sprites[i][4] >> 1) - sprites[i][10] > viewY + height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the packs in index 2. Each pack takes its header entry, whose first byte is the level
     * count, plus that many level entries plus one script entry, so a header byte of 3 puts the
     * next pack 5 entries further on.
     */
    public int countEntries(int file) {
        openIndex(2);
        int entryCount = getEntryCount(2);
        int count = 0;
        for (int i = 0; i < entryCount; i += (readIndexedEntry(2, i, file)[0] & 0xff) + 2) {
            count++;
        }
        return count;
    }

    /**
     * Loads level pack pack from index 2 and returns false after showing a message when an entry
     * is missing or the record store fails.
     */
    public boolean writeLevels(int pack, int file) {
        try {
            short[] restore = new short[0];
            spriteCount = 0;
            // The type lists go with the sprites; only a kept player is listed again.
            typeIds = new short[5];
            typeSpriteLists = new byte[5][];
            // Moving on to a later pack keeps the player (sprite 0) and its carried items, and
            // everything else is cleared. The first pack, or a missing player, starts with a fresh
            // player sprite of type 266, whose index goes into variables[254].
            if (globalState != null && (pack != 0 || file != 0)) {
                // keep the carried items
                spriteCount++;
                restore = new short[6];
                for (int i = 55; i <= 60; i++) {
                    restore[i - 55] = globalState[i];
                    globalState[i] = -1;
                }
                for (int i = 1; i < sprites.length; i++) {
                    sprites[i] = null;
                }
                registerSpriteType(playerSprite);
            } else {
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = null;
                }
                // A fresh player of type 266 becomes globalState, and its sprite index is
                // published in variables[254].
                globalState = sprites[playerSprite = allocSprite(266, 0, 0, 0)];
                variables[254] = playerSprite;
            }
            collectGarbage();

            int offset = 0;
            // While loading, the state is set to 9 with transition type 8, so each repaint draws
            // the level label and progress bar. The saved state is restored before returning true.
            byte savedState = gameState;
            gameState = 9;
            transitionType = 8;

            openIndex(2);
            // Skips earlier packs by their sizes, in the same way as countEntries.
            for (int i = 0; i < pack; i++) {
                offset += (readIndexedEntry(2, offset, file)[0] & 0xff) + 2;
            }
            progressPercent = 80;
            repaint();
            serviceRepaints();
            // read levels header
            levelOffset = offset;
            byte[] data = readIndexedEntry(2, offset, file);
            if (data == null) {
                if (assetNames == null) {
                    assetNames = loadStrings(-1);
                }
                showMessage(assetNames[22], assetNames[23], 4, -1);
                return false;
            }
            levelCount = data[0];
            // copy the levels into the record store
            try {
                // Deleting and recreating a non-empty store makes the new records start at id 1
                // again, which loadLevel relies on when it reads index + 1.
                RecordStore recs = RecordStore.openRecordStore("level", true);
                if (recs.getNumRecords() > 0) {
                    closeStore(recs);
                    RecordStore.deleteRecordStore("level");
                    recs = RecordStore.openRecordStore("level", true);
                }
                for (int k = 1; k <= levelCount; k++) {
                    data = readIndexedEntry(2, levelOffset + k, file);
                    recs.addRecord(data, 0, data.length);
                    collectGarbage();
                    // With 4 levels, k = 1 gives 80 + 4 / 10 = 80 and k = 4 gives 80 + 16 / 10 =
                    // 81.
                    progressPercent = (byte) (80 + levelCount * k / 10);
                    repaint();
                    serviceRepaints();
                }
                closeStore(recs);
            } catch (Exception e) {
                if (assetNames == null) {
                    assetNames = loadStrings(-1);
                }
                showMessage(assetNames[24], assetNames[25], 4, -1);
                return false;
            }
            // run the level pack script
            data = readIndexedEntry(2, levelOffset + levelCount + 1, file);
            openIndex(3);
            runScriptAt(data, 0);
            closeIndex();
            progressPercent = 100;
            repaint();
            serviceRepaints();
            collectGarbage();
            int count = 0;
            // restore holds item type ids, as finishLevel left them; each non-empty one becomes a
            // new sprite, packed from slot 55 onward, so restored types [5, -1, 9] fill slots 55
            // and 56.
            for (int i = 0; i < restore.length; i++) {
                if (restore[i] != -1) {
                    globalState[count++ + 55] = allocSprite(restore[i], -1, 0, 0);
                }
            }
            if (levelCount > 0) {
                // Clearing the saved position makes level 0 use the start position from its
                // header.
                savedPosition[0] = -1;
                loadLevel(0);
            }
            gameState = savedState;
            return true;
        } catch (Exception e) {
            if (assetNames == null) {
                assetNames = loadStrings(-1);
            }
            showMessage(assetNames[22], assetNames[23], 4, -1);
            return false;
        }
    }

    /**
     * Queues the loading screen (transition type 1) for 1000 ms, after which the game enters state
     * 0, which loads pack levelNumber.
     */
    public void startNewGame() {
        enqueueAction(0, 1000, 1, 1, 0, -1, -1, 0);
    }

    /**
     * Indexes outside 0 to levelCount - 1 are ignored.
     */
    public void loadLevel(int index) {
        if (index >= 0 && index < levelCount) {
            levelData = null;
            scrollImage = null;
            levelBuffer = null;
            collectGarbage();
            try {
                RecordStore recs = RecordStore.openRecordStore("level", true);
                levelData = recs.getRecord(index + 1);
                closeStore(recs);
            } catch (Exception e) {
            }
            int offset = 0;
            // The header holds four little-endian 16-bit values: columns, rows and the start x and
            // y. Bytes 40 and 0 give 40.
            mapCols = (short) ((levelData[offset++] & 0xff) + ((levelData[offset++] & 0xff) << 8));
            tileRows = (short) ((levelData[offset++] & 0xff) + ((levelData[offset++] & 0xff) << 8));
            short x = (short) ((levelData[offset++] & 0xff) + ((levelData[offset++] & 0xff) << 8));
            short y = (short) ((levelData[offset++] & 0xff) + ((levelData[offset++] & 0xff) << 8));
            // mapWidth and mapHeight hold the map size in pixels: 32 cells give 256. The view
            // is shrunk to the map, so a map smaller than the screen is shown whole and centered
            // by animateScroll.
            mapWidth = (short) (mapCols << 3);
            mapHeight = (short) (tileRows << 3);
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            if (viewWidth > mapWidth) {
                viewWidth = mapWidth;
            }
            if (viewHeight > mapHeight) {
                viewHeight = mapHeight;
            }
            halfViewWidth = (short) (viewWidth >> 1);
            halfViewHeight = (short) (viewHeight >> 1);
            viewTileCols = (short) (viewWidth >> 3);
            viewTileRows = (short) (viewHeight >> 3);
            needsRebuild = true;
            // place the player from the header or from the saved position
            if (index == 0 && savedPosition[0] != -1) {
                // Returning to level 0 puts the player back at the position kept when it left. Any
                // other load stores playerSnapshot for that return.
                globalState[3] = savedPosition[0];
                globalState[4] = savedPosition[1];
            } else {
                savedPosition[0] = playerSnapshot[0];
                savedPosition[1] = playerSnapshot[1];
                globalState[3] = x;
                globalState[4] = y;
            }
            // Field 2 of the player and variables[253] hold the current level slot. isSpriteEmpty
            // hides sprites whose field 2 differs.
            levelSlot = (byte) index;
            globalState[2] = levelSlot;
            variables[253] = levelSlot;
            centerCamera();
            // The view jumps to its target at once instead of scrolling there.
            viewX = targetX;
            viewY = targetY;
            // needsRebuild makes the next animateScroll redraw the whole buffer and reset these
            // anchors.
            scrollAnchorX = viewX - cellSize;
            scrollAnchorY = viewY - cellSize;
            // Invalidates the tile cache because levelData has just been replaced.
            cachedTileIndex = -32768;
            cachedTile = -1;
            // Queues the fade back into play behind any actions already waiting.
            resetLevel(false);
        }
    }

    /**
     * Ends the current pack. Each carried item is turned into its type id, and those whose field
     * 40 is -1 are dropped, so writeLevels can re-create them for the next pack.
     */
    public void finishLevel() {
        try {
            for (int i = 55; i <= 60; i++) {
                if (globalState[i] != -1 && sprites[globalState[i]] != null && sprites[globalState[i]][40] != -1) {
                    globalState[i] = sprites[globalState[i]][0];
                } else {
                    globalState[i] = -1;
                }
            }
            collectGarbage();
        } catch (Exception e) {
        }
        // Before the last pack, progress is saved with mode 0 and the next pack loads. After it,
        // saveGame(2) marks the game completed, and image 2 is shown for 5000 ms with the type 0
        // summary before the menu.
        if (++levelNumber < packCount) {
            saveGame(0);
            startNewGame();
        } else {
            inGame = false;
            saveGame(2);
            scrollImage = null;
            levelBuffer = null;
            scrollGraphics = null;
            levelGraphics = null;
            collectGarbage();
            if (assetNames == null) {
                assetNames = loadStrings(-1);
            }
            enqueueAction(2, 5000, 1, 0, 4, 0, -1, 0);
        }
    }

    /**
     * Returns the signed tile byte for map cell index, or -1 outside the level data. Index 0 reads
     * byte 8, just past the header.
     */
    public int getTileValue(int index) {
        // the first 8 bytes of the level are its header
        index += 8;
        if (index == cachedTileIndex) {
            return cachedTile;
        }
        if (index >= 0 && index < levelData.length) {
            cachedTileIndex = index;
            return cachedTile = levelData[index];
        }
        return -1;
    }

    /**
     * Returns a collision code for the current sprite at doubled coordinates x, y: 131 outside the
     * map, 132 when it would overlap another sprite whose field 23 is 0, 130 for types 1 and 8
     * leaving the view, or a probeDirection result; otherwise the base class decides.
     */
    public int getTileFlags(int x, int y) {
        // Field 9 = 16 gives w = 8, qw = 4 and ew = 2; the map and view checks use the centre cx,
        // cy plus or minus these quarter extents.
        int w = currentSpriteData[9] >> 1;
        int h = currentSpriteData[10] >> 1;
        int cx = x >> 1;
        int cy = y >> 1;
        int qw = w >> 1;
        int qh = h >> 1;
        int ew = w >> 2;
        int eh = h >> 2;
        if (cx - ew >= 0 && cx + ew <= mapWidth && cy - eh >= 0 && cy + eh <= mapHeight) {
            for (int i = 0; i < visibleSprites.length; i++) {
                short index = visibleSprites[i];
                short[] sprite = sprites[index];
                // The moving sprite itself and the sprite named in its field 21 never block it.
                if (index != currentSprite && index != currentSpriteData[21]
                        && sprite != null
                        && sprite[23] == 0
                        && boxesOverlap(x, y, qw, qh, sprite[3], sprite[4], sprite[9] >> 1, sprite[10] >> 1)) {
                    return 132;
                }
            }
            short dir = pickDirection(currentSprite, x, y, false);
            switch (currentSpriteData[1]) {
                case 1:
                case 8: {
                    // these may not leave the visible area
                    if (cx - ew - viewX >= 0 && cx + ew - viewX <= viewWidth && cy - eh - viewY >= 0
                            && cy + eh - viewY <= viewHeight) {
                        // Types 1 and 8 test only flag code 2 for the 0x80 bit. A free move of the
                        // type 266 sprite also records its position in playerPos.
                        int test = probeDirection(cx, cy, 2, 2, dir);
                        if (test == 0) {
                            if (currentSpriteData[0] == 266) {
                                playerPos[0] = x;
                                playerPos[1] = y;
                            }
                            break;
                        }
                        return test;
                    }
                    return 130;
                }
                default: {
                    // Other types test codes 1 and 2.
                    int test = probeDirection(cx, cy, 1, 2, dir);
                    if (test != 0) {
                        return test;
                    }
                    break;
                }
            }
            return super.getTileFlags(x, y);
        }
        return 131;
    }

    /**
     * Tests the cells next to a pixel point in one of eight directions. Even directions test one
     * side: 0 and 4 a row of cells, 2 and 6 a column. Odd directions combine their two neighbours
     * and return the higher code. A flag inside minFlag..maxFlag comes back with bit 7 set, any
     * other nonzero flag as is, and 0 means free.
     */
    public int probeDirection(int qx, int qy, int minFlag, int maxFlag, int direction) {
        // With 8-pixel cells, w and h are both 7.
        int w = cellSize - 1;
        int h = cellSize - 1;
        switch (direction) {
            case 0:
            case 4: {
                // The row is (qy + 2) >> 3 for direction 0 and (qy + 4) >> 3 for direction 4, so
                // qy = 21 gives row 2 and row 3. Columns run from (qx - 1) >> 3 to (qx + 1) >> 3,
                // all clamped to the map.
                int row = qy + ((direction == 0 ? 4 : h + 2) >> 1) >> 3;
                if (row < 0) {
                    row = 0;
                } else if (row >= tileRows) {
                    row = tileRows - 1;
                }
                int colStart = qx - 1 >> 3;
                if (colStart < 0) {
                    colStart = 0;
                } else if (colStart >= mapCols) {
                    colStart = mapCols - 1;
                }
                int colEnd = qx + 1 >> 3;
                if (colEnd < 0) {
                    colEnd = 0;
                } else if (colEnd >= mapCols) {
                    colEnd = mapCols - 1;
                }
                int offset = colStart + mapCols * row;
                int tile = 0;
                int col = colStart;
                while (col <= colEnd) {
                    tile = getTileFlag(offset);
                    if (inRange(tile, minFlag, maxFlag)) {
                        return tile | 0x80;
                    }
                    col++;
                    offset++;
                }
                // After the loop, only the last cell's flag is returned when no cell was in range.
                if (tile != 0) {
                    return tile;
                }
                break;
            }
            case 1:
                return Math.max(probeDirection(qx, qy, minFlag, maxFlag, 2), probeDirection(qx, qy, minFlag, maxFlag, 0));
            case 2:
            case 6: {
                // Direction 2 looks at qx + 4 and direction 6 at qx - 5 (the shift rounds down),
                // so qx = 20 gives column 3 or column 1.
                int col = qx + ((direction == 6 ? -w - 2 : w + 2) >> 1) >> 3;
                if (col < 0) {
                    col = 0;
                } else if (col >= mapCols) {
                    col = mapCols - 1;
                }
                // With h = 7, both row bounds reduce to (qy + 2) >> 3, so a single cell is tested.
                int rowStart = qy + 2 >> 3;
                if (rowStart < 0) {
                    rowStart = 0;
                } else if (rowStart >= tileRows) {
                    rowStart = tileRows - 1;
                }
                int rowEnd = qy + (h >> 1) - 1 >> 3;
                if (rowEnd < 0) {
                    rowEnd = 0;
                } else if (rowEnd >= tileRows) {
                    rowEnd = tileRows - 1;
                }
                int offset = col + mapCols * rowStart;
                int tile = 0;
                int row = rowStart;
                while (row <= rowEnd) {
                    tile = getTileFlag(offset);
                    if (inRange(tile, minFlag, maxFlag)) {
                        return tile | 0x80;
                    }
                    row++;
                    offset += mapCols;
                }
                if (tile != 0) {
                    return tile;
                }
                break;
            }
            case 3:
                return Math.max(probeDirection(qx, qy, minFlag, maxFlag, 2), probeDirection(qx, qy, minFlag, maxFlag, 4));
            case 5:
                return Math.max(probeDirection(qx, qy, minFlag, maxFlag, 6), probeDirection(qx, qy, minFlag, maxFlag, 4));
            case 7:
                return Math.max(probeDirection(qx, qy, minFlag, maxFlag, 6), probeDirection(qx, qy, minFlag, maxFlag, 0));
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns 2 when bit 7 of the tile's attribute is clear, 1 when bit 7 is set and any low bit
     * is set, and 0 for exactly 0x80.
     */
    public int getTileFlag(int index) {
        int idx = getTileValue(index);
        byte tile = tileAttributes[idx];
        if ((tile & 0x80) == 0) {
            return 2;
        }
        if ((tile & 0x7f) > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Gives the low seven attribute bits of the tile at cell index.
     */
    public int getMoveCost(int index) {
        return tileAttributes[getTileValue(index)] & 0x7f;
    }

    /**
     * Loads a stage's map tables, HUD images, sprite types, animations, strings, images, tiles,
     * then runs its script. Each step repaints a loading screen showing 0, 5, 10, up to 55, 65 and
     * 75 percent.
     */
    public void loadStage(int file) {
        if (loadedStage != file) {
            // stageIndex, not file, is recorded as the loaded stage.
            loadedStage = stageIndex;
            byte savedState = gameState;
            gameState = 9;
            transitionType = 8;
            progressPercent = 0;
            repaint();
            serviceRepaints();
            spriteFrames = loadMap(file);
            progressPercent = 5;
            repaint();
            serviceRepaints();
            loadHud();
            progressPercent = 10;
            repaint();
            serviceRepaints();
            loadSpriteData(file);
            loadAnimations(file);
            stringTable = loadStrings(stageIndex);
            images = loadImages(file, 10, 55);
            loadTiles(stageIndex);
            progressPercent = 65;
            repaint();
            serviceRepaints();
            runScript(readIndexedEntry(8, 0, file));
            progressPercent = 75;
            repaint();
            serviceRepaints();
            if (file == 0) {
                closeIndex();
            }
            gameState = savedState;
        }
    }

    /**
     * Reads every entry of index 5 as an image, leaving empty entries null. Every tenth entry
     * updates the bar: with 40 entries, i = 20 gives 10 + 45 * 20 / 40 = 32.
     */
    public Image[] loadImages(int file, int startPercent, int endPercent) {
        int offset = 0;
        openIndex(5);
        int entryCount = getEntryCount(5);
        Image[] source = new Image[entryCount];
        for (int i = 0; i < entryCount; i++) {
            byte[] data = readIndexedEntry(5, offset + i, file);
            if (data.length > 0) {
                source[i] = createImage(data);
            }
            if (i % 10 == 0) {
                progressPercent = (byte) (startPercent + (endPercent - startPercent) * i / entryCount);
                repaint();
                serviceRepaints();
            }
        }
        closeIndex();
        return source;
    }

    /**
     * Converts each entry of index 3 into little-endian shorts; an odd trailing byte is dropped.
     */
    public void loadSpriteData(int file) {
        openIndex(3);
        int entryCount = getEntryCount(3);
        spriteTypeData = new short[entryCount][];
        for (int i = 0; i < entryCount; i++) {
            byte[] data = readIndexedEntry(3, i, file);
            int limit = 0;
            // bytes to shorts
            short[] values = new short[data.length >> 1];
            for (int k = 0; k < values.length; k++) {
                values[k] = (short) ((data[limit++] & 0xff) + ((data[limit++] & 0xff) << 8));
            }
            spriteTypeData[i] = values;
        }
        closeIndex();
    }

    /**
     * Builds four levels of nested tables from entry 0: a count byte at each level, and at the
     * deepest level a length byte followed by that many data bytes.
     */
    public byte[][][][] loadMap(int file) {
        byte[] data = readIndexedEntry(0, 0, file);
        int offset = 0;
        byte size = data[offset++];
        byte[][][][] tables = new byte[size][][][];
        for (int f = 0; f < size; f++) {
            byte y = data[offset++];
            tables[f] = new byte[y][][];
            for (int d = 0; d < y; d++) {
                byte k = data[offset++];
                tables[f][d] = new byte[k][];
                for (int i = 0; i < k; i++) {
                    byte tlength = data[offset++];
                    tables[f][d][i] = new byte[tlength];
                    System.arraycopy(data, offset, tables[f][d][i], 0, tlength);
                    offset += tlength;
                }
            }
        }
        return tables;
    }

    /**
     * Returns false when the tile sheet cannot be created, leaving the tile images and attributes
     * unchanged.
     */
    public boolean loadTiles(int file) {
        Image image;
        try {
            image = createImage(readIndexedEntry(7, 0, file));
        } catch (Exception e) {
            return false;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        tilesPerRow = w >> 3;
        tileImages = new Image[h >> 3];
        int yoffset = 0;
        // cut the tile sheet into rows of one cell height
        for (int i = 0; i < tileImages.length; i++) {
            Image temp = Image.createImage(w, cellSize);
            temp.getGraphics().drawImage(image, 0, -yoffset, drawAnchor);
            tileImages[i] = temp;
            yoffset += cellSize;
        }
        tileAttributes = readIndexedEntry(7, 1, file);
        return true;
    }

    /**
     * HUD images always come from file 0: entries 0 and 1 are the alert corners, 3 the health bar
     * and 5 the digit strip.
     */
    public void loadHud() {
        openIndex(1);
        hudImages = new Image[getEntryCount(1)];
        for (int i = 0; i < hudImages.length; i++) {
            hudImages[i] = createImage(readIndexedEntry(1, i, 0));
        }
        closeIndex();
    }

    public void loadAnimations(int file) {
        openIndex(4);
        frameData = new byte[getEntryCount(4)][];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = readIndexedEntry(4, i, file);
        }
        closeIndex();
    }

    /**
     * File -1 reads the bundled resource, turning each byte into one char; other files read entry
     * 0 of index 6.
     */
    public String[] loadStrings(int file) {
        byte[] data;
        if (file == -1) {
            StringBuffer buffer = new StringBuffer();
            try {
                InputStream in = getClass().getResourceAsStream("/SystemText.bin");
                int read;
                while ((read = in.read()) != -1) {
                    buffer.append((char) read);
                }
                in.close();
            } catch (Exception e) {
            }
            data = buffer.toString().getBytes();
        } else {
            data = readIndexedEntry(6, 0, file);
        }
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\r' || i == data.length - 1) {
                count++;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        int index = 0;
        // lines end with CR LF
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\r' || i == data.length - 1) {
                // The byte after each CR is skipped as its LF, and the next line starts after it.
                lines[index++] = unescapeUnicode(new String(data, start, i - start));
                i++;
                start = i + 1;
            }
        }
        return lines;
    }

    public String unescapeUnicode(String source) {
        char[] buffer = new char[source.length()];
        int index = 0;
        for (int i = 0; i < source.length(); i++) {
            if (i < source.length() - 1
                    && source.charAt(i) == '\\'
                    && source.charAt(i + 1) == 'u') {
                buffer[index++] = (char) Integer.parseInt(source.substring(i + 2, i + 6), 16);
                i += 5;
            } else {
                buffer[index++] = source.charAt(i);
            }
        }
        return new String(buffer, 0, index);
    }

    /**
     * x and y centre currentImage on the screen: a 100-pixel image on a 128-pixel screen gets x =
     * 14.
     */
    public void paint(Graphics drawer) {
        int x = 0;
        int y = 0;
        if (currentImage != null) {
            x = screenWidth - currentImage.getWidth() >> 1;
            y = height - currentImage.getHeight() >> 1;
        }

        switch (gameState) {
            case 1: {
                // The first paint after entering play clears the whole screen to black.
                if (previousState != gameState) {
                    repaintBackground = true;
                }
                if (repaintBackground) {
                    drawer.setClip(0, 0, screenWidth, height);
                    drawer.setColor(0);
                    drawer.fillRect(0, 0, screenWidth, height);
                }
                // Drawing is shifted by drawOffsetX and drawOffsetY so that maps smaller than the
                // screen appear centred. The status bar is drawn after the shift is undone.
                drawer.translate(drawOffsetX - drawer.getTranslateX(), drawOffsetY - drawer.getTranslateY());
                paintLevel(drawer);
                paintSprites(drawer);
                drawer.translate(-drawer.getTranslateX(), -drawer.getTranslateY());
                paintStatusBar(drawer);
                break;
            }
            case 2:
            case 3: {
                drawScreen(drawer, x, y);
                paintHud(drawer, x, y);
                break;
            }
            case 5: {
                drawScreen(drawer, x, y);
                break;
            }
            // State 9 paints the current queue entry, stepping its wipe once per paint.
            case 9: {
                drawer.translate(-drawer.getTranslateX(), -drawer.getTranslateY());
                setClipRect(drawer, 0, 0, screenWidth, height);
                if (transitionMode == 0) {
                    drawer.setClip(0, 0, screenWidth, height);
                    if (currentImage != null) {
                        drawer.setColor(queueColor[0]);
                        drawer.fillRect(0, 0, screenWidth, height);
                    }
                }
                if (transitionMode != 0) {
                    if (queueMode[0] == -1) {
                        // A mode of -1 is replaced by a random mode; only modes 1 and 2 have
                        // wipes, and any other mode ends the wipe at once.
                        queueMode[0] = randomBelow(9) + 1;
                    }
                    switch (queueMode[0]) {
                        case 1: {
                            // growing rectangle from the center
                            int steps = Math.min(screenWidth >> 1, height >> 1) >> 2;
                            int stepX = (screenWidth >> 1) / steps;
                            int stepY = (height >> 1) / steps;
                            drawer.setClip((screenWidth >> 1) - stepX * transitionMode, (height >> 1) - stepY * transitionMode,
                                    stepX * transitionMode << 1, stepY * transitionMode << 1);
                            if (++transitionMode >= steps) {
                                transitionMode = 0;
                            }
                            break;
                        }
                        case 2: {
                            // bars closing in from all four edges
                            int steps = Math.min(screenWidth >> 1, height >> 1) >> 2;
                            int stepX = (screenWidth >> 1) / steps;
                            int stepY = (height >> 1) / steps;
                            if (currentImage != null) {
                                drawer.setClip(0, 0, screenWidth, stepY * transitionMode);
                                drawer.setColor(queueColor[0]);
                                drawer.fillRect(drawer.getClipX(), drawer.getClipY(), drawer.getClipWidth(), drawer.getClipHeight());
                                drawScreen(drawer, x, y);
                                drawer.setClip(0, height - stepY * transitionMode, screenWidth, stepY * transitionMode);
                                drawer.setColor(queueColor[0]);
                                drawer.fillRect(drawer.getClipX(), drawer.getClipY(), drawer.getClipWidth(), drawer.getClipHeight());
                                drawScreen(drawer, x, y);
                                drawer.setClip(0, 0, stepX * transitionMode, height);
                                drawer.setColor(queueColor[0]);
                                drawer.fillRect(drawer.getClipX(), drawer.getClipY(), drawer.getClipWidth(), drawer.getClipHeight());
                                drawScreen(drawer, x, y);
                                drawer.setClip(screenWidth - stepX * transitionMode, 0, stepX * transitionMode, height);
                            }
                            if (++transitionMode >= steps) {
                                transitionMode = 0;
                            }
                            break;
                        }
                        default:
                            transitionMode = 0;
                            break;
                    }
                    // At the end of the wipe, sound modes 1 (at once) and 3 (after 100 ms) play.
                    if (transitionMode == 0) {
                        if (currentImage == levelBuffer) {
                            drawer.setClip(-1, -1, viewWidth + 2, viewHeight + 1);
                        }
                        if (queueSound[0] != -1 && queueSoundMode[0] == 1) {
                            playSound(queueSound[0], 9);
                        }
                        if (queueSound[0] != -1 && queueSoundMode[0] == 3) {
                            playSoundLater(queueSound[0], 9, 100);
                        }
                    }
                    if (currentImage == null) {
                        drawer.setColor(0);
                    } else {
                        drawer.setColor(queueColor[0]);
                    }
                    // The clipped area is filled with the entry's colour, or with black when there
                    // is no image, before drawScreen draws over it.
                    drawer.fillRect(drawer.getClipX(), drawer.getClipY(), drawer.getClipWidth(), drawer.getClipHeight());
                }
                drawScreen(drawer, x, y);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws over the image placed at dx, dy: state 2 gets the item grid and one number, and any
     * other state gets bars and two numbers.
     */
    public void paintHud(Graphics drawer, int dx, int dy) {
        drawer.translate(dx - drawer.getTranslateX(), dy - drawer.getTranslateY());
        if (gameState == 2) {
            // item slots
            int index = 0;
            int selection = -1;
            for (int i = 55; i <= 60; i++) {
                int cell = i - 55;
                drawer.setColor(-2830136);
                // Slots form a two-column grid of 8-pixel cells at a 9-pixel pitch starting at 66,
                // 15.
                drawer.fillRect(66 + cell % 2 * 9, 15 + cell / 2 * 9, 8, 8);
                drawer.setColor(0);
                drawer.drawRect(66 + cell % 2 * 9 - 1, 15 + cell / 2 * 9 - 1, 9, 9);
                if (globalState[i] != -1) {
                    short[] item = sprites[globalState[i]];
                    try {
                        // Items are drawn packed by their count of filled slots, not by slot
                        // number, matching the cursor arithmetic in state 2.
                        drawer.drawImage(images[item[16]], 66 + index % 2 * 9, 15 + index / 2 * 9, drawAnchor);
                        if (i == cursorSlot) {
                            selection = index;
                        }
                        index++;
                    } catch (Exception e) {
                    }
                }
            }
            if (selection != -1) {
                drawer.setColor(-1);
                drawer.drawRect(66 + selection % 2 * 9 - 1, 15 + selection / 2 * 9 - 1, 9, 9);
            }
            drawNumber(drawer, 34, 31, globalState[50], 4);
        } else {
            // progress to the next level
            drawer.setColor(-65536);
            // The first bar shows progress between the current level's score and the next one's,
            // scaled to 43 pixels: with thresholds 100 and 200, a score of 150 gives 21 pixels.
            drawer.fillRect(48, 51, 43 * (globalState[46] - levelScores[globalState[49]]) / (levelScores[globalState[49] + 1] - levelScores[globalState[49]]), 2);
            drawer.setColor(-57322);
            drawer.fillRect(29, 8, 11 * globalState[53] / 20, 2);
            drawer.setColor(-57322);
            drawer.fillRect(29, 21, 11 * globalState[44] / 37, 2);
            drawer.setColor(-14674177);
            drawer.fillRect(29, 37, 11 * globalState[45] / 15, 2);
            drawer.setColor(-14674177);
            drawer.fillRect(29, 51, 11 * globalState[45] / 15, 2);
            drawNumber(drawer, 75, 35, globalState[49] + 1, 2);
            drawNumber(drawer, 54, 15, globalState[46], 5);
        }
        drawer.translate(-drawer.getTranslateX(), -drawer.getTranslateY());
    }

    /**
     * Draws the alert corners, timed slot icons, health bar and alert numbers directly on the
     * screen.
     */
    public void paintStatusBar(Graphics drawer) {
        // let the bar follow the real value one step per frame
        if (shownHealth != globalState[17]) {
            if (shownHealth < globalState[17]) {
                shownHealth++;
            } else {
                shownHealth--;
            }
        }

        if (alertTimer > 0) {
            drawer.drawImage(hudImages[0], screenWidth - 12, 0, drawAnchor);
            drawer.drawImage(hudImages[1], screenWidth - 12, height - 17, drawAnchor);
        }

        for (int i = 0; i < 5; i++) {
            if (slotIcons[i] != -1) {
                // Values below -1 pick HUD images, so -2 gives hudImages[0]; other values index
                // the stage images.
                drawer.drawImage(slotIcons[i] < -1 ? hudImages[-slotIcons[i] - 2] : images[slotIcons[i]], 2 + i * 9, height - 10, drawAnchor);
            }
        }

        // The bar is clipped to the health ratio: an image 40 wide with 25 of 50 health shows 20
        // pixels.
        drawer.setClip(2, 0, hudImages[3].getWidth() * shownHealth / globalState[18], hudImages[3].getHeight());
        drawer.drawImage(hudImages[3], 2, 0, drawAnchor);

        if (alertTimer > 0) {
            drawNumber(drawer, screenWidth - 12, 8, globalState[51], 2);
            drawNumber(drawer, screenWidth - 12 - 7, height - 17 + 8, globalState[54], 3);
        }
    }

    /**
     * Keeps the camera target within the map: with a 256-pixel map and a 128-pixel view, x = 200
     * becomes 128.
     */
    public void clampCamera(int x, int y) {
        targetX = x;
        targetY = y;
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + viewWidth > mapWidth) {
            targetX = mapWidth - viewWidth;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + viewHeight > mapHeight) {
            targetY = mapHeight - viewHeight;
        }
    }

    /**
     * Aims the camera ahead of the player in its facing direction, field 12. The target moves only
     * when the player's point falls into the screen-edge strip ahead or off the screen.
     */
    public void centerCamera() {
        if (globalState == null) {
            return;
        }
        int cx = globalState[3] >> 1;
        int cy = globalState[4] >> 1;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int centerX = cx - viewX - 2;
        int centerY = cy - viewY - 2;
        int goalX = cx - halfViewWidth;
        int goalY = cy - halfViewHeight;
        // border strip in the facing direction
        switch (globalState[12]) {
            // For 0 the strip lies along the top edge, a quarter of the view high; 2, 4 and 6 use
            // the right, bottom and left edges.
            case 0: {
                x1 = 0;
                y1 = 0;
                x2 = screenWidth;
                y2 = halfViewHeight >> 1;
                break;
            }
            case 2: {
                x1 = screenWidth - (halfViewWidth >> 1);
                y1 = 0;
                x2 = halfViewWidth >> 1;
                y2 = screenHeight;
                break;
            }
            case 4: {
                x1 = 0;
                y1 = screenHeight - (halfViewHeight >> 1);
                x2 = screenWidth;
                y2 = halfViewHeight >> 1;
                break;
            }
            case 6: {
                x1 = 0;
                y1 = 0;
                x2 = halfViewWidth >> 1;
                y2 = screenHeight;
                break;
            }
            default:
                break;
        }
        if (boxesOverlap(x1, y1, x2, y2, centerX, centerY, 4, 4)
                || !boxesOverlap(0, 0, screenWidth, screenHeight, centerX + 2, centerY + 2, 1, 1)) {
            switch (globalState[12]) {
                case 0: {
                    // The new target centres the player and then shifts by a quarter view toward
                    // the facing side: with halfViewHeight 80, facing 0 puts the player 120 pixels
                    // down the view.
                    goalY -= halfViewHeight >> 1;
                    break;
                }
                case 2: {
                    goalX += halfViewWidth >> 1;
                    break;
                }
                case 4: {
                    goalY += halfViewHeight >> 1;
                    break;
                }
                case 6: {
                    goalX -= halfViewWidth >> 1;
                    break;
                }
                default:
                    break;
            }
            clampCamera(goalX, goalY);
        }
    }

    /**
     * Keeps levelBuffer matching the view. It rebuilds the buffer completely when needed, moves
     * viewX and viewY toward the target, and shifts the buffer by whole cells while drawing only
     * the newly exposed row and column.
     */
    public void animateScroll(int dt) {
        // full redraw
        if (levelBuffer == null || needsRebuild) {
            if (levelBuffer == null) {
                scrollImage = null;
                levelBuffer = null;
                scrollGraphics = null;
                levelGraphics = null;
                collectGarbage();
                levelBuffer = Image.createImage(screenWidth + (cellSize << 1), screenHeight + (cellSize << 1));
                levelGraphics = levelBuffer.getGraphics();
                bufferWidth = levelBuffer.getWidth();
                bufferHeight = levelBuffer.getHeight();
                scrollImage = Image.createImage(bufferWidth, bufferHeight);
                scrollGraphics = scrollImage.getGraphics();
                // The two images have the same size, so this array has one element.
                tileOffsetsX = new int[levelBuffer.getWidth() / scrollImage.getWidth() * levelBuffer.getHeight() / scrollImage.getHeight()];
                tileOffsetsY = new int[tileOffsetsX.length];
            }
            levelGraphics.setColor(0);
            levelGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            needsRebuild = false;
            scrollAnchorX = viewX & ~7;
            scrollAnchorY = viewY & ~7;
            // center maps smaller than the screen
            drawOffsetX = Math.max(0, bufferWidth - mapWidth >> 1);
            drawOffsetY = Math.max(0, bufferHeight - mapHeight >> 1);
            if (drawOffsetX > cellSize) {
                drawOffsetX -= cellSize;
            } else {
                drawOffsetX = 0;
            }
            if (drawOffsetY > cellSize) {
                drawOffsetY -= cellSize;
            } else {
                drawOffsetY = 0;
            }
            // A map no wider than the screen starts at column -1, which drawTiles skips, leaving
            // the border cell black.
            drawTiles(levelGraphics, mapCols > screenCols ? (viewX >> 3) - 1 : -1, tileRows > screenRows ? (viewY >> 3) - 1 : -1,
                    (bufferWidth >> 3) + 2, (bufferHeight >> 3) + 2, 0, 0);
        }
        // move the view towards the target, at most two steps per call
        scrollCounter -= dt;
        // With 40 ms banked and dt 80, the bank drops to -40, one 4-pixel step is taken and 40
        // remains; at most two steps run per call, however large dt is.
        for (byte n = 2; scrollCounter < 0 && n-- > 0;) {
            scrollCounter += 80;

            if (viewX < targetX) {
                viewX += 4;
                while (viewX > targetX) {
                    viewX--;
                }
            } else if (viewX > targetX) {
                viewX -= 4;
                while (viewX < targetX) {
                    viewX++;
                }
            }
            if (viewY < targetY) {
                viewY += 4;
                while (viewY > targetY) {
                    viewY--;
                }
            } else if (viewY > targetY) {
                viewY -= 4;
                while (viewY < targetY) {
                    viewY++;
                }
            }
        }
        // A negative dx means the view moved right: going from anchor 64 to viewX 72 gives dx =
        // -8, so the content is redrawn 8 pixels to the left.
        int dx = scrollAnchorX - (viewX & ~7);
        int dy = scrollAnchorY - (viewY & ~7);
        if (dx != 0 || dy != 0) {
            updateTileOffsets(dx >= 0 ? 1 : -1);
            updateTileOffsets(dy >= 0 ? 2 : -2);

            // shift the buffer contents through the scroll image
            for (int i = 0; i < tileOffsetsX.length; i++) {
                // Copying through scrollImage avoids drawing levelBuffer onto itself.
                scrollGraphics.drawImage(levelBuffer, -tileOffsetsX[i], -tileOffsetsY[i], drawAnchor);
                levelGraphics.drawImage(scrollImage, tileOffsetsX[i] + dx - levelGraphics.getTranslateX(), tileOffsetsY[i] + dy - levelGraphics.getTranslateY(), drawAnchor);
            }
            int xStart = (viewX >> 3) - 1;
            int yStart = (viewY >> 3) - 1;
            int xOffset = viewX - (viewX & ~7);
            int yOffset = viewY - (viewY & ~7);

            // One more column or row is drawn when the view does not sit on a cell boundary.
            int xCount = screenCols + 2;
            if (xOffset > 0) {
                xCount++;
            }
            int yCount = screenRows + 2;
            if (yOffset > 0) {
                yCount++;
            }
            int y = 0;
            // newly exposed row
            if (dy != 0) {
                int row;
                if (dy < 0) {
                    y = viewHeight + cellSize;
                    row = (viewY & ~7) + viewHeight >> 3;
                } else {
                    row = viewY - cellSize >> 3;
                }
                drawTiles(levelGraphics, xStart, row, xCount, 1, 0, y);
            }
            // newly exposed column
            if (dx != 0) {
                int row = (viewY >> 3) - 1;
                int tx;
                int col;
                if (dx < 0) {
                    tx = viewWidth + cellSize;
                    col = (viewX & ~7) + viewWidth >> 3;
                } else {
                    tx = 0;
                    col = viewX - cellSize >> 3;
                }
                drawTiles(levelGraphics, col, row, 1, yCount, tx, 0);
            }
            scrollAnchorX = viewX & ~7;
            scrollAnchorY = viewY & ~7;
        }
    }

    /**
     * Draws sx by sy map cells starting at cell x, y into drawer at x0, y0, trimmed at the map's
     * right and bottom edges; cells with negative columns or tile values are skipped.
     */
    public void drawTiles(Graphics drawer, int x, int y, int sx, int sy, int x0, int y0) {
        if (x + sx > mapCols) {
            sx = mapCols - x;
        }
        if (y + sy > tileRows) {
            sy = tileRows - y;
        }
        for (int j = y; j < y + sy; j++) {
            // tile index
            int pos = mapCols * j + x;
            // pixel coords
            int p1x = y0 + (j - y << 3);
            int p0x = x0;
            int i = x;
            while (i < x + sx) {
                if (i > -1) {
                    int t = getTileValue(pos);
                    // row and column in the tile sheet
                    int t0 = t / tilesPerRow;
                    int t1 = t % tilesPerRow << 3;
                    if (t >= 0) {
                        saveClip(drawer);
                        drawer.setClip(p0x, p1x, cellSize, cellSize);
                        drawer.drawImage(tileImages[t0], p0x - t1, p1x, drawAnchor);
                        restoreClip(drawer);
                    }
                }
                i++;
                p0x += cellSize;
                pos++;
            }
        }
    }

    /**
     * Fills in the block positions for a horizontal (1 or -1) or vertical (2 or -2) shift.
     * Positive directions list blocks from the far edge so that copies do not overwrite blocks
     * still to be read.
     */
    public void updateTileOffsets(int direction) {
        int sx = levelBuffer.getWidth() / scrollImage.getWidth();
        int sy = levelBuffer.getHeight() / scrollImage.getHeight();
        if (direction == 1 || direction == -1) {
            for (int i = 0; i < sx; i++) {
                for (int j = 0; j < sy; j++) {
                    if (direction < 0) {
                        tileOffsetsX[i * sy + j] = i * scrollImage.getWidth();
                    } else {
                        tileOffsetsX[i * sy + j] = levelBuffer.getWidth() - (i + 1) * scrollImage.getWidth();
                    }
                }
            }
        }
        if (direction == 2 || direction == -2) {
            for (int i = 0; i < sx; i++) {
                for (int j = 0; j < sy; j++) {
                    if (direction < 0) {
                        tileOffsetsY[i * sy + j] = j * scrollImage.getHeight();
                    } else {
                        tileOffsetsY[i * sy + j] = levelBuffer.getHeight() - (j + 1) * scrollImage.getHeight();
                    }
                }
            }
        }
    }

    /**
     * The buffer starts one cell before the anchor: with view 70 and anchor 64, it is drawn at
     * -14.
     */
    public void paintLevel(Graphics drawer) {
        drawer.drawImage(levelBuffer, scrollAnchorX - viewX - cellSize, scrollAnchorY - viewY - cellSize, drawAnchor);
    }

    /**
     * Runs a script call. Arguments come off the stack in reverse order of pushing, so the first
     * pop is the last argument.
     */
    public void onScriptCall(int method) throws Exception {
        switch (method & 0xff) {
            case 0: {
                short a = popShort();
                short b = popShort();
                short c = popShort();
                // The first value pushed is the sprite type, followed by three more values for
                // allocSprite.
                pushShort(allocSprite(popShort(), c, b, a));
                break;
            }
            case 1: {
                short a = popShort();
                short b = popShort();
                short c = popShort();
                // Sets field b of sprite c to a. Field 11 goes through setSpriteDirection, fields
                // 12, 13 and 19 through setSpriteField, and fields 17 and 51 are capped at field
                // 18 and at 99.
                switch (b) {
                    case 11: {
                        setSpriteDirection(c, a);
                        break;
                    }
                    case 12:
                    case 13:
                    case 19: {
                        setSpriteField(c, b, a);
                        break;
                    }
                    case 17: {
                        sprites[c][b] = (short) Math.min(a, sprites[c][18]);
                        break;
                    }
                    case 51: {
                        sprites[c][b] = (short) Math.min(a, 99);
                        break;
                    }
                    default: {
                        sprites[c][b] = a;
                        break;
                    }
                }
                break;
            }
            case 2: {
                short a = popShort();
                short b = popShort();
                pushShort(sprites[b][a]);
                break;
            }
            case 4: {
                short a = popShort();
                sprites[a][42] = currentSprite;
                break;
            }
            case 5: {
                loadLevel(popShort());
                break;
            }
            case 6: {
                finishLevel();
                break;
            }
            case 7: {
                try {
                    short a = popShort();
                    // Indexes outside the stage's string table are ignored, and any failure here
                    // is swallowed.
                    if (inRange(a, 0, stringTable.length - 1)) {
                        showNotice(stringTable[a]);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            case 8: {
                short a = popShort();
                // -1 and -2 select a sprite through findSpriteFrame(0) or (1); when none is found,
                // -1 is pushed instead of a new sprite.
                if (a == -1) {
                    a = findSpriteFrame(0);
                } else if (a == -2) {
                    a = findSpriteFrame(1);
                }
                pushShort(a == -1 ? -1 : spawnSprite(a));
                break;
            }
            case 9: {
                enqueueSprite(popShort());
                break;
            }
            case 10: {
                short a = popShort();
                short b = popShort();
                // Turns sprite b toward sprite a's position.
                setSpriteDirection(b, pickDirection(b, sprites[a][3], sprites[a][4], true));
                break;
            }
            case 11: {
                short a = popShort();
                short b = popShort();
                short c = popShort();
                // Adds a to field b of sprite c, with the same caps as the set call above.
                sprites[c][b] += a;
                if (b == 51 && sprites[c][b] > 99) {
                    sprites[c][b] = 99;
                    break;
                }
                if (b == 17 && sprites[c][b] > sprites[c][18]) {
                    sprites[c][b] = sprites[c][18];
                }
                break;
            }
            case 12: {
                short a = popShort();
                for (int i = 55; i <= 60; i++) {
                    // Matches a carried item by sprite index or by type id and pushes its sprite
                    // index, or -1 when none matches.
                    if (globalState[i] == a || globalState[i] != -1 && sprites[globalState[i]][0] == a) {
                        pushShort(globalState[i]);
                        return;
                    }
                }
                pushShort(-1);
                break;
            }
            case 13: {
                short a = popShort();
                short b = popShort();
                // Pushes whether sprite b exists and has type a; indexes out of range give false.
                pushBool(b >= 0 && sprites.length > b && sprites[b] != null && sprites[b][0] == a);
                break;
            }
            case 14: {
                addToSlots(popShort());
                break;
            }
            case 200: {
                pushShort(randomBelow(popShort()));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps keypad digits and game actions to the same codes: LEFT/'4' 0, RIGHT/'6' 1, UP/'2' 2,
     * DOWN/'8' 3, FIRE/'5' 8. '1', '3', '7', '9' and '0' give 4 to 7 and 9, '#' gives 10, and
     * unmapped keys give -1.
     */
    public int mapKey(int code) {
        switch (code) {
            case '#':
                return 10;
            case '*': {
                // '*' toggles the HUD alert display and is not passed on as a move.
                if (alertTimer > 0) {
                    alertTimer = 0;
                } else {
                    alertTimer = 5000;
                }
                return -1;
            }
            case '0':
                return 9;
            case '1':
                return 4;
            case '2':
                return 2;
            case '3':
                return 5;
            case '4':
                return 0;
            case '5':
                return 8;
            case '6':
                return 1;
            case '7':
                return 6;
            case '8':
                return 3;
            case '9':
                return 7;
            default: {
                switch (getGameAction(code)) {
                    case Canvas.UP:
                        return 2;
                    case Canvas.LEFT:
                        return 0;
                    case Canvas.RIGHT:
                        return 1;
                    case Canvas.DOWN:
                        return 3;
                    case Canvas.FIRE:
                        return 8;
                    default:
                        return -1;
                }
            }
        }
    }

    /**
     * In states 2 and 5 the game action is kept for the loop; in state 22 the raw key code becomes
     * the move and nothing else happens.
     */
    public void keyPressed(int code) {
        if (gameState != 5 && gameState != 2) {
            if (gameState == 22) {
                moveDirection = code;
                return;
            }
        } else {
            keyAction = getGameAction(code);
        }
        code = mapKey(code);
        if (code == 8 && gameState == 5) {
            nextState = 6;
            return;
        }
        // Outside the menu and popup states, FIRE and '0' only set flags for the loop; in those
        // states the flags are cleared and the code falls through to moveDirection.
        if (code == 8) {
            pathRequested = false;
            if (gameState != 4 && gameState != 18) {
                pathRequested = true;
                return;
            }
        } else if (code == 9) {
            actionPending = false;
            if (gameState != 4 && gameState != 18) {
                actionPending = true;
                return;
            }
        } else if (code == 10) {
            code = -1;
            switch (gameState) {
                case 1: {
                    nextState = 2;
                    break;
                }
                case 2: {
                    nextState = 3;
                    break;
                }
                case 3: {
                    nextState = 1;
                    break;
                }
                default:
                    break;
            }
        }

        moveDirection = code;
    }

    /**
     * Only the text panel reacts to repeats, which keeps a held key scrolling.
     */
    public void keyRepeated(int code) {
        if (gameState == 5) {
            keyAction = getGameAction(code);
        }
    }

    public void keyReleased(int code) {
        moveDirection = -1;
    }

    /**
     * Dispatches on priority. 0 reads the menu selection; 1 opens the menu. OK (2), cancel (3) and
     * the two back commands close a popup, setting popupResult to 1 only for OK. 8 quits.
     */
    public void commandAction(Command c, Displayable d) {
        int type = c.getPriority();
        switch (type) {
            case 0: {
                if (menuList != null) {
                    menuSelection = (byte) menuList.getSelectedIndex();
                }
                break;
            }
            case 1: {
                nextState = 4;
                break;
            }
            case 2:
            case 3:
            case 6:
            case 7: {
                if (gameState == 18) {
                    nextState = 19;
                    popupResult = type == 2 ? 1 : 0;
                    break;
                }
                if (gameState == 22) {
                    popupResult = type == 2 ? 1 : 0;
                    // In state 22, OK leads to state 23 and every other closing command to state
                    // 20.
                    nextState = (byte) (popupResult == 1 ? 23 : 20);
                }
                break;
            }
            case 8: {
                nextState = 11;
                break;
            }
            default:
                break;
        }
    }

    public void setThreadPriority(int i) {
        mainThread.setPriority(i);
    }

    /**
     * Queues a one-millisecond fade with wipe mode 2 from the level buffer into play. immediate
     * first drops any queued actions so the fade starts now.
     */
    public void resetLevel(boolean immediate) {
        if (immediate) {
            queueSize = 0;
        }
        enqueueAction(-1, 1, 2, 3, 1, 0, -1, 0);
        pendingRestart = true;
        pathRequested = false;
    }

    /**
     * Adds one action: image id, duration in ms, wipe mode, transition type, the state to enter
     * when the queue drains, fill colour, and sound with its timing mode. A full queue drops the
     * call entirely.
     */
    public void enqueueAction(int image, int duration, int mode, int transition, int progress, int color, int sound, int soundMode) {
        if (queueSize < queueCapacity) {
            queueImage[queueSize] = image;
            queueMode[queueSize] = mode;
            queueDuration[queueSize] = duration;
            queueColor[queueSize] = color;
            queueSound[queueSize] = sound;
            queueSoundMode[queueSize] = soundMode;
            queueSize++;
            // the first entry starts the transition right away
            if (queueSize == 1) {
                try {
                    currentImage = loadImage(image);
                } catch (Exception e) {
                }
                if (sound != -1 && soundMode == 0) {
                    playSound(sound, 9);
                }
                if (sound != -1 && soundMode == 2) {
                    playSoundLater(sound, 9, 100);
                }
                nextState = 9;
                gameState = 9;
                transitionType = (byte) transition;
                transitionTimer = duration;
                pathRequested = false;
                onTick();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                transitionMode = 1;
                if (mode == 0) {
                    repaintBackground = true;
                }
            }
            // Every accepted entry overwrites the destination, so the last one queued decides
            // where the queue leads.
            progressPercent = (byte) progress;
        }
    }

    /**
     * Sets currentImage to null as a side effect, so callers store the result back into it. -2
     * returns the current image and -1 returns the level buffer, built by a call to animateScroll
     * if needed.
     */
    public synchronized Image loadImage(int id) {
        if (id == -2) {
            return currentImage;
        }
        // Asking again for the image already loaded returns it without reloading.
        if (currentImage != null && id == loadedImageId && id != -1) {
            loadedImageId = id;
            return currentImage;
        }
        currentImage = null;
        collectGarbage();
        loadedImageId = id;
        // -1 stands for the level buffer
        if (id == -1) {
            if (levelBuffer == null || needsRebuild) {
                try {
                    animateScroll(-1);
                } catch (Exception e) {
                }
            }
            return levelBuffer;
        }
        Image image;
        try {
            collectGarbage();
            if (imagePaths[id] == null) {
                return null;
            }
            image = Image.createImage(imagePaths[id]);
        } catch (Exception e) {
            try {
                image = Image.createImage(imagePaths[1]);
            } catch (Exception f) {
                image = Image.createImage(1, 1);
            }
        }
        collectGarbage();
        return image;
    }

    public void idleFrame(int dt) {
        collectGarbage();
    }

    /**
     * Shows a form with OK and cancel; -1 omits that button. State 19 then enters ok or cancel as
     * the chosen command.
     */
    public void showMessage(String title, String text, int ok, int cancel) {
        popupResult = -1;
        menuSelection = (byte) ok;
        popupOption = (byte) cancel;
        choicePopupActive = true;

        form = new Form(title);
        form.append(text);
        form.setCommandListener(this);
        if (ok != -1) {
            form.addCommand(commands[2]);
        }
        if (cancel != -1) {
            form.addCommand(commands[3]);
        }
        display.setCurrent(form);
        nextState = 18;
    }

    public void flushFrame() {
        repaintBackground = true;
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Restores the colour afterwards, but leaves the font set.
     */
    public void drawText(Graphics drawer, int x, int y, String text, int color, Font font) {
        int oldColor = drawer.getColor();
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        drawer.setFont(font);
        drawer.setColor(color);
        drawer.drawString(text, x, y, drawAnchor);
        drawer.setColor(oldColor);
    }

    /**
     * Wraps only when the text is wider than width. Align 1 is right and 2 is centred: a 60-pixel
     * line in 100 pixels gets tx = 20.
     */
    public void drawWrappedText(Graphics drawer, int x, int y, int width, int align, String text, int color, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        String[] lines;
        if (font.stringWidth(text) > width) {
            lines = wrapText(text, '\0', width, font);
        } else {
            lines = new String[1];
            lines[0] = text;
        }
        for (int i = 0; i < lines.length; i++) {
            int tx = 0;
            // 1 aligns right, 2 centers
            switch (align) {
                case 1: {
                    tx = width - font.stringWidth(lines[i]);
                    break;
                }
                case 2: {
                    tx = width - font.stringWidth(lines[i]) >> 1;
                    break;
                }
                default:
                    break;
            }
            drawText(drawer, x + tx, y + i * font.getHeight(), lines[i], color, font);
        }
    }

    /**
     * Draws the title, the visible lines from scrollOffset2, the scroll arrows and the footer of
     * the text panel, and counts the rows drawn in currentLine.
     */
    public void drawTextPanel(Graphics drawer, int x, int y) {
        int lineY = textY;
        int line = scrollOffset2;
        int height = textFont.getHeight();
        int lineHeight = height;
        drawer.setFont(textFont);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        currentLine = 0;
        int a = screenWidth;
        if (currentImage != null) {
            a = currentImage.getWidth();
        }
        // title
        drawText(drawer, x + (a - bold.stringWidth(titleText) >> 1), textY + y - 10, titleText, textColor, bold);
        if (scrollOffset2 > 0) {
            // up arrow
            drawer.setColor(-4194304);
            for (int up = 0; up < 6; up++) {
                drawer.drawLine(textX + textWidth + x - up, textY + y + up, textX + textWidth + x + up, textY + y + up);
            }
        }
        if (!titleText.equals("")) {
            drawer.setColor(textColor);
            drawer.drawLine(x + (a - bold.stringWidth(titleText) >> 1), textY + y,
                    x + (a - bold.stringWidth(titleText) >> 1) + bold.stringWidth(titleText), textY + y);
        }
        // The local height starts at one line, so with a 15-pixel font and textHeight 100, rows
        // are drawn while 15 to 90 stays below 100, which gives 6 rows.
        while (height < textHeight && line < textLines.length) {
            if (line >= 0 && line < textLines.length) {
                drawText(drawer, textX + x, lineY + y + 5, textLines[line], textColor, textFont);
            }
            line++;
            lineY += lineHeight;
            height += lineHeight;
            currentLine++;
        }
        if (scrollOffset2 + currentLine < textLines.length) {
            // down arrow
            drawer.setColor(-4194304);
            for (int down = 0; down < 6; down++) {
                drawer.drawLine(textX + textWidth + x - down, textY + textHeight + y - down, textX + textWidth + x + down, textY + textHeight + y - down);
            }
        }
        drawText(drawer, x + (a - bold.stringWidth(footerText) >> 1), textY + textHeight + y, footerText, textColor, bold);
    }

    /**
     * Splits source into at most 100 lines that fit width. The wrap character and newlines force a
     * break, and with '\0' the last space before the width is used.
     */
    public String[] wrapText(String source, char wrapCharacter, int originX, Font font) {
        splittingText = true;
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        int previous = source.length();
        int lineCount = 0;
        String[] lines = new String[100];
        boolean trim = wrapCharacter == '\0';
        // Each pass looks at a window of width divided by the width of "i" characters, four times
        // that when a wrap character is given: width 100 and a 3-pixel "i" give 33 characters.
        int len2 = Math.max(originX / font.stringWidth("i") * (trim ? 1 : 4), 1);
        char[] dataBuf1 = source.toCharArray();
        int offset = 0;
        // cut one line at a time
        while (previous > 0 && lineCount < 100) {
            int width = 0;
            previous = Math.min(len2, dataBuf1.length - offset);
            int index = -1;
            int nlIndex = -1;
            int separator = -1;
            if (previous <= 0) {
                break;
            }
            for (int i = 0; i < previous && (!trim && index == -1 || width < originX) && nlIndex == -1;
                    width += font.charWidth(dataBuf1[offset + i]), i++) {
                char temp = dataBuf1[offset + i];
                if (temp == ' ') {
                    separator = i;
                } else if (nlIndex == -1 && temp == '\n') {
                    nlIndex = i;
                } else if (index == -1 && temp == wrapCharacter) {
                    index = i;
                } else if (index == -1 && i == previous - 1 && offset + previous == dataBuf1.length) {
                    index = i + 1;
                }
            }
            // Later assignments win, so a wrap character beats a newline, and a newline beats a
            // space.
            if (separator > -1) {
                previous = separator;
            }
            if (nlIndex > -1) {
                previous = nlIndex;
            }
            if (index > -1) {
                previous = index;
            }
            lines[lineCount] = new String(dataBuf1, offset, previous);
            // The break character itself is skipped.
            offset += previous + 1;
            lineCount++;
            repaint();
        }
        String[] tuples = new String[lineCount];
        System.arraycopy(lines, 0, tuples, 0, lineCount);
        splittingText = false;
        repaintBackground = true;
        return tuples;
    }

    /**
     * Type 1 popups restart play when closed.
     */
    public void showNotice(String text) {
        showPopup(7, 2, 7, 2, 0, text, "", "", 0, 1, null, -1);
    }

    /**
     * Lays out text in the image or screen area inside the margins, then queues the image with
     * transition type 7 leading to state 5. A positive repeats value scrolls the text in
     * automatically at that interval.
     */
    public void showPopup(int textMarginLeft, int textMarginTop, int textMarginRight, int textMarginBottom, int image, String text, String headLine, String comment, int repeats, int type, Font font, int fontColor) {
        keyAction = 0;
        idleFrame(33);
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        currentImage = loadImage(image);
        int a;
        int b;
        if (currentImage != null) {
            a = currentImage.getWidth() - textMarginLeft - textMarginRight;
            b = currentImage.getHeight() - textMarginTop - textMarginBottom;
            if (screenWidth < currentImage.getWidth()) {
                // For an image wider than the screen, the margins grow to keep the text visible: a
                // 176-pixel image on a 128-pixel screen gets a left margin of at least 24 + 3 =
                // 27.
                textMarginLeft = Math.max(textMarginLeft, (currentImage.getWidth() - screenWidth >> 1) + 3);
                a = Math.min(a, screenWidth - 10);
                textMarginTop = Math.max(textMarginTop, (currentImage.getHeight() - height >> 1) + 9);
                b = Math.min(b, height - 17);
            }
        } else {
            a = screenWidth - textMarginLeft - textMarginRight;
            b = height - textMarginTop - textMarginBottom;
        }
        popupKind = (byte) type;
        textX = textMarginLeft;
        textY = textMarginTop;
        textWidth = a;
        textHeight = b;
        scrollOffset2 = 0;
        textDelay = repeats;
        titleText = headLine;
        footerText = comment;
        if (repeats > 0) {
            textTimer = repeats;
            scrollOffset2 = -10;
        }
        textColor = fontColor;
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        textFont = font;
        textLines = wrapText(text, '\0', textWidth, textFont);
        transitionMode = 1;
        queueSize = 0;
        enqueueAction(image, 1, 1, 7, 5, 0, -1, 0);
    }

    public void clearText() {
        textLines = null;
        footerText = null;
        titleText = null;
        textColor = 0;
        collectGarbage();
    }

    /**
     * Draws the current image (or the queue colour) and then the overlay chosen by transitionType:
     * summaries for 2 and 0, credits for 4, the loading label and bar for 1 and 8, and the text
     * panel for 7 or state 5.
     */
    public void drawScreen(Graphics drawer, int x, int y) {
        int a = screenWidth;
        int b = height;
        if (currentImage != null) {
            a = currentImage.getWidth();
            b = currentImage.getHeight();
            drawer.drawImage(currentImage, x, y, drawAnchor);
        } else {
            drawer.setColor(queueColor[0]);
            drawer.fillRect(0, 0, screenWidth, height);
        }

        if (transitionType == 2) {
            drawWrappedText(drawer, x, y + (b >> 1) - 25, a, 2, assetNames[32], -1, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            drawWrappedText(drawer, x, y + (b >> 1) - 5, a, 2, assetNames[14] + " " + String.valueOf(globalState[46]), -1, null);
            drawWrappedText(drawer, x, y + (b >> 1) + 10, a, 2, assetNames[74] + " " + String.valueOf(globalState[49] + 1), -1, null);
            drawWrappedText(drawer, x, y + (b >> 1) + 25, a, 2, assetNames[38] + " " + String.valueOf(globalState[54]), -1, null);
        } else if (transitionType == 0) {
            drawWrappedText(drawer, x, y + (b >> 1) - 25, a, 2, assetNames[33], -1, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            drawWrappedText(drawer, x, y + (b >> 1) - 5, a, 2, assetNames[14] + " " + String.valueOf(globalState[46]), -1, null);
            drawWrappedText(drawer, x, y + (b >> 1) + 10, a, 2, assetNames[74] + " " + String.valueOf(globalState[49] + 1), -1, null);
            drawWrappedText(drawer, x, y + (b >> 1) + 25, a, 2, assetNames[38] + " " + String.valueOf(globalState[54]), -1, null);
        } else if (transitionType != 7 && gameState != 5) {
            if (transitionType == 4) {
                // credits, two lines at a time
                if (textLines != null && creditIndex > -1) {
                    if (textLines.length > creditIndex) {
                        drawWrappedText(drawer, x, y + (b >> 1) - 15, a, 2, textLines[creditIndex], -1, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    }
                    if (textLines.length > creditIndex + 1) {
                        drawWrappedText(drawer, x, y + (b >> 1) + 15, a, 2, textLines[creditIndex + 1], -1, textFont);
                    }
                }
            } else if (transitionType == 1 || transitionType == 8) {
                drawer.setColor(0);
                drawer.fillRect(0, 0, screenWidth, height);
                drawWrappedText(drawer, x, y + (b >> 1), a, 2, levelLabel + " " + (levelNumber + 1), -1, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // progress bar
                drawer.setColor(-1);
                drawer.drawRect(10, y + (height >> 1) + 20, screenWidth - 20, 5);
                // On a 128-pixel screen the bar is 108 pixels wide, so 50 percent fills 54.
                drawer.fillRect(10, y + (height >> 1) + 20, (screenWidth - 20) * progressPercent / 100, 5);
            }
        } else {
            drawTextPanel(drawer, x, y);
        }
    }

    /**
     * Draws value with a fixed number of digits from the HUD digit strip, 6 pixels per digit in
     * the strip and 7 on screen. Leading zeros are shown, negative values draw as 0, and 1234 with
     * three digits shows 234.
     */
    public final void drawNumber(Graphics drawer, int x, int y, int value, int digits) {
        if (value < 0) {
            value = 0;
        }
        int rest = value;
        saveClip(drawer);
        setClipRect(drawer, 0, -drawer.getTranslateY(), screenWidth, height);
        for (int i = digits - 1; i >= 0; i--) {
            int currentDigit = rest / powersOfTen[i];
            rest -= currentDigit * powersOfTen[i];
            // digits are 6 pixels apart in the strip
            int stripOffset = currentDigit % 10 * 6;
            intersectClipRect(drawer, x, y, 6, 7);
            drawer.drawImage(hudImages[5], x - stripOffset, y, drawAnchor);
            x += 7;
        }
        restoreClip(drawer);
    }

    public final void playSound(int sound, int volume) {
    }

    public final void playSoundLater(int sound, int volume, int delay) {
    }

    public void onTick() {
    }

    /**
     * The menu offers Continue only for an unfinished game, and the leaderboard only when a saved
     * game exists; each row's action byte is the state it enters.
     */
    public void buildMenu() {
        String[] labels = new String[11];
        byte[] actions = new byte[11];
        int count = 0;
        if (!gameCompleted && (savedGameExists || inGame)) {
            labels[count] = assetNames[62];
            actions[count] = 12;
            count++;
        }
        labels[count] = assetNames[61];
        actions[count] = 7;
        count++;
        labels[count] = assetNames[15];
        actions[count] = 15;
        count++;
        if (savedGameExists) {
            labels[count] = assetNames[63];
            actions[count] = 14;
            count++;
        }
        labels[count] = assetNames[29];
        actions[count] = 17;
        count++;
        labels[count] = assetNames[60];
        actions[count] = 11;
        count++;
        menuLabels = (String[]) resizeArray(labels, count);
        menuActions = (byte[]) resizeArray(actions, count);
    }

    /**
     * Replaces the saved game; mode 3 only deletes it. The record is the mode byte followed by
     * every globalState short in little-endian order, with fields 3 and 4 overwritten by
     * levelNumber and stageIndex.
     */
    public void saveGame(int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                closeStore(store);
                RecordStore.deleteRecordStore("game");
                store = RecordStore.openRecordStore("game", true);
            }
            // mode 3 only clears the saved game
            if (mode == 3) {
                closeStore(store);
                savedGameExists = false;
                return;
            }
            byte[] data = new byte[150];
            int offset = 0;
            data[offset++] = (byte) (mode & 0xff);
            globalState[3] = (short) levelNumber;
            globalState[4] = (short) stageIndex;
            for (int i = 0; i < globalState.length; i++) {
                data[offset++] = (byte) (globalState[i] & 0xff);
                data[offset++] = (byte) (globalState[i] >> 8 & 0xff);
            }
            store.addRecord(data, 0, offset);
            closeStore(store);
            savedGameExists = true;
            // Any mode other than 0 marks the game as completed.
            if (mode != 0) {
                gameCompleted = true;
                inGame = false;
            }
        } catch (Exception e) {
            showMessage(assetNames[20], assetNames[21], 4, -1);
        }
        // Runs after both success and failure, so playSeconds is stored each time.
        savePrefs();
    }

    /**
     * Returns record 1 of "game", or null when it cannot be read; quiet suppresses the error
     * message.
     */
    public byte[] readGameRecord(boolean quiet) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            byte[] record = store.getRecord(1);
            closeStore(store);
            return record;
        } catch (Exception e) {
            if (store != null) {
                closeStore(store);
            }
            if (!quiet) {
                showMessage(assetNames[22], assetNames[23], 4, -1);
            }
            return null;
        }
    }

    /**
     * Returns the stored mode, or -1 when there is no readable record. Unless probing, the record
     * becomes the player sprite and the pack and stage come from its fields 3 and 4.
     */
    public int loadGame(boolean probe) {
        int mode;
        try {
            byte[] data = readGameRecord(probe);
            int offset = 0;
            mode = data[offset++] & 0xff;
            short[] state = new short[data.length - offset >> 1];
            for (int i = 0; i < state.length; i++) {
                state[i] = (short) (data[offset++] & 0xff);
                state[i] += (data[offset++] & 0xff) << 8;
            }
            if (!probe) {
                playerSprite = 0;
                sprites[playerSprite] = state;
                globalState = state;
                registerSpriteType(playerSprite);
                levelNumber = globalState[3];
                stageIndex = globalState[4];
            }
        } catch (Exception e) {
            if (!probe) {
                showMessage(assetNames[22], assetNames[23], 4, -1);
            }
            mode = -1;
        }
        return mode;
    }

    /**
     * Record 1 holds the user id and playSeconds as little-endian ints, and record 2 holds the
     * user name, or an empty record when there is none.
     */
    public void savePrefs() {
        try {
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            if (store.getNumRecords() > 0) {
                closeStore(store);
                RecordStore.deleteRecordStore("prefs");
                store = RecordStore.openRecordStore("prefs", true);
            }
            byte[] data = new byte[9];
            int offset = 0;
            data[offset++] = (byte) (userId & 0xff);
            data[offset++] = (byte) (userId >> 8 & 0xff);
            data[offset++] = (byte) (userId >> 16 & 0xff);
            data[offset++] = (byte) (userId >> 24 & 0xff);
            data[offset++] = (byte) (playSeconds & 0xff);
            data[offset++] = (byte) (playSeconds >> 8 & 0xff);
            data[offset++] = (byte) (playSeconds >> 16 & 0xff);
            data[offset++] = (byte) (playSeconds >> 24 & 0xff);
            store.addRecord(data, 0, data.length);
            if (userName != null) {
                store.addRecord(userName.getBytes(), 0, userName.length());
            } else {
                store.addRecord(null, 0, 0);
            }
            closeStore(store);
        } catch (Exception e) {
        }
    }

    /**
     * A missing store throws and is ignored. The saved game's mode then sets savedGameExists, and
     * any mode other than 0 marks it completed.
     */
    public void loadPrefs() {
        try {
            RecordStore store = RecordStore.openRecordStore("prefs", false);
            if (store.getNumRecords() >= 1) {
                try {
                    byte[] record = store.getRecord(1);
                    int offset = 0;
                    userId = readLeInt(record, offset);
                    offset += 4;
                    playSeconds = readLeInt(record, offset);
                    byte[] name = store.getRecord(2);
                    userName = new String(name);
                } catch (Exception e) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        int mode = loadGame(true);
        savedGameExists = mode != -1;
        gameCompleted = savedGameExists && mode != 0;
    }

    /**
     * Closes repeatedly until the store reports it is no longer open.
     */
    public void closeStore(RecordStore store) {
        // a store opened several times needs as many closes
        int closed = 0;
        while (closed == 0) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = 1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps at most 20 characters and uppercases them. Letters and digits stay; any other
     * character becomes two letters from the nibbles of its low byte, so a space (0x20) becomes
     * "ca".
     */
    public String encodeName(String s) {
        if (s == null) {
            return "";
        }
        if (s.length() > 20) {
            s = s.substring(0, 20);
        }
        String upper = s.toUpperCase();
        StringBuffer buffer = new StringBuffer();
        // letters and digits stay, anything else becomes two letters a..p
        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            if (ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') {
                buffer.append(ch);
            } else {
                buffer.append((char) ('a' + (ch >> 4 & 0xf)));
                buffer.append((char) ('a' + (ch & 0xf)));
            }
        }
        return buffer.toString();
    }

    /**
     * Accepts 3 to 10 characters after trimming, using only letters, digits, space, '-', '.' and
     * '_'.
     */
    public boolean isValidName(String s) {
        String upper = s.trim().toUpperCase();
        int length = upper.length();
        if (length >= 3 && length <= 10) {
            for (int i = 0; i < upper.length(); i++) {
                char ch = upper.charAt(i);
                if ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != ' ' && ch != '-'
                        && ch != '.' && ch != '_') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shows a notice with string 75 followed by the score span of the new level, that is the next
     * threshold minus the current one.
     */
    public void onLevelUp() {
        showNotice(loadStrings(-1)[75] + (levelScores[globalState[49] + 1] - levelScores[globalState[49]]));
        collectGarbage();
        collectGarbage();
        super.onLevelUp();
    }
}
