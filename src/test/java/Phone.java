import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Plays the phone for the tests: starts HostGame once in a headless MicroEmulator, presses keys
 * through the canvas, and waits on the game's own thread.
 */
class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
	static final int UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8', FLAG = '3', PROBE = '7';

	static MineCanvas game;

	static synchronized void start() {
		if (game == null) {
			Headless.main(new String[] { "--appclassloader", "system", "HostGame" });
			game = HostGame.game;
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " (state " + MineCanvas.state + ")",
					System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Waits until the game is in the state and has ticked in it, so a state's key arming is done. */
	static void waitState(int state) {
		waitFor("state " + state, () -> MineCanvas.state == state && MineCanvas.frameCount >= 2);
	}

	/**
	 * A press that one tick of the game takes, then the release, which the next tick takes once
	 * the first has done all its work.
	 */
	static void press(int code) {
		game.keyPressed(code);
		waitFor("key " + code + " taken", () -> none(GameCanvasBase.keyDown));
		game.keyReleased(code);
		waitFor("key " + code + " released", () -> none(GameCanvasBase.keyFresh));
	}

	private static boolean none(boolean[] latches) {
		synchronized (game) {
			for (boolean latch : latches)
				if (latch)
					return false;
			return true;
		}
	}

	static void pressUntil(int code, BooleanSupplier until) {
		for (int i = 0; i < 60 && !until.getAsBoolean(); i++)
			press(code);
		assertTrue("key " + code + " did not get there", until.getAsBoolean());
	}

	/** Holds the key down, so that it repeats, until the condition holds. */
	static void holdKey(int code, BooleanSupplier until) {
		game.keyPressed(code);
		waitFor("key " + code + " held", until);
		game.keyReleased(code);
		waitFor("key " + code + " released", () -> none(GameCanvasBase.keyFresh));
	}

	static void menu(int index) {
		while (MineCanvas.menuIndex != index)
			press(DOWN);
		press(SELECT);
	}

	/** From the main menu: a new game at difficulty 0 to 2, in play. */
	static MinesweeperBoard newGame(int difficulty) {
		waitState(3);
		press(SELECT);
		waitState(4);
		menu(difficulty);
		waitState(10);
		return game.board;
	}

	/** From play back to the main menu through the pause menu. */
	static void leaveGame() {
		waitFor("play", () -> MineCanvas.state == 10 && !MinesweeperBoard.animating);
		press(RIGHT_SOFT);
		waitState(17);
		menu(3);
		waitState(3);
	}

	static void moveTo(int x, int y) {
		while (MineCanvas.cursorX != x)
			press(MineCanvas.cursorX < x ? RIGHT : LEFT);
		while (MineCanvas.cursorY != y)
			press(MineCanvas.cursorY < y ? DOWN : UP);
	}

	/** Presses a dig or probe key and waits until the board has settled. */
	static void playAt(int x, int y, int key) {
		moveTo(x, y);
		press(key);
		waitFor("the board to settle", () -> {
			synchronized (game) {
				return MineCanvas.state != 10 || !(MinesweeperBoard.animating || MineCanvas.isExploding);
			}
		});
	}

	/** The first cell, row by row, for which the test holds. */
	static int[] find(BiPredicate<Integer, Integer> test) {
		for (int y = 0; y < MinesweeperBoard.rows; y++)
			for (int x = 0; x < MinesweeperBoard.cols; x++)
				if (test.test(x, y))
					return new int[] { x, y };
		throw new AssertionError("no such cell on this board");
	}

	static int count(BiPredicate<Integer, Integer> test) {
		int cells = 0;
		for (int y = 0; y < MinesweeperBoard.rows; y++)
			for (int x = 0; x < MinesweeperBoard.cols; x++)
				cells += test.test(x, y) ? 1 : 0;
		return cells;
	}

	/**
	 * Runs the body under the canvas's lock once the game thread waits between its steps: for the
	 * lock at the start of a tick or of the board's input, for the repaint, or in the pause after
	 * a tick. While the body runs, that thread cannot go on to a state's work.
	 */
	static void hold(Runnable body) {
		Thread thread = (Thread) get(HostGame.class, "gameThread");
		synchronized (game) {
			waitFor("the game thread to wait", () -> betweenSteps(thread));
			body.run();
		}
	}

	private static boolean betweenSteps(Thread thread) {
		if (thread.getState() == Thread.State.RUNNABLE)
			return false;
		for (StackTraceElement frame : thread.getStackTrace())
			if (frame.getClassName().matches("MineCanvas|GameCanvasBase|MinesweeperBoard|SoundPlayer"))
				return frame.getMethodName().matches("updateAllKeys|updateBoardInput|repaintNow|tick|runLoop");
		return false;
	}

	/** The texts that the current screen draws, each once (shadows draw them twice). */
	static List<String> shown() {
		Set<String> texts = new LinkedHashSet<String>();
		Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				texts.add(s);
			}
		};
		hold(() -> {
			MineCanvas.fullRedraw = true;
			game.renderState(g);
		});
		return new ArrayList<String>(texts);
	}

	static Object get(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
