/**
 * Anything that GameLevel sorts into depth order and that creatures can be blocked by.
 */
public interface Renderable {
	int getPixelX();

	int getPixelY();

	int getY();

	int getWidth();

	int getHeight();

	boolean isBlocking();

	/**
	 * Gives the item its slot in GameLevel.drawables; the tests expect each creature to store it.
	 */
	void setSelfIndex(int selfIndex);
}
