/*
 * Tests the screens around the game on the emulated phone: the first-run language picker, the
 * music prompt, main-menu navigation, options that persist to the next start, scrolling help text,
 * exit confirmation, the pause on hiding the canvas, and volume and vibration from application
 * properties. Several tests stop the phone and start it again with the record store kept, to check
 * what the earlier run saved. States are read through Phone.waitState. Screens are identified by
 * screenId: 20 main menu, 21 new game, 22 help, 23 about, 24 options, 25 language, 27 rules, 28
 * controls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
	private Phone phone;

	@After
	public void stopPhone() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void firstRunPicksTheLanguageAndALaterStartOpensTheMusicPromptInIt() throws Exception {
		phone = Phone.fresh();
		phone.waitState(5);
		// State 5 is the language picker, shown only when the record store is empty.
		assertEquals("English|Čeština|", phone.items());
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.waitState(0);
		// Choosing the second language switches the loaded strings at once.
		assertEquals("Nová hra", phone.string(3));
		phone.stop();

		phone = Phone.start();
		phone.waitState(0);
		// The second start skips the picker and shows the music prompt in the language chosen
		// before.
		assertEquals("Chcete hudbu?", ((String[]) Phone.get(phone.app(), "lines"))[0]);
		// The first run ended before the title saved the hints setting; the title opens all the same.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitState(1);
		// Hints default to on when no hints setting was stored.
		assertTrue((Boolean) phone.get("AppContext", "hintsOn"));
	}

	@Test
	public void musicPromptSelectPlaysMusicAndTheRightSoftKeyStartsWithout() throws Exception {
		phone = Phone.fresh();
		phone.waitState(5);
		// SELECT on the music prompt turns music on, and track 0 plays in the main menu.
		phone.press(Phone.SELECT);
		phone.waitState(0);
		phone.press(Phone.SELECT);
		phone.waitState(7);
		assertTrue((Boolean) phone.get("AppContext", "musicOn"));
		phone.waitState(1);
		phone.press(Phone.DOWN);
		phone.waitState(2);
		assertEquals("New game|Options|Help|About|Exit|", phone.items());
		assertSame(((Object[]) phone.get("AppContext", "midiPlayers"))[0], phone.get("AppContext", "activePlayer"));
		phone.stop();

		phone = Phone.start();
		phone.waitState(0);
		// The right soft key starts without music, so no player is active.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitState(7);
		assertFalse((Boolean) phone.get("AppContext", "musicOn"));
		phone.waitState(1);
		phone.press(Phone.LEFT_SOFT);
		phone.waitState(2);
		assertNull(phone.get("AppContext", "activePlayer"));
	}

	@Test
	public void mainMenuOpensEachScreenAndBackHighlightsTheEntryThatLedThere() throws Exception {
		phone = Phone.toMenu();
		phone.press(Phone.SELECT);
		// Each screen opens with its first entry selected.
		assertScreen(21, 0, "Against the computer|Two players|Four players|");
		phone.press(Phone.RIGHT_SOFT);
		// The right soft key goes back. The main menu then selects the entry that led away, so one
		// DOWN from there reaches the next entry.
		assertScreen(20, 0, "New game|Options|Help|About|Exit|");
		phone.press(Phone.DOWN, Phone.SELECT);
		assertScreen(24, 0, "Music on|Hints on|Language|");
		phone.press(Phone.RIGHT_SOFT);
		assertScreen(20, 1, "New game|Options|Help|About|Exit|");
		phone.press(Phone.DOWN, Phone.SELECT);
		assertScreen(22, 0, "Rules|Controls|");
		phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(28, Phone.get(phone.app(), "screenId"));
		phone.press(Phone.RIGHT_SOFT);
		assertScreen(22, 1, "Rules|Controls|");
		phone.press(Phone.RIGHT_SOFT);
		assertScreen(20, 2, "New game|Options|Help|About|Exit|");
		phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(23, Phone.get(phone.app(), "screenId"));
		phone.press(Phone.RIGHT_SOFT);
		assertScreen(20, 3, "New game|Options|Help|About|Exit|");
		phone.press(Phone.DOWN, Phone.SELECT);
		// The Exit entry opens the quit prompt, state 6.
		phone.waitState(6);
	}

	@Test
	public void optionsToggleMusicAndHintsAndSwitchTheLanguageForTheNextStart() throws Exception {
		phone = Phone.toMenu();
		phone.press(Phone.DOWN, Phone.SELECT);
		// Music was turned on by Phone.toMenu, so the first press of SELECT turns it off and stops
		// the player.
		phone.press(Phone.SELECT);
		assertEquals("Music off|Hints on|Language|", phone.items());
		assertNull(phone.get("AppContext", "activePlayer"));
		phone.press(Phone.SELECT);
		assertNotNull(phone.get("AppContext", "activePlayer"));
		phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("Music on|Hints off|Language|", phone.items());
		phone.press(Phone.DOWN, Phone.SELECT);
		assertScreen(25, 0, "English|Čeština|");
		phone.press(Phone.DOWN, Phone.SELECT);
		// The options screen returns with the Language entry selected and its labels already in
		// the new language.
		assertScreen(24, 2, "Hudba zap|Nápověda tahů vyp|Jazyk|");
		phone.stop();

		phone = Phone.start();
		phone.waitState(0);
		assertEquals("Nová hra", phone.string(3));
		phone.press(Phone.SELECT);
		phone.waitState(1);
		// The hints setting chosen in the earlier run is restored on the next start.
		assertFalse((Boolean) phone.get("AppContext", "hintsOn"));
	}

	@Test
	public void helpAndAboutAreTextScreensThatScroll() throws Exception {
		phone = Phone.toMenu();
		// Help, then its first entry, Rules.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
		assertEquals(27, Phone.get(phone.app(), "screenId"));
		assertTrue(phone.items().startsWith("The board has 16 by 16 cells."));
		Object menu = phone.menu();
		phone.press(Phone.DOWN);
		assertTrue((Integer) Phone.get(menu, "topLine") > 0);
		// Scrolls at most 20 more lines. The loop stops once the text reports its end.
		for (int i = 0; i < 20 && !(Boolean) Phone.get(menu, "scrollAtEnd"); i++) {
			phone.press(Phone.DOWN);
		}
		assertTrue((Boolean) Phone.get(menu, "scrollAtEnd"));
		// Goes back twice, to Help and then the main menu at Help, and opens About below it.
		phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
		assertEquals(23, Phone.get(phone.app(), "screenId"));
		assertEquals("Version 1.0.13|", phone.items());
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		phone = Phone.toMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		phone.waitState(6);
		assertEquals("Do you really want to quit?", String.join(" ", (String[]) Phone.get(phone.app(), "lines")));
		// The right soft key declines and returns to the main menu.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitState(2);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		phone.waitState(6);
		// SELECT confirms, and the game thread is given up to 5 seconds to end.
		phone.press(Phone.SELECT);
		((Thread) Phone.get(phone.canvas, "gameThread")).join(5000);
		assertTrue((Boolean) phone.get("AppContext", "exiting"));
		// Once the MIDlet has exited, the emulator no longer reports it as current.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void hidingTheCanvasPausesWithAMessageAndTheLeftSoftKeyResumesMusic() throws Exception {
		phone = Phone.toMenu();
		// Track 0 plays in the menus and track 1 in a game. Resuming restarts the track of the
		// place where the pause happened.
		interruptAndResume(0);
		phone.toGame(1);
		interruptAndResume(1);
	}

	private void interruptAndResume(int track) throws Exception {
		// Hiding the canvas stops the music and shows string 60 as a message. The left soft key
		// closes it.
		Phone.call(phone.canvas, "hideNotify");
		phone.waitFor("the pause message", () -> (Boolean) phone.get("AppContext", "messageMode"));
		assertEquals(phone.string(60), String.join(" ", (String[]) phone.get("AppContext", "messageLines")));
		assertNull(phone.get("AppContext", "activePlayer"));
		phone.press(Phone.LEFT_SOFT);
		assertFalse((Boolean) phone.get("AppContext", "messageMode"));
		assertSame(((Object[]) phone.get("AppContext", "midiPlayers"))[track], phone.get("AppContext", "activePlayer"));
	}

	@Test
	public void appPropertiesSetVibrationAndAClampedVolume() throws Exception {
		// The expected results: only "ON" counts as vibration on. The volume is clamped, so 95
		// becomes 90 and 5 becomes 10, and a value that is not a number gives 50.
		assertProperties("Vibration: ON\nSound-Volume-Percentage: 95\n", true, 90);
		assertProperties("Vibration: yes\nSound-Volume-Percentage: 5\n", false, 10);
		assertProperties("Sound-Volume-Percentage: loud\n", false, 50);
	}

	private void assertProperties(String jad, boolean vibration, int volume) throws Exception {
		File file = File.createTempFile("app", ".jad");
		file.deleteOnExit();
		try (Writer writer = new FileWriter(file)) {
			writer.write(jad);
		}
		// Each start uses a new record store so earlier runs cannot affect the settings read.
		phone = Phone.fresh("--propertiesjad", file.getPath());
		assertEquals(vibration, phone.get("AppContext", "vibration"));
		assertEquals(volume, phone.get("AppContext", "volume"));
		phone.stop();
		// Cleared so the @After method does not stop this phone a second time.
		phone = null;
	}

	private void assertScreen(int screenId, int selected, String items) throws Exception {
		assertEquals(screenId, Phone.get(phone.app(), "screenId"));
		// selectedItem is the highlighted entry's index, counted from 0.
		assertEquals(selected, Phone.get(phone.menu(), "selectedItem"));
		assertEquals(items, phone.items());
	}
}
