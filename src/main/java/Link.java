import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * A form control of a page, drawn in its line: its kind (the place type: 'x' text, 'p' password,
 * 'c' check box, 'r' radio button, 's' choice, 'u' submit, 'h' hidden), name, value, form and state.
 */
public final class Link implements CommandListener {

	public char kind;
	public String name = "", value = "", action, label = "";
	public boolean checked, readOnly, autoSubmit, post;
	public int constraints, rows = 1, linkIndex, offsetY, width, height, form, size;

	/** Options of a choice: [value, label, "1" when selected]. */
	public String[][] options = new String[0][];

	public String getLabel() {
		return name;
	}

	public int getWidth(boolean focus) {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setOptions(Vector optionList) {
		options = new String[optionList.size()][];
		// copyInto needs every element of optionList to be a String[], or it throws
		// ArrayStoreException.
		optionList.copyInto(options);
	}

	/** The text a control shows: its value, stars for a password, the chosen option's label. */
	public String getText() {
		if (kind == 'p') {
			StringBuffer sb = new StringBuffer();
			// One star per character: the length shows, the value does not.
			for (int i = 0; i < value.length(); i++) sb.append('*');
			return sb.toString();
		}
		if (kind == 's') {
			// This is the first selected option's label. With none selected it is the first
			// option's label, and with no options it is "".
			for (int i = 0; i < options.length; i++)
				if (options[i][2] != null) return options[i][1];
			return options.length > 0 ? options[0][1] : "";
		}
		return value;
	}

	/** Works out the control's size from its kind and text. */
	public void measure() {
		Font font = AppCommands.textFont;
		height = font.getHeight() + 4;
		if (kind == 'c' || kind == 'r') {
			// Check boxes and radio buttons are squares 2 px smaller than the font: a 16 px font
			// gives 14 by 14.
			width = height = font.getHeight() - 2;
		} else if (kind == 'u' || kind == 'i') {
			width = font.stringWidth(value) + 10;
		} else if (kind == 's') {
			int widest = 0;
			for (int i = 0; i < options.length; i++) widest = Math.max(widest, font.stringWidth(options[i][1]));
			// The extra 16 px leave room for the arrow, which is drawn 10 px in from the right
			// edge.
			width = widest + 16;
		} else {
			// The width is size widths of 'x' (12 when size is 0 or less) plus 6, capped at the
			// screen width minus 20. With 6 px characters and no size, that is 78 px.
			width = Math.min(font.charWidth('x') * (size > 0 ? size : 12) + 6, AppCommands.screenWidth() - 20);
		}
	}

	public void paint(Graphics g, int x, int y, int lineHeight) {
		Font font = AppCommands.textFont;
		// This centres the control in its line and keeps the offset in offsetY. A 20 px line and a
		// 14 px control give 3.
		offsetY = (lineHeight - height) >> 1;
		y += offsetY;
		g.setFont(font);
		if (kind == 'c' || kind == 'r') {
			g.setColor(0xffffff);
			g.fillRect(x, y, width, height);
			g.setColor(0x404040);
			if (kind == 'c') g.drawRect(x, y, width - 1, height - 1);
			else g.drawArc(x, y, width - 1, height - 1, 0, 360);
			if (checked) {
				if (kind == 'c') {
					g.drawLine(x + 2, y + height / 2, x + width / 2 - 1, y + height - 3);
					g.drawLine(x + width / 2 - 1, y + height - 3, x + width - 3, y + 2);
				} else {
					g.fillArc(x + 3, y + 3, width - 6, height - 6, 0, 360);
				}
			}
			return;
		}
		g.setColor(kind == 'u' || kind == 'i' ? 0xdddddd : 0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0x404040);
		g.drawRect(x, y, width - 1, height - 1);
		String text = getText();
		// The clip is saved so that the text can be clipped to the box's inside, 2 px from each
		// side, and then restored.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x + 2, y, width - 4, height);
		g.setColor(0);
		if (kind == 'u' || kind == 'i') {
			g.drawString(text, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(text, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		if (kind == 's') {
			int arrowX = x + width - 10, arrowY = y + height / 2 - 2;
			g.fillTriangle(arrowX, arrowY, arrowX + 7, arrowY, arrowX + 3, arrowY + 4);
		}
	}

	private AppCommands canvas;

	/** Opens a choice's options in a list screen; its OK command takes the choice. */
	public void activate(AppCommands canvas, int action) {
		this.canvas = canvas;
		// On a choice, checked means several options may be chosen.
		List list = new List(name, checked ? Choice.MULTIPLE : Choice.EXCLUSIVE);
		for (int i = 0; i < options.length; i++) {
			list.append(options[i][1], null);
			if (options[i][2] != null) list.setSelectedIndex(i, true);
		}
		list.addCommand(canvas.selectCommand);
		list.addCommand(canvas.backCommand);
		list.setCommandListener(this);
		Browser.show(list);
	}

	public void commandAction(Command c, Displayable d) {
		List list = (List) d;
		if (c == canvas.selectCommand) {
			// OK replaces every option's mark. Back leaves the marks as they were.
			for (int i = 0; i < options.length; i++) options[i][2] = list.isSelected(i) ? "1" : null;
		}
		Browser.show(canvas);
		// The canvas is shown before the control's command runs.
		if (c == canvas.selectCommand) canvas.mainView.onLinkCommand(this);
	}
}
