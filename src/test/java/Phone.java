import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode and reaches the game's classes through the
 * MIDlet class loader, pressing keys on the canvas as the phone does.
 */
final class Phone {
	/**
	 * Key codes the canvas receives for the arrows, select and soft keys. moveCursorTo also uses
	 * the digit codes 49, 51, 55 and 57 for diagonals.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final Object midlet;
	final Object canvas;
	private final ClassLoader loader;

	private Phone(Object midlet) throws Exception {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
		// mainCanvas is a static of Main, read through the MIDlet's loader.
		this.canvas = get("Main", "mainCanvas");
	}

	/** Starts the game with an empty record store, as on a phone where it never ran. */
	static Phone fresh(String... args) throws Exception {
		// With "--rms file" the record store lives under this directory; deleting it clears every
		// saved setting.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		return start(args);
	}

	/** Starts the game again with the record store that earlier starts left. */
	static Phone start(String... args) throws Exception {
		// Each start must yield a new MIDlet, not the one a previous start left current.
		Object before = MIDletBridge.getCurrentMIDlet();
		List<String> all = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "file"));
		all.addAll(Arrays.asList(args));
		all.add("Main");
		Headless.main(all.toArray(new String[0]));
		// Polls for 10 seconds until the new MIDlet has set mainCanvas, which the constructor
		// reads.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != before && midlet.getClass().getName().equals("Main")
					&& field(midlet.getClass(), "mainCanvas").get(null) != null) {
				return new Phone(midlet);
			}
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Starts with an empty record store and goes language picker, music prompt, splash, title, menu. */
	static Phone toMenu() throws Exception {
		Phone phone = fresh();
		// Language picker (English), music prompt (music on), title, main menu.
		phone.waitState(5);
		phone.press(SELECT);
		phone.waitState(0);
		phone.press(SELECT);
		phone.waitState(1);
		phone.press(SELECT);
		phone.waitState(2);
		return phone;
	}

	/** From the main menu, opens New game and starts mode 0 (computer), 1 (two) or 2 (four players). */
	Object toGame(int mode) throws Exception {
		press(SELECT);
		for (int i = 0; i < mode; i++) {
			press(DOWN);
		}
		press(SELECT);
		// State 3 is play.
		waitState(3);
		return board();
	}

	Object board() throws Exception {
		return get(app(), "board");
	}

	int phase() throws Exception {
		return (Integer) get(board(), "phase");
	}

	void waitPhase(int phase) throws Exception {
		waitFor("phase " + phase, () -> phase() == phase);
	}

	/** Walks the board cursor to a cell with the arrow and keypad keys, diagonals first. */
	void moveCursorTo(int cell) throws Exception {
		// Rows by the sign of the row difference, columns by the column difference. From 85 to 153
		// (+4, +4) this presses 57 four times. The middle entry is never pressed, because the loop
		// ends on the target.
		int[][] keys = {{49, UP, 51}, {LEFT, 0, RIGHT}, {55, DOWN, 57}};
		for (int cursor; (cursor = (Integer) get(board(), "cursor")) != cell; ) {
			press(keys[1 + Integer.signum(cell / 16 - cursor / 16)][1 + Integer.signum(cell % 16 - cursor % 16)]);
		}
	}

	/** Picks the piece on from and then the target to, and waits for the piece to arrive. */
	void move(int from, int to) throws Exception {
		moveCursorTo(from);
		press(SELECT);
		moveCursorTo(to);
		press(SELECT);
		// Phase 3 lasts while the piece travels.
		waitFor("the move to end", () -> phase() != 3);
	}

	/** Ends the game loop so the next start has the emulator to itself. */
	void stop() throws Exception {
		set("MainCanvas", "stopRequested", true);
		Thread thread = (Thread) get(canvas, "gameThread");
		thread.join(10000);
		Object board = get(get("AppContext", "instance"), "board");
		Thread search = (Thread) get(board, "searchThread");
		if (search != null) {
			set(board, "stop", true);
			search.join(10000);
		}
	}

	void press(int key) throws Exception {
		call(canvas, "keyPressed", key);
		call(canvas, "keyReleased", key);
		// Outside play the canvas takes keys once a frame and has handled them when the next frame
		// is counted; during play the board takes them from pendingKey on its next update.
		waitFor("key " + key + " taken", () -> ((Integer) get(canvas, "pendingKeyPress")) == -123123999
				&& ((Integer) get(canvas, "pendingKeyRelease")) == -123123999);
		// The frame count is read after the key was taken. A later frame means that frame's update
		// handled it, unless the game loop ended, as on exit.
		int frame = (Integer) get("AppContext", "frameCount");
		waitFor("key " + key + " handled", () -> ((Integer) get("AppContext", "frameCount") > frame
				|| !((Thread) get(canvas, "gameThread")).isAlive())
				&& (state() != 3 || ((Integer) get("AppContext", "pendingKey")) == -1));
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
		}
	}

	int state() throws Exception {
		return (Integer) get("AppContext", "state");
	}

	void waitState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Every wait fails after 20 seconds, polling every 20 ms.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.call()) {
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	String string(int index) throws Exception {
		return ((String[]) get("AppContext", "strings"))[index];
	}

	Object app() throws Exception {
		return get("AppContext", "instance");
	}

	Object menu() throws Exception {
		return get(app(), "menu");
	}

	/** The lines of the menu's items or text, in order. */
	String items() throws Exception {
		return items(menu());
	}

	static String items(Object menu) throws Exception {
		Object[] items = (Object[]) get(menu, "items");
		StringBuilder text = new StringBuilder();
		// Only the first itemCount entries hold items. Each is an array of lines, trimmed and each
		// followed by '|'.
		for (int i = 0; i < (Integer) get(menu, "itemCount"); i++) {
			for (String line : (String[]) items[i]) {
				text.append(line.trim()).append('|');
			}
		}
		return text.toString();
	}

	Class<?> type(String name) throws Exception {
		// The MIDlet's loader defines the game classes whose statics the running MIDlet uses.
		return Class.forName(name, true, loader);
	}

	Object get(String type, String name) throws Exception {
		return field(type(type), name).get(null);
	}

	void set(String type, String name, Object value) throws Exception {
		field(type(type), name).set(null, value);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls a method of target, or a static method where target is a class. */
	static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		// The first method found by name and argument count is called, so overloads of equal
		// length are not told apart.
		for (Class<?> type = isStatic ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(isStatic ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// Walks up the superclasses so inherited fields are found.
		for (Class<?> t = type; t != null; t = t.getSuperclass()) {
			try {
				Field field = t.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		// Failures to delete are ignored.
		file.delete();
	}
}
