package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * Holds one level's tile layers and obstacle records. Collision scratch bounds and mapMode are
 * static, so all instances share them.
 */
final public class Level {
	public static final int OBS_MODE = 0;
	public static final int HIT_MODE = 1;

	public static final int LAYER_NORMAL = 0;

	private static final int LAYER_NONE = 3;// not drawn layer

	public static final int OBSTACLE_NONE = 0;
	public static final int OBSTACLE_SOLID_MASK = 3; // mask cell cut along the diagonal
	public static final int OBSTACLE_SOLID = 1;

	protected static final int NUM_LAYERS = 3;
	private static final int NUM_COLUMNS = 41;

	public static final int OBS_X = 0;
	public static final int OBS_Y = 1;
	private static final int OBS_W = 2;
	private static final int OBS_H = 3;

	public static final int OBS_MASK = 1; // obstacle record: bit map of cells
	public static final int OBS_RECT = 2; // obstacle record: rectangle of cells
	private static final int OBS_TYPE = 0;
	private static final int OBS_STATE = 1;
	private static final int OBS_OBJECT_STRIDE = 2;

	public boolean[] usedColumns; // temporary used column
	public short levelId;

	public short[] tileData; // TILE x, y, tile
	public int[] layerOffsets;
	public byte[] layerFlags; // 0 - layer is painted
	public byte[] tileFlags;

	public short mapColumns; // obstacle
	public short mapRows;

	public int cellW, cellH;

	public byte[] objectTypes; // [type | state]
	public Vector objects; // bit maps or rectangles [x0, y0, x1, y1]

	public int tileCount;
	public short tileWidth;
	public short tileHeight;

	public LevelRenderer renderer;

	public static byte mapMode;

	public int lastViewerX;
	public int lastViewerY;

	public final void loadLevel(int id) {
		renderer = LevelRenderer.defaultRenderer;

		usedColumns = new boolean[NUM_COLUMNS]; // filled with zeros
		int x;

		try {
			DataInputStream in = GameUtils.openLevelStream("/Levels.bin", id);

			// Инициализация слоев
			levelId = in.readShort();
			// The high byte of the id selects a column. markColumn ignores anything outside 0..40,
			// including -1 >> 8.
			markColumn(levelId >> 8);

			layerOffsets = new int[NUM_LAYERS + 1]; // layer i takes tiles layerOffsets[i]..layerOffsets[i + 1]
			layerFlags = new byte[NUM_LAYERS];

			for (int i = 0; i < NUM_LAYERS; ++i) {
				// Layer sizes are read one after another and summed, so tileCount ends as the
				// total. Counts 5, 0 and 3 give offsets 0, 5, 5, 8 and tileCount 8.
				layerOffsets[i + 1] = tileCount = layerOffsets[i] + in.readShort();

				layerFlags[i] = LAYER_NORMAL;
			}

			tileData = new short[3 * tileCount]; // units: [ x, y, tile ]
			tileFlags = new byte[tileCount]; // units: [ 0...|out of view|hidden ]

			for (int i = 0; i < tileCount; ++i) {
				x = 3 * i;
				tileData[x + 0] = in.readShort();
				tileData[x + 1] = in.readShort();
				tileData[x + 2] = in.readShort();
				// mark the column of this tile as used
				markColumn(tileData[x + 2] >> 8);
			}

			// Инициализация препятствий
			mapColumns = in.readShort();
			mapRows = in.readShort();

			cellW = in.readInt();
			cellH = in.readInt();

			// Any obstacles in level?
			int records = in.readByte();
			// With no records or an empty map, objects stays null and collides returns false at
			// once.
			if (records > 0 && mapColumns > 0 && mapRows > 0) {
				objectTypes = new byte[OBS_OBJECT_STRIDE * records];
				objects = new Vector(records);

				// чтение данных о препятствиях
				for (int i = 0; i < records; ++i) {
					x = OBS_OBJECT_STRIDE * i;
					byte type;
					objectTypes[x + OBS_TYPE] = type = in.readByte();
					objectTypes[x + OBS_STATE] = 0;

					if (type == OBS_MASK && mapColumns > 0 && mapRows > 0) {
						// Two bits per cell means four cells per byte, so an 8 x 4 map reads 8
						// bytes. The file holds whole bytes only: the last one to three cells of
						// a map with a cell count not a multiple of four stay empty.
						byte[] mask = new byte[(mapColumns * mapRows + 3) >> 2];
						in.readFully(mask, 0, (mapColumns * mapRows) >> 2);

						objects.addElement(mask);
					}

					if (type == OBS_RECT) {
						short[] position = new short[4];

						position[0] = in.readShort();
						position[1] = in.readShort();
						// Width and height are added to the origin, so the rectangle is
						// end-exclusive. x = 2 with width 3 stores 5 and covers cells 2, 3 and 4.
						position[2] = (short) (in.readShort() + position[0]);
						position[3] = (short) (in.readShort() + position[1]);

						objects.addElement(position);
					}
				}
			}
			in.close();
		}
		catch (Exception e) {
		} // -- ignore error case

		// Prepare all columns
		final boolean columns[] = usedColumns;
		// Runs even after a read error, so columns marked before the failure are still loaded.
		for (x = 0; x < columns.length; ++x)
			if (columns[x])
				GameUtils.loadColumn(x);

		// -1 means no background tile, so the tile size lookups are skipped.
		if (levelId != -1) {
			tileWidth = GameUtils.tileWidthOf(levelId);
			tileHeight = GameUtils.tileHeightOf(levelId);
		}

		renderer.cellWidth = cellW;
		renderer.cellHeight = cellH;
	}

	/**
	 * Releases exactly the columns loadLevel marked. usedColumns must exist, so a level must have
	 * been loaded first.
	 */
	public final void releaseColumns() {
		for (int i = 0; i < NUM_COLUMNS; ++i)
			if (usedColumns[i])
				GameUtils.releaseColumn(i);
	}

	private void markColumn(int n) {
		if (n >= 0 && n < NUM_COLUMNS)
			usedColumns[n] = true;
	}

	/**
	 * record is a tile index, not an offset into tileData.
	 */
	public final void fillTileRect(int record, int[] dst) {
		final int i = 3 * record;
		GameUtils.fillRegion(tileData[i + 2], tileData[i + 0], tileData[i + 1], dst);
	}

	/**
	 * Only the position is compared, so a change in width or height alone does not refresh the
	 * flags.
	 */
	public final void updateView(Box view) {
		if (view.getX() == lastViewerX && view.getY() == lastViewerY)
			return; // was processed

		// The arrays hold left, top, right and bottom edges despite the W and H names. collides
		// overwrites the same static array.
		playerBounds[OBS_X] = lastViewerX = view.getX();
		playerBounds[OBS_Y] = lastViewerY = view.getY();
		playerBounds[OBS_W] = lastViewerX + view.getWidth();
		playerBounds[OBS_H] = lastViewerY + view.getHeight();

		for (int i = 0; i < tileCount; ++i) {
			fillTileRect(i, tileBounds);

			// Bit 1 is the out-of-view flag. Bit 0, set by setTileSolid, is left untouched.
			if (GameUtils.intersects(playerBounds, tileBounds))
				tileFlags[i] &= ~2; // mark tile in view
			else
				tileFlags[i] |= 2; // mark tile out of view
		}
	}

	public final void paintLayer(Box view, byte layer) {
		// Layer codes 0, 3 and 4 map to layers 0, 1 and 2. Any other code paints nothing.
		int i = LAYER_NONE;

		// Принимаем данные слоя
		if (layer == 0)
			i = 0;
		else if (layer == 3)
			i = 1;
		else if (layer == 4)
			i = 2;

		if (i != LAYER_NONE) {
			// Рисуем только видимый слой
			if (getLayerFlag(i) == LAYER_NORMAL) {
				updateView(view);

				// the first layer is filled with the background tile levelId
				if (i == 0 && levelId != -1) {
					final int dx0 = view.getX(), dy0 = view.getY();
					final int dx1 = dx0 + view.getWidth(), dy1 = dy0 + view.getHeight();

					// Starting on the cell boundary from toCell keeps background tiles aligned to
					// a fixed grid while the view scrolls.
					for (int x = GameUtils.toCell(dx0, tileWidth) * tileWidth; x < dx1; x += tileWidth)
						for (int y = GameUtils.toCell(dy0, tileHeight) * tileHeight; y < dy1; y += tileHeight)
							renderer.paintTile(view, levelId, x, y, y);
				}

				// Initialization of local layer loop (x is the end index, y is the data offset)
				int tile, x, y;

				for (tile = layerOffsets[i], x = layerOffsets[i + 1], y = 3 * tile; tile < x; ++tile, y += 3)
					if (OBSTACLE_NONE == tileFlags[tile])// Draw only tiles in view that are not hidden
						renderer.paintTile(view, tileData[y + 2], tileData[y + 0], tileData[y + 1],
								tileData[y + 1]);
			}
		}
	}

	/**
	 * Chooses which test collides applies. OBS_MODE uses canSlide and HIT_MODE uses canStep. Other
	 * values never report a hit.
	 */
	public static final void setMode(int v) {
		mode = v;
	}

	public final boolean canSlide(int x, int y) {
		// mapMode must be read before the neighbour lookups below, because each hasObjectAt call
		// overwrites it.
		if (mapMode != OBSTACLE_SOLID_MASK)
			return true;

		// Two occupied neighbours identify which corner of the diagonal cell is solid. tileBounds
		// and hitBounds come from the collides call.
		if (hasObjectAt(x - 1, y) && hasObjectAt(x, y - 1)) { // left_top
			if (hitBounds[OBS_Y] < tileBounds[OBS_H] - hitBounds[OBS_X] + tileBounds[OBS_X])
				return true;
		} else if (hasObjectAt(x + 1, y) && hasObjectAt(x, y - 1)) { // right_top
			if (hitBounds[OBS_Y] - tileBounds[OBS_Y] < hitBounds[OBS_W] - tileBounds[OBS_X])
				return true;
		} else if (hasObjectAt(x + 1, y) && hasObjectAt(x, y + 1)) { // right_bottom
			if (hitBounds[OBS_H] > tileBounds[OBS_H] - hitBounds[OBS_W] + tileBounds[OBS_X])
				return true;
		} else if (hasObjectAt(x - 1, y) && hasObjectAt(x, y + 1)) { // left_bottom
			if (hitBounds[OBS_H] - tileBounds[OBS_Y] > hitBounds[OBS_X] - tileBounds[OBS_X])
				return true;
		}
		return false;
	}

	public final boolean canStep(int x, int y) {
		// mapMode is tested before the neighbour lookups for the same reason as in canSlide.
		final int px = (playerBounds[OBS_X] + playerBounds[OBS_W]) / 2; // bbox0.center.x
		final int py = (playerBounds[OBS_Y] + playerBounds[OBS_H]) / 2; // bbox0.center.y

		if (mapMode == OBSTACLE_SOLID_MASK) // cut the middle angle triangles
		{
			if (hasObjectAt(x - 1, y) && hasObjectAt(x, y - 1)) // left_top
			{
				if (px >= tileBounds[OBS_X] && py >= tileBounds[OBS_Y])
					return playerBounds[OBS_X] + py < tileBounds[OBS_X] + tileBounds[OBS_H];
			} else if (hasObjectAt(x + 1, y) && hasObjectAt(x, y - 1)) // right_top
			{
				if (px < tileBounds[OBS_W] && py >= tileBounds[OBS_Y])
					return -px + playerBounds[OBS_Y] < -tileBounds[OBS_X] + tileBounds[OBS_Y];
			} else if (hasObjectAt(x + 1, y) && hasObjectAt(x, y + 1)) // right_bottom
			{
				if (px < tileBounds[OBS_W] && py < tileBounds[OBS_H])
					return px + playerBounds[OBS_H] > tileBounds[OBS_X] + tileBounds[OBS_H];
			} else if (hasObjectAt(x - 1, y) && hasObjectAt(x, y + 1)) // left_bottom
			{
				if (px >= tileBounds[OBS_X] && py < tileBounds[OBS_H])
					return -playerBounds[OBS_X] + py > -tileBounds[OBS_X] + tileBounds[OBS_Y];
			}
		}

		if (hitBounds[OBS_H] - hitBounds[OBS_Y] >= (playerBounds[OBS_W] - playerBounds[OBS_X]) / 2 - (hitBounds[OBS_W] - hitBounds[OBS_X]))
			return true;

		if (px >= hitBounds[OBS_X] && px < hitBounds[OBS_W])
			return true;

		if (py >= hitBounds[OBS_Y] && py < hitBounds[OBS_H])
			return true;

		return false;
	}

	/**
	 * x, y is the centre and halfSize the half-size. x = 50 with halfSize 6 spans 44..56.
	 */
	public final boolean collides(int x, int y, int halfSize) {
		// Cleared so a miss leaves no cell kind from an earlier call.
		mapMode = OBSTACLE_NONE;

		if (objects == null)
			return false; // no obstacle found

		playerBounds[OBS_X] = x - halfSize;
		playerBounds[OBS_W] = x + halfSize;

		playerBounds[OBS_Y] = y - halfSize;
		playerBounds[OBS_H] = y + halfSize;

		// The cell range is clamped to the map, so boxes partly outside only scan cells that
		// exist.
		final int x0 = Math.max(GameUtils.toCell(playerBounds[OBS_X], cellW), 0);
		final int x1 = Math.min(GameUtils.toCell(playerBounds[OBS_W], cellW), mapColumns - 1);

		final int y0 = Math.max(GameUtils.toCell(playerBounds[OBS_Y], cellH), 0);
		final int y1 = Math.min(GameUtils.toCell(playerBounds[OBS_H], cellH), mapRows - 1);

		for (int cx = x0; cx <= x1; ++cx)
			for (int cy = y0; cy <= y1; ++cy) {
				if (hasObjectAt(cx, cy)) {
					tileBounds[OBS_X] = cx * cellW;
					tileBounds[OBS_W] = tileBounds[OBS_X] + cellW;

					tileBounds[OBS_Y] = cy * cellH;
					tileBounds[OBS_H] = tileBounds[OBS_Y] + cellH;

					// canSlide and canStep read tileBounds and hitBounds right after this call, so
					// nothing may run in between.
					if (GameUtils.testBounds(playerBounds, tileBounds, hitBounds)) {
						if (OBS_MODE == mode)
						{
							if (canSlide(cx, cy))
								return true;
						}

						if (HIT_MODE == mode)
						{
							if (canStep(cx, cy))
								return true;
						}
					}
				}
			}
		return false;
	}

	/**
	 * Stops at the first hit. As a side effect it sets mapMode to the two-bit cell value, or to 1
	 * for a rectangle.
	 */
	public final boolean hasObjectAt(int x, int y)
	{
		for (int i = 0; i < objects.size(); ++i)
			if (getObjectState(i) == 0)// only records with state 0 are checked
			{
				if (objectTypes[OBS_OBJECT_STRIDE * i + OBS_TYPE] == OBS_MASK && x >= 0 && x < mapColumns && y >= 0
						&& y < mapRows) {
					final byte[] mapBits = (byte[]) objects.elementAt(i);
					final int index = x + y * mapColumns;

					// two bits per cell, the first cell of a byte in its upper bits
					mapMode = (byte) ((mapBits[index >> 2] << ((index & 3) << 1) & 0xff) >> 6);
					if (OBSTACLE_NONE != mapMode) {
						return true; // found real obstacle at this coordinate
					}
				}
				if (objectTypes[OBS_OBJECT_STRIDE * i + OBS_TYPE] == OBS_RECT) {
					final short[] rect = (short[]) objects.elementAt(i);
					if (x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3]) {
						mapMode = 1;
						return true;
					}
				}
			}
		return false;
	}

	// set the state of the obstacle record
	public final void setObjectState(int id, byte state) {
		// Any nonzero state makes hasObjectAt skip the record.
		objectTypes[OBS_OBJECT_STRIDE * id + OBS_STATE] = state;
	}

	// state of the obstacle record
	public final byte getObjectState(int id) {
		return objectTypes[OBS_OBJECT_STRIDE * id + OBS_STATE];
	}

	// flag of the layer, 0 - layer is painted
	public final void setLayerFlag(int layer, byte type) {
		layerFlags[layer] = type;
	}

	public final byte getLayerFlag(int layer) {
		return layerFlags[layer];
	}

	// bit 0 of the tile flags; a tile with any flag set is not painted
	public final void setTileSolid(int record, byte action) {
		// Only SOLID and NONE change the bit. Other values are ignored.
		if (action == OBSTACLE_SOLID)
			tileFlags[record] |= 1;
		else if (action == OBSTACLE_NONE)
			tileFlags[record] &= ~1;
	}

	public static int mode;

	/**
	 * Shared scratch arrays. Only indices 0..3 are used.
	 */
	public static int[] playerBounds;
	public static int[] tileBounds;
	public static int[] hitBounds;

	static {
		CalraRel.classLoaded("g");
		playerBounds = new int[5];
		tileBounds = new int[5];
		hitBounds = new int[5];
	}

	/**
	 * Recreates the arrays as the static block does. It must run before use after
	 * staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("g");
		playerBounds = new int[5];
		tileBounds = new int[5];
		hitBounds = new int[5];
	}

	/**
	 * Nulls the scratch arrays, so any collision or view call fails until they are recreated.
	 */
	public static void staticSuperCleaningRoutine() {
		playerBounds = null;
		tileBounds = null;
		hitBounds = null;
		mapMode = 0;
		mode = 0;
	}
}
