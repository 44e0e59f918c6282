/**
 * A touch area of a painted element: its rectangle and the element's offset in the page data.
 */
public final class HitArea {

	/**
	 * x and y are the top left corner; width and height extend from it.
	 */
	public int x, y, width, height, target;

	public HitArea(int x, int y, int width, int height, int target) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.target = target;
	}
}
