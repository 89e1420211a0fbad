/*
 * Drives the running MIDlet through each player job with Phone's key presses, then checks the
 * canvas's static fields, the board, the recorded Sound objects and the strings that shown()
 * captures from a redraw. Every test after the first waits for the main menu, state 3, before it
 * starts, so one MIDlet and one game thread carry over from test to test. The @After step puts the
 * state back to 3 under the game lock when a test stopped past it. Scores and settings written by
 * one job are read back, reset or restored by later ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.IntSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/**
 * One test a job, each through the running MIDlet as a player goes, from the main menu back to
 * it. They share one MIDlet, so they run in the order of their names, and quitting comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends Phone {

	/** After a test that failed on the way, the next starts from the main menu all the same. */
	@After
	public void backToTheMainMenu() {
		// Only states past the main menu's 3 are reset. hold waits for the game thread to pause
		// between steps, so the change never lands in the middle of a tick.
		if (MineCanvas.state > 3)
			hold(() -> game.setState(3));
	}

	@Test
	public void j01_startLoadsToTheTitleThenAKeyOpensTheMainMenu() {
		// start boots the headless emulator only on its first call, so every later test reuses
		// this MIDlet.
		start();
		waitState(2);
		// The load counter stands at 12 once the title is up, and no error message has been
		// recorded.
		assertEquals(12, MineCanvas.loadStage);
		assertNull(GameCanvasBase.errorMessage);
		assertEquals(176, GameCanvasBase.screenWidth);
		assertEquals(220, GameCanvasBase.screenHeight);
		// The Sound object keeps what play was called with, so the title tune, sound 0, shows as
		// playing with a loop count of 0.
		Sound title = ((Sound[]) get(SoundPlayer.class, "sounds"))[0];
		assertEquals(0, SoundPlayer.currentSound);
		assertTrue(title.playing);
		assertEquals(0, title.loops);
		// One select leaves the title. shown lists each drawn string once, in drawing order,
		// soft-key labels included.
		press(SELECT);
		waitState(3);
		assertEquals(Arrays.asList("Minesweeper", "New game", "How to play", "About", "Settings",
				"High scores", "Exit", "OK", "Back"), shown());
	}

	@Test
	public void j02_newGameDigsAndOpensTheNeighboursOfAnEmptyCell() {
		// Difficulty 1 gives a 16 by 16 board with 45 mines.
		MinesweeperBoard board = newGame(1);
		assertEquals(16, MinesweeperBoard.cols);
		assertEquals(16, MinesweeperBoard.rows);
		assertEquals(45, count((x, y) -> board.isMine(x, y)));
		// Digging a numbered cell opens only that cell, and play goes on in state 10. The later
		// dig of an empty cell raises a message, state 21, before play resumes.
		int[] numbered = find((x, y) -> !board.isMine(x, y) && board.getTileKind(x, y) > 0);
		playAt(numbered[0], numbered[1], SELECT);
		assertTrue(board.isRevealed(numbered[0], numbered[1]));
		assertEquals(10, MineCanvas.state);
		int[] c = find((x, y) -> !board.isMine(x, y) && board.getTileKind(x, y) == 0);
		playAt(c[0], c[1], SELECT);
		// The bounds are clamped to 0..15, so a cell on an edge checks only the neighbours that
		// exist.
		for (int x = Math.max(0, c[0] - 1); x <= Math.min(15, c[0] + 1); x++)
			for (int y = Math.max(0, c[1] - 1); y <= Math.min(15, c[1] + 1); y++)
				assertTrue(board.isRevealed(x, y));
		waitState(21);
		assertEquals(58, MineCanvas.messageId);
		press(SELECT);
		waitState(10);
		// The timer counts whole seconds, so a 1.1 s sleep must raise it by at least one.
		int seconds = MineCanvas.elapsedSeconds;
		sleep(1100);
		assertTrue(MineCanvas.elapsedSeconds > seconds);
		leaveGame();
	}

	@Test
	public void j03_flagsToggleAndStopAtTheMineCount() {
		MinesweeperBoard board = newGame(0);
		int x = MineCanvas.cursorX, y = MineCanvas.cursorY;
		press(FLAG);
		assertTrue(board.isFlagged(x, y));
		assertEquals(1, MinesweeperBoard.flagCount);
		press(FLAG);
		assertFalse(board.isFlagged(x, y));
		assertEquals(0, MinesweeperBoard.flagCount);
		// This lays fifteen flags row by row on the 11-wide easy board. i % 11 and i / 11 give
		// (0,0)..(10,0) and then (0,1)..(3,1), and 15 is that board's mine count, as the 121 - 15
		// in j05 shows.
		for (int i = 0; i < 15; i++) {
			moveTo(i % 11, i / 11);
			press(FLAG);
		}
		assertEquals(15, MinesweeperBoard.flagCount);
		// A sixteenth flag is refused: the cell stays bare and a message state opens instead.
		moveTo(0, 2);
		press(FLAG);
		waitState(21);
		assertEquals(62, MineCanvas.messageId);
		assertFalse(board.isFlagged(0, 2));
		assertTrue(shown().contains("Every flag is placed."));
		press(SELECT);
		leaveGame();
	}

	@Test
	public void j04_probesOpenWithoutExplodingUntilNoneAreLeft() {
		// An easy game starts with 3 probes.
		MinesweeperBoard board = newGame(0);
		assertEquals(3, board.getMoveLimit());
		// The first mine in row order is probed. It opens without setting off the explosion, and
		// its tile kind reads 11.
		int[] mine = find((x, y) -> board.isMine(x, y));
		playAt(mine[0], mine[1], PROBE);
		assertFalse(MineCanvas.isExploding);
		assertTrue(board.isRevealed(mine[0], mine[1]));
		assertEquals(11, board.getTileKind(mine[0], mine[1]));
		waitState(21);
		assertEquals(60, MineCanvas.messageId);
		press(SELECT);
		// Each remaining probe opens a covered cell and lowers the limit by one. A probed cell may
		// or may not raise a message, so state 21 is checked for and dismissed rather than waited
		// for.
		for (int probes = 2; probes > 0; probes--) {
			waitState(10);
			int[] c = find((x, y) -> !board.isRevealed(x, y));
			playAt(c[0], c[1], PROBE);
			assertTrue(board.isRevealed(c[0], c[1]));
			assertEquals(probes - 1, board.getMoveLimit());
			if (MineCanvas.state == 21)
				press(SELECT);
		}
		// With no probes left, a probe opens nothing and a message shows instead.
		waitState(10);
		int[] c = find((x, y) -> !board.isRevealed(x, y));
		playAt(c[0], c[1], PROBE);
		waitState(21);
		assertEquals(61, MineCanvas.messageId);
		assertFalse(board.isRevealed(c[0], c[1]));
		press(SELECT);
		leaveGame();
	}

	@Test
	public void j05_diggingAMineAfterTheFirstOpeningLoses() {
		MinesweeperBoard board = newGame(0);
		int[] empty = find((x, y) -> !board.isMine(x, y) && board.getTileKind(x, y) == 0);
		playAt(empty[0], empty[1], SELECT);
		// Whether the first opening brings a message depends on the board, so select is pressed
		// only when one is up.
		if (MineCanvas.state == 21)
			press(SELECT);
		waitState(10);
		assertTrue(board.isChanged());
		// Percent cleared is the revealed cells over the 106 safe cells of the easy board, in
		// integer division: 53 revealed gives 100 * 53 / 106 = 50. It is taken before the mine is
		// dug, and the results screen later reports the same figure even though the loss uncovers
		// every mine.
		int percent = 100 * count((x, y) -> board.isRevealed(x, y)) / (121 - 15);
		int[] mine = find((x, y) -> board.isMine(x, y));
		playAt(mine[0], mine[1], SELECT);
		waitState(11);
		assertEquals(0, count((x, y) -> board.isMine(x, y) && !board.isRevealed(x, y)));
		// From the loss, state 11, the left soft key goes to the results screen, state 20, with
		// result type 0.
		press(LEFT_SOFT);
		waitState(20);
		assertEquals(0, MineCanvas.resultType);
		assertEquals(percent, MinesweeperBoard.revealedPercent);
		assertTrue(shown().containsAll(Arrays.asList("Cleared", percent + "%")));
		// Select leads to the play-again menu, state 13, and its second entry returns to the main
		// menu.
		press(SELECT);
		waitState(13);
		press(DOWN);
		press(SELECT);
		waitState(3);
	}

	@Test
	public void j06_openingEverySafeCellWinsAndSavesTheTime() throws Exception {
		MinesweeperBoard board = newGame(0);
		// Every safe cell but the first one in row order is opened directly while the game thread
		// is held, so no tick runs between the reveals and digging that last cell wins.
		int[] last = find((x, y) -> !board.isMine(x, y));
		hold(() -> {
			for (int x = 0; x < 11; x++)
				for (int y = 0; y < 11; y++)
					if (!board.isMine(x, y) && (x != last[0] || y != last[1]))
						board.setRevealed(true, x, y);
		});
		playAt(last[0], last[1], SELECT);
		waitState(12);
		int seconds = MineCanvas.elapsedSeconds;
		assertTrue(shown().containsAll(Arrays.asList("You cleared it!", "A new best time!")));
		press(LEFT_SOFT);
		waitState(20);
		// A winning time that is a new best gives result type 2.
		assertEquals(2, MineCanvas.resultType);
		assertTrue(shown().contains("New record!"));
		press(SELECT);
		// The name entry is a separate Form, so the test waits until the display shows it.
		waitFor("the name form", () -> MineCanvas.display.getCurrent() == MineCanvas.nameForm);
		DisplayAccess form = MIDletBridge.getMIDletAccess(HostGame.instance).getDisplayAccess();
		// One key goes through the emulator's display access to the form. The text is then set on
		// the field, and OK goes straight to commandAction.
		form.keyPressed('1');
		form.keyReleased('1');
		MineCanvas.nameField.setString("Tester");
		game.commandAction(MineCanvas.okCommand, MineCanvas.nameForm);
		waitState(15);
		assertSame(game, MineCanvas.display.getCurrent());
		// State 15 lists the easy table with the new name and time.
		assertTrue(shown().containsAll(Arrays.asList("Easy", "Tester", "" + seconds)));
		String[][] names = (String[][]) get(MineCanvas.class, "scoreNames");
		hold(() -> game.onStoreDeleted());
		// The arrays fetched before onStoreDeleted still hold the new entry first in the easy
		// table.
		assertEquals("Tester", names[0][0]);
		assertEquals(seconds, ((int[][]) get(MineCanvas.class, "scoreValues"))[0][0]);
		press(SELECT);
		waitState(13);
		assertTrue(shown().containsAll(Arrays.asList("Play again?", "Same again", "Main menu")));
		// Same again builds a new cell array and keeps difficulty 0, so the reference comparison
		// proves the board is fresh.
		int[][] cells = MinesweeperBoard.cellBits;
		press(SELECT);
		waitState(10);
		assertNotSame(cells, MinesweeperBoard.cellBits);
		assertEquals(0, MineCanvas.difficulty);
		leaveGame();
	}

	@Test
	public void j07_pauseMenuShowsWhatIsLeftAndResumesRestartsOrLeaves() {
		MinesweeperBoard board = newGame(0);
		press(FLAG);
		press(RIGHT_SOFT);
		waitState(17);
		// 14 mines left is the easy board's 15 minus the one flag, and 3 probes left are the
		// unused easy probes.
		assertTrue(shown().containsAll(Arrays.asList("Paused", "Resume", "Restart", "New game",
				"Exit", "14 mines left", "3 probes left")));
		// Resume keeps the flag. Restart replaces the cells and clears every flag. New game opens
		// the difficulty menu, state 4, where entry 0 starts an easy game.
		menu(0);
		waitState(10);
		assertTrue(board.isFlagged(MineCanvas.cursorX, MineCanvas.cursorY));
		int[][] cells = MinesweeperBoard.cellBits;
		press(RIGHT_SOFT);
		waitState(17);
		menu(1);
		waitState(10);
		assertNotSame(cells, MinesweeperBoard.cellBits);
		assertEquals(0, MinesweeperBoard.flagCount);
		press(RIGHT_SOFT);
		waitState(17);
		menu(2);
		waitState(4);
		menu(0);
		leaveGame();
	}

	/** Holds the key until the value reaches its bound, then finds that one more press keeps it. */
	private static void toBound(int key, IntSupplier value, int bound) {
		holdKey(key, () -> value.getAsInt() == bound);
		press(key);
		assertEquals(bound, value.getAsInt());
	}

	@Test
	public void j08_customGameKeepsItsValuesInBoundsAndStartsWithThem() {
		// Custom is entry 3 of the difficulty menu and opens state 5.
		waitState(3);
		press(SELECT);
		waitState(4);
		menu(3);
		waitState(5);
		// Width is driven up to 50 and then down to 5 before the other rows are set. The mine cap
		// is therefore met on a 5 by 5 board, where it is 12.
		toBound(RIGHT, () -> MineCanvas.boardWidth, 50);
		toBound(LEFT, () -> MineCanvas.boardWidth, 5);
		press(DOWN);
		toBound(LEFT, () -> MineCanvas.boardHeight, 5);
		press(DOWN);
		toBound(RIGHT, () -> MineCanvas.mineCount, 12);
		press(DOWN);
		toBound(RIGHT, () -> MineCanvas.probeCount, 10);
		// One left press takes the probes from 10 to 9, which the started board's move limit
		// confirms.
		press(LEFT);
		press(LEFT_SOFT);
		waitState(10);
		assertEquals(5, MinesweeperBoard.cols);
		assertEquals(5, MinesweeperBoard.rows);
		assertEquals(12, MinesweeperBoard.mineCount);
		// The probe count picked on the custom screen becomes the new board's move limit.
		assertEquals(9, game.board.getMoveLimit());
		leaveGame();
	}

	@Test
	public void j09_settingsChangeAndAreReadBackAtTheNextStart() {
		waitState(3);
		menu(3);
		waitState(18);
		assertEquals(Arrays.asList("Settings", "Sound - On", "Volume - 3", "Reset scores",
				"Animations - On", "Tiles - Random", "OK"), shown());
		// Right turns Sound off. Down and left take Volume from 3 to 2. Two downs skip Reset
		// scores, and right turns Animations off. Down and left move Tiles from Random to 3.
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		assertEquals(Arrays.asList("Settings", "Sound - Off", "Volume - 2", "Reset scores",
				"Animations - Off", "Tiles - 3", "OK"), shown());
		press(LEFT_SOFT);
		waitState(3);
		// The settings are reset in memory before loadGame, so the values checked after it can
		// only come from what OK stored.
		hold(() -> {
			defaultSettings();
			game.loadGame();
		});
		assertFalse(SoundPlayer.isSoundEnabled());
		assertEquals(2, SoundPlayer.getVolume());
		assertFalse(MineCanvas.animationsOn);
		// levelSelect 2 is the entry shown as Tiles - 3, one below its label, and -1 shows as
		// Random.
		assertEquals(2, MineCanvas.levelSelect);
		// The defaults are saved back, so later tests and starts see the settings as first shown.
		hold(() -> {
			defaultSettings();
			game.saveGame();
		});
	}

	private static void defaultSettings() {
		SoundPlayer.setSoundEnabled(true);
		SoundPlayer.setVolume(3);
		MineCanvas.animationsOn = true;
		MineCanvas.levelSelect = -1;
	}

	@Test
	public void j10_resetScoresDeletesOnYesAndKeepsOnNo() {
		// The score array is fetched once. The checks after the reset read through this same
		// reference, so the reset writes into it rather than replacing it.
		int[][] times = (int[][]) get(MineCanvas.class, "scoreValues");
		hold(() -> game.insertScore(1, 100, "Kept"));
		waitState(3);
		menu(3);
		waitState(18);
		// Reset scores is settings entry 2. Its confirmation, state 6, opens with No, index 1,
		// selected.
		menu(2);
		waitState(6);
		assertEquals(1, MineCanvas.menuIndex);
		assertEquals(Arrays.asList("Reset scores?", "Yes", "No", "OK", "Back"), shown());
		press(SELECT);
		waitState(18);
		hold(() -> game.onStoreDeleted());
		assertEquals(100, times[1][0]);
		menu(2);
		waitState(6);
		// Up moves to Yes. Confirming fills every table with 999 in all five places and goes to
		// state 2, which needs one more select to reach the menu.
		press(UP);
		press(SELECT);
		waitState(2);
		for (int[] row : times)
			assertArrayEquals(new int[] { 999, 999, 999, 999, 999 }, row);
		hold(() -> game.onStoreDeleted());
		assertEquals(999, times[1][0]);
		press(SELECT);
		waitState(3);
	}

	@Test
	public void j11_highScoreTabsMoveWithinTheThreeDifficulties() {
		waitState(3);
		menu(4);
		waitState(16);
		// Left is pressed until the first tab shows, and one more left keeps it at 0. Three rights
		// stop at 2, so the tabs clamp at both ends.
		pressUntil(LEFT, () -> (Integer) get(MineCanvas.class, "scoreTab") == 0);
		press(LEFT);
		assertEquals(0, get(MineCanvas.class, "scoreTab"));
		assertTrue(shown().containsAll(Arrays.asList("High scores", "Easy")));
		press(RIGHT);
		assertEquals(1, get(MineCanvas.class, "scoreTab"));
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, get(MineCanvas.class, "scoreTab"));
		assertTrue(shown().contains("Hard"));
		press(SELECT);
		waitState(3);
	}

	@Test
	public void j12_howToPlayAndAboutWrapScrollAndGoBack() {
		waitState(3);
		menu(1);
		waitState(8);
		// Every wrapped line must fit under 174 pixels of the 176-pixel screen. More than six
		// lines makes the text long enough to scroll.
		Vector<?> lines = (Vector<?>) get(MineCanvas.class, "wrappedLines");
		assertTrue(lines.size() > 6);
		for (Object line : lines)
			assertTrue(line + " is too wide", MineCanvas.font.stringWidth((String) line) < 174);
		press(DOWN);
		assertTrue(MineCanvas.textScroll > 0);
		// Holding up repeats until the scroll is back at the top.
		holdKey(UP, () -> MineCanvas.textScroll == 0);
		press(SELECT);
		waitState(3);
		menu(2);
		waitState(7);
		assertTrue(shown().containsAll(Arrays.asList("About", "Minesweeper")));
		press(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void j13_phonePauseAndResumeKeepOneGameThreadAndPlayGoesOn() throws Exception {
		// Pause and start go through the emulator's MIDlet access, as the phone would send them.
		// The same game thread must survive, and a key must still move the cursor.
		newGame(0);
		Thread thread = (Thread) get(HostGame.class, "gameThread");
		MIDletBridge.getMIDletAccess(HostGame.instance).pauseApp();
		assertTrue(HostGame.paused);
		MIDletBridge.getMIDletAccess(HostGame.instance).startApp();
		assertFalse(HostGame.paused);
		assertSame(thread, get(HostGame.class, "gameThread"));
		assertTrue(thread.isAlive());
		int x = MineCanvas.cursorX;
		press(RIGHT);
		assertEquals(x + 1, MineCanvas.cursorX);
		leaveGame();
	}

	@Test
	public void j14_soundsFollowPlayVolumeAndTheSoundSetting() {
		Sound[] sounds = (Sound[]) get(SoundPlayer.class, "sounds");
		MinesweeperBoard board = newGame(0);
		int[] empty = find((x, y) -> !board.isMine(x, y) && board.getTileKind(x, y) == 0);
		playAt(empty[0], empty[1], SELECT);
		// Digging an empty cell plays sound 4. At volume 3 its gain is 3 * 128 / 5, which is 76,
		// while volume 5 below gives 255.
		assertEquals(4, SoundPlayer.currentSound);
		assertEquals(3 * 128 / 5, sounds[4].gain);
		if (MineCanvas.state == 21)
			press(SELECT);
		waitState(10);
		SoundPlayer.setVolume(5);
		int[] covered = find((x, y) -> !board.isRevealed(x, y) && !board.isMine(x, y));
		moveTo(covered[0], covered[1]);
		press(FLAG);
		// A flag plays sound 1 once, with a loop count of 1.
		assertEquals(1, SoundPlayer.currentSound);
		assertTrue(sounds[1].playing);
		assertEquals(1, sounds[1].loops);
		assertEquals(255, sounds[1].gain);
		press(FLAG);
		int[] mine = find((x, y) -> board.isMine(x, y));
		playAt(mine[0], mine[1], SELECT);
		// Digging a mine plays sound 3.
		assertEquals(3, SoundPlayer.currentSound);
		assertTrue(sounds[3].playing);
		SoundPlayer.setVolume(3);
		SoundPlayer.setSoundEnabled(false);
		waitState(11);
		// The right soft key skips the results and goes straight from the loss to the play-again
		// menu.
		press(RIGHT_SOFT);
		waitState(13);
		press(SELECT);
		waitState(10);
		press(FLAG);
		SoundPlayer.setSoundEnabled(true);
		// With sound turned off, a new game's flag starts nothing, and every Sound object reports
		// stopped, the loss sound included.
		for (Sound sound : sounds)
			assertFalse(sound.playing);
		leaveGame();
	}

	@Test
	public void j15_exitDestroysTheMidlet() throws Exception {
		waitState(3);
		// Exit is main menu entry 5.
		pressUntil(DOWN, () -> MineCanvas.menuIndex == 5);
		// Select goes straight to keyPressed, and the test then waits on MIDlet's private
		// destroyed flag rather than on any later state.
		game.keyPressed(SELECT);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		waitFor("the MIDlet destroyed", () -> {
			try {
				return destroyed.getBoolean(HostGame.instance);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// The release comes after the wait, so no key latch is left set.
		game.keyReleased(SELECT);
	}
}
