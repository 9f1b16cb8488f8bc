/*
 * Sets up the app on start: reads the vibration and volume properties into AppContext and, on the
 * first start only, loads MIDI, creates the single MainCanvas and shows it. A later start, or a
 * pause while a player exists, stops playback and sets AppContext.exiting, as exitMidlet also does
 * before notifying destruction. readLanguage loads a table of strings from a resource.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private boolean started = false;
	public static final String VERSION = "1.0.13";
	public static Display display;
	public static Main main;
	public static MainCanvas mainCanvas;
	
	public void startApp() {
		if (AppContext.activePlayer != null || AppContext.musicPlayer != null) {
			AppContext.stopPlayback(true);
		}
		String vibration;
		if ((vibration = getAppProperty("Vibration")) != null) {
			// Any letter case of "on" enables vibration and any other present value disables it;
			// an absent property leaves the current setting.
			AppContext.vibration = vibration.toLowerCase().compareTo("on") == 0;
		}
		String soundVolumeStr;
		if ((soundVolumeStr = getAppProperty("Sound-Volume-Percentage")) != null) {
			try {
				int soundVolume = Integer.parseInt(soundVolumeStr.toLowerCase());
				// Clamped to 10..90, so "95" becomes 90 and "5" becomes 10; a non-numeric value
				// falls through to 50 in the catch.
				if (soundVolume <= 10) {
					soundVolume = 10;
				} else if (soundVolume >= 90) {
					soundVolume = 90;
				}
				AppContext.volume = soundVolume;
			} catch (Exception ex) {
				AppContext.volume = 50;
				ex.printStackTrace();
			}
		}

		// Only the first start builds the canvas; a resumed start reuses it and sets exiting
		// instead.
		if (!started) {
			main = this;
			AppContext.loadMidi();
			display = Display.getDisplay(this);
			mainCanvas = new MainCanvas();
			
			started = true;
		} else {
			AppContext.exiting = true;
		}

		display.setCurrent(mainCanvas);
	}

	public void pauseApp() {
		if (AppContext.activePlayer != null || AppContext.musicPlayer != null) {
			AppContext.stopPlayback(true);
			AppContext.exiting = true;
		}
	}

	public static String[] readLanguage(String str) throws Exception {
		DataInputStream is = new DataInputStream(str.getClass().getResourceAsStream(str));
		// The resource holds an int count followed by that many modified-UTF-8 strings, read in
		// order.
		String[] msg = new String[is.readInt()];
		for (int i = 0; i < msg.length; ++i) {
			msg[i] = is.readUTF();
		}
		is.close();
		return msg;
	}

	public void destroyApp(boolean b) {
		notifyDestroyed();
	}

	public void exitMidlet() {
		AppContext.exiting = true;
		destroyApp(true);
	}
}
