/*
 * MIDlet entry point that builds and shows the MineCanvas and starts it in the constructor. The
 * first startApp sets state 1 and starts a thread whose run drives the canvas loop. Later startApp
 * calls and pauseApp only reset the frame timer and toggle the static paused flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet implements Runnable {
	private static Thread gameThread;
	public static boolean paused = true;
	public static boolean started = false;
	public static MineCanvas game;
	public static HostGame instance;

	public HostGame() throws IOException {
		freeMemoryAfterGc();
		game = new MineCanvas();
		MineCanvas.display = Display.getDisplay(this);
		MineCanvas.display.setCurrent(game);
		instance = this;
		game.startGame();
		freeMemoryAfterGc();
	}

	public static long freeMemoryAfterGc() {
		Runtime.getRuntime().gc();
		return Runtime.getRuntime().freeMemory();
	}

	protected void startApp() {
		paused = false;
		freeMemoryAfterGc();
		try {
			if (!started) {
				started = true;
				MineCanvas.display = Display.getDisplay(this);
				game.setState(1);
				gameThread = new Thread(this);
				gameThread.start();
			} else
				game.resetFrameTimer();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	protected void pauseApp() {
		game.resetFrameTimer();
		paused = true;
	}

	/**
	 * notifyDestroyed runs before pauseGame, so the game is paused after the platform has been
	 * told the MIDlet is finished.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
		game.pauseGame();
	}

	public void run() {
		game.runLoop();
	}
}
