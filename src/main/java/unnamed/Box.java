package unnamed;

/**
 * A rectangle in level coordinates: the view that Level paints and tests against, and the player.
 */
public final class Box {
	/**
	 * The fields are public and are written directly, as GameCore does when it moves its view. No
	 * size is checked.
	 */
	public int x, y, width, height;

	public Box(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
}
