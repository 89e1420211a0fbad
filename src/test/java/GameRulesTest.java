/*
 * Checks the rules beneath the jobs by calling canvas and board methods directly inside hold,
 * which keeps the game thread waiting under the canvas lock so no tick interferes. The class
 * starts the MIDlet once and gets through the title. Each test then sets up the static state it
 * needs and resets most of it before the lock is let go. The tests cover key latches and repeat
 * timing, menu wrap, the save record, score ranking, text wrapping, board scrolling and the reveal
 * cascade.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, each step run by hand while the game thread waits.
 */
public class GameRulesTest extends Phone {

	@BeforeClass
	public static void loaded() {
		start();
		// The title, state 2, needs one select. A MIDlet already started by another test class in
		// the same JVM may be past it.
		waitFor("loading", () -> MineCanvas.state >= 2);
		if (MineCanvas.state == 2)
			press(SELECT);
	}

	/** The ticks, counted from the press, on which a key's action fires. */
	private static String firingTicks(int index, int ticks) {
		// Each updateAllKeys call is one tick, counted from 1, so a key pressed just before the
		// call fires on tick 1.
		StringBuilder fired = new StringBuilder();
		for (int tick = 1; tick <= ticks; tick++) {
			game.updateAllKeys();
			if (GameCanvasBase.actionTriggered[index])
				fired.append(tick).append(' ');
		}
		return fired.toString().trim();
	}

	@Test
	public void keyLatchesFireOncePerPressThenRepeatAfterSixTicksAndEveryThird() {
		hold(() -> {
			game.keyPressed(DOWN);
			// Down, latch 2, fires on its press at tick 1. It fires again on tick 7, six ticks
			// later, then every third tick: 10 and 13. Over 14 ticks the next firing, at 16, is
			// out of reach.
			assertEquals("1 7 10 13", firingTicks(2, 14));
			// Past the first tick, the key's held latch is clear while it stays active for
			// repeats.
			assertFalse(GameCanvasBase.keyHeld[2]);
			assertTrue(GameCanvasBase.keyActive[2]);
			// another key's press ends the first one's repeat
			game.keyPressed(UP);
			game.updateAllKeys();
			assertFalse(GameCanvasBase.keyActive[2] || GameCanvasBase.actionTriggered[2]);
			assertTrue(GameCanvasBase.actionTriggered[0]);
			game.keyReleased(UP);
			// After the release, eight ticks pass with no firing from up, latch 0.
			assertEquals("", firingTicks(0, 8));
			// 1, 5 and select share the fire latch; digits are told apart by digitPressed
			game.keyPressed('5');
			game.updateAllKeys();
			assertTrue(GameCanvasBase.keyHeld[4]);
			assertEquals(5, GameCanvasBase.digitPressed);
			game.keyPressed(SELECT);
			game.updateAllKeys();
			assertTrue(GameCanvasBase.keyHeld[4]);
			assertEquals(-1, GameCanvasBase.digitPressed);
			// arrow keys come through their game actions; up and down also set fireKeyDown
			game.keyPressed(-1);
			game.updateAllKeys();
			assertTrue(GameCanvasBase.keyHeld[0] && GameCanvasBase.fireKeyDown);
			game.keyPressed(-4);
			game.updateAllKeys();
			assertTrue(GameCanvasBase.keyHeld[1] && !GameCanvasBase.fireKeyDown);
			// Releasing the last key and ticking once leaves the latches clear for the next test.
			game.keyReleased(-4);
			game.updateAllKeys();
		});
	}

	@Test
	public void menuSelectionWrapsBothWays() {
		hold(() -> {
			// moveMenuSelection acts on the latches the tick fired, so each press needs
			// updateAllKeys first. Here up gives index 1, and down then wraps back to 0.
			MineCanvas.setMenu(5);
			game.keyPressed(UP);
			game.updateAllKeys();
			MineCanvas.moveMenuSelection();
			assertEquals(1, MineCanvas.menuIndex);
			game.keyPressed(DOWN);
			game.updateAllKeys();
			MineCanvas.moveMenuSelection();
			assertEquals(0, MineCanvas.menuIndex);
			game.keyReleased(DOWN);
			game.updateAllKeys();
			// The menu is set back to 0 before the lock is let go.
			MineCanvas.setMenu(0);
		});
	}

	@Test
	public void saveStateRoundTripsAndRefusesAWrongHeaderOrAShortRecord() {
		int[][] times = (int[][]) get(MineCanvas.class, "scoreValues");
		String[][] names = (String[][]) get(MineCanvas.class, "scoreNames");
		hold(() -> {
			names[2][0] = "Ann";
			times[2][0] = 50;
			MineCanvas.levelSelect = 1;
			MineCanvas.animationsOn = true;
			SoundPlayer.setSoundEnabled(true);
			SoundPlayer.setVolume(3);
			// Every value that saveState stores is changed after saving, so the checks prove
			// loadState brings each one back.
			byte[] saved = game.saveState();
			names[2][0] = "";
			times[2][0] = 999;
			MineCanvas.levelSelect = -1;
			MineCanvas.animationsOn = false;
			SoundPlayer.setSoundEnabled(false);
			SoundPlayer.setVolume(5);
			assertTrue(game.loadState(saved));
			assertEquals("Ann", names[2][0]);
			assertEquals(50, times[2][0]);
			assertEquals(1, MineCanvas.levelSelect);
			assertTrue(MineCanvas.animationsOn && SoundPlayer.isSoundEnabled());
			assertEquals(3, SoundPlayer.getVolume());

			byte[] wrong = saved.clone();
			// One header byte is changed. loadState then refuses the record and leaves levelSelect
			// at -1, so a refused record applies nothing.
			wrong[4]++;
			MineCanvas.levelSelect = -1;
			assertFalse(game.loadState(wrong));
			assertEquals(-1, MineCanvas.levelSelect);
			// A record two bytes short is refused as well.
			assertFalse(game.loadState(Arrays.copyOf(saved, saved.length - 2)));
			names[2][0] = "";
			times[2][0] = 999;
			MineCanvas.levelSelect = -1;
		});
	}

	@Test
	public void scoresRankByLowerTimeWithTiesBelowAndKeepFive() {
		int[][] times = (int[][]) get(MineCanvas.class, "scoreValues");
		String[][] names = (String[][]) get(MineCanvas.class, "scoreNames");
		hold(() -> {
			// Table 0 is emptied first: 999 and an empty name mark an unused place.
			Arrays.fill(times[0], 999);
			Arrays.fill(names[0], "");
			game.insertScore(0, 55, "B");
			game.insertScore(0, 40, "A");
			// A tied time goes below the entry already there, so C follows B.
			game.insertScore(0, 55, "C");
			assertArrayEquals(new String[] { "A", "B", "C", "", "" }, names[0]);
			assertArrayEquals(new int[] { 40, 55, 55, 999, 999 }, times[0]);
			assertFalse(game.isHighScore(0, 999));
			game.insertScore(0, 10, "D");
			game.insertScore(0, 30, "E");
			assertArrayEquals(new String[] { "D", "E", "A", "B", "C" }, names[0]);
			// On a full table, 55 equals the last time and does not rank, but 54 does.
			// findScoreRank gives 5, one past the last index, so inserting 60 leaves the table
			// unchanged.
			assertFalse(game.isHighScore(0, 55));
			assertTrue(game.isHighScore(0, 54));
			assertEquals(5, game.findScoreRank(0, 55));
			game.insertScore(0, 60, "F");
			assertArrayEquals(new int[] { 10, 30, 40, 55, 55 }, times[0]);
			game.deleteStore();
		});
	}

	@Test
	public void wrapTextSplitsLinesAndBreaksAtSpacesOrWithAHyphen() {
		hold(() -> {
			String words = "Every flag is placed, so no more flags can go on the board";
			// "\r\n" counts as one break. The empty line between two breaks comes back as " ", and
			// the spaces leading "Lead" are dropped.
			game.wrapText("Short\r\n\n   Lead\n" + words + "\nAbcdefghijklmnopqrstuvwxyz", 90);
			Vector<?> lines = (Vector<?>) get(MineCanvas.class, "wrappedLines");
			assertEquals(Arrays.asList("Short", " ", "Lead"), lines.subList(0, 3));
			StringBuilder joined = new StringBuilder();
			StringBuilder word = new StringBuilder();
			// Lines ending in a hyphen are pieces of the long word, and they are glued back
			// without the hyphen. Word lines are trimmed and joined with single spaces, which must
			// rebuild the sentence exactly.
			for (Object line : lines.subList(3, lines.size())) {
				String s = (String) line;
				if (s.endsWith("-")) {
					word.append(s, 0, s.length() - 1);
					continue;
				}
				assertTrue(s + " is too wide", MineCanvas.font.stringWidth(s) < 90);
				if (word.length() > 0)
					word.append(s);
				else
					joined.append(' ').append(s.trim());
			}
			assertEquals(words, joined.toString().trim());
			assertEquals("Abcdefghijklmnopqrstuvwxyz", word.toString());
		});
	}

	/**
	 * Each diagonal scroll, into a buffer first filled with a marker colour, leaves no pixel of it:
	 * the uncovered rows and columns are all drawn again.
	 */
	@Test
	public void aDiagonalScrollRedrawsAllTheRowsAndColumnsItUncovers() {
		MinesweeperBoard board = game.board;
		hold(() -> {
			// A 30 by 20 board gives a view larger than the buffer, so each origin in the list is
			// a real diagonal scroll, and the moves go both ways.
			board.newGame(30, 20, 0, 0);
			int w = MinesweeperBoard.boardWidthPx, h = MinesweeperBoard.boardHeightPx;
			int[] pixels = new int[w * h];
			for (int[] to : new int[][] { { 3, 2 }, { 1, 1 }, { 4, 0 }, { 2, 3 } }) {
				// The back buffer is looked up afresh each round. The scroll's result is read from
				// gDrawIdx, and the failure message names the 12-pixel cell that kept the marker.
				Graphics g = MinesweeperBoard.boardGraphics[MinesweeperBoard.gBackIdx];
				g.setClip(0, 0, w, h);
				g.setColor(0xFF00FF);
				g.fillRect(0, 0, w, h);
				board.setViewOrigin(to[0], to[1]);
				MinesweeperBoard.boardBuffers[MinesweeperBoard.gDrawIdx].getRGB(pixels, 0, w, 0, 0, w, h);
				for (int i = 0; i < pixels.length; i++)
					assertTrue("to " + to[0] + "," + to[1] + ": cell " + i % w / 12 + "," + i / w / 12
							+ " not drawn", (pixels[i] & 0xFFFFFF) != 0xFF00FF);
			}
		});
	}

	/**
	 * A 5 by 5 board with a wall of mines down the middle column: the cascade from one side opens
	 * that side and its numbers, and stops at the wall.
	 */
	@Test
	public void revealFromCascadesToTheNumbersAndTheBoardIsSolvedWhenOnlyMinesAreLeft() {
		MinesweeperBoard board = game.board;
		hold(() -> {
			board.newGame(5, 5, 0, 0);
			MinesweeperBoard.mineCount = 5;
			// Column 2 is all mines, set by bit 2. Columns 1 and 3 then count 2 mines in rows 0
			// and 4, which touch two wall cells, and 3 in the middle rows.
			for (int y = 0; y < 5; y++) {
				MinesweeperBoard.cellBits[2][y] |= 2;
				int kind = y == 0 || y == 4 ? 2 : 3;
				board.setTileKind(kind, 1, y);
				board.setTileKind(kind, 3, y);
			}
			// The cascade from (0,0) opens columns 0 and 1, ten cells, and a second dig on an
			// opened cell returns -1.
			assertEquals(4, board.revealFrom(0, 0, 0));
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 5; y++)
					assertEquals(x + "," + y, x < 2, board.isRevealed(x, y));
			assertEquals(-1, board.revealFrom(0, 0, 0));
			assertFalse(board.isSolved());

			board.toggleFlag(3, 0);
			board.toggleFlag(2, 0);
			board.updateStats();
			assertEquals(1, MinesweeperBoard.markedCount);
			// 10 of the 20 safe cells are open, so 100 * 10 / 20 = 50.
			assertEquals(50, MinesweeperBoard.revealedPercent);

			// A flagged cell cannot be dug. Once unflagged, numbered (3,2) opens alone.
			assertEquals(-1, board.revealFrom(3, 0, 0));
			board.toggleFlag(3, 0);
			assertEquals(4, board.revealFrom(3, 2, 0));
			assertTrue(board.isRevealed(3, 2));
			assertFalse(board.isRevealed(4, 2));
			assertFalse(board.isSolved());
			// The empty corner (4,4) cascades through column 4 and the rest of column 3. All 20
			// safe cells are then open, so the board is solved while mine (2,3) stays covered.
			assertEquals(4, board.revealFrom(4, 4, 0));
			assertTrue(board.isSolved());
			assertFalse(board.isRevealed(2, 3));
			board.updateStats();
			assertEquals(100, MinesweeperBoard.revealedPercent);
			MinesweeperBoard.animating = false;
		});
	}
}
