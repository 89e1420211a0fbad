/*
 * Provides a full-screen game canvas base with polled key state, packed-resource loading,
 * sprite-sheet drawing and record-store saves. Key events set raw keyDown and keyFresh flags under
 * the canvas lock, and each updateAllKeys call turns them into held, tapped and repeat-trigger
 * flags. Images and byte blobs are located through imageTable and read through pakBuffer, which
 * caches one pak at a time as named by loadedPak. init has to run first because it allocates
 * pakBuffer and fills gameStrings. Subclasses supply the store name and the state encoding.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

abstract class GameCanvasBase extends FullCanvas {

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Random random = new Random();

	// One triple per resource: pak number, offset in the pak, size
	public static final short[] imageTable = { 0, 0, 2502, 0, 2502, 3365, 1, 0,
			210, 1, 210, 284, 1, 494, 9648, 1, 10142, 955, 1, 11097, 162, 1,
			11259, 175, 2, 0, 8781, 2, 8781, 5743, 2, 14524, 6561, 3, 0, 4803,
			3, 4803, 5184, 3, 9987, 4961, 3, 14948, 5111, 3, 20059, 5036, 3,
			25095, 5684, 4, 0, 135, 4, 135, 134, 4, 269, 133, 4, 402, 139, 4,
			541, 128, 4, 669, 136, 4, 805, 128, 4, 933, 130, 4, 1063, 110, 4,
			1173, 180, 4, 1353, 236, 4, 1589, 556, 5, 0, 206, 5, 206, 278, 5,
			484, 160, 5, 644, 891, 5, 1535, 1500, 5, 3035, 1553, 5, 4588, 1782,
			5, 6370, 1275, 5, 7645, 1301, 5, 8946, 1172, 5, 10118, 240, 6, 0,
			5794, 7, 0, 331, 8, 0, 331, 9, 0, 331, 10, 0, 18103, 11, 0, 31548,
			12, 0, 740, 13, 0, 7160, 14, 0, 17880, 15, 0, 21212, 16, 0, 21638,
			17, 0, 28350 };
	// Total size of each pak file; a resource of this size fills the whole file
	public static final short[] pakSizes = { 5867, 11434, 21085, 30779, 2145,
			10358, 5794, 331, 331, 331, 18103, 31548, 740, 7160, 17880, 21212,
			21638, 28350 };

	/**
	 * Ten key slots. keyDown and keyFresh are raw inputs written by the event methods, and the
	 * other arrays are derived by updateKeyState. Slots 0 to 3 come from 2/UP, 6/RIGHT, 8/DOWN and
	 * 4/LEFT. Slot 4 comes from 1, 5 and code -5. Slots 5 to 9 come from codes -6, -7, 3, 7 and 0.
	 */
	public static boolean[] keyDown = new boolean[10];
	public static boolean[] keyFresh = new boolean[10];
	public static boolean[] keyHeld = new boolean[10];
	public static boolean[] keyActive = new boolean[10];
	public static boolean[] keyTapped = new boolean[10];
	public static boolean[] actionTriggered = new boolean[10];
	public static boolean[] repeatStarted = new boolean[10];
	public static int[] holdCounter = new int[10];
	public static int digitPressed;
	public static int lastKeyCode = 0;
	public static String statusText = null;
	public static String[] gameStrings;
	public static boolean anyKeyPressed = false;
	public static boolean anyKeyActive = false;
	public static byte[] pakBuffer;
	public static int loadedPak;
	private static RecordStore recordStore = null;
	public static String errorMessage = null;
	public static String[] textBuffer;
	public static int selectedIndex = 0;
	public static boolean fireKeyDown = false;

	/**
	 * pakBuffer is sized to 31548, the largest value in pakSizes, so any pak fits. onInit runs
	 * before textBuffer is allocated, so on the first init the hook finds it null.
	 */
	public void init() {
		digitPressed = -1;
		loadStrings();
		pakBuffer = new byte[31548];
		loadedPak = -1;
		onInit();
		textBuffer = new String[20];
	}

	/**
	 * Derives one slot's flags and then clears its raw pair. After a single press that is not yet
	 * released, actionTriggered fires on the press tick, then 6 ticks later and every 3 ticks
	 * after that (ticks 0, 6, 9, 12...). This works because keyActive stays true until the next
	 * press or release marks the slot fresh.
	 */
	private void updateKeyState(int index) {
		if (keyFresh[index]) {
			keyTapped[index] = true;
			keyActive[index] = false;
		} else
			keyTapped[index] = false;
		if (keyDown[index]) {
			keyHeld[index] = true;
			keyActive[index] = true;
			anyKeyPressed = true;
		} else
			keyHeld[index] = false;
		// Auto-repeat: first repeat after 6 ticks, then every 3 ticks
		if (keyActive[index]) {
			holdCounter[index] += 1;
			anyKeyActive = true;
			if (!repeatStarted[index]) {
				if (holdCounter[index] >= 6) {
					actionTriggered[index] = true;
					holdCounter[index] = 0;
					repeatStarted[index] = true;
				} else
					actionTriggered[index] = false;
			} else if (holdCounter[index] >= 3) {
				actionTriggered[index] = true;
				holdCounter[index] = 0;
			} else
				actionTriggered[index] = false;
		} else {
			actionTriggered[index] = false;
			holdCounter[index] = 0;
			repeatStarted[index] = false;
		}
		if (keyHeld[index]) {
			actionTriggered[index] = true;
			holdCounter[index] = 0;
			repeatStarted[index] = false;
		}
		keyDown[index] = false;
		keyFresh[index] = false;
	}

	/**
	 * Uses the same monitor as keyPressed, keyReleased and setKeyDown, so an input event cannot
	 * land halfway through the ten slots.
	 */
	protected void updateAllKeys() {
		anyKeyPressed = false;
		anyKeyActive = false;
		synchronized (this) {
			for (int i = 0; i < 10; ++i)
				updateKeyState(i);
		}
	}

	/**
	 * clearKeys runs first, so only the last pressed key is down. Number keys and codes -5, -6 and
	 * -7 map directly. Any other code falls back to getGameAction, and on that path only UP and
	 * DOWN set fireKeyDown.
	 */
	public void keyPressed(int code) {
		synchronized (this) {
			int gameAction = 0;
			clearKeys();
			lastKeyCode = code;
			digitPressed = -1;
			// Gives the offset from code 48, e.g. KEY_NUM7 (55) yields 7.
			if ((code >= 48) && (code <= 58))
				digitPressed = code - 48;
			switch (code) {
			case KEY_NUM0:
				keyDown[9] = true;
				break;
			case KEY_NUM2:
				keyDown[0] = true;
				break;
			case KEY_NUM8:
				keyDown[2] = true;
				break;
			case KEY_NUM1:
				keyDown[4] = true;
				break;
			case KEY_NUM3:
				keyDown[7] = true;
				break;
			case KEY_NUM7:
				keyDown[8] = true;
				break;
			case KEY_NUM4:
				keyDown[3] = true;
				break;
			case KEY_NUM5:
				keyDown[4] = true;
				break;
			case KEY_NUM6:
				keyDown[1] = true;
				break;
			case -6:
				keyDown[5] = true;
				break;
			case -5:
				keyDown[4] = true;
				break;
			case -7:
				keyDown[6] = true;
				break;
			default:
				// fireKeyDown is reset only on this path, so pressing a directly mapped key leaves
				// its previous value.
				fireKeyDown = false;
				try {
					// getGameAction throws for an invalid code. gameAction then stays 0, which
					// matches no case, so no slot is set.
					gameAction = getGameAction(code);
				} catch (Exception localException) {
				}
				switch (gameAction) {
				case DOWN:
					fireKeyDown = true;
					keyDown[2] = true;
					break;
				case UP:
					fireKeyDown = true;
					keyDown[0] = true;
					break;
				case RIGHT:
					keyDown[1] = true;
					break;
				case LEFT:
					keyDown[3] = true;
					break;
				default:
					break;
				}
			}
		}
	}

	public synchronized void setKeyDown(int keyCode) {
		keyDown[keyCode] = true;
		keyFresh[keyCode] = true;
	}

	public void clearKeys() {
		for (int i = 0; i < 10; ++i) {
			keyDown[i] = false;
			keyFresh[i] = true;
		}
	}

	public synchronized void keyReleased(int code) {
		clearKeys();
		digitPressed = -1;
	}

	/**
	 * Reads 77 strings in sequence in the length-prefixed form readUTF expects. Any read that
	 * fails, including each one past the end of the stream, stores an empty string instead, so
	 * every slot ends up non-null.
	 */
	public void loadStrings() {
		String filename = "/GameStringsRes.utf";
		int nstrings = 77;
		int loadedStrings = 0;
		gameStrings = new String[nstrings];
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = getClass().getResourceAsStream(filename);
			dis = new DataInputStream(is);
			for (loadedStrings = 0; loadedStrings < nstrings; ++loadedStrings)
				try {
					gameStrings[loadedStrings] = dis.readUTF();
				} catch (Exception e) {
					gameStrings[loadedStrings] = "";
				}
		} catch (Exception ex) {
			System.out.println("Error reading strings " + ex.toString());
		}
		try {
			if (dis != null)
				dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * When the resource's size equals its whole pak's size, the file is decoded directly and
	 * pakBuffer is not touched: e.g. resource 40 is pak 6 at 5794 bytes. Otherwise the pak is
	 * cached and a slice is decoded: e.g. resource 2 is bytes 0 to 209 of pak 1. Returns null if
	 * decoding throws.
	 */
	public Image loadImage(int imageNo) {
		Image image = null;
		int imgTableBase = imageNo * 3;
		short packNo = imageTable[imgTableBase];
		short position = imageTable[imgTableBase + 1];
		short size = imageTable[imgTableBase + 2];
		try {
			if (pakSizes[packNo] == size) {
				image = Image.createImage("/pak" + packNo + ".dat");
			} else {
				loadPak(imageNo);
				image = Image.createImage(pakBuffer, position, size);
			}
		} catch (Exception e) {
			System.out.println("error creating image " + imageNo + ": "
					+ e.toString());
		}
		return image;
	}

	/**
	 * Always goes through pakBuffer, even for a whole-file resource, and copies the slice so the
	 * result survives later pak loads. Resource 45 fills all 31548 bytes.
	 */
	public byte[] loadBytes(int resourceNo) {
		byte[] data = new byte[imageTable[resourceNo * 3 + 2]];
		loadPak(resourceNo);
		System.arraycopy(pakBuffer, imageTable[resourceNo * 3 + 1], data, 0,
				imageTable[resourceNo * 3 + 2]);
		return data;
	}

	public boolean isFrozen() {
		return false;
	}

	/**
	 * Draws cell (xPos, yPos) of an image cut into w columns and h rows at (x, y). It clips to one
	 * cell and offsets the whole image. For a 64x32 image with w = 4 and h = 2, cell (2, 1) at
	 * (10, 20) clips to 16x16 at (10, 20) and draws the image at (-22, 4). The clip stays set
	 * after return.
	 */
	public static void drawClipped(Graphics g, int x, int y, int w, int h,
			int xPos, int yPos, Image image) {
		int cellWidth = image.getWidth() / w;
		int cellHeight = image.getHeight() / h;
		int clipX = x;
		int clipWidth = cellWidth;
		if (x < 0) {
			clipWidth += x;
			clipX = 0;
		}
		int clipY = y;
		int clipHeight = cellHeight;
		if (y < 0) {
			clipHeight += y;
			clipY = 0;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawImage(image, x - xPos * cellWidth, y - yPos * cellHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The image is not scaled. width and height only size the clip when x is non-negative, while a
	 * negative x gives a cell-sized clip trimmed at the left edge.
	 */
	public static void drawClippedScaled(Graphics g, int x, int y, int w,
			int h, int xPos, int yPos, Image image, int width, int height) {
		int cellWidth = image.getWidth() / w;
		int cellHeight = image.getHeight() / h;
		if (x < 0)
			g.setClip(0, y, cellWidth + x, cellHeight);
		else
			g.setClip(x, y, width, height);

		g.drawImage(image, x - xPos * cellWidth, y - yPos * cellHeight, Graphics.TOP | Graphics.LEFT);
	}

	public abstract void onStoreDeleted();

	public abstract String getStoreName();

	public abstract byte[] saveState();

	public abstract boolean loadState(byte[] b);

	/**
	 * Only the first enumerated record is read, and it goes into pakBuffer. loadedPak is reset
	 * first because this overwrites the cached pak, so the next resource load rereads it. A record
	 * longer than pakBuffer throws, and every error here is ignored.
	 */
	private void readRecord() {
		try {
			if (recordStore.getNumRecords() <= 0)
				return;

			loadedPak = -1;
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null,
					false);

			if (enumeration.hasNextElement()) {

				int index = enumeration.nextRecordId();
				recordStore.getRecord(index, pakBuffer, 0);

				if (!loadState(pakBuffer)) {
					System.out.println("Something was wrong with the data");
				}

			}
		} catch (Exception ex) {
		}
	}

	private void writeRecord() {
		byte[] dataBuffer = saveState();
		try {
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration enumeration = recordStore.enumerateRecords(null, null,
						false);

				if (enumeration.hasNextElement()) {
					int index = enumeration.nextRecordId();
					recordStore.setRecord(index, dataBuffer, 0,
							dataBuffer.length);
				}
			} else
				recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
		} catch (Exception e) {
			System.out.println("Error Writing record");
			System.err.println(e.toString());
		}
	}

	/**
	 * Returns true whenever the store opens, even with no record or rejected data. Because create
	 * is false, it returns false when no store exists yet.
	 */
	public boolean loadGame() {
		openStore(false);
		if (recordStore != null) {
			readRecord();
			closeStore();
			return true;
		}
		return false;
	}

	public void saveGame() {
		openStore(true);
		if (recordStore != null) {
			writeRecord();
			closeStore();
		}
	}

	public boolean openStore(boolean create) {
		try {
			recordStore = RecordStore.openRecordStore(getStoreName(), create);

			return true;
		} catch (Exception e) {
			recordStore = null;
		}
		return false;
	}

	public static void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception localException) {
		}
	}

	public void deleteStore() {
		try {
			RecordStore.deleteRecordStore(getStoreName());
			onStoreDeleted();
		} catch (Exception ex) {
			System.out.println("Error deleting saves");
		}
	}

	public void onInit() {
	}

	/**
	 * Reads the pak of resource resourceNo into pakBuffer unless that pak is already there.
	 */
	public void loadPak(int resourceNo) {
		// The argument is a resource number, and its pak comes from the first entry of its triple.
		// Resources 2 to 7 all share pak 1, so only the first of them loaded in a row causes a
		// read.
		short num = imageTable[resourceNo * 3];
		short size = pakSizes[num];
		String filename = "/pak" + num + ".dat";

		try {
			// loadedPak is set before reading and again at the end, so a pak whose read failed
			// still counts as loaded and is not read again by the next call.
			if (loadedPak != num) {
				loadedPak = num;

				InputStream is = getClass().getResourceAsStream(filename);

				DataInputStream dis = new DataInputStream(is);
				try {
					dis.readFully(pakBuffer, 0, size);
				} catch (Exception localException1) {
				}
				dis.close();
			}
		} catch (Exception ex) {
			System.out
					.println("some sort of exception 2 in loading the data "
							+ resourceNo);
			System.out.println(ex.toString());
			ex.printStackTrace();
			try {
				Thread.sleep(5000L);
			} catch (Exception localException2) {
			}
		}
		loadedPak = num;
	}

	/**
	 * Draws value % (n + 1) until it is non-zero, then subtracts one, giving 0 to n - 1. For n =
	 * 6, a draw leaving 4 returns 3, and a draw leaving 0 is drawn again. The tenth draw returns 0
	 * whatever it gave.
	 */
	public static int randomBelow(int n) {
		int i = 0;
		int output = 0;
		while ((output == 0) && (i < 10)) {
			int value = random.nextInt();

			if (value < 0)
				value = -value;
			output = value % (n + 1);
			++i;
			if (i == 10) {
				System.out.println("hmm");
				return 0;
			}
		}
		return output - 1;
	}
}
