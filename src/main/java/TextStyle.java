import javax.microedition.lcdui.Font;

/**
 * A text style of a page: font and colour.
 */
public final class TextStyle {

	public Font font;
	public int color;

	/**
	 * Keeps the given Font and colour as they are.
	 */
	public TextStyle(Font font, int color) {
		this.font = font;
		this.color = color;
	}
}
