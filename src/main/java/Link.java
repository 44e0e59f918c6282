import javax.microedition.lcdui.Graphics;

/**
 * A link or form control of a page: its kind (the place type), name, value, action and state.
 */
public final class Link {

	public char kind;
	public String name = "", value = "", action, label = "";
	public boolean checked, readOnly, autoSubmit;
	public int constraints, rows = 1, linkIndex, offsetY, width, height;

	public String getLabel() {
		return label;
	}

	public int getWidth(boolean focus) {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics g, int x, int y, int lineHeight) {
	}

	public void activate(AppCommands canvas, int action) {
	}
}
