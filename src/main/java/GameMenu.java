import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu for the Solitaire, Sudoku and Mahjong games.
 * Handles intro screen, main menu, submenus, and the in-game pause menu.
 */
public final class GameMenu {

    // Screen dimensions
    private static int screenWidth;
    /**
     * Both sizes are set by startGame, and each painter resets its clip to the full 0,0 to
     * screenWidth by screenHeight area. Most other positions are fixed pixel values, such as the
     * side icons at x 33 and 143.
     */
    private static int screenHeight;

    // State flags
    public static boolean playing = false;
    /**
     * While false, handleKey and paint both return at once, so nothing is drawn or handled until
     * startGame has run.
     */
    public boolean active = false;
    /**
     * When set, the language picker takes every key, and apart from the soft keys it is the only
     * thing paint draws.
     */
    public boolean languageMenuOpen = false;
    /**
     * Starts true, so the first screen after loading is the intro; only the confirm branch of
     * handleIntro clears it.
     */
    public boolean introShowing = true;
    public boolean submenuOpen = false;
    /**
     * True when the open game has saved progress (a nonzero GMIDlet.gameProgress entry) or right
     * after save and quit. While false, entry 0 (Continue) of a game submenu is stepped over by
     * navigate and left out of the icon carousels.
     */
    public boolean continueAvailable = false;
    /**
     * rankingOpen and gameHelpOpen are set from inside a game submenu while submenuOpen stays set,
     * which is why updateSoftkeys tests them before submenuOpen.
     */
    public boolean rankingOpen = false;
    public boolean gameHelpOpen = false;
    /**
     * Cleared on game over and on save and quit. While it is set, soft key sides are not swapped
     * in paintSoftkeys.
     */
    public boolean tutorialMode = false;
    public boolean lockedMode = false;
    /**
     * moreGamesOpen and aboutOpen mark main-menu text screens; handleKey and paint reach them only
     * when no submenu is open.
     */
    public boolean moreGamesOpen = false;
    public boolean aboutOpen = false;
    /**
     * While set, keys are dropped and paint shows only the spinner and the soft keys.
     * loadResources and handleIntro set it around their loading.
     */
    public boolean loading = false;
    /**
     * Its meaning depends on submenuOpen. Inside a submenu it is the reset-statistics question.
     * Outside, Yes calls gameScreen.stopRunning.
     */
    public boolean confirmOpen = false;

    // Cursor indices
    private int menuIndex = 0;
    /**
     * itemIndex is the cursor in the open submenu: 7 entries for Solitaire, 8 for Sudoku and
     * Mahjong, 4 for settings. menuIndex keeps the main-menu entry that opened the submenu and
     * tells the submenu handlers and painters which game is meant.
     */
    private int itemIndex = 0;
    /**
     * Pause-menu cursor: 0 returns to the game, 1 saves and quits.
     */
    private int optionIndex = 0;

    // Game canvas reference
    private static GameCanvas gameScreen;

    // Images
    private static Image background;
    /**
     * Left and right halves of the logo, drawn in the top corners by paintHeader.
     */
    private Image[] logoImages = new Image[2];

    // Background scroll
    private static int bgOffsetX = 0;
    /**
     * Offsets grow by one pixel per menu frame in paintBackground and wrap at the tile size.
     */
    private static int bgOffsetY = 0;
    /**
     * Picks one of eight scroll directions (0 to 7) in paintBackground. It is set by
     * randomizeBackground.
     */
    private static int bgPattern;

    // Fonts
    public static Font titleFont;
    /**
     * Both fonts are the same small proportional face, set in loadResources. The header layout and
     * the text panels take their line heights from them.
     */
    public static Font textFont;

    // Sprites
    private Sprite boxSprite;
    /**
     * Animated on the statistics screens; it is loaded with the menu resources, after the intro.
     */
    private Sprite ratingSprite;
    /**
     * Page indicator for multi-page text. scrollMessage uses sequence 2 on the first page, 1 on
     * the last and 0 in between.
     */
    private static Sprite arrowSprite;

    // UI images
    private static Image talkArrowImage;
    private static Image rankingArrowImage;
    /**
     * Indexed like GMIDlet.texts[1]: paintSoftkeys draws image i when a status text equals label
     * i, and its loop runs over these 11 slots.
     */
    private Image[] softkeyImages = new Image[11];
    private Image softkeyCircle;

    // Scrolling text
    private static String[][] messageLines = null;
    /**
     * Current page of messageLines. setMessage resets it to 0, and scrollMessage keeps it within 0
     * to length - 1.
     */
    private static int messagePage = 0;

    // Game state and secret key sequence
    public int gameState = 0;
    /**
     * Position in secretCode that the next distinct key must match.
     */
    private int sequenceIndex = 0;
    /**
     * The keys * and #, matched in order by handleKey.
     */
    private int[] secretCode = { GameCanvas.KEY_STAR, GameCanvas.KEY_POUND };
    /**
     * Holds the keys as typed; each one is only compared with secretCode at the same position.
     */
    private int[] inputCode = new int[secretCode.length];
    /**
     * The last key fed into the sequence check; pressing it again is not counted.
     */
    private int lastKeyCode = 0;

    // Console UI
    private static Image[] consoleImages;

    // Menu system
    private static Menu music = null;

    /**
     * Used here only as the music index passed to playMusic when the menus take over again. The
     * player is built with "/menu" as its first name.
     */
    public static int stateNone = 0;
    public static int stateSolitaire = 1;
    public static int stateSudoku = 2;
    public static int stateMahjong = 3;
    /**
     * While gameState equals this, paint draws the spinner over the game.
     */
    public static int stateAnimating = 1;
    /**
     * Once gameState equals this, the next key that reaches the in-play branch of handleKey
     * disposes of the scene and returns to the game's submenu.
     */
    public static int stateDone = 5;

    /**
     * Scene numbers that startLevel passes to gameScreen.setScene, one per game.
     */
    public static int solitaireAction = 1;
    public static int sudokuAction = 2;
    public static int mahjongAction = 3;

    // Language menu
    private Image[] langSmallIcons = null;
    /**
     * One image per language, indexed by languageIndex - 1; langSmallIcons points at the same
     * images.
     */
    private Image[] langIcons = null;

    // Menu icons
    private Image[] smallIcons = null;
    /**
     * Both arrays have 38 slots laid out like iconNames and point at the same images.
     * loadFirstIcons fills slots 0, 8 and 9 for the intro, and loadSmallIcons then loads all of
     * them.
     */
    private Image[] smallIconsFull = null;

    /**
     * Slot layout read by the carousels: 0 is the icon background, 1 to 7 the main menu, 8 and 9
     * sound on and off, 10 and 11 vibration, 12 back, 13 to 19 the Solitaire submenu, 20 to 27
     * Mahjong, 28 to 35 Sudoku, and 36 and 37 the pause menu. Repeated names load the same file
     * into separate slots.
     */
    public final String[] iconNames = {
            "icon_bg",
            "solitaire",
            "sudoku",
            "mahjong",
            "options",
            "about",
            "more_games",
            "exit",
            "sound_on",
            "sound_off",
            "vibra_on",
            "vibra_off",
            "return_prev_menu",
            "solitaire_continue",
            "solitaire_draw1",
            "solitaire_draw3",
            "statistics",
            "tutorial_solitaire",
            "help",
            "return_prev_menu",
            "mahjong_continue",
            "mahjong_144",
            "mahjong_108",
            "mahjong_72",
            "statistics",
            "tutorial_mahjong",
            "help",
            "return_prev_menu",
            "sudoku_continue",
            "sudoku_easy",
            "sudoku_medium",
            "sudoku_hard",
            "statistics",
            "tutorial_sudoku",
            "help",
            "return_prev_menu",
            "return_to_game",
            "save_and_quit"
    };

    /**
     * Start angle of the loading spinner in degrees; it moves 40 degrees each frame.
     */
    private int spinAngle = 0;

    // ============================================
    // STATIC UTILITY METHODS
    // ============================================

    public static void playMusic(int index) {
        // stopMusic and a 300 ms pause run first. An interrupted sleep is ignored and
        // the tune still starts or stops.
        try {
            stopMusic();
            Thread.sleep(300L);
        } catch (Exception e) {
        }

        // Exactly one of play and stop runs, chosen by GMIDlet.soundOn; with music still null
        // neither runs.
        if (null != music && GMIDlet.soundOn) {
            music.play(index);
        }
        if (null != music && !GMIDlet.soundOn) {
            music.stop();
        }
    }

    public static void stopMusic() {
        if (null != music) {
            music.stop();
        }
    }

    /**
     * Handles scrolling through multi-page message text.
     */
    public static void scrollMessage(int key) {
        // With no message set, it returns before touching arrowSprite or any page.
        if (null == messageLines)
            return;

        // DOWN and the 8 key fold into RIGHT, UP and the 2 key into LEFT, which the page code below
        // tests.
        if (GameCanvas.DOWN == key || GameCanvas.KEY_NUM8 == key) {
            key = GameCanvas.RIGHT;
        }
        if (GameCanvas.UP == key || GameCanvas.KEY_NUM2 == key) {
            key = GameCanvas.LEFT;
        }

        // Next page
        if (GameCanvas.RIGHT == key || GameCanvas.KEY_NUM6 == key
                || key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5) {
            // Example with three pages: on page 1 the forward key moves to page 2, the last one,
            // and the arrow switches to sequence 1; on page 2 the page stays put.
            if (messagePage < messageLines.length - 1) {
                messagePage++;
            }
            if (messageLines.length <= messagePage) {
                messagePage = messageLines.length - 1;
            }
            // Page 0 is tested first, so a one-page message keeps sequence 2. paintTextPanel draws
            // the arrow only for messages with more than one page anyway.
            if (messagePage == 0) {
                arrowSprite.setSequence(2, true);
            } else if (messagePage == messageLines.length - 1) {
                arrowSprite.setSequence(1, true);
            } else {
                arrowSprite.setSequence(0, true);
            }
        }

        // Previous page
        if (GameCanvas.LEFT == key || GameCanvas.KEY_NUM4 == key) {
            // Going back from page 0 does nothing; the page and the arrow look stay as they are.
            if (0 < messagePage) {
                messagePage--;
            }
            if (messagePage < 0) {
                messagePage = 0;
            }
            if (messagePage == 0) {
                arrowSprite.setSequence(2, true);
            } else if (messagePage == messageLines.length - 1) {
                arrowSprite.setSequence(1, true);
            } else {
                arrowSprite.setSequence(0, true);
            }
        }

        if (messagePage < 0) {
            messagePage = 0;
        }
        if (messageLines.length <= messagePage) {
            messagePage = messageLines.length - 1;
        }
    }

    // ============================================
    // INITIALIZATION
    // ============================================

    public GameMenu(GameCanvas canvas) {
        // The canvas goes into a static field, so static helpers such as flushScreen, setSoftkeys
        // and startLevel all act on the canvas given to the latest constructor call.
        gameScreen = canvas;
    }

    /**
     * active is cleared first so keys and paints that arrive during setup are dropped;
     * loadResources sets it again so its flushScreen calls can draw the spinner. The menu opens at
     * entry 0 on the intro screen, not playing and not in a tutorial.
     */
    public final void startGame(int width, int height) {
        active = false;
        screenWidth = width;
        screenHeight = height;
        menuIndex = 0;

        randomizeBackground();
        loadResources();
        playing = false;
        tutorialMode = false;
        active = true;
        introShowing = true;
    }

    /**
     * Called only from the * then # sequence in handleKey. It picks a new scroll direction and
     * restarts both offsets at 0.
     */
    private void reinitBackground() {
        randomizeBackground();
    }

    /**
     * Index 0 loads the pattern unchanged; 1 to 3 load it recolored with that palette row. The
     * game submenus use 3 for Solitaire, 2 for Sudoku and 1 for Mahjong. A failed load is
     * swallowed and leaves the previous image, or null on the first call, in which case
     * paintBackground draws nothing.
     */
    private static void loadBackground(int index) {
        // Row i goes to GMIDlet.loadRecoloredImage for index i. Row 0 is never read, because index
        // 0 takes the plain branch.
        byte[][] palettes = {
                { -16, -16, -16, -28, -28, -28, -40, -40, -40, -14, -14, -14, -24, -24, -24, -12, -12, -12, -8, -100,
                        121, 53 },
                { -1, -52, -52, -14, -63, -63, -27, -73, -73, -1, -47, -47, -11, -57, -57, -1, -39, -39, 9, -80, 121,
                        -57 },
                { -1, -22, -52, -20, -40, -67, -40, -58, -83, -1, -19, -45, -13, -32, -58, -1, -16, -39, 88, -123, 105,
                        56 },
                { -36, -36, -1, -47, -47, -14, -58, -58, -27, -32, -32, -1, -42, -42, -11, -27, -27, -1, 74, -29, -16,
                        123 }
        };
        try {
            if (0 == index) {
                background = Image.createImage("/bg_pattern.png");
            } else {
                background = GMIDlet.loadRecoloredImage("/bg_pattern.png", palettes[index]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads what the intro and the spinner need: the default background, logo, first soft key
     * image, language icons, the intro's sound icons, fonts and the box and page-arrow sprites.
     * Each flushScreen renders a frame between steps, and because active and loading are set
     * first, those frames go through paintSpinner. An exception skips all remaining loads without
     * notice.
     */
    private void loadResources() {
        System.gc();
        Thread.yield();
        try {
            loadBackground(0);
            active = true;
            loading = true;
            flushScreen();

            logoImages[0] = Sprite.loadImage("/new_logo_left.png");
            logoImages[1] = Sprite.loadImage("/new_logo_right.png");
            flushScreen();
            flushScreen();
            softkeyCircle = Sprite.loadImage("/softkey_circle.png");
            softkeyImages[0] = Sprite.loadImage("/softkey_yes.png");

            flushScreen();
            loadLanguageImages();
            flushScreen();
            loadFirstIcons();
            flushScreen();

            // title and text use the same font
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            flushScreen();
            // boxSprite frames the centre icon of every carousel. Each icon painter draws its
            // icons only while the sprite's animFrame is 0.
            boxSprite = new Sprite("/box.spr");
            boxSprite.setSequence(0, true);
            flushScreen();
            flushScreen();
            flushScreen();
            // arrowSprite must exist before setMessage or scrollMessage is used.
            arrowSprite = new Sprite("/sarrow.spr");
            arrowSprite.setSequence(1, true);

            flushScreen();
            System.gc();
            Thread.yield();
            flushScreen();
        } catch (Exception e) {
        }
    }

    /**
     * Runs when the intro is confirmed and loads everything the intro did not need, ending with
     * the music player. Packed images are loaded between Sprite.beginLoading and
     * Sprite.endLoading, the same pairing loadSmallIcons uses under its own name. As in
     * loadResources, an exception skips the rest silently.
     */
    private void loadMenuResources() {
        System.gc();
        Thread.yield();
        flushScreen();
        try {
            rankingArrowImage = Sprite.loadImage("/ranking_arrow_down.png");
            flushScreen();
            talkArrowImage = Sprite.loadImage("/talk-arrow.png");

            flushScreen();
            // Left cap, middle tile and right cap of the frame that paintLabel draws.
            consoleImages = new Image[3];
            consoleImages[0] = Sprite.loadImage("/console_left.png");

            flushScreen();
            consoleImages[1] = Sprite.loadImage("/console_middle.png");
            consoleImages[2] = Sprite.loadImage("/console_right.png");

            Sprite.beginLoading("softkey");
            flushScreen();
            softkeyCircle = Sprite.loadImage("/softkey_circle.png");
            // Slot i must hold the picture for label GMIDlet.texts[1][i], because paintSoftkeys
            // matches text to image only by that index.
            softkeyImages[0] = Sprite.loadPackedImage("/softkey_yes.png");

            softkeyImages[1] = Sprite.loadPackedImage("/softkey_back.png");
            softkeyImages[2] = Sprite.loadPackedImage("/softkey_no.png");
            softkeyImages[3] = Sprite.loadPackedImage("/softkey_no.png");
            softkeyImages[4] = Sprite.loadPackedImage("/softkey_pause.png");
            softkeyImages[5] = Sprite.loadPackedImage("/softkey_pencil.png");
            softkeyImages[6] = Sprite.loadPackedImage("/softkey_pen.png");
            softkeyImages[7] = Sprite.loadPackedImage("/softkey_pile.png");
            softkeyImages[8] = Sprite.loadPackedImage("/softkey_pile_turn-one.png");
            softkeyImages[9] = Sprite.loadPackedImage("/softkey_hint.png");
            softkeyImages[10] = Sprite.loadPackedImage("/softkey_no.png");
            Sprite.endLoading();

            loadSmallIcons();
            flushScreen();
            ratingSprite = new Sprite("/rating.spr");
            ratingSprite.setSequence(0, true);

            flushScreen();
            // The music player is created last; stopMusic and playMusic do nothing while it is null.
            music = new Menu(new String[] { "/menu", "solitaire", "sudoku", "mahjong" });
            System.gc();
            flushScreen();
            Thread.yield();
        } catch (Exception e) {
        }
    }

    // ============================================
    // INPUT HANDLING
    // ============================================

    public final void handleKey(int key) {
        // Flags are tested in the same order paint uses, so the screen being drawn is the one that
        // gets the key. Each branch returns or ends the method, so one screen handler runs per
        // key.
        if (!active)
            return;

        if (loading)
            return;

        if (languageMenuOpen) {
            handleLanguageKey(key);
            return;
        }

        if (introShowing) {
            handleIntro(key);
            return;
        }

        // Paused outside play, only the right soft key does anything: it resumes the canvas.
        // pause() shows just that key in this state.
        if (gameScreen.paused && !playing) {
            handleBackKey(key);
            return;
        }

        // Confirmation dialog
        if (confirmOpen) {
            int action = keyAction(key);
            // Inside a submenu the dialog comes from a game's statistics screen, whose left soft
            // key opens it. Yes passes that game's menuIndex to GMIDlet.resetStatistics. rankingOpen
            // stays set, so either answer returns to the statistics view with soft keys 10 and 1.
            if (submenuOpen) {
                // Confirmation inside a game submenu
                switch (action) {
                    case 1: // Yes
                        switch (menuIndex) {
                            case 0:
                                GMIDlet.resetStatistics(0);
                                break;
                            case 1:
                                GMIDlet.resetStatistics(1);
                                break;
                            case 2:
                                GMIDlet.resetStatistics(2);
                                break;
                        }
                        // setMessageText(null) empties messageLines, so the statistics panel no
                        // longer shows the question.
                        setSoftkeys(10, 1);
                        setMessageText(null);
                        gameScreen.paused = false;
                        confirmOpen = false;
                        break;
                    case 2: // No
                        setSoftkeys(10, 1);
                        setMessageText(null);
                        confirmOpen = false;
                        break;
                }
            } else {
                // Confirmation in the main menu
                switch (action) {
                    case 1: // Yes
                        // Both answers restore the main-menu soft keys (0, 3). Only Yes stops the
                        // music and calls gameScreen.stopRunning.
                        setSoftkeys(0, 3);
                        stopMusic();
                        gameScreen.stopRunning();
                        confirmOpen = false;
                        break;
                    case 2: // No
                        setSoftkeys(0, 3);
                        confirmOpen = false;
                        break;
                }
            }
            return;
        }

        // Main menu navigation
        if (!playing) {
            if (submenuOpen) {
                handleSubmenuKey(key);
                return;
            }
            if (moreGamesOpen) {
                handleMoreGamesKey(key);
                return;
            }
            if (aboutOpen) {
                handleAboutKey(key);
                return;
            }
            handleMainMenuKey(key);

            // Secret key sequence (* followed by #) picks a new background scroll
            if (this.lastKeyCode != key && 0 != key) {
                // Repeating the previous key is ignored rather than counted as a mismatch, so
                // pressing * twice still leaves the sequence armed. A mismatch resets to 0 without
                // retrying that key as a new start. handleMainMenuKey has already seen the key.
                this.lastKeyCode = key;
                inputCode[sequenceIndex] = key;

                // Example: * sets sequenceIndex to 1, and then # reaches length 2 and redraws the
                // background; * followed by 5 resets the sequence to 0 at the 5.
                if (inputCode[sequenceIndex] != secretCode[sequenceIndex]) {
                    sequenceIndex = 0;
                    return;
                }

                sequenceIndex++;
                if (sequenceIndex >= secretCode.length) {
                    reinitBackground();
                    sequenceIndex = 0;
                    return;
                }
            }
        } else {
            // In-game state
            if (gameScreen.paused) {
                // Pause menu open during game
                if (this.tutorialMode) {
                    handleBackKey(key);
                    return;
                }
                handlePauseMenuKey(key);
                return;
            }

            // Open the pause menu on the right soft key
            if (false == this.tutorialMode
                    && gameScreen.isSceneReady()
                    && key == GameCanvas.rightSoftKey) {
                // The pause menu opens on option 0, Return to game. This runs only once the scene
                // reports it is ready, and never in a tutorial.
                gameScreen.pause();
                optionIndex = 0;
                setSoftkeys(0, 1);
            }

            // Game-over state
            if (stateDone == gameState) {
                setSoftkeys(0, 1);
                playing = false;
                gameScreen.paused = false;
                gameScreen.disposeScene();
                boolean wasTutorial = this.tutorialMode;
                this.tutorialMode = false;
                continueAvailable = false;
                // continueAvailable is recomputed from the saved progress of the game that was
                // played, selected by menuIndex (0 Solitaire, 1 Sudoku, 2 Mahjong).
                switch (menuIndex) {
                    case 0:
                        if (GMIDlet.gameProgress[0] != 0) {
                            continueAvailable = true;
                        }
                        break;
                    case 1:
                        if (GMIDlet.gameProgress[1] != 0) {
                            continueAvailable = true;
                        }
                        break;
                    case 2:
                        if (GMIDlet.gameProgress[2] != 0) {
                            continueAvailable = true;
                        }
                        break;
                }
                // With no Continue entry, the cursor moves to entry 1 so it does not sit on the
                // hidden entry 0. After a tutorial, itemIndex stays on the tutorial entry.
                if (false == continueAvailable && !wasTutorial) {
                    itemIndex = 1;
                }
                playMusic(stateNone);
            }
        }
    }

    /**
     * Renders one frame through the canvas straight away; the loaders call it between steps so
     * progress stays visible.
     */
    public static void flushScreen() {
        gameScreen.renderFrame();
    }

    // ============================================
    // RENDERING
    // ============================================

    public final void paint(Graphics graphics) {
        // One screen painter runs per frame, picked by the same flag order as handleKey, and the
        // soft keys are drawn last, on top of it.
        if (!active)
            return;

        if (loading) {
            paintSpinner(graphics);
        } else if (languageMenuOpen) {
            paintLanguageSelect(graphics);
        } else if (introShowing) {
            paintIntro(graphics);
        } else if (gameScreen.paused && !playing) {
            paintPausedScreen(graphics);
        } else if (confirmOpen) {
            paintConfirmDialog(graphics);
        } else if (!playing) {
            if (submenuOpen) {
                paintMenuItems(graphics);
            } else if (moreGamesOpen) {
                paintMoreGamesScreen(graphics);
            } else if (aboutOpen) {
                paintAboutScreen(graphics);
            } else {
                paintMainMenu(graphics);
            }
        } else {
            // In play only overlays are drawn here: the spinner while gameState equals
            // stateAnimating, and the paused screen of a tutorial or the pause menu.
            if (stateAnimating == gameState) {
                paintSpinner(graphics);
            }
            if (gameScreen.paused) {
                if (tutorialMode) {
                    paintPausedScreen(graphics);
                } else {
                    paintPauseMenu(graphics);
                }
            }
        }

        paintSoftkeys(graphics);
    }

    private void paintSoftkeys(Graphics g) {
        // Each of the 11 labels is compared with both status texts, so a side whose text is empty
        // (setSoftkeys with -1) or not in GMIDlet.texts[1] gets no image.
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 11; i++) {
            // Once the scene is done during play, rightStatusText goes to the left corner and
            // leftStatusText to the right; everywhere else each stays on its own side.
            if (playing && !gameScreen.paused && !this.tutorialMode && gameScreen.isSceneDone()) {
                // In-game mode: soft key sides are swapped
                if (gameScreen.rightStatusText.compareTo(GMIDlet.texts[1][i]) == 0) {
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the circle and its icon
                    // sit in the lower corners, one pixel in from the edges.
                    g.drawImage(softkeyCircle, 1, screenHeight - 1, 36);
                    g.drawImage(softkeyImages[i], 1, screenHeight - 1, 36);
                }
                if (gameScreen.leftStatusText.compareTo(GMIDlet.texts[1][i]) == 0) {
                    g.drawImage(softkeyCircle, screenWidth - 1, screenHeight - 1, 40);
                    g.drawImage(softkeyImages[i], screenWidth - 1, screenHeight - 1, 40);
                }
            } else {
                // Standard menu mode
                if (gameScreen.leftStatusText.compareTo(GMIDlet.texts[1][i]) == 0) {
                    g.drawImage(softkeyCircle, 1, screenHeight - 1, 36);
                    g.drawImage(softkeyImages[i], 1, screenHeight - 1, 36);
                }
                if (gameScreen.rightStatusText.compareTo(GMIDlet.texts[1][i]) == 0) {
                    g.drawImage(softkeyCircle, screenWidth - 1, screenHeight - 1, 40);
                    g.drawImage(softkeyImages[i], screenWidth - 1, screenHeight - 1, 40);
                }
            }
        }
    }

    // ============================================
    // MENU NAVIGATION
    // ============================================

    private void handleMainMenuKey(int key) {
        // A selection acts on the entry under the cursor before navigate runs. FIRE, 5 and the
        // left soft key are not movement keys, so navigate then leaves menuIndex unchanged.
        if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
            continueAvailable = false;
            switch (menuIndex) {
                case 0: // Solitaire
                    if (GMIDlet.gameProgress[0] != 0) {
                        continueAvailable = true;
                    }
                    itemIndex = 0;
                    if (!continueAvailable && menuIndex == 0 && 0 == itemIndex) {
                        itemIndex++;
                    }
                    // Each game submenu gets its own recolored background: palette 3 for
                    // Solitaire, 2 for Sudoku and 1 for Mahjong. Leaving a submenu through Back or
                    // the right soft key loads pattern 0 again.
                    loadBackground(3);
                    setSoftkeys(0, 1);
                    submenuOpen = true;
                    break;
                case 1: // Sudoku
                    if (GMIDlet.gameProgress[1] != 0) {
                        continueAvailable = true;
                    }
                    itemIndex = 0;
                    if (!continueAvailable && menuIndex == 1 && 0 == itemIndex) {
                        itemIndex++;
                    }
                    loadBackground(2);
                    setSoftkeys(0, 1);
                    submenuOpen = true;
                    break;
                case 2: // Mahjong
                    if (GMIDlet.gameProgress[2] != 0) {
                        continueAvailable = true;
                    }
                    itemIndex = 0;
                    if (!continueAvailable && menuIndex == 2 && 0 == itemIndex) {
                        itemIndex++;
                    }
                    loadBackground(1);
                    setSoftkeys(0, 1);
                    submenuOpen = true;
                    break;
                case 3: // Options
                    itemIndex = 0;
                    if (menuIndex == 3 && 1 == itemIndex) {
                        itemIndex++;
                    }
                    setSoftkeys(0, 1);
                    submenuOpen = true;
                    break;
                case 4: // About
                {
                    // The About text gets the MIDlet-Version application property in place of its
                    // '%', through fillPlaceholder.
                    setMessageText(fillPlaceholder(
                            GMIDlet.texts[12][0],
                            GMIDlet.midlet.getAppProperty("MIDlet-Version")));
                    // -1 leaves the left soft key empty, since About has nothing to select.
                    setSoftkeys(-1, 1);
                    aboutOpen = true;
                    break;
                }
                case 5: // More games
                    setMessageText(GMIDlet.texts[6][0]);
                    setSoftkeys(0, 1);
                    moreGamesOpen = true;
                    break;
                case 6: // Exit
                    setSoftkeys(0, 1);
                    setMessageText(GMIDlet.texts[18][0]);
                    confirmOpen = true;
                    break;
            }
        }
        // The right soft key anywhere on the main menu asks the same exit question as entry 6.
        if (key == GameCanvas.rightSoftKey) {
            setSoftkeys(0, 1);
            setMessageText(GMIDlet.texts[18][0]);
            confirmOpen = true;
        }
        // Seven entries, 0 to 6; navigate steps over entry 5 when there is no language override.
        menuIndex = navigate(key, menuIndex, 7, boxSprite);
    }

    private void handleSubmenuKey(int key) {
        // menuIndex still holds the main-menu entry that opened the submenu, and it picks the
        // handler. Entries 4 to 6 use their own flags instead of submenuOpen.
        switch (menuIndex) {
            case 0:
                handleSolitaireMenu(key);
                break;
            case 1:
                handleSudokuMenu(key);
                break;
            case 2:
                handleMahjongMenu(key);
                break;
            case 3:
                handleSettingsMenu(key);
                break;
        }
    }

    /**
     * Indices select labels from GMIDlet.texts[1], and -1 gives an empty string, which matches no
     * label, so paintSoftkeys leaves that corner empty. Example: setSoftkeys(-1, 1) shows only
     * label 1, on the right.
     */
    public static void setSoftkeys(int left, int right) {
        gameScreen.setStatusTexts(
                -1 == left ? "" : GMIDlet.texts[1][left],
                -1 == right ? "" : GMIDlet.texts[1][right]);
    }

    /**
     * The music stops before the canvas switches scene. scene is one of the *Action values; level
     * is the submenu choice, where 0 means continue.
     */
    private static void startLevel(int scene, int level) {
        stopMusic();
        gameScreen.setScene(scene, level);
    }

    /**
     * Three modes share this handler: the help text (gameHelpOpen), statistics (rankingOpen) and
     * the icon carousel.
     */
    private void handleSolitaireMenu(int key) {
        // While help is open, every key goes to the page scroller, and the right soft key also
        // returns to the carousel.
        if (gameHelpOpen) {
            scrollMessage(key);
            if (key == GameCanvas.rightSoftKey) {
                setSoftkeys(0, 1);
                gameHelpOpen = false;
                return;
            }
        } else if (rankingOpen) {
            // The left soft key on the statistics screen asks whether to reset them. The reply is
            // handled by the confirmation branch of handleKey while submenuOpen and rankingOpen
            // stay set.
            if (key == GameCanvas.leftSoftKey) {
                setSoftkeys(0, 1);
                setMessageText(GMIDlet.texts[19][0]);
                confirmOpen = true;
            }
            if (key == GameCanvas.rightSoftKey) {
                setSoftkeys(0, 1);
                rankingOpen = false;
                return;
            }
        } else {
            // Carousel entries 0 to 6 are Continue, Draw one, Draw three, Statistics, Tutorial,
            // Help and Back, matching icon slots 13 to 19.
            if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
                switch (itemIndex) {
                    case 0: // Continue
                        playing = true;
                        startLevel(solitaireAction, 0);
                        break;
                    case 1: // Draw one
                        playing = true;
                        startLevel(solitaireAction, 1);
                        // A new game records its mode in gameProgress[0] (1 for draw one, 2 for
                        // draw three), which later enables Continue. Continue itself leaves the
                        // stored value unchanged.
                        GMIDlet.gameProgress[0] = 1;
                        break;
                    case 2: // Draw three
                        playing = true;
                        startLevel(solitaireAction, 2);
                        GMIDlet.gameProgress[0] = 2;
                        break;
                    case 3: // Statistics
                        setSoftkeys(10, 1);
                        rankingOpen = true;
                        setMessageText(null);
                        break;
                    case 4: // Tutorial
                        playing = true;
                        // In a tutorial the right soft key does not open the pause menu, and a
                        // paused tutorial can only resume.
                        this.tutorialMode = true;
                        startLevel(solitaireAction, 4);
                        break;
                    case 5: // Help
                        setMessageText(GMIDlet.texts[8][0]);
                        setSoftkeys(-1, 1);
                        gameHelpOpen = true;
                        break;
                    case 6: // Back
                        loadBackground(0);
                        setSoftkeys(0, 3);
                        submenuOpen = false;
                        break;
                }
            }
            itemIndex = navigate(key, itemIndex, 7, boxSprite);
            // The right soft key leaves the submenu the same way Back does. It is tested after
            // navigate, which ignores that key.
            if (key == GameCanvas.rightSoftKey) {
                loadBackground(0);
                setSoftkeys(0, 3);
                submenuOpen = false;
            }
        }
    }

    private void handleSudokuMenu(int key) {
        if (gameHelpOpen) {
            scrollMessage(key);
            if (key == GameCanvas.rightSoftKey) {
                setSoftkeys(0, 1);
                gameHelpOpen = false;
                return;
            }
        } else if (rankingOpen) {
            if (key == GameCanvas.leftSoftKey) {
                setSoftkeys(0, 1);
                setMessageText(GMIDlet.texts[19][0]);
                confirmOpen = true;
            }
            if (key == GameCanvas.rightSoftKey) {
                setSoftkeys(0, 1);
                rankingOpen = false;
                return;
            }
        } else {
            if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
                // Entries 0 to 7 are Continue, Easy, Medium, Hard, Statistics, Tutorial, Help and
                // Back, matching icon slots 28 to 35.
                switch (itemIndex) {
                    case 0: // Continue
                        playing = true;
                        startLevel(sudokuAction, 0);
                        break;
                    case 1: // Easy
                        playing = true;
                        startLevel(sudokuAction, 1);
                        // gameProgress[1] stores the difficulty in reverse: Easy 3, Medium 2, Hard
                        // 1, while the level passed to startLevel runs 1 to 3 in entry order.
                        GMIDlet.gameProgress[1] = 3;
                        break;
                    case 2: // Medium
                        playing = true;
                        startLevel(sudokuAction, 2);
                        GMIDlet.gameProgress[1] = 2;
                        break;
                    case 3: // Hard
                        playing = true;
                        startLevel(sudokuAction, 3);
                        GMIDlet.gameProgress[1] = 1;
                        break;
                    case 4: // Statistics
                        rankingOpen = true;
                        setSoftkeys(10, 1);
                        setMessageText(null);
                        break;
                    case 5: // Tutorial
                        this.tutorialMode = true;
                        playing = true;
                        startLevel(sudokuAction, 5);
                        break;
                    case 6: // Help
                        setMessageText(GMIDlet.texts[15][0]);
                        setSoftkeys(-1, 1);
                        gameHelpOpen = true;
                        break;
                    case 7: // Back
                        loadBackground(0);
                        setSoftkeys(0, 3);
                        submenuOpen = false;
                        break;
                }
            }
            itemIndex = navigate(key, itemIndex, 8, boxSprite);
            if (key == GameCanvas.rightSoftKey) {
                loadBackground(0);
                setSoftkeys(0, 3);
                submenuOpen = false;
            }
        }
    }

    private void handleMahjongMenu(int key) {
        if (gameHelpOpen) {
            scrollMessage(key);
            if (key == GameCanvas.rightSoftKey) {
                setSoftkeys(0, 1);
                gameHelpOpen = false;
                return;
            }
        } else if (rankingOpen) {
            if (key == GameCanvas.leftSoftKey) {
                setSoftkeys(0, 1);
                setMessageText(GMIDlet.texts[19][0]);
                confirmOpen = true;
            }
            if (key == GameCanvas.rightSoftKey) {
                setSoftkeys(0, 1);
                rankingOpen = false;
                return;
            }
        } else {
            if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
                // Entries 0 to 7 are Continue, the 144, 108 and 72 layouts, Statistics, Tutorial,
                // Help and Back, matching icon slots 20 to 27.
                switch (itemIndex) {
                    case 0: // Continue
                        playing = true;
                        startLevel(mahjongAction, 0);
                        break;
                    case 1: // Size 144
                        playing = true;
                        startLevel(mahjongAction, 1);
                        // For Mahjong, the gameProgress[2] value and the level are the same: 1, 2
                        // or 3.
                        GMIDlet.gameProgress[2] = 1;
                        break;
                    case 2: // Size 108
                        playing = true;
                        startLevel(mahjongAction, 2);
                        GMIDlet.gameProgress[2] = 2;
                        break;
                    case 3: // Size 72
                        playing = true;
                        startLevel(mahjongAction, 3);
                        GMIDlet.gameProgress[2] = 3;
                        break;
                    case 4: // Statistics
                        rankingOpen = true;
                        setSoftkeys(10, 1);
                        setMessageText(null);
                        break;
                    case 5: // Tutorial
                        this.tutorialMode = true;
                        playing = true;
                        startLevel(mahjongAction, 5);
                        break;
                    case 6: // Help
                        setMessageText(GMIDlet.texts[16][0]);
                        setSoftkeys(-1, 1);
                        gameHelpOpen = true;
                        break;
                    case 7: // Back
                        loadBackground(0);
                        setSoftkeys(0, 3);
                        submenuOpen = false;
                        break;
                }
            }
            itemIndex = navigate(key, itemIndex, 8, boxSprite);
            if (key == GameCanvas.rightSoftKey) {
                loadBackground(0);
                setSoftkeys(0, 3);
                submenuOpen = false;
            }
        }
    }

    private void handleSettingsMenu(int key) {
        // Entries are 0 sound, 1 vibration, 2 language and 3 back. navigate decides which of them
        // the cursor can reach.
        if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
            switch (itemIndex) {
                case 0: // Sound toggle
                    // playMusic then passes an index to music.play only if sound is now on.
                    GMIDlet.soundOn = !GMIDlet.soundOn;
                    playMusic(stateNone);
                    break;
                case 1: // Vibration toggle
                    GMIDlet.vibraOn = !GMIDlet.vibraOn;
                    break;
                case 2: // Language
                    // languageIndex is 1-based, because names and icons are read at languageIndex
                    // - 1. Example with three languages: 3 becomes 4, which is above the count, so
                    // it wraps to 1.
                    GMIDlet.languageIndex++;
                    if (GMIDlet.languageCount < GMIDlet.languageIndex) {
                        GMIDlet.languageIndex = 1;
                    }
                    GMIDlet.applyLanguage();
                    setSoftkeys(0, 1);
                    break;
                case 3: // Back
                    setSoftkeys(0, 3);
                    GMIDlet.showScreen(1);
                    submenuOpen = false;
                    break;
            }
        }
        itemIndex = navigate(key, itemIndex, 4, boxSprite);
        if (key == GameCanvas.rightSoftKey) {
            setSoftkeys(0, 3);
            GMIDlet.showScreen(1);
            submenuOpen = false;
        }
    }

    // ============================================
    // GENERIC UTILITIES
    // ============================================

    private int navigate(int key, int index, int count, Sprite sprite) {
        // Moves index one step on RIGHT or 6, or LEFT or 4, and skips hidden entries. These
        // are main-menu entry 5 when GMIDlet.languageOverride is null or empty, settings entry 1
        // always, settings entry 2 with at most one language, and entry 0 of a game submenu when
        // no Continue is offered. Any other key returns index unchanged, so callers pass every key
        // here after handling selection.
        if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_NUM6) {
            // Sequence 1 plays the box animation for a step to the right and sequence 2 for a step
            // to the left, each restarted at frame 0. The icon painters hide the icons until
            // animFrame is back at 0.
            sprite.setSequence(1, false);
            sprite.setFrame(0, true);
            index++;
            // Example on the main menu without an override: RIGHT from 4 gives 5, which is stepped
            // over to 6 (Exit). LEFT from 6 likewise lands on 4.
            if ((null == GMIDlet.languageOverride || GMIDlet.languageOverride.length() <= 0)
                    && !submenuOpen
                    && 5 == index) {
                index++;
            }
            // Wrapping happens after the entry-5 step and before the submenu steps. In a game
            // submenu without Continue, RIGHT from the last entry wraps to 0 and then moves on to
            // 1.
            if (count <= index) {
                index = 0;
            }
            if (submenuOpen && menuIndex == 3 && 1 == index) {
                index++;
            }
            if (GMIDlet.languageCount <= 1 && submenuOpen && menuIndex == 3 && 2 == index) {
                index++;
            }
            if (!continueAvailable && submenuOpen && !lockedMode && !gameScreen.paused) {
                if (menuIndex == 0 && 0 == index)
                    index++;
                if (menuIndex == 1 && 0 == index)
                    index++;
                if (menuIndex == 2 && 0 == index)
                    index++;
            }
        }
        if (key == GameCanvas.LEFT || key == GameCanvas.KEY_NUM4) {
            sprite.setSequence(2, false);
            sprite.setFrame(0, true);
            index--;
            if ((null == GMIDlet.languageOverride || GMIDlet.languageOverride.length() <= 0)
                    && !submenuOpen
                    && 5 == index) {
                index--;
            }
            if (GMIDlet.languageCount <= 1 && submenuOpen && menuIndex == 3 && 2 == index) {
                index--;
            }
            if (submenuOpen && menuIndex == 3 && 1 == index) {
                index--;
            }
            if (!continueAvailable && submenuOpen && !lockedMode && !gameScreen.paused) {
                if (menuIndex == 0 && 0 == index)
                    index--;
                if (menuIndex == 1 && 0 == index)
                    index--;
                if (menuIndex == 2 && 0 == index)
                    index--;
            }
            // Going left, the wrap to count - 1 comes after the steps. Example: in a game submenu
            // without Continue, LEFT from 1 gives 0, then -1, then count - 1 (Back).
            if (index < 0) {
                index = count - 1;
            }
        }
        return index;
    }

    // ============================================
    // RENDERING SCREENS
    // ============================================

    private void paintHeader(Graphics g, int style, String title, String subtitle) {
        // Style 1 draws a white band with black lines behind the title row and then falls into
        // style 0, which draws the two logo halves. Any other style draws neither, but still draws
        // the title and subtitle.
        switch (style) {
            case 1: // Header with background bar
                // The band starts 4 pixels above the title's top edge at y 58 and ends at the
                // title's bottom. Example: a 14-pixel font gives a band from 54 to 72, with lines
                // at 54 and 72.
                fillClippedRect(g, 0, 54, screenWidth, 4 + titleFont.getHeight());
                g.setColor(0, 0, 0);
                g.drawLine(0, 54, screenWidth, 54);

                g.drawLine(0, 58 + titleFont.getHeight(), screenWidth,
                        58 + titleFont.getHeight());
                // falls through to draw the logo
            case 0: // Plain logo header
                g.drawImage(logoImages[0], 0, 0, 20);
                g.drawImage(logoImages[1], screenWidth, 0, 24);
                break;
            default:
                break;
        }

        if (title != null) {
            // Anchor 17 is TOP|HCENTER, so the title is centred across the screen with its top at
            // y 58, inside the band.
            drawText(titleFont, g, title, screenWidth / 2, 58, 17);
        }

        if (subtitle != null) {
            // The subtitle's top sits 28 pixels below the centre of the icon row, which the icon
            // painters place at screenHeight / 2 + 12.
            drawText(titleFont, g, subtitle, screenWidth / 2, screenHeight / 2 + 12 + 28, 17);
        }
    }

    private void paintPausedScreen(Graphics g) {
        paintHeader(g, 0, null, GMIDlet.texts[20][1]);
    }

    public final void pause() {
        // In play, a tutorial gets only the resume key, while a normal game resets the pause
        // cursor to Return to game. On the intro the paused flag is cleared at once, so the intro
        // keeps taking keys. In the other menus the music stops and only the right key, which
        // resumes, is shown.
        if (playing) {
            if (tutorialMode) {
                setSoftkeys(-1, 1);
                return;
            }
            optionIndex = 0;
            setSoftkeys(0, 1);
        } else {
            if (introShowing) {
                gameScreen.paused = false;
                return;
            }
            stopMusic();
            setSoftkeys(-1, 1);
        }
    }

    public final void updateSoftkeys() {
        // Works out the soft key pair again from the flags, testing help and statistics first
        // because submenuOpen is still set under them, and then restarts the menu tune.
        if (gameHelpOpen) {
            setSoftkeys(-1, 1);
        } else if (rankingOpen) {
            setSoftkeys(10, 1);
        } else {
            if (confirmOpen && !submenuOpen) {
                setSoftkeys(0, 1);
            } else if (submenuOpen) {
                setSoftkeys(0, 1);
            } else if (aboutOpen) {
                setSoftkeys(-1, 1);
            } else if (moreGamesOpen) {
                setSoftkeys(0, 1);
            } else {
                setSoftkeys(0, 3);
            }
        }
        playMusic(stateNone);
    }

    private static void handleBackKey(int key) {
        if (key == GameCanvas.rightSoftKey) {
            gameScreen.resume();
        }
    }

    private void paintPauseMenu(Graphics g) {
        paintHeader(g, 1, GMIDlet.texts[9][0], GMIDlet.texts[10][optionIndex]);
        paintPauseIcons(g);
    }

    private void handlePauseMenuKey(int key) {
        if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
            switch (optionIndex) {
                case 0: // Return to game
                    gameScreen.resume();
                    break;
                case 1: // Save and quit
                    // Save and quit goes back to the submenu with Continue enabled and itemIndex
                    // 0, so the cursor rests on Continue. disposeScene runs before the menu music
                    // starts again.
                    playing = false;
                    itemIndex = 0;
                    this.tutorialMode = false;
                    gameScreen.paused = false;
                    GMIDlet.showScreen(1);
                    continueAvailable = true;
                    gameScreen.disposeScene();
                    playMusic(stateNone);
                    break;
            }
        }
        // submenuOpen is still set during play, so navigate's Continue step would hide option 0
        // here if gameScreen.paused did not block it. With two options, RIGHT from 1 wraps to 0.
        optionIndex = navigate(key, optionIndex, 2, boxSprite);
        if (key == GameCanvas.rightSoftKey) {
            gameScreen.resume();
        }
    }

    private void paintMainMenu(Graphics g) {
        // The subtitle is the name of the entry under the cursor, taken from GMIDlet.texts[0].
        paintHeader(g, 1, GMIDlet.texts[20][0], GMIDlet.texts[0][menuIndex]);
        paintMainIcons(g);
    }

    private void paintMenuItems(Graphics g) {
        switch (menuIndex) {
            case 0:
                paintSolitaireMenu(g);
                break;
            case 1:
                paintSudokuMenu(g);
                break;
            case 2:
                paintMahjongMenu(g);
                break;
            case 3:
                paintSettingsMenu(g);
                break;
        }
    }

    private void paintSolitaireMenu(Graphics g) {
        if (gameHelpOpen) {
            paintHeader(g, 0, GMIDlet.texts[2][5], null);
            paintTextPanel(g);
        } else if (rankingOpen) {
            paintHeader(g, 0, GMIDlet.texts[13][0], null);
            paintTextPanel(g);
            // The arrow's x runs from 150 at 0 percent down to 20 at 100 percent. Example: 40
            // percent gives 20 + (130 - 52) = 98.
            int x = 20 + (130 - 130 * GMIDlet.winPercent[0] / 100);
            g.drawImage(rankingArrowImage, x, 141, 20);

            // Labels for the two ends of the scale: anchor 20 (TOP|LEFT) 70 pixels left of centre
            // and anchor 24 (TOP|RIGHT) 70 pixels right of centre.
            drawText(textFont, g, GMIDlet.texts[13][3], screenWidth / 2 - 70, 155, 20);
            drawText(textFont, g, GMIDlet.texts[13][4], screenWidth / 2 + 70, 155, 24);
            ratingSprite.draw(g, screenWidth / 2, 90);
            ratingSprite.nextFrame();
        } else {
            String title = GMIDlet.texts[2][itemIndex];
            paintHeader(g, 1, GMIDlet.texts[17][menuIndex], title);
            paintSolitaireIcons(g);
        }
    }

    private void paintSudokuMenu(Graphics g) {
        if (gameHelpOpen) {
            paintHeader(g, 0, GMIDlet.texts[2][5], null);
            paintTextPanel(g);
        } else if (rankingOpen) {
            paintHeader(g, 0, GMIDlet.texts[13][2], null);
            paintTextPanel(g);
            // Same scale as Solitaire, read from winPercent[1]; the help header in all three games
            // uses GMIDlet.texts[2][5].
            int x = 20 + (130 - 130 * GMIDlet.winPercent[1] / 100);
            g.drawImage(rankingArrowImage, x, 141, 20);

            drawText(textFont, g, GMIDlet.texts[13][3], screenWidth / 2 - 70, 155, 20);
            drawText(textFont, g, GMIDlet.texts[13][4], screenWidth / 2 + 70, 155, 24);
            ratingSprite.draw(g, screenWidth / 2, 90);
            ratingSprite.nextFrame();
        } else {
            String title = GMIDlet.texts[3][itemIndex];
            paintHeader(g, 1, GMIDlet.texts[17][menuIndex], title);
            paintSudokuIcons(g);
        }
    }

    private void paintMahjongMenu(Graphics g) {
        if (gameHelpOpen) {
            paintHeader(g, 0, GMIDlet.texts[2][5], null);
            paintTextPanel(g);
        } else if (rankingOpen) {
            paintHeader(g, 0, GMIDlet.texts[13][1], null);
            paintTextPanel(g);
            // Same scale again, read from winPercent[2], with the Mahjong title taken from
            // GMIDlet.texts[13][1].
            int x = 20 + (130 - 130 * GMIDlet.winPercent[2] / 100);
            g.drawImage(rankingArrowImage, x, 141, 20);

            drawText(textFont, g, GMIDlet.texts[13][3], screenWidth / 2 - 70, 155, 20);
            drawText(textFont, g, GMIDlet.texts[13][4], screenWidth / 2 + 70, 155, 24);
            ratingSprite.draw(g, screenWidth / 2, 90);
            ratingSprite.nextFrame();
        } else {
            String title = GMIDlet.texts[4][itemIndex];
            paintHeader(g, 1, GMIDlet.texts[17][menuIndex], title);
            paintMahjongIcons(g);
        }
    }

    private void paintSettingsMenu(Graphics g) {
        String subtitle = null;
        // For the toggles, texts[5] holds two strings per entry: base = itemIndex * 2, plus 0 when
        // on or 1 when off. Example: vibration off gives texts[5][3].
        int base = itemIndex * 2;
        switch (itemIndex) {
            case 0:
                int offset = GMIDlet.soundOn ? 0 : 1;
                subtitle = GMIDlet.texts[5][base + offset];
                break;
            case 1:
                offset = GMIDlet.vibraOn ? 0 : 1;
                subtitle = GMIDlet.texts[5][base + offset];
                break;
            case 2:
                // Language names are read 1-based, the same way the language icons are.
                subtitle = GMIDlet.languageNames[GMIDlet.languageIndex - 1];
                break;
            case 3:
                subtitle = GMIDlet.texts[5][base - 1];
                break;
        }
        paintHeader(g, 1, GMIDlet.texts[17][menuIndex], subtitle);
        paintSettingsIcons(g);
    }

    private void handleAboutKey(int key) {
        // Other keys page the About text; the right soft key closes it and restores the main-menu
        // soft keys.
        scrollMessage(key);
        if (key == GameCanvas.rightSoftKey) {
            setSoftkeys(0, 3);
            aboutOpen = false;
        }
    }

    private void paintAboutScreen(Graphics g) {
        paintHeader(g, 1, GMIDlet.texts[17][menuIndex], null);
        paintTextPanel(g);
    }

    private void handleMoreGamesKey(int key) {
        scrollMessage(key);
        // Select resumes the canvas and replaces this screen with the confirmation dialog; the
        // right soft key simply closes it.
        if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
            try {
                gameScreen.resume();
                moreGamesOpen = false;
                confirmOpen = true;
            } catch (Exception e) {
            }
        }
        if (key == GameCanvas.rightSoftKey) {
            moreGamesOpen = false;
        }
    }

    private void paintMoreGamesScreen(Graphics g) {
        paintHeader(g, 1, GMIDlet.texts[17][menuIndex], null);
        paintTextPanel(g);
    }

    private void handleIntro(int key) {
        // Confirm blanks the soft keys, sets loading and loads the menu resources, then shows the
        // main menu and starts the music. introShowing is cleared only after loading.
        if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
            setSoftkeys(-1, -1);
            loading = true;
            loadMenuResources();
            GMIDlet.showScreen(1);
            playMusic(stateNone);
            introShowing = false;
            loading = false;
            setSoftkeys(0, 3);
            if (gameScreen.paused) {
                gameScreen.resume();
            }
        }
        if (key == GameCanvas.LEFT || key == GameCanvas.KEY_NUM4) {
            // There are only two choices, so either arrow flips the sound setting; the only
            // difference is the direction of the box animation.
            GMIDlet.soundOn = !GMIDlet.soundOn;
            boxSprite.setSequence(2, false);
            boxSprite.setFrame(0, true);
        }
        if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_NUM6) {
            GMIDlet.soundOn = !GMIDlet.soundOn;
            boxSprite.setSequence(1, false);
            boxSprite.setFrame(0, true);
        }
    }

    private void paintIntro(Graphics g) {
        // Shows GMIDlet.texts[7][1] when sound is on and [7][2] when it is off.
        int offset = GMIDlet.soundOn ? 1 : 2;
        paintHeader(g, 1, GMIDlet.texts[7][0], GMIDlet.texts[7][offset]);
        paintToggleIcons(g);
    }

    private void handleLanguageKey(int key) {
        // Confirm applies the language and leaves only the left soft key. The arrows move
        // languageIndex within 1 to languageCount with wraparound; example with four languages:
        // LEFT from 1 gives 4.
        if (key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5 || key == GameCanvas.leftSoftKey) {
            languageMenuOpen = false;
            GMIDlet.applyLanguage();
            setSoftkeys(0, -1);
            GMIDlet.showScreen(1);
        }
        if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_NUM6) {
            GMIDlet.languageIndex++;
            if (GMIDlet.languageCount < GMIDlet.languageIndex) {
                GMIDlet.languageIndex = 1;
            }
            boxSprite.setSequence(1, false);
            boxSprite.setFrame(0, true);
        }
        if (key == GameCanvas.LEFT || key == GameCanvas.KEY_NUM4) {
            GMIDlet.languageIndex--;
            if (GMIDlet.languageIndex < 1) {
                GMIDlet.languageIndex = GMIDlet.languageCount;
            }
            boxSprite.setSequence(2, false);
            boxSprite.setFrame(0, true);
        }
    }

    private void paintLanguageSelect(Graphics g) {
        paintLanguageIcons(g);
        paintHeader(g, 0, null, GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
    }

    private static void randomizeBackground() {
        Random random = new Random();
        // Math.abs leaves Integer.MIN_VALUE negative, but that value is a multiple of 8, so the
        // remainder is always between 0 and 7.
        bgPattern = Math.abs(random.nextInt()) % 8;
        bgOffsetX = 0;
        bgOffsetY = 0;
    }

    private void paintConfirmDialog(Graphics g) {
        paintHeader(g, 0, null, null);
        paintTextPanel(g);
    }

    private static void paintTextPanel(Graphics g) {
        // Draw rounded rectangle background
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // White (16777215 is 0xFFFFFF) rounded panel at a fixed 4,80, 170 by 93 pixels, with a
        // black outline. Its lines start at x 12 and y 85.
        g.fillRoundRect(4, 80, 170, 93, 20, 20);
        g.setColor(0);
        g.drawRoundRect(4, 80, 170, 93, 20, 20);

        // Draw text lines
        g.setClip(0, 0, screenWidth, screenHeight);
        int lineHeight = textFont.getHeight();
        if (null == messageLines)
            return;
        // Only the current page is drawn, one font height per line, anchored TOP|LEFT (20).
        for (int i = 0; i < messageLines[messagePage].length; i++) {
            drawText(textFont, g, messageLines[messagePage][i], 12, 85 + lineHeight * i, 20);
        }

        // Draw scroll arrow if more pages
        if (1 < messageLines.length) {
            arrowSprite.draw(g, screenWidth / 2, 189);
            arrowSprite.nextFrame();
        }
    }

    /**
     * Set scrolling message text. If wide, pages are three text lines high;
     * otherwise 90 pixels.
     */
    public static void setMessage(String text, boolean wide) {
        // Pages are 160 pixels wide in both modes; only the height differs. Example: with a
        // 15-pixel font, the wide height is 45 and the other is 90, which splitPages turns into
        // line budgets of 3 and 6.
        if (wide) {
            messageLines = null == text ? null
                    : splitPages(text, 160, textFont.getHeight() * 3, textFont);
        } else {
            messageLines = null == text ? null
                    : splitPages(text, 160, 90, textFont);
        }
        messagePage = 0;
        // The arrow is reset to sequence 2, the first-page look, to match messagePage 0.
        arrowSprite.setSequence(2, true);
    }

    private static void setMessageText(String text) {
        setMessage(text, false);
    }

    /**
     * Replaces the first '%' in text with value.
     */
    private static String fillPlaceholder(String text, String value) {
        // The text must contain one, since with none indexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. Example: "A%B" with "x" gives "AxB".
        int index = text.indexOf('%');
        return new StringBuffer()
                .append(text.substring(0, index))
                .append(value)
                .append(text.substring(index + 1))
                .toString();
    }

    /**
     * Turns spaces into '|' line breaks where the next word would not fit
     * into maxWidth. '~' marks a page break.
     */
    private static char[] wrapText(String text, int maxWidth, Font font) {
        // Works on the array from toCharArray, so text itself is unchanged. Only spaces are ever
        // replaced, so the length stays the same, and any '|' or '~' already in text still forces
        // a break.
        int length = text.length();
        int wrapCount = 0;
        int lineWidth = 0;

        int wordWidth = 0;
        int spaceWidth = font.charWidth(' ');
        char[] chars = text.toCharArray();

        for (int pos = 0; pos < length; pos++) {
            if (chars[pos] == ' ') {
                // At each space, the next word is measured up to the following space, '|' or '~'.
                // Measuring stops early once the line would already be too wide, which is enough
                // to decide on a break.
                int scan = pos + 1;
                int width = 0;
                if (scan < length) {
                    do {
                        if (chars[scan] == ' ' || chars[scan] == '|' || chars[scan] == '~') {
                            break;
                        }
                        if (lineWidth + width > maxWidth) {
                            break;
                        }
                        width += font.charWidth(chars[scan]);
                        scan++;
                    } while (scan < length);
                }
                if (lineWidth + width + spaceWidth > maxWidth) {
                    chars[pos] = '|';
                } else {
                    lineWidth += spaceWidth;
                }
            }

            // A break resets the running width, including a space that was just turned into '|'.
            if (chars[pos] != '|' && chars[pos] != '~' && chars[pos] != ' ') {
                lineWidth += font.charWidth(chars[pos]);
            } else if (chars[pos] == '|' || chars[pos] == '~') {
                lineWidth = 0;
            }
        }
        return chars;
    }

    private static String[][] splitPages(String text, int width, int height, Font font) {
        Vector pages = new Vector();
        Vector page = new Vector();
        StringBuffer buffer = new StringBuffer();
        // The line budget is height / font height. A page closes when the budget drops below zero,
        // so it holds one line more than the budget, or when a '~' arrives. Example: height 90
        // with a 15-pixel font gives 6, and a page closes after its 7th line.
        int linesLeft = height / font.getHeight();

        char[] chars = wrapText(text, width, font);
        int length = chars.length;
        for (int pos = 0; pos < length; pos++) {
            if (chars[pos] != '|' && chars[pos] != '~') {
                buffer.append(chars[pos]);
            } else {
                // Each '|' or '~' ends a line; the line ended by '~' joins the current page before
                // that page closes.
                page.addElement(buffer.toString());
                buffer = new StringBuffer();
                linesLeft--;
            }

            if (linesLeft < 0 || chars[pos] == '~') {
                pages.addElement(page);
                page = new Vector();
                linesLeft = height / font.getHeight();
            }
        }

        // The text after the last break is always added, so an empty string still gives one page
        // with one empty line.
        page.addElement(buffer.toString());
        pages.addElement(page);

        // The Vectors are copied into a jagged array, one row per page and one string per line.
        String[][] result = new String[pages.size()][];
        for (int pos = 0; pos < result.length; pos++) {
            Vector page2 = (Vector) pages.elementAt(pos);
            result[pos] = new String[page2.size()];
            for (int j = 0; j < result[pos].length; j++) {
                result[pos][j] = (String) page2.elementAt(j);
            }
        }
        return result;
    }

    // ============================================
    // UI WIDGETS
    // ============================================

    /**
     * Draw a styled label with console border graphics.
     */
    public static void paintLabel(Graphics g, String label, int x, int y,
            String text, boolean centered) {
        // The frame's width comes from the text argument, and the label string is drawn centred on
        // it. Anchor 6 is VCENTER|LEFT, which drawText turns into TOP.
        int textWidth = textFont.stringWidth(text);
        int width = consoleImages[1].getWidth();
        int leftWidth = consoleImages[0].getWidth();
        int yOffset = consoleImages[0].getHeight() / 2 - 1;

        if (centered) {
            // In centred mode, x moves left by half the text width plus the left cap, so the
            // text's middle lands near the given x.
            x -= textWidth / 2 + consoleImages[0].getWidth();
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(consoleImages[0], x, y - 1, 20);

        // Draw middle tiles
        for (int pos = 0; pos < textWidth; pos += width) {
            g.drawImage(consoleImages[1], x + leftWidth, y - 1, 20);
            leftWidth += width;
        }

        g.drawImage(consoleImages[2], x + leftWidth, y - 1, 20);
        int totalWidth = leftWidth + consoleImages[2].getWidth();
        int center = totalWidth / 2;
        drawText(textFont, g, label, x + center - textWidth / 2, y + yOffset, 6);
    }

    private void paintSpinner(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // Nine 40-degree wedges, shaded from dark to light, fill the full circle. MIDP arcs turn
        // counter-clockwise, so the negated start angle makes the wedges turn clockwise as
        // spinAngle grows.
        int angle = -spinAngle;
        g.setColor(86, 112, 114);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle, 40);
        g.setColor(86, 123, 126);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 40, 40);
        g.setColor(96, 141, 144);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 80, 40);
        g.setColor(112, 157, 160);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 120, 40);
        g.setColor(132, 177, 180);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 160, 40);
        g.setColor(156, 201, 204);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 200, 40);
        g.setColor(169, 214, 217);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 240, 40);
        g.setColor(185, 230, 233);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 280, 40);
        g.setColor(210, 236, 238);
        g.fillArc((screenWidth - 64) / 2, (screenHeight - 64) / 2, 64, 64, angle + 320, 40);

        // The angle steps 40 degrees per frame and returns to 0 once it passes 360.
        spinAngle += 40;
        spinAngle = 360 < spinAngle ? 0 : spinAngle;
    }

    // ============================================
    // ICON PAINTING
    // ============================================

    private void paintMainIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Icons are drawn only at animation frame 0; while the box is moving, only its frames
        // show.
        if (0 == boxSprite.animFrame) {
            // Slots 1 to 7 match menuIndex 0 to 6, and the neighbours wrap within 1 to 7. Example:
            // menuIndex 0 gives current 1, previous 7 and next 2.
            int index = 1 + menuIndex;
            int prev = index - 1 < 1 ? 7 : index - 1;
            int next = 7 < index + 1 ? 1 : index + 1;
            // Skip the "more games" icon when it is unavailable
            if ((null == GMIDlet.languageOverride || GMIDlet.languageOverride.length() <= 0)
                    && !submenuOpen && 6 == prev) {
                prev--;
            }
            if ((null == GMIDlet.languageOverride || GMIDlet.languageOverride.length() <= 0)
                    && !submenuOpen && 6 == next) {
                next++;
            }

            // The icon background is drawn first in all three places. Anchor 3 (HCENTER|VCENTER)
            // centres each image on x 33, the screen centre or x 143.
            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(smallIcons[index], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[prev], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[next], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    private void paintToggleIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            // Both sides show the other sound state, so the two choices look like a looping
            // carousel.
            int current = GMIDlet.soundOn ? 8 : 9;
            int left = GMIDlet.soundOn ? 9 : 8;
            int right = GMIDlet.soundOn ? 9 : 8;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(smallIcons[current], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[left], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[right], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    private void paintSettingsIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            int soundIcon = GMIDlet.soundOn ? 8 : 9;
            int language = GMIDlet.languageIndex - 1;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            // With one language, the carousel holds sound and back (slot 12); with more, it holds
            // sound, language and back. Any other itemIndex draws only the backgrounds.
            if (GMIDlet.languageCount <= 1) {
                switch (itemIndex) {
                    case 0:
                        g.drawImage(smallIcons[soundIcon], screenWidth / 2, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[12], 33, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[12], 143, screenHeight / 2 + 12, 3);
                        break;
                    case 3:
                        g.drawImage(smallIcons[12], screenWidth / 2, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[soundIcon], 33, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[soundIcon], 143, screenHeight / 2 + 12, 3);
                        break;
                }
            } else {
                switch (itemIndex) {
                    case 0:
                        g.drawImage(smallIcons[soundIcon], screenWidth / 2, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[12], 33, screenHeight / 2 + 12, 3);
                        g.drawImage(langIcons[language], 143, screenHeight / 2 + 12, 3);
                        break;
                    case 2:
                        g.drawImage(langSmallIcons[language], screenWidth / 2, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[soundIcon], 33, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[12], 143, screenHeight / 2 + 12, 3);
                        break;
                    case 3:
                        g.drawImage(smallIcons[12], screenWidth / 2, screenHeight / 2 + 12, 3);
                        g.drawImage(langIcons[language], 33, screenHeight / 2 + 12, 3);
                        g.drawImage(smallIconsFull[soundIcon], 143, screenHeight / 2 + 12, 3);
                        break;
                }
            }
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    private void paintSolitaireIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            // Slots 13 to 19 follow itemIndex 0 to 6. first is 14 when there is no Continue, so
            // the loop steps over slot 13 the way navigate steps over entry 0. Example: at
            // itemIndex 1 without Continue, current is 14, previous wraps to 19 (Back) and next is
            // 15.
            int first = continueAvailable ? 13 : 14;
            int cur = 13 + itemIndex;
            int prev = cur - 1 < first ? 19 : cur - 1;
            int next = 19 < cur + 1 ? first : cur + 1;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(smallIcons[cur], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[prev], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[next], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    private void paintSudokuIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            // Same layout as Solitaire over slots 28 to 35, with 29 as the first slot when there
            // is no Continue.
            int first = continueAvailable ? 28 : 29;
            int cur = 28 + itemIndex;
            int prev = cur - 1 < first ? 35 : cur - 1;
            int next = 35 < cur + 1 ? first : cur + 1;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(smallIcons[cur], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[prev], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[next], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    private void paintMahjongIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            // Same layout over slots 20 to 27, with 21 as the first slot when there is no
            // Continue.
            int first = continueAvailable ? 20 : 21;
            int cur = 20 + itemIndex;
            int prev = cur - 1 < first ? 27 : cur - 1;
            int next = 27 < cur + 1 ? first : cur + 1;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(smallIcons[cur], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[prev], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[next], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    private void paintPauseIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            // Only slots 36 and 37 are used, so previous and next both show the other option.
            int first = 36;
            int cur = 36 + optionIndex;
            int prev = cur - 1 < first ? 37 : cur - 1;
            int next = 37 < cur + 1 ? first : cur + 1;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(smallIcons[cur], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[prev], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[next], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    /**
     * Returns 1 for confirm, 2 for back, 0 otherwise.
     */
    private static int keyAction(int key) {
        // The page scroller runs first, so select (FIRE or 5) both turns a page and confirms.
        scrollMessage(key);
        if (key == GameCanvas.leftSoftKey || key == GameCanvas.FIRE || key == GameCanvas.KEY_NUM5) {
            return 1;
        }
        if (key == GameCanvas.rightSoftKey) {
            return 2;
        }
        return 0;
    }

    private void paintLanguageIcons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (0 == boxSprite.animFrame) {
            // Languages are 1-based here as well, and the neighbours wrap over 0 to languageCount
            // - 1. With one language, both neighbours show that same language.
            int index = GMIDlet.languageIndex - 1;
            int prev = index - 1 < 0 ? GMIDlet.languageCount - 1 : index - 1;
            int next = GMIDlet.languageCount - 1 < index + 1 ? 0 : index + 1;

            g.drawImage(smallIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 33, screenHeight / 2 + 12, 3);
            g.drawImage(smallIconsFull[0], 143, screenHeight / 2 + 12, 3);

            g.drawImage(langSmallIcons[index], screenWidth / 2, screenHeight / 2 + 12, 3);
            g.drawImage(langIcons[prev], 33, screenHeight / 2 + 12, 3);
            g.drawImage(langIcons[next], 143, screenHeight / 2 + 12, 3);
        }

        if (boxSprite != null) {
            boxSprite.draw(g, screenWidth / 2, screenHeight / 2 + 12);
            boxSprite.nextFrame();
        }
    }

    // ============================================
    // RESOURCE LOADING HELPERS
    // ============================================

    private void loadLanguageImages() {
        try {
            // Arrays are sized from languageCount and file names are built from languageCodes. A
            // failed load prints its trace and leaves the remaining entries null.
            langSmallIcons = new Image[GMIDlet.languageCount];
            langIcons = new Image[GMIDlet.languageCount];
            for (int index = 0; index < GMIDlet.languageCount; index++) {
                String code = GMIDlet.languageCodes[index];
                langIcons[index] = Image.createImage(new StringBuffer()
                        .append("/small_icons_lang__")
                        .append(code)
                        .append(".png")
                        .toString());
                langSmallIcons[index] = langIcons[index];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSmallIcons() {
        String prefix = "/small_";
        // These fresh arrays replace the ones from loadFirstIcons, so slots 0, 8 and 9 are loaded
        // again, this time as packed images.
        smallIcons = new Image[38];
        smallIconsFull = new Image[38];

        try {
            Sprite.beginLoading("sml-icon");
            for (int index = 0; index < 38; index++) {
                smallIconsFull[index] = Sprite.loadPackedImage(new StringBuffer()
                        .append(prefix)
                        .append(iconNames[index])
                        .append(".png")
                        .toString());
            }
            flushScreen();
            Sprite.endLoading();

            // smallIcons gets the same references as smallIconsFull, one per slot.
            for (int index = 0; index < 38; index++) {
                smallIcons[index] = smallIconsFull[index];
            }
            flushScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFirstIcons() {
        String prefix = "/small_";
        try {
            smallIcons = new Image[38];
            smallIconsFull = new Image[38];

            // Only the icon background and the two sound icons are loaded here, which is what
            // paintToggleIcons needs on the intro.
            smallIconsFull[0] = Sprite.loadImage(new StringBuffer()
                    .append(prefix)
                    .append(iconNames[0])
                    .append(".png")
                    .toString());
            smallIconsFull[8] = Sprite.loadImage(new StringBuffer()
                    .append(prefix)
                    .append(iconNames[8])
                    .append(".png")
                    .toString());
            smallIconsFull[9] = Sprite.loadImage(new StringBuffer()
                    .append(prefix)
                    .append(iconNames[9])
                    .append(".png")
                    .toString());

            smallIcons[0] = smallIconsFull[0];
            smallIcons[8] = smallIconsFull[8];
            smallIcons[9] = smallIconsFull[9];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ============================================
    // BACKGROUND RENDERING
    // ============================================

    /**
     * Draw tiled background pattern with scrolling offset.
     */
    public static void paintBackground(Graphics g) {
        // Draws nothing until loadBackground has succeeded once.
        if (background == null)
            return;
        int width = background.getWidth();
        int height = background.getHeight();

        // The offsets advance one pixel per frame only outside play and wrap at the image size, so
        // the pattern stays still during a game.
        if (!playing)
            bgOffsetX = (bgOffsetX + 1) % width;
        if (!playing)
            bgOffsetY = (bgOffsetY + 1) % height;

        // Pattern index determines base offset direction
        int shiftX = 0;
        int shiftY = 0;

        // The sign of each shift sets the direction: -offset moves the tiles up or left as the
        // offset grows, and -size + offset moves them down or right. Example: pattern 0 drifts up
        // only, and pattern 7 drifts up and left.
        switch (bgPattern) {
            case 0:
                shiftY = -bgOffsetY;
                break;
            case 1:
                shiftX = -width + bgOffsetX;
                shiftY = -bgOffsetY;
                break;
            case 2:
                shiftX = -width + bgOffsetX;
                break;
            case 3:
                shiftX = -width + bgOffsetX;
                shiftY = -height + bgOffsetY;
                break;
            case 4:
                shiftY = -height + bgOffsetY;
                break;
            case 5:
                shiftX = -bgOffsetX;
                shiftY = -height + bgOffsetY;
                break;
            case 6:
                shiftX = -bgOffsetX;
                break;
            case 7:
                shiftX = -bgOffsetX;
                shiftY = -bgOffsetY;
                break;
        }

        // Tile the background
        for (int row = 0; row < screenHeight + height; row += height) {
            for (int col = 0; col < screenWidth + width; col += width) {
                g.drawImage(background, col + shiftX, row + shiftY, 20);
            }
        }
    }

    private static void fillClippedRect(Graphics g, int x, int y, int w, int h) {
        // The clip is narrowed to the rectangle for the fill and then reset to the full screen for
        // later drawing.
        g.setClip(x, y, w, h);
        g.setColor(16777215);
        g.fillRect(x, y, w, h);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a dialog message box in-game.
     * Shows scrolling text lines with optional arrow indicator.
     */
    public static void paintMessageBox(Graphics g, int x, int y) {
        if (null == messageLines)
            return;
        // The box is three lines plus 10 pixels of padding tall at minimum and grows with longer
        // pages. Example: a 15-pixel font gives 55 for two lines and 85 for five. The box sits
        // above y by the height of the talk arrow.
        int height = talkArrowImage.getHeight();
        int boxHeight;
        if (messageLines[messagePage].length <= 3) {
            boxHeight = textFont.getHeight() * 3 + 10;
        } else {
            boxHeight = textFont.getHeight() * messageLines[messagePage].length + 10;
        }

        // Draw message box background
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // The box is 170 pixels wide and centred across the screen, whatever x is; only the talk
        // arrow uses x, anchored BOTTOM|LEFT (36) at x,y.
        g.fillRoundRect((screenWidth - 170) / 2, y - (height + boxHeight), 170, boxHeight, 20, 20);
        g.setColor(0);
        g.drawRoundRect((screenWidth - 170) / 2, y - (height + boxHeight), 170, boxHeight, 20, 20);

        // Draw arrow
        g.drawImage(talkArrowImage, x, y, 36);

        // Draw text lines
        for (int i = 0; i < messageLines[messagePage].length; i++) {
            drawText(textFont, g, messageLines[messagePage][i],
                    8, y - (height + boxHeight) + 5 + textFont.getHeight() * i, 20);
        }

        // Draw scroll arrow
        if (1 < messageLines.length) {
            arrowSprite.draw(g, screenWidth / 2 + 30, y - 5);
            arrowSprite.nextFrame();
        }
    }

    // ============================================
    // TEXT RENDERING
    // ============================================

    private static void drawText(Font font, Graphics g, String text, int x, int y, int anchor) {
        // Each call sets the font, the colour (RGB value 208) and a full-screen clip, so callers
        // never need to restore them.
        g.setFont(font);
        g.setColor(208);
        g.setClip(0, 0, screenWidth, screenHeight);

        // If VCENTER anchor, convert to TOP anchor
        if ((anchor & Graphics.VCENTER) != 0) {
            // Graphics.drawString does not accept VCENTER, so it is swapped for TOP and y is moved
            // up by half the font height less 2. Example: a 16-pixel font moves y up by 6.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2 - 2;
        }

        g.drawString(text, x, y, anchor);
    }
}
