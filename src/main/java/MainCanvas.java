/*
 * Runs the game loop on its own thread: each frame updates the AppContext engine, acts on a hide
 * notification, repaints synchronously, paces itself to about 62 ms and then feeds buffered keys
 * to the engine. Key callbacks store the latest press and release under the canvas lock, except in
 * state 3, where they are dispatched at once. The constructor records the screen size and centre
 * in AppContext before creating the engine and starting the thread. Once stopRequested is set, the
 * loop ends, stops playback and exits the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas implements Runnable, CommandListener {
	public static boolean stopRequested = false;
	public AppContext engine;
	public static int frameTime;
	public static boolean showPending = false;
	public static boolean hidePending = false;
	public Thread gameThread;
	/**
	 * Holds only the latest press since the last frame, so an earlier unhandled press is
	 * overwritten.
	 */
	public int pendingKeyPress;
	public int pendingKeyRelease;

	public MainCanvas() {
		super(false);
		// -123123999 marks "no pending key"
		this.pendingKeyPress = -123123999;
		this.pendingKeyRelease = -123123999;
		this.setFullScreenMode(true);
		AppContext.screenWidth = this.getWidth();
		AppContext.screenHeight = this.getHeight();
		AppContext.centerX = AppContext.screenWidth / 2;
		AppContext.centerY = AppContext.screenHeight / 2;
		this.engine = new AppContext();
		(this.gameThread = new Thread(this)).start();
	}

	public void run() {
		while (!stopRequested) {
			long startTime = System.currentTimeMillis();

			try {
				this.engine.update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (showPending) {
				showPending = false;
			}

			// The hide notification is acted on here rather than in hideNotify, so showMessage
			// runs on the loop thread between update and paint.
			if (hidePending) {
				this.engine.showMessage();
				hidePending = false;
			}

			++AppContext.frameCount;
			this.repaint();
			this.serviceRepaints();
			long endTime = System.currentTimeMillis();
			frameTime = (int) (endTime - startTime);
			// An overlong frame, such as one after a suspend, is counted as 62 ms.
			if (frameTime > 500) {
				frameTime = 62;
			}

			// For example, a 20 ms frame sleeps 42 ms and reports 62, while an 80 ms frame does
			// not sleep and reports 80.
			long remaining = 62 - frameTime;
			if (remaining > 0L) {
				frameTime = 62;

				try {
					Thread.sleep(remaining);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (AppContext.state != 3) {
				// The keys are taken under the lock that keyPressed and keyReleased hold, so a key
				// pressed while these are handled stays pending for the next frame.
				int press, release;
				synchronized (this) {
					press = this.pendingKeyPress;
					release = this.pendingKeyRelease;
					this.pendingKeyPress = this.pendingKeyRelease = -123123999;
				}

				if (press != -123123999) {
					this.handleKey(press, true);
				}

				if (release != -123123999) {
					this.handleKey(release, false);
				}
			}
		}

		AppContext.stopPlayback(true);
		Main.main.exitMidlet();
	}

	public void paint(Graphics g) {
		this.renderFrame(g);
	}

	public final void renderFrame(Graphics g) {
		CachedImage.frameTime = 0L;
		CachedImage.drawTime = 0L;
		CachedImage.drawCount = 0;

		try {
			this.engine.paint(g);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void keyPressed(int key) {
		this.pendingKeyPress = key;
		// In state 3 the key is handled on the event thread while the lock is held, bypassing the
		// loop.
		if (AppContext.state == 3 && this.pendingKeyPress != -123123999) {
			this.handleKey(this.pendingKeyPress, true);
			this.pendingKeyPress = -123123999;
		}
	}

	public synchronized void keyReleased(int key) {
		this.pendingKeyRelease = key;
		if (AppContext.state == 3 && this.pendingKeyRelease != -123123999) {
			this.handleKey(this.pendingKeyRelease, false);
			this.pendingKeyRelease = -123123999;
		}
	}

	public void showNotify() {
		showPending = true;
	}

	public void hideNotify() {
		hidePending = true;
	}

	public void commandAction(Command command, Displayable displayable) {
	}

	private void handleKey(int key, boolean isDown) {
		int code = key;
		// Keys are matched on their absolute value, so codes 1 to 7 are remapped to engine codes
		// 15 to 21, and any other key passes through unchanged.
		switch (Math.abs(key)) {
			case -123456789:
			case 5:
				code = 21;
				break;
			case 1:
				code = 15;
				break;
			case 2:
				code = 17;
				break;
			case 3:
				code = 18;
				break;
			case 4:
				code = 16;
				break;
			case 6:
				code = 19;
				break;
			case 7:
				code = 20;
		}

		// Releases are mapped but never reach the engine; only presses call engine.handleKey.
		if (isDown) {
			this.engine.handleKey(Math.abs(code));
		}
	}
}
