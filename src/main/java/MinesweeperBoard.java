import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MinesweeperBoard {

	public static int boardHeightPx;
	public static int boardWidthPx;
	public static int viewCols;
	public static int viewRows;
	public static int lastSelX;
	public static int lastSelY;
	public static int miniWidth;
	public static int miniHeight;
	public static int viewX;
	public static int viewY;
	public static int cols;
	public static int rows;
	/**
	 * -1 matches no level, so the first loadTileSet always loads.
	 */
	public static int currentLevel = -1; // currently loaded tile set
	public static int blinkCounter = 5;
	public static boolean blinkState = true;
	public static Image tileSheetA = null;
	public static Image tileSheetB;
	public static Image[] cellImages;
	public static Image flagOverlay;
	public static Image[] terrainTiles;
	public static Image[] greyTiles;
	//bitmask of information about each cell:
	//1 flag, 2 mine, 4 revealed, 8 hinted,
	//0x000F0 and 0x00F00 image indices, 0xFF000 terrain
	public static int cellBits[][];
	public static Image miniMapImage;
	public static Graphics miniMapGraphics;
	public static int miniCols;
	public static int miniRows;
	public static int miniColStarts[];
	public static int miniRowStarts[];

	//should the mini map be redrawn?
	public static boolean miniMapDirty = true;
	//the number of flags placed
	public static int flagCount;
	public static int markedCount;
	public static int revealedPercent;
	public static int mineCount; // the number of mines
	public static int moveLimit;
	public static int startMoveLimit;
	public static int idleTicks = 0;
	public static int tickTime = 0;
	public static boolean boardChanged = false;
	public static Image sliderStartCap = null;
	public static Image sliderEndCap = null;
	public static Image sliderTopCap = null;
	public static Image sliderBottomCap = null;
	public static Image boardBuffers[] =  null;
	public static Graphics boardGraphics[] = null;
	public static int gDrawIdx = 1;
	public static int gBackIdx = 0;
	public static boolean animating = false;
	/**
	 * Indexed by view cell, not board cell. Values of 4 or more hold the cell back from drawing. 3
	 * down to 0 draw the overlay 36, 24, 12 and 0 pixels up. Below 0 the settled number is shown.
	 */
	public static int revealCountdown[][]; // reveal animation countdown of each visible cell
	public static int targetX;
	public static int targetY;
	public static int cascadeCount;
	public static int blinkCount = 0;

	/**
	 * Enabling creates only the missing buffers, each visibleCols*12 by visibleRows*12. The true
	 * branch relies on the constructor having allocated the arrays.
	 */
	public static void setBufferEnabled(boolean state) {
		if (state) {
			if (boardBuffers[0] == null) {
				boardBuffers[0] = Image.createImage(visibleCols * 12, visibleRows * 12);
				boardGraphics[0] = boardBuffers[0].getGraphics();
			}
			if (boardBuffers[1] == null) {
				boardBuffers[1] = Image.createImage(visibleCols * 12, visibleRows * 12);
				boardGraphics[1] = boardBuffers[1].getGraphics();
			}
		} else {
			if (boardBuffers != null) {
			boardBuffers[0] = null;
			boardBuffers[1] = null;
			}

			if (boardGraphics != null) {
			boardGraphics[0] = null;
			boardGraphics[1] = null;
			}
		}
	}
	public static int visibleCols;
	public static int visibleRows;
	public static int offsetX = 0; // View Border Offset
	public static int offsetY = 0; // View Border Offset
	public static int shakeTimer = 0;

	public MinesweeperBoard() {
		int hudHeight = MineCanvas.hudBar.getHeight();

		// The view takes whole 12-pixel cells after a 5-pixel margin. For example, 176 gives
		// 171/12 = 14 columns, 168 pixels, and 8 left for the side panel.
		visibleCols = (GameCanvasBase.screenWidth - 5) / 12;

		boardWidthPx = visibleCols * 12;

		visibleRows = (GameCanvasBase.screenHeight - hudHeight - 5) / 12;

		boardHeightPx = visibleRows * 12;

		//The side panels get what is left of the screen.
		miniWidth = GameCanvasBase.screenWidth - boardWidthPx;
		miniHeight = GameCanvasBase.screenHeight - hudHeight - boardHeightPx;

		miniMapImage = Image.createImage(miniWidth, miniHeight);
		miniMapGraphics = miniMapImage.getGraphics();
		// Sized for the sentinel at index miniCols, which is at most miniWidth/2.
		miniColStarts = new int[miniWidth + 1];
		miniRowStarts = new int[miniHeight + 1];
		miniMapGraphics.setColor(0xFF1F1F);
		miniMapGraphics.fillRect(0, 0, miniWidth, miniHeight);
		boardBuffers = new Image[2];
		boardGraphics = new Graphics[2];
		boardBuffers[0] = null;
		boardBuffers[1] = null;
		boardGraphics[0] = null;
		boardGraphics[1] = null;
		// One entry per visible cell. Each starts at 0, which draws as settled.
		revealCountdown = new int[visibleCols][visibleRows];
	}

	public boolean isChanged() {
		return boardChanged;
	}

	/**
	 * Counts flags on non-mine cells and the revealed share of safe cells. For example, 45
	 * revealed on a 10x10 board with 10 mines gives 100*45/90 = 50. The board needs more cells
	 * than mines.
	 */
	public void updateStats() {
		markedCount = 0;
		revealedPercent = 0;
		//Count the flags that have been set and
		//are not required to have been set.
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (isFlagged(x, y)) {
					if (!isMine(x, y)) {
						markedCount++;
					}
				}
				if (isRevealed(x, y)) {
					revealedPercent++;
				}
			}
		}

		//get a percent value for how much of the board is filled in.
		int usableSquares = rows * cols - mineCount;

		revealedPercent = 100 * revealedPercent / usableSquares;
	}

	public void pulseCell(int intCol, int intRow) {
		// The image flips every sixth call, as the counter runs 5 down to -1.
		blinkCounter--;

		if (blinkCounter < 0) {
			blinkCounter = 5;

			// Alternate between the two blink images
			if (blinkState) {
				blinkState = false;
				setTileKind(11, intCol, intRow);
			} else
			{
				blinkState = true;
				setTileKind(12, intCol, intRow);
			}
			redrawCell(intCol - viewX, intRow - viewY);
		}
	}

	/**
	 * The first half of the ticks draws the grid lines, the second fills covered tiles diagonal by
	 * diagonal. split must be at least 2.
	 */
	public void paintIntro(Graphics g, int ticks, int totalitems) {
		int split = totalitems / 2;

		if (ticks < split) {
			//effect = mist
			int mistAmount = 700;

			// Clear the screen

			if (MineCanvas.fullRedraw) {
				// If redraw is required clear the screen
				g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
			} else {
				// Otherwise clear only the board, not the score panel
				g.setClip(0, 0, boardWidthPx, boardHeightPx);
				g.setColor(0x000000);
				g.fillRect(0, 0, boardWidthPx, boardHeightPx);
			}

			// Green rises from 224 toward 255 over the first half.
			g.setColor(0, 31 * ticks / split + 224, 0);

			int xOff = 0;
			int count = (viewCols + 1);

			for (int i = 0; i < count; i++) {
				// Line i lags line 0 by up to mistAmount thousandths, so the lines grow in a wave.
				// Negative values draw nothing.
				int mistLevel = ((1000 + mistAmount) * ticks / (split - 1)) - (mistAmount * i / (count - 1));

				if (mistLevel > 1000) {
					mistLevel = 1000;
				}

				if (mistLevel > 0) {
					int len = ((viewRows * 12) - 1) * mistLevel / 1000 ;

					g.drawLine((i * 12) + offsetX + xOff, offsetY,
							(i * 12) + offsetX + xOff, offsetY + len);

				}

				// Later lines move one pixel left, so the last line, at viewCols*12-1, stays
				// inside the board.
				xOff = -1;
			}

			int yOff = 0;
			count = (viewRows + 1);

			for (int i = 0; i < count; i++) {
				int mistLevel = ((1000 + mistAmount) * ticks / (split - 1)) - (mistAmount * i / (count - 1));

				if (mistLevel > 1000) {
					mistLevel = 1000;
				}

				if (mistLevel > 0) {
					int len = (((viewCols * 12) - 1)) * mistLevel / 1000 ;

					g.drawLine(offsetX, offsetY + (i * 12) + yOff, offsetX
							+ len, offsetY + (i * 12) + yOff);
				}

				yOff = -1;
			}
		} else {
			ticks -= split;

			int curDiagonal = ticks;
			int curDiagonal1 = ticks - 1;

			curDiagonal *= (viewCols + viewRows);
			curDiagonal /= split;

			curDiagonal1 *= (viewCols + viewRows);
			curDiagonal1 /= split;

			// Each tick fills diagonals above curDiagonal1 up to curDiagonal. For example, with
			// sum 20 and split 10, tick 3 fills diagonals 5 and 6. On the first tick curDiagonal1
			// would be 0 and skip diagonal 0, so it is forced to -1.
			if (ticks - 1 == 0) {
				curDiagonal1 = -1;
			}

			for (int y = 0; y < viewRows; y++) {
				g.setClip(0, offsetY + y * 12, GameCanvasBase.screenWidth,
						12);

				for (int x = 0; x < viewCols; x++) {
					if ((x + y) <= curDiagonal1 || (x + y) > curDiagonal) {
						continue;
					}

					drawGreyTile(g, offsetX + x * 12, offsetY + y
							* 12, getTerrain(x, y));
				}
			}
		}
	}

	//drawing buffer routines

	public void newGame(int l_cols, int l_rows, int l_mines, int l_limit) {
		flagCount = 0;
		boardChanged = false;
		cols = l_cols;
		rows = l_rows;
		mineCount = l_mines;
		moveLimit = l_limit;
		startMoveLimit = l_limit;
		animating = false;

		lastSelX = -1;
		lastSelY = -1;

		if (cols < visibleCols) {
			viewCols = cols;
		} else {
			viewCols = visibleCols;
		}

		if (rows < visibleRows) {
			viewRows = rows;
		} else {
			viewRows = visibleRows;
		}

		if (boardWidthPx > (cols * 12)) {
			offsetX = ((boardWidthPx - (cols * 12)) / 2);
		} else {
			offsetX = 0;
		}

		if (boardHeightPx > (rows * 12)) {
			offsetY = ((boardHeightPx - (rows * 12)) / 2);
		} else {
			offsetY = 0;
		}

		// Dropping the old array before freeMemoryAfterGc lets it be reclaimed before the new
		// board is allocated.
		cellBits = null;

		int level;

		// If the user didn't select a level via the main menu then pick a
		// random level
		if (MineCanvas.levelSelect != -1) {
			level = MineCanvas.levelSelect;
		} else {
			level = GameCanvasBase.randomBelow(3);
		}

		// Load the correct level tile set
		loadTileSet(level);

		// Clear the frame buffer
		boardGraphics[0].setClip(0, 0, boardBuffers[0].getWidth(), boardBuffers[0].getHeight());
		boardGraphics[0].setColor(0x000000);
		boardGraphics[0].fillRect(0, 0, boardBuffers[0].getWidth(), boardBuffers[0].getHeight());

		// Clear the frame buffer
		boardGraphics[1].setClip(0, 0, boardBuffers[1].getWidth(), boardBuffers[1].getHeight());
		boardGraphics[1].setColor(0x000000);
		boardGraphics[1].fillRect(0, 0, boardBuffers[1].getWidth(), boardBuffers[1].getHeight());

		// Free memory before allocating the cell bits
		HostGame.freeMemoryAfterGc();

		// Allocate the cells of the new board
		cellBits = new int [cols][rows];

		// Place the mines
		int intMinesPlaced = 0;
		// Duplicates are retried, so mineCount must be less than cols*rows or this loop never
		// ends.
		while (intMinesPlaced < mineCount) {
			int x = GameCanvasBase.randomBelow(cols);
			int y = GameCanvasBase.randomBelow(rows);

			// Don't allow the same position twice
			if (isMine(x, y) == true) {
				continue;
			}

			// Add the flag before storing
			cellBits[x][y] |= 2;

			// mine placed
			intMinesPlaced++;
		}

		// Count mines for each cell
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				int count = 0;

				for (int i = -1; i < 2; i++) {
					for (int j = -1; j < 2; j++) {
						// Check bounds
						if (x + i >= 0 && x + i < cols && y + j >= 0 && y + j < rows) {
							// Don't count current cell
							if (!(i == 0 && j == 0)) {
								if (isMine(x + i, y + j)) {
									count++;
								}
							}
						}
					}
				}

				// The neighbour count, 0 to 8, goes into the 0xF00 kind field. This is the number
				// drawn once the cell is revealed.
				setTileKind(count, x, y);
			}
		}

		// Build the scroll bar caps once
		if (sliderStartCap == null) {
			sliderStartCap = Image.createImage(((miniHeight - 4 ) / 2), miniHeight - 4);

			Graphics g = sliderStartCap.getGraphics();
			int offsetx = 0;

			if ((miniHeight % 2) == 0) {
				offsetx = 0;
			} else {
				offsetx = 2;
			}

			GameCanvasBase.drawClipped(g, // Graphics
					0, // x offset
					(sliderStartCap.getHeight() - 20 ) / 2, // y offset
					1, // how many columns
					4, // how many rows
					0, // first column
					offsetx, // first row
					MineCanvas.hSliderCaps); // image
		}
		if (sliderEndCap == null) {
			sliderEndCap = Image.createImage(((miniHeight - 4 ) / 2), miniHeight - 4);

			Graphics g = sliderEndCap.getGraphics();
			g.setClip(0, 0, sliderEndCap.getWidth(), sliderEndCap.getHeight());
			int offsetx = 0;

			if ((miniHeight % 2) == 0) {
				offsetx = 1;
			} else {
				offsetx = 3;
			}

			GameCanvasBase.drawClipped(g, // Graphics
					sliderEndCap.getWidth() - 10, // x offset
					(sliderEndCap.getHeight() - 20 ) / 2, // y offset
					1, // how many columns
					4, // how many rows
					0, // first column
					offsetx, // first row
					MineCanvas.hSliderCaps); // image
		}

		if (sliderTopCap == null) {
			sliderTopCap = Image.createImage(miniWidth - 4, ((miniWidth - 4 ) / 2));

			Graphics g = sliderTopCap.getGraphics();
			int offsety = 0;

			if ((miniWidth % 2) == 0) {
				offsety = 0;
			} else {
				offsety = 2;
			}

			GameCanvasBase.drawClipped(g, // Graphics
					(sliderTopCap.getWidth() - 20 ) / 2, // x offset
					0, // y offset
					1, // how many columns
					4, // how many rows
					0, // first column
					offsety, // first row
					MineCanvas.vSliderCaps); // image
		}

		if (sliderBottomCap == null) {
			sliderBottomCap = Image.createImage(miniWidth - 4, ((miniWidth - 4 ) / 2));

			Graphics g = sliderBottomCap.getGraphics();

			g.setClip(0, 0, sliderBottomCap.getWidth(), sliderBottomCap.getHeight());
			int offsety = 0;

			if ((miniWidth % 2) == 0) {
				offsety = 1;
			} else {
				offsety = 3;
			}

			GameCanvasBase.drawClipped(g, // Graphics
					(sliderBottomCap.getWidth() - 20 ) / 2, // x offset
					sliderBottomCap.getHeight() - 10, // y offset
					1, // how many columns
					4, // how many rows
					0, // first column
					offsety, // first row
					MineCanvas.vSliderCaps); // image
		}

		// Needs cellBits allocated, because terrain is written into each cell.
		loadMap(cols, rows);

		// setViewOrigin returns early when the view is already at 0,0, so redrawAll follows to
		// paint the new board.
		setViewOrigin(0, 0);

		this.redrawAll();

		rebuildMiniMap();
	}

	public void paintBoard(Graphics g) {
		if (MineCanvas.fullRedraw == true) {
			// Clear the board only if redraw is needed
			g.setClip(0, 0, boardWidthPx, boardHeightPx);
			g.setColor(0x000000);
			g.fillRect(0, 0, boardWidthPx, boardHeightPx);
		}

		//Paint the stuff that's already on the back buffer
		g.setClip(0, 0, boardWidthPx, boardHeightPx);
		g.drawImage(boardBuffers[gDrawIdx], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	public void swapBuffers() {
		int tmp = gDrawIdx;
		gDrawIdx = gBackIdx;
		gBackIdx = tmp;
	}

	/**
	 * Shifts by whole cells. For example, x=1 draws the front image 12 pixels left, uncovering the
	 * rightmost column.
	 */
	public void scrollBuffer(int x, int y) {
		//Do the scroll
		boardGraphics[gBackIdx].setClip(0, 0, boardBuffers[0].getWidth(), boardBuffers[0].getHeight());
		boardGraphics[gBackIdx].drawImage(boardBuffers[gDrawIdx], -12 * x, -12 * y, Graphics.TOP | Graphics.LEFT);
	}

	public void redrawCell(int intCol, int intRow) {
		//Clip to one tile in order to clear before drawing
		boardGraphics[gDrawIdx].setClip(intCol * 12, intRow * 12, 12, 12);

		//redraw the stuff
		drawCell(intCol, intRow);
	}

	/**
	 * Takes view-relative coordinates, bounds-checks them against the view, then adds viewX/viewY
	 * to read the board cell.
	 */
	public void drawCell(int intCol, int intRow) {
		int x = intCol;
		int y = intRow;
		int intX = x * 12;
		int intY = y * 12;

		intCol += viewX;
		intRow += viewY;

		// If off the visible board then do nothing
		if ((x < 0) || (x >= viewCols) || (y < 0) || (y >= viewRows)) {
			return;
		}

		// A countdown of 4 or more leaves whatever the buffer already shows in this cell.
		if (isRevealed(intCol, intRow)) {
			if (revealCountdown[x][y] < 4) {
				//Don't redraw yet if tile is animating.
				drawTerrainTile(boardGraphics[gDrawIdx], intX, intY, getTerrain(intCol, intRow));

				// While the tile is still flying, draw the overlay
				// shifted up by the remaining animation steps.
				if (revealCountdown[x][y] >= 0) {
					boardGraphics[gDrawIdx].drawImage(flagOverlay, intX, intY - (revealCountdown[x][y] * 12), Graphics.TOP | Graphics.LEFT);
				} else {
					int numMines;
					numMines = getTileKind(intCol, intRow);

					if (numMines > 0) {
						// Draw the mine amount
						boardGraphics[gDrawIdx].drawImage(cellImages[numMines], intX, intY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			int image;
			// For a covered cell the 0xF0 field selects the image: 0 shows the grey terrain tile,
			// and toggleFlag sets 9.
			image = getCoverImage(intCol, intRow);

			if (image == 0) {
				drawGreyTile(boardGraphics[gDrawIdx], intX, intY, getTerrain(intCol, intRow));
			} else {
				if (cellImages[image] != null) {
					boardGraphics[gDrawIdx].drawImage(cellImages[image], intX, intY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	//Draw a square of map position
	public void drawRegion(int intX1, int intX2, int intY1, int intY2) {
		// Half-open ranges in view cells: x1 to x2-1 and y1 to y2-1. The clip is set to one buffer
		// row per row.
		for (int y = intY1; y < intY2; y++) {
			boardGraphics[gDrawIdx].setClip(0, y * 12, boardBuffers[0].getWidth(), 12);

			for (int x = intX1; x < intX2; x++) {
				drawCell(x, y);
			}
		}
	}

	public void scrollView(int xOffset, int yOffset) {
		//Redraws the cells that scrolling the buffer by the
		//given offset has left to be painted.

		if ((yOffset != 0) && (xOffset != 0)) {
			//we're going diagonally
			int intX1, intX2, intY1, intY2;

			if (yOffset > 0) {
				//we're going down
				intY1 = visibleRows - yOffset;
				intY2 = visibleRows;

				if (xOffset > 0) {
					//we're going down and right.
					intX1 = visibleCols - xOffset;
					intX2 = visibleCols;
				} else {
					//we're going down and left.
					intX1 = 0;
					intX2 = -xOffset;
				}

				drawRegion(intX1, intX2, 0, visibleRows - yOffset);
			} else {
				//We're going up and perhaps any number of right or left.
				intY1 = 0;
				intY2 = -yOffset;

				if (xOffset > 0) {
					//we're going up and right.
					intX1 = visibleCols - xOffset;
					intX2 = visibleCols;
				} else {
					//we're going up and left.
					intX1 = 0;
					intX2 = -xOffset;
				}

				drawRegion(intX1, intX2, -yOffset, visibleRows);
			}

			//then repaint the rows.
			drawRegion(0, visibleCols, intY1, intY2);
		} else {
			//we're either going horizontally, or vertically.

			if (xOffset != 0) {
				//Horizontal
				int intX1, intX2;

				if (xOffset > 0) {
					//Panning right
					intX1 = visibleCols - xOffset;
					intX2 = visibleCols;
				} else {
					//panning left.
					intX1 = 0;
					intX2 = -xOffset;
				}

				drawRegion(intX1, intX2, 0, visibleRows);
			}

			if (yOffset != 0) {
				int intY1, intY2;
				//Vertical

				if (yOffset > 0) {
					//Panning down
					intY1 = visibleRows - yOffset;
					intY2 = visibleRows;
				} else {
					//Panning up
					intY1 = 0;
					intY2 = -yOffset;
				}

				drawRegion(0, visibleCols, intY1, intY2);
			}
		}
	}

	public void redrawAll() {
		for (int y = 0; y < viewRows; y++) {
			for (int x = 0; x < viewCols; x++) {
				redrawCell(x, y);
			}
		}
	}

	/**
	 * Order matters. scrollBuffer copies the front buffer shifted into the back one, swapBuffers
	 * makes that copy the front, and scrollView paints the exposed strip into it.
	 */
	public void setViewOrigin(int intX, int intY) {
		if (intX == viewX && intY == viewY) {
			// Abandon render if view hasn't actually changed.
			return;
		}

		int intXOffset = intX - viewX;
		int intYOffset = intY - viewY;

		viewX = intX;
		viewY = intY;

		if (intXOffset >= visibleCols || intXOffset <= -visibleCols
				|| intYOffset >= visibleRows || intYOffset <= -visibleRows) {
			//Easiest Case: we've moved more than a screenful
			//and need to redraw the entire thing.
			redrawAll();
		} else {
			//Harder: we've scrolled around some, and need to
			//scroll the buffer a little, and just
			//paint a few spots up.
			scrollBuffer(intXOffset, intYOffset);
			swapBuffers();
			scrollView(intXOffset, intYOffset);
		}
	}

	/**
	 * Records the first board column and row of each minimap block, with cols/rows as the end
	 * sentinel. For example, cols=30 and miniCols=4 give 0, 8, 15, 23, 30. This needs miniCols ≤
	 * cols, which rebuildMiniMap ensures.
	 */
	public void buildMiniMapIndex() {
		int col = -1;
		int idx = 0;
		int newcol;

		for (int x = 0; x < cols; x++) {
			newcol = miniCols * x / cols;

			if (newcol > col) {
				col = newcol;
				miniColStarts[idx++] = x;
			}
		}

		miniColStarts[miniCols] = cols;

		int row = -1;

		idx = 0;

		for (int y = 0; y < rows; y++) {
			newcol = miniRows * y / rows;

			if (newcol > row) {
				row = newcol;
				miniRowStarts[idx++] = y;
			}
		}

		miniRowStarts[miniRows] = rows;
	}

	public void rebuildMiniMap() {
		// Calc num of cells to display
		if (miniWidth < cols) {
			miniCols = miniWidth;
		} else {
			miniCols = cols;
		}

		if (miniHeight < rows) {
			miniRows = miniHeight;
		} else {
			miniRows = rows;
		}

		// Each minimap block is 2x2 pixels, so at most half the panel is used.
		miniCols = miniCols / 2;
		miniRows = miniRows / 2;

		// Draw over with backgrounds
		miniMapGraphics.setClip(0, 0, miniMapImage.getWidth(), miniMapImage
				.getHeight());
		miniMapGraphics.setColor(0x000000);
		miniMapGraphics.fillRect(0, 0, miniMapImage.getWidth(), miniMapImage
				.getHeight());
		miniMapGraphics.setColor(0xFFFFFF);
		miniMapGraphics.fillRect(0, 0, miniCols * 2, miniRows * 2);

		buildMiniMapIndex();

		redrawMiniMap();
	}

	/**
	 * Paints the block red as soon as one covered, unflagged cell is found. A block whose cells
	 * are all revealed or flagged keeps its current colour.
	 */
	public void markMiniBlock( int col, int row, int startCol, int endCol, int startRow, int endRow )
	{
		int  x, y;

		for ( y = startRow; y < endRow; y++ )
		{
			for ( x = startCol; x < endCol; x++ )
			{
				if ((cellBits[x][y] & 4) == 0 && (cellBits[x][y] & 1) == 0)
				{
					// A covered, unflagged cell: mark the block
					miniMapGraphics.setColor(0xFF1F1F);
					miniMapGraphics.fillRect(col * 2, row * 2, 2, 2);
					return;
				}
			}
		}
	}

	/**
	 * Redraws the minimap block that contains the given cell.
	 **/
	public void highlightMiniCursor(int intX, int intY) {
		// Set the dirty flag, need to redraw the minimap
		miniMapDirty = true;

		int x = miniCols * intX / cols;
		int y = miniRows * intY / rows;

		int  cellStartCol = miniColStarts[x];
		int  cellEndCol = miniColStarts[x + 1];
		int  cellStartRow = miniRowStarts[y];
		int  cellEndRow = miniRowStarts[y + 1];

		miniMapGraphics.setColor(0x1F8F1F);
		miniMapGraphics.setClip(0, 0, miniCols * 2, miniRows * 2);
		miniMapGraphics.fillRect(x * 2, y * 2, 2, 2);
		markMiniBlock(x, y, cellStartCol, cellEndCol, cellStartRow, cellEndRow);
	}

	/**
	 * Revealed cells of kind 11 also count. These are the kind markCell gives to exposed mines.
	 */
	public void countFlags() {
		flagCount = 0;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (!isRevealed(x, y)) {
					if (isFlagged(x, y)) {
						flagCount++;
					}
				} else {
					if (getTileKind(x, y) == 11) {
						flagCount++;
					}
				}
			}
		}
	}

	/**
	 * Redraws the whole minimap
	 */
	public void redrawMiniMap() {
		int col = 0;
		int row = 0;
		int cellStartCol = 0;
		int cellEndCol = -1;
		int cellStartRow;
		int cellEndRow;

		// Dirty flag cleared by repaint
		miniMapGraphics.setClip(0, 0, miniCols * 2, miniRows * 2);
		miniMapGraphics.setColor(0x1F8F1F);
		miniMapGraphics.fillRect(0, 0, miniCols * 2, miniRows * 2);
		miniMapGraphics.setColor(0xFF1F1F);

		for (int row2 = 0; row2 < miniRows; row2++) {
			cellStartRow = miniRowStarts[row2];
			cellEndRow = miniRowStarts[row2 + 1];

			for (int col2 = 0; col2 < miniCols; col2++) {
				cellStartCol = miniColStarts[col2];
				cellEndCol = miniColStarts[col2 + 1];

				markMiniBlock(col2, row2, cellStartCol, cellEndCol, cellStartRow, cellEndRow);
			}
		}
	}

	public void paintMiniMap(Graphics g, int intX, int intY) {
		//Put the cached image to the screen.
		g.drawImage(miniMapImage, boardWidthPx, boardHeightPx, Graphics.TOP | Graphics.LEFT);

		miniMapDirty = false;

		// The cursor block shows on 7 of every 10 calls.
		blinkCount = (blinkCount + 1) % 10;

		if (blinkCount < 7) {
			// draw the player's position
			int x = miniCols * intX / cols;
			int y = miniRows * intY / rows;

			g.setColor(0x0000AF);

			g.fillRect(x * 2 + boardWidthPx, y * 2 + boardHeightPx, 2, 2);
		}
	}

	public void paintScrollBars(Graphics g, int intX, int intY) {
		//if nothing changed, don't redraw it.
		if ((MineCanvas.prevCursorX == MineCanvas.cursorX) && (MineCanvas.prevCursorY == MineCanvas.cursorY) && (MineCanvas.fullRedraw == false)) {
			return;
		}

		int boardWidth = cols * 12;
		int boardHeight = rows * 12;

		// draw scroll bars
		g.setColor(0x000000);
		g.fillRect(boardWidthPx, 0, miniWidth, boardHeightPx);

		if (boardHeightPx < boardHeight) {
			// a is the percentage of the board visible, and b the thumb start. For example, 168
			// pixels of a 240-pixel board gives 16800/239 = 70% and a thumb of 117 pixels.
			int a = (100 * boardHeightPx / (boardHeight - 1));

			int b = (boardHeightPx * intY / (rows - 1));

			int c = (a * boardHeightPx / (100 ));

			a = b + 1;

			b = c - 4 - 1;

			g.setColor(0xFFFFFFFF);
			g.fillRect(boardWidthPx + 1, 1, miniWidth - 2, boardHeightPx - 2);
			g.setColor(0x000000);
			g.fillRect(boardWidthPx + 2, a, miniWidth - 4, b);
			g.drawImage(sliderTopCap, boardWidthPx + 2, a, Graphics.TOP | Graphics.LEFT);
			g.drawImage(sliderBottomCap, boardWidthPx + 2, a + b, Graphics.BOTTOM | Graphics.LEFT);
		}

		g.setColor(0x000000);
		g.fillRect(0, boardHeightPx, boardWidthPx, miniHeight);

		if (boardWidthPx < boardWidth) {
			g.setColor(0xFFFFFF);
			g.fillRect(1, boardHeightPx + 1, boardWidthPx - 2, miniHeight - 2);

			int a = (100 * boardWidthPx / (boardWidth - 1));
			int b = (boardWidthPx * intX / (cols - 1));
			g.setColor(0x000000);

			int c = (a * boardWidthPx / (100 ));

			a = b + 1;

			b = c - 4;

			g.fillRect(a, boardHeightPx + 2, b, miniHeight - 4);
			g.drawImage(sliderStartCap, a, boardHeightPx + 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(sliderEndCap, a + b, boardHeightPx + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public boolean isFlagged(int x, int y) {
		if ((cellBits[x][y] & 1) == 0) {
			return false;
		}

		return true;
	}

	public boolean isMine(int x, int y) {
		if ((cellBits[x][y] & 2) == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Any exception, such as an index off the board or cellBits being null, makes the cell count
	 * as revealed.
	 */
	public boolean isRevealed(int x, int y) {
		try {
			if ((cellBits[x][y] & 4) != 0) {
				return true;
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
			System.out.println("anMapInfo == null??");

			return true;
		}

		return false;
	}

	/**
	 * Revealing a kind-0 cell sets the hint bit on itself and on every neighbour on the board.
	 * revealFrom's loop then reveals those neighbours.
	 */
	public void setRevealed(boolean bln, int x, int y) {
		if (bln == true) {
			cellBits[x][y] |= 4;
		} else {
			cellBits[x][y] = (cellBits[x][y] ^ 4);
		}

		if (bln == true && getTileKind(x, y) == 0) {
			// Mark the neighbours as hinted
			for (int tempY = -1; tempY <= 1; tempY++) {
				int tY = y + tempY;

				// do not affect cells which are off the map
				if ((tY >= 0) && (tY < rows)) {
					for (int tempX = -1; tempX <= 1; tempX++) {
						int tX = x + tempX;

						if ((tX >= 0) && (tX < cols)) {
							cellBits[tX][tY] |= 8;
						}
					}
				}
			}

			boardChanged = true;
		}
	}

	public boolean isHinted(int x, int y) {
		if ((cellBits[x][y] & 8) == 0) {
			return false;
		}

		return true;
	}

	public int getCoverImage(int x, int y) {
		return ((cellBits[x][y] & 0xF0) >> 4);
	}

	public void setCoverImage(int image, int x, int y) {
		int intMaskedImage = image << 4;
		// Clears only bits 4 to 7. image must stay within 0 to 15 or it spills into the kind
		// field.
		int intMaskedCell = cellBits[x][y] & 0xFFFFFF0F;

		cellBits[x][y] = intMaskedCell | intMaskedImage;
	}

	public int getTileKind(int x, int y) {
		return (cellBits[x][y] & 0x00000F00) >> 8;
	}

	public void setTileKind(int nTileID, int x, int y) {
		// nTileID must stay within 0 to 15 so it stays inside the 0xF00 field.
		int intMaskedTileID = nTileID << 8;
		int intMaskedCell = cellBits[x][y] & 0xFFFFF0FF;

		cellBits[x][y] = intMaskedCell | intMaskedTileID;
	}

	public int getTerrain(int x, int y) {
		return (cellBits[x][y] & 0x000FF000) >> 12;
	}

	/**
	 * Terrain occupies bits 12 to 19. Only indices 0 to 30 have tile images. The draw methods log
	 * and skip any other index.
	 */
	public void setTerrain(int terrain, int x, int y) {
		int intMaskedTileID = terrain << 12;
		int intMaskedCell = cellBits[x][y] & 0xFFF00FFF;

		cellBits[x][y] = intMaskedCell | intMaskedTileID;
	}

	/**
	 * The pak data holds width, height, then width*height terrain values in row-major order. The
	 * board is a random window into it. For example, a 40-wide map with width 30 gives intOffsetX
	 * from 0 to 10. A map that is too small leaves every terrain at 0.
	 */
	public void loadMap(int width, int height) {
		if (GameCanvasBase.imageTable[1] != 0) {
			System.out.println("Map is not at start of data section");
			System.out.println("Unable to generate map");

			return;
		}

		MineCanvas.instance.loadPak(0);

		int intEntry = 0;

		int intMapWidth = GameCanvasBase.pakBuffer[intEntry++];
		int intMapHeight = GameCanvasBase.pakBuffer[intEntry++];

		// Check that the map is big enough for the requested size
		if (intMapWidth < width || intMapHeight < height) {
			System.out.println("Map data is too small");
			System.out.println("Map loaded, is " + intMapWidth + " by " + intMapHeight);
			System.out.println("Needs to be " + width + " by " + height);

			return;
		}

		//Pick a random upper left corner for the board inside the stored map.
		int intOffsetX = Math.abs(GameCanvasBase.random.nextInt()) % (intMapWidth - width + 1);
		int intOffsetY = Math.abs(GameCanvasBase.random.nextInt()) % (intMapHeight - height + 1);

		int intTerrainBit;

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				intTerrainBit = GameCanvasBase.pakBuffer[intEntry + (intOffsetX + x) + ((intOffsetY + y) * intMapWidth)];

				setTerrain(intTerrainBit, x, y);
			}
		}
	}

	//Animation delay of a revealed tile, growing with its
	//distance from the first revealed tile.
	public int revealDelay(int x, int y) {
		if (!MineCanvas.animationsOn) {
			return 0;
		}

		return 4 + (Math.abs(x - targetX) + Math.abs(y - targetY)) * 3 / 2;
	}

	/**
	 * Returns -1 when the cell is already revealed, flagged or a mine, and 4 after a reveal. The
	 * initial cell must be inside the view, because its countdown is stored in revealCountdown at
	 * view-relative coordinates.
	 */
	public int revealFrom(int intInitialX, int intInitialY, int intCount) {
		int  x, y;

		int  b_Solved;

		b_Solved = 0;
		targetX = intInitialX - viewX;
		targetY = intInitialY - viewY;
		shakeTimer = 0;
		cascadeCount = 0;

		if (!isRevealed(intInitialX, intInitialY)) {
			// is a flag set?
			if (isFlagged(intInitialX, intInitialY)) {
				// Player has flagged the square
				return -1;
			}

			//is a mine set?
			if (isMine(intInitialX, intInitialY)) {
				MineCanvas.instance.explodeAtCursor();

				return -1;
			} else {
				//Found the first square.

				setRevealed(true, intInitialX, intInitialY);
				animating = true;

				x = intInitialX - viewX;
				y = intInitialY - viewY;

				revealCountdown[x][y] = revealDelay(x, y);
				cascadeCount = 1;

				//reveal every hidden hinted square, then look again,
				//until none is left.
				while (b_Solved == 0) {
					b_Solved = 1;
					intCount++;

					for (y = 0; y < rows; y++) {
						for (x = 0; x < cols; x++) {
							if (!isRevealed(x, y) && isHinted(x, y)) {
								b_Solved = 0;

								int screenX = x - viewX;
								int screenY = y - viewY;

								// Only cells inside the view get a countdown. Off-screen cells are
								// revealed with no animation.
								if ((screenX >= 0) && (screenX < visibleCols) && (screenY >= 0) && (screenY < visibleRows)) {
									revealCountdown[screenX][screenY] = revealDelay(screenX, screenY);
								}

								setRevealed(true, x, y);

								cascadeCount++;
							}
						}
					}
				}

				return 4;
			}
		}

		return -1;
	}

	/**
	 * Flags are capped at mineCount. When the cap is reached, message 62 is shown through state
	 * 21.
	 */
	public void toggleFlag(int intX, int intY) {
		if (!isRevealed(intX, intY)) {
			if (isFlagged(intX, intY)) {
				cellBits[intX][intY] = cellBits[intX][intY] ^ 1;
				setCoverImage(0, intX, intY);
				redrawCell(intX - viewX, intY - viewY);
				flagCount--;
				highlightMiniCursor(intX, intY);
				SoundPlayer.playSound(2);
			} else {
				if ((mineCount - flagCount) > 0) {
					cellBits[intX][intY] |= 1;
					setCoverImage(9, intX, intY);
					redrawCell(intX - viewX, intY - viewY);
					flagCount++;
					highlightMiniCursor(intX, intY);
					SoundPlayer.playSound(1);
				} else {
					MineCanvas.messageId = 62;
					MineCanvas.instance.setState(21);
				}
			}
		}
	}

	public int getMoveLimit() {
		return moveLimit;
	}

	/**
	 * Kind 12 marks the mine under the cursor, 11 other unflagged mines, and 10 flags on non-mine
	 * covered cells. Flagged mines are left as they are.
	 */
	public void revealAllMines() {
		//Show all mines.
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if (isMine(x, y)) {
					//is a mine.
					if ((x == MineCanvas.cursorX) && (y == MineCanvas.cursorY)) {
						//game over is bombing the current square.
						markCell(12, x, y);
					} else {
						if (!isFlagged(x, y)) {
							//not flagged, show up.
							markCell(11, x, y);
						}
					}
				} else {
					if (!isRevealed(x, y)) {
						if (isFlagged(x, y)) {
							markCell(10, x, y);
						}
					}
				}
			}
		}
	}

	public void markCell(int intCode, int intX, int intY) {
		setTileKind(intCode, intX, intY);
		setRevealed(true, intX, intY);
		redrawCell(intX - viewX, intY - viewY);
	}

	/**
	 * Covered cells and mines are counted together. The total equals mineCount only when every
	 * safe cell is revealed.
	 */
	public boolean isSolved() {
		//count the cells which are still covered or hold a mine;
		//solved when only the mines are left.
		int intHidden = 0;

		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if (!isRevealed(x, y) || isMine(x, y)) {
					intHidden++;
				}
			}
		}

		return (intHidden == mineCount);
	}

	/**
	 * Each call lowers every running countdown by one and returns true once nothing moves. The
	 * cleanup below runs on every such call.
	 */
	public boolean updateAnimation() {
		boolean act = false;

		if (animating) {
			for (int y = 0; y < visibleRows; y++) {
				boardGraphics[gDrawIdx].setClip(0, y * 12, boardBuffers[0].getWidth(), 12);

				for (int x = 0; x < visibleCols; x++) {
					if (revealCountdown[x][y] > -1) {
						act = true;
						revealCountdown[x][y]--;

						if (revealCountdown[x][y] < 4) {
							drawCell(x, y);
						}
					}
				}
			}
		}

		if (shakeTimer > 0) {
			//there are rounds left on the clock
			if (shakeTimer-- > 0) {
				act = true;
			}
		}

		animating = act;

		if (!animating) {
			// Sound 4 is the empty-cell digging sound from clickCell. It stops when the animation
			// ends.
			if (SoundPlayer.currentSound == 4) {
				SoundPlayer.stopCurrent(-1);
			}

			//Redraw the minimap only at the end.
			if (cascadeCount == 1) {
				highlightMiniCursor(MineCanvas.cursorX, MineCanvas.cursorY);
			} else {
				redrawMiniMap();
			}

			countFlags();

			return true;
		}

		return false;
	}

	/**
	 * A mine is shown as kind 11 and sets 15 ticks of shake. The move limit drops only when
	 * countMove is set.
	 */
	public boolean clickCell(int x, int y, boolean countMove) {
		boolean hitMine = false;

		if (!isMine(x, y)) {
			revealFrom(x, y, 0);

			//Play a digging sound
			if (getTileKind(x, y) > 0) {
				SoundPlayer.playSound(6);
			} else {
				SoundPlayer.playSound(4);
			}
		} else {
			markCell(11, x, y);
			hitMine = true;
			shakeTimer = 15;

			SoundPlayer.playSound(7);

			animating = true;
		}

		if (countMove) {
			moveLimit--;
		}

		return hitMine;
	}

	/**
	 * 
	 * @param level
	 *            the type of tileset to load (different colour/graphic since
	 *            they are a maximum of 3 types)
	 */
	public static void loadTileSet(int level) {
		// no need to reload the tilset if the level is already selected
		if (currentLevel == level)
			return;

		// Load the tile sheets of the level
		if (level == 0) {
			tileSheetA = HostGame.game.loadImage(33);
			tileSheetB = HostGame.game.loadImage(36);
			flagOverlay = HostGame.game.loadImage(41);
		} else if (level == 1) {
			tileSheetA = HostGame.game.loadImage(34);
			tileSheetB = HostGame.game.loadImage(37);
			flagOverlay = HostGame.game.loadImage(42);
		} else {
			tileSheetA = HostGame.game.loadImage(35);
			tileSheetB = HostGame.game.loadImage(38);
			flagOverlay = HostGame.game.loadImage(43);
		}

		// allocate the tile image arrays
		if (terrainTiles == null) {
			terrainTiles = new Image[31];
		}

		if (greyTiles == null) {
			greyTiles = new Image[31];
		}

		int components = 3;
		int numberofimagesX = 11;

		for (int component = 0; component < 31; component++) {
			// Tile images are created once and redrawn in place for each level.
			if (terrainTiles[component] == null)
				terrainTiles[component] = Image.createImage(12, 12);

			Graphics g = terrainTiles[component].getGraphics();
			// Tiles sit 11 per row. For example, tile 25 gives x = 25 % 11 = 3 and y = 2.
			int x = component % numberofimagesX;
			int y = (component - x) / numberofimagesX;

			GameCanvasBase.drawClipped(g, 0, 0, components, numberofimagesX, y, x, tileSheetA);

			// grey/covered tiles
			// create the empty image graphics context
			if (greyTiles[component] == null)
				greyTiles[component] = Image.createImage(12, 12);

			Graphics gGrey = greyTiles[component].getGraphics();

			GameCanvasBase.drawClipped(gGrey, 0, 0, components, numberofimagesX, y, x, tileSheetB);

			if ((component + 2) % 3 == 0) {
				MineCanvas.instance.onHidden();
			}
		}
		//release the sheets.
		tileSheetB = null;
		tileSheetA = null;

		currentLevel = level;
	}

	/**
	 * Failures, such as a terrain index past 30, are logged and the tile is left undrawn.
	 */
	public void drawGreyTile(Graphics gfx, int x, int y, int nTile) {
		try {
			gfx.drawImage(greyTiles[nTile], x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			System.out.println("Exception in paint grey tile = " + nTile);
			System.out.println("Exception = " + ex.toString());

			return;
		}
	}

	public void drawTerrainTile(Graphics gfx, int x, int y, int nTile) {
		try {
			gfx.drawImage(terrainTiles[nTile], x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			System.out.println("Exception in paint terrain tile = " + nTile);
			System.out.println("Exception = " + ex.toString());

			return;
		}
	}
}
