import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The Form in which a page's control is edited.
 */
public final class LinkForm extends Form {

	public int mode;
	public final Link link;
	public final TextField field;

	public LinkForm(String label, String text, int maxSize, int rows, int constraints, Link link) {
		super(label);
		this.link = link;
		// The field takes the form's label. maxSize bounds its text and constraints its input.
		field = new TextField(label, text, maxSize, constraints);
		append(field);
	}
}
