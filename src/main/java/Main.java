import javax.microedition.midlet.MIDlet;

/**
 * Main.java — Root MIDlet entry point.
 *
 * Launches the engine initialization, logo animation, language pick, sound prompt,
 * title menu, and main game loop.
 */
public final class Main extends MIDlet implements Runnable {

    /**
     * Null until startApp first runs. The AMS calls startApp again on every resume, and the null
     * check stops a second game thread from starting.
     */
    private Thread thread = null;

    //==========================================================================
    //  MIDlet Lifecycle
    //==========================================================================

    /** Called by the AMS when the MIDlet is destroyed. */
    public final void destroyApp(boolean unconditional) {
        Cleanup.clearAll();       // release engine and resources
        notifyDestroyed();        // standard MIDP destruction signal
    }

    /** Called by the AMS when the MIDlet should pause (incoming call, focus lost, etc). */
    public final void pauseApp() {
        Display.pause();          // notify display / renderer to stop updates
        notifyPaused();           // standard MIDP pause notification
    }

    /** Called by the AMS when the MIDlet is started or resumed. */
    public final void startApp() {
        Display.attach(this);     // bind display system to this MIDlet

        // only create the main thread if it doesn’t already exist
        if (thread == null) {
            try {
                // If the thread cannot be created or started, the error text is shown and the
                // MIDlet ends at once.
                thread = new Thread(this);
                thread.start();   // launch main logic thread
            }
            catch (Exception e) {
                e.printStackTrace();

                // fallback: display error message and terminate
                Display.showError(e.toString());
                notifyDestroyed();
            }
        }
    }

    //==========================================================================
    //  Main Loop
    //==========================================================================

    /**
     * Main execution routine: initialization, menu, gameplay and shutdown.
     */
    public final void run() {
        try {
            //==========================================================
            //  Initialization Sequence
            //==========================================================
            GameState.bricksSheet = SpriteSheet.load("/bricks.s2", null, 0);

            // A third of the screen height, e.g. 320 gives 106. The same band is given to both the
            // progress display and the engine.
            int splitY = Display.height / 3;
            Display.setProgressY(splitY);
            Engine.init(splitY);

            GameState.loadAssets();
            GameState.resetState();

            // Set to 1 before the sound prompt. Only a result of 18 from that prompt sets it back
            // to 0.
            Engine.settings[0] = 1;
            Display.setColors(0, 16777215);

            //==========================================================
            //  Logo Screen
            //==========================================================
            Scene logoScene = new Scene();
            logoScene.reset();
            logoScene.setLimit(splitY);
            Display.setDirty(true);

            Display.push(logoScene, 70, 1, 0);
            // Hint to collect the logo scene before the larger menu and title sheets load.
            System.gc();

            //==========================================================
            //  Loading Bar
            //==========================================================
            Display.fillScreen(false, 16777215, 0);
            int screenH = Display.height;
            int progressBarY = screenH / 3;
            Progress.findLanguages(progressBarY);

            // allocate space for progress bar and menu
            int remainingHeight = screenH - progressBarY;
            // A negative stored value means no language has been chosen yet. With a saved language
            // or a single one, texts load here and a second third is taken from the menu's height.
            // For example, 320 leaves 214 and then 108.
            int savedLanguage = Engine.getSetting(3);
            if (savedLanguage >= 0 || Progress.languageCount == 1) {
                Progress.useLanguage(savedLanguage, progressBarY);
                remainingHeight -= progressBarY;
            }

            // load menu UI graphics and resources
            MenuScreen.loadMenu(remainingHeight);
            Display.setDirty(true);

            //==========================================================
            //  First Run: Language Pick
            //==========================================================
            if (savedLanguage < 0 && Progress.languageCount > 1) {
                // This is the exact opposite of the check above, so texts load through one of the
                // two paths and never both.
                Display.setColors(0, MenuScreen.palette[GameState.colorSet]);
                int language = MenuScreen.pickLanguage(null, 0);
                Display.fillScreen(false, MenuScreen.palette[GameState.colorSet], 0);

                // keep the language and load its texts
                Engine.setSetting(3, language, 0, true, true);
                // The choice is stored before its texts load, so the next launch takes the earlier
                // path and skips this prompt.
                Progress.useLanguage(language, Display.height);
                Display.setDirty(true);
            }

            //==========================================================
            //  Sound Prompt
            //==========================================================
            Display.setDirty(true);
            Display.setColors(0, MenuScreen.palette[GameState.colorSet]);

            // Prompt 17 with yes/no keys. Any result other than 18 leaves setting 0 at 1.
            int confirmResult = MenuScreen.askChoice(17, MenuScreen.yesNoKeys, null, 0);
            if (confirmResult == 18) {
                Engine.settings[0] = 0;
            }

            Display.fillScreen(false, MenuScreen.palette[GameState.colorSet], 0);

            //==========================================================
            //  Title Sequence
            //==========================================================
            SpriteSheet titleSheet = SpriteSheet.load("/title.s2", null, remainingHeight);
            MenuItem titleMenu = new MenuItem();
            titleMenu.setContent(0, titleSheet, 1, 0);
            titleMenu.setHeightLimit(Display.width);
            Display.setDirty(true);

            // intro transition
            MenuScreen.stopTune();
            titleMenu.setFlag(48, true);
            Display.setSoftLabel(0, -24);
            // Placement 3 is used when the title sheet's sizes[3] is below titleLimit, otherwise
            // placement 1.
            Display.place(titleMenu, titleSheet.sizes[3] < Display.titleLimit ? 3 : 1);
            Display.setColors(0, 255);
            Display.push(titleMenu, 70, 1, 5000);
            Display.fillScreen(false, 255, 0);
            System.gc();

            //==========================================================
            //  Main Menu Loop
            //==========================================================
            Display.setColors(0, MenuScreen.palette[GameState.colorSet]);

            boolean replay = false;
            int choice;

            // When replay is set, the menu is not shown and choice is taken as 29, so a retry goes
            // straight back into a level. Any other menu choice leaves the loop and shuts the
            // engine down.
            while ((choice = replay ? 29 : MenuScreen.runMainMenu()) == 29) {
                Display.fillScreen(true, MenuScreen.palette[GameState.colorSet], 0);

                GameState.layoutFor(Display.height);
                Display.setDirty(true);

                // set background for level
                Display.setColors(0, GameState.backColors[GameState.colorSet]);

                // show the main game sprite
                Display.push(Sprite.game, 70, 1, 0);

                Display.setSoftLabel(0, -1);
                Display.setSoftLabel(1, -1);

                // fill background for level
                Display.fillScreen(true, GameState.backColors[GameState.colorSet], 0);

                // check if the player has won or lost
                boolean playerWon = GameState.phase == 3;
                // Phase 3 counts as a win and phase 2 as a loss. Any other phase goes to the else
                // branch.
                boolean playerLost = GameState.phase == 2;

                if (playerWon || playerLost) {
                    Display.setColors(0, GameState.backColors[GameState.colorSet]);

                    // show score / level summary
                    replay = MenuScreen.showResult(playerWon);

                    // only continue if not playing the level again
                    if (!replay) {
                        // reset to menu background
                        Display.fillScreen(false, GameState.backColors[GameState.colorSet], 0);

                        // free temporary menu resources
                        MenuScreen.release();

                        // restore menu palette and color
                        Display.setColors(0, MenuScreen.palette[GameState.colorSet]);

                        // check if game should end overall
                        if (GameState.checkEnd()) {
                            // The saved game is set back to 0 only when checkEnd reports true.
                            Display.fillScreen(false, GameState.backColors[GameState.colorSet], 0);
                            GameState.setSavedGame(0);
                            Display.setColors(0, MenuScreen.palette[GameState.colorSet]);
                        }
                    }

                    // hint to memory manager before reloading a level
                    System.gc();
                } else {
                    // neither win nor loss: maintain current menu state
                    Display.setColors(0, MenuScreen.palette[GameState.colorSet]);
                    // Clearing replay and continuing skips resetState, so state left by any phase
                    // other than 2 or 3 carries into the next menu round.
                    replay = false;
                    continue;
                }

                // reset global gameplay state before going back to the top loop
                GameState.resetState();
            }

            //==========================================================
            //  Exit Cleanup
            //==========================================================
            Display.fillScreen(false, GameState.backColors[GameState.colorSet], 0);
            // Reached only when the loop ends normally. An exception skips this and shows its text
            // instead, and notifyDestroyed below runs in both cases.
            Engine.shutdown(); // shutdown and cleanup
        }
        catch (Exception e) {
            e.printStackTrace();
            Display.showError(e.toString());
        }

        //==========================================================
        //  MIDlet Shutdown
        //==========================================================
        notifyDestroyed();
    }
}
