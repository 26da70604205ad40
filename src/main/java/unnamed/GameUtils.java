package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Level streams, tile columns and box arithmetic. A tile is (column << 8 | index): column n is the
 * image /c<n>.png, a vertical strip of square tiles as wide as the image. Boxes are int arrays of
 * left, top, right and bottom edges, right and bottom exclusive.
 */
public final class GameUtils {
	static {
		CalraRel.classLoaded("bn");
	}

	private static Image[] columns = new Image[41];

	/**
	 * Opens the level file at level id: the file starts with a short count and that many int
	 * offsets, one per level, from the start of the file.
	 */
	public static DataInputStream openLevelStream(String name, int id) throws Exception {
		InputStream is = CalraRel.getResourceAsStream(GameUtils.class, name, "bn");
		DataInputStream in = new DataInputStream(is);
		int count = in.readShort();
		if (id < 0 || id >= count)
			throw new IllegalArgumentException("No level " + id + " in " + name);
		in.skipBytes(4 * id);
		int offset = in.readInt();
		// The bytes read so far are the 2-byte count and id + 1 offsets, so the skip is shorter
		// than the offset by that much. For id 1 and offset 40, 10 bytes have been read and 30 are
		// skipped.
		in.skipBytes(offset - 2 - 4 * (id + 1));
		return in;
	}

	public static void loadColumn(int n) {
		if (columns[n] == null) {
			try {
				columns[n] = CalraRel.createImage("/c" + n + ".png", "bn");
			} catch (Exception e) {
				// The slot stays null, so a later call tries to load the image again. Until then,
				// tiles of this column have width 0.
				CalraRel.out.println("No tile column " + n + ": " + e);
			}
		}
	}

	public static void releaseColumn(int n) {
		columns[n] = null;
	}

	public static Image columnOf(int tile) {
		// Only bits 8 to 15 select the column; higher bits of the tile are ignored.
		return columns[(tile >> 8) & 0xff];
	}

	public static short tileWidthOf(int tile) {
		Image image = columnOf(tile);
		// A column that is not loaded gives 0, so fillRegion makes an empty box at x, y.
		return (short) (image == null ? 0 : image.getWidth());
	}

	public static short tileHeightOf(int tile) {
		// Tiles are square, so the height is the strip's width.
		return tileWidthOf(tile);
	}

	/** The box of the tile placed at x, y. */
	public static void fillRegion(int tile, int x, int y, int[] dst) {
		dst[0] = x;
		dst[1] = y;
		dst[2] = x + tileWidthOf(tile);
		dst[3] = y + tileHeightOf(tile);
	}

	public static boolean intersects(int[] a, int[] b) {
		// The comparisons are strict because right and bottom are exclusive, so boxes that only
		// share an edge do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** The cell that holds v, rounding down also below zero. */
	public static int toCell(int v, int size) {
		// Java division truncates toward zero, so negative values are shifted first. With size 16,
		// -1 and -16 give -1, and -17 gives -2. Size must be positive.
		return v >= 0 ? v / size : (v + 1) / size - 1;
	}

	/** Whether the boxes meet; out gets their common box. */
	public static boolean testBounds(int[] a, int[] b, int[] out) {
		out[0] = Math.max(a[0], b[0]);
		out[1] = Math.max(a[1], b[1]);
		out[2] = Math.min(a[2], b[2]);
		out[3] = Math.min(a[3], b[3]);
		// out is written even when the boxes do not meet, and then it holds an empty or inverted
		// box.
		return out[0] < out[2] && out[1] < out[3];
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bn");
		// This drops every loaded column, so each must be loaded again before its tiles draw.
		columns = new Image[41];
	}

	public static void staticSuperCleaningRoutine() {
		columns = null;
	}
}
