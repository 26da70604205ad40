package calrarel.misc;

/**
 * The key entry points of a game canvas. The canvas hands its raw key events to CalraRel, which
 * calls these back.
 */
public interface PublicKeys {
	/**
	 * Implementations pass the event to the superclass handler, not to their own keyPressed, which
	 * would send it back through CalraRel.
	 */
	void __keyPressed(int keyCode);

	void __keyRepeated(int keyCode);

	void __keyReleased(int keyCode);
}
