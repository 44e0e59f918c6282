import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text one character at a time in the given colours.
 */
public final class GlyphRenderer {

	private final Font font;
	private int color;

	public GlyphRenderer(Font font) {
		this.font = font;
	}

	/**
	 * Only the text colour is kept. Characters are drawn with no background.
	 */
	public void setColors(int color, int background) {
		this.color = color;
	}

	/** Draws c at x, y and returns its width. */
	public int drawChar(Graphics g, char c, int x, int y) {
		// The font and colour are set on each call, so other drawing on g in between does not
		// change the character.
		g.setFont(font);
		g.setColor(color);
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
		return font.charWidth(c);
	}
}
