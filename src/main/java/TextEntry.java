/**
 * The text entry of a page's input.
 */
public final class TextEntry {

	/**
	 * Both are static, so every page's entry shares one value.
	 */
	public static boolean active;
	public static String lastText = "";

	public String text = "";
}
