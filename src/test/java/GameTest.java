/*
 * Drives whole games through the emulated phone by pressing keys, then reads and alters the
 * board's private fields through Phone's reflection helpers. It covers play against the computer,
 * two- and four-player turn order, reachable cells for steps and hop chains, wrong picks, winning,
 * the turn-35 and turn-40 home-corner rules, and the pause menu. Cells are numbered row * 16 +
 * column on a 16 by 16 board. A cell holds 0 when empty or side + 1 for a piece. Each test stores
 * its Phone in a field so the @After method can stop the game loop and any search thread before
 * the next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class GameTest {
	/**
	 * Indexed by side. In two-player games only sides 0 and 2 play, so Green is never named there.
	 */
	private static final String[] COLOURS = {"Red", "Green", "Blue", "Yellow"};

	private Phone phone;
	private Object board;

	@After
	public void stopPhone() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void againstTheComputerThePlayerHopsAndTheComputerAnswers() throws Exception {
		// Side 0 is the computer and side 2 (Blue) the human, so the opening message depends on
		// which side the game drew to start.
		phone = Phone.toMenu();
		board = phone.toGame(0);
		int first = (Integer) Phone.get(board, "firstSide");
		assertEquals(first == 0 ? "The computer starts." : "Player Blue starts.", message());
		phone.press(Phone.LEFT_SOFT);
		waitForHumanTurn();

		// The Blue piece on cell 191 (row 11, column 15) is picked. Phase 2 is the state where a
		// target cell is chosen.
		phone.moveCursorTo(191);
		phone.press(Phone.SELECT);
		assertEquals(2, phone.phase());
		boolean[] reachable = (boolean[]) Phone.get(board, "selectable");
		// 189 is reachable but 190 is not, so 189 is reached by hopping over the piece on 190.
		assertTrue(reachable[189] && reachable[175] && reachable[174]);
		assertFalse(reachable[190] || reachable[173]);
		int[] highlights = (int[]) Phone.get(board, "highlightColors");
		// The point (13*15+7, 38+11*15+7) lies in column 13, row 11, that is cell 189, if cells
		// are 15 pixels square under a 38-pixel top offset. A reachable target must therefore be
		// painted in one of the highlight colours.
		int pixel = pixel(13 * 15 + 7, 38 + 11 * 15 + 7);
		assertTrue(Integer.toHexString(pixel), Arrays.stream(highlights).anyMatch(c -> c == pixel));

		// The snapshot is taken before Blue moves, so the counts below compare only Red (value 1)
		// cells and see only the computer's reply.
		byte[] before = cells().clone();
		phone.moveCursorTo(189);
		phone.press(Phone.SELECT);
		assertArrayEquals(new short[] {191, 189}, (short[]) Phone.get(board, "moveSequence"));
		phone.waitFor("the computer's turn", () -> (Integer) Phone.get(board, "currentSide") == 0);
		assertEquals(3, cells()[189]);
		assertEquals(0, cells()[191]);

		waitForHumanTurn();
		assertFalse(((Thread) Phone.get(board, "searchThread")).isAlive());
		int left = 0, arrived = 0;
		for (int cell = 0; cell < 256; cell++) {
			left += before[cell] == 1 && cells()[cell] == 0 ? 1 : 0;
			arrived += before[cell] == 0 && cells()[cell] == 1 ? 1 : 0;
		}
		// Exactly one Red cell emptied and one filled: the computer made a single move.
		assertEquals(1, left);
		assertEquals(1, arrived);

		// A computer without a legal move says so, and the turn passes back to the player.
		Arrays.fill(cells(), (byte) 0);
		place(255, 1);
		place(136, 3);
		Phone.set(board, "currentSide", 0);
		// Phase 6 shows a message window, and the left soft key closes it.
		phone.waitPhase(6);
		phone.press(Phone.LEFT_SOFT);
		waitForHumanTurn();
		phone.moveCursorTo(136);
		phone.press(Phone.SELECT);
		// Reaching phase 2 on Blue's piece proves the turn came back to the human.
		assertEquals(2, phone.phase());
	}

	@Test
	public void twoPlayersTakeTurnsAndTheTurnCounterRises() throws Exception {
		phone = Phone.toMenu();
		board = phone.toGame(1);
		int first = (Integer) Phone.get(board, "firstSide");
		// Two-player games use sides 0 and 2, so the other side is 2 - first.
		int second = 2 - first;
		assertEquals("Player " + COLOURS[first] + " starts.", message());
		phone.press(Phone.LEFT_SOFT);
		phone.waitPhase(1);

		// One opening step per side. Side 1 has none because it does not play here.
		int[][] steps = {{65, 81}, null, {190, 174}};
		phone.move(steps[first][0], steps[first][1]);
		assertEquals(6, phone.phase());
		assertEquals("Player " + COLOURS[second] + ", your move.", message());
		// The counter stays 0 after the first side moves and rises to 1 only after the second, so
		// a turn is one full round.
		assertEquals(0, Phone.get(board, "turnCount"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, phone.phase());
		assertEquals(second, Phone.get(board, "currentSide"));

		phone.move(steps[second][0], steps[second][1]);
		assertEquals("Player " + COLOURS[first] + ", your move.", message());
		assertEquals(1, Phone.get(board, "turnCount"));
	}

	@Test
	public void fourPlayersMoveInTurnRound() throws Exception {
		phone = Phone.toMenu();
		board = phone.toGame(2);
		int first = (Integer) Phone.get(board, "firstSide");
		assertEquals("Player " + COLOURS[first] + " starts.", message());
		phone.press(Phone.LEFT_SOFT);

		int[][] steps = {{49, 65}, {62, 78}, {206, 190}, {193, 177}};
		for (int i = 0; i < 4; i++) {
			// Sides move in ascending order from the starting side, wrapping from 3 to 0.
			int side = (first + i) % 4;
			phone.waitPhase(1);
			assertEquals(side, Phone.get(board, "currentSide"));
			phone.move(steps[side][0], steps[side][1]);
			assertEquals(side + 1, cells()[steps[side][1]]);
			assertEquals("Player " + COLOURS[(side + 1) % 4] + ", your move.", message());
			phone.press(Phone.LEFT_SOFT);
		}
		// Four moves, one per side, complete exactly one turn.
		assertEquals(1, Phone.get(board, "turnCount"));
	}

	@Test
	public void stepsAndHopChainsReachTheMarkedCellsAlongTheShortestPath() throws Exception {
		startTwoPlayerTurn(0);
		// A red piece on (5,5) with pieces to hop over on (6,6), (8,8) and (5,6).
		place(85, 1);
		place(102, 3);
		place(136, 3);
		place(86, 1);
		phone.moveCursorTo(85);
		phone.press(Phone.SELECT);
		// The trace gives steps to the empty neighbours 68, 69, 70, 84, 100 and 101. Hops go 85→87
		// over 86 and then 87→117 over 102, and 85→119 over 102 and then 119→153 over 136. The
		// occupied cells 86 and 102 are not listed.
		assertEquals(Arrays.asList(68, 69, 70, 84, 87, 100, 101, 117, 119, 153), reachable());
		phone.moveCursorTo(153);
		phone.press(Phone.SELECT);
		// The recorded path lists every hop from start to target.
		assertArrayEquals(new short[] {85, 119, 153}, (short[]) Phone.get(board, "moveSequence"));
		phone.waitPhase(6);
		assertEquals(1, cells()[153]);
		assertEquals(0, cells()[85]);
	}

	@Test
	public void aPieceInsideItsTargetCornerStaysThere() throws Exception {
		startTwoPlayerTurn(0);
		// Red's target corner is row + column >= 25 from (11,11) on; (13,13) is inside it.
		place(221, 1);
		place(220, 3);
		phone.moveCursorTo(221);
		phone.press(Phone.SELECT);
		// 204 (12,12) and 219 (13,11), the latter a hop over 220, both have row + column 24, so
		// they are left out.
		assertEquals(Arrays.asList(205, 206, 222, 236, 237, 238), reachable());
	}

	@Test
	public void wrongPicksShowAMessageUnlessHintsMarkTheReachableCells() throws Exception {
		startTwoPlayerTurn(0);
		place(85, 1);
		place(102, 3);
		// Cell 102 holds a Blue piece while Red is to move.
		phone.moveCursorTo(102);
		phone.press(Phone.SELECT);
		assertEquals(6, phone.phase());
		assertEquals("That is not your piece.", message());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, phone.phase());

		phone.moveCursorTo(85);
		phone.press(Phone.SELECT);
		// Cell 40 is not reachable. With hints on, picking it leaves the game in phase 2 without a
		// message.
		phone.moveCursorTo(40);
		phone.press(Phone.SELECT);
		assertEquals(2, phone.phase());
		phone.set("AppContext", "hintsOn", false);
		// The cursor is still on 40. With hints off, the same pick now opens a message.
		phone.press(Phone.SELECT);
		assertEquals(6, phone.phase());
		assertEquals("You can't move there.", message());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(2, phone.phase());
	}

	@Test
	public void fillingTheTargetCornerWinsAndReturnsToTheMainMenu() throws Exception {
		startTwoPlayerTurn(0);
		// The loops fill the 15 cells with row + column >= 26 (5+4+3+2+1). The three places after
		// them add 205, 220 and 235 on the row + column = 25 line.
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5 - row; col++) {
				place((15 - row) * 16 + 15 - col, 1);
			}
		}
		place(205, 1);
		place(220, 1);
		place(235, 1);
		place(174, 1);
		place(0, 3);
		// The step 174 to 190 puts a Red piece on the last cell of that line that this test fills,
		// and Red wins.
		phone.move(174, 190);
		assertEquals(5, phone.phase());
		assertEquals("The winner is player Red!", message());
		phone.press(Phone.LEFT_SOFT);
		phone.waitState(2);
		// Screen id 20 is the main menu.
		assertEquals(20, Phone.get(phone.app(), "screenId"));
	}

	@Test
	public void homeCornerRuleWarnsAtTurn35AndDrawsFromTurn40() throws Exception {
		play(1);
		Phone.set(board, "currentSide", 0);
		Phone.set(board, "turnCount", 35);
		phone.move(65, 81);
		assertEquals(6, phone.phase());
		// Message 56 is the turn-35 warning. The game goes on, and the left soft key passes the
		// turn to Blue.
		assertEquals(phone.string(56), message());
		phone.press(Phone.LEFT_SOFT);
		assertEquals(2, Phone.get(board, "currentSide"));

		// Both sides still hold their starting home pieces, so Blue's move in turn 40 ends the
		// game in a draw.
		Phone.set(board, "turnCount", 40);
		phone.move(190, 174);
		assertEquals(5, phone.phase());
		assertEquals("40 turns played and both sides still have pieces at home: a draw.", message());
	}

	@Test
	public void fromTurn40HomePiecesLoseAgainstTheComputer() throws Exception {
		play(0);
		Phone.set(board, "turnCount", 40);
		((byte[]) Phone.get(board, "homeCounts"))[0] = 0;
		phone.move(190, 174);
		assertEquals(5, phone.phase());
		assertEquals("You lose!", message());
	}

	@Test
	public void fromTurn40ASideWithHomePiecesLeavesAFourPlayerGame() throws Exception {
		play(2);
		Phone.set(board, "currentSide", 0);
		Phone.set(board, "turnCount", 40);
		byte[] home = (byte[]) Phone.get(board, "homeCounts");
		// Only Red keeps a home count, so Red alone has to leave when it moves in turn 40.
		home[1] = home[2] = home[3] = 0;
		phone.move(49, 65);
		assertEquals("Player Red still has pieces at home and leaves the game.", message());
		phone.press(Phone.LEFT_SOFT);
		// Leaving removes every Red piece from the board and clears Red's player type.
		for (byte cell : cells()) {
			assertNotEquals(1, cell);
		}
		assertEquals(0, ((byte[]) Phone.get(board, "playerTypes"))[0]);
		assertEquals(1, Phone.get(board, "currentSide"));
		assertEquals("Player Green, your move.", message());
	}

	@Test
	public void pauseMenuContinuesRestartsTogglesAndLeavesAfterStoppingTheSearch() throws Exception {
		play(0);
		phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(board, "paused"));
		// The left soft key opens the pause menu, and SELECT on Continue closes it.
		assertEquals("Continue|Restart|Hints on|Music on|Main menu|", phone.items());
		phone.press(Phone.SELECT);
		assertFalse((Boolean) Phone.get(board, "paused"));

		// Opens the menu again and selects the third entry, which toggles hints off.
		phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals("Continue|Restart|Hints off|Music on|Main menu|", phone.items());
		// The hints setting is stored at once in record 1.
		assertEquals("false", Phone.call(phone.type("AppContext"), "loadRecord", 1));
		// The first press of SELECT turns music off and the second turns it back on, with track 1
		// playing.
		phone.press(Phone.DOWN, Phone.SELECT);
		assertNull(phone.get("AppContext", "activePlayer"));
		phone.press(Phone.SELECT);
		assertSame(((Object[]) phone.get("AppContext", "midiPlayers"))[1], phone.get("AppContext", "activePlayer"));

		// Restart puts the game in phase 4 with the pause cleared and the turn counter reset.
		phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(4, phone.phase());
		assertFalse((Boolean) Phone.get(board, "paused"));
		assertEquals(0, Phone.get(board, "turnCount"));

		// A deep search on the computer's turn runs until the main menu entry stops it.
		Phone.set(board, "searchDepth", 9);
		Phone.set(board, "currentSide", 0);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the search", () -> (Boolean) Phone.get(board, "thinking"));
		Thread search = (Thread) Phone.get(board, "searchThread");
		phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// Choosing Main menu stops and ends the running search thread before the menu appears.
		assertFalse(search.isAlive());
		phone.waitState(2);
		assertEquals("New game|Options|Help|About|Exit|", phone.items());
	}

	/** Starts a game from the main menu and closes its opening message; against the computer it
	 * waits for the player's turn. */
	private void play(int mode) throws Exception {
		phone = Phone.toMenu();
		board = phone.toGame(mode);
		phone.press(Phone.LEFT_SOFT);
		if (mode == 0) {
			waitForHumanTurn();
		} else {
			phone.waitPhase(1);
		}
	}

	/** Starts a two-player game on an empty board with the given side to move. */
	private void startTwoPlayerTurn(int side) throws Exception {
		play(1);
		Arrays.fill(cells(), (byte) 0);
		Phone.set(board, "currentSide", side);
	}

	private void waitForHumanTurn() throws Exception {
		// The human is always side 2 against the computer. The turn is the human's only when the
		// board waits for a pick and no search is running.
		phone.waitFor("the player's turn", () -> (Integer) Phone.get(board, "currentSide") == 2
				&& phone.phase() == 1 && !(Boolean) Phone.get(board, "thinking"));
	}

	private String message() throws Exception {
		// The message window's lines are joined with spaces; the trailing separator is trimmed.
		return Phone.items(Phone.get(board, "msgWindow")).replace('|', ' ').trim();
	}

	private byte[] cells() throws Exception {
		return (byte[]) Phone.get(board, "board");
	}

	private void place(int cell, int type) throws Exception {
		cells()[cell] = (byte) type;
	}

	private java.util.List<Integer> reachable() throws Exception {
		boolean[] selectable = (boolean[]) Phone.get(board, "selectable");
		java.util.List<Integer> cells = new java.util.ArrayList<Integer>();
		for (int cell = 0; cell < 256; cell++) {
			if (selectable[cell]) {
				cells.add(cell);
			}
		}
		return cells;
	}

	/** Paints the canvas into an image as the phone's screen would show it. */
	private int pixel(int x, int y) throws Exception {
		Image image = Image.createImage(240, 320);
		Phone.call(phone.canvas, "paint", (Graphics) image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the value compares with plain RGB colours.
		return rgb[0] & 0xffffff;
	}
}
