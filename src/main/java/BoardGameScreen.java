import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs one game session on a 16x16 board stored row-major as cell = row * 16 + col, so cell 34 is
 * row 2, column 2. Phases: 1 picks a piece, 2 picks a target, 3 animates the hop chain, 4 shows
 * the opening message, 5 shows the end message, and 6 shows a message that returns to phase
 * returnPhase when dismissed. run() executes aiTurn on searchThread while update() and paint()
 * keep running on the caller's thread.
 */
public final class BoardGameScreen implements Runnable {

    /**
     * Sixteen colours for the hint squares in phase 2. paint picks the entry at (highlightDepth +
     * distance from the selected piece) % 16, and update advances highlightDepth every 150 ms, so
     * the colours travel outward from the piece. The second half repeats the first half in
     * reverse, so the sequence runs smoothly when the index wraps from 15 back to 0.
     */
    private final int[] highlightColors = {16706560, 16638208, 16504320, 16435968, 16302080, 16233728, 16099840,
            16031488, 15964672, 16031488, 16099840, 16233728, 16302080, 16435968, 16504320, 16638208};
    /**
     * Pieces per side: 19 in the two-player layouts and 13 in the four-player one. checkWinner
     * reports a win when a side's target count reaches this value, and it derives the computer's
     * stage changes from it.
     */
    private int pieceCount;
    /**
     * Mode passed to start. 0 pits key input against the computer on side 0, 1 has two sides on
     * key input, and 2 has four sides on key input. It selects the layout, the counters painted,
     * the end rules and whether advanceTurn announces each new turn.
     */
    private int mode;
    /**
     * Kept only so reset can pass it back to start. start stores -1 here outside mode 0.
     */
    private int aiLevel;
    public int phase;
    /**
     * Phase restored when a phase 6 message is dismissed and the game goes on.
     */
    private int returnPhase;
    /**
     * Pixel origin of cell 0. Each cell is 15 pixels square, so cell c is drawn at boardX + (c %
     * 16) * 15, boardY + (c / 16) * 15.
     */
    private int boardX;
    private int boardY;
    /**
     * Side length of each triangular corner: 5 with 19 pieces and 4 with 13. The move tests in
     * buildMoveTree, markReachablePath, markReachable and expandReachableFrom use it to keep a
     * piece that is inside its target corner from moving back out, and evaluate uses it for the
     * home-corner term.
     */
    private int edgeDepth;
    /**
     * One byte per cell, 0 for empty and 1 to 4 for a player's piece type.
     */
    private byte[] board;
    /**
     * Cells the piece under consideration can reach. buildMoveTree fills it for the selected
     * piece, and markReachable refills the same array for every piece the search tries. paint
     * shows it as hint squares in phase 2.
     */
    private boolean[] selectable;
    /**
     * Board cell under the key cursor. start, and advanceTurn in modes 1 and 2, put it at 136,
     * which is row 8, column 8.
     */
    private int cursor;
    /**
     * Index 0 to 3 into playerTypes of the side to move. In the layouts set by start, the side's
     * piece type is currentSide + 1, and paint relies on this when it uses currentSide as a piece
     * sprite frame.
     */
    private int currentSide;
    /**
     * Piece type moved by the computer: 1 in mode 0 and -1 otherwise. The value -1 matches no
     * playerTypes entry, so in that case every side waits for keys.
     */
    private byte aiPiece;
    /**
     * Piece type per side, with 0 for a side that takes no part. Modes 0 and 1 use sides 0 and 2
     * with types 1 and 3, and mode 2 uses types 1 to 4 on sides 0 to 3. removePlayer sets an entry
     * to 0, and advanceTurn then skips that side.
     */
    private byte[] playerTypes;
    /**
     * Search stage per side: 1 at the start, 2 once the computer has pieceCount / 2 pieces (9 of
     * 19) in its target corner, and 4 once all but three are there. Only the computer's side is
     * promoted, in checkWinner. evaluate, generate, negamax and findBestMove all switch on this
     * value.
     */
    private byte[] playerStates;
    /**
     * Pieces per side currently inside its target corner. checkWinner refreshes it after each
     * move, and paint draws it.
     */
    private byte[] targetCounts;
    /**
     * Pieces per side still inside its own starting corner. checkWinner refreshes it, and
     * homeRuleLoser and the turn 35 warning read it. Sides not in play hold 0.
     */
    private byte[] homeCounts;
    /**
     * Cells of the move being animated, with the start cell first and the target last, so its
     * length minus one is the number of hops. The same length picks the hop banner drawn while
     * inputLocked is set.
     */
    private short[] moveSequence;
    /**
     * Rounds played. advanceTurn increments it each time play comes back to firstSide. The
     * home-area rule applies from 40, the warning comes at 35, and evaluate scales its home-corner
     * term by turnCount >> 2.
     */
    private int turnCount;
    private int searchDepth;
    /**
     * Level at which negamax stops and evaluates. findBestMove sets it from searchDepth and then
     * lowers it to leafDepth each time a child becomes the best move, so the children after that
     * are searched no deeper than where that line ended.
     */
    private int moveDepth;
    /**
     * Set when a move's animation starts. update compares the elapsed time with the per-step
     * interval before each animation step.
     */
    private long stepTime;
    /**
     * Time of the last cursor frame change. update advances cursorFrame and highlightDepth every
     * 150 ms.
     */
    private long frameTime;
    /**
     * Time the last hop finished, used for the 250 ms pause between hops. It is set to 0 when a
     * move starts, so the first hop begins at once.
     */
    private long hopEndTime;
    /**
     * Pixel position of the moving piece in phase 3, interpolated by update and drawn by paint.
     */
    private int animX;
    private int animY;
    /**
     * Step 0 to 7 within the current hop. Reaching 8 moves pathIndex on and resets the step to 0.
     */
    private int animStep;
    /**
     * Index in moveSequence of the cell the current hop leaves from. The piece has arrived when
     * this reaches moveSequence.length - 1.
     */
    private int pathIndex;
    /**
     * Side that moves first. turnCount advances whenever play returns to it.
     */
    private int firstSide;
    private int cursorFrame;
    /**
     * Offset 0 to 15 into highlightColors, advanced every 150 ms in phases 1 and 2.
     */
    private int highlightDepth;
    private long lockTime;
    /**
     * Set halfway through the last hop of a move of three or more hops made by key input. While it
     * is set, paint shows the hop banner in place of the message window, and phases 1, 2 and 6,
     * and the computer's phase 3, wait until 1.5 s after lockTime before clearing it.
     */
    private boolean inputLocked;
    /**
     * Toggled in phase 2 each time the cursor animation wraps to frame 0. While it is true, the
     * selected piece is painted with frame 4.
     */
    private boolean cursorBlink;
    /**
     * When true, update returns at once; paint still draws the unchanged state.
     */
    public boolean paused;
    private boolean passTurn;
    public static Sprite boardSprite;
    public static Sprite edgeSprite;
    public static Sprite borderSprite;
    public static Sprite cursorSprite;
    /**
     * Three piece images. Index 0 serves pieces at rest, the start of each hop and the bottom bar.
     * Indices 1 and 2 serve the later steps of a hop in phase 3 and are centred on the cell.
     */
    public static Sprite[] pieceSprites;
    public static Sprite counterSprite;
    public static Sprite fontSprite;
    /**
     * True from the moment update starts searchThread until aiTurn has a move or gives up. While
     * it is set, key input and a second search are blocked and paint shows the thinking text.
     */
    private boolean thinking;
    /**
     * Cell the moving or selected piece came from; paint blinks the piece on it in phase 2.
     */
    private int selectedCell;
    private int targetCell;
    /**
     * Message box drawn 70 pixels high above the bottom bar in phases 4, 5 and 6.
     */
    private ScrollMenu msgWindow;
    public Random rnd;
    /**
     * Level of the most recent position negamax scored as a leaf. findBestMove uses it to prefer,
     * among equal scores, the line that ended sooner.
     */
    public int leafDepth;
    /**
     * Result of homeRuleLoser after the last move: a losing player type, or 0 for a draw.
     */
    public int loser;
    /**
     * Piece type returned by checkWinner for the move just finished, or -1 if no one has won.
     */
    public int moveWinner;
    private int generated = 0;
    /**
     * Type of the message last passed to showMessage; it is -1 after advanceTurn. Type 1 makes
     * dismissal remove the losing side, and while it is pending advanceTurn does not count a
     * round.
     */
    private int pendingMsgId;
    /**
     * Dots drawn after the thinking text, cycling from 0 to 3 every 500 ms.
     */
    private int dotCount;
    private long dotsTime;
    /**
     * Thread running aiTurn; update creates a new one for each computer turn.
     */
    public Thread searchThread;
    /**
     * Raised by start to end a running search. negamax and findBestMove return early when they see
     * it, and aiTurn then drops its result without touching the board.
     */
    public boolean stop;
    /**
     * Wrapped lines of the thinking text without its final dots, which paint draws separately.
     */
    private String[] thinkingLines;
    /**
     * Wrapped banner texts for moves of three, four, and five or more hops.
     */
    private String[] shortJumpLines;
    private String[] mediumJumpLines;
    private String[] longJumpLines;
    /**
     * Hop routes built by buildMoveTree for the selected piece. Node 0 is the start cell, and each
     * reachable cell has a node with a hop depth and links back toward the start, which getPath
     * follows.
     */
    private NodeTable moveTree;
    /**
     * Count of nodes added or revisited by buildMoveTree and markReachablePath.
     */
    public int cellCount;

    /**
     * Only allocates the three piece sprite slots; start creates the board and all game state.
     */
    public BoardGameScreen() {
        pieceSprites = new Sprite[3];
    }

    // Releases the board state and the graphics references owned by this screen.
    public final void releaseResources() {
        // start allocates all of these arrays again, so it has to run before update or paint use
        // this screen after a release.
        rnd = null;
        board = null;
        selectable = null;
        playerTypes = null;
        playerStates = null;
        targetCounts = null;
        homeCounts = null;
        moveSequence = null;
        this.msgWindow = null;
        cursorSprite = null;
        this.searchThread = null;
        AppContext.releaseImage(15);
        counterSprite = null;
        AppContext.releaseImage(2);
        AppContext.releaseImage(12);
        AppContext.releaseImage(11);
        AppContext.releaseImage(9);
        AppContext.releaseImage(3);
        AppContext.releaseImage(8);
        AppContext.releaseImage(10);
        AppContext.releaseImage(8);
        ScrollMenu.bitmapFont = null;
        // The mode-dependent image follows the mode of the session that ran last.
        AppContext.releaseImage(mode == 2 ? 6 : 4);
        fontSprite = null;
        boardSprite = null;
        edgeSprite = null;
        pieceSprites[0] = null;
        pieceSprites[1] = null;
        pieceSprites[2] = null;
        borderSprite = null;
    }

    // Starts a board game session for the selected mode and computer level.
    public final void start(int mode, int aiLevel) {
        // The search thread checks stop, then returns early from negamax and findBestMove. This
        // spin waits for it to end, so it cannot write into the arrays that are replaced below.
        if (searchThread != null) {
            this.stop = true;
            while (this.searchThread.isAlive()) {
            }
        }

        this.stop = false;
        this.board = new byte[256];
        this.selectable = new boolean[256];
        this.playerTypes = new byte[4];
        this.playerStates = new byte[4];
        this.targetCounts = new byte[4];
        this.homeCounts = new byte[4];
        this.moveSequence = null;
        // Seeded from the clock, so the first side and the noise in the search's move ordering
        // differ between sessions.
        this.rnd = new Random(System.currentTimeMillis());
        this.passTurn = false;
        this.pendingMsgId = -1;
        this.msgWindow = new ScrollMenu(AppContext.screenWidth, 70, 1, 2, null,
                false, 1, 10);
        this.msgWindow.loopAtEnd = true;
        // Centres the 240 pixel board of 16 cells of 15 pixels: a 320 pixel screen gives boardX 40
        // and a 240 pixel screen gives 0. boardY 38 leaves room for the counter strip painted
        // above the board.
        this.boardX = AppContext.screenWidth - 240 >> 1;
        this.boardY = 38;

        for (int i = 0; i < (this.board).length; ++i) {
            this.board[i] = 0;
        }

        switch (mode) {
            case 2:
                // Four players with types 1 to 4 on sides 0 to 3, each starting in its own corner.
                this.playerTypes[0] = 1;
                this.playerTypes[1] = 2;
                this.playerTypes[2] = 3;
                this.playerTypes[3] = 4;

                // For each side, row i = 0 to 3 takes 4 - i cells, a triangle of 4 + 3 + 2 + 1 =
                // 10 cells. It is mirrored into the side's corner: top-left for side 0 (cells 0 to
                // 3, 16 to 18, 32, 33 and 48), top-right for side 1, bottom-right for side 2 and
                // bottom-left for side 3.
                for (int i1 = 0; i1 < 4; ++i1) {
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < 4 - i; ++j) {
                            switch (i1) {
                                case 0:
                                    this.board[i * 16 + j] = this.playerTypes[i1];
                                    break;

                                case 1:
                                    this.board[i * 16 + (15 - j)] = this.playerTypes[i1];
                                    break;

                                case 2:
                                    this.board[(15 - i) * 16 + (15 - j)] = this.playerTypes[i1];
                                    break;

                                case 3:
                                    this.board[(15 - i) * 16 + j] = this.playerTypes[i1];
                                    break;
                            }
                        }
                    }

                    // Three more cells per side on the next diagonal, where row + column = 4,
                    // bring each side to 13 pieces. For side 0, cells 19, 34 and 49 are rows 1, 2
                    // and 3 at columns 3, 2 and 1, and the other sides use the mirrored cells.
                    switch (i1) {
                        case 0:
                            this.board[19] = this.playerTypes[i1];
                            this.board[34] = this.playerTypes[i1];
                            this.board[49] = this.playerTypes[i1];
                            break;

                        case 1:
                            this.board[28] = this.playerTypes[i1];
                            this.board[45] = this.playerTypes[i1];
                            this.board[62] = this.playerTypes[i1];
                            break;

                        case 2:
                            this.board[206] = this.playerTypes[i1];
                            this.board[221] = this.playerTypes[i1];
                            this.board[236] = this.playerTypes[i1];
                            break;

                        case 3:
                            this.board[193] = this.playerTypes[i1];
                            this.board[210] = this.playerTypes[i1];
                            this.board[227] = this.playerTypes[i1];
                            break;
                    }
                }

                this.aiPiece = -1;
                this.pieceCount = 13;
                this.edgeDepth = 4;
                this.mode = mode;
                this.aiLevel = -1;
                // Every piece starts at home, so each home count starts at the full piece count.
                this.homeCounts[3] = this.homeCounts[2] = this.homeCounts[1] = this.homeCounts[0] = (byte) this.pieceCount;
                // Math.abs of nextInt() % 4 gives 0 to 3, so any of the four sides may start.
                this.firstSide = Math.abs(this.rnd.nextInt() % 4);
                showMessage(0, this.firstSide);
                this.highlightDepth = 0;
                break;

            case 1:
            case 0:
                // Two players: side 0 with type 1 in the top-left corner and side 2 with type 3 in
                // the bottom-right. Sides 1 and 3 hold 0 and never move.
                this.playerTypes[0] = 1;
                this.playerTypes[1] = 0;
                this.playerTypes[2] = 3;
                this.playerTypes[3] = 0;
                this.board[32] = 3;

                // Triangles of 5 + 4 + 3 + 2 + 1 = 15 cells, plus four cells on the diagonal row +
                // column = 5, bring each side to 19. The top-left uses cells 20, 35, 50 and 65,
                // and the mirrored bottom-right uses 190, 205, 220 and 235. The index 2 * i2 maps
                // loop index 1 to side 2.
                for (int i2 = 0; i2 < 2; ++i2) {
                    for (int i = 0; i < 5; ++i) {
                        for (int j = 0; j < 5 - i; ++j) {
                            switch (i2) {
                                case 0:
                                    this.board[i * 16 + j] = this.playerTypes[i2];
                                    break;

                                case 1:
                                    this.board[(15 - i) * 16 + (15 - j)] = this.playerTypes[2 * i2];
                                    break;
                            }
                        }
                    }

                    switch (i2) {
                        case 0:
                            this.board[20] = this.playerTypes[i2];
                            this.board[35] = this.playerTypes[i2];
                            this.board[50] = this.playerTypes[i2];
                            this.board[65] = this.playerTypes[i2];
                            break;

                        case 1:
                            this.board[190] = this.playerTypes[2 * i2];
                            this.board[205] = this.playerTypes[2 * i2];
                            this.board[220] = this.playerTypes[2 * i2];
                            this.board[235] = this.playerTypes[2 * i2];
                            break;
                    }
                }

                if (mode == 0) {
                    this.aiPiece = 1;
                    this.aiLevel = aiLevel;
                } else if (mode == 1) {
                    this.aiPiece = -1;
                    this.aiLevel = -1;
                }

                this.pieceCount = 19;
                this.mode = mode;
                this.edgeDepth = 5;
                // The parameter aiLevel is used here even in mode 1, where the field is set to
                // -1. The result becomes the AI search depth in findBestMove: 0 gives depth 1, 1
                // gives depth 3.
                this.searchDepth = 2 * aiLevel + 1;
                // Only sides 0 and 2 have pieces, so the unused sides hold a home count of 0.
                // homeRuleLoser and the turn 35 warning rely on this.
                this.homeCounts[0] = this.homeCounts[2] = (byte) this.pieceCount;
                this.homeCounts[3] = 0;
                this.homeCounts[1] = 0;
                // nextInt() % 2 is -1, 0 or 1. Doubled and made absolute, it becomes 0 or 2, so
                // only a side in play can start.
                this.firstSide = Math.abs(2 * (this.rnd.nextInt() % 2));
                // Message 7 replaces the usual first-turn message only when the computer (side 0 in
                // mode 0) moves first.
                if (this.mode != 0 || this.firstSide != 0) {
                    showMessage(0, this.firstSide);
                } else {
                    showMessage(7, this.firstSide);
                }
                break;
        }

        int i3;
        for (i3 = 0; i3 < this.selectable.length; ++i3) {
            this.selectable[i3] = false;
        }

        this.playerStates[0] = 1;
        this.playerStates[1] = 1;
        this.playerStates[2] = 1;
        this.playerStates[3] = 1;
        this.targetCounts[3] = this.targetCounts[2] = this.targetCounts[1] = this.targetCounts[0] = 0;
        this.moveSequence = null;
        // Phase 4 shows the opening message chosen above, and the first move waits until it is
        // dismissed.
        this.phase = 4;
        this.thinking = false;
        this.turnCount = 0;
        this.currentSide = this.firstSide;
        this.cursor = 136;
        this.paused = false;
        ScrollMenu.loadFontSprite();
        this.cursorFrame = 0;
        this.lockTime = 0L;
        this.inputLocked = false;
        this.cursorBlink = false;
        this.thinkingLines = ScrollMenu.wrapText(AppContext.strings[55] + "...",
                AppContext.screenWidth, 2, AppContext.font, fontSprite);

        // Strip the trailing "..." so the dots can be animated separately
        {
            // If wrapping left fewer than three characters on the last line, the dots were split
            // across two lines. With a last line of length 1, the line before it loses 3 - 1 = 2
            // characters and the last line is dropped by copying into an array one shorter.
            // Otherwise the last three characters are cut from the last line.
            i3 = this.thinkingLines.length - 1;
            if ((this.thinkingLines[i3]).length() < 3) {
                String[] temp = this.thinkingLines;
                --i3;
                temp[i3] = temp[i3].substring(0,
                        (temp[i3]).length() - (3 - (temp[i3 + 1]).length()));
                this.thinkingLines = null;
                this.thinkingLines = new String[temp.length - 1];

                for (int i2 = 0; i2 < this.thinkingLines.length; ++i2) {
                    this.thinkingLines[i2] = temp[i2];
                }
            } else {
                this.thinkingLines[i3] = this.thinkingLines[i3].substring(0, (this.thinkingLines[i3]).length() - 3);
            }
        }

        // The three banner texts shown under the hop count when a long move ends.
        this.shortJumpLines = ScrollMenu.wrapText(AppContext.strings[38],
                AppContext.screenWidth, 2, AppContext.font, fontSprite);
        this.mediumJumpLines = ScrollMenu.wrapText(AppContext.strings[39],
                AppContext.screenWidth, 2, AppContext.font, fontSprite);
        this.longJumpLines = ScrollMenu.wrapText(AppContext.strings[40],
                AppContext.screenWidth, 2, AppContext.font, fontSprite);
    }

    // Restarts the session with the same mode and computer level.
    public final void reset() {
        start(this.mode, this.aiLevel);
    }

    // Advances animation, input prompts and asynchronous AI timers.
    public final void update() {
        // Pausing stops every timer-driven change and all key handling, since handleKey is only
        // reached from here.
        if (this.paused) {
            return;
        }

        switch (this.phase) {
            case 2:
            case 1:
                // While the search runs, dotCount cycles 0, 1, 2, 3 and back to 0, one step every
                // 500 ms.
                if (this.thinking && System.currentTimeMillis() - this.dotsTime > 500L) {
                    ++this.dotCount;
                    if (this.dotCount > 3) {
                        this.dotCount = 0;
                    }

                    this.dotsTime = System.currentTimeMillis();
                }

                // Starts the AI search at most once per turn. thinking stays true until aiTurn
                // finishes, and the 1.5 s lockTime gap leaves the previous message on screen
                // first.
                if (this.playerTypes[this.currentSide] == this.aiPiece && !this.thinking
                        && System.currentTimeMillis() - this.lockTime > 1500L) {
                    this.dotCount = 3;
                    this.dotsTime = System.currentTimeMillis();
                    this.thinking = true;
                    this.searchThread = new Thread(this);
                    this.searchThread.start();
                    return;
                }

                // Keys are read only on the turn of a side driven by key input, and never while a
                // search runs.
                if (!this.thinking && this.playerTypes[this.currentSide] != this.aiPiece) {
                    handleKey(AppContext.pendingKey);
                }

                // A lock from a long move holds the cursor animation of the following turn for 1.5
                // s. Keys were already handled above, so they are not held back.
                if (this.inputLocked && System.currentTimeMillis() - this.lockTime < 1500L) {
                    return;
                }

                if (this.inputLocked) {
                    this.inputLocked = false;
                }

                // Every 150 ms the cursor frame and the hint colour offset advance together. In
                // phase 2 the selected piece blinks each time the cursor animation wraps to frame
                // 0.
                if (System.currentTimeMillis() - this.frameTime > 150L) {
                    ++this.cursorFrame;
                    this.cursorFrame %= BoardGameScreen.cursorSprite.getFrameSequenceLength();
                    this.frameTime = System.currentTimeMillis();
                    ++this.highlightDepth;
                    this.highlightDepth %= 16;
                    if (this.phase == 2 && this.cursorFrame == 0) {
                        this.cursorBlink = !this.cursorBlink;
                    }
                }
                break;

            case 3:
                // Pauses 250 ms after each hop before the next one starts.
                if (System.currentTimeMillis() - this.hopEndTime < 250L) {
                    return;
                }

                // The Chebyshev distance of the whole move sets the speed: 375 / 8 = 46 ms per
                // step when it is 1, otherwise 750 / 8 = 93 ms. A jump changes the row and the
                // column by 0 or 2, so a chain of jumps always ends an even distance away, and
                // only a single step gets the fast timing.
                int distance = Math.max(Math.abs(this.targetCell % 16 - this.selectedCell % 16),
                        Math.abs(this.targetCell / 16 - this.selectedCell / 16));
                if (System.currentTimeMillis() - this.stepTime > (distance < 2 ? 375 : 750) / 8) {
                    this.animStep++;
                    if (this.moveSequence != null
                            && this.pathIndex < this.moveSequence.length - 1) {
                        // Linear interpolation between consecutive path cells, 15 pixels per cell.
                        // For a hop from cell 34 to 66, animY moves from boardY + 30 to
                        // boardY + 60 in 8 steps of about 3.75 pixels.
                        this.animX = this.boardX + this.moveSequence[this.pathIndex] % 16 * 15
                                + (this.moveSequence[this.pathIndex + 1] % 16
                                - this.moveSequence[this.pathIndex] % 16) % 16 * 15
                                * this.animStep / 8;
                        this.animY = this.boardY
                                + this.moveSequence[this.pathIndex] / 16 * 15 + (this.moveSequence[this.pathIndex + 1] / 16
                                - this.moveSequence[this.pathIndex] / 16) * 15 * this.animStep / 8;
                    }

                    // After 8 steps the hop is done: the next hop leaves from the next path cell,
                    // and hopEndTime starts the 250 ms pause.
                    if (this.animStep >= 8) {
                        this.pathIndex++;
                        this.animStep = 0;
                        this.hopEndTime = System.currentTimeMillis();
                    }

                    // For a move of three or more hops made by key input (sequence length over 3),
                    // the lock is set once the last hop is half done, which brings up the hop
                    // banner in paint.
                    if (!this.inputLocked && this.moveSequence != null
                            && this.pathIndex >= this.moveSequence.length - 2
                            && this.animStep >= 4 && this.moveSequence.length > 3
                            && this.playerTypes[this.currentSide] != this.aiPiece) {
                        this.inputLocked = true;
                        this.lockTime = System.currentTimeMillis();
                    } else {
                        // On the computer's turn, a lock still set from the previous move is
                        // waited out for the rest of its 1.5 s and then cleared before the piece
                        // lands.
                        if (this.playerTypes[this.currentSide] == this.aiPiece
                                && this.inputLocked && System.currentTimeMillis()
                                - this.lockTime < 1500L) {
                            return;
                        }

                        if (this.playerTypes[this.currentSide] == this.aiPiece
                                && this.inputLocked) {
                            this.inputLocked = false;
                        }
                    }

                    // Nothing more happens until the last hop is done. After that the piece is
                    // placed, the counts are refreshed and the end rules are checked.
                    if (this.moveSequence == null
                            || this.pathIndex < this.moveSequence.length - 1
                            || this.thinking) {
                        break;
                    }

                    // Only now does the target receive the piece. The start cell was emptied when
                    // the move began, so during the animation the piece is on neither cell.
                    this.board[this.targetCell] = this.playerTypes[this.currentSide];
                    this.moveWinner = checkWinner(true, this.playerTypes[this.currentSide], this.board);

                    // From turn 40 onward the game may end by the home-area rule in homeRuleLoser.
                    // A value of 0 means a draw, a positive value is the player type that loses,
                    // and -1 means the game continues.
                    if (this.turnCount >= 40 && homeRuleLoser() >= 0) {
                        switch (this.mode) {
                            case 1:
                            case 0:
                                this.loser = homeRuleLoser();
                                if (this.loser == 0) {
                                    showMessage(2, 0);
                                    this.phase = 5;
                                    return;
                                }

                                // In mode 1, a home-rule loser falls through to message 1, which
                                // names the side by index loser - 1. In mode 0 the game ends at
                                // once, with message 10 when the computer's type lost and 9
                                // otherwise, the same message shown when the computer wins.
                                if (this.loser > 0 && this.mode == 1) {
                                    break;
                                }

                                if (this.loser > 0 && this.mode == 0) {
                                    showMessage(this.loser == this.aiPiece ? 10 : 9, 0);
                                    this.phase = 5;
                                    return;
                                }

                                return;

                            case 2:
                                this.loser = homeRuleLoser();
                                if (this.loser == 0) {
                                    showMessage(2, 0);
                                    this.phase = 5;
                                    return;
                                }

                                // In mode 2 the loser is only named here. It leaves the board when
                                // message 1 is dismissed, and the other sides play on.
                                if (this.loser > 0) {
                                    break;
                                }

                                return;

                            default:
                                return;
                        }

                        // loser - 1 turns the player type into the side index the message names,
                        // since type t sits on side t - 1 in every layout start builds.
                        showMessage(1, this.loser - 1);
                        this.returnPhase = 1;
                        this.phase = 6;
                        return;
                    }

                    // Five rounds before the home rule applies, a side on key input that still has
                    // pieces at home gets message 8. Dismissing that message passes the turn.
                    if (this.turnCount == 35
                            && this.playerTypes[this.currentSide] != this.aiPiece
                            && this.homeCounts[this.currentSide] > 0) {
                        showMessage(8, 0);
                        this.returnPhase = 1;
                        this.phase = 6;
                        return;
                    }

                    // A win is checked only after the home rule and the warning. Message 9 is
                    // shown when the computer wins in mode 0; otherwise message 3 names the
                    // winning side as type - 1.
                    if (this.moveWinner > 0) {
                        if (this.mode == 0 && this.moveWinner == this.aiPiece) {
                            showMessage(9, 0);
                        } else {
                            showMessage(3, this.moveWinner - 1);
                        }
                        this.phase = 5;
                        return;
                    }

                    // In modes 1 and 2, advanceTurn itself switches to the phase 6 turn message.
                    // In mode 0 it does not, so phase 1 is set here.
                    switch (this.mode) {
                        case 1:
                        case 2:
                            advanceTurn();
                            break;

                        case 0:
                            advanceTurn();
                            this.phase = 1;
                            break;
                    }
                }
                break;

            case 4:
                handleKey(AppContext.pendingKey);
                // The opening message closes once the window reports that it has scrolled to its
                // end, or through code 19 in handleKey.
                if (this.msgWindow.scrollAtEnd) {
                    this.phase = 1;
                    return;
                }
                break;

            case 5:
                // A leftover lock is cleared because paint hides the message window while the lock
                // is set.
                if (this.inputLocked) {
                    this.inputLocked = false;
                }

                handleKey(AppContext.pendingKey);
                if (this.msgWindow.scrollAtEnd) {
                    // Leaves the game through AppContext once the end message has been read.
                    AppContext.requestState(2);
                    return;
                }
                break;

            case 6:
                // A message opened at the end of a long move stays hidden behind the hop banner
                // for 1.5 s, and keys wait just as long.
                if (this.inputLocked && System.currentTimeMillis() - this.lockTime < 1500L) {
                    return;
                }

                if (this.inputLocked) {
                    this.inputLocked = false;
                }

                handleKey(AppContext.pendingKey);
                return;
        }
    }

    /**
     * Layers are drawn back to front: strips, counters, board, corner marks, pieces, hints,
     * cursor, moving piece, banner, bottom bar, message window and thinking text, so each later
     * layer covers the earlier ones.
     */
    public final void paint(Graphics g) {
        g.setColor(16742912);
        g.fillRect(0, 0, AppContext.screenWidth, 38);
        g.setColor(16742912);
        g.fillRect(0, boardSprite.getHeight() + 38, AppContext.screenWidth, borderSprite.getHeight());

        // Border strips above and below the board
        for (int x = 0; x < AppContext.screenWidth; x += borderSprite.getWidth()) {
            // Tiles the border image across the screen. Transform 3 is Sprite.TRANS_ROT180, so the
            // top strip is the bottom strip turned around.
            borderSprite.setFrame(0);
            borderSprite.setTransform(0);
            borderSprite.setPosition(x, 38 + boardSprite.getHeight());
            borderSprite.paint(g);
            borderSprite.setFrame(0);
            borderSprite.setTransform(3);
            borderSprite.setPosition(x, 38 - borderSprite.getHeight());
            borderSprite.paint(g);
        }

        // Counters of pieces that reached the target corner
        switch (this.mode) {
            case 0:
            case 1:
                // Two-player counters: frame 2 on the left shows side 2, and frame 0 on the right
                // shows side 0. The right-hand number is right-aligned by subtracting its digit
                // count, 1 + count / 10, times the width of '0', so a count of 12 reserves two
                // digits.
                counterSprite.setFrame(2);
                counterSprite.setPosition(5, (38 - counterSprite.getHeight() >> 1) - 1);
                counterSprite.paint(g);
                ScrollMenu.drawText(g, "" + this.targetCounts[2],
                        counterSprite.getX() + 10 + counterSprite.getWidth(), 38 - counterSprite.getHeight() >> 1,
                        false, 0, 2, AppContext.font);
                counterSprite.setFrame(0);
                counterSprite.setPosition(AppContext.screenWidth - counterSprite.getWidth() - 5,
                        (38 - counterSprite.getHeight() >> 1) - 1);
                counterSprite.paint(g);
                ScrollMenu.drawText(g, "" + this.targetCounts[0],
                        counterSprite.getX() - 10
                        - (1 + this.targetCounts[0] / 10) * ScrollMenu.charWidth('0', 2, AppContext.font, ScrollMenu.bitmapFont),
                        38 - counterSprite.getHeight() >> 1, false, 0, 2, AppContext.font);
                break;

            case 2: {
                // Four counters in two rows around y = 19, the middle of the 38 pixel strip. Sides
                // 2 and 1 are on the left and sides 3 and 0 on the right. With a line height of 8,
                // topY = 19 - 8 - (38 - 16) / 4 = 6 and bottomY = 19 + 5 = 24.
                int lineHeight = ScrollMenu.textHeight(2, this.msgWindow.font, ScrollMenu.bitmapFont);
                int topY = 19 - lineHeight - (38 - 2 * lineHeight) / 4;
                int bottomY = 19 + (38 - 2 * lineHeight) / 4;
                counterSprite.setFrame(2);
                counterSprite.setPosition(5, topY);
                counterSprite.paint(g);
                ScrollMenu.drawText(g, "" + this.targetCounts[2],
                        counterSprite.getX() + 10 + counterSprite.getWidth(),
                        topY + (counterSprite.getHeight() - 8) / 2, false, 0, 2, AppContext.font);
                counterSprite.setFrame(1);
                counterSprite.setPosition(5, bottomY);
                counterSprite.paint(g);
                ScrollMenu.drawText(g, "" + this.targetCounts[1],
                        counterSprite.getX() + 10 + counterSprite.getWidth(),
                        bottomY + (counterSprite.getHeight() - 8) / 2, false, 0, 2, AppContext.font);
                counterSprite.setFrame(3);
                counterSprite.setPosition(AppContext.screenWidth - counterSprite.getWidth() - 5, topY);
                counterSprite.paint(g);
                ScrollMenu.drawText(g, "" + this.targetCounts[3],
                        counterSprite.getX() - 10
                        - (1 + this.targetCounts[3] / 10) * ScrollMenu.charWidth('0', 2, AppContext.font, ScrollMenu.bitmapFont),
                        topY + (counterSprite.getHeight() - 8) / 2, false, 0, 2, AppContext.font);
                counterSprite.setFrame(0);
                counterSprite.setPosition(AppContext.screenWidth - counterSprite.getWidth() - 5, bottomY);
                counterSprite.paint(g);
                ScrollMenu.drawText(g, "" + this.targetCounts[0],
                        counterSprite.getX() - 10
                        - (1 + this.targetCounts[0] / 10) * ScrollMenu.charWidth('0', 2, AppContext.font, ScrollMenu.bitmapFont),
                        bottomY + (counterSprite.getHeight() - 8) / 2, false, 0, 2, AppContext.font);
                break;
            }
        }

        boardSprite.setFrame(0);
        boardSprite.setPosition(AppContext.screenWidth - boardSprite.getWidth() >> 1, 38);
        boardSprite.paint(g);

        // Corner markings of the starting areas
        switch (this.mode) {
            case 0:
            case 1:
                // Transform 0 and Sprite.TRANS_ROT180 (3) place the mark at the top-left and
                // bottom-right corners. Mode 2 adds TRANS_MIRROR (2) at the top-right and
                // TRANS_ROT270 (6) at the bottom-left.
                edgeSprite.setTransform(0);
                edgeSprite.setFrame(0);
                edgeSprite.setPosition(AppContext.screenWidth - boardSprite.getWidth() >> 1, 38);
                edgeSprite.paint(g);
                edgeSprite.setTransform(3);
                edgeSprite.setFrame(0);
                edgeSprite.setPosition((AppContext.screenWidth + boardSprite.getWidth() >> 1) - edgeSprite.getWidth(),
                        38 + boardSprite.getHeight() - edgeSprite.getHeight());
                edgeSprite.paint(g);
                break;

            case 2:
                edgeSprite.setTransform(0);
                edgeSprite.setFrame(0);
                edgeSprite.setPosition(AppContext.screenWidth - boardSprite.getWidth() >> 1, 38);
                edgeSprite.paint(g);
                edgeSprite.setTransform(3);
                edgeSprite.setFrame(0);
                edgeSprite.setPosition((AppContext.screenWidth + boardSprite.getWidth() >> 1) - edgeSprite.getWidth(),
                        38 + boardSprite.getHeight() - edgeSprite.getHeight());
                edgeSprite.paint(g);
                edgeSprite.setTransform(2);
                edgeSprite.setFrame(0);
                edgeSprite.setPosition((AppContext.screenWidth + boardSprite.getWidth() >> 1) - edgeSprite.getWidth(), 38);
                edgeSprite.paint(g);
                edgeSprite.setTransform(6);
                edgeSprite.setFrame(0);
                edgeSprite.setPosition(AppContext.screenWidth - boardSprite.getWidth() >> 1,
                        38 + boardSprite.getHeight() - edgeSprite.getHeight());
                edgeSprite.paint(g);
                break;
        }

        // Piece type t uses frame t - 1, and the selected piece switches to frame 4 while
        // cursorBlink is set. Empty cells and any other value draw nothing.
        for (int cell = 0; cell < this.board.length; cell++) {
            switch (this.board[cell]) {
                case 1:
                    pieceSprites[0].setFrame(this.cursorBlink && cell == this.selectedCell ? 4 : 0);
                    break;

                case 2:
                    pieceSprites[0].setFrame(this.cursorBlink && cell == this.selectedCell ? 4 : 1);
                    break;

                case 3:
                    pieceSprites[0].setFrame(this.cursorBlink && cell == this.selectedCell ? 4 : 2);
                    break;

                case 4:
                    pieceSprites[0].setFrame(this.cursorBlink && cell == this.selectedCell ? 4 : 3);
                    break;

                default:
                    continue;
            }

            pieceSprites[0].setPosition(this.boardX + cell % 16 * 15, this.boardY + cell / 16 * 15);
            pieceSprites[0].paint(g);
        }

        // Hint squares are 7 pixels wide and inset by 4, which centres them in the 15 pixel cell.
        // The colour index adds the Chebyshev distance to the selected piece, so a cell three away
        // at highlightDepth 14 uses (14 + 3) % 16 = 1.
        if (this.phase == 2 && AppContext.hintsOn) {
            for (int cell = 0; cell < 256; cell++) {
                if (this.selectable[cell]) {
                    g.setColor(this.highlightColors[(this.highlightDepth
                            + Math.max(Math.abs(this.selectedCell / 16 - cell / 16),
                            Math.abs(this.selectedCell % 16 - cell % 16))) % 16]);
                    g.fillRect(this.boardX + cell % 16 * 15 + 4, this.boardY + cell / 16 * 15 + 4, 7, 7);
                }
            }
        }

        // The cursor is hidden on the computer's turn and outside the two selection phases.
        if ((this.phase == 2 || this.phase == 1) && this.playerTypes[this.currentSide] != this.aiPiece) {
            cursorSprite.setFrame(this.cursorFrame);
            cursorSprite.setPosition(this.boardX + this.cursor % 16 * 15, this.boardY + this.cursor / 16 * 15);
            cursorSprite.paint(g);
        }

        // Moving piece, drawn larger in the middle of each hop
        if (this.phase == 3) {
            int spriteIndex;
            // animStep 0 uses sprite 0 at the cell position. Steps 3 to 5 use sprite 2, and steps
            // 1, 2, 6 and 7 use sprite 1; both are centred on the 15 pixel cell by shifting them
            // left and up by half their extra size.
            if (this.animStep == 0) {
                pieceSprites[0].setFrame(this.currentSide);
                pieceSprites[0].setPosition(this.animX, this.animY);
                spriteIndex = 0;
            } else if (Math.abs(4 - this.animStep) <= 1) {
                pieceSprites[2].setFrame(this.currentSide);
                pieceSprites[2].setPosition(this.animX - (pieceSprites[2].getWidth() - 15) / 2,
                        this.animY - (pieceSprites[2].getHeight() - 15) / 2);
                spriteIndex = 2;
            } else {
                pieceSprites[1].setFrame(this.currentSide);
                pieceSprites[1].setPosition(this.animX - (pieceSprites[1].getWidth() - 15) / 2,
                        this.animY - (pieceSprites[1].getHeight() - 15) / 2);
                spriteIndex = 1;
            }
            pieceSprites[spriteIndex].paint(g);
        }

        // The number shown is moveSequence.length - 1 hops. Length 4 shows 3 hops with the short
        // text, length 5 shows 4 hops with the medium text, and any longer move shows the long
        // text.
        if (this.inputLocked && this.moveSequence != null) {
            if (this.moveSequence.length > 5) {
                drawText(g, (this.moveSequence.length - 1) + " " + AppContext.strings[34],
                        AppContext.screenWidth >> 1,
                        (AppContext.screenHeight >> 1) - fontSprite.getHeight() / 2 - 2, fontSprite, 1);
                for (int i = 0; i < this.longJumpLines.length; i++) {
                    drawText(g, this.longJumpLines[i], AppContext.screenWidth >> 1,
                            (AppContext.screenHeight >> 1) + fontSprite.getHeight() / 2
                            + (2 + fontSprite.getHeight()) * i, fontSprite, 1);
                }
            } else if (this.moveSequence.length > 4) {
                drawText(g, (this.moveSequence.length - 1) + " " + AppContext.strings[34],
                        AppContext.screenWidth >> 1,
                        (AppContext.screenHeight >> 1) - fontSprite.getHeight() / 2 - 2, fontSprite, 1);
                for (int i = 0; i < this.mediumJumpLines.length; i++) {
                    drawText(g, this.mediumJumpLines[i], AppContext.screenWidth >> 1,
                            (AppContext.screenHeight >> 1) + fontSprite.getHeight() / 2
                            + (2 + fontSprite.getHeight()) * i, fontSprite, 1);
                }
            } else if (this.moveSequence.length > 3) {
                drawText(g, (this.moveSequence.length - 1) + " " + AppContext.strings[34],
                        AppContext.screenWidth >> 1,
                        (AppContext.screenHeight >> 1) - fontSprite.getHeight() / 2 - 2, fontSprite, 1);
                for (int i = 0; i < this.shortJumpLines.length; i++) {
                    drawText(g, this.shortJumpLines[i], AppContext.screenWidth >> 1,
                            (AppContext.screenHeight >> 1) + fontSprite.getHeight() / 2
                            + (2 + fontSprite.getHeight()) * i, fontSprite, 1);
                }
            }
        }

        AppContext.arrowSprite.setFrame(0);
        if (borderSprite.getHeight() > AppContext.arrowSprite.getHeight()) {
            AppContext.arrowSprite.setPosition(1, AppContext.screenHeight - borderSprite.getHeight()
                    + (borderSprite.getHeight() - AppContext.arrowSprite.getHeight()) / 2);
        } else {
            AppContext.arrowSprite.setPosition(1, AppContext.screenHeight - AppContext.arrowSprite.getHeight());
        }
        AppContext.arrowSprite.paint(g);
        // The turn counter and the piece of the side to move use fixed coordinates in the bottom
        // bar.
        ScrollMenu.drawText(g, AppContext.strings[17] + this.turnCount, 55, 298, false, 0,
                2, AppContext.font);
        ScrollMenu.drawText(g, AppContext.strings[16], 200 - ScrollMenu.bitmapFont.getWidth(),
                298, false, 24, 2, AppContext.font);
        pieceSprites[0].setFrame(this.currentSide);
        pieceSprites[0].setPosition(200, 294);
        pieceSprites[0].paint(g);

        // The message window is hidden while the lock is set, so it does not cover the hop banner.
        // update clears the lock at once in phase 5 and after 1.5 s in phase 6.
        if (!this.inputLocked) {
            switch (this.phase) {
                case 5:
                case 6:
                    fillGradientRect(g, 0, AppContext.screenHeight - 70
                            - Math.max(borderSprite.getHeight(),
                            AppContext.arrowSprite.getHeight()) + 1,
                            AppContext.screenWidth, 70, 16706560, 15897600, 10, 10,
                            true);
                    this.msgWindow.paint(g, 0, AppContext.screenHeight - 70
                            - Math.max(borderSprite.getHeight(),
                            AppContext.arrowSprite.getHeight()) + 1);
                    break;

                case 4:
                    fillGradientRect(g, 0, AppContext.screenHeight - 70
                            - Math.max(borderSprite.getHeight(),
                            AppContext.arrowSprite.getHeight()) + 1,
                            AppContext.screenWidth, 70, 16706560, 15897600, 10, 10,
                            true);
                    this.msgWindow.paint(g, 0, AppContext.screenHeight - 70
                            - Math.max(borderSprite.getHeight(),
                            AppContext.arrowSprite.getHeight()) + 1);
                    break;
            }
        }

        // "Thinking" text with animated dots while the AI searches
        if (this.thinking && !this.inputLocked) {
            // All lines but the last are stacked above the middle of the screen. The last line
            // gets three spaces, so that centring it leaves room for the dots drawn after it.
            for (int i = 0; i < this.thinkingLines.length - 1; ++i) {
                drawText(g, this.thinkingLines[i], AppContext.screenWidth >> 1,
                        AppContext.screenHeight / 2
                        - (BoardGameScreen.fontSprite.getHeight() + 2)
                        * this.thinkingLines.length / 2
                        + BoardGameScreen.fontSprite.getHeight() * i,
                        fontSprite, 1);
            }

            drawText(g, this.thinkingLines[this.thinkingLines.length - 1] + "   ",
                    AppContext.screenWidth >> 1,
                    AppContext.screenHeight / 2
                    - (BoardGameScreen.fontSprite.getHeight() + 2)
                    * this.thinkingLines.length / 2
                    + (BoardGameScreen.fontSprite.getHeight() + 2)
                    * (this.thinkingLines.length - 1),
                    fontSprite, 1);
            // dotsX is where the real text of the centred last line ends. For a screen 240 wide, a
            // 10-character line and 6 pixel glyphs, the line with its three spaces is 78 wide and
            // starts at 81, its text ends at 141, and (240 + 7 * 6) >> 1 = 141.
            int dotsX = AppContext.screenWidth + ((this.thinkingLines[this.thinkingLines.length - 1]).length() - 3)
                    * BoardGameScreen.fontSprite.getWidth() >> 1;

            for (int i = 0; i < this.dotCount; ++i) {
                // Each dot is the '.' frame of the same character map that drawText uses.
                BoardGameScreen.fontSprite.setFrame(" !         +-,. 0123456789:;   ? ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf("."));
                BoardGameScreen.fontSprite.setPosition(dotsX + i * BoardGameScreen.fontSprite.getWidth(),
                        AppContext.screenHeight / 2
                        - (BoardGameScreen.fontSprite.getHeight() + 2)
                        * this.thinkingLines.length / 2
                        + (BoardGameScreen.fontSprite.getHeight() + 2)
                        * (this.thinkingLines.length - 1));
                BoardGameScreen.fontSprite.paint(g);
            }
        }
    }

    // Handles cursor movement, message dismissal, hints and move selection.
    private void handleKey(int keyCode) {
        // Keypad digits move the cursor in eight directions and 5 selects. Codes 15 to 18 and 21
        // share the branches of 2, 8, 4, 6 and 5, and code 19 dismisses the open message.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                // A diagonal needs room in both the row and the column. -17 is one row up and one
                // column left, so from cell 34 the cursor goes to 17. Diagonals only act in phases
                // 1 and 2.
                if ((this.phase == 1 || this.phase == 2) && this.cursor % 16 > 0
                        && this.cursor / 16 > 0) {
                    this.cursor -= 17;
                    break;
                }

                return;

            case 15:
            case Canvas.KEY_NUM2:
                // Outside the message phases this moves the cursor up a row. In phases 4, 5 and 6
                // it scrolls the message window instead.
                if (this.phase != 6 && this.phase != 5 && this.phase != 4) {
                    if (this.cursor > 15) {
                        this.cursor -= 16;
                        break;
                    }

                    return;
                }

                this.msgWindow.handleKey(15);
                return;

            case Canvas.KEY_NUM3:
                if ((this.phase == 1 || this.phase == 2) && this.cursor % 16 < 15
                        && this.cursor / 16 > 0) {
                    this.cursor -= 15;
                    break;
                }

                return;

            case 18:
            case Canvas.KEY_NUM4:
                // Left and right do nothing in the message phases. The column check stops the
                // cursor at the edge instead of wrapping it onto the next row.
                if (this.phase != 6 && this.phase != 5) {
                    if (this.phase == 4) {
                        return;
                    }

                    if (this.cursor % 16 > 0) {
                        this.cursor--;
                        break;
                    }
                }

                return;

            case 21:
            case Canvas.KEY_NUM5:
                switch (this.phase) {
                    case 1:
                        // In phase 1 the player's own piece is selected and its reachable cells
                        // are built. Any other piece gets message 5, and the phase is restored
                        // when it is dismissed. An empty cell is ignored.
                        if (this.board[this.cursor] == this.playerTypes[this.currentSide]) {
                            buildMoveTree(this.cursor, this.board, this.playerTypes[this.currentSide]);
                            this.selectedCell = this.cursor;
                            this.phase = 2;
                            return;
                        }

                        if (this.board[this.cursor] != 0) {
                            showMessage(5, 0);
                            this.returnPhase = this.phase;
                            this.phase = 6;
                            return;
                        }

                        return;

                    case 2:
                        // In phase 2 a reachable cell commits the move. The route comes from
                        // getPath while the start cell still holds the piece; the start cell is
                        // then emptied, and phase 3 animates from its pixel position. hopEndTime 0
                        // lets the first hop start without the 250 ms pause.
                        if (this.selectable[this.cursor]) {
                            this.targetCell = this.cursor;
                            this.moveSequence = getPath(this.targetCell);
                            this.board[this.selectedCell] = 0;
                            this.animX = this.boardX + this.selectedCell % 16 * 15;
                            this.animY = this.boardY + this.selectedCell / 16 * 15;
                            this.stepTime = System.currentTimeMillis();
                            this.hopEndTime = 0L;
                            this.animStep = 0;
                            this.pathIndex = 0;
                            this.cursorBlink = false;
                            this.phase = 3;
                            return;
                        }

                        // Another piece of the player's own switches the selection and rebuilds
                        // the tree. An unreachable empty cell is ignored when hints are on and
                        // gets message 4 when they are off.
                        if (this.board[this.cursor] == this.playerTypes[this.currentSide]) {
                            buildMoveTree(this.cursor, this.board, this.playerTypes[this.currentSide]);
                            this.selectedCell = this.cursor;
                            return;
                        }

                        if (this.board[this.cursor] != 0) {
                            showMessage(5, 0);
                            this.returnPhase = this.phase;
                            this.phase = 6;
                            return;
                        }

                        if (AppContext.hintsOn) return;
                        showMessage(4, 0);
                        this.returnPhase = this.phase;
                        this.phase = 6;
                        return;
                }

                return;

            case 16:
            case Canvas.KEY_NUM6:
                if (this.phase != 6 && this.phase != 5) {
                    if (this.phase == 4) {
                        return;
                    }

                    if (this.cursor % 16 < 15) {
                        this.cursor++;
                        break;
                    }
                }

                return;

            case Canvas.KEY_NUM7:
                if ((this.phase == 1 || this.phase == 2) && this.cursor % 16 > 0
                        && this.cursor / 16 < 15) {
                    this.cursor += 15;
                    break;
                }

                return;

            case 17:
            case Canvas.KEY_NUM8:
                if (this.phase != 6 && this.phase != 5 && this.phase != 4) {
                    if (this.cursor < 240) {
                        this.cursor += 16;
                        break;
                    }

                    return;
                }

                // Scrolling down past the end of a message has the same effect as dismissing it.
                this.msgWindow.handleKey(17);
                if (this.msgWindow.scrollAtEnd) {
                    handleKey(19);
                    return;
                }

                return;

            case Canvas.KEY_NUM9:
                if ((this.phase == 1 || this.phase == 2) && this.cursor % 16 < 15
                        && this.cursor / 16 < 15) {
                    this.cursor += 17;
                    break;
                }

                return;

            case 19:
                switch (this.phase) {
                    case 4:
                        this.phase = 1;
                        return;

                    case 5:
                        AppContext.requestState(2);
                        return;

                    case 6:
                        // Counts the sides still in play before any removal below.
                        int activePlayers = 0;
                        for (int i = 0; i < 4; ++i) {
                            if (this.playerTypes[i] != 0) {
                                activePlayers++;
                            }
                        }

                        // Message 1 names a home-rule loser in mode 1 or 2. Dismissing it removes
                        // that type's pieces and side, then advanceTurn skips the removed side
                        // and, because pendingMsgId is still 1, does not count a round.
                        if (this.pendingMsgId == 1) {
                            removePlayer(homeRuleLoser());
                            advanceTurn();
                            return;
                        }

                        // passTurn is set by showMessage for messages that end the current turn.
                        if (activePlayers > 1) {
                            if (this.passTurn) {
                                advanceTurn();
                                this.passTurn = false;
                            }

                            this.phase = this.returnPhase;
                            return;
                        }

                        // Only one side is left. advanceTurn comes back to it, and it is announced
                        // as the winner with message 3, or with message 9 when it is the
                        // computer's side 0 in mode 0.
                        advanceTurn();
                        if (this.mode == 0 && this.currentSide == 0) {
                            showMessage(9, 0);
                        } else {
                            showMessage(3, this.currentSide);
                        }
                        this.phase = 5;
                        return;
                }
                return;

            default:
                return;
        }
    }

    // Follows the tree from the target cell back to the start along the shortest chain of hops.
    private short[] getPath(int cell) {
        // The route holds at most 100 cells. At each node the link with the smallest depth is
        // followed, and best carries over from the node before, so a link is taken only if its
        // depth is below the one just used. The walk ends at the start node, which has no links. A
        // single step gives {target, start}, which the copy below reverses into {start, target}.
        short[] path = new short[100];
        int best = 300;
        int bestIndex = 0;
        int length = 1;
        Node vertex = this.moveTree.findNode(cell);
        path[0] = (short) vertex.id;
        // Each pass adds one cell and moves one link closer to the start.
        while (vertex.count > 0) {
            for (int i = 0; i < vertex.count; i++) {
                if (vertex.links[i].depth < best) {
                    best = vertex.links[i].depth;
                    bestIndex = i;
                }
            }
            path[length] = (short) vertex.links[bestIndex].id;
            vertex = vertex.links[bestIndex];
            bestIndex = -1;
            length++;
        }
        // Reversed so that index 0 is the start cell, as the animation in update expects.
        short[] result = new short[length];
        for (int i = 0; i < length; i++) {
            result[i] = path[length - i - 1];
        }
        return result;
    }

    /**
     * Builds the selectable path set for the piece at {@code startCell}, applying current mode restrictions.
     */
    private void buildMoveTree(int startCell, byte[] grid, int pieceType) {
        // Clears every mark and replaces the previous tree. It then checks the eight neighbours
        // and the start cell itself, which the jump test rejects because its landing is the start,
        // still occupied.
        int dx;
        for (dx = 0; dx < this.selectable.length; ++dx) {
            this.selectable[dx] = false;
        }

        if (this.moveTree != null) {
            this.moveTree.clear();
            this.moveTree = null;
            System.gc();
        }

        this.moveTree = new NodeTable(startCell);
        ++this.cellCount;

        // dx walks rows and dy columns, each from -1 to 1 but clipped at the board edge, so a
        // piece on row 0 only looks at rows 0 and 1.
        for (dx = startCell / 16 > 0 ? -1 : 0; dx < (startCell / 16 < 15 ? 2 : 1);
                ++dx) {
            for (int dy = startCell % 16 > 0 ? -1 : 0; dy < (startCell % 16 < 15 ? 2 : 1);
                    ++dy) {
                int id = startCell + 16 * dx + dy;
                // landing is where a jump over cell id ends, two cells away in the same
                // direction.
                int landing = startCell + 32 * dx + 2 * dy;
                // An empty neighbour is a one-cell step. Each of the four type clauses applies
                // only to its own type: if the start is inside that type's target corner, the
                // destination must be inside it too. For type 1 with edgeDepth 5 the corner is row
                // >= 11, column >= 11 and row + column >= 25, exactly the 19 starting cells of
                // type 3. Types 2 to 4 use the same test with rows or columns mirrored.
                if (grid[id] == 0 && (pieceType != 1 || startCell / 16 < 16 - this.edgeDepth
                        || startCell % 16 < 16 - this.edgeDepth
                        || startCell % 16 + startCell / 16 < 30 - this.edgeDepth
                        || id / 16 >= 16 - this.edgeDepth
                        && id % 16 >= 16 - this.edgeDepth
                        && id % 16 + id / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 2 || startCell / 16 < 16 - this.edgeDepth
                        || 15 - startCell % 16 < 16 - this.edgeDepth
                        || 15 - startCell % 16 + startCell / 16 < 30 - this.edgeDepth
                        || id / 16 >= 16 - this.edgeDepth
                        && 15 - id % 16 >= 16 - this.edgeDepth
                        && 15 - id % 16 + id / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 3 || startCell / 16 >= this.edgeDepth
                        || startCell % 16 >= this.edgeDepth
                        || startCell % 16 + startCell / 16 > this.edgeDepth
                        || id / 16 < this.edgeDepth && id % 16 < this.edgeDepth
                        && id % 16 + id / 16 <= this.edgeDepth)
                        && (pieceType != 4 || 15 - startCell / 16 < 16 - this.edgeDepth
                        || startCell % 16 < 16 - this.edgeDepth
                        || startCell % 16 + 15 - startCell / 16 < 30 - this.edgeDepth
                        || 15 - id / 16 >= 16 - this.edgeDepth
                        && id % 16 >= 16 - this.edgeDepth
                        && id % 16 + 15 - id / 16 >= 30 - this.edgeDepth)) {
                    // Step targets become depth-1 children of the root and are marked for the hint
                    // display.
                    this.selectable[id] = true;
                    this.moveTree.addNode(this.moveTree.nodes[0],
                            this.moveTree.nodes[0].depth + 1, id);
                    ++this.cellCount;
                } else if (grid[id] != 0 && startCell / 16 == (startCell + 2 * dy) / 16
                        && startCell + 2 * dy >= 0
                        && (startCell + 32 * dx) / 16 < 16 && startCell + 32 * dx >= 0
                        && grid[landing] == 0 && (pieceType != 1 || startCell / 16 < 16 - this.edgeDepth
                        || startCell % 16 < 16 - this.edgeDepth
                        || startCell % 16 + startCell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 2 || startCell / 16 < 16 - this.edgeDepth
                        || 15 - startCell % 16 < 16 - this.edgeDepth
                        || 15 - startCell % 16 + startCell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 3 || startCell / 16 >= this.edgeDepth
                        || startCell % 16 >= this.edgeDepth
                        || startCell % 16 + startCell / 16 > this.edgeDepth
                        || landing / 16 < this.edgeDepth && landing % 16 < this.edgeDepth
                        && landing % 16 + landing / 16 <= this.edgeDepth)
                        && (pieceType != 4 || 15 - startCell / 16 < 16 - this.edgeDepth
                        || startCell % 16 < 16 - this.edgeDepth
                        || startCell % 16 + 15 - startCell / 16 < 30 - this.edgeDepth
                        || 15 - landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + 15 - landing / 16 >= 30 - this.edgeDepth)) {
                    // A jump needs an occupied neighbour and an empty landing two cells away. The
                    // landing column must stay in the start's row, so there is no wrap from column
                    // 15 into the next row, and the landing row must be 0 to 15. The same corner
                    // rule is then applied to the landing, and each such landing starts a chain
                    // below the root node.
                    markReachablePath(landing, grid, pieceType,
                            this.moveTree.nodes[0]);
                }
            }
        }
    }

    /**
     * Adds cell to the hop tree under parent and keeps jumping from it. A cell that already has a
     * node gets an extra link to the new parent and its depth set to parent.depth + 1. Recursion
     * only continues into a landing that is unmarked, or whose node is deeper than this route
     * would make it, so a cell is expanded again only when a shorter chain to it appears.
     */
    private void markReachablePath(int cell, byte[] grid, int pieceType, Node parent) {
        this.selectable[cell] = true;
        Node currentVertex = this.moveTree.findNode(cell);
        if (currentVertex == null) {
            currentVertex = this.moveTree
                    .addNode(parent, parent.depth + 1, cell);
        } else {
            currentVertex.addLink(parent);
            currentVertex.depth = parent.depth + 1;
        }

        ++this.cellCount;

        for (int dx = cell / 16 > 0 ? -1 : 0; dx < (cell / 16 < 15 ? 2 : 1); ++dx) {
            for (int dy = cell % 16 > 0 ? -1 : 0; dy < (cell % 16 < 15 ? 2 : 1); ++dy) {
                int landing = cell + 32 * dx + 2 * dy;
                // The jump test is the same as in buildMoveTree, with the added depth condition.
                // Every marked cell was given a node when it was marked, so findNode has a node to
                // return there.
                if (grid[cell + 16 * dx + dy] != 0 && cell / 16 == (cell + 2 * dy) / 16
                        && cell + 2 * dy >= 0 && (cell + 32 * dx) / 16 < 16
                        && cell + 32 * dx >= 0 && grid[landing] == 0
                        && (!this.selectable[landing]
                        || this.selectable[landing]
                        && this.moveTree.findNode(landing).depth > currentVertex.depth + 1)
                        && (pieceType != 1 || cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 2 || cell / 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 3 || cell / 16 >= this.edgeDepth
                        || cell % 16 >= this.edgeDepth
                        || cell % 16 + cell / 16 > this.edgeDepth
                        || landing / 16 < this.edgeDepth && landing % 16 < this.edgeDepth
                        && landing % 16 + landing / 16 <= this.edgeDepth)
                        && (pieceType != 4 || 15 - cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + 15 - cell / 16 < 30 - this.edgeDepth
                        || 15 - landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + 15 - landing / 16 >= 30 - this.edgeDepth)) {
                    markReachablePath(landing, grid, pieceType, currentVertex);
                }
            }
        }
    }

    /**
     * Used by the search instead of buildMoveTree. It marks the same steps and jump chains in
     * selectable without building a tree, and generate calls it once per piece.
     */
    private void markReachable(int cell, byte[] grid, int pieceType) {
        int i;
        for (i = 0; i < this.selectable.length; ++i) {
            this.selectable[i] = false;
        }

        for (i = cell / 16 > 0 ? -1 : 0; i < (cell / 16 < 15 ? 2 : 1); ++i) {
            for (int dy = cell % 16 > 0 ? -1 : 0; dy < (cell % 16 < 15 ? 2 : 1); ++dy) {
                int id = cell + 16 * i + dy;
                int landing = cell + 32 * i + 2 * dy;
                if (grid[id] == 0 && (pieceType != 1 || cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || id / 16 >= 16 - this.edgeDepth
                        && id % 16 >= 16 - this.edgeDepth
                        && id % 16 + id / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 2 || cell / 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || id / 16 >= 16 - this.edgeDepth
                        && 15 - id % 16 >= 16 - this.edgeDepth
                        && 15 - id % 16 + id / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 3 || cell / 16 >= this.edgeDepth
                        || cell % 16 >= this.edgeDepth
                        || cell % 16 + cell / 16 > this.edgeDepth
                        || id / 16 < this.edgeDepth && id % 16 < this.edgeDepth
                        && id % 16 + id / 16 <= this.edgeDepth)
                        && (pieceType != 4 || 15 - cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + 15 - cell / 16 < 30 - this.edgeDepth
                        || 15 - id / 16 >= 16 - this.edgeDepth
                        && id % 16 >= 16 - this.edgeDepth
                        && id % 16 + 15 - id / 16 >= 30 - this.edgeDepth)) {
                    this.selectable[id] = true;
                } else if (grid[id] != 0 && cell / 16 == (cell + 2 * dy) / 16
                        && cell + 2 * dy >= 0 && (cell + 32 * i) / 16 < 16
                        && cell + 32 * i >= 0 && grid[landing] == 0
                        && (pieceType != 1 || cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 2 || cell / 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 3 || cell / 16 >= this.edgeDepth
                        || cell % 16 >= this.edgeDepth
                        || cell % 16 + cell / 16 > this.edgeDepth
                        || landing / 16 < this.edgeDepth && landing % 16 < this.edgeDepth
                        && landing % 16 + landing / 16 <= this.edgeDepth)
                        && (pieceType != 4 || 15 - cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + 15 - cell / 16 < 30 - this.edgeDepth
                        || 15 - landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + 15 - landing / 16 >= 30 - this.edgeDepth)) {
                    expandReachableFrom(landing, grid, pieceType);
                }
            }
        }

        this.selectable[cell] = false;
    }

    /**
     * Marks cell and recurses into every jump landing not marked yet. Each cell is expanded at
     * most once, so the recursion is bounded by the 256 cells. Unlike markReachablePath it records
     * no depths.
     */
    private void expandReachableFrom(int cell, byte[] grid, int pieceType) {
        this.selectable[cell] = true;

        for (int dx = cell / 16 > 0 ? -1 : 0; dx < (cell / 16 < 15 ? 2 : 1); ++dx) {
            for (int dy = cell % 16 > 0 ? -1 : 0; dy < (cell % 16 < 15 ? 2 : 1); ++dy) {
                int landing = cell + 32 * dx + 2 * dy;
                if (grid[cell + 16 * dx + dy] != 0 && cell / 16 == (cell + 2 * dy) / 16
                        && cell + 2 * dy >= 0 && (cell + 32 * dx) / 16 < 16
                        && cell + 32 * dx >= 0 && grid[landing] == 0
                        && !this.selectable[landing]
                        && (pieceType != 1 || cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 2 || cell / 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 < 16 - this.edgeDepth
                        || 15 - cell % 16 + cell / 16 < 30 - this.edgeDepth
                        || landing / 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 >= 16 - this.edgeDepth
                        && 15 - landing % 16 + landing / 16 >= 30 - this.edgeDepth)
                        && (pieceType != 3 || cell / 16 >= this.edgeDepth
                        || cell % 16 >= this.edgeDepth
                        || cell % 16 + cell / 16 > this.edgeDepth
                        || landing / 16 < this.edgeDepth && landing % 16 < this.edgeDepth
                        && landing % 16 + landing / 16 <= this.edgeDepth)
                        && (pieceType != 4 || 15 - cell / 16 < 16 - this.edgeDepth
                        || cell % 16 < 16 - this.edgeDepth
                        || cell % 16 + 15 - cell / 16 < 30 - this.edgeDepth
                        || 15 - landing / 16 >= 16 - this.edgeDepth
                        && landing % 16 >= 16 - this.edgeDepth
                        && landing % 16 + 15 - landing / 16 >= 30 - this.edgeDepth)) {
                    expandReachableFrom(landing, grid, pieceType);
                }
            }
        }
    }

    /**
     * Copies all 256 cells, so both arrays must hold at least 256.
     */
    private static void copyBoard(byte[] source, byte[] target) {
        for (int i = 0; i < 256; ++i) {
            target[i] = source[i];
        }
    }

    // Heuristic board score from the point of view of piece 1; negated for the other side.
    private short evaluate(byte[] grid, int pieceType, int strategy) {
        // The stage of pieceType's side picks the terms. aiTurn always passes strategy 4. Strategy
        // 1 keeps only the progress sum, any other strategy scores 0, and so does a stage other
        // than 1, 2 or 4.
        int score = 0;
        outer:
        switch (this.playerStates[indexOfSide(pieceType)]) {
            case 1:
                switch (strategy) {
                    case 1:
                        break;

                    case 3:
                    case 4:
                        // Off-diagonal term: a piece more than 3 cells off the main diagonal (|row
                        // - column| > 3) costs 2 per extra cell when it is type 1, and counts the
                        // same amount in type 1's favour when it is type 3. A type 1 piece on cell
                        // 80 (row 5, column 0) has |5 - 0| = 5 and costs (5 - 3) * 2 = 4.
                        for (int cell = 0; cell < 256; cell++) {
                            if (grid[cell] == 1) {
                                score -= (Math.max(Math.abs(cell / 16 - cell % 16), 3) - 3) * 2;
                            } else if (grid[cell] == 3) {
                                score += (Math.max(Math.abs(cell / 16 - cell % 16), 3) - 3) * 2;
                            }
                        }
                        // fall through
                    case 2:
                        // Home-corner term, which grows with the turn. A type 1 piece still at row
                        // r, column c with r + c <= edgeDepth costs (10 - r - c) * (turnCount >>
                        // 2), and type 3 pieces on the mirrored cells count the other way. At turn
                        // 12 a type 1 piece on cell 0 costs 10 * 3 = 30.
                        for (int row = 0; row < this.edgeDepth + 1; row++) {
                            for (int col = 0; col < this.edgeDepth + 1 - row; col++) {
                                if (grid[row * 16 + col] == 1) {
                                    score -= (10 - row - col) * (this.turnCount >> 2);
                                }
                                if (grid[(15 - row) * 16 + (15 - col)] == 3) {
                                    score += (10 - row - col) * (this.turnCount >> 2);
                                }
                            }
                        }
                        break;

                    default:
                        break outer;
                }
                // Progress term: type 1 gains 4 for each unit of row plus column, and type 3 loses
                // 4 for each unit of 30 - row - column. A type 1 piece on cell 255 adds 30 * 4 =
                // 120, and a type 3 piece on cell 0 subtracts the same 120.
                for (int cell = 0; cell < 256; cell++) {
                    if (grid[cell] == 1) {
                        score += (cell / 16 + cell % 16) * 4;
                    } else if (grid[cell] == 3) {
                        score -= (30 - cell / 16 - cell % 16) * 4;
                    }
                }
                break;

            case 2:
                switch (strategy) {
                    case 1:
                        break;

                    case 4:
                        // Fixed weights for stage 2: type 3 pieces in the top-left corner lower
                        // the score, by 50 on cell 0 down to 10 near the edge of the corner. Type
                        // 1 pieces in the bottom-right corner raise it, by 10 up to 50 on cell
                        // 255.
                        if (grid[0] == 3) {
                            score -= 50;
                        }
                        if (grid[1] == 3) {
                            score -= 40;
                        }
                        if (grid[2] == 3) {
                            score -= 30;
                        }
                        if (grid[3] == 3) {
                            score -= 20;
                        }
                        if (grid[4] == 3) {
                            score -= 10;
                        }
                        if (grid[16] == 3) {
                            score -= 40;
                        }
                        if (grid[17] == 3) {
                            score -= 40;
                        }
                        if (grid[18] == 3) {
                            score -= 30;
                        }
                        if (grid[19] == 3) {
                            score -= 20;
                        }
                        if (grid[20] == 3) {
                            score -= 10;
                        }
                        if (grid[32] == 3) {
                            score -= 30;
                        }
                        if (grid[33] == 3) {
                            score -= 30;
                        }
                        if (grid[34] == 3) {
                            score -= 20;
                        }
                        if (grid[35] == 3) {
                            score -= 10;
                        }
                        if (grid[48] == 3) {
                            score -= 20;
                        }
                        if (grid[49] == 3) {
                            score -= 20;
                        }
                        if (grid[50] == 3) {
                            score -= 10;
                        }
                        if (grid[64] == 3) {
                            score -= 10;
                        }
                        if (grid[65] == 3) {
                            score -= 10;
                        }
                        if (grid[190] == 1) {
                            score += 10;
                        }
                        if (grid[205] == 1) {
                            score += 10;
                        }
                        if (grid[206] == 1) {
                            score += 20;
                        }
                        if (grid[220] == 1) {
                            score += 10;
                        }
                        if (grid[221] == 1) {
                            score += 20;
                        }
                        if (grid[222] == 1) {
                            score += 30;
                        }
                        if (grid[235] == 1) {
                            score += 10;
                        }
                        if (grid[236] == 1) {
                            score += 20;
                        }
                        if (grid[237] == 1) {
                            score += 30;
                        }
                        if (grid[238] == 1) {
                            score += 40;
                        }
                        if (grid[191] == 1) {
                            score += 10;
                        }
                        if (grid[207] == 1) {
                            score += 20;
                        }
                        if (grid[223] == 1) {
                            score += 30;
                        }
                        if (grid[239] == 1) {
                            score += 40;
                        }
                        if (grid[251] == 1) {
                            score += 10;
                        }
                        if (grid[252] == 1) {
                            score += 20;
                        }
                        if (grid[253] == 1) {
                            score += 30;
                        }
                        if (grid[254] == 1) {
                            score += 40;
                        }
                        if (grid[255] == 1) {
                            score += 50;
                        }
                        // fall through
                    case 3:
                        // In stage 2 the term is (max(|row - column|, 2) - 4) * 2, so a type 1
                        // piece with |row - column| of 2 or less gains 4, at 4 it counts 0, and at
                        // 6 it costs 4.
                        for (int cell = 0; cell < 256; cell++) {
                            if (grid[cell] == 1) {
                                score -= (Math.max(Math.abs(cell / 16 - cell % 16), 2) - 3 - 1) * 2;
                            } else if (grid[cell] == 3) {
                                score += (Math.max(Math.abs(cell / 16 - cell % 16), 2) - 3 - 1) * 2;
                            }
                        }
                        // fall through
                    case 2:
                        for (int row = 0; row < this.edgeDepth + 1; row++) {
                            for (int col = 0; col < this.edgeDepth + 1 - row; col++) {
                                if (grid[row * 16 + col] == 1) {
                                    score -= (10 - row - col) * (this.turnCount >> 2);
                                }
                                if (grid[(15 - row) * 16 + (15 - col)] == 3) {
                                    score += (10 - row - col) * (this.turnCount >> 2);
                                }
                            }
                        }
                        break;

                    default:
                        break outer;
                }
                for (int cell = 0; cell < 256; cell++) {
                    if (grid[cell] == 1) {
                        score += (cell / 16 + cell % 16) * 4;
                    } else if (grid[cell] == 3) {
                        score -= (30 - cell / 16 - cell % 16) * 4;
                    }
                }
                break;

            case 4:
                switch (strategy) {
                    case 1:
                        break;

                    case 3:
                    case 4:
                        for (int cell = 0; cell < 256; cell++) {
                            if (grid[cell] == 1) {
                                score -= (Math.max(Math.abs(cell / 16 - cell % 16), 3) - 3) * 2;
                            } else if (grid[cell] == 3) {
                                score += (Math.max(Math.abs(cell / 16 - cell % 16), 3) - 3) * 2;
                            }
                        }
                        // fall through
                    case 2:
                        // Stage 4 gives a flat 20 for each type 1 piece on the 19 cells of the
                        // bottom-right corner, listed one by one, with no type 3 counterpart.
                        if (grid[190] == 1) {
                            score += 20;
                        }
                        if (grid[205] == 1) {
                            score += 20;
                        }
                        if (grid[206] == 1) {
                            score += 20;
                        }
                        if (grid[220] == 1) {
                            score += 20;
                        }
                        if (grid[221] == 1) {
                            score += 20;
                        }
                        if (grid[222] == 1) {
                            score += 20;
                        }
                        if (grid[235] == 1) {
                            score += 20;
                        }
                        if (grid[236] == 1) {
                            score += 20;
                        }
                        if (grid[237] == 1) {
                            score += 20;
                        }
                        if (grid[238] == 1) {
                            score += 20;
                        }
                        if (grid[191] == 1) {
                            score += 20;
                        }
                        if (grid[207] == 1) {
                            score += 20;
                        }
                        if (grid[223] == 1) {
                            score += 20;
                        }
                        if (grid[239] == 1) {
                            score += 20;
                        }
                        if (grid[251] == 1) {
                            score += 20;
                        }
                        if (grid[252] == 1) {
                            score += 20;
                        }
                        if (grid[253] == 1) {
                            score += 20;
                        }
                        if (grid[254] == 1) {
                            score += 20;
                        }
                        if (grid[255] == 1) {
                            score += 20;
                        }
                        break;

                    default:
                        break outer;
                }
                for (int cell = 0; cell < 256; cell++) {
                    if (grid[cell] == 1) {
                        score += (cell / 16 + cell % 16) * 4;
                    } else if (grid[cell] == 3) {
                        score -= (30 - cell / 16 - cell % 16) * 4;
                    }
                }
                break;

            default:
                break;
        }

        // Scores are kept from type 1's side, so every other type gets the negation: the same
        // board is +40 for type 1 and -40 for type 3.
        if (pieceType == 1) {
            return (short) score;
        }
        return (short) (-1 * score);
    }

    /**
     * Opponent in the two-player layouts: 3 maps to 1, and every other type maps to 3.
     */
    private static byte enemy(int pieceType) {
        return pieceType == 3 ? (byte) 1 : 3;
    }

    // Collects up to 150 successor boards for the given piece type.
    private void generate(byte[] board, byte piece, byte[][] out, short[] count) {
        // Each successor is a full copy of board with one piece of type piece moved to a cell that
        // markReachable marked. occupied has room for 19 pieces, the count in the two-player
        // layouts where the search runs. out and count are filled in place, and count[0] stops at
        // 150, the size of the arrays negamax and findBestMove pass in.
        int i = indexOfSide(piece);
        count[0] = 0;
        short[] occupied = new short[19];
        short n = 0;

        for (short s = 0; s < 256; ++s) {
            if (board[s] == piece) {
                occupied[n++] = s;
            }
        }

        for (int n1 = 0; n1 < 19; ++n1) {
            // Pieces already deep in the target corner stay put in the end game
            if (this.playerStates[i] == 4 && 15 - occupied[n1] % 16
                    + (15 - occupied[n1] / 16) <= 4 && occupied[n1] != 251
                    && occupied[n1] != 191) {
                continue;
            }

            markReachable(occupied[n1], board, piece);
            int j;

            // Stage 1 only allows moves that do not go back: type 1 may not lower its row or
            // column, and type 3 may not raise either. Stages 2 and 4 allow up to two rows or
            // columns back, so for a type 1 piece on cell 100 (row 6, column 4) a target on row 4
            // is allowed and one on row 3 is not.
            switch (this.playerStates[i]) {
                case 4:
                case 2:
                    for (j = 0; j < 256; ++j) {
                        if (this.selectable[j] && (piece == 3
                                && j / 16 - occupied[n1] / 16 <= 2
                                && j % 16 - occupied[n1] % 16 <= 2
                                || piece == 1 && j / 16 - occupied[n1] / 16 >= -2
                                && j % 16 - occupied[n1] % 16 >= -2)) {
                            out[count[0]] = new byte[256];
                            copyBoard(board, out[count[0]]);
                            ++this.generated;
                            out[count[0]][occupied[n1]] = 0;
                            out[count[0]][j] = piece;
                            count[0]++;
                            // count[0] reaches 150 after the increment that follows filling
                            // out[149], the last slot.
                            if (count[0] > 149) {
                                return;
                            }
                        }
                    }
                    break;

                case 1:
                    for (j = 0; j < 256; ++j) {
                        if (this.selectable[j] && (piece == 3
                                && j / 16 - occupied[n1] / 16 <= 0
                                && j % 16 - occupied[n1] % 16 <= 0
                                || piece == 1 && j / 16 - occupied[n1] / 16 >= 0
                                && j % 16 - occupied[n1] % 16 >= 0)) {
                            out[count[0]] = new byte[256];
                            copyBoard(board, out[count[0]]);
                            ++this.generated;
                            out[count[0]][occupied[n1]] = 0;
                            out[count[0]][j] = piece;
                            count[0]++;
                            if (count[0] > 149) {
                                return;
                            }
                        }
                    }
                    break;
            }
        }
    }

    // Alpha-beta search; alpha is the best score found so far, beta the cutoff.
    private int negamax(byte[] board, int level, byte pieceType, int beta, int alpha, int strategy) {
        // The 0 returned here is discarded, because aiTurn drops the whole search once stop is
        // set.
        if (this.stop) {
            return 0;
        }

        // A board on which pieceType has every piece in its target scores 32760 plus the
        // evaluation. leafDepth records where this line ended, for findBestMove's tie-break.
        if (checkWinner(false, pieceType, board) >= 0) {
            this.leafDepth = level;
            return 32760 + evaluate(board, pieceType, strategy);
        }

        if (level >= this.moveDepth) {
            this.leafDepth = level;
            return evaluate(board, pieceType, strategy);
        }

        // The arrays of 150 match the cap in generate. A position with no moves is scored as a
        // leaf below.
        byte[][] children = new byte[150][];
        short[] nChildren = new short[]{0};
        generate(board, pieceType, children, nChildren);

        if (nChildren[0] == 0) {
            this.leafDepth = level;
            return evaluate(board, pieceType, strategy);
        }

        int[] score = new int[150];
        short[] order = new short[150];

        for (int i = 0; i < nChildren[0]; ++i) {
            order[i] = (short) i;
        }

        // Children are scored by evaluate plus rnd.nextInt() % 20, a value from -19 to 19, so
        // moves with equal scores are not always searched in the same order.
        for (int i = 0; i < nChildren[0]; ++i) {
            score[i] = evaluate(children[i], pieceType, strategy)
                    + this.rnd.nextInt() % 20;
        }

        // Exchange sort of order[] by descending score. Only the indices move, so children keeps
        // the order generate produced.
        for (int i = 0; i < nChildren[0] - 1; ++i) {
            for (int j = i + 1; j < nChildren[0]; ++j) {
                if (score[order[i]] < score[order[j]]) {
                    short tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
            }
        }

        int v;
        // In stages 1 and 2 the sides alternate: the child is searched for enemy(pieceType), the
        // window is negated and swapped, and its score is negated. The parameter order is (beta,
        // alpha), so the call passes -alpha as the child's beta and -beta as its alpha. A score
        // reaching beta cuts off the remaining children.
        switch (this.playerStates[indexOfSide(pieceType)]) {
            case 1:
            case 2:
                for (int i = 0; i < nChildren[0]; ++i) {
                    if ((v = -1 * negamax(children[order[i]], level + 1,
                            enemy(pieceType), -1 * alpha, -1 * beta, strategy)) > alpha) {
                        alpha = v;
                    }

                    if (alpha >= beta) {
                        for (int k = 0; k < nChildren[0]; ++k) {
                            children[k] = null;
                        }

                        return alpha;
                    }
                }
                break;

            // In stage 4 the opponent is left out: the same side moves again at the next level
            // with the window unchanged and no negation, so the search looks at sequences of the
            // side's own moves.
            case 4:
                for (int i = 0; i < nChildren[0]; ++i) {
                    if ((v = negamax(children[order[i]], level + 1,
                            pieceType, beta, alpha, strategy)) > alpha) {
                        alpha = v;
                    }

                    if (alpha >= beta) {
                        for (int k = 0; k < nChildren[0] && !this.stop; ++k) {
                            children[k] = null;
                        }

                        return alpha;
                    }
                }
                break;
        }

        for (int i = 0; i < nChildren[0]; ++i) {
            children[i] = null;
        }

        return alpha;
    }

    // Searches the best move for the given piece type and writes the resulting board into outBoard.
    private void findBestMove(int d, byte pieceType, int strategy, byte[] outBoard) {
        if (this.stop) {
            return;
        }

        byte[][] children = new byte[150][];
        short[] nChildren = new short[]{0};
        int alpha = -32760;
        // Children of the current board are ordered by evaluate alone, without the noise that
        // negamax adds.
        generate(this.board, pieceType, children, nChildren);
        int[] score = new int[150];
        short[] order = new short[150];

        for (short i = 0; i < nChildren[0]; ++i) {
            order[i] = i;
        }

        for (short i = 0; i < nChildren[0]; ++i) {
            score[i] = evaluate(children[i], pieceType, strategy);
        }

        for (short i = 0; i < nChildren[0] - 1; ++i) {
            for (short k = (short) (i + 1); k < nChildren[0]; ++k) {
                if (score[order[i]] < score[order[k]]) {
                    short tmp = order[i];
                    order[i] = order[k];
                    order[k] = tmp;
                }
            }
        }

        // With no move available, outBoard is the unchanged board, so aiTurn finds no emptied or
        // filled cell and shows its error message.
        if (nChildren[0] == 0) {
            copyBoard(this.board, outBoard);

            for (short i = 0; i < nChildren[0]; ++i) {
                children[i] = null;
            }

            return;
        }

        switch (this.playerStates[indexOfSide(pieceType)]) {
            case 2:
            case 1:
                // Each child is searched for the opponent with beta = -alpha, so a child that
                // cannot beat the best so far is cut off early. A child becomes the move if it
                // scores higher, or scores the same with a shallower leaf. Either way moveDepth
                // drops to that leafDepth, which also becomes the horizon for the children after
                // it.
                this.moveDepth = this.searchDepth;

                for (short k = 0; k < nChildren[0]; ++k) {
                    int t;
                    if ((t = -1 * negamax(children[order[k]], d + 1,
                            enemy(pieceType), -1 * alpha, -32760, strategy)) > alpha
                            || t == alpha && this.moveDepth > this.leafDepth) {
                        this.moveDepth = this.leafDepth;
                        alpha = t;
                        copyBoard(children[order[k]], outBoard);
                    }
                }
                break;

            case 4:
                // Stage 4 searches one level deeper, with a full window and no sign change,
                // matching negamax's search of the side's own moves.
                this.moveDepth = this.searchDepth + 1;

                for (short k = 0; k < nChildren[0]; ++k) {
                    int t;
                    if ((t = negamax(children[order[k]], d + 1, pieceType,
                            32760, -32760, strategy)) > alpha
                            || t == alpha && this.moveDepth > this.leafDepth) {
                        this.moveDepth = this.leafDepth;
                        alpha = t;
                        copyBoard(children[order[k]], outBoard);
                    }
                }
                break;
        }

        for (short i = 0; i < nChildren[0]; ++i) {
            children[i] = null;
        }
    }

    /**
     * Runs on searchThread. It finds the AI move by comparing the board before and after
     * findBestMove: s is the emptied cell and t the filled one. It then starts the same hop
     * animation as a human move.
     */
    private void aiTurn() {
        this.stop = false;
        this.generated = 0;
        short s = -1;
        short t = -1;
        short[] occupied = new short[19];
        int ct = 0;

        for (short i = 0; i < 256; ++i) {
            if (this.board[i] == this.aiPiece) {
                occupied[ct++] = i;
            }
        }

        // The board is copied first, so the comparison below sees the position the search started
        // from.
        byte[] next = new byte[256];
        byte[] current = new byte[256];
        copyBoard(this.board, current);
        findBestMove(0, this.aiPiece, 4, next);
        if (this.stop) {
            return;
        }

        // A generated move empties one cell of the computer's type and fills one empty cell, so s
        // and t end up as its start and target.
        for (short i = 0; i < 256; ++i) {
            if (current[i] == 0 && next[i] == this.aiPiece) {
                t = i;
            }

            if (current[i] == this.aiPiece && next[i] == 0) {
                s = i;
            }
        }

        if (s >= 0 && t >= 0) {
            this.selectedCell = s;
            this.targetCell = t;
            // The hop tree is rebuilt from s before s is emptied, as for a move by key input, so
            // getPath can give the animated route to t.
            buildMoveTree(s, this.board, this.aiPiece);
            this.board[this.selectedCell] = 0;
            this.moveSequence = getPath(this.targetCell);
            this.animX = this.boardX + this.selectedCell % 16 * 15;
            this.animY = this.boardY + this.selectedCell / 16 * 15;
            this.stepTime = System.currentTimeMillis();
            this.hopEndTime = 0L;
            this.animStep = 0;
            this.pathIndex = 0;
            // thinking is cleared before phase 3 is set, because update's arrival step waits while
            // thinking is true.
            this.thinking = false;
            this.phase = 3;
            return;
        }

        // No move was found. Setting passTurn makes dismissing the message pass the turn.
        this.msgWindow.showText(new String[]{"AI ERROR!\nOpponnent didn't move."}, Graphics.LEFT);
        this.thinking = false;
        this.passTurn = true;
        this.phase = 6;
        this.returnPhase = 1;
    }

    /**
     * Steps to the next side whose type is not 0, wrapping from 3 to 0. Passing firstSide counts a
     * round unless message 1 is pending. With firstSide 2 in a two-player game, moving on from
     * side 2 passes side 3 and stops at 0; the next call passes side 1 and stops at 2, which
     * counts a round.
     */
    private void advanceTurn() {
        do {
            ++this.currentSide;
            if (this.currentSide >= this.playerTypes.length) {
                this.currentSide = 0;
            }

            if (this.currentSide == this.firstSide && this.pendingMsgId != 1) {
                ++this.turnCount;
            }
        } while (this.playerTypes[this.currentSide] == 0);

        // Only modes 1 and 2 announce each turn with message 6 and re-centre the cursor.
        // pendingMsgId is reset after that, which also replaces the 6 that showMessage stored.
        if (this.mode == 1 || this.mode == 2) {
            this.cursor = 136;
            showMessage(6, this.currentSide);
            this.returnPhase = 1;
            this.phase = 6;
        }

        this.pendingMsgId = -1;
    }

    /**
     * ts counts pieceType's pieces in its target corner, and ps those still in its starting
     * corner, using the triangle loops plus the extra diagonal cells. For type 1 in the two-player
     * layout, the target is the bottom-right triangle plus cells 190, 205, 220 and 235. It returns
     * pieceType when ts equals pieceCount, else -1. Modes 0 and 1 count only sides 0 and 2.
     */
    private int checkWinner(boolean updateSides, int pieceType, byte[] grid) {
        int ts = 0;
        int ps = 0;

        switch (this.mode) {
            case 1:
            case 0:
                for (int r = 0; r < 5; ++r) {
                    for (int j = 0; j < 5 - r; ++j) {
                        switch (indexOfSide(pieceType)) {
                            case 0:
                                if (grid[(15 - r) * 16 + (15 - j)] == this.playerTypes[0]) {
                                    ++ts;
                                }

                                if (grid[r * 16 + j] == this.playerTypes[0]) {
                                    ++ps;
                                }
                                break;

                            case 2:
                                if (grid[r * 16 + j] == this.playerTypes[2]) {
                                    ++ts;
                                }

                                if (grid[(15 - r) * 16 + (15 - j)] == this.playerTypes[2]) {
                                    ++ps;
                                }
                                break;
                        }
                    }
                }

                switch (indexOfSide(pieceType)) {
                    case 0:
                        if (grid[190] == this.playerTypes[0]) {
                            ++ts;
                        }

                        if (grid[205] == this.playerTypes[0]) {
                            ++ts;
                        }

                        if (grid[220] == this.playerTypes[0]) {
                            ++ts;
                        }

                        if (grid[235] == this.playerTypes[0]) {
                            ++ts;
                        }

                        if (grid[20] == this.playerTypes[0]) {
                            ++ps;
                        }

                        if (grid[35] == this.playerTypes[0]) {
                            ++ps;
                        }

                        if (grid[50] == this.playerTypes[0]) {
                            ++ps;
                        }

                        if (grid[65] == this.playerTypes[0]) {
                            ++ps;
                        }
                        break;

                    case 2:
                        if (grid[20] == this.playerTypes[2]) {
                            ++ts;
                        }

                        if (grid[35] == this.playerTypes[2]) {
                            ++ts;
                        }

                        if (grid[50] == this.playerTypes[2]) {
                            ++ts;
                        }

                        if (grid[65] == this.playerTypes[2]) {
                            ++ts;
                        }

                        if (grid[190] == this.playerTypes[2]) {
                            ++ps;
                        }

                        if (grid[205] == this.playerTypes[2]) {
                            ++ps;
                        }

                        if (grid[220] == this.playerTypes[2]) {
                            ++ps;
                        }

                        if (grid[235] == this.playerTypes[2]) {
                            ++ps;
                        }
                        break;
                }
                break;

            case 2:
                for (int r = 0; r < 4; ++r) {
                    for (int j = 0; j < 4 - r; ++j) {
                        switch (indexOfSide(pieceType)) {
                            case 0:
                                if (grid[(15 - r) * 16 + (15 - j)] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ts;
                                }

                                if (grid[r * 16 + j] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ps;
                                }
                                break;

                            case 1:
                                if (grid[(15 - r) * 16 + j] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ts;
                                }

                                if (grid[r * 16 + (15 - j)] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ps;
                                }
                                break;

                            case 2:
                                if (grid[r * 16 + j] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ts;
                                }

                                if (grid[(15 - r) * 16 + (15 - j)] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ps;
                                }
                                break;

                            case 3:
                                if (grid[r * 16 + (15 - j)] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ts;
                                }

                                if (grid[(15 - r) * 16 + j] == this.playerTypes[indexOfSide(pieceType)]) {
                                    ++ps;
                                }
                                break;
                        }
                    }
                }

                switch (indexOfSide(pieceType)) {
                    case 0:
                        if (grid[206] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[221] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[236] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[19] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[34] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[49] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }
                        break;

                    case 1:
                        if (grid[193] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[210] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[227] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[28] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[45] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[62] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }
                        break;

                    case 2:
                        if (grid[19] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[34] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[49] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[206] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[221] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[236] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }
                        break;

                    case 3:
                        if (grid[28] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[45] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[62] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ts;
                        }

                        if (grid[193] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[210] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }

                        if (grid[227] == this.playerTypes[indexOfSide(pieceType)]) {
                            ++ps;
                        }
                        break;
                }
                break;
        }

        // With updateSides set, the counts are stored for paint and the home rule, and only the
        // computer's side advances through the stages: from 1 to 2 at pieceCount / 2 = 9 target
        // pieces out of 19, and from 2 to 4 at 19 - 3 = 16. negamax passes false, so its trial
        // boards change nothing here.
        if (updateSides) {
            this.targetCounts[indexOfSide(pieceType)] = (byte) ts;
            this.homeCounts[indexOfSide(pieceType)] = (byte) ps;
            if (this.playerTypes[indexOfSide(pieceType)] == this.aiPiece) {
                if (updateSides && this.playerStates[indexOfSide(pieceType)] == 1 && ts >= this.pieceCount / 2) {
                    this.playerStates[indexOfSide(pieceType)] = 2;
                } else if (updateSides && this.playerStates[indexOfSide(pieceType)] == 2 && ts >= this.pieceCount - 3) {
                    this.playerStates[indexOfSide(pieceType)] = 4;
                }
            }
        }

        return ts == this.pieceCount ? pieceType : -1;
    }

    private int homeRuleLoser() {
        // In modes 0 and 1, when the side to move still has pieces at home, the result is a draw
        // (0) if the opponent has some too, and otherwise the mover's type loses. With no home
        // pieces the game goes on (-1).
        switch (this.mode) {
            case 1:
            case 0:
                if (this.homeCounts[this.currentSide] > 0) {
                    return this.homeCounts[indexOfSide(enemy(this.playerTypes[this.currentSide]))] > 0
                            ? 0
                            : this.playerTypes[this.currentSide];
                }
                return -1;

            case 2:
                int n1 = 0;
                int n2 = 0;

                for (int i = 3; i >= 0; --i) {
                    if (this.homeCounts[i] > 0) {
                        ++n1;
                    }

                    if (this.playerTypes[i] != 0) {
                        ++n2;
                    }
                }

                // In mode 2 the result is a draw when every side in play still has pieces at home.
                // Otherwise the side to move loses if it has any pieces at home.
                if (n1 == n2) {
                    return 0;
                }

                if (this.homeCounts[this.currentSide] > 0) {
                    return this.playerTypes[this.currentSide];
                }
                return -1;
        }

        return -1;
    }

    /**
     * Maps a piece type to the highest side index holding it, or -1 if no side does. In the
     * layouts from start each type sits on one side, so the result is type - 1.
     */
    private int indexOfSide(int side) {
        for (int i = this.playerTypes.length - 1; i >= 0; --i) {
            if (this.playerTypes[i] == side) {
                return i;
            }
        }

        return -1;
    }

    // Removes all pieces of the given player and disables that side.
    private void removePlayer(int playerType) {
        // Clears every cell of that type, ending the side's presence on the board.
        for (int i = 0; i < 256; ++i) {
            if (this.board[i] == playerType) {
                this.board[i] = 0;
            }
        }

        // homeCounts is cleared before playerTypes, because once the type entry is 0, indexOfSide
        // no longer finds the side.
        this.homeCounts[indexOfSide(playerType)] = 0;
        this.playerTypes[indexOfSide(playerType)] = 0;
    }

    /**
     * Shows the requested message and records whether the turn advances when it is dismissed.
     */
    private void showMessage(int messageType, int playerTypeIndex) {
        // Records which message is open, so dismissing it can react. Messages 1, 8, 9 and 10 set
        // passTurn so the turn advances. An unknown type shows nothing and leaves passTurn as it
        // was.
        this.pendingMsgId = messageType;
        boolean passTurn;

        switch (messageType) {
            case 0:
                // Messages 0, 1, 3 and 6 join a fixed prefix, the string at index 42 plus the side
                // index, and a suffix. The other messages show a single entry of
                // AppContext.strings.
                this.msgWindow.showText(new String[]{
                    AppContext.strings[21] + " "
                            + AppContext.strings[playerTypeIndex + 42]
                            + AppContext.strings[26]
                }, Graphics.LEFT);
                passTurn = false;
                break;

            case 1:
                this.msgWindow.showText(new String[]{
                    AppContext.strings[21] + " "
                            + AppContext.strings[playerTypeIndex + 42]
                            + AppContext.strings[22]
                }, Graphics.LEFT);
                passTurn = true;
                break;

            case 2:
                this.msgWindow.showText(new String[]{
                    turnCount + " " + AppContext.strings[25]
                }, Graphics.LEFT);
                passTurn = false;
                break;

            case 3:
                this.msgWindow.showText(new String[]{
                    AppContext.strings[23] + " "
                            + AppContext.strings[playerTypeIndex + 42]
                            + AppContext.strings[24]
                }, Graphics.LEFT);
                passTurn = false;
                break;

            case 4:
                this.msgWindow.showText(new String[]{AppContext.strings[36]}, Graphics.LEFT);
                passTurn = false;
                break;

            case 5:
                this.msgWindow.showText(new String[]{AppContext.strings[37]}, Graphics.LEFT);
                passTurn = false;
                break;

            case 6:
                this.msgWindow.showText(new String[]{
                    AppContext.strings[21] + " "
                            + AppContext.strings[playerTypeIndex + 42]
                            + AppContext.strings[30]
                }, Graphics.LEFT);
                passTurn = false;
                break;

            case 7:
                this.msgWindow.showText(new String[]{AppContext.strings[48]}, Graphics.LEFT);
                passTurn = false;
                break;

            case 8:
                this.msgWindow.showText(new String[]{AppContext.strings[56]}, Graphics.LEFT);
                passTurn = true;
                break;

            case 9:
                this.msgWindow.showText(new String[]{AppContext.strings[57]}, Graphics.LEFT);
                passTurn = true;
                break;

            case 10:
                this.msgWindow.showText(new String[]{AppContext.strings[58]}, Graphics.LEFT);
                passTurn = true;
                break;

            default:
                this.msgWindow.setVerticalAlign(Graphics.TOP);
                return;
        }

        this.passTurn = passTurn;
        this.msgWindow.setVerticalAlign(Graphics.TOP);
    }

    /**
     * Same as the full version, with the border drawn.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int startColor,
            int endColor, int steps, int count, boolean vertical) {
        fillGradientRect(g, x, y, width, height, startColor, endColor, steps, count, vertical, true);
    }

    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int startColor,
            int endColor, int steps, int count, boolean vertical, boolean border) {
        // The border widens the area by one pixel upward while keeping its bottom edge. The two
        // lines drawn at the end sit just outside the filled rows, one above and one below.
        if (border) {
            height++;
            y--;
        }
        int startRed = (startColor & 0xff0000) >> 16;
        int startGreen = (startColor & 0xff00) >> 8;
        int startBlue = startColor & 0xff;
        int endRed = (endColor & 0xff0000) >> 16;
        int endGreen = (endColor & 0xff00) >> 8;
        int endBlue = endColor & 0xff;
        // Fixed-point arithmetic with 10 fractional bits
        int total = steps << 10;
        // position and stepSize carry 10 fractional bits, so bands of fractional height add up
        // without drift. 71 pixels in 10 steps gives stepSize 72704 / 10 = 7270, about 7.1 pixels,
        // and each band is filled (7270 >> 10) + 1 = 8 pixels tall so that rounding leaves no gap.
        int position = (vertical ? y : x) << 10;
        int stepSize = ((vertical ? height : width) << 10) / steps;
        for (int i = 0; i < count; i++) {
            // Band i gets start + i * (end - start) / steps on each channel. From red 200 to 100
            // in 10 steps, band 3 is 200 + (3 * -100 << 10) / 10240 = 170. When count equals
            // steps, the last band stops one step short of endColor.
            g.setColor(startRed + (i * (endRed - startRed) << 10) / total,
                    startGreen + (i * (endGreen - startGreen) << 10) / total,
                    startBlue + (i * (endBlue - startBlue) << 10) / total);
            if (vertical) {
                g.fillRect(x, position >> 10, width, (stepSize >> 10) + 1);
            } else {
                g.fillRect(position >> 10, y, (stepSize >> 10) + 1, height);
            }
            position += stepSize;
        }
        if (border) {
            g.setColor(-16777216);
            g.drawLine(x, y - 1, x + width, y - 1);
            g.drawLine(x, y + height, x + width, y + height);
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, Sprite sprite, int anchor) {
        drawText(g, text, x, y, sprite, anchor, 0);
    }

    // Draws text with a bitmap font sprite, horizontally (direction 0) or vertically (direction 1).
    private static void drawText(Graphics g, String text, int x, int y, Sprite sprite, int anchor, int direction) {
        // Glyph frames are found with indexOf in the map string, so a character's position there
        // is its frame, and a space finds index 0. The text is uppercased first because the map
        // holds only capitals. Every glyph has the sprite's frame width, so a string's width is
        // its length times that width.
        String upper = text.toUpperCase();
        int charWidth = textWidth("x", sprite);
        int lineHeight = sprite.getHeight() + 1;
        int width = textWidth(upper, sprite);
        for (int i = 0; i < upper.length(); i++) {
            sprite.setFrame(" !         +-,. 0123456789:;   ? ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(upper.charAt(i)));
            layout:
            switch (direction) {
                case 0: {
                    int left;
                    // Anchors use the Graphics values HCENTER (1), LEFT (4) and RIGHT (8). In
                    // direction 0 the whole string is placed by its width. In direction 1 each
                    // glyph is placed by one glyph width and stacked down by sprite height + 1.
                    // Any other anchor leaves the sprite at its previous position before it is
                    // painted.
                    switch (anchor) {
                        case 1:
                            left = -(width / 2) + x;
                            break;
                        case 4:
                            left = x;
                            break;
                        case 8:
                            left = -width + x;
                            break;
                        default:
                            break layout;
                    }
                    sprite.setPosition(left + i * charWidth, y);
                    break;
                }
                case 1: {
                    int left;
                    switch (anchor) {
                        case 1:
                            left = -(charWidth / 2) + x;
                            break;
                        case 4:
                            left = x;
                            break;
                        case 8:
                            left = -charWidth + x;
                            break;
                        default:
                            break layout;
                    }
                    sprite.setPosition(left, y + i * lineHeight);
                    break;
                }
                default:
                    break;
            }
            sprite.paint(g);
        }
    }

    private static int textWidth(String text, Sprite sprite) {
        return text.length() * sprite.getWidth();
    }

    /**
     * Entry point of searchThread, which update starts on the computer's turn.
     */
    public final void run() {
        aiTurn();
    }
}
