import javax.microedition.lcdui.Command;

/**
 * Menu commands of the download queue.
 */
public final class Menus {

	public static Command startQueueCommand, loadQueueCommand;
	public static boolean needsRefresh;
}
