/*
 * Runs a screen state machine for a board game: the static state (0 to 7) decides what paint
 * draws, how handleKey reacts and what update animates each frame. Changing state takes two steps:
 * requestState only queues a target, and the next update calls startTransition, which shows the
 * loading state 4 while a worker thread runs enterState. enterState frees the previous state's
 * images, loads the next state's assets while raising loadProgress, and only then switches state.
 * One ScrollMenu is refilled by setScreen for every menu page, and BoardGameScreen plays the game
 * in state 3, taking keys through the static pendingKey. The language code and hints flag persist
 * in a record store, MIDI music is stopped and restarted around transitions, and message mode
 * overlays a text page until key 19 closes it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets startTransition hand enterState to a worker thread; the PlayerListener side only
 * receives events from musicPlayer, which playMusic registers only when useMidiPlayers is false.
 */
public final class AppContext implements Runnable, PlayerListener {

    /**
     * showMessage and handleKey append marker words here when they hide or restore the audio.
     */
    public static String log = "";

    /**
     * While true, update skips all per-state logic and paint draws messageLines instead of the
     * current state; only key 19 with messagePending clears it.
     */
    public static boolean messageMode;
    /**
     * Set by the constructor, and registered by playMusic as the listener for musicPlayer.
     */
    public static AppContext instance;

    /**
     * Set by startTransition to the state being left, so enterState knows which resources to
     * release.
     */
    public static int prevState = -1;
    /**
     * Static and -1 until the first transition completes; paint and handleKey match no case for
     * -1, so nothing state-specific happens before then.
     */
    public static int state = -1;
    /**
     * Target of the running transition; paint in state 4 reads it to decide whether to show the
     * loading text and bar.
     */
    public int nextState = -1;

    /**
     * Which menu page setScreen last built; handleKey and paint branch on it while state is 2.
     */
    public int screenId = -1;

    /**
     * Written by the worker thread in enterState and read by paint on the drawing thread, hence
     * volatile; it runs from 0 to 100 and the loading bar shows one cell per full 10.
     */
    public static volatile int loadProgress = 0;


    /**
     * The constructor already uses screenWidth and centerY to build the menu, so these need values
     * before an AppContext is created.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;

    /**
     * A single menu reused for every page and for the pause overlay; setScreen replaces its items,
     * title lines and spacing.
     */
    private ScrollMenu menu;
    private BoardGameScreen board;

    /**
     * Text table filled by loadStrings; code picks entries by fixed index, so every language file
     * must keep the same order.
     */
    public static String[] strings;
    public static long timestamp;
    /**
     * Key waiting for the board; update clears it to -1 after each board.update, so a key reaches
     * the board for one frame only.
     */
    public static int pendingKey;

    /**
     * Game variant picked on screen 21 and passed to board.start; it also picks the edge sprite in
     * enterState.
     */
    private int mode;
    /**
     * Set to 0 only when item 0 of screen 21 starts a game; the other items keep whatever value it
     * had.
     */
    private int level;

    private Sprite backgroundSprite;
    private Sprite logoSprite;
    /**
     * Time of the last blink toggle in state 1; with blinkOn it flips the prompt colour every 300
     * ms.
     */
    private long lastToggleTime;
    private boolean blinkOn;

    /**
     * Both images are loaded on entering state 2 and set to null when leaving it.
     */
    private CachedImage boardImage;
    private CachedImage stripImage;
    public static boolean musicOn = true;
    /**
     * Wrapped text for states 0, 1 and 6; state 1 draws the lines built by state 7, since
     * enterState sets none for state 1.
     */
    private String[] lines;
    public static boolean hintsOn;
    /**
     * Applied only on the musicPlayer path of playMusic.
     */
    public static int volume = 100;
    /**
     * stateStartTime starts the splash wait in state 7; animStartTime and animating then drive the
     * one-second wipe that fills progressValue.
     */
    private long stateStartTime;
    private long animStartTime;
    private boolean animating;
    private int progressValue;
    public static Font font;
    public static Sprite arrowSprite;
    /**
     * One loading-bar cell; its width times 10 gives the bar width in state 4.
     */
    private Sprite dotSprite;
    /**
     * Number of dots, 0 to 3, drawn after the loading label; update advances it every 500 ms.
     */
    private int dotPhase;
    private long dotTime;
    /**
     * True when no language record existed at start; cleared once the hints flag has been saved on
     * the first entry to state 1.
     */
    private boolean firstRun;
    /**
     * Lines shown in message mode; messagePending marks that key 19 may close the message.
     */
    public static String[] messageLines;
    public static boolean messagePending = false;

    public static int frameCount;
    public static int loadCount;
    public static boolean vibration;
    public static boolean exiting;

    /**
     * Milliseconds the splash logo is held before the wipe starts; itemSpacing goes to every
     * menu.setSpacing call and margin is taken off the screen height when sizing the menu.
     */
    public static int splashDelay = 3000;
    public static int itemSpacing = 20;
    public static int margin = 30;

    /**
     * Wraps strings[60] to the screen width less 10 pixels and stops the music with the ignore
     * flag set, so the end-of-media handler does not restart it while the message shows.
     */
    public final void showMessage() {
        messageMode = true;
        messageLines = ScrollMenu.wrapText(strings[60], screenWidth - 10, 1, menu.font, ScrollMenu.bitmapFont);
        log += "hide_";
        stopPlayback(true);
        log += "audioOff_";
        messagePending = true;
    }
    /**
     * Written by requestState and consumed by update; only the last request made before the next
     * update takes effect.
     */
    private static boolean transitionPending = false;
    private static int nextTransition = 0;
    /**
     * Thread running enterState for the current transition; run sets it back to null when loading
     * ends.
     */
    public Thread worker = null;

    /**
     * Advances time-based effects for the current state, then starts any queued transition.
     */
    public final void update() {

        try {
            if (!messageMode)
                switch (state) {
                    case 1: // '\001'
                        // Toggles blinkOn at most once per 300 ms, however often update is called.
                        if (System.currentTimeMillis() - lastToggleTime > 300L) {
                            lastToggleTime = System.currentTimeMillis();
                            blinkOn = !blinkOn;
                        }
                        break;

                    // The splash first waits splashDelay ms, then runs a one-second wipe and
                    // requests state 1 when it ends.
                    case 7: // '\007'
                        if (animating) {
                            // The elapsed time is scaled to a percentage of one second, e.g. 500
                            // ms after animStartTime gives 100 * 500 / 1000 = 50.
                            progressValue = (int) (100L * (System.currentTimeMillis() - animStartTime)) / 1000;
                            if (System.currentTimeMillis() - animStartTime > 1000L)
                                requestState(1);
                        } else if (System.currentTimeMillis() - stateStartTime > splashDelay) {
                            animating = true;
                            animStartTime = System.currentTimeMillis();
                        }
                        break;

                    case 4: // '\004'
                        // Every 500 ms the dot count steps 1, 2, 3, then wraps to 0, so the label
                        // cycles through no dots up to three.
                        if (System.currentTimeMillis() - dotTime > 500L) {
                            dotPhase++;
                            if (dotPhase > 3)
                                dotPhase = 0;
                            dotTime = System.currentTimeMillis();
                        }
                        break;

                    case 3: // '\003'
                        board.update();
                        // The key is cleared after the board has had its chance to read it, so one
                        // press acts on a single frame.
                        pendingKey = -1;
                        break;
                }
            // Runs after the state logic, so a request made this frame (the end of the splash,
            // say) puts the loading screen up in the same call.
            if (transitionPending) {
                startTransition();
                transitionPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the shared menu and board, then queues the first state: the language choice (5) on a
     * first run, otherwise state 0 in the stored language.
     */
    public AppContext() {
        messageMode = false;
        menu = new ScrollMenu(screenWidth, centerY, 1, 2, "123", true, 1, 8);
        // The menu has to exist first, because the shared font is taken from it.
        font = menu.font;
        board = new BoardGameScreen();
        // Set before any music can start, since playMusic registers this object as the player
        // listener.
        instance = this;
        // Local copy used only for the request below; the nextState field is untouched here.
        int nextState;
        // A first run is detected by the missing language record; English (code 1) is loaded so
        // the language page has text to show.
        if (isFirstRun()) {
            firstRun = true;
            loadStrings(1);
            nextState = 5;
        } else {
            firstRun = false;
            // Record index 0 holds the language code as a decimal string, e.g. "6" selects the
            // Czech string file.
            int lang = Integer.valueOf(loadRecord(0)).intValue();
            loadStrings(lang);
            nextState = 0;
        }
        // Only queues the state; state stays -1 until the first update starts the transition.
        requestState(nextState);
    }

    /**
     * Fills segments + 1 evenly spaced stripes, each grown to progress percent of its slot: type 1
     * gives vertical stripes across the width, type 0 horizontal bands down the height.
     */
    private static void drawProgressBar(Graphics g, int type, int segments, int progress, int color) {
        g.setColor(color);
        switch (type) {
            case 1: // '\001'
                int w = screenWidth / segments;
                int i = 0;
                // One extra stripe covers the pixels lost by integer division, e.g. width 240 with
                // 7 segments gives w = 34 and 8 stripes up to x = 238.
                for (int x = 0; i < segments + 1; x += w) {
                    g.fillRect(x, 0, (w * progress) / 100, screenHeight);
                    i++;
                }
                break;

            case 0: // '\0'
                // Example: height 320 and 20 segments give h = 16 and 21 bands; at progress 50
                // each band is 8 pixels tall, and at 100 the bands meet and cover the screen.
                int h = screenHeight / segments;
                int j = 0;
                for (int y = 0; j < segments + 1; y += h) {
                    g.fillRect(0, y, screenWidth, (h * progress) / 100);
                    j++;
                }
                break;
        }
    }

    /**
     * Drops the cached image named at that index of imageNames, so a later load has to read it
     * again.
     */
    public static void releaseImage(int i) {
        CachedImage.remove(imageNames[i]);
    }

    /**
     * Clears to white, then draws either the current state or, in message mode, the message page;
     * exceptions are printed so a bad frame does not end painting.
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            if (!messageMode) {
                switch (state) {
                    case 0: // '\0'
                        g.setFont(font);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        for (int i1 = 0; i1 < lines.length; i1++)
                            g.drawString(lines[i1], centerX - (font.stringWidth(lines[i1]) >> 1), i1 * font.getHeight() + (centerY << 1) / 3, 0);

                        // Frame 0 goes in the bottom-left corner and frame 1 in the bottom-right,
                        // each one pixel in from the edges.
                        arrowSprite.setFrame(0);
                        arrowSprite.setPosition(1, screenHeight - arrowSprite.getHeight() - 1);
                        arrowSprite.paint(g);
                        arrowSprite.setFrame(1);
                        arrowSprite.setPosition(screenWidth - arrowSprite.getWidth() - 1, screenHeight - arrowSprite.getHeight() - 1);
                        arrowSprite.paint(g);
                        break;

                    case 1: // '\001'
                        backgroundSprite.setFrame(0);
                        backgroundSprite.setPosition(0, 0);
                        backgroundSprite.paint(g);
                        g.setFont(font);
                        // blinkOn alternates the text between white and black every 300 ms.
                        g.setColor(blinkOn ? 0xffffff : 0);
                        for (int j1 = 0; j1 < lines.length; j1++)
                            g.drawString(lines[j1], 1, screenHeight - (lines.length - j1) * font.getHeight(), 0);

                        break;

                    case 2: // '\002'
                        g.setFont(font);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // The top offset is rounded to a multiple of 15: screen height 320 and
                        // strip height 42 give (278 >> 1) / 15 + 1 = 10 rows, so boardTopY = 150.
                        int topRows = ((screenHeight - stripImage.height) >> 1) / 15 + 1;
                        int boardTopY = topRows * 15;
                        // In Java >> binds looser than -, so screenWidth - boardImage.width >> 1
                        // halves the difference and centres the board horizontally.
                        boardImage.drawClipped(g, 0, 0, boardImage.width, boardTopY, 0, screenWidth - boardImage.width >> 1, 0, 0);
                        boardImage.drawClipped(g, 0, 0, boardImage.width, boardImage.height, 0, screenWidth - boardImage.width >> 1, boardTopY, 0);
                        // The strip image is tiled left to right at y = 38 plus the board height
                        // until the full width is covered.
                        for (int x = 0; x < screenWidth; x += stripImage.width)
                            stripImage.draw(g, x, 38 + boardImage.height);

                        // A yellow band the height of the title lines plus 2 pixels, edged with
                        // black lines above and below, sits over the menu title; the gradient
                        // below it backs the items.
                        g.setColor(0xfeec00);
                        g.fillRect(screenWidth - menu.baseWidth >> 1, ((screenHeight - menu.baseHeight - stripImage.height) >> 1) - 1, menu.baseWidth, menu.textLines.length * menu.lineHeight + 2);
                        g.setColor(0);
                        g.drawLine(0, ((screenHeight - menu.baseHeight - stripImage.height) >> 1) - 2, menu.baseWidth, ((screenHeight - menu.baseHeight - stripImage.height) >> 1) - 2);
                        g.drawLine(0, (((screenHeight - menu.baseHeight) - stripImage.height) >> 1) + menu.textLines.length * menu.lineHeight + 1, menu.baseWidth, (((screenHeight - menu.baseHeight) - stripImage.height) >> 1) + menu.textLines.length * menu.lineHeight + 1);
                        BoardGameScreen.fillGradientRect(g, screenWidth - menu.baseWidth >> 1, ((screenHeight - menu.height) - stripImage.height + menu.textLines.length * menu.lineHeight + menu.spacing) >> 1, menu.baseWidth, menu.height, 0xfdd600, 0xff7a00, 10, 10, true);
                        menu.paint(g, 0, (screenHeight - menu.baseHeight - stripImage.height) >> 1);
                        // The arrows are centred in the strip when it is taller than them,
                        // otherwise set on the bottom edge, e.g. strip 42 and arrow 13 put them 14
                        // pixels below the strip top.
                        int arrowY = stripImage.height > arrowSprite.getHeight() ? screenHeight - stripImage.height + (stripImage.height - arrowSprite.getHeight()) / 2 : screenHeight - arrowSprite.getHeight();
                        // Frame 0 is left out on pages 23, 27 and 28 and frame 2 on page 20; on
                        // those pages handleKey gives the matching key no action.
                        if (screenId != 28 && screenId != 27 && screenId != 23) {
                            arrowSprite.setFrame(0);
                            arrowSprite.setPosition(1, arrowY);
                            arrowSprite.paint(g);
                        }
                        if (screenId == 20)
                            break;
                        arrowSprite.setFrame(2);
                        arrowSprite.setPosition(screenWidth - arrowSprite.getWidth() - 1, arrowY);
                        arrowSprite.paint(g);
                        break;

                    case 3: // '\003'
                        board.paint(g);
                        // While paused, the same title band, gradient and menu are drawn, centred
                        // on the whole screen since no strip is shown here.
                        if (board.paused) {
                            g.setFont(font);
                            g.setColor(0xfeec00);
                            g.fillRect(screenWidth - menu.baseWidth >> 1, (screenHeight - menu.baseHeight >> 1) - 1, menu.baseWidth, menu.textLines.length * menu.lineHeight + 2);
                            g.setColor(0);
                            g.drawLine(0, (screenHeight - menu.baseHeight >> 1) - 2, menu.baseWidth, (screenHeight - menu.baseHeight >> 1) - 2);
                            g.drawLine(0, (screenHeight - menu.baseHeight >> 1) + menu.textLines.length * menu.lineHeight + 1, menu.baseWidth, (screenHeight - menu.baseHeight >> 1) + menu.textLines.length * menu.lineHeight + 1);
                            BoardGameScreen.fillGradientRect(g, screenWidth - menu.baseWidth >> 1, ((((screenHeight - menu.height) + menu.spacing + menu.textLines.length * menu.lineHeight) >> 1) - 1), menu.baseWidth, menu.height + 1, 0xfdd600, 0xff7a00, 10, 10, true);
                            menu.paint(g, screenWidth - menu.baseWidth >> 1, screenHeight - menu.baseHeight >> 1);
                        }
                        break;

                    case 4: // '\004'
                        // The label and dots are drawn only when loading state 2 or 3; other
                        // transitions show a blank white screen.
                        switch (nextState) {
                            case 2: // '\002'
                            case 3: // '\003'
                                g.setFont(font);
                                g.setColor(0);
                                int dotWidth = ScrollMenu.stringWidth(".", 1, font, null);
                                // Centring uses the width of the label plus three dots, so the
                                // label stays put while the dot count changes.
                                int loadTextWidth = font.stringWidth((new StringBuffer()).append(strings[59]).append("...").toString());
                                int loadLabelWidth = font.stringWidth(strings[59]);
                                int startX = (screenWidth - loadTextWidth) / 2;
                                g.drawString(strings[59], startX, centerY - font.getHeight(), 0);
                                int dotsX = startX + loadLabelWidth;
                                for (int dot = 0; dot < dotPhase; dot++)
                                    g.drawString(".", dotsX + dot * dotWidth, centerY - font.getHeight(), 0);

                                int barWidth = 10 * dotSprite.getWidth();
                                int barX = centerX - (barWidth >> 1);
                                int barY = centerY + font.getHeight();
                                // A one-pixel outline around the ten cell slots of the loading
                                // bar.
                                g.drawRect(barX - 1, barY - 1, barWidth + 1, dotSprite.getHeight() + 1);
                                // the loader thread keeps raising loadProgress while this draws
                                for (int i = 0; i < Math.min(10, loadProgress / 10); i++) {
                                    dotSprite.setFrame(0);
                                    dotSprite.setPosition(barX + i * dotSprite.getWidth(), barY);
                                    dotSprite.paint(g);
                                }

                                break;
                        }
                        break;

                    case 5: // '\005'
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // Behind the language menu a gradient the size of the menu is drawn,
                        // centred on the screen; only the left arrow is drawn here.
                        BoardGameScreen.fillGradientRect(g, screenWidth - menu.baseWidth >> 1, screenHeight - menu.baseHeight >> 1, menu.baseWidth, menu.baseHeight, 0xfdd600, 0xff7a00, 10, 10, true, true);
                        menu.paint(g, screenWidth - menu.baseWidth >> 1, screenHeight - menu.baseHeight >> 1);
                        arrowSprite.setFrame(0);
                        arrowSprite.setPosition(1, screenHeight - arrowSprite.getHeight() - 1);
                        arrowSprite.paint(g);
                        break;

                    case 6: // '\006'
                        g.setFont(font);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        for (int i1 = 0; i1 < lines.length; i1++)
                            g.drawString(lines[i1], centerX - (font.stringWidth(lines[i1]) >> 1), i1 * font.getHeight() + (centerY << 1) / 3, 0);

                        arrowSprite.setFrame(0);
                        // Same layout as state 0, except that the arrows touch the bottom edge
                        // instead of sitting one pixel above it.
                        arrowSprite.setPosition(1, screenHeight - arrowSprite.getHeight());
                        arrowSprite.paint(g);
                        arrowSprite.setFrame(1);
                        arrowSprite.setPosition(screenWidth - arrowSprite.getWidth() - 1, screenHeight - arrowSprite.getHeight());
                        arrowSprite.paint(g);
                        break;

                    case 7: // '\007'
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);

                        logoSprite.setFrame(0);
                        // The logo is centred horizontally and placed one third of the way down
                        // the leftover height.
                        logoSprite.setPosition(screenWidth - logoSprite.getWidth() >> 1, (screenHeight - logoSprite.getHeight()) / 3);
                        logoSprite.paint(g);

                        // White bands grow over the logo as progressValue rises, wiping it away
                        // before state 1 appears.
                        drawProgressBar(g, 0, 20, progressValue, 0xffffff);
                        break;
                }
            } else {
                g.setFont(font);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                for (int i1 = 0; i1 < messageLines.length; i1++)
                    g.drawString(messageLines[i1], centerX - (font.stringWidth(messageLines[i1]) >> 1), i1 * font.getHeight() + (centerY << 1) / 3, 0);

                // The message page shows only the left arrow, matching key 19, which closes it.
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(1, screenHeight - arrowSprite.getHeight() - 1);
                arrowSprite.paint(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns a key code into menu moves, state changes or a pendingKey for the board, branching on
     * message mode, state and screenId; any exception is printed and rethrown as a
     * RuntimeException.
     */
    public final void handleKey(int key) {
        try {
            // Key 19 closes a pending message and restarts the current track in states 2 and 3 if
            // music is on; any other key goes on to the handling below.
            if (messageMode && key == 19 && messagePending) {
                if (musicOn)
                    if (state == 2 || state == 3) {
                        playMusic(-1);
                        log += "audioOn_";
                    }
                messagePending = false;
                messageMode = false;
                messageLines = null;
                return;
            }
            // In state 1 any key except 0 builds page 20 and queues state 2; state is still 1 for
            // the switch below, so no other branch acts on the key.
            if (state == 1 && key != 0) {
                setScreen(20);
                requestState(2);
            }
            switch (key) {
                case 19: // '\023'
                    // In a game, key 19 goes to the board during phases 4, 5 and 6; otherwise it
                    // pauses the board and resets the menu, and if already paused it falls through
                    // to the select handling.
                    if (state == 3) {
                        if (board.phase == 6 || board.phase == 4 || board.phase == 5) {
                            pendingKey = key;
                            return;
                        }
                        if (!board.paused) {
                            board.paused = true;
                            menu.reset();
                            return;
                        }
                    }
                    // otherwise handled like the select key

                case Canvas.KEY_NUM5:
                case 21: // '\025'
                    switch (state) {
                        // Select in state 0 turns music on and starts the splash; key 20 in the
                        // same state turns music off instead.
                        case 0: // '\0'
                            musicOn = true;
                            requestState(7);
                            break;

                        case 7: // '\007'
                            break;

                        case 6: // '\006'
                            // Selecting in state 6 only raises MainCanvas.stopRequested, whose
                            // handling lies with MainCanvas.
                            MainCanvas.stopRequested = true;
                            break;

                        case 2: // '\002'
                            switch (screenId) {
                                case 20: // '\024'
                                    // Items 0 to 3 open pages 21, 24, 22 and 23; item 4 queues
                                    // state 6.
                                    switch (menu.selectedItem) {
                                        case 0: // '\0'
                                            setScreen(21);
                                            break;

                                        case 1: // '\001'
                                            setScreen(24);
                                            break;

                                        case 2: // '\002'
                                            setScreen(22);
                                            break;

                                        case 3: // '\003'
                                            setScreen(23);
                                            break;

                                        case 4: // '\004'
                                            requestState(6);
                                            break;
                                    }
                                    break;

                                case 21: // '\025'
                                    switch (menu.selectedItem) {
                                        case 0: // '\0'
                                            // Queuing state 3 before building page 40 works
                                            // because the transition starts only on the next
                                            // update, and enterState for state 3 then sizes the
                                            // menu from page 40's title lines.
                                            mode = 0;
                                            level = 0;
                                            requestState(3);
                                            setScreen(40);
                                            break;

                                        case 1: // '\001'
                                        case 2: // '\002'
                                            mode = menu.selectedItem;
                                            requestState(3);
                                            setScreen(40);
                                            break;
                                    }
                                    break;

                                case 22: // '\026'
                                    switch (menu.selectedItem) {
                                        case 0: // '\0'
                                            setScreen(27);
                                            break;

                                        case 1: // '\001'
                                            setScreen(28);
                                            break;
                                    }
                                    break;

                                case 24: // '\030'
                                    switch (menu.selectedItem) {
                                        case 0: // '\0'
                                            musicOn = !musicOn;
                                            // The music setting is kept only in memory, while the
                                            // hints setting below is also saved to record 1.
                                            menu.replaceItem((new StringBuffer()).append(strings[7]).append(" ").append(musicOn ? strings[27] : strings[28]).toString(), 0);
                                            if (musicOn)
                                                playMusic(0);
                                            else
                                                stopPlayback(true);
                                            break;

                                        case 1: // '\001'
                                            hintsOn = !hintsOn;
                                            menu.replaceItem((new StringBuffer()).append(strings[41]).append(" ").append(hintsOn ? strings[27] : strings[28]).toString(), 1);
                                            saveRecord(String.valueOf(hintsOn), 1);
                                            break;

                                        case 2: // '\002'
                                            setScreen(25);
                                            break;
                                    }
                                    break;

                                case 25: // '\031'
                                    // Only enabled items act; item 0 stores language 1 and item 1
                                    // language 6 in record index 0, and returning to page 24
                                    // rebuilds its labels in the new language with item 2
                                    // highlighted.
                                    if (menu.itemEnabled[menu.selectedItem]) {
                                        switch (menu.selectedItem) {
                                            case 0: // '\0'
                                                loadStrings(1);
                                                saveRecord(String.valueOf(1), 0);
                                                break;

                                            case 1: // '\001'
                                                loadStrings(6);
                                                saveRecord(String.valueOf(6), 0);
                                                break;
                                        }
                                        setScreen(24);
                                        menu.setScroll(2);
                                    }
                                    break;
                            }
                            break;

                        case 5: // '\005'
                            // The first-run language page saves the choice the same way, then
                            // queues state 0.
                            if (menu.itemEnabled[menu.selectedItem]) {
                                switch (menu.selectedItem) {
                                    case 0: // '\0'
                                        loadStrings(1);
                                        saveRecord(String.valueOf(1), 0);
                                        break;

                                    case 1: // '\001'
                                        loadStrings(6);
                                        saveRecord(String.valueOf(6), 0);
                                        break;
                                }
                                requestState(0);
                            }
                            break;

                        case 3: // '\003'
                            if (board.paused) {
                                switch (menu.selectedItem) {
                                    case 0: // '\0'
                                        // Item 0 unpauses; items 2 and 3 toggle hints and music
                                        // with labels at those menu positions, matching the order
                                        // page 40 builds.
                                        board.paused = !board.paused;
                                        break;

                                    case 1: // '\001'
                                        board.reset();
                                        break;

                                    case 2: // '\002'
                                        hintsOn = !hintsOn;
                                        menu.replaceItem((new StringBuffer()).append(strings[41]).append(" ").append(hintsOn ? strings[27] : strings[28]).toString(), 2);
                                        saveRecord(String.valueOf(hintsOn), 1);
                                        break;

                                    case 3: // '\003'
                                        musicOn = !musicOn;
                                        menu.replaceItem((new StringBuffer()).append(strings[7]).append(" ").append(musicOn ? strings[27] : strings[28]).toString(), 3);
                                        if (musicOn)
                                            playMusic(1);
                                        else
                                            stopPlayback(true);
                                        break;

                                    case 4: // '\004'
                                        // The search thread is told to stop and waited for, so it
                                        // has ended before enterState releases the board's
                                        // resources.
                                        if (board.searchThread != null) {
                                            board.stop = true;
                                            for (; board.searchThread.isAlive(); ) ;
                                        }
                                        requestState(2);
                                        setScreen(20);
                                        break;
                                }
                            } else {
                                // When not paused, the select key reaches the board as 21, whether
                                // it came as 21 or KEY_NUM5.
                                pendingKey = 21;
                            }
                            break;
                    }
                    break;

                case 11: // '\013'
                    switch (state) {
                        case 2: // '\002'
                            // Going back returns to the parent page and scrolls to the item that
                            // opened the child, e.g. page 23 was item 3 of page 20.
                            switch (screenId) {
                                case 21: // '\025'
                                    setScreen(20);
                                    break;

                                case 22: // '\026'
                                    setScreen(20);
                                    menu.setScroll(2);
                                    break;

                                case 23: // '\027'
                                    setScreen(20);
                                    menu.setScroll(3);
                                    break;

                                case 24: // '\030'
                                    setScreen(20);
                                    menu.setScroll(1);
                                    break;

                                case 25: // '\031'
                                    setScreen(24);
                                    menu.setScroll(2);
                                    break;

                                case 27: // '\033'
                                    setScreen(22);
                                    break;

                                case 28: // '\034'
                                    setScreen(22);
                                    menu.setScroll(1);
                                    break;
                            }
                            break;

                        case 6: // '\006'
                            setScreen(20);
                            requestState(2);
                            break;
                    }
                    break;

                case 17: // '\021'
                case Canvas.KEY_NUM8:
                    switch (state) {
                        case 2: // '\002'
                        case 5: // '\005'
                            // Keys 17 and KEY_NUM8 both send 17 to the menu, and 15 and KEY_NUM2
                            // both send 15; during an unpaused game the raw key code goes to the
                            // board instead.
                            menu.handleKey(17);
                            break;

                        case 3: // '\003'
                            if (board.paused)
                                menu.handleKey(17);
                            else
                                pendingKey = key;
                            break;
                    }
                    break;

                case 15: // '\017'
                case Canvas.KEY_NUM2:
                    switch (state) {
                        case 2: // '\002'
                        case 5: // '\005'
                            menu.handleKey(15);
                            break;

                        case 3: // '\003'
                            if (board.paused)
                                menu.handleKey(15);
                            else
                                pendingKey = key;
                            break;
                    }
                    break;

                case 18: // '\022'
                case Canvas.KEY_NUM4:
                    switch (state) {
                        case 2: // '\002'
                            break;

                        case 3: // '\003'
                            // Keys 18, 16, KEY_NUM4 and KEY_NUM6 matter only during an unpaused
                            // game, where the raw code is stored, so the board may see either code
                            // for the same direction.
                            if (!board.paused)
                                pendingKey = key;
                            break;
                    }
                    break;

                case 16: // '\020'
                case Canvas.KEY_NUM6:
                    switch (state) {
                        case 2: // '\002'
                            break;

                        case 3: // '\003'
                            if (!board.paused)
                                pendingKey = key;
                            break;
                    }
                    break;

                case 20: // '\024'
                    switch (state) {
                        // Key 20 does the same back navigation as key 11 and in addition answers
                        // the music question in state 0 with music off.
                        case 0: // '\0'
                            musicOn = false;
                            requestState(7);
                            break;

                        case 7: // '\007'
                            break;

                        case 6: // '\006'
                            setScreen(20);
                            requestState(2);
                            break;

                        case 2: // '\002'
                            switch (screenId) {
                                case 21: // '\025'
                                    setScreen(20);
                                    break;

                                case 22: // '\026'
                                    setScreen(20);
                                    menu.setScroll(2);
                                    break;

                                case 23: // '\027'
                                    setScreen(20);
                                    menu.setScroll(3);
                                    break;

                                case 24: // '\030'
                                    setScreen(20);
                                    menu.setScroll(1);
                                    break;

                                case 25: // '\031'
                                    setScreen(24);
                                    menu.setScroll(2);
                                    break;

                                case 27: // '\033'
                                    setScreen(22);
                                    break;

                                case 28: // '\034'
                                    setScreen(22);
                                    menu.setScroll(1);
                                    break;

                                case 20: // '\024'
                                    break;
                            }
                            break;
                    }
                    break;

                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9:
                    // The corner number keys only go to an unpaused board.
                    if (state == 3 && !board.paused)
                        pendingKey = key;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Runs on the worker thread: frees the previous state's resources, loads the next state's
     * assets while stepping loadProgress, then sets state so paint moves from the loading screen
     * to the new state.
     */
    private void enterState() {
        try {
            // State 7 has no case here, so the sprites it creates stay loaded for state 1, which
            // draws them, and are freed when state 1 is left.
            switch (prevState) {
                case 1: // '\001'
                    releaseImage(0);
                    releaseImage(1);
                    backgroundSprite = null;
                    logoSprite = null;
                    break;

                case 2: // '\002'
                    stopPlayback(true);
                    releaseImage(2);
                    releaseImage(10);
                    boardImage = null;
                    stripImage = null;
                    break;

                case 3: // '\003'
                    // Leaving a game also rebuilds page 20, so the menu is ready when state 2 is
                    // entered again.
                    board.releaseResources();
                    setScreen(20);
                    stopPlayback(true);
                    break;
            }
            // Asks for a collection after the release step, before the next state's images are
            // loaded.
            Runtime.getRuntime().gc();
            switch (nextState) {
                case 0: // '\0'
                    // The arrow sprite is kept when state 5 already created it.
                    if (arrowSprite == null)
                        arrowSprite = createSprite(7);
                    lines = ScrollMenu.wrapText(strings[0], screenWidth - 10, 1, menu.font, ScrollMenu.bitmapFont);
                    break;

                case 1: // '\001'
                    // The first run switches hints on and saves it; later runs read it back from
                    // record 1.
                    if (firstRun) {
                        hintsOn = true;
                        saveRecord(String.valueOf(hintsOn), 1);
                        firstRun = false;
                    } else {
                        hintsOn = !String.valueOf(false).equals(loadRecord(1));
                    }
                    blinkOn = true;
                    break;

                case 2: // '\002'
                    // Each loadProgress step adds two cells to the bar painted in state 4.
                    loadProgress = 20;
                    stripImage = createSheet(10);
                    loadProgress = 40;
                    boardImage = createSheet(2);
                    loadProgress = 60;
                    // Rows that fit above the strip once margin is taken off, e.g. 320 - 30 - 42 =
                    // 248 over line height 16 gives 15 rows and a menu height of 244.
                    int availableHeight = screenHeight - margin - stripImage.height;
                    int rows = availableHeight / menu.lineHeight;
                    menu.setSize(screenWidth, menu.lineHeight * rows + 4);
                    setScreen(20);
                    loadProgress = 80;
                    if (musicOn)
                        playMusic(0);
                    loadProgress = 100;
                    break;

                case 3: // '\003'
                    // Modes 0 and 1 share one edge sprite and mode 2 uses another; any other mode
                    // value leaves the previous edge sprite in place.
                    switch (mode) {
                        case 0: // '\0'
                        case 1: // '\001'
                            BoardGameScreen.edgeSprite = createSprite(4);
                            break;

                        case 2: // '\002'
                            BoardGameScreen.edgeSprite = createSprite(6);
                            break;
                    }
                    loadProgress = 20;
                    BoardGameScreen.boardSprite = createSprite(2);
                    loadProgress = 30;
                    BoardGameScreen.borderSprite = createSprite(10);
                    loadProgress = 40;
                    BoardGameScreen.cursorSprite = createSprite(13);
                    loadProgress = 50;
                    BoardGameScreen.pieceSprites[0] = createSprite(12);
                    loadProgress = 60;
                    BoardGameScreen.pieceSprites[1] = createSprite(11);
                    loadProgress = 70;
                    BoardGameScreen.pieceSprites[2] = createSprite(9);
                    loadProgress = 80;
                    BoardGameScreen.counterSprite = createSprite(15);
                    loadProgress = 90;
                    BoardGameScreen.fontSprite = createSprite(3);
                    // The board starts only after every sprite it uses has been set.
                    board.start(mode, level);
                    int gameAvailableHeight = (screenHeight - margin) - 38;
                    int gameRows = gameAvailableHeight / menu.lineHeight;
                    // The pause menu takes the smaller of its content (5 items plus title lines
                    // plus spacing) and the rows that fit, e.g. line height 16, one title line and
                    // spacing 20 give 116 against 15 * 16 = 240, so height 120.
                    menu.setSize(screenWidth, Math.min(menu.lineHeight * (5 + menu.textLines.length) + menu.spacing, menu.lineHeight * gameRows) + 4);
                    loadProgress = 100;
                    if (musicOn)
                        playMusic(1);
                    break;

                case 5: // '\005'
                    arrowSprite = createSprite(7);
                    // nextTransition is still 5 at this point, so page 25 is built without a
                    // title.
                    setScreen(25);
                    // Reuses the availableHeight variable declared in case 2 (a switch body is one
                    // scope), here holding a row count, e.g. (320 - 60) / 16 = 16 rows, capped at
                    // 6.
                    availableHeight = (screenHeight - 2 * margin) / menu.lineHeight;
                    int visibleRows = Math.min(availableHeight, 6);
                    menu.setSize(screenWidth, menu.lineHeight * visibleRows + 4);
                    break;

                case 6: // '\006'
                    lines = ScrollMenu.wrapText(strings[20], screenWidth - 10, 1, menu.font, ScrollMenu.bitmapFont);
                    break;

                case 7: // '\007'
                    backgroundSprite = createSprite(0);
                    logoSprite = createSprite(1);
                    dotSprite = createSprite(16);
                    // These lines are wrapped to half the width plus 5 and are shown later in
                    // state 1, bottom-left.
                    lines = ScrollMenu.wrapText(strings[46], screenWidth / 2 + 5, 1, menu.font, ScrollMenu.bitmapFont);
                    progressValue = 0;
                    animating = false;
                    stateStartTime = System.currentTimeMillis();
                    break;
            }
            // The switch happens only after loading ends; an exception skips it and leaves state
            // at 4.
            state = nextState;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the target; the transition starts on the next update, so it is safe to call
     * from key handling and from update itself.
     */
    public static void requestState(int state) {
        transitionPending = true;
        nextTransition = state;
    }

    /**
     * Switches to state 4 at once so paint shows the loading screen, then starts a new worker
     * thread to run enterState.
     */
    private void startTransition() {
        loadProgress = 0;
        prevState = state;
        state = 4;
        nextState = nextTransition;
        // The dots restart from none only for the two targets whose loading screen shows them.
        if (nextTransition == 2 || nextTransition == 3) {
            dotPhase = 0;
            dotTime = System.currentTimeMillis();
        }
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Entry point of the worker thread; clearing worker marks that loading has finished.
     */
    public final void run() {
        enterState();
        worker = null;
    }

    /**
     * Record IDs start at 1, so index n lives in record n + 1. Index 0 holds the language code as
     * a decimal string, and index 1 holds the hints flag as "true" or "false".
     */
    private static void saveRecord(String value, int index) {
        // Opens the store (creating it if missing) and closes it on success and after a store
        // error; the bytes use the platform default encoding.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("halmaData", true);
            int count = store.getNumRecords();
            byte data[] = value.getBytes();
            // Appending takes the next free record ID, which equals index + 1 only when every
            // lower index already exists. The first run writes the language (index 0) before the
            // hints flag (index 1), so the IDs line up.
            if (index + 1 > count)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            if (store != null)
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                    closeError.printStackTrace();
                }
        }
    }

    /**
     * Returns null when the record index is past the stored count or the store fails, which
     * isFirstRun relies on.
     */
    private static String loadRecord(int index) {
        String result = null;
        try {
            RecordStore store = RecordStore.openRecordStore("halmaData", true);
            if (index + 1 <= store.getNumRecords()) {
                byte data[] = store.getRecord(index + 1);
                if (data != null)
                    result = new String(data);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A first run is one with no language record at index 0.
     */
    private static boolean isFirstRun() {
        return loadRecord(0) == null;
    }

    /**
     * Adds a leading slash so the name is looked up from the resource root, e.g. "menu.mid"
     * becomes "/menu.mid".
     */
    public static String resourcePath(String filename) {
        return (new StringBuffer()).append("/").append(filename).toString();
    }
    /**
     * Always true, so playMusic always takes the playMidi path. The musicPlayer branch and its
     * listener apply only when this is false.
     */
    public static boolean useMidiPlayers = true;

    /**
     * The index is the track number: playMusic(0) is used in the menus and settings, playMusic(1)
     * in the game.
     */
    public static final String midiFiles[] = {"menu.mid", "bg_4.mid"};
    public static Player musicPlayer;
    /**
     * playMidi indexes this array, so loadMidi has to have filled it before music can play.
     */
    public static Player midiPlayers[];
    public static int currentTrack = 0;
    public static Player activePlayer;
    public static boolean ignoreEndOfMedia = false;

    /**
     * Creates one player per file and returns true only when all were created; an exception
     * returns false and leaves the remaining slots empty.
     */
    public static boolean loadMidi() {
        midiPlayers = new Player[midiFiles.length];
        int j = 0;
        try {
            for (int i = 0; i < midiFiles.length; i++) {
                // The class of the array is used only to reach getResourceAsStream with an
                // absolute resource path.
                InputStream in = midiFiles.getClass().getResourceAsStream((new StringBuffer()).append("/").append(midiFiles[i]).toString());
                midiPlayers[i] = Manager.createPlayer(in, "audio/midi");
                if (midiPlayers[i] != null)
                    j++;
            }

            if (j != midiFiles.length)
                return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the active player first and starts the new track only if that succeeded; the track
     * then loops 30 times and is recorded as the active player.
     */
    private static boolean playMidi(int musicId) {
        if (stopMidi()) {
            try {
                midiPlayers[musicId].realize();
                midiPlayers[musicId].prefetch();
                midiPlayers[musicId].setLoopCount(30);
                midiPlayers[musicId].start();
                activePlayer = midiPlayers[musicId];
                return true;
            } catch (MediaException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * deallocate, not close, keeps the player in midiPlayers reusable for a later playMidi; true
     * is returned when nothing was playing.
     */
    private static boolean stopMidi() {
        if (activePlayer != null) {
            try {
                activePlayer.stop();
                activePlayer.deallocate();
                activePlayer = null;
                return true;
            } catch (MediaException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 repeats currentTrack; currentTrack is updated even when music is off, so a later
     * playMusic(-1) resumes the track last chosen.
     */
    private static void playMusic(int musicId) {
        if (musicId == -1)
            musicId = currentTrack;
        currentTrack = musicId;
        if (musicOn) {
            // Stopping first with the ignore flag set keeps the old player's end event from
            // starting a track again.
            stopPlayback(true);
            if (useMidiPlayers) {
                playMidi(musicId);
                return;
            }
            try {
                InputStream in = midiFiles.getClass().getResourceAsStream((new StringBuffer()).append("/").append(midiFiles[musicId]).toString());
                musicPlayer = Manager.createPlayer(in, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.addPlayerListener(instance);
                VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                vc.setLevel(volume);
                musicPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On end of media, unless the ignore flag is set, the track is restarted after a 50 ms pause;
     * a "stopped" event returns before the flag is cleared, so the flag holds until the next other
     * event.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (event == "stopped") {
                return;
            } else if (event == "endOfMedia" && !ignoreEndOfMedia) {
                stopPlayback(false);
                Thread.sleep(50L);
                playMusic(-1);
            }
            ignoreEndOfMedia = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ignore flag is set before stopping, so the listener sees it when the stop produces
     * events.
     */
    public static void stopPlayback(boolean ignore) {
        ignoreEndOfMedia = ignore;
        if (useMidiPlayers) {
            stopMidi();
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean initialized = true;
    /**
     * Indexes into this table are shared by createSprite, createSheet and releaseImage; imageSizes
     * must keep the same order and length, giving each image's frame width and height.
     */
    public static String imageNames[] = {"s_splash_240x320", "s_logo_210x174", "g_plansza_240x240", "g_fontgraf_17x18", "g_nargl_76x76", "g_ramka_25x25", "g_narmgl_61x61", "g_icons_30x31", "g_font_5x8", "g_pionek3_19x19", "g_pasek_42x42", "g_pionek2_17x17", "g_pionek1_15x15", "g_selector_15x15", "g_strz_17x13", "g_pionekikony_11x11", "g_loader_15x20"};
    public static int imageSizes[][] = {
        {240, 320}, {210, 174}, {240, 240}, {17, 18}, {76, 76}, {25, 25}, {61, 61}, {30, 31}, {5, 8}, {
            19, 19
        }, {42, 42}, {17, 17}, {15, 15}, {15, 15}, {17, 13}, {11, 11}, {
            15, 20
        }
    };

    /**
     * Cuts the image into frames of the listed size and puts the reference pixel at the frame
     * centre.
     */
    public static Sprite createSprite(int index) {
        Sprite sprite = new Sprite(CachedImage.getImage(imageNames[index]), imageSizes[index][0], imageSizes[index][1]);
        sprite.setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
        return sprite;
    }

    /**
     * Loads the image as a CachedImage, which paint draws directly instead of through a Sprite.
     */
    private static CachedImage createSheet(int index) {
        return CachedImage.load(imageNames[index]);
    }

    /**
     * Codes 1, 3, 5 and 6 select a string file; 2, 4 and any other code throw inside the try, and
     * the empty catch leaves the current strings unchanged.
     */
    private static void loadStrings(int language) {
        try {
            switch (language) {
                case 1: // '\001'
                    strings = Main.readLanguage("/strings_en.mas");
                    break;

                case 3: // '\003'
                    strings = Main.readLanguage("/strings_fr.mas");
                    break;

                case 5: // '\005'
                    strings = Main.readLanguage("/strings_de.mas");
                    break;

                case 6: // '\006'
                    strings = Main.readLanguage("/strings_cz.mas");
                    break;

                case 2: // '\002'
                case 4: // '\004'
                default:
                    throw new Exception("ERR");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the shared menu for one page: items, title lines wrapped to the menu width, spacing,
     * and the screenId that paint and handleKey branch on.
     */
    private void setScreen(int screenId) {
        switch (screenId) {
            case 20: // '\024'
                menu.showNumberedList(new String[]{
                            strings[3], strings[15], strings[8], strings[9], strings[10]
                        }, Graphics.HCENTER);
                menu.textLines = ScrollMenu.wrapText(strings[14], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 20;
                break;

            case 21: // '\025'
                menu.showNumberedList(new String[]{
                            strings[4], strings[5], strings[6]
                        }, Graphics.HCENTER);
                menu.textLines = ScrollMenu.wrapText(strings[3], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 21;
                break;

            case 22: // '\026'
                menu.showNumberedList(new String[]{
                            strings[32], strings[33]
                        }, Graphics.HCENTER);
                menu.textLines = ScrollMenu.wrapText(strings[8], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 22;
                break;

            case 23: // '\027'
                // The version is written into strings[29] itself, so the placeholder is replaced
                // once per loaded string table.
                strings[29] = ScrollMenu.replace(strings[29], "[Ver]", Main.VERSION);
                menu.showText(new String[]{
                            strings[29]
                        }, Graphics.LEFT);
                menu.textLines = ScrollMenu.wrapText(strings[9], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 23;
                break;

            case 24: // '\030'
                menu.showNumberedList(new String[]{
                            strings[7], strings[41], strings[19]
                        }, Graphics.HCENTER);
                // Toggle items get their current on or off word appended, so the labels match
                // musicOn and hintsOn when the page opens.
                menu.replaceItem((new StringBuffer()).append(strings[7]).append(" ").append(musicOn ? strings[27] : strings[28]).toString(), 0);
                menu.replaceItem((new StringBuffer()).append(strings[41]).append(" ").append(hintsOn ? strings[27] : strings[28]).toString(), 1);
                menu.textLines = ScrollMenu.wrapText(strings[15], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 24;
                break;

            case 25: // '\031'
                menu.showNumberedList(new String[]{
                            strings[49], strings[54]
                        }, Graphics.HCENTER);
                // The title is left out when the page is built for the first-run language choice
                // in state 5.
                menu.textLines = nextTransition != 5 ? ScrollMenu.wrapText(strings[19], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont) : null;
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 25;
                break;

            case 27: // '\033'
                menu.showText(new String[]{
                            strings[35]
                        }, Graphics.LEFT);
                menu.textLines = ScrollMenu.wrapText(strings[32], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 27;
                break;

            case 28: // '\034'
                menu.showText(new String[]{
                            strings[31]
                        }, Graphics.LEFT);
                menu.textLines = ScrollMenu.wrapText(strings[33], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 28;
                break;

            case 40: // '('
                // Item order here is what handleKey relies on in state 3: resume, reset, hints,
                // music, quit.
                menu.showNumberedList(new String[]{
                            strings[12], strings[13], strings[41], strings[7], strings[14]
                        }, Graphics.HCENTER);
                menu.replaceItem((new StringBuffer()).append(strings[7]).append(" ").append(musicOn ? strings[27] : strings[28]).toString(), 3);
                menu.replaceItem((new StringBuffer()).append(strings[41]).append(" ").append(hintsOn ? strings[27] : strings[28]).toString(), 2);
                menu.textLines = ScrollMenu.wrapText(strings[18], menu.width, menu.fontType, menu.font, ScrollMenu.bitmapFont);
                menu.setSpacing(itemSpacing, Graphics.VCENTER);
                this.screenId = 40;
                // Building this page also unpauses the board, so a game starts running.
                board.paused = false;
                break;
        }
    }
}
