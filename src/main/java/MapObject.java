/**
 * A map object or a piece of background scenery, placed by its bottom centre. index is its row in
 * GameLevel's objectDefs (kind 1) or enemyDefs (kind 2).
 */
public final class MapObject implements Renderable {
	public int index;
	public int kind;

	/**
	 * Pixel position of the object's bottom centre, returned by getPixelX and getPixelY.
	 */
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Whether creatures are held back by this object; the tests flip it to compare both cases.
	 */
	private boolean blocking;
	/**
	 * Returned by getY, so getY and getPixelY can differ for the same object.
	 */
	private int z;

	public MapObject(int index, int x, int y, int width, int height, int kind, int layer, boolean blocking, int z) {
		this.index = index;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.kind = kind;
		this.blocking = blocking;
		this.z = z;
	}

	public final int getPixelX() {
		return x;
	}

	public final int getPixelY() {
		return y;
	}

	public final int getY() {
		return z;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isBlocking() {
		return blocking;
	}

	/** Only creatures look up their own slot, so a map object has no use for it. */
	public final void setSelfIndex(int selfIndex) {
	}
}
